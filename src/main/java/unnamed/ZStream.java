/*
 * Carries the buffers, positions and counters that a caller shares with DeflateState or
 * InflateState during one compression or decompression. The init methods create the matching state
 * object, deflate and inflate delegate to it, and the end methods release it; deflate, inflate or
 * an end method called without a live state returns -2. flushOutput and readInput move bytes
 * between the caller's buffers and the deflate state, updating indexes, available counts and
 * totals together.
 */
package unnamed;

/**
 * Shared state for one deflate or inflate run. The caller sets the buffers and indexes;
 * availableIn and availableOut count the bytes still usable from the current indexes.
 */
public final class ZStream {
    public byte[] inputBuffer;
    public int inputIndex;
    public int availableIn;
    public long totalIn;
    public byte[] outputBuffer;
    public int outputIndex;
    public int availableOut;
    public long totalOut;
    public String message;
    public DeflateState deflateState;
    public InflateState inflateState;

    /**
     * Running checksum over input consumed by readInput, passed through Adler32.update.
     */
    public long checksum;
    public Adler32 checksumHelper = new Adler32();

    public final int initInflate() {
        return this.startInflate(15);
    }

    private int startInflate(int bits) {
        return this.initInflateState(bits, false);
    }

    /**
     * Both init paths in this class pass bits 15 with noWrap false, so the state's init receives
     * 15 unchanged.
     */
    private int initInflateState(int bits, boolean noWrap) {
        this.inflateState = new InflateState();
        return this.inflateState.init(this, noWrap ? -bits : bits);
    }

    public final int inflate(int flush) {
        return this.inflateState == null ? -2 : InflateState.inflate(this, flush);
    }

    public final int endInflate() {
        if (this.inflateState == null) {
            return -2;
        }

        int result = this.inflateState.end(this);
        // Clearing the state makes later inflate or endInflate calls return -2 until initInflate
        // runs again.
        this.inflateState = null;
        return result;
    }

    public final int initDeflate(int level) {
        return this.initDeflateWith(level, 15);
    }

    private int initDeflateWith(int level, int bits) {
        return this.initDeflateState(level, bits, false);
    }

    private int initDeflateState(int level, int bits, boolean noWrap) {
        this.deflateState = new DeflateState();
        return this.deflateState.init(this, level, noWrap ? -bits : bits);
    }

    public final int deflate(int flush) {
        return this.deflateState == null ? -2 : this.deflateState.deflate(this, flush);
    }

    public final int endDeflate() {
        if (this.deflateState == null) {
            return -2;
        }

        int result = this.deflateState.end();
        this.deflateState = null;
        return result;
    }

    /**
     * Moves min(pendingCount, availableOut) bytes from the deflate window to the output. readPos
     * rewinds to 0 once nothing is pending.
     */
    public final void flushOutput() {
        int length;
        if ((length = this.deflateState.pendingCount) > this.availableOut) {
            length = this.availableOut;
        }

        if (length != 0) {
            // The prints only log the sizes when the copy would pass either array's end; the
            // arraycopy still runs.
            if (this.deflateState.buffer.length <= this.deflateState.readPos || this.outputBuffer.length <= this.outputIndex || this.deflateState.buffer.length < this.deflateState.readPos + length || this.outputBuffer.length < this.outputIndex + length) {
                System.out.println("" + this.deflateState.buffer.length + ", " + this.deflateState.readPos + ", " + this.outputBuffer.length + ", " + this.outputIndex + ", " + length);
                System.out.println("avail_out=" + this.availableOut);
            }

            // Example: pendingCount 300 and availableOut 100 copy 100 bytes, leaving 200 pending
            // with readPos advanced by 100.
            System.arraycopy(this.deflateState.buffer, this.deflateState.readPos, this.outputBuffer, this.outputIndex, length);
            this.outputIndex += length;
            this.deflateState.readPos += length;
            this.totalOut += length;
            this.availableOut -= length;
            this.deflateState.pendingCount -= length;
            if (this.deflateState.pendingCount == 0) {
                this.deflateState.readPos = 0;
            }

        }
    }

    /**
     * Copies up to size bytes and returns the count. Example: availableIn 10 and size 4 copy 4,
     * leaving availableIn 6 and inputIndex 4 further on; nothing available returns 0. The checksum
     * test reads deflateState, so this is for use during deflate.
     */
    public final int readInput(byte[] target, int start, int size) {
        int length;
        if ((length = this.availableIn) > size) {
            length = size;
        }

        if (length == 0) {
            return 0;
        } else {
            this.availableIn -= length;
            if (this.deflateState.noChecksum == 0) {
                this.checksum = Adler32.update(this.checksum, this.inputBuffer, this.inputIndex, length);
            }

            System.arraycopy(this.inputBuffer, this.inputIndex, target, start, length);
            this.inputIndex += length;
            this.totalIn += length;
            return length;
        }
    }
}
