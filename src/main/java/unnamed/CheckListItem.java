/*
 * Draws a scrolling list of labeled rows with an 18-pixel row pitch. Rows that carry an image are
 * selectable checkbox entries, and rows without one act as headers that the cursor skips. A
 * 1-based cursor (currentIndex) is moved by traverse, keyPressed and pointerPressed, and paint
 * both draws the page around it and moves it off header rows. Toggling swaps the row's
 * LabeledImage for one holding the checked or unchecked picture and updates the parallel checked
 * array to match, so items and checked must share indexes. In linked mode, checking a row unchecks
 * its partner, and unchecking it checks the partner.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckListItem extends CustomItem {

    /**
     * Drawing height: the constructor's height less 10. It is reported as both the minimum and the
     * preferred height.
     */
    public int height;

    /**
     * Drawing width: the constructor's width less 2.
     */
    public int width;

    /**
     * 1-based cursor, so item currentIndex - 1 is the selected one. paint resets it to 1 whenever
     * it falls outside 1..items.size().
     */
    public int currentIndex;

    private Vector items = null;

    private LabeledImage currentItem = null;

    /**
     * Parallel to items, so checked[i] tells whether item i is checked. When it is null, key and
     * tap presses never toggle a row.
     */
    public boolean[] checked;

    /**
     * Direction of the last traverse. paint uses it to decide which way to step off a header row.
     */
    private boolean movingUp = false;

    /**
     * Number of rows that fit in the item. It is set only in getPrefContentHeight, so no list rows
     * are drawn before the form has asked for a preferred height.
     */
    private int visibleRows;

    /**
     * When true, rows form two-option pairs: toggling a row sets its partner to the opposite state
     * (see toggleItem).
     */
    private boolean linkedPairs;

    private Image checkedImage;

    private Image uncheckedImage = null;

    /**
     * While true, paint draws the tap highlight at pressedRow instead of the cursor bar. traverse
     * clears it.
     */
    private boolean justPressed = false;

    /**
     * 1-based visible row hit by the last tap, or 0 when the tap fell on no row.
     */
    private int pressedRow;

    /**
     * Both pictures are loaded once here. If a load fails, the error is printed and construction
     * stops, leaving that image field and any later one unset.
     */
    public CheckListItem(LoginController loginController, BuddyListScreen buddyListScreen, Vector items, boolean[] checked, int width, int height, boolean linked) {
        super(null);
        this.height = height - 10;
        this.width = width - 2;
        // The cursor starts on the first row. If that row is a header, the first paint moves it
        // down.
        this.currentIndex = 1;
        this.checked = checked;
        this.items = items;
        this.linkedPairs = linked;
        try {
            this.checkedImage = Image.createImage("/checked.png");
            this.uncheckedImage = Image.createImage("/unchecked.png");
        } catch (IOException uiErr) {
            uiErr.printStackTrace();
            return;
        }
    }

    public final int getMinContentWidth() {
        return this.width;
    }

    public final int getMinContentHeight() {
        return this.height;
    }

    public final int getPrefContentWidth(int w) {
        return this.width;
    }

    public final int getPrefContentHeight(int h) {
        // Computes visibleRows as a side effect, keeping a 5-pixel margin. For example, a height
        // of 190 gives (190 - 5) / 18 = 10 rows.
        this.visibleRows = (this.height - 5) / 18;
        return this.height;
    }

    public final void paint(Graphics g, int w, int h) {
        Font listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
        // The tap highlight uses the checkbox picture's height plus 2 as its row pitch, and sits
        // 28 pixels below where the list rows start.
        if (this.justPressed) {
            g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
            g.fillRect(this.checkedImage.getWidth() + 5, (this.checkedImage.getHeight() + 2) * (this.pressedRow - 1) + 4 + 28, this.width - this.checkedImage.getWidth() - 20, this.checkedImage.getHeight() + 2);
        }
        // Two layouts. While the cursor is on the first page, the list is drawn from item 0. Past
        // that page, the list scrolls so the cursor sits on the bottom row.
        if (this.currentIndex <= this.items.size() && this.currentIndex > 0) {
            if (this.currentIndex <= this.visibleRows) {
                try {
                    LabeledImage entry = (LabeledImage) this.items.elementAt(this.currentIndex - 1);
                    // Skip over entries without an image (headers)
                    if (entry.image == null) {
                        // Moving up from row 1 steps down instead, and moving down stops at the
                        // last item. Each step repaints, so the next paint checks the new row
                        // again.
                        if (this.movingUp) {
                            if (this.currentIndex > 1) {
                                this.currentIndex--;
                            } else {
                                this.currentIndex++;
                            }
                            this.repaint();
                        } else if (this.currentIndex < this.items.size()) {
                            this.currentIndex++;
                            this.repaint();
                        }
                    }
                } catch (Exception paintErr) {
                    paintErr.printStackTrace();
                }
                if (!this.justPressed) {
                    // The cursor bar starts at x 22, to the right of the row icons, one 18-pixel
                    // row per index.
                    g.fillRect(22, (this.currentIndex - 1) * 18 + 4, this.width, 18);
                }
                // Rows are drawn top down from item 0, with the icon at x 2 and the label at x 24.
                // Header rows put their label at x 4 with no icon.
                for (int i = 0; i < this.visibleRows; i++) {
                    if (i < this.items.size()) {
                        this.currentItem = (LabeledImage) this.items.elementAt(i);
                        try {
                            g.setFont(listFont);
                            if (this.currentItem.image != null) {
                                g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
                                g.drawImage(this.currentItem.image, 2, 18 * i + 5, 0);
                                g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
                                g.drawString(this.currentItem.label, 24, 18 * i + 4, 0);
                            } else {
                                g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
                                g.drawString(this.currentItem.label, 4, 18 * i + 4, 0);
                            }
                        } catch (Exception paintErr) {
                            paintErr.printStackTrace();
                        }
                    }
                }
            } else {
                // On a scrolled page the window ends at the cursor. With 10 visible rows and
                // currentIndex 13, drawIndex is 3 and items 3 to 12 fill the rows, item 12 being
                // the cursor row.
                int drawIndex = this.currentIndex - this.visibleRows;
                LabeledImage entry = (LabeledImage) this.items.elementAt(this.currentIndex - 1);
                if (entry.image == null) {
                    if (this.movingUp) {
                        if (this.currentIndex > 1) {
                            this.currentIndex--;
                        } else {
                            this.currentIndex++;
                        }
                        this.repaint();
                    } else if (this.currentIndex < this.items.size()) {
                        this.currentIndex++;
                        this.repaint();
                    }
                }
                // On a scrolled page the cursor bar is fixed to the last visible row.
                if (!this.justPressed) {
                    g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
                    g.fillRect(23, 18 * (this.visibleRows - 1) + 4, this.width - 18 - 5, 18);
                }
                for (int row = 1; row <= this.visibleRows; row++) {
                    g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
                    this.currentItem = (LabeledImage) this.items.elementAt(drawIndex);
                    g.setFont(listFont);
                    if (this.currentItem.image != null) {
                        g.drawImage(this.currentItem.image, 2, 18 * (row - 1) + 5, 0);
                        g.drawString(this.currentItem.label, 24, 18 * (row - 1) + 4, 0);
                    } else {
                        g.drawString(this.currentItem.label, 4, 18 * (row - 1) + 4, 0);
                    }
                    drawIndex++;
                }
            }
        } else {
            // An out-of-range cursor is put back on the first row and the item is drawn again.
            this.currentIndex = 1;
            this.repaint();
        }
    }

    /**
     * Moves the cursor one row for UP or DOWN, clamped to 1..items.size(), and records the
     * direction for header skipping in paint. Returning true for every direction keeps traversal
     * inside this item.
     */
    public final boolean traverse(int direction, int viewW, int viewH, int[] visible) {
        this.justPressed = false;
        switch (direction) {
            case Canvas.UP:
                if (this.currentIndex > 1) {
                    this.currentIndex--;
                }
                this.movingUp = true;
                this.repaint();
                break;
            case Canvas.DOWN:
                if (this.currentIndex < this.items.size()) {
                    this.currentIndex++;
                }
                this.movingUp = false;
                this.repaint();
                break;
            default:
                break;
        }
        return true;
    }

    public final void keyPressed(int keyCode) {
        // Key code -5 toggles the cursor row, but only when the list has a checked array.
        if (keyCode == -5 && this.checked != null) {
            toggleItem();
        }
    }

    /**
     * Flips the cursor row: its LabeledImage is replaced with one carrying the other picture and
     * the same label, and checked is updated. In linked mode the partner is the row above when
     * that row has an image, otherwise the row below. The partner is set to the opposite of the
     * new state, and is left alone if it is already there. For items [header, A, B], toggling A
     * pairs with B because the row above A is a header, and toggling B pairs with A.
     */
    private void toggleItem() {
        if (this.checked[this.currentIndex - 1]) {
            this.currentItem = (LabeledImage) this.items.elementAt(this.currentIndex - 1);
            String label = this.currentItem.label;
            this.currentItem = new LabeledImage(this.uncheckedImage, label);
            this.items.setElementAt(this.currentItem, this.currentIndex - 1);
            this.checked[this.currentIndex - 1] = false;
            if (this.linkedPairs) {
                this.currentItem = (LabeledImage) this.items.elementAt(this.currentIndex - 2);
                if (this.currentItem.image != null) {
                    label = this.currentItem.label;
                    if (!this.checked[this.currentIndex - 2]) {
                        this.currentItem = new LabeledImage(this.checkedImage, label);
                        this.items.setElementAt(this.currentItem, this.currentIndex - 2);
                        this.checked[this.currentIndex - 2] = true;
                    }
                } else {
                    this.currentItem = (LabeledImage) this.items.elementAt(this.currentIndex);
                    if (!this.checked[this.currentIndex]) {
                        label = this.currentItem.label;
                        this.currentItem = new LabeledImage(this.checkedImage, label);
                        this.items.setElementAt(this.currentItem, this.currentIndex);
                        this.checked[this.currentIndex] = true;
                    }
                }
            }
        } else {
            this.currentItem = (LabeledImage) this.items.elementAt(this.currentIndex - 1);
            String label = this.currentItem.label;
            this.currentItem = new LabeledImage(this.checkedImage, label);
            this.items.setElementAt(this.currentItem, this.currentIndex - 1);
            this.checked[this.currentIndex - 1] = true;
            if (this.linkedPairs) {
                this.currentItem = (LabeledImage) this.items.elementAt(this.currentIndex - 2);
                if (this.currentItem.image != null) {
                    label = this.currentItem.label;
                    if (this.checked[this.currentIndex - 2]) {
                        this.currentItem = new LabeledImage(this.uncheckedImage, label);
                        this.items.setElementAt(this.currentItem, this.currentIndex - 2);
                        this.checked[this.currentIndex - 2] = false;
                    }
                } else {
                    this.currentItem = (LabeledImage) this.items.elementAt(this.currentIndex);
                    if (this.checked[this.currentIndex]) {
                        label = this.currentItem.label;
                        this.currentItem = new LabeledImage(this.uncheckedImage, label);
                        this.items.setElementAt(this.currentItem, this.currentIndex);
                        this.checked[this.currentIndex] = false;
                    }
                }
            }
        }
        this.repaint();
    }

    /**
     * Converts the 1-based cursor to a 0-based index into items.
     */
    public final int getSelectedIndex() {
        return this.currentIndex - 1;
    }

    /**
     * Maps a tap to a row and moves the cursor there, then toggles that row if it is a checkbox. A
     * tap on no row changes nothing.
     */
    public final void pointerPressed(int x, int y) {
        try {
            int offset;
            // offset is 0 on the first page. On a scrolled page, the top row shows item
            // currentIndex - visibleRows.
            if (this.currentIndex <= this.visibleRows) {
                offset = 0;
            } else {
                offset = this.currentIndex - this.visibleRows;
            }
            this.pressedRow = 0;
            for (int i = 0; i < this.visibleRows; i++) {
                // Row i spans y from 4 + 18i up to, but not including, 4 + 18(i + 1). On a short
                // list, taps below the last item match no row.
                if (i < this.items.size() && y >= 4 + 18 * i && y < 4 + 18 * (i + 1)) {
                    this.pressedRow = i + 1;
                }
            }
            if (this.pressedRow == 0) {
                return;
            }
            if (this.pressedRow <= this.items.size()) {
                if (offset == 0) {
                    this.currentIndex = this.pressedRow;
                } else {
                    // Maps the tapped row back through the scroll offset. With 10 visible rows and
                    // currentIndex 13, tapping row 2 gives 13 - 10 + 2 = 5.
                    this.currentIndex = this.currentIndex - this.visibleRows + this.pressedRow;
                    this.justPressed = false;
                }
            } else {
                this.pressedRow = this.currentIndex;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A tap on a header row only moves the cursor and returns without a repaint. A checkbox
        // row is toggled, and toggleItem repaints.
        this.currentItem = (LabeledImage) this.items.elementAt(this.currentIndex - 1);
        if (this.checked != null) {
            if (this.currentItem.image == null) {
                return;
            }
            if (this.checked != null) {
                toggleItem();
                return;
            }
        }
        this.repaint();
    }

    /**
     * Counts first so the result array has exactly the right size, then copies the labels of
     * checked rows in list order. With nothing checked it returns null rather than an empty array.
     */
    public final String[] getCheckedItems() {
        int count = 0;
        for (int i = 0; i < this.items.size(); i++) {
            if (this.checked[i]) {
                count++;
            }
        }
        if (count > 0) {
            String[] result = new String[count];
            int j = 0;
            for (int i = 0; i < this.items.size(); i++) {
                if (this.checked[i]) {
                    result[j] = ((LabeledImage) this.items.elementAt(i)).label;
                    j++;
                }
            }
            return result;
        }
        return null;
    }

    public final String getCurrentLabel() {
        return ((LabeledImage) this.items.elementAt(this.currentIndex - 1)).label;
    }

    /**
     * Forces row index (0-based) into the checked state and shows the checked picture. It never
     * unchecks a row and does not touch a linked partner.
     */
    public final void setChecked(int index) {
        if (!this.checked[index]) {
            this.checked[index] = true;
        }
        String label = ((LabeledImage) this.items.elementAt(index)).label;
        this.currentItem = new LabeledImage(this.checkedImage, label);
        this.items.setElementAt(this.currentItem, index);
        this.repaint();
    }
}
