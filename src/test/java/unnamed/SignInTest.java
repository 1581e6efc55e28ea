package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 3: sign in with user name and password; the buddy list shows the contacts. */
public class SignInTest {
    @Test
    public void signInShowsBuddyList() throws Exception {
        Phone.start();
        Phone.key(Phone.FIRE);
        ((TextBox) Phone.waitForTitle("User name:")).setString("alice");
        Phone.press("OK");
        ((TextBox) Phone.waitForTitle("Password:")).setString("alice1");
        Phone.press("OK");
        Phone.waitForTitle("Login Settings");
        Phone.press("OK");
        Phone.waitForTitle("Buddy list");
    }
}
