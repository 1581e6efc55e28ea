package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 8 with no buddies (carol): Remove buddy and View public photos ask to select a buddy.
 */
public class EmptyBuddyListTest {
    @Test
    public void removeAndViewAskForABuddy() throws Exception {
        Phone.start();
        Phone.signIn("carol", "carol1");
        Phone.press("More options");
        Phone.waitForTitle("More options");
        Phone.key(Phone.DOWN);
        Phone.press("Select"); // "Remove buddy"
        Phone.waitForTitle("Error");
        assertEquals("Please select a buddy.", ((javax.microedition.lcdui.Alert) Phone.current()).getString());
        Phone.waitForTitle("More options");
        Phone.key(Phone.DOWN);
        Phone.press("Select"); // "View public photos"
        Phone.waitForTitle("Error");
        Phone.waitForTitle("More options");
        assertEquals("[]", Phone.opened.toString());
    }
}
