package unnamed;

/**
 * A buffer wrapper for raw byte arrays, providing fixed-capacity
 * sequential writes and endian-aware integer reads.
 */
public final class ByteBuffer extends ValueHolder {
    private ByteOrder byteOrder = ByteOrder.PUBLIC; // Public = big-endian; Private = little-endian
    public final byte[] data;

    /**
     * Creates a buffer backed by the given byte array.
     */
    private ByteBuffer(byte[] arr) {
        super(arr.length, arr.length, 0, -1);
        data = arr;
    }

    /** Allocates a buffer of the specified capacity. */
    public static ByteBuffer allocate(int capacity) {
        return new ByteBuffer(new byte[capacity]);
    }

    /** Appends a single byte at the current position, then advances the position. */
    public final ByteBuffer writeByte(byte value) {
        data[super.position++] = value;
        return this;
    }

    /** Decodes a 32-bit integer from four consecutive bytes using the current byte order. */
    public final int readInt(int index) {
        return byteOrder == ByteOrder.PRIVATE
            ? (data[index] & 255) + ((data[++index] & 255) << 8) + ((data[++index] & 255) << 16) + ((data[++index] & 255) << 24)
            : (data[index] << 24) + ((data[++index] & 255) << 16) + ((data[++index] & 255) << 8) + (data[++index] & 255);
    }
}
