import javax.microedition.lcdui.Image;

/**
 * A list whose rows can be folders: the bookmark tree, the history manager's folders
 * (最常访问 / 三天内 / 更早), the download manager's two lists and the directory picker.
 * <p>
 * A folder starts as a plain header row (addFolder). The first child attached to it (addChild)
 * puts a FolderNode in the header's place, which holds the header and a nested list of the
 * children; from then on the header's parent is that FolderNode. The FolderNodes take their fold
 * markers (expandedIcon / collapsedIcon, drawn over the header's left edge) and the header
 * pictures for the open and closed state (expandedImage / collapsedImage) from this tree.
 * <p>
 * The tree may have a title, shown as a row above the items (the root row, getRoot) while
 * showRoot is set and the title is not empty.
 */
public class BookmarkTree extends ItemList {
    /** Fold markers of the folders, drawn left of the header; null draws none. */
    public Image expandedIcon;
    public Image collapsedIcon;
    /** Header pictures of an open and a closed folder; null keeps the header's own. */
    public Image expandedImage;
    public Image collapsedImage;
    /** Shows the root (title) row. */
    public boolean showRoot;
    /**
     * The list lives as long as the program, beyond the screens that show it (the home page's
     * history rows); it is filled and cleared by its store only.
     */
    public boolean persistent;

    private String title;
    private TextBlock root;
    // Height the root row takes above the items in the last layout, 0 when it does not show.
    private int rootHeight;

    public BookmarkTree() {
        this(null, null);
    }

    public BookmarkTree(String title, Attributes style) {
        super(false, style);
        this.title = title;
        this.showRoot = title != null;
    }

    /**
     * The root row: the tree's title.
     */
    public final TextBlock getRoot() {
        if (root == null) {
            root = new TextBlock(null, title, 0, (Attributes) null);
            root.parent = this;
        }
        return root;
    }

    public final void setTitle(String title) {
        this.title = title;
        getRoot().setText(title);
        getRoot().refresh();
        invalidate(false);
    }

    private boolean rootShown() {
        return showRoot && title != null && title.length() > 0 && view == null;
    }

    /**
     * Appends a header row (a picture and a text in style) and returns it. It becomes a folder
     * when the first child is attached to it with addChild.
     */
    public final Component addFolder(String text, Image icon, Attributes style) {
        ImageField header = new ImageField(text, icon, style);
        add(header);
        return header;
    }

    /**
     * Attaches child at the end of the folder whose header is header. The first child turns the
     * header row into a FolderNode in the same place; a header that is not in the tree gets its
     * folder appended.
     */
    public final void addChild(Component header, Component child) {
        if (header == null || child == null) {
            return;
        }
        FolderNode folder;
        if (header.parent instanceof FolderNode && ((FolderNode) header.parent).tree == this) {
            folder = (FolderNode) header.parent;
        } else {
            int index = indexOf(header);
            boolean hadFocus = index >= 0 && index == selectedIndex;
            if (index >= 0) {
                removeAt(index);
            }
            folder = new FolderNode(this, header, (Attributes) null);
            if (index >= 0) {
                insert(index, folder);
                if (hadFocus) {
                    setSelectedIndex(index);
                }
            } else {
                add(folder);
            }
        }
        folder.list.add(child);
        folder.invalidate(false);
    }

    /** update(now) under the names DownloadManagerPanel and ListEditScreen use. */
    public final void relayout(boolean now) {
        update(now);
    }

    public final void refresh(boolean now) {
        update(now);
    }

    /** addFolder under the names DownloadManagerPanel and FileBrowserScreen use. */
    public final Component addLabel(String text, Image icon, Attributes style) {
        return addFolder(text, icon, style);
    }

    public final Component addEntry(String text, Image icon, Attributes style) {
        return addFolder(text, icon, style);
    }

    /** addChild under the name BookmarkManager uses. */
    public final void appendChild(Component header, Component child) {
        addChild(header, child);
    }

    /**
     * Removes a row (a header or a whole folder) from the tree.
     */
    public final void removeNode(Component row) {
        int index = indexOf(row);
        if (index >= 0) {
            removeAt(index);
        }
    }

    /**
     * Opens or closes every folder of the tree, with the header pictures that go with it.
     */
    public final void setExpanded(boolean expanded) {
        Component[] rows = getChildren();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] instanceof FolderNode) {
                FolderNode folder = (FolderNode) rows[i];
                if (expanded) {
                    folder.expand();
                } else {
                    folder.setExpanded(false);
                    if (folder.child instanceof ImageField && collapsedImage != null) {
                        ((ImageField) folder.child).setImage(collapsedImage);
                    }
                }
            }
        }
        invalidate(false);
    }

    /**
     * The items are laid out as in any list; with the root row showing, they move down below it.
     */
    protected void layout(int minW, int maxW, int maxH) {
        super.layout(minW, maxW, maxH);
        rootHeight = 0;
        if (!rootShown()) {
            return;
        }
        TextBlock r = getRoot();
        r.measure(maxW, maxW, maxH);
        r.x = 0;
        r.y = 0;
        rootHeight = r.height + gap;
        Component[] rows = getChildren();
        for (int i = 0; i < rows.length; i++) {
            rows[i].y += rootHeight;
        }
        contentHeight += rootHeight;
        if (r.width > contentWidth) {
            contentWidth = Math.min(r.width, maxW);
        }
        // The focus rectangle and the scroll state were taken before the items moved down.
        if (focusX != -9999) {
            focusY += rootHeight;
        }
        scrollable = viewportHeight > 0
                && contentHeight + getInsetTop() + getInsetBottom() > viewportHeight;
    }

    protected void paintContent(int x, int y, int left, int right, Graphics2 g) {
        if (rootHeight > 0 && rootShown()) {
            TextBlock r = getRoot();
            int ry = y + scrollY;
            r.paint(x, ry, x, x + r.width, g);
        }
        super.paintContent(x, y, left, right, g);
    }
}
