/*
 * Checks the save in the "campus" RecordStore and the music player, with the emulator started on
 * "file" storage where a save must outlive a restart. deleteSaves clears the emulator's store
 * folder for the suite first, so each save test starts without a save. One test saves by entering
 * a room, restarts, and checks that Continue brings back the room, money, minutes and progress,
 * and another checks the new-game values when no save exists. The music tests look at
 * MediaPlayerThread's currentTrack and pendingTrack and at the game's musicPlayer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** The save record in the RecordStore "campus", and the music. */
public class SaveAndSoundTest {

    private Emulator emu;

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private static void deleteSaves() {
        File suite = new File(System.getProperty("user.home"), ".microemulator/suite-Campus");
        // listFiles gives null when the folder does not exist, and the loop's null check then
        // deletes nothing.
        File[] files = suite.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    private int[] clock() throws Exception {
        return (int[]) emu.get("clock");
    }

    @Test
    public void aRoomEntrySavesAndContinueBringsItBack() throws Exception {
        deleteSaves();
        emu = Emulator.start("file");
        emu.toMainMenu();
        emu.toPresetRoom(19);
        emu.walkTo(Emulator.LEFT, 40);
        emu.press(Emulator.FIRE);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        // The four-second sleep covers the snack action, so money is down to 420 before the room
        // is left.
        Thread.sleep(4000);
        assertEquals(420, clock()[0]);
        // The player walks right to x 60 first, then down to the door at y 112.
        emu.walkTo(Emulator.RIGHT, 60);
        emu.walkTo(Emulator.DOWN, 112);
        emu.press(Emulator.FIRE);
        emu.press(Emulator.FIRE);
        emu.waitFor(8);
        // After loading starts, the sleep lets the room entry write its save before the emulator
        // is stopped.
        Thread.sleep(1500);
        int minutes = clock()[1];
        emu.stop();

        emu = Emulator.start("file");
        emu.toMainMenu();
        // UP from the first item reaches Continue, item 11, only when the save holds progress.
        emu.press(Emulator.UP);
        assertEquals("Continue is on once there is progress", 11, emu.menuItem());
        emu.press(Emulator.FIRE);
        emu.waitFor(8);
        assertEquals(3, ((Integer) emu.get("currentRoom")).intValue());
        assertEquals(420, clock()[0]);
        assertEquals(minutes, clock()[1]);
        assertEquals(25, ((Integer) emu.get("storyProgress")).intValue());
    }

    @Test
    public void withNoSaveTheGameStartsFromTheNewGameValues() throws Exception {
        deleteSaves();
        emu = Emulator.start("file");
        emu.waitFor(2, 20000);
        assertEquals(250, clock()[0]);
        // 540 minutes is 9 × 60, nine o'clock on the new-game clock.
        assertEquals(540, clock()[1]);
        assertEquals(-1, ((byte[]) emu.get("roomStates"))[0]);
        assertEquals(80, ((byte[][]) emu.get("stats"))[0][0]);
    }

    @Test
    public void musicIsAskedForOnTheTitleAndStopsOnLeavingTheMenu() throws Exception {
        emu = Emulator.start();
        // This waits for state 2 without going through toMainMenu, so the music keys are sent by
        // hand.
        emu.waitFor(2, 20000);
        Thread.sleep(300);
        emu.press(Emulator.LEFT_SOFT);
        emu.waitFor(5);
        Thread.sleep(1500);
        assertEquals(0, ((Integer) emu.get("MediaPlayerThread", "currentTrack")).intValue());
        // currentTrack 0 with pendingTrack back to −1 shows the request for track 0 has been taken
        // up.
        assertEquals(-1, ((Integer) emu.get("MediaPlayerThread", "pendingTrack")).intValue());
        assertTrue("a player was made for it", emu.get("musicPlayer") != null);
        emu.press(Emulator.FIRE);
        emu.waitFor(6);
        // Two FIRE presses go from state 5 through 6 to 7, and the player is dropped on the way
        // out of the menu.
        emu.press(Emulator.FIRE);
        emu.waitFor(7);
        assertNull("leaving the menu stops the music", emu.get("musicPlayer"));
    }

    @Test
    public void withSoundOffNothingIsPlayed() throws Exception {
        emu = Emulator.start();
        emu.toMainMenu(false);
        Thread.sleep(1500);
        assertNull(emu.get("musicPlayer"));
        // pendingTrack −1 shows no track was requested at all, not only that none is playing.
        assertEquals(-1, ((Integer) emu.get("MediaPlayerThread", "pendingTrack")).intValue());
    }
}
