package app.pandora.mobile.error;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.xmlpull.mxp1.XmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class ErrorsTest {

    @Test
    public void aChainedExceptionPrintsItsCauseAfterItself() {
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
        assertTrue(text, text.indexOf("Parent Exception --") < text.indexOf("java.lang.IllegalStateException: inner"));
    }

    @Test
    public void anXmlErrorNamesItsPositionAndCause() throws Exception {
        XmlParser parser = new XmlParser();
        parser.setInput(new ByteArrayInputStream("<a>\n<b></a>".getBytes("UTF-8")), "UTF-8");
        try {
            while (parser.next() != 1) {
            }
            fail("a mismatched tag was read");
        } catch (XmlPullParserException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("parse error (position:2:"));
            assertTrue(e.getMessage(), e.getMessage().contains(") caused by: javax.xml.stream.XMLStreamException"));
        }
    }
}
