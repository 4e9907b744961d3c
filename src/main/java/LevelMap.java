class LevelMap {
	int state;
	int prevState;
	int type;
	int posX;
	int posY;
	int frameIndex;
	int speed;
	int health;
	int offsetY;
	int dx;
	int dy;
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
	public static int itemCount = 0;
	int[] bounds3;

	int radius;

	int baseY;

	private static int nextId;

	Sprite animation2;

	Sprite bodySprite;

	Sprite effectSprite;

	Sprite attackAnim;

	LevelCursor animation3;

	int timer;

	Animator renderer;

	LevelMap child;

	LevelMap target;

	LevelMap leader;

	LevelMap follower;

	int[] counters = new int[13];

	private boolean flipped;

	private int castTime = -1;

	private static int[] cachedPath;

	private static int nextId2 = 0;

	private static short[] pendingIds = new short[500];

	private static int[] colorTable = new int[4];

	private static boolean boundsDirty;

	private static int[][] boundsHistory = new int[20][4];

	private static int frameCounter;

	Particle animation;

	LevelMap target2;

	static int spawnCount3 = 0;

	public Particle currentFrame;

	private boolean active = true;

	private int[] bubbleData;

	private String bubbleText = null;

	public static int cooldown;

	public static int maxCooldown;

	static int counter = 0;
	static int counterY = 0;

	static int activeCount = 0;

	public static int killCount = 0;

	public static int deathCount = 0;

	public static int spawnCount = 0;

	private static int charging = 0;

	private int idleTicks = 0;

	private static int fillA = 0;

	private static int attackCooldown = 0;

	private static int fillC;

	private static int fillD;

	private static int cameraX;

	private static int cameraY;

	private static int fillG;

	private static int fillH;

	private static int fillI;

	private static int fillJ;

	private static int clipX;

	private static int clipY;

	private static int defaultSize = 32;

	private static LevelMap[][] grid;

	private static LevelMap[] units = new LevelMap[50];

	private static int cameraX2 = 0;

	private static int[] costTable = new int[7];

	static LevelMap selectedUnit;

	private static int cameraY2 = 0;

	private static int maxDistance = 10000;

	private static int spawnCount2;

	static int[][] lookup;

	private static int[] indexBuffer = new int[20];

	public static LevelMap create(int type, short[] data) {
		short[] dataCopy = data;
		int typeCopy = type;
		LevelMap unit;
		if (type == 0) {
			(unit = new PlayerActor()).initFromData(typeCopy, dataCopy);
			Game.addUnit(unit);
		} else {
			// type 2 is not spawned once the world holds 60 or more of them
			if (typeCopy == 2 && Game.spawnedCount >= 60) {
				return null;
			}
			(unit = new LevelMap()).initFromData(typeCopy, dataCopy);
			// Type 102 is built and returned but never added to World; every other type is
			// registered.
			if (typeCopy != 102) {
				Game.addUnit(unit);
			}
		}
		return unit;
	}

	/**
	 * Keeps bit 1 of the unit and its sprite in step. Needs animation2 to be non-null, unlike
	 * syncSprite.
	 */
	final void setFlipped(boolean enable) {
		if (enable) {
			flags |= 1;
			animation2.flags |= 1;
			return;
		}
		flags &= ~1;
		animation2.flags &= ~1;
	}

	private static void lockSprite(Sprite sprite, boolean enable) {
		sprite.flags |= 1;
	}

	final void syncSprite() {
		if (animation2 == null) {
			return;
		}
		if ((flags & 1) != 0) {
			animation2.flags |= 1;
			return;
		}
		if ((flags & 1) == 0) {
			animation2.flags &= ~1;
		}
	}

	public final boolean isFacingRight() {
		return hasFlag(1024);
	}

	public final boolean isFacingLeft() {
		return hasFlag(512);
	}

	/**
	 * Neither bit 1024 nor bit 512 is set.
	 */
	public final boolean isStationary() {
		LevelMap self = this;
		if (!hasFlag(1024)) {
			LevelMap self2 = this;
			if (!hasFlag(512)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when exactly one of a and b has bit 1024.
	 */
	public static boolean isFasterThan(LevelMap a, LevelMap b) {
		LevelMap first = a;
		if (a.hasFlag(1024)) {
			LevelMap other = b;
			if (!b.hasFlag(1024)) {
				return true;
			}
		}
		LevelMap current = a;
		if (!a.hasFlag(1024)) {
			LevelMap otherCopy = b;
			if (b.hasFlag(1024)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when both have 1024, both have 512, or both have neither.
	 */
	public static boolean isSameSpeed(LevelMap a, LevelMap b) {
		LevelMap bCopy = b;
		LevelMap aCopy = a;
		LevelMap aCopy2 = a;
		int fast;
		if (a.hasFlag(1024)) {
			LevelMap bCopy2 = bCopy;
			if (bCopy.hasFlag(1024)) {
				fast = 1;
			} else {
				fast = 0;
			}
		} else {
			fast = 0;
		}
		if (fast == 0) {
			LevelMap bCopy3 = b;
			LevelMap aCopy3 = a;
			LevelMap aCopy4 = a;
			int slow;
			if (a.hasFlag(512)) {
				LevelMap bCopy4 = bCopy3;
				if (bCopy3.hasFlag(512)) {
					slow = 1;
				} else {
					slow = 0;
				}
			} else {
				slow = 0;
			}
			if (slow == 0) {
				LevelMap bCopy5 = b;
				LevelMap aCopy5 = a;
				if ((a.isStationary() && bCopy5.isStationary() ? 1 : 0) == 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Also true when either unit has bit 16384.
	 */
	private static boolean isCloser(LevelMap a, LevelMap b, boolean enable) {
		if (!isSameSpeed(a, b)) {
			LevelMap aCopy = a;
			if (!a.hasFlag(16384)) {
				LevelMap bCopy = b;
				if (!b.hasFlag(16384)) {
					return false;
				}
			}
		}
		return true;
	}

	final void setFlag(int flag) {
		flags |= flag;
	}

	final void clearFlag(int flag) {
		flags &= ~flag;
	}

	final boolean hasFlag(int flag) {
		if ((flags & flag) != 0) {
			return true;
		}
		return false;
	}

	static int combineFlags(int a, int b) {
		return a | b;
	}

	static int removeFlags(int a, int b) {
		return a & ~b;
	}

	private static boolean anyFlag(int a, int b) {
		if ((a & b) != 0) {
			return true;
		}
		return false;
	}

	final void setPath(int index, int value) {
		params[index] = value;
	}

	final int getPath(int index) {
		return params[index];
	}

	/**
	 * Stores the current frame's anchor scaled by 256: x in health, y in offsetY. An anchor of 3
	 * becomes 768. Bit 1 mirrors x and bit 2 mirrors y. Nothing changes when there is no animation
	 * or frame.
	 */
	private void updateOffsets() {
		if (getSpriteId() >= 0 && getLastFrame() >= 0) {
			int index = animation2.getFrameSet().animationOffsets[getSpriteId()] + getLastFrame();
			health = animation2.getFrameSet().getAnchorX(index) << 8;
			if ((flags & 1) != 0) {
				health = -health;
			}
			offsetY = animation2.getFrameSet().getAnchorY(index) << 8;
			if ((flags & 2) != 0) {
				offsetY = -offsetY;
			}
			return;
		}
	}

	/**
	 * Direction 0: frames 0–4 add the frame to position unflipped, and frames 5+ add 8 minus the
	 * frame flipped, so frame 6 adds 2. Direction 1: frames 3–5 add 2, frame 2 adds 1, frame 6
	 * adds 1 flipped, and others add nothing. Other directions leave position alone and flip from
	 * frame 5.
	 */
	final int stepAnimation(int position, int direction, int frame) {
		if (direction == 0) {
			if (frame >= 5) {
				setFlipped(true);
				position = position + 8 - frame;
			} else {
				setFlipped(false);
				position += frame;
			}
		} else {
			if (direction == 1) {
				if (frame >= 3 && frame <= 5) {
					position += 2;
				} else {
					if (frame != 2) {
						if (frame == 6) {
							position++;
							setFlipped(true);
							return position;
						}
						setFlipped(false);
						return position;
					}
					position++;
				}
			} else if (frame >= 5) {
				setFlipped(true);
				return position;
			}
			setFlipped(false);
		}
		return position;
	}

	final void setTile(int tile, int value) {
		if (animation2 == null) {
			return;
		}
		// Resets to -1 first so re-setting the current animation with a new value starts it anew
		// while castTime is -1.
		if (castTime == -1 && value != -1 && tile == getSpriteId()) {
			animation2.setAnimation(-1, 1);
		}
		animation2.setAnimation(tile, value);
		castTime = value;
	}

	final void forceTile(int tile, int value) {
		if (animation2 == null) {
			return;
		}
		// Unlike setTile, this always resets first.
		animation2.setAnimation(-1, 1);
		animation2.setAnimation(tile, value);
		castTime = value;
	}

	final boolean hasSprite() {
		return animation2.isFinished();
	}

	private boolean matchesSprite(int id) {
		if (animation2.getAnimation() == id && animation2.isFinished()) {
			return true;
		}
		return false;
	}

	final int getSpriteId() {
		if (animation2 != null && animation2.getFrameSet() != null) {
			return animation2.getAnimation();
		}
		return -1;
	}

	final int getSpriteIndex() {
		if (animation2 != null && animation2.getFrameSet() != null) {
			return animation2.getFrame();
		}
		return -1;
	}

	final int getFrameCount() {
		if (animation2 != null && animation2.getFrameSet() != null) {
			return animation2.getFrameCount();
		}
		return 0;
	}

	/**
	 * Clamps to the last frame. With no frames this gives -1.
	 */
	final int getLastFrame() {
		int spriteIndex;
		if ((spriteIndex = getSpriteIndex()) >= getFrameCount()) {
			return getFrameCount() - 1;
		}
		return spriteIndex;
	}

	/**
	 * Without a sprite, the frame count is 0, so the fallback frame set from currentFrames is not
	 * read.
	 */
	final int totalLength() {
		int total = 0;
		int spriteId = getSpriteId();
		int frames = getFrameCount();
		TextRenderer frameSet = currentFrames();
		for (int frame = 0; frame < frames; frame++) {
			total += frameSet.getFrameDuration(spriteId, frame);
		}
		return total;
	}

	private static void placeSprite(Sprite sprite, int x, int y, int spriteFlags) {
		if (sprite != null) {
			// Replaces all sprite flags rather than adding to them.
			sprite.flags = spriteFlags;
			sprite.setPosition(x, y);
			sprite.refresh();
		}
	}

	private void placeSpriteAt(Sprite sprite, int spriteFlags) {
		if (sprite != null) {
			sprite.setDepth(radius);
			sprite.flags = spriteFlags;
			sprite.setPosition(screenX, screenY);
			sprite.refresh();
		}
	}

	public final void applyPosition() {
		if (animation2 != null) {
			animation2.setDepth(radius);
			// The sprite is shifted up by delay from the unit's screen position.
			animation2.setPosition(screenX, screenY - delay);
			animation2.refresh();
		}
	}

	private void clearSprite() {
		if (animation2 == null) {
			return;
		}
		animation2.setSound(-1);
	}

	private void playSound(int sound) {
		if (animation2 == null) {
			return;
		}
		// Zero, negative and 100 leave the current sound unchanged.
		if (sound > 0 && sound != 100) {
			animation2.setSound(sound);
		}
	}

	/**
	 * Falls back to the world's sprite set for this type. Returns null when that index is
	 * negative.
	 */
	private TextRenderer currentFrames() {
		TextRenderer frameSet = null;
		if (animation2 != null) {
			frameSet = animation2.getFrameSet();
		} else if (Game.spriteSetIndex[type] >= 0) {
			frameSet = Game.spriteSets[Game.spriteSetIndex[type]];
		}
		return frameSet;
	}

	/**
	 * Eight codes run clockwise from 0 (dy < 0 only): 1 is up-right, 2 right, 3 down-right, 4
	 * down, 5 down-left, 6 left and 7 up-left. It returns -1 when dx and dy are both zero.
	 */
	final int directionCode() {
		if (dx > 0) {
			if (dy > 0) {
				return 3;
			}
			if (dy < 0) {
				return 1;
			}
			return 2;
		}
		if (dx < 0) {
			if (dy > 0) {
				return 5;
			}
			if (dy < 0) {
				return 7;
			}
			return 6;
		}
		if (dy > 0) {
			return 4;
		}
		if (dy < 0) {
			return 0;
		}
		return -1;
	}

	/**
	 * Fills the shared cachedPath as groups of four: x, y, id at +2, and a fourth value. Each call
	 * overwrites the previous result.
	 */
	private int[] computePath(boolean fromCurrent) {
		int frame = animation2.getFrameSet().getFrameId(getSpriteId(), 0);
		if (fromCurrent) {
			frame = animation2.getCurrentFrameId();
		}
		if (currentFrames().hasMarkers(frame, -1)) {
			int index = 0;
			if (fromCurrent) {
				index = getSpriteIndex();
			}
			cachedPath = currentFrames().getMarkers(getSpriteId(), index, null, 1, -1);
			LevelMap self = this;
			// entries are groups of four; mirror the x value when flipped
			if (hasFlag(1)) {
				for (int i = 0; i < cachedPath.length; i += 4) {
					cachedPath[i] = -cachedPath[i];
				}
			}
		} else {
			cachedPath = null;
		}
		return cachedPath;
	}

	/**
	 * Reads whatever computePath stored last. It returns {0, 0} when there is no path, the id is
	 * negative, or no group matches.
	 */
	private static int[] lookupPath(int id) {
		int[] result = new int[2];
		if (cachedPath != null && id >= 0) {
			for (int i = 0; i < cachedPath.length; i += 4) {
				if (id == cachedPath[i + 2]) {
					result[0] = cachedPath[i];
					result[1] = cachedPath[i + 1];
					return result;
				}
			}
			return result;
		}
		return result;
	}

	final boolean hasNext() {
		if (renderer != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if a renderer existed at the call, even when it finished and was dropped.
	 */
	private boolean releaseNext() {
		if (renderer != null) {
			renderer.update(GameCanvas.frameTime);
			if (renderer.isFinished()) {
				renderer = null;
			}
			return true;
		}
		return false;
	}

}
