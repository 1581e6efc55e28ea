package unnamed;

import PelraVik.PMEMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

/**
 * The camera viewfinder. The VideoControl draws its picture straight onto this canvas inside a
 * BORDER-pixel frame; paint draws only the background and the frame around the picture.
 */
public final class VideoBorderCanvas extends Canvas {
    private static final int BORDER = 4;

    /**
     * Throws when the control cannot place its picture; the caller then closes the player.
     */
    public VideoBorderCanvas(PMEMIDlet midlet, VideoControl videoControl) throws MediaException {
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
        videoControl.setDisplayLocation(BORDER, BORDER);
        videoControl.setDisplaySize(getWidth() - 2 * BORDER, getHeight() - 2 * BORDER);
        videoControl.setVisible(true);
    }

    protected final void paint(Graphics g) {
        g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
        g.drawRect(BORDER - 1, BORDER - 1, getWidth() - 2 * BORDER + 1, getHeight() - 2 * BORDER + 1);
    }
}
