/*
 * JUnit tests that boot the game jar in the emulator and check the new-game creation pages, name
 * entry, intro and wardrobe. Each test taps keys through Emulator and then reads Game's public
 * statics by name. Helpers read fields such as the looks sheet, current page, typed name and
 * selected set. Each test creates its own Emulator, and the @After method stops that MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** New game: the student creation pages, the intro, and the wardrobe (state 7). */
public class CreationTest {

    /**
     * Assigned at the start of each test; stop() ends this instance's MIDlet after the test.
     */
    private Emulator emu;

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private void newGame() throws Exception {
        emu = Emulator.start();
        emu.toMainMenu();
        emu.press(Emulator.FIRE);
        emu.waitFor(7);
        // Waits up to 300 × 30 ms (about 9 s) for phase to reach 3, then half a second more so the
        // first tap reaches a page that takes keys.
        for (int i = 0; i < 300 && get("phase") < 3; i++) {
            Thread.sleep(30);
        }
        Thread.sleep(500);
    }

    private int get(String name) throws Exception {
        return ((Integer) emu.get(name)).intValue();
    }

    private byte sheet(int pair, int part) throws Exception {
        // looks holds 12 bytes per hero and 2 per pair; for example hero 1, pair 1, part 0 reads
        // index 1*12 + 1*2 + 0 = 14.
        return ((byte[]) emu.get("looks"))[get("hero") * 12 + pair * 2 + part];
    }

    /** SEL to the next row or page; a tap the busy screen missed is tapped again, as a player would. */
    private void toPage(int page) throws Exception {
        // Stops tapping once screenState reaches page, with at most 20 taps; the assert fails if
        // it never got there.
        for (int i = 0; i < 20 && get("screenState") < page; i++) {
            emu.press(Emulator.FIRE);
        }
        assertEquals(page, get("screenState"));
    }

    /** Taps key until the field holds value: the busy screen can miss a tap, and a player taps again. */
    private void tapUntil(int key, String field, int value) throws Exception {
        // Makes at most four taps, because the field may already hold the value.
        for (int i = 0; i < 4 && get(field) != value; i++) {
            emu.press(key);
        }
        assertEquals(value, get(field));
    }

    /** The name as finishing takes it: the letters up to the one being typed. */
    private String name() throws Exception {
        byte[] name = (byte[]) emu.get("playerName");
        int end = get("nameCursor");
        // A non-zero byte at the cursor is the letter being typed, so it counts. For example,
        // cursor 3 with a letter at index 3 gives end 4.
        if (name.length > end && name[end] != 0) {
            end++;
        }
        return new String(name, 0, Math.min(end, name.length), "ISO-8859-1");
    }

    @Test
    public void pageZeroPicksTheHeroAndSkinAndBackLeaves() throws Exception {
        newGame();
        tapUntil(Emulator.RIGHT, "hero", 1);
        tapUntil(Emulator.LEFT, "hero", 0);
        tapUntil(Emulator.FIRE, "subState", 1);
        // Skin is bits 4-6 of the pair-0 part-1 byte; for example, 0x35 & 0x70 = 0x30, shifted
        // right by 4 gives 3.
        int skin = (sheet(0, 1) & 0x70) >> 4;
        for (int i = 0; i < 4 && (sheet(0, 1) & 0x70) >> 4 == skin; i++) {
            emu.press(Emulator.RIGHT);
        }
        // Five skins wrap around, so skin 4 plus one gives (4+1) % 5 = 0.
        assertEquals((skin + 1) % 5, (sheet(0, 1) & 0x70) >> 4);
        // Taps right soft up to six times while still in state 7, then expects state 6.
        for (int i = 0; i < 6 && emu.state() == 7; i++) {
            emu.press(Emulator.RIGHT_SOFT);
        }
        emu.waitFor(6);
    }

