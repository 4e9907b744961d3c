/**
 * The global game state that every object reads: the world (player, objects, level, map, camera,
 * input) and the rules and interface around it.
 */
final class Game {

    // ---- The world: player, objects, level file, map, camera, input, geometry, sheets ----

    /** Side of a map cell in pixels. Positions are pixels with 8 fraction bits. */
    static final int TILE_SIZE = 20;

    /** The low seven bits of a cell hold its kind; the bits from 128 up are its flags. */
    static final int KIND_MASK = 0x7F;

    /** Cell flag: the cell is drawn over the objects. */
    static final int FLAG_FRONT = 0x80;

    /** Cell kinds the objects test for. */
    static final int TILE_NONE = 0;
    static final int TILE_GROUND = 1;
    static final int TILE_WALL = 2;
    static final int TILE_UPPER = 12;

    /** Object flag that destroy() sets; refreshUnits drops such objects from the lists. */
    static final int FLAG_REMOVED = 65536;

    static final int MAX_OBJECTS = 256;
    static final int MAX_PROJECTILES = 64;
    static final int MAX_OBSTACLES = 16;

    // Key bits, as the objects test them: bits 0-9 are the digit keys, the rest the game actions
    // and the other keys. Callers combine a digit with its action (KEY_NUM2 | KEY_UP is 1028).
    static final int KEY_NUM0 = 1;
    static final int KEY_NUM1 = 1 << 1;
    static final int KEY_NUM2 = 1 << 2;
    static final int KEY_NUM3 = 1 << 3;
    static final int KEY_NUM4 = 1 << 4;
    static final int KEY_NUM5 = 1 << 5;
    static final int KEY_NUM6 = 1 << 6;
    static final int KEY_NUM7 = 1 << 7;
    static final int KEY_NUM8 = 1 << 8;
    static final int KEY_NUM9 = 1 << 9;
    static final int KEY_UP = 1 << 10;
    static final int KEY_DOWN = 1 << 11;
    static final int KEY_LEFT = 1 << 12;
    static final int KEY_RIGHT = 1 << 13;
    static final int KEY_FIRE = 1 << 14;
    static final int KEY_STAR = 1 << 15;
    static final int KEY_POUND = 1 << 16;
    static final int KEY_CLEAR = 1 << 17;
    static final int KEY_SOFT_LEFT = 1 << 18;
    static final int KEY_SOFT_RIGHT = 1 << 19;
    static final int KEY_COUNT = 20;

    /** Milliseconds within which a second press of the same key counts as a tap in a row. */
    static final int TAP_MS = 300;

    /** The player; LevelMap.create makes it from the level's type 0 record. */
    static PlayerActor player;

    /** Every object in the world, the player included, in the order they were added. */
    static LevelMap[] objects = new LevelMap[MAX_OBJECTS];
    static int objectCount;

    /** The type 2 objects (shots), also held in objects. */
    static LevelMap[] projectiles = new LevelMap[MAX_PROJECTILES];
    static int projectileCount;

    /** Set when an object was destroyed; refreshUnits clears it. */
    static boolean unitsDirty;

    /** Rectangles (x1, y1, x2, y2, fixed point) that stop the player. */
    static int[][] obstacles = new int[MAX_OBSTACLES][];
    static int obstacleCount;

    /** Objects that single zones and units point at. */
    static LevelMap other;
    static LevelMap companion;
    static LevelMap particle;
    static LevelMap escort;
    static LevelMap focus;

    /** The level loaded last and the type its file gives. */
    static int levelIndex = -1;
    static int mapType;

    /** The sheet whose cell k draws map cells of kind k. */
    static int tileSheet;

    /** Map size in cells, and each cell: kind | flags. */
    static int mapColumns;
    static int mapRows;
    static short[] mapCells = new short[0];

    /** A region number per cell, written by zones and read by spawners; 0 everywhere at start. */
    static byte[] mapRegions = new byte[0];

    /**
     * The map in pixels: 0-3 left, top, right, bottom; 4 and 5 columns and rows; 6 the cell size;
     * 7 and 9 the least left and top that scroll zones may set; 8 the greatest camera x.
     */
    static int[] mapBounds = new int[10];

    /** Left and top of the view in map pixels. */
    static int cameraX;
    static int cameraY;

    /** Where the camera sits against the player: -120, -160 puts the player in the middle. */
    static int viewX = -120;
    static int viewY = -160;

    /** The view as x1, y1, x2, y2 in fixed point, and its top left in fixed point. */
    static int[] viewBounds = new int[4];
    static int[] cameraOrigin = new int[2];

    /**
     * How far the nearest watched object lies beyond the bottom, left, top and right screen edge
     * this frame, in pixels; 0 is none. updateCamera starts them afresh.
     */
    static int bottomEdgeDist;
    static int leftEdgeDist;
    static int topEdgeDist;
    static int rightEdgeDist;

    /** Camera limits of the zone that holds the camera (left, top, right, bottom; 0 is none). */
    static int[] cameraLimits = new int[4];
    static LevelMap cameraZone;
    static LevelMap scrollZone;

    /** Scratch rectangle for frame bounds. */
    static int[] tempRect = new int[4];

    /** Scratch column and row step for the player's climb test. */
    static int[] stepOffsets = new int[2];

    /** Keys held now, and pressed, released, tapped twice since the last frame. */
    static int keysHeld;
    static int keysPressed;
    static int keysReleased;
    static int keysDoubleTapped;
    private static int pendingPressed;
    private static int pendingReleased;
    private static int pendingDoubleTapped;
    private static final long[] lastTapTime = new long[KEY_COUNT];
    private static final int[] tapCounts = new int[KEY_COUNT];
    private static final Object inputLock = new Object();

    /** The pointer in screen pixels, where it was a frame before, and 0 up, 1 down, 2 dragged. */
    static int pointerX;
    static int pointerY;
    static int prevPointerX;
    static int prevPointerY;
    static int pointerState;
    private static int pendingPointerX;
    private static int pendingPointerY;
    private static int pendingPointerState;

    /** The sheets of frames (and text), by id. */
    static TextRenderer[] spriteSheets = new TextRenderer[0];

    /** The sheets texts are drawn with, by font id: every sheet draws text, font i is sheet i. */
    static TextRenderer[] fonts = new TextRenderer[0];

    /** Sheet ids by object kind, item kind, object type, skeleton, blood kind (/spriteids.txt). */
    static int[] objectSpriteIds = new int[0];
    static int[] itemSpriteIds = new int[0];
    static int[] defaultSpriteIds = new int[0];
    static int[] skeletonSpriteIds = new int[0];
    static int[] bloodSpriteIds = new int[0];

    private static final java.util.Random random = new java.util.Random();

    // -- level --

    /** Loads the sheets once, then the level, and makes the player ready for it. */
    static boolean startLevel(int index) {
        // An empty sheet array means the sheets were never loaded, so they load once per run.
        if (spriteSheets.length == 0) {
            loadSheets();
        }
        if (!loadLevel(index)) {
            return false;
        }
        // The player gets its level start only after the level and its objects exist.
        if (player != null) {
            player.startLevel();
        }
        resetCamera();
        EventTracker.trackEvent(1, new int[] {index, lives});
        return true;
    }

    /**
     * Reads /level<index>.txt: the map and the objects. Lines are "level <mapType>",
     * "tiles <sheet id>", "map <columns> <rows>" followed by one line of cell values per row,
     * "object <type> <id> <x> <y> ..." (the short[] that LevelMap.create takes, x and y in pixels)
     * and "obstacle <x1> <y1> <x2> <y2>" in pixels. '#' starts a comment.
     */
    static boolean loadLevel(int index) {
        String text = Util.readResource("/level" + index + ".txt");
        if (text == null) {
            return false;
        }
        // The lists are emptied first, because LevelMap.create below adds each object to them.
        clearObjects();
        clearKeys();
        LevelMap.resetWaveCounter();
        LevelMap.itemCount = 0;
        // Everything is reset before reading, so a level without a "map" line has an empty map and
        // none of the last level's cells.
        mapType = 0;
        tileSheet = 0;
        mapColumns = 0;
        mapRows = 0;
        mapCells = new short[0];
        mapRegions = new byte[0];
        cameraZone = null;
        scrollZone = null;
        clearArray(cameraLimits);
        java.util.Vector lines = Util.splitLines(text);
        int row = -1;
        for (int i = 0; i < lines.size(); i++) {
            int[] values = Util.parseInts((String) lines.elementAt(i));
            String word = Util.firstWord((String) lines.elementAt(i));
            // While rows are due, every line is read as a map row whatever its first word is, so
            // the next keyword must come after the last row.
            if (row >= 0) {
                for (int c = 0; c < mapColumns && c < values.length; c++) {
                    // Values past mapColumns are ignored, and cells a short row leaves out stay 0
                    // (TILE_NONE). Values are cast to short.
                    mapCells[row * mapColumns + c] = (short) values[c];
                }
                if (++row >= mapRows) {
                    row = -1;
                }
            } else if ("level".equals(word)) {
                mapType = values[0];
            } else if ("tiles".equals(word)) {
                tileSheet = values[0];
            } else if ("map".equals(word)) {
                setMapSize(values[0], values[1]);
                // A map with no rows reads no row lines, so the next line is read as a keyword
                // again.
                row = mapRows > 0 ? 0 : -1;
            } else if ("object".equals(word)) {
                short[] data = new short[values.length];
                for (int k = 0; k < values.length; k++) {
                    data[k] = (short) values[k];
                }
                // data[0], the type, is also passed as the first argument; a type 0 record becomes
                // the player.
                LevelMap created = LevelMap.create(data[0], data);
                if (created instanceof PlayerActor) {
                    player = (PlayerActor) created;
                }
            } else if ("obstacle".equals(word) && obstacleCount < MAX_OBSTACLES) {
                // Pixels become fixed point: 10 px becomes 2560. Obstacle lines past MAX_OBSTACLES
                // are dropped.
                obstacles[obstacleCount++] = new int[] {values[0] << 8, values[1] << 8,
                        values[2] << 8, values[3] << 8};
            }
        }
        // Runs after every object exists, so links can name objects that come later in the file.
        LevelMap.updateNodeLinks();
        levelIndex = index;
        // Sprite's layers get the map only once it is fully read.
        setSpriteLayers();
        return true;
    }

    /**
     * Hands the map to Sprite's layers: layer 0 draws every cell, layer 2 (drawn over the
     * objects) the cells flagged FLAG_FRONT; a cell draws the tile sheet's cell of its kind.
     */
    static void setSpriteLayers() {
        short[] ground = new short[mapCells.length];
        short[] front = new short[mapCells.length];
        for (int i = 0; i < mapCells.length; i++) {
            // ground keeps the kind (0-127). front has the same kind only where FLAG_FRONT is set
            // and -1 (nothing) elsewhere. Cell 0x82 gives ground 2 and front 2; cell 0x02 gives
            // ground 2 and front -1.
            ground[i] = (short) (mapCells[i] & KIND_MASK);
            front[i] = (short) ((mapCells[i] & FLAG_FRONT) != 0 ? ground[i] : -1);
        }
        // A tile sheet id past the loaded sheets gives the layers no sheet.
        TextRenderer sheet = tileSheet < spriteSheets.length ? spriteSheets[tileSheet] : null;
        for (int layer = 0; layer < Sprite.LAYER_COUNT; layer++) {
            Sprite.layerSheets[layer] = sheet;
            // Layers other than 0 and 2 draw no tiles.
            Sprite.layerTiles[layer] = layer == 0 ? ground : layer == 2 ? front : null;
            Sprite.layerColumns[layer] = mapColumns;
            Sprite.layerRows[layer] = mapRows;
        }
        // One bit per layer, all set, so every layer is drawn again.
        Sprite.redrawLayers = (1 << Sprite.LAYER_COUNT) - 1;
    }

    /** Makes an empty map of the given size and sets mapBounds to it. */
    static void setMapSize(int columns, int rows) {
        mapColumns = columns;
        mapRows = rows;
        // New arrays are made, not resized, so the cells and regions of a former map are lost.
        mapCells = new short[columns * rows];
        mapRegions = new byte[columns * rows];
        mapBounds[0] = 0;
        mapBounds[1] = 0;
        mapBounds[2] = columns * TILE_SIZE;
        mapBounds[3] = rows * TILE_SIZE;
        mapBounds[4] = columns;
        mapBounds[5] = rows;
        mapBounds[6] = TILE_SIZE;
        mapBounds[7] = 0;
        // The greatest camera x is 0 when the map is narrower than the screen; 20 columns (400 px)
        // give 160.
        mapBounds[8] = Math.max(0, mapBounds[2] - SCREEN_W);
        mapBounds[9] = 0;
    }

