package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Job 19: a refused Twitter sign-in says so and asks again; signed in, the timeline loads bob's entry; a
 * written entry (UTF-8 both ways) shows after Refresh; View shows the entry; Exit returns to a buddy list that
 * still takes keys, and the stored sign-in opens the timeline without asking.
 */
public class TwitterTest {
    @Test
    public void signInTimelineWriteRefreshView() throws Exception {
        Phone.start();
        post("username=bob&password=bob1&message=hello+alice");
        Phone.signIn("alice", "alice1");

        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.RIGHT); // toolbar: Talkmate Chat, Send voice message, Click and upload, Active chats, Twitter
        }
        Phone.key(Phone.FIRE);
        ((TextBox) Phone.waitForTitle("User name:")).setString("alice");
        Phone.press("OK");
        ((TextBox) Phone.waitForTitle("Password:")).setString("wrong");
        Phone.press("OK");
        Alert refused = (Alert) Phone.waitFor(() -> Phone.current() instanceof Alert ? Phone.current() : null);
        assertEquals("Twitter is not available.", refused.getString());
        Phone.press("OK"); // dismissed at once: its 3 s timeout would race the app's own 3 s wait
        ((TextBox) Phone.waitForTitle("User name:")).setString("alice");
        Phone.press("OK");
        ((TextBox) Phone.waitForTitle("Password:")).setString("alice1");
        Phone.press("OK");
        MessageListItem timeline = waitForTimeline();
        Phone.waitFor(() -> timeline.items.contains("bob: hello alice"));

        Phone.key(Phone.FIRE);
        ((TextBox) Phone.waitForTitle("Write message")).setString("caf\u00e9 au lait");
        Phone.press("OK");
        Phone.waitForTitle("Twitter");
        Phone.waitFor(() -> timelineOnServer().contains("alice: caf\u00e9 au lait"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE); // Refresh
        Phone.waitFor(() -> timeline.items.size() == 2);
        assertEquals("alice: caf\u00e9 au lait", timeline.items.elementAt(0));

        ChatTest.tap(timeline, 100, 32 + 16); // the lower pixels of the first row
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE); // View message
        assertEquals("alice: caf\u00e9 au lait", ((TextBox) Phone.waitForTitle("View message")).getString());
        Phone.press("Exit");
        Phone.waitForTitle("Twitter");
        Phone.press("Exit");
        Phone.waitForTitle("Buddy list");
        settle();
        Phone.key(Phone.FIRE);
        waitForTimeline();
    }

    static MessageListItem waitForTimeline() throws Exception {
        return (MessageListItem) Phone.waitFor(() -> Phone.current() instanceof Form && "Twitter".equals(Phone.current().getTitle())
            && ((Form) Phone.current()).get(0) instanceof MessageListItem ? ((Form) Phone.current()).get(0) : null);
    }

    /** Lets the phone's event queue run dry (twice: a handled event may queue another), as between key presses. */
    static void settle() throws Exception {
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(Phone.midlet).callSerially(done::countDown);
            done.await();
        }
    }

    /** A post to the Twitter stand-in from another phone. */
    static void post(String form) throws Exception {
        HttpURLConnection c = open("tsend.php");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** alice's timeline as the stand-in has it: the post has arrived before Refresh is pressed. */
    static String timelineOnServer() throws Exception {
        InputStream in = open("tauthenticate.php?username=alice&password=alice1").getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n; (n = in.read()) >= 0;) {
            b.write(n);
        }
        return b.toString("UTF-8");
    }

    static HttpURLConnection open(String endpoint) throws Exception {
        return (HttpURLConnection) new URL("http://www.chatapp.example/bs1/" + endpoint)
            .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", Phone.httpPort)));
    }
}
