import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames and the text drawn with it. A cell is one picture: a rectangle placed relative
 * to the drawing position (its anchor), with hit regions and marker points in the same units. An
 * animation is a list of entries, one per frame: the cell shown, how many milliseconds it stays,
 * and an anchor offset. The art is a blank placeholder: a cell draws as a rectangle filled with the
 * sheet's colour for the current palette. Text is drawn with the phone's font, where "\d" (a
 * backslash and a digit) inside a string switches to colour d of the sheet.
 * The data of all sheets comes from the resource /sheets.txt, which describes its own format.
 */
final class TextRenderer {

    /** How many sheets /sheets.txt holds: ids 0 to SHEET_COUNT - 1. */
    static final int SHEET_COUNT = 57;

    /** The bit of styleFlags that hides every frame of the sheet. */
    static final int HIDDEN = 0x4000;

    /** Sheets loaded so far, by id, so that a sheet is one object however often it is loaded. */
    private static final TextRenderer[] loaded = new TextRenderer[SHEET_COUNT];
    /** The text of /sheets.txt, read once. */
    private static String data;

    /** Style bits; HIDDEN keeps the sheet's frames from being drawn. */
    int styleFlags;

    /** The first entry of each animation; an animation's frame f is entry animationOffsets[a] + f. */
    int[] animationOffsets = new int[0];
    /**
     * Frame counts, one per animation, always the same length as animationOffsets.
     */
    private int[] animationLengths = new int[0];
    /** Four values per entry: cell, milliseconds, anchor x, anchor y. */
    private short[] entries = new short[0];
    /**
     * entries grows by doubling, so its length can pass what is used; entryCount is the number of
     * entries in use.
     */
    private int entryCount;

    /** Four values per cell: x, y, width, height relative to the anchor. */
    private short[] cells = new short[0];
    /**
     * Cells in use; cells, like entries, may be longer than that.
     */
    private int cellCount;
    /** Regions and markers of cell c: from index start[c] to start[c + 1], four values each. */
    private int[] regionStart = new int[1];
    private short[] regions = new short[0];
    private int[] markerStart = new int[1];
    private short[] markers = new short[0];

    /** One colour per palette for the frames and per style for the text. */
    private int[] colours = { 0xffffff };

    private int palette;
    /**
     * -1: each draw keeps its own transform bits.
     */
    private int mode = -1;
    private int flip;
    private int frameOverride = -1;
    private int alpha = 255;
    private boolean blend = true;

    private int colourIndex;
    private int fontStyle = Font.STYLE_PLAIN;
    /**
     * Made on first use and dropped by setStyle, so a style change takes effect on the next text
     * drawn.
     */
    private Font font;

    /** The translucent rectangle drawn last, kept while size and colour stay the same. */
    private Image shade;
    private int shadeWidth;
    private int shadeHeight;
    private int shadeColour;

    /**
     * Returns sheet id, reading it from /sheets.txt the first time. An id that the file does not
     * hold gives an empty sheet, which draws no frames but still draws text.
     */
    static TextRenderer load(int id) {
        if (id < 0 || id >= SHEET_COUNT) {
            // An id outside 0 to SHEET_COUNT - 1 gives null, not an empty sheet.
            return null;
        }
        if (loaded[id] == null) {
            if (data == null) {
                // The file is read once for all sheets; each new sheet parses the whole text again
                // for its own lines.
                data = Util.readResource("/sheets.txt");
            }
            TextRenderer sheet = new TextRenderer();
            sheet.parse(data, id);
            // Cached even when the text has no lines for id, so the empty sheet is also one
            // object.
            loaded[id] = sheet;
        }
        return loaded[id];
    }

    /** Drops the cached image of loaded sheet key; it is made again on its next draw. */
    static void flush(int key) {
        if (key >= 0 && key < SHEET_COUNT && loaded[key] != null) {
            loaded[key].shade = null;
        }
    }

    /** Reads the lines of sheet id from the text of /sheets.txt. */
    void parse(String text, int id) {
        boolean inSheet = false;
        Vector lines = Util.splitLines(text);
        for (int i = 0; i < lines.size(); i++) {
            String[] words = Util.words((String) lines.elementAt(i));
            // A "sheet n" line starts the lines of sheet n, up to the next "sheet" line. Two
            // sections for the same id both add to the sheet.
            if (words[0].equals("sheet")) {
                inSheet = Integer.parseInt(words[1]) == id;
            } else if (inSheet) {
                parseLine(words);
            }
        }
    }

