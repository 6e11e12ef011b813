/*
 * Enters a room from a preset, with or without sound, and checks what happens there: the room
 * music, walking and its bounds, hotspot focus, actions with their cost and refusals, doors, the
 * clock and the hourly change in needs. The player's position is read by reflection from the
 * playerUnit actor's xs and ys arrays, and money and minutes come from slots 0 and 1 of the clock
 * array. mode() is subState, where 2 means a notice is open and 0 that none is. Each test starts
 * its own emulator, and the @After method stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Life in a room: loading, walking, hotspots and their actions, the clock and needs. */
public class RoomTest {

    private Emulator emu;

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    /** Preset labelled 19 starts in room 2 with progress 25 and 450 money. */
    private void enterRoom(boolean sound, int preset) throws Exception {
        emu = Emulator.start();
        // sound is passed to toMainMenu, so only the music test runs with it on.
        emu.toMainMenu(sound);
        emu.toPresetRoom(preset);
    }

    private int[] position() throws Exception {
        Object player = emu.actor("playerUnit");
        int[] xs = (int[]) player.getClass().getField("xs").get(player);
        int[] ys = (int[]) player.getClass().getField("ys").get(player);
        // Element 0 of xs and ys is the position the assertions use for the player.
        return new int[] { xs[0], ys[0] };
    }

    private int money() throws Exception {
        return ((int[]) emu.get("clock"))[0];
    }

    private int minutes() throws Exception {
        return ((int[]) emu.get("clock"))[1];
    }

    private int mode() throws Exception {
        return ((Integer) emu.get("subState")).intValue();
    }

    @Test
    public void loadingARoomShowsTheTipThenPlaysTheRoomMusic() throws Exception {
        enterRoom(true, 21);
        assertEquals(3, ((Integer) emu.get("currentRoom")).intValue());
        // Preset 21 starts in room 3, and currentTrack is read from the MediaPlayerThread class
        // and not from the game.
        assertEquals("room 3 plays track 16", 16, ((Integer) emu.get("MediaPlayerThread", "currentTrack")).intValue());
    }

    @Test
    public void theAvatarWalksAndStopsAtTheRoomBounds() throws Exception {
        enterRoom(false, 19);
        assertEquals(64, position()[0]);
        emu.hold(Emulator.LEFT, 300);
        assertTrue(position()[0] < 64);
        int x = position()[0];
        // '3' is a keypad key that walks diagonally, so after it y falls below 90 and x grows past
        // the position before it.
        emu.hold('3', 300);
        assertTrue("3 walks up and right", position()[1] < 90 && position()[0] > x);
        // Three seconds of UP is more than enough to reach the top edge, and y must then sit
        // between 26 and 29.
        emu.hold(Emulator.UP, 3000);
        assertTrue("the 26 pixel tall body stays inside the room", position()[1] >= 26 && position()[1] < 30);
    }

    @Test
    public void aHotspotUnderTheAvatarIsFocusedWithItsName() throws Exception {
        enterRoom(false, 19);
        emu.walkTo(Emulator.LEFT, 40);
        assertEquals(1, ((Integer) emu.actor("actionIndex")).intValue());
        // The label is looked up with the static getTableBytes(1, labelId) on the canvas class and
        // read as ISO-8859-1 text.
        assertEquals("Desk", new String((byte[]) emu.canvas().getClass().getMethod("getTableBytes", int.class, int.class)
                .invoke(null, 1, emu.actor("labelId")), "ISO-8859-1"));
    }

    @Test
    public void anActionCostsMoneyAndTimeAndChangesAStat() throws Exception {
        enterRoom(false, 19);
        emu.walkTo(Emulator.LEFT, 40);
        emu.press(Emulator.FIRE);
        assertEquals("SEL opens the action list", 1, ((Integer) emu.get("menuId")).intValue());
        // DOWN moves the cursor from the first action to the snack before it is picked.
        emu.press(Emulator.DOWN);
        int before = minutes();
        byte hunger = ((byte[][]) emu.get("stats"))[0][2];
        emu.press(Emulator.FIRE);
        Thread.sleep(3000);
        // The preset starts with 450, so the 30 snack leaves 420, and hunger, stats[0][2], goes up
        // by 10.
        assertEquals("the snack costs 30", 420, money());
        assertTrue("and ten minutes", minutes() >= before + 10);
        assertEquals(hunger + 10, ((byte[][]) emu.get("stats"))[0][2]);
    }

