/**
 * The scrollable list and container behind every screen, menu, submenu, tab page and dropdown.
 * <p>
 * Items are Components kept in elements. They are stacked top to bottom (or left to right for a
 * horizontal list) with gap pixels between them; a skin (view, a BaseContainer chosen by the
 * style) may lay them out and paint them instead. height is the height of the whole content;
 * viewportHeight is the part that shows, and scrollY (0 or negative, the content moves up by
 * -scrollY) scrolls it.
 * <p>
 * One item at a time holds the focus: selectedIndex and selectedItem (-1 and null for none). The
 * up and down keys (left and right in a horizontal list) move the focus to the next item that can
 * take it, scrolling it into view; a key the focused item takes itself (a nested list, a text
 * field) stays with it. With wrap set the focus runs round from the last item to the first.
 */
public class ItemList extends Component {
    /** Key of the style that holds the skin's class name (a BaseContainer subclass). */
    static final int KEY_SKIN = 120;
    /** Key of the style that holds the room between the items. */
    static final int KEY_ITEM_GAP = 83;

    /** The items. */
    public ItemList2 elements = new ItemList2();
    /** The focused item and its index; -1 and null for none. */
    public int selectedIndex = -1;
    public Component selectedItem;
    /** Second names of selectedItem that some callers read; kept equal to it. */
    public Component selected;
    public Component currentItem;
    public Component focusedItem;
    /** The first item (where scrollToTop goes). */
    public Component homeItem;
    /** True when at least one item can take the focus. */
    public boolean hasSelectable;
    /** The layout and painting skin; null for the plain stack. */
    public BaseContainer view;
    /** The focus runs round from the last item to the first and back. */
    public boolean wrap;
    /** The list stays where it was placed (a fixed bar over the screen). */
    public boolean fixed;
    /** Set while a popup list shows its items (a submenu opened by keys). */
    public boolean visibleMode;
    /** True when the content is higher than the viewport. */
    public boolean scrollable;
    /** Widest width the list takes; 0 for the width it is given. */
    public int maxWidth;
    /** Height of the visible part; 0 means no limit (nothing scrolls). */
    public int viewportHeight;
    /** Height of the tallest row of the last layout. */
    public int rowHeight;
    /** Layout mode: 0 a vertical stack, 1 a horizontal row, 4 rows as wide as the list. */
    public int layoutMode;
    /** The first fixedCount items are headers that stay in place while the rest scrolls. */
    public int fixedCount;
    /** The picture of a bar list (style key 6), which some skins map pointer taps onto. */
    public javax.microedition.lcdui.Image image;
    /** Where an animated scroll goes. */
    private int scrollTarget;
    private boolean scrolling;
    /** Width the last layout gave a row: the part of it that shows. */
    private int rowRoom;
    /** Pointer state: the press point and whether the press turned into a drag. */
    private int pressX;
    private int pressY;
    private int pressScroll;
    private boolean dragging;
    private Component pressedItem;
    /** Set by setActive(false): no focus, no keys. */
    private boolean inactive;
    /** Set while the list lays its items out. */
    private boolean layingOut;
    /** Set when an item is focused before a layout: it is scrolled to at the next paint. */
    private boolean revealPending;
    /**
     * False while the screen drives the selection itself (a row being moved): the list's keys
     * and pointer leave the selection alone.
     */
    public boolean interactive = true;

    /**
     * The flag does not set wrap: callers that want the focus to run round set wrap themselves
     * (UrlInputField, PageSelectScreen, CopyMenu); a bar gives the keys back at its ends so the
     * page steps to the next region.
     */
    public ItemList(boolean wrap) {
        this(wrap, (Attributes) null);
    }

    public ItemList(boolean wrap, Attributes style) {
        super(null, 0, 0, style);
        this.focusX = -9999;
    }

    /**
     * A list whose items' commands go to listener.
     */
    public ItemList(boolean wrap, ActionListener listener) {
        this(wrap, (Attributes) null);
        this.listener = listener;
    }

    // ------------------------------------------------------------------ content

    public final int size() {
        return this.elements.size;
    }

    public Component itemAt(int index) {
        if (index < 0 || index >= this.elements.size) {
            return null;
        }
        return (Component) this.elements.get(index);
    }

    /**
     * The items, in order.
     */
    public Component[] getChildren() {
        Component[] items = new Component[this.elements.size];
        System.arraycopy(this.elements.items, 0, items, 0, items.length);
        return items;
    }

    /**
     * The index of the chosen item (the focused one), or -1.
     */
    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * The command fired by the fire key on an item that has none of its own.
     */
    public final void setDefaultCommand(Command2 command) {
        this.addCommand(command, true);
    }

    public final int indexOf(Component item) {
        return this.elements.indexOf(item);
    }

    public final boolean containsItem(Component item) {
        return this.elements.indexOf(item) >= 0;
    }

