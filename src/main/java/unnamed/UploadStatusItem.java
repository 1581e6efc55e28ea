/*
 * Draws a fixed-size status panel with two sections, photo uploads and voice box, each a colored
 * header over pending, success and failed rows. The counts are read from the UploadStatusForm
 * fields at every paint, and setStats swaps in a new source and asks for a repaint. Colors come
 * from AppController's shared RGB fields and text from Localizer.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UploadStatusItem extends CustomItem {
    private UploadStatusForm stats;
    private int contentWidth;
    private int contentHeight;
    private Font font;
    private String photoLabel;
    private String voiceLabel;
    private String[] statusLabels;

    /**
     * The given width less 2 and height less 10 are reported as both the minimum and the preferred
     * content size.
     */
    public UploadStatusItem(UploadStatusForm stats, int width, int height) {
        super(null);
        this.stats = stats;
        this.contentWidth = width - 2;
        this.contentHeight = height - 10;
        this.photoLabel = Localizer.getString("str_p_upload");
        this.voiceLabel = Localizer.getString("str_vb");
        // Indexes 0, 1 and 2 are the pending, success and failed row labels, shared by both
        // sections.
        this.statusLabels = new String[3];
        this.statusLabels[0] = Localizer.getString("str_pending");
        this.statusLabels[1] = Localizer.getString("str_success");
        this.statusLabels[2] = Localizer.getString("str_failed");
    }

    public final int getMinContentWidth() {
        return this.contentWidth;
    }

    public final int getMinContentHeight() {
        return this.contentHeight;
    }
    
    public final int getPrefContentWidth(int height) {
        return this.contentWidth;
    }

    public final int getPrefContentHeight(int width) {
        return this.contentHeight;
    }

    /**
     * Each section is in its own try block, so an exception in one still lets the others draw.
     */
    public final void paint(Graphics g, int width, int height) {
        try {
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
            g.fillRect(1, 1, this.contentWidth, this.contentHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
            g.fillRect(1, 1, this.contentWidth, 16);
            g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
            g.setFont(this.font);
            // Centers the header assuming about 5 pixels per character, shifted 5 left: with
            // contentWidth 174 and a 12-character label, x is 87 - 30 - 5 = 52. Anchor 0 counts as
            // TOP|LEFT.
            g.drawString(this.photoLabel, this.contentWidth / 2 - this.photoLabel.length() * 5 / 2 - 5, 2, 0);
            g.setFont(this.font);
            // Rows step down 16 pixels from y 18; values sit in a column at half the width plus 5.
            g.drawString(this.statusLabels[0], 5, 18, 0);
            g.drawString(Integer.toString(this.stats.photoActive), this.contentWidth / 2 + 5, 18, 0);
            g.drawString(this.statusLabels[1], 5, 34, 0);
            g.drawString(Integer.toString(this.stats.photoSucceeded), this.contentWidth / 2 + 5, 34, 0);
            g.drawString(this.statusLabels[2], 5, 50, 0);
            g.drawString(Integer.toString(this.stats.photoFailed), this.contentWidth / 2 + 5, 50, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
            // The second header starts at y 67, just after the first section's last row, with its
            // rows at 86, 102 and 118.
            g.fillRect(1, 67, this.contentWidth, 16);
            g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
            g.setFont(this.font);
            g.drawString(this.voiceLabel, this.contentWidth / 2 - this.voiceLabel.length() * 5 / 2 - 5, 68, 0);
            g.setFont(this.font);
            g.drawString(this.statusLabels[0], 5, 86, 0);
            g.drawString(Integer.toString(this.stats.voiceActive), this.contentWidth / 2 + 5, 86, 0);
            g.drawString(this.statusLabels[1], 5, 102, 0);
            g.drawString(Integer.toString(this.stats.voiceSucceeded), this.contentWidth / 2 + 5, 102, 0);
            g.drawString(this.statusLabels[2], 5, 118, 0);
            g.drawString(Integer.toString(this.stats.voiceFailed), this.contentWidth / 2 + 5, 118, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void setStats(UploadStatusForm stats) {
        this.stats = stats;
        this.repaint();
    }
}
