package unnamed;

/**
 * The compressor: ZStream's initDeflate, deflate and endDeflate drive it. It
 * writes a valid zlib stream (RFC 1950) made of stored deflate blocks only, so the level is not
 * used. Output collects in buffer and ZStream.flushOutput hands it out; ZStream.readInput takes
 * the input and adds it to the checksum.
 */
public final class DeflateState {
    private static final int BLOCK_SIZE = 4096;

    /**
     * Bytes waiting in buffer from readPos on. noChecksum is nonzero for raw data without the
     * zlib header, trailer and checksum.
     */
    public int pendingCount;
    public byte[] buffer;
    public int readPos;
    public int noChecksum;

    private boolean headerDone;
    private boolean finished;

    /**
     * bits is the window size as a power of two, 8 to 15, negative for raw data. Returns 0, or -2
     * for a bad size.
     */
    public int init(ZStream z, int level, int bits) {
        if (bits < 0) {
            noChecksum = 1;
            bits = -bits;
        }
        if (bits < 8 || bits > 15) {
            return -2;
        }
        z.message = null;
        z.totalIn = 0;
        z.totalOut = 0;
        z.checksum = Adler32.update(0L, null, 0, 0);
        buffer = new byte[2 + 5 + BLOCK_SIZE + 4];
        headerDone = noChecksum != 0;
        return 0;
    }

    /**
     * Takes the input one stored block at a time. flush 4 (finish) ends the stream after the
     * input: a last block and the Adler-32 trailer. Returns 1 once the whole stream has been
     * handed out, 0 after progress, -5 when nothing could be done, -2 after end.
     */
    public int deflate(ZStream z, int flush) {
        if (buffer == null) {
            return -2;
        }
        int result = -5;
        for (; ; ) {
            if (pendingCount != 0) {
                long before = z.totalOut;
                z.flushOutput();
                if (z.totalOut != before) {
                    result = 0;
                }
                if (pendingCount != 0) {
                    return result;
                }
            }
            if (finished) {
                return 1;
            }
            if (z.availableIn == 0 && flush != 4) {
                return result;
            }
            result = 0;
            if (!headerDone) {
                // CMF 0x78: deflate with a 32 KB window; FLG 0x01 makes CMF*256+FLG a multiple of 31.
                buffer[pendingCount++] = 0x78;
                buffer[pendingCount++] = 0x01;
                headerDone = true;
            }
            int n = z.availableIn < BLOCK_SIZE ? z.availableIn : BLOCK_SIZE;
            boolean last = flush == 4 && n == z.availableIn;
            buffer[pendingCount++] = (byte) (last ? 1 : 0);
            buffer[pendingCount++] = (byte) n;
            buffer[pendingCount++] = (byte) (n >> 8);
            buffer[pendingCount++] = (byte) ~n;
            buffer[pendingCount++] = (byte) (~n >> 8);
            pendingCount += z.readInput(buffer, pendingCount, n);
            if (last) {
                if (noChecksum == 0) {
                    for (int shift = 24; shift >= 0; shift -= 8) {
                        buffer[pendingCount++] = (byte) (z.checksum >> shift);
                    }
                }
                finished = true;
            }
        }
    }

    /**
     * Drops the buffer. Returns 0.
     */
    public int end() {
        buffer = null;
        return 0;
    }
}
