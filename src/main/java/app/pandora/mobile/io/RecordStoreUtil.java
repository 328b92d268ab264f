/*
 * Opens a record store for each single add, replace or read, and closes it again on every path.
 * Store errors are turned into return values instead of exceptions. Each open is paired with one
 * closeStore, so the store's open count drops back after each call.
 */
package app.pandora.mobile.io;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStoreUtil {

    public static int saveRecord(String name, byte[] data, int index) {

        RecordStore records = null;

        try {
            records = RecordStore.openRecordStore(name, true);

            // An index of -1 adds a new record and returns its new id; any other index replaces
            // that record and returns the same id.
            if(index == -1) {

                index = records.addRecord(data, 0, data.length);
            }
            else {
                records.setRecord(index, data, 0, data.length);
            }
        }
        catch(RecordStoreException recordStoreException) {

            // Store errors return -1. Any other Throwable returns index, which is still -1 if
            // addRecord failed.
            RecordStoreUtil.closeStore(records);
            return -1;
        }
        catch(Throwable genericException) {

            RecordStoreUtil.closeStore(records);
            return index;
        }

       RecordStoreUtil.closeStore(records);
       return index;
    }

    /** @return the byte array of the record or null if the record could not be loaded. */
    public static byte[] loadRecord(String name, int index) {

        RecordStore records = null;

        byte[] data = null;

        try {

            // The store is opened with create set to false, so a missing store ends in
            // RecordStoreNotFoundException and a null result.
            records = RecordStore.openRecordStore(name, false);
            data = records.getRecord(index);
        }
        catch(InvalidRecordIDException invalidRecordIDException) {

            RecordStoreUtil.closeStore(records);
            return null;
        }
        catch(RecordStoreNotFoundException recordStoreNotFoundException) {
            
            RecordStoreUtil.closeStore(records);
            return null;
        }
        catch(RecordStoreException recordStoreException) {

            RecordStoreUtil.closeStore(records);
            return null;
        }
        catch(Throwable genericException) {

            RecordStoreUtil.closeStore(records);
            return null;
        }

        RecordStoreUtil.closeStore(records);
        return data;
    }

    public static void closeStore(RecordStore store) {

        // A null store, as left by a failed open, is ignored; errors on close are swallowed.
        if(store == null) return;

        try {
            store.closeRecordStore();
        }
        catch(RecordStoreException ex) {

            // continue on!
        }
    }
}
