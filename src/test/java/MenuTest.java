/*
 * Opens the in-game menu, state 12, from room 2 of preset 19 with the right soft key before each
 * test, and checks its tabs, pages and option items. screenState is the current tab and listPage
 * the page within it, and menuItem tells which option has the cursor. The tests check wrapping and
 * scrolling, the sound toggle, the yes-or-no question before leaving, quitting the MIDlet from
 * here, and the notes that show on a tab while busyFlag is set. The @After method stops the
 * emulator, except in the exit test, where the game has already quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The in-game menu and status book (state 12), opened from a room. */
public class MenuTest {

    private Emulator emu;

    @Before
    public void openMenu() throws Exception {
        emu = Emulator.start();
        emu.toMainMenu();
        emu.toPresetRoom(19);
        emu.leaveRoom(Emulator.RIGHT_SOFT, 12);
        Thread.sleep(300);
    }

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private int tab() throws Exception {
        return ((Integer) emu.get("screenState")).intValue();
    }

    private int page() throws Exception {
        return ((Integer) emu.get("listPage")).intValue();
    }

    @Test
    public void tabsTurnAndWrapAndPagesScroll() throws Exception {
        assertEquals(0, tab());
        // The tabs run from 0 to 6, so LEFT from 0 wraps to 6, and three presses of RIGHT then go
        // 6, 0, 1, 2.
        emu.press(Emulator.LEFT);
        assertEquals("left from the first tab wraps to the jobs", 6, tab());
        emu.press(Emulator.RIGHT);
        emu.press(Emulator.RIGHT);
        emu.press(Emulator.RIGHT);
        assertEquals("the stats tab", 2, tab());
        emu.press(Emulator.DOWN);
        assertEquals(1, page());
        // A second DOWN leaves the page at 1, so paging stops at the last page and does not wrap.
        emu.press(Emulator.DOWN);
        assertEquals("the stats have two pages", 1, page());
        emu.press(Emulator.UP);
        assertEquals(0, page());
        // The right soft key leaves the menu through state 10.
        emu.press(Emulator.RIGHT_SOFT);
        emu.waitFor(10);
    }

    @Test
    public void optionsTabTogglesSoundAndAsksBeforeLeaving() throws Exception {
        boolean sound = ((Boolean) emu.get("soundEnabled")).booleanValue();
        // The first item of the options tab is the sound switch, and frames(6) gives the game a
        // few frames to act on the press.
        emu.press(Emulator.FIRE);
        emu.frames(6);
        assertEquals(!sound, ((Boolean) emu.get("soundEnabled")).booleanValue());
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        assertEquals(185, emu.menuItem());
        // FIRE on item 185 opens the question, where the right soft key means no and leaves state
        // 12 unchanged.
        emu.press(Emulator.FIRE);
        emu.frames(6);
        emu.press(Emulator.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals("no keeps the player here", 12, emu.state());
        emu.press(Emulator.UP);
        assertEquals(184, emu.menuItem());
        // Item 184 with the left soft key as yes leads to state 6.
        emu.press(Emulator.FIRE);
        emu.frames(6);
        emu.press(Emulator.LEFT_SOFT);
        emu.waitFor(6);
    }

    @Test
    public void exitFromTheMenuEndsTheGame() throws Exception {
        // UP from the first item wraps to 185, the same item two presses of DOWN reach.
        emu.press(Emulator.UP);
        assertEquals(185, emu.menuItem());
        emu.press(Emulator.FIRE);
        emu.frames(6);
        emu.press(Emulator.LEFT_SOFT);
        // Quitting is not immediate, so running is polled for up to 100 × 50 ms, five seconds.
        for (int i = 0; i < 100 && emu.running(); i++) {
            Thread.sleep(50);
        }
        assertFalse(emu.running());
    }

    @Test
    public void tabNotesShowOnceWhileTheTutorialRuns() throws Exception {
        // Writing busyFlag straight into the game makes it act as though the tutorial is running.
        emu.set("busyFlag", Integer.valueOf(1));
        emu.press(Emulator.RIGHT);
        assertEquals("the last-message tab opens its note", 243, ((Integer) emu.get("messageId")).intValue());
        // A note can take more than one OK to close, so FIRE is pressed up to ten times until
        // messageId drops to 0.
        for (int i = 0; i < 10 && ((Integer) emu.get("messageId")).intValue() != 0; i++) {
            emu.press(Emulator.FIRE);
        }
        assertEquals("the note is closed", 0, ((Integer) emu.get("messageId")).intValue());
        emu.press(Emulator.LEFT);
        emu.press(Emulator.RIGHT);
        assertEquals("and does not come back", 0, ((Integer) emu.get("messageId")).intValue());
        emu.press(Emulator.RIGHT);
        assertEquals("the stats tab has its own note", 244, ((Integer) emu.get("messageId")).intValue());
    }
}
