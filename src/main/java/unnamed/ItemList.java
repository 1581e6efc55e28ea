package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling list of 18-pixel rows, each a 16 px icon and a label (items holds LabeledImage). With
 * options, a bar of option icons sits on top (LEFT and RIGHT pick one, its label shows in the
 * bottom bar) and FIRE runs the picked option on the owner's voice box for listCode: 1 Inbox,
 * 2 Sent, 3 Saved. Without options FIRE does nothing; the form's Select command reads
 * getSelectedIndex. The selection is 0-based and survives clearItems, so a list rebuilt row by row
 * keeps its place.
 */
public final class ItemList extends CustomItem {
    public Vector items = new Vector();

    private int width;

    private int height;

    private boolean withOptions;

    private Vector options = new Vector();

    private int listCode;

    private VoiceBoxScreens owner;

    private int selected = 0;

    private int selectedOption = 0;

    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * The option entries are copied, because the owner empties its Vector when it builds the next
     * list. A folder list (built while none of the owner's folder forms is on screen) also gets a
     * "view by user" option; the per-user list built from a folder form does not.
     */
    public ItemList(int width, int height, boolean withOptions, Vector optionEntries, int listCode, VoiceBoxScreens owner) {
        super(null);
        this.width = width - 2;
        this.height = height - 10;
        this.withOptions = withOptions;
        this.listCode = listCode;
        this.owner = owner;
        if (optionEntries != null) {
            for (int i = 0; i < optionEntries.size(); i++) {
                this.options.addElement(optionEntries.elementAt(i));
            }
        }
        if (withOptions && owner != null && !isFolderForm(shownScreen())) {
            try {
                this.options.addElement(new LabeledImage(Image.createImage("/view-by-user.png"), Localizer.getString("cmd_viewByUser")));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.withOptions = withOptions && this.options.size() > 0;
    }

    public final int getMinContentWidth()        { return width;  }
    public final int getMinContentHeight()       { return height; }
    public final int getPrefContentWidth(int h)  { return width;  }
    public final int getPrefContentHeight(int w) { return height; }

    /**
     * Top of the first row: below the 28 px option bar, or 4 px from the top.
     */
    private int listTop() {
        return withOptions ? 32 : 4;
    }

    private int visibleRows() {
        int bottom = withOptions ? height - 20 : height;
        int rows = (bottom - listTop()) / 18;
        return rows > 0 ? rows : 1;
    }

    /**
     * The first row drawn: rows scroll so that the selected one is the last visible row.
     */
    private int firstRow() {
        int first = selected - visibleRows() + 1;
        return first > 0 ? first : 0;
    }

    public final void paint(Graphics g, int w, int h) {
        try {
            if (selected >= items.size()) {
                selected = items.size() > 0 ? items.size() - 1 : 0;
            }
            g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
            g.fillRect(0, 0, width, height);
            g.setFont(font);
            if (withOptions) {
                g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
                g.fillRect(0, 0, width, 28);
                g.fillRect(0, height - 20, width, 20);
                g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
                g.fillRoundRect(selectedOption * 24 + 10, 2, 24, 24, 10, 10);
                for (int i = 0; i < options.size(); i++) {
                    LabeledImage option = (LabeledImage) options.elementAt(i);
                    if (option.image != null) {
                        g.drawImage(option.image, i * 24 + 14, 6, 0);
                    }
                }
                String label = ((LabeledImage) options.elementAt(selectedOption)).label;
                g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
                g.drawString(label, (width - font.stringWidth(label)) / 2, height - 18, 0);
            }
            int first = firstRow();
            for (int row = 0; row < visibleRows() && first + row < items.size(); row++) {
                LabeledImage item = (LabeledImage) items.elementAt(first + row);
                int y = listTop() + 18 * row;
                if (first + row == selected) {
                    g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
                    g.fillRect(20, y, width - 22, 18);
                }
                if (item.image != null) {
                    g.drawImage(item.image, 2, y + 1, 0);
                }
                g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
                g.drawString(item.label, 22, y + 2, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns true, keeping focus inside the item.
     */
    public final boolean traverse(int direction, int viewW, int viewH, int[] visible) {
        switch (direction) {
            case Canvas.UP:
                if (selected > 0) {
                    selected--;
                }
                break;
            case Canvas.DOWN:
                if (selected < items.size() - 1) {
                    selected++;
                }
                break;
            case Canvas.LEFT:
                if (selectedOption > 0) {
                    selectedOption--;
                }
                break;
            case Canvas.RIGHT:
                if (selectedOption < options.size() - 1) {
                    selectedOption++;
                }
                break;
            default:
                break;
        }
        repaint();
        return true;
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == -5) {
            runOption();
        }
    }

    /**
     * A tap on a row selects it. A tap on the option bar picks the option under it and runs it.
     */
    public final void pointerPressed(int x, int y) {
        if (withOptions && y < 28) {
            int slot = (x - 10) / 24;
            if (x >= 10 && slot < options.size()) {
                selectedOption = slot;
                repaint();
                runOption();
            }
            return;
        }
        if (y >= listTop()) {
            int row = firstRow() + (y - listTop()) / 18;
            if (row < items.size()) {
                selected = row;
            }
        }
        repaint();
    }

    /**
     * Runs the picked option the same way the matching command on the shown form does. Save has no
     * meaning for Saved messages and is ignored there.
     */
    private void runOption() {
        if (!withOptions || owner == null) {
            return;
        }
        String label = ((LabeledImage) options.elementAt(selectedOption)).label;
        Displayable shown = shownScreen();
        if (label.equals(Localizer.getString("cmd_play"))) {
            if (listCode == 1) {
                owner.playInbox(shown);
            } else if (listCode == 2) {
                owner.playSent(shown);
            } else if (listCode == 3) {
                owner.playSaved(shown);
            }
        } else if (label.equals(Localizer.getString("cmd_save"))) {
            if (listCode != 3) {
                owner.openEditForm();
            }
        } else if (label.equals(Localizer.getString("cmd_view"))) {
            owner.showDetails();
        } else if (label.equals(Localizer.getString("cmd_delete"))) {
            if (listCode == 1) {
                owner.deleteFromInbox();
            } else if (listCode == 2) {
                owner.deleteFromSent();
            } else if (listCode == 3) {
                owner.deleteFromSaved();
            }
        } else if (label.equals(Localizer.getString("cmd_viewByUser"))) {
            if (isFolderForm(shown)) {
                owner.viewByUser(shown);
            }
        }
    }

    private Displayable shownScreen() {
        return Display.getDisplay(AppController.midlet).getCurrent();
    }

    private boolean isFolderForm(Displayable d) {
        return d != null && (d == owner.inboxForm || d == owner.sentForm || d == owner.savedForm);
    }

    public final void addItem(Image icon, String label) {
        items.addElement(new LabeledImage(icon, label));
    }

    public final void clearItems() {
        items.removeAllElements();
    }

    /**
     * Takes a 0-based index; it is clamped to the rows present when the list is next drawn or read.
     */
    public final void selectItem(int index) {
        selected = index > 0 ? index : 0;
        repaint();
    }

    public final void refresh() {
        repaint();
    }

    /**
     * 0-based, or -1 when the list is empty.
     */
    public final int getSelectedIndex() {
        if (items.size() == 0) {
            return -1;
        }
        return selected < items.size() ? selected : items.size() - 1;
    }

    public final String getSelectedLabel() {
        int index = getSelectedIndex();
        return index < 0 ? null : ((LabeledImage) items.elementAt(index)).label;
    }
}
