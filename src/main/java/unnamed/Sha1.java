/*
 * Computes the SHA-1 digest of a string and returns it as 40 lowercase hex characters. padMessage
 * packs the characters big-endian into 32-bit words with the padding bit and bit length, sha1 runs
 * the 80-round compression over each 16-word block, and the helpers supply addition modulo 2^32,
 * rotation, the per-round function and constant, and hex output.
 */
package unnamed;

public final class Sha1 {
    /**
     * Emits all eight nibbles from the most significant, so 255 becomes "000000ff".
     */
    private static String toHex(int value) {
        String hex = "";

        for(int nibble = 7; nibble >= 0; --nibble) {
            hex = hex + hexDigits.charAt((value >> nibble * 4) & 15);
        }

        return hex;
    }

    /**
     * Block count is ((n + 8) >> 6) + 1. For "abc" (n 3) that is one block, with words[0] holding
     * 'a', 'b', 'c' then 0x80 and words[15] holding 24; for n 56 it is two blocks, since the 0x80
     * byte and the length no longer fit in one.
     */
    private static int[] padMessage(String input) {
        int blockCount = input.length() + 8 >> 6;
        ++blockCount;
        int[] words = new int[blockCount * 16];

        for(int i = 0; i < blockCount * 16; ++i) {
            words[i] = 0;
        }

        int pos;
        for(pos = 0; pos < input.length(); ++pos) {
            words[pos >> 2] |= input.charAt(pos) << 24 - pos % 4 * 8;
        }

        words[pos >> 2] |= 128 << 24 - pos % 4 * 8;
        words[blockCount * 16 - 1] = input.length() * 8;
        return words;
    }

    // adds the 16-bit halves separately and carries the low half into the high half
    private static int addMod32(int x, int y) {
        int low = (x & 65535) + (y & 65535);
        int high = (x >> 16) + (y >> 16) + (low >> 16);
        return high << 16 | low & 0xFFFF;
    }

    /**
     * The unsigned shift brings the high bits back in at the bottom without sign extension.
     */
    private static int rotateLeft(int value, int bits) {
        return value << bits | value >>> 32 - bits;
    }

    /**
     * Rounds 0-19 choose, 20-39 and 60-79 take the parity, and 40-59 take the majority of b, c and
     * d.
     */
    private static int sha1RoundFunction(int round, int b, int c, int d) {
        if (round < 20) {
            return b & c | ~b & d;
        } else if (round < 40) {
            return b ^ c ^ d;
        } else {
            return round < 60 ? b & c | b & d | c & d : b ^ c ^ d;
        }
    }

    private static int sha1RoundConstant(int round) {
        if (round < 20) {
            return 1518500249;
        } else if (round < 40) {
            return 1859775393;
        } else {
            return round < 60 ? -1894007588 : -899497514;
        }
    }

    public static String sha1(String input) {
        int[] blocks = padMessage(input);
        int[] schedule = new int[80];
        int a = 1732584193;
        int b = -271733879;
        int c = -1732584194;
        int d = 271733878;
        int e = -1009589776;

        for(int offset = 0; offset < blocks.length; offset += 16) {
            // Saves the chaining values so they can be added back after the 80 rounds of this
            // block.
            int oldA = a;
            int oldB = b;
            int oldC = c;
            int oldD = d;
            int oldE = e;

            for(int round = 0; round < 80; ++round) {
                if (round < 16) {
                    schedule[round] = blocks[offset + round];
                } else {
                    schedule[round] = rotateLeft(schedule[round - 3] ^ schedule[round - 8] ^ schedule[round - 14] ^ schedule[round - 16], 1);
                }

                int temp = addMod32(addMod32(rotateLeft(a, 5), sha1RoundFunction(round, b, c, d)), addMod32(addMod32(e, schedule[round]), sha1RoundConstant(round)));
                e = d;
                d = c;
                c = rotateLeft(b, 30);
                b = a;
                a = temp;
            }

            a = addMod32(a, oldA);
            b = addMod32(b, oldB);
            c = addMod32(c, oldC);
            d = addMod32(d, oldD);
            e = addMod32(e, oldE);
        }

        return toHex(a) + toHex(b) + toHex(c) + toHex(d) + toHex(e);
    }

    public static String hexDigits = "0123456789abcdef";
}
