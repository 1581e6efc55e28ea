package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Splash screen shown during application startup, displaying a logo
 * and an animated progress bar.
 */
public final class SplashCanvas extends GameCanvas implements CommandListener, Runnable {
    public static boolean finished = false;
    public int canvasHeight;
    public int canvasWidth;
    public int progressWidth = 0;
    public int shimmerX = 10;
    public Image splashImage;
    public int ticks = 0;

    /**
     * Initialises the splash canvas, loads the splash image
     * and starts the animation thread.
     */
    public SplashCanvas() {
        super(true);

        try {
            canvasHeight = getHeight();
            canvasWidth = getWidth();
            splashImage = Image.createImage("/peermemobile.png");
            new Thread(this).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the splash screen: green background, white rounded rectangle,
     * logo, progress bar outline and animated fill.
     */
    public final void paint(Graphics g) {
        g.setColor(0, 180, 0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(255, 255, 255);
        g.setStrokeStyle(Graphics.SOLID);
        g.fillRoundRect(10, 10, canvasWidth - 25, canvasHeight - 20, 20, 20);
        g.drawImage(splashImage, (canvasWidth / 2) - (110 / 2), 20, 0);
        g.setColor(0, 0, 0);
        g.setColor(180, 180, 180);
        g.drawRect(27, (canvasHeight / 2) + 10, canvasWidth - 60, 25);
        g.setColor(232, 236, 236);
        g.fillRoundRect(30, (canvasHeight / 2) + 15, canvasWidth - 64, 16, 5, 5);
        g.setColor(48, 199, 220);
        progressWidth += 5;

        if (progressWidth <= canvasWidth - 62) {
            g.fillRoundRect(30, (canvasHeight / 2) + 15, progressWidth, 16, 5, 5);
        }
    }

    /** CommandListener stub. */
    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Animation thread: advances the shimmer position and repaints
     * until the splash duration elapses, then signals completion.
     */
    public final void run() {
        while (ticks <= 20) {
            shimmerX += 5;
            if (shimmerX >= canvasWidth - 50) {
                shimmerX = 10;
            }

            try {
                Thread.sleep(100L);
                ticks++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            repaint();
        }

        finished = true;
    }
}
