/*
 * Keeps image filenames in an RMS record store, one record per name stored as default-encoding
 * bytes, and mirrors them in the selectedRecords vector. The constructor opens or creates the
 * store and fills the vector; addSelected and contains both check names against the vector rather
 * than the store, and addSelected writes a new record and then reloads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Persistent store for selected image filenames.
 */
public final class SelectedImageStore {
    /**
     * Every instance opens the store under this name, so changing it points at a different store
     * and loses access to names already saved.
     */
    public static String storeName = "PelraVikSlelctedImagesStore";
    public RecordEnumeration recordEnum = null;
    public RecordStore recordStore;
    public Vector selectedRecords = new Vector();

    /**
     * Opens the record store, creating it if necessary, and loads all stored entries.
     */
    public SelectedImageStore() {
        try {
            // If opening fails the exception is printed, recordStore stays null and
            // selectedRecords stays empty.
            recordStore = RecordStore.openRecordStore(storeName, true);
            reloadRecords();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a filename to the store if not already present.
     */
    public final void addSelected(String filename) {
        int count = selectedRecords.size();
        boolean exists = false;

        // Matching is exact and case-sensitive against the in-memory names, and the loop scans
        // every entry even after a match.
        for (int i = 0; i < count; i++) {
            if (filename.equals(selectedRecords.elementAt(i).toString())) {
                exists = true;
            }
        }

        if (!exists) {
            // Bytes use the platform default encoding, which matches new String(bytes) in
            // reloadRecords.
            byte[] data = filename.getBytes();
            try {
                recordStore.addRecord(data, 0, data.length);
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            reloadRecords();
        }
    }

    /**
     * Returns true if the given filename has already been selected.
     */
    public final boolean contains(String filename) {
        int count = selectedRecords.size();
        for (int i = 0; i < count; i++) {
            if (filename.equals(selectedRecords.elementAt(i).toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends all stored filenames to the in-memory vector.
     */
    private void reloadRecords() {
        try {
            // No filter or comparator is given, so record order follows the implementation, and
            // false means the enumeration does not track later changes.
            recordEnum = recordStore.enumerateRecords(null, null, false);

            while (recordEnum.hasNextElement()) {
                String filename = new String(recordEnum.nextRecord());
                selectedRecords.addElement(filename);
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
