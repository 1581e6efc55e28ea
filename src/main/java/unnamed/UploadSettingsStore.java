/*
 * Reads and writes the three upload settings. The constructor opens the store, takes the first
 * record as text and slices it by position into publicUploadFlag, backgroundUploadFlag and
 * hintsFlag, then closes the store. The is* methods turn those strings into booleans. save()
 * deletes every existing record and writes the given text as the only record, so the text must
 * already follow the layout the constructor reads.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

 /**
  * Holds three settings kept as one text record in "PelraVikConfiguration".
  */
 public final class UploadSettingsStore {
     public RecordStore       store;

     public RecordEnumeration records;

     public String            publicUploadFlag = "";

     public String            backgroundUploadFlag = "";

     public String            hintsFlag        = "";

    public UploadSettingsStore() {
        try {
            store = RecordStore.openRecordStore("PelraVikConfiguration", true);
            if (store != null) {
                records = store.enumerateRecords(null, null, false);
                int count = records.numRecords();
                if (records != null && records.hasNextElement() && count > 0) {
                    // Record layout: public flag at 0, background-upload flag at 2, hints flag from 4 on
                    byte[] buf = records.nextRecord();
                    String settings = new String(buf);
                    // A record "1 0 1" gives "1", "0" and "1". A record shorter than three
                    // characters throws StringIndexOutOfBoundsException, which is caught below,
                    // and any flag not yet assigned stays "".
                    publicUploadFlag = settings.substring(0, 1);
                    backgroundUploadFlag = settings.substring(2, 3);
                    hintsFlag        = settings.substring(4);
                } else {
                    publicUploadFlag = "";
                    backgroundUploadFlag = "";
                    hintsFlag        = "";
                }
                records.destroy();
                store.closeRecordStore();
                records   = null;
                store     = null;
            }
        } catch (RecordStoreException e) { e.printStackTrace(); }
        catch (Exception e)              { e.printStackTrace(); }
    }

     /**
      * The text is stored with getBytes() in the platform default encoding, which matches the new
      * String(buf) used to read it back.
      */
     public final void save(String settings) {
        byte[] data = settings.getBytes();
        try {
            store = RecordStore.openRecordStore("PelraVikConfiguration", true);
            if (store != null) {
                records = store.enumerateRecords(null, null, false);
                // Delete all existing records before writing the new entry
                while (records.hasNextElement()) {
                    int id = records.nextRecordId();
                    store.deleteRecord(id);
                }
                store.addRecord(data, 0, data.length);
                records.destroy();
                store.closeRecordStore();
                records = null;
                store  = null;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

     public final boolean isPublicUpload() {
        // Only "1" counts as true; an empty flag from a missing record gives false.
        return publicUploadFlag.equals("1");
    }

     public final boolean isBackgroundUpload() {
        // Default to enabled when the setting has never been saved
        if (backgroundUploadFlag.equals("1")) return true;
        if (backgroundUploadFlag.equals("0")) return false;
        return true;
    }

     /**
      * Like isPublicUpload, a missing record gives false here, while isBackgroundUpload gives
      * true.
      */
     public final boolean isShowHints() {
        return hintsFlag.equals("1");
    }

     /**
      * The constructor and save() close the store and null the field on success. Within this
      * class, store is still set only when an exception stopped one of them after the store was
      * opened.
      */
     public final void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) { e.printStackTrace(); }
            catch (RecordStoreException e)          { e.printStackTrace(); }
        }
        records = null;
        store   = null;
    }

}
