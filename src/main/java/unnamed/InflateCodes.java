/*
 * Decodes one compressed block into the circular output window of an InflateBlocks, and can stop
 * when input or window space runs out and resume on a later call. init stores the root
 * literal/length and distance tables and must run before inflate. inflate is a state machine: the
 * mode field records which step to resume. It copies the bit buffer, input position and write
 * position into locals, and writes them back before every return. While at least 258 bytes of
 * window space and 10 input bytes remain, inflate hands the work to inflateFast. Output leaves the
 * window through blocks.flush, and inflate returns what flush returns.
 */
package unnamed;

/**
 * Decodes the literal/length and distance codes of a compressed block.
 */
public final class InflateCodes {
    /**
     * INFLATE_MASK[n] keeps the low n bits, for example INFLATE_MASK[5] = 31.
     */
    private static final int[] INFLATE_MASK = {0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383,
            32767, 65535};

    /**
     * Resume point of inflate: 0 start a code, 1 literal/length lookup, 2 length extra bits, 3
     * distance lookup, 4 distance extra bits, 5 match copy, 6 literal write, 7 end-of-block drain,
     * 8 finished, 9 data error; any other value makes inflate return -2 through flush.
     */
    public int mode;

    /**
     * Match length, set to the table base in mode 1 and raised by the extra bits in mode 2, then
     * counted down to zero as mode 5 copies bytes, so an interrupted copy resumes with the bytes
     * still owed.
     */
    public int len;

    /**
     * Table used by the next lookup in modes 1 and 3; a link entry moves treeIndex into a
     * sub-table of the same array while tree stays unchanged.
     */
    public int[] tree;

    /**
     * Entry index that the next lookup adds its peeked bits to; entry n occupies ints n*3 to n*3+2
     * of tree.
     */
    public int treeIndex = 0;

    /**
     * Number of bits the next lookup peeks: lbits or dbits at a root table, or the op of a link
     * entry inside a sub-table.
     */
    public int need;

    /**
     * Literal byte decoded in mode 1 and stored into the window by mode 6.
     */
    public int lit;

    /**
     * Count of extra bits still to read after a length or distance base, taken from the low four
     * bits of the entry op.
     */
    public int get;

    /**
     * Match distance back from the write position: the table base from mode 3 plus the extra bits
     * added in mode 4.
     */
    public int dist;

    /**
     * Index bits of the root literal/length table; INFLATE_MASK[lbits] of the bit buffer selects a
     * root entry.
     */
    public byte lbits;

    /**
     * Index bits of the root distance table, used the same way as lbits.
     */
    public byte dbits;

    /**
     * Each table entry is three ints: op, number of bits the code uses, and a literal value, a
     * length or distance base, or a sub-table offset.
     */
    public int[] ltree;

    public int ltreeIndex;

    public int[] dtree;

    public int dtreeIndex;

    /**
     * Must run before inflate for each block: mode 0 makes decoding start with a fresh code, and
     * tree is reassigned there.
     */
    public final void init(int bl, int bd, int[] tl, int tlIndex, int[] td, int tdIndex) {
        mode = 0;
        lbits = (byte) bl;
        dbits = (byte) bd;
        ltree = tl;
        ltreeIndex = tlIndex;
        dtree = td;
        dtreeIndex = tdIndex;
        tree = null;
    }

