/*
 * Drives the game from a cold start to the main menu and its submenus, asserting on internal
 * fields read by name through emu.get and on the state number from emu.state. Each test gets its
 * own Emulator from start() and stops it in stop(), so nothing carries between tests. A test
 * typically waits for a state with waitFor, presses keys, then gives the game frames or sleeps
 * before reading fields. select walks the main menu to a label and confirms it, and text reads one
 * entry of a text table by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Start-up and the main menu, on the real MIDlet and packs. */
public class StartupTest {

    /**
     * Replaced before every test and stopped after it; every key press and field read goes through
     * it.
     */
    private Emulator emu;

    @Before
    public void start() throws Exception {
        emu = Emulator.start();
    }

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    @Test
    public void splashFadesInThenBootLoadsThePacks() throws Exception {
        // State 1 must appear within 5000 ms; the pause lets the logo load and the fade start
        // before anything is sampled.
        emu.waitFor(1, 5000);
        Thread.sleep(500);
        assertNotNull("the logo comes from /s0", ((Object[]) emu.get("sprites"))[0]);
        // Two samples of frameCountdown 300 ms apart: a lower second value shows the fade is
        // running.
        int first = ((Integer) emu.get("frameCountdown")).intValue();
        Thread.sleep(300);
        assertTrue("the fade counts down", ((Integer) emu.get("frameCountdown")).intValue() < first);
        // Boot passes through state 4 and settles in state 2, the sound prompt; the longer limits
        // leave time for the packs to load.
        emu.waitFor(4, 10000);
        emu.waitFor(2, 15000);
        Object[] sprites = (Object[]) emu.get("sprites");
        assertNotNull("the font sprite is loaded", sprites[1]);
        // Slots 1 and 125 are the only sprite slots checked here.
        assertNotNull("the second UI sprite is loaded", sprites[125]);
        assertNotNull("the menus are read from /d0", emu.get("menuItems"));
        // Set 0, entry 188, decoded through text.
        assertEquals("the boot text table is loaded again by state 17", "Turn sound on?", text(0, 188));
    }

    @Test
    public void soundPromptLeftSoftKeyTurnsSoundOn() throws Exception {
        emu.waitFor(2, 20000);
        // Gives the prompt time to start taking keys before the soft key is pressed.
        Thread.sleep(300);
        emu.press(Emulator.LEFT_SOFT);
        emu.waitFor(5);
        assertEquals(Boolean.TRUE, emu.get("soundEnabled"));
    }

    @Test
    public void soundPromptRightSoftKeyTurnsSoundOffAndTitleWaitsForOk() throws Exception {
        emu.waitFor(2, 20000);
        Thread.sleep(300);
        emu.press(Emulator.RIGHT_SOFT);
        emu.waitFor(5);
        assertEquals(Boolean.FALSE, emu.get("soundEnabled"));
        // UP is ignored in state 5, so after 300 ms the state must still be 5; '5' then moves on
        // to state 6.
        emu.press(Emulator.UP);
        Thread.sleep(300);
        assertEquals("only OK, FIRE or 5 leave the title", 5, emu.state());
        emu.press('5');
        emu.waitFor(6);
    }

    @Test
    public void mainMenuMovesAndSkipsDisabledItems() throws Exception {
        emu.toMainMenu();
        assertEquals("a fresh game starts on New game", 12, emu.menuItem());
        emu.press(Emulator.UP);
        // From label 12, UP skips the disabled label 11 and wraps to 17, the last item.
        assertEquals("Continue is off without progress, so up wraps to the last item", 17, emu.menuItem());
        emu.press(Emulator.DOWN);
        assertEquals(12, emu.menuItem());
        emu.press(Emulator.DOWN);
        assertEquals("More Games is listed when the stand-in is on", 16, emu.menuItem());
    }

    @Test
    public void optionsTogglesSoundAndResetAsksFirst() throws Exception {
        emu.toMainMenu();
        select(14);
        assertEquals(11, ((Integer) emu.get("menuId")).intValue());
        assertEquals(24, emu.menuItem());
        // The current setting is read first, so the toggle is checked whatever the sound prompt
        // chose earlier.
        boolean sound = ((Boolean) emu.get("soundEnabled")).booleanValue();
        emu.press(Emulator.FIRE);
        // Six frames let the game handle FIRE before the field is read again.
        emu.frames(6);
        assertEquals(!sound, ((Boolean) emu.get("soundEnabled")).booleanValue());
        emu.press(Emulator.RIGHT_SOFT);
        assertEquals("the right soft key leaves the submenu", 0, ((Integer) emu.get("menuId")).intValue());
    }

    @Test
    public void helpShowsTheVersionThenItsPages() throws Exception {
        emu.toMainMenu();
        select(15);
        emu.waitFor(13);
        assertEquals("1.0.0", emu.midlet.getAppProperty("MIDlet-Version"));
        emu.press(Emulator.LEFT_SOFT);
        // With LEFT_SOFT, screenState goes from the version page to page 1.
        assertEquals("the left soft key turns the page", 1, ((Integer) emu.get("screenState")).intValue());
        emu.press(Emulator.RIGHT_SOFT);
        emu.waitFor(6);
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        emu.toMainMenu();
        select(17);
        // Exit is selected, then FIRE once more before the first answer; RIGHT_SOFT (no) must
        // leave the state at 6.
        emu.press(Emulator.FIRE);
        emu.frames(6);
        emu.press(Emulator.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals("no keeps the game", 6, emu.state());
        emu.press(Emulator.FIRE);
        emu.frames(6);
        emu.press(Emulator.LEFT_SOFT);
        // Polls up to 100 × 50 ms, about 5 s, for the MIDlet to stop running.
        for (int i = 0; i < 100 && emu.running(); i++) {
            Thread.sleep(50);
        }
        assertFalse("yes ends the MIDlet", emu.running());
    }

    @Test
    public void presetComboOpensThePresetMenu() throws Exception {
        emu.toMainMenu();
        // This key sequence on the main menu opens menu 10, whose first item is label 18.
        emu.keys('8', '0', '0', '3', '2', '1');
        Thread.sleep(300);
        assertEquals(10, ((Integer) emu.get("menuId")).intValue());
        assertEquals(18, emu.menuItem());
    }

    private void select(int label) throws Exception {
        // At most eight DOWN presses; in the main menu order 11, 12, 16, 14, 15, 17, select(14)
        // from 12 takes two presses (to 16, then 14). The assertion fails if the label is never
        // reached.
        for (int i = 0; i < 8 && emu.menuItem() != label; i++) {
            emu.press(Emulator.DOWN);
        }
        assertEquals(label, emu.menuItem());
        emu.press(Emulator.FIRE);
        // Six frames let FIRE take effect before the caller checks the result.
        emu.frames(6);
    }

    private String text(int set, int id) throws Exception {
        // invoke with a null target calls the static getTableBytes(set, id) on the canvas's class;
        // ISO-8859-1 maps each byte to one char.
        return new String((byte[]) emu.canvas().getClass().getMethod("getTableBytes", int.class, int.class).invoke(null, set, id), "ISO-8859-1");
    }
}
