import java.util.Vector;

/**
 * A timed script that holds up the object running it: a list of steps, each lasting some
 * milliseconds, played one after the other by update(ms). The scripts come from the resource
 * /scripts.txt, one a line: the script id, then the step durations in ms.
 */
final class Animator {

    /** Script ids and their steps, in the order of /scripts.txt; read on first use. */
    private static int[] ids;
    private static int[][] scripts;

    private int[] steps;
    private int step;
    private int elapsed;
    private boolean playing;

    // ---- The scripts ----

    /** The steps of script id, null if there is none. */
    static int[] load(int id) {
        int index = indexOf(id);
        return index < 0 ? null : scripts[index];
    }

    /** The place of script id in /scripts.txt, -1 if it is not there. */
    static int indexOf(int id) {
        // The resource is read once, on the first lookup; ids stays null only until then.
        if (ids == null) {
            readScripts();
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static void readScripts() {
        String text = Util.readResource("/scripts.txt");
        Vector lines = Util.splitLines(text == null ? "" : text);
        ids = new int[lines.size()];
        scripts = new int[lines.size()][];
        for (int i = 0; i < lines.size(); i++) {
            int[] numbers = Util.parseInts((String) lines.elementAt(i));
            // Every line needs at least the id, since numbers[0] is read unchecked; a line holding
            // only the id gives an empty script.
            ids[i] = numbers[0];
            scripts[i] = new int[numbers.length - 1];
            System.arraycopy(numbers, 1, scripts[i], 0, scripts[i].length);
        }
    }

    // ---- Playing one ----

    /** Takes the steps to play; null plays nothing. */
    void setSource(int[] steps) {
        this.steps = steps;
        // Changing the source stops playback; start() is needed to play the new steps.
        playing = false;
    }

    /** Takes script number index of /scripts.txt, as indexOf gives it. */
    void select(int index) {
        // index has to be one that indexOf returned, not -1. Call indexOf or load first, because
        // scripts is only filled by the first of those.
        setSource(scripts[index]);
    }

    /** Plays the steps from the first. */
    void start() {
        step = 0;
        elapsed = 0;
        playing = true;
    }

    /** Moves time on by ms milliseconds; the script ends when the time of its last step is up. */
    void update(int ms) {
        // Does nothing until start(); after the end, or after setSource, further updates change
        // nothing until start() is called again.
        if (!playing) {
            return;
        }
        elapsed += ms;
        // Several short steps can pass in one update, and the time left over carries into the next
        // step. With steps {10, 20} and update(25), step 1 is reached with 15 ms elapsed. A step
        // of 0 ms or less passes as soon as it is reached.
        while (steps != null && step < steps.length && elapsed >= steps[step]) {
            elapsed -= steps[step];
            step++;
        }
        // Null or empty steps end the script on the first update after start().
        if (steps == null || step >= steps.length) {
            playing = false;
        }
    }

    /** True while started and not at its end. */
    boolean isPlaying() {
        return playing;
    }

    /** True when not playing: at the end of the steps, or never started. */
    boolean isFinished() {
        return !playing;
    }
}
