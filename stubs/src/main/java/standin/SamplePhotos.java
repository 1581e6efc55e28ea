/*
 * Stand-in for the pictures a phone already has in its photos folder: run.sh calls
 * `java -cp pelravik-stubs.jar standin.SamplePhotos <folder> [count]` to put a few small generated PNG photos
 * there when it holds none.
 */
package standin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class SamplePhotos {
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        int count = args.length > 1 ? Integer.parseInt(args[1]) : 4;
        dir.mkdirs();
        Color[] colors = { new Color(0x3b7dd8), new Color(0x2e9e5b), new Color(0xd8843b), new Color(0x9b3bd8) };
        for (int i = 0; i < count; i++) {
            BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setPaint(new GradientPaint(0, 0, colors[i % colors.length], 320, 240, Color.WHITE));
            g.fillRect(0, 0, 320, 240);
            g.setColor(Color.BLACK);
            g.drawString("Sample photo " + (i + 1), 20, 30);
            g.dispose();
            ImageIO.write(img, "png", new File(dir, "sample" + (i + 1) + ".png"));
        }
    }
}
