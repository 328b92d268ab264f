/*
 * Holds a record's name and its raw content; getData returns the stored array itself.
 */
package app.pandora.mobile.file;

public class RecordBase {

    protected String name;

    protected byte[] data;

    public final void setName(String name) {

        this.name = name;
    }

    public final String getName() {

        return name;
    }

    public final byte[] getData() {

        return data;
    }
}
