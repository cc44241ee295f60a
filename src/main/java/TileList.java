/**
 * The content model of a web page (BrowserPage2 extends it): every item of the page (text runs,
 * pictures, links, form fields) in reading order, and a vertical index of tiles for painting and
 * hit-testing. The page is cut into bands tileSize pixels high; tile i is a ClipRect over band i
 * whose queue holds the indices (Integer) of the items that reach into the band, so the items
 * of a screen area are found without walking the whole page.
 * <p>
 * Its view (a ReaderView) lays the page out and paints it; the page's own components (form
 * fields) are the components of the list.
 */
public class TileList extends Document {
    /** Height of one band of the tile index. */
    public static final int DEFAULT_TILE_SIZE = 64;

    /** The items of the page (Item), in reading order. */
    public ItemList2 items = new ItemList2();
    /** The tile index: one ClipRect per band, its queue holding item indices. */
    public ItemList2 tiles = new ItemList2();
    public int tileSize = DEFAULT_TILE_SIZE;
    /** The address asked for (the address shown may differ after a redirect). */
    public String requestUrl;
    /** The layout size the page was made for. */
    public int pageWidth;
    public int pageHeight;

    /** The content is in place: the page takes the focus even without components. */
    public boolean loaded;

    public TileList(Attributes style) {
        super(style);
    }

    // ------------------------------------------------------------------ view

    /**
     * Sizes the page for a screen (width in at least width and at most maxWidth, height high),
     * giving it its reader view first when it has none.
     */
    public final void setViewport(int width, int maxWidth, int height) {
        if (this.view == null) {
            this.setView(new ReaderView());
        }
        this.measure(width, maxWidth, height);
    }

    /**
     * New content has arrived: the view lays the page out again and repaints it all.
     */
    public void onLoaded() {
        this.loaded = true;
        this.kind = 3;
        // The page with its content takes the focus of the screen's list (the keys come to it), also
        // from the engine list of a search result page.
        if (this.parent instanceof ItemList && ((ItemList) this.parent).selectedItem != this) {
            ((ItemList) this.parent).setSelectedIndex(((ItemList) this.parent).indexOf(this));
        }
        if (this.view != null) {
            this.view.dirty = true;
            this.view.dirtyLevel = 3;
        }
        this.relayout();
        this.redraw();
    }

    /**
     * Marks the content in place (or not); a page with content takes the focus.
     */
    public final void setLoaded(boolean loaded) {
        this.loaded = loaded;
        if (loaded) {
            this.kind = 3;
        }
    }

    /**
     * A page fills the room it is given (its viewport); its content size stays the size of the
     * page, which the view scrolls over. The view is given the viewport before it lays out.
     */
    public int measure(int minW, int maxW, int maxH) {
        int pageW = this.contentWidth;
        int pageH = this.contentHeight;
        this.availableHeight = maxH;
        if (this.view != null) {
            this.view.width = maxW;
            this.view.height = maxH;
            this.view.layoutItems(this, minW, maxW, maxH);
        }
        this.contentWidth = pageW;
        this.contentHeight = pageH;
        this.width = maxW;
        this.height = maxH;
        this.measured = true;
        this.needsRelayout = false;
        return this.height;
    }

    /**
     * The view paints the page into the viewport.
     */
    protected void paintContent(int x, int y, int left, int right, Graphics2 g) {
        if (this.view != null) {
            this.view.paint(this, x, y, this.width, this.height, g);
        } else {
            super.paintContent(x, y, left, right, g);
        }
    }

    /**
     * A page takes the focus once loaded, whether or not it has components that do.
     */
    public boolean canFocus() {
        return !this.hidden && (this.loaded || super.canFocus());
    }

    // ------------------------------------------------------------------ items

    public final ItemList2 getItems() {
        return this.items;
    }

    public final ItemList2 getTiles() {
        return this.tiles;
    }

    /**
     * Takes the items of a cached page (its tiles come with setTiles); the content grows to hold
     * them, as with addItem.
     */
    public final void setItems(ItemList2 items) {
        this.items = items != null ? items : new ItemList2();
        for (int i = 0; i < this.items.size; i++) {
            Item item = (Item) this.items.get(i);
            this.contentWidth = Math.max(this.contentWidth, item.x + item.width);
            this.contentHeight = Math.max(this.contentHeight, item.y + item.height);
        }
    }

    public final void setTiles(ItemList2 tiles) {
        this.tiles = tiles != null ? tiles : new ItemList2();
    }

    public int getItemCount() {
        return this.items.size;
    }

