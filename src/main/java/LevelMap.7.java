/**
 * Game object whose type selects its behaviour in update(). Positions are fixed point with 8
 * fraction bits (value >> 8 gives whole units). Boxes in bounds and the related arrays are stored
 * as x0, y0, x1, y1.
 */
class LevelMap {
  int state;
  int prevState;
  int type;
  int posX;
  int posY;
  int speed;
  int health;
  int dx;
  int accX;
  int mode;
  int screenX;
  int screenY;
  private int delay;
  int flags;
  int[] params;
  int[] bounds = new int[4];
  int[] bounds2;
  int[] altBounds;
  public static Particle[] pool = new Particle[1000];
  int radius;
  private static int nextId;
  Sprite animation2;
  Sprite bodySprite;
  Sprite effectSprite;
  Sprite attackAnim;
  LevelCursor animation3;
  int team;
  LevelMap target;
  LevelMap leader;
  LevelMap follower;
  private static int[] colorTable = new int[4];
  private static int frameCounter;
  LevelMap target2;
  static int spawnCount3 = 0;
  private int[] bubbleData;
  public static int cooldown;
  static int counter = 0;
  static int counterY = 0;
  public static int deathCount = 0;
  private static int charging = 0;
  private int idleTicks = 0;
  private static int attackCooldown = 0;
  private static int cameraX;
  private static int fillG;
  private static int fillH;
  private static int fillI;
  private static int defaultSize = 32;
  private static int maxDistance = 10000;
  private static int[] indexBuffer = new int[20];

