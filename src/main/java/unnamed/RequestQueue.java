package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Frames outgoing messages the way PacketReader reads them and queues them on the writer.
 */
public final class RequestQueue {

    // PME packet format, as PacketReader reads it:
    // Bytes 0-2: "PMe"
    // Byte 3: content-encoding, always 0 (uncompressed) here
    // Bytes 4-7: big-endian int with the payload size in bytes
    // Byte 8-end: the UTF-8 bytes of the message
    /**
     * The length argument counts chars and is not used; the header carries the UTF-8 byte count.
     * Returns false when there is no writer yet or the writer is closed.
     */
    public static boolean write(String message, int length, OutputQueueWriter writer) {
        if (writer == null) {
            return false;
        }
        byte[] payload;
        try {
            payload = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            payload = message.getBytes();
        }
        int size = payload.length;
        ByteBuffer packet = ByteBuffer.allocate(size + 8);
        packet.writeByte((byte) 80).writeByte((byte) 77).writeByte((byte) 101);
        packet.writeByte((byte) 0);
        packet.writeByte((byte) (size >> 24)).writeByte((byte) (size >> 16));
        packet.writeByte((byte) (size >> 8)).writeByte((byte) size);
        for (int i = 0; i < size; i++) {
            packet.writeByte(payload[i]);
        }
        return writer.enqueue(packet);
    }
}
