package unnamed;

import static org.junit.Assert.*;


import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Job 8, the asking side: add carol (she accepts, she is listed online), remove her after the confirmation
 * (gone from the list and from the server's list: asking again reaches her), and a declined request shows
 * its reason.
 */
public class BuddyAddRemoveTest {
    @Test
    public void addAcceptedRemoveThenAddDeclined() throws Exception {
        Phone.start();
        Phone.signIn("alice", "alice1");
        final BuddyListScreen list = Phone.midlet.mainController.peerSession.buddyList;
        Phone.ChatUser carol = new Phone.ChatUser("carol", "carol1");

        askCarol(carol, true);
        Phone.waitForTitle("Add buddy complete");
        assertTrue(Phone.formText(), Phone.formText().contains("carol has been added to your buddy list."));
        Phone.press("OK");
        Phone.waitForTitle("Buddy list");
        assertEquals("[carol@pelravik]", BuddyPresenceTest.names(list.onlineBuddies));

        Phone.press("More options"); // carol, the only one online, is the contact selected
        Phone.waitForTitle("More options");
        Phone.key(Phone.DOWN);
        Phone.press("Select"); // "Remove buddy"
        Phone.waitForTitle("Remove buddy");
        assertEquals("Do you want to remove carol from your buddy list?",
            ((javax.microedition.lcdui.Alert) Phone.current()).getString());
        Phone.press("Yes");
        Phone.waitForTitle("More options");
        assertEquals("[]", BuddyPresenceTest.names(list.onlineBuddies));
        assertEquals("[bob@pelravik, dave@hotmail.example@msn]", BuddyPresenceTest.names(list.offlineBuddies));
        Phone.press("Back");
        Phone.waitForTitle("Buddy list");

        askCarol(carol, false);
        Phone.waitForTitle("Add buddy");
        assertTrue(Phone.formText(), Phone.formText().contains("The user declined your buddy request."));
        Phone.press("OK");
        Phone.waitForTitle("Buddy list");
        assertEquals("[]", BuddyPresenceTest.names(list.onlineBuddies));
        carol.close();
    }

    /** From the buddy list: More options, Add buddy "carol", Add; carol answers; back to the buddy list. */
    static void askCarol(Phone.ChatUser carol, boolean accept) throws Exception {
        Phone.press("More options");
        Phone.waitForTitle("More options");
        Phone.press("Select"); // "Add buddy"
        Form form = (Form) Phone.waitForTitle("Add buddy");
        ((TextField) form.get(0)).setString("carol");
        Phone.press("Add");
        Phone.waitForTitle("More options");
        String ask = carol.waitFor("<command>allowBuddy</command>");
        assertTrue(ask, ask.contains("<id>alice</id>"));
        carol.send("<message><type>response</type><command>allowBuddy</command><requestId>"
            + Phone.ChatUser.value(ask, "requestId") + "</requestId><response>" + (accept ? "ok" : "denied")
            + "</response>" + (accept ? "" : "<reason>declined</reason>") + "</message>");
        Phone.press("Back"); // the answer is shown once the buddy list is back
    }
}
