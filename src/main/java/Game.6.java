import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
  public static Graphics screenGraphics;

  public static Image backBuffer;

  public static Graphics backBufferGraphics;

  public static boolean backBufferReady = false;

  public static Random random = new Random();

  public static int actionCode = 0;

  public static int phase = 0;

  public static long lastFrameTime;

  public static int chapterId = 0;

  public static Sprite[] sprites = new Sprite[306];

  public static byte[] byteBuffer = new byte[64];

  public static Actor cursorUnit = null;

  public static int cursorCol = 0;

  public static int cursorX2 = 0;

  public static int cursorY = 0;

  public static boolean redrawNeeded = false;

  public static int effectFlags = 0;

  public static boolean paused = false;

  public static int selectedIndex = -1;

  public static int scrollOffset = 0;

  public static int maxOffset = 0;

  public static int backgroundColor = 0;

  public static int dragCount = 0;

  public static int actionTimer = 0;

  public static byte[] cursorData = new byte[2];

  public static int cameraX = 0;

  public static int clock2 = 0;

  public static int doneMask = 0;

  public static int inDialog = 0;

  public static Sprite font = null;

  public static byte[] tileFlags = new byte[306];

  public static Actor activeActor2 = null;

  public static int currentLevel = 0;

  public static int currentSlot = 0;

  public static int currentFlags = 0;

  public static int eventFlags = 0;

  public static int changedFlags = 0;

  public static byte[] menuData = null;

  public static byte[] flagMap = null;

  public static int fadeSteps = 0;

  public static byte[] scoreData = null;

  public static Actor activeMenu = null;

  public static byte[] itemIndexMap = null;

  public static byte[][] dataBlocks = new byte[3][];

  public static int[] clock = new int[2];

  public static int bonusCount = 0;

  public static byte[] separatorBytes = {33};

  public static byte[][] labelData = null;

  public static byte[][] levelStates = (byte[][]) null;

  public static int currentLevel2 = 0;

  public static int row = 0;

  public static int busyFlag = 0;

  public static Actor dialogAnimation = null;

  public static int menuOffset = 0;

  public static int screenState = 0;

  public static int backdropType = 0;

  public static int exitMode = 0;

  public static int inputReady = 0;

  public static int[][] cameraBounds2 = new int[3][2];

  public static int pressedKeys = 0;

  public static boolean soundEnabled = true;

  private static void updateStartMenu() {
        // set to 1 once a level has been chosen
        int confirm = 0;

        sprites[137].drawFrame(screenGraphics, 0, 64, 80, 0, 0, 0);

        int selected = flagMap[currentLevel];
        if(redrawNeeded) {
            redrawNeeded = false;
        }

        if(changedFlags != 0 || fadeSteps != 0) {
            if(changedFlags != 0) {
                activeMenu.setFrame(1, 18);
            } else if(selected != flagMap[fadeSteps]) {
                activeMenu.setFrame(1, 4);
            } else {
                activeMenu.setFrame(1, 5);
            }

            activeMenu.advanceFrame(1);
        }

        for(int slot = 0; slot < 8; ++slot) {
            if((currentFlags & 1 << menuData[3 * slot]) != 0) {
                if(slot == selected) {
                    // Blinks: the frame is drawn only during the first 500 ms of each second.
                    if(lastFrameTime % 1000L < 500L) {
                        sprites[137].drawFrame(screenGraphics, 5 + slot, 64, 80, 0, 0, 0);
                    }

                    activeMenu.setFrame(0, 0);
                    activeMenu.advance();
                    activeMenu.paintRelative(screenGraphics, 0, menuData[3 * slot + 1] & 255, menuData[3 * slot + 2] & 255);
                } else {
                    sprites[137].drawFrame(screenGraphics, 1, menuData[3 * slot + 1] & 255, menuData[3 * slot + 2] & 255, 0, 0, 0);
                }

                if((changedFlags & 1 << slot) != 0) {
                    activeMenu.paintRelative(screenGraphics, 1, menuData[3 * slot + 1] & 255, menuData[3 * slot + 2] & 255);
                    // The second pass sets bit 0 of flags[1] for this call only. The value -2 is
                    // ~1, so the bit is cleared again before the next slot.
                    activeMenu.flags[1] |= 1;
                    activeMenu.paintRelative(screenGraphics, 1, menuData[3 * slot + 1] & 255, menuData[3 * slot + 2] & 255);
                    activeMenu.flags[1] &= -2;
                    // The slot's change bit stays set, and its animation keeps playing, until no
                    // action is pending and frame set 1 has finished.
                    if(actionCode == 0 && activeMenu.isFrameDone(1)) {
                        changedFlags &= ~(1 << slot);
                    }
                } else if(fadeSteps != 0 && slot == flagMap[fadeSteps]) {
                    activeMenu.paintRelative(screenGraphics, 1, menuData[3 * slot + 1] & 255, (menuData[3 * slot + 2] & 255) - 10);
                }
            }
        }

        // scoreData has 8 entries per row. The row comes from the current slot's group and the
        // column from the highlighted slot: group 2 with slot 5 reads index 21.
        menuOffset = scoreData[flagMap[currentSlot] * 8 + selected];
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 144, 128, 16);
        screenGraphics.fillRect(0, 0, 128, 16);
        font.textMode = 1;
        font.drawText(screenGraphics, getTableString(1, 137 + menuData[3 * selected]), 64, 6, 17);
        effectFlags |= 6;
        drawTexts();
        if(cursorCol == 0) {
            if((pressedKeys & 4112) != 0 || (pressedKeys & 1028) != 0) {
                consumeInput(1);

                do {
                    // Adding 8 before subtracting keeps the value non-negative, because Java's %
                    // keeps the sign of the left side: slot 0 steps back to 7, not -1. Both loops
                    // skip slots whose level bit is clear in currentFlags, so at least one of the
                    // 8 slots must be unlocked or they never end.
                    selected = (selected + 8 - 1) % 8;
                } while((currentFlags & 1 << menuData[3 * selected]) == 0);
            }

            if((pressedKeys & 8256) != 0 || (pressedKeys & 2304) != 0) {
                consumeInput(1);

                do {
                    selected = (selected + 1) % 8;
                } while((currentFlags & 1 << menuData[3 * selected]) == 0);
            }

            currentLevel = menuData[3 * selected];
            if((pressedKeys & 81952) != 0) {
                consumeInput(1);
                int count = 0;

                // Collects every unlocked entry of the 20 that belongs to the highlighted slot.
                // Each is stored as 137 plus the entry number, which is the same text id used for
                // the slot title above.
                for(int entry = 0; entry < 20; ++entry) {
                    if(flagMap[entry] == selected && (currentFlags & 1 << entry) != 0) {
                        labelData[1][count++] = (byte)(137 + entry);
                    }
                }

                // Byte 0 holds the list length and byte 1 the cursor, which starts on the first
                // entry.
                levelStates[1][0] = (byte)count;
                levelStates[1][3] = -1;
                levelStates[1][1] = 0;
                actionCode = 0;
                setMenu(1, 44, 70);
                drawProgressBar(1);
            }

            if((pressedKeys & 32768) != 0) {
                confirm = 1;
            }
            setTexts(201, 206, 1, 1);
        } else if(cursorCol == 1) {
            drawMenuPanel(screenGraphics);
            moveMenuCursor(1);
            if((pressedKeys & 81952) != 0) {
                consumeInput(6);
                actionCode = 6;
            }

            if((pressedKeys & 32768) != 0) {
                consumeInput(1);
                drawProgressBar(0);
            }

            if(actionCode == 1) {
                confirm = 1;
            }
            setTexts(201, 206, 1, 1);
        } else if(cursorCol == 2) {
            drawMessageBox();
            setTexts(200, 204, 1, 0);
        }

        if(confirm != 0) {
            if(cursorCol == 1) {
                // labelData holds 137 plus the entry number, and values above 127 come back
                // negative as a byte. For entry 3 the byte is -116; & 255 gives 140, and 140 - 137
                // gives 3 again.
                currentLevel = (labelData[1][levelStates[1][1]] & 255) - 137;
            } else {
                // Outside the submenu, confirming uses currentSlot rather than the highlighted
                // level.
                currentLevel = currentSlot;
            }

            // Level 3 is refused once clock[1] is more than 10080 ahead of clock2.
            if(currentLevel == 3 && clock[1] - clock2 > 10080) {
                selectSlot(236);
                return;
            }

            // A level whose bit is set in eventFlags cannot be entered.
            if((eventFlags & 1 << currentLevel) != 0) {
                selectSlot(234);
                return;
            }

            tileFlags[137] = 6;
            // The menu and counters are reset before changeState, so the next state starts with
            // phase 0 and no pending action.
            activeMenu = null;
            actionCode = 0;
            phase = 0;
            Actor.addEffect(1, 3, menuOffset, false);
            changeState(8, 0, 0);
        }

    }

    private static void updateRecordScreen() {
        // number of pages the current tab can be scrolled through
        int pageCount = 0;
        // Phase 0 is one-time setup; the increment keeps it from running again until phase is
        // reset.
        if(phase == 0) {
            stopLoader();
            sprites[125].drawFrame(backBufferGraphics, 17, 64, 64, 0, 0, 0);
            setMenu(12, 64, 70);
            // An odd busyFlag opens the screen on tab 1, with that tab's message already running.
            if(busyFlag % 2 == 1) {
                beginAction(243, 32, 8);
                screenState = 1;
            } else {
                screenState = 0;
            }

            row = 0;
            scrollOffset = 0;
            ++phase;
        }

        if(redrawNeeded) {
            redrawNeeded = false;
        }

        // Setting every bit lets the header draw unless drawRegionOrFlush changes effectFlags. The
        // header is also drawn when bit 16 is set, and that bit is then cleared (-65537 is
        // ~65536).
        effectFlags = -1;
        drawRegionOrFlush(0, 0, 128, 128, 0, 16);
        if(effectFlags == -1 || (effectFlags & 65536) != 0) {
            font.textMode = 1;
            font.drawText(screenGraphics, getSpriteData(1, 174 + screenState), 10, 44, 20);
            sprites[125].drawFrame(screenGraphics, 33, 17 + screenState * 14, 31, 0, 0, 0);
            sprites[125].drawFrame(screenGraphics, 18 + screenState, 17 + screenState * 14, 31, 0, 0, 0);
            effectFlags &= -65537;
        }

        drawBlinkPair(10, 118, 36);
        if(screenState < 4) {
            drawBlinkIcons(116, 54, 138);
        }

        if((screenState == 2 || screenState == 4) && Actor.cursorUnit.sprites[0].data != null) {
            sprites[125].drawFrame(screenGraphics, 37, 8, 57, 0, 0, 0);
            activeActor2 = Actor.cursorUnit;
            Actor.cursorUnit.sprites[0].drawFrame(screenGraphics, 0, 22, 100, 0, 0, 0);
        }

        if(screenState == 1) {
            dialogAnimation.timer = 15;
            calculateDamage(cursorData[1], 60, 66, true, false);
            sprites[125].drawFrame(screenGraphics, 26, 64, 65, 0, 0, 0);

            try {
                font.textMode = 0;
                // If wrapped text throws, the exception is dropped and maxOffset keeps its
                // previous value.
                maxOffset = font.drawWrappedText(screenGraphics, getSpriteData(4 + cameraX, cursorData[0]), scrollOffset, 10, 70, 100, 72, 20);
            } catch (Exception e) {
            }
        } else if(screenState == 2) {
            pageCount = 2;

            for(int line = 0; line < 6; ++line) {
                int entry;
                // Eleven entries (0 to 10), six per page: page 0 shows 0 to 5 and page 1 shows 6
                // to 10, which matches pageCount 2.
                if((entry = row * 6 + line) <= 10) {
                    Actor.drawCard(entry, 0, 0, 39, 50 + line * 15, dataBlocks[0][entry], -1, 0);
                }
            }
        } else if(screenState == 3) {
            pageCount = 7;
            int offset = 0;
            int column = 0;

            do {
                int item;
                if(row == 6) {
                    if(column == 0) {
                        item = 34;
                    } else {
                        item = 32;
                    }
                } else {
                    // Rows 0 to 5 list 5 items each from item 2 on. Row 6 holds only items 34 and
                    // 32, and the loop breaks after the second.
                    item = 2 + row * 5 + column;
                }

                // An item that is the mapped entry for its cost takes 40 pixels, others 13. The
                // offset grows before drawing, so the first item already sits below 50. The loop
                // stops once the offset passes 95.
                if(item == itemIndexMap[getLevelCost(item) - 1]) {
                    offset += 40;
                } else {
                    offset += 13;
                }

                dialogAnimation.timer = 15;
                calculateDamage(item, 60, 50 + offset, true, true);
                if(row == 6 && column == 1) {
                    break;
                }

                ++column;
            } while(offset <= 95);
        } else if(screenState == 4) {
            pageCount = 1;

            for(int line = 0; line < 6; ++line) {
                int entry;
                // Entries start at 1, so the single page shows entries 1 to 6.
                if((entry = row * 6 + line + 1) < 7) {
                    Actor.drawCard(entry, 2, 0, 39, 50 + line * 15, dataBlocks[2][entry], -1, 0);
                }
            }
        } else if(screenState == 5) {
            sprites[125].drawFrame(screenGraphics, 39, 64, 80, 0, 0, 0);
            font.textMode = 0;
            font.drawText(screenGraphics, separatorBytes, 83, 56, 24);
            font.textMode = 1;
            font.drawText(screenGraphics, getSpriteData(1, 193), 10, 69, 20);
            font.drawText(screenGraphics, getSpriteData(1, 191), 110, 69, 24);
            font.textMode = 0;

            for(int line = 0; line < 5; ++line) {
                font.drawText(screenGraphics, getSpriteData(1, 195 + line), 10, 79 + line * 12, 20);
                int level = cameraX;
                // Chapter value 6 counts as 5 when bonusCount is 1.
                if(cameraX == 6 && bonusCount == 1) {
                    level = 5;
                }

                // Lines 0 to level - 2 are lit: with level 4, lines 0 to 2 blink and the rest show
                // the plain frame. Nothing is lit once backgroundColor reaches 140.
                if(level - 2 >= line && backgroundColor < 140) {
                    if(lastFrameTime % 1000L < 500L) {
                        sprites[125].drawFrame(screenGraphics, 40, 83, 76 + line * 12, 0, 0, 0);
                    }

                    sprites[125].drawFrame(screenGraphics, 45, 83, 76 + line * 12, 0, 0, 0);
                } else {
                    sprites[125].drawFrame(screenGraphics, 46, 83, 76 + line * 12, 0, 0, 0);
                }
            }
        } else if(screenState == 6) {
            for(int line = 0; line < 3; ++line) {
                sprites[125].drawFrame(screenGraphics, 41, 64, 55 + line * 30, 0, 0, 0);
                sprites[125].drawFrame(screenGraphics, 42, 15, 68 + line * 30, 0, 0, 0);
                sprites[125].drawFrame(screenGraphics, 42, 66, 68 + line * 30, 0, 0, 0);
                int labelId;
                int recordIndex;
                String amountText;
                String countText;
                if(line == 0) {
                    // bonusCount swaps the order of records 1 and 2; the last row always shows
                    // record 0.
                    labelId = bonusCount == 0?153:149;
                    recordIndex = bonusCount == 0?1:2;
                } else if(line == 1) {
                    labelId = bonusCount == 0?149:153;
                    recordIndex = bonusCount == 0?2:1;
                } else {
                    labelId = 226;
                    recordIndex = 0;
                }

                font.textMode = 0;
                font.drawText(screenGraphics, getSpriteData(1, labelId), 64, 55 + line * 30 + 3, 17);
                // A zero amount marks an empty record and shows ??? for both fields. Chapter 1
                // places the $ after the number.
                if(cameraBounds2[recordIndex][0] != 0) {
                    if(chapterId != 1) {
                        amountText = "$ " + Actor.formatNumber(cameraBounds2[recordIndex][0]);
                    } else {
                        amountText = Actor.formatNumber(cameraBounds2[recordIndex][0]) + " $";
                    }

                    countText = "" + cameraBounds2[recordIndex][1];
                } else {
                    if(chapterId != 1) {
                        amountText = "$ ???";
                    } else {
                        amountText = "??? $";
                    }

                    countText = "???";
                }

                font.drawText(screenGraphics, amountText, 58, 68 + line * 30 + 3, 24);
                font.drawText(screenGraphics, countText, 100, 68 + line * 30 + 3, 24);
                sprites[124].drawFrame(screenGraphics, 164, 102, 68 + line * 30 + 2, 0, 0, 0);
            }
        } else if(screenState == 0) {
            drawMenuItems(screenGraphics, 17, 10, 1, 125, 0, false, 1, 0);
        }

        effectFlags = 786438;
        dialogAnimation.update();
        if(inputReady != 1) {
            // Each tab s owns two bits of busyFlag: bit 2s+1 marks its message as started and bit
            // 2s+2 as finished. For tab 3 these are bits 7 and 8. While started and not finished,
            // input goes to the message instead of the tabs.
            if((busyFlag & 1 << (screenState << 1) + 1) != 0 && (busyFlag & 1 << (screenState << 1) + 2) == 0) {
                setTexts(200, 204, 1, inDialog == 0 && backdropType == 0?0:1);
            } else if(screenState == 0) {
                setTexts(201, 206, 1, 0);
            } else {
                setTexts(201, 200, 1, 0);
            }

            drawTexts();
            if((busyFlag & 1 << (screenState << 1) + 1) != 0 && (busyFlag & 1 << (screenState << 1) + 2) == 0) {
                if(handleMenuInput() == -1) {
                    // The finished bit keeps this tab's message from starting again.
                    busyFlag |= 1 << (screenState << 1) + 2;
                    selectedIndex = 0;
                } else {
                    drawCounter(1, selectedIndex);
                }
            } else {
                if(screenState != 0) {
                    if((pressedKeys & 1028) != 0) {
                        consumeInput(1);
                        --row;
                        if(row < 0) {
                            row = 0;
                        }

                        scrollOffset = 0;
                    }

                    if((pressedKeys & 2304) != 0) {
                        consumeInput(1);
                        ++row;
                        // row is clamped to 0 .. pageCount - 1. Tab 1 has pageCount 0, so row
                        // becomes -1 there.
                        if(row >= pageCount) {
                            row = pageCount - 1;
                        }

                        if(maxOffset > scrollOffset) {
                            scrollOffset = maxOffset;
                        }
                    }
                } else {
                    moveMenuCursor(1);
                    if((pressedKeys & 81952) != 0) {
                        consumeInput(6);
                        actionCode = 6;
                    }

                    if(actionCode == 1) {
                        switch(labelData[currentLevel2][levelStates[currentLevel2][1]] & 255) {
                            case 181:
                                soundEnabled = !soundEnabled;
                                if(!soundEnabled) {
                                    stopLoader();
                                } else {
                                    playAnimation(28);
                                }
                                break;
                            case 184:
                                effectFlags = 524288;
                                dialogAnimation.update();
                                setPendingTarget(248, 1);
                                break;
                            case 185:
                                effectFlags = 524288;
                                dialogAnimation.update();
                                setPendingTarget(247, 1);
                        }

                        actionCode = 0;
                    }
                }

                if((pressedKeys & 4112) != 0) {
                    consumeInput(1);
                    --screenState;
                    row = 0;
                    // Tabs wrap around in both directions over 0 to 6, and each change returns to
                    // the first page.
                    if(screenState < 0) {
                        screenState = 6;
                    }
                }

                if((pressedKeys & 8256) != 0) {
                    consumeInput(1);
                    ++screenState;
                    row = 0;
                    if(screenState > 6) {
                        screenState = 0;
                    }
                }

                // Only tabs 1 to 4 have a message, and only when busyFlag is nonzero. Tab s uses
                // action 243 + s - 1, so tab 3 uses 245; the tab 1 message at setup uses 243 for
                // the same reason.
                if(screenState > 0 && screenState < 5 && busyFlag != 0 && (busyFlag & 1 << (screenState << 1) + 2) == 0) {
                    busyFlag |= 1 << 1 + (screenState << 1);
                    beginAction(243 + screenState - 1, 32, 8);
                }

                if((pressedKeys & 32768) != 0) {
                    consumeInput(1);
                    screenGraphics.setColor(0);
                    // Clears the full 128x160 screen before returning to the state saved in
                    // cursorX2. Resetting busyFlag lets the tab messages run again on the next
                    // visit.
                    screenGraphics.fillRect(0, 0, 128, 160);
                    changeState(cursorX2, 0, 0);
                    backBufferReady = true;
                    busyFlag = 0;
                    maxOffset = 0;
                    scrollOffset = 0;
                    actionTimer = 1;
                }
            }
        } else {
            handleSelection();
        }

        // Entries 185 and 184 leave this screen for state 0 or 6 once exitMode reaches 2. exitMode
        // is zeroed on every frame that either entry is highlighted, whatever its value.
        if((labelData[currentLevel2][levelStates[currentLevel2][1]] & 255) == 185) {
            if(exitMode == 2) {
                changeState(0, 0, 0);
            }

            exitMode = 0;
            return;
        }

        if((labelData[currentLevel2][levelStates[currentLevel2][1]] & 255) == 184) {
            if(exitMode == 2) {
                changeState(6, 0, 0);
            }

            exitMode = 0;
        }

    }
}
