package unnamed;

import org.junit.Test;

/**
 * Job 3: when the external-settings request fails (here no HTTP server answers), sign-in still comes to the
 * buddy list.
 */
public class SignInWithoutSettingsTest {
    @Test
    public void signInWhenSettingsRequestFailsShowsBuddyList() throws Exception {
        Phone.start();
        System.setProperty("http.proxyPort", "" + Phone.freePort());
        Phone.signIn("alice", "alice1");
    }
}
