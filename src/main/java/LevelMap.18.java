class LevelMap {
   int state;
   int prevState;
   int kind;
   int pixelX;
   int posY;
   int frameIndex;
   int speed;
   int dx;
   int dy;
   int accX;
   int mode;
   int screenX;
   int screenY;
   private int extraTimer;
   int[] params;
   int[] bounds = new int[4];
   public static Particle[] pool = new Particle[1000];
   int[] bounds3;
   int baseY;
   Sprite sprite;
   Sprite bodySprite;
   int team;
   Animator renderer;
   LevelMap target;
   LevelMap leader;
   private static int nextId2 = 0;
   Particle animation;
   LevelMap target2;
   static int spawnCount3 = 0;
   public Particle currentFrame;
   public static int cooldown;
   static int counter = 0;
   public static int killCount = 0;
   public static int deathCount = 0;
   public static int spawnCount = 0;
   private int idleTicks = 0;
   private static int attackCooldown = 0;
   private static int fillC;
   private static int cameraY;
   private static int fillG;
   private static LevelMap[] units = new LevelMap[50];
   static LevelMap selectedUnit;
   static int[][] lookup;
   private void updateAi2() {
      if(!this.releaseNext()) {
         this.target2 = Game.pickTarget(this);
         this.highlightPreview();
         if(this.canAttackAnything()) {
            this.tryClaimObject();
         }

         // Per-update countdowns, held at zero rather than going negative. params[20] is the
         // attack cooldown that case 8 waits on.
         if(this.params[13] > 0) {
            --this.params[13];
         }

         if(this.params[19] > 0) {
            --this.params[19];
         }

         if(this.params[23] > 0) {
            --this.params[23];
         }

         if(this.params[20] > 0) {
            --this.params[20];
         }

         if(this.params[35] > 0) {
            --this.params[35];
         }

         // Checked after the decrement, so the frame is reset on the same update params[19]
         // reaches zero.
         if(!(this.params[19] > 0)) {
            this.resetAnimFrame();
         }

         Particle node;
         // States 36 and 37 are excluded so a unit already walking to a node is not redirected
         // again every update. params[16] is reset to -1 when that walk completes.
         if(!this.isBuilding() && !this.isFrozen() && this.state != 9 && this.state != 10 && this.state != 11 && this.state != 28 && this.state != 0 && this.state != 3 && this.state != 36 && this.state != 37 && this.state != 20 && this.state != 54 && this.state != 62 && (node = this.findNode(this.params[16])) != null && (node.kind == 12 || node.kind == 4)) {
            this.currentFrame = node;
            if(this.currentFrame != null) {
               this.currentFrame.refresh();
            }

            this.setMode(36);
         }

         // Frozen units are removed once the params[35] countdown (320 after entering mode 48 or
         // 49) runs out. destroy() does not end this call, so the switch below still runs for this
         // unit.
         if(this.isFrozen() && this.state != 0 && this.params[35] <= 0) {
            Game.releaseUnit(this);
            this.destroy();
         }

         switch(this.state) {
         case 0:
            // params[17] picks the opening mode. Values other than 0 and 1 leave the unit in state
            // 0.
            if(this.params[17] == 1) {
               if(this.isDisabled()) {
                  this.setMode(29);
               } else if(this.isCharging() ^ true && !this.isFrozen()) {
                  this.setMode(1);
               } else {
                  this.params[35] = 320;
                  this.setMode(48);
               }
            } else if(this.params[17] == 0) {
               if(this.isFrozen()) {
                  this.params[35] = 320;
                  this.setMode(49);
               } else {
                  this.setMode(2);
               }
            }

            if(this.params[5] > 0) {
               this.renderer = new Animator();
               this.renderer.setAnimation(Animator.animationFor(this.params[5]));
               this.renderer.play();
               // Set to -1 so the animation starts only once.
               this.params[5] = -1;
               this.releaseNext();
            }
            break;
         case 1:
         case 29:
         case 49:
            if(this.shouldRetreat()) {
               if(this.isDisabled()) {
                  this.setMode(30);
               } else if(this.isCharging()) {
                  this.setMode(50);
               } else if(this.isFrozen()) {
                  this.setMode(65);
               } else {
                  this.setMode(3);
               }
            } else if(this.isCharging() ^ true && Game.randomInt(0, 100) < 5) {
               if(this.isDisabled()) {
                  this.setMode(26);
               } else if(this.isFrozen()) {
                  this.setMode(65);
               } else {
                  this.setMode(4);
               }
            }
            break;
         case 2:
            if(this.sprite.getCurrentAnim() != this.params[0]) {
               this.setTile(this.params[0], -1);
            }

            if(this.shouldRetreat()) {
               if(this.isDisabled()) {
                  this.setMode(30);
               } else if(this.isCharging()) {
                  this.setMode(50);
               } else {
                  this.setMode(3);
               }
            }
            break;
         case 3:
         case 30:
            if(!this.isFrozen()) {
               this.moveTo(Game.playerUnit);
            }

            // params[22] delays the decision below by that many updates.
            if(this.params[22] > 0) {
               --this.params[22];
            } else if(this.isDisabled()) {
               this.setMode(35);
            } else if(!this.isDead() && !this.hasMoveOrder() && !this.isRetreating()) {
               if(this.isCharging()) {
                  this.setMode(50);
               } else if(this.isFrozen()) {
                  Particle frameNode;
                  if((frameNode = this.findNode(this.params[16])) != null && frameNode.kind == 12) {
                     this.currentFrame = frameNode;
                     if(this.currentFrame != null) {
                        this.currentFrame.refresh();
                     }

                     this.setMode(37);
                  }
               } else {
                  this.setMode(5);
               }
            } else {
               this.setMode(6);
            }
            break;
         case 4:
         case 26:
         case 65:
            if(this.shouldRetreat()) {
               if(this.isDisabled()) {
                  this.setMode(30);
               } else if(this.isFrozen()) {
                  this.setMode(66);
               } else {
                  this.setMode(3);
               }
            } else {
               // A new diagonal step is picked when either component is zero. Both components have
               // magnitude getAttackRange() with random signs. A collision zeroes them so the next
               // update picks again.
               if(this.dx == 0 || this.dy == 0) {
                  int step = this.getAttackRange();
                  this.dx = (Game.coinFlip()?1:-1) * step;
                  this.dy = (Game.coinFlip()?1:-1) * step;
               }

               this.updateFacing(this.pixelX + this.dx, this.posY + this.dy);
               if(this.moveWithCollision()) {
                  this.dx = 0;
                  this.dy = 0;
               }

               // A 2% roll per update ends wandering, about 50 updates on average.
               if(Game.randomInt(0, 100) < 2) {
                  if(this.isDisabled()) {
                     this.setMode(29);
                  } else if(this.isFrozen()) {
                     this.setMode(49);
                  } else {
                     this.setMode(1);
                  }
               }
            }
            break;
         case 5:
         case 35:
         case 51:
            if(this.isInDanger() && (!this.hasClearPath(this.pixelX, this.posY, this.target2.pixelX, this.target2.posY) || !this.isCloser(this, this.target2, true))) {
               if(this.isDisabled()) {
                  this.setMode(46);
               } else if(this.isCharging()) {
                  this.setMode(52);
               } else {
                  this.setMode(45);
               }
            } else if(this.hasMoveOrder()) {
               // params[33]/params[34] hold a locked destination. Both must be positive to count,
               // and -1 marks none.
               if(this.params[33] > 0 && this.params[34] > 0) {
                  this.updateFacing(this.params[33], this.params[34]);
                  this.stepToward(this.params[33], this.params[34], this.getAttackRange(), 1536);
                  // Arrival within grid distance 6 of the locked point clears it and starts the
                  // attack mode.
                  if(Game.gridDistance(this.params[33], this.params[34], this.pixelX, this.posY) <= 6) {
                     this.params[33] = -1;
                     this.params[34] = -1;
                     this.setMode(7);
                  }
               } else {
                  this.moveTo(this.target2);
                  this.tryStep(this.target2.pixelX, this.target2.posY, this.getAttackRange());
               }

               if(Game.distanceBetween(this.target2, this) <= 32 && this.isCloser(this, this.target2, true)) {
                  this.params[33] = -1;
                  this.params[34] = -1;
                  this.setMode(7);
               } else if(!(this.params[33] > 0 && this.params[34] > 0) && Game.distanceBetween(this.target2, this) <= 64 && this.isSameSpeed(this, this.target2)) {
                  this.params[33] = this.target2.pixelX;
                  this.params[34] = this.target2.posY;
               }
            } else {
               this.moveTo(this.target2);
               this.tryStep(this.target2.pixelX, this.target2.posY, this.getAttackRange());
               if(Game.distanceBetween(this.target2, this) <= 32 && this.isCloser(this, this.target2, true)) {
                  if(this.isDisabled()) {
                     this.setMode(27);
                  } else if(this.isCharging()) {
                     this.setMode(53);
                  } else {
                     this.setMode(7);
                  }
               }
            }
            break;
         case 6:
         case 50:
            if(this.sprite.isFinished()) {
               // A shared static value, set for all units whenever any unit finishes this
               // animation.
               spawnCount3 = 64;
               if(this.isDisabled()) {
                  this.setMode(35);
               } else if(this.isCharging()) {
                  this.setMode(51);
               } else {
                  this.setMode(5);
               }
            }
            break;
         case 7:
         case 27:
            // Bounds must be refreshed before the blocked check reads bounds3.
            this.updateBounds(2);
            if(!Game.isBlocked(this.bounds3) && Game.distanceBetween(this, this.target2) <= 32 && this.isCloser(this, this.target2, true)) {
               if(this.isRetreating() && !Game.playerUnit.isNoSlot()) {
                  Game.playerUnit.changeState(10);
               } else {
                  int damage = this.getCooldownTime();
                  if(this.isStanding2() && this.target2 == Game.playerUnit && Game.playerUnit.canAttackNow() && Game.playerUnit.canBeHit(8) && Game.randomInt(0, 100) < 50 && !this.isFacingRight() && (this.target == null || this.target.kind != 104 || this.target.params[2] != 11)) {
                     this.interact(this.target2, damage, 8, 0, 0, 8);
                     this.moveTo(Game.playerUnit);
                     this.setMode(21);
                     Game.playerUnit.faceTarget(this);
                     Game.playerUnit.changeState(14);
                     Game.playerUnit.lastHitter = this;
                     // Leaving here skips the cooldown reset and the finished-animation check for
                     // this update.
                     break;
                  }

                  this.interact(this.target2, damage, 8, 0, 0, 8);
                  // Damage mapped back from the player is applied to this unit. If params[2] ends
                  // at zero or below, the cooldown and mode change are skipped.
                  int reflected = Game.playerUnit.mapTypeToSprite(damage);
                  if(this.target2 == Game.playerUnit && reflected > 0) {
                     this.damageUnit(reflected, 17, -1);
                     if(this.params[2] <= 0) {
                        break;
                     }
                  }
               }

               // Restarts the cooldown that case 8 counts down before returning to mode 1.
               this.params[20] = this.params[21];
            }

            if(this.sprite.isFinished()) {
               if(this.isDisabled()) {
                  this.setMode(29);
               } else {
                  this.setMode(8);
               }
            }
            break;
         case 8:
            if(this.params[20] <= 0) {
               this.setMode(1);
            }
            break;
         case 9:
         case 10:
         case 11:
         case 28:
            if(this.sprite.isFinished()) {
               if(this.isDisabled()) {
                  this.setMode(35);
               } else {
                  this.setMode(5);
               }
            }
            break;
         case 12:
            if(this.steerTo(32)) {
               this.setMode(15);
            }
            break;
         case 13:
         case 14:
         case 15:
         case 16:
         case 31:
         case 32:
         case 34:
         case 55:
         case 56:
         case 58:
         case 59:
         case 63:
            // Short-circuit order matters: transferTo runs only when params[14] is set, the
            // params[18] percent roll passes and no held input blocks it. A failed transfer keeps
            // params[14] and is retried next update.
            if(this.params[14] < 0 || Game.randomInt(0, 100) >= this.params[18] || (Game.inputMode == 6 || Game.inputMode == 3) && Game.isHeld() || this.transferTo(this.params[14], true)) {
               this.params[14] = -1;
            }

            if(this.sprite.isFinished()) {
               Game.removeUnit(this);
               Game.refreshUnits();
               if(selectedUnit != null) {
                  selectedUnit.onSelected(this);
               }

               this.setDepth(this.baseY - 1);
               // States without an entry below (15, 16, 31, 34, 55) go to 19.
               byte nextState = 19;
               switch(this.state) {
               case 13:
                  nextState = 17;
                  break;
               case 14:
                  nextState = 18;
                  break;
               case 32:
                  nextState = 33;
                  break;
               case 56:
                  nextState = 57;
                  break;
               case 58:
                  nextState = 60;
                  break;
               case 59:
                  nextState = 61;
                  break;
               case 63:
                  nextState = 64;
               }

               this.setMode(nextState);
            }
            break;
         case 17:
         case 18:
         case 19:
         case 33:
         case 57:
         case 60:
         case 61:
         case 64:
            // Pre-decrement: a unit entering with params[24] of 1 is cleared on its first update
            // here.
            if(--this.params[24] <= 0) {
               clearUnit(this);
               if(this.isFrozen()) {
                  Game.releaseUnit(this);
               }

               this.destroy();
            }
            break;
         case 20:
            this.updateTarget();
            // Bit 29 (536870912) keeps the unit in state 20. Once it clears, the previous state
            // resumes.
            if(!this.hasFlag(536870912)) {
               this.setMode(this.prevState);
            }
            break;
         case 21:
            Game.playerUnit.lastHitter = this;
            if(!this.isFacingRight() && ((LevelMap)Game.playerUnit).state != 15) {
               Game.playerUnit.changeState(15);
            }
            break;
         case 22:
            if(this.steerTo(256)) {
               this.setMode(1);
            }
            break;
         case 23:
            for(int i = 0; i < Game.unitCount; ++i) {
               LevelMap other;
               // Nearby kind 1 units of another team that are not already in states 23 to 25 are
               // given this unit as their target.
               if((other = Game.allUnits[i]).kind == 1 && !this.isDepleted(other) && other.team != this.team && !other.isDisabled() && other.state != 23 && other.state != 24 && other.state != 25 && this.intersectsWith(other, 1) && !other.isCharging() && !other.isFrozen()) {
                  other.assignTarget(this);
               }
            }

            if(this.steerTo(256)) {
               this.setMode(24);
            }
            break;
         case 24:
            if(this.sprite.isFinished()) {
               this.setMode(25);
            }
            break;
         case 25:
            this.updateTarget();
            if(this.sprite.isFinished()) {
               this.setMode(1);
            }
            break;
         case 36:
         case 37:
            int moveSpeed = this.getAttackRange();
            if(this.currentFrame != null) {
               this.updateFacing(this.currentFrame.mapX, this.currentFrame.mapY);
               if(this.isFrozen()) {
                  this.params[5] = this.currentFrame.animId;
                  // Shifting left by 8 converts to the same fixed-point scale as positions
                  // (facingDir 3 gives 768).
                  moveSpeed = this.currentFrame.facingDir << 8;
               }
            }

            // A result of 1 means the path is finished. A pending params[5] animation then plays
            // once and is cleared to -1.
            if(this.advancePath(moveSpeed, GameCanvas.threshold) == 1) {
               if(this.isCharging()) {
                  this.setMode(49);
               } else if(this.isFrozen()) {
                  Game.releaseUnit(this);
                  this.destroy();
               } else {
                  this.setMode(1);
               }

               if(this.params[5] > 0) {
                  this.renderer = new Animator();
                  this.renderer.setAnimation(Animator.animationFor(this.params[5]));
                  this.renderer.play();
                  this.params[5] = -1;
                  this.releaseNext();
               }

               this.params[16] = -1;
            }
            break;
         case 38:
            if(this.sprite.isFinished()) {
               this.setMode(39);
            }
            break;
         case 39:
            // The counter runs up to and including params[30], so the last sweep uses the full
            // scale. params[30] must be nonzero here.
            if(this.params[29] <= this.params[30]) {
               GameCanvas.drawSweep(Game.toPixelX(this.params[25]), Game.toPixelY(this.params[26]), Game.toPixelX(this.params[27]), Game.toPixelY(this.params[28]), Game.toPixelX(this.params[27]), Game.toPixelY(this.params[28]), this.params[29] * GameCanvas.scale / this.params[30]);
               this.screenX = GameCanvas.resultX;
               this.screenY = GameCanvas.resultY;
               this.restoreOffset();
               ++this.params[29];
            } else {
               int floorTile;
               // Positions carry 8 fractional bits, so >> 8 gives the tile (pixelX 1280 is tile
               // 5).
               if((floorTile = Game.tileAt(this.pixelX >> 8, this.posY >> 8)) == 1) {
                  this.clearFlag(512);
                  this.setDepth(20);
               }

               this.setMode(40);
            }
            break;
         case 40:
            this.updateTarget();
            if(this.sprite.isFinished()) {
               // When params[37] is nonzero and the span from params[26] to params[28] exceeds it,
               // the unit takes 9999 damage instead of recovering.
               if(this.params[37] != 0 && this.params[28] - this.params[26] > this.params[37]) {
                  this.damageUnit(9999, 17, -1);
               } else {
                  this.setMode(25);
               }
            }
            break;
         case 41:
            if(this.sprite.isFinished()) {
               this.setMode(42);
            }
            break;
         case 42:
            if(this.dx == 0 || this.dy == 0) {
               int step = this.getAttackRange();
               this.dx = 0;
               this.dy = -step;
            }

            this.updateFacing(this.pixelX + this.dx, this.posY + this.dy);
            // The tile is sampled at the position ahead before integrate() moves the unit.
            // Reaching tile 12 stops the movement.
            int aheadTile = Game.tileAt(this.pixelX + this.dx >> 8, this.posY + this.dy >> 8);
            this.integrate();
            if(aheadTile == 12) {
               this.dx = 0;
               this.dy = 0;
               this.setFlag(512);
               this.setDepth(70);
               this.setMode(43);
            }
            break;
         case 43:
            if(this.sprite.isFinished()) {
               this.setMode(25);
            }
            break;
         case 45:
         case 46:
         case 52:
            if(this.isSameSpeed(this, this.target2) && this.hasClearPath(this.pixelX, this.posY, this.target2.pixelX, this.target2.posY)) {
               this.animation = null;
               if(this.isDisabled()) {
                  this.setMode(35);
               } else if(this.isCharging()) {
                  this.setMode(51);
               } else {
                  this.setMode(5);
               }
            } else if(this.animation != null) {
               // The route type is saved here and written onto whichever waypoint is current at
               // the end, so the walking direction carries over to the new node.
               int routeType = this.animation.routeType;
               // Within about 50 units (squared distance 2560) the unit advances to the next
               // waypoint; farther away it keeps stepping toward the current one.
               nodeSearch: {
                  if(Game.lengthSquared(this.pixelX - this.animation.mapX, this.posY - this.animation.mapY) <= 2560) {
                     // walk the waypoint chain; a chain that runs out drops the route
                     noRoute: {
                        if(this.animation.routeType == 2) {
                           this.animation = this.findNode(this.animation.nextIndex);
                           Particle waypoint;
                           // A kind 6 node ends the scan at once, leaving it as the current
                           // waypoint.
                           if((waypoint = this.animation) != null && waypoint.kind != 6) {
                              while(waypoint != null) {
                                 if((waypoint = this.findNode(waypoint.nextIndex)) == null) {
                                    break noRoute;
                                 }

                                 if(this.target2.hasClearPath(this.target2.pixelX, this.target2.posY, waypoint.mapX, waypoint.mapY)) {
                                    break;
                                 }

                                 if(this.hasClearPath(this.pixelX, this.posY, waypoint.mapX, waypoint.mapY)) {
                                    this.animation = waypoint;
                                 }
                              }
                           }

                           break nodeSearch;
                        }

                        if(this.animation.routeType == 1) {
                           this.animation = this.findNode(this.animation.prevIndex);
                           Particle waypoint;
                           if((waypoint = this.animation) != null && waypoint.kind != 6) {
                              while(waypoint != null) {
                                 if((waypoint = this.findNode(waypoint.prevIndex)) == null) {
                                    break noRoute;
                                 }

                                 if(this.target2.hasClearPath(this.target2.pixelX, this.target2.posY, waypoint.mapX, waypoint.mapY)) {
                                    break;
                                 }

                                 if(this.hasClearPath(this.pixelX, this.posY, waypoint.mapX, waypoint.mapY)) {
                                    this.animation = waypoint;
                                 }
                              }
                           }

                           break nodeSearch;
                        }
                     }

                     this.animation = null;
                  }
               }

               if(this.animation != null) {
                  this.animation.routeType = routeType;
                  this.updateFacing(this.animation.mapX, this.animation.mapY);
                  this.stepToward(this.animation.mapX, this.animation.mapY, this.getAttackRange(), 0);
               }
            } else {
               this.handleRun();
            }
            break;
         case 48:
            if(this.sprite.isFinished()) {
               this.setMode(49);
            }
            break;
         case 53:
            if(this.sprite.isFinished()) {
               this.setMode(54);
            }
            break;
         case 54:
            // Area damage applies only while the sprite index is 0 and the unit is not frozen.
            if(this.getSpriteIndex() == 0 && !this.isFrozen()) {
               for(int i = 0; i < Game.otherCount; ++i) {
                  LevelMap other;
                  if((other = Game.otherUnits[i]) != null && other != this && (this.isMobileType(other.kind) || other.kind == 0 || other.kind == 39 || other.kind == 11) && Game.distanceBetween(this, other) <= 60 && this.isSameSpeed(this, other)) {
                     // Units other than kind 0 take 30% (100 becomes 30). Kind 39 is hit only when
                     // mounted.
                     int damage = this.getCooldownTime();
                     if(other.kind != 0) {
                        damage = damage * 3 / 10;
                     }

                     if(other == Game.playerUnit) {
                        this.interact(other, damage, 16, 0, 0, -1);
                     } else if(other.kind != 39 || other.isMounted()) {
                        this.interact(other, damage, 2, 0, 0, 8);
                     }

                     Game.spawnEffect(4, 4, 16);
                  }
               }

               // The player is tested separately from the otherUnits scan, within the same 60-unit
               // radius.
               if(Game.distanceBetween(this, Game.playerUnit) <= 60 && this.isSameSpeed(this, Game.playerUnit)) {
                  this.interact(Game.playerUnit, this.getCooldownTime(), 16, 0, 0, -1);
               }
            }

            if(this.sprite.isFinished()) {
               this.setMode(55);
            }
            break;
         case 62:
            this.integrate();
            // Reaching within 10 units of the target applies 9999 damage to this unit.
            if(this.target != null && Game.distanceBetween(this, this.target) < 10) {
               this.setDepth(9);
               this.damageUnit(9999, 17, -1);
            }
            break;
         case 66:
            if(this.dx == 0 && this.dy == 0) {
               int direction = this.quadrantOf(this.pixelX - Game.playerUnit.pixelX, this.posY - ((LevelMap)Game.playerUnit).posY);
               if(!this.isBlockedAt(direction)) {
                  for(int offset = 1; offset <= 3; ++offset) {
                     int sign = Game.coinFlip()?1:-1;
                     if(this.isBlockedAt(direction - sign * offset) || this.isBlockedAt(direction + sign * offset)) {
                        break;
                     }
                  }
               }

               this.params[36] = this.params[6];
            }

            this.updateFacing(this.pixelX + this.dx, this.posY + this.dy);
            if(!this.isWalkable(this.pixelX + this.dx, this.posY + this.dy)) {
               this.dx = 0;
               this.dy = 0;
            } else {
               this.integrate();
            }
         }

         // The player's nearestEnemy slot is claimed only if this unit is closer than the current
         // holder. A unit that no longer qualifies gives the slot up.
         if(!this.isBuilding() && this.isSameSpeed(this, Game.playerUnit) && this.isDisabled() && !Game.playerUnit.isRiding() && Game.playerUnit.isInReach(this) && Game.distanceBetween(this, Game.playerUnit) <= 30) {
            int distance = Game.distanceBetween(this, Game.playerUnit);
            // With no other holder, any distance within 30 wins.
            int nearest = Integer.MAX_VALUE;
            if(Game.playerUnit.nearestEnemy != null && Game.playerUnit.nearestEnemy != this) {
               nearest = Game.distanceBetween(Game.playerUnit.nearestEnemy, Game.playerUnit);
            }

            if(distance < nearest) {
               Game.playerUnit.nearestEnemy = this;
            }
         } else if(Game.playerUnit.nearestEnemy == this) {
            Game.playerUnit.nearestEnemy = null;
         }

         if(Game.playerUnit.nearestEnemy == this && ((LevelMap)Game.playerUnit).state != 43) {
            this.showCursor(116);
         }

         this.handleClick();
      }
   }

}
