import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas and runs its loop while the application is active.
 */
public class GameMIDlet extends MIDlet {

    private GameCanvas canvas;

    /** Uploads the tracking messages; null when the descriptor names no tracking config URL. */
    static EventTracker tracker;

    protected void startApp() {
        // The canvas is kept across a pause and its loop is started again below.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        String configUrl = getAppProperty("Tracking-Config-URL");
        // Made once, and only when the descriptor gives a config URL.
        if (tracker == null && configUrl != null) {
            tracker = new EventTracker(this, configUrl, getAppProperty("Tracking-Game-ID"));
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        // Null when the application is destroyed before startApp ran.
        if (canvas != null) {
            canvas.stop();
        }
        if (tracker != null) {
            tracker.flushOnExit();
        }
    }
}
