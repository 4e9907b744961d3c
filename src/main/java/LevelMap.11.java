import javax.microedition.lcdui.Graphics;

class LevelMap {
	int state;
	int mode;
	int type;
	int posX;
	int posY;
	int frameIndex;
	int speed;
	int accX;
	int dx;
	int dy;
	int health;
	int id;
	int screenX;
	int screenY;
	int flags;
	int[] params;
	int[] bounds = new int[4];
	int[] hitbox;
	int[] bounds2;
	public static Particle[] entries = new Particle[1000];
	public static int entryCount = 0;
	int radius;
	int baseY;
	Sprite bodySprite;
	int team;
	Animator renderer;
	LevelMap pathNode;
	LevelMap target;
	LevelMap boss;
	private static int countTiles = 0;
	private static int[] achieveTable = new int[4];
	static int spawnCount = 0;
	public static int tileB;
	static int spawnX = 0;
	static int spawnY = 0;
	private static int savedLeft;
	private static int savedTop;
	private static int savedRight;
	private static int savedBottom;
	private static int savedWidth;
	private static int savedHeight;
	private static int savedIndex;

	/**
	 * A snapshot copies its bounds into the scroll limits and tags the player, cursor and partner
	 * with 1024. Redraw and layer changes happen only on a transition, because snapshotActive is
	 * written after those checks.
	 */
	public static void syncState(boolean force) {
		if (Game.ready || force) {
			if (Game.snapshot == null) {
				if (Game.snapshotActive) {
					Game.player.clearFlag(1024);
					Game.cursor.clearFlag(1024);
					if (Game.player.partner != null) {
						Game.player.partner.clearFlag(1024);
					}
				}
				if (Game.snapshotActive) {
					Sprite.setLayer(0);
					Sprite.setLayer(2);
					Sprite.setLayer(3);
					Game.needsRedraw = true;
				}
				Game.snapshotActive = false;
			} else {
				if (!Game.snapshotActive) {
					Sprite.setLayer(1);
				}
				PlayerActor.scrollMax[0] = Game.snapshot.bounds[0];
				PlayerActor.scrollMax[1] = Game.snapshot.bounds[1];
				PlayerActor.scrollMax[2] = Game.snapshot.bounds[2];
				PlayerActor.scrollMax[3] = Game.snapshot.bounds[3];
				Game.player.setFlag(1024);
				Game.cursor.setFlag(1024);
				if (!Game.snapshotActive) {
					Game.needsRedraw = true;
				}
				Game.snapshotActive = true;
				if (Game.player.partner != null) {
					Game.player.partner.setFlag(1024);
				}
			}
		}
	}

	private void handleClick() {
		if (Game.isActiveActor(this)) {
			saveOffset();
			if (GameCanvas.bounded(120, 160, screenX, screenY, 0, 0, 240, 320) != 0) {
				int angle;
				int frame;
				int margin;
				updateBounds(0);
				if (overlapsRect(0)) {
					return;
				}
				// Adding 23 before dividing by 45 rounds to the nearest sector instead of
				// truncating. An index of 30 gives 53 / 45 = 1, and an index of 20 gives 43 / 45 =
				// 0.
				int rounded = GameCanvas.atan2Index(angle = GameCanvas.angleOf(screenX - 120, screenY - 160))
						+ 23;
				int sector = rounded / 45;
				if (type == 39) {
					frame = sector + 71;
					margin = 8;
				} else if (type == 15) {
					frame = sector + 62;
					margin = 8;
				} else if (type != 1 || !isCarried()) {
					frame = sector + 53;
					margin = 8;
				} else {
					frame = sector + 188;
					margin = 15;
				}
				// A point on or past the 240x320 screen edge is pulled inward by margin so the
				// marker stays inside the screen.
				if (screenX < GameCanvas.portals[0][0]) {
					int edgeX = GameCanvas.portals[0][0];
					int edgeY = GameCanvas.portals[0][1];
					if (edgeX <= 0) {
						edgeX += margin;
					} else {
						if (edgeX >= 240) {
							edgeX -= margin;
						}
					}
					if (edgeY <= 0) {
						edgeY += margin;
					} else {
						if (edgeY >= 320) {
							edgeY -= margin;
						}
					}
					if (showPreview(frame, Game.toTileX(edgeX), Game.toTileY(edgeY))) {
						commitPreview();
					}
				} else {
					int edgeX = GameCanvas.portals[1][0];
					int edgeY = GameCanvas.portals[1][1];
					if (edgeX <= 0) {
						edgeX += margin;
					} else {
						if (edgeX >= 240) {
							edgeX -= margin;
						}
					}
					if (edgeY <= 0) {
						edgeY += margin;
					} else {
						if (edgeY >= 320) {
							edgeY -= margin;
						}
					}
					if (showPreview(frame, Game.toTileX(edgeX), Game.toTileY(edgeY))) {
						commitPreview();
					}
				}
			}
		}
	}

