/*
 * A timed switch, loaded from a trap definition row and drawn with sprite set 6. setActive sets a
 * flag that the next update uses to move the switch from its idle animation to its active one.
 * Each update runs a 20-tick timer that drains the count of kind 0 switches that are not active,
 * and holds the active animation's frame at a limit set by the count. When the kind's completion
 * condition holds, pending is set. Once the active animation reaches its end, the switch queues
 * its world trigger, plays its done animation and runs its world action.
 */
package unnamed;

/**
 * Switch object whose count fills toward 4 or 5 depending on kind; when full it queues its
 * trigger, plays the done animation and runs its world action.
 */
public final class OrganSwitch extends Mob {
   /**
    * Shared by all switches; kind 2 completes only when it is true.
    */
   public static boolean cleared = false;
   private byte actionType;
   private byte actionIndex;
   private byte eventId;
   private byte idleAnimation;
   private byte activeAnimation;
   private byte doneAnimation;
   public byte kind = 0;
   public boolean pending = false;

   /**
    * Row layout: 0-1 position, 2 action type, 3 subtype, 4 action index, 5 event id, and 6-8 the
    * idle, active and done animations. The box size is read from the pair at twice the action id.
    * A bad index is caught and logged, and alive is set only after every read succeeds.
    */
   @Override
   public final void loadDefinition(int index) {
      try {
         short[] def = ResourceLoader.trapDefinitions[index];
         this.spriteSet = 6;
         this.posX = def[0];
         this.posY = def[1];
         this.actionType = (byte)def[2];
         this.subtype = (byte)def[3];
         this.actionIndex = (byte)def[4];
         this.eventId = (byte)def[5];
         this.actionId = def[6];
         this.idleAnimation = (byte)def[6];
         this.activeAnimation = (byte)def[7];
         this.doneAnimation = (byte)def[8];
         this.kind = 0;
         this.width = ResourceLoader.objectBoxSizes[this.spriteSet][this.actionId << 1];
         this.height = ResourceLoader.objectBoxSizes[this.spriteSet][(this.actionId << 1) + 1];
         this.triggered = false;
         this.alive = true;
      } catch (RuntimeException e) {
         System.out.println(new StringBuffer().append("organe switch error ").append(e).toString());
         e.printStackTrace();
      }

   }

   /**
    * Returns the current animation id, not a fixed type.
    */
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

   /**
    * Only records the flag; update acts on it and clears it.
    */
   @Override
   public final void setActive(boolean triggered) {
      this.triggered = triggered;
   }

   /**
    * The argument is ignored; setting active stops the count drain for kind 0.
    */
   @Override
   public final void trigger(boolean ignored) {
      this.active = true;
   }

   @Override
   public final void update() {
      // Every 20 ticks an inactive kind 0 switch loses one count, with 0 as the floor; for
      // example, a count of 3 drains in 60 ticks.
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
      // Kind 0 holds the frame at count times 4; for example, a count of 2 stops at frame 8. For
      // kind 1, reaching count times 5 raises a count of 4 to 5 and holds the frame at count times
      // 5 minus 1, so 4 becomes 5 with frame 24.
      if(this.actionId == this.activeAnimation) {
         if(this.kind == 0) {
            if(this.frame >= this.count * 4) {
               this.frame = (short)(this.count * 4);
            }
         } else if(this.kind != 2 && this.kind != 0) {
            if(this.kind == 1 && this.frame >= this.count * 5) {
               if(this.count == 4) {
                  ++this.count;
               }

               this.frame = (short)(this.count * 5 - 1);
            }
         }
      }

      // Completion is a count of 4 for kind 0, the shared cleared flag for kind 2, and a count of
      // 5 for kind 1. In scene 10 a completing kind 1 switch also reverses PathMover's direction.
      if(this.kind == 0 && this.count == 4 || this.kind == 2 && cleared || this.kind == 1 && this.count == 5) {
         if(GameCanvas.sceneId == 10 && this.kind == 1) {
            PathMover.reverseDirection = true;
         }

         if(this.kind == 0 && this.count == 4) {
            this.active = true;
         }

         this.pending = true;
      }

      // Fires once per completion: pending is cleared after the action runs so it does not run
      // again.
      if(this.actionId == this.activeAnimation && this.pending && this.atEnd()) {
         // The trigger is queued before the action runs. Moving to the done animation makes the
         // animation check fail on later ticks.
         GameObject.world.queueTrigger(this.eventId, this.actionType, this.actionIndex);
         this.setAnimation(this.doneAnimation);
         GameObject.world.runTriggerAction(this.actionType, this.actionIndex);
         this.pending = false;
      }

      // A trigger only moves from the idle animation to the active animation; other actions are
      // left unchanged.
      if(this.triggered) {
         if(this.actionId == this.idleAnimation) {
            this.actionId = this.activeAnimation;
         }

         this.triggered = false;
      }

   }

   @Override
   public final void setCount(int count) {
      this.count = count;
   }

   /**
    * The argument is ignored; the timer always restarts at 20 ticks.
    */
   @Override
   public final void resetTimer(int ignored) {
      this.timer = 20;
   }
}
