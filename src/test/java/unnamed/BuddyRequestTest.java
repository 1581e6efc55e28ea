/*
 * Signs alice in, then a chat connection for carol sends raw addBuddy request messages; each
 * brings up the request form, the test presses Reject or Accept, and carol's incoming messages are
 * read for the phone's answer.
 */
package unnamed;

import static org.junit.Assert.*;


import org.junit.Test;

/**
 * Job 8, the asked side: carol's request shows the allow-buddy form on the buddy list; Reject answers
 * "declined", Accept adds both ways and carol shows up in the list, online.
 */
public class BuddyRequestTest {
    @Test
    public void rejectThenAcceptARequest() throws Exception {
        Phone.start();
        Phone.signIn("alice", "alice1");
        final BuddyListScreen list = Phone.midlet.mainController.peerSession.buddyList;
        Phone.ChatUser carol = new Phone.ChatUser("carol", "carol1");

        // Each request uses its own id, 3 and then 4, so each answer can be matched to the request
        // it belongs to.
        ask(carol, "3");
        Phone.press("Reject");
        Phone.waitForTitle("Buddy list");
        String no = carol.waitFor("<command>addBuddy</command>");
        assertTrue(no, no.contains("<requestId>3</requestId><response>denied</response><reason>declined</reason>"));

        ask(carol, "4");
        Phone.press("Accept");
        // Accept sends carol an ok reply first and then an addBuddyComplete naming alice, read
        // here in that order.
        assertTrue(carol.waitFor("<command>addBuddy</command>").contains("<requestId>4</requestId><response>ok</response>"));
        assertTrue(carol.waitFor("<command>addBuddyComplete</command>").contains("<id>alice</id>"));
        Phone.waitForTitle("Add buddy complete");
        Phone.press("OK");
        Phone.waitForTitle("Buddy list");
        assertEquals("[carol@pelravik]", BuddyPresenceTest.names(list.onlineBuddies));
        carol.close();
    }

    /**
     * The request says carol is on the pelravik network and is asking alice.
     */
    static void ask(Phone.ChatUser carol, String requestId) throws Exception {
        carol.send("<message><type>request</type><command>addBuddy</command><requestId>" + requestId
            + "</requestId><network>pelravik</network><id>alice</id></message>");
        Phone.waitForTitle("Buddy request");
        assertEquals("carol wants to add you as a buddy.", Phone.formText().trim());
    }
}
