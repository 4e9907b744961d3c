class LevelMap {
    int state;
    int extra;
    int type;
    int posX;
    int posY;
    int speed;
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
    int extra2;
    int baseY;
    Sprite animation2;
    Sprite bodySprite;
    Sprite effectSprite;
    int team;
    Animator renderer;
    LevelMap child;
    LevelMap target;
    private static boolean boundsDirty;
    static int spawnCount3 = 0;
    public Particle currentFrame;
    private int[] bubbleData;
    public static int score;
    static int counter = 0;
    static int activeCount = 0;
    public static int killCount = 0;
    public static int deathCount = 0;
    public static int spawnCount = 0;
    private static int clipX;
    private static int defaultSize = 32;
    private static LevelMap[] units = new LevelMap[50];
    private static int cameraX2 = 0;
    private static int cameraY2 = 0;
    private static int maxDistance = 10000;
    private static int spawnCount2;

    /**
     * Runs once per tick unless isVisible2() holds. The timers params[6] and params[8] count down
     * to zero before the tile is chosen, so the tile reflects this tick's values.
     */
    private void updateState() {
        if (isVisible2()) {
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
        // and 2. Tiles 3 to 5 are the guarding counterparts of 0 to 2.
        LevelMap other = this;
        if (other.params[11] < 0) {
            if (other.isGuarding()) {
                other.setTile(4, -1);
            } else {
                other.setTile(1, -1);
            }
        } else if (!other.isIdle()) {
            // Cooldown with params[6] under 16 wins over plain cooldown, which wins over an
            // effect. When idle, or when none of these hold, the tile is left as it was.
            boolean cooling = other.hasCooldown() && other.params[6] < 16;
            if (cooling) {
                if (other.isGuarding()) {
                    other.setTile(5, -1);
                } else {
                    other.setTile(2, -1);
                }
            } else if (other.hasCooldown()) {
                if (other.isGuarding()) {
                    other.setTile(4, -1);
                } else {
                    other.setTile(1, -1);
                }
            } else if (other.hasEffect()) {
                if (other.isGuarding()) {
                    other.setTile(3, -1);
                } else {
                    other.setTile(0, -1);
                }
            }
        }
        switch (state) {
            case 0:
                // When a node is found, params[8] is reloaded from params[7] and the cycle counter
                // advanced before moving to state 2. With no node the object waits in state 1.
                currentFrame = findNode(params[2]);
                if (currentFrame != null) {
                    if (params[11] >= 0) {
                        params[8] = params[7];
                        params[11]++;
                    }
                    currentFrame.trigger();
                    setState4(2);
                } else {
                    setState4(1);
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
                advancePath(params[1], GameCanvas.tileSize);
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

    private void updateTimers() {
        switch (state) {
            case 0:
            case 1:
                TextRenderer text = currentFrames();
                int frames = getFrameCount();
                // The value falls from 255 toward 0 as the last frame nears the frame count. For
                // 10 frames and last frame 5 it is 127. getFrameCount() must be above zero.
                text.setValue(0, (frames - getLastFrame()) * 255 / frames);
                if (animation2 != null && animation2.isFinished()) {
                    destroy();
                    // Only objects destroyed in state 0 give back a combo count.
                    if (state == 0) {
                        Game.comboCount--;
                    }
                }
                break;
        }
    }

    private void updateSpecial() {
        // Nothing below runs while the player is in a vehicle, including the companion and object
        // checks.
        if (Game.player.isInVehicle()) {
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
                if (((LevelMap) (player = Game.player)).state == 3 ||
                        ((LevelMap) player).state == 2 || ((LevelMap) player).state == 6 || ((LevelMap) player).state == 7) {
                    if (isSameSpeed(self, Game.player) && Game.inArea(player.posX, ((LevelMap) player).posY, self.bounds) &&
                            !Game.player.tryUseItem()) {
                        player.setHoldFlag(false);
                        self.params[6]++;
                        LevelMap other = self;
                        // Input counts only above level 3, and only the mask that belongs to
                        // direction params[3]. Since params[6] must exceed 3, the player needs at
                        // least four ticks inside.
                        boolean pressed = Game.level > 3 && (
                                (other.params[3] == 0 && Game.isPressed(8256)) ||
                                (other.params[3] == 1 && Game.isPressed(4112)) ||
                                (other.params[3] == 2 && Game.isPressed(1028)) ||
                                (other.params[3] == 3 && Game.isPressed(2304)));
                        if (pressed && self.params[6] > 3) {
                            Game.playSound(14);
                            // Direction params[3] maps to facing: 2 to 0, 0 to 2, 1 to 6, 3 to 4.
                            // Kind 6 ignores direction 3, kind 7 ignores direction 2, and kind 8
                            // takes all four.
                            if (self.params[0] == 6) {
                                if (self.params[3] == 2 || self.params[3] == 0 || self.params[3] == 1) {
                                    if (self.params[3] == 2) {
                                        player.setFacing(0);
                                    } else if (self.params[3] == 0) {
                                        player.setFacing(2);
                                    } else if (self.params[3] == 1) {
                                        player.setFacing(6);
                                    }
                                    player.setDepth(70);
                                    player.setSpawnCell(self.params[4], self.params[5]);
                                    player.changeState(22);
                                }
                            } else if (self.params[0] == 7) {
                                if (self.params[3] == 3 || self.params[3] == 0 || self.params[3] == 1) {
                                    if (self.params[3] == 3) {
                                        player.setFacing(4);
                                    } else if (self.params[3] == 0) {
                                        player.setFacing(2);
                                    } else if (self.params[3] == 1) {
                                        player.setFacing(6);
                                    }
                                    player.setSpawnCell(self.params[4], self.params[5]);
                                    player.changeState(25);
                                }
                            } else if (self.params[0] == 8) {
                                if (self.params[3] == 2) {
                                    player.setFacing(0);
                                } else if (self.params[3] == 3) {
                                    player.setFacing(4);
                                } else if (self.params[3] == 0) {
                                    player.setFacing(2);
                                } else if (self.params[3] == 1) {
                                    player.setFacing(6);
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
                // the bounds at the same speed.
                if ((companion = Game.companion) != null && companion.type == 14 && (companion.state == 4 ||
                        companion.state == 5) && isSameSpeed(other, companion) && Game.inArea(companion.posX, companion.posY,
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
                                placeAtCell(other.params[4], other.params[5]);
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
                                placeAtCell(other.params[4], other.params[5]);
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
                        if ((obj = Game.objects[i]).type == 1 && !isDepleted(obj) && isSameSpeed(owner, obj) && !obj.isDisabled() &&
                             Game.inArea(obj.posX, obj.posY, owner.bounds) && (obj.state == 4 || obj.state == 5 || obj.state == 45)) {
                            if (owner.params[3] == 3 && obj.params[6] == 4) {
                                obj.setMode(38);
                                obj.setStateAt(owner.params[4], owner.params[5]);
                            } else if (owner.params[3] == 1 && obj.params[6] == 6) {
                                obj.setMode(38);
                                obj.setStateAt(owner.params[4], owner.params[5]);
                            } else if (owner.params[3] == 0 && obj.params[6] == 2) {
                                obj.setMode(38);
                                obj.setStateAt(owner.params[4], owner.params[5]);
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
                if (((LevelMap) (player = Game.player)).state != 21 && ((LevelMap) player).state != 121 &&
                        !player.isHelperState()) {
                    // Needs a player target of type 104 for which isVariantEleven() holds. After
                    // four ticks inside, the player faces 4 and enters state 21.
                    if (isSameSpeed(self, player) && player.target != null && player.target.type == 104 && player.target.isVariantEleven()
                            && Game.inArea(player.posX, ((LevelMap) player).posY, self.bounds)) {
                        self.params[6]++;
                        if (self.params[6] > 3) {
                            player.setFacing(4);
                            PlayerActor.setAsPower(GameCanvas.timer(self.params[5]));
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
                    if ((obj = Game.objects[i]).type == 1 && !isDepleted(obj) && !obj.isDisabled() && Game.inArea(obj.posX, obj.posY, other.bounds) &&
                            obj.target != null && obj.target.type == 104 && obj.target.isVariantEleven() && obj.state != 38 && obj.state != 39) {
                        obj.setSpeed(4);
                        obj.setMode(38);
                        int roll;
                        // A zero roll is replaced by 51200, so params[37] never ends up zero here.
                        if ((roll = GameCanvas.timer(other.params[5] * 20)) == 0) {
                            obj.params[37] = 51200;
                        } else {
                            obj.params[37] = roll;
                        }
                        obj.setStateAt(other.params[4], other.params[5]);
                    } else if (obj.type == 15 && Game.inArea(obj.posX, obj.posY, other.bounds) && obj.target != null && obj.target.type == 104 &&
                            obj.target.isVariantEleven()) {
                        // Type-15 objects are removed on a nonzero roll. On a zero roll they stay,
                        // with params[2] set to 1.
                        int roll;
                        if ((roll = GameCanvas.timer(other.params[5] * 20)) != 0) {
                            obj.destroy();
                        } else {
                            obj.params[2] = 1;
                        }
                    } else if (obj.type == 7 && (obj.isInGroupTwo() || obj.isInGroupOne()) &&
                            Game.inArea(obj.posX, obj.posY, other.bounds) && obj.target != null && obj.target.type == 104 && obj.target.isVariantEleven()) {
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
        int tileCount = 1;
        boolean flagA = false;
        boolean flagB = true;
        boolean flagC = true;
        int none = -1;
        int py = y;
        int px = x;
        int kindUnused = 35;
        spawnEffect(35, px, py, none, flagC, flagB, flagA, true, this);
    }

    /**
     * Arguments go by position. y and sx are passed to createActor where onDefeated passes a
     * point, x is passed as the kind, and sy goes to Game.setFocus. With flag2 an extra kind-16
     * actor is made, and the main actor exists only if flag3 is also set. Without flag2, killCount
     * must be 0 or more. The flag copies below dereference created, so callers must pick a
     * combination that yields an actor.
     */
    public static void spawnEffect(int x, int y, int sx, int sy,
                             boolean keep, boolean flag1, boolean flag2,
                             boolean flag3, LevelMap owner) {
        Game.playSound(12);
        if (flag2) {
            Game.createActor(y, sx, 16, 0);
        }
        LevelMap created = null;
        if (flag2) {
            if (flag3) {
                created = Game.createActor(y, sx, x, 3);
            }
        } else if (killCount >= 0) {
            if ((created = Game.createActor(y, sx, x, killCount)) != null) {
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
                int bonusCopy = bonus;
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
        created.setFlag(2048);
        LevelMap second = owner;
        if (owner.hasFlag(1024)) {
            created.setFlag(1024);
        }
        LevelMap third = owner;
        if (owner.hasFlag(512)) {
            created.setFlag(512);
        }
        Game.setFocus(sy);
        if (keep && sy < 0) {
            Game.pendingTarget = -1;
            Game.resetSelection();
        }
        if (flag1) {
            Game.playAnim(2, 4, 16);
        }
    }

    private void onDefeated(boolean visible) {
        if (visible) {
            // 1536 is 1024 + 512, the same two owner bits that spawnEffect copies.
            LevelMap created;
            (created = Game.createActor(getPointX(3), getPointY(3), 35, 2)).setFlag(flags & 1536);
            Game.clearHits();
            Game.playAnim(3, 3, 16);
            // params[4] is cleared to -1 when isIdleAt accepts it. The visible path does this only
            // for sprite 4. destroy() runs last in both paths.
            if (getSpriteId() == 4 && isIdleAt(params[4], false)) {
                params[4] = -1;
            }
        } else {
            spawnBurst(posX, posY, -1, true, true, false, 2);
            if (isIdleAt(params[4], false)) {
                params[4] = -1;
            }
        }
        destroy();
    }

    private void updateBehavior() {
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
                            for (int i = 0; i < Game.entityCount; i++) {
                                LevelMap entity;
                                // Entities of kinds 8, 9, 16, 20 and 21 never trigger this.
                                // onDefeated(false) runs once for each other overlapping entity.
                                if ((entity = Game.entities[i]) != null && entity.params[0] != 8 && entity.params[0] != 9 && entity.params[0] != 20 &&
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
                        if (self.overlapsRect(3) && Game.inArea(Game.player.bounds2, self.altBounds)) {
                            break;
                        }
                        break behavior;
                    case 7:
                    case 8:
                        // Bar fill is spriteIndex * barWidth / frameCount. Frame 3 of 6 on a
                        // 60-wide bar fills 30.
                        GameCanvas.drawBar(Game.scaleX(self.params[6]), Game.scaleY(self.params[7]), Game.scaleX(self.params[8]),
                                Game.scaleY(self.params[9]), Game.scaleX(self.params[10]), Game.scaleY(self.params[11]),
                                self.getSpriteIndex() * GameCanvas.barWidth / self.getFrameCount());
                        self.screenX = GameCanvas.barX;
                        self.screenY = GameCanvas.barY;
                        self.restoreOffset();
                        // Defeat needs an overlap and either the player inside altBounds or a
                        // finished animation.
                        if (self.overlapsRect(3)) {
                            if (self.altBounds == null) {
                                self.updateBounds(0);
                            }
                            if (Game.inArea(Game.player.bounds2, self.altBounds)) {
                                break;
                            }
                            LevelMap other = self;
                            if (self.animation2.isFinished()) {
                                break;
                            }
                        }
                        break behavior;
                    case 9: {
                        LevelMap other = self;
                        // Sprites 9 and 10 switch to tiles 10 and 12 when their animation ends,
                        // then return without defeat.
                        if (self.animation2.isFinished()) {
                            self.setTile(10, 1);
                            return;
                        }
                        break behavior;
                    }
                    case 10: {
                        LevelMap other = self;
                        if (self.animation2.isFinished()) {
                            self.setTile(12, -1);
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
        int dx = GameCanvas.absValue(GameCanvas.wrapDelta(posX - Game.player.posX));
        int dy = GameCanvas.absValue(GameCanvas.wrapDelta(posY - ((LevelMap) Game.player).posY));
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
        int dx = GameCanvas.absValue(GameCanvas.wrapDelta(posX - Game.player.posX));
        int dy = GameCanvas.absValue(GameCanvas.wrapDelta(posY - ((LevelMap) Game.player).posY));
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
        if (Game.isBlank(altBounds)) {
            return;
        }
        // Direction 1 does nothing while the player is in a helper state, including the companion
        // and object checks.
        if (isDirOne() && Game.player.isHelperState()) {
            return;
        }
        Game.player.updateBounds(0);
        if (isSameSpeed(this, Game.player) && Game.inArea(altBounds, Game.player.altBounds)) {
            // Direction 2 interacts with 1000 and 23, other directions with 9999 and 17. The
            // player gets flag 16 only when not invulnerable and its params[3] is 0 or less.
            if (isDirTwo()) {
                interact(Game.player, 1000, 23, 0, 0, -1);
            } else {
                interact(Game.player, 9999, 17, 0, 0, -1);
            }
            if (!Game.invulnerable && Game.player.params[3] <= 0) {
                Game.player.setFlag(16);
            }
        }
        if (Game.companion != null) {
            Game.companion.updateBounds(1);
            if (isSameSpeed(this, Game.companion) && Game.inArea(altBounds, Game.companion.bounds2)) {
                Game.companion.updateBounds2(9999, 17, -1);
                Game.companion.setFlag(16);
            }
        }
        for (int i = 0; i < Game.objectCount; i++) {
            LevelMap obj;
            // This object is never tested against itself.
            if ((obj = Game.objects[i]) != null && obj != this && (isMobileType(obj.type) || obj.type == 19)) {
                if (!isDepleted(obj)) {
                    obj.updateBounds(0);
                    if (!Game.isBlank(obj.altBounds) && Game.inArea(altBounds, obj.altBounds) && isSameSpeed(this, obj)) {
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
                                    enterPhase(7);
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
                    setTile(tile, 1);
                    break;
                case 3:
                    setTile(tile + 1, 1);
                    break;
                case 5:
                    setTile(tile + 1, 1);
                    setFlipped(true);
                    break;
                case 7:
                    setTile(tile, 1);
                    setFlipped(true);
                    break;
            }
        } else if (params[1] == 4 ||
                    params[1] == 6 && params[6] > 0 ||
                    params[1] == 2 && params[6] > 0) {
            setTile(tile + 1, 1);
        } else {
            setTile(tile, 1);
        }
    }
}
