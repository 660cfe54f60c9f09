/*
 * Pooled projectiles. spawnLinear and spawnWave take a free instance from the given pool and store
 * their motion state in params. update moves the projectile by the mode in params[5]. Touching the
 * floor removes it, and an airborne sprite set 1, action 2 projectile that hits a blocking tile
 * also spawns an effect. A projectile that leaves the camera area is removed as well. draw puts
 * together each sprite part and mirrors the sprite while it moves left.
 */
package unnamed;

public final class Projectile extends GameObject {
   public int lifeTicks;
   public int imageIndex;
   /**
    * Slots: 0 step, 1 distance from origin, 2-3 origin, 4 angle index, 5 mode, 6 direction, 8
    * start x, 9 delay before mode 5 acceleration, 10 delay counter.
    */
   public short[] params = new short[12];

   public Projectile() {
      this.alive = false;
   }

   /**
    * Speeds are cast to byte, so values outside -128 to 127 wrap. The mode 5 delay is 5 ticks here
    * and 20 in spawnWave.
    */
   public static final Projectile spawnLinear(int unusedA, int speedX, int speedY, int life, int x, int y, int unusedB, int action, Projectile[] pool, int mode) {
      Projectile projectile = (Projectile)GameCanvas.findInactive(pool);
      if(projectile == null) {
         return null;
      } else {
         projectile.posX = x;
         projectile.posY = y;
         projectile.params[8] = (short)projectile.posX;
         projectile.params[2] = (short)x;
         projectile.params[3] = (short)y;
         projectile.params[5] = (byte)mode;
         projectile.params[4] = 0;
         projectile.speedX = (byte)speedX;
         projectile.speedY = (byte)speedY;
         projectile.spriteSet = 1;
         projectile.params[6] = 0;
         projectile.params[9] = 5;
         projectile.params[10] = 0;
         projectile.lifeTicks = (short)life;
         projectile.actionId = (byte)action;
         projectile.alive = true;
         projectile.frame = 0;
         return projectile;
      }
   }

   /**
    * Starts at distance 5 from the origin. The mode 3 speed uses trigTable at the angle and a
    * quarter turn on, since adding 10 in a 40-step cycle shifts by a quarter. The >> 6 divides by
    * 64, so a table value of 64 gives speed 5.
    */
   public static final Projectile spawnWave(int angleIndex, int step, int life, int x, int y, int spriteSet, int action, Projectile[] pool, int mode, int direction) {
      Projectile projectile = (Projectile)GameCanvas.findInactive(pool);
      if(projectile == null) {
         return null;
      } else {
         projectile.posX = x;
         projectile.posY = y;
         projectile.params[8] = (short)projectile.posX;
         projectile.params[2] = (short)x;
         projectile.params[3] = (short)y;
         projectile.params[5] = (byte)mode;
         projectile.params[4] = (byte)angleIndex;
         projectile.params[0] = (byte)step;
         projectile.speedX = (byte)projectile.params[0];
         projectile.lifeTicks = life;
         projectile.params[1] = 5;
         projectile.params[6] = (short)direction;
         projectile.spriteSet = spriteSet;
         projectile.alive = true;
         projectile.actionId = (byte)action;
         projectile.frame = 0;
         // mode 3 moves along a circle: speed from the sine table at the current angle
         if(projectile.params[5] == 3) {
            projectile.speedX = projectile.params[1] * ResourceLoader.trigTable[projectile.params[4]] >> 6;
            projectile.speedY = projectile.params[1] * ResourceLoader.trigTable[(projectile.params[4] + 10) % 40] >> 6;
         }

         projectile.params[10] = 0;
         projectile.params[9] = 20;
         return projectile;
      }
   }

