/*
 * Stand-in for org.microemu.cldc.sms.Connection of microemu-jsr-120 2.0.3, the class MicroEmulator's Connector
 * loads for "sms://" (org.microemu.cldc.<protocol>.Connection, opened through ClosedConnection.open). The
 * original opens nothing, and newMessage returns null and send does nothing. This one is the phone's SMS sender:
 * newMessage gives text and binary messages, and send records each sent message (time, address, port, text) on
 * the console and, when the system property sms.outbox.file names a file, as one line appended to it:
 *
 *     2024-03-05 09:05:07<TAB>+4670123456<TAB>50000<TAB>text with \n for line breaks
 *
 * Nothing is received. On the class path ahead of microemu-jsr-120.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    public static final String OUTBOX_PROPERTY = "sms.outbox.file";

    /** "sms://+number:port" for a client connection, null for a server one ("sms://:port"). */
    private String address;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (name == null || !name.startsWith("sms://")) {
            throw new IllegalArgumentException("not an sms URL: " + name);
        }
        address = name.startsWith("sms://:") ? null : name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (TEXT_MESSAGE.equals(type)) {
            return new Text(address);
        }
        if (BINARY_MESSAGE.equals(type)) {
            return new Binary(address);
        }
        throw new IllegalArgumentException("message type " + type);
    }

    public int numberOfSegments(Message msg) {
        if (msg instanceof TextMessage) {
            String t = ((TextMessage) msg).getPayloadText();
            int len = t == null ? 0 : t.length();
            boolean gsm = true;
            for (int i = 0; i < len; i++) {
                if (t.charAt(i) > 0x7f) {
                    gsm = false;
                }
            }
            int one = gsm ? 160 : 70, many = gsm ? 153 : 67;
            return len <= one ? 1 : (len + many - 1) / many;
        }
        byte[] d = msg instanceof BinaryMessage ? ((BinaryMessage) msg).getPayloadData() : null;
        int len = d == null ? 0 : d.length;
        return len <= 140 ? 1 : (len + 133) / 134;
    }

    /**
     * Always throws, unlike a JSR-120 MessageConnection, whose receive blocks until a message
     * arrives.
     */
    public Message receive() throws IOException, InterruptedIOException {
        checkOpen();
        throw new IOException("this phone receives no SMS");
    }

    /**
     * Apart from the printed and appended line, nothing is transmitted, whereas a JSR-120 send
     * hands the message to the network.
     */
    public void send(Message msg) throws IOException, InterruptedIOException {
        checkOpen();
        if (msg == null) {
            throw new NullPointerException("message is null");
        }
        String to = msg.getAddress();
        if (to == null || !to.startsWith("sms://") || to.length() <= 6) {
            throw new IllegalArgumentException("bad address: " + to);
        }
        String rest = to.substring(6);
        String number = rest;
        String port = "";
        int colon = rest.indexOf(':');
        if (colon >= 0) {
            number = rest.substring(0, colon);
            port = rest.substring(colon + 1);
        }
        String text;
        if (msg instanceof TextMessage) {
            text = ((TextMessage) msg).getPayloadText();
        } else {
            byte[] d = ((BinaryMessage) msg).getPayloadData();
            StringBuffer hex = new StringBuffer("binary:");
            for (int i = 0; d != null && i < d.length; i++) {
                hex.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
            }
            text = hex.toString();
        }
        if (text == null) {
            text = "";
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + number + "\t" + port
                + "\t" + text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
        System.out.println("SMS sent: " + line);
        String file = System.getProperty(OUTBOX_PROPERTY);
        if (file != null) {
            synchronized (Connection.class) {
                try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                    w.write(line + "\n");
                }
            }
        }
    }

    /**
     * The listener is dropped after the closed check; under JSR-120 it is told of incoming
     * messages, and here none can arrive.
     */
    public void setMessageListener(MessageListener listener) throws IOException {
        checkOpen();
    }

    public void close() throws IOException {
        closed = true;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
    }

    private static class Msg implements Message {
        private String address;

        Msg(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public Date getTimestamp() {
            return null;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    private static final class Text extends Msg implements TextMessage {
        private String text;

        Text(String address) {
            super(address);
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    private static final class Binary extends Msg implements BinaryMessage {
        private byte[] data;

        Binary(String address) {
            super(address);
        }

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }
}
