/*
 * Moves a level object each update along the pattern in moveType: vertical or horizontal
 * shuttling, a looping or one-way drop, a point-to-point path, a touch-triggered shake and fall,
 * or a few triggered and animation-driven states. loadDefinition reads the common row fields plus
 * the extra ones each pattern needs. update then advances the position using speedY and the limits
 * set at load. getHitBox and getBounds return boxes shaped for patterns 11 and 15. Patterns 13 and
 * 14 remove the object at load, and values with no branch only animate.
 */
package unnamed;

/**
 * Platform or hazard whose motion is picked by moveType, read from a definition row of
 * ResourceLoader.trapDefinitions.
 */
public final class OrganPlatform extends Mob {

    /**
     * Signed run length measured from the start; its sign picks the direction for patterns 2, 3, 4
     * and 11.
     */
    private int travel;

    /**
     * Width used in place of the sprite box by pattern 11.
     */
    private int hitWidth;

    /**
     * Height used in place of the sprite box by pattern 11.
     */
    private int hitHeight;

    /**
     * Far end of the run, equal to the start plus travel. It is measured on x for pattern 9 and on
     * y for the others.
     */
    private int limit;

    private byte moveType;

    private int[] waypoints;

    /**
     * Starts false, so shuttling patterns 1 and 9 first move toward smaller coordinates.
     */
    private boolean forward;

    /**
     * Pair k reads slot 2k+1, giving 20, 40 up to 160 at pair 7 and back down to 20 at pair 14,
     * then 0 for pairs 15 and 16. Actions 48 and 49 use it for their vertical sweep.
     */
    private int[] wideOffsets;

    private int[] narrowOffsets;

    /**
     * Pair index into the offset tables; pattern 15 sets it in update.
     */
    private int offsetIndex;

    /**
     * Slot of the current target's x in waypoints; the target's y is in the next slot.
     */
    private int waypointIndex;

    /**
     * Frames of shaking done so far in pattern 11.
     */
    private int shakeStep;

    public OrganPlatform() {
        this.forward = false;
        this.wideOffsets = new int[34];
        this.wideOffsets[1] = 20;
        this.wideOffsets[3] = 40;
        this.wideOffsets[5] = 60;
        this.wideOffsets[7] = 80;
        this.wideOffsets[9] = 100;
        this.wideOffsets[11] = 120;
        this.wideOffsets[13] = 140;
        this.wideOffsets[15] = 160;
        this.wideOffsets[17] = 140;
        this.wideOffsets[19] = 120;
        this.wideOffsets[21] = 100;
        this.wideOffsets[23] = 80;
        this.wideOffsets[25] = 60;
        this.wideOffsets[27] = 40;
        this.wideOffsets[29] = 20;
        // Same shape at half scale, rising from 10 to 80 and back, for actions 51 and 52.
        this.narrowOffsets = new int[34];
        this.narrowOffsets[1] = 10;
        this.narrowOffsets[3] = 20;
        this.narrowOffsets[5] = 30;
        this.narrowOffsets[7] = 40;
        this.narrowOffsets[9] = 50;
        this.narrowOffsets[11] = 60;
        this.narrowOffsets[13] = 70;
        this.narrowOffsets[15] = 80;
        this.narrowOffsets[17] = 70;
        this.narrowOffsets[19] = 60;
        this.narrowOffsets[21] = 50;
        this.narrowOffsets[23] = 40;
        this.narrowOffsets[25] = 30;
        this.narrowOffsets[27] = 20;
        this.narrowOffsets[29] = 10;
        this.offsetIndex = 0;
        this.waypointIndex = 0;
        this.shakeStep = 0;
    }

