class LevelMap {
    int state;
    int prevState;
    int kind;
    int posX;
    int posY;
    int dx;
    int dy;
    int accX;
    int mode;
    int screenX;
    int screenY;
    int flags;
    int[] params;
    int[] bounds = new int[4];
    int[] hitbox;
    int[] altBounds;
    public static Particle[] pool = new Particle[1000];
    int[] bounds3;
    int baseY;
    Sprite animation2;
    Sprite bodySprite;
    int team;
    Animator renderer;
    LevelMap child;
    LevelMap target;
    LevelMap leader;
    LevelMap follower;
    private static int[] colorTable = new int[4];
    Particle animation;
    LevelMap target2;
    static int spawnCount3 = 0;
    private int[] bubbleData;
    public static int cooldown;
    static int counter = 0;
    static int counterY = 0;
    public static int spawnCount = 0;
    private static int charging = 0;
    private int idleTicks = 0;
    private static int fillC;
    private static LevelMap[] units = new LevelMap[50];
    private static int spawnCount2;
    /**
     * Starts the animation for the new state, then records the old state in prevState before
     * overwriting it. Callers that pass the current state restart its animation.
     */
    private void changeState(int newState) {
        switch (newState) {
            case 1:
                playDirAnim(0, 1);
                break;
            case 2:
                playDirAnim(2, 1);
                break;
            case 3:
                playDirAnim(4, 1);
                break;
            case 4:
                if (posX > Game.player.posX) {
                    setFlipped(true);
                } else {
                    setFlipped(false);
                }
                changeTile(8, 1);
                break;
            case 5:
                changeTile(7, -1);
                break;
            case 6:
                changeTile(7, -1);
                break;
            case 7:
                changeTile(4, 1);
                break;
            case 8:
                changeTile(6, 1);
                break;
            case 9:
                changeTile(19, -1);
                break;
            case 10:
                changeTile(10, 1);
                break;
            case 11:
                changeTile(11, 1);
                break;
            case 12:
                changeTile(19, -1);
                break;
            case 13:
                changeTile(25, 1);
                break;
        }
        prevState = this.state;
        this.state = newState;
    }

