/*
 * Runs one level of a side-scrolling platform game on a MIDP canvas. A worker thread from start()
 * calls update() and then repaint once per tick, paced by Midlet.speedDelay. keyPressed and
 * keyReleased only set held-key flags, which decideAction turns into action codes for the player
 * (actor 1), while NPCs (actors 2..npcCount) choose actions from position and random rolls.
 * moveActor applies tile collision, world bounds, pickup and crate collection, and the camera.
 * Projectiles (Effect), pickups and dropped crates (Particle) live in three Vectors that loadLevel
 * empties before it reads a level file and rebuilds the map, actors and per-type sprite sheets.
 * While either transitioning flag is set, for example while a GameDialog is open, update does
 * nothing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Runnable {
   private Midlet midlet;
   private SoundPlayer sound;
   /**
    * The run loop keeps going only while this field still refers to the running thread. Setting it
    * to null (stop) or replacing it (start) ends the old loop after its current tick.
    */
   private volatile Thread thread = null;
   private boolean stopped = false;
   /**
    * Holds the milliseconds elapsed since the virtual start time as of the last stop(). start()
    * turns it back into a start timestamp.
    */
   private long pauseTimestamp;
   /**
    * Holds a virtual start timestamp. With stop at now=5000 and this at 1000, pauseTimestamp
    * becomes 4000. A later start at 9000 sets this to 5000, so the paused time is excluded.
    */
   private long accumulatedTime;
   /**
    * Set only when hideNotify actually paused the sound, so showNotify resumes only what it
    * paused.
    */
   public boolean pausedByHide;
   /**
    * Held-key flags: keyPressed sets them, keyReleased clears them and resetInput clears five of
    * them. Each tick decideAction reads them for the player.
    */
   private boolean leftHeld;
   private boolean rightHeld;
   private boolean upHeld;
   private boolean downHeld;
   private boolean fireHeld;
   private boolean throwHeld;
   /**
    * Shared item state, static so other classes can read it. Slot 1 counts throwables (checked
    * before a throw and shown on the HUD). Slots 6 to 9 are tick countdowns decremented in update:
    * slot 7 is the speed boost, slot 8 blocks all damage to the player in attack, and slot 9
    * raises kind-3 projectile damage.
    */
   public static int[] inventory = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Set when fire or throw yields action 6 and cleared only when that key is released, so one
    * press gives exactly one action. While it is set, the player is drawn in state 7.
    */
   private boolean actionLatched;
   /**
    * When true, update skips the whole tick. Dialogs, hideNotify, loadLevel and the player's death
    * set it.
    */
   private boolean transitioning;
   private boolean layoutDone;
   /**
    * 0 means melee and 1 means throw. It indexes inventory in update and Midlet.itemFrames when
    * drawing and spawning.
    */
   private byte selectedItem;
   private int cameraX;
   private int cameraY;
   private LevelMap map;
   /**
    * After loadLevel this is the file's NPC count plus one for the player. Valid actor indices are
    * 1..npcCount.
    */
   private byte npcCount;
   /**
    * The number of sprite slots loaded for the previous level, used to drop those sheets before a
    * reload.
    */
   private byte npcTypeCount = 0;
   /**
    * Index 0 is never filled and index 1 is always the player. Loops over NPCs start at 2.
    */
   private Actor[] actors;
   /**
    * The base, second and third sheets, indexed by Actor.sprite, which loadLevel assigns once per
    * distinct type. The third sheet is filled only for types where hasExtraSheet is true.
    */
   private Image[] npcSprites;
   private Image[] npcSpritesAlt;
   private Image[] npcSpritesExtra;
   private Image interfaceImage;
   private Image[] flashImages;
   private Image messageImage;
   private Image itemsImage;
   private Image specialImage;
   private Image crouchImage;
   private Image changeImage;
   private Image crateIcon;
   private Image scoreIcon;
   private Image scoreIconHi;
   /**
    * Advances by Midlet.speedDelay on each tick that is not frozen.
    */
   private long animTime;
   /**
    * Set to 10 when a pickup is taken. While it is nonzero, drawHud swaps the score icon on odd
    * bobOffset values, so the icon blinks for 10 ticks.
    */
   private byte hudFlashTimer = 0;
   /**
    * A value of -1 hides the message. showMessage resets it to 0, and update counts it to 30 and
    * then back to -1, so a message shows for 30 ticks.
    */
   private byte messageTimer;
   private String message;
   /**
    * Starts when the player takes damage and stops after 11 ticks. drawActor skips the player on
    * odd shakeTimer values, which makes it flicker.
    */
   private boolean shaking;
   private byte shakeTimer;
   /**
    * True while the player stands at the exit. chargeLevel grows by 4 per tick and doubles as the
    * bar width; at 112 the level completes.
    */
   private boolean charging = false;
   private byte chargeLevel = 0;
   /**
    * Counts ticks between collision passes; see the existing note in update.
    */
   private byte collisionTimer;
   private Vector projectiles;
   private Vector pickups;
   /**
    * Oscillates for bobbing pickups, loot icons and HUD blinking. Starting at 0 going down, it
    * bounces to 1 and climbs to 8; the next step (9) resets it to 6 going down, and so on.
    */
   private byte bobOffset;
   private byte bobDirection = -1;
   public static byte boostedDamage = 3;
   /**
    * Points earned in the current level. completeLevel moves them into midlet.bonusScore, and the
    * HUD shows the sum of both.
    */
   public static int bonusScore = 0;
   private int lives = 3;
   private GameDialog dialog;
   /**
    * Points per pickup type, indexed by the type that applyPickup accepted.
    */
   private final byte[] scoreValues = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 3, 4, 5, 7, 2, 6, 1, 4, 5};
   /**
    * Per level {min, max} of the random loot given to NPCs whose isCrouched is true. The minimum
    * is also added to that level's threshold.
    */
   private final int[][] lootRanges = new int[][]{{2, 5}, {1, 3}, {2, 3}, {2, 3}, {1, 5}, {2, 3}, {1, 3}, {2, 4}};
   /**
    * The loot the player must carry before isAtExit accepts the exit. loadLevel resets the level's
    * entry to 0 and spawnActor builds it back up, so these initial 1s are overwritten.
    */
   private final int[] levelThresholds = new int[]{1, 1, 1, 1, 1, 1, 1, 1};
   /**
    * One animated sheet per crate type 0..8, indexed by Particle.type.
    */
   private Image[] crateImages;
   private Vector particles;
   /**
    * Starts at 15 when the player's hp runs out. When it reaches 0, the tick opens dialog 13 if
    * more than one life remains; otherwise the game ends.
    */
   private int antiSantaTimer = 0;

   /**
    * Loads the shared HUD and effect images, then starts a new game at the given level. If any
    * image fails to load, the catch prints a marker and leaves that image and all later ones null.
    */
   public GameScreen(Midlet midlet, byte level) {
      this.midlet = midlet;
      this.sound = new SoundPlayer();

      try {
         this.interfaceImage = Image.createImage("/images/interface.png");
         this.messageImage = Image.createImage("/images/message.png");
         this.itemsImage = Image.createImage("/images/items.png");
         this.specialImage = Image.createImage("/images/special.png");
         this.crouchImage = Image.createImage("/images/crouch.png");
         this.changeImage = Image.createImage("/images/change.png");
         this.crateIcon = Image.createImage("/images/crate_ico.png");
         this.scoreIcon = Image.createImage("/images/score_ico.png");
         this.scoreIconHi = Image.createImage("/images/score_ico_hi.png");
         this.crateImages = new Image[9];

         for(int i = 0; i < 9; ++i) {
            this.crateImages[i] = Image.createImage("/images/crate" + i + ".png");
         }

         this.flashImages = new Image[7];

         for(int i = 0; i < 7; ++i) {
            this.flashImages[i] = Image.createImage("/images/flash" + i + ".png");
         }
      } catch (Exception e) {
         System.out.println("!!");
      }

      // These must exist before startNewGame, because loadLevel empties them and spawns into them.
      this.projectiles = new Vector();
      this.pickups = new Vector();
      this.particles = new Vector();
      // Created before startNewGame because loadLevel opens dialog 30 on it.
      this.dialog = new GameDialog(this, Midlet.nameStartLetter);
      this.startNewGame(level);
   }

   /**
    * Each call starts a fresh thread, and the previous loop ends because this.thread no longer
    * matches it.
    */
   public final synchronized void start() {
      this.stopped = false;
      this.thread = new Thread(this);
      this.thread.start();
      this.accumulatedTime = System.currentTimeMillis() - this.pauseTimestamp;
   }

   /**
    * The loop notices the null thread at its next check. The sound player is closed, and any
    * failure from that is ignored.
    */
   public final synchronized void stop() {
      this.stopped = true;
      this.pauseTimestamp = System.currentTimeMillis() - this.accumulatedTime;
      this.thread = null;

      try {
         this.sound.close();
      } catch (Exception e) {
      }

   }

   /**
    * Fixed-rate loop. If a tick with speedDelay 50 took 20 ms, the thread waits 30 ms on this
    * object's monitor; a tick that overruns just yields. Any exception, including an interrupt
    * during wait, silently ends the loop.
    */
   public final void run() {
      Thread currentThread = Thread.currentThread();

      try {
         while(currentThread == this.thread) {
            long startTime = System.currentTimeMillis();
            // Game time advances only while the canvas is visible. Hidden ticks just sleep.
            if (this.isShown()) {
               this.update();
               this.requestRepaint();
            }

            long elapsed;
            if ((elapsed = System.currentTimeMillis() - startTime) < Midlet.speedDelay) {
               synchronized(this) {
                  this.wait(Midlet.speedDelay - elapsed);
               }
            } else {
               Thread.yield();
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * One game tick. It advances timers and snow, the exit charge, projectile hits, crate physics,
    * the death countdown and power-up timers, then decides and applies an action for every living
    * actor.
    */
   private void update() {
      if (!this.midlet.transitioning && !this.transitioning) {
         this.animTime += Midlet.speedDelay;
         if (this.hudFlashTimer > 0) {
            --this.hudFlashTimer;
         }

         // Counts 0..29 and then hides the message by returning to -1.
         if (this.messageTimer > -1) {
            ++this.messageTimer;
            if (this.messageTimer == 30) {
               this.messageTimer = -1;
            }
         }

         // The bounce points keep the value between 1 and 8 after the first tick.
         this.bobOffset = (byte)(this.bobOffset + this.bobDirection);
         if (this.bobOffset > 8) {
            this.bobOffset = 6;
            this.bobDirection = -1;
         } else if (this.bobOffset < 0) {
            this.bobOffset = 1;
            this.bobDirection = 1;
         }

         // The shake lasts shakeTimer values 1..10, after which it resets and stops.
         if (this.shaking) {
            ++this.shakeTimer;
            if (this.shakeTimer > 10) {
               this.shakeTimer = 0;
               this.shaking = false;
            }
         }

         // Each flake drifts a random amount sideways and downward, then wraps to the opposite
         // edge of the game area, so the count stays constant.
         for(int snow = 0; snow < Midlet.snowCount; ++snow) {
            this.map.snowX[snow] += this.midlet.randomRange(1, 7) - 4;
            this.map.snowY[snow] += this.midlet.randomRange(0, 2);
            if (this.map.snowX[snow] > Midlet.gameWidth) {
               this.map.snowX[snow] = Midlet.offsetX;
            }

            if (this.map.snowX[snow] < Midlet.offsetX) {
               this.map.snowX[snow] = Midlet.gameWidth;
            }

            if (this.map.snowY[snow] > Midlet.gameHeight) {
               this.map.snowY[snow] = Midlet.offsetY;
            }

            if (this.map.snowY[snow] < Midlet.offsetY) {
               this.map.snowY[snow] = Midlet.gameHeight;
            }
         }

         // The first tick at the exit only starts charging at 0. Each later tick adds 4, so 28
         // more ticks reach 112. Stepping away resets the charge.
         if (this.isAtExit(1)) {
            if (this.charging) {
               chargeLevel += 4;
               if (chargeLevel >= 112) {
                  this.completeLevel();
               }
            } else {
               this.charging = true;
               this.chargeLevel = 0;
            }
         } else {
            this.charging = false;
            this.chargeLevel = 0;
         }

         try {
            ++this.collisionTimer;
            // Projectile collisions and settled-crate animation run only once every
            // Midlet.collisionDelay+1 ticks. Falling particles below still step every tick.
            if (this.collisionTimer > Midlet.collisionDelay) {
               this.collisionTimer = 0;

               Effect effect;
               // Kinds 0, 1, 7 and 8 never hit anything here. Other kinds are tested against every
               // living actor, including the player at index 1. Actors in states 8..10 are
               // skipped.
               for(int k = 0; k < this.projectiles.size(); ++k) {
                  if ((effect = (Effect)this.projectiles.elementAt(k)).kind != 0 && effect.kind != 1 && effect.kind != 7 && effect.kind != 8) {
                     for(int i = 1; i <= this.npcCount; ++i) {
                        if (this.actors[i].hp > 0 && (this.actors[i].state < 8 || this.actors[i].state > 10)) {
                           // A crouching actor (pose 15) is hit only in the lower half of the
                           // crouch image, which is aligned to the actor's right edge.
                           if (this.actors[i].pose != 15) {
                              if (TextUtil.rectsIntersect(this.actors[i].x, this.actors[i].y, this.actors[i].width(), this.actors[i].height(), effect.x, effect.y, effect.width(), effect.height())) {
                                 this.onHitProjectile(i, effect);
                                 if (effect.kind != 1) {
                                    // After a hit the projectile is removed and k steps back, so
                                    // the next element is not skipped. The break stops it hitting
                                    // a second actor.
                                    this.projectiles.removeElementAt(k);
                                    --k;
                                    break;
                                 }
                              }
                           } else if (TextUtil.rectsIntersect(this.actors[i].x - this.crouchImage.getWidth() + this.actors[i].width(), this.actors[i].y + this.actors[i].height() - this.crouchImage.getHeight() / 2, this.crouchImage.getWidth(), this.crouchImage.getHeight() / 2, effect.x, effect.y, effect.width(), effect.height())) {
                              this.onHitProjectile(i, effect);
                              if (effect.kind != 1) {
                                 this.projectiles.removeElementAt(k);
                                 --k;
                                 break;
                              }
                           }
                        }
                     }
                  }

                  // An expired projectile is removed. removeElement returns false if a hit already
                  // removed it, so k is not stepped back twice.
                  if (!effect.isAlive() && this.projectiles.removeElement(effect)) {
                     --k;
                  }
               }

               // Settled crates only animate, at the slower collision rate.
               for(int k = 0; k < this.particles.size(); ++k) {
                  Particle settledParticle;
                  if ((settledParticle = (Particle)this.particles.elementAt(k)).settled) {
                     settledParticle.step();
                  }
               }
            }
         } catch (Exception e) {
            System.out.println("Err in flashes");
         }

         Particle particle;
         // Crates still in flight or falling move every tick, so landing is not delayed by
         // collisionDelay.
         for(int k = 0; k < this.particles.size(); ++k) {
            if (!(particle = (Particle)this.particles.elementAt(k)).settled) {
               particle.step();
            }
         }

         // Delays the death outcome by 15 ticks so the dying pose can play out.
         if (this.antiSantaTimer > 0) {
            --this.antiSantaTimer;
            if (this.antiSantaTimer == 0) {
               System.out.println("AntiSanta Died");
               this.transitioning = true;
               if (this.lives > 1) {
                  this.dialog.open(13);
               } else {
                  this.triggerGameOver();
               }
            }
         }

         // Slots 6 to 9 count down once per tick. When the speed boost in slot 7 ends, the player
         // type's speed returns to 8, undoing the 12 set by pickup 3.
         for(int slot = 6; slot <= 9; ++slot) {
            if (inventory[slot] > 0) {
               --inventory[slot];
               if (slot == 7 && inventory[slot] == 0) {
                  GlyphMetrics.actorSpeeds[0] = 8;
               }
            }
         }

         // Actors with hp 0 are fully dead and skipped. A dying actor keeps hp 1 until its pose-12
         // cooldown ends.
         for(int n = 1; n <= this.npcCount; ++n) {
            if (this.actors[n].hp != 0) {
               if (this.actors[n].flash > 0) {
                  --this.actors[n].flash;
               }

               // Cooldown both pauses actions and paces pose animations. Pose 10 steps state down
               // every other tick to 7 and then returns to idle. Pose 11 steps state up every
               // third tick to 10, then holds pose 10 for 25 ticks. Pose 12 sets hp to 0 to remove
               // the actor. Pose 13 returns to idle, and pose 15 ends when down is released.
               if (this.actors[n].cooldown > 0) {
                  --this.actors[n].cooldown;
               } else if (!this.actors[n].isAirborne()) {
                  if (this.actors[n].pose == 10) {
                     --this.actors[n].state;
                     this.actors[n].cooldown = 1;
                     if (this.actors[n].state == 7) {
                        this.actors[n].state = 0;
                        this.actors[n].pose = 0;
                     }
                  } else if (this.actors[n].pose == 11) {
                     ++this.actors[n].state;
                     this.actors[n].cooldown = 2;
                     if (this.actors[n].state == 10) {
                        this.actors[n].cooldown = 25;
                        this.actors[n].pose = 10;
                     }
                  } else if (this.actors[n].pose != 12) {
                     if (this.actors[n].pose == 13) {
                        this.actors[n].state = 0;
                        this.actors[n].pose = 0;
                     } else if (this.actors[n].pose != 14) {
                        if (this.actors[n].pose == 15 && !this.downHeld) {
                           this.actors[n].pose = 0;
                        }
                     }
                  } else {
                     this.actors[n].hp = 0;
                     continue;
                  }
               }

               // An action of -1 means the actor cannot choose an action this tick. An ongoing
               // jump still continues, and other actors fall under gravity.
               byte action;
               if ((action = this.decideAction(n)) == -1) {
                  if (this.actors[n].pose >= 1 && this.actors[n].pose <= 8) {
                     // Poses 1..8 index the jump arc. A blocked move with a positive (downward)
                     // offset means the actor has landed, so it drops straight to pose 0.
                     if (!this.moveActor(n, this.getFacingOffset(n, this.actors[n].jumpDirection), GlyphMetrics.jumpOffsets[this.actors[n].pose]) && GlyphMetrics.jumpOffsets[this.actors[n].pose] > 0) {
                        this.actors[n].cooldown = 0;
                        this.actors[n].pose = 0;
                     } else {
                        ++this.actors[n].pose;
                     }
                  } else if (!this.actors[n].isAirborne() || this.actors[n].hp < 1) {
                     if (this.moveActor(n, 0, 12)) {
                        if (this.actors[n].isAirborne()) {
                           this.actors[n].state = 9;
                        }
                     } else if (this.actors[n].isAirborne()) {
                        this.actors[n].state = 10;
                     }
                  }
               } else {
                  // The flag becomes true when the actor turns out to be falling this tick.
                  boolean flag = false;
                  byte previousFacing = this.actors[n].facing;
                  // Any action other than idle, jump, jump-left, jump-right or down takes the
                  // actor off the crate it clings to.
                  if (this.actors[n].pose == 14 && action != 0 && action != 5 && action != 3 && action != 4 && action != 10) {
                     this.actors[n].pose = 0;
                  }

                  // Actions 1 and 3 (left) set facing 0, and actions 2 and 4 (right) set facing 1.
                  if (action != 1 && action != 3) {
                     if (action == 2 || action == 4) {
                        this.actors[n].facing = 1;
                     }
                  } else {
                     this.actors[n].facing = 0;
                  }

                  int mapY = 0;
                  int mapX = 0;
                  // The player's tile: the column under its horizontal center and the row of a
                  // point 6 px above its feet. With y 100 and height 28, the row is 122/14 = 8.
                  // NPCs keep 0,0.
                  if (n == 1) {
                     mapY = (this.actors[n].y + GlyphMetrics.actorHeights[this.actors[n].type] - 7 + 1) / 14;
                     mapX = (this.actors[n].x + GlyphMetrics.actorWidths[this.actors[n].type] / 2) / 14;
                  }

                  // Mid-jump, pressing up next to a crate grabs it.
                  if (this.actors[n].pose >= 1 && this.actors[n].pose <= 8) {
                     if (action == 5 && this.map.isCrate(mapX, mapY)) {
                        this.snapActorToCrate(n, mapX, mapY);
                     } else {
                        int offset = this.getFacingOffset(n, this.actors[n].jumpDirection);
                        // Steering only adds speed against a jump that is not already going that
                        // way. A rightward jump with left held gives +speed − speed = 0.
                        if ((action == 1 || action == 3) && this.actors[n].jumpDirection != 1) {
                           offset -= this.actors[n].speed();
                        } else if ((action == 2 || action == 4) && this.actors[n].jumpDirection != 2) {
                           offset += this.actors[n].speed();
                        }

                        // A positive offset means the arc is descending, shown as state 6.
                        if (GlyphMetrics.jumpOffsets[this.actors[n].pose] > 0) {
                           this.actors[n].state = 6;
                        }

                        // A blocked descent ends the jump. Both that path and running past pose 8
                        // leave the actor at pose 0.
                        if (!this.moveActor(n, offset, GlyphMetrics.jumpOffsets[this.actors[n].pose]) && GlyphMetrics.jumpOffsets[this.actors[n].pose] > 0) {
                           this.actors[n].state = 0;
                           this.actors[n].pose = 9;
                        } else {
                           ++this.actors[n].pose;
                        }

                        if (this.actors[n].pose > 8) {
                           this.actors[n].pose = 0;
                        }
                     }
                  } else {
                     // Tests for ground by trying a 12 px drop. If the actor moved, it was
                     // unsupported and is now falling.
                     if (!this.actors[n].isAirborne() && this.actors[n].pose != 14) {
                        if (this.moveActor(n, 0, 12)) {
                           this.actors[n].state = 6;
                           flag = true;
                        } else if (action == 0) {
                           this.actors[n].state = 0;
                        }
                     }

                     if (action != 1 && action != 2) {
                        if (action != 3 && action != 4 && action != 5) {
                           // Down looks one pixel into the tile below the feet and at the tile
                           // itself. With feet at y 119, the rows are 125/14 = 8 and 126/14 = 9.
                           // Two stacked crates mean climbing down onto the crate. A single crate
                           // means stepping down 7 px and letting go. A solid tile means
                           // crouching.
                           if (action == 10 && !flag) {
                              mapX = (this.actors[n].x + GlyphMetrics.actorWidths[this.actors[n].type] / 2) / 14;
                              int mapYtop = (this.actors[n].y + GlyphMetrics.actorHeights[this.actors[n].type] + 7 - 1) / 14;
                              int mapYbottom = (this.actors[n].y + GlyphMetrics.actorHeights[this.actors[n].type] + 7) / 14;
                              if (this.map.isCrate(mapX, mapYtop)) {
                                 if (this.map.isCrate(mapX, mapYbottom)) {
                                    this.snapActorToCrate(n, mapX, mapYtop);
                                    this.moveActor(n, 0, 7);
                                 } else {
                                    this.actors[n].state = 0;
                                    this.moveActor(n, 0, 7);
                                    this.actors[n].pose = 0;
                                 }
                              } else if (this.map.isBlocked(mapX, mapYbottom)) {
                                 this.actors[n].pose = 15;
                              }
                           }
                        } else if (this.map.isCrate(mapX, mapY) && action == 5) {
                           this.snapActorToCrate(n, mapX, mapY);
                           this.moveActor(n, 0, -7);
                        } else if (flag || this.actors[n].pose == 14 && action == 5) {
                           if (this.actors[n].pose == 14) {
                              this.actors[n].state = 0;
                              this.actors[n].pose = 0;
                              this.actors[n].y = (mapY + 1) * 14 - this.actors[n].height();
                           }
                        } else {
                           // Otherwise up starts a jump in the direction of the action, taking the
                           // first arc step at once.
                           this.actors[n].state = 5;
                           this.actors[n].pose = 1;
                           if (action == 3) {
                              this.actors[n].jumpDirection = 1;
                           } else if (action == 4) {
                              this.actors[n].jumpDirection = 2;
                           } else {
                              this.actors[n].jumpDirection = 0;
                           }
                           this.moveActor(n, this.getFacingOffset(n, this.actors[n].jumpDirection), GlyphMetrics.jumpOffsets[0]);
                        }
                     } else {
                        // A falling NPC keeps its old facing and does not move sideways. The
                        // player still moves sideways while falling.
                        if (!flag) {
                           this.actors[n].nextWalkFrame();
                        }

                        if (flag && n != 1) {
                           this.actors[n].facing = previousFacing;
                        } else {
                           this.moveActor(n, action == 1 ? -this.actors[n].speed() : this.actors[n].speed(), 0);
                        }
                     }
                  }

                  // The player either uses the selected item, spending one unit, or strikes every
                  // NPC in reach with one press. Item 5 also costs a unit and a 5-tick cooldown
                  // per NPC hit.
                  if (action == 6) {
                     if (n == 1) {
                        if (this.selectedItem != 0 && this.selectedItem != 5) {
                           --inventory[this.selectedItem];
                           this.spawnEffect(n, this.selectedItem);
                        } else {
                           for(int i = 2; i <= this.npcCount; ++i) {
                              if (this.isHitBy(n, i)) {
                                 if (this.selectedItem == 5) {
                                    --inventory[this.selectedItem];
                                    this.actors[n].cooldown = 5;
                                 }

                                 this.meleeHit(n, i);
                              }
                           }
                        }
                     } else if (!this.actors[n].isCrouched()) {
                        this.actors[n].state = 7;
                        this.actors[n].cooldown = 5;
                        if (this.actors[n].type == 5) {
                           this.spawnEffect(n, 7);
                        } else if (this.actors[n].type == 6) {
                           this.spawnEffect(n, 6);
                        } else if (this.actors[n].type == 1) {
                           this.spawnEffect(n, 3);
                        } else {
                           this.meleeHit(n, 1);
                        }
                     }
                  } else if (action == 7) {
                     if (this.actors[n].x < this.actors[1].x) {
                        this.actors[n].facing = 1;
                     } else {
                        this.actors[n].facing = 0;
                     }
                     if (this.actors[n].type == 9) {
                        this.actors[n].state = 7;
                        this.spawnEffect(n, 7);
                     } else if (this.actors[n].type == 1) {
                        this.actors[n].state = 7;
                        this.spawnEffect(n, 3);
                     } else if (this.actors[n].type == 4) {
                        this.actors[n].state = 11;
                        this.spawnEffect(n, 3);
                     } else if (this.actors[n].type == 5) {
                        this.actors[n].state = 7;
                        this.spawnEffect(n, 7);
                     } else if (this.actors[n].type == 6) {
                        this.actors[n].state = 7;
                        this.spawnEffect(n, 6);
                     } else if (this.actors[n].type == 10) {
                        this.actors[n].state = 11;
                        this.spawnEffect(n, 8);
                     } else if (this.actors[n].type == 3 && !flag) {
                        this.actors[n].state = 5;
                        this.actors[n].pose = 1;
                        this.actors[n].jumpDirection = (byte)(this.actors[n].facing + 1);
                        this.moveActor(n, this.getFacingOffset(n, this.actors[n].jumpDirection), GlyphMetrics.jumpOffsets[0]);
                     } else {
                        this.actors[n].state = 0;
                     }
                  }

                  // Keeps the player's attack frame on screen for as long as the action key stays
                  // held.
                  if (this.actionLatched && n == 1) {
                     this.actors[n].state = 7;
                  }
               }
            }
         }
      }

   }

   /**
    * Toggles state between 7 and 8 on each call, so repeated grabs alternate the climb frame. It
    * then centers the actor on a crate edge or middle. With tileX 5 and width 20: a crate to the
    * left gives x 60 (center 70), a crate to the right gives 74 (center 84), and no neighbor gives
    * 67 (center 77, the tile's middle).
    */
   private void snapActorToCrate(int actor, int tileX, int tileY) {
      if (this.actors[actor].state == 7) {
         this.actors[actor].state = 8;
      } else {
         this.actors[actor].state = 7;
      }

      this.actors[actor].pose = 14;
      if (this.map.isCrate(tileX - 1, tileY)) {
         this.actors[actor].x = tileX * 14 - GlyphMetrics.actorWidths[this.actors[actor].type] / 2;
      } else if (this.map.isCrate(tileX + 1, tileY)) {
         this.actors[actor].x = (tileX + 1) * 14 - GlyphMetrics.actorWidths[this.actors[actor].type] / 2;
      } else {
         this.actors[actor].x = tileX * 14 - GlyphMetrics.actorWidths[this.actors[actor].type] / 2 + 7;
      }

   }

   public final void requestRepaint() {
      this.repaint();
   }

   /**
    * Draws nothing after stop(). The world layers are drawn back to front, then the clip is reset
    * to the full screen so the border, HUD, charge bar and dialog can cover the whole screen.
    */
   public final void paint(Graphics g) {
      if (this.stopped) {
         return;
      }

      // Layout runs on the first paint, when the canvas size is known.
      if (!this.layoutDone) {
         this.initLayout(true);
         this.layoutDone = true;
      }

      if (this.midlet.transitioning) {
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(255, 255, 255);
         g.drawString("Loading...", 10, 10, 0);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         this.map.draw(g, this.cameraX, this.cameraY);
         this.drawActors(g);
         this.drawPickups(g);
         this.drawParticles(g);
         this.drawProjectiles(g);
         g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
         if (Midlet.offsetX > 0 || Midlet.offsetY > 0) {
            this.drawBorders(g);
         }

         this.drawHud(g);
         if (this.messageTimer > -1) {
            this.drawMessage(g);
         }

         // The bar brightens as it fills: at chargeLevel 100 the colour is (35, 60, 60). Its width
         // is chargeLevel, at most 112, inside the 113-px centered frame image.
         if (this.charging) {
            g.setColor(25 + this.chargeLevel / 10, 50 + this.chargeLevel / 10, 50 + this.chargeLevel / 10);
            g.fillRect((Midlet.screenWidth - 113) / 2, Midlet.screenHeight - 21, this.chargeLevel, 16);
            g.drawImage(this.changeImage, (Midlet.screenWidth - 113) / 2, Midlet.screenHeight - 21, 0);
         }

         // The second argument is false only for dialog states 13 and 14.
         if (this.dialog.state > 0) {
            this.dialog.draw(g, this.dialog.state <= 12 || this.dialog.state >= 15);
         }

      }
   }

   /**
    * While a dialog is open it receives every key. Otherwise keys only set held flags that the
    * next tick reads. The two jump keys set two flags each, which decideAction combines into a
    * diagonal jump.
    */
   public final void keyPressed(int key) {
      int mapped = KeyMapper.mapKey(key, this);
      if (this.dialog.state > 0) {
         this.dialog.handleKey(mapped, key);
         this.requestRepaint();
      } else if (!this.midlet.transitioning) {
         if (KeyMapper.mapKey(key, this) == KeyMapper.right) {
            this.rightHeld = true;
         } else if (KeyMapper.mapKey(key, this) == KeyMapper.left) {
            this.leftHeld = true;
         } else if (KeyMapper.mapKey(key, this) == KeyMapper.up) {
            this.upHeld = true;
         } else if (KeyMapper.mapKey(key, this) == KeyMapper.down) {
            this.downHeld = true;
         } else if (KeyMapper.mapKey(key, this) == KeyMapper.fire) {
            this.fireHeld = true;
         } else if (KeyMapper.mapKey(key, this) == KeyMapper.softLeft) {
            this.throwHeld = true;
         } else if (KeyMapper.mapKey(key, this) == KeyMapper.softRight) {
            // Freezes the game and opens dialog 1 with its message.
            this.transitioning = true;
            this.showMessage(this.midlet.dialogStrings[16]);
            this.dialog.open(1);
            this.requestRepaint();
         } else if (key == Midlet.jumpLeftKey) {
            this.leftHeld = true;
            this.upHeld = true;
         } else if (key == Midlet.jumpRightKey) {
            this.rightHeld = true;
            this.upHeld = true;
         }
      }
   }

   /**
    * Ignored while the midlet is transitioning. Releasing fire or the throw key also clears the
    * latch so the next press can act.
    */
   public final void keyReleased(int key) {
      if (!this.midlet.transitioning) {
         if (KeyMapper.mapKey(key, this) == KeyMapper.right) {
            this.rightHeld = false;
         } else if (KeyMapper.mapKey(key, this) == KeyMapper.left) {
            this.leftHeld = false;
         } else if (KeyMapper.mapKey(key, this) == KeyMapper.up) {
            this.upHeld = false;
         } else if (KeyMapper.mapKey(key, this) == KeyMapper.down) {
            this.downHeld = false;
         } else if (KeyMapper.mapKey(key, this) == KeyMapper.fire) {
            this.actionLatched = false;
            this.fireHeld = false;
         } else if (KeyMapper.mapKey(key, this) == KeyMapper.softLeft) {
            this.actionLatched = false;
            this.throwHeld = false;
         } else if (key == Midlet.jumpLeftKey) {
            this.leftHeld = false;
            this.upHeld = false;
         } else if (key == Midlet.jumpRightKey) {
            this.rightHeld = false;
            this.upHeld = false;
         }
      }
   }

   /**
    * Checks the exit again, then scores 4 points for each crate above the threshold: loot 7 with
    * threshold 4 adds 12. Level 7 is the last one; after it, the game-over or high-score dialog
    * opens instead of a new load.
    */
   private void completeLevel() {
      if (this.isAtExit(1)) {
         // Kept true during loadLevel so any paint in between shows the loading screen.
         this.midlet.transitioning = true;
         this.requestRepaint();
         if (this.actors[1].loot > this.levelThresholds[this.map.level]) {
            bonusScore += (this.actors[1].loot - this.levelThresholds[this.map.level]) * 4;
         }

         this.midlet.bonusScore += bonusScore;
         bonusScore = 0;
         if (this.map.level != 7) {
            this.loadLevel(++this.map.level);
         } else {
            this.transitioning = true;
            this.showMessage(this.midlet.dialogStrings[51]);
            this.triggerGameOver();
         }

         this.midlet.transitioning = false;
      }
   }

   /**
    * Culls against the camera view. The kind picks the sheet (kind 9 shares sheet 0), the frame
    * picks the column, and any direction other than 0 mirrors the image.
    */
   private void drawProjectiles(Graphics g) {
      for(int i = 0; i < this.projectiles.size(); ++i) {
         Effect effect;
         if (TextUtil.rectsIntersect((effect = (Effect)this.projectiles.elementAt(i)).x, effect.y, effect.width(), effect.height(), this.cameraX, this.cameraY, Midlet.gameWidth, Midlet.gameHeight)) {
            int transform = effect.direction == 0 ? 0 : 2;
            if (effect.kind == 9) {
               g.drawRegion(this.flashImages[0], effect.frame * effect.width(), 0, effect.width(), effect.height(), transform, effect.x - this.cameraX + Midlet.offsetX, effect.y - this.cameraY + Midlet.offsetY, 0);
            } else {
               g.drawRegion(this.flashImages[effect.kind], effect.frame * effect.width(), 0, effect.width(), effect.height(), transform, effect.x - this.cameraX + Midlet.offsetX, effect.y - this.cameraY + Midlet.offsetY, 0);
            }
         }
      }

   }

   /**
    * The type picks the column in the items sheet. Subtracting 4 makes the bob go from 4 px above
    * to 4 px below the resting position.
    */
   private void drawPickups(Graphics g) {
      for(int i = 0; i < this.pickups.size(); ++i) {
         Pickup pickup = (Pickup)this.pickups.elementAt(i);
         if (TextUtil.rectsIntersect(pickup.x, pickup.y, Midlet.tileSize, Midlet.tileSize, this.cameraX, this.cameraY, Midlet.gameWidth, Midlet.gameHeight)) {
            g.drawRegion(this.itemsImage, pickup.type * Midlet.tileSize, 0, Midlet.tileSize, Midlet.tileSize, 0, pickup.x - this.cameraX + Midlet.offsetX, pickup.y - this.cameraY + Midlet.offsetY + this.bobOffset - 4, 0);
         }
      }

   }

   /**
    * Each crate type has its own frame size, so culling and slicing both use that type's width and
    * height.
    */
   private void drawParticles(Graphics g) {
      for(int i = 0; i < this.particles.size(); ++i) {
         Particle particle;
         if (TextUtil.rectsIntersect((particle = (Particle)this.particles.elementAt(i)).x, particle.y, GlyphMetrics.crateWidths[particle.type], GlyphMetrics.crateHeights[particle.type], this.cameraX, this.cameraY, Midlet.gameWidth, Midlet.gameHeight)) {
            g.drawRegion(this.crateImages[particle.type], particle.frame * GlyphMetrics.crateWidths[particle.type], 0, GlyphMetrics.crateWidths[particle.type], GlyphMetrics.crateHeights[particle.type], 0, particle.x - this.cameraX + Midlet.offsetX, particle.y - this.cameraY + Midlet.offsetY, 0);
         }
      }

   }

   /**
    * Draws one items cell per player hp point. Below that, the throwable count, then an icon for
    * each active timer, 15 px apart. Each timer slot maps back to its pickup's image column: 6 to
    * 5, 7 to 3, 8 to 1 and 9 to 4. Score and crates right-aligned, with the crate figure as
    * "loot(threshold)".
    */
   private void drawHud(Graphics g) {
      int destX;
      for(destX = 0; destX < this.actors[1].hp; ++destX) {
         g.drawRegion(this.itemsImage, 0, 0, Midlet.tileSize, Midlet.tileSize, 0, Midlet.tileSize * destX + Midlet.offsetX, Midlet.offsetY + 2, 0);
      }

      g.drawRegion(this.itemsImage, Midlet.tileSize * 2, 0, Midlet.tileSize, Midlet.tileSize, 0, Midlet.offsetX, Midlet.offsetY + Midlet.tileSize, 0);
      Midlet.fontRenderer.drawWrappedText(g, "" + inventory[1], Midlet.offsetX + Midlet.tileSize, Midlet.offsetY + Midlet.tileSize + 2, 100, 0, true);
      destX = 0;
      int srcX = 0;

      for(int i = 6; i <= 9; ++i) {
         if (inventory[i] > 0) {
            if (i == 6) {
               srcX = 5;
            } else if (i == 7) {
               srcX = 3;
            } else if (i == 8) {
               srcX = 1;
            } else if (i == 9) {
               srcX = 4;
            }

            g.drawRegion(this.itemsImage, srcX * Midlet.tileSize, 0, Midlet.tileSize, Midlet.tileSize, 0, destX + Midlet.offsetX, Midlet.offsetY + Midlet.tileSize * 2 + 1, 0);
            destX += 15;
         }
      }

      g.drawImage(this.hudFlashTimer != 0 && this.bobOffset % 2 != 0 ? this.scoreIconHi : this.scoreIcon, Midlet.screenWidth - Midlet.offsetX - 14 - 1, Midlet.offsetY + 1, 0);
      Midlet.fontRenderer.drawWrappedText(g, this.midlet.bonusScore + bonusScore + "", Midlet.screenWidth - Midlet.offsetX - 14 - 2, Midlet.offsetY + 2, 100, 2, true);
      g.drawImage(this.crateIcon, Midlet.screenWidth - Midlet.offsetX - 14 - 1, Midlet.offsetY + 1 + Midlet.tileSize, 0);
      Midlet.fontRenderer.drawWrappedText(g, "" + this.actors[1].loot + "(" + this.levelThresholds[this.map.level] + ")", Midlet.screenWidth - Midlet.offsetX - 14 - 2, Midlet.offsetY + 2 + Midlet.tileSize, 100, 2, true);
      g.drawRegion(this.interfaceImage, 55, 0, 14, 14, 0, Midlet.screenWidth - Midlet.offsetX - 14 - 2, Midlet.screenHeight - Midlet.offsetY - 14 - 2, 0);
   }

   /**
    * Draws from the highest index down so the player, at index 1, ends up on top.
    */
   private void drawActors(Graphics g) {
      for(int i = this.npcCount; i > 0; --i) {
         if (this.actors[i].hp > 0) {
            this.drawActor(g, i);
         }
      }

   }

   /**
    * An NPC carrying loot shows a bobbing crate icon centered above its head.
    */
   private void drawActor(Graphics g, int i) {
      if ((i != 1 || !this.shaking || this.shakeTimer % 2 == 0) && TextUtil.rectsIntersect(this.actors[i].x, this.actors[i].y, this.actors[i].width(), this.actors[i].height(), this.cameraX, this.cameraY, Midlet.gameWidth, Midlet.gameHeight)) {
         this.drawActorFrame(g, i, this.actors[i].x - this.cameraX + Midlet.offsetX, this.actors[i].y - this.cameraY + Midlet.offsetY);
         if (this.actors[i].loot > 0 && i != 1) {
            g.drawImage(this.crateIcon, this.actors[i].x - this.cameraX + Midlet.offsetX + this.actors[i].width() / 2, this.actors[i].y - this.cameraY + Midlet.offsetY - 14 + this.bobOffset, 3);
         }

      }
   }

   /**
    * Maps state to a frame column: state 0 gives column 3 and any other state gives state − 1.
    * Type 1 uses column 0 for all columns below 4. Columns below 6, and any frame while clinging
    * to a crate, come from the base sheet. Higher columns come from the second sheet through the
    * attack tables, bottom-aligned. The player's item use and the player's crouch go to
    * drawItemOnActor.
    */
   private void drawActorFrame(Graphics g, int i, int destX, int destY) {
      int direction = 0;
      int state = this.actors[i].state == 0 ? 3 : this.actors[i].state - 1;
      if (this.actors[i].type == 1 && state < 4) {
         state = 0;
      }

      if (i != 1) {
         // For NPCs, jump columns 4 and 5 use the third sheet's columns 0 and 1 for type 3 and
         // fall back to column 0 for other types. Column 10 uses the third sheet's column 0.
         if (state != 4 && state != 5) {
            if (state == 10) {
               this.drawActorRow(g, i, destX, destY, state);
               return;
            }
         } else {
            if (this.actors[i].type == 3) {
               this.drawActorRow(g, i, destX, destY, state + 6);
               return;
            }

            state = 0;
         }
      }

      if ((state < 6 || this.actors[i].pose == 14) && this.actors[i].pose != 15) {
         // Base frames face left as drawn, so facing right (1) mirrors them.
         if (this.actors[i].facing == 1) {
            direction = 2;
         }

         g.drawRegion(this.npcSprites[this.actors[i].sprite], state * this.actors[i].width(), 0, this.actors[i].width(), this.actors[i].height(), direction, destX, destY, 0);
      } else if ((state != 6 || i != 1 || this.selectedItem == 0) && (i != 1 || this.actors[i].pose != 15)) {
         destY += this.actors[i].height() - GlyphMetrics.attackFrameHeights[this.actors[i].type];
         if (this.actors[i].facing == 1) {
            g.drawRegion(this.npcSpritesAlt[this.actors[i].sprite], GlyphMetrics.attackFrameX[this.actors[i].type][state - 6], 0, GlyphMetrics.attackFrameWidths[this.actors[i].type][state - 6], GlyphMetrics.attackFrameHeights[this.actors[i].type], 2, destX, destY, 0);
         } else {
            // Facing left, the wider attack frame is shifted so its right edge lines up with the
            // actor's right edge.
            g.drawRegion(this.npcSpritesAlt[this.actors[i].sprite], GlyphMetrics.attackFrameX[this.actors[i].type][state - 6], 0, GlyphMetrics.attackFrameWidths[this.actors[i].type][state - 6], GlyphMetrics.attackFrameHeights[this.actors[i].type], 0, destX - GlyphMetrics.attackFrameWidths[this.actors[i].type][state - 6] + this.actors[i].width(), destY, 0);
         }
      } else {
         this.drawItemOnActor(g, i, destX, destY);
      }

   }

   private void drawActorRow(Graphics g, int i, int destX, int destY, int state) {
      // Only the types that hasExtraSheet names have an extra sheet, and only they reach this
      // method.
      destY += this.actors[i].height() - GlyphMetrics.extraFrameHeights[this.actors[i].type];
      // Bottom-aligned like the attack frames: facing right mirrors at the actor's x, and facing
      // left aligns right edges.
      if (this.actors[i].facing == 1) {
         g.drawRegion(this.npcSpritesExtra[this.actors[i].sprite], (state - 10) * GlyphMetrics.extraFrameWidths[this.actors[i].type], 0, GlyphMetrics.extraFrameWidths[this.actors[i].type], GlyphMetrics.extraFrameHeights[this.actors[i].type], 2, destX, destY, 0);
      } else {
         g.drawRegion(this.npcSpritesExtra[this.actors[i].sprite], (state - 10) * GlyphMetrics.extraFrameWidths[this.actors[i].type], 0, GlyphMetrics.extraFrameWidths[this.actors[i].type], GlyphMetrics.extraFrameHeights[this.actors[i].type], 0, destX - GlyphMetrics.extraFrameWidths[this.actors[i].type] + this.actors[i].width(), destY, 0);
      }

   }

   /**
    * Draws the player's item frame selected through Midlet.itemFrames, or, when crouched (pose
    * 15), the crouch image aligned to the actor's bottom-right corner in both directions.
    */
   private void drawItemOnActor(Graphics g, int i, int destX, int destY) {
      if (this.actors[i].pose != 15) {
         if (this.actors[i].facing == 1) {
            g.drawRegion(this.specialImage, GlyphMetrics.specialFrameX[Midlet.itemFrames[this.selectedItem]], 0, GlyphMetrics.specialFrameWidths[Midlet.itemFrames[this.selectedItem]], this.actors[i].height(), 2, destX, destY, 0);
         } else {
            g.drawRegion(this.specialImage, GlyphMetrics.specialFrameX[Midlet.itemFrames[this.selectedItem]], 0, GlyphMetrics.specialFrameWidths[Midlet.itemFrames[this.selectedItem]], this.actors[i].height(), 0, destX - GlyphMetrics.specialFrameWidths[Midlet.itemFrames[this.selectedItem]] + this.actors[i].width(), destY, 0);
         }

      } else {
         if (this.actors[i].facing == 1) {
            g.drawRegion(this.crouchImage, 0, 0, this.crouchImage.getWidth(), this.crouchImage.getHeight(), 2, destX - this.crouchImage.getWidth() + this.actors[i].width(), destY + this.actors[i].height() - this.crouchImage.getHeight(), 0);
         } else {
            g.drawRegion(this.crouchImage, 0, 0, this.crouchImage.getWidth(), this.crouchImage.getHeight(), 0, destX - this.crouchImage.getWidth() + this.actors[i].width(), destY + this.actors[i].height() - this.crouchImage.getHeight(), 0);
         }

      }
   }

   /**
    * Frames the game area with a fixed 14-px border by tiling a 60×14 strip from the interface
    * image. The do-while always draws at least once. Top and bottom use transforms 0 and 3 (180°),
    * the sides use 6 and 5 (270° and 90°), and the corners are rotated or mirrored to match.
    */
   private void drawBorders(Graphics g) {
      int x = 14;
      do {
         g.drawRegion(this.interfaceImage, 14, 28, 60, 14, 0, x, 0, 0);
         g.drawRegion(this.interfaceImage, 14, 28, 60, 14, 3, x, Midlet.gameHeight + 14, 0);
         x += 60;
      } while(x < Midlet.gameWidth + 14);

      int y = 14;
      do {
         g.drawRegion(this.interfaceImage, 14, 28, 60, 14, 6, 0, y, 0);
         g.drawRegion(this.interfaceImage, 14, 28, 60, 14, 5, Midlet.gameWidth + 14, y, 0);
         y += 60;
      } while(y < Midlet.gameHeight + 14);

      g.drawRegion(this.interfaceImage, 0, 28, 14, 14, 0, 0, 0, 0);
      g.drawRegion(this.interfaceImage, 0, 28, 14, 14, 2, Midlet.gameWidth + 14, 0, 0);
      g.drawRegion(this.interfaceImage, 0, 28, 14, 14, 6, 0, Midlet.gameHeight + 14, 0);
      g.drawRegion(this.interfaceImage, 0, 28, 14, 14, 3, Midlet.gameWidth + 14, Midlet.gameHeight + 14, 0);
      g.setColor(224, 224, 200);
      g.drawLine(Midlet.offsetX + Midlet.gameWidth, Midlet.offsetY, Midlet.offsetX + Midlet.gameWidth, Midlet.offsetY + Midlet.gameHeight);
      g.drawLine(Midlet.offsetX, Midlet.offsetY + Midlet.gameHeight, Midlet.offsetX + Midlet.gameWidth, Midlet.offsetY + Midlet.gameHeight);
   }

   /**
    * Messages under 15 characters fit one panel. Longer ones get an extra 17-px strip at panel +14
    * and text starting 2 px higher, wrapped at 128 px.
    */
   private void drawMessage(Graphics g) {
      if (this.message.length() < 15) {
         g.drawImage(this.messageImage, Midlet.panelX, Midlet.panelY, 0);
         Midlet.fontRenderer.drawWrappedText(g, this.message, Midlet.screenWidth / 2, Midlet.panelY + 4, 128, 1, false);
      } else {
         g.drawImage(this.messageImage, Midlet.panelX, Midlet.panelY, 0);
         g.drawRegion(this.messageImage, 0, 3, 128, 17, 0, Midlet.panelX, Midlet.panelY + 20 - 6, 0);
         Midlet.fontRenderer.drawWrappedText(g, this.message, Midlet.screenWidth / 2, Midlet.panelY + 2, 128, 1, false);
      }

   }

   /**
    * Returns -1 when the actor cannot act: dead, cooling down, crouched, or in poses 10 to 13. It
    * returns 0 for an idle player. The player's keys are checked in a fixed priority: diagonal
    * jumps, then walk, up, down, fire and throw. Fire and throw also choose selectedItem and set
    * the latch.
    */
   private byte decideAction(int i) {
      if (this.actors[i].hp >= 1 && this.actors[i].cooldown <= 0 && (this.actors[i].pose <= 9 || this.actors[i].pose == 14) && this.actors[i].pose != 15) {
         if (i == 1) {
            if (this.leftHeld && this.upHeld) {
               return 3;
            }

            if (this.rightHeld && this.upHeld) {
               return 4;
            }

            if (this.leftHeld) {
               return 1;
            }

            if (this.rightHeld) {
               return 2;
            }

            if (this.upHeld) {
               return 5;
            }

            if (this.downHeld) {
               return 10;
            }

            if (this.fireHeld && !this.actionLatched) {
               this.selectedItem = 0;
               this.actionLatched = true;
               return 6;
            }

            // Throwing needs at least one item in slot 1. Otherwise the player stays idle.
            if (this.throwHeld && !this.actionLatched && inventory[1] > 0) {
               this.selectedItem = 1;
               this.actionLatched = true;
               return 6;
            }
         } else {
            // For actors whose isAirborne is true: once one is more than a tile past either world
            // edge, it turns back and may shift a whole row up or down at random. Otherwise it
            // keeps flying the way it faces.
            if (this.actors[i].isAirborne()) {
               if (this.actors[i].x < -this.actors[i].width() - 14) {
                  this.actors[i].y += 14 * (this.midlet.randomRange(0, 2) - 1);
                  return 2;
               }

               if (this.actors[i].x > Midlet.viewX + 14) {
                  this.actors[i].y += 14 * (this.midlet.randomRange(0, 2) - 1);
                  return 1;
               }

               return (byte)(this.actors[i].facing + 1);
            }

            if (!this.actors[i].isCrouched()) {
               // With the player in reach, most types attack one time in three and type 10 one
               // time in seven. Otherwise the actor waits this tick.
               if (this.isHitBy(i, 1)) {
                  if (this.midlet.randomRange(1, 3) == 1 && this.actors[i].type != 10 || this.midlet.randomRange(1, 7) == 1 && this.actors[i].type == 10) {
                     return 6;
                  }

                  return -1;
               }

               // Within 150 px horizontally and overlapping vertically, there is a one-in-30
               // chance per tick of a ranged move.
               if (this.isNearby(i, 1) && this.midlet.randomRange(1, 30) == 1) {
                  return 7;
               }

               // Only when the NPC stands on the same floor line as a player who can act: an NPC
               // overlapping the player turns to walk away, and one apart turns toward the player.
               if (this.actors[1].hp > 0 && this.actors[1].cooldown == 0 && this.actors[i].y + this.actors[i].height() == this.actors[1].y + this.actors[1].height()) {
                  if (TextUtil.spansOverlap(this.actors[i].x, this.actors[i].width(), this.actors[1].x, this.actors[1].width())) {
                     if (this.actors[i].x <= this.actors[1].x) {
                        this.actors[i].facing = 0;
                     } else {
                        this.actors[i].facing = 1;
                     }
                  } else if (this.actors[i].x > this.actors[1].x) {
                     this.actors[i].facing = 0;
                  } else {
                     this.actors[i].facing = 1;
                  }
               }

               return (byte)(this.actors[i].facing + 1);
            }

            return (byte)(this.actors[i].facing + 1);
         }

         return 0;
      } else {
         return -1;
      }
   }

   /**
    * Moves an actor and returns whether any movement remained after the adjustments. An alive
    * actor whose isAirborne is true ignores collision and bounds. Upward moves are not
    * collision-checked. Downward moves stop at solid tiles. Horizontal moves send NPCs back at
    * ledges, and everything is clamped to the world.
    */
   private boolean moveActor(int i, int offX, int offY) {
      int tileX;
      int tileY;
      int surf;
      if (this.actors[i].isAirborne() && this.actors[i].hp > 0) {
         actors[i].x += offX;
         actors[i].y += offY;
         return true;
      } else {
         tileX = (this.actors[i].x + this.actors[i].width() / 2) / 14;
         tileY = (this.actors[i].y + this.actors[i].height()) / 14;
         if (offY > 0) {
            if (this.actors[i].pose != 14) {
               // Feet exactly on a row boundary over a solid tile mean no fall. Feet part-way into
               // a tile above a solid one are moved down just to land: feet at 130 give 130 % 14 =
               // 4, so the move is 10 and the feet end at 140.
               if ((surf = (this.actors[i].y + this.actors[i].height()) % 14) == 0 && this.map.isBlocked(tileX, tileY)) {
                  offY = 0;
               } else if (surf > 0 && this.map.isBlocked(tileX, tileY + 1)) {
                  offY = 14 - surf;
               }

               // A cancelled fall also cancels the sideways part, so a landing jump stops dead.
               if (offX != 0 && offY == 0) {
                  offX = 0;
               }
            }
         } else if (offY >= 0) {
            // NPCs walking onto a tile with nothing solid under it cancel the step. When idle in
            // pose 0 they also turn around, so they patrol their platform.
            if (offX > 0 && i != 1) {
               if (!this.map.isBlocked(tileX + 1, tileY)) {
                  if (this.actors[i].pose == 0) {
                     this.actors[i].facing = 0;
                  }

                  offX = 0;
               }
            } else if (offX < 0 && i != 1 && !this.map.isBlocked(tileX - 1, tileY)) {
               if (this.actors[i].pose == 0) {
                  this.actors[i].facing = 1;
               }

               offX = 0;
            }
         }

         this.actors[i].x += offX;
         this.actors[i].y += offY;
         // Clamped to the world width. NPCs hitting either edge turn to face inward.
         if (this.actors[i].x < 0) {
            offX = 0;
            this.actors[i].x = 0;
            if (i != 1) {
               this.actors[i].facing = 1;
            }
         } else if (this.actors[i].x > Midlet.viewX - this.actors[i].width()) {
            offX = 0;
            if (i != 1) {
               this.actors[i].facing = 0;
            }
            this.actors[i].x = Midlet.viewX - this.actors[i].width();
         }

         if (this.actors[i].y < 0) {
            this.actors[i].y = 0;
         } else if (this.actors[i].y > Midlet.viewY - this.actors[i].height()) {
            this.actors[i].y = Midlet.viewY - this.actors[i].height();
         }

         if (i == 1) {
            // The player collects every pickup it touches that applyPickup accepts. A refused
            // pickup, such as health at full hp, stays on the map.
            for(int k = 0; k < this.pickups.size(); ++k) {
               Pickup pickup = (Pickup)this.pickups.elementAt(k);
               if (TextUtil.rectsIntersect(pickup.x, pickup.y, 14, 14, this.actors[i].x, this.actors[i].y, this.actors[i].width(), this.actors[i].height()) && this.applyPickup(i, pickup.type)) {
                  this.showMessage(this.midlet.dialogStrings[23 + pickup.type]);
                  this.hudFlashTimer = 10;
                  this.pickups.removeElementAt(k);
                  --k;
               }
            }

            this.centerCamera(i, offX);
         }

         // Crates become collectible only once they land (active). Any actor except type 1 picks
         // them up when not cooling down, adding to its loot. Only the player gets a message.
         if (this.actors[i].cooldown <= 0 && this.actors[i].type != 1) {
            for(int k = 0; k < this.particles.size(); ++k) {
               Particle particle;
               if ((particle = (Particle)this.particles.elementAt(k)).active && TextUtil.rectsIntersect(particle.x, particle.y, GlyphMetrics.crateWidths[particle.type], GlyphMetrics.crateHeights[particle.type], this.actors[i].x, this.actors[i].y, this.actors[i].width(), this.actors[i].height())) {
                  if (i == 1) {
                     this.showMessage(this.midlet.dialogStrings[41 + particle.type]);
                  }

                  this.particles.removeElementAt(k);
                  ++this.actors[i].loot;
                  --k;
               }
            }
         }

         return offX != 0 || offY != 0;
      }
   }

   /**
    * Centers the actor horizontally: with gameWidth 176, width 20 and x 300, cameraX is 222. It is
    * clamped to the world. Only when the camera is not clamped and the player moved sideways do
    * the four background layers scroll by their own steps and wrap within 0..gameWidth; layer 3
    * drags the snow with it.
    */
   private void centerCamera(int i, int offX) {
      this.cameraX = this.actors[i].x - (Midlet.gameWidth - this.actors[i].width()) / 2;
      if (this.cameraX <= 0) {
         this.cameraX = 0;
      } else if (this.cameraX > Midlet.viewX - Midlet.gameWidth) {
         this.cameraX = Midlet.viewX - Midlet.gameWidth;
      } else if (i == 1 && offX != 0) {
         // scroll the background layers and the snow against the player's movement
         for(int j = 0; j < 4; ++j) {
            int step = offX < 0 ? -Midlet.layerSteps[j] : Midlet.layerSteps[j];
            Midlet.layerShifts[j] -= step;
            if (j == 3 && i == 1) {
               for(int k = 0; k < Midlet.snowCount; ++k) {
                  this.map.snowX[k] -= step;
               }
            }

            if (Midlet.layerShifts[j] < 0) {
               Midlet.layerShifts[j] += Midlet.gameWidth;
            } else if (Midlet.layerShifts[j] > Midlet.gameWidth) {
               Midlet.layerShifts[j] -= Midlet.gameWidth;
            }
         }
      }

      // When the map is shorter than the game area, the top clamp is skipped and the camera may
      // sit above 0. With viewY 140 and gameHeight 180, the limit is −40.
      this.cameraY = this.actors[i].y - (Midlet.gameHeight - this.actors[i].height()) / 2;
      if (this.cameraY > 0 || Midlet.viewY < Midlet.gameHeight) {
         if (this.cameraY > Midlet.viewY - Midlet.gameHeight) {
            this.cameraY = Midlet.viewY - Midlet.gameHeight;
         }

      } else {
         this.cameraY = 0;
      }
   }

   /**
    * Direction 0 gives no movement, 1 gives leftward movement, and any other value gives rightward
    * movement at the actor's speed.
    */
   private int getFacingOffset(int i, byte direction) {
      if (direction == 0) {
         return 0;
      } else {
         return direction == 1 ? -this.actors[i].speed() : this.actors[i].speed();
      }
   }

   /**
    * True when a living target, not in states 8 to 10 unless clinging to a crate, contains the
    * attacker's strike point. That point is the attacker's left edge when facing left, or x plus
    * its first attack-frame width when facing right, at half the type height above the feet.
    */
   private boolean isHitBy(int attacker, int target) {
      return this.actors[target].hp < 1 || this.actors[target].state > 7 && this.actors[target].state < 11 && this.actors[target].pose != 14 ? false : TextUtil.pointInRect(this.actors[attacker].facing == 0 ? this.actors[attacker].x : this.actors[attacker].x + GlyphMetrics.attackFrameWidths[this.actors[attacker].type][0], this.actors[attacker].y + this.actors[attacker].height() - GlyphMetrics.actorHeights[this.actors[attacker].type] / 2, this.actors[target].x, this.actors[target].y, this.actors[target].width(), this.actors[target].height());
   }

   /**
    * Measures the horizontal gap between the two boxes; overlapping boxes give a negative gap,
    * which still counts. The target is near when the gap is at most 150 px and the boxes overlap
    * vertically.
    */
   private boolean isNearby(int attacker, int target) {
      if (this.actors[target].hp >= 1 && (this.actors[target].state <= 7 || this.actors[target].state >= 11 || this.actors[target].pose == 14)) {
         int dist;
         if (this.actors[attacker].x > this.actors[target].x) {
            dist = this.actors[attacker].x - this.actors[target].x - this.actors[target].width();
         } else {
            dist = this.actors[target].x - this.actors[attacker].x - this.actors[attacker].width();
         }

         return dist > 150 ? false : TextUtil.spansOverlap(this.actors[attacker].y, this.actors[attacker].height(), this.actors[target].y, this.actors[target].height());
      } else {
         return false;
      }
   }

   /**
    * Applies the attacker's damage, pushing away from the attacker's side. Adds a kind-0 effect at
    * the strike point, which update never tests for hits. A type-10 target flashes for 20 ticks.
    */
   private void meleeHit(int i, int target) {
      this.attack(target, this.actors[i].damage(), this.actors[i].x < this.actors[target].x);
      if (this.actors[target].type == 10) {
         this.actors[target].flash = 20;
      }

      int itemBaseX = this.actors[i].facing == 0 ? this.actors[i].x : this.actors[i].x + GlyphMetrics.attackFrameWidths[this.actors[i].type][0];
      this.projectiles.addElement(new Effect(itemBaseX, this.actors[i].y + this.actors[i].height() - GlyphMetrics.actorHeights[this.actors[i].type] / 2, 0, true, -1));
   }

   /**
    * Starts the effect 7 px ahead of the actor: to the left of x, or past the frame width plus 7
    * to the right. The player measures by its item frame and NPCs by their third-sheet frame.
    * Codes 1, 6, 3, 7 and 8 map to kinds 3, 4 (plus a flash), 2, 5 and 6. Other codes spawn
    * nothing but still set the 5-tick cooldown.
    */
   private void spawnEffect(int i, int effect) {
      int itemBaseX;
      if (this.actors[i].facing == 0) {
         itemBaseX = this.actors[i].x - 7;
      } else {
         itemBaseX = i == 1 ? this.actors[i].x + GlyphMetrics.specialFrameWidths[Midlet.itemFrames[effect]] + 7 : this.actors[i].x + GlyphMetrics.extraFrameWidths[this.actors[i].type] + 7;
      }

      if (effect == 1) {
         this.projectiles.addElement(new Effect(itemBaseX, this.actors[i].y + this.actors[i].height() / 2, 3, true, this.actors[i].facing));
      } else if (effect == 6) {
         this.projectiles.addElement(new Effect(itemBaseX, this.actors[i].y + this.actors[i].height() / 2, 4, true, this.actors[i].facing));
         this.projectiles.addElement(new Effect(itemBaseX, this.actors[i].y + this.actors[i].height() / 2, 0, true, -1));
      } else if (effect == 3) {
         this.projectiles.addElement(new Effect(itemBaseX, this.actors[i].y + this.actors[i].height() / 2, 2, true, this.actors[i].facing));
      } else if (effect == 7) {
         this.projectiles.addElement(new Effect(itemBaseX, this.actors[i].y + this.actors[i].height() / 2, 5, true, this.actors[i].facing));
      } else if (effect == 8) {
         this.projectiles.addElement(new Effect(itemBaseX, this.actors[i].y + this.actors[i].height() / 2, 6, true, this.actors[i].facing));
      }

      this.actors[i].cooldown = 5;
   }

   /**
    * Damage by kind: 2 does 1; 3 does 1, or 5 while slot 9 is active; 4, 5 and 6 do 2; anything
    * else does 0. Except for kind 1, each hit leaves a kind-0 burst at the impact point. Kind 5
    * also knocks the target 14 px in the effect's direction.
    */
   private void onHitProjectile(int target, Effect effect) {
      int damage = 0;
      if (effect.kind != 2 && (effect.kind != 3 || inventory[9] != 0)) {
         if (effect.kind != 4 && effect.kind != 6) {
            if (effect.kind == 5) {
               damage = 2;
            } else if (effect.kind == 3 && inventory[9] > 0) {
               damage = 5;
            }
         } else {
            damage = 2;
         }
      } else {
         damage = 1;
      }

      this.attack(target, damage, effect.x < this.actors[target].x);
      if (effect.kind == 1) {
         // Kind 1 deals no damage here and instead stuns the target for 20 ticks.
         this.actors[target].cooldown = 20;
      } else {
         int offsetX = effect.direction == 0 ? 0 : GlyphMetrics.effectWidths[0];
         this.projectiles.addElement(new Effect(effect.x + offsetX / 2, effect.y - GlyphMetrics.effectHeights[0] / 2, 0, false, -1));
         if (effect.kind == 5) {
            if (effect.direction == 0) {
               this.actors[target].x -= 14;
            } else {
               this.actors[target].x += 14;
            }
         }

      }
   }

   /**
    * Called when the canvas is hidden. The game freezes even when sound is off.
    */
   public final void hideNotify() {
      if (Midlet.soundEnabled) {
         this.sound.pause();
         this.pausedByHide = true;
      }

      this.transitioning = true;
   }

   /**
    * Unfreezes the game unless a dialog is still open. Held flags are cleared so keys released
    * while the canvas was hidden do not stay held.
    */
   public final void showNotify() {
      if (this.pausedByHide && Midlet.soundEnabled) {
         this.sound.resume();
      }

      this.pausedByHide = false;
      this.requestRepaint();
      this.transitioning = false;

      try {
         if (this.dialog.state > 0) {
            this.transitioning = true;
         }
      } catch (Exception e) {
      }

      this.resetInput();
   }

   /**
    * Restarts the 30-tick display even if another message was showing.
    */
   private void showMessage(String message) {
      this.messageTimer = 0;
      this.message = message;
   }

   /**
    * throwHeld is not among the flags cleared here.
    */
   private void resetInput() {
      this.downHeld = this.leftHeld = this.rightHeld = this.upHeld = this.fireHeld = false;
   }

   /**
    * Walks up from the last high-score entry while the total beats it, then steps back one place.
    * With scores 50, 40, 30, 20, 10 and a total of 35, the loop stops at 40 and the total ranks
    * third. A total of 10 beats nothing, so the rank is 5 and dialog 19 opens instead of score
    * entry.
    */
   private void triggerGameOver() {
      int rank;
      for(rank = 4; rank > -1 && this.midlet.bonusScore + bonusScore > this.midlet.highScores[rank]; --rank) {
      }

      if (++rank < 5) {
         System.out.println("Score: " + (this.midlet.bonusScore + bonusScore));
         this.dialog.rank = rank;
         this.dialog.score = this.midlet.bonusScore + bonusScore;
         this.dialog.open(16);
      } else {
         this.dialog.open(19);
      }

   }

   /**
    * Resets items, scores and lives, then loads the level. loadLevel clears the inventory again
    * and also sets slot 0 back to 0.
    */
   private void startNewGame(byte level) {
      inventory[0] = 1;

      for(int i = 1; i < 10; ++i) {
         inventory[i] = 0;
      }

      this.selectedItem = 0;
      bonusScore = 0;
      this.midlet.bonusScore = 0;
      this.lives = 3;
      this.loadLevel(level);
   }

   /**
    * Clears all per-level state, reads the level file and spawns everything, assigns one sprite
    * slot per distinct NPC type and loads those sheets, then opens the level-intro dialog with the
    * game frozen. Read failures are printed and leave the level partly built.
    */
   private void loadLevel(int level) {
      try {
         this.sound.close();
      } catch (Exception e) {
      }

      this.hudFlashTimer = 0;
      this.charging = false;

      while(0 < this.projectiles.size()) {
         this.projectiles.removeElementAt(0);
      }

      while(0 < this.pickups.size()) {
         this.pickups.removeElementAt(0);
      }

      while(0 < this.particles.size()) {
         this.particles.removeElementAt(0);
      }

      // On the very first load the map is still null; the catch absorbs that.
      try {
         this.map.clear();
      } catch (Exception e) {
      }

      // File layout, all bytes: map width and height, player tile x and y, then the tile grid row
      // by row. After that come a count followed by x, y and type+1 triples for crates, then for
      // NPCs, then for pickups.
      DataReader mapData = new DataReader("/maps/level" + level + ".dog");

      try {
         byte mapWidth = mapData.readByte();
         byte mapHeight = mapData.readByte();
         this.map = new LevelMap(mapWidth, mapHeight, level);
         byte playerX = mapData.readByte();
         byte playerY = mapData.readByte();

         for(int i = 0; i < this.map.height; ++i) {
            for(int j = 0; j < this.map.width; ++j) {
               this.map.tiles[j][i] = mapData.readByte();
            }
         }

         this.map.crateCount = mapData.readByte();
         this.map.finish();

         for(int i = 0; i < this.map.crateCount; ++i) {
            byte crateX = mapData.readByte();
            byte crateY = mapData.readByte();
            int typeIndex = mapData.readByte() - 1;
            this.map.addCrate(i, typeIndex, crateX, crateY);
         }

         // Adds one for the player so indices 1..npcCount cover everyone.
         this.npcCount = mapData.readByte();
         ++this.npcCount;
         this.actors = new Actor[this.npcCount + 1];
         // Rebuilt from 0 by spawnActor as each NPC loads.
         this.levelThresholds[level] = 0;

         for(int i = 2; i <= this.npcCount; ++i) {
            System.out.println("npc" + i + ":..");
            byte npcX = mapData.readByte();
            byte npcY = mapData.readByte();
            int npcType = mapData.readByte() - 1;
            System.out.println("" + npcType + "," + npcX + "," + npcY);
            this.spawnActor(i, npcType, npcX, npcY);
            System.out.println("done");
         }

         // The player is always type 0 at index 1.
         this.spawnActor(1, 0, playerX, playerY);
         byte pickupCount = mapData.readByte();

         for(int i = 0; i < pickupCount; ++i) {
            // Java evaluates the arguments left to right, so the three reads arrive in the file's
            // x, y, type order.
            this.spawnPickup(mapData.readByte(), mapData.readByte(), mapData.readByte() - 1);
         }
      } catch (Exception e) {
         System.out.println("gluck0 !!");
      }

      // give every distinct npc type one sprite slot
      byte cacheTypeCount = 0;
      // Sized by actor count, which is never less than the number of distinct types. Types 0, 2, 2
      // and 5 for actors 1 to 4 give sprites 0, 1, 1 and 2 and three slots.
      int[] typeCache = new int[this.npcCount];

      for(int i = 1; i <= this.npcCount; ++i) {
         boolean cached = false;

         for(int j = 0; j < cacheTypeCount; ++j) {
            if (this.actors[i].type == typeCache[j]) {
               this.actors[i].sprite = (byte)j;
               cached = true;
               break;
            }
         }

         if (!cached) {
            this.actors[i].sprite = cacheTypeCount;
            typeCache[cacheTypeCount] = this.actors[i].type;
            ++cacheTypeCount;
         }
      }

      // Scatters the snow afresh inside the game area.
      for(int i = 0; i < Midlet.snowCount; ++i) {
         this.map.snowX[i] = this.midlet.randomRange(Midlet.offsetX, Midlet.gameWidth);
         this.map.snowY[i] = this.midlet.randomRange(Midlet.offsetY, Midlet.gameHeight);
      }

      for(int i = 0; i <= 9; ++i) {
         inventory[i] = 0;
      }
      // Slot 7's countdown is cleared with the rest, so the speed that pickup 3 raised ends too.
      GlyphMetrics.actorSpeeds[0] = 8;

      try {
         // Releases the previous level's sheets before the new ones load. Any index error is
         // caught and printed.
         if (this.npcTypeCount > 0) {
            for(int i = 0; i < this.npcTypeCount; ++i) {
               this.npcSprites[i] = null;
               this.npcSpritesAlt[i] = null;
               // Only the types with an extra sheet have that slot to clear.
               if (hasExtraSheet(typeCache[i])) {
                  this.npcSpritesExtra[i] = null;
               }
            }
         }
      } catch (Exception e) {
         System.out.println("gluck!!");
      }

      try {
         // One slot per distinct type in each array. The third-sheet slot is filled only for types
         // where hasExtraSheet is true.
         this.npcSprites = new Image[cacheTypeCount];
         this.npcSpritesAlt = new Image[cacheTypeCount];
         this.npcSpritesExtra = new Image[cacheTypeCount];

         for(int i = 0; i < cacheTypeCount; ++i) {
            this.npcSprites[i] = Image.createImage("/images/npc" + typeCache[i] + ".png");
            this.npcSpritesAlt[i] = Image.createImage("/images/npc" + typeCache[i] + "_2.png");
            if (hasExtraSheet(typeCache[i])) {
               this.npcSpritesExtra[i] = Image.createImage("/images/npc" + typeCache[i] + "_3.png");
            }
         }
      } catch (Exception e) {
         System.out.println("gluck!!");
      }

      this.npcTypeCount = cacheTypeCount;
      if (Midlet.soundEnabled) {
         this.sound.play();
      }

      // Records the level as reached and saves settings, then freezes the game behind dialog 30
      // with the camera on the player and the level's message showing.
      Midlet.levelReached[level] = true;
      Midlet.saveSettings();
      this.transitioning = true;
      this.dialog.open(30);
      this.centerCamera(1, 0);
      this.showMessage(this.midlet.dialogStrings[1 + level]);
      this.resetInput();
   }

   // Types 3, 4 and 10 have a third sheet, npcN_3.png, for the states that drawActorRow draws.
   private static boolean hasExtraSheet(int type) {
      return type == 3 || type == 4 || type == 10;
   }

   /**
    * Converts tile coordinates to pixels so the feet rest on the top of row y: y 10 and height 28
    * give 112. An NPC whose isCrouched is true gets random loot from the level's range, and the
    * level's minimum is added to the threshold. Level 0's {2, 5} with three such NPCs gives a
    * threshold of 6.
    */
   private void spawnActor(int i, int type, int x, int y) {
      this.actors[i] = new Actor();
      this.actors[i].type = (byte)type;
      this.actors[i].hp = this.actors[i].maxHp();
      if (i != 1 && this.actors[i].isCrouched()) {
         this.actors[i].loot = (byte)this.midlet.randomRange(this.lootRanges[this.map.level][0], this.lootRanges[this.map.level][1]);
         this.levelThresholds[this.map.level] += this.lootRanges[this.map.level][0];
      }

      this.actors[i].x = x * 14;
      this.actors[i].y = y * 14 - this.actors[i].height();
   }

   /**
    * Pickups are stored in pixels, one tile per map cell.
    */
   private void spawnPickup(int x, int y, int type) {
      this.pickups.addElement(new Pickup(x * 14, y * 14, type));
   }

   /**
    * Returns whether the pickup was taken. Only health (type 0) can be refused, when hp is full.
    * Type 1 gives 100 ticks of damage immunity and type 2 one throwable. Type 3 gives speed 12 for
    * 80 ticks. Type 4 gives 80 ticks of stronger throws and at least one throwable. Type 5 starts
    * slot 6 and type 6 adds a life.
    */
   private boolean applyPickup(int i, int type) {
      boolean pickupSuccess = false;
      if (type == 0) {
         if (this.actors[i].hp < this.actors[i].maxHp()) {
            ++this.actors[i].hp;
            pickupSuccess = true;
         }
      } else if (type == 1) {
         inventory[8] = 100;
         pickupSuccess = true;
      } else if (type == 2) {
         pickupSuccess = addToInventory(1, 1);
      } else if (type == 3) {
         inventory[7] = 80;
         GlyphMetrics.actorSpeeds[0] = 12;
         pickupSuccess = true;
      } else if (type == 4) {
         inventory[9] = 80;
         if (inventory[1] == 0) {
            ++inventory[1];
         }

         pickupSuccess = true;
      } else {
         if (type == 5) {
            inventory[6] = 80;
         } else if (type == 6) {
            ++this.lives;
         }

         pickupSuccess = true;
      }

      // Points are scored only for a pickup that was taken, using that type's entry in
      // scoreValues.
      if (pickupSuccess) {
         bonusScore += this.scoreValues[type];
      }

      return pickupSuccess;
   }

   /**
    * Always reports success, so a type-2 pickup is always accepted.
    */
   private static boolean addToInventory(int inventoryIndex, int amount) {
      inventory[inventoryIndex] += amount;
      return true;
   }

   /**
    * Requires a living player, not cooling down, carrying at least the level's threshold of loot.
    * It then tests the player's horizontal center and feet against that level's exit area in
    * pixels. For level 0, center 500 and feet 130 qualify. Unknown levels never match.
    */
   private boolean isAtExit(int i) {
      if (this.actors[i].hp >= 1 && this.actors[i].cooldown <= 0 && this.actors[i].loot >= this.levelThresholds[this.map.level]) {
         if (this.map.level == 0) {
            if (this.actors[i].x + this.actors[i].width() / 2 > 490 && this.actors[i].y + this.actors[i].height() < 140) {
               return true;
            }
         } else if (this.map.level == 1) {
            if (this.actors[i].x + this.actors[i].width() / 2 > 630 && this.actors[i].y + this.actors[i].height() < 98) {
               return true;
            }
         } else if (this.map.level == 2) {
            if (this.actors[i].x + this.actors[i].width() / 2 > 504 && this.actors[i].y + this.actors[i].height() < 98) {
               return true;
            }
         } else if (this.map.level == 3) {
            if (this.actors[i].x + this.actors[i].width() / 2 > 910 && this.actors[i].y + this.actors[i].height() < 182 && this.actors[i].y + this.actors[i].height() > 112) {
               return true;
            }
         } else if (this.map.level == 4) {
            if (this.actors[i].x + this.actors[i].width() / 2 > 280 && this.actors[i].x + this.actors[i].width() / 2 < 322 && this.actors[i].y + this.actors[i].height() < 126) {
               return true;
            }
         } else if (this.map.level == 5) {
            if (this.actors[i].x + this.actors[i].width() / 2 > 224 && this.actors[i].x + this.actors[i].width() / 2 < 280 && this.actors[i].y + this.actors[i].height() < 112) {
               return true;
            }
         } else if (this.map.level == 6) {
            if (this.actors[i].x + this.actors[i].width() / 2 > 546 && this.actors[i].x + this.actors[i].width() / 2 < 588 && this.actors[i].y + this.actors[i].height() < 126) {
               return true;
            }
         } else if (this.map.level == 7 && this.actors[i].x + this.actors[i].width() / 2 > 182 && this.actors[i].x + this.actors[i].width() / 2 < 490 && this.actors[i].y + this.actors[i].height() < 350) {
            // the last level also needs the boss to be beaten
            for(int j = 1; j <= this.npcCount; ++j) {
               // Only the first type-10 actor decides the result. Without one, the exit stays
               // closed.
               if (this.actors[j].type == 10) {
                  if (this.actors[j].hp > 0) {
                     return false;
                  }

                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * The player takes no hit at all while slot 8 is active. Otherwise the target reacts: an actor
    * whose kind() is 1 gets state 7 or 8 (7 if crouched), pose 13 and a 10-tick cooldown. Any
    * other actor gets state 8 and pose 11, which update plays through. A fatal hit keeps hp at 1
    * in pose 12 so the death plays before removal. Each hit on a carrier also drops one crate.
    */
   private void attack(int target, int damage, boolean fromLeft) {
      if (target != 1 || inventory[8] <= 0) {
         if (target == 1) {
            this.shaking = true;
         }

         // Invulnerable actors lose no hp here. Type 10 also skips every reaction below. Any other
         // still gets the hit state and can drop loot.
         if (!this.actors[target].isInvulnerable()) {
            this.actors[target].hp -= damage;
         } else if (this.actors[target].type == 10) {
            return;
         }

         if (this.actors[target].kind() == 1) {
            if (this.actors[target].isCrouched()) {
               this.actors[target].state = 7;
            } else {
               this.actors[target].state = 8;
            }

            this.actors[target].pose = 13;
            this.actors[target].cooldown = 10;
         } else {
            this.actors[target].state = 8;
            this.actors[target].pose = 11;
            this.actors[target].cooldown = 1;
         }

         if (this.actors[target].hp <= 0) {
            this.actors[target].hp = 1;
            this.actors[target].cooldown = 2;
            this.actors[target].pose = 12;
            if (target == 1) {
               // Starts the 15-tick delay before the death dialog or game over.
               this.antiSantaTimer = 15;
            }

            this.projectiles.addElement(new Effect(this.actors[target].x + this.actors[target].width() / 2, this.actors[target].y + this.actors[target].height() - GlyphMetrics.actorHeights[this.actors[target].type] / 2, 1, true, -1));
         }

         if (this.actors[target].loot > 0) {
            --this.actors[target].loot;
            int roll;
            if (target != 1) {
               // An NPC's drop is random, but a high roll gives types 4, 5, 7 and 8 their own
               // crate type. Any other type rerolls.
               if ((roll = this.midlet.randomRange(0, 8)) > 4) {
                  if (this.actors[target].type == 4) {
                     roll = 6;
                  } else if (this.actors[target].type == 5) {
                     roll = 5;
                  } else if (this.actors[target].type == 7) {
                     roll = 8;
                  } else if (this.actors[target].type == 8) {
                     roll = 7;
                  } else {
                     roll = this.midlet.randomRange(0, 8);
                  }
               }
            } else {
               roll = this.midlet.randomRange(0, 8);
            }

            // The crate flies away from the attacker: fromLeft means the attacker was left of the
            // target, so the crate heads right.
            this.particles.addElement(new Particle(this.actors[target].x + GlyphMetrics.actorWidths[this.actors[target].type] / 2 - GlyphMetrics.crateWidths[0] / 2, this.actors[target].y + GlyphMetrics.actorHeights[this.actors[target].type] / 2, roll, fromLeft));
         }

      }
   }

   // A dropped crate that flies out of a hit actor and then falls until it lands.
   private final class Particle extends Pickup {
      /**
       * Cycles through the crate type's animation frames on every step.
       */
      public byte frame;
      /**
       * Becomes true once the launch arc ends; only then can moveActor collect the crate.
       */
      public boolean active;
      public boolean settled;
      /**
       * Position in the six-step launch arc taken from particleSteps; 6 means the crate is
       * falling.
       */
      private byte stepIndex;
      private boolean facingRight;

      Particle(int x, int y, int type, boolean facingRight) {
         super(x, y, type);
         this.active = false;
         this.settled = false;
         this.frame = 0;
         this.stepIndex = 0;
         this.facingRight = facingRight;
      }

      /**
       * Runs the arc first, then falls 7 px per step until the tile under the crate's bottom edge
       * + 7 is solid, then snaps onto it. A crate at the map's first or last column skips the arc.
       * A bottom at 136 gives 136 % 14 = 10, a 4 px snap to 140 and one more pixel, so 141.
       */
      public final void step() {
         if (!this.settled) {
            int tileX = (this.x + GlyphMetrics.crateWidths[this.type] / 2) / 14;
            int tileY = (this.y + GlyphMetrics.crateHeights[this.type] + 7) / 14;
            int blockY = (this.y + GlyphMetrics.crateHeights[this.type]) % 14;
            if (tileX == 0 || tileX == GameScreen.getMap(GameScreen.this).width - 1) {
               this.stepIndex = 6;
            }

            if (this.stepIndex <= 5) {
               if (this.facingRight) {
                  this.x += GlyphMetrics.particleSteps[this.stepIndex][0];
               } else {
                  this.x -= GlyphMetrics.particleSteps[this.stepIndex][0];
               }

               this.y += GlyphMetrics.particleSteps[this.stepIndex][1];
               ++this.stepIndex;
            } else {
               this.active = true;
               if (GameScreen.getMap(GameScreen.this).isBlocked(tileX, tileY)) {
                  if (blockY > 7) {
                     this.y += 14 - blockY;
                  } else {
                     this.y += 7;
                  }

                  this.settled = true;
                  ++this.y;
               } else {
                  this.y += 7;
               }
            }
         }

         ++this.frame;
         if (this.frame > GlyphMetrics.crateFrameCounts[this.type] - 1) {
            this.frame = 0;
         }

      }
   }

   /**
    * Draws one cell of the items sheet at screen coordinates; other classes reach it through
    * drawSpriteFor.
    */
   private void drawItemCell(Graphics g, int x, int y, int cell) {
      g.drawRegion(this.itemsImage, cell * Midlet.tileSize, 0, Midlet.tileSize, Midlet.tileSize, 0, x, y, 0);
   }

   public final void dispose() {
      this.map.clear();
   }

   /**
    * Drops the shared image references and asks for garbage collection. Failures are only printed
    * or ignored.
    */
   public final void releaseImages() {
      try {
         this.interfaceImage = null;
         this.messageImage = null;
         this.itemsImage = null;
         this.specialImage = null;
         this.crouchImage = null;
         this.changeImage = null;
         this.crateIcon = null;
         this.scoreIcon = null;
         this.scoreIconHi = null;

         for(int i = 0; i < 9; ++i) {
            this.crateImages[i] = null;
         }

         for(int i = 0; i < 7; ++i) {
            this.flashImages[i] = null;
         }
      } catch (Exception e) {
         System.out.println("Error in destroy images");
      }

      try {
         System.gc();
      } catch (Exception e) {
      }

   }

	/**
	 * Static accessors that give other classes, including the inner Particle, access to private
	 * state. Each setter returns the value it stored.
	 */
	public static LevelMap getMap (GameScreen o)
	{
		return o.map;
	}
	public static Midlet getMidlet(GameScreen o)
	{
		return o.midlet;
	}
	public static boolean setTransitioning(GameScreen o, boolean val)
	{
		return o.transitioning = val;
	}
	public static byte setMessageTimer(GameScreen o, byte val)
	{
		return o.messageTimer = val;
	}
	public static boolean setShaking(GameScreen o, boolean val)
	{
		return o.shaking = val;
	}
	public static byte setShakeTimer(GameScreen o, byte val)
	{
		return o.shakeTimer = val;
	}
	public static byte setSelectedItem(GameScreen o, byte val)
	{
		return o.selectedItem = val;
	}
	/**
	 * Returns the count before decrementing: with 3 lives it returns 3 and leaves 2.
	 */
	public static int decrementLives(GameScreen o)
	{
		return o.lives--;
	}
	public static void loadLevelFor(GameScreen gs, int level)
	{
		gs.loadLevel(level);
	}
	public static void triggerGameOverFor(GameScreen gs)
	{
		gs.triggerGameOver();
	}
	/**
	 * Returns the live array, so callers' changes affect exit checks and the HUD.
	 */
	public static int[] getLevelThresholds(GameScreen o){
		return o.levelThresholds;
	}
	public static int getLives(GameScreen gs)
	{
		return gs.lives;
	}
	public static void drawSpriteFor(GameScreen gs,Graphics g, int x,int y,int spriteIndex)
	{
		gs.drawItemCell(g,x,y,spriteIndex);
	}
}
