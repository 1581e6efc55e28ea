/*
 * Checks the chat wire format without the emulator. ResponseParser pulls element values out of
 * server XML and decodes character references. Sha1Base64 is compared with the JDK's SHA-1 and
 * Base64. Frames written through RequestQueue and OutputQueueWriter are checked byte by byte and
 * read back with PacketReader, including two frames in one read and a frame split across reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The chat wire format: server XML through TokenReader and ResponseParser, and client frames from
 * RequestQueue read back the way PacketReader reads server frames.
 */
public class ChatProtocolTest {

    /**
     * Parses at once, with null as the second constructor argument, so each test only reads values
     * back.
     */
    private static ResponseParser parse(String xml) {
        ResponseParser parser = new ResponseParser(xml, null);
        parser.parse();
        return parser;
    }

    @Test
    public void parsesServerMessages() {
        ResponseParser p = parse("<message><type>request</type><command>loginChallenge</command>"
                + "<requestId>R7</requestId><challenge>CHAL123</challenge></message>");
        assertEquals("loginChallenge", p.getValue("command"));
        assertEquals("CHAL123", p.getValue("challenge"));
        assertEquals("R7", p.getValue("requestId"));
        // a missing key reads back as the blank default
        assertEquals(" ", p.getValue("reason"));

        // Newlines between elements make no difference, and named, decimal and hexadecimal
        // character references decode to the characters in the expected string.
        p = parse("<message>\n<type>notice</type>\n<command>instantMessage</command>\n"
                + "<requestor>alice</requestor>\n<network>pelravik</network>\n"
                + "<instantMessage>a &lt;b&gt; &amp; &#233;&#x263A;</instantMessage>\n</message>\n");
        assertEquals("alice", p.getValue("requestor"));
        assertEquals("a <b> & \u00e9\u263a", p.getValue("instantMessage"));
    }

    @Test
    public void loginHashOfNonAsciiTextIsSha1() throws Exception {
        String text = "gr\u00fc\u00df";
        // The expected value hashes the text's bytes in the JVM's default charset, so the check
        // holds only while Sha1Base64 digests the non-ASCII characters the same way.
        byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes());
        assertEquals(java.util.Base64.getEncoder().encodeToString(digest), Sha1Base64.sha1Base64(text));
    }

    @Test
    public void framesReadBackThroughPacketReader() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputQueueWriter writer = new OutputQueueWriter(out, null);
        String logout = LogoutMessage.buildLogoutMessage();
        String im = MessageXmlBuilder.buildInstantMessage("alice", "bob", "gr\u00fc\u00dfe \u263a", "pelravik");
        // With a null writer write reports false and with a writer true; the two writeNext calls
        // then put both frames on the stream in order.
        assertFalse(RequestQueue.write(logout, logout.length(), null));
        assertTrue(RequestQueue.write(logout, logout.length(), writer));
        assertTrue(RequestQueue.write(im, im.length(), writer));
        writer.writeNext();
        writer.writeNext();

        byte[] bytes = out.toByteArray();
        // Each frame starts with P, M, e and a flag byte of 0, which ChatUser.read takes as an
        // uncompressed payload, then a four-byte big-endian length.
        assertEquals('P', bytes[0]);
        assertEquals('M', bytes[1]);
        assertEquals('e', bytes[2]);
        assertEquals(0, bytes[3]);
        // Only the length's low byte is compared, which equals the whole length while the logout
        // message is shorter than 128 characters.
        assertEquals(logout.length(), bytes[7]);

        PacketReader reader = new PacketReader(new ByteArrayInputStream(bytes), null);
        reader.autoClear = false;
        assertTrue(reader.readAvailable());
        assertEquals(logout, reader.pollMessage());
        assertEquals(im, reader.pollMessage());
        assertNull(reader.pollMessage());
    }

    /** The frames of these messages, as the app's writer puts them on the wire. */
    private static byte[] frames(String... messages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputQueueWriter writer = new OutputQueueWriter(out, null);
        for (String m : messages) {
            RequestQueue.write(m, m.length(), writer);
            writer.writeNext();
        }
        return out.toByteArray();
    }

    @Test
    public void twoFramesReadAtOnceBothQueued() {
        String first = EchoMessage.buildEchoResponse();
        String second = MessageXmlBuilder.buildInstantMessage("bob", "alice", "hello", "pelravik");
        PacketReader reader = new PacketReader(new ByteArrayInputStream(frames(first, second)), null);
        // A single read over a stream holding both frames has to queue both messages, not only the
        // first.
        assertTrue(reader.readAvailable());
        assertEquals(first, reader.pollMessage());
        assertEquals(second, reader.pollMessage());
    }

    /** A frame arrives in two parts, and its end comes together with the next frame. */
    @Test
    public void frameInPartsThenNextFrameBothQueued() throws Exception {
        String first = MessageXmlBuilder.buildInstantMessage("bob", "alice", "a longer message, sent in parts", "pelravik");
        String second = MessageXmlBuilder.buildInstantMessage("bob", "alice", "the next one", "pelravik");
        final byte[] bytes = frames(first, second);
        // arrived caps what the stream gives: read returns -1 and available counts nothing beyond
        // it, so at first only 40 bytes, the header and part of the first payload, can be read.
        final int[] arrived = {40};
        PacketReader reader = new PacketReader(new InputStream() {
            int pos;

            public synchronized int available() {
                return arrived[0] - pos;
            }

            public synchronized int read() {
                return pos < arrived[0] ? bytes[pos++] & 0xff : -1;
            }
        }, null);
        reader.start();
        Thread.sleep(300);
        synchronized (reader.input) {
            // Letting the rest in at once makes the end of the first frame arrive together with
            // the whole second frame.
            arrived[0] = bytes.length;
        }
        // Waits at most 100 times 50 ms, 5 s in all, for both messages before stopping the reader.
        for (int i = 0; i < 100 && reader.messages.size() < 2; i++) {
            Thread.sleep(50);
        }
        reader.stop();
        assertEquals(first, reader.pollMessage());
        assertEquals(second, reader.pollMessage());
    }
}
