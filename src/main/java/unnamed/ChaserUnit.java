/*
 * Drives a companion unit that hovers near the player and, when its attack triggers, raises two of
 * the player character's properties; in one mode it also fires a projectile wave. beginAttack or
 * setup places the unit beside the player and takes the mode from its kind, so kinds 12 to 15 give
 * modes 0 to 3. Each frame, update steers the unit toward a point above the player and calls
 * resetMotion(4) to attack. An attack only raises the properties once the cooldown is full, and
 * update's tick counter refills it. When an attack animation has played through, update returns
 * the unit to motion 2.
 */
package unnamed;

public final class ChaserUnit extends Actor {

    /**
     * Horizontal offsets from the player's position that this unit follows,
     * two per attack mode (player facing 1, and otherwise).
     */
    public final static byte[] offsetTable = {10, 15, 10, 15, 10, 15, 10, 15, 10, 15, 10, 15};

    /**
     * Only slot 0 is ever set, when a mode 0 attack pays out, and nothing in this class clears it.
     */
    public boolean[] firedSlots = new boolean[4];
    public static int petAttackBonus;
    /**
     * Frame counter that update runs from 0 to 101 and back to 0; the cooldown gains 3 each time
     * it reads 0 or 100.
     */
    public int tick = 0;
    /**
     * Gates the gain from resetMotion(4): an attack adds to the player character only when
     * cooldown has reached cooldownMax, and then sets it to 0. Starting at 12 lets the first
     * attack pay out at once.
     */
    public int cooldown = 12;
    public int cooldownMax = 12;
    /**
     * Kind minus 12, so kinds 12 to 15 give modes 0 to 3. It picks the attack branch in
     * resetMotion, the hit-box entries in getBounds and the follow offsets in update, and stays -1
     * until beginAttack or setup runs.
     */
    public byte attackMode = -1;
    /**
     * Multipliers for player character properties 0 and 1; each payout adds petLevels for the
     * overlay's kind times these values.
     */
    public byte[] attackDamage = new byte[2];
    public boolean engaged;
    public static byte chargeTime = 60;

    /**
     * Starts hidden and not alive; only setup makes it active.
     */
    public ChaserUnit() {
        this.visible = false;
        this.alive = false;
        this.engaged = false;
    }

    // Does nothing for this unit.
    @Override
    public final void onFrame(int source) {
    }

    /**
     * Sets kind and mode before resetMotion so the animation override of the new kind is used. It
     * then positions the unit through setup, which repeats the mode and motion setup.
     */
    public final void beginAttack(int monsterKind, byte param) {
        this.kind = (byte) monsterKind;
        this.attackMode = (byte) (this.kind - 12);
        this.resetMotion((byte) 2);


        // It appears 20 px behind the facing side and 30 px above the player; setup ignores the
        // sprite set, facing and timer passed in and uses 19, 1 and 37.
        setup(GameObject.world.player.posX - (GameObject.world.player.drawMode == 1 ? 20 : -20), GameObject.world.player.posY - 30, 19, this.kind, 1, 37);
    }

    public final void setup(int posX, int posY, int spriteSet, int monsterKind, int facing, int actionTimer) {
        this.posX = posX;
        this.posY = posY;
        this.spriteSet = 19;
        this.kind = (byte) monsterKind;
        // Kinds outside 12 to 15 keep whatever attackDamage held. For kind 13, with petLevels
        // giving 3, one payout adds 6 to property 0 and 12 to property 1.
        switch (this.kind) {
            case 12:
                this.attackDamage[0] = 5;
                this.attackDamage[1] = 5;
                break;

            case 13:
                this.attackDamage[0] = 2;
                this.attackDamage[1] = 4;
                break;

            case 14:
                this.attackDamage[0] = 4;
                this.attackDamage[1] = 2;
                break;

            case 15:
                this.attackDamage[0] = 4;
                this.attackDamage[1] = 2;
        }

        this.attackMode = (byte) (this.kind - 12);
        this.facing = 1;
        this.visible = true;
        this.actionTimer = 37;
        this.alive = true;
        this.engaged = true;
        // player.paused is set here and is not cleared anywhere in this class.
        GameObject.world.player.paused = true;
        this.resetMotion((byte) 2);
    }

