/*
 * Runs a door or press from a definition row: once triggered, pressType picks whether it vanishes,
 * opens by shrinking its box, or slides along an axis toward a limit. The box is the sprite-table
 * size trimmed by heightOffset at the bottom and widthOffset at the left. getHitBox, getBounds and
 * getPalette all build it from these two offsets. Both box methods return null once the left trim
 * uses up the whole width. Nothing moves until trigger has been called.
 */
package unnamed;

public final class PressDoor extends Mob {

    private int heightOffset;

    private int widthOffset;

    /**
     * Sub-state for pressType 1: 0 opens the door and 1 closes it.
     */
    private byte state;

    /**
     * Frames to wait before pressType 5 starts rising.
     */
    private int delay;

    private int pressType;

    private int distance;

    /**
     * Target coordinate: the start minus or plus distance, on y or x depending on pressType.
     */
    private int limit;

    public PressDoor() {
        this.pressType = 0;
        this.distance = 0;
        this.limit = 0;
    }

    @Override
    public final void loadDefinition(int i) {
        try {
            short[] def = ResourceLoader.trapDefinitions[i];
            this.spriteSet = 7;
            this.posX = def[0];
            this.posY = def[1];
            this.actionId = def[2];
            this.subtype = def[3];
            this.pressType = def[4];
            this.width = ResourceLoader.objectBoxSizes[this.spriteSet][this.actionId << 1];
            this.height = ResourceLoader.objectBoxSizes[this.spriteSet][(this.actionId << 1) + 1];
            this.heightOffset = 0;
            this.widthOffset = 0;
            this.speedY = 2;
            this.state = 0;
            this.active = true;
            switch (this.pressType) {
                case 5:
                    this.distance = def[5];
                    this.limit = this.posY - this.distance;
                    this.delay = def[6];
                    break;
                case 6:
                    this.distance = def[5];
                    this.limit = this.posY + this.distance;
                    this.speedY = 16;
                    break;
                case 7:
                    this.distance = def[5];
                    this.limit = this.posX - this.distance;
                    break;
                case 8:
                    this.distance = def[5];
                    this.limit = this.posX + this.distance;
                    break;
            }
            this.alive = true;
        } catch (Exception e) {
            System.out.println(new StringBuffer("init door press ").append(e).toString());
            e.printStackTrace();
        }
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
        // Null when the left trim has consumed the whole width, so callers must handle a missing
        // box.
        return this.width == this.widthOffset ? null : new int[]{this.posX + this.widthOffset, this.posY + ResourceLoader.objectBoxOffsets[this.spriteSet][(this.actionId << 1) + 1], this.width - this.widthOffset, this.height + this.heightOffset};
    }

    @Override
    public final boolean isActive() {
        return this.active;
    }

    @Override
    public final void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public final void trigger(boolean z) {
        this.triggered = true;
    }

    @Override
    public final void update() {
        super.update();
        if (this.triggered) {
            switch (this.pressType) {
                case 0:
                    this.alive = false;
                    return;
                case 1:
                    if (this.active) {
                        switch (this.state) {
                            case 0:
                                // Opening: the bottom edge rises 2 per frame until no height is
                                // left, then the door is removed. Example: a height of 40 takes 20
                                // frames.
                                this.heightOffset -= this.speedY;
                                if (this.heightOffset <= (-this.height)) {
                                    this.heightOffset = -this.height;
                                    this.alive = false;
                                    return;
                                }
                                return;
                            case 1:
                                // Closes 16 times faster than it opens: with speedY 2 that is 32
                                // per frame. When fully shut it shakes the screen and goes
                                // inactive.
                                this.heightOffset += this.speedY << 4;
                                if (this.heightOffset >= 0) {
                                    this.heightOffset = 0;
                                    GameObject.world.startShake(-1, 0, -1, 7);
                                    this.active = false;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    } else {
                        return;
                    }
                case 2:
                    // Moves down while shrinking by the same step, so the bottom edge stays put
                    // and the top descends. When the height is gone, posY also jumps by the full
                    // height.
                    this.posY += this.speedY;
                    this.heightOffset -= this.speedY;
                    if (this.heightOffset < (-this.height)) {
                        this.heightOffset = -this.height;
                        this.posY += this.height;
                        this.alive = false;
                        return;
                    }
                    return;
                case 3:
                    // Shrinks from the right by cutting width itself, and is removed once width
                    // drops below zero.
                    this.width -= this.speedY;
                    if (this.width < 0) {
                        this.width = 0;
                        this.alive = false;
                        return;
                    }
                    return;
                case 4:
                    // Shrinks from the left and is removed when the trim equals the width.
                    this.widthOffset += this.speedY;
                    if (this.widthOffset >= this.width) {
                        this.widthOffset = this.width;
                        this.alive = false;
                        return;
                    }
                    return;
                case 5:
                    // Because of the short-circuit, delay counts down only while posY is at or
                    // below limit. Rising starts on the frame delay is read as 0 or less, so a
                    // delay of 3 waits three frames and rises on the fourth.
                    if (this.posY >= this.limit && this.delay-- <= 0) {
                        this.posY -= this.speedY;
                        return;
                    }
                    return;
                case 6:
                    // Types 6 to 8 move toward limit and stop at the first position past it: 6
                    // goes down at 16 per frame, 7 left and 8 right at 2.
                    if (this.posY <= this.limit) {
                        this.posY += this.speedY;
                        return;
                    }
                    return;
                case 7:
                    if (this.posX >= this.limit) {
                        this.posX -= this.speedY;
                        return;
                    }
                    return;
                case 8:
                    if (this.posX <= this.limit) {
                        this.posX += this.speedY;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public final void resetTimer(int i) {
        this.state = 20;
    }

    @Override
    public final int[] getBounds() {
        if (this.width == this.widthOffset) {
            return null;
        }
        return new int[]{this.posX + this.widthOffset, this.posY + ResourceLoader.objectBoxOffsets[this.spriteSet][(this.actionId << 1) + 1], this.width - this.widthOffset, this.height + this.heightOffset};
    }

    @Override
    public final short[] getPalette() {
        // Adds the offsets to the screen position on every call, then returns the trimmed box
        // relative to the camera as x, y, width, height.
        this.screenY += this.heightOffset;
        this.screenX += this.widthOffset;
        return new short[]{(short) ((this.posX - GameObject.world.cameraX) + this.widthOffset), (short) (this.posY - GameObject.world.cameraY), (short) (this.width - this.widthOffset), (short) (this.height + this.heightOffset)};
    }
}