    private void parseLine(String[] words) {
        String key = words[0];
        if (key.equals("colours")) {
            // A later "colours" line replaces the earlier list rather than adding to it.
            colours = new int[words.length - 1];
            for (int i = 1; i < words.length; i++) {
                colours[i - 1] = Integer.parseInt(words[i], 16);
            }
        } else if (key.equals("cell")) {
            cells = grow(cells, cellCount * 4 + 4);
            for (int i = 0; i < 4; i++) {
                cells[cellCount * 4 + i] = (short) Integer.parseInt(words[1 + i]);
            }
            // This cell's regions and markers follow all those of earlier cells, so counting goes
            // on from the totals so far.
            int regionCount = regionStart[cellCount];
            int markerCount = markerStart[cellCount];
            // After the four cell values come groups of five words: "r" or "m" and four numbers.
            // Other tags are skipped, and a last group of fewer than five words is ignored.
            for (int i = 5; i + 4 < words.length; i += 5) {
                if (words[i].equals("r")) {
                    regions = grow(regions, regionCount * 4 + 4);
                    readShorts(words, i + 1, regions, regionCount++ * 4);
                } else if (words[i].equals("m")) {
                    markers = grow(markers, markerCount * 4 + 4);
                    readShorts(words, i + 1, markers, markerCount++ * 4);
                }
            }
            cellCount++;
            // The start arrays get an entry after each cell, so start[c + 1] is always where cell
            // c's list ends.
            regionStart = growInts(regionStart, cellCount + 1);
            regionStart[cellCount] = regionCount;
            markerStart = growInts(markerStart, cellCount + 1);
            markerStart[cellCount] = markerCount;
        } else if (key.equals("anim")) {
            // Ids follow the order of the "anim" lines, counting on from any copies made by
            // "repeat".
            int animation = animationOffsets.length;
            animationOffsets = growInts(animationOffsets, animation + 1);
            animationLengths = growInts(animationLengths, animation + 1);
            animationOffsets[animation] = entryCount;
            // Each word after "anim" is one frame.
            animationLengths[animation] = words.length - 1;
            for (int i = 1; i < words.length; i++) {
                entries = grow(entries, entryCount * 4 + 4);
                // A frame is written as cell:ms:x:y; missing values are 0, so "5:100" is cell 5
                // for 100 ms with anchor 0, 0.
                String[] parts = Util.words(words[i].replace(':', ' '));
                for (int j = 0; j < 4; j++) {
                    entries[entryCount * 4 + j] = j < parts.length ? (short) Integer.parseInt(parts[j]) : 0;
                }
                // A frame lasts at least 1 ms, so that time always moves an animation on.
                if (entries[entryCount * 4 + 1] < 1) {
                    entries[entryCount * 4 + 1] = 1;
                }
                entryCount++;
            }
        } else if (key.equals("repeat")) {
            // The copies share the entries of the last animation.
            int last = animationOffsets.length - 1;
            // count is the total number of animations afterwards: with 3 animations, "repeat 5"
            // adds ids 3 and 4 as copies of 2. A count below the present number drops the
            // animations above it.
            int count = Integer.parseInt(words[1]);
            int oldCount = animationOffsets.length;
            animationOffsets = growInts(animationOffsets, count);
            animationLengths = growInts(animationLengths, count);
            for (int a = oldCount; a < count; a++) {
                animationOffsets[a] = animationOffsets[last];
                animationLengths[a] = animationLengths[last];
            }
        }
    }

    private static void readShorts(String[] words, int from, short[] into, int at) {
        for (int i = 0; i < 4; i++) {
            into[at + i] = (short) Integer.parseInt(words[from + i]);
        }
    }

    /**
     * Doubling keeps line after line from copying the array each time; the result is never shorter
     * than size.
     */
    private static short[] grow(short[] array, int size) {
        if (array.length >= size) {
            return array;
        }
        short[] bigger = new short[Math.max(size, array.length * 2)];
        System.arraycopy(array, 0, bigger, 0, array.length);
        return bigger;
    }

    /** Returns the array with exactly size elements, keeping the first ones. */
    private static int[] growInts(int[] array, int size) {
        // Exact length matters here: animationOffsets.length is the animation count.
        int[] copy = new int[size];
        System.arraycopy(array, 0, copy, 0, Math.min(size, array.length));
        return copy;
    }

