package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 11 (browse the phone's photos, select, queue; the outbox uploads them, keeps them across restarts,
 * marks uploaded files, stores thumbnails) and 13 (upload status screen).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoOutboxTest {
    static File photos;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        photos = new File(Phone.run, "phone/c/photos");
        standin.SamplePhotos.main(new String[] {photos.getPath(), "3"});
        Phone.signIn("alice", "alice1");
    }

    /** Job 11: two photos picked in the browser arrive whole, are marked uploaded and leave thumbnails. */
    @Test
    public void a_browseSelectAndUpload() throws Exception {
        PhotoListItem pager = openBrowser();
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        waitForPreview(pager);
        Phone.key(Phone.FIRE);
        Phone.press("Done");
        Vector picked = items((PhotoListItem) ((Form) Phone.current()).get(0));
        assertEquals(2, picked.size());
        for (Object o : picked) {
            assertNotNull("thumbnail", ((ImageEntry) o).image);
        }
        Phone.press("Upload");
        Phone.waitForTitle("Buddy list");
        for (int i = 0; i < 2; i++) {
            String url = ((ImageEntry) picked.elementAt(i)).name;
            File upload = CameraUploadTest.waitForUpload(i + 1);
            assertTrue(upload.getName(), upload.getName().endsWith("-alice-photo-private.png"));
            assertArrayEquals(url, Files.readAllBytes(local(url).toPath()), Files.readAllBytes(upload.toPath()));
            waitForMark(url);
        }
        assertEquals(2, RecordStore.openRecordStore("PelraVikImageStore", false).getNumRecords());

        Vector shown = items(openBrowser());
        int marked = 0;
        for (Object o : shown) {
            ImageEntry e = (ImageEntry) o;
            assertEquals(e.name, e.name.equals(((ImageEntry) picked.elementAt(0)).name)
                || e.name.equals(((ImageEntry) picked.elementAt(1)).name), e.uploaded);
            marked += e.uploaded ? 1 : 0;
        }
        assertEquals(2, marked);
        Phone.key(Phone.FIRE); Phone.press("Done"); Phone.key(Phone.FIRE); // ticked, then unticked when confirming
        Phone.press("Upload"); // with nothing picked, back to the buddy list
        Phone.waitForTitle("Buddy list");
        BuddyListScreen list = Phone.midlet.mainController.peerSession.buddyList;
        assertTrue("the buddy list is active again", list.mainListActive && !list.busy);
    }

    /** Job 13: the status screen counts the photo uploads, apart from voice messages. */
    @Test
    public void b_statusScreenCounts() throws Exception {
        for (int i = 0; i < 9; i++) {
            Phone.key(Phone.RIGHT); // toolbar, 10th entry
        }
        Phone.key(Phone.FIRE);
        Form form = (Form) Phone.waitForTitle("Upload status");
        UploadStatusForm stats = (UploadStatusForm) field(form.get(0), "stats");
        assertEquals("pending, succeeded, failed photos; pending, succeeded, failed voice messages", "0 2 0 0 0 0",
            stats.photoActive + " " + stats.photoSucceeded + " " + stats.photoFailed + " "
                + stats.voiceActive + " " + stats.voiceSucceeded + " " + stats.voiceFailed);
        Phone.press("OK");
        Phone.waitForTitle("Buddy list");
    }

    /**
     * Job 11: a photo queued while the outbox is held (as when nobody is signed in) stays in the record store; an
     * outbox built at the next start loads it and, once signed in, uploads it and empties the store.
     */
    @Test
    public void c_queueKeptAcrossRestart() throws Exception {
        OutBox.paused = true;
        PhotoListItem pager = openBrowser();
        Phone.key(Phone.RIGHT);
        waitForPreview(pager);
        Phone.key(Phone.RIGHT);
        waitForPreview(pager);
        Phone.key(Phone.FIRE);
        Phone.press("Done");
        String url = ((ImageEntry) items((PhotoListItem) ((Form) Phone.current()).get(0)).elementAt(0)).name;
        Phone.press("Upload");
        Phone.waitForTitle("Buddy list");
        assertEquals(1, outboxRecords());

        AppController.outBox.items.removeAllElements(); // the old process is gone
        AppController.outBox = new OutBox(); // as MainController does at start
        assertEquals(1, AppController.outBox.items.size());
        assertEquals(url, ((MediaEntry) AppController.outBox.items.elementAt(0)).fileName);
        OutBox.paused = false; // as the sign-in does
        File upload = CameraUploadTest.waitForUpload(3);
        assertArrayEquals(Files.readAllBytes(local(url).toPath()), Files.readAllBytes(upload.toPath()));
        waitForMark(url);
        Phone.waitFor(new Callable<Object>() {
            public Object call() throws Exception {
                return outboxRecords() == 0;
            }
        });
    }

    /**
     * Job 11, the network down: the upload is counted failed, not done, and stays in the record store; the
     * outbox of the next start sends it.
     */
    @Test
    public void d_failedUploadKeptForNextStart() throws Exception {
        OutBox.paused = true;
        openBrowser();
        Phone.key(Phone.FIRE);
        Phone.press("Done");
        String url = ((ImageEntry) items((PhotoListItem) ((Form) Phone.current()).get(0)).elementAt(0)).name;
        Phone.press("Upload");
        Phone.waitForTitle("Buddy list");
        final UploadStatusForm stats = AppController.chatSession.uploadStatus;
        String port = CameraUploadTest.networkDown();
        try {
            OutBox.paused = false;
            Phone.waitFor(new Callable<Object>() {
                public Object call() {
                    return stats.photoFailed == 1 && AppController.outBox.items.isEmpty();
                }
            });
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(3, stats.photoSucceeded);
        assertEquals(1, outboxRecords());

        AppController.outBox = new OutBox();
        OutBox.paused = false;
        assertArrayEquals(Files.readAllBytes(local(url).toPath()), Files.readAllBytes(CameraUploadTest.waitForUpload(4).toPath()));
        Phone.waitFor(new Callable<Object>() {
            public Object call() throws Exception {
                return outboxRecords() == 0;
            }
        });
    }

    /** Job 11: a part that is done leaves the upload queue, and the other parts stay queued. */
    @Test
    public void e_donePartLeavesQueue() {
        HttpRequest first = new HttpRequest(null, "http://upload.example/", "POST", null);
        HttpRequest second = new HttpRequest(null, "http://upload.example/", "POST", null);
        TaskQueue.addToQueue(first);
        TaskQueue.addToQueue(second);
        TaskQueue.removeFromQueue(second);
        assertTrue(AppController.pendingUploads.contains(first));
        assertFalse(AppController.pendingUploads.contains(second));
        TaskQueue.removeFromQueue(first);
        assertFalse(AppController.pendingUploads.contains(first));
    }

    /**
     * Job 11: photos with one modification time are each listed once. A tap on the preview changes neither the
     * page nor a pick; a tap on the second row of the confirm list toggles the second photo.
     */
    @Test
    public void f_sameTimesAndTaps() throws Exception {
        for (File f : photos.listFiles()) {
            f.setLastModified(1262304000000L);
        }
        PhotoListItem pager = openBrowser();
        java.util.HashSet<String> names = new java.util.HashSet<String>();
        for (Object o : items(pager)) {
            names.add(((ImageEntry) o).name);
        }
        assertEquals(3, names.size());
        tap(pager, 2);
        assertEquals(1, field(pager, "selectedIndex"));
        assertArrayEquals(new boolean[] {false, false, false}, (boolean[]) field(pager, "selected"));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        waitForPreview(pager);
        Phone.key(Phone.FIRE);
        Phone.press("Done");
        tap((PhotoListItem) ((Form) Phone.current()).get(0), 2);
        assertArrayEquals(new boolean[] {true, false, true}, (boolean[]) field(((Form) Phone.current()).get(0), "selected"));
        Phone.press("Back");
        Phone.press("Back");
        Phone.waitForTitle("Buddy list");
    }

    /** Job 11: Done while the scan's gauge shows waits for the grid; Back then leaves, and the scan ends quietly. */
    @Test
    public void g_doneAndBackWhileScanning() throws Exception {
        final Vector<Throwable> died = new Vector<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
        try {
            Displayable list = Phone.current();
            Phone.press("Upload photos");
            while (Phone.current() == list) {
                Thread.yield(); // no sleep: the scan of the photos is quick
            }
            Form form = (Form) Phone.current(); // the gauge; the picker is the form's listener
            PhotoUploader picker = (PhotoUploader) Phone.call(form, "getCommandListener");
            picker.commandAction((Command) field(picker, "doneCommand"), form);
            picker.commandAction((Command) field(picker, "backCommand"), form);
            Phone.waitFor(() -> picker.previewGrid != null); // the scan is through (it may end before the Back)
            Thread.sleep(500);
            assertEquals("[]", died.toString());
            assertSame(list, Phone.current());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Taps the list's row-th row (rows are drawn rowHeight apart from y = 5) on the display's event thread. */
    static void tap(final PhotoListItem list, int row) throws Exception {
        Phone.waitFor(() -> (Integer) field(list, "visibleRows") > 0); // laid out
        ChatTest.tap(list, 20, 5 + (Integer) field(list, "rowHeight") * (row - 1) + 10);
    }

    static PhotoListItem openBrowser() throws Exception {
        Phone.press("Upload photos");
        final Form form = (Form) Phone.waitForTitle("Upload photos");
        PhotoListItem pager = (PhotoListItem) Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return form.size() > 0 && form.get(0) instanceof PhotoListItem ? form.get(0) : null;
            }
        });
        assertEquals(3, items(pager).size());
        waitForPreview(pager);
        return pager;
    }

    static void waitForPreview(final PhotoListItem pager) throws Exception {
        Phone.waitFor(new Callable<Object>() {
            public Object call() throws Exception {
                return Boolean.TRUE.equals(field(pager, "previewReady")) && Boolean.FALSE.equals(field(pager, "loading"));
            }
        });
    }

    static void waitForMark(final String url) throws Exception {
        Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return new SelectedImageStore().contains(url);
            }
        });
    }

    /** Left open: the phone shares one open store per name, and the outbox keeps it open. */
    static int outboxRecords() throws Exception {
        return RecordStore.openRecordStore("FileOutBox", false).getNumRecords();
    }

    static File local(String url) {
        return new File(photos, url.substring(url.lastIndexOf('/') + 1));
    }

    static Vector items(PhotoListItem list) throws Exception {
        return (Vector) field(list, "items");
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
