import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game
extends Canvas
implements Runnable {
    public static Graphics screenGraphics;
    public static boolean backBufferReady;
    public static Random random = new Random();
    public static int actionCode;
    public static int phase;
    public static long lastFrameTime;
    public static long frameDuration;
    public static int keyHeld;
    public static int chapterId;
    public static Sprite[] sprites = new Sprite[306];
    public static byte[] flagsB = new byte[64];
    public static byte[] byteBuffer = new byte[64];
    public static int frameIndex;
    public static int menuIndex;
    public static Actor currentAnimation = null;
    public static Actor currentMenu = null;
    public static int cursorX;
    public static int cursorCol;
    public static int cursorX2;
    public static int cursorY;
    public static boolean inputLocked;
    public static boolean redrawNeeded;
    public static int effectFlags;
    public static boolean paused;
    public static int selectedIndex = -1;
    public static int commandType;
    public static int scrollOffset;
    public static int maxOffset;
    public static int currentSlot2;
    public static int backgroundColor;
    public static int currentScript;
    public static int dragCount;
    public static int actionTimer;
    public static byte[] cursorData = new byte[2];
    public static short[] timers = new short[6];
    public static short[] counters = new short[4];
    public static byte[] entityStates = new byte[20];
    public static int menuState;
    public static int cameraX;
    public static int cameraY;
    public static int clock2;
    public static int inDialog;
    public static Sprite font;
    public static int assignmentCount;
    public static int currentLevel;
    public static byte[][] dataTableC;
    public static byte[] cursorPos = new byte[2];
    public static int currentFlags;
    public static int eventFlags;
    public static int changedFlags;
    public static int fadeSteps;
    public static byte[] itemIndexMap;
    public static Actor[] actors = new Actor[47];
    public static short[][] entityRecords = new short[47][3];
    public static boolean levelCleared;
    public static int[][] cameraBounds = new int[4][4];
    public static byte[][] dataBlocks = new byte[3][];
    public static int[] clock = new int[2];
    public static int bonusCount = 0;
    public static byte[][] levelStates;
    public static int currentLevel2;
    public static int busyFlag;
    public static int dirtyCount;
    public static Actor dialogAnimation;
    public static int bonus;
    public static int backdropType;
    public static int overlayIndex;
    public static int overlayBank;
    public static int[] savedPos = new int[2];
    public static int bossPhase;
    public static int[][] gridCells;
    public static final int[] palette = new int[]{16777215, 0xFF0000, 16776960, 16711935};
    public static int pressedKeys;

    private static void updateGame() {
        int tickedThisFrame = 0;
        dirtyCount = 0;
        if (redrawNeeded) {
            Game.changeState(12, 0, 0);
            redrawNeeded = false;
            return;
        }
        if (cursorX2 == 12 && (cursorCol == 1 || cursorCol == 3)) {
            Actor.cursorUnit.selectTarget(Actor.cursorUnit.xs[0], Actor.cursorUnit.ys[0]);
            Game.drawProgressBar(0);
        }
        if (cursorCol == 0) {
            boolean secondElapsed = false;
            int elapsed;
            // Only frame gaps under 1000 ms are added to the accumulator, so a long stall adds
            // nothing instead of firing a burst of one-second ticks.
            if ((elapsed = (int)(lastFrameTime - frameDuration)) < 1000) {
                keyHeld += elapsed;
            }
            if (keyHeld > 1000) {
                if (actionTimer > 0) {
                    --actionTimer;
                }
                if (timers[3] > 0) {
                    --timers[3];
                }
                // timers[4] counts whole seconds. When it reaches 1 it starts the 8-second display
                // run in timers[3] and raises flag 0x20000, which the overlay code further down
                // acts on.
                if (timers[4] > 0) {
                    if (timers[4] == 1) {
                        timers[3] = 8;
                        effectFlags |= 0x20000;
                    }
                    --timers[4];
                }
                // Subtracting 1000 rather than zeroing keeps the leftover milliseconds. Because
                // each gap is under 1000, keyHeld stays below 2000 and at most one tick fires per
                // frame.
                keyHeld -= 1000;
                secondElapsed = true;
            }
            if (inDialog == 0) {
                if (secondElapsed) {
                    dialogAnimation.onTick();
                    tickedThisFrame = 1;
                }
                // Skipped on a frame that ran the one-second tick, so the tick and this key action
                // never happen in the same frame.
                if ((pressedKeys & 0x10000) != 0 && currentFlags != 0 && tickedThisFrame == 0) {
                    Game.changeState(9, 0, 0);
                    Game.consumeInput(1);
                }
            }
        }
        if ((pressedKeys & 0x8000) != 0 && tickedThisFrame == 0 && (cursorCol == 0 || cursorCol == 4)) {
            Game.stopLoader();
            Game.changeState(12, 0, 0);
            Game.consumeInput(1);
        }
        // Runs only on a tick frame, when the state byte of the current level is -1.
        if (tickedThisFrame != 0 && entityStates[currentLevel] == -1) {
            Game.resetAnimation(3);
            Game.updateDayNightFlags();
        }
        if (inDialog != 0 && cursorCol != 4) {
            Game.runSequenceStep();
        }
        for (Actor actor = currentAnimation; actor != null; actor = actor.nextUnit) {
            if (cursorCol == 0) {
                actor.update();
                continue;
            } else {
                // Outside column 0, only actors whose first animation id is 4, 6, 10 or 12 pick a
                // command. All other actors are frozen.
                if (actor.animIds[0] != 4 && actor.animIds[0] != 6 && actor.animIds[0] != 10 && actor.animIds[0] != 12) continue;
                actor.chooseCommand(0);
                continue;
            }
        }
        if (cursorCol == 0) {
            Game.easeCamera();
        }
        Game.scrollCamera();
        Game.updateEntities();
        // Matching scripts run at most once per second tick. They are held back while busy, during
        // boss phases 12 and 13, or while the cursor unit is not in state 0.
        if (tickedThisFrame != 0 && busyFlag == 0 && bossPhase != 12 && bossPhase != 13 && Actor.cursorUnit.state == 0) {
            Game.runMatchingScript(1);
        }
        // Everything below draws the play screen, so it runs only in state 10.
        if (cursorX != 10) {
            return;
        }
        if (backdropType != 0 && backdropType != 6) {
            Game.drawMainMenu();
        } else {
            // The viewport starts 16 px down the screen. Its width and height come from
            // cameraBounds[1], and the source offset is cameraBounds[1] minus cameraBounds[2].
            Game.drawRegionOrFlush(cameraBounds[1][0] - cameraBounds[2][0], cameraBounds[1][1] - cameraBounds[2][1], cameraBounds[1][2] - cameraBounds[1][0], cameraBounds[1][3] - cameraBounds[1][1], 0, 16);
            screenGraphics.setClip(0, 16, cameraBounds[1][2] - cameraBounds[1][0], cameraBounds[1][3] - cameraBounds[1][1]);
            if (cursorCol == 0) {
                for (Actor actor = currentAnimation; actor != null; actor = actor.nextUnit) {
                    // The primarySlot pass is drawn before the tile layer and the secondarySlot
                    // pass after it, so secondary parts appear over the tiles.
                    actor.paint(screenGraphics, actor.primarySlot, 0 - cameraBounds[1][0], 16 - cameraBounds[1][1]);
                }
            }
            Game.drawTileLayer(screenGraphics, 0, 16);
            if (cursorCol == 0) {
                for (Actor actor = currentAnimation; actor != null; actor = actor.nextUnit) {
                    actor.paint(screenGraphics, actor.secondarySlot, 0 - cameraBounds[1][0], 16 - cameraBounds[1][1]);
                }
            }
            if (cursorPos[0] == currentLevel && cursorCol == 0 && inDialog == 0 && Actor.cursorUnit.state != 2 && bossPhase != 13 && bossPhase != 12) {
                int frameId = 4;
                if (Actor.actionIndex == cursorPos[1]) {
                    frameId = 5;
                }
                dialogAnimation.setFrame(dialogAnimation.entryCount - 1, frameId);
                dialogAnimation.advanceFrame(dialogAnimation.entryCount - 1);
                // Bit 4 is cleared on the last entry only while it is painted here, and set again
                // right after.
                dialogAnimation.flags[dialogAnimation.entryCount - 1] = (byte)(dialogAnimation.flags[dialogAnimation.entryCount - 1] & 0xFFFFFFFB);
                // The table stores half-scale coordinates. For example, a byte of 30 gives x 60,
                // and a byte of 20 gives y 40 + 16 = 56.
                dialogAnimation.paintRelative(screenGraphics, dialogAnimation.entryCount - 1, (dataTableC[cursorPos[1]][2] & 0xFF) << 1, ((dataTableC[cursorPos[1]][3] & 0xFF) << 1) + 16);
                dialogAnimation.flags[dialogAnimation.entryCount - 1] = (byte)(dialogAnimation.flags[dialogAnimation.entryCount - 1] | 4);
            }
            if (backdropType == 6) {
                Game.drawMainMenu();
            }
            Game.drawTransition(0);
            // Restores the full 128x160 clip after the viewport clip set above.
            screenGraphics.setClip(0, 0, 128, 160);
        }
        switch (cursorCol) {
            case 1: {
                if (currentLevel2 != 2) {
                    Game.drawBackground(screenGraphics);
                    Game.drawClockMenu(screenGraphics);
                    Game.moveMenuCursor(1);
                    // 0x14020 is the union of 0x10000, 0x4000 and 0x20, the same confirm keys that
                    // drawMessageBox and handleMenuInput test.
                    if ((pressedKeys & 0x14020) != 0) {
                        Game.consumeInput(6);
                        actionCode = 6;
                    }
                    if (actionCode == 1) {
                        // If clock[0] plus bonus is negative, message 232 is shown in column 2
                        // instead of starting the action.
                        if (clock[0] + bonus < 0) {
                            Game.selectSlot(232);
                        } else {
                            Actor.actionSlot = Game.currentLevel2;
                            Actor.cursorUnit.state = 3;
                            Actor.cursorUnit.timer = 10;
                            Game.drawProgressBar(0);
                        }
                    }
                    if ((pressedKeys & 0x8000) != 0) {
                        Game.setMenu(2, 0, 0);
                        Game.consumeInput(1);
                    }
                } else {
                    Game.drawBackground(screenGraphics);
                    Game.moveMenuCursor(1);
                    Game.moveMenuCursor(2);
                    if ((pressedKeys & 0x14020) != 0) {
                        Game.consumeInput(6);
                        actionCode = 6;
                    }
                    if (actionCode == 1) {
                        // Menu id 9 is a special case. Bit 0x10 of levelStates[9][3] is set or
                        // cleared first, and when it is cleared, a value of 4 in levelStates[9][1]
                        // drops to 3.
                        if (3 + levelStates[currentLevel2][1] == 9) {
                            if (dataBlocks[0][11] != 0 && Actor.focusUnit.unitId != 12) {
                                levelStates[9][3] = (byte)(levelStates[9][3] | 0x10);
                            } else {
                                levelStates[9][3] = (byte)(levelStates[9][3] & 0xFFFFFFEF);
                                if (levelStates[9][1] == 4) {
                                    levelStates[9][1] = 3;
                                }
                            }
                        }
                        Game.setMenu(3 + levelStates[Game.currentLevel2][1], 56, 35);
                    }
                    if ((pressedKeys & 0x8000) != 0) {
                        Actor.cursorUnit.selectTarget(Actor.cursorUnit.xs[0], Actor.cursorUnit.ys[0]);
                        Game.drawProgressBar(0);
                        Game.consumeInput(1);
                    }
                }
                Game.setTexts(201, 206, 1, 0);
                break;
            }
            case 2: {
                Game.drawMessageBox();
                Game.setTexts(200, 204, 1, 0);
                break;
            }
            case 3: {
                Game.drawMenuPanel(screenGraphics);
                Game.moveMenuCursor(1);
                if ((pressedKeys & 0x14020) != 0) {
                    Game.consumeInput(6);
                    actionCode = 6;
                }
                if (actionCode == 1) {
                    // The target byte sits after actionOffset in the row for actionIndex, shifted
                    // by the current menu choice. It is masked to 0..255.
                    int target = dataTableC[Actor.actionIndex][Actor.actionOffset + 1 + levelStates[Game.currentLevel2][1]] & 0xFF;
                    Game.drawProgressBar(0);
                    Actor.cursorUnit.beginAction(target);
                }
                if ((pressedKeys & 0x8000) != 0) {
                    Actor.cursorUnit.selectTarget(Actor.cursorUnit.xs[0], Actor.cursorUnit.ys[0]);
                    Game.drawProgressBar(0);
                    Game.consumeInput(1);
                }
                Game.setTexts(201, 206, 1, 0);
                break;
            }
            case 4: {
                // Returns -1 only on a confirm press while maxOffset is -1. Any other confirm
                // press pages the text by jumping scrollOffset to maxOffset.
                if (Game.handleMenuInput() == -1) {
                    Game.drawProgressBar(0);
                    if (commandType == 1) {
                        Game.restoreFromSave();
                    } else if (commandType == 3) {
                        if (currentSlot2 >= 0 && levelCleared) {
                            cursorData[0] = (byte)selectedIndex;
                            cursorData[1] = (byte)currentSlot2;
                            levelCleared = false;
                        }
                    } else if (commandType == 2) {
                        Game.runScriptCommands();
                        if (currentSlot2 >= 0) {
                            if (counters[3] == 2) {
                                entityRecords[Game.currentSlot2][0] = (short)selectedIndex;
                                entityRecords[Game.currentSlot2][1] = counters[1];
                                entityRecords[Game.currentSlot2][2] = counters[2];
                                counters[3] = 0;
                                cursorData[0] = (byte)selectedIndex;
                                cursorData[1] = (byte)currentSlot2;
                                // Once the record is stored, all six timers are zeroed, which also
                                // stops any running message cycle.
                                for (int i = 0; i < timers.length; ++i) {
                                    timers[i] = 0;
                                }
                            } else {
                                short[] record = entityRecords[Game.currentSlot2];
                                entityRecords[Game.currentSlot2][2] = 0;
                                record[1] = 0;
                            }
                            // This sets timers[4] to 2 with timers[3] already at 8. After two
                            // second ticks timers[4] hits 1, which reloads timers[3] to 8 and sets
                            // 0x20000, so the message for selectedIndex appears about two seconds
                            // later.
                            if (timers[0] == 2) {
                                timers[5] = (short)selectedIndex;
                                timers[0] = 0;
                                timers[3] = 8;
                                timers[4] = 2;
                            }
                            if (levelCleared) {
                                cursorData[0] = (byte)selectedIndex;
                                cursorData[1] = (byte)currentSlot2;
                                levelCleared = false;
                            }
                        }
                    } else if (commandType == 5) {
                        Game.setTexts(200, 200, 1, 0);
                        Game.drawProgressBar(1);
                        Game.setMenu(2, 0, 0);
                    }
                    // Both values are reset after any command result, including command types not
                    // handled above.
                    selectedIndex = 0;
                    currentSlot2 = 0;
                } else {
                    if (commandType == 5 || commandType == 6) {
                        Game.drawCounter(2, selectedIndex);
                    } else if (commandType == 7) {
                        Game.drawCounter(1, selectedIndex);
                    } else {
                        Game.drawCounter(4 + cameraX, selectedIndex);
                    }
                    Actor.actionReady = false;
                }
                Game.setTexts(208, 204, 1, inDialog != 0 || Game.backdropType != 0 ? 1 : 0);
                break;
            }
        }
        if (cursorCol == 0 && inDialog == 0) {
            if (Actor.focusUnit != null && Actor.focusUnit.state == 4 && Actor.cursorUnit.state != 3 && Game.backdropType == 0) {
                // The info box goes to y 43 when the focus unit is more than 86 px down the view,
                // and to y 139 otherwise.
                int infoY = Actor.focusUnit.ys[0] - cameraBounds[1][1] > 86 ? 43 : 139;
                Game.calculateDamage(Actor.focusUnit.unitId, 64, infoY, false, true);
            } else if ((effectFlags & 0x20000) != 0) {
                // Display cycle driven by timers[3]: values 8 and 7 play animation 19, values 6
                // down to 1 show the message for timers[5], and 0 clears the flag and sets
                // timers[4] to 60 for the next run.
                if (timers[3] >= 7) {
                    Game.playAnimation(19);
                } else if (timers[3] == 0) {
                    timers[4] = 60;
                    effectFlags &= 0xFFFDFFFF;
                } else {
                    sprites[124].draw(screenGraphics, 56, 64, 131, 0, 0, 0);
                    font.textMode = 0;
                    Sprite.setFontOffset(timers[1], timers[2]);
                    font.drawText(screenGraphics, Game.getSpriteData(4 + cameraX, timers[5]), 64, 131, 17);
                }
            }
        }
        // drawProgressBar stores the previous column in cursorY, so a nonzero value here means we
        // just came back to column 0 from another column.
        if (cursorCol == 0 && cursorY != 0) {
            Game.setTexts(200, 200, 1, 0);
            effectFlags |= 0x180000;
            cursorY = 0;
        }
        // cursorX2 differs from 10 only on the first frame after entering state 10. These flags
        // are set once, and cursorX2 is then marked as 10.
        if (cursorX == 10 && cursorX2 != 10) {
            effectFlags |= 0xC0000;
            if (cursorCol == 0) {
                effectFlags |= 0x100000;
            }
            cursorX2 = 10;
        }
        if (busyFlag != 0 && cursorCol == 0) {
            effectFlags |= 0x1C0000;
        }
        if (inDialog != 0) {
            if (Actor.pendingCount == 0) {
                if (cursorCol == 4) {
                    Game.setTexts(208, 204, 1, 1);
                } else {
                    Game.setTexts(208, 200, 1, 1);
                }
            } else {
                effectFlags |= 0x1C0000;
            }
        } else if (Actor.pendingCount > 0) {
            Game.setTexts(200, 200, 1, 1);
            effectFlags |= 0x1C0000;
        } else if (cursorCol == 0 && (effectFlags & 0x100000) == 0) {
            // Flag 0x1000000 is set only when 0x100000 was not raised earlier this frame.
            effectFlags |= 0x1000000;
        }
        if (cursorCol == 0 && (bossPhase == 12 || bossPhase == 13)) {
            effectFlags |= 0x1C0000;
        }
        if (inDialog != 0 && Actor.pendingCount == 0) {
            if (cursorCol != 4) {
                Game.font.textMode = 1;
                Game.font.drawText(Game.screenGraphics, new StringBuffer().append("0: ").append(Game.getTableString(1, 205)).toString(), 64, 150, 17);
            } else {
                effectFlags |= 0x80006;
            }
        }
        dialogAnimation.update();
        Game.drawTexts();
        Game.drawTransition(1);
        // Once actionTimer has counted down to 0 while script 147 is current, the game switches to
        // state 18.
        if (actionTimer == 0 && currentScript == 147) {
            Game.changeState(18, 0, 0);
        }
    }

    /**
     * cameraY holds the message id that drawMessageBox shows once column 2 is active.
     */
    public static void selectSlot(int n) {
        Game.cameraY = n;
        Game.setTexts(200, 200, 1, 0);
        Game.drawProgressBar(2);
    }

    private static void drawMessageBox() {
        Game.sprites[124].draw(Game.screenGraphics, 40, 64, 80, 0, 0, 0);
        Game.font.drawText(Game.screenGraphics, Game.getSpriteData(1, cameraY), 0, 64, 80, 118, 30, 3);
        if ((Game.pressedKeys & 0x4020) != 0 || (Game.pressedKeys & 0x10000) != 0) {
            Game.consumeInput(1);
            Game.drawProgressBar(0);
        }
    }

    private static int handleMenuInput() {
        if ((pressedKeys & 0x4020) != 0 || (pressedKeys & 0x10000) != 0) {
            Game.consumeInput(1);
            if (maxOffset == -1) {
                maxOffset = 0;
                Game.scrollOffset = 0;
                return -1;
            }
            Game.scrollOffset = maxOffset;
        }
        return 0;
    }

    private static void drawCounter(int flag, int index) {
        Game.sprites[124].draw(Game.screenGraphics, 40, 64, 126, 0, 0, 0);
        Game.font.textMode = 0;
        if (commandType == 4) {
            Sprite.setFontOffset(counters[1], counters[2]);
        }
        maxOffset = Game.font.drawText(Game.screenGraphics, Game.getSpriteData(flag, index), scrollOffset, 5, 113, 118, 30, 20);
        Game.dialogAnimation.timer = 15;
        // Alternates between frame 124 and 125 every 500 ms. For example, at time % 1000 = 700 the
        // offset is 1.
        Game.sprites[125].draw(Game.screenGraphics, 27, 124 + (int)(Game.lastFrameTime % 1000L / 500L), 138, 1, 0, 0);
        Game.calculateDamage(Game.currentSlot2, 64, 110, false, true);
    }

    /**
     * This always returns 0. The unit's count is drawn with an optional rank icon and a scrolling
     * line of text.
     */
    private static int calculateDamage(int unitId, int drawX, int drawY, boolean showLarge, boolean showDetail) {
        int iconIndex = -1;
        int rankIndex = -1;
        int xOffset = showLarge ? 8 : 0;
        int actOffset = showLarge ? 22 : 0;
        int offset = showLarge ? -11 : 0;
        int starCount = Game.getStarCount(unitId);
        int lookupCount = starCount;
        int rawCount = starCount;
        // rawCount equals starCount, so this catches 33 and 35. Both are looked up as the value
        // one below.
        if (starCount == 33 || rawCount == 35) {
            --lookupCount;
        }
        if (lookupCount > 1) {
            // The rank must be below 9 and must map back to the same value in itemIndexMap;
            // otherwise no icon is chosen.
            if ((rankIndex = Game.getLevelCost(lookupCount) - 1) < 9) {
                if (lookupCount == Game.itemIndexMap[rankIndex]) {
                    iconIndex = rankIndex;
                    // With bonusCount of 1, value 32 uses the next icon and value 34 uses the
                    // previous one.
                    if (lookupCount == 32 && bonusCount == 1) {
                        ++iconIndex;
                    }
                    if (lookupCount == 34 && bonusCount == 1) {
                        --iconIndex;
                    }
                }
            } else {
                rankIndex = -1;
            }
        }
        if (starCount > 1) {
            int frameVariant;
            // per-value bit masks choose between two frame variants
            if (starCount < 32) {
                frameVariant = -131056574 >> starCount & 1;
            } else {
                frameVariant = 22534 >> starCount - 32 & 1;
            }
            Game.sprites[124].draw(Game.screenGraphics, 42 + frameVariant, drawX - xOffset, drawY, 0, 0, 0);
            Actor.drawHpBar(starCount, drawX + 59, drawY - 12, xOffset);
            Game.font.textMode = 0;
            if (dialogAnimation.timer > 2) {
                if (showLarge) {
                    Game.font.drawText(Game.screenGraphics, Game.getSpriteData(2, 0 + starCount), drawX + (!showDetail || iconIndex < 0 ? -32 : -32) - xOffset, drawY - 10, 20);
                } else {
                    Game.font.drawText(Game.screenGraphics, Game.getSpriteData(2, 0 + starCount), drawX + 19, drawY - 10, 24);
                }
            } else if (Actor.focusUnit != null && Actor.focusUnit.state == 4) {
                byte[] scrollText = Game.getSpriteData(2, 48 + starCount - 2);
                if (dialogAnimation.timer == 0) {
                    ++dialogAnimation.extraCount;
                    // The text shifts 6 px left per step and wraps to the start after its length
                    // plus 7 steps.
                    if (dialogAnimation.extraCount >= scrollText.length + 7) {
                        dialogAnimation.extraCount = 0;
                    }
                    dialogAnimation.timer = 2;
                }
                int clipExtra = 0;
                // When no rank icon is drawn (rank outside 0..5), the clip is 13 px wider to use
                // the free space.
                if (rankIndex < 0 || rankIndex > 5) {
                    clipExtra = 13;
                }
                Game.screenGraphics.setClip(drawX + 19 - 45 - clipExtra, drawY - 10, 45 + clipExtra, 6);
                Game.font.drawText(Game.screenGraphics, scrollText, drawX + 19 - dialogAnimation.extraCount * 6, drawY - 10, 20);
                // Resets the clip that was narrowed for the scrolling text.
                Game.screenGraphics.setClip(0, 0, 128, 160);
            }
            if (rankIndex >= 0 && rankIndex <= 5) {
                if (!showLarge) {
                    Game.sprites[124].draw(Game.screenGraphics, 34 + rankIndex, drawX - 38 - xOffset, drawY - 14, 0, 0, 0);
                } else if (showDetail && iconIndex >= 0) {
                    Game.sprites[124].draw(Game.screenGraphics, 157, drawX + 43 - xOffset, drawY - 32, 0, 0, 0);
                    Game.sprites[124].draw(Game.screenGraphics, 34 + rankIndex, drawX + 43 - xOffset, drawY - 32, 0, 0, 0);
                    Game.font.textMode = 0;
                    Game.font.drawText(Game.screenGraphics, Game.getSpriteData(1, 168 + rankIndex), drawX + 43 - xOffset - 1, drawY - 28, 24);
                }
            }
            if (showLarge) {
                if (showDetail && iconIndex >= 0) {
                    Game.sprites[125].draw(Game.screenGraphics, 7 + frameVariant, drawX - 43 - xOffset, drawY - 14, 0, 0, 0);
                } else {
                    Game.sprites[125].draw(Game.screenGraphics, 7 + frameVariant, drawX - 43 - xOffset, drawY - 14, 0, 0, 0);
                }
            }
        }
        // Icon sprites are checked for null because an entry in the 126+ range may not be loaded.
        if (showDetail && iconIndex >= 0 && Game.sprites[126 + iconIndex] != null) {
            Game.sprites[124].draw(Game.screenGraphics, 44, drawX + actOffset, drawY + offset, 0, 0, 0);
            Game.sprites[126 + iconIndex].draw(Game.screenGraphics, 0, drawX - 62 + actOffset, drawY + offset - 25, 0, 0, 0);
        }
        return 0;
    }

    public static void changeState(int state, int newPhase, int newActionCode) {
        // From state 10 outside a dialog, a request for state 8 goes to selectLevel(12) and leaves
        // the state fields unchanged.
        if (cursorX == 10 && state == 8 && inDialog == 0) {
            Game.selectLevel(12);
            return;
        }
        // The previous state is kept in cursorX2, which the frame loop compares against 10 and 12.
        cursorX2 = cursorX;
        cursorX = state;
        phase = newPhase;
        actionCode = newActionCode;
    }

    public static void drawProgressBar(int n) {
        // The old column is saved in cursorY. The frame loop reads this to detect a return to
        // column 0.
        cursorY = cursorCol;
        cursorCol = n;
    }

    // falling particles: two staggered copies of 40 flakes within the given band
    private static void drawSnowflakes(int top, int height) {
        if (gridCells == null) {
            gridCells = new int[40][];
            for (int i = 0; i < 40; i++) {
                gridCells[i] = new int[4];
                // x starts in 0..63. y is spread evenly over 128 rows with 0..2 jitter; for
                // example, i = 20 gives 64..66. Size is 1..3, and the color is taken from the
                // first three palette entries.
                gridCells[i][0] = Game.abs(random.nextInt() % 64);
                gridCells[i][1] = 128 * i / 40 + Game.abs(random.nextInt()) % 3;
                gridCells[i][2] = Game.abs(random.nextInt()) % 20 % 3 + 1;
                gridCells[i][3] = palette[Game.abs(random.nextInt()) % 3];
            }
        }
        for (int i = 0; i < 40; i++) {
            gridCells[i][0] += random.nextInt() % 4;
            // Each frame a flake falls 1 or 2 px and drifts -3..3 px. Once past row 128 it
            // restarts at the top with a new x.
            gridCells[i][1] += Game.abs(random.nextInt() % 2) + 1;
            if (gridCells[i][1] > 128) {
                gridCells[i][0] = Game.abs(random.nextInt()) % 64;
                gridCells[i][1] = Game.abs(random.nextInt()) % 3;
            }
        }
        // The second copy is shifted 64 px right and 80 px down, giving 80 visible flakes from 40
        // records.
        for (int copy = 0; copy < 2; copy++) {
            int yShift = copy * 80;
            for (int i = 0; i < 40; i++) {
                screenGraphics.setColor(gridCells[i][3]);
                int x;
                if ((x = gridCells[i][0] + copy * 64) < 0) {
                    x += 128;
                }
                // Rows wrap modulo height - 3, so height must be greater than 3.
                screenGraphics.fillRect(x % 128, top + (gridCells[i][1] + yShift) % (height - 3), gridCells[i][2], gridCells[i][2]);
            }
        }
    }

    /**
     * Fills the rectangle in color n, then draws a rounded band n7 high in color n2 whose centre
     * line sits on the bottom edge.
     */
    private static void drawSpriteFrame(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        graphics.setColor(n);
        graphics.fillRect(n3, n4, n5, n6);
        graphics.setColor(n2);
        graphics.fillRoundRect(n3, n4 + n6 - (n7 >> 1), n5, n7, n5, n7);
    }

    private static void beginBackdrop(int type, int overlay, int bank, int event) {
        phase = 0;
        backdropType = type;
        overlayIndex = overlay;
        overlayBank = bank;
        if (event != -1) {
            Game.queueEvent(event, -1, 1);
        }
        // The cursor unit's animation and position, and actor 39's animation, are saved here so
        // restoreFromSave can put them back.
        Actor.savedAnimIds[0] = Actor.cursorUnit.animIds[0];
        if (actors[39] != null) {
            Actor.savedAnimIds[1] = actors[39].animIds[0];
        }
        savedPos[0] = Actor.cursorUnit.xs[0];
        savedPos[1] = Actor.cursorUnit.ys[0];
    }

    private static void restoreFromSave() {
        backBufferReady = true;
        backdropType = 0;
        // Sets bit 4 on every entry again, the same bit the play screen sets after painting the
        // marker.
        for (int i = 0; i < dialogAnimation.entryCount; i++) {
            dialogAnimation.flags[i] |= 4;
        }
        // In state 8 the cursor unit keeps its current animation, but its position is still
        // restored.
        if (cursorX != 8) {
            // Masked to the low 8 bits so the stored id is read back as 0..255.
            Actor.cursorUnit.setAnimation(Actor.savedAnimIds[0] & 0xff);
        }
        if (actors[39] != null) {
            actors[39].setAnimation(Actor.savedAnimIds[1] & 0xff);
        }
        Actor.cursorUnit.xs[0] = savedPos[0];
        Actor.cursorUnit.ys[0] = savedPos[1];
    }
}
