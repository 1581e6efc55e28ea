/*
 * Stand-in for the app's chat server (part of standin.Servers): "PMe" frames over TCP,
 * login with a SHA-1 challenge checked against the account's password, the buddy list (zlib-
 * compressed, flag bit 0), presence, instant messages and voice-message links relayed or kept for
 * offline users (storeAndForward), add/allow/remove buddy, echo keepalive, logout and the forced
 * logout of an older session of the same account.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class ChatServer {

    private static final byte[] CLOSE = new byte[0];
    private final Servers st;
    private final int port;
    private final int echoSeconds;
    private final boolean compress;
    private final SecureRandom random = new SecureRandom();
    /** Signed-in sessions by user (state LOGGED_IN or ONLINE). */
    private final Map<String, Conn> online = new HashMap<>();
    /** Messages kept for users who are not signed in. */
    private final Map<String, List<String>> stored = new HashMap<>();
    /** Add-buddy requests waiting for the target's answer, by the server's requestId. */
    private final Map<String, String[]> pendingAdds = new LinkedHashMap<>(); // {from, to, asker's requestId}
    private int counter = 100;

    ChatServer(Servers st, int port, int echoSeconds, boolean compress) {
        this.st = st;
        this.port = port;
        this.echoSeconds = echoSeconds;
        this.compress = compress;
    }

    void start() throws IOException {
        final ServerSocket ss = new ServerSocket(port);
        daemon(() -> {
            while (true) {
                try {
                    new Conn(ss.accept()).start();
                } catch (IOException e) {
                    Servers.log("CHAT accept failed: " + e);
                }
            }
        });
        daemon(() -> {
            while (true) {
                try {
                    Thread.sleep(echoSeconds * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
                keepAlive();
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private synchronized String nextId() {
        return Integer.toString(++counter);
    }

    private synchronized void keepAlive() {
        long now = System.currentTimeMillis();
        for (Conn c : new ArrayList<>(online.values())) {
            if (c.state != Conn.ONLINE) {
                continue;
            }
            if (now - c.lastHeard > echoSeconds * 3000L + 5000) {
                Servers.log("CHAT " + c.user + " silent for " + (now - c.lastHeard) / 1000 + " s, dropped");
                c.send(CLOSE);
                gone(c);
            } else {
                c.send("<message><type>request</type><command>echo</command><requestId>" + nextId()
                        + "</requestId></message>");
            }
        }
    }

    /** One client connection: a reader thread (this) and a writer thread that paces the frames. */
    private final class Conn extends Thread {
        static final int NEW = 0, CHALLENGED = 1, LOGGED_IN = 2, ONLINE = 3, CLOSED = 4;
        final Socket socket;
        final String peer;
        final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        final List<String> held = new ArrayList<>();
        int state = NEW;
        boolean announced;
        String user;
        String nonce;
        String challengeId;
        volatile long lastHeard = System.currentTimeMillis();

        Conn(Socket socket) {
            this.socket = socket;
            this.peer = socket.getRemoteSocketAddress().toString();
            setDaemon(true);
        }

        String who() {
            return user != null ? user : peer;
        }

        public void run() {
            daemon(this::writeLoop);
            Servers.log("CHAT " + peer + " connected");
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    String xml = readFrame(in);
                    lastHeard = System.currentTimeMillis();
                    handle(this, xml);
                }
            } catch (IOException e) {
                Servers.log("CHAT " + who() + " " + (e instanceof EOFException ? "closed the connection"
                        : state == CLOSED ? "connection ended" : "link lost: " + e));
            } finally {
                synchronized (ChatServer.this) {
                    gone(this);
                }
                send(CLOSE);
            }
        }

        private String readFrame(DataInputStream in) throws IOException {
            int matched = 0;
            while (matched < 3) { // skip to the "PMe" marker
                int b = in.read();
                if (b < 0) {
                    throw new EOFException();
                }
                matched = b == "PMe".charAt(matched) ? matched + 1 : (b == 'P' ? 1 : 0);
            }
            int flags = in.readUnsignedByte();
            int len = in.readInt();
            if (len < 0 || len > 4 << 20) {
                throw new IOException("bad frame length " + len);
            }
            byte[] payload = new byte[len];
            in.readFully(payload);
            if ((flags & 1) != 0) {
                Inflater inf = new Inflater();
                inf.setInput(payload);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                try {
                    while (!inf.finished()) {
                        int n = inf.inflate(buf);
                        if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                            break;
                        }
                        b.write(buf, 0, n);
                    }
                } catch (java.util.zip.DataFormatException e) {
                    throw new IOException("bad compressed frame: " + e);
                }
                payload = b.toByteArray();
            }
            return new String(payload, StandardCharsets.UTF_8);
        }

        /** Sends a frame now, or holds it until the buddy list has gone out. Called under the server lock. */
        void deliver(String xml) {
            if (state == LOGGED_IN) {
                held.add(xml);
            } else if (state != CLOSED) {
                send(xml);
            }
        }

        void send(String xml) {
            send(xml, compress && xml.length() > 8000);
        }

        void send(String xml, boolean deflate) {
            byte[] f = frame(xml, deflate);
            Servers.log("CHAT " + who() + " -> " + (deflate ? "[zlib, " + (f.length - 8) + " bytes for "
                    + xml.length() + "] " : "") + oneLine(xml));
            send(f);
        }

        void send(byte[] frame) {
            out.add(frame);
        }

        private void writeLoop() {
            try {
                OutputStream o = socket.getOutputStream();
                while (true) {
                    byte[] f = out.take();
                    if (f == CLOSE) {
                        break;
                    }
                    o.write(f); // one write + flush per frame, 150 ms apart (the client's reader needs it)
                    o.flush();
                    Thread.sleep(150);
                }
            } catch (Exception e) {
                // the reader sees the broken link
            }
            try {
                Thread.sleep(300);
                socket.close();
            } catch (Exception e) {
                // closed already
            }
        }
    }

    private byte[] frame(String xml, boolean deflate) {
        byte[] p = xml.getBytes(StandardCharsets.UTF_8);
        if (deflate) {
            Deflater d = new Deflater(); // zlib format (RFC 1950), what the client inflates
            d.setInput(p);
            d.finish();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!d.finished()) {
                b.write(buf, 0, d.deflate(buf));
            }
            d.end();
            p = b.toByteArray();
        }
        byte[] f = new byte[p.length + 8];
        f[0] = 'P';
        f[1] = 'M';
        f[2] = 'e';
        f[3] = (byte) (deflate ? 1 : 0);
        f[4] = (byte) (p.length >> 24);
        f[5] = (byte) (p.length >> 16);
        f[6] = (byte) (p.length >> 8);
        f[7] = (byte) p.length;
        System.arraycopy(p, 0, f, 8, p.length);
        return f;
    }

    private static String oneLine(String xml) {
        String s = xml.replaceAll("\\s*\n\\s*", " ");
        return s.length() > 400 ? s.substring(0, 400) + "..." : s;
    }

    // ---------------------------------------------------------------- protocol

    private synchronized void handle(Conn c, String xml) {
        String cmd = val(xml, "command");
        String type = val(xml, "type");
        Servers.log("CHAT " + c.who() + " <- " + oneLine(xml.replaceAll("<response>[A-Za-z0-9+/=]{28}</response>",
                "<response>(hash)</response>")));
        if (cmd.equals("login") && c.state == Conn.NEW) {
            String user = val(xml, "id").trim().toLowerCase();
            if (st.account(user) == null) {
                c.send(reply("login", val(xml, "requestId"), "denied", "nosuchuser"));
                c.send(CLOSE);
                c.state = Conn.CLOSED;
                return;
            }
            c.user = user;
            c.nonce = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            c.challengeId = nextId();
            c.state = Conn.CHALLENGED;
            c.send("<message><type>request</type><command>loginChallenge</command><requestId>" + c.challengeId
                    + "</requestId><challenge>" + c.nonce + "</challenge></message>");
        } else if (cmd.equals("loginChallenge") && c.state == Conn.CHALLENGED) {
            String want = sha1Base64(c.nonce + Servers.sha1Hex(st.account(c.user).password));
            if (!want.equals(val(xml, "response").trim())) {
                c.send(reply("login", c.challengeId, "denied", "passwordfailed"));
                c.send(CLOSE);
                c.state = Conn.CLOSED;
                return;
            }
            Conn old = online.get(c.user);
            if (old != null) { // same account signed in elsewhere: that session is logged out
                Servers.log("CHAT " + c.user + " signed in again from " + c.peer + ", forced logout of " + old.peer);
                c.announced = old.announced; // the others keep seeing the user online
                old.state = Conn.CLOSED;
                old.send("<message><type>notice</type><command>forcedLogout</command></message>");
                old.send(CLOSE);
            }
            online.put(c.user, c);
            c.state = Conn.LOGGED_IN;
            c.send(reply("login", c.challengeId, "ok", null));
        } else if (c.state < Conn.LOGGED_IN || c.state == Conn.CLOSED) {
            Servers.log("CHAT " + c.who() + " not signed in, ignored " + cmd);
        } else if (cmd.equals("logout")) {
            c.send(CLOSE);
            gone(c);
        } else if (cmd.equals("getBuddyList")) {
            sendBuddyList(c, val(xml, "requestId"));
        } else if (cmd.equals("instantMessage")) {
            instantMessage(c, xml);
        } else if (cmd.equals("addBuddy")) {
            addBuddy(c, val(xml, "id").trim().toLowerCase(), val(xml, "network"), val(xml, "requestId"));
        } else if (cmd.equals("allowBuddy") && type.equals("response")) {
            allowBuddy(c, val(xml, "requestId"), val(xml, "response").equals("ok"));
        } else if (cmd.equals("removeBuddy")) {
            String id = val(xml, "id").trim().toLowerCase();
            Servers.log("CHAT " + c.user + " removed " + id + ": " + (account(c).buddies.remove(id) != null));
        } else if (cmd.equals("echo") && !type.equals("response")) {
            c.deliver("<message><type>response</type><command>echo</command><requestId>" + val(xml, "requestId")
                    + "</requestId><response>ok</response></message>");
        } else if (!cmd.equals("echo") && !cmd.equals("addBuddyComplete")) { // echo/addBuddyComplete replies: seen
            Servers.log("CHAT " + c.user + " unknown command ignored: " + cmd);
        }
    }

    private Servers.Account account(Conn c) {
        return st.account(c.user);
    }

    private boolean isOnline(String user) {
        Conn c = online.get(user);
        return c != null && c.state == Conn.ONLINE;
    }

    private void sendBuddyList(Conn c, String requestId) {
        StringBuilder b = new StringBuilder("<message><type>response</type><command>getBuddyList</command><requestId>")
                .append(esc(requestId)).append("</requestId><response>ok</response><buddies>");
        for (Map.Entry<String, String> e : account(c).buddies.entrySet()) {
            boolean on = e.getValue().equals("pelravik") && isOnline(e.getKey());
            b.append("<buddy><id>").append(esc(e.getKey())).append("</id><network>").append(esc(e.getValue()))
                    .append("</network><online>").append(on).append("</online></buddy>");
        }
        b.append("</buddies></message>");
        c.send(b.toString(), compress);
        if (c.state != Conn.LOGGED_IN) {
            return;
        }
        c.state = Conn.ONLINE;
        if (!c.announced) { // not when it replaced a session the others already see online
            presence(c.user, true);
        }
        c.announced = true;
        List<String> kept = stored.remove(c.user);
        if (kept != null) {
            Servers.log("CHAT " + c.user + ": " + kept.size() + " stored message(s) delivered");
            c.held.addAll(kept);
        }
        for (Map.Entry<String, String[]> e : pendingAdds.entrySet()) {
            if (e.getValue()[1].equals(c.user)) {
                c.held.add(allowRequest(e.getKey(), e.getValue()[0]));
            }
        }
        for (String x : c.held) {
            c.send(x);
        }
        c.held.clear();
    }

    /** Tells every signed-in user who has this user as a buddy that it came online or went offline. */
    private void presence(String user, boolean on) {
        for (Conn o : online.values()) {
            Servers.Account a = st.account(o.user);
            if (o.state >= Conn.LOGGED_IN && a != null && "pelravik".equals(a.buddies.get(user))) {
                o.deliver("<message><type>notice</type><command>buddyStatusChanged</command><id>" + esc(user)
                        + "</id><network>pelravik</network><online>" + on + "</online></message>");
            }
        }
    }

    /** The connection has ended (closed, logged out, dropped or replaced). Called under the lock. */
    private void gone(Conn c) {
        c.state = Conn.CLOSED;
        if (c.user != null && online.get(c.user) == c) {
            online.remove(c.user);
            for (String x : c.held) {
                keep(c.user, x);
            }
            if (c.announced) {
                presence(c.user, false);
            }
            Servers.log("CHAT " + c.user + " is offline");
        }
    }

    private void keep(String user, String xml) {
        stored.computeIfAbsent(user, k -> new ArrayList<>()).add(xml);
    }

    /** Delivers to a signed-in user, or keeps it for the next sign-in when store is set. */
    private void send(String user, String xml, boolean store) {
        Conn o = online.get(user);
        if (o != null && o.state != Conn.CLOSED) {
            o.deliver(xml);
        } else if (store) {
            keep(user, xml);
            Servers.log("CHAT " + user + " is offline, message kept");
        } else {
            Servers.log("CHAT " + user + " is offline, message dropped");
        }
    }

    private void instantMessage(Conn c, String xml) {
        xml = xml.replace("&gt</instantMessage>", "&gt;</instantMessage>");
        String text = tag(xml, "instantMessage"); // the inner message's text, still escaped
        String link = tag(xml, "link");
        boolean vb = "true".equalsIgnoreCase(val(xml, "isvoicebomb").trim());
        boolean store = "true".equalsIgnoreCase(val(xml, "storeAndForward").trim());
        String out = "<message><type>notice</type><command>instantMessage</command><requestor>" + esc(c.user)
                + "</requestor><network>pelravik</network><timestamp>" + System.currentTimeMillis() / 1000
                + "</timestamp><instantMessage>" + (text == null ? "" : text) + "</instantMessage>"
                + (vb && link != null ? "<isvoicebomb>true</isvoicebomb><link>" + esc(unesc(link).trim()) + "</link>" : "")
                + "</message>";
        for (String r : tags(xml, "recipient")) {
            String to = unesc(r).trim().toLowerCase();
            if (st.account(to) == null) {
                Servers.log("CHAT no such user " + to + ", message dropped");
            } else {
                send(to, out, store);
            }
        }
        for (String r : tags(xml, "external_recipient")) {
            Servers.log("CHAT external recipient " + unesc(val(r, "name")).trim() + " on " + unesc(val(r, "network")).trim()
                    + ": no gateway here, not delivered");
        }
    }

    private String allowRequest(String requestId, String from) {
        return "<message><type>request</type><command>allowBuddy</command><requestId>" + requestId
                + "</requestId><id>" + esc(from) + "</id></message>";
    }

    private void addBuddy(Conn c, String to, String network, String requestId) {
        String reason = null;
        if (!network.trim().isEmpty() && !network.trim().equalsIgnoreCase("pelravik")) {
            reason = "nosuchuser";
        } else if (st.account(to) == null) {
            reason = "nosuchuser";
        } else if (to.equals(c.user)) {
            reason = "you cannot add yourself";
        } else if ("pelravik".equals(account(c).buddies.get(to))) {
            reason = "already in your contact list";
        } else {
            for (String[] p : pendingAdds.values()) {
                if (p[0].equals(c.user) && p[1].equals(to)) {
                    reason = "requestalreadyinprogress";
                }
            }
        }
        if (reason != null) {
            c.deliver(reply("addBuddy", requestId, "denied", reason));
            return;
        }
        String id = nextId();
        pendingAdds.put(id, new String[] {c.user, to, requestId});
        Conn t = online.get(to);
        if (t != null && t.state != Conn.CLOSED) {
            t.deliver(allowRequest(id, c.user));
        } else {
            Servers.log("CHAT " + to + " is offline, add request waits for the next sign-in");
        }
    }

    private void allowBuddy(Conn c, String requestId, boolean accepted) {
        String[] p = pendingAdds.get(requestId);
        if (p == null || !p[1].equals(c.user)) {
            Servers.log("CHAT " + c.user + ": no add request " + requestId);
            return;
        }
        pendingAdds.remove(requestId);
        String from = p[0];
        if (accepted) {
            st.account(from).buddies.put(c.user, "pelravik");
            account(c).buddies.put(from, "pelravik");
            send(from, reply("addBuddy", p[2], "ok", null), true);
            send(from, complete(c.user, "ok", null, isOnline(c.user)), true);
            c.deliver(complete(from, "ok", null, isOnline(from)));
        } else {
            send(from, reply("addBuddy", p[2], "denied", "declined"), true);
            send(from, complete(c.user, "denied", "declined", false), true);
        }
    }

    private String complete(String id, String response, String reason, boolean on) {
        return "<message><type>response</type><command>addBuddyComplete</command><requestId>" + nextId()
                + "</requestId><response>" + response + "</response>" + (reason == null ? "" : "<reason>" + reason + "</reason>")
                + "<id>" + esc(id) + "</id><network>pelravik</network><online>" + on + "</online></message>";
    }

    private static String reply(String command, String requestId, String response, String reason) {
        return "<message><type>response</type><command>" + command + "</command><requestId>" + esc(requestId)
                + "</requestId><response>" + response + "</response>" + (reason == null ? "" : "<reason>" + reason + "</reason>")
                + "</message>";
    }

    // ---------------------------------------------------------------- small XML helpers

    /** Raw text of the first <name>...</name>, or null. */
    static String tag(String xml, String name) {
        int i = xml.indexOf("<" + name + ">");
        if (i < 0) {
            return null;
        }
        int s = i + name.length() + 2;
        int e = xml.indexOf("</" + name + ">", s);
        return e < 0 ? null : xml.substring(s, e);
    }

    /** Decoded text of the first <name>, "" when missing. */
    static String val(String xml, String name) {
        String t = tag(xml, name);
        return t == null ? "" : unesc(t);
    }

    static List<String> tags(String xml, String name) {
        List<String> l = new ArrayList<>();
        for (int i = xml.indexOf("<" + name + ">"); i >= 0; i = xml.indexOf("<" + name + ">", i + 1)) {
            String t = tag(xml.substring(i), name);
            if (t != null) {
                l.add(t);
            }
        }
        return l;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int semi = ch == '&' ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i < 10) {
                String ent = s.substring(i + 1, semi);
                String r = ent.equals("lt") ? "<" : ent.equals("gt") ? ">" : ent.equals("amp") ? "&"
                        : ent.equals("quot") ? "\"" : ent.equals("apos") ? "'" : null;
                try {
                    if (r == null && ent.startsWith("#x")) {
                        r = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
                    } else if (r == null && ent.startsWith("#")) {
                        r = new String(Character.toChars(Integer.parseInt(ent.substring(1))));
                    }
                } catch (IllegalArgumentException e) {
                    r = null;
                }
                if (r != null) {
                    b.append(r);
                    i = semi;
                    continue;
                }
            }
            b.append(ch);
        }
        return b.toString();
    }

    /** Base64(SHA-1(s)), the client's Sha1Base64 for ASCII text. */
    static String sha1Base64(String s) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
