import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static boolean backBufferReady;
    public static int actionCode;
    public static long lastFrameTime;
    public static int chapterId;

    // Resources
    public static Sprite[] sprites = new Sprite[306];
    public static Actor[] animations = new Actor[64];
    public static byte[] entityIndex = new byte[64];
    public static byte[] byteBuffer = new byte[64];
    public static int entityHead;
    public static int frameIndex;
    public static Actor currentAnimation = null;
    public static int cursorX;
    public static int cursorCol;
    public static int cursorX2;
    public static int cursorY;
    public static int effectFlags;
    public static boolean paused;
    public static int energy;
    public static int backgroundColor;
    public static int dragCount;
    public static byte[] cursorData = new byte[2];
    public static short[] timers = new short[6];
    public static byte[] entityStates = new byte[20];
    public static int[] slotCounts = new int[20];
    public static int cameraX;
    public static int clock2;
    public static Sprite font;
    public static Actor activeActor2;
    public static byte[][] dataTableC;
    public static byte[][] dataTableD;
    public static boolean isNight;
    public static int currentFlags;
    public static int eventFlags;
    public static int bestScore;
    public static int changedFlags;
    public static int fadeSteps;
    public static short[][] entityRecords = new short[47][3];
    public static int[][] cameraBounds = new int[4][4];
    public static byte[][] dataBlocks = new byte[3][];
    public static int[] clock = new int[2];
    public static int bonusCount = 0;
    public static byte[] mapTiles;
    public static byte[][] frameLayersAlt = new byte[3][];
    public static byte[][] labelData;
    public static byte[][] levelStates;
    public static byte[] boxCoords;
    public static int currentLevel2;
    public static int chapter;
    public static int chapterStep;
    public static byte musicId;
    public static int fadeStep;
    public static int busyFlag;
    public static byte blinkPhase = 0;
    public static int[][] dirtyRects = new int[20][4];
    public static int[][] savedRects = new int[20][4];
    public static int dirtyCount;
    public static int[] slotIndices = new int[4];
    public static int dialogIndex;
    public static byte[] dialogData;
    public static int dialogStep;
    public static byte[] dialogText;
    public static int menuOffset;
    public static int bonus;
    public static int maxItems = 64;
    public static int alternateSet;
    public static int[][] cameraBounds2 = new int[3][2];
    public static int comboStep = 0;

    // Input state
    public static int pressedKeys;
    public static int controlKeys;
    public static int keysTyped;
    public static int cooldown;
    public static boolean soundEnabled = true;

    /**
     * frameIndex is set before moveTaskInList runs. The sound and link steps run only if that call
     * left frameIndex at a value other than frame.
     */
    public static void setFrameIndex(int frame, boolean flag) {
        frameIndex = frame;
        moveTaskInList(frame, flag);
        if (frameIndex != frame) {
            playSoundEffect(frame);
            linkTask(frame);
        }
    }

    private static void updateEntities() {
        if (Actor.playerUnit != null) {
            for (int pos = Actor.pendingSound; pos < Actor.playerUnit.entryCount; ++pos) {
                if (Actor.playerUnit.frameTimer[pos] >= 0)
                    Actor.playerUnit.advanceFrame(pos);
            }
        }

        // byteBuffer holds the next index of a linked list that starts at entityHead and ends at
        // -1. entityIndex is masked to read it as 0..255.
        for (int pos = entityHead; pos != -1; pos = byteBuffer[pos])
            animations[pos].advanceFrame(entityIndex[pos] & 0xff);
    }

    private static void drawWorld(Graphics g, int wX, int wY) {
        if (Actor.playerUnit != null) {
            // The last two entries of the player unit are not drawn here.
            for (int pos = Actor.pendingSound; pos < Actor.playerUnit.entryCount - 2; ++pos) {
                if ((Actor.playerUnit.flags[pos] & 0x80) == 0 && Actor.intersects(Actor.playerUnit.getBounds(pos), cameraBounds[1]) && ((!isNight && (Actor.playerUnit.flags[Actor.pendingSound] & 0x20) == 0) || (isNight && (Actor.playerUnit.flags[Actor.pendingSound] & 0x40) == 0))) {
                    if (Actor.playerUnit.frameIds[pos] == 250 || Actor.playerUnit.frameIds[pos] == 167)
                        if (Actor.playerUnit.animIds[pos] >= 0 && Actor.cursorUnit.animIds[0] >= 70 && Actor.cursorUnit.animIds[0] <= 72) {
                            activeActor2 = Actor.cursorUnit;
                            Actor.cursorUnit.sprites[0].drawAnimationFrame(g, 69, 0, Actor.cursorUnit.xs[0] + wX - cameraBounds[1][0], Actor.cursorUnit.ys[0] + wY - cameraBounds[1][1], Actor.cursorUnit.flags[0], 0, 0);
                        }

                    Actor.playerUnit.paint(g, pos, wX - cameraBounds[1][0], wY - cameraBounds[1][1]);
                }
            }
        }

        for (int oldPos = entityHead; oldPos != -1; oldPos = byteBuffer[oldPos]) {
            if (Actor.intersects(animations[oldPos].getBounds(entityIndex[oldPos] & 0xff), cameraBounds[1])) {
                if (animations[oldPos].frameIds[entityIndex[oldPos] & 0xff] == 250 || animations[oldPos].frameIds[entityIndex[oldPos] & 0xff] == 167)
                    if (animations[oldPos].animIds[entityIndex[oldPos] & 0xff] >= 0 && Actor.cursorUnit.animIds[0] >= 70 && Actor.cursorUnit.animIds[0] <= 72) {
                        activeActor2 = Actor.cursorUnit;
                        Actor.cursorUnit.sprites[0].drawAnimationFrame(g, 69, 0, Actor.cursorUnit.xs[0] + wX - cameraBounds[1][0], Actor.cursorUnit.ys[0] + wY - cameraBounds[1][1], Actor.cursorUnit.flags[0], 0, 0);
                    }

                animations[oldPos].paint(g, entityIndex[oldPos] & 0xff, wX - cameraBounds[1][0], wY - cameraBounds[1][1]);
            }
        }
    }

    private static void scrollCamera() {
        for (int axis = 0; axis < 4; axis++) {
            int direction;
            direction = axis < 2 ? 1 : -1;

            // Axes 0 and 1 are the left and top edges (direction +1); axes 2 and 3 are the right
            // and bottom edges (direction -1). The test fires when the view (row 1) has moved past
            // the back buffer area (row 2) on that side.
            if (cameraBounds[1][axis] * direction < cameraBounds[2][axis] * direction) {
                int screenDist = cameraBounds[2][axis % 2 + 2] - cameraBounds[2][axis % 2];

                // Re-anchors the buffer area, keeping its size. Normally its far edge lines up
                // with the view's far edge; if that would put its near edge past the limit in row
                // 0, it is pinned to the limit. With size 128, view left 90 and limit 100, the
                // area becomes 100..228.
                if (direction * (cameraBounds[1][(axis + 2) % 4] - direction * screenDist) < direction * cameraBounds[0][axis]) {
                    cameraBounds[2][(axis + 2) % 4] = cameraBounds[0][axis] + direction * screenDist;
                    cameraBounds[2][axis] = cameraBounds[0][axis];
                } else {
                    cameraBounds[2][(axis + 2) % 4] = cameraBounds[1][(axis + 2) % 4];
                    cameraBounds[2][axis] = cameraBounds[1][(axis + 2) % 4] - direction * screenDist;
                }

                backBufferReady = true;
            }
        }

        if (backBufferReady) {
            if (Actor.playerUnit != null) {
                // The back buffer is repainted only with the leading run of static entries: the
                // loop stops at the first entry that is hidden (flag 0x80) or animated (frameTimer
                // >= 0), and Actor.pendingSound then holds that index. updateEntities and
                // drawWorld start at Actor.pendingSound, so static entries must come first in the
                // player unit's list.
                for (Actor.pendingSound = 0; Actor.pendingSound < Actor.playerUnit.entryCount && (Actor.playerUnit.flags[Actor.pendingSound] & 0x80) == 0 && Actor.playerUnit.frameTimer[Actor.pendingSound] < 0; ++Actor.pendingSound) {
                    if ((!isNight && (Actor.playerUnit.flags[Actor.pendingSound] & 0x20) == 0) || (isNight && (Actor.playerUnit.flags[Actor.pendingSound] & 0x40) == 0))
                        if ((Actor.cursorUnit.direction == 0 && (Actor.playerUnit.flags[Actor.pendingSound] & 0x200) == 0) || (Actor.cursorUnit.direction == 1 && (Actor.playerUnit.flags[Actor.pendingSound] & 0x100) == 0))
                            if (Actor.intersects(Actor.playerUnit.getBounds(Actor.pendingSound), cameraBounds[1]))
                                Actor.playerUnit.paint(backBufferGraphics, Actor.pendingSound, -cameraBounds[2][0], -cameraBounds[2][1]);
                }
            }

            backBufferReady = false;
        }
    }

    // Outside state 10, while effect flags are set, only the dirty regions get redrawn
    private static void drawRegion(int srcX, int srcY, int width, int height, int destX, int destY) {
        // An effectFlags value of -1 (or state 10) means the whole region is copied.
        if (effectFlags != -1 && cursorX != 10) {
            if ((effectFlags & 1) != 0)
                flushDirtyRegions();
            return;
        }

        screenGraphics.drawRegion(backBuffer, srcX, srcY, width, height, 0, destX, destY, 0);
    }

    private static void flushDirtyRegions() {
        // Rectangles are stored as x1, y1, x2, y2. Each one is copied from the back buffer to the
        // same place on screen.
        for (int r = 0; r < dirtyCount; r++)
            screenGraphics.drawRegion(backBuffer, dirtyRects[r][0], dirtyRects[r][1], dirtyRects[r][2] - dirtyRects[r][0], dirtyRects[r][3] - dirtyRects[r][1], 0, dirtyRects[r][0], dirtyRects[r][1], 0);

        dirtyCount = 0;
    }

    private static void easeCamera() {
        for (int axis = 0; axis < 2; axis++) {
            int cameraDistX;
            // Each call moves the view a fifth of the way to the target in row 3, rounded toward
            // zero. A distance of 23 moves 4, and -7 moves -1. Both edges move together, so the
            // view's size stays the same.
            if (absValue(cameraDistX = cameraBounds[3][axis] - cameraBounds[1][axis]) >= 5) {
                cameraBounds[1][axis] += cameraDistX / 5;
                cameraBounds[1][axis + 2] += cameraDistX / 5;
            } else if (cameraDistX != 0) {
                cameraBounds[3][axis] = cameraBounds[1][axis];
                cameraBounds[3][axis + 2] = cameraBounds[1][axis + 2];
            }
        }
    }

    public static void setMenu(int menuIndex, int xPos, int yPos) {
        currentLevel2 = menuIndex;
        chapter = xPos;
        chapterStep = yPos;
        musicId = -1;

        if (menuIndex == 0)
            comboStep = 0;
    }

    private static void drawBackground(Graphics g) {
        int trans2 = 0;

        // The selected box always lands at x = 0, because (0 + sel) % 7 == sel. It is drawn last,
        // over frame 14, using frame sel + 7. With sel = 3, boxes 1..6 show frames 4, 5, 6, 0, 1,
        // 2. The selection must be in 0..6, or trans2 stays 0.
        for (int x = 0; x < 7; x++) {
            int trans = (x + levelStates[2][1]) % 7;
            if (levelStates[2][1] != trans) {
                sprites[124].drawFrame(g, 11 * 12, boxCoords[(x << 1) + 0] & 0xff, boxCoords[(x << 1) + 1] & 0xff, 0, 0, 0);
                sprites[124].drawFrame(g, trans + 0, boxCoords[(x << 1) + 0] & 0xff, boxCoords[(x << 1) + 1] & 0xff, 0, 0, 0);
            } else
                trans2 = trans + 7;
        }

        sprites[124].drawFrame(g, 2 * 7, boxCoords[0] & 0xff, boxCoords[1] & 0xff, 0, 0, 0);
        sprites[124].drawFrame(g, trans2, boxCoords[0] & 0xff, boxCoords[1] & 0xff, 0, 0, 0);

        if ((levelStates[2][3] & (1 << levelStates[2][1])) != 0)
            font.fontMode = 0;
        else
            font.fontMode = 1;

        font.drawText(g, getSpriteData(1, labelData[2][levelStates[2][1]] & 0xff), 90, 32, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private static void drawMenuPanel(Graphics g) {
        int itemCount = 0;
        int menuWidth = 0;

        // The shadow pass finds the widest enabled label from the clip rect that each draw leaves
        // behind.
        for (int item = 0; item < levelStates[currentLevel2][0]; item++) {
            if ((levelStates[currentLevel2][3] & (1 << item)) != 0) {
                itemCount++;
                font.drawTextShadow(g, getSpriteData(1, labelData[currentLevel2][item] & 0xff), chapter, chapterStep, 0);

                if (menuWidth < Sprite.clipRect[2] - Sprite.clipRect[0])
                    menuWidth = Sprite.clipRect[2] - Sprite.clipRect[0];
            }
        }

        menuWidth += 10;

        // Menu 1 is right-aligned to x = 128.
        if (currentLevel2 == 1)
            chapter = 128 - menuWidth + 6;

        g.setColor(0x303030);
        // The panel has a dark shadow offset by 3 pixels, a face and a border. Its height matches
        // a line height of 10.
        g.fillRect(chapter - 5, chapterStep - 1, menuWidth, (itemCount * 10) + 2);
        g.setColor(0xff511f);
        g.fillRect(chapter - 8, chapterStep - 4, menuWidth, (itemCount * 10) + 2);
        g.setColor(0xba0307);
        g.drawRect(chapter - 9, chapterStep - 5, menuWidth + 1, (itemCount * 10) + 3);

        drawMenuItems(g, 0, 10, -1, -1, menuWidth - 2, true, 1, 0);
        effectFlags |= 8;
        bonus = 0;

        if (cursorX == 10) {
            menuOffset = 0;
            int i = dataTableC[Actor.tableRow][Actor.tableOffset + 1 + levelStates[currentLevel2][1]] & 0xff;
            short tileFlags;

            // Record layout: with flag 0x400 clear, the bonus is at offset 3 and the time at 5.
            // With 0x400 set, there is no bonus and the time is at 3. With 0x200 set, there is no
            // time.
            if (((tileFlags = readShort(dataTableD[i], 1)) & 0x400) == 0)
                bonus = readShort(dataTableD[i], 3);

            if ((tileFlags & 0x200) == 0) {
                menuOffset = readShort(dataTableD[i], ((tileFlags & 0x400) == 0 ? 5 : 3));
            }
        }

        // Seconds become mm:ss by padding with "0" and keeping the last two characters, so 125
        // gives "02:05". Minutes above 99 keep only their last two digits.
        String minutes = ("0" + menuOffset / 60);
        minutes = minutes.substring(minutes.length() - 2);
        String seconds = ("0" + menuOffset % 60);
        seconds = seconds.substring(seconds.length() - 2);
        // fadeStep is the selected row's y, which drawMenuItems records. It must run first.
        int y2 = fadeStep + 10 - 12;
        sprites[124].drawFrame(g, 162 + (bonus != 0 ? 1 : 0), chapter - 11, y2, 0, 0, 0);
        font.fontMode = 0;
        font.drawString(g, minutes + ":" + seconds, chapter - 13, y2 + 2, Graphics.TOP | Graphics.RIGHT);

        if (bonus != 0)
            font.drawString(g, "" + bonus, chapter - 13, y2 + 12, Graphics.TOP | Graphics.RIGHT);
    }

    private static void drawClockMenu(Graphics g) {
        int row;
        for (row = 0; row < levelStates[currentLevel2][0]; row++)
            sprites[124].drawFrame(g, 15, chapter - 5, chapterStep + (row * 9) - 3, 0, 0, 0);

        sprites[124].drawFrame(g, 17, chapter - 5, chapterStep + (row * 9) - 3, 0, 0, 0);

        drawMenuItems(g, 0, 9, 16, 124, -1, false, 1, 5);
        effectFlags |= 8;
        bonus = 0;
        menuOffset = 0;

        // This path expects currentLevel2 >= 3. Menus 3..6 read the time from mapTiles.
        if (currentLevel2 <= 6) {
            menuOffset = mapTiles[(currentLevel2 - 3) * 2 + 1];
        } else {
            int pos = 0;
            // skip the records of the entries before the selected one
            for (int i = 0; i < levelStates[currentLevel2][1]; i++) {
                int skip = frameLayersAlt[currentLevel2 - 7][pos++] * 2;
                pos += skip;
            }

            // Each record is a count byte followed by that many key/value pairs. For example, [2,
            // 12, 5, 13, 90] gives bonus 5 and time 90, shown as "01:30".
            byte entries = frameLayersAlt[currentLevel2 - 7][pos++];
            for (int i = 0; i < entries; i++) {
                byte key = frameLayersAlt[currentLevel2 - 7][pos++];
                byte value = frameLayersAlt[currentLevel2 - 7][pos++];

                if (key == 12) {
                    bonus = value;
                    // -12 is scaled to -1200.
                    if (bonus == -12)
                        bonus *= 100;
                } else if (key == 13) {
                    menuOffset = value;
                }
            }
        }

        String minutes = ("0" + menuOffset / 60);
        minutes = minutes.substring(minutes.length() - 2);
        String seconds = ("0" + menuOffset % 60);
        seconds = seconds.substring(seconds.length() - 2);
        int y2 = fadeStep + 9 - 12;
        sprites[124].drawFrame(g, 162 + (bonus != 0 ? 1 : 0), chapter - 6, y2, 0, 0, 0);
        font.fontMode = 0;
        font.drawString(g, minutes + ":" + seconds, chapter - 8, y2 + 2, Graphics.TOP | Graphics.RIGHT);

        if (bonus != 0)
            font.drawString(g, "" + bonus, chapter - 8, y2 + 12, Graphics.TOP | Graphics.RIGHT);
    }

    private static void drawMenuItems(Graphics g, int anchor, int lineHeight, int cursorFrame, int spriteIndex, int highlightWidth, boolean skipEmpty, int textSet, int xOffset) {
        // Bit 8 redraws every row. Bit 1 redraws only the old and new selection.
        if ((effectFlags & 8) != 0 || (effectFlags & 1) != 0) {
            int y = chapterStep;

            for (int item = 0; item < levelStates[currentLevel2][0]; item++) {
                if (item == levelStates[currentLevel2][1]) {
                    fadeStep = y;
                    // The highlight is drawn only on even actionCode values.
                    if (actionCode % 2 == 0) {
                        if (cursorFrame >= 0) {
                            sprites[spriteIndex].drawFrame(g, cursorFrame, chapter, y, 0, 0, 0);
                            sprites[spriteIndex].measureFrame(slotIndices, cursorFrame, 0, 0, 0, -chapter, -y);
                            // The cursor frame's bounds are kept in savedRects[2].
                            System.arraycopy(slotIndices, 0, savedRects[2], 0, slotIndices.length);
                        } else if (highlightWidth > 0) {
                            screenGraphics.setColor(0xfff5aa);
                            screenGraphics.fillRect(chapter - 7, y - 3, highlightWidth, 10);
                        }
                    }
                }

                // entry 16 of menu 0 is only listed when the options allow it
                if (currentLevel2 == 0 && (labelData[currentLevel2][item] & 0xff) == 16) {
                    // The continue also skips the y step, so a hidden entry takes no line.
                    if (!Options.showHidden)
                        continue;

                    if (item != levelStates[currentLevel2][1]) {
                        font.drawTextShadow(g, getSpriteData(textSet, labelData[currentLevel2][item] & 0xff), (chapter + xOffset), y, anchor);
                        screenGraphics.setColor(0xf90947);
                        screenGraphics.fillRect(Sprite.clipRect[0] - 2, Sprite.clipRect[1] + 2, (Sprite.clipRect[2] - Sprite.clipRect[0]) + 3, (Sprite.clipRect[3] - Sprite.clipRect[1]) + 1);
                    }

                    // Blinks during the first half of each second.
                    if (blinkPhase == 0)
                        if (lastFrameTime % 1000L < 500L) {
                            sprites[125].drawFrame(screenGraphics, 4 * 11, 105, y - 1, 0, 0, 0);
                        }
                }

                if ((effectFlags & 8) != 0 || item == musicId || item == levelStates[currentLevel2][1]) {
                    if ((levelStates[currentLevel2][3] & (1 << item)) != 0 && (currentLevel2 != 0 || (labelData[currentLevel2][item] & 0xff) != 16))
                        font.fontMode = 0;
                    else
                        font.fontMode = 1;

                    // When skipEmpty is true, a disabled entry's y -= lineHeight cancels the step
                    // below.
                    if ((levelStates[currentLevel2][3] & (1 << item)) != 0 || (((levelStates[currentLevel2][3] & (1 << item)) == 0) && skipEmpty == false)) {
                        // Menu 11 item 24 and menu 12 item 181 append an on or off label that
                        // follows soundEnabled.
                        if (currentLevel2 == 11 && (labelData[currentLevel2][item] & 0xff) == 24 || currentLevel2 == 12 && (labelData[currentLevel2][item] & 0xff) == 181) {
                            String txt = new String(getSpriteData(textSet, (labelData[currentLevel2][item] & 0xff)));

                            if (soundEnabled)
                                txt += new String(getSpriteData(textSet, (currentLevel2 == 11 ? 25 : 0xb6)));
                            else
                                txt += new String(getSpriteData(textSet, (currentLevel2 == 11 ? 26 : 0xb7)));

                            font.drawString(g, txt, (chapter + xOffset), y, anchor);

                        } else if (currentLevel2 != 0 && cursorX == 10)
                            font.drawText(g, getSpriteData(textSet, labelData[currentLevel2][item] & 0xff), (chapter + xOffset) - 4, y, anchor);

                        else
                            font.drawText(g, getSpriteData(textSet, labelData[currentLevel2][item] & 0xff), (chapter + xOffset), y, anchor);

                        if (item == levelStates[currentLevel2][1])
                            sprites[125].drawFrame(screenGraphics, 27, Sprite.clipRect[0] - 4, Sprite.clipRect[1] + lineHeight / 2, 1, 0, 0);

                    } else {
                        // disabled entries take no line
                        y -= lineHeight;
                    }
                }
                y += lineHeight;
            }

            effectFlags &= ~8;
        }
    }

    private static void drawBlinkPair(int x1, int x2, int y) {
        if (lastFrameTime % 1000L < 500L) {
            sprites[125].drawFrame(screenGraphics, 27, x1, y, 0, 0, 0);
            sprites[125].drawFrame(screenGraphics, 27, x2, y, 1, 0, 0);
        }
    }

    private static void drawBlinkIcons(int x, int y1, int y2) {
        if (lastFrameTime % 1000L < 500L) {
            sprites[125].drawFrame(screenGraphics, 28, x, y1, 0, 0, 0);
            sprites[125].drawFrame(screenGraphics, 29, x, y2, 0, 0, 0);
        }
    }

    // Bit 1 of cursorDirection takes the vertical keys, bit 2 the horizontal ones
    private static void moveMenuCursor(int cursorDirection) {
        // These masks come from keyToMask. 0x900 is key 8 or code -2, 0x2040 is key 6 or -4, 0x404
        // is key 2 or -1, and 0x1010 is key 4 or -3.
        if (((cursorDirection & 1) != 0 && (pressedKeys & 0x900) != 0) || ((cursorDirection & 2) != 0 && (pressedKeys & 0x2040) != 0)) {
            // Clearing the keys means one press moves the cursor only one step.
            consumeInput(1);
            // The old selection is kept in musicId so drawMenuItems can redraw just that row and
            // the new one.
            musicId = levelStates[currentLevel2][1];

            effectFlags |= 1;

            int i;
            // Steps forward with wraparound until it finds an item whose bit in the enabled mask
            // levelStates[m][3] is set. At least one item must be enabled, or the search never
            // ends.
            for (i = (levelStates[currentLevel2][1] + 1) % levelStates[currentLevel2][0]; (levelStates[currentLevel2][3] & (1 << i)) == 0; i = (i + 1) % levelStates[currentLevel2][0])
                ;

            levelStates[currentLevel2][1] = (byte) i;

        } else if (((cursorDirection & 1) != 0 && (pressedKeys & 0x404) != 0) || ((cursorDirection & 2) != 0 && (pressedKeys & 0x1010) != 0)) {
            consumeInput(1);
            musicId = levelStates[currentLevel2][1];

            effectFlags |= 1;

            int i;
            if ((i = levelStates[currentLevel2][1] - 1) < 0)
                i += levelStates[currentLevel2][0];

            while ((levelStates[currentLevel2][3] & (1 << i)) == 0)
                if (--i < 0)
                    i += levelStates[currentLevel2][0];

            levelStates[currentLevel2][1] = (byte) i;
        }
    }

    /**
     * The right text id comes first. Both texts reload only when either id changes. Bits 2 and 4
     * mark the left and right texts for redraw.
     */
    public static void setTexts(int rightTextId, int leftTextId, int textSet, int option) {
        if (dialogIndex != leftTextId || dialogStep != rightTextId) {
            dialogIndex = leftTextId;
            dialogData = getSpriteData(textSet, leftTextId);
            effectFlags |= 0x80002;

            dialogStep = rightTextId;
            dialogText = getSpriteData(textSet, rightTextId);
            effectFlags |= 0x80004;
        }
    }

    private static void drawTexts() {
        font.fontMode = 0;

        if (dialogData != null) {
            if ((effectFlags & 2) != 0) {
                // The backing frame is drawn only for text longer than one byte.
                if (dialogData.length > 1) {
                    sprites[125].drawFrame(screenGraphics, 4 * 11 + 3, 0, 160, 0, 0, 0);
                }

                font.drawText(screenGraphics, dialogData, 17, 160, Graphics.BOTTOM | Graphics.HCENTER);
                // The drawn text's bounds go to savedRects[0] for the left text and savedRects[1]
                // for the right.
                System.arraycopy(Sprite.clipRect, 0, savedRects[0], 0, Sprite.clipRect.length);
                effectFlags &= ~2;
            }
        }

        if (dialogText != null) {
            if ((effectFlags & 4) != 0) {
                if (dialogText.length > 1) {
                    sprites[125].drawFrame(screenGraphics, 4 * 11 + 4, 128, 160, 0, 0, 0);
                }

                font.drawText(screenGraphics, dialogText, (128 - 17), 160, Graphics.BOTTOM | Graphics.HCENTER);
                System.arraycopy(Sprite.clipRect, 0, savedRects[1], 0, Sprite.clipRect.length);
                effectFlags &= ~4;
            }
        }
    }

    /**
     * Zeroes both key masks and blocks keyPressed until cooldown is back to 0.
     */
    public static void consumeInput(int frames) {
        cooldown = frames;
        pressedKeys = 0;
        controlKeys = 0;
    }

    public final void keyPressed(int keyCode) {
        if (cooldown > 0)
            return;

        // This replaces the mask rather than adding to it, so only the last pressed key is held.
        controlKeys = keyToMask(keyCode);
    }

    public final void keyRepeated(int i) {
    }

    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        // A key already in pressedKeys is dropped from controlKeys. Any other key is recorded in
        // keysTyped.
        if ((pressedKeys & mask) != 0) {
            controlKeys &= ~mask;
            return;
        }
        keysTyped |= mask;
    }

    // Maps a key code to its bit in the input masks
    private static int keyToMask(int keyCode) {
        // The digit codes 48..57 (Canvas.KEY_NUM0..KEY_NUM9) map to bits 0..9, * and # to bits 18
        // and 19, and the negative codes to bits 10..16. Unknown codes give 0, which changes no
        // mask.
        switch (keyCode) {
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 23:
                return 131072;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
        }

        return 0;
    }

    private static void resetGame() {
        for (int i = 0; i < entityStates.length; ++i)
            entityStates[i] = -1;

        for (int i = 0; i < 3; ++i) {
            // All three dataBlocks arrays must already be allocated.
            for (int j = 0; j < dataBlocks[i].length; ++j)
                dataBlocks[i][j] = 0;
        }

        for (int i = 0; i < 2; ++i)
            clock[i] = 0;

        currentFlags = 0;
        bestScore = 0;
        cameraX = 0;

        for (int i = 0; i < cameraBounds.length; ++i) {
            for (int j = 0; j < cameraBounds[0].length; ++j)
                cameraBounds[i][j] = j < 2 ? 0 : 128;
        }

        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 2; ++j)
                cameraBounds2[i][j] = 0;
        }

        for (int i = 0; i < 6; ++i)
            timers[i] = 0;

        for (int i = 0; i < 47; ++i) {
            for (int j = 0; j < 3; ++j)
                entityRecords[i][j] = 0;
        }

        clock2 = -10080;
        alternateSet = 0;
        maxItems = 64;
        backgroundColor = 0;
        energy = 0;
        dragCount = 0;
        busyFlag = 0;

        for (int i = 0; i < 20; ++i)
            slotCounts[i] = 0;

        clock[0] = 250;
        clock[1] = 540;

        dataBlocks[0][0] = 80;
        dataBlocks[0][1] = 40;
        dataBlocks[0][2] = 40;
        dataBlocks[0][3] = 60;
        dataBlocks[0][4] = 100;

        // dataBlocks[1] must be longer than 32 + bonusCount.
        dataBlocks[1][32 + bonusCount] = 60;

        for (int i = 0; i < cursorData.length; ++i)
            cursorData[i] = 0;

        if (cursorX == 4)
            chapterId = -1;
    }
}
