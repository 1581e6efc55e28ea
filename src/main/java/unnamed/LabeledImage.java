/*
 * Pairs an LCDUI Image with a text label in two public fields.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class LabeledImage {
    public Image image = null;
    public String label = null;

    public LabeledImage(Image image, String label) {
        this.image = image;
        this.label = label;
    }
}
