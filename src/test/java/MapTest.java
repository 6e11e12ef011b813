/*
 * Opens the campus map, state 11, with the left soft key from a room and checks how pins, room
 * lists and travel behave. While the map is open, currentRoom follows the highlighted pin, and
 * subState tells which layer is up: 0 for pins, 1 for a pin's room list, 2 for a notice. Picking a
 * room goes to the loading state 8, and leaving with the right soft key returns to the room
 * recorded in mapStartRoom. Each test starts its own emulator, either from preset 19 or from a new
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The campus map: pins, travel, refusals and going back. Preset 19 starts in room 2. */
public class MapTest {

    private Emulator emu;

    private void openMap() throws Exception {
        emu = Emulator.start();
        emu.toMainMenu();
        emu.toPresetRoom(19);
        // The short sleep after the map opens lets it finish its first frames before keys are
        // sent.
        emu.leaveRoom(Emulator.LEFT_SOFT, 11);
        Thread.sleep(300);
    }

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private int level() throws Exception {
        return ((Integer) emu.get("currentRoom")).intValue();
    }

    private int mode() throws Exception {
        return ((Integer) emu.get("subState")).intValue();
    }

    @Test
    public void theMapOpensOnThePinOfTheRoom() throws Exception {
        openMap();
        assertEquals(2, level());
        assertEquals("the map remembers the room it was opened from", 2, ((Integer) emu.get("mapStartRoom")).intValue());
        // A non-null activeMenu shows the pin layer is live and taking keys.
        assertTrue(emu.get("activeMenu") != null);
    }

    @Test
    public void pickingAPinAndARoomTravelsAndTakesTime() throws Exception {
        openMap();
        emu.press(Emulator.LEFT);
        // LEFT from room 2's pin lands on room 1, so currentRoom changes with the pin before
        // anything is chosen.
        assertEquals(1, level());
        emu.press(Emulator.RIGHT);
        emu.press(Emulator.RIGHT);
        emu.press(Emulator.RIGHT);
        assertEquals("pins skip what is locked and wrap", 4, level());
        emu.press(Emulator.FIRE);
        assertEquals("OK lists the pin's rooms", 1, mode());
        // The minutes are read just before the room is picked, so the 15 counted afterwards
        // include only the trip and loading.
        int minutes = ((int[]) emu.get("clock"))[1];
        emu.press(Emulator.FIRE);
        emu.waitFor(8);
        assertEquals(4, level());
        assertTrue("travel takes 15 minutes", ((int[]) emu.get("clock"))[1] >= minutes + 15);
    }

    @Test
    public void roomThreeIsRefusedLateInTheWeek() throws Exception {
        openMap();
        emu.press(Emulator.RIGHT);
        assertEquals(3, level());
        emu.press(Emulator.FIRE);
        emu.press(Emulator.FIRE);
        // The refusal is not shown at once, so the test sleeps before checking the notice.
        Thread.sleep(600);
        assertEquals("the notice shows", 2, mode());
        assertEquals(236, ((Integer) emu.get("noticeId")).intValue());
        // State 11 shows the refusal leaves the player on the map and does not load room 3.
        assertEquals(11, emu.state());
    }

    @Test
    public void theRightSoftKeyLeavesTheListThenTheMap() throws Exception {
        openMap();
        emu.press(Emulator.FIRE);
        assertEquals(1, mode());
        emu.press(Emulator.RIGHT_SOFT);
        assertEquals(0, mode());
        emu.press(Emulator.RIGHT);
        // The pin is moved to room 3 before leaving, so landing in room 2 proves the exit uses the
        // room the map was opened from.
        emu.press(Emulator.RIGHT_SOFT);
        emu.waitFor(8);
        assertEquals("back in the room the map was opened from", 2, level());
    }

    /** New game: after the welcome, OK on the pin of room 0 lists room 0, and OK on it loads the room. */
    @Test
    public void okOnTheRoomOfANewGameLoadsIt() throws Exception {
        emu = Emulator.start();
        emu.toMainMenu();
        emu.newGameAndWelcome();
        // newGameAndWelcome ends in room 0, which is where the map is opened from here.
        emu.leaveRoom(Emulator.LEFT_SOFT, 11);
        assertEquals(0, level());
        emu.press(Emulator.FIRE);
        assertEquals("the list holds room 0", 1, ((byte[][]) emu.get("menus"))[1][0]);
        emu.press(Emulator.FIRE);
        emu.waitFor(8);
        // Loading from a new game stops on a screen that toRoomFromLoading passes before the room
        // is checked.
        emu.toRoomFromLoading();
        assertEquals(0, level());
    }
}