    /**
     * Reads the box at index (attackMode << 3) + (actionId << 1), so each mode owns eight entries,
     * a pair per action. With bit 0 of facing set, the box starts at x plus its offset; otherwise
     * it is mirrored to end at x minus the offset. The box always extends upward from y. Example:
     * mode 1 and action 2 read index 12 for width and offset, and 13 for height.
     */
    @Override
    public final int[] getBounds(boolean useNextPosition) {
        int x = useNextPosition ? this.nextX : this.posX;
        int y = useNextPosition ? this.nextY : this.posY;

        return new int[]{((this.facing & 1) == 1 ? ResourceLoader.actorBoxOffsets[this.spriteSet][(this.attackMode << 3) + (this.actionId << 1)] : -(ResourceLoader.actorBoxSizes[this.spriteSet][(this.attackMode << 3) + (this.actionId << 1)] + ResourceLoader.actorBoxOffsets[this.spriteSet][(this.attackMode << 3) + (this.actionId << 1)])) + x + 0, y - ResourceLoader.actorBoxSizes[this.spriteSet][(this.attackMode << 3) + (this.actionId << 1) + 1] + 0, ResourceLoader.actorBoxSizes[this.spriteSet][(this.attackMode << 3) + (this.actionId << 1)], ResourceLoader.actorBoxSizes[this.spriteSet][(this.attackMode << 3) + (this.actionId << 1) + 1]};
    }

    @Override
    public final void resetMotion(byte motion) {
        // step records how far the method got and is printed if anything below throws. setAction
        // runs first, so a failure there reports step 0.
        int step = 0;

        try {
            this.setAction(motion, ResourceLoader.kindAnimationOverrides[this.kind]);

            switch (motion) {
                case 4:
                    step = 2;
                    switch (this.attackMode) {
                        case 0:
                            // Each mode adds to properties 0 and 1 only when the cooldown is full
                            // and then empties it; mode 0 also marks firedSlots[0].
                            if (this.cooldown >= this.cooldownMax) {
                                this.firedSlots[0] = true;
                                GameObject.world.playerCharacter.adjustProperty(0, PlayerCharacter.petLevels[GameObject.world.playerCharacter.overlay.kind - 12] * this.attackDamage[0]);
                                GameObject.world.playerCharacter.adjustProperty(1, PlayerCharacter.petLevels[GameObject.world.playerCharacter.overlay.kind - 12] * this.attackDamage[1]);
                                this.cooldown = 0;
                            }

                            step = 4;
                            break;

                        case 1:
                            if (this.cooldown >= this.cooldownMax) {
                                GameObject.world.playerCharacter.adjustProperty(0, PlayerCharacter.petLevels[GameObject.world.playerCharacter.overlay.kind - 12] * this.attackDamage[0]);
                                GameObject.world.playerCharacter.adjustProperty(1, PlayerCharacter.petLevels[GameObject.world.playerCharacter.overlay.kind - 12] * this.attackDamage[1]);
                                this.cooldown = 0;
                            }
                            break;

                        case 2:
                            if (this.cooldown >= this.cooldownMax) {
                                GameObject.world.playerCharacter.adjustProperty(0, PlayerCharacter.petLevels[GameObject.world.playerCharacter.overlay.kind - 12] * this.attackDamage[0]);
                                GameObject.world.playerCharacter.adjustProperty(1, PlayerCharacter.petLevels[GameObject.world.playerCharacter.overlay.kind - 12] * this.attackDamage[1]);
                                this.cooldown = 0;
                            }
                            break;

                        case 3:
                            step = 10;
                            // Mode 3 spawns the wave on every attack, even when the cooldown
                            // blocks the property gain; the first argument depends on the player's
                            // facing.
                            if (GameObject.world.player.facing == 1) {
                                Projectile.spawnWave(4 + 31, 7 + 11, 10, this.posX, this.posY, 3, 1, GameObject.world.projectiles, 3, this.facing);
                            } else {
                                Projectile.spawnWave(0 + 25, 7 + 11, 10, this.posX, this.posY, 3, 1, GameObject.world.projectiles, 3, this.facing);
                            }
                            if (this.cooldown >= this.cooldownMax) {
                                GameObject.world.playerCharacter.adjustProperty(0, PlayerCharacter.petLevels[GameObject.world.playerCharacter.overlay.kind - 12] * this.attackDamage[0]);
                                GameObject.world.playerCharacter.adjustProperty(1, PlayerCharacter.petLevels[GameObject.world.playerCharacter.overlay.kind - 12] * this.attackDamage[1]);
                                this.cooldown = 0;
                            }
                            step = 11;
                            break;

                    }
                    break;
                default:
                    step = 1;
                    break;


            }
            // Runs on every call whatever the motion, capping the player's property 1 at its max.
            if (GameObject.world.player.properties[1].value >= GameObject.world.player.properties[1].max) {
                GameObject.world.player.properties[1].value = GameObject.world.player.properties[1].max;
            }

        } catch (Exception e) {
            System.out.println("changeACtion  ex===" + e + " dbug ===" + step);
        }


    }