	final boolean showPreview(int tileIndex, int pixelX, int pixelY) {
		if (tileIndex < 0) {
			return false;
		}
		if (pathNode == null) {
			pathNode = create(9, new short[] { 9, -1, (short)pixelX, (short)pixelY, (short)tileIndex, 0, 100, 50, 50, 0, 0, 0, 0, 0, 0});
			if (pathNode != null) {
				// A params[7] of 3 makes updateBehavior return immediately, so the marker never
				// reacts to the player.
				pathNode.params[7] = 3;
				if (hasFlag(1024)) {
					pathNode.setFlag(1024);
				}
			} else {
				return false;
			}
		} else if (pathNode != null) {
			pathNode.setTile(tileIndex, -1);
			pathNode.posX = pixelX;
			pathNode.posY = pixelY;
		} else {
			return false;
		}
		return true;
	}

	final void clearPreview() {
		if (pathNode != null) {
			pathNode.destroy();
			pathNode = null;
		}
	}

	/**
	 * This is the exact inverse of highlightPreview: it clears bit 0x10 and sets bits 8 and 4. The
	 * node's 1024 flag is then made to follow the owner's.
	 */
	final void commitPreview() {
		if (pathNode != null) {
			pathNode.flags &= -17;
			pathNode.flags |= 8;
			pathNode.flags |= 4;
			if (hasFlag(1024)) {
				pathNode.setFlag(1024);
			} else {
				pathNode.clearFlag(1024);
			}
		}
	}

	final void highlightPreview() {
		if (pathNode != null) {
			pathNode.flags |= 0x10;
			pathNode.flags &= -9;
			pathNode.flags &= -5;
		}
	}

	final void showCursor(int value) {
		if (showPreview(116, posX + dx, bounds[1])) {
			commitPreview();
		}
	}

	private void placeAt(int frame, int x, int y) {
		if (showPreview(frame, x, y)) {
			commitPreview();
		}
	}

	private void updateBehavior() {
		// Case 0/2 deliberately falls into case 3's return while the player overlaps. After the
		// player leaves a touched entry (params[3] == 1), params[4] == 1 destroys it and any other
		// value only hides it.
		switch (params[7]) {
		case 0:
		case 2:
			if (isSameSpeed(this, Game.player) && Game.overlaps(Game.player.hitbox, bounds)) {
				flags &= -17;
				params[3] = 1;
			} else {
				if (params[3] == 1) {
					if (params[4] == 1) {
						destroy();
						bodySprite = null;
						return;
					}
					flags |= 0x10;
					bodySprite = null;
					return;
				}
				break;
			}
		case 3:
			return;
		case 5:
			if (isSameSpeed(this, Game.player) && Game.overlaps(Game.player.hitbox, bounds)) {
				setFlag(0x10);
				params[3] = 1;
			} else {
				if (params[3] != 1) {
					break;
				}
				if (params[4] == 1) {
					destroy();
					return;
				}
				clearFlag(0x10);
			}
			return;
		case 4:
			if (isSameSpeed(this, Game.player) && Game.intersects(bounds, Game.mask)) {
				destroy();
				return;
			}
			return;
		// Case 1 falls through to default. Overlapping hides this entry while the player's own
		// preview is shown, unless flag 32 is set.
		case 1:
			if (isSameSpeed(this, Game.player) && Game.overlaps(Game.player.hitbox, bounds)) {
				if ((flags & 32) == 0) {
					if (Game.player.pathNode != null && (Game.player.pathNode.flags & 0x10) == 0) {
						flags |= 0x10;
					} else {
						flags &= -17;
					}
				}
				params[3] = 1;
				return;
			} else if (params[3] == 1 && params[4] == 1) {
				destroy();
				bodySprite = null;
				return;
			}
		default:
			return;
		}
	}

