package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 17 with more messages in a folder: each row stays its message, also in the "view by user" list,
 * whose Play, Delete and Save act on the row chosen there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoiceBoxRowsTest {
    static final String LINK = "http://upload.example/vb/7-bob-voice.wav";

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        VoiceBoxTest.writeWav(new File(Phone.run, "server/uploads/7-bob-voice.wav"));
        Phone.signIn("alice", "alice1");
    }

    /** An Inbox or Sent entry stored without time or date keeps its row; Delete removes the row chosen. */
    @Test
    public void a_undatedEntryKeepsItsRow() throws Exception {
        for (String store : new String[] {"VBArchiveIbox", "VBArchiveSent"}) {
            new RecordCache(store, 50).addEntry(new VoiceBoxMessage("bob@pelravik", false, LINK, null, null, null, null));
            new RecordCache(store, 50).addEntry(new VoiceBoxMessage("carol@pelravik", false, LINK, null, null,
                AppController.dateText, AppController.timeText));
        }
        VoiceBoxTest.openFolder(0, "Inbox");
        deleteCarol("VBArchiveIbox");
        Phone.press("Back");
        VoiceBoxTest.folder(1, "Sent");
        deleteCarol("VBArchiveSent");
        Phone.press("Back");
        Phone.waitForTitle("Voice box");
        Phone.press("Back");
        Phone.waitForTitle("More options");
        Phone.press("Back");
        Phone.waitForTitle("Buddy list");
    }

    static void deleteCarol(String store) throws Exception {
        assertEquals(2, VoiceBoxTest.rows().size());
        VoiceBoxTest.selectRow("carol");
        Phone.press("Delete");
        Phone.waitFor(() -> new RecordCache(store, 50).entries.size() == 1);
        assertEquals("bob@pelravik", ((VoiceBoxMessage) new RecordCache(store, 50).entries.elementAt(0)).user);
    }

    /**
     * From the Inbox's first row, "view by user" lists bob's five messages; Play, Delete and Save there act
     * on the row chosen in that list, Delete on its first row updates it, Back leaves the Inbox's Delete to
     * the Inbox; the Saved folder's "view by user" opens too.
     */
    @Test
    public void b_viewByUserActsOnItsRow() throws Exception {
        RecordCache inbox = new RecordCache("VBArchiveIbox", 50);
        while (inbox.entries.size() > 0) {
            inbox.removeEntryAt(0);
        }
        for (int i = 1; i <= 5; i++) {
            inbox.addEntry(new VoiceBoxMessage("bob@pelravik", false, LINK, null, null, AppController.dateText, "0" + i + ":00:00AM"));
        }
        VoiceBoxTest.openFolder(0, "Inbox");
        ItemList inboxList = (ItemList) ((Form) Phone.current()).get(0);
        String first = inboxList.getSelectedLabel();
        VoiceBoxTest.viewByUser(5);
        String played = selectOtherRow(first);
        Phone.press("Play");
        Phone.waitForTitle("Voice message");
        Phone.waitFor(() -> Phone.hasCommand("Reply"));
        Phone.press("Exit");
        Phone.waitForTitle("View by user");
        assertTrue(entry(played).read);
        assertFalse(entry(first).read);

        String deleted = selectOtherRow(first);
        Phone.press("Delete");
        Phone.waitFor(() -> VoiceBoxTest.rows().size() == 4);
        assertNull(entry(deleted));
        assertNotNull(entry(first));

        // back in the Inbox, its Delete removes the Inbox's row and stays there
        Phone.press("Back");
        Phone.waitForTitle("Inbox");
        Phone.press("Delete");
        Phone.key(Phone.UP);
        assertEquals("Inbox", Phone.current().getTitle());
        assertEquals(3, VoiceBoxTest.rows().size());
        assertEquals(3, VoiceBoxTest.inbox().entries.size());

        first = inboxList.getSelectedLabel();
        VoiceBoxTest.viewByUser(3);
        String saved = selectOtherRow(first);
        Phone.press("Save");
        Form edit = (Form) Phone.waitFor(() -> Phone.current() instanceof Form && ((Form) Phone.current()).size() == 2 ? Phone.current() : null);
        ((TextField) edit.get(0)).setString("work");
        Phone.press("Save");
        Phone.waitForTitle("Inbox");
        VoiceBoxMessage m = (VoiceBoxMessage) new RecordCache("VBArchiveSaved", 500).entries.elementAt(0);
        assertEquals(saved, m.time + " " + m.user);
        assertNotNull(entry(first));

        // Delete on the first row of "view by user" updates that list
        VoiceBoxTest.viewByUser(2);
        while (((ItemList) ((Form) Phone.current()).get(0)).getSelectedIndex() > 0) {
            Phone.key(Phone.UP);
        }
        Phone.press("Delete");
        Phone.waitFor(() -> VoiceBoxTest.inbox().entries.size() == 1);
        Phone.key(Phone.UP);
        assertEquals(1, VoiceBoxTest.rows().size());
        Phone.press("Back");
        Phone.waitForTitle("Inbox");
        Phone.press("Back");

        // Saved rows read "user-tag": "view by user" opens there too
        VoiceBoxTest.folder(2, "Saved");
        VoiceBoxTest.viewByUser(1);
    }

    /** Selects the last row of the list shown whose label is not label; returns its label. */
    static String selectOtherRow(String label) throws Exception {
        ItemList list = (ItemList) ((Form) Phone.current()).get(0);
        while (list.getSelectedIndex() < list.items.size() - 1) {
            Phone.key(Phone.DOWN);
        }
        if (list.getSelectedLabel().equals(label)) {
            Phone.key(Phone.UP);
        }
        return list.getSelectedLabel();
    }

    /** The Inbox entry whose row reads label ("time user"), or null. */
    static VoiceBoxMessage entry(String label) {
        RecordCache inbox = VoiceBoxTest.inbox();
        for (int i = 0; i < inbox.entries.size(); i++) {
            VoiceBoxMessage m = (VoiceBoxMessage) inbox.entries.elementAt(i);
            if (label.equals(m.time + " " + m.user)) {
                return m;
            }
        }
        return null;
    }
}