  /**
   * Per-tick update. Sprites always advance first. When onlyIfSelectable is true, type logic runs
   * only for selectable objects; flag 64 skips it entirely.
   */
  void update(boolean onlyIfSelectable) {
    this.syncSprite();
    int delta = GameCanvas.deltaTime;
    // Integer division: a delta smaller than speedDivisor becomes 0, and the sprites do not
    // advance that tick.
    if (Game.slowMode) {
      delta /= Game.speedDivisor;
    }

    // Flag 536870912 (bit 29) freezes animation2 only; the other sprites still advance.
    if (!this.hasFlag(536870912) && this.animation2 != null) {
      this.animation2.advance(delta);
    }

    if (this.bodySprite != null) {
      this.bodySprite.advance(delta);
    }

    if (this.effectSprite != null) {
      this.effectSprite.advance(delta);
    }

    if (this.attackAnim != null) {
      this.attackAnim.advance(delta);
    }

    // while a cutscene runs, objects with flag 4 are frozen (except types 103, 33 and 14)
    if (Game.cutscene == null || !Game.cutscene.isActive() || this.type == 103 || this.type == 33 || this.type == 14 || (this.flags & 4) == 0) {
      if (this.animation3 != null) {
        this.animation3.update();
        if (!this.animation3.isReady()) {
          this.animation3 = null;
        }
      }

      if (!onlyIfSelectable || this.isSelectable2()) {
        if (!this.hasFlag(64)) {
          switch (this.type) {
            case -1:
              this.destroy();
              return;
            case 1:
              this.updateAi2();
              return;
            case 2:
              // projectile; params[0] is its kind
              switch (this.params[0]) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                  // Kind 2 is not listed, so a projectile of kind 2 gets no state handling at all.
                  switch (this.state) {
                    case 0:
                      if (this.params[0] == 7) {
                        // thrown along a curve: start, control point and end
                        this.params[24] = this.params[1] << 8;
                        this.params[25] = this.params[2] << 8;
                        if (this.target2 != null) {
                          this.params[5] = this.target2.posX + (this.params[24] > this.target2.posX ? -2560 : 2560);
                          this.params[6] = ((LevelMap)this.target2).posY - 2560;
                        } else {
                          this.params[5] = Game.player.posX + (this.params[24] > Game.player.posX ? -2560 : 2560);
                          this.params[6] = ((LevelMap)Game.player).posY - 2560;
                        }

                        this.params[28] = Game.pointDistance(this.params[24], this.params[25], this.params[5], this.params[6]);
                        this.params[29] = 15;
                        this.params[26] = (this.params[24] + this.params[5]) / 2;
                        this.params[27] = (this.params[25] < this.params[6] ? this.params[25] : this.params[6]) - 2560;
                      } else {
                        this.params[5] = this.posX;
                        this.params[6] = this.posY;
                      }

                      this.state = 1;
                      // One step of params[12] and params[13] is applied before the first move.
                      // State 1 applies the same step again on every tick.
                      this.params[10] += this.params[12] / Game.speedDivisor;
                      this.params[11] += this.params[13] / Game.speedDivisor;
                      break;
                    case 1: {
                      // The shot is destroyed when its flag 1024 does not match the current world.
                      // The rest of state 1 still runs in this tick.
                      if (Game.isAltWorld() && !this.hasFlag(1024) || !Game.isAltWorld() && this.hasFlag(1024)) {
                        this.destroy();
                      }

                      // Kind 24 is not stopped by this chain. After integrate() it also runs the
                      // generic movement and off-screen checks below.
                      if (this.params[0] == 24) {
                        this.dx = 1280;
                        this.integrate();
                      } else if (this.params[0] == 7) {
                        int startX = Game.toScreenX(this.params[24]);
                        int startY = Game.toScreenY(this.params[25]);
                        int controlX = Game.toScreenX(this.params[26]);
                        int controlY = Game.toScreenY(this.params[27]);
                        int endX = Game.toScreenX(this.params[5]);
                        int endY = Game.toScreenY(this.params[6]);
                        // The curve parameter is progress (params[29]) over total distance
                        // (params[28]), scaled by curveScale. For example, with a distance of 150
                        // and a step of 15, the curve is fully traversed after 10 ticks.
                        // params[28] is the divisor, so the start and landing point must not
                        // coincide.
                        GameCanvas.evalCurve(startX, startY, controlX, controlY, endX, endY, this.params[29] * GameCanvas.curveScale / this.params[28]);
                        this.screenX = GameCanvas.curveX;
                        this.screenY = GameCanvas.curveY;
                        this.restoreOffset();
                        this.params[29] += 15;
                        // Landing needs both closeness (within 15) and being at or below the
                        // landing y, so a shot that passes near the end while still rising keeps
                        // flying.
                        if (Game.pointDistance(this.posX, this.posY, this.params[5], this.params[6]) <= 15 && this.posY >= this.params[6]) {
                          // Only a follower of type 20 leads to state 2 and its landing effect.
                          // Any other follower destroys the shot with no effect.
                          if (this.follower != null && this.follower.type == 20) {
                            this.state = 2;
                            break;
                          }

                          this.destroy();
                        }
                        break;
                      }

                      // Kinds 17, 18, 21, 11, 1, 28 and 29 are exempt. All other kinds end when
                      // they leave the area around the view bounds, with a margin of 20 units.
                      // params[19] = 0 selects the splash branch of state 2.
                      if (this.params[0] != 17 && this.params[0] != 18 && this.params[0] != 21 && this.params[0] != 11 && this.params[0] != 1 && this.params[0] != 28 && this.params[0] != 29 && !Game.isInside(this.posX, this.posY, Game.viewBounds[0] - 5120, Game.viewBounds[1] - 5120, Game.viewBounds[2] + 5120, Game.viewBounds[3] - 5120)) {
                        this.params[19] = 0;
                        if (this.params[0] == 23) {
                          // Kind 23 is pinned to the view edge in its direction of travel;
                          // params[1] is compared in whole units. params[19] = 1 suppresses every
                          // landing spawn.
                          if (this.params[1] < this.posX >> 8) {
                            this.posX = Game.viewBounds[2];
                          } else {
                            this.posX = Game.viewBounds[0];
                          }

                          this.params[19] = 1;
                        }

                        this.state = 2;
                        break;
                      }

                      this.posX += this.params[3] / Game.speedDivisor;
                      this.posY += this.params[4] / Game.speedDivisor;
                      this.params[10] += this.params[12] / Game.speedDivisor;
                      this.params[11] += this.params[13] / Game.speedDivisor;
                      this.params[8] += this.params[12] / Game.speedDivisor;
                      this.params[9] += this.params[13] / Game.speedDivisor;
                      this.speed -= 256 / Game.speedDivisor;
                      int distance;
                      // The tracked point in params[5] and params[6] follows the shot only while
                      // the two are more than 70 apart, so it lags behind rather than sitting on
                      // the shot.
                      if ((distance = Game.pointDistance(this.posX, this.posY, this.params[5], this.params[6])) > 70) {
                        this.params[5] += this.params[3] / Game.speedDivisor;
                        this.params[6] += this.params[4] / Game.speedDivisor;
                      }

                      // Kind 12 flies until its distance from the origin reaches the reach of the
                      // player's target. It then snaps onto that target and ends.
                      if (this.params[0] == 12) {
                        int targetX = 0;
                        int targetY = 0;
                        int reach = 0;
                        distance = Game.pointDistance(this.params[1] << 8, this.params[2] << 8, this.posX, this.posY);
                        if (Game.player.fireBullets()) {
                          reach = Game.player.target.params[4];
                          targetX = Game.player.target.posX;
                          targetY = ((LevelMap)Game.player.target).posY;
                        }

                        if (distance >= reach) {
                          this.posX = targetX;
                          this.posY = targetY;
                          this.params[19] = 0;
                          this.state = 2;
                        }
                      } else if (this.params[0] != 15 && this.params[0] != 17 && this.params[0] != 18) {
                        if (this.params[0] == 22) {
                          // Kind 22 ends once it is more than 106 from its origin.
                          if ((distance = Game.pointDistance(this.params[1] << 8, this.params[2] << 8, this.posX, this.posY)) > 106) {
                            this.params[19] = 0;
                            this.state = 2;
                          }
                        } else if (this.params[0] == 24 && this.posY <= this.params[18]) {
                          this.state = 2;
                          this.posY = this.params[18];
                        }
                      } else if (this.posY >= this.params[18]) {
                        this.state = 2;
                        this.posX = this.params[17];
                        this.posY = this.params[18];
                      }
                      break;
                    }
                    case 2:
                      // With flag 65536 set, the object stays in state 2 without being destroyed
                      // or spawning landing effects.
                      if ((this.flags & 65536) == 0) {
                        // destroy() is called before the landing effects. posX and posY are still
                        // read afterwards to place them.
                        this.destroy();
                        switch (this.params[0]) {
                          case 0:
                          case 1:
                          case 6:
                          case 8:
                          case 9:
                          case 10:
                          case 13:
                          case 14:
                          case 16:
                          case 20:
                          case 25:
                            // params[19] picks the landing effect: 0 gives a splash, only for
                            // surface kind 2 or a kind accepted by isKindThree; 2 and 3 give the
                            // two type 11 effects; 1 gives nothing.
                            if (this.params[19] == 0) {
                              if (this.params[15] == 2 || this.isKindThree(this.params[15])) {
                                LevelMap splash = Game.spawn(this.posX, this.posY, 22, 0);
                                if (this.hasFlag(1024)) {
                                  splash.setFlag(1024);
                                }
                              }
                            } else if (this.params[19] == 2) {
                              Game.spawn(this.posX, this.posY, 11, 17);
                            } else if (this.params[19] == 3) {
                              Game.spawn(this.posX, this.posY, 11, 24);
                            }
                            break;
                          case 3:
                          case 4:
                          case 5: {
                            int variant = 0;
                            // Kinds 4 and 5 use variant 3 and frame 4; kind 3 uses variant 0 and
                            // frame 1. Only kind 5 sets params[11] to 1; the others set 4.
                            if (this.params[0] == 4 || this.params[0] == 5) {
                              variant = 3;
                            }

                            LevelMap spawned = Game.spawn(this.posX, this.posY, 28, variant);
                            TextRenderer renderer = Game.renderers[28];
                            int frame = 1;
                            if (this.params[0] == 4 || this.params[0] == 5) {
                              frame = 4;
                            }

                            spawned.bodySprite = spawned.ensureSprite(renderer, spawned.bodySprite, frame, -1);
                            spawned.params[3] = 100;
                            // A spawned object whose sprite has 12 frames gets flag 512 and depth
                            // 70.
                            if (spawned.getFrameCount2() == 12) {
                              spawned.setFlag(512);
                              spawned.setDepth(70);
                            }

                            if (this.overlapsRect(3)) {
                              Game.shakeScreen(10, 10, 16);
                            }

                            if (this.params[0] == 5) {
                              spawned.params[11] = 1;
                            } else {
                              spawned.params[11] = 4;
                            }

                            Game.playSound(12);
                            break;
                          }
                          case 7: {
                            if (this.follower != null && this.follower.type == 22) {
                              LevelMap effect = Game.spawn(Game.player.posX, ((LevelMap)Game.player).posY + 1, 10, 16);
                              if (effect != null) {
                                effect.setDepth(Game.player.getDepth());
                              }
                            } else if (this.follower != null && this.follower.type == 20) {
                              LevelMap effect = Game.spawn(Game.player.posX, ((LevelMap)Game.player).posY, 10, 37);
                              if (effect != null) {
                                effect.setDepth(Game.player.getDepth() - 1);
                              }
                            }
                            break;
                          }
                          case 11:
                          case 15:
                          case 17:
                          case 18:
                          case 21:
                          case 23:
                          case 24:
                            break;
                          case 22:
                          case 29:
                            Game.spawn(this.posX, this.posY, 22, 0);
                            break;
                          default:
                            break;
                        }
                      }
                      break;
                    case 3:
                    default:
                      break;
                    case 4:
                      this.animation2.getImage().setBlendMode(0, 1);
                      // Fade-out: alpha drops by 20 per tick. For example, params[7] = 100 fades
                      // over 5 ticks and switches to state 2 on the sixth. animation2 must be set
                      // in this state.
                      if (this.params[7] <= 0) {
                        this.state = 2;
                      } else {
                        Game.setAlpha(this.animation2.getImage(), 0, this.params[7]);
                        this.params[7] -= 20;
                      }
                      break;
                  }
              }

              return;
            case 3:
              this.updateByState();
              return;
            case 4:
              this.updateAbilities();
              return;
            case 5:
              this.updateType5();
              return;
            case 6:
              switch (this.state) {
                case 0: {
                  TextRenderer beamRenderer = Game.renderers[49];
                  // A root beam uses frame 2. A linked beam uses frame 6 when it shares y with its
                  // linked unit, 8 when it shares x, and 2 otherwise.
                  if (this.isRootType()) {
                    this.bodySprite = this.ensureSprite(beamRenderer, this.bodySprite, 2, -1);
                  } else {
                    int frame = 2;
                    LevelMap linked;
                    if ((linked = this.getLinkedUnit()) != null) {
                      if (this.posY == linked.posY) {
                        frame = 6;
                      } else if (this.posX == linked.posX) {
                        frame = 8;
                      }
                    }

                    this.bodySprite = this.ensureSprite(beamRenderer, this.bodySprite, frame, -1);
                  }

                  this.effectSprite = this.ensureSprite(beamRenderer, this.effectSprite, 1, -1);
                  this.transitionTo(1);
                  return;
                }
                case 1:
                  // Each live player shot of kind 0 or 3 within 120 makes a spark and calls
                  // resetLinked(). Several shots in one tick call it several times.
                  if (this.overlapsRect(3)) {
                    for (int index = 0; index < Game.projectileCount; ++index) {
                      LevelMap shot;
                      if ((shot = Game.projectiles[index]) != null && shot.state != 2 && (shot.params[0] == 0 || shot.params[0] == 3) && Game.distance(this, shot) <= 120) {
                        Game.spawn(shot.posX + GameCanvas.randomRange(-2560, 2560), shot.posY + GameCanvas.randomRange(-2560, 2560), 22, 0);
                        this.resetLinked();
                      }
                    }
                  }

                  return;
                case 2:
                  // The counter is decremented before the test. params[1] = 3 gives three damaging
                  // ticks, and the fourth tick moves to state 3.
                  if (--this.params[1] >= 0) {
                    boolean hit;
                    // A root beam hits within a radius of 120; a linked beam tests the segment to
                    // its linked unit. Boxes are stored as x0, y0, x1, y1, so width and height are
                    // end minus start.
                    if (this.isRootType()) {
                      hit = Game.distance(this, Game.player) <= 120;
                    } else {
                      LevelMap linked = this.getLinkedUnit();
                      int[] box = Game.player.bounds;
                      hit = Game.segmentHitsRect(this.posX, this.posY, linked.posX, linked.posY, box[0], box[1], box[2] - box[0], box[3] - box[1]);
                    }

                    if (hit) {
                      this.interact(Game.player, 30, 22, 0, 0, -1);
                    }

                    for (int index = 0; index < Game.entityCount; ++index) {
                      LevelMap other;
                      if (isDamageableType((other = Game.entities[index]).type) && !isDepleted(other)) {
                        if (this.isRootType()) {
                          hit = Game.distance(this, other) <= 120;
                        } else {
                          LevelMap linked = this.getLinkedUnit();
                          int fromX = this.posX;
                          int fromY = this.posY;
                          int toX = linked.posX;
                          int toY = linked.posY;
                          // Other entities are tested against altBounds, refreshed here, while the
                          // player is tested against bounds.
                          other.updateBounds(0);
                          int[] box = other.altBounds;
                          hit = Game.segmentHitsRect(fromX, fromY, toX, toY, box[0], box[1], box[2] - box[0], box[3] - box[1]);
                        }

                        if (hit) {
                          this.interact(other, 30, 22, 0, 0, -1);
                        }
                      }
                    }
                  } else {
                    this.transitionTo(3);
                  }
                  break;
                case 3:
                  // With params[3] = 3, the beam waits three ticks and returns to state 1 on the
                  // fourth.
                  if (--this.params[3] < 0) {
                    this.transitionTo(1);
                    return;
                  }
              }

              return;
            case 7:
              this.updateType7();
              return;
            case 8:
              return;
            case 9:
              this.updateType9();
              return;
            case 10:
              return;
            case 11:
              if (isFrozen() || this.isBusy()) {
                return;
              }

              if (this.params[2] > 0) {
                this.params[2]--;
              }

              if (attackCooldown <= 0) {
                this.updateBounds(0);
                Game.player.updateBounds(1);
                if (canReach(this, Game.player) && Game.rectsOverlap(this.altBounds, Game.player.bounds2)) {
                  this.interact(Game.player, 300, 20, 0, 0, -1);
                  // attackCooldown is static, so one hit blocks contact damage from every type 11
                  // object until the shared value drops back to 0. It is refilled from the hitting
                  // object's params[4].
                  attackCooldown = this.params[4];
                }
              }

              this.updateCollideWithOther();
              this.updateCameraPush();
              switch (this.state) {
                case 0:
                  // A team of -1 leaves params[5] and params[6] unchanged.
                  if (this.team != -1) {
                    this.params[5] = this.team;
                    this.params[6] = this.team;
                  }

                  this.changeState2(4);
                  return;
                case 1:
                default:
                  return;
                case 2:
                  this.updateIdleStill();
                  return;
                case 3:
                  this.updateIdleWander();
                  return;
                case 4:
                  this.fireBullets();
                  return;
              }
            case 12:
              this.runBehavior();
              return;
            case 13:
              this.updateType13();
              return;
            case 14:
              this.updateStateMachine();
              return;
            case 15:
              this.updateType15();
              return;
            case 16:
              this.updateType16();
              return;
            case 17:
              return;
            case 19:
              this.updateType19();
              return;
            case 20:
              this.think();
              return;
            case 21:
              this.updateState2();
              return;
            case 22:
              this.updateAi();
              return;
            case 23:
              this.selectAction();
              return;
            case 24:
              this.updateType24();
              return;
            case 25:
              return;
            case 26:
              this.attackTarget();
              return;
            case 27:
              return;
            case 29:
              return;
            case 30:
              return;
            case 31:
              this.removeFromSelection();
              return;
            case 32:
              return;
            case 33:
              return;
            case 34:
              return;
            case 35:
              return;
            case 36:
              this.walkTowardTarget();
              return;
            case 37:
              this.updateState3();
              return;
            case 38:
              return;
            case 39:
              this.updateBehavior2();
              return;
            case 40: {
              LevelMap partner = Game.getPartner();
              this.highlightPreview();
              switch (this.state) {
                case 0:
                  this.initState();
                  return;
                case 1:
                  if (Game.pointInRect(Game.player.posX, ((LevelMap)Game.player).posY, this.altBounds) || partner != null && Game.pointInRect(partner.posX, partner.posY, this.altBounds)) {
                    switch (this.params[1]) {
                      case 0:
                        this.enterState(2);
                        break;
                      case 1:
                        // The + binds before >>, so this is the midpoint. For example, edges at
                        // 2560 and 7680 give 5120.
                        int centerX = this.bounds[0] + this.bounds[2] >> 1;
                        int centerY = this.bounds[1] + this.bounds[3] >> 1;
                        this.placeAt(127, centerX, centerY);
                        // In preview mode (params[1] = 1), the door opens only on the key.
                        // params[1] is then cleared, so later entries open it directly.
                        if (Game.keyPressed(16416)) {
                          this.clearPreview();
                          this.params[1] = 0;
                          this.enterState(2);
                        }
                    }
                  }
                  break;
                case 2:
                  if (this.matchesSprite(1)) {
                    this.enterState(3);
                    return;
                  }
                  break;
                case 3:
                  // State 3 closes once neither the player nor the partner is inside.
                  if (partner != null || Game.pointInRect(Game.player.posX, ((LevelMap)Game.player).posY, this.altBounds)) {
                    if (partner != null && !Game.pointInRect(Game.player.posX, ((LevelMap)Game.player).posY, this.altBounds) && !Game.pointInRect(partner.posX, partner.posY, this.altBounds)) {
                      this.enterState(4);
                      return;
                    }
                    break;
                  }

                  this.enterState(4);
                  return;
                case 4:
                  if (this.matchesSprite(2)) {
                    this.enterState(1);
                    return;
                  }
              }

              return;
            }
            case 41:
              this.updateType41();
              return;
            case 42:
              return;
            case 43:
              this.updateType43();
              return;
            case 100: {
              // trigger: sources from params[3..5], targets from params[6..8]
              LevelMap[] sources = new LevelMap[3];
              LevelMap[] targets = new LevelMap[3];
              boolean anyLinked = false;

              for (int slot = 0; slot < 3; ++slot) {
                // Kind 34 resolves each tag in params[3..5] to the first entity in list order that
                // matches. Type 11 entities match by params[6]; all others match by team. A tag of
                // -1 leaves the slot empty.
                if (this.params[0] == 34) {
                  LevelMap found;
                  lookup: {
                    int tag;
                    if ((tag = this.params[slot + 3]) != -1) {
                      for (int index = 0; index < Game.entityCount; ++index) {
                        LevelMap candidate;
                        if ((candidate = Game.entities[index]) != null) {
                          if (candidate.type == 11) {
                            if (candidate.params[6] == tag) {
                              found = candidate;
                              break lookup;
                            }
                          } else if (candidate.team == tag) {
                            found = candidate;
                            break lookup;
                          }
                        }
                      }
                    }

                    found = null;
                  }

                  sources[slot] = found;
                } else if (this.params[slot + 3] >= 0) {
                  sources[slot] = Game.findById(this.params[slot + 3]);
                }

                if (this.params[slot + 6] >= 0) {
                  targets[slot] = Game.findById(this.params[slot + 6]);
                }

                if (sources[slot] != null || targets[slot] != null) {
                  anyLinked = true;
                }
              }

              int slot;
              // When all six slots are empty, only kinds 6 and 22 still run.
              if (anyLinked || this.params[0] == 6 || this.params[0] == 22) {
                switch (this.params[0]) {
                  case 0:
                    // Kinds 0 and 1 are never destroyed here, so they act on every tick the
                    // pairing holds. Kinds 7 and 24 repeat in the same way.
                    for (slot = 0; slot < 3; ++slot) {
                      if (sources[slot] != null && sources[slot].isEnabled2() && targets[slot] != null) {
                        targets[slot].activate();
                      }
                    }

                    return;
                  case 1:
                    for (slot = 0; slot < 3; ++slot) {
                      if (sources[slot] != null && sources[slot].isEnabled2() && targets[slot] != null) {
                        targets[slot].deactivate();
                      }
                    }

                    return;
                  case 2:
                    for (slot = 0; slot < 3; ++slot) {
                      // An empty source slot counts as met, so its target is acted on every tick.
                      if (sources[slot] == null) {
                        if (targets[slot] != null) {
                          targets[slot].activate();
                        }
                      } else if (isDepleted(sources[slot]) && targets[slot] != null) {
                        targets[slot].activate();
                      }
                    }

                    return;
                  case 3:
                    for (slot = 0; slot < 3; ++slot) {
                      if (sources[slot] == null) {
                        if (targets[slot] != null) {
                          targets[slot].deactivate();
                        }
                      } else if (isDepleted(sources[slot]) && targets[slot] != null) {
                        targets[slot].deactivate();
                      }
                    }

                    return;
                  case 4:
                    // Fires once: the player must be inside, reachable and not in state 87.
                    if (canReach(this, Game.player) && Game.pointInRect(Game.player.posX, ((LevelMap)Game.player).posY, this.bounds) && ((LevelMap)Game.player).state != 87) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].activate();
                        }
                      }

                      this.destroy();
                      return;
                    }

                    return;
                  case 5:
                    if (canReach(this, Game.player) && Game.rectsOverlap(this.bounds, Game.player.bounds2)) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].deactivate();
                        }
                      }

