import javax.microedition.lcdui.Graphics;

class LevelMap {
    int state;
    int prevState;
    int kind;
    int posX;
    int posY;
    int frameIndex;
    int speed;
    int health;
    int dx;
    int dy;
    int accX;
    int mode;
    int screenX;
    int screenY;
    private int delay;
    int flags; // bit flags
    int[] params;
    int[] hitbox;
    int[] altBounds;
    public static Particle[] entries = new Particle[1000];
    int[] bounds3;
    int castTime;
    int baseY;
    private static int globalTick;
    Sprite bodySprite;
    Sprite animation2;
    Sprite effectSprite;
    Sprite attackAnim;
    Animator animation3;
    int team;
    TextRenderer renderer;
    LevelMap child;
    LevelMap follower;
    int[] counters = new int[13];
    private boolean flipped;
    private int cachedIndex = -1;
    private static int[] lookupTable;
    private static int nextId2 = 0;
    private static short[] pendingIds = new short[500];
    private static int[] tempRect = new int[4];
    private static boolean sharedFlag;
    private static int[][] boundsHistory = new int[20][4];
    private static int frameCounter;
    LevelMap target2;
    static int globalCount = 0;
    private int[] extraData;
    private String bubbleText = null;
    public static int score;
    public static int maxCooldown;
    public static int spawnCount = 0;
    private static int pendingCount = 0;
    private static int auxCounter = 0;
    private static int cycleCount;
    private static LevelMap[][] grid;
    static LevelMap selected;

