/*
 * Runs a fixed ring queue of game events with five countdown timers. Any code can add events
 * through the static enqueue method. run drains the queue in order and applies each event, by
 * type, to the game, player, NPCs, switches, monsters and camera. It then empties the queue,
 * advances the shared clock and checks the timers, whose firings are queued as type 14 events for
 * the next run. updateWait steps the active battle zone's waves by queueing type 21 events and
 * closes the zone when its wave limit is reached.
 */
package unnamed;

public final class EventRunner {
   /**
    * Amount added to clock on each run while running; the constructor sets it to 1, so clock
    * counts calls to run.
    */
   private static int tickStep;
   public static int speed;
   private static int clock;
   private static boolean running;
   // Ring buffer of queued events: type, parameter, value
   private static short[][] eventTable = new short[30][3];
   /**
    * Equal read and write indices mean the queue is empty. enqueue does not check for room, so a
    * thirtieth unread entry brings writeIndex back onto readIndex, and run then sees the queue as
    * empty.
    */
   private static byte readIndex = 0;
   private static byte writeIndex = 0;
   // Per timer: remaining count, start time, interval
   private static int[][] timers = new int[5][3];
   private static boolean[] timerActive = new boolean[5];
   public int waitTicks;
   public int progress;
   public GameCanvas game;

   /**
    * The queue, timers and clock are static, so each new instance resets the shared state. Timer 3
    * is armed with count 0 and interval 100, so it fires on the hundredth run.
    */
   public EventRunner(GameCanvas game) {
      running = true;
      tickStep = 1;
      clock = 0;
      timerActive[3] = true;
      timers[3][0] = 0;
      timers[3][1] = clock;
      timers[3][2] = 100;
      this.game = game;
   }

   /**
    * Values are narrowed to short. The write index wraps through 30, so after slot 29 the next
    * write goes to slot 0.
    */
   public static final void enqueue(int type, int param, int value) {
      eventTable[writeIndex][0] = (short)type;
      eventTable[writeIndex][1] = (short)param;
      eventTable[writeIndex][2] = (short)value;
      writeIndex = (byte)(++writeIndex % 30);
   }

   /**
    * A timer fires once clock reaches start plus interval and queues type 14 with its index and
    * remaining count. Its start time is not moved, so a timer with count 3 fires on three runs in
    * a row and then turns off. Timer 3 fires with count 0 and turns off at once, but its type 14
    * event re-arms it from the current clock, so it repeats every 100 runs.
    */
   private static void tickTimers() {
      if(running) {
         for(int timer = 0; timer < 5; ++timer) {
            if(timerActive[timer] && clock >= timers[timer][1] + timers[timer][2]) {
               enqueue(14, timer, timers[timer][0]);
               if(timers[timer][0] > 0) {
                  timers[timer][0]--;
               }

               if(timers[timer][0] == 0) {
                  timerActive[timer] = false;
               }
            }
         }
      }

   }

   /**
    * Waits until no monsters are active, then each 21 calls (waitTicks reaches 20 post-increment)
    * queues a type 21 step; once progress reaches the battle zone's limit in column 7, the zone
    * is closed and the optional trigger from columns 8 to 10 is queued.
    */
   public final void updateWait() {
      if(this.game.waveSpawnCount > 0) {
         if(this.game.activeMonsterCount <= 0) {
            // Column 7 of the zone row is the number of wave steps; column 8 is -1 when the zone
            // queues no trigger on clearing.
            if(this.progress >= ResourceLoader.battleZones[GameCanvas.battleZone][7]) {
               this.progress = 0;
               this.game.waveSpawnCount = 0;
               GameRenderer.battleZoneStates[GameCanvas.battleZone] = 2;
               // A value of -1 releases the camera bounds that event 6 set when the zone was
               // entered.
               GameCanvas.cameraMaxX = -1;
               GameCanvas.cameraMinX = -1;
               this.game.cameraEasing = true;
               this.game.cameraShift = 0;
               if(ResourceLoader.battleZones[GameCanvas.battleZone][8] != -1) {
                  this.game.queueTrigger(ResourceLoader.battleZones[GameCanvas.battleZone][8], ResourceLoader.battleZones[GameCanvas.battleZone][9], ResourceLoader.battleZones[GameCanvas.battleZone][10]);
               }
            } else if(this.waitTicks++ >= 20) {
               ++this.progress;
               this.waitTicks = 0;
               // Zeroing waveSpawnCount sends later calls to the outer else branch until a type 22
               // event counts monsters into it again.
               this.game.waveSpawnCount = 0;
               enqueue(21, 0, 0);
            }
         }
      } else {
         // Clamps a zero or negative count to 0.
         this.game.waveSpawnCount = 0;
      }

   }

