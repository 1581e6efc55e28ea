package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A named image with its thumbnail. uploaded starts out false.
 */
public final class ImageEntry {
    public Image thumbnail;

    public String name;

    public Image image;

    public boolean uploaded = false;
}
