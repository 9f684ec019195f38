/*
 * Counter capped by maxCount whose stored value is the first byte of record 1 in a named record
 * store. loadCount opens the store without creating it, so a missing store or a failed read leaves
 * count at 0. reset clears both count and dirty.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveSlot {
    byte maxCount;
    byte count;
    private String storeName;
    byte initialValue;
    String[] labels;
    boolean dirty;

    public SaveSlot(String name, byte max, byte initial, String[] slotNames) {
        labels = slotNames;
        initialValue = initial;
        maxCount = max;
        count = 0;
        storeName = name;
    }

    public final void reset() {
        dirty = false;
        count = 0;
    }

    /**
     * Full once count reaches maxCount, so a maxCount of 0 or less is full from the start.
     */
    public final boolean isFull() {
        if (count >= maxCount)
            return true;
        else
            return false;
    }

    public final void loadCount() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            byte[] data = store.getRecord(1);
            // Only the first byte is used, so the stored count lies in -128 to 127.
            count = data[0];
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // A missing store (opened without create) leaves the count at 0; an opened store whose
            // record cannot be read is closed.
            count = 0;
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (RecordStoreException closeFailed) {
            }
        }
    }
}
