import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animation playing on a sheet, drawn at a screen position on GameCanvas.graphics. Time moves
 * it on through advance in milliseconds; each frame stays as long as the sheet says.
 * An animation plays a number of times (loops) and is then finished on its last frame; loops below
 * 0 play it for ever. A new sprite shows animation 0 standing still and counts as finished.
 * The statics are the map layers drawn under and over the sprites: tile grids with their tile
 * sheets and scroll positions, which the game sets when it loads a level and moves the camera.
 */
final class Sprite {

    /** The number of map layers. */
    static final int LAYER_COUNT = 4;

    /** The size in pixels of a map tile. */
    static final int TILE_SIZE = 20;

    /** Per layer: the tile sheet, whose cell t draws tile t; tile values below 0 are empty. */
    static TextRenderer[] layerSheets = new TextRenderer[LAYER_COUNT];
    /** Per layer: the tiles row by row, layerColumns[layer] to a row. */
    static short[][] layerTiles = new short[LAYER_COUNT][];
    /**
     * Tile counts per layer; a layer's map is layerColumns * TILE_SIZE pixels wide, so 12 columns
     * make 240.
     */
    static int[] layerColumns = new int[LAYER_COUNT];
    static int[] layerRows = new int[LAYER_COUNT];
    /** Per layer: the map pixel shown at the screen's top left. */
    static int[] scrollX = new int[LAYER_COUNT];
    static int[] scrollY = new int[LAYER_COUNT];
    /** Bit n is set when layer n must be drawn again whole; the game clears the bits it drew. */
    static int redrawLayers;

    /**
     * Kept between calls and made again only when the level differs from shadowLevel.
     */
    private static Image shadow;
    private static int shadowLevel;

    /** Screen position of the anchor. */
    int x;
    int y;
    /** Transform bits: bit 0 mirrors across x, bit 1 across y. */
    int flags;
    /** The facing set by setFacing: 1 mirrors across x on top of flags. */
    int flip;
    /** The depth set by setDepth; its bit 0 mirrors across x like flip, as callers pass the facing. */
    int depth;
    /** The transform bits the last draw used. */
    int transform;
    /** The sheet drawn from. */
    TextRenderer sheet;

    private int animation;
    private int frame;
    private int elapsed;
    private int loops;
    /**
     * True from the start, so advance does nothing until play or setAnimation starts something.
     */
    private boolean finished = true;
    /**
     * Any value of 0 or below draws at the natural size, as draw then passes 100.
     */
    private int scale = -1;
    private int sound = -1;