    /**
     * Appends an item. It becomes a child of this list.
     */
    public void add(Component item) {
        this.insert(this.elements.size, item);
    }

    /**
     * Appends an item and gives it style.
     */
    public final void addStyledItem(Component item, Attributes style) {
        if (item != null && style != null) {
            item.readAttributes(style);
        }
        this.add(item);
    }

    /**
     * Inserts an item at index; the focus stays on the item it was on.
     */
    public void insert(int index, Component item) {
        if (item == null) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        if (index > this.elements.size) {
            index = this.elements.size;
        }
        item.parent = this;
        this.elements.insert(index, item);
        if (this.selectedIndex >= index && this.selectedItem != null) {
            this.selectedIndex++;
        }
        this.itemsChanged();
    }

    /**
     * Puts item in the place of the item at index (in the style given, when not null); the
     * focus moves to it when the old one had it.
     */
    public final void setItem(int index, Component item, Attributes style) {
        if (item == null || index < 0 || index >= this.elements.size) {
            return;
        }
        if (style != null) {
            item.readAttributes(style);
        }
        Component old = (Component) this.elements.get(index);
        boolean hadFocus = old == this.selectedItem;
        if (hadFocus) {
            old.detach(null);
            this.setSelectedItem(null);
        }
        if (old.parent == this) {
            old.parent = null;
        }
        item.parent = this;
        this.elements.set(index, item);
        this.itemsChanged();
        if (hadFocus) {
            this.selectedIndex = -1;
            this.focusAt(index, item, 0, true);
        }
    }

    /**
     * Removes the item at index. When it had the focus, the focus moves to the item now at that
     * place (or the one before it at the end).
     */
    public void removeAt(int index) {
        if (index < 0 || index >= this.elements.size) {
            return;
        }
        Component item = (Component) this.elements.remove(index);
        boolean hadFocus = item == this.selectedItem;
        if (hadFocus) {
            item.detach(null);
            this.setSelectedItem(null);
            this.selectedIndex = -1;
        } else if (this.selectedIndex > index) {
            this.selectedIndex--;
        }
        if (item.parent == this) {
            item.parent = null;
        }
        this.itemsChanged();
        if (hadFocus && this.elements.size > 0 && this.focused) {
            int next = index < this.elements.size ? index : this.elements.size - 1;
            int found = this.findFocusable(next, 1);
            if (found < 0) {
                found = this.findFocusable(next, -1);
            }
            if (found >= 0) {
                this.setSelectedIndex(found);
            }
        }
    }

    public final void removeItem(Component item) {
        this.removeAt(this.elements.indexOf(item));
    }

    /**
     * Removes every item and the focus, and scrolls back to the top.
     */
    public void removeAll() {
        if (this.selectedItem != null) {
            this.selectedItem.detach(null);
        }
        for (int i = 0; i < this.elements.size; i++) {
            Component item = (Component) this.elements.items[i];
            if (item.parent == this) {
                item.parent = null;
            }
        }
        this.elements.clear();
        this.setSelectedItem(null);
        this.selectedIndex = -1;
        this.scrollX = 0;
        this.scrollY = 0;
        this.scrollTarget = 0;
        this.scrolling = false;
        this.pressedItem = null;
        this.itemsChanged();
    }

    private void itemsChanged() {
        this.homeItem = this.elements.size > 0 ? (Component) this.elements.items[0] : null;
        boolean selectable = false;
        for (int i = 0; i < this.elements.size; i++) {
            if (((Component) this.elements.items[i]).kind != 0) {
                selectable = true;
                break;
            }
        }
        this.hasSelectable = selectable;
        // The list takes the focus (kind 3) while one of its items can.
        this.kind = selectable ? 3 : 0;
        this.invalidate(false);
    }

    /**
     * An item changed its size: the list lays itself out again (at once with now set). An item
     * that reports this while the list is laying it out is already being placed.
     */
    public void updateItem(int index, Component item, boolean now) {
        if (this.layingOut) {
            return;
        }
        this.invalidate(now);
    }

    /**
     * The style of the list; a list made without one gets an empty style of its own, which
     * callers may fill.
     */
    public Attributes getAttributes() {
        if (this.attributes == null) {
            this.attributes = new Attributes((byte) 0);
            if (this.defaultAttributes == null) {
                this.defaultAttributes = this.attributes;
            }
        }
        return this.attributes;
    }

    /**
     * Resolves an image address of one of the items against the address the list was given as
     * its "url" property; an absolute address is kept.
     */
    public final String resolveUrl(String src, Component item) {
        if (src == null || src.indexOf("://") != -1) {
            return src;
        }
        Object base = item != null ? item.getAttribute("url") : null;
        if (base == null) {
            base = this.getAttribute("url");
        }
        if (!(base instanceof String)) {
            return src;
        }
        return Utils.resolveUrl((String) base, src);
    }

