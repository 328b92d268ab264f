/*
 * Saves and loads named byte files in an RMS record store, one record per file, each encoded by
 * SerializableRecord. There is no index: findRecordId reads the name from every record until one
 * matches. saveFile uses the id it finds to replace that record, or uses -1 to add a new one.
 * Errors are not reported: loadFile returns null and saveFile writes nothing.
 */
package app.pandora.mobile.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.pandora.mobile.file.SerializableRecord;

public final class RecordFileStore {

    public static SerializableRecord loadFile(String recordStoreName, String fileName) {

        return loadFileInto(recordStoreName, fileName, null);
    }

    private static SerializableRecord loadFileInto(String recordStoreName, String fileName, SerializableRecord existingRecordForReuse) {

        int record = findRecordId(recordStoreName, fileName);

        // A name that is not found gives -1, and the method returns the passed record, which is
        // null when called from loadFile.
        if(record != -1) {

            byte[] data = RecordStoreUtil.loadRecord(recordStoreName, record);

            if(existingRecordForReuse == null) {

                existingRecordForReuse = new SerializableRecord();
            }

            try {
                existingRecordForReuse.readFrom(data);
            }
            catch(IOException ioException) {

                // A record whose bytes cannot be decoded is reported as not found.
                existingRecordForReuse = null;
            }
        }

        return existingRecordForReuse;
    }

    public static void saveFile(String recordStoreName, String fileName, byte[] fileData, boolean overwrite) {

        storeFile(recordStoreName, new SerializableRecord(fileName, fileData), overwrite);
    }

    private static void storeFile(String recordStoreName, SerializableRecord file, boolean overwrite) {

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteStream);

        int existingRecord = findRecordId(recordStoreName, file.getName());

        // With overwrite false, an existing file is left as it is and the new data is dropped.
        if(overwrite == false && existingRecord != -1) {

            return;
        }

        try {
            file.writeTo(stream);

            // An existingRecord of -1 makes saveRecord add a new record; any other id replaces
            // that record's bytes.
            RecordStoreUtil.saveRecord(recordStoreName, byteStream.toByteArray(), existingRecord);
        }
        catch(IOException ioe) {

        }
        finally {

            try {
                stream.close();
            }
            catch(IOException ioException) {

                // DEAD END SILENT
            }
        }
    }

    private static int findRecordId(String recordStoreName, String fileName) {

        RecordStore records = null;

        int record = -1;

        RecordEnumeration enumeration = null;

        try {

            records = RecordStore.openRecordStore(recordStoreName, false);

            // No filter, no order and no tracking are used, so with duplicate names the id
            // returned depends on the store's enumeration order.
            enumeration = records.enumerateRecords(null, null, false);

            while(enumeration.hasNextElement()) {

                int id = enumeration.nextRecordId();

                SerializableRecord test = new SerializableRecord();

                try {
                    // Each candidate is fetched through loadRecord, which opens and closes the
                    // store again, and only the name prefix is decoded.
                    test.readNameOnly(RecordStoreUtil.loadRecord(recordStoreName, id));
                }
                catch(IOException e) {

                    // should never happen??
                    continue;
                }

                if(fileName.equals(test.getName())) {

                    return id;
                }
            }
        }
        catch(RecordStoreNotFoundException recordStoreNotFoundException) {

            // A missing store, or any other store error, is reported as not found (-1).
            return record;
        }
        catch(RecordStoreException recordStoreException) {

            return record;
        }
        finally {
            
            // This finally block runs on every return, including the early one for a match, so the
            // enumeration is always released and the store closed.
            if(enumeration != null) {

                enumeration.reset();
                enumeration.destroy();
            }

            RecordStoreUtil.closeStore(records);
        }

        return record;
    }
}
