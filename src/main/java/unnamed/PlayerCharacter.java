/*
 * Runs the player's per-tick behaviour: key handlers pick an action id, and resetMotion sets that
 * action's speeds before handing it to setAction. update then ends finished animations by choosing
 * a follow-up action, runs frame-timed effects, snaps to the floor, and checks contact with NPCs,
 * pickups, battle zones, switches, gates, hazards, exits and save points. In appState 9 it also
 * applies gravity, resolves tiles and clamps the position, and every tick it advances the hit
 * window, regeneration and skill charge slots. Many static fields hold shared progression state
 * (skill levels, charge slots, attack-ready flags) that the constructor and reset partly rewind.
 * Scripted scenes step through ResourceLoader.actorScripts with advanceDemoAction and use
 * shouldAdvance to decide when each step is finished.
 */
package unnamed;

/**
 * The player-controlled hero entity.
 *
 * <p>Handles all player input, physics, combat state management, and animation.
 * Extends {@link Actor} with a large number of player-specific fields
 * (hit offsets, counter arrays, attack refs, etc.).
 */
public final class PlayerCharacter extends Actor {

    /**
     * Holds the current script step for step type 108, set by advanceDemoAction; shouldAdvance
     * compares index 1 with GameCanvas.lastKeyCode and sets this back to null once the awaited key
     * arrives.
     */
    public static short[] scriptArgs;

    public static short healthBarWidth;

    /**
     * update sets savePointReached when an unvisited save point is touched, and sets
     * petFoodCollected when a pickup preset holds an entry of type 12, 13 or 14; no code in this
     * class sets either back to false.
     */
    public static boolean savePointReached, petFoodCollected;

    public static int saveTipDelay;

    /**
     * Reset to 0 together with clearing lockedNoticeHidden the first time a skill key is pressed
     * while its stat is missing.
     */
    public static int lockedNoticeTimer;

    /**
     * Floor height recorded by update whenever the player is snapped onto the floor outside action
     * 4; draw puts the shadow at baseY - 3, so the shadow stays on the last floor height while the
     * player is in the air.
     */
    public static int baseY;

    /**
     * Set to 1 when the player drops through a tile of type 5. While it is nonzero, each onKeyHeld
     * call counts it up: 1 becomes 2, 2 becomes 3, and at 3 the post-increment test succeeds, so
     * it returns to 0 on the third call.
     */
    public static int jumpCount = 0;

    /**
     * Counts ticks in airborne actions (24, 3, 4, 5, 15) on which a jump or side-jump key is held.
     * Each held key adds one, so two keys on the same tick reach 2 at once. At 2 it sets
     * doubleJumpUsed and returns to 0, and it is also zeroed on any tick with none of those keys
     * held.
     */
    public int jumpPresses;

    /**
     * When true, actions 4 and 5 fall with gravity 2 per tick instead of 3. Only resetMotion(0)
     * clears it.
     */
    public boolean doubleJumpUsed;

    /**
     * Set when the attack key (16) arrives during attack actions 8, 9, 10 or 52. When that
     * animation ends, update reads it to chain the next attack in the combo and clears it.
     */
    private static boolean attackQueued = false;

    /**
     * Half the width of the shadow ellipse that draw uses while the player is above the map top.
     */
    public int shadowHalfWidth;
    private byte jumpType;
    /**
     * Gate the player is standing on. update sets it and links the gate back through linkedActor,
     * and clears both once the bounds stop overlapping. handleTiles does not start a fall while it
     * is set.
     */
    private PathMover grabbed;
    /**
     * Effect sprite shown by onFrame in action set 7 and hidden again by onFrame and handleDeath.
     */
    public ChaserUnit effect;

    /**
     * Decremented on each held-key tick while heavyAttackReady or lightAttackReady is set; if both
     * are set it drops by two. When it goes below 0, the flag being checked is cleared and the
     * counter goes back to 20. Combo attacks 9, 10, 52 and 53 start only while it is above 0.
     */
    private byte attackCooldown = 20;
    /**
     * Air attacks (action 21) started since the last reset. resetMotion(0) and resetMotion(12) set
     * it back to 0.
     */
    public byte airAttacks = 0;
    private byte maxAirAttacks = 3;
    /**
     * Marker placed by setTarget 20 pixels left of and 30 pixels above a point. update clears its
     * firedSlots[0] flag on every tick.
     */
    public ChaserUnit overlay;
    /**
     * Countdown used by nextFrame while active is set: from 1 it goes to 0 and then to -1. The
     * frame therefore advances only on the second call, after which the countdown is put back to
     * 1.
     */
    private byte frameHold = 1;
    /**
     * Set each key tick in action 1 (kind 18): -1 while no vertical key is held, 0 once up or
     * down set the vertical speed. Left or right then keep that vertical speed instead of
     * clearing it.
     */
    private int verticalKeyState = -1;
    /**
     * Ticks a horizontal key has been held in action 1; a vertical key resets it to -1.
     */
    private int horizontalHoldTicks = -1;
    /**
     * Steering ticks in action 12: rises by one per held left/right tick up to 4 and drops to 0
     * when no direction is held or an air attack starts.
     */
    private int steerTicks = 0;

    /**
     * Index 0 and 1 are the wrap limits for statCounters[5] and [6], and index 5 is the length of
     * the hit window counted by hitState in update. The other entries are not read in this class.
     */
    public static final short[] statLimits = {4, 4, 3, 6, 20, 30, 200};

    public static final short[] levelThresholds = {0, 200, 500, 1400, 2500, 3700, 5000, 6500, 8000, 9999};

    /**
     * While true, both key handlers ignore input and update skips every contact check (NPCs,
     * pickups, zones, switches, gates, damage, exits, save points). reset sets it back to false.
     */
    public static boolean frozen = false;

    /**
     * resetMotion sets these flags when actions 8, 9 and 10 start. They open the follow-up attack
     * for the next attack key press: heavy gives 9, light gives 10, special gives 52. Each flag is
     * cleared when it is used or when the attack is queued instead.
     */
    public static boolean heavyAttackReady = false;
    public static boolean lightAttackReady = false;
    public static boolean specialReady = false;

    /**
     * Tick counter for the regeneration step in update.
     */
    public int regenTimer = 0;
    /**
     * Shared counters. Index 0 counts extra jumps for resetMotion 4 and 5, and landing in action 0
     * or a door launch clears it. Index 3 is cleared by reset. Index 4 counts down to 0 in update.
     * Indexes 5 and 6 are cyclic counters that wrap at statLimits.
     */
    public static short[] statCounters = new short[7];
    /**
     * Per-weapon attack bonus added by getAttackPower, indexed by weapon 0..2. Index 1 is also the
     * base damage of the action 58 wave. The constructor replaces the array, so outside changes to
     * it last only until the next PlayerCharacter is built.
     */
    public static byte[] bladeAttackBonus = {5, 20, 30};
    public static short[] bladeCostPerLevel = {100, 200, 300};
    public static short[] petCostPerLevel = {30, 30, 30};
    /**
     * Set by resetMotion(52). When set, the attack key in action 1 starts action 53 directly, and
     * the attack key during 52 queues it.
     */
    public static boolean ultimateReady = false;
    /**
     * Both arrays are filled with 1 by every constructor call.
     */
    public static byte[] bladeLevels = new byte[3];
    public static byte[] petLevels = new byte[3];
    /**
     * Skill charge slots 0..4, all updated in update. skillChargeTicks counts ticks and must pass
     * counterLimits[n] before readyCounts[n] gains one. readyFlags[n] is 1 while the slot charges
     * and 2 once it is full. maxCharge minus statValue(n) is the count needed to fill the slot.
     */
    public static short[] skillChargeTicks = new short[5];
    public static short[] counterLimits = {10, 20, 10, 8, 1};
    public static byte[] readyFlags = new byte[5];
    public static byte[] readyCounts = new byte[5];
    public static byte maxCharge = 20;
    public static int[] knockbackTable = {-2, -52, 21, 52};
    /**
     * Shared by script steps 11 and 35. advanceDemoAction seeds knockbackDistance from
     * computeLaunchSpeed, and shouldAdvance grows it by gravityStep every tick and clears both
     * values when the knockback ends.
     */
    public static int knockbackDistance = 0;
    public static int knockbackSpeed = 0;
    /**
     * Starts true. The first press of any skill key whose stat is missing sets it false and
     * restarts lockedNoticeTimer; nothing in this class sets it back to true.
     */
    public static boolean lockedNoticeHidden = true;
    public static byte skillPoints = 0;

    /**
     * statValue reads skillLevels[0][0], [1][0], [1][1], [2][2] and [2][3]. Row 0 index 1 is also
     * added to attack power, row 2 index 0 to defence in applyDamage, and row 2 index 1 is the
     * regeneration amount in update.
     */
    public static byte[][] skillLevels = {{1, 0}, {1, 0}, {0, 0, 0, 0}};

    public static byte[][] skillRequiredLevels = {{1, 3}, {1, 5}, {2, 2, 3, 6}};

    /**
     * Resets shared static tables (bladeAttackBonus, bladeLevels, petLevels, readyFlags) as well as
     * instance state, so building a new player also rewinds those globals. healthBarWidth is set to
     * 74 here and nowhere else in this class.
     */
    public PlayerCharacter() {
        grabbed = null;
        effect = new ChaserUnit();
        mode = 0;
        spriteSet = 0;
        kind = 0;
        petFood = 0;
        healthBarWidth = 74;
        paused = false;
        int i;
        // properties must have at least entryTable.length slots. Each entryTable row supplies
        // reserve, value and max in that order.
        for (i = 0; i < entryTable.length; ++i) {
            properties[i] = new BoundedValue();
        }
        for (i = 0; i < entryTable.length; ++i) {
            properties[i].reserve = entryTable[i][0];
            properties[i].value = entryTable[i][1];
            properties[i].max = entryTable[i][2];
        }
        bladeAttackBonus = new byte[]{5, 20, 30};
        for (i = 0; i < bladeLevels.length; ++i) {
            bladeLevels[i] = 1;
        }
        for (i = 0; i < petLevels.length; ++i) {
            petLevels[i] = 1;
        }
        // Every charge slot starts in the charging state, and skillChargeTicks and readyCounts
        // keep whatever values they already hold.
        for (i = 0; i < readyFlags.length; ++i) {
            readyFlags[i] = 1;
        }
        overlay = new ChaserUnit();
    }

    /**
     * Builds a strip {x, y, width, 14} at the player's next position. It is used to find doors and
     * to test whether the player still overlaps its owner. Facing right, x is nextX plus the
     * sprite's box offset; facing left, the box is mirrored to -(size + offset). y is nextY minus
     * the box height plus an inset that depends on the action: 9 for actions 41, 2, 7 and 40, 30
     * for 3, 40 for 4, and 25 otherwise.
     */
    private int[] getHitBox(final boolean b) {
        int insetY = 40;
        final int nextX = this.nextX;
        final int nextY = this.nextY;
        final int offsetX;
        if ((facing & 0x1) == 1) {
            offsetX = ResourceLoader.actorBoxOffsets[spriteSet][actionId << 1];
        } else {
            offsetX = -(ResourceLoader.actorBoxSizes[spriteSet][actionId << 1] + ResourceLoader.actorBoxOffsets[spriteSet][actionId << 1]);
        }
        if (actionId == 41 || actionId == 2 || actionId == 7 || actionId == 40) {
            insetY = 9;
        } else if (actionId == 3) {
            insetY = 30;
        } else if (actionId != 4) {
            insetY = 25;
        }
        return new int[]{offsetX + nextX, nextY - ResourceLoader.actorBoxSizes[spriteSet][(actionId << 1) + 1] + insetY, ResourceLoader.actorBoxSizes[spriteSet][actionId << 1], 14};
    }

