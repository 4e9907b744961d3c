import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * A small XML reader for /eventParameters.xml. parse() reads the whole document into a list of
 * start and end tags and checks that they nest; text, comments, declarations and processing
 * instructions are skipped, and entities are not decoded. next() walks the list from the position
 * that rewind() sets back to the first tag.
 */
final class XmlParser {

    static final int END_DOCUMENT = 0;
    static final int START_TAG = 1;
    static final int END_TAG = 2;

    /** The attribute names and values of the start tag that next() returned last. */
    String[] attributeNames;
    String[] attributeValues;

    /** One entry per tag: null for an end tag, else { names, values } of a start tag. */
    private final Vector tags = new Vector();
    private int position;

    /** Reads the document and closes the reader; throws IOException when the tags do not nest. */
    void parse(Reader reader) throws IOException {
        StringBuffer buffer = new StringBuffer();
        int c;
        while ((c = reader.read()) != -1) {
            buffer.append((char) c);
        }
        reader.close();
        String text = buffer.toString();
        Vector open = new Vector();
        int start = text.indexOf('<');
        while (start != -1) {
            int end;
            // Comments end at "-->", not at the first '>', so a '>' inside a comment is passed
            // over.
            if (text.startsWith("<!--", start)) {
                end = text.indexOf("-->", start);
            } else {
                end = text.indexOf('>', start);
            }
            if (end == -1) {
                throw new IOException("Unclosed tag at " + start);
            }
            // end lies after start, so start + 1 is in range.
            char first = text.charAt(start + 1);
            if (first == '/') {
                String name = text.substring(start + 2, end).trim();
                // An end tag must close the innermost open tag; names compare exactly, case
                // included.
                if (open.isEmpty() || !name.equals(open.lastElement())) {
                    throw new IOException("Unexpected </" + name + ">");
                }
                open.removeElementAt(open.size() - 1);
                // A null entry stands for an end tag; next() returns END_TAG for it.
                tags.addElement(null);
            } else if (first != '!' && first != '?') {
                // For a tag like <a/>, the '/' is cut before reading, and a null end entry follows
                // the start entry, so next() sees the same as for <a></a>.
                boolean empty = text.charAt(end - 1) == '/';
                open.addElement(readTag(text.substring(start + 1, empty ? end - 1 : end)));
                if (empty) {
                    open.removeElementAt(open.size() - 1);
                    tags.addElement(null);
                }
            }
            // Text between tags is skipped by jumping to the next '<'.
            start = text.indexOf('<', end);
        }
        if (!open.isEmpty()) {
            throw new IOException("Unclosed <" + open.lastElement() + ">");
        }
        // Starts past the end, so next() returns END_DOCUMENT until rewind() is called.
        position = tags.size();
    }

    /** Goes back to the first tag. */
    void rewind() {
        position = 0;
    }

    /** Moves to the next tag and returns its kind; a start tag's attributes are then at hand. */
    int next() {
        if (position >= tags.size()) {
            return END_DOCUMENT;
        }
        String[][] tag = (String[][]) tags.elementAt(position++);
        if (tag == null) {
            return END_TAG;
        }
        attributeNames = tag[0];
        attributeValues = tag[1];
        return START_TAG;
    }

    /** Adds the start tag whose text between '<' and '>' is given, and returns its name. */
    private String readTag(String tag) throws IOException {
        // A tab or line break counts as a space, so attributes may span lines.
        tag = tag.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        int i = tag.indexOf(' ');
        String name = i == -1 ? tag : tag.substring(0, i);
        Vector names = new Vector();
        Vector values = new Vector();
        while (i != -1) {
            // The name is whatever lies between the last value's closing quote, or the tag name,
            // and this '='.
            int equals = tag.indexOf('=', i);
            if (equals == -1) {
                // Text after the last '=' that holds no '=' of its own, such as a bare word, is
                // dropped.
                break;
            }
            int open = equals + 1;
            while (open < tag.length() && tag.charAt(open) == ' ') {
                open++;
            }
            char quote = open < tag.length() ? tag.charAt(open) : ' ';
            // A value must be quoted with ' or "; the same quote closes it, so the other kind may
            // appear inside.
            int close = quote == '"' || quote == '\'' ? tag.indexOf(quote, open + 1) : -1;
            if (close == -1) {
                throw new IOException("Bad attribute in <" + name + ">");
            }
            names.addElement(tag.substring(i, equals).trim());
            values.addElement(tag.substring(open + 1, close));
            i = close + 1;
        }
        // Names and values are added in pairs, so both arrays have the same length.
        String[][] entry = { new String[names.size()], new String[values.size()] };
        names.copyInto(entry[0]);
        values.copyInto(entry[1]);
        tags.addElement(entry);
        return name;
    }
}
