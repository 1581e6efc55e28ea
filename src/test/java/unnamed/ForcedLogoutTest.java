package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Job 20: when the same account signs in elsewhere the server logs this phone out: the sign-in box comes back
 * titled "Logged out" with the name filled in, and signing in again works.
 */
public class ForcedLogoutTest {
    @Test
    public void signInElsewhereLogsOutAndSignInAgainWorks() throws Exception {
        Phone.start();
        Phone.signIn("alice", "alice1");

        Phone.ChatUser elsewhere = new Phone.ChatUser("alice", "alice1");
        TextBox name = (TextBox) Phone.waitForTitle("Logged out : User name");
        assertEquals("alice", name.getString());

        Phone.press("OK");
        ((TextBox) Phone.waitForTitle("Password:")).setString("alice1");
        Phone.press("OK");
        Phone.waitForTitle("Login Settings");
        Phone.press("OK");
        Phone.waitSignedIn();
        elsewhere.close();
    }
}