    /**
     * Puts slot n back to charging with zero ticks and zero count. Callers do this as the skill
     * fires, so the slot must charge fully again.
     */
    private static void resetCounter(final int n) {
        skillChargeTicks[n] = 0;
        readyCounts[n] = 0;
        readyFlags[n] = 1;
    }

    /**
     * Pass 0 pushes the player out of solid tiles horizontally. Pass 1 decides whether to start
     * falling (action 3) because there is no ground under the feet.
     */
    private void handleTiles(final int pass) {
        if (pass == 0) {
            // Distance from posX to the far edge of the collision box, used to place the box edge
            // against a tile.
            final int extent = ResourceLoader.actorBoxSizes[spriteSet][actionId << 1] + ResourceLoader.actorBoxOffsets[spriteSet][actionId << 1];
            int rightRow = this.getProbeTile(2)[1];
            final int rightLastRow = this.getProbeTile(3)[1];
            final int rightColumn = this.getProbeTile(2)[0];
            if (facing == 1) {
                // Every row between probe 2 and probe 3 in the right-hand column is tested, so a
                // wall at any height pushes the player. The snap puts the box's right edge on the
                // tile's left edge: for column 10 and extent 12, nextX becomes 160 - 12 = 148.
                while (rightRow <= rightLastRow) {
                    if (Actor.canStepOn(GameObject.world.tileAt(rightColumn, rightRow), this)) {
                        nextX = rightColumn * 16 - extent;
                    }
                    ++rightRow;
                }
            } else {
                for (int leftRow = this.getProbeTile(0)[1], leftLastRow = this.getProbeTile(1)[1], leftColumn = this.getProbeTile(0)[0]; leftRow <= leftLastRow; ++leftRow) {
                    if (Actor.canStepOn(GameObject.world.tileAt(leftColumn, leftRow), this)) {
                        // When facing left, the player snaps to the right edge of the tile,
                        // (leftColumn + 1) * 16, plus the sprite extent.
                        nextX = (leftColumn + 1) * 16 + extent;
                    }
                }
            }
        } else if (pass == 1) {
            switch (actionId) {
                case 0:
                case 1:
                case 2:
                case 7:
                case 22:
                case 48: {
                    final int[] attackRect = this.getProbeTile(5);
                    // In standing, walking and crouch-like actions, a fall (action 3) starts only
                    // when the player is not on the floor, tryAdvance(1) returns false, and there
                    // is no platform, owner or grabbed gate. The tile under the feet (probe 5)
                    // must also not be type 5 or -5.
                    if (!onFloor && !tryAdvance(1) && platform == null && !this.hasOwner() && !this.isGrabbing() && GameObject.world.tileAt(attackRect[0], attackRect[1]) != 5 && GameObject.world.tileAt(attackRect[0], attackRect[1]) != -5) {
                        this.resetMotion((byte) 3);
                        break;
                    }
                    break;
                }
            }
            switch (actionId) {
                case 0:
                case 2: {
                    final int[] attackRect = this.getProbeTile(6);
                    final int tile = GameObject.world.tileAt(attackRect[0], attackRect[1]);
                    // In actions 0 and 2 while carried by an owner, a tile at probe 6 that blocks
                    // vertical motion at the current speed knocks the player off into a fall.
                    // Tiles of type 5 and -5 are excluded.
                    if (tile != 5 && tile != -5 && Actor.blocksVertical(tile, speedY) && this.hasOwner()) {
                        this.resetMotion((byte) 3);
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * True when the mapped skillLevels entry is positive. Indexes outside 0..4 give 0 and therefore
     * false.
     */
    public static final boolean hasStat(final int n) {
        return statValue(n) > 0;
    }

    /**
     * Maps a stat index to a fixed cell of skillLevels. The same index is used by the
     * readyFlags/readyCounts slots in update(), where the value shortens the required charge.
     */
    public static final byte statValue(final int n) {
        byte level = 0;
        switch (n) {
            case 0: {
                level = PlayerCharacter.skillLevels[0][0];
                break;
            }
            case 1: {
                level = PlayerCharacter.skillLevels[2][3];
                break;
            }
            case 2: {
                level = PlayerCharacter.skillLevels[2][2];
                break;
            }
            case 3: {
                level = PlayerCharacter.skillLevels[1][1];
                break;
            }
            case 4: {
                level = PlayerCharacter.skillLevels[1][0];
                break;
            }
        }
        return level;
    }

    /**
     * The visible check makes this run once per death, because the first call hides the player.
     * Property 2 is lowered by one: event 15 is queued when the result is at or below 0, and event
     * 16 otherwise.
     */
    private void handleDeath() {
        if (visible) {
            visible = false;
            effect.visible = false;
            if (adjustProperty(2, -1) <= 0) {
                EventRunner.enqueue(15, 0, 0);
            } else {
                EventRunner.enqueue(16, 0, 0);
            }
        }
    }

    /**
     * Shared frame cues for skill actions 13 and 54: a shake at frame 2, screen effect 1 set to 2
     * at frame 10, and at four frames before the end the screen effects switch and fadeAlpha goes
     * to full.
     */
    private void playSkillFrameCues() {
        if (frame == 2) {
            GameObject.world.startShake(-1, 0, -1, 7);
        } else if (frame == 10) {
            GameObject.world.screenEffects[1] = 2;
        } else if (frame == frameSequence.length - 4) {
            GameObject.world.screenEffects[1] = 0;
            GameObject.world.screenEffects[0] = 1;
            GameRenderer.fadeAlpha = 255;
        }
    }

    /**
     * A vertical check runs inside the horizontal one only when speedX is nonzero and
     * tryAdvance(0) returns true. The horizontal push-out in handleTiles(0) runs on every call.
     */
    private void resolveHorizontal() {
        if (speedX != 0 && tryAdvance(0)) {
            this.resolveVertical();
        }
        this.handleTiles(0);
    }

    private void resolveVertical() {
        // While rising in jump actions 4 and 5, a true result from tryAdvance(1) turns the rise
        // into a slow descent by setting speedY to 1.
        if (speedY < 0) {
            if (tryAdvance(1)) {
                switch (actionId) {
                    case 4:
                    case 5: {
                        speedY = 1;
                        break;
                    }
                }
            }
        } else if (speedY > 0) {
            // While falling, a true result lands the player: falls and jumps go to action 23,
            // action 14 goes to 22, and action 7 goes back to 2.
            if (tryAdvance(1)) {
                switch (actionId) {
                    case 4:
                    case 5:
                    case 15:
                    case 3:
                    case 12:
                    case 11: {
                        resetMotion((byte) 23);
                        break;
                    }
                    case 14: {
                        resetMotion((byte) 22);
                        break;
                    }
                    case 7: {
                        resetMotion((byte) 2);
                        break;
                    }
                }
            }
        } else if (kind != 18) {
            this.handleTiles(1);
        }
    }

    private void clampSpeed() {
        // Caps the fall speed at 20 pixels per tick; upward speeds are left as they are.
        if (speedY > 20) {
            speedY = 20;
        }
    }

    /**
     * Looks up the current frame's attack box from ResourceLoader by kind, action and frame. The
     * box stays null when the tables are missing, when active is set, or when the frame has no box
     * (-1). Even a null box is passed to hitMonsters.
     */
    private void updateFrameBox() {
        final byte kind = this.kind;
        int[] box = null;
        if (ResourceLoader.attackSequenceIds != null && !active) {
            final byte track = ResourceLoader.attackSequenceIds[kind][actionId];
            if (track != -1 && ResourceLoader.attackBoxSequences[kind][track][frame] != -1) {
                box = new int[4];
                final byte boxIndex = ResourceLoader.attackBoxSequences[kind][track][frame];
                box[0] = this.posX + ResourceLoader.attackBoxes[kind][boxIndex][0];
                box[1] = this.posY + ResourceLoader.attackBoxes[kind][boxIndex][1];
                box[2] = ResourceLoader.attackBoxes[kind][boxIndex][2];
                box[3] = ResourceLoader.attackBoxes[kind][boxIndex][3];
                // Facing left mirrors the box around posX. For posX 100, offset 10 and width 30,
                // facing right covers 110..140 and facing left covers 60..90.
                if ((facing & 0x1) == 0) {
                    box[0] = this.posX - ResourceLoader.attackBoxes[kind][boxIndex][0] - box[2];
                }
            }
        }
        GameObject.world.hitMonsters(box);
        // Only ground attack actions 8, 9, 10, 16, 52 and 53 can hit traps; the air attack 21
        // reaches monsters only.
        switch (actionId) {
            case 8:
            case 9:
            case 10:
            case 16:
            case 52:
            case 53: {
                GameObject.world.hitTraps(box);
                break;
            }
        }
    }

    private boolean isGrabbing() {
        return grabbed != null;
    }

    /**
     * Frame callbacks for scripted action sets. For example, set 7 at frame 10 spawns the effect
     * once, guarded by petUnlocked[2], and hides it again at frame 13.
     */
    @Override
    public final void onFrame(final int n) {
        switch (actionSet) {
            case 3: {
                if (n == 6) {
                    GameObject.world.actors[0].visible = true;
                }
                break;
            }
            case 6: {
                if (n == 5) {
                    effect.visible = false;
                }
                break;
            }
            case 7: {
                switch (n) {
                    case 10: {
                        if (WeaponScreen.petUnlocked[2] == 0) {
                            effect.setup(342, posY - 30, 19, 14, 1, 37);
                            WeaponScreen.petUnlocked[2] = 1;
                            break;
                        }
                        break;
                    }
                    case 13: {
                        effect.visible = false;
                        break;
                    }
                }
                break;
            }
            case 13: {
                switch (n) {
                    case 8: {
                        GameObject.world.npcs[0].visible = false;
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void draw(final javax.microedition.lcdui.Graphics graphics) {
        super.draw(graphics);
        // The shadow is skipped in appState 15, outside scenes 0, 2 and 4, in actions 4, 5, 57 and
        // 59, in gameState 7, and while an owner carries the player.
        if (GameObject.world.appState != 15 && (GameCanvas.sceneId == 0 || GameCanvas.sceneId == 2 || GameCanvas.sceneId == 4) && actionId != 4 && actionId != 5 && actionId != 57 && actionId != 59 && GameObject.world.gameState != 7 && !this.hasOwner()) {
            GameRenderer.resetClip(graphics);
            graphics.setColor(0);
            if (posY < 0) {
                if (speedY > 0) {
                    // While above the map top, the width is held at a minimum of 10 in both
                    // directions. Because of that the clamps leave shadowHalfWidth at 10 once it
                    // reaches 10, so the ellipse is drawn 20 wide by 4 high.
                    ++shadowHalfWidth;
                    if (shadowHalfWidth > 10) {
                        shadowHalfWidth = 10;
                    }
                } else {
                    --shadowHalfWidth;
                    if (shadowHalfWidth < 10) {
                        shadowHalfWidth = 10;
                    }
                }
                graphics.fillArc(posX - GameObject.world.cameraX - shadowHalfWidth, baseY - 3 - GameObject.world.cameraY, shadowHalfWidth * 2, 4, 0, 360);
            } else {
                // Normal shadow: an ellipse 20 wide and 6 high centred on posX, placed at the
                // recorded floor height baseY and shifted into screen space by the camera.
                graphics.fillArc(posX - 10 - GameObject.world.cameraX, baseY - 3 - GameObject.world.cameraY, 20, 6, 0, 360);
            }
        }
    }

    @Override
    public final void nextFrame() {
        if (active) {
            if (--frameHold < 0) {
                active = false;
                frameHold = 1;
                ++frame;
            }
        } else {
            ++frame;
        }
    }

    @Override
    public final void resetMotion(final byte actionId) {
        switch (actionId) {
            case 0: {
                // Kind 18 keeps drifting at the scroll speed when idle, except in gameState 4.
                // Standing also clears double-jump use, both screen effects, the extra-jump
                // counter and the air attack count.
                if (kind == 18) {
                    if (GameObject.world.gameState != 4) {
                        speedX = GameCanvas.scrollSpeed;
                    } else {
                        speedX = 0;
                    }
                    speedY = 0;
                } else {
                    speedY = 0;
                    speedX = 0;
                }
                doubleJumpUsed = false;
                GameObject.world.screenEffects[1] = 0;
                GameObject.world.screenEffects[0] = 0;
                statCounters[0] = 0;
                airAttacks = 0;
                break;
            }
            case 1: {
                if (kind != 18) {
                    speedX = this.applyFacing(6);
                    speedY = 0;
                    break;
                }
                break;
            }
            // A fall keeps some forward drift (3) only if the player was already moving
            // horizontally, and starts at speedY 1 so resolveVertical treats it as falling.
            case 3: {
                if (speedX != 0) {
                    speedX = this.applyFacing(3);
                } else {
                    speedX = 0;
                }
                speedY = 1;
                GameObject.world.resetFlash();
                break;
            }
            case 4: {
                // The first jump (extra-jump counter still 0) uses computeLaunchSpeed with
                // gravityStep 4 for a height of 60, or 80 in gameState 4 in scene 1. Later jumps
                // use fixed upward speeds of -12, or -25 in gameState 4.
                if (statCounters[0] == 0) {
                    speedX = this.applyFacing(6);
                    gravityStep = 4;
                    if (GameObject.world.gameState == 4 && GameCanvas.sceneId == 1) {
                        speedY = computeLaunchSpeed(gravityStep, 80);
                        break;
                    }
                    speedY = computeLaunchSpeed(gravityStep, 60);
                    break;
                }
                speedX = this.applyFacing(6);
                if (GameObject.world.gameState == 4) {
                    speedY = -25;
                    break;
                }
                speedY = -12;
                break;
            }
            case 5: {
                // only the first extra jump changes the motion; later presses are ignored
                if (++statCounters[0] <= 2 && statCounters[0] != 2) {
                    if (statCounters[0] == 1) {
                        gravityStep = 4;
                        speedY = computeLaunchSpeed(gravityStep, 60);
                    } else {
                        speedY = -8;
                    }
                    // actionId is set here before setAction is called below.
                    this.actionId = actionId;
                    break;
                }
                return;
            }
            case 7: {
                speedX = this.applyFacing(5);
                speedY = 0;
                break;
            }
            case 8: {
                speedY = 0;
                speedX = 0;
                heavyAttackReady = true;
                break;
            }
            case 9: {
                speedY = 0;
                speedX = 0;
                lightAttackReady = true;
                break;
            }
            case 10: {
                speedY = 0;
                speedX = 0;
                specialReady = true;
                break;
            }
            case 11: {
                // Starts the hit window: hitState counts up in update and blocks further damage
                // until it returns to 0. The knockback pushes away from the facing direction, and
                // kind 18 gets no vertical lift.
                hitState = 1;
                GameCanvas.hpFlashIndex = 0;
                GameObject.world.resetFlash();
                speedX = -this.applyFacing(5);
                if (kind != 18) {
                    speedY = computeLaunchSpeed(gravityStep = 2, 25);
                    break;
                }
                speedY = 0;
                break;
            }
            case 12: {
                // Launch used by type-1 doors and the end of action 24: gravityStep 2 for a height
                // of 120, with a fixed forward speed of 8 in gameState 4.
                airAttacks = 0;
                if (GameObject.world.gameState == 4) {
                    speedX = 8;
                }
                speedY = computeLaunchSpeed(gravityStep = 2, 120);
                break;
            }
            case 54:
            case 55:
            case 13:
            // Skill actions move only in scene 31 for action 18. All of them set property 1 to 0,
            // which spends the full gauge that the key handlers require before starting a skill.
            case 18: {
                if (GameCanvas.sceneId == 31 && actionId == 18) {
                    speedX = this.applyFacing(2);
                    speedY = 0;
                } else {
                    speedY = 0;
                    speedX = 0;
                }
                setProValue(1, 0);
                GameObject.world.screenEffects[1] = 1;
                break;
            }
            case 14: {
                GameObject.world.resetFlash();
                // The death knockback does not move horizontally if a wall is directly ahead, and
                // any owner is released so the player is not carried while dying.
                speedX = this.stopAtWallAhead() ? 0 : -this.applyFacing(4);
                if (kind != 18) {
                    speedY = computeLaunchSpeed(gravityStep = 2, 40);
                } else {
                    speedY = 0;
                }
                if (owner != null) {
                    releaseOwner();
                    break;
                }
                break;
            }
            case 15: {
                speedX = this.applyFacing(7);
                speedY = 1;
                GameObject.world.resetFlash();
                break;
            }
            case 22: {
                speedY = 0;
                speedX = 0;
                break;
            }
            case 52: {
                speedY = 0;
                speedX = 0;
                ultimateReady = true;
                break;
            }
            case 57: {
                speedX = 0;
                speedY = 10;
                break;
            }
            case 58: {
                speedY = 0;
                speedX = 0;
                break;
            }
            default: {
                speedY = 0;
                speedX = 0;
                break;
            }
        }
        // Must run last: the speed setup above depends on the old action in some cases, and
        // setAction then installs the new animation.
        this.setAction(actionId, ResourceLoader.kindAnimationOverrides[kind]);
    }

    @Override
    public final void update() {
        // frame passes the end of frameSequence only after nextFrame. Here it wraps to 0 and the
        // finished action picks its follow-up. Attack combos chain 8 to 9 to 10 to 52 to 53 when
        // attackQueued is set; without it they fall back to 0.
        if (frame >= frameSequence.length) {
            frame = 0;
            switch (actionId) {
                case 16: {
                    if (attackQueued) {
                        this.resetMotion((byte) 9);
                        attackQueued = false;
                        break;
                    }
                    this.resetMotion((byte) 2);
                    break;
                }
                case 53: {
                    this.resetMotion((byte) 0);
                    break;
                }
                case 21: {
                    this.resetMotion((byte) 3);
                    break;
                }
                case 22: {
                    this.handleDeath();
                    break;
                }
                // Actions 14 and 11 end here only for kind 18. Other kinds stay in them until
                // resolveVertical lands them on the ground.
                case 14: {
                    if (kind != 18) {
                        break;
                    }
                    this.resetMotion((byte) 22);
                    break;
                }
                case 11: {
                    if (kind != 18) {
                        break;
                    }
                    this.resetMotion((byte) 0);
                    break;
                }
                case 13:
                case 18:
                case 54:
                case 55:
                case 58: {
                    this.resetMotion((byte) 0);
                    GameObject.world.screenEffects[1] = 0;
                    break;
                }
                case 40:
                case 23: {
                    this.resetMotion((byte) 0);
                    break;
                }
                case 41: {
                    this.resetMotion((byte) 2);
                    break;
                }
                case 50: {
                    this.resetMotion((byte) 0);
                    break;
                }
                // jumpType is set by the input that started this action and selects the
                // follow-up: 0 gives action 5, 1 gives action 4, 2 gives action 12.
                case 24: {
                    switch (jumpType) {
                        case 0: {
                            this.resetMotion((byte) 5);
                            break;
                        }
                        case 1: {
                            this.resetMotion((byte) 4);
                            break;
                        }
                        case 2: {
                            this.resetMotion((byte) 12);
                            break;
                        }
                    }
                    break;
                }
                case 52: {
                    if (attackQueued) {
                        this.resetMotion((byte) 53);
                        attackQueued = false;
                        break;
                    }
                    this.resetMotion((byte) 0);
                    break;
                }
                case 8: {
                    switch (kind) {
                        case 0:
                        case 18: {
                            if (attackQueued) {
                                this.resetMotion((byte) 9);
                                attackQueued = false;
                                break;
                            }
                            this.resetMotion((byte) 0);
                            break;
                        }
                    }
                    break;
                }
                case 9: {
                    switch (kind) {
                        case 0: {
                            if (attackQueued) {
                                this.resetMotion((byte) 10);
                                attackQueued = false;
                                break;
                            }
                            this.resetMotion((byte) 0);
                            break;
                        }
                    }
                    break;
                }
                case 10: {
                    if (attackQueued) {
                        this.resetMotion((byte) 52);
                        attackQueued = false;
                        break;
                    }
                    this.resetMotion((byte) 0);
                    break;
                }
            }
        }
        // frame is within range here because the block above wraps it once it passes the end of
        // the sequence.
        spriteId = frameSequence[frame];
        switch (actionId) {
            case 0: {
                // Counters 5 and 6 advance only while nonzero and wrap to 0 at statLimits[0] and
                // [1] (both 4). Starting from 1, the sequence is 2, 3, 4 and then 0, after which
                // they stay at 0 until something else sets them.
                if (PlayerCharacter.statCounters[5] != 0) {
                    final short[] statCounters = PlayerCharacter.statCounters;
                    short n;
                    if (PlayerCharacter.statCounters[5] >= PlayerCharacter.statLimits[0]) {
                        n = 0;
                    } else {
                        final short[] statCounters2 = PlayerCharacter.statCounters;
                        n = (short) (statCounters2[5] + 1);
                        statCounters2[5] = n;
                    }
                    statCounters[5] = n;
                }
                if (PlayerCharacter.statCounters[6] != 0) {
                    final short[] statCounters3 = PlayerCharacter.statCounters;
                    short n2;
                    if (PlayerCharacter.statCounters[6] >= PlayerCharacter.statLimits[1]) {
                        n2 = 0;
                    } else {
                        final short[] statCounters4 = PlayerCharacter.statCounters;
                        n2 = (short) (statCounters4[6] + 1);
                        statCounters4[6] = n2;
                    }
                    statCounters3[6] = n2;
                    break;
                }
                break;
            }
            case 21:
            case 8:
            case 9:
            case 10:
            case 16:
            case 53:
            case 52: {
                // Only kind 0 builds attack boxes for these ground and air attacks.
                switch (kind) {
                    case 0: {
                        this.updateFrameBox();
                        break;
                    }
                }
                break;
            }
        }
        switch (actionId) {
            case 18: {
                this.updateFrameBox();
                switch (frame) {
                    case 18: {
                        GameObject.world.screenEffects[1] = 2;
                        break;
                    }
                    case 2: {
                        GameObject.world.startShake(-1, 0, -1, 7);
                        break;
                    }
                }
                // Four frames before the end, the skill flash ends: screen effect 1 clears, effect
                // 0 turns on and fadeAlpha goes to full.
                if (frame == frameSequence.length - 4) {
                    GameObject.world.screenEffects[1] = 0;
                    GameObject.world.screenEffects[0] = 1;
                    GameRenderer.fadeAlpha = 255;
                    break;
                }
                break;
            }
            case 13: {
                this.updateFrameBox();
                this.playSkillFrameCues();
                switch (frame) {
                    case 15: {
                        GameObject.world.screenEffects[1] = 2;
                        break;
                    }
                    case 2: {
                        GameObject.world.startShake(-1, 0, -1, 7);
                        break;
                    }
                }
                if (frame >= frameSequence.length - 1) {
                    GameObject.world.screenEffects[1] = 0;
                    GameObject.world.screenEffects[0] = 1;
                    GameRenderer.fadeAlpha = 255;
                }
                // From frame 16, each frame spawns an effect sprite at a pair from positionTable.
                // The pair index wraps with frame % 16 and is used only while it is below the
                // number of pairs. The table holds screen positions, so the camera offset is added
                // to get world coordinates.
                if (frame >= 16 && frame % 16 < GameRenderer.positionTable.length / 2) {
                    EffectSprite.spawn(GameRenderer.positionTable[frame % 16 << 1] + GameObject.world.cameraX, GameRenderer.positionTable[(frame % 16 << 1) + 1] + GameObject.world.cameraY, 1, 2, 0, 0, 25);
                    break;
                }
                break;
            }
            case 54: {
                this.updateFrameBox();
                switch (frame) {
                    case 21: {
                        GameObject.world.startShake(-1, 0, -1, 7);
                        break;
                    }
                }
                this.playSkillFrameCues();
                break;
            }
            case 55: {
                // Waves start 20 pixels ahead of the player on the facing side. Frame 38 turns the
                // renderer effects on, frames 62, 70 and 77 each fire a wave worth property 17
                // plus 90, and frame 77 turns the effects off again.
                final int spawnOffsetX = (facing == 1) ? 20 : -20;
                switch (frame) {
                    case 38: {
                        GameRenderer.effectsEnabled = true;
                        GameRenderer.directionChanged = true;
                        break;
                    }
                    case 62: {
                        Projectile.spawnWave(0, this.applyFacing(17), properties[17].value + 90, posX + spawnOffsetX, posY - 10, 3, 2, GameObject.world.projectiles, 0, facing);
                        break;
                    }
                    case 70: {
                        Projectile.spawnWave(0, this.applyFacing(17), properties[17].value + 90, posX + spawnOffsetX, posY - 10, 3, 2, GameObject.world.projectiles, 0, facing);
                        break;
                    }
                    case 77: {
                        GameRenderer.effectsEnabled = false;
                        Projectile.spawnWave(0, this.applyFacing(17), properties[17].value + 90, posX + spawnOffsetX, posY - 10, 3, 2, GameObject.world.projectiles, 0, facing);
                        break;
                    }
                }
                break;
            }
            case 58: {
                final int spawnOffsetX = (facing == 1) ? 20 : -20;
                switch (frame) {
                    case 8: {
                        // A single wave at frame 8, with damage from the second blade bonus plus
                        // property 17.
                        Projectile.spawnWave(0, this.applyFacing(23), PlayerCharacter.bladeAttackBonus[1] + properties[17].value, posX + spawnOffsetX, posY - 10, 3, 2, GameObject.world.projectiles, 0, facing);
                        break;
                    }
                }
                break;
            }
            case 59: {
                // Scripted motion in scene 4, chosen by frame band. Before frame 13 the player
                // drops at 10 per tick. From 13 to 17 it is thrown left 15 and up 5 with shaking,
                // from 18 to 29 it drifts left 4 while falling with shaking, and from 30 it moves
                // right 2 while falling.
                if (GameCanvas.sceneId == 4) {
                    if (frame < 13) {
                        speedX = 0;
                        speedY = 10;
                        break;
                    }
                    if (frame >= 13 && frame < 18) {
                        GameObject.world.startShake(-1, 3, -1, 11);
                        speedX = -15;
                        speedY = -5;
                        break;
                    }
                    if (frame >= 18 && frame < 30) {
                        GameObject.world.startShake(-1, 3, -1, 11);
                        speedX = -4;
                        speedY = 10;
                        break;
                    }
                    if (frame >= 30) {
                        speedX = 2;
                        speedY = 10;
                        break;
                    }
                    break;
                }
                break;
            }
        }
        // The intended next position comes from the speeds. Collision steps below may change nextX
        // and nextY, and posX and posY take them over only in appState 9.
        nextX = posX + speedX;
        nextY = posY + speedY;
        prevX = posX;
        if (overlay.firedSlots[0]) {
            overlay.firedSlots[0] = false;
        }
        // snapToFloor returning 0 means floor was found under the player. Falling and jump actions
        // turn into standing once speedY is no longer negative, and outside action 4 the feet are
        // placed on floorY. Otherwise the floor link is cleared.
        if (this.snapToFloor() == 0) {
            if ((actionId == 3 || actionId == 15 || actionId == 4 || actionId == 5) && speedY >= 0) {
                this.resetMotion((byte) 0);
            }
            if (actionId != 4 && speedY >= 0) {
                nextY = floorY;
                baseY = nextY;
            }
        } else {
            floorSegment = -1;
            onFloor = false;
        }
        // Contact checks are skipped while dying (14, 22) or frozen.
        if (actionId != 14 && actionId != 22 && !frozen) {
            if (GameObject.world.npcs != null && GameCanvas.sceneId != 1) {
                // Each NPC gets an event every tick: 35 when the player's bounds touch its box
                // widened by 10 on both sides and 10 downward, and 36 otherwise, including
                // disabled NPCs. An NPC box at x 100 with width 30 is tested as 90..140. Scene 1
                // skips the whole check.
                for (int i = 0; i < GameObject.world.npcs.length; ++i) {
                    if (GameObject.world.npcs[i].enabled) {
                        final int[] bounds = this.getBounds(true);
                        final int[] npcBounds = GameObject.world.npcs[i].getBounds(false);
                        if (GameObject.intersects(bounds, new int[]{npcBounds[0] - 10, npcBounds[1], npcBounds[2] + 20, npcBounds[3] + 10})) {
                            EventRunner.enqueue(35, i, 0);
                            continue;
                        }
                    }
                    EventRunner.enqueue(36, i, 0);
                }
            }
            if (GameObject.world.pickups != null) {
                for (int j = 0; j < GameObject.world.pickups.length; ++j) {
                    // Pickups with state[1] equal to 3 are not collected. state[2] selects a
                    // HomingShot preset of key/value pairs. The last three entries are not pairs,
                    // so a preset of length 7 gives (7 - 3) >> 1 = 2 pairs.
                    if (GameObject.world.pickups[j].alive && GameObject.intersects(this.getBounds(false), GameObject.world.pickups[j].getBounds()) && GameObject.world.pickups != null && GameObject.world.pickups[j].state[1] != 3) {
                        final short[] preset = HomingShot.presets[GameObject.world.pickups[j].state[2]];
                        final int length = preset.length - 3;
                        for (int k = 0; k < length >> 1; ++k) {
                            switch (preset[k << 1]) {
                                case 0: {
                                    // Key 0 passes the current property 0 value with the preset
                                    // amount. Key 15 refers to the pickup by index, and key 16
                                    // queues event 28 as well as the usual event 32.
                                    EventRunner.enqueue(27, properties[0].value, preset[(k << 1) + 1]);
                                    break;
                                }
                                case 6: {
                                    EventRunner.enqueue(32, preset[k << 1], preset[(k << 1) + 1]);
                                    break;
                                }
                                case 12:
                                case 13:
                                case 14: {
                                    PlayerCharacter.petFoodCollected = true;
                                    // Types 12 to 14 give pet food directly: 10 per entry, added
                                    // to the world's player. They also restart the food message
                                    // animation.
                                    GameObject.world.player.petFood += 10;
                                    GameCanvas.foodMessageBlink = 0;
                                    GameCanvas.foodMessageRise = 0;
                                    break;
                                }
                                case 15: {
                                    EventRunner.enqueue(30, j, 0);
                                    break;
                                }
                                case 16: {
                                    EventRunner.enqueue(28, 0, 0);
                                    EventRunner.enqueue(32, preset[k << 1], preset[(k << 1) + 1]);
                                    break;
                                }
                                default: {
                                    EventRunner.enqueue(32, preset[k << 1], preset[(k << 1) + 1]);
                                    break;
                                }
                            }
                        }
                        // Queued once per collected pickup, after all its preset entries have been
                        // handled.
                        EventRunner.enqueue(29, j, 0);
                    }
                }
            }
            if (GameObject.world.gameState == 0 || GameObject.world.gameState == 4) {
                final int[] bounds3 = this.getBounds(true);
                byte region = -1;
                // Each battleZones row is {scene, x, y, width, height}, and only rows for the
                // current scene are tested. Zone checks run only in gameState 0 or 4.
                for (int l = 0; l < ResourceLoader.battleZones.length; ++l) {
                    if (ResourceLoader.battleZones[l][0] == GameCanvas.sceneId && GameObject.intersects(bounds3, new int[]{ResourceLoader.battleZones[l][1], ResourceLoader.battleZones[l][2], ResourceLoader.battleZones[l][3], ResourceLoader.battleZones[l][4]})) {
                        region = (byte) l;
                        break;
                    }
                }
                // Scene regions are matched by scene id. Only the first overlap counts, and it
                // fires only while its battleZoneStates slot is still -1.
                if (region != -1 && GameRenderer.battleZoneStates[region] == -1) {
                    EventRunner.enqueue(6, region, 0);
                    EventRunner.enqueue(21, 0, 0);
                }
            }
            if (GameObject.world.switches != null) {
                // A door is taken as a platform only when the player lands on it: moving down or
                // level, the body box not overlapping the door below 5 pixels under its top, and
                // posY no lower than top + 5. The player is then placed one pixel below the door's
                // top edge.
                if (!this.hasOwner()) {
                    final PathMover doorAt = GameObject.world.findSwitchAt(this.getHitBox(true));
                    if (doorAt != null) {
                        final boolean movingDown = speedY >= 0;
                        final boolean clearOfBody = !GameObject.overlapsRect(doorAt.getBounds()[0], doorAt.getBounds()[1] + 5, doorAt.getBounds()[2], doorAt.getBounds()[3], this.getBounds(false));
                        final boolean nearTop = posY <= doorAt.getBounds()[1] + 5;
                        if (movingDown && clearOfBody && nearTop) {
                            this.setOwner(doorAt);
                            switch (doorAt.moveType) {
                                case 1: {
                                    // Type 1 launches the player: it resets the jump count, sets
                                    // jumpType 2 so the end of action 24 chains to action 12,
                                    // and advances the door animation.
                                    nextY = doorAt.getBounds()[1] + 1;
                                    PlayerCharacter.statCounters[0] = 0;
                                    jumpType = 2;
                                    this.resetMotion((byte) 12);
                                    doorAt.setAnimation(doorAt.actionId + 1);
                                    break;
                                }
                                case 11: {
                                    // Door type 11 ignores the player while its animation is at
                                    // action 18. In phase 1 it moves to phase 2 and steps its
                                    // animation, and at action 1 it shakes the screen. The player
                                    // then lands using getModeCode(0).
                                    if (doorAt.actionId == 18) {
                                        break;
                                    }
                                    if (doorAt.phase == 1) {
                                        doorAt.phase = 2;
                                        if (doorAt.actionId != 18) {
                                            doorAt.setAnimation(doorAt.actionId + 1);
                                        }
                                    }
                                    if (doorAt.actionId == 1) {
                                        GameObject.world.startShake(-1, 4, -1, 11);
                                    }
                                    this.resetMotion(this.getModeCode((byte) 0));
                                    nextY = doorAt.getBounds()[1] + 1;
                                    break;
                                }
                                default: {
                                    this.resetMotion(this.getModeCode((byte) 0));
                                    nextY = doorAt.getBounds()[1] + 1;
                                    break;
                                }
                            }
                        }
                    }
                } else if (actionId == 1) {
                    // While walking on an owner, every switch is checked again. Each one the hit
                    // box overlaps records its own index, enters phase 2 and becomes the owner, so
                    // the last overlapping switch wins. A switch that does not overlap releases
                    // the current owner once the hit box leaves it or posY drops more than 5 below
                    // its top.
                    for (int index = 0; index < GameObject.world.switches.length; ++index) {
                        if (GameObject.intersects(GameObject.world.switches[index].getBounds(), this.getHitBox(true))) {
                            GameObject.world.switches[index].switchIndex = (byte) index;
                            GameObject.world.switches[index].phase = 2;
                            this.setOwner(GameObject.world.switches[index]);
                        } else if (owner != null && (!GameObject.intersects(this.getHitBox(true), owner.getBounds()) || posY > owner.getBounds()[1] + 5)) {
                            this.releaseOwner();
                        }
                    }
                } else if (owner != null && (!GameObject.intersects(this.getHitBox(true), owner.getBounds()) || posY > owner.getBounds()[1] + 5)) {
                    this.releaseOwner();
                }
            }
            if (GameObject.world.gates != null) {
                if (!this.isGrabbing()) {
                    // A gate is grabbed only when the player is at or above its posY. Landing on
                    // it ends a fall or jump the same way floor contact does.
                    final PathMover chest = (PathMover) GameCanvas.findHitObject(this.getBounds(true), GameObject.world.gates);
                    if (chest != null && posY <= chest.posY) {
                        grabbed = chest;
                        chest.linkedActor = this;
                        if (actionId == 3 || actionId == 15 || actionId == 4 || actionId == 5) {
                            this.resetMotion((byte) 0);
                        }
                    }
                } else if (!GameObject.intersects(this.getBounds(false), grabbed.getBounds())) {
                    grabbed.linkedActor = null;
                    grabbed = null;
                }
            }
            if (this.isInteractable()) {
                final int[] bounds4 = this.getBounds(true);
                // Damage is taken only while hitState is 0, so the window started by
                // resetMotion(11) prevents repeated hits. Projectiles deal their lifeTicks as
                // damage, damage zones their contactDamage (not during action 11), and effects 24,
                // 26, 33 and 34 deal fixed 30, 45, 50 and 50.
                if (hitState == 0) {
                    final Projectile projectile = (Projectile) GameCanvas.findHitObject(bounds4, GameObject.world.particles);
                    if (projectile != null) {
                        this.applyDamage(projectile.lifeTicks);
                    }
                    if (GameObject.world.damageZones != null) {
                        final SpriteTile hazard = (SpriteTile) GameCanvas.findHitObject(bounds4, GameObject.world.damageZones);
                        if (hazard != null && actionId != 11) {
                            this.applyDamage(hazard.contactDamage);
                        }
                    }
                    if (GameObject.world.findEffect(bounds4, 24) != null) {
                        this.applyDamage(30);
                    }
                    if (GameObject.world.findEffect(bounds4, 26) != null) {
                        this.applyDamage(45);
                    }
                    if (GameObject.world.findEffect(bounds4, 33) != null) {
                        this.applyDamage(50);
                    }
                    if (GameObject.world.findEffect(bounds4, 34) != null) {
                        this.applyDamage(50);
                    }
                }
                // Trap contact is checked even during the hit window.
                GameObject.world.checkTrapContact(bounds4);
            }
            GameObject.world.checkExits(this.getBounds(true));
            if (GameObject.world.savePoints != null) {
                final SpriteTile savePointTile = (SpriteTile) GameCanvas.findHitObject(this.getBounds(true), GameObject.world.savePoints);
                // Each save point triggers once per auxValue slot and only while its animation is
                // at action 0. The player is centred on it and placed 8 pixels below its bottom,
                // then the game is saved through gameData.
                if (savePointTile != null && !savePointTile.visited[savePointTile.auxValue] && savePointTile.actionId == 0) {
                    posX = savePointTile.posX + savePointTile.width / 2;
                    posY = savePointTile.posY + savePointTile.height + 8;
                    savePointTile.visited[savePointTile.auxValue] = true;
                    savePointTile.setAnimation(1);
                    PlayerCharacter.savePointReached = true;
                    GameObject.gameData.savePoint(this);
                }
            }
        }
        // In gameState 4 the animation is also advanced here, in addition to nextFrame below.
        if (GameObject.world.gameState == 4) {
            this.updateAnimation();
        }
        if (GameObject.world.appState == 9) {
            // Gravity per action, applied only in appState 9. Attacks brake a rise by 8 per tick
            // (-20 becomes -12, then -4, then 4) and fall 1 faster per tick, capped at 18. Falls
            // and knockbacks add 3, and action 11 adds 2. All of these except the attacks use the
            // cap of 20 in clampSpeed.
            switch (actionId) {
                case 8:
                case 9:
                case 10:
                case 52:
                case 53:
                case 21: {
                    if (speedY < 0) {
                        speedY += 8;
                    } else if (speedY > 0) {
                        if (speedY > 18) {
                            speedY = 18;
                        } else {
                            ++speedY;
                        }
                    }
                    break;
                }
                case 3:
                case 14:
                case 15: {
                    speedY += 3;
                    this.clampSpeed();
                    break;
                }
                case 5:
                case 4: {
                    if (!doubleJumpUsed) {
                        speedY += 3;
                    } else {
                        speedY += 2;
                    }
                    this.clampSpeed();
                    break;
                }
                case 12: {
                    if (speedY < 0) {
                        // Action 12 rises with the gravity set by computeLaunchSpeed (gravityStep
                        // 2) and falls faster, at 6 per tick.
                        speedY += gravityStep;
                    } else {
                        speedY += 6;
                    }
                    this.clampSpeed();
                    break;
                }
                case 11: {
                    speedY += 2;
                    this.clampSpeed();
                    break;
                }
            }
            this.stopAtWallAhead();
            // Scene 3 and actions 57 and 59 skip tile resolution. Action 4 resolves vertically
            // first when the tile at probe 6 blocks vertical motion; actions 2, 14, 15, 3 and 5
            // always resolve vertically first; other actions resolve horizontally first.
            if (GameCanvas.sceneId != 3 && actionId != 57 && actionId != 59) {
                switch (actionId) {
                    case 4: {
                        final int[] attackRect = this.getProbeTile(6);
                        if (Actor.blocksVertical(GameObject.world.tileAt(attackRect[0], attackRect[1]), speedY)) {
                            this.resolveVertical();
                            this.resolveHorizontal();
                            break;
                        }
                        this.resolveHorizontal();
                        this.resolveVertical();
                        break;
                    }
                    case 2:
                    case 14:
                    case 15:
                    case 3:
                    case 5: {
                        this.resolveVertical();
                        this.resolveHorizontal();
                        break;
                    }
                    default: {
                        this.resolveHorizontal();
                        this.resolveVertical();
                        break;
                    }
                }
            }
            posX = nextX;
            posY = nextY;
            // A bound of -1 means it is not set. The box extent keeps the sprite inside the
            // bounds: with cameraMaxX 320 and extent 12, posX is held at 308. nextX is updated
            // too, so both stay equal.
            if (GameCanvas.cameraMinX != -1 || GameCanvas.cameraMaxX != -1) {
                final int extent = ResourceLoader.actorBoxSizes[spriteSet][actionId << 1] + ResourceLoader.actorBoxOffsets[spriteSet][actionId << 1];
                if (posX >= GameCanvas.cameraMaxX - extent) {
                    posX = (nextX = GameCanvas.cameraMaxX - extent);
                } else if (posX <= GameCanvas.cameraMinX + extent) {
                    posX = (nextX = extent + GameCanvas.cameraMinX);
                }
            }
            // Scene 3 keeps the player between y 56 and 340.
            if (GameCanvas.sceneId == 3) {
                if (posY <= 56) {
                    nextY = 56;
                    posY = 56;
                } else if (posY >= 340) {
                    nextY = 340;
                    posY = 340;
                }
            }
        }
        // resetMotion(11) and reset set hitState to 1. It then counts up every tick and returns to
        // 0 when it reaches statLimits[5] (30), so the window lasts 29 ticks.
        if (hitState != 0) {
            hitState++;
            if (hitState >= PlayerCharacter.statLimits[5]) {
                hitState = 0;
            }
        }
        // Every 71 ticks, property 0 is adjusted by skillLevels[2][1], which starts at 0.
        if (regenTimer++ >= 70) {
            regenTimer = 0;
            this.adjustProperty(0, skillLevels[2][1]);
        }
        // Only charging slots (flag 1) advance. The tick test uses the value before the increment,
        // so a limit of 10 needs 11 ticks per count. The count is capped at maxCharge minus
        // statValue(n). For slot 0 at level 1 that is 19 counts, about 209 ticks, after which the
        // flag becomes 2.
        for (int n = 0; n < PlayerCharacter.readyFlags.length; n++) {
            if (PlayerCharacter.readyFlags[n] == 1 && PlayerCharacter.skillChargeTicks[n]++ >= PlayerCharacter.counterLimits[n]) {
                PlayerCharacter.readyCounts[n]++;
                PlayerCharacter.skillChargeTicks[n] = 0;
                if (PlayerCharacter.readyCounts[n] >= PlayerCharacter.maxCharge - statValue(n)) {
                    PlayerCharacter.readyCounts[n] = (byte) (PlayerCharacter.maxCharge - statValue(n));
                    PlayerCharacter.readyFlags[n] = 2;
                }
            }
        }
        // Runs after the end-of-animation check at the top, so a frame that passes the end is
        // handled on the next tick.
        this.nextFrame();
        // Falling 48 px below the map bottom stops the player. If property 0 is still positive,
        // the fall drains it to zero and runs handleDeath.
        if (posY >= GameObject.world.mapRows * 16 + 48) {
            speedY = 0;
            speedX = 0;
            if (this.getProValue(0) > 0) {
                this.adjustProperty(0, -this.getProValue(0));
                this.handleDeath();
            }
        }
        // Counter 4 counts down by one per tick and stops at 0.
        if (PlayerCharacter.statCounters[4] != 0) {
            PlayerCharacter.statCounters[4]--;
            if (PlayerCharacter.statCounters[4] <= 0) {
                PlayerCharacter.statCounters[4] = 0;
            }
        }
    }

    /**
     * Damage is the hit minus the defence (property 4 plus skillLevels[2][0]), with a minimum of 1.
     * For example, a hit of 30 against defence 10 costs 20, and a hit of 5 costs 1. Zero damage
     * and scene 31 ignore the hit.
     */
    public final void applyDamage(final int hit) {
        if (hit != 0 && GameCanvas.sceneId != 31) {
            EventRunner.enqueue(37, 0, 0);
            int damage = hit - (properties[4].value + PlayerCharacter.skillLevels[2][0]);
            if (damage > 0) {
                // Here the difference is already positive, so the absolute value is the same
                // number.
                damage = Math.abs(hit - (properties[4].value + PlayerCharacter.skillLevels[2][0]));
            } else {
                damage = 1;
            }
            // The hit reaction starts first. If property 0 then falls to 0 or below, the death
            // knockback (14) replaces it, and hitState is cleared because the hit window is not
            // needed.
            this.resetMotion((byte) 11);
            if (this.adjustProperty(0, -damage) <= 0) {
                this.resetMotion((byte) 14);
                hitState = 0;
            }
        }
    }

    public final void onKeyPressed(final int key) {
        if (!PlayerCharacter.frozen) {
            switch (actionId) {
                // Key state bits 1, 2, 4 and 8 are tested through isKeyHeld; any of them starts
                // walking (action 1) from standing.
                case 0: {
                    if (GameCanvas.isKeyHeld(1)) {
                        this.resetMotion((byte) 1);
                        break;
                    }
                    if (GameCanvas.isKeyHeld(2)) {
                        this.resetMotion((byte) 1);
                        break;
                    }
                    if (GameCanvas.isKeyHeld(4)) {
                        this.resetMotion((byte) 1);
                        break;
                    }
                    if (GameCanvas.isKeyHeld(8)) {
                        this.resetMotion((byte) 1);
                        break;
                    }
                    break;
                }
                // In action 1, the vertical keys take priority over the horizontal ones, and
                // releasing every direction returns to standing. Speeds come from scrollSpeed:
                // with scrollSpeed 4, up gives -8, down 8, left -2 and right 8.
                case 1: {
                    verticalKeyState = -1;
                    if (GameCanvas.isKeyHeld(1)) {
                        speedY = -GameCanvas.scrollSpeed - 4;
                        ++verticalKeyState;
                        horizontalHoldTicks = -1;
                        break;
                    }
                    if (GameCanvas.isKeyHeld(2)) {
                        speedY = GameCanvas.scrollSpeed + 4;
                        ++verticalKeyState;
                        horizontalHoldTicks = -1;
                        break;
                    }
                    if (GameCanvas.isKeyHeld(4)) {
                        speedX = -GameCanvas.scrollSpeed / 2;
                        ++horizontalHoldTicks;
                        if (verticalKeyState == -1) {
                            speedY = 0;
                            break;
                        }
                        break;
                    } else if (GameCanvas.isKeyHeld(8)) {
                        speedX = GameCanvas.scrollSpeed + 4;
                        ++horizontalHoldTicks;
                        if (verticalKeyState == -1) {
                            speedY = 0;
                            break;
                        }
                        break;
                    } else {
                        this.resetMotion((byte) 0);
                        break;
                    }
                }
                // An attack press during action 8 clears the heavy flag and queues the combo step,
                // which update starts when 8 ends.
                case 8: {
                    switch (key) {
                        case 16: {
                            heavyAttackReady = false;
                            attackQueued = true;
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    public final void onKeyHeld(final int key) {
        if (!PlayerCharacter.frozen) {
            // jumpCount runs down on every held-key tick, whatever the action.
            if (PlayerCharacter.jumpCount != 0 && PlayerCharacter.jumpCount++ >= 3) {
                PlayerCharacter.jumpCount = 0;
            }
            switch (actionId) {
                case 0: {
                    switch (key) {
                        case 1: {
                            // From standing, key 1 starts the jump action 5. Key 2 drops through a
                            // type 5 tile under the feet into a fall, and otherwise starts action
                            // 2.
                            this.resetMotion((byte) 5);
                            break;
                        }
                        case 2: {
                            final int[] attackRect = this.getProbeTile(5);
                            if (GameObject.world.tileAt(attackRect[0], attackRect[1]) == 5) {
                                this.resetMotion((byte) 3);
                                PlayerCharacter.jumpCount = 1;
                                break;
                            }
                            this.resetMotion((byte) 2);
                            break;
                        }
                        case 16: {
                            // The attack key picks the combo step opened by the previous attack: 9
                            // after heavy, 10 after light, provided the cooldown has not run out.
                            // Without a ready flag it starts the first attack, 8.
                            if (heavyAttackReady) {
                                if (attackCooldown > 0) {
                                    this.resetMotion((byte) 9);
                                    heavyAttackReady = false;
                                }
                                break;
                            } else if (lightAttackReady) {
                                if (attackCooldown > 0) {
                                    this.resetMotion((byte) 10);
                                    lightAttackReady = false;
                                }
                                break;
                            } else {
                                this.resetMotion((byte) 8);
                                break;
                            }
                        }
                        case 32: {
                            if (GameCanvas.sceneId != 0) {
                                if (hasStat(2)) {
                                    // A skill fires only when its charge slot is full (state 2)
                                    // and property 1 has reached its max. Without the stat, the
                                    // first press only resets lockedNoticeTimer once.
                                    if (PlayerCharacter.readyFlags[2] == 2 && properties[1].value >= properties[1].max) {
                                        resetCounter(2);
                                        this.resetMotion((byte) 18);
                                    }
                                } else if (PlayerCharacter.lockedNoticeHidden) {
                                    PlayerCharacter.lockedNoticeTimer = 0;
                                    PlayerCharacter.lockedNoticeHidden = false;
                                }
                            }
                            break;
                        }
                        // Key 64 turns the player left and key 128 turns it right before the side
                        // jump. jumpType 1 makes action 24, when it ends, chain to action 4.
                        case 64: {
                            if ((facing & 0x1) == 1) {
                                this.setStateFlags((byte) 0, (byte) 0);
                            }
                            jumpType = 1;
                            this.resetMotion((byte) 4);
                            break;
                        }
                        case 128: {
                            if ((facing & 0x1) == 0) {
                                this.setStateFlags((byte) 0, (byte) 1);
                            }
                            jumpType = 1;
                            this.resetMotion((byte) 4);
                            break;
                        }
                        case 256: {
                            if (GameCanvas.sceneId != 0) {
                                if (hasStat(0)) {
                                    // Key 256 fires slot 0 as action 54 and key 512 fires slot 1
                                    // as action 13; both need a full slot and property 1 at its
                                    // max. Key 2048 fires slot 4 as action 58 with a full slot
                                    // only. These keys do nothing in scene 0.
                                    if (PlayerCharacter.readyFlags[0] == 2 && properties[1].value >= properties[1].max) {
                                        resetCounter(0);
                                        this.resetMotion((byte) 54);
                                    }
                                    break;
                                }
                                if (PlayerCharacter.lockedNoticeHidden) {
                                    PlayerCharacter.lockedNoticeTimer = 0;
                                    PlayerCharacter.lockedNoticeHidden = false;
                                    break;
                                }
                                break;
                            } else {
                                break;
                            }
                        }
                        case 512: {
                            if (GameCanvas.sceneId != 0) {
                                if (hasStat(1)) {
                                    if (PlayerCharacter.readyFlags[1] == 2 && properties[1].value >= properties[1].max) {
                                        resetCounter(1);
                                        this.resetMotion((byte) 13);
                                    }
                                } else if (PlayerCharacter.lockedNoticeHidden) {
                                    PlayerCharacter.lockedNoticeTimer = 0;
                                    PlayerCharacter.lockedNoticeHidden = false;
                                }
                            }
                            break;
                        }
                        case 2048: {
                            if (GameCanvas.sceneId != 0) {
                                if (hasStat(4)) {
                                    if (PlayerCharacter.readyFlags[4] == 2) {
                                        resetCounter(4);
                                        this.resetMotion((byte) 58);
                                        break;
                                    }
                                } else if (PlayerCharacter.lockedNoticeHidden) {
                                    PlayerCharacter.lockedNoticeTimer = 0;
                                    PlayerCharacter.lockedNoticeHidden = false;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // This runs after the key switch, so a held left or right starts walking even
                    // if a key case above already changed the action this tick.
                    if (GameCanvas.isKeyHeld(4)) {
                        if ((facing & 0x1) == 1) {
                            this.setStateFlags((byte) 0, (byte) 0);
                        }
                        this.resetMotion((byte) 1);
                        break;
                    }
                    if (GameCanvas.isKeyHeld(8)) {
                        if ((facing & 0x1) == 0) {
                            this.setStateFlags((byte) 0, (byte) 1);
                        }
                        this.resetMotion((byte) 1);
                        break;
                    }
                    break;
                }
                case 1: {
                    // Walking speed is 6 either way. Kind 3 cannot walk right and returns before
                    // any key case is handled.
                    if (GameCanvas.isKeyHeld(4)) {
                        if ((facing & 0x1) == 1) {
                            this.setStateFlags((byte) 0, (byte) 0);
                        }
                        speedX = -6;
                    } else if (GameCanvas.isKeyHeld(8)) {
                        if (kind == 3) {
                            return;
                        }
                        if ((facing & 0x1) == 0) {
                            this.setStateFlags((byte) 0, (byte) 1);
                        }
                        speedX = 6;
                    } else {
                        this.resetMotion((byte) 0);
                    }
                    switch (key) {
                        case 1: {
                            this.resetMotion((byte) 5);
                            break;
                        }
                        case 16: {
                            // While walking, the attack key can also start the special (52) and
                            // ultimate (53) attacks when their flags are set, checked in the order
                            // heavy, light, special, ultimate.
                            if (heavyAttackReady) {
                                if (attackCooldown > 0) {
                                    this.resetMotion((byte) 9);
                                    heavyAttackReady = false;
                                }
                                break;
                            }
                            if (lightAttackReady) {
                                if (attackCooldown > 0) {
                                    this.resetMotion((byte) 10);
                                    lightAttackReady = false;
                                }
                                break;
                            }
                            if (specialReady) {
                                if (attackCooldown > 0) {
                                    this.resetMotion((byte) 52);
                                    specialReady = false;
                                }
                                break;
                            }
                            if (ultimateReady) {
                                if (attackCooldown > 0) {
                                    this.resetMotion((byte) 53);
                                    ultimateReady = false;
                                }
                                break;
                            }
                            this.resetMotion((byte) 8);
                            break;
                        }
                        case 64: {
                            if ((facing & 0x1) == 1) {
                                this.setStateFlags((byte) 0, (byte) 0);
                            }
                            jumpType = 1;
                            this.resetMotion((byte) 4);
                            break;
                        }
                        case 128: {
                            if ((facing & 0x1) == 0) {
                                this.setStateFlags((byte) 0, (byte) 1);
                            }
                            jumpType = 1;
                            this.resetMotion((byte) 4);
                            break;
                        }
                    }
                    break;
                }
                case 24:
                case 3:
                case 4:
                case 5:
                case 15: {
                    // Air steering at 6 pixels per tick, set to 0 when a wall is directly ahead.
                    // Facing follows the held direction.
                    if (GameCanvas.isKeyHeld(4)) {
                        if ((facing & 0x1) == 1) {
                            this.setStateFlags((byte) 0, (byte) 0);
                        }
                        speedX = (this.stopAtWallAhead() ? 0 : -6);
                    }
                    if (GameCanvas.isKeyHeld(8)) {
                        if ((facing & 0x1) == 0) {
                            this.setStateFlags((byte) 0, (byte) 1);
                        }
                        speedX = (this.stopAtWallAhead() ? 0 : 6);
                    }
                    boolean anyKeyHeld = false;
                    if (GameCanvas.isKeyHeld(64)) {
                        anyKeyHeld = true;
                        if (!doubleJumpUsed) {
                            ++jumpPresses;
                            if (jumpPresses >= 2) {
                                doubleJumpUsed = true;
                                jumpPresses = 0;
                            }
                        }
                    }
                    if (GameCanvas.isKeyHeld(128)) {
                        anyKeyHeld = true;
                        if (!doubleJumpUsed) {
                            ++jumpPresses;
                            if (jumpPresses >= 2) {
                                doubleJumpUsed = true;
                                jumpPresses = 0;
                            }
                        }
                    }
                    if (GameCanvas.isKeyHeld(1)) {
                        anyKeyHeld = true;
                        if (!doubleJumpUsed) {
                            ++jumpPresses;
                            if (jumpPresses >= 2) {
                                doubleJumpUsed = true;
                                jumpPresses = 0;
                            }
                        }
                    }
                    if (!anyKeyHeld) {
                        jumpPresses = 0;
                    }
                    switch (key) {
                        // An air attack beyond the limit returns at once, which also skips the
                        // cooldown handling at the end of this method.
                        case 16: {
                            // At most maxAirAttacks (3) air attacks per airborne period. Landing in
                            // action 0 or a door launch resets airAttacks.
                            if (airAttacks < maxAirAttacks) {
                                this.resetMotion((byte) 21);
                                ++airAttacks;
                                break;
                            }
                            return;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (key) {
                        // In action 2, key 2 drops off an owner into a fall. Key 1 returns to
                        // standing unless the tile at probe 4 is type 2 or -2, in which case the
                        // method returns.
                        case 2: {
                            if (this.hasOwner()) {
                                this.resetMotion((byte) 3);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            final int[] attackRect2 = this.getProbeTile(4);
                            if (GameObject.world.tileAt(attackRect2[0], attackRect2[1]) == 2 || GameObject.world.tileAt(attackRect2[0], attackRect2[1]) == -2) {
                                return;
                            }
                            this.resetMotion((byte) 0);
                            break;
                        }
                    }
                    // A held direction in action 2 starts action 7, and a held attack starts
                    // action 16.
                    if (GameCanvas.isKeyHeld(4)) {
                        if ((facing & 0x1) == 1) {
                            this.setStateFlags((byte) 0, (byte) 0);
                        }
                        this.resetMotion((byte) 7);
                        break;
                    }
                    if (GameCanvas.isKeyHeld(8)) {
                        if ((facing & 0x1) == 0) {
                            this.setStateFlags((byte) 0, (byte) 1);
                        }
                        this.resetMotion((byte) 7);
                        break;
                    }
                    if (GameCanvas.isKeyHeld(16)) {
                        this.resetMotion((byte) 16);
                        break;
                    }
                    break;
                }
                case 7: {
                    switch (key) {
                        case 1: {
                            // Key 1 in action 7 starts action 40 unless a type 2 or -2 tile is at
                            // probe 4. Otherwise a held direction moves at 5 per tick, and
                            // releasing every direction returns to action 2.
                            final int[] attackRect3 = this.getProbeTile(4);
                            if (GameObject.world.tileAt(attackRect3[0], attackRect3[1]) != 2 && GameObject.world.tileAt(attackRect3[0], attackRect3[1]) != -2) {
                                this.resetMotion((byte) 40);
                                break;
                            }
                            return;
                        }
                    }
                    if (GameCanvas.isKeyHeld(4)) {
                        if ((facing & 0x1) == 1) {
                            this.setStateFlags((byte) 0, (byte) 0);
                        }
                        speedX = -5;
                        break;
                    }
                    if (GameCanvas.isKeyHeld(8)) {
                        if ((facing & 0x1) == 0) {
                            this.setStateFlags((byte) 0, (byte) 1);
                        }
                        speedX = 5;
                        break;
                    }
                    this.resetMotion((byte) 2);
                    break;
                }
                case 8: {
                    switch (key) {
                        case 16: {
                            heavyAttackReady = false;
                            attackQueued = true;
                            break;
                        }
                    }
                    break;
                }
                // During combo attacks, the attack key clears the current step's ready flag and
                // queues the next step for when the animation ends.
                case 9: {
                    switch (key) {
                        case 16: {
                            lightAttackReady = false;
                            attackQueued = true;
                            break;
                        }
                    }
                    break;
                }
                case 10: {
                    switch (key) {
                        case 16: {
                            specialReady = false;
                            attackQueued = true;
                            break;
                        }
                    }
                    // During action 10, a held direction cancels the attack into walking.
                    if (GameCanvas.isKeyHeld(4)) {
                        if ((facing & 0x1) == 1) {
                            this.setStateFlags((byte) 0, (byte) 0);
                        }
                        this.resetMotion((byte) 1);
                        break;
                    }
                    if (GameCanvas.isKeyHeld(8)) {
                        if ((facing & 0x1) == 0) {
                            this.setStateFlags((byte) 0, (byte) 1);
                        }
                        this.resetMotion((byte) 1);
                        break;
                    }
                    break;
                }
                case 12: {
                    if (GameCanvas.isKeyHeld(4)) {
                        if ((facing & 0x1) == 1) {
                            this.setStateFlags((byte) 0, (byte) 0);
                        }
                        // steerTicks rises while steering in action 12, to a maximum of 4, and
                        // returns to 0 when no direction is held or an air attack starts.
                        ++steerTicks;
                        if (steerTicks >= 4) {
                            steerTicks = 4;
                        }
                        speedX = (this.stopAtWallAhead() ? 0 : -5);
                    } else if (GameCanvas.isKeyHeld(8)) {
                        if ((facing & 0x1) == 0) {
                            this.setStateFlags((byte) 0, (byte) 1);
                        }
                        ++steerTicks;
                        if (steerTicks >= 4) {
                            steerTicks = 4;
                        }
                        speedX = (this.stopAtWallAhead() ? 0 : 5);
                    } else {
                        speedX = 0;
                        steerTicks = 0;
                    }
                    switch (key) {
                        case 16: {
                            if (airAttacks < maxAirAttacks) {
                                this.resetMotion((byte) 21);
                                ++airAttacks;
                                steerTicks = 0;
                                break;
                            }
                            return;
                        }
                    }
                    break;
                }
                case 52: {
                    switch (key) {
                        case 16: {
                            ultimateReady = false;
                            attackQueued = true;
                            break;
                        }
                    }
                    break;
                }
            }
            // The cooldown runs only while a combo flag waits. At 20 per flag, an unused heavy or
            // light window closes after 21 held-key ticks and the first attack is used again.
            if (PlayerCharacter.heavyAttackReady) {
                attackCooldown--;
                if (attackCooldown < 0) {
                    PlayerCharacter.heavyAttackReady = false;
                    attackCooldown = 20;
                }
            }
            if (PlayerCharacter.lightAttackReady) {
                attackCooldown--;
                if (attackCooldown < 0) {
                    PlayerCharacter.lightAttackReady = false;
                    attackCooldown = 20;
                }
            }
        }
    }

    /**
     * Attack power: property 3 plus the weapon bonus bladeAttackBonus[weapon], plus a per-action or
     * skill bonus. bladeAttackBonus holds 3 entries, so weapon must be 0..2.
     */
    public final int getAttackPower(final int weapon) {
        int attack = 0;
        switch (weapon) {
            case 0: {
                // Weapon 0 adds 10 plus property 18 in action 54 and 15 plus property 18 in action
                // 13; in other actions it adds the pet bonus and skillLevels[0][1]. For example,
                // property 3 of 20, weapon bonus 5 and property 18 of 4 in action 13 give 20 + 5 +
                // 15 + 4 = 44.
                switch (actionId) {
                    case 54: {
                        attack = properties[3].value + PlayerCharacter.bladeAttackBonus[weapon] + 10 + properties[18].value;
                        break;
                    }
                    case 13: {
                        attack = properties[3].value + PlayerCharacter.bladeAttackBonus[weapon] + 15 + properties[18].value;
                        break;
                    }
                    default: {
                        attack = properties[3].value + PlayerCharacter.bladeAttackBonus[weapon] + ChaserUnit.petAttackBonus + PlayerCharacter.skillLevels[0][1];
                        break;
                    }
                }
                break;
            }
            default: {
                attack = properties[3].value + PlayerCharacter.bladeAttackBonus[weapon] + PlayerCharacter.skillLevels[0][1];
                break;
            }
        }
        return attack;
    }

    /**
     * Places the overlay marker 20 left of and 30 above the given point and shows it.
     */
    public final void setTarget(final int posX, final int posY) {
        overlay.posX = posX - 20;
        overlay.posY = posY - 30;
        overlay.visible = true;
    }

    @Override
    public final boolean shouldAdvance() {
        final boolean done = true;
        // Key codes matched by script step 108 for the requested codes 50, 52, 54 and 56.
        final byte[] keypadCodes = {-1, -3, -4, -2};
        switch (currentAction[0]) {
            case 0: {
                // Step 0 finishes on the last frame of its animation, or at once when the step has
                // extra arguments.
                if (currentAction.length <= 1 && currentAction[0] >= 0 && frame < frameSequence.length - 1) {
                    break;
                }
                return done;
            }
            case 1:
            case 7: {
                // Walking steps move toward x = currentAction[1] and finish on reaching it
                // exactly. The player is turned toward the target, and speedX is re-signed for the
                // new facing.
                if (posX == currentAction[1]) {
                    this.resetMotion((byte) 0);
                    return done;
                }
                if (prevX < currentAction[1] && (facing & 0x1) != 1) {
                    this.setStateFlags((byte) 0, (byte) 1);
                } else if (prevX > currentAction[1] && (facing & 0x1) != 0) {
                    this.setStateFlags((byte) 0, (byte) 0);
                }
                speedX = this.applyFacing(speedX);
                if (actionId == 0) {
                    this.resetMotion((byte) 1);
                }
                // A negative product means the target lies between prevX and nextX, so the player
                // would pass it this tick. For prevX 98, target 100 and nextX 104, (-2) * 4 < 0,
                // so posX is set to 100 and the step ends.
                if ((prevX - currentAction[1]) * (nextX - currentAction[1]) < 0) {
                    posX = currentAction[1];
                    this.resetMotion((byte) 0);
                    return done;
                }
                break;
            }
            case 11: {
                if (currentAction.length > 1) {
                    PlayerCharacter.knockbackSpeed = currentAction[3];
                }
                // Knockback arcs by adding gravityStep to the stored distance each tick, and it
                // ends once the distance is positive and posY has reached 448.
                speedY = (PlayerCharacter.knockbackDistance += gravityStep);
                speedX = -this.applyFacing(PlayerCharacter.knockbackSpeed);
                if (posY >= 448 && PlayerCharacter.knockbackDistance > 0) {
                    speedY = 0;
                    speedX = 0;
                    PlayerCharacter.knockbackDistance = 0;
                    PlayerCharacter.knockbackSpeed = 0;
                    return done;
                }
                break;
            }
            case 15:
            case 3:
            case 4:
            case 5: {
                // Fall and jump steps finish once the player is back in action 0, or when the step
                // supplies a timer and timer has passed timerLimit.
                if (actionId != 0 && (currentAction.length <= 1 || timer <= timerLimit)) {
                    break;
                }
                return done;
            }
            case 107:
            case 100: {
                if (GameObject.world.updateVerticalShake() && timer >= timerLimit) {
                    return done;
                }
                break;
            }
            case 101: {
                if (GameObject.world.updateVerticalShake()) {
                    return done;
                }
                break;
            }
            case 106: {
                // The camera has reached or passed the target when the saved and current offsets
                // from it differ in sign or one is zero. The camera is then set exactly on the
                // target and both targets are cleared.
                if (targetX > 0 && (GameObject.world.savedCameraX - targetX) * (GameObject.world.cameraX - targetX) <= 0) {
                    GameObject.world.cameraX = targetX;
                    targetX = -1;
                    targetY = -1;
                    return done;
                }
                if (targetY > 0 && (GameObject.world.savedCameraY - targetY) * (GameObject.world.cameraY - targetY) <= 0) {
                    GameObject.world.cameraY = targetY;
                    targetX = -1;
                    targetY = -1;
                    return done;
                }
                break;
            }
            case 108: {
                // The requested code 50, 52, 54 or 56 is mapped to keypadCodes by (code % 50) / 2,
                // so 52 uses index 1. Any other requested code must match lastKeyCode exactly. A
                // match consumes the key and clears scriptArgs.
                if ((scriptArgs[1] == 50 || scriptArgs[1] == 52 || scriptArgs[1] == 54 || scriptArgs[1] == 56) && GameCanvas.lastKeyCode == keypadCodes[scriptArgs[1] % 50 / 2]) {
                    GameCanvas.lastKeyCode = 0;
                    scriptArgs = null;
                    return done;
                }
                if (scriptArgs[1] == GameCanvas.lastKeyCode) {
                    GameCanvas.lastKeyCode = 0;
                    scriptArgs = null;
                    return done;
                }
                break;
            }
            case 35: {
                if (currentAction.length > 1) {
                    PlayerCharacter.knockbackSpeed = currentAction[3];
                }
                speedY = (PlayerCharacter.knockbackDistance += gravityStep);
                speedX = -this.applyFacing(PlayerCharacter.knockbackSpeed);
                if (posY >= 448 && PlayerCharacter.knockbackDistance > 0) {
                    speedY = 0;
                    speedX = 0;
                    PlayerCharacter.knockbackDistance = 0;
                    PlayerCharacter.knockbackSpeed = 0;
                    return done;
                }
                break;
            }
            case 115: {
                // Moves right at currentAction[2] until posX reaches currentAction[1].
                if (posX >= currentAction[1]) {
                    speedX = 0;
                    return done;
                }
                speedX = currentAction[2];
                break;
            }
            default: {
                // Other steps finish on the last frame of their animation, or at once for negative
                // step codes.
                if (currentAction[0] < 0 || frame >= frameSequence.length - 1) {
                    return done;
                }
                break;
            }
        }
        return false;
    }

    @Override
    public final void advanceDemoAction() {
        ++actionStep;
        // When the action set's script runs out, the current scene decides how the sequence ends,
        // usually by closing the dialog, returning to gameState 0 and marking the script as
        // played. Otherwise the next step is loaded and started below.
        if (actionStep >= ResourceLoader.actorScripts[actionSet].length) {
            switch (GameCanvas.sceneId) {
                case 0: {
                    // Scene 0 ends the sequence by starting the overlay attack and setting the
                    // quest marks, weapon slots and the first pet unlock.
                    overlay.beginAttack(12, (byte) 2);
                    GameObject.world.endDialog();
                    GameCanvas.questMarks[0] = 0;
                    GameCanvas.questMarks[1] = 0;
                    WeaponScreen.slotStates[0] = 2;
                    WeaponScreen.slotStates[1] = 1;
                    GameObject.world.setGameState((byte) 0);
                    GameRenderer.playedScripts[actionSet] = 1;
                    WeaponScreen.petUnlocked[0] = 1;
                    break;
                }
                case 4: {
                    switch (actionSet) {
                        case 4: {
                            // Scenes 2 and 4 (set 4) switch scene and load a new one instead of
                            // returning to play.
                            GameCanvas.sceneId = 3;
                            GameObject.world.loadScene((byte) 0, (byte) 15);
                            break;
                        }
                        case 3: {
                            GameObject.world.endDialog();
                            GameObject.world.setGameState((byte) 0);
                            GameRenderer.playedScripts[actionSet] = 1;
                            GameObject.world.actors[0].visible = true;
                            GameObject.world.npcs[0].visible = false;
                            GameCanvas.cameraMaxX = 320;
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    GameObject.world.endDialog();
                    GameCanvas.sceneId = 4;
                    GameObject.world.loadScene((byte) 0, (byte) 15);
                    break;
                }
                case 23: {
                    GameObject.world.endDialog();
                    GameObject.world.setGameState((byte) 0);
                    GameRenderer.playedScripts[actionSet] = 1;
                    GameObject.world.actors[1].alive = false;
                    GameObject.world.actors[1].visible = false;
                    GameObject.world.actors[1].enabled = false;
                    GameObject.world.npcs[0].visible = false;
                    break;
                }
                case 3: {
                    GameObject.world.fadingOut = true;
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 24: {
                    GameObject.world.endDialog();
                    GameObject.world.setGameState((byte) 0);
                    GameRenderer.playedScripts[actionSet] = 1;
                    GameObject.world.npcs[0].visible = false;
                    break;
                }
                case 15:
                case 18:
                case 26:
                case 32: {
                    switch (actionSet) {
                        case 11:
                        case 19:
                        case 22:
                        case 15:
                        case 26:
                        case 18:
                        case 31:
                        case 16: {
                            if (actionSet == 11) {
                                GameObject.world.npcs[0].visible = false;
                            }
                            GameObject.world.endDialog();
                            GameObject.world.setGameState((byte) 0);
                            break;
                        }
                        case 7: {
                            GameObject.world.npcs[0].visible = false;
                            GameObject.world.endDialog();
                            GameObject.world.setGameState((byte) 0);
                            break;
                        }
                        case 35: {
                            GameObject.world.endDialog();
                            GameObject.world.setGameState((byte) 1);
                            break;
                        }
                        case 6: {
                            GameObject.world.endDialog();
                            GameObject.world.setGameState((byte) 0);
                            GameRenderer.playedScripts[actionSet] = 1;
                            break;
                        }
                    }
                    break;
                }
                case 10: {
                    switch (actionSet) {
                        case 13: {
                            GameObject.world.endDialog();
                            GameObject.world.traps[1].reset(true);
                            GameObject.world.setGameState((byte) 0);
                            break;
                        }
                        case 36: {
                            GameObject.world.dialogActive = true;
                            break;
                        }
                        case 12: {
                            GameObject.world.dialogActive = true;
                            // Set 12 in scene 10 also advances actor 0's script, so the two actors
                            // move on together.
                            GameObject.world.actors[0].advanceDemoAction();
                            break;
                        }
                    }
                    break;
                }
                case 14: {
                    switch (actionSet) {
                        case 13: {
                            GameObject.world.endDialog();
                            GameRenderer.playedScripts[actionSet] = 1;
                            GameCanvas.questMarks[5] = 0;
                            WeaponScreen.slotStates[4] = 2;
                            WeaponScreen.slotStates[5] = 1;
                            GameObject.world.setGameState((byte) 18);
                            break;
                        }
                        case 12: {
                            GameObject.world.endDialog();
                            GameObject.world.setGameState((byte) 0);
                            GameObject.world.actors[0].visible = false;
                            GameRenderer.playedScripts[actionSet] = 1;
                            GameObject.world.sceneScript = 13;
                            break;
                        }
                    }
                    break;
                }
                case 30: {
                    switch (actionSet) {
                        case 19: {
                            GameObject.world.endDialog();
                            GameRenderer.playedScripts[actionSet] = 1;
                            GameObject.world.setGameState((byte) 1);
                            break;
                        }
                        default: {
                            GameObject.world.endDialog();
                            GameObject.world.setGameState((byte) 0);
                            GameRenderer.playedScripts[actionSet] = 1;
                            break;
                        }
                    }
                    break;
                }
            }
        } else {
            // Each step is an array whose first element selects the step type and whose later
            // elements are its arguments.
            currentAction = ResourceLoader.actorScripts[actionSet][actionStep];
            switch (currentAction[0]) {
                default: {
                    // Non-negative codes start that action directly. A negative code -n opens
                    // dialog n - 1 in gameState 5.
                    if (currentAction[0] >= 0) {
                        this.resetMotion((byte) currentAction[0]);
                        break;
                    }
                    // negative entries encode a level to load
                    final int levelIndex = Math.abs(currentAction[0]) - 1;
                    GameObject.world.setGameState((byte) 5);
                    GameObject.world.startDialog(levelIndex);
                    break;
                }
                case 4: {
                    this.resetMotion((byte) currentAction[0]);
                    if (currentAction.length > 1) {
                        // A jump step with an argument also starts a timer, which shouldAdvance
                        // checks against timerLimit.
                        timer = 1;
                        timerLimit = currentAction[1];
                        break;
                    }
                    break;
                }
                case 13: {
                    this.resetMotion((byte) currentAction[0]);
                    break;
                }
                case 108: {
                    scriptArgs = currentAction;
                    break;
                }
                case 115: {
                    timer = 1;
                    break;
                }
                // A knockback step sets facing from argument 1 and seeds the slide with
                // gravityStep 4 and height argument 2.
                case 11: {
                    this.setStateFlags((byte) 0, (byte) currentAction[1]);
                    gravityStep = 4;
                    // The knockback starts from the computed slide distance, and shouldAdvance
                    // then adds gravityStep each tick.
                    PlayerCharacter.knockbackDistance = (short) computeLaunchSpeed(gravityStep, currentAction[2]);
                    break;
                }
                case 1: {
                    // Moving right uses speed 6 only when the player is left of the target;
                    // otherwise applyFacing(0) is used. shouldAdvance turns the player and
                    // re-signs the speed on the next check.
                    if (posX < currentAction[1]) {
                        speedX = this.applyFacing(6);
                        speedY = 0;
                        break;
                    }
                    speedX = this.applyFacing(0);
                    speedY = 0;
                    break;
                }
                case 100: {
                    timer = 1;
                    timerLimit = currentAction[1];
                    break;
                }
                case 107: {
                    timer = 1;
                    timerLimit = currentAction[1];
                    GameCanvas.cameraLocked = true;
                    break;
                }
                case 101: {
                    this.setStateFlags((byte) 0, (byte) currentAction[1]);
                    timer = 1;
                    timerLimit = currentAction[2];
                    break;
                }
                case 106: {
                    // A camera pan stores its target and velocities and locks the camera.
                    // shouldAdvance ends the step once the target is reached.
                    targetX = currentAction[1];
                    targetY = currentAction[2];
                    velocityX = currentAction[3];
                    velocityY = currentAction[4];
                    GameCanvas.cameraLocked = true;
                    break;
                }
            }
        }
    }

    /**
     * Wraps before reading, then increments, so spriteId shows the frame before the increment and
     * frame can equal the sequence length between calls.
     */
    public final void nextFrameWrapped() {
        if (frame >= frameSequence.length) {
            frame = 0;
        }
        spriteId = frameSequence[frame];
        ++frame;
    }

    public final void reset() {
        // Respawn: the player becomes visible and unfrozen, and hitState 1 starts the hit window,
        // so there is no damage during the first ticks. Outside scene 4 the camera bounds are
        // cleared.
        visible = true;
        jumpCount = 0;
        onFloor = false;
        frozen = false;
        hitState = 1;
        if (GameCanvas.sceneId != 4) {
            GameCanvas.cameraMaxX = -1;
            GameCanvas.cameraMinX = -1;
        }
        // Property 0 is adjusted upward by its max before standing. resetMotion(0) then also
        // clears the jump counters and screen effects.
        this.adjustProperty(0, properties[0].max);
        PlayerCharacter.statCounters[3] = 0;
        this.resetMotion((byte) 0);
        // The saved position is loaded after the motion reset; scene 4 then overrides it with a
        // fixed spawn point.
        GameObject.gameData.loadSavePoint(this);
        if (GameCanvas.sceneId == 4) {
            GameObject.world.setPlayerPosition(49, 496);
        }
        // When paused, the marker is moved to the restored position.
        if (paused) {
            this.setTarget(posX, posY);
        }
        GameObject.world.resetMonsters();
        GameObject.world.resetAutoScroll();
    }
}