	private static LevelMap createBarrier(int x, int y, int kind) {
		int barrierKind = kind;
		int allowed = 1;
		// At night kinds 51, 32, 24 and 4 are never created, and in the evening kind 0 is not.
		if (Game.isNight()) {
			switch (barrierKind) {
			case 51:
			case 32:
			case 24:
			case 4:
				allowed = 0;
			}
		} else if (Game.isEvening()) {
			if (barrierKind == 0) {
				allowed = 0;
			}
		}
		if (allowed == 0) {
			return null;
		}
		int count = 0;
		// Kind 0 allows at most two: the loop refuses once it has counted two existing type-15
		// units of kind 0.
		if (barrierKind == 0) {
			for (int index = 0; index < Game.unitCount; index++) {
				LevelMap unit;
				if ((unit = Game.units[index]).type == 15 && unit.params[0] == barrierKind && ++count >= 2) {
					allowed = 0;
				}
			}
		}
		if (allowed == 0) {
			return null;
		}
		LevelMap barrier = create(15, new short[] { 15, -1, (short)GameCanvas.toFixed(x), (short)GameCanvas.toFixed(y),
				(short)kind, 0, 20, (short)mapTypeToSprite(kind) });
		if (Game.isHard()) {
			barrier.setFlag(4);
		}
		// A barrier on a tile with flag 12 gets flag 512 and depth 70.
		if (barrier.updateCurrentTile() == 12) {
			barrier.setFlag(512);
			barrier.setDepth(70);
		}
		return barrier;
	}

	/**
	 * Kinds 0 to 32 in steps of 4 map to 345 to 353 in order, so 20 gives 350. Kinds 39 and 43
	 * give 354 and 355, and any other kind gives -1.
	 */
	private static int mapTypeToSprite(int kind) {
		switch (kind) {
		case 43:
			return 355;
		case 39:
			return 354;
		case 32:
			return 353;
		case 28:
			return 352;
		case 24:
			return 351;
		case 20:
			return 350;
		case 16:
			return 349;
		case 12:
			return 348;
		case 8:
			return 347;
		case 4:
			return 346;
		case 0:
			return 345;
		default:
			return -1;
		}
	}

	private void updateTarget() {
		if ((target != null) && (target.type == 104) && (target.params[2] == 11)) {
			dy = GameCanvas.tableFor(target.params[7]);
			int tileFlag;
			// The actor moves only while the tile at the next step has flag 1 or 12. Otherwise its
			// motion is reset.
			if (((tileFlag = Game.tileFlagAt(posX >> 8, posY + dy >> 8)) == 1)
					|| (tileFlag == 12)) {
				integrate();
			} else {
				resetMotion();
				return;
			}
		}
	}

	/**
	 * Returns false without changing the selection when findSlot finds nothing. Otherwise the
	 * selected slot is restored afterwards.
	 */
	private static boolean tryUseItem() {
		int oldSlot = Game.player.getSlot();
		int slot;
		if ((slot = Game.player.findSlot(oldSlot)) != -1) {
			int savedSlot = Game.player.getSlot();
			Game.player.selectSlot(oldSlot);
			int itemSlot = PlayerActor.computeSpawn(oldSlot);
			int snapY = Game.player.computeSnapY(itemSlot);
			Game.player.addReserve(Game.player.getSlot(), snapY);
			Game.player.selectSlot(savedSlot);
			return true;
		}
		return false;
	}

