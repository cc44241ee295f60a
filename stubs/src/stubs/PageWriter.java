/*
 * Stand-in for the layout engine of the page-rendering proxy (see ProxyServer). It turns an HTML page into the
 * binary page stream that the browser's PageLoader reads: a header, a string table (link targets, captions),
 * text and link runs, pictures, anchors, form inputs and selects, laid out top to bottom for the viewport width
 * the browser sends, with font metrics estimated for the handset's small font; then the image part.
 * It knows the tags a small site uses: title, headings, p, br, div, li, b/strong, a (href and name), img, form,
 * input (text, password, radio, checkbox, file, submit, hidden), select/option and textarea.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageWriter {
    static final int LINE = 14;
    static final int LINK_COLOR = 0x0000EE;
    static final int UPLOAD_LIMIT_KB = 100;

    /** A form of the page, kept by the proxy to answer a submit. */
    public static class Form {
        public String action;
        public String method;
        public final List<Field> fields = new ArrayList<>();
    }

    /** A form field with the element id the browser sends back for it. */
    public static class Field {
        public int id;
        public String name;
        public String type;
        public String value;
        public String accept;
        public boolean checked;
        public final List<String> options = new ArrayList<>();
        public int selected;
    }

    /** What the proxy keeps of a page it sent: its forms, by the element ids that submit them. */
    public static class PageState {
        public String url;
        public final Map<Integer, Form> formsById = new HashMap<>();
        public final Map<Integer, Field> fieldsById = new HashMap<>();
        public final Map<Integer, String> links = new HashMap<>();
    }

    /** Fetches the bytes of an image of the page, or null. */
    public interface ImageSource {
        byte[] fetch(String url);
    }

    private final String baseUrl;
    private final int width;
    private final ImageSource images;
    private final ByteArrayOutputStream records = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(records);
    private final Map<Integer, String> table = new LinkedHashMap<>();
    private final Map<String, Integer> anchors = new HashMap<>();
    private final ByteArrayOutputStream imagePart = new ByteArrayOutputStream();
    private final PageState state = new PageState();
    private int nextId = 1;
    private int radioGroups = 0;
    private final Map<String, Integer> radioGroupOf = new HashMap<>();
    private int x = 2;
    private int y = 2;
    private int bold = 0;
    private String link;
    private Form form;
    private String title = "";

    public PageWriter(String baseUrl, int width, ImageSource images) {
        this.baseUrl = baseUrl;
        this.width = Math.max(60, width);
        this.images = images;
        state.url = baseUrl;
    }

    public PageState getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    private static final Pattern TOKEN = Pattern.compile("<!--.*?-->|<(/?)([a-zA-Z0-9]+)([^>]*)>|([^<]+)", Pattern.DOTALL);
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z_-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)|([a-zA-Z_-]+)");

    static Map<String, String> attributes(String text) {
        Map<String, String> map = new HashMap<>();
        Matcher m = ATTR.matcher(text);
        while (m.find()) {
            if (m.group(1) != null) {
                String v = m.group(2);
                if (v.startsWith("\"") || v.startsWith("'")) {
                    v = v.substring(1, v.length() - 1);
                }
                map.put(m.group(1).toLowerCase(), entities(v));
            } else {
                map.put(m.group(3).toLowerCase(), "");
            }
        }
        return map;
    }

    static String entities(String s) {
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i < 10) {
                String e = s.substring(i + 1, semi);
                String r = null;
                if (e.equals("amp")) r = "&";
                else if (e.equals("lt")) r = "<";
                else if (e.equals("gt")) r = ">";
                else if (e.equals("quot")) r = "\"";
                else if (e.equals("nbsp")) r = " ";
                else if (e.startsWith("#x")) r = String.valueOf((char) Integer.parseInt(e.substring(2), 16));
                else if (e.startsWith("#")) r = String.valueOf((char) Integer.parseInt(e.substring(1)));
                if (r != null) {
                    b.append(r);
                    i = semi + 1;
                    continue;
                }
            }
            b.append(c);
            i++;
        }
        return b.toString();
    }

    /** Lays out the HTML and returns the page stream followed by the image part; see pageLength(). */
    public byte[][] render(String html) throws IOException {
        Matcher m = TOKEN.matcher(html);
        boolean inTitle = false;
        boolean inSelect = false;
        boolean inOption = false;
        boolean inTextarea = false;
        boolean skip = false;
        Field select = null;
        Field textarea = null;
        while (m.find()) {
            if (m.group(4) != null) {
                String text = entities(m.group(4));
                if (inTitle) {
                    title += text.trim();
                } else if (inOption && select != null) {
                    select.options.add(text.trim());
                } else if (inTextarea && textarea != null) {
                    textarea.value += text;
                } else if (!skip && !inSelect) {
                    text(text.replaceAll("\\s+", " "));
                }
                continue;
            }
            if (m.group(2) == null) {
                continue;
            }
            boolean end = m.group(1).length() > 0;
            String tag = m.group(2).toLowerCase();
            Map<String, String> a = attributes(m.group(3));
            if (tag.equals("title")) {
                inTitle = !end;
            } else if (tag.equals("script") || tag.equals("style")) {
                skip = !end;
            } else if (tag.equals("br")) {
                newLine();
            } else if (tag.matches("p|div|li|tr|h[1-6]|ul|ol|table|form")) {
                newLine();
                if (tag.matches("h[1-6]")) {
                    bold = end ? 0 : 1;
                }
                if (tag.equals("form")) {
                    if (end) {
                        form = null;
                    } else {
                        form = new Form();
                        form.action = resolve(a.containsKey("action") ? a.get("action") : "");
                        form.method = a.containsKey("method") ? a.get("method").toUpperCase() : "GET";
                    }
                }
            } else if (tag.equals("b") || tag.equals("strong")) {
                bold = end ? 0 : 1;
            } else if (tag.equals("a")) {
                if (end) {
                    link = null;
                } else {
                    if (a.containsKey("name")) {
                        int id = anchorId(a.get("name"));
                        record(0x47, id, x, y, -1, -1);
                    }
                    if (a.containsKey("href")) {
                        String href = a.get("href");
                        link = href.startsWith("#") ? "client://anchor:" + anchorId(href.substring(1)) : resolve(href);
                    }
                }
            } else if (tag.equals("img") && !end) {
                picture(a);
            } else if (tag.equals("input") && !end) {
                input(a);
            } else if (tag.equals("select")) {
                inSelect = !end;
                if (!end) {
                    select = field(a.get("name"), "select", "");
                } else if (select != null) {
                    select(select);
                    select = null;
                }
            } else if (tag.equals("option")) {
                inOption = !end;
                if (!end && select != null && a.containsKey("selected")) {
                    select.selected = select.options.size();
                }
            } else if (tag.equals("textarea")) {
                inTextarea = !end;
                if (!end) {
                    textarea = field(a.get("name"), "textarea", "");
                } else if (textarea != null) {
                    box(0x42, textarea, 5, Math.min(width - 4, 140), LINE * 3);
                    textarea = null;
                }
            }
        }
        newLine();
        return finish();
    }

    private String resolve(String href) {
        try {
            return URI.create(baseUrl).resolve(href.trim().replace(" ", "%20")).toString();
        } catch (Exception e) {
            return href;
        }
    }

    private int anchorId(String name) {
        Integer id = anchors.get(name);
        if (id == null) {
            id = nextId++;
            anchors.put(name, id);
        }
        return id;
    }

    private int key(String value) {
        int id = nextId++;
        table.put(id, value);
        return id;
    }

    static int charWidth(char c, int style) {
        if (c > 0x2e80) {
            return 12;
        }
        return style == 1 ? 7 : 6;
    }

    private void newLine() {
        if (x > 2) {
            x = 2;
            y += LINE;
        }
    }

    private void text(String text) throws IOException {
        int linkId = link == null ? 0 : key(link);
        if (link != null) {
            state.links.put(linkId, link);
        }
        int max = width - 4;
        StringBuilder run = new StringBuilder();
        int runX = x;
        int runW = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' && x == 2 && run.length() == 0) {
                continue;
            }
            int w = charWidth(c, bold);
            boolean breakable = c > 0x2e80 || c == ' ';
            if (x + w > max) {
                int cut = run.length();
                if (!breakable) {
                    // break after the last space or wide character, so a word moves to the next line whole
                    int at = run.length() - 1;
                    while (at > 0 && run.charAt(at) != ' ' && run.charAt(at) <= 0x2e80) {
                        at--;
                    }
                    if (at > 0) {
                        cut = at + 1;
                    }
                }
                String head = run.substring(0, cut);
                String tail = run.substring(cut);
                emit(head, runX, width(head), linkId);
                x = 2;
                y += LINE;
                run = new StringBuilder(tail);
                runX = 2;
                x = 2 + width(tail);
                if (c == ' ' && run.length() == 0) {
                    continue;
                }
            }
            run.append(c);
            x += w;
        }
        emit(run.toString(), runX, width(run.toString()), linkId);
    }

    private int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i), bold);
        }
        return w;
    }

    private void emit(String text, int at, int w, int linkId) throws IOException {
        if (text.trim().length() == 0) {
            return;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(at);
        d.writeInt(y);
        d.writeShort(w);
        d.writeShort(LINE);
        d.writeByte(linkId != 0 ? 20 : bold);
        d.writeInt(linkId != 0 ? LINK_COLOR : 0);
        d.writeUTF(text);
        if (linkId != 0) {
            d.writeInt(linkId);
        }
        write(linkId != 0 ? 0x41 : 0x40, b.toByteArray());
    }

    private void write(int op, byte[] body) throws IOException {
        out.writeByte(op);
        out.writeShort(body.length);
        out.write(body);
    }

    private void record(int op, int id, int rx, int ry, int w, int h) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(id);
        d.writeShort(rx);
        d.writeInt(ry);
        if (w >= 0) {
            d.writeShort(w);
            d.writeShort(h);
        }
        write(op, b.toByteArray());
    }

    private void picture(Map<String, String> a) throws IOException {
        String src = a.get("src");
        if (src == null) {
            return;
        }
        byte[] data = images == null ? null : images.fetch(resolve(src));
        int w = 32;
        int h = 32;
        if (data != null && data.length > 24 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            w = ((data[16] & 255) << 24) | ((data[17] & 255) << 16) | ((data[18] & 255) << 8) | (data[19] & 255);
            h = ((data[20] & 255) << 24) | ((data[21] & 255) << 16) | ((data[22] & 255) << 8) | (data[23] & 255);
        }
        if (x + w > width - 4) {
            newLine();
        }
        int id = nextId++;
        int caption = key(a.containsKey("alt") ? a.get("alt") : "");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(id);
        if (link != null) {
            int linkId = key(link);
            state.links.put(linkId, link);
            d.writeInt(linkId);
        }
        d.writeShort(x);
        d.writeInt(y);
        d.writeShort(w);
        d.writeShort(h);
        d.writeInt(caption);
        write(link != null ? 0x46 : 0x45, b.toByteArray());
        if (data != null) {
            DataOutputStream img = new DataOutputStream(imagePart);
            img.writeInt(id);
            img.writeInt(data.length);
            img.writeByte(0); // 1 would mark the picture as one that takes no focus
            img.write(data);
        }
        x += w + 2;
        if (h > LINE) {
            y += h - LINE + 2;
        }
    }

    private Field field(String name, String type, String value) {
        Field f = new Field();
        f.name = name;
        f.type = type;
        f.value = value == null ? "" : value;
        if (form != null) {
            form.fields.add(f);
        }
        return f;
    }

    private void input(Map<String, String> a) throws IOException {
        String type = a.containsKey("type") ? a.get("type").toLowerCase() : "text";
        Field f = field(a.get("name"), type, a.get("value"));
        if (type.equals("hidden")) {
            return;
        }
        if (type.equals("submit") || type.equals("button") || type.equals("image")) {
            // a button: the browser sends a click: with its id
            f.value = f.value.length() > 0 ? f.value : "提交";
            box(0x42, f, 6, width(f.value) + 12, LINE + 4);
            return;
        }
        if (type.equals("radio")) {
            Integer group = radioGroupOf.get(f.name);
            if (group == null) {
                group = ++radioGroups;
                radioGroupOf.put(f.name, group);
            }
            f.id = (group << 16) | (nextId++ & 0xffff);
            f.checked = a.containsKey("checked");
            box(0x42, f, f.checked ? 16 : 4, 14, 14);
        } else if (type.equals("checkbox")) {
            f.checked = a.containsKey("checked");
            box(0x42, f, f.checked ? 15 : 3, 14, 14);
        } else if (type.equals("file")) {
            f.accept = a.containsKey("accept") ? a.get("accept") : "*/*";
            box(0x42, f, 2, Math.min(width - 4, 110), LINE + 4);
        } else {
            box(0x42, f, type.equals("password") ? 1 : 0, Math.min(width - 4 - x, 110), LINE + 4);
        }
    }

    private void remember(Field f) {
        state.fieldsById.put(f.id, f);
        if (form != null) {
            state.formsById.put(f.id, form);
        }
    }

    private void box(int op, Field f, int type, int w, int h) throws IOException {
        if (x + w > width - 4) {
            newLine();
        }
        if (f.id == 0) {
            f.id = nextId++;
        }
        remember(f);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(f.id);
        d.writeByte(type);
        d.writeShort(x);
        d.writeInt(y);
        d.writeShort(w);
        d.writeShort(h);
        if (type == 3 || type == 15 || type == 4 || type == 16) {
            d.writeUTF(f.checked ? "1" : "0");
        } else {
            d.writeUTF(f.value);
        }
        if (type == 0 || type == 1 || type == 5) {
            d.writeByte(0);
            d.writeShort(255);
        } else if (type == 2) {
            // the accepted type and the proxy's upload limit in KiB
            d.writeUTF(f.accept);
            d.writeShort(UPLOAD_LIMIT_KB);
        }
        write(op, b.toByteArray());
        x += w + 4;
        if (h > LINE) {
            y += h - LINE;
        }
    }

    private void select(Field f) throws IOException {
        int w = 20;
        for (String o : f.options) {
            w = Math.max(w, width(o) + 20);
        }
        w = Math.min(w, width - 4);
        if (x + w > width - 4) {
            newLine();
        }
        f.id = nextId++;
        remember(f);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(f.id);
        d.writeShort(x);
        d.writeInt(y);
        d.writeShort(w);
        d.writeShort(LINE + 4);
        d.writeShort(f.options.size());
        for (String o : f.options) {
            d.writeUTF(o);
        }
        d.writeShort(f.selected);
        d.writeByte(0);
        write(0x43, b.toByteArray());
        x += w + 4;
        y += 4;
    }

    private int pageLength;

    /** The length of the page stream at the start of what render() returned. */
    public int pageLength() {
        return pageLength;
    }

    private byte[][] finish() throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(page);
        d.writeByte(0x10);
        d.writeShort(0);
        d.writeInt(0);
        d.writeUTF("HTML");
        d.writeUTF("");
        d.writeUTF("utf-8");
        d.writeInt(width);
        d.writeInt(y + LINE);
        d.writeUTF(baseUrl);
        d.writeUTF(title.length() > 0 ? title : baseUrl);
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        DataOutputStream td = new DataOutputStream(t);
        td.writeShort(table.size());
        for (Map.Entry<Integer, String> e : table.entrySet()) {
            td.writeInt(e.getKey());
            td.writeUTF(e.getValue());
        }
        if (!table.isEmpty()) {
            // the browser sizes its table by the count (IntHashMap of 0 buckets fails): none when empty
            d.writeByte(0x65);
            d.writeInt(t.size());
            d.write(t.toByteArray());
        }
        d.write(records.toByteArray());
        byte[] images = imagePart.toByteArray();
        return new byte[][] {page.toByteArray(), images};
    }
}