   /**
    * Processes entries from readIndex up to writeIndex, advancing readIndex after each one whether
    * its handler succeeded or failed.
    */
   public final void run() {
      while(writeIndex != readIndex) {
         short type = eventTable[readIndex][0];
         short param = eventTable[readIndex][1];
         short value = eventTable[readIndex][2];

         // An exception in one handler is printed with the event type, and the remaining events
         // are still processed.
         try {
            switch(type) {
            case 4:
               speed = -speed;
               break;
            case 6:
               // Entering zone param: column 6 selects the wave track and column 9 the clear
               // action. The camera is locked to a 320-pixel window from its current x; for
               // example, a cameraX of 1000 gives limits 1000 to 1320.
               GameCanvas.battleZoneTrack = (byte)ResourceLoader.battleZones[param][6];
               GameCanvas.zoneClearAction = (byte)ResourceLoader.battleZones[param][9];
               GameCanvas.battleZone = (byte)param;
               GameRenderer.battleZoneStates[param] = 0;
               GameCanvas.cameraMinX = (short)this.game.cameraX;
               GameCanvas.cameraMaxX = (short)(this.game.cameraX + 320);
               break;
            case 14:
               switch(param) {
               // Only timer 3 is re-armed, starting from the current clock; firings of other
               // timers are ignored here.
               case 3:
                  timerActive[3] = true;
                  timers[3][1] = clock;
               default:
                  break;
               }
            break;
            case 15:
               this.game.setGameState((byte)2);
               break;
            case 16:
               PlayerCharacter.frozen = true;
               this.game.fadeInverted = true;
               this.game.screenEffects[3] = 1;
               break;
            case 17:
               // The scene state starts only if the script in param has not been marked as played.
               if(GameRenderer.playedScripts[param] == 0) {
                  this.game.setGameState((byte)4);
                  this.game.sceneScript = -1;
               }
               break;
            case 18:
               this.game.setGameState((byte)23);
               break;
            case 19:
               this.game.setGameState((byte)24);
               break;
            case 20:
               this.game.setGameState((byte)25);
               break;
            case 21: {
               // Places each non-null pooled monster from the current track's wave data, pairing
               // monster slot i with wave row i.
               short[][] track = ResourceLoader.trackWaves[GameCanvas.battleZoneTrack];

               for(int i = 0; i < track.length; ++i) {
                  if(this.game.monsterPool[i] != null) {
                     this.game.monsterPool[i].placeAt(track, i);
                  }
               }
               break;
            }
            case 22:
               // Each monster placed here is counted in waveSpawnCount, which lets updateWait
               // start its wait; with no wave data loaded, the monster pool is dropped.
               if(ResourceLoader.trackWaves != null) {
                  short[][] track = ResourceLoader.trackWaves[GameCanvas.battleZoneTrack];

                  for(int i = 0; i < track.length; ++i) {
                     if(this.game.monsterPool[i] != null) {
                        this.game.monsterPool[i].setPosition(track, i);
                        ++this.game.waveSpawnCount;
                     }
                  }
               } else {
                  this.game.monsterPool = null;
               }
               break;
            case 23:
               this.game.switches[param].alive = true;
               break;
            case 24:
               // The check uses the value before the increment, so the switch is replaced by a new
               // PathMover on the event that finds a state of 35 or more.
               if(this.game.switches[param].state++ >= 35) {
                  this.game.switches[param] = new PathMover(param, 0);
               }
               break;
            case 25:
               this.game.gates[param].alive = true;
               break;
            case 26:
               this.game.traps[param].alive = true;
               break;
            case 27:
               // The heal starts from param (the health when it was queued) and restores value.
               GameCanvas.healBase = (short)param;
               GameCanvas.healAmount = (short)value;
               GameCanvas.healProgress = 0;
               break;
            case 28:
               SlotGame.ticketPending = true;
               SlotGame.ticketTipDelay = 0;
               break;
            case 29:
               this.game.pickups[param].settle();
               break;
            case 30:
               this.game.sceneScript = 24;
               break;
            case 31:
               GameCanvas.hpFlashIndex = 0;
               GameCanvas.mpFlashIndex = 0;
               break;
            case 32:
               this.game.player.adjustProperty(param, value);
               break;
            case 35:
               // Reapplies the NPC's current kind and then marks it ready for interaction; unlike
               // type 36, this does not check for a null NPC array.
               this.game.npcs[param].setKind(this.game.npcs[param].kind);
               this.game.npcs[param].interactionReady = true;
               break;
            case 36:
               if(this.game.npcs != null) {
                  this.game.npcs[param].interactionReady = false;
               }
               break;
            case 38:
               // Releases the camera bounds and resets monsters and auto-scroll.
               GameCanvas.cameraMaxX = -1;
               GameCanvas.cameraMinX = -1;
               this.game.resetMonsters();
               this.game.resetAutoScroll();
               break;
            case 39:
               this.game.setGameState((byte)26);
            }
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("checkEvent error ").append("ex   ").append(e).append(", ").append(type).toString());
         }

         readIndex = (byte)(++readIndex % 30);
      }

      // Both indices go back to 0 after the queue is drained; events are only lost if there are 30
      // or more unread ones.
      writeIndex = 0;
      readIndex = 0;
      // The clock advances only while running; tickTimers also does nothing when not running.
      if(running) {
         clock += tickStep;
      }

      tickTimers();
   }
}
