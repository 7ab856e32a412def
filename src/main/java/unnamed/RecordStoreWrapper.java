/*
 * Wraps at most one RMS RecordStore at a time and reports outcomes as 0 for success and -1 for
 * failure instead of exceptions; getRecord reports failure as null. A store must be opened with
 * open or openWithMode before the record methods act. close releases it so another can be opened,
 * and recreate replaces the current store with an empty one of the same name.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreWrapper extends BaseInterpreter {
    RecordStore store = null;

    /**
     * An already open store is not replaced, so callers must close first. A RecordStoreException
     * while opening also gives -1 and leaves store null.
     */
    public final int open(String storeName, boolean createIfNecessary) {
        try {
            if (this.store != null) {
                return -1;
            } else {
                this.store = RecordStore.openRecordStore(storeName, createIfNecessary);
                return 0;
            }
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    public final int openWithMode(String storeName, boolean createIfNecessary, int authmode, boolean writable) {
        try {
            if (this.store != null) {
                return -1;
            } else {
                this.store = RecordStore.openRecordStore(storeName, createIfNecessary, authmode, writable);
                return 0;
            }
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    /**
     * Closing with no open store counts as success, so close may be called repeatedly.
     */
    public final int close() {
        try {
            if (this.store == null) {
                return 0;
            } else {
                this.store.closeRecordStore();
                this.store = null;
                return 0;
            }
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    public final int setMode(int authmode, boolean writable) {
        try {
            if (this.store == null) {
                return -1;
            } else {
                this.store.setMode(authmode, writable);
                return 0;
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * -1 means either no store or a failure, which keeps it apart from a real count of zero.
     */
    public final int getRecordCount() {
        try {
            if (this.store == null) {
                return -1;
            } else {
                return this.store.getNumRecords();
            }
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    public final byte[] getRecord(int record) {
        try {
            if (this.store == null) {
                return null;
            } else {
                // IDs start at 1 and are compared with the record count, so with 3 records an ID
                // of 4 returns null without touching the store.
                if (record > this.getRecordCount() || record < 1) {
                    return null;
                }

                return this.store.getRecord(record);
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public final int addRecord(byte[] buffer) {
        try {
            if (this.store == null) {
                return -1;
            } else {
                this.store.addRecord(buffer, 0, buffer.length);
                // The ID just assigned is read back as the next ID minus one, e.g. 5 when the next
                // would be 6.
                GameScreen.logStream.println("RMSHANDLER: addRecord - Added Record " + (this.store.getNextRecordID() - 1) + " To " + this.store.getName());
                return 0;
            }
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    public final int setRecord(int index, byte[] buffer) {
        try {
            if (this.store == null) {
                return -1;
            }

            // Only IDs above the count are rejected here. Other bad IDs raise a
            // RecordStoreException in the store and give -1.
            if (index > this.getRecordCount()) {
                return -1;
            }

            this.store.setRecord(index, buffer, 0, buffer.length);
            return 0;
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    public final int recreate() {
        if (this.store == null) {
            return -1;
        }
        try {
            String name = this.store.getName();
            try {
                // close until the store reports it is no longer open
                while(true) {
                    this.store.closeRecordStore();
                }
            } catch (Exception e) {
                // The name is captured before closing because a closed store cannot report it.
                // After the close loop ends in an exception, the store is deleted by that name and
                // reopened with creation allowed, so it comes back empty.
                RecordStore.deleteRecordStore(name);
                this.store = RecordStore.openRecordStore(name, true);
            }
            return 0;
        } catch (RecordStoreException e) {
            return -1;
        }
    }
}
