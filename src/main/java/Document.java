import java.util.Hashtable;

/**
 * A document shown on a page screen: a list of components read from an address, with the tag
 * handlers that build it from markup (HtmlTagHandler registers the tags it handles). Web pages
 * (TileList, BrowserPage2) and rich-text documents (ScreenController) are documents.
 * <p>
 * The page screen hosting a document (BrowserPage) shows its title (or name) and address, clears
 * its focus when the screen's menu changes, and frees it when it closes: stopLoading,
 * cancelRequests, freeImages and clearContent, in that order. A document that loads over the
 * network overrides those to stop its loader.
 */
public class Document extends ItemList {
    /** The address the document was read from; relative addresses resolve against it. */
    public String location;
    public String title;
    /** Name of the document, shown when it has no title. */
    public String name;
    /** The content no longer matches the address and must be read again. */
    public boolean dirty;
    /** The document was opened from the history. */
    public boolean hasHistory;
    /** Guards the content while a loader fills it. */
    public final Object lock = new Object();
    /** Tag name to the TagHandler that builds it. */
    private Hashtable tagHandlers;

    public Document() {
        this((Attributes) null);
    }

    public Document(Attributes style) {
        super(false, style);
    }

    /** A field of the page changed (text typed in its editor): the page's view paints it again. */
    public void updateItem(int index, Component item, boolean now) {
        super.updateItem(index, item, now);
        this.repaintFields();
    }

    /** Paints the shown part of the page again after a form field changed. */
    protected final void repaintFields() {
        if (this.view instanceof ReaderView) {
            ((ReaderView) this.view).addDirtyRect(new ClipRect(0, 0, Short.MAX_VALUE, 1 << 24));
        }
    }

    // ------------------------------------------------------------------ tags

    /**
     * handler builds the tag name (case is ignored) from now on.
     */
    public final void registerTag(String tag, TagHandler handler) {
        if (tag == null || handler == null) {
            return;
        }
        if (this.tagHandlers == null) {
            this.tagHandlers = new Hashtable();
        }
        this.tagHandlers.put(tag.toLowerCase(), handler);
    }

    /**
     * The handler registered for tag, or null.
     */
    public final TagHandler getTagHandler(String tag) {
        if (tag == null || this.tagHandlers == null) {
            return null;
        }
        return (TagHandler) this.tagHandlers.get(tag.toLowerCase());
    }

    /**
     * The root an absolute path ("/x") resolves against: "scheme://host[:port]" of url, or
     * "resource://" for a resource address, whose path starts right after the scheme.
     */
    public static String getServerRoot(String url) {
        if (url == null) {
            return "";
        }
        if (url.regionMatches(true, 0, "resource://", 0, 11)) {
            return url.substring(0, 11);
        }
        int scheme = url.indexOf("://");
        int hostStart = scheme == -1 ? 0 : scheme + 3;
        int end = url.length();
        for (int i = hostStart; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        return url.substring(0, end);
    }

    /**
     * The address of a link of this document, made absolute.
     */
    public String resolveLink(String link) {
        if (link == null || this.location == null || link.indexOf("://") != -1) {
            return link;
        }
        if (link.startsWith("//")) {
            int scheme = this.location.indexOf("://");
            return scheme == -1 ? link : this.location.substring(0, scheme + 1) + link;
        }
        if (link.startsWith("/")) {
            return getServerRoot(this.location) + link;
        }
        return Utils.resolveUrl(this.location, link);
    }

    // ------------------------------------------------------------------ page life

    /**
     * Follows a link of the document: the document now stands for that address and is read
     * again. A loading document (BrowserPage2) starts its request instead.
     */
    public void navigateLink(String link) {
        if (link == null) {
            return;
        }
        this.location = this.resolveLink(link);
        this.dirty = true;
        this.redraw();
    }

    /**
     * Stands for text instead of an address (a search page keeps its query here); the content is
     * read again.
     */
    public void setText(String text) {
        this.name = text;
        this.dirty = true;
        this.redraw();
    }

    /**
     * Takes the focus from the item that has it.
     */
    public void resetFocus() {
        this.setSelectedIndex(-1);
    }

    /**
     * Stops the load of the document; a plain document reads nothing over the network.
     */
    public void stopLoading() {
        this.dirty = false;
    }

    /**
     * Drops the requests the document still has queued (images, frames).
     */
    public void cancelRequests() {
        this.stopLoading();
    }

    /**
     * Frees the images of the document; they are read again when shown.
     */
    public void freeImages() {
        Component[] items = this.getChildren();
        for (int i = 0; i < items.length; i++) {
            items[i].refresh();
        }
    }

    /**
     * Removes the content: every component and the focus.
     */
    public void clearContent() {
        this.removeAll();
    }
}