    /**
     * Loops until the block ends, input runs out, the window is full with nothing flushable, or a
     * bad code appears. result is passed to flush when the call has to wait before reading any
     * byte; each byte read sets it to 0.
     */
    public final int inflate(InflateBlocks blocks, ZStream zstream, int result) {
        int inputIndex = zstream.inputIndex;
        int availableIn = zstream.availableIn;
        int bitBuffer = blocks.bitBuffer;
        int bitCount = blocks.bitCount;
        int writeIndex = blocks.writePos;
        // Free bytes writable in one run from writeIndex. If the writer is behind readPos, this is
        // up to one short of readPos; otherwise it is up to the window end. With windowSize 100
        // and readPos 40, writeIndex 10 gives 29 and writeIndex 60 gives 40; the one-byte gap
        // keeps a full window distinct from an empty one.
        int space = writeIndex < blocks.readPos ? blocks.readPos - writeIndex - 1 : blocks.windowSize - writeIndex;
        for (; ; ) {
            switch (mode) {
                case 0:
                    // inflateFast writes and reads without per-byte checks, so it runs only with
                    // room for the longest match and enough input for a full length/distance pair.
                    // The locals are stored into the fields first because inflateFast works from
                    // the fields.
                    if (space >= 258 && availableIn >= 10) {
                        blocks.bitBuffer = bitBuffer;
                        blocks.bitCount = bitCount;
                        zstream.availableIn = availableIn;
                        zstream.totalIn += inputIndex - zstream.inputIndex;
                        zstream.inputIndex = inputIndex;
                        blocks.writePos = writeIndex;
                        result = inflateFast(lbits, dbits, ltree, ltreeIndex, dtree, dtreeIndex, blocks, zstream);
                        inputIndex = zstream.inputIndex;
                        availableIn = zstream.availableIn;
                        bitBuffer = blocks.bitBuffer;
                        bitCount = blocks.bitCount;
                        writeIndex = blocks.writePos;
                        space = writeIndex < blocks.readPos ? blocks.readPos - writeIndex - 1 : blocks.windowSize - writeIndex;
                        // A non-zero fast result is 1 at end of block, which goes to the drain in
                        // mode 7, or -3, which goes to the error mode 9; 0 falls through to the
                        // careful byte-by-byte path.
                        if (result != 0) {
                            mode = result == 1 ? 7 : 9;
                            continue;
                        }
                    }
                    // Below the fast limits, or after the fast path stops with 0, one code is
                    // decoded from the root literal/length table.
                    need = lbits;
                    tree = ltree;
                    treeIndex = ltreeIndex;
                    mode = 1;
                case 1:
                    int litNeed = need;
                    // Each new byte goes above the bits already held, least significant first.
                    // When no input is left, the state is saved and the call returns, so the next
                    // call resumes in this same mode.
                    for (; bitCount < litNeed; bitCount += 8) {
                        if (availableIn != 0) {
                            result = 0;
                            availableIn--;
                            bitBuffer |= (zstream.inputBuffer[inputIndex++] & 0xff) << bitCount;
                        } else {
                            blocks.bitBuffer = bitBuffer;
                            blocks.bitCount = bitCount;
                            zstream.availableIn = availableIn;
                            zstream.totalIn += inputIndex - zstream.inputIndex;
                            zstream.inputIndex = inputIndex;
                            blocks.writePos = writeIndex;
                            return blocks.flush(zstream, result);
                        }
                    }
                    // Entry index is treeIndex plus the low need bits, times three. The op then
                    // picks the case: 0 is a literal, bit 0x10 a length base with op&0xf extra
                    // bits, a missing 0x40 a link to a sub-table needing op more bits, 0x20 end of
                    // block, and anything else is invalid.
                    int litEntry = (treeIndex + (bitBuffer & INFLATE_MASK[litNeed])) * 3;
                    // Drops only the code's own length, which can be shorter than the need bits
                    // peeked, leaving the rest for the next step.
                    bitBuffer >>>= tree[litEntry + 1];
                    bitCount -= tree[litEntry + 1];
                    int litOp = tree[litEntry];
                    if (litOp == 0) {
                        lit = tree[litEntry + 2];
                        mode = 6;
                    } else if ((litOp & 0x10) != 0) {
                        get = litOp & 0xf;
                        len = tree[litEntry + 2];
                        mode = 2;
                    } else if ((litOp & 0x40) == 0) {
                        need = litOp;
                        // Mode stays 1; the next pass indexes from the sub-table start, which is
                        // this entry's index plus its stored offset.
                        treeIndex = litEntry / 3 + tree[litEntry + 2];
                    } else if ((litOp & 0x20) != 0) {
                        mode = 7;
                    } else {
                        mode = 9;
                        zstream.message = "invalid literal/length code";
                        blocks.bitBuffer = bitBuffer;
                        blocks.bitCount = bitCount;
                        zstream.availableIn = availableIn;
                        zstream.totalIn += inputIndex - zstream.inputIndex;
                        zstream.inputIndex = inputIndex;
                        blocks.writePos = writeIndex;
                        return blocks.flush(zstream, -3);
                    }
                    break;
                case 2:
                    int lenBits = get;
                    while (bitCount < lenBits) {
                        if (availableIn != 0) {
                            result = 0;
                            availableIn--;
                            bitBuffer |= (zstream.inputBuffer[inputIndex++] & 0xff) << bitCount;
                            bitCount += 8;
                        } else {
                            blocks.bitBuffer = bitBuffer;
                            blocks.bitCount = bitCount;
                            zstream.availableIn = availableIn;
                            zstream.totalIn += inputIndex - zstream.inputIndex;
                            zstream.inputIndex = inputIndex;
                            blocks.writePos = writeIndex;
                            return blocks.flush(zstream, result);
                        }
                    }
                    // Adds the extra bits to the base: base 10 with two extra bits holding 3 gives
                    // len 13.
                    len += bitBuffer & INFLATE_MASK[lenBits];
                    bitBuffer >>= lenBits;
                    bitCount -= lenBits;
                    // The distance code follows every length, starting from the root distance
                    // table.
                    need = dbits;
                    tree = dtree;
                    treeIndex = dtreeIndex;
                    mode = 3;
                case 3:
                    int distNeed = need;
                    while (bitCount < distNeed) {
                        if (availableIn != 0) {
                            result = 0;
                            availableIn--;
                            bitBuffer |= (zstream.inputBuffer[inputIndex++] & 0xff) << bitCount;
                            bitCount += 8;
                        } else {
                            blocks.bitBuffer = bitBuffer;
                            blocks.bitCount = bitCount;
                            zstream.availableIn = availableIn;
                            zstream.totalIn += inputIndex - zstream.inputIndex;
                            zstream.inputIndex = inputIndex;
                            blocks.writePos = writeIndex;
                            return blocks.flush(zstream, result);
                        }
                    }
                    int distEntry = (treeIndex + (bitBuffer & INFLATE_MASK[distNeed])) * 3;
                    bitBuffer >>= tree[distEntry + 1];
                    bitCount -= tree[distEntry + 1];
                    int distOp = tree[distEntry];
                    // A distance table has no literal or end-of-block entries, so only a base, a
                    // link or an invalid op can occur here.
                    if ((distOp & 0x10) != 0) {
                        get = distOp & 0xf;
                        dist = tree[distEntry + 2];
                        mode = 4;
                    } else if ((distOp & 0x40) == 0) {
                        need = distOp;
                        treeIndex = distEntry / 3 + tree[distEntry + 2];
                    } else {
                        mode = 9;
                        zstream.message = "invalid distance code";
                        blocks.bitBuffer = bitBuffer;
                        blocks.bitCount = bitCount;
                        zstream.availableIn = availableIn;
                        zstream.totalIn += inputIndex - zstream.inputIndex;
                        zstream.inputIndex = inputIndex;
                        blocks.writePos = writeIndex;
                        return blocks.flush(zstream, -3);
                    }
                    break;
                case 4:
                    int distBits = get;
                    while (bitCount < distBits) {
                        if (availableIn != 0) {
                            result = 0;
                            availableIn--;
                            bitBuffer |= (zstream.inputBuffer[inputIndex++] & 0xff) << bitCount;
                            bitCount += 8;
                        } else {
                            blocks.bitBuffer = bitBuffer;
                            blocks.bitCount = bitCount;
                            zstream.availableIn = availableIn;
                            zstream.totalIn += inputIndex - zstream.inputIndex;
                            zstream.inputIndex = inputIndex;
                            blocks.writePos = writeIndex;
                            return blocks.flush(zstream, result);
                        }
                    }
                    dist += bitBuffer & INFLATE_MASK[distBits];
                    bitBuffer >>= distBits;
                    bitCount -= distBits;
                    mode = 5;
                case 5:
                    // The source wraps around the circular window: with windowSize 100, writeIndex
                    // 5 and dist 20, copying starts at index 85.
                    int copyFrom = writeIndex - dist;
                    while (copyFrom < 0) {
                        copyFrom += blocks.windowSize;
                    }
                    while (len != 0) {
                        // When the current run is used up, the writer first wraps to 0 if the
                        // reader has left the window start. Otherwise output is flushed to free
                        // room and the wrap is retried. If there is still no room, the call
                        // returns with len still owed, and copyFrom is recomputed from the
                        // advanced writeIndex on resume.
                        if (space == 0) {
                            if (writeIndex == blocks.windowSize && blocks.readPos != 0) {
                                writeIndex = 0;
                                space = writeIndex < blocks.readPos ? blocks.readPos - writeIndex - 1 : blocks.windowSize - writeIndex;
                            }
                            if (space == 0) {
                                blocks.writePos = writeIndex;
                                result = blocks.flush(zstream, result);
                                writeIndex = blocks.writePos;
                                space = writeIndex < blocks.readPos ? blocks.readPos - writeIndex - 1 : blocks.windowSize - writeIndex;
                                if (writeIndex == blocks.windowSize && blocks.readPos != 0) {
                                    writeIndex = 0;
                                    space = writeIndex < blocks.readPos ? blocks.readPos - writeIndex - 1 : blocks.windowSize - writeIndex;
                                }
                                if (space == 0) {
                                    blocks.bitBuffer = bitBuffer;
                                    blocks.bitCount = bitCount;
                                    zstream.availableIn = availableIn;
                                    zstream.totalIn += inputIndex - zstream.inputIndex;
                                    zstream.inputIndex = inputIndex;
                                    blocks.writePos = writeIndex;
                                    return blocks.flush(zstream, result);
                                }
                            }
                        }
                        // Copies one byte at a time so an overlapping match with dist below len
                        // repeats bytes it has just written; copyFrom also wraps at the window
                        // end.
                        blocks.window[writeIndex++] = blocks.window[copyFrom++];
                        space--;
                        if (copyFrom == blocks.windowSize)
                            copyFrom = 0;
                        len--;
                    }
                    mode = 0;
                    break;

                case 6:
                    // The same room-making steps as the match copy run before the single literal
                    // byte is stored.
                    if (space == 0) {
                        if (writeIndex == blocks.windowSize && blocks.readPos != 0) {
                            writeIndex = 0;
                            space = writeIndex < blocks.readPos ? blocks.readPos - writeIndex - 1 : blocks.windowSize - writeIndex;
                        }
                        if (space == 0) {
                            blocks.writePos = writeIndex;
                            result = blocks.flush(zstream, result);
                            writeIndex = blocks.writePos;
                            space = writeIndex < blocks.readPos ? blocks.readPos - writeIndex - 1 : blocks.windowSize - writeIndex;
                            if (writeIndex == blocks.windowSize && blocks.readPos != 0) {
                                writeIndex = 0;
                                space = writeIndex < blocks.readPos ? blocks.readPos - writeIndex - 1 : blocks.windowSize - writeIndex;
                            }
                            if (space == 0) {
                                blocks.bitBuffer = bitBuffer;
                                blocks.bitCount = bitCount;
                                zstream.availableIn = availableIn;
                                zstream.totalIn += inputIndex - zstream.inputIndex;
                                zstream.inputIndex = inputIndex;
                                blocks.writePos = writeIndex;
                                return blocks.flush(zstream, result);
                            }
                        }
                    }
                    result = 0;
                    blocks.window[writeIndex++] = (byte) lit;
                    space--;
                    mode = 0;
                    break;

                case 7:
                    // The bit buffer can hold a whole byte read past the end-of-block code; that
                    // byte goes back to the input so the next block starts from it.
                    if (bitCount > 7) {
                        bitCount -= 8;
                        availableIn++;
                        inputIndex--;
                    }
                    blocks.writePos = writeIndex;
                    result = blocks.flush(zstream, result);
                    writeIndex = blocks.writePos;
                    // Mode 8 is reached only once everything in the window has been flushed; until
                    // then the call returns and the next call retries the drain.
                    if (blocks.readPos != blocks.writePos) {
                        blocks.bitBuffer = bitBuffer;
                        blocks.bitCount = bitCount;
                        zstream.availableIn = availableIn;
                        zstream.totalIn += inputIndex - zstream.inputIndex;
                        zstream.inputIndex = inputIndex;
                        blocks.writePos = writeIndex;
                        return blocks.flush(zstream, result);
                    }
                    mode = 8;
                case 8:
                    blocks.bitBuffer = bitBuffer;
                    blocks.bitCount = bitCount;
                    zstream.availableIn = availableIn;
                    zstream.totalIn += inputIndex - zstream.inputIndex;
                    zstream.inputIndex = inputIndex;
                    blocks.writePos = writeIndex;
                    // Status 1 reports the end of the block to the caller of inflate.
                    return blocks.flush(zstream, 1);
                case 9:
                    blocks.bitBuffer = bitBuffer;
                    blocks.bitCount = bitCount;
                    zstream.availableIn = availableIn;
                    zstream.totalIn += inputIndex - zstream.inputIndex;
                    zstream.inputIndex = inputIndex;
                    blocks.writePos = writeIndex;
                    return blocks.flush(zstream, -3);
                // An unknown mode value yields status -2.
                default:
                    blocks.bitBuffer = bitBuffer;
                    blocks.bitCount = bitCount;
                    zstream.availableIn = availableIn;
                    zstream.totalIn += inputIndex - zstream.inputIndex;
                    zstream.inputIndex = inputIndex;
                    blocks.writePos = writeIndex;
                    return blocks.flush(zstream, -2);
            }
        }
    }

