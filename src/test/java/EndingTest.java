/*
 * Drives the game from preset 20 into the ending, state 18, and checks the ending through the
 * fields the emulator reads. The first test checks the running script, that the ending picture
 * stays loaded, and that frames keep coming until FIRE leads to state 19. The second test goes on
 * through state 19 to state 15, then stops the emulator and starts a fresh one on the same "file"
 * storage to see what the save kept. Each test builds its own emulator in toEnding, and the @After
 * method stops whichever one is current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The ending (state 18) and the game after it (state 19). Preset 20 stands just before it. */
public class EndingTest {

    private Emulator emu;

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    /**
     * Reaching state 18 from the preset can take a while, so the wait is given 15 seconds instead
     * of the default.
     */
    private void toEnding() throws Exception {
        emu = Emulator.start("file");
        emu.toMainMenu();
        emu.toPresetRoom(20);
        emu.waitFor(18, 15000);
    }

    @Test
    public void theLastScriptsTimerLeadsToTheEndingPicture() throws Exception {
        toEnding();
        // Script 147 must already be current when state 18 is reached, so the ending is started by
        // that script's timer.
        assertEquals(147, ((Integer) emu.get("currentScript")).intValue());
        // The first sleep lets the ending load its picture into sprite slot 136 before a reference
        // is taken, and the second gives the loop a second in which a reload would replace it.
        Thread.sleep(500);
        Object picture = ((Object[]) emu.get("sprites"))[136];
        long frame = ((Long) emu.get("lastFrameTime")).longValue();
        Thread.sleep(1000);
        // assertSame compares references, so an equal but newly loaded object in slot 136 still
        // fails.
        assertSame("the picture is loaded once", picture, ((Object[]) emu.get("sprites"))[136]);
        assertTrue("frames go on", ((Long) emu.get("lastFrameTime")).longValue() > frame);
        emu.press(Emulator.FIRE);
        emu.waitFor(19);
    }

    @Test
    public void afterTheEndingTheStoryStartsOverAndIsSaved() throws Exception {
        toEnding();
        // Money is slot 0 of the clock array, read before the ending is left so it can be compared
        // both in this run and after the restart.
        int money = ((int[]) emu.get("clock"))[0];
        emu.press(Emulator.FIRE);
        emu.waitFor(19);
        emu.press(Emulator.FIRE);
        emu.waitFor(15);
        assertEquals("back in the first room", 0, ((Integer) emu.get("currentRoom")).intValue());
        assertEquals(-1, ((byte[]) emu.get("roomStates"))[1]);
        assertEquals("money stays", money, ((int[]) emu.get("clock"))[0]);
        // The first emulator is stopped by hand because the field is reassigned, and the @After
        // method then stops only the second one.
        emu.stop();
        emu = Emulator.start("file");
        // State 2 is awaited without going to the main menu, so the values checked are the ones
        // read back from the save.
        emu.waitFor(2, 20000);
        assertEquals("the save keeps Continue on", 255, ((Integer) emu.get("storyProgress")).intValue());
        assertEquals(money, ((int[]) emu.get("clock"))[0]);
    }
}
