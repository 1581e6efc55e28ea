/*
 * saveImage decodes image bytes, titles the image with a running number, shrinks it to a thumbnail
 * 75 pixels wide, and appends the thumbnail's pixels as a new record. pruneRecords trims the same
 * named record store down to 25 records. Both open the store by name and create it if it is
 * missing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Scales images down to thumbnails and keeps them in a record store.
 */
public final class ThumbnailStore {
    /**
     * Running number for image titles; it is raised on every saveImage call before the image is
     * checked, and it lives only in memory, so it starts again at 1 whenever the class is loaded.
     */
    public static int counter = 1;

    public static void saveImage(byte[] data) {
        Image image = Image.createImage(data, 0, data.length);
        String title = new StringBuffer().append(Localizer.getString("image")).append(" #").append(counter).toString();
        counter++;
        Image thumbnail = null;
        if (image != null)
            thumbnail = scaleThumbnail(image);
        if (thumbnail != null)
            storeRecord(title, thumbnail);
    }

    private static Image scaleThumbnail(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Height keeps the aspect ratio with integer division, so a 300x200 source becomes 75x50.
        int scaledHeight = 75 * height / width;
        Image canvas = Image.createImage(75, scaledHeight);
        Graphics graphics = canvas.getGraphics();
        // copy one sampled source pixel into each target pixel
        for (int y = 0; y < scaledHeight; y++) {
            for (int x = 0; x < 75; x++) {
                graphics.setClip(x, y, 1, 1);
                // Drawing the source shifted by (x - sx, y - sy) puts source pixel (sx, sy) at (x,
                // y), and the 1x1 clip keeps only that pixel. With width 300 and x = 10, sx = 40
                // and the image is drawn at -30.
                graphics.drawImage(image, x - x * width / 75, y - y * height / scaledHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Returns an immutable copy of the mutable canvas that was drawn on.
        return Image.createImage(canvas);
    }

    /**
     * Writes the record fields in this order: UTF title, int width, int height, long save time in
     * milliseconds, int pixel count, then one ARGB int per pixel, row by row from the top left. A
     * 75x50 thumbnail has 3750 pixel ints, or 15000 bytes of pixel data. A null title stores
     * nothing, and any failure is printed and dropped.
     */
    private static void storeRecord(String title, Image image) {
        RecordStore store = null;
        if (title != null) {
            int height = image.getHeight();
            int width = image.getWidth();
            int[] pixels = new int[height * width];
            try {
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                store = RecordStore.openRecordStore("PelraVikImageStore", true);
                if (store != null) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buffer);
                    out.writeUTF(title);
                    out.writeInt(width);
                    out.writeInt(height);
                    out.writeLong(System.currentTimeMillis());
                    out.writeInt(pixels.length);
                    for (int i = 0; i < pixels.length; i++)
                        out.writeInt(pixels[i]);
                    out.flush();
                    out.close();
                    byte[] record = buffer.toByteArray();
                    store.addRecord(record, 0, record.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (store != null)
                        store.closeRecordStore();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Keeps at most 25 records. The enumeration has no filter or comparator, so which 25 survive
     * follows whatever order the store enumerates in, and every record visited after the 25th is
     * deleted. Errors are caught here, and the store is closed if it was opened.
     */
    public static void pruneRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("PelraVikImageStore", true);
            if (store != null) {
                if (store.getNumRecords() > 25) {
                    int count = 0;
                    // The third argument keeps the enumeration up to date with the deletions made
                    // while walking it.
                    RecordEnumeration records = store.enumerateRecords(null, null, true);
                    while (records.hasNextElement()) {

                        int recordId = records.nextRecordId();
                        count++;
                        if (count > 25)
                            store.deleteRecord(recordId);
                    }
                }
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception ignored) {

            }
        } catch (Exception e) {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception ignored) {

            }
        }
    }
}
