package unnamed;

/**
 * Computes a SHA‑1 digest returned as a Base64 string.
 * This implementation does not use the Java security libraries.
 */
public final class Sha1Base64 {

    /**
     * Rotates an integer left by {@code bits} positions.
     */
    private static int rotateLeft(int value, int bits) {
        return value << bits | value >>> 32 - bits;
    }

    /**
     * Produces a Base64 encoded SHA‑1 hash.
     *
     * @param text the input string
     * @return the encoded digest
     */
    public static String sha1Base64(String text) {
        // Convert input to raw bytes
        byte[] inputBytes = text.getBytes();

        // Compute padded block size (SHA‑1 requires 512-bit blocks)
        int paddedLength = ((inputBytes.length + 8 >> 6) + 1) * 16;

        // Allocate buffer for the padded message
        int[] block = new int[paddedLength];

        // Pack bytes into 32-bit words (big-endian)
        int idx;
        for (idx = 0; idx < inputBytes.length; ++idx) {
            block[idx >> 2] |= (inputBytes[idx] & 255) << 24 - idx % 4 * 8;
        }

        // Append the '1' bit (0x80)
        block[idx >> 2] |= 128 << 24 - idx % 4 * 8;

        // Store message length in bits at the end
        block[block.length - 1] = inputBytes.length * 8;

        // SHA‑1 working buffer
        int[] w = new int[80];

        // Initial hash constants
        int a = 1732584193;
        int b = -271733879;
        int c = -1732584194;
        int d = 271733878;
        int e = -1009589776;

        // Process each 512-bit block
        for (int offset = 0; offset < block.length; offset += 16) {
            int oldA = a;
            int oldB = b;
            int oldC = c;
            int oldD = d;
            int oldE = e;

            for (int t = 0; t < 80; ++t) {
                w[t] = (t < 16)
                        ? block[offset + t]
                        : rotateLeft(
                            w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16],
                            1
                        );

                int temp = rotateLeft(a, 5) + e + w[t];

                temp += (t < 20)
                        ? 1518500249 + ((b & c) | (~b & d))
                        : (t < 40)
                            ? 1859775393 + (b ^ c ^ d)
                            : (t < 60)
                                ? -1894007588 + ((b & c) | (b & d) | (c & d))
                                : -899497514 + (b ^ c ^ d);

                e = d;
                d = c;
                c = rotateLeft(b, 30);
                b = a;
                a = temp;
            }

            a += oldA;
            b += oldB;
            c += oldC;
            d += oldD;
            e += oldE;
        }

        int[] hash = new int[]{a, b, c, d, e, 0};

        // Standard Base64 alphabet
        byte[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

        byte[] encoded = new byte[28];

        // Encode first 27 6-bit groups
        for (int i = 0; i < 27; ++i) {
            int bitPos = i * 6;
            int wordIdx = bitPos >> 5;
            int bitOffset = bitPos & 31;

            encoded[i] = bitOffset <= 26
                    ? alphabet[hash[wordIdx] >> 26 - bitOffset & 63]
                    : (bitOffset == 28
                        ? alphabet[(hash[wordIdx] & 15) << 2 | hash[wordIdx + 1] >> 30 & 3 & 63]
                        : alphabet[(hash[wordIdx] & 3) << 4 | hash[wordIdx + 1] >> 28 & 15 & 63]);
        }

        // Final padding character
        encoded[27] = 61; // '='

        return new String(encoded);
    }
}
