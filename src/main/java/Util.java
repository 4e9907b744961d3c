import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Small conversions of level data, and the readers of the game's text resources.
 */
final class Util {

    private Util() {
    }

    /** A level record value in whole pixels (a speed, say) as 8.8 fixed point: 3 gives 768. */
    static int pixelsToFixed(short pixels) {
        return GameCanvas.toFixed(pixels);
    }

    /** The resource's bytes as text, or null when it is missing. */
    static String readResource(String name) {
        InputStream in = Util.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            // Stops at -1, the end of the stream; a read into a non-empty buffer never returns 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded with the platform's default encoding.
            return new String(out.toByteArray());
        } catch (IOException e) {
            // A failed read gives null, as a missing resource does; the finally block still closes
            // the stream.
            return null;
        } finally {
            try {
                // A failing close is ignored so it cannot replace the result.
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** The lines of the text without comments, empty lines left out. */
    static Vector splitLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // A '#' anywhere starts a comment, so no value on a line can hold one.
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            // trim() also drops a '\r' before the '\n', so CRLF text splits the same. Empty text
            // gives an empty Vector.
            line = line.trim();
            if (line.length() > 0) {
                lines.addElement(line);
            }
            // Steps past the '\n'; after the last line start passes the length and the loop ends.
            start = end + 1;
        }
        return lines;
    }

    /** The line's first word when it starts with a letter, else null. */
    static String firstWord(String line) {
        // The line must not be empty; splitLines never yields an empty one.
        char c = line.charAt(0);
        // Only the first character is checked: "-5 3" has no first word, but "+5" counts as a
        // word.
        if (c == '-' || (c >= '0' && c <= '9')) {
            return null;
        }
        int end = 0;
        while (end < line.length() && line.charAt(end) > ' ') {
            end++;
        }
        return line.substring(0, end);
    }

    /** The numbers of a line, its first word skipped when it is not a number. */
    static int[] parseInts(String line) {
        String[] words = words(line);
        // Example: "speed 3 -1" and "3 -1" both give {3, -1}.
        int skip = firstWord(line) == null ? 0 : 1;
        int[] values = new int[words.length - skip];
        for (int i = 0; i < values.length; i++) {
            // A word that is not a decimal int throws NumberFormatException.
            values[i] = Integer.parseInt(words[skip + i]);
        }
        return values;
    }

    /** The words of a line, split at white space. */
    static String[] words(String line) {
        // Each word but the last needs a character and a separator, so length / 2 + 1 is room
        // enough: "a b c" has 5 characters and 3 words.
        String[] words = new String[line.length() / 2 + 1];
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
                words[count++] = line.substring(start, i);
            }
        }
        String[] result = new String[count];
        System.arraycopy(words, 0, result, 0, count);
        return result;
    }
}
