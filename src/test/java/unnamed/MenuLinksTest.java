package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 5: the main menu's bar opens Register, IM accounts and Help in the phone's browser, and About shows
 * the About screen, whose Back returns to the menu. A tap beside the icons runs nothing.
 */
public class MenuLinksTest {
    @Test
    public void barOpensPagesAndAbout() throws Exception {
        Phone.start();
        Phone.key(Phone.UP);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.press("Select");
        Phone.tap(2, 40);
        assertEquals("[http://www.app.example/register.php, http://www.chatnest.example/mobile/imaccounts.php, "
            + "http://www.photoshare.example/mobilehelp.php?make=moto&model=]", Phone.opened.toString());
        assertSame(Phone.midlet.mainController.form, Phone.current());

        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitForTitle("  ChatApp");
        assertTrue(Phone.formText(), Phone.formText().contains("Version 6.0.0(bld:890)"));
        Phone.press("Back");
        Phone.waitForTitle("PelraVik");
        assertEquals(5, Phone.midlet.mainController.loginMenu.selection);
    }
}
