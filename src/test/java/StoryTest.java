/*
 * Plays story scenes through the Emulator and checks the game's story fields: messages and their
 * paging, script commands, the map's open rooms, the objective marker, a cut-scene and its skip,
 * the repeated and reminder text spans, and the talk ring. No @Before is used; each test assigns
 * emu itself, either directly or through welcome, and @After stops it. Tests poll subState with
 * waitForMode, where 4 means a message is open, 0 free play and 1 the ring menu. Moving between
 * rooms follows one pattern: walk to the door, press FIRE twice, wait for state 8, then
 * toRoomFromLoading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Talking, messages, story scripts, the cut-scene and the objective marker. */
public class StoryTest {

    /**
     * Assigned inside each test.
     */
    private Emulator emu;

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    /**
     * Unboxes an Integer field of the game, read by name.
     */
    private int get(String name) throws Exception {
        return ((Integer) emu.get(name)).intValue();
    }

    private void waitForMode(int mode) throws Exception {
        // Polls up to 200 × 30 ms, about 6 s, then asserts, so a timeout fails showing both modes.
        for (int i = 0; i < 200 && get("subState") != mode; i++) {
            Thread.sleep(30);
        }
        assertEquals(mode, get("subState"));
    }

    /** OK pages through the open message until it closes. */
    private void closeMessage() throws Exception {
        emu.closeMessage();
        waitForMode(0);
    }

    /** Preset 18: room 0 at progress 0, where the welcome script runs at the next game minute. */
    private void welcome() throws Exception {
        emu = Emulator.start();
        emu.toMainMenu();
        emu.toPresetRoom(18);
        // Mode 4 means the welcome message is on screen.
        waitForMode(4);
        assertEquals("the welcome script", 0, get("currentScript"));
    }

    @Test
    public void messagesPageThenCloseAndTheScriptRunsItsCommands() throws Exception {
        welcome();
        assertEquals(0, get("messageId"));
        // The scroll position is recorded before FIRE so that the page turn can be compared.
        int[] page = { get("scrollOffset") };
        emu.press(Emulator.FIRE);
        // On a long message OK keeps mode 4 and moves scrollOffset forward instead of closing.
        assertEquals("OK turns the page of a long message", 4, get("subState"));
        assertTrue(get("scrollOffset") > page[0]);
        closeMessage();
        // Script 0's commands set progress 5 and busyFlag 1 once the message closes.
        assertEquals("its commands move the story on", 5, get("storyProgress"));
        assertEquals("and start the status book tutorial", 1, get("busyFlag"));
    }

    /** New game: the welcome opens room 1 and marks the door, the book ends the tutorial pause, room 1 calls a student. */
    @Test
    public void aNewGameIsWelcomedAndSentThroughTheDoorToRoomOne() throws Exception {
        emu = Emulator.start();
        emu.toMainMenu();
        emu.newGame();
        waitForMode(4);
        assertEquals("the welcome", 0, get("messageId"));
        closeMessage();
        // Bit n of openRooms is room n; here 1 << 1 = 2.
        assertTrue("room 1 is on the map", (get("openRooms") & 1 << 1) != 0);
        byte[] marker = (byte[]) emu.get("lockedHotspot");
        // Bytes 0 and 1 of lockedHotspot are both 0, which marks the door.
        assertEquals(0, marker[0]);
        assertEquals("on the door", 0, marker[1]);
        Object hud = emu.get("dialogAnimation");
        // animIds is a public field read by reflection; its last entry is the marker.
        byte[] anims = (byte[]) hud.getClass().getField("animIds").get(hud);
        assertEquals("the marker entry blinks", 4, anims[anims.length - 1]);
        // RIGHT_SOFT opens the status book, which shows message 243 first.
        emu.leaveRoom(Emulator.RIGHT_SOFT, 12);
        assertEquals("the book opens on its note", 243, get("messageId"));
        // FIRE pages the book at most five times, stopping once messageId is back to 0.
        for (int i = 0; i < 5 && get("messageId") != 0; i++) {
            emu.press(Emulator.FIRE);
        }
        emu.press(Emulator.RIGHT_SOFT);
        emu.waitFor(10);
        assertEquals("leaving the book ends the tutorial pause", 0, get("busyFlag"));
        // Down to the door at 112; two FIREs pick the door and its row, and state 8 loads the next
        // room.
        emu.walkTo(Emulator.DOWN, 112);
        emu.press(Emulator.FIRE);
        emu.press(Emulator.FIRE);
        emu.waitFor(8);
        emu.toRoomFromLoading();
        assertEquals(1, get("currentRoom"));
        // Waits up to 600 × 30 ms, about 18 s, for script 2, which fires some seconds after script
        // 1 calls the student.
        for (int i = 0; i < 600 && get("currentScript") != 2; i++) {
            Thread.sleep(30);
        }
        waitForMode(4);
        assertEquals("student 3 was called and says hello", 3, get("messageUnit"));
    }