    // ---- Animations and cells ----

    /** The number of animations; ids 0 to this minus one. */
    int animationCount() {
        return animationOffsets.length;
    }

    /** The number of frames of animation anim, 0 for an id the sheet does not hold. */
    int frameCount(int anim) {
        if (anim < 0 || anim >= animationLengths.length) {
            return 0;
        }
        return animationLengths[anim];
    }

    /** The entry of frame frame of animation anim, the frame clamped to the animation; -1 if none. */
    private int entryAt(int anim, int frame) {
        int count = frameCount(anim);
        if (count == 0) {
            return -1;
        }
        // Past the end shows the last frame, so a frame index kept from a longer animation still
        // draws.
        if (frame >= count) {
            frame = count - 1;
        }
        if (frame < 0) {
            frame = 0;
        }
        return animationOffsets[anim] + frame;
    }

    /** The cell that frame frame of animation anim shows, -1 if none. */
    int frameAt(int anim, int frame) {
        int entry = entryAt(anim, frame);
        return entry < 0 ? -1 : entries[entry * 4];
    }

    /** How many milliseconds frame frame of animation anim stays; 0 if there is no such frame. */
    int getFrameDuration(int anim, int frame) {
        int entry = entryAt(anim, frame);
        return entry < 0 ? 0 : entries[entry * 4 + 1];
    }

    /** The anchor offset x of an entry (animationOffsets[anim] + frame). */
    int getAnchorX(int entry) {
        return entry < 0 || entry >= entryCount ? 0 : entries[entry * 4 + 2];
    }

    int getAnchorY(int entry) {
        return entry < 0 || entry >= entryCount ? 0 : entries[entry * 4 + 3];
    }

    /** The anchor offset x of frame frame of animation anim. */
    int getOffsetX(int anim, int frame) {
        return getAnchorX(entryAt(anim, frame));
    }

    int getOffsetY(int anim, int frame) {
        return getAnchorY(entryAt(anim, frame));
    }

    private int cellValue(int cell, int index) {
        // A cell outside the sheet reads as 0 for every value.
        return cell < 0 || cell >= cellCount ? 0 : cells[cell * 4 + index];
    }

    /** Left edge of a cell relative to its anchor. */
    int getCellX(int cell) {
        return cellValue(cell, 0);
    }

    int getCellY(int cell) {
        return cellValue(cell, 1);
    }

    int getCellWidth(int cell) {
        return cellValue(cell, 2);
    }

    int getCellHeight(int cell) {
        return cellValue(cell, 3);
    }

    /** The number of hit regions of a cell. */
    int getRegionCount(int cell) {
        return cell < 0 || cell >= cellCount ? 0 : regionStart[cell + 1] - regionStart[cell];
    }

    /**
     * Writes region number region of the frame as x, y, width, height in pixels relative to the
     * position, anchor offset included; bit 0 of mask mirrors it across x and bit 1 across y. A
     * frame without that region leaves out as it is.
     */
    void fillRegion(int anim, int frame, int region, int[] out, int mask) {
        int entry = entryAt(anim, frame);
        if (entry < 0) {
            return;
        }
        int cell = entries[entry * 4];
        if (region < 0 || region >= getRegionCount(cell)) {
            return;
        }
        // Four shorts per region, from the cell's first region on.
        int at = (regionStart[cell] + region) * 4;
        placeRect(out, entry, regions[at], regions[at + 1], regions[at + 2], regions[at + 3], mask);
    }

    /** Writes x, y, width, height of a rectangle of the entry's cell, moved by its anchor and mirrored. */
    private void placeRect(int[] out, int entry, int x, int y, int width, int height, int mask) {
        // The anchor offset is added first, so mirroring flips the rectangle as placed.
        x += entries[entry * 4 + 2];
        y += entries[entry * 4 + 3];
        if ((mask & 1) != 0) {
            // Mirrored about the anchor: x 2, width 5 (2 to 7) becomes -7 to -2.
            x = -x - width;
        }
        if ((mask & 2) != 0) {
            y = -y - height;
        }
        out[0] = x;
        out[1] = y;
        out[2] = width;
        out[3] = height;
    }

