package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An animated progress item with a message. run() moves a block along the bar every 200 ms while
 * active, until stop(), cancelled or failed ends it; finished is then set. The sending form, built
 * with a VbSender, also shows "To: <target>" and fills the bar with the share of upload parts done.
 */
public final class DownloadGauge extends CustomItem implements Runnable {
    private static final int STEPS = 10;

    public boolean active = false;

    public boolean finished = false;

    public boolean failed = false;

    public boolean cancelled = false;

    private boolean stopped = false;

    private String message;

    private String target = null;

    private VbSender sender = null;

    private int width;

    private int height;

    private int step = 0;

    private int parts = 0;

    private int partsDone = 0;

    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Note the order: height, then width. The content is 2 px narrower and 10 px shorter.
     */
    public DownloadGauge(String message, int height, int width) {
        super(null);
        this.message = message;
        this.width = width - 2;
        this.height = height - 10;
    }

    public DownloadGauge(VbSender sender, String target, int height, int width) {
        this(Localizer.getString("str_sending_vb"), height, width);
        this.sender = sender;
        this.target = target;
    }

    public final int getMinContentWidth()        { return width;  }
    public final int getMinContentHeight()       { return height; }
    public final int getPrefContentWidth(int h)  { return width;  }
    public final int getPrefContentHeight(int w) { return height; }

    public final void paint(Graphics g, int w, int h) {
        try {
            g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
            g.fillRect(0, 0, width, height);
            g.setFont(font);
            g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
            int y = 5;
            if (target != null) {
                g.drawString("To: " + target, 10, y, 0);
                y += font.getHeight() + 4;
            }
            y = drawWrapped(g, message, 10, y, width - 20) + 10;

            int barW = width - 20;
            int barH = 12;
            g.drawRect(10, y, barW, barH);
            if (failed) {
                g.setColor(AppController.markerRed, AppController.markerGreen, AppController.markerBlue);
                g.fillRect(11, y + 1, barW - 1, barH - 1);
                return;
            }
            g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
            if (parts > 0) {
                g.fillRect(11, y + 1, (barW - 1) * partsDone / parts, barH - 1);
            } else if (active) {
                int blockW = barW / 5;
                g.fillRect(11 + step * (barW - 1 - blockW) / (STEPS - 1), y + 1, blockW, barH - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the sender's upload parts and the answered ones. The sender empties its list when it
     * is through with the upload; the bar then stays full, and true is returned.
     */
    private boolean countParts() {
        Vector requests = sender.pendingRequests;
        int size = requests.size();
        if (size == 0) {
            partsDone = parts;
            return parts > 0;
        }
        int done = 0;
        try {
            for (int i = 0; i < size; i++) {
                if (((HttpRequest) requests.elementAt(i)).done) {
                    done++;
                }
            }
        } catch (Exception e) {
            return false;
        }
        parts = size;
        partsDone = done;
        return false;
    }

    /**
     * Breaks text at spaces so that each line fits maxW, and returns the y below the last line.
     */
    private int drawWrapped(Graphics g, String text, int x, int y, int maxW) {
        if (text == null) {
            return y;
        }
        String rest = text.trim();
        while (rest.length() > 0) {
            int end = rest.length();
            while (font.stringWidth(rest.substring(0, end)) > maxW) {
                int space = rest.lastIndexOf(' ', end - 1);
                end = space > 0 ? space : end - 1;
            }
            if (end == 0) {
                end = 1;
            }
            g.drawString(rest.substring(0, end), x, y, 0);
            y += font.getHeight();
            rest = rest.substring(end).trim();
        }
        return y;
    }

    /**
     * A stop() that comes before the thread starts still ends the animation.
     */
    public final void run() {
        if (!stopped) {
            active = true;
        }
        while (active && !stopped && !cancelled && !failed) {
            step = (step + 1) % STEPS;
            if (sender != null && countParts()) {
                break;
            }
            repaint();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        active = false;
        finished = true;
        repaint();
    }

    /**
     * Ends the animation. The item stays on its form with its current message.
     */
    public final void stop() {
        stopped = true;
        active = false;
        repaint();
    }

    public final void setMessage(String message) {
        this.message = message;
        repaint();
    }
}
