/*
 * Stand-in for javax.microedition.lcdui.Screen of microemu-midp 2.0.4, kept to its package-private contract
 * (read with javap) and its behaviour: ticker, title, scrolled content, UP/DOWN to traverse(int,int,int).
 * Added, because microemu-midp's Form hands a CustomItem neither sideways traversal nor taps: on a Form whose
 * focused item is a CustomItem, LEFT/RIGHT go to the item's traverse(...), key releases to its keyReleased,
 * and taps / drags / releases on a CustomItem focus it and go to its pointerPressed / pointerDragged /
 * pointerReleased in content coordinates. A setCurrent of the Displayable already shown leaves it shown with
 * its focus (see hideNotify). As on a phone, a Form whose focused item was deleted focuses its first focusable
 * item when next shown (see hideNotify), and an Alert shown by setCurrent(Alert, Displayable) hides the Screen
 * shown before it (see showNotify). Companion of the CustomItem stand-in; on the class path ahead of
 * microemu-midp.
 */
package javax.microedition.lcdui;

public abstract class Screen extends Displayable {

    /** y (display coordinates) where the scrolled content starts, set by paint. */
    int contentTop;
    /** The CustomItem a pointer press went to, until the release. */
    private CustomItem pointerItem;
    private int pointerItemTop;
    /** The key last pressed on this Screen; only its release goes on to a CustomItem. */
    private int pressedKey;
    /** The Screen shown now, or null. */
    private static Screen shownScreen;

    Screen(String title) {
        super(title);
    }

    void scroll(int gameAction) {
        viewPortY += traverse(gameAction, viewPortY, viewPortY + viewPortHeight);
        repaint();
    }

    abstract int traverse(int gameAction, int top, int bottom);

    void keyPressed(int keyCode) {
        pressedKey = keyCode;
        int gameAction = Display.getGameAction(keyCode);
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            viewPortY += traverse(gameAction, viewPortY, viewPortY + viewPortHeight);
            repaint();
        } else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            CustomItem item = focusedCustomItem();
            if (item != null) {
                item.traverseSideways(gameAction);
            }
        }
    }

    void keyReleased(int keyCode) {
        CustomItem item = focusedCustomItem();
        if (item != null && keyCode == pressedKey && keyCode != 0) {
            pressedKey = 0;
            item.keyReleased(keyCode);
        }
    }

    void hideNotify() {
        super.hideNotify();
        if (shownScreen == this) {
            shownScreen = null;
        }
        if (this instanceof Form) {
            // the next show focuses the first focusable item; microemu-midp's Form asks for that only while its
            // focusItemIndex names a focused item, no longer so once Form.delete/deleteAll took that item out
            ((Form) this).focusItemIndex = -2;
        }
        final Display display = currentDisplay;
        if (display != null && display.getCurrent() == this) {
            // setCurrent of the Displayable already shown: microemu-midp queues the hide of the old current
            // behind the new show, so this hide comes last and the Form drops its focus (focusItemIndex -2:
            // the next key throws). On a phone that setCurrent changes nothing, so show it again afterwards.
            display.callSerially(new Runnable() {
                public void run() {
                    if (display.getCurrent() == Screen.this) {
                        showNotify(display);
                    }
                }
            });
        }
    }

    void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    final void paint(Graphics g) {
        int contentHeight = 0;
        currentDisplay.setScrollUp(viewPortY != 0);
        g.setGrayScale(255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setGrayScale(0);
        if (getTicker() != null) {
            contentHeight += getTicker().paintContent(g);
        }
        g.translate(0, contentHeight);
        int translatedY = contentHeight;

        StringComponent title = new StringComponent(getTitle());
        contentHeight += title.paint(g);
        g.drawLine(0, title.getHeight(), getWidth(), title.getHeight());
        contentHeight++;
        g.translate(0, contentHeight - translatedY);
        translatedY = contentHeight;
        contentTop = contentHeight;

        g.setClip(0, 0, getWidth(), getHeight() - contentHeight);
        g.translate(0, -viewPortY);
        contentHeight += paintContent(g);
        g.translate(0, viewPortY);

        currentDisplay.setScrollDown(contentHeight - viewPortY > getHeight());
        g.translate(0, -translatedY);
    }

    abstract int paintContent(Graphics g);

    void repaint() {
        super.repaint();
    }

    void showNotify() {
        final Screen shown = shownScreen;
        if (this instanceof Alert && shown != null && shown != this) {
            // setCurrent(Alert, Displayable) does not hide the Screen shown, whose focused TextField would keep
            // the input method and with it the arrow keys and FIRE: hide it behind what the display has queued,
            // unless that made it current again
            final Display display = currentDisplay;
            display.callSerially(new Runnable() {
                public void run() {
                    if (display.getCurrent() != shown) {
                        shown.hideNotify(display);
                    }
                }
            });
        }
        shownScreen = this;
        viewPortY = 0;
        super.showNotify();
    }

    void pointerPressed(int x, int y) {
        pointerItem = null;
        if (!(this instanceof Form)) {
            return;
        }
        Form form = (Form) this;
        int yy = y - contentTop + viewPortY;
        int top = 0;
        for (int i = 0; i < form.numOfItems; i++) {
            Item item = form.items[i];
            int h = item.getHeight();
            if (yy >= top && yy < top + h) {
                if (item instanceof CustomItem) {
                    if (form.focusItemIndex != i) {
                        if (form.focusItemIndex >= 0 && form.focusItemIndex < form.numOfItems) {
                            form.items[form.focusItemIndex].setFocus(false);
                        }
                        item.setFocus(true);
                        form.focusItemIndex = i;
                    }
                    pointerItem = (CustomItem) item;
                    pointerItemTop = top + pointerItem.labelHeight();
                    pointerItem.pointerPressed(x, yy - pointerItemTop);
                    repaint();
                }
                return;
            }
            top += h;
        }
    }

    void pointerDragged(int x, int y) {
        if (pointerItem != null) {
            pointerItem.pointerDragged(x, y - contentTop + viewPortY - pointerItemTop);
        }
    }

    void pointerReleased(int x, int y) {
        if (pointerItem != null) {
            CustomItem item = pointerItem;
            pointerItem = null;
            item.pointerReleased(x, y - contentTop + viewPortY - pointerItemTop);
        }
    }

    /** The focused item of this Form when it is a CustomItem, else null. */
    private CustomItem focusedCustomItem() {
        if (this instanceof Form) {
            Form form = (Form) this;
            int i = form.focusItemIndex;
            if (i >= 0 && i < form.numOfItems && form.items[i] instanceof CustomItem) {
                return (CustomItem) form.items[i];
            }
        }
        return null;
    }
}
