/*
 * Holds the fields shared by trap objects loaded from a definition row, plus default hooks that do
 * nothing or return zero, false or the plain bounds.
 */
package unnamed;

/**
 * Base for level objects loaded from trapDefinitions rows. Subclasses override the hooks that are
 * left empty here.
 */
public class Mob extends GameObject {
    public boolean active;
    public short power;
    public int subtype;
    public int count = 0;
    public boolean triggered = false;
    /**
     * Countdown start; Trigger decrements it each update and restores 20 when it runs out.
     */
    public int timer = 20;

    /**
     * Row layout: 0 x, 1 y, 2 action, 3 subtype, 4 width, 5 height, 6 power, 7 vertical speed. A
     * failing read is only logged, which leaves fields set before the failure in place and alive
     * unchanged.
     */
    public void loadDefinition(int index) {
        try {
            short[] def = ResourceLoader.trapDefinitions[index];
            this.posX = def[0];
            this.posY = def[1];
            this.spriteSet = 14;
            this.actionId = (byte) def[2];
            this.subtype = (byte) def[3];
            this.width = def[4];
            this.height = def[5];
            this.power = def[6];
            this.speedY = def[7];
            this.active = false;
            this.alive = true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer("init error  ").append(ex).toString());
        }
    }

    @Override
    public void draw(javax.microedition.lcdui.Graphics gfx) {
        super.draw(gfx);
    }

    public int getType() {
        return 0;
    }

    public int getSubtype() {
        return 0;
    }

    public int getCount() {
        return 0;
    }

    public int[] getHitBox() {
        return super.getBounds();
    }

    public int getKind() {
        return 0;
    }

    public boolean isActive() {
        return false;
    }

    /**
     * True once the frame counter has passed the last entry of the animation for this sprite set
     * and action.
     */
    public final boolean atEnd() {
        return this.frame > (ResourceLoader.objectAnimations[this.spriteSet][this.actionId].length - 1);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void trigger(boolean play) {
        this.triggered = true;
    }

    @Override
    public void update() {
        nextFrame();
    }

    public void reset(boolean play) {
    }

    @Override
    public int[] getBounds() {
        return super.getBounds();
    }

    public void setCount(int i) {
    }

    public void resetTimer(int t) {
    }

    public void setSpeed(int i) {
    }
}
