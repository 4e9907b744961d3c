import javax.microedition.lcdui.Graphics;

/**
 * One map object whose type selects its behaviour in update() and its drawing in paint(). params[]
 * holds per-type values, and the same slot means different things for different types. Positions
 * posX and posY are fixed point with 8 fraction bits (value >> 8 gives pixels, 256 is one pixel).
 * Each object has up to four boxes, stored as left, top, right, bottom in the same units: index 0
 * altBounds, 1 bounds2, 2 bounds3, 3 bounds.
 */
class LevelMap {
    int state; // current state
	int prevState;
    int type; //object type
    /**
     * Fixed point with 8 fraction bits. Shifting right by 8 gives pixels, so 0x1400 is 20 px and
     * 0x14000 is 320 px.
     */
    int posX; //position
    int posY; //position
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
    int flags; // bit flags
	int[] params;
    /**
     * Rectangle as left, top, right, bottom. The right minus left gives the width, and index 3 is
     * used as the bottom edge.
     */
    int[] bounds = new int[4];

	int[] bounds2;
	int[] altBounds;
    /**
     * Shared by every instance; 1000 slots. Only the first itemCount slots are searched, and any
     * of them may be null.
     */
    public static Particle[] pool = new Particle[1000];
	public static int itemCount = 0;
	int[] bounds3;

	int radius;

	int baseY;

	private static int triggerCountdown;

	Sprite mainSprite;

	Sprite bodySprite;

	Sprite effectSprite;

	Sprite attackAnim;

	LevelCursor speechBubble;

	int timer;

	Animator script;

	LevelMap child;

	LevelMap target;

	LevelMap leader;

	LevelMap follower;

	int[] counters = new int[13];

	private boolean redrawPending;

	int castTime = -1;

	private static int[] cachedPath;

	static int sortCount = 0;
    /**
     * Only the first sortCount entries are read in paint, and each is an index into Game.objects.
     */
    static short[] pendingIds = new short[500];

	private static int[] mergedBounds = new int[4];

	private static boolean boundsDirty;
    /**
     * Twenty entries of one four-value box each, to match the recordedCount limit in paint.
     */
    private static int[][] boundsHistory = new int[20][4];

	private static int recordedCount;

	Particle routeNode;

	LevelMap aimTarget;

	static int alarm = 0;

	public Particle currentNode;

	private boolean active = true;

	private int[] bubbleData;

	private String bubbleText = null;

	public static int cooldown;

	public static int maxCooldown;

	static int particleZoneValue = 0;
	static int playerZoneValue = 0;

	static int activeCount = 0;

	public static int killCount = 0;

	public static int deathCount = 0;

	public static int spawnCount = 0;

	private static int charging = 0;

	private int idleTicks = 0;

	private static int aiCooldown = 0;

	private static int attackCooldown = 0;

	private static int arcStartX;

	private static int arcStartY;

	private static int arcPeakX;

	private static int arcPeakY;

	private static int arcEndX;

	private static int arcEndY;

	private static int arcStep;

	private static int arcSteps;

	private static int arcCellDx;

	private static int arcCellDy;

	private static int bannerDuration = 32;

	private static LevelMap[][] grid;

	private static LevelMap[] units = new LevelMap[50];

	private static int waveUnitCount = 0;

	private static int[] costTable = new int[7];

	static LevelMap selectedUnit;

	private static int waveNumber = 0;

	private static int maxDistance = 10000;

	private static int bannerTimer;

	static int[][] lookup;

	private static int[] indexBuffer = new int[20];
    private static int globalTick;
    int team;
    private int cachedIndex = -1;
    private static int[] lookupTable;
    private static int[] tempRect = new int[4];
    private static boolean sharedFlag;
    static int globalCount = 0;
    private int[] extraData;
    private static int pendingCount = 0;
    private static int auxCounter = 0;
    private static int cycleCount;
    static LevelMap selected;
    static int sharedCounter = 0;
    private static int[] scratchTable = new int[20];
    LevelMap linkedActor;
    private static int globalCounter;
    static int orbitAngle = 0;
    int destX;
    int destY;
    private int scrollOffset;
    public static int poolSize = 0;
    private static int updateTick;
    Animator behavior;
    LevelMap parent;
    private boolean initialized;
    private static int[] sharedRect;
    private int[] savedParams;
    public static int originX = 0;
    public static int originY = 0;
    private int tick = 0;
    private static int paintCount = 0;
    private static int lastX;
    private static int lastY;
    private static int lastWidth;
    private static int lastHeight;
    private static int lastKind;
    private static int lastState;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static int depthLimit = 10000;
	int id;
	public static int entryCount = 0;
	LevelMap preview;
	LevelMap boss;
	private static int countTiles = 0;
	private static int[] achieveTable = new int[4];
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
    int width;
    int height;
    int accY;
    static int updateCount = 0;
    public static int viewOffset;
    static int spawnIndex = 0;
    private static int lastSpawn = 0;
    private static int clipWidth;
    private static int clipHeight;
    private static int cellSize = 32;
    private static int unitCount = 0;
    private static int selectedIndex = 0;
    static int[][] pathTable;
    int extra;
    int extra2;
	private static int globalTimer;
	private static int globalIndex;
    int[] registers = new int[4];
    public static int total;
    static int step = 0;
   private int extraTimer;

    LevelMap next;

    private boolean anchored;

    private int[] gridPos;

    private int tickCount = 0;

    private static int serial = 10000;
  private static final int MAX_UNITS = 50;
  private static final int NUM_ENEMY_TYPES = 7;
    int frameTimer;
    int animationId;
    int offsetX;
    private int hitTimer;
    int[] areaRect;

    int[] extraParams;

    private int ownerId = -1;

    Particle aimPoint;

    static int spawnCooldown = 0;

    private int[] auxData;
    int frameTime;
    int homeX;
    int homeY;
    int objectId;
    private boolean visible;
    private int linkIndex = -1;
    private static int[] scratch;
    private static int spawnCounter = 0;
    static int droppedItemCount = 0;
    private static int lastDropType;


	public static LevelMap create(int type, short[] data) {
		short[] dataCopy = data;
		int typeCopy = type;
		LevelMap unit;
		if (type == 0) {
			(unit = new PlayerActor()).initFromData(typeCopy, dataCopy);
			Game.addUnit(unit);
		} else {
			// type 2 is not spawned once the world holds 60 or more of them
			if (typeCopy == 2 && Game.projectileCount >= 60) {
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
	 * Keeps bit 1 of the unit and its sprite in step. Needs mainSprite to be non-null, unlike
	 * syncSprite.
	 */
	final void setFlipped(boolean enable) {
		if (enable) {
			flags |= 1;
			mainSprite.flags |= 1;
			return;
		}
		flags &= ~1;
		mainSprite.flags &= ~1;
	}

	private static void lockSprite(Sprite sprite, boolean enable) {
		sprite.flags |= 1;
	}

	final void syncSprite() {
		if (mainSprite == null) {
			return;
		}
		if ((flags & 1) != 0) {
			mainSprite.flags |= 1;
			return;
		}
		if ((flags & 1) == 0) {
			mainSprite.flags &= ~1;
		}
	}

	public final boolean isInForeground() {
		return hasFlag(1024);
	}

	public final boolean isRaised() {
		return hasFlag(512);
	}

	/**
	 * Neither bit 1024 nor bit 512 is set.
	 */
	public final boolean isOnBaseLayer() {
		if (!hasFlag(1024)) {
			if (!hasFlag(512)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when exactly one of a and b has bit 1024.
	 */
	public static boolean differInForeground(LevelMap a, LevelMap b) {
		if (a.hasFlag(1024)) {
			if (!b.hasFlag(1024)) {
				return true;
			}
		}
		if (!a.hasFlag(1024)) {
			if (b.hasFlag(1024)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when both have 1024, both have 512, or both have neither.
	 */
	public static boolean isSameLayer(LevelMap a, LevelMap b) {
		int bothInForeground;
		if (a.hasFlag(1024)) {
			if (b.hasFlag(1024)) {
				bothInForeground = 1;
			} else {
				bothInForeground = 0;
			}
		} else {
			bothInForeground = 0;
		}
		if (bothInForeground == 0) {
			int bothRaised;
			if (a.hasFlag(512)) {
				if (b.hasFlag(512)) {
					bothRaised = 1;
				} else {
					bothRaised = 0;
				}
			} else {
				bothRaised = 0;
			}
			if (bothRaised == 0) {
				if (!(a.isOnBaseLayer() && b.isOnBaseLayer())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Also true when either unit has bit 16384.
	 */
	private static boolean layersMeet(LevelMap a, LevelMap b, boolean enable) {
		if (!isSameLayer(a, b)) {
			if (!a.hasFlag(16384)) {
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
			int index = mainSprite.getSheet().animationOffsets[getSpriteId()] + getLastFrame();
			health = mainSprite.getSheet().getAnchorX(index) << 8;
			if ((flags & 1) != 0) {
				health = -health;
			}
			offsetY = mainSprite.getSheet().getAnchorY(index) << 8;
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

	final void playAnim(int anim, int loops) {
		if (mainSprite == null) {
			return;
		}
		// Resets to -1 first so re-setting the current animation with a new loop count starts it
		// anew while castTime is -1.
		if (castTime == -1 && loops != -1 && anim == getSpriteId()) {
			mainSprite.setAnimation(-1, 1);
		}
		mainSprite.setAnimation(anim, loops);
		castTime = loops;
	}

	final void restartAnim(int anim, int loops) {
		if (mainSprite == null) {
			return;
		}
		// Unlike playAnim, this always resets first.
		mainSprite.setAnimation(-1, 1);
		mainSprite.setAnimation(anim, loops);
		castTime = loops;
	}

	final boolean isAnimationDone() {
		return mainSprite.isFinished();
	}

	private boolean matchesSprite(int id) {
		if (mainSprite.getAnimation() == id && mainSprite.isFinished()) {
			return true;
		}
		return false;
	}

	final int getSpriteId() {
		if (mainSprite != null && mainSprite.getSheet() != null) {
			return mainSprite.getAnimation();
		}
		return -1;
	}

	final int getSpriteIndex() {
		if (mainSprite != null && mainSprite.getSheet() != null) {
			return mainSprite.getFrame();
		}
		return -1;
	}

	final int getFrameCount() {
		if (mainSprite != null && mainSprite.getSheet() != null) {
			return mainSprite.getFrameCount();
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

	/**
	 * Length of the main animation in game frames (GameCanvas.FRAME_MS each), rounded up, so a
	 * move spread over it ends with the animation: four 100 ms frames give 10. At least 1, as the
	 * callers divide by it.
	 */
	final int getAnimationLength() {
		int frames = (totalLength() + GameCanvas.FRAME_MS - 1) / GameCanvas.FRAME_MS;
		return frames > 0 ? frames : 1;
	}

	private static void placeSprite(Sprite sprite, int x, int y, int spriteFlags) {
		if (sprite != null) {
			// Replaces all sprite flags rather than adding to them.
			sprite.flags = spriteFlags;
			sprite.setPosition(x, y);
			sprite.draw();
		}
	}

	/** Draws sprite at this object's screen position and depth with the given flags. */
	private void drawSprite(Sprite sprite, int spriteFlags) {
		if (sprite != null) {
			sprite.setDepth(radius);
			sprite.flags = spriteFlags;
			sprite.setPosition(screenX, screenY);
			sprite.draw();
		}
	}

	public final void applyPosition() {
		if (mainSprite != null) {
			mainSprite.setDepth(radius);
			// The sprite is shifted up by delay from the unit's screen position.
			mainSprite.setPosition(screenX, screenY - delay);
			mainSprite.draw();
		}
	}

	private void clearSprite() {
		if (mainSprite == null) {
			return;
		}
		mainSprite.setSound(-1);
	}

	private void playSound(int sound) {
		if (mainSprite == null) {
			return;
		}
		// Zero, negative and 100 leave the current sound unchanged.
		if (sound > 0 && sound != 100) {
			mainSprite.setSound(sound);
		}
	}

	/**
	 * Falls back to the world's sprite set for this type. Returns null when that index is
	 * negative.
	 */
	private TextRenderer currentFrames() {
		TextRenderer frameSet = null;
		if (mainSprite != null) {
			frameSet = mainSprite.getSheet();
		} else if (Game.defaultSpriteIds[type] >= 0) {
			frameSet = Game.spriteSheets[Game.defaultSpriteIds[type]];
		}
		return frameSet;
	}

	/**
	 * Eight codes run clockwise from 0 (dy < 0 only): 1 is up-right, 2 right, 3 down-right, 4
	 * down, 5 down-left, 6 left and 7 up-left. It returns -1 when dx and dy are both zero.
	 */
	final int getDirection() {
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
		int frame = mainSprite.getSheet().frameAt(getSpriteId(), 0);
		if (fromCurrent) {
			frame = mainSprite.getCurrentFrameId();
		}
		if (currentFrames().hasMarkers(frame, -1)) {
			int index = 0;
			if (fromCurrent) {
				index = getSpriteIndex();
			}
			cachedPath = currentFrames().getMarkers(getSpriteId(), index, null, 1, -1);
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

	final boolean hasScript() {
		if (script != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if a script existed at the call, even when it finished and was dropped.
	 */
	boolean updateScript() {
		if (script != null) {
			script.update(GameCanvas.frameTime);
			if (script.isFinished()) {
				script = null;
			}
			return true;
		}
		return false;
	}


                 /**
                  * Refreshes the box chosen by index (0 to 3) from the current position, params
                  * and sprite frame.
                  */
                 final void updateBounds(int index) {
                 	// Kinds listed here never reach the sprite path below; their boxes come from
                 	// params, and only kinds that set a given index are updated by it. The same
                 	// branch is taken for any kind when there is no sprite or no renderer.
                 	if (mainSprite == null || mainSprite.getSheet() == null ||
                        type == 26 || type == 9 || type == 10 || type == 109 || type == 110 ||
                        type == 112 || type == 113 || type == 114 || type == 35 || type == 16 ||
                        type == 36 || type == 33 || type == 34 || type == 40 || type == 42 || type == 43) {
                 		// no sprite, or a kind whose boxes come from its params
                 		if (type == 100) {
                			bounds = Game.emptyRect(bounds);
                 			bounds[0] = posX;
                 			bounds[1] = posY;
                 			bounds[2] = (posX + (params[1] << 8));
                 			bounds[3] = (posY + (params[2] << 8));
                 			return;
                 		}
                 		else if (type == 104) {
	                 		bounds[0] = posX;
		                 	bounds[1] = posY;
		                 	bounds[2] = (posX + (params[0] << 8));
		                 	bounds[3] = (posY + (params[1] << 8));
		                 	// Two 20-pixel corner squares (20 << 8 = 5120). params[3] == 1 takes
		                 	// bottom-left and top-right; any other value takes top-left and
		                 	// bottom-right.
		                 	if (type == 104 && params[2] == 2) {
		                 		altBounds = Game.emptyRect(altBounds);
		                 		bounds2 = Game.emptyRect(bounds2);
		                 		if (params[3] == 1) {
		                 			altBounds[0] = bounds[0];
		                     		altBounds[1] = (bounds[3] - (20 << 8));
		                     		altBounds[2] = (bounds[0] + (20 << 8));
		                     		altBounds[3] = (bounds[3]);
		                     		bounds2[0] = (bounds[2] - (20 << 8));
		                     		bounds2[1] = (bounds[1]);
		                     		bounds2[2] = (bounds[2]);
		                     		bounds2[3] = (bounds[1] + (20 << 8));
		                 		}
		                 		else {
		                 			altBounds[0] = bounds[0];
		                     		altBounds[1] = bounds[1];
		                     		altBounds[2] = (bounds[0] + (20 << 8));
		                     		altBounds[3] = (bounds[1] + (20 << 8));
		                     		bounds2[0] = (bounds[2] - (20 << 8));
		                     		bounds2[1] = (bounds[3] - (20 << 8));
		                     		bounds2[2] = (bounds[2]);
		                     		bounds2[3] = (bounds[3]);
		                 		}
		                 	}
                 		}
                 		else if (type == 108) {
                 			bounds[0] = posX + (params[2] << 8);
		                 	bounds[1] = posY + (params[3] << 8);
		                 	// Main box is inset by params[2], params[3] with size params[4],
		                 	// params[5]; bounds2 covers the full params[0] by params[1] area from
		                 	// the origin.
		                 	bounds[2] = posX + (((params[2] + params[4]) << 8));
		                 	bounds[3] = posY + (((params[3] + params[5]) << 8));

		                 	bounds2 = Game.emptyRect(bounds2);
		                 	bounds2[0] = posX;
		                	bounds2[1] = posY;
		                 	bounds2[2] = (posX + (params[0] << 8));
		                 	bounds2[3] = (posY + (params[1] << 8));
                 		}
                 		else if (type == 103) {
	                 		bounds[0] = posX;
		                 	bounds[1] = posY;
		                 	bounds[2] = (posX + (params[2] << 8));
		                 	bounds[3] = (posY + (params[3] << 8));
                 		}
                 		else if (type == 9) {
                 			bounds[0] = (posX + (params[8] << 8));
                 			bounds[1] = (posY + (params[9] << 8));
                 			bounds[2] = (bounds[0] + (params[1] << 8));
                 			bounds[3] = (bounds[1] + (params[2] << 8));
                 		}
                 		else if (type == 34) {
                 			bounds[0] = posX + (params[1] << 8);
		                 	bounds[1] = posY + (params[2] << 8);
		                 	bounds[2] = bounds[0] + (params[3] << 8);
		                 	bounds[3] = bounds[1] + (params[4] << 8);
                 		}
                 		else if (type == 10) {
                 			bounds[0] = (posX);
                 			bounds[1] = (posY);
                 			bounds[2] = (posX + (params[1] << 8));
                 			bounds[3] = (posY + (params[2] << 8));
                 		}
                 		else if (type == 2) {
                 			if (params[0] == 13) {
		                 		bounds[0] = (posX - (10 << 8));
			                 	bounds[1] = (posY - (10 << 8));
			                 	bounds[2] = (posX + (10 << 8));
			                 	bounds[3] = (posY + (10 << 8));
		                 	}
		                 	else if (params[0] == 7) {
		                 		altBounds = Game.emptyRect(altBounds);
				                 altBounds[0] = (posX - (10 << 8));
				                 altBounds[1] = (posY - (10 << 8));
				                 altBounds[2] = (posX + (10 << 8));
				                 altBounds[3] = (posY + (10 << 8));
		                 	}
		                 	if (params[0] != 3 && params[0] != 4 && params[0] != 5) {
		                 		// fillRegion gives x, y, width, height in pixels. Without a body
		                 		// sprite or renderer the offsets stay 0 and altBounds keeps the
		                 		// values emptyRect returned.
		                 		if (params[0] == 29 && index == 0) {
		                 			altBounds = Game.emptyRect(altBounds);
						                int offsetX = 0;
						                int offsetY = 0;

					                	if (bodySprite != null) {
					                		TextRenderer renderer = bodySprite.getSheet();
					                		if (renderer != null) {
					                			int id = bodySprite.getAnimation();
					               				int spriteIndex = bodySprite.getFrame();
							                	renderer.fillRegion(id, spriteIndex, 0, altBounds, 0);
					                			offsetX = renderer.getOffsetX(id, spriteIndex);
							                	offsetY = renderer.getOffsetY(id, spriteIndex);
							                }
						                }

						               	altBounds[0] = (posX + ((altBounds[0] + offsetX) << 8));
				                 		altBounds[1] = (posY + ((altBounds[1] + offsetY) << 8));
				                 		// altBounds[0] is already absolute and shifted here, so
				                 		// adding the shifted width yields the right edge.
				                 		altBounds[2] = (altBounds[0] + ((altBounds[2]) << 8));
				                 		altBounds[3] = (altBounds[1] + ((altBounds[3]) << 8));
		                 			}
							    }
						 		else if (bodySprite != null) {
				                	int id = bodySprite.getAnimation();
				               		int spriteIndex = bodySprite.getFrame();
				               		applyBounds(bodySprite.getSheet(), bounds, id, spriteIndex, posX, posY, flags & 1);
				                }
                		}
                 		else if (type == 106) {
		                	// 5120 is 20 << 8 and 40960 is 160 << 8, giving a 40 by 320 pixel box
		                	// centred on the position.
		                	bounds[0] = posX - 5120;
		                 	bounds[1] = posY - 40960;
		                 	bounds[2] = posX + 5120;
		                 	bounds[3] = posY + 40960;
                 		}
	                 	else if (type == 107) {
                 			bounds[0] = posX;
		                 	bounds[1] = posY;
		                 	bounds[2] = posX + (params[1] << 8);
		                 	bounds[3] = posY + (params[2] << 8);
                 		}
                 		else if (type == 26) {
			                 bounds[0] = posX + (params[2] << 8);
			                 bounds[1] = posY + (params[3] << 8);
			                 bounds[2] = bounds[0] + (params[4] << 8);
			                 bounds[3] = bounds[1] + (params[5] << 8);
		                 }
		                 else if (type == 109) {
		                 	bounds2 = Game.emptyRect(bounds2);
			                 bounds2[0] = posX + (params[1] << 8);
			                 bounds2[1] = posY + (params[2] << 8);
			                 bounds2[2] = bounds2[0] + (params[3] << 8);
			                 bounds2[3] = bounds2[1] + (params[4] << 8);
		                 	
		                 	// Copied element by element, so bounds and bounds2 stay separate
		                 	// arrays with equal values.
		                 	bounds[0] = bounds2[0];
		                 	bounds[1] = bounds2[1];
		                 	bounds[2] = bounds2[2];
		                 	bounds[3] = bounds2[3];
                 		}
                 		else if (type == 110 || type == 112) {
		                 	bounds2 = Game.emptyRect(bounds2);
		                	bounds2[0] = posX;
		                	bounds2[1] = posY;
		                 	bounds2[2] = (posX + (params[0] << 8));
		                 	bounds2[3] = (posY + (params[1] << 8));
		                 	
		                 	bounds[0] = bounds2[0];
		                 	bounds[1] = bounds2[1];
		                 	bounds[2] = bounds2[2];
		                 	bounds[3] = bounds2[3];
                 		}
                 		else if (type == 113) {
		                 	bounds[0] = (posX);
		                 	bounds[1] = (posY);
		                 	bounds[2] = (posX + (params[0] << 8));
		                 	bounds[3] = (posY + (params[1] << 8));
                 		}
                 		else if (type == 114) {
		                 	bounds[0] = (posX);
		                 	bounds[1] = (posY);
		                 	bounds[2] = (posX + (params[0] << 8));
		                 	bounds[3] = (posY + (params[1] << 8));
                 		}
                 		else if (type == 35) {
		                 	bounds[0] = (posX);
		                 	bounds[1] = (posY);
		                 	bounds[2] = (posX + (params[0] << 8));
		                 	bounds[3] = (posY + (params[1] << 8));
                 		}
                 		else if (type == 36) {
		                 	if (index == 3) {
			                 	updateOffsets();
					            int id = getSpriteId();
					            int spriteIndex = getSpriteIndex();
					            applyBounds(mainSprite.getSheet(), bounds, id, spriteIndex, posX, posY, flags & 1);
			                }
	                 		if (index == 1) {
			                 	bounds2 = Game.emptyRect(bounds2);
			                 	bounds2[0] = posX + (params[3] << 8);
			                 	bounds2[1] = posY + (params[4] << 8);
			                 	bounds2[2] = bounds2[0] + (params[5] << 8);
			                 	bounds2[3] = bounds2[1] + (params[6] << 8);
	                 		}
                 		}
                 		else if (type == 33) {
		                 	if (index == 3) {
			                 	bounds[0] = (posX);
				                 bounds[1] = (posY);
				                 bounds[2] = (posX + (params[3] << 8));
				                 bounds[3] = (posY + (params[4] << 8));
			                }
                 		}
                 		else if (type == 40) {
                 			if (index == 3) {

			                 	final TextRenderer renderer = mainSprite.getSheet();
				                // Uses frame 0 of the cell for mainSprite's posX, whatever the
				                // current frame.
				                int cell = renderer.frameAt(mainSprite.getAnimation(), 0);
				                int x = renderer.getCellX(cell);
				                int y = renderer.getCellY(cell);
				                int width = renderer.getCellWidth(cell);
				                int height = renderer.getCellHeight(cell);
				                int x2 = x + width;
				                int y2 = y + height;

				                bounds[0] = (posX + (x << 8));
				                bounds[1] = (posY + (y << 8));
				                bounds[2] = (posX + (x2 << 8));
				                bounds[3] = (posY + (y2 << 8));
				            }
				            else if (index == 0) {
				            	altBounds = Game.emptyRect(altBounds);
				            	altBounds[0] = (posX + (params[2] << 8));
			                	altBounds[1] = (posY + (params[3] << 8));
			                	altBounds[2] = (posX + (params[2] << 8)) + (params[4] << 8);
			                 	altBounds[3] = (posY + (params[3] << 8)) + (params [5] << 8);   
				            }
				            else if (index == 1) {
				            	bounds2 = Game.emptyRect(bounds2);
				            	bounds2[0] = (posX + (params[6] << 8));
			                	bounds2[1] = (posY + (params[7] << 8));
			                	bounds2[2] = (posX + (params[6] << 8)) + (params[8] << 8);
			                 	bounds2[3] = (posY + (params[7] << 8)) + (params [9] << 8);   
				            }
                 		}
                 		else if (type == 42) {
		                 	if (index == 3) {
			                 	bounds[0] = (posX + (params[2] << 8));
				                bounds[1] = (posY + (params[3] << 8));
				                bounds[2] = bounds[0] + (params[4] << 8);
				                bounds[3] = bounds[1] +  (params[5] << 8);
			                }
		                 }
		                 else if (type == 43) {
		                 	if (index == 3) {
			                 	bounds[0] = (posX - (5 << 8));
				                bounds[1] = (posY - (5 << 8));
				                bounds[2] = (posX + (5 << 8));
				                bounds[3] = (posY + (5 << 8));
			                }
		                 }
		                 else if (type == 21) {
			                if (index == 3) {
			                    bounds[0] = (posX - (10 << 8));
			                    bounds[1] = (posY - (10 << 8));
			                    bounds[2] = (posX + (10 << 8));
			                    bounds[3] = (posY + (10 << 8));
		                    }
		                }
                 		// Keeps the listed kinds out of the sprite path, even when no case above
                 		// wrote anything.
                 		return;
                 	}

                 	updateOffsets();
	                int id = getSpriteId();
		            int spriteIndex = getSpriteIndex();
		            int frames = getFrameCount();

			        // First pass only prepares the target array, so the frame check below sees a
			        // prepared box for every valid index. Any index outside 0 to 3 returns here
			        // with nothing changed.
			        switch (index) {
		                case 0:
		                	altBounds = Game.emptyRect(altBounds);
		                	break;
		                case 1:
		                	bounds2 = Game.emptyRect(bounds2);
		                	break;
		                case 2:
		                	bounds3 = Game.emptyRect(bounds3);
		                	break;
		                case 3:
		                	Game.clearArray(bounds);
		                	break;
		                default:
		                	return;
		            }

                 	// On a bad id or frame the selected box is not recomputed: boxes 0 to 2 keep
                 	// what emptyRect returned, box 3 keeps what clearArray left.
                 	if (id < 0 || spriteIndex < 0 || spriteIndex > (frames - 1)) {
                 		return;
                 	}

			        switch (index) {
		                case 0:
		                	// With bullets active, kind 0 mirrors its target's box, so target must
		                	// be set here. The four ints are copied rather than sharing the array.
		                	if (type == 0 && Game.player.isInVehicle()) {
		                		target.updateBounds(0);
			                 	System.arraycopy(target.altBounds, 0, altBounds, 0, 4);

								break;
			                }
			                else if (type == 11) {
			                	altBounds[0] = posX - (19 << 8);
			                	altBounds[1] = posY - (14 << 8);
			                	altBounds[2] = posX + (19 << 8);
			                	altBounds[3] = posY + (14 << 8);
			                	break;
			                }

			                computeBounds(mainSprite, id, spriteIndex, 0, altBounds, flags & 7);
							break;
		              	case 1:
		              		if (type == 3) {
			                 	bounds2[0] = posX + (params[2] << 8);
			                 	bounds2[1] = posY + (params[3] << 8);
			                 	bounds2[2] = bounds2[0] + (params[4] << 8);
			                 	bounds2[3] = bounds2[1] + (params[5] << 8);
		                 		break;
	                 		}
	                  		if (type == 0 && Game.player.isInVehicle()) {
			                 	target.updateBounds(1);
			                 	System.arraycopy(target.bounds2, 0, bounds2, 0, 4);

								break;
			                }
		                	computeBounds(mainSprite, id, spriteIndex, 1, bounds2, flags & 7);
							break;
		              	case 2:
		              		if (type == 0 && Game.player.isInVehicle()) {
		              			target.updateBounds(2);
			                 	System.arraycopy(target.bounds3, 0, bounds3, 0, 4);
			                 	break;
			                }
			                computeBounds(mainSprite, id, spriteIndex, 2, bounds3, flags & 7);
			                break;
		              	case 3:
		                 	if (type == 0 && Game.player.isInVehicle()) {
			                 	target.updateBounds(3);
			                 	System.arraycopy(target.bounds, 0, bounds, 0, 4);
								break;
			                }
			                else if (type == 24) {
			                	applyBounds(mainSprite.getSheet(), bounds, id, spriteIndex, posX, posY, flags & 1);
			                	if (isVertical()) {
				                	bounds[3] += params[9] << 8;
				                	bounds[0] -= 40 << 8;
				                	bounds[2] += 40 << 8;
			                	}
			                	else if (isHorizontal()) {
			                		if (!hasFlag(1)) {
			                			bounds[2] += params[9] << 8;
			                		} else {
			                			bounds[0] -= params[9] << 8;
			                		}
				                	bounds[1] -= 40 << 8;
				                	bounds[3] += 40 << 8;
			                	}
			                	break;			                }
	            			applyBounds(mainSprite.getSheet(), bounds, id, spriteIndex, posX, posY, flags & 1);
			                break;
		            }
            }

			/**
			 * Builds one box from the sprite sheet's hit region number index of the current cell.
			 * fillRegion yields x, y, width, height in whole pixels; they are made absolute,
			 * turned into corners, then shifted left 8 to sub-pixel units. If the cell has no more
			 * than index regions, bounds is returned unchanged.
			 */
			private void computeBounds(Sprite animation, int id, int spriteIndex, int index, int[] bounds, int mask) {
				final TextRenderer renderer = animation.getSheet();
				int cell = renderer.frameAt(id, spriteIndex);

				if (renderer.getRegionCount(cell) <= index) {
					return;
				}

            	renderer.fillRegion(id, spriteIndex, index, bounds, mask & 7);
	            // health and offsetY are added after the >> 8, so their low 8 bits never move the
	            // box.
	            bounds[0] += (health >> 8);
	            bounds[1] += (offsetY >> 8);
	            // Percent scale applies to kind 0 only when params[29] is set and not 100. With
	            // params[29] = 50, region x = -20, width = 40 and pixelX >> 8 = 300, left becomes
	            // -10 + 300 = 290 and right 20 + 290 = 310. For index 2 the last two values are
	            // left as scaled-free sizes, not corners.
	            if (type == 0 && params[29] > 0 && params[29] != 100) {
	            	// scaled by params[29] percent
	            	bounds[0] = (bounds[0] * params[29]) / 100 + (posX >> 8);
	            	bounds[1] = (bounds[1] * params[29]) / 100 + (posY >> 8);
	            	if (index != 2) {
	               		bounds[2] = (bounds[2] * params[29]) / 100 + bounds[0];
		            	bounds[3] = (bounds[3] * params[29]) / 100 + bounds[1];
	            	}
	            } else {
	            	bounds[0] += (posX >> 8);
	            	bounds[1] += (posY >> 8);
	               bounds[2] += bounds[0];
        		   bounds[3] += bounds[1];
	            }
	            bounds[0] <<= 8;
	            bounds[1] <<= 8;
	            bounds[2] <<= 8;
	            bounds[3] <<= 8;
			}

			/**
			 * fillBounds gets the position in whole pixels; the result is shifted back to
			 * 1/256-pixel units, so the position's fractional part is dropped.
			 */
			private static void applyBounds(TextRenderer renderer, int[] bounds, int id, int spriteIndex, int pixelX, int posY, int mask) {
				renderer.fillBounds(bounds, id, spriteIndex, pixelX >> 8, posY >> 8, mask);

				bounds[0] <<= 8;
	            bounds[1] <<= 8;
	            bounds[2] <<= 8;
	            bounds[3] <<= 8;
			}

			/**
			 * Sum then shift right, which rounds toward negative infinity. Corners 0 and 4096 give
			 * 2048.
			 */
			static int midpointX(int[] bounds) {
				return (bounds[0] + bounds[2]) >> 1;
			}

			static int midpointY(int[] bounds) {
				return (bounds[1] + bounds[3]) >> 1;
			}

			/**
			 * Any index outside 0 to 2 falls back to the main box.
			 */
			final int getCenterX(int index) {
				switch (index) {
					case 0:
						return midpointX(altBounds);
					case 1:
						return midpointX(bounds2);
					case 2:
						return midpointX(bounds3);
					case 3:
						return midpointX(bounds);
					default:
						return midpointX(bounds);
				}
			}

			final int getCenterY(int index) {
				switch (index) {
					case 0:
						return midpointY(altBounds);
					case 1:
						return midpointY(bounds2);
					case 2:
						return midpointY(bounds3);
					case 3:
						return midpointY(bounds);
					default:
						return midpointY(bounds);
				}
			}

			private static boolean isCompatible(int ax, int bx) {
				return Game.containsPoint(ax, bx, Game.viewBounds);
			}

			/**
			 * The box is refreshed before testing. For boxes 0 and 1 an all-zero box counts as no
			 * box and never hits; box 3 is tested without that check.
			 */
			final boolean overlapsAny(int index) {
				switch (index) {
					case 0:
						updateBounds(0);
						if (Game.isEmptyRect(altBounds)) {
							return false;
						}
						return Game.intersects(altBounds, Game.viewBounds);
					case 1:
						updateBounds(1);
						if (Game.isEmptyRect(bounds2)) {
							return false;
						}
						return Game.intersects(bounds2, Game.viewBounds);
					case 3:
						updateBounds(3);
						return Game.intersects(bounds, Game.viewBounds);
					default:
						return false;
				}
			}

			// Rectangle intersection test
			private boolean overlapsRect(int index) {
				switch (index) {
					case 0:
						updateBounds(0);
						if (Game.isEmptyRect(altBounds)) {
							return false;
						}
						return Game.intersects(altBounds, Game.viewBounds);
					case 1:
						updateBounds(1);
						if (Game.isEmptyRect(bounds2)) {
							return false;
						}
						return Game.intersects(bounds2, Game.viewBounds);
					case 3:
						updateBounds(3);
						return Game.intersects(bounds, Game.viewBounds);
					default:
						return false;
				}
			}

			// Whether angle a lies in the sector of the given direction
			static boolean inDirectionRange(int directionId, int a) {
				switch (directionId) {
					case 0:
						if (a >= 160 && a <= 224) { 
							return true; 
						}
						break;
					case 1:
						if (a >= 192 && a <= 256) { 
							return true; 
						}
						break;
					case 2:
						if ((a >= 0 && a <= 32) || (a >= 224 && a <= 256)) { 
							return true; 
						}
						break;
					case 3:
						if (a >= 0 && a <= 64) { 
							return true; 
						}
						break;
					case 4:
						if (a >= 32 && a <= 96) { 
							return true; 
						}
						break;
					case 5:
						if (a >= 64 && a <= 128) { 
							return true; 
						}
						break;
					case 6:
						if (a >= 96 && a <= 160) { 
							return true; 
						}
						break;
					case 7:
						if (a >= 128 && a <= 192) { 
							return true; 
						}
						break;
				}
				return false;
			}

			/**
			 * True when a is within 64 of the facing angle. For facing up to 64 the lower side
			 * wraps: a >= facing + 192 is facing - 64 + 256. For facing from 128 the upper side
			 * wraps the other way.
			 */
			static boolean isFacing(int dir, int a) {
				int facing;
				if ((facing = getDirectionAngle(dir)) >= 96 && facing <= 160) {
					if (a >= (facing - 64) && a <= (facing + 64)) {
						return true;
					}
				}
				else {
					if (facing <= 64) {
						if (a <= facing + 64 || a >= (facing + 192)) {
							return true;
						}
					}
					else if (facing >= 128) {
						if (a <= (facing - 192) || a >= (facing - 64)) {
							return true;
						}
					}
				}
				return false;
			}

			private boolean isFlipped() {
				if ((flags & 1) != 0) {
					return true;
				}
				return false;
			}

			public static int quadrantOf(int dx, int dy) {
				return toDirectionIndex(GameCanvas.angleOf(dx, dy));
			}

			/**
			 * Buckets are 32 wide, centred on the direction angles. Edge values go to the first
			 * test that matches, so 208 gives 0 and 16 gives 2. Negative input gives -1, and
			 * anything from 240 up gives 2.
			 */
			public static int toDirectionIndex(int a) {
				final int direction;
				if (a >= 176 && a <= 208) {
					direction = 0;
				}
				else if (a >= 208 && a <= 240) {
					direction = 1;
				}
				else if (a >= 240 || (a >= 0 && a <= 16)) {
					direction = 2;
				}
				else if (a >= 16 && a <= 48) {
					direction = 3;
				}
				else if (a >= 48 && a <= 80) {
					direction = 4;
				}
				else if (a >= 80 && a <= 112) {
					direction = 5;
				}
				else if (a >= 112 && a <= 144) {
					direction = 6;
				}
				else if (a >= 144 && a <= 176) {
					direction = 7;
				}
				else {
					direction = -1;
				}
				return direction;
			}

			// Convert 8-direction to angle
			public static int getDirectionAngle(int dir) {
				// Unknown direction values keep angle 0.
				int angle = 0;

				switch (dir) {
					case 0:
						angle = 192;
						break;
					case 1:
						angle = 224;
						break;
					case 2:
						angle = 0;
						break;
					case 3:
						angle = 32;
						break;
					case 4:
						angle = 64;
						break;
					case 5:
						angle = 96;
						break;
					case 6:
						angle = 128;
						break;
					case 7:
						angle = 160;
						break;
				}

				// random spread of up to 15 around the angle
				if (Game.player.isFullEnergy() && Game.player.sortCount >= 8) {
					angle = Game.randomInt(angle - 15, angle + 15);
					if (angle < 0) {
						angle = -angle;
					}
					else if (angle > 256) {
						angle -= 256;
					}
				}
				
				return angle;
			}

			/**
			 * Range 0 matches five sprite ids, id to id + 4; range 1 matches three, id to id + 2;
			 * any other range needs an exact match.
			 */
			public final boolean isPlayingAnim(int id, int range) {
				if (range == 0) {
					if (getSpriteId() >= id && getSpriteId() <= id + 4) {
						return true;
					}
					return false;
				}
				else if (range == 1) {
					if (getSpriteId() >= id && getSpriteId() <= id + 2) {
						return true;
					}
					return false;
				}

				if (getSpriteId() == id) {
					return true;
				}
				return false;
			}

			/**
			 * Compares both objects' bounds2 after refreshing each; a missing object or an
			 * all-zero box is never a hit.
			 */
			private boolean intersectsWith(LevelMap other, int index) {
				if (other == null) {
					return false;
				}

			    updateBounds(1);
			    other.updateBounds(1);
				
				int[] myBounds = this.bounds2;
				int[] otherBounds = other.bounds2;

				if (Game.isEmptyRect(myBounds) || Game.isEmptyRect(otherBounds)) {
					return false;
				}

				if (Game.intersects(myBounds, otherBounds)) {
					return true;
				}
				else {
					return false;
				}
			}

    private boolean transferTo(int newIndex, boolean inPlace) {
        boolean found = false;
        LevelMap obj;
        // Fails for a negative index or an empty unit slot. Otherwise the unit is activated, and
        // when inPlace is set it takes over this unit's position, depth and bit 512.
        if (newIndex >= 0 && (obj = Game.findObject(newIndex)) != null) {
            found = true;
            obj.activate();
            if (inPlace) {
                obj.posX = posX;
                obj.posY = posY;
                obj.setDepth(baseY);
                if (hasFlag(512)) {
                    obj.setFlag(512);
                } else {
                    obj.clearFlag(512);
                }
            }
        }
        return found;
    }

    private void tryUseSpecial() {
        boolean ready = false;
        switch(type) {
            case 1:
                // Bit 536870912 blocks the special until resetAnimFrame clears it. Kinds other
                // than 1, 22 and 41 are never ready.
                ready = !hasFlag(536870912) && canAttackAnything();
                break;
            case 22:
                ready = !hasFlag(536870912) && isHittable();
                break;
            case 41:
                ready = !hasFlag(536870912) && canAct() && state != 14 && state != 15 && state != 16 && state != 3;
        }

        if (ready) {
            switch(type) {
                case 1:
                    setMode(20);
                    break;
                case 22:
                    setState(10);
                    break;
                case 41:
                    changeState(3);
            }
        }
    }

    /**
     * Reloads castTime from the kind's own params slot and unblocks tryUseSpecial.
     */
    private void resetAnimFrame() {
        switch(type) {
            case 1:
                castTime = params[1];
                break;
            case 22:
                castTime = params[19];
                break;
            case 41:
                castTime = params[5];
        }
        clearFlag(536870912);
    }

    /**
     * True when a should come after b: a larger baseY wins, then a higher layer, then a larger
     * posX. Fully equal units return false, so the bubble sort never swaps them and their order
     * stays stable.
     */
    private static boolean sortsBefore(LevelMap a, LevelMap b) {
        return a.baseY > b.baseY ? true : (a.baseY != b.baseY ? false : (Game.getLayer(a) > Game.getLayer(b) ? true : (a.baseY != b.baseY || Game.getLayer(a) != Game.getLayer(b) ? false : a.posX > b.posX)));
    }

    static void resetRecordedCount() {
        recordedCount = 0;
    }

    static void renderHitBoxes(Graphics g) {
        if (recordedCount > 0) {
            if (Game.debugDraw) {
                GameCanvas.setColor(16711935);

                // Debug outline of each recorded rect, in screen units relative to the camera.
                for(int index = 0; index < recordedCount; ++index) {
                    int[] rect = boundsHistory[index];
                    GameCanvas.drawRect(GameCanvas.fromFixed(rect[0] - Game.cameraOrigin[0]), GameCanvas.fromFixed(rect[1] - Game.cameraOrigin[1]), GameCanvas.fromFixed(rect[2] - rect[0]), GameCanvas.fromFixed(rect[3] - rect[1]));
                }
            }

            int columns = Sprite.getColumns(2);
            int rows = Sprite.getRows(2);

            for(int index = 0; index < recordedCount; ++index) {
                int[] rect = boundsHistory[index];
                // Positions are fixed-point with 8 fractional bits and tiles are 20 px, so posX
                // 5120 >> 8 = 20 px, / 20 = tile 1. The result is clamped so rects partly off the
                // map still only touch valid tiles.
                int left = (rect[0] >> 8) / 20;
                int top = (rect[1] >> 8) / 20;
                int right = (rect[2] >> 8) / 20;
                int bottom = (rect[3] >> 8) / 20;
                int minCol = Game.clamp(left, 0, columns - 1);
                int maxCol = Game.clamp(right, 0, columns - 1);
                int minRow = Game.clamp(top, 0, rows - 1);
                int maxRow = Game.clamp(bottom, 0, rows - 1);

                for(int row = minRow; row <= maxRow; ++row) {
                    for(int col = minCol; col <= maxCol; ++col) {
                        int drawX = col * 20 - Sprite.getScrollX(0);
                        int drawY = row * 20 - Sprite.getScrollY(0);
                        // Only tiles with flag 128 are redrawn over the units. Layer 1 is added
                        // only while layer 128 is visible.
                        boolean marked = (Game.getTileFlags(col, row) & 128) != 0;
                        if (marked) {
                            Sprite.drawTile(g, 2, col, row, drawX, drawY);
                            if (Game.isLayerVisible(128)) {
                                Sprite.drawTile(g, 1, col, row, drawX, drawY);
                            }
                        }
                    }
                }
            }

        }
    }

    static void resetSortBuffer() {
        // Zeroes stored ids as well, unlike resetSortCount, which only rewinds the count.
        for(int i = 0; i < pendingIds.length; ++i) {
            pendingIds[i] = 0;
        }

        sortCount = 0;
    }

    static void resetSortCount() {
        sortCount = 0;
    }

    public static void addSortIndex(int idx) {
        // No bounds check. At most 500 ids fit between resets, and each index must fit in a short.
        pendingIds[sortCount++] = (short)idx;
    }

    /**
     * Bubble sort in ascending sort order, so deeper units are drawn later. It stops early on a
     * pass with no swap, and a count of 0 or 1 runs no pass.
     */
    static void sortByDepth() {
        short[] ids = pendingIds;
        int count = sortCount;

        for(int pass = 0; pass < count - 1; ++pass) {
            boolean sorted = true;

            for(int pos = 0; pos < count - 1 - pass; ++pos) {
                short first = ids[pos];
                short second = ids[pos + 1];
                if (sortsBefore(Game.objects[first], Game.objects[second])) {
                    ids[pos] = second;
                    ids[pos + 1] = first;
                    sorted = false;
                }
            }

            if (sorted) {
                break;
            }
        }

    }

    public static boolean updateDirty() {
        boolean dirty = false;

        for(int i = 0; i < sortCount; ++i) {
            LevelMap unit = Game.objects[pendingIds[i]];
            // Clears redrawPending on matching units, so each change is reported once.
            if (unit.bodySprite != null) {
                // only units whose layer flag matches the current pass
                if (Game.isForegroundPass() && unit.hasFlag(1024) || !Game.isForegroundPass() && !unit.hasFlag(1024)) {
                    if (unit.redrawPending || Game.forceRedraw) {
                        unit.redrawPending = false;
                        dirty = true;
                    }
                }
            }
        }

        // Cleared even when no unit matched, so a forced redraw lasts only one call.
        Game.forceRedraw = false;
        return dirty;
    }

    public static void drawSorted(int mapOffsetX, int mapOffsetY, int viewportH, boolean skipTerrain) {
        for(int i = 0; i < sortCount; ++i) {
            LevelMap unit = Game.objects[pendingIds[i]];
            // Only units with baseY from -10 to 18 are drawn.
            if (unit.baseY >= -10 && unit.baseY < 19 && unit.bodySprite != null) {
                // only units whose layer flag matches the current pass
                if (Game.isForegroundPass() && unit.hasFlag(1024) || !Game.isForegroundPass() && !unit.hasFlag(1024)) {
                    TextRenderer frames = unit.bodySprite.getSheet();
                    int frame = unit.bodySprite.getFrame();
                    int offsetX = frames.getOffsetX(frame, 0);
                    int offsetY = frames.getOffsetY(frame, 0);
                    // The frame offset is mirrored to match the flip bits passed below as flags &
                    // 3.
                    if (unit.isFlipped()) {
                        offsetX = -offsetX;
                    }

                    if ((unit.flags & 2) != 0) {
                        offsetY = -offsetY;
                    }

                    // The palette is set on the sheet right before each draw, so every unit gets
                    // its own castTime palette.
                    frames.setPalette(unit.castTime);
                    Sprite.drawFrame(0, unit.bodySprite.getSheet(), unit.bodySprite.getCurrentFrameId(), (unit.posX >> 8) + offsetX, (unit.posY >> 8) + offsetY, unit.flags & 3, skipTerrain);
                }
            }
        }

    }

    public final void resetMotionX() {
        this.dx = 0;
        this.accX = 0;
    }

    public final void resetMotionY() {
        this.dy = 0;
        this.mode = 0;
    }

    public final void resetMotion() {
        this.dx = 0;
        this.dy = 0;
        this.accX = 0;
        this.mode = 0;
    }

    final boolean isTimedOut() {
        return this.speed < 0;
    }

    /**
     * Velocity is updated before position. In slow motion both steps are divided, e.g. accX 256,
     * dx 0, slowFactor 2 gives dx 128 and posX += 64. Accelerations are cleared afterwards, so
     * callers must set them again every frame.
     */
    final void integrate() {
        if (Game.slowMotion) {
            this.dx += this.accX / Game.slowFactor;
            this.dy += this.mode / Game.slowFactor;
            this.posX += this.dx / Game.slowFactor;
            this.posY += this.dy / Game.slowFactor;
        } else {
            this.dx += this.accX;
            this.dy += this.mode;
            this.posX += this.dx;
            this.posY += this.dy;
        }

        this.accX = 0;
        this.mode = 0;
    }

    /**
     * Only the position on a blocked axis is rolled back; dx and dy keep their values. The
     * counters slots are read after updateNeighborTiles has run on the moved position. Slots 9-12
     * are used when hitbox is unset, 0-3 otherwise.
     */
    private boolean moveWithCollision() {
        int oldX = this.posX;
        int oldY = this.posY;
        this.integrate();
        this.updateNeighborTiles();
        boolean blockedLeft;
        boolean blockedUp;
        boolean blockedRight;
        boolean blockedDown;
        if (Game.isEmptyRect(this.bounds2)) {
            blockedLeft = this.dx < 0 && !canHandleOrder(this.counters[10]);
            blockedRight = this.dx > 0 && !canHandleOrder(this.counters[11]);
            blockedUp = this.dy < 0 && !canHandleOrder(this.counters[9]);
            blockedDown = this.dy > 0 && !canHandleOrder(this.counters[12]);
        } else {
            blockedLeft = this.dx < 0 && !canHandleOrder(this.counters[0]);
            blockedRight = this.dx > 0 && !canHandleOrder(this.counters[2]);
            blockedUp = this.dy < 0 && !canHandleOrder(this.counters[1]);
            blockedDown = this.dy > 0 && !canHandleOrder(this.counters[3]);
        }

        if (blockedLeft || blockedRight) {
            this.posX = oldX;
        }

        if (blockedUp || blockedDown) {
            this.posY = oldY;
        }

        return blockedLeft || blockedRight || blockedUp || blockedDown;
    }

    public final boolean steerTo(int amount) {
        this.moveWithCollision();
        boolean stoppedX = false;
        boolean stoppedY = false;
        // The acceleration opposes the current velocity and takes effect on the next integrate.
        // The return value reflects the velocity after this frame's move.
        this.accX = this.dx < 0 ? amount : -amount;
        if (GameCanvas.abs(this.dx) <= GameCanvas.abs(amount)) {
            stoppedX = true;
        }

        this.mode = this.dy < 0 ? amount : -amount;
        if (GameCanvas.abs(this.dy) <= GameCanvas.abs(amount)) {
            stoppedY = true;
        }

        return stoppedX && stoppedY;
    }

    /**
     * Moves the unit without touching the stored velocity or accelerations.
     */
    final void offsetPosition(int accelX, int accelY, int velX, int velY) {
        if (Game.slowMotion) {
            int stepX = velX + accelX / Game.slowFactor;
            int stepY = velY + accelY / Game.slowFactor;
            this.posX += stepX / Game.slowFactor;
            this.posY += stepY / Game.slowFactor;
        } else {
            int stepX = velX + accelX;
            int stepY = velY + accelY;
            this.posX += stepX;
            this.posY += stepY;
        }
    }

    private int angleToTarget() {
        return this.angleToward(this.aimTarget != null ? this.aimTarget : Game.player, 0, 0);
    }

    public final int angleToward(LevelMap other, int var, int var2) {
        // Both units refresh their bounds before measuring. If either set of bounds is unset, raw
        // positions are used.
        this.updateBounds(2);
        other.updateBounds(0);
        int fromX;
        int fromY;
        int toX;
        boolean ownUnset = Game.isEmptyRect(this.bounds3);
        boolean otherUnset = Game.isEmptyRect(other.altBounds);
        if (!ownUnset && !otherUnset) {
            if (this.type == 12) {
                fromX = this.getCenterX(2);
                fromY = this.getCenterY(2);
            } else {
                fromX = this.bounds3[0];
                fromY = this.bounds3[1];
            }

            toX = other.getCenterX(0);
            int toY = other.getCenterY(0);
            // Kind 22 always measures between raw positions, even when bounds are set.
            if (this.type == 22) {
                fromX = this.posX;
                fromY = this.posY;
                toX = other.posX;
                toY = other.posY;
            }

            return GameCanvas.angleOf(toX - fromX, toY - fromY);
        } else {
            fromX = this.posX;
            fromY = this.posY;
            toX = other.posX;
            int toY = other.posY;
            return GameCanvas.angleOf(toX - fromX, toY - fromY);
        }
    }

    public final LevelMap spawnDecoy(int x1, int targetX, int targetY) {
        LevelMap decoy = Game.spawn(this.posX, this.posY, 35, 7);
        decoy.setFlag(2052);
        // One deeper than the spawner, so the decoy sorts after it.
        decoy.setDepth(this.baseY + 1);
        int startX = this.bounds3[0];
        int startY = this.bounds3[1];
        // + binds tighter than >>, so this is the midpoint, e.g. startX 2560 and targetX 7680 give
        // 5120.
        int mx = startX + targetX >> 1;
        int my = startY <= targetY ? startY : targetY;
        decoy.params[2] = 0;
        decoy.params[4] = startX;
        decoy.params[5] = startY;
        decoy.params[6] = mx;
        // The control point is the higher of the two ends, raised by 12800, i.e. 50 px in 8-bit
        // fixed point.
        decoy.params[7] = my - 12800;
        decoy.params[8] = targetX;
        decoy.params[9] = targetY;
        return decoy;
    }

    static int getDamageForKind(int kind) {
        switch(kind) {
            case 0:
            case 1:
                int level = Game.player.getWeaponLevel();
                int value = Game.player.getShotDamage(level);
                if (PlayerActor.isBoostActive()) {
                    // The boost is a percentage on top, e.g. 200 with boostValue 50 gives 300.
                    value = (100 + PlayerActor.boostValue) * value / 100;
                }

                if (Game.gameMode == 0 && (Game.hasDoubleReward() || Game.hasRewardBoost() || Game.hasRewardBoost()) || Game.gameMode == 1 && (Game.hasEventReward() || Game.hasPromoReward())) {
                    // Applied after the boost, so both stack.
                    value <<= 1;
                }

                return value;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 11:
            case 12:
            case 15:
            case 17:
            case 18:
            case 19:
            case 21:
            case 24:
            case 26:
            case 27:
            case 28:
            // Kinds not listed deal 0.
            default:
                return 0;
            case 7:
                return 100;
            case 8:
            case 10:
                return Game.player.hasItem11Effect() ? 30 : 100;
            case 9:
                return 100;
            case 13:
                return 30;
            case 14:
                return Game.player.hasAttackPerk() ? 8 : 5;
            case 16:
                return 30;
            case 20:
                return 5;
            case 22:
                return 30;
            case 23:
                return 50;
            case 25:
                return 9999;
            case 29:
                return 40;
        }
    }

    /**
     * Sets the current value and its copy slot together. A null unit is ignored.
     */
    private static void setFullHealth(LevelMap unit, int value) {
        if (unit != null) {
            switch (unit.type) {
                case 1:
                    unit.params[2] = value;
                    unit.params[4] = unit.params[2];
                    break;
                case 22:
                    unit.params[1] = value;
                    unit.params[20] = unit.params[1];
                    break;
                case 41:
                    unit.setHealth41(value);
                    unit.params[2] = unit.params[1];
            }

        }
    }

    /**
     * A null unit counts as depleted. Each kind keeps its remaining value in its own params slot,
     * and kind 4 is never depleted.
     */
    static boolean isDepleted(LevelMap unit) {
        if (unit == null) {
            return true;
        } else if (unit.type == 12 && unit.params[0] <= 0) {
            return true;
        } else {
            if (unit.type == 22) {
                if (unit.params[1] <= 0) {
                    return true;
                }
            } else if (unit.type == 1) {
                if (unit.params[2] <= 0) {
                    return true;
                }
            } else if (unit.type == 41) {
                if (unit.params[1] <= 0) {
                    return true;
                }
            } else if (unit.type == 14) {
                if (unit.params[0] <= 0) {
                    return true;
                }
            } else if (unit.type != 4) {
                // For this subtype, depletion means it has no sprite id (-1).
                if (unit.type == 19 && unit.params[0] == 14) {
                    if (unit.getSpriteId() == -1) {
                        return true;
                    }

                    return false;
                }

                if (unit.type == 39) {
                    if (unit.params[6] <= 0) {
                        return true;
                    }
                } else if (unit.type == 11) {
                    return false;
                } else if (unit.type == 7) {
                    return false;
                }
            }

            return false;
        }
    }

    /**
     * A null unit counts as ready. Kinds 27 and 22 also need a bodySprite, and kind 27 waits for
     * its animation to finish.
     */
    private static boolean isReady(LevelMap unit) {
        if (unit == null) {
            return true;
        } else if (unit.type == 27 && unit.bodySprite != null) {
            if (isDepleted(unit) && unit.bodySprite.isFinished()) {
                return true;
            }
        } else if (unit.type == 22 && unit.bodySprite != null) {
            if (isDepleted(unit)) {
                return true;
            }
        } else if (unit.type == 1) {
            if (isDepleted(unit)) {
                return true;
            }
        } else if (unit.type == 41) {
            if (isDepleted(unit)) {
                return true;
            }
        } else if (unit.type == 12) {
            if (isDepleted(unit)) {
                return true;
            }
        } else if (unit.type == 14) {
            if (isDepleted(unit)) {
                return true;
            }
        } else if (unit.type == 39 && isDepleted(unit)) {
            return true;
        }

        return false;
    }

    final void destroy() {
        // Bit 65536 marks the unit for removal, and unitsDirty tells Game to rebuild its lists.
        this.flags |= 65536;
        Game.unitsDirty = true;
        if (Game.selectedUnit != null && Game.selectedUnit == this) {
            Game.selectedUnit = null;
            Game.setInputState(Game.idleState);
        }

        if (Game.hoveredUnit != null && Game.hoveredUnit == this) {
            PlayerActor.clearTarget();
        }

        if (this.type == 104 && this.params[2] == 7) {
            Game.player.heldItem = null;
        }

        // Every kind-11 unit tied to this team is only flagged for removal. None of them runs
        // destroy, so their own clean-up and children are skipped.
        if (this.type == 11) {
            int team = this.team;
            for(int i = 0; i < Game.objectCount; ++i) {
                LevelMap other;
                if ((other = Game.objects[i]) != null && other.type == 11 && (other.params[5] == team || other.team == team)) {
                    other.flags |= 65536;
                }
            }
        }

        // Destroys the chain of children recursively, depth first.
        if (this.child != null) {
            this.child.destroy();
            this.child = null;
        }

    }

    final void release() {
        if (Game.hoveredUnit != null && Game.hoveredUnit == this) {
            PlayerActor.clearTarget();
        }

        if (Game.selectedUnit != null && Game.selectedUnit == this) {
            Game.selectedUnit = null;
            Game.setInputState(Game.idleState);
        }

        this.bodySprite = null;
        this.mainSprite = null;
        this.script = null;
        // Stopped before the reference is dropped.
        if (this.speechBubble != null) {
            this.speechBubble.reset();
            this.speechBubble = null;
        }

    }

    final void setHidden(boolean hide) {
        // Bit 0x4000 is toggled on the bodySprite's source; a unit without one (type 1 until it
        // gets its overlay sprite) has nothing to hide.
        if (this.bodySprite == null) {
            return;
        }
        TextRenderer frames = this.bodySprite.getSheet();
        if (hide) {
            frames.styleFlags |= 0x4000;
        } else {
            frames.styleFlags &= ~0x4000;
        }

    }

    static boolean isWeaponType(int type) {
        return type == 2 || type == 13 || type == 23;
    }

    final boolean isActivated() {
        return !this.hasFlag(32);
    }

    final boolean isInert() {
        return this.hasFlag(16);
    }

    /**
     * Type 111 holds text pages of /texts.txt: params[1] the first, params[2] the last, params[3]
     * the id of the object whose speech bubble says them, or -1 for the dialog box, which pages by
     * key. Once enabled (a trigger activates one made with flag 32) it opens them and goes.
     */
    private void openText() {
        LevelMap speaker = Game.findObject(this.params[3]);
        LevelCursor text = new LevelCursor();
        if (speaker == null) {
            text.openBox(null, Game.fonts[5], true, this.params[1], this.params[2], -1, 0);
            Game.dialog = text;
        } else {
            text.open(speaker, Game.fonts[5], true, this.params[1], this.params[2], 0);
            speaker.speechBubble = text;
        }
        this.destroy();
    }

    final void activate() {
        // Only acts when bit 32 is set, so activating an already active unit changes nothing.
        if (!this.isActivated()) {
            this.clearFlag(32);
            this.clearFlag(16);
            this.clearFlag(64);
            if (this.type == 20 && this.isDirZero()) {
                // The first kind-20 activation only counts. Every later one moves the unit to
                // state 9.
                if (spawnCount != 0) {
                    this.changeState20(9);
                } else {
                    ++spawnCount;
                }
            }

            if (this.type == 101) {
                this.setFlag(4);
            }

            if (this.type == 100 && this.params[0] == 6) {
                this.setFlag(4);
                // The 90000 start value applies only when score is not already positive, so a
                // running count is kept.
                if (cooldown <= 0) {
                    maxCooldown = 90000;
                    cooldown = 90000;
                }
            } else if (this.type == 104 && this.params[2] == 27) {
                this.setFlag(8);
                this.setFlag(4);
                // params[9] is taken in thousands, e.g. 30 gives 30000. It resets both the current
                // and the max value.
                cooldown = maxCooldown = this.params[9] * 1000;
            }

        }
    }

    final void deactivate() {
        if (this.type == 20) {
            if (this.isDirZero()) {
                LevelMap linked = findByTarget(this.params[6]);
                if (this.state == 1) {
                    this.changeState20(7);
                    if (linked != null) {
                        linked.params[5] = 2;
                    }
                } else if (this.state == 2 || this.state == 3) {
                    if (linked != null) {
                        linked.changeState20(7);
                    }

                    this.params[5] = 2;
                }
            } else if (this.isDeadState()) {
                this.params[5] = 3;
                if (this.state == 11) {
                    this.changeState20(7);
                } else if (this.state == 12) {
                    this.destroy();
                }
            }
        } else {
            // Kind 20 never gets bit 32 here, so activate has no effect on it later.
            this.flags |= 32;
            if (this.type == 100 && this.params[0] == 6) {
                // -5 clears bit 4, undoing the setFlag(4) done in activate for this kind.
                this.flags &= -5;
            }

            if (Game.selectedUnit != null && Game.selectedUnit == this) {
                Game.selectedUnit = null;
                Game.setInputState(Game.idleState);
            }

            if (Game.hoveredUnit != null && Game.hoveredUnit == this) {
                PlayerActor.clearTarget();
            }

            if (this.type == 104 && this.params[2] == 7) {
                Game.player.heldItem = null;
            }

        }
    }

    static int toTileX(int posX) {
        // Despite the name, this returns a screen pixel coordinate, not a tile index.
        posX >>= 8;
        return posX - Sprite.getScrollX(0);
    }

    static int toTileY(int posY) {
        posY >>= 8;
        return posY - Sprite.getScrollY(0);
    }

    final void saveOffset() {
        this.screenX = (this.posX >> 8) - Sprite.getScrollX(0);
        this.screenY = (this.posY >> 8) - Sprite.getScrollY(0);
        this.delay = this.frameIndex >> 8;
    }

    final void restoreOffset() {
        // Sub-pixel precision is lost across save and restore, e.g. posX 5200 → 20 px → 5120.
        this.posX = (this.screenX + Sprite.getScrollX(0)) << 8;
        this.posY = (this.screenY + Sprite.getScrollY(0)) << 8;
        this.frameIndex = this.delay << 8;
    }

    final int getDepth() {
        return this.baseY;
    }

    final int getSortDepth() {
        // A baseY of 95 redirects the depth to a params slot for kinds 0, 27 and 8. Any other kind
        // with 95 keeps 95.
        if (this.baseY != 95) {
            return this.baseY;
        } else if (this.type == 0) {
            return this.params[35];
        } else if (this.type == 27) {
            return this.params[35];
        } else {
            return this.type == 8 ? this.params[20] : this.baseY;
        }
    }

    final void setDepth(int newDepth) {
        // Must mirror getSortDepth. For a kind outside 0, 27 and 8 with baseY 95, the new depth is
        // dropped.
        if (this.baseY != 95) {
            this.baseY = newDepth;
        } else if (this.type == 0) {
            this.params[35] = newDepth;
        } else if (this.type == 27) {
            this.params[35] = newDepth;
        } else if (this.type == 8) {
            this.params[20] = newDepth;
        }
    }

    private Sprite ensureSprite(TextRenderer sheet, Sprite sprite, int spriteIdx, int paletteIdx) {
        // A new Sprite is made only when there is none or the sheet differs. A running animation
        // is never restarted, and the requested index is ignored until it finishes.
        if (sprite == null || sprite.getSheet() != sheet) {
            sprite = new Sprite(sheet, this.screenX, this.screenY);
        }

        if (sprite.isFinished()) {
            sprite.play(spriteIdx, paletteIdx);
        }

        return sprite;
    }

    private void updateSprite(int idx) {
        TextRenderer sheet = Game.spriteSheets[3];
        // Index values above 4 leave every sprite unchanged.
        if (idx == 0) {
            int spriteIdx = Game.randomInt(0, 3);
            this.mainSprite = this.ensureSprite(sheet, this.mainSprite, spriteIdx, 1);
        } else if (idx == 1) {
            this.attackAnim = this.ensureSprite(Game.spriteSheets[22], this.attackAnim, 0, 1);
        } else if (idx == 2) {
            this.effectSprite = this.ensureSprite(sheet, this.effectSprite, 9, -1);
        } else if (idx == 3) {
            TextRenderer altSheet = Game.spriteSheets[54];
            int spriteIdx = Game.randomInt(15, 20);
            this.mainSprite = this.ensureSprite(altSheet, this.mainSprite, spriteIdx, 1);
        } else if (idx == 4) {
            this.attackAnim = this.ensureSprite(Game.spriteSheets[30], this.attackAnim, 0, 1);
        }

    }

    private boolean tryClaimObject() {
        boolean claimed = false;
        this.updateBounds(0);

        for(int i = 0; i < Game.projectileCount; ++i) {
            LevelMap item;
            // Only items not yet claimed (state != 2) and not of the listed types are taken. The
            // loop stops at the first hit, so one call claims at most one item.
            if ((item = Game.projectiles[i]) != null && item.state != 2 && item.params[0] != 8 && item.params[0] != 5 && item.params[0] != 9 && item.params[0] != 11 && item.params[0] != 28 && item.params[0] != 20 && item.params[0] != 21 && item.params[0] != 22 && item.params[0] != 23 && item.params[0] != 16 && item.params[0] != 7 && item.params[0] != 29 && Game.intersects(item, this.altBounds)) {
                claimed = true;
                if (this.type == 12) {
                    item.params[19] = 2;
                }

                // The cost is scaled by the item's percentage, e.g. cost 100 and params[22] 50
                // give 50.
                interact(this, getDamageForKind(item.params[0]) * item.params[22] / 100, 0, item.params[3], item.params[4], item.params[0], item.params[23]);
                item.state = 2;
                return claimed;
            }
        }

        return claimed;
    }
    final void interact(LevelMap other, int amount, int kind, int relX, int relY, int extra)
    {
        interactCase(other, amount, kind, relX, relY, extra, 0, -1);
    }

    private void interact(LevelMap other, int amount, int kind, int relX, int relY, int extra, int sourceIndex)
    {
        interactCase(other, amount, 0, relX, relY, extra, 0, sourceIndex);
    }

    private void interactCase(final LevelMap other,
                              final int amount,
                              final int kind,
                              final int relX,
                              final int relY,
                              final int extra,
                              final int variant,
                              final int sourceIndex)
    {
        switch(other.type)
        {
        // Type 0 always goes to Game.player, not to other.
        case 0:
            Game.player.dealDamage(this, amount, kind);
            break;
        case 22:
            other.takeDamage(amount, kind);
            break;
        case 1:
            other.handleHit(amount, kind, sourceIndex);
            // Only kinds 2 and 3 provoke a counter-attack, and only from a target that is not
            // depleted, frozen, disabled, charging or retreating.
            if((kind == 2 || kind == 3) && !(isDepleted(other) || other.isFrozen() || other.isDisabled() || other.isCharging() || other.isRetreating()))
                other.pushAwayFrom(this);
            break;
        case 11:
            if(kind == 1 || kind == 2)
                aiCooldown = 24 * 2;
            break;
        case 12:
            other.takeDamage12(amount, extra);
            break;
        case 19:
            // Sprites 2 and 12 deactivate the target, sprites 4 to 8 activate it, and others leave
            // it unchanged.
            if(other.params[0] == 14)
            {
                if(other.getSpriteId() == 2 || other.getSpriteId() == 12)
                {
                    other.setActive(false);
                }
                else
                {
                    int sprite = other.getSpriteId();
                    if(other.params[0] == 14 && (sprite == 4 || sprite == 7 || sprite == 8 || sprite == 5 || sprite == 6))
                        other.setActive(true);
                }
            }
            break;
        case 41:
            other.handleStrike(amount, kind);
            break;
        case 14:
            other.takeDamage(amount, kind, extra);
            break;
        case 4:
            if(kind == 2)
                break;
            break;
        case 39:
            other.applyDamage(relX, relY, amount, kind, extra);
        default:
            break;
        }
    }

    /**
     * Mask bit 1 admits type 0 and the player check, bit 2 admits type 11, and bit 4 admits
     * the mobile types (1, 22 and 41) and type 12.
     */
    private void attackNearby(int damage, int kind, int mask)
    {
        updateBounds(0);
        if(Game.isOffscreen(altBounds))
            return;
        int amount = damage;
        if(anyFlag(mask, 1))
        {
            if(isSameLayer(Game.player, this) && Game.intersects(altBounds, Game.player.bounds2))
            {
                interact(Game.player, damage, kind, Game.player.posX - posX, 
                    Game.player.posY - posY, -1);
            }
        }
        int count = Game.objectCount;
        LevelMap[] list = Game.objects;
        // Kind 12 sweeps the secondary list and skips the overlap test below.
        if(kind == 12)
        {
            count = Game.objectCount;
            list = Game.objects;
        }
        for(int i = 0; i < count; i++)
        {
            boolean canInt = false;
            // Kinds 2, 3 and 12 bypass the isSameLayer filter.
            if(isSameLayer(list[i], this) || kind == 12 || kind == 2 || kind == 3)
            {
                if(! isDepleted(list[i]))
                {
                    switch(list[i].type)
                    {
                    default:
                        break;
                    case 39:
                        if(list[i].isActivated() && !list[i].hasFlag(64) && 
                           list[i].state == 0 && list[i].isEnabled() && (list[i].params[4] & 0x800) != 0)
                            canInt = true;
                        break;
                    case 0:
                    case 1:
                    case 11:
                    case 12:
                    case 19:
                    case 22:
                    case 41:
                        canInt = true;
                        break;                        
                    }
                }
                if((canInt) && (anyFlag(mask, 1) || list[i].type != 0))
                {
                    if((anyFlag(mask, 2) || list[i].type != 11))
                    {
                        if(anyFlag(mask, 4) || (! isMobileType(list[i].type) && list[i].type != 12))
                        {
                            // Even with bit 4 set, type 12 is skipped while canAttack() is false.
                            if(anyFlag(mask, 4) && list[i].type == 12 && list[i].canAttack() == false)
                                continue;
                            amount = isMobileType(list[i].type) && kind == 1 ? damage / 10 : damage;
                            int[] boundingRect;
                            // Types 11 and 39 are tested against altBounds, and all others against
                            // bounds2.
                            if(list[i].type == 11 || list[i].type == 39)
                            {
                                list[i].updateBounds(0);
                                boundingRect = list[i].altBounds;
                            }
                            else
                            {
                                list[i].updateBounds(1);
                                boundingRect = list[i].bounds2;
                            }
                            if(kind == 12 || Game.intersects(altBounds, boundingRect))
                            {
                                interact(list[i], amount, kind, list[i].posX - posX, 
                                    list[i].posY - posY, -1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds back-links. Each node whose nextId resolves sets its successor's prevId to its own
     * id. Each lookup is a linear scan, so the cost is quadratic in itemCount.
     */
    public static void updateNodeLinks()
    {
        for(int i = 0; i < itemCount; i++)
        {
            Particle node;
            if(pool[i] != null && pool[i].nextIndex >= 0 && 
               (node = findNode(pool[i].nextIndex)) != null)
            {
                node.prevIndex = pool[i].id;
            }
        }
    }

    /**
     * Scans the first itemCount slots and skips nulls. A negative id means no node, and with
     * duplicate ids the lowest slot wins.
     */
    public static Particle findNode(final int id)
    {
        if(id < 0)
            return null;
        for(int i = 0; i < itemCount; i++)
        {
            if((pool[i] != null) && (pool[i].id == id))
                return pool[i];
        }
        return null;
    }

    public static int indexOfNode(final int id)
    {
        if(id < 0)
            return -1;
        for(int i = 0; i < itemCount; i++)
        {
            if((pool[i] != null) && (pool[i].id == id))
                return i;
        }
        return -1;
    }

    /**
     * Returns 1 with no node or past the last node, 3 while travelling, 2 while waiting at a
     * reached node, and 4 on the call that moves on to the next node.
     */
    public final int advancePath(int moveSpeed, int elapsed)
    {
        if(currentNode == null)
            return 1;
        if(moveDirect(currentNode.x, currentNode.y, moveSpeed))
        {
            // The wait counts down only after arrival, by elapsed per call.
            currentNode.waitTime -= elapsed;
            if(currentNode.waitTime <= 0)
            {
                currentNode = findNode(currentNode.nextIndex);
                if(currentNode == null)
                    return 1;
                currentNode.activate();
                return 4;
            }
            return 2;
        }
        return 3;
    }

    public final boolean moveTo(int fromX, int fromY, int toX, int toY)
    {
        // Read before probing, because the isWalkable calls below go through canHandleOrder and
        // may change flag 512.
        boolean xy = hasFlag(512);
        // Keeps the depth offset when switching layers. With baseY 30, off is 40, so 70 - off
        // gives 30 and 20 - off gives -20. With baseY 10 they give 60 and 10.
        int off = baseY > 20 ? 70 - baseY : 20 - baseY;

        // walk the straight line in tile-sized steps and stop at the first blocked point
        int deltaX = toX - fromX;
        int deltaY = toY - fromY;
        // One step per 20-pixel tile along the longer axis, plus one, so a move under a tile still
        // takes a step and the divisions below never divide by zero. 100 pixels in x (25600) gives
        // 5 + 1 = 6 steps of 4266.
        int steps = GameCanvas.max((GameCanvas.abs(deltaX) >> 8) / 20, (GameCanvas.abs(deltaY) >> 8) / 20);
        steps++;
        int stepX = deltaX / steps;
        int stepY = deltaY / steps;
        int probeX = fromX;
        int probeY = fromY;
        Particle reached = null;
        for(int k = 0; k < steps; k++)
        {
            probeX += stepX;
            probeY += stepY;
            if(!isWalkable(probeX, probeY))
            {
                reached = new Particle(probeX, probeY);
                break;
            }
        }
        if(reached == null)
            reached = new Particle(toX, toY);
        Particle pnt = new Particle(toX, toY);

        int tile;
        if((tile = Game.tileTypeAt(fromX >> 8, fromY >> 8)) == 12)
        {
            setFlag(512);
            setDepth(70 - off);
        }
        else if(tile == 13)
        {
            setFlag(32768);
            if(xy == true)
            {
                setFlag(512);
                setDepth(70 - off);

            }
            else
            {
                clearFlag(512);
                setDepth(20 - off);

            }
        }
        else if(tile == 1)
        {
            clearFlag(512);
            setDepth(20 - off);

        }
        // Compared in whole pixels, not tiles. This always holds when no probe was blocked, since
        // reached is then the target itself.
        if(((pnt.x >> 8) == (reached.x >> 8)) && ((pnt.y >> 8) == (reached.y >> 8)))
            return true;
        return false;
    }

    /**
     * Not a pure test: canHandleOrder may set or clear flags 512, 16384 and 32768 and change
     * depth, so every probe can move the unit between layers.
     */
    public final boolean isWalkable(int x, int y)
    {
        return canHandleOrder(Game.tileTypeAt(x >> 8, y >> 8));
    }

    private boolean tryStep(int x, int y, int stepSpeed)
    {
        return stepToward(x, y, stepSpeed, 28 * 256);
    }

    // Moves one step toward the target; when blocked, slides along the free axis
    // or searches sideways (up to 20 steps each way) for a way around.
    private boolean stepToward(final int target_x, 
                               final int target_y, 
                               final int speed, 
                               final int threshold)
    {
        boolean ret_code = true;
        if(posX == target_x && posY == target_y)
            return true;
        int delta_x = target_x - posX;
        int delta_y = target_y - posY;
        int angle = GameCanvas.angleOf(delta_x, delta_y);
        dx = (speed * GameCanvas.cos(angle)) >> 8;
        dy = (speed * GameCanvas.sin(angle)) >> 8;
        // Random vertical jitter applies only when the target is type 104 with params[2] equal to
        // 11; params[7] bounds it.
        if(target != null && target.type == 104 && target.params[2] == 11)
            dy += GameCanvas.random(target.params[7]);
        // Within threshold of the target counts as arrival. tryStep uses 28 pixels, which is 28 *
        // 256 in fixed point.
        if(Game.distance(delta_x, delta_y) <= threshold)
        {
            dy = dx = 0;
            return true;
        }
        int sideX = 1;
        int sideY = 1;
        if(isWalkable(posX + dx, posY + dy))
        {
            posX += dx;
            posY += dy;
            currentNode = null;
        }
        else if(dy != 0 && speed <= GameCanvas.abs(posY - target_y) && (currentNode == null || (currentNode.direction != 0 && currentNode.direction != 1)))
        {
            if(dx != 0 && speed <= GameCanvas.abs(posX - target_x) && (currentNode == null || (currentNode.direction != 2 && currentNode.direction != 3)))
            {
                // (dx * speed) / abs(dx) is a full speed step along x with dx's sign; dx -181 at
                // speed 256 gives -256. Tries x alone, then y alone, then the two mirrored
                // diagonals.
                if(isWalkable(posX + (dx * speed) / GameCanvas.abs(dx), posY))
                    posX += (dx * speed) / GameCanvas.abs(dx);
                else if(isWalkable(posX, posY + (dy * speed) / GameCanvas.abs(dy)))
                    posY += (dy * speed) / GameCanvas.abs(dy);
                else if(isWalkable(posX + dx, posY - dy))
                {
                    posX += dx;
                    posY -= dy;
                }
                else if(isWalkable(posX - dx, posY + dy))
                {
                    posX -= dx;
                    posY += dy;
                }
                else
                    ret_code = false;
            }
            else
            {
                if(isWalkable(posX, posY + (dy * speed) / GameCanvas.abs(dy)))
                {
                    posY += (dy * speed) / GameCanvas.abs(dy);
                    currentNode = null;
                    return true;
                }
                // With no sidestep in progress, scan left and then right, up to 20 speed steps
                // each way, for a column where the vertical step becomes walkable. A blocked cell
                // ends that side's scan.
                if(currentNode == null)
                {
                    int foundBack;
                    int searchOn = 1;
                    int probe = posX;
                    int steps = 0;
                    while(true)
                    {
                        steps++;
                        probe -= speed;
                        if(!isWalkable(probe, posY))
                        {
                            foundBack = 0;
                            break;
                        }
                        if(isWalkable(probe, posY + (dy * speed) / GameCanvas.abs(dy)))
                        {
                            foundBack = 1;
                            // An opening on the left skips the right-hand scan.
                            searchOn = 0;
                            sideX = -1;
                            break;
                        }
                        if(steps >= 20)
                        {
                            foundBack = 0;
                            searchOn = 1;
                            break;
                        }
                    }
                    probe = posX;
                    int forwardSteps = 0;
                    while(searchOn != 0)
                    {
                        forwardSteps++;
                        probe += speed;
                        if(!isWalkable(probe, posY))
                        {
                            searchOn = 0;
                            break;
                        }
                        if(isWalkable(probe, posY + (dy * speed) / GameCanvas.abs(dy)))
                        {
                            searchOn = 1;
                            sideX = 1;
                            break;
                        }
                        if(forwardSteps >= 20)
                        {
                            searchOn = 0;
                            break;
                        }
                    }
                    // Fails only when neither side found an opening. Otherwise the side is kept in
                    // currentNode as direction 2 (+x) or 3 (-x), and later calls keep sliding
                    // that way until the vertical step frees up.
                    if(foundBack == 0 && searchOn == 0)
                        ret_code = false;
                    else
                    {
                        // currentNode is also the path node used by advancePath. Starting a
                        // sidestep, or moving freely (which nulls it), drops any path node held
                        // there.
                        currentNode = new Particle();
                        if(sideX == 1)
                            currentNode.direction = 2;
                        else
                        if(sideX == -1)
                            currentNode.direction = 3;
                        posX += sideX * speed;
                    }
                }
                else if(currentNode.direction == 2)
                    posX += speed;
                else if(currentNode.direction == 3)
                    posX -= speed;
                else
                {
                    currentNode = null;
                    return true;
                }
            }
        }
        else
        {
            if(isWalkable(posX + (dx * speed) / GameCanvas.abs(dx), posY))
            {
                posX += (dx * speed) / GameCanvas.abs(dx);
                currentNode = null;
                return true;
            }
            // Same scan on the y axis, with directions 0 (+y) and 1 (-y).
            if(currentNode == null)
            {
                int foundBack;
                int searchOn = 1;
                int probe = posY;
                int steps = 0;
                while(true)
                {
                    steps++;
                    probe -= speed;
                    if(!isWalkable(posX, probe))
                    {
                        foundBack = 0;
                        break;
                    }
                    if(isWalkable(posX + (dx * speed) / GameCanvas.abs(dx), probe))
                    {
                        foundBack = 1;
                        searchOn = 0;
                        sideY = -1;
                        break;
                    }
                    if(steps >= 20)
                    {
                        foundBack = 0;
                        searchOn = 1;
                        break;
                    }
                }
                probe = posY;
                int forwardSteps = 0;
                while(searchOn != 0)
                {
                    forwardSteps++;
                    probe += speed;
                    if(!isWalkable(posX, probe))
                    {
                        searchOn = 0;
                        break;
                    }
                    if(isWalkable(posX + (dx * speed) / GameCanvas.abs(dx), probe))
                    {
                        searchOn = 1;
                        sideY = 1;
                        break;
                    }
                    if(forwardSteps >= 20)
                    {
                        searchOn = 0;
                        break;
                    }
                }
                if(foundBack == 0 && searchOn == 0)
                    ret_code = false;
                else
                {
                    currentNode = new Particle();
                    if(sideY == 1)
                        currentNode.direction = 0;
                    else
                    if(sideY == -1)
                        currentNode.direction = 1;
                    posY += sideY * speed;
                }
            }
            else if(currentNode.direction == 0)
                posY += speed;
            else if(currentNode.direction == 1)
                posY -= speed;
            else
            {
                currentNode = null;
                return true;
            }
        }
        // Only exits that fall through to here clear the step vector. The early returns above
        // leave dx and dy set.
        dx = 0;
        dy = 0;
        return ret_code;
    }

    /**
     * Returns true once at (x, y). dx and dy are zero on every return.
     */
    public final boolean moveDirect(int x, int y, int speed)
    {
        int angle;
        if(posX != x || posY != y)
        {
            angle = GameCanvas.angleOf(x - posX, y - posY);
            dx = (speed * GameCanvas.cos(angle)) >> 8;
            dy = (speed * GameCanvas.sin(angle)) >> 8;
            // Snaps to the target when the remaining distance on the dominant axis is at most one
            // step, so the unit never overshoots.
            if((GameCanvas.abs(dx) > GameCanvas.abs(dy) && GameCanvas.abs(posX - x) <= GameCanvas.abs(dx)) ||
                (GameCanvas.abs(dx) <= GameCanvas.abs(dy) && GameCanvas.abs(posY - y) <= GameCanvas.abs(dy)))
            {
                posX = x;
                posY = y;
                dx = dy = 0;
                return true;
            }
            posX += dx;
            posY += dy ;
            dy = dx = 0;
            return false;
        }
        return true;
    }

    final int updateCurrentTile()
    {
        counters[8] = Game.tileAt((posX >> 8) / 20, (posY >> 8) / 20);
        return counters[8];
    }

    /**
     * Edges 0-3 (left, top, right, bottom of bounds2) and corners 4-7 follow the bounds. Indices
     * 9-12 are the tiles one cell above, left, right and below the centre, so the two sets differ
     * when the bounds are not one tile wide.
     */
    public final void updateNeighborTiles()
    {
        updateBounds(1);
        // Positions have 8 fraction bits and tiles are 20 pixels; posX 25600 is pixel 100, tile
        // column 5.
        final int _x = (posX >> 8) / 20;
        final int _y = (posY >> 8) / 20;
        final int top = (bounds2[1] >> 8) / 20;
        final int base = (bounds2[3] >> 8) / 20;
        final int left = (bounds2[0] >> 8) / 20;
        final int right = (bounds2[2] >> 8) / 20;
        counters[1] = Game.tileAt(_x, top);
        counters[3] = Game.tileAt(_x, base);
        counters[0] = Game.tileAt(left, _y);
        counters[2] = Game.tileAt(right, _y);
        counters[4] = Game.tileAt(left, top);
        counters[5] = Game.tileAt(right, top);
        counters[6] = Game.tileAt(left, base);
        counters[7] = Game.tileAt(right, base);
        counters[8] = Game.tileAt(_x, _y);
        counters[10] = Game.tileAt(_x - 1, _y);
        counters[11] = Game.tileAt(_x + 1, _y);
        counters[9] = Game.tileAt(_x, _y - 1);
        counters[12] = Game.tileAt(_x, _y + 1);
    }

    /**
     * Reads the cached counters[8], so updateCurrentTile or updateNeighborTiles must run first.
     * Tiles 18-21 are the flag-512 counterparts of 4-7.
     */
    final boolean isOnLadder()
    {
        boolean result;
        int tile = counters[8];
        if((flags & 512) == 0)
        {
            result = tile == 5 || tile == 6 || tile == 7 || tile == 4;            
        }
        else
        {
            result = (tile == 18 || tile == 19 || tile == 20 || tile == 21);            
        }
        return result;
    }

    /**
     * These tests pair a tile id with the id 14 above it (3 and 17, 4 and 18, and so on).
     */
    static boolean isClimbable(final int tile)
    {
        return tile == 3 || tile == 17 || tile == 14;
    }

    static boolean isLadderUp(final int tile)
    {
        return tile == 4 || tile == 18;
    }

    static boolean isLadderDown(final int tile)
    {
        return tile == 5 || tile == 19;
    }

    static boolean isLadderLeft(final int tile)
    {
        return tile == 6 || tile == 20;
    }

    static boolean isLadderRight(final int tile)
    {
        return tile == 7 || tile == 21;
    }

    final boolean canHandleOrder(final int tile)
    {
        // Tile 16 is entered only by a base-layer unit or one with flag 512. It sets 16384 and
        // depth 70, so the next 12 or 1 tile decides the layer.
        if(tile == 16)
        {
            if(isOnBaseLayer())
            {
                setFlag(16384);
                setDepth(70);
                return true;
            }
            else if(hasFlag(512))
            {
                setFlag(16384);
                setDepth(70);
                return true;
            }
        }
        // Tile 13 is entered under the same condition and sets 32768. Once 32768 is set, 13 falls
        // through to the lists below, which accept it on either layer.
        if(!hasFlag(32768) && tile == 13)
        {
            if(isOnBaseLayer())
            {
                setFlag(32768);
                return true;
            }
            else if(hasFlag(512))
            {
                setFlag(32768);
                return true;
            }
        }
        // With 16384 set, tile 12 switches to the 512 layer at depth 70 and tile 1 to the other
        // layer at depth 20, and the marker is cleared.
        if(hasFlag(16384) && (tile == 12 || tile == 1))
        {
            if(tile == 12)
            {
                setFlag(512);
                setDepth(70);
            }
            else if(tile == 1)
            {
                clearFlag(512);
                setDepth(20);
            }
            clearFlag(16384);
            return true;
        }
        // With 32768 set, the unit may leave only through the tile matching its current layer: 12
        // with flag 512, 1 without it.
        if(hasFlag(32768) && (tile == 12 || tile == 1))
        {
            if(hasFlag(512) && tile == 1)
                return false;
            if(!hasFlag(512) && tile == 12)
                return false;
            else
            {
                clearFlag(32768);
                return true;
            }
        }
        if(hasFlag(512))
        {
            if(tile == 12 || tile == 13 || tile == 18 || tile == 19 || tile == 20 || tile == 21)
                return true;
        }
        else
        {
            if(tile == 1 || tile == 15 || tile == 4 || tile == 5 || tile == 6 || 
               tile == 7 || tile == 13 || tile == 15)
                return true;
        }
        return false;
    }

    final boolean isSelectable2()
    {
        if((type != 2) && ((flags & 2048) == 0) && (type != 31) && (type != 108))
            return false;
        return true;
    }

    // Walks the tiles between two points (Bresenham) and tests each one.
    private boolean lineBlocked(final int x1, 
                                final int y1, 
                                final int x2, 
                                final int y2, 
                                final int level)
    {
        int tx1 = x1 >> 8;
        int ty1 = y1 >> 8;
        int tx2 = x2 >> 8;
        int ty2 = y2 >> 8;
        int cx = tx1 / 20;
        int cx2 = tx2 / 20;
        int cy = ty1 / 20;
        int cy2 = ty2 / 20;

        int incx = cx2 - cx;
        int incy = cy2 - cy;
        int i;
        int j;            
        if(incx < 0)
        {
            incx = -incx;
            i = -1;
        }            
        else
            i = 1;
        if(incy < 0)
        {
            incy = -incy;
            j = -1;
        }            
        else
            j = 1;            
        if(incx > incy)
        {
            // The error term starts at half the major extent, so the minor axis steps at the
            // midpoint.
            int k = incx >> 1;
            do
            {
                if(cx == cx2)
                    break;
                if(canTargetAt(level, cx, cy))
                    return true;
                if(level >= 2)
                {
                    return false;
                }
                cx += i;
                k += incy;
                if(k > incx)
                {
                    cy += j;
                    k -= incx;
                }
            } while(true);
        }
        else
        {
            int l = incy >> 1;
            do
            {
                if(cy == cy2)
                    break;
                if(canTargetAt(level, cx, cy))
                    return true;
                if(level >= 2)
                {
                    return false;
                }
                cy += j;
                l += incx;
                if(l > incy)
                {
                    cx += i;
                    l -= incy;
                }

            } while(true);
        }            
        return false;
    }

    /**
     * raySource starts at 4 if from has flag 512, else 1 if to has it, else 2, and is passed
     * through resolveTarget cell by cell. Returns true as soon as it goes negative; the
     * destination cell is never tested.
     */
    public final boolean isSightBlocked(final LevelMap from, final LevelMap to, final int option)
    {
        int tx1 = from.posX >> 8;
        int ty1 = from.posY >> 8;
        int tx2 = to.posX >> 8;
        int ty2 = to.posY >> 8;
        int cx1 = tx1 / 20;
        int cx2 = tx2 / 20;
        int cy1 = ty1 / 20;
        int cy2 = ty2 / 20;
        int raySource;
        if(from.hasFlag(512))
            raySource = 4;
        else
        if(to.hasFlag(512))
            raySource = 1;
        else
            raySource = 2;
        int incx = cx2 - cx1;
        int incy = cy2 - cy1;
        int i;
        int j;
        if(incx < 0)
        {
            incx = -incx;
            i = -1;
        }
        else
        {
            i = 1;
        }
        if(incy < 0)
        {
            incy = -incy;
            j = -1;
        }
        else
        {
            j = 1;
        }
        if(incx > incy)
        {
            int m = incx >> 1;
            do
            {
                if(cx1 == cx2)
                    break;
                raySource = resolveTarget(0, cx1, cy1, raySource);
                if(raySource < 0)
                {
                    return true;
                }
                cx1 += i;
                m += incy;
                if(m > incx)
                {
                    cy1 += j;
                    m -= incx;
                }
            } while(true);
        }
        else
        {
            int n = incy >> 1;
            do
            {
                if(cy1 == cy2)
                    break;
                raySource = resolveTarget(0, cx1, cy1, raySource);
                if(raySource < 0)
                {
                    return true;
                }
                cy1 += j;
                n += incx;
                if(n > incy)
                {
                    cx1 += i;
                    n -= incy;
                }
            } while(true);
        }
        return false;
    }

    private int resolveTarget(int searchType, int tileX, int tileY, int pathLength) {
        switch (searchType) {
            case 0:
                if (Game.tileAt(tileX, tileY) == 2) {
                    return -1;
                }
                // Search type 0 with a path length of 0 matches only tile 12. With length 1, tile
                // 12 resets the result to 0, and with length 2 it rejects.
                if (pathLength == 0 && Game.tileAt(tileX, tileY) != 12) {
                    return -1;
                }
                if (pathLength == 1 && Game.tileAt(tileX, tileY) == 12) {
                    return 0;
                }
                if (pathLength == 2 && Game.tileAt(tileX, tileY) == 12) {
                    return -1;
                }
                return pathLength;

            case 1:
                boolean hasWalk = Game.tileAt(tileX, tileY) == 2;
                if (!hasFlag(512)) {
                    hasWalk = hasWalk || Game.tileAt(tileX, tileY) == 12;
                }
                // Whether a kind-three tile blocks depends on speed: below 7680 (30 pixels in 8.8
                // fixed point) it blocks, and at or above that the actor passes over it.
                boolean hasObstacle = hasWalk || (isClimbable(Game.tileAt(tileX, tileY)) && speed < 7680);
                // Every path through this case returns -1, so its only effect is the state-2
                // placement below. Actors with params[0] == 7 are never stopped.
                if (hasObstacle && params[0] != 7) {
                    params[15] = Game.tileAt(tileX, tileY);
                    state = 2;
                    if (params[3] == 0) {
                        // Tiles are 20 pixels and positions are 8.8 fixed point. For example,
                        // tileY 3 gives (60 + r) << 8, a random point within that tile row.
                        posY = (tileY * 20 + GameCanvas.random(0, 20)) << 8;
                        posY += params[14];
                    } else if (params[4] == 0) {
                        posX = (tileX * 20 + GameCanvas.random(0, 20)) << 8;
                    } else if (params[3] != 0 && params[4] != 0) {
                        int gx = tileX * 20 + GameCanvas.random(0, 20);
                        int lx = gx - (params[5] >> 8);
                        // Keeps the actor on the line through (params[5], params[6]) with slope
                        // params[4]/params[3]. For example, slope 2/4 and lx 10 add 5 pixels,
                        // which is 1280 in fixed point.
                        int dy = params[6] + ((lx * params[4] / params[3]) << 8);
                        posX = gx << 8;
                        posY = dy;
                    }
                    return -1;
                }
                // fall through
            default:
                return -1;
        }
    }

    /**
     * Returns whether the tile at (tileX, tileY) blocks this actor. For search type 1
     * a blocking tile also places the actor on it and switches it to state 2.
     */
    private boolean canTargetAt(int searchType, int tileX, int tileY) {
        switch (searchType) {
            case 0: {
                boolean match = Game.tileAt(tileX, tileY) == 2;
                if (type == 2 && !hasFlag(512)) {
                    match |= Game.tileAt(tileX, tileY) == 12;
                }
                if (match) return true;
                break;
            }
            case 1: {
                boolean hasWalk = Game.tileAt(tileX, tileY) == 2;
                boolean hasObstacle = hasWalk || (isClimbable(Game.tileAt(tileX, tileY)) && speed < 7680);
                if (hasObstacle && params[0] != 7) {
                    params[15] = Game.tileAt(tileX, tileY);
                    state = 2;
                    if (params[3] == 0) {
                        posY = (tileY * 20 + GameCanvas.random(0, 20)) << 8;
                        posY += params[14];
                    } else if (params[4] == 0) {
                        posX = (tileX * 20 + GameCanvas.random(0, 20)) << 8;
                    } else if (params[3] != 0 && params[4] != 0) {
                        int gx = tileX * 20 + GameCanvas.random(0, 20);
                        int lx = gx - (params[5] >> 8);
                        int dy = params[6] + ((lx * params[4] / params[3]) << 8);
                        posX = gx << 8;
                        posY = dy;
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private void paintActor(Graphics g) {
        if (isVisible()) {
            Game.player.attackAnim.setPosition(Game.player.screenX, Game.player.screenY);
            Game.player.attackAnim.draw();
        }
        paintEffect(g);
        // The radius is raised to 1 only for the target's paint, then restored to 0, so a
        // flashing player draws the target with a radius without keeping it.
        if (Game.player.isInVehicle()) {
            if (Game.player.isFlashOn()) {
                Game.player.target.radius = 1;
            }
            Game.player.target.paint(GameCanvas.graphics);
            if (Game.player.isFlashOn()) {
                Game.player.target.radius = 0;
            }
        }
        if (!Game.player.isInVehicle()) {
            if (Game.player.castTime > 0) {
                if (Game.player.isStill()) {
                    setHidden(true);
                    radius = 0;
                }
                Game.drawTinted(g, this, null, 1711276032, Game.overlayFlags, 0, 0, Game.player.castTime);
                if (Game.dialog == null && isVisible()) {
                    if (Game.player.effectSprite == null) {
                        Game.player.effectSprite = new Sprite(Game.spriteSheets[12], screenX, screenY);
                    } else if (Game.player.effectSprite.getSheet() != Game.spriteSheets[12]) {
                        Game.player.effectSprite.setSheet(Game.spriteSheets[12]);
                    }
                    Game.player.effectSprite.setAnimation(104, -1);
                    Game.player.effectSprite.setPosition(Game.player.screenX, Game.player.screenY);
                    Game.player.effectSprite.draw();
                }
                if (Game.player.isStill()) {
                    setHidden(false);
                    radius = 4;
                }
            } else {
                if (Game.player.isBlinkOn()) {
                    setHidden(false);
                    radius = 4;
                } else if (Game.player.isFlashOn()) {
                    setHidden(false);
                    radius = 4;
                } else {
                    radius = 0;
                }
                if (isTimedOut()) {
                    // Drops the sprite by 70% of the whole-pixel speed. For example, speed 2560 is
                    // 10 pixels, which gives 7.
                    screenY += (speed >> 8) * 70 / 100;
                }
                if ((Game.player.state == 118 || (Game.player.state == 35 && Game.player.prevState == 118)) && computePath(true) != null) {
                    screenX -= cachedPath[0] >> 1;
                    screenY -= cachedPath[1] >> 1;
                }
                playSound(params[29]);
                currentFrames().setFrame(params[1]);
                // applyPosition runs with the actor unhidden whenever it has a radius, and the
                // hidden flag is set back afterwards.
                if (radius > 0) {
                    setHidden(false);
                }
                applyPosition();
                if (radius > 0) {
                    setHidden(true);
                }
                clearSprite();
                if (Game.player.isBlinkOn()) {
                    setHidden(true);
                } else if (Game.player.isFlashOn() && !Game.player.isStill()) {
                    setHidden(true);
                }
                Game.player.renderHitBoxes(g);
            }
        }
        if (params[36] > 0) {
            TextRenderer font = Game.spriteSheets[12];
            font.drawFrame(g, 156, 0, screenX, screenY, 0);
            font.fillBounds(Game.tempRect, 156, 0, screenX, screenY, 0);
            int width = Game.tempRect[2] - Game.tempRect[0];
            // Shrinks the clip as params[36] rises toward 2400. For example, 1200 shows half of
            // frame 157 over frame 156.
            int newWidth = width * (2400 - params[36]) / 2400;
            GameCanvas.setClip(Game.tempRect[0], Game.tempRect[1], newWidth, Game.tempRect[3] - Game.tempRect[1]);
            font.drawFrame(g, 157, 0, screenX, screenY, 0);
            // The clip goes back to the full 240x320 screen so later drawing is not cut off.
            GameCanvas.setClip(0, 0, 240, 320);
        }
        if (state == 65) {
            if (bodySprite != null && bodySprite.getSheet() == Game.spriteSheets[12]) {
                int progress = bodySprite.getFrameCount() - 1;
                int total = Game.player.getAttackRange();
                // Picks which step of frame 31 to draw from the time left. For example, 11 frames,
                // a total of 100 and params[28] of 25 give 10 * 75 / 100 = 7.
                int clipX = progress * (total - params[28]) / total;
                bodySprite.getSheet().drawFrame(g, 31, clipX, screenX, screenY, 0);
            }
        } else if (bodySprite != null && bodySprite.getSheet() != Game.spriteSheets[9]) {
            bodySprite.setPosition(screenX, screenY);
            bodySprite.draw();
        }
    }

    public final void paintHealthBar(Graphics g) {
        // No bar is drawn for flag 64, for disabled actors, or while a modal dialog is active.
        if (hasFlag(64) || !isActivated() || isInert()) return;
        if (Game.dialog != null && Game.dialog.isActive() && Game.dialogModal) return;

        int barHeight = 3;
        int bx = screenX - 17;
        int by = screenY;
        int current = 0;
        int max = 0;
        int fg = 255 << 8;
        int bg = 255 << 16 | 255 << 8 | 255;
        int width = 35;

        switch (type) {
            case 14:
                by -= 60;
                current = params[0];
                max = params[1];
                break;
            case 1:
                by -= 60;
                current = params[2];
                max = params[4];
                break;
            case 39:
                current = params[6];
                max = params[5];
                updateBounds(1);
                if (Game.isEmptyRect(bounds2)) break;
                width = GameCanvas.abs(bounds2[2] - bounds2[0]) >> 8;
                // Hitbox coordinates are fixed point, so they are shifted to pixels and then moved
                // by the sprite offset to centre the bar on the hitbox.
                int cx = midpointX(bounds2) >> 8;
                int cy = midpointY(bounds2) >> 8;
                cx -= Sprite.getScrollX(0);
                cy -= Sprite.getScrollY(0);
                bx = cx - width / 2;
                by = cy;
                break;
            case 20:
                current = params[8];
                max = params[9];
                width = 160;
                barHeight = 6;
                bx = 40;
                by = 280;
                break;
            case 12:
                if ((hasFlag2() && !hasFlag4()) || hasFlag1()) return;
                current = params[0];
                max = params[1];
                by += 8;
                break;
        }

        // Returning here also keeps max from ever being zero in the fill division below.
        if (max <= 0 || current <= 0) return;

        g.setColor(bg);
        g.fillRect(bx, by, width, barHeight);
        g.setColor(0);
        g.drawRect(bx, by, width, barHeight);

        // The fill turns red once current drops to a third of max or below. For example, with max
        // 30, a current of 10 is red.
        int fillColor = current > max / 3 ? fg : 16711680;
        g.setColor(fillColor);

        // With max 30, current 10 and width 35, the fill is 10 * 34 / 30 = 11 pixels. A nonzero
        // current always shows at least 1 pixel.
        int fillW = current * (width - 1) / max;
        if (fillW == 0) fillW = 1;

        g.fillRect(bx + 1, by + 1, fillW, barHeight - 1);
    }

    public final void setActive(boolean val) {
        active = val;
    }

    private boolean isVisible() {
        switch (type) {
            case 0:
                return state != 48 && state != 89 && state != 90 && state != 91 &&
                        state != 92 && state != 93 && state != 94 && state != 49 &&
                        state != 83 && state != 84 && state != 74 && state != 75 &&
                        state != 76 && state != 107 && state != 13 && state != 120 &&
                        state != 121 && state != 122 && state != 123 && state != 124 && active;
            case 1:
            case 8:
            case 12:
            case 14:
            case 22:
                // For kind 4 the result depends only on the element type and ignores the active
                // flag.
                return !isReady(this) && active;
            case 4: {
                int elem = Game.objectSpriteIds[params[0]];
                return elem == 23 || elem == 0;
            }
            case 41:
                return state != 18 && state != 19 && state != 21 && active;
            default:
                return false;
        }
    }

    private void paintEffect(Graphics g) {
        if (!isVisible()) return;
        if (Game.spriteSheets[15] == null || mainSprite == null) return;

        int frameIdx = -1;
        switch (type) {
            case 4: {
                int elem = Game.objectSpriteIds[params[0]];
                if (elem == 23 || elem == 0) frameIdx = 0;
                break;
            }
            case 0:
            case 1:
            case 12:
            case 14:
            case 22:
                frameIdx = 0;
                break;
            case 41:
                frameIdx = 2;
                break;
        }
        if (frameIdx < 0) return;

        TextRenderer sheet = Game.spriteSheets[15];
        Sprite spr = mainSprite;
        sheet.drawFrame(g, frameIdx, 0, screenX, screenY, spr.transform);
        // Bounds are computed from the world position into the shared static mergedBounds, and
        // boundsDirty marks that table as refreshed.
        applyBounds(sheet, mergedBounds, frameIdx, 0, posX, posY, spr.transform);
        boundsDirty = true;
    }

    public final void showBubble(int entityIndex, int targetNum) {
        if (entityIndex < 0) {
            bubbleText = null;
            return;
        }
        // The array is reallocated only when it is missing or shorter than 6 entries, so an
        // existing array is reused.
        if (bubbleData == null || (bubbleData != null && bubbleData.length < 6)) {
            bubbleData = null;
            bubbleData = new int[6];
        }
        bubbleData[0] = entityIndex;
        bubbleData[1] = ((String) null).length();
        bubbleData[2] = 0;
        // A target count of zero or less falls back to 100 frames.
        if (targetNum <= 0) targetNum = 100;
        bubbleData[3] = targetNum;
        bubbleData[4] = 0;
        // The division binds before the shift, so this is (ticks / length) / 2. For example, 100
        // ticks and 10 characters give 5 frames per revealed character.
        bubbleData[5] = bubbleData[3] / bubbleData[1] >> 1;
        bubbleText = null;
    }

    public final void paintBubble(Graphics g) {
        if (bubbleText == null) return;
        // The bubble lives for bubbleData[3] paints and is cleared when that count reaches zero.
        bubbleData[3]--;
        if (bubbleData[3] <= 0) {
            bubbleText = null;
            return;
        }

        // The bubble points toward the screen centre, since x 120 is the middle of the 240-pixel
        // width.
        int dir = screenX > 120 ? -1 : 1;
        int x1 = screenX + 20 * dir;
        int y1 = screenY - 60;
        int x2 = x1 + 20 * dir;
        int y2 = y1 - 20;
        // The underline length assumes 5 pixels per character.
        int x3 = x2 + bubbleData[1] * 5 * dir;
        int textX = x2;
        if (dir == -1) {
            textX = x3;
        }

        GameCanvas.setColor(2469786);
        GameCanvas.drawLine(x1, y1, x2, y2);
        GameCanvas.drawLine(x2, y2, x3, y2);

        int textY = y2 - 5;
        bubbleData[4]++;
        // One more character is revealed every bubbleData[5] + 1 paints.
        if (bubbleData[4] > bubbleData[5]) {
            bubbleData[2]++;
            bubbleData[4] = 0;
        }

        // Until the text is fully revealed, the next position shows a random uppercase letter.
        String display = bubbleData[2] < bubbleData[1]
                ? new StringBuffer().append(bubbleText.substring(0, bubbleData[2]))
                    .append((char) (65 + GameCanvas.random(0, 25))).toString()
                : bubbleText;
        Game.fonts[3].setStyle(0);
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the text sits on the underline.
        Game.fonts[3].drawString(g, display, textX, textY, 36);
    }

    private void initFromData(int type, short[] data) {
        this.type = type;
        this.team = data[1];
        this.posX = data[2] << 8;
        this.posY = data[3] << 8;
        saveOffset();
        short frame = 0;
        int direction = -1;
        int spriteId = -1;
        switch (this.type) {
            case 0: {
                this.params = new int[41];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                short rawSpeed = data[7];
                int slot = 3;
                LevelMap self = this;
                // scale by difficulty
                switch (this.type) {
                    default: {
                        break;
                    }
                    case 1: 
                    case 22: 
                    case 41: {
                        if (Game.difficulty == 0) {
                            self.params[slot] = rawSpeed * 80 / 100;
                            break;
                        }
                        if (Game.difficulty == 1) {
                            self.params[slot] = rawSpeed;
                            break;
                        }
                        self.params[slot] = rawSpeed * 120 / 100;
                        break;
                    }
                    case 0: {
                        if (Game.difficulty == 0) {
                            self.params[slot] = rawSpeed * 120 / 100;
                            break;
                        }
                        if (Game.difficulty == 1) {
                            self.params[slot] = rawSpeed;
                            break;
                        }
                        self.params[slot] = rawSpeed * 80 / 100;
                    }
                }
                this.params[2] = this.params[3];
                if (Game.isTrainingMode() || Game.isPracticeMode() || Game.isOneHitMode()) {
                    this.params[3] = 1;
                }
                this.params[12] = 720;
                this.params[10] = 96000;
                this.params[11] = this.params[10];
                this.params[29] = data[8];
                this.params[30] = 0;
                this.speed = 12800;
                this.state = 0;
                this.attackAnim = new Sprite(Game.spriteSheets[17], 0, 0);
                this.attackAnim.setAnimation(0, -1);
                break;
            }
            case 1: {
                this.params = new int[38];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.radius = this.params[1] = data[9];
                this.params[3] = data[7] * 30 / 100;
                this.params[2] = data[7];
                this.params[4] = data[7];
                if (Game.isOneHitMode()) {
                    this.params[2] = 1;
                    this.params[4] = 1;
                }
                this.params[5] = data[11];
                this.params[6] = data[8];
                this.params[7] = data[12];
                this.params[8] = data[14];
                this.params[9] = data[15];
                this.params[10] = 200;
                this.params[11] = 512;
                this.params[12] = data[10];
                this.params[14] = data[13];
                this.params[16] = data[16];
                this.params[17] = data[18];
                this.params[18] = data[19];
                this.params[21] = data[20];
                this.params[22] = data[21];
                this.params[31] = data[22];
                this.params[15] = 1023;
                // each set bit of data[17] clears a group of bits in params[15]
                int mask = 0;
                int i = 0;
                while (data[17] >> i != 0) {
                    if ((data[17] >> i & 1) != 0) {
                        if (i == 0) {
                            mask |= 4;
                        } else if (i == 1) {
                            mask |= 2;
                        } else if (i == 2) {
                            mask |= 48;
                        }
                    }
                    ++i;
                }
                this.params[15] &= ~mask;
                break;
            }
            case 2: {
                this.params = new int[31];
                this.params[0] = data[0];
                this.params[1] = data[2];
                this.params[2] = data[3];
                this.params[3] = data[4] << 8;
                this.params[4] = data[5] << 8;
                this.params[7] = 178;
                this.params[16] = data[8];
                this.params[22] = data[9];
                this.params[21] = -1;
                this.speed = data[6];
                this.baseY = data[7];
                this.flags |= 2056;
                this.state = 0;
                break;
            }
            case 3: {
                this.params = new int[8];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.baseY = data[7];
                this.flags = data[6];
                frame = (short) this.params[1];
                spriteId = Game.itemSpriteIds[this.params[0]];
                break;
            }
            case 4: {
                this.params = new int[5];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.flags = data[6];
                this.baseY = data[7];
                this.params[3] = data[10];
                this.radius = data[11];
                this.params[2] = data[12];
                this.params[4] = data[13];
                frame = (short) this.params[1];
                spriteId = Game.objectSpriteIds[this.params[0]];
                break;
            }
            case 5: {
                this.params = new int[3];
                this.params[0] = frame = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                direction = 1;
                spriteId = 27;
                this.flags |= 12;
                break;
            }
            case 6: {
                this.params = new int[7];
                frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.params[0] = data[7];
                this.params[2] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.transitionTo(0);
                break;
            }
            case 7: {
                this.params = new int[12];
                this.params[0] = data[4];
                this.params[1] = data[5];
                spriteId = this.params[0];
                frame = (short) this.params[1];
                this.params[3] = -1;
                this.baseY = 101;
                this.flags = 12;
                direction = 1;
                break;
            }
            case 8: {
                this.params = new int[22];
                this.params[9] = data[13];
                this.params[10] = 24;
                this.params[11] = 32;
                this.params[12] = 0;
                this.params[13] = 0;
                this.params[14] = 0;
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.state = 6;
                frame = data[14];
                this.params[16] = 1;
                this.params[8] = data[15];
                this.params[17] = data[15];
                this.prevState = -1;
                this.flags = data[12];
                this.baseY = 20;
                this.params[7] = 0;
                spriteId = 0;
                break;
            }
            case 9: {
                this.params = new int[10];
                this.params[0] = data[4];
                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = 0;
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                frame = (short) this.params[0];
                this.flags = data[5];
                this.baseY = data[6];
                if (this.params[7] == 1 || this.params[7] == 5) break;
                this.flags |= 16;
                break;
            }
            case 11: {
                this.params = new int[8];
                this.params[0] = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.params[1] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[7] = data[11];
                frame = (short) this.params[0];
                this.changeState11(0);
                break;
            }
            case 12: {
                this.params = new int[10];
                frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.radius = data[7];
                this.params[0] = data[8];
                this.params[1] = data[8];
                this.params[2] = data[9];
                this.params[3] = data[10];
                this.params[5] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                this.changeMode(0);
                break;
            }
            case 13: {
                this.params = new int[17];
                this.flags = data[4];
                this.baseY = data[5];
                this.params[0] = data[6];
                this.params[1] = data[7];
                this.params[2] = data[8];
                if (this.params[2] == -1) {
                    this.params[2] = Integer.MAX_VALUE;
                }
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = this.params[5];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                this.params[10] = data[15];
                this.params[11] = data[16];
                this.params[12] = data[17];
                this.params[13] = data[18];
                this.params[15] = data[19];
                this.setFlag(4);
                this.changeWaveState(0);
                break;
            }
            case 14: {
                this.params = new int[7];
                spriteId = Game.objectSpriteIds[data[4]];
                frame = data[5];
                this.flags = data[6];
                this.baseY = data[7];
                this.params[0] = data[8];
                this.params[1] = this.params[0];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[2] = data[11];
                this.radius = data[12];
                this.setAction(0);
                // The one who walks its path with the player (zones read it as the companion, and
                // zone kind 33 waits for it as the escort); units take it as a target.
                Game.companion = this;
                Game.escort = this;
                break;
            }
            case 15: {
                this.params = new int[3];
                frame = (short) (this.params[0] = data[4]);
                this.params[1] = data[7];
                this.flags = data[5];
                this.baseY = data[6];
                this.state = 0;
                break;
            }
            case 16: {
                this.flags = data[7];
                this.baseY = data[8];
                this.params = new int[10];
                this.params[0] = data[6];
                if (this.params[0] == 0) {
                    this.params[1] = 10;
                } else if (this.params[0] == 1) {
                    this.params[1] = -10;
                }
                this.params[8] = data[9];
                this.params[9] = 3000;
                spriteId = 5;
                frame = 36;
                this.bodySprite = new Sprite(Game.spriteSheets[data[4]], this.screenX, this.screenY);
                this.bodySprite.setAnimation(data[5], -1);
                break;
            }
            case 17: {
                this.params = new int[4];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                this.params[3] = data[7];
                break;
            }
            case 19: {
                this.params = new int[12];
                this.params[1] = frame = data[5];
                this.params[4] = data[8];
                if (data[4] < Game.skeletonSpriteIds.length) {
                    spriteId = this.params[0] = Game.skeletonSpriteIds[data[4]];
                } else {
                    spriteId = this.params[0] = data[4];
                }
                this.params[6] = this.posX;
                this.params[7] = this.posY;
                this.flags = data[6];
                this.baseY = data[7];
                break;
            }
            case 20: {
                this.params = new int[11];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.params[2] = data[8];
                this.params[1] = data[7];
                this.params[3] = data[9];
                this.params[9] = this.params[8] = 5000;
                break;
            }
            case 21: {
                this.params = new int[7];
                this.flags = data[4];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                break;
            }
            case 22: {
                this.params = new int[21];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.radius = this.params[19] = data[9];
                this.params[1] = data[7];
                this.params[20] = this.params[1];
                if (Game.isOneHitMode()) {
                    this.params[1] = 1;
                }
                this.params[2] = data[8];
                this.params[3] = data[10];
                this.params[4] = data[12];
                this.params[5] = data[14];
                this.params[6] = data[15];
                this.params[7] = data[13];
                this.params[8] = data[11];
                this.params[9] = data[16];
                this.params[14] = data[17];
                this.params[15] = data[18];
                this.params[17] = data[19];
                break;
            }
            case 23: {
                this.params = new int[8];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.flags = data[4] | 4;
                this.baseY = 100;
                break;
            }
            case 24: {
                this.params = new int[13];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.params[1] = Util.pixelsToFixed(data[7]);
                this.params[2] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[7] = data[11];
                this.params[9] = data[12];
                this.params[10] = data[13];
                break;
            }
            case 26: {
                this.params = new int[8];
                spriteId = Game.objectSpriteIds[data[4]];
                this.params[0] = frame = data[5];
                this.params[1] = data[6];
                this.baseY = data[7];
                this.flags = data[8];
                this.params[2] = data[9];
                this.params[3] = data[10];
                this.params[4] = data[11];
                this.params[5] = data[12];
                this.params[6] = data[13];
                this.params[7] = data[14];
                break;
            }
            case 31: {
                this.params = new int[2];
                this.params[0] = data[4];
                frame = (short) (this.params[1] = data[5]);

                this.baseY = data[7];
                this.flags = data[6];
                spriteId = Game.objectSpriteIds[this.params[0]];
                break;
            }
            case 33: {
                this.params = new int[5];
                this.flags = data[4];
                this.baseY = data[5];
                this.params[0] = data[6];
                this.params[1] = data[7];
                this.params[2] = ((data[8] & 255) << 16) + ((data[9] & 255) << 8) + (255 & data[10]);
                if (this.params[1] >= 0) {
                    this.params[2] |= (255 & this.params[1]) << 24;
                }
                this.params[3] = data[11];
                this.params[4] = data[12];
                break;
            }
            case 34: {
                this.params = new int[6];
                this.params[0] = frame = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.flags = data[9];
                this.params[5] = data[10];
                this.baseY = data[11];
                break;
            }
            case 35: {
                this.flags = data[7];
                this.baseY = data[8];
                this.params = new int[9];
                frame = data[4];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[2] = data[9];
                this.params[3] = data[10];
                this.params[4] = data[11];
                this.params[5] = data[12];
                this.params[6] = data[13];
                this.params[7] = data[14];
                this.params[8] = 500;
                break;
            }
            case 36: {
                this.params = new int[12];
                this.params[0] = spriteId = Game.objectSpriteIds[data[4]];
                this.params[1] = frame = data[5];
                this.params[2] = data[6];
                this.flags = data[7];
                this.baseY = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[8] = data[14];
                this.params[9] = data[15];
                this.params[11] = data[16];
                if (this.params[9] == 1) {
                    Game.activeEventCount++;
                }
                break;
            }

            case 37: {
                this.params = new int[4];
                frame = data[4];
                flags = data[5];
                setFlag(2052);
                baseY = data[6];
                Game.clearArray(this.altBounds);
                break;
            }
            case 39: {
                this.params = new int[19];
                this.params[0] = spriteId = Game.objectSpriteIds[data[4]];
                this.flags = data[8];
                this.baseY = data[9];
                this.params[1] = data[5];
                frame = (short) this.params[1];
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[6] = this.params[5] = data[10];
                if (Game.isOneHitMode()) {
                    this.params[6] = this.params[5] = 1;
                }
                this.params[4] = data[11];
                this.params[7] = data[12];
                this.radius = this.params[7];
                this.params[8] = data[13];
                this.params[12] = data[14];
                this.params[13] = data[15];
                this.params[14] = data[16];
                this.params[16] = data[17];
                this.params[15] = this.params[16];
                this.params[18] = data[18];
                this.params[17] = this.params[18];

                break;
            }
            case 40: {
                this.params = new int[11];
                this.params[10] = spriteId = Game.bloodSpriteIds[data[16]];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[8] = data[14];
                this.params[9] = data[15];
                if (!this.hasFlag(32) || frame == 3) break;
                this.markArea(frame);
                break;
            }

            case 41: {
                this.params = new int[34];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.radius = data[9];
                if (Game.levelIndex == 5 && Game.isHardMode()) {
                    this.params[1] = data[7] << 1;
                } else {
                    this.params[1] = data[7];

                }
                this.params[2] = this.params[1];
                this.params[3] = data[11];
                this.params[4] = data[8];
                this.params[6] = data[12];
                this.params[5] = data[9];
                this.params[7] = 0;
                this.params[8] = 0;
                this.params[9] = data[10];
                this.params[10] = data[13];
                this.params[11] = 16;
                this.params[13] = 96;
                this.params[14] = 192;
                this.params[15] = 0;
                this.params[16] = 0;
                this.params[17] = 0;
                this.params[18] = 80;
                this.params[19] = 0;
                this.params[28] = 0;
                this.params[29] = 1;
                this.params[30] = 70;
                this.params[31] = data[14];
                this.params[32] = data[15];
                break;
            }
            case 42: {
                this.params = new int[9];
                spriteId = this.params[0] = Game.objectSpriteIds[data[4]];
                frame = (short) (this.params[1] = data[5]);
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[12];
                this.flags = data[10];
                this.baseY = data[11];
                this.radius = data[13];
                break;
            }
            case 43: {
                this.params = new int[6];
                this.params[0] = data[4];

                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                if (Game.isEasyMode()) this.params[3] = data[9] / 3;
                this.params[4] = data[9];
                this.params[5] = data[10];

                this.flags = data[5];
                this.baseY = data[6];
                break;
            }
            case 100: {
                this.flags = data[6];
                this.params = new int[9];
                this.params[0] = data[7];
                this.params[1] = data[4];
                this.params[2] = data[5];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];


                triggerCountdown = 2000;
                break;
            }
            case 101: {
                this.params = new int[2];
                this.params[0] = data[4];
                this.params[1] = data[6];
                this.flags = data[5];
                this.setFlag(4);
                break;
            }
            case 102: {
                Particle temp;
                (temp = new Particle(this.posX, this.posY)).id = this.team;
                temp.kind = data[4];
                temp.nextIndex = data[5];
                temp.cost = data[6];
                temp.mode = data[7];
                temp.lifetime = data[8];
                temp.speed = data[9];
                temp.animId = data[10];
                temp.range = data[11];
                pool[itemCount++] = temp;
                break;
            }
            case 103: {
                this.params = new int[4];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[3] = data[8];
                this.params[2] = data[7];
                this.flags = data[4];
                break;
            }
            case 104: {
                this.params = new int[18];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[8];
                this.params[6] = data[9];
                this.params[7] = data[10];
                this.params[8] = data[11];
                this.params[9] = data[11];
                this.params[10] = data[12];
                this.params[11] = data[13];
                this.params[14] = data[14];
                this.params[15] = data[15];
                this.params[16] = data[16];
                this.params[17] = 0;
                this.flags = data[6];
                if (this.params[2] == 27) {
                    this.baseY = this.params[14];
                }
                break;
            }
            case 106: {
                this.params = new int[1];
                this.params[0] = data[4];
                this.flags = data[5];
                break;
            }
            case 107: {
                this.params = new int[7];
                this.params[0] = data[4];
                this.params[1] = data[6];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.flags = data[5];
                break;
            }
            case 108: {
                this.params = new int[6];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.flags = data[4];
                break;
            }
            case 109: {
                this.params = new int[9];
                this.params[0] = frame = data[4];
                this.flags = data[5];
                this.baseY = data[6];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[8] = data[14];
                this.mainSprite = new Sprite(Game.spriteSheets[12], this.screenX, this.screenY);
                this.mainSprite.setAnimation(frame, -1);
                break;
            }

            case 110: {
                this.params = new int[12];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[8] = data[15];
                this.params[10] = data[16];
                this.params[11] = data[17];
                this.flags = data[7];
                this.baseY = data[14];
                this.params[9] = this.baseY;
                LevelMap levelMap = this;
                levelMap.baseY--;
                if (this.params[6] == 1) {
                    this.mainSprite = new Sprite(Game.spriteSheets[12], 0, 0);
                    this.mainSprite.setAnimation(14, -1);
                    this.state = 2;
                }
                if (this.params[6] == 0) {
                    if (this.params[7] == 1) {
                        this.state = 0;
                    } else {
                        this.state = 2;
                    }
                    this.mainSprite = new Sprite(Game.spriteSheets[17], 0, 0);
                    this.mainSprite.setAnimation(0, 1);
                    if (this.params[2] != -1) {
                        this.bodySprite = new Sprite(Game.spriteSheets[17], 0, 0);
                        this.bodySprite.setAnimation(0, 1);
                    }
                    if (this.params[3] != -1) {
                        this.effectSprite = new Sprite(Game.spriteSheets[17], 0, 0);
                        this.effectSprite.setAnimation(0, 1);
                    }
                    if (this.params[4] != -1) {
                        this.attackAnim = new Sprite(Game.spriteSheets[17], 0, 0);
                        this.attackAnim.setAnimation(0, 1);
                        break;
                    }
                }
                break;
            }
            case 111: {
                this.params = new int[8];
                this.params[0] = data[4];
                this.flags = this.params[0];
                this.params[1] = data[5];
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.params[7] = data[11];
                break;
            }
            case 112: {
                this.state = 0;
                this.flags = data[7];
                this.baseY = data[8];
                this.params = new int[7];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[2] = data[9];
                this.params[3] = data[10];
                this.params[4] = data[11];
                this.params[5] = data[12];
                this.params[6] = data[13];
                this.mainSprite = new Sprite(Game.spriteSheets[12], 0, 0);
                this.mainSprite.setAnimation(data[4], -1);
                this.bodySprite = new Sprite(Game.spriteSheets[12], 0, 0);
                this.effectSprite = new Sprite(Game.spriteSheets[12], 0, 0);
                this.attackAnim = new Sprite(Game.spriteSheets[12], 0, 0);
                this.bodySprite.setAnimation(141, -1);
                this.effectSprite.setAnimation(142, -1);
                this.attackAnim.setAnimation(143, -1);
                break;
            }
            case 113: {
                params = new int[5];
                params[0] = data[4];
                params[1] = data[5];
                flags = data[7];
                baseY = data[6];
                params[2] = data[8];
                params[3] = data[9];
                params[4] = data[10];
                break;
            }
            case 114: {
                params = new int[10];
                params[0] = data[4];
                params[1] = data[5];
                flags = data[7];
                baseY = data[6];
                params[2] = data[8];
                params[3] = data[9];
                params[4] = data[10];
                params[5] = data[11];
                params[6] = data[12];
                params[7] = data[13];
                params[8] = data[14];
                params[9] = data[15];
                mainSprite = new Sprite(Game.spriteSheets[12], screenX, screenY);
                mainSprite.setAnimation(116, -1);
                break;
            }

            case 200: {
                this.baseY = data[4];
                this.flags |= 40;
                break;
            }
            case 201: {
                baseY = data[4];
                flags |= 40;
                break;
            }
            case 203: {
                baseY = data[4];
                flags |= 40;
                break;
            }
            case 10:
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
            case 32:
            case 38:
                break;
            default: {
                this.type = -1;
            }
        }
        // create the main sprite for ordinary object types
        try {
            if (this.type < 0 || this.type >= 100 || this.isWeaponType(this.type)) {
                return;
            }
            if (spriteId < 0) {
                spriteId = Game.defaultSpriteIds[this.type];
            }
            if (spriteId < 0) {
                return;
            }
            this.mainSprite = new Sprite(Game.spriteSheets[spriteId], this.screenX, this.screenY);

            this.mainSprite.setAnimation(frame, direction);

            if (!this.isFlipped()) {
                this.setFlipped(false);
                return;
            }
            this.setFlipped(true);

        } catch (Exception exception) {
        }
    }

  /**
   * Per-tick update. Sprites always advance first. When onlyIfSelectable is true, type logic runs
   * only for selectable objects; flag 64 skips it entirely.
   */
  void update(boolean onlyIfSelectable) {
    this.syncSprite();
    int delta = GameCanvas.frameTime;
    // Integer division: a delta smaller than speedDivisor becomes 0, and the sprites do not
    // advance that tick.
    if (Game.slowMotion) {
      delta /= Game.speedDivisor;
    }

    // Flag 536870912 (bit 29) freezes mainSprite only; the other sprites still advance.
    if (!this.hasFlag(536870912) && this.mainSprite != null) {
      this.mainSprite.advance(delta);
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
    if (Game.cutscene == null || !Game.cutscene.isPlaying() || this.type == 103 || this.type == 33 || this.type == 14 || (this.flags & 4) == 0) {
      if (this.speechBubble != null) {
        this.speechBubble.update();
        if (!this.speechBubble.isShowing()) {
          this.speechBubble = null;
        }
      }

      if (!onlyIfSelectable || this.isSelectable2()) {
        if (!this.hasFlag(64)) {
          switch (this.type) {
            case -1:
              this.destroy();
              return;
            case 1:
              this.updateType1();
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
                        if (this.aimTarget != null) {
                          this.params[5] = this.aimTarget.posX + (this.params[24] > this.aimTarget.posX ? -2560 : 2560);
                          this.params[6] = this.aimTarget.posY - 2560;
                        } else {
                          this.params[5] = Game.player.posX + (this.params[24] > Game.player.posX ? -2560 : 2560);
                          this.params[6] = Game.player.posY - 2560;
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
                        // (params[28]), scaled by ONE. For example, with a distance of 150
                        // and a step of 15, the curve is fully traversed after 10 ticks.
                        // params[28] is the divisor, so the start and landing point must not
                        // coincide.
                        GameCanvas.evalCurve(startX, startY, controlX, controlY, endX, endY, this.params[29] * GameCanvas.ONE / this.params[28]);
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
                      if (this.params[0] != 17 && this.params[0] != 18 && this.params[0] != 21 && this.params[0] != 11 && this.params[0] != 1 && this.params[0] != 28 && this.params[0] != 29 && !Game.containsPoint(this.posX, this.posY, Game.viewBounds[0] - 5120, Game.viewBounds[1] - 5120, Game.viewBounds[2] + 5120, Game.viewBounds[3] + 5120)) {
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
                        if (Game.player.isInVehicle()) {
                          reach = Game.player.target.params[4];
                          targetX = Game.player.target.posX;
                          targetY = Game.player.target.posY;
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
                            // surface kind 2 or a kind accepted by isClimbable; 2 and 3 give the
                            // two type 11 effects; 1 gives nothing.
                            if (this.params[19] == 0) {
                              if (this.params[15] == 2 || this.isClimbable(this.params[15])) {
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
                            TextRenderer renderer = Game.spriteSheets[28];
                            int frame = 1;
                            if (this.params[0] == 4 || this.params[0] == 5) {
                              frame = 4;
                            }

                            spawned.bodySprite = spawned.ensureSprite(renderer, spawned.bodySprite, frame, -1);
                            spawned.params[3] = 100;
                            // A spawned object whose sprite has 12 frames gets flag 512 and depth
                            // 70.
                            if (spawned.updateCurrentTile() == 12) {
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
                              LevelMap effect = Game.spawn(Game.player.posX, Game.player.posY + 1, 10, 16);
                              if (effect != null) {
                                effect.setDepth(Game.player.getDepth());
                              }
                            } else if (this.follower != null && this.follower.type == 20) {
                              LevelMap effect = Game.spawn(Game.player.posX, Game.player.posY, 10, 37);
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
                      this.mainSprite.getSheet().setBlendMode(0, 1);
                      // Fade-out: alpha drops by 20 per tick. For example, params[7] = 100 fades
                      // over 5 ticks and switches to state 2 on the sixth. mainSprite must be set
                      // in this state.
                      if (this.params[7] <= 0) {
                        this.state = 2;
                      } else {
                        this.mainSprite.getSheet().setAlpha(0, this.params[7]);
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
                  TextRenderer beamRenderer = Game.spriteSheets[49];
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
                        Game.spawn(shot.posX + GameCanvas.random(-2560, 2560), shot.posY + GameCanvas.random(-2560, 2560), 22, 0);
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

                    for (int index = 0; index < Game.objectCount; ++index) {
                      LevelMap other;
                      if (isMobileType((other = Game.objects[index]).type) && !isDepleted(other)) {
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
              if (isInert() || isAiCooling()) {
                return;
              }

              if (this.params[2] > 0) {
                this.params[2]--;
              }

              if (attackCooldown <= 0) {
                this.updateBounds(0);
                Game.player.updateBounds(1);
                if (isSameLayer(this, Game.player) && Game.intersects(this.altBounds, Game.player.bounds2)) {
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

                  this.changeState11(4);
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
              this.updateType21();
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
              this.updateType37();
              return;
            case 38:
              return;
            case 39:
              this.updateType39();
              return;
            case 40: {
              LevelMap partner = Game.companion;
              this.highlightPreview();
              switch (this.state) {
                case 0:
                  this.initTransition();
                  return;
                case 1:
                  if (Game.containsPoint(Game.player.posX, Game.player.posY, this.altBounds) || partner != null && Game.containsPoint(partner.posX, partner.posY, this.altBounds)) {
                    switch (this.params[1]) {
                      case 0:
                        this.transitionGate(2);
                        break;
                      case 1:
                        // The + binds before >>, so this is the midpoint. For example, edges at
                        // 2560 and 7680 give 5120.
                        int centerX = this.bounds[0] + this.bounds[2] >> 1;
                        int centerY = this.bounds[1] + this.bounds[3] >> 1;
                        this.placeAt(127, centerX, centerY);
                        // In preview mode (params[1] = 1), the door opens only on the key.
                        // params[1] is then cleared, so later entries open it directly.
                        if (Game.isKeyPressed(16416)) {
                          this.clearPreview();
                          this.params[1] = 0;
                          this.transitionGate(2);
                        }
                    }
                  }
                  break;
                case 2:
                  if (this.matchesSprite(1)) {
                    this.transitionGate(3);
                    return;
                  }
                  break;
                case 3:
                  // State 3 closes once neither the player nor the partner is inside.
                  if (partner != null || Game.containsPoint(Game.player.posX, Game.player.posY, this.altBounds)) {
                    if (partner != null && !Game.containsPoint(Game.player.posX, Game.player.posY, this.altBounds) && !Game.containsPoint(partner.posX, partner.posY, this.altBounds)) {
                      this.transitionGate(4);
                      return;
                    }
                    break;
                  }

                  this.transitionGate(4);
                  return;
                case 4:
                  if (this.matchesSprite(2)) {
                    this.transitionGate(1);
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
                      for (int index = 0; index < Game.objectCount; ++index) {
                        LevelMap candidate;
                        if ((candidate = Game.objects[index]) != null) {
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
                  sources[slot] = Game.findObject(this.params[slot + 3]);
                }

                if (this.params[slot + 6] >= 0) {
                  targets[slot] = Game.findObject(this.params[slot + 6]);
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
                      if (sources[slot] != null && sources[slot].isActivated() && targets[slot] != null) {
                        targets[slot].activate();
                      }
                    }

                    return;
                  case 1:
                    for (slot = 0; slot < 3; ++slot) {
                      if (sources[slot] != null && sources[slot].isActivated() && targets[slot] != null) {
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
                    if (isSameLayer(this, Game.player) && Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds) && Game.player.state != 87) {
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
                    if (isSameLayer(this, Game.player) && Game.intersects(this.bounds, Game.player.bounds2)) {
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
                    this.decayCooldown();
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
                    if (Game.intersects(this.bounds, Game.player.bounds)) {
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
                      } else if (isReady(sources[slot]) && targets[slot] != null) {
                        Game.trigger(targets[slot], 0);
                        this.destroy();
                        return;
                      }

                      ++slot;
                    }
                  case 15:
                    if (alarm != 0) {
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
                        allEnabled &= sources[slot].isActivated();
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
                    if (isSameLayer(this, Game.player) && Game.intersects(this.bounds, Game.player.bounds)) {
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
                      if (sources[slot] != null && sources[slot].state != 4) {
                        allInState4 = false;
                      }
                    }

                    // triggerCountdown is static, so every kind 23 trigger shares it, and it
                    // only counts down while every linked source is in state 4. When it reaches 0,
                    // the sources and this trigger are destroyed, targets[0] is activated and
                    // cutscene mode is cleared.
                    if (allInState4 && (triggerCountdown -= GameCanvas.frameTime) <= 0) {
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
                      if (sources[slot] != null && !sources[slot].isActivated()) {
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
                    if (isSameLayer(this, Game.player) && Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds)) {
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
                    if (isSameLayer(this, Game.player) && Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds)) {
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
                      if (sources[slot] != null && (!isSameLayer(this, sources[slot]) || !Game.containsPoint(sources[slot].posX, sources[slot].posY, this.bounds))) {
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
                    if (!Game.player.hidden && isSameLayer(this, Game.player) && Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds)) {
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
                    if (!Game.player.hidden && isSameLayer(this, Game.player) && Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds)) {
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
                    if (Game.escort != null && Game.containsPoint(Game.escort.posX, Game.escort.posY, this.bounds)) {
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
                          if ((linked = findByTarget(sources[slot].params[6])) != null && linked.isRaised() && isSameLayer(this, linked) && Game.containsPoint(linked.posX, linked.posY, this.bounds)) {
                            anyInside = true;
                          } else if (isSameLayer(this, sources[slot]) && sources[slot].isRaised() && Game.containsPoint(sources[slot].posX, sources[slot].posY, this.bounds)) {
                            anyInside = true;
                          }
                        } else if (isSameLayer(this, sources[slot]) && Game.containsPoint(sources[slot].posX, sources[slot].posY, this.bounds)) {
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
                  Game.cutscene = null;
                  if (this.params[1] > 0) {
                    if (Game.cutscene == null) {
                      Game.cutscene = new Animator();
                    }

                    if (!Game.cutscene.isPlaying()) {
                      int animationIndex;
                      // The player reset and destroy happen even when no animation matches
                      // params[1].
                      if ((animationIndex = Animator.indexOf(this.params[1])) >= 0) {
                        Game.cutscene.select(animationIndex);
                        Game.cutscene.start();
                      }

                      Game.player.changeState(0);
                      resetAlarm();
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
              boolean inside = Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds);
              // In player state 60, the leader's position decides whether the player is inside. On
              // stage 6 the zone must hold the focus point, and then the point offset by 120 and
              // 160 from the scroll position decides.
              if (Game.player.state == 60) {
                inside = Game.containsPoint(Game.player.leader.posX, Game.player.leader.posY, this.bounds);
              }

              if (Game.stage == 6) {
                if (Game.containsPoint(Game.player.focusX << 8, Game.player.focusY << 8, this.bounds)) {
                  inside = Game.containsPoint(Game.cameraX + 120 << 8, Game.cameraY + 160 << 8, this.bounds);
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
              if (!this.isActivated()) {
                return;
              }

              // Only one scroll zone is active at a time. params[0] picks the side (0 and 1 for x,
              // 2 and 3 for y), which is limited only once the player has passed posX or posY.
              // Values are clamped to mapBounds[7]..[2] for x and mapBounds[9]..[3] for y.
              if (Game.intersects(this.bounds, Game.viewBounds) && (Game.scrollZone == null || Game.scrollZone == this)) {
                Game.scrollZone = this;
                PlayerActor.saveBounds();
                if (this.params[0] == 0 && Game.player.posX >= this.posX) {
                  PlayerActor.scrollMin[0] = this.posX >> 8;
                  PlayerActor.scrollMin[0] = Game.clamp(PlayerActor.scrollMin[0], Game.mapBounds[7], Game.mapBounds[2]);
                } else if (this.params[0] == 1 && Game.player.posX <= this.posX) {
                  PlayerActor.scrollMin[2] = this.posX >> 8;
                  PlayerActor.scrollMin[2] = Game.clamp(PlayerActor.scrollMin[2], Game.mapBounds[7], Game.mapBounds[2]);
                } else if (this.params[0] == 2 && Game.player.posY >= this.posY) {
                  PlayerActor.scrollMin[1] = this.posY >> 8;
                  PlayerActor.scrollMin[1] = Game.clamp(PlayerActor.scrollMin[1], Game.mapBounds[9], Game.mapBounds[3]);
                } else if (this.params[0] == 3 && Game.player.posY <= this.posY) {
                  PlayerActor.scrollMin[3] = this.posY >> 8;
                  PlayerActor.scrollMin[3] = Game.clamp(PlayerActor.scrollMin[3], Game.mapBounds[9], Game.mapBounds[3]);
                }
              } else if (Game.scrollZone == this) {
                Game.scrollZone = null;
                PlayerActor.restoreBounds();
              }
              return;
            case 107:
              this.updateType107();
              return;
            case 108:
              // On stage 6 or while mounted, the focus point inside bounds2 also counts, besides
              // box overlap.
              if (Game.interactEnabled && (Game.intersects(Game.player.bounds2, this.bounds2) || (Game.stage == 6 || Game.player.isRiding()) && Game.containsPoint(Game.player.focusX << 8, Game.player.focusY << 8, this.bounds2))) {
                Game.interactTarget = this;
              }
              return;
            case 109: {
              // waits for the key in params[5] while the player stands inside
              boolean done = false;
              // Flag 16 is cleared each tick and set again whenever the player is not idle,
              // reachable and inside.
              this.clearFlag(16);
              if (isSameLayer(this, Game.player) && Game.player.isIdle() && Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds)) {
                Game.cutsceneMode = true;
                Game.player.stopMoving();
                Game.player.changeState(2);
                // A params[8] of -1 plays no animation.
                if (this.params[8] != -1) {
                  Game.player.playFacingAnim(this.params[8], -1);
                }

                // params[5] is a key bit index. params[6] selects the key test: 0 and 3 on press,
                // 1 while held, 2 on release. Mode 2 finishes without ending the scene.
                int key = Game.mapKey(1 << this.params[5]);
                switch (this.params[6]) {
                  case 0:
                    if (Game.isKeyPressed(key)) {
                      Game.cutsceneMode = false;
                      done = true;
                    }
                    break;
                  case 1:
                    if (Game.isKeyDown(key)) {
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
                    if (Game.isKeyPressed(key)) {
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
              if (this.isActivated()) {
                this.openText();
              }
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

    /**
     * Draws this unit for one frame. Kind-specific drawing comes first. Then, for some kinds,
     * pending overlay units are redrawn clipped to their overlap with this one, and speechBubble
     * comes last. Branches that clip restore the full 240 x 320 clip before leaving.
     */
    public final void paint(Graphics g) {
        if (type != 110) {
            saveOffset();
        }
        // This returns before the mergedBounds reset, so a skipped actor leaves boundsDirty as it
        // was.
        if (Game.skipActor == this) {
            return;
        }
        // mergedBounds holds an accumulated union rectangle. It is zeroed once each time boundsDirty
        // is set, and the flag is cleared here.
        if (boundsDirty) {
            mergedBounds[0] = 0;
            mergedBounds[1] = 0;
            mergedBounds[2] = 0;
            mergedBounds[3] = 0;
            boundsDirty = false;
        }
        switch (type) {
            case 1: {
                boolean stand = false;
                // Clip the unit to the area above the target it stands on.
                if (target != null && target.type == 4) {
                    int frame = currentFrames().frameAt(getSpriteId(), getSpriteIndex());
                    int height;
                    // gap is the frame height minus the vertical gap to the target. The clip keeps
                    // the frame height minus half of gap, and scrollOffset becomes minus a quarter
                    // of gap. Example: height 40 and vertical gap 20 give gap 20, clip height 30
                    // and scrollOffset -5.
                    int gap = (height = currentFrames().getCellHeight(frame)) - Game.verticalGap(this, target);
                    int top = screenY - height;
                    int clipHeight = height - gap / 2;
                    scrollOffset = -(height - clipHeight) / 2;
                    // A vertical gap larger than the frame height makes gap negative and the
                    // offset positive, so it is clamped and never goes above 0.
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                    stand = true;
                    GameCanvas.setClip(0, top, 240, clipHeight);
                }
                paintEffect(g);
                if (!isCharging() && !isFrozen()) {
                    // releaseSlot(true) is skipped while charging or frozen, but the matching
                    // call after drawing always runs.
                    releaseSlot(currentFrames(), true, params[15]);
                }
                // These states hide the unit. Charging hides it too, except in state 20.
                boolean z = (state == 32 || state == 13 || state == 14 || state == 17 || state == 18 || state == 33);
                if (!z && (!isCharging() || state == 20)) {
                    setHidden(false);
                } else {
                    setHidden(true);
                }
                // The mode is reset to -1 first, so a mirror set on an earlier paint does not
                // persist.
                currentFrames().setMode(-1);
                if (isFlipped()) {
                    currentFrames().setMode(1);
                }
                drawSprite(mainSprite, mainSprite.flip);
                releaseSlot(currentFrames(), false, params[15]);
                // The full 240 x 320 clip is restored before the effect sprites, so the standing
                // clip does not cut them.
                GameCanvas.setClip(0, 0, 240, 320);
                if (stand) {
                    if (effectSprite == null) {
                        // The sprite is created once and reused on later paints.
                        effectSprite = ensureSprite(Game.spriteSheets[56], effectSprite, 5, -1);
                    }
                    placeSprite(effectSprite, screenX, screenY, 0);
                }
                // scrollOffset is reset after drawing, so this paint's clip offset does not leak
                // into later draws.
                scrollOffset = 0;
                if (bodySprite != null && !bodySprite.isFinished()) {
                    updateBounds(0);
                    int x = Game.toScreenX(getCenterX(0));
                    int y = Game.toScreenY(getCenterY(0));
                    placeSprite(bodySprite, x, y, mainSprite.flip);
                }
                if (effectSprite != null) {
                    updateBounds(0);
                    int x = Game.toScreenX(getCenterX(0));
                    int y = Game.toScreenY(getCenterY(0));
                    placeSprite(effectSprite, x, y, mainSprite.flip);
                }
                if (isFrozen() && !isBuilding()) {
                    paintHealthBar(g);
                    if (attackAnim == null) {
                        attackAnim = new Sprite(Game.spriteSheets[30], screenX, screenY);
                        attackAnim.setFrame(0);
                    }
                    if (attackAnim != null && !attackAnim.isFinished()) {
                        updateBounds(0);
                        int x = Game.toScreenX(getCenterX(0));
                        int y = Game.toScreenY(getCenterY(0));
                        placeSprite(attackAnim, x, y, mainSprite.flip);
                    }
                }
                break;
            }
            case 0: {
                boolean stand = false;
                if (Game.player.interactTarget != null) {
                    int left;
                    int top;
                    int width;
                    int height;
                    if (Game.player.interactTarget.type == 104) {
                        // A kind-104 target clips to its own bounds, with each corner converted to
                        // screen coordinates.
                        left = Game.toScreenX(Game.player.interactTarget.bounds[0]);
                        top = Game.toScreenY(Game.player.interactTarget.bounds[1]);
                        int right = Game.toScreenX(Game.player.interactTarget.bounds[2]);
                        int bottom = Game.toScreenY(Game.player.interactTarget.bounds[3]);
                        width = right - left;
                        height = bottom - top;
                    } else {
                        int frame = currentFrames().frameAt(getSpriteId(), getSpriteIndex());
                        int frameHeight;
                        int gap = (frameHeight = currentFrames().getCellHeight(frame))
                                - Game.verticalGap(Game.player, Game.player.interactTarget);
                        left = 0;
                        top = Game.player.screenY - frameHeight;
                        width = 240;
                        height = frameHeight - gap / 2;
                        scrollOffset = -(frameHeight - height) / 2;
                        if (scrollOffset > 0) {
                            scrollOffset = 0;
                        }
                        stand = true;
                        // scrollOffset is minus a quarter of gap, so it reaches -14 once gap is 56
                        // or more (56 / 2 = 28, 28 / 2 = 14). The message is then shown unless
                        // messages are locked, and the standing effect is dropped. State 3 is
                        // exempt.
                        if (scrollOffset <= -14 && state != 3) {
                            if (!Game.messageLocked) {
                                Game.player.showMessage(null, 9999, 0);
                            }
                            stand = false;
                        }
                    }
                    GameCanvas.setClip(left, top, width, height);
                }
                paintActor(g);
                GameCanvas.setClip(0, 0, 240, 320);
                if (stand) {
                    effectSprite = ensureSprite(Game.spriteSheets[56], effectSprite, 5, -1);
                    placeSprite(effectSprite, screenX, screenY, 0);
                }
                scrollOffset = 0;
                // effectSprite is shared by the item marker (25 px up) and the shield marker (65
                // px up). When both apply, the same sprite is drawn twice with different
                // animations.
                if (Game.player.getPerk() > 0) {
                    this.effectSprite = ensureSprite(Game.spriteSheets[5], this.effectSprite, 75, -1);
                    if (PlayerActor.isHealing()) {
                        this.effectSprite.setAnimation(76, -1);
                    } else {
                        this.effectSprite.setAnimation(75, -1);
                    }
                    saveOffset();
                    this.effectSprite.setPosition(screenX, screenY - 25);
                    this.effectSprite.draw();
                }
                if (Game.player.isInVehicleState()) {
                    this.effectSprite = ensureSprite(Game.spriteSheets[5], this.effectSprite, 75, -1);
                    if (PlayerActor.isShieldLow()) {
                        this.effectSprite.setAnimation(78, -1);
                    } else {
                        this.effectSprite.setAnimation(77, -1);
                    }
                    saveOffset();
                    this.effectSprite.setPosition(screenX, screenY - 65);
                    this.effectSprite.draw();
                }
                break;
            }
            case 2:
                // Kind 2 with params[0] 22 or 23 returns from paint at once. It draws nothing and
                // also skips the overlay redraw pass and the speechBubble draw at the end.
                if (this.params[0] != 22 && this.params[0] != 23) {
                    if (bodySprite != null && this.state == 1) {
                        if (this.params[0] != 21
                                && this.params[0] != 11
                                && this.params[0] != 3
                                && this.params[0] != 4
                                && this.params[0] != 5
                                && this.params[0] != 29) {
                            if (this.params[0] == 7) {
                                if (bodySprite != null) {
                                    if (hasFlag(1)) {
                                        lockSprite(bodySprite, true);
                                    }
                                    bodySprite.setFrame(this.params[30]);
                                    bodySprite.setPosition(screenX, screenY);
                                    bodySprite.draw();
                                }
                            } else {
                                int p = this.params[0];
                                // The trail is drawn only when the unit is in view and its
                                // position differs from params[5] and params[6].
                                if (Game.containsPoint(this.posX, this.posY, Game.viewBounds)
                                        && (params[5] != posX || params[6] != posY)) {
                                    drawTrail(g, posX, posY, p);
                                    if (Game.debugBounds) {
                                        int x1 = Game.toScreenX(params[8]);
                                        int y1 = Game.toScreenY(params[9]);
                                        int x2 = Game.toScreenX(params[10]);
                                        int y2 = Game.toScreenY(params[11]);
                                        // 16711680 is red, 0xFF0000.
                                        GameCanvas.setColor(16711680);
                                        GameCanvas.drawRect(x1, y1, x2, y2);
                                    }
                                }
                            }
                        } else {
                            bodySprite.setPosition(screenX, screenY);
                            bodySprite.draw();
                        }
                    }
                    if (mainSprite != null && (this.state == 3 || this.state == 4)) {
                        mainSprite.setPosition(screenX, screenY);
                        mainSprite.draw();
                    }
                    break;
                }
                return;
            case 3:
            case 15:
            case 29:
            case 32:
                mainSprite.getSheet().setFlip(radius);
                mainSprite.setPosition(screenX, screenY);
                mainSprite.draw();
                break;
            case 5:
                mainSprite.getSheet().setFlip(radius);
                mainSprite.setPosition(params[1], params[2]);
                mainSprite.draw();
                break;
            case 19:
                mainSprite.getSheet().setFlip(radius);
                mainSprite.setPosition(screenX, screenY);
                mainSprite.draw();
                break;
            case 7: {
                switch (this.params[0]) {
                    case 28: {
                        if (getSpriteId() != 0 && getSpriteId() != 3 || bodySprite == null) {
                            break;
                        }
                        int step = 20;
                        if (getSpriteId() == 3) {
                            step = 15;
                        }
                        // The scale applied here is the params[3] value stored on the previous
                        // paint. The new value is written just after, so the scale runs one frame
                        // behind.
                        bodySprite.setScale(this.params[3]);
                        int frameCount = mainSprite.getFrameCount();
                        int frame = mainSprite.getFrame();
                        // Example: step 20 on frame 2 gives 100 + 3 * 20 = 160. Sprite id 3 uses
                        // step 15 and gives 145.
                        this.params[3] = 100 + (frame + 1) * step;
                        // Alpha starts at 178 and falls toward 0 without reaching it. With 10
                        // frames, frame 0 gives 178, frame 5 gives 89 and frame 9 gives 17.
                        // frameCount must be non-zero.
                        bodySprite.getSheet().setAlpha(0, (frameCount - frame) * 178 / frameCount);
                        drawSprite(bodySprite, bodySprite.flip);
                        // The default scale and full alpha 255 are restored right after drawing,
                        // so the fade set on the shared sheet does not carry into later draws from
                        // it.
                        bodySprite.setScale(-1);
                        bodySprite.getSheet().setAlpha(0, 255);
                        break;
                    }
                    default:
                        break;
                }
                if (this == null) {
                    break;
                }
                int p = 3;
                // For params[0] 28, this slot holds the delay value written above, and that same
                // value is passed to playSound.
                int n = this.params[p];
                playSound(n);
                mainSprite.getSheet().setFlip(radius);
                mainSprite.setPosition(screenX, screenY);
                if (this.params[0] == 16) {
                    // Blend mode 6 wraps only this draw, so it does not affect later drawing.
                    GameCanvas.beginBlend(6);
                }
                mainSprite.draw();
                if (this.params[0] == 16) {
                    GameCanvas.endBlend(6);
                }
                this.clearSprite();
                break;
            }
            case 40:
                this.applyPosition();
                break;
            case 9:
                if (this.params[7] == 2) {
                    screenX = Game.toScreenX(Game.player.posX);
                    screenY = Game.toScreenY(Game.player.posY);
                } else if (this.params[7] == 4) {
                    screenX = Game.toScreenX(this.posX);
                    // An off-screen x is replaced by a fixed 30 or 210, not clamped to the edge.
                    // screenY is left unadjusted.
                    if (screenX < 0) {
                        screenX = 30;
                    } else if (screenX > 240) {
                        screenX = 210;
                    }
                    screenY = Game.toScreenY(this.posY);
                } else {
                    saveOffset();
                }
                mainSprite.getSheet().setFlip(radius);
                mainSprite.setPosition(screenX, screenY);
                mainSprite.draw();
                if (bodySprite != null) {
                    bodySprite.draw();
                }
                if (this.getSpriteId() == 52) {
                }
                break;
            case 24:
                drawSprite(mainSprite, mainSprite.flip);
                if (params[11] >= 0 && (isIdle() || (isRunning() && !hasCooldown()))) {
                    this.drawBeam();
                }
                break;
            case 33:
                if (this.params[0] == 1) {
                    screenX = GameCanvas.fromFixed(posX);
                    screenY = GameCanvas.fromFixed(posY);
                }
                if (params[0] == 1 && Game.player.updateScript()) {
                    break;
                }
                // A negative params[1] gives an opaque fill in colour params[2]. Otherwise
                // params[2] is used as the blend colour.
                if (params[1] < 0) {
                    GameCanvas.setColor(params[2]);
                    GameCanvas.fillRect(g, screenX, screenY, params[3], params[4]);
                    break;
                }
                GameCanvas.setBlendColor(params[2]);
                GameCanvas.fillBlendedRect(g, screenX, screenY, params[3], params[4]);
                break;
            case 10:
                if (this.params[6] > 0 && this.params[5] == 1 && this.params[9] == 1) {
                    // params[7] values other than 0 and 1 keep the previous screenX. y is fixed at
                    // 160.
                    if (this.params[7] == 0) {
                        screenX = 220;
                    } else if (this.params[7] == 1) {
                        screenX = 20;
                    }
                    screenY = 160;
                    mainSprite.getSheet().setFlip(radius);
                    mainSprite.setPosition(screenX, screenY);
                    mainSprite.draw();
                }
                break;
            case 11:
                // Shifting by 8 drops the fractional bits of the position before the tile lookup.
                if (Game.tileTypeAt(this.posX >> 8, this.posY >> 8) != 0) {
                    drawSprite(mainSprite, mainSprite.flip);
                    drawSprite(bodySprite, mainSprite.flip);
                }
                break;
            case 4:
                if (mainSprite.getSheet() == Game.spriteSheets[6]) {
                    // On sheets[6], phases 0 and 6 set radius 0 and phases 1 and 7 set radius 1.
                    // Other phases keep the previous value.
                    if (Game.phase == 0 || Game.phase == 6) {
                        this.radius = 0;
                        this.setHidden(false);
                    } else if (Game.phase == 1 || Game.phase == 7) {
                        radius = 1;
                        this.setHidden(false);
                    }
                }
                paintEffect(g);
                this.playSound(this.params[4]);
                currentFrames().setMode(this.params[2]);
                // On sheets[0], the unit is unhidden for applyPosition only when radius is above
                // 0, and it is always hidden again afterwards.
                if (currentFrames() == Game.spriteSheets[0] && radius > 0)
                    this.setHidden(false);
                applyPosition();
                if (currentFrames() == Game.spriteSheets[0])
                    this.setHidden(true);
                if (bodySprite != null && !bodySprite.isFinished()) {
                    drawSprite(bodySprite, 0);
                }
                this.clearSprite();
                break;
            case 31:
                mainSprite.getSheet().setFlip(radius);
                mainSprite.setPosition(screenX, screenY);
                GameCanvas.beginBlend(6);
                mainSprite.draw();
                GameCanvas.endBlend(6);
                break;
            case 200:
                renderHitBoxes(GameCanvas.graphics);
                break;
            case 201:
                renderHitBoxes(GameCanvas.graphics);
                break;
            case 41: {
                paintEffect(g);
                if (isAtTarget() && !this.hasFlag(64) && this.isActivated() && !this.isInert()) {
                    int value = 0;
                    int max = 0;
                    if (type == 41) {
                        value = params[1];
                        max = params[2];
                    } else if (type == 1) {
                        value = params[2];
                        max = params[4];
                    }
                    // The health bar frame runs from 99 when full to 109 when empty. With max 100:
                    // value 100 gives frame 99, value 35 (ratio 3) gives 106, value 5 (ratio 0)
                    // gives 108, and value 0 gives 109. max must be non-zero.
                    int ratio = value * 10 / max;
                    int seven;
                    if (value >= max) {
                        seven = 0;
                    } else if (ratio == 0 && value > 0) {
                        seven = 9;
                    } else {
                        seven = 10 - ratio;
                    }
                    Game.spriteSheets[17].paintFrame(g, seven + 99, screenX, screenY, 0);
                }
                applyPosition();
                if (bodySprite != null && !bodySprite.isFinished() || effectSprite != null) {
                    updateBounds(0);
                    if (!Game.isOffscreen(altBounds)) {
                        int x = Game.toScreenX(getCenterX(0));
                        int y = Game.toScreenY(getCenterY(0));
                        if (bodySprite != null && !bodySprite.isFinished()) {
                            placeSprite(bodySprite, x, y, mainSprite.flip);
                        }
                        if (effectSprite != null) {
                            placeSprite(effectSprite, x, y, mainSprite.flip);
                        }
                    }
                }
                int[] anchor;
                if (attackAnim != null && (anchor = mainSprite.getAnchor(null, 0, 0)) != null) {
                    // Positions carry 8 fractional bits. Anchor pixel offsets are shifted left by
                    // 8 before adding, so an anchor of 3 adds 768.
                    int worldX = this.posX + (anchor[0] << 8);
                    int worldY = this.posY + (anchor[1] << 8);
                    int x = Game.toScreenX(worldX);
                    int y = Game.toScreenY(worldY);
                    placeSprite(attackAnim, x, y, mainSprite.flip);
                }
                break;
            }
            case 12:
                if (isInForeground()) this.radius = 0;
                else this.radius = 1;
                this.applyPosition();
                if ((hasFlag1() || isRank3())
                        && state == 2) {
                    drawSprite(bodySprite, 0);
                }
                this.paintHealthBar(g);
                break;
            case 14:
                paintEffect(g);
                mainSprite.getSheet().setMode(this.params[4]);
                // When radius is above 0, the unit is unhidden just for this draw and hidden again
                // after it.
                if (radius > 0) {
                    this.setHidden(false);
                }
                drawSprite(mainSprite, mainSprite.flip);
                if (radius > 0) {
                    this.setHidden(true);
                }
                paintHealthBar(g);
                if (bodySprite != null && !bodySprite.isFinished()) {
                    this.updateBounds(0);
                    if (!Game.isOffscreen(altBounds)) {
                        int x = Game.toScreenX(getCenterX(0));
                        int y = Game.toScreenY(getCenterY(0));
                        placeSprite(bodySprite, x, y, mainSprite.flip);
                    }
                }
                break;
            case 39:
                if (mainSprite.getSheet() == Game.spriteSheets[6]) {
                    if (Game.phase == 0 || Game.phase == 6) {
                        radius = 0;
                        setHidden(false);
                    } else if (Game.phase == 1 || Game.phase == 7) {
                        radius = 1;
                        setHidden(false);
                    }
                }
                mainSprite.setFacing(radius);
                mainSprite.setPosition(screenX + params[9], screenY + params[10]);
                mainSprite.draw();
                if ((params[4] & 0x200) != 0 && state == 0
                        && params[5] > 0) {
                    paintHealthBar(g);
                }
                if (bodySprite != null && !bodySprite.isFinished()) {
                    int x = Game.toScreenX(getCenterX(3));
                    int y = Game.toScreenY(getCenterY(3));
                    placeSprite(bodySprite, x, y, mainSprite.flip);
                }
                if (attackAnim != null) {
                    int x = Game.toScreenX(midpointX(bounds));
                    int y = Game.toScreenY(midpointY(bounds));
                    placeSprite(attackAnim, x, y, mainSprite.flip);
                }
                break;
            case 36: // fall through
            case 114:
                mainSprite.setPosition(screenX, screenY);
                mainSprite.draw();
                break;
            case 37:
                applyPosition();
                break;
            case 6:
                applyPosition();
                if (state == 1) {
                    drawSprite(effectSprite, 0);
                } else if (state == 2) {
                    if (isRootType()) {
                        drawSprite(bodySprite, 0);
                    } else {
                        LevelMap linked = getLinkedUnit();
                        // An unlinked unit places bodySprite at the midpoint between itself and
                        // getLinkedUnit.
                        int x = Game.toScreenX((posX + linked.posX) / 2);
                        int y = Game.toScreenY((posY + linked.posY) / 2);
                        placeSprite(bodySprite, x, y, 0);
                    }
                }
                break;
            case 8:
                paintEffect(g);
                if (this.params[1] > 0 && this.params[1] != 100) {
                    mainSprite.setScale(this.params[1]);
                }
                if (this.params[2] == 0) {
                    this.mainSprite.getSheet().setMode(0);
                }
                // params[14] is a tint amount kept within 0..100. It rises by 20 per paint while
                // params[13] is 1, taking five paints from 0 to 100. Otherwise it falls by 40 per
                // paint: 100, 60, 20, 0.
                if (this.params[13] == 1) {
                    this.params[14] += 20;
                    if (this.params[14] >= 100) {
                        this.params[14] = 100;
                    }
                } else if (this.params[14] > 0) {
                    this.params[14] -= 40;
                    if (this.params[14] < 0) {
                        this.params[14] = 0;
                    }
                }
                // While any tint remains, the unit is drawn through drawTinted instead of
                // applyPosition.
                if (this.params[14] > 0) {
                    Game.drawTinted(g, this, null, 1711276032, Game.overlayFlags, 0, 0, this.params[14]);
                } else {
                    this.applyPosition();
                }
                // Scale and sheet mode go back to -1, so the values set above do not carry over to
                // the next draw of this animation.
                mainSprite.setScale(-1);
                this.mainSprite.sheet.setMode(-1);
                if (this.params[0] == 0) {
                    if (this.bodySprite == null) {
                        this.bodySprite = new Sprite(Game.spriteSheets[12], this.screenX, this.screenY);
                    }
                    bodySprite.setPosition(screenX, screenY);
                    bodySprite.setAnimation(136, -1);
                    bodySprite.draw();
                    bodySprite.setAnimation(137, -1);
                    int w = bodySprite.getSheet().getCellWidth(
                            bodySprite.getSheet().frameAt(137, 0));
                    // The clip starts half a frame left of screenX and spans 200 px from 100 px
                    // above screenY. Its width is the frame width scaled by params[8] /
                    // params[17]: width 60, params[8] 30 and params[17] 120 give 15 px. params[17]
                    // must be non-zero.
                    GameCanvas.setClip(screenX - (w >> 1), screenY - 100, w
                            * this.params[8] / this.params[17], 200);
                    bodySprite.draw();
                    GameCanvas.setClip(0, 0, 240, 320);
                }
                break;
            case 43:
                this.applyPosition();
                break;
            case 42:
                drawLayer();
                break;
            case 110:
                if (Game.showLinks && state != 2) {
                    // A link line is drawn only in state 1, with params[5] not -1, to a linked
                    // unit that is also in state 1. Both ends sit 30 px above the units.
                    if (state == 1 && params[5] != -1) {
                        LevelMap linked = Game.findObject(params[5]);
                        if (!Game.hideLinks && linked != null && linked.state == 1) {
                            GameCanvas.drawLine(GameCanvas.graphics, screenX,
                                    screenY - 30, linked.screenX,
                                    linked.screenY - 30, -2130771968);
                        }
                    }
                    // mainSprite is drawn without setPosition here, so it uses the position set
                    // before this call.
                    mainSprite.draw();
                    // Attached sprites are drawn only when params[6] is 0 and the state is neither
                    // 3 nor 4.
                    if (params[6] == 0 && state != 4 && state != 3) {
                        if (bodySprite != null) {
                            bodySprite.draw();
                        }
                        if (effectSprite != null) {
                            effectSprite.draw();
                        }
                        if (attackAnim != null) {
                            attackAnim.draw();
                        }
                    }
                }
                break;
            case 20:
                radius = (this.params[10] > 0 ? 1 : 0);
                drawSprite(mainSprite, mainSprite.flip);
                if (Game.phase == 8 && Game.isTutorial() && Game.canSelect()) {
                    // Selection is set as a side effect of painting. If several kind-20 units
                    // qualify, the last one painted keeps it.
                    Game.selectedUnit = this;
                }
                break;
            case 100:
                // Depth is forced to 100 on every paint.
                this.setDepth(100);
                if (this.isActivated()) {
                    if (this.params[0] == 6) {
                        drawTimer(g, cooldown);
                    } else if (this.params[0] == 22) {
                        Game.redrawHud();
                    }
                }
                break;
            case 104:
                if (this.params[2] == 27 && this.isActivated() && Game.screenId != 13) {
                    // This draws a black 60 x 5 border at (175, 290), then a white 58 x 3 track
                    // inset by one pixel, then the red fill.
                    GameCanvas.setColor(0);
                    GameCanvas.fillRect(175, 290, 60, 5);
                    GameCanvas.setColor(16777215);
                    GameCanvas.fillRect(176, 291, 58, 3);
                    GameCanvas.setColor(16711680);
                    // The fill width is 58 px scaled by cooldown / maxCooldown, so cooldown 15 of
                    // 30 fills 29 px. maxCooldown must be non-zero, and a cooldown above
                    // maxCooldown draws past the 58 px track.
                    GameCanvas.fillRect(176, 291, 58 * cooldown / maxCooldown, 3);
                }
                break;
            case 22:
                paintEffect(g);
                boolean z = (state == 14 || state == 26 || state == 13 || state == 25);
                if (z) {
                    setHidden(true);
                } else {
                    setHidden(false);
                }
                drawSprite(mainSprite, mainSprite.flip);
                if (bodySprite != null && !bodySprite.isFinished()) {
                    updateBounds(0);
                    int x = Game.toScreenX(getCenterX(0));
                    int y = Game.toScreenY(getCenterY(0));
                    placeSprite(bodySprite, x, y, mainSprite.flip);
                }
                break;
            case 112:
                if (Game.containsPoint(Game.player.posX, Game.player.posY, bounds)
                        && state == 0 && Game.player.state == 51) {
                    // params[5] and params[6] hold whole units and are shifted into position units
                    // before the screen conversion.
                    int x = Game.toScreenX(params[5] << 8);
                    int y = Game.toScreenY(params[6] << 8);

                    bodySprite.setPosition(x, y);
                    effectSprite.setPosition(x, y);
                    attackAnim.setPosition(x, y);
                    bodySprite.draw();
                    effectSprite.draw();
                    attackAnim.draw();
                }
                break;
            case 16:
                if (params[0] == 2) {
                    Game.player.updateBounds(0);
                    int x = toTileX(midpointX(Game.player.altBounds));
                    int y = toTileY(midpointY(Game.player.altBounds));
                    // The icon is offset left by half of bounds[0] and up by params[7] from the
                    // player's midpoint. The count text starts 4 px right of that midpoint.
                    int left = x - (bounds[0] >> 1);
                    int top = y - params[7];
                    int frame = bodySprite.getAnimation();
                    TextRenderer sheet = bodySprite.getSheet();
                    sheet.drawFrame(g, frame, 0, left, top, 0);
                    String string = null;
                    // The listed frames show "x 1". Frames 54, 35, 27 and 7 show an applyBoost
                    // count only when their player check holds. Every other case leaves string
                    // null.
                    switch (frame) {
                        case 3:
                        case 11:
                        case 15:
                        case 19:
                        case 23:
                        case 31:
                        case 42:
                        case 46:
                        case 62:
                            string = "x 1";
                            break;
                        case 54:
                            if (Game.player.hasDecoySkill()) {
                                int d = Game.player.getAttackRange();
                                string = "x "
                                        + (PlayerActor.applyBoost(d));
                            }
                            break;
                        case 35:
                            if (Game.player.hasPoolAttackSkill()) {
                                int d = Game.player.getAttackRange();
                                string = "x "
                                        + (PlayerActor.applyBoost(d));
                            }
                            break;
                        case 27:
                            if (Game.player.isFullEnergy()) {
                                int d = Game.player.getAttackRange();
                                string = "x "
                                        + (PlayerActor.applyBoost(d));
                            }
                            break;
                        case 7:
                            if (Game.player.isArmed()) {
                                int d = Game.player.getAttackRange();
                                string = "x "
                                        + (PlayerActor.applyBoost(d));
                            }
                            break;
                        default:
                            break;
                    }
                    int h = x + 4;
                    int f = y - params[7];
                    Game.fonts[3].setColorIndex(3);
                    Game.fonts[3].drawString(g, string, h, f, 6);
                    break;
                }
                mainSprite.setPosition(params[6], params[7]);
                mainSprite.draw();
                int e = params[6];
                int b_ = bounds[0];
                int d = params[7];
                int p = bounds[1];
                bodySprite.getSheet().drawFrame(g, bodySprite.getAnimation(), 0, e
                        + b_, d + p, 0);
                b_ = params[6];
                e = altBounds[0];
                d = params[7];
                p = altBounds[1];
                String string = Game.getText(params[8]);
                short[] lines = Game.fonts[5].wrap(string, altBounds[2], altBounds[3]);
                Game.fonts[5].drawText(g, string, lines, b_ + e, d + p, 0, lines[0], 3);
                break;
            case 26:
                this.applyPosition();
                break;
            case 109:
                mainSprite.getSheet().setFlip(radius);
                if (params[6] == 3) {
                    mainSprite.setPosition(Game.toScreenX(Game.player.posX),
                            Game.toScreenY(Game.player.posY));
                } else {
                    mainSprite.setPosition(screenX, screenY);
                }
                mainSprite.draw();
                break;
            case 203:
                Sprite.drawShadow(GameCanvas.graphics, 4);
                break;
            default:
                break;
        }
        // The overlay pass needs three things: the player is visible, the player is not in state
        // 67 after state 45, 46 or 47, and the kind is one of those listed or the unit has flag
        // 4096.
        if (!Game.player.isInvisible()
                && (Game.player.state != 67
                || (Game.player.prevState != 45 && Game.player.prevState != 46
                && Game.player.prevState != 47))
                && (type == 0 || type == 14 || type == 15 || type == 24 || type == 11 || type == 1
                || type == 41 || type == 22 || (hasFlag(4096)))) {
            updateBounds(3);
            // rect is this unit's own bounds, or the accumulated union kept in mergedBounds while
            // boundsDirty is set.
            int[] rect = bounds;
            if (boundsDirty) {
                rect = mergedBounds = Game.unionRect(mergedBounds, bounds);
            }
            if (boundsDirty && type == 41) {
                TextRenderer sheet = Game.spriteSheets[17];
                int[] temp = Game.tempRect;
                sheet.getFrameBounds(temp, 99, posX >> 8, posY >> 8, mainSprite.flip);
                // Frame bounds come back in whole units. Shifting by 8 puts them in the same units
                // as bounds before the union.
                temp[0] <<= 8;
                temp[1] <<= 8;
                temp[2] <<= 8;
                temp[3] <<= 8;
                mergedBounds = Game.unionRect(mergedBounds, Game.tempRect);
            }
            if (boundsDirty && type == 0) {
                if (Game.player.params[28] > 0 && Game.activeMenu == null) {
                    Sprite effect = Game.player.effectSprite;
                    TextRenderer sheet = effect.getSheet();
                    applyBounds(sheet, Game.tempRect, effect.getAnimation(), effect.getFrame(), posX, posY, 0);
                    mergedBounds = Game.unionRect(mergedBounds, Game.tempRect);
                }
                if (state != 49 && state != 48) {
                    Sprite attack = Game.player.attackAnim;
                    TextRenderer sheet = attack.getSheet();
                    applyBounds(sheet, Game.tempRect, attack.getAnimation(), attack.getFrame(), posX, posY, 0);
                    mergedBounds = Game.unionRect(mergedBounds, Game.tempRect);
                }
            }
            // At most 20 rectangles are recorded, and only for baseY in -10..49. recordedCount is
            // not reset in this method, so once it reaches 20 later rectangles are dropped.
            if (baseY >= -10 && baseY < 50 && recordedCount < 20) {
                boundsHistory[recordedCount][0] = rect[0];
                boundsHistory[recordedCount][1] = rect[1];
                boundsHistory[recordedCount][2] = rect[2];
                boundsHistory[recordedCount][3] = rect[3];
                recordedCount++;
            }
            // Redraw overlay units clipped to where they overlap this one.
            for (int i1 = 0; i1 < sortCount; i1++) {
                LevelMap other = Game.objects[pendingIds[i1]];
                // A pending unit is redrawn over this one only if three things hold. It has flag
                // 256, it does not sort before this unit, and either both units carry flag 1024 or
                // neither does.
                if ((other.flags & 256) != 0 && !sortsBefore(this, other)
                        && ((hasFlag(1024) && other.hasFlag(1024))
                        || (!hasFlag(1024) && !other.hasFlag(1024)))) {
                    other.updateBounds(3);
                    Graphics screen = GameCanvas.graphics;
                    int x = Game.toScreenX(GameCanvas.max(rect[0], other.bounds[0]));
                    int y = Game.toScreenY(GameCanvas.max(rect[1], other.bounds[1]));
                    int right = Game.toScreenX(GameCanvas.min(rect[2], other.bounds[2]));
                    int bottom = Game.toScreenY(GameCanvas.min(rect[3], other.bounds[3]));
                    int w = right - x;
                    int h = bottom - y;
                    boolean clipped;
                    // The clip is the intersection of the two rectangles. An empty or inverted
                    // intersection skips the redraw instead of passing a non-positive size to
                    // setClip.
                    if (w > 0 && h > 0) {
                        screen.setClip(x, y, w, h);
                        clipped = true;
                    } else {
                        clipped = false;
                    }
                    if (clipped) {
                        other.saveOffset();
                        other.mainSprite.getSheet().setFlip(other.radius);
                        other.mainSprite.setPosition(other.screenX, other.screenY);
                        other.mainSprite.draw();
                        // This restores the full 240 x 320 clip after each redraw, so the next
                        // pending unit starts unclipped.
                        GameCanvas.setClipOn(GameCanvas.graphics, 0, 0, 240, 320);
                    }
                }
            }
        }
        // speechBubble draws only in game state 18, after the kind-specific drawing and the overlay
        // pass.
        if (speechBubble != null && Game.gameState == 18) {
            speechBubble.paint();
        }
    }

   private void setState3(int newState) {
      // Each case falls through to the next. State 1 highlights the area and advances the tile,
      // state 2 advances the tile, and every value ends by storing the new state.
      switch(newState) {
      case 1:
         // Fixed-point bounds are converted to 20-pixel map cells.
         highlightRange((bounds2[0] >> 8) / 20, (bounds2[1] >> 8) / 20, (bounds2[2] >> 8) / 20, (bounds2[3] >> 8) / 20, true);
      case 2:
         this.playAnim(this.getSpriteId() + 1, 1);
         this.setDepth(this.baseY - 1);
      default:
         this.state = newState;
      }
   }

   private static void highlightRange(int x1, int y1, int x2, int y2, boolean bright) {
      // The bright form paints every cell colour 1. The dim form uses 14 for the fill and separate
      // colours for each edge.
      int centerColor = bright ? 1 : 14;
      int topColor = bright ? 1 : 4;
      int bottomColor = bright ? 1 : 5;
      int leftColor = bright ? 1 : 6;
      int rightColor = bright ? 1 : 7;

      int x;
      int y;
      for(x = x1; x <= x2; ++x) {
         for(y = y1; y <= y2; ++y) {
            Game.setMapCell(x, y, centerColor);
         }
      }

      // Edge strips follow the longer axis; a square area gets the top and bottom strips.
      if (x2 - x1 >= y2 - y1) {
         for(x = 0; x <= x2 - x1; ++x) {
            Game.setMapCell(x1 + x, y1 - 1, topColor);
            Game.setMapCell(x1 + x, y2 + 1, bottomColor);
         }
      } else {
         for(y = 0; y <= y2 - y1; ++y) {
            Game.setMapCell(x1 - 1, y1 + y, leftColor);
            Game.setMapCell(x2 + 1, y1 + y, rightColor);
         }
      }

   }

   private void updateByState() {
      switch(this.state) {
      case 0:
         // A missing or empty area rectangle is rebuilt from both bound sets before the area is
         // converted to cells.
         if (this.bounds2 == null || Game.isEmptyRect(this.bounds2)) {
            this.updateBounds(1);
            this.updateBounds(0);
         }

         this.updateBounds(1);
         int cellX = (this.bounds2[0] >> 8) / 20;
         int cellY = (this.bounds2[1] >> 8) / 20;
         // Cell colour 14 is the centre colour of the dim highlight, so the dim fill is painted
         // only once and not repainted every frame.
         if (Game.tileAt(cellX, cellY) != 14) {
            highlightRange(cellX, cellY, (this.bounds2[2] >> 8) / 20, (this.bounds2[3] >> 8) / 20, false);
         }
         break;
      case 1:
         if (this.mainSprite.isFinished()) {
            this.setState3(2);
         }
      }

   }

   private static LevelMap createUnit(int x, int y, int kind, int frame) {
      short[] data;
      (data = new short[14])[0] = 4;
      data[1] = -1;
      // Positions are converted from fixed point and truncated to short. Slot 0 holds the same
      // kind, 4, that is passed to create.
      data[2] = (short)GameCanvas.fromFixed(x);
      data[3] = (short)GameCanvas.fromFixed(y);
      data[4] = (short)kind;
      data[5] = (short)frame;
      data[6] = 0;
      data[7] = 20;
      data[10] = -1;
      data[11] = 0;
      data[12] = -1;
      data[13] = 100;
      LevelMap unit = create(4, data);
      return unit;
   }

   public final boolean hasFlightType() {
      if (Game.objectSpriteIds[this.params[0]] == 56) {
         return true;
      }
      return false;
   }

   private void updateFollowing(boolean force) {
      int angle;
      if (isSameLayer(this, Game.player)) {
         this.updateBounds(0);
         if (force && !Game.isEmptyRect(this.altBounds) && Game.intersects(Game.player.bounds2, this.altBounds)) {
            // The velocity points from the player toward this unit at a fixed-point magnitude of
            // 768 (768 * cos(angle) is scaled back by fromFixed). A player in state 5 keeps its
            // own velocity but is still marked as pushed.
            angle = GameCanvas.angleOf(this.posX - Game.player.posX, this.posY - Game.player.posY);
            this.dx = GameCanvas.fromFixed(768 * GameCanvas.cos(angle));
            this.dy = GameCanvas.fromFixed(768 * GameCanvas.sin(angle));
            if (Game.player.state != 5) {
               Game.player.dx = this.dx;
               Game.player.dy = this.dy;
            }

            Game.player.ground = this;
            Game.player.target = this;
         } else if (Game.player.ground == this) {
            Game.player.ground = null;
            Game.player.target = null;
            Game.player.resetMotion();
         }
      }

      for(int index = 0; index < Game.objectCount; ++index) {
         LevelMap other;
         if ((other = Game.objects[index]).type == 1 && !isDepleted(other) && !other.isFrozen() && !other.isInert()) {
            this.updateBounds(0);
            if (isSameLayer(this, other)) {
               other.updateBounds(1);
               if (force && !Game.isEmptyRect(this.altBounds)) {
                  if (Game.intersects(other.bounds2, this.altBounds)) {
                     angle = GameCanvas.angleOf(this.posX - other.posX, this.posY - other.posY);
                     this.dx = GameCanvas.fromFixed(768 * GameCanvas.cos(angle));
                     this.dy = GameCanvas.fromFixed(768 * GameCanvas.sin(angle));
                     other.dx = this.dx;
                     other.dy = this.dy;
                     other.target = this;
                     // Mode 62 is set only once, so an entity already in that mode is not
                     // restarted every frame.
                     if (other.type == 1 && other.state != 62) {
                        other.setMode(62);
                     }
                  }
               }
            }
         } else if (other.target == this) {
            other.target = null;
         }
      }

   }

   private void updateAbilities() {
      LevelMap self;
      LevelMap selfAlias;
      switch(Game.objectSpriteIds[this.params[0]]) {
      case 4:
         self = this;
         switch(this.getSpriteId()) {
         case 1:
            selfAlias = self;
            if (self.mainSprite.isFinished()) {
               self.playAnim(3, 1);
            }
         default:
         }
         return;
      case 6:
         selfAlias = this;
         switch(this.getSpriteId()) {
         case 3:
            self = selfAlias;
            if (selfAlias.mainSprite.isFinished()) {
               selfAlias.destroy();
            }
         default:
         }
         return;
      case 32:
         self = this;
         selfAlias = this;
         selfAlias.highlightPreview();
         // Tiles 6 to 9 advance one step each time the current animation finishes. Tile 5 waits
         // for the player to come within 40 units and press one of the keys in the 16416 mask.
         switch(self.getSpriteId()) {
         case 5:
            if (Game.distance(self, Game.player) <= 40) {
               self.showCursor(116);
               if (Game.isKeyPressed(16416)) {
                  Game.clearKeys();
                  self.playAnim(6, 1);
                  Game.player.addDrainTime(720);
                  self.bodySprite = self.ensureSprite(Game.spriteSheets[22], self.bodySprite, 6, 1);
               }
            }
            break;
         case 6:
            selfAlias = self;
            if (self.mainSprite.isFinished()) {
               self.playAnim(7, 1);
               return;
            }
            break;
         case 7:
            selfAlias = self;
            if (self.mainSprite.isFinished()) {
               self.playAnim(8, 1);
               return;
            }
            break;
         case 8:
            selfAlias = self;
            if (self.mainSprite.isFinished()) {
               self.playAnim(9, 1);
               return;
            }
            break;
         case 9:
            if (self.bodySprite != null && self.bodySprite.isFinished()) {
               self.bodySprite = null;
            }
         default:
            return;
         }
         break;
      case 54:
         self = this;
         switch(this.getSpriteId()) {
         case 21:
         case 22:
         case 23:
         case 24:
         case 34:
         case 35:
         case 36:
         case 37:
            self.attackNearby(200, 1, 5);
         default:
         }
         break;
      case 56:
         self = this;
         switch(this.getSpriteId()) {
         case 0:
            self.updateFollowing(false);
            selfAlias = self;
            if (self.mainSprite.isFinished()) {
               self.playAnim(1, -1);
            }
            break;
         case 1:
            self.updateFollowing(true);
            break;
         case 2:
            self.updateFollowing(false);
            selfAlias = self;
            if (self.mainSprite.isFinished()) {
               self.destroy();
            }
         default:
         }
      // Kind 56 falls into this empty default, which does nothing.
      default:
      }
   }

   void removeFromSelection() {
      for(int index = 0; index < Game.objectCount; ++index) {
         LevelMap entry;
         // handleTrackedEntity runs once for each entry equal to this unit, so duplicate entries
         // trigger it more than once.
         if ((entry = Game.objects[index]) == this) {
            GameCanvas.handleTrackedEntity();
         }
      }

   }

   public final boolean isRootType() {
      if (this.params[0] == 0) {
         return true;
      }
      return false;
   }

   /**
    * The lookup result is cached. A null result is not cached, so the search repeats on every call
    * until the unit exists.
    */
   public final LevelMap getLinkedUnit() {
      if (this.leader == null) {
         this.leader = Game.findObject(this.params[5]);
      }

      return this.leader;
   }

   private void resetLinked() {
      LevelMap linked;
      if ((linked = this.getLinkedUnit()) != null && linked.type == 6) {
         linked.transitionTo(2);
      }

      this.transitionTo(2);
   }

   public final void transitionTo(int newState) {
      switch(newState) {
      case 2:
         if (this.overlapsRect(3)) {
            Game.activeEvent = -1;
            Game.clearEvent();
         }

         // A value of -1 in params[2] is replaced by Integer.MAX_VALUE in params[1].
         if (this.params[2] == -1) {
            this.params[1] = Integer.MAX_VALUE;
         } else {
            this.params[1] = this.params[2];
         }

         LevelMap self = this;
         if (this.params[6] > 0) {
            self.script = new Animator();
            self.script.setSource(Animator.load(self.params[6]));
            self.script.start();
            self.updateScript();
         }
         break;
      case 3:
         this.params[3] = this.params[4];
         break;
      default:
         break;
      }

      // prevState is recorded after the switch, so the case code still sees the outgoing state in
      // this.state.
      this.prevState = this.state;
      this.state = newState;
   }

   private static void decayCooldown() {
      // In timed and survival modes the cooldown drains only while the selected unit is in state 2
      // and the timer is not held. In other modes it always drains. It never drops below zero.
      if (Game.isTimedMode() || Game.isSurvivalMode()) {
         if (selectedUnit == null || selectedUnit.state != 2 || Game.timerHeld) {
            return;
         }
      }

      if ((cooldown -= GameCanvas.frameTime) < 0) {
         cooldown = 0;
      }

   }

   public static void addCooldown(int amount) {
      // Outside timed and score modes the amount is dropped entirely. Otherwise it is added both
      // to the cooldown and to the game time.
      if (Game.isTimedMode() || Game.isScoreMode()) {
         cooldown += amount;
         Game.addTime(amount);
      }
   }

   public static void drawTimer(Graphics g, int millis) {
      if (millis <= 0) {
         return;
      }
      Game.fonts[4].setColorIndex(0);
      String label = formatTime(millis, false);
      GameCanvas.setColor(2130706432);
      GameCanvas.fillRect(g, 154, 269, 88, 15);

      if (Game.player != null && Game.player.isAltControl()) {
         Game.fonts[4].drawString(g, label, 158, 95, 20);
      } else {
         Game.fonts[4].drawString(g, label, 158, 267, 20);
      }
   }

   // Formats as "mm: ss", followed by ": hh" (hundredths) unless omitted.
   public static String formatTime(int millis, boolean omitHundredths) {
      // Example: 83456 ms gives "01: 23: 45". Negative input gives "00: 00: 00". Minutes of 10 or
      // more print without padding and are not capped.
      String text;
      int minutes;
      int seconds = millis / 1000;
      if ((minutes = seconds / 60) <= 0) {
         text = "00";
      } else if (minutes < 10) {
         text = new StringBuffer().append("0").append(Integer.toString(minutes)).toString();
      } else {
         text = Integer.toString(minutes);
      }

      text = new StringBuffer().append(text).append(": ").toString();
      if ((seconds %= 60) <= 0) {
         text = new StringBuffer().append(text).append("00").toString();
      } else if (seconds < 10) {
         text = new StringBuffer().append(text).append("0").append(Integer.toString(seconds)).toString();
      } else {
         text = new StringBuffer().append(text).append(Integer.toString(seconds)).toString();
      }

      if (!omitHundredths) {
         text = new StringBuffer().append(text).append(": ").toString();
         int hundredths;
         if ((hundredths = millis / 10 % 100) <= 0) {
            text = new StringBuffer().append(text).append("00").toString();
         } else if (hundredths < 10) {
            text = new StringBuffer().append(text).append("0").append(Integer.toString(hundredths)).toString();
         } else {
            text = new StringBuffer().append(text).append(Integer.toString(hundredths)).toString();
         }
      }

      return text;
   }

   private static int randomSpawnX() {
      int spawnX;
      // About a quarter of spawns fall at each side edge (-20 or 260 on screen), and about half
      // fall anywhere in between.
      if (Game.randomInt(0, 100) < 50) {
         if (Game.randomInt(0, 100) < 50) {
            spawnX = Game.screenToWorldX(-20);
         } else {
            spawnX = Game.screenToWorldX(260);
         }
      } else {
         spawnX = Game.screenToWorldX(Game.randomInt(-20, 260));
      }

      return spawnX;
   }

   private static int randomSpawnY() {
      int spawnY;
      // About half of spawns fall anywhere from -20 to 340 on screen, and the rest sit exactly at
      // 340.
      if (Game.randomInt(0, 100) < 50) {
         spawnY = Game.screenToWorldY(Game.randomInt(-20, 340));
      } else {
         spawnY = Game.screenToWorldY(340);
      }

      return spawnY;
   }

   public final boolean hasVariantEleven() {
      if (this.params[2] == 11) {
         return true;
      }
      return false;
   }

   public static void resetZoneValues() {
      particleZoneValue = 0;
      playerZoneValue = 0;
   }

    // Per-frame logic of a zone object; the kind of zone is params[2].
    private void updateType104() {
        switch (this.params[2]) {
            case 1: {
                if (Game.intersects(Game.player.bounds2, this.bounds)) {
                    --this.params[9];
                    // Spawns need the delay in params[9] to run out and the frame to be a multiple
                    // of params[10]. params[10] must be non-zero, because a modulo by zero throws
                    // ArithmeticException.
                    if (this.params[9] <= 0 && GameCanvas.frameCounter % this.params[10] == 0) {
                        final LevelMap spawned = Game.spawn(Game.player.posX + GameCanvas.random(Game.randomInt(-20, 20)), Game.player.posY + GameCanvas.random(Game.randomInt(-20, 20)), 11, 1);
                        if (Game.isPaused()) {
                            // Objects spawned during a pause get flag 1024, the same flag this
                            // zone type sets on itself while paused.
                            spawned.setFlag(1024);
                        }
                        // params[3] counts the spawns left in the current burst. When it is used
                        // up, the delay reloads from params[8] and the next burst size is picked
                        // between 1 and params[4].
                        --this.params[3];
                        if (this.params[3] <= 0) {
                            this.params[9] = this.params[8];
                            this.params[3] = Game.randomInt(1, this.params[4]);
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 15: {
                final LevelMap zone = this;
                // params[17] cycles through three phases. In phase 0 a spawn is rolled. In phase 1
                // the bubble is held for params[3] frames. In phase 2 the zone waits params[9]
                // frames, then returns to phase 0.
                switch (this.params[17]) {
                    case 0: {
                        // One roll every 16 frames. A roll at or below params[10] out of 0..100
                        // starts the cycle.
                        if (GameCanvas.frameCounter % 16 == 0) {
                            final int roll = Game.randomInt(0, 100);
                            if (roll <= zone.params[10]) {
                                final LevelMap bubbleParticle = createUnit(midpointX(zone.bounds), midpointY(zone.bounds), Game.randomItem(56), 0);
                                bubbleParticle.setDepth(10);
                                bubbleParticle.restartAnim(0, 1);
                                zone.leader = bubbleParticle;
                                zone.params[17] = 1;
                            }
                            break;
                        }
                        break;
                    }
                    case 1: {
                        --zone.params[3];
                        if (zone.params[3] <= 0) {
                            zone.leader.playAnim(2, 1);
                            // The leader is kept only during phase 1, and the counter is reloaded
                            // for the next cycle.
                            zone.leader = null;
                            zone.params[3] = zone.params[4];
                            zone.params[17] = 2;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        --zone.params[9];
                        if (zone.params[9] <= 0) {
                            zone.params[9] = zone.params[8];
                            zone.params[17] = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 0: {
                final LevelMap zone = this;
                // The player is captured only when not already in state 12 or 13 and not led by
                // another zone. This keeps setAction(12) from restarting every frame.
                if (Game.player.state != 12 && Game.player.state != 13 && Game.player.leader == null) {
                    Game.player.changeState(12);
                    Game.player.leader = zone;
                }
                final int centerX = zone.getCenterX(3);
                final int centerY = zone.getCenterY(3);
                if (zone.params[9] >= zone.params[8] / 3 && GameCanvas.frameCounter % 4 == 0) {
                    final int randomSpawnX = randomSpawnX();
                    final int randomSpawnY = randomSpawnY();
                    Game.spawnProjectile(28, GameCanvas.angleOf(centerX - randomSpawnX, centerY - randomSpawnY), randomSpawnX, randomSpawnY, zone.getSortDepth(), randomSpawnX, randomSpawnY, false, 0, zone.flags, null);
                    createUnit(randomSpawnX(), randomSpawnY(), Game.randomItem(6), Game.randomInt(0, 2));
                }
                for (int idx = 0; idx < Game.objectCount; ++idx) {
                    final LevelMap obj = Game.objects[idx];
                    // Types 22 and 1 are always pulled. Type 4 is pulled only when its sprite type
                    // is 6 and its sprite id is 0, 1 or 2.
                    if (obj.type != 22 && obj.type != 1) {
                        if (obj.type != 4) {
                            continue;
                        }
                        final LevelMap pickup = obj;
                        final int spriteType = Game.objectSpriteIds[pickup.params[0]];
                        final boolean pullable = spriteType == 6 && (pickup.getSpriteId() == 0 || pickup.getSpriteId() == 1 || pickup.getSpriteId() == 2);
                        if (!pullable) {
                            continue;
                        }
                    }
                    if (isDepleted(obj)) {
                        continue;
                    }
                    if (zone.isInert()) {
                        continue;
                    }
                    if (zone.hasFlag(64)) {
                        continue;
                    }
                    if (obj.type == 1 && obj.state != 44) {
                        obj.setMode(44);
                    }
                    int pullSpeed = 2048;
                    // Type 4 objects are pulled at twice the speed of the others.
                    if (obj.type == 4) {
                        pullSpeed = 4096;
                    }
                    obj.updateBounds(3);
                    obj.moveDirect(centerX, centerY, pullSpeed);
                    // An object is removed once the zone centre lies inside its bounds, which were
                    // refreshed just before the move.
                    if (Game.containsPoint(centerX, centerY, obj.bounds)) {
                        obj.destroy();
                    }
                }
                --zone.params[9];
                // With params[8] = 90, spawning runs while params[9] is 30 or more. The transfer
                // fires once params[9] reaches 30 or less, and the zone ends at 0.
                if (zone.params[9] <= zone.params[8] / 3) {
                    if (zone.params[16] >= 0) {
                        zone.transferTo(zone.params[16], false);
                        // Setting -1 marks the transfer as done, so it runs only once even though
                        // this branch is entered every frame until the end.
                        zone.params[16] = -1;
                    }
                    if (zone.params[9] <= 0) {
                        zone.destroy();
                        // The player is released and every actor whose params[0] is 28 is removed.
                        // This leaves nothing tied to the vanished zone.
                        Game.player.leader = null;
                        for (int idx = 0; idx < Game.objectCount; ++idx) {
                            final LevelMap actor = Game.objects[idx];
                            if (actor.params[0] == 28) {
                                actor.destroy();
                            }
                        }
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            case 4: {
                final LevelMap zone = this;
                if (zone.params[9] == zone.params[8]) {
                    // The countdown waits while params[9] equals params[8]. Bumping params[8]
                    // breaks that equality, so counting starts on the next frame. Example: 60/60
                    // becomes 60/61, and params[9] then counts down from 60.
                    if (LevelMap.alarm != 0) {
                        ++zone.params[8];
                        break;
                    }
                    break;
                } else {
                    --zone.params[9];
                    if (zone.params[9] <= 0) {
                        Game.onLevelEnd();
                        zone.destroy();
                        break;
                    }
                    break;
                }
            }
            case 5: {
                final LevelMap zone = this;
                if (Game.intersects(Game.player.bounds, zone.bounds)) {
                    Game.player.pickedUp = true;
                    // Java masks the shift count to 5 bits, so params[10] must be 0..31 to pick a
                    // distinct flag bit.
                    Game.levelTriggers |= 1 << zone.params[10];
                    Game.gameTriggers |= 1 << zone.params[10];
                    zone.destroy();
                    break;
                }
                break;
            }
            case 6: {
                final LevelMap zone = this;
                if (Game.intersects(Game.player.bounds2, zone.bounds)) {
                    Game.setLinkFacing(zone.params[3] == 1, zone.params[6]);
                    zone.destroy();
                    break;
                }
                break;
            }
            case 7: {
                final LevelMap zone = this;
                // When flag 65536 is set the carried link is left unchanged.
                if (!zone.hasFlag(65536)) {
                    if (zone.params[3] == 1) {
                        Game.player.carrier = zone;
                        break;
                    }
                    Game.player.carrier = null;
                    break;
                }
                break;
            }
            case 9: {
                final LevelMap zone = this;
                if (Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    zone.destroy();
                    break;
                }
                break;
            }
            case 10: {
                final LevelMap zone = this;
                if (!isSameLayer(zone, Game.player) || !Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    Game.player.params[1] = -1;
                    break;
                }
                Game.player.params[1] = 1;
                break;
            }
            case 8: {
                break;
            }
            case 2: {
                final LevelMap zone = this;
                if (Game.player.target == null && (Game.containsPoint(Game.player.posX, Game.player.posY, zone.altBounds) || Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds2))) {
                    Game.player.target = zone;
                    final int spanX = zone.bounds[2] - zone.bounds[0];
                    int spanY = zone.bounds[3] - zone.bounds[1];
                    // If params[3] is 1 the slope is measured upward, so the y span is negated
                    // before the angle is taken.
                    if (zone.params[3] == 0) {
                        zone.params[5] = GameCanvas.angleOf(spanX, spanY);
                    }
                    else {
                        spanY = zone.bounds[1] - zone.bounds[3];
                        zone.params[5] = GameCanvas.angleOf(spanX, spanY);
                    }
                    final int scaleX = GameCanvas.abs(spanX >> 8);
                    final int scaleY = GameCanvas.abs(spanY >> 8);
                    if (zone.params[3] == 1) {
                        Game.player.posY = zone.bounds[3] - (Game.player.posX - zone.bounds[0]) * scaleY / scaleX;
                    }
                    else {
                        Game.player.posY = zone.bounds[1] + (Game.player.posX - zone.bounds[0]) * scaleY / scaleX;
                    }
                    // Depth 20 is the depth restored when the player leaves the zone, so a zone
                    // depth of 20 needs no call.
                    if (zone.params[14] != 20) {
                        Game.player.setDepth(zone.params[14]);
                        break;
                    }
                    break;
                }
                else {
                    // The target is released only by the zone that claimed it, and only once the
                    // player is outside the inner bounds as well.
                    if (Game.player.target != zone || Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                        break;
                    }
                    Game.player.target = null;
                    Game.player.setDepth(20);
                    break;
                }
            }
            case 3: {
                final LevelMap zone = this;
                if (Game.intersects(Game.player.bounds2, zone.bounds)) {
                    if (zone.params[3] == 1) {
                        Game.setLives(zone.params[6]);
                        Game.setScore(zone.params[8]);
                    }
                    else {
                        Game.clearAll();
                    }
                    zone.destroy();
                    break;
                }
                break;
            }
            case 11: {
                final LevelMap zone = this;
                if (isSameLayer(zone, Game.player) && Game.player.state != 21 && Game.player.state != 121 && !Game.player.isJumpState() && Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    // Each frame the player is inside, this sets a fresh random dy for the zone
                    // and copies it to the player.
                    zone.dy = GameCanvas.random(zone.params[7]);
                    Game.player.dy = zone.dy;
                    if (!Game.player.canAttackNow()) {
                        Game.player.resetMotion();
                    }
                    Game.player.setSlideAllowed(false);
                    Game.player.resetLinked();
                    Game.player.removeFromSelection();
                    Game.player.target = zone;
                }
                else if (Game.player.target == zone) {
                    Game.player.target = null;
                }
                // Objects that qualify are attached to this zone. Objects that leave are detached,
                // but only when this zone is their current target.
                for (int idx = 0; idx < Game.objectCount; ++idx) {
                    final LevelMap obj = Game.objects[idx];
                    if (obj == Game.player) {
                        continue; // the player, one of the objects, is attached and detached above
                    }
                    if (obj.type == 1 && !isDepleted(obj) && isSameLayer(zone, obj) && !obj.isGroupTwo() && Game.containsPoint(obj.posX, obj.posY, zone.bounds)) {
                        obj.target = zone;
                    }
                    else if (obj.type == 15 && Game.containsPoint(obj.posX, obj.posY, zone.bounds)) {
                        obj.target = zone;
                    }
                    else if (obj.type == 7 && (obj.isInGroupTwo() || obj.isInGroupOne()) && Game.containsPoint(obj.posX, obj.posY, zone.bounds)) {
                        obj.target = zone;
                    }
                    else if (obj.target == zone) {
                        obj.target = null;
                    }
                }
                break;
            }
            case 12: {
                final LevelMap zone = this;
                if (isSameLayer(zone, Game.player) && Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    // The player sets playerZoneValue. The particle sets particleZoneValue and also
                    // triggers the transfer to params[16].
                    LevelMap.playerZoneValue = zone.params[3];
                }
                if (isSameLayer(zone, Game.particle) && Game.containsPoint(Game.particle.posX, Game.particle.posY, zone.bounds)) {
                    LevelMap.particleZoneValue = zone.params[3];
                    zone.transferTo(zone.params[16], false);
                    break;
                }
                break;
            }
            case 13: {
                final LevelMap zone = this;
                if (isSameLayer(zone, Game.player) && Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    // radius is set while the player is inside. Only the zone recorded as the
                    // player's follower resets it to 0.
                    Game.player.radius = 1;
                    Game.player.follower = zone;
                    break;
                }
                if (zone == Game.player.follower) {
                    Game.player.radius = 0;
                    break;
                }
                break;
            }
            case 14: {
                final LevelMap zone = this;
                if (Game.intersects(zone.bounds, Game.player.bounds2)) {
                    zone.interact(Game.player, 40, 0, 0, 0, -1);
                    // The flash timer restarts only after it runs out. Standing in the zone
                    // therefore does not hold it at 16.
                    if (Game.player.params[34] <= 0) {
                        Game.player.params[34] = 16;
                    }
                    Game.drawFrame(8, 85, 90, 0, 0, 240, 320);
                    break;
                }
                break;
            }
            case 16: {
                final LevelMap zone = this;
                if (Game.intersects(zone.bounds, Game.player.bounds)) {
                    Game.focus = zone;
                    break;
                }
                break;
            }
            case 17: {
                final LevelMap zone = this;
                if (Game.focus != null && Game.focus.params[15] == zone.team) {
                    final int destBottom = Game.focus.bounds[3];
                    final int srcBottom = zone.bounds[3];
                    if (Game.intersects(zone.bounds, Game.player.bounds) && Game.cameraY + 320 <= srcBottom >> 8) {
                        // Moves the view so its 320-pixel lower edge is as far from the
                        // destination bottom as it was from the source bottom, counting this
                        // frame's dy. Example in pixels: camera 500, source bottom 820, dy 0,
                        // destination bottom 1000 gives a new camera of 1000 + (820 - 820) - 320 =
                        // 680.
                        Game.cameraY = (destBottom >> 8) + (Game.cameraY + 320 - (srcBottom + Game.player.dy >> 8)) - 320;
                        final LevelMap playerObj = Game.player;
                        // The player shifts by the same gap as the view, so the player's position
                        // on screen does not change across the jump.
                        playerObj.posY += destBottom - srcBottom;
                        for (int idx = 0; idx < Game.objectCount; ++idx) {
                            final LevelMap particleObj = Game.objects[idx];
                            if (particleObj != null && particleObj.type == 39 && Game.inRange(particleObj.posY, destBottom, srcBottom)) {
                                particleObj.setState39(0);
                            }
                        }
                        for (int idx = 0; idx < Game.objectCount; ++idx) {
                            final LevelMap obj = Game.objects[idx];
                            if (obj != null) {
                                // Only these kinds of objects travel with the player. Everything
                                // else stays at its old position.
                                if ((obj.type == 4 && Game.objectSpriteIds[obj.params[0]] == 35) || obj.type == 7 || obj.type == 2 || (obj.type == 7 && obj.params[0] == 18) || obj.type == 27) {
                                    obj.posY += destBottom - srcBottom;
                                    if (obj.type == 7 && obj.params[0] == 18) {
                                        obj.updateBounds(3);
                                    }
                                }
                            }
                        }
                        Game.refreshLevel();
                        break;
                    }
                    break;
                }
                break;
            }
            case 19: {
                final LevelMap zone = this;
                if (Game.player.state != 67 && Game.intersects(zone.bounds, Game.player.bounds)) {
                    Game.player.changeState(67);
                    break;
                }
                break;
            }
            case 20: {
                final LevelMap zone = this;
                zone.updateBounds(3);
                for (int idx = 0; idx < Game.objectCount; ++idx) {
                    final LevelMap actor = Game.objects[idx];
                    if (actor != null && actor.state != 2) {
                        if (actor.params[0] != 28) {
                            if (actor.params[0] != 20) {
                                if (actor.params[0] != 21) {
                                    if (Game.intersects(actor, zone.bounds)) {
                                        if (actor.params[0] != 7) {
                                            // State 2 is set before spawning, and the state check
                                            // above skips such actors. So each actor triggers the
                                            // spawns only once.
                                            actor.state = 2;
                                            // The spawn point is offset up to 10 px either way on
                                            // each axis.
                                            final int x = actor.posX + GameCanvas.random(-0x0A00, 2560);
                                            final int y = actor.posY + GameCanvas.random(-0x0A00, 2560);
                                            Game.spawn(x, y, 22, 0);
                                            Game.spawn(x, y, 4, Game.randomInt(11, 12));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 21: {
                final LevelMap zone = this;
                if (Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    Game.player.areaFlag = zone.params[3] == 1;
                    break;
                }
                break;
            }
            case 22: {
                final LevelMap zone = this;
                if (Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    final PlayerActor player = Game.player;
                    // Toggles hidden once, then removes itself, so re-entering has no effect.
                    player.hidden = !player.hidden;
                    zone.destroy();
                    break;
                }
                break;
            }
            case 23: {
                final LevelMap zone = this;
                if (Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    Game.player.regionFlag = zone.params[3] == 1;
                    break;
                }
                break;
            }
            case 24: {
                final LevelMap zone = this;
                if (Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    final LevelMap actor = Game.findObject(zone.params[15]);
                    // Writes params[8] into params[5] of the actor named by params[15], once, on
                    // first entry.
                    actor.params[5] = zone.params[8];
                    zone.destroy();
                    break;
                }
                break;
            }
            case 25: {
                break;
            }
            case 26: {
                final LevelMap zone = this;
                final int regionValue = zone.params[6];
                // The region is filled only when params[6] differs from the current value. This
                // avoids a refill on every frame.
                if (regionValue != zone.currentRegion()) {
                    Game.fillRegion(zone.bounds[0], zone.bounds[1], zone.bounds[2], zone.bounds[3], regionValue);
                    break;
                }
                break;
            }
            case 27: {
                final LevelMap zone = this;
                // The pause flag follows World.isPaused each frame, before the countdown ticks.
                if (Game.isPaused()) {
                    zone.setFlag(1024);
                }
                else {
                    zone.clearFlag(1024);
                }
                zone.tickCountdown();
                if (LevelMap.cooldown <= 0) {
                    Game.onLevelEnd();
                    zone.destroy();
                    break;
                }
                break;
            }
            case 28: {
                final LevelMap zone = this;
                if (Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    Game.shakeScreen(zone.params[6], zone.params[7], zone.params[9]);
                    zone.destroy();
                    break;
                }
                break;
            }
            case 29: {
                // The partner's target is cleared every frame and set again below only while the
                // player is inside and busy. It therefore never outlives those conditions.
                if (Game.companion != null) {
                    Game.companion.target = null;
                }
                final LevelMap zone = this;
                if (Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    if (Game.player.hasCompanion()) {
                        Game.companion.target = zone;
                        // The node lookup runs once and is then kept in currentNode.
                        if (this.currentNode == null) {
                            this.currentNode = this.findNode(zone.params[15]);
                        }
                        if (this.showPreview(116, this.currentNode.x, this.currentNode.y)) {
                            this.commitPreview();
                        }
                        // Once bit params[10] is set, the actor named by params[16] is activated
                        // and the zone removes itself.
                        if (Game.isTriggerSet(1 << zone.params[10])) {
                            Game.findObject(zone.params[16]).activate();
                            this.clearPreview();
                            zone.destroy();
                            break;
                        }
                        break;
                    }
                    else {
                        this.highlightPreview();
                        break;
                    }
                }
                else {
                    this.highlightPreview();
                    break;
                }
            }
            case 30: {
                final LevelMap zone = this;
                final int sceneState = Game.getScene();
                if (sceneState == 6 || sceneState == 7) {
                    if (Game.getScene() == 6) {
                        if (Game.inputKey == 255) {
                            Game.fireInput();
                        }
                        if (Game.inputKey == 0) {
                            Game.player.changeState(59);
                            zone.destroy();
                            break;
                        }
                        break;
                    }
                    break;
                }
                else {
                    Game.player.resetMotion();
                    Game.clearKeys();
                    if (Game.inputState == 0) {
                        Game.endGame();
                        break;
                    }
                    if (Game.inputState == 1 && Game.inputKey == 255) {
                        if (Game.overlay != null) {
                            Game.overlay = null;
                            Game.resetOverlay(Game.overlayId);
                        }
                        Game.setScene(6);
                        // Scrolls so the zone sits at the centre of a 240 by 320 view, which is
                        // half of each size. Example: a zone at pixel 500, 700 scrolls to 380,
                        // 540.
                        Game.scrollTo((zone.posX >> 8) - 120, (zone.posY >> 8) - 160);
                        // The player's view centre is put back at the middle of the new scroll
                        // position.
                        Game.player.focusX = Game.cameraX + 120;
                        Game.player.focusY = Game.cameraY + 160;
                        Game.setStage(9);
                        break;
                    }
                    break;
                }
            }
            case 31: {
                final LevelMap zone = this;
                if (Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    if (zone.params[3] == 1) {
                        // State 119 blocks both switches. The action fires only when the flip
                        // state differs from the one params[3] asks for.
                        if (!Game.player.isRiding() && Game.player.state != 119) {
                            Game.player.setAction(45);
                            break;
                        }
                        break;
                    }
                    else {
                        if (Game.player.isRiding() && Game.player.state != 119) {
                            Game.player.setAction(2);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 32: {
                final LevelMap zone = this;
                if (Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    if (zone.params[3] == 1) {
                        // Flag 512 is set only once, with depth 70. Leaving restores the normal
                        // depth of 20.
                        if (!Game.player.hasFlag(512)) {
                            Game.player.setFlag(512);
                            Game.player.setDepth(70);
                            break;
                        }
                        break;
                    }
                    else {
                        if (Game.player.hasFlag(512)) {
                            Game.player.clearFlag(512);
                            Game.player.setDepth(20);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 33: {
                for (int l = 0; l < Game.objectCount; ++l) {
                }
                break;
            }
            case 34: {
                final LevelMap zone = this;
                // The actor lookups run once and are kept. leader may be absent, but follower is
                // used without a null check.
                if (zone.follower == null) {
                    zone.follower = Game.findObject(zone.params[16]);
                }
                if (zone.leader == null) {
                    zone.leader = Game.findObject(zone.params[15]);
                }
                if (Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    if (zone.params[3] == 1) {
                        zone.follower.activate();
                        if (zone.leader != null) {
                            zone.leader.deactivate();
                            break;
                        }
                        break;
                    }
                    else {
                        zone.follower.deactivate();
                        if (zone.leader != null) {
                            zone.leader.activate();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 35: {
                final LevelMap zone = this;
                if (zone.routeNode == null) {
                    zone.routeNode = this.findNode(zone.params[15]);
                }
                // The node is looked up once, receives state params[9], and then the zone removes
                // itself.
                zone.routeNode.kind = zone.params[9];
                zone.destroy();
                break;
            }
            case 36: {
                final LevelMap zone = this;
                if (Game.containsPoint(Game.player.posX, Game.player.posY, zone.bounds)) {
                    if (zone.follower == null) {
                        zone.follower = Game.findObject(zone.params[16]);
                    }
                    if (zone.target == null) {
                        zone.target = Game.findObject(zone.params[15]);
                    }
                    if (zone.follower != null) {
                        zone.follower.setDepth(zone.params[14]);
                    }
                    if (zone.target != null) {
                        zone.target.setDepth(zone.params[14]);
                        break;
                    }
                    break;
                }
                break;
            }
            case 37: {
                final LevelMap zone = this;
                final int bottom = zone.bounds[3];
                final int top = zone.bounds[1];
                // The new top is 0x14000 below the top edge, which is 320 px.
                final int newTop = zone.bounds[1] + 0x14000;
                if (Game.intersects(zone.bounds, Game.player.bounds) && Game.cameraY + 320 <= bottom >> 8) {
                    final LevelMap playerObj = Game.player;
                    playerObj.posY += newTop - bottom;
                    Game.player.target.posY = Game.player.posY;
                    Game.cameraY = top >> 8;
                    Game.refreshLevel();
                    zone.destroy();
                    break;
                }
                break;
            }
            case 38: {
                final LevelMap zone = this;
                // Counts down by elapsed frame time, not by one per frame.
                zone.params[9] -= GameCanvas.frameTime;
                if (zone.params[9] < 0) {
                    Game.quitRequested = true;
                    zone.destroy();
                    break;
                }
                break;
            }
            case 39: {
                break;
            }
            case 40: {
                final LevelMap zone = this;
                if (Game.intersects(Game.player.bounds2, zone.bounds)) {
                    --zone.params[9];
                    if (zone.params[9] <= 0) {
                        zone.params[9] = zone.params[8];
                        Game.spawn(Game.randomInt(Game.player.posX - 0x1400, Game.player.posX + 0x1400), Game.randomInt(Game.player.posY - 0x1400, Game.player.posY + 0x1400), 50, 67);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 41: {
                final LevelMap zone = this;
                if (Game.intersects(Game.player.bounds2, zone.bounds)) {
                    --zone.params[9];
                    if (zone.params[9] <= 0) {
                        // The next interval is params[8] plus or minus 5 frames.
                        zone.params[9] = Game.randomInt(zone.params[8] - 5, zone.params[8] + 5);
                        Game.spawn(Game.clampX(Game.randomInt(0, 240)), Game.clampY(Game.randomInt(0, 320)), 35, 3);
                        Game.shakeScreen(4, 4, 4);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 42: {
                final LevelMap zone = this;
                if (Game.intersects(Game.player.bounds2, zone.bounds)) {
                    --zone.params[9];
                    if (zone.params[9] <= 0) {
                        zone.params[9] = zone.params[8];
                        // The candidate position lies within 20 px of the player on each axis.
                        int spawnX = Game.randomInt(Game.player.posX - 0x1400, Game.player.posX + 0x1400);
                        int spawnY = Game.randomInt(Game.player.posY - 0x1400, Game.player.posY + 0x1400);
                        LevelMap deadEnd = null;
                        for (int idx = 0; idx < Game.objectCount; ++idx) {
                            final LevelMap obj = Game.objects[idx];
                            if (obj != null && obj.type == 20) {
                                if (obj.isDirZero()) {
                                    deadEnd = obj;
                                    break;
                                }
                            }
                        }
                        final LevelMap mover = deadEnd;
                        // Only a dead-end object in state 9 is moved. When none is found, the
                        // interval still reloads and nothing is spawned.
                        if (deadEnd != null && mover.state == 9) {
                            mover.posX = spawnX;
                            mover.posY = spawnY;
                            int direction = Game.randomInt(0, 3);
                            final int baseX = spawnX;
                            final int baseY = spawnY;
                            // try the four diagonals, starting from a random one
                            for (int attempt = 0; attempt < 4; ++attempt) {
                                direction = (direction + attempt) % 4;
                                // Maps direction 0..3 to the odd codes 1, 3, 5, 7, one per
                                // diagonal. Example: direction 2 gives 5, an offset of +0x7B00 in
                                // y and -0x4500 in x (123 px down, 69 px left).
                                switch ((direction << 1) + 1) {
                                    case 1: {
                                        spawnY = baseY - 0x7B00;
                                        spawnX = baseX + 0x4500;
                                        break;
                                    }
                                    case 3: {
                                        spawnY = baseY + 0x7B00;
                                        spawnX = baseX + 0x4500;
                                        break;
                                    }
                                    case 5: {
                                        spawnY = baseY + 0x7B00;
                                        spawnX = baseX - 0x4500;
                                        break;
                                    }
                                    case 7: {
                                        spawnY = baseY - 0x7B00;
                                        spawnX = baseX - 0x4500;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                // Only terrain value 1 accepts the new position. Any other value
                                // marks the attempt as failed with -1.
                                final int terrain = Game.tileTypeAt(spawnX >> 8, spawnY >> 8);
                                if (terrain == 1) {
                                    break;
                                }
                                direction = -1;
                            }
                            // When every attempt fails, direction ends at -1 and the mover keeps
                            // its state. Otherwise the odd direction code is stored in params[1].
                            if (direction != -1) {
                                mover.changeState20(13);
                                mover.params[1] = (direction << 1) + 1;
                                break;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                else {
                    break;
                }
            }
            default: {
                break;
            }
        }
    }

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
					Game.crosshair.clearFlag(1024);
					if (Game.companion != null) {
						Game.companion.clearFlag(1024);
					}
				}
				if (Game.snapshotActive) {
					Sprite.redrawLayer(0);
					Sprite.redrawLayer(2);
					Sprite.redrawLayer(3);
					Game.needsRedraw = true;
				}
				Game.snapshotActive = false;
			} else {
				if (!Game.snapshotActive) {
					Sprite.redrawLayer(1);
				}
				PlayerActor.scrollMax[0] = Game.snapshot.bounds[0];
				PlayerActor.scrollMax[1] = Game.snapshot.bounds[1];
				PlayerActor.scrollMax[2] = Game.snapshot.bounds[2];
				PlayerActor.scrollMax[3] = Game.snapshot.bounds[3];
				Game.player.setFlag(1024);
				Game.crosshair.setFlag(1024);
				if (!Game.snapshotActive) {
					Game.needsRedraw = true;
				}
				Game.snapshotActive = true;
				if (Game.companion != null) {
					Game.companion.setFlag(1024);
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
				int rounded = GameCanvas.angleToDegrees(angle = GameCanvas.angleOf(screenX - 120, screenY - 160))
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
					if (showPreview(frame, Game.screenToMapX(edgeX), Game.screenToMapY(edgeY))) {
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
					if (showPreview(frame, Game.screenToMapX(edgeX), Game.screenToMapY(edgeY))) {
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
		if (preview == null) {
			preview = create(9, new short[] { 9, -1, (short)pixelX, (short)pixelY, (short)tileIndex, 0, 100, 50, 50, 0, 0, 0, 0, 0, 0});
			if (preview != null) {
				// A params[7] of 3 makes updateBehavior return immediately, so the marker never
				// reacts to the player.
				preview.params[7] = 3;
				if (hasFlag(1024)) {
					preview.setFlag(1024);
				}
			} else {
				return false;
			}
		} else if (preview != null) {
			preview.playAnim(tileIndex, -1);
			preview.posX = pixelX;
			preview.posY = pixelY;
		} else {
			return false;
		}
		return true;
	}

	final void clearPreview() {
		if (preview != null) {
			preview.destroy();
			preview = null;
		}
	}

	/**
	 * This is the exact inverse of highlightPreview: it clears bit 0x10 and sets bits 8 and 4. The
	 * node's 1024 flag is then made to follow the owner's.
	 */
	final void commitPreview() {
		if (preview != null) {
			preview.flags &= -17;
			preview.flags |= 8;
			preview.flags |= 4;
			if (hasFlag(1024)) {
				preview.setFlag(1024);
			} else {
				preview.clearFlag(1024);
			}
		}
	}

	final void highlightPreview() {
		if (preview != null) {
			preview.flags |= 0x10;
			preview.flags &= -9;
			preview.flags &= -5;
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

	private void updateType9() {
		// Case 0/2 deliberately falls into case 3's return while the player overlaps. After the
		// player leaves a touched entry (params[3] == 1), params[4] == 1 destroys it and any other
		// value only hides it.
		switch (params[7]) {
		case 0:
		case 2:
			if (isSameLayer(this, Game.player) && Game.intersects(Game.player.bounds2, bounds)) {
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
			if (isSameLayer(this, Game.player) && Game.intersects(Game.player.bounds2, bounds)) {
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
			if (isSameLayer(this, Game.player) && Game.intersects(bounds, Game.mask)) {
				destroy();
				return;
			}
			return;
		// Case 1 falls through to default. Overlapping hides this entry while the player's own
		// preview is shown, unless flag 32 is set.
		case 1:
			if (isSameLayer(this, Game.player) && Game.intersects(Game.player.bounds2, bounds)) {
				if ((flags & 32) == 0) {
					if (Game.player.preview != null && (Game.player.preview.flags & 0x10) == 0) {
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
			for (int index = 0; index < Game.objectCount; index++) {
				LevelMap unit;
				if ((unit = Game.objects[index]).type == 15 && unit.params[0] == barrierKind && ++count >= 2) {
					allowed = 0;
				}
			}
		}
		if (allowed == 0) {
			return null;
		}
		LevelMap barrier = create(15, new short[] { 15, -1, (short)GameCanvas.fromFixed(x), (short)GameCanvas.fromFixed(y),
				(short)kind, 0, 20, (short)mapTypeToSprite(kind) });
		if (Game.isHardMode()) {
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
			dy = GameCanvas.random(target.params[7]);
			int tileFlag;
			// The actor moves only while the tile at the next step has flag 1 or 12. Otherwise its
			// motion is reset.
			if (((tileFlag = Game.tileTypeAt(posX >> 8, posY + dy >> 8)) == 1)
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
		int oldSlot = Game.player.getCurrentSlot();
		int slot;
		if ((slot = Game.player.findSlot(oldSlot)) != -1) {
			int savedSlot = Game.player.getCurrentSlot();
			Game.player.selectSlot(oldSlot);
			int amount = PlayerActor.applyBoost(oldSlot);
			int ammo = Game.player.roundUpToMagazines(amount);
			Game.player.addReserve(Game.player.getCurrentSlot(), ammo);
			Game.player.selectSlot(savedSlot);
			return true;
		}
		return false;
	}

	private void updateType15() {
		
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
			if (((tileFlag = Game.tileTypeAt(posX >> 8, posY >> 8)) == 1)
					|| (tileFlag == 12)) {
				resetMotion();
				params[2] = 0;
			}
		}

		switch (state) {
		case 0:
			updateBounds(0);
			if (Game.player.state != 67) {
				if ((isSameLayer(this, Game.player))
						&& (Game.intersects(altBounds, Game.player.bounds2))) {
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
						placeAt(116, Game.player.posX + Game.player.dx, Game.player.bounds[1]);
					}

					// Codes 12, 20, 28, 43 and 47 also need canSpend(16416). Code 43 has no case
					// below, so ok stays true for it.
					if (!hasCall || Game.canSpend(16416)) {
						boolean ok = true;
						switch (params[0]) {
						case 0:
							Game.player.addHealing(Game.player.params[2] / 4);
							break;
						case 4:
							if (Game.player.isGroupA()) {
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
							Game.player.setPerk(PlayerActor.getBaseScore());
							break;
						case 71:
							PlayerActor.setBoost(100, Game.getPickupBoostDuration());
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
							int slot = Game.player.findSlot(Game.player.getCurrentSlot());
							int total = 0;
							if (slot == -1) {
								slot = Game.player.findFreeSlot();
							} else {
								total = Game.player.getTotal();
							}
							Game.player.putSlot(Game.player.getCurrentSlot(),slot);
							if (total > 0) {
								Game.player.addReserve(Game.player.getCurrentSlot(), total);
							}
							Game.player.restartAction();
							break;
						}
						case 20: {
							Game.player.selectSlot(4);
							int slot = Game.player.findSlot(Game.player.getCurrentSlot());
							int total = 0;
							if (slot == -1) {
								slot = Game.player.findFreeSlot();
							} else {
								total = Game.player.getTotal();
							}
							Game.player.putSlot(Game.player.getCurrentSlot(),slot);
							if (total > 0) {
								Game.player.addReserve(Game.player.getCurrentSlot(), total);
							}
							Game.player.restartAction();
							break;
						}
						case 28: {
							Game.player.selectSlot(8);
							int slot = Game.player.findSlot(Game.player.getCurrentSlot());
							int total = 0;
							if (slot == -1) {
								slot = Game.player.findFreeSlot();
							} else {
								total = Game.player.getTotal();
							}
							Game.player.putSlot(Game.player.getCurrentSlot(),slot);
							if (total > 0) {
								Game.player.addReserve(Game.player.getCurrentSlot(), total);
							}
							Game.player.restartAction();
							break;
						}
						case 47: {
							Game.player.selectSlot(16);
							int slot = Game.player.findSlot(Game.player.getCurrentSlot());
							int total = 0;
							if (slot == -1) {
								slot = Game.player.findFreeSlot();
							} else {
								total = Game.player.getTotal();
							}
							Game.player.putSlot(Game.player.getCurrentSlot(),slot);
							if (total > 0) {
								Game.player.addReserve(Game.player.getCurrentSlot(), total);
							}
							Game.player.restartAction();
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
							Game.setPhase(15);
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
		if (lineBlocked(params[8], params[9], params[10], params[11], 1)) {
			state = 2;
			params[19] = 0;
			return;
		}
		for (int j = 0; j < Game.objectCount; j++) {
			// Code 0 tests bit 1 and codes 8, 16 and 9 test bit 2. Any other code gives a mask of
			// 0, which no type-3 actor matches.
			int k = params[0]==8||params[0]==16||params[0]==9?2:0;
			int hitMask=params[0]==0?1:k;
			if (Game.objects[j].type == 3) {
				if (speed <= 7680) {	
					if ((Game.objects[j].params[7] & hitMask) != 0 && Game.objects[j].state == 0 && Game.intersects(this, Game.objects[j].bounds2)) {
						int damage=getDamageForKind(params[0]);
						// The damage is subtracted only while health is positive. The actor switches
						// to state 1 once it reaches zero or less.
						if (Game.objects[j].params[6] > 0) {
							Game.objects[j].params[6] -=damage;
						}
						if (Game.objects[j].params[6] <= 0)
						{
							Game.objects[j].changeState(1);
						}
						state = 2;
						params[19] = 0;
						params[15] = 14;
						return;
					}
				}
			} else {
				if (Game.objects[j].type == 108 && !Game.player.hasFlag(0x400) && ((boss == Game.player && Game.player.attachedTo == null) || (Game.player.attachedTo != null && (Game.player.attachedTo.hasFlag(0x200) == false))) && Game.intersects(this, Game.objects[j].bounds2)&&params[0]!=1) {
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
			TextRenderer frames = this.bodySprite.getSheet();
			// Kinds 3, 4 and 5 draw nothing, and kind 28 draws a single stretched sprite of length
			// params[20].
			if ((kind != 3 && kind != 4) && (kind != 5)) {
				if (kind != 28) {
					int stepX = -3 * GameCanvas.cos(params[16]);
					int stepY = -3 * GameCanvas.sin(params[16]);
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
						frames.drawFrame(graphics, frame, 0, Game.toScreenX(trailX = (trailX + stepX)), Game.toScreenY(trailY = (trailY + stepY)), 0);
						++step;
					}
					frames.setAlpha(0, 255);
					frames.drawFrame(graphics, frame + 1, 0, Game.toScreenX(x), Game.toScreenY(y), 0);
				} else {
					this.saveOffset();
					int length = params[20];
					int endX = this.screenX + GameCanvas.fromFixed(length * GameCanvas.cos(params[16]));
					int endY = this.screenY + GameCanvas.fromFixed(length * GameCanvas.sin(params[16]));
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

	private void updateType7() {
		switch (this.params[0]) {
		case 1:
			switch (this.params[1]) {
			case 80:
			case 81:
			case 82:
			case 83:
				// The curve is sampled over 12 ticks: tick 6 is half of ONE, and tick 12
				// reaches the end point.
				if (++this.params[2] <= 12) {
					GameCanvas.evalCurve(Game.toScreenX(this.params[4]), Game.toScreenY(this.params[5]),
							Game.toScreenX(this.params[6]), Game.toScreenY(this.params[7]),
							Game.toScreenX(this.params[8]), Game.toScreenY(this.params[9]),
							this.params[2] * GameCanvas.ONE / 12);
					this.screenX = GameCanvas.curveX;
					this.screenY = GameCanvas.curveY;
					this.restoreOffset();
				} else {
					// The mapping is not in order: 80 goes to 84, 81 to 86, 82 to 85 and 83 to 87.
					// params[2] stops counting curve ticks and becomes an 80-tick lifetime that
					// cases 84 to 87 count down.
					this.params[1] = this.params[1] == 80 ? 84
							: (this.params[1] == 81 ? 86 : (this.params[1] == 82 ? 85 : (this.params[1] == 83 ? 87 : -1)));
					this.playAnim(this.params[1], -1);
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
					this.moveDirect(this.params[8], this.params[9], GameCanvas.toFixed(dist));
				} else {
					// 341 picks 345 or 346, 342 and 343 share 347 or 348, and 344 picks 349 or
					// 350. params[2] becomes a 24-tick lifetime.
					this.params[1] = this.params[1] == 341 ? Game.randomInt(345, 346)
							: (this.params[1] == 342 || this.params[1] == 343 ? Game.randomInt(347, 348)
									: (this.params[1] == 344 ? Game.randomInt(349, 350) : -1));
					this.playAnim(this.params[1], -1);
					this.params[2] = 24;
					Game.shakeScreen(2, 4, 16);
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
			if (this.mainSprite.getAnimation() == 16) {
				this.posX = Game.player.posX;
				this.posY = Game.player.posY + 1;
				if (this.mainSprite.isFinished()) {
					this.mainSprite.play(21, -1);
					this.params[2] = 16;
				}
				// Every branch of this case returns, so the shared finished-animation check at the
				// end of the method never runs for it.
				return;
			} else if (this.mainSprite.getAnimation() == 21) {
				this.posX = Game.player.posX;
				this.posY = Game.player.posY + 1;
				// The post-decrement with "< 0" means a counter set to 16 destroys on the 18th
				// update, not the 16th.
				if (this.params[2]-- < 0) {
					this.destroy();
					if (Game.player.target == this) {
						Game.player.target = null;
					}
				}
				return;
			} else if (this.mainSprite.getAnimation() == 37) {
				if (this.mainSprite.isFinished()) {
					this.mainSprite.play(38, -1);
					this.params[2] = 48;
				}
				return;
			} else if (this.mainSprite.getAnimation() == 38) {
				if (this.params[2]-- < 0) {
					this.destroy();
					if (Game.player.target == this) {
						Game.player.target = null;
					}
				}
				return;
			} else {
				if (this.mainSprite.isFinished() || !Game.intersects(this.bounds, Game.viewBounds)) {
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
				if (!Game.isBlocked(this.altBounds) && Game.intersects(this.altBounds, Game.player.bounds2)) {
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
			} else if (this.mainSprite.isFinished()) {
				this.destroy();
			}
			break;
		case 28:
			switch (this.getSpriteId()) {
			case 0:
			case 3:
				int cost = 700;
				if (this.getSpriteId() == 0) {
					int slot = Game.player.selectedSlot;
					cost = Game.player.getBombDamage(slot);
				}
				if (PlayerActor.isBoostActive() && anyFlag(this.params[11], 4)) {
					// For example, cost 700 with boostValue 50 becomes 1050. Applied only when
					// params[11] has bit 4.
					cost = (100 + PlayerActor.boostValue) * cost / 100;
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
					int unitKind = Game.getItemLevel(25);
					cost = Game.player.getBombDamage(unitKind);
				} else if (this.getSpriteId() == 1) {
					int unitKind = Game.getItemLevel(26);
					cost = Game.player.getBombDamage(unitKind);
				} else if (this.getSpriteId() == 3) {
					cost = 50;
					range = 3;
				}
				this.attackNearby(cost, range, 7);
				break;
			case 4:
				this.updateTarget();
				for (int i = 0; i < Game.objectCount; ++i) {
					LevelMap lc;
					if (isMobileType((lc = Game.objects[i]).type) && !isDepleted(lc) && isSameLayer(lc, this)
							&& Game.distance(this, lc) <= 60) {
						this.playAnim(5, 1);
					}
				}
				if (isSameLayer(this, Game.player) && Game.distance(this, Game.player) <= 40) {
					this.placeAt(111, Game.player.posX + Game.player.dx, Game.player.bounds[1] + Game.player.dy);
					if (Game.canTrigger(1)) {
						Game.startSlowMotion();
						Game.player.setSpeed(1);
						this.destroy();
					}
				}
				break;
			case 5:
				this.updateTarget();
				if (this.mainSprite.isFinished()) {
					this.playAnim(6, 1);
					this.setDepth(this.baseY + 2);
				}
				break;
			case 6:
				this.updateTarget();
				if (this.mainSprite.isFinished()) {
					this.spawnBurst(this.posX, this.posY, -1, true, true, false, 0);
					this.destroy();
				}
				break;
			case 7:
				// Same curve as above, but over 8 ticks.
				if (++this.params[2] <= 8) {
					GameCanvas.evalCurve(Game.toScreenX(this.params[4]), Game.toScreenY(this.params[5]),
							Game.toScreenX(this.params[6]), Game.toScreenY(this.params[7]),
							Game.toScreenX(this.params[8]), Game.toScreenY(this.params[9]),
							this.params[2] * GameCanvas.ONE / 8);
					this.screenX = GameCanvas.curveX;
					this.screenY = GameCanvas.curveY;
					this.restoreOffset();
				} else {
					this.playAnim(8, 1);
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
				if (this.mainSprite.isFinished()) {
					this.playAnim(9, 1);
					charging = 1;
				}
				break;
			case 9:
				this.updateTarget();
				if (this.mainSprite.isFinished()) {
					this.playAnim(10, 1);
					charging = 1;
				}
				break;
			case 10:
				this.updateTarget();
				if (this.mainSprite.isFinished()) {
					this.spawnBurst(this.posX, this.posY, -1, true, true, false, 1);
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
				if (!Game.isBlocked(this.altBounds)) {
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
								this.interact(lc, getDamageForKind(0), 1, lc.posX - this.posX, lc.posY - this.posY,
										-1);
							}
						}
					}
				}
				if (Game.player.leader != this && this.castTime == -1) {
					// The frame index is read before changeAnimation, so the new animation can
					// resume on the same frame.
					final int spriteIndex = this.getSpriteIndex();
					this.restartAnim(this.getSpriteId(), 1);
					this.mainSprite.setFrame(spriteIndex);
					this.destroy();
					break;
				}
				// Player states 34, 36, 37 and 38 keep the link; any other state releases it.
				if (Game.player.leader == this && Game.player.state != 36
						&& Game.player.state != 37 && Game.player.state != 38
						&& Game.player.state != 34) {
					Game.player.leader = null;
					final int spriteIndex = this.getSpriteIndex();
					this.restartAnim(this.getSpriteId(), 1);
					this.mainSprite.setFrame(spriteIndex);
					this.destroy();
				}
			}
			break;
		}
		// Shared exit for every case that breaks instead of returning: an object with no animation
		// or a finished one is removed.
		if (this.mainSprite == null || this.mainSprite.isFinished()) {
			this.destroy();
		}
	}

	// Builds the spawn record for a type 22 unit at the given fixed-point position.
	private static LevelMap createUnit22(final int x, final int y, final int level) {
		final short[] data = new short[20];
		data[0] = 22;
		data[1] = -1;
		data[2] = (short) GameCanvas.fromFixed(x);
		data[3] = (short) GameCanvas.fromFixed(y);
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
		data[17] = (short) Game.randomInt(16, 48);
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
		if (!Game.isFogActive() && !Game.isNight()) {
			return true;
		}
		return isVisibleAt(this.posX, this.posY);
	}

	public final boolean splitsOnDeath() {
		if (this.params[4] == 0) {
			return true;
		}
		return false;
	}

	public final boolean isSpark() {
		if (this.params[4] == 1) {
			return true;
		}
		return false;
	}

	public final boolean isSentry() {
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
		// to 80 (8, 14, 20, 26). isHittable rejects them, so a dying unit takes no further
		// damage.
		if (this.state == 7 || this.state == 19 || this.state == 8 || this.state == 20 || this.state == 14
				|| this.state == 26 || this.state == 13 || this.state == 25) {
			return true;
		}
		return false;
	}

	public final boolean isHittable() {
		if (this.hasScript()) {
			return false;
		}
		if (this.isActivated() && !this.hasFlag(64) && !this.isStructure() && this.state != 0) {
			return true;
		}
		return false;
	}

	public final void takeDamage(int n, final int param) {
		if (this.isHittable()) {
			if (param == 12) {
				this.tryUseSpecial();
				// When param is 12, the given amount is replaced by specialDamage; zero or less
				// cancels the hit.
				if ((n = PlayerActor.specialDamage) <= 0) {
					return;
				}
			}
			if ((this.params[1] -= n) > 0) {
				this.params[10] = 32;
				boolean guard = true;
				// For these hit types the flinch into state 6 happens only about 5 times in 100;
				// other types always allow it.
				if (param == 17 || param == 1 || param == 21 || param == 22 || param == 4) {
					if (Game.randomInt(0, 100) < 5) {
						guard = true;
					} else {
						guard = false;
					}
				}
				if (this.splitsOnDeath() && this.state != 6 && !this.isStructure()
						&& !this.hasFlag(536870912) && guard) {
					this.setState(6);
				}
			} else {
				Game.onKilled(this);
				// Sparks die through states 19 or 25, splitting units and sentries through 7
				// or 13; param 1 picks 25 or 13. Units in any other mode keep their state.
				if (this.isSpark()) {
					if (param == 1) {
						this.setState(25);
					} else {
						this.setState(19);
					}
				} else if (this.splitsOnDeath() || this.isSentry()) {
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
		// Read before the switch because state 24 overwrites params[2]; queueMoveFacing still receives
		// the old direction.
		final int frame = this.params[2];
		switch (state) {
		case 1:
			this.queueMoveFacing(0, -1, frame, 0);
			break;
		case 2:
			this.queueMoveFacing(5, -1, frame, 0);
			break;
		case 3:
			this.queueMoveFacing(15, 1, frame, 0);
			break;
		case 4:
			this.queueMoveFacing(0, -1, frame, 0);
			break;
		case 5:
			this.queueMoveFacing(45, 1, frame, 0);
			break;
		case 6:
			this.queueMoveFacing(10, 1, frame, 0);
			break;
		case 7:
			this.queueMoveFacing(50, 1, frame, 0);
			this.resetAnimFrame();
			this.params[1] = 0;
			break;
		case 8:
			this.params[16] = 80;
			this.queueMoveFacing(40, -1, frame, 0);
			break;
		case 9:
			this.queueMoveFacing(5, -1, frame, 0);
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
			this.queueMoveFacing(5, -1, frame, 0);
			break;
		case 12:
			this.queueMoveFacing(5, -1, frame, 0);
			break;
		case 13:
			this.queueMoveFacing(60, 1, frame, 0);
			this.resetAnimFrame();
			this.params[1] = 0;
			break;
		case 14:
			this.params[16] = 80;
			this.queueMoveFacing(65, -1, frame, 0);
			break;
		case 15:
			this.queueMoveFacing(75, -1, frame, 0);
			break;
		case 16:
			this.queueMoveFacing(80, -1, frame, 0);
			break;
		case 17:
			this.queueMoveFacing(85, 1, frame, 0);
			break;
		case 18:
			this.queueMoveFacing(75, -1, frame, 0);
			break;
		case 19:
			this.queueMoveFacing(90, 1, frame, 0);
			this.resetAnimFrame();
			this.params[1] = 0;
			break;
		case 20:
			this.params[16] = 80;
			this.queueMoveFacing(95, -1, frame, 0);
			break;
		case 21:
			this.queueMoveFacing(80, -1, frame, 0);
			break;
		case 22:
			this.queueMoveFacing(80, -1, frame, 0);
			break;
		case 23:
			this.queueMoveFacing(80, -1, frame, 0);
			break;
		case 24:
			final int spriteId = this.mainSprite.getAnimation();
			int anim;
			if (frame >= 5) {
				anim = spriteId - 8 + frame;
			} else {
				anim = spriteId - frame;
			}
			// Turns to the opposite of eight directions. Frame 6 becomes 2 and plays spriteId - 2;
			// frame 1 becomes 5 and plays spriteId - 1.
			this.params[2] = (frame + 4) % 8;
			this.queueMoveFacing(anim, -1, frame, 0);
			break;
		case 25:
			this.queueMoveFacing(100, 1, frame, 0);
			this.resetAnimFrame();
			this.params[1] = 0;
			break;
		case 26:
			this.params[16] = 80;
			this.queueMoveFacing(105, -1, frame, 0);
			break;
		}
		this.prevState = this.state;
		this.state = state;
	}

    /**
     * Runs one AI tick. If updateScript() returns true, the tick ends before any timer counts down.
     * Otherwise timers tick, the state machine runs, then the player lock and click handling
     * follow.
     */
    private void updateAi() {
        if (updateScript()) {
            return;
        }
        highlightPreview();
        this.aimTarget = Game.findTarget(this);
        tryClaimObject();
        LevelMap self = this;
        // count down the timers
        if (params[10] > 0) {
            self.params[10]--;
        }
        if (self.params[11] > 0) {
            self.params[11]--;
        }
        if (self.params[12] > 0) {
            self.params[12]--;
        }
        if (self.params[13] > 0) {
            self.params[13]--;
        }
        if (self.params[18] > 0) {
            self.params[18]--;
        }
        if (params[12] <= 0) {
            resetAnimFrame();
        }
        Particle found;
        // Structures, and units already in state 0, 11 or 22, skip this. Others whose params[9]
        // node has type 12 switch to following it, using 22 for a spark and 11 for a splitting unit.
        if (!isStructure() && state != 0 && state != 11 && state != 22 && (found = findNode(params[9])) != null && found.kind == 12) {
            currentNode = found;
            if (currentNode != null) {
                currentNode.activate();
            }
            if (isSpark()) {
                setState(22);
            } else if (splitsOnDeath()) {
                setState(11);
            }
        }
        switch (this.state) {
            case 0:
                {
                    LevelMap unit = this;
                    if (isSpark()) {
                        unit.setState(15);
                    } else if (unit.splitsOnDeath() || unit.isSentry()) {
                        unit.setState(1);
                    }
                    // The animator is loaded once. Setting params[8] to -1 keeps later ticks from
                    // loading it again.
                    if (unit.params[8] > 0) {
                        unit.script = new Animator();
                        unit.script.setSource(Animator.load(unit.params[8]));
                        unit.script.start();
                        unit.params[8] = -1;
                        unit.updateScript();
                    }
                    break;
                }
            case 1:
            case 15:
                {
                    LevelMap unit = this;
                    if (isSentry() && unit.aimTarget != null) {
                        unit.followUnit(unit.aimTarget);
                    }
                    if (unit.canBeSeen()) {
                        if (unit.isSpark()) {
                            unit.setState(21);
                            break;
                        }
                        if (unit.splitsOnDeath()) {
                            unit.setState(9);
                            break;
                        }
                        if (unit.isSentry() && unit.isReady() && Game.distance(unit.aimTarget, unit) <= 160 && !unit.isSightBlocked(unit, unit.aimTarget, 0)) {
                            unit.setState(5);
                        }
                        break;
                    }
                    if (Game.randomInt(0, 100) < 5) {
                        if (unit.isSpark()) {
                            unit.setState(16);
                            break;
                        }
                        if (unit.splitsOnDeath()) {
                            unit.setState(2);
                        }
                    }
                    break;
                }
            case 2:
            case 16:
                {
                    LevelMap unit = this;
                    if (canBeSeen()) {
                        if (unit.isSpark()) {
                            unit.setState(21);
                            break;
                        }
                        if (unit.splitsOnDeath()) {
                            unit.setState(9);
                        }
                        break;
                    }
                    // A new diagonal heading of ±768 on each axis is chosen whenever either
                    // component is zero. That happens at the start and after moveWithCollision
                    // reports a hit, which clears both.
                    if (unit.dx == 0 || unit.dy == 0) {
                        unit.dx = (Game.randomBoolean() ? 1 : -1) * 768;
                        unit.dy = (Game.randomBoolean() ? 1 : -1) * 768;
                    }
                    unit.faceToward(unit.posX + unit.dx, unit.posY + unit.dy);
                    if (unit.moveWithCollision()) {
                        unit.dx = 0;
                        unit.dy = 0;
                    }
                    if (Game.randomInt(0, 100) < 2) {
                        if (unit.isSpark()) {
                            unit.setState(15);
                            break;
                        }
                        if (unit.splitsOnDeath()) {
                            unit.setState(1);
                        }
                    }
                    break;
                }
            case 3:
            case 17:
                {
                    LevelMap unit = this;
                    updateBounds(2);
                    if (!Game.isBlocked(unit.bounds3) && Game.distance(unit, unit.aimTarget) <= 40 && layersMeet(unit, unit.aimTarget, true)) {
                        // Restarts the params[13] cooldown from params[14]. States 4/18 wait for
                        // it to reach zero, so a larger params[14] gives a longer pause between
                        // melee hits.
                        int value = unit.params[14];
                        int index = 13;
                        unit.params[index] = value;
                        int damage = getDamageForKind(8);
                        // On team 10000 and above, with a selected unit present, the damage from
                        // computeDamage is replaced by one scaled from the selected unit's
                        // params[11].
                        if (unit.team >= 10000 && LevelMap.selectedUnit != null) {
                            LevelMap selected = LevelMap.selectedUnit;
                            int paramIndex = 11;
                            damage = getWaveStat(unit, selected.params[paramIndex], 1);
                        }
                        unit.interact(unit.aimTarget, damage, 8, 0, 0, 8);
                        // perkDamageBonus runs on every hit, even when aimTarget is not the player.
                        // The result is applied back to this unit only when the player was the
                        // target.
                        int mapped = Game.player.perkDamageBonus(damage);
                        if (unit.aimTarget == Game.player && mapped > 0) {
                            unit.takeDamage(mapped, -1);
                            // If the counter-damage used up params[1], the tick stops here, so a
                            // unit that has just died does not also switch into the recovery
                            // state.
                            if (unit.params[1] <= 0) {
                                break;
                            }
                        }
                    }
                    if (unit.mainSprite.isFinished()) {
                        if (unit.isSpark()) {
                            unit.setState(18);
                            break;
                        }
                        if (unit.splitsOnDeath()) {
                            unit.setState(4);
                        }
                    }
                    break;
                }
            case 4:
            case 18:
                {
                    LevelMap unit = this;
                    if (params[13] <= 0) {
                        if (unit.isSpark()) {
                            unit.setState(15);
                            break;
                        }
                        if (unit.splitsOnDeath()) {
                            unit.setState(1);
                        }
                    }
                    break;
                }
            case 5:
                {
                    LevelMap unit = this;
                    // The projectile is spawned on sprite index 4 only, so each pass through this
                    // state fires once.
                    if (getSpriteIndex() == 4) {
                        LevelMap created;
                        // Adds flag 0x200 (512) to the spawned unit's flags. follower and aimTarget
                        // link it back to this unit and its target.
                        if ((created = Game.spawnProjectile(7, unit.angleToTarget(), unit.bounds3[0], unit.bounds3[1], unit.getSortDepth(), unit.posX, unit.posY, false, 0, unit.flags | 0x200, unit.aimTarget)) != null) {
                            created.follower = unit;
                            created.aimTarget = unit.aimTarget;
                        }
                        // params[18] counts down one per tick at the top of this method. For
                        // example, params[14] = 20 sets it to 100 ticks.
                        unit.params[18] = unit.params[14] * 5;
                        if (unit.isSentry()) {
                            unit.setState(1);
                            break;
                        }
                        unit.setState(9);
                    }
                    break;
                }
            case 6:
                {
                    LevelMap unit = this;
                    followUnit(unit.aimTarget);
                    if (unit.mainSprite.isFinished()) {
                        unit.setState(1);
                    }
                    break;
                }
            case 7:
            case 13:
            case 19:
            case 25:
                {
                    LevelMap unit = this;
                    // params[7] >= 0 marks a pending transfer. It is cleared to -1 after a
                    // successful transferTo so the transfer happens only once.
                    if (params[7] >= 0 && Game.randomInt(0, 100) < unit.params[17]) {
                        if (Game.gameMode != 6 && Game.gameMode != 3 || !Game.isSpecialMode()) {
                            if (unit.transferTo(unit.params[7], true)) {
                                unit.params[7] = -1;
                            }
                        } else {
                            unit.params[14] = -1;
                        }
                    }
                    if (unit.mainSprite.isFinished()) {
                        // Each death state moves on to its follow-up: 7→8, 13→14, 19→20, 25→26.
                        int next = 1;
                        switch (unit.state) {
                            case 7:
                                next = 8;
                                break;
                            case 13:
                                next = 14;
                                break;
                            case 19:
                                next = 20;
                                break;
                            case 25:
                                next = 26;
                                break;
                            default:
                                break;
                        }
                        unit.setState(next);
                        if (unit.splitsOnDeath()) {
                            // Four sparks go out, one per diagonal quadrant. Each is shifted by
                            // Game.randomInt(0, 10) << 8 on both axes; an offset of 3 moves a spark 768
                            // in the fixed-point scale.
                            for (int i = 0; i < 4; i++) {
                                LevelMap spark = createUnit22(unit.posX, unit.posY, 1);
                                switch (i) {
                                    case 0:
                                        {
                                            int offset = Game.randomInt(0, 10);
                                            spark.posX -= offset << 8;
                                            spark.posY -= offset << 8;
                                            break;
                                        }
                                    case 1:
                                        {
                                            int offset = Game.randomInt(0, 10);
                                            spark.posX += offset << 8;
                                            spark.posY -= offset << 8;
                                            break;
                                        }
                                    case 2:
                                        {
                                            int offset = Game.randomInt(0, 10);
                                            spark.posX -= offset << 8;
                                            spark.posY += offset << 8;
                                            break;
                                        }
                                    case 3:
                                        {
                                            int offset = Game.randomInt(0, 10);
                                            spark.posX += offset << 8;
                                            spark.posY += offset << 8;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                if (unit.hasFlag(512)) {
                                    spark.setFlag(512);
                                    spark.setDepth(70);
                                }
                            }
                        }
                        Game.onUnitKilled(unit);
                        Game.refreshStats();
                        if (LevelMap.selectedUnit != null) {
                            removeUnit(unit);
                        }
                        if (unit.aimTarget != null) {
                            LevelMap target;
                            // When this unit's speed equals its target's, its depth is set one
                            // below the target's speed.
                            if (unit.speed == (target = unit.aimTarget).speed) {
                                unit.setDepth(target.speed - 1);
                            }
                        }
                    }
                    break;
                }
            case 8:
            case 14:
            case 20:
            case 26:
                {
                    LevelMap unit = this;
                    // params[16] is decremented before the test. A value of 1 removes the unit on
                    // the first tick in this state; zero or negative also removes it at once.
                    if (--params[16] <= 0) {
                        Game.releaseUnit(unit);
                        unit.destroy();
                    }
                    break;
                }
            case 9:
            case 21:
                {
                    LevelMap unit = this;
                    // When in danger and aimTarget either cannot be reached directly or is out of
                    // range, the unit switches to the waypoint-following states 12/23.
                    if (isInDanger() && (!unit.moveTo(unit.posX, unit.posY, unit.aimTarget.posX, unit.aimTarget.posY) || !layersMeet(unit, unit.aimTarget, true))) {
                        if (unit.splitsOnDeath()) {
                            unit.setState(12);
                            break;
                        }
                        if (unit.isSpark()) {
                            unit.setState(23);
                        }
                        break;
                    }
                    unit.followUnit(unit.aimTarget);
                    // 768 and 7168 are 3 << 8 and 28 << 8 in the same fixed-point scale as the
                    // positions.
                    unit.stepToward(unit.aimTarget.posX, unit.aimTarget.posY, 768, 7168);
                    // The 40 limit matches the melee check in states 3/17, so the unit enters
                    // melee only when a hit can land.
                    if (Game.distance(unit.aimTarget, unit) <= 40 && layersMeet(unit, unit.aimTarget, true)) {
                        if (unit.isSpark()) {
                            unit.setState(17);
                            break;
                        }
                        if (unit.splitsOnDeath()) {
                            unit.setState(3);
                        }
                        break;
                    }
                    if (!unit.isSpark() && unit.isReady() && Game.distance(unit.aimTarget, unit) <= 160 && !unit.isSightBlocked(unit, unit.aimTarget, 0)) {
                        unit.setState(5);
                    }
                    break;
                }
            case 10:
                {
                    LevelMap unit = this;
                    // State 10 holds while flag 536870912 (1 << 29) is set, then returns to
                    // prevState.
                    if (!hasFlag(536870912)) {
                        unit.setState(unit.prevState);
                    }
                    break;
                }
            case 11:
            case 22:
                {
                    LevelMap unit = this;
                    if (currentNode != null) {
                        unit.faceToward(unit.currentNode.x, unit.currentNode.y);
                    }
                    // When advancePath returns 1 the path is finished. params[9] is cleared to -1,
                    // dropping the node id that sent the unit into this state.
                    if (unit.advancePath(768, GameCanvas.frameStep) == 1) {
                        if (unit.isSpark()) {
                            unit.setState(15);
                        } else if (unit.splitsOnDeath()) {
                            unit.setState(1);
                        }
                        unit.params[9] = -1;
                    }
                    break;
                }
            case 12:
            case 23:
                {
                    LevelMap unit = this;
                    if (isSameLayer(this, unit.aimTarget) && unit.moveTo(unit.posX, unit.posY, unit.aimTarget.posX, unit.aimTarget.posY)) {
                        unit.routeNode = null;
                        if (unit.splitsOnDeath()) {
                            unit.setState(9);
                            break;
                        }
                        if (unit.isSpark()) {
                            unit.setState(21);
                        }
                        break;
                    }
                    if (unit.routeNode != null) {
                        // The node's direction is saved here and written back onto whichever node
                        // becomes the waypoint, so the new waypoint keeps the same direction of
                        // travel.
                        int savedDirection = unit.routeNode.direction;
                        nextWaypoint: {
                            // The unit moves on only within 2560 (10 << 8 in the fixed-point
                            // scale) of the current waypoint; until then it keeps stepping toward
                            // it.
                            if (Game.distance(unit.posX - unit.routeNode.x, unit.posY - unit.routeNode.y) <= 2560) {
                                walkChain: {
                                    if (unit.routeNode.direction == 2) {
                                        unit.routeNode = findNode(unit.routeNode.nextIndex);
                                        Particle next;
                                        if ((next = unit.routeNode) != null && next.kind != 6 && !unit.hasFlag(32768)) {
                                            // Walks further along the chain. Each node the unit
                                            // can move to directly becomes the waypoint. The walk
                                            // stops at the first node aimTarget can move to
                                            // directly. If the chain ends first, break walkChain
                                            // clears the waypoint, including any one picked during
                                            // the walk.
                                            while (next != null) {
                                                if ((next = findNode(next.nextIndex)) == null) {
                                                    break walkChain;
                                                }
                                                if (unit.aimTarget.moveTo(unit.aimTarget.posX, unit.aimTarget.posY, next.x, next.y)) {
                                                    break;
                                                }
                                                if (unit.moveTo(unit.posX, unit.posY, next.x, next.y)) {
                                                    unit.routeNode = next;
                                                }
                                            }
                                        }
                                        break nextWaypoint;
                                    }
                                    if (unit.routeNode.direction == 1) {
                                        unit.routeNode = findNode(unit.routeNode.prevIndex);
                                        Particle next;
                                        if ((next = unit.routeNode) != null && next.kind != 6 && !unit.hasFlag(32768)) {
                                            while (next != null) {
                                                if ((next = findNode(next.prevIndex)) == null) {
                                                    break walkChain;
                                                }
                                                if (unit.aimTarget.moveTo(unit.aimTarget.posX, unit.aimTarget.posY, next.x, next.y)) {
                                                    break;
                                                }
                                                if (unit.moveTo(unit.posX, unit.posY, next.x, next.y)) {
                                                    unit.routeNode = next;
                                                }
                                            }
                                        }
                                        break nextWaypoint;
                                    }
                                }
                                // Reached when the chain runs out or the direction is neither 1
                                // nor 2. With no waypoint left, the next tick falls through to
                                // choosePathNode().
                                unit.routeNode = null;
                            }
                        }
                        if (unit.routeNode != null) {
                            unit.routeNode.direction = savedDirection;
                            unit.faceToward(unit.routeNode.x, unit.routeNode.y);
                            unit.stepToward(unit.routeNode.x, unit.routeNode.y, 768, 0);
                        }
                        break;
                    }
                    // No waypoint is held, so a fresh one is chosen.
                    unit.choosePathNode();
                    break;
                }
            case 24:
                {
                    LevelMap unit = this;
                    integrate();
                    // Once within 10 of its target, the unit sets depth 9 and takes 9999 damage.
                    if (unit.target != null && Game.distance(unit, unit.target) < 10) {
                        unit.setDepth(9);
                        unit.takeDamage(9999, 17);
                    }
                    break;
                }
            default:
                break;
        }
        LevelMap unit = this;
        // the player locks onto the closest unit within reach
        if (!isDepleted(this) && isSameLayer(unit, Game.player) && unit.isSpark() && Game.player.canAttackNow() && Game.player.isFacing(unit) && Game.distance(unit, Game.player) <= 30) {
            int distance = Game.distance(unit, Game.player);
            // With no other lock, any unit within 30 takes the lock. With another lock held, only
            // a closer unit takes it over.
            int best = Integer.MAX_VALUE;
            if (Game.player.hostTarget != null && Game.player.hostTarget != unit) {
                best = Game.distance(Game.player.hostTarget, Game.player);
            }
            if (distance < best) {
                Game.player.hostTarget = unit;
            }
        } else if (Game.player.hostTarget == unit) {
            Game.player.hostTarget = null;
        }
        // The lock cursor is hidden while the player is in state 43.
        if (Game.player.hostTarget == unit && Game.player.state != 43) {
            unit.showCursor(116);
        }
        handleClick();
    }

    /**
     * Draws the beam from the screen position, params[12] long. A horizontal beam runs left
     * or right depending on flag 1, and a vertical one runs downward. The clip is reset to the
     * full 240x320 area at the end.
     */
    private void drawBeam() {
        int moveX = 0;
        int moveY = 0;
        int span = params[12];
        if (isHorizontal()) {
            if (!hasFlag(1)) {
                moveX = span;
            } else {
                moveX = -span;
            }
        } else if (isVertical()) {
            moveY = span;
        }
        // A vertical beam is clipped to its own height so the tiled body below does not draw past
        // the beam end.
        if (isVertical()) {
            GameCanvas.setClip(0, screenY, 240, moveY + 1);
        }
        Game.drawLine(GameCanvas.graphics, screenX, screenY, screenX + moveX, screenY + moveY, 1, Game.beamColor);
        // When the beam is shorter than its full span params[9], it was stopped by a blocker, so
        // the impact sprite is drawn at its end.
        if (span < params[9]) {
            updateSprite(1);
            if (isVertical()) {
                attackAnim.setFrame(5);
            } else {
                attackAnim.setFrame(3);
                if (hasFlag(1)) {
                    lockSprite(attackAnim, true);
                }
            }
            if (attackAnim != null && !attackAnim.isFinished()) {
                placeSprite(attackAnim, screenX + moveX, screenY + moveY, mainSprite.depth);
            }
        }
        if (isHorizontal()) {
            if (bodySprite == null) {
                bodySprite = new Sprite(Game.spriteSheets[53], screenX, screenY);
                bodySprite.setFrame(2);
            }
            // Horizontal tiles use < span while vertical tiles use <= span, so a vertical beam gets
            // one extra tile at its end.
            for (int step = 0; step < span; step += 8) {
                if (!hasFlag(1)) {
                    bodySprite.setPosition(screenX + step, screenY);
                } else {
                    bodySprite.setPosition(screenX - step, screenY);
                }
                bodySprite.draw();
            }
        } else if (isVertical()) {
            if (bodySprite == null) {
                bodySprite = new Sprite(Game.spriteSheets[53], screenX, screenY);
                bodySprite.setFrame(1);
            }
            for (int step = 0; step <= span; step += 8) {
                bodySprite.setPosition(screenX, screenY + step);
                bodySprite.draw();
            }
        }
        GameCanvas.setClip(0, 0, 240, 320);
    }

    /**
     * Returns 0 for null, 300 when kind is 0 and 30 otherwise. In game mode 6, every call for a
     * nonzero kind also calls Game.onHit().
     */
    private static int beamDamage(LevelMap unit) {
        if (unit == null) {
            return 0;
        }
        int delay;
        if (unit.type == 0) {
            delay = 300;
        } else {
            if (Game.gameMode == 6) {
                Game.onHit();
            }
            delay = 30;
        }
        return delay;
    }

    private boolean isIdle() {
        if (params[4] == 0) {
            return true;
        }
        return false;
    }

    private boolean isRunning() {
        if (params[4] == 1) {
            return true;
        }
        return false;
    }

    final boolean isHorizontal() {
        if (params[0] == 3) {
            return true;
        }
        return false;
    }

    public final boolean isVertical() {
        if (params[0] == 0) {
            return true;
        }
        return false;
    }

    private boolean hasCooldown() {
        if (params[6] > 0) {
            return true;
        }
        return false;
    }

    private boolean hasEffect() {
        if (params[8] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets params[12] to the beam length and hits the player and mobile actors in its box. It
     * skips when running with a cooldown or when params[11] is negative.
     */
    private void updateHitBox() {
        if (isRunning() && hasCooldown() || params[11] < 0) {
            return;
        }
        int moveX = 0;
        int moveY = 0;
        int span = params[9];
        params[12] = 0;
        // extend in steps of 8 until a blocking object is reached
        for (int step = 0; step < span; step += 8) {
            // Offsets are shifted by 8 into the fixed-point position scale. drawBeam uses
            // params[12] unshifted in screen units.
            int probeX = this.posX + (moveX << 8);
            int probeY = this.posY + (moveY << 8);
            int checkX = probeX;
            int blocked = 0;
            for (int k = 0; k < Game.objectCount; k++) {
                LevelMap other;
                // Only objects of kind 100 with params[0] == 35 stop the beam.
                if ((other = Game.objects[k]) != null && other.type == 100 && other.params[0] == 35) {
                    other.updateBounds(3);
                    if (Game.containsPoint(checkX, probeY, other.bounds)) {
                        blocked = 1;
                    }
                }
            }
            if (blocked != 0) {
                break;
            }
            if (isHorizontal()) {
                if (!hasFlag(1)) {
                    moveX += 8;
                } else {
                    moveX -= 8;
                }
            } else if (isVertical()) {
                moveY += 8;
            }
            params[12] += 8;
        }
        int startX = this.posX;
        int startY = this.posY;
        int endX = this.posX + (moveX << 8);
        int endY = this.posY + (moveY << 8);
        bounds2 = Game.ensureRect(bounds2);
        // The beam is widened by GameCanvas.toFixed(4) on the axis across it so that a thin line can
        // still be hit.
        int radiusValue = GameCanvas.toFixed(4);
        if (isVertical()) {
            bounds2[0] = startX - radiusValue;
            bounds2[1] = startY;
            bounds2[2] = endX + radiusValue;
            bounds2[3] = endY;
        } else {
            // The x ends are swapped when flag 1 is set so that bounds2[0] stays the left edge.
            if (hasFlag(1)) {
                bounds2[0] = endX;
                bounds2[2] = startX;
            } else {
                bounds2[0] = startX;
                bounds2[2] = endX;
            }
            bounds2[1] = startY - radiusValue;
            bounds2[3] = endY + radiusValue;
        }
        if (isSameLayer(this, Game.player)) {
            // The player is hit unless params[10] is nonzero and the player is in state 5.
            if (Game.intersects(bounds2, Game.player.bounds2) && (params[10] == 0 || Game.player.state != 5)) {
                Game.player.dealDamage(this, beamDamage(Game.player), 4);
            }
            updateBounds(3);
            // With params[10] nonzero and a vertical beam, the player touching it shows preview 33
            // when facing direction 2 from the left, or 197 when facing direction 6 from the
            // right.
            if (params[10] != 0 && Game.intersects(bounds, Game.player.bounds2) && isVertical()) {
                if (Game.player.getDirection() == 2 && Game.player.posX < this.posX) {
                    if (showPreview(33, Game.player.posX, Game.player.posY)) {
                        commitPreview();
                    }
                } else if (Game.player.getDirection() == 6 && Game.player.posX > this.posX && showPreview(197, Game.player.posX, Game.player.posY)) {
                    commitPreview();
                }
            }
        }
        for (int m = 0; m < Game.objectCount; m++) {
            LevelMap other;
            if (isMobileType((other = Game.objects[m]).type) && !isDepleted(other) && isSameLayer(this, other)) {
                other.updateBounds(1);
                if (Game.intersects(bounds2, other.bounds2)) {
                    // Mobile actors are hit with their own move delay and the offset from this
                    // unit to them.
                    interact(other, beamDamage(other), 4, other.posX - this.posX, other.posY - this.posY, -1);
                }
            }
        }
    }

    /**
     * Runs once per tick unless isInert() holds. The timers params[6] and params[8] count down
     * to zero before the tile is chosen, so the tile reflects this tick's values.
     */
    private void updateType24() {
        if (isInert()) {
            return;
        }
        highlightPreview();
        LevelMap self = this;
        if (self.params[6] > 0) {
            self.params[6]--;
        }
        if (self.params[8] > 0) {
            self.params[8]--;
        }
        // A negative params[11] pins the tile to 4 or 1 and also stops the alternation in states 1
        // and 2. Tiles 3 to 5 are the horizontal counterparts of 0 to 2.
        LevelMap other = this;
        if (other.params[11] < 0) {
            if (other.isHorizontal()) {
                other.playAnim(4, -1);
            } else {
                other.playAnim(1, -1);
            }
        } else if (!other.isIdle()) {
            // Cooldown with params[6] under 16 wins over plain cooldown, which wins over an
            // effect. When idle, or when none of these hold, the tile is left as it was.
            boolean cooling = other.hasCooldown() && other.params[6] < 16;
            if (cooling) {
                if (other.isHorizontal()) {
                    other.playAnim(5, -1);
                } else {
                    other.playAnim(2, -1);
                }
            } else if (other.hasCooldown()) {
                if (other.isHorizontal()) {
                    other.playAnim(4, -1);
                } else {
                    other.playAnim(1, -1);
                }
            } else if (other.hasEffect()) {
                if (other.isHorizontal()) {
                    other.playAnim(3, -1);
                } else {
                    other.playAnim(0, -1);
                }
            }
        }
        switch (state) {
            case 0:
                // When a node is found, params[8] is reloaded from params[7] and the cycle counter
                // advanced before moving to state 2. With no node the object waits in state 1.
                currentNode = findNode(params[2]);
                if (currentNode != null) {
                    if (params[11] >= 0) {
                        params[8] = params[7];
                        params[11]++;
                    }
                    currentNode.activate();
                    assignState(2);
                } else {
                    assignState(1);
                }
                break;

            case 1:
                updateHitBox();
                // An even params[11] reloads params[8] from params[7] once the cooldown has ended.
                // An odd one reloads params[6] from params[5] once the effect has ended. Each
                // reload advances the counter, so the two timers alternate.
                if (params[11] >= 0) {
                    if (params[11] % 2 == 0 && !hasCooldown()) {
                        params[8] = params[7];
                        params[11]++;
                    } else if (params[11] % 2 != 0 && !hasEffect()) {
                        params[6] = params[5];
                        params[11]++;
                    }
                }
                break;

            case 2:
                updateHitBox();
                advancePath(params[1], GameCanvas.frameStep);
                // Same alternation as state 1, applied after moving along path params[1].
                if (params[11] >= 0) {
                    if (params[11] % 2 == 0 && !hasCooldown()) {
                        params[8] = params[7];
                        params[11]++;
                    } else if (params[11] % 2 != 0 && !hasEffect()) {
                        params[6] = params[5];
                        params[11]++;
                    }
                }
                break;
        }
    }

    private void updateType5() {
        switch (state) {
            case 0:
            case 1:
                TextRenderer text = currentFrames();
                int frames = getFrameCount();
                // The value falls from 255 toward 0 as the last frame nears the frame count. For
                // 10 frames and last frame 5 it is 127. getFrameCount() must be above zero.
                text.setAlpha(0, (frames - getLastFrame()) * 255 / frames);
                if (mainSprite != null && mainSprite.isFinished()) {
                    destroy();
                    // Only objects destroyed in state 0 give back a combo count.
                    if (state == 0) {
                        Game.comboCount--;
                    }
                }
                break;
        }
    }

    private void updateType107() {
        // Nothing below runs while the player is in a vehicle, including the companion and object
        // checks.
        if (Game.player.isInVehicleState()) {
            return;
        }
        switch (params[0]) {
            case 6:
            case 7:
            case 8: {
                LevelMap self = this;
                PlayerActor player;
                // While the player is in state 2, 3, 6 or 7, params[6] counts ticks inside the
                // bounds and resets to 0 on a tick outside. In other player states it is left
                // unchanged.
                if ((player = Game.player).state == 3 ||
                        player.state == 2 || player.state == 6 || player.state == 7) {
                    if (isSameLayer(self, Game.player) && Game.containsPoint(player.posX, player.posY, self.bounds) &&
                            !Game.player.isOnIce()) {
                        player.setSlideAllowed(false);
                        self.params[6]++;
                        LevelMap other = self;
                        // Input counts only above level 3, and only the mask that belongs to
                        // direction params[3]. Since params[6] must exceed 3, the player needs at
                        // least four ticks inside.
                        boolean pressed = Game.levelIndex > 3 && (
                                (other.params[3] == 0 && Game.isKeyPressed(8256)) ||
                                (other.params[3] == 1 && Game.isKeyPressed(4112)) ||
                                (other.params[3] == 2 && Game.isKeyPressed(1028)) ||
                                (other.params[3] == 3 && Game.isKeyPressed(2304)));
                        if (pressed && self.params[6] > 3) {
                            Game.playSound(14);
                            // Direction params[3] maps to facing: 2 to 0, 0 to 2, 1 to 6, 3 to 4.
                            // Kind 6 ignores direction 3, kind 7 ignores direction 2, and kind 8
                            // takes all four.
                            if (self.params[0] == 6) {
                                if (self.params[3] == 2 || self.params[3] == 0 || self.params[3] == 1) {
                                    if (self.params[3] == 2) {
                                        player.setFacingAll(0);
                                    } else if (self.params[3] == 0) {
                                        player.setFacingAll(2);
                                    } else if (self.params[3] == 1) {
                                        player.setFacingAll(6);
                                    }
                                    player.setDepth(70);
                                    player.setJumpOffset(self.params[4], self.params[5]);
                                    player.changeState(22);
                                }
                            } else if (self.params[0] == 7) {
                                if (self.params[3] == 3 || self.params[3] == 0 || self.params[3] == 1) {
                                    if (self.params[3] == 3) {
                                        player.setFacingAll(4);
                                    } else if (self.params[3] == 0) {
                                        player.setFacingAll(2);
                                    } else if (self.params[3] == 1) {
                                        player.setFacingAll(6);
                                    }
                                    player.setJumpOffset(self.params[4], self.params[5]);
                                    player.changeState(25);
                                }
                            } else if (self.params[0] == 8) {
                                if (self.params[3] == 2) {
                                    player.setFacingAll(0);
                                } else if (self.params[3] == 3) {
                                    player.setFacingAll(4);
                                } else if (self.params[3] == 0) {
                                    player.setFacingAll(2);
                                } else if (self.params[3] == 1) {
                                    player.setFacingAll(6);
                                }
                                player.changeState(28);
                            }
                        }
                    } else {
                        self.params[6] = 0;
                    }
                }
                LevelMap other = this;
                LevelMap companion;
                // The companion must be type 14 in state 4 or 5, with params[6] at 2 or 4, inside
                // the bounds on the same layer.
                if ((companion = Game.companion) != null && companion.type == 14 && (companion.state == 4 ||
                        companion.state == 5) && isSameLayer(other, companion) && Game.containsPoint(companion.posX, companion.posY,
                        other.bounds) && (companion.params[6] == 2 || companion.params[6] == 4)) {
                    boolean match = false;
                    LevelMap source = companion;
                    // Matches when the companion heading params[2] equals the facing this
                    // direction maps to, using the same table as for the player. Other headings
                    // never match.
                    switch (source.params[2]) {
                        case 0:
                            match = other.params[3] == 2;
                            break;
                        case 2:
                            match = other.params[3] == 0;
                            break;
                        case 4:
                            match = other.params[3] == 3;
                            break;
                        case 6:
                            match = other.params[3] == 1;
                            break;
                    }
                    if (match) {
                        Game.playSound(14);
                        if (other.params[0] == 6) {
                            if (other.params[3] == 2 || other.params[3] == 0 || other.params[3] == 1) {
                                if (other.params[3] == 2) {
                                    companion.params[2] = 0;
                                } else if (other.params[3] == 0) {
                                    companion.params[2] = 2;
                                } else if (other.params[3] == 1) {
                                    companion.params[2] = 6;
                                }
                                companion.setDepth(70);
                                setDirectionDelta(other.params[4], other.params[5]);
                                companion.setAction(6);
                            }
                        } else if (other.params[0] == 7) {
                            if (other.params[3] == 3 || other.params[3] == 0 || other.params[3] == 1) {
                                if (other.params[3] == 3) {
                                    companion.params[2] = 4;
                                } else if (other.params[3] == 0) {
                                    companion.params[2] = 2;
                                } else if (other.params[3] == 1) {
                                    companion.params[2] = 6;
                                }
                                setDirectionDelta(other.params[4], other.params[5]);
                                companion.setAction(9);
                            }
                        } else if (other.params[0] == 8) {
                            if (other.params[3] == 2) {
                                companion.params[2] = 0;
                            } else if (other.params[3] == 3) {
                                companion.params[2] = 4;
                            } else if (other.params[3] == 0) {
                                companion.params[2] = 2;
                            } else if (other.params[3] == 1) {
                                companion.params[2] = 6;
                            }
                            companion.setAction(12);
                        }
                    }
                }
                LevelMap owner = this;
                if (params[0] == 7) {
                    for (int i = 0; i < Game.objectCount; i++) {
                        LevelMap obj;
                        // Kind 7 also sends type-1 objects in state 4, 5 or 45 into mode 38 at
                        // cell params[4], params[5]. Their heading params[6] must fit the
                        // direction: 3 with 4, 1 with 6, 0 with 2.
                        if ((obj = Game.objects[i]).type == 1 && !isDepleted(obj) && isSameLayer(owner, obj) && !obj.isDisabled() &&
                             Game.containsPoint(obj.posX, obj.posY, owner.bounds) && (obj.state == 4 || obj.state == 5 || obj.state == 45)) {
                            if (owner.params[3] == 3 && obj.params[6] == 4) {
                                obj.setMode(38);
                                obj.setMoveTarget(owner.params[4], owner.params[5]);
                            } else if (owner.params[3] == 1 && obj.params[6] == 6) {
                                obj.setMode(38);
                                obj.setMoveTarget(owner.params[4], owner.params[5]);
                            } else if (owner.params[3] == 0 && obj.params[6] == 2) {
                                obj.setMode(38);
                                obj.setMoveTarget(owner.params[4], owner.params[5]);
                            }
                        }
                    }
                }
                break;
            }
            case 9: {
                LevelMap self = this;
                PlayerActor player;
                // Skipped while the player is already in state 21 or 121 or in a helper state, so
                // entering state 21 below stops further triggers.
                if ((player = Game.player).state != 21 && player.state != 121 &&
                        !player.isJumpState()) {
                    // Needs a player target of type 104 for which hasVariantEleven() holds. After
                    // four ticks inside, the player faces 4 and enters state 21.
                    if (isSameLayer(self, player) && player.target != null && player.target.type == 104 && player.target.hasVariantEleven()
                            && Game.containsPoint(player.posX, player.posY, self.bounds)) {
                        self.params[6]++;
                        if (self.params[6] > 3) {
                            player.setFacingAll(4);
                            PlayerActor.setFallLimit(GameCanvas.toFixed(self.params[5]));
                            player.changeState(21);
                        }
                    } else {
                        self.params[6] = 0;
                    }
                }
                LevelMap other = this;
                for (int i = 0; i < Game.objectCount; i++) {
                    LevelMap obj;
                    // Objects already in state 38 or 39 are left alone, so they are not reset each
                    // tick.
                    if ((obj = Game.objects[i]).type == 1 && !isDepleted(obj) && !obj.isDisabled() && Game.containsPoint(obj.posX, obj.posY, other.bounds) &&
                            obj.target != null && obj.target.type == 104 && obj.target.hasVariantEleven() && obj.state != 38 && obj.state != 39) {
                        obj.setSpeed(4);
                        obj.setMode(38);
                        int roll;
                        // A zero roll is replaced by 51200, so params[37] never ends up zero here.
                        if ((roll = GameCanvas.toFixed(other.params[5] * 20)) == 0) {
                            obj.params[37] = 51200;
                        } else {
                            obj.params[37] = roll;
                        }
                        obj.setMoveTarget(other.params[4], other.params[5]);
                    } else if (obj.type == 15 && Game.containsPoint(obj.posX, obj.posY, other.bounds) && obj.target != null && obj.target.type == 104 &&
                            obj.target.hasVariantEleven()) {
                        // Type-15 objects are removed on a nonzero roll. On a zero roll they stay,
                        // with params[2] set to 1.
                        int roll;
                        if ((roll = GameCanvas.toFixed(other.params[5] * 20)) != 0) {
                            obj.destroy();
                        } else {
                            obj.params[2] = 1;
                        }
                    } else if (obj.type == 7 && (obj.isInGroupTwo() || obj.isInGroupOne()) &&
                            Game.containsPoint(obj.posX, obj.posY, other.bounds) && obj.target != null && obj.target.type == 104 && obj.target.hasVariantEleven()) {
                        obj.destroy();
                    }
                }
                break;
            }
        }
    }

    private void spawnBurst(int x, int y, int dir, boolean keep, boolean burst, boolean skipFx, int mode) {
        // The mode reaches spawnEffect through the static killCount, which it uses as the variant
        // of the created actor. This always spawns kind 35 at (x, y) with focus -1. It clears the
        // pending target and selection and plays animation 2, 4, 16.
        killCount = mode;
        boolean flagA = false;
        boolean flagB = true;
        boolean flagC = true;
        int none = -1;
        int py = y;
        int px = x;
        spawnEffect(35, px, py, none, flagC, flagB, flagA, true, this);
    }

    /**
     * Spawns sheet at the fixed-point point (x, y), and focusId goes to Game.setFocus. With flag2
     * an extra kind-16 actor is made, and the main actor exists only if flag3 is also set. Without
     * flag2, killCount must be 0 or more. Without a main actor no flags are copied.
     */
    public static void spawnEffect(int sheet, int x, int y, int focusId,
                             boolean keep, boolean shake, boolean flag2,
                             boolean flag3, LevelMap owner) {
        Game.playSound(12);
        if (flag2) {
            Game.spawn(x, y, 16, 0);
        }
        LevelMap created = null;
        if (flag2) {
            if (flag3) {
                created = Game.spawn(x, y, sheet, 3);
            }
        } else if (killCount >= 0) {
            if ((created = Game.spawn(x, y, sheet, killCount)) != null) {
                int kind = 0;
                // Variants 0 and 1 take their level from items 25 and 26. Levels 1 to 3 store a
                // bonus of 110, 120 or 130 in params[3]; any other variant or level gives none.
                switch (killCount) {
                    case 0:
                        kind = Game.getItemLevel(25);
                        break;
                    case 1:
                        kind = Game.getItemLevel(26);
                        break;
                }
                int level = kind;
                int bonus = 0;
                switch (level) {
                    case 1:
                        bonus = 110;
                        break;
                    case 2:
                        bonus = 120;
                        break;
                    case 3:
                        bonus = 130;
                        break;
                }
                // deathCount only carries the bonus across these lines and is 0 again when the
                // block ends.
                deathCount = bonus;
                if (bonus > 0) {
                    created.params[3] = deathCount;
                    deathCount = 0;
                }
            }
        }
        // A null owner falls back to the player, whose 1024 and 512 flags are then copied.
        if (owner == null) {
            owner = Game.player;
        }
        if (created != null) {
            created.setFlag(2048);
            if (owner.hasFlag(1024)) {
                created.setFlag(1024);
            }
            if (owner.hasFlag(512)) {
                created.setFlag(512);
            }
        }
        Game.setFocus(focusId);
        if (keep && focusId < 0) {
            Game.pendingTarget = -1;
            Game.resetSelection();
        }
        if (shake) {
            Game.shakeScreen(2, 4, 16);
        }
    }

    private void onDefeated(boolean visible) {
        if (visible) {
            // 1536 is 1024 + 512, the same two owner bits that spawnEffect copies.
            LevelMap created;
            (created = Game.spawn(getCenterX(3), getCenterY(3), 35, 2)).setFlag(flags & 1536);
            Game.clearHits();
            Game.shakeScreen(3, 3, 16);
            // params[4] is cleared to -1 when transferTo accepts it. The visible path does this only
            // for sprite 4. destroy() runs last in both paths.
            if (getSpriteId() == 4 && transferTo(params[4], false)) {
                params[4] = -1;
            }
        } else {
            spawnBurst(posX, posY, -1, true, true, false, 2);
            if (transferTo(params[4], false)) {
                params[4] = -1;
            }
        }
        destroy();
    }

    private void updateType19() {
        // Within case 14, "break behavior" skips the defeat below. A plain break leaves only the
        // inner switch and ends in onDefeated(true).
        behavior:
        switch (params[0]) {
            case 14: {
                LevelMap self = this;
                switch (getSpriteId()) {
                    case 2:
                    case 12:
                        if (self.overlapsRect(3)) {
                            for (int i = 0; i < Game.objectCount; i++) {
                                LevelMap entity;
                                // Entities of kinds 8, 9, 16, 20 and 21 never trigger this.
                                // onDefeated(false) runs once for each other overlapping entity.
                                if ((entity = Game.objects[i]) != null && entity.params[0] != 8 && entity.params[0] != 9 && entity.params[0] != 20 &&
                                        entity.params[0] != 21 && entity.params[0] != 16 && Game.inArea(entity, self.bounds)) {
                                    self.onDefeated(false);
                                    // Kinds 25, 1, 6 and 7 keep their state; every other hit
                                    // entity is set to state 2.
                                    if (entity.params[0] != 25 && entity.params[0] != 1 && entity.params[0] != 6 && entity.params[0] != 7) {
                                        entity.state = 2;
                                    }
                                }
                            }
                        }
                        break behavior;
                    case 4:
                        // altBounds is built on first use.
                        if (self.altBounds == null) {
                            self.updateBounds(0);
                        }
                        if (self.overlapsRect(3) && Game.intersects(Game.player.bounds2, self.altBounds)) {
                            break;
                        }
                        break behavior;
                    case 7:
                    case 8:
                        // The object stands on the curve through params[6] to [11] as far along
                        // as its animation is: frame 3 of 6 puts it halfway.
                        GameCanvas.evalCurve(Game.mapToScreenX(self.params[6]), Game.mapToScreenY(self.params[7]), Game.mapToScreenX(self.params[8]),
                                Game.mapToScreenY(self.params[9]), Game.mapToScreenX(self.params[10]), Game.mapToScreenY(self.params[11]),
                                self.getSpriteIndex() * GameCanvas.ONE / self.getFrameCount());
                        self.screenX = GameCanvas.curveX;
                        self.screenY = GameCanvas.curveY;
                        self.restoreOffset();
                        // Defeat needs an overlap and either the player inside altBounds or a
                        // finished animation.
                        if (self.overlapsRect(3)) {
                            if (self.altBounds == null) {
                                self.updateBounds(0);
                            }
                            if (Game.intersects(Game.player.bounds2, self.altBounds)) {
                                break;
                            }
                            if (self.mainSprite.isFinished()) {
                                break;
                            }
                        }
                        break behavior;
                    case 9: {
                        // Sprites 9 and 10 switch to tiles 10 and 12 when their animation ends,
                        // then return without defeat.
                        if (self.mainSprite.isFinished()) {
                            self.playAnim(10, 1);
                            return;
                        }
                        break behavior;
                    }
                    case 10: {
                        if (self.mainSprite.isFinished()) {
                            self.playAnim(12, -1);
                            return;
                        }
                        break behavior;
                    }
                    default:
                        break behavior;
                }
                // reached only from the cases that break out of the inner switch
                self.onDefeated(true);
                break;
            }
        }
    }

    private boolean isBlockedPair() {
        // Direction 1 always counts as blocked. Otherwise this object and the type-20 object whose
        // team equals params[6] must both be in state 1, 2 or 3. A missing link counts as
        // satisfied.
        if (isDirOne()) {
            return true;
        }
        boolean first = state == 2 || state == 3 || state == 1;
        LevelMap linked;
        boolean second;
        if ((linked = findByTarget(params[6])) != null) {
            second = linked.state == 2 || linked.state == 3 || linked.state == 1;
        } else {
            second = true;
        }
        if (first && second) {
            return true;
        }
        return false;
    }

    private boolean nearPlayerH() {
        int dx = GameCanvas.abs(GameCanvas.fromFixed(posX - Game.player.posX));
        int dy = GameCanvas.abs(GameCanvas.fromFixed(posY - Game.player.posY));
        PlayerActor player;
        boolean inRange = (player = Game.player).hasFlag(512);
        // Headings 0 and 4 use a band under 120 high and 400 wide, and headings 2 and 6 the same
        // band turned. Other headings need only player flag 512.
        switch (params[1]) {
            case 0:
            case 4:
                inRange = inRange && dy < 120 && dx < 400;
                break;
            case 2:
            case 6:
                inRange = inRange && dx < 120 && dy < 400;
                break;
        }
        return inRange;
    }

    private boolean farFromPlayer() {
        int dx = GameCanvas.abs(GameCanvas.fromFixed(posX - Game.player.posX));
        int dy = GameCanvas.abs(GameCanvas.fromFixed(posY - Game.player.posY));
        PlayerActor player;
        boolean far = !(player = Game.player).hasFlag(512);
        // The 200 limit is wider than the 120 in nearPlayerH, so an offset between 120 and 200
        // across the band is neither near nor far. Without flag 512 the player always counts as
        // far, and for other headings only then.
        switch (params[1]) {
            case 0:
            case 4:
                far = far || dy > 200 || dx > 400;
                break;
            case 2:
            case 6:
                far = far || dx > 200 || dy > 400;
                break;
        }
        return far;
    }

    private static LevelMap findByTarget(int team) {
        for (int i = 0; i < Game.objectCount; i++) {
            LevelMap entry;
            // Returns the first type-20 object with this team in list order, or null.
            if ((entry = Game.objects[i]) != null && entry.type == 20 && entry.team == team) {
                return entry;
            }
        }
        return null;
    }

    private boolean isDirZero() {
        if (params[3] == 0) {
            return true;
        }
        return false;
    }

    private boolean isDirOne() {
        if (params[3] == 1) {
            return true;
        }
        return false;
    }

    private boolean isDirTwo() {
        if (params[3] == 2) {
            return true;
        }
        return false;
    }

    private void checkAdjacent() {
        // altBounds must be refreshed first. A blank box means no contact this tick.
        updateBounds(0);
        if (Game.isEmptyRect(altBounds)) {
            return;
        }
        // Direction 1 does nothing while the player is in a helper state, including the companion
        // and object checks.
        if (isDirOne() && Game.player.isJumpState()) {
            return;
        }
        Game.player.updateBounds(0);
        if (isSameLayer(this, Game.player) && Game.intersects(altBounds, Game.player.altBounds)) {
            // Direction 2 interacts with 1000 and 23, other directions with 9999 and 17. The
            // player gets flag 16 only when not invulnerable and its params[3] is 0 or less.
            if (isDirTwo()) {
                interact(Game.player, 1000, 23, 0, 0, -1);
            } else {
                interact(Game.player, 9999, 17, 0, 0, -1);
            }
            if (!Game.godMode && Game.player.params[3] <= 0) {
                Game.player.setFlag(16);
            }
        }
        if (Game.companion != null) {
            Game.companion.updateBounds(1);
            if (isSameLayer(this, Game.companion) && Game.intersects(altBounds, Game.companion.bounds2)) {
                Game.companion.takeDamage(9999, 17, -1);
                Game.companion.setFlag(16);
            }
        }
        for (int i = 0; i < Game.objectCount; i++) {
            LevelMap obj;
            // This object is never tested against itself.
            if ((obj = Game.objects[i]) != null && obj != this && (isMobileType(obj.type) || obj.type == 19)) {
                if (!isDepleted(obj)) {
                    obj.updateBounds(0);
                    if (!Game.isEmptyRect(obj.altBounds) && Game.intersects(altBounds, obj.altBounds) && isSameLayer(this, obj)) {
                        // A type-19 object with params 57 and 45 takes a fifth of params[9] from
                        // params[8] and sets params[10] to 32. With params[9] at 100 each hit
                        // takes 20. Below 5 integer division takes nothing.
                        if (obj.type == 19 && obj.params[0] == 57 &&
                                obj.params[1] == 45) {
                            params[8] -= params[9] / 5;
                            params[10] = 32;
                            // At 0 or below, states 1 and 2 set params[5] to 2 and state 3 enters
                            // phase 7. Either way the object is removed and a mode-2 burst spawns.
                            if (params[8] <= 0) {
                                if (state == 1 || state == 2) {
                                    params[5] = 2;
                                } else if (state == 3) {
                                    changeState20(7);
                                }
                            }
                            obj.destroy();
                            spawnBurst(posX, posY, -1, true, true, false, 2);
                        } else {
                            interact(obj, 9999, 17, 0, 0, -1);
                            obj.setFlag(16);
                        }
                    }
                }
            }
        }
    }

    /**
     * Direction 2 handles only headings 1, 3, 5 and 7. Of these, 3 and 5 use tile + 1, 5 and 7 are
     * flipped, and any other heading leaves the tile unchanged. For other directions, heading 4
     * always uses tile + 1, and headings 2 and 6 use it only while params[6] is above 0.
     */
    private void moveForward(int tile, int variant) {
        if (isDirTwo()) {
            switch (params[1]) {
                case 1:
                    playAnim(tile, 1);
                    break;
                case 3:
                    playAnim(tile + 1, 1);
                    break;
                case 5:
                    playAnim(tile + 1, 1);
                    setFlipped(true);
                    break;
                case 7:
                    playAnim(tile, 1);
                    setFlipped(true);
                    break;
            }
        } else if (params[1] == 4 ||
                    params[1] == 6 && params[6] > 0 ||
                    params[1] == 2 && params[6] > 0) {
            playAnim(tile + 1, 1);
        } else {
            playAnim(tile, 1);
        }
    }
    /**
     * Starts the animation for the new state, then records the old state in prevState before
     * overwriting it. Callers that pass the current state restart its animation.
     */
    private void changeState20(int newState) {
        switch (newState) {
            case 1:
                moveForward(0, 1);
                break;
            case 2:
                moveForward(2, 1);
                break;
            case 3:
                moveForward(4, 1);
                break;
            case 4:
                if (posX > Game.player.posX) {
                    setFlipped(true);
                } else {
                    setFlipped(false);
                }
                playAnim(8, 1);
                break;
            case 5:
                playAnim(7, -1);
                break;
            case 6:
                playAnim(7, -1);
                break;
            case 7:
                playAnim(4, 1);
                break;
            case 8:
                playAnim(6, 1);
                break;
            case 9:
                playAnim(19, -1);
                break;
            case 10:
                playAnim(10, 1);
                break;
            case 11:
                playAnim(11, 1);
                break;
            case 12:
                playAnim(19, -1);
                break;
            case 13:
                playAnim(25, 1);
                break;
        }
        prevState = this.state;
        this.state = newState;
    }

    /**
     * Per-tick update. It is skipped entirely while isInert() or updateScript() is true. The
     * countdowns and the off-screen distance below are updated before the state switch.
     */
    private void think() {
        if (!isInert() && !updateScript()) {
            highlightPreview();
            saveOffset();
            int result;
            int viewportEdgeDist;
            int cachedBit = -1;
            // Distance beyond the screen edge in the facing direction; the smallest one per edge is kept.
            switch (params[1]) {
                case 0:
                    if (screenX < 0 || screenX > 240) {
                        result = -1;
                        viewportEdgeDist = result;
                        break;
                    }
                    result = screenY - 320;
                    viewportEdgeDist = result;
                    // A stored minimum of 0 counts as unset. The first distance always replaces
                    // it, and after that only a smaller one does.
                    if (Game.bottomEdgeDist == 0 || Game.bottomEdgeDist > result) {
                        Game.bottomEdgeDist = viewportEdgeDist;
                        break;
                    }
                    break;
                case 2:
                    if (screenY < 0 || screenY > 320) {
                        result = -1;
                        viewportEdgeDist = result;
                        break;
                    }
                    result = 0 - screenX;
                    viewportEdgeDist = result;
                    if (Game.leftEdgeDist == 0 || Game.leftEdgeDist > result) {
                        Game.leftEdgeDist = viewportEdgeDist;
                        break;
                    }
                    break;
                case 4:
                    if (screenX < 0 || screenX > 240) {
                        result = -1;
                        viewportEdgeDist = result;
                        break;
                    }
                    result = 0 - screenY;
                    viewportEdgeDist = result;
                    if (Game.topEdgeDist == 0 || Game.topEdgeDist > result) {
                        Game.topEdgeDist = viewportEdgeDist;
                        break;
                    }
                    break;
                case 6:
                    if (screenY < 0 || screenY > 320) {
                        result = -1;
                        viewportEdgeDist = result;
                        break;
                    }
                    result = screenX - 240;
                    viewportEdgeDist = result;
                    if (Game.rightEdgeDist == 0 || Game.rightEdgeDist > result) {
                        Game.rightEdgeDist = viewportEdgeDist;
                        break;
                    }
                    break;
                default:
                    viewportEdgeDist = -1;
                    result = viewportEdgeDist;
                    break;
            }

            switch (params[1]) {
                case 0:
                    cachedBit = 1;
                    break;
                case 2:
                    cachedBit = 4;
                    break;
                case 4:
                    cachedBit = 16;
                    break;
                case 6:
                    cachedBit = 64;
                    break;
            }

            // cachedBit is 1 << params[1] (direction 0 gives 1, 2 gives 4, 4 gives 16, 6 gives
            // 64). Other directions leave it at -1, but their result is also -1, so this block
            // never uses it.
            if (result > 0) {
                // The bit is ORed in only when the mask is non-zero and anyFlag does not report
                // the bit. Otherwise the mask is replaced by this bit alone, which drops any other
                // directions already recorded.
                if (Game.pendingMoves != 0 && !anyFlag(Game.pendingMoves, cachedBit)) {
                    Game.pendingMoves |= cachedBit;
                } else {
                    Game.pendingMoves = cachedBit;
                }
            }

            // The timers params[4], params[7] and params[10] count down by one per tick and stop
            // at 0.
            if (params[4] > 0) {
                params[4]--;
            }

            if (params[7] > 0) {
                params[7]--;
            }

            if (params[10] > 0) {
                params[10]--;
            }

            switch (state) {
                case 0: {
                    if (nearPlayerH()) {
                        posX = Game.player.posX;
                        posY = Game.player.posY - 12800;
                        changeState20(10);
                    } else if (farFromPlayer()) {
                        changeState20(13);
                    } else {
                        changeState20(1);
                    }
                    // params[2] is set to -1 after the animator is built, so the animator is
                    // created only once per actor.
                    if (params[2] > 0) {
                        script = new Animator();
                        script.setSource(Animator.load(params[2]));
                        script.start();
                        params[2] = -1;
                        updateScript();
                    }
                    break;
                }
                case 1: {
                    checkAdjacent();
                    if (mainSprite.isFinished()) {
                        if (!farFromPlayer()) {
                            // params[6] == 0 means nothing has been spawned yet. After a spawn it
                            // is set to -1, so later cycles take the else branch and wake the
                            // linked actor instead.
                            if (params[6] == 0) {
                                short[] data;
                                (data = new short[10])[0] = 20;
                                data[1] = -1;
                                data[2] = (short) GameCanvas.toFixed(0);
                                data[3] = (short) GameCanvas.toFixed(0);
                                data[4] = 0;
                                data[8] = 0;
                                data[6] = 20;
                                data[5] = 0;
                                data[9] = 0;
                                data[7] = (short) params[1];
                                LevelMap spawned = create(20, data);
                                if (spawned != null) {
                                    spawnCount++;
                                    // The spawned actor stores this actor's team in its params[6].
                                    spawned.params[6] = team;
                                    spawned.setFlag(4);
                                    params[6] = -1;
                                    int spawnX = 0;
                                    int spawnY = 0;
                                    switch (params[1]) {
                                        case 0:
                                            spawned.setFlipped(true);
                                            spawnY = posY - 31488;
                                            spawnX = posX + 17664;
                                            break;
                                        case 2:
                                            spawned.setFlipped(false);
                                            // The spawn offsets are half a movement step (35328 =
                                            // 70656 / 2, 31488 = 62976 / 2), so the spawned actor
                                            // starts halfway toward this actor's next position.
                                            spawnX = posX + 35328;
                                            spawnY = posY - 20992;
                                            break;
                                        case 4:
                                            spawned.setFlipped(true);
                                            spawnY = posY + 31488;
                                            spawnX = posX + 17664;
                                            break;
                                        case 6:
                                            spawned.setFlipped(false);
                                            spawnX = posX - 35328;
                                            spawnY = posY - 20992;
                                            break;
                                    }
                                    spawned.posX = spawnX;
                                    spawned.posY = spawnY;
                                    // If the spawn point is obstructed, params[5] = 1 makes this
                                    // actor park in state 9 at the end of its next cycle.
                                    if (spawned.isObstructed()) {
                                        params[5] = 1;
                                        spawned.changeState20(8);
                                    } else {
                                        spawned.changeState20(1);
                                    }
                                }
                            } else {
                                LevelMap linked;
                                if ((linked = findByTarget(params[6])) != null && linked.state == 9) {
                                    linked.changeState20(1);
                                }
                            }
                        }
                        changeState20(2);
                    }
                    break;
                }
                case 2: {
                    checkAdjacent();
                    if (mainSprite.isFinished()) {
                        changeState20(3);
                    }
                    break;
                }
                case 3: {
                    checkAdjacent();
                    if (mainSprite.isFinished()) {
                        if (farFromPlayer()) {
                            if (params[5] == 2) {
                                destroy();
                                spawnCount--;
                                break;
                            }
                            changeState20(9);
                            break;
                        }
                        switch (params[1]) {
                            case 0:
                                // Each completed cycle moves a full step: 62976 vertically for
                                // directions 0 and 4, 70656 horizontally for directions 2 and 6.
                                posY -= 62976;
                                break;
                            case 2:
                                posX += 70656;
                                break;
                            case 4:
                                posY += 62976;
                                break;
                            case 6:
                                posX -= 70656;
                                break;
                        }
                        // params[5] selects how the cycle ends: 1 parks in state 9, and 2 removes
                        // the actor and releases its spawnCount slot.
                        if (params[5] == 1) {
                            changeState20(9);
                            break;
                        }
                        if (params[5] == 2) {
                            destroy();
                            spawnCount--;
                            break;
                        }
                        if (isObstructed()) {
                            LevelMap linked;
                            if ((linked = findByTarget(params[6])) != null) {
                                linked.params[5] = 1;
                            }
                            changeState20(8);
                            break;
                        }
                        changeState20(1);
                    }
                    break;
                }
                case 4: {
                    updateBounds(2);
                    LevelMap shot;
                    if (getSpriteIndex() == 6 && (shot = Game.spawnProjectile(7, angleToTarget(), bounds3[0], bounds3[1], getSortDepth(), posX, posY, false, 0, flags | 0x200, Game.player)) != null) {
                        shot.follower = this;
                    }
                    if (mainSprite.isFinished()) {
                        // With params[4] at 32, state 6 waits 32 ticks of the per-tick countdown
                        // before firing again through state 5.
                        params[4] = 32;
                        changeState20(6);
                    }
                    break;
                }
                case 5: {
                    if (lostTarget()) {
                        changeState20(1);
                        break;
                    }
                    changeState20(4);
                    break;
                }
                case 6: {
                    if (lostTarget()) {
                        changeState20(1);
                        break;
                    }
                    if (params[4] <= 0) {
                        changeState20(5);
                    }
                    break;
                }
                case 7: {
                    if (mainSprite.isFinished()) {
                        destroy();
                        if (wasCounted()) {
                            spawnCount--;
                        }
                    }
                    break;
                }
                case 8: {
                    if (mainSprite.isFinished()) {
                        changeState20(4);
                    }
                    break;
                }
                case 9: {
                    // Only a parked actor that sees spawnCount at 0 resumes, and it raises the
                    // count at once. This lets one parked actor restart per zero crossing, not all
                    // of them in the same tick.
                    if (!farFromPlayer() && spawnCount == 0) {
                        spawnCount++;
                        changeState20(1);
                    }
                    break;
                }
                case 10: {
                    // Motion starts only from frame 7 of the drop animation.
                    if (getSpriteIndex() >= 7) {
                        checkAdjacent();
                    }
                    if (mainSprite.isFinished()) {
                        changeState20(11);
                    }
                    break;
                }
                case 11: {
                    if (mainSprite.isFinished()) {
                        // params[5] == 3 ends the loop after one drop. Any other value repeats the
                        // placement above the player through state 12.
                        params[7] = 10;
                        if (params[5] == 3) {
                            destroy();
                            break;
                        }
                        changeState20(12);
                    }
                    break;
                }
                case 12: {
                    posX = Game.player.posX;
                    posY = Game.player.posY - 12800;
                    changeState20(10);
                    break;
                }
                case 13: {
                    if (showPreview(51, posX, posY - 5120)) {
                        commitPreview();
                    }
                    Game.shakeScreen(8, 8, 4);
                    if (mainSprite.isFinished()) {
                        changeState20(1);
                    }
                    break;
                }
            }
            // These run on every active tick after the state switch, including ticks where the
            // branch called destroy().
            updateBounds(0);
            Game.clearArray(altBounds);
            checkAdjacent();
        }
    }

    private void attackTarget() {
        if (isSameLayer(this, Game.player) && Game.containsPoint(Game.player.posX, Game.player.posY, bounds)) {
            // 1 << params[6] uses only the low five bits of params[6], so values of 32 or more
            // wrap back to 0–31.
            int neargameHint = Game.mapKey(1 << params[6]);
            placeAt(params[6] + 111, Game.player.posX + Game.player.dx, Game.player.bounds[1] + Game.player.dy);
            if (child != null) {
                child.setFlag(0x2000);
            }
            // Each key press toggles the sprite between tile params[0] and tile params[1].
            if (Game.isKeyDown(neargameHint)) {
                if (getSpriteId() == params[0]) {
                    playAnim(params[1], -1);
                } else {
                    playAnim(params[0], -1);
                }
                if (params[7] > 0) {
                    script = new Animator();
                    script.setSource(Animator.load(params[7]));
                    script.start();
                    updateScript();
                }
                Game.clearKeys();
                Game.playSound(10);
            }
        } else {
            highlightPreview();
        }
    }

    public static boolean isInMode() {
        return charging == 1;
    }

    public static void resetAlarm() {
        alarm = 0;
    }

    private static boolean isAlarmRaised() {
        return alarm > 0;
    }

    public static void clearAlarm() {
        if (isAlarmRaised() && alarm < 0) {
            alarm = 0;
        }
    }

    /**
     * Builds the 15-slot spawn record for a kind-12 unit at the given position. slot 9 holds a
     * random direction, slot 10 the team, and slots 11–12 depend on the team.
     */
    public static LevelMap createUnit12(int x, int y, int team) {
        short[] data;
        (data = new short[15])[0] = 12;
        data[1] = -1;
        data[2] = (short) GameCanvas.toFixed(x);
        data[3] = (short) GameCanvas.toFixed(y);
        data[4] = 0;
        data[5] = 0;
        data[6] = 20;
        data[7] = 0;
        data[8] = 1000;
        data[9] = (short) Game.randomInt(0, 7);
        data[10] = (short) team;
        // This condition is the same as team != 1. Only team 1 gets 32 and 48 in slots 11 and 12;
        // every other team, including 0, gets 64 and 32.
        if (team == 0 || team != 1) {
            data[11] = 64;
            data[12] = 32;
        } else {
            data[11] = 32;
            data[12] = 48;
        }
        data[13] = -1;
        data[14] = 1;
        return create(12, data);
    }

    private boolean isRank1() {
        return params[3] == 1;
    }

    private boolean isRank2() {
        return params[3] == 2;
    }

    private boolean isRank3() {
        return params[3] == 3;
    }

    private boolean hasFlag1() {
        return anyFlag(params[9], 1);
    }

    private boolean hasFlag2() {
        return anyFlag(params[9], 2);
    }

    private boolean hasFlag4() {
        return anyFlag(params[9], 4);
    }

    private void playIdleAnim() {
        switch (params[3]) {
            case 0:
                startAnim(5, -1, 0);
                break;
            case 1:
                startAnim(16, -1, 0);
                break;
            case 2:
                startAnim(23, -1, 0);
                break;
            case 3:
                startAnim(26, -1, 0);
                break;
        }
    }

    private void startAnim(int state, int anim, int startFrame) {
        playAnim(stepAnimation(state, 0, params[2]), -1);
    }

    /**
     * The actor must be ready, lack flag 0x40, be outside states 0 and 4, and have bits 2 and 4
     * set in params[9].
     */
    public final boolean canAttack() {
        return isActivated() && !hasFlag(0x40) && state != 0 && state != 4 && hasFlag2() && hasFlag4();
    }

    /**
     * params[0] is hit points. Reaching 0 or less always switches to mode 4. Otherwise only damage
     * types 0 and 3 provoke a counterattack on the player, and only if the actor is not already in
     * mode 2 or 3.
     */
    public final void takeDamage12(int dmg, int type) {
        params[0] -= dmg;
        if (params[0] <= 0) {
            changeMode(4);
        } else if (hasFlag2() && state != 2 && state != 3 && (type == 0 || type == 3)) {
            aimTarget = Game.player;
            changeMode(2);
        }
    }

    /**
     * Modes 2 and 3 load their countdowns: params[4] from params[5] for the attack, and params[6]
     * from params[7] for the rest that follows.
     */
    public final void changeMode(int mode) {
        switch (mode) {
            case 1:
                playIdleAnim();
                aimTarget = null;
                break;
            case 2:
                switch (params[3]) {
                    case 0:
                        startAnim(0, -1, 0);
                        break;
                    case 1:
                        startAnim(11, -1, 0);
                        break;
                    case 2:
                        startAnim(22, -1, 0);
                        break;
                    case 3:
                        startAnim(25, -1, 0);
                        break;
                }
                params[4] = params[5];
                break;
            case 3:
                playIdleAnim();
                params[6] = params[7];
                break;
            case 4:
                switch (params[3]) {
                    case 0:
                        playAnim(10, 1);
                        break;
                    case 1:
                        playAnim(21, 1);
                        break;
                    case 2:
                        playAnim(24, 1);
                        break;
                    case 3:
                        playAnim(27, 1);
                        break;
                }
                break;
        }
        prevState = this.state;
        this.state = mode;
    }

    private void runBehavior() {
        if (canAttack()) {
            tryClaimObject();
        }
        switch (state) {
            case 0: {
                if (isRank2()) {
                    bodySprite = ensureSprite(Game.spriteSheets[34], bodySprite, 6, -1);
                } else if (isRank3()) {
                    bodySprite = ensureSprite(Game.spriteSheets[13], bodySprite, 1, -1);
                }
                changeMode(1);
                return;
            }
            case 1: {
                // The detection radius is 140, or 100 for ranks 2 and 3. The scan lowers it to
                // each closer distance, so aimTarget ends up as the nearest live mobile unit.
                int neargameHint = 140;

                if (isRank2() || isRank3()) {
                    neargameHint = 100;
                }
                if (hasFlag1()) {
                    for(int j = 0; j < Game.objectCount; j++) {
                        LevelMap otherUnit;
                        if (isMobileType((otherUnit = Game.objects[j]).type) && !isDepleted(otherUnit)) {
                            int dist = Game.distance(this, otherUnit);
                            if (dist < neargameHint) {
                                neargameHint = dist;
                                aimTarget = otherUnit;
                            }
                        }
                    }
                    if (aimTarget != null) {
                        changeMode(2);
                    }
                } else if (Game.distance(this, Game.player) <= neargameHint) {
                    aimTarget = Game.player;
                    changeMode(2);
                }
                return;
            }
            case 2: {
                int neargameHint = 140;
                if (isRank2() || isRank3()) {
                    neargameHint = 100;
                }
                // When the attack countdown drops below zero, the actor rests in mode 3 and then
                // returns to mode 1.
                if (--params[4] < 0) {
                    changeMode(3);
                    return;
                }
                if (aimTarget == null || isDepleted(aimTarget) || aimTarget == Game.player && !overlapsRect(0) || aimTarget != Game.player && Game.distance(this, aimTarget) > neargameHint) {
                    changeMode(1);
                    return;
                }
                // Ranks other than 0 and 1 never fire. With bit 1 set, they redirect nearby units
                // (rank 3) or interact with them (rank 2) within 100.
                if (params[3] != 0 && !isRank1()) {
                    if (hasFlag1()) {
                        for(int j = 0; j < Game.objectCount; j++) {
                            LevelMap otherUnit;
                            if (isMobileType((otherUnit = Game.objects[j]).type) && !isDepleted(otherUnit) && Game.distance(this, otherUnit) < 100) {
                                if (isRank3()) {
                                    otherUnit.target = this;
                                } else if (isRank2()) {
                                    interact(otherUnit, 30, 21, 0, 0, -1);
                                }
                            }
                        }
                    }
                    return;
                }
                if (aimTarget != null) {
                    int dir = quadrantOf(aimTarget.posX - posX, aimTarget.posY - posY);
                    if (params[2] != dir) {
                        params[2] = dir;
                        // A new facing direction re-enters the current mode to restart the
                        // directional animation. In mode 2 this also reloads params[4] from
                        // params[5], so each turn restarts the attack timer.
                        changeMode(state);
                    }
                }
                updateBounds(2);
                if (!Game.isBlocked(bounds3)) {
                    int dir = angleToTarget();
                    // Rank 1 fires kind 5 at the player and kind 4 at units. Other firing ranks
                    // use kinds 16 and 13.
                    if (aimTarget == Game.player) {
                        if (isRank1()) {
                            Game.spawnProjectile(5, dir, bounds3[0], bounds3[1], getSortDepth(), posX, posY, false, 0, flags, aimTarget);
                        } else {
                            Game.spawnProjectile(16, dir, bounds3[0], bounds3[1], getSortDepth(), posX, posY, false, 0, flags, aimTarget);
                        }
                    } else if (isRank1()) {
                        Game.spawnProjectile(4, dir, bounds3[0], bounds3[1], getSortDepth(), posX, posY, false, 0, flags, aimTarget);
                    } else {
                        Game.spawnProjectile(13, dir, bounds3[0], bounds3[1], getSortDepth(), posX, posY, false, 0, flags, aimTarget);
                    }
                }
                return;
            }
            case 3: {
                if (--params[6] < 0) {
                    changeMode(1);
                }
                return;
            }
            case 4: {
                // The transfer is retried every tick until it succeeds, and then params[8] is set
                // to -1 so it happens only once.
                if (params[8] > 0 && transferTo(params[8], true)) {
                    params[8] = -1;
                }
                return;
            }
        }
    }

    private void walkTowardTarget() {
        // While the sprite is in another animation state, a negative frame index is moved to the
        // last frame and nothing else runs this tick.
        if (params[1] != mainSprite.getAnimation()) {
            if (mainSprite.getFrame() >= 0) {
                return;
            } else {
                mainSprite.setFrame(mainSprite.getFrameCount() - 1);
                return;
            }
        }
        highlightPreview();
        updateBounds(1);
        if (Game.containsPoint(Game.player.posX, Game.player.posY, bounds2)) {
            Game.player.attachTo(this, true);
            // The marker node for params[8] is looked up once and cached.
            if (routeNode == null) {
                routeNode = findNode(params[8]);
            }
            // Holding the key charges params[10] until it reaches the threshold.
            if (params[10] == 0 && Game.isKeyDown(0x4020)) {
                params[10] += GameCanvas.frameStep;
            }
            if (Game.isKeyPressed(0x4020) && params[10] > 0) {
                params[10] += GameCanvas.frameStep;
                if (showPreview(152, routeNode.x, routeNode.y)) {
                    commitPreview();
                }
                // The charge threshold is params[11] when positive, else 10000. Reaching it
                // detaches the player and transfers to params[7]. params[9] == 1 also adds a kill.
                int tp = 10000;
                if (params[11] > 0) {
                    tp = params[11];
                }
                if (params[10] >= tp) {
                    params[10] = 10000;
                    mainSprite.play(params[2], 1);
                    highlightPreview();
                    Game.player.attachTo(this, false);
                    Game.clearKeys();
                    transferTo(params[7], false);
                    if(params[9] == 1) {
                        Game.kills++;
                    }
                    Game.playSound(10);
                }
            } else {
                // Without the key, the charge drains by frameStep per tick and is clamped at 0.
                params[10] -= GameCanvas.frameStep;
                if (params[10] < 0) {
                    params[10] = 0;
                }
                if (showPreview(152, routeNode.x, routeNode.y)) {
                    commitPreview();
                    if (child != null) {
                        child.setFlag(0x2000);
                    }
                }
            }
        } else if (Game.player.attachedTo == this) {
            params[10] = 0;
            Game.player.attachTo(this, false);
        }
        return;
    }

    /**
     * Sets the state without changeState, so no animation starts and prevState keeps its old
     * value.
     */
    public final void setStateDirect(int s) {
        this.state = s;
    }

	/**
	 * Follows the player's locked target. State 0 places this unit on the target, and state 1
	 * keeps it there each tick. Flag 16 stays set only while tracking is active. A target carrying
	 * flag 65536 drops the player's lock before anything else runs.
	 */
	private void updateType37() {
		LevelMap unit = this;
		unit.aimTarget = Game.player.hostTarget;
		if (unit.aimTarget != null && unit.aimTarget.hasFlag(65536)) {
			Game.player.hostTarget = null;
			return;
		}
		unit.setFlag(16);
		// Tracking pauses while a paused dialog is showing, when there is no target, or while the
		// player is in state 14 or 15.
		if ((Game.dialog != null && Game.dialog.isShowing() && Game.paused)
				|| unit.aimTarget == null || Game.player.state == 14
				|| Game.player.state == 15) {
			unit.clearFlag(16);
			return;
		}
		switch (unit.state) {
		case 0:
			unit.aimTarget = Game.player.hostTarget;
			if (unit.aimTarget != null) {
				if (unit.mainSprite == null) {
					unit.mainSprite = new Sprite(Game.spriteSheets[9], 0, 0);
				}
				if (canBuildType(unit.aimTarget.type)) {
					unit.playAnim(3, -1);
					unit.params[0] = 0;
					if (unit.aimTarget != null) {
						unit.posX = unit.aimTarget.posX;
						unit.posY = unit.aimTarget.posY;
						boolean z = false;
						if (unit.aimTarget.type == 1
								&& (unit.aimTarget.state == 24 || unit.aimTarget.state == 25)) {
							z = true;
						}
						if (unit.aimTarget.computePath(z) != null) {
							// The slot table is widths, except when the player has flag 512 and
							// the target lacks it; then it is heights. The same choice is repeated
							// in state 1 and must stay in step.
							int[] dirs = GameTables.widths;
							if ((Game.player.hasFlag(512))
									&& !(unit.aimTarget
											.hasFlag(512))) {
								dirs = GameTables.heights;
							}
							int[] xy = unit.lookupPath(dirs[unit.params[0]]);
							unit.posX = unit.posX
									+ GameCanvas.toFixed(xy[0]);
							unit.posY = unit.posY
									+ GameCanvas.toFixed(xy[1]);
						}
						// The offset from the target is stored so that state 1 can follow a moving
						// target; for example, unit at 130 and target at 100 gives 30.
						unit.params[1] = unit.posX - unit.aimTarget.posX;
						unit.params[2] = unit.posY - unit.aimTarget.posY;
					}
				} else {
					unit.mainSprite.play(5, 1);
					unit.posX = unit.aimTarget.getCenterX(0);
					unit.posY = unit.aimTarget.getCenterY(0);
				}
				unit.state = 1;
			}
			break;
		case 1:
			PlayerActor player = Game.player;
			if (canBuildType(unit.aimTarget.type)) {
				int[] pointIds = GameTables.widths;
				if ((Game.player.hasFlag(512))
						&& !(unit.aimTarget.hasFlag(512))) {
					pointIds = GameTables.heights;
				}
				// The table can change between ticks, so an index left over from the longer table
				// is wrapped back to 0.
				if (unit.params[0] > pointIds.length - 1) {
					unit.params[0] = 0;
				}
				int dir = pointIds[unit.params[0]];
				player.lastIndex = dir;
				if (dir != 0) {
					Game.randomInt(64, 100);
				}
				LevelMap host = Game.player.hostTarget;
				if (host.hasFlag(65536)) {
					Game.player.hostTarget = null;
				} else {
					unit.posX = host.posX + unit.params[1];
					unit.posY = host.posY + unit.params[2];
					if (Game.player.state != 35
							|| host.state == 5 || host.state == 51) {
						int tx = host.posX;
						int ty = host.posY;
						int[] hostPointIds = GameTables.widths;
						if ((Game.player.hasFlag(512))
								&& !(unit.aimTarget.hasFlag(512))) {
							hostPointIds = GameTables.heights;
						}
						int len = hostPointIds.length;
						boolean t = host.type == 1;
						if (t && (host.state == 24 || host.state == 25)) {
							t = true;
						} else {
							t = false;
						}
						if (host.computePath(t) != null) {
							int[] xy = unit.lookupPath(hostPointIds[unit.params[0]]);
							tx = tx + GameCanvas.toFixed(xy[0]);
							ty = ty + GameCanvas.toFixed(xy[1]);
						}
						// Type 41 targets pass 0x800 to moveDirect; all others pass 0x400.
						int speed = 0x400;
						if (host.type == 41) {
							speed = 0x800;
						}
						boolean canMove = unit.moveDirect(tx, ty, speed);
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
								if (host.type == 41) {
									break;
								}
							} while (!hasBit(hostPointIds[newDir], host.params[0xF]));
							unit.params[0] = newDir;
						}
						unit.params[1] = unit.posX - host.posX;
						unit.params[2] = unit.posY - host.posY;
					}
				}
				// Slot value 0 uses move 4; any other slot uses move 3.
				if (dir == 0) {
					unit.playAnim(4, -1);
				} else {
					unit.playAnim(3, -1);
				}
				
			} else {
				player.lastIndex = 3;
				int anim;
				// Group B in player state 35 steps the sprite id up by one every third tick,
				// capped at 8. Otherwise it steps the id down toward 5 and then holds at 4.
				if (Game.player.isGroupB()) {
					if (Game.player.state == 35) {
						if (GameCanvas.frameCounter % 3 == 0) {
							anim = unit.getSpriteId() + 1;
							if (anim <= 8) {
								unit.playAnim(anim, 1);
							}
						}
					} else if (unit.getSpriteId() <= 5) {
						if (unit.getSpriteId() != 4) {
							unit.playAnim(4, 1);
						}
					} else {
						anim = unit.getSpriteId() - 1;
						if (anim >= 5) {
							unit.playAnim(anim, 1);
						}
					}
				} else {
					if (unit.mainSprite.isFinished()) {
						anim = unit.getSpriteId() + 1;
						// Once the sprite id would pass 8, tracking restarts from state 0.
						if (anim > 8) {
							unit.state = 0;
						} else {
							unit.playAnim(anim, 1);
						}
					}

				}
				unit.posX = unit.aimTarget.getCenterX(0);
				unit.posY = unit.aimTarget.getCenterY(0);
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
			for (int i = 0; i < Game.objectCount; i++) {
				LevelMap ally = Game.objects[i];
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
					if (Game.intersects(unit.altBounds, ally.bounds2)) {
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
		if (unit.isActivated() && !(unit.hasFlag(64))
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
		GameCanvas.angleOf(x, y);
		unit.params[6] -= amount;
		if (kind == 1) {
			unit.updateSprite(3);
		} else {
			// An effect is spawned at a random point inside the bounds, but only for hits with a
			// direction, and never for kinds 8 or 17.
			if (dir >= 0 && kind != 17 && kind != 8) {
				unit.updateBounds(0);
				if (!Game.isOutOfBounds(unit.altBounds)) {
					int rx = Game.randomInt(unit.altBounds[0],
							unit.altBounds[2]);
					int ry = Game.randomInt(unit.altBounds[1],
							unit.altBounds[3]);
					Game.spawn(rx, ry,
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
		LevelMap unit = this;
		if ((unit.params[4] & 256) != 0) {
			return true;
		}
		return false;
	}

	private boolean isEnabled() {
		LevelMap unit = this;
		if ((unit.params[4] & 128) != 0) {
			return true;
		}
		return false;
	}

	private boolean isSelectable() {
		LevelMap unit = this;
		if ((unit.params[4] & 32) != 0) {
			return true;
		}
		return false;
	}

	private boolean canAutoAttack() {
		LevelMap unit = this;
		if (unit.isActivated() && !(unit.hasFlag(64))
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
	private void setState39(int newState) {
		LevelMap unit = this;
		unit.prevState = unit.state;
		unit.state = newState;
		switch (newState) {
		case 0:
			unit.playAnim(unit.params[1], -1);
			break;
		case 1:
			unit.playAnim(unit.params[2], 1);
			break;
		case 2:
			unit.playAnim(unit.params[3], 1);
		}
	}

	private void updateType39() {
		LevelMap unit = this;
		switch (unit.state) {
		case 0:
			unit.highlightPreview();
			if (isSelectable()) {
				unit.updateBounds(0);
				for (int i = 0; i < Game.projectileCount; i++) {
					LevelMap ally = Game.projectiles[i];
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
							if (Game.inArea(ally, unit.altBounds)) {
								// Damage is the kind's damage times params[22] percent: 50 and 40
								// give 20. The ally is marked state 2 so it triggers once, and
								// break limits this to one ally per tick.
								int dmg = getDamageForKind(ally.params[0])
										* ally.params[22] / 100;
								unit.interact(unit, dmg, 0, ally.params[3], ally.params[4], ally.params[0],
										ally.params[23]);
								ally.state = 2;
								break;
							}
						}
					}
				}
			}
			if (unit.mainSprite.isFinished()) {
				if ((Game.holdA() || Game.holdB() || Game.holdC())
						&& (Game.canSelect(unit))
						&& (unit.params[4] & 0x4000) != 0) {
					unit.setState39(0);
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
							unit.playAnim(unit.params[12], 1);
							unit.idleTicks = 1;
						}
						break;
					case 1:
						if (unit.mainSprite.isFinished()) {
							unit.playAnim(unit.params[13], -1);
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
							unit.playAnim(unit.params[14], 1);
							unit.idleTicks = 3;
						}
						int amount = 14;
						if (unit.params[0] == 0x36) {
							amount = 1;
						}
						unit.alertAllies(amount);
						break;
					case 3:
						if (unit.mainSprite.isFinished()) {
							unit.playAnim(unit.params[1], -1);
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
				unit.setState39(1);
				if (unit.mainSprite.getFrame() == 0xe) {
					unit.spawnBurst(unit.posX, unit.posY, -1, true, true,
							false, 2);
				}
			}
			if ((unit.params[4] & 0x40) != 0) {
				unit.updateBounds(0);
				if (Game.containsPoint(Game.player.posX,
						Game.player.posY, unit.altBounds)) {
					Game.player.target = unit;
				}
			}
			if ((unit.params[4] & 0x1000) != 0) {
				unit.updateBounds(0);
				for (int i = 0; i < Game.objectCount; i++) {
					LevelMap target = Game.objects[i];
					if (target != null && target.type == 1) {
						if (Game.containsPoint(target.posX, target.posY,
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
			if (unit.mainSprite.isFinished()) {
				unit.setState39(2);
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
		for (int idx = 0; idx < Game.objectCount; idx++) {
			LevelMap unit = Game.objects[idx];
			if ((isMobileType(unit.type) || unit.type == 39) && !isDepleted(unit)) {
				if (unit.type == 1) {
					unit.handleHit(9999, 17, -1);
				} else if (unit.type == 22) {
					unit.takeDamage(9999, 0);
				} else if (unit.type == 41) {
					unit.handleStrike(9999, 0);
				} else if (unit.type == 39 && unit.isEnabled() && !unit.isInert() && !unit.hasFlag(64)) {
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

	private void queueMoveFacing(int anim, int loops, int facing, int variant) {
		playAnim(stepAnimation(anim, 0, facing), loops);
	}

	// Builds the spawn record for a type-1 unit at the given position.
	public static LevelMap createUnit(int x, int y, int kind) {
		short[] data = new short[23];
		data[0] = 1;
		data[1] = -1;
		// The unscaled position is cast to short and loses anything outside 16 bits. Entry 17
		// keeps its default of 0.
		data[2] = (short) GameCanvas.fromFixed(x);
		data[3] = (short) GameCanvas.fromFixed(y);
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
		data[20] = (short) Game.randomInt(16, 48);
		data[21] = 0;
		data[22] = -1;
		return create(1, data);
	}

	private void queueMoveWithSpeed(int anim, int loops, int layout) {
		LevelMap unit = this;
		unit.playAnim(stepAnimation(anim, layout, unit.params[6]), loops);
	}

	private boolean isInRange(LevelMap target, int i1) {
		int targetDir = GameCanvas.angleOf(
				(target.posX - this.posX),
				(target.posY - this.posY));
		if (i1 == 0) {
			return isFacing(this.params[6],
					targetDir);
		} else {
			return inDirectionRange(this.params[6],
					targetDir);
		}
	}

	public final void moveTo(LevelMap target) {
		if (target == null) {
			return;
		}
		this.updateFacing(target.posX, target.posY);
	}

	private void updateFacing(int x, int y) {
		LevelMap unit = this;
		int quadrant = quadrantOf(x - unit.posX, y - unit.posY);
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
					int dist = Game.distance(unit,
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
				if (!Game.containsPoint(unit.posX, unit.posY,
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
			cooldown = getWaveStat(unit,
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
				|| Game.holdA() || Game.holdB()))
				|| (Game.mapType == 1
						&& (Game.isEndNight() || Game.isLockFlag()))) {
			cooldown /= 2;
		}
		return cooldown;
	}

	void setSpeed(int value) {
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
		LevelMap target = unit.aimTarget;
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
		return unit.isAlarmRaised()
					&& !(unit.isFrozen())
				? (!Game.isSpecialMode()
						&& !Game.isPushMode() ? true : unit
							.isCompatible(unit.posX, unit.posY))
				: Game.distance(target, unit) <= radius
						&& !lineBlocked(unit.posX, unit.posY,
								target.posX, target.posY, 0);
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
		if (unit.hasScript()) {
			return false;
		}
		return unit.isActivated() && !(unit.hasFlag(64))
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
	 * Only the listed map types scan the pool. aimTarget must be non-null whenever one of those is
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
			for (int i = 0; i < LevelMap.itemCount; i++) {
				Particle item = pool[i];
				if (item != null && item.kind == 2
						&& unit.aimTarget.moveTo(unit.aimTarget.posX,
								unit.aimTarget.posY, item.x,
								item.y)) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	public final boolean isStanding() {
		// params[7] selects the posture: 0 standing, 1 walking, 3 retreating, 4 frozen and 5
		// charging. It is read only when the unit is not disabled.
		if (!(isDisabled()) && params[7] == 0) {
			return true;
		}
		return false;
	}

	public final boolean isDisabled() {
		// The unit counts as enabled only when both checks on params[15] pass.
		if (anyFlag(params[15], 0x10) && anyFlag(params[15], 0x20)) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isWalking() {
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

    /**
     * Maps a mode number to the moves, tiles and param resets that start it. Modes with no case
     * here only update state and prevState.
     */
    public final void setMode(int mode) {
        switch(mode) {
            case 9:
                // The object is moved to aimTarget first, and the move is queued afterwards.
                moveTo(this.aimTarget);
                queueMoveWithSpeed(13, 1, 0);
                break;
            case 15:
                queueMoveWithSpeed(38, 1, 0);
                this.params[2] = 0;
                resetAnimFrame();
                break;
            case 12: {
                // The angle runs from this object toward the player. The resulting dx and dy come
                // from cos and sin of that angle, both scaled by 512 before fromFixed, so their
                // size does not depend on the distance.
                int angle = GameCanvas.angleOf(Game.player.posX - this.posX, Game.player.posY - this.posY);
                this.dx = GameCanvas.fromFixed(512 * GameCanvas.cos(angle));
                this.dy = GameCanvas.fromFixed(512 * GameCanvas.sin(angle));
                queueMoveWithSpeed(3, -1, 0);
                resetAnimFrame();
                break;
            }
            case 51:
                this.params[33] = -1;
                this.params[34] = -1;
                queueMoveWithSpeed(317, -1, 0);
                break;
            case 66: {
                int range = this.getAttackRange();
                this.params[36] = -1;
                // Each axis points away from the player. With posX 100, player posX 40 and range
                // 6, dx is 6. When the coordinates are equal the sign is -1.
                this.dx = (this.posX > Game.player.posX ? 1 : -1) * range;
                this.dy = (this.posY > Game.player.posY ? 1 : -1) * range;
                queueMoveWithSpeed(317, -1, 0);
                break;
            }
            case 50:
                moveTo(this.aimTarget);
                queueMoveWithSpeed(312, 1, 0);
                break;
            case 36:
            case 45:
                queueMoveWithSpeed(28, -1, 0);
                break;
            case 1:
            case 3:
                queueMoveWithSpeed(0, -1, 1);
                break;
            case 8:
                queueMoveWithSpeed(0, 1, 1);
                break;
            case 21:
                this.params[23] = 16;
                queueMoveWithSpeed(23, -1, 0);
                break;
            case 5:
                this.params[33] = -1;
                this.params[34] = -1;
                queueMoveWithSpeed(28, -1, 0);
                break;
            case 24:
                queueMoveWithSpeed(88, 1, 0);
                break;
            case 62: {
                int baseAnim = mainSprite.getAnimation();
                int anim;
                // Assumes params[6] is one of the eight directions, 0 to 7. Directions d and 8 - d
                // share one animation: d = 2 and d = 6 both give baseAnim - 2, d = 0 gives
                // baseAnim, and d = 4 gives baseAnim - 4.
                if (this.params[6] >= 5) {
                    anim = baseAnim - 8 + this.params[6];
                } else {
                    anim = baseAnim - this.params[6];
                }
                // turn to the opposite of the eight directions
                this.setSpeed((this.params[6] + 4) % 8);
                queueMoveWithSpeed(anim, -1, 0);
                break;
            }
            case 59:
                queueMoveWithSpeed(209, 1, 0);
                resetAnimFrame();
                break;
            case 10:
                queueMoveWithSpeed(134, 1, 0);
                break;
            case 46:
            case 35:
                queueMoveWithSpeed(128, -1, 0);
                break;
            case 37:
            case 52:
            case 65:
                queueMoveWithSpeed(317, -1, 0);
                break;
            case 11:
                queueMoveWithSpeed(194, 1, 0);
                break;
            case 49:
                queueMoveWithSpeed(307, -1, 1);
                break;
            case 6:
                moveTo(this.aimTarget);
                queueMoveWithSpeed(8, 1, 0);
                break;
            case 48:
                queueMoveWithSpeed(302, 1, 0);
                break;
            case 58:
                queueMoveWithSpeed(199, 1, 0);
                resetAnimFrame();
                break;
            case 16:
                queueMoveWithSpeed(100, 1, 0);
                this.params[2] = 0;
                resetAnimFrame();
                break;
            case 32:
                queueMoveWithSpeed(177, 1, 0);
                resetAnimFrame();
                break;
            case 60:
                this.params[24] = 80;
                queueMoveWithSpeed(204, -1, 0);
                resetAnimFrame();
                break;
            case 28:
                moveTo(this.aimTarget);
                queueMoveWithSpeed(68, 1, 0);
                break;
            case 2:
                // A negative params[0] means there is no tile to set, so this mode then only
                // changes the state.
                if (this.params[0] >= 0) {
                    playAnim(this.params[0], -1);
                }
                break;
            case 7:
                queueMoveWithSpeed(118, 1, 0);
                break;
            case 41:
            case 43:
                playAnim(0, 1);
                break;
            case 25:
                queueMoveWithSpeed(48, 1, 0);
                break;
            case 56:
                this.params[2] = 0;
                playAnim(192, 1);
                resetAnimFrame();
                break;
            case 54:
                this.params[2] = 0;
                queueMoveWithSpeed(327, 1, 0);
                resetAnimFrame();
                // The event fires only after the move is queued and the frame is reset.
                Game.triggerEvent(22);
                break;
            case 18:
                this.params[24] = 80;
                queueMoveWithSpeed(172, -1, 0);
                resetAnimFrame();
                break;
            case 13:
                queueMoveWithSpeed(157, 1, 0);
                resetAnimFrame();
                break;
            case 4:
                queueMoveWithSpeed(3, -1, 0);
                break;
            case 19:
                this.params[24] = 80;
                break;
            case 14:
                queueMoveWithSpeed(167, 1, 0);
                resetAnimFrame();
                break;
            case 61:
                this.params[24] = 80;
                queueMoveWithSpeed(214, -1, 0);
                resetAnimFrame();
                break;
            case 55:
                this.params[2] = 0;
                this.params[24] = 80;
                queueMoveWithSpeed(332, 1, 0);
                resetAnimFrame();
                break;
            case 31:
                queueMoveWithSpeed(73, 1, 0);
                this.params[2] = 0;
                resetAnimFrame();
                break;
            case 64:
                this.params[24] = 80;
                queueMoveWithSpeed(224, -1, 0);
                resetAnimFrame();
                break;
            case 63:
                queueMoveWithSpeed(219, 1, 0);
                resetAnimFrame();
                break;
            case 40:
                playAnim(114, 1);
                break;
            case 30:
                queueMoveWithSpeed(53, -1, 0);
                break;
            case 27:
                queueMoveWithSpeed(63, 1, 0);
                break;
            case 57:
                this.params[2] = 0;
                this.params[24] = 80;
                playAnim(193, 1);
                resetAnimFrame();
                break;
            case 34:
                queueMoveWithSpeed(95, 1, 0);
                this.params[2] = 0;
                resetAnimFrame();
                break;
            case 22:
            case 23:
                queueMoveWithSpeed(33, 1, 0);
                break;
            case 44:
                playAnim(123, -1);
                break;
            case 17:
                this.params[24] = 80;
                queueMoveWithSpeed(162, -1, 0);
                resetAnimFrame();
                break;
            case 33:
                this.params[24] = 80;
                queueMoveWithSpeed(182, -1, 0);
                resetAnimFrame();
                break;
            case 38:
                // The route node is cleared before the tile is set and the frame is reset.
                this.routeNode = null;
                playAnim(112, 1);
                resetAnimFrame();
                break;
            case 20:
                this.params[19] = PlayerActor.stunDuration();
                // 536870912 is 1 << 29. Setting the flag comes before resetMotion, and the radius
                // is then fixed at 2.
                this.setFlag(536870912);
                this.resetMotion();
                this.radius = 2;
                break;
            case 42:
                playAnim(0, -1);
                this.currentNode = null;
                break;
            case 53:
                queueMoveWithSpeed(322, 1, 0);
                break;
            case 39:
                playAnim(113, -1);
                this.currentNode = null;
                break;
            case 26:
                queueMoveWithSpeed(58, -1, 0);
                break;
            case 29:
                // This is the last case and has no break. A case added below it must be preceded
                // by a break here, or this case falls through into it.
                queueMoveWithSpeed(53, 1, 0);
        }

        // The state is only overwritten after the switch, so any call made inside a case still
        // sees the previous mode in state; prevState ends up holding that same value.
        this.prevState = this.state;
        this.state = mode;
    }
   private void updateType1() {
      if(!this.updateScript()) {
         this.aimTarget = Game.findTarget(this);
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
            this.currentNode = node;
            if(this.currentNode != null) {
               this.currentNode.activate();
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
               this.script = new Animator();
               this.script.setSource(Animator.load(this.params[5]));
               this.script.start();
               // Set to -1 so the animation starts only once.
               this.params[5] = -1;
               this.updateScript();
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
            if(this.mainSprite.getAnimation() != this.params[0]) {
               this.playAnim(this.params[0], -1);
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
               this.moveTo(Game.player);
            }

            // params[22] delays the decision below by that many updates.
            if(this.params[22] > 0) {
               --this.params[22];
            } else if(this.isDisabled()) {
               this.setMode(35);
            } else if(!this.isGroundedGroupTwo() && !this.hasRecharge() && !this.isRetreating()) {
               if(this.isCharging()) {
                  this.setMode(50);
               } else if(this.isFrozen()) {
                  Particle frameNode;
                  if((frameNode = this.findNode(this.params[16])) != null && frameNode.kind == 12) {
                     this.currentNode = frameNode;
                     if(this.currentNode != null) {
                        this.currentNode.activate();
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
                  this.dx = (Game.randomBoolean()?1:-1) * step;
                  this.dy = (Game.randomBoolean()?1:-1) * step;
               }

               this.updateFacing(this.posX + this.dx, this.posY + this.dy);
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
            if(this.isInDanger() && (!this.hasClearPath(this.posX, this.posY, this.aimTarget.posX, this.aimTarget.posY) || !this.layersMeet(this, this.aimTarget, true))) {
               if(this.isDisabled()) {
                  this.setMode(46);
               } else if(this.isCharging()) {
                  this.setMode(52);
               } else {
                  this.setMode(45);
               }
            } else if(this.hasRecharge()) {
               // params[33]/params[34] hold a locked destination. Both must be positive to count,
               // and -1 marks none.
               if(this.params[33] > 0 && this.params[34] > 0) {
                  this.updateFacing(this.params[33], this.params[34]);
                  this.stepToward(this.params[33], this.params[34], this.getAttackRange(), 1536);
                  // Arrival within grid distance 6 of the locked point clears it and starts the
                  // attack mode.
                  if(Game.pointDistance(this.params[33], this.params[34], this.posX, this.posY) <= 6) {
                     this.params[33] = -1;
                     this.params[34] = -1;
                     this.setMode(7);
                  }
               } else {
                  this.moveTo(this.aimTarget);
                  this.tryStep(this.aimTarget.posX, this.aimTarget.posY, this.getAttackRange());
               }

               if(Game.distance(this.aimTarget, this) <= 32 && this.layersMeet(this, this.aimTarget, true)) {
                  this.params[33] = -1;
                  this.params[34] = -1;
                  this.setMode(7);
               } else if(!(this.params[33] > 0 && this.params[34] > 0) && Game.distance(this.aimTarget, this) <= 64 && this.isSameLayer(this, this.aimTarget)) {
                  this.params[33] = this.aimTarget.posX;
                  this.params[34] = this.aimTarget.posY;
               }
            } else {
               this.moveTo(this.aimTarget);
               this.tryStep(this.aimTarget.posX, this.aimTarget.posY, this.getAttackRange());
               if(Game.distance(this.aimTarget, this) <= 32 && this.layersMeet(this, this.aimTarget, true)) {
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
            if(this.mainSprite.isFinished()) {
               // A shared static value, set for all units whenever any unit finishes this
               // animation.
               alarm = 64;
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
            if(!Game.isBlocked(this.bounds3) && Game.distance(this, this.aimTarget) <= 32 && this.layersMeet(this, this.aimTarget, true)) {
               if(this.isRetreating() && !Game.player.isNoSlot()) {
                  Game.player.changeState(10);
               } else {
                  int damage = this.getCooldownTime();
                  if(this.isStanding() && this.aimTarget == Game.player && Game.player.canAttackNow() && Game.player.canBeHit(8) && Game.randomInt(0, 100) < 50 && !this.isInForeground() && (this.target == null || this.target.type != 104 || this.target.params[2] != 11)) {
                     this.interact(this.aimTarget, damage, 8, 0, 0, 8);
                     this.moveTo(Game.player);
                     this.setMode(21);
                     Game.player.faceTarget(this);
                     Game.player.changeState(14);
                     Game.player.primaryTarget = this;
                     // Leaving here skips the cooldown reset and the finished-animation check for
                     // this update.
                     break;
                  }

                  this.interact(this.aimTarget, damage, 8, 0, 0, 8);
                  // Damage mapped back from the player is applied to this unit. If params[2] ends
                  // at zero or below, the cooldown and mode change are skipped.
                  int reflected = Game.player.perkDamageBonus(damage);
                  if(this.aimTarget == Game.player && reflected > 0) {
                     this.handleHit(reflected, 17, -1);
                     if(this.params[2] <= 0) {
                        break;
                     }
                  }
               }

               // Restarts the cooldown that case 8 counts down before returning to mode 1.
               this.params[20] = this.params[21];
            }

            if(this.mainSprite.isFinished()) {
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
            if(this.mainSprite.isFinished()) {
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
            if(this.params[14] < 0 || Game.randomInt(0, 100) >= this.params[18] || (Game.gameMode == 6 || Game.gameMode == 3) && Game.isSpecialMode() || this.transferTo(this.params[14], true)) {
               this.params[14] = -1;
            }

            if(this.mainSprite.isFinished()) {
               Game.removeUnit(this);
               Game.refreshUnits();
               if(selectedUnit != null) {
                  removeUnit(this);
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
               removeUnit(this);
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
            Game.player.primaryTarget = this;
            if(!this.isInForeground() && Game.player.state != 15) {
               Game.player.changeState(15);
            }
            break;
         case 22:
            if(this.steerTo(256)) {
               this.setMode(1);
            }
            break;
         case 23:
            for(int i = 0; i < Game.objectCount; ++i) {
               LevelMap other;
               // Nearby kind 1 units of another team that are not already in states 23 to 25 are
               // given this unit as their target.
               if((other = Game.objects[i]).type == 1 && !this.isDepleted(other) && other.team != this.team && !other.isDisabled() && other.state != 23 && other.state != 24 && other.state != 25 && this.intersectsWith(other, 1) && !other.isCharging() && !other.isFrozen()) {
                  other.pushAwayFrom(this);
               }
            }

            if(this.steerTo(256)) {
               this.setMode(24);
            }
            break;
         case 24:
            if(this.mainSprite.isFinished()) {
               this.setMode(25);
            }
            break;
         case 25:
            this.updateTarget();
            if(this.mainSprite.isFinished()) {
               this.setMode(1);
            }
            break;
         case 36:
         case 37:
            int moveSpeed = this.getAttackRange();
            if(this.currentNode != null) {
               this.updateFacing(this.currentNode.x, this.currentNode.y);
               if(this.isFrozen()) {
                  this.params[5] = this.currentNode.animId;
                  // Shifting left by 8 converts to the same fixed-point scale as positions
                  // (speed 3 gives 768).
                  moveSpeed = this.currentNode.speed << 8;
               }
            }

            // A result of 1 means the path is finished. A pending params[5] animation then plays
            // once and is cleared to -1.
            if(this.advancePath(moveSpeed, GameCanvas.frameStep) == 1) {
               if(this.isCharging()) {
                  this.setMode(49);
               } else if(this.isFrozen()) {
                  Game.releaseUnit(this);
                  this.destroy();
               } else {
                  this.setMode(1);
               }

               if(this.params[5] > 0) {
                  this.script = new Animator();
                  this.script.setSource(Animator.load(this.params[5]));
                  this.script.start();
                  this.params[5] = -1;
                  this.updateScript();
               }

               this.params[16] = -1;
            }
            break;
         case 38:
            if(this.mainSprite.isFinished()) {
               this.setMode(39);
            }
            break;
         case 39:
            // The counter runs up to and including params[30], so the last sweep uses the full
            // scale. params[30] must be nonzero here.
            if(this.params[29] <= this.params[30]) {
               GameCanvas.evalCurve(Game.toScreenX(this.params[25]), Game.toScreenY(this.params[26]), Game.toScreenX(this.params[27]), Game.toScreenY(this.params[28]), Game.toScreenX(this.params[27]), Game.toScreenY(this.params[28]), this.params[29] * GameCanvas.ONE / this.params[30]);
               this.screenX = GameCanvas.curveX;
               this.screenY = GameCanvas.curveY;
               this.restoreOffset();
               ++this.params[29];
            } else {
               int floorTile;
               // Positions carry 8 fractional bits, so >> 8 gives the tile (pixelX 1280 is tile
               // 5).
               if((floorTile = Game.tileTypeAt(this.posX >> 8, this.posY >> 8)) == 1) {
                  this.clearFlag(512);
                  this.setDepth(20);
               }

               this.setMode(40);
            }
            break;
         case 40:
            this.updateTarget();
            if(this.mainSprite.isFinished()) {
               // When params[37] is nonzero and the span from params[26] to params[28] exceeds it,
               // the unit takes 9999 damage instead of recovering.
               if(this.params[37] != 0 && this.params[28] - this.params[26] > this.params[37]) {
                  this.handleHit(9999, 17, -1);
               } else {
                  this.setMode(25);
               }
            }
            break;
         case 41:
            if(this.mainSprite.isFinished()) {
               this.setMode(42);
            }
            break;
         case 42:
            if(this.dx == 0 || this.dy == 0) {
               int step = this.getAttackRange();
               this.dx = 0;
               this.dy = -step;
            }

            this.updateFacing(this.posX + this.dx, this.posY + this.dy);
            // The tile is sampled at the position ahead before integrate() moves the unit.
            // Reaching tile 12 stops the movement.
            int aheadTile = Game.tileTypeAt(this.posX + this.dx >> 8, this.posY + this.dy >> 8);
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
            if(this.mainSprite.isFinished()) {
               this.setMode(25);
            }
            break;
         case 45:
         case 46:
         case 52:
            if(this.isSameLayer(this, this.aimTarget) && this.hasClearPath(this.posX, this.posY, this.aimTarget.posX, this.aimTarget.posY)) {
               this.routeNode = null;
               if(this.isDisabled()) {
                  this.setMode(35);
               } else if(this.isCharging()) {
                  this.setMode(51);
               } else {
                  this.setMode(5);
               }
            } else if(this.routeNode != null) {
               // The route type is saved here and written onto whichever waypoint is current at
               // the end, so the walking direction carries over to the new node.
               int routeType = this.routeNode.direction;
               // Within about 50 units (squared distance 2560) the unit advances to the next
               // waypoint; farther away it keeps stepping toward the current one.
               nodeSearch: {
                  if(Game.distance(this.posX - this.routeNode.x, this.posY - this.routeNode.y) <= 2560) {
                     // walk the waypoint chain; a chain that runs out drops the route
                     noRoute: {
                        if(this.routeNode.direction == 2) {
                           this.routeNode = this.findNode(this.routeNode.nextIndex);
                           Particle waypoint;
                           // A kind 6 node ends the scan at once, leaving it as the current
                           // waypoint.
                           if((waypoint = this.routeNode) != null && waypoint.kind != 6) {
                              while(waypoint != null) {
                                 if((waypoint = this.findNode(waypoint.nextIndex)) == null) {
                                    break noRoute;
                                 }

                                 if(this.aimTarget.hasClearPath(this.aimTarget.posX, this.aimTarget.posY, waypoint.x, waypoint.y)) {
                                    break;
                                 }

                                 if(this.hasClearPath(this.posX, this.posY, waypoint.x, waypoint.y)) {
                                    this.routeNode = waypoint;
                                 }
                              }
                           }

                           break nodeSearch;
                        }

                        if(this.routeNode.direction == 1) {
                           this.routeNode = this.findNode(this.routeNode.prevIndex);
                           Particle waypoint;
                           if((waypoint = this.routeNode) != null && waypoint.kind != 6) {
                              while(waypoint != null) {
                                 if((waypoint = this.findNode(waypoint.prevIndex)) == null) {
                                    break noRoute;
                                 }

                                 if(this.aimTarget.hasClearPath(this.aimTarget.posX, this.aimTarget.posY, waypoint.x, waypoint.y)) {
                                    break;
                                 }

                                 if(this.hasClearPath(this.posX, this.posY, waypoint.x, waypoint.y)) {
                                    this.routeNode = waypoint;
                                 }
                              }
                           }

                           break nodeSearch;
                        }
                     }

                     this.routeNode = null;
                  }
               }

               if(this.routeNode != null) {
                  this.routeNode.direction = routeType;
                  this.updateFacing(this.routeNode.x, this.routeNode.y);
                  this.stepToward(this.routeNode.x, this.routeNode.y, this.getAttackRange(), 0);
               }
            } else {
               this.choosePathNode();
            }
            break;
         case 48:
            if(this.mainSprite.isFinished()) {
               this.setMode(49);
            }
            break;
         case 53:
            if(this.mainSprite.isFinished()) {
               this.setMode(54);
            }
            break;
         case 54:
            // Area damage applies only while the sprite index is 0 and the unit is not frozen.
            if(this.getSpriteIndex() == 0 && !this.isFrozen()) {
               for(int i = 0; i < Game.objectCount; ++i) {
                  LevelMap other;
                  if((other = Game.objects[i]) != null && other != this && (this.isMobileType(other.type) || other.type == 0 || other.type == 39 || other.type == 11) && Game.distance(this, other) <= 60 && this.isSameLayer(this, other)) {
                     // Units other than kind 0 take 30% (100 becomes 30). Kind 39 is hit only when
                     // mounted.
                     int damage = this.getCooldownTime();
                     if(other.type != 0) {
                        damage = damage * 3 / 10;
                     }

                     if(other == Game.player) {
                        this.interact(other, damage, 16, 0, 0, -1);
                     } else if(other.type != 39 || other.isEnabled()) {
                        this.interact(other, damage, 2, 0, 0, 8);
                     }

                     Game.shakeScreen(4, 4, 16);
                  }
               }

               // The player is tested separately from the otherUnits scan, within the same 60-unit
               // radius.
               if(Game.distance(this, Game.player) <= 60 && this.isSameLayer(this, Game.player)) {
                  this.interact(Game.player, this.getCooldownTime(), 16, 0, 0, -1);
               }
            }

            if(this.mainSprite.isFinished()) {
               this.setMode(55);
            }
            break;
         case 62:
            this.integrate();
            // Reaching within 10 units of the target applies 9999 damage to this unit.
            if(this.target != null && Game.distance(this, this.target) < 10) {
               this.setDepth(9);
               this.handleHit(9999, 17, -1);
            }
            break;
         case 66:
            if(this.dx == 0 && this.dy == 0) {
               int direction = this.quadrantOf(this.posX - Game.player.posX, this.posY - Game.player.posY);
               if(!this.tryStep(direction)) {
                  for(int offset = 1; offset <= 3; ++offset) {
                     int sign = Game.randomBoolean()?1:-1;
                     if(this.tryStep(direction - sign * offset) || this.tryStep(direction + sign * offset)) {
                        break;
                     }
                  }
               }

               this.params[36] = this.params[6];
            }

            this.updateFacing(this.posX + this.dx, this.posY + this.dy);
            if(!this.isWalkable(this.posX + this.dx, this.posY + this.dy)) {
               this.dx = 0;
               this.dy = 0;
            } else {
               this.integrate();
            }
         }

         // The player's hostTarget slot is claimed only if this unit is closer than the current
         // holder. A unit that no longer qualifies gives the slot up.
         if(!this.isBuilding() && this.isSameLayer(this, Game.player) && this.isDisabled() && !Game.player.isRiding() && Game.player.isFacing(this) && Game.distance(this, Game.player) <= 30) {
            int distance = Game.distance(this, Game.player);
            // With no other holder, any distance within 30 wins.
            int nearest = Integer.MAX_VALUE;
            if(Game.player.hostTarget != null && Game.player.hostTarget != this) {
               nearest = Game.distance(Game.player.hostTarget, Game.player);
            }

            if(distance < nearest) {
               Game.player.hostTarget = this;
            }
         } else if(Game.player.hostTarget == this) {
            Game.player.hostTarget = null;
         }

         if(Game.player.hostTarget == this && Game.player.state != 43) {
            this.showCursor(116);
         }

         this.handleClick();
      }
   }

    private void updateType114() {
        setFlag(16);

        // The player must stay inside bounds, share flag 1024 with this node, and be able to
        // interact. Otherwise the sequence resets to state 0, even midway.
        if (!(Game.containsPoint(Game.player.posX, Game.player.posY, bounds) && !differInForeground(Game.player, this) && Game.player.isOutsideMenus())) {
            state = 0;
            return;
        }

        // Lookups are cached; they are only done while the reference is still null.
        if (params[2] > 0 && child == null) {
            child = Game.findObject(params[2]);
        }
        if (target == null) {
            target = Game.findObject(params[9]);
        }

        if (state == 0) {
            clearFlag(16);
            // The key is consumed so a single press starts the sequence only once.
            if (Game.isKeyPressed(16416)) {
                Game.consumeKey(16416);
                state = 1;
                Game.player.setFacingAll(params[7]);
                if (Game.player.isRiding()) {
                    Game.player.changeState(47);
                } else {
                    Game.player.changeState(68);
                    return;
                }
            }
        } else if (state == 1) {
            if (child != null && child.getSpriteId() != params[5]) {
                if (child.getSpriteId() == params[3]) {
                    child.playAnim(params[4], 1);
                } else if (child.getSpriteId() == params[4] && child.mainSprite.isFinished()) {
                    child.playAnim(params[5], -1);
                }
            } else if ((!Game.player.isAnimPlaying(params[6]) || !Game.player.mainSprite.isFinished()) && params[6] >= 0) {
                Game.player.applyMove(params[6], 1);
            } else {
                Game.setMode(4);
                state = 2;
            }
        } else if (state == 2 && Game.isTransitionDone()) {
            Game.player.setFacingAll(params[8]);
            Game.player.mountFacing = params[8];
            Game.player.posX = target.getCenterX(3);
            Game.player.posY = target.getCenterY(3);
            // Subtracting 120 and 160 pixels, half of the 240 by 320 screen range checked in
            // updateCameraPush, centres the view on the player.
            Game.scrollTo((Game.player.posX >> 8) - 120, (Game.player.posY >> 8) - 160);
            Game.viewX = -120;
            Game.viewY = -160;
            if (Game.overlay != null) {
                Game.overlay = null;
                Game.resetOverlay(Game.overlayId);
            }
            Game.setPhase(4);
        }
    }

    private void updateType113() {
        if (!Game.containsPoint(Game.player.posX, Game.player.posY, bounds)) {
            state = 0;
        } else if (state == 0) {
            Game.player.changeState(68);
            Game.setMode(4);
            state = 1;
            LevelMap self = this;
            if (params[4] > 0) {
                self.script = new Animator();
                self.script.setSource(Animator.load(self.params[4]));
                self.script.start();
                self.updateScript();
            }
        } else if (state == 1 && Game.isTransitionDone()) {
            // The destination node is looked up once and reused on later transitions.
            if (currentNode == null) {
                currentNode = findNode(params[2]);
            }
            Game.player.currentNode = currentNode;
            Game.player.changeState(69);
            Game.player.posX = currentNode.x;
            Game.player.posY = currentNode.y;
            int tile = Game.player.updateCurrentTile();
            if (tile == 12) {
                Game.player.setFlag(512);
                Game.player.setDepth(70);
            } else {
                Game.player.clearFlag(512);
                Game.player.setDepth(20);
            }
            Game.scrollTo((currentNode.x >> 8) - 120, (currentNode.y >> 8) - 160);
            Game.viewX = -120;
            Game.viewY = -160;
            if (params[3] != -1 && target == null) {
                target = Game.findObject(params[3]);
            }
            if (target != null) {
                if (Game.overlay != null) {
                    Game.overlay = null;
                    Game.resetOverlay(Game.overlayId);
                }
                target.update(false);
                Game.flushFrame();
                Game.scrollTo(Game.cursorX, Game.cursorY);
                Game.flushFrame();
            }
            if (Game.overlay != null) {
                Game.overlay = null;
                Game.resetOverlay(Game.overlayId);
            }
            Game.setPhase(4);
            Game.transitioning = true;
        }
    }

    private static boolean isAiCooling() {
        return (aiCooldown > 0) ? true : false;
    }

    boolean isMoving() {
        return (params[2] > 0) ? true : false;
    }

    /**
     * Call once per tick. Both counters stop at zero.
     */
    public static void tickCooldowns() {
        if (aiCooldown > 0) aiCooldown--;
        if (attackCooldown > 0) attackCooldown--;
    }

    private static boolean canTurnTo(int direction) {
        return direction != 2;
    }

    /**
     * Returns a fixed-point y that snaps to a 20-pixel cell boundary when the probe at 10752 (42
     * px) finds the way blocked. Only directions 0 and 4 are handled; any other direction returns
     * 0.
     */
    private int computeSnapY(int direction) {
        int snap = 0;
        switch (direction) {
            case 0: {
                // ">>" binds looser than "-", so the 42-pixel offset is applied in fixed point
                // before converting to pixels.
                int col = (posY - 10752 >> 8);
                int row = col / 20;
                // Only the increment matters; the value written to snap here is overwritten on the
                // next line. Example: posY = 100<<8 gives col 58, row 2→3, result (3*20+14)<<8 =
                // 74<<8.
                snap = row++;
                snap = ((row * 20) + 14) << 8;
                break;
            }
            case 4: {
                int col = (posY + 10752 >> 8);
                int row = col / 20;
                snap = row;
                // Example: posY = 100<<8 gives col 142, row 7, result (140-14)<<8 = 126<<8.
                snap = (row * 20) - 14;
                snap <<= 8;
                break;
            }
        }
        return snap;
    }

    /**
     * Horizontal counterpart of computeSnapY, probing 14592 (57 px) ahead. Only directions 2 and 6
     * are handled; any other direction returns 0.
     */
    private int computeSnapX(int direction) {
        int snap = 0;
        switch (direction) {
            case 2: {
                int col = (posX + 14592 >> 8);
                int row = col / 20;
                snap = row * 20;
                // Example: posX = 100<<8 gives col 157, row 7, result (140-19)<<8 = 121<<8.
                snap = snap - 19;
                snap <<= 8;
                break;
            }
            case 6: {
                int col = (posX - 14592 >> 8);
                int row = col / 20;
                snap = row++;
                // Example: posX = 100<<8 gives col 43, row 2→3, result (60+19)<<8 = 79<<8.
                snap = ((row * 20) + 19) << 8;
                break;
            }
        }
        return snap;
    }

    private void updateCollideWithOther() {
        // Runs once every 32 frames, so contact damage of 300 lands at most once per 32 frames
        // while the bounds keep overlapping. Both bounds are refreshed just before the test.
        if (Game.other != null && GameCanvas.frameCounter % 32 == 0) {
            updateBounds(0);
            Game.other.updateBounds(1);
            if (isSameLayer(this, Game.other) && Game.intersects(altBounds, Game.other.bounds2)) {
                // Speed 20 tells takeDamage to skip the hit-reaction state; allow -1 passes the
                // allow check.
                Game.other.takeDamage(300, 20, -1);
            }
        }
    }

    /**
     * Spawns one node per set bit of params[3]; bits 0, 2, 4 and 6 are up, right, down and left.
     * Each bit is cleared once handled, so a second call does not spawn again.
     */
    private void fireBullets() {
        if (!isMoving() && params[3] > 0 && !isAiCooling()) {
            LevelMap last = null;
            int flag;
            // Clearing bit j inside the loop leaves the higher bits intact, so the loop still
            // reaches every remaining set bit and stops once none are left above j.
            for (int j = 0; params[3] >> j != 0; ++j) {
                if ((params[3] >> j & 1) != 0) {
                    int x = 0, y = 0;
                    int newFlag = 0;
                    switch (j) {
                        case 0:
                            flag = Game.tileTypeAt(posX >> 8, (posY - 10752 >> 8));
                            // canTurnTo rejects only tile flag 2. A blocked direction spawns the
                            // node snapped to the cell edge with newFlag 0 instead of one step
                            // ahead.
                            if (canTurnTo(flag)) {
                                x = posX;
                                y = posY - 7168;
                                newFlag = 1;
                            } else {
                                x = posX;
                                y = computeSnapY(0);
                                newFlag = 0;
                            }
                            break;
                        case 2:
                            flag = Game.tileTypeAt((posX + 14592 >> 8), posY >> 8);
                            if (canTurnTo(flag)) {
                                x = posX + 9728;
                                y = posY;
                                newFlag = 4;
                            } else {
                                x = computeSnapX(2);
                                y = posY;
                                newFlag = 0;
                            }
                            break;
                        case 4:
                            flag = Game.tileTypeAt(posX >> 8, (posY + 10752 >> 8));
                            if (canTurnTo(flag)) {
                                x = posX;
                                y = posY + 7168;
                                newFlag = 16;
                            } else {
                                x = posX;
                                y = computeSnapY(4);
                                newFlag = 0;
                            }
                            break;
                        case 6:
                            flag = Game.tileTypeAt((posX - 14592 >> 8), posY >> 8);
                            if (canTurnTo(flag)) {
                                x = posX - 9728;
                                y = posY;
                                newFlag = 64;
                            } else {
                                x = computeSnapX(6);
                                y = posY;
                                newFlag = 0;
                            }
                            break;
                    }
                    // Values are narrowed to short, so anything outside -32768..32767 is truncated
                    // in the spawn record.
                    short[] data = new short[12];
                    data[0] = 11;
                    data[1] = -1;
                    data[2] = (short)GameCanvas.fromFixed(x);
                    data[3] = (short)GameCanvas.fromFixed(y);
                    data[4] = (short)params[0];
                    data[5] = (short)flags;
                    data[6] = (short)baseY;
                    data[7] = (short)params[1];
                    data[8] = (short)newFlag;
                    data[9] = (short)params[4];
                    data[10] = (short)params[5];
                    data[11] = (short)params[7];
                    LevelMap node = LevelMap.create(11, data);
                    last = node;
                    if (node != null) {
                        // Only the first node created in this call inherits params[6]; it is then
                        // set to -1, so later nodes get -1.
                        last.params[6] = params[6];
                        params[6] = -1;
                        if (newFlag == 0) {
                            ++baseY;
                            last.changeState11(1);
                        } else {
                            last.changeState11(2);
                            // newFlag equals 1 << j for an open direction, so the child records
                            // which way it was fired.
                            last.params[2] = Game.randomInt(last.params[1] - 2, last.params[1] + 1);
                        }
                    }
                    int[] array = params;
                    int n = 3;
                    array[n] &= ~(1 << j);
                    if (params[3] == 0) {
                        clearFlag(4);
                    }
                }
            }
            // Spawn cap check: at 199 or more spawns this node does not re-roll its own state.
            if (last != null && Game.objectCount < 199) {
                ++baseY;
                changeState11(1);
            }
        }
    }

    private void updateIdleWander() {
        if (!isAiCooling()) {
            changeState11(1);
        }
    }

    private void updateIdleStill() {
        if (!isMoving()) {
            changeState11(4);
        }
    }

    /**
     * The thresholds 60, 80 and 90 split the roll into four weighted bands of idle tiles.
     * prevState is recorded before the new state is stored.
     */
    private void changeState11(int state) {
        switch (state) {
            case 1:
                int value = Game.randomInt(0, 99);
                if (value < 60) {
                    playAnim(6 + Game.randomInt(0, 4), -1);
                } else if (value < 80) {
                    playAnim(6 + Game.randomInt(5, 7), -1);
                } else if (value < 90) {
                    playAnim(14, -1);
                } else {
                    playAnim(6 + Game.randomInt(9, 11), -1);
                }
                // Base-layer nodes with no params[7] link are anchored after a random idle choice.
                if (isOnBaseLayer() && params[7] == -1) {
                    LevelMap self = this;
                    self.setFlag(131072);
                    self.anchored = true;
                }
                break;

            case 2:
                playAnim(params[0] + Game.randomInt(0, 1), 1);
                break;
        }
        prevState = this.state;
        this.state = state;
    }

    /**
     * Each direction keeps the smallest nonzero push seen this frame; 0 in a push field means none
     * yet. a stays -1 when the node is off-screen or params[3] is not 1, 4, 16 or 64.
     */
    private void updateCameraPush() {
        LevelMap self = this;
        saveOffset();

        int a = -1;
        switch (self.params[3]) {
            case 1:
                if (self.screenX >= 0 && self.screenX <= 240) {
                    a = self.screenY - 320;
                    if (Game.bottomEdgeDist != 0 && Game.bottomEdgeDist <= a) {
                        break;
                    }
                    Game.bottomEdgeDist = a;
                }
                break;
            case 4:
                if (self.screenY >= 0 && self.screenY <= 320) {
                    a = 0 - self.screenX;
                    if (Game.leftEdgeDist != 0 && Game.leftEdgeDist <= a) {
                        break;
                    }
                    Game.leftEdgeDist = a;
                }
                break;
            case 16:
                if (self.screenX >= 0 && self.screenX <= 240) {
                    a = 0 - self.screenY;
                    if (Game.topEdgeDist != 0 && Game.topEdgeDist <= a) {
                        break;
                    }
                    Game.topEdgeDist = a;
                }
                break;
            case 64:
                if (self.screenY >= 0 && self.screenY <= 320) {
                    a = self.screenX - 240;
                    if (Game.rightEdgeDist != 0 && Game.rightEdgeDist <= a) {
                        break;
                    }
                    Game.rightEdgeDist = a;
                }
                break;
        }
        int pushValue = a;
        if (pushValue > 0) {
            // A positive candidate still updates pendingMoves even if it lost the minimum test
            // above. When pendingMoves already holds other directions the bits are merged;
            // otherwise they are replaced.
            if (Game.pendingMoves != 0 && !anyFlag(Game.pendingMoves, params[3])) {
                int pending = Game.pendingMoves;
                int flagsNow = params[3];
                Game.pendingMoves = pending | flagsNow;
                return;
            }
            Game.pendingMoves = params[3];
        }
    }

    private boolean isSpecialTile() {
        return currentFrames() == Game.spriteSheets[23];
    }

    /**
     * Mode 0 mirrors facings 5 and up. Facing 6 gives direction+2, flipped, which is the same
     * frame offset as facing 2. Mode 1 uses offset 2 for facings 3..5, offset 1 for 2 and 6 (6
     * flipped), and offset 0 otherwise.
     */
    private void moveWithSlide(int direction, int frame, int mode) {
        int facing = params[2];
        if (mode == 0) {
            if (facing >= 5) {
                setFlipped(true);
                direction = direction + 8 - facing;
            } else {
                setFlipped(false);
                direction += facing;
            }
        } else if (mode == 1) {
            if (facing >= 3 && facing <= 5) {
                direction += 2;
                setFlipped(false);
            } else if (facing == 2) {
                ++direction;
                setFlipped(false);
            } else if (facing == 6) {
                ++direction;
                setFlipped(true);
            } else {
                setFlipped(false);
            }
        } else if (facing >= 5) {
            setFlipped(true);
        } else {
            setFlipped(false);
        }
        playAnim(direction, frame);
    }

    private void takeDamage(int amount, int speed, int allow) {
        // States 0 and 15 are immune. A hit that drops params[0] to zero or below starts state 15.
        if (params[0] > 0 && !hasScript() && state != 0 && state != 15 && allow != 0) {
            params[0] -= amount;
            if (params[0] <= 0) {
                setAction(15);
            } else if (state != 3 && state != 6 && state != 7 && state != 8 && state != 9 &&
                    state != 10 && state != 11 && state != 12 && state != 13 && state != 14 && speed != 20) {
                // Hit reaction only interrupts states outside 3..14, so jumps and an existing
                // reaction are not cut short.
                setAction(3);
            }
            updateSprite(0);
        }
    }

    private static void setDirectionDelta(int dx, int dy) {
        arcCellDx = dx;
        arcCellDy = dy;
    }

    /**
     * Jump state is held in static fields, so all instances share one path. Starting a second jump
     * overwrites the first. arcStartX/Y is the start, arcEndX/Y the end, arcPeakX/Y the
     * control point, arcStep the step counter and arcSteps the step total.
     */
    private void computeTargetPath(int direction) {
        arcStep = 0;
        arcSteps = getAnimationLength();
        arcStartX = posX;
        arcStartY = posY;
        LevelMap self = this;
        int facing = self.params[2];
        // Grid cells are 20 pixels, and targets are cell centres (cell*20+10).
        int gridX = GameCanvas.fromFixed(posX) / 20;
        int gridY = GameCanvas.fromFixed(posY) / 20;

        if (direction == 6) {
            if (facing == 0) {
                int tile;
                do {
                    tile = Game.tileAt(gridX, --gridY);
                } while (tile != 12);
            } else if (facing == 2 || facing == 6) {
                gridX += arcCellDx;
                gridY += arcCellDy;
            }

            if (facing == 0) {
                arcEndX = posX;
            } else if (facing == 2 || facing == 6) {
                arcEndX = GameCanvas.toFixed(gridX * 20 + 10);
            }

            arcEndY = GameCanvas.toFixed(gridY * 20 + 10);

        } else if (direction == 7) {
            if (facing == 4) {
                if (arcCellDy != 0) {
                    gridY += arcCellDy;
                } else {
                    int tile;
                    do {
                        tile = Game.tileAt(gridX, ++gridY);
                    } while (tile != 1);
                }
            } else if (facing == 2 || facing == 6) {
                gridX += arcCellDx;
                gridY += arcCellDy;
            }

            if (facing == 4) {
                arcEndX = posX;
            } else if (facing == 2 || facing == 6) {
                arcEndX = GameCanvas.toFixed(gridX * 20 + 10);
            }

            arcEndY = GameCanvas.toFixed(gridY * 20 + 10);

        } else if (direction == 8) {
            int tile;
            do {
                if (facing == 0) {
                    --gridY;
                } else if (facing == 4) {
                    ++gridY;
                } else if (facing == 6) {
                    --gridX;
                } else if (facing == 2) {
                    ++gridX;
                }

                tile = Game.tileAt(gridX, gridY);
                // Stops at the first cell matching the node's layer: tiles 1 and 13 for base-layer
                // nodes, and 12 and 13 for nodes flagged 512.
                if ((isOnBaseLayer()) && (tile == 1 || tile == 13)) {
                    break;
                }
                if ((hasFlag(512)) && (tile == 12 || tile == 13)) {
                    break;
                }
            } while (true);

            if (facing == 0 || facing == 4) {
                arcEndX = posX;
                arcEndY = GameCanvas.toFixed(gridY * 20 + 10);
            } else if (facing == 6 || facing == 2) {
                arcEndX = GameCanvas.toFixed(gridX * 20 + 10);
                arcEndY = posY;
            }
        }

        // Control point of the jump arc: halfway across, above the higher end
        arcPeakX = (arcStartX + arcEndX) / 2;
        // Smaller y is higher. 10240 is 40 pixels above the higher endpoint.
        arcPeakY = ((arcStartY < arcEndY) ? arcStartY : arcEndY) - 10240;
    }

    /**
     * States 6, 9 and 12 are wind-ups, 7, 10 and 13 are arcs, and 8, 11 and 14 are landings. Each
     * arc computes its own path target. The state+1 steps in updateStateMachine rely on this
     * numbering.
     */
    public final void setAction(int state) {
        switch (state) {
            case 1:
            case 2:
                if (isSpecialTile()) {
                    moveWithSlide(0, -1, 0);
                    break;
                }
                moveWithSlide(3, -1, 0);
                break;
            case 3:
                if (isSpecialTile()) {
                    moveWithSlide(42, 1, 0);
                    break;
                }
                moveWithSlide(88, 1, 0);
                break;
            case 4:
                if (isSpecialTile()) {
                    moveWithSlide(15, -1, 0);
                    break;
                }
                moveWithSlide(43, -1, 0);
                break;
            case 5:
                if (isSpecialTile()) {
                    moveWithSlide(10, -1, 0);
                    break;
                }
                moveWithSlide(58, -1, 0);
                break;
            case 6:
            case 9:
            case 12: {
                if (isSpecialTile()) {
                    moveWithSlide(52, 1, 1);
                    break;
                }
                moveWithSlide(413, 1, 1);
                break;
            }
            case 7: {
                if (isSpecialTile()) {
                    moveWithSlide(55, 1, 1);
                } else {
                    moveWithSlide(416, 1, 1);
                }
                computeTargetPath(6);
                break;
            }
            case 8:
            case 11:
            case 14: {
                if (isSpecialTile()) {
                    moveWithSlide(58, 1, 1);
                    break;
                }
                moveWithSlide(419, 1, 1);
                break;
            }
            case 10: {
                if (isSpecialTile()) {
                    moveWithSlide(55, 1, 1);
                } else {
                    moveWithSlide(416, 1, 1);
                }
                computeTargetPath(7);
                break;
            }
            case 13: {
                if (isSpecialTile()) {
                    moveWithSlide(55, 1, 1);
                } else {
                    moveWithSlide(416, 1, 1);
                }
                computeTargetPath(8);
                break;
            }
            case 15: {
                if (isSpecialTile()) {
                    moveWithSlide(47, 1, 0);
                    break;
                }
                moveWithSlide(158, 1, 0);
                break;
            }
        }
        // prevState lets the hit reaction in state 3 resume the interrupted state.
        prevState = this.state;
        this.state = state;
    }

    private void updateStateMachine() {
        // Nothing advances while isInert or updateScript returns true.
        if ((isInert() || updateScript())) {
            return;
        }
        switch (state) {
            case 0:
                currentNode = findNode(params[5]);
                if (currentNode != null) {
                    currentNode.activate();
                    // 768 is 3 pixels. With no path node this default distance sends the node to
                    // state 4.
                    params[3] = 768;
                    setAction(5);
                } else {
                    setAction(1);
                }
                break;

            case 1:
                if (currentNode != null) {
                    setAction(5);
                }
                break;

            case 2: {
                break;
            }

            case 3: {
                LevelMap self = this;
                if (self.mainSprite.isFinished()) {
                    setAction(prevState);
                }
                break;
            }

            case 4:
            case 5:
                int flag = updateCurrentTile();
                if (flag == 12) {
                    setFlag(512);
                    setDepth(70);
                } else if (flag == 1) {
                    clearFlag(512);
                    setDepth(20);
                }
                int distance = params[3];
                if (currentNode != null) {
                    distance = GameCanvas.toFixed(currentNode.speed);
                }
                // Remaining distance of 3 pixels or less selects state 4; anything longer selects
                // state 5.
                if (distance <= 768) {
                    setAction(4);
                } else {
                    setAction(5);
                }
                params[6] = advancePath(distance, GameCanvas.frameStep);
                switch (params[6]) {
                    case 2:
                    case 4:
                        if (currentNode.nextIdx != -1) {
                            int nextIdx = currentNode.nextIdx;
                            params[2] = nextIdx;
                            moveWithSlide(currentNode.frameStart, -1, 0);
                        }
                        break;
                    case 1:
                        setAction(1);
                        break;
                    default:
                        int targetX = currentNode.x;
                        int targetY = currentNode.y;
                        LevelMap self = this;
                        // Re-entering the same state after a quadrant change reloads the sprite
                        // for the new facing.
                        int quadrant = quadrantOf(targetX - self.posX, targetY - self.posY);
                        if (self.params[2] != quadrant) {
                            self.params[2] = quadrant;
                            self.setAction(self.state);
                        }
                        break;
                }
                break;

            case 6:
            case 9:
            case 12: {
                LevelMap self = this;
                if (self.mainSprite.isFinished()) {
                    setAction(state + 1);
                }
                break;
            }

            case 7:
            case 10:
            case 13: {
                LevelMap self = this;
                // The arc ends after arcSteps+1 drawn steps. Landing from state 7 puts the node on
                // the raised layer (flag 512, depth 70), matching tile 12 handling elsewhere.
                // State 10 returns it to depth 20.
                if (arcStep > arcSteps) {
                    if (self.state == 7) {
                        self.setFlag(512);
                        self.setDepth(70);
                    } else if (self.state == 10) {
                        self.clearFlag(512);
                        self.setDepth(20);
                    }
                    self.setAction(self.state + 1);
                    break;
                }
                // Samples the curve at the fraction arcStep/arcSteps of ONE and takes the screen
                // position from GameCanvas.curveX and curveY.
                GameCanvas.evalCurve(Game.toScreenX(arcStartX), Game.toScreenY(arcStartY),
                        Game.toScreenX(arcPeakX), Game.toScreenY(arcPeakY),
                        Game.toScreenX(arcEndX), Game.toScreenY(arcEndY),
                        GameCanvas.ONE * arcStep / arcSteps);
                self.screenX = GameCanvas.curveX;
                self.screenY = GameCanvas.curveY;
                self.restoreOffset();
                ++arcStep;
                break;
            }

            case 8:
            case 11:
            case 14: {
                LevelMap self = this;
                if (self.mainSprite.isFinished()) {
                    setAction(1);
                    if (currentNode != null) {
                        currentNode = findNode(currentNode.nextIndex);
                        if (currentNode != null) {
                            currentNode.activate();
                        }
                    }
                }
                break;
            }

            case 15: {
                LevelMap self = this;
                if (self.mainSprite.isFinished()) {
                    Game.onLevelEnd();
                }
                break;
            }
        }
    }

    /**
     * Starts at 10000, and each call returns the next value.
     */
    public static int nextSerial() {
        return serial++;
    }
  
  public static void paintWaveInfo(Graphics g)
  {
    if(!Game.isPaused() && !Game.isMenuOpen() && selectedUnit != null)
    {
      String text = "";
     
      if(selectedUnit.state == 2)
      {
        int waveCount;
        if((waveCount = Game.getWaveCount()) > 0)
          text += ("Wave:"+waveNumber+"/"+waveCount+" Number:"+countUnits());
        else
          text += ("Wave:"+waveNumber+" Number:"+countUnits());
      }
      else if(selectedUnit.state == 1)
      {
        // params[5] is shown divided by 16, e.g. 160 shows as 10.
        text += ("\\3Next Wave: "+(selectedUnit.params[5]/16));
      }
      
      if(text != "")
        Game.drawText(g, text, Game.fonts[5], 238, 290, 24, true, 0);
      
      // The banner shows for bannerDuration paint calls after startWave or after entering state 1.
      if(--bannerTimer >= 0)
      {
        String banner = "";
        
        if(selectedUnit.state == 1)
          banner += ("Wave   \\3"+waveNumber+"\\0   Complete");
        else
          banner += ("Wave   \\3"+waveNumber+"\\0   Start");
          
        if(banner != "")
          Game.drawText(g, banner, Game.fonts[4], 120, 160, 3, true, 1);
      }
    }
  }
  
  public static void resetWaveCounter()
  {
    waveNumber = 0;
    Game.waveCount = 0;
    maxDistance = 10000;
  }  

  public static void startWave(LevelMap lm)
  {
    waveUnitCount = 0;

    for(int l = 0; l < units.length; l++)
      units[l] = null;

    for(int k = 0; k < costTable.length; k++)
      costTable[k] = 0;

    if(grid != null)
    {
      for(int row = 0; row < grid.length; row++)
      {
        for(int col = 0; col < grid[row].length; col++)
          grid[row][col] = null;

        grid[row] = null;
      }

      grid = null;
    }
    
    selectedUnit = lm;

    if(lm == null)
      return;
    
    // The shared state is cleared before the null check, so a null level still leaves no units and
    // no groups.
    lm.params[2]--;
    bannerTimer = bannerDuration;
    
    // The bonus and the clear callback apply only from the second wave on; waveNumber is the wave
    // number.
    if(waveNumber > 0)
    {
      if(Game.hasWaveBonus())
      {
        cooldown += 15000;
        Game.addScore(15000);
      }
      Game.onWaveCleared();
    }
    else
      // The first wave takes the level's wave count: the waves left and this one; none when
      // endless (-1 in the level data, Integer.MAX_VALUE here).
      Game.waveCount = lm.params[2] == Integer.MAX_VALUE - 1 ? 0 : lm.params[2] + 1;
    
    waveNumber++;

    int firstType = -1;

    // The lowest bit set in params[7] picks the first type, which starts with params[3] units.
    for(int t = 0; t < costTable.length; t++)
    {
      if(!anyFlag(lm.params[7], 1 << t))
        continue;

      costTable[t] = lm.params[3];
      firstType = t;
      break;
    }

    if(firstType == -1)
    {
      System.out.println("must have at least one enemy type!");
      return;
    }

    // Below the target, units are moved one at a time from the first allowed type to later allowed
    // types in params[7]. A move that overshoots params[0] is undone, and that type becomes the
    // new upper limit. Otherwise the move stays and the next type is tried.
    if(totalCost() < lm.params[0])
    {
      int limit = costTable.length;

      // shift units from the first type to later allowed types until the cost target is met
      outer:
      while(true)
      {
        int skipped = 0;
        int type = firstType + 1;

        while(true)
        {
          if(type < limit)
          {
            if(!anyFlag(lm.params[7], 1 << type))
            {
              skipped++;
              type++;
              continue;
            }

            costTable[firstType]--;
            costTable[type]++;

            if(totalCost() > lm.params[0])
            {
              costTable[firstType]++;
              costTable[type]--;
              limit = type;
            }
            else if(totalCost() != lm.params[0])
            {
              type++;
              continue;
            }
          }

          // Scan again from firstType + 1 while some allowed type remains below the limit and the
          // cost is not yet exact. Stop when the target is met or no later type is left to receive
          // units.
          if(skipped != limit - (firstType + 1) && firstType + 1 != limit && totalCost() != lm.params[0])
            break;

          break outer;
        }
      }
    } else
    {
      // At or above the target, only the first type is used, e.g. target 100 at cost 10 gives 10
      // units.
      costTable[firstType] = lm.params[0] / GameTables.enemyCosts[firstType];
    }

    for(int type = 0; type < costTable.length; type++)
    {
      for(int n = 0; n < costTable[type]; n++)
      {
        LevelMap unit = null;
        int value = lm.params[12];

        switch(type)
        {
        default:
          break;

        case 0:
          int choice = Game.randomInt(0, 1);
          unit = createUnit(lm.posX, lm.posY, choice);
          break;

        case 1:
          unit = createUnit(lm.posX, lm.posY, 2);
          break;

        case 2:
          unit = createUnit(lm.posX, lm.posY, 5);
          break;

        case 3:
          unit = createUnit(lm.posX, lm.posY, 1);
          break;

        case 4:
          unit = createUnit22(lm.posX, lm.posY, 0);
          break;

        case 5:
          unit = createAt(lm.posX, lm.posY);
          break;

        case 6:
          unit = createAt(lm.posX, lm.posY);
          break;
        }

        storeParam(unit, value);

        unit.team = nextSerial();
        unit.setFlag(52);
        setFullHealth(unit, getWaveStat(unit, lm.params[11], 0));

        // Only the first MAX_UNITS units are kept; later ones are not stored.
        if(unit == null || waveUnitCount >= units.length)
          continue;

        units[waveUnitCount] = unit;
        waveUnitCount++;
      }
    }

    for(int idx = 0; idx < waveUnitCount; idx++)
    {
      int other = Game.randomInt(0, waveUnitCount - 1);
      LevelMap tmp = units[idx];
      units[idx] = units[other];
      units[other] = tmp;
    }

    if(lm.isRepeating())
    {
      // params[14] is the active group index; it restarts at the first group.
      lm.params[14] = 0;
      int groupCount = lm.params[15];
      // The last group takes the remainder, e.g. 11 units in 3 groups gives sizes 3, 3 and 5, and
      // 2 units in 3 groups gives 0, 0 and 2.
      int groupSize = countUnits() / groupCount;
      int groups[][] = new int[groupCount][3];
      int group = 0;
      int inGroup = -1;
      
      for(int idx = 0; idx < waveUnitCount; idx++)
      {
        LevelMap unit = units[idx];
        inGroup++;
        
        if(idx == 0 || groupSize > 0 && idx % groupSize == 0 && idx / groupSize < groupCount)
        {
          while(group < groupCount - 1 && inGroup >= groupSize)
          {
            group++;
            inGroup = 0;
          }
          groups[group][0] = idx;
          
          if(group < groupCount - 1)
            groups[group][1] = groupSize;
          else
            groups[group][1] = groupSize + countUnits() % groupCount;
        }

        int weight = 0;
        
        // The group weight adds up per-kind values; kinds not listed add 0.
        switch(unit.type)
        {
        case 1:
          if(unit.isStanding() || unit.isWalking())
            weight = 1;
          else if(unit.isGroupTwo())
            weight = 3;
          else if(unit.isCharging())
            weight = 4;
          else
            weight = 5;
          break;

        case 41:
          weight = 15;
          break;

        case 22:
          weight = 6;
          break;
        }
        groups[group][2] += weight;
      }

      // order groups by ascending total weight
      for(int first = 0; first < groups.length-1; first++)
        for(int second = first+1; second < groups.length; second++)
          if(groups[first][2] > groups[second][2])
          {
            int start = groups[first][0];
            int size = groups[first][1];
            int total = groups[first][2];
            groups[first][0] = groups[second][0];
            groups[first][1] = groups[second][1];
            groups[first][2] = groups[second][2];
            groups[second][0] = start;
            groups[second][1] = size;
            groups[second][2] = total;
          }

      grid = new LevelMap[groupCount][];
      
      for(int g = 0; g < groups.length; g++)
      {
        int src;
        grid[g] = new LevelMap[groups[g][1]];
        src = groups[g][0];
        
        for(int k = 0; k < groups[g][1]; k++)
        {
          grid[g][k] = units[src];
          src++;
        }
      }
    }
  }

  private static void removeUnit(LevelMap lm)
  {
    if(lm != null && selectedUnit != null)
    {
      for(int j = 0; j < waveUnitCount; j++)
      {
        LevelMap unit;
        if((unit = units[j]) == lm)
        {
          units[j] = null;
          break;
        }
      }

      // Only the group at params[14] is searched, so grid must have been built by startWave.
      if(selectedUnit.isRepeating())
      {
        int group = selectedUnit.params[14];

        for(int k = 0; k < grid[group].length; k++)
        {
          LevelMap unit;
          if((unit = grid[group][k]) == lm)
          {
            grid[group][k] = null;
            return;
          }
        }
      }
    }
  }

  public static LevelMap findUnitByTeam(int i)
  {
    LevelMap found = null;

    // When several units share a team, the last one found is returned.
    for(int j = 0; j < waveUnitCount; j++)
    {
      LevelMap unit;
      if((unit = units[j]) != null && unit.team == i)
        found = unit;
    }

    return found;
  }

  private static int totalCost()
  {
    int i = 0;

    for(int j = 0; j < costTable.length; j++)
      i += costTable[j] * GameTables.enemyCosts[j];

    return i;
  }

  private void changeWaveState(int newState)
  {
    switch(newState)
    {
    // Entering state 1 restarts the banner timer; prevState keeps the state that was left.
    case 1:
      bannerTimer = bannerDuration;
      break;
    }

    prevState = state;
    state = newState;
  }
  
  private void trySpawnEnemy(LevelMap lm)
  {
    // params[10] is the spawn chance in percent. Types 0 to 9 allowed by params[9] and available
    // each go into the bag once per unit of weight.
    if(Game.randomInt(0, 100) < params[10])
    {
      // weighted pick among the allowed enemy types
      Game.resetPool(totalSpawnWeight());
      
      for(int type = 0; type < 10; type++)
        if(anyFlag(params[9], 1 << type) && isCategoryAvailable(type))
        {
          int weight = getSpawnWeight(type);
          
          for(int i = 0; i < weight; i++)
            Game.addToPool(new Integer(type));
        }
      
      if(Game.poolSize() > 0)
      {
        int kind = mapUnitKind((Integer) Game.pickFromPool()); 
        LevelMap byLevelMap;
        
        if((byLevelMap = createBarrier(lm.posX, lm.posY, kind)) != null
          && lm.hasFlag(512))
        {
          byLevelMap.setFlag(512);
          byLevelMap.setDepth(70);
        }
      }
    }
  }
  
  private int firstParam()
  {
    return params[0];
  }

  private static int countUnits()
  {
    int i = 0;

    for(int j = 0; j < waveUnitCount; j++)
    {
      LevelMap unit;
      // Only non-null units that are not depleted are counted.
      if((unit = units[j]) != null && !isDepleted(unit))
        i++;
    }

    return i;
  }

  public static int getWaveStat(LevelMap levelmap, int i, int j)
  {
    if(levelmap == null)
      return -1;

    int row = 0;

    switch(levelmap.type)
    {
    case 1:
      if(levelmap.isGroundedGroupTwo())
        row = 1;
      else if(levelmap.isGroupFive())
        row = 2;
      else
      if(levelmap.isGroupFour())
        row = 4;
      else
      if(!levelmap.isStanding() && !levelmap.isWalking() && !levelmap.isDisabled());
      break;

    case 22:
      if(levelmap.splitsOnDeath())
        row = 5;
      else
        row = 6;
      break;

    case 41:
      row = 3;
      break;

    case 20:
      row = 8;
      break;
    }

    // Each i spans four columns, e.g. i = 2, j = 1 reads column 9. Kinds not listed use row 0.
    if(lookup == null)
      readLookup();
    return lookup[row][(i << 2) + j];
  }

  /** Reads the rows of /lookup.txt into lookup. */
  private static void readLookup()
  {
    String text = Util.readResource("/lookup.txt");
    java.util.Vector lines = Util.splitLines(text == null ? "" : text);
    lookup = new int[lines.size()][];
    for(int row = 0; row < lookup.length; row++)
      lookup[row] = Util.parseInts((String) lines.elementAt(row));
  }
  
  private static void storeParam(LevelMap levelmap, int value)
  {
    // The value is written only in endless, survival or challenge mode, and the target slot
    // depends on kind.
    if(Game.isEndlessMode() || Game.isSurvivalMode() || Game.isChallengeMode())
    {
      if(levelmap == null)
        return;
      switch(levelmap.type)
      {
      case 1: 
        levelmap.params[31] = value;
        break;
  
      case 22: 
        levelmap.params[15] = value;
        break;
  
      case 41: 
        levelmap.params[31] = value;
        break;
      }
    }
  }

  /**
   * Two or more groups in params[15] turn on group-wise waves.
   */
  private boolean isRepeating()
  {
    if(params[15] >= 2)
      return true;
    return false;
  }

    /**
     * Spawner state machine. State 0 registers this spawner and shows its message. State 1 counts
     * params[5] down before resuming mode 0. State 2 spawns units while any remain undefeated.
     * State 3 hands over to params[8] and removes itself.
     */
    private void updateType13() {
        switch (state) {
            case 0:
                startWave(this);
                changeWaveState(2);
                Game.showMessage(params[12]);
                return;

            case 1:
                params[5]--;
                if (params[5] <= 0) {
                    // The countdown restarts from params[6] for the next cycle.
                    params[5] = params[6];
                    params[0] = firstParam() + params[1];
                    changeWaveState(0);
                }
                return;

            case 2:
                boolean allDefeated = true;
                for (int index = 0; index < waveUnitCount; index++) {
                    LevelMap unit = units[index];
                    if (unit == null || isDepleted(unit)) {
                        continue;
                    }
                    allDefeated = false;
                    break;
                }

                if (allDefeated) {
                    // Once every unit is defeated, a positive params[2] loops back through the
                    // countdown state. Otherwise the spawner finishes.
                    if (params[2] > 0) {
                        changeWaveState(1);
                    } else {
                        changeWaveState(3);
                    }
                    return;
                }
                if (isRepeating()) {
                    boolean waveDefeated = true;
                    for (int index = 0; index < grid[selectedUnit.params[14]].length; index++) {
                        LevelMap member = grid[selectedUnit.params[14]][index];
                        if (member == null || isDepleted(member)) {
                            continue;
                        }
                        waveDefeated = false;
                        break;
                    }

                    // once the current wave is cleared, wait before moving on to the next one
                    if (waveDefeated) {
                        // params[16] counts down only while the wave is cleared. After a reset to
                        // 32, the spawner returns on 33 more updates before moving to the next
                        // wave.
                        params[16]--;
                        if (params[16] < 0) {
                            params[14]++;
                            // The wave index stops at the last row of grid, so the final wave is
                            // reused rather than indexing past the end.
                            if (params[14] >= grid.length) {
                                params[14] = grid.length - 1;
                            }
                            params[16] = 32;
                        } else {
                            return;
                        }
                    }
                }
                // The recount and spawn attempt run only on every fifth frame.
                if (GameCanvas.frameCounter % 5 == 0) {
                    int activeUnits = 0;
                    for (int index = 0; index < Game.objectCount; index++) {
                        LevelMap unit = Game.objects[index];
                        // Only units with team >= 10000 count toward the cap. Dormant kind-1 units
                        // are not counted.
                        if (isMobileType(unit.type) && !isDepleted(unit) && (unit.type != 1 || unit.isActivated()) && !unit.isRemoved() && unit.team >= 10000) {
                            activeUnits++;
                        }
                    }

                    boolean canSpawn;
                    if (selectedUnit.isRepeating()) {
                        int alive = 0;
                        for (int index = 0; index < grid[selectedUnit.params[14]].length; index++) {
                            LevelMap member = grid[selectedUnit.params[14]][index];
                            if (member != null && !isDepleted(member)) {
                                alive++;
                            }
                        }

                        // In wave mode the cap is the smaller of the wave's survivors and
                        // params[4]. For example, 2 alive with params[4] = 4 allows at most 2
                        // active units.
                        canSpawn = activeUnits < Game.clamp(alive, 0, selectedUnit.params[4]);
                    } else {
                        canSpawn = activeUnits < selectedUnit.params[4];
                    }
                    if (canSpawn) {
                        LevelMap candidate = null;
                        if (selectedUnit.isRepeating()) {
                            for (int index = 0; index < grid[selectedUnit.params[14]].length; index++) {
                                LevelMap member = grid[selectedUnit.params[14]][index];
                                if (member != null && !isDepleted(member) && !member.isActivated()) {
                                    candidate = member;
                                    break;
                                }
                            }

                        } else {
                            for (int index = 0; index < waveUnitCount; index++) {
                                LevelMap unit = units[index];
                                if (unit != null && !isDepleted(unit) && !unit.isActivated()) {
                                    candidate = unit;
                                    break;
                                }
                            }

                        }
                        if (candidate != null) {
                            if (candidate.type == 1 && candidate.isGroupTwo() && Game.player.canAttackNow()) {
                                LevelMap player = Game.player;
                                LevelMap spawned = candidate;
                                if (player != null) {
                                    int region = Game.regionAt(player.posX >> 8, player.posY >> 8);
                                    if (spawned.isGroupTwo()) {
                                        // try the eight positions around the player, starting from a random one,
                                        // until one lies in the player's region
                                        int start;
                                        // Positions are fixed-point with 8 fractional bits, as the
                                        // >> 8 shows. The offset 10240 is 40 << 8, so each try is
                                        // 40 whole units away in one of eight compass directions.
                                        // The start is random so repeated spawns do not favour one
                                        // side.
                                        int direction = start = Game.randomInt(0, 7);
                                        do {
                                            switch (direction) {
                                                case 0:
                                                    spawned.posX = player.posX;
                                                    spawned.posY = player.posY - 10240;
                                                    break;

                                                case 1:
                                                    spawned.posX = player.posX + 10240;
                                                    spawned.posY = player.posY - 10240;
                                                    break;

                                                case 2:
                                                    spawned.posX = player.posX + 10240;
                                                    spawned.posY = player.posY;
                                                    break;

                                                case 3:
                                                    spawned.posX = player.posX + 10240;
                                                    spawned.posY = player.posY + 10240;
                                                    break;

                                                case 4:
                                                    spawned.posX = player.posX;
                                                    spawned.posY = player.posY + 10240;
                                                    break;

                                                case 5:
                                                    spawned.posX = player.posX - 10240;
                                                    spawned.posY = player.posY + 10240;
                                                    break;

                                                case 6:
                                                    spawned.posX = player.posX - 10240;
                                                    spawned.posY = player.posY;
                                                    break;

                                                case 7:
                                                    spawned.posX = player.posX - 10240;
                                                    spawned.posY = player.posY - 10240;
                                                    break;

                                            }
                                            if (region != Game.regionAt(spawned.posX >> 8, spawned.posY >> 8)) {
                                                // A rejected spot is zeroed before trying the next
                                                // direction. If all eight fail, the unit is left at
                                                // (0, 0).
                                                spawned.posX = 0;
                                                spawned.posY = 0;
                                                if (++direction > 7) {
                                                    direction = 0;
                                                }
                                            } else {
                                                break;
                                            }
                                        } while (direction != start);
                                    }
                                    // (0, 0) is the "no spot found" marker, so a real position of
                                    // exactly (0, 0) is treated the same way. The spawn at 262
                                    // still happens either way; only baseY and flag 0x200 depend
                                    // on finding a spot.
                                    if (spawned.posX != 0 || spawned.posY != 0) {
                                        spawned.baseY = player.baseY;
                                        if (player.hasFlag(0x200)) {
                                            spawned.setFlag(0x200);
                                        }
                                    }
                                }
                                candidate.activate();
                                spawnCooldown = 64;
                                return;
                            }
                            LevelMap spawned = candidate;
                            LevelMap player = Game.player;
                            Game.clearCandidates(itemCount);
                            for (int index = 0; index < itemCount; index++) {
                                Particle point = pool[index];
                                if (point == null || point.kind != 3 || point.id != selectedUnit.team) {
                                    continue;
                                }
                                // Filters the team's type-3 points. A point with value <= 0 is
                                // taken only while off screen. A point with value > 0 is taken
                                // only by a kind-1 unit that does not spawn near the player. Both
                                // need mode 0.
                                if ((spawned.type == 1 && !spawned.isGroupTwo() || point.cost <= 0) && (point.cost > 0 || !isOnScreen(point.x, point.y)) && point.mode == 0) {
                                    Game.addCandidate(point);
                                }
                                // Kind 22 additionally takes mode-1 points that have a positive
                                // value. Such a point can be added twice if it also passed the
                                // check above.
                                if (spawned.type == 22 && point.mode == 1 && point.cost > 0) {
                                    Game.addCandidate(point);
                                }
                            }

                            // order the spawn points by distance to the player
                            int count = Game.candidateCount();
                            // Exchange sort by distance to the player, ascending, so index 0 is
                            // the nearest point. It is quadratic in the candidate count.
                            for (int first = 0; first < count - 1; first++) {
                                for (int second = first + 1; second < count; second++) {
                                    Particle nearer = (Particle) Game.candidates[first];
                                    Particle farther = (Particle) Game.candidates[second];
                                    if (Game.pointDistance(nearer.x, nearer.y, player.posX, player.posY) > Game.pointDistance(farther.x, farther.y, player.posX, player.posY)) {
                                        Game.swapCandidates(first, second);
                                    }
                                }

                            }

                            // params[13] picks which of the sorted points to use, where 0 is the
                            // nearest. The chosen point is null-checked below.
                            Game.selectedIndex = Game.clamp(selectedUnit.params[13], 0, Game.candidateCount());
                            Particle point = (Particle) Game.selectedCandidate();
                            if (point != null) {
                                // Free points, and units other than kinds 1 and 22, spawn
                                // unconditionally. Otherwise the point's value must be affordable,
                                // or nothing spawns this time.
                                if (point.cost <= 0 || spawned.type != 1 && spawned.type != 22) {
                                    spawned.posX = point.x;
                                    spawned.posY = point.y;
                                    if (spawned.updateCurrentTile() == 12) {
                                        spawned.setFlag(0x200);
                                        spawned.setDepth(70);
                                    }
                                    spawned.activate();
                                    spawnCooldown = 64;
                                } else if (canSpend(point.cost, spawned.team)) {
                                    spawned.posX = point.x;
                                    spawned.posY = point.y;
                                    if (spawned.type == 1) {
                                        // The spent value is kept on the unit: in params[5] for
                                        // kind 1 and in params[8] otherwise.
                                        spawned.params[5] = point.cost;
                                    } else {
                                        spawned.params[8] = point.cost;
                                    }
                                    spawned.activate();
                                    spawnCooldown = 64;
                                }
                                if (spawned.isActivated()) {
                                    LevelMap target = Game.findTarget(spawned);
                                    if (target != null) {
                                        // In neutral mode the new unit is linked to team -1
                                        // instead of the target's team.
                                        if (Game.isNeutralMode()) {
                                            Game.neutralCount++;
                                            storeParam(spawned, -1);
                                        } else {
                                            storeParam(spawned, target.team);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;

            case 3:
                if (params[8] >= 0) {
                    transferTo(params[8], false);
                }
                // selectedUnit is static and shared, so clearing it here affects every reader of
                // it.
                selectedUnit = null;
                destroy();
                return;
        }
    }

    private void markArea(int spriteId) {
        // bounds2 is built lazily on first use.
        if (bounds2 == null) {
            updateBounds(1);
        }
        // The fill value is 12 for sprite 3 with flag 512, 1 for sprite 3 otherwise, and 2 for any
        // other sprite.
        if (spriteId == 3) {
            if (hasFlag(512)) {
                Game.fillArea(bounds2[0], bounds2[1], bounds2[2], bounds2[3], 12);
            } else {
                Game.fillArea(bounds2[0], bounds2[1], bounds2[2], bounds2[3], 1);
            }
        } else {
            Game.fillArea(bounds2[0], bounds2[1], bounds2[2], bounds2[3], 2);
        }
    }

    /** Type 40's state setter: 1 shut, 2 opening, 3 open, 4 closing. */
    public final void transitionGate(int newState) {
        switch (newState) {
            case 1:
                playAnim(0, -1);
                markArea(getSpriteId());
                break;

            case 2:
                playAnim(1, 1);
                Game.playSound(11);
                break;

            case 3:
                playAnim(3, -1);
                markArea(getSpriteId());
                break;

            case 4:
                playAnim(2, 1);
                markArea(getSpriteId());
                Game.playSound(11);
                break;
        }
        // prevState and state are updated after the animation and area changes, so those run while
        // the old state is still visible.
        prevState = state;
        state = newState;
    }

    public final void initTransition() {
        // These preparations run first because getSpriteId is read right after. A sprite id
        // outside 0 to 3 leaves the state unchanged.
        updateBounds(3);
        updateBounds(0);
        updateBounds(1);
        if (getSpriteId() == 3) {
            transitionGate(3);
        } else
        if (getSpriteId() == 0) {
            transitionGate(1);
        } else
        if (getSpriteId() == 2) {
            transitionGate(4);
        } else
        if (getSpriteId() == 1) {
            transitionGate(2);
        }
    }

    private void assignState(int newState) {
        prevState = state;
        state = newState;
    }

    private void updateType16() {
        switch (state) {
            case 0:
                if (params[0] == 2) {
                    params[6] = 0;
                    params[7] = 0;
                    bounds = Game.ensureRect(bounds);
                    TextRenderer textRenderer = bodySprite.getSheet();
                    int frame = textRenderer.frameAt(bodySprite.getAnimation(), 0);
                    bounds[0] = textRenderer.getCellX(frame);
                    bounds[1] = textRenderer.getCellY(frame);
                } else {
                    int rect[] = new int[4];
                    mainSprite.getSheet().fillRegion(mainSprite.getAnimation(), 0, 0, rect, 0);
                    if (params[0] == 0) {
                        // Direction 0 starts one full width left of 0 and ends at 0. Direction 1
                        // starts at 240 and ends at 240 minus the width.
                        params[2] = -rect[2];
                        params[4] = 0;
                    } else
                    if (params[0] == 1) {
                        params[2] = 240;
                        params[4] = 240 - rect[2];
                    }
                    params[6] = params[2];
                    params[7] = 240;
                    bounds = Game.ensureRect(bounds);
                    mainSprite.getSheet().fillRegion(mainSprite.getAnimation(), 0, 1, bounds, 0);
                    // Converts the rect's corner to its centre, e.g. x 10 with width 20 becomes
                    // 20.
                    bounds[0] += bounds[2] >> 1;
                    bounds[1] += bounds[3] >> 1;
                    altBounds = Game.ensureRect(altBounds);
                    mainSprite.getSheet().fillRegion(mainSprite.getAnimation(), 0, 2, altBounds, 0);
                    altBounds[0] += altBounds[2] >> 1;
                    altBounds[1] += altBounds[3] >> 1;
                }
                assignState(1);
                break;

            case 1:
                if (params[0] == 2) {
                    // Direction 2 raises params[7] by 3 per update. From 0 it reaches 40 after 14
                    // updates (42).
                    params[7] += 3;
                    if (params[7] >= 40) {
                        assignState(4);
                    }
                } else {
                    params[6] += params[1];
                    // Overshoot is clamped to the target. params[1] must be positive in direction
                    // 0 and negative in direction 1, or this state never ends.
                    if (params[6] > params[4] && params[0] == 0 || params[6] < params[4] && params[0] == 1) {
                        params[6] = params[4];
                        assignState(2);
                    }
                }
                break;

            case 2:
                // Waits params[9] in frame-time units, not in frames.
                params[9] -= GameCanvas.frameTime;
                if (params[9] <= 0) {
                    assignState(3);
                }
                break;

            case 3:
                params[6] -= params[1];
                // Mirror of the slide-in: it moves back toward the start params[2] and clamps
                // there.
                if (params[6] <= params[2] && params[0] == 0 || params[6] >= params[2] && params[0] == 1) {
                    params[6] = params[2];
                    assignState(4);
                }
                break;

            case 4:
                destroy();
                // Removing this popup also clears Game.popup.
                Game.popup = null;
                break;
        }
    }

    /**
     * indexBuffer holds five 4-int records (x, y, sprite id, sprite index), oldest first. This
     * shifts every record down one slot and writes the newest into slot 4 (indices 16 to 19). The
     * buffer is static and shared by all instances.
     */
    private void recordHistory() {
        for (int slot = 0; slot < 4; slot++) {
            indexBuffer[slot * 4] = indexBuffer[4 * (slot + 1)];
            indexBuffer[slot * 4 + 1] = indexBuffer[4 * (slot + 1) + 1];
            indexBuffer[slot * 4 + 2] = indexBuffer[4 * (slot + 1) + 2];
            indexBuffer[slot * 4 + 3] = indexBuffer[4 * (slot + 1) + 3];
        }

        indexBuffer[16] = posX;
        indexBuffer[17] = posY;
        indexBuffer[18] = getSpriteId();
        indexBuffer[19] = getSpriteIndex();
    }

    /**
     * Seeds all five records with the current values so no stale entries are left. It runs on
     * entering states 5 and 13.
     */
    private void fillHistory() {
        for (int slot = 0; slot < 5; slot++) {
            indexBuffer[slot * 4] = posX;
            indexBuffer[slot * 4 + 1] = posY;
            indexBuffer[slot * 4 + 2] = getSpriteId();
            indexBuffer[slot * 4 + 3] = getSpriteIndex();
        }

    }

    private static LevelMap createAt(int x, int y) {
        short[] data = new short[16];
        data[0] = 41;
        data[1] = -1;
        // Pixel coordinates are truncated to short, so values outside the short range wrap.
        data[2] = (short) GameCanvas.fromFixed(x);
        data[3] = (short) GameCanvas.fromFixed(y);
        data[4] = 0;
        data[5] = 0;
        data[6] = 20;
        data[7] = 400;
        data[11] = -1;
        data[8] = 0;
        data[12] = 0;
        data[9] = 0;
        data[10] = -1;
        data[13] = -1;
        data[14] = -1;
        return LevelMap.create(41, data);
    }

    private void setHealth41(int health) {
        if (health < 0) {
            health = 0;
        }
        params[1] = health;
    }

    public final boolean isAtTarget() {
        if (params[6] == 1) {
            return true;
        }
        return false;
    }

    private boolean isTimerDone() {
        if (params[11] <= 0) {
            return true;
        }
        return false;
    }

    private int computeBaseOffset() {
        int offset = 0;
        switch (state) {
            case 2:
                offset = 1536;
                break;

            case 23:
                offset = 1536;
                break;

            case 13:
                offset = 4864;
                break;

            case 5:
                offset = 4352;
                break;

            default:
                offset = 0;
                break;
        }
        // The value is stored in params[8] as well as returned. 1536 is 6 << 8, i.e. 6 whole units
        // per step.
        return params[8] = offset;
    }

    private int computeCooldown() {
        // These early returns leave params[7] untouched; only the state table below writes it.
        if (team >= 10000 && selectedUnit != null) {
            return getWaveStat(this, selectedUnit.params[11], 1);
        }
        if (Game.mode == 10) {
            return getWaveStat(this, 9, 1);
        }
        switch (state) {
            case 15:
                params[7] = 100;
                break;

            case 11:
                params[7] = 40;
                break;

            case 22:
                params[7] = 80;
                break;

            case 6:
                params[7] = 60;
                break;

            case 8:
                params[7] = 50;
                break;

            default:
                params[7] = 0;
                break;
        }
        return params[7];
    }

    private static boolean isMode5() {
        if (Game.mode == 5) {
            return true;
        } else {
            return false;
        }
    }

    public final void handleStrike(int damage, int source) {
        // Source 22 is refused in mode 5 unless the unit is in state 23 or 24. Every other source
        // is refused when canAct is false.
        if (source == 22) {
            if (isMode5() && state != 24 && state != 23) {
                return;
            }
        } else if (!canAct()) {
            return;
        }
        // These sources skip the hit table. Source 12 replaces the damage with the special's value
        // and does nothing if that is not positive.
        if (source == 17 || source == 19 || source == 18 || source == 1 || source == 2 || source == 3 || source == 4 || source == 12) {
            if (source == 12) {
                tryUseSpecial();
                damage = PlayerActor.specialDamage;
                if (damage <= 0) {
                    return;
                }
            }
        } else {
            int table[] = GameTables.hitTable;
            // The flagged table applies only when the player has flag 512 and this unit does not.
            if (Game.player.hasFlag(512) && !hasFlag(512)) {
                table = GameTables.flaggedHitTable;
            }
            int hitValue = table[Game.player.getCurrentSlot()];
            // A zero hit value still applies damage; it also staggers into state 7 unless the unit
            // is already in state 3 or 7.
            if (hitValue == 0) {
                if (canAct() && state != 3 && state != 7) {
                    changeState(7);
                    if (prevState == 5 || prevState == 6) {
                        params[14] = 192;
                    }
                }
            } else if (state == 5 || state == 6) {
                return;
            }
        }
        int health;
        setHealth41(health = params[1] - damage);
        if (health > 0) {
            if (source == 22 && isMode5()) {
                changeState(24);
                params[33] = 3;
            }
        } else {
            Game.onUnitKilled(this);
            // On death, state 15 turns the player to its facing params[4], and state 3 restores the
            // radius saved in params[5]. Both must be read before setState(18) overwrites the
            // state.
            if (state == 15) {
                Game.player.setFacingAll(params[4]);
                Game.player.changeState(124);
                adjustExit();
            } else if (state == 3) {
                radius = params[5];
            }
            changeState(18);
        }
        if (source == 1) {
            updateSprite(3);
        } else if (source == 22) {
            updateSprite(2);
        } else {
            updateSprite(0);
        }
    }

    public final boolean canAct() {
        if (hasScript()) {
            return false;
        }
        // While mode 5 is unfinished, only state 24 can act, whatever the other checks say.
        if (Game.mode == 5 && !Game.isModeFinished()) {
            if (isActivated() && !hasFlag(64) && state == 24) {
                return true;
            } else {
                return false;
            }
        }
        if (isActivated() && !hasFlag(64) && state != 18 && state != 19
                && state != 0 && state != 14 && state != 15
                && state != 16 && state != 21) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Places the player one fixed-point step below this unit's posY for exits 0, 1 and 7, and one
     * step above for 2 to 6. Other values leave the player where it is.
     */
    private void adjustExit() {
        switch (params[4]) {
            case 0:
            case 1:
            case 7:
                Game.player.posY = posY + 1;
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                Game.player.posY = posY - 1;
                break;
        }
    }

    private void followTarget(LevelMap target) {
        if (target == null) {
            return;
        }
        setDirectionToPoint(target.posX, target.posY);
    }

    private void moveToDirection(int animation, int loop) {
        animation = stepAnimation(animation, 0, params[4]);
        playAnim(animation, loop);
    }

    private void setDirectionToPoint(int x, int y) {
        int direction = quadrantOf(x - posX, y - posY);
        // The current state is re-entered only when the direction changes, so its animation
        // matches the new direction. This also reruns that state's side effects, such as history
        // fill or activation.
        if (params[4] != direction) {
            params[4] = direction;
            changeState(state);
        }
    }

    private void setAimPoint(int x, int y) {
        aimPoint = new Particle(x, y);
    }

    /** Type 41's lance charge steers at x, y: its step vector (dx, dy), which moveWithCollision takes. */
    private void moveTo(int x, int y) {
        setStepVector(x, y);
    }

    private void setStepVector(int x, int y) {
        int angle = GameCanvas.angleOf(x - posX, y - posY);
        // The >> 8 removes the scale of the cos and sin values. computeBaseOffset gives the same
        // value for both calls.
        dx = computeBaseOffset() * GameCanvas.cos(angle) >> 8;
        dy = computeBaseOffset() * GameCanvas.sin(angle) >> 8;
    }

    /**
     * prevState is updated even when re-entering the same state.
     */
    private void changeState(int newState) {
        prevState = state;
        state = newState;
        switch (newState) {
            case 1:
                activate();
                moveToDirection(0, -1);
                break;

            case 2:
                moveToDirection(10, -1);
                break;

            case 24:
                moveToDirection(45, -1);
                break;

            case 23:
                moveToDirection(10, -1);
                break;

            case 3:
                params[19] = PlayerActor.stunDuration();
                setFlag(0x20000000);
                // The radius is forced to 1 here; takeDamage restores it from params[5] on death.
                radius = 1;
                activate();
                break;

            case 12:
                moveToDirection(97, 1);
                break;

            case 18:
                setHealth41(0);
                activate();
                resetAnimFrame();
                moveToDirection(152, 1);
                break;

            case 7:
                activate();
                moveToDirection(147, 1);
                break;

            case 13:
                fillHistory();
                moveToDirection(102, 1);
                break;

            case 4:
                moveToDirection(25, 1);
                break;

            case 21:
                moveToDirection(132, 1);
                params[20] = posX;
                params[21] = posY;
                // States 21 and 5 read aimPoint, so it must be set beforehand.
                params[24] = aimPoint.x;
                params[25] = aimPoint.y;
                params[22] = (params[20] + params[24]) / 2;
                // The arc's apex is 0xc800 (200 << 8, 200 whole units) above the higher of the two
                // end points, centred on their midpoint.
                int topY = params[21] < params[25] ? params[21] : params[25];
                params[23] = topY - 0xc800;
                params[26] = 0;
                params[27] = getAnimationLength();
                break;

            case 20:
                activate();
                moveToDirection(127, 1);
                break;

            case 8:
                moveToDirection(142, 1);
                break;

            case 9:
                moveToDirection(0, -1);
                break;

            case 10:
                moveToDirection(25, 1);
                break;

            case 6:
                params[29] = 1;
                moveToDirection(102, 1);
                break;

            case 15:
                moveToDirection(112, -1);
                break;

            case 14:
                moveToDirection(107, 1);
                break;

            case 16:
                moveToDirection(117, 1);
                break;

            case 11:
                moveToDirection(15, 1);
                break;

            case 5:
                fillHistory();
                setStepVector(aimPoint.x, aimPoint.y);
                moveToDirection(102, -1);
                break;

            case 22:
                Game.shakeScreen(15, 15, 9);
                moveToDirection(137, 1);
                break;

            case 17:
                activate();
                moveToDirection(30, 1);
                break;

            // State 19 only sets params[12] and keeps the current animation.
            case 19:
                params[12] = 160;
                break;

            case 0:
                break;
        }
    }
	private void updateType41() {
		// When updateScript() returns true, this whole tick is skipped: no targeting, no cooldown
		// decrements, no state update.
		if(updateScript()) return;
		highlightPreview();
		if(Game.gameMode==5) {
			target=Game.findObject(params[31]);
			// In game mode 5 the unit tracks the unit whose id is in params[31]. If that unit is
			// gone it falls back to the player, so target is never null after this point.
			if(target==null) target=Game.player;
		}else {target=Game.findTarget(this);}
		tryClaimObject();
		// Cooldown counters count down once per tick and stop at 0. A value of 64*3 therefore
		// blocks that move for 192 ticks.
		if(params[11]>0) params[11]--;
		if(params[13]>0) params[13]--;
		if(params[14]>0) params[14]--;
		if(params[15]>0) params[15]--;
		if(params[19]>0) params[19]--;
		if(params[16]>0) params[16]--;
		if(params[33]>0) params[33]--;
		// This countdown only runs while params[28] is 0 or more. Radius is 1 while it is 3 or
		// more, and 2 for the last three ticks. When it reaches -1, radius goes back to params[5]
		// and the countdown stops.
		if(params[28]>=0) {
			params[28]--;
			if(params[28]<0) {radius=params[5];}
			else if(params[28]<3) radius=2;
			else {radius=1;}
		}
		// A pending paratroop node interrupts any state except the ones listed here, so hurt,
		// death, spawn and drop sequences are never cut short.
		if(state!=3 && state!=18 && state!=19 && state!=0 && state!=17 && state!=23 && state!=24 && state!=7) {
			Particle item=findNode(params[32]);
			if(item!=null && item.kind==1) {
				currentNode=item;
				currentNode.activate();
				changeState(23);
			}
		}
		boolean chase=false;
		if((params[15]<=0) && (target==Game.player) && (Game.player.params[3]>0) && (Game.player.state!=120)) {
			// The lance charge fires when health is at most a third of params[2] (90 gives 30).
			// States 12 to 16 are excluded so a charge or capture in progress is not restarted.
			chase=(params[1]<=params[2]/3) && !isDepleted(this) && (state!=18) && (state!=19) && (state!=0) && (state!=3) && (state!=20) && (state!=21) && (state!=22) && (state!=7) && (state<12 || state>16);
		}
		// The state changes before the switch, so case 12 runs in this same tick.
		if(chase) {changeState(12);}
		switch(state) {
		case 0:
			if(params[3]>0) {//If it needs loading normally
				script=new Animator();
				script.setSource(Animator.load(params[3]));
				script.start();
				params[3]=-1;//Only need to load once
			}
			changeState(1);
			break;
		case 1:
			if(isTimerDone() && (Game.player.params[3]>0)){
				aimPoint=null;
				params[30]=70;
				changeState(2);
			}
			break;
		case 2:
			if(aimPoint==null && (Game.player.state!=120)) {
				followTarget(target);
				boolean res=tryStep(target.posX,target.posY,computeBaseOffset());
				int distance=Game.distance(target,this);
				if(distance<=60) {
					setAimPoint(target.posX,target.posY);
				}else if(params[14]<=0 && (target==Game.player && Game.player.state!=120) && Game.inRange(Game.distance(target,this),100,140)){
					changeState(4);
				}else if(params[16]<=0 && (target==Game.player && Game.player.state!=120) && Game.player.params[3]>0 && (params[1]<=(params[2]<<1)/3) && Game.inRange(Game.distance(target,this),80,160)){
					changeState(20);
				}
				// This runs after the distance checks. An unreachable target switches to the vine
				// even when a jump was just chosen.
				if(!res && params[16]<=0) {
					changeState(20);
				}
			}else {
				if(aimPoint!=null) {
					setStepVector(aimPoint.x,aimPoint.y);
					boolean res=false;
					if(!(res=tryStep(aimPoint.x,aimPoint.y,computeBaseOffset())) && params[16]<=0) {
						changeState(20);
						break;
					}else {
						int distance=Game.pointDistance(aimPoint.x,aimPoint.y,posX,posY);
						if(distance<35) {changeState(8);}//hit animation.
					}
				}
			}
			break;
		case 3: //Hurt
			if(params[19]<=0) {
				resetAnimFrame();
				// Leaving Hurt normally returns to the previous state. From a jump or landing it
				// goes to Stand with the jump on cooldown, and from Launched it goes to Stand.
				if((prevState!=5) && (prevState!=6)) {
					if(prevState==7) {changeState(1);break;}
					changeState(prevState);break;
				}else {changeState(1);params[14]=64*3;break;}
			}
			break;
		case 4: //Jump Prepare
			if(mainSprite.isFinished()) {
				setAimPoint(target.posX,target.posY);
				setStepVector(aimPoint.x,aimPoint.y);
				changeState(5);
			}
			break;
		case 5: //Jumping
			recordHistory();
			setStepVector(posX+dx,posY+dy);
			if(moveWithCollision()) {
				fillHistory();
				dx=0;dy=0;
				changeState(1);params[14]=64*3;break;
			}else {
				int dis=Game.pointDistance(aimPoint.x,aimPoint.y,posX,posY);
				if(dis<=35) {changeState(6);}//End of Jump
			}
			break;
		case 6: //Landing
			if(mainSprite.isFinished()) {
				if(isTimerDone()){
					// Each chained jump costs 30 from params[30], which case 1 sets to 70. The
					// odds run 70%, 40%, 10%, then stop.
					if(params[29]==1 && params[30]>0 && GameCanvas.random(1, 100)<=params[30]) {
						params[30]-=30;
						changeState(4);
						setStepVector(target.posX,target.posY);
					}else changeState(1);
				}
				// This break means the landing hit below is only checked while the landing
				// animation is still playing.
				break;
			}
			updateBounds(2);
			if(!Game.isEmptyRect(bounds3)) {
				if(Game.distance(this,target)<=70 && isSameLayer(this,target)) {
					interact(target,computeCooldown(),16,0,0,8);
					params[29]=0;
				}
				// The cooldowns start whenever the hit box is active, whether or not damage
				// landed.
				params[11]=16;params[14]=64*3;break;
			}
			break;
		case 7: //Launched
			if(mainSprite.isFinished()) {
				if((prevState!=5) && (prevState!=6)) {
					changeState(prevState);break;
				}else {changeState(1);}
			}
			break;
		case 8: //Attack anim
			updateBounds(2);
			if(!Game.isEmptyRect(bounds3) && Game.distance(this,target)<=35) {
				if(layersMeet(this, target, true)) {
					boolean hit=(target==Game.player && Game.player.isInForeground()) || (target!=Game.player && !isDepleted(target));
					if(hit) {
						int dmg=computeCooldown();
						interact(target,dmg,8,0,0,8);
						dmg=Game.player.perkDamageBonus(dmg);
						if(target==Game.player && dmg>0) {
							handleStrike(dmg, -1);
							if(params[1]<=0) {
								// If the counter damage killed this unit, stop here without the
								// animation-finished transition.
								break;
							}
						}
					}
				}
			}
			if(mainSprite.isFinished()) {
				params[11]=16;changeState(9);break;
			}else break;
		case 9: //Idle after attack
			if(isTimerDone()) {changeState(1);}break;
		case 10: //Spikes Attack Prepare
			if(mainSprite.isFinished()) {
				changeState(11);
			}break;
		case 11://Spikes Attack Release
			int targetX=0,targetY=0,idx=0;
			int[] st=mainSprite.getAnchor((int[])null,0,0);
			if(st!=null) {
				if(attackAnim==null && !mainSprite.isFinished()){
					// Frame offsets are shifted left by 8 into world units; positions keep 8
					// fractional bits, as posX>>8 for tiles shows.
					targetX=posX+(st[idx++]<<8);
					targetY=posY+(st[idx++]<<8);
					targetX=Game.toScreenX(targetX);
					targetY=Game.toScreenY(targetY);
				}
			}
			if(mainSprite.isFinished()) {
				attackAnim=null;
				if(isTimerDone()) {changeState(1);}break;
			}else{
				updateBounds(2);
				if(!Game.isEmptyRect(bounds3)) {
					if(st!=null) {
						// idx continues from the block above. If that block ran, this reads st[2]
						// and st[3]; otherwise it reads st[0] and st[1].
						targetX=posX+(st[idx++]<<8);
						targetY=posY+(st[idx]<<8);
					}
					// aim at the player, plus two spikes spread to either side
					int angle=GameCanvas.angleOf(midpointX(Game.player.altBounds)-targetX, midpointY(Game.player.altBounds)-targetY);
					int dRandom=GameCanvas.random(25);
					Game.spawnProjectile(29, angle, targetX, targetY, getSortDepth(), posX, posY, false, 0, flags|0x200, Game.player);
					Game.spawnProjectile(29, angle-dRandom, targetX, targetY, getSortDepth(), posX, posY, false, 0, flags|0x200, Game.player);
					Game.spawnProjectile(29, angle+dRandom, targetX, targetY, getSortDepth(), posX, posY, false, 0, flags|0x200, Game.player);
					params[11]=16;params[13]=64*3;attackAnim=null;break;
				}
			}break;
		case 12: //Lance Prepare
			if(mainSprite.isFinished()) {
				changeState(13);
			}break;
		case 13: //Lance Attack
			followTarget(target);
			moveTo(target.posX,target.posY);
			recordHistory();
			setStepVector(posX+dx,posY+dy);
			if(moveWithCollision()) {
				fillHistory();
				dx=0;dy=0;
				changeState(1);params[15]=240;break;
			}if(intersectsWith(Game.player,1) && isSameLayer(this,target)) {
				Game.player.posX=posX;
				Game.player.posY=posY;
				switch(params[4]) {
				// Facing 0, 1 or 7 puts the player one unit above this unit, and facing 2 to 6 one
				// unit below.
				case 0:case 1:case 7:Game.player.posY=posY-1;break;//Up
				case 2:case 3:case 4:case 5:case 6:Game.player.posY=posY+1;break;//Down
				}
				changeState(14);
				Game.player.setFacingAll(params[4]);
				// Player state 120 turns off the chase, jump and vine checks above while the
				// capture lasts.
				Game.player.changeState(120);
				Game.player.onCaptured();
			}break;
		case 14: //Capture Start
			if(mainSprite.isFinished()) {
				// The player has 80 ticks to escape.
				changeState(15);params[18]=80;
				Game.player.setFacingAll(params[4]);
				Game.player.changeState(121);
			}break;
		case 15: //Capturing
			params[18]--;
			if(params[18]>0 && params[17]<4) {
				placeAt(127,midpointX(Game.player.bounds),Game.player.bounds[1]);
				// Four presses of key mask 16416 break free. consumeKey makes each press count
				// only once.
				if(Game.isKeyPressed(16416)) {
					params[17]++;
					Game.consumeKey(16416);
				}
			}
			if(params[17]>=4) {
				Game.player.setFacingAll(params[4]);
				Game.player.changeState(124);
				adjustExit();
				changeState(1);params[11]=16;params[15]=240;params[17]=0;break;
			}
			if(params[18]<=0) {
				int dmg=computeCooldown();
				Game.player.setFacingAll(params[4]);
				// The timeout kills the player only if remaining life is at most one hit;
				// otherwise it deals that hit and releases.
				if(Game.player.params[3]<=dmg) {
					Game.player.changeState(123);
					Game.player.setLife(0);
					changeState(16);
				}else {
					interact(target,dmg,8,0,0,8);
					Game.player.changeState(124);
					changeState(1);params[11]=16;
				}
				adjustExit();
				params[15]=240;
			}
			break;
		case 16: //Capturing Success
			if(mainSprite.isFinished()) {changeState(1);}
			break;
		case 17: //Materialize on Enemy
			if(mainSprite.isFinished()) {
				followTarget(target);
				changeState(1);
			}
			break;
		case 18: //Shrink and Out
			// The drop is retried every tick until it succeeds. After that, params[10] is -1 so it
			// happens only once.
			if(params[10]>=0) {if(transferTo(params[10],true)) {params[10]=-1;}}
			if(mainSprite.isFinished()) {
				Game.removeUnit(this);
				Game.refreshUnits();
				if(selectedUnit!=null) removeUnit(this);
				if((target!=null)&&(baseY==target.baseY)) {setDepth(target.baseY-1);}
				changeState(19);
			}break;
		case 19: //Die and Remove
			// params[12] is the number of ticks between removal and destroy().
			params[12]--;
			if(params[12]<=0) {
				removeUnit(this);
				destroy();
			}break;
		case 20: //Vine Prepare
			if(mainSprite.isFinished()) {
				setAimPoint(target.posX,target.posY);
				LevelMap vine = Game.spawn(target.posX,target.posY,42,36);
				if(vine != null) vine.setDepth(target.baseY-1);
				setStepVector(aimPoint.x,aimPoint.y);
				changeState(21);
			}
			break;
		case 21: //Vine Attack
			if(params[26]<=params[27]) {
				// The curve parameter runs from 0 to MathUtil.unit over params[27]+1 ticks. With
				// params[27]=10 it takes 11 samples, and params[27] must not be 0.
				GameCanvas.evalCurve(Game.toScreenX(params[20]),Game.toScreenY(params[21]),Game.toScreenX(params[22]),Game.toScreenY(params[23]),Game.toScreenX(params[24]),Game.toScreenY(params[25]),params[26]*GameCanvas.ONE/params[27]);
				screenX=GameCanvas.curveX;screenY=GameCanvas.curveY;
				restoreOffset();
				params[26]++;
			}else {changeState(22);}
			break;
		case 22: //Vine Retract
			if(mainSprite.isFinished()) {
				if(isTimerDone()) {
					int tile=Game.tileTypeAt(posX>>8,posY>>8);
					if(tile==16) {
						if(isOnBaseLayer() || hasFlag(512)) {setFlag(16384);setDepth(70);}
					}else if(tile==12) {
						setFlag(512);setDepth(70);
					}else if(tile==1) {
						clearFlag(512);setDepth(20);
					}
					if(tile==12 || tile==1) {
						if(hasFlag(16384)) {clearFlag(16384);}
					}
					changeState(1);
				}break;
			}updateBounds(2);
			if(!Game.isEmptyRect(bounds3)) {
				if(Game.intersects(bounds3,target.bounds2)) {
					interact(target,computeCooldown(),16,0,0,8);
				}
				params[11]=16;params[16]=64*3;break;
			}break;
		case 23: //Paratrooping down
			int paradRange=computeBaseOffset();
			if(currentNode!=null) {
				setStepVector(currentNode.x, currentNode.y);
				params[3]=currentNode.animId;
				// Node range is shifted into the same 8-bit fixed-point units as positions.
				paradRange=currentNode.range<<8;
			}
			int prox=advancePath(paradRange,GameCanvas.frameStep);
			// A return of 1 from advancePath ends the drop. The deferred animation is loaded once,
			// then the unit re-targets and stands.
			if(prox == 1){
				if(params[3]>0) {
					script=new Animator();
					script.setSource(Animator.load(params[3]));
					script.start();
					params[3]=-1;
					updateScript();
				}
				params[32]=-1;
				changeState(1);
				target=Game.findTarget(this);
			}
			break;
		case 24: //trap waiting.
			if(params[33]<=0) {
				if(currentNode!=null) {currentNode.activate();}
				changeState(23);
			}
			break;
		}
		handleClick();
	}
	
	private void drawLayer() {
		if(mainSprite == null)
			return;
		
		TextRenderer t = mainSprite.getSheet();
		int seq = mainSprite.getAnimation();
		
		int fw = t.getCellWidth(t.frameAt(seq, 0));
		int fh = t.getCellHeight(t.frameAt(seq, 0));
		
		// One extra tile per axis covers a layer size that is not a whole number of frames, e.g.
		// 100 / 30 + 1 = 4 tiles.
		int w = params[4] / fw + 1;
		int h = params[5] / fh + 1;
		
		int x = screenX + params[2];
		int y = screenY + params[3];
		
		GameCanvas.setClip(x, y, params[4], params[5]);
		switch(params[6]) {
			case 3:
				applyPosition();
				
				break;

			case 1:
				// plain tiled fill of the clip area
				for(int i = 0; i < w; i++)
					for(int j = 0; j < h; j++) {
						mainSprite.setFrame(radius);
						mainSprite.setPosition(x + i * fw, y + j * fh - delay);

						mainSprite.draw();
					}
				
				break;

			case 2:
				// single image dragged by the pointer, limited to half the layer size
				int dx = 0;
				int dy = 0;
				
				// Once an offset is non-zero, dragging continues even with the pointer outside
				// bounds. It needs pointer movement since the last update.
				if((Game.isPointerIn(bounds, Game.pointerState) || params[7] != 0 || params[8] != 0) && !(Game.prevPointerX == Game.pointerX && Game.prevPointerY == Game.pointerY)) {
					dx = Game.pointerX - Game.prevPointerX;
					dy = Game.pointerY - Game.prevPointerY;
					
					params[7] += dx;
					params[8] += dy;
					
					if(params[7] >= params[4] / 2)
						params[7] = params[4] / 2;
					else if(params[7] <= -params[4] / 2)
						params[7] = -params[4] / 2;
					
					if(params[8] >= params[5] / 2)
						params[8] = params[5] / 2;
					else if(params[8] <= -params[5] / 2)
						params[8] = -params[5] / 2;
				}
				
				// The stored offset is halved when drawn, so the image moves at most a quarter of
				// the layer size from screenX/screenY.
				x = screenX + params[7] / 2;
				y = screenY + params[8] / 2;
				
				mainSprite.setFrame(radius);
				mainSprite.setPosition(x, y - delay);
				
				mainSprite.draw();
				
				break;
				
			case 0:
				// tiled layer scrolling at half the pointer movement, wrapped to one tile
				if(!(Game.prevPointerX == Game.pointerX && Game.prevPointerY == Game.pointerY)) {
					params[7] += (Game.pointerX - Game.prevPointerX) / 2;
					// Java's % keeps the sign of the dividend, so the offset stays strictly
					// between -fw and fw and can be negative.
					params[7] %= fw;
					
					params[8] += (Game.pointerY - Game.prevPointerY) / 2;
					params[8] %= fh;
				}
				
				x += params[7];
				y += params[8];
				
				// Starting at -1 and ending at w adds a tile on each side, so the clip area stays
				// covered for any offset in (-fw, fw).
				for(int i = -1; i <= w; i++)
					for(int j = -1; j <= h; j++) {
						mainSprite.setFrame(radius);
						mainSprite.setPosition(x + i * fw, y + j * fh - delay);

						mainSprite.draw();
					}
				
				break;
		}
		
		// Restores the full 240x320 clip that the layer narrowed.
		GameCanvas.setClip(0, 0, 240, 320);
	}
	
	private static int mapUnitKind(int unitTypeId) {
		int idx = 0;
		
		switch(unitTypeId) {
			case 0:
				idx = 4;
				
				break;
			case 1:
				idx = 24;
				
				break;
			case 2:
				idx = 0;
				
				break;
			case 3:
				idx = 16;
				
				break;
			case 4:
				idx = 32;
				
				break;
			case 5:
				idx = 51;
				
				break;
			case 6:
				idx = 59;
				
				break;
			case 7:
				idx = 63;

				break;
			case 8:
				idx = 71;
				
				break;
			case 9:
				idx = 67;
				
				break;
		}
		
		// Ids without a case return 0, the same kind as id 2.
		return idx;
	}
	
	private static int getSpawnWeight(int unitTypeId) {
		int weight = 0;
		
		switch(unitTypeId) {
			case 0:
				weight = 10;
				
				break;
			case 1:
				weight = 35;
				
				break;
			case 2:
				weight = 15;
				
				break;
			case 3:
				weight = 20;
				
				break;
			case 4:
				weight = 15;
				
				break;
			case 5:
				weight = 15;
				
				break;
			case 6:
				weight = 50;
				
				break;
			case 7:
				weight = 50;
				
				break;
			case 8:
				weight = 2;
				
				break;
			case 9:
				weight = 2;
				
				break;
		}
		
		// Ids without a case weigh 0. The ten weights add up to 214, so with every kind allowed,
		// id 1 is drawn 35 times in 214.
		return weight;
	}
	
	private static int totalSpawnWeight() {
		int total = 0;
		
		for(int i = 0; i < 10; i++)
			total += getSpawnWeight(i);
		
		return total;
	}
	
	private static boolean isCategoryAvailable(int categoryId) {
		boolean result = true;
		
		switch(categoryId) {
			case 0:
				result = (Game.inventory.indexOfItem(0) != -1 || Game.inventory.indexOfItem(1) != -1 || Game.inventory.indexOfItem(2) != -1 || Game.inventory.indexOfItem(3) != -1);
				
				break;
			case 1:
				result = (Game.inventory.indexOfItem(4) != -1 || Game.inventory.indexOfItem(5) != -1 || Game.inventory.indexOfItem(6) != -1 || Game.inventory.indexOfItem(7) != -1);
				
				break;
			case 2:
				result = !Game.isDropBlocked() && !Game.isDropPaused();
				
				break;
			case 3:
				result = Game.inventory.allowsBonusDrop();
				
				break;
			case 4:
				result = (Game.inventory.indexOfItem(8) != -1 || Game.inventory.indexOfItem(9) != -1 || Game.inventory.indexOfItem(10) != -1 || Game.inventory.indexOfItem(11) != -1);
				
				break;
			case 5:
				result = (Game.inventory.indexOfItem(16) != -1 || Game.inventory.indexOfItem(17) != -1 || Game.inventory.indexOfItem(18) != -1 || Game.inventory.indexOfItem(19) != -1);
				
				break;
			case 6:
				result = Game.inventory.allowsRareDrop();
				
				break;
			case 7:
				result = Game.inventory.allowsSpecialDrop();
				
				break;
		}
		
		// Category ids without a case count as available.
		return result;
	}
	
	private void updateType43() {
		if(isInert() || updateScript())
			return;
		
		// The countdown in params[4] only runs while there is no leader.
		if(leader == null && params[4] > 0)
			params[4]--;
		
		// A leader carrying flag 65536 is released, so a new one can be spawned.
		if(leader != null && leader.hasFlag(65536))
			leader = null;
		
		if(leader == null && params[4] <= 0) {
			if(Game.randomInt(0, 100) < params[2]) {
				int sum = totalSpawnWeight();
				// The pool is sized for the total of all weights, so it can hold every entry even
				// when all kinds are allowed.
				Game.resetPool(sum);
				
				// each allowed kind enters the pool as often as its weight
				for(int i = 0; i < 10; i++) {
					if(!anyFlag(params[1], 1 << i) || !isCategoryAvailable(i))
						continue;
					
					int weight = getSpawnWeight(i);
					
					for(int j = 0; j < weight; j++)
						Game.addToPool(new Integer(i));
				}
				
				if(Game.poolSize() > 0) {
					int unitTypeId = ((Integer) Game.pickFromPool()).intValue();
					int kind = mapUnitKind(unitTypeId);
					
					leader = createBarrier(posX, posY, kind);
					
					if(leader != null && hasFlag(512)) {
						leader.setFlag(512);
						leader.setDepth(70);
					}
				}
			}
			
			// The countdown reloads from params[3] even when the roll fails or no kind was
			// allowed.
			params[4] = params[3];
		}
	}
	
	private void selectAction() {
		int v = -1;
		if(!Game.useDefaultAction()) {
			// params[0..6] match the seven slots of the current action set. If nothing matches, v
			// stays -1.
			for(int i = 0; i < 7; i++)
				if(Game.currentAction == GameTables.actionTable[Game.actionSet * 7 + i]) {
					v = params[0 + i];
					break;
				}
		} else
			v = params[7];
		
		transferTo(v, false);
		
		// The object removes itself right after handing control on, so it acts only once.
		destroy();
	}
	
	private void updateType21() {
		switch(state) {
			case 0:
				assignState(1);
				
				break;
			case 1:
				int group = 0;
				// group is the lowest bit set among bits 0-6 of params[0]. It stays 0 when none is
				// set.
				for(int i = 0; i < 7; i++)
					if(anyFlag(params[0], 1 << i)) {
						group = i;
						
						break;
					}
				
				int a = 1;
				int b = 2;
				int min = 3;
				
				Particle m = findNode(params[min]);
				
				for(int i = 0; i < params[a]; i++) {
					LevelMap u = null;
					switch(group) {
						case 0:
							int tkind = Game.randomInt(0, 1);
							u = createUnit(posX, posY, tkind);
							
							break;
						case 1:
							u = createUnit(posX, posY, 2);
							
							break;
						case 2:
							u = createUnit(posX, posY, 5);
							
							break;
						case 3:
							u = createUnit(posX, posY, 1);
							
							break;
						case 4:
							u = createUnit22(posX, posY, 0);
							
							break;
						case 5:
							u = createAt(posX, posY);
							
							break;
						case 6:
							u = createAt(posX, posY);
							
							break;
					}
					
					setFullHealth(u, getWaveStat(u, params[b], 0));
					
					// Without the node named by params[3], the units keep this object's position.
					if(m != null) {
						u.posX = m.x + Game.randomInt(-20480, 20480);
						u.posY = m.y + Game.randomInt(-20480, 20480);
					}
				}
				
				assignState(2);
				
				break;
			case 2:
				boolean deployed = true;
				// Barriers wait until no mobile unit is left that is not depleted.
				for(int i = 0; i < Game.objectCount; i++) {
					LevelMap u = Game.objects[i];
					if(!isMobileType(u.type) || isDepleted(u))
						continue;
					
					deployed = false;
					
					break;
				}
				
				if(deployed) {
					int range = params[5];
					
					Particle effect = findNode(params[6]);
					
					for(int i = 0; i < range; i++) {
						// The pool is rebuilt for each barrier, so every barrier draws its kind
						// independently from the params[4] mask.
						int sum = totalSpawnWeight();
						Game.resetPool(sum);
						
						for(int j = 0; j < 10; j++) {
							if(!anyFlag(params[4], 1 << j) || !isCategoryAvailable(j))
								continue;
							
							int weight = getSpawnWeight(j);
							
							for(int k = 0; k < weight; k++)
								Game.addToPool(new Integer(j));
						}
						
						if(Game.poolSize() > 0) {
							int barrierTypeId = ((Integer) Game.pickFromPool()).intValue();
							int barrierKind = mapUnitKind(barrierTypeId);
							
							LevelMap barrier = createBarrier(posX, posY, barrierKind);
							
							if(barrier != null && effect != null) {
								barrier.posX = effect.x + Game.randomInt(-10240, 10240);
								barrier.posY = effect.y + Game.randomInt(-10240, 10240);
							}
						}
					}
					
					assignState(3);
				}
				
				break;
			// Terminal state: the spawns above run only once.
			case 3:
				break;
		}
	}

    private boolean isGroundedGroupTwo() {
        if (!isAirborne() && params[7] == 2) {
            return true;
        }
        return false;
    }

    public final boolean isGroupTwo() {
        if (params[7] == 2) {
            return true;
        }
        return false;
    }

    public final boolean isGroupFive() {
        if (params[7] == 5) {
            return true;
        }
        return false;
    }

    public final boolean isGroupFour() {
        if (params[7] == 4) {
            return true;
        }
        return false;
    }

    public final boolean canPlayHitReaction() {
        if (state != 6 && state != 50 && state != 9 && state != 28 && state != 10 && state != 11) {
            // 536870912 is bit 29 (1 << 29). When it is set, hit reactions are suppressed whatever
            // the action.
            if (!hasFlag(536870912)) {
                return true;
            }
        }
        return false;
    }

    public final void handleHit(int amount, int source, int element) {
        if (!canAttackAnything()) {
            return;
        }
        // Outside these sources, and for objects that are neither boss nor structure, health
        // changes only in the element branch further down.
        if (source == 17 || source == 19 || source == 18 || source == 1 || source == 21 || source == 22 || source == 2
                || source == 3 || source == 4 || source == 12 || isBoss() || isStructure()) {
            if (source == 12) {
                tryUseSpecial();
                if ((amount = DamageRules.pendingDamage()) <= 0) {
                    return;
                }
            }
            if (element == 0) {
                this.params[2] = this.params[2] - (amount << 1);
                if (isBoss()) {
                    int share;
                    // Boss rage is a fifth of the health lost, with a minimum of 1, and doubles
                    // while the player is empowered. For example, amount 7 costs 14 health and
                    // gives 2 rage, or 4 when empowered.
                    int gain = (share = (amount << 1) / 5) > 0 ? share : 1;
                    if (PlayerActor.isBoostActive()) {
                        gain <<= 1;
                    }
                    Game.addRage(gain);
                }
            } else {
                this.params[2] = this.params[2] - amount;
                if (isBoss()) {
                    int share;
                    int gain = (share = amount / 5) > 0 ? share : 1;
                    Game.addRage(gain);
                }
            }
        }
        // Bosses drop loot each time their health crosses another quarter
        if (this.params[14] >= 0 && isBoss()) {
            int health;
            int stage;
            // Stage thresholds are fractions of params[4], in the order 3/4, 1/2, 1/4, then zero.
            // For example, with params[4] = 200 they are 150, 100, 50 and 0. params[18] records
            // the last stage paid out, so each hit advances at most one stage. A hit that crosses
            // two quarters pays only the first, and the next hit pays the other.
            if ((health = this.params[2]) < this.params[4] * 3 / 4 && this.params[18] == 100) {
                this.params[18] = 75;
                stage = 0;
            } else if (health < (this.params[4] << 1) / 4 && this.params[18] == 75) {
                this.params[18] = 50;
                stage = 1;
            } else if (health < this.params[4] / 4 && this.params[18] == 50) {
                this.params[18] = 25;
                stage = 2;
            } else if (health <= 0 && this.params[18] == 25) {
                this.params[18] = 0;
                stage = 3;
            } else {
                stage = -1;
            }
            if (stage != -1) {
                int lootSourceId = this.params[14];
                LevelMap lootSource;
                if (lootSourceId >= 0 && (lootSource = Game.findObject(lootSourceId)) != null && lootSource.type == 17) {
                    Game.resetPool(totalSpawnWeight());
                    // lootSource.params[stage] is a bitmask over ten drop types. Each enabled bit
                    // is added dropCount times, which weights the single random pick below. Only
                    // one drop spawns per stage.
                    for (int bit = 0; bit < 10; bit++) {
                        if (anyFlag(lootSource.params[stage], 1 << bit) && isCategoryAvailable(bit)) {
                            int count = getSpawnWeight(bit);
                            for (int n = 0; n < count; n++) {
                                Game.addToPool(new Integer(bit));
                            }
                        }
                    }
                    if (Game.poolSize() > 0) {
                        int dropId;
                        // The drop list is non-empty here, so the cast receives one of the
                        // Integers added above.
                        int dropType = mapUnitKind(dropId = (Integer) Game.pickFromPool());
                        LevelMap drop;
                        if ((drop = createBarrier(this.posX, this.posY, dropType)) != null) {
                            if (this.hasFlag(512)) {
                                drop.setFlag(512);
                                drop.setDepth(70);
                            }
                        }
                    }
                }
            }
        }
        if (!isBoss()) {
            // Non-boss objects have params[16] reset on every hit that gets past canTakeDamage.
            this.params[16] = -1;
        }
        int statusMask = 0;
        boolean showStatusEffect = false;
        boolean spawnDebris = false;
        // Bosses, structures and element-immune objects skip the element branch entirely, so they
        // never gain a status from a hit.
        if (isFrozen() || isBoss() || isStructure()) {
            element = -1;
        }
        if (element != -1) {
            // Elements 4 and 5 wear down the guard in params[3] as well as health. A broken guard
            // reports element 4 with mask 48 whichever of the two elements arrived.
            if (element != 4 && element != 5) {
                if (element == 0) {
                    this.params[2] = this.params[2] - (amount << 1);
                    if (this.params[2] <= 0) {
                        statusMask = 1;
                        element = 0;
                        Game.notifyElementKill();
                    }
                } else if (element == 3 || element == 1 || element == 2) {
                    this.params[2] = this.params[2] - amount;
                    // Status triggers on 25% of these hits and is split evenly, so each of
                    // elements 1 and 2 comes up on about 12.5%. Element 3 therefore never reports
                    // as itself.
                    if (Game.randomInt(0, 100) < 25) {
                        if (Game.randomInt(0, 100) < 50) {
                            statusMask = 2;
                            element = 1;
                        } else {
                            statusMask = 4;
                            element = 2;
                        }
                    }
                }
            } else {
                this.params[3] = this.params[3] - amount;
                this.params[2] = this.params[2] - amount;
                if (this.params[3] <= 0) {
                    statusMask = 48;
                    element = 4;
                    onGuardBroken();
                    Game.notifyBreak(0);
                    setMode(28);
                }
            }
            // A triggered status that is already active is consumed and shown as an effect
            if (statusMask != 0 && hasBit(element, this.params[15])) {
                this.params[15] = this.params[15] & ~statusMask;
                showStatusEffect = true;
            }
        }
        if (this.params[2] > 0) {
            // While the object is still alive, each hit sets params[13] to 32.
            this.params[13] = 32;
            boolean react = true;
            // Hits from these sources play a hit reaction only 5% of the time.
            if (source == 17 || source == 1 || source == 21 || source == 22 || source == 4) {
                react = Game.randomInt(0, 100) < 5;
            }
            if (canPlayHitReaction() && react) {
                if (isAirborne()) {
                    setMode(28);
                } else if (!isFrozen() && !isStructure() && !isBoss()) {
                    if (element == 0) {
                        setMode(10);
                    } else if (source == 19) {
                        setMode(11);
                    } else {
                        setMode(9);
                    }
                }
            }
        } else {
            Game.onObjectKilled(this);
            Game.killCount++;
            if (isAirborne()) {
                // An airborne kill by source 18, or by element 0 half the time, takes action 34
                // and hides the status effect.
                if (source != 18 && (element != 0 || Game.randomInt(0, 100) >= 50)) {
                    if (source == 1) {
                        setMode(32);
                    } else {
                        setMode(31);
                    }
                } else {
                    setMode(34);
                    showStatusEffect = false;
                }
            } else if (!isStructure() && !isBoss()) {
                if (source == 1) {
                    if (Game.randomInt(0, 100) < 50) {
                        setMode(13);
                    } else {
                        setMode(14);
                    }
                } else if (source != 2 && source != 3) {
                    if (source == 19) {
                        if (Game.randomInt(0, 100) < 50) {
                            setMode(58);
                        } else {
                            setMode(59);
                        }
                    } else if (source == 4) {
                        setMode(63);
                    } else if (state == 5 && Game.randomInt(0, 100) < 50) {
                        setMode(12);
                    } else if (element == 0 && Game.randomInt(0, 100) < 50) {
                        setMode(16);
                        showStatusEffect = false;
                    } else {
                        setMode(15);
                    }
                } else {
                    setMode(56);
                    spawnDebris = true;
                }
            } else {
                setMode(54);
                spawnDebris = true;
            }
            Game.playSound(22);
        }
        if (showStatusEffect) {
            int effectElement = element;
            if (effectElement != -1) {
                int effectType = -1;
                switch (effectElement) {
                    case 0:
                        effectType = 80;
                        break;
                    case 1:
                        effectType = 82;
                        break;
                    case 2:
                        effectType = 81;
                        break;
                    case 4:
                    case 5:
                        effectType = 83;
                        break;
                    default:
                        break;
                }
                int startX = this.posX;
                int startY = this.posY;
                if (this.computePath(true) != null) {
                    // The offset is in whole units and is converted to fixed point before it is
                    // added.
                    int[] offset = lookupPath(effectElement);
                    startX += GameCanvas.toFixed(offset[0]);
                    startY += GameCanvas.toFixed(offset[1]);
                }
                LevelMap effect;
                (effect = Game.spawn(startX, startY, 1, effectType)).playAnim(effectType, -1);
                effect.setDepth(this.baseY + 1);
                effect.setFlag(6144);
                // The end point is a random non-zero step from the object: x by ±1 or ±2 times
                // 5120, and y by ±5120. The randomExcluding calls exclude 0.
                int endX = this.posX + Game.randomExcluding(-2, 2, 0) * 5120;
                int endY = this.posY + Game.randomExcluding(-1, 1, 0) * 5120;
                // params[4..9] hold the start, a control point and the end. The control point sits
                // midway in x and 12800 beyond the smaller y of start and end. params[2] starts
                // the progress at 0.
                int midX = startX + endX >> 1;
                int topY = startY <= endY ? startY : endY;
                effect.params[2] = 0;
                effect.params[4] = startX;
                effect.params[5] = startY;
                effect.params[6] = midX;
                effect.params[7] = topY - 12800;
                effect.params[8] = endX;
                effect.params[9] = endY;
            }
        }
        if (spawnDebris && Game.randomInt(0, 100) < 100) {
            // Kind 3 is excluded, so the switch covers every kind that can be returned.
            int debrisKind = Game.randomExcluding(0, 5, 3);
            // Debris stops once droppedItemCount reaches 3, and this method never lowers the
            // count.
            if (debrisKind != -1 && droppedItemCount < 3) {
                droppedItemCount++;
                int debrisType = -1;
                switch (debrisKind) {
                    case 0:
                        debrisType = 341;
                        break;
                    case 1:
                        debrisType = 343;
                        break;
                    case 2:
                        debrisType = 342;
                        break;
                    case 4:
                    case 5:
                        debrisType = 344;
                        break;
                    default:
                        break;
                }
                LevelMap debris;
                (debris = Game.spawn(this.posX, this.posY, 1, debrisType)).playAnim(debrisType, -1);
                debris.setDepth(100);
                debris.params[3] = 100;
                debris.setFlag(2052);
                debris.params[2] = 0;
                debris.params[4] = this.posX;
                debris.params[5] = this.posY;
                debris.params[8] = Game.angleToVelX(Game.randomInt(60, 180));
                debris.params[9] = Game.angleToVelY(Game.randomInt(80, 240));
            }
        }
        if (source == 1) {
            updateSprite(3);
            return;
        }
        if (source == 22) {
            updateSprite(2);
            return;
        }
        updateSprite(0);
    }

    private boolean tryStep(int direction) {
        int dx = 1;
        int dy = 1;
        // Wrapping is applied once, so only directions -8 to 15 map onto 0..7. Direction 0 moves
        // by dy = -1, and each step turns one eighth clockwise through the dx/dy table.
        if (direction < 0) {
            direction += 8;
        } else if (direction > 7) {
            direction -= 8;
        }
        // The direction stored in params[36] is always refused.
        if (direction == params[36]) {
            return false;
        }
        switch (direction) {
            case 0:
                dx = 0;
                dy = -1;
                break;
            case 1:
                dx = 1;
                dy = -1;
                break;
            case 2:
                dx = 1;
                dy = 0;
                break;
            case 3:
                dx = 1;
                dy = 1;
                break;
            case 4:
                dx = 0;
                dy = 1;
                break;
            case 5:
                dx = -1;
                dy = 1;
                break;
            case 6:
                dx = -1;
                dy = 0;
                break;
            case 7:
                dx = -1;
                dy = -1;
                break;
            default:
                break;
        }
        int step = getAttackRange();
        boolean moved;
        // If the step is blocked, dx and dy keep their previous values.
        if (isWalkable(posX + dx * step, posY + dy * step)) {
            this.dx = dx * step;
            this.dy = dy * step;
            moved = true;
        } else {
            moved = false;
        }
        return moved;
    }

    private void choosePathNode() {
        Particle nearest = null;
        int nearestDistance = 0;
        for (int index = 0; index < itemCount; index++) {
            Particle node;
            if ((node = pool[index]) != null && node.kind == 6 && aimTarget.moveTo(aimTarget.posX, aimTarget.posY, node.x, node.y)) {
                // The previous node is tried only when this node has no next node.
                if (node.nextIndex != -1) {
                    Particle next = findNode(node.nextIndex);
                    if (moveTo(posX, posY, next.x, next.y)) {
                        next.direction = 1;
                        routeNode = next;
                        return;
                    }
                } else if (node.prevIndex != -1) {
                    Particle previous = findNode(node.prevIndex);
                    if (moveTo(posX, posY, previous.x, previous.y)) {
                        previous.direction = 2;
                        routeNode = previous;
                        return;
                    }
                }
            }
        }
        // Stage 6 on the alternate route follows kind-5 nodes, and all other stages follow kind-2
        // nodes. The nearest is chosen by distance from the target, not from this object.
        for (int index = 0; index < itemCount; index++) {
            Particle node;
            if ((node = pool[index]) != null && (Game.stage == 6 && Game.isAlternateRoute() ? node.kind == 5 : node.kind == 2)
                    && aimTarget.moveTo(aimTarget.posX, aimTarget.posY, node.x, node.y)) {
                if (nearestDistance == 0) {
                    nearestDistance = Game.pointDistance(aimTarget.posX, aimTarget.posY, node.x, node.y);
                    nearest = node;
                } else {
                    int distance;
                    if ((distance = Game.pointDistance(aimTarget.posX, aimTarget.posY, node.x, node.y)) < nearestDistance) {
                        nearestDistance = distance;
                        nearest = node;
                    }
                }
            }
        }
        // If no node qualifies, routeNode keeps its old value.
        if (nearest != null) {
            nearest.direction = -1;
            // Walk the path both ways until a reachable node is found, summing the distance
            Particle forward = nearest;
            int forwardDistance = 0;
            while (!moveTo(posX, posY, forward.x, forward.y)) {
                int fromX = forward.x;
                int fromY = forward.y;
                if ((forward = findNode(forward.nextIndex)) == null) {
                    forwardDistance = -1;
                    break;
                }
                forwardDistance += Game.pointDistance(fromX, fromY, forward.x, forward.y);
            }
            Particle backward = nearest;
            int backwardDistance = 0;
            while (!moveTo(posX, posY, backward.x, backward.y)) {
                int fromX = backward.x;
                int fromY = backward.y;
                if ((backward = findNode(backward.prevIndex)) == null) {
                    backwardDistance = -1;
                    break;
                }
                backwardDistance += Game.pointDistance(fromX, fromY, backward.x, backward.y);
            }
            // -1 marks a direction whose chain ran out before reaching a node this object can
            // reach.
            if (forwardDistance == -1 && backwardDistance == -1) {
                routeNode = null;
                return;
            }
            if (forwardDistance != -1 && backwardDistance == -1) {
                // direction 1 means the path is followed through nextIndex, 2 through prevIndex,
                // and the nearest node itself is marked -1.
                forward.direction = 1;
                routeNode = forward;
                return;
            }
            // On equal distances the forward node wins.
            if (forwardDistance == -1 && backwardDistance != -1 || forwardDistance > backwardDistance) {
                backward.direction = 2;
                routeNode = backward;
                return;
            }
            forward.direction = 1;
            routeNode = forward;
        }
    }

    public final void pushAwayFrom(LevelMap other) {
        // The angle points from the other object to this one, so velocity carries this object
        // away. The speed is 2048 here and 1024 in nudgeAwayFrom.
        int angle = GameCanvas.angleOf(posX - other.posX, posY - other.posY);
        dx = GameCanvas.fromFixed(2048 * GameCanvas.cos(angle));
        dy = GameCanvas.fromFixed(2048 * GameCanvas.sin(angle));
        // Adding 4 of the 8 directions faces opposite the motion, which turns the object back
        // toward the other.
        setFacing((quadrantOf(dx, dy) + 4) % 8);
        setMode(23);
    }

    public final void nudgeAwayFrom(LevelMap other) {
        int angle = GameCanvas.angleOf(posX - other.posX, posY - other.posY);
        dx = GameCanvas.fromFixed(1024 * GameCanvas.cos(angle));
        dy = GameCanvas.fromFixed(1024 * GameCanvas.sin(angle));
        setFacing((quadrantOf(dx, dy) + 4) % 8);
        setMode(22);
    }

    private void setMoveTarget(int tileOffsetX, int tileOffsetY) {
        // params[25] and params[26] record the start position, and params[27] and params[28] the
        // target, both in fixed point.
        params[29] = 0;
        params[30] = updateCurrentTile();
        params[25] = this.posX;
        params[26] = this.posY;
        int tileX;
        int tileY;
        if (tileOffsetX == 0 && tileOffsetY == 0) {
            // Tiles are 20 units wide. For example, x = 47 lies in tile 2, and the target is its
            // centre at 50.
            tileX = GameCanvas.fromFixed(this.posX) / 20;
            tileY = GameCanvas.fromFixed(this.posY) / 20;
            // Search downwards for the first ground tile
            int tile;
            // With no offset given, the search starts one tile below the current tile and stops at
            // the first tile of type 1 or 12.
            do {
                tileY++;
            } while ((tile = Game.tileAt(tileX, tileY)) != 1 && tile != 12);
        } else {
            tileX = tileOffsetX + GameCanvas.fromFixed(this.posX) / 20;
            tileY = tileOffsetY + GameCanvas.fromFixed(this.posY) / 20;
        }
        params[27] = GameCanvas.toFixed(tileX * 20 + 10);
        params[28] = GameCanvas.toFixed(tileY * 20 + 10);
    }

	/**
	 * The angle (0..255) of one of the eight facings, which run clockwise from 0 up: 0 gives
	 * 192, 2 gives 0, 4 gives 64 and 6 gives 128. Facings 8 and above wrap onto 0..7.
	 */
	static int directionToAngle(int direction) {
		return (direction * 32 + 192) & 255;
	}

	/** A one-shot effect, animation 0 of sheet, at the fixed-point x, y on this object's layer. */
	final void spawnEffect(int sheet, int x, int y) {
		LevelMap created = Game.spawn(x, y, sheet, 0);
		if (created != null) {
			created.setFlag(2048 | (flags & 1536));
		}
	}

	/**
	 * Drops a pickup (a drop id as the boss loot uses it, mapped by mapUnitKind) as a type 15
	 * object at the fixed-point x, y.
	 */
	static LevelMap spawnItem(int x, int y, int item) {
		int kind = mapUnitKind(item);
		return create(15, new short[] { 15, -1, (short) (x >> 8), (short) (y >> 8), (short) kind, 0, 20,
				(short) mapTypeToSprite(kind) });
	}

	/**
	 * A spawn point's value is the script its unit plays on entering (type 1 params[5], type 22
	 * params[8]); the point can be used only when that script exists.
	 */
	static boolean canSpend(int value, int team) {
		return Animator.indexOf(value) >= 0;
	}

	/** A type 1 unit is stunned while it holds mode 20, which tryUseSpecial starts. */
	final boolean isStunned() {
		return state == 20;
	}

	/** A type 22 unit is held while it waits out its stun in state 10. */
	final boolean isHeld() {
		return state == 10;
	}

	/** A type 1 unit is in the air from the take-off of its jump (mode 38) to its landing. */
	final boolean isAirborne() {
		return state == 38 || state == 39;
	}

	/**
	 * A type 1 unit can be shoved by the player unless it is frozen, disabled, charging or
	 * retreating, as for the counter-attack in interactCase.
	 */
	final boolean canBeGrabbed() {
		return !isFrozen() && !isDisabled() && !isCharging() && !isRetreating();
	}

	/** Tells a type 1 unit who hit it, so its hit reaction (moveTo(aimTarget)) faces the attacker. */
	final void notifyAttacker(PlayerActor attacker) {
		aimTarget = attacker;
	}

	/** Sets a type 1 unit's health, params[2]. */
	final void setHealth(int health) {
		params[2] = health;
	}

	/** Faces a type 1 unit in one of the eight directions, the slot its animations read. */
	final void setFacing(int direction) {
		params[6] = direction;
	}

	/** A lift (type 104) that carries what stands on it up or down this frame. */
	final boolean isMovingVertically() {
		return dy != 0;
	}

	/** True when a straight walk from (fromX, fromY) reaches (toX, toY); see moveTo. */
	private boolean hasClearPath(int fromX, int fromY, int toX, int toY) {
		return moveTo(fromX, fromY, toX, toY);
	}

	/** Type 1: the charging kind (params[7] 5) counts as a boss in handleHit. */
	private boolean isBoss() {
		return isCharging();
	}

	/**
	 * The region number at the top left of bounds, which a type 26 zone compares with its own
	 * params[6] before filling the area again.
	 */
	private int currentRegion() {
		return Game.regionAt(bounds[0] >> 8, bounds[1] >> 8);
	}

	/**
	 * Whether a zone carries this object: zones of variant 11 (type 104) make themselves the
	 * target of the objects they take along. PlayerActor answers from its carrier instead.
	 */
	boolean isCarried() {
		return target != null && target.type == 104 && target.hasVariantEleven();
	}

	/** Kind 20: states 10 to 12 are the drop loop above the player. */
	private boolean isDeadState() {
		return state == 10 || state == 11 || state == 12;
	}

	/** Kind 20: whether the step ended on a wall cell, so the way on is blocked. */
	private boolean isObstructed() {
		return Game.tileTypeAt(posX >> 8, posY >> 8) == Game.TILE_WALL;
	}

	/** Kind 20: the player has left the near band, so firing stops and the crawl resumes. */
	private boolean lostTarget() {
		return !nearPlayerH();
	}

	/**
	 * Kind 20: whether this actor held a spawnCount slot, which is the case when it came from the
	 * crawl (states 1 to 3) and not from a drop or a parked state.
	 */
	private boolean wasCounted() {
		return prevState == 1 || prevState == 2 || prevState == 3;
	}

	/** Whether the object is marked for removal (flag 65536, set by destroy). */
	private boolean isRemoved() {
		return hasFlag(65536);
	}

	/** Whether the fixed-point point (x, y) lies inside the view. */
	private static boolean isOnScreen(int x, int y) {
		return Game.containsPoint(x, y, Game.viewBounds);
	}

	/**
	 * In fog or at night only the ring of 100 pixels around the player is lit; the fixed-point
	 * point (x, y) is visible inside it.
	 */
	private boolean isVisibleAt(int x, int y) {
		return Game.pointDistance(x, y, Game.player.posX, Game.player.posY) <= 100;
	}

	/** A broken guard stops the unit where it stands before the knock-down of mode 28. */
	private void onGuardBroken() {
		resetMotion();
	}

	/**
	 * The level countdown of zone kind 27: the shared cooldown drains as decayCooldown has it,
	 * except while the zone carries the pause flag 1024.
	 */
	private void tickCountdown() {
		if (!hasFlag(1024)) {
			decayCooldown();
		}
	}

    /**
     * Shows text in this object's speech bubble for ticks paints (100 when ticks is 0 or less),
     * with the first shown characters revealed at once and the rest as paintBubble goes. A null
     * text takes the bubble down.
     */
    final void showMessage(String text, int ticks, int shown) {
        bubbleText = text;
        if (text == null) {
            return;
        }
        if (bubbleData == null) {
            bubbleData = new int[6];
        }
        if (ticks <= 0) {
            ticks = 100;
        }
        bubbleData[0] = -1;
        bubbleData[1] = text.length();
        bubbleData[2] = shown;
        bubbleData[3] = ticks;
        bubbleData[4] = 0;
        // Same pace as showBubble: half of the ticks per character.
        bubbleData[5] = text.length() > 0 ? ticks / text.length() >> 1 : 0;
    }
}
