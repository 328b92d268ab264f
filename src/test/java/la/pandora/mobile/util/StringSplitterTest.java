/*
 * Checks how StringSplitter.split cuts text at a delimiter.
 */
package la.pandora.mobile.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StringSplitterTest {

    @Test
    public void piecesAreTrimmedAndATrailingDelimiterAddsNone() {
        // With delimiters, pieces are trimmed and an empty middle piece is kept.
        assertArrayEquals(new String[] {"a", "", "b"}, StringSplitter.split(" a ,, b ", ','));
        assertArrayEquals(new String[] {"a", "b"}, StringSplitter.split("a,b,", ','));
        // Text without the delimiter comes back untrimmed, and an empty string gives no pieces.
        assertArrayEquals(new String[] {" a "}, StringSplitter.split(" a ", ','));
        assertArrayEquals(new String[0], StringSplitter.split("", ','));
    }
}
