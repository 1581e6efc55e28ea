package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Job 3: sign in with user name, password and the auto-login choice; the buddy list comes and the account
 * is kept with auto-login for the next start.
 */
public class SignInTest {
    @Test
    public void signInWithAutoLoginShowsBuddyListAndKeepsTheAccount() throws Exception {
        Phone.start();
        Phone.key(Phone.FIRE);
        ((TextBox) Phone.waitForTitle("User name:")).setString("alice");
        Phone.press("OK");
        ((TextBox) Phone.waitForTitle("Password:")).setString("alice1");
        Phone.press("OK");
        Phone.waitForTitle("Login Settings");
        Phone.key(Phone.FIRE);
        Phone.press("OK");
        Phone.waitSignedIn();
        UserStore stored = new UserStore(UserStore.PELRAVIK_USER_TYPE);
        assertEquals("alice", stored.getUserName());
        assertEquals("alice1", stored.getPassword());
        assertTrue(stored.autoLogin);
        stored.closeStore();
    }
}