	private void updateState() {
		
		// This hides the marker every tick. handleClick, which runs last, commits it again only
		// while the actor is on screen, so the marker disappears as soon as that stops.
		highlightPreview();
		updateTarget();

		// A nonzero params[2] makes the entry fall by 512 per tick until it reaches a tile with
		// flag 1 or 12.
		if (params[2] != 0) {
			dy = 512;
			integrate();
			int tileFlag;
			if (((tileFlag = Game.tileFlagAt(posX >> 8, posY >> 8)) == 1)
					|| (tileFlag == 12)) {
				resetMotion();
				params[2] = 0;
			}
		}

		switch (state) {
		case 0:
			updateBounds(0);
			if (((LevelMap) Game.player).state != 67) {
				if ((isSameSpeed(this, Game.player))
						&& (Game.overlaps(bounds2, Game.player.hitbox))) {
					int code;
					boolean needsCall = false;
					label: switch (code = params[0]) {
						case 12:
						case 20:
						case 28:
						case 43:
						case 47:
							needsCall = true;
							break label;
						default:
							break label;
					}
					boolean hasCall = needsCall;

					if (hasCall) {
						placeAt(116, Game.player.posX + ((LevelMap) Game.player).dx, Game.player.bounds[1]);
					}

					// Codes 12, 20, 28, 43 and 47 also need canSpend(16416). Code 43 has no case
					// below, so ok stays true for it.
					if (!hasCall || Game.canSpend(16416)) {
						boolean ok = true;
						switch (params[0]) {
						case 0:
							Game.player.addCoins(Game.player.params[2] / 4);
							break;
						case 4:
							if (Game.player.isAmmoReady()) {
								if (!tryUseItem()) {
									ok = false;
								}
							} else {
								ok = false;
							}
							break;
						case 8:
							Game.player.setMode(0);
							break;
						case 67:
							Game.player.setItemSlot(Game.getBaseScore());
							break;
						case 71:
							PlayerActor.setTimers(100, Game.getCoinValue());
							break;
						case 63:
						case 59:
							Game.player.addHealthPool(1);
							break;
						case 16:
							Game.player.setEnergy(96000);
							break;
						// The next four cases differ only in the slot selected (0, 4, 8 or 16). If
						// that item already sits in a slot, its total is carried back into the
						// reserve.
						case 12: {
							Game.player.selectSlot(0);
							int slot = Game.player.findSlot(Game.player.getSlot());
							int total = 0;
							if (slot == -1) {
								slot = Game.player.findFreeSlot();
							} else {
								total = Game.player.getTotal();
							}
							Game.player.putSlot(Game.player.getSlot(),slot);
							if (total > 0) {
								Game.player.addReserve(Game.player.getSlot(), total);
							}
							Game.player.restart();
							break;
						}
						case 20: {
							Game.player.selectSlot(4);
							int slot = Game.player.findSlot(Game.player.getSlot());
							int total = 0;
							if (slot == -1) {
								slot = Game.player.findFreeSlot();
							} else {
								total = Game.player.getTotal();
							}
							Game.player.putSlot(Game.player.getSlot(),slot);
							if (total > 0) {
								Game.player.addReserve(Game.player.getSlot(), total);
							}
							Game.player.restart();
							break;
						}
						case 28: {
							Game.player.selectSlot(8);
							int slot = Game.player.findSlot(Game.player.getSlot());
							int total = 0;
							if (slot == -1) {
								slot = Game.player.findFreeSlot();
							} else {
								total = Game.player.getTotal();
							}
							Game.player.putSlot(Game.player.getSlot(),slot);
							if (total > 0) {
								Game.player.addReserve(Game.player.getSlot(), total);
							}
							Game.player.restart();
							break;
						}
						case 47: {
							Game.player.selectSlot(16);
							int slot = Game.player.findSlot(Game.player.getSlot());
							int total = 0;
							if (slot == -1) {
								slot = Game.player.findFreeSlot();
							} else {
								total = Game.player.getTotal();
							}
							Game.player.putSlot(Game.player.getSlot(),slot);
							if (total > 0) {
								Game.player.addReserve(Game.player.getSlot(), total);
							}
							Game.player.restart();
							break;
						}
						case 24:
							if (Game.player.isGroupB()) {
								if (!tryUseItem()) {
									ok = false;
								}
							} else {
								ok = false;
							}
							break;
						case 32:
							if (Game.player.isGroupC()) {
								if (!tryUseItem()) {
									ok = false;
								}
							} else {
								ok = false;
							}
							break;
						case 51:
							if (Game.player.isGroupE()) {
								if (!tryUseItem()) {
									ok = false;
								}
							} else {
								ok = false;
							}
							break;
						}
						// When ok is false the state stays 0, so the pickup is tried again on the
						// next overlapping tick.
						if (ok) {
							Game.setLevelPhase(15);
							clearPreview();
							if (hasCall) {
								Game.flashScreen();
							}
							state = 1;
						}
					}
				}
			}
			break;
		case 1:
			if (params[0] != 0) {
				// Sprite 345 belongs to kind 0, so any other kind swaps it for its own sprite.
				if (params[1] == 345) {
					params[1] = mapTypeToSprite(params[0]);
				}
			}
			int effectFrame = params[0] + 3;
			int spriteId = params[1];
			// only one pickup effect exists at a time
			if (Game.effect != null) {
				Game.effect.destroy();
				Game.effect = null;
			}
			Game.effect = create(16, new short[] { 16, -1, -1, -1, 5, (short)effectFrame, 2, (short)2060, 101, (short)spriteId});
			Game.attachActor(this);
			Game.detachActor(this);
			destroy();
		}
		
		handleClick();
	}
	
