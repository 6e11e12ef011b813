/*
 * Models each on-screen game object as a set of sprite entries parsed from a byte record. The
 * record's type picks the role: player (1), room (2), unit (3) or HUD overlay (100). Each tick,
 * update dispatches on that type: the player reads keys and moves through tryMoveTo and
 * traversePath against obstacle polygons, units run a small state machine, and the HUD draws its
 * bars, clock and effect cards. selectTarget picks a unit near the player or a hotspot under it,
 * and confirm then opens an action menu or a conversation whose outcome the focused unit applies.
 * Static fields carry the state these share, including the player, room and focused unit, the
 * selected hotspot and the eight effect slots that addEffect fills and drawEffects plays.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

    /**
     * Record type byte. It selects the per-tick handler in update and the role set up at the end
     * of the constructor.
     */
    public int type;
    /**
     * Behaviour state. For the player, 0 is idle, 1 walking this tick, 2 running an action until
     * timer hits 0, 3 animating an interaction and 5 scripted movement. Units also use 4
     * (selected) and 6 to 9 (walking).
     */
    public int state;
    /**
     * Parallel per-entry arrays, all sized entryCount by allocArrays. Entry 0 is the body, and its
     * xs/ys are the actor's position for movement, distance and sorting. frameIds index
     * Game.sprites and are re-read into sprites on every draw or advance.
     */
    public Sprite[] sprites;
    public short[] frameIds;
    public byte[] animIds;
    /**
     * frameIndex is the current frame in the animation. frameTimer counts ticks toward the frame
     * delay, and -1 marks a static entry that paint draws without advancing.
     */
    public byte[] frameIndex;
    public byte[] frameTimer;
    public byte[] params;
    /**
     * Flag bits as the code uses them. Bit 1 is set when facing negative x. Bit 4 hides the entry
     * in paint and in unit searches. Bit 8 freezes frame advance. The whole value is passed to the
     * sprite draw calls.
     */
    public short[] flags;
    public int[] xs;
    public int[] ys;
    public int entryCount;
    /**
     * Copies of entry 0's loaded position, set only for type 3 records.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Indices of entries that use sprite 124. For the player, secondarySlot is the emote shown 44
     * pixels above the body. For the room, the two slots are the hotspot marker positions.
     */
    public int primarySlot;
    public int secondarySlot;
    /**
     * Scratch box reused by computeBounds and returned as is, so getBounds results must be used
     * before the next bounds call on this actor.
     */
    public int[] tmpBounds = new int[4];
    /**
     * Goal of moveToTarget. The pair (0, 0) means no goal, so a real goal at the origin cannot be
     * expressed.
     */
    public int targetX;
    public int targetY;
    /**
     * Fallback point filled by tryMoveTo and traversePath when a step lands inside an obstacle:
     * first the blocked point, then a slide along the edge when adjust is set.
     */
    public int altX;
    public int altY;
    /**
     * Detour corner chosen by traversePath for non-player actors. moveToTarget heads here before
     * the real target, and (0, 0) means none.
     */
    public int pendingX;
    public int pendingY;
    /**
     * Row 0 holds the actor position before runAction, and [0][0] == -1 means restoreState has
     * nothing to undo. Row 1 holds the original position of the room entry the action changed.
     */
    public static int[][] savedPos = new int[2][2];
    public static int savedSlot;
    /**
     * Saved animation id, frame index, frame timer and low two flag bits of the room entry in
     * savedSlot, written back by restoreState.
     */
    public static byte[] savedFlags = new byte[4];
    public static Actor roomUnit;
    public static Actor playerUnit;
    public static Actor focusUnit;
    /**
     * Index of the hotspot the player stands in, or -1. actionOffset is the read cursor into that
     * hotspot's bytes in Game.hotspotData.
     */
    public static int actionIndex = -1;
    public static int actionOffset;
    /**
     * Menu slot of the current interaction. Values up to 6 are talk topics (topic = actionSlot -
     * 3), and 7 and 8 index the action tables with actionSlot - 7.
     */
    public static int actionSlot;
    public static int currentAction;
    /**
     * Read cursor into Game.actionData[currentAction]. runAction leaves it at the effect list, and
     * restoreState continues from there.
     */
    public static int scriptPos;
    public static int labelId;
    public static int savedFrame;
    public static int savedParam;
    /**
     * Link in the list headed by Game.actorListHead, which tryMoveTo and selectTarget walk to find
     * units.
     */
    public Actor nextUnit;
    /**
     * Index into the per-unit tables (Game.stats[1], unitMoods, emotes, dailyCounts, unitDialogs)
     * and bit number in greetedUnits and Game.summonMask.
     */
    public int unitId;
    public int rank;
    /**
     * update decrements timer after each handler while it is positive, so a value set during a
     * tick is seen one lower on the next tick.
     */
    public int timer;
    public int sortSlot;
    /**
     * Bit 2 is set when the actor last moved or faces downward (positive y). chooseCommand uses it
     * to pick the front or back animation.
     */
    public int behaviorFlags;
    /**
     * Counts down in update and is refilled to 100. Idle mood and need animations play only once
     * it drops below 40.
     */
    public int cooldown;
    public int direction;
    public int idleAction;
    /**
     * Shared step budget for the walking unit. When it reaches 0 outside a scripted sequence,
     * moveToTarget snaps to the target and ignores collisions.
     */
    public static int moveTimer;
    public int textScroll;
    public static long greetedUnits;
    /**
     * True while any HUD card is in phase 1 to 4. The player's confirm key is ignored during that
     * time.
     */
    public static boolean activeEffects;
    public static int firstAnimatedEntry;
    /**
     * Eight effect slots. Byte 0 is the phase (0 free, 1 to 4 stat card, 5 money, 6 time), byte 1
     * a countdown, byte 2 the unit and byte 3 the stat row. effectValues holds the amount.
     */
    public static byte[][] effectSlots = new byte[8][4];
    public static int[] effectValues = new int[8];
    public static int hudSlide;
    /**
     * Number of stat cards on screen. It offsets each new card 18 pixels lower and 20 further
     * right.
     */
    public static int cardCount;
    /**
     * Bar colours, read by drawCard as 4-byte ints at level * 4 for levels 0 to 4.
     */
    public static byte[] palette;
    /**
     * Set while a summoned unit chases the player in state 6. It blocks the player's direction
     * keys and confirm.
     */
    public static boolean unitApproaching;
    public static byte[] savedAnimIds = new byte[2];

    /**
     * Parses a record: byte 0 is the type, byte 1 the entry count, then for each entry a
     * capability byte whose bits say which fields follow. For example, cap 0x26 (2, 4 and 32)
     * reads a sprite byte, an animation byte and two shorts for x and y, 7 bytes including cap.
     * The entry gets flags 0, frame 0 and timer -1, so it is static.
     */
    public Actor(byte[] data) {
        this.type = data[0] & 255;
        this.entryCount = data[1] & 255;
        int i = 2;
        // Must run after entryCount is read and before the loop writes into the arrays.
        allocArrays();
        for (int j = 0; j < this.entryCount; j++) {
            int cap = data[i++] & 255;
            // Cap bit 1 means a 2-byte flags word follows.
            if ((cap & 1) != 0) {
                this.flags[j] = Game.readShort(data, i);
                i += 2;
            } else {
                this.flags[j] = 0;
            }
            if ((cap & 2) != 0) {
                this.frameIds[j] = (short) (data[i++] & 255);
                // Room sprites are numbered from 141, so byte 3 becomes sprite 144. Byte 255
                // instead selects the shared sprite 124.
                if (this.type == 2) {
                    if (this.frameIds[j] != 255) {
                        this.frameIds[j] += 141;
                    } else {
                        this.frameIds[j] = 124;
                    }
                }
                // The first sprite-124 entry at a non-zero index becomes primarySlot. Any later
                // one becomes secondarySlot, each overwriting the last, and a match at index 0
                // leaves primarySlot at 0.
                if (this.frameIds[j] == 124) {
                    if (this.primarySlot == 0) {
                        this.primarySlot = j;
                    } else {
                        this.secondarySlot = j;
                    }
                }
                // Entries hidden in the current mode are skipped. Flag 64 hides an entry at night
                // and flag 32 hides it otherwise. Flag 512 hides it for hero 0 and flag 256 for
                // hero 1. Only visible entries mark their sprite for loading.
                if (((Game.isNight && (this.flags[j] & 64) == 0) || (!Game.isNight && (this.flags[j] & 32) == 0))
                        && ((Game.hero == 0 && (this.flags[j] & 512) == 0) || (Game.hero == 1 && (this.flags[j] & 256) == 0))) {
                    Game.spriteFlags[this.frameIds[j]] = 2;
                }
            }
            // Without cap bit 4 the animation id is -1, so paint falls back to drawing frameIndex
            // as a single frame.
            if ((cap & 4) != 0) {
                this.animIds[j] = data[i++];
            } else {
                this.animIds[j] = -1;
            }
            if ((cap & 8) != 0) {
                this.frameIndex[j] = data[i++];
            } else {
                this.frameIndex[j] = 0;
            }
            // Cap bit 16 makes the entry animated (timer 0). Otherwise the timer is -1 and the
            // entry is static.
            if ((cap & 16) != 0) {
                this.frameTimer[j] = 0;
            } else {
                this.frameTimer[j] = -1;
            }
            // Without cap bit 32, xs and ys stay 0 from allocation.
            if ((cap & 32) != 0) {
                this.xs[j] = Game.readShort(data, i);
                i += 2;
                this.ys[j] = Game.readShort(data, i);
                i += 2;
            }
            // Cap bit 64 gives a palette parameter, copied to the sprite's paletteIndex on each
            // paint.
            if ((cap & 64) != 0) {
                this.params[j] = data[i++];
                if (((Game.isNight && (this.flags[j] & 64) == 0) || (!Game.isNight && (this.flags[j] & 32) == 0))
                        && ((Game.hero == 0 && (this.flags[j] & 512) == 0) || (Game.hero == 1 && (this.flags[j] & 256) == 0))) {
                    // Param bit 128 clear means a direct palette index in the low 4 bits, which is
                    // recorded in the sprite's palette mask. Bit 128 set is remapped through
                    // Game.assignSpriteSlot.
                    if ((this.params[j] & 128) == 0) {
                        Game.paletteMasks[this.frameIds[j]] |= 1 << (this.params[j] & 15);
                    } else {
                        this.params[j] = (byte) Game.assignSpriteSlot(this.frameIds[j], this.params[j]);
                    }
                }
            } else {
                // With no parameter, the sprite's palette mask is overwritten with 1 rather than
                // OR-ed, whatever the entry's visibility.
                Game.paletteMasks[this.frameIds[j]] = 1;
            }
            // At night, an entry with neither flag 16 nor flag 64 (mask 80) sets bit 64 in its
            // sprite's flags.
            if (Game.isNight && (this.flags[j] & 80) == 0) {
                Game.spriteFlags[this.frameIds[j]] |= 64;
            }
            // Flag 128 entries join the depth-sorted draw list, unless they are hidden for the
            // current hero.
            if ((this.flags[j] & 128) != 0 && ((Game.hero == 0 && (this.flags[j] & 512) == 0) || (Game.hero == 1 && (this.flags[j] & 256) == 0))) {
                Game.addSortedActor(this, j);
            }
        }
        // Players and units start with direction 0 when entry 0 uses sprite 6, and 1 otherwise.
        if (this.type == 1 || this.type == 3) {
            this.direction = this.frameIds[0] == 6 ? 0 : 1;
        }
        // Registers the role. The last parsed player record becomes playerUnit and the last room
        // record becomes roomUnit.
        switch (this.type) {
            case 1:
                playerUnit = this;
                // New players face downward, which selects the front-facing idle animation in
                // chooseCommand.
                this.behaviorFlags |= 2;
                break;
            case 2:
                // Type 2 records carry three rows of area bounds as shorts after the entries. The
                // row lengths come from Game.cameraBounds, so the data must match them.
                for (int i6 = 0; i6 < 3; i6++) {
                    for (int j2 = 0; j2 < Game.cameraBounds[i6].length; j2++) {
                        Game.cameraBounds[i6][j2] = Game.readShort(data, i);
                        i += 2;
                    }
                }
                roomUnit = this;
                // Both room marker slots start hidden. selectTarget shows one when the player
                // enters a hotspot.
                this.flags[this.primarySlot] = (short) (this.flags[this.primarySlot] | 4);
                this.flags[this.secondarySlot] = (short) (this.flags[this.secondarySlot] | 4);
                break;
            case 3:
                // A unit's first entry animation becomes its idle animation, and state 0 replays
                // it instead of choosing one.
                this.idleAction = this.animIds[0];
                this.anchorX = this.xs[0];
                this.anchorY = this.ys[0];
                break;
            case 100:
                // The HUD record frees all eight effect slots by zeroing their phase byte, and
                // clears the card count.
                for (byte[] bArr : effectSlots) {
                    bArr[0] = 0;
                }
                cardCount = 0;
                break;
            default:
                break;
        }
        // Only world objects (types below 100) are linked in, so the HUD never shows up in unit
        // searches.
        if (this.type < 100) {
            Game.linkActor(this);
        }
    }

    /**
     * Allocates every per-entry array at entryCount length. All later code indexes them by entry
     * number within that length.
     */
    private void allocArrays() {
        this.sprites = new Sprite[this.entryCount];
        this.frameIds = new short[this.entryCount];
        this.animIds = new byte[this.entryCount];
        this.frameIndex = new byte[this.entryCount];
        this.frameTimer = new byte[this.entryCount];
        this.flags = new short[this.entryCount];
        this.params = new byte[this.entryCount];
        this.xs = new int[this.entryCount];
        this.ys = new int[this.entryCount];
    }

    /**
     * Runs the type's handler, then counts down cooldown and timer. The room (type 2) has no
     * handler and only counts down.
     */
    public final void update() {
        switch (this.type) {
            case 1:
                updatePlayer();
                break;
            case 3:
                updateUnit();
                break;
            case 100:
                drawEffects();
                break;
            default:
                break;
        }
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        if (this.timer > 0) {
            this.timer--;
        }
    }

    private void updatePlayer() {
        int dx = 0;
        int dy = 0;
        // A running sequence forces scripted movement (state 5) and drops the focused unit and
        // hotspot, so confirm cannot open anything.
        if (Game.runningSequence != 0) {
            this.state = 5;
            focusUnit = null;
            actionIndex = -1;
        }
        // Direction keys are read only when idle with no unit approaching. Left wins over right
        // and up over down when both are held, and each step is 4 pixels.
        if (this.state == 0 && !unitApproaching) {
            if ((Game.pressedKeys & 4242) != 0) {
                dx = -4;
            } else if ((Game.pressedKeys & 8776) != 0) {
                dx = 4;
            }
            if ((Game.pressedKeys & 1038) != 0) {
                dy = -4;
            } else if ((Game.pressedKeys & 2944) != 0) {
                dy = 4;
            }
            if (dx != 0 || dy != 0) {
                this.state = 1;
            }
            // Diagonals use integer division: dx of -4 gives -8 / 3 = -2 and dy of -4 gives -1, so
            // a diagonal step is 2 pixels across and 1 vertically.
            if (dx != 0 && dy != 0) {
                dx = (dx * 2) / 3;
                dy /= 3;
            }
        }
        // emotes[0] is the player's emote. It is shown for 15 ticks, then hidden, then cleared on
        // the tick the timer reaches 1.
        if (Game.emotes[0] != 0) {
            // A hidden emote slot means the emote has not been shown yet. setFrameAt reveals it,
            // and the 15-tick timer starts from that reveal.
            if ((this.flags[this.secondarySlot] & 4) != 0) {
                setFrameAt(this.secondarySlot, Game.emotes[0]);
                this.timer = 15;
            } else if (this.timer == 1) {
                this.flags[this.secondarySlot] = (short) (this.flags[this.secondarySlot] | 4);
                Game.emotes[0] = 0;
            }
        }
        // Confirm acts only when idle with no popup, effect animation or approaching unit. It opens
        // the hotspot's action menu or starts a conversation with the focused unit.
        if ((Game.pressedKeys & 16416) != 0 && this.state == 0 && Game.subState == 0 && !activeEffects && !unitApproaching) {
            // A selected hotspot opens menu 1. At actionOffset the hotspot holds a count byte,
            // then one action id per item.
            if (actionIndex != -1) {
                // Both room markers are hidden while the menu is open.
                roomUnit.flags[roomUnit.primarySlot] = (short) (roomUnit.flags[roomUnit.primarySlot] | 4);
                roomUnit.flags[roomUnit.secondarySlot] = (short) (roomUnit.flags[roomUnit.secondarySlot] | 4);
                int len = Game.hotspotData[actionIndex][actionOffset] & 255;
                // Menu 1 layout: [0] item count, [1] cursor, [3] bitmask of enabled items,
                // starting with all bits set.
                Game.menus[1][0] = (byte) len;
                Game.menus[1][3] = -1;
                Game.menus[1][1] = 0;
                for (int j = 0; j < len; j++) {
                    int k = Game.hotspotData[actionIndex][actionOffset + 1 + j] & 255;
                    short s = Game.readShort(Game.actionData[k], 1);
                    // An action whose header has both bit 128 and bit 256 clear names a target
                    // room in byte 4. The item is disabled while that room is not open.
                    if ((s & 128) == 0 && (s & 256) == 0) {
                        int room = Game.actionData[k][4] & 255;
                        if ((Game.openRooms & (1 << room)) == 0) {
                            // The cursor steps past disabled items only while they lead the list.
                            // If items 0 and 1 are both disabled, the cursor ends on 2, but a
                            // disabled item 2 after an enabled item 1 leaves it on 1.
                            if (j == Game.menus[1][1]) {
                                Game.menus[1][1]++;
                            }
                            Game.menus[1][3] &= ~(1 << j);
                        }
                    }
                    // Each item's label is byte 0 of its action record.
                    Game.menuItems[1][j] = Game.actionData[k][0];
                }
                Game.setMenu(1, 64, 70);
                Game.setTexts(200, 200, 1, 0);
                Game.setSubState(3);
            } else if (focusUnit != null && focusUnit.state == 4) {
                // Talking to a selected unit (state 4) clears its emote and makes the player face
                // down.
                Game.emotes[focusUnit.unitId] = 0;
                this.behaviorFlags |= 2;
                // The player is placed one pixel below the unit and 16 pixels to one side. Up to
                // two side choices are tried through tryMoveTo, the first free one is taken, and
                // if both are blocked the player stays where it is.
                int newY = focusUnit.ys[0] + 1;
                int i = 0;
                while (i < 2) {
                    int newX = Game.signum(-i) * playerUnit.xs[0] < Game.signum(-i) * focusUnit.xs[0] ? focusUnit.xs[0] - 16 : focusUnit.xs[0] + 16;
                    if (tryMoveTo(newX, newY, false) != 0) {
                        i++;
                        continue;
                    }
                    // The two face each other: the player's bit 1 and the unit's bit 1 are set in
                    // opposite ways.
                    if (Game.signum(-i) * playerUnit.xs[0] < Game.signum(-i) * focusUnit.xs[0]) {
                        this.flags[0] = (short) (this.flags[0] & -2);
                        focusUnit.flags[0] = (short) (focusUnit.flags[0] | 1);
                    } else {
                        this.flags[0] = (short) (this.flags[0] | 1);
                        focusUnit.flags[0] = (short) (focusUnit.flags[0] & -2);
                    }
                    boolean upward = newY > this.ys[0];
                    this.xs[0] = newX;
                    this.ys[0] = newY;
                    // Re-sorts depth in the direction of the y change, since the player may have
                    // moved up or down.
                    Game.resortSlot(this.sortSlot, upward);
                    break;
                }
                // A matching type-2 script runs instead of the default dialogue, unless
                // Game.actionTimer is running, in which case scripts are not tried at all.
                if (Game.actionTimer != 0 || !Game.runMatchingScript(2)) {
                    // Different values in columns 1 and 2 of the unit's dialogue row mean a
                    // scripted dialogue is pending. Those values go to Game.counters before the
                    // message shows.
                    if (Game.unitDialogs[focusUnit.unitId][1] != Game.unitDialogs[focusUnit.unitId][2]) {
                        Game.counters[1] = Game.unitDialogs[focusUnit.unitId][1];
                        Game.counters[2] = Game.unitDialogs[focusUnit.unitId][2];
                        Game.showMessage(Game.unitDialogs[focusUnit.unitId][0], focusUnit.unitId, 4);
                    } else {
                        // greetedUnits keeps one bit per unit ID, so unit IDs must stay below 64.
                        // The first talk shows a greeting and later talks open menu 2.
                        long unitBit = 1L << focusUnit.unitId;
                        if (focusUnit.rank <= 6) {
                            // Each rank has 5 message variants. Rank 3 gives sel from 10 to 14,
                            // and the message is 93 plus sel when the chapter has reached the
                            // rank, or 124 plus sel otherwise.
                            int sel = ((focusUnit.rank - 1) * 5) + Game.absValue(Game.rand.nextInt() % 5);
                            if (Game.chapter >= focusUnit.rank) {
                                if ((greetedUnits & unitBit) != 0L) {
                                    Game.setTexts(200, 200, 1, 0);
                                    Game.setSubState(1);
                                    Game.setMenu(2, 0, 0);
                                } else {
                                    Game.showMessage(sel + 93, focusUnit.unitId, 5);
                                    greetedUnits |= unitBit;
                                }
                            } else {
                                Game.showMessage(sel + 124, focusUnit.unitId, 6);
                            }
                        } else if (focusUnit.unitId == 32 || focusUnit.unitId == 33) {
                            Game.showMessage(162, focusUnit.unitId, 6);
                        } else if (focusUnit.unitId == 36) {
                            Game.showMessage(154, focusUnit.unitId, 6);
                        } else if (focusUnit.unitId < 41 || focusUnit.unitId > 44) {
                            if ((greetedUnits & unitBit) != 0L) {
                                Game.setTexts(200, 200, 1, 0);
                                Game.setSubState(1);
                                Game.setMenu(2, 0, 0);
                            } else {
                                Game.showMessage(123, focusUnit.unitId, 5);
                                greetedUnits |= unitBit;
                            }
                        } else {
                            Game.showMessage((focusUnit.unitId - 41) + 155, focusUnit.unitId, 6);
                        }
                    }
                }
            }
            // The confirm press is consumed whenever it was accepted, even if no hotspot or unit
            // was selected.
            Game.consumeInput(1);
        }
        switch (this.state) {
            case 0:
                chooseCommand(0);
                break;
            // State 1 lasts a single tick and is reset to 0 below, so walking continues only while
            // a direction key stays held.
            case 1:
                chooseCommand(1);
                // Vertical input sets the facing bit and horizontal input the mirror bit before
                // the move, so the pose turns even when the move is blocked.
                if (dy > 0) {
                    this.behaviorFlags |= 2;
                } else if (dy < 0) {
                    this.behaviorFlags &= -3;
                }
                if (dx > 0) {
                    this.flags[0] = (short) (this.flags[0] & -2);
                } else if (dx < 0) {
                    this.flags[0] = (short) (this.flags[0] | 1);
                }
                int newX2 = this.xs[0] + dx;
                int newY2 = this.ys[0] + dy;
                // Result 2 means the step hit an obstacle, so the slide point in altX and altY is
                // tried without further adjustment. Results 1 and 3 leave the player in place.
                int checkNormal = tryMoveTo(newX2, newY2, true);
                if (checkNormal == 2) {
                    checkNormal = tryMoveTo(this.altX, this.altY, false);
                    newX2 = this.altX;
                    newY2 = this.altY;
                }
                if (checkNormal == 0) {
                    this.xs[0] = newX2;
                    int deltaY = newY2 - this.ys[0];
                    this.ys[0] = newY2;
                    if (deltaY != 0) {
                        Game.resortSlot(this.sortSlot, deltaY > 0);
                    }
                    // After a successful move, the unit or hotspot under the player is picked
                    // again and the camera target is checked for scrolling.
                    selectTarget(this.xs[0], this.ys[0]);
                    updateBounds();
                }
                this.state = 0;
                break;
            case 2:
                // Waits out the 10 ticks runAction set, then undoes the action pose and applies
                // its effects through restoreState.
                if (this.timer == 0) {
                    restoreState();
                    this.state = 0;
                    selectTarget(this.xs[0], this.ys[0]);
                }
                break;
            // Interaction animation. The player's timer is 10 on the first tick, which picks the
            // animations once.
            case 3:
                if (focusUnit == null) {
                    this.state = 0;
                    break;
                }
                if (this.timer == 10) {
                    // Talk topics use Game.talkAnims with four bytes per topic, and byte 0 is the
                    // player's animation.
                    if (actionSlot <= 6) {
                        setAnim(Game.talkAnims[(actionSlot - 3) * 4] & 255);
                    } else {
                        // Action 8 is refused when choice c needs more relation than the unit has
                        // ((c + 1) * 20, so choice 2 needs 60), when the unit's feature is
                        // disabled, or when that choice was already done twice today. A refusal
                        // plays animations 39 and 75.
                        if (actionSlot == 8 && (((Game.menus[actionSlot][1] + 1) * 20 > Game.stats[1][focusUnit.unitId] || !Game.isFeatureEnabled(focusUnit.unitId)) || ((Game.dailyCounts[focusUnit.unitId][4] >> (Game.menus[actionSlot][1] << 1)) & 3) == 2)) {
                            setAnim(39);
                            focusUnit.setAnim(75);
                        } else {
                            // Game.actionAnims has five bytes per choice: [0] the player's
                            // animation, and [1] the unit's, or -1 to pick [2] or [3] at random.
                            setAnim(Game.actionAnims[actionSlot - 7][Game.menus[actionSlot][1] * 5] & 255);
                            if (Game.actionAnims[actionSlot - 7][(Game.menus[actionSlot][1] * 5) + 1] != -1) {
                                focusUnit.setAnim(Game.actionAnims[actionSlot - 7][(Game.menus[actionSlot][1] * 5) + 1] & 255);
                            } else {
                                focusUnit.setAnim(Game.actionAnims[actionSlot - 7][((Game.menus[actionSlot][1] * 5) + 2) + Game.absValue(Game.rand.nextInt() % 2)] & 255);
                            }
                        }
                        if (focusUnit.animIds[0] == 47) {
                            Game.playTrack(6);
                        } else if (focusUnit.animIds[0] == 45) {
                            Game.playTrack(5);
                        }
                    }
                }
                // When the unit's animation reaches its last frame, the unit moves to state 3 and
                // applies the outcome.
                if (focusUnit.isMainFrameDone()) {
                    this.state = 0;
                    focusUnit.state = 3;
                }
                // The focused unit's timer is held at 10 while the player animates, so its own
                // state 3 logic waits.
                focusUnit.timer = 10;
                break;
            case 5:
                moveToTarget();
                updateBounds();
                break;
            default:
                break;
        }
        // The cooldown is refilled when it runs out or whenever the player is not idle. Idle mood
        // animations therefore need an unbroken idle stretch for the cooldown to fall from 100
        // below 40.
        if (this.cooldown == 0 || this.state != 0) {
            this.cooldown = 100;
        }
        // The emote slot follows the body every tick, 44 pixels above it.
        this.xs[this.secondarySlot] = this.xs[0];
        this.ys[this.secondarySlot] = this.ys[0] - 44;
        advanceFrame(this.primarySlot);
        advanceFrame(this.secondarySlot);
        // When stat [0][1] is 40 or below, entry 2 is swapped to a hero-specific frame. The
        // previous frame is saved once so it can be restored when the stat recovers.
        if (Game.stats[0][1] <= 40 && Game.runningSequence == 0 && Game.backdropType == 0) {
            if (this.frameIds[2] != (Game.hero == 0 ? 26 : 87)) {
                savedFrame = this.frameIds[2];
                savedParam = this.params[2];
            }
            this.frameIds[2] = (byte) (Game.hero == 0 ? 26 : 87);
            this.params[2] = 0;
            return;
        }
        if (this.frameIds[2] == (Game.hero == 0 ? 26 : 87)) {
            this.frameIds[2] = (short) (byte) savedFrame;
            this.params[2] = (byte) savedParam;
        }
    }

    /**
     * Picks entry 0's animation. State 0 is idle and state 1 walking, and any other value does
     * nothing.
     */
    public final void chooseCommand(int state) {
        switch (state) {
            case 0:
                int worstIdx = -1;
                int worst = 20;
                if (playerUnit == this) {
                    // Finds the player's most urgent need among stats[0][0..4]. Mask 44 (bits 2, 3
                    // and 5) inverts stats 2 and 3 to 100 minus the value. The lowest result below
                    // 20 wins, and ties keep the earlier index.
                    for (int j = 0; j < 5; j++) {
                        int need = Game.stats[0][j];
                        if ((44 & (1 << j)) != 0) {
                            need = 100 - need;
                        }
                        // With stats[0] of {50, 15, 90, 30, 10}, the needs are 50, 15, 10, 70 and
                        // 10. Stat 2 wins with 10, since stat 4 only ties, so the need animation
                        // is 145.
                        if (need < worst) {
                            worst = need;
                            worstIdx = j;
                        }
                    }
                }
                // A mood of 20 or more (unitMoods[0] for units, stats[0][5] for the player)
                // overrides the need animation. It plays 8 facing down or 9 facing up, but only
                // while cooldown is below 40.
                if (this.cooldown < 40 && ((this != playerUnit && Game.unitMoods[0][this.unitId] >= 20) || (this == playerUnit && Game.stats[0][5] >= 20))) {
                    if ((this.behaviorFlags & 2) != 0) {
                        setAnim(8);
                        return;
                    } else {
                        setAnim(9);
                        return;
                    }
                } else if (this.cooldown < 40 && worstIdx != -1) {
                    setAnim(worstIdx + 143);
                    return;
                } else if ((this.behaviorFlags & 2) != 0) {
                    setAnim(0);
                    return;
                } else {
                    setAnim(1);
                    return;
                }
            case 1:
                // Walking uses mood animations 10 and 12 when the mood is 20 or more, and 4 and 6
                // otherwise, chosen by the downward-facing bit.
                if ((this != playerUnit && Game.unitMoods[0][this.unitId] >= 20) || (this == playerUnit && Game.stats[0][5] >= 20)) {
                    if ((this.behaviorFlags & 2) != 0) {
                        setAnim(10);
                        return;
                    } else {
                        setAnim(12);
                        return;
                    }
                } else if ((this.behaviorFlags & 2) != 0) {
                    setAnim(4);
                    return;
                } else {
                    setAnim(6);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Steps toward the target once per call while timer is 0. A pending detour corner is used
     * first, except during sequences.
     */
    private void moveToTarget() {
        if (moveTimer > 0) {
            moveTimer--;
        }
        if (this.timer == 0 && (this.targetX != 0 || this.targetY != 0)) {
            // A pending coordinate of 0 falls back to the real target on that axis.
            int snappedX = (this.pendingX == 0 || Game.runningSequence != 0) ? this.targetX : this.pendingX;
            int snappedY = (this.pendingY == 0 || Game.runningSequence != 0) ? this.targetY : this.pendingY;
            if (snappedY - this.ys[0] > 0) {
                this.behaviorFlags |= 2;
            } else {
                this.behaviorFlags &= -3;
            }
            if (snappedX - this.xs[0] > 0) {
                this.flags[0] = (short) (this.flags[0] & -2);
            } else {
                this.flags[0] = (short) (this.flags[0] | 1);
            }
            // When Game.absValue of the gap is 4 or less, the move lands exactly on the goal
            // coordinate. Otherwise it moves 4 times Game.signum of the gap.
            int moveX = Game.absValue(snappedX - this.xs[0]) > 4 ? this.xs[0] + (Game.signum(snappedX - this.xs[0]) * 4) : this.xs[0] + snappedX - this.xs[0];
            int moveY = Game.absValue(snappedY - this.ys[0]) > 4 ? this.ys[0] + (Game.signum(snappedY - this.ys[0]) * 4) : this.ys[0] + snappedY - this.ys[0];
            int i = 0;
            // Collisions are checked only outside sequences. During a sequence i stays 0, so the
            // step always succeeds.
            if (Game.runningSequence == 0) {
                i = tryMoveTo(moveX, moveY, true);
            }
            if (i == 2) {
                i = tryMoveTo(this.altX, this.altY, false);
                moveX = this.altX;
                moveY = this.altY;
            }
            // An exhausted moveTimer outside sequences places the actor on the target at once,
            // ignoring obstacles.
            if (moveTimer == 0 && Game.runningSequence == 0) {
                moveX = this.targetX;
                moveY = this.targetY;
                i = 0;
            }
            if (i == 0) {
                this.xs[0] = moveX;
                int deltaY = moveY - this.ys[0];
                this.ys[0] = moveY;
                if (deltaY != 0) {
                    Game.resortSlot(this.sortSlot, deltaY > 0);
                }
            }
            // Reaching the detour corner clears it, so the next step heads for the real target.
            if (this.xs[0] == this.pendingX && this.ys[0] == this.pendingY) {
                this.pendingY = 0;
                this.pendingX = 0;
            }
            // While still away from the target, busyState stays 2 and the walking animation plays.
            // timer = 1 is counted back to 0 by update at the end of the same tick.
            if (this.targetX != this.xs[0] || this.targetY != this.ys[0]) {
                Game.busyState = 2;
                this.timer = 1;
                chooseCommand(1);
                return;
            }
            // On arrival the target resets to the "none" pair (0, 0), busyState is freed and the
            // actor turns to face down.
            this.targetX = 0;
            this.targetY = 0;
            Game.busyState = 0;
            this.behaviorFlags |= 2;
            chooseCommand(0);
        }
    }

    /**
     * When the actor comes within 10 pixels of a view edge in cameraBounds[1], cameraBounds[3] is
     * set to scroll 64 pixels that way. The scroll is clamped to the area edge in cameraBounds[0],
     * and the opposite side is shifted to keep the view size.
     */
    private void updateBounds() {
        int[] pos = getBounds(0);
        for (int i = 0; i < 4; i++) {
            // Indices 0 and 1 are the left and top edges (k = 1), and 2 and 3 the right and bottom
            // (k = -1). Each edge is pushed 10 pixels outward.
            int k = i < 2 ? 1 : -1;
            pos[i] = pos[i] - (k * 10);
            if (k * pos[i] <= k * Game.cameraBounds[1][i]) {
                // Example: view left 0, area left -100, actor box left 8. Pushed out, 8 - 10 = -2
                // ≤ 0, so the new left is -64. With a view right of 128, the right becomes -64 +
                // 128 = 64.
                if (k * (Game.cameraBounds[1][i] - (k * 64)) < k * Game.cameraBounds[0][i]) {
                    // If the area left were -40, -64 would pass it, so the new left clamps to -40
                    // and the right to -40 + 128 = 88.
                    Game.cameraBounds[3][i] = Game.cameraBounds[0][i];
                    Game.cameraBounds[3][(i + 2) % 4] = Game.cameraBounds[0][i] + (Game.cameraBounds[1][(i + 2) % 4] - Game.cameraBounds[1][i]);
                } else {
                    Game.cameraBounds[3][i] = Game.cameraBounds[1][i] - (k * 64);
                    Game.cameraBounds[3][(i + 2) % 4] = (Game.cameraBounds[1][i] - (k * 64)) + (Game.cameraBounds[1][(i + 2) % 4] - Game.cameraBounds[1][i]);
                }
            }
        }
    }

    private void updateUnit() {
        // A running sequence forces every unit into state 5, where it walks to whatever target the
        // sequence set.
        if (Game.runningSequence != 0) {
            this.state = 5;
        }
        // Bits in Game.summonMask summon a unit once. With no target it chases the player in state
        // 6, otherwise it walks in state 7, with 100 ticks before it snaps.
        if ((Game.summonMask & (1L << this.unitId)) != 0L) {
            // The summon bit is cleared at once, so the summon happens only once per bit set. The
            // unit is made visible through entry 0's bit 4, and both marker slots are hidden.
            Game.summonMask &= ~(1L << this.unitId);
            if (this.targetX == 0 && this.targetY == 0) {
                this.state = 6;
                moveTimer = 100;
            } else {
                this.state = 7;
                moveTimer = 100;
            }
            this.flags[0] = (short) (this.flags[0] & -5);
            this.flags[this.primarySlot] = (short) (this.flags[this.primarySlot] | 4);
            this.flags[this.secondarySlot] = (short) (this.flags[this.secondarySlot] | 4);
        }
        switch (this.state) {
            // Idle: the unit faces down and replays idleAction, or chooses by mood when idleAction
            // is 0.
            case 0:
                this.behaviorFlags = 2;
                // A unit already on animation 56 keeps it. selectTarget also skips such units.
                if (this.animIds[0] != 56) {
                    if (this.idleAction == 0) {
                        chooseCommand(0);
                    } else {
                        setAnim(this.idleAction);
                    }
                }
                this.flags[this.primarySlot] = (short) (this.flags[this.primarySlot] | 4);
                this.flags[this.secondarySlot] = (short) (this.flags[this.secondarySlot] | 4);
                break;
            case 3: {
                int reaction = 0;
                // topic and choice index the tables for the current interaction.
                int topic = actionSlot - 3;
                byte choice = Game.menus[actionSlot][1];
                // Runs only while timer is exactly 10. The player's state 3 holds it there until
                // the player's animation ends.
                if (this.timer == 10) {
                    this.timer = 10;
                    if (actionSlot <= 6) {
                        // Game.dailyCounts packs 2 bits per choice. Choice 2 is bits 4 and 5. A
                        // level of 2 means already done twice today, so no reaction.
                        int level = (Game.dailyCounts[this.unitId][topic] >> (choice << 1)) & 3;
                        if (level < 2) {
                            // Game.likes holds 4 bytes per rank. A liked choice gives +1. A choice
                            // liked on the paired topic (0 with 2), or any choice on topics 1 or
                            // 3, gives -1.
                            if ((Game.likes[((this.rank - 1) * 4) + topic] & (1 << choice)) != 0) {
                                reaction = 1;
                            } else if ((topic == 0 && (Game.likes[((this.rank - 1) * 4) + topic + 2] & (1 << Game.menus[actionSlot][1])) != 0)
                                    || (topic == 2 && (Game.likes[((this.rank - 1) * 4) + topic - 2] & (1 << Game.menus[actionSlot][1])) != 0)
                                    || topic == 3 || topic == 1) {
                                reaction = -1;
                            }
                        } else {
                            reaction = 0;
                        }
                        // The emote slot shows frame 12 plus the reaction (13 liked, 12 neutral,
                        // 11 disliked). Its animIds value is read back when timer reaches 0 to
                        // decide the relation change.
                        setFrameAt(this.secondarySlot, 12 + reaction);
                        // Talk reaction animations sit at bytes 1 to 3 of the topic's four
                        // talkAnims bytes: liked plays byte 1, neutral byte 2 and disliked byte 3.
                        setAnim(Game.talkAnims[((actionSlot - 3) * 4) + 2 - reaction] & 255);
                        if (reaction == 1) {
                            Game.playTrack(1);
                        } else if (reaction == -1) {
                            Game.playTrack(3);
                        } else {
                            Game.playTrack(2);
                        }
                        // Finishing the reaction animation early zeroes the timer, so the outcome
                        // below runs on the next tick.
                        if (isMainFrameDone()) {
                            this.timer = 0;
                        }
                        break;
                    }
                    // For action 8, the unit plays its reaction only when the choice was allowed,
                    // using the same relation, feature and daily rules as the player's side.
                    if (actionSlot != 8 || ((Game.menus[actionSlot][1] + 1) * 20 <= Game.stats[1][this.unitId] && Game.isFeatureEnabled(this.unitId)
                            && ((Game.dailyCounts[this.unitId][4] >> (choice << 1)) & 3) != 2)) {
                        setAnim(Game.actionAnims[actionSlot - 7][(Game.menus[actionSlot][1] * 5) + 2 + Game.absValue(Game.rand.nextInt() % 2)] & 255);
                    }
                    if (this.animIds[0] == 47) {
                        Game.playTrack(6);
                    } else if (this.animIds[0] == 45) {
                        Game.playTrack(5);
                    }
                    if (isMainFrameDone()) {
                        this.timer = 0;
                    }
                    break;
                }
                // Outcome, applied once when timer reaches 0.
                if (this.timer == 0) {
                    if (actionSlot <= 6) {
                        int level = (Game.dailyCounts[this.unitId][topic] >> (choice << 1)) & 3;
                        int change = 0;
                        // Liked (emote 13) gives +10 the first time today and +5 the second.
                        // Disliked (11) always gives -5, and neutral gives 0. The daily counter
                        // stops at 2, so a third liked talk gives nothing.
                        if ((this.animIds[this.secondarySlot] & 255) > 12) {
                            if (level == 0) {
                                change = 10;
                            } else if (level == 1) {
                                change = 5;
                            }
                        } else if ((this.animIds[this.secondarySlot] & 255) < 12) {
                            change = -5;
                        }
                        if (level < 2) {
                            // Replaces the choice's 2-bit field with level + 1. For choice 1 at
                            // level 1, bits 2 and 3 become 2.
                            Game.dailyCounts[this.unitId][topic] &= ~(3 << (choice << 1));
                            Game.dailyCounts[this.unitId][topic] |= (level + 1) << (choice << 1);
                        }
                        if (change != 0) {
                            // The change goes to the unit's relation with no card, because
                            // addEffect returns before queuing one for row 1. It also goes to the
                            // rank's stats[2] entry while that is below 20, and topic slot 6 adds
                            // 5 to stat 9.
                            addEffect(this.unitId, 1, change, false);
                            if (this.rank >= 1 && this.rank <= 6 && Game.stats[2][this.rank] < 20) {
                                addEffect(this.rank, 2, change, false);
                            }
                            if (actionSlot == 6) {
                                addEffect(9, 0, 5, false);
                            }
                        }
                        // talkCosts holds pairs per topic. The odd entry is added to the time
                        // counter.
                        addEffect(1, 3, Game.talkCosts[((actionSlot - 3) * 2) + 1], false);
                    } else if (actionSlot == 8 && ((Game.menus[actionSlot][1] + 1) * 20 > Game.stats[1][this.unitId] || !Game.isFeatureEnabled(this.unitId))) {
                        // Refusals show 159 when the relation is too low and 160 when the unit's
                        // feature is disabled.
                        Game.showMessage(Game.isFeatureEnabled(this.unitId) ? 159 : 160, this.unitId, 6);
                    } else if (actionSlot == 8 && ((Game.dailyCounts[this.unitId][4] >> (choice << 1)) & 3) == 2) {
                        // 161 is shown when this choice was already done twice today.
                        Game.showMessage(161, this.unitId, 6);
                    } else {
                        int level = 0;
                        // Only action 8 reads and bumps the daily counter. Action 7 keeps level 0,
                        // so its effects always apply.
                        if (actionSlot == 8 && (level = (Game.dailyCounts[this.unitId][4] >> (choice << 1)) & 3) < 2) {
                            Game.dailyCounts[this.unitId][4] &= ~(3 << (choice << 1));
                            Game.dailyCounts[this.unitId][4] |= (level + 1) << (choice << 1);
                        }
                        if (level < 2) {
                            // skip the effect lists of the choices before this one
                            int pos = 0;
                            for (int k = 0; k < choice; k++) {
                                int skip = Game.actionEffects[actionSlot - 7][pos++] * 2;
                                pos += skip;
                            }
                            // Each choice's list is a count byte followed by count pairs (target,
                            // amount). With the list {1, 3, 5, 2, 0, -2, 12, -12}, choice 1 skips
                            // 3 bytes and reads two pairs: stat 0 changes by -2 and money by
                            // -1200.
                            byte count = Game.actionEffects[actionSlot - 7][pos++];
                            for (int n = 0; n < count; n++) {
                                byte target = Game.actionEffects[actionSlot - 7][pos++];
                                int amount = Game.actionEffects[actionSlot - 7][pos++];
                                // Targets below 12 are the player's stats[0] row, shown as cards.
                                if (target < 12) {
                                    addEffect(target, 0, amount, false);
                                } else if (target == 12) {
                                    // Money amount -12 is scaled by 100, so -12 becomes -1200.
                                    if (amount == -12) {
                                        amount *= 100;
                                    }
                                    addEffect(0, 3, amount, false);
                                } else if (target == 13) {
                                    addEffect(1, 3, amount, false);
                                } else if (target == 14) {
                                    addEffect(this.unitId, 1, amount, false);
                                } else if (target == 15) {
                                    // Targets 15 to 17 change the unit's mood rows directly, with
                                    // no clamping and no card.
                                    Game.unitMoods[0][this.unitId] += amount;
                                } else if (target == 16) {
                                    Game.unitMoods[1][this.unitId] += amount;
                                } else if (target == 17) {
                                    Game.unitMoods[2][this.unitId] += amount;
                                }
                            }
                        }
                    }
                    // Ends the interaction: the emote is hidden, the unit goes idle, focus is
                    // released and the player picks its target again.
                    this.flags[this.secondarySlot] = (short) (this.flags[this.secondarySlot] | 4);
                    this.state = 0;
                    focusUnit = null;
                    playerUnit.selectTarget(playerUnit.xs[0], playerUnit.ys[0]);
                }
                break;
            }
            case 4:
                // Selected: both markers are hidden, then the primary slot shows frame 10 at the
                // unit's position.
                this.flags[this.primarySlot] = (short) (this.flags[this.primarySlot] | 4);
                this.flags[this.secondarySlot] = (short) (this.flags[this.secondarySlot] | 4);
                setFrameAt(this.primarySlot, 10);
                if (isMainFrameDone()) {
                    chooseCommand(0);
                }
                break;
            case 5:
                moveToTarget();
                break;
            case 6:
                // Chases the player's current position. Once within distSq 162 the unit stops and
                // the player re-selects, so with dx 9 and dy 8 (145) it stops, but with dx 9 and
                // dy 9 (162) it keeps going.
                this.targetX = playerUnit.xs[0];
                this.targetY = playerUnit.ys[0];
                if (distSq(this.xs[0], this.ys[0], playerUnit.xs[0], playerUnit.ys[0]) < 162) {
                    this.state = 0;
                    playerUnit.selectTarget(playerUnit.xs[0], playerUnit.ys[0]);
                    break;
                }
                // State 6 falls through to the walking code after setting unitApproaching.
                unitApproaching = true;
            case 7:
            case 8:
            case 9:
                // A walking unit loses focus, so the player cannot talk to it mid-walk.
                moveToTarget();
                if (focusUnit == this) {
                    focusUnit = null;
                }
                if (this.targetX == 0 && this.targetY == 0) {
                    // A unit summoned with a target (state 7) hides entry 0 on arrival. States 6,
                    // 8 and 9 stay visible and go idle.
                    if (this.state == 7) {
                        this.flags[0] = (short) (this.flags[0] | 4);
                    }
                    chooseCommand(0);
                    this.state = 0;
                }
                break;
            default:
                break;
        }
        if (this.cooldown == 0) {
            this.cooldown = 100;
        }
        // Pending emotes are redrawn each tick. A selected unit shows frame 5 instead.
        if (Game.emotes[this.unitId] != 0) {
            if (this.state != 4) {
                setFrameAt(this.secondarySlot, Game.emotes[this.unitId]);
            } else {
                setFrameAt(this.secondarySlot, 5);
            }
        }
        // Only the two marker slots are advanced here. Entry 0 is not advanced in this method.
        advanceFrame(this.primarySlot);
        advanceFrame(this.secondarySlot);
    }

    /**
     * Advances the clock one step. clock[1] counts minutes, as the HUD shows them with / 60 and %
     * 60, and each call also queues a time card.
     */
    public final void onTick() {
        addEffect(1, 3, 1, false);
        // The check sees the clock after the increment, so it fires when clock[1] moves from 59 to
        // 60. Instant effects change stats without cards.
        if (Game.clock[1] % 60 == 0) {
            addEffect(0, 0, -4, true);
            addEffect(1, 0, -4, true);
            addEffect(2, 0, 8, true);
            addEffect(5, 0, -25, true);
            addEffect(3, 0, 4, true);
            for (int i = 0; i < 47; i++) {
                // Moods drop by up to 25 without going below 0: 30 becomes 5 and 10 becomes 0.
                if (Game.unitMoods[0][i] > 0) {
                    Game.unitMoods[0][i] -= Game.unitMoods[0][i] > 25 ? (byte) 25 : Game.unitMoods[0][i];
                }
            }
            int worstIdx = -1;
            int worst = 20;
            // Uses the same need rule as chooseCommand and shows message 237 plus the neediest
            // stat's index.
            for (int j = 0; j < 5; j++) {
                int need = Game.stats[0][j];
                if ((44 & (1 << j)) != 0) {
                    need = 100 - need;
                }
                if (need < worst) {
                    worst = need;
                    worstIdx = j;
                }
            }
            if (worstIdx != -1) {
                Game.showMessage(worstIdx + 237, 32, 7);
            }
        }
        // Every 1440 minutes all daily interaction counters reset, which again allows the +10 and
        // +5 reactions.
        if (Game.clock[1] % 1440 == 0) {
            for (int i2 = 0; i2 < Game.dailyCounts.length; i2++) {
                for (int j2 = 0; j2 < Game.dailyCounts[i2].length; j2++) {
                    Game.dailyCounts[i2][j2] = 0;
                }
            }
        }
    }

    /**
     * Applies a change at once and queues its HUD animation. The unit and row go into the first
     * free slot (phase 0), and phases are set only for cases that show a card.
     */
    public static void addEffect(int unit, int type, int value, boolean instant) {
        int slot = 0;
        for (int i = 0; i < 8; i++) {
            if (effectSlots[i][0] != 0) {
                continue;
            }
            effectSlots[i][2] = (byte) unit;
            effectSlots[i][3] = (byte) type;
            effectValues[i] = value;
            slot = i;
            break;
        }
        // Stat rows clamp to 0..100, with the slot recording the real change: stat 95 plus 10
        // becomes 100 with a recorded +5.
        if (type != 3) {
            if (Game.stats[type][unit] + value < 0) {
                value = -Game.stats[type][unit];
                effectValues[slot] = value;
            } else if (Game.stats[type][unit] + value > 100) {
                value = 100 - Game.stats[type][unit];
                effectValues[slot] = value;
            }
            Game.stats[type][unit] += value;
            // Relation changes (row 1) claim no slot phase, so the slot stays free.
            if (type == 1) {
                return;
            }
            // Instant changes and unit 11 of row 0 update the stat with no card.
            if (!instant && (unit != 11 || type != 0)) {
                effectSlots[slot][0] = 1;
            }
        } else {
            // Row 3 changes the money (0) or time (1) clock without clamping. A non-instant change
            // starts phase 5 or 6 with a countdown of 5.
            Game.clock[unit] += value;
            if (!instant) {
                if (unit == 0) {
                    effectSlots[slot][0] = 5;
                    effectSlots[slot][1] = 5;
                    return;
                }
                if (unit == 1) {
                    effectSlots[slot][0] = 6;
                    effectSlots[slot][1] = 5;
                }
            }
        }
    }

    /**
     * This is the HUD overlay. Dirty bits select which parts to redraw, and hudSlide slides the
     * bars in or out by 26 pixels per step, so slideY2 ranges from 0 to 26.
     */
    private void drawEffects() {
        int moneyNudge = 0;
        int timeNudge = 0;
        // hudSlide counts down each frame. In state 10 during a sequence the offset is reversed (5
        // - hudSlide), so the bars slide out instead of in.
        if (hudSlide > 0) {
            hudSlide--;
        }
        // For example, hudSlide 3 gives slideY 78 and slideY2 15 after integer division.
        int slideY = ((Game.runningSequence == 0 || Game.gameState != 10) ? hudSlide : 5 - hudSlide) * 26;
        int slideY2 = slideY / 5;
        // Redraw bits: 262144 the top bar, 524288 the bottom bar, 16777216 the 6-pixel strip at y
        // 138, 1048576 the bottom bar frame, 2097152 money, 4194304 the clock and 8388608 the
        // label. Each is cleared with its complement after drawing.
        if ((Game.redrawFlags & 262144) != 0) {
            if (Game.runningSequence != 0 && Game.gameState == 10) {
                Game.g.setColor(0);
                Game.g.fillRect(0, 0, 128, 16);
            }
            if (Game.runningSequence == 0 || hudSlide != 0 || Game.gameState != 10) {
                Game.sprites[124].drawFrame(Game.g, 76, 64, 80 - slideY2, 0, 0, 0);
                // Redrawing the top bar also requests the money and clock (2097152 plus 4194304),
                // since it paints over them.
                Game.redrawFlags |= 6291456;
            }
            Game.redrawFlags &= -262145;
        }
        if ((Game.redrawFlags & 524288) != 0) {
            if (Game.runningSequence != 0 && Game.gameState == 10) {
                Game.g.setColor(0);
                Game.g.fillRect(0, 144, 128, 16);
            }
            if (Game.runningSequence == 0 || hudSlide != 0 || Game.gameState != 10) {
                Game.sprites[124].drawFrame(Game.g, 77, 64, 80 + slideY2, 0, 0, 0);
            }
            Game.redrawFlags &= -524289;
        }
        // While the bars are hidden in a sequence, only the black strips are drawn and everything
        // after is skipped.
        if (Game.runningSequence != 0 && Game.gameState == 10) {
            return;
        }
        if ((Game.redrawFlags & 16777216) != 0) {
            Game.g.setClip(0, 138, 128, 6);
            Game.sprites[124].drawFrame(Game.g, 78, 64, 80, 0, 0, 0);
            Game.g.setClip(0, 0, 128, 160);
            Game.redrawFlags &= -16777217;
        }
        if ((Game.redrawFlags & 1048576) != 0) {
            // While Game.actionTimer runs, the first half of each second clips off x 106 and
            // beyond, so that part of the bar blinks.
            if (Game.actionTimer != 0 && Game.lastFrameTime % 1000L < 500L) {
                Game.g.setClip(0, 0, 106, 160);
            }
            Game.sprites[124].drawFrame(Game.g, 78, 64, 80 + slideY2, 0, 0, 0);
            if (Game.actionTimer != 0) {
                Game.g.setClip(0, 0, 128, 160);
            }
            Game.redrawFlags |= 8388608;
            Game.redrawFlags &= -1048577;
        }
        activeEffects = false;
        if (Game.gameState == 10) {
            // Slot i is drawn with this actor's entry i, so only the first entryCount slots ever
            // show. Countdowns fall by one per frame at the end of the loop.
            for (int i = 0; i < this.entryCount; i++) {
                int value = 0;
                switch (effectSlots[i][0]) {
                    case 0:
                        effectValues[i] = 0;
                        this.flags[i] = (short) (this.flags[i] | 4);
                        break;
                    case 1:
                        activeEffects = true;
                        this.flags[i] = (short) (this.flags[i] & -5);
                        // A new card starts off-screen at x 228 and slides 20 pixels per frame to
                        // 128 in five frames. Each move re-arms the countdown to 5.
                        this.xs[i] = 228 + (cardCount * 20);
                        this.ys[i] = (cardCount * 18) + 25;
                        cardCount++;
                        effectSlots[i][0] = 2;
                        break;
                    case 2:
                        activeEffects = true;
                        if (this.xs[i] > 128) {
                            this.xs[i] = this.xs[i] - 20;
                            effectSlots[i][1] = 5;
                        }
                        // Before counting, the card shows the old value, the stat minus the
                        // change.
                        value = Game.stats[effectSlots[i][3]][effectSlots[i][2]] - effectValues[i];
                        if (effectSlots[i][1] == 0) {
                            effectSlots[i][0] = 3;
                            effectSlots[i][1] = 20;
                            // Once the card has rested, it counts for 20 frames and plays track 21
                            // for gains or 20 for losses.
                            Game.playTrack(effectValues[i] > 0 ? 21 : 20);
                        }
                        break;
                    case 3:
                        activeEffects = true;
                        // The value eases linearly. A change of 10 shows stat - 10 at countdown
                        // 20, stat - 5 at 10 and the new stat at 0.
                        value = Game.stats[effectSlots[i][3]][effectSlots[i][2]] - ((effectValues[i] * effectSlots[i][1]) / 20);
                        if (effectSlots[i][1] == 0) {
                            effectSlots[i][0] = 4;
                        }
                        break;
                    case 4:
                        activeEffects = true;
                        // The card leaves at 40 pixels per frame. After five frames at rest the
                        // slot is freed and cardCount drops.
                        if (this.xs[i] < 228) {
                            this.xs[i] = this.xs[i] + 40;
                            effectSlots[i][1] = 5;
                        }
                        value = Game.stats[effectSlots[i][3]][effectSlots[i][2]];
                        if (effectSlots[i][1] == 0) {
                            cardCount--;
                            effectSlots[i][0] = 0;
                        }
                        break;
                    case 5:
                        this.flags[i] = (short) (this.flags[i] & -5);
                        // Money gains show frame 2 at (3, 16) and losses frame 3 at (20, 17),
                        // redrawing the top bar and money text each frame.
                        int k = effectValues[i] > 0 ? 2 : 3;
                        this.xs[i] = effectValues[i] > 0 ? 3 : 20;
                        this.ys[i] = effectValues[i] > 0 ? 16 : 17;
                        setFrame(i, k);
                        advanceFrame(i);
                        paint(Game.g, i, 0, 0);
                        Game.redrawFlags |= 2359296;
                        // The amount still to show shrinks by value / (countdown + 1). 100 goes
                        // 84, 68, 51, 34, 17, 0, so the money text, drawn as clock[0] minus the
                        // remainder, counts up to the new total.
                        effectValues[i] = effectValues[i] - (effectValues[i] / (effectSlots[i][1] + 1));
                        moneyNudge = effectValues[i];
                        if (effectSlots[i][1] == 0) {
                            effectSlots[i][0] = 0;
                        }
                        break;
                    case 6:
                        // The time card eases the same way, so the clock digits roll forward.
                        effectValues[i] = effectValues[i] - (effectValues[i] / (effectSlots[i][1] + 1));
                        timeNudge = effectValues[i];
                        Game.redrawFlags |= 4194304;
                        if (effectSlots[i][1] == 0) {
                            effectSlots[i][0] = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Only stat cards (phases 2 to 4) draw a card frame. The card is drawn 76 pixels
                // left of the entry's x.
                if (effectSlots[i][0] >= 2 && effectSlots[i][0] <= 4) {
                    Game.sprites[124].drawFrame(Game.g, 18, this.xs[i] - 76, this.ys[i], 0, 0, 0);
                    drawCard(effectSlots[i][2], effectSlots[i][3], effectValues[i], this.xs[i] - 76, this.ys[i], value, i, 0);
                }
                if (effectSlots[i][1] > 0) {
                    effectSlots[i][1]--;
                }
            }
        }
        if ((Game.redrawFlags & 2097152) != 0) {
            Game.font.paletteIndex = 0;
            // Money is printed with the language's thousands separator, moving with the top bar.
            Game.font.drawText(Game.g, formatNumber(Game.clock[0] - moneyNudge), 10, 7 - slideY2, Graphics.TOP | Graphics.LEFT);
            Game.redrawFlags &= -2097153;
        }
        if ((Game.redrawFlags & 4194304) != 0) {
            Game.g.setColor(0);
            Game.g.fillRect(42, 3 - slideY2, 39, 10);
            // Languages 1, 2, 5 and 6 show 24-hour time shifted 4 pixels. The others show 12-hour
            // time, with 0 as 12, plus a marker frame.
            int hours = (Game.clock[1] - timeNudge) / 60;
            int shift = 0;
            int shownHours;
            if (Game.language != 6 && Game.language != 1 && Game.language != 2 && Game.language != 5) {
                shownHours = hours % 12 == 0 ? 12 : hours % 12;
            } else {
                shift = 4;
                shownHours = hours % 24;
            }
            // At clock[1] 810, hours is 13. A 12-hour display shows 01:30 with marker frame 74 (73
            // + 13 / 12 % 2), and a 24-hour display shows 13:30.
            int[] clock = {shownHours, (Game.clock[1] - timeNudge) % 60};
            for (int j = 0; j < 2; j++) {
                for (int k3 = 0; k3 < 2; k3++) {
                    // k3 == 0 picks the tens digit, k3 == 1 the ones digit
                    int n = clock[j] / (9 * (1 - k3) + 1) % 10;
                    // Digits are frames 63 to 72, placed 6 pixels apart with a 3-pixel gap between
                    // hours and minutes. Frame 75 sits between them.
                    Game.sprites[124].drawFrame(Game.g, n + 63, 43 + shift + ((j * 2) + k3) * 6 + (j * 3), 4 - slideY2, 0, 0, 0);
                }
            }
            Game.sprites[124].drawFrame(Game.g, 75, 43 + shift + 11, 4 - slideY2, 0, 0, 0);
            if (Game.language != 6 && Game.language != 1 && Game.language != 2 && Game.language != 5) {
                Game.sprites[124].drawFrame(Game.g, 73 + hours / 12 % 2, 71, 4 - slideY2, 0, 0, 0);
            }
            Game.g.setColor(16277784);
            Game.g.fillRect(82, 5 - slideY2, 18, 8);
            Game.font.paletteIndex = 0;
            // The day name is string 211 plus the day number modulo 7 from table 1.
            Game.font.drawText(Game.g, Game.getTableString(1, 211 + hours / 24 % 7), 84, 6 - slideY2, Graphics.TOP | Graphics.LEFT);
            Game.redrawFlags &= -4194305;
        }
        // The label is skipped while a popup is open (subState not 0). The request bit stays set
        // until it can be drawn.
        if ((Game.redrawFlags & 8388608) != 0 && Game.subState == 0) {
            Game.g.setColor(0);
            Game.g.fillRect(25, 149 + slideY2, 78, 8);
            if (!(focusUnit == null && actionIndex == -1)) {
                Game.font.paletteIndex = 1;
                // Hotspots take their label from table 1 and units from table 2, both indexed by
                // labelId.
                Game.font.drawText(Game.g, Game.getTableString(focusUnit == null ? 1 : 2, labelId), 64, 151 + slideY2, Graphics.TOP | Graphics.HCENTER);
            }
            Game.redrawFlags &= -8388609;
        }
    }

    /**
     * Inserts one separator before the last three digits: a comma for languages 0 and 5, and a dot
     * for 2, 3 and 6. Languages 1 and 4 use a space only above four characters, so 1234 stays
     * "1234" and 12345 becomes "12 345".
     */
    public static String formatNumber(int k) {
        String s = "" + k;
        String s2 = "";
        if (Game.language != 0 && Game.language != 5) {
            if (Game.language == 2 || Game.language == 3 || Game.language == 6) {
                s2 = ".";
            } else if ((Game.language == 1 || Game.language == 4) && s.length() > 4) {
                s2 = " ";
            }
        } else {
            s2 = ",";
        }
        if (s.length() > 3) {
            s = s.substring(0, s.length() - 3) + s2 + s.substring(s.length() - 3);
        }
        return s;
    }

    /**
     * Draws a five-segment relation bar ending at x2 - posX. Frame base 50 is used at 60 or more
     * when the feature is enabled, and 45 otherwise.
     */
    public static void drawRelationBar(int unitId, int x2, int y2, int posX) {
        int b = (Game.stats[1][unitId] < 60 || !Game.isFeatureEnabled(unitId)) ? 45 : 50;
        Game.sprites[124].drawFrame(Game.g, b, x2 - posX, y2, 0, 0, 0);
        // In script 37 of chapter 0 the segments blink, drawn only in the second half of each
        // second.
        if (Game.currentScript != 37 || Game.chapter != 0 || Game.lastFrameTime % 1000L >= 500L) {
            for (int j = 4; j >= 0; j--) {
                // Segment j holds the part of the stat between 20j and 20j + 20, in quarters. Stat
                // 47 fills segments 0 and 1 (frame b + 4) and segment 2 with frame b + 1. Higher
                // segments are empty and not drawn.
                int percent = Game.stats[1][unitId] - (j * 20);
                if (percent < 0) {
                    percent = 0;
                }
                if (percent > 20) {
                    percent = 20;
                }
                int k = percent / 5;
                if (k != 0) {
                    Game.sprites[124].drawFrame(Game.g, b + k, (x2 - posX) - (8 * (4 - j)), y2, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Draws one stat card at (x, y). Row 0 uses texts 157+ and icons 23+, row 2 uses texts 167+
     * and icons 33+, and other rows fall back to text 0 and icon 0.
     */
    public static void drawCard(int unitId, int type, int delta, int x, int y, int value, int slot, int style) {
        int textId = 0;
        int iconId = 0;
        if (type == 0) {
            textId = 157 + unitId;
            iconId = 23 + unitId;
        } else if (type == 2) {
            textId = 167 + unitId;
            iconId = 33 + unitId;
        }
        Game.sprites[124].drawFrame(Game.g, 55, x + 2, y + 2, 0, 0, 0);
        Game.sprites[124].drawFrame(Game.g, iconId, x + 2, y + 2, 0, 0, 0);
        Game.font.paletteIndex = style;
        Game.font.drawText(Game.g, Game.getTableString(1, textId), x + 16, y + 3, Graphics.TOP | Graphics.LEFT);
        Game.font.drawText(Game.g, "" + value, x + 75, y + 3, Graphics.TOP | Graphics.RIGHT);
        // The arrow comes from Game.dialogAnimation's entry for this slot: frame 0 for a gain and
        // 1 for a loss.
        if (delta != 0) {
            Game.dialogAnimation.setFrame(slot, delta >= 0 ? 0 : 1);
            Game.dialogAnimation.advanceFrame(slot);
            Game.dialogAnimation.paintRelative(Game.g, slot, x + 63, y + 14);
        }
        // The colour level is value / 20, with 100 capped to 4. The inverted stats in mask 44
        // reverse it, so a high value there draws with level 0's colour.
        int level = value / 20;
        if (level == 5) {
            level = 4;
        }
        if (type == 0 && (44 & (1 << unitId)) != 0) {
            level = 4 - level;
        }
        Game.g.setColor(Game.readInt(palette, level * 4));
        // The bar is 41 pixels at 100, so a value of 50 draws 20 pixels.
        Game.g.fillRect(x + 17, y + 10, (41 * value) / 100, 4);
    }

    /**
     * Returns 0 when the move is free and 1 when the player's box would leave cameraBounds[0].
     * Returns 2 when an obstacle polygon contains the point, with altX and altY set to the blocked
     * point or a slide. Returns 3 when the player comes within 3 pixels of a visible unit of type
     * 3 or more (distSq below 9).
     */
    private int tryMoveTo(int newX, int newY, boolean adjust) {
        // Measures entry 0's current frame at the new point. The whole box must stay inside the
        // area in cameraBounds[0].
        if (this == playerUnit && !contains(computeBounds(0, newX, newY), Game.cameraBounds[0])) {
            return 1;
        }
        for (int i = 0; i < Game.obstacles.length; i++) {
            if (traversePath(newX, newY, Game.obstacles[i], false)) {
                this.altX = newX;
                this.altY = newY;
                // With adjust, traversePath runs again from the current position, with altX and
                // altY holding the blocked point, to turn it into a slide along the edge.
                if (adjust) {
                    traversePath(this.xs[0], this.ys[0], Game.obstacles[i], true);
                }
                return 2;
            }
        }
        if (this == playerUnit) {
            // Only the player is blocked by other units, so walking units can pass through each
            // other.
            for (Actor unit = Game.actorListHead; unit != null; unit = unit.nextUnit) {
                // Hidden units (bit 4) and non-unit types never block.
                if (unit.type >= 3 && (unit.flags[0] & 4) == 0 && distSq(newX, newY, unit.xs[0], unit.ys[0]) < 9) {
                    return 3;
                }
            }
        }
        return 0;
    }

    /**
     * Updates the focused unit and hotspot from the point (x2, y2) and refreshes the label. It
     * does nothing during sequences.
     */
    public final void selectTarget(int x2, int y2) {
        int bestDist = 32768;
        Actor bestChar = null;
        int bestAction = -1;
        int doSelect = 0;
        int doAction = 0;
        if (Game.runningSequence != 0) {
            return;
        }
        for (Actor unit = Game.actorListHead; unit != null; unit = unit.nextUnit) {
            int dist;
            // Candidates are visible type-3 units in state 0 or 4, not on animation 56, closer
            // than distSq 324. The nearest one wins.
            if (unit.type == 3 && (unit.flags[0] & 4) == 0 && (unit.state == 0 || unit.state == 4) && unit.animIds[0] != 56
                    && (dist = distSq(x2, y2, unit.xs[0], unit.ys[0])) < bestDist && dist < 324) {
                bestChar = unit;
                bestDist = dist;
            }
        }
        // Hotspots are polygons containing the point. A later match replaces an earlier one, but
        // the current hotspot counts only if nothing matched before it. Inside hotspots 1 and 3
        // with 3 current, the pick is 1, and with 1 current it is 3.
        for (int j = 0; j < Game.hotspots.length; j++) {
            if (traversePath(x2, y2, Game.hotspots[j], false)) {
                if (actionIndex == j) {
                    if (bestAction == -1) {
                        bestAction = j;
                    }
                } else {
                    bestAction = j;
                }
            }
        }
        // With a unit already focused, a hotspot takes over. Otherwise a unit wins over a hotspot.
        if (focusUnit != null) {
            if (bestAction != -1) {
                doAction = 1;
            } else if (bestChar != null) {
                doSelect = 1;
            }
        } else if (bestChar != null) {
            doSelect = 1;
        } else if (bestAction != -1) {
            doAction = 1;
        }
        // Before story progress 5, only hotspots 0 and 4 are taken, unless the current item of
        // menu 0 is 13.
        if (doAction != 0 && (Game.storyProgress >= 5 || bestAction == 0 || bestAction == 4 || Game.menuItems[0][Game.menus[0][1]] == 13)) {
            actionIndex = bestAction;
            actionOffset = 0;
            // Head bit 1 clear means a marker follows: a frame byte and x and y bytes doubled to
            // pixels. The locked hotspot of the current room skips those three bytes and shows no
            // marker.
            byte head = Game.hotspotData[actionIndex][actionOffset++];
            if ((head & 1) == 0) {
                if (Game.lockedHotspot[0] == Game.currentRoom && (Game.lockedHotspot[0] != Game.currentRoom || actionIndex == Game.lockedHotspot[1])) {
                    actionOffset += 3;
                } else {
                    int frame = Game.hotspotData[actionIndex][actionOffset++] & 255;
                    int px = (Game.hotspotData[actionIndex][actionOffset++] & 255) << 1;
                    int py = (Game.hotspotData[actionIndex][actionOffset++] & 255) << 1;
                    int slot;
                    // Frame 7 uses the room's primary marker slot and anything else the secondary.
                    // The other slot is hidden so only one marker shows.
                    if (frame == 7) {
                        slot = roomUnit.primarySlot;
                        roomUnit.flags[roomUnit.secondarySlot] = (short) (roomUnit.flags[roomUnit.secondarySlot] | 4);
                    } else {
                        slot = roomUnit.secondarySlot;
                        roomUnit.flags[roomUnit.primarySlot] = (short) (roomUnit.flags[roomUnit.primarySlot] | 4);
                    }
                    roomUnit.placeAt(slot, frame, px, py);
                }
            }
            // Entering a hotspot releases the focused unit, leaving it in state 3 if it is
            // mid-reaction.
            if (focusUnit != null) {
                if (focusUnit.state != 3) {
                    focusUnit.state = 0;
                }
                focusUnit = null;
            }
            // The label byte follows the marker bytes.
            labelId = Game.hotspotData[actionIndex][actionOffset++] & 255;
            Game.redrawFlags |= 8388608;
        } else if (actionIndex != -1) {
            // Leaving every hotspot hides both markers and clears the selection.
            roomUnit.flags[roomUnit.primarySlot] = (short) (roomUnit.flags[roomUnit.primarySlot] | 4);
            roomUnit.flags[roomUnit.secondarySlot] = (short) (roomUnit.flags[roomUnit.secondarySlot] | 4);
            actionIndex = -1;
            Game.redrawFlags |= 8388608;
        }
        if (doSelect != 0) {
            // A unit in mid-reaction keeps focus, and the new selection is dropped.
            if (focusUnit != null) {
                if (focusUnit.state == 3) {
                    return;
                }
                focusUnit.state = 0;
            }
            // The new unit enters state 4 (selected), unless it is itself reacting.
            if (bestChar.state != 3) {
                bestChar.state = 4;
            }
            focusUnit = bestChar;
            actionIndex = -1;
            // Restarts Game.dialogAnimation's timer and text scroll for the newly focused unit.
            Game.dialogAnimation.timer = 15;
            Game.dialogAnimation.textScroll = 0;
            labelId = focusUnit.unitId;
            Game.redrawFlags |= 8388608;
            return;
        }
        // Walking away from a selected unit releases it and clears the label.
        if (focusUnit != null && focusUnit.state == 4) {
            if (focusUnit.state != 3) {
                focusUnit.state = 0;
            }
            focusUnit = null;
            Game.redrawFlags |= 8388608;
        }
    }

    /**
     * Shows frame f in an entry at the body position. The emote slot goes 44 pixels higher.
     */
    private void setFrameAt(int slot, int f) {
        placeAt(slot, f, this.xs[0], slot == this.secondarySlot ? this.ys[0] - 44 : this.ys[0]);
    }

    /**
     * Sets the frame and position and clears bit 4, so the entry becomes visible.
     */
    private void placeAt(int slot, int f, int x2, int y2) {
        setFrame(slot, f);
        this.xs[slot] = x2;
        this.ys[slot] = y2;
        this.flags[slot] = (short) (this.flags[slot] & -5);
    }

    /**
     * Starts action `action`. Byte 0 of its record is the label, bytes 1 and 2 the header bits,
     * and optional fields follow in the order read here. The player enters state 2 and waits for
     * restoreState.
     */
    public final void runAction(int action) {
        scriptPos = 1;
        Game.busyState = 2;
        currentAction = action;
        short k = Game.readShort(Game.actionData[action], scriptPos);
        scriptPos += 2;
        // Marks nothing to restore until the action is accepted. Refused and scene-change actions
        // leave it at -1.
        savedPos[0][0] = -1;
        playerUnit.state = 2;
        // Header bit 128 clear makes this a scene change. Bit 512 clear skips 3 bytes, then comes
        // the scene byte and, unless bit 256 is set, a room byte.
        if ((k & 128) == 0) {
            if ((k & 512) == 0) {
                scriptPos += 3;
            }
            int scene = Game.actionData[action][scriptPos++] & 255;
            // Scene 16 is refused with notice 233 in these rooms before the given story progress,
            // unless items 13 and 18 are both selected in menus 0 and 10.
            if (scene == 16 && (Game.menuItems[0][Game.menus[0][1]] != 13 || Game.menuItems[10][Game.menus[10][1]] != 18)
                    && ((Game.currentRoom == 3 && Game.storyProgress < 52)
                    || (scene == 16 && Game.hero == 1 && Game.currentRoom == 12 && Game.storyProgress < 20)
                    || (scene == 16 && Game.hero == 0 && Game.currentRoom == 16 && Game.storyProgress < 20))) {
                Game.showNotice(233);
                return;
            }
            if ((k & 256) == 0) {
                int room = Game.actionData[action][scriptPos++] & 255;
                // A closed target room refuses with notice 234 and leaves the current room
                // unchanged.
                if ((Game.closedRooms & (1 << room)) != 0) {
                    Game.showNotice(234);
                    return;
                }
                // Marks the action as used in the room it was started from. Java int shifts wrap
                // at 32, so action ids must stay below 32 to get distinct bits.
                Game.usedActions[Game.currentRoom] |= 1 << action;
                Game.currentRoom = room;
            } else {
                Game.usedActions[Game.currentRoom] |= 1 << action;
            }
            Game.changeState(scene, 0, 0);
            return;
        }
        Game.usedActions[Game.currentRoom] |= 1 << action;
        // Bit 1024 clear means a money change follows at offset 3. It is only checked here, and
        // restoreState applies it when the action ends.
        if ((k & 1024) == 0) {
            short dMoney = Game.readShort(Game.actionData[action], scriptPos);
            scriptPos += 2;
            // Actions that would take money below zero are refused with Game.menuState bit 1.
            if (Game.clock[0] + dMoney < 0) {
                Game.menuState |= 1;
                Game.showNotice(232);
                return;
            }
            // Action 3 in room 0 is allowed again only after more than 8640 minutes since clock2,
            // six of the 1440-minute days.
            if (Game.currentRoom == 0 && action == 3) {
                if (Game.clock[1] - Game.clock2 <= 8640) {
                    Game.showNotice(235);
                    return;
                }
                Game.clock2 = Game.clock[1];
            }
            Game.menuState &= -2;
        }
        // The player waits 10 ticks in state 2 before restoreState runs.
        playerUnit.timer = 10;
        // Saves the pose position before the action moves the player.
        savedPos[0][0] = this.xs[0];
        savedPos[0][1] = this.ys[0];
        if ((k & 512) == 0) {
            // The time cost is applied at once, with a card, unlike the money.
            short dTime = Game.readShort(Game.actionData[action], scriptPos);
            scriptPos += 2;
            addEffect(1, 3, dTime, false);
        }
        // Up to two pose steps. Each sets an animation and, unless the next bit is set, a position
        // given as halved bytes. A second step overrides the first.
        if ((k & 1) == 0) {
            setAnim(Game.actionData[action][scriptPos++] & 255);
            if ((k & 2) == 0) {
                this.xs[0] = (Game.actionData[action][scriptPos++] & 255) << 1;
                this.ys[0] = (Game.actionData[action][scriptPos++] & 255) << 1;
            }
        }
        if ((k & 4) == 0) {
            setAnim(Game.actionData[action][scriptPos++] & 255);
            if ((k & 8) == 0) {
                this.xs[0] = (Game.actionData[action][scriptPos++] & 255) << 1;
                this.ys[0] = (Game.actionData[action][scriptPos++] & 255) << 1;
            }
        }
        // Bit 16 clear changes one room entry's frame and optionally its position. The old values
        // are saved for restoreState, and the back buffer is marked stale so the room redraws.
        if ((k & 16) == 0) {
            savedSlot = Game.actionData[action][scriptPos++] & 255;
            savedPos[1][0] = roomUnit.xs[savedSlot];
            savedPos[1][1] = roomUnit.ys[savedSlot];
            savedFlags[0] = roomUnit.animIds[savedSlot];
            savedFlags[1] = roomUnit.frameIndex[savedSlot];
            savedFlags[2] = roomUnit.frameTimer[savedSlot];
            savedFlags[3] = (byte) (roomUnit.flags[savedSlot] & 3);
            roomUnit.setFrame(savedSlot, Game.actionData[action][scriptPos++] & 255);
            Game.backBufferStale = true;
            if ((k & 32) == 0) {
                roomUnit.xs[savedSlot] = (Game.actionData[action][scriptPos++] & 255) << 1;
                roomUnit.ys[savedSlot] = (Game.actionData[action][scriptPos++] & 255) << 1;
            }
        } else {
            savedSlot = -1;
        }
        // Re-sorts depth if the pose moved the player vertically.
        if (savedPos[0][1] != this.ys[0]) {
            Game.resortSlot(this.sortSlot, this.ys[0] > savedPos[0][1]);
        }
        // Header bit 32768 sets bit 1 of the body, the same bit that movement sets when heading
        // toward negative x.
        if ((32768 & k) != 0) {
            this.flags[0] = (short) (this.flags[0] | 1);
        } else {
            this.flags[0] = (short) (this.flags[0] & -2);
        }
        // Fixed sounds for some actions in rooms 0 and 1.
        if (Game.currentRoom == 0) {
            if (action == 0) {
                Game.playTrack(9);
            } else if (action == 1 || action == 2) {
                Game.playTrack(7);
            } else if (action == 4) {
                Game.playTrack(8);
            }
        }
        if (Game.currentRoom == 1 && action == 8) {
            Game.playTrack(10);
        }
    }

    /**
     * Puts the player and any changed room entry back and applies the action's effects. It returns
     * false when no action pose is pending.
     */
    private boolean restoreState() {
        if (savedPos[0][0] == -1) {
            return false;
        }
        // Restores the pre-action position and re-sorts depth if y changed.
        int deltaY = savedPos[0][1] - this.ys[0];
        this.xs[0] = savedPos[0][0];
        this.ys[0] = savedPos[0][1];
        if (deltaY != 0) {
            Game.resortSlot(this.sortSlot, deltaY > 0);
        }
        if (savedSlot != -1) {
            roomUnit.xs[savedSlot] = savedPos[1][0];
            roomUnit.ys[savedSlot] = savedPos[1][1];
            roomUnit.animIds[savedSlot] = savedFlags[0];
            roomUnit.frameIndex[savedSlot] = savedFlags[1];
            roomUnit.frameTimer[savedSlot] = savedFlags[2];
            // Only the low two flag bits are restored. Other bits set during the action stay.
            roomUnit.flags[savedSlot] = (short) (roomUnit.flags[savedSlot] & -4);
            roomUnit.flags[savedSlot] = (short) (roomUnit.flags[savedSlot] | savedFlags[3]);
            savedSlot = -1;
            Game.backBufferStale = true;
        }
        // The money change at offset 3 is applied only on completion. scriptPos must still point
        // at the effect count left by runAction.
        short k = Game.readShort(Game.actionData[currentAction], 1);
        if ((k & 1024) == 0) {
            addEffect(0, 3, Game.readShort(Game.actionData[currentAction], 3), false);
        }
        // The effect list is a count byte then (stat, amount) pairs for the player's stats[0] row,
        // each shown as a card.
        byte count = Game.actionData[currentAction][scriptPos++];
        for (int i = 0; i < count; i++) {
            addEffect(Game.actionData[currentAction][scriptPos++], 0, Game.actionData[currentAction][scriptPos++], false);
        }
        return true;
    }

    /**
     * Switches entry i to animation f and restarts it. A repeated f keeps its place, and f out of
     * the sprite's range is ignored. Restarting sets frameTimer to 0, so a static entry becomes
     * animated.
     */
    public final void setFrame(int i, int f) {
        this.sprites[i] = Game.sprites[this.frameIds[i]];
        if (f >= 0 && this.sprites[i] != null && this.sprites[i].animations != null && f < this.sprites[i].animations.length) {
            if (f != (this.animIds[i] & 255)) {
                this.animIds[i] = (byte) f;
                this.frameIndex[i] = 0;
                this.frameTimer[i] = 0;
            }
        }
    }

    public final void setAnim(int a) {
        setFrame(0, a);
    }

    /**
     * Counts ticks on entry i and moves to the next frame when the count reaches the frame's
     * delay, wrapping to frame 0. With delay 3 the frame changes every third call. Delay 0, a
     * frozen entry (bit 8) and a static entry (timer -1) hold the frame.
     */
    public final void advanceFrame(int i) {
        this.sprites[i] = Game.sprites[this.frameIds[i]];
        if (this.sprites[i] != null) {
            if (this.frameTimer[i] < 0) {
                return;
            }
            if ((this.flags[i] & 8) == 0) {
                int delay = this.sprites[i].getFrameDelay(this.animIds[i] & 255, this.frameIndex[i] & 255);
                if (delay != 0) {
                    this.frameTimer[i] = (byte) (this.frameTimer[i] + 1);
                    if (delay <= this.frameTimer[i]) {
                        this.frameTimer[i] = 0;
                        this.frameIndex[i] = (byte) (this.frameIndex[i] + 1);
                        if ((this.frameIndex[i] & 255) >= this.sprites[i].getFrameCount(this.animIds[i] & 255)) {
                            this.frameIndex[i] = 0;
                        }
                    }
                }
            }
        }
    }

    public final void advance() {
        advanceFrame(0);
    }

    /**
     * True on the last frame when its delay is 0, or on the tick before advanceFrame would wrap.
     * For 4 frames with delay 3 that is frame 3 with timer 2.
     */
    public final boolean isFrameDone(int i) {
        this.sprites[i] = Game.sprites[this.frameIds[i]];
        if ((this.frameIndex[i] & 255) != this.sprites[i].getFrameCount(this.animIds[i] & 255) - 1) {
            return false;
        }
        int delay = this.sprites[i].getFrameDelay(this.animIds[i] & 255, this.frameIndex[i] & 255);
        if (delay == 0 || this.frameTimer[i] == delay - 1) {
            return true;
        }
        return false;
    }

    public final boolean isMainFrameDone() {
        return isFrameDone(0);
    }

    /**
     * Draws entry i offset by (x2, y2) unless it is hidden (bit 4). Animated entries draw their
     * current frame, static ones their animation, and entries with no animation a single frame.
     */
    public final void paint(Graphics g, int i, int x2, int y2) {
        this.sprites[i] = Game.sprites[this.frameIds[i]];
        if ((this.flags[i] & 4) == 0 && this.sprites[i] != null) {
            // Game.drawingActor is set to this actor before the sprite draw call.
            Game.drawingActor = this;
            int x22 = this.xs[i] + x2;
            int y22 = this.ys[i] + y2;
            // The entry's parameter becomes the sprite's palette index before each draw.
            this.sprites[i].paletteIndex = this.params[i];
            if (this.frameTimer[i] >= 0) {
                this.sprites[i].drawAnimationFrame(g, this.animIds[i] & 255, this.frameIndex[i] & 255, x22, y22, (int) this.flags[i], 0, 0);
            } else if (this.animIds[i] != -1) {
                this.sprites[i].drawAnim(g, this.animIds[i] & 255, x22, y22, (int) this.flags[i]);
            } else if (this.frameIndex[i] != -1) {
                this.sprites[i].drawFrame(g, this.frameIndex[i] & 255, x22, y22, (int) this.flags[i], 0, 0);
            }
        }
    }

    /**
     * Draws entry i with its anchor at (x2, y2): the offset cancels its stored position.
     */
    public final void paintRelative(Graphics g, int i, int x2, int y2) {
        paint(g, i, x2 - this.xs[i], y2 - this.ys[i]);
    }

    /**
     * Fills tmpBounds with entry i's box as if drawn at (x2, y2), using the same three modes as
     * paint. With no sprite, the previous contents are returned unchanged.
     */
    private int[] computeBounds(int i, int x2, int y2) {
        this.sprites[i] = Game.sprites[this.frameIds[i]];
        if (this.sprites[i] != null) {
            if (this.frameTimer[i] >= 0) {
                this.sprites[i].getFrameBounds(this.tmpBounds, this.animIds[i] & 255, this.frameIndex[i] & 255, x2, y2, (int) this.flags[i], 0, 0);
            } else if (this.animIds[i] != -1) {
                this.sprites[i].getAnimBounds(this.tmpBounds, this.animIds[i] & 255, x2, y2);
            } else if (this.frameIndex[i] != -1) {
                this.sprites[i].measureFrame(this.tmpBounds, this.frameIndex[i] & 255, x2, y2, (int) this.flags[i], 0, 0);
            }
        }
        return this.tmpBounds;
    }

    public final int[] getBounds(int i) {
        return computeBounds(i, this.xs[i], this.ys[i]);
    }

    /**
     * Boxes are [left, top, right, bottom] with inclusive edges, so touching boxes intersect.
     */
    public static boolean intersects(int[] box1, int[] box2) {
        return box1[0] <= box2[2] && box1[2] >= box2[0] && box1[1] <= box2[3] && box1[3] >= box2[1];
    }

    /**
     * True when box1 lies entirely within box2, edges included.
     */
    private static boolean contains(int[] box1, int[] box2) {
        return box1[0] >= box2[0] && box1[1] >= box2[1] && box1[2] <= box2[2] && box1[3] <= box2[3];
    }

    /**
     * Squared distance, compared against squared limits elsewhere: 9 (3 pixels), 162 and 324 (18
     * pixels).
     */
    private static int distSq(int x1, int y1, int x2, int y2) {
        return ((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1));
    }

    // Returns true when (newX, newY) lies inside the polygon; otherwise, when adjust is set,
    // picks a detour point and a sliding position along the first edge the point is outside of.
    private boolean traversePath(int newX, int newY, byte[] rect, boolean adjust) {
        // Polygon vertices are byte pairs doubled to pixels and offset by the area origin in
        // cameraBounds[0]. The last edge wraps back to the first vertex.
        int ox = Game.cameraBounds[0][0];
        int oy = Game.cameraBounds[0][1];
        for (int j = 0; j < rect.length; j += 2) {
            int x1 = ((rect[j] & 255) << 1) + ox;
            int y1 = ((rect[j + 1] & 255) << 1) + oy;
            int x2 = ((rect[(j + 2) % rect.length] & 255) << 1) + ox;
            int y2 = ((rect[(j + 3) % rect.length] & 255) << 1) + oy;
            // A point is inside only if every edge's cross product is positive, so vertices must
            // be ordered with the interior on that side. Zero, on the edge line, counts as
            // outside.
            if ((x2 - x1) * (newY - y2) - (y2 - y1) * (newX - x2) <= 0) {
                if (adjust) {
                    // The detour corner is chosen only for actors other than the player and only
                    // when none is pending. It is the edge endpoint nearer the target, measured
                    // through distanceTo, pushed 3 pixels further along the edge so it clears the
                    // corner.
                    if (this != playerUnit && this.pendingX == 0 && this.pendingY == 0) {
                        if (distanceTo(x1, y1) < distanceTo(x2, y2)) {
                            this.pendingX = x1;
                            this.pendingY = y1;
                            if (x1 != x2) {
                                this.pendingX += 3 * Game.signum(x1 - x2);
                            }
                            if (y1 != y2) {
                                this.pendingY += 3 * Game.signum(y1 - y2);
                            }
                        } else {
                            this.pendingX = x2;
                            this.pendingY = y2;
                            if (x1 != x2) {
                                this.pendingX += 3 * Game.signum(x2 - x1);
                            }
                            if (y1 != y2) {
                                this.pendingY += 3 * Game.signum(y2 - y1);
                            }
                        }
                    }
                    // When the blocked point differs on both axes, it keeps the current x along
                    // mostly horizontal edges and the current y otherwise.
                    if (this.altX != newX && this.altY != newY) {
                        if (Game.absValue(y1 - y2) < Game.absValue(x1 - x2)) {
                            this.altX = newX;
                        } else {
                            this.altY = newY;
                        }
                    }
                    // Slides horizontally, 4 pixels in the edge's direction, or in the facing
                    // direction on horizontal edges. It then moves y from the blocked point back
                    // toward the current y until it leaves this edge's inner side, at most 8
                    // pixels.
                    if ((Game.absValue(this.altX - newX) <= Game.absValue(this.altY - newY) && x1 != x2) || y1 == y2) {
                        int moveX;
                        if (y2 != y1) {
                            moveX = Game.signum((this.altY - newY) * (x2 - x1) / (y2 - y1)) * 4;
                        } else {
                            moveX = 4 * ((this.flags[0] & 1) == 0 ? 1 : -1);
                        }
                        this.altX = newX + moveX;
                        int stepY = Game.signum(this.altY - newY);
                        int candY = this.altY;
                        // When stepY is 0, candY cannot change and the break check ends the loop
                        // at once.
                        while ((x2 - x1) * (candY - y2) - (y2 - y1) * (this.altX - x2) >= 0) {
                            candY -= stepY;
                            if (candY == this.altY - 8 * stepY) {
                                break;
                            }
                        }
                        this.altY = candY;
                    } else {
                        // Mirror case: slides 4 pixels vertically along the edge, or in the
                        // up/down facing on vertical edges, then pulls x back toward the current x
                        // by at most 8 pixels.
                        int moveY;
                        if (x2 != x1) {
                            moveY = Game.signum((this.altX - newX) * (y2 - y1) / (x2 - x1)) * 4;
                        } else {
                            moveY = 4 * ((this.behaviorFlags & 2) != 0 ? 1 : -1);
                        }
                        this.altY = newY + moveY;
                        int stepX = Game.signum(this.altX - newX);
                        int candX = this.altX;
                        while ((x2 - x1) * (this.altY - y2) - (y2 - y1) * (candX - x2) >= 0) {
                            candX -= stepX;
                            if (candX == this.altX - 8 * stepX) {
                                break;
                            }
                        }
                        this.altX = candX;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Squared distance from a corner to the target. Corners inside an obstacle score 16777215 so
     * the other endpoint is picked.
     */
    private int distanceTo(int newX, int newY) {
        return tryMoveTo(newX, newY, false) == 2 ? 16777215 : ((newX - this.targetX) * (newX - this.targetX)) + ((newY - this.targetY) * (newY - this.targetY));
    }
}