    /**
     * Writes the left, top, right and bottom edges of the frame drawn at x, y with transform bits
     * mask (bit 0 mirrors across x, bit 1 across y). A missing frame leaves out as it is.
     */
    void fillBounds(int[] out, int anim, int frame, int x, int y, int mask) {
        int entry = entryAt(anim, frame);
        if (entry < 0) {
            return;
        }
        int cell = entries[entry * 4];
        placeRect(out, entry, getCellX(cell), getCellY(cell), getCellWidth(cell), getCellHeight(cell), mask);
        // placeRect gave width and height; these lines turn them into right and bottom edges: x
        // -7, width 5 at 100 gives 93 to 98.
        out[0] += x;
        out[1] += y;
        out[2] += out[0];
        out[3] += out[1];
    }

    /** The bounds of the first frame of animation anim. */
    void getFrameBounds(int[] out, int anim, int x, int y, int flags) {
        fillBounds(out, anim, 0, x, y, flags);
    }

    /** True if the cell has a marker with this id; an id below 0 asks for any marker. */
    boolean hasMarkers(int cell, int id) {
        if (cell < 0 || cell >= cellCount) {
            return false;
        }
        // Markers are x, y, id, kind: id is value 2.
        for (int m = markerStart[cell]; m < markerStart[cell + 1]; m++) {
            if (id < 0 || markers[m * 4 + 2] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the markers of the frame's cell that are of this kind and have this id (below 0: any
     * id), four values each: x, y, id, kind. out is reused when it has exactly the right length.
     */
    int[] getMarkers(int anim, int frame, int[] out, int kind, int id) {
        int cell = frameAt(anim, frame);
        int first = 0;
        int last = 0;
        if (cell >= 0 && cell < cellCount) {
            first = markerStart[cell];
            last = markerStart[cell + 1];
        }
        // Two passes: the first counts so out can be sized exactly; its length over 4 is the
        // number found, and none gives an empty array, not null.
        int count = 0;
        for (int m = first; m < last; m++) {
            if (markers[m * 4 + 3] == kind && (id < 0 || markers[m * 4 + 2] == id)) {
                count++;
            }
        }
        if (out == null || out.length != count * 4) {
            out = new int[count * 4];
        }
        int n = 0;
        for (int m = first; m < last; m++) {
            if (markers[m * 4 + 3] == kind && (id < 0 || markers[m * 4 + 2] == id)) {
                for (int i = 0; i < 4; i++) {
                    out[n++] = markers[m * 4 + i];
                }
            }
        }
        return out;
    }

    // ---- Drawing state shared by everything drawn from the sheet ----

    /** Selects the colour that frames are filled with; out of range selects palette 0. */
    void setPalette(int palette) {
        this.palette = palette;
    }

    /** Transform bits that every draw uses instead of its own; -1 lets each draw use its own. */
    void setMode(int mode) {
        this.mode = mode;
    }

    /** 1 mirrors every draw from the sheet across x, on top of its own transform. */
    void setFlip(int flip) {
        this.flip = flip;
    }

    /** Makes every draw show this frame of its animation instead of the asked one; -1 undoes it. */
    void setFrame(int frame) {
        frameOverride = frame;
    }

    /** Sets the opacity, 0 to 255, of the sheet's image; the sheet has one image, index 0. */
    void setAlpha(int image, int alpha) {
        if (image == 0) {
            this.alpha = alpha < 0 ? 0 : alpha > 255 ? 255 : alpha;
        }
    }

    /** Sets how image 0 mixes with the screen: 1 (the start) blends by its opacity, 0 draws it opaque. */
    void setBlendMode(int image, int mode) {
        if (image == 0) {
            blend = mode != 0;
        }
    }

    /**
     * Nothing to prepare: a sheet's image is made when it draws (see setActive). A disabled sheet
     * still draws, as the other objects that share it and a frozen unit, which skips enabling, are.
     */
    void setEnabled(boolean enabled) {
    }

    /** An inactive sheet lets its cached image go; it is made again when the sheet draws. */
    void setActive(boolean active) {
        if (!active) {
            shade = null;
        }
    }

    // ---- Drawing frames ----

    /** Draws frame frame of animation anim with its anchor at x, y and transform bits flags. */
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        drawScaled(g, anim, frame, x, y, flags, 100);
    }

    /** Draws the first frame of animation anim. */
    void paintFrame(Graphics g, int anim, int x, int y, int flags) {
        drawFrame(g, anim, 0, x, y, flags);
    }

    /** Draws a frame at percent of its size, scaled about the anchor. */
    void drawScaled(Graphics g, int anim, int frame, int x, int y, int flags, int percent) {
        // The override is also clamped to the animation by entryAt.
        if (frameOverride >= 0) {
            frame = frameOverride;
        }
        int entry = entryAt(anim, frame);
        if (entry < 0) {
            return;
        }
        // The anchor offset mirrors with the same bits the cell will use.
        int bits = transform(flags);
        int dx = entries[entry * 4 + 2];
        int dy = entries[entry * 4 + 3];
        // The anchor offset scales too: dx 10 at 50 percent moves 5.
        x += ((bits & 1) != 0 ? -dx : dx) * percent / 100;
        y += ((bits & 2) != 0 ? -dy : dy) * percent / 100;
        // flags, not bits, goes on: drawCell applies the sheet's mode and flip itself, and passing
        // bits would undo the flip.
        drawCell(g, entries[entry * 4], x, y, flags, percent);
    }

    /** The transform bits a draw asking for flags gets, after the sheet's mode and flip. */
    int transform(int flags) {
        // mode replaces the asked bits whole; flip only toggles bit 0: flags 1 with flip 1 draws
        // unmirrored.
        return (mode >= 0 ? mode : flags) ^ (flip & 1);
    }

    /** Draws a cell with its anchor at x, y, at percent of its size. */
    void drawCell(Graphics g, int cell, int x, int y, int flags, int percent) {
        if (g == null || (styleFlags & HIDDEN) != 0 || cell < 0 || cell >= cellCount) {
            return;
        }
        int bits = transform(flags);
        int left = getCellX(cell);
        int top = getCellY(cell);
        int width = getCellWidth(cell);
        int height = getCellHeight(cell);
        if ((bits & 1) != 0) {
            left = -left - width;
        }
        if ((bits & 2) != 0) {
            top = -top - height;
        }
        // Scaling is about the anchor: a left edge at -10 becomes -5 at 50 percent.
        left = x + left * percent / 100;
        top = y + top * percent / 100;
        width = width * percent / 100;
        height = height * percent / 100;
        // Cells that shrink to nothing or have no size draw nothing; Image.createRGBImage refuses
        // a width or height of 0.
        if (width <= 0 || height <= 0) {
            return;
        }
        // A palette outside the list uses colour 0.
        int colour = colours[palette >= 0 && palette < colours.length ? palette : 0];
        if (alpha >= 255 || !blend) {
            // The caller's colour is put back after the fill.
            int old = g.getColor();
            g.setColor(colour);
            g.fillRect(left, top, width, height);
            g.setColor(old);
        } else if (alpha > 0) {
            // Opacity goes in the top byte over the sheet colour: alpha 128 on 0xff0000 gives
            // 0x80ff0000.
            int argb = (alpha << 24) | colour;
            // One image is kept; it is made again whenever the size or colour differs from the
            // last draw.
            if (shade == null || shadeWidth != width || shadeHeight != height || shadeColour != argb) {
                int[] pixels = new int[width * height];
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = argb;
                }
                shade = Image.createRGBImage(pixels, width, height, true);
                shadeWidth = width;
                shadeHeight = height;
                shadeColour = argb;
            }
            g.drawImage(shade, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- Text ----

    /** Sets the font style: Font.STYLE_PLAIN, or bits of STYLE_BOLD, STYLE_ITALIC, STYLE_UNDERLINED. */
    void setStyle(int style) {
        // Unknown bits are dropped; STYLE_PLAIN is 0, so it passes as no bits.
        style &= Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED;
        if (fontStyle != style) {
            fontStyle = style;
            font = null;
        }
    }

    /** Sets the colour text starts in, an index into the sheet's colours. */
    void setColorIndex(int index) {
        colourIndex = index;
    }

    private Font font() {
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, fontStyle, Font.SIZE_SMALL);
        }
        return font;
    }

    /** The pixel height of one line of text. */
    int lineHeight() {
        return font().getHeight();
    }

    private static boolean isEscape(String text, int i) {
        // A backslash counts as an escape only with a digit after it; any other backslash is drawn
        // as a character.
        return text.charAt(i) == '\\' && i + 1 < text.length()
                && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9';
    }

    /** The width in pixels of text from start to end, colour escapes taking none. */
    int textWidth(String text, int start, int end) {
        Font f = font();
        int width = 0;
        for (int i = start; i < end; i++) {
            if (isEscape(text, i)) {
                // Skips the digit as well.
                i++;
            } else {
                width += f.charWidth(text.charAt(i));
            }
        }
        return width;
    }

    /**
     * Breaks text into lines no wider than width, at spaces where it can and at '\n' always.
     * A height above 0 keeps only the lines that fit in it. Returns the line count at [0], then the
     * start and end index in text of each line.
     */
    short[] wrap(String text, int width, int height) {
        int length = text.length();
        // At least one line is kept, even when height is less than one line.
        int maxLines = height > 0 ? Math.max(1, height / lineHeight()) : Integer.MAX_VALUE;
        // Each line takes at least one character, so there are at most length + 1 lines, each a
        // pair, plus the count. Indices are shorts, so text longer than 32767 characters does not
        // fit.
        short[] lines = new short[2 * length + 3];
        int count = 0;
        int start = 0;
        Font f = font();
        // A do-while, so empty text still gives one line, from 0 to 0.
        do {
            int end = length;
            int next = length;
            int lineWidth = 0;
            int lastSpace = -1;
            for (int i = start; i < length; i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    end = i;
                    next = i + 1;
                    break;
                }
                if (isEscape(text, i)) {
                    i++;
                    continue;
                }
                lineWidth += f.charWidth(c);
                // i > start lets the first character of a line through even when it alone is
                // wider, so every line moves on.
                if (lineWidth > width && i > start) {
                    // A space at the line's start does not count; breaking at a space leaves that
                    // space off both lines.
                    if (lastSpace > start) {
                        end = lastSpace;
                        next = lastSpace + 1;
                    } else {
                        // No space to break at: the character that did not fit starts the next
                        // line.
                        end = i;
                        next = i;
                    }
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
            }
            lines[1 + 2 * count] = (short) start;
            lines[2 + 2 * count] = (short) end;
            count++;
            start = next;
        } while (start < length && count < maxLines);
        lines[0] = (short) count;
        short[] result = new short[1 + 2 * count];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    /**
     * Draws count lines of wrap's result from line first on. anchor takes the Graphics bits:
     * LEFT, HCENTER or RIGHT place each line about x; TOP, VCENTER or BOTTOM place the block of
     * lines about y.
     */
    void drawText(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
        if (first < 0) {
            first = 0;
        }
        // count is cut to the lines there are after first.
        if (count > lines[0] - first) {
            count = lines[0] - first;
        }
        if (count <= 0) {
            return;
        }
        int lineHeight = lineHeight();
        int top = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - count * lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            // VCENTER puts half of the block's height above y.
            top = y - count * lineHeight / 2;
        }
        for (int k = 0; k < count; k++) {
            int start = lines[1 + 2 * (first + k)];
            int end = lines[2 + 2 * (first + k)];
            int width = textWidth(text, start, end);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                // width leaves out escapes, so lines with colour changes still centre on x.
                left = x - width / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x - width;
            }
            drawLine(g, text, start, end, left, top + k * lineHeight);
        }
    }

