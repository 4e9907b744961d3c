import java.io.IOException;
import java.io.InputStream;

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

    static int[] loadAnimation(int id) {
        return load(id);
    }

    static int[] loadScript(int id) {
        return load(id);
    }

    static int[] animationFor(int id) {
        return load(id);
    }

    /** The place of script id in /scripts.txt, -1 if it is not there. */
    static int indexOf(int id) {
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
        String text = "";
        InputStream in = Animator.class.getResourceAsStream("/scripts.txt");
        if (in != null) {
            try {
                StringBuffer buffer = new StringBuffer();
                int c;
                while ((c = in.read()) >= 0) {
                    buffer.append((char) c);
                }
                text = buffer.toString();
            } catch (IOException e) {
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        int[][] lines = new int[text.length() / 2 + 1][];
        int count = 0;
        int lineStart = 0;
        while (lineStart < text.length()) {
            int lineEnd = text.indexOf('\n', lineStart);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            int[] numbers = parseNumbers(text.substring(lineStart, lineEnd));
            lineStart = lineEnd + 1;
            if (numbers.length > 0) {
                lines[count++] = numbers;
            }
        }
        ids = new int[count];
        scripts = new int[count][];
        for (int i = 0; i < count; i++) {
            ids[i] = lines[i][0];
            scripts[i] = new int[lines[i].length - 1];
            System.arraycopy(lines[i], 1, scripts[i], 0, scripts[i].length);
        }
    }

    /** The whole numbers of a line up to any '#'. */
    private static int[] parseNumbers(String line) {
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        int[] numbers = new int[line.length() / 2 + 1];
        int count = 0;
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                numbers[count++] = Integer.parseInt(line.substring(start, i));
            }
        }
        int[] result = new int[count];
        System.arraycopy(numbers, 0, result, 0, count);
        return result;
    }

    // ---- Playing one ----

    /** Takes the steps to play; null plays nothing. */
    void setSource(int[] steps) {
        this.steps = steps;
        playing = false;
    }

    void setAnimation(int[] steps) {
        setSource(steps);
    }

    void setScript(int[] steps) {
        setSource(steps);
    }

    /** Takes script number index of /scripts.txt, as indexOf gives it. */
    void select(int index) {
        setSource(scripts[index]);
    }

    /** Plays the steps from the first. */
    void start() {
        step = 0;
        elapsed = 0;
        playing = true;
    }

    void play() {
        start();
    }

    /** Moves time on by ms milliseconds; the script ends when the time of its last step is up. */
    void update(int ms) {
        if (!playing) {
            return;
        }
        elapsed += ms;
        while (steps != null && step < steps.length && elapsed >= steps[step]) {
            elapsed -= steps[step];
            step++;
        }
        if (steps == null || step >= steps.length) {
            playing = false;
        }
    }

    /** True while started and not at its end. */
    boolean isPlaying() {
        return playing;
    }

    boolean isActive() {
        return playing;
    }

    /** True when not playing: at the end of the steps, or never started. */
    boolean isFinished() {
        return !playing;
    }
}
