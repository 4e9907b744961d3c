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
    int dx;
    int dy;
    int accX;
    int mode;
    private int delay;
    int flags;
    int[] params;
    /**
     * Rectangle as left, top, right, bottom. The right minus left gives the width, and index 3 is
     * used as the bottom edge.
     */
    int[] bounds = new int[4];
    int[] bounds2;
    int[] altBounds;
    public static Particle[] pool = new Particle[1000];
    int radius;
    Sprite effectSprite;
    Sprite attackAnim;
    int team;
    Animator renderer;
    LevelMap target;
    LevelMap leader;
    LevelMap follower;
    private static int[] colorTable = new int[4];
    private static boolean boundsDirty;
    Particle animation;
    static int spawnCount3 = 0;
    public Particle currentFrame;
    private int[] bubbleData;
    public static int cooldown;
    static int counter = 0;
    static int counterY = 0;
    private int idleTicks = 0;
    private static int fillJ;
    private static int fillI;
    private static LevelMap[] units = new LevelMap[50];
    private static int[] costTable = new int[7];
    static LevelMap selectedUnit;
    private static int spawnCount2;

    // Per-frame logic of a zone object; the kind of zone is params[2].
    private void runBehavior() {
        switch (this.params[2]) {
            case 1: {
                if (Game.rectsOverlap(Game.player.bounds2, this.bounds)) {
                    --this.params[9];
                    // Spawns need the delay in params[9] to run out and the frame to be a multiple
                    // of params[10]. params[10] must be non-zero, because a modulo by zero throws
                    // ArithmeticException.
                    if (this.params[9] <= 0 && GameCanvas.frameCounter % this.params[10] == 0) {
                        final LevelMap spawned = Game.spawnActor(Game.player.posX + GameCanvas.random(Game.randomInt(-20, 20)), ((LevelMap) Game.player).posY + GameCanvas.random(Game.randomInt(-20, 20)), 11, 1);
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
                                bubbleParticle.forceTile(0, 1);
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
                            zone.leader.setTile(2, 1);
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
                if (((LevelMap) Game.player).state != 12 && ((LevelMap) Game.player).state != 13 && Game.player.leader == null) {
                    Game.player.setAction(12);
                    Game.player.leader = zone;
                }
                final int centerX = zone.getCenterX(3);
                final int centerY = zone.getCenterY(3);
                if (zone.params[9] >= zone.params[8] / 3 && GameCanvas.frameCounter % 4 == 0) {
                    final int randomSpawnX = randomSpawnX();
                    final int randomSpawnY = randomSpawnY();
                    Game.spawnEffect(28, GameCanvas.angleTo(centerX - randomSpawnX, centerY - randomSpawnY), randomSpawnX, randomSpawnY, zone.getSortDepth(), randomSpawnX, randomSpawnY, false, 0, zone.flags, null);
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
                        final int spriteType = Game.spriteTypes[pickup.params[0]];
                        final boolean pullable = spriteType == 6 && (pickup.getSpriteId() == 0 || pickup.getSpriteId() == 1 || pickup.getSpriteId() == 2);
                        if (!pullable) {
                            continue;
                        }
                    }
                    if (isDepleted(obj)) {
                        continue;
                    }
                    if (zone.isVisible2()) {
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
                    if (Game.pointInside(centerX, centerY, obj.bounds)) {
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
                        for (int idx = 0; idx < Game.actorCount; ++idx) {
                            final LevelMap actor = Game.actors[idx];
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
                    if (LevelMap.spawnCount3 != 0) {
                        ++zone.params[8];
                        break;
                    }
                    break;
                } else {
                    --zone.params[9];
                    if (zone.params[9] <= 0) {
                        Game.finishStage();
                        zone.destroy();
                        break;
                    }
                    break;
                }
            }
            case 5: {
                final LevelMap zone = this;
                if (Game.rectsOverlap(Game.player.bounds, zone.bounds)) {
                    Game.player.pickedUp = true;
                    // Java masks the shift count to 5 bits, so params[10] must be 0..31 to pick a
                    // distinct flag bit.
                    Game.flagsA |= 1 << zone.params[10];
                    Game.flagsB |= 1 << zone.params[10];
                    zone.destroy();
                    break;
                }
                break;
            }
            case 6: {
                final LevelMap zone = this;
                if (Game.rectsOverlap(Game.player.bounds2, zone.bounds)) {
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
                        Game.player.carried = zone;
                        break;
                    }
                    Game.player.carried = null;
                    break;
                }
                break;
            }
            case 9: {
                final LevelMap zone = this;
                if (Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
                    zone.destroy();
                    break;
                }
                break;
            }
            case 10: {
                final LevelMap zone = this;
                if (!isReady(zone, Game.player) || !Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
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
                if (Game.player.target == null && (Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.altBounds) || Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds2))) {
                    Game.player.target = zone;
                    final int spanX = zone.bounds[2] - zone.bounds[0];
                    int spanY = zone.bounds[3] - zone.bounds[1];
                    // If params[3] is 1 the slope is measured upward, so the y span is negated
                    // before the angle is taken.
                    if (zone.params[3] == 0) {
                        zone.params[5] = GameCanvas.angleTo(spanX, spanY);
                    }
                    else {
                        spanY = zone.bounds[1] - zone.bounds[3];
                        zone.params[5] = GameCanvas.angleTo(spanX, spanY);
                    }
                    final int scaleX = GameCanvas.scaleOf(spanX >> 8);
                    final int scaleY = GameCanvas.scaleOf(spanY >> 8);
                    if (zone.params[3] == 1) {
                        ((LevelMap) Game.player).posY = zone.bounds[3] - (Game.player.posX - zone.bounds[0]) * scaleY / scaleX;
                    }
                    else {
                        ((LevelMap) Game.player).posY = zone.bounds[1] + (Game.player.posX - zone.bounds[0]) * scaleY / scaleX;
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
                    if (Game.player.target != zone || Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
                        break;
                    }
                    Game.player.target = null;
                    Game.player.setDepth(20);
                    break;
                }
            }
            case 3: {
                final LevelMap zone = this;
                if (Game.rectsOverlap(Game.player.bounds2, zone.bounds)) {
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
                if (isReady(zone, Game.player) && ((LevelMap) Game.player).state != 21 && ((LevelMap) Game.player).state != 121 && !Game.player.updateCollideWithOther() && Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
                    // Each frame the player is inside, this sets a fresh random dy for the zone
                    // and copies it to the player.
                    zone.dy = GameCanvas.random(zone.params[7]);
                    Game.player.dy = zone.dy;
                    if (Game.player.isBusy()) {
                        Game.player.resetMotion();
                    }
                    Game.player.setDetached(false);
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
                    if (obj.type == 1 && !isDepleted(obj) && isReady(zone, obj) && !obj.isDisabled2() && Game.pointInside(obj.posX, obj.posY, zone.bounds)) {
                        obj.target = zone;
                    }
                    else if (obj.type == 15 && Game.pointInside(obj.posX, obj.posY, zone.bounds)) {
                        obj.target = zone;
                    }
                    else if (obj.type == 7 && (obj.isInGroupTwo() || obj.isInGroupOne()) && Game.pointInside(obj.posX, obj.posY, zone.bounds)) {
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
                if (isReady(zone, Game.player) && Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
                    // The player sets counterY. The particle sets counter and also triggers the
                    // transfer to params[16].
                    LevelMap.counterY = zone.params[3];
                }
                if (isReady(zone, Game.particle) && Game.pointInside(Game.particle.posX, ((LevelMap) Game.particle).posY, zone.bounds)) {
                    LevelMap.counter = zone.params[3];
                    zone.transferTo(zone.params[16], false);
                    break;
                }
                break;
            }
            case 13: {
                final LevelMap zone = this;
                if (isReady(zone, Game.player) && Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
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
                if (Game.rectsOverlap(zone.bounds, Game.player.bounds2)) {
                    zone.interact(Game.player, 40, 0, 0, 0, -1);
                    // The flash timer restarts only after it runs out. Standing in the zone
                    // therefore does not hold it at 16.
                    if (Game.player.flashTimer <= 0) {
                        Game.player.flashTimer = 16;
                    }
                    Game.drawFrame(8, 85, 90, 0, 0, 240, 320);
                    break;
                }
                break;
            }
            case 16: {
                final LevelMap zone = this;
                if (Game.rectsOverlap(zone.bounds, Game.player.bounds)) {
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
                    if (Game.rectsOverlap(zone.bounds, Game.player.bounds) && Game.cameraX + 320 <= srcBottom >> 8) {
                        // Moves the view so its 320-pixel lower edge is as far from the
                        // destination bottom as it was from the source bottom, counting this
                        // frame's dy. Example in pixels: camera 500, source bottom 820, dy 0,
                        // destination bottom 1000 gives a new camera of 1000 + (820 - 820) - 320 =
                        // 680.
                        Game.cameraX = (destBottom >> 8) + (Game.cameraX + 320 - (srcBottom + Game.player.dy >> 8)) - 320;
                        Game.scrollY = (destBottom >> 8) + (Game.scrollY + 320 - (srcBottom + Game.player.dy >> 8)) - 320;
                        final LevelMap playerObj = (LevelMap) Game.player;
                        // The player shifts by the same gap as the view, so the player's position
                        // on screen does not change across the jump.
                        playerObj.posY += destBottom - srcBottom;
                        for (int idx = 0; idx < Game.particleCount; ++idx) {
                            final LevelMap particleObj = Game.particles[idx];
                            if (particleObj != null && particleObj.type == 39 && Game.inTrigger(particleObj.posY, destBottom, srcBottom)) {
                                particleObj.setState5(0);
                            }
                        }
                        for (int idx = 0; idx < Game.objectCount; ++idx) {
                            final LevelMap obj = Game.objects[idx];
                            if (obj != null) {
                                // Only these kinds of objects travel with the player. Everything
                                // else stays at its old position.
                                if ((obj.type == 4 && Game.spriteTypes[obj.params[0]] == 35) || obj.type == 7 || obj.type == 2 || (obj.type == 7 && obj.params[0] == 18) || obj.type == 27) {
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
                if (((LevelMap) Game.player).state != 67 && Game.rectsOverlap(zone.bounds, Game.player.bounds)) {
                    Game.player.setAction(67);
                    break;
                }
                break;
            }
            case 20: {
                final LevelMap zone = this;
                zone.updateBounds(3);
                for (int idx = 0; idx < Game.actorCount; ++idx) {
                    final LevelMap actor = Game.actors[idx];
                    if (actor != null && actor.state != 2) {
                        if (actor.params[0] != 28) {
                            if (actor.params[0] != 20) {
                                if (actor.params[0] != 21) {
                                    if (Game.overlaps(actor, zone.bounds)) {
                                        if (actor.params[0] != 7) {
                                            // State 2 is set before spawning, and the state check
                                            // above skips such actors. So each actor triggers the
                                            // spawns only once.
                                            actor.state = 2;
                                            // The spawn point is offset up to 10 px either way on
                                            // each axis.
                                            final int x = actor.posX + GameCanvas.randomRange(-0x0A00, 2560);
                                            final int y = actor.posY + GameCanvas.randomRange(-0x0A00, 2560);
                                            Game.spawnActor(x, y, 22, 0);
                                            Game.spawnActor(x, y, 4, Game.randomInt(11, 12));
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
                if (Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
                    Game.player.areaFlag = zone.params[3] == 1;
                    break;
                }
                break;
            }
            case 22: {
                final LevelMap zone = this;
                if (Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
                    final PlayerAvatar player = Game.player;
                    // Toggles hidden once, then removes itself, so re-entering has no effect.
                    player.hidden = !player.hidden;
                    zone.destroy();
                    break;
                }
                break;
            }
            case 23: {
                final LevelMap zone = this;
                if (Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
                    Game.player.regionFlag = zone.params[3] == 1;
                    break;
                }
                break;
            }
            case 24: {
                final LevelMap zone = this;
                if (Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
                    final LevelMap actor = Game.findActor(zone.params[15]);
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
                if (regionValue != zone.idleTicksOf()) {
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
                    Game.finishStage();
                    zone.destroy();
                    break;
                }
                break;
            }
            case 28: {
                final LevelMap zone = this;
                if (Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
                    Game.applyEffect(zone.params[6], zone.params[7], zone.params[9]);
                    zone.destroy();
                    break;
                }
                break;
            }
            case 29: {
                // The partner's target is cleared every frame and set again below only while the
                // player is inside and busy. It therefore never outlives those conditions.
                if (Game.player.partner != null) {
                    Game.player.partner.target = null;
                }
                final LevelMap zone = this;
                if (Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
                    if (Game.player.isVisibleBusy()) {
                        Game.player.partner.target = zone;
                        // The node lookup runs once and is then kept in currentFrame.
                        if (this.currentFrame == null) {
                            this.currentFrame = this.findNode(zone.params[15]);
                        }
                        if (this.showPreview(116, this.currentFrame.x, this.currentFrame.y)) {
                            this.commitPreview();
                        }
                        // Once bit params[10] is set, the actor named by params[16] is activated
                        // and the zone removes itself.
                        if (Game.isTriggerSet(1 << zone.params[10])) {
                            Game.findActor(zone.params[16]).activate();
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
                final int sceneState = Game.readState();
                if (sceneState == 6 || sceneState == 7) {
                    if (Game.readState() == 6) {
                        if (Game.inputKey == 255) {
                            Game.fireInput();
                        }
                        if (Game.inputKey == 0) {
                            Game.player.setAction(59);
                            zone.destroy();
                            break;
                        }
                        break;
                    }
                    break;
                }
                else {
                    Game.player.resetMotion();
                    Game.clearInput();
                    if (Game.inputState == 0) {
                        Game.endGame();
                        break;
                    }
                    if (Game.inputState == 1 && Game.inputKey == 255) {
                        if (Game.overlay != null) {
                            Game.overlay = null;
                            Game.loadOverlay(Game.overlayId);
                        }
                        Game.setScene(6);
                        // Scrolls so the zone sits at the centre of a 240 by 320 view, which is
                        // half of each size. Example: a zone at pixel 500, 700 scrolls to 380,
                        // 540.
                        Game.scrollTo((zone.posX >> 8) - 120, (zone.posY >> 8) - 160);
                        // The player's view centre is put back at the middle of the new scroll
                        // position.
                        Game.player.viewCenterX = Game.scrollX + 120;
                        Game.player.viewCenterY = Game.scrollY + 160;
                        Game.setStage(9);
                        break;
                    }
                    break;
                }
            }
            case 31: {
                final LevelMap zone = this;
                if (Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
                    if (zone.params[3] == 1) {
                        // State 119 blocks both switches. The action fires only when the flip
                        // state differs from the one params[3] asks for.
                        if (!Game.player.isFlipped() && ((LevelMap) Game.player).state != 119) {
                            Game.player.setAction(45);
                            break;
                        }
                        break;
                    }
                    else {
                        if (Game.player.isFlipped() && ((LevelMap) Game.player).state != 119) {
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
                if (Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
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
                for (int l = 0; l < Game.loopCount; ++l) {
                }
                break;
            }
            case 34: {
                final LevelMap zone = this;
                // The actor lookups run once and are kept. leader may be absent, but follower is
                // used without a null check.
                if (zone.follower == null) {
                    zone.follower = Game.findActor(zone.params[16]);
                }
                if (zone.leader == null) {
                    zone.leader = Game.findActor(zone.params[15]);
                }
                if (Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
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
                if (zone.animation == null) {
                    zone.animation = this.findNode(zone.params[15]);
                }
                // The node is looked up once, receives state params[9], and then the zone removes
                // itself.
                zone.animation.state = zone.params[9];
                zone.destroy();
                break;
            }
            case 36: {
                final LevelMap zone = this;
                if (Game.pointInside(Game.player.posX, ((LevelMap) Game.player).posY, zone.bounds)) {
                    if (zone.follower == null) {
                        zone.follower = Game.findActor(zone.params[16]);
                    }
                    if (zone.target == null) {
                        zone.target = Game.findActor(zone.params[15]);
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
                if (Game.rectsOverlap(zone.bounds, Game.player.bounds) && Game.cameraX + 320 <= bottom >> 8) {
                    final LevelMap playerObj = (LevelMap) Game.player;
                    playerObj.posY += newTop - bottom;
                    ((LevelMap) Game.player.target).posY = ((LevelMap) Game.player).posY;
                    Game.cameraX = top >> 8;
                    Game.scrollY = top >> 8;
                    Game.refreshLevel();
                    zone.destroy();
                    break;
                }
                break;
            }
            case 38: {
                final LevelMap zone = this;
                // Counts down by elapsed frame time, not by one per frame.
                zone.params[9] -= GameCanvas.frameDelta;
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
                if (Game.rectsOverlap(Game.player.bounds2, zone.bounds)) {
                    --zone.params[9];
                    if (zone.params[9] <= 0) {
                        zone.params[9] = zone.params[8];
                        Game.spawnActor(Game.randomInt(Game.player.posX - 0x1400, Game.player.posX + 0x1400), Game.randomInt(((LevelMap) Game.player).posY - 0x1400, ((LevelMap) Game.player).posY + 0x1400), 50, 67);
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
                if (Game.rectsOverlap(Game.player.bounds2, zone.bounds)) {
                    --zone.params[9];
                    if (zone.params[9] <= 0) {
                        // The next interval is params[8] plus or minus 5 frames.
                        zone.params[9] = Game.randomInt(zone.params[8] - 5, zone.params[8] + 5);
                        Game.spawnActor(Game.clampX(Game.randomInt(0, 240)), Game.clampY(Game.randomInt(0, 320)), 35, 3);
                        Game.applyEffect(4, 4, 4);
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
                if (Game.rectsOverlap(Game.player.bounds2, zone.bounds)) {
                    --zone.params[9];
                    if (zone.params[9] <= 0) {
                        zone.params[9] = zone.params[8];
                        // The candidate position lies within 20 px of the player on each axis.
                        int spawnX = Game.randomInt(Game.player.posX - 0x1400, Game.player.posX + 0x1400);
                        int spawnY = Game.randomInt(((LevelMap) Game.player).posY - 0x1400, ((LevelMap) Game.player).posY + 0x1400);
                        LevelMap deadEnd = null;
                        for (int idx = 0; idx < Game.objectCount; ++idx) {
                            final LevelMap obj = Game.objects[idx];
                            if (obj != null && obj.type == 20) {
                                if (obj.isDeadEnd()) {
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
                                final int terrain = Game.terrainAt(spawnX >> 8, spawnY >> 8);
                                if (terrain == 1) {
                                    break;
                                }
                                direction = -1;
                            }
                            // When every attempt fails, direction ends at -1 and the mover keeps
                            // its state. Otherwise the odd direction code is stored in params[1].
                            if (direction != -1) {
                                mover.changeState(13);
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

}
