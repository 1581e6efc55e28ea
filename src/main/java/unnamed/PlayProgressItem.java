/*
 * Shows playback progress as an animated status line, an elapsed time in seconds and tenths, and a
 * filling bar. runProgress adds 100 to progress every 100 ms on the calling thread, so progress
 * counts milliseconds, and it stops when progress reaches maxValue or finished is set. Each step
 * repaints. paint turns progress into the text and the bar width, and on any error while drawing
 * it marks the item finished at full progress, which also ends the runProgress loop.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PlayProgressItem extends CustomItem {

    public int width;

    public int height;

    /**
     * Length of the run in milliseconds. A non-positive max falls back to 1000, which also keeps
     * the bar-width division away from zero.
     */
    private int maxValue;

    public String elapsedText = "";

    public String fractionText = "";

    private int dotCount = 0;

    public String statusText = Localizer.getString("str_play_started");

    private int elapsedSeconds;

    private int tenths;

    private int progress;

    /**
     * Public, so other code can end the run early. Once it is true, paint shows the completed text
     * and a full bar.
     */
    public boolean finished = false;

    private int target;

    public PlayProgressItem(int width, int height, int max) {
        super(null);
        this.progress = 0;
        this.elapsedText = "";
        this.fractionText = "";
        this.statusText = Localizer.getString("str_play_started");
        this.dotCount = 0;
        this.tenths = 0;
        this.elapsedSeconds = 0;
        if (max > 0) {
            this.maxValue = max;
        } else {
            this.maxValue = 1000;
        }
        this.width = width - 2;
        this.height = height - 15;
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
        return this.height;
    }

    public final void paint(Graphics g, int w, int h) {
        try {
            g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
            g.fillRect(0, 0, this.width, this.height);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            if (!this.finished) {
                // Each paint adds a dot, up to five, and the sixth paint restores the plain text,
                // so the line cycles from zero to five dots.
                if (this.dotCount < 5) {
                    this.statusText = this.statusText + ".";
                    this.dotCount++;
                } else {
                    this.dotCount = 0;
                    this.statusText = Localizer.getString("str_play_started");
                }
            } else {
                this.statusText = Localizer.getString("str_play_completed");
            }
            if (this.progress > 0) {
                // Splits milliseconds into whole seconds and tenths. Progress 2350 gives 2 and 3,
                // shown as 2.3.
                this.elapsedSeconds = this.progress / 1000;
                this.tenths = this.progress % 1000 / 100;
            } else {
                this.elapsedSeconds = 0;
                this.tenths = 0;
            }
            this.elapsedText = Integer.toString(this.elapsedSeconds);
            this.fractionText = Integer.toString(this.tenths);
            g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
            g.drawString(this.statusText, 5, 5, 0);
            g.drawString(
                this.elapsedText + "." + this.fractionText,
                this.width / 2 - 15,
                this.height / 2 - 10,
                0
            );
            // The bar outline is 20 pixels tall and sits 50 pixels above the bottom. The fill is
            // drawn one pixel inside it.
            g.drawRect(10, this.height - 50, this.width - 20, 20);
            g.setColor(100, 100, 250);
            // Clamping first keeps the fill from running past the outline.
            if (this.progress > this.maxValue) {
                this.progress = this.maxValue;
            }
            if (!this.finished) {
                if (this.progress > 0) {
                    // The fill width scales progress to the inner width. With width 200 and
                    // maxValue 1000, progress 500 gives 500 * 179 / 1000 = 89 pixels.
                    g.fillRect(11, this.height - 50 + 1, this.progress * (this.width - 21) / this.maxValue, 19);
                } else {
                    g.fillRect(11, this.height - 50 + 1, 0, 19);
                }
            } else {
                g.fillRect(11, this.height - 50 + 1, this.width - 21, 19);
            }
        } catch (ArithmeticException paintErr) {
            paintErr.printStackTrace();
            this.finished = true;
            this.progress = this.maxValue;
        } catch (Exception paintErr) {
            paintErr.printStackTrace();
            this.finished = true;
            this.progress = this.maxValue;
        } catch (OutOfMemoryError paintErr) {
            this.finished = true;
            this.progress = this.maxValue;
        }
    }

    /**
     * Blocks the caller for about maxValue milliseconds, for example 30 steps when maxValue is
     * 3000. The loop ends early once finished is set, and on a normal end it leaves the item
     * finished with the completed text.
     */
    public final void runProgress() {
        try {
            this.target = this.maxValue;
            while (this.progress < this.target && !this.finished) {
                try {
                    Thread.sleep(100L);
                } catch (Exception progressErr) {
                    progressErr.printStackTrace();
                }
                this.progress += 100;
                this.repaint();
            }
            this.finished = true;
            this.statusText = Localizer.getString("str_play_completed");
            this.repaint();
        } catch (ArithmeticException progressErr) {
            progressErr.printStackTrace();
        } catch (Exception progressErr) {
            progressErr.printStackTrace();
            this.progress = this.maxValue;
        } catch (OutOfMemoryError progressErr) {
            this.finished = true;
            this.progress = this.maxValue;
        }
    }
}
