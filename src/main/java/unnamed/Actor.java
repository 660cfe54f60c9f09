/*
 * Base class for animated, tile-colliding game objects that are driven by scripts. Each frame a
 * subclass sets nextX/nextY from its speed. tryAdvance and stopAtWallAhead then probe tiles
 * through getProbeTile and getBounds, and snap those next coordinates to 16-pixel tile edges when
 * a blocking tile is found. Scripted behaviour starts with startActionSet. After that,
 * updateAnimation asks the subclass's shouldAdvance whether to step, calls advanceDemoAction, then
 * onFrame, ticks the delay timer and pans the camera. drawSprites assembles the current sprite
 * from part lists and mirrors it when bit 0 of facing is clear.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor extends GameObject {
    /**
     * Rows of three shorts. Its row count sets the size of properties and bounds the reserve
     * search in adjustProperty.
     */
    public static final short[][] entryTable =
            {{0, 200, 200},
             {1, 0, 100},
             {2, 1, 11},
             {3, 8, 50},
             {4, 4, 100},
             {5, 0, 9999},
             {6, 0, 9999},
             {7, 1, 100},
             {8, 0, 4},
             {9, 0, 0},
             {10, 0, 0},
             {11, 0, 0},
             {12, 0, 0},
             {13, 0, 0},
             {14, 0, 0},
             {15, 0, 0},
             {16, 0, 0},
             {17, 0, 0},
             {18, 0, 0},
             {19, 5, 20},
             {20, 0, 9999}};
    /**
     * Parallel to jumpSteps index by index. Both hold 53 entries: the first 29 are zero, and the
     * last 24 rise to a peak and fall back symmetrically.
     */
    public static short[] jumpCurve =
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
             0, 0, 0, 0, 0, 0, 0, 0, 0,
             20, 30, 40, 50, 60, 85, 85, 120, 120, 140, 140, 160, 160, 140, 140, 120, 120, 85, 85, 60, 50, 40, 30, 20};
    public static byte[] jumpSteps =
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
             0, 0, 0, 0, 0, 0, 0, 0, 0,
             4, 4, 6, 6, 7, 12, 12, 16, 16, 20, 20, 24, 24, 20, 20, 16, 16, 12, 12, 7, 6, 6, 4, 4};
    public static short sharedTimer = 0;
    /**
     * Tiles 2 and -2 block in both directions. Tiles 5 and -5 block only when direction is zero or
     * positive, so an actor moving with negative speed passes through them.
     */
    public static final boolean blocksVertical(int tile, int direction) {
        boolean matches = false;
        if (direction >= 0) {
            if (tile == -2 || tile == 2 || tile == 5 || tile == -5) {
                matches = true;
            }
        } else if (tile == -2 || tile == 2) {
            matches = true;
        }
        return matches;
    }

    /**
     * Both branches test the same codes, so the result depends only on tile being -1, -2 or 0.
     */
    public static final boolean canStepOn(int tile, GameObject other) {
        boolean matches = false;
        if (other instanceof Monster) {
            if (tile == -1 || tile == -2 || tile == 0) {
                matches = true;
            }
        } else if (tile == -1 || tile == -2 || tile == 0) {
            matches = true;
        }
        return matches;
    }
    /**
     * Added to the camera each updateAnimation call while a camera target is set.
     */
    public short velocityX;
    public short velocityY;
    public int gravityStep;
    public boolean paused;
    /**
     * Bit 0 is the horizontal side: when set, offsets are added to x and sprites draw unmirrored.
     * Bit 1 survives setStateFlags.
     */
    public byte facing;
    public byte mode;
    public byte kind;
    public int extraValue;
    /**
     * Zero means idle. Any nonzero value counts up once per updateAnimation call until it passes
     * timerLimit, then both reset to 0.
     */
    public short timer;
    public short timerLimit;
    /**
     * Index into the subclass's script table. A value of -1 makes updateAnimation do nothing.
     */
    public short actionSet;
    /**
     * Position within the action set. -1 means the next advance starts at step 0.
     */
    public short actionStep;
    /**
     * The script entry currently running. Element 0 is the opcode.
     */
    public short[] currentAction;
    /**
     * isInteractable requires this to be 0.
     */
    public byte hitState;
    public int extraIndex;
    public int pictureIndex;
    public boolean enabled;

    public Actor() {
        frame = 0;
        enabled = true;
        visible = true;
        alive = true;
    }
    /**
     * Two-way link with a PathMover. setOwner and releaseOwner update both sides together.
     */
    public PathMover owner = null;
    /**
     * When both targets are -1, updateAnimation leaves the camera alone.
     */
    public short targetX = -1;
    public short targetY = -1;
    public boolean active = false;
    /**
     * One slot per entryTable row, but the entries start null until assigned. getProValue and
     * adjustProperty catch the resulting exception.
     */
    public BoundedValue[] properties = new BoundedValue[Actor.entryTable.length];
    public int anchorX = -1;
    public int anchorY = -1;
    /**
     * Scratch region of x, y, width and height, reused for every part drawn by drawSprites.
     */
    public short[] drawBox = new short[4];
    /**
     * Half-step count produced by computeLaunchSpeed: it grows by 2 per loop pass.
     */
    public int stepCount = 0;
    /**
     * Pet food the actor carries: each coin picked up adds 10, feeding the pet spends it, and it
     * is kept in the save.
     */
    public int petFood = 0;
    /**
     * The ride-on trap the actor stands on, null when none; while set the actor does not start a
     * fall.
     */
    public Mob platform = null;
    /**
     * Combo counter of the actor; cleared when play resumes after a dialog fade.
     */
    public int comboCount = 0;
    public final void addProBonus(int index, int amount) {
        properties[0].max += 20;
    }
    public final void setProValue(int index, int value) {
        properties[index].value = (short) value;
    }

    /**
     * Adds speed to a running sum each pass, and that sum to the distance covered, until the
     * distance is reached. It returns the final sum negated. Example: speed 2, distance 10 gives
     * sums 2, 4, 6 and totals 2, 6, 12, so it returns -6 with stepCount 6. A distance of zero or
     * less returns 0.
     */
    public final int computeLaunchSpeed(int speed, int distance) {
        int sum = 0;
        stepCount = 0;
        int travelled = 0;
        while (travelled < distance) {
            sum += speed;
            travelled += sum;
            stepCount += 2;
        }
        return -sum;
    }

    /**
     * A null slot or an out-of-range index is caught here, printed, and reported as 0.
     */
    public final int getProValue(int index) {
        short value;
        try {
            value = properties[index].value;
        } catch (Exception e) {
            System.out.println("getProValue error ex = " + e);
            value = 0;
        }
        return value;
    }

    public final int getProMax(int index) {
        return properties[0].max;
    }

    /**
     * mask is not read. Every bit of facing except bit 1 is cleared, then value is ORed in; for
     * example, facing 3 with value 0 becomes 2. If the result differs and this actor is the
     * player, the camera lead is flipped.
     */
    public final void setStateFlags(byte mask, byte value) {
        byte old = facing;
        facing &= 2;
        facing |= value;
        if (facing != old && this.equals(world.player)) {
            world.flipCameraLead();
        }
    }
    /**
     * Forces the sign from bit 0 of facing. With value -7, a set bit gives 7 and a clear bit gives
     * -7.
     */
    public final int applyFacing(int value) {
        int abs = Math.abs(value);
        return (facing & 1) != 1 ? -abs : abs;
    }

    /**
     * Gives 0 for modes 0 and 1 and -1 for every other mode. The argument is not read.
     */
    public final byte getModeCode(byte ignored) {
        switch (mode) {
            case 0:
            case 1:
                return 0;
            default:
                return -1;
        }
    }
    @Override
    public final int[] getBounds() {
        return null;    
    }

    /**
     * Sweeps from the current position to nextX/nextY along one axis. If a blocking tile lies in
     * the way, it snaps the next coordinate against that tile and returns true. Horizontal checks
     * are skipped while onFloor is set. Example: moving right with a leading-edge distance of 6, a
     * block in column 2 makes nextX 2*16-6 = 26.
     */
    public final boolean tryAdvance(int direction) { // dir: 0=horizontal, 1=vertical, else=unused
        int column;
        if (direction == 0) {
            if (onFloor == true) {
                return false;
            }
            // Box width plus its x offset, which is the reach from x to the leading edge.
            int halfWidth = ResourceLoader.actorBoxSizes[spriteSet][actionId << 1] + ResourceLoader.actorBoxOffsets[spriteSet][actionId << 1];
            if (speedX > 0) {
                int[] corner = getProbeTile(2);
                int topRow = corner[1];
                corner = getProbeTile(3);
                int bottomRow = corner[1];
                corner = null;

                int endCol = world.toTile(nextX + halfWidth);
                // Scans columns nearest-first, so the first hit is the closest wall, and covers
                // every row between the top and bottom corners.
                for (int col = world.toTile(posX + halfWidth); col <= endCol; ++col) {
                    for (int row = topRow; row <= bottomRow; ++row) {
                        if (canStepOn(world.tileAt(col, row), this)) {
                            nextX = col * 16 - halfWidth;
                            return true;
                        }
                    }
                }
                return false;
            }
            if (speedX < 0) {
                int[] corner = getProbeTile(0);
                int topRow = corner[1];
                corner = getProbeTile(1);
                int bottomRow = corner[1];
                corner = null;

                column = world.toTile(nextX - halfWidth);
                int startCol = world.toTile(posX - halfWidth);

                // Mirror of the rightward scan: placing x at (col+1)*16 plus the reach puts the
                // left edge flush with the blocking column's right side.
                for (int col = startCol; col >= column; --col) {
                    for (int row = topRow; row <= bottomRow; ++row) {
                        if (canStepOn(world.tileAt(col, row), this)) {
                            nextX = (col + 1) * 16 + halfWidth;
                            return true;
                        }
                    }
                }
            }
        } else if (direction == 1) {
            int[] point;
            int destRow;
            int centerYx;
            int i;
            // Downward or still: scans the foot column from the current row to one row past the
            // destination. A hit snaps nextY to the top of that row.
            if (speedY >= 0) {
                point = getProbeTile(5);
                destRow = point[1];
                i = world.toTileY(this.posY);
                column = point[0];
                point = null;
                if (speedY >= 20) {
                    centerYx = destRow + 1;
                } else {
                    centerYx = destRow + 1;
                }
                while (i <= centerYx) {
                    if (blocksVertical(world.tileAt(column, i), speedY)) {
                        if (this instanceof PlayerCharacter) {
                            // The player only lands while PlayerCharacter.jumpCount is 0, and
                            // landing also records baseY. Otherwise the blocking tile is passed
                            // through.
                            if (PlayerCharacter.jumpCount == 0) {
                                nextY = i * 16;
                                PlayerCharacter.baseY = nextY;
                                return true;
                            }
                            return false;
                        }
                        nextY = i * 16;
                        return true;
                    }
                    ++i;
                }
                return false;
            }
            // Upward: scans the head column from one row below the current head row up to the
            // destination row. Example: a hit in row 3 with box height 20 sets nextY to 64+20 =
            // 84, so the head sits just under the tile.
            point = getProbeTile(6);
            i = ResourceLoader.actorBoxSizes[spriteSet][(actionId << 1) + 1];
            destRow = point[1];
            int startRow = world.toTileY(posY - i);
            column = point[0];
            point = null;
            centerYx = startRow + 1;
            while (centerYx >= destRow) {
                if (blocksVertical(world.tileAt(column, centerYx), speedY)) {
                    nextY = (centerYx + 1) * 16 + ResourceLoader.actorBoxSizes[spriteSet][actionId * 2 + 1];
                    return true;
                }
                --centerYx;
            }
        }
        return false;
    }

    /**
     * Patterns 0 to 3 are corners of the collision box. The right side is x plus width, and the
     * bottom is one pixel above the box end. Patterns 4 to 7 sit at nextX, at the foot, the head,
     * or offsets 16 above them. The result is the tile column and row; an unknown pattern maps
     * point (0,0).
     */
    public final int[] getProbeTile(int pattern) {
        // In scene 3 the box is taken at the current position; elsewhere at the next position.
        int[] rect = getBounds(GameCanvas.sceneId == 3 ? false : true);
        int pointX, pointY;
        switch (pattern) {
            case 0: // top left
                pointX = rect[0];
                pointY = rect[1];
                break;
            case 1: // bottom left
                pointX = rect[0];
                pointY = rect[1] + rect[3] - 1;
                break;
            case 2: // top right
                pointX = rect[0] + rect[2];
                pointY = rect[1];
                break;
            case 3: // bottom right
                pointX = rect[0] + rect[2];
                pointY = rect[1] + rect[3] - 1;
                break;
            case 4:
                pointX = this.nextX;
                pointY = this.nextY - (ResourceLoader.actorBoxSizes[this.spriteSet][(this.actionId << 1) + 1]) - 16;
                break;
            case 5:
                pointX = this.nextX;
                pointY = this.nextY;
                break;
            case 6:
                pointX = this.nextX;
                pointY = this.nextY - (ResourceLoader.actorBoxSizes[this.spriteSet][(this.actionId << 1) + 1]);
                break;
            case 7:
                pointX = this.nextX;
                pointY = this.nextY - 16;
                break;
            default:
                pointY = 0;
                pointX = 0;
                break;
        }
        return new int[]{world.toTile(pointX), world.toTileY(pointY)};
    }

    public final boolean hasOwner() {
        if (owner != null) {
            return true;
        }
        return false;
    }

    /**
     * Requires a linked owner; call it only when hasOwner is true.
     */
    public final void releaseOwner() {
        owner.linkedActor = null;
        owner = null;
    }

    /**
     * actionId keeps the requested index, but the animation may come from the table. Example:
     * table[3] = 7 gives actionId 3 playing animation 7. The frame restarts at 0.
     */
    public final void setAction(int index, byte[] table) {
        actionId = (byte) index;
        byte alt = table[index];
        if (alt != -1) {
            index = alt;
        }
        frameSequence = ResourceLoader.actorAnimations[spriteSet][index];
        frame = 0;
        spriteId = frameSequence[frame]; // frameSequence index 0
    }

    public final void setOwner(PathMover owner) {
        this.owner = owner;
        owner.linkedActor = this;
    }

    /**
     * Called by updateAnimation with the current actionStep.
     */
    public abstract void onFrame(int step);

    @Override
    public void draw(Graphics g) {
        drawSprites(g);
    }

    /**
     * Sets the movement speed directly, as resetMotion does for each new action.
     */
    public final void setVelocity(int x, int y) {
        speedX = x;
        speedY = y;
    }

    /**
     * Moves the current position directly, without touching nextX/nextY.
     */
    public final void moveBy(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /**
     * Checks only the single column at the leading corner, and only when speed and facing bit 0
     * agree. Kind 18 moving left skips the facing check. On a hit it snaps nextX like tryAdvance
     * and returns true. It returns false in scene 3 and when nothing blocks.
     */
    public final boolean stopAtWallAhead() {
        int column;
        boolean slammed = false;
        if (GameCanvas.sceneId != 3) {
            byte halfWidth = ResourceLoader.actorBoxSizes[spriteSet][this.actionId << 1];
            byte boxOffsetX = ResourceLoader.actorBoxOffsets[spriteSet][this.actionId << 1];
            int edgeOffset = halfWidth;
            edgeOffset += boxOffsetX;
            if (this.kind == 18) {
                int[] corner = getProbeTile(2);
                int topRow = corner[1]; // top bounds Y
                corner = getProbeTile(3);
                int bottomRow = corner[1]; // bottom bounds Y
                corner = getProbeTile(2);
                column = corner[0];
                
                corner = null;
                if (this.speedX > 0 && (this.facing & 1) == 1) {
                    for (int row = topRow; row <= bottomRow; ++row) {
                        if (canStepOn(world.tileAt(column, row), this)) {
                            this.nextX = column * 16 - edgeOffset;
                            GameCanvas.blocked = true;
                            return true;
                        }
                        // Cleared for each non-blocking row, so GameCanvas.blocked ends false
                        // after a rightward scan by kind 18 with no hit.
                        GameCanvas.blocked = false;
                    }
                }
                if (this.speedX < 0) {
                    corner = getProbeTile(0);
                    topRow = corner[1];
                    corner = getProbeTile(1);
                    bottomRow = corner[1];
                    corner = getProbeTile(0);
                    column = corner[0];
                    for (int row = topRow; row <= bottomRow; ++row) {
                        if (canStepOn(world.tileAt(column, row), this)) {
                            this.nextX = (column + 1) * 16 + edgeOffset;
                            return true;
                        }
                    }
                }
            } else {
                int[] corner = getProbeTile(2);
                int topRow = corner[1];
                corner = getProbeTile(3);
                int bottomRow = corner[1];
                corner = getProbeTile(2);
                column = corner[0];
                
                corner = null;
                if (this.speedX > 0 && (this.facing & 1) == 1) {
                    for (int row = topRow; row <= bottomRow; ++row) {
                        if (canStepOn(world.tileAt(column, row), this)) {
                            this.nextX = column * 16 - edgeOffset;
                            return true;
                        }
                    }
                }
                if (this.speedX < 0 && (this.facing & 1) == 0) {
                    corner = getProbeTile(0);
                    topRow = corner[1];
                    corner = getProbeTile(1);
                    bottomRow = corner[1];
                    corner = getProbeTile(0);
                    column = corner[0];
                    for (int row = topRow; row <= bottomRow; ++row) {
                        if (canStepOn(world.tileAt(column, row), this)) {
                            this.nextX = (column + 1) * 16 + edgeOffset;
                            return true;
                        }
                    }
                }
            }
        }
        return slammed;
    }

    /**
     * Slots 0 and 2 add and report the amount added, or -1 when it is not positive. Slot 1
     * consumes and returns consume's result. Any other index consumes from properties[index] only
     * if some slot from 3 onward has reserve equal to index; otherwise it returns -1. Exceptions
     * are printed and give 0.
     */
    public final int adjustProperty(int index, int amount) {
        try {
            switch (index) {
                case 0: {
                    int added = properties[index].add(amount);
                    if (added > 0) {
                        return added;
                    }
                    return -1;
                }
                case 1:
                    return properties[index].consume(amount);
                case 2: {
                    int added = properties[index].add(amount);
                    if (added > 0) {
                        return added;
                    }
                    return -1;
                }
                default:
                    for (int i = 3; i < entryTable.length; ++i) {
                        if (properties[i].reserve == index) {
                            return properties[index].consume(amount);
                        }
                    }
                    return -1;
            }
        } catch (Exception ex) {
            System.out.println("changeProperty =  " + ex);
        }
        return 0;
    }

    /**
     * The part list holds groups of four: a signed picture index, a signed 1-based region number,
     * an x offset and a y offset. Sprite set 0 reads the player tables. For example, region -3
     * selects region entries 8 to 11.
     */
    public void drawSprites(Graphics g) {
        short[] order;
        if (this.spriteSet == 0) {
            order = ResourceLoader.playerSprites[this.spriteSet][this.spriteId];
        } else {
            order = ResourceLoader.actorSprites[this.spriteSet][this.spriteId];
        }

        int offsetX = world.cameraX;
        int offsetY = world.cameraY;
        for (int p = 0; p < order.length / 4; ++p) {
            int index = p * 4;
            int part = (Math.abs(order[index + 1]) - 1) * 4;
            for (int set = 0; set < 4; ++set) {
                if (spriteSet == 0) {
                    drawBox[set] = ResourceLoader.playerRegions[spriteSet][part + set];
                } else {
                    drawBox[set] = ResourceLoader.actorRegions[spriteSet][part + set]; 
                }
            }
            // mirror effect
            if ((this.facing & 1) == 1) {
                screenX = posX + order[index + 2] - offsetX;
            } else {
                // Mirrored parts subtract both the offset and the region width. Example: posX 100,
                // offset 5, width 12, camera 0 gives 105 when facing bit 0 is set and 100-5-12 =
                // 83 when it is clear.
                screenX = posX - order[index + 2] - drawBox[2] - offsetX;
            }
            screenY = posY + order[index + 3] - offsetY;

            // The draw transform is derived from the signs of the picture and region entries.
            byte transform = getQuadrant(order[index], order[index + 1]);
            pictureIndex = Math.abs(order[index]);
            Image sprite = world.iconImages[pictureIndex];
            prepareDraw();
            if ((this.facing & 1) == 1) {
                GameRenderer.drawRegion(g, drawBox, screenX, screenY, transform, sprite);
            } else {
                GameRenderer.drawRegionRotated(g, drawBox, screenX, screenY, transform, sprite);
            }
        }
    }

    /**
     * Returns {left, top, width, height}, with y as the foot line and top = y - height. The x
     * offset mirrors with facing. Example: width 10, offset 2, x 50 spans 52 to 62 when bit 0 is
     * set and 38 to 48 when it is clear. Kind 18 takes its box from PlayerCharacter.knockbackTable
     * entries 0, 2 and 3.
     */
    public int[] getBounds(boolean useNext) { // true: next position, false: current position
        // gets actual collision rect
        byte halfWidth = ResourceLoader.actorBoxSizes[spriteSet][actionId << 1];
        byte offsetX = ResourceLoader.actorBoxOffsets[spriteSet][actionId << 1];
        int leftOffset = (facing & 1) == 1 ? offsetX : -(halfWidth + offsetX);
        int x = useNext ? nextX : posX;
        int y = useNext ? nextY : posY;
        int[] result = new int[]{leftOffset + x, y - (ResourceLoader.actorBoxSizes[spriteSet][(actionId << 1) + 1]), halfWidth, (ResourceLoader.actorBoxSizes[spriteSet][(actionId << 1) + 1])};
        if (kind == 18) {
            leftOffset = (facing & 1) == 1 ? PlayerCharacter.knockbackTable[0] : -(PlayerCharacter.knockbackTable[0] + PlayerCharacter.knockbackTable[2]);
            result = new int[]{leftOffset + x, y - PlayerCharacter.knockbackTable[3], PlayerCharacter.knockbackTable[2], PlayerCharacter.knockbackTable[3]};
        }
        return result;
    }
   
    /**
     * False during actions 11, 13, 14, 18, 22, 54 and 55, or whenever hitState is nonzero.
     */
    public final boolean isInteractable() {
        if (actionId != 14 && actionId != 22 && actionId != 13 && actionId != 54 && actionId != 55 && actionId != 11 && actionId != 18 && hitState == 0) {
                return true;
        }
        return false;
    }

    public final void updateAnimation() {
        if (this.actionSet == -1) {
            return;
        }
        // The step happens before onFrame, so onFrame already sees the new step.
        if (shouldAdvance()) {
            advanceDemoAction();
        }
        onFrame(actionStep);
        // The comparison uses the value before the increment. With timerLimit 3 and timer started
        // at 1, the reset happens on the fourth call.
        if (timer != 0 && timer++ > timerLimit) {
            timer = 0;
            timerLimit = 0;
        }
        // The camera position before the pan is saved, then the camera moves by velocityX and
        // velocityY.
        if (targetX != -1 || targetY != -1) {
            world.savedCameraX = world.cameraX;
            world.savedCameraY = world.cameraY;
            world.cameraX += velocityX;
            world.cameraY += velocityY;
        }
    }

    /**
     * actionTimer selects the row of the attack tables. The action picks a box sequence, and the
     * current frame picks a box index, where -1 means no box. The box is offset from posX/posY and
     * mirrored when facing bit 0 is clear. debugStep records progress for the error message and
     * then holds the box index.
     */
    public final int[] getEnemyAttackBorder() {
        byte debugStep = 1;
        try {
            if (ResourceLoader.attackBoxSequences == null) {
                return null;
            }
            debugStep = 2;
            byte enemySet = ResourceLoader.attackSequenceIds[actionTimer][actionId];
            debugStep = 3;
            if (enemySet != -1 && ResourceLoader.attackBoxSequences[actionTimer][enemySet][frame] != -1) {
                debugStep = 4;
                int[] rect = new int[4];
                debugStep = ResourceLoader.attackBoxSequences[actionTimer][enemySet][frame];
                rect[0] = posX + ResourceLoader.attackBoxes[actionTimer][debugStep][0];
                rect[1] = posY + ResourceLoader.attackBoxes[actionTimer][debugStep][1];
                rect[2] = ResourceLoader.attackBoxes[actionTimer][debugStep][2];
                rect[3] = ResourceLoader.attackBoxes[actionTimer][debugStep][3];
                if ((facing & 1) == 0) {
                    rect[0] = posX - ResourceLoader.attackBoxes[actionTimer][debugStep][0] - rect[2];
                }
                return rect;
            }
            return null;
        } catch (Exception e) {
            System.out.println("getEnemyAttackBorder error = " + e + " pic = " + actionTimer + " action = " + actionId + " debug - " + debugStep + "frameCounter  = " + frame + ",debug " + debugStep + "pic = " + spriteSet);
            e.printStackTrace();
        }
        return null;

    }

    public abstract void resetMotion(byte action);

    /**
     * A border with height 1 is treated as a line. Near its level, moving left of borderX triggers
     * action 3. More than 3 pixels past it, the actor is pushed to its left. Otherwise crossing it
     * sets y to borderY+1 and ends actions 3 and 15. Taller borders land a falling actor at
     * borderY+1 and push a moving actor out on the side prevX came from.
     */
    public final void resolveCollision(int borderX, int borderY, int borderW, int borderH) {
        int halfWidth = ResourceLoader.actorBoxSizes[spriteSet][actionId << 1];
        int offsetX = ResourceLoader.actorBoxOffsets[spriteSet][actionId << 1];
        halfWidth += offsetX;
        if (borderH == 1) {
            if (posY - 2 < borderY
                    && posY + 2 > borderY) {
                if (nextX < borderX) {
                    nextX = posX = nextX - halfWidth;
                    resetMotion((byte) 3);
                }
            } else if (posY - 3 > borderY) {
                if (prevX <= borderX) {
                    nextX = posX = borderX - halfWidth;
                    speedX = 0;
                }
            } else if (nextY > borderY) {
                nextY = posY = borderY + 1;
                speedY = 0;
                if (actionId == 3 || actionId == 15) {
                    resetMotion((byte) 0);
                }
            }
        } else {
            if (speedY > 0 && posY <= borderY) {
                nextY = posY = borderY + 1;
                resetMotion((byte) 0);
            }
            if (posY >= borderY + 2 && speedX != 0) {
                if (prevX > borderX) {
                    nextX = posX = halfWidth + (borderX + borderW);
                    speedX = 0;
                } else {
                    nextX = posX = borderX - halfWidth;
                    speedX = 0;
                }
            }
        }
    }

    public abstract boolean shouldAdvance();

    public abstract void advanceDemoAction();

    /**
     * Setting the step to -1 makes advanceDemoAction start at step 0. The byte cast limits set
     * indexes to -128..127.
     */
    public final void startActionSet(int actionSetIndex) {
        actionStep = -1;
        actionSet = (byte) actionSetIndex;
        advanceDemoAction();
    }
}
