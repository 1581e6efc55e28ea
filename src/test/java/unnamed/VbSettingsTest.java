package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 18: one-click send, 20 s and notify after download are chosen and stored; reopened, the screen shows
 * them from the store (what the next start reads). Then they act: the recorder runs to 20 s, Send returns at
 * once to the buddy list while the message still goes out, and a received message is downloaded into the
 * tones folder before the prompt. The lists' cursor skips a header in the second-to-last row.
 */
public class VbSettingsTest {
    @Test
    public void settingsAreStoredAndAct() throws Exception {
        Phone.start();
        new File(Phone.run, "phone/c/tones").mkdirs();
        Phone.ChatUser bob = new Phone.ChatUser("bob", "bob1");
        Phone.signIn("alice", "alice1");
        // the session ends its sign-in (state 7) some 20 s after the buddy list shows
        Phone.waitFor(() -> AppController.chatSession != null && AppController.chatSession.linkHandler != null);

        CheckListItem list = openVbSettings();
        assertTrue("interactive, 10 s and notify before download at first", list.checked[1] && list.checked[4] && list.checked[8]);
        check(list, "One-click send");
        check(list, "20 seconds");
        check(list, "Notify after download");
        Phone.press("OK");
        Phone.waitForTitle("Settings");
        Phone.press("Back");
        Phone.waitForTitle("More options");
        list = openVbSettings();
        assertTrue("one-click and 20 s read back", list.checked[2] && !list.checked[1] && list.checked[5] && !list.checked[4]);
        assertTrue(list.checked[7]);
        Phone.press("OK");
        Phone.waitForTitle("Settings");
        Phone.press("Back");
        Phone.waitForTitle("More options");
        Phone.press("Back");
        Phone.waitForTitle("Buddy list");

        Phone.press("Send voice message");
        Phone.waitForTitle("Record voice message");
        java.lang.reflect.Field total = ProgressItem.class.getDeclaredField("totalSegments");
        total.setAccessible(true);
        assertEquals(20, total.getInt(((Form) Phone.current()).get(0)));
        Phone.waitRecording();
        Phone.press("Stop");
        Phone.waitFor(() -> Phone.hasCommand("Send"));
        Phone.press("Send");
        Phone.waitForTitle("Buddy list");
        String link = Phone.ChatUser.value(bob.waitFor("<isvoicebomb>true</isvoicebomb>"), "link");

        bob.sendMessage("alice", "vb", link);
        Phone.waitFor(() -> Phone.formText().contains("voice message from bob"));
        VoiceBoxMessage m = (VoiceBoxMessage) new RecordCache("VBArchiveIbox", 50).entries.elementAt(0);
        assertTrue(m.url, m.url.startsWith("file:///c/tones/bob@pelravik_"));
        assertTrue(new File(Phone.run, "phone/c/tones/" + m.url.substring("file:///c/tones/".length())).length() > 44);
        Phone.press("Yes");
        Phone.waitFor(() -> Phone.hasCommand("Reply"));
        headerBeforeLastRowIsSkipped();
    }

    /** Moving down onto a header in the second-to-last row goes on to the last row, also in a scrolled list. */
    static void headerBeforeLastRowIsSkipped() throws Exception {
        Graphics g = Image.createImage(240, 200).getGraphics();
        for (int height : new int[] {200, 64}) { // 10 rows shown; 2 rows shown, so the list scrolls
            Vector items = new Vector();
            for (String label : new String[] {"a", "b", "c", "Header", "d"}) {
                items.addElement(new LabeledImage(label.equals("Header") ? null : Image.createImage(16, 16), label));
            }
            CheckListItem list = new CheckListItem(null, null, items, new boolean[5], 240, height, false);
            list.getPrefContentHeight(-1);
            for (int i = 0; i < 3; i++) {
                list.traverse(Canvas.DOWN, 240, 200, new int[4]);
                list.paint(g, 240, 200);
            }
            assertEquals(height + " high", "d", list.getCurrentLabel());
        }
    }

    /** From the buddy list or More options: More options, Settings, Voice message settings. */
    static CheckListItem openVbSettings() throws Exception {
        if (!"More options".equals(Phone.current().getTitle())) {
            Phone.press("More options");
            Phone.waitForTitle("More options");
        }
        ItemList menu = (ItemList) ((Form) Phone.current()).get(0);
        while (!"Settings".equals(menu.getSelectedLabel())) {
            Phone.key(Phone.DOWN);
        }
        Phone.press("Select");
        Phone.waitForTitle("Settings");
        Phone.key(Phone.DOWN);
        Phone.press("Select");
        return (CheckListItem) ((Form) Phone.waitForTitle("Voice message settings")).get(0);
    }

    /** Moves to the row with this label and checks it with FIRE (its partner row is unchecked). */
    static void check(CheckListItem list, String label) throws Exception {
        while (!label.equals(list.getCurrentLabel())) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertTrue(label, list.checked[list.getSelectedIndex()]);
    }
}