    // ------------------------------------------------------------------ focus

    /**
     * Moves the focus to the item at index (-1 takes it away) and scrolls it into view. An
     * item that cannot take the focus is not focused.
     */
    public void setSelectedIndex(int index) {
        if (index < 0 || index >= this.elements.size) {
            this.clearSelection();
            return;
        }
        Component item = (Component) this.elements.get(index);
        int direction = this.selectedIndex < 0 ? 0 : (index < this.selectedIndex ? 1 : 6);
        this.focusAt(index, item, direction, false);
    }

    /**
     * Focuses item, which sits at index, coming from direction (1 up, 6 down, 0 none). With
     * force an item that normally takes no focus gets it too.
     */
    public void focusAt(int index, Component item, int direction, boolean force) {
        if (item == null || index < 0 || index >= this.elements.size) {
            return;
        }
        if (!force && !item.canFocus()) {
            return;
        }
        if (item != this.selectedItem) {
            if (this.selectedItem != null) {
                this.selectedItem.detach(null);
            }
            this.selectedIndex = index;
            this.setSelectedItem(item);
            // The skin gives the item the focus (and may scroll to it); without one the item takes
            // it directly.
            if (this.view != null) {
                this.view.selectItem(index, item, direction, null);
            } else {
                item.onSelect(null, direction);
            }
        } else {
            this.selectedIndex = index;
            if (!item.focused) {
                item.onSelect(null, direction);
            }
        }
        // An item focused before the list is laid out again is scrolled to once it is.
        if (this.measured) {
            this.scrollToItem(item);
        } else {
            this.revealPending = true;
        }
        this.updateFocusRect();
        this.redraw();
    }

    private void setSelectedItem(Component item) {
        this.selectedItem = item;
        this.selected = item;
        this.currentItem = item;
        this.focusedItem = item;
    }

    private void clearSelection() {
        if (this.selectedItem != null) {
            this.selectedItem.detach(null);
            this.redraw();
        }
        this.setSelectedItem(null);
        this.selectedIndex = -1;
        this.focusX = -9999;
    }

