import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    // screen graphics and back buffer
    public static Graphics screenGraphics = null;
    public static Image backBuffer = null;
    public static Graphics backBufferGraphics = null;
    public static boolean backBufferReady = false;
    public static Random random = new Random();
    public static int actionCode = 0;
    public static int phase = 0;  // menu phase, step
    public static long currentTime = 0L;
    public static int chapterId = 0;
    public static Sprite[] sprites = new Sprite[306];
    public static Actor[] animations = new Actor[64];
    public static byte[] actorFlags = new byte[64];
    public static Actor mainActor = null;
    public static Actor currentMenu = null;
    public static int energy;
    public static int cursorCol;
    public static int cursorX2;
    public static boolean redrawNeeded = false;
    public static int effectFlags = 0;
    public static boolean paused = false;
    public static int commandType = 0;
    public static int scrollOffset = 0;
    public static int gameCounter;
    public static int currentScript = 0;
    public static int backgroundColor;
    public static byte[] savedSelection = new byte[2];
    public static int cameraY = 0;
    public static Sprite font;
    public static byte[] tileFlags = new byte[306];
    public static short[] tileParams = new short[306];
    public static int spriteCount;
    public static int currentSlot = 0;
    public static int fadeStep;
    public static Actor dialogBox;
    public static long activeFlagsMask = 0;
    public static byte[] tableData;
    public static byte[] charSheetA;
    public static Actor[] actors = new Actor[47];
    public static int selectedCharacter = 0;
    public static byte[] separatorBytes = {33};
    public static Actor dialogAnimation;
    public static byte[][] levelDataA = new byte[2][];
    public static byte[][] levelDataB = new byte[2][];
    public static byte[][] altLevelData = new byte[2][];
    public static int maxItems = 64;
    public static int currentItem;
    public static int cursorSlot;
    public static int jumpHeight;
    public static int cursorX;
    public static int pressedKeys = 0;
    private static byte[][][] animationStore = new byte[13][][];
    public static byte[][] resourceData;

    /**
     * Phase 0 only shows the paused message and advances; later calls turn the pressed keys into
     * one key code for Options.
     */
    private static void handleInput() {
        // INPUT
        if (phase == 0) {
            if (Options.paused) {
                Options.showMessage(getTableString(0, 187));
                phase++;
                return;
            }
        } else {
            // map the pressed key bit to a key code
            int key = 0;
            // Only the first set bit in this order is used; the high bits are tested before bits
            // 1..0x200, and 0x4000 and 0x10000 both give 25.
            if ((pressedKeys & 0x400) != 0) {
                key = 21;
                consumeInput(1);
            } else if ((pressedKeys & 0x800) != 0) {
                key = 32;
                consumeInput(1);
            } else if ((pressedKeys & 0x1000) != 0) {
                key = 23;
                consumeInput(1);
            } else if ((pressedKeys & 0x2000) != 0) {
                key = 24;
                consumeInput(1);
            } else if ((pressedKeys & 0x4000) != 0 || (pressedKeys & 0x10000) != 0) {
                key = 25;
                consumeInput(1);
            } else if ((pressedKeys & 0x8000) != 0) {
                key = 26;
                consumeInput(1);
            } else {
                if ((pressedKeys & 1) != 0) {
                    key = 1;
                    consumeInput(1);
                } else if ((pressedKeys & 2) != 0) {
                    key = 2;
                    consumeInput(1);
                } else if ((pressedKeys & 4) != 0) {
                    key = 3;
                    consumeInput(1);
                } else if ((pressedKeys & 8) != 0) {
                    key = 4;
                    consumeInput(1);
                } else if ((pressedKeys & 0x10) != 0) {
                    key = 5;
                    consumeInput(1);
                } else if ((pressedKeys & 0x20) != 0) {
                    key = 6;
                    consumeInput(1);
                } else if ((pressedKeys & 0x40) != 0) {
                    key = 7;
                    consumeInput(1);
                } else if ((pressedKeys & 0x80) != 0) {
                    key = 8;
                    consumeInput(1);
                } else if ((pressedKeys & 0x100) != 0) {
                    key = 9;
                    consumeInput(1);
                } else if ((pressedKeys & 0x200) != 0) {
                    key = 10;
                    consumeInput(1);
                }
            }
            // capture key pressed
            if (Options.handleKey(key)) {
                consumeInput(1);
                effectFlags = 14;
                changeState(6, 0, 0);
            }
            if (Options.activeDialog != null) {
                changeState(0, 0, 0);
            }
            Options.paint(screenGraphics);
        }
    }

    /**
     * Draws the menu page chosen by cursorX (0, 1 or 2) and handles its keys; cursorX2 == 10
     * selects a mode without name entry that leaves through state 8.
     */
    private static void renderFrame() {
        if (redrawNeeded) {
            redrawNeeded = false;
        }
        // Phase 0 clears the screen, shows the message and returns; phase 1 loads resources and
        // falls through to phase 2, which draws the page background into the back buffer. Later
        // frames skip both.
        if (phase == 0) {
            // screen display phase
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            font.paused = 1;
            String mssg = (cursorX2 != 10 ? getTableString(0, 187) : getTableString(1, 219));
            font.drawString(screenGraphics, mssg, 64, 135, 17);
            phase++;
            return;
        } else if (phase == 1) {
            // Sprite set 0 is loaded only while animationStore[0] is still null.
            if (animationStore[0] == null) {
                openResource("/t" + chapterId, true);
                loadSpriteSet(0, resourceData[0]);
                closeResource();
            }
            openResource("/d0", true);
            tableData = resourceData[16];
            if (cursorX2 != 10) {
                initTaskList();

                activeFlagsMask = 1L;
                selectedCharacter = 0;

                loadActorSprites();
                // Both slots refer to the same actor.
                actors[1] = actors[0];
                dialogAnimation = new Actor(resourceData[17]);

                levelDataB[0] = resourceData[18];
                levelDataB[1] = resourceData[19];
            } else {
                clearLevelData();
                activeFlagsMask = 1L;
                loadActorSprites();
                levelDataB[0] = altLevelData[0];
                levelDataB[1] = altLevelData[1];
            }
            dialogBox = new Actor(resourceData[9]);
            levelDataA[0] = resourceData[10];
            levelDataA[1] = resourceData[11];
            closeResource();
            if (cursorX2 != 10) {
                openResource("/t" + chapterId, true);
                loadSpriteSet(4, resourceData[4]);
                closeResource();
            }
            // Old references are cleared and System.gc() run before allocating the new 128x160
            // buffer, so the old image can be reclaimed first.
            if (cursorX2 == 10) {
                backBuffer = null;
                backBufferGraphics = null;
                System.gc();
                backBuffer = Image.createImage(128, 160);
                backBufferGraphics = backBuffer.getGraphics();
                cursorX = 1;
                rebuildSpriteLayers();
                // Item 0 maps to slot 6 and item k to slot k - 1.
                if (currentItem == 0) {
                    cursorSlot = 6;
                } else {
                    cursorSlot = currentItem - 1;
                }
            } else {
                tileFlags[124] = 0;
                rebuildSpriteLayers();
                cursorX = 0;
                cursorSlot = -1;
            }
            setCursorRow(0);
            phase++;
        }
        if (phase == 2) {
            backBufferGraphics.setColor(0);
            backBufferGraphics.fillRect(0, 144, 128, 16);
            sprites[125].drawFrame(backBufferGraphics, 2, 64, 80, 0, 0, 0);
            font.paused = 1;
            int index = 41;
            if (cursorX2 == 10) {
                index = 42;
            }
            font.drawBytes(backBufferGraphics, getSpriteData(0, index), 3, 13, 20);
            sprites[125].drawFrame(backBufferGraphics, (cursorX2 == 10) ? 43 : 3 + cursorX, 64, 80, 0, 0, 0);
            phase++;
        }
        // -1 enables every section gated by the effectFlags bit tests below.
        effectFlags = -1;
        drawRegionOrFlush(0, 0, 128, 160, 0, 0);
        if ((cursorX == 0 || cursorX == 1) && cursorX2 != 10) {
            dialogBox.advance();
            dialogBox.paintRelative(screenGraphics, 0, 105, 37);
        }
        if (cursorX == 0) {
            if (effectFlags == -1 || (effectFlags & 0x20000) != 0) {
                sprites[125].drawFrame(screenGraphics, 6, 15 + 40 * cursorCol, 33, 0, 0, 0);
                font.paused = 1;
                font.drawBytes(screenGraphics, getSpriteData(0, 51), 34, 37, 17);
                font.drawBytes(screenGraphics, getSpriteData(0, 52), 74, 37, 17);
            }
            if (cursorCol == 0) {
                drawBlinkPair(49, 82, 57);
                if (effectFlags == -1 || (effectFlags & 0x40000) != 0) {
                    for (int i2 = 0; i2 < 2; i2++) {
                        if (i2 == selectedCharacter) {
                            sprites[125].drawFrame(screenGraphics, 32, 53 + selectedCharacter * 12, 52, 0, 0, 0);
                        }
                        sprites[125].drawFrame(screenGraphics, 7 + i2, 53 + i2 * 12, 52, 0, 0, 0);
                    }
                    font.paused = 0;
                    font.drawBytes(screenGraphics, getSpriteData(0, 39 + selectedCharacter), 64, 73, 17);
                }
            } else {
                if (effectFlags == -1 || (effectFlags & 0x80000) != 0) {
                    // charSheetA holds 12 bytes per character: six (index, flags) pairs. Bits 4-6
                    // of the first flags byte give a value 0..4; e.g. 0x35 gives 3.
                    int iconic = (charSheetA[(selectedCharacter * 6 * 2) + 1] & 0x70) >> 4;
                    if (sprites[4].frameData == null) {
                        tileFlags[3] = 2;
                        tileParams[3] = (short) (energy != 7 ? 0 : -1);
                        tileFlags[4] = 2;
                        tileParams[4] = (short) (energy != 7 ? 0 : 63);
                        rebuildSpriteLayers();
                    }
                    for (int i3 = 0; i3 < 5; i3++) {
                        sprites[4].paused = i3;
                        sprites[4].drawFrame(screenGraphics, 0, 49 + i3 * 7, 60, 0, 0, 0);
                    }
                    sprites[125].drawFrame(screenGraphics, 16, 49 + iconic * 7, 60, 0, 0, 0);
                    font.paused = 0;
                    font.drawBytes(screenGraphics, getSpriteData(0, 54 + iconic), 64, 73, 17);
                }
                drawBlinkPair(43, 87, 60);
            }
        } else if (cursorX == 1) {
            if (effectFlags == -1 || (effectFlags & 0x20000) != 0) {
                sprites[125].drawFrame(screenGraphics, 33, 21 + 13 * cursorCol, 33, 0, 0, 0);
                sprites[125].drawFrame(screenGraphics, 9 + cursorCol, 21 + 13 * cursorCol, 33, 0, 0, 0);
            }
            if (cursorCol == 0) {
                int index;
                if (cursorX2 != 10) {
                    index = 59 + 5 * selectedCharacter + cursorSlot;
                } else {
                    if (cursorSlot == 6) {
                        index = 43;
                    } else if (cursorSlot == 0) {
                        index = 44 + selectedCharacter;
                    } else {
                        index = 45 + cursorSlot;
                    }
                }
                font.paused = 0;
                font.drawBytes(screenGraphics, getSpriteData(0, index), 25, 60, 20);
            } else {
                if (effectFlags == -1 || (effectFlags & 0x40000) != 0) {
                    // Entry indexes are relative to levelDataA[character][1]; text for character 0
                    // starts at 69, for character 1 at 134.
                    int menu = charSheetA[selectedCharacter * 6 * 2 + (cursorCol << 1)] & 0xff;
                    byte[] commandName = getSpriteData(0, (selectedCharacter == 0 ? 69 : 134) + (menu - (levelDataA[selectedCharacter][1] & 0xff)));
                    font.paused = 0;
                    font.drawBytes(screenGraphics, commandName, 25, 60, 20);
                }
                if (effectFlags == -1 || (effectFlags & 0x80000) != 0) {
                    // 16 colour swatches in two rows of eight
                    for (int i1 = 0, x1 = 0, y1 = 0; i1 < 16; i1++) {
                        if (i1 > 7) {
                            x1 = -48;
                            y1 = 7;
                        }
                        sprites[3].paused = i1;
                        sprites[3].drawFrame(screenGraphics, 0, 42 + x1 + i1 * 6, 80 + y1, 0, 0, 0);
                    }
                    int code = charSheetA[selectedCharacter * 6 * 2 + (cursorCol << 1) + 1] & 0xf;
                    int y21 = 0, x2 = 0;
                    if (code > 7) {
                        x2 = -48;
                        y21 = 7;
                    }
                    sprites[125].drawFrame(screenGraphics, 16, 42 + x2 + code * 6, 80 + (y21), 0, 0, 0);
                }
                drawBlinkPair(26, 106, 82);
            }
            if (cursorCol != 5) {
                drawBlinkIcons(64, 53, 71);
            }
        } else if (cursorX == 2) {
            if (effectFlags == -1 || (effectFlags & 0x20000) != 0) {
                font.drawBytes(screenGraphics, getSpriteData(0, 53), 34, 38, 17);
            }
            if (effectFlags == -1 || (effectFlags & 0x100000) != 0) {
                if (cursorCol == 0) {
                    screenGraphics.setColor(153);
                    screenGraphics.fillRect(24, 68, jumpHeight * 6, 7);
                    font.paused = 1;
                } else {
                    font.paused = 0;
                }
                for (int i1 = 0; i1 <= jumpHeight; i1++) {
                    Sprite.setTextRange(i1, i1 + 1);
                    font.drawBytes(screenGraphics, separatorBytes, 26 + (i1 * 6), 69, 17);
                }
                // blinking text cursor
                if ((currentTime % 1000L) < 500L && cursorCol != 2) {
                    font.paused = 0;
                    font.drawString(screenGraphics, "_", 26 + jumpHeight * 6, 69, 17);
                }
            }
        }
        if (effectFlags == -1 || (effectFlags & 0x10000) != 0) {
            int index = 182 + cursorX;
            if (cursorX == 2 && cursorCol == 2) {
                index++;
            }
            if (cursorX2 == 10) {
                index = 186;
            }
            font.paused = 0;
            font.drawWrapped(screenGraphics, getSpriteData(0, index), 0, 38, 122, 80, 30, 6);
        }

        drawTexts();
        Actor.previewActor.advanceFrame(0);
        if (Actor.previewActor.isMainFrameDone()) {
            // % 4 of a negative int is negative in Java, so absValue gives 0..3 and animations
            // 27..30.
            Actor.previewActor.setAnim(27 + absValue(random.nextInt() % 4));
        }
        Actor.previewActor.paintRelative(screenGraphics, 0, 15, 136);
        effectFlags = 1;
        int textEnd = 6, textStart = 4;
        if (cursorX == 2 && cursorCol != 2) {
            textEnd = 3;
            textStart = 1;
        } else {
            if (cursorX2 != 10) {
                textEnd = 6;
                textStart = 4;
            } else {
                textEnd = 7;
                textStart = 0;
            }
        }
        setTexts(textStart, textEnd, 0, 1);
        // scroll menus
        int scrollStep = 0;
        if (cursorX == 1) {
            // 0x404 and 0x900 give ±2 on page 1; 0x1010 and 0x2040 give ±1 on pages 0 and 1 and
            // override a ±2 set above when both are held.
            if ((pressedKeys & 0x404) != 0) {
                scrollStep = -2;
            }
            if ((pressedKeys & 0x900) != 0) {
                scrollStep = 2;
            }
        }
        if (cursorX == 0 || cursorX == 1) {
            if ((pressedKeys & 0x1010) != 0) {
                scrollStep = -1;
            }
            if ((pressedKeys & 0x2040) != 0) {
                scrollStep = 1;
            }
        }

        if ((pressedKeys & 0x10000) != 0) {
            consumeInput(1);
            if (cursorX2 == 10) {
                changeState(8, 0, 0);
            } else {
                if (cursorX == 2 && cursorCol != 2) {
                    setCursorRow(2);
                } else {
                    // A typed name is kept only when it is non-empty, does not start with 0x21
                    // (the initial byte of separatorBytes) and page 2 is shown; otherwise the
                    // character's default name is used.
                    if (separatorBytes != null && separatorBytes.length != 0 && separatorBytes[0] != 0 && separatorBytes[0] != 0x21
                            && cursorX != 0 && cursorX != 1) {
                        // jumpHeight indexes the last letter, so it is counted only when set.
                        // Example: "AB" with jumpHeight 1 on 'B' keeps 2 bytes.
                        if (separatorBytes[jumpHeight] != 0) {
                            jumpHeight++;
                        }
                        byte[] text = new byte[jumpHeight];
                        System.arraycopy(separatorBytes, 0, text, 0, jumpHeight);
                        separatorBytes = text;
                    } else {
                        separatorBytes = getSpriteData(0, 37 + selectedCharacter);
                    }
                    // Menu resources are released and references dropped before the game is reset
                    // and state 10 entered.
                    closeResource();
                    tileFlags[124] = 2;
                    rebuildSpriteLayers();
                    dialogBox = null;
                    levelDataB[0] = null;
                    levelDataB[1] = null;
                    levelDataA[0] = null;
                    levelDataA[1] = null;
                    savedSelection[0] = (byte) -1;
                    savedSelection[1] = (byte) -1;
                    setCursorRow(0);
                    stopLoader();
                    resetGame();
                    syncRecordStore(true);
                    loadLevelPalette(1);
                    changeState(10, 0, 0);
                    runSequenceStep();

                }
            }
        }
        if ((pressedKeys & 0x8000) != 0) {
            consumeInput(1);
            if (cursorX2 != 10) {
                if (cursorX == 0 && cursorCol == 0) {
                    changeState(6, 0, 0);
                } else if (cursorX == 2 && cursorCol == 0) {
                    jumpHeight = 0;
                    separatorBytes[jumpHeight] = 0;
                    setCursorRow(1);
                } else if (cursorX == 2 && cursorCol == 1) {
                    if (jumpHeight > 0) {
                        // With a letter tap still pending (actionCode nonzero), or at the last
                        // position 11 holding a letter, only the current letter is cleared and the
                        // position is kept.
                        if (actionCode == 0 && (jumpHeight != 11 || separatorBytes[jumpHeight] == 0)) {
                            jumpHeight--;
                        } else {
                            actionCode = 0;
                        }
                        separatorBytes[jumpHeight] = 0;
                    }
                } else {
                    if (cursorX == 0 || cursorX == 1) {
                        setCursorRow(cursorCol - 1);
                    } else {
                        setCursorRow(-1);
                    }
                    if (cursorCol == -1) {
                        cursorX--;
                        // Going back past row 0 lands on the last row of the previous page: row 1
                        // for page 0, row 5 for page 1.
                        setCursorRow(2 + cursorX * 4 - 1);
                        phase = 2;
                    }
                }
            }
        }
        // Once actionCode is 1 the pending letter is accepted: the position advances and is
        // cleared so the next tap starts a new letter. Capped at 11, the last index of the 12-byte
        // name buffer.
        if (actionCode == 1 && jumpHeight < 11) {
            jumpHeight++;
            separatorBytes[jumpHeight] = 0;
        }
        if (cursorX == 2 && (pressedKeys & 0x3fc) != 0 && cursorCol != 2) {
            if (cursorCol == 0) {
                jumpHeight = 0;
                separatorBytes[jumpHeight] = 0;
                setCursorRow(1);
            }
            // multi-tap text entry: each key cycles through its group of letters
            byte base = 0x41;
            int limit = 3;
            for (int i1 = 0; i1 < 8; i1++) {
                limit = 3;
                if (i1 == 5 || i1 == 7) {
                    limit = 4;
                }
                if ((pressedKeys & (4 << i1)) != 0) {
                    break;
                }
                base += limit;
            }
            // An empty position takes the group's first letter; a letter from another group moves
            // to the next position (never past index 11); the same group cycles, e.g. A, B, C, A.
            if (separatorBytes[jumpHeight] == 0) {
                separatorBytes[jumpHeight] = base;
            } else if (separatorBytes[jumpHeight] < base || separatorBytes[jumpHeight] >= base + limit) {
                if (jumpHeight < 11) {
                    jumpHeight++;
                    separatorBytes[jumpHeight] = base;
                }
            } else {
                separatorBytes[jumpHeight]++;
                if (separatorBytes[jumpHeight] >= base + limit) {
                    separatorBytes[jumpHeight] = base;
                }
            }
            actionCode = 25;
            consumeInput(1);
        } else if ((pressedKeys & 0x4020) != 0 && cursorX2 != 10) {
            consumeInput(1);
            if (cursorX == 0 || cursorX == 1) {
                setCursorRow(cursorCol + 1);
                // Page 0 has rows 0..1 and page 1 rows 0..5 (2 + cursorX * 4 rows); passing the
                // last row moves to the next page, and phase 2 redraws its background.
                if (cursorCol == 2 + cursorX * 4) {
                    cursorX++;
                    if (cursorX == 2) {
                        // The default name is copied into a 12-byte buffer with the entry position
                        // just past it; entry code below indexes 0..11, so the default must be at
                        // most 11 bytes.
                        byte[] text = getSpriteData(0, 37 + selectedCharacter);
                        jumpHeight = text.length;
                        separatorBytes = new byte[12];
                        System.arraycopy(text, 0, separatorBytes, 0, text.length);
                    }
                    // First entry to page 1 in the normal mode: slot 4 with a step of -2 makes the
                    // scroll code below move to slot (4 - 1 + slotCount) % slotCount = 3 and load
                    // that slot's commands into the sheet.
                    if (cursorX == 1 && cursorSlot == -1) {
                        cursorSlot = 4;
                        scrollStep = -2;
                    }
                    setCursorRow(0);
                    phase = 2;

                }
            }
        } else if ((pressedKeys & 0x4020) != 0 && cursorX2 == 10) {
            consumeInput(1);
            changeState(8, 0, 0);
        }
        if (scrollStep != 0) {
            consumeInput(1);
            if (cursorX == 0) {
                if (cursorCol == 0) {
                    // Parsed as (selectedCharacter + 1) & 1, so any step toggles between
                    // characters 0 and 1 regardless of direction.
                    selectedCharacter = selectedCharacter + 1 & 1;
                    Actor.previewActor.direction = selectedCharacter;
                    // Old frame ids are flagged 7 and the layers rebuilt before frameIds are
                    // overwritten, then the new ids are set up; the other scroll branches keep the
                    // same order.
                    for (int i2 = 0; i2 < 8; i2++) {
                        tileFlags[Actor.previewActor.frameIds[i2]] = 7;
                    }
                    rebuildSpriteLayers();
                    for (int i3 = 0; i3 < 8; i3++) {
                        int index = (selectedCharacter == 0 ? 6 : 74);
                        int active = 1;
                        if (i3 == 0) {
                            tileFlags[index] = 2;
                            tileParams[index] = 1;
                        } else {
                            if (i3 == 7) {
                                index = Actor.previewActor.frameIds[i3];
                                active = 1;
                            } else {
                                active = i3;
                                index = charSheetA[(selectedCharacter * 6 * 2) + ((active - 1) << 1)] & 255;
                            }
                            int flags = charSheetA[(selectedCharacter * 6 * 2) + ((active - 1) << 1) + 1];
                            Actor.previewActor.params[i3] = (byte) assignSpriteSlot(index, flags);
                        }
                        Actor.previewActor.frameIds[i3] = (short) index;
                    }
                    cursorSlot = -1;
                } else if (cursorCol == 1) {
                    for (int i4 = 0; i4 < 7; i4++) {
                        tileFlags[Actor.previewActor.frameIds[i4 + 1]] = 7;
                    }
                    rebuildSpriteLayers();
                    for (int i5 = 0; i5 < 7; i5++) {
                        tileFlags[Actor.previewActor.frameIds[i5 + 1]] = 2;
                        if (i5 != 6) {
                            int crrIconic = ((charSheetA[(selectedCharacter * 6 * 2) + (i5 << 1) + 1] & 0x70) >> 4);
                            // The step is ±1 here; adding 5 keeps the value in 0..4, e.g. 0 - 1 +
                            // 5 = 4.
                            crrIconic = (crrIconic + scrollStep + 5) % 5;
                            charSheetA[(selectedCharacter * 6 * 2) + (i5 << 1) + 1] &= ~0x70;
                            charSheetA[(selectedCharacter * 6 * 2) + (i5 << 1) + 1] |= (crrIconic << 4);
                        } else {
                            charSheetA[(selectedCharacter * 6 * 2) + (i5 << 1) + 1] = charSheetA[(selectedCharacter * 6 * 2) + 1];
                        }
                        int flags = charSheetA[(selectedCharacter * 6 * 2) + (i5 << 1) + 1];
                        Actor.previewActor.params[i5] = (byte) assignSpriteSlot(Actor.previewActor.frameIds[i5 + 1], flags);
                    }

                }

            } else if (cursorX == 1) {
                // Row 0 picks a slot and reacts only to ±2 steps; ±1 is ignored.
                if (cursorCol == 0 && (scrollStep / 2) != 0) {
                    int slotCount = levelDataB[0].length / 10;
                    if (cursorX2 == 10) {
                        slotCount++;
                        // skip slots whose bit is not set in the mask
                        do {
                            // Adding slotCount keeps the left operand non-negative when stepping
                            // back. maxItems must have at least one bit set below slotCount, or
                            // this loop does not end; with maxItems at 64 only slot 6 passes.
                            cursorSlot = (cursorSlot + (scrollStep / 2) + slotCount) % slotCount;
                        } while ((maxItems & (1 << cursorSlot)) == 0);
                        // Slot 6 maps to item 0 and slot k to item k + 1, the inverse of the
                        // mapping set in phase 1.
                        if (cursorSlot == 6) {
                            currentItem = 0;
                        } else {
                            currentItem = cursorSlot + 1;
                        }
                    } else {
                        cursorSlot = (cursorSlot + (scrollStep / 2) + slotCount) % slotCount;
                    }
                    for (int i6 = 2; i6 < 7; i6++) {
                        tileFlags[Actor.previewActor.frameIds[i6]] = 7;
                    }
                    for (int i1 = 0; i1 < 5; i1++) {
                        int cmd;
                        int iconicAttribute;
                        // In mode 10 the extra slot 6 shows the character's own sheet entries
                        // instead of level data.
                        if (cursorX2 == 10 && cursorSlot == 6) {
                            int offset = selectedCharacter * 6 * 2 + (i1 + 1) * 2;
                            cmd = charSheetA[offset] & 255;
                            iconicAttribute = charSheetA[offset + 1] & 15;
                        } else {
                            int offset = cursorSlot * 5 * 2 + i1 * 2;
                            cmd = levelDataB[selectedCharacter][offset] & 255;
                            iconicAttribute = levelDataB[selectedCharacter][offset + 1] & 15;
                        }
                        tileFlags[cmd] = 2;
                        Actor.previewActor.frameIds[i1 + 2] = (short) cmd;
                        int flags;
                        // In the normal mode the slot's commands and colours are written into the
                        // sheet; in mode 10 they are only shown and the sheet keeps its bytes.
                        if (cursorX2 != 10) {
                            charSheetA[selectedCharacter * 6 * 2 + (i1 + 1) * 2 + 1] &= ~15;
                            charSheetA[selectedCharacter * 6 * 2 + (i1 + 1) * 2 + 1] |= iconicAttribute;
                            charSheetA[selectedCharacter * 6 * 2 + (i1 + 1) * 2] = (byte) cmd;
                            flags = charSheetA[selectedCharacter * 6 * 2 + (i1 + 1) * 2 + 1];
                        } else {
                            flags = charSheetA[selectedCharacter * 6 * 2 + (i1 + 1) * 2 + 1] & ~15 | iconicAttribute;
                        }
                        Actor.previewActor.params[i1 + 2] = (byte) assignSpriteSlot(cmd, flags);
                    }
                } else if (cursorCol > 0) {
                    int offset = selectedCharacter * 6 * 2 + (cursorCol << 1);
                    if ((scrollStep / 2) != 0) {
                        tileFlags[Actor.previewActor.frameIds[cursorCol + 1]] = 7;
                        int index = charSheetA[offset] & 0xff;
                        byte flags = charSheetA[offset + 1];
                        int first = levelDataA[selectedCharacter][cursorCol] & 0xff;
                        int last = levelDataA[selectedCharacter][cursorCol + 1] & 0xff;
                        int base;
                        // step within [first, last) until an entry with a name is found
                        do {
                            base = (selectedCharacter == 0 ? 69 : 134);
                            // Wraps inside [first, last); adding last - first keeps the left
                            // operand of % non-negative. Example: first 10, last 14, index 10,
                            // step -1 gives 10 + (10 - 1 - 10 + 4) % 4 = 13. The range must hold
                            // at least one entry with text, or this loop does not end.
                            index = first + (index + scrollStep / 2 - first + last - first) % (last - first);
                        } while (getSpriteData(0, base + index - (levelDataA[selectedCharacter][1] & 0xff)).length < 1);
                        charSheetA[offset] = (byte) index;
                        Actor.previewActor.frameIds[cursorCol + 1] = (short) index;
                        Actor.previewActor.params[cursorCol + 1] = (byte) assignSpriteSlot(index, flags);
                    } else {
                        // attribute change
                        int index = charSheetA[offset] & 0xff;
                        int crr = (charSheetA[offset + 1] & 0xf);
                        // The step is ±1 here since ±2 takes the branch above; adding 16 keeps
                        // 0..15, e.g. 0 - 1 + 16 = 15.
                        crr = (crr + scrollStep + 16) % 16;
                        charSheetA[offset + 1] &= ~0x0F;
                        charSheetA[offset + 1] |= crr;
                        Actor.previewActor.params[cursorCol + 1] = (byte) assignSpriteSlot(index, charSheetA[selectedCharacter * 6 * 2 + (cursorCol << 1) + 1]);
                    }

                }
            }
            rebuildSpriteLayers();
        }
    }

    /**
     * The width is progress * 118 / max pixels, e.g. 50 of 100 gives 59; max must be nonzero.
     */
    private static void drawProgressBar(int progress, int max) {
        screenGraphics.setColor(0xff0000);
        screenGraphics.fillRect(5, 152, progress * 118 / max, 1);
    }
}
