package unnamed;

/**
 * Builds the Huffman lookup tables that InflateCodes and InflateBlocks read, from the code
 * lengths of RFC 1951 section 3.2.2. Entries are triples (op, bits, value), entry n at n*3. A
 * root of rootBits bits is indexed by the next input bits; a longer code goes through a link
 * entry (op = subtable bits, value = subtable index minus the link's own index) to a subtable.
 * Unused entries get op 0x40, invalid code.
 */
public final class InflateTable {
    /** kind: code-length alphabet, literal/length alphabet, distance alphabet. */
    public static final int LENGTHS = 0;
    public static final int LITERALS = 1;
    public static final int DISTANCES = 2;

    private static final int[] lengthBase = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51,
            59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] lengthExtra = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4,
            4, 5, 5, 5, 5, 0};
    private static final int[] distBase = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513,
            769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] distExtra = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10,
            11, 11, 12, 12, 13, 13};

    /**
     * Returns the table for the count code lengths at lens[start..], or null when the lengths
     * over-subscribe the code (more codes than the bit lengths allow). An incomplete code is
     * accepted; its missing codes decode as invalid.
     */
    public static int[] build(int[] lens, int start, int count, int rootBits, int kind) {
        int[] lengthCount = new int[16];
        for (int i = 0; i < count; i++) {
            lengthCount[lens[start + i]]++;
        }
        lengthCount[0] = 0;
        int left = 1;
        int[] nextCode = new int[16];
        int code = 0;
        for (int len = 1; len <= 15; len++) {
            left = (left << 1) - lengthCount[len];
            if (left < 0) {
                return null;
            }
            code = (code + lengthCount[len - 1]) << 1;
            nextCode[len] = code;
        }

        // Reversed codes (the first code bit is the lowest input bit) and subtable sizes.
        int rootSize = 1 << rootBits;
        int[] reversed = new int[count];
        int[] subBits = new int[rootSize];
        for (int i = 0; i < count; i++) {
            int len = lens[start + i];
            if (len != 0) {
                int c = nextCode[len]++;
                int r = 0;
                for (int j = 0; j < len; j++) {
                    r = (r << 1) | (c & 1);
                    c >>= 1;
                }
                reversed[i] = r;
                if (len > rootBits && len - rootBits > subBits[r & (rootSize - 1)]) {
                    subBits[r & (rootSize - 1)] = len - rootBits;
                }
            }
        }
        int[] subStart = new int[rootSize];
        int size = rootSize;
        for (int i = 0; i < rootSize; i++) {
            if (subBits[i] != 0) {
                subStart[i] = size;
                size += 1 << subBits[i];
            }
        }

        int[] table = new int[size * 3];
        for (int i = 0; i < size; i++) {
            table[i * 3] = 0x40;
        }
        for (int i = 0; i < rootSize; i++) {
            if (subBits[i] != 0) {
                table[i * 3] = subBits[i];
                table[i * 3 + 1] = rootBits;
                table[i * 3 + 2] = subStart[i] - i;
            }
        }
        for (int i = 0; i < count; i++) {
            int len = lens[start + i];
            if (len == 0) {
                continue;
            }
            int op;
            int value;
            if (kind == LENGTHS || (kind == LITERALS && i < 256)) {
                op = 0;
                value = i;
            } else if (kind == LITERALS && i == 256) {
                op = 0x60;
                value = 0;
            } else if (kind == LITERALS && i - 257 < 29) {
                op = 0x10 | lengthExtra[i - 257];
                value = lengthBase[i - 257];
            } else if (kind == DISTANCES && i < 30) {
                op = 0x10 | distExtra[i];
                value = distBase[i];
            } else {
                op = 0x40;
                value = 0;
            }
            int r = reversed[i];
            int base = 0;
            int bits = len;
            int end = rootSize;
            if (len > rootBits) {
                base = subStart[r & (rootSize - 1)];
                bits = len - rootBits;
                end = 1 << subBits[r & (rootSize - 1)];
                r >>>= rootBits;
            }
            for (int j = r; j < end; j += 1 << bits) {
                table[(base + j) * 3] = op;
                table[(base + j) * 3 + 1] = bits;
                table[(base + j) * 3 + 2] = value;
            }
        }
        return table;
    }
}
