package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 20: Logout with an unread chat first shows the notice of what is left; its Logout signs out (the
 * others see the user go offline) and goes back to the main menu; the ended session sends nothing more.
 */
public class LogoutTest {
    @Test
    public void logoutWithUnreadChatShowsNoticeThenMainMenu() throws Exception {
        Phone.start();
        Phone.signIn("alice", "alice1");
        Phone.ChatUser bob = new Phone.ChatUser("bob", "bob1");
        bob.sendMessage("alice", "hello", null);
        Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return Phone.midlet.mainController.peerSession.messageHandler.entries.size() > 0;
            }
        });

        ChatSession session = Phone.midlet.mainController.peerSession;
        Phone.press("Logout");
        Phone.waitForTitle("You have");
        assertTrue(Phone.hasCommand("Cancel"));
        Phone.press("Logout");
        Phone.waitForTitle("PelraVik");
        bob.waitFor("<id>alice</id><network>pelravik</network><online>false</online>");
        assertEquals(1, Phone.midlet.mainController.loginMenu.loginState);
        // the ended session's writer takes nothing more that it would never write
        assertFalse(session.sendMessage(EchoMessage.buildEchoResponse()));
        bob.close();
    }
}
