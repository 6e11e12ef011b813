import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    public static Graphics screenGraphics;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static boolean backBufferReady;
    public static Random random = new Random();
    public static int actionCode;
    public static int phase;
    public static long lastFrameTime;
    public static long frameDuration;
    public static int chapterId;
    public static Sprite[] sprites = new Sprite[306];
    public static byte[] byteBuffer = new byte[64];
    public static byte[] entityIndex = new byte[64];
    public static byte[] flagsB = new byte[64];
    public static int cursorX;
    public static int cursorCol;
    public static Actor currentAnimation = null;
    public static Actor activeActor = null;
    public static Actor currentMenu = null;
    public static int energy;
    public static int selectedIndex;
    public static boolean redrawNeeded;
    public static int effectFlags;
    public static boolean paused;
    public static int selectedSlot = -1;
    public static int currentScript;
    public static int dragCount;
    public static int assignmentCount;
    public static int menuIndex;
    public static int currentSlot;
    public static int backgroundColor;
    public static int frameIndex;
    public static int actionTimer;
    public static byte[] entityStates = new byte[20];
    public static int menuState;
    public static int cameraX;
    public static int doneMask;
    public static byte[] configBytes = new byte[5];
    public static boolean freshStart;
    public static int inDialog;
    public static Sprite font;
    public static byte[] tileFlags = new byte[306];
    public static short[] tileValues = new short[306];
    public static int commandType;
    public static int currentLevel;
    public static byte[][] dataTableA;
    public static byte[][] dataTableB;
    public static byte[][] dataTableC;
    public static byte[][] dataTableD;
    public static boolean isNight;
    public static byte[][][] frameTable = new byte[2][][];
    public static byte[] bgData;
    public static int scoreTotal;
    public static int eventFlags;
    public static int fadeSteps;
    public static long activeFlagsMask;
    public static byte[] activeEntries;
    public static byte[] charSheetA;
    public static byte[] itemIndexMap;
    public static Actor[] actors = new Actor[47];
    public static int[][] cameraBounds = new int[4][4];
    public static int[] clock = new int[2];
    public static int bonusCount = 0;
    public static byte[][] labelData;
    public static byte[][] levelStates;
    public static Actor dialogAnimation;
    public static byte[][] alternateSheets = new byte[2][];
    public static int alternateSet;
    public static int pressedKeys;
    public static byte[][] resourceData;

    private static void updateGameState() {
        // clock[1] counts minutes, so 1290 gives hour 21. Night is before 07:00 or from 20:00 on.
        int hour = (clock[1] / 60) % 24;

        if (!(hour < 20 && hour >= 7))
            isNight = true;
        else
            isNight = false;

        if (phase == 0 || redrawNeeded) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            stopLoader();
            // redrawNeeded repeats phases 0 and 1 without advancing phase.
            if (phase == 0)
                phase++;
        }

        if (phase == 1 || redrawNeeded) {
            // Sprite 135 is enabled only for this screen. After drawing it is switched to 6, the
            // value clearLevelData gives to entries it drops.
            tileFlags[135] = 2;
            tileValues[135] = 1;
            rebuildSpriteLayers();
            openResource(new StringBuffer().append("/t").append(chapterId).toString(), true);
            loadStringTable(3, resourceData[3]);
            closeResource();
            sprites[135].draw(screenGraphics, 0, 64, 0, 0, 0, 0);
            font.colorIndex = 1;
            // nextInt() % 50 can be negative, so absValue keeps the index in 0..49.
            font.drawTextBox(screenGraphics, getSpriteData(3, 0 + absValue(random.nextInt() % 50)), 0, 64, 70, 118, 80, 17);
            font.drawText(screenGraphics, getSpriteData(1, 219), 64, 140, 17);
            loadLevelData(3);
            tileFlags[135] = 6;
            rebuildSpriteLayers();
            redrawNeeded = false;
            if (phase == 1) {
                phase++;
            }
        }

        if (phase == 2) {
            if (inDialog == 0 && (labelData[0][levelStates[0][1]] != 13 || labelData[10][levelStates[10][1]] != 18))
                syncRecordStore(true);
            loadLevelData(0);
            clearLevelData();
            phase++;
        } else if (phase == 3) {
            phase++;
        } else {
            if (phase == 4) {
                openResource("/r0", true);

                // Each level owns two consecutive records in "/r0": record 2n builds an Actor, and
                // record 2n+1 holds the tables parsed below.
                int nLevel = (currentLevel << 1), off = 0;
                // constructed only for its side effects
                new Actor(resourceData[nLevel++]);
                // Both tables are sized from byte 0. Only the second read advances off.
                frameTable[0] = new byte[(int) resourceData[nLevel][0] & 0xFF][];
                frameTable[1] = new byte[(int) resourceData[nLevel][off++] & 0xFF][];

                for (int i = 0; i < frameTable[0].length; i++)
                    for (int j = 0; j < 2; j++) {
                        // Each event has two length-prefixed blobs: its condition list and its
                        // script. Lengths are read signed, so each blob holds at most 127 bytes.
                        frameTable[j][i] = new byte[(int) resourceData[nLevel][off++]];
                        System.arraycopy(resourceData[nLevel], off, frameTable[j][i], 0, frameTable[j][i].length);
                        off += frameTable[j][i].length;
                    }

                // With no saved state for this level and no dialog, the setup pass builds
                // activeEntries and activeFlagsMask itself. Otherwise both are read from the
                // record below.
                if (inDialog == 0 && entityStates[currentLevel] == -1) {
                    freshStart = false;
                    doneMask = 0;

                    resetAnimation(1);
                } else
                    freshStart = true;

                byte ncount = (byte) resourceData[nLevel][(off)++];

                if (inDialog != 0 || entityStates[currentLevel] != -1)
                    activeFlagsMask = readLong(resourceData[nLevel], off + (((int) entityStates[currentLevel]) << 3));

                // The mask block is skipped by its full size whether or not a mask was read.
                off += (ncount << 3);

                int nEntries = resourceData[nLevel][(off)++] & 0xFF;

                if (inDialog != 0 || entityStates[currentLevel] != -1) {
                    // Five bytes per entry, in the layout loadActorSprites expects.
                    activeEntries = new byte[nEntries * 5];
                    System.arraycopy(resourceData[nLevel], off, activeEntries, 0, activeEntries.length);
                }

                off += (nEntries * 5);

                dataTableA = new byte[resourceData[nLevel][(off)++]][];

                for (int i = 0; i < dataTableA.length; i++) {
                    dataTableA[i] = new byte[resourceData[nLevel][(off++)]];
                    System.arraycopy(resourceData[nLevel], off, dataTableA[i], 0, dataTableA[i].length);
                    off += dataTableA[i].length;
                }

                dataTableB = new byte[(byte) resourceData[nLevel][(off++)]][];
                for (int i = 0; i < dataTableB.length; i++) {
                    dataTableB[i] = new byte[resourceData[nLevel][(off++)]];
                    System.arraycopy(resourceData[nLevel], off, dataTableB[i], 0, dataTableB[i].length);
                    off += dataTableB[i].length;
                }

                // Table C has no count byte and always matches table B's count.
                dataTableC = new byte[dataTableB.length][];
                for (int i = 0; i < dataTableC.length; i++) {
                    dataTableC[i] = new byte[resourceData[nLevel][(off++)]];
                    System.arraycopy(resourceData[nLevel], off, dataTableC[i], 0, dataTableC[i].length);
                    off += dataTableC[i].length;
                }

                dataTableD = new byte[resourceData[nLevel][(off++)]][];
                for (int i = 0; i < dataTableD.length; i++) {
                    dataTableD[i] = new byte[resourceData[nLevel][(off++)]];
                    System.arraycopy(resourceData[nLevel], off, dataTableD[i], 0, dataTableD[i].length);
                    off += dataTableD[i].length;
                }

                closeResource();

                phase++;
            } else {
                if (phase == 5) {

                    openResource("/d0", true);

                    // Must follow phase 4, which fills activeEntries and activeFlagsMask.
                    loadActorSprites();

                    dialogAnimation = new Actor(resourceData[17]);
                    closeResource();

                    openResource(new StringBuffer().append("/t").append(chapterId).toString(), true);

                    // Records 4..3+cameraX are level data, and the string table comes right after
                    // them.
                    for (int i = 0; i < cameraX; i++) {
                        loadLevelData(4 + i);
                    }

                    loadStringTable(4 + cameraX, resourceData[4 + cameraX]);

                    closeResource();

                    phase++;
                } else {
                    if (phase == 6) {

                        int spriteId;
                        tileFlags[125] = 2;
                        tileValues[125] = 1;

                        for (int i = 0; i < 9; i++) {
                            tileFlags[126 + i] = 2;
                            tileValues[126 + i] = 1;
                        }

                        // Both branches take the second byte of sheet entry 1 for unit bonusCount.
                        // For bonusCount 1, charSheetA is read at index 15.
                        if (alternateSet != 0)
                            spriteId = alternateSheets[bonusCount][(alternateSet - 1) * 5 * 2 + 1];
                        else
                            spriteId = charSheetA[bonusCount * 6 * 2 + 2 + 1] & 0xFF;
                        assignSpriteSlot(bonusCount == 0 ? 26 : 87, spriteId);

                        rebuildSpriteLayers();

                        // scrolling buffer
                        backBuffer = Image.createImage(cameraBounds[2][2] - cameraBounds[2][0], cameraBounds[2][3] - cameraBounds[2][1]);
                        backBufferGraphics = backBuffer.getGraphics();

                        backBufferReady = true;

                        for (int i = 0; i < cameraBounds[1].length; i++)
                            cameraBounds[3][i] = cameraBounds[1][i];

                        if (fadeSteps == currentLevel)
                            fadeSteps = 0;

                        refreshView(0);

                        if (inDialog == 0 && entityStates[currentLevel] == -1)
                            resetAnimation(2);

                        Actor.cursorUnit.selectTarget(Actor.cursorUnit.xs[0], Actor.cursorUnit.ys[0]);

                        releasePreload(0);
                        phase++;
                    } else {
                        if (phase == 7) {
                            font.colorIndex = 1;

                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 138, 128, 10);
                            // Shows the prompt during the first half of each second, so it blinks.
                            if (lastFrameTime % 1000L < 500L)
                                font.drawText(screenGraphics, getSpriteData(1, 218), 64, 140, 17);

                            if ((pressedKeys & 0x14020) != 0) {
                                changeState(10, 0, 0);
                                if (currentLevel == 3)
                                    playAnimation(16);
                                else if (currentLevel == 18)
                                    playAnimation(14);
                                else if (currentLevel == 4)
                                    playAnimation(18);
                                else if (currentLevel == 15)
                                    playAnimation(15);
                                else if (currentLevel == 6)
                                    playAnimation(13);
                                else if (currentLevel == 8)
                                    playAnimation(17);
                                consumeInput(3);
                                selectLevel(13);
                                setTexts(200, 200, 1, 0);
                            }
                        }
                    }
                }
            }
        }

        if (redrawNeeded)
            redrawNeeded = false;
        // Phase counts up to 7, the same total passed to the progress bar.
        drawProgressBar(phase, 7);
    }

    private static void resetAnimation(int mode) {
        int bWave = 0;

        for (int i = 0; i < frameTable[0].length; i++) {
            // doneMask is an int, so only events 0..31 get distinct bits; larger indices wrap the
            // shift.
            if ((doneMask & (1 << i)) != 0)
                continue;

            boolean ok = true;
            int c, v, v2, pr = 0;

            // Conditions are read as (type, value) byte pairs. Type 1 takes one extra byte, type 2
            // peeks at one without consuming it, and any other type consumes just its pair.
            scan:
            for (int j = 0; j < frameTable[0][i].length; ) {
                v = frameTable[0][i][j++];
                v2 = frameTable[0][i][j++] & 0xFF;

                switch (v) {
                    case 3: {
                        pr = v2;

                        // bWave is a running maximum over every scanned event, failing ones
                        // included. An event therefore fires only if no earlier event had a higher
                        // type-3 value. Events without type 3 keep pr at 0.
                        if (pr > bWave)
                            bWave = pr;

                        break;
                    }

                    case 1: {
                        c = frameTable[0][i][j++] & 0xFF;
                        int clk = (clock[1] / 60) % 24;

                        // Hour window [v2, c) that may wrap past midnight. For v2=22, c=6, c
                        // becomes 30. A clock hour of 2 becomes 26, and 22 <= 26 < 30 passes.
                        if (c < v2)
                            c += 24;

                        if (clk < v2)
                            clk += 24;

                        if (!(v2 <= clk && c > clk)) {
                            ok = false;
                            break scan;
                        }
                        break;
                    }

                    case 2: {
                        c = frameTable[0][i][j] & 0xFF;

                        // backgroundColor must lie in [v2, c] inclusive. Because the scan stops
                        // here, a type-2 condition has to be the last entry.
                        if (v2 > backgroundColor || c < backgroundColor)
                            ok = false;
                        // a range condition ends the scan
                        break scan;
                    }
                }
            }

            if (ok) {
                if (pr == bWave) {
                    doneMask |= (1 << i);
                    executeScript(i, mode);
                }
            }
        }
    }

    private static void executeScript(int nEvent, int mode) {
        // Mode 1 is the setup pass. Modes 2 and 3 run actions. Any other mode steps over every
        // byte without reading arguments.
        for (int i = 0; i < frameTable[1][nEvent].length; ) {
            byte op = frameTable[1][nEvent][i++];

            if (mode == 1) {
                // In setup only ops 4 and 6 may run. Any other op clears the event's done bit so
                // resetAnimation can pick it up again in a later pass.
                if (op != 4 && op != 6) {
                    doneMask &= ~(1 << nEvent);
                    return;
                }

                switch (op) {
                    case 4: {
                        byte nAllies = frameTable[1][nEvent][i++];

                        activeEntries = new byte[nAllies * 5];
                        activeFlagsMask = 0L;

                        // Each entry takes five script bytes: an id, then four bytes stored at
                        // offsets 3, 4, 2, 1 in that order. loadActorSprites reads 3 and 4 as
                        // halved coordinates.
                        for (int j = 0; j < nAllies; j++) {
                            activeFlagsMask |= (1 << j);

                            int ally = getStarCount(frameTable[1][nEvent][i++]);

                            activeEntries[j * 5] = (byte) ally;
                            activeEntries[j * 5 + 3] = frameTable[1][nEvent][i++];
                            activeEntries[j * 5 + 4] = frameTable[1][nEvent][i++];
                            activeEntries[j * 5 + 2] = frameTable[1][nEvent][i++];
                            activeEntries[j * 5 + 1] = frameTable[1][nEvent][i++];
                        }
                        continue;
                    }

                    case 6: {
                        byte nPos = frameTable[1][nEvent][i++];
                        byte from = frameTable[1][nEvent][i++];
                        byte to = frameTable[1][nEvent][i++];

                        for (int v = 0; v < 47; v++) {
                            boolean ok = true;

                            // Picks a value in [from, to) that differs from
                            // configBytes[0..nPos-1], with up to 47 tries. If every try collides,
                            // the last draw is kept. to must differ from from, or the modulo
                            // divides by zero.
                            configBytes[nPos] = (byte) (from + absValue(random.nextInt() % (to - from)));

                            for (int j = 0; j < nPos; j++) {
                                if (configBytes[nPos] == configBytes[j])
                                    ok = false;
                            }

                            if (ok)
                                break;
                        }
                        continue;
                    }

                    default:
                        continue;
                }
            }

            if (mode != 2 && mode != 3)
                continue;

            // When freshStart is set, reaching op 4 or 6 undoes the done bit and stops the script.
            if (freshStart && (op == 4 || op == 6)) {
                doneMask &= ~(1 << nEvent);
                return;
            }

            switch (op) {
                case 1: {
                    int ally = getStarCount(frameTable[1][nEvent][i++]);

                    if (ally >= 2 && ally < 47 && actors[ally] != null
                            && (actors[ally].flags[0] & 4) != 0) {
                        if (mode == 3) {
                            actors[ally].targetX = actors[ally].anchorX;
                            actors[ally].targetY = actors[ally].anchorY;
                            // Coordinates are stored halved in one byte and doubled here. A byte
                            // of 60 becomes 120, so the range is 0..510.
                            actors[ally].xs[0] = (bgData[currentLevel << 1] & 0xFF) << 1;
                            int oldY = actors[ally].ys[0];
                            actors[ally].ys[0] = (bgData[(currentLevel << 1) + 1] & 0xFF) << 1;
                            setScreen(actors[ally].soundId, actors[ally].ys[0] - oldY > 0);
                            Actor.moveTimer = 100;
                            actors[ally].state = 8;
                        }
                        // Op 1 only acts on units with flag 4 set and always clears that flag. In
                        // mode 3 the unit is also placed at the level's entry point from bgData
                        // and sent toward its anchor.
                        actors[ally].flags[0] &= ~4;
                    }
                    continue;
                }

                case 2: {
                    int ally = getStarCount(frameTable[1][nEvent][i++]);

                    if (ally >= 2 && ally < 47 && actors[ally] != null
                            && (actors[ally].flags[0] & 4) == 0) {
                        // Op 2 only acts on units without flag 4. Mode 2 just sets the flag. Mode
                        // 3 walks the unit toward the entry point without setting it.
                        if (mode == 2) {
                            actors[ally].flags[0] |= 4;
                            continue;
                        }
                        actors[ally].targetX = (bgData[currentLevel << 1] & 0xFF) << 1;
                        actors[ally].targetY = (bgData[(currentLevel << 1) + 1] & 0xFF) << 1;
                        Actor.moveTimer = 100;
                        actors[ally].state = 7;
                    }
                    continue;
                }

                case 3:
                    eventFlags |= 1;
                    continue;

                case 4:
                case 6:
                    if (mode == 3)
                        changeState(8, 0, 0);
                    return;

                case 5: {
                    int ally = getStarCount(frameTable[1][nEvent][i++]);

                    if (ally >= 2 && ally < 47 && actors[ally] != null) {
                        actors[ally].xs[0] = (frameTable[1][nEvent][i++] & 0xFF) << 1;
                        actors[ally].ys[0] = (frameTable[1][nEvent][i++] & 0xFF) << 1;
                        continue;
                    }
                    // Skipping the two argument bytes keeps the script stream aligned when the
                    // unit is absent or out of the 2..46 range.
                    i += 2;
                    continue;
                }

                case 7: {
                    int ally = getStarCount(frameTable[1][nEvent][i++]);

                    if (ally >= 2 && ally < 47 && actors[ally] != null) {
                        actors[ally].targetX = (frameTable[1][nEvent][i++] & 0xFF) << 1;
                        actors[ally].targetY = (frameTable[1][nEvent][i++] & 0xFF) << 1;
                        actors[ally].state = 9;
                        actors[ally].flags[0] &= ~4;
                        Actor.moveTimer = 100;
                        continue;
                    }
                    i += 2;
                    continue;
                }

                case 8: {
                    int ally = getStarCount(frameTable[1][nEvent][i++]);

                    if (ally >= 2 && ally < 47 && actors[ally] != null) {
                        actors[ally].setAnim(frameTable[1][nEvent][i++] & 0xFF);
                        // flags[0] is replaced whole, not merged.
                        actors[ally].flags[0] = (short) frameTable[1][nEvent][i++];
                        continue;
                    }
                    i += 2;
                    continue;
                }

                default:
                    continue;
            }
        }
    }

    private static void updateDayNightFlags() {
        int clk = (clock[1] / 60) % 24;

        // Bit 8 is set outside 08:00..22:59, and bit 0x80000 outside 08:00..19:59.
        if (clk <= 22 && clk >= 8)
            eventFlags &= ~8;
        else
            eventFlags |= 8;

        if (clk <= 19 && clk >= 8)
            eventFlags &= ~0x80000;
        else
            eventFlags |= 0x80000;

        // Only level 3 sets menu bit 2: from 10 to 14, or from 14 to 22 when cameraX is 1.
        if (clk >= 10 && clk < 14 && currentLevel == 3)
            menuState |= 2;
        else if (clk >= 14 && clk < 22 && currentLevel == 3 && cameraX == 1)
            menuState |= 2;
        else
            menuState &= ~2;
    }

    private static int getLevelCost(int nInd) {
        int add = 0;

        // Counts leading entries not above nInd, assuming the map is ascending. For {5, 10, 20}
        // and 12 it returns 2.
        for (; add < itemIndexMap.length && nInd >= itemIndexMap[add]; add++);

        return add;
    }

    public static boolean isFeatureEnabled(int num) {
        int flags0 = (bonusCount == 0 ? -634362560 : 630032952),
                flags1 = (bonusCount == 0 ? 4 : 8);

        // Treats the two ints as one 64-bit set: bits 0..31 come from flags0 and 32 upward from
        // flags1.
        return ((num < 32 ? (flags0 >> num) : (flags1 >> (num - 32))) & 0x1) == 1;
    }

    private static int getStarCount(int nMacro) {
        // Ids 47..51 are placeholders for the values chosen by script op 6 in configBytes[0..4].
        if (nMacro >= 47 && nMacro <= 51)
            nMacro = configBytes[nMacro - 47];

        // With bonusCount 1, ids 0, 32 and 34 move up by one. loadActorSprites applies the same
        // rule.
        if ((nMacro == 32 || nMacro == 34 || nMacro == 0)
                && bonusCount == 1)
            nMacro++;

        return nMacro;
    }

    private static void loadActorSprites() {
        if (sprites[3] == null) {
            tileFlags[3] = 2;
            // Set only the first time, while sprite 3 is still null.
            tileValues[3] = energy != 7 ? (short) 0 : (short) -1;

            tileFlags[4] = 2;
            tileValues[4] = energy != 7 ? (short) 0 : (short) 63;
        }

        // The same template record is rewritten for every unit before each Actor is built from it.
        byte[] temp = resourceData[8];
        int ally, idxFlags;

        for (int i = 0; i < 64; i++) {
            // Bits above 31 are tested here, but script op 4 sets them with an int shift.
            if ((activeFlagsMask & (1L << i)) != 0L) {
                idxFlags = i * 5;

                ally = (int) activeEntries[idxFlags];

                if (bonusCount == 1 && (ally == 0 || ally == 32 || ally == 34))
                    ally++;

                temp[3] &= ~7;
                // Only the low three bits are replaced. The entry byte is ORed unmasked, so it
                // must be 0..7.
                temp[3] |= (activeEntries[idxFlags + 1]);

                temp[6] = activeEntries[idxFlags + 2];

                writeShort(temp, 7, (short) ((int) (activeEntries[idxFlags + 3] & 0xFF) << 1));
                writeShort(temp, 9, (short) ((int) (activeEntries[idxFlags + 4] & 0xFF) << 1));

                for (int k = 0; k < 6; k++) {
                    // Units 0 and 1 take entries 1..5 from the alternate sheet when one is
                    // selected, with the high bit set on the second byte. Entry 0 always comes
                    // from charSheetA.
                    if ((ally == 0 || ally == 1) && (alternateSet != 0) && k != 0) {
                        temp[12 + 3 * k] = alternateSheets[ally][(alternateSet - 1) * 5 * 2 + ((k - 1) << 1)];
                        temp[13 + 3 * k] = (byte) (alternateSheets[ally][(alternateSet - 1) * 5 * 2 + ((k - 1) << 1) + 1] | 128);
                    } else {
                        temp[12 + 3 * k] = charSheetA[ally * 6 * 2 + (k << 1)];
                        temp[13 + 3 * k] = charSheetA[ally * 6 * 2 + (k << 1) + 1];
                    }
                }

                if (ally == 0 || ally == 1) {
                    temp[5] = (byte) (bonusCount == 0 ? 6 : 74);
                    temp[0] = 1;
                } else {
                    temp[5] = (byte) (((int) temp[12] & 0xFF) == 7 ? 6 : 74);
                    temp[0] = 3;
                }

                temp[31] = (byte) temp[13];

                actors[ally] = new Actor(temp);

                activeActor.unitId = ally;

                activeActor.cellIndex = getLevelCost(ally);
            }
        }
    }

    private static void clearLevelData() {
        for (int i = 0; i < tileFlags.length; i++) {
            // Entries in state 1 are moved to 6 except the listed ones. Entries 7, 72, 73, 75 and
            // 123 are then forced to 7 regardless.
            if (tileFlags[i] == 1 && i != 1 && i != 3 && i != 4 && i != 5
                    && i != 124 && i != 125)
                tileFlags[i] = 6;

            if (i == 7 || i == 72 || i == 75 || i == 123 || i == 73)
                tileFlags[i] = 7;
        }

        rebuildSpriteLayers();

        clearTaskList();
        initTaskList();

        dataTableA = dataTableB = dataTableC = dataTableD = null;

        Actor.actionIndex = -1;
        Actor.focusUnit = null;
        effectFlags = 0;
        actionTimer = 0;
        Actor.rewardMask = 0L;

        // References are dropped before System.gc() so the back buffer can be reclaimed.
        backBuffer = null;
        backBufferGraphics = null;
        Sprite.cacheEnabled = false;
        System.gc();
    }
}
