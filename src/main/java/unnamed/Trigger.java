/*
 * Runs a switch whose count is raised from outside through setCount and, in mode 0, decays by one
 * every 20 updates while untriggered. It becomes pending when its mode's condition holds: count 4
 * in mode 0, count 5 in mode 1, or a signal in modes 2 and 3. Once the active animation finishes,
 * it queues its event with the world, shows the done animation and runs world actions picked by
 * actionType. setActive makes the next update swap the idle animation for the active one.
 */
package unnamed;

public final class Trigger extends Mob {

    private byte doneAnimation;

    public byte lastIndex;

    private byte actionType;

    private byte actionIndex;

    private byte idleAnimation;

    private byte activeAnimation;

    public byte mode = 0;

    public boolean signaled = false;

    public boolean pending = false;

    public byte eventId = 0;

    private void execute() {
        GameObject.world.runTriggerAction(this.actionType, this.actionIndex);
    }

    @Override
    public final void loadDefinition(int i) {
        try {
            short[] shorts = ResourceLoader.trapDefinitions[i];
            this.spriteSet = 6;
            this.posX = shorts[0];
            this.posY = shorts[1];
            this.actionType = (byte) shorts[2];
            this.subtype = (byte) shorts[3];
            this.actionIndex = (byte) shorts[4];
            this.lastIndex = (byte) shorts[5];
            this.actionId = shorts[6];
            this.idleAnimation = (byte) shorts[6];
            this.activeAnimation = (byte) shorts[7];
            this.doneAnimation = (byte) shorts[8];
            this.mode = 0;
            this.eventId = (byte) shorts[10];
            this.width = ResourceLoader.objectBoxSizes[this.spriteSet][this.actionId << 1];
            this.height = ResourceLoader.objectBoxSizes[this.spriteSet][(this.actionId << 1) + 1];
            this.active = false;
            this.alive = true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer("init  ex  ").append(ex).toString());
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
    public final int getCount() {
        return this.count;
    }

    @Override
    public final int[] getHitBox() {
        return getBounds();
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
    public final void update() {
        this.timer--;
        if (this.timer <= 0) {
            if (this.mode == 0 && !this.triggered) {
                this.count--;
            }
            if (this.count <= 0) {
                this.count = 0;
            }
            this.timer = 20;
        }
        super.update();
        // In mode 0 the active animation is held at four frames per count step, so it shows
        // progress; for example, count 2 stops it at frame 8.
        if (this.actionId == this.activeAnimation && this.mode == 0 && this.frame >= this.count * 4) {
            this.frame = (short) (this.count * 4);
        }
        if ((this.mode == 0 && this.count == 4) || ((this.mode == 2 && this.signaled) || ((this.mode == 1 && this.count == 5) || (this.mode == 3 && this.signaled)))) {
            if (GameCanvas.sceneId == 10 && this.mode == 1) {
                PathMover.reverseDirection = true;
            }
            // Only mode 0 latches triggered, which also stops the decay above.
            if (this.mode == 0 && this.count == 4) {
                this.triggered = true;
            }
            this.pending = true;
        }
        if (this.actionId == this.activeAnimation && this.pending && super.atEnd()) {
            GameObject.world.queueTrigger(this.eventId, this.actionType, this.actionIndex);
            setAnimation(this.doneAnimation);
            if (this.actionType == 5 || this.actionType == 11 || this.actionType == 12) {
                if (this.actionIndex == this.lastIndex) {
                    execute();
                } else {
                    // run every remaining action up to and including the last index
                    for (int i = this.actionIndex; i < this.lastIndex + 1; i++) {
                        // execute reads the field, so actionIndex advances alongside i. Example:
                        // indices 2 to 4 run actions 2, 3 and 4 and leave actionIndex at 5.
                        execute();
                        this.actionIndex++;
                    }
                }
            } else if (this.actionType == 6 || this.actionType == 7 || this.actionType == 3) {
                execute();
            } else if (this.actionType == 10) {
                // Type 10 returns to the idle animation and clears count so the switch can fire
                // again.
                setAnimation(this.idleAnimation);
                execute();
                this.count = 0;
            }
            this.pending = false;
        }
        if (this.active) {
            if (this.actionId == this.idleAnimation) {
                this.actionId = this.activeAnimation;
            }
            this.active = false;
        }
    }

    @Override
    public final void setCount(int count) {
        this.count = count;
    }

    @Override
    public final void resetTimer(int i) {
        this.timer = 20;
    }
}