    /**
     * The index the next item added gets (a picture registers it with its image holder before
     * it is added).
     */
    public final int currentItemIndex() {
        return this.items.size;
    }

    /**
     * Appends an item and enters it in the tiles it reaches into; the content grows to hold it.
     */
    public void addItem(Item item) {
        if (item == null) {
            return;
        }
        int index = this.items.size;
        this.items.add(item);
        this.indexItem(item, index);
        int bottom = item.y + item.height;
        if (bottom > this.contentHeight) {
            this.contentHeight = bottom;
        }
        int right = item.x + item.width;
        if (right > this.contentWidth) {
            this.contentWidth = right;
        }
    }

    /**
     * Inserts an item at index: the items after it move one place on, in the tiles too.
     */
    public final void insertItem(int index, Item item) {
        if (item == null) {
            return;
        }
        if (index >= this.items.size) {
            this.addItem(item);
            return;
        }
        if (index < 0) {
            index = 0;
        }
        this.items.insert(index, item);
        // Every index at or after the new one moves on by one.
        for (int t = 0; t < this.tiles.size; t++) {
            ItemList2 queue = ((ClipRect) this.tiles.items[t]).indices();
            for (int q = 0; q < queue.size; q++) {
                int i = ((Integer) queue.items[q]).intValue();
                if (i >= index) {
                    queue.items[q] = new Integer(i + 1);
                }
            }
        }
        this.indexItem(item, index);
    }

    /**
     * Enters the item at index in the tiles between its top and its bottom, making the tiles
     * that are missing.
     */
    private void indexItem(Item item, int index) {
        int size = this.tileSize > 0 ? this.tileSize : DEFAULT_TILE_SIZE;
        int top = item.y < 0 ? 0 : item.y;
        int bottom = item.y + item.height;
        if (bottom < top) {
            bottom = top;
        }
        int first = top / size;
        int last = bottom / size;
        int width = Math.max(this.pageWidth, this.contentWidth);
        while (this.tiles.size <= last) {
            this.tiles.add(new ClipRect(0, this.tiles.size * size, width, size));
        }
        Integer value = new Integer(index);
        for (int t = first; t <= last; t++) {
            ((ClipRect) this.tiles.items[t]).indices().add(value);
        }
    }

    /**
     * Removes every item and the tile index.
     */
    public final void clearItems() {
        this.items.clear();
        this.tiles.clear();
    }

    /**
     * Forgets the layout: the content size and the scroll go back to nothing.
     */
    public final void resetLayout() {
        this.contentWidth = 0;
        this.contentHeight = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.measured = false;
    }

    public void clearContent() {
        this.clearItems();
        this.resetLayout();
        super.clearContent();
    }

    /**
     * Frees everything the page holds: its items, tiles, components and focus.
     */
    public void resetAll() {
        this.clearItems();
        this.resetLayout();
        this.removeAll();
        super.resetAll();
    }

    /**
     * Goes back to the address asked for (after a failed load of another one).
     */
    protected void restoreUrl() {
        if (this.requestUrl != null) {
            this.location = this.requestUrl;
        }
    }

    // ------------------------------------------------------------------ keys

    /**
     * Page keys before the components': a page without a view scrolls by a band with up and
     * down.
     */
    protected boolean handleKey(int keyCode, int keyType) {
        int step = this.tileSize > 0 ? this.tileSize : DEFAULT_TILE_SIZE;
        if (keyType == 1 && this.scrollY < 0) {
            this.scrollTo(this.scrollY + step, true);
            return true;
        }
        if (keyType == 6 && this.scrollable) {
            this.scrollTo(this.scrollY - step, true);
            return true;
        }
        return false;
    }

    protected boolean handleKeyPress(int keyCode, int keyType) {
        if (this.handleKey(keyCode, keyType)) {
            return true;
        }
        return super.handleKeyPress(keyCode, keyType);
    }

    /**
     * The reader view repeats held keys itself; the release stops its repeat.
     */
    protected boolean handleKeyRepeat(int keyCode, int keyType) {
        if (this.view instanceof ReaderView) {
            return keyType == 1 || keyType == 2 || keyType == 5 || keyType == 6;
        }
        return super.handleKeyRepeat(keyCode, keyType);
    }

    protected boolean handleKeyRelease(int keyCode, int keyType) {
        if (this.view instanceof ReaderView) {
            ((ReaderView) this.view).handleBack(keyType);
        }
        return super.handleKeyRelease(keyCode, keyType);
    }
}
