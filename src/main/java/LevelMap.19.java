/**
 * Map object whose params[] slots mean different things to each update routine. Positions are
 * fixed point with 8 fractional bits, so ">> 8" gives pixels and 256 is one pixel.
 */
class LevelMap {

    // --- State ---
    int state;
    int prevState;

    // --- Position (fixed point, 8 fractional bits) ---
    int posX;
    int posY;

    int frameIndex;
    int speed;
    int health;
    int dx;
    int accX;
    int accY;
    int screenX;
    int screenY;
    private int timer;

    int flags;
    int[] params;
    int[] bounds = new int[4];
    int[] bounds2;
    int[] altBounds;
    public static Particle[] pool = new Particle[1000];
    int[] bounds3;

    int radius;

    int baseY;

    Sprite animation2;
    Sprite effectSprite;
    Sprite attackAnim;
    Animator renderer;

    LevelMap next;
    LevelMap target;
    LevelMap child;

    private boolean anchored;

    private static boolean boundsDirty;

    public Particle currentFrame;

    private int[] gridPos;

    static int counterY = 0;

    static int activeCount = 0;

    private int tickCount = 0;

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

    private static LevelMap[] units = new LevelMap[50];

    private static int serial = 10000;

    private void updateHunting() {
        setFlag(16);

        // The player must stay inside bounds, not be faster than this node, and be able to
        // interact. Otherwise the sequence resets to state 0, even midway.
        if (!(Game.containsPoint(Game.player.posX, Game.player.posY, bounds) && !isFasterThan(Game.player, this) && Game.player.canInteract())) {
            state = 0;
            return;
        }

        // Lookups are cached; they are only done while the reference is still null.
        if (params[2] > 0 && child == null) {
            child = Game.findLevelMap(params[2]);
        }
        if (target == null) {
            target = Game.findLevelMap(params[9]);
        }

        if (state == 0) {
            clearFlag(16);
            // The key is consumed so a single press starts the sequence only once.
            if (Game.isKeyPressed(16416)) {
                Game.consumeKey(16416);
                state = 1;
                Game.player.setFacing(params[7]);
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
                    child.setTile(params[4], 1);
                } else if (child.getSpriteId() == params[4] && child.animation2.isFinished()) {
                    child.setTile(params[5], -1);
                }
            } else if ((!Game.player.isInRange(params[6]) || !Game.player.animation2.isFinished()) && params[6] >= 0) {
                Game.player.applyMove(params[6], 1);
            } else {
                Game.setMode(4);
                state = 2;
            }
        } else if (state == 2 && Game.isTransitionDone()) {
            Game.player.setFacing(params[8]);
            Game.player.maxX = params[8];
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

    private void updateSpawning() {
        if (!Game.containsPoint(Game.player.posX, Game.player.posY, bounds)) {
            state = 0;
        } else if (state == 0) {
            Game.player.changeState(68);
            Game.setMode(4);
            state = 1;
            LevelMap self = this;
            if (params[4] > 0) {
                self.renderer = new Animator();
                self.renderer.setSource(Animator.loadAnimation(self.params[4]));
                self.renderer.start();
                self.releaseNext();
            }
        } else if (state == 1 && Game.isTransitionDone()) {
            // The destination node is looked up once and reused on later transitions.
            if (currentFrame == null) {
                currentFrame = findNode(params[2]);
            }
            Game.player.currentFrame = currentFrame;
            Game.player.changeState(69);
            Game.player.posX = currentFrame.destX;
            Game.player.posY = currentFrame.destY;
            int tile = Game.player.updateCurrentTile();
            if (tile == 12) {
                Game.player.setFlag(512);
                Game.player.setDepth(70);
            } else {
                Game.player.clearFlag(512);
                Game.player.setDepth(20);
            }
            Game.scrollTo((currentFrame.destX >> 8) - 120, (currentFrame.destY >> 8) - 160);
            Game.viewX = -120;
            Game.viewY = -160;
            if (params[3] != -1 && target == null) {
                target = Game.findLevelMap(params[3]);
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
        return (fillA > 0) ? true : false;
    }

    private boolean isMoving() {
        return (params[2] > 0) ? true : false;
    }

    /**
     * Call once per tick. Both counters stop at zero.
     */
    public static void tickCooldowns() {
        if (fillA > 0) fillA--;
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
        if (Game.other != null && GameCanvas.frameTick % 32 == 0) {
            updateBounds(0);
            Game.other.updateBounds(1);
            if (isSameSpeed(this, Game.other) && Game.intersects(altBounds, Game.other.bounds2)) {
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
                            flag = Game.tileFlagAt(posX >> 8, (posY - 10752 >> 8));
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
                            flag = Game.tileFlagAt((posX + 14592 >> 8), posY >> 8);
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
                            flag = Game.tileFlagAt(posX >> 8, (posY + 10752 >> 8));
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
                            flag = Game.tileFlagAt((posX - 14592 >> 8), posY >> 8);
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
                    data[2] = (short)GameCanvas.toGrid(x);
                    data[3] = (short)GameCanvas.toGrid(y);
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
                            last.changeState2(1);
                        } else {
                            last.changeState2(2);
                            // newFlag equals 1 << j for an open direction, so the child records
                            // which way it was fired.
                            last.params[2] = Game.randomBetween(last.params[1] - 2, last.params[1] + 1);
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
            if (last != null && Game.spawnCount < 199) {
                ++baseY;
                changeState2(1);
            }
        }
    }

    private void updateIdleWander() {
        if (!isAiCooling()) {
            changeState2(1);
        }
    }

    private void updateIdleStill() {
        if (!isMoving()) {
            changeState2(4);
        }
    }

    /**
     * The thresholds 60, 80 and 90 split the roll into four weighted bands of idle tiles.
     * prevState is recorded before the new state is stored.
     */
    private void changeState2(int state) {
        switch (state) {
            case 1:
                int value = Game.randomBetween(0, 99);
                if (value < 60) {
                    setTile(6 + Game.randomBetween(0, 4), -1);
                } else if (value < 80) {
                    setTile(6 + Game.randomBetween(5, 7), -1);
                } else if (value < 90) {
                    setTile(14, -1);
                } else {
                    setTile(6 + Game.randomBetween(9, 11), -1);
                }
                // Stationary nodes with no params[7] link are anchored after a random idle choice.
                if (isStationary() && params[7] == -1) {
                    LevelMap self = this;
                    self.setFlag(131072);
                    self.anchored = true;
                }
                break;

            case 2:
                setTile(params[0] + Game.randomBetween(0, 1), 1);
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
                    if (Game.pushLeft != 0 && Game.pushLeft <= a) {
                        break;
                    }
                    Game.pushLeft = a;
                }
                break;
            case 4:
                if (self.screenY >= 0 && self.screenY <= 320) {
                    a = 0 - self.screenX;
                    if (Game.pushUp != 0 && Game.pushUp <= a) {
                        break;
                    }
                    Game.pushUp = a;
                }
                break;
            case 16:
                if (self.screenX >= 0 && self.screenX <= 240) {
                    a = 0 - self.screenY;
                    if (Game.pushDown != 0 && Game.pushDown <= a) {
                        break;
                    }
                    Game.pushDown = a;
                }
                break;
            case 64:
                if (self.screenY >= 0 && self.screenY <= 320) {
                    a = self.screenX - 240;
                    if (Game.pushRight != 0 && Game.pushRight <= a) {
                        break;
                    }
                    Game.pushRight = a;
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
                int merged = pending;
                Game.pendingMoves = pending | flagsNow;
                return;
            }
            Game.pendingMoves = params[3];
        }
    }

    private boolean isSpecialTile() {
        return currentFrames() == Game.frameRefs[23];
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
        setTile(direction, frame);
    }

    private void takeDamage(int amount, int speed, int allow) {
        // States 0 and 15 are immune. A hit that drops params[0] to zero or below starts state 15.
        if (params[0] > 0 && !isShielded() && state != 0 && state != 15 && allow != 0) {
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
        clipX = dx;
        clipY = dy;
    }

    /**
     * Jump state is held in static fields, so all instances share one path. Starting a second jump
     * overwrites the first. fillC/fillD is the start, fillG/fillH the end, cameraX/cameraY the
     * control point, fillI the step counter and fillJ the step total.
     */
    private void computeTargetPath(int direction) {
        fillI = 0;
        fillJ = totalLength();
        fillC = posX;
        fillD = posY;
        LevelMap self = this;
        int facing = self.params[2];
        // Grid cells are 20 pixels, and targets are cell centres (cell*20+10).
        int gridX = GameCanvas.toGrid(posX) / 20;
        int gridY = GameCanvas.toGrid(posY) / 20;

        if (direction == 6) {
            if (facing == 0) {
                int tile;
                do {
                    tile = Game.tileAt(gridX, --gridY);
                } while (tile != 12);
            } else if (facing == 2 || facing == 6) {
                gridX += clipX;
                gridY += clipY;
            }

            if (facing == 0) {
                fillG = posX;
            } else if (facing == 2 || facing == 6) {
                fillG = GameCanvas.toPixel(gridX * 20 + 10);
            }

            fillH = GameCanvas.toPixel(gridY * 20 + 10);

        } else if (direction == 7) {
            if (facing == 4) {
                if (clipY != 0) {
                    gridY += clipY;
                } else {
                    int tile;
                    do {
                        tile = Game.tileAt(gridX, ++gridY);
                    } while (tile != 1);
                }
            } else if (facing == 2 || facing == 6) {
                gridX += clipX;
                gridY += clipY;
            }

            if (facing == 4) {
                fillG = posX;
            } else if (facing == 2 || facing == 6) {
                fillG = GameCanvas.toPixel(gridX * 20 + 10);
            }

            fillH = GameCanvas.toPixel(gridY * 20 + 10);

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
                // Stops at the first cell matching the node's layer: tiles 1 and 13 for stationary
                // nodes, and 12 and 13 for nodes flagged 512.
                if ((isStationary()) && (tile == 1 || tile == 13)) {
                    break;
                }
                LevelMap self2 = this;
                if ((self2.hasFlag(512)) && (tile == 12 || tile == 13)) {
                    break;
                }
            } while (true);

            if (facing == 0 || facing == 4) {
                fillG = posX;
                fillH = GameCanvas.toPixel(gridY * 20 + 10);
            } else if (facing == 6 || facing == 2) {
                fillG = GameCanvas.toPixel(gridX * 20 + 10);
                fillH = posY;
            }
        }

        // Control point of the jump arc: halfway across, above the higher end
        cameraX = (fillC + fillG) / 2;
        // Smaller y is higher. 10240 is 40 pixels above the higher endpoint.
        cameraY = ((fillD < fillH) ? fillD : fillH) - 10240;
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
        // Nothing advances while isVisible2 or releaseNext returns true.
        if ((isVisible2() || releaseNext())) {
            return;
        }
        switch (state) {
            case 0:
                currentFrame = findNode(params[5]);
                if (currentFrame != null) {
                    currentFrame.start();
                    // 768 is 3 pixels. With no path node this default distance sends the node to
                    // state 4.
                    params[3] = 768;
                    setAction(5);
                } else {
                    setAction(1);
                }
                break;

            case 1:
                if (currentFrame != null) {
                    setAction(5);
                }
                break;

            case 2: {
                break;
            }

            case 3: {
                LevelMap self = this;
                if (self.animation2.isFinished()) {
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
                if (currentFrame != null) {
                    distance = GameCanvas.toPixel(currentFrame.frameCount);
                }
                // Remaining distance of 3 pixels or less selects state 4; anything longer selects
                // state 5.
                if (distance <= 768) {
                    setAction(4);
                } else {
                    setAction(5);
                }
                params[6] = advancePath(distance, GameCanvas.randomSeed);
                switch (params[6]) {
                    case 2:
                    case 4:
                        if (currentFrame.nextIdx != -1) {
                            int nextIdx = currentFrame.nextIdx;
                            LevelMap self = this;
                            params[2] = nextIdx;
                            moveWithSlide(currentFrame.frameStart, -1, 0);
                        }
                        break;
                    case 1:
                        setAction(1);
                        break;
                    default:
                        int targetX = currentFrame.destX;
                        int targetY = currentFrame.destY;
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
                if (self.animation2.isFinished()) {
                    setAction(state + 1);
                }
                break;
            }

            case 7:
            case 10:
            case 13: {
                LevelMap self = this;
                // The arc ends after fillJ+1 drawn steps. Landing from state 7 puts the node on
                // the raised layer (flag 512, depth 70), matching tile 12 handling elsewhere.
                // State 10 returns it to depth 20.
                if (fillI > fillJ) {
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
                // Samples the curve at the fraction fillI/fillJ of stepSize and takes the screen
                // position from GameCanvas.resultX and resultY.
                GameCanvas.drawSegment(Game.screenXOf(fillC), Game.screenYOf(fillD),
                        Game.screenXOf(cameraX), Game.screenYOf(cameraY),
                        Game.screenXOf(fillG), Game.screenYOf(fillH),
                        GameCanvas.stepSize * fillI / fillJ);
                self.screenX = GameCanvas.resultX;
                self.screenY = GameCanvas.resultY;
                self.restoreOffset();
                ++fillI;
                break;
            }

            case 8:
            case 11:
            case 14: {
                LevelMap self = this;
                if (self.animation2.isFinished()) {
                    setAction(1);
                    if (currentFrame != null) {
                        currentFrame = findNode(currentFrame.nextUnitId);
                        if (currentFrame != null) {
                            currentFrame.start();
                        }
                    }
                }
                break;
            }

            case 15: {
                LevelMap self = this;
                if (self.animation2.isFinished()) {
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
}