    @Override
    public final void update() {


        // An attack animation that has played through hands back to motion 2; other actions just
        // restart at frame 0.
        if (this.frame >= this.frameSequence.length) {
            this.frame = 0;
            switch (this.actionId) {

                case 4:
                    this.resetMotion((byte) 2);
                    break;


                default:
                    break;
            }
        }
        this.spriteId = this.frameSequence[this.frame];

        // The step goes into nextX/nextY first, so the hit test below checks where the unit is
        // about to be.
        this.nextX = this.posX + this.speedX;
        this.nextY = this.posY + this.speedY;
        this.prevX = this.posX;

        // Only action 2 looks for a reason to attack. Any mode other than 0 attacks when the box
        // at the next position hits something in world.hitTest for that mode. Mode 0 attacks when
        // the player's property 0 differs from its max and the cooldown is exactly full.
        if (this.actionId == 2) {
            if (this.attackMode != 0) {
                if (GameObject.world.hitTest(this.getBounds(true), this.attackMode)) {
                    this.resetMotion((byte) 4);
                }
            } else if (this.attackMode != 1 && GameObject.world.player.properties[0].value != GameObject.world.player.properties[0].max && this.cooldown == this.cooldownMax) {
                this.resetMotion((byte) 4);
            }
        }


        this.posX = this.nextX;
        this.posY = this.nextY;

        int targetX;
        int targetY;
        int angle;
        // Action 0 does no steering. Action 1 steers but keeps its facing and never takes the fast
        // speed.
        if (this.actionId != 0) {
            if (this.actionId != 1) {
                this.facing = GameObject.world.player.facing;
            }

            // Every offsetTable pair is 10, 15. So the follow point is 10 px left of the player
            // when the player faces 1, otherwise 15 px right, and always 50 px above.
            targetX = GameObject.world.player.posX - (GameObject.world.player.facing == 1 ? offsetTable[this.attackMode << 1] : -offsetTable[(this.attackMode << 1) + 1]);
            targetY = GameObject.world.player.posY - 50;
            this.height = 10;
            // Once the 10 x 10 follow box overlaps the unit, it stops moving sideways and bobs. It
            // moves down 1 px per tick until it is 10 px below the target, then up 1 px until it
            // is back at the target, and repeats.
            if (GameObject.intersects(GameCanvas.rect(targetX, targetY, 10, this.height), this.getBounds(true)) || targetY == this.posY) {
                if (this.speedY <= 0 && this.posY <= targetY) {
                    this.speedY = 1;
                    this.speedX = 0;
                }

                if (this.speedY >= 0) {
                    if (this.posY >= targetY + this.height) {
                        this.speedY = -1;
                        this.speedX = 0;
                    } else {
                        this.speedY = 1;
                        this.speedX = 0;
                    }
                }
            } else {
                // Otherwise it steers straight at the target by the 40-step angle from angleIndex.
                // Table values are scaled by 64, so speed 10 with a value of 64 gives a 10 px
                // step. The speed is 10 when the unit is at least 54 px across or 30 px vertically
                // away, otherwise 3.
                angle = GameRenderer.angleIndex(targetX - this.posX, targetY - this.posY);
                int speed;
                if (this.actionId != 1 && (Math.abs(targetX - this.posX) >= 54 || Math.abs(targetY - this.posY) >= 30)) {
                    speed = 10;
                } else {
                    speed = 3;
                }

                this.speedX = ResourceLoader.trigTable[angle] * speed >> 6;
                this.speedY = speed * ResourceLoader.trigTable[(angle + 10) % 40] >> 6;
            }
        }

        this.nextFrame();
        // Trace: after 100 comes 101, then 0. Both 100 and 0 pass tick % 100 == 0, so the cooldown
        // gains 3 twice within three frames and then waits 100 frames. From 0 it takes four gains
        // to reach 12.
        if (this.tick > 100) {
            this.tick = 0;
        } else {
            ++this.tick;
        }

        if (this.tick % 100 == 0) {
            this.cooldown += 3;
            if (this.cooldown > this.cooldownMax) {
                this.cooldown = this.cooldownMax;
            }
        }

    }

    @Override
    public final boolean shouldAdvance() {
        return false;
    }

    @Override
    public final void advanceDemoAction() {
    }
}
