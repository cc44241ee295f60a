import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * A lenient pull parser for web WML/XHTML pages, the proxy's error pages, bookmark downloads and
 * share results: a thin adapter over kXML2 in relaxed mode (unclosed or mismatched tags and
 * undeclared entities are tolerated). The common HTML entities are declared to the parser from
 * ContentHandler's table; kXML drops the remaining unknown ones.
 *
 * <p>Events, as returned by next(): 1 end of document, 2 start tag, 3 end tag, 4 text (0 before
 * the first call). Whitespace-only text outside the root element is skipped. Parse and read
 * errors are thrown as RuntimeException.
 */
public final class XmlParser {

    public static final int START_DOCUMENT = XmlPullParser.START_DOCUMENT;
    public static final int END_DOCUMENT = XmlPullParser.END_DOCUMENT;
    public static final int START_TAG = XmlPullParser.START_TAG;
    public static final int END_TAG = XmlPullParser.END_TAG;
    public static final int TEXT = XmlPullParser.TEXT;

    private final KXmlParser parser;

    public XmlParser() {
        this.parser = new KXmlParser();
        try {
            this.parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (Exception e) {
        }
    }

    /** Reads from a byte stream; a null encoding lets the parser detect it. */
    public void setInput(InputStream in, String encoding) {
        try {
            this.parser.setInput(in, encoding);
            defineEntities();
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /** Reads from a character stream. */
    public void setInput(Reader reader) {
        try {
            this.parser.setInput(reader);
            defineEntities();
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /** Same as setInput(InputStream, String). */
    public void open(InputStream in, String encoding) {
        setInput(in, encoding);
    }

    public int getEventType() {
        try {
            return this.parser.getEventType();
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /** Moves to the next start tag, end tag, text or the end of the document. */
    public int next() {
        try {
            int event;
            while (true) {
                event = this.parser.next();
                if (event == XmlPullParser.TEXT && this.parser.getDepth() == 0
                        && this.parser.isWhitespace()) {
                    continue;
                }
                return event;
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /** Same as next(). */
    public int nextEvent() {
        return next();
    }

    /** The element name of a start or end tag, else null. */
    public String getName() {
        return this.parser.getName();
    }

    public int getAttributeCount() {
        int n = this.parser.getAttributeCount();
        return n < 0 ? 0 : n;
    }

    public int getAttrCount() {
        return getAttributeCount();
    }

    public String getAttributeName(int index) {
        return this.parser.getAttributeName(index);
    }

    public String getAttrName(int index) {
        return getAttributeName(index);
    }

    public String getAttributeValue(int index) {
        return this.parser.getAttributeValue(index);
    }

    public String getAttrValue(int index) {
        return getAttributeValue(index);
    }

    /** The value of the named attribute of the current start tag, or null. */
    public String getAttributeValue(String name) {
        return this.parser.getAttributeValue(null, name);
    }

    /**
     * On a text event, its text. On a start tag, the text content of the element (the parser then
     * stands on its end tag); null when the element holds other elements. Else null.
     */
    public String getText() {
        try {
            if (this.parser.getEventType() == XmlPullParser.START_TAG) {
                return this.parser.nextText();
            }
        } catch (Exception e) {
            return null;
        }
        return this.parser.getText();
    }

    public int getDepth() {
        return this.parser.getDepth();
    }

    /**
     * Makes the parser replace the common HTML entities (&amp;nbsp; &amp;copy; ...) that web pages use;
     * kXML drops undeclared entities in relaxed mode. setInput resets the parser's table.
     */
    private void defineEntities() throws Exception {
        Hashtable table = ContentHandler.entityTable();
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (!"amp".equals(name) && !"lt".equals(name) && !"gt".equals(name)
                    && !"quot".equals(name) && !"apos".equals(name)) {
                this.parser.defineEntityReplacementText(name, (String) table.get(name));
            }
        }
    }

    /** Parse and read errors reach the callers unchecked; they all catch Exception. */
    private static RuntimeException fail(Exception e) {
        return new RuntimeException(e.toString());
    }
}
