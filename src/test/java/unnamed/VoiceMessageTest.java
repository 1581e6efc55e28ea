package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Jobs 15 and 16: alice records a voice message for bob (a chat user on the wire) plus an SMS number and
 * sends it interactively (the recipient menu and list also answer taps); bob gets the link by IM and the
 * number gets it by SMS. bob sends it back: alice is prompted, says Yes, the player plays it to the end, and
 * her reply reaches bob.
 */
public class VoiceMessageTest {
    @Test
    public void recordSendReceiveAndPlay() throws Exception {
        // job 15: record for the selected buddy (bob), stop, add an SMS number, send
        Phone.ChatUser bob = signInAndRecord();
        Phone.press("Add recipient");
        MainMenuItem menu = (MainMenuItem) ((Form) Phone.waitForTitle("Add recipient")).get(0);
        Phone.key(Phone.UP);
        Phone.tap(30, 10);
        assertEquals("row 1 tapped from row 3", 0, menu.getSelectedRow());
        Phone.tap(30, 45);
        assertEquals("row 3 tapped", 2, menu.getSelectedRow());
        Phone.key(Phone.UP);
        Phone.tap(30, 100);
        assertEquals("a tap beside the rows keeps row 2", 1, menu.getSelectedRow());
        Phone.key(Phone.UP);
        Phone.key(Phone.DOWN);
        Phone.press("Select");
        ((TextBox) Phone.waitForTitle("Enter phone number")).setString("+46701234567");
        Phone.press("Add");
        ContactCheckList list = (ContactCheckList) ((Form) Phone.waitForTitle("Recipients")).get(0);
        Phone.tap(30, 21);
        Phone.tap(30, 60);
        assertNull("a tap on the first pixel row of the number unchecks it, one below the rows nothing", list.getCheckedExtras());
        Phone.tap(30, 21);
        Phone.press("OK");
        Phone.waitForTitle("Record voice message");
        Phone.press("Send");
        Phone.waitForTitle("Sending voice message...");
        // the upload's first part names bob as its receiver, not alice's password
        java.lang.reflect.Method meta = VbSender.class.getDeclaredMethod("buildPartData", int.class, int.class);
        meta.setAccessible(true);
        String first = new String((byte[]) meta.invoke(AppController.uploadScreen.sender, 2, 1));
        assertTrue(first, first.contains("&ReceiverUsername=bob&") && !first.contains("alice1"));

        String im = bob.waitFor("<isvoicebomb>true</isvoicebomb>");
        assertTrue(im, im.contains("<requestor>alice</requestor>"));
        final String link = Phone.ChatUser.value(im, "link");
        assertTrue(link, link.startsWith("http://upload.example/vb/"));
        File stored = new File(Phone.run, "server/uploads/" + link.substring(link.lastIndexOf('/') + 1));
        assertTrue("the upload is a WAV", new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1").startsWith("RIFF"));
        final File outbox = new File(Phone.run, "sms-outbox.txt");
        Phone.waitFor(() -> outbox.exists()
            && new String(Files.readAllBytes(outbox.toPath()), "UTF-8").contains("+46701234567\t50000\t"));
        assertTrue(new String(Files.readAllBytes(outbox.toPath()), "UTF-8")
            .contains(link.replace("/vb/", "/vbweb/")));

        // job 16: bob sends it back; alice is prompted (notify before download), plays it to the end
        bob.sendMessage("alice", "vb", link);
        Phone.waitFor(() -> Phone.formText().contains("You have received a voice message from bob"));
        Phone.press("Yes");
        Phone.waitForTitle("Voice message");
        Phone.waitFor(() -> Phone.hasCommand("Reply"));
        RecordCache inbox = new RecordCache("VBArchiveIbox", 50);
        assertEquals(1, inbox.entries.size());
        assertTrue("heard", ((VoiceBoxMessage) inbox.entries.elementAt(0)).read);

        // the reply from the player goes to the sender, bob
        Phone.press("Reply");
        Phone.waitForTitle("Record voice message");
        Phone.waitRecording();
        Phone.press("Stop");
        Phone.waitFor(() -> Phone.hasCommand("Send"));
        Phone.press("Send");
        String reply = bob.waitFor("<isvoicebomb>true</isvoicebomb>");
        assertTrue(reply, reply.contains("<requestor>alice</requestor>"));
    }

    /** Starts the app with bob on the wire, signs alice in, records for the selected buddy (bob) and stops. */
    static Phone.ChatUser signInAndRecord() throws Exception {
        Phone.start();
        Phone.ChatUser bob = new Phone.ChatUser("bob", "bob1");
        Phone.signIn("alice", "alice1");
        // the session ends its sign-in (state 7, the voice-message handler) just after the buddy list shows
        Phone.waitFor(() -> AppController.chatSession != null && AppController.chatSession.linkHandler != null);
        Phone.press("Send voice message");
        Phone.waitForTitle("Record voice message");
        Phone.waitRecording();
        Phone.press("Stop");
        Phone.waitFor(() -> Phone.hasCommand("Send"));
        return bob;
    }
}
