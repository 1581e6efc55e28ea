/*
 * Stand-in for the app's servers: every HTTP endpoint the app calls and the chat server.
 * One JVM, real state kept in memory while it runs; uploads go to files.
 *
 * Start:  java -cp pelravik-stubs.jar standin.Servers [options]
 *   --accounts FILE     accounts file (default accounts.txt), format below
 *   --http-port N       HTTP port the emulator's -Dhttp.proxyHost/-Dhttp.proxyPort point at (default 8080)
 *   --chat-port N       chat server port, the JAD's Chat-Address socket://localhost:N (default 5222)
 *   --data DIR          folder of the run (default ./run/server); uploads in DIR/uploads, listed in
 *                       DIR/uploads/index.txt
 *   --newest VERSION    newest app version; checkversion.php answers the update URL when the app's
 *                       ver is older, else "false" (no --newest: always "false")
 *   --update-url URL    what checkversion.php answers for an older app
 *                       (default http://www.chatapp.example/mobile.php)
 *   --echo-seconds N    keepalive echo interval on the chat link (default 30; a link silent for
 *                       3 intervals is dropped)
 *   --plain             send every chat frame uncompressed (default: the buddy list and frames over
 *                       8000 bytes go zlib-compressed with flag bit 0 set)
 *
 * Accounts file: UTF-8 text, one account a line; '#' starts a comment line; fields separated by
 * blanks (so no blanks inside a name or password; ASCII passwords, since the client's SHA-1 mangles
 * others):
 *   <user> <password> [<buddy>[:<network>] ...] [ext=<id>;<id>...]
 * <buddy> is another user name (network pelravik, the default) or a contact on an external network
 * (Yahoo!, MSN or aim; always shown offline, messages to them are logged, not delivered).
 * ext= is the destination list getexternalsettings.php answers (default 100; 101 enables Facebook).
 * User names are case-insensitive. Example:
 *   alice  alice1  bob  dave@hotmail.example:MSN  ext=100;101
 *   bob    bob1    alice
 * Buddy lists change while the server runs (add/accept/remove) but are not written back.
 *
 * HTTP dispatches on the path only (the host of the absolute-URI proxy request is ignored).
 * Every answer the client parses is 200 with an exact ASCII body (the Twitter timeline: UTF-8, which the
 * client decodes). Each request is logged on one
 * line to stdout, and so is each chat frame.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public final class Servers {

    /** One account of the accounts file. buddies: lower-case id -> network. */
    static final class Account {
        String name;
        String password;
        final Map<String, String> buddies = new LinkedHashMap<>();
        String ext = "100";
    }

    /** An upload being reassembled: parts by number, plus the fields of parts 1 and N. */
    static final class Upload {
        final TreeMap<Integer, String> parts = new TreeMap<>();
        final Map<String, String> fields = new HashMap<>();
    }

    static final class Post {
        final String user;
        final String text;
        Post(String user, String text) { this.user = user; this.text = text; }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private File uploadDir;
    private int nextItem = 1;
    private String newest = null;
    private String updateUrl = "http://www.chatapp.example/mobile.php";

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--plain")) {
                opt.put(a, "true");
            } else if (a.startsWith("--") && i + 1 < args.length) {
                opt.put(a, args[++i]);
            } else {
                System.err.println("unknown argument " + a + " (see the top of Servers.java)");
                System.exit(2);
            }
        }
        Servers s = new Servers();
        s.loadAccounts(new File(opt.getOrDefault("--accounts", "accounts.txt")));
        s.newest = opt.get("--newest");
        s.updateUrl = opt.getOrDefault("--update-url", s.updateUrl);
        s.uploadDir = new File(opt.getOrDefault("--data", "run/server"), "uploads");
        s.uploadDir.mkdirs();
        for (String f : s.uploadDir.list()) {
            int dash = f.indexOf('-');
            if (dash > 0 && f.substring(0, dash).matches("\\d+")) {
                s.nextItem = Math.max(s.nextItem, Integer.parseInt(f.substring(0, dash)) + 1);
            }
        }
        int httpPort = Integer.parseInt(opt.getOrDefault("--http-port", "8080"));
        int chatPort = Integer.parseInt(opt.getOrDefault("--chat-port", "5222"));
        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 50);
        http.createContext("/", s::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        new ChatServer(s, chatPort, Integer.parseInt(opt.getOrDefault("--echo-seconds", "30")),
                !opt.containsKey("--plain")).start();
        log("START http " + httpPort + ", chat " + chatPort + ", " + s.accounts.size() + " accounts, uploads in "
                + s.uploadDir.getAbsolutePath() + ", newest version " + (s.newest == null ? "-" : s.newest));
    }

    private void loadAccounts(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+");
            if (f.length < 2) {
                throw new IOException(file + ": no password in line: " + line);
            }
            Account a = new Account();
            a.name = f[0].toLowerCase();
            a.password = f[1];
            for (int i = 2; i < f.length; i++) {
                if (f[i].startsWith("ext=")) {
                    a.ext = f[i].substring(4);
                } else {
                    int colon = f[i].lastIndexOf(':');
                    String net = colon > 0 ? f[i].substring(colon + 1) : "pelravik";
                    a.buddies.put((colon > 0 ? f[i].substring(0, colon) : f[i]).toLowerCase(), net);
                }
            }
            accounts.put(a.name, a);
        }
    }

    static synchronized void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line);
    }

    synchronized Account account(String name) {
        return name == null ? null : accounts.get(name.trim().toLowerCase());
    }

    boolean checkLogin(String user, String password) {
        Account a = account(user);
        return a != null && a.password.equals(password);
    }

    static String sha1Hex(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestURI().getHost() != null ? ex.getRequestURI().getHost()
                : ex.getRequestHeaders().getFirst("Host");
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = readAll(ex.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> query = decodeForm(ex.getRequestURI().getRawQuery());
        String note = "";
        int status = 200;
        byte[] out;
        String type = "text/plain";
        try {
            if (name.equals("checkversion.php")) {
                Map<String, String> f = rawForm(text);
                String ver = f.get("ver");
                out = ascii(newest != null && ver != null && compareVersions(ver, newest) < 0 ? updateUrl : "false");
                note = "ver=" + ver + " app=" + f.get("app");
            } else if (name.equals("getexternalsettings.php")) {
                Account a = account(query.get("UID"));
                out = ascii(a == null ? "" : a.ext);
                note = "UID=" + query.get("UID");
            } else if (name.equals("authUser.php")) {
                Map<String, String> f = rawForm(text);
                out = ascii(checkLogin(f.get("username"), f.get("password")) ? "ok" : "Invalid Login!");
                note = "username=" + f.get("username");
            } else if (name.equals("pichubupload.php") || name.equals("upload_chunk.php")
                    || name.equals("upload_privatechunk.php") || name.equals("upload_vb_parts.php")) {
                String[] r = uploadPart(name, text);
                out = ascii(r[0]);
                note = r[1];
            } else if (name.equals("external.php")) {
                out = ascii(external(text));
                note = text.length() > 160 ? text.substring(0, 160) + "..." : text;
            } else if (name.equals("tauthenticate.php")) {
                String user = query.get("username");
                out = utf8(checkLogin(user, query.get("password")) ? timeline(user.trim().toLowerCase())
                        : "error: invalid user name or password");
                note = "username=" + user;
            } else if (name.equals("tsend.php")) {
                Map<String, String> f = decodeForm(text);
                String user = f.get("username");
                if (checkLogin(user, f.get("password")) && f.get("message") != null) {
                    synchronized (this) {
                        posts.add(new Post(user.trim().toLowerCase(), f.get("message")));
                    }
                    out = ascii("ok");
                } else {
                    out = ascii("error: invalid user name or password");
                }
                note = "username=" + user + " message=" + f.get("message");
            } else if ((path.contains("/vb/") || path.contains("/files/")) && storedFile(name) != null) {
                File file = storedFile(name);
                out = Files.readAllBytes(file.toPath());
                type = contentType(name);
            } else if (path.contains("/vbweb/") && storedFile(name) != null) {
                out = ascii("<html><body><p>Voice message " + name + "</p><p><a href=\"http://upload.example/vb/"
                        + name + "\">listen</a></p></body></html>");
                type = "text/html";
            } else if (name.equals("viewpublicphotos.php") || name.equals("viewphotos.php")) {
                out = ascii(gallery(name.equals("viewpublicphotos.php"), query.get("auth")));
                type = "text/html";
            } else {
                status = 404;
                out = ascii("not found");
            }
        } catch (Exception e) {
            status = 500;
            out = ascii("error " + e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(out.length));
        }
        ex.sendResponseHeaders(status, head || out.length == 0 ? -1 : out.length); // -1: Content-Length 0
        if (!head) {
            ex.getResponseBody().write(out);
        }
        ex.close();
        String shown = type.startsWith("text/plain") ? "\"" + new String(out, StandardCharsets.ISO_8859_1) + "\""
                : type + " " + out.length + " bytes";
        if (shown.length() > 200) {
            shown = shown.substring(0, 200) + "...\"";
        }
        log("HTTP " + ex.getRequestMethod() + " " + host + path + " " + note + " -> " + status + " " + shown);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The app's un-encoded bodies: a=b&c=d taken raw ('+' stays '+'). */
    private static Map<String, String> rawForm(String s) {
        Map<String, String> m = new HashMap<>();
        for (String p : s.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) {
                m.put(p.substring(0, eq), p.substring(eq + 1));
            }
        }
        return m;
    }

    private static Map<String, String> decodeForm(String s) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (s != null) {
            for (String p : s.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) {
                    m.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return m;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int number(String s) {
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    private static final String[] PART_KEYS = {"id", "total", "part", "username", "password", "desc", "ext",
            "SenderUsername", "ReceiverUsername"};

    /**
     * One part of a chunked upload: "&id=..&total=..&part=..[&username..][&desc..][&ext..]&imgdata=DATA".
     * Returns {reply, log note}.
     */
    private String[] uploadPart(String endpoint, String body) throws IOException {
        int data = body.indexOf("&imgdata=");
        if (data < 0) {
            return new String[] {endpoint.equals("upload_vb_parts.php") ? "File cannot be empty." : "Uploding Failed ",
                    "no imgdata"};
        }
        Map<String, String> f = new HashMap<>();
        String last = null;
        for (String seg : new String(body.substring(0, data).getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8).split("&")) {
            String key = null;
            for (String k : PART_KEYS) {
                if (seg.startsWith(k + "=")) {
                    key = k;
                }
            }
            if (key != null) {
                f.put(key, seg.substring(key.length() + 1));
                last = key;
            } else if (last != null) {
                f.put(last, f.get(last) + "&" + seg); // a '&' inside a value (desc)
            }
        }
        String id = endpoint + " " + f.get("id");
        int total = Integer.parseInt(f.get("total").trim());
        int part = Integer.parseInt(f.get("part").trim());
        String note = "id=" + f.get("id") + " part=" + part + "/" + total;
        Upload u;
        synchronized (this) {
            u = uploads.computeIfAbsent(id, k -> new Upload());
            u.parts.put(part, body.substring(data + 9));
            for (Map.Entry<String, String> e : f.entrySet()) {
                u.fields.putIfAbsent(e.getKey(), e.getValue());
            }
            if (part != total) {
                return new String[] {"ok", note};
            }
            uploads.remove(id);
        }
        boolean vb = endpoint.equals("upload_vb_parts.php");
        StringBuilder b64 = new StringBuilder();
        for (int i = 1; i <= total; i++) {
            String p = u.parts.get(i);
            if (p == null) {
                return new String[] {vb ? "Missing part " + i + "." : "Uploding Failed ", note + " part " + i + " missing"};
            }
            b64.append(p);
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(b64.toString().replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return new String[] {vb ? "Bad data." : "Uploding Failed ", note + " bad base64"};
        }
        String ext = u.fields.getOrDefault("ext", "");
        ext = ext.substring(ext.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9-]", "").toLowerCase();
        if (ext.isEmpty() || ext.equals("null")) {
            ext = "bin";
        }
        String user;
        String kind;
        if (vb) {
            user = u.fields.get("SenderUsername");
            Account a = account(user);
            String rcv = u.fields.get("ReceiverUsername");
            if (a == null) {
                return new String[] {"This is invalid sender.", note + " sender " + user};
            }
            // ReceiverUsername names the first recipient; the recipients get the message by chat.
            if (rcv == null || rcv.trim().isEmpty()) {
                return new String[] {"This is invalid receiver.", note};
            }
            if (bytes.length == 0) {
                return new String[] {"File cannot be empty.", note};
            }
            kind = "voice";
        } else {
            user = u.fields.get("username");
            if (!checkLogin(user, u.fields.get("password")) || bytes.length == 0) {
                return new String[] {"Uploding Failed ", note + " login failed or empty"};
            }
            kind = endpoint.equals("upload_privatechunk.php") ? "photo-private"
                    : endpoint.equals("upload_chunk.php") ? "photo-public" : "photo";
        }
        user = user.trim().toLowerCase();
        int item;
        String file;
        synchronized (this) {
            item = nextItem++;
            file = item + "-" + user.replaceAll("[^a-z0-9._@-]", "_") + "-" + kind + "." + ext;
            try (FileOutputStream o = new FileOutputStream(new File(uploadDir, file))) {
                o.write(bytes);
            }
            index(item + "\t" + kind + "\t" + user + "\t" + file + "\t" + bytes.length + " bytes\t"
                    + (u.fields.containsKey("desc") ? "desc=" + u.fields.get("desc") : ""));
        }
        note += " stored " + file + " (" + bytes.length + " bytes)";
        if (vb) {
            return new String[] {"http://upload.example/vb/" + file + ";http://upload.example/vbweb/" + file, note};
        }
        return new String[] {Integer.toString(item), note};
    }

    private synchronized void index(String line) throws IOException {
        try (FileOutputStream o = new FileOutputStream(new File(uploadDir, "index.txt"), true)) {
            o.write((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + line + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /** external.php: data=<xml><itemid>..</itemid><destinations><destination><DID>..</DID><UID>..</UID><isPublic>..</isPublic>... */
    private String external(String body) throws IOException {
        String xml = body.startsWith("data=") ? body.substring(5) : body;
        String item = ChatServer.tag(xml, "itemid");
        if (item == null) {
            return "error: no itemid";
        }
        StringBuilder d = new StringBuilder();
        for (String dest : ChatServer.tags(xml, "destination")) {
            d.append(" DID=").append(ChatServer.tag(dest, "DID")).append(",UID=").append(ChatServer.tag(dest, "UID"))
                    .append(",isPublic=").append(ChatServer.tag(dest, "isPublic"));
        }
        index(item.trim() + "\tdestinations\t" + d.toString().trim());
        return "ok";
    }

    /** The account's timeline: its own and its buddies' posts, newest first, at most 20. */
    private synchronized String timeline(String user) {
        Account a = accounts.get(user);
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (int i = posts.size() - 1; i >= 0 && n < 20; i--) {
            Post p = posts.get(i);
            if (p.user.equals(user) || (a != null && "pelravik".equals(a.buddies.get(p.user)))) {
                n++;
                String t = (p.user + ": " + p.text).replace('<', '(').replace('>', ')').replaceAll("\\p{Cntrl}", "?");
                b.append('<').append(n).append('>').append(t).append("</").append(n).append('>');
            }
        }
        return "<Number>" + n + "</Number>" + b;
    }

    private File storedFile(String name) {
        File f = new File(uploadDir, name);
        return name.matches("\\d+-[^/\\\\]+") && !name.contains("..") && f.isFile() ? f : null;
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "bmp": return "image/bmp";
            case "wav": return "audio/x-wav";
            case "amr": return "audio/amr";
            case "amr-wb": return "audio/amr-wb";
            case "mp3": return "audio/mpeg";
            case "aac": return "audio/aac";
            default: return "application/octet-stream";
        }
    }

    /** viewpublicphotos.php?auth=user (public photos) or viewphotos.php?auth=user:sha1hex(password) (all). */
    private String gallery(boolean publicOnly, String auth) throws IOException {
        String user = auth == null ? "" : auth.split(":")[0].trim().toLowerCase();
        Account a = account(user);
        if (a == null || (!publicOnly && !auth.endsWith(":" + sha1Hex(a.password)))) {
            return "<html><body>No such user or wrong password.</body></html>";
        }
        StringBuilder b = new StringBuilder("<html><body><h3>Photos of " + user + "</h3>");
        String[] names = uploadDir.list();
        java.util.Arrays.sort(names);
        for (String f : names) {
            if (f.matches("\\d+-" + java.util.regex.Pattern.quote(user) + "-photo(-public|-private)?\\..*")
                    && !(publicOnly && f.contains("-photo-private."))) {
                b.append("<p><img src=\"http://www.app.example/files/").append(f).append("\" width=\"240\"> ")
                        .append(f).append("</p>");
            }
        }
        return b.append("</body></html>").toString();
    }
}
