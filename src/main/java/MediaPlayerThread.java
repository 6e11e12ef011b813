import javax.microedition.media.Manager;

public final class MediaPlayerThread implements Runnable {

    public static int currentTrack;
    public static boolean running = false;
    public static int pendingTrack = -1;

    public static boolean isPlaying() {
        if (Game.player == null) {
            return false;
        }
        
        // 400 is Player.STARTED
        if (Game.player.getState() != 400) {
            return false;
        }
        return true;
    }

    public static void requestTrack(int nTrack) {
        pendingTrack = nTrack;
    }

    public static void stopPlayer() {
        try {
            if (Game.player != null) {
                // Recorded before teardown so the stop moment is kept even if deallocate or close
                // throws.
                Game.stopTime = System.currentTimeMillis();
                Game.player.deallocate();
                Game.player.close();
                Game.player = null;
            }
        } catch (Exception ex) {
        }
    }
    
    public final void run() {
        running = true;
        while (running) {
            try {
                // Only the latest request survives; a second request made before this check
                // replaces the first.
                if (pendingTrack != -1) {
                    currentTrack = pendingTrack;
                    pendingTrack = -1;
                    Game.prepareTrack();
                    // The stream is reused across plays of the same track, so it must be rewound
                    // before a new player reads it.
                    Game.streams[currentTrack].reset();
                    Game.player = Manager.createPlayer(Game.streams[currentTrack], Game.contentTypes[Game.typeIndices[currentTrack]]);
                    Game.player.realize();
                    Game.player.prefetch();
                    Game.player.start();
                    continue;
                }
                
                // Busy loop with no sleep; it only yields while idle, so it keeps polling until
                // running is cleared.
                Thread.yield();
            } 
            catch (Exception ex) {
            }
        }
    }
}
