/*
 * Caches VoiceBoxMessage records from one RMS store in entries, and keeps a pendingQueue held only
 * in memory, though replaceEntryAt writes one of its messages to the store by record id. The store
 * field is shared: each write method reopens it, acts, closes it and calls reloadStore, which
 * reopens it and runs loadRecords. Indexes passed to the index-based methods should come from
 * entries after the last reload, because loadRecords replaces the list and its order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the VoiceBoxMessage records of one named record store in memory. Every write opens the store,
 * writes, closes it and then reloads the whole list, so entries ends up in the store's enumeration
 * order with freshly parsed objects.
 */
public final class RecordCache {
    /**
     * Reassigned by each method that opens the store; each path that opens it tries to close it
     * again before returning.
     */
    private RecordStore store = null;
    /**
     * Exists only during loadRecords, which destroys and nulls it when the store has records.
     */
    private RecordEnumeration enumerator = null;

    /**
     * After any load that finds records, this is the same Vector object as loadedRecords, so
     * clearing one clears the other.
     */
    public Vector entries = null;
    /**
     * Filled by queueEntry and emptied by clearQueue; replaceEntryAt indexes into it.
     */
    public Vector pendingQueue = null;
    private Vector loadedRecords = null;

    public String storeName;
    /**
     * Replaced by the constructor argument; addEntry evicts once entries reaches this size.
     */
    public int maxEntries = 50;

    /**
     * Failures while building the lists or loading, including running out of memory, are caught
     * and leave store null; the object is returned with whatever lists were created.
     */
    public RecordCache(String storeName, int maxEntries) {
        try {
            this.entries = new Vector();
            this.pendingQueue = new Vector();
            this.loadedRecords = new Vector();
            this.maxEntries = maxEntries;
            this.storeName = storeName;
            this.reloadStore();
        } catch (Exception e) {
            this.store = null;
        } catch (OutOfMemoryError e) {
            this.store = null;
        }
    }

