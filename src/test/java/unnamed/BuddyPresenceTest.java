/*
 * Signs alice in, then watches the two Vectors of the buddy list screen while a separate chat
 * connection for bob is opened and closed, polling until each group holds the expected contacts;
 * the names helper is reused by the other buddy tests.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 6: the buddy list puts each contact in the online or the offline group as the server reports, and
 * moves it when its presence changes (bob signs in, then his connection closes).
 */
public class BuddyPresenceTest {
    @Test
    public void contactMovesBetweenOnlineAndOffline() throws Exception {
        Phone.start();
        Phone.signIn("alice", "alice1");
        final BuddyListScreen list = Phone.midlet.mainController.peerSession.buddyList;
        assertEquals("[]", names(list.onlineBuddies));
        assertEquals("[bob@pelravik, dave@hotmail.example@msn]", names(list.offlineBuddies));

        // Opening bob's own connection is what makes the server report him online.
        Phone.ChatUser bob = new Phone.ChatUser("bob", "bob1");
        waitForGroups(list, "[bob@pelravik]", "[dave@hotmail.example@msn]");
        assertTrue(((ImContact) list.onlineBuddies.elementAt(0)).online);
        assertEquals("Buddy list", Phone.current().getTitle());

        bob.close();
        waitForGroups(list, "[]", "[bob@pelravik, dave@hotmail.example@msn]");
        assertFalse(((ImContact) list.offlineBuddies.elementAt(0)).online);
    }

    /**
     * Both groups are checked in one poll, so a moment with bob in neither group or in both does
     * not pass.
     */
    static void waitForGroups(final BuddyListScreen list, final String online, final String offline) throws Exception {
        Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return online.equals(names(list.onlineBuddies)) && offline.equals(names(list.offlineBuddies));
            }
        });
    }

    /**
     * Turns contacts into addresses and relies on Vector.toString, giving text such as
     * "[bob@pelravik]", so the order within a group matters.
     */
    static String names(Vector v) {
        Vector n = new Vector();
        for (int i = 0; i < v.size(); i++) {
            n.addElement(((ImContact) v.elementAt(i)).getAddress());
        }
        return n.toString();
    }
}
