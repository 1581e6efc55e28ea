package unnamed;

/**
 * Decodes UTF-8 bytes into chars.
 */
public final class Utf8Codec {
    /**
     * Decodes length bytes from offset. It is lenient: a malformed or cut-off sequence becomes
     * U+FFFD and decoding goes on with the next byte. Four-byte sequences give a surrogate pair.
     */
    public static char[] decode(byte[] data, int offset, int length) {
        char[] out = new char[length];
        int count = 0;
        int end = offset + length;
        int i = offset;
        while (i < end) {
            int b = data[i] & 255;
            int extra;
            int code;
            if (b < 0x80) {
                out[count++] = (char) b;
                i++;
                continue;
            } else if (b >= 0xC2 && b <= 0xDF) {
                extra = 1;
                code = b & 0x1F;
            } else if (b >= 0xE0 && b <= 0xEF) {
                extra = 2;
                code = b & 0x0F;
            } else if (b >= 0xF0 && b <= 0xF4) {
                extra = 3;
                code = b & 0x07;
            } else {
                out[count++] = '\uFFFD';
                i++;
                continue;
            }
            int k = 1;
            while (k <= extra && i + k < end && (data[i + k] & 0xC0) == 0x80) {
                code = (code << 6) | (data[i + k] & 0x3F);
                k++;
            }
            // A short sequence, or an overlong, surrogate or out-of-range value, is one bad char.
            if (k <= extra || (extra == 2 && (code < 0x800 || (code >= 0xD800 && code <= 0xDFFF)))
                    || (extra == 3 && (code < 0x10000 || code > 0x10FFFF))) {
                out[count++] = '\uFFFD';
                i += k;
                continue;
            }
            if (code >= 0x10000) {
                code -= 0x10000;
                out[count++] = (char) (0xD800 + (code >> 10));
                out[count++] = (char) (0xDC00 + (code & 0x3FF));
            } else {
                out[count++] = (char) code;
            }
            i += k;
        }
        if (count == length) {
            return out;
        }
        char[] result = new char[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }
}
