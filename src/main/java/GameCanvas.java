import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import java.util.Random;

/**
 * The game's canvas: runs the game loop on its own thread, keeps the frame timing that every
 * object reads, and hands key and pointer events on to Game.
 */
public class GameCanvas extends Canvas implements Runnable {

    /** Milliseconds a frame aims to take. */
    static final int FRAME_MS = 40;

    /** The graphics of the frame being painted. */
    static Graphics graphics;

    /** Milliseconds that the current frame advances the game by. */
    static int frameTime;

    /** Frames run since the start. */
    static int frameCounter;

    /**
     * Null while no loop runs; start and stop both test and set it under this object's lock.
     */
    private Thread thread;
    private volatile boolean running;
    private long lastTime;

    /** The game draws on the whole 240x320 screen. */
    GameCanvas() {
        setFullScreenMode(true);
    }

    /** Starts the loop's thread unless it runs already. */
    synchronized void start() {
        if (thread != null) {
            return;
        }
        // Game.start runs once, before the first loop; a restart after stop keeps the game's
        // state.
        if (Game.player == null) {
            Game.start();
        }
        running = true;
        // Timing restarts here, so the first frame after a pause does not count the time spent
        // paused.
        lastTime = System.currentTimeMillis();
        thread = new Thread(this);
        thread.start();
    }

