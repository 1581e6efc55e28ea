package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 3: at the next start the account kept with auto-login (as a sign-in leaves it, see SignInTest) signs
 * in by itself, without the name and password boxes.
 */
public class AutoSignInTest {
    @Test
    public void nextStartSignsInByItself() throws Exception {
        Phone.start();
        UserStore stored = new UserStore(UserStore.PELRAVIK_USER_TYPE);
        stored.saveUser("bob", "bob1", true);
        stored.closeStore();
        Phone.press("Exit");
        Phone.restart();
        Phone.waitForTitle("Login ChatApp");
        Phone.waitSignedIn();
        assertEquals("bob", AppController.userId);
    }
}
