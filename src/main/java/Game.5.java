import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas. All state is static and shared by the drawing, script and sequence code.
 */
public final class Game extends Canvas implements Runnable {

    public static Graphics g;
    public static Graphics backBuffer;
    public static boolean doubleBuffer;
    public static Random random = new Random();
    public static int actionCode;
    public static int levelPart;
    public static long startTime;
    public static long time;
    public static int chapterId;
    public static Sprite[] images = new Sprite[306];
    public static Actor[] actors = new Actor[64];
    public static byte[] sequences = new byte[64];
    public static byte[] condBuf = new byte[64];
    public static int time2;
    public static int dialogCursor;
    public static Actor dialog = null;
    public static int endStyle;
    public static int itemCount;
    public static boolean updateScreen;
    public static int itemBits;
    public static boolean isShopCursor;
    public static int starSelected = -1;
    public static int starSelectedInfo;
    public static int starSmooth;
    public static int starDistance;
    public static int starCacheOffset;
    public static int energyIndex;
    public static int activeScript;
    public static int currentScene;
    public static int var;
    public static int actionTimer;
    public static byte[] cursor1MovementStatus = new byte[2];
    public static short[] lastSelection = new short[6];
    public static short[] lastSelectionType = new short[4];
    public static byte[] fatigue = new byte[20];
    public static byte[][] scripts;
    public static int mainMenuSelection;
    public static int[] stats = new int[20];
    public static int cutsceneIndex;
    public static int mapX;
    public static int mapY;
    public static byte[][][] level;
    public static int levelParam;
    public static int levelCursorStage;
    public static int levelStep;
    public static byte[] levelBytes = new byte[3];
    public static int levelIndexB;
    public static Sprite font;
    public static byte[] levelIds = new byte[306];
    public static short[] levelParams = new short[306];
    public static int starCount;
    public static int currentLevel;
    public static byte[] cursor2Positions = new byte[2];
    public static byte[] levelPositions;
    public static int map;
    public static int unlockBits;
    public static int prevUnlockBits;
    public static int newUnlockBits;
    public static byte[] bgData;
    public static byte[] cardTypes;
    public static int shopScreen;
    public static byte[] cardData;
    public static Actor sceneActor;
    public static byte[] cardIds = new byte[47];
    public static Actor[] cards = new Actor[47];
    public static short[][] cardEffects = new short[47][3];
    public static long activeCards;
    public static byte[][] flags = new byte[3][];
    public static int[] timers = new int[2];
    public static int bonusBit = 0;
    public static short[][] cardStats = new short[47][5];
    public static byte[][] clockDigits = new byte[3][47];
    public static int eventId;
    public static Actor rose;
    /**
     * Starts with only bit 6 set.
     */
    public static int enabledBits = 64;
    public static int localization;
    public static int bgType;
    public static int rosePos;
    public static int roseBank;
    public static byte[][] rosePositions = new byte[8][2];
    public static int bossPhase;
    public static int[] colorLookup;
    public static int pressedKeys;
    public static byte[][] resourceData;

