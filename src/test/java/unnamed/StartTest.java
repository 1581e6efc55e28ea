package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 1: the start shows the main menu, whose bar entries move with the arrow keys. */
public class StartTest {
    @Test
    public void startShowsMainMenuAndBarMoves() throws Exception {
        Phone.start();
        Form menu = (Form) Phone.current();
        LoginMenuItem item = Phone.midlet.initScreen.imageGrid;
        assertSame(item, menu.get(0));
        assertEquals(1, item.loginState);
        Phone.key(Phone.UP);
        assertEquals(0, item.loginState);
        assertEquals(1, item.selection);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals(3, item.selection);
    }
}
