class LevelMap {

    int state;
    int prevState;
    int kind;
    int posX;
    int posY;

    int frameIndex;
    int frameTimer;
    int animationId;
    int dx;
    int dy;
    int offsetX;
    int offsetY;
    private int hitTimer;
    int[] params;
    int[] bounds = new int[4];
    int[] areaRect;
    int[] altBounds;

    public static Particle[] pool;

    public static int itemCount;

    static {
        pool = new Particle[1000];
        itemCount = 0;
    }

    int[] extraParams;

    int radius;

    int baseY;

    private static int nextId;

    Sprite animation2;
    Sprite bodySprite;
    int team;
    Animator renderer;

    private int ownerId = -1;

    private static int activeCount = 0;

    private static int[] colorTable = new int[4];

    Particle aimPoint;

    static int spawnCooldown = 0;

    private int[] auxData;

    public static int killCount;

    static {
        killCount = 0;
    }

    public static int deathCount;

    static {
        deathCount = 0;
    }

    public static int spawnCount;

    static {
        spawnCount = 0;
    }

    private static LevelMap[][] grid;

    private static LevelMap[] units = new LevelMap[50];

    private static int unitCount = 0;

    static LevelMap selectedUnit;

    private static int[] indexBuffer = new int[20];

    /**
     * Spawner state machine. State 0 registers this spawner and shows its message. State 1 counts
     * params[5] down before resuming mode 0. State 2 spawns units while any remain undefeated.
     * State 3 hands over to params[8] and removes itself.
     */
    private void updateSpawner() {
        switch (state) {
            case 0: // '\0'
                linkToUnit(this);
                setMode(2);
                Game.showMessage(params[12]);
                return;

            case 1: // '\001'
                params[5]--;
                if (params[5] <= 0) {
                    // The countdown restarts from params[6] for the next cycle.
                    params[5] = params[6];
                    params[0] = randomDelay() + params[1];
                    setMode(0);
                }
                return;

            case 2: // '\002'
                boolean allDefeated = true;
                for (int index = 0; index < unitCount; index++) {
                    LevelMap unit = units[index];
                    if (unit == null || isDefeated(unit)) {
                        continue;
                    }
                    allDefeated = false;
                    break;
                }

                if (allDefeated) {
                    // Once every unit is defeated, a positive params[2] loops back through the
                    // countdown state. Otherwise the spawner finishes.
                    if (params[2] > 0) {
                        setMode(1);
                    } else {
                        setMode(3);
                    }
                    return;
                }
                if (usesWaves()) {
                    boolean waveDefeated = true;
                    for (int index = 0; index < grid[selectedUnit.params[14]].length; index++) {
                        LevelMap member = grid[selectedUnit.params[14]][index];
                        if (member == null || isDefeated(member)) {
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
                if (GameCanvas.frameCount % 5 == 0) {
                    int activeUnits = 0;
                    for (int index = 0; index < Game.unitCount; index++) {
                        LevelMap unit = Game.units[index];
                        // Only units with team >= 10000 count toward the cap. Dormant kind-1 units
                        // are not counted.
                        if (isTrackedKind(unit.kind) && !isDefeated(unit) && (unit.kind != 1 || !unit.isDormant()) && !unit.isRemoved() && unit.team >= 10000) {
                            activeUnits++;
                        }
                    }

                    boolean canSpawn;
                    if (selectedUnit.usesWaves()) {
                        int alive = 0;
                        for (int index = 0; index < grid[selectedUnit.params[14]].length; index++) {
                            LevelMap member = grid[selectedUnit.params[14]][index];
                            if (member != null && !isDefeated(member)) {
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
                        if (selectedUnit.usesWaves()) {
                            for (int index = 0; index < grid[selectedUnit.params[14]].length; index++) {
                                LevelMap member = grid[selectedUnit.params[14]][index];
                                if (member != null && !isDefeated(member) && !member.isActive()) {
                                    candidate = member;
                                    break;
                                }
                            }

                        } else {
                            for (int index = 0; index < unitCount; index++) {
                                LevelMap unit = units[index];
                                if (unit != null && !isDefeated(unit) && !unit.isActive()) {
                                    candidate = unit;
                                    break;
                                }
                            }

                        }
                        if (candidate != null) {
                            if (candidate.kind == 1 && candidate.spawnsNearPlayer() && !Game.player.isBusy()) {
                                LevelMap player = Game.player;
                                LevelMap spawned = candidate;
                                if (player != null) {
                                    int region = Game.regionAt(player.posX >> 8, player.posY >> 8);
                                    if (spawned.spawnsNearPlayer()) {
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
                                                case 0: // '\0'
                                                    spawned.posX = player.posX;
                                                    spawned.posY = player.posY - 10240;
                                                    break;

                                                case 1: // '\001'
                                                    spawned.posX = player.posX + 10240;
                                                    spawned.posY = player.posY - 10240;
                                                    break;

                                                case 2: // '\002'
                                                    spawned.posX = player.posX + 10240;
                                                    spawned.posY = player.posY;
                                                    break;

                                                case 3: // '\003'
                                                    spawned.posX = player.posX + 10240;
                                                    spawned.posY = player.posY + 10240;
                                                    break;

                                                case 4: // '\004'
                                                    spawned.posX = player.posX;
                                                    spawned.posY = player.posY + 10240;
                                                    break;

                                                case 5: // '\005'
                                                    spawned.posX = player.posX - 10240;
                                                    spawned.posY = player.posY + 10240;
                                                    break;

                                                case 6: // '\006'
                                                    spawned.posX = player.posX - 10240;
                                                    spawned.posY = player.posY;
                                                    break;

                                                case 7: // '\007'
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
                                candidate.spawn();
                                spawnCooldown = 64;
                                return;
                            }
                            LevelMap spawned = candidate;
                            LevelMap player = Game.player;
                            Game.clearCandidates(itemCount);
                            for (int index = 0; index < itemCount; index++) {
                                Particle point = pool[index];
                                if (point == null || point.type != 3 || point.team != selectedUnit.team) {
                                    continue;
                                }
                                // Filters the team's type-3 points. A point with value <= 0 is
                                // taken only while off screen. A point with value > 0 is taken
                                // only by a kind-1 unit that does not spawn near the player. Both
                                // need mode 0.
                                if ((spawned.kind == 1 && !spawned.spawnsNearPlayer() || point.value <= 0) && (point.value > 0 || !isOnScreen(point.x, point.y)) && point.mode == 0) {
                                    Game.addCandidate(point);
                                }
                                // Kind 22 additionally takes mode-1 points that have a positive
                                // value. Such a point can be added twice if it also passed the
                                // check above.
                                if (spawned.kind == 22 && point.mode == 1 && point.value > 0) {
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
                                    if (Game.distance(nearer.x, nearer.y, player.posX, player.posY) > Game.distance(farther.x, farther.y, player.posX, player.posY)) {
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
                                if (point.value <= 0 || spawned.kind != 1 && spawned.kind != 22) {
                                    spawned.posX = point.x;
                                    spawned.posY = point.y;
                                    if (spawned.getVariant() == 12) {
                                        spawned.setFlag(0x200);
                                        spawned.setDelay(70);
                                    }
                                    spawned.spawn();
                                    spawnCooldown = 64;
                                } else if (Animator.canSpend(point.value, spawned.team)) {
                                    spawned.posX = point.x;
                                    spawned.posY = point.y;
                                    if (spawned.kind == 1) {
                                        // The spent value is kept on the unit: in params[5] for
                                        // kind 1 and in params[8] otherwise.
                                        spawned.params[5] = point.value;
                                    } else {
                                        spawned.params[8] = point.value;
                                    }
                                    spawned.spawn();
                                    spawnCooldown = 64;
                                }
                                if (spawned.isActive()) {
                                    LevelMap target = Game.findTarget(spawned);
                                    if (target != null) {
                                        // In neutral mode the new unit is linked to team -1
                                        // instead of the target's team.
                                        if (Game.isNeutralMode()) {
                                            Game.neutralCount++;
                                            linkToTeam(spawned, -1);
                                        } else {
                                            linkToTeam(spawned, target.team);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;

            case 3: // '\003'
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
        // areaRect is built lazily on first use.
        if (areaRect == null) {
            prepare(1);
        }
        // The fill value is 12 for sprite 3 with flag 512, 1 for sprite 3 otherwise, and 2 for any
        // other sprite.
        if (spriteId == 3) {
            if (hasFlag(512)) {
                Game.fillArea(areaRect[0], areaRect[1], areaRect[2], areaRect[3], 12);
            } else {
                Game.fillArea(areaRect[0], areaRect[1], areaRect[2], areaRect[3], 1);
            }
        } else {
            Game.fillArea(areaRect[0], areaRect[1], areaRect[2], areaRect[3], 2);
        }
    }

    public final void transitionTo(int newState) {
        switch (newState) {
            case 1: // '\001'
                setAnimation(0, -1);
                markArea(getSpriteId());
                break;

            case 2: // '\002'
                setAnimation(1, 1);
                Game.playSound(11);
                break;

            case 3: // '\003'
                setAnimation(3, -1);
                markArea(getSpriteId());
                break;

            case 4: // '\004'
                setAnimation(2, 1);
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
        prepare(3);
        prepare(0);
        prepare(1);
        if (getSpriteId() == 3) {
            transitionTo(3);
        } else
        if (getSpriteId() == 0) {
            transitionTo(1);
        } else
        if (getSpriteId() == 2) {
            transitionTo(4);
        } else
        if (getSpriteId() == 1) {
            transitionTo(2);
        }
    }

    private void assignState(int newState) {
        prevState = state;
        state = newState;
    }

    private void updateTransition() {
        switch (state) {
            case 0: // '\0'
                if (params[0] == 2) {
                    params[6] = 0;
                    params[7] = 0;
                    bounds = Game.ensureRect(bounds);
                    TextRenderer textRenderer = bodySprite.getData();
                    int frame = textRenderer.frameAt(bodySprite.getAnimation(), 0);
                    bounds[0] = textRenderer.frameX(frame);
                    bounds[1] = textRenderer.frameY(frame);
                } else {
                    int rect[] = new int[4];
                    animation2.getData().getRect(animation2.getAnimation(), 0, 0, rect, 0);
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
                    animation2.getData().getRect(animation2.getAnimation(), 0, 1, bounds, 0);
                    // Converts the rect's corner to its centre, e.g. x 10 with width 20 becomes
                    // 20.
                    bounds[0] += bounds[2] >> 1;
                    bounds[1] += bounds[3] >> 1;
                    altBounds = Game.ensureRect(altBounds);
                    animation2.getData().getRect(animation2.getAnimation(), 0, 2, altBounds, 0);
                    altBounds[0] += altBounds[2] >> 1;
                    altBounds[1] += altBounds[3] >> 1;
                }
                assignState(1);
                break;

            case 1: // '\001'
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

            case 2: // '\002'
                // Waits params[9] in frame-time units, not in frames.
                params[9] -= GameCanvas.frameTime;
                if (params[9] <= 0) {
                    assignState(3);
                }
                break;

            case 3: // '\003'
                params[6] -= params[1];
                // Mirror of the slide-in: it moves back toward the start params[2] and clamps
                // there.
                if (params[6] <= params[2] && params[0] == 0 || params[6] >= params[2] && params[0] == 1) {
                    params[6] = params[2];
                    assignState(4);
                }
                break;

            case 4: // '\004'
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
        data[2] = (short) GameCanvas.toPixels(x);
        data[3] = (short) GameCanvas.toPixels(y);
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
        LevelMap created = LevelMap.create(41, data);
        return created;
    }

    private void setHealth(int health) {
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
            case 2: // '\002'
                offset = 1536;
                break;

            case 23: // '\027'
                offset = 1536;
                break;

            case 13: // '\r'
                offset = 4864;
                break;

            case 5: // '\005'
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
            return computeDamage(this, selectedUnit.params[11], 1);
        }
        if (Game.mode == 10) {
            return computeDamage(this, 9, 1);
        }
        switch (state) {
            case 15: // '\017'
                params[7] = 100;
                break;

            case 11: // '\013'
                params[7] = 40;
                break;

            case 22: // '\026'
                params[7] = 80;
                break;

            case 6: // '\006'
                params[7] = 60;
                break;

            case 8: // '\b'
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

    public final void takeDamage(int damage, int source) {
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
                damage = PlayerActor.specialDamage();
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
            int hitValue = table[Game.activeWeapon.params[0]];
            // A zero hit value still applies damage; it also staggers into state 7 unless the unit
            // is already in state 3 or 7.
            if (hitValue == 0) {
                if (canAct() && state != 3 && state != 7) {
                    setState(7);
                    if (state == 5 || state == 6) {
                        params[14] = 192;
                    }
                }
            } else if (state == 5 || state == 6) {
                return;
            }
        }
        int health;
        setHealth(health = params[1] - damage);
        if (health > 0) {
            if (source == 22 && isMode5()) {
                setState(24);
                params[33] = 3;
            }
        } else {
            Game.onUnitKilled(this);
            // On death, state 15 returns the player to mode params[4], and state 3 restores the
            // radius saved in params[5]. Both must be read before setState(18) overwrites the
            // state.
            if (state == 15) {
                Game.player.setMode(params[4]);
                Game.player.startAction(124);
                adjustExit();
            } else if (state == 3) {
                radius = params[5];
            }
            setState(18);
        }
        if (source == 1) {
            playHitEffect(3);
        } else if (source == 22) {
            playHitEffect(2);
        } else {
            playHitEffect(0);
        }
    }

    public final boolean canAct() {
        if (isDelayedOut()) {
            return false;
        }
        // While mode 5 is unfinished, only state 24 can act, whatever the other checks say.
        if (Game.mode == 5 && !Game.isModeFinished()) {
            if (isActive() && !hasFlag(64) && state == 24) {
                return true;
            } else {
                return false;
            }
        }
        if (isActive() && !hasFlag(64) && state != 18 && state != 19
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
            case 0: // '\0'
            case 1: // '\001'
            case 7: // '\007'
                ((LevelMap) Game.player).posY = posY + 1;
                break;

            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                ((LevelMap) Game.player).posY = posY - 1;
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
        animation = animationForDirection(animation, 0, params[4]);
        setAnimation(animation, loop);
    }

    private void setDirectionToPoint(int x, int y) {
        int direction = getDirectionCode(x - posX, y - posY);
        // The current state is re-entered only when the direction changes, so its animation
        // matches the new direction. This also reruns that state's side effects, such as history
        // fill or activation.
        if (params[4] != direction) {
            params[4] = direction;
            setState(state);
        }
    }

    private void setAimPoint(int x, int y) {
        aimPoint = new Particle(x, y);
    }

    private void setStepVector(int x, int y) {
        int angle = GameCanvas.angleTo(x - posX, y - posY);
        // The >> 8 removes the scale of the cos and sin values. computeBaseOffset gives the same
        // value for both calls.
        dx = computeBaseOffset() * GameCanvas.cos(angle) >> 8;
        dy = computeBaseOffset() * GameCanvas.sin(angle) >> 8;
    }

    /**
     * prevState is updated even when re-entering the same state.
     */
    private void setState(int newState) {
        prevState = state;
        state = newState;
        switch (newState) {
            case 1: // '\001'
                activate();
                moveToDirection(0, -1);
                break;

            case 2: // '\002'
                moveToDirection(10, -1);
                break;

            case 24: // '\030'
                moveToDirection(45, -1);
                break;

            case 23: // '\027'
                moveToDirection(10, -1);
                break;

            case 3: // '\003'
                params[19] = PlayerActor.currentTick();
                setFlag(0x20000000);
                // The radius is forced to 1 here; takeDamage restores it from params[5] on death.
                radius = 1;
                activate();
                break;

            case 12: // '\f'
                moveToDirection(97, 1);
                break;

            case 18: // '\022'
                setHealth(0);
                activate();
                resetAnimFrame();
                moveToDirection(152, 1);
                break;

            case 7: // '\007'
                activate();
                moveToDirection(147, 1);
                break;

            case 13: // '\r'
                fillHistory();
                moveToDirection(102, 1);
                break;

            case 4: // '\004'
                moveToDirection(25, 1);
                break;

            case 21: // '\025'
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
                params[27] = totalLength();
                break;

            case 20: // '\024'
                activate();
                moveToDirection(127, 1);
                break;

            case 8: // '\b'
                moveToDirection(142, 1);
                break;

            case 9: // '\t'
                moveToDirection(0, -1);
                break;

            case 10: // '\n'
                moveToDirection(25, 1);
                break;

            case 6: // '\006'
                params[29] = 1;
                moveToDirection(102, 1);
                break;

            case 15: // '\017'
                moveToDirection(112, -1);
                break;

            case 14: // '\016'
                moveToDirection(107, 1);
                break;

            case 16: // '\020'
                moveToDirection(117, 1);
                break;

            case 11: // '\013'
                moveToDirection(15, 1);
                break;

            case 5: // '\005'
                fillHistory();
                setStepVector(aimPoint.x, aimPoint.y);
                moveToDirection(102, -1);
                break;

            case 22: // '\026'
                Game.startEffect(15, 15, 9);
                moveToDirection(137, 1);
                break;

            case 17: // '\021'
                activate();
                moveToDirection(30, 1);
                break;

            // State 19 only sets params[12] and keeps the current animation.
            case 19: // '\023'
                params[12] = 160;
                break;

            case 0: // '\0'
                break;
        }
    }

}
