package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 10 (camera snapshot, uploaded in the background or interactively, Facebook destination), 12 (photo
 * settings, kept) and 14 (web gallery). alice's external settings (ext=100;101) allow Facebook.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CameraUploadTest {
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        Phone.signIn("alice", "alice1");
    }

    /** Job 10, one-click mode, the network down: the upload status counts the snapshot failed. */
    @Test
    public void a0_failedBackgroundUploadCountedFailed() throws Exception {
        final UploadStatusForm stats = Phone.midlet.mainController.peerSession.uploadStatus;
        String port = networkDown();
        try {
            Phone.press("Click and upload");
            waitForCapture();
            Phone.press("Capture");
            Phone.waitFor(new Callable<Object>() {
                public Object call() {
                    return stats.photoFailed == 1 && stats.photoActive == 0;
                }
            });
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        waitForCapture();
        Phone.press("Exit");
        Phone.waitForTitle("Buddy list");
    }

    /** Job 10, default one-click mode: Capture uploads the snapshot whole and the viewfinder stays. */
    @Test
    public void a_backgroundSnapshotArrivesWhole() throws Exception {
        Phone.press("Click and upload");
        Displayable viewfinder = waitForCapture();
        Phone.press("Capture");
        File upload = waitForUpload(1);
        assertArrayEquals(snapshot(), Files.readAllBytes(upload.toPath()));
        assertTrue(upload.getName().endsWith("-alice-photo.jpg"));
        assertSame(viewfinder, waitForCapture());
        Phone.press("Exit");
        Phone.waitForTitle("Buddy list");
    }

    /**
     * Job 12: public, interactive and hints chosen on the settings screen are saved and shown again; job 10:
     * the interactive upload sends the description and, with Facebook switched on, both destinations.
     */
    @Test
    public void b_settingsThenInteractiveUploadToFacebook() throws Exception {
        Phone.press("More options");
        Phone.waitForTitle("More options");
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.press("Select");
        Phone.waitForTitle("Settings");
        Phone.press("Select");
        Phone.waitForTitle("Photo settings");
        keys(Phone.FIRE); // Public upload
        keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Interactive send
        keys(Phone.DOWN, Phone.FIRE); // Show hints
        Phone.press("OK");
        Phone.waitForTitle("Settings");
        UploadSettingsStore kept = new UploadSettingsStore();
        assertTrue(kept.isPublicUpload() && !kept.isBackgroundUpload() && kept.isShowHints());
        Phone.press("Select");
        Form settings = (Form) Phone.waitForTitle("Photo settings");
        assertArrayEquals(new boolean[] {false, true, false, false, false, true, false, true, false},
            ((CheckListItem) settings.get(0)).checked);
        Phone.press("OK");
        Phone.waitForTitle("Settings");
        Phone.press("Back");
        Phone.waitForTitle("More options");
        Phone.press("Back");
        Phone.waitForTitle("Buddy list");

        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.RIGHT); // toolbar: Talkmate Chat ... Facebook (6th)
        }
        Phone.key(Phone.FIRE);
        Phone.waitForTitle("Settings");
        Phone.key(Phone.FIRE); // Upload photos to Facebook
        Phone.press("Back");
        Phone.waitForTitle("Buddy list");

        Phone.press("Click and upload");
        waitForCapture();
        Phone.press("Capture");
        Form preview = (Form) Phone.waitForTitle("Camera");
        ((TextField) preview.get(0)).setString("harbour");
        Phone.press("Upload");
        final Form status = (Form) Phone.waitForTitle("PicHub");
        File upload = waitForUpload(2);
        assertArrayEquals(snapshot(), Files.readAllBytes(upload.toPath()));
        Phone.waitFor(new Callable<Object>() {
            public Object call() throws Exception {
                java.lang.reflect.Field message = DownloadGauge.class.getDeclaredField("message");
                message.setAccessible(true);
                return "Upload complete.".equals(message.get(status.get(0)));
            }
        });
        String index = new String(Files.readAllBytes(new File(uploads(), "index.txt").toPath()), "UTF-8");
        assertTrue(index, index.contains("desc=harbour"));
        assertTrue(index, index.contains("DID=100,UID=alice,isPublic=1 DID=101,UID=alice,isPublic=1"));
        Phone.press("Exit");
        waitForCapture();
        // a second capture in the same camera session: its description field has the focus, as the first had
        Phone.press("Capture");
        preview = (Form) Phone.waitForTitle("Camera");
        java.lang.reflect.Method hasFocus = javax.microedition.lcdui.Item.class.getDeclaredMethod("hasFocus");
        hasFocus.setAccessible(true);
        assertEquals(true, hasFocus.invoke(preview.get(0)));
        Phone.press("Back");
        waitForCapture();
        Phone.press("Exit");
        Phone.waitForTitle("Buddy list");
    }

    /** Job 10, interactive, the network down: the upload screen says that the upload failed. */
    @Test
    public void ba_failedInteractiveUploadSaysSo() throws Exception {
        String port = networkDown();
        try {
            Phone.press("Click and upload");
            waitForCapture();
            Phone.press("Capture");
            Phone.waitForTitle("Camera");
            Phone.press("Upload");
            Phone.waitForTitle("PicHub");
            Phone.waitFor(new Callable<Object>() {
                public Object call() {
                    return Phone.formText().contains("Upload failed.");
                }
            });
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        Phone.press("Exit");
        waitForCapture();
        Phone.press("Exit");
        Phone.waitForTitle("Buddy list");
    }

    /** Job 14: the phone is asked to open a buddy's public photos and my own photos. */
    @Test
    public void c_webGallery() throws Exception {
        Phone.press("More options");
        Phone.waitForTitle("More options");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.press("Select");
        Phone.key(Phone.DOWN);
        Phone.press("Select");
        assertEquals("http://www.app.example/mobile/viewpublicphotos.php?auth=bob", Phone.opened.get(0));
        // sha1("alice1") in hex
        assertEquals("http://www.app.example/mobile/viewphotos.php?auth=alice:57506e62eee113e203333a496940a4d34af23466",
            Phone.opened.get(1));
    }

    /** Points the phone's HTTP proxy at a closed port, as when the network is down; returns the port it had. */
    static String networkDown() throws Exception {
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "" + Phone.freePort());
        return port;
    }

    /** Presses keys on the screen shown. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Phone.key(code);
        }
    }

    static Displayable waitForCapture() throws Exception {
        return (Displayable) Phone.waitFor(new Callable<Object>() {
            public Object call() throws Exception {
                Displayable d = Phone.current();
                return d instanceof Canvas && hasCommand(d, "Capture") ? d : null;
            }
        });
    }

    static boolean hasCommand(Displayable d, String label) throws Exception {
        for (Object c : (java.util.Vector) Phone.call(d, "getCommands")) {
            if (((javax.microedition.lcdui.Command) c).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    static File uploads() {
        return new File(Phone.run, "server/uploads");
    }

    /** Waits until the server has stored and listed its n-th upload; returns the file. */
    static File waitForUpload(final int n) throws Exception {
        return (File) Phone.waitFor(new Callable<Object>() {
            public Object call() throws Exception {
                File index = new File(uploads(), "index.txt");
                if (index.exists()) {
                    for (String line : Files.readAllLines(index.toPath())) {
                        String[] f = line.split("\t");
                        if (f[1].equals("" + n) && f[2].startsWith("photo")) {
                            return new File(uploads(), f[4]);
                        }
                    }
                }
                return null;
            }
        });
    }

    /** What the phone's camera gives for the app's first snapshot encoding. */
    static byte[] snapshot() throws Exception {
        Player camera = Manager.createPlayer("capture://video");
        camera.realize();
        byte[] data = ((VideoControl) camera.getControl("VideoControl")).getSnapshot(AppController.landscapeEncoding);
        camera.close();
        return data;
    }
}
