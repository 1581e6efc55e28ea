package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Job 7: open a chat from the buddy list, send an instant message, receive one while the chat is shown (the
 * keys still work afterwards), view it, go to the active chats and back, and close the chat.
 */
public class ChatTest {
    @Test
    public void sendReceiveViewAndCloseChat() throws Exception {
        Phone.start();
        Phone.signIn("alice", "alice1");
        final ChatSession session = Phone.midlet.initScreen.peerSession;
        Phone.ChatUser bob = new Phone.ChatUser("bob", "bob1");
        Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return session.buddyList.onlineBuddies.size() == 1;
            }
        });

        Phone.key(Phone.FIRE); // "Chat" with the first contact, bob
        Phone.waitForTitle("bob");
        Phone.key(Phone.FIRE); // "Write message"
        ((TextBox) Phone.waitForTitle("Message")).setString("Hi <bob> & co");
        Phone.press("Send");
        Phone.waitForTitle("bob");
        String sent = bob.waitFor("<command>instantMessage</command>");
        assertTrue(sent, sent.contains("<requestor>alice</requestor>"));
        assertTrue(sent, sent.contains("<instantMessage>Hi &lt;bob&gt; &amp; co</instantMessage>"));

        bob.sendMessage("alice", "Hello alice", null);
        final ChatScreen chat = session.messageHandler.currentSession;
        Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return chat.messages.size() == 2;
            }
        });
        assertEquals("bob", Phone.current().getTitle());
        Phone.key(Phone.RIGHT); // "View message"
        Phone.key(Phone.FIRE);
        TextBox view = (TextBox) Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return Phone.current() instanceof TextBox ? Phone.current() : null;
            }
        });
        assertEquals("Hello alice", view.getString().trim());
        Phone.press("Back");
        Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return Phone.current() == chat.chatForm;
            }
        });

        // a tag cut off before its '>' is stripped to the end, and the message still shows
        bob.sendMessage("alice", "see &lt;FONT", null);
        Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return chat.messages.size() == 3;
            }
        });
        assertEquals("see", ((StringFlagPair) chat.messages.lastElement()).text.trim());

        Phone.key(Phone.RIGHT); // "Active chats"
        Phone.key(Phone.FIRE);
        Phone.waitForTitle("Active chats");
        Phone.press("Select");
        Phone.waitForTitle("bob");
        assertEquals(1, session.messageHandler.getContacts().length);

        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT); // "Close chat"
        Phone.key(Phone.FIRE);
        Phone.waitForTitle("Buddy list");
        assertEquals(0, session.messageHandler.getContacts().length);
        bob.close();
    }
}
