class GameObject {
    int action;
    int subAction;
    int kind;
    int posX;
    int posY;
    int frame;
    int frameTime;
    int velX;
    int velY;
    int homeX;
    int homeY;
    int[] params;
    public static Particle[] pathNodes = new Particle[1000];
    public static int pathNodeCount = 0;
    int objectId;
    int depth;
    GameObject parent;
    private boolean visible;
    private int linkIndex = -1;
    private static int[] scratch;
    private static int spawnCounter = 0;
    private static short[] shortPool = new short[500];
    private static int[] bounds = new int[4];
    Particle currentNode;
    GameObject target;
    public static int activeCount;
    static int updateTick = 0;
    static int droppedItemCount = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static int lastDropType;
    private static GameObject[] spawnPool = new GameObject[50];
    static int[][] lookupTable;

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
        if (action != 6 && action != 50 && action != 9 && action != 28 && action != 10 && action != 11) {
            // 536870912 is bit 29 (1 << 29). When it is set, hit reactions are suppressed whatever
            // the action.
            if (!hasFlag(536870912)) {
                return true;
            }
        }
        return false;
    }

    public final void takeDamage(int amount, int source, int element) {
        if (!canTakeDamage()) {
            return;
        }
        // Outside these sources, and for objects that are neither boss nor structure, health
        // changes only in the element branch further down.
        if (source == 17 || source == 19 || source == 18 || source == 1 || source == 21 || source == 22 || source == 2
                || source == 3 || source == 4 || source == 12 || isBoss() || isStructure()) {
            if (source == 12) {
                prepareSpecialDamage();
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
                    if (Game.player.isEmpowered()) {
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
                GameObject lootSource;
                if (lootSourceId >= 0 && (lootSource = Game.findObject(lootSourceId)) != null && lootSource.kind == 17) {
                    Game.resetDropList(lootTableSize());
                    // lootSource.params[stage] is a bitmask over ten drop types. Each enabled bit
                    // is added dropCount times, which weights the single random pick below. Only
                    // one drop spawns per stage.
                    for (int bit = 0; bit < 10; bit++) {
                        if (hasBits(lootSource.params[stage], 1 << bit) && isDropEnabled(bit)) {
                            int count = dropCount(bit);
                            for (int n = 0; n < count; n++) {
                                Game.addDrop(new Integer(bit));
                            }
                        }
                    }
                    if (Game.dropListSize() > 0) {
                        int dropId;
                        // The drop list is non-empty here, so the cast receives one of the
                        // Integers added above.
                        int dropType = dropObjectType(dropId = (Integer) Game.pickRandomDrop());
                        GameObject drop;
                        if ((drop = spawnObject(this.posX, this.posY, dropType)) != null) {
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
        if (ignoresElements() || isBoss() || isStructure()) {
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
                    if (Game.random(0, 100) < 25) {
                        if (Game.random(0, 100) < 50) {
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
                    setAction(28);
                }
            }
            // A triggered status that is already active is consumed and shown as an effect
            if (statusMask != 0 && hasStatus(element, this.params[15])) {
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
                react = Game.random(0, 100) < 5;
            }
            if (canPlayHitReaction() && react) {
                if (isAirborne()) {
                    setAction(28);
                } else if (!ignoresElements() && !isStructure() && !isBoss()) {
                    if (element == 0) {
                        setAction(10);
                    } else if (source == 19) {
                        setAction(11);
                    } else {
                        setAction(9);
                    }
                }
            }
        } else {
            Game.onObjectKilled(this);
            Game.killCount++;
            if (isAirborne()) {
                // An airborne kill by source 18, or by element 0 half the time, takes action 34
                // and hides the status effect.
                if (source != 18 && (element != 0 || Game.random(0, 100) >= 50)) {
                    if (source == 1) {
                        setAction(32);
                    } else {
                        setAction(31);
                    }
                } else {
                    setAction(34);
                    showStatusEffect = false;
                }
            } else if (!isStructure() && !isBoss()) {
                if (source == 1) {
                    if (Game.random(0, 100) < 50) {
                        setAction(13);
                    } else {
                        setAction(14);
                    }
                } else if (source != 2 && source != 3) {
                    if (source == 19) {
                        if (Game.random(0, 100) < 50) {
                            setAction(58);
                        } else {
                            setAction(59);
                        }
                    } else if (source == 4) {
                        setAction(63);
                    } else if (action == 5 && Game.random(0, 100) < 50) {
                        setAction(12);
                    } else if (element == 0 && Game.random(0, 100) < 50) {
                        setAction(16);
                        showStatusEffect = false;
                    } else {
                        setAction(15);
                    }
                } else {
                    setAction(56);
                    spawnDebris = true;
                }
            } else {
                setAction(54);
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
                if (this.getEffectAnchor(true) != null) {
                    // The offset is in whole units and is converted to fixed point before it is
                    // added.
                    int[] offset = elementOffset(effectElement);
                    startX += GameCanvas.toFixed(offset[0]);
                    startY += GameCanvas.toFixed(offset[1]);
                }
                GameObject effect;
                (effect = Game.createEffect(startX, startY, 1, effectType)).setAnimation(effectType, -1);
                effect.setDepth(this.depth + 1);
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
        if (spawnDebris && Game.random(0, 100) < 100) {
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
                GameObject debris;
                (debris = Game.createEffect(this.posX, this.posY, 1, debrisType)).setAnimation(debrisType, -1);
                debris.setDepth(100);
                debris.params[3] = 100;
                debris.setFlag(2052);
                debris.params[2] = 0;
                debris.params[4] = this.posX;
                debris.params[5] = this.posY;
                debris.params[8] = Game.angleToVelX(Game.random(60, 180));
                debris.params[9] = Game.angleToVelY(Game.random(80, 240));
            }
        }
        if (source == 1) {
            startHurtAnimation(3);
            return;
        }
        if (source == 22) {
            startHurtAnimation(2);
            return;
        }
        startHurtAnimation(0);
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
        int step = stepSize();
        boolean moved;
        // If the step is blocked, velX and velY keep their previous values.
        if (canMoveTo(posX + dx * step, posY + dy * step)) {
            velX = dx * step;
            velY = dy * step;
            moved = true;
        } else {
            moved = false;
        }
        return moved;
    }

    private void choosePathNode() {
        Particle nearest = null;
        int nearestDistance = 0;
        for (int index = 0; index < pathNodeCount; index++) {
            Particle node;
            if ((node = pathNodes[index]) != null && node.kind == 6 && target.canReach(target.posX, target.posY, node.x, node.y)) {
                // The previous node is tried only when this node has no next node.
                if (node.nextIndex != -1) {
                    Particle next = getPathNode(node.nextIndex);
                    if (canReach(posX, posY, next.x, next.y)) {
                        next.direction = 1;
                        currentNode = next;
                        return;
                    }
                } else if (node.prevIndex != -1) {
                    Particle previous = getPathNode(node.prevIndex);
                    if (canReach(posX, posY, previous.x, previous.y)) {
                        previous.direction = 2;
                        currentNode = previous;
                        return;
                    }
                }
            }
        }
        // Stage 6 on the alternate route follows kind-5 nodes, and all other stages follow kind-2
        // nodes. The nearest is chosen by distance from the target, not from this object.
        for (int index = 0; index < pathNodeCount; index++) {
            Particle node;
            if ((node = pathNodes[index]) != null && (Game.stageId == 6 && Game.isAlternateRoute() ? node.kind == 5 : node.kind == 2)
                    && target.canReach(target.posX, target.posY, node.x, node.y)) {
                if (nearestDistance == 0) {
                    nearestDistance = Game.distance(target.posX, target.posY, node.x, node.y);
                    nearest = node;
                } else {
                    int distance;
                    if ((distance = Game.distance(target.posX, target.posY, node.x, node.y)) < nearestDistance) {
                        nearestDistance = distance;
                        nearest = node;
                    }
                }
            }
        }
        // If no node qualifies, currentNode keeps its old value.
        if (nearest != null) {
            nearest.direction = -1;
            // Walk the path both ways until a reachable node is found, summing the distance
            Particle forward = nearest;
            int forwardDistance = 0;
            while (!canReach(posX, posY, forward.x, forward.y)) {
                int fromX = forward.x;
                int fromY = forward.y;
                if ((forward = getPathNode(forward.nextIndex)) == null) {
                    forwardDistance = -1;
                    break;
                }
                forwardDistance += Game.distance(fromX, fromY, forward.x, forward.y);
            }
            Particle backward = nearest;
            int backwardDistance = 0;
            while (!canReach(posX, posY, backward.x, backward.y)) {
                int fromX = backward.x;
                int fromY = backward.y;
                if ((backward = getPathNode(backward.prevIndex)) == null) {
                    backwardDistance = -1;
                    break;
                }
                backwardDistance += Game.distance(fromX, fromY, backward.x, backward.y);
            }
            // -1 marks a direction whose chain ran out before reaching a node this object can
            // reach.
            if (forwardDistance == -1 && backwardDistance == -1) {
                currentNode = null;
                return;
            }
            if (forwardDistance != -1 && backwardDistance == -1) {
                // direction 1 means the path is followed through nextIndex, 2 through prevIndex,
                // and the nearest node itself is marked -1.
                forward.direction = 1;
                currentNode = forward;
                return;
            }
            // On equal distances the forward node wins.
            if (forwardDistance == -1 && backwardDistance != -1 || forwardDistance > backwardDistance) {
                backward.direction = 2;
                currentNode = backward;
                return;
            }
            forward.direction = 1;
            currentNode = forward;
        }
    }

    public final void pushAwayFrom(GameObject other) {
        // The angle points from the other object to this one, so velocity carries this object
        // away. The speed is 2048 here and 1024 in nudgeAwayFrom.
        int angle = GameCanvas.angleOf(posX - other.posX, posY - other.posY);
        velX = GameCanvas.fromFixed(2048 * GameCanvas.cos(angle));
        velY = GameCanvas.fromFixed(2048 * GameCanvas.sin(angle));
        // Adding 4 of the 8 directions faces opposite the motion, which turns the object back
        // toward the other.
        setFacing((directionOf(velX, velY) + 4) % 8);
        setAction(23);
    }

    public final void nudgeAwayFrom(GameObject other) {
        int angle = GameCanvas.angleOf(posX - other.posX, posY - other.posY);
        velX = GameCanvas.fromFixed(1024 * GameCanvas.cos(angle));
        velY = GameCanvas.fromFixed(1024 * GameCanvas.sin(angle));
        setFacing((directionOf(velX, velY) + 4) % 8);
        setAction(22);
    }

    private void setMoveTarget(int tileOffsetX, int tileOffsetY) {
        // params[25] and params[26] record the start position, and params[27] and params[28] the
        // target, both in fixed point.
        params[29] = 0;
        params[30] = currentCell();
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
}
