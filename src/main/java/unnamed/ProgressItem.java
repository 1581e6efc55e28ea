/*
 * Draws a recording progress panel, with a recipient label, a "done / total" counter and a
 * horizontal bar, and animates it from run(), which is meant to execute on its own thread. run()
 * sleeps 100 ms per tick. Every 10 ticks, about one second, it advances progressValue, widens
 * filledWidth and repaints; paint reads these same fields. When the count reaches totalSegments,
 * run() calls the owning screen's stopRecording(). cancel() sets a volatile flag that run() checks
 * only between segments, so the loop can take up to one more segment to end.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressItem extends CustomItem implements Runnable {
     private VoiceMessageScreen voiceScreen;
    private String contactId;

    private Font    numberFont;
     private Font    nameFont;
      private int     progressValue = 0;
    private int     tickCount     = 0;
      private int     filledWidth;
      /**
       * Read once at construction. A non-numeric recordSecondsText makes the constructor throw
       * NumberFormatException.
       */
      private int     totalSegments = Integer.parseInt(AppController.recordSecondsText);
    public int     minHeight;
    public int     minWidth;
    private volatile boolean cancelled = false;

     public ProgressItem(VoiceMessageScreen screen, String contactId, int height, int width) {
        super(null); filledWidth = 0;
        voiceScreen = screen;
        this.contactId = contactId;
        // Both sizes are fixed here, at the given height less 10 and the width less 2; all four
        // size callbacks return them.
        minHeight = height - 10;
        minWidth  = width - 2;
        try {
            numberFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
            nameFont   = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

     public final int getMinContentWidth()              { return minWidth;  }
    public final int getMinContentHeight()             { return minHeight; }
    public final int getPrefContentWidth(int w)        { return minWidth;  }
    public final int getPrefContentHeight(int h)       { return minHeight; }

    public final void paint(Graphics g, int x, int y) {
        try {
            final int labelX    = 10;  final int barX      = 30;
            final int labelY    = 5;   final int barY      = 64;
            final int barW      = 120;
            final int barH      = 20;
            final int counterY  = 34; final int counterX  = 75; // counter text position
            final int arcW      = 5;   final int arcH       = 5;
            final int outlineX  = 16; final int outlineY  = 60;
            final int outlineW  = 154; final int outlineH = 26;
            final int borderX   = 0;   final int borderY   = 0;

            // Background
            g.setColor(0, 0, 0);
            g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
            g.fillRect(borderX, borderY, minWidth, minHeight);

            // "To: <name>" label
            g.setFont(nameFont);
            g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
            g.drawString("To: " + contactId, labelX, labelY, 0);

            // Segment counter
            g.setFont(numberFont);
            g.drawString(Integer.toString(progressValue) + " / " + Integer.toString(totalSegments),
                         counterX, counterY, 0);

            // Progress bar outline
            g.setColor(180, 180, 180);
            g.drawRect(outlineX, outlineY, outlineW, outlineH);

            // Empty fill
            g.setColor(232, 236, 236);
            g.fillRoundRect(barX, barY, barW, barH, arcW, arcH);

            // Filled portion
            g.setColor(48, 199, 220);
            if (progressValue < totalSegments + 1) {
                g.fillRoundRect(barX, barY, filledWidth, barH, arcW, arcH);
            }
        } catch (Exception e)    { e.printStackTrace(); }
        } // paint
    public final void run() {
        try {
            final int ticksPerSegment = 10; // ticks per second
            final int sleepMs = 100;
            // Each step multiplied by its segment count equals the bar width of 120: 10 × 12, 20 ×
            // 6 and 30 × 4. Any other count leaves filledWidth at 0 until the loop ends.
            final int stepFor10 = 12;  // fill increment for 10 chunks
            final int stepFor20 = 6;
            final int stepFor30 = 4;

            while (progressValue < totalSegments && !cancelled) {
                tickCount = 0;
                while (tickCount < ticksPerSegment) {
                    try {
                        Thread.sleep(sleepMs);
                        tickCount++;
                    } catch (InterruptedException e) { e.printStackTrace(); }
                    this.repaint();
                }
                progressValue++;
                if (totalSegments == 10)  filledWidth += stepFor10;
                if (totalSegments == 20) filledWidth += stepFor20;
                if (totalSegments == 30)  filledWidth += stepFor30;
                repaint();
            }
            // Only a run that counted to the end stops the recording here; after cancel(),
            // progressValue is lower and stopRecording is not called.
            if (progressValue == totalSegments) voiceScreen.stopRecording();
            filledWidth = 120;
            // After the loop, the bar is drawn full and the total is set to the count reached, so
            // cancelling at 4 of 10 shows "4 / 4".
            totalSegments = progressValue;
            repaint();
        } catch (Exception e) { e.printStackTrace(); }
    }
    // run

    public final void cancel()                                         { cancelled = true; }

    /**
     * Returning false tells the Form that this item has no internal traversal, so focus passes
     * straight through it.
     */
    public final boolean traverse(int dir, int vw, int vh, int[] vis) { return false; }
}