   @Override
   public final void draw(javax.microedition.lcdui.Graphics g) {
      // Each sprite part is four shorts: image index, 1-based region index (their signs give the
      // transform through getQuadrant), x offset and y offset. Images 75, 4 and 11 are taken from
      // the icon images instead of the sprite images.
      this.refreshFrame();
      short[] parts = ResourceLoader.objectSprites[this.spriteSet][this.spriteId];

      for(int index = 0; index < parts.length / 4; ++index) {
         int base = index * 4;
         short[] region = ResourceLoader.objectRegions[this.spriteSet][Math.abs(parts[base + 1]) - 1];
         int drawY = this.posY + parts[base + 3] - GameObject.world.cameraY;
         byte transform = GameObject.getQuadrant(parts[base], parts[base + 1]);
         this.imageIndex = Math.abs(parts[base]);
         javax.microedition.lcdui.Image image;
         if(this.imageIndex == 75) {
            image = GameObject.world.iconImages[41];
         } else if(this.imageIndex == 4) {
            image = GameObject.world.iconImages[19];
         } else if(this.imageIndex == 11) {
            image = GameObject.world.iconImages[37];
         } else {
            image = GameObject.world.spriteImages[this.imageIndex];
         }

         if(this.speedX >= 0) {
            GameRenderer.drawRegion(g, region, this.posX + parts[base + 2] - GameObject.world.cameraX, drawY, transform, image);
         } else {
            // moving left: draw mirrored, offset by the part's width
            int left = this.posX - parts[base + 2];
            short[][] layers = ResourceLoader.objectRegions[this.spriteSet];
            // The mirrored left edge is posX minus the part's x offset minus the region's width
            // from column 2.
            GameRenderer.drawClippedImage(g, region[0], region[1], region[2], region[3], left - layers[Math.abs(parts[base + 1]) - 1][2] - GameObject.world.cameraX, drawY, 1, image);
         }
      }

   }

   @Override
   public final void update() {
      this.nextFrame();
      // Mode 0 moves horizontally. Mode 2 adds 2 to speedY per tick. Mode 5 speeds up toward
      // direction 1 (right) or otherwise left once the counter passes the delay: with a delay of
      // 20, from the 21st tick.
      switch(this.params[5]) {
      case 0:
         this.posX += this.speedX;
         break;
      case 2:
         this.posX += this.speedX;
         this.posY += this.speedY;
         if(this.params[5] == 2) {
            this.speedY += 2;
         }
         break;
      case 5:
         this.posX += this.speedX;
         if(this.params[10]++ >= this.params[9]) {
            this.speedX += this.params[6] == 1?1:-1;
         }
         break;
      default:
         // All other modes recompute the position from the origin each tick while the distance
         // grows by the step, so the projectile moves outward along a fixed angle: with step 2 the
         // distance goes 5, 7, 9.
         this.params[1] += this.params[0];
         this.speedX = this.params[1] * ResourceLoader.trigTable[this.params[4]] >> 6;
         this.speedY = this.params[1] * ResourceLoader.trigTable[(this.params[4] + 10) % 40] >> 6;
         this.posX = this.params[2] + this.speedX;
         this.posY = this.params[3] + this.speedY;
      }

      this.nextX = this.posX;
      this.nextY = this.posY;
      // Touching the floor always removes the projectile.
      if(this.snapToFloor() == 0) {
         this.nextY = this.floorY;
         this.speedY = 0;
         this.alive = false;
      } else {
         this.floorSegment = -1;
         this.onFloor = false;
      }

      // tileX and lastTileX are both taken from posX, so one tile is tested. If it blocks vertical
      // motion at the current speedY, the projectile snaps to that tile row and dies; action 2
      // spawns a kind 24 effect there.
      if(!this.onFloor && this.spriteSet == 1 && this.actionId == 2) {
         int tileX = GameCanvas.toTile(this.posX);
         int lastTileX = GameCanvas.toTile(this.posX);
         int tileY = GameCanvas.toTile(this.posY);

         boolean hit;
         while(true) {
            if(tileX <= lastTileX) {
               if(!Actor.blocksVertical(GameObject.world.tileAt(tileX, tileY), this.speedY)) {
                  ++tileX;
                  continue;
               }

               this.speedY = 0;
               this.posY = tileY * 16;
               hit = true;
               break;
            }

            hit = false;
            break;
         }

         if(hit) {
            this.posY = tileY * 16;
            this.speedY = 0;
            this.params[0] = 0;
            this.alive = false;
            switch(this.actionId) {
            case 2:
               EffectSprite.spawn(this.posX, this.posY, 10, 12, 2, 0, 24);
            }
         }
      }

      // The wider camera rectangle is used on boss levels, so projectiles survive a bit off
      // screen there.
      if(GameCanvas.isBossLevel()) {
         if(!GameCanvas.intersects(super.getBounds(), GameObject.world.getWideViewRect())) {
            this.alive = false;
         }
      } else if(!GameCanvas.intersects(super.getBounds(), GameObject.world.getViewRect())) {
         this.alive = false;
      }

   }

   @Override
   public final int[] getBounds() {
      return super.getBounds();
   }
}
