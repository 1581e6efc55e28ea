package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;

/**
 * Job 17: two voice messages (from bob and carol, chat users on the wire) declined at the prompt wait in the
 * inbox; play one, save the other with a tag and description (it moves to Saved, whose details show them),
 * and delete bob's from the "view by user" list.
 */
public class VoiceBoxTest {
    @Test
    public void inboxPlaySaveDetailsViewByUserDelete() throws Exception {
        Phone.start();
        writeWav(new File(Phone.run, "server/uploads/7-bob-voice.wav"));
        String link = "http://upload.example/vb/7-bob-voice.wav";
        Phone.ChatUser bob = new Phone.ChatUser("bob", "bob1");
        Phone.ChatUser carol = new Phone.ChatUser("carol", "carol1");
        Phone.signIn("alice", "alice1");
        bob.sendMessage("alice", "vb", link);
        Phone.waitFor(() -> Phone.formText().contains("voice message from bob"));
        Phone.press("No");
        Phone.waitForTitle("Buddy list");
        carol.sendMessage("alice", "vb", link);
        Phone.waitFor(() -> Phone.formText().contains("voice message from carol"));
        Phone.press("No");
        Phone.waitForTitle("Buddy list");

        openFolder(0, "Inbox");
        assertEquals(2, rows().size());

        // play the first row: it plays to the end and is marked heard
        Phone.press("Play");
        Phone.waitForTitle("Voice message");
        Phone.waitFor(() -> Phone.hasCommand("Reply"));
        Phone.press("Exit");
        Phone.waitForTitle("Inbox");
        assertTrue(((VoiceBoxMessage) inbox().entries.elementAt(0)).read);

        // save carol's with a tag and description
        selectRow("carol");
        Phone.press("Save");
        Form edit = (Form) Phone.waitFor(() -> Phone.current() instanceof Form && ((Form) Phone.current()).size() == 2 ? Phone.current() : null);
        ((TextField) edit.get(0)).setString("work");
        ((TextField) edit.get(1)).setString("call me back");
        Phone.press("Save");
        Phone.waitForTitle("Inbox");
        // the alert hid the edit form: none of its text fields keeps the phone's input method
        assertEquals(InputMethod.INPUT_NONE, DeviceFactory.getDevice().getInputMethod().getInputMode());
        assertEquals(1, inbox().entries.size());
        RecordCache saved = new RecordCache("VBArchiveSaved", 500);
        assertEquals(1, saved.entries.size());
        assertEquals("carol@pelravik", ((VoiceBoxMessage) saved.entries.elementAt(0)).user);

        // view bob's by user (the fourth option of the list), delete it there
        selectRow("bob");
        viewByUser(1);
        Phone.press("Delete");
        Phone.waitFor(() -> inbox().entries.size() == 0);
        Phone.press("Back");
        Phone.waitForTitle("Inbox");
        Phone.press("Back");

        // Saved: the details show sender, tag and description
        folder(2, "Saved");
        assertEquals("carol@pelravik-work", ((LabeledImage) rows().elementAt(0)).label);
        Phone.press("View message");
        Phone.waitForTitle("Details");
        String details = Phone.formText();
        assertTrue(details, details.contains("carol@pelravik") && details.contains("work") && details.contains("call me back"));

        // removing past the end leaves the store closed, so it can be deleted
        RecordCache cache = new RecordCache("VBArchiveTest", 5);
        cache.removeEntryAt(0);
        javax.microedition.rms.RecordStore.deleteRecordStore("VBArchiveTest");
    }

    /** From the Buddy list: More options, Voice box, and the folder n rows down. */
    static void openFolder(int n, String title) throws Exception {
        Phone.press("More options");
        Phone.waitForTitle("More options");
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.press("Select");
        folder(n, title);
    }

    /** On the Voice box, opens the folder n rows down. */
    static void folder(int n, String title) throws Exception {
        Phone.waitForTitle("Voice box");
        for (int i = 0; i < n; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.press("Select");
        Phone.waitForTitle(title);
    }

    /** Runs the folder list's fourth option, "view by user", and checks its row count. */
    static void viewByUser(int rows) throws Exception {
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
        Phone.waitForTitle("View by user");
        assertEquals(rows, rows().size());
    }

    static java.util.Vector rows() {
        return ((ItemList) ((Form) Phone.current()).get(0)).items;
    }

    static RecordCache inbox() {
        return new RecordCache("VBArchiveIbox", 50);
    }

    /** Moves the list's selection down to the first row whose label contains text. */
    static void selectRow(String text) throws Exception {
        ItemList list = (ItemList) ((Form) Phone.current()).get(0);
        while (list.getSelectedIndex() > 0) {
            Phone.key(Phone.UP);
        }
        while (!list.getSelectedLabel().contains(text)) {
            Phone.key(Phone.DOWN);
        }
    }

    /** One second of 8 kHz 8-bit mono silence as a WAV file. */
    static void writeWav(File f) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("RIFF");
        d.writeInt(Integer.reverseBytes(36 + 8000));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(8000));
        for (int i = 0; i < 8000; i++) {
            d.writeByte(128);
        }
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(b.toByteArray());
        out.close();
    }
}
