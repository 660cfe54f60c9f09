/*
 * Pooled, short-lived effect sprites. spawn takes a free instance from the world's effect pool and
 * sets its position, sprite set, timer, action, draw mode and kind. Each update advances the
 * animation and runs the expiry or fade countdown. It then settles the sprite on the floor,
 * commits the next position and applies behaviour for its kind: following the player, queueing
 * event 22, falling, or bouncing with screen shakes. draw is skipped while fading, and getBounds
 * widens the box for sprite set 2 and kind 34.
 */
package unnamed;

public final class EffectSprite extends GameObject {
   /**
    * Per-frame vertical offsets used only by kind 34; frames past its 21 entries get no offset.
    */
   public static final byte[] bounceOffsets = new byte[]{30, 30, 30, 30, 30, 30, 30, 30, 30, -30, -30, -30, 30, 30, 30, -30, -30, -30, 30, 30, 30};
   /**
    * Only used while fading: climbs to at most 9 while the timer is positive, then counts back to
    * 0 before the sprite is removed.
    */
   private int blinkCounter;
   public int speedStep;
   private short timer;
   public byte kind;
   private boolean fading;

   public EffectSprite() {
      this.fading = false;
      this.alive = false;
   }

   /**
    * If the pool has no inactive sprite, the request is dropped silently. nextX/nextY are set
    * equal to the position so the first update does not move the sprite; duration is narrowed to
    * short and action, mode and kind to byte.
    */
   public static final void spawn(int x, int y, int duration, int spriteSet, int action, int mode, int effectKind) {
      EffectSprite sprite = (EffectSprite)GameCanvas.findInactive(GameObject.world.effects);
      if(sprite != null) {
         sprite.posX = x;
         sprite.posY = y;
         sprite.nextX = sprite.posX;
         sprite.nextY = sprite.posY;
         sprite.spriteSet = spriteSet;
         sprite.timer = (short)duration;
         sprite.actionId = (byte)action;
         sprite.alive = true;
         sprite.frame = 0;
         sprite.kind = (byte)effectKind;
         sprite.drawMode = (byte)mode;
      }
   }

   @Override
   public final void draw(javax.microedition.lcdui.Graphics g) {
      if(!this.fading) {
         super.draw(g);
      }
   }

   @Override
   public final void update() {
      this.nextFrame();
      if(!this.fading) {
         // The timer counts down only after the animation has passed its last frame, so duration
         // counts extra ticks after one full play. Sprite set 5 effects never expire this way.
         if(this.timer >= 0 && this.frame > ResourceLoader.objectAnimations[this.spriteSet][this.actionId].length - 1) {
            --this.timer;
            // Example: with duration 1, the first tick past the last frame takes the timer to 0
            // and the sprite dies and sets canStun. A set 5 sprite's timer goes to -1 and is then
            // no longer decremented, so it stays alive.
            if(this.timer <= 0 && this.spriteSet != 5) {
               GameObject.world.canStun = true;
               this.alive = false;
            }
         }
      } else {
         // Fading sequence: while the timer is positive, blinkCounter rises to 9; after the timer
         // runs out it falls by one per tick, and the sprite dies on the tick it is found at 0.
         // From 9 that takes ten ticks after expiry.
         --this.timer;
         if(this.timer <= 0) {
            if(this.blinkCounter <= 0) {
               this.blinkCounter = 0;
               this.alive = false;
               this.fading = false;
            } else {
               --this.blinkCounter;
            }
         } else if(this.blinkCounter < 9) {
            ++this.blinkCounter;
         } else {
            this.blinkCounter = 9;
         }
      }

      // A result of 0 from snapToFloor puts nextY on the floor and stops vertical speed; any other
      // result clears floor contact.
      if(this.snapToFloor() == 0) {
         this.nextY = this.floorY;
         this.speedY = 0;
      } else {
         this.floorSegment = -1;
         this.onFloor = false;
      }

      // The next position is committed before kind-specific code, so changes to nextY below show
      // on screen one tick later. Kinds 0, 2 and 27 then overwrite the position with the player's
      // next position.
      this.posX = this.nextX;
      this.posY = this.nextY;
      if(this.kind != 2 && this.kind != 27) {
         if(this.kind == 0) {
            this.posX = GameObject.world.player.nextX;
            this.posY = GameObject.world.player.nextY;
         } else if(this.kind == 17) {
            // Kinds 17, 18 and 19 queue event 22 at frame 5; EventRunner.run then positions the
            // pooled monsters on the current track wave and counts them in waveSpawnCount.
            if(this.frame == 5) {
               EventRunner.enqueue(22, 0, 0);
            }
         } else if(this.kind == 18) {
            if(this.frame == 5) {
               EventRunner.enqueue(22, 0, 0);
            }
         } else if(this.kind == 19) {
            if(this.frame == 5) {
               EventRunner.enqueue(22, 0, 0);
            }
         } else if(this.kind == 31) {
            // Kind 31 falls 20 per tick until nextY reaches 390. It then dies and spawns a kind 15
            // effect 15 pixels lower, using sprite set 23, action 2 and duration 1.
            this.speedStep = 20;
            if(this.nextY < 390) {
               this.nextY += this.speedStep;
            } else {
               this.alive = false;
               spawn(this.nextX, this.nextY + 15, 1, 23, 2, 0, 15);
            }
         } else if(this.kind == 32) {
            // Kind 32 falls only during frames 0 to 7 and stops without dying. The check runs
            // before the step, so from 340 it ends at 360.
            if(this.frame < 8) {
               this.speedStep = 20;
               if(this.nextY < 350) {
                  this.nextY += this.speedStep;
               }
            }
         } else if(this.kind == 34) {
            if(this.frame <= bounceOffsets.length - 1) {
               this.posY += bounceOffsets[this.frame];
            }

            switch(this.frame) {
            // Frames 7, 14 and 20 start a screen shake, then fall through to the shared floor clamp
            // at y 440.
            case 7:
            case 14:
            case 20:
               GameObject.world.startShake(-1, 0, -1, 7);
            // The clamp at 440 and the write back to nextY make each frame's offset build on the
            // last, because the next tick starts from nextY.
            default:
               if(this.posY >= 440) {
                  this.posY = 440;
               }

               this.nextY = this.posY;
            }
         }
      } else {
         this.posX = GameObject.world.player.nextX;
         this.posY = GameObject.world.player.nextY;
      }

   }

   @Override
   public final int[] getBounds() {
      int[] bounds;
      switch(this.spriteSet) {
      case 2:
         bounds = GameObject.world.getViewRect();
         break;
      default:
         switch(this.kind) {
         case 33:
            // Kind 33 box: x is posX, y is shifted by the box offset, and the height is the box
            // size for the current action. The width comes from the inline table, which has
            // entries for frames 0 to 10.
            bounds = new int[]{this.posX, this.posY + ResourceLoader.objectBoxOffsets[this.spriteSet][(this.actionId << 1) + 1], Math.abs((new short[]{12, 12, 120, 120, 120, 120, 120, 120, 60, 60, 60})[this.frame]), ResourceLoader.objectBoxSizes[this.spriteSet][(this.actionId << 1) + 1]};
            return bounds;
         default:
            bounds = super.getBounds();
         }
      }

      return bounds;
   }
}
