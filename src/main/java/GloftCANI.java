/*
 * MIDlet entry point: the constructor creates one Game engine and publishes it and itself through
 * static fields, and each lifecycle callback forwards to Game before notifying the platform.
 */
import javax.microedition.midlet.MIDlet;

public class GloftCANI extends MIDlet {

    public static Game engine;
    public static GloftCANI instance;
    private static final long ID = -1;
    
    public GloftCANI() {
        super();
        instance = this;
        engine = new Game();
    }
    
    public final void startApp() {
        engine.reclaimDisplay();
    }
    
    public final void pauseApp() {  
        Game.pauseGame();
        super.notifyPaused();
    }
    
    public final void destroyApp(boolean unconditional) {  
        Game.openPlatformUrl();        
        super.notifyDestroyed();
    }
}