    /** Stops the loop and waits for its thread to end. */
    void stop() {
        Thread t;
        // Only the fields are changed under the lock; the join below runs outside it, so a start
        // call is not held up while the old thread finishes.
        synchronized (this) {
            running = false;
            t = thread;
            thread = null;
        }
        // A thread that joins itself never returns, so stop called from inside the loop only
        // clears the flag and lets run end.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            // Measured from the start of the previous frame, so it includes that frame's sleep: 15
            // ms of work plus a 25 ms sleep gives 40.
            int elapsed = (int) (now - lastTime);
            // The timing is set before the tracker and Game.update run, so both read this frame's
            // time.
            tick(elapsed);
            if (GameMIDlet.tracker != null) {
                GameMIDlet.tracker.tick(elapsed);
            }
            Game.update();
            lastTime = now;
            repaint();
            // Waits until paint has run, so painting counts against the frame's budget below.
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            // A frame over FRAME_MS does not sleep; the next frame's elapsed is longer instead.
            if (spent < FRAME_MS) {
                try {
                    Thread.sleep(FRAME_MS - spent);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** Advances the frame timing by the milliseconds elapsed since the last frame. */
    static void tick(int elapsed) {
        frameTime = elapsed;
        // From the first tick on, frameStep always equals frameTime.
        frameStep = elapsed;
        frameCounter++;
    }

    protected void paint(Graphics g) {
        // Kept so the static helpers below draw on the frame being painted.
        graphics = g;
        Game.paint(g);
    }

    protected void keyPressed(int keyCode) {
        Game.onKeyDown(keyCode);
    }

    protected void keyReleased(int keyCode) {
        Game.onKeyUp(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        // The last argument to onPointer is 1 for press, 2 for drag and 0 for release.
        Game.onPointer(x, y, 1);
    }

    protected void pointerDragged(int x, int y) {
        Game.onPointer(x, y, 2);
    }

    protected void pointerReleased(int x, int y) {
        Game.onPointer(x, y, 0);
    }

    // Everything below: static helpers that the game objects call. Positions and speeds are 8.8
    // fixed point (256 is one pixel); angles run 0..255 for a full turn, 0 along +x, 64 along +y
    // (down the screen), 128 along -x and 192 up; sin and cos give 256 for one.

    /** Bits after the point in positions and speeds. */
    static final int FIXED_SHIFT = 8;

    /** One in 8.8 fixed point: a pixel, the full value of sin and cos, the end of a curve. */
    static final int ONE = 1 << FIXED_SHIFT;

    /** Milliseconds of this frame, as frameTime, but FRAME_MS before the first frame. */
    static int frameStep = FRAME_MS;

    /** Point from evalCurve. */
    static int curveX;
    static int curveY;

    /**
     * The two points where the line through bounded's centre and point crosses the rectangle
     * edge, as {x, y}: portals[0] has the smaller x, portals[1] the larger.
     */
    static int[][] portals = new int[2][2];

    /** Colour of the helpers' drawing as 0xAARRGGBB; an alpha byte of 0 counts as opaque. */
    static int color;

    /** Colour of fillBlendedRect as 0xAARRGGBB. */
    static int blendColor = 0x80000000;

    /** Blend mode between beginBlend and endBlend, 0 outside; sprite drawing may read it. */
    static int blendMode;

    /** Players by sound id, kept by whoever starts the sounds, so that stopSound can stop them. */
    static Player[] sounds = new Player[32];

    /** True while the canvas is hidden (another screen, a call), from hideNotify to showNotify. */
    private static volatile boolean suspended;

    /** Set by handleTrackedEntity: an entity left the tracked selection since the flag was cleared. */
    static boolean trackingChanged;

    /** sin of 0..64 (a quarter turn), 256 for one. */
    private static final int[] SIN_QUARTER = {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126,
        132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209,
        213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252,
        253, 254, 255, 255, 256, 256, 256
    };

    /** atan(k / 64) for k = 0..64 as an angle (0..32). */
    private static final int[] ATAN = {
        0, 1, 1, 2, 3, 3, 4, 4, 5, 6, 6, 7, 8, 8, 9, 9, 10, 11, 11, 12, 12, 13, 13, 14, 15, 15,
        16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 22, 22, 23, 23, 24, 24, 25, 25, 25, 26,
        26, 27, 27, 27, 28, 28, 29, 29, 29, 30, 30, 30, 31, 31, 31, 32, 32
    };

    private static final Random rng = new Random();

    /**
     * Shared row buffer for fill; it only ever grows.
     */
    private static int[] blendRow = new int[0];

    protected void hideNotify() {
        suspended = true;
    }

    protected void showNotify() {
        suspended = false;
    }

    /** True while the canvas is hidden. */
    static boolean isSuspended() {
        return suspended;
    }

    /** Pixels to fixed point: 10 gives 2560. */
    static int toFixed(int pixels) {
        return pixels << FIXED_SHIFT;
    }

    /** Fixed point to whole pixels, rounding down: 2815 gives 10, -1 gives -1. */
    static int fromFixed(int value) {
        // An arithmetic shift, so negative values round towards minus infinity, not towards zero.
        return value >> FIXED_SHIFT;
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** Length of the vector (dx, dy), rounded down, in the vector's own units. */
    static int distance(int dx, int dy) {
        // Squares are summed in long so that components past 46340 do not overflow.
        long sq = (long) dx * dx + (long) dy * dy;
        long root = 0;
        // Starts at the highest power of four a long holds, then drops to the highest one not
        // above sq.
        long bit = 1L << 62;
        while (bit > sq) {
            bit >>= 2;
        }
        // Finds the root one bit at a time: (3, 4) gives sq 25 and root 5; (1, 1) gives 1.
        while (bit != 0) {
            if (sq >= root + bit) {
                sq -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    /** sin of an angle (any int, taken modulo 256), 256 for one. */
    static int sin(int angle) {
        angle &= 255;
        // The table covers 0..64 inclusive; the other quadrants mirror it: 128 gives 0, 192 gives
        // -256, 255 gives -6.
        if (angle <= 64) {
            return SIN_QUARTER[angle];
        }
        if (angle <= 128) {
            return SIN_QUARTER[128 - angle];
        }
        if (angle <= 192) {
            return -SIN_QUARTER[angle - 128];
        }
        return -SIN_QUARTER[256 - angle];
    }

    /** cos of an angle (any int, taken modulo 256), 256 for one. */
    static int cos(int angle) {
        // cos is sin a quarter turn (64) later.
        return sin(angle + 64);
    }

    /** Angle (0..255) of the vector (dx, dy); 0 for the zero vector. (1, 1) gives 32. */
    static int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // In long, so that the negated value and the *64 below cannot overflow.
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        int a;
        // The ratio of the smaller side to the larger, 0..64 rounded, indexes ATAN; a steeper
        // vector is taken from 64 down.
        if (ay <= ax) {
            a = ATAN[(int) ((ay * 64 + ax / 2) / ax)];
        } else {
            a = 64 - ATAN[(int) ((ax * 64 + ay / 2) / ay)];
        }
        // Mirrors into the quadrant of the signs: (-1, 0) gives 128, (0, -1) gives 192.
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        // A vector just below +x, such as (1000, -1), comes out as 256 and is folded to 0.
        return a & 255;
    }

    /** An angle (taken modulo 256) in whole degrees, 0..358: 64 gives 90. */
    static int angleToDegrees(int angle) {
        return (angle & 255) * 360 >> 8;
    }

    /** Degrees to angle units: 180 gives 128, 90 gives 64. */
    static int degreesToAngle(int degrees) {
        // Truncates and does not wrap: 1 gives 0, 45 gives 32, 720 gives 512.
        return degrees * 256 / 360;
    }

    /**
     * Milliseconds the game advanced by in the frame framesBack frames ago. Only the current
     * frame's time is kept, so this is frameTime whatever framesBack is.
     */
    static int lastDelta(int framesBack) {
        return frameTime;
    }

    /** A random value from 0 towards n, n itself excluded: 0..n-1, or -(|n|-1)..0 for negative n. */
    static int random(int n) {
        // Random.nextInt needs a positive bound, so zero and negative n take their own branches.
        if (n > 0) {
            return rng.nextInt(n);
        }
        if (n < 0) {
            return -rng.nextInt(-n);
        }
        return 0;
    }

    /** A random value from min to max, both included. */
    static int random(int min, int max) {
        // Bounds may come in either order: random(5, 3) gives 3..5.
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }
        return min + rng.nextInt(max - min + 1);
    }

    /** One coordinate of the quadratic Bezier curve from p0 through control p1 to p2 at t of ONE. */
    static int curvePoint(int p0, int p1, int p2, int t) {
        long u = ONE - t;
        // The weights u*u, 2*u*t and t*t sum to ONE*ONE (65536); long keeps positions past 128
        // pixels from overflowing.
        long v = u * u * p0 + 2 * u * t * p1 + (long) t * t * p2;
        // Adds half of ONE*ONE, then drops 16 bits, to round: 0, 256, 512 at t 128 gives 256.
        return (int) ((v + (ONE * ONE / 2)) >> (2 * FIXED_SHIFT));
    }

    /** Point at t (0..ONE) of the curve from (x0, y0) by control (x1, y1) to (x2, y2): curveX, curveY. */
    static void evalCurve(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        curveX = curvePoint(x0, x1, x2, t);
        curveY = curvePoint(y0, y1, y2, t);
    }

    /**
     * Where (px, py) lies against the rectangle left..right, top..bottom: 0 inside, else bits 1
     * (on or left of left), 2 (on or right of right), 4 (on or above top), 8 (on or below
     * bottom). When outside, portals gets the two points where the line through the centre
     * (cx, cy), which must lie inside, and (px, py) meets the edge; at equal x the point on the
     * side of (px, py) goes to portals[1].
     */
    static int bounded(int cx, int cy, int px, int py, int left, int top, int right, int bottom) {
        int code = 0;
        if (px <= left) {
            code |= 1;
        } else if (px >= right) {
            code |= 2;
        }
        if (py <= top) {
            code |= 4;
        } else if (py >= bottom) {
            code |= 8;
        }
        if (code == 0) {
            return 0;
        }
        int dx = px - cx;
        int dy = py - cy;
        // The arrays themselves are swapped below, so callers must read portals[i] anew after each
        // call, not keep an inner array.
        int[] ahead = portals[1];
        int[] behind = portals[0];
        edgePoint(cx, cy, dx, dy, left, top, right, bottom, ahead);
        // The opposite ray from the centre gives the second crossing.
        edgePoint(cx, cy, -dx, -dy, left, top, right, bottom, behind);
        // At equal x there is no swap, so the point on the side of (px, py) stays in portals[1].
        if (behind[0] > ahead[0]) {
            portals[0] = ahead;
            portals[1] = behind;
        }
        return code;
    }

    /** Into out, where the ray from (cx, cy) along (dx, dy) leaves the rectangle. */
    private static void edgePoint(int cx, int cy, int dx, int dy, int left, int top, int right, int bottom,
            int[] out) {
        int edgeX = dx > 0 ? right : left;
        int edgeY = dy > 0 ? bottom : top;
        long spanX = abs(edgeX - cx);
        long spanY = abs(edgeY - cy);
        // Takes the vertical edge when the ray reaches it first, comparing spanX/|dx| with
        // spanY/|dy| by cross-multiplying in long; a corner goes to it too. Centre (0, 0), edges
        // at +-10, direction (2, 1) gives (10, 5).
        if (dy == 0 || (dx != 0 && spanX * abs(dy) <= spanY * abs(dx))) {
            out[0] = edgeX;
            out[1] = cy + (int) ((long) dy * (edgeX - cx) / dx);
        } else {
            out[0] = cx + (int) ((long) dx * (edgeY - cy) / dy);
            out[1] = edgeY;
        }
    }

    /** Sets the helpers' colour (0xAARRGGBB, alpha 0 = opaque) and the frame graphics' colour. */
    static void setColor(int argb) {
        color = argb;
        if (graphics != null) {
            // Graphics takes only 0xRRGGBB; the alpha is kept in color alone.
            graphics.setColor(argb & 0xFFFFFF);
        }
    }

    static void setClip(int x, int y, int width, int height) {
        // Needs graphics set, which it is only once a frame has been painted.
        graphics.setClip(x, y, width, height);
    }

    static void setClipOn(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /** Fills on the frame graphics in the colour of setColor, blended when it has alpha. */
    static void fillRect(int x, int y, int width, int height) {
        fill(graphics, x, y, width, height, color);
    }

    /** Fills on g in the colour of setColor, blended when it has alpha. */
    static void fillRect(Graphics g, int x, int y, int width, int height) {
        fill(g, x, y, width, height, color);
    }

    static void drawRect(int x, int y, int width, int height) {
        // Draws opaque, whatever alpha color holds.
        graphics.setColor(color & 0xFFFFFF);
        graphics.drawRect(x, y, width, height);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        drawLine(graphics, x1, y1, x2, y2, color);
    }

    /** A line in 0xAARRGGBB (alpha 0 = opaque); a see-through colour draws it dotted. */
    static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int argb) {
        int alpha = argb >>> 24;
        int previous = g.getColor();
        g.setColor(argb & 0xFFFFFF);
        if (alpha != 0 && alpha != 255) {
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(x1, y1, x2, y2);
            g.setStrokeStyle(Graphics.SOLID);
        } else {
            g.drawLine(x1, y1, x2, y2);
        }
        // The colour on g is put back as it was before.
        g.setColor(previous);
    }

    /** Colour (0xAARRGGBB) of fillBlendedRect; without an alpha byte it is drawn half through. */
    static void setBlendColor(int argb) {
        // Unlike color, an alpha of 0 here means half through: 0x00FF0000 becomes 0x80FF0000.
        blendColor = (argb >>> 24) == 0 ? (argb | 0x80000000) : argb;
    }

    static void fillBlendedRect(Graphics g, int x, int y, int width, int height) {
        fill(g, x, y, width, height, blendColor);
    }

    /** Starts drawing in blend mode mode until endBlend(mode). */
    static void beginBlend(int mode) {
        blendMode = mode;
    }

    /** Ends blend mode mode; another mode in force stays. */
    static void endBlend(int mode) {
        if (blendMode == mode) {
            blendMode = 0;
        }
    }

    /** Stops the sound with this id if one is kept in sounds. */
    static void stopSound(int id) {
        Player player;
        if (id >= 0 && id < sounds.length && (player = sounds[id]) != null) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
        }
    }

    /** Notes that an entity left the tracked selection (sets trackingChanged). */
    static void handleTrackedEntity() {
        trackingChanged = true;
    }

    /**
     * Fills a rectangle in 0xAARRGGBB: opaque for alpha 0 or 255, else row by row with alpha, kept
     * inside g's clip and the screen (MicroEmulator's drawRGB neither translates nor clips, and
     * throws on rows outside the image, so a clip moved by the screen shake is not enough).
     */
    private static void fill(Graphics g, int x, int y, int width, int height, int argb) {
        int alpha = argb >>> 24;
        if (alpha == 0 || alpha == 255) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, width, height);
            return;
        }
        // Clamped to the clip and the screen: x -10, width 30 on a clip from 0 gives x 0, width
        // 20.
        int right = Math.min(x + width, Math.min(g.getClipX() + g.getClipWidth(), Game.SCREEN_W));
        int bottom = Math.min(y + height, Math.min(g.getClipY() + g.getClipHeight(), Game.SCREEN_H));
        x = Math.max(x, Math.max(g.getClipX(), 0));
        y = Math.max(y, Math.max(g.getClipY(), 0));
        width = right - x;
        height = bottom - y;
        if (width <= 0 || height <= 0) {
            return;
        }
        if (blendRow.length < width) {
            blendRow = new int[width];
        }
        for (int i = 0; i < width; i++) {
            blendRow[i] = argb;
        }
        for (int row = 0; row < height; row++) {
            // One row at a time, so the buffer needs only one row however tall the rectangle is;
            // true makes drawRGB use the alpha.
            g.drawRGB(blendRow, 0, width, x, y + row, width, 1, true);
        }
    }
}
