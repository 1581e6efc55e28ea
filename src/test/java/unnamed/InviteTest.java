package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Job 9: invite by SMS to a typed number and to the contacts checked in the phone book (Anna Berg with two
 * numbers, Bo Ek); a tap toggles the row it lands on, and a tap below the rows nothing; Send with none
 * checked tells so and leaves a buddy list that still opens chats.
 */
public class InviteTest {
    static final String TEXT = "50000\tPelraVik User alice has invited you to PelraVik ! Point your phone browser to "
        + " http://www.app.example/mobile.php to get started.";

    @Test
    public void invitesTypedNumberAndPhoneBookContacts() throws Exception {
        Phone.start();
        Phone.signIn("alice", "alice1");

        openInvite();
        ((TextBox) Phone.current()).setString("0701112233");
        Phone.press("Send");
        Phone.waitFor(() -> "Invitation sent.".equals(progressMessage()));
        assertTrue(outbox().contains("\t0701112233\t" + TEXT + "\n"));
        Phone.press("Back");
        Phone.waitForTitle("Buddy list");

        openInvite();
        Phone.press("Add contact");
        CheckListItem book = (CheckListItem) ((Form) Phone.waitForTitle("PelraVik Send invitation")).get(0);
        assertEquals("Anna Berg", book.getCurrentLabel());
        Phone.key(Phone.FIRE);
        Phone.press("Send");
        Phone.waitFor(() -> "Invitation sent.".equals(progressMessage()));
        String sent = outbox();
        assertTrue(sent, sent.contains("\t+46701234567\t" + TEXT + "\n") && sent.contains("\t+4681234567\t" + TEXT + "\n"));
        assertFalse("Bo Ek was not checked", sent.contains("+46707654321"));
        Phone.press("Back");
        Phone.waitForTitle("Buddy list");

        openInvite();
        Phone.press("Add contact");
        CheckListItem list = (CheckListItem) ((Form) Phone.waitForTitle("PelraVik Send invitation")).get(0);
        Phone.tap(30, 60);
        assertNull(list.getCheckedItems());
        Phone.tap(30, 10);
        Phone.tap(30, 38);
        assertArrayEquals(new String[] {"Anna Berg", "Bo Ek"}, list.getCheckedItems());
        Phone.tap(30, 20);
        Phone.tap(30, 30);
        Phone.press("Send");
        assertEquals("No number selected.", ((Alert) Phone.waitFor(() -> Phone.current() instanceof Alert ? Phone.current() : null)).getString());
        Phone.press("OK");
        Phone.waitForTitle("Buddy list");
        Phone.press("Chat");
        Phone.waitForTitle("bob");

        // a send that fails is not reported as sent
        Phone.press("Buddy list");
        Phone.waitForTitle("Buddy list");
        System.setProperty("sms.outbox.file", new File(Phone.run, "missing/sms-outbox.txt").getPath());
        openInvite();
        ((TextBox) Phone.current()).setString("0701112233");
        Phone.press("Send");
        Phone.waitFor(() -> "Failed".equals(progressMessage()));
    }

    /** From the buddy list: the toolbar's seventh entry, "Invite user Talkmate", opens the number box. */
    static void openInvite() throws Exception {
        for (int i = 0; i < 18; i++) {
            Phone.key(i < 12 ? Phone.LEFT : Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
        Phone.waitForTitle("Enter phone number");
    }

    static String progressMessage() throws Exception {
        Field f = DownloadGauge.class.getDeclaredField("message");
        f.setAccessible(true);
        return (String) f.get(((Form) Phone.current()).get(0));
    }

    static String outbox() throws Exception {
        File f = new File(Phone.run, "sms-outbox.txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }
}
