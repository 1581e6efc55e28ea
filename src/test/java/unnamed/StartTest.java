package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Job 1: the splash runs before the main menu, whose sign-in icon and bar move with the arrow keys; a pause
 * and resume keeps the app as it was; Exit ends it.
 */
public class StartTest {
    @Test
    public void splashThenMainMenuPauseResumeAndExit() throws Exception {
        Phone.start();
        assertTrue("the main menu came before the splash had run", SplashCanvas.finished);
        Form menu = (Form) Phone.current();
        LoginMenuItem item = Phone.midlet.mainController.loginMenu;
        assertSame(item, menu.get(0));
        assertEquals(1, item.loginState);
        Phone.key(Phone.UP);
        assertEquals(0, item.loginState);
        assertEquals(1, item.selection);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals(3, item.selection);
        Phone.key(Phone.DOWN);
        assertEquals(1, item.loginState);

        // the emulator pauses and resumes the MIDlet; the resume starts nothing anew
        MainController controller = Phone.midlet.mainController;
        Thread updateCheck = Phone.midlet.updateThread;
        MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
        access.pauseApp();
        assertTrue(Phone.midlet.isPaused());
        access.startApp();
        assertFalse(Phone.midlet.isPaused());
        assertSame(controller, Phone.midlet.mainController);
        assertSame(updateCheck, Phone.midlet.updateThread);
        assertSame(menu, Phone.current());

        Phone.press("Exit");
        Phone.waitFor(new Callable<Object>() {
            public Object call() {
                return MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher;
            }
        });
    }
}
