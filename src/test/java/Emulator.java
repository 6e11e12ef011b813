import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts the built MIDlet jar in MicroEmulator's headless mode and drives it as a player would:
 * keys go to the game's canvas, and Game's statics are read through the MIDlet's class loader.
 */
public final class Emulator {

    /**
     * Arrow, fire and soft keys as the canvas takes them; digits go as their char values, so '5'
     * is 53.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static final List<String> messages = new ArrayList<String>();

    static {
        // One listener for the whole JVM collects messages from every start; the list is locked
        // because the emulator's threads can add to it while a test reads it.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                synchronized (messages) {
                    messages.add(text);
                }
            }
        });
    }

    public final MIDlet midlet;
    private final Class<?> game;

    private Emulator(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        // Game is loaded through the MIDlet's class loader so its statics are the running game's
        // copies, not those on the test classpath.
        this.game = midlet.getClass().getClassLoader().loadClass("Game");
    }

    /** A fresh MIDlet with its own classes and an empty record store. */
    public static Emulator start() throws Exception {
        return start("memory");
    }

    /** A fresh MIDlet; rms "file" keeps the record store between starts. */
    public static Emulator start(String rms) throws Exception {
        // The MIDlet current before the start, so a leftover one is not taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--rms", rms, "--resizableDevice", "128", "160", "target/gloftcani.jar" });
        // Up to 100 polls of 50 ms, 5 s in all.
        for (int i = 0; i < 100; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && m.getClass().getName().equals("GloftCANI")) {
                return new Emulator(m);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    public boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    public Object get(String name) throws Exception {
        return field(name).get(null);
    }

    public void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    public Object get(String className, String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(className).getField(name).get(null);
    }

    private Field field(String name) throws Exception {
        // getField finds public fields only.
        return game.getField(name);
    }

    public int state() throws Exception {
        return ((Integer) get("gameState")).intValue();
    }

    public Object canvas() throws Exception {
        return get("GloftCANI", "engine");
    }

    /**
     * Taps a key on the game's canvas (the game sees it on one frame), then lets two frames pass.
     * The tap falls between two frames (Game.g is set only while a frame is drawn): the next frame
     * then sees the key for its whole run, where a tap released while one frame is drawn would be
     * dropped at its end or missed by the code that reads the held keys. A busy machine draws long
     * frames, so each wait here allows a frame up to 5 s.
     */
    public void press(int keyCode) throws Exception {
        waitForKeys();
        Object canvas = canvas();
        Method pressed = canvas.getClass().getMethod("keyPressed", int.class);
        Method released = canvas.getClass().getMethod("keyReleased", int.class);
        // Waits up to 5 s for the frame in progress to end, so the tap lands between frames.
        for (long end = System.currentTimeMillis() + 5000; get("g") != null && System.currentTimeMillis() < end;) {
            Thread.sleep(1);
        }
        pressed.invoke(canvas, keyCode);
        released.invoke(canvas, keyCode);
        frames(2);
        Thread.sleep(150);
    }

    /** Lets n frames pass, as the menu's delayed action needs: it acts five frames after its key. */
    public void frames(int n) throws Exception {
        // Frames are counted by changes of lastFrameTime, the start time of the latest frame.
        long frame = ((Long) get("lastFrameTime")).longValue();
        for (int i = 0; i < n; i++) {
            frame = nextFrame(frame);
        }
    }

    /** The game ignores keys for a frame or more after each one it takes; a player waits too. */
    private void waitForKeys() throws Exception {
        // Up to 250 polls of 20 ms, 5 s in all.
        for (int i = 0; i < 250 && ((Integer) get("cooldown")).intValue() > 0; i++) {
            Thread.sleep(20);
        }
    }

    /** Waits until a frame later than the one that started at the given time has started, or the MIDlet has ended. */
    private long nextFrame(long after) throws Exception {
        long frame = after;
        // Gives up after 500 polls of 10 ms, or when the MIDlet ends, returning the time read
        // last.
        for (int i = 0; i < 500 && frame <= after && running(); i++) {
            Thread.sleep(10);
            frame = ((Long) get("lastFrameTime")).longValue();
        }
        return frame;
    }

    /**
     * A soft key in a room, pressed again while the room stays, then waits for state: the room
     * drops that key on a frame that runs its one-second tick, and a player presses again.
     */
    public void leaveRoom(int softKey, int state) throws Exception {
        // At most three presses, stopping once state 10, the room, is left.
        for (int i = 0; i < 3 && state() == 10; i++) {
            press(softKey);
        }
        waitFor(state);
    }

    /** Walks the player with an arrow key until its x (left, right) or y (up, down) reaches target. */
    public void walkTo(int keyCode, int target) throws Exception {
        waitForKeys();
        Object canvas = canvas();
        // Held down until the target is reached, unlike press.
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        // Up to 10 s: on a busy machine the frames that move the player come slowly.
        for (int i = 0; i < 1000; i++) {
            Object player = actor("playerUnit");
            // Entry 0 of xs or ys is the player's position.
            int at = ((int[]) player.getClass().getField(keyCode == LEFT || keyCode == RIGHT ? "xs" : "ys").get(player))[0];
            // Left and up count down to target, right and down count up to it.
            if (keyCode == LEFT || keyCode == UP ? at <= target : at >= target) {
                break;
            }
            Thread.sleep(10);
        }
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
        // Lets the player stop before the next step.
        Thread.sleep(300);
    }

    public int playerX() throws Exception {
        Object player = actor("playerUnit");
        return ((int[]) player.getClass().getField("xs").get(player))[0];
    }

    /** Holds a key down for ms milliseconds, as walking does. */
    public void hold(int keyCode, long ms) throws Exception {
        waitForKeys();
        Object canvas = canvas();
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        Thread.sleep(ms);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
        Thread.sleep(300);
    }

    /** Presses the keys one after another, each as a digit ('0'..'9') or a key code. */
    public void keys(int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            press(k);
        }
    }

    public void waitFor(int state) throws Exception {
        waitFor(state, 15000);
    }

    public void waitFor(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 30 ms; the error gives the state and phase reached.
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected state " + state + ", still in " + state() + " (phase " + get("phase") + ")");
            }
            Thread.sleep(30);
        }
    }

    /** Boots to the main menu with sound off: splash, loading, sound prompt (no), title. */
    public void toMainMenu() throws Exception {
        toMainMenu(false);
    }

    public void toMainMenu(boolean sound) throws Exception {
        // Booting gets longer than the usual 15 s; state 2 is the sound prompt.
        waitFor(2, 20000);
        Thread.sleep(300);
        // Left soft answers yes to sound, right soft no.
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(5);
        press(FIRE);
        waitFor(6);
        Thread.sleep(300);
    }

    /** Opens the preset menu with its key combination and loads the preset labelled label (18-23) into its room. */
    public void toPresetRoom(int label) throws Exception {
        keys('8', '0', '0', '3', '2', '1');
        // At most eight steps down; the check below fails if the label was not reached.
        for (int i = 0; i < 8 && menuItem() != label; i++) {
            press(DOWN);
        }
        // Menu 10 is the preset menu.
        if (((Integer) get("menuId")).intValue() != 10 || menuItem() != label) {
            throw new AssertionError("the preset menu did not open on " + label);
        }
        press(FIRE);
        waitFor(8);
        toRoomFromLoading();
    }

    /** From the main menu: New game, on through the creation pages with the defaults, the intro, into room 0. */
    public void newGame() throws Exception {
        press(FIRE);
        waitFor(7);
        // Accepts the defaults up to the name page (screenState 2), then left soft finishes.
        for (int i = 0; i < 20 && ((Integer) get("screenState")).intValue() < 2; i++) {
            press(FIRE);
        }
        for (int i = 0; i < 5 && state() == 7; i++) {
            press(LEFT_SOFT);
        }
        waitFor(8);
        toRoomFromLoading();
    }

    /** New game, then the welcome that opens in room 0, paged shut. */
    public void newGameAndWelcome() throws Exception {
        newGame();
        for (int i = 0; i < 200 && ((Integer) get("subState")).intValue() != 4; i++) {
            Thread.sleep(30);
        }
        closeMessage();
    }

    /** OK pages through the open message (sub-mode 4) until it closes. */
    public void closeMessage() throws Exception {
        for (int i = 0; i < 6 && ((Integer) get("subState")).intValue() == 4; i++) {
            press(FIRE);
        }
    }

    /** Waits for the room loading's "press a key", then goes into the room. */
    public void toRoomFromLoading() throws Exception {
        for (int i = 0; i < 300 && ((Integer) get("phase")).intValue() != 7; i++) {
            Thread.sleep(30);
        }
        // A player reads the tip first; music asked for within a second of the last stop is dropped.
        Thread.sleep(1000);
        press(FIRE);
        waitFor(10);
        Thread.sleep(500);
    }

    public Object actor(String name) throws Exception {
        return get("Actor", name);
    }

    /** The label code under the cursor of the open menu. */
    public int menuItem() throws Exception {
        int menu = ((Integer) get("menuId")).intValue();
        byte[][] labels = (byte[][]) get("menuItems");
        byte[][] menus = (byte[][]) get("menus");
        // menus[menu][1] holds the cursor row, which indexes that menu's labels.
        return labels[menu][menus[menu][1]] & 0xFF;
    }

    public void stop() throws Exception {
        if (running()) {
            set("gameState", Integer.valueOf(0));
            for (int i = 0; i < 100 && running(); i++) {
                Thread.sleep(30);
            }
        }
    }
}
