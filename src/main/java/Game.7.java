import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static boolean isRunning;
    public static Random random = new Random();
    public static int actionCode;
    public static int phase;
    public static long frameTime;
    public static int chapterId;
    public static Sprite[] sprites = new Sprite[306];
    // Actors kept in a 64-slot doubly linked list, ordered by one of their coordinates
    public static Actor[] sortedActors = new Actor[64];
    public static byte[] sortKeyIndex = new byte[64];
    public static byte[] prevSlot = new byte[64];
    public static byte[] nextSlot = new byte[64];
    public static long usedSlots;
    public static int sortHead;
    public static int sortCursor;
    public static int sortTail;
    public static Actor actorListHead = null;
    public static Actor lastLinkedActor = null;
    public static Actor actorInsertPoint = null;
    public static int nextState;
    public static int cursorCol;
    public static int cursorX;
    public static boolean redrawNeeded;
    public static int effectFlags;
    public static boolean isPaused;
    public static int commandType;
    public static int cursorDir;
    public static int backgroundColor;
    public static byte[] cursorData = new byte[2];
    public static short[] timers = new short[6];
    public static byte[] entityStates = new byte[20];
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    public static Sprite font;
    public static byte[] itemData;
    public static byte[] tileFlags = new byte[306];
    public static short[] tileValues = new short[306];
    public static byte[][] messageTable = new byte[100][2];
    public static int assignmentCount;
    public static int currentLevel;
    public static int menuIndex;
    public static int menuScroll;
    public static short[][] entityRecords = new short[47][3];
    public static byte[] separatorBytes = {33};
    public static Actor dialogAnimation;
    public static byte[] answerSequence = new byte[10];
    public static int levelBonus;
    public static int comboCount;
    public static int bossHealth;
    public static int expectedInput;
    public static int enemyCount;
    public static int modeIndex;
    public static int gemCount;
    public static int hintTimer;
    public static int livesLeft;
    public static byte[][] iconData = new byte[4][4];
    public static byte[] iconBytes;
    public static int[][] cameraBounds2 = new int[3][2];
    public static int pressedKeys;
    private static byte[][][] animationStore = new byte[13][][];
    public static byte[][] resourceData;

    // === Screens ===
    private static void runGameplayScreen() {
        if (redrawNeeded) {
            changeState(12, 0, 0);
            redrawNeeded = false;
            return;
        }
        if (cursorX == 12) phase = 2;
        if (phase == 0) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 128, 160);
            font.textMode = 0x01;
            font.drawString(screenGraphics, getTableString(1, 0xDB), 64, 80, 0x11);
            drawProgressBar(0);
            cursorDir = -1; commandType = 0;
            phase = 1;
        } else if (phase == 1) {
            // Any other level keeps the previous modeIndex. iconBytes stores one byte per mode in
            // groups of three: offset 0 is the gem count, 3 the starting length, 6 the length
            // limit, and the rest text and layout.
            if (currentLevel == 3) modeIndex = 0;
            else if (currentLevel == 16) modeIndex = 1;
            else if (currentLevel == 12) modeIndex = 2;
            gemCount = iconBytes[0 + modeIndex];
            levelBonus = iconBytes[3 + modeIndex];
            comboCount = iconBytes[6 + modeIndex];
            livesLeft = 3; enemyCount = 0;
            // Requests the mode's sprite with frame mask 1, so only frame 0 is prerendered.
            tileFlags[138 + modeIndex] = 0x02;
            tileValues[138 + modeIndex] = 0x01;
            rebuildSpriteLayers();
            drawProgressBar(1);
            phase = 2;
        }
        if (phase < 2) return; 
        if ((pressedKeys & 0x8000) != 0) {
            consumeInput(0x01);
            changeState(12, 0, 0);
            return;
        }
        switch (cursorCol) {
            case 1: {
                bossHealth = 0;
                answerSequence[bossHealth] = (byte)(absValue(random.nextInt()) % gemCount);
                if (modeIndex >= 1) {
                    iconData[0][1] = 0x01; iconData[0][2] = (byte)0x82;
                    for (int iconIndex = 1; iconIndex < 4; iconIndex++) iconData[iconIndex][1] = (byte)(iconIndex - 1);
                    iconData[0][0] = 0x01;
                }
                drawProgressBar(2);
            } break;
            case 2: {
                // Each new symbol differs from the one before it, so gemCount must be at least 2
                // or this inner loop never ends.
                while (bossHealth < levelBonus) {              
                    bossHealth++;
                    do {
                        answerSequence[bossHealth] = (byte)(absValue(random.nextInt()) % gemCount);
                    } while (answerSequence[bossHealth] == answerSequence[bossHealth - 1]);
                }
                // Only the first round of a mode goes through step 3. Later rounds go straight to
                // playback.
                if (levelBonus == iconBytes[3 + modeIndex]) {
                    drawProgressBar(3);
                } else {
                    bossHealth = -1; actionCode = 0x08;
                    drawProgressBar(4);
                }
            } break;
            case 3: {
                if (handleMenuInput() == -1) {
                    bossHealth = -1; actionCode = 0x08;
                    drawProgressBar(4);
                }
            } break;
            case 4: {
                if (actionCode == 0) {
                    // Playback index. It starts at -1, shows one symbol per countdown, and ends
                    // back at -1 once all levelBonus symbols are shown.
                    actionCode = 0x08; bossHealth++;
                    if (bossHealth == levelBonus) {
                        bossHealth = -1;
                        drawProgressBar(5);
                    } else {
                        expectedInput = answerSequence[bossHealth];
                    }
                }
            } break;
            case 5: {
                int pressed = -1;
                if ((pressedKeys & 0x404) != 0) pressed = 0;
                else if ((pressedKeys & 0x900) != 0) pressed = 2;
                else if ((pressedKeys & 0x2040) != 0) pressed = 1;
                else if ((pressedKeys & 0x1010) != 0) pressed = 3;
                if (modeIndex == 0) {
                    if (pressed == -1) break;
                    consumeInput(0x01);
                    // bossHealth starts at -1, so the first key press is checked against
                    // answerSequence[0].
                    expectedInput = pressed; bossHealth++;
                    actionCode = 0x10;
                    if (expectedInput == answerSequence[bossHealth]) {
                        if (bossHealth == levelBonus - 1) drawProgressBar(7);
                    } else {
                        drawProgressBar(6);
                    }
                } else {
                    if (pressed == 1) {
                        consumeInput(0x01);
                        // The catcher column stays in 0-2, the same range as the falling icons'
                        // columns.
                        if (iconData[0][1] < 2) iconData[0][1]++;
                    }
                    if (pressed == 3) {
                        consumeInput(0x01);
                        if (iconData[0][1] > 0) iconData[0][1]--;
                    }
                    // A -1 here marks the first frame of this step. All three icons are reset to
                    // the top and the launch timer restarts.
                    if (bossHealth == -1 || hintTimer == 0) {
                        hintTimer = 9; expectedInput = absValue(random.nextInt()) % 7;
                    }
                    if (hintTimer > 0) hintTimer--;
                    for (int iconIndex = 1; iconIndex < 4; iconIndex++) {
                        // In mode 2 the catch height rises 4 pixels per symbol already stacked.
                        // With 2 stacked it is 130-(5*4)=110; other modes use a fixed 118.
                        int thrPos = modeIndex == 2 ? 0x82 - (bossHealth + 0x03) * 4 : 0x76;
                        if (bossHealth == -1 || (iconData[iconIndex][2] & 0xFF) >= thrPos) {
                            if (bossHealth != -1 && iconData[iconIndex][1] == iconData[0][1]) {
                                boolean hit = false;
                                if (modeIndex != 2) {
                                    for (int k = 0; k < levelBonus; k++) {
                                        // Mode 1 accepts the symbols in any order. A match is set
                                        // to -1 so it counts once and stops being drawn.
                                        if (answerSequence[k] == iconData[iconIndex][0] - 0x02) {
                                            answerSequence[k] = -1; hit = true;
                                            break;
                                        }
                                    }
                                } else {
                                    // Mode 2 accepts only the next symbol in sequence.
                                    hit = (answerSequence[bossHealth] == iconData[iconIndex][0] - 0x02);
                                }
                                if (hit) {
                                    bossHealth++;
                                    if (bossHealth == levelBonus) {
                                        actionCode = 0x10; drawProgressBar(7);
                                    } else {
                                        playAnimation(28);
                                    }
                                } else {
                                    actionCode = 0x10; drawProgressBar(6);
                                }
                            }
                            // 0x1B is the parked height at the top. An icon at that height does
                            // not fall until it is launched below.
                            iconData[iconIndex][2] = 0x1B;
                            iconData[iconIndex][0] = (byte)(2 + (absValue(random.nextInt()) % gemCount));
                            if (modeIndex == 2 && absValue(random.nextInt() % 0x04) < 1)
                                iconData[iconIndex][0] += (absValue(random.nextInt()) % 0x03);
                        }
                        // && binds before ||. Moving icons always fall 5 pixels. A parked icon
                        // starts only on the frame the timer reaches 0, and only when its bit
                        // (iconIndex-1) is set in the mask drawn 9 frames earlier.
                        if (iconData[iconIndex][2] != 0x1B || hintTimer == 0
                                && (expectedInput & (1 << (iconIndex - 1))) != 0 && iconData[iconIndex][2] == 0x1B)
                            iconData[iconIndex][2] += 5;
                    }
                    if (bossHealth == -1) bossHealth++;
                }
            } break;
            case 6: {
                if (actionCode == 0) {
                    playAnimation(26);
                    livesLeft--;
                    if (livesLeft > 0) drawProgressBar(9);
                    else drawProgressBar(8);
                }
            } break;
            case 7: {
                if (actionCode == 0) {
                    // Score grows by 30 times the finished length: a 4-symbol round gives 120.
                    enemyCount += (0x1E * levelBonus);
                    if (levelBonus < (comboCount - 1)) {
                        levelBonus++;
                        playAnimation(28);
                        if (modeIndex != 0) drawProgressBar(1);
                        else drawProgressBar(2);
                    } else {
                        playAnimation(25);
                        drawProgressBar(8);
                    }
                }
            } break;
            case 8: {
                if ((pressedKeys & 0x14020) != 0) {
                    consumeInput(0x01);
                    changeState(10, 0, 0);
                    drawProgressBar(0);
                    tileFlags[139 + modeIndex] = 0x06;
                    rebuildSpriteLayers();
                    if (enemyCount != 0) {
                        // On exit the score is added to this mode's total and its second counter
                        // goes up by 4.
                        cameraBounds2[modeIndex][0] += enemyCount;
                        Actor.addEffect(0, 3, enemyCount, false);
                    }
                    cameraBounds2[modeIndex][1] += 4;
                    Actor.addEffect(1, 3, 240, false);
                }
            } break;
            case 9: {
                if ((pressedKeys & 0x14020) != 0) {
                    consumeInput(0x01);
                    if (modeIndex == 0) {
                        // Setting the index to the full length skips regeneration in step 2, so
                        // the same sequence is replayed.
                        bossHealth = levelBonus; drawProgressBar(2);
                    } else {
                        drawProgressBar(1);
                    }
                }
            } break;
            default: break;
        }
        sprites[138 + modeIndex].paintFrame(screenGraphics, 0, 64, 80, 0,0,0);
        font.textMode = iconBytes[9 + modeIndex];
        font.drawString(screenGraphics, getTableString(1, iconBytes[12 + modeIndex] & 0xFF), iconBytes[15 + modeIndex] & 0xFF, iconBytes[18 + modeIndex] & 0xFF, 17);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 128, 16);
        screenGraphics.fillRect(0, 144, 128, 16);
        sprites[124].paintFrame(screenGraphics, 126, 1, 10, 0,0,0);
        font.textMode = 0x01;
        font.drawString(screenGraphics, (enemyCount + ""), 11, 7, 20);
        font.textMode = iconBytes[21 + modeIndex];
        font.drawText(screenGraphics, getSpriteData(1, 0xE7), iconBytes[24 + modeIndex] & 0xFF, iconBytes[27 + modeIndex] & 0xFF, 20);
        // The round number counts from 1 at the mode's starting length.
        font.drawString(screenGraphics, (levelBonus - iconBytes[3 + modeIndex] + 1) + "", 128, iconBytes[27 + modeIndex] & 0xFF, 24);
        font.drawText(screenGraphics, getSpriteData(1, 0xE6), iconBytes[24 + modeIndex] & 0xFF, (iconBytes[27 + modeIndex] & 0xFF) + 10, 20);
        font.drawString(screenGraphics, (livesLeft + ""), 128, (iconBytes[27 + modeIndex] & 0xFF) + 10, 24);
        if (cursorCol >= 3) {
            if (modeIndex == 0) {
                // An odd actionCode blinks the highlight during playback and input.
                if (actionCode > 0 && actionCode % 0x02 == 1 && bossHealth != -1) {
                    int dx = 0; int dy = 0;
                    if (expectedInput == 0 || expectedInput == 2) dy = (expectedInput - 1) * 23;
                    if (expectedInput == 1 || expectedInput == 3) dx = (2 - expectedInput) * 23;
                    // The offsets match the pad loop below, which stores the vertical offset in dx
                    // and the horizontal one in dy. Input 0 is up, 2 down, 1 right, 3 left.
                    sprites[138 + modeIndex].paintFrame(screenGraphics, 7, 38 + dx, 81 + dy, 0,0,0);
                }
                sprites[138 + modeIndex].paintFrame(screenGraphics, 1, 64, 80, 0,0,0);
                for (int i = 0; i < 4; i++) {
                    int dx = 0; int dy = 0;
                    if (i == 0 || i == 2) dx = (i - 1) * 23;
                    if (i == 1 || i == 3) dy = (2 - i) * 23;
                    sprites[138 + modeIndex].paintFrame(screenGraphics, 2 + answerSequence[i], 38 + dy, 81 + dx, 0,0,0);
                    if (actionCode > 0 && bossHealth != -1 && expectedInput == i)
                        sprites[138 + modeIndex].paintFrame(screenGraphics, 0x06, 38 + dy, 81 + dx, 0,0,0);
                }
            } else if (modeIndex >= 1) {
                if (modeIndex == 1) {
                    for (int i = 0; i < levelBonus; i++) {
                        if (cursorCol != 4 || i != bossHealth || actionCode % 0x02 != 1) {
                            if (answerSequence[i] != -1) {
                                sprites[138 + modeIndex].paintFrame(screenGraphics, 0x02 + answerSequence[i],
                                        97 + (i % 2) * 19, 48 + (i * 11), 0,0,0);
                            }
                        }
                    }
                } else if (modeIndex == 2) {
                    sprites[138 + modeIndex].paintFrame(screenGraphics, 1, 108, 130, 0,0,0);
                    for (int i = 0; i < levelBonus; i++) {
                        int off = 0;
                        if (cursorCol == 4) {
                            // The current symbol slides down as actionCode counts down: at 8 it is
                            // 86 pixels up, at 4 it is 43.
                            if (i == bossHealth) off = (actionCode * 0x56) / 0x08; 
                            if (i > bossHealth) continue;
                        }
                        sprites[138 + modeIndex].paintFrame(screenGraphics, 0x02 + answerSequence[i], 108,
                                130 - ((i + 1) * 4) - off, 0,0,0);
                    }
                    if (cursorCol > 4) sprites[138 + modeIndex].paintFrame(screenGraphics, 0x0A, 108,
                            130 - ((levelBonus + 1) * 4), 0,0,0);
                }
                if (cursorCol >= 5 && bossHealth != -1) {
                    for (int i = 0; i < 4; i++) {
                        sprites[138 + modeIndex].paintFrame(screenGraphics, iconData[i][0],
                                16 + iconData[i][1] * 27, iconData[i][2] & 0xFF, 0,0,0);
                    }
                    if (modeIndex == 2) {
                        for (int i = 0; i < bossHealth; i++) {
                            sprites[138 + modeIndex].paintFrame(screenGraphics, answerSequence[i] + 2,
                                    16 + iconData[0][1] * 27, (iconData[0][2] & 0xFF) - ((i + 1) * 4), 0,0,0);
                        }
                        if (bossHealth == levelBonus)
                            sprites[138 + modeIndex].paintFrame(screenGraphics, 0x0A, 16 + iconData[0][1] * 27,
                                    (iconData[0][2] & 0xFF) - ((levelBonus + 1) * 4), 0,0,0);
                    }
                }
            }
        }
        if (cursorCol != 8 && cursorCol != 9) {
            if (cursorCol == 3) drawCounter(1, 221 + modeIndex);
        } else {
            font.textMode = 0x00;
            sprites[124].paintFrame(screenGraphics, 0x28, 64, 80, 0,0,0);
            if (cursorCol == 8) {
                font.drawText(screenGraphics, getSpriteData(1, 0xE3), 64, 70, 17);
                String enmc;
                if (chapterId != 1) enmc = "$ " + Actor.formatNumber(enemyCount);
                else enmc = Actor.formatNumber(enemyCount) + " $";
                font.drawString(screenGraphics, enmc, 64, 84, 17);
            } else {
                font.drawTextBox(screenGraphics, getSpriteData(1, modeIndex == 0 ? 0xE5 : 0xE4),
                        0, 64, 80, 96, 80, 3);
            }
        }
        int rightText = 0xC8; 
        if (cursorCol == 8 || cursorCol == 9 || cursorCol == 3) rightText = 0xCC; 
        setTexts(0xD0, rightText, 1, 0);
        effectFlags |= 0x06;
        drawTexts();
        if (cursorCol == 6 || cursorCol == 7) {
            int fuda = cursorCol == 7 ? 13 : 11;
            dialogAnimation.setAnim(fuda);
            dialogAnimation.flags[0] &= (~0x04);
            dialogAnimation.advance();
            dialogAnimation.paintRelative(screenGraphics, 0, iconBytes[30 + modeIndex] & 0xFF, iconBytes[33 + modeIndex] & 0xFF);
        }
    }

    private static void drawGameOverScreen() {
        if (phase == 0) {
            tileFlags[136] = 0x02;
            tileValues[136] = 0x01;
            rebuildSpriteLayers();
        }
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 128, 160);
        sprites[136].paintFrame(screenGraphics, 0, 64, 80, 0,0,0);
        font.textMode = 0x00;
        // Phase 0 requests sprite 136 with frame 0 only, before it is drawn.
        font.drawString(screenGraphics, (new String(separatorBytes)) + " " + getTableString(2, 0x2F), 64, 68, 17);
        playAnimation(0);
        setTexts(200, 204, 1, 0);
        effectFlags |= 0x06; drawTexts();
        if ((pressedKeys & 0x14020) != 0) {
            nextState = 19;
            consumeInput(0x01);
        }
    }

    private static void resetGameState() {
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 128, 160);
        font.textMode = 0x01;
        font.drawTextBox(screenGraphics, getSpriteData(1, 0xF9), 0, 64, 80, 96, 120, 3);
        setTexts(200, 204, 1, 0); 
        effectFlags |= 0x06; drawTexts();
        if ((pressedKeys & 0x14020) != 0) {
            consumeInput(0x01);
            tileFlags[2] = 0x02;
            tileValues[2] = 0x01;
            rebuildSpriteLayers();
            // animationStore[0] being null means this chapter's string table has not been loaded
            // yet.
            if (animationStore[0] == null) {
                openResource(("/t" + chapterId), true);
                loadStringTable(0, resourceData[0]); 
                closeResource();
            }
            for (int i = 0; i < entityStates.length; i++) entityStates[i] = (byte)0xFF;
            currentLevel = 0x00;
            backgroundColor = 0xFFFFFF;
            for (int i = 0; i < 6; i++) timers[i] = 0; 
            for (int i = 0; i < 47; i++)
                for (int j = 0; j < 3; j++) entityRecords[i][j] = 0; 
            for (int i = 0; i < cursorData.length; i++)
                cursorData[i] = 0;
            syncRecordStore(true); 
            stopLoader();
            // The old 128x160 buffer is released before gc so that it can be reclaimed before the
            // new one is allocated.
            backBuffer = null; backBufferGraphics = null;
            System.gc();
            backBuffer = Image.createImage(128, 160);
            backBufferGraphics = backBuffer.getGraphics();
            // The next state depends on the sound-effects option: 15 when on, 6 when off.
            if (Options.sfxOn) changeState(15, 0, 0);
            else changeState(6, 0, 0);
        }
    }

    public static int assignSpriteSlot(int id, int frame) {
        int index = 1;
        int c;
        for (c = 0; c < assignmentCount; c++) {
            // Counts the variants already stored for this id until one with the same 7-bit frame
            // turns up. The result is that variant's position among the id's entries. With frames
            // 0x11 and 0x23 stored, asking for 0x23 returns 1, and asking for 0x30 appends a third
            // entry and returns 2.
            if ((messageTable[c][0] & 0xFF) == id) {
                if (messageTable[c][1] == (frame & 0x7F)) break;
                index++;
            }
        }
        if (c == assignmentCount) {
            // For a new variant, tileValues holds the variant count. rebuildSpriteLayers uses it
            // as frameCount when bit 0x80 is set.
            tileValues[id] = (short)index;
            messageTable[assignmentCount][0] = (byte)id;
            // Only 7 bits are kept. Bits 0-3 later pick a palette from sprites[3] and bits 4-6 one
            // from sprites[4]. At most 100 entries fit before rebuildSpriteLayers resets the
            // count.
            messageTable[assignmentCount++][1] = (byte)(frame & 0x7F);
        }
        tileFlags[id] = (byte)0x82;
        return (index - 1);
    }

    private static void rebuildSpriteLayers() {
        boolean[] storage = new boolean[14];
        for (int i = 0; i < 306; i++) {
            // Flag 6 releases the whole sprite and its tileValues. Flag 7 drops only the rendered
            // frames. Either way the flag returns to 0.
            if (tileFlags[i] >= 0x06 && tileFlags[i] <= 0x07) {
                if (sprites[i] != null) {
                    sprites[i].frameImages = null;
                    if (tileFlags[i] == 0x06) {
                        sprites[i].frameData = null;
                        sprites[i].pixelData = null;
                        sprites[i].palette = null;
                        sprites[i].mask = null;
                        sprites[i].tileMap = null;
                        sprites[i].widths = null;
                        sprites[i].heights = null;
                        sprites[i].offsets = null;
                        sprites[i].clipRects = null;
                        sprites[i].anchors = null;
                        sprites[i].flips = null;
                        sprites[i].rowCounts = null;
                        sprites[i].alphas = null;
                        sprites[i].extras = null;                  
                        sprites[i] = null; tileValues[i] = 0x00;
                    }
                }
                tileFlags[i] = 0x00;
            }
            if ((tileFlags[i] & 0x0F) == 0x02) {
                // A low nibble of 2 marks a sprite to load. itemData holds two bytes per sprite:
                // the archive number, which must be 0-13, then the entry inside it. Each needed
                // archive is opened once.
                storage[itemData[i << 1]] = true;
            }
        }
        System.gc();
        for (int z = 0; z < 14; z++) {
            if (storage[z]) {
                openResource(("/s" + z), true);
                for (int i = 0; i < 306; i++) {
                    if ((tileFlags[i] & 0x0F) == 0x02 && itemData[i << 1] == z) {
                        if (sprites[i] == null) {
                            sprites[i] = new Sprite();
                            int ss = 0;
                            if ((tileFlags[i] & 0x40) != 0)
                                if (i < 3 || i > 0x7B) ss = 1;
                            sprites[i].load(resourceData[itemData[(i << 1) + 1]], 0, ss);
                        }
                        // A sprite whose load left no frameData is marked as done without any
                        // frames being built.
                        if ((tileFlags[i] & 0x0F) != 0x02 || sprites[i].frameData == null) {
                            tileFlags[i] = 0x01;
                            continue;
                        }
                        if ((tileFlags[i] & 0x80) != 0) {
                            sprites[i].frameCount = tileValues[i];
                            for (int j = 0, k = 0; k < assignmentCount; k++) {
                                if ((messageTable[k][0] & 0xFF) == i) {
                                    int palA = (messageTable[k][1] & 0x0F);
                                    int palB = (messageTable[k][1] & 0x70) >> 4;
                                    if (j != 0) {                                              
                                        if (sprites[i].palettes[j] == null) {
                                            // Variant 0 uses the base palette itself. Every later
                                            // variant starts as a copy of it.
                                            sprites[i].palettes[j] = new int[sprites[i].palettes[0].length];
                                            System.arraycopy(sprites[i].palettes[0], 0, sprites[i].palettes[j], 0, sprites[i].palettes[j].length);
                                        }
                                    }
                                    // Overwrites entries 3-5 from sprites[3] and 10-15 from
                                    // sprites[4], so those two sprites must already hold palettes.
                                    System.arraycopy(sprites[3].palettes[palA], 0, sprites[i].palettes[j], 3, 3);
                                    System.arraycopy(sprites[4].palettes[palB], 0, sprites[i].palettes[j], 10, 6);
                                    j++;
                                }
                                if (j == sprites[i].frameCount) break;
                            }
                        } else if (tileValues[i] != 0x00) {
                            // Without bit 0x80, tileValues is a bit mask of frames 0-15 to
                            // prerender. A value of 1 builds frame 0 only. frameData is then
                            // dropped to save memory.
                            for (int j = 0; j < 16; j++) {
                                if ((tileValues[i] & (1 << j)) != 0) {
                                    if (sprites[i].frameImages == null ||
                                            (sprites[i].frameImages != null && sprites[i].frameImages[j] == null)) {
                                        sprites[i].loadFrame(j, 0, -1, -1);
                                    }
                                }
                            }
                            sprites[i].frameData = null;
                        }
                        tileFlags[i] = 0x01;
                    }
                }
                closeResource();
            }
        }
        // Assignments apply to one rebuild only. After this, assignSpriteSlot fills messageTable
        // from the start again.
        assignmentCount = 0x00;
    }

    public static void linkActor(Actor actor) {
        if (actorListHead == null) {
            actorListHead = actor;
            actorInsertPoint = actor;
            actor.next = null;
        } else {
            // Later actors are inserted directly after the first one. Linking A, B, C gives A, C,
            // B.
            actor.next = actorInsertPoint.next;
            actorInsertPoint.next = actor;
        }
        lastLinkedActor = actor;
    }

    private static void clearActorList() {
        if (actorListHead != null) {
            // Only the static references are dropped. The actors' next fields are left as they
            // were.
            actorInsertPoint = null;
            actorListHead = null;
            lastLinkedActor = null;
        }
    }

    // Puts the actor into a free slot and links it in order of its coordinate keyIndex
    public static void addSortedActor(Actor actor, int keyIndex) {
        sortCursor = sortTail;
        // Searches from the slot after the tail for a free bit in usedSlots, wrapping at 64; with
        // an empty list the tail is -1, so the search starts at slot 0.
        int slot = sortCursor;
        do {
            slot = (slot + 1) % 64;
        } while ((usedSlots & 1L << slot) != 0L);
        actor.listSlot = (byte) slot;
        sortedActors[slot] = actor;
        sortKeyIndex[slot] = (byte) keyIndex;
        // Walks backwards from the tail. An equal key does not stop the walk, so a new actor goes
        // before the actors already holding the same key. Keys 3,5,5 plus a new 5 give 3,new,5,5.
        findInsertPosition(slot, false);
        linkSlot(slot);
    }

    // Walks from sortCursor and leaves it on the slot the given one goes after (-1: at the head)
    private static void findInsertPosition(int slot, boolean forward) {
        // In backward mode the cursor ends on the last slot passed whose key is smaller, or -1
        // when none is. In forward mode it moves only past slots whose key is not greater, so it
        // keeps its starting value if the first slot already has a larger key.
        byte[] links = forward ? nextSlot : prevSlot;
        int direction = forward ? 1 : -1;
        for (int current = sortCursor; current != -1; current = links[current]) {
            if (!forward) {
                sortCursor = current;
            }
            // sortKeyIndex is read unsigned, so each actor is compared on its own chosen
            // coordinate.
            if (direction * sortedActors[slot].coords[sortKeyIndex[slot] & 0xff]
                    < direction * sortedActors[current].coords[sortKeyIndex[current] & 0xff]) {
                return;
            }
            if (forward) {
                sortCursor = current;
            }
        }
        if (!forward) {
            sortCursor = -1;
        }
    }

    // Links the slot after sortCursor, or at the head when the cursor is -1
    private static void linkSlot(int slot) {
        if (sortCursor != -1) {
            // Splices the slot after the cursor. Its prev link is set below from the same cursor,
            // so sortCursor must not change between findInsertPosition and this call.
            nextSlot[slot] = nextSlot[sortCursor];
            nextSlot[sortCursor] = (byte) slot;
        } else {
            nextSlot[slot] = (byte) sortHead;
            sortHead = slot;
        }
        if (nextSlot[slot] != -1) {
            prevSlot[nextSlot[slot]] = (byte) slot;
        } else {
            // A slot with no successor becomes the tail. That is how the first actor sets both
            // head and tail.
            sortTail = (byte) slot;
        }
        prevSlot[slot] = (byte) sortCursor;
        usedSlots |= 1L << slot;
    }

    private static void resetSortList() {
        usedSlots = 0L;
        sortHead = -1;
        sortCursor = -1;
        sortTail = -1;
    }

    private static void unlinkSlot(int slot) {
        // Head and tail are checked in this order, and only one of them moves.
        if (slot == sortHead) {
            sortHead = nextSlot[slot];
        } else if (slot == sortTail) {
            sortTail = prevSlot[slot];
        }
        if (nextSlot[slot] != -1) {
            prevSlot[nextSlot[slot]] = prevSlot[slot];
        }
        if (prevSlot[slot] != -1) {
            nextSlot[prevSlot[slot]] = nextSlot[slot];
        }
        // Frees the bit so addSortedActor can reuse the slot. The entry in sortedActors stays.
        usedSlots &= ~(1L << slot);
    }
}
