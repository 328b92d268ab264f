/*
 * Stand-in for org.xmlpull.mxp1.XmlParser, the XmlPull parser the project was written against;
 * no registry serves a class of that name. It has only the members the project calls, reports
 * XmlPull's event codes, and hands the parsing on to the JDK's StAX reader (javax.xml.stream).
 */
package org.xmlpull.mxp1;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {

    public static final int END_DOCUMENT = 1;
    public static final int START_TAG = 2;
    public static final int END_TAG = 3;
    public static final int TEXT = 4;

    private XMLStreamReader reader;
    private int event;

    public void setInput(InputStream in, String encoding) throws XmlPullParserException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        try {
            reader = factory.createXMLStreamReader(in, encoding);
            event = 0;
        } catch (XMLStreamException e) {
            throw new XmlPullParserException("cannot read the input", this, e);
        }
    }

    /** The next start tag, end tag, text or end of document; comments and the like are passed over. */
    public int next() throws XmlPullParserException {
        try {
            while (event != END_DOCUMENT) {
                switch (reader.next()) {
                    case XMLStreamConstants.START_ELEMENT:
                        return event = START_TAG;
                    case XMLStreamConstants.END_ELEMENT:
                        return event = END_TAG;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.CDATA:
                    case XMLStreamConstants.SPACE:
                        return event = TEXT;
                    case XMLStreamConstants.END_DOCUMENT:
                        return event = END_DOCUMENT;
                    default:
                }
            }
            return event;
        } catch (XMLStreamException e) {
            throw new XmlPullParserException("parse error", this, e);
        }
    }

    /** On a start tag: the element's text, leaving the parser on its end tag. */
    public String nextText() throws XmlPullParserException {
        if (event != START_TAG) {
            throw new XmlPullParserException("nextText needs a start tag", this, null);
        }
        try {
            String text = reader.getElementText();
            event = END_TAG;
            return text;
        } catch (XMLStreamException e) {
            throw new XmlPullParserException("parse error", this, e);
        }
    }

    public String getName() {
        return event == START_TAG || event == END_TAG ? reader.getLocalName() : null;
    }

    public String getAttributeValue(String namespace, String name) {
        return reader.getAttributeValue(namespace, name);
    }

    /** line:column of the current event. */
    public String getPosition() {
        return reader == null ? "" : reader.getLocation().getLineNumber() + ":" + reader.getLocation().getColumnNumber();
    }
}
