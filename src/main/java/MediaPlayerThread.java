/*
 * Plays background music on a worker thread: callers post a track index through requestTrack, and
 * run polls that slot, stops the current track and builds a new player from that track's stream
 * and MIME type. The player is shared through Game.musicPlayer with isPlaying and stopPlayer, and
 * clearing running ends the loop.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MediaPlayerThread implements Runnable {

    public static int currentTrack;
    public static boolean running = false;
    /**
     * -1 means no track is waiting.
     */
    public static int pendingTrack = -1;

    public static boolean isPlaying() {
        if (Game.musicPlayer == null) {
            return false;
        }

        // A player that exists but is only realized, prefetched or paused counts as not playing.
        if (Game.musicPlayer.getState() != Player.STARTED) {
            return false;
        }
        return true;
    }

    public static synchronized void requestTrack(int nTrack) {
        pendingTrack = nTrack;
    }

    public static void stopPlayer() {
        try {
            if (Game.musicPlayer != null) {
                Game.stopTime = System.currentTimeMillis();
                Game.musicPlayer.deallocate();
                Game.musicPlayer.close();
                Game.musicPlayer = null;
            }
        } catch (Exception ex) {
        }
    }
    
    public final void run() {
        running = true;
        while (running) {
            try {
                // Only the latest request survives; a second request made before this check
                // replaces the first. The request is taken under the lock that requestTrack holds,
                // so none made between the read and the reset is lost.
                if (pendingTrack != -1) {
                    synchronized (MediaPlayerThread.class) {
                        currentTrack = pendingTrack;
                        pendingTrack = -1;
                    }
                    Game.stopTrack();
                    // Rewinds the stream so the track plays from its start.
                    Game.trackStreams[currentTrack].reset();
                    Game.musicPlayer = Manager.createPlayer(Game.trackStreams[currentTrack], Game.audioMimeTypes[Game.trackTypes[currentTrack]]);
                    Game.musicPlayer.realize();
                    Game.musicPlayer.prefetch();
                    Game.musicPlayer.start();
                    // Skips the yield so another request is checked at once.
                    continue;
                }
                
                // Yields instead of sleeping, so the loop keeps polling while idle.
                Thread.yield();
            } 
            catch (Exception ex) {
            }
        }
    }
}
