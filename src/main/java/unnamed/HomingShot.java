/*
 * Runs a shot in one of two modes chosen by launch, with its progress held in the state array:
 * slot 0 the mode, 1 the phase command, 2 the type, 3 a bob counter and 4 a heading index. In mode
 * 1 it bobs vertically for a fixed run of frames, then chases a point 20 above the player and
 * applies a type-dependent property change on contact before dying. In mode 2 it waits for phase
 * 3, then flies toward a spot fixed relative to the camera and dies on reaching a small box near
 * the right edge of the view.
 */
package unnamed;

public final class HomingShot extends GameObject {

    public static final short[][] presets = new short[][]{new short[]{0, 50, 1, 10, 11, 12, 2}, new short[]{6, 1, 11, 11, 1}, new short[]{5, 10, 15, 0, 0}, new short[]{8, 1, 12, 0, 16}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[]{15, 1, 12, 0, 16}, new short[]{16, 1, 11, 12, 0, 16}};

    /**
     * launch rewrites slots 0 to 2 and, in mode 1, slot 3; slot 4 keeps whatever heading it last
     * held.
     */
    public short[] state;

    public HomingShot() {
        this.state = new short[5];
        this.alive = false;
    }

    public final void setCommand(int i) {
        this.state[1] = (short) i;
    }

    @Override
    public final void draw(javax.microedition.lcdui.Graphics gfx) {
        super.draw(gfx);
    }

    @Override
    public final void update() {
        super.nextFrame();
        switch (this.state[0]) {
            case 1:
                // The counter is incremented before the read, so indices 1 to 18 are used as it
                // climbs and index 0 on the frame it wraps. Each of the 19 entries therefore
                // applies once, and the bob leaves posY 17 lower than at its start.
                byte[] wobble = {-1, -2, -3, -2, -1, 1, 2, 3, 2, 1, -1, -2, -3, -2, -1, -2, -3, -2, -1};
                // Phase 1 bobs, phase 2 lasts one frame and only moves on to phase 3, and phase 3
                // homes.
                if (this.state[1] == 1) {
                    if (this.state[3] < wobble.length - 1) {
                        this.state[3] = (short) (this.state[3] + 1);
                    } else {
                        this.state[3] = 0;
                        setCommand(2);
                    }
                    this.posY += wobble[this.state[3]];
                    return;
                } else if (this.state[1] == 2) {
                    setCommand(3);
                    return;
                } else if (this.state[1] == 3) {
                    // The table is taken as 40 steps per turn, and adding 10 steps gives the other
                    // axis component. Multiplying by 10 and shifting right by 6 scales each
                    // component, so a table value of 64 gives 10 per frame.
                    this.speedX = (ResourceLoader.trigTable[this.state[4]] * 10) >> 6;
                    this.speedY = (ResourceLoader.trigTable[(this.state[4] + 10) % 40] * 10) >> 6;
                    this.posX += this.speedX;
                    this.posY += this.speedY;
                    switch (this.actionId) {
                        case 0:
                        case 1:
                        case 2:
                            // The heading is recomputed after moving, so each frame follows the
                            // heading aimed on the previous frame. Types other than 0 to 2 keep a
                            // fixed heading and never hit.
                            this.state[4] = (short) GameRenderer.angleIndex(GameObject.world.player.posX - this.posX, (GameObject.world.player.posY - 20) - this.posY);
                            if (GameObject.intersects(super.getBounds(), GameObject.world.player.getBounds(true))) {
                                // Type 0 adds 10 to player property 0 and type 1 adds 1 to
                                // property 1. Type 2 adds 1 to property 20 and adds property 19's
                                // value to property 5.
                                switch (this.actionId) {
                                    case 0:
                                        GameObject.world.player.adjustProperty(0, 10);
                                        break;
                                    case 1:
                                        GameObject.world.player.adjustProperty(1, 1);
                                        break;
                                    case 2:
                                        GameObject.world.player.adjustProperty(20, 1);
                                        // The result of the property 5 adjustment is compared with
                                        // the threshold for the level held in property 7. A
                                        // level-up is flagged only while that level is below 6,
                                        // and the shot dies either way.
                                        if (GameObject.world.player.adjustProperty(5, GameObject.world.player.properties[19].value) >= PlayerCharacter.levelThresholds[GameObject.world.player.properties[7].value] && GameObject.world.player.properties[7].value < 6) {
                                            WeaponScreen.levelUpPending = true;
                                            break;
                                        }
                                }
                                this.alive = false;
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
                if (this.state[1] == 3) {
                    int targetX = GameObject.world.cameraX + 265;
                    int targetY = GameObject.world.cameraY + 4;
                    int angleIndex = GameRenderer.angleIndex(targetX - this.posX, targetY - this.posY);
                    this.speedX = (ResourceLoader.trigTable[angleIndex] * 12) >> 6;
                    this.speedY = (ResourceLoader.trigTable[(angleIndex + 10) % 40] * 12) >> 6;
                    this.posX += this.speedX;
                    this.posY += this.speedY;
                    // The shot counts as a 15 by 15 box against a 10 by 14 box placed 320 minus
                    // iconOffset right of the camera x and 2 below its y.
                    if (GameObject.intersects(new int[]{this.posX, this.posY, 15, 15}, new int[]{(320 - GameCanvas.iconOffset) + GameObject.world.cameraX, GameObject.world.cameraY + 2, 10, 14})) {
                        this.alive = false;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Mode 2 sizes the shot from sprite set 11's box table, which holds two entries per action.
     * Its starting speeds are replaced by update once phase 3 begins.
     */
    public final void launch(int x, int y, int type, int mode) {
        this.posX = x;
        this.nextX = x;
        this.posY = y;
        this.nextY = y;
        this.actionId = this.state[2] = (byte) type;
        this.spriteSet = 11;
        this.state[0] = (byte) mode;
        setCommand(1);
        switch (mode) {
            case 1:
                this.state[3] = 0;
                this.speedY = 0;
                break;
            case 2:
                this.width = ResourceLoader.objectBoxSizes[this.spriteSet][this.actionId << 1];
                this.height = ResourceLoader.objectBoxSizes[this.spriteSet][(this.actionId << 1) + 1];
                this.speedX = 3;
                this.speedY = 5;
                break;
        }
        this.alive = true;
    }

    @Override
    public final int[] getBounds() {
        return super.getBounds();
    }

    /**
     * Type 1 moves on to phase 3, which is flight in mode 2 and homing in mode 1. Every other type
     * is removed at once.
     */
    public final void settle() {
        switch (this.state[2]) {
            case 1:
                setCommand(3);
                return;
            default:
                this.alive = false;
                return;
        }
    }
}
