package unnamed;

/**
 * The decompressor: ZStream's initInflate, inflate and endInflate drive it, and
 * DeflateState is the compressor. It reads the zlib wrapper of RFC 1950 (two header bytes,
 * then the deflate blocks, then the Adler-32 of the output, most significant byte first) and
 * leaves the blocks to InflateBlocks.
 */
public final class InflateState {
    /**
     * State: 0 header byte CMF, 1 header byte FLG, 2 blocks, 3 Adler-32 trailer, 4 done, 5 bad
     * data.
     */
    private int mode;
    private int windowBits;
    private boolean raw;
    private int method;
    private int trailer;
    private int trailerCount;
    private InflateBlocks blocks;

    /**
     * bits is the window size as a power of two, 8 to 15; negative means raw deflate data with
     * no header, trailer or checksum. Returns 0, or -2 for a bad size. The ZStream counters start
     * again from 0, since one ZStream is reused for many streams.
     */
    public int init(ZStream z, int bits) {
        z.message = null;
        z.totalIn = 0;
        z.totalOut = 0;
        z.checksum = Adler32.update(0L, null, 0, 0);
        raw = bits < 0;
        if (raw) {
            bits = -bits;
        }
        if (bits < 8 || bits > 15) {
            return -2;
        }
        windowBits = bits;
        blocks = new InflateBlocks(1 << bits, !raw);
        mode = raw ? 2 : 0;
        return 0;
    }

    /**
     * Decodes as far as the input and output space allow. Returns 1 at the end of the stream, 0
     * after progress, -5 when nothing could be done, -3 on bad data with z.message set, or -2
     * without init. flush is not used: output is always given out as soon as there is room.
     */
    public static int inflate(ZStream z, int flush) {
        InflateState s = z.inflateState;
        if (s == null || s.blocks == null) {
            return -2;
        }
        int result = -5;
        for (; ; ) {
            switch (s.mode) {
                case 0:
                    if (z.availableIn == 0) {
                        return result;
                    }
                    result = 0;
                    s.method = s.next(z);
                    if ((s.method & 15) != 8) {
                        return s.bad(z, "unknown compression method");
                    }
                    if ((s.method >> 4) + 8 > s.windowBits) {
                        return s.bad(z, "invalid window size");
                    }
                    s.mode = 1;
                case 1:
                    if (z.availableIn == 0) {
                        return result;
                    }
                    result = 0;
                    int flags = s.next(z);
                    if (((s.method << 8) + flags) % 31 != 0) {
                        return s.bad(z, "incorrect header check");
                    }
                    // A preset dictionary is never sent on this link and there is no way to give one.
                    if ((flags & 0x20) != 0) {
                        return s.bad(z, "need dictionary");
                    }
                    s.mode = 2;
                case 2:
                    result = s.blocks.proc(z, result);
                    if (result == -3) {
                        s.mode = 5;
                    }
                    if (result != 1) {
                        return result;
                    }
                    result = 0;
                    if (s.raw) {
                        s.mode = 4;
                        break;
                    }
                    // The trailer starts on a byte boundary; whole bytes still in the bit buffer
                    // come first.
                    s.blocks.bitBuffer >>>= s.blocks.bitCount & 7;
                    s.blocks.bitCount -= s.blocks.bitCount & 7;
                    s.trailer = 0;
                    s.trailerCount = 0;
                    s.mode = 3;
                case 3:
                    while (s.trailerCount < 4) {
                        int c;
                        if (s.blocks.bitCount >= 8) {
                            c = s.blocks.bitBuffer & 0xff;
                            s.blocks.bitBuffer >>>= 8;
                            s.blocks.bitCount -= 8;
                        } else if (z.availableIn == 0) {
                            return result;
                        } else {
                            result = 0;
                            c = s.next(z);
                        }
                        s.trailer = (s.trailer << 8) | c;
                        s.trailerCount++;
                    }
                    if ((s.trailer & 0xffffffffL) != z.checksum) {
                        return s.bad(z, "incorrect data check");
                    }
                    s.mode = 4;
                case 4:
                    return 1;
                case 5:
                    return -3;
                default:
                    return -2;
            }
        }
    }

    /**
     * Drops the window and tables. Returns 0.
     */
    public int end(ZStream z) {
        blocks = null;
        return 0;
    }

    private int next(ZStream z) {
        z.availableIn--;
        z.totalIn++;
        return z.inputBuffer[z.inputIndex++] & 0xff;
    }

    private int bad(ZStream z, String message) {
        mode = 5;
        z.message = message;
        return -3;
    }
}
