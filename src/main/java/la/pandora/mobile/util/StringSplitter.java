/*
 * Splits a string at each delimiter into trimmed pieces, so "a, b" split on ',' gives "a" and "b".
 * An empty input gives an empty array, and a trailing delimiter adds no empty last piece.
 */
package la.pandora.mobile.util;

import java.util.Vector;

public final class StringSplitter {
    public static String[] split(String aString, char delimiter) {
        Vector pieces = new Vector();
        char[] chars = aString.toCharArray();
        int mark = 0;
        String piece;
        for (int i = 0, length = chars.length; i < length; i++) {
            if (chars[i] == delimiter) {
                piece = new String(chars, mark, i - mark).trim();
                pieces.addElement(piece);
                mark = i + 1;
            } else if (i == length - 1) {
                if(mark > 0) {
                    piece = new String(chars, mark, chars.length - mark);
                    pieces.addElement(piece.trim());
                } else {
                    // When no delimiter is found, the whole string comes back untrimmed.
                    pieces.addElement(aString);
                }
                break;
            }
        }
        String[] items = new String[pieces.size()];
        pieces.copyInto(items);
        return items;
    }
}