    private boolean transferTo(int newIndex, boolean isRunning2) {
        boolean found = false;
        LevelMap obj;
        // Fails for a negative index or an empty unit slot. Otherwise the unit is activated, and
        // when isRunning2 is set it takes over this unit's position, depth and bit 512.
        if (newIndex >= 0 && (obj = Game.getUnit(newIndex)) != null) {
            found = true;
            obj.activate();
            if (isRunning2) {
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
        switch(kind) {
            case 1:
                // Bit 536870912 blocks the special until resetAnimFrame clears it. Kinds other
                // than 1, 22 and 41 are never ready.
                ready = !hasFlag(536870912) && canAttackAnything();
                break;
            case 22:
                ready = !hasFlag(536870912) && isInGroupOne();
                break;
            case 41:
                ready = !hasFlag(536870912) && canUseSpecial() && state != 14 && state != 15 && state != 16 && state != 3;
        }

        if (ready) {
            switch(kind) {
                case 1:
                    setMode(20);
                    break;
                case 22:
                    setState(10);
                    break;
                case 41:
                    setState3(3);
            }
        }
    }

    /**
     * Reloads castTime from the kind's own params slot and unblocks tryUseSpecial.
     */
    private void resetAnimFrame() {
        switch(kind) {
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

    static void resetFrameCounter() {
        frameCounter = 0;
    }

    private static void renderHitBoxes(Graphics g) {
        if (frameCounter > 0) {
            if (Game.debugDraw) {
                GameCanvas.setColor(16711935);

                // Debug outline of each recorded rect, in screen units relative to the camera.
                for(int index = 0; index < frameCounter; ++index) {
                    int[] rect = boundsHistory[index];
                    GameCanvas.drawRect(GameCanvas.toScreen(rect[0] - Game.cameraOrigin[0]), GameCanvas.toScreen(rect[1] - Game.cameraOrigin[1]), GameCanvas.toScreen(rect[2] - rect[0]), GameCanvas.toScreen(rect[3] - rect[1]));
                }
            }

            int columns = Sprite.getColumns(2);
            int rows = Sprite.getRows(2);

            for(int index = 0; index < frameCounter; ++index) {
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

        nextId2 = 0;
    }

    static void resetSortCount() {
        nextId2 = 0;
    }

    public static void addSortIndex(int idx) {
        // No bounds check. At most 500 ids fit between resets, and each index must fit in a short.
        pendingIds[nextId2++] = (short)idx;
    }

    /**
     * Bubble sort in ascending sort order, so deeper units are drawn later. It stops early on a
     * pass with no swap, and a count of 0 or 1 runs no pass.
     */
    static void sortByDepth() {
        short[] ids = pendingIds;
        int count = nextId2;

        for(int pass = 0; pass < count - 1; ++pass) {
            boolean sorted = true;

            for(int pos = 0; pos < count - 1 - pass; ++pos) {
                short first = ids[pos];
                short second = ids[pos + 1];
                if (sortsBefore(Game.units[first], Game.units[second])) {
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

        for(int i = 0; i < nextId2; ++i) {
            LevelMap unit = Game.units[pendingIds[i]];
            // Clears flipped on matching units, so each change is reported once.
            if (unit.bodySprite != null) {
                // only units whose layer flag matches the current pass
                if (Game.isForegroundPass() && unit.hasFlag(1024) || !Game.isForegroundPass() && !unit.hasFlag(1024)) {
                    if (unit.flipped || Game.forceRedraw) {
                        unit.flipped = false;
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
        for(int i = 0; i < nextId2; ++i) {
            LevelMap unit = Game.units[pendingIds[i]];
            // Only units with baseY from -10 to 18 are drawn.
            if (unit.baseY >= -10 && unit.baseY < 19 && unit.bodySprite != null) {
                // only units whose layer flag matches the current pass
                if (Game.isForegroundPass() && unit.hasFlag(1024) || !Game.isForegroundPass() && !unit.hasFlag(1024)) {
                    TextRenderer frames = unit.bodySprite.getSource();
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
                    Sprite.drawFrame(0, unit.bodySprite.getSource(), unit.bodySprite.getImageIndex(), (unit.posX >> 8) + offsetX, (unit.posY >> 8) + offsetY, unit.flags & 3, skipTerrain);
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
        if (Game.isUnset(this.hitbox)) {
            blockedLeft = this.dx < 0 && !isPassable(this.counters[10]);
            blockedRight = this.dx > 0 && !isPassable(this.counters[11]);
            blockedUp = this.dy < 0 && !isPassable(this.counters[9]);
            blockedDown = this.dy > 0 && !isPassable(this.counters[12]);
        } else {
            blockedLeft = this.dx < 0 && !isPassable(this.counters[0]);
            blockedRight = this.dx > 0 && !isPassable(this.counters[2]);
            blockedUp = this.dy < 0 && !isPassable(this.counters[1]);
            blockedDown = this.dy > 0 && !isPassable(this.counters[3]);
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

    private int distanceToTarget() {
        return this.distanceTo(this.target2 != null ? this.target2 : Game.player, 0, 0);
    }

    public final int distanceTo(LevelMap lkInstance, int var, int var2) {
        // Both units refresh their bounds before measuring. If either set of bounds is unset, raw
        // positions are used.
        this.tryStep(2);
        lkInstance.tryStep(0);
        int fromX;
        int fromY;
        int toX;
        boolean ownUnset = Game.isUnset(this.bounds3);
        boolean otherUnset = Game.isUnset(lkInstance.altBounds);
        if (!ownUnset && !otherUnset) {
            if (this.kind == 12) {
                fromX = this.getCenterX(2);
                fromY = this.getCenterY(2);
            } else {
                fromX = this.bounds3[0];
                fromY = this.bounds3[1];
            }

            toX = lkInstance.getCenterX(0);
            int toY = lkInstance.getCenterY(0);
            // Kind 22 always measures between raw positions, even when bounds are set.
            if (this.kind == 22) {
                fromX = this.posX;
                fromY = this.posY;
                toX = lkInstance.posX;
                toY = lkInstance.posY;
            }

            return GameCanvas.distance(toX - fromX, toY - fromY);
        } else {
            fromX = this.posX;
            fromY = this.posY;
            toX = lkInstance.posX;
            int toY = lkInstance.posY;
            return GameCanvas.distance(toX - fromX, toY - fromY);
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

    static int getCostForType(int matchType) {
        switch(matchType) {
            case 0:
            case 1:
                int level = Game.player.getLevel();
                int value = Game.player.getValueForLevel(level);
                if (PlayerActor.isBoostActive()) {
                    // The boost is a percentage on top, e.g. 200 with boostPercent 50 gives 300.
                    value = (100 + PlayerActor.boostPercent) * value / 100;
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
            // Types not listed cost 0.
            default:
                return 0;
            case 7:
                return 100;
            case 8:
            case 10:
                return Game.player.isPoweredUp() ? 30 : 100;
            case 9:
                return 100;
            case 13:
                return 30;
            case 14:
                return Game.player.hasBonus() ? 8 : 5;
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
    private static void setAttributeValue(LevelMap unit, int value) {
        if (unit != null) {
            switch (unit.kind) {
                case 1:
                    unit.params[2] = value;
                    unit.params[4] = unit.params[2];
                    break;
                case 22:
                    unit.params[1] = value;
                    unit.params[20] = unit.params[1];
                    break;
                case 41:
                    unit.clearCounters(value);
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
        } else if (unit.kind == 12 && unit.params[0] <= 0) {
            return true;
        } else {
            if (unit.kind == 22) {
                if (unit.params[1] <= 0) {
                    return true;
                }
            } else if (unit.kind == 1) {
                if (unit.params[2] <= 0) {
                    return true;
                }
            } else if (unit.kind == 41) {
                if (unit.params[1] <= 0) {
                    return true;
                }
            } else if (unit.kind == 14) {
                if (unit.params[0] <= 0) {
                    return true;
                }
            } else if (unit.kind != 4) {
                // For this subtype, depletion means it has no sprite id (-1).
                if (unit.kind == 19 && unit.params[0] == 14) {
                    if (unit.getSpriteId() == -1) {
                        return true;
                    }

                    return false;
                }

                if (unit.kind == 39) {
                    if (unit.params[6] <= 0) {
                        return true;
                    }
                } else if (unit.kind == 11) {
                    return false;
                } else if (unit.kind == 7) {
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
        } else if (unit.kind == 27 && unit.bodySprite != null) {
            if (isDepleted(unit) && unit.bodySprite.isFinished()) {
                return true;
            }
        } else if (unit.kind == 22 && unit.bodySprite != null) {
            if (isDepleted(unit)) {
                return true;
            }
        } else if (unit.kind == 1) {
            if (isDepleted(unit)) {
                return true;
            }
        } else if (unit.kind == 41) {
            if (isDepleted(unit)) {
                return true;
            }
        } else if (unit.kind == 12) {
            if (isDepleted(unit)) {
                return true;
            }
        } else if (unit.kind == 14) {
            if (isDepleted(unit)) {
                return true;
            }
        } else if (unit.kind == 39 && isDepleted(unit)) {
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

        if (this.kind == 104 && this.params[2] == 7) {
            Game.player.heldItem = null;
        }

        // Every kind-11 unit tied to this team is only flagged for removal. None of them runs
        // destroy, so their own clean-up and children are skipped.
        if (this.kind == 11) {
            int team = this.team;
            for(int i = 0; i < Game.unitCount; ++i) {
                LevelMap other;
                if ((other = Game.units[i]) != null && other.kind == 11 && (other.params[5] == team || other.team == team)) {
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
        this.animation2 = null;
        this.renderer = null;
        // Stopped before the reference is dropped.
        if (this.animation3 != null) {
            this.animation3.stop();
            this.animation3 = null;
        }

    }

    final void setHidden(boolean hide) {
        // Requires a bodySprite. Bit 0x4000 is toggled on its source.
        TextRenderer frames = this.bodySprite.getSource();
        if (hide) {
            frames.styleFlags |= 0x4000;
        } else {
            frames.styleFlags &= ~0x4000;
        }

    }

    static boolean isWeaponType(int type) {
        return type == 2 || type == 13 || type == 23;
    }

    final boolean isEnabled2() {
        return !this.hasFlag(32);
    }

    final boolean isVisible2() {
        return this.hasFlag(16);
    }

    final void activate() {
        // Only acts when bit 32 is set, so activating an already active unit changes nothing.
        if (!this.isEnabled2()) {
            this.clearFlag(32);
            this.clearFlag(16);
            this.clearFlag(64);
            if (this.kind == 20 && this.canTargetNone()) {
                // The first kind-20 activation only counts. Every later one moves the unit to
                // state 9.
                if (spawnCount != 0) {
                    this.changeState(9);
                } else {
                    ++spawnCount;
                }
            }

            if (this.kind == 101) {
                this.setFlag(4);
            }

            if (this.kind == 100 && this.params[0] == 6) {
                this.setFlag(4);
                // The 90000 start value applies only when score is not already positive, so a
                // running count is kept.
                if (score <= 0) {
                    maxCooldown = 90000;
                    score = 90000;
                }
            } else if (this.kind == 104 && this.params[2] == 27) {
                this.setFlag(8);
                this.setFlag(4);
                // params[9] is taken in thousands, e.g. 30 gives 30000. It resets both the current
                // and the max value.
                score = maxCooldown = this.params[9] * 1000;
            }

        }
    }

    final void deactivate() {
        if (this.kind == 20) {
            if (this.canTargetNone()) {
                LevelMap linked = findLinked(this.params[6]);
                if (this.state == 1) {
                    this.changeState(7);
                    if (linked != null) {
                        linked.params[5] = 2;
                    }
                } else if (this.state == 2 || this.state == 3) {
                    if (linked != null) {
                        linked.changeState(7);
                    }

                    this.params[5] = 2;
                }
            } else if (this.isDeadState()) {
                this.params[5] = 3;
                if (this.state == 11) {
                    this.changeState(7);
                } else if (this.state == 12) {
                    this.destroy();
                }
            }
        } else {
            // Kind 20 never gets bit 32 here, so activate has no effect on it later.
            this.flags |= 32;
            if (this.kind == 100 && this.params[0] == 6) {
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

            if (this.kind == 104 && this.params[2] == 7) {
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
        } else if (this.kind == 0) {
            return this.params[35];
        } else if (this.kind == 27) {
            return this.params[35];
        } else {
            return this.kind == 8 ? this.params[20] : this.baseY;
        }
    }

    final void setDepth(int newDepth) {
        // Must mirror getSortDepth. For a kind outside 0, 27 and 8 with baseY 95, the new depth is
        // dropped.
        if (this.baseY != 95) {
            this.baseY = newDepth;
        } else if (this.kind == 0) {
            this.params[35] = newDepth;
        } else if (this.kind == 27) {
            this.params[35] = newDepth;
        } else if (this.kind == 8) {
            this.params[20] = newDepth;
        }
    }

    private Sprite ensureSprite(TextRenderer lkInstance, Sprite sprite, int spriteIdx, int paletteIdx) {
        // A new Sprite is made only when there is none or the sheet differs. A running animation
        // is never restarted, and the requested index is ignored until it finishes.
        if (sprite == null || sprite.getSource() != lkInstance) {
            sprite = new Sprite(lkInstance, this.screenX, this.screenY);
        }

        if (sprite.isFinished()) {
            sprite.play(spriteIdx, paletteIdx);
        }

        return sprite;
    }

    private void updateSprite(int idx) {
        TextRenderer sheet = Game.sheets[3];
        // Index values above 4 leave every sprite unchanged.
        if (idx == 0) {
            int spriteIdx = Game.randomBetween(0, 3);
            this.animation2 = this.ensureSprite(sheet, this.animation2, spriteIdx, 1);
        } else if (idx == 1) {
            this.attackAnim = this.ensureSprite(Game.sheets[22], this.attackAnim, 0, 1);
        } else if (idx == 2) {
            this.effectSprite = this.ensureSprite(sheet, this.effectSprite, 9, -1);
        } else if (idx == 3) {
            TextRenderer altSheet = Game.sheets[54];
            int spriteIdx = Game.randomBetween(15, 20);
            this.animation2 = this.ensureSprite(altSheet, this.animation2, spriteIdx, 1);
        } else if (idx == 4) {
            this.attackAnim = this.ensureSprite(Game.sheets[30], this.attackAnim, 0, 1);
        }

    }

    private boolean tryClaimObject() {
        boolean claimed = false;
        this.tryStep(0);

        for(int i = 0; i < Game.itemCount; ++i) {
            LevelMap item;
            // Only items not yet claimed (state != 2) and not of the listed types are taken. The
            // loop stops at the first hit, so one call claims at most one item.
            if ((item = Game.items[i]) != null && item.state != 2 && item.params[0] != 8 && item.params[0] != 5 && item.params[0] != 9 && item.params[0] != 11 && item.params[0] != 28 && item.params[0] != 20 && item.params[0] != 21 && item.params[0] != 22 && item.params[0] != 23 && item.params[0] != 16 && item.params[0] != 7 && item.params[0] != 29 && Game.intersects(item, this.altBounds)) {
                claimed = true;
                if (this.kind == 12) {
                    item.params[19] = 2;
                }

                // The cost is scaled by the item's percentage, e.g. cost 100 and params[22] 50
                // give 50.
                collectItem(this, getCostForType(item.params[0]) * item.params[22] / 100, 0, item.params[3], item.params[4], item.params[0], item.params[23]);
                item.state = 2;
                return claimed;
            }
        }

        return claimed;
    }
}
