package unnamed;

/**
 * The RFC 1951 block loop: block headers, stored blocks, the code lengths of dynamic blocks,
 * and InflateCodes for the compressed data, with the sliding window the output passes through.
 * Every step can stop when input or output space runs out and resume on the next call.
 */
public final class InflateBlocks {
    /** Order in which the code-length code lengths are sent (RFC 1951 3.2.7). */
    private static final int[] lengthOrder = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private static int[] fixedLiterals;
    private static int[] fixedDistances;

    /**
     * Bits not yet used, lowest bit first; bitCount of them are valid.
     */
    public int bitBuffer;
    public int bitCount;

    /**
     * The window is circular: output is written at writePos and copied out from readPos by flush.
     * readPos == writePos means nothing is pending.
     */
    public byte[] window;
    public int windowSize;
    public int readPos;
    public int writePos;

    /**
     * State: 0 block header, 1 stored LEN/NLEN, 2 stored copy, 3 dynamic counts, 4 code-length
     * code, 5 literal/length and distance code lengths, 6 compressed data, 7 drain after the last
     * block, 8 done, 9 bad data.
     */
    private int mode;
    private boolean last;
    private boolean check;
    private int left;
    private int index;
    private int literalCount;
    private int lengthCount;
    private int[] lens;
    private int[] lengthTable;
    private InflateCodes codes = new InflateCodes();

    /**
     * check: whether flush adds the output to the Adler-32 checksum in the ZStream.
     */
    public InflateBlocks(int windowSize, boolean check) {
        this.window = new byte[windowSize];
        this.windowSize = windowSize;
        this.check = check;
    }

