/*
 * Drives the MIDlet from its main menu, state 6, through the More Games screen, state 15, and
 * through the platform's pause and resume. openMoreGames moves the cursor to item 16 and opens it,
 * retrying because the returning menu can miss a press. The link test clears the emulator's shared
 * message list, picks the link, and looks for a platform request whose text ends with the expected
 * address after the game quits. The pause test calls pauseApp and startApp through MIDletBridge
 * and uses lastFrameTime to see the loop stop and start again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The More Games stand-in and the MIDlet's pause, resume and exit. */
public class MidletLifeTest {

    private static final String URL = "http://localhost/more-games";

    private Emulator emu;

    @Before
    public void start() throws Exception {
        emu = Emulator.start();
        emu.toMainMenu();
    }

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private void openMoreGames() throws Exception {
        // DOWN is pressed at most eight times, and the FIRE loop below waits for state 15 whether
        // or not item 16 was reached.
        for (int i = 0; i < 8 && emu.menuItem() != 16; i++) {
            emu.press(Emulator.DOWN);
        }
        // The menu just come back to can miss a tap while it redraws; a player taps again.
        for (int i = 0; i < 4 && emu.state() != 15; i++) {
            emu.press(Emulator.FIRE);
            // The menu acts some frames after the key.
            for (int j = 0; j < 100 && emu.state() != 15; j++) {
                Thread.sleep(30);
            }
        }
        // Waiting for state 15 again fails the test if none of the four taps opened the screen.
        emu.waitFor(15);
        Thread.sleep(300);
    }

    @Test
    public void moreGamesGoesBackToTheMenuOnTheRightSoftKey() throws Exception {
        openMoreGames();
        emu.press(Emulator.RIGHT_SOFT);
        emu.waitFor(6);
        assertTrue(emu.running());
    }

    @Test
    public void pickingTheLinkQuitsAndHandsTheAddressToThePlatform() throws Exception {
        openMoreGames();
        // Opening the screen, leaving it and opening it again means the link is picked from a
        // screen reached after returning to the menu.
        emu.press(Emulator.RIGHT_SOFT);
        emu.waitFor(6);
        openMoreGames();
        // Clearing under the same lock the reads use leaves only messages that came after this
        // press.
        synchronized (Emulator.messages) {
            Emulator.messages.clear();
        }
        emu.press(Emulator.FIRE);
        for (int i = 0; i < 100 && emu.running(); i++) {
            Thread.sleep(50);
        }
        assertFalse("the game quits", emu.running());
        boolean requested = false;
        // The request can arrive after running turns false, so the messages are checked for up to
        // 40 × 50 ms, two seconds.
        for (int i = 0; i < 40 && !requested; i++) {
            Thread.sleep(50);
            synchronized (Emulator.messages) {
                for (String m : Emulator.messages) {
                    requested |= m.endsWith(URL);
                }
            }
        }
        assertTrue("platformRequest got " + URL, requested);
    }

    @Test
    public void pauseStopsTheLoopAndResumeGoesOnWhereItWas() throws Exception {
        emu.press(Emulator.DOWN);
        int item = emu.menuItem();
        MIDletBridge.getMIDletAccess(emu.midlet).pauseApp();
        // The sleep gives the loop time to stop before lastFrameTime is read, so a frame still in
        // progress is not counted.
        Thread.sleep(300);
        long frame = ((Long) emu.get("lastFrameTime")).longValue();
        Thread.sleep(500);
        assertEquals("no frame is drawn while paused", frame, ((Long) emu.get("lastFrameTime")).longValue());
        MIDletBridge.getMIDletAccess(emu.midlet).startApp();
        Thread.sleep(500);
        assertTrue("frames are drawn again", ((Long) emu.get("lastFrameTime")).longValue() > frame);
        assertEquals(6, emu.state());
        // The same state and menu item after startApp show the resume kept the menu as it was.
        assertEquals(item, emu.menuItem());
        emu.press(Emulator.DOWN);
        assertTrue("keys work after the resume", emu.menuItem() != item);
    }
}