    Sprite(TextRenderer sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    // ---- Playing ----

    /**
     * Plays animation anim loops times (below 0: for ever). Setting the animation that is already
     * running keeps it where it is and only changes loops; anim -1 shows nothing.
     */
    void setAnimation(int anim, int loops) {
        // Only a running animation is kept as it is; a finished one asked for again starts over
        // from frame 0.
        if (anim == animation && !finished) {
            this.loops = loops;
            return;
        }
        play(anim, loops);
    }

    /** Plays animation anim from its first frame loops times (below 0: for ever). */
    void play(int anim, int loops) {
        animation = anim;
        frame = 0;
        elapsed = 0;
        this.loops = loops;
        // With nothing to show the sprite is finished at once, so advance never asks a missing
        // sheet or empty animation for a frame time.
        finished = anim < 0 || sheet == null || sheet.frameCount(anim) == 0;
    }

    /** Plays animation anim from its first frame for ever. */
    void play(int anim) {
        play(anim, -1);
    }

    /** Draws from another sheet, back to the state of a new sprite. */
    void setSheet(TextRenderer sheet) {
        this.sheet = sheet;
        animation = 0;
        frame = 0;
        elapsed = 0;
        finished = true;
    }

    /**
     * Moves time on by ms milliseconds: frames whose time is up give way to the next, and after the
     * last frame the animation starts again until its loops are used up. It then stays finished on
     * its last frame.
     */
    void advance(int ms) {
        if (finished || ms <= 0) {
            return;
        }
        int count = getFrameCount();
        elapsed += ms;
        int duration;
        // A large ms can pass several frames or loops in one call. The loop ends because parse
        // gives each frame at least 1 ms.
        while (elapsed >= (duration = sheet.getFrameDuration(animation, frame))) {
            elapsed -= duration;
            if (frame + 1 < count) {
                frame++;
            } else if (loops < 0 || --loops > 0) {
                frame = 0;
            } else {
                finished = true;
                // With elapsed back at 0 the last frame stays shown.
                elapsed = 0;
                return;
            }
        }
    }

    /** True once the animation has played all its loops, and for a sprite with none to play. */
    boolean isFinished() {
        return finished;
    }

    /** Shows frame index of the animation, clamped to it, from the start of that frame's time. */
    void setFrame(int index) {
        int count = getFrameCount();
        // An animation without frames gives -1 here, which the next test turns into 0.
        frame = index >= count ? count - 1 : index;
        if (frame < 0) {
            frame = 0;
        }
        elapsed = 0;
    }

    // ---- What is playing ----

    /** The animation id, -1 for none. */
    int getAnimation() {
        return animation;
    }

    /** The frame's index in its animation, -1 when there is no animation. */
    int getFrame() {
        return getFrameCount() == 0 ? -1 : frame;
    }

    /** The number of frames of the animation. */
    int getFrameCount() {
        return sheet == null ? 0 : sheet.frameCount(animation);
    }

    /** The sheet's cell that the frame shows, -1 for none. */
    int getCurrentFrameId() {
        return sheet == null ? -1 : sheet.frameAt(animation, frame);
    }

    TextRenderer getSheet() {
        return sheet;
    }

    /**
     * Returns the frame's anchor offset plus dx, dy, mirrored as the sprite draws, in out (or a new
     * array when out is null); null when there is no frame.
     */
    int[] getAnchor(int[] out, int dx, int dy) {
        if (getFrame() < 0) {
            return null;
        }
        if (out == null) {
            out = new int[2];
        }
        // The same bits that draw uses, so the anchor lands where the frame is drawn.
        int bits = drawBits();
        out[0] = sheet.getOffsetX(animation, frame) + dx;
        out[1] = sheet.getOffsetY(animation, frame) + dy;
        if ((bits & 1) != 0) {
            out[0] = -out[0];
        }
        if ((bits & 2) != 0) {
            out[1] = -out[1];
        }
        return out;
    }

    // ---- Drawing ----

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** 1 faces the other way: the drawing is mirrored across x. */
    void setFacing(int facing) {
        flip = facing;
    }

    void setDepth(int depth) {
        this.depth = depth;
    }

    /** Draws at percent of the natural size; -1 goes back to the natural size. */
    void setScale(int percent) {
        scale = percent;
    }

    /** The sound that goes with the animation, -1 for none. The game plays no sounds yet. */
    void setSound(int sound) {
        this.sound = sound;
    }

    private int drawBits() {
        // Only bit 0 of flip and depth counts, and it toggles flags: flags 1 with flip 1 draws
        // unmirrored. Bit 1 comes from flags alone.
        return flags ^ ((flip | depth) & 1);
    }

    /** Draws the frame at the position on GameCanvas.graphics. */
    void draw() {
        // transform keeps the sprite's own bits; the sheet's mode and flip are applied on top
        // inside drawScaled.
        transform = drawBits();
        if (sheet != null) {
            sheet.drawScaled(GameCanvas.graphics, animation, frame, x, y, transform, scale > 0 ? scale : 100);
        }
    }

    // ---- Map layers ----

    /** Marks layer as to be drawn again whole. */
    static void redrawLayer(int layer) {
        redrawLayers |= 1 << layer;
    }

    /** The map pixel at the screen's left edge on layer. */
    static int getScrollX(int layer) {
        return scrollX[layer];
    }

    static int getScrollY(int layer) {
        return scrollY[layer];
    }

    static int getColumns(int layer) {
        return layerColumns[layer];
    }

    static int getRows(int layer) {
        return layerRows[layer];
    }

    /** Draws the tile at column col, row row of layer with its top left at x, y. */
    static void drawTile(Graphics g, int layer, int col, int row, int x, int y) {
        short[] tiles = layerTiles[layer];
        // A cell outside the grid, or a layer without tiles or sheet, draws nothing instead of
        // failing.
        if (tiles == null || layerSheets[layer] == null || col < 0 || row < 0
                || col >= layerColumns[layer] || row >= layerRows[layer]) {
            return;
        }
        // Row by row: with 12 columns, column 3 of row 2 is entry 27.
        int tile = tiles[row * layerColumns[layer] + col];
        if (tile >= 0) {
            layerSheets[layer].drawCell(g, tile, x, y, 0, 100);
        }
    }

    /**
     * Draws cell of sheet at map pixel x, y of layer, through the layer's scroll. Unless
     * skipTerrain is set, the drawing is kept inside the layer's map.
     */
    static void drawFrame(int layer, TextRenderer sheet, int cell, int x, int y, int flags, boolean skipTerrain) {
        Graphics g = GameCanvas.graphics;
        if (g == null || sheet == null) {
            return;
        }
        // The clip is saved because clipRect only narrows it; it is restored below so later draws
        // are not cut to the map.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (!skipTerrain) {
            // The map starts at screen -scroll: with scroll 40 and 12 columns it covers screen x
            // -40 to 200.
            g.clipRect(-scrollX[layer], -scrollY[layer], layerColumns[layer] * TILE_SIZE, layerRows[layer] * TILE_SIZE);
        }
        sheet.drawCell(g, cell, x - scrollX[layer], y - scrollY[layer], flags, 100);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Darkens the whole 240x320 screen by level eighths. */
    static void drawShadow(Graphics g, int level) {
        if (level <= 0) {
            return;
        }
        if (level > 8) {
            level = 8;
        }
        // A strip of the screen's width is made once per level and drawn down the screen.
        if (shadow == null || shadowLevel != level) {
            int[] pixels = new int[240 * 16];
            // Black with alpha level * 255 / 8: level 4 gives 127, level 8 gives 255, fully
            // opaque.
            int argb = (level * 255 / 8) << 24;
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            shadow = Image.createRGBImage(pixels, 240, 16, true);
            shadowLevel = level;
        }
        for (int top = 0; top < 320; top += 16) {
            g.drawImage(shadow, 0, top, Graphics.TOP | Graphics.LEFT);
        }
    }
}