    /**
     * Decodes literal/length and distance pairs straight into the window, repeating while at least
     * 258 bytes of space and 10 input bytes remain. It returns 0 when it stops for lack of room or
     * input, 1 at end of block, and -3 with zstream.message set on an invalid code. Every exit
     * writes the state back and returns whole unread bytes to the input.
     */
    private static int inflateFast(int bl, int bd, int[] tl, int tlIndex, int[] td, int tdIndex, InflateBlocks blocks, ZStream zstream) {
        int inputIndex = zstream.inputIndex;
        int availableIn = zstream.availableIn;
        int bitBuffer = blocks.bitBuffer;
        int bitCount = blocks.bitCount;
        int writeIndex = blocks.writePos;
        int space = writeIndex < blocks.readPos ? blocks.readPos - writeIndex - 1 : blocks.windowSize - writeIndex;
        int litMask = INFLATE_MASK[bl];
        int distMask = INFLATE_MASK[bd];
        do {
            // enough bits for a literal/length code and its extra bits
            while (bitCount < 20) {
                availableIn--;
                bitBuffer |= (zstream.inputBuffer[inputIndex++] & 0xff) << bitCount;
                bitCount += 8;
            }
            int litIndex = bitBuffer & litMask;
            int[] table = tl;
            int litBase = tlIndex;
            int tableBase = tlIndex;
            int entry = (tableBase + litIndex) * 3;
            int litOp;
            // A zero root op is a plain literal, stored by the else branch without entering the
            // loop.
            if ((litOp = table[entry]) != 0) {
                for (; ; ) {
                    bitBuffer >>= table[entry + 1];
                    bitCount -= table[entry + 1];
                    if ((litOp & 0x10) != 0) {
                        litOp &= 0xf;
                        // Length is the entry base plus op&0xf extra bits, and these bits are
                        // taken before the distance code is read.
                        int copyLength = table[entry + 2] + (bitBuffer & INFLATE_MASK[litOp]);
                        bitBuffer >>= litOp;
                        // Refills to at least 15 bits so a distance lookup has its bits.
                        for (bitCount -= litOp; bitCount < 15; bitCount += 8) {
                            availableIn--;
                            bitBuffer |= (zstream.inputBuffer[inputIndex++] & 0xff) << bitCount;
                        }
                        int distIndex = bitBuffer & distMask;
                        table = td;
                        tableBase = tdIndex;
                        entry = (tdIndex + distIndex) * 3;
                        int distOp = table[entry];
                        for (; ; ) {
                            bitBuffer >>= table[entry + 1];
                            bitCount -= table[entry + 1];
                            if ((distOp & 0x10) != 0) {
                                distOp &= 0xf;
                                // Distance extra bits can exceed what is left after the code, so
                                // the buffer is refilled again before they are taken.
                                for (; bitCount < distOp; bitCount += 8) {
                                    availableIn--;
                                    bitBuffer |= (zstream.inputBuffer[inputIndex++] & 0xff) << bitCount;
                                }
                                int distance = table[entry + 2] + (bitBuffer & INFLATE_MASK[distOp]);
                                bitBuffer >>= distOp;
                                bitCount -= distOp;
                                // space drops by the whole length at once; the copies below need
                                // no per-byte check because space was at least 258 when this pass
                                // began.
                                space -= copyLength;
                                int copyFrom;
                                // When the source lies before writeIndex without wrapping, the
                                // first two bytes are copied at once. A distance of 1 takes
                                // single-byte copies, because the second byte must read the first
                                // one just written.
                                if (writeIndex >= distance) {
                                    copyFrom = writeIndex - distance;
                                    if (writeIndex - copyFrom > 0 && 2 > writeIndex - copyFrom) {
                                        blocks.window[writeIndex++] = blocks.window[copyFrom++];
                                        blocks.window[writeIndex++] = blocks.window[copyFrom++];
                                        copyLength -= 2;
                                    } else {
                                        System.arraycopy(blocks.window, copyFrom, blocks.window, writeIndex, 2);
                                        writeIndex += 2;
                                        copyFrom += 2;
                                        copyLength -= 2;
                                    }
                                } else {
                                    // The source wrapped past the window start, so copyFrom is
                                    // moved back into range. If the match runs past the window
                                    // end, the part up to the end is copied first and copying then
                                    // continues from index 0.
                                    copyFrom = writeIndex - distance;
                                    do {
                                        copyFrom += blocks.windowSize;
                                    } while (copyFrom < 0);
                                    // With windowSize 100, writeIndex 10, distance 15 and
                                    // copyLength 8, copyFrom is 95 and chunk is 5: bytes 95 to 99
                                    // are copied, then 3 more from index 0.
                                    int chunk = blocks.windowSize - copyFrom;
                                    if (copyLength > chunk) {
                                        copyLength -= chunk;
                                        if (writeIndex - copyFrom > 0 && chunk > writeIndex - copyFrom) {
                                            do {
                                                blocks.window[writeIndex++] = blocks.window[copyFrom++];
                                            } while (--chunk != 0);
                                        } else {
                                            System.arraycopy(blocks.window, copyFrom, blocks.window, writeIndex, chunk);
                                            writeIndex += chunk;
                                        }
                                        copyFrom = 0;
                                    }
                                }
                                // One arraycopy suffices when the source is at or after the
                                // destination, or when the gap covers the remaining length.
                                // Otherwise the byte loop repeats the overlapping pattern; for
                                // example, distance 3 with length 7 repeats the last 3 bytes.
                                if (writeIndex - copyFrom <= 0 || copyLength <= writeIndex - copyFrom) {
                                    System.arraycopy(blocks.window, copyFrom, blocks.window, writeIndex, copyLength);
                                    writeIndex += copyLength;
                                    break;
                                }
                                do {
                                    blocks.window[writeIndex++] = blocks.window[copyFrom++];
                                } while (--copyLength != 0);
                                break;
                            }
                            if ((distOp & 0x40) != 0) {
                                zstream.message = "invalid distance code";
                                // Gives back whole unused buffered bytes, at most the bytes taken
                                // this call: bitCount = 19 with 12 taken returns 2 bytes, leaving
                                // bitCount = 3.
                                copyLength = zstream.availableIn - availableIn;
                                copyLength = bitCount >> 3 < copyLength ? bitCount >> 3 : copyLength;
                                availableIn += copyLength;
                                inputIndex -= copyLength;
                                bitCount -= copyLength << 3;
                                blocks.bitBuffer = bitBuffer;
                                blocks.bitCount = bitCount;
                                zstream.availableIn = availableIn;
                                zstream.totalIn += inputIndex - zstream.inputIndex;
                                zstream.inputIndex = inputIndex;
                                blocks.writePos = writeIndex;
                                return -3;
                            }
                            // Link entry: the next index is its offset plus op more bits from the
                            // buffer, counted from the distance table base.
                            distIndex += table[entry + 2];
                            distIndex += bitBuffer & INFLATE_MASK[distOp];
                            entry = (tableBase + distIndex) * 3;
                            distOp = table[entry];
                        }
                        break;
                    }
                    // Bit 0x40 without 0x10 ends decoding: with 0x20 it is end of block and
                    // returns 1, otherwise the code is invalid and returns -3.
                    if ((litOp & 0x40) != 0) {
                        if ((litOp & 0x20) != 0) {
                            // Returns unused whole bytes as in the distance error path, capped by
                            // the bytes this call took.
                            int extraBytes = zstream.availableIn - availableIn;
                            extraBytes = bitCount >> 3 < extraBytes ? bitCount >> 3 : extraBytes;
                            availableIn += extraBytes;
                            inputIndex -= extraBytes;
                            bitCount -= extraBytes << 3;
                            blocks.bitBuffer = bitBuffer;
                            blocks.bitCount = bitCount;
                            zstream.availableIn = availableIn;
                            zstream.totalIn += inputIndex - zstream.inputIndex;
                            zstream.inputIndex = inputIndex;
                            blocks.writePos = writeIndex;
                            return 1;
                        }
                        zstream.message = "invalid literal/length code";
                        int extraBytes = zstream.availableIn - availableIn;
                        extraBytes = bitCount >> 3 < extraBytes ? bitCount >> 3 : extraBytes;
                        availableIn += extraBytes;
                        inputIndex -= extraBytes;
                        bitCount -= extraBytes << 3;
                        blocks.bitBuffer = bitBuffer;
                        blocks.bitCount = bitCount;
                        zstream.availableIn = availableIn;
                        zstream.totalIn += inputIndex - zstream.inputIndex;
                        zstream.inputIndex = inputIndex;
                        blocks.writePos = writeIndex;
                        return -3;
                    }
                    // Link into a literal/length sub-table. A literal found there is stored at
                    // once; any other entry goes back through the op checks above.
                    litIndex += table[entry + 2];
                    litIndex += bitBuffer & INFLATE_MASK[litOp];
                    entry = (litBase + litIndex) * 3;
                    if ((litOp = table[entry]) == 0) {
                        bitBuffer >>= table[entry + 1];
                        bitCount -= table[entry + 1];
                        blocks.window[writeIndex++] = (byte) table[entry + 2];
                        space--;
                        break;
                    }
                }
            } else {
                bitBuffer >>= table[entry + 1];
                bitCount -= table[entry + 1];
                blocks.window[writeIndex++] = (byte) table[entry + 2];
                space--;
            }
        } while (space >= 258 && availableIn >= 10);
        // Whole unread bytes go back to the input here, as at the other exits, so the fields match
        // exactly the bits consumed.
        int extraBytes = zstream.availableIn - availableIn;
        extraBytes = bitCount >> 3 < extraBytes ? bitCount >> 3 : extraBytes;
        availableIn += extraBytes;
        inputIndex -= extraBytes;
        bitCount -= extraBytes << 3;
        blocks.bitBuffer = bitBuffer;
        blocks.bitCount = bitCount;
        zstream.availableIn = availableIn;
        zstream.totalIn += inputIndex - zstream.inputIndex;
        zstream.inputIndex = inputIndex;
        blocks.writePos = writeIndex;
        // 0 sends inflate on to decode the next code byte by byte from mode 0.
        return 0;
    }
}