    /**
     * Opens with create set to true, so a missing store is created empty. Any exception is
     * swallowed, leaving entries as loadRecords left it, which can be emptied but not refilled.
     */
    private void reloadStore() {
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
            if (this.store != null) {
                this.loadRecords();
                this.store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Empties the cached lists, then parses every stored record into a new VoiceBoxMessage.
     */
    private void loadRecords() {
        int index;
        try {
            try {
                if (this.entries != null && this.entries.size() > 0) {
                    index = 0;

                    while(true) {
                        if (this.entries.size() <= 0) {
                            break;
                        }

                        this.entries.elementAt(0);
                        this.entries.removeElementAt(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (this.loadedRecords != null && this.loadedRecords.size() > 0) {
                    while(true) {
                        if (this.loadedRecords.size() <= 0) {
                            break;
                        }

                        this.loadedRecords.elementAt(0);
                        this.loadedRecords.removeElementAt(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (this.store != null) {
                try {
                    // No filter and no comparator, so records come in the store's own order;
                    // keepUpdated false means the enumeration does not follow later changes.
                    this.enumerator = this.store.enumerateRecords(null, null, false);
                } catch (Exception e) {
                    this.enumerator = null;
                    e.printStackTrace();
                    return;
                }
            }

            if (this.enumerator != null && this.enumerator.hasNextElement()) {
                int count;
                if ((count = this.enumerator.numRecords()) > 0) {
                    try {
                        this.enumerator.rebuild();

                        while(this.enumerator.hasNextElement()) {
                            // Bytes are decoded with the platform default charset, matching
                            // getBytes() in the write methods. An exception ends this pass,
                            // keeping only the messages parsed so far.
                            String line = new String(this.enumerator.nextRecord());
                            VoiceBoxMessage message = new VoiceBoxMessage();
                            message.parse(line);
                            this.loadedRecords.addElement(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // second pass: attach the record ids in the same enumeration order
                    index = 0;
                    // reset restarts the enumeration so the n-th id lands on the n-th parsed
                    // message. If the first pass stopped early, elementAt throws once index
                    // reaches the list size, and the catch ends this pass.
                    this.enumerator.reset();
                    count = this.loadedRecords.size();

                    try {
                        while(this.enumerator.hasNextElement()) {
                            int recordId = this.enumerator.nextRecordId();
                            ((VoiceBoxMessage)this.loadedRecords.elementAt(index)).recordId = recordId;
                            if (index < count) {
                                this.loadedRecords.setElementAt(this.loadedRecords.elementAt(index), index);
                            }

                            ++index;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    this.loadedRecords.size();
                    index = 0;
                    count = 0;
                    this.entries = this.loadedRecords;
                }

                this.enumerator.destroy();
                this.enumerator = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the new record id, -1 when the store cannot be opened, or 0 when the write fails.
     * Example: with maxEntries 50 and 50 cached entries, one record is deleted first and the new
     * one added, so 50 remain.
     */
    public final int addEntry(VoiceBoxMessage message) {
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (Exception e) {
            this.store = null;
        }

        if (this.store == null) {
            return -1;
        }

        int recordId = 0;

        try {
            // Evicting before the write keeps entries at no more than maxEntries. The slot removed
            // is the one AppController.indexOfEarliest picks.
            if (this.entries.size() >= this.maxEntries) {
                this.removeEntryAt(AppController.indexOfEarliest(this.entries));
            }

            // removeEntryAt opens and closes the store on its own and reloads entries before this
            // write.
            byte[] data = message.serialize().getBytes();

            try {
                recordId = this.store.addRecord(data, 0, data.length);
                message.recordId = recordId;
                // The front insertion lasts only until reloadStore below rebuilds entries in
                // enumeration order.
                this.entries.insertElementAt(message, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.store.closeRecordStore();
        } catch (Exception e) {
        }

        // Runs even when the write failed, so entries is rebuilt from the store either way.
        this.reloadStore();
        return recordId;
    }

    /**
     * The index is checked against pendingQueue, not entries, while the store record is chosen by
     * message.recordId, so the message must carry the id of an existing record. The queue slot is
     * replaced before setRecord, so a failed write still leaves the queue changed.
     */
    public final void replaceEntryAt(int index, VoiceBoxMessage message) {
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (Exception e) {
            this.store = null;
        }

        if (this.store == null) {
            return;
        }

        try {
            if (index < this.pendingQueue.size()) {
                byte[] data = message.serialize().getBytes();
                this.pendingQueue.setElementAt(message, index);
                this.store.setRecord(message.recordId, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        try {
            this.store.closeRecordStore();
        } catch (Exception e) {
        }

        this.reloadStore();
    }

    /**
     * Both branches write the record named by message.recordId. An index at or past the list size
     * writes nothing, and other negative indexes make setElementAt throw before the write, which
     * the catch absorbs.
     */
    public final void updateEntry(int index, VoiceBoxMessage message) {
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (Exception e) {
            this.store = null;
        }

        if (this.store == null) {
            return;
        }

        try {
            int size = this.entries.size();
            if (index == -1) {
                // -1 only rewrites the stored record, the cached list stays as it is
                byte[] data = message.serialize().getBytes();
                this.store.setRecord(message.recordId, data, 0, data.length);
            } else if (index < size) {
                byte[] data = message.serialize().getBytes();
                this.entries.setElementAt(message, index);
                this.store.setRecord(message.recordId, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        try {
            this.store.closeRecordStore();
        } catch (Exception e) {
        }

        this.reloadStore();
    }

    /**
     * Looks up the cached message for its record id, deletes that record, drops it from entries
     * and reloads. Negative or out-of-range indexes do nothing; if the store could not be opened,
     * the close below throws on null and its catch absorbs that.
     */
    public final void removeEntryAt(int index) {
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (Exception e) {
            this.store = null;
        }

        if (this.store != null && index >= 0) {
            int size = this.entries.size();
            try {
                if (index < size) {
                    VoiceBoxMessage message = (VoiceBoxMessage)this.entries.elementAt(index);
                    this.store.deleteRecord(message.recordId);
                    this.entries.removeElementAt(index);
                    this.reloadStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            this.store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Both branches put the message at index 0, so the queue runs newest first.
     */
    public final void queueEntry(VoiceBoxMessage message) {
        try {
            if (this.pendingQueue.size() == 0) {
                this.pendingQueue.addElement(message);
            } else {
                this.pendingQueue.insertElementAt(message, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void clearQueue() {
        if (this.pendingQueue != null && this.pendingQueue.size() > 0) {
            this.pendingQueue.removeAllElements();
        }

    }
}
