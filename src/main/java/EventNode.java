import java.util.Vector;

/**
 * One element of the /eventParameters.xml tree (its attributes in document order and its child
 * elements), and the big-endian byte helpers that EventTracker's RMS records are written with.
 */
final class EventNode {

    /** The child elements, in document order. */
    final Vector children = new Vector();

    private final String[] attributeNames;
    private final String[] attributeValues;

    EventNode(String[] attributeNames, String[] attributeValues) {
        this.attributeNames = attributeNames;
        this.attributeValues = attributeValues;
    }

    /** Returns the names of the element's attributes. */
    String[] names() {
        // Returns the array itself, so changes made by a caller show in this node.
        return attributeNames;
    }

    /** Returns the value of the named attribute, or null when the element has none of that name. */
    String value(String name) {
        for (int i = 0; i < attributeNames.length; i++) {
            // The first attribute with the name wins, and a null name in the array would throw
            // here.
            if (attributeNames[i].equals(name)) {
                return attributeValues[i];
            }
        }
        return null;
    }

    /** Reads the four bytes at offset as a big-endian int. */
    static int readInt(byte[] data, int offset) {
        // & 0xFF stops negative bytes from sign-extending over the higher bytes. The bytes 0x01
        // 0x02 0x03 0x04 read as 0x01020304.
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /** Writes value as four big-endian bytes at offset. */
    static void writeInt(int value, byte[] data, int offset) {
        // Only the low 8 bits of each shift are kept by the cast, so readInt at the same offset
        // gives the value back. offset to offset + 3 must lie inside data.
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /** Returns the length bytes at offset as a string (the platform's default encoding). */
    static String readString(byte[] data, int offset, int length) {
        // The default encoding is used both here and by whatever wrote the bytes, or non-ASCII
        // text will not read back the same.
        return new String(data, offset, length);
    }

    /** Returns a new array holding first followed by second. */
    static byte[] concat(byte[] first, byte[] second) {
        // Neither input is changed; an empty array on either side gives a copy of the other.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