    @Override
    public final void loadDefinition(int i) {
        int index = 0;
        try {
            short[] def = ResourceLoader.trapDefinitions[i];
            this.spriteSet = 14;
            this.posX = def[0];
            this.posY = def[1];
            this.actionId = (byte) def[2];
            this.subtype = (byte) def[3];
            this.width = def[4];
            this.height = def[5];
            this.power = (byte) def[6];
            this.speedY = (byte) def[7];
            this.moveType = (byte) def[8];
            this.active = false;
            this.alive = true;
            this.offsetIndex = 0;
            switch (this.moveType) {
                case 1:
                case 2:
                case 3:
                case 4:
                    this.travel = def[9];
                    this.limit = this.posY + this.travel;
                    return;
                case 5:
                case 6:
                case 8:
                case 10:
                case 12:
                default:
                    return;
                case 7:
                    this.waypoints = new int[(def.length - 9)];
                    while (index < this.waypoints.length) {
                        this.waypoints[index] = def[index + 9];
                        index++;
                    }
                    return;
                case 9:
                    this.travel = def[9];
                    this.limit = this.posX + this.travel;
                    return;
                case 11:
                    this.hitWidth = def[9];
                    this.hitHeight = def[10];
                    this.travel = def[11];
                    this.limit = this.posY + this.travel;
                    return;
                case 13:
                case 14:
                    this.alive = false;
                    return;
            }
        } catch (RuntimeException e) {
            System.out.println(new StringBuffer("init organ move e  ").append(e).toString());
            e.printStackTrace();
        }
    }

    @Override
    public final void draw(javax.microedition.lcdui.Graphics gfx) {
        super.draw(gfx);
    }

    @Override
    public final int getType() {
        return this.actionId;
    }

    @Override
    public final int getSubtype() {
        return this.subtype;
    }

    @Override
    public final int[] getHitBox() {
        // Pattern 11 keeps the sprite's box offset but uses the row's own width and height.
        switch (this.moveType) {
            case 11:
                return new int[]{this.posX + ResourceLoader.objectBoxOffsets[this.spriteSet][this.actionId << 1], this.posY + ResourceLoader.objectBoxOffsets[this.spriteSet][(this.actionId << 1) + 1], this.hitWidth, this.hitHeight};
            default:
                return super.getBounds();
        }
    }

    @Override
    public final int getKind() {
        return this.moveType;
    }

    @Override
    public final void trigger(boolean z) {
        this.triggered = true;
    }

