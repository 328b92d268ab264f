/*
 * Loads a classpath text resource of key:value lines into this Hashtable and reads values back as
 * strings or integers. load reads the whole resource into memory, splits it into lines, skips
 * comment lines, splits each remaining line at its first separator and expands backslash-n
 * escapes. Lookups fall back to a defaults table when one is present, and the integer readers
 * return 0 instead of throwing.
 */
package la.pandora.mobile.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class ResourceProperties extends Hashtable {

    private ResourceProperties defaults;
    private static final String SLASH = "/";
    private static final String COMMENT = "#";
    private static final String NEWLINE = "\n";
    private static final char COLON = ':';

    public ResourceProperties() {
    }

    public ResourceProperties(String location) throws IOException {
        this(location, COLON);
    }

    private ResourceProperties(String location, char separator) throws IOException {
        super();
        load(location, separator);
    }

    private void load(String location, char separator) throws IOException {
        if(location == null) {
            throw new IOException("Properties location was null, cannot load!");
        }
        // A relative name would resolve against this class's package, so "app.txt" becomes
        // "/app.txt" and is looked up from the classpath root.
        if(!location.startsWith("/")) {
            location = "/" + location;
        }
        InputStream stream = getClass().getResourceAsStream(location);
        if(stream == null) {
            throw new IOException("Unable to load '" + location + "' from resources");
        }
        StringBuffer contents = new StringBuffer();
        // Decodes with the platform default charset.
        InputStreamReader reader = new InputStreamReader(stream);
        int size;
        char[] buffer = new char[512];
        while((size = reader.read(buffer)) != -1) {
            contents.append(buffer, 0, size);
        }
        try {
            reader.close();
        } catch(IOException e) {
        }
        try {
            stream.close();
        } catch(IOException e) {
        }
        String line;
        String key;
        String value;
        // The trimming in split, and again below, also strips a carriage return left by CRLF line
        // endings.
        String[] lines = StringSplitter.split(contents.toString(), NEWLINE.charAt(0));
        for(int k = 0; k < lines.length; k++) {
            line = lines[k];
            // Lines starting with "/" or "#" are comments
            if(!(line = line.trim()).startsWith(SLASH) && !line.startsWith(COMMENT)) {
                // Only the first separator splits, so "time:10:30" gives key "time" and value
                // "10:30"; a line with no separator, or one that starts with it, is skipped.
                int index = line.indexOf(separator);
                if(index > 0) {
                    key = line.substring(0, index);
                    value = line.substring(index + 1).trim();
                    if(value.indexOf("\\n") != -1) {
                        value = unescape(value);
                    }
                    // A repeated key keeps the value from its last line.
                    put(key, value);
                }
            }
        }
    }

    // Replaces each literal backslash-n sequence with a newline character.
    private static String unescape(String a) {
        char[] inChars = a.toCharArray();
        StringBuffer buffer = new StringBuffer();
        // A two-character window emits each character one step late, and a backslash followed by n
        // clears last and turns current into a newline, so the characters a, backslash, n, b
        // become a, newline, b.
        char last = '\0';
        char current = '\0';
        for(int i = 0; i < inChars.length; i++) {
            if(last != '\0') {
                buffer.append(last);
            }
            last = current;
            current = inChars[i];
            if(last == '\\' && current == 'n') {
                last = '\0';
                current = NEWLINE.charAt(0);
            }
        }
        if(last != '\0') {
            buffer.append(last);
        }
        if(current != '\0') {
            buffer.append(current);
        }
        return buffer.toString();
    }

    public final String getProperty(String key) {
        Object value = get(key);
        // Local entries win, and the defaults table is consulted only when the key is absent here.
        if(value == null) {
            value = getDefault(key);
        }
        if(value == null) {
            return null;
        }
        return (String) value;
    }

    public final int getInt(String name) {
        return parseIntWithRadix(name, 10);
    }

    public final int getHex(String name) {
        return parseIntWithRadix(name, 16);
    }

    /**
     * A missing value, an unparsable value and a real 0 all give 0: getHex on "ff" gives 255,
     * while getInt on "ff" gives 0.
     */
    private int parseIntWithRadix(String name, int radix) {
        String value = getProperty(name);
        if(value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value, radix);
        } catch(NumberFormatException nfe) {
            return 0;
        }
    }

    private String getDefault(String key) {
        if(defaults == null) {
            return null;
        }
        return defaults.getProperty(key);
    }
}
