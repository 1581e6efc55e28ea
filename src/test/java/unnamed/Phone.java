package unnamed;

import PelraVik.PMEMIDlet;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Test helper: one phone a JVM (Surefire forks a JVM per test class). Starts the server stand-in on free
 * ports and the app headless in MicroEmulator, the way run.sh does, and presses keys and commands as a
 * person would.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static File run;
    static int httpPort, chatPort;
    static PMEMIDlet midlet;
    /** The URLs the app asked the phone to open. */
    static final CopyOnWriteArrayList<String> opened = new CopyOnWriteArrayList<String>();

    /** Starts the servers (with extra standin.Servers options) and the app; returns at the main menu. */
    static void start(String... serverOptions) throws Exception {
        run = Files.createTempDirectory("phone").toFile();
        httpPort = freePort();
        chatPort = freePort();
        String[] args = {"--accounts", "stubs/accounts.txt", "--data", new File(run, "server").getPath(),
            "--http-port", "" + httpPort, "--chat-port", "" + chatPort, "--echo-seconds", "300"};
        String[] all = new String[args.length + serverOptions.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(serverOptions, 0, all, args.length, serverOptions.length);
        standin.Servers.main(all);

        File phone = new File(run, "phone");
        new File(phone, "c/photos").mkdirs();
        new File(phone, "e").mkdirs();
        File config = new File(run, "home/.microemulator/config2.xml");
        config.getParentFile().mkdirs();
        write(config, "<config><extensions><extension><className>org.microemu.cldc.file.FileSystem</className>"
            + "<properties><property name=\"fsRoot\" value=\"" + phone.getPath() + "\"/></properties>"
            + "</extension></extensions></config>");
        write(new File(run, "phonebook.txt"), "Anna Berg;+46701234567;+4681234567\nBo Ek;+46707654321\n");
        System.setProperty("user.home", new File(run, "home").getPath());
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + httpPort);
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        System.setProperty("fileconn.dir.tones", "file:///c/tones/");
        System.setProperty("fileconn.dir.memorycard", "file:///e/");
        System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
        System.setProperty("supports.audio.capture", "true");
        System.setProperty("pim.contacts.file", new File(run, "phonebook.txt").getPath());
        System.setProperty("sms.outbox.file", new File(run, "sms-outbox.txt").getPath());
        File jad = new File(run, "PelraVik.jad");
        write(jad, "MIDlet-1: PelraVik, /pelravik_16X16.png, PelraVik.PMEMIDlet\nMIDlet-Name: PelraVik\n"
            + "MIDlet-Version: 1.0.0\nMIDlet-Vendor: PelraVik\nMicroEdition-Profile: MIDP-2.0\n"
            + "MicroEdition-Configuration: CLDC-1.1\nChat-Address: socket://localhost:" + chatPort + "\n");
        loadMessages();
        // Headless reads no config2.xml by itself; without this --impl registers the FileSystem without its
        // fsRoot, which then roots at user.home/.microemulator/filesystem instead of phone/.
        org.microemu.app.Config.loadConfig(null, null);
        org.microemu.app.Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem",
            "--appclassloader", "system", "PelraVik.PMEMIDlet", "--propertiesjad", jad.getPath()});
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
            new Class[] {MicroEmulator.class}, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                    if (m.getName().equals("platformRequest")) {
                        opened.add((String) a[0]);
                        return Boolean.FALSE;
                    }
                    return m.invoke(emulator, a);
                }
            }));
        midlet = (PMEMIDlet) waitFor(new Callable<Object>() {
            public Object call() {
                return MIDletBridge.getCurrentMIDlet() instanceof PMEMIDlet ? MIDletBridge.getCurrentMIDlet() : null;
            }
        });
        waitForTitle("PelraVik");
    }

    /**
     * On a phone (and in MicroEmulator's MIDlet class loader) Localizer finds its messages through
     * Runtime's class; a test runs the app from the system class loader, where Java 9+ looks only in
     * java.base for that class's resources. So the test hands Localizer's own reader the file.
     */
    static void loadMessages() throws Exception {
        java.lang.reflect.Field f = Localizer.class.getDeclaredField("messages");
        f.setAccessible(true);
        f.set(null, new java.util.Hashtable());
        Method load = Localizer.class.getDeclaredMethod("loadProperties", java.io.InputStream.class);
        load.setAccessible(true);
        load.invoke(null, Phone.class.getResourceAsStream("/PelraVik/messages.properties"));
    }

    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Polls until the callable gives a value other than null and false (30 s at most: after the login
     * the session waits up to 20 s for data that its reader thread has already taken).
     */
    static Object waitFor(Callable<?> c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Object v = null;
        while (System.currentTimeMillis() < end) {
            try {
                v = c.call();
            } catch (RuntimeException e) {
                v = null;
            }
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out; the screen is " + describe(current()));
    }

    static Displayable current() {
        return Display.getDisplay(midlet != null ? midlet : MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static String describe(Displayable d) {
        return d == null ? "none" : d.getClass().getName() + " \"" + d.getTitle() + "\"";
    }

    /** Waits until the screen shown has this title. */
    static Displayable waitForTitle(final String title) throws Exception {
        return (Displayable) waitFor(new Callable<Object>() {
            public Object call() {
                Displayable d = current();
                return d != null && title.equals(d.getTitle()) ? d : null;
            }
        });
    }

    /** Runs the command with this label on the screen shown, as the soft key would. */
    static void press(String label) throws Exception {
        Displayable d = current();
        for (Object o : (Vector) call(d, "getCommands")) {
            Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe(d));
    }

    /**
     * Presses a key on the screen shown (Phone.UP ... FIRE, or a key code) as the keypad does, on the display's
     * event thread, and returns once it is handled and painted. A setCurrent of the Form already shown hides it
     * and shows it again through that queue (see the stand-in Screen); in between it has no focused item
     * (focusItemIndex -2), so the key waits behind the re-show.
     */
    static void key(final int code) throws Exception {
        final Field focus = Form.class.getDeclaredField("focusItemIndex");
        focus.setAccessible(true);
        final Method pressed = Displayable.class.getDeclaredMethod("keyPressed", int.class);
        final Method released = Displayable.class.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        serially("key " + code, d -> {
            if (d instanceof Form && focus.getInt(d) == -2) {
                return false;
            }
            pressed.invoke(d, code);
            released.invoke(d, code);
            return true;
        });
    }

    /** A step on the display's event thread, given the screen shown; false: not ready, queue it again. */
    interface Step {
        boolean run(Displayable current) throws Exception;
    }

    /**
     * Runs step on the display's event thread, again behind what the queue holds while it is not ready, and
     * returns once the repaint it asked for has run (painting moves some cursors). An exception of the step
     * reaches the caller; what names the step when nothing answers in 30 s.
     */
    static void serially(String what, final Step step) throws Exception {
        final Display display = Display.getDisplay(midlet);
        final LinkedBlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    if (!step.run(display.getCurrent())) {
                        display.callSerially(this);
                        return;
                    }
                    display.callSerially(() -> done.add(Boolean.TRUE));
                } catch (Exception e) {
                    done.add(e);
                }
            }
        });
        Object result = done.poll(30, TimeUnit.SECONDS);
        if (result instanceof Exception) {
            throw (Exception) result;
        }
        if (result == null) {
            throw new AssertionError(what + " not handled; the screen is " + describe(current()));
        }
    }

    static Object call(Displayable d, String method) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** From the main menu: signs in without auto-login and waits until the session is signed in. */
    static void signIn(String user, String password) throws Exception {
        key(FIRE);
        ((javax.microedition.lcdui.TextBox) waitForTitle("User name:")).setString(user);
        press("OK");
        ((javax.microedition.lcdui.TextBox) waitForTitle("Password:")).setString(password);
        press("OK");
        waitForTitle("Login Settings");
        press("OK");
        waitSignedIn();
    }

    /** Waits until the recorder on screen is capturing, so that its Stop is answered with Send. */
    static void waitRecording() throws Exception {
        waitFor(() -> AppController.uploadScreen != null && current() == AppController.uploadScreen.recordForm
            && AppController.uploadScreen.player != null
            && AppController.uploadScreen.player.getState() == javax.microedition.media.Player.STARTED);
    }

    /** Whether the screen shown has a command with this label. */
    static boolean hasCommand(String label) throws Exception {
        for (Object o : (Vector) call(current(), "getCommands")) {
            if (((Command) o).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the StringItems (labels and texts) on the Form shown; "" for other screens. */
    static String formText() {
        StringBuilder b = new StringBuilder();
        if (current() instanceof javax.microedition.lcdui.Form) {
            javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) current();
            for (int i = 0; i < f.size(); i++) {
                if (f.get(i) instanceof javax.microedition.lcdui.StringItem) {
                    javax.microedition.lcdui.StringItem s = (javax.microedition.lcdui.StringItem) f.get(i);
                    b.append(s.getLabel()).append(' ').append(s.getText()).append('\n');
                }
            }
        }
        return b.toString();
    }

    /**
     * Waits for the buddy list and then for the session's next pass, which stores the account and starts the
     * voice-message handler (a person is never quicker than that pass; a test can be).
     */
    static void waitSignedIn() throws Exception {
        waitForTitle("Buddy list");
        waitFor(new Callable<Object>() {
            public Object call() {
                ChatSession s = midlet.mainController.peerSession;
                return s != null && s.linkHandler != null && s.credentialsSaved;
            }
        });
    }

    /**
     * The next start of the app: once it has exited to the emulator's launcher, starts it again in the same
     * emulator (the record stores stay), as the launcher's Start does; returns when the new MIDlet runs.
     */
    static void restart() throws Exception {
        final Object old = midlet;
        Object launcher = waitFor(new Callable<Object>() {
            public Object call() {
                return MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher ? MIDletBridge.getCurrentMIDlet() : null;
            }
        });
        java.lang.reflect.Field common = org.microemu.app.launcher.Launcher.class.getDeclaredField("common");
        common.setAccessible(true);
        ((org.microemu.app.CommonInterface) common.get(launcher)).initMIDlet(true);
        midlet = (PMEMIDlet) waitFor(new Callable<Object>() {
            public Object call() {
                Object m = MIDletBridge.getCurrentMIDlet();
                return m instanceof PMEMIDlet && m != old ? m : null;
            }
        });
    }

    /**
     * A second chat user for a test, speaking the wire protocol (PMe frames, login challenge) to the chat
     * stand-in: signs in, asks for its buddy list, answers echo, and keeps every other frame it gets.
     */
    static final class ChatUser {
        final String name;
        private final java.net.Socket socket;
        private final java.io.DataInputStream in;
        final java.util.concurrent.LinkedBlockingQueue<String> received = new java.util.concurrent.LinkedBlockingQueue<String>();

        ChatUser(String name, String password) throws Exception {
            this.name = name;
            socket = new java.net.Socket("localhost", chatPort);
            in = new java.io.DataInputStream(socket.getInputStream());
            send("<message><type>request</type><command>login</command><requestId>1</requestId><network>pelravik</network><id>"
                + name + "</id></message>");
            String challenge = read();
            java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-1");
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest(password.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            String hash = java.util.Base64.getEncoder().encodeToString(sha.digest((value(challenge, "challenge") + hex).getBytes("UTF-8")));
            send("<message><type>response</type><command>loginChallenge</command><requestId>" + value(challenge, "requestId")
                + "</requestId><response>" + hash + "</response></message>");
            if (!read().contains("<response>ok</response>")) {
                throw new AssertionError(name + " was not signed in");
            }
            send("<message><type>request</type><command>getBuddyList</command><requestId>2</requestId></message>");
            Thread reader = new Thread() {
                public void run() {
                    try {
                        while (true) {
                            String frame = read();
                            if (frame.contains("<command>echo</command>")) {
                                send("<message><type>response</type><command>echo</command><requestId>" + value(frame, "requestId")
                                    + "</requestId><response>ok</response></message>");
                            } else {
                                received.add(frame);
                            }
                        }
                    } catch (Exception e) {
                        // closed
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
        }

        synchronized void send(String xml) throws Exception {
            byte[] payload = xml.getBytes("UTF-8");
            java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
            new java.io.DataOutputStream(frame).write(new byte[] {'P', 'M', 'e', 0});
            new java.io.DataOutputStream(frame).writeInt(payload.length);
            frame.write(payload);
            socket.getOutputStream().write(frame.toByteArray());
            socket.getOutputStream().flush();
        }

        /** Sends an instant message; with a link it is a voice message. */
        void sendMessage(String to, String text, String link) throws Exception {
            send("<message><type>notice</type><command>instantMessage</command><requestor>" + name + "</requestor><recipients><recipient>"
                + to + "</recipient></recipients><storeAndForward>true</storeAndForward><message><type>notice</type>"
                + "<command>instantMessage</command><instantMessage>" + text + "</instantMessage>"
                + (link == null ? "" : "<link>" + link + "</link><isvoicebomb>true</isvoicebomb>") + "</message></message>");
        }

        /** Waits for the first frame received that contains this text (30 s at most). */
        String waitFor(String text) throws Exception {
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                String frame = received.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (frame != null && frame.contains(text)) {
                    return frame;
                }
            }
            throw new AssertionError(name + " got no message with " + text);
        }

        void close() throws Exception {
            socket.close();
        }

        private String read() throws Exception {
            byte[] head = new byte[8];
            in.readFully(head);
            byte[] payload = new byte[((head[4] & 0xff) << 24) | ((head[5] & 0xff) << 16) | ((head[6] & 0xff) << 8) | (head[7] & 0xff)];
            in.readFully(payload);
            if ((head[3] & 1) != 0) {
                java.util.zip.InflaterInputStream z = new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(payload));
                java.io.ByteArrayOutputStream plain = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = z.read(buf)) > 0;) {
                    plain.write(buf, 0, n);
                }
                payload = plain.toByteArray();
            }
            return new String(payload, "UTF-8");
        }

        /** The text of the first element with this name. */
        static String value(String xml, String element) {
            int start = xml.indexOf("<" + element + ">");
            int end = xml.indexOf("</" + element + ">", start);
            return start < 0 || end < 0 ? null : xml.substring(start + element.length() + 2, end);
        }
    }

    /**
     * Taps (presses and releases) the first item of the Form shown at x, y of its content, as the touch screen
     * does, on the display's event thread; returns once it is handled and painted (as key does).
     */
    static void tap(final int x, final int y) throws Exception {
        final Field focus = Form.class.getDeclaredField("focusItemIndex");
        final Field top = javax.microedition.lcdui.Screen.class.getDeclaredField("contentTop");
        final Field scroll = Displayable.class.getDeclaredField("viewPortY");
        final Method label = javax.microedition.lcdui.CustomItem.class.getDeclaredMethod("labelHeight");
        final Method pressed = Displayable.class.getDeclaredMethod("pointerPressed", int.class, int.class);
        final Method released = Displayable.class.getDeclaredMethod("pointerReleased", int.class, int.class);
        java.lang.reflect.AccessibleObject.setAccessible(new java.lang.reflect.AccessibleObject[] {focus, top, scroll, label, pressed, released}, true);
        serially("tap", d -> {
            Form f = (Form) d;
            if (focus.getInt(f) == -2 || top.getInt(f) == 0) {
                return false; // still being shown, or not painted yet
            }
            int yy = y + top.getInt(f) - scroll.getInt(f) + (Integer) label.invoke(f.get(0));
            pressed.invoke(f, x, yy);
            released.invoke(f, x, yy);
            return true;
        });
    }
}
