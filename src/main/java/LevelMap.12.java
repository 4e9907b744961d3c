class LevelMap {
	int state;
	int prevState;
	int type;
	int posX;
	int posY;
	int frameIndex;
	int health;
	int dx;
	int dy;
	int accX;
	int screenX;
	int screenY;
	int[] params;
	int[] bounds = new int[4];
	int[] bounds2;
	int[] altBounds;
	public static Particle[] pool = new Particle[1000];
	int[] bounds3;
	int radius;
	int baseY;
	Sprite animation2;
	Sprite bodySprite;
	Animator renderer;
	LevelMap target;
	LevelMap leader;
	private boolean flipped;
	private int castTime = -1;
	private static int nextId2 = 0;
	private static int[] colorTable = new int[4];
	public static int cooldown;
	static int counter = 0;
	static int activeCount = 0;
	private static int charging = 0;
	private static int cameraY;
	private static int cameraX;
	private static int fillI;
	private static int fillJ;
	private static int cameraX2 = 0;

	private void updateBehavior() {
		switch (this.params[0]) {
		case 1:
			switch (this.params[1]) {
			case 80:
			case 81:
			case 82:
			case 83:
				// The curve is sampled over 12 ticks: tick 6 is half of curveRange, and tick 12
				// reaches the end point.
				if (++this.params[2] <= 12) {
					GameCanvas.interpolateCurve(Game.tileToScreenX(this.params[4]), Game.tileToScreenY(this.params[5]),
							Game.tileToScreenX(this.params[6]), Game.tileToScreenY(this.params[7]),
							Game.tileToScreenX(this.params[8]), Game.tileToScreenY(this.params[9]),
							this.params[2] * GameCanvas.curveRange / 12);
					this.screenX = GameCanvas.curveX;
					this.screenY = GameCanvas.curveY;
					this.restoreOffset();
				} else {
					// The mapping is not in order: 80 goes to 84, 81 to 86, 82 to 85 and 83 to 87.
					// params[2] stops counting curve ticks and becomes an 80-tick lifetime that
					// cases 84 to 87 count down.
					this.params[1] = this.params[1] == 80 ? 84
							: (this.params[1] == 81 ? 86 : (this.params[1] == 82 ? 85 : (this.params[1] == 83 ? 87 : -1)));
					this.setTile(this.params[1], -1);
					this.setDepth(this.baseY - 2);
					this.params[2] = 80;
				}
				break;
			case 84:
			case 85:
			case 86:
			case 87:
				if (--this.params[2] <= 0) {
					this.destroy();
				}
				break;
			case 341:
			case 342:
			case 343:
			case 344:
				if (++this.params[2] <= 12) {
					this.params[3] += 10;
					// Moves one twelfth of the start-to-end distance per tick, so the twelfth tick
					// reaches params[8], params[9].
					int dist = Game.pointDistance(this.params[4], this.params[5], this.params[8], this.params[9]) / 12;
					this.moveDirect(this.params[8], this.params[9], GameCanvas.scale(dist));
				} else {
					// 341 picks 345 or 346, 342 and 343 share 347 or 348, and 344 picks 349 or
					// 350. params[2] becomes a 24-tick lifetime.
					this.params[1] = this.params[1] == 341 ? Game.randomRange(345, 346)
							: (this.params[1] == 342 || this.params[1] == 343 ? Game.randomRange(347, 348)
									: (this.params[1] == 344 ? Game.randomRange(349, 350) : -1));
					this.setTile(this.params[1], -1);
					this.params[2] = 24;
					Game.startShake(2, 4, 16);
				}
				break;
			case 345:
			case 346:
			case 347:
			case 348:
			case 349:
			case 350:
				--this.params[2];
				if (this.params[2] >= 16) {
					break;
				}
				if (this.params[2] <= 0) {
					this.destroy();
					// Clamped so that a destroy without a matching increment never leaves the
					// count negative.
					if (--activeCount < 0) {
						activeCount = 0;
					}
				} else {
					this.saveOffset();
					// The ticks from 24 down to 16 hold still. After that, each tick covers the
					// distance left to y 480 divided by the ticks left, so the last tick lands
					// exactly on 480. With screenY 330 and 15 ticks left, the step is 10.
					// params[2] is at least 1 here, so the division never sees zero.
					int step = (480 - this.screenY) / this.params[2];
					this.screenY += step;
					this.restoreOffset();
				}
				break;
			}
			break;
		case 10:
			this.updateBounds(0);
			if (Game.intersects(this.altBounds, Game.player.altBounds)) {
				Game.player.target = this;
			} else if (Game.player.target == this) {
				Game.player.target = null;
			}
			if (this.animation2.getAnimation() == 16) {
				this.posX = Game.player.posX;
				this.posY = ((LevelMap) Game.player).posY + 1;
				if (this.animation2.isFinished()) {
					this.animation2.play(21, -1);
					this.params[2] = 16;
				}
				// Every branch of this case returns, so the shared finished-animation check at the
				// end of the method never runs for it.
				return;
			} else if (this.animation2.getAnimation() == 21) {
				this.posX = Game.player.posX;
				this.posY = ((LevelMap) Game.player).posY + 1;
				// The post-decrement with "< 0" means a counter set to 16 destroys on the 18th
				// update, not the 16th.
				if (this.params[2]-- < 0) {
					this.destroy();
					if (Game.player.target == this) {
						Game.player.target = null;
					}
				}
				return;
			} else if (this.animation2.getAnimation() == 37) {
				if (this.animation2.isFinished()) {
					this.animation2.play(38, -1);
					this.params[2] = 48;
				}
				return;
			} else if (this.animation2.getAnimation() == 38) {
				if (this.params[2]-- < 0) {
					this.destroy();
					if (Game.player.target == this) {
						Game.player.target = null;
					}
				}
				return;
			} else {
				if (this.animation2.isFinished() || !Game.intersects(this.bounds, Game.viewBounds)) {
					this.destroy();
					if (Game.player.target == this) {
						Game.player.target = null;
					}
				}
				return;
			}
		case 11:
			switch (this.getSpriteId()) {
			case 1:
				this.updateBounds(0);
				Game.player.updateBounds(1);
				if (!Game.isObscured(this.altBounds) && Game.intersects(this.altBounds, Game.player.bounds2)) {
					Game.player.hitTarget(null, 20, 0);
				}
				break;
			}
			if (!Game.intersects(this.bounds, Game.viewBounds)) {
				this.destroy();
			}
			break;
		case 13:
			if (this.getSpriteId() == 0) {
				this.attackNearby(0, 12, 6);
			}
			break;
		case 18:
			if (this.params[1] == 10 || this.params[1] == 20) {
				if (!Game.intersects(this.bounds, Game.viewBounds)) {
					this.destroy();
				}
				// Returning keeps these objects alive after their animation ends; only leaving the
				// view removes them.
				return;
			} else if (this.animation2.isFinished()) {
				this.destroy();
			}
			break;
		case 28:
			switch (this.getSpriteId()) {
			case 0:
			case 3:
				int cost = 700;
				if (this.getSpriteId() == 0) {
					int slot = Game.player.selectedSlot();
					cost = Game.player.matchesSprite(slot);
				}
				if (PlayerActor.hasDamageBonus() && anyFlag(this.params[11], 4)) {
					// For example, cost 700 with damageBonus 50 becomes 1050. Applied only when
					// params[11] has bit 4.
					cost = (100 + PlayerActor.damageBonus) * cost / 100;
				}
				this.attackNearby(cost, 2, this.params[11]);
				break;
			}
			break;
		case 35:
			this.highlightPreview();
			switch (this.getSpriteId()) {
			case 0:
			case 1:
			case 2:
			case 3:
				int cost = 700;
				int range = 2;
				if (this.getSpriteId() == 0) {
					int unitKind = Game.lookupKind(25);
					cost = Game.player.matchesSprite(unitKind);
				} else if (this.getSpriteId() == 1) {
					int unitKind = Game.lookupKind(26);
					cost = Game.player.matchesSprite(unitKind);
				} else if (this.getSpriteId() == 3) {
					cost = 50;
					range = 3;
				}
				this.attackNearby(cost, range, 7);
				break;
			case 4:
				this.updateTarget();
				for (int i = 0; i < Game.unitCount; ++i) {
					LevelMap lc;
					if (isMobileType((lc = Game.units[i]).type) && !isDepleted(lc) && isSameSpeed(lc, this)
							&& Game.distance(this, lc) <= 60) {
						this.setTile(5, 1);
					}
				}
				if (isSameSpeed(this, Game.player) && Game.distance(this, Game.player) <= 40) {
					this.placeAt(111, Game.player.posX + ((LevelMap) Game.player).dx, Game.player.bounds[1] + Game.player.dy);
					if (Game.canTrigger(1)) {
						Game.triggerEffect();
						Game.player.setSpeed(1);
						this.destroy();
					}
				}
				break;
			case 5:
				this.updateTarget();
				if (this.animation2.isFinished()) {
					this.setTile(6, 1);
					this.setDepth(this.baseY + 2);
				}
				break;
			case 6:
				this.updateTarget();
				if (this.animation2.isFinished()) {
					this.spawnEffect(this.posX, this.posY, -1, true, true, false, 0);
					this.destroy();
				}
				break;
			case 7:
				// Same curve as above, but over 8 ticks.
				if (++this.params[2] <= 8) {
					GameCanvas.interpolateCurve(Game.tileToScreenX(this.params[4]), Game.tileToScreenY(this.params[5]),
							Game.tileToScreenX(this.params[6]), Game.tileToScreenY(this.params[7]),
							Game.tileToScreenX(this.params[8]), Game.tileToScreenY(this.params[9]),
							this.params[2] * GameCanvas.curveRange / 8);
					this.screenX = GameCanvas.curveX;
					this.screenY = GameCanvas.curveY;
					this.restoreOffset();
				} else {
					this.setTile(8, 1);
					this.setDepth(this.baseY - 1);
					if (this.updateCurrentTile() == 12) {
						this.setFlag(512);
						this.setDepth(70);
					}
					// charging stays 1 through steps 7 to 9 and is cleared only when step 10
					// finishes.
					charging = 1;
				}
				break;
			case 8:
				this.updateTarget();
				if (this.animation2.isFinished()) {
					this.setTile(9, 1);
					charging = 1;
				}
				break;
			case 9:
				this.updateTarget();
				if (this.animation2.isFinished()) {
					this.setTile(10, 1);
					charging = 1;
				}
				break;
			case 10:
				this.updateTarget();
				if (this.animation2.isFinished()) {
					this.spawnEffect(this.posX, this.posY, -1, true, true, false, 1);
					this.destroy();
					charging = 0;
				}
				break;
			}
			break;
		case 50:
			this.updateBounds(0);
			if (Game.intersects(this.altBounds, Game.player.bounds2)) {
				this.interact(Game.player, 250, 17, 0, 0, -1);
			}
			break;
		case 54:
			if (this.getSpriteId() >= 0 && this.getSpriteId() <= 14) {
				this.updateBounds(0);
				if (!Game.isObscured(this.altBounds)) {
					for (int i = 0; i < Game.objectCount; ++i) {
						LevelMap lc;
						if (!isMobileType((lc = Game.objects[i]).type)
								&& (lc.type != 12 || !lc.canAttack()) && (lc.type != 39 || !lc.canAutoAttack())
								&& (lc.type != 19 || lc.params[0] != 14
										|| lc.getSpriteId() != 2 && lc.getSpriteId() != 12)
								&& (lc.type != 11 || isDepleted(lc))) {
							if (lc.type == 6 && lc.state == 1 && Game.intersects(this.altBounds, lc.bounds)) {
								lc.resetLinked();
							}
						} else {
							lc.updateBounds(0);
							if (Game.intersects(this.altBounds, lc.altBounds)) {
								this.interact(lc, getCostForType(0), 1, lc.posX - this.posX, lc.posY - this.posY,
										-1);
							}
						}
					}
				}
				if (Game.player.leader != this && this.castTime == -1) {
					// The frame index is read before changeAnimation, so the new animation can
					// resume on the same frame.
					final int spriteIndex = this.getSpriteIndex();
					this.changeAnimation(this.getSpriteId(), 1);
					this.animation2.setFrame(spriteIndex);
					this.destroy();
					break;
				}
				// Player states 34, 36, 37 and 38 keep the link; any other state releases it.
				if (Game.player.leader == this && ((LevelMap) Game.player).state != 36
						&& ((LevelMap) Game.player).state != 37 && ((LevelMap) Game.player).state != 38
						&& ((LevelMap) Game.player).state != 34) {
					Game.player.leader = null;
					final int spriteIndex = this.getSpriteIndex();
					this.changeAnimation(this.getSpriteId(), 1);
					this.animation2.setFrame(spriteIndex);
					this.destroy();
				}
			}
			break;
		}
		// Shared exit for every case that breaks instead of returning: an object with no animation
		// or a finished one is removed.
		if (this.animation2 == null || this.animation2.isFinished()) {
			this.destroy();
		}
	}

	// Builds the spawn record for a type 22 unit at the given tile.
	private static LevelMap createUnit3(final int tileX, final int tileY, final int level) {
		final short[] data = new short[20];
		data[0] = 22;
		data[1] = -1;
		data[2] = (short) GameCanvas.tileToPixel(tileX);
		data[3] = (short) GameCanvas.tileToPixel(tileY);
		data[4] = 0;
		data[5] = 0;
		data[6] = 20;
		data[9] = 0;
		// Level 1 stores 1 in data[7]; every other level stores 50.
		if (level == 1) {
			data[7] = 1;
		} else {
			data[7] = 50;
		}
		data[8] = 0;
		data[10] = -1;
		data[12] = (short) level;
		data[14] = -1;
		data[15] = -1;
		data[13] = -1;
		data[11] = -1;
		data[17] = (short) Game.randomRange(16, 48);
		data[18] = -1;
		return create(22, data);
	}

	private void followUnit(final LevelMap lc) {
		if (lc == null) {
			return;
		}
		this.faceToward(lc.posX, lc.posY);
	}

	private void faceToward(final int x, final int y) {
		final int dir;
		// setState is re-issued with the current state only when the quadrant changes, so it
		// restarts facing the new direction.
		if (this.params[2] != (dir = quadrantOf(x - this.posX, y - this.posY))) {
			this.params[2] = dir;
			this.setState(this.state);
		}
	}

	private boolean canBeSeen() {
		// With neither fog nor night active, every position counts as visible.
		if (!Game.isFogActive() && !Game.isNightActive()) {
			return true;
		}
		return isVisibleAt(this.posX, this.posY);
	}

	public final boolean isIdle2() {
		if (this.params[4] == 0) {
			return true;
		}
		return false;
	}

	public final boolean isMoving2() {
		if (this.params[4] == 1) {
			return true;
		}
		return false;
	}

	public final boolean isAttacking2() {
		if (this.params[4] == 2) {
			return true;
		}
		return false;
	}

	private boolean isReady() {
		if (this.params[18] <= 0) {
			return true;
		}
		return false;
	}

	private boolean isStructure() {
		// These are the states entered on death (7, 13, 19, 25) and the ones that set params[16]
		// to 80 (8, 14, 20, 26). isSelectable3 rejects them, so a dying unit takes no further
		// damage.
		if (this.state == 7 || this.state == 19 || this.state == 8 || this.state == 20 || this.state == 14
				|| this.state == 26 || this.state == 13 || this.state == 25) {
			return true;
		}
		return false;
	}

	public final boolean isSelectable3() {
		if (this.hasNext()) {
			return false;
		}
		if (this.isEnabled2() && !this.hasFlag(64) && !this.isStructure() && this.state != 0) {
			return true;
		}
		return false;
	}

	public final void takeDamage(int n, final int param) {
		if (this.isSelectable3()) {
			if (param == 12) {
				this.prepareSpecialHit();
				// When param is 12, the given amount is replaced by specialDamage; zero or less
				// cancels the hit.
				if ((n = PlayerActor.specialDamage()) <= 0) {
					return;
				}
			}
			if ((this.params[1] -= n) > 0) {
				this.params[10] = 32;
				boolean guard = true;
				// For these hit types the flinch into state 6 happens only about 5 times in 100;
				// other types always allow it.
				if (param == 17 || param == 1 || param == 21 || param == 22 || param == 4) {
					if (Game.randomRange(0, 100) < 5) {
						guard = true;
					} else {
						guard = false;
					}
				}
				if (this.isIdle2() && this.state != 6 && !this.isStructure()
						&& !this.hasFlag(536870912) && guard) {
					this.setState(6);
				}
			} else {
				Game.onKilled(this);
				// Moving units die through states 19 or 25, and idle or attacking ones through 7
				// or 13; param 1 picks 25 or 13. Units in any other mode keep their state.
				if (this.isMoving2()) {
					if (param == 1) {
						this.setState(25);
					} else {
						this.setState(19);
					}
				} else if (this.isIdle2() || this.isAttacking2()) {
					if (param == 1) {
						this.setState(13);
					} else {
						this.setState(7);
					}
				}
				Game.playSound(22);
			}
			// Runs whether the unit survived or died.
			if (param == 1) {
				this.updateSprite(3);
			} else {
				this.updateSprite(0);
			}
		}
	}

	public final void setState(final int state) {
		// Read before the switch because state 24 overwrites params[2]; queueMove still receives
		// the old direction.
		final int frame = this.params[2];
		switch (state) {
		case 1:
			this.queueMove(0, -1, frame, 0);
			break;
		case 2:
			this.queueMove(5, -1, frame, 0);
			break;
		case 3:
			this.queueMove(15, 1, frame, 0);
			break;
		case 4:
			this.queueMove(0, -1, frame, 0);
			break;
		case 5:
			this.queueMove(45, 1, frame, 0);
			break;
		case 6:
			this.queueMove(10, 1, frame, 0);
			break;
		case 7:
			this.queueMove(50, 1, frame, 0);
			this.resetAnimFrame();
			this.params[1] = 0;
			break;
		case 8:
			this.params[16] = 80;
			this.queueMove(40, -1, frame, 0);
			break;
		case 9:
			this.queueMove(5, -1, frame, 0);
			break;
		case 10:
			this.params[12] = PlayerActor.stunDuration();
			// State 10 queues no move; it only stops motion and starts the stun timer in
			// params[12].
			this.setFlag(536870912);
			this.resetMotion();
			this.radius = 2;
			break;
		case 11:
			this.queueMove(5, -1, frame, 0);
			break;
		case 12:
			this.queueMove(5, -1, frame, 0);
			break;
		case 13:
			this.queueMove(60, 1, frame, 0);
			this.resetAnimFrame();
			this.params[1] = 0;
			break;
		case 14:
			this.params[16] = 80;
			this.queueMove(65, -1, frame, 0);
			break;
		case 15:
			this.queueMove(75, -1, frame, 0);
			break;
		case 16:
			this.queueMove(80, -1, frame, 0);
			break;
		case 17:
			this.queueMove(85, 1, frame, 0);
			break;
		case 18:
			this.queueMove(75, -1, frame, 0);
			break;
		case 19:
			this.queueMove(90, 1, frame, 0);
			this.resetAnimFrame();
			this.params[1] = 0;
			break;
		case 20:
			this.params[16] = 80;
			this.queueMove(95, -1, frame, 0);
			break;
		case 21:
			this.queueMove(80, -1, frame, 0);
			break;
		case 22:
			this.queueMove(80, -1, frame, 0);
			break;
		case 23:
			this.queueMove(80, -1, frame, 0);
			break;
		case 24:
			final int spriteId = this.animation2.getAnimation();
			int n3;
			if (frame >= 5) {
				n3 = spriteId - 8 + frame;
			} else {
				n3 = spriteId - frame;
			}
			// Turns to the opposite of eight directions. Frame 6 becomes 2 and plays spriteId - 2;
			// frame 1 becomes 5 and plays spriteId - 1.
			this.params[2] = (frame + 4) % 8;
			this.queueMove(n3, -1, frame, 0);
			break;
		case 25:
			this.queueMove(100, 1, frame, 0);
			this.resetAnimFrame();
			this.params[1] = 0;
			break;
		case 26:
			this.params[16] = 80;
			this.queueMove(105, -1, frame, 0);
			break;
		}
		this.prevState = this.state;
		this.state = state;
	}
}
