/*
 * Encodes a named file as writeUTF(name) followed by the raw content bytes, with no length written
 * for the content, and decodes it back from a byte array. Because the content runs to the end of
 * the stream, each byte array must hold exactly one record. readNameOnly decodes only the name
 * prefix.
 */
package app.pandora.mobile.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SerializableRecord extends RecordBase {

    public SerializableRecord() {}

    public SerializableRecord(String name, byte[] data) {

        this.setName(name);
        // The array is kept as passed, not copied.
        this.data = data;
    }

    public final void readFrom(byte[] stream) throws IOException {

        readFromStream(new DataInputStream(new ByteArrayInputStream(stream)));
    }

    private void readFromStream(DataInputStream stream) throws IOException {

        setName(stream.readUTF());

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int read;

        // Everything after the name, up to the end of the array, is taken as content.
        while((read = stream.read(buffer)) != -1) {

            content.write(buffer, 0, read);
        }

        data = content.toByteArray();
    }

    public final void writeTo(DataOutputStream stream) throws IOException {

        // Nothing is written when either field is null, so the caller's stream stays empty.
        if(name == null || data == null) return;

        stream.writeUTF(name);
        stream.write(data, 0, data.length);
    }

    public final void readNameOnly(byte[] stream) throws IOException {

        readNameFromStream(new DataInputStream(new ByteArrayInputStream(stream)));
    }

    private void readNameFromStream(DataInputStream stream) throws IOException {

        setName(stream.readUTF());

        stream.close();
    }
}
