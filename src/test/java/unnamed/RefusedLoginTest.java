package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Job 3: a refused login shows the server's reason on the sign-in screen and keeps no auto-login; Exit goes
 * back to the main menu, from which another sign-in runs. A wrong password is refused after the challenge,
 * an unknown user at once.
 */
public class RefusedLoginTest {
    static void signIn(String user, String password, boolean autoLogin) throws Exception {
        Phone.key(Phone.FIRE);
        ((TextBox) Phone.waitForTitle("User name:")).setString(user);
        Phone.press("OK");
        ((TextBox) Phone.waitForTitle("Password:")).setString(password);
        Phone.press("OK");
        Phone.waitForTitle("Login Settings");
        if (autoLogin) {
            Phone.key(Phone.FIRE);
        }
        Phone.press("OK");
        Phone.waitForTitle("Login ChatApp");
    }

    /** The text the sign-in screen's gauge shows. */
    static String gaugeText() throws Exception {
        Object gauge = ((Form) Phone.current()).get(0);
        Field message = DownloadGauge.class.getDeclaredField("message");
        message.setAccessible(true);
        return (String) message.get(gauge);
    }

    static void waitForGaugeText(final String text) throws Exception {
        Phone.waitFor(new java.util.concurrent.Callable<Object>() {
            public Object call() throws Exception {
                return text.equals(gaugeText());
            }
        });
    }

    @Test
    public void refusedLoginShowsTheReason() throws Exception {
        Phone.start();
        signIn("alice", "wrong", true);
        waitForGaugeText("Wrong user name or password.");
        UserStore stored = new UserStore(UserStore.PELRAVIK_USER_TYPE);
        assertFalse(stored.autoLogin);
        stored.closeStore();

        Phone.press("Exit");
        Phone.waitForTitle("PelraVik");
        signIn("nobody", "x", false);
        waitForGaugeText("No such user.");
    }
}
