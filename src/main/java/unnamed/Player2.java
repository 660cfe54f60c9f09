package unnamed;

/**
 * Switch object whose count fills toward 4 or 5 depending on kind; when full it applies a tile,
 * plays the exit action and sends a menu action.
 */
public final class Player2 extends Mob {
   public static boolean cleared = false;
   private byte tileX;
   private byte tileY;
   private byte mapId;
   private byte startType;
   private byte exitType;
   private byte exitEvent;
   public byte kind = 0;
   public boolean triggered2 = false;

   /**
    * A bad definition index is caught and logged, leaving the object in whatever state it had.
    */
   @Override
   public final void loadDefinition(int index) {
      try {
         short[] def = ResourceLoader.shortSetA[index];
         this.stageIndex = 6;
         this.posX = def[0];
         this.posY = def[1];
         this.tileX = (byte)def[2];
         this.subtype = (byte)def[3];
         this.tileY = (byte)def[4];
         this.mapId = (byte)def[5];
         this.actionId = def[6];
         this.startType = (byte)def[6];
         this.exitType = (byte)def[7];
         this.exitEvent = (byte)def[8];
         this.kind = 0;
         this.width = ResourceLoader.drawShorts[this.stageIndex][this.actionId << 1];
         this.height = ResourceLoader.drawShorts[this.stageIndex][(this.actionId << 1) + 1];
         this.triggered = false;
         this.alive = true;
      } catch (RuntimeException e) {
         System.out.println(new StringBuffer().append("organe switch error ").append(e).toString());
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
   public final int getCount() {
      return this.count;
   }

   @Override
   public final int[] getHitBox() {
      return super.getBounds();
   }

   @Override
   public final void setActive(boolean triggered) {
      this.triggered = triggered;
   }

   @Override
   public final void trigger(boolean ignored) {
      this.active = true;
   }

   @Override
   public final void update() {
      // Every 20 updates a kind 0 switch not yet active loses one count, never going below 0.
      --this.timer;
      if(this.timer <= 0) {
         if(this.kind == 0 && !this.active) {
            this.count -= 1;
         }

         if(this.count <= 0) {
            this.count = 0;
         }

         this.timer = 20;
      }

      super.update();
      if(this.actionId == this.exitType) {
         if(this.kind == 0) {
            // Kind 0 clamps the animation to 4 frames per count so the shown fill matches the
            // count.
            if(this.frame >= this.count * 4) {
               this.frame = (short)(this.count * 4);
            }
         } else if(this.kind != 2 && this.kind != 0) {
            if(this.kind == 1 && this.frame >= this.count * 5) {
               // Kind 1 pushes count from 4 to 5 once its frames pass, which satisfies the
               // completion check below.
               if(this.count == 4) {
                  ++this.count;
               }

               this.frame = (short)(this.count * 5 - 1);
            }
         }
      }

      if(this.kind == 0 && this.count == 4 || this.kind == 2 && cleared || this.kind == 1 && this.count == 5) {
         if(GameCanvas.sceneId == 10 && this.kind == 1) {
            PathMover.reverseDirection = true;
         }

         if(this.kind == 0 && this.count == 4) {
            this.active = true;
         }

         this.triggered2 = true;
      }

      // Fires once per completion: triggered2 is cleared after the exit action so the tile is not
      // applied again.
      if(this.actionId == this.exitType && this.triggered2 && this.atEnd()) {
         GameObject.world.queueTrigger(this.mapId, this.tileX, this.tileY);
         this.setAnimation(this.exitEvent);
         GameObject.world.runTriggerAction(this.tileX, this.tileY);
         this.triggered2 = false;
      }

      // A trigger only moves from the start action to the exit action; other actions are left
      // unchanged.
      if(this.triggered) {
         if(this.actionId == this.startType) {
            this.actionId = this.exitType;
         }

         this.triggered = false;
      }

   }

   @Override
   public final void setCount(int count) {
      this.count = count;
   }

   @Override
   public final void resetTimer(int ignored) {
      this.timer = 20;
   }
}