    /**
     * The index of the first item from start on (going by step) that can take the focus, or -1.
     */
    private int findFocusable(int start, int step) {
        for (int i = start; i >= 0 && i < this.elements.size; i += step) {
            if (((Component) this.elements.items[i]).canFocus()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the focus one focusable item back (step -1) or on (step 1). Returns false when there
     * is none that way (and wrap is off).
     */
    protected boolean moveFocus(int step) {
        int n = this.elements.size;
        if (n == 0) {
            return false;
        }
        int start = this.selectedIndex < 0 ? (step > 0 ? 0 : n - 1) : this.selectedIndex + step;
        int found = this.findFocusable(start, step);
        if (found < 0 && this.wrap) {
            found = this.findFocusable(step > 0 ? 0 : n - 1, step);
            if (found == this.selectedIndex) {
                found = -1;
            }
        }
        if (found < 0) {
            return false;
        }
        this.focusAt(found, (Component) this.elements.items[found], step > 0 ? 6 : 1, false);
        return true;
    }

    /** A command of the screen reaches the focused item when the list has none of its own. */
    public boolean handleCommand(Command2 cmd) {
        return super.handleCommand(cmd) || this.selectedItem != null && this.selectedItem.handleCommand(cmd);
    }

    public Attributes onSelect(Attributes focusStyle, int direction) {
        Attributes applied = super.onSelect(focusStyle, direction);
        // Coming into a list gives the focus to its first item from above and its last from
        // below, or keeps the one it had.
        if (this.selectedItem == null && this.elements.size > 0) {
            int found = direction == 1 ? this.findFocusable(this.elements.size - 1, -1) : this.findFocusable(0, 1);
            if (found >= 0) {
                this.focusAt(found, (Component) this.elements.items[found], direction, false);
            }
        } else if (this.selectedItem != null && !this.selectedItem.focused) {
            this.selectedItem.onSelect(null, direction);
        }
        return applied;
    }

    protected void detach(Attributes focusStyle) {
        if (this.selectedItem != null) {
            this.selectedItem.detach(null);
        }
        super.detach(focusStyle);
    }

    public boolean canFocus() {
        return this.kind != 0 && this.focusable && !this.hidden && this.hasSelectable;
    }

    /**
     * The focus rectangle of the list is the one of its focused item, inside the list.
     */
    private void updateFocusRect() {
        Component item = this.selectedItem;
        if (item == null) {
            this.focusX = -9999;
            return;
        }
        int index = this.elements.indexOf(item);
        if (index < 0) {
            this.focusX = -9999;
            return;
        }
        int[] pos = this.itemOrigin(index);
        this.focusX = pos[0];
        this.focusY = pos[1];
        this.focusWidth = item.width;
        this.focusHeight = item.height;
    }

    // ------------------------------------------------------------------ scrolling

    public final int getScroll() {
        return this.scrollY;
    }

    public final void setScroll(int scroll) {
        this.scrollTo(scroll, false);
    }

    /**
     * Scrolls to scroll (0 is the top, negative values move the content up), kept within the
     * content; animate moves there over the next ticks.
     */
    public void scrollTo(int scroll, boolean animate) {
        int min = this.viewportHeight > 0 ? Math.min(0, this.viewportHeight - this.height) : 0;
        if (scroll < min) {
            scroll = min;
        }
        if (scroll > 0) {
            scroll = 0;
        }
        this.scrollTarget = scroll;
        if (animate && this.shown) {
            this.scrolling = this.scrollY != scroll;
        } else {
            this.scrolling = false;
            if (this.scrollY != scroll) {
                this.scrollY = scroll;
                this.redraw();
            }
        }
    }

    /**
     * Scrolls just enough to show item (its top when it is higher than the viewport).
     */
    public final void scrollToItem(Component item) {
        if (item == null) {
            return;
        }
        if (this.elements.indexOf(item) < this.fixedCount) {
            return;
        }
        if (item == this.homeItem && this.viewportHeight > 0) {
            this.scrollTo(0, false);
        }
        if (this.view == null && this.isHorizontal() && this.revealInRow(item)) {
            this.redraw();
        }
        this.reveal(item.y, item.height);
    }

    /** Scrolls the row just enough to show item in the width the last layout gave it; whether it moved. */
    private boolean revealInRow(Component item) {
        int old = this.scrollX;
        if (item.x + this.scrollX < 0) {
            this.scrollX = -item.x;
        } else if (item.x + item.width + this.scrollX > this.rowRoom) {
            this.scrollX = this.rowRoom - item.x - item.width;
        }
        return this.scrollX != old;
    }

    /**
     * Scrolls the content area from top (content coordinates) h pixels high into view: in this
     * list when it has a viewport, else in the list around it.
     */
    private void reveal(int top, int h) {
        if (this.viewportHeight <= 0) {
            // the nearest list around this one, through the rows (a folder) between them
            Component c = this;
            top += c.y + c.getInsetTop();
            while (c.parent != null && !(c.parent instanceof ItemList)) {
                c = c.parent;
                top += c.y + c.getInsetTop();
            }
            if (c.parent instanceof ItemList) {
                ((ItemList) c.parent).reveal(top, h);
            }
            return;
        }
        int header = this.headerHeight();
        int shownTop = top + this.scrollTarget;
        int shownBottom = shownTop + h;
        int view = this.viewportHeight;
        if (shownTop < header) {
            this.scrollTo(this.scrollTarget + header - shownTop, true);
        } else if (shownBottom > view) {
            int delta = shownBottom - view;
            if (shownTop - delta < header) {
                delta = shownTop - header;
            }
            this.scrollTo(this.scrollTarget - delta, true);
        }
    }

    public final void setViewportHeight(int height) {
        this.viewportHeight = height;
        this.scrollable = height > 0 && this.height > height;
        this.scrollTo(this.scrollTarget, false);
    }

    /** Height of the whole content. */
    public final int getTotalHeight() {
        return this.contentHeight;
    }

    /** Width of the whole content. */
    public final int getTotalWidth() {
        return this.contentWidth;
    }

    private int headerHeight() {
        if (this.fixedCount <= 0 || this.elements.size == 0) {
            return 0;
        }
        Component last = (Component) this.elements.items[Math.min(this.fixedCount, this.elements.size) - 1];
        return last.y + last.height + this.gap;
    }

    // ------------------------------------------------------------------ layout

    /**
     * Lays the list out and returns the width of its content (the room its items need).
     */
    public final int measureContent(int minW, int maxW, int maxH) {
        this.measure(minW, maxW, maxH);
        return this.contentWidth;
    }

    public final void setWidth(int width) {
        this.maxWidth = width;
        this.invalidate(false);
    }

    public final void setLayoutMode(int mode) {
        this.layoutMode = mode;
        this.invalidate(false);
    }

    public final void setFixedCount(int count) {
        this.fixedCount = count;
        this.invalidate(false);
    }

    /**
     * Reads the layout part of a screen style: the room between the items and the alignment.
     * With full set the painters of the style are not taken over (the screen draws them).
     */
    public final void applyStyle(Attributes style, boolean full) {
        if (style == null) {
            return;
        }
        Object gapValue = style.getObject(KEY_ITEM_GAP);
        if (gapValue instanceof AttrValue) {
            this.gap = ((AttrValue) gapValue).resolve(0);
        } else if (full) {
            this.gap = 0;
        }
        if (full || style.flags != 0) {
            this.centerAligned = (style.flags & 0x3) == 0x3;
            this.rightAligned = !this.centerAligned && (style.flags & 0x2) == 0x2;
        }
        this.invalidate(false);
    }

    public void readAttributesWithState(Attributes style, boolean full) {
        super.readAttributesWithState(style, full);
        Object skin = style.getObject(KEY_SKIN);
        if (skin instanceof BaseContainer) {
            this.setView((BaseContainer) skin);
        } else if ("CarouselBar".equals(skin)) {
            this.setView(new CarouselBar());
        }
        if (this.view != null) {
            this.view.loadAttributes(style);
        }
        String src = style.getString(6);
        if (src != null) {
            try {
                this.image = Utils.loadImage(src, true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Gives the list a skin; null brings back the plain stack.
     */
    public final void setView(BaseContainer view) {
        if (view == this.view) {
            return;
        }
        this.view = view;
        if (view != null) {
            view.owner = this;
        }
        this.invalidate(false);
    }

    private boolean isHorizontal() {
        return this.layoutMode == 1 || (this.view != null && !this.view.vertical);
    }

    /**
     * Lays the items out in the room given and sets the content size: stacked with gap between
     * them, aligned by their own flags, or by the skin.
     */
    protected void layout(int minW, int maxW, int maxH) {
        boolean nested = this.layingOut;
        this.layingOut = true;
        try {
            this.placeItems(minW, maxW, maxH);
        } finally {
            this.layingOut = nested;
        }
    }

    private void placeItems(int minW, int maxW, int maxH) {
        if (this.maxWidth > 0 && maxW > this.maxWidth) {
            maxW = this.maxWidth;
            if (minW > maxW) {
                minW = maxW;
            }
        }
        if (this.view != null) {
            this.view.layoutItems(this, minW, maxW, maxH);
            this.contentWidth = Math.max(this.view.width, minW);
            this.contentHeight = this.view.height;
            this.rowHeight = this.contentHeight;
            this.afterLayout();
            return;
        }
        int n = this.elements.size;
        int pos = 0;
        int widest = 0;
        int tallest = 0;
        boolean horizontal = this.isHorizontal();
        for (int i = 0; i < n; i++) {
            Component item = (Component) this.elements.items[i];
            if (item.hidden) {
                item.width = 0;
                item.height = 0;
                continue;
            }
            if (horizontal) {
                // each item in the whole room: the row scrolls (scrollX) where it is wider
                item.measure(maxW, maxW, maxH);
                item.x = pos;
                item.y = 0;
                pos += item.width + this.gap;
            } else {
                // TextBlock wraps its first line in the minimum width, so both are the room.
                item.measure(maxW, maxW, maxH);
                if ((this.layoutMode & 4) != 0 && item.width < maxW) {
                    item.relayoutIfNeeded(maxW - item.getInsetLeft() - item.getInsetRight());
                }
                item.x = 0;
                item.y = pos;
                pos += item.height + this.gap;
            }
            if (item.width > widest) {
                widest = item.width;
            }
            if (item.height > tallest) {
                tallest = item.height;
            }
        }
        if (pos > 0) {
            pos -= this.gap;
        }
        if (horizontal) {
            this.contentWidth = Math.max(pos, minW);
            this.contentHeight = tallest;
            for (int i = 0; i < n; i++) {
                Component item = (Component) this.elements.items[i];
                if (item.verticalCentered) {
                    item.y = (tallest - item.height) / 2;
                } else if (item.bottomAligned) {
                    item.y = tallest - item.height;
                }
            }
            // the row scrolls just enough to show the focused item
            this.rowRoom = maxW;
            if (this.selectedItem != null) {
                this.revealInRow(this.selectedItem);
            }
        } else {
            int w = Math.max(widest, minW);
            if (w > maxW) {
                w = maxW;
            }
            this.contentWidth = w;
            this.contentHeight = pos;
            for (int i = 0; i < n; i++) {
                Component item = (Component) this.elements.items[i];
                if (item.width < w) {
                    if (item.centerAligned || (this.centerAligned && !item.rightAligned)) {
                        item.x = (w - item.width) / 2;
                    } else if (item.rightAligned || this.rightAligned) {
                        item.x = w - item.width;
                    }
                }
            }
        }
        this.rowHeight = tallest;
        this.afterLayout();
    }

    private void afterLayout() {
        int fullHeight = this.contentHeight + this.getInsetTop() + this.getInsetBottom();
        this.scrollable = this.viewportHeight > 0 && fullHeight > this.viewportHeight;
        int min = this.viewportHeight > 0 ? Math.min(0, this.viewportHeight - fullHeight) : 0;
        if (this.scrollTarget < min) {
            this.scrollTarget = min;
        }
        if (this.scrollY < min) {
            this.scrollY = min;
        }
        this.updateFocusRect();
    }

    public void resize(int w, int h) {
        super.resize(w, h);
        for (int i = 0; i < this.elements.size; i++) {
            ((Component) this.elements.items[i]).resize(w, h);
        }
    }

    // ------------------------------------------------------------------ painting

    /**
     * Paints the items that show: the viewport (when set) clips the list, and the content moves
     * by the scroll offset; header items stay in place.
     */
    public void paint(int x, int y, int left, int right, Graphics2 g) {
        if (this.hidden) {
            return;
        }
        if (this.revealPending && this.measured) {
            this.revealPending = false;
            this.scrollToItem(this.selectedItem);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // the viewport cuts the rows only: a submenu that an item opens beside the list stays
        // in the screen's width (SubMenuItem places it inside the clip)
        if (this.viewportHeight > 0) {
            g.clipRect(clipX, y, clipW, this.viewportHeight);
        }
        super.paint(x, y, left, right, g);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    protected void paintContent(int x, int y, int left, int right, Graphics2 g) {
        Component[] items = this.getChildren();
        if (this.view != null) {
            this.view.paint(this, x, y + this.scrollY, right - x, this.contentHeight, g);
            return;
        }
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        boolean horizontal = this.isHorizontal();
        Component focus = null;
        int focusX = 0;
        int focusY = 0;
        for (int i = 0; i < items.length; i++) {
            Component item = items[i];
            if (item.hidden) {
                continue;
            }
            int offset = i < this.fixedCount ? 0 : (horizontal ? this.scrollX : this.scrollY);
            int ix = x + item.x + (horizontal ? offset : 0);
            int iy = y + item.y + (horizontal ? 0 : offset);
            if (iy + item.height < clipTop || iy > clipBottom) {
                continue;
            }
            if (item == this.selectedItem && item instanceof SubMenuItem) {
                focus = item;
                focusX = ix;
                focusY = iy;
                continue;
            }
            item.paint(ix, iy, ix, ix + item.width, g);
        }
        // the focused menu entry goes last: the submenu it opens stays over the entries after it
        if (focus != null) {
            focus.paint(focusX, focusY, focusX, focusX + focus.width, g);
        }
    }

    // ------------------------------------------------------------------ time

    public void tick(long time, BoundsAccumulator dirty) {
        super.tick(time, dirty);
        if (this.scrolling) {
            int distance = this.scrollTarget - this.scrollY;
            int step = distance / 3;
            if (step == 0) {
                step = distance;
            }
            this.scrollY += step;
            if (this.scrollY == this.scrollTarget) {
                this.scrolling = false;
            }
            this.updateFocusRect();
            this.markDirty(dirty, 0, 0, this.width, this.viewportHeight > 0 ? this.viewportHeight : this.height);
        }
        if (this.view != null) {
            this.view.tick(time, dirty);
        }
        for (int i = 0; i < this.elements.size; i++) {
            Component item = (Component) this.elements.items[i];
            if (!item.hidden) {
                item.tick(time, dirty);
            }
        }
    }

    public void show() {
        super.show();
        for (int i = 0; i < this.elements.size; i++) {
            ((Component) this.elements.items[i]).show();
        }
    }

    public void hide() {
        super.hide();
        for (int i = 0; i < this.elements.size; i++) {
            ((Component) this.elements.items[i]).hide();
        }
    }

    public void pause() {
        super.pause();
        for (int i = 0; i < this.elements.size; i++) {
            ((Component) this.elements.items[i]).pause();
        }
    }

    protected void hideChildren() {
        super.hideChildren();
        for (int i = 0; i < this.elements.size; i++) {
            ((Component) this.elements.items[i]).hideChildren();
        }
    }

    /**
     * Puts the list back to its first state: scrolled to the top, no focus, the skin restarted.
     */
    public void resetAll() {
        this.clearSelection();
        this.scrollY = 0;
        this.scrollTarget = 0;
        this.scrolling = false;
        this.dragging = false;
        this.pressedItem = null;
        if (this.view != null) {
            this.view.start();
        }
    }

    public void handleEvent(String type, Object source) {
        super.handleEvent(type, source);
        for (int i = 0; i < this.elements.size; i++) {
            ((Component) this.elements.items[i]).handleEvent(type, source);
        }
    }

    public void setAttribute(String key, Object value) {
        super.setAttribute(key, value);
    }

    // ------------------------------------------------------------------ second names
    // Callers use these names too; each does what the member it calls does.

    public final Component getItem(int index) {
        return this.itemAt(index);
    }

    public final void append(Component item) {
        this.add(item);
    }

    public final void clear() {
        this.removeAll();
    }

    public final void removeAllItems() {
        this.removeAll();
    }

    public final int getCount() {
        return this.size();
    }

    public int getItemCount() {
        return this.size();
    }

    public final void select(int index) {
        this.setSelectedIndex(index);
    }

    public final void selectIndex(int index) {
        this.setSelectedIndex(index);
    }

    public final void setActiveIndex(int index) {
        this.setSelectedIndex(index);
    }

    public final void update(boolean now) {
        this.invalidate(now);
    }

    public void relayout(boolean now) {
        this.invalidate(now);
    }

    /**
     * setItem with a value that is not a style (a typed null from a caller): no style.
     */
    public final void setItem(int index, Component item, Object noStyle) {
        this.setItem(index, item, noStyle instanceof Attributes ? (Attributes) noStyle : (Attributes) null);
    }

    /**
     * Selects the row under (x, y), given relative to the list; true when a row was hit.
     */
    public final boolean handlePointer(int x, int y) {
        int index = this.indexAt(x, y);
        if (index < 0) {
            return false;
        }
        this.focusAt(index, (Component) this.elements.items[index], 0, true);
        return true;
    }

    public final void replace(int index, Component item, Attributes style) {
        this.setItem(index, item, style);
    }

    public final boolean contains(int x, int y) {
        return this.containsPoint(x, y);
    }

    public final void onUpdate(long time, BoundsAccumulator dirty) {
        this.tick(time, dirty);
    }

    public final void addItem(Component item) {
        this.add(item);
    }

    public final void addItem(Component item, Attributes style) {
        this.addStyledItem(item, style);
    }

    public void clearItems() {
        this.removeAll();
    }

    public final void release() {
        this.pause();
    }

    public final void dispose() {
        this.pause();
    }

    public final Component get(int index) {
        return this.itemAt(index);
    }

    public final Component getItemAt(int index) {
        return this.itemAt(index);
    }

    public final Component getItemAt(int x, int y) {
        return this.itemAt(x, y);
    }

    public final int getIndex() {
        return this.selectedIndex;
    }

    public final void setIndex(int index) {
        this.setSelectedIndex(index);
    }

    public final void setSelected(int index) {
        this.setSelectedIndex(index);
    }

    public final void setSelection(int index) {
        this.setSelectedIndex(index);
    }

    public final int getItemKind(Component item) {
        return this.indexOf(item);
    }

    public final boolean contains(Component item) {
        return this.containsItem(item);
    }

    public final int getScrollPosition() {
        return this.getScroll();
    }

    public final boolean hasChildren() {
        return this.hasSelectable;
    }

    public final int layoutItems(int minW, int maxW, int maxH) {
        return this.measure(minW, maxW, maxH);
    }

    public final void paintItems(int x, int y, int left, int right, Graphics2 g) {
        this.paint(x, y, left, right, g);
    }

    public final void paintPopup(int x, int y, int left, int right, Graphics2 g) {
        this.paint(x, y, left, right, g);
    }

    public final void refreshView() {
        this.refresh();
    }

    public final void setMaxHeight(int height) {
        this.setViewportHeight(height);
    }

    public final void setVisibleHeight(int height) {
        this.setViewportHeight(height);
    }

    public final int getLeft() {
        return this.x;
    }

    public final int getLayoutSize() {
        return this.size();
    }

    public final void addBlock(Component block) {
        this.add(block);
    }

    /**
     * Empties the list (a tree about to be built again).
     */
    public final void reset() {
        this.removeAll();
    }

    /**
     * An inactive list shows no focus and takes no keys (a bar while another part of the screen
     * has the keys); made active again it focuses its first item that can take the focus, or its
     * last when the keys came up from below.
     */
    public final void setActive(boolean active, boolean fromBelow) {
        this.inactive = !active;
        if (!active) {
            this.clearSelection();
        } else {
            if (this.selectedItem == null) {
                int found = fromBelow ? this.findFocusable(this.elements.size - 1, -1) : this.findFocusable(0, 1);
                if (found >= 0) {
                    this.focusAt(found, (Component) this.elements.items[found], 0, false);
                }
            }
        }
        this.redraw();
    }

    // ------------------------------------------------------------------ keys

    private boolean isPrevKey(int keyType) {
        return this.isHorizontal() ? keyType == 2 : keyType == 1;
    }

    private boolean isNextKey(int keyType) {
        return this.isHorizontal() ? keyType == 5 : keyType == 6;
    }

    /**
     * The focused item gets the key first; otherwise the navigation keys move the focus, or
     * scroll a list that has nothing more to focus that way.
     */
    protected boolean handleKeyPress(int keyCode, int keyType) {
        this.inputLocked = false;
        if (this.inactive) {
            return false;
        }
        Component item = this.selectedItem;
        if (item != null && item.handleKeyPress(keyCode, keyType)) {
            return true;
        }
        return this.navigate(keyType);
    }

    protected boolean handleKeyRepeat(int keyCode, int keyType) {
        if (this.inactive) {
            return false;
        }
        Component item = this.selectedItem;
        if (item != null && item.handleKeyRepeat(keyCode, keyType)) {
            return true;
        }
        return this.navigate(keyType);
    }

    protected boolean handleKeyRelease(int keyCode, int keyType) {
        if (this.inactive) {
            return false;
        }
        Component item = this.selectedItem;
        if (item != null && item.handleKeyRelease(keyCode, keyType)) {
            return true;
        }
        // The fire key on an item without a command of its own fires the list's command.
        if (item != null && this.command != null && Display2.isNonMenuKey(keyCode, keyType)) {
            return this.activate();
        }
        return this.isPrevKey(keyType) || this.isNextKey(keyType) ? this.hasSelectable : false;
    }

    private boolean navigate(int keyType) {
        if (!this.interactive) {
            return false;
        }
        boolean prev = this.isPrevKey(keyType);
        if (!prev && !this.isNextKey(keyType)) {
            return false;
        }
        if (this.moveFocus(prev ? -1 : 1)) {
            return true;
        }
        // Nothing more to focus: scroll by a row while there is content that way.
        if (this.scrollable && !this.isHorizontal()) {
            int step = this.rowHeight > 0 ? this.rowHeight : 20;
            int before = this.scrollTarget;
            this.scrollTo(before + (prev ? step : -step), true);
            return this.scrollTarget != before;
        }
        return false;
    }

    // ------------------------------------------------------------------ pointer

    public boolean containsPoint(int x, int y) {
        int h = this.viewportHeight > 0 && this.viewportHeight < this.height ? this.viewportHeight : this.height;
        return x >= 0 && y >= 0 && x < this.width && y < h;
    }

    /**
     * The item under (x, y), given relative to the list; nested lists are searched too.
     */
    public Component itemAt(int x, int y) {
        if (!this.containsPoint(x, y)) {
            return null;
        }
        int index = this.indexAt(x, y);
        if (index < 0) {
            return this;
        }
        Component item = (Component) this.elements.items[index];
        int[] pos = this.itemOrigin(index);
        Component inner = item.itemAt(x - pos[0], y - pos[1]);
        return inner != null ? inner : item;
    }

    private int[] itemOrigin(int index) {
        Component item = (Component) this.elements.items[index];
        int offset = index < this.fixedCount ? 0 : (this.isHorizontal() ? this.scrollX : this.scrollY);
        int ox = this.getInsetLeft() + item.x + (this.isHorizontal() ? offset : 0);
        int oy = this.getInsetTop() + item.y + (this.isHorizontal() ? 0 : offset);
        return new int[] {ox, oy};
    }

    private int indexAt(int x, int y) {
        for (int i = 0; i < this.elements.size; i++) {
            Component item = (Component) this.elements.items[i];
            if (item.hidden) {
                continue;
            }
            int[] pos = this.itemOrigin(i);
            if (x >= pos[0] && x < pos[0] + item.width && y >= pos[1] && y < pos[1] + item.height) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A press focuses the item under it and is passed on to it; a drag that goes further than a
     * few pixels scrolls the list instead.
     */
    public boolean onPointerPressed(int x, int y) {
        if (!this.containsPoint(x, y)) {
            return false;
        }
        if (this.view != null && this.view.handlePress(x, y)) {
            return true;
        }
        this.pressX = x;
        this.pressY = y;
        this.pressScroll = this.scrollY;
        this.dragging = false;
        this.pressed = true;
        int index = this.indexAt(x, y);
        this.pressedItem = null;
        if (index >= 0) {
            Component item = (Component) this.elements.items[index];
            if (item.canFocus() && this.interactive) {
                this.focusAt(index, item, 0, false);
            }
            this.pressedItem = item;
            int[] pos = this.itemOrigin(index);
            item.handlePointerPressed(x - pos[0], y - pos[1]);
        }
        return true;
    }

    public boolean onPointerDragged(int x, int y) {
        if (!this.pressed) {
            return false;
        }
        if (this.view != null && this.view.handleDrag(x, y)) {
            return true;
        }
        if (!this.dragging && this.scrollable && Math.abs(y - this.pressY) > 6) {
            this.dragging = true;
            if (this.pressedItem != null) {
                this.pressedItem.clearHover();
            }
        }
        if (this.dragging) {
            this.scrollTo(this.pressScroll + (y - this.pressY), false);
            return true;
        }
        if (this.pressedItem != null) {
            int index = this.elements.indexOf(this.pressedItem);
            if (index >= 0) {
                int[] pos = this.itemOrigin(index);
                return this.pressedItem.handlePointerDragged(x - pos[0], y - pos[1]);
            }
        }
        return false;
    }

    public boolean onPointerReleased(int x, int y) {
        if (!this.pressed) {
            return false;
        }
        this.pressed = false;
        if (this.view != null && this.view.handleRelease(x, y)) {
            return true;
        }
        Component item = this.pressedItem;
        this.pressedItem = null;
        if (this.dragging) {
            this.dragging = false;
            return true;
        }
        if (item != null) {
            int index = this.elements.indexOf(item);
            if (index >= 0) {
                int[] pos = this.itemOrigin(index);
                item.handlePointerReleased(x - pos[0], y - pos[1]);
            }
        }
        return true;
    }
}
