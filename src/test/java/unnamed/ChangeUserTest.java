/*
 * Runs the app in the emulated phone to check Change user. An account saved with auto sign-in
 * signs in by itself after a restart. After Logout, the menu entry above the first clears that
 * account, shows an empty name box and lets bob sign in instead.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Job 4: after an auto sign-in and a logout, Change user forgets the kept account and asks for a name, and
 * another user signs in.
 */
public class ChangeUserTest {
    @Test
    public void changeUserForgetsTheAccountAndSignsInAnother() throws Exception {
        Phone.start();
        UserStore stored = new UserStore(UserStore.PELRAVIK_USER_TYPE);
        stored.saveUser("alice", "alice1", true);
        stored.closeStore();
        Phone.press("Exit");
        Phone.restart();
        Phone.waitSignedIn();
        Phone.press("Logout");
        Phone.waitForTitle("PelraVik");

        Phone.key(Phone.UP);
        assertEquals(1, Phone.midlet.mainController.loginMenu.selection);
        Phone.key(Phone.FIRE);
        TextBox name = (TextBox) Phone.waitForTitle("User name:");
        assertEquals("", name.getString());
        // A new UserStore reads the record store afresh, so these checks see what Change user left
        // there: auto-login off and no user name.
        stored = new UserStore(UserStore.PELRAVIK_USER_TYPE);
        assertFalse(stored.autoLogin);
        assertNull(stored.getUserName());
        stored.closeStore();

        name.setString("bob");
        Phone.press("OK");
        ((TextBox) Phone.waitForTitle("Password:")).setString("bob1");
        Phone.press("OK");
        Phone.waitForTitle("Login Settings");
        Phone.press("OK");
        Phone.waitSignedIn();
        assertEquals("bob", AppController.userId);
    }
}
