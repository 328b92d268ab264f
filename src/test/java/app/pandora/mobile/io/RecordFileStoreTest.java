/*
 * Saves and loads named byte files in MicroEmulator's record stores. The emulator is started once
 * for the class so that record stores exist.
 */
package app.pandora.mobile.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import app.pandora.mobile.Phone;

/** Named files in MicroEmulator's record store. */
public class RecordFileStoreTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Calls getData without a null check, so it is used only where the file is known to exist.
     */
    private static String load(String store, String name) {
        return new String(RecordFileStore.loadFile(store, name).getData());
    }

    @Test
    public void filesAreSavedByNameAndReplacedOnlyWhenOverwriting() {
        RecordFileStore.saveFile("files", "a.txt", "one".getBytes(), true);
        RecordFileStore.saveFile("files", "b.txt", "two".getBytes(), true);
        assertEquals("one", load("files", "a.txt"));
        assertEquals("two", load("files", "b.txt"));

        // The save with overwrite true replaces "one" with "uno". The save with overwrite false
        // then leaves "uno" in place, and b.txt is untouched by both.
        RecordFileStore.saveFile("files", "a.txt", "uno".getBytes(), true);
        RecordFileStore.saveFile("files", "a.txt", "eins".getBytes(), false);
        assertEquals("uno", load("files", "a.txt"));
        assertEquals("two", load("files", "b.txt"));
    }

    @Test
    public void aMissingNameOrStoreGivesNull() {
        // "kept" exists but holds no c.txt, and "absent" is never created, so both lookups give
        // null.
        RecordFileStore.saveFile("kept", "a.txt", "one".getBytes(), true);
        assertNull(RecordFileStore.loadFile("kept", "c.txt"));
        assertNull(RecordFileStore.loadFile("absent", "a.txt"));
    }
}