    @Test
    public void pageOneChangesOutfitItemsAndColours() throws Exception {
        newGame();
        toPage(1);
        int outfit = get("cursorSlot");
        emu.press(Emulator.DOWN);
        assertTrue("down picks the other preset outfit", get("cursorSlot") != outfit);
        emu.press(Emulator.FIRE);
        int item = sheet(1, 0) & 0xFF;
        emu.press(Emulator.DOWN);
        assertEquals("the next hair item", item + 1, sheet(1, 0) & 0xFF);
        int colour = sheet(1, 1) & 15;
        emu.press(Emulator.RIGHT);
        // The colour is the low nibble and wraps, so 15 goes to (15+1) % 16 = 0.
        assertEquals((colour + 1) % 16, sheet(1, 1) & 15);
    }

    @Test
    public void pageTwoTypesANameByMultiTapAndDeletes() throws Exception {
        newGame();
        toPage(2);
        assertEquals("the default name", "ALEX", name());
        emu.keys('5', '5', '5');
        // The pause lets the multi-tap letter settle, so the next key starts a new letter rather
        // than cycling the old one.
        Thread.sleep(2500);
        emu.keys('2', '2');
        assertEquals("LB", name());
        emu.press(Emulator.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals("L", name());
    }

    @Test
    public void anEmptyNameKeepsTheDefaultAndFinishingStartsTheIntro() throws Exception {
        newGame();
        toPage(2);
        emu.press(Emulator.RIGHT_SOFT);
        assertEquals("the right soft key on the first row clears the name", "", name());
        // Two left soft taps finish the name pages; the empty name is then replaced by the
        // default.
        emu.press(Emulator.LEFT_SOFT);
        emu.press(Emulator.LEFT_SOFT);
        emu.waitFor(8);
        assertEquals("the default name is kept", "ALEX", new String((byte[]) emu.get("playerName"), "ISO-8859-1"));
        assertEquals("the intro runs", 1, get("runningSequence"));
        // Waits for phase 7 and then one second before FIRE, as toRoomFromLoading does.
        for (int i = 0; i < 300 && get("phase") != 7; i++) {
            Thread.sleep(30);
        }
        Thread.sleep(1000);
        emu.press(Emulator.FIRE);
        emu.waitFor(10);
        assertEquals(0, get("currentRoom"));
        // Waits up to about 9 s for the intro sequence to end and a message to open.
        for (int i = 0; i < 300 && (get("runningSequence") != 0 || get("subState") != 4); i++) {
            Thread.sleep(30);
        }
        assertEquals("after the intro the welcome script shows its message", 4, get("subState"));
        emu.closeMessage();
        emu.walkTo(Emulator.RIGHT, 100);
        assertTrue("the player walks in room 0", emu.playerX() >= 100);
    }

    @Test
    public void theWardrobeChangesOutfitAndReloadsTheRoom() throws Exception {
        emu = Emulator.start();
        emu.toMainMenu();
        emu.toPresetRoom(18);
        for (int i = 0; i < 100 && get("subState") != 4; i++) {
            Thread.sleep(30);
        }
        emu.closeMessage();
        assertEquals("the welcome message is closed", 0, get("subState"));
        // Two walks bring the player onto the bed, whose action index is 4.
        emu.walkTo(Emulator.RIGHT, 108);
        emu.walkTo(Emulator.DOWN, 112);
        assertEquals("the bed", 4, ((Integer) emu.actor("actionIndex")).intValue());
        // FIRE opens the bed's choices, and DOWN then FIRE takes the one that leads to state 7.
        emu.press(Emulator.FIRE);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        emu.waitFor(7);
        Thread.sleep(1000);
        assertEquals("the own clothes first", 0, get("alternateSet"));
        emu.press(Emulator.DOWN);
        assertEquals("then set 1", 1, get("alternateSet"));
        emu.press(Emulator.DOWN);
        assertEquals(2, get("alternateSet"));
        emu.press(Emulator.FIRE);
        emu.waitFor(8);
        // The chosen set is still 2 after the room reload in state 8.
        assertEquals(2, get("alternateSet"));
    }
}
