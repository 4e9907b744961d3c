class LevelMap {
    int state;
    int prevState;
    int kind;
    int pixelX;
    int posY;
    int frameIndex;
    int width;
    int height;
    int dx;
    int dy;
    int accX;
    int accY;
    int screenX;
    int screenY;
    int flags;
    int[] params;
    int[] bounds = new int[4];
    int[] bounds2;
    public static Particle[] nodes = new Particle[1000];
    int[] bounds3;
    int timer;
    int speed;
    Sprite animation2;
    Sprite bodySprite;
    Sprite attackAnim;
    int team;
    Animator renderer;
    LevelMap target;
    LevelMap follower;
    private boolean flipped;
    private static int globalTick = 0;
    Particle animation;
    LevelMap target2;
    static int updateCount = 0;
    public Particle currentFrame;
    public static int viewOffset;
    static int spawnIndex = 0;
    private int idleTicks = 0;
    private static int lastSpawn = 0;
    private static int clipY;
    private static int clipX;
    private static int clipWidth;
    private static int clipHeight;
    private static int scrollOffset;
    private static int cellSize = 32;
    private static LevelMap[] units = new LevelMap[50];
    private static int unitCount = 0;
    static LevelMap selectedUnit;
    private static int selectedIndex = 0;
    static int[][] pathTable;

    /**
     * Runs one AI tick. If releaseNext() returns true, the tick ends before any timer counts down.
     * Otherwise timers tick, the state machine runs, then the player lock and click handling
     * follow.
     */
    private void updateAi() {
        if (releaseNext()) {
            return;
        }
        highlightPreview();
        this.target2 = Game.findTarget(this);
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
        LevelMap self1 = this;
        if ((params[12] > 0 ? 1 : 0) == 0) {
            resetAnimFrame();
        }
        LevelMap self2 = this;
        Particle found;
        // Structures, and units already in state 0, 11 or 22, skip this. Others whose params[9]
        // node has type 12 switch to following it, using 22 when moving and 11 when idle.
        if ((!isStructure() && self2.state != 0 && self2.state != 11 && self2.state != 22 ? 1 : 0) != 0 && (found = findNode(params[9])) != null && found.type == 12) {
            currentFrame = found;
            if (currentFrame != null) {
                currentFrame.activate();
            }
            if (isMoving2()) {
                setState(22);
            } else if (isIdle2()) {
                setState(11);
            }
        }
        switch (this.state) {
            case 0:
                {
                    LevelMap unit = this;
                    if (isMoving2()) {
                        unit.setState(15);
                    } else if (unit.isIdle2() || unit.isAttacking2()) {
                        unit.setState(1);
                    }
                    // The animator is loaded once. Setting params[8] to -1 keeps later ticks from
                    // loading it again.
                    if (unit.params[8] > 0) {
                        unit.renderer = new Animator();
                        unit.renderer.setSource(Animator.load(unit.params[8]));
                        unit.renderer.start();
                        unit.params[8] = -1;
                        unit.releaseNext();
                    }
                    break;
                }
            case 1:
            case 15:
                {
                    LevelMap unit = this;
                    if (isAttacking2() && unit.target2 != null) {
                        unit.followUnit(unit.target2);
                    }
                    if (unit.canBeSeen()) {
                        if (unit.isMoving2()) {
                            unit.setState(21);
                            break;
                        }
                        if (unit.isIdle2()) {
                            unit.setState(9);
                            break;
                        }
                        if (unit.isAttacking2() && unit.isReady() && Game.distance(unit.target2, unit) <= 160 && !unit.hasLineOfSight(unit, unit.target2, 0)) {
                            unit.setState(5);
                        }
                        break;
                    }
                    if (Game.queueMove(0, 100) < 5) {
                        if (unit.isMoving2()) {
                            unit.setState(16);
                            break;
                        }
                        if (unit.isIdle2()) {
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
                        if (unit.isMoving2()) {
                            unit.setState(21);
                            break;
                        }
                        if (unit.isIdle2()) {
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
                    unit.faceToward(unit.pixelX + unit.dx, unit.posY + unit.dy);
                    if (unit.moveWithCollision()) {
                        unit.dx = 0;
                        unit.dy = 0;
                    }
                    if (Game.queueMove(0, 100) < 2) {
                        if (unit.isMoving2()) {
                            unit.setState(15);
                            break;
                        }
                        if (unit.isIdle2()) {
                            unit.setState(1);
                        }
                    }
                    break;
                }
            case 3:
            case 17:
                {
                    LevelMap unit = this;
                    computeBounds(2);
                    if (!Game.isBlocked(unit.bounds3) && Game.distance(unit, unit.target2) <= 40 && isInRange(unit, unit.target2, true)) {
                        // Restarts the params[13] cooldown from params[14]. States 4/18 wait for
                        // it to reach zero, so a larger params[14] gives a longer pause between
                        // melee hits.
                        int value = unit.params[14];
                        int index = 13;
                        LevelMap unit2 = unit;
                        unit.params[index] = value;
                        int damage = computeDamage(8);
                        // On team 10000 and above, with a selected unit present, the damage from
                        // computeDamage is replaced by one scaled from the selected unit's
                        // params[11].
                        if (unit.team >= 10000 && LevelMap.selectedUnit != null) {
                            LevelMap selected = LevelMap.selectedUnit;
                            int paramIndex = 11;
                            LevelMap unit3 = selected;
                            damage = scaleDamage(unit, selected.params[paramIndex], 1);
                        }
                        unit.interact(unit.target2, damage, 8, 0, 0, 8);
                        // counterDamage runs on every hit, even when target2 is not the player.
                        // The result is applied back to this unit only when the player was the
                        // target.
                        int mapped = Game.player.counterDamage(damage);
                        if (unit.target2 == Game.player && mapped > 0) {
                            unit.takeDamage(mapped, -1);
                            LevelMap unit4 = unit;
                            // If the counter-damage used up params[1], the tick stops here, so a
                            // unit that has just died does not also switch into the recovery
                            // state.
                            if (unit.params[1] <= 0) {
                                break;
                            }
                        }
                    }
                    LevelMap unit5 = unit;
                    if (unit.animation2.isFinished()) {
                        if (unit.isMoving2()) {
                            unit.setState(18);
                            break;
                        }
                        if (unit.isIdle2()) {
                            unit.setState(4);
                        }
                    }
                    break;
                }
            case 4:
            case 18:
                {
                    LevelMap unit = this;
                    LevelMap unit2 = this;
                    if ((params[13] <= 0 ? 1 : 0) != 0) {
                        if (unit.isMoving2()) {
                            unit.setState(15);
                            break;
                        }
                        if (unit.isIdle2()) {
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
                        // Adds flag 0x200 (512) to the spawned unit's flags. follower and target2
                        // link it back to this unit and its target.
                        if ((created = Game.spawnUnit(7, unit.getDirectionAngleValue(), unit.bounds3[0], unit.bounds3[1], unit.getSortDepth(), unit.pixelX, unit.posY, false, 0, unit.flags | 0x200, unit.target2)) != null) {
                            created.follower = unit;
                            created.target2 = unit.target2;
                        }
                        // params[18] counts down one per tick at the top of this method. For
                        // example, params[14] = 20 sets it to 100 ticks.
                        unit.params[18] = unit.params[14] * 5;
                        if (unit.isAttacking2()) {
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
                    followUnit(unit.target2);
                    LevelMap unit2 = unit;
                    if (unit.animation2.isFinished()) {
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
                    if (params[7] >= 0 && Game.queueMove(0, 100) < unit.params[17]) {
                        if (Game.gameMode != 6 && Game.gameMode != 3 || !Game.isSpecialMode()) {
                            if (unit.transferTo(unit.params[7], true)) {
                                unit.params[7] = -1;
                            }
                        } else {
                            unit.params[14] = -1;
                        }
                    }
                    LevelMap unit2 = unit;
                    if (unit.animation2.isFinished()) {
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
                        if (unit.isIdle2()) {
                            LevelMap unit5 = unit;
                            // Four sparks go out, one per diagonal quadrant. Each is shifted by
                            // queueMove(0, 10) << 8 on both axes; an offset of 3 moves a spark 768
                            // in the fixed-point scale.
                            for (int i = 0; i < 4; i++) {
                                LevelMap spark = createUnit3(unit5.pixelX, unit5.posY, 1);
                                switch (i) {
                                    case 0:
                                        {
                                            int offset = Game.queueMove(0, 10);
                                            spark.pixelX -= offset << 8;
                                            spark.posY -= offset << 8;
                                            break;
                                        }
                                    case 1:
                                        {
                                            int offset = Game.queueMove(0, 10);
                                            spark.pixelX += offset << 8;
                                            spark.posY -= offset << 8;
                                            break;
                                        }
                                    case 2:
                                        {
                                            int offset = Game.queueMove(0, 10);
                                            spark.pixelX -= offset << 8;
                                            spark.posY += offset << 8;
                                            break;
                                        }
                                    case 3:
                                        {
                                            int offset = Game.queueMove(0, 10);
                                            spark.pixelX += offset << 8;
                                            spark.posY += offset << 8;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                LevelMap unit6 = unit5;
                                if (unit5.hasFlag(512)) {
                                    spark.setFlag(512);
                                    spark.setDepth(70);
                                }
                            }
                        }
                        Game.onUnitKilled(unit);
                        Game.refreshStats();
                        if (LevelMap.selectedUnit != null) {
                            LevelMap.selectedUnit.notifyDeath(unit);
                        }
                        if (unit.target2 != null) {
                            LevelMap unit5 = unit;
                            LevelMap target;
                            // When this unit's speed equals its target's, its depth is set one
                            // below the target's speed.
                            if (unit.speed == (target = unit.target2).speed) {
                                LevelMap target1;
                                unit.setDepth((target1 = unit.target2).speed - 1);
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
                        releaseUnit(unit);
                        unit.destroy();
                    }
                    break;
                }
            case 9:
            case 21:
                {
                    LevelMap unit = this;
                    // When in danger and target2 either cannot be reached directly or is out of
                    // range, the unit switches to the waypoint-following states 12/23.
                    if (isInDanger() && (!unit.moveTo(unit.pixelX, unit.posY, unit.target2.pixelX, ((LevelMap) unit.target2).posY) || !isInRange(unit, unit.target2, true))) {
                        if (unit.isIdle2()) {
                            unit.setState(12);
                            break;
                        }
                        if (unit.isMoving2()) {
                            unit.setState(23);
                        }
                        break;
                    }
                    unit.followUnit(unit.target2);
                    // 768 and 7168 are 3 << 8 and 28 << 8 in the same fixed-point scale as the
                    // positions.
                    unit.stepToward(unit.target2.pixelX, ((LevelMap) unit.target2).posY, 768, 7168);
                    // The 40 limit matches the melee check in states 3/17, so the unit enters
                    // melee only when a hit can land.
                    if (Game.distance(unit.target2, unit) <= 40 && isInRange(unit, unit.target2, true)) {
                        if (unit.isMoving2()) {
                            unit.setState(17);
                            break;
                        }
                        if (unit.isIdle2()) {
                            unit.setState(3);
                        }
                        break;
                    }
                    if (!unit.isMoving2() && unit.isReady() && Game.distance(unit.target2, unit) <= 160 && !unit.hasLineOfSight(unit, unit.target2, 0)) {
                        unit.setState(5);
                    }
                    break;
                }
            case 10:
                {
                    LevelMap unit = this;
                    LevelMap unit2 = this;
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
                    if (currentFrame != null) {
                        unit.faceToward(unit.currentFrame.x, unit.currentFrame.y);
                    }
                    // When advancePath returns 1 the path is finished. params[9] is cleared to -1,
                    // dropping the node id that sent the unit into this state.
                    if (unit.advancePath(768, GameCanvas.frameStep) == 1) {
                        if (unit.isMoving2()) {
                            unit.setState(15);
                        } else if (unit.isIdle2()) {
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
                    if (isSameSpeed(this, unit.target2) && unit.moveTo(unit.pixelX, unit.posY, unit.target2.pixelX, ((LevelMap) unit.target2).posY)) {
                        unit.animation = null;
                        if (unit.isIdle2()) {
                            unit.setState(9);
                            break;
                        }
                        if (unit.isMoving2()) {
                            unit.setState(21);
                        }
                        break;
                    }
                    if (unit.animation != null) {
                        // The node's direction is saved here and written back onto whichever node
                        // becomes the waypoint, so the new waypoint keeps the same direction of
                        // travel.
                        int savedType = unit.animation.direction;
                        l4: {
                            // The unit moves on only within 2560 (10 << 8 in the fixed-point
                            // scale) of the current waypoint; until then it keeps stepping toward
                            // it.
                            if (Game.vectorLength(unit.pixelX - unit.animation.x, unit.posY - unit.animation.y) <= 2560) {
                                l5: {
                                    if (unit.animation.direction == 2) {
                                        unit.animation = findNode(unit.animation.next);
                                        Particle next;
                                        if ((next = unit.animation) != null && next.type != 6 && !unit.hasFlag(32768)) {
                                            // Walks further along the chain. Each node the unit
                                            // can move to directly becomes the waypoint. The walk
                                            // stops at the first node target2 can move to
                                            // directly. If the chain ends first, break l5 clears
                                            // the waypoint, including any one picked during the
                                            // walk.
                                            while (next != null) {
                                                if ((next = findNode(next.next)) == null) {
                                                    break l5;
                                                }
                                                if (unit.target2.moveTo(unit.target2.pixelX, ((LevelMap) unit.target2).posY, next.x, next.y)) {
                                                    break;
                                                }
                                                if (unit.moveTo(unit.pixelX, unit.posY, next.x, next.y)) {
                                                    unit.animation = next;
                                                }
                                            }
                                        }
                                        break l4;
                                    }
                                    if (unit.animation.direction == 1) {
                                        unit.animation = findNode(unit.animation.previous);
                                        Particle next;
                                        if ((next = unit.animation) != null && next.type != 6 && !unit.hasFlag(32768)) {
                                            while (next != null) {
                                                if ((next = findNode(next.previous)) == null) {
                                                    break l5;
                                                }
                                                if (unit.target2.moveTo(unit.target2.pixelX, ((LevelMap) unit.target2).posY, next.x, next.y)) {
                                                    break;
                                                }
                                                if (unit.moveTo(unit.pixelX, unit.posY, next.x, next.y)) {
                                                    unit.animation = next;
                                                }
                                            }
                                        }
                                        break l4;
                                    }
                                }
                                // Reached when the chain runs out or the direction is neither 1
                                // nor 2. With no waypoint left, the next tick falls through to
                                // pickPath().
                                unit.animation = null;
                            }
                        }
                        if (unit.animation != null) {
                            unit.animation.direction = savedType;
                            unit.faceToward(unit.animation.x, unit.animation.y);
                            unit.stepToward(unit.animation.x, unit.animation.y, 768, 0);
                        }
                        break;
                    }
                    // No waypoint is held, so a fresh one is chosen.
                    unit.pickPath();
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
        if (!isDepleted(this) && isSameSpeed(unit, Game.player) && unit.isMoving2() && !Game.player.isBusy() && Game.player.isTargetable(unit) && Game.distance(unit, Game.player) <= 30) {
            int distance = Game.distance(unit, Game.player);
            // With no other lock, any unit within 30 takes the lock. With another lock held, only
            // a closer unit takes it over.
            int best = Integer.MAX_VALUE;
            if (Game.player.lockedTarget != null && Game.player.lockedTarget != unit) {
                best = Game.distance(Game.player.lockedTarget, Game.player);
            }
            if (distance < best) {
                Game.player.lockedTarget = unit;
            }
        } else if (Game.player.lockedTarget == unit) {
            Game.player.lockedTarget = null;
        }
        // The lock cursor is hidden while the player is in state 43.
        if (Game.player.lockedTarget == unit && ((LevelMap) Game.player).state != 43) {
            unit.showCursor(116);
        }
        handleClick();
    }

    /**
     * Draws the beam from the screen position, params[12] long. A guarding unit's beam runs left
     * or right depending on flag 1, and a standing unit's runs downward. The clip is reset to the
     * full 240x320 area at the end.
     */
    private void drawUnit() {
        int moveX = 0;
        int moveY = 0;
        int span = params[12];
        if (isGuarding()) {
            if (!hasFlag(1)) {
                moveX = span;
            } else {
                moveX = -span;
            }
        } else if (isStanding()) {
            moveY = span;
        }
        // A standing beam is clipped to its own height so the tiled body below does not draw past
        // the beam end.
        if (isStanding()) {
            GameCanvas.setClip(0, screenY, 240, moveY + 1);
        }
        Game.drawLine(GameCanvas.graphics, screenX, screenY, screenX + moveX, screenY + moveY, 1, Game.beamColor);
        // When the beam is shorter than its full span params[9], it was stopped by a blocker, so
        // the impact sprite is drawn at its end.
        if (span < params[9]) {
            updateSprite(1);
            if (isStanding()) {
                attackAnim.setFrame(5);
            } else {
                attackAnim.setFrame(3);
                if (hasFlag(1)) {
                    lockSprite(attackAnim, true);
                }
            }
            if (attackAnim != null && !attackAnim.isFinished()) {
                placeSprite(attackAnim, screenX + moveX, screenY + moveY, animation2.layer);
            }
        }
        if (isGuarding()) {
            if (bodySprite == null) {
                bodySprite = new Sprite(Game.images[53], screenX, screenY);
                bodySprite.setFrame(2);
            }
            // Guarding tiles use < span while standing tiles use <= span, so a standing beam gets
            // one extra tile at its end.
            for (int step = 0; step < span; step += 8) {
                if (!hasFlag(1)) {
                    bodySprite.setPosition(screenX + step, screenY);
                } else {
                    bodySprite.setPosition(screenX - step, screenY);
                }
                bodySprite.draw();
            }
        } else if (isStanding()) {
            if (bodySprite == null) {
                bodySprite = new Sprite(Game.images[53], screenX, screenY);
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
    private static int getMoveDelay(LevelMap unit) {
        if (unit == null) {
            return 0;
        }
        int delay;
        if (unit.kind == 0) {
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

    private boolean isGuarding() {
        if (params[0] == 3) {
            return true;
        }
        return false;
    }

    public final boolean isStanding() {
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
            // Offsets are shifted by 8 into the fixed-point position scale. drawUnit uses
            // params[12] unshifted in screen units.
            int probeX = this.pixelX + (moveX << 8);
            int probeY = this.posY + (moveY << 8);
            int checkX = probeX;
            int blocked = 0;
            for (int k = 0; k < Game.objectCount; k++) {
                LevelMap other;
                // Only objects of kind 100 with params[0] == 35 stop the beam.
                if ((other = Game.objects[k]) != null && other.kind == 100 && other.params[0] == 35) {
                    other.computeBounds(3);
                    if (Game.containsPoint(checkX, probeY, other.bounds)) {
                        blocked = 1;
                    }
                }
            }
            if (blocked != 0) {
                break;
            }
            if (isGuarding()) {
                LevelMap unit = this;
                if (!hasFlag(1)) {
                    moveX += 8;
                } else {
                    moveX -= 8;
                }
            } else if (isStanding()) {
                moveY += 8;
            }
            params[12] += 8;
        }
        int baseX = this.pixelX;
        int baseY2 = this.posY;
        int endX = this.pixelX + (moveX << 8);
        int endY = this.posY + (moveY << 8);
        bounds2 = Game.allocRect(bounds2);
        // The beam is widened by Screen.scale(4) on the axis across it so that a thin line can
        // still be hit.
        int radiusValue = GameCanvas.scale(4);
        if (isStanding()) {
            bounds2[0] = baseX - radiusValue;
            bounds2[1] = baseY2;
            bounds2[2] = endX + radiusValue;
            bounds2[3] = endY;
        } else {
            LevelMap unit = this;
            // The x ends are swapped when flag 1 is set so that bounds2[0] stays the left edge.
            if (hasFlag(1)) {
                bounds2[0] = endX;
                bounds2[2] = baseX;
            } else {
                bounds2[0] = baseX;
                bounds2[2] = endX;
            }
            bounds2[1] = baseY2 - radiusValue;
            bounds2[3] = endY + radiusValue;
        }
        if (isSameSpeed(this, Game.player)) {
            // The player is hit unless params[10] is nonzero and the player is in state 5.
            if (Game.intersects(bounds2, Game.player.bounds2) && (params[10] == 0 || ((LevelMap) Game.player).state != 5)) {
                Game.player.receiveHit(this, getMoveDelay(Game.player), 4);
            }
            computeBounds(3);
            // With params[10] nonzero and a standing beam, the player touching it shows preview 33
            // when facing direction 2 from the left, or 197 when facing direction 6 from the
            // right.
            if (params[10] != 0 && Game.intersects(bounds, Game.player.bounds2) && isStanding()) {
                if (Game.player.getDirection() == 2 && Game.player.pixelX < this.pixelX) {
                    if (showPreview(33, Game.player.pixelX, ((LevelMap) Game.player).posY)) {
                        commitPreview();
                    }
                } else if (Game.player.getDirection() == 6 && Game.player.pixelX > this.pixelX && showPreview(197, Game.player.pixelX, ((LevelMap) Game.player).posY)) {
                    commitPreview();
                }
            }
        }
        for (int m = 0; m < Game.actorCount; m++) {
            LevelMap other;
            if (isMobileType((other = Game.actors[m]).kind) && !isDepleted(other) && isSameSpeed(this, other)) {
                other.computeBounds(1);
                if (Game.intersects(bounds2, other.bounds2)) {
                    // Mobile actors are hit with their own move delay and the offset from this
                    // unit to them.
                    interact(other, getMoveDelay(other), 4, other.pixelX - this.pixelX, other.posY - this.posY, -1);
                }
            }
        }
    }

    /**
     * prevState records the state being left; state 10 later returns to it.
     */
    private void setState4(int newState) {
        prevState = this.state;
        this.state = newState;
    }
}
