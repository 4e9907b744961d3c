class LevelMap
{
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
            Game.player.receiveAttack(this, amount, kind);
            break;
        case 22:
            other.takeDamage(amount, kind);
            break;
        case 1:
            other.handleHit(amount, kind, sourceIndex);
            // Only kinds 2 and 3 provoke a counter-attack, and only from a target that is not
            // depleted, frozen, disabled, charging or retreating.
            if((kind == 2 || kind == 3) && !(isDepleted(other) || other.isFrozen() || other.isDisabled() || other.isCharging() || other.isRetreating()))
                other.counterAttack(this);
            break;
        case 11:
            if(kind == 1 || kind == 2)
                fillA = 24 * 2;
            break;
        case 12:
            other.takeDamage2(amount, extra);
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
     * structures and type 12.
     */
    private void attackNearby(int damage, int kind, int mask)
    {
        updateBounds(0);
        if(Game.isOffscreen(altBounds))
            return;
        int amount = damage;
        if(anyFlag(mask, 1))
        {
            if(isSameSpeed(Game.player, this) && Game.intersects(altBounds, ((LevelMap)Game.player).bounds2))
            {
                interact(Game.player, damage, kind, ((LevelMap)Game.player).posX - posX, 
                    ((LevelMap)Game.player).posY - posY, -1);
            }
        }
        int count = Game.entityCount;
        LevelMap[] list = Game.entities;
        // Kind 12 sweeps the secondary list and skips the overlap test below.
        if(kind == 12)
        {
            count = Game.otherCount;
            list = Game.otherEntities;
        }
        for(int i = 0; i < count; i++)
        {
            boolean canInt = false;
            // Kinds 2, 3 and 12 bypass the isSameSpeed filter.
            if(isSameSpeed(list[i], this) || kind == 12 || kind == 2 || kind == 3)
            {
                if(! isDepleted(list[i]))
                {
                    switch(list[i].type)
                    {
                    default:
                        break;
                    case 39:
                        if(list[i].isEnabled2() && !list[i].hasFlag(64) && 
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
                        if(anyFlag(mask, 4) || (! isStructure(list[i].type) && list[i].type != 12))
                        {
                            // Even with bit 4 set, type 12 is skipped while canAttack() is false.
                            if(anyFlag(mask, 4) && list[i].type == 12 && canAttack() == false)
                                continue;
                            if(isStructure(list[i].type) && kind == 1)
                                amount = damage / 10;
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
            if(pool[i] != null && pool[i].nextId >= 0 && 
               (node = findNode(pool[i].nextId)) != null)
            {
                node.prevId = pool[i].id;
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
        if(currentFrame == null)
            return 1;
        if(moveDirect(currentFrame.x, currentFrame.y, moveSpeed))
        {
            // The wait counts down only after arrival, by elapsed per call.
            currentFrame.waitTime -= elapsed;
            if(currentFrame.waitTime <= 0)
            {
                currentFrame = findNode(currentFrame.nextId);
                if(currentFrame == null)
                    return 1;
                currentFrame.activate();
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
        int angle = GameCanvas.angle(delta_x, delta_y);
        dx = (speed * GameCanvas.cos(angle)) >> 8;
        dy = (speed * GameCanvas.sin(angle)) >> 8;
        // Random vertical jitter applies only when the target is type 104 with params[2] equal to
        // 11; params[7] bounds it.
        if(target != null && target.type == 104 && target.params[2] == 11)
            dy += GameCanvas.randomInt(target.params[7]);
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
            currentFrame = null;
        }
        else if(dy != 0 && speed <= GameCanvas.abs(posY - target_y) && (currentFrame == null || (currentFrame.direction != 0 && currentFrame.direction != 1)))
        {
            if(dx != 0 && speed <= GameCanvas.abs(posX - target_x) && (currentFrame == null || (currentFrame.direction != 2 && currentFrame.direction != 3)))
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
                    currentFrame = null;
                    return true;
                }
                // With no sidestep in progress, scan left and then right, up to 20 speed steps
                // each way, for a column where the vertical step becomes walkable. A blocked cell
                // ends that side's scan.
                if(currentFrame == null)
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
                    // currentFrame as direction 2 (+x) or 3 (-x), and later calls keep sliding
                    // that way until the vertical step frees up.
                    if(foundBack == 0 && searchOn == 0)
                        ret_code = false;
                    else
                    {
                        // currentFrame is also the path node used by advancePath. Starting a
                        // sidestep, or moving freely (which nulls it), drops any path node held
                        // there.
                        currentFrame = new Particle();
                        if(sideX == 1)
                            currentFrame.direction = 2;
                        else
                        if(sideX == -1)
                            currentFrame.direction = 3;
                        posX += sideX * speed;
                    }
                }
                else if(currentFrame.direction == 2)
                    posX += speed;
                else if(currentFrame.direction == 3)
                    posX -= speed;
                else
                {
                    currentFrame = null;
                    return true;
                }
            }
        }
        else
        {
            if(isWalkable(posX + (dx * speed) / GameCanvas.abs(dx), posY))
            {
                posX += (dx * speed) / GameCanvas.abs(dx);
                currentFrame = null;
                return true;
            }
            // Same scan on the y axis, with directions 0 (+y) and 1 (-y).
            if(currentFrame == null)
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
                    currentFrame = new Particle();
                    if(sideY == 1)
                        currentFrame.direction = 0;
                    else
                    if(sideY == -1)
                        currentFrame.direction = 1;
                    posY += sideY * speed;
                }
            }
            else if(currentFrame.direction == 0)
                posY += speed;
            else if(currentFrame.direction == 1)
                posY -= speed;
            else
            {
                currentFrame = null;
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
            angle = GameCanvas.angle(x - posX, y - posY);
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
    final boolean isGroundUnit()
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
    static boolean isKindThree(final int tile)
    {
        return tile == 3 || tile == 17 || tile == 14;
    }

    static boolean isKindFour(final int tile)
    {
        return tile == 4 || tile == 18;
    }

    static boolean isKindFive(final int tile)
    {
        return tile == 5 || tile == 19;
    }

    static boolean isKindSix(final int tile)
    {
        return tile == 6 || tile == 20;
    }

    static boolean isKindSeven(final int tile)
    {
        return tile == 7 || tile == 21;
    }

    final boolean canHandleOrder(final int tile)
    {
        // Tile 16 is entered only by a stationary unit or one with flag 512. It sets 16384 and
        // depth 70, so the next 12 or 1 tile decides the layer.
        if(tile == 16)
        {
            if(isStationary())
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
            if(isStationary())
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
    public final boolean hasLineOfSight(final LevelMap from, final LevelMap to, final int option)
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

    int state;
    int prevState;
    int type;
    int posX;
    int posY;
    int speed;
    int dx;
    int dy;
    int accX;
    int mode;
    int flags;
    int[] params;
    int[] bounds2;
    int[] altBounds;
    /**
     * Only the first itemCount slots are searched, and any of them may be null.
     */
    public static Particle[] pool = new Particle[1000];
    public static int itemCount = 0;
    int radius;
    int baseY;
    Animator renderer;
    LevelMap target;
    int[] counters = new int[13];
    private boolean flipped;
    private static int[] colorTable = new int[4];
    public Particle currentFrame;
    static int sharedCounter = 0;
    public static int deathCount = 0;
    public static int spawnCount = 0;
    private static int fillA = 0;
    private static LevelMap[] units = new LevelMap[50];
    private static int[] costTable = new int[7];
    static int[][] lookup;
    private static int[] scratchTable = new int[20];
}