    /**
     * Per-tick update. It is skipped entirely while isInactive() or releaseNext() is true. The
     * countdowns and the off-screen distance below are updated before the state switch.
     */
    private void think() {
        if (!isInactive() && !releaseNext()) {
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
                    if (Game.minDistA == 0 || Game.minDistA > result) {
                        Game.minDistA = viewportEdgeDist;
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
                    if (Game.minDistB == 0 || Game.minDistB > result) {
                        Game.minDistB = viewportEdgeDist;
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
                    if (Game.minDistC == 0 || Game.minDistC > result) {
                        Game.minDistC = viewportEdgeDist;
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
                    if (Game.minDistD == 0 || Game.minDistD > result) {
                        Game.minDistD = viewportEdgeDist;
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
                if (Game.pendingMask != 0 && !anyFlag(Game.pendingMask, cachedBit)) {
                    Game.pendingMask |= cachedBit;
                } else {
                    Game.pendingMask = cachedBit;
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
                    if (nearPlayer()) {
                        posX = Game.player.posX;
                        posY = ((LevelMap) Game.player).posY - 12800;
                        changeState(10);
                    } else if (isHalted()) {
                        changeState(13);
                    } else {
                        changeState(1);
                    }
                    // params[2] is set to -1 after the animator is built, so the animator is
                    // created only once per actor.
                    if (params[2] > 0) {
                        renderer = new Animator();
                        renderer.setAnimation(Animator.loadAnimation(params[2]));
                        renderer.play();
                        params[2] = -1;
                        releaseNext();
                    }
                    break;
                }
                case 1: {
                    updateMotion();
                    if (animation2.isFinished()) {
                        if (!isHalted()) {
                            // params[6] == 0 means nothing has been spawned yet. After a spawn it
                            // is set to -1, so later cycles take the else branch and wake the
                            // linked actor instead.
                            if (params[6] == 0) {
                                short[] sv3;
                                (sv3 = new short[10])[0] = 20;
                                sv3[1] = -1;
                                sv3[2] = (short) GameCanvas.toFixed(0);
                                sv3[3] = (short) GameCanvas.toFixed(0);
                                sv3[4] = 0;
                                sv3[8] = 0;
                                sv3[6] = 20;
                                sv3[5] = 0;
                                sv3[9] = 0;
                                sv3[7] = (short) params[1];
                                LevelMap spawned = create(20, sv3);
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
                                        spawned.changeState(8);
                                    } else {
                                        spawned.changeState(1);
                                    }
                                }
                            } else {
                                LevelMap linked;
                                if ((linked = findById(params[6])) != null && linked.state == 9) {
                                    linked.changeState(1);
                                }
                            }
                        }
                        changeState(2);
                    }
                    break;
                }
                case 2: {
                    updateMotion();
                    if (animation2.isFinished()) {
                        changeState(3);
                    }
                    break;
                }
                case 3: {
                    updateMotion();
                    if (animation2.isFinished()) {
                        if (isHalted()) {
                            if (params[5] == 2) {
                                remove();
                                break;
                            }
                            changeState(9);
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
                            changeState(9);
                            break;
                        }
                        if (params[5] == 2) {
                            remove();
                            spawnCount--;
                            break;
                        }
                        if (isObstructed()) {
                            LevelMap linked;
                            if ((linked = findById(params[6])) != null) {
                                linked.params[5] = 1;
                            }
                            changeState(8);
                            break;
                        }
                        changeState(1);
                    }
                    break;
                }
                case 4: {
                    changeState2(2);
                    LevelMap shot;
                    if (currentFrame() == 6 && (shot = Game.spawnActor(7, distanceToTarget(), bounds3[0], bounds3[1], getSortDepth(), posX, posY, false, 0, flags | 0x200, Game.player)) != null) {
                        shot.follower = this;
                    }
                    if (animation2.isFinished()) {
                        // With params[4] at 32, state 6 waits 32 ticks of the per-tick countdown
                        // before firing again through state 5.
                        params[4] = 32;
                        changeState(6);
                    }
                    break;
                }
                case 5: {
                    if (lostTarget()) {
                        changeState(1);
                        break;
                    }
                    changeState(4);
                    break;
                }
                case 6: {
                    if (lostTarget()) {
                        changeState(1);
                        break;
                    }
                    if (params[4] <= 0) {
                        changeState(5);
                    }
                    break;
                }
                case 7: {
                    if (animation2.isFinished()) {
                        remove();
                        if (wasCounted()) {
                            spawnCount--;
                        }
                    }
                    break;
                }
                case 8: {
                    if (animation2.isFinished()) {
                        changeState(4);
                    }
                    break;
                }
                case 9: {
                    // Only a parked actor that sees spawnCount at 0 resumes, and it raises the
                    // count at once. This lets one parked actor restart per zero crossing, not all
                    // of them in the same tick.
                    if (!isHalted() && spawnCount == 0) {
                        spawnCount++;
                        changeState(1);
                    }
                    break;
                }
                case 10: {
                    // Motion starts only from frame 7 of the drop animation.
                    if (currentFrame() >= 7) {
                        updateMotion();
                    }
                    if (animation2.isFinished()) {
                        changeState(11);
                    }
                    break;
                }
                case 11: {
                    if (animation2.isFinished()) {
                        // params[5] == 3 ends the loop after one drop. Any other value repeats the
                        // placement above the player through state 12.
                        params[7] = 10;
                        if (params[5] == 3) {
                            remove();
                            break;
                        }
                        changeState(12);
                    }
                    break;
                }
                case 12: {
                    posX = Game.player.posX;
                    posY = ((LevelMap) Game.player).posY - 12800;
                    changeState(10);
                    break;
                }
                case 13: {
                    if (showPreview(51, posX, posY - 5120)) {
                        commitPreview();
                    }
                    Game.shakeScreen(8, 8, 4);
                    if (animation2.isFinished()) {
                        changeState(1);
                    }
                    break;
                }
            }
            // These run on every active tick after the state switch, including ticks where the
            // branch called remove().
            changeState2(0);
            Game.clearRegion(altBounds);
            finishUpdate();
        }
    }

    private void attackTarget() {
        if (attackCheck(this, Game.player) && Game.isVisibleAt(Game.player.posX, ((LevelMap) Game.player).posY, bounds)) {
            // 1 << params[6] uses only the low five bits of params[6], so values of 32 or more
            // wrap back to 0–31.
            int neargameHint = Game.flagIndex(1 << params[6]);
            placeAt(params[6] + 111, Game.player.posX + ((LevelMap) Game.player).dx, Game.player.bounds[1] + Game.player.dy);
            if (child != null) {
                child.setFlag(0x2000);
            }
            // Each key press toggles the sprite between tile params[0] and tile params[1].
            if (Game.isKeyDown(neargameHint)) {
                if (getSpriteId() == params[0]) {
                    changeTile(params[1], -1);
                } else {
                    changeTile(params[0], -1);
                }
                if (params[7] > 0) {
                    renderer = new Animator();
                    renderer.setAnimation(Animator.loadAnimation(params[7]));
                    renderer.play();
                    releaseNext();
                }
                Game.clearPending();
                Game.playSound(10);
            }
        } else {
            highlightPreview();
        }
    }

    public static boolean isInMode() {
        return charging == 1;
    }

    public static void resetCounterValue() {
        spawnCount3 = 0;
    }

    private static boolean hasCount() {
        return spawnCount3 > 0;
    }

    public static void clearCounter() {
        if (hasCount() && spawnCount3 < 0) {
            spawnCount3 = 0;
        }
    }

    /**
     * Builds the 15-slot spawn record for a kind-12 unit at the given position. slot 9 holds a
     * random direction, slot 10 the team, and slots 11–12 depend on the team.
     */
    public static LevelMap createUnit(int x, int y, int team) {
        short[] sv3;
        (sv3 = new short[15])[0] = 12;
        sv3[1] = -1;
        sv3[2] = (short) GameCanvas.toFixed(x);
        sv3[3] = (short) GameCanvas.toFixed(y);
        sv3[4] = 0;
        sv3[5] = 0;
        sv3[6] = 20;
        sv3[7] = 0;
        sv3[8] = 1000;
        sv3[9] = (short) Game.randomInRange(0, 7);
        sv3[10] = (short) team;
        // This condition is the same as team != 1. Only team 1 gets 32 and 48 in slots 11 and 12;
        // every other team, including 0, gets 64 and 32.
        if (team == 0 || team != 1) {
            sv3[11] = 64;
            sv3[12] = 32;
        } else {
            sv3[11] = 32;
            sv3[12] = 48;
        }
        sv3[13] = -1;
        sv3[14] = 1;
        LevelMap levelMap = create(12, sv3);
        return levelMap;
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
        changeTile(stepAnimation(state, 0, params[2]), -1);
    }

    /**
     * The actor must be ready, lack flag 0x40, be outside states 0 and 4, and have bits 2 and 4
     * set in params[9].
     */
    public final boolean canAttack() {
        return isReady() && !hasFlag(0x40) && state != 0 && state != 4 && hasFlag2() && hasFlag4();
    }

    /**
     * params[0] is hit points. Reaching 0 or less always switches to mode 4. Otherwise only damage
     * types 0 and 3 provoke a counterattack on the player, and only if the actor is not already in
     * mode 2 or 3.
     */
    public final void takeDamage2(int dmg, int type) {
        params[0] -= dmg;
        if (params[0] <= 0) {
            changeMode(4);
        } else if (hasFlag2() && state != 2 && state != 3 && (type == 0 || type == 3)) {
            target2 = Game.player;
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
                target2 = null;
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
                        changeTile(10, 1);
                        break;
                    case 1:
                        changeTile(21, 1);
                        break;
                    case 2:
                        changeTile(24, 1);
                        break;
                    case 3:
                        changeTile(27, 1);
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
                    bodySprite = ensureSprite(Game.spriteTable[34], bodySprite, 6, -1);
                } else if (isRank3()) {
                    bodySprite = ensureSprite(Game.spriteTable[13], bodySprite, 1, -1);
                }
                changeMode(1);
                return;
            }
            case 1: {
                // The detection radius is 140, or 100 for ranks 2 and 3. The scan lowers it to
                // each closer distance, so target2 ends up as the nearest live mobile unit.
                int neargameHint = 140;

                if (isRank2() || isRank3()) {
                    neargameHint = 100;
                }
                if (hasFlag1()) {
                    for(int j = 0; j < Game.unitCount; j++) {
                        LevelMap otherUnit;
                        if (isMobileType((otherUnit = Game.actors[j]).kind) && !isDepleted(otherUnit)) {
                            int dist = Game.distanceBetween(this, otherUnit);
                            if (dist < neargameHint) {
                                neargameHint = dist;
                                target2 = otherUnit;
                            }
                        }
                    }
                    if (target2 != null) {
                        changeMode(2);
                    }
                } else if (Game.distanceBetween(this, Game.player) <= neargameHint) {
                    target2 = Game.player;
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
                if (target2 == null || isDepleted(target2) || target2 == Game.player && !overlapsRect(0) || target2 != Game.player && Game.distanceBetween(this, target2) > neargameHint) {
                    changeMode(1);
                    return;
                }
                // Ranks other than 0 and 1 never fire. With bit 1 set, they redirect nearby units
                // (rank 3) or interact with them (rank 2) within 100.
                if (params[3] != 0 && !isRank1()) {
                    if (hasFlag1()) {
                        for(int j = 0; j < Game.unitCount; j++) {
                            LevelMap otherUnit;
                            if (isMobileType((otherUnit = Game.actors[j]).kind) && !isDepleted(otherUnit) && Game.distanceBetween(this, otherUnit) < 100) {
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
                if (target2 != null) {
                    int dir = quadrantOf(target2.posX - posX, target2.posY - posY);
                    if (params[2] != dir) {
                        params[2] = dir;
                        // A new facing direction re-enters the current mode to restart the
                        // directional animation. In mode 2 this also reloads params[4] from
                        // params[5], so each turn restarts the attack timer.
                        changeMode(state);
                    }
                }
                changeState2(2);
                if (!Game.isBlocked(bounds3)) {
                    int dir = distanceToTarget();
                    // Rank 1 fires kind 5 at the player and kind 4 at units. Other firing ranks
                    // use kinds 16 and 13.
                    if (target2 == Game.player) {
                        if (isRank1()) {
                            Game.spawnActor(5, dir, bounds3[0], bounds3[1], getSortDepth(), posX, posY, false, 0, flags, target2);
                        } else {
                            Game.spawnActor(16, dir, bounds3[0], bounds3[1], getSortDepth(), posX, posY, false, 0, flags, target2);
                        }
                    } else if (isRank1()) {
                        Game.spawnActor(4, dir, bounds3[0], bounds3[1], getSortDepth(), posX, posY, false, 0, flags, target2);
                    } else {
                        Game.spawnActor(13, dir, bounds3[0], bounds3[1], getSortDepth(), posX, posY, false, 0, flags, target2);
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
        if (params[1] != animation2.getStateId()) {
            if (animation2.frameIndex() >= 0) {
                return;
            } else {
                animation2.setFrameIndex(animation2.frameCount() - 1);
                return;
            }
        }
        highlightPreview();
        changeState2(1);
        if (Game.isVisibleAt(Game.player.posX, ((LevelMap) Game.player).posY, hitbox)) {
            Game.player.attachTo(this, true);
            // The marker node for params[8] is looked up once and cached.
            if (animation == null) {
                animation = findNode(params[8]);
            }
            // Holding the key charges params[10] until it reaches the threshold.
            if (params[10] == 0 && Game.isKeyDown(0x4020)) {
                params[10] += GameCanvas.tickStep;
            }
            if (Game.wasKeyPressed(0x4020) && params[10] > 0) {
                params[10] += GameCanvas.tickStep;
                if (showPreview(152, animation.x, animation.y)) {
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
                    animation2.playFrame(params[2], 1);
                    highlightPreview();
                    Game.player.attachTo(this, false);
                    Game.clearPending();
                    transferTo(params[7], false);
                    if(params[9] == 1) {
                        Game.kills++;
                    }
                    Game.playSound(10);
                }
            } else {
                // Without the key, the charge drains by tickStep per tick and is clamped at 0.
                params[10] -= GameCanvas.tickStep;
                if (params[10] < 0) {
                    params[10] = 0;
                }
                if (showPreview(152, animation.x, animation.y)) {
                    commitPreview();
                    if (child != null) {
                        child.setFlag(0x2000);
                    }
                }
            }
        } else if (Game.player.currentTile == this) {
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
}
