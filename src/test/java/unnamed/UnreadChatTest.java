package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 7, unread markers: messages that arrive on the buddy list do not take the screen; the buddy list's
 * active-chats marker blinks and the active chats list marks both chats unread. Reading one chat clears its
 * mark only; closing it while the other is unread brings the buddy list's marker back; reading the last one
 * leaves no marker.
 */
public class UnreadChatTest {
    @Test
    public void unreadMarkersFollowTheChatsRead() throws Exception {
        Phone.start();
        Phone.signIn("alice", "alice1");
        final ChatSession session = Phone.midlet.mainController.peerSession;
        final BuddyListScreen list = session.buddyList;
        Phone.ChatUser bob = new Phone.ChatUser("bob", "bob1");
        Phone.ChatUser carol = new Phone.ChatUser("carol", "carol1");
        Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return list.onlineBuddies.size() == 1;
            }
        });
        bob.sendMessage("alice", "one", null);
        Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return session.messageHandler.entries.size() == 1;
            }
        });
        carol.sendMessage("alice", "two", null);
        Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return session.messageHandler.entries.size() == 2;
            }
        });
        waitForBlink(list.buddyList);
        assertEquals("Buddy list", Phone.current().getTitle());
        assertEquals(2, AppController.unreadChatCount);
        list.buddyList.startBusy(); // an upload's busy marker comes and goes while the marker blinks
        Thread.sleep(600);
        list.buddyList.stopBusy();
        waitForBlink(list.buddyList);

        Phone.press("Active chats");
        Phone.waitForTitle("Active chats");
        assertEquals(2, list.chatSelector.countUnreadItems());
        assertTrue(list.chatSelector.animating);
        ChatTest.tap(list.chatSelector, 100, 4 + 16); // the lower pixels of the first row, bob
        Phone.press("Select");
        Phone.waitForTitle("bob");
        assertEquals(1, AppController.unreadChatCount);
        final ChatScreen chat = session.messageHandler.currentSession;
        assertTrue("the chat shows that another chat is unread", chat.messageView.running);

        Thread.sleep(1000); // reading: the buddy list's old blink thread has ended (it checks every 500 ms)
        Phone.press("Close chat");
        Phone.waitForTitle("Buddy list");
        waitForBlink(list.buddyList);

        Phone.press("Active chats");
        Phone.waitForTitle("Active chats");
        assertEquals(1, list.chatSelector.countUnreadItems());
        Phone.press("Select");
        Phone.waitForTitle("carol");
        assertEquals(0, AppController.unreadChatCount);
        assertFalse(session.messageHandler.currentSession.messageView.running);
        Phone.press("Buddy list");
        Phone.waitForTitle("Buddy list");
        assertFalse(list.buddyList.blinking);
        bob.close();
        carol.close();
    }

    /** Waits until the buddy list's active-chats marker has been drawn on and off (it blinks). */
    static void waitForBlink(final ChatListItem item) throws Exception {
        final java.lang.reflect.Field on = ChatListItem.class.getDeclaredField("blinkOn");
        on.setAccessible(true);
        for (final boolean state : new boolean[] {true, false}) {
            Phone.waitFor(new Callable<Object>() {
                public Object call() throws Exception {
                    return item.blinking && on.getBoolean(item) == state;
                }
            });
        }
    }
}