    /** Loads every sheet and the sheet id tables of /spriteids.txt. */
    static void loadSheets() {
        TextRenderer[] sheets = new TextRenderer[TextRenderer.SHEET_COUNT];
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = TextRenderer.load(i);
        }
        spriteSheets = sheets;
        // Sprites and fonts are the same array, so font i is sheet i.
        fonts = sheets;
        String text = Util.readResource("/spriteids.txt");
        // Without /spriteids.txt the id tables keep what they held, empty arrays at start.
        if (text == null) {
            return;
        }
        java.util.Vector lines = Util.splitLines(text);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            String word = Util.firstWord(line);
            int[] ids = Util.parseInts(line);
            if ("objects".equals(word)) {
                objectSpriteIds = ids;
            } else if ("items".equals(word)) {
                itemSpriteIds = ids;
            } else if ("types".equals(word)) {
                defaultSpriteIds = ids;
            } else if ("skeletons".equals(word)) {
                skeletonSpriteIds = ids;
            } else if ("blood".equals(word)) {
                bloodSpriteIds = ids;
            }
        }
    }

    // -- map --

    private static boolean onMap(int column, int row) {
        return column >= 0 && row >= 0 && column < mapColumns && row < mapRows;
    }

    /** The kind of the cell at a column and row; off the map it is a wall. */
    static int tileAt(int column, int row) {
        if (!onMap(column, row)) {
            return TILE_WALL;
        }
        return mapCells[row * mapColumns + column] & KIND_MASK;
    }

    /** The flags of the cell at a column and row (FLAG_FRONT and up); 0 off the map. */
    static int getTileFlags(int column, int row) {
        if (!onMap(column, row)) {
            return 0;
        }
        // ~KIND_MASK keeps bit 7 and up, that is FLAG_FRONT and the flags above it.
        return mapCells[row * mapColumns + column] & ~KIND_MASK;
    }

    /** The kind of the cell under a map pixel; off the map it is a wall. */
    static int tileTypeAt(int x, int y) {
        return tileAt(floorDiv(x, TILE_SIZE), floorDiv(y, TILE_SIZE));
    }

    /** The whole cell (kind | flags) under a map pixel, as the player's collision reads it. */
    static int collisionAt(int x, int y) {
        int column = floorDiv(x, TILE_SIZE);
        int row = floorDiv(y, TILE_SIZE);
        // On the map this is the whole cell; off it, it is TILE_WALL with no flags.
        return tileAt(column, row) | getTileFlags(column, row);
    }

    /** Sets the kind of a cell and keeps its flags. */
    static void setMapCell(int column, int row, int kind) {
        if (onMap(column, row)) {
            int i = row * mapColumns + column;
            // The kind is masked to 7 bits, so it cannot set or clear a flag.
            mapCells[i] = (short) ((mapCells[i] & ~KIND_MASK) | (kind & KIND_MASK));
        }
    }

    /** Sets the kind of every cell that the fixed-point rectangle x1, y1, x2, y2 touches. */
    static void fillArea(int x1, int y1, int x2, int y2, int kind) {
        // Plain division rounds toward zero here, so x2 at pixel -10 still gives column 0;
        // setMapCell skips every cell off the map.
        int right = (x2 >> 8) / TILE_SIZE;
        int bottom = (y2 >> 8) / TILE_SIZE;
        for (int row = (y1 >> 8) / TILE_SIZE; row <= bottom; row++) {
            for (int column = (x1 >> 8) / TILE_SIZE; column <= right; column++) {
                setMapCell(column, row, kind);
            }
        }
    }

    /** The region number under a map pixel; 0 off the map. */
    static int regionAt(int x, int y) {
        int column = floorDiv(x, TILE_SIZE);
        int row = floorDiv(y, TILE_SIZE);
        // Cells never given a region, and every point off the map, read 0.
        return onMap(column, row) ? mapRegions[row * mapColumns + column] : 0;
    }

    /** Sets the region number of every cell that the fixed-point rectangle touches. */
    static void fillRegion(int x1, int y1, int x2, int y2, int region) {
        int right = (x2 >> 8) / TILE_SIZE;
        int bottom = (y2 >> 8) / TILE_SIZE;
        for (int row = (y1 >> 8) / TILE_SIZE; row <= bottom; row++) {
            for (int column = (x1 >> 8) / TILE_SIZE; column <= right; column++) {
                if (onMap(column, row)) {
                    mapRegions[row * mapColumns + column] = (byte) region;
                }
            }
        }
    }

    /** Whether a wall lies under a corner or the middle of the fixed-point rectangle. */
    static boolean isBlocked(int[] rect) {
        if (rect == null) {
            return false;
        }
        int left = rect[0] >> 8;
        int top = rect[1] >> 8;
        int right = rect[2] >> 8;
        int bottom = rect[3] >> 8;
        return tileTypeAt(left, top) == TILE_WALL || tileTypeAt(right, top) == TILE_WALL
                || tileTypeAt(left, bottom) == TILE_WALL || tileTypeAt(right, bottom) == TILE_WALL
                || tileTypeAt(left + right >> 1, top + bottom >> 1) == TILE_WALL;
    }

    /** Whether the fixed-point rectangle lies wholly off the map. */
    static boolean isOutOfBounds(int[] rect) {
        // >> binds tighter than <, so each side is converted to pixels before the compare. A
        // rectangle that only touches the map edge counts as on the map.
        return rect[2] >> 8 < mapBounds[0] || rect[0] >> 8 >= mapBounds[2]
                || rect[3] >> 8 < mapBounds[1] || rect[1] >> 8 >= mapBounds[3];
    }

    private static int floorDiv(int a, int b) {
        // Rounds toward negative infinity, unlike /, so a pixel just left of or above the map
        // falls in cell -1, which is off the map and reads as a wall. -21 / 20 gives -2; the
        // expression gives -2 too, while plain division gives -1.
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    // -- objects --

    /** Adds an object to the lists (LevelMap.create calls it); shots go to projectiles too. */
    static void addUnit(LevelMap unit) {
        // Each list is checked on its own: with objects full a shot can still go into projectiles,
        // and the other way round.
        if (objectCount < MAX_OBJECTS) {
            objects[objectCount++] = unit;
        }
        if (unit.type == 2 && projectileCount < MAX_PROJECTILES) {
            projectiles[projectileCount++] = unit;
        }
    }

    /**
     * Takes a dying unit out of what acts on it and targets it; it stays in the world as a corpse
     * until its own destroy().
     */
    static void removeUnit(LevelMap unit) {
        releaseUnit(unit);
    }

    /**
     * Keeps order and removes every occurrence of unit. The slots freed at the end are nulled, so
     * no stale reference is left behind the count.
     */
    private static int removeFrom(LevelMap[] list, int count, LevelMap unit) {
        int kept = 0;
        for (int i = 0; i < count; i++) {
            if (list[i] != unit) {
                list[kept++] = list[i];
            }
        }
        for (int i = kept; i < count; i++) {
            list[i] = null;
        }
        return kept;
    }

    /** Drops the destroyed objects (flag 65536) from the lists. */
    static void refreshUnits() {
        // Only here do destroyed objects leave the lists. Until then they stay with FLAG_REMOVED
        // set, so readers that walk the lists must test that flag, as findObject does.
        objectCount = dropRemoved(objects, objectCount);
        projectileCount = dropRemoved(projectiles, projectileCount);
        unitsDirty = false;
    }

    private static int dropRemoved(LevelMap[] list, int count) {
        int kept = 0;
        for (int i = 0; i < count; i++) {
            // Null slots are dropped as well as destroyed objects.
            if (list[i] != null && (list[i].flags & FLAG_REMOVED) == 0) {
                list[kept++] = list[i];
            }
        }
        for (int i = kept; i < count; i++) {
            list[i] = null;
        }
        return kept;
    }

    /** Empties the object lists and forgets the player and the objects pointed at. */
    static void clearObjects() {
        // Only the used slots can hold objects, so only those are nulled.
        for (int i = 0; i < objectCount; i++) {
            objects[i] = null;
        }
        for (int i = 0; i < projectileCount; i++) {
            projectiles[i] = null;
        }
        objectCount = 0;
        projectileCount = 0;
        // The crosshair was in the lists too; dropping it here makes updateCrosshair make a new
        // one for the next level.
        crosshair = null;
        obstacleCount = 0;
        unitsDirty = false;
        player = null;
        other = null;
        companion = null;
        particle = null;
        escort = null;
        focus = null;
    }

    /** The object whose level id (data[1], its team field) is id; null for a negative id. */
    static LevelMap findObject(int id) {
        if (id < 0) {
            return null;
        }
        for (int i = 0; i < objectCount; i++) {
            LevelMap unit = objects[i];
            // The team field holds the level id; the first match in the order of adding wins, and
            // destroyed objects are skipped.
            if (unit != null && unit.team == id && (unit.flags & FLAG_REMOVED) == 0) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Plays animation anim of sheet sheet once at the fixed-point position, as a type 7 object.
     */
    static LevelMap spawn(int x, int y, int sheet, int anim) {
        short[] data = new short[6];
        data[0] = 7;
        data[1] = -1;
        // The record holds whole pixels; the exact fixed-point position is written back after
        // create, so fractions are kept.
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        data[4] = (short) sheet;
        data[5] = (short) anim;
        LevelMap unit = LevelMap.create(7, data);
        if (unit != null) {
            unit.posX = x;
            unit.posY = y;
        }
        return unit;
    }

    /** Pixels a shot moves per frame. */
    static final int PROJECTILE_SPEED = 6;

    /**
     * Fires a shot (a type 2 object) of the given kind from the fixed-point point x, y along
     * angle (0-255), drawn at depth. ownerX, ownerY is where its owner stands; a falling shot
     * lands where target stands, or at the owner's point without one. extra goes to params[16]
     * as the level data's slot 8 does; flag is not read by the shots. Returns null once 60 shots
     * are out.
     */
    static LevelMap spawnProjectile(int kind, int angle, int x, int y, int depth, int ownerX,
            int ownerY, boolean flag, int extra, int flags, LevelMap target) {
        short[] data = new short[10];
        data[0] = (short) kind;
        data[1] = -1;
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        data[6] = Short.MAX_VALUE;
        data[7] = (short) depth;
        data[8] = (short) extra;
        data[9] = 100;
        LevelMap shot = LevelMap.create(2, data);
        // LevelMap.create gives null when no shot can be made; nothing below runs then.
        if (shot == null) {
            return null;
        }
        shot.posX = x;
        shot.posY = y;
        // angleToVelX gives one pixel a frame along angle, so these are PROJECTILE_SPEED (6)
        // pixels a frame in fixed point.
        shot.params[3] = PROJECTILE_SPEED * GameCanvas.cos(angle);
        shot.params[4] = PROJECTILE_SPEED * GameCanvas.sin(angle);
        // Without a target, a falling shot lands at its owner's point.
        shot.params[17] = target != null ? target.posX : ownerX;
        shot.params[18] = target != null ? target.posY : ownerY;
        shot.flags |= flags;
        shot.aimTarget = target;
        // Its sheet draws it in flight (bodySprite) and as it ends (mainSprite), whose hit regions
        // give the box that updateBounds(1) makes.
        shot.bodySprite = new Sprite(spriteSheets[defaultSpriteIds[2]], 0, 0);
        shot.bodySprite.setAnimation(kind, -1);
        shot.mainSprite = new Sprite(spriteSheets[defaultSpriteIds[2]], 0, 0);
        shot.mainSprite.setAnimation(kind, -1);
        return shot;
    }

    // -- camera and view --

    /** Moves the view's top left to the map pixel x, y, kept on the map, and updates the view. */
    static void scrollTo(int x, int y) {
        // Math.max keeps the upper limit at or above the lower one, so on a map smaller than the
        // screen the camera sits at the left or top edge. A map 200 px wide gives max(0, -40) = 0.
        cameraX = clamp(x, mapBounds[0], Math.max(mapBounds[0], mapBounds[2] - SCREEN_W));
        cameraY = clamp(y, mapBounds[1], Math.max(mapBounds[1], mapBounds[3] - SCREEN_H));
        refreshLevel();
    }

    /** Puts the player back in the middle of the view. */
    static void resetCamera() {
        // For the 240 by 320 screen this is -120, -160: the player in the middle.
        viewX = -SCREEN_W / 2;
        viewY = -SCREEN_H / 2;
        if (player != null) {
            scrollTo((player.posX >> 8) + viewX, (player.posY >> 8) + viewY);
        } else {
            scrollTo(0, 0);
        }
    }

    /** Follows the player each frame, inside the limits of the zone that holds the camera. */
    static void updateCamera() {
        bottomEdgeDist = 0;
        leftEdgeDist = 0;
        topEdgeDist = 0;
        rightEdgeDist = 0;
        if (player == null) {
            return;
        }
        int x = (player.posX >> 8) + viewX;
        int y = (player.posY >> 8) + viewY;
        if (cameraZone != null) {
            // A limit of 0 means none, so a zone cannot limit to exactly 0; scrollTo keeps the
            // camera on the map there anyway.
            x = limit(x, cameraLimits[0], cameraLimits[2]);
            y = limit(y, cameraLimits[1], cameraLimits[3]);
        }
        scrollTo(x, y);
    }

    /** Clamps the camera once to the limits (left, top, right, bottom; 0 is none). */
    static void applyCameraLimits(int[] limits) {
        // Like updateCamera's limits: a field of 0 in limits leaves that side free.
        scrollTo(limit(cameraX, limits[0], limits[2]), limit(cameraY, limits[1], limits[3]));
    }

    private static int limit(int value, int min, int max) {
        if (min != 0 && value < min) {
            value = min;
        }
        if (max != 0 && value > max) {
            value = max;
        }
        return value;
    }

    /** Sets viewBounds, cameraOrigin and the scroll of Sprite's map layers from the camera. */
    static void refreshLevel() {
        viewBounds[0] = cameraX << 8;
        viewBounds[1] = cameraY << 8;
        // + binds tighter than <<, so the screen size is added in pixels before the shift to fixed
        // point.
        viewBounds[2] = cameraX + SCREEN_W << 8;
        viewBounds[3] = cameraY + SCREEN_H << 8;
        // cameraOrigin is viewBounds' top left, kept in its own array.
        cameraOrigin[0] = viewBounds[0];
        cameraOrigin[1] = viewBounds[1];
        for (int layer = 0; layer < Sprite.LAYER_COUNT; layer++) {
            Sprite.scrollX[layer] = cameraX;
            Sprite.scrollY[layer] = cameraY;
        }
    }

    /** The screen x of a fixed-point map x. */
    static int toScreenX(int x) {
        return (x >> 8) - cameraX;
    }

    /** The screen y of a fixed-point map y. */
    static int toScreenY(int y) {
        return (y >> 8) - cameraY;
    }

    /** The screen x of a map pixel x. */
    static int mapToScreenX(int x) {
        return x - cameraX;
    }

    /** The screen y of a map pixel y. */
    static int mapToScreenY(int y) {
        return y - cameraY;
    }

    /** The map pixel x under a screen x. */
    static int screenToMapX(int screenX) {
        return screenX + cameraX;
    }

    /** The map pixel y under a screen y. */
    static int screenToMapY(int screenY) {
        return screenY + cameraY;
    }

    /** The fixed-point map x under a screen x. */
    static int screenToWorldX(int screenX) {
        // (screenX + cameraX) << 8: the sum is shifted, not cameraX alone.
        return screenX + cameraX << 8;
    }

    /** The fixed-point map y under a screen y. */
    static int screenToWorldY(int screenY) {
        return screenY + cameraY << 8;
    }

    /** The fixed-point map x under a screen x, kept on the map. */
    static int clampX(int screenX) {
        // mapBounds[2] - 1 is the last pixel column on the map, so the point is never just past
        // the edge.
        return clamp(screenX + cameraX, mapBounds[0], mapBounds[2] - 1) << 8;
    }

    /** The fixed-point map y under a screen y, kept on the map. */
    static int clampY(int screenY) {
        return clamp(screenY + cameraY, mapBounds[1], mapBounds[3] - 1) << 8;
    }

    /** Whether the fixed-point rectangle lies wholly outside the view. */
    static boolean isOffscreen(int[] rect) {
        return !intersects(rect, viewBounds);
    }

    // -- input --

    /** The key bit of a MIDP key code; 0 for keys the game does not use. */
    static int keyBit(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            // The digit characters map to bits 0-9, the same as KEY_NUM0 to KEY_NUM9.
            return 1 << (keyCode - '0');
        }
        switch (keyCode) {
            case '*':
                return KEY_STAR;
            case '#':
                return KEY_POUND;
            case -1:
                return KEY_UP;
            case -2:
                return KEY_DOWN;
            case -3:
                return KEY_LEFT;
            case -4:
                return KEY_RIGHT;
            case -5:
                return KEY_FIRE;
            case -6:
                return KEY_SOFT_LEFT;
            case -7:
                return KEY_SOFT_RIGHT;
            case -8:
                return KEY_CLEAR;
            default:
                return 0;
        }
    }

    /** GameCanvas.keyPressed hands its key code on here. */
    static void onKeyDown(int keyCode) {
        int bit = keyBit(keyCode);
        // Keys outside the table leave the tap counts and key bits untouched.
        if (bit == 0) {
            return;
        }
        // The time is taken before the lock, so waiting on the game thread does not shorten the
        // gap.
        long now = System.currentTimeMillis();
        synchronized (inputLock) {
            int index = bitIndex(bit);
            // A press within TAP_MS of the key's last press adds to its run and marks a double
            // tap; a slower press starts a new run at 1. lastTapTime starts at 0, so the first
            // press never counts as a tap in a row.
            if (now - lastTapTime[index] <= TAP_MS) {
                tapCounts[index]++;
                pendingDoubleTapped |= bit;
            } else {
                tapCounts[index] = 1;
            }
            lastTapTime[index] = now;
            keysHeld |= bit;
            pendingPressed |= bit;
        }
    }

    /** GameCanvas.keyReleased hands its key code on here. */
    static void onKeyUp(int keyCode) {
        // An unknown key gives bit 0, and both updates below then change nothing.
        int bit = keyBit(keyCode);
        synchronized (inputLock) {
            keysHeld &= ~bit;
            pendingReleased |= bit;
        }
    }

    /** Pointer events (screen pixels; state 0 released, 1 pressed, 2 dragged). */
    static void onPointer(int x, int y, int state) {
        synchronized (inputLock) {
            pendingPointerX = x;
            pendingPointerY = y;
            pendingPointerState = state;
        }
    }

    /** Runs at the start of each frame: the presses and releases since the last frame count now. */
    static void updateInput() {
        // The key thread only writes the pending values. Swapping them under the lock gives one
        // frame a fixed set of presses, releases and taps, with every event since the last frame
        // ORed in. For the pointer, only its last position and state count.
        synchronized (inputLock) {
            keysPressed = pendingPressed;
            keysReleased = pendingReleased;
            keysDoubleTapped = pendingDoubleTapped;
            pendingPressed = 0;
            pendingReleased = 0;
            pendingDoubleTapped = 0;
            prevPointerX = pointerX;
            prevPointerY = pointerY;
            pointerX = pendingPointerX;
            pointerY = pendingPointerY;
            pointerState = pendingPointerState;
        }
    }

    private static int bitIndex(int bit) {
        int index = 0;
        // This is the number of the highest bit set; 1024 (KEY_UP) gives 10. keyBit only hands
        // over one bit at a time, so that is the key's own index.
        while ((bit >>> (index + 1)) != 0) {
            index++;
        }
        return index;
    }

    /** Whether a key of the mask is held. */
    static boolean isKeyDown(int mask) {
        return (keysHeld & mask) != 0;
    }

    /** Whether a key of the mask went down since the last frame. */
    static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /** Whether a key of the mask went up since the last frame. */
    static boolean keyReleased(int mask) {
        return (keysReleased & mask) != 0;
    }

    /** Whether a key of the mask went down since the last frame within TAP_MS of its last press. */
    static boolean isKeyDoubleTapped(int mask) {
        return (keysDoubleTapped & mask) != 0;
    }

    /** How often in a row key number index was tapped, in the frame of the last tap; else 0. */
    static int getTapCount(int index) {
        // The count is only shown in the frame in which the key went down; in every other frame it
        // is 0.
        return (keysPressed & (1 << index)) != 0 ? tapCounts[index] : 0;
    }

    /** Uses up this frame's press of the mask's keys, so the next reader does not see it. */
    static void consumeKey(int mask) {
        // Only the frame copies change. Only updateInput writes them on the game side, and the key
        // thread does not touch them, so no lock is taken.
        keysPressed &= ~mask;
        keysDoubleTapped &= ~mask;
    }

    /** Treats the mask's keys as released until they are pressed again. */
    static void releaseKey(int mask) {
        synchronized (inputLock) {
            // keysHeld is also written by the key thread, hence the lock. The key counts as held
            // again only at its next onKeyDown.
            keysHeld &= ~mask;
            keysPressed &= ~mask;
        }
    }

    /**
     * Forgets the taps in a row of the key with bit number index (what getTapCount(index) counts);
     * the player's aim and target changes start the count of key 0 again.
     */
    static void clearInput(int index) {
        tapCounts[index] = 0;
    }

    /** Forgets every key: held, pressed, released and taps. */
    static void clearKeys() {
        synchronized (inputLock) {
            keysHeld = 0;
            keysPressed = 0;
            keysReleased = 0;
            keysDoubleTapped = 0;
            pendingPressed = 0;
            pendingReleased = 0;
            pendingDoubleTapped = 0;
            for (int i = 0; i < KEY_COUNT; i++) {
                tapCounts[i] = 0;
                lastTapTime[i] = 0;
            }
        }
    }

    /** Widens the digit keys 2, 4, 5, 6 and 8 of the mask with their game actions. */
    static int mapKey(int mask) {
        // The digit bits stay set, so a caller can still tell the 2 key from up.
        if ((mask & KEY_NUM2) != 0) {
            mask |= KEY_UP;
        }
        if ((mask & KEY_NUM8) != 0) {
            mask |= KEY_DOWN;
        }
        if ((mask & KEY_NUM4) != 0) {
            mask |= KEY_LEFT;
        }
        if ((mask & KEY_NUM6) != 0) {
            mask |= KEY_RIGHT;
        }
        if ((mask & KEY_NUM5) != 0) {
            mask |= KEY_FIRE;
        }
        return mask;
    }

    /** Whether the pointer is in the given state over the fixed-point map rectangle. */
    static boolean isPointerIn(int[] rect, int state) {
        return state != 0
                && containsPoint(screenToWorldX(pointerX), screenToWorldY(pointerY), rect);
    }

    // -- geometry and random --

    /** Distance in pixels between two objects' positions. */
    static int distance(LevelMap a, LevelMap b) {
        return pointDistance(a.posX, a.posY, b.posX, b.posY);
    }

    /** Distance in pixels between two fixed-point points. */
    static int pointDistance(int x1, int y1, int x2, int y2) {
        // The length is taken in fixed point and then turned into pixels, which keeps fractions
        // until the end.
        return distance(x2 - x1, y2 - y1) >> 8;
    }

    /** Length of the vector dx, dy, in the units it is given in. */
    static int distance(int dx, int dy) {
        return GameCanvas.distance(dx, dy);
    }

    /** Pixels between the two objects' heights. */
    static int verticalGap(LevelMap a, LevelMap b) {
        return Math.abs(a.posY - b.posY) >> 8;
    }

    /** Whether two rectangles (x1, y1, x2, y2) overlap; a missing one overlaps nothing. */
    static boolean intersects(int[] a, int[] b) {
        // Edges do not count, so rectangles that only touch do not overlap; containsPoint counts
        // its edges.
        return a != null && b != null && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** Whether the object's hit box (bounds2) overlaps the rectangle. */
    static boolean intersects(LevelMap unit, int[] rect) {
        // The hit box is worked out anew first, so this frame's frame and position are tested.
        unit.updateBounds(1);
        return intersects(unit.bounds2, rect);
    }

    /** Whether the object's position lies in the rectangle. */
    static boolean inArea(LevelMap unit, int[] rect) {
        return containsPoint(unit.posX, unit.posY, rect);
    }

    /** Whether the point lies in the rectangle (x1, y1, x2, y2), edges included. */
    static boolean containsPoint(int x, int y, int[] rect) {
        return rect != null && containsPoint(x, y, rect[0], rect[1], rect[2], rect[3]);
    }

    /** Whether the point lies in the rectangle x1, y1, x2, y2, edges included. */
    static boolean containsPoint(int x, int y, int x1, int y1, int x2, int y2) {
        return x >= x1 && x <= x2 && y >= y1 && y <= y2;
    }

    /** Whether the segment from x1, y1 to x2, y2 meets the rectangle at x, y of size w, h. */
    static boolean segmentHitsRect(int x1, int y1, int x2, int y2, int x, int y, int w, int h) {
        // clip the segment's parameter range t in [0, 1] against each side (Liang-Barsky), in
        // 1/65536 steps
        long low = 0;
        long high = 65536;
        // Longs keep the differences, and q << 16 below, from overflowing for points far apart.
        long[] p = {-(long) (x2 - x1), x2 - x1, -(long) (y2 - y1), y2 - y1};
        long[] q = {x1 - (long) x, (long) x + w - x1, y1 - (long) y, (long) y + h - y1};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return false;
                }
            } else {
                // t is the crossing point scaled by 65536, so 65536 is the segment's end. A
                // segment parallel to a side (p 0) and outside it misses at once.
                long t = (q[i] << 16) / p[i];
                if (p[i] < 0) {
                    if (t > high) {
                        return false;
                    }
                    if (t > low) {
                        low = t;
                    }
                } else {
                    if (t < low) {
                        return false;
                    }
                    if (t < high) {
                        high = t;
                    }
                }
            }
        }
        // The rectangle spans x to x + w and y to y + h, both ends included.
        return true;
    }

    /** Whether value lies between a and b, whichever is larger, both included. */
    static boolean inRange(int value, int a, int b) {
        return a <= b ? value >= a && value <= b : value >= b && value <= a;
    }

    static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /** Whether the rectangle is missing or all zero (no box). */
    static boolean isEmptyRect(int[] rect) {
        // An all-zero rectangle counts as no box, so a real box at 0, 0, 0, 0 is treated as none.
        return rect == null || (rect[0] == 0 && rect[1] == 0 && rect[2] == 0 && rect[3] == 0);
    }

    /** The rectangle, or a new one when it is missing. */
    static int[] ensureRect(int[] rect) {
        return rect != null ? rect : new int[4];
    }

    /**
     * The rectangle emptied (made when missing), for a box to be computed into: a frame without
     * that box leaves it empty, which is how the attack states tell a strike frame.
     */
    static int[] emptyRect(int[] rect) {
        rect = ensureRect(rect);
        clearArray(rect);
        return rect;
    }

    /** Zeroes the rectangle if there is one. */
    static void clearArray(int[] rect) {
        if (rect != null) {
            for (int i = 0; i < rect.length; i++) {
                rect[i] = 0;
            }
        }
    }

    /** Grows rect (made when missing) to take in add as well; an empty rect becomes add. */
    static int[] unionRect(int[] rect, int[] add) {
        rect = ensureRect(rect);
        if (isEmptyRect(add)) {
            return rect;
        }
        // An empty rect takes add's corners, so the result is not stretched to 0, 0.
        if (isEmptyRect(rect)) {
            System.arraycopy(add, 0, rect, 0, 4);
            return rect;
        }
        rect[0] = Math.min(rect[0], add[0]);
        rect[1] = Math.min(rect[1], add[1]);
        rect[2] = Math.max(rect[2], add[2]);
        rect[3] = Math.max(rect[3], add[3]);
        return rect;
    }

    /** Fixed-point x speed of one pixel a frame along angle. */
    static int angleToVelX(int angle) {
        return GameCanvas.cos(angle);
    }

    /** Fixed-point y speed of one pixel a frame along angle. */
    static int angleToVelY(int angle) {
        return GameCanvas.sin(angle);
    }

    /** A random number from min to max, both included. */
    static int randomInt(int min, int max) {
        // An empty or reversed range gives min, not an error.
        if (max <= min) {
            return min;
        }
        // >>> 1 clears the sign bit, so the remainder is never negative. With min 2 and max 5 this
        // is 2 + n % 4, giving 2 to 5.
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    static boolean randomBoolean() {
        return (random.nextInt() & 1) != 0;
    }

    /** A random number from min to max, both included, other than excluded. */
    static int randomExcluding(int min, int max, int excluded) {
        // With min equal to max, min comes back even when it equals excluded.
        if (min == max) {
            return min;
        }
        int value;
        do {
            value = randomInt(min, max);
        } while (value == excluded);
        return value;
    }

    // ---- end of the world ----

    // ---- The rules and the interface: modes, items, score, waves, events, panels, texts, effects ----

    // -- modes and difficulty --

    /** Game modes: the value of gameMode. Every is...Mode() test reads gameMode. */
    static final int STORY = 0;
    static final int EVENT = 1;
    static final int SURVIVAL = 2;
    static final int CHALLENGE = 3;
    static final int TIMED = 4;
    /** Each unit hunts the unit its data names. */
    static final int HUNT = 5;
    static final int ENDLESS = 6;
    static final int SCORE_ATTACK = 7;
    static final int TRAINING = 8;
    static final int PRACTICE = 9;
    /** Every enemy dies from one hit. */
    static final int ONE_HIT = 10;
    static final int TUTORIAL = 11;

    /** The mode being played; story by default. */
    static int gameMode = STORY;

    /** Difficulty levels: the value of difficulty (LevelMap scales speeds by it). */
    static final int EASY = 0;
    static final int NORMAL = 1;
    static final int HARD = 2;

    static int difficulty = NORMAL;

    /** Rule options that the mode menu adds to a mode; all off by default. */
    static boolean specialRules;
    static boolean pushRules;
    static boolean neutralRules;

    /** A finished level played again: the player takes no damage and nothing is saved. */
    static boolean replay;

    static boolean isStoryMode() {
        return gameMode == STORY;
    }

    static boolean isSurvivalMode() {
        return gameMode == SURVIVAL;
    }

    static boolean isChallengeMode() {
        return gameMode == CHALLENGE;
    }

    static boolean isTimedMode() {
        return gameMode == TIMED;
    }

    static boolean isEndlessMode() {
        return gameMode == ENDLESS;
    }

    static boolean isScoreMode() {
        return gameMode == SCORE_ATTACK;
    }

    static boolean isTrainingMode() {
        return gameMode == TRAINING;
    }

    static boolean isPracticeMode() {
        return gameMode == PRACTICE;
    }

    static boolean isOneHitMode() {
        return gameMode == ONE_HIT;
    }

    static boolean isTutorial() {
        return gameMode == TUTORIAL;
    }

    static boolean isEasyMode() {
        return difficulty == EASY;
    }

    static boolean isHardMode() {
        return difficulty == HARD;
    }

    static boolean isSpecialMode() {
        return specialRules;
    }

    static boolean isPushMode() {
        return pushRules;
    }

    /** Units that spawners make join no team. */
    static boolean isNeutralMode() {
        return neutralRules;
    }

    static boolean isReplay() {
        return replay;
    }

    // -- time of day and weather, set by the level --

    static final int DAY = 0;
    static final int EVENING = 1;
    static final int NIGHT = 2;
    /** The end of the night, before day breaks. */
    static final int DAWN = 3;

    static int timeOfDay = DAY;
    static boolean fog;

    /** A level flag that halves unit cooldowns on a type 1 map. */
    static boolean lockFlag;

    static boolean isNight() {
        return timeOfDay == NIGHT;
    }

    static boolean isEvening() {
        return timeOfDay == EVENING;
    }

    static boolean isEndNight() {
        return timeOfDay == DAWN;
    }

    static boolean isFogActive() {
        return fog;
    }

    static boolean isLockFlag() {
        return lockFlag;
    }

    // -- the game's state and its flow --

    /** States of the game (gameState). Speech bubbles draw only in STATE_PLAY. */
    static final int STATE_PLAY = 18;
    static final int STATE_GAME_OVER = 19;
    static final int STATE_CLEAR = 20;
    static final int STATE_END = 21;

    static int gameState = STATE_PLAY;

    /** Milliseconds spent in the current gameState. */
    static int stateTime;

    /** Milliseconds the stage clear banner shows before the next level loads. */
    static final int CLEAR_MS = 3000;

    /** The game stands still: the player skips its update (PlayerActor) and the clock stops. */
    static boolean paused;

    /** Cheat: the player loses no health and no ammo. */
    static boolean godMode;

    /** Set by a zone when the game should close; the loop reads it. */
    static boolean quitRequested;

    /** Set by continueGame: updateRules loads the level again at the start of the next frame. */
    static boolean restartRequested;

    /** The level's phase; objects pick their look by it. */
    static int phase;

    /** Screen modes (mode): play, and the fade that teleports wait for. */
    static final int MODE_PLAY = 0;
    static final int MODE_TRANSITION = 4;

    /** Milliseconds a timed mode such as the transition runs before it counts as finished. */
    static final int MODE_MS = 400;

    static int mode = MODE_PLAY;

    /** Milliseconds since the last setMode. */
    static int modeTime;

    /** Set when a teleport has put the player down. */
    static boolean transitioning;

    /** The scene a scripted sequence is in (LevelMap reads it through getScene). */
    static int scene;

    /** The stage a scripted sequence moves the game to. */
    static int stage;

    static boolean isPaused() {
        return paused;
    }

    static void setPhase(int value) {
        phase = value;
    }

    static void setMode(int value) {
        mode = value;
        modeTime = 0;
    }

    static boolean isModeFinished() {
        return modeTime >= MODE_MS;
    }

    static boolean isTransitionDone() {
        return mode == MODE_TRANSITION && isModeFinished();
    }

    static void setScene(int value) {
        scene = value;
    }

    static int getScene() {
        return scene;
    }

    static void setStage(int value) {
        stage = value;
    }

    private static void setGameState(int value) {
        gameState = value;
        stateTime = 0;
    }

    /** Ends the game as lost; it stays on the game over state until a new game starts. */
    static void gameOver() {
        // Only a game still in play ends, so the event is tracked once however often this is
        // called.
        if (gameState == STATE_PLAY) {
            EventTracker.trackEvent(3, new int[] {levelIndex, score, kills, stateTime});
            setGameState(STATE_GAME_OVER);
        }
    }

    /** After a death in story mode: one life goes and the level starts again, or the game ends. */
    static void continueGame() {
        // lives counts tries left after this one. With START_LIVES 3 the level restarts three
        // times and the fourth death ends the game.
        if (lives > 0) {
            lives--;
            // The reload waits for updateRules at the start of the next frame, not in the middle
            // of the objects' update.
            restartRequested = true;
        } else {
            gameOver();
        }
    }

    /** Counts the player's death; the dying state then revives, continues or ends the game. */
    static void onPlayerKilled() {
        deaths++;
        comboCount = 0;
    }

    /** The level is won: the player's weapon and ammo are kept for the next level. */
    static void onLevelEnd() {
        if (gameState != STATE_PLAY) {
            return;
        }
        // A replay keeps the weapon and ammo saved before it.
        if (player != null && !replay) {
            savedWeapon = player.getCurrentSlot();
            savedAmmo = player.getTotal();
        }
        levelsCleared++;
        EventTracker.trackEvent(2, new int[] {levelIndex, score, kills, stateTime});
        setGameState(STATE_CLEAR);
    }

    /** The last scene is over: the game ends as won. */
    static void endGame() {
        setGameState(STATE_END);
    }

    /**
     * Starts a new game in the mode and difficulty set: the counters cleared, nothing carried, no
     * weapon or perk saved. The loop calls it before the first level starts.
     */
    static void newGame() {
        // clearAll resets the counters before the carried values are cleared.
        clearAll();
        inventory.clear();
        for (int i = 0; i < upgrades.length; i++) {
            upgrades[i] = 0;
        }
        savedWeapon = 0;
        savedAmmo = 0;
        savedPerk = -1;
        savedCompanion = -1;
        savedSkill = 0;
        levelsCleared = 0;
        gameTriggers = 0;
        activeEventCount = 0;
        endScene();
        dialog = null;
        choiceShown = false;
        activeMenu = null;
        screenId = SCREEN_GAME;
        restartRequested = false;
        quitRequested = false;
        paused = false;
        setMode(MODE_PLAY);
        setGameState(STATE_PLAY);
    }

    /** Clears the counters of a game (a zone does it too): score, lives, time, kills and waves. */
    static void clearAll() {
        score = 0;
        lives = START_LIVES;
        time = TIME_LIMIT;
        timerHeld = false;
        kills = 0;
        killCount = 0;
        elementKills = 0;
        guardBreaks = 0;
        deaths = 0;
        hits = 0;
        comboCount = 0;
        rage = 0;
        wavesCleared = 0;
        finishedUnits = 0;
        neutralCount = 0;
        levelTriggers = 0;
        activeEvent = -1;
        // A capacity of 0 keeps the existing arrays and only empties them.
        resetPool(0);
        clearCandidates(0);
    }

    // -- score, lives, time, kills and waves --

    static final int START_LIVES = 3;

    /** Milliseconds a timed game lasts. */
    static final int TIME_LIMIT = 180000;

    /** Points for each unit or object killed. */
    static final int KILL_SCORE = 100;

    /** The frames a pickup's boost (code 71) lasts. */
    static final int PICKUP_BOOST_FRAMES = 10;

    static int score;
    static int lives = START_LIVES;

    /** Milliseconds left in a timed game; the clock stops while paused or timerHeld. */
    static int time = TIME_LIMIT;
    static boolean timerHeld;

    /** Units killed (onUnitKilled, and captures), and objects killed (onObjectKilled's callers). */
    static int kills;
    static int killCount;

    /** Kills by element 0, and guards broken. */
    static int elementKills;
    static int guardBreaks;

    static int deaths;

    /** Hits counted since clearHits, and the player's running combo. */
    static int hits;
    static int comboCount;

    /** A boss's rage, which its hits fill up to MAX_RAGE. */
    static final int MAX_RAGE = 100;
    static int rage;

    /** Waves the level has (0: no limit) and waves cleared. */
    static int waveCount;
    static int wavesCleared;

    static int finishedUnits;
    static int levelsCleared;

    static void addScore(int amount) {
        score += amount;
        // The score never goes below 0, so negative amounts only take it down to 0.
        if (score < 0) {
            score = 0;
        }
    }

    static void setScore(int value) {
        score = value;
    }

    static void setLives(int value) {
        lives = value;
    }

    static int getPickupBoostDuration() {
        return PICKUP_BOOST_FRAMES;
    }

    /** Adds milliseconds to the clock of a timed game. */
    static void addTime(int amount) {
        time += amount;
    }

    static void onUnitKilled(LevelMap unit) {
        kills++;
        addScore(KILL_SCORE);
    }

    /**
     * The killing blow of a unit that dies through an animation (type 22): its kill is scored and
     * counted by onUnitKilled when that animation ends, so nothing is counted here.
     */
    static void onKilled(LevelMap unit) {
    }

    /** Scores a killed object; its caller counts it in killCount. */
    static void onObjectKilled(LevelMap object) {
        addScore(KILL_SCORE);
    }

    static void notifyElementKill() {
        elementKills++;
    }

    static void notifyBreak(int kind) {
        guardBreaks++;
    }

    static void addRage(int amount) {
        rage += amount;
        // Rage stops at MAX_RAGE (100); a negative amount is not bounded below.
        if (rage > MAX_RAGE) {
            rage = MAX_RAGE;
        }
    }

    static void onHit() {
        hits++;
    }

    static void clearHits() {
        hits = 0;
    }

    /** A unit was built or trained: it went from state 1 to 2. */
    static void onUnitFinished(LevelMap unit) {
        finishedUnits++;
    }

    static int getWaveCount() {
        return waveCount;
    }

    static void onWaveCleared() {
        wavesCleared++;
    }

    /** Survival, endless and challenge games are played in waves, and pay a bonus for each. */
    static boolean hasWaveBonus() {
        return isSurvivalMode() || isEndlessMode() || isChallengeMode();
    }

    // -- items, rewards, perks, upgrades and saved values --

    /** Item kinds, as PlayerActor uses them. */
    static final int POTION_SMALL = 0;
    static final int POTION_MEDIUM = 1;
    static final int POTION_LARGE = 2;
    static final int ELIXIR = 3;
    static final int REVIVE_SMALL = 4;
    static final int REVIVE_MEDIUM = 5;
    static final int REVIVE_LARGE = 6;
    /** 7 to 9 are pickups carried into a story level; 10 to 13 are used up when a level starts. */
    static final int BOOST_ITEM = 10;
    static final int SPEED_ITEM = 12;
    static final int SHIELD_ITEM = 13;

    static final int ITEM_KINDS = 32;

    /** Upgrade items stack up to this level (LevelMap reads items 25 and 26 this way). */
    static final int MAX_ITEM_LEVEL = 3;

    /** The items the player carries. */
    static final Inventory inventory = new Inventory();

    /** A slot for each item kind held, with its count; a kind leaves its slot at count 0. */
    static final class Inventory {

        static final int SLOTS = 16;
        static final int MAX_COUNT = 99;

        private final int[] kinds = new int[SLOTS];
        private final int[] counts = new int[SLOTS];

        /** Drops of the rare and special kinds become possible once unlocked. */
        boolean rareUnlocked;
        boolean specialUnlocked;

        Inventory() {
            clear();
        }

        void clear() {
            for (int i = 0; i < SLOTS; i++) {
                kinds[i] = -1;
                counts[i] = 0;
            }
        }

        /** The slot holding the kind, or -1 when none is carried. */
        int indexOfItem(int kind) {
            for (int i = 0; i < SLOTS; i++) {
                if (kinds[i] == kind) {
                    return i;
                }
            }
            return -1;
        }

        int count(int kind) {
            int slot = indexOfItem(kind);
            return slot < 0 ? 0 : counts[slot];
        }

        /** Adds (or with a negative amount takes) items; nothing is added when every slot is taken. */
        void add(int kind, int amount) {
            int slot = indexOfItem(kind);
            if (slot < 0) {
                // Taking a kind that is not carried does nothing, and so does adding one when no
                // slot is free. A new kind takes the first slot marked -1.
                if (amount <= 0 || (slot = indexOfItem(-1)) < 0) {
                    return;
                }
                kinds[slot] = kind;
            }
            int count = counts[slot] + amount;
            // The count stops at 99, and the rest of the amount is lost.
            if (count > MAX_COUNT) {
                count = MAX_COUNT;
            }
            // Reaching 0 or less frees the slot (kind -1) for another kind.
            if (count <= 0) {
                kinds[slot] = -1;
                count = 0;
            }
            counts[slot] = count;
        }

        /** A bonus item can drop while a slot is free to take it. */
        boolean allowsBonusDrop() {
            return indexOfItem(-1) >= 0;
        }

        boolean allowsRareDrop() {
            return rareUnlocked;
        }

        boolean allowsSpecialDrop() {
            return specialUnlocked;
        }
    }

    static void addItem(int kind, int amount) {
        inventory.add(kind, amount);
    }

    static int getItemCount(int kind) {
        return inventory.count(kind);
    }

    static int getItemLevel(int kind) {
        int count = getItemCount(kind);
        // Counts past MAX_ITEM_LEVEL give level 3: five carried give 3.
        return count < MAX_ITEM_LEVEL ? count : MAX_ITEM_LEVEL;
    }

    /** Percent of the maximum health that potions, the elixir and revives restore. */
    static final int[] POTION_HEAL = {25, 50, 100};
    static final int ELIXIR_HEAL = 100;
    static final int[] REVIVE_HEAL = {25, 50, 100};

    /** Frames of invulnerability after the elixir and after a revive. */
    static final int ELIXIR_GRACE = 64;
    static final int[] REVIVE_GRACE = {32, 48, 64};

    /** The boost item's duration in frames, and the speed and shield the items give. */
    static final int BOOST_FRAMES = 600;
    static final int SPEED_ITEM_VALUE = 20;
    static final int SHIELD_ITEM_VALUE = 50;

    static int getPotionHealSmall() {
        return POTION_HEAL[0];
    }

    static int getPotionHealMedium() {
        return POTION_HEAL[1];
    }

    static int getPotionHealLarge() {
        return POTION_HEAL[2];
    }

    static int getElixirHeal() {
        return ELIXIR_HEAL;
    }

    static int getElixirGrace() {
        return ELIXIR_GRACE;
    }

    static int getReviveHealSmall() {
        return REVIVE_HEAL[0];
    }

    static int getReviveHealMedium() {
        return REVIVE_HEAL[1];
    }

    static int getReviveHealLarge() {
        return REVIVE_HEAL[2];
    }

    static int getReviveGraceSmall() {
        return REVIVE_GRACE[0];
    }

    static int getReviveGraceMedium() {
        return REVIVE_GRACE[1];
    }

    static int getReviveGraceLarge() {
        return REVIVE_GRACE[2];
    }

    static int getBoostDuration() {
        return BOOST_FRAMES;
    }

    static int getSpeedItemValue() {
        return SPEED_ITEM_VALUE;
    }

    static int getShieldItemValue() {
        return SHIELD_ITEM_VALUE;
    }

    /** Reward bonuses the player has: each doubles what a pickup pays. */
    static final int REWARD_DOUBLE = 1;
    static final int REWARD_BOOST = 2;
    static final int REWARD_EVENT = 4;
    static final int REWARD_PROMO = 8;

    static int rewardFlags;

    static boolean hasDoubleReward() {
        return (rewardFlags & REWARD_DOUBLE) != 0;
    }

    static boolean hasRewardBoost() {
        return (rewardFlags & REWARD_BOOST) != 0;
    }

    static boolean hasEventReward() {
        return (rewardFlags & REWARD_EVENT) != 0;
    }

    static boolean hasPromoReward() {
        return (rewardFlags & REWARD_PROMO) != 0;
    }

    /**
     * Perks, the value of the player's perk slot: 1 adds damage, 2 attack, 3 defence (it also cuts
     * the damage taken), 4 regenerates health. PERK_VALUES holds each one's percent (health for
     * regeneration), by perkIndexOf.
     */
    static final int PERK_DAMAGE = 1;
    static final int PERK_ATTACK = 2;
    static final int PERK_DEFENSE = 3;
    static final int PERK_REGEN = 4;
    static final int[] PERK_VALUES = {25, 25, 25, 2};

    static int perkIndexOf(int perk) {
        // Perks 1-4 give index 0-3, anything else -1. The getters below pass valid perks, so
        // PERK_VALUES is never read at -1.
        return perk >= PERK_DAMAGE && perk <= PERK_REGEN ? perk - PERK_DAMAGE : -1;
    }

    /** The part of the damage taken that the perk at index takes away. */
    static int perkDefensePercent(int index) {
        // Every index but that of the defence perk gives 0, -1 included.
        return index == perkIndexOf(PERK_DEFENSE) ? PERK_VALUES[index] : 0;
    }

    static int getPerkDamage() {
        return PERK_VALUES[perkIndexOf(PERK_DAMAGE)];
    }

    static int getPerkAttack() {
        return PERK_VALUES[perkIndexOf(PERK_ATTACK)];
    }

    static int getPerkDefense() {
        return PERK_VALUES[perkIndexOf(PERK_DEFENSE)];
    }

    static int getPerkRegen() {
        return PERK_VALUES[perkIndexOf(PERK_REGEN)];
    }

    /** The level bought of each upgrade, by weapon id. */
    static final int[] upgrades = new int[20];

    static int getUpgradeLevel(int id, int max) {
        if (id < 0 || id >= upgrades.length) {
            return 0;
        }
        // An id outside the table gives 0; a level above max gives max.
        return upgrades[id] < max ? upgrades[id] : max;
    }

    /** Values kept from one level to the next; startLevel reads them back. */
    static int savedWeapon;
    static int savedAmmo;
    static int savedPerk = -1;
    static int savedCompanion = -1;
    static byte savedSkill;
    static byte weaponSoundId = -1;

    /** Bits of the saved records changed since they were last written. */
    static int changedRecords;

    /** Saved value 0 is the weapon, 1 the special skill. */
    static int getSavedValue(int key) {
        switch (key) {
            case 0:
                return savedWeapon;
            case 1:
                return savedSkill;
            default:
                return 0;
        }
    }

    static int getSavedAmmo() {
        return savedAmmo;
    }

    static void markChanged(int record) {
        // record must be 0-31 for its bit to fit in an int.
        changedRecords |= 1 << record;
    }

    /** Weapons come in groups of four; each group has an icon, and a sound from SOUND_WEAPON on. */
    static final int SOUND_WEAPON = 30;

    /** The icon the weapon panel shows; -1 for none. */
    static int weaponIcon = -1;

    /** Whether the weapon wheel can be opened (PlayerActor.canOpenWeaponMenu). */
    static boolean weaponMenuEnabled = true;

    static int weaponIconOf(int weapon) {
        // Four weapons to an icon: weapons 0-3 give icon 0, 4-7 icon 1. Icon 1 plays sound 31.
        return weapon < 0 ? -1 : weapon >> 2;
    }

    static int weaponSoundOf(int icon) {
        return icon < 0 ? -1 : SOUND_WEAPON + icon;
    }

    static void showWeaponIcon(int icon) {
        weaponIcon = icon;
    }

    // -- the pool: a weighted draw (spawn kinds, drops) --

    /** Entries put in the pool; an entry added n times is drawn n times as often. */
    private static final java.util.Vector pool = new java.util.Vector();

    /** Empties the pool, making room for the given number of entries. */
    static void resetPool(int capacity) {
        pool.removeAllElements();
        // ensureCapacity only grows the pool's room; it never shrinks it.
        pool.ensureCapacity(capacity);
    }

    static void addToPool(Integer entry) {
        pool.addElement(entry);
    }

    static int poolSize() {
        return pool.size();
    }

    /** Takes a random entry out of the pool; null when it is empty. */
    static Object pickFromPool() {
        int size = pool.size();
        if (size == 0) {
            return null;
        }
        // The entry leaves the pool, so draws take entries without putting them back until the
        // pool is filled again.
        int index = randomInt(0, size - 1);
        Object entry = pool.elementAt(index);
        pool.removeElementAt(index);
        return entry;
    }

    /** Drops stop in training and practice games, and wait while the game stands still. */
    static boolean isDropBlocked() {
        return isTrainingMode() || isPracticeMode();
    }

    static boolean isDropPaused() {
        return paused || cutsceneMode;
    }

    // -- candidates: the spawn points a spawner chooses from --

    static Object[] candidates = new Object[8];
    private static int candidatesUsed;

    /** The candidate that selectedCandidate returns. */
    static int selectedIndex;

    static void clearCandidates(int capacity) {
        // The array only grows; only the used slots are nulled.
        if (candidates.length < capacity) {
            candidates = new Object[capacity];
        }
        for (int i = 0; i < candidatesUsed; i++) {
            candidates[i] = null;
        }
        candidatesUsed = 0;
        selectedIndex = 0;
    }

    static void addCandidate(Particle point) {
        if (candidatesUsed == candidates.length) {
            // 2n + 1 also grows an array of length 0 (to 1).
            Object[] grown = new Object[candidates.length * 2 + 1];
            System.arraycopy(candidates, 0, grown, 0, candidatesUsed);
            candidates = grown;
        }
        candidates[candidatesUsed++] = point;
    }

    static int candidateCount() {
        return candidatesUsed;
    }

    static void swapCandidates(int a, int b) {
        Object swap = candidates[a];
        candidates[a] = candidates[b];
        candidates[b] = swap;
    }

    /** The candidate at selectedIndex; null when the index is past the last one. */
    static Object selectedCandidate() {
        return selectedIndex >= 0 && selectedIndex < candidatesUsed ? candidates[selectedIndex] : null;
    }

    // -- events, triggers, cutscenes and choices --

    /** The event running (-1: none), the level's event objects, and the events seen as bits. */
    static int activeEvent = -1;
    static int activeEventCount;
    static int eventsSeen;

    /** Trigger flags the zones set: levelTriggers for this level, gameTriggers kept for the whole game. */
    static int levelTriggers;
    static int gameTriggers;

    /** Objects to activate after a number of frames: trigger(target, frames). */
    private static final java.util.Vector pendingTriggers = new java.util.Vector();
    private static final java.util.Vector pendingFrames = new java.util.Vector();

    static void triggerEvent(int id) {
        activeEvent = id;
        // Only events 0-31 have a bit in eventsSeen; others still become the active event.
        if (id >= 0 && id < 32) {
            eventsSeen |= 1 << id;
        }
    }

    static void clearEvent() {
        activeEvent = -1;
    }

    static boolean isTriggerSet(int mask) {
        return (levelTriggers & mask) != 0;
    }

    /** Whether trigger flag id has been set in this level. */
    static boolean canTrigger(int id) {
        // id must be 0-31.
        return isTriggerSet(1 << id);
    }

    /** Activates the target now, or after the given number of frames. */
    static void trigger(LevelMap target, int frames) {
        if (target == null) {
            return;
        }
        // frames 0 or less activates now; 1 activates at the next updateTriggers, 2 at the one
        // after.
        if (frames <= 0) {
            target.activate();
        } else {
            pendingTriggers.addElement(target);
            pendingFrames.addElement(new Integer(frames));
        }
    }

    private static void updateTriggers() {
        // Walks from the end, so removeElementAt does not skip the next entry. A trigger added by
        // an activation lands past i and waits for the next frame.
        for (int i = pendingTriggers.size() - 1; i >= 0; i--) {
            int frames = ((Integer) pendingFrames.elementAt(i)).intValue() - 1;
            if (frames <= 0) {
                LevelMap target = (LevelMap) pendingTriggers.elementAt(i);
                pendingTriggers.removeElementAt(i);
                pendingFrames.removeElementAt(i);
                target.activate();
            } else {
                // Integer cannot change, so the count is replaced.
                pendingFrames.setElementAt(new Integer(frames), i);
            }
        }
    }

    /** The scripted sequence playing; objects with flag 4 stand still while it is active. */
    static Animator cutscene;

    /** Set while a zone (type 109) holds the player for a key press. */
    static boolean cutsceneMode;
    static LevelMap cutsceneActor;

    /** The player stands still: a cutscene plays or a zone holds the player. */
    static boolean inCutscene;

    static void endScene() {
        cutscene = null;
        cutsceneMode = false;
        cutsceneActor = null;
        inCutscene = false;
    }

    private static void updateCutscene(int ms) {
        if (cutscene != null) {
            cutscene.update(ms);
            // A cutscene that was never started is not playing either, so it is dropped on its
            // first update.
            if (!cutscene.isPlaying()) {
                cutscene = null;
            }
        }
        // Worked out after the cutscene update, so it already holds for this frame's objects.
        inCutscene = cutsceneMode || cutscene != null;
    }

    /**
     * A choice box: getChoice returns -1 until the player picks with left or right and fire. The
     * options are 1 and 2, and 0 to pick neither.
     */
    static boolean choiceShown;
    static int choiceX;
    static int choiceY;
    static int choiceCursor;
    private static int choice = -1;

    static final int CHOICE_OPTIONS = 3;

    static void showChoice(int x, int y, int first) {
        choiceShown = true;
        choiceX = x;
        choiceY = y;
        choiceCursor = first;
        choice = -1;
    }

    /** The option picked, once; -1 while the box waits. Reading a pick closes the box. */
    static int getChoice() {
        int picked = choice;
        // A pick is handed out once: reading it closes the box and clears it.
        if (picked >= 0) {
            choice = -1;
            choiceShown = false;
        }
        return picked;
    }

    private static void updateChoice() {
        // After a pick, keys are ignored until getChoice reads it.
        if (!choiceShown || choice >= 0) {
            return;
        }
        if (isKeyPressed(KEY_LEFT | KEY_NUM4)) {
            // Adding CHOICE_OPTIONS keeps the sum non-negative: from 0 the cursor wraps to 2.
            choiceCursor = (choiceCursor + CHOICE_OPTIONS - 1) % CHOICE_OPTIONS;
        } else if (isKeyPressed(KEY_RIGHT | KEY_NUM6)) {
            choiceCursor = (choiceCursor + 1) % CHOICE_OPTIONS;
        } else if (isKeyPressed(KEY_FIRE | KEY_NUM5)) {
            // The fire press is used up, so readers later this frame do not see it.
            consumeKey(KEY_FIRE | KEY_NUM5);
            choice = choiceCursor;
        }
    }

    /**
     * Whether the player can interact with objects, and the object of type 108 the player stands
     * at this frame (null when none).
     */
    static boolean interactEnabled = true;
    static LevelMap interactTarget;

    /** The action the player picked from the current action set (-1: none). */
    static int currentAction = -1;
    static int actionSet;

    static boolean useDefaultAction() {
        return currentAction < 0;
    }

    // -- dialog, tutorial, messages, menus and screens --

    /** Told when a key-driven dialog box opens and closes (LevelCursor). */
    interface DialogListener {
        void onOpen();

        void onClose();
    }

    /** The dialog box on screen, or null; a modal one keeps the objects still. */
    static LevelCursor dialog;
    static boolean dialogModal;
    static DialogListener dialogListener;

    /** A run of tutorial hints, the texts first to last, shown one at a time. */
    static final class Tutorial {

        int page;
        int lastPage;
        boolean visible = true;

        Tutorial(int firstPage, int lastPage) {
            page = firstPage;
            this.lastPage = lastPage;
        }

        /** Shows the next hint; after the last one the tutorial hides. */
        void advance() {
            // The last hint stays on page lastPage and only hides; page is not moved past it.
            if (page < lastPage) {
                page++;
            } else {
                visible = false;
            }
        }
    }

    static Tutorial tutorial;

    /** A tutorial runs; while paused it waits for the player to do what the hint asks. */
    static boolean tutorialActive;
    static boolean tutorialPaused;

    /** The message shown (text key, -1: none) and its milliseconds left. */
    static int messageId = -1;
    static int messageTime;
    static final int MESSAGE_MS = 2000;

    /** No messages show while locked. */
    static boolean messageLocked;

    /** The popup object on screen; it clears this when it removes itself. */
    static LevelMap popup;

    static void showMessage(int key) {
        // While locked, or for a negative key, the message shown keeps running.
        if (messageLocked || key < 0) {
            return;
        }
        messageId = key;
        messageTime = MESSAGE_MS;
    }

    /** Screens: the game, and the menu screen that menu and shop states show. */
    static final int SCREEN_GAME = -4;
    static final int SCREEN_MENU = -5;

    /** As the second argument of showScreen: go back to the screen shown now. */
    static final int BACK_TO_CURRENT = -2;

    static int screenId = SCREEN_GAME;
    static int backScreen = SCREEN_GAME;

    /** The menu open (its index is the menu's id), or null. */
    static MenuEntry activeMenu;

    /** Shows a screen; back is where it returns to, pause whether the game waits meanwhile. */
    static void showScreen(int id, int back, boolean pause) {
        // BACK_TO_CURRENT stores the screen shown before this call.
        backScreen = back == BACK_TO_CURRENT ? screenId : back;
        screenId = id;
        paused = pause;
        // Going back to the game screen closes the menu.
        if (id == SCREEN_GAME) {
            activeMenu = null;
        }
    }

    /** Opens a menu on the menu screen; the game waits until the game screen shows again. */
    static void openMenu(int id) {
        MenuEntry menu = new MenuEntry();
        menu.index = id;
        menu.visible = true;
        activeMenu = menu;
        // The menu pauses the game; showScreen sets paused again on the next screen change.
        showScreen(SCREEN_MENU, BACK_TO_CURRENT, true);
    }

    static boolean isMenuOpen() {
        return activeMenu != null;
    }

    /** The player may select units while no dialog, menu or choice waits and the game runs. */
    static boolean canSelect() {
        return dialog == null && activeMenu == null && !choiceShown && !paused;
    }

    /** An active unit (not switched off with flag 32) can be selected when canSelect allows. */
    static boolean canSelect(LevelMap unit) {
        return unit != null && unit.isActivated() && canSelect();
    }

    /** Units spawners made with no team in a neutral game. */
    static int neutralCount;

    // -- drawing flags --

    /** The whole view, the HUD included, is drawn again on the next frame. */
    static boolean needsRedraw;

    /** Every unit is drawn again even when it did not move; cleared after a pass. */
    static boolean forceRedraw;

    /** Debugging aids: hit boxes and object bounds outlined. */
    static boolean debugDraw;
    static boolean debugBounds;

    /** The lines between linked objects: shown, or hidden for linked pairs. */
    static boolean showLinks;
    static boolean hideLinks;

    static void redrawHud() {
        needsRedraw = true;
    }

    /** A kill changed the counters the HUD shows. */
    static void refreshStats() {
        needsRedraw = true;
    }

    /** The HUD's layout in /layouts.txt. */
    static final int LAYOUT_HUD = 14;

    /**
     * Draws the HUD from the values the rules keep: the player's health and energy, the icon of the
     * weapon (parts 0 to 4) and its loaded and reserve ammo, the score and the lives.
     */
    static void drawHud() {
        // player must not be null here; paint calls this only when there is one.
        boolean armed = weaponIcon >= 0 && !player.isNoSlot();
        setPanelText(LAYOUT_HUD, 0, "HP " + player.getHealth() + "/" + player.params[2]);
        setPanelText(LAYOUT_HUD, 1, "EN " + player.getEnergy());
        setPanelText(LAYOUT_HUD, 2, armed ? player.getCurrent() + "/" + player.getReserve() : "");
        setPanelText(LAYOUT_HUD, 3, "SCORE " + score);
        setPanelText(LAYOUT_HUD, 4, "LIVES " + lives);
        // Parts 5-9 always draw; the weapon icon is one of parts 0-4, chosen by weaponIcon.
        for (int part = 5; part <= 9; part++) {
            drawPanelPart(LAYOUT_HUD, part);
        }
        if (armed) {
            drawPanelPart(LAYOUT_HUD, weaponIcon);
        }
    }

    // -- texts (/texts.txt: line n is the text of key n) --

    /** Keys of the texts this part of the game shows itself. */
    static final int TEXT_GAME_OVER = 100;
    static final int TEXT_CLEAR = 101;
    static final int TEXT_END = 102;
    /** The choice box's options 0, 1 and 2. */
    static final int TEXT_CHOICE = 103;

    private static String[] texts;

    /** The text of a key; empty for a key the resource does not hold. */
    static String getText(int key) {
        if (texts == null) {
            texts = readTexts();
        }
        // A key outside the file gives "", so a missing text draws nothing.
        return key >= 0 && key < texts.length ? texts[key] : "";
    }

    private static String[] readTexts() {
        String text = Util.readResource("/texts.txt");
        if (text == null) {
            return new String[0];
        }
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // A trailing \r of a CRLF line is cut. Blank lines are kept, so line n stays key n;
            // "a\r\nb" gives "a" and "b". A final newline adds no empty line.
            int cut = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
            lines.addElement(text.substring(start, cut));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // -- panels and layouts (/layouts.txt) --

    /**
     * A layout (the dialog box is 15, the weapon wheel 13) is a set of parts. Each line of
     * /layouts.txt, "part <layout> <part>" and then the fields below in order, gives one part;
     * layoutValue reads a field by its number.
     */
    static final int PART_KIND = 0;
    /** The sheet (spriteSheets) of a sprite part, the font (fonts) of a text part. */
    static final int PART_SHEET = 1;
    static final int PART_X = 2;
    static final int PART_Y = 3;
    /** The text slot (setPanelText) that a text part shows. */
    static final int PART_TEXT = 4;
    static final int PART_W = 5;
    static final int PART_H = 6;
    static final int PART_ANIM = 7;
    static final int PART_FIELDS = 8;

    static final int KIND_SPRITE = 0;
    static final int KIND_TEXT = 1;

    static final int LAYOUT_COUNT = 32;

    private static int[][][] layouts;
    private static final Sprite[][] layoutSprites = new Sprite[LAYOUT_COUNT][];
    private static final String[][] layoutTexts = new String[LAYOUT_COUNT][];
    private static final int[] NO_PART = new int[PART_FIELDS];

    /** Reads /layouts.txt once. */
    static void loadPanel(int layout) {
        // The first call reads every layout, whatever layout it is given.
        if (layouts != null) {
            return;
        }
        // layouts is set before reading, so a missing resource is not looked for again.
        layouts = new int[LAYOUT_COUNT][][];
        String text = Util.readResource("/layouts.txt");
        if (text == null) {
            return;
        }
        java.util.Vector lines = Util.splitLines(text);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int[] values = Util.parseInts(line);
            // Lines with fewer than the 10 numbers (layout, part, 8 fields) are skipped; extra
            // numbers are ignored.
            if (!"part".equals(Util.firstWord(line)) || values.length < 2 + PART_FIELDS) {
                continue;
            }
            int id = values[0];
            int part = values[1];
            if (id < 0 || id >= LAYOUT_COUNT || part < 0) {
                continue;
            }
            int[][] parts = layouts[id];
            // The part array grows to part + 1; parts that no line gives stay null and read as
            // NO_PART.
            if (parts == null || parts.length <= part) {
                int[][] grown = new int[part + 1][];
                if (parts != null) {
                    System.arraycopy(parts, 0, grown, 0, parts.length);
                }
                layouts[id] = parts = grown;
            }
            // A later line for the same part replaces the earlier one.
            parts[part] = new int[PART_FIELDS];
            System.arraycopy(values, 2, parts[part], 0, PART_FIELDS);
        }
    }

    /** The fields of a part; all 0 for a part the layouts do not hold. */
    private static int[] part(int layout, int part) {
        loadPanel(layout);
        if (layout < 0 || layout >= LAYOUT_COUNT || layouts[layout] == null || part < 0
                || part >= layouts[layout].length || layouts[layout][part] == null) {
            // NO_PART is shared by every missing part, so callers must not write to it.
            return NO_PART;
        }
        return layouts[layout][part];
    }

    static int layoutValue(int layout, int part, int field) {
        return part(layout, part)[field];
    }

    static int animId(int layout, int part) {
        return layoutValue(layout, part, PART_ANIM);
    }

    /** A new sprite playing the part's animation at its place, looping or once. */
    static Sprite createLayoutAnimation(int layout, int part, boolean loop) {
        int[] fields = part(layout, part);
        Sprite sprite = new Sprite(spriteSheets[fields[PART_SHEET]], fields[PART_X], fields[PART_Y]);
        // -1 plays the animation over and over, 1 plays it once.
        sprite.setAnimation(fields[PART_ANIM], loop ? -1 : 1);
        return sprite;
    }

    static Sprite createLayoutSprite(int layout, int part) {
        return createLayoutAnimation(layout, part, true);
    }

    /** Makes the looping sprites of a layout's sprite parts, once. */
    static void preparePanel(int layout) {
        loadPanel(layout);
        // The sprites are made once per layout and kept, with the part fields they were made from.
        if (layout < 0 || layout >= LAYOUT_COUNT || layoutSprites[layout] != null) {
            return;
        }
        int count = layouts[layout] == null ? 0 : layouts[layout].length;
        Sprite[] sprites = new Sprite[count];
        for (int p = 0; p < count; p++) {
            int[] fields = layouts[layout][p];
            // Text parts and missing parts leave a null sprite.
            if (fields != null && fields[PART_KIND] == KIND_SPRITE) {
                sprites[p] = createLayoutAnimation(layout, p, true);
            }
        }
        layoutSprites[layout] = sprites;
    }

    /** Advances the sprites of a layout by this frame's time. */
    static void updateLayout(int layout) {
        preparePanel(layout);
        Sprite[] sprites = layoutSprites[layout];
        for (int p = 0; sprites != null && p < sprites.length; p++) {
            if (sprites[p] != null) {
                sprites[p].advance(GameCanvas.frameTime);
            }
        }
    }

    /** Sets the text that the layout's text parts with this slot show. */
    static void setPanelText(int layout, int slot, String text) {
        if (layout < 0 || layout >= LAYOUT_COUNT || slot < 0) {
            return;
        }
        String[] slots = layoutTexts[layout];
        // The slots grow to slot + 1; slots never set stay null and draw nothing.
        if (slots == null || slots.length <= slot) {
            String[] grown = new String[slot + 1];
            if (slots != null) {
                System.arraycopy(slots, 0, grown, 0, slots.length);
            }
            layoutTexts[layout] = slots = grown;
        }
        slots[slot] = text;
    }

    static void drawLayoutPart(int layout, int part, int dx, int dy) {
        drawLayoutPartSized(layout, part, dx, dy, -1, -1);
    }

    static void drawPanelPart(int layout, int part) {
        drawLayoutPartSized(layout, part, 0, 0, -1, -1);
    }

    /**
     * Draws a part moved by dx, dy and clipped to width by height (-1: the part's own size): a
     * sprite part draws its sprite, a text part the text of its slot.
     */
    static void drawLayoutPartSized(int layout, int part, int dx, int dy, int width, int height) {
        javax.microedition.lcdui.Graphics g = GameCanvas.graphics;
        if (g == null) {
            return;
        }
        int[] fields = part(layout, part);
        int x = fields[PART_X] + dx;
        int y = fields[PART_Y] + dy;
        int w = width < 0 ? fields[PART_W] : width;
        int h = height < 0 ? fields[PART_H] : height;
        // A size of 0 leaves the clip as it is, normally the full screen after the last part.
        if (w > 0 && h > 0) {
            g.setClip(x, y, w, h);
        }
        if (fields[PART_KIND] == KIND_TEXT) {
            String[] slots = layoutTexts[layout];
            int slot = fields[PART_TEXT];
            if (slots != null && slot >= 0 && slot < slots.length && slots[slot] != null) {
                drawText(g, slots[slot], fonts[fields[PART_SHEET]], x, y, TOP_LEFT, false, 0);
            }
        } else {
            preparePanel(layout);
            // part must be within the layout's parts, or this index fails.
            Sprite sprite = layoutSprites[layout][part];
            if (sprite != null) {
                sprite.setPosition(x, y);
                sprite.draw();
            }
        }
        // The clip goes back to the full screen after each part.
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /** Draws lines first to first + count - 1 of the text, wrapped to the part's width. */
    static void drawLayoutText(String text, int layout, int part, int dx, int dy, int first, int count) {
        javax.microedition.lcdui.Graphics g = GameCanvas.graphics;
        if (g == null) {
            return;
        }
        int[] fields = part(layout, part);
        TextRenderer font = fonts[fields[PART_SHEET]];
        short[] lines = font.wrap(text, fields[PART_W], 0);
        font.drawText(g, text, lines, fields[PART_X] + dx, fields[PART_Y] + dy, first, count, TOP_LEFT);
    }

    static final int SCREEN_W = 240;
    static final int SCREEN_H = 320;

    /** Graphics anchors. */
    static final int TOP_LEFT = 20;
    static final int CENTER = 3;

    /** Text is wrapped to the screen's width, or kept on one line of at most this width. */
    private static final int ONE_LINE = 10000;

    /** Draws a text in a font and palette; wrap breaks it to the screen's width. */
    static void drawText(javax.microedition.lcdui.Graphics g, String text, TextRenderer font, int x, int y,
            int anchor, boolean wrap, int palette) {
        if (font == null || text == null) {
            return;
        }
        font.setPalette(palette);
        // ONE_LINE is far wider than the screen, so text without wrap stays on one line.
        short[] lines = font.wrap(text, wrap ? SCREEN_W : ONE_LINE, 0);
        font.drawText(g, text, lines, x, y, 0, lines[0], anchor);
    }

    // -- effects: sound, vibration, shake, flash, slow motion --

    /**
     * The game has no sound files: playSound records the sound asked for last, for a sound player
     * to read.
     */
    static int lastSound = -1;
    static boolean soundOn = true;

    /** The display that vibrates; GameMIDlet sets it. */
    static javax.microedition.lcdui.Display display;
    static boolean vibrationOn = true;

    /** Milliseconds of vibration for each unit that vibrate takes. */
    static final int VIBRATE_MS = 20;

    /** This frame's shake, in pixels, to add where the view is drawn. */
    static int shakeX;
    static int shakeY;
    private static int shakeRangeX;
    private static int shakeRangeY;
    private static int shakeFrames;

    static final int SHAKE_PIXELS = 4;
    static final int SHAKE_FRAMES = 8;

    /** The effect object a pickup shows; a new one replaces it. */
    static LevelMap effect;

    /** The colour of the beams that units draw. */
    static int beamColor = 0xFF2020;

    /** Frames the white flash has left. */
    static int flashFrames;
    static final int FLASH_FRAMES = 2;

    /**
     * In slow motion objects move slowFactor times slower; speedDivisor, which shots
     * and sprite times are divided by, is then slowFactor and otherwise 1.
     */
    static boolean slowMotion;
    static int slowFactor = 2;
    static int speedDivisor = 1;
    private static int slowFrames;
    static final int SLOW_FRAMES = 100;

    static void playSound(int id) {
        if (soundOn && id >= 0) {
            lastSound = id;
        }
    }

    static void vibrate(int units) {
        if (vibrationOn && display != null) {
            // One unit is 20 ms: vibrate(5) asks for 100 ms.
            display.vibrate(units * VIBRATE_MS);
        }
    }

    /** Shakes the view by up to x and y pixels for a number of frames; a stronger shake wins. */
    static void shakeScreen(int x, int y, int frames) {
        // Each of the three values keeps the larger of the old and new shake, independently.
        if (x > shakeRangeX) {
            shakeRangeX = x;
        }
        if (y > shakeRangeY) {
            shakeRangeY = y;
        }
        if (frames > shakeFrames) {
            shakeFrames = frames;
        }
    }

    static void shakeScreen() {
        shakeScreen(SHAKE_PIXELS, SHAKE_PIXELS, SHAKE_FRAMES);
    }

    static void flashScreen() {
        flashFrames = FLASH_FRAMES;
    }

    /** Starts a spell of slow motion. */
    static void startSlowMotion() {
        slowMotion = true;
        speedDivisor = slowFactor;
        slowFrames = SLOW_FRAMES;
    }

    private static void updateEffects() {
        if (shakeFrames > 0) {
            shakeFrames--;
            // A new random offset each frame. When the shake ends its ranges go back to 0, so the
            // next shake starts from its own size.
            shakeX = randomInt(-shakeRangeX, shakeRangeX);
            shakeY = randomInt(-shakeRangeY, shakeRangeY);
        } else {
            shakeX = 0;
            shakeY = 0;
            shakeRangeX = 0;
            shakeRangeY = 0;
        }
        if (flashFrames > 0) {
            flashFrames--;
        }
        // Slow motion ends after SLOW_FRAMES (100) frames. Starting it again restarts the count.
        if (slowFrames > 0 && --slowFrames == 0) {
            slowMotion = false;
            speedDivisor = 1;
        }
    }

    // -- the loop's hooks --

    /**
     * Runs the rules for one frame of ms milliseconds; the loop calls it after reading the input
     * and before the objects update.
     */
    static void updateRules(int ms) {
        modeTime += ms;
        stateTime += ms;
        if (messageTime > 0) {
            // messageTime can go below 0; paintOverlay only shows the message while it is above 0.
            messageTime -= ms;
        }
        // Cleared before the objects update, so only an object that sets it this frame counts.
        interactTarget = null;
        updateEffects();
        updateTriggers();
        updateCutscene(ms);
        updateChoice();
        if (dialog != null) {
            dialog.update();
            if (!dialog.isShowing()) {
                dialog = null;
            }
        }
        if (isTimedMode() && gameState == STATE_PLAY && !paused && !timerHeld) {
            // The clock stops while paused or held and only runs in play; at 0 it stays 0 and ends
            // the game once.
            time -= ms;
            if (time <= 0) {
                time = 0;
                gameOver();
            }
        }
        // A restart takes precedence over a clear. Past the last level file startLevel fails and
        // the game ends as won.
        if (restartRequested) {
            restartRequested = false;
            startNextLevel(levelIndex);
        } else if (gameState == STATE_CLEAR && stateTime >= CLEAR_MS) {
            startNextLevel(levelIndex + 1);
        }
    }

    /** Starts a level with its flags cleared; past the last level the game ends. */
    private static void startNextLevel(int index) {
        levelTriggers = 0;
        activeEvent = -1;
        activeEventCount = 0;
        endScene();
        if (startLevel(index)) {
            setGameState(STATE_PLAY);
        } else {
            endGame();
        }
    }

    /** Draws what the rules put over the view: dialog, hints, messages, choice, banner, flash. */
    static void paintOverlay(javax.microedition.lcdui.Graphics g) {
        if (dialog != null) {
            dialog.paint();
        }
        // With too few sheets there is no font, and drawText then draws nothing.
        TextRenderer font = fonts.length > FONT_OVERLAY ? fonts[FONT_OVERLAY] : null;
        if (tutorial != null && tutorialActive && tutorial.visible) {
            drawText(g, getText(tutorial.page), font, SCREEN_W / 2, 4, TOP_CENTER, true, 0);
        }
        if (messageTime > 0) {
            drawText(g, getText(messageId), font, SCREEN_W / 2, 40, TOP_CENTER, true, 0);
        }
        if (choiceShown) {
            for (int option = 0; option < CHOICE_OPTIONS; option++) {
                // The options sit at choiceX - 70, choiceX and choiceX + 70; palette 1 marks the
                // one under the cursor.
                drawText(g, getText(TEXT_CHOICE + option), font, choiceX + (option - 1) * 70, choiceY, CENTER,
                        false, option == choiceCursor ? 1 : 0);
            }
        }
        int banner = gameState == STATE_GAME_OVER ? TEXT_GAME_OVER
                : gameState == STATE_CLEAR ? TEXT_CLEAR : gameState == STATE_END ? TEXT_END : -1;
        if (banner >= 0) {
            drawText(g, getText(banner), font, SCREEN_W / 2, SCREEN_H / 2, CENTER, true, 0);
        }
        if (flashFrames > 0) {
            // The flash is drawn last, over everything, clip reset first.
            g.setClip(0, 0, SCREEN_W, SCREEN_H);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        }
    }

    /** The font the overlay writes in: the one the wave banner uses. */
    static final int FONT_OVERLAY = 4;
    static final int TOP_CENTER = 17;

    // ---- end of the rules ----

    // ---- The rest: selection, the crosshair, objects, layers and overlays ----

    // -- selection and the command keys --

    /** The unit the player has selected, or null; the unit under the target cursor, or null. */
    static LevelMap selectedUnit;
    static LevelMap hoveredUnit;

    /**
     * What the command keys do now, and the state they fall back to when a selection ends. At 1
     * (idle) a zone of kind 30 plays its closing scene; at 0 it ends the game at once.
     */
    static int inputState = 1;
    static int idleState = 1;

    /** inputKey while no key has answered: fireInput sets it to 0 when fire is pressed. */
    static final int NO_KEY = 255;
    static int inputKey = NO_KEY;

    /** The id of the object a command waits to be given to; -1 for none. */
    static int pendingTarget = -1;

    /**
     * The screen edges (1 bottom, 4 left, 16 top, 64 right) that objects out of view pushed the
     * camera towards this frame, with bottomEdgeDist to rightEdgeDist.
     */
    static int pendingMoves;

    static void setInputState(int state) {
        inputState = state;
        inputKey = NO_KEY;
    }

    /** Answers the waiting prompt with fire: a press of fire (or 5) sets inputKey to 0. */
    static void fireInput() {
        // Fire also counts on the 5 key, and the press is used up.
        if (canSpend(KEY_FIRE | KEY_NUM5)) {
            inputKey = 0;
        }
    }

    /** Whether a key of the mask was pressed this frame; the press is used up. */
    static boolean canSpend(int mask) {
        if (!isKeyPressed(mask)) {
            return false;
        }
        consumeKey(mask);
        return true;
    }

    /** Whether the key of game action GAME_A (1), GAME_B (3) or GAME_C (7) is held. */
    static boolean holdA() {
        return isKeyDown(KEY_NUM1);
    }

    static boolean holdB() {
        return isKeyDown(KEY_NUM3);
    }

    static boolean holdC() {
        return isKeyDown(KEY_NUM7);
    }

    /** Points focus at the object with level id id; null for none or a negative id. */
    static void setFocus(int id) {
        focus = findObject(id);
    }

    /** Drops the selection; the command keys go back to idle. */
    static void resetSelection() {
        selectedUnit = null;
        setInputState(idleState);
    }

    // -- the crosshair and the snapshot room --

    /** The aim marker object; the player faces it and aims shots at it while it shows. */
    static LevelMap crosshair;

    /** The sheet of the crosshair; hiding the crosshair hides this sheet. */
    static final int CROSSHAIR_SHEET = 47;

    /**
     * Keeps the crosshair on the player's target, so shots aim at it, and hidden while there is
     * no target.
     */
    static void updateCrosshair() {
        if (crosshair == null) {
            // A type 9 marker that does not react to the player (params[7] 3), drawn with the
            // objects from its sheet.
            crosshair = LevelMap.create(9, new short[] {9, -1, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 3, 0, 0});
            crosshair.mainSprite = new Sprite(spriteSheets[CROSSHAIR_SHEET], 0, 0);
            crosshair.bodySprite = crosshair.mainSprite;
        }
        LevelMap target = player != null ? player.primaryTarget : null;
        crosshair.setHidden(target == null);
        if (target != null) {
            crosshair.posX = target.posX;
            crosshair.posY = target.posY;
        }
    }

    /** Hidden when there is none, it was removed, or setHidden(true) hid its sheet. */
    static boolean isCrosshairHidden() {
        // && binds tighter than ||, so the sheet is only read when there is a body sprite.
        return crosshair == null || (crosshair.flags & FLAG_REMOVED) != 0 || crosshair.bodySprite != null
                && (crosshair.bodySprite.getSheet().styleFlags & TextRenderer.HIDDEN) != 0;
    }

    /**
     * A zone whose bounds limit the scroll while the player is inside it (the alternate world):
     * LevelMap.syncState applies it only while ready is set (or when forced), and keeps
     * snapshotActive. Objects of the alternate world carry flag 1024.
     */
    static LevelMap snapshot;
    static boolean snapshotActive;
    static boolean ready;

    /** Whether the alternate world (objects with flag 1024) is the one shown. */
    static boolean isAltWorld() {
        return snapshotActive;
    }

    /** Whether drawing passes draw the objects with flag 1024 (the alternate world's) now. */
    static boolean isForegroundPass() {
        return snapshotActive;
    }

    /** Whether the route the story took goes the other way (stage 6 then follows kind 5 nodes). */
    static boolean alternateRoute;

    static boolean isAlternateRoute() {
        return alternateRoute;
    }

    // -- objects --

    /** Objects that show a marker at the screen edge while they are out of view. */
    private static final LevelMap[] activeActors = new LevelMap[16];
    private static int activeActorCount;

    static void attachActor(LevelMap unit) {
        // No duplicates, and no more than 16; extra objects get no marker.
        if (!isActiveActor(unit) && activeActorCount < activeActors.length) {
            activeActors[activeActorCount++] = unit;
        }
    }

    static void detachActor(LevelMap unit) {
        activeActorCount = removeFrom(activeActors, activeActorCount, unit);
    }

    static boolean isActiveActor(LevelMap unit) {
        for (int i = 0; i < activeActorCount; i++) {
            if (activeActors[i] == unit) {
                return true;
            }
        }
        return false;
    }

    /** Drops every reference Game holds to the unit, so nothing points at it once it goes. */
    static void releaseUnit(LevelMap unit) {
        if (other == unit) {
            other = null;
        }
        if (companion == unit) {
            companion = null;
        }
        if (particle == unit) {
            particle = null;
        }
        if (escort == unit) {
            escort = null;
        }
        if (focus == unit) {
            focus = null;
        }
        if (interactTarget == unit) {
            interactTarget = null;
        }
        if (skipActor == unit) {
            skipActor = null;
        }
        if (selectedUnit == unit) {
            // The selection is dropped through resetSelection, so the command keys go back to idle
            // as well.
            resetSelection();
        }
        detachActor(unit);
    }

    /**
     * The one an enemy unit goes for: the nearer of the player and, on the unit's layer and still
     * standing, the companion and the escort. Null only without a player.
     */
    static LevelMap findTarget(LevelMap unit) {
        LevelMap best = nearer(unit, player, companion);
        return nearer(unit, best, escort);
    }

    private static LevelMap nearer(LevelMap unit, LevelMap best, LevelMap candidate) {
        if (candidate == null || candidate == unit || LevelMap.isDepleted(candidate)
                || !LevelMap.isSameLayer(unit, candidate)) {
            return best;
        }
        // On a tie the one found first stays: the player, then the companion.
        return best == null || distance(unit, candidate) < distance(unit, best) ? candidate : best;
    }

    /** A random object kind whose sheet (objectSpriteIds) is sheet; -1 when no kind has it. */
    static int randomItem(int sheet) {
        int count = 0;
        for (int kind = 0; kind < objectSpriteIds.length; kind++) {
            if (objectSpriteIds[kind] == sheet) {
                count++;
            }
        }
        // With no kind on the sheet, randomInt(1, 0) gives 1, the loop finds nothing and -1 comes
        // back.
        int pick = randomInt(1, count);
        for (int kind = 0; kind < objectSpriteIds.length; kind++) {
            if (objectSpriteIds[kind] == sheet && --pick == 0) {
                return kind;
            }
        }
        return -1;
    }

    /**
     * The player's air strike on the fixed-point point: the strike's effect (sheet 13, animation
     * 0), which deals the special's damage to the units (LevelMap's type 7 update).
     */
    static void callAirStrike(int x, int y) {
        spawn(x, y, 13, 0);
    }

    /** An object paint skips (drawn elsewhere this frame), or null. */
    static LevelMap skipActor;

    /**
     * A rectangle (fixed point) that removes the markers of kind 4 (type 9) on the player's layer
     * it overlaps; empty until set.
     */
    static int[] mask = new int[4];

    /** Set by zones of kind 6: whether linked objects keep one facing, and which (0-7). */
    static boolean linkFacing;
    static int linkDirection;

    static void setLinkFacing(boolean on, int direction) {
        linkFacing = on;
        linkDirection = direction;
    }

    // -- layers, overlays and drawing --

    /** The sort layer of an object: 2 with flag 1024, 1 with flag 512 (the upper floor), else 0. */
    static int getLayer(LevelMap unit) {
        return (unit.flags & 1024) != 0 ? 2 : (unit.flags & 512) != 0 ? 1 : 0;
    }

    /** Layers drawn, as bits; all by default. */
    static int visibleLayers = -1;

    static boolean isLayerVisible(int mask) {
        return (visibleLayers & mask) != 0;
    }

    /** The view's top left (map pixels) where flushFrame left the camera. */
    static int cursorX;
    static int cursorY;

    /**
     * Brings the world up to date at once, outside the loop's order: drops the destroyed objects,
     * lets the camera follow the player and marks the map and the HUD to be drawn again.
     */
    static void flushFrame() {
        refreshUnits();
        updateCamera();
        cursorX = cameraX;
        // Where the camera stood after this flush.
        cursorY = cameraY;
        Sprite.redrawLayers = (1 << Sprite.LAYER_COUNT) - 1;
        needsRedraw = true;
    }

    /** The sheet drawn over the whole view (a scene's or a transition's cover), or null. */
    static TextRenderer overlay;
    static int overlayId = -1;

    /** Transform bits added when an object is drawn tinted. */
    static int overlayFlags;

    /** Lets the cached image of overlay sheet id go; it is made again on its next draw. */
    static void resetOverlay(int id) {
        TextRenderer.flush(id);
    }

    /**
     * Draws the unit's current frame at its screen position moved by dx, dy, from sheet (null:
     * its own), with flags added to its mirror bits, and covers it with argb, whose alpha is
     * scaled by percent (0 to 100).
     */
    static void drawTinted(javax.microedition.lcdui.Graphics g, LevelMap unit, TextRenderer sheet, int argb,
            int flags, int dx, int dy, int percent) {
        Sprite sprite = unit.mainSprite;
        if (g == null || sprite == null) {
            return;
        }
        TextRenderer frames = sheet != null ? sheet : sprite.getSheet();
        int cell = frames == null ? -1 : frames.frameAt(sprite.getAnimation(), sprite.getFrame());
        if (cell < 0) {
            return;
        }
        int x = unit.screenX + dx;
        int y = unit.screenY + dy;
        // Bits 1 and 2 of the object's flags are its mirror bits.
        int bits = (unit.flags & 3) | flags;
        frames.drawCell(g, cell, x, y, bits, 100);
        // >>> gives alpha 0-255 whatever the sign, then it is scaled: 0xFF at 50 percent gives
        // 127.
        int alpha = (argb >>> 24) * clamp(percent, 0, 100) / 100;
        if (alpha == 0) {
            return;
        }
        int left = frames.getCellX(cell);
        int top = frames.getCellY(cell);
        int width = frames.getCellWidth(cell);
        int height = frames.getCellHeight(cell);
        bits = frames.transform(bits);
        // A mirrored cell's offset is flipped about the origin: left -5 with width 20 becomes -15.
        if ((bits & 1) != 0) {
            left = -left - width;
        }
        if ((bits & 2) != 0) {
            top = -top - height;
        }
        GameCanvas.setBlendColor(alpha << 24 | argb & 0xFFFFFF);
        GameCanvas.fillBlendedRect(g, x + left, y + top, width, height);
    }

    /** Draws frame frame of animation anim of sheet at x, y, kept inside width by height there. */
    static void drawFrame(int sheet, int anim, int frame, int x, int y, int width, int height) {
        javax.microedition.lcdui.Graphics g = GameCanvas.graphics;
        if (g == null || sheet < 0 || sheet >= spriteSheets.length || spriteSheets[sheet] == null) {
            return;
        }
        g.setClip(x, y, width, height);
        spriteSheets[sheet].drawFrame(g, anim, frame, x, y, 0);
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /** A line width pixels thick (0xAARRGGBB as GameCanvas.drawLine takes it). */
    static void drawLine(javax.microedition.lcdui.Graphics g, int x1, int y1, int x2, int y2, int width,
            int argb) {
        // Mostly horizontal lines are thickened up and down, the others left and right.
        boolean flat = Math.abs(x2 - x1) >= Math.abs(y2 - y1);
        for (int i = 0; i < width; i++) {
            // Centres the extra lines: width 3 gives offsets -1, 0, 1, and width 4 gives -2 to 1.
            int offset = i - width / 2;
            if (flat) {
                GameCanvas.drawLine(g, x1, y1 + offset, x2, y2 + offset, argb);
            } else {
                GameCanvas.drawLine(g, x1 + offset, y1, x2 + offset, y2, argb);
            }
        }
    }

    /**
     * Stretches the sprite from x1, y1 to x2, y2 (screen pixels): a line of colour at percent
     * opacity, with a copy of the sprite every spacing pixels along it.
     */
    static void drawSprite(javax.microedition.lcdui.Graphics g, Sprite sprite, int x1, int y1, int x2, int y2,
            int colour, int percent, int spacing) {
        if (g == null) {
            return;
        }
        GameCanvas.drawLine(g, x1, y1, x2, y2, (255 * clamp(percent, 0, 100) / 100) << 24 | colour & 0xFFFFFF);
        int length = distance(x2 - x1, y2 - y1);
        for (int step = 0; spacing > 0 && step <= length; step += spacing) {
            // Math.max(1, length) avoids dividing by 0 for a segment of length 0, which draws one
            // copy at x1, y1.
            sprite.setPosition(x1 + (x2 - x1) * step / Math.max(1, length),
                    y1 + (y2 - y1) * step / Math.max(1, length));
            sprite.draw();
        }
    }

    private static final java.util.Hashtable sheetSprites = new java.util.Hashtable();

    /** One shared sprite per sheet and animation, looping it, for drawings that place it themselves. */
    static Sprite spriteOf(int sheet, int anim) {
        // sheet and anim share one key, so anim must be 0-65535 for keys to stay apart.
        Integer key = new Integer(sheet << 16 | anim);
        Sprite sprite = (Sprite) sheetSprites.get(key);
        if (sprite == null) {
            sprite = new Sprite(spriteSheets[sheet], 0, 0);
            sprite.setAnimation(anim, -1);
            sheetSprites.put(key, sprite);
        }
        return sprite;
    }

    // ---- end of the rest ----

    // ---- The frame: what the canvas's loop runs ----

    /** A new game from the first level; the canvas calls it before its first frame. */
    static void start() {
        newGame();
        // newGame first, so the first level starts with cleared counters.
        startLevel(0);
    }

    /** One frame: the keys, the rules, every object (the player among them), the camera. */
    static void update() {
        updateInput();
        updateRules(GameCanvas.frameTime);
        updateCrosshair();
        LevelMap.tickCooldowns();
        // The player acts after the objects, so a pickup sees the fire press (canSpend) before
        // the player's fire uses it up.
        for (int i = 0; i < objectCount; i++) {
            // The player is left out here and updated after the others.
            if (objects[i] != player) {
                // Objects of type 100 and up get their bounds (updateBounds(0)) before they
                // update.
                if (objects[i].type >= 100) {
                    objects[i].updateBounds(0);
                }
                objects[i].update(false);
            }
        }
        if (player != null) {
            player.update(false);
            player.setSlideAllowed(true); // for its next move; zones inside clear it again
        }
        // Destroyed objects leave the lists only after every update, so the loop's indices stay
        // valid meanwhile.
        if (unitsDirty) {
            refreshUnits();
        }
        updateCamera();
    }

    /** Draws the map, the objects in depth order, the tiles over them, the HUD and the overlay. */
    static void paint(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        // The shake moves the map and the objects; it is undone before the HUD, so the HUD does
        // not shake.
        g.translate(shakeX, shakeY);
        drawLayer(g, 0);
        LevelMap.resetSortCount();
        for (int i = 0; i < objectCount; i++) {
            LevelMap.addSortIndex(i);
        }
        LevelMap.sortByDepth();
        for (int i = 0; i < objectCount; i++) {
            // pendingIds holds the object indices in the order sortByDepth gave.
            objects[LevelMap.pendingIds[i]].paint(g);
        }
        drawLayer(g, 2);
        g.translate(-shakeX, -shakeY);
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        if (player != null) {
            player.drawGrabMeter(g);
            drawHud();
            player.drawWeaponMenu();
        }
        LevelMap.paintWaveInfo(g);
        paintOverlay(g);
    }

    /** Draws the cells of one of Sprite's map layers that the view shows. */
    private static void drawLayer(javax.microedition.lcdui.Graphics g, int layer) {
        // The first cell in view, never below 0. One extra row and column covers cells cut by the
        // far edges: 320 / 20 gives rows top to top + 17.
        int left = Math.max(cameraX / TILE_SIZE, 0);
        int top = Math.max(cameraY / TILE_SIZE, 0);
        for (int row = top; row <= top + SCREEN_H / TILE_SIZE + 1; row++) {
            for (int col = left; col <= left + SCREEN_W / TILE_SIZE + 1; col++) {
                Sprite.drawTile(g, layer, col, row, col * TILE_SIZE - cameraX, row * TILE_SIZE - cameraY);
            }
        }
    }
}