                      this.destroy();
                      return;
                    }

                    return;
                  case 6:
                    this.tickCooldown();
                    // cooldown is static and is shared by all kind 6 triggers. When it reaches 0
                    // this trigger is destroyed first, and its targets are still activated in the
                    // same tick.
                    if (cooldown <= 0) {
                      this.destroy();
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].activate();
                        }
                      }
                    }

                    return;
                  case 7:
                    if (Game.player.getHealth() <= 0) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].activate();
                        }
                      }
                    }

                    return;
                  case 8:
                    slot = 0;

                    // Kinds 8 and 9 wait until every non-empty source is depleted; empty slots
                    // count as depleted. They then act on all targets and destroy the trigger.
                    while (true) {
                      if (slot >= 3) {
                        slot = 0;

                        while (true) {
                          if (slot >= 3) {
                            this.destroy();
                            return;
                          }

                          if (targets[slot] != null) {
                            targets[slot].activate();
                          }

                          ++slot;
                        }
                      }

                      if (sources[slot] != null && !isDepleted(sources[slot])) {
                        return;
                      }

                      ++slot;
                    }
                  case 9:
                    slot = 0;

                    while (true) {
                      if (slot >= 3) {
                        slot = 0;

                        while (true) {
                          if (slot >= 3) {
                            this.destroy();
                            return;
                          }

                          if (targets[slot] != null) {
                            targets[slot].deactivate();
                          }

                          ++slot;
                        }
                      }

                      if (sources[slot] != null && !isDepleted(sources[slot])) {
                        return;
                      }

                      ++slot;
                    }
                  case 10:
                    // Fires at or below one fifth of params[2], using integer division. For
                    // example, params[2] = 100 fires at 20, and params[2] = 9 fires at 1.
                    if (Game.player.params[3] <= Game.player.params[2] / 5) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].activate();
                        }
                      }
                    }

                    return;
                  case 11:
                  case 13:
                  case 14:
                    if (Game.rectsOverlap(this.bounds, Game.player.bounds)) {
                      // Only the first non-empty target is triggered before the trigger is
                      // destroyed.
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          Game.trigger(targets[slot], 0);
                          this.destroy();
                          return;
                        }
                      }
                    }

                    return;
                  case 12:
                    slot = 0;

                    // The first qualifying slot wins, and an empty source counts as cleared. Only
                    // that slot's target is triggered.
                    while (true) {
                      if (slot >= 3) {
                        return;
                      }

                      if (sources[slot] == null) {
                        if (targets[slot] != null) {
                          Game.trigger(targets[slot], 0);
                          this.destroy();
                          return;
                        }
                      } else if (isCleared(sources[slot]) && targets[slot] != null) {
                        Game.trigger(targets[slot], 0);
                        this.destroy();
                        return;
                      }

                      ++slot;
                    }
                  case 15:
                    if (spawnCount3 != 0) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].activate();
                        }
                      }

                      this.destroy();
                      return;
                    }

                    return;
                  case 16:
                  case 17:
                  case 18:
                    return;
                  case 19:
                  default:
                    break;
                  case 20: {
                    // Both targets[0] and targets[1] are required. Empty sources count as enabled.
                    // targets[0] is chosen when all sources are enabled, otherwise targets[1].
                    boolean allEnabled = true;

                    for (slot = 0; slot < 3; ++slot) {
                      if (sources[slot] != null) {
                        allEnabled &= sources[slot].isEnabled2();
                      }
                    }

                    if (targets[0] != null && targets[1] != null) {
                      if (allEnabled) {
                        targets[0].activate();
                      } else {
                        targets[1].activate();
                      }

                      this.destroy();
                      return;
                    }

                    return;
                  }
                  case 21:
                    if (canReach(this, Game.player) && Game.rectsOverlap(this.bounds, Game.player.bounds)) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          LevelMap shown;
                          (shown = targets[slot]).radius = 1;
                          shown.setDepth(70);
                        }
                      }

                      this.destroy();
                      return;
                    }

                    return;
                  case 22:
                    // The choice is shown once. Choice 1 activates targets[0], choice 2 targets[1]
                    // and choice 0 targets[2]; any other value keeps waiting.
                    if (!Game.choiceShown) {
                      Game.showChoice(120, 160, 1);
                    }

                    switch (Game.getChoice()) {
                      case 0:
                        if (targets[2] != null) {
                          targets[2].activate();
                        }

                        this.destroy();
                      default:
                        return;
                      case 1:
                        if (targets[0] != null) {
                          targets[0].activate();
                        }

                        this.destroy();
                        return;
                      case 2:
                        if (targets[1] != null) {
                          targets[1].activate();
                        }

                        this.destroy();
                        return;
                    }
                  case 23: {
                    boolean allInState4 = true;

                    for (slot = 0; slot < 3; ++slot) {
                      if (sources[slot] != null && ((LevelMap)sources[slot]).state != 4) {
                        allInState4 = false;
                      }
                    }

                    // nextId is static, so every kind 23 trigger shares this countdown, and it
                    // only counts down while every linked source is in state 4. When it reaches 0,
                    // the sources and this trigger are destroyed, targets[0] is activated and
                    // cutscene mode is cleared.
                    if (allInState4 && (nextId -= GameCanvas.deltaTime) <= 0) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (sources[slot] != null) {
                          sources[slot].destroy();
                        }
                      }

                      this.destroy();
                      targets[0].activate();
                      Game.cutsceneMode = false;
                      Game.cutsceneActor = null;
                    }

                    return;
                  }
                  case 24: {
                    boolean allEnabled = true;

                    for (slot = 0; slot < 3; ++slot) {
                      if (sources[slot] != null && !sources[slot].isEnabled2()) {
                        allEnabled = false;
                      }
                    }

                    for (slot = 0; slot < 3; ++slot) {
                      if (allEnabled && targets[slot] != null) {
                        targets[slot].activate();
                      }
                    }

                    return;
                  }
                  case 25:
                    if (canReach(this, Game.player) && Game.pointInRect(Game.player.posX, ((LevelMap)Game.player).posY, this.bounds)) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].destroy();
                        }
                      }

                      this.destroy();
                      return;
                    }

                    return;
                  case 26:
                    if (canReach(this, Game.player) && Game.pointInRect(Game.player.posX, ((LevelMap)Game.player).posY, this.bounds)) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].flags |= 16;
                        }
                      }

                      this.destroy();
                      return;
                    }

                    return;
                  case 27: {
                    boolean allInside = true;

                    // Empty source slots count as inside.
                    for (slot = 0; slot < 3; ++slot) {
                      if (sources[slot] != null && (!canReach(this, sources[slot]) || !Game.pointInRect(sources[slot].posX, ((LevelMap)sources[slot]).posY, this.bounds))) {
                        allInside = false;
                      }
                    }

                    if (allInside) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].activate();
                        }
                      }

                      this.destroy();
                      return;
                    }

                    return;
                  }
                  case 28: {
                    boolean anyAttacking = false;

                    for (slot = 0; slot < 3; ++slot) {
                      if (sources[slot] != null && sources[slot].isAttacking()) {
                        anyAttacking = true;
                      }
                    }

                    if (anyAttacking) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].activate();
                        }
                      }

                      this.destroy();
                      return;
                    }

                    return;
                  }
                  case 29: {
                    boolean anyAttacking = false;

                    for (slot = 0; slot < 3; ++slot) {
                      if (sources[slot] != null && sources[slot].isAttacking()) {
                        anyAttacking = true;
                      }
                    }

                    if (anyAttacking) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].destroy();
                        }
                      }

                      this.destroy();
                      return;
                    }

                    return;
                  }
                  case 30:
                    if (Game.player.heldItem != null) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].activate();
                        }
                      }

                      this.destroy();
                      return;
                    }

                    return;
                  case 31:
                    if (!Game.player.hidden && canReach(this, Game.player) && Game.pointInRect(Game.player.posX, ((LevelMap)Game.player).posY, this.bounds)) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].activate();
                        }
                      }

                      this.destroy();
                      return;
                    }

                    return;
                  case 32:
                    if (!Game.player.hidden && canReach(this, Game.player) && Game.pointInRect(Game.player.posX, ((LevelMap)Game.player).posY, this.bounds)) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].deactivate();
                        }
                      }

                      this.destroy();
                      return;
                    }

                    return;
                  case 33:
                    if (Game.escort != null && Game.pointInRect(Game.escort.posX, ((LevelMap)Game.escort).posY, this.bounds)) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].activate();
                        }
                      }

                      this.destroy();
                      return;
                    }

                    return;
                  case 34: {
                    boolean anyInside = false;

                    for (slot = 0; slot < 3; ++slot) {
                      if (sources[slot] != null) {
                        LevelMap linked;
                        // A type 20 source counts through the entity tagged by its params[6] when
                        // that entity is flagged and inside. Otherwise it counts itself, but only
                        // while flagged. Other sources count when they are reachable and inside.
                        if (sources[slot].type == 20) {
                          if ((linked = findByTag(sources[slot].params[6])) != null && linked.isFlagged() && canReach(this, linked) && Game.pointInRect(linked.posX, linked.posY, this.bounds)) {
                            anyInside = true;
                          } else if (canReach(this, sources[slot]) && sources[slot].isFlagged() && Game.pointInRect(sources[slot].posX, ((LevelMap)sources[slot]).posY, this.bounds)) {
                            anyInside = true;
                          }
                        } else if (canReach(this, sources[slot]) && Game.pointInRect(sources[slot].posX, ((LevelMap)sources[slot]).posY, this.bounds)) {
                          anyInside = true;
                        }
                      }
                    }

                    if (anyInside) {
                      for (slot = 0; slot < 3; ++slot) {
                        if (targets[slot] != null) {
                          targets[slot].activate();
                        }
                      }

                      this.destroy();
                    }
                  }
                }
              }

              return;
            }
            case 101:
              switch (this.params[0]) {
                case 0:
                  Game.animator = null;
                  if (this.params[1] > 0) {
                    if (Game.animator == null) {
                      Game.animator = new Animator();
                    }

                    if (!Game.animator.isPlaying()) {
                      int animationIndex;
                      // The player reset and destroy happen even when no animation matches
                      // params[1].
                      if ((animationIndex = Animator.indexOf(this.params[1])) >= 0) {
                        Game.animator.select(animationIndex);
                        Game.animator.play();
                      }

                      Game.player.resetState(0);
                      resetCounterValue();
                      this.destroy();
                      return;
                    }

                    return;
                  }

                  return;
                default:
                  return;
              }
            case 103: {
              // camera zone: while the player is inside, the flagged edges of the zone limit the camera
              boolean inside = Game.pointInRect(Game.player.posX, ((LevelMap)Game.player).posY, this.bounds);
              // In player state 60, the leader's position decides whether the player is inside. On
              // stage 6 the zone must hold the focus point, and then the point offset by 120 and
              // 160 from the scroll position decides.
              if (((LevelMap)Game.player).state == 60) {
                inside = Game.pointInRect(Game.player.leader.posX, ((LevelMap)Game.player.leader).posY, this.bounds);
              }

              if (Game.stage == 6) {
                if (Game.pointInRect(Game.player.focusX << 8, Game.player.focusY << 8, this.bounds)) {
                  inside = Game.pointInRect(Game.scrollX + 120 << 8, Game.scrollY + 160 << 8, this.bounds);
                } else {
                  inside = false;
                }
              }

              // Only one zone holds World.cameraZone at a time. Another zone is ignored until this
              // one releases it on exit, which also applies the limits.
              if (inside && (Game.cameraZone == null || Game.cameraZone == this)) {
                Game.cameraZone = this;
                // Bits 1, 2, 4 and 8 enable the left, top, right and bottom limits; disabled sides
                // are written as 0. The right and bottom limits subtract 240 and 320 from the
                // edge. For example, a right edge at 1000 units gives 760.
                if ((this.params[1] & 1) != 0) {
                  Game.cameraLimits[0] = this.bounds[0] >> 8;
                } else {
                  Game.cameraLimits[0] = 0;
                }

                if ((this.params[1] & 2) != 0) {
                  Game.cameraLimits[1] = this.bounds[1] >> 8;
                } else {
                  Game.cameraLimits[1] = 0;
                }

                if ((this.params[1] & 4) != 0) {
                  Game.cameraLimits[2] = (this.bounds[2] >> 8) - 240;
                } else {
                  Game.cameraLimits[2] = 0;
                }

                if ((this.params[1] & 8) != 0) {
                  Game.cameraLimits[3] = (this.bounds[3] >> 8) - 320;
                } else {
                  Game.cameraLimits[3] = 0;
                }
              } else if (Game.cameraZone == this) {
                Game.cameraZone = null;
                Game.applyCameraLimits(Game.cameraLimits);
              }
              return;
            }
            case 104:
              this.updateType104();
              return;
            case 106:
              if (!this.isEnabled2()) {
                return;
              }

              // Only one scroll zone is active at a time. params[0] picks the side (0 and 1 for x,
              // 2 and 3 for y), which is limited only once the player has passed posX or posY.
              // Values are clamped to mapBounds[7]..[2] for x and mapBounds[9]..[3] for y.
              if (Game.rectsOverlap(this.bounds, Game.viewBounds) && (Game.scrollZone == null || Game.scrollZone == this)) {
                Game.scrollZone = this;
                PlayerActor.saveBounds();
                if (this.params[0] == 0 && Game.player.posX >= this.posX) {
                  PlayerActor.scrollMin[0] = this.posX >> 8;
                  PlayerActor.scrollMin[0] = Game.clamp(PlayerActor.scrollMin[0], Game.mapBounds[7], Game.mapBounds[2]);
                } else if (this.params[0] == 1 && Game.player.posX <= this.posX) {
                  PlayerActor.scrollMin[2] = this.posX >> 8;
                  PlayerActor.scrollMin[2] = Game.clamp(PlayerActor.scrollMin[2], Game.mapBounds[7], Game.mapBounds[2]);
                } else if (this.params[0] == 2 && ((LevelMap)Game.player).posY >= this.posY) {
                  PlayerActor.scrollMin[1] = this.posY >> 8;
                  PlayerActor.scrollMin[1] = Game.clamp(PlayerActor.scrollMin[1], Game.mapBounds[9], Game.mapBounds[3]);
                } else if (this.params[0] == 3 && ((LevelMap)Game.player).posY <= this.posY) {
                  PlayerActor.scrollMin[3] = this.posY >> 8;
                  PlayerActor.scrollMin[3] = Game.clamp(PlayerActor.scrollMin[3], Game.mapBounds[9], Game.mapBounds[3]);
                }
              } else if (Game.scrollZone == this) {
                PlayerActor.restoreBounds();
              }
              return;
            case 107:
              this.updateType107();
              return;
            case 108:
              // On stage 6 or while mounted, the focus point inside bounds2 also counts, besides
              // box overlap.
              if (Game.interactEnabled && (Game.rectsOverlap(Game.player.bounds2, this.bounds2) || (Game.stage == 6 || Game.player.isMounted()) && Game.pointInRect(Game.player.focusX << 8, Game.player.focusY << 8, this.bounds2))) {
                Game.interactTarget = this;
              }
              return;
            case 109: {
              // waits for the key in params[5] while the player stands inside
              boolean done = false;
              // Flag 16 is cleared each tick and set again whenever the player is not idle,
              // reachable and inside.
              this.clearFlag(16);
              if (canReach(this, Game.player) && Game.player.isIdle() && Game.pointInRect(Game.player.posX, ((LevelMap)Game.player).posY, this.bounds)) {
                Game.cutsceneMode = true;
                Game.player.stopMoving();
                Game.player.setAction(2);
                // A params[8] of -1 plays no animation.
                if (this.params[8] != -1) {
                  Game.player.playAnimation(this.params[8], -1);
                }

                // params[5] is a key bit index. params[6] selects the key test: 0 and 3 on press,
                // 1 while held, 2 on release. Mode 2 finishes without ending the scene.
                int key = Game.mapKey(1 << this.params[5]);
                switch (this.params[6]) {
                  case 0:
                    if (Game.keyPressed(key)) {
                      Game.cutsceneMode = false;
                      done = true;
                    }
                    break;
                  case 1:
                    if (Game.keyHeld(key)) {
                      Game.cutsceneMode = false;
                      done = true;
                    }
                    break;
                  case 2:
                    if (Game.keyReleased(key)) {
                      Game.cutsceneMode = false;
                      done = true;
                    }
                    break;
                  case 3:
                    if (Game.keyPressed(key)) {
                      Game.cutsceneMode = false;
                      done = true;
                    }
                }
              } else {
                this.setFlag(16);
              }

              if (done) {
                if (this.params[7] > 0) {
                  this.transferTo(this.params[7], false);
                }

                this.destroy();
                if (this.params[6] != 2) {
                  Game.endScene();
                }
              }

              return;
            }
            case 110:
              if (this.params[6] == 1) {
                return;
              }

              return;
            case 111:
              return;
            case 112:
              return;
            case 113:
              this.updateType113();
              return;
            case 114:
              this.updateType114();
              return;
            default:
              return;
          }
        }
      }
    }
  }
}
