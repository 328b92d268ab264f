/*
 * Reads test-settings.txt through ResourceProperties and checks its string lookups, its decimal
 * and hex readers, and the failure on a missing resource.
 */
package la.pandora.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Test;

public class ResourcePropertiesTest {

    @Test
    public void linesGiveKeysAndValuesPastCommentsAndSeparators() throws IOException {
        ResourceProperties properties = new ResourceProperties("test-settings.txt");
        // A key keeps its trailing space ("spaced ") while the value is trimmed. A value holding
        // ':' and '/' stays whole, and one value spans two lines. Comment lines add no entry,
        // leaving 7.
        assertEquals("value", properties.getProperty("name"));
        assertEquals("padded value", properties.getProperty("spaced "));
        assertEquals("http://localhost:8411/path", properties.getProperty("url"));
        assertEquals("line one\nline two", properties.getProperty("text"));
        assertEquals(7, properties.size());
        assertNull(properties.getProperty("# a comment"));
    }

    @Test
    public void numbersAreReadInDecimalAndHexWithZeroForTheRest() throws IOException {
        // A leading slash names the same resource.
        ResourceProperties properties = new ResourceProperties("/test-settings.txt");
        assertEquals(42, properties.getInt("count"));
        assertEquals(255, properties.getHex("color"));
        // getHex gives 0 for "prefixed", and getInt gives 0 both for a non-numeric value and for a
        // missing key.
        assertEquals(0, properties.getHex("prefixed"));
        assertEquals(0, properties.getInt("name"));
        assertEquals(0, properties.getInt("missing"));
    }

    @Test(expected = IOException.class)
    public void aMissingResourceFails() throws IOException {
        // A missing resource throws IOException rather than giving empty properties.
        new ResourceProperties("missing.txt");
    }
}