    /**
     * Draws the current background. Static layers go into backBuffer once, while levelPart is 0.
     * The cursor, roses, card and snow go onto g on every call.
     */
    private static void drawMainMenu() {
        // bit flags selecting which background layers are drawn
        int backgroundType = 0;
        if (bgType == 1) {
            backgroundType = 1;
        } else if (bgType == 2) {
            backgroundType = 3;
        } else if (bgType == 3) {
            backgroundType = 108;
            playAnimation(24);
        } else if (bgType == 4) {
            backgroundType = 76;
            playAnimation(24);
        } else if (bgType == 5) {
            backgroundType = 124;
            playAnimation(23);
        } else if (bgType == 6) {
            backgroundType = 32;
        }

        // levelPart becomes 1 after this, so the static layers are drawn only once per background.
        if (levelPart == 0) {
            // Bits 1 and 4 are exclusive, and the black fill wins.
            if ((backgroundType & 1) != 0) {
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, 128, 128);
            } else if ((backgroundType & 4) != 0) {
                images[124].paint(backBuffer, 144, 64, 64, 0, 0, 0);
            }
            if ((backgroundType & 2) != 0) {
                drawSpriteFrame(backBuffer, 8546346, 16445296, 37, 0, 53, 64, 30);
            }
            if ((backgroundType & 8) != 0) {
                drawSpriteFrame(backBuffer, 8543073, 7505042, 26, 0, 76, 58, 42);
                drawSpriteFrame(backBuffer, 16741397, 16772470, 37, 0, 53, 58, 30);
            }
            if ((backgroundType & 0x10) != 0) {
                drawSpriteFrame(backBuffer, 3103937, 7319537, 0, 0, 22, 68, 20);
                drawSpriteFrame(backBuffer, 3103937, 7319537, 106, 0, 22, 68, 20);
            }
            // Frame 145 and the title text are drawn last so they sit above the other layers.
            if ((backgroundType & 0x4) != 0) {
                images[124].paint(backBuffer, 145, 64, 64, 0, 0, 0);
                font.palette = 1;
                font.drawString(backBuffer, getTableString(1, 220), 64, 7, 17);
            }
            levelPart++;
        }
        if (bgType != 6) {
            drawRegionOrFlush(0, 0, 128, 128, 0, 16);
        }
        if ((backgroundType & 1) != 0) {
            Actor.cursor1.update();
            Actor.cursor1.draw(g, 0, 0, 0);
        } else if ((backgroundType & 8) != 0) {
            Actor.cursor1.setAnimation(44);
            Actor.cursor1.update();
            Actor.cursor1.drawObj(g, 0, 64, 80);
        }
        if ((backgroundType & 0x40) != 0) {
            for (int i = 0; i < 8; i++) {
                if (rose.animationIds[i] != 19) {
                    rose.changeAnimation(i, 19);
                    // Eight roses spread over a small grid with random jitter. nextInt() % 10 can
                    // be negative, hence absValue giving 0..9. For example, i=3 gives x 30 plus
                    // jitter, and i=5 gives 0 plus jitter.
                    rosePositions[i][0] = (byte) (10 * (i / 2) - signum(i - 4) * 2 * 10 * (i % 2) + absValue(random.nextInt() % 10));
                    rosePositions[i][1] = (byte) (5 * (i / 2) + absValue(random.nextInt() % 5));
                } else {
                    rose.flags[i] &= ~4;
                    rose.updateType(i);
                    // Each rose is drawn twice, 78 pixels apart. The y byte is masked so it stays
                    // 0..255.
                    rose.drawObj(g, i, 5 + rosePositions[i][0], 95 + (rosePositions[i][1] & 0xff));
                    rose.drawObj(g, i, 83 + rosePositions[i][0], 95 + (rosePositions[i][1] & 0xff));
                    if (rose.endType3(i)) {
                        // Resetting the id makes the next frame restart the animation at a new
                        // random spot.
                        rose.animationIds[i] = 0;
                    }
                }
            }
        }
        if (rosePos != -1) {
            Actor.drawCard(rosePos, roseBank, 0, 30, 98, flags[roseBank][rosePos], -1, 1);
        }
        if ((backgroundType & 0x20) != 0) {
            drawSnowflakes(16, 80);
        }
    }

    /**
     * Records the phase and arms its counters: phases 7 to 10 start at 15, and 12 and 13 at 4.
     * Phase 0 drops the gradient buffer, so the next transition allocates a fresh one.
     */
    private static void selectLevel(int level) {
        bossPhase = level;
        if (bossPhase != 7 && bossPhase != 8 && bossPhase != 9 && bossPhase != 10) {
            if (bossPhase != 12 && bossPhase != 13) {
                if (bossPhase == 0) {
                    colorLookup = null;
                }
                return;
            }
            actionCode = 4;
            return;
        }
        actionCode = 15;
        actionTimer = 15;
    }

    /**
     * Mode 1 draws the bars and the fades, mode 0 the gradient bands. Each call renders one frame
     * for the current actionCode.
     */
    private static void drawTransition(int mode) {
        if (mode == 1 && (bossPhase == 7 || bossPhase == 8)) {
            // Phase 7 grows the bars with actionCode and phase 8 with its complement. At 10 each
            // bar is 80 rows, and the two together cover the 160-row screen.
            int i = bossPhase == 7 ? actionCode : 10 - actionCode;
            int h = i * 80 / 10;
            g.setColor(0);
            g.fillRect(0, 0, 128, h);
            g.fillRect(0, 160 - h, 128, h);
            if (actionCode == 0) {
                actionTimer = 0;
                selectLevel(0);
                return;
            }
            actionTimer = 1;
            return;
        }

        if (mode == 0 && (bossPhase == 9 || bossPhase == 10)) {
            if (actionCode == 0 && bossPhase == 10) {
                actionTimer = 0;
            }
            if (colorLookup == null) {
                // The 512 entries hold four 128-pixel rows, the height of one band strip.
                colorLookup = new int[512];
            }
            // top and bottom fading bands, mirrored horizontally
            for (int i2 = 0; i2 < 2; i2++) {
                // l is the ramp width for the current band. It starts at 64 and drops by 12, 12,
                // 8, 8, 8, 4, 4, 4, 4, reaching 0 from k 40 on.
                int l = 64;
                for (int k = 0; k < 64; k += 4) {
                    int i;
                    if (k >= 4 && k < 40) {
                        if (k < 12) {
                            i = 12;
                        } else if (k < 23) {
                            i = 8;
                        } else {
                            i = 4;
                        }
                    } else {
                        i = 0;
                    }
                    for (int xOrig = 0; xOrig < 64; xOrig++) {
                        for (int x = 0; x < 4; x++) {
                            // Each of the four rows narrows the ramp by a quarter of i, so the
                            // bands taper smoothly.
                            int xOld = l - x * i / 4;
                            if (actionCode > 0 && bossPhase == 9) {
                                xOld *= actionCode;
                            }
                            if (actionCode >= 0 && bossPhase == 10) {
                                xOld *= 16 - actionCode;
                            }
                            int color = 0xFFFFFF;
                            // When xOld is 0 no pixel lies left of it, so the division is never
                            // reached and those rows stay fully transparent white.
                            if (xOrig < xOld) {
                                // Alpha falls linearly from 255 at the edge to 0 at xOld. With
                                // xOld 64, xOrig 32 gives 127.
                                int degradationRatio = (xOld - xOrig) * 255 / xOld;
                                if (degradationRatio > 255) {
                                    degradationRatio = 255;
                                }
                                color |= degradationRatio << 24;
                            }
                            // Each colour is written at both ends of the row for left-right
                            // symmetry. The bottom pass fills rows in reverse order, so it mirrors
                            // the top vertically.
                            colorLookup[xOrig + (i2 == 0 ? x : 3 - x) * 128] = color;
                            colorLookup[127 - xOrig + (i2 == 0 ? x : 3 - x) * 128] = color;
                        }
                    }
                    g.drawRGB(colorLookup, 0, 128, 0, i2 == 0 ? 16 + k : 160 - (16 + k) - 4, 128, 4, true);
                    if (i > 0) {
                        l -= i;
                    }
                }
            }
        } else if (mode == 1 && (bossPhase == 12 || bossPhase == 13)) {
            // This is black with uniform alpha. Phase 12 with actionCode 1 gives 191, and phase 13
            // with the same gives 63.
            int degradationRatio = 255 * (bossPhase == 12 ? 4 - actionCode : actionCode) / 4;
            int color = degradationRatio << 24;
            if (colorLookup == null) {
                colorLookup = new int[512];
            }
            for (int j = 0; j < 512; j++) {
                colorLookup[j] = color;
            }
            // The buffer holds only four rows, so the screen is covered in 40 strips.
            for (int t = 0; t < 160; t += 4) {
                g.drawRGB(colorLookup, 0, 128, 0, t, 128, 4, true);
            }
            actionTimer = 1;
            if (actionCode == 0) {
                if (bossPhase == 12) {
                    changeState(0, 0, 0);
                    changeState(8, 0, 0);
                }
                selectLevel(0);
                setTexts(200, 200, 1, 0);
            }
        }
    }

    /**
     * Selects a star and starts its action. starCacheOffset must be 0..63 since it indexes a bit
     * in visitedMask.
     */
    public static void beginAction(int star, int starInfo, int mode) {
        starSelected = star;
        starDistance = 0;
        starSmooth = 0;
        starCacheOffset = getStarCount(starInfo);
        Actor.visitedMask |= 1L << starCacheOffset;
        // Entry 0 keeps its effects in mode 2.
        if (mode == 2 && starCacheOffset > 0) {
            cardEffects[starCacheOffset][2] = 0;
            cardEffects[starCacheOffset][1] = 0;
        }
        starSelectedInfo = mode;
        // Mode 8 leaves the menu mode and the saved selections unchanged.
        if (mode != 8) {
            setMenuMode(4);
            lastSelection[3] = 0;
            lastSelection[0] = 0;
            lastSelectionType[3] = 0;
        }
    }

    /**
     * Commands start four bytes past the condition block, after byte 0 and the trailer read by
     * runMatchingScript. Each command has cmd, type, size and value bytes, and some read one or
     * two more. Unknown types consume only those four.
     */
    private static void runScriptCommands() {
        // commands follow the condition block of the active script
        int curOff = 1 + (scripts[activeScript][0] + 4);
        while (curOff < scripts[activeScript].length) {
            byte cmd = scripts[activeScript][curOff++];
            byte type = scripts[activeScript][curOff++];
            byte size = scripts[activeScript][curOff++];
            int value = scripts[activeScript][curOff++] & 0xff;
            switch (type) {
                case 0:
                    switch (cmd) {
                        case 0:
                            currentScene = value;
                            for (int i = 0; i < 47; i++) {
                                for (int j = 0; j < 3; j++) {
                                    cardEffects[i][j] = 0;
                                }
                            }
                            // Later searches begin at this script, so earlier scripts are never
                            // matched again.
                            energyIndex = activeScript;
                            continue;
                        case 1:
                            var = value;
                            continue;
                        case 2:
                            actionTimer = value;
                            continue;
                        case 5:
                            setLevelParam(value);
                            continue;
                        case 7:
                            flags[1][value] = scripts[activeScript][curOff++];
                            if (flags[1][value] == 0 && value == 6 || value == 14) {
                                for (int i = 0; i < cardStats.length; i++) {
                                    for (int j = 0; j < cardStats[i].length; j++) {
                                        cardStats[i][j] = 0;
                                    }
                                }
                            }
                            continue;
                        case 11:
                            enabledBits |= 1 << value;
                            continue;
                        case 13:
                            fatigue[value] = scripts[activeScript][curOff++];
                            // Cases 13 and 17 leave the inner switch, so they also play animation
                            // value. The other cases continue past it.
                            break;
                        case 17:
                            break;
                        case 18:
                            cardIds[value] = scripts[activeScript][curOff++];
                            continue;
                        case 19:
                            cursor2Positions[0] = (byte) value;
                            cursor2Positions[1] = (byte) (scripts[activeScript][curOff++] & 0xff);
                            // The operand is stored as a byte, so 255 reads back as -1 and marks
                            // both entries unset.
                            if (cursor2Positions[1] == -1) {
                                cursor2Positions[0] = -1;
                            }
                            continue;
                        case 20:
                            shopScreen = value;
                            continue;
                        case 22: {
                            int index = getStarCount(value);
                            // activeCards is a long, so getStarCount must yield 0..63 here.
                            activeCards |= 1L << index;
                            cards[index].targetX = 0;
                            cards[index].targetY = 0;
                            Actor.idleTimer = 100;
                            continue;
                        }
                        case 23: {
                            int index = getStarCount(value);
                            activeCards |= 1L << index;
                            // levelPositions holds x,y pairs per level at half scale. A byte of 60
                            // puts the target at 120.
                            cards[index].targetX = (levelPositions[currentLevel << 1] & 0xff) << 1;
                            cards[index].targetY = (levelPositions[(currentLevel << 1) + 1] & 0xff) << 1;
                            continue;
                        }
                        case 25:
                            eventId = value;
                            continue;
                        default:
                            continue;
                    }
                    playAnimation(value);
                    continue;
                case 3:
                    switch (cmd) {
                        case 1:
                            if (size == 2) {
                                // With size 2 the value becomes 16 bits and is OR-ed into var.
                                // Bits are never cleared here.
                                value |= (scripts[activeScript][curOff++] & 0xff) << 8;
                            }
                            var |= value;
                            continue;
                        case 4:
                            unlockBits |= 1 << value;
                            continue;
                        default:
                            continue;
                    }
                case 5:
                    switch (cmd) {
                        case 10:
                            Actor.setCardTimer(value, 2, scripts[activeScript][curOff++], false);
                            continue;
                        case 12:
                            Actor.setCardTimer(value, 0, scripts[activeScript][curOff++], false);
                            continue;
                        case 21: {
                            int amount = scripts[activeScript][curOff++] & 0xff;
                            if (size == 3) {
                                amount |= (scripts[activeScript][curOff++] & 0xff) << 8;
                            }
                            Actor.setCardTimer(value, 3, amount, false);
                            continue;
                        }
                        default:
                            continue;
                    }
                case 6:
                    switch (cmd) {
                        case 21: {
                            int amount = scripts[activeScript][curOff++] & 0xff;
                            if (size == 3) {
                                amount |= (scripts[activeScript][curOff++] & 0xff) << 8;
                            }
                            // This matches type 5 command 21 except that the amount is negated.
                            Actor.setCardTimer(value, 3, -amount, false);
                            continue;
                        }
                        default:
                            continue;
                    }
                default:
                    continue;
            }
        }
    }

    /**
     * Scans scripts from energyIndex onward and runs the first one whose conditions all hold. Byte
     * 0 of a script is the length of its condition block. Each condition is field, comparison,
     * size and value bytes, and some fields read one or two more. Returns false while actionTimer
     * is still running or when nothing matches.
     */
    public static boolean runMatchingScript(int world) {
        if (actionTimer > 0) {
            return false;
        }
        for (int j4 = energyIndex; j4 < scripts.length; j4++) {
            int i = 0;
            byte[] script = scripts[j4];
            i++;
            byte size = script[0];
            int matched = 1;
            // Extra operand bytes are counted inside the block, so i lands exactly on the trailer
            // when every condition passes.
            while (i < size + 1) {
                byte k = scripts[j4][i++];
                byte k2 = scripts[j4][i++];
                byte ie = scripts[j4][i++];
                int value = scripts[j4][i++] & 0xff;
                int now = 0;
                // Fields 6 and 8 are compared only when world is 2. Otherwise now stays 0, as it
                // does for unknown fields.
                switch (k) {
                    case 0:
                        now = currentScene;
                        break;
                    case 1:
                        now = var;
                        if (ie == 2) {
                            // This is a sixteen-bit value, low byte first: bytes 0x34 then 0x12
                            // give 0x1234.
                            value |= (scripts[j4][i++] & 0xff) << 8;
                        }
                        break;
                    case 3:
                        now = currentLevel;
                        break;
                    case 4:
                        now = unlockBits;
                        break;
                    case 6:
                        if (world == 2) {
                            value = getStarCount(value);
                            now = Actor.selected.unitId;
                        }
                        break;
                    case 7:
                        now = flags[1][value];
                        value = scripts[j4][i++] & 0xff;
                        break;
                    case 8:
                        if (world == 2) {
                            now = Actor.selected.scrollInfo;
                        }
                        break;
                    case 9:
                        now = stats[scripts[j4][i++]];
                        break;
                    case 10:
                        now = flags[2][value];
                        value = scripts[j4][i++] & 0xff;
                        break;
                    case 11:
                        now = localization - 1;
                        break;
                    case 12:
                        now = flags[0][value];
                        value = scripts[j4][i++] & 0xff;
                        if (ie == 3) {
                            value |= (scripts[j4][i++] & 0xff) << 8;
                        }
                        break;
                    case 14:
                        now = bonusBit;
                        break;
                    case 16: {
                        int index = getStarCount(value);
                        int row = scripts[j4][i++] & 0xff;
                        now = clockDigits[row][index];
                        value = scripts[j4][i++] & 0xff;
                        break;
                    }
                    case 21:
                        now = timers[value];
                        value = scripts[j4][i++] & 0xff;
                        if (ie == 3) {
                            value |= (scripts[j4][i++] & 0xff) << 8;
                        }
                        break;
                    case 26:
                        now = mainMenuSelection;
                        break;
                    default:
                        break;
                }
                // Comparisons are 0 equal, 1 now at least value, 2 now at most value, 3 some bit
                // shared, 4 no bit shared. An unknown comparison never fails the condition.
                switch (k2) {
                    case 0:
                        if (now != value) {
                            matched = 0;
                        }
                        break;
                    case 1:
                        if (now < value) {
                            matched = 0;
                        }
                        break;
                    case 2:
                        if (now > value) {
                            matched = 0;
                        }
                        break;
                    case 3:
                        if ((now & value) == 0) {
                            matched = 0;
                        }
                        break;
                    case 4:
                        if ((now & value) != 0) {
                            matched = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (matched != 0) {
                    continue;
                }
                // scripts are ordered by scene, so later ones cannot match either
                if (k == 0 && value > currentScene + 1) {
                    j4 = scripts.length;
                }
                break;
            }
            if (matched != 0) {
                activeScript = j4;
                // The trailer after the conditions holds two star numbers and an info byte. 255 in
                // both means the script carries commands instead.
                int first = scripts[j4][i++] & 0xff;
                int second = scripts[j4][i++] & 0xff;
                byte info = scripts[j4][i];
                if (first == 255 && second == 255) {
                    runScriptCommands();
                } else if (bonusBit != 0 && second != 255) {
                    beginAction(second, info, 2);
                } else {
                    beginAction(first, info, 2);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Restarts the sequence table for value at step 0, stage 0, and snaps the cursor target to its
     * first position.
     */
    private static void setLevelParam(int value) {
        if (value != 1 && levelParam != 1 && levelStep != 2) {
            Actor.cardMoveTick = 5;
        }
        setTexts(200, 200, 1, 0);
        levelParam = value;
        levelStep = 0;
        levelCursorStage = 0;
        Actor.cursor1.targetX = Actor.cursor1.xs[0];
        Actor.cursor1.targetY = Actor.cursor1.ys[0];
    }

    /**
     * Plays the opcode list level[levelParam-1][levelStep] from the saved stage. Opcodes 7, 8, 9
     * and 13 return to wait, leaving the stage mid-list so the next call resumes there.
     */
    private static void runSequenceStep() {
        int mapIndex = levelParam - 1;
        // Key bit 1 during step 1 jumps straight to step 2.
        if ((pressedKeys & 1) != 0 && levelStep == 1) {
            consumeInput(1);
            levelStep = 2;
            levelCursorStage = 0;
            actionTimer = 0;
        }
        if (actionTimer > 0) {
            return;
        }
        while (levelCursorStage < level[mapIndex][levelStep].length) {
            switch (level[mapIndex][levelStep][levelCursorStage++]) {
                case 1:
                    currentLevel = level[mapIndex][levelStep][levelCursorStage++];
                    levelPart = 0;
                    changeState(8, 0, 0);
                    continue;
                case 2: {
                    byte value = level[mapIndex][levelStep][levelCursorStage++];
                    byte flag = level[mapIndex][levelStep][levelCursorStage++];
                    fatigue[flag] = (byte) value;
                    continue;
                }
                case 3: {
                    int n = getStarCount(level[mapIndex][levelStep][levelCursorStage++]);
                    cards[n].setAnimation(level[mapIndex][levelStep][levelCursorStage++] & 0xff);
                    cards[n].flags[0] &= ~1;
                    cards[n].flags[0] |= level[mapIndex][levelStep][levelCursorStage++];
                    continue;
                }
                case 4:
                    // Opcode 4 ignores its one operand.
                    levelCursorStage++;
                    continue;
                case 5: {
                    int n = getStarCount(level[mapIndex][levelStep][levelCursorStage++]);
                    cards[n].flags[0] |= 4;
                    continue;
                }
                case 6: {
                    int n = getStarCount(level[mapIndex][levelStep][levelCursorStage++]);
                    cards[n].flags[0] &= ~4;
                    continue;
                }
                case 7: {
                    int n = getStarCount(level[mapIndex][levelStep][levelCursorStage++]);
                    cards[n].targetX = (level[mapIndex][levelStep][levelCursorStage++] & 0xff) << 1;
                    cards[n].targetY = (level[mapIndex][levelStep][levelCursorStage++] & 0xff) << 1;
                    return;
                }
                case 8:
                    beginAction(level[mapIndex][levelStep][levelCursorStage++] & 0xff, level[mapIndex][levelStep][levelCursorStage++], 3);
                    return;
                case 9:
                    actionTimer = level[mapIndex][levelStep][levelCursorStage++];
                    return;
                case 10:
                    currentScene = level[mapIndex][levelStep][levelCursorStage++] & 0xff;
                    continue;
                case 11:
                    playAnimation(level[mapIndex][levelStep][levelCursorStage++]);
                    continue;
                case 12: {
                    byte value = level[mapIndex][levelStep][levelCursorStage++];
                    if (value == 0) {
                        loadDefaultSurface();
                        doubleBuffer = true;
                        continue;
                    }
                    beginTransition(value, -1, -1, -1);
                    continue;
                }
                case 13: {
                    byte next = level[mapIndex][levelStep][levelCursorStage++];
                    // On the bonus path, sequence 2 is replaced by 34.
                    if (next == 2 && bonusBit == 1) {
                        next = 34;
                    }
                    setLevelParam(next);
                    return;
                }
                case 14: {
                    int n = getStarCount(level[mapIndex][levelStep][levelCursorStage++]);
                    cards[n].xs[0] = (level[mapIndex][levelStep][levelCursorStage++] & 0xff) << 1;
                    cards[n].ys[0] = (level[mapIndex][levelStep][levelCursorStage++] & 0xff) << 1;
                    continue;
                }
                case 15:
                    // levelBytes has three entries, and levelIndexB is not reset here.
                    levelBytes[levelIndexB++] = level[mapIndex][levelStep][levelCursorStage++];
                    continue;
                case 16:
                    selectLevel(level[mapIndex][levelStep][levelCursorStage++]);
                    continue;
                case 19: {
                    // skip to 9:00 of the next day
                    int d = timers[1] / 60 / 24 + 1;
                    // timers[1] counts minutes: 1500 (day 1, 01:00) gives day 2, and 2*1440+540 =
                    // 3420.
                    timers[1] = d * 24 * 60 + 540;
                    continue;
                }
                case 20: {
                    cutsceneIndex++;
                    // Index 5 is reached only with bonusBit 0 and index 6 only with bonusBit 1.
                    // With bonusBit 0, index 5 goes on to 7.
                    if (bonusBit == 1 && cutsceneIndex == 5) {
                        cutsceneIndex++;
                    }
                    if (bonusBit == 0 && cutsceneIndex == 6) {
                        cutsceneIndex++;
                    }
                    itemBits &= ~0x20000;
                    lastSelection[4] = 0;
                    for (int i = 0; i < 47; i++) {
                        cardEffects[i][2] = 0;
                        cardEffects[i][1] = 0;
                    }
                    cursor1MovementStatus[1] = 0;
                    cursor1MovementStatus[0] = 0;
                    continue;
                }
                default:
                    continue;
            }
        }
        // This is reached only when the list ran out, not after an early return. Step 2 is the
        // last step: finishing it ends the sequence and sets levelParam to 0.
        if (levelCursorStage == level[mapIndex][levelStep].length) {
            levelCursorStage = 0;
            if (levelStep == 2) {
                levelParam = 0;
                for (int i = 0; i < 47; i++) {
                    if (cards[i] != null) {
                        cards[i].drawSize = 0;
                    }
                }
                Actor.cardMoveTick = 5;
                levelStep = 0;
                return;
            }
            levelStep++;
        }
    }

    /**
     * A three-stage loader: 0 draws the loading screen, 1 loads the data, 2 switches state. The
     * screen is redrawn whenever updateScreen is set.
     */
    private static void updateLoading() {
        if (levelPart == 0 || updateScreen) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            font.drawString(g, getTableString(1, 219), 64, 135, 17);
            if (levelPart == 0) {
                levelPart++;
            }
        }

        if (levelPart == 1) {
            clearSounds();
            openResource("/d0", true);
            bgData = resourceData[14];
            cardTypes = resourceData[15];
            cardData = resourceData[35];
            sceneActor = new Actor(resourceData[21]);
            initGameData();
            levelIds[137] = 2;
            levelParams[137] = 1;
            rebuildSpriteLayers();
            newUnlockBits = 0;
            // Each bit that was clear at the last load and is set now adds the bit cardTypes[i].
            // For example, prev 0b01 and now 0b11 adds 1 << cardTypes[1].
            if (prevUnlockBits != unlockBits) {
                // collect the bits unlocked since the last load
                for (int i = 0; i < 20; i++) {
                    if ((prevUnlockBits & 1 << i) == 0 && (unlockBits & 1 << i) != 0) {
                        newUnlockBits |= 1 << cardTypes[i];
                    }
                }
                actionCode = 10;
            }
            // Stored so the same unlocks are not reported again on the next load.
            prevUnlockBits = unlockBits;
            map = currentLevel;
            levelPart++;
        }
        if (levelPart == 2) {
            levelPart = 0;
            setMenuMode(0);
            changeState(11, 0, 0);
        }

        drawProgressBar(levelPart, 2);
        if (updateScreen) {
            updateScreen = false;
        }
    }
}
