package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 2: at start the app asks checkversion.php; the server knows a newer version, so the update prompt
 * comes, and OK opens the update address and ends the app.
 */
public class UpdateTest {
    /** Starts the phone with a server that knows version 9.0.0 and waits for the update prompt. */
    static void startWithNewerVersion() throws Exception {
        // Phone.start waits for the main menu, which the prompt may cover at once: start it beside.
        Thread start = new Thread() {
            public void run() {
                try {
                    Phone.start("--newest", "9.0.0");
                } catch (Throwable e) {
                    // the prompt covers the main menu
                }
            }
        };
        start.setDaemon(true);
        start.start();
        Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return Phone.midlet;
            }
        });
        Phone.waitForTitle("Update version");
    }

    @Test
    public void newerVersionPromptsAndOkOpensTheUpdate() throws Exception {
        startWithNewerVersion();
        Phone.press("OK");
        assertEquals("[http://www.chatapp.example/mobile.php]", Phone.opened.toString());
        Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher;
            }
        });
    }
}