    @Test
    public void theCutSceneWalksTalksAndKeyZeroSkipsToItsBackdrop() throws Exception {
        emu = Emulator.start();
        emu.toMainMenu();
        emu.toPresetRoom(18);
        // Progress 10 makes the cut-scene script match once the player reaches room 1.
        emu.set("storyProgress", Integer.valueOf(10));
        waitForMode(0);
        emu.walkTo(Emulator.DOWN, 112);
        emu.press(Emulator.FIRE);
        emu.press(Emulator.FIRE);
        emu.waitFor(8);
        emu.toRoomFromLoading();
        waitForMode(4);
        assertEquals("cut-scene 2 runs", 2, get("runningSequence"));
        Object student = ((Object[]) emu.get("actors"))[3];
        // targetX and xs are public fields read by reflection; either one at 80 passes, because
        // the walk may or may not be finished.
        int target = ((Integer) student.getClass().getField("targetX").get(student)).intValue();
        int x = ((int[]) student.getClass().getField("xs").get(student))[0];
        assertTrue("the student walks up, or is there", target == 80 || x == 80);
        closeMessage();
        // Key 0 jumps to step 2, which shows backdrop 5.
        emu.press('0');
        assertEquals("key 0 skips to the last step", 2, get("sequenceStep"));
        assertEquals("its backdrop", 5, get("backdropType"));
        // Once the sequence ends, runningSequence and backdropType both drop back to 0.
        for (int i = 0; i < 200 && get("runningSequence") != 0; i++) {
            Thread.sleep(30);
        }
        assertEquals(0, get("backdropType"));
        int from = emu.playerX();
        // A 300 ms hold on LEFT has to lower playerX, which shows control is back.
        emu.hold(Emulator.LEFT, 300);
        assertTrue("the player walks after the cut-scene", emu.playerX() < from);
    }

    /** The text between two offsets of a chapter message, as the repeat and the reminder draw it. */
    private String span(int id, int from, int to) throws Exception {
        // Loading Game through the MIDlet's own class loader gives the class the running game
        // uses; set 4 is the chapter table, and from and to are byte offsets, so the span is to -
        // from bytes.
        Class<?> game = emu.midlet.getClass().getClassLoader().loadClass("Game");
        byte[] text = (byte[]) game.getMethod("getTableBytes", int.class, int.class).invoke(null, 4, id);
        return new String(text, from, to - from, "ISO-8859-1");
    }

    /** The welcome is kept and its speaker repeats its span; the job message arms the reminder. */
    @Test
    public void theWelcomeIsKeptAndRepeatedAndTheJobMessageReminds() throws Exception {
        welcome();
        closeMessage();
        // Bytes 0 and 1 of cursorData hold the last message id and its speaker.
        byte[] last = (byte[]) emu.get("cursorData");
        assertEquals("the welcome is the last message", 0, last[0]);
        assertEquals("with its speaker", 2, last[1]);
        // Walks left then up to the student who spoke the welcome, then FIRE talks.
        emu.walkTo(Emulator.LEFT, 20);
        emu.walkTo(Emulator.UP, 30);
        emu.press(Emulator.FIRE);
        waitForMode(4);
        assertEquals("talking to the speaker again repeats", 4, get("messageMode"));
        short[] counters = (short[]) emu.get("counters");
        // counters[1] and counters[2] bound the span being repeated.
        assertTrue(span(0, counters[1], counters[2]).startsWith("Press the right soft key"));
        closeMessage();
        // Progress 15 lets script 4 match when student 4 in room 2 is spoken to.
        emu.set("storyProgress", Integer.valueOf(15));
        emu.leaveRoom(Emulator.LEFT_SOFT, 11);
        // On the map, RIGHT is pressed at most four times until the selection reaches room 2.
        for (int i = 0; i < 4 && get("currentRoom") != 2; i++) {
            emu.press(Emulator.RIGHT);
        }
        emu.press(Emulator.FIRE);
        emu.press(Emulator.FIRE);
        emu.waitFor(8);
        emu.toRoomFromLoading();
        emu.walkTo(Emulator.LEFT, 20);
        emu.walkTo(Emulator.UP, 30);
        emu.press(Emulator.FIRE);
        waitForMode(4);
        assertEquals("student 4 sends the player to work", 4, get("currentScript"));
        closeMessage();
        // Away from student 4, whose info box would take the reminder's place.
        emu.hold(Emulator.DOWN, 600);
        short[] timers = (short[]) emu.get("timers");
        // Up to 400 × 30 ms, about 12 s, for timers[3] to fall between 1 and 6 while no actor is
        // focused.
        for (int i = 0; i < 400 && !(timers[3] > 0 && timers[3] < 7 && emu.actor("focusUnit") == null); i++) {
            Thread.sleep(30);
        }
        assertTrue("the reminder shows", timers[3] > 0 && timers[3] < 7 && (get("redrawFlags") & 0x20000) != 0);
        assertEquals(null, emu.actor("focusUnit"));
        // timers[5] is the message id, and timers[1] and timers[2] bound its reminder span.
        assertEquals("Work in Room 16", span(timers[5], timers[1], timers[2]));
    }

    @Test
    public void talkingOpensTheRingAndALikedTopicRaisesTheRelationship() throws Exception {
        emu = Emulator.start();
        emu.toMainMenu();
        emu.toPresetRoom(19);
        emu.walkTo(Emulator.LEFT, 20);
        emu.walkTo(Emulator.UP, 30);
        emu.press(Emulator.FIRE);
        waitForMode(4);
        // A first meeting picks one of the greetings 93 to 97.
        assertTrue("a first meeting greets", get("messageId") >= 93 && get("messageId") < 98);
        emu.press(Emulator.FIRE);
        waitForMode(1);
        assertEquals("then the ring opens", 2, get("menuId"));
        // Stat 4 of the student in row 1 is recorded before a topic is chosen.
        byte before = ((byte[][]) emu.get("stats"))[1][4];
        emu.press(Emulator.FIRE);
        Thread.sleep(600);
        assertEquals("the first topic", 3, get("menuId"));
        emu.press(Emulator.FIRE);
        // Three seconds let the chosen topic play out before the stat is compared.
        Thread.sleep(3000);
        assertTrue("a liked choice raises it", ((byte[][]) emu.get("stats"))[1][4] > before);
    }
}