    @Override
    public final void update() {
        int nextWaypoint = 0;
        // The animation frame advances before any movement.
        super.update();
        switch (this.moveType) {
            // Shuttles on y between limit minus travel and limit, turning once it passes either
            // end, so it can overshoot by up to one step. Example: start 100, travel 40, speed 2
            // steps to 98, turns, runs down until it first exceeds 140, then turns up.
            case 1:
                if (this.forward) {
                    this.posY += this.speedY;
                    if (this.posY > this.limit) {
                        this.forward = false;
                        return;
                    }
                    return;
                }
                this.posY -= this.speedY;
                if (this.posY < this.limit - this.travel) {
                    this.forward = true;
                    return;
                }
                return;
            // A repeating run: it moves toward limit, down for positive travel and up for
            // negative, and jumps back to the start on reaching it. Example: start 100 and travel
            // -30 give limit 70, so it climbs until posY is 70 or less, then returns to 100. Zero
            // travel never moves.
            case 2:
                if (this.travel > 0) {
                    this.posY += this.speedY;
                    if (this.posY >= this.limit) {
                        this.posY = this.limit - this.travel;
                        return;
                    }
                    return;
                } else if (this.travel < 0) {
                    this.posY -= this.speedY;
                    if (this.posY <= this.limit) {
                        this.posY = this.limit - this.travel;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // Moves toward limit and stops at the first position past it. Pattern 4 below differs
            // only in removing the object at that point.
            case 3:
                if (this.travel > 0) {
                    if (this.posY <= this.limit) {
                        this.posY += this.speedY;
                        return;
                    }
                    return;
                } else if (this.travel < 0 && this.posY >= this.limit) {
                    this.posY -= this.speedY;
                    return;
                } else {
                    return;
                }
            case 4:
                if (this.travel > 0) {
                    if (this.posY <= this.limit) {
                        this.posY += this.speedY;
                        return;
                    } else {
                        this.alive = false;
                        return;
                    }
                } else if (this.travel < 0) {
                    if (this.posY >= this.limit) {
                        this.posY -= this.speedY;
                        return;
                    }
                    this.alive = false;
                    return;
                } else {
                    return;
                }
            // Once triggered, every update resets the animation to frame 0 and zeroes power.
            case 5:
                if (this.triggered) {
                    this.frame = 0;
                    this.power = 0;
                }
                return;
            // Each axis steps by speedY toward the current target and is clamped onto it, so the
            // axes can arrive on different frames. The index advances only when both match.
            case 7:
                if (this.posX > this.waypoints[this.waypointIndex]) {
                    this.posX -= this.speedY;
                    if (this.posX < this.waypoints[this.waypointIndex]) {
                        this.posX = this.waypoints[this.waypointIndex];
                    }
                } else if (this.posX < this.waypoints[this.waypointIndex]) {
                    this.posX += this.speedY;
                    if (this.posX > this.waypoints[this.waypointIndex]) {
                        this.posX = this.waypoints[this.waypointIndex];
                    }
                }
                if (this.posY > this.waypoints[this.waypointIndex + 1]) {
                    this.posY -= this.speedY;
                    if (this.posY < this.waypoints[this.waypointIndex + 1]) {
                        this.posY = this.waypoints[this.waypointIndex + 1];
                    }
                } else if (this.posY < this.waypoints[this.waypointIndex + 1]) {
                    this.posY += this.speedY;
                    if (this.posY > this.waypoints[this.waypointIndex + 1]) {
                        this.posY = this.waypoints[this.waypointIndex + 1];
                    }
                }
                if (this.posX == this.waypoints[this.waypointIndex] && this.posY == this.waypoints[this.waypointIndex + 1]) {
                    // advance to the next point pair, wrapping to the first one
                    if (this.waypointIndex / 2 < (this.waypoints.length / 2) - 1) {
                        // nextWaypoint stays 0 when the current pair is the last, which wraps the
                        // path. Example: with three pairs the index runs 0, 2, 4, then 0.
                        nextWaypoint = this.waypointIndex + 2;
                    }
                    this.waypointIndex = nextWaypoint;
                    return;
                }
                return;
            // Horizontal counterpart of pattern 1, shuttling on x between limit minus travel and
            // limit.
            case 9:
                if (this.forward) {
                    this.posX += this.speedY;
                    if (this.posX > this.limit) {
                        this.forward = false;
                        return;
                    }
                    return;
                }
                this.posX -= this.speedY;
                if (this.posX < this.limit - this.travel) {
                    this.forward = true;
                    return;
                }
                return;
            // Once triggered, power is zeroed and the object removed.
            case 10:
                if (this.triggered) {
                    this.power = 0;
                    this.alive = false;
                }
                return;
            case 11:
                // The step is incremented before the read, so slots 1 to 9 apply: 0, 5, 0, -5, 0,
                // 5, 0, -5, 0. That is nine frames of shaking with no net sideways shift.
                byte[] shake = new byte[10];
                shake[0] = -5;
                shake[2] = 5;
                shake[4] = -5;
                shake[6] = 5;
                shake[8] = -5;
                // The active flag keeps a second touch from restarting the shake.
                if (!this.active && GameObject.intersects(getHitBox(), GameObject.world.player.getBounds(true))) {
                    this.triggered = true;
                    this.active = true;
                }
                // shake sideways once touched, then start falling
                if (this.triggered) {
                    int step = this.shakeStep;
                    this.shakeStep = step + 1;
                    if (step < shake.length - 1) {
                        this.posX += shake[this.shakeStep];
                    } else {
                        // On the tenth triggered frame the shake ends and the fall starts at speed
                        // 5.
                        this.shakeStep = 0;
                        this.speedY = 5;
                        this.count++;
                        this.triggered = false;
                    }
                }
                // Falling is keyed on speedY reaching 5, which the end of the shake sets. A row
                // whose speed is already 5 or more therefore falls from its first update without a
                // touch.
                if (this.speedY >= 5 && !this.triggered) {
                    int next;
                    // Net effect of these steps: count is capped at 4 and otherwise left
                    // unchanged.
                    if (this.count > 3) {
                        next = 4;
                    } else {
                        next = this.count;
                        this.count = next + 1;
                    }
                    this.count = next;
                    // Falls in the direction of travel's sign and speeds up by 2 each frame until
                    // past limit, then is removed. Example: speeds of 5, 7 and 9 move it 5, 12 and
                    // 21 in total over the first three frames.
                    if (this.travel > 0) {
                        if (this.posY <= this.limit) {
                            this.posY += this.speedY;
                            this.speedY += 2;
                            return;
                        }
                        this.alive = false;
                        return;
                    } else if (this.travel < 0) {
                        if (this.posY >= this.limit) {
                            this.posY -= this.speedY;
                            this.speedY += 2;
                            return;
                        }
                        this.alive = false;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 13:
                // Once triggered, the animation cannot advance past frame 3.
                if (this.triggered && this.frame > 3) {
                    this.frame = 3;
                    return;
                }
                return;
            case 15:
                // The pair index is spriteId reduced by a constant per action; action 50 and other
                // actions keep the previous index.
                switch (this.actionId) {
                    case 48:
                        this.offsetIndex = this.spriteId % 133;
                        return;
                    case 49:
                        this.offsetIndex = this.spriteId % 150;
                        return;
                    case 50:
                    default:
                        return;
                    case 51:
                        this.offsetIndex = this.spriteId % 167;
                        return;
                    case 52:
                        this.offsetIndex = this.spriteId % 184;
                        return;
                }
            default:
                return;
        }
    }

    @Override
    public final void reset(boolean z) {
        this.alive = true;
    }

    @Override
    public final void setSpeed(int i) {
        this.speedY = i;
    }

    @Override
    public final int[] getBounds() {
        // For pattern 15, actions 48, 49, 51 and 52 offset the box vertically by the table pair
        // chosen in update and size it from the sprite box table. Action 49 subtracts the offset
        // and the others add it.
        switch (this.moveType) {
            case 15:
                switch (this.actionId) {
                    case 48:
                        return new int[]{this.posX, this.posY + this.wideOffsets[(this.offsetIndex * 2) + 1], ResourceLoader.objectBoxSizes[this.spriteSet][this.actionId << 1], ResourceLoader.objectBoxSizes[this.spriteSet][(this.actionId << 1) + 1]};
                    case 49:
                        return new int[]{this.posX, this.posY - this.wideOffsets[(this.offsetIndex * 2) + 1], ResourceLoader.objectBoxSizes[this.spriteSet][this.actionId << 1], ResourceLoader.objectBoxSizes[this.spriteSet][(this.actionId << 1) + 1]};
                    case 50:
                    default:
                        return super.getBounds();
                    case 51:
                        return new int[]{this.posX, this.posY + this.narrowOffsets[(this.offsetIndex * 2) + 1], ResourceLoader.objectBoxSizes[this.spriteSet][this.actionId << 1], ResourceLoader.objectBoxSizes[this.spriteSet][(this.actionId << 1) + 1]};
                    case 52:
                        return new int[]{this.posX, this.posY + this.narrowOffsets[(this.offsetIndex * 2) + 1], ResourceLoader.objectBoxSizes[this.spriteSet][this.actionId << 1], ResourceLoader.objectBoxSizes[this.spriteSet][(this.actionId << 1) + 1]};
                }
            default:
                return super.getBounds();
        }
    }
}
