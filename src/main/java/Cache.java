/*
 * Keeps a back/forward history for each document and looks up cached pages for it, keying both by
 * the document's toString(). Cached pages live in MemoryManager under the document string followed
 * by the URL with one trailing slash removed, and history entries are turned into such keys by
 * lookup before applyState restores or fetches them. Nearly every method first points the shared
 * static currentHistory at the stack of the document it handles, so that field always refers to
 * the last document touched. The histories table is only created by the private constructor, so
 * getInstance must have run before any method that reaches historyFor. openDocuments orders the
 * pages held by the page cache, with the most recently touched at the end.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class Cache {
    /**
     * MemoryManager instance used only by put; every other cache call goes through MemoryManager's
     * static methods.
     */
    private static MemoryManager store;
    /**
     * Shared between all documents and reassigned by almost every method, so it is only meaningful
     * right after the call that set it.
     */
    private static HistoryStack currentHistory;
    /**
     * Maps a document's toString() to its HistoryStack; entries are created on demand by
     * historyFor and dropped by removeHistory.
     */
    private static Hashtable histories;
    private static Cache instance;
    /**
     * Pages in the order they were last touched: touch moves a page to the end, and
     * trimOpenDocuments and flushAll unload all but that last one.
     */
    private static Vector openDocuments;
    /**
     * Maps a page's toString() to the single cache key recorded for it by evictPage, which
     * releaseEntry later removes from MemoryManager.
     */
    private Hashtable pendingNames;

    /**
     * The first call builds the instance, and with it the histories table and the MemoryManager
     * reference.
     */
    public static Cache getInstance() {
        if (instance == null) {
            instance = new Cache();
        }
        return instance;
    }

    private Cache() {
        this.pendingNames = new Hashtable();
        store = MemoryManager.getInstance();
        histories = new Hashtable();
    }

    /**
     * Returns the cached object for key under this document, or the key's text when nothing is
     * cached, which applyState then treats as a link to fetch; a null key gives null.
     */
    public static Object lookup(Object key, Document doc) {
        Object entry = null;
        if (key != null) {
            boolean isWap2Secure = false;
            if (doc instanceof BrowserPage2) {
                if (key instanceof NamedData) {
                    // A stored entry state other than zero marks secure mode, and the page's
                    // content mode is switched to that state before the lookup.
                    isWap2Secure = (((NamedData) key).state != 0);
                    ((BrowserPage2) doc).setContentMode((byte) ((NamedData) key).state);
                } else if (((BrowserPage2) doc).isSecureMode()) {
                    isWap2Secure = true;
                }
            }
            if (isWap2Secure) {
                // Split off the part after '#', which selects an entry inside a cached page index
                String url = key.toString();
                // 35 is the character code of '#'; for "deck.wml#card2" the anchor is "card2" and
                // the lookup URL is "deck.wml".
                int anchorPos = url.lastIndexOf(35);
                String anchor = null;
                if (anchorPos != -1 && anchorPos != url.length()) {
                    anchor = url.substring(anchorPos + 1, url.length());
                    url = url.substring(0, anchorPos);
                }
                // In this mode the cached object may be a ValueTable indexing several entries of
                // one page.
                entry = MemoryManager.get(doc.toString() + stripTrailingSlash(url));
                if (entry instanceof ValueTable) {
                    String lookupKey;
                    if (anchor != null) {
                        lookupKey = anchor;
                    } else {
                        lookupKey = stripTrailingSlash(url);
                    }
                    ValueTable index = (ValueTable) entry;
                    // The anchor, or the URL itself when there is none, picks the entry; if it is
                    // absent the entry stored under the table's own name is used instead.
                    entry = index.get(lookupKey);
                    if (entry == null) {
                        entry = index.get(index.name);
                    }
                }
            } else {
                entry = MemoryManager.get(doc.toString() + stripTrailingSlash(key.toString()));
            }
            // A cache miss hands back the key's text, so callers never see null for a non-null
            // key.
            if (entry == null) {
                return key.toString();
            }
        }
        return entry;
    }

    /**
     * Steps the index forward only when a later entry exists; at the end entry stays null, lookup
     * returns null and applyState does nothing, although the wait state has already been set.
     */
    public final void goForward(Document doc) {
        currentHistory = historyFor(doc.toString());
        if (doc instanceof BrowserPage2) {
            ((BrowserPage2) doc).setWaitState((byte) 10);
        }
        Object entry = null;
        HistoryStack hs = currentHistory;
        if (hs.currentIndex < hs.items.size() - 1) {
            hs.currentIndex++;
            entry = hs.items.elementAt(hs.currentIndex);
        }
        applyState(lookup(entry, doc), doc);
    }

    /**
     * Mirror of goForward: steps back only when the index is above zero, otherwise nothing is
     * restored.
     */
    public final void goBack(Document doc) {
        boolean waiting = doc instanceof BrowserPage2;
        currentHistory = historyFor(doc.toString());
        if (waiting) {
            ((BrowserPage2) doc).setWaitState((byte) 11);
        }
        Object entry = null;
        HistoryStack hs = currentHistory;
        if (hs.currentIndex > 0) {
            hs.currentIndex--;
            entry = hs.items.elementAt(hs.currentIndex);
        }
        applyState(lookup(entry, doc), doc);
    }

    /**
     * Does nothing until SettingsScreen.ready is set; then removes the cache entry evictPage
     * recorded for the page and closes its sub page.
     */
    public final void releaseEntry(Document doc) {
        if (!SettingsScreen.ready) {
            return;
        }
        if (doc instanceof BrowserPage2) {
            BrowserPage2 page = (BrowserPage2) doc;
            Object cacheKey;
            // The recorded name is dropped from pendingNames as well, so a second call finds
            // nothing to remove.
            if ((cacheKey = pendingNames.get(page.toString())) != null) {
                MemoryManager.remove((String) cacheKey);
                pendingNames.remove(page.toString());
            }
            if (page.subPage != null) {
                Utils.closePage(page.subPage);
                page.subPage = null;
            }
        }
    }

    /**
     * A String entry means the page was not cached and is fetched again; any other entry is a
     * saved state restored into the page. Every path returns false.
     */
    private static boolean applyState(Object entry, Document doc) {
        if (entry == null) {
            return false;
        }
        if (entry instanceof String) {
            // a page a form's post brought is asked for again with what was sent (kept in its history entry)
            if (doc instanceof BrowserPage2 && getPostData(doc) != null) {
                ((BrowserPage2) doc).location = (String) entry;
                ((BrowserPage2) doc).reload();
                return false;
            }
            // Pages without post data are simply followed as links.
            doc.navigateLink((String) entry);
            return false;
        }
        // Only BrowserPage2 can take a saved state, so other documents ignore it.
        if (!(doc instanceof BrowserPage2)) {
            return false;
        }
        BrowserPage2 page = (BrowserPage2) doc;
        page.restoreState(entry);
        if (SettingsScreen.ready && page.subPage != null) {
            Utils.closePage(page.subPage);
        }
        return false;
    }

    /**
     * Removes a single trailing slash only: "a/b//" becomes "a/b/", and "/" becomes the empty
     * string.
     */
    public static String stripTrailingSlash(String url) {
        if (url.endsWith("/")) {
            return url.substring(0, url.length() - (String.valueOf('/').length()));
        }
        return url;
    }

    /**
     * True only when the index is at 0 and the stack's first entry, as text, equals url without
     * its trailing slash.
     */
    public static boolean isInHistory(Document doc, String url) {
        currentHistory = historyFor(doc.toString());
        String src = stripTrailingSlash(url);
        HistoryStack hs;
        if ((hs = currentHistory).currentIndex == 0 && hs.first().toString().equals(src)) {
            return true;
        }
        return false;
    }

    public static boolean matchesCurrent(Document doc) {
        if (!(doc instanceof BrowserPage2)) {
            return false;
        }
        String url;
        // A page with no location yet counts as matching.
        if ((url = ((BrowserPage2) doc).location) == null) {
            return true;
        }
        // In secure mode the location is resolved against the current bookmark before comparing.
        if (((BrowserPage2) doc).isSecureMode()) {
            url = Utils.resolveUrl(url, ((BrowserPage2) doc).currentBookmark);
        }
        String src = stripTrailingSlash(url);
        currentHistory = historyFor(doc.toString());
        HistoryStack hs;
        if ((hs = currentHistory).currentIndex == 0 && hs.first().toString().equals(src)) {
            return true;
        }
        return false;
    }

    /**
     * False when the history is empty or the index already sits on the last entry.
     */
    public static boolean hasForward(Document doc) {
        if ((currentHistory = historyFor(doc.toString())).items.size() <= 0) {
            return false;
        }
        if (currentHistory.currentIndex == currentHistory.items.size() - 1) {
            return false;
        }
        return true;
    }

    /**
     * Tears down everything held for a page: its place in openDocuments, its pending cache key,
     * every cached page named in its history, and the history itself.
     */
    public final void removeHistory(Document doc) {
        if (doc == null || !(doc instanceof BrowserPage2)) {
            return;
        }
        if (Utils.isPageCacheEnabled() && openDocuments != null) {
            openDocuments.removeElement(doc);
        }
        releaseEntry(doc);
        if ((currentHistory = historyFor(doc.toString())) == null) {
            return;
        }
        HistoryStack hs = currentHistory;
        Document contextDoc = doc;
        HistoryStack historyStack = hs;
        for (int i = 0; i < historyStack.items.size(); i++) {
            // Each history entry's text, prefixed with the document string, is the key its page
            // was cached under.
            String cacheKey = contextDoc.toString() + historyStack.items.elementAt(i).toString();
            MemoryManager.getInstance();
            MemoryManager.remove(cacheKey);
        }
        // The stack is emptied as well as unlinked, so anything still holding it sees no entries.
        historyStack.items.removeAllElements();
        historyStack.currentIndex = 0;
        if (histories != null) {
            histories.remove(doc.toString());
        }
        currentHistory = null;
    }

    /**
     * Records a visit with no post data, so getPostData later returns null for it.
     */
    public final void addEntry(Document doc, String url, String title) {
        store(doc, url, title, null);
    }

    /**
     * Sub-window pages record nothing; every other document gets the visit pushed onto its history
     * or, for a WML card refresh, written over the current entry.
     */
    public static void store(Document doc, String url, String title, byte[] extraData) {
        if (!(doc instanceof BrowserPage2) ||
                !((BrowserPage2) doc).subWindow) {
            // The stripped URL is what later comparisons and cache keys use, so "site/" and "site"
            // count as one page.
            String src = stripTrailingSlash(url);
            currentHistory = historyFor(doc.toString());
            // The card a WML refresh task shows again in its place is no new visit; a reload is one.
            boolean again = doc instanceof BrowserPage2 && ((BrowserPage2) doc).cardRefresh
                    && currentHistory.currentIndex >= 0 && currentHistory.currentIndex < currentHistory.size()
                    && currentHistory.items.elementAt(currentHistory.currentIndex).toString().equals(src);
            // extraData travels with the entry and is what getPostData hands back when the page is
            // revisited.
            NamedData entry = new NamedData(src, title, extraData);
            if (again) {
                // ... nor does it end the pages ahead of it (后退 on a card runs prev, which refreshes it).
                currentHistory.items.setElementAt(entry, currentHistory.currentIndex);
            } else {
                currentHistory.insertFirst(entry, doc);
                // Each page shown is recorded in the history list, as a page restored from the cache is.
                HistoryStore.getInstance().onResponse(title, src, false);
            }
        }
    }

    /**
     * Creates an empty stack the first time a key is seen, so it never returns null once histories
     * exists.
     */
    private static HistoryStack historyFor(Object key) {
        if (!histories.containsKey(key)) {
            histories.put(key, new HistoryStack());
        }
        return (HistoryStack) histories.get(key);
    }

    /**
     * Null objects are ignored; the key loses its trailing slash to match lookup's keys, and the
     * default cache type is used.
     */
    public final void put(String label, Object obj) {
        Object item = obj;
        String key = label;
        int cacheType = MemoryManager.defaultCacheType;
        String k = stripTrailingSlash(key);
        if (item != null) {
            try {
                store.put(k, item, cacheType);
            } catch (OutOfMemoryError err) {
                // Running out of memory empties the whole cache and the item is not stored.
                MemoryManager.clear();
            }
        }
    }

    /**
     * Lists the entries before the current one, nearest first: with items [a, b, c] and index 2
     * the result is [b, a].
     */
    public static Vector getEntries(Document doc) {
        HistoryStack hs = currentHistory = historyFor(doc.toString());
        Vector entries = new Vector();
        for (int j = hs.currentIndex - 1; j >= 0; j--) {
            entries.addElement(hs.items.elementAt(j));
        }
        return entries;
    }

    /**
     * Moves back amount + 1 entries: with index 4 and amount 0 the new index is 3, with amount 1
     * it is 2. The index changes before the lookup.
     */
    public final boolean restore(int amount, BrowserPage2 page) {
        HistoryStack hs;
        currentHistory = hs = historyFor(page.toString());
        int idx = currentHistory.currentIndex - amount - 1;
        hs.currentIndex = idx;
        return applyState(lookup(hs.items.elementAt(idx), page), page);
    }

    /**
     * True when the previous entry is one of the two fixed names, or when its page is cached under
     * the page string and the URL as normalized by Utils.normalizeUrl.
     */
    public static boolean canGoBack(BrowserPage2 page) {
        HistoryStack hs = historyFor(page.toString());
        currentHistory = hs;
        Object entry = null;
        int idx = hs.currentIndex - 1;
        if (idx >= 0) {
            entry = hs.items.elementAt(idx);
        }
        Object cached;
        if ((cached = entry) != null) {
            String url;
            if ((url = cached.toString()).equals("手机酷站") ||
                    url.equals("互联网站")) {
                return true;
            }
            String key = Utils.normalizeUrl(url);
            cached = MemoryManager.get(page.toString() + key);
        }
        if (cached != null) {
            return true;
        }
        return false;
    }

    /**
     * Unloads every open page except the last, most recently touched one; the pages stay listed in
     * openDocuments.
     */
    public static void trimOpenDocuments() {
        for (int i = 0; i < openDocuments.size() - 1; i++) {
            Utils.unloadPage((Document) openDocuments.elementAt(i));
        }
    }

    public static boolean containsPage(String url, BrowserPage2 page) {
        String key = buildKey(url, page);
        return MemoryManager.getInstance().contains(key);
    }

    /**
     * Shows a cached page in place of a fetch: a cache miss makes lookup return the URL, which is
     * followed as a link instead. Every path returns false.
     */
    public final boolean openNext(String url, BrowserPage2 page) {
        currentHistory = historyFor(page.toString());
        String key = stripTrailingSlash(url);
        Object entry;
        if ((entry = lookup(url, page)) == null) {
            return false;
        }
        LoadTask loader;
        // A load still running would overwrite the restored page, so it is cancelled first.
        if ((loader = page.getLoadingIndicator()) != null && loader.isActive()) {
            loader.cancel();
        }
        if (entry instanceof String) {
            page.navigateLink(entry.toString());
            return false;
        }
        // Any cached object that is not a string is taken to be a MenuItem.
        MenuItem item = (MenuItem) entry;
        HistoryStack hs = currentHistory;
        String contextKey = key;
        HistoryStack historyStack = hs;
        boolean duplicate = false;
        int i = 0;
        boolean searching = true;
        // Finds whether the stripped URL is already in this history.
        while (true) {
            if (!searching ||
                    i >= historyStack.items.size()) {
                break;
            }
            if (historyStack.items.elementAt(i).toString().equals(contextKey)) {
                duplicate = true;
                searching = false;
            }
            i++;
        }
        if (duplicate) {
            HistoryStack hs2 = currentHistory;
            String contextKey2 = key;
            HistoryStack historyStack2 = hs2;
            // A revisit only moves the index to the first matching entry, leaving the stack as it
            // was.
            for (int i2 = 0; i2 < historyStack2.items.size(); i2++) {
                if (historyStack2.items.elementAt(i2).toString().equals(contextKey2)) {
                    historyStack2.currentIndex = i2;
                    break;
                }
            }
        } else {
            currentHistory.insertFirst(new NamedData(key, item.title), page);
            // Saving the content mode on the new entry lets a later lookup switch the page back
            // into that mode.
            storeMode(page, page.getContentMode());
        }
        // The page now shows a cached entry, so its pending name is dropped without removing that
        // entry from the cache, unlike releaseEntry.
        pendingNames.remove(page.toString());
        page.savePosition();
        page.setLinkFocus(false);
        page.clearFrames();
        page.setWaitState((byte) 10);
        page.restoreState(entry);
        HistoryStore historyStore = HistoryStore.getInstance();
        String url2 = item.url;
        historyStore.onResponse(item.title, url2, false);
        page.repaintDisplay();
        page.getDisplay().refresh();
        // The link that had focus reopens its sub page, taking the URL from the data source's int
        // map in secure mode or from the item's links otherwise, by the factory's id.
        if (item.focusedLink != null) {
            ItemFactory factory = (ItemFactory) item.focusedLink;
            page.openSubPage((String) (page.isSecureMode() ? item.dataSource.intMap : item.links).get(factory.id));
        }
        return false;
    }

    /**
     * With the page cache on, unloads every open page, the last one included, then asks the VM to
     * collect garbage.
     */
    public static void clearAll() {
        if (Utils.isPageCacheEnabled()) {
            for (int i = 0; i < openDocuments.size(); i++) {
                Utils.unloadPage((Document) openDocuments.elementAt(i));
            }
        }
        System.gc();
    }

    public static byte[] getPostData(Document doc) {
        HistoryStack hs = historyFor(doc.toString());
        currentHistory = hs;
        // a page that became a download has no entry of its own: then it has no post data
        return hs.currentIndex >= 0 && hs.currentIndex < hs.items.size() ? ((NamedData) hs.items.elementAt(hs.currentIndex)).data : null;
    }

    /**
     * Empties the memory cache, then unloads all open pages but the last.
     */
    public final synchronized void flushAll() {
        MemoryManager.getInstance();
        MemoryManager.clear();
        for (int i = 0; i < openDocuments.size() - 1; i++) {
            Utils.unloadPage((Document) openDocuments.elementAt(i));
        }
    }

    /**
     * Removes the last entry and points the index at the new last one: with 3 entries 2 remain and
     * the index becomes 1; an empty stack gets index -2.
     */
    public static void removeLastEntry(Document doc) {
        HistoryStack hs = historyFor(doc.toString());
        currentHistory = hs;
        int size;
        if ((size = hs.items.size()) > 0) {
            hs.items.removeElementAt(size - 1);
        }
        hs.currentIndex = size - 2;
    }

    /**
     * Writes the content mode into the current entry's state, the value lookup later reads back;
     * sub windows and an index outside the list leave it unchanged.
     */
    public static void storeMode(Document doc, byte value) {
        if ((currentHistory = historyFor(doc.toString())) == null) {
            return;
        } else if (doc instanceof BrowserPage2 && ((BrowserPage2) doc).subWindow) {
            return;
        }
        Object entry = null;
        HistoryStack hs = currentHistory;
        int idx = hs.currentIndex;
        if (idx >= 0 && idx < hs.items.size()) {
            entry = hs.items.elementAt(idx);
        }
        if (entry instanceof NamedData) {
            ((NamedData) entry).state = value;
        }
    }

    /**
     * Same key form as lookup uses: page string followed by the URL without its trailing slash.
     */
    private static String buildKey(String url, BrowserPage2 page) {
        return page.toString() + stripTrailingSlash(url);
    }

    /**
     * Records this URL's cache key as the page's pending name; an earlier, different key is
     * removed from the cache first, so at most one is pending per page.
     */
    public final void evictPage(String url, BrowserPage2 page) {
        String cacheKey = buildKey(url, page);
        Object existing;
        if ((existing = pendingNames.get(page.toString())) != null) {
            if (!cacheKey.equals(existing)) {
                MemoryManager.remove((String) existing);
            }
        }
        pendingNames.put(page.toString(), cacheKey);
    }

    /**
     * Moves the page to the end of openDocuments so trimming keeps it, then lets Utils update the
     * page cache.
     */
    public static void touch(BrowserPage2 page) {
        if (!Utils.isPageCacheEnabled()) {
            return;
        }
        if (openDocuments.contains(page)) {
            openDocuments.removeElement(page);
        }
        openDocuments.addElement(page);
        Utils.updatePageCache();
    }

    /**
     * When the page's location no longer matches the current entry but matches the entry just
     * before or after it, the index moves one step to that entry; otherwise nothing changes.
     */
    public static void syncCurrentEntry(BrowserPage2 page) {
        if (page.subWindow) {
            return;
        }
        if (page.location != null) {
            String src = stripTrailingSlash(page.location);
            currentHistory = historyFor(page.toString());
            String s = src;
            HistoryStack hs = currentHistory;
            if (!s.equals(hs.items.elementAt(hs.currentIndex).toString())) {
                if (hs.currentIndex > 0 &&
                        s.equals(hs.items.elementAt(hs.currentIndex - 1).toString())) {
                    hs.currentIndex--;
                    return;
                } else if (hs.currentIndex < hs.items.size() - 1 &&
                        s.equals(hs.items.elementAt(hs.currentIndex + 1).toString())) {
                    hs.currentIndex++;
                    return;
                }
                return;
            }
        }
    }

    static {
        instance = null;
        // Unlike histories, this list exists from class load, so the static helpers that use it
        // work before getInstance.
        openDocuments = new Vector();
    }
}