    /** Draws text on one line, placed about x, y as drawText places a line; a null text draws nothing. */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        // One line over the whole text; a '\n' in it is not broken at.
        drawText(g, text, new short[] { 1, 0, (short) text.length() }, x, y, 0, 1, anchor);
    }

    /** Draws text from start to end with its top left at x, y, switching colour at each escape. */
    private void drawLine(Graphics g, String text, int start, int end, int x, int y) {
        // The colour in force at start is the last escape before it.
        int colour = colourIndex;
        for (int i = 0; i < start; i++) {
            if (isEscape(text, i)) {
                // A backslash and 3 selects colours[3]; an index the list lacks falls back to
                // colour 0 when drawn.
                colour = text.charAt(++i) - '0';
            }
        }
        Font f = font();
        g.setFont(f);
        int runStart = start;
        for (int i = start; i <= end; i++) {
            // Each escape, and the end, draws the run before it in the colour in force.
            if (i == end || isEscape(text, i)) {
                if (i > runStart) {
                    g.setColor(colours[colour >= 0 && colour < colours.length ? colour : 0]);
                    g.drawSubstring(text, runStart, i - runStart, x, y, Graphics.TOP | Graphics.LEFT);
                    // The next run starts where this one's width ends.
                    x += f.substringWidth(text, runStart, i - runStart);
                }
                if (i < end) {
                    colour = text.charAt(++i) - '0';
                    runStart = i + 1;
                }
            }
        }
    }
}
