/*
 * Stand-in for javax.microedition.lcdui.CustomItem of microemu-midp 2.0.4 (the phone's MIDP 2.0 CustomItem).
 * Written anew from the MIDP 2.0 specification and the package-private contract microemu-midp's Form and Item use.
 * microemu-midp's own CustomItem is never focusable, so a Form never gives it focus, keys or traversal.
 * This one is focusable; the Form's UP/DOWN traversal goes to traverse(int,int,int,int[]) (focus stays while it
 * returns true and moves on when it returns false), FIRE (key code -5 on the emulator) and the other keys go to
 * keyPressed. LEFT/RIGHT traversal, key releases and taps are handed on by the Screen stand-in beside this file.
 * On the class path ahead of microemu-midp.
 */
package javax.microedition.lcdui;

public abstract class CustomItem extends Item {

    protected static final int TRAVERSE_HORIZONTAL = 1;
    protected static final int TRAVERSE_VERTICAL = 2;
    protected static final int KEY_PRESS = 4;
    protected static final int KEY_RELEASE = 8;
    protected static final int KEY_REPEAT = 0x10;
    protected static final int POINTER_PRESS = 0x20;
    protected static final int POINTER_RELEASE = 0x40;
    protected static final int POINTER_DRAG = 0x80;
    protected static final int NONE = 0;

    /** Content size last laid out (package contract of microemu-midp). */
    int width;
    int height;

    protected CustomItem(String label) {
        super(label);
    }

    public int getGameAction(int keyCode) {
        return Display.getGameAction(keyCode);
    }

    protected final int getInteractionModes() {
        return TRAVERSE_HORIZONTAL | TRAVERSE_VERTICAL | KEY_PRESS | KEY_RELEASE
                | POINTER_PRESS | POINTER_RELEASE | POINTER_DRAG;
    }

    protected abstract int getMinContentHeight();

    protected abstract int getMinContentWidth();

    protected abstract int getPrefContentHeight(int width);

    protected abstract int getPrefContentWidth(int height);

    protected void hideNotify() {
    }

    protected final void invalidate() {
        repaintOwner();
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected abstract void paint(Graphics g, int w, int h);

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected final void repaint() {
        super.repaint();
    }

    protected final void repaint(int x, int y, int w, int h) {
        super.repaint();
    }

    protected void showNotify() {
    }

    protected void sizeChanged(int w, int h) {
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        return false;
    }

    protected void traverseOut() {
    }

    // ---- package-private contract used by Form, Item and Screen ----

    /** Height of the label above the content. */
    int labelHeight() {
        return super.getHeight();
    }

    int paint(Graphics g) {
        int w = getPrefContentWidth(-1);
        int h = getPrefContentHeight(-1);
        if (w != width || h != height) {
            width = w;
            height = h;
            sizeChanged(w, h);
        }
        super.paintContent(g);
        g.translate(0, super.getHeight());
        paint(g, width, height);
        return height;
    }

    int getHeight() {
        return super.getHeight() + getPrefContentHeight(-1);
    }

    boolean isFocusable() {
        return true;
    }

    void setFocus(boolean state) {
        boolean had = hasFocus();
        super.setFocus(state);
        if (had && !state) {
            traverseOut();
        }
    }

    /** FIRE: the default command if there is one, otherwise keyPressed with the FIRE key code. */
    boolean select() {
        if (defaultCommand != null && commandListener != null) {
            return super.select();
        }
        keyPressed(Display.getKeyCode(Canvas.FIRE));
        return true;
    }

    /**
     * UP/DOWN from the Form. top and bottom are the viewport's edges relative to this item's top. Returns the
     * scroll the Form should make, or OUTOFITEM when focus is to move to another item.
     */
    int traverse(int gameAction, int top, int bottom, boolean hasFocusAlready) {
        if (!hasFocusAlready && hasFocus()) {
            // the Form only scrolls over this (already focused) item
            return OUTOFITEM;
        }
        int[] vis = visibleRect(top, bottom);
        boolean inside = traverse(gameAction, getOwnerWidth(), bottom - top, vis);
        if (hasFocusAlready && !inside) {
            return OUTOFITEM;
        }
        return scrollFor(vis, top, bottom);
    }

    /** LEFT/RIGHT from the Screen stand-in while this item has focus. */
    void traverseSideways(int gameAction) {
        Screen s = getOwner();
        int top = s == null ? 0 : s.viewPortY;
        int bottom = s == null ? getHeight() : s.viewPortY + s.viewPortHeight;
        int above = 0;
        if (s instanceof Form) {
            Form f = (Form) s;
            for (int i = 0; i < f.numOfItems && f.items[i] != this; i++) {
                above += f.items[i].getHeight();
            }
        }
        int[] vis = visibleRect(top - above, bottom - above);
        traverse(gameAction, getOwnerWidth(), bottom - top, vis);
        int d = scrollFor(vis, top - above, bottom - above);
        if (s != null && d != 0) {
            s.viewPortY += d;
            s.repaint();
        }
    }

    private int getOwnerWidth() {
        Screen s = getOwner();
        return s == null ? getPrefContentWidth(-1) : s.getWidth();
    }

    /** The visible part of the content area, in content coordinates. */
    private int[] visibleRect(int top, int bottom) {
        int l = super.getHeight();
        int h = getPrefContentHeight(-1);
        int y0 = Math.max(0, top - l);
        int y1 = Math.min(h, bottom - l);
        return new int[] { 0, y0, getPrefContentWidth(-1), Math.max(0, y1 - y0) };
    }

    /** The scroll that brings vis (content coordinates) into the viewport [top, bottom) (item coordinates). */
    private int scrollFor(int[] vis, int top, int bottom) {
        int y0 = super.getHeight() + vis[1];
        int y1 = y0 + vis[3];
        if (y0 < top) {
            return y0 - top;
        }
        if (y1 > bottom) {
            return Math.min(y1 - bottom, y0 - top);
        }
        return 0;
    }
}
