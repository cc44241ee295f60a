import java.util.Hashtable;

/**
 * A snapshot of one page (or one frame of a page) kept in the back/forward cache: its content
 * lists and link table, and the view state (mode, zoom, cursor, offsets, selection) to restore.
 */
public class MenuItem {
    public String title;
    public ItemList2 items;
    public ItemList2 tiles;
    /** Link id to URL table of the page. */
    public IntHashMap links;
    public String url;
    public int width;
    public int height;
    /** The focused smart "next page" link, if any. */
    public ItemFactory focusedLink;
    public ItemList2 anchors;
    public ItemList2 points;
    public Hashtable tasks;
    /** Frame name of this snapshot inside a frameset. */
    public String bookmark;
    public ValueTable dataSource;
    /** The page's size as it came (页面属性). */
    public int size;

    public byte viewMode;
    public int zoom;
    public short cursorX;
    public int cursorY;
    public short offsetX;
    public int offsetY;
    public int bufferX;
    public int bufferY;
    public short selectionWidth;
    public int selectionHeight;
    public short topMargin;

    public MenuItem(String title, ItemList2 items, ItemList2 tiles, IntHashMap links, String url,
            int width, int height, ItemFactory focusedLink) {
        this.title = title;
        this.items = items;
        this.tiles = tiles;
        this.links = links;
        this.url = url;
        this.width = width;
        this.height = height;
        this.focusedLink = focusedLink;
    }

    /** Keeps a copy of the page's anchor list. */
    public final void setAnchors(ItemList2 anchors) {
        this.anchors = new ItemList2();
        this.anchors.copyFrom(anchors);
    }
}