    @Test
    public void anActionTooDearIsRefusedWithItsNotice() throws Exception {
        enterRoom(false, 19);
        // The hotspot at x 88 offers an action that costs more than the 450 on hand.
        emu.walkTo(Emulator.RIGHT, 88);
        emu.press(Emulator.FIRE);
        emu.press(Emulator.FIRE);
        Thread.sleep(500);
        assertEquals("the notice is open", 2, mode());
        assertEquals(232, ((Integer) emu.get("noticeId")).intValue());
        // Money is still 450, so a refused action charges nothing.
        assertEquals(450, money());
        emu.press(Emulator.FIRE);
        assertEquals(0, mode());
    }

    @Test
    public void theDoorLeadsToTheNextRoom() throws Exception {
        enterRoom(false, 19);
        // The door is at y 112, and the two FIRE presses open its list and pick the first row.
        emu.walkTo(Emulator.DOWN, 112);
        emu.press(Emulator.FIRE);
        emu.press(Emulator.FIRE);
        emu.waitFor(8);
        assertEquals(3, ((Integer) emu.get("currentRoom")).intValue());
    }

    /** New game: room 1's door, before the cut-scene opens room 2, still has a row to pick. */
    @Test
    public void aDoorWhoseNextRoomIsLockedStillLeadsSomewhere() throws Exception {
        emu = Emulator.start();
        emu.toMainMenu();
        emu.newGameAndWelcome();
        emu.walkTo(Emulator.DOWN, 112);
        emu.press(Emulator.FIRE);
        emu.press(Emulator.FIRE);
        emu.waitFor(8);
        emu.toRoomFromLoading();
        assertEquals(1, ((Integer) emu.get("currentRoom")).intValue());
        emu.walkTo(Emulator.DOWN, 112);
        emu.press(Emulator.FIRE);
        // menus[1][1] is the cursor row in the door's list, and it moved past room 2.
        assertEquals("the cursor passes room 2, which is locked", 1, ((byte[][]) emu.get("menus"))[1][1]);
        emu.press(Emulator.FIRE);
        emu.waitFor(8);
        emu.toRoomFromLoading();
        assertEquals(0, ((Integer) emu.get("currentRoom")).intValue());
    }

    @Test
    public void aSecondIsAGameMinute() throws Exception {
        enterRoom(false, 19);
        int before = minutes();
        Thread.sleep(3100);
        int passed = minutes() - before;
        // At a second per game minute, 3.1 seconds should give three minutes, and the range allows
        // for timing on both sides.
        assertTrue(passed + " minutes", passed >= 2 && passed <= 4);
    }

    @Test
    public void needsDriftEachHourAndALowOneIsWarnedOf() throws Exception {
        enterRoom(false, 19);
        ((byte[][]) emu.get("stats"))[0][0] = 10;
        ((int[]) emu.get("clock"))[1] = 10 * 60 - 2;
        Thread.sleep(3500);
        assertEquals(6, ((byte[][]) emu.get("stats"))[0][0]);
        assertEquals("warning 237 for need 0", 237, ((Integer) emu.get("messageId")).intValue());
    }

    @Test
    public void theSoftKeysOpenTheMapAndTheMenu() throws Exception {
        enterRoom(false, 19);
        emu.leaveRoom(Emulator.RIGHT_SOFT, 12);
        emu.press(Emulator.RIGHT_SOFT);
        emu.waitFor(10);
        // After the menu closes through state 10, the sleep lets the room take keys again before
        // the map is opened.
        Thread.sleep(500);
        emu.leaveRoom(Emulator.LEFT_SOFT, 11);
    }
}
