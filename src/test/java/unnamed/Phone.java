package unnamed;

import PelraVik.PMEMIDlet;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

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

    /** Presses a key on the screen shown (Phone.UP ... FIRE, or a key code). */
    static void key(int code) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        m.invoke(d, code);
        Method r = Displayable.class.getDeclaredMethod("keyReleased", int.class);
        r.setAccessible(true);
        r.invoke(d, code);
    }

    static Object call(Displayable d, String method) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(d);
    }
}
