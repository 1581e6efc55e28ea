/*
 * Compresses random, repetitive and word-like data with java.util.zip.Deflater and checks that
 * ZStream decodes each frame back byte for byte, then that a damaged header, block type or
 * checksum gives -3 with its own message. Every decode goes through decodeLikePacketReader on one
 * shared ZStream and outBuffer, and the tests read its results from the decoder's counters, its
 * message and outBuffer straight after the call.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

/**
 * The inflater behind ZStream (InflateState, InflateBlocks, InflateTable, InflateCodes) on zlib
 * data from java.util.zip.Deflater, fed the way PacketReader.parsePackets feeds it: one ZStream
 * reused for every frame, one input byte and one output byte per inflate(0) call.
 */
public class ZStreamTest {
    /**
     * Reused for every decode in a test method. outBuffer's 40960 bytes match the loop's output
     * cap, so no frame in these tests may inflate to more.
     */
    private final ZStream decoder = new ZStream();
    private final byte[] outBuffer = new byte[40960];

    /** PacketReader's loop; it stops at a negative status other than -5 instead of spinning. */
    private int decodeLikePacketReader(byte[] msg) {
        decoder.inputBuffer = msg;
        decoder.inputIndex = 0;
        decoder.outputBuffer = outBuffer;
        decoder.outputIndex = 0;
        assertEquals(0, decoder.initInflate());
        int status = 0;
        while (decoder.totalOut < 40960L && decoder.totalIn < msg.length) {
            // One byte of room each way per call makes the inflater stop and resume at every byte
            // boundary, inside headers, code-length tables and the trailer alike.
            decoder.availableOut = (decoder.availableIn = 1);
            if ((status = decoder.inflate(0)) == 1 || (status < 0 && status != -5)) {
                break;
            }
        }
        assertEquals(0, decoder.endInflate());
        return status;
    }

    private static byte[] zlib(byte[] data, int level) {
        Deflater deflater = new Deflater(level);
        deflater.setInput(data);
        deflater.finish();
        // Leaves room for level 0's stored blocks. For example, 40000 bytes give 40000 + 400 + 64
        // = 40464, and an empty input still gets 64 bytes for the header and trailer.
        byte[] buf = new byte[data.length + data.length / 100 + 64];
        int n = 0;
        while (!deflater.finished()) {
            n += deflater.deflate(buf, n, buf.length - n);
        }
        deflater.end();
        return Arrays.copyOf(buf, n);
    }

    /**
     * Kind 0 gives random bytes that barely compress, kind 1 one repeated letter that deflate
     * codes as long matches, and any other kind word-and-number text built to at least size chars,
     * of which the first size bytes are kept.
     */
    private static byte[] sample(Random rnd, int kind, int size) {
        byte[] data = new byte[size];
        if (kind == 0) {
            rnd.nextBytes(data);
        } else if (kind == 1) {
            Arrays.fill(data, (byte) 'a');
        } else {
            String[] words = {"<buddy ", "name=\"", "user", "\" status=\"", "online", "offline", "\"/>\n", "\u00e4\u00f6"};
            StringBuilder text = new StringBuilder();
            while (text.length() < size) {
                text.append(words[rnd.nextInt(words.length)]).append(rnd.nextInt(100));
            }
            System.arraycopy(text.toString().getBytes(), 0, data, 0, size);
        }
        return data;
    }

    @Test
    public void decodesLevels0To9AcrossTheWindowOneByteAtATime() {
        Random rnd = new Random(1);
        // 0 and 1 are the smallest frames, 258 is deflate's longest match, 32767 to 32769 straddle
        // the 32 KB window, and 40000 sits just under the output cap; with levels 0, 3, 6 and 9
        // that makes 96 frames.
        int[] sizes = {0, 1, 258, 1000, 32767, 32768, 32769, 40000};
        for (int level = 0; level <= 9; level += 3) {
            for (int s = 0; s < sizes.length; s++) {
                for (int kind = 0; kind < 3; kind++) {
                    byte[] data = sample(rnd, kind, sizes[s]);
                    byte[] packed = zlib(data, level);
                    String where = "level " + level + " size " + sizes[s] + " kind " + kind;
                    assertEquals(where, 1, decodeLikePacketReader(packed));
                    assertEquals(where, packed.length, decoder.totalIn);
                    assertArrayEquals(where, data, Arrays.copyOf(outBuffer, (int) decoder.totalOut));
                }
            }
        }
    }

    @Test
    public void decodesLevel6And9TextOver32KB() {
        byte[] data = sample(new Random(2), 2, 39000);
        assertEquals(1, decodeLikePacketReader(zlib(data, 6)));
        assertArrayEquals(data, Arrays.copyOf(outBuffer, (int) decoder.totalOut));
        assertEquals(1, decodeLikePacketReader(zlib(data, 9)));
        assertArrayEquals(data, Arrays.copyOf(outBuffer, (int) decoder.totalOut));
    }

    @Test
    public void reportsCorruptStreams() {
        byte[] data = sample(new Random(3), 2, 20000);
        byte[] packed = zlib(data, 6);

        byte[] badTrailer = packed.clone();
        // The last byte is part of the checksum trailer, so every data byte still inflates and
        // only the final check fails.
        badTrailer[badTrailer.length - 1] ^= 1;
        assertEquals(-3, decodeLikePacketReader(badTrailer));
        assertEquals("incorrect data check", decoder.message);
        assertArrayEquals(data, Arrays.copyOf(outBuffer, (int) decoder.totalOut));

        byte[] badType = packed.clone();
        // Byte 2 opens the first block, and OR 6 sets both block-type bits, giving the reserved
        // type 3.
        badType[2] |= 6;
        assertEquals(-3, decodeLikePacketReader(badType));
        assertEquals("invalid block type", decoder.message);

        byte[] badHeader = packed.clone();
        // Flipping the low bit of the second header byte moves the 16-bit header value by one, so
        // it is no longer a multiple of 31.
        badHeader[1] ^= 1;
        assertEquals(-3, decodeLikePacketReader(badHeader));
        assertEquals("incorrect header check", decoder.message);

        // The next frame on the same ZStream decodes again.
        assertEquals(1, decodeLikePacketReader(packed));
        assertArrayEquals(data, Arrays.copyOf(outBuffer, (int) decoder.totalOut));
    }
}