    /**
     * Returns 1 once the last block is decoded and all its output flushed, 0 after progress, -3
     * on bad data with z.message set, or the caller's result when nothing could be done.
     */
    public final int proc(ZStream z, int result) {
        long startIn = z.totalIn;
        for (; ; ) {
            switch (mode) {
                case 0:
                    if (!fill(z, 3)) {
                        return flush(z, z.totalIn != startIn ? 0 : result);
                    }
                    last = (bitBuffer & 1) != 0;
                    int type = (bitBuffer >>> 1) & 3;
                    drop(3);
                    if (type == 0) {
                        // A stored block starts on a byte boundary.
                        drop(bitCount & 7);
                        mode = 1;
                    } else if (type == 1) {
                        if (fixedLiterals == null) {
                            int[] fixed = new int[288];
                            for (int i = 0; i < 288; i++) {
                                fixed[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
                            }
                            fixedLiterals = InflateTable.build(fixed, 0, 288, 9, InflateTable.LITERALS);
                            for (int i = 0; i < 32; i++) {
                                fixed[i] = 5;
                            }
                            fixedDistances = InflateTable.build(fixed, 0, 32, 5, InflateTable.DISTANCES);
                        }
                        codes.init(9, 5, fixedLiterals, 0, fixedDistances, 0);
                        mode = 6;
                    } else if (type == 2) {
                        mode = 3;
                    } else {
                        return bad(z, "invalid block type");
                    }
                    break;
                case 1:
                    if (!fill(z, 32)) {
                        return flush(z, z.totalIn != startIn ? 0 : result);
                    }
                    left = bitBuffer & 0xffff;
                    if (left != (~bitBuffer >>> 16)) {
                        return bad(z, "invalid stored block lengths");
                    }
                    bitBuffer = 0;
                    bitCount = 0;
                    mode = left != 0 ? 2 : last ? 7 : 0;
                    break;
                case 2:
                    while (left > 0) {
                        if (z.availableIn == 0) {
                            return flush(z, z.totalIn != startIn ? 0 : result);
                        }
                        int space = space();
                        if (space == 0) {
                            result = flush(z, z.totalIn != startIn ? 0 : result);
                            space = space();
                            if (space == 0) {
                                return result;
                            }
                        }
                        int n = left < z.availableIn ? left : z.availableIn;
                        if (n > space) {
                            n = space;
                        }
                        System.arraycopy(z.inputBuffer, z.inputIndex, window, writePos, n);
                        z.inputIndex += n;
                        z.availableIn -= n;
                        z.totalIn += n;
                        writePos += n;
                        left -= n;
                    }
                    mode = last ? 7 : 0;
                    break;
                case 3:
                    if (!fill(z, 14)) {
                        return flush(z, z.totalIn != startIn ? 0 : result);
                    }
                    literalCount = (bitBuffer & 31) + 257;
                    lengthCount = literalCount + ((bitBuffer >>> 5) & 31) + 1;
                    left = ((bitBuffer >>> 10) & 15) + 4;
                    drop(14);
                    if (literalCount > 286 || lengthCount - literalCount > 30) {
                        return bad(z, "too many length or distance symbols");
                    }
                    lens = new int[19];
                    index = 0;
                    mode = 4;
                case 4:
                    while (index < left) {
                        if (!fill(z, 3)) {
                            return flush(z, z.totalIn != startIn ? 0 : result);
                        }
                        lens[lengthOrder[index++]] = bitBuffer & 7;
                        drop(3);
                    }
                    lengthTable = InflateTable.build(lens, 0, 19, 7, InflateTable.LENGTHS);
                    if (lengthTable == null) {
                        return bad(z, "invalid code lengths set");
                    }
                    lens = new int[lengthCount];
                    index = 0;
                    mode = 5;
                case 5:
                    while (index < lengthCount) {
                        // The code and its repeat bits are used only once all are buffered, so
                        // a stop here leaves nothing half used.
                        if (!fill(z, 7)) {
                            return flush(z, z.totalIn != startIn ? 0 : result);
                        }
                        int entry = (bitBuffer & 127) * 3;
                        int bits = lengthTable[entry + 1];
                        int symbol = lengthTable[entry + 2];
                        if (lengthTable[entry] != 0) {
                            return bad(z, "invalid code lengths set");
                        }
                        if (symbol < 16) {
                            drop(bits);
                            lens[index++] = symbol;
                            continue;
                        }
                        int extra = symbol == 16 ? 2 : symbol == 17 ? 3 : 7;
                        if (!fill(z, bits + extra)) {
                            return flush(z, z.totalIn != startIn ? 0 : result);
                        }
                        drop(bits);
                        int repeat = (bitBuffer & ((1 << extra) - 1)) + (symbol == 18 ? 11 : 3);
                        drop(extra);
                        if (index + repeat > lengthCount || (symbol == 16 && index == 0)) {
                            return bad(z, "invalid bit length repeat");
                        }
                        int value = symbol == 16 ? lens[index - 1] : 0;
                        while (repeat-- > 0) {
                            lens[index++] = value;
                        }
                    }
                    if (lens[256] == 0) {
                        return bad(z, "missing end-of-block code");
                    }
                    int[] literals = InflateTable.build(lens, 0, literalCount, 9, InflateTable.LITERALS);
                    int[] distances = InflateTable.build(lens, literalCount, lengthCount - literalCount, 6, InflateTable.DISTANCES);
                    if (literals == null || distances == null) {
                        return bad(z, "invalid literal/lengths or distances set");
                    }
                    codes.init(9, 6, literals, 0, distances, 0);
                    lens = null;
                    lengthTable = null;
                    mode = 6;
                case 6:
                    result = codes.inflate(this, z, z.totalIn != startIn ? 0 : result);
                    if (result != 1) {
                        if (result == -3) {
                            mode = 9;
                        }
                        return result;
                    }
                    result = 0;
                    mode = last ? 7 : 0;
                    break;
                case 7:
                    result = flush(z, z.totalIn != startIn ? 0 : result);
                    if (readPos != writePos) {
                        return result;
                    }
                    mode = 8;
                case 8:
                    return 1;
                case 9:
                    return flush(z, -3);
                default:
                    return flush(z, -2);
            }
        }
    }

    /**
     * Copies pending window bytes to the output, at most z.availableOut, in two stretches when
     * the pending bytes wrap past the window end. A result of -5 becomes 0 once a byte is copied.
     */
    public final int flush(ZStream z, int result) {
        for (int pass = 0; pass < 2; pass++) {
            int n = (readPos <= writePos ? writePos : windowSize) - readPos;
            if (n > z.availableOut) {
                n = z.availableOut;
            }
            if (n != 0) {
                if (result == -5) {
                    result = 0;
                }
                if (check) {
                    z.checksum = Adler32.update(z.checksum, window, readPos, n);
                }
                System.arraycopy(window, readPos, z.outputBuffer, z.outputIndex, n);
                z.outputIndex += n;
                z.availableOut -= n;
                z.totalOut += n;
                readPos += n;
            }
            if (readPos != windowSize) {
                break;
            }
            readPos = 0;
            if (writePos == windowSize) {
                writePos = 0;
            }
        }
        return result;
    }

    /**
     * Writable bytes at writePos, first moving writePos to the window start when it is at the
     * end and the reader has left the start. One byte stays free behind readPos.
     */
    private int space() {
        if (writePos == windowSize && readPos != 0) {
            writePos = 0;
        }
        return writePos < readPos ? readPos - writePos - 1 : windowSize - writePos;
    }

    /**
     * Reads input bytes until bits bits are buffered; false when the input runs out first.
     */
    private boolean fill(ZStream z, int bits) {
        while (bitCount < bits) {
            if (z.availableIn == 0) {
                return false;
            }
            z.availableIn--;
            z.totalIn++;
            bitBuffer |= (z.inputBuffer[z.inputIndex++] & 0xff) << bitCount;
            bitCount += 8;
        }
        return true;
    }

    private void drop(int bits) {
        bitBuffer >>>= bits;
        bitCount -= bits;
    }

    private int bad(ZStream z, String message) {
        mode = 9;
        z.message = message;
        return flush(z, -3);
    }
}
