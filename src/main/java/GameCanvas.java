import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: runs the game loop on its own thread, keeps the frame timing that every
 * object reads, and hands key presses and releases on.
 */
public class GameCanvas extends Canvas implements Runnable {

    /** Milliseconds a frame aims to take. */
    static final int FRAME_MS = 40;

    /** The graphics of the frame being painted. */
    static Graphics graphics;

    /** Milliseconds that the current frame advances the game by. */
    static int frameTime;
    static int deltaTime;
    static int frameDelta;

    /** Frames run since the start. */
    static int frameCounter;
    static int frameCount;
    static int tickCount;
    static int frameTick;

    private Thread thread;
    private volatile boolean running;
    private long lastTime;

    /** Starts the loop's thread unless it runs already. */
    synchronized void start() {
        if (thread != null) {
            return;
        }
        running = true;
        lastTime = System.currentTimeMillis();
        thread = new Thread(this);
        thread.start();
    }

    /** Stops the loop and waits for its thread to end. */
    void stop() {
        Thread t;
        synchronized (this) {
            running = false;
            t = thread;
            thread = null;
        }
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
            tick((int) (now - lastTime));
            lastTime = now;
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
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
        frameTime = deltaTime = frameDelta = elapsed;
        frameCounter++;
        frameCount++;
        tickCount++;
        frameTick++;
    }

    protected void paint(Graphics g) {
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }
}
