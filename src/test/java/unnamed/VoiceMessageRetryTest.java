package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 15 when the network is down: the sending screen says so and offers Retry, which sends the voice
 * message once the network is back.
 */
public class VoiceMessageRetryTest {
    @Test
    public void networkErrorOffersRetry() throws Exception {
        Phone.ChatUser bob = VoiceMessageTest.signInAndRecord();

        String proxy = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "" + Phone.freePort()); // nothing answers there
        Phone.press("Send");
        Phone.waitForTitle("Sending voice message...");
        Phone.waitFor(() -> Phone.hasCommand("Retry"));
        assertTrue(AppController.uploadScreen.sendProgress.failed);

        System.setProperty("http.proxyPort", proxy);
        Phone.press("Retry");
        String im = bob.waitFor("<isvoicebomb>true</isvoicebomb>");
        assertTrue(im, im.contains("<requestor>alice</requestor>"));
    }
}
