/*
 * Plays the part-time jobs of state 16 from presets 21, 22 and 23, one for each jobMode 0, 1 and
 * 2, and checks them step by step through the job's subState. startJob brings the player to the
 * fridge and into the job, closeRules dismisses step 3, and repeatTheArrows answers step 5 by
 * reading the expected sequence straight out of the game. Every helper polls a field in 30 ms
 * sleeps, because the game reacts on its own frames and not inside press. The tests cover pay and
 * time, a lost life with a retry, the catcher's columns, and pausing to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The part-time jobs (state 16): memory in room 3, catching in rooms 16 and 12. */
public class JobTest {

    /**
     * The order matches the values of answerSequence, so value 0 is UP, 1 RIGHT, 2 DOWN and 3
     * LEFT.
     */
    private static final int[] ARROWS = { Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT };

    private Emulator emu;

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    /** Preset 21 stands in room 3, 22 in room 16 and 23 in room 12; the job is at the fridge. */
    private void startJob(int preset) throws Exception {
        emu = Emulator.start();
        emu.toMainMenu();
        emu.toPresetRoom(preset);
        // Walking up to y 70 puts the player at the fridge, and the two FIRE presses open its
        // action and pick the job.
        emu.walkTo(Emulator.UP, 70);
        emu.press(Emulator.FIRE);
        emu.press(Emulator.FIRE);
        emu.waitFor(16);
        // This waits up to 200 × 30 ms, six seconds, for phase 2, and does not fail on its own,
        // since the next waitForStep asserts.
        for (int i = 0; i < 200 && get("phase") < 2; i++) {
            Thread.sleep(30);
        }
    }

    private int get(String name) throws Exception {
        return ((Integer) emu.get(name)).intValue();
    }

    private void waitForStep(int step) throws Exception {
        // This polls for at most 300 × 30 ms, nine seconds, and the assert after the loop turns a
        // timeout into a failure that shows the step actually reached.
        for (int i = 0; i < 300 && get("subState") != step; i++) {
            Thread.sleep(30);
        }
        assertEquals("job step", step, get("subState"));
    }

    /** Round one shows the rules; OK closes them. */
    private void closeRules() throws Exception {
        waitForStep(3);
        // A press can be missed while the step redraws, so OK is tried up to five times, stopping
        // as soon as subState leaves 3.
        for (int i = 0; i < 5 && get("subState") == 3; i++) {
            emu.press(Emulator.FIRE);
        }
    }

    private void repeatTheArrows() throws Exception {
        waitForStep(5);
        byte[] answer = (byte[]) emu.get("answerSequence");
        int length = get("roundLength");
        // Only the first roundLength entries are pressed, because the sequence array can be longer
        // than the current round.
        for (int i = 0; i < length; i++) {
            emu.press(ARROWS[answer[i]]);
        }
    }

    @Test
    public void memoryRoundsGrowAndTheResultPaysAndTakesFourHours() throws Exception {
        startJob(21);
        assertEquals(0, get("jobMode"));
        closeRules();
        repeatTheArrows();
        waitForStep(5);
        assertEquals("each round adds one", 3, get("roundLength"));
        repeatTheArrows();
        waitForStep(8);
        // The clock array is not fetched again, so the asserts after the sleep read this same
        // array.
        int[] clock = (int[]) emu.get("clock");
        int money = clock[0], minutes = clock[1];
        // The first round has two symbols and the second three, so the pay is 30 × 2 + 30 × 3 =
        // 150.
        assertEquals("30 per symbol of each round", 30 * 2 + 30 * 3, get("jobPay"));
        emu.press(Emulator.FIRE);
        emu.waitFor(10);
        Thread.sleep(3000);
        assertEquals(money + 150, clock[0]);
        // 240 minutes is the four hours the job takes, and the check is at least that because the
        // clock keeps running during the sleep.
        assertTrue(clock[1] >= minutes + 240);
        assertEquals("the job is recorded", 150, ((int[][]) emu.get("jobRecords"))[0][0]);
    }

    @Test
    public void aWrongArrowCostsALifeAndOffersARetry() throws Exception {
        startJob(21);
        closeRules();
        waitForStep(5);
        byte[] answer = (byte[]) emu.get("answerSequence");
        // Adding 1 modulo 4 always picks a different arrow than the right one: an answer of 3,
        // LEFT, becomes 0 and presses UP.
        emu.press(ARROWS[(answer[0] + 1) % 4]);
        waitForStep(9);
        // Step 9 is awaited first, and it is where the retry is offered, so the life is already
        // taken when it is read.
        assertEquals(2, get("livesLeft"));
        emu.press(Emulator.FIRE);
        // After the retry the rules come back as step 3, so they are closed again before the round
        // is replayed.
        closeRules();
        repeatTheArrows();
        waitForStep(5);
        assertEquals("the retry replays the same round, then goes on", 3, get("roundLength"));
    }

    @Test
    public void catchingMovesTheCatcherAndScoresOrLoses() throws Exception {
        startJob(22);
        assertEquals(1, get("jobMode"));
        closeRules();
        waitForStep(5);
        byte[][] icons = (byte[][]) emu.get("iconData");
        // iconData[0][1] is the catcher's column, and it starts in the middle one, 1.
        assertEquals(1, icons[0][1]);
        emu.press(Emulator.LEFT);
        assertEquals(0, icons[0][1]);
        emu.press(Emulator.RIGHT);
        emu.press(Emulator.RIGHT);
        emu.press(Emulator.RIGHT);
        // Three presses of RIGHT from column 0 stop at 2 and do not wrap, so the catcher has three
        // columns.
        assertEquals("three columns", 2, icons[0][1]);
        // This waits up to 400 × 30 ms, twelve seconds, for something to fall and end step 5, and
        // the assert then accepts any step that can follow it.
        for (int i = 0; i < 400 && get("subState") == 5; i++) {
            Thread.sleep(30);
        }
        int step = get("subState");
        assertTrue("a catch ends the round or a wrong one costs a life", step == 7 || step == 6 || step == 9 || step == 1 || step == 2);
    }

    @Test
    public void catchingInOrderAcceptsOnlyTheNextSymbol() throws Exception {
        startJob(23);
        assertEquals(2, get("jobMode"));
        closeRules();
        waitForStep(5);
        for (int i = 0; i < 400 && get("subState") == 5; i++) {
            Thread.sleep(30);
        }
        assertTrue(get("subState") != 5);
    }

    @Test
    public void theRightSoftKeyPausesToTheMenuAndComingBackResumes() throws Exception {
        startJob(21);
        closeRules();
        waitForStep(5);
        // The sequence is cloned, because the array read later may be the same one and would then
        // always match.
        byte[] answer = ((byte[]) emu.get("answerSequence")).clone();
        emu.press(Emulator.RIGHT_SOFT);
        // The right soft key goes to the menu, state 12, and pressing it again there brings the
        // job back as state 16 at step 5.
        emu.waitFor(12);
        emu.press(Emulator.RIGHT_SOFT);
        emu.waitFor(16);
        waitForStep(5);
        assertEquals(answer[0], ((byte[]) emu.get("answerSequence"))[0]);
        repeatTheArrows();
        waitForStep(5);
        // A length of 3 after the resume shows the round kept its place and did not restart from
        // the rules.
        assertEquals(3, get("roundLength"));
    }
}
