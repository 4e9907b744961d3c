class LevelMap {
	int state;
	int prevState;
	int type;
	int pixelX;
	int posY;
	int frameIndex;
	int speed;
	int health;
	int dx;
	int accX;
	int mode;
	int[] params;
	int[] bounds = new int[4];
	int[] bounds2;
	int[] altBounds;
	public static Particle[] pool = new Particle[1000];
	public static int itemCount = 0;
	int[] bounds3;
	int radius;
	int baseY;
	private static int nextId;
	Sprite animation2;
	Sprite bodySprite;
	Sprite effectSprite;
	int team;
	Animator renderer;
	LevelMap target;
	private boolean flipped;
	private static short[] pendingIds = new short[500];
	private static int[] colorTable = new int[4];
	private static boolean boundsDirty;
	Particle animation;
	LevelMap target2;
	public Particle currentFrame;
	private int[] bubbleData;
	public static int cooldown;
	static int counter = 0;
	static int activeCount = 0;
	public static int killCount = 0;
	public static int deathCount = 0;
	public static int spawnCount = 0;
	private int idleTicks = 0;
	private static int globalTimer;
	private static int globalIndex;
	static LevelMap selectedUnit;
	static int[][] pathTable;

	/**
	 * Follows the player's locked target. State 0 places this unit on the target, and state 1
	 * keeps it there each tick. Flag 16 stays set only while tracking is active. A target carrying
	 * flag 65536 drops the player's lock before anything else runs.
	 */
	private void updateState3() {
		LevelMap unit = this;
		unit.target2 = Game.player.lockedTarget;
		if (unit.target2 != null && unit.target2.hasFlag(65536)) {
			Game.player.lockedTarget = null;
			return;
		}
		unit.setFlag(16);
		// Tracking pauses while a paused dialog is showing, when there is no target, or while the
		// player is in state 14 or 15.
		if ((Game.dialog != null && Game.dialog.isShowing() && Game.paused)
				|| unit.target2 == null || ((LevelMap) Game.player).state == 14
				|| ((LevelMap) Game.player).state == 15) {
			unit.clearFlag(16);
			return;
		}
		switch (unit.state) {
		case 0:
			unit.target2 = Game.player.lockedTarget;
			if (unit.target2 != null) {
				if (unit.animation2 == null) {
					unit.animation2 = new Sprite(Game.sprites[9], 0, 0);
				}
				if (canBuildType(unit.target2.type)) {
					unit.queueMove(3, -1);
					unit.params[0] = 0;
					if (unit.target2 != null) {
						unit.pixelX = unit.target2.pixelX;
						unit.posY = unit.target2.posY;
						boolean z = false;
						if (unit.target2.type == 1
								&& (unit.target2.state == 24 || unit.target2.state == 25)) {
							z = true;
						}
						if (unit.target2.computePath(z) != null) {
							// The slot table is widths, except when the player has flag 512 and
							// the target lacks it; then it is heights. The same choice is repeated
							// in state 1 and must stay in step.
							int[] dirs = GameTables.widths;
							if ((Game.player.hasFlag(512))
									&& !(unit.target2
											.hasFlag(512))) {
								dirs = GameTables.heights;
							}
							int[] xy = unit.lookupPath(dirs[unit.params[0]]);
							unit.pixelX = unit.pixelX
									+ GameCanvas.scaleValue(xy[0]);
							unit.posY = unit.posY
									+ GameCanvas.scaleValue(xy[1]);
						}
						// The offset from the target is stored so that state 1 can follow a moving
						// target; for example, unit at 130 and target at 100 gives 30.
						unit.params[1] = unit.pixelX - unit.target2.pixelX;
						unit.params[2] = unit.posY - unit.target2.posY;
					}
				} else {
					unit.animation2.play(5, 1);
					unit.pixelX = unit.target2.getCenterX(0);
					unit.posY = unit.target2.getCenterY(0);
				}
				unit.state = 1;
			}
			break;
		case 1:
			PlayerActor player = Game.player;
			if (canBuildType(unit.target2.type)) {
				int[] dirs2 = GameTables.widths;
				if ((Game.player.hasFlag(512))
						&& !(unit.target2.hasFlag(512))) {
					dirs2 = GameTables.heights;
				}
				// The table can change between ticks, so an index left over from the longer table
				// is wrapped back to 0.
				if (unit.params[0] > dirs2.length - 1) {
					unit.params[0] = 0;
				}
				int dir = dirs2[unit.params[0]];
				player.lastIndex = dir;
				if (dir != 0) {
					Game.randomRange(64, 100);
				}
				LevelMap target2 = Game.player.lockedTarget;
				if (target2.hasFlag(65536)) {
					Game.player.lockedTarget = null;
				} else {
					unit.pixelX = target2.pixelX + unit.params[1];
					unit.posY = target2.posY + unit.params[2];
					if (((LevelMap) Game.player).state != 35
							|| target2.state == 5 || target2.state == 51) {
						int tx = target2.pixelX;
						int ty = target2.posY;
						int[] dirs3 = GameTables.widths;
						if ((Game.player.hasFlag(512))
								&& !(unit.target2.hasFlag(512))) {
							dirs3 = GameTables.heights;
						}
						int len = dirs3.length;
						boolean t = target2.type == 1;
						if (t && (target2.state == 24 || target2.state == 25)) {
							t = true;
						} else {
							t = false;
						}
						if (target2.computePath(t) != null) {
							int[] xy = unit.lookupPath(dirs3[unit.params[0]]);
							tx = tx + GameCanvas.scaleValue(xy[0]);
							ty = ty + GameCanvas.scaleValue(xy[1]);
						}
						// Type 41 targets pass 0x800 to moveDirect; all others pass 0x400.
						int dir2 = 0x400;
						if (target2.type == 41) {
							dir2 = 0x800;
						}
						boolean canMove = unit.moveDirect(tx, ty, dir2);
						if (canMove) {
							// advance to the next slot the target allows
							int newDir = unit.params[0];
							// Moves to the next slot and wraps at the table end. Type 41 takes the
							// next slot as is. Other types stop only at a slot whose table value
							// is a set bit in target.params[15].
							do {
								newDir++;
								if (newDir >= len) {
									newDir = 0;
								}
								if (target2.type == 41) {
									break;
								}
							} while (!hasBit(dirs3[newDir], target2.params[0xF]));
							unit.params[0] = newDir;
						}
						unit.params[1] = unit.pixelX - target2.pixelX;
						unit.params[2] = unit.posY - target2.posY;
					}
				}
				// Slot value 0 uses move 4; any other slot uses move 3.
				if (dir == 0) {
					unit.queueMove(4, -1);
				} else {
					unit.queueMove(3, -1);
				}
				
			} else {
				player.lastIndex = 3;
				int speed;
				// Group B in player state 35 steps the sprite id up by one every third tick,
				// capped at 8. Otherwise it steps the id down toward 5 and then holds at 4.
				if (Game.player.isGroupB()) {
					if (((LevelMap) Game.player).state == 35) {
						if (GameCanvas.tickCount % 3 == 0) {
							speed = unit.getSpriteId() + 1;
							if (speed <= 8) {
								unit.queueMove(speed, 1);
							}
						}
					} else if (unit.getSpriteId() <= 5) {
						if (unit.getSpriteId() != 4) {
							unit.queueMove(4, 1);
						}
					} else {
						speed = unit.getSpriteId() - 1;
						if (speed >= 5) {
							unit.queueMove(speed, 1);
						}
					}
				} else {
					if (unit.animation2.isDone()) {
						speed = unit.getSpriteId() + 1;
						// Once the sprite id would pass 8, tracking restarts from state 0.
						if (speed > 8) {
							unit.state = 0;
						} else {
							unit.queueMove(speed, 1);
						}
					}

				}
				unit.pixelX = unit.target2.getCenterX(0);
				unit.posY = unit.target2.getCenterY(0);
			}
			break;
		}
	}

	/**
	 * Hits units overlapping this one. Bit 0x10 of params[4] selects types 1, 22 and 41, and bit
	 * 0x8 selects type 0. Nothing happens while this unit's bounds are out of bounds.
	 */
	private void alertAllies(int amount) {
		LevelMap unit = this;
		unit.updateBounds(0);
		if (!Game.isOutOfBounds(unit.altBounds)) {
			for (int idx2 = 0; idx2 < Game.unitCount; idx2++) {
				LevelMap ally = Game.units[idx2];
				int matchesType;
				boolean matchesFlag;
				if (ally.type == 1 || ally.type == 22
						|| ally.type == 41) {
					if ((unit.params[4] & 0x10) != 0) {
						matchesFlag = true;
					} else {
						matchesFlag = false;
					}
					matchesType = 1;
				} else if (ally.type == 0) {
					if ((unit.params[4] & 0x8) != 0) {
						matchesFlag = true;
					} else {
						matchesFlag = false;
					}
					matchesType = 1;
				} else {
					matchesFlag = false;
					matchesType = 0;
				}
				if (matchesType != 0 && matchesFlag) {
					ally.updateBounds(1);
					if (Game.boundsOverlap(unit.altBounds, ally.bounds2)) {
						interact(ally, unit.params[8], amount, 0, 0, -1);
					}
				}
			}
		}
	}

	private boolean isAttacking() {
		if (this.state == 2) {
			return true;
		}
		return false;
	}

	/**
	 * In group C, bit 1024 (auto attack) replaces bit 32 (selectable). Bit 0x2000 is always
	 * required.
	 */
	public final boolean isTargetable() {
		LevelMap unit = this;
		if (unit.isEnabled2() && !(unit.hasFlag(64))
				&& unit.state == 0 && unit.isEnabled()
				&& (unit.isSelectable() && !Game.player.isGroupC()
						|| unit.canAutoAttack() && Game.player.isGroupC())) {
			if ((unit.params[4] & 0x2000) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only state 0 units that are not depleted take damage. Kind 8 needs bit 256 and kind 17 needs
	 * bit 128. params[6] may go below zero.
	 */
	public final void applyDamage(int x, int y, int amount, int kind, int dir) {
		LevelMap unit = this;
		if (unit.state != 0 || isDepleted(unit)) {
			return;
		}
		if (kind == 8 && !(unit.hasWeaponFlag())) {
			return;
		}
		if (kind == 17 && !(unit.isEnabled())) {
			return;
		}
		GameCanvas.directionBetween(x, y);
		unit.params[6] -= amount;
		if (kind == 1) {
			unit.updateSprite(3);
		} else {
			// An effect is spawned at a random point inside the bounds, but only for hits with a
			// direction, and never for kinds 8 or 17.
			if (dir >= 0 && kind != 17 && kind != 8) {
				unit.updateBounds(0);
				if (!Game.isOutOfBounds(unit.altBounds)) {
					int rx = Game.randomRange(unit.altBounds[0],
							unit.altBounds[2]);
					int ry = Game.randomRange(unit.altBounds[1],
							unit.altBounds[3]);
					Game.spawnEffect(rx, ry,
							22, 0);
				}
			}
		}
		if (unit.params[0] == 6) {
			unit.updateSprite(0);
		}
		Game.releaseUnit(unit);
	}

	private boolean hasWeaponFlag() {
		int i1 = 256;
		LevelMap unit = this;
		if ((unit.params[4] & i1) != 0) {
			return true;
		}
		return false;
	}

	private boolean isEnabled() {
		int i1 = 128;
		LevelMap unit = this;
		if ((unit.params[4] & i1) != 0) {
			return true;
		}
		return false;
	}

	private boolean isSelectable() {
		int i1 = 32;
		LevelMap unit = this;
		if ((unit.params[4] & i1) != 0) {
			return true;
		}
		return false;
	}

	private boolean canAutoAttack() {
		LevelMap unit = this;
		if (unit.isEnabled2() && !(unit.hasFlag(64))
				&& unit.state == 0 && unit.isEnabled()) {
			if ((unit.params[4] & 1024) != 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * prevState is recorded before the switch. States 0 to 2 take their move from params[1] to
	 * params[3]. Only state 0 passes -1.
	 */
	private void setState5(int newState) {
		LevelMap unit = this;
		unit.prevState = unit.state;
		unit.state = newState;
		switch (newState) {
		case 0:
			unit.queueMove(unit.params[1], -1);
			break;
		case 1:
			unit.queueMove(unit.params[2], 1);
			break;
		case 2:
			unit.queueMove(unit.params[3], 1);
		}
	}

	private void updateBehavior2() {
		LevelMap unit = this;
		switch (unit.state) {
		case 0:
			unit.highlightPreview();
			if (isSelectable()) {
				unit.updateBounds(0);
				for (int idx2 = 0; idx2 < Game.allyCount; idx2++) {
					LevelMap ally = Game.allies[idx2];
					if (ally != null && ally.state != 2) {
						boolean flag;
						// These params[0] types need the weapon flag (256); all others need bit
						// 128.
						if (ally.params[0] == 8
								|| ally.params[0] == 9
								|| ally.params[0] == 11
								|| ally.params[0] == 28
								|| ally.params[0] == 20
								|| ally.params[0] == 21
								|| ally.params[0] == 22
								|| ally.params[0] == 23
								|| ally.params[0] == 16
								|| ally.params[0] == 7
								|| ally.params[0] == 29) {
							flag = unit.hasWeaponFlag();
						} else {
							flag = unit.isEnabled();
						}
						if (flag) {
							if (Game.unitInBounds(ally, unit.altBounds)) {
								// Damage is cost times params[22] percent; for example, cost 50
								// and 40 gives 20. The ally is marked state 2 so it triggers once,
								// and break limits this to one ally per tick.
								int dmg = getCostForType(ally.params[0])
										* ally.params[22] / 100;
								int a4 = ally.params[3];
								int a5 = ally.params[4];
								int a6 = ally.params[0];
								int a7 = ally.params[23];
								unit.interactAt(unit, dmg, 0, a4, a5, a6, a7);
								ally.state = 2;
								break;
							}
						}
					}
				}
			}
			if (unit.animation2.isDone()) {
				if ((Game.holdA() || Game.holdB() || Game.holdC())
						&& (Game.canSelect(unit))
						&& (unit.params[4] & 0x4000) != 0) {
					unit.setState5(0);
				}
			}
			if ((unit.params[4] & 0x01) != 0) {
				if ((unit.params[4] & 0x4000) != 0) {
					// Idle cycle. Phase 0 counts params[15] down. Phase 1 reloads params[17] from
					// params[18]. Phase 2 alerts allies until params[17] runs out. Phase 3 reloads
					// params[15] from params[16] and returns to phase 0.
					switch (unit.idleTicks) {
					case 0:
						if (--unit.params[15] < 0) {
							unit.queueMove(unit.params[12], 1);
							unit.idleTicks = 1;
						}
						break;
					case 1:
						if (unit.animation2.isDone()) {
							unit.queueMove(unit.params[13], -1);
							unit.idleTicks = 2;
							if (unit.params[0] == 0x36) {
								// Type 0x36 changes depth relative to baseY in both phases (+10
								// here, -10 in phase 3), not relative to the current depth.
								unit.setDepth(unit.baseY + 10);
							}
							unit.params[17] = unit.params[18];
						}
						break;
					case 2:
						unit.params[17] -= 1;
						if (unit.params[17] < 0) {
							unit.queueMove(unit.params[14], 1);
							unit.idleTicks = 3;
						}
						int b11 = 14;
						if (unit.params[0] == 0x36) {
							b11 = 1;
						}
						unit.alertAllies(b11);
						break;
					case 3:
						if (unit.animation2.isDone()) {
							unit.queueMove(unit.params[1], -1);
							if (unit.params[0] == 0x36) {
								unit.setDepth(unit.baseY - 10);
							}
							unit.idleTicks = 0;
							unit.params[15] = unit.params[16];
						}
						break;
					}
				} else {
					unit.alertAllies(14);
				}
			}
			// A unit with no remaining params[6] moves to state 1. The spawn happens only when the
			// current frame is sprite 0xe.
			if (unit.params[6] <= 0) {
				unit.setState5(1);
				if (unit.animation2.getFrame() == Game.sprites[0xe]) {
					unit.spawnAt(unit.pixelX, unit.posY, -1, true, true,
							false, 2);
				}
			}
			if ((unit.params[4] & 0x40) != 0) {
				unit.updateBounds(0);
				if (Game.pointInBounds(Game.player.pixelX,
						((LevelMap) Game.player).posY, unit.altBounds)) {
					Game.player.target = unit;
				}
			}
			if ((unit.params[4] & 0x1000) != 0) {
				unit.updateBounds(0);
				for (int idx2 = 0; idx2 < Game.unitCount; idx2++) {
					LevelMap target = Game.units[idx2];
					if (target != null && target.type == 1) {
						if (Game.pointInBounds(target.pixelX, target.posY,
								unit.altBounds)) {
							target.target = unit;
						}
					}
				}
			}
			unit.handleClick();
			break;
		case 1:
			if ((unit.params[4] & 0x02) != 0) {
				unit.alertAllies(13);
			}
			// onUnitFinished is reached only on the single tick that moves from state 1 to state
			// 2.
			if (unit.animation2.isDone()) {
				unit.setState5(2);
				Game.onUnitFinished(unit);
			}
			break;
		case 2:
			if ((unit.params[4] & 0x04) != 0) {
				unit.alertAllies(13);
			}
			break;
		}
	}

	private static void releaseSlot(TextRenderer sl, boolean a, int key) {
		// A null slot is ignored.
		if (sl == null) {
			return;
		}
		sl.setEnabled(a);
		sl.setActive(a);
		TextRenderer.flush(key);
		return;
	}

	public static void destroyAllUnits() {
		for (int idx = 0; idx < Game.actorCount; idx++) {
			LevelMap unit = Game.actors[idx];
			if ((isMobileType(unit.type) || unit.type == 39) && !isDepleted(unit)) {
				if (unit.type == 1) {
					unit.receiveHit(9999, 17, -1);
				} else if (unit.type == 22) {
					unit.receiveBlast(9999, 0);
				} else if (unit.type == 41) {
					unit.receiveStrike(9999, 0);
				} else if (unit.type == 39 && unit.isEnabled() && !unit.isHidden() && !unit.hasFlag(64)) {
					unit.applyDamage(0, 0, 9999, 0, -1);
				}
			}
		}
	}

	public static boolean isMobileType(int type) {
		switch (type) {
		case 1:
		case 22:
		case 41:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Groups C, B and E can never build, whatever the type.
	 */
	private static boolean canBuildType(int type) {
		if (Game.player
				.isGroupC()) {
			return false;
		}
		if ((Game.player
				.isGroupB())) {
			return false;
		}
		if ((Game.player
				.isGroupE())) {
			return false;
		}
		switch (type) {
		case 1:
		case 41:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Java masks the shift count to 5 bits, so bit 32 tests the same as bit 0.
	 */
	private static boolean hasBit(int bit, int bitSet) {
		if (((1 << bit) & bitSet) != 0) {
			return true;
		}
		return false;
	}

	private void queueMoveFacing(int i1, int i2, int i3, int i4) {
		queueMove(animationFor(i1, 0, i3), i2);
	}

	// Builds the spawn record for a type-1 unit at the given position.
	public static LevelMap createUnit(int x, int y, int kind) {
		short[] data = new short[23];
		data[0] = 1;
		data[1] = -1;
		// The unscaled position is cast to short and loses anything outside 16 bits. Entry 17
		// keeps its default of 0.
		data[2] = (short) GameCanvas.unscaleValue(x);
		data[3] = (short) GameCanvas.unscaleValue(y);
		data[4] = 0;
		data[5] = 0;
		data[6] = 20;
		data[9] = 0;
		if (kind == 2) {
			data[7] = 40;
		} else if (kind == 5) {
			data[7] = 50;
		} else {
			data[7] = 60;
		}
		// Easy mode overrides the kind-based value of 40, 50 or 60 with 10.
		if (Game.isEasyMode()) {
			data[7] = 10;
		}
		data[11] = -1;
		data[8] = 0;
		data[12] = (short) kind;
		data[14] = -1;
		data[15] = -1;
		data[10] = -1;
		data[13] = -1;
		data[16] = -1;
		data[18] = 1;
		data[19] = 0;
		data[20] = (short) Game.randomRange(16, 48);
		data[21] = 0;
		data[22] = -1;
		return fromData(1, data);
	}

	private void queueMoveWithSpeed(int i1, int i2, int i3) {
		LevelMap unit = this;
		unit.queueMove(animationFor(i1, i3, unit.params[6]), i2);
	}

	private boolean isInRange(LevelMap target, int i1) {
		int targetDir = GameCanvas.directionBetween(
				(target.pixelX - this.pixelX),
				(target.posY - this.posY));
		if (i1 == 0) {
			return isFacing(this.params[6],
					targetDir);
		} else {
			return isFacingSide(this.params[6],
					targetDir);
		}
	}

	public final void moveTo(LevelMap target) {
		if (target == null) {
			return;
		}
		this.updateFacing(target.pixelX, target.posY);
	}

	private void updateFacing(int x, int y) {
		LevelMap unit = this;
		int quadrant = quadrantOf(x - unit.pixelX, y - unit.posY);
		if (unit.params[6] != quadrant) {
			unit.params[6] = quadrant;
			unit.setMode(unit.state);
		}
	}

	/**
	 * The base range depends on state. It is halved while the target is still valid, so running
	 * 1536 becomes 768. An invalid target is cleared as a side effect.
	 */
	private int getAttackRange() {
		LevelMap unit = this;
		int result = 512;
		if (unit.state == 23) {
			result = 2048;
		} else if (unit.state == 36 || unit.state == 5
				|| unit.state == 37 || unit.state == 45) {
			if (unit.isRunning()) {
				result = 1536;
			} else if (unit.isWalking()) {
				result = 768;
			} else {
				result = 512;
			}
		} else if (unit.state == 12) {
			result = 512;
		} else if (unit.state == 26 || unit.state == 35
				|| unit.state == 46) {
			if (unit.params[7] == 2) {
				result = 512;
			} else {
				result = 256;
			}
		} else if (unit.state == 51 || unit.state == 52) {
			result = 1280;
		} else if (unit.state == 66) {
			result = 1024;
		}
		boolean dead = false;
		if (unit.target != null) {
			// A type 12 target is kept only while it is in state 2 and within 100. A type 0x68
			// target is neither checked nor halves the range.
			if (unit.target.type == 12) {
				if (unit.target.state == 2) {
					int dist = Game.distanceBetween(unit,
							unit.target);
					if (dist <= 100) {
						dead = true;
					}
				}
				if (dead == false) {
					unit.target = null;
				}
			} else if (unit.target.type != 0x68) {
				unit.target.updateBounds(0);
				if (!Game.pointInBounds(unit.pixelX, unit.posY,
						unit.target.altBounds)
						|| isDepleted(unit.target)) {
					unit.target = null;
				} else {
					dead = true;
				}
			}
		}
		if (dead) {
			result >>= 1;
		}
		return result;
	}

	private int getCooldownTime() {
		LevelMap unit = this;
		int cooldown;

		if (unit.team >= 10000 && LevelMap.selectedUnit != null) {
			cooldown = cooldownFor(unit,
					LevelMap.selectedUnit.params[11], 1);
		} else {
			// The value is 200, 60 when disabled, or 1000 when charging. It is scaled to 30%
			// unless bits 1 and 2 of params[15] are both set, so 200 becomes 60 and 1000 becomes
			// 300. The map check below can halve it again, for example 60 becomes 30.
			cooldown = 200;
			if (unit.isDisabled()) {
				cooldown = 60;
			} else if (unit.isCharging()) {
				cooldown = 1000;
			}
			if (!hasBit(1, unit.params[15]) || !hasBit(2, unit.params[15])) {
				cooldown = cooldown * 3 / 10;
			}
		}
		if ((Game.mapType == 0 && (Game.isTutorial()
				|| Game.holdA() || Game.holdA()))
				|| (Game.mapType == 1
						&& (Game.isEndNight() || Game.isLockFlag()))) {
			cooldown /= 2;
		}
		return cooldown;
	}

	private void setSpeed(int value) {
		params[6] = value;
	}

	public final int getDamage() {
		return params[2];
	}

	public final void setDamage(int value) {
		params[2] = value;
	}

	private boolean shouldRetreat() {
		LevelMap unit = this;
		LevelMap target = unit.target2;
		int radius = 120;
		boolean z = false;
		// Pending params[13] on a unit that is not frozen returns true without reading the target.
		if (unit.params[13] > 0 && !(unit.isFrozen())) {
			z = true;
		}
		if (z) {
			return true;
		}
		// The radius grows from 120 to 160 when the target is ahead or to the side.
		if (unit.isInRange(target, 0)) {
			radius = 160;
		} else if (unit.isInRange(target, 1)) {
			radius = 160;
		}
		return unit.hasCount()
					&& !(unit.isFrozen())
				? (!Game.isSpecial()
						&& !Game.isPushMode() ? true : unit
							.isCompatible(unit.pixelX, unit.posY))
				: Game.distanceBetween(target, unit) <= radius
						&& !isPathBlocked(unit.pixelX, unit.posY,
								target.pixelX, target.posY, 0);
	}

	public final boolean isBuilding() {
		LevelMap unit = this;
		
		if (unit.state == 15 || unit.state == 31 || unit.state == 16
				|| unit.state == 34 || unit.state == 12 || unit.state == 19
				|| unit.state == 32 || unit.state == 13
				|| unit.state == 14 || unit.state == 17
				|| unit.state == 18 || unit.state == 33
				|| unit.state == 55 || unit.state == 57
				|| unit.state == 56 || unit.state == 60
				|| unit.state == 61 || unit.state == 58
				|| unit.state == 59 || unit.state == 63
				|| unit.state == 64) {
			return true;
		}
		return false;
	}

	public final boolean canAttackAnything() {
		LevelMap unit = this;
		if (unit.isStructure()) {
			return false;
		}
		return unit.isEnabled2() && !(unit.hasFlag(64))
				&& !unit.isBuilding() && unit.state != 0
				&& unit.state != 38 && unit.state != 39
				&& unit.state != 40 && unit.state != 54
				&& unit.state != 48;
	}

	private boolean hasRecharge() {
		if (params[23] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Only the listed map types scan the pool. target2 must be non-null whenever one of those is
	 * active and a state-2 particle exists.
	 */
	private boolean isInDanger() {
		LevelMap unit = this;
		boolean flag = false;
		if (Game.mapType != 0
				&& Game.mapType != 6
				&& Game.mapType != 7
				&& Game.mapType != 2
				&& Game.mapType != 4
				&& Game.mapType != 5
				&& Game.mapType != 10
				&& Game.mapType != 8) {
			return false;
		} else {
			for (int idx2 = 0; idx2 < LevelMap.itemCount; idx2++) {
				Particle item = pool[idx2];
				if (item != null && item.state == 2
						&& unit.target2.lookup(unit.target2.pixelX,
								unit.target2.posY, item.delay,
								item.mode)) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	public final boolean isStanding2() {
		// params[7] selects the posture: 0 standing, 1 walking, 3 retreating, 4 frozen and 5
		// charging. It is read only when the unit is not disabled.
		if (!(isDisabled()) && params[7] == 0) {
			return true;
		}
		return false;
	}

	public final boolean isDisabled() {
		// The unit counts as enabled only when both checks on params[15] pass.
		if (isBitSet(params[15], 0x10) && isBitSet(params[15], 0x20)) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean isWalking() {
		if (!(isDisabled()) && params[7] == 1) {
			return true;
		}
		return false;
	}

	private boolean isRetreating() {
		if (!(isDisabled()) && params[7] == 3) {
			return true;
		}
		return false;
	}

	public final boolean isFrozen() {
		if (!(isDisabled()) && params[7] == 4) {
			return true;
		}
		return false;
	}

	public final boolean isCharging() {
		if (!(isDisabled()) && params[7] == 5) {
			return true;
		}
		return false;
	}

}
