package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: Cancel on the update prompt goes back to the main menu, from which sign-in starts. */
public class UpdateCancelTest {
    @Test
    public void cancelReturnsToTheMainMenu() throws Exception {
        UpdateTest.startWithNewerVersion();
        Phone.press("Cancel");
        Phone.waitForTitle("PelraVik");
        assertTrue(Phone.opened.isEmpty());
        Phone.key(Phone.FIRE);
        Phone.waitForTitle("User name:");
    }
}
