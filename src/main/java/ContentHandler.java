import java.util.Hashtable;

/**
 * Holds what one direct (WML/XHTML) page parse needs together: the page being filled, the
 * request that fetched it, the XML parser over the body and the renderer that lays the tags out.
 * Also decodes the character and entity references left in attribute values and text.
 */
public final class ContentHandler {

    public BrowserPage2 page;
    public PageLoader2 task;
    public XmlParser parser;
    public PageView renderer;

    /** Named entities beyond the five of XML, as their characters. */
    private static Hashtable entities;

    public ContentHandler() {
    }

    /**
     * Ends the parse: the renderer lets go of the page and its tables (the page keeps the link
     * table it was given when the document started), and every reference is dropped.
     */
    public final void finish() {
        if (this.renderer != null) {
            try {
                this.renderer.release();
            } catch (Exception e) {
            }
        }
        this.renderer = null;
        this.parser = null;
        this.task = null;
        this.page = null;
    }

    /**
     * Replaces the character references (&amp;#65; &amp;#x41;) and the known named entities
     * (&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; &amp;nbsp; and common HTML ones) by their
     * characters. An unknown or unterminated reference stays as it is. A non-breaking space
     * becomes a plain space. Null gives null.
     */
    public static String decodeAttr(String s) {
        if (s == null || s.indexOf('&') == -1) {
            return s;
        }
        int n = s.length();
        StringBuffer out = new StringBuffer(n);
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (c != '&') {
                out.append(c);
                i++;
                continue;
            }
            int semi = s.indexOf(';', i + 1);
            // References are short; a far ';' belongs to something else.
            if (semi == -1 || semi - i > 10 || semi == i + 1) {
                out.append(c);
                i++;
                continue;
            }
            String name = s.substring(i + 1, semi);
            String value = null;
            if (name.charAt(0) == '#') {
                try {
                    int code;
                    if (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')) {
                        code = Integer.parseInt(name.substring(2), 16);
                    } else {
                        code = Integer.parseInt(name.substring(1));
                    }
                    if (code == 160) {
                        value = " ";
                    } else if (code > 0 && code <= 0xFFFF) {
                        value = String.valueOf((char) code);
                    } else if (code > 0xFFFF && code <= 0x10FFFF) {
                        code -= 0x10000;
                        char[] pair = new char[2];
                        pair[0] = (char) (0xD800 + (code >> 10));
                        pair[1] = (char) (0xDC00 + (code & 0x3FF));
                        value = new String(pair);
                    }
                } catch (NumberFormatException e) {
                    value = null;
                }
            } else {
                value = (String) entityTable().get(name);
                if (value == null) {
                    value = (String) entityTable().get(name.toLowerCase());
                }
            }
            if (value == null) {
                out.append(c);
                i++;
            } else {
                out.append(value);
                i = semi + 1;
            }
        }
        return out.toString();
    }

    /** The known named entities (name without '&' and ';' -> text); XmlParser defines them too. */
    static synchronized Hashtable entityTable() {
        if (entities == null) {
            Hashtable t = new Hashtable();
            t.put("amp", "&");
            t.put("lt", "<");
            t.put("gt", ">");
            t.put("quot", "\"");
            t.put("apos", "'");
            t.put("nbsp", " ");
            t.put("shy", "");
            t.put("copy", "\u00a9");
            t.put("reg", "\u00ae");
            t.put("trade", "\u2122");
            t.put("middot", "\u00b7");
            t.put("bull", "\u2022");
            t.put("hellip", "\u2026");
            t.put("laquo", "\u00ab");
            t.put("raquo", "\u00bb");
            t.put("ldquo", "\u201c");
            t.put("rdquo", "\u201d");
            t.put("lsquo", "\u2018");
            t.put("rsquo", "\u2019");
            t.put("mdash", "\u2014");
            t.put("ndash", "\u2013");
            t.put("times", "\u00d7");
            t.put("divide", "\u00f7");
            t.put("yen", "\u00a5");
            t.put("euro", "\u20ac");
            t.put("pound", "\u00a3");
            t.put("cent", "\u00a2");
            t.put("sect", "\u00a7");
            t.put("deg", "\u00b0");
            t.put("plusmn", "\u00b1");
            t.put("larr", "\u2190");
            t.put("rarr", "\u2192");
            t.put("uarr", "\u2191");
            t.put("darr", "\u2193");
            entities = t;
        }
        return entities;
    }
}
