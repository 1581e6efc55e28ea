/*
 * Encodes bytes as Base64 text using the 64-character ALPHABET with '=' padding. encodeTo walks
 * the range in 3-byte groups, turns each 24-bit value into four 6-bit indexes into ALPHABET, then
 * handles a 1- or 2-byte tail; encode runs it over a whole array and returns a String.
 */
package unnamed;

public final class Base64 {
    public static String encode(byte[] data) {
        return encodeTo(data, 0, data.length, null).toString();
    }

    public static StringBuffer encodeTo(byte[] data, int start, int length, StringBuffer buffer) {
        if (buffer == null) {
            buffer = new StringBuffer(data.length * 3 / 2);
        }

        // pos starts a full group only while pos <= lastFullGroup; with length 0 the first check
        // returns an empty result.
        int lastFullGroup = start + length - 3;
        int pos = start;
        int groupsOnLine = 0;

        while(true) {
            if (pos > lastFullGroup) {
                if (pos == start + length - 2) {
                    int bits = (data[pos] & 255) << 16 | (data[pos + 1] & 255) << 8;
                    buffer.append(ALPHABET[bits >> 18 & 63]);
                    buffer.append(ALPHABET[bits >> 12 & 63]);
                    buffer.append(ALPHABET[bits >> 6 & 63]);
                    buffer.append("=");
                } else if (pos == start + length - 1) {
                    int bits = (data[pos] & 255) << 16;
                    buffer.append(ALPHABET[bits >> 18 & 63]);
                    buffer.append(ALPHABET[bits >> 12 & 63]);
                    buffer.append("==");
                }

                return buffer;
            }

            int bits = (data[pos] & 255) << 16 | (data[pos + 1] & 255) << 8 | data[pos + 2] & 255;
            buffer.append(ALPHABET[bits >> 18 & 63]);
            buffer.append(ALPHABET[bits >> 12 & 63]);
            buffer.append(ALPHABET[bits >> 6 & 63]);
            buffer.append(ALPHABET[bits & 63]);
            pos += 3;
            // The test reads the count before the increment, so CRLF follows every 15th group (60
            // characters), even after the final group when the count is a multiple of 15.
            if (groupsOnLine++ >= 14) {
                groupsOnLine = 0;
                buffer.append("\r\n");
            }
        }
    }

    public static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
}
