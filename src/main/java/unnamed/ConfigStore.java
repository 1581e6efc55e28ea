package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the voice-message settings as one text record "<F>*<LL>" in "PelraVikVBConfiguration": F is
 * "1" for one-click send and "0" for interactive send, LL the recording length "10" or "20". For
 * example "1*20". The store is read once by the constructor and closed again.
 */
public final class ConfigStore {
    private RecordStore store = null;

    private String settings = "";

    public ConfigStore() {
        try {
            store = RecordStore.openRecordStore("PelraVikVBConfiguration", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                settings = new String(records.nextRecord());
            }
            records.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
    }

    /**
     * True for one-click send. A missing record means interactive send.
     */
    public final boolean hasFirstFlag() {
        return settings.length() > 0 && settings.charAt(0) == '1';
    }

    /**
     * Returns the literals "10" or "20", because SettingsScreen compares the result with ==. Anything
     * but a stored "20", including a missing record, gives "10".
     */
    public final String getLevel() {
        if (settings.endsWith("*20")) {
            return "20";
        }
        return "10";
    }

    /**
     * Whether received voice messages are taken in. The record has no field for it and nothing
     * writes one, so it is always on.
     */
    public final boolean hasStatusFlag() {
        return true;
    }

    /**
     * Deletes all earlier records before adding code, so the store holds only this one.
     */
    public final void saveConfig(String code) {
        byte[] data = code.getBytes();
        try {
            store = RecordStore.openRecordStore("PelraVikVBConfiguration", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }
            records.destroy();
            store.addRecord(data, 0, data.length);
            settings = code;
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
    }

    /**
     * Closes a store left open. The constructor and saveConfig already close theirs.
     */
    public final void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        store = null;
    }
}