	public final void scanForTargets() {
		// Only state 1 scans, and codes 28 and 7 never hit anything.
		if (state != 1||params[0]==28||params[0]==7)	{
			return;
		}
		if (isBlocked(params[8], params[9], params[10], params[11], 1)) {
			state = 2;
			params[19] = 0;
			return;
		}
		for (int j = 0; j < Game.actorCount; j++) {
			// Code 0 tests bit 1 and codes 8, 16 and 9 test bit 2. Any other code gives a mask of
			// 0, which no type-3 actor matches.
			int k = params[0]==8||params[0]==16||params[0]==9?2:0;
			int hitMask=params[0]==0?1:k;
			if (Game.actors[j].type == 3) {
				if (speed <= 7680) {	
					if ((Game.actors[j].params[7] & hitMask) != 0 && Game.actors[j].state == 0 && Game.actorOverlaps(this, Game.actors[j].bounds2)) {
						int cost=getCostForType(params[0]);
						// The cost is subtracted only while health is positive. The actor switches
						// to state 1 once it reaches zero or less.
						if (Game.actors[j].params[6] > 0) {
							Game.actors[j].params[6] -=cost;
						}
						if (Game.actors[j].params[6] <= 0)
						{
							Game.actors[j].changeState(1);
						}
						state = 2;
						params[19] = 0;
						params[15] = 14;
						return;
					}
				}
			} else {
				if (Game.actors[j].type == 108 && !Game.player.hasFlag(0x400) && ((boss == Game.player && Game.player.anchor == null) || (Game.player.anchor != null && (Game.player.anchor.hasFlag(0x200) == false))) && Game.isSameSpeed(this, Game.actors[j].hitbox)&&params[0]!=1) {
					state = 2;
					params[19] = 0;
					params[15] = 14;
					return;
				}
			}
		}
	}

	private void drawTrail(Graphics graphics, int x, int y, int kind) {
		if (this.bodySprite != null) {
			TextRenderer frames = this.bodySprite.getRenderer();
			// Kinds 3, 4 and 5 draw nothing, and kind 28 draws a single stretched sprite of length
			// params[20].
			if ((kind != 3 && kind != 4) && (kind != 5)) {
				if (kind != 28) {
					int stepX = -3 * GameCanvas.cosTable(params[16]);
					int stepY = -3 * GameCanvas.sinTable(params[16]);
					int frame = 2;
					if ((kind == 0) || ((kind == 14)||(kind == 25))) {
						frame = 0;
					} else {
						if (kind == 7) {
							frame = params[30];
						}
					}
					int trailX = x;
					int trailY = y;
					int step = 0;
					// This shortens the trail by 2 on each call while the angle is 161 to 223. The
					// change is kept in params[20], with a floor of 2.
					if ((params[16] > 160) && (params[16] < 224)) {
						params[20] -= 2;
					}
					if (params[20] < 2) {
						params[20] = 2;
					}
					// fading copies behind the sprite
					while (step < params[20]) {
						frames.setAlpha(0, ((params[20] - step) * 128) / params[20]);
						frames.draw(graphics, frame, 0, Game.toScreenX(trailX = (trailX + stepX)), Game.toScreenY(trailY = (trailY + stepY)), 0);
						++step;
					}
					frames.setAlpha(0, 255);
					frames.draw(graphics, frame + 1, 0, Game.toScreenX(x), Game.toScreenY(y), 0);
				} else {
					this.saveOffset();
					int length = params[20];
					int endX = this.screenX + GameCanvas.toFixed(length * GameCanvas.cosTable(params[16]));
					int endY = this.screenY + GameCanvas.toFixed(length * GameCanvas.sinTable(params[16]));
					Game.drawSprite(graphics, Game.spriteOf(2, 3), this.screenX, this.screenY, endX, endY, 16777215, 75, 40);
				}
			}
		}
	}
	
	private boolean isInGroupOne() {
		if (params[0] == 35 && (getSpriteId() == 4 || getSpriteId() == 5 || getSpriteId() == 6))
			return true;
		return false;
	}
	
	private boolean isInGroupTwo() {
		if (params[0] == 35 && (getSpriteId() == 8 || getSpriteId() == 9 || getSpriteId() == 10))
			return true;
		return false;
	}
	

}
