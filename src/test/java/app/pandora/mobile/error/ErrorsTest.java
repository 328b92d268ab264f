/*
 * Checks two error texts. An AppException prints its own trace before its cause's, and the XML
 * pull parser's exception names its position and cause.
 */
package app.pandora.mobile.error;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParserException;

public class ErrorsTest {

    @Test
    public void aChainedExceptionPrintsItsCauseAfterItself() {
        // Both streams go into one buffer because the trace may go to either. They are restored in
        // finally so that a failure here leaves later output normal.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream both = new PrintStream(printed, true);
        System.setOut(both);
        System.setErr(both);
        try {
            new AppException("outer", new IllegalStateException("inner")).printStackTrace();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = printed.toString();
        assertTrue(text, text.startsWith(AppException.class.getName() + ": outer"));
        // The cause's own line must come after the "Parent Exception --" marker.
        assertTrue(text, text.indexOf("Parent Exception --") < text.indexOf("java.lang.IllegalStateException: inner"));
    }

    @Test
    public void anXmlErrorNamesItsPositionAndCause() throws Exception {
        try {
            // An empty input with an unknown encoding name fails in setInput itself, at position
            // 0:0.
            new MXParser().setInput(new ByteArrayInputStream(new byte[0]), "no-such-encoding");
            fail("an unknown encoding was taken");
        } catch (XmlPullParserException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(" (position: START_DOCUMENT @0:0) caused by: java.io.UnsupportedEncodingException"));
        }
    }
}
