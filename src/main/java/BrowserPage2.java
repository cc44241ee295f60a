import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Browser page.
 */
public class BrowserPage2 extends TileList implements
    TickListener,
    ActionListener,
    ResultListener,
    Content {

    public static final Command2 GO_COMMAND = new Command2("转到", 4, 2);

    public static final Command2 SUBMIT_COMMAND = new Command2("提交", 8, 2);

    public static final Command2 OPTIONS_COMMAND = new Command2("", 8, 2);

    public static final Command2 SELECT_COMMAND = new Command2("", 4, 2);

    private static String language = null;

    public ItemList2 anchors;
    private LoadTask loadingIndicator;
    private static String sessionUrl = null;
    private String id = null;
    public String pageUrl;
    /** The referer the current page was requested with. */
    public String referer;
    /** Whether the page is the local error page. */
    public boolean localPage;
    /** Whether the view is suspended (no repaints while the page loads). */
    public boolean stopped;
    /** Counts the content resets of this page (wraps before 127). */
    public byte generation;
    public IntHashMap imageCache;

    private static int tempIdCounter = 0;
    private static Hashtable idRegistry = new Hashtable();
    public static byte commandCode = 9;
    public static byte fallbackCode = 99;

    private short scrollY = 0;
    public int pendingCount = 0;
    public ImageHolder holderImage = null;
    public String lastEnteredUrl = null;
    public ImageHolder activeImage = null;

    private Font font = Font.getDefaultFont();
    public boolean suppressNav = false;

    private static short instanceCounter = 0;
    private short instanceId;

    public PageLoader2 connection;
    /** The loader of the latest request (kept running to be reused by the next one). */
    public PageLoader2 loader;

    private static Command2 SELECT_MENU_COMMAND = new Command2("选择", 4, 2);

    private static Command2 CANCEL_MENU_COMMAND = new Command2("取消", 3, 2);

    protected int nameFieldId = -1;
    protected int passFieldId = -1;
    public String[] savedCredentials = null;

    private int searchStart = 0;
    private int searchOffset = 0;

    public static String lastSearch = "";
    public static boolean searchMode = false;

    private boolean menuOpened = false;

    private static Command2 CONFIRM_COMMAND = new Command2("确认", 4, 2);

    private static Command2 CANCEL_COMMAND = new Command2("取消", 3, 2);

    private static Command2 SELECT_HINT_COMMAND =
        new Command2("按确定选择起点，移动光标选择区域，按确定完成复制", 4, -1);

    private ItemList2 cachedItems;
    public boolean forceLinks = false;
    public boolean subWindow = false;
    public ItemFactory focusedLink = null;
    public BrowserPage2 parentPage;
    // The focused component of the page (a link, a field), and the style it is drawn with; this
    // hides Component's boolean of the same name inside the page.
    private Component focused;
    private Attributes focusAttributes;
    public boolean loading;

    private static final int LINK_NEXT_CHAPTER = 2;
    private static final int LINK_NEXT_PAGE    = 3;
    private int navState = 1;

    private String basePath;
    private String baseHost;

    public String pendingNavUrl;
    public Hashtable formFields = new Hashtable();
    public String currentBookmark;
    public String initialBookmark;
    private BookmarkData currentFrame;
    private Hashtable pageVars = new Hashtable();
    private Hashtable pageState = new Hashtable();
    private byte linkMode = 10;
    private boolean skipReset = false;
    /** Set by a WML card's refresh task until the next task type: the card it shows again is no new visit. */
    public boolean cardRefresh = false;
    private RequestNode pendingTask = null;
    private RequestNode scheduledTask = null;
    private Timer timer;
    private byte contentMode;
    private Vector cookies = new Vector();
    private int layoutX;
    private int layoutY;
    private int maxLineHeight;
    private int lineNumber;
    private int lineShift = 0;
    public BrowserPage2 subPage;
    public String pageLanguage;

    /** Constructor. */
    private BrowserPage2() {
        this(null);
    }

    /**
     * Constructs a page using the specified attributes.
     *
     * @param pageAttributes page attributes.
     */
    public BrowserPage2(Attributes pageAttributes) {
        super(pageAttributes);
        anchors = new ItemList2();
        id = allocateId();

        synchronized (BrowserPage2.class) {
            instanceId = instanceCounter;
            instanceCounter++;
        }
    }

    /**
     * Returns the page number as string.
     *
     * @return instance identifier.
     */
    public String toString() {
        return String.valueOf(instanceId);
    }

    /**
     * Allocates a session ID.
     *
     * @return the session ID.
     */
    private static String allocateId() {
        synchronized (idRegistry) {
            // No registered IDs: hand out temporary negative IDs from -1 to -8:
            if (idRegistry.size() <= 0) {
                tempIdCounter = tempIdCounter < 8 ? tempIdCounter + 1 : 1;
                return new StringBuffer().append("").append(-tempIdCounter).toString();
            }

            // Try to find next free session ID from registry:
            for (Enumeration enumeration = idRegistry.keys(); enumeration.hasMoreElements(); ) {
                String value = (String) enumeration.nextElement();
                Boolean key = (Boolean) idRegistry.get(value);
                if (key.booleanValue()) {
                    continue;
                }
                idRegistry.put(value, Utils.BOOLEAN_TRUE);
                return value;
            }

            // All registered IDs are in use:
            return "-1";
        }
    }

    /**
     * Reserves the specified session ID.
     *
     * @param s session ID.
     */
    public static void registerId(String s) {
        // Only real (non negative) IDs should be registered:
        if (s != null && s.length() > 0 && s.indexOf("-") < 0) {
            idRegistry.put(s, Utils.BOOLEAN_TRUE);
        }
    }

    /**
     * Marks the specified session ID as free.
     *
     * @param s session ID.
     */
    public static void releaseId(String s) {
        // Only real (non negative) IDs should be registered:
        if (s != null && s.length() > 0 && s.indexOf("-") < 0) {
            idRegistry.put(s, Utils.BOOLEAN_FALSE);
        }
    }

    /**
     * Returns the session URL.
     *
     * @return session URL.
     */
    public static String getSessionUrl() {
        synchronized (idRegistry) {
            return sessionUrl;
        }
    }

    /**
     * Sets new session URL.
     *
     * @param host URL.
     */
    public static void setSessionUrl(String host) {
        synchronized (idRegistry) {
            sessionUrl = host;
        }
    }

    /**
     * Returns the page identifier.
     *
     * @return page ID.
     */
    public final String getId() {
        return id;
    }

    /**
     * Sets the page identifier.
     *
     * @param n page ID.
     */
    public final void setId(String n) {
        id = n;
    }

    /**
     * Returns the browser language.
     *
     * @return language as string.
     */
    public static String getLanguage() {
        if (language == null) {
            language = Utils.loadLanguage();
        }
        return language;
    }

    /**
     * Sets and stores a new language.
     *
     * @param l new language.
     */
    public static void setLanguage(String l) {
        language = l;
        Utils.saveLanguage(l);
    }

    /** Clears the connection to the host. */
    public final void clearConnection() {
        setConnection((PageLoader2) null);
    }

    /**
     * Sets the connection to the host.
     *
     * @param request the connection to use.
     */
    private void setConnection(PageLoader2 request) {
        synchronized (lock) {
            if (connection != request) {
                // Replace the connection for this page:
                if (connection != null) {
                    // Cancel the existing request:
                    connection.cancel();
                    connection.page = null;
                }
                connection = request;
            }
        }
    }

    /** Resets the page and frees up all temporary resources. */
    public final void reset(boolean restart) {
        loading = false;
        scrollY = 0;
        cancelScheduled();
        resetLayout();
        clearItems();
        clearRefresh();
        anchors.clear();
        tiles.clear();
        if (imageCache != null) {
            imageCache.clear();
            imageCache = null;
        }
        generation++;
        if (generation >= 127) {
            generation = 0;
        }
        if (view != null) {
            ((ReaderView) view).reset(restart);
        }
        cachedItems = null;
        focusedLink = null;
        navState = 1;
        nameFieldId = -1;
        passFieldId = -1;
        savedCredentials = null;
        currentFrame = null;
        currentBookmark = null;
        initialBookmark = null;
        formFields.clear();
        System.gc();
    }

    /** Reloads the current page. */
    public final void reload() {
        // Remove entry from the cache:
        Cache.getInstance();
        Cache.getInstance().releaseEntry(this);

        if (!Utils.isNetworkAvailable()) {
            return;
        }

        // If in search mode, exit it first:
        if (searchMode) {
            exitSearchMode();
        }

        // Determine what URL to use:
        String url;
        if (location != null) {
            url = location;
        } else {
            url = requestUrl;
        }

        // Force switch to the correct bookmark (if any):
        if (isSecureMode() && currentBookmark != null
            && !currentBookmark.equals(initialBookmark)) {
            pendingNavUrl = currentBookmark;
        }

        startRequest(url, "@&", Cache.getPostData(this), -1, 1, pageUrl, false);
    }

    /**
     * Navigates to specified location (silently).
     *
     * @param url URL to navigate to.
     * @param targetId identifier passed on to the request.
     */
    public final void navigate(String url, int targetId) {
        startRequest(url, null, null, targetId, 2, pageUrl, true);
    }

    /**
     * Handles link navigation.
     *
     * @param url link URL.
     */
    public final void navigateLink(String url) {
        if (url == null) {
            return;
        }

        if (navigateFragment(url)) {
            return;
        }

        navigateInternal(url);
    }

    /**
     * A search page's query sent again with another engine (GoMenuScreen's Go): loads its address.
     */
    public final void setText(String url) {
        navigateUrl(url);
    }

    /**
     * navigateLink under the name BookmarkManager uses for the login page of a bookmark sync.
     */
    public final void load(String url) {
        navigateLink(url);
    }

    /**
     * Navigates directly to URL.
     *
     * @param url URL to navigate to.
     */
    public final void navigateUrl(String url) {
        navigateInternal(url);
    }

    /**
     * Navigates, loading hosts from the direct prefix list with a separate request kind.
     *
     * @param url URL.
     */
    private void navigateInternal(String url) {
        if (Utils.directPrefixes.size > 0 && url != null) {
            String host = url;
            int index;
            if ((index = url.indexOf("://")) != -1) {
                host = url.substring(index + 3);
            }
            for (int i = Utils.directPrefixes.size - 1; i >= 0; i--) {
                if (host.startsWith((String) Utils.directPrefixes.get(i))) {
                    if (!navigateFragment(url)) {
                        startRequest(url, null, null, -1, 3, pageUrl, false);
                        finishRequest(loader);
                    }
                    return;
                }
            }
        }

        startRequest(url, null, null, -1, 2, pageUrl, false);
    }

    /**
     * Starts a new request.
     *
     * @param url new URL.
     * @param params request parameters.
     * @param data additional data.
     * @param targetId identifier passed on to the request.
     * @param requestKind kind of request to start.
     * @param referer referer.
     * @param handleClicks whether this is for handling clicks.
     */
    private void startRequest(String url, String params, byte[] data,
        int targetId, int requestKind, String referer, boolean handleClicks) {
        if (SettingsScreen.ready && subPage != null) {
            Utils.closePage(subPage);
        }
        PageLoader2 reusable = null;

        if (url != null && url.trim().length() >= 0) {
            String expanded = expandVars(url);
            requestUrl = expanded;

            if (!subWindow) {
                Display2 screen = getScreen();
                if (screen instanceof AppListener) {
                    LoadTask task = null;
                    if (FormNavigator.getCurrent() == Utils.navigator) {
                        if (Utils.navigator.indexOfScreen((Object) screen) != -1) {
                            task = new LoadTask((AppListener) screen, this, null, null);
                        } else if (Utils.navigator.currentPanel == Utils.homeScreen) {
                            TaskParams args = new TaskParams(new Integer(Utils.navigator.getCurrentTab()));
                            task = new LoadTask((AppListener) getScreen(), this, Utils.homeScreen, args);
                        }
                    }

                    // Start the thread illustrating the loading process:
                    if (task != null) {
                        reusable = task.start();
                    }
                }
            }

            // Update the loading indicator:
            LoadTask indicator;
            if ((indicator = loadingIndicator) != null) {
                indicator.setText("连接中");
            }

            // Pause a running loader so it can be reused:
            if (reusable == null && loader != null && loader.requestRetry()) {
                reusable = loader;
                reusable.cancel();
            }

            final boolean quiet = requestKind == 1;
            if (!skipReset) {
                setWaitState((byte) 10);
            }
            skipReset = false;

            if (!isFormMode()
                && (requestKind == 3
                || requestKind == 4
                || (quiet && isSecureMode()))) {
                if (data != null) {
                    requestKind = 4;
                }
                if (reusable != null && reusable.isRunning()) {
                    reusable.prepareForm(this, expanded, pendingNavUrl,
                        requestKind, data, null);
                    loader = reusable;
                } else {
                    loader = new PageLoader2(this, expanded, pendingNavUrl,
                        requestKind, data);
                }
                pendingNavUrl = null;
            } else {
                if (reusable != null && reusable.isRunning()) {
                    reusable.prepare(this, expanded, params, data, targetId);
                    loader = reusable;
                } else {
                    loader = new PageLoader2(this, expanded, params, data, targetId);
                }
            }
            loader.setQuiet(quiet);
            setConnection(loader);
            loader.referer = referer;
            loader.handleClicks = handleClicks;

            // Start the request immediately unless the caller starts it:
            if (requestKind != 3 && requestKind != 4 || quiet) {
                if (reusable != null && reusable.isRunning()) {
                    reusable.waitRequested = false;
                    synchronized (reusable.waitLock) {
                        reusable.waitLock.notifyAll();
                    }
                    return;
                }
                loader.start();
            }
        }
    }

    /** Stores the current view position in the cache entry of this page. */
    public final void savePosition() {
        try {
            if (isSecureMode()) {
                if (super.getItemCount() <= 0) {
                    if (!loader.isQuiet()) {
                        Cache.getInstance();
                        Cache.removeLastEntry(this);
                    }
                    return;
                }
                refreshFromCache();
            }

            if (super.getItemCount() <= 0) {
                return;
            }
            if (view instanceof ReaderView) {
                final ReaderView reader = (ReaderView) view;
                final byte mode = reader.getMode();
                final int zoom = reader.getBuffer().viewMode;
                short cursorX = reader.cursor.posX;
                int cursorY = reader.cursor.posY;
                final short offsetX = reader.getLeftOffset();
                final int offsetY = reader.getTopOffset();
                final int bufferX = reader.getBuffer().getX();
                final int bufferY = reader.getBuffer().getY();
                final short selectionWidth = reader.cursor.clipRect.width;
                final int selectionHeight = reader.cursor.clipRect.height;
                final short topMargin = reader.getTopMargin();
                final Item anchor = reader.focusItem;
                if (reader.hasAnchor() && anchor != null) {
                    cursorX = (short) (anchor.x + anchor.width / 2);
                    cursorY = anchor.y + anchor.height / 2;
                } else if (mode == 1 && zoom == 9999) {
                    cursorX = ((ReaderView) view).cursor.clipRect.left;
                    cursorY = ((ReaderView) view).cursor.clipRect.top;
                }
                final boolean secure;
                final Object entry;
                if (secure = isSecureMode()) {
                    final String bookmark = Utils.resolveUrl(location, currentBookmark);
                    Cache.getInstance();
                    entry = Cache.lookup((Object) bookmark, (Document) this);
                } else {
                    Cache.getInstance();
                    entry = Cache.lookup((Object) location, (Document) this);
                }
                if (entry instanceof MenuItem) {
                    final MenuItem state = (MenuItem) entry;
                    state.viewMode = mode;
                    state.zoom = zoom;
                    state.cursorX = cursorX;
                    state.cursorY = cursorY;
                    state.offsetX = offsetX;
                    state.offsetY = offsetY;
                    state.bufferX = bufferX;
                    state.bufferY = bufferY;
                    state.selectionWidth = selectionWidth;
                    state.selectionHeight = selectionHeight;
                    state.topMargin = topMargin;
                    Object value = secure ? (Object) state.dataSource : state;
                    Cache.getInstance().put(new StringBuffer().append(toString()).append(location).toString(), value);
                }
            }
        } catch (Exception exception) {
        }
    }

    public final void onHide() {
    }

    /**
     * Updates the page commands depending on whether the URL is in the history.
     *
     * @param url the page URL.
     */
    public final void handleBack(String url) {
        if (url == null) {
            return;
        }
        Cache.getInstance();
        boolean inHistory = Cache.isInHistory(this, url);

        getScreen();
        if (!inHistory) {
            getScreen().addCommand(MainMenu.backAction);
            if (MainMenu.returnAction != null && getScreen().findCommandEntry(MainMenu.returnAction) != null) {
                getScreen().removeCommand(MainMenu.returnAction);
            }
        } else {
            getScreen().removeCommand(MainMenu.backAction);
            if (MainMenu.returnAction != null) {
                getScreen().addCommand(MainMenu.returnAction);
            }
        }
    }

    /** Restores current URL. */
    protected final void restoreUrl() {
        requestUrl = pageUrl;
        super.restoreUrl();
    }

    /** Scrolls up to the previous screen part. */
    public final void scrollUp() {
        if (view != null
            && view instanceof ReaderView) {
            ((ReaderView) view).pageUp();
        }
    }

    /**
     * Marks the specified area on the screen as dirty.
     *
     * @param area dirty area.
     */
    public final void addDirtyRect(ClipRect area) {
        if (view != null
            && view instanceof ReaderView) {
            ((ReaderView) view).addDirtyRect(area);
        }
    }

    /** Rebuilds and repaints the current display. */
    /** The reader view was moved from outside (a jump to the end): the screen follows. */
    public final void updateView() {
        if (view != null
            && view instanceof ReaderView) {
            ((ReaderView) view).notifyViewChanged();
        }
    }

    public final void repaintDisplay() {
        if (view != null
            && view instanceof ReaderView) {
            ((ReaderView) view).refresh();
        }
    }

    /** Scrolls down to the next screen part. */
    public final void scrollDown() {
        if (view != null
            && view instanceof ReaderView) {
            ((ReaderView) view).pageDown();
        }
    }

    /**
     * Resolves attributes.
     *
     * @param parent attributes to inherit from (ignored).
     * @param n page canvas height (ignored).
     * @return the attributes of this page.
     */
    public final Attributes resolveAttributes(Attributes parent, int n) {
        return attributes;
    }

    /** Called when the page is shown. */
    public final void onShow() {
        Cache.getInstance();
        Cache.touch(this);

        if (owner.getHeaderLineCount() > 1) {
            owner.resetHeader();
            Attributes pageAttributes;
            (pageAttributes = ((Component) this).getAttributes()).setType(145);
            setAttributes(pageAttributes);
            owner.relayout();
        }

        synchronized (lock) {
            setConnection((PageLoader2) null);
        }
    }

    /** Lays out the current screen again. */
    public final void clearFocus() {
        getScreen().relayout();
    }

    /** Removes all dynamic images. */
    public final void clearRefresh() {
        if (anchors != null) {
            for (int i = anchors.size - 1; i >= 0; i--) {
                ((ImageHolder) anchors.get(i)).image = null;
            }
        }
    }

    /**
     * Performs any custom key events.
     *
     * @param keyCode key pressed.
     * @param gameAction game action.
     * @return whether the event was handled.
     */
    protected final boolean handleKey(int keyCode, int gameAction) {
        if (view instanceof ReaderView) {
            return ((ReaderView) view).handleKey(keyCode, gameAction);
        }
        return super.handleKey(keyCode, gameAction);
    }

    /**
     * Performs any custom key events.
     *
     * @param keyCode key pressed.
     * @param gameAction game action.
     * @return whether the event was handled.
     */
    protected final boolean handleKeyPress(int keyCode, int gameAction) {
        getScreen();
        if (Display2.isSelectKey(keyCode, gameAction)) {
            if (keyCode == 0 && searchMode) {
                exitSearchMode();
            } else {
                ReaderView reader = (ReaderView) view;
                if (searchMode) {
                    findText(lastSearch);
                    return true;
                }
                if (ReaderView.textMode) {
                    // Second press finishes the text selection and copies it:
                    if (reader.anchored) {
                        hideMenu();
                        ClipboardScreen.getInstance().finishCopy(getSelectedRange());
                        // the after-copy dialog must not take this key's release
                        BrowserPage.longPressed = true;
                    }
                    reader.anchored = !reader.anchored;
                    owner.scheduleRepaint();
                    return true;
                }
            }
            if (focused != null
                && focused instanceof CheckItem) {
                CheckItem checkItem;
                if ((checkItem = (CheckItem) focused).type == 2) {
                    checkItem.setChecked(!checkItem.checked);
                    repaintFields();
                    return true;
                }
                if (checkItem.type == 1 && !checkItem.checked) {
                    // Uncheck the other radio items of the same group:
                    final int group = checkItem.elementId & ~0xffff;
                    final ItemList2 list = getItems();
                    for (int j = 0; j < list.size; j++) {
                        Item item;
                        CheckItem other;
                        if ((item = (Item) list.get(j)).component != null
                            && item.component instanceof CheckItem
                            && (other = (CheckItem) item.component).type == 1
                            && (other.elementId & ~0xffff) == group) {
                            other.setChecked(false);
                        }
                    }
                    checkItem.setChecked(true);
                    repaintDisplay();
                    repaintFields();
                    return true;
                }
            }
        }
        // A focused text field (the select key opens its editor) and a select take their keys first:
        if ((focused instanceof TextInputItem || focused instanceof CheckList)
            && !searchMode && !ReaderView.textMode && focused.handleKeyPress(keyCode, gameAction)) {
            return true;
        }
        return super.handleKeyPress(keyCode, gameAction);
    }

    /**
     * The select key released on a focused item opens it (GO_COMMAND): the item's own action or
     * command first, else the link it stands for.
     */
    protected final boolean handleKeyRelease(int keyCode, int gameAction) {
        boolean handled = super.handleKeyRelease(keyCode, gameAction);
        if ((focused instanceof CheckList || focused instanceof TextInputItem
            && (Display2.isSelectKey(keyCode, gameAction) || keyCode >= 48 && keyCode <= 57))
            && !searchMode && !ReaderView.textMode && focused.handleKeyRelease(keyCode, gameAction)) {
            repaintFields();
            return true;
        }
        if (focused != null && Display2.isSelectKey(keyCode, gameAction) && !searchMode && !ReaderView.textMode) {
            return handleCommand(GO_COMMAND);
        }
        return handled;
    }

    /**
     * Writes the changed form fields of the page.
     *
     * @param dataOutputStream output stream.
     */
    public final void writeState(DataOutputStream dataOutputStream) {
        final ItemList2 list = getItems();
        int changedCount = 0;
        byte[] fieldData = null;
        final Display2 screen = getScreen();
        final boolean isGoMenu = screen instanceof GoMenuScreen;
        final int count = list.size;
        if (count > 0) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            for (int j = 0; j < count; j++) {
                Component component;
                if ((component = ((Item) list.get(j)).component) != null && component.changed) {
                    changedCount++;
                    component.saveValue(dataStream);

                    if (isGoMenu && component instanceof TextInputItem) {
                        String text = ((TextInputItem) component).getText2();
                        ((GoMenuScreen) screen).pageText = text;
                    }
                }
            }
            if (changedCount > 0) {
                fieldData = byteStream.toByteArray();
            }
            Utils.closeQuietly(dataStream);
        }

        try {
            // Write number of changed form fields and field data:
            dataOutputStream.writeInt(changedCount);
            if (fieldData != null) {
                dataOutputStream.write(fieldData);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Restores the page from a cached state.
     *
     * @param target the cached state.
     */
    public final void restoreState(Object target) {
        if (target instanceof MenuItem) {
            final MenuItem state = (MenuItem) target;
            ((ReaderView) view).setMode(state.viewMode);
            suppressNav = false;
            loading = false;
            resetLayout();
            clearItems();
            clearRefresh();
            anchors.clear();
            tiles.clear();
            if (imageCache != null) {
                imageCache.clear();
                imageCache = null;
            }
            generation++;
            if (generation >= 127) {
                generation = 0;
            }
            if (view != null) {
                ((ReaderView) view).resetView();
            }
            cachedItems = null;
            focusedLink = null;
            navState = 1;
            if (view != null && view instanceof ReaderView) {
                ((ReaderView) view).resetScroll();
            }

            ItemList2 itemList = new ItemList2();
            itemList.addAll(state.items);
            ItemList2 tileList = new ItemList2();
            tileList.addAll(state.tiles);
            final Utils navigator = Utils.navigator;
            final Display2 screen = getScreen();

            if (navigator != null) {
                final int tab = navigator.getCurrentTab();
                String label = state.title;
                final String fullTitle = state.title;

                // Get the attributes for the current tab:
                Attributes tabAttributes;
                if (navigator.pages.size == 1
                    && !(navigator.currentPanel instanceof NavigationPage)) {
                    tabAttributes = Utils.attributeTable[115];
                } else {
                    tabAttributes = Utils.attributeTable[116];
                    if (label.length() > 3) {
                        String full = label;
                        label = label.substring(0, 3) + "...";
                        if (tabAttributes.getFont().stringWidth(label) >= tabAttributes.getFont().stringWidth(full)) {
                            label = full;
                        }
                    }
                }

                if (tab >= 0) {
                    final ImageField imageField = new ImageField(label, null, tabAttributes);
                    imageField.label = fullTitle;
                    // The window list and the tabs name the window by the page it shows now.
                    navigator.getPageEntry(tab).title = fullTitle;
                    navigator.tabCaptions.set(tab, imageField);
                    navigator.getTabBar().setItem(tab, imageField, null);

                    // Update display (with one window a page shows its title, as when it loads):
                    if (screen.getTabBar() == navigator.getTabBar()) {
                        screen.getTabBar().refresh();
                    } else if (navigator.pages.size > 1) {
                        screen.setTabBar(navigator.getTabBar());
                    } else {
                        screen.setTitle2(fullTitle);
                    }
                }
                title = state.title;

                // Show tab bar:
                Utils current;
                if (!screen.isFullScreen() && (current = Utils.navigator).pages.size > 1) {
                    current.showTabBar(current.getCurrentTab());
                }
            }

            imageCache = state.links != null ? state.links.copy() : null;
            setItems(itemList);
            setTiles(tileList);

            ItemList2 anchorList = new ItemList2(state.anchors.size);
            anchorList.addAll(state.anchors);
            anchors = anchorList;

            // Count the picture items:
            short pictures = 0;
            for (int i = itemList.size - 1; i >= 0; i--) {
                if (itemList.get(i) instanceof PictureItem) {
                    pictures++;
                }
            }

            scrollY = pictures;
            requestUrl = state.url;
            pageUrl = requestUrl;
            if (isSecureMode()) {
                final int index;
                if ((index = requestUrl.lastIndexOf('#')) != -1
                    && index < requestUrl.length()) {
                    location = requestUrl.substring(0, index);
                } else {
                    location = requestUrl;
                }
            } else {
                location = state.url;
            }
            pageWidth = state.width;
            pageHeight = state.height;
            pendingCount = state.size;
            pendingNavUrl = null;

            // Rebuild the frames from the data source:
            ValueTable dataSource;
            if ((dataSource = state.dataSource) != null) {
                imageCache = dataSource.intMap != null
                    ? dataSource.intMap.copy()
                    : null;
                formFields.clear();
                Enumeration enumeration = dataSource.table.elements();
                while (enumeration.hasMoreElements()) {
                    final MenuItem entry = (MenuItem) enumeration.nextElement();
                    final String name = entry.bookmark;
                    final BookmarkData bookmarkData = new BookmarkData();
                    bookmarkData.title = entry.title;
                    bookmarkData.name = name;
                    bookmarkData.setContent(entry.tiles, entry.items);
                    bookmarkData.width = entry.width;
                    bookmarkData.height = entry.height;
                    bookmarkData.tasks = entry.tasks;
                    formFields.put(name, bookmarkData);
                    if (name != null && name.equals(state.bookmark)) {
                        currentFrame = bookmarkData;
                        currentBookmark = name;
                    }
                }
            }
            handleBack(state.url);
            final ReaderView reader = (ReaderView) view;
            if (state.cursorX != 0 || state.cursorY != 0
                || state.offsetX != 0 || state.offsetY != 0
                || state.bufferX != 0 || state.bufferY != 0
                || state.selectionWidth != 0 || state.selectionHeight != 0
                || state.topMargin != 0) {
                reader.getBuffer().viewMode = state.zoom;
                if (state.viewMode == 1) {
                    if (state.zoom == 1) {
                        reader.setZoom(1, true);
                    } else {
                        reader.getBuffer().viewMode = 1;
                        reader.fitZoom();
                    }
                }
                reader.cursor.moveTo(state.cursorX, state.cursorY);
                // The link the page was left on (the cursor was put at its middle) takes the focus again.
                reader.hitTest(state.cursorX, state.cursorY, 0, 0, 0, 0, true, false, (byte) 10, null);
                reader.setOffset(state.offsetX, state.offsetY);
                if (state.bufferX != 0 || state.bufferY != 0) {
                    reader.getBuffer().scrollTo(state.bufferX, state.bufferY, false);
                }
                reader.cursor.clipRect.setBounds(state.cursorX, state.cursorY, state.selectionWidth, state.selectionHeight);
                reader.setTopMargin(state.topMargin);
                reader.cursor.setAlignment((byte) 0);
            }
            if (state.viewMode == 1
                && state.zoom != 1) {
                reader.pageUp();
            }
            if (SettingsScreen.ready && state.focusedLink != null) {
                focusedLink = (ItemFactory) state.focusedLink;
            }
            reader.markFullDirty();
            if (dataSource != null) {
                runPendingTask(); // prev's refresh lays out a card of a deck again, not a page
            }
            scheduleTask();
            loadLayout();
        }
    }

    /**
     * Performs a menu command.
     *
     * @param command menu command.
     * @return whether the command was handled.
     */
    public final boolean handleCommand(Command2 command) {
        cancelScheduled();
        ReaderView reader = (ReaderView) view;

        // In text selection or search mode only the confirm/cancel commands apply:
        if (!ReaderView.textMode && !searchMode) {
            if (command == GO_COMMAND) {
                commandCode = 9;
                Component item = focused;
                setWaitState((byte) 10);

                if (!item.activate()) {
                    final String url = getLinkUrl(item);
                    String lowerUrl = null;

                    // Handle internal links (client: links):
                    if (url != null && (lowerUrl = url.toLowerCase()).startsWith("client:")) {
                        int anchorPos;
                        if ((anchorPos = lowerUrl.indexOf("anchor:")) != -1) {
                            try {
                                int anchorId = Integer.parseInt(lowerUrl.substring(anchorPos
                                    + "anchor:".length()).trim());

                                // Find the specified anchor within the page:
                                ItemList2 itemList = getItems();
                                Item anchor = null;
                                int i = 0;
                                for (; i < itemList.size && (anchor = (Item) itemList.get(i)).id != anchorId;
                                    anchor = null, i++) {
                                }

                                // Scroll the page accordingly:
                                if (anchor != null) {
                                    ReaderView anchorView = (ReaderView) view;
                                    final Graphics2 buffer = anchorView.getBuffer();
                                    int offset = anchor.y > 10 ? anchor.y - 10 : anchor.y;

                                    if (anchorView.getContentHeight() < anchorView
                                        .scaleToBuffer(anchorView.getViewHeight()) + offset) {
                                        offset = anchorView.getContentHeight()
                                            - anchorView.scaleToBuffer(anchorView.getViewHeight());
                                    }
                                    anchorView.setOffset(anchorView.getLeftOffset(), offset);
                                    buffer.scrollTo(buffer.getX(), -offset, true);
                                    anchorView.markFullDirty();
                                    int previousY = anchorView.cursor.posY;
                                    anchorView.cursor.moveTo(anchor.x, anchor.y);
                                    anchorView.cursor.setAlignment(
                                        previousY > anchorView.cursor.posY ? (byte) 0 : (byte) 1);
                                    repaintDisplay();
                                }
                                return true;
                            } catch (Exception exception) {
                                return true;
                            }
                        }

                        if (lowerUrl.indexOf("none:") != -1) {
                            return true;
                        }
                    }

                    if (SettingsScreen.ready
                        && focusedLink != null
                        && focusedLink.selected
                        && item instanceof TextBlock
                        && ((TextBlock) item).getText() != null
                        && ((TextBlock) item).getText().equals(new String(focusedLink.chars))) {
                        Cache.getInstance().openNext(url, this);
                    } else if (url != null) {
                        showClickHint();

                        if (lowerUrl.startsWith("click:")) {
                            if (!confirmSavePassword()) {
                                navigate(url, item.elementId);
                            }
                        } else if (!lowerUrl.startsWith("client://refresh:")
                            && !lowerUrl.startsWith("client://reload:")) {
                            if (lowerUrl.startsWith("client://coolnav:")) {
                                Utils.homeScreen.openUrl("互联网站");
                            } else if (!lowerUrl.startsWith("client://back:")
                                && !lowerUrl.startsWith("client://returnindex:")) {
                                navigateLink(url);
                            } else {
                                Cache.getInstance();
                                if (Cache.canGoBack(this)) {
                                    Cache.getInstance().goBack((Document) this);
                                } else if (lowerUrl.startsWith("client://returnindex:")
                                    && owner != null
                                    && owner instanceof BrowserPage) {
                                    Utils.navigator.returnTo((BrowserPage) owner);
                                }
                            }
                        } else {
                            reload();
                        }
                    }
                }
                return true;
            }

            if (command == SUBMIT_COMMAND) {
                commandCode = 9;
                clickCurrent();
                return true;
            }
            if (command == OPTIONS_COMMAND) {
                int index = ((Component) focused).menuIndex;
                owner.showMenu(Utils.navigator.getOptionsMenu(), index);
                hideSelectMenu();
                final BrowserPage browserPage = (BrowserPage) getScreen();
                browserPage.saveScreen();
                browserPage.addCommand(SELECT_MENU_COMMAND);
                browserPage.addCommand(CANCEL_MENU_COMMAND);
                return true;
            }
            if (command == SELECT_MENU_COMMAND) {
                handleKeyPress(-5, 8);
                ((BrowserPage) getScreen()).restoreScreen();
                return true;
            }
            if (command == CANCEL_MENU_COMMAND) {
                ((BrowserPage) getScreen()).restoreScreen();
                return true;
            }
            if (command == SELECT_COMMAND) {
                final Component item;
                if ((item = focused) instanceof TextBlock) {
                    final TextBlock textBlock = (TextBlock) item;
                    final FileUploader uploader = FileUploader.getInstance();
                    uploader.setHandler(this);
                    uploader.setSizeLimit(textBlock.flags);
                    uploader.uploadPath = textBlock.getText();
                    uploader.acceptType = textBlock.tertiaryText;
                    uploader.startUpload((Navigator) Utils.navigator);
                }
            }

            // Save image with no image focused: said so
            else if (command == MainMenu.saveImageItem && (focused == null || focused.getImageData() == null)) {
                Toast.showMessage("请先选中图片");
                return true;
            }
            // Save image menu option:
            else if (command == MainMenu.saveImageItem) {
                ((BrowserPage) getScreen()).restoreScreen();
                final SaveImageScreen saveImageScreen = new SaveImageScreen(
                    Utils.attributeTable[215]);
                final Component item = focused;
                saveImageScreen.showSaveDialog("isimage", null, true, item);
                saveImageScreen.requiredSize = item.getImageData().source.imageData.length;
                saveImageScreen.previousScreen = FormNavigator.getCurrent().getDisplayable();
                FormNavigator.setCurrent(saveImageScreen);
                return true;
            } else if (focused != null) {
                commandCode = 9;

                if (command == MainMenu.newWindowOpenItem) {
                    showClickHint();
                }

                // Let the focused item handle the command:
                focused.handleCommand(command);
            }
            return false;
        }

        if (command == CONFIRM_COMMAND) {
            handleKeyPress(-5, 8);
            BrowserPage.longPressed = false; // a command runs on the release already
        } else if (command == CANCEL_COMMAND) {
            if (searchMode) {
                exitSearchMode();
            } else {
                hideMenu();

                // Turn copy cursor off:
                reader.anchored = false;
            }
        }
        return true;
    }

    /** Loads the saved login credentials of this page. */
    protected final void loadLayout() {
        try {
            if (!SettingsScreen.isFormPasswordEnabled()) {
                return;
            }
            final byte[] content;
            if ((content = Utils.loadRecord(Utils.recordName(location))) == null) {
                return;
            }
            Utils.readInt(content, 0);

            // Skip the leading block:
            final int skipped = Utils.readInt(content, 4);
            System.arraycopy(content, 8, new byte[skipped], 0, skipped);
            int offset = skipped + 8;

            // Read the first string:
            int length = Utils.readInt(content, offset);
            offset += 4;
            byte[] field = new byte[length];
            System.arraycopy(content, offset, field, 0, length);
            offset += length;
            final String password = new String(field, "UTF-8");

            // The second string takes the rest of the record:
            length = content.length - offset;
            field = new byte[length];
            System.arraycopy(content, offset, field, 0, length);
            final String userName = new String(field, "UTF-8");
            savedCredentials = new String[]{password, userName};
        } catch (IOException exception) {
        }
    }

    /**
     * Saves the entered login data or asks the user whether to save it.
     *
     * @return whether a confirmation dialog was shown.
     */
    private boolean confirmSavePassword() {
        if (!SettingsScreen.isFormPasswordEnabled()) {
            return false;
        }

        if (nameFieldId == -1) {
            return false;
        }

        Component d = focused;
        final ItemList2 itemList2 = getItems();
        String userName = "";
        String password = "";
        boolean hasUserName = false;
        boolean hasPasswordField = false;
        for (int i = 0; i < itemList2.size; i++) {
            final Item item = (Item) itemList2.get(i);
            final int itemId = item.id;
            if (item.component != null && item.component instanceof TextInputItem) {
                if (itemId == nameFieldId) {
                    if ((userName = ((TextInputItem) item.component).getText2()).length() > 0) {
                        hasUserName = true;
                        if (hasPasswordField) {
                            break;
                        }
                    }
                } else if (itemId == passFieldId) {
                    password = ((TextInputItem) item.component).getText2();
                    hasPasswordField = true;
                    if (hasUserName) {
                        break;
                    }
                }
            }
        }
        if (!hasUserName || !hasPasswordField) {
            return false;
        }

        // Check if the entered data differs from the saved data:
        boolean credentialsChanged = false;
        final boolean hasSavedCredentials = savedCredentials != null;
        if (hasSavedCredentials) {
            if (!password.equals(savedCredentials[0])
                || !userName.equals(savedCredentials[1])) {
                credentialsChanged = true;
            }
        }

        // The current data is already saved:
        if (hasSavedCredentials && !credentialsChanged) {
            return false;
        }
        if (SettingsScreen.formPasswordMode == 1) {
            // Save without asking:
            Utils.saveCredentials(location, password, userName);
            savedCredentials = new String[]{password, userName};
            return false;
        }

        // Prompt the user for a confirmation:
        final Vector vector2;
        (vector2 = new Vector()).addElement(this);
        vector2.addElement(new Integer(d.elementId));
        vector2.addElement(password);
        vector2.addElement(userName);
        Utils.pendingDialogs.push(vector2);
        Utils.showAlert("提示",
            credentialsChanged ? "您是否替换已保存的用户密码？" : "您是否保存用户密码？", 20, true);
        return true;
    }

    /** Executes the current hyperlink, form action. */
    public final boolean clickCurrent() {
        final Component d;
        if ((d = focused) != null) {
            setWaitState((byte) 10);

            // A WML task bound to the element runs instead (activate would fire the submit again):
            if (d.getAction() != null) {
                d.getAction().execute();
                return true;
            }

            if (!confirmSavePassword()) {
                navigate("click:", d.elementId);
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the stored value.
     *
     * @param scrollY new value.
     */
    public final void setScrollY(short scrollY) {
        this.scrollY = scrollY;
    }

    /**
     * Gets the stored value (the number of picture items after a restore).
     *
     * @return stored value.
     */
    public final short getScrollY() {
        return scrollY;
    }

    /** Marks the highlighted items when a link is followed. */
    private void showClickHint() {
        if (getLinkUrl(focused) != null && view instanceof ReaderView) {
            ReaderView reader = (ReaderView) view;
            for (int i = 0; i < reader.items.size; i++) {
                final Item item;
                (item = (Item) reader.items.get(i)).flagged = true;
                reader.addDirtyRect(new ClipRect(item.x,
                    item.y, item.width, item.height));
            }
        }
    }

    /**
     * Resolves the destination URL of the specified link.
     *
     * @param link the link component.
     * @return resolved URL or <code>null</code>.
     */
    private String getLinkUrl(Component link) {
        if (imageCache != null && link != null && link.elementId != -1) {
            String url;
            synchronized (lock) {
                url = (String) imageCache.get(link.elementId);
            }

            // Ensure missing HTTP definition is inserted:
            if (url != null && !url.startsWith("http://") && !url.startsWith("https://")
                && !url.toLowerCase().startsWith("click:")
                && !url.toLowerCase().startsWith("client:")) {
                url = "http://" + url;
            }
            return url;
        }
        return null;
    }

    /**
     * Figures out the current link.
     *
     * @return the URL of the focused link.
     */
    public final String getCurrentUrl() {
        return getLinkUrl(focused);
    }

    /**
     * Performs mapped command.
     *
     * @param command menu command.
     * @param source target item.
     */
    public final void onAction(Command2 command, Component source) {
        handleCommand(command);
    }

    /**
     * Focuses the specified item.
     *
     * @param item item to focus or <code>null</code>.
     */
    public final void setFocusedItem(Component item) {
        if (item != null && item instanceof TextInputItem) {
            ((TextInputItem) item).refreshCommands();
        } else if (getScreen() != null
            && view instanceof ReaderView) {
            if (!searchMode && !ReaderView.textMode) {
                getScreen().setCommandsVisible(true);
            } else {
                owner.setCommandsVisible(false);
            }
        }
        if (focused != null) {
            focused.focused = false;
            if (focused instanceof TextInputItem) {
                ((TextInputItem) focused).resetCursorBlink();
            }
        }
        if (item != null) {
            item.focused = true;
        }
        focused = item;
        focusAttributes = Utils.attributeTable[48];
    }

    /**
     * Locates the specified text on the page, continuing after the last match.
     *
     * @param key keyword to search.
     */
    public final void findText(String key) {
        lastSearch = key;
        final int length = key.length();
        final ItemList2 runs = getLayoutItems();
        final int size = runs.size;
        final int offset = searchStart;
        final int charStart = searchOffset;
        int itemOffset = 0;
        int charIndex = charStart;
        int matchItem = 0;
        int matchChar = 0;
        int match = 0;
        int wraps = 0;
        if (size != 0) {
            do {
                int itemIndex = (offset + itemOffset) % size;
                TextRun item = (TextRun) runs.get(itemIndex);
                charIndex++;
                if (charIndex >= item.chars.length) {
                    itemOffset++;
                    charIndex = 0;
                    itemIndex = (offset + itemOffset) % size;
                    item = (TextRun) runs.get(itemIndex);
                }
                if (Character.toLowerCase(key.charAt(match)) == Character.toLowerCase(item.chars[charIndex])) {
                    if (match == 0) {
                        matchItem = itemOffset;
                        matchChar = charIndex;
                    }
                    if (++match >= length) {
                        if (view != null && view instanceof ReaderView) {
                            final ReaderView reader = (ReaderView) view;

                            // Scroll the view accordingly:
                            reader.scrollToRect(
                                item.x + (item.width - reader.getViewWidth()) / 2,
                                item.y + (item.height - reader.getViewHeight()) / 2,
                                reader.getViewWidth(), reader.getViewHeight());

                            // Select the match:
                            searchStart = reader.selFirstLine = (offset + matchItem) % size;
                            reader.selFirstChar = matchChar;
                            searchOffset = matchChar;
                            reader.selLastLine = itemIndex;
                            reader.selLastChar = charIndex + 1;
                            reader.items.clear();
                            reader.items.add(item);
                            reader.focusItem = item;

                            setFocusedItem(item.createComponent(this));
                            reader.cursor.moveTo((short) (item.x + item.width / 2),
                                item.y + item.height / 2);
                        }

                        // The search came back to the previous match:
                        if (offset == searchStart && charStart == searchOffset) {
                            Toast.showMessage("仅找到一个结果");
                        }
                        return;
                    }
                } else if (match > 0) {
                    // Restart after a partial match:
                    itemOffset = matchItem;
                    charIndex = matchChar;
                    match = 0;
                }
            } while (itemOffset < size || charIndex < charStart || ++wraps < length);
        }
        Toast.showMessage("未找到");
        exitSearchMode();
    }

    /** Enters search mode. */
    public final void showFindResult() {
        searchMode = true;
        hideSelectMenu();
        BrowserPage browserPage = (BrowserPage) getScreen();
        browserPage.saveScreen();
        CONFIRM_COMMAND.label = "下一个";
        browserPage.addCommand(CONFIRM_COMMAND);
        browserPage.addCommand(CANCEL_COMMAND);
        owner.setCommandsVisible(false);
        ReaderView.textMode = true;
    }

    /**
     * Leaves search mode and removes the search highlights.
     */
    private void exitSearchMode() {
        searchMode = false;
        final ReaderView reader = (ReaderView) view;
        ReaderView.textMode = false;
        hideSelectMenu();
        owner.setCommandsVisible(true);

        if (reader.items != null) {
            for (int i = reader.items.size - 1; i >= 0; i--) {
                if (((Item) reader.items.get(i)).kind == 0) {
                    reader.items.remove(i);
                }
            }
        }

        // Restore the menu mode:
        if (menuOpened) {
            menuOpened = false;
            BrowserPage browserPage = (BrowserPage) getScreen();
            Utils.navigator.setMenuMode(BrowserPage.MODE_NORMAL, browserPage);
        }
    }

    /** Gets the sorted list of all text items on the page. */
    public final ItemList2 getLayoutItems() {
        if (cachedItems == null) {
            final ItemList2 itemList = new ItemList2(512);
            for (int i = 0; i < items.size; i++) {
                Object object;
                if ((object = items.get(i)) instanceof TextRun) {
                    itemList.add(object);
                }
            }
            cachedItems = new ItemList2();

            if (itemList.size > 0) {
                Object[] array = itemList.toArray();
                ToStringComparator.sort(array, array.length, (TextRun) array[0]);
                cachedItems.addAll(array, 0, array.length);
            }
        }
        return cachedItems;
    }

    /**
     * Enters text selection mode for copying.
     */
    public final void showConfirmMenu() {
        final ReaderView reader = (ReaderView) view;
        ReaderView.textMode = true;
        setFocusedItem((Component) null);
        hideSelectMenu();
        BrowserPage browserPage = (BrowserPage) getScreen();
        browserPage.saveScreen();
        CONFIRM_COMMAND.label = "确认";

        browserPage.addCommand(CONFIRM_COMMAND);
        browserPage.addCommand(CANCEL_COMMAND);
        browserPage.addCommand(SELECT_HINT_COMMAND);

        reader.startSelection();
        if (reader.items.size > 0) {
            reader.markSelection();
        }
        owner.setCommandsVisible(false);

        if (Utils.hasSoftMenu) {
            menuOpened = true;
            Utils.navigator.setMenuMode(BrowserPage.MODE_SELECT, browserPage);
        }
    }

    /**
     * Leaves text selection mode.
     */
    public final void hideMenu() {
        ReaderView.textMode = false;
        hideSelectMenu();
        owner.setCommandsVisible(true);

        // Restore the menu mode:
        if (menuOpened) {
            menuOpened = false;
            BrowserPage browserPage = (BrowserPage) getScreen();
            Utils.navigator.setMenuMode(BrowserPage.MODE_NORMAL, browserPage);
        }
    }

    /** Obtains the text of all items in the visible area. */
    public final String getSelectedText() {
        ReaderView reader = (ReaderView) view;
        final short left = reader.getLeftOffset();
        final int top = reader.getTopOffset();
        final int width = reader.getViewWidth();
        final int height = reader.getViewHeight();
        final StringBuffer buffer = new StringBuffer(1024);
        final ItemList2 runs = getLayoutItems();
        for (int i = 0; i < runs.size; i++) {
            final TextRun run = (TextRun) runs.get(i);
            if (ReaderView.intersects(run.x, run.y, run.width, run.height, left, top, width, height)) {
                buffer.append(run.chars);
            }
        }
        return buffer.toString();
    }

    /** Obtains the text of the whole page. */
    public final String getAllText() {
        return joinText(getLayoutItems());
    }

    /** Obtains the text of the paragraph containing the first highlighted item. */
    public final String getParagraphText() {
        final ReaderView reader = (ReaderView) view;
        final ItemList2 highlights;
        if ((highlights = reader.items) != null && highlights.size != 0) {
            final Item first;
            if (!((first = (Item) highlights.get(0)) instanceof TextRun)) {
                return null;
            }
            reader.moveCursor(first.x, first.y);
            final int group = first.id;
            final ItemList2 runs = getLayoutItems();
            int i;
            for (i = reader.selLastLine; i >= 0 && group == ((TextRun) runs.get(i)).id; i--) {
            }
            i++;
            final ItemList2 paragraph = new ItemList2();
            for (; i < runs.size && group == ((TextRun) runs.get(i)).id; i++) {
                paragraph.add(runs.get(i));
            }
            return joinText(paragraph);
        }
        return null;
    }

    /** Concatenates the text of all text items in the list. */
    private static String joinText(ItemList2 runs) {
        final StringBuffer buffer = new StringBuffer(1024);
        for (int i = 0; i < runs.size; i++) {
            buffer.append(((TextRun) runs.get(i)).chars);
        }
        return buffer.toString();
    }

    /** Obtains the selected range based on internal item indices. */
    public final String getSelectedRange() {
        ReaderView reader = (ReaderView) view;
        ItemList2 itemList = getLayoutItems();
        final StringBuffer stringBuffer = new StringBuffer(1024);

        int startIndex = reader.selFirstLine;
        int startPos = reader.selFirstChar;
        int endIndex = reader.selLastLine;
        int endPos = reader.selLastChar;

        // Swap start and end if the selection was made backwards:
        if (endIndex < startIndex
            || (endIndex == startIndex
            && endPos < startPos)) {
            startIndex = reader.selLastLine;
            startPos = reader.selLastChar;
            endIndex = reader.selFirstLine;
            endPos = reader.selFirstChar;
        }

        for (int x = startIndex; x <= endIndex; x++) {
            char[] chars = ((TextRun) itemList.get(x)).chars;
            int start = x == startIndex ? startPos : 0;
            stringBuffer.append(chars, start, (x == endIndex ? endPos : chars.length) - start);
        }
        return stringBuffer.toString();
    }

    /** Restores the saved screen commands. */
    private void hideSelectMenu() {
        Display2 canvas = getScreen();
        if (canvas instanceof BrowserPage) {
            BrowserPage page = (BrowserPage) canvas;
            page.restoreScreen();
            page.resumeLoading(false);
        }
    }

    /**
     * Registers a picture item with the image holder of its anchor.
     *
     * @param picture picture item.
     */
    public final void layoutImage(final PictureItem picture) {
        ImageHolder holder = findAnchor(picture.id);
        if (holder == null) {
            holder = new ImageHolder(picture.id);
            anchors.add(holder);
        }
        holder.cache.add(new Integer(currentItemIndex()));
        picture.holder = holder;
    }

    /**
     * Finds the image holder with the specified ID.
     *
     * @param anchorIndex ID to find.
     * @return the image holder or <code>null</code> if not found.
     */
    public final ImageHolder findAnchor(final int anchorIndex) {
        ImageHolder holder;
        for (int i = anchors.size - 1; i >= 0; i--) {
            if ((holder = (ImageHolder) anchors.get(i)).cacheId == anchorIndex) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Resets the page and frees up all temporary resources.
     */
    public final void resetAll() {
        try {
            setConnection((PageLoader2) null);
        } catch (Exception e) {
        }
        cancelScheduled();
        resetLayout();
        clearItems();
        clearRefresh();
        anchors.clear();
        tiles.clear();
        if (imageCache != null) {
            imageCache.clear();
            imageCache = null;
        }
        formFields.clear();
        currentFrame = null;
        pageVars.clear();
        pageState.clear();
        super.resetAll();
    }

    /** Returns the focused item. */
    public final Component getFocusedItem() {
        return focused;
    }

    /**
     * Marks the "next" link as active or inactive and repaints it.
     */
    public final void setLinkFocus(boolean flag) {
        if (focusedLink != null) {
            focusedLink.selected = flag;
            ((ReaderView) view).addDirtyRect(new ClipRect(focusedLink.x,
                focusedLink.y, focusedLink.width, ((Item) focusedLink).height));
        }
    }

    /**
     * Sets the object indicating the loading progress.
     *
     * @param indicator progress object.
     */
    public final void setTask(LoadTask indicator) {
        loadingIndicator = indicator;
    }

    /**
     * The load was cancelled: the running request of the page is stopped. The page lock is not
     * taken here, because the task calls this while holding its own monitor.
     */
    public final void cancelLoad() {
        loading = false;
        final PageLoader2 request = connection;
        if (request != null) {
            request.cancel();
        }
    }

    /** The load failed and was given up: nothing more arrives for this page. */
    public final void abortLoad() {
        loading = false;
    }

    /** Obtains the progress object used to indicate the loading process. */
    public final LoadTask getLoadingIndicator() {
        return loadingIndicator;
    }

    /**
     * Sets the font to be used for rendering text.
     *
     * @param font font.
     */
    public final void setFont(Font font) {
        this.font = font;
    }

    /**
     * Obtains the current font in use.
     *
     * @return font used by renderer.
     */
    public final Font getFont() {
        return font;
    }

    /** Gets the number of layout items stored in the browser page. */
    public final int getItemCount() {
        return super.getItemCount();
    }

    /**
     * Remembers a link that leads to the next page or chapter.
     *
     * @param newLink candidate link.
     */
    public final void handleFocusLink(ItemFactory newLink) {
        if (SettingsScreen.ready) {
            if (forceLinks
                || pageLanguage != null
                && (pageLanguage.equals("1")
                || pageLanguage.equals("2"))) {
                final String ss = new String(newLink.chars).trim();
                if (ss.equals("下页")
                    || ss.equals("下一页")) {
                    focusedLink = newLink;
                    navState = LINK_NEXT_PAGE;
                }

                else if (ss.equals("下章")
                    || ss.equals("下一章")) {
                    if (navState < LINK_NEXT_PAGE) {
                        focusedLink = newLink;
                        navState = LINK_NEXT_CHAPTER;
                    }
                }

                else if (ss.length() == 3
                    && ss.startsWith("下一")) {
                    if (navState < LINK_NEXT_CHAPTER) {
                        focusedLink = newLink;
                        navState = 1;
                    }
                }
            }
        }
    }

    /**
     * Resumes a reused loader or starts a new one.
     */
    private static void finishRequest(PageLoader2 request) {
        if (request.retryRequested) {
            request.waitRequested = false;
            synchronized (request.waitLock) {
                request.waitLock.notifyAll();
            }
            return;
        }

        request.start();
    }

    /**
     * If applicable, switches to another frame of the current page.
     *
     * @param s URL to navigate to.
     * @return whether the action has been performed.
     */
    private boolean navigateFragment(String s) {
        final int index = s.indexOf('#');
        String base = s;
        if (index != -1) {
            base = s.substring(0, index);
        }
        if (index == 0 || base.equals(location)) {
            String anchorName;
            if ((anchorName = pendingNavUrl) == null) {
                anchorName = index == -1 ? s : s.substring(index + 1);
            }
            BookmarkData bookmarkData;
            if ((bookmarkData = (BookmarkData) formFields.get(anchorName)) != null
                && bookmarkData != currentFrame) {
                if (index == 0) {
                    s = location + s;
                }

                savePosition();
                resetFrame();

                // Use the content of the frame:
                final ItemList2 itemList = getItems();
                final ItemList2 tileList = getTiles();
                itemList.clear();
                itemList.addAll(bookmarkData.items);
                tileList.clear();
                tileList.addAll(bookmarkData.tiles);
                pageHeight = bookmarkData.height;
                pageWidth = bookmarkData.width;
                title = bookmarkData.title;
                Utils.updateTabTitle(Utils.navigator.tabIndexOf(owner), owner,
                    bookmarkData.title, owner.isFullScreen());
                // with several windows the caption is in the bar of window tabs (updateTabTitle)
                if (!owner.showsWindowTabs()) {
                    owner.setTitle2(bookmarkData.title);
                }
                currentFrame = bookmarkData;
                currentBookmark = anchorName;
                handleBack(s);
                relayoutAll();
                ((ReaderView) view).markFullDirty();
                Cache.getInstance().addEntry(this, s, title);
                Cache.getInstance();
                Cache.storeMode(this, (byte) 1);
                setWaitState((byte) 10);
                runPendingTask();
                scheduleTask();
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the layout state of the current frame.
     */
    public final void resetFrame() {
        loading = false;
        resetLayout();
        clearItems();
        tiles.clear();
        generation++;
        if (generation >= 127) {
            generation = 0;
        }
        if (view != null) {
            ((ReaderView) view).resetView();
        }
        cachedItems = null;
        focusedLink = null;
        navState = 1;
        System.gc();
    }

    /**
     * Loads the specified URL.
     *
     * @param url URL to load.
     */
    public final void loadUrlNoHistory(String url) {
        loadUrl(url, null, true, false);
    }

    /**
     * Determines the URL of the current request, falling back to the page URL.
     *
     * @return the request URL.
     */
    private String effectiveUrl() {
        String url = null;
        if (requestUrl != null) {
            url = requestUrl.toLowerCase();
        }
        if (url == null
            || url.startsWith("client")
            || url.startsWith("click")) {
            url = pageUrl;
        }
        return url;
    }

    /**
     * Loads a linked URL.
     *
     * @param url to load.
     * @param data request data (can be <code>null</code>).
     * @param useHistory selects the request kind.
     * @param setRefererUrl whether to pass the current URL to the loader (skips frame switching).
     */
    public final void loadUrl(String url, byte[] data,
        boolean useHistory, boolean setRefererUrl) {
        if (!setRefererUrl && navigateFragment(url)) {
            return;
        }

        String referer = effectiveUrl();
        startRequest(resolveUrlWithFragment(url, true), null, data, -1, useHistory ? 3 : 4, pageUrl, false);
        if (setRefererUrl) {
            loader.setBaseUrl(referer);
        }
        finishRequest(loader);
    }

    /**
     * Stores cookie in an internal lookup table.
     *
     * @param key name of the cookie.
     * @param val value of the cookie.
     */
    public final void addCookie(final String key, final String val) {
        try {
            final Cookie newCookie = new Cookie(key, val);
            final int i = cookies.indexOf(newCookie);
            final Date date = newCookie.getExpires();
            if (i >= 0) {
                cookies.removeElementAt(i);
            }
            if (date == null || System.currentTimeMillis() < date.getTime()) {
                cookies.addElement(newCookie);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Retrieves the cookie header of matching non-secure cookies.
     *
     * @param host server to retrieve cookies for.
     * @param path cookie storage path.
     * @return the cookie header for the specified host and path.
     */
    public final String getCookieHeader(String host, String path) {
        if (host == null) {
            return null;
        }

        if (path == null) {
            path = "/";
        }
        String result = "";
        for (int i = 0; i < cookies.size(); i++) {
            final Cookie cookie = (Cookie) cookies.elementAt(i);
            if (cookie.matches(host, path) && !cookie.isSecure()) {
                result = result + cookie.toString() + "; ";
            }
        }
        return result;
    }

    /**
     * Retrieves the cookie header for the specified connection.
     *
     * @param connection client request.
     * @param path to use or <code>null</code>.
     * @return the cookie header, or an empty string if the host is unknown.
     */
    public final String getCookieFor(HttpConnection connection, String path) {
        String host = "";
        if (connection != null
            && (host = connection.getHost()) == null) {
            return "";
        }

        if (path == null) {
            path = "/";
        }
        boolean secureCookie = connection instanceof HttpsConnection;
        String result = "";
        for (int i = 0; i < cookies.size(); i++) {
            final Cookie cookie = (Cookie) cookies.elementAt(i);
            if (cookie.matches(host, path)) {
                // Only send secure cookies over secure connections:
                if (!secureCookie && cookie.isSecure()) {
                    continue;
                }
                result = result + cookie.toString() + "; ";
            }
        }
        return result;
    }

    /**
     * Resolves the specified URL relative to current URL.
     *
     * @param url the URI to resolve.
     * @return the resolved (absolute) URL.
     */
    public final String resolveUrl(String url) {
        return resolveUrlWithFragment(url, true);
    }

    /**
     * Resolves the specified URL relative to current URL.
     *
     * @param url the URI to resolve.
     * @param trimAnchor whether to remember the anchor for the next navigation.
     * @return the resolved (absolute) URL.
     */
    public final String resolveUrlWithFragment(String url,
        boolean trimAnchor) {
        url = url.trim();

        if (isFormMode()) {
            return url;
        }

        // A scheme-relative address names another host, reached by the current scheme:
        if (url.startsWith("//")) {
            url = location.substring(0, location.indexOf(':') + 1) + url;
        }

        // Check if this is an anchor address:
        int index = (url = Utils.normalizeUrl(url)).indexOf('#');
        if (index != -1) {
            if (trimAnchor) {
                pendingNavUrl = url.substring(index + 1);
            }
            final String s = effectiveUrl();

            if (s == null) {
                return url;
            }

            if (url.startsWith("http://")
                || url.startsWith("https://")) {
                return url;
            }

            if (url.startsWith("/")) {
                return baseHost
                    + url.substring(1);
            }

            // Strip off the anchor from the current address (if any):
            if (index == 0) {
                if ((index = s.indexOf('#')) != -1) {
                    return s.substring(0, index);
                }
                return s;
            }
        }

        if (url.startsWith("http://")
            || url.startsWith("https://")) {
            return url;
        }

        // Absolute path on the current host:
        if (url.startsWith("/") || url.startsWith("\\")) {
            String newUrl = url.substring(1);
            return baseHost + newUrl;
        }

        // Relative query:
        if (url.startsWith("?")) {
            final int i = location.indexOf("?");
            return (i == -1 ? location
                : location.substring(0, i))
                + url;
        }

        // Relative path based on the current directory:
        if (basePath != null) {
            String directory = basePath;
            if (directory.endsWith("/")) {
                directory = directory.substring(0, directory.length() - 1);
            }

            while (url.startsWith("..")
                && url.length() > 2) {
                url = url.substring(3);

                // Strip off last path fragment:
                int i;
                for (i = directory.length() - 1; i >= 0 && directory.charAt(i) != '/' && directory.charAt(i) != '\\'; i--) {
                }
                directory = directory.substring(0, i);
            }
            return directory + "/" + url;
        }
        return url;
    }

    /**
     * Records the base host and directory of the specified URL.
     *
     * @param parsedUrl URL to use for resolving relative URLs.
     */
    public final void setBaseUrl(String parsedUrl) {
        baseHost = Utils.hostOf(parsedUrl);
        String q;
        int n;
        if ((n = parsedUrl.indexOf('?')) != -1) {
            q = parsedUrl.substring(0, n);
        } else {
            q = parsedUrl;
        }
        basePath = Utils.directoryOf(q);
    }

    /**
     * Adds an item to the page.
     *
     * @param item item added to this container.
     */
    public final void addItem(Item item) {
        super.addItem(item);
        if (!isSecureMode()) {
            return;
        }
    }

    /**
     * Sets a new task to be executed.
     *
     * @param task task to be executed.
     */
    public final void setPendingTask(RequestNode task) {
        pendingTask = task;
    }

    /**
     * Sets the task type to run for the current frame.
     *
     * @param linkMode task type.
     */
    public final void setWaitState(byte linkMode) {
        skipReset = true;
        this.linkMode = linkMode;
        cardRefresh = false;
    }

    /** Executes the pending task once. */
    public final void runPendingTask() {
        if (pendingTask != null && linkMode != 2) {
            final RequestNode executor = pendingTask;
            pendingTask = null;
            executor.execute();
        }
    }

    /** Runs the frame task and schedules the timed task. */
    public final void scheduleTask() {
        cancelScheduled(); // the timer of the card left (also by back or forward) ends with it
        if (currentFrame != null && currentFrame.tasks != null) {
            RequestNode task;
            if ((task = getFrameTask(linkMode)) != null) {
                task.execute();
            }
            RequestNode timed;
            if ((timed = getFrameTask((byte) 12)) != null) {
                cancelScheduled();
                final int timeout;
                if ((timeout = timed.getTimeout()) >= 0) {
                    scheduledTask = timed;
                    timer = new Timer();
                    timer.schedule(new TickTask(this, 0), timeout);
                }
            }
        }
    }

    /** Cancels the scheduled task. */
    private void cancelScheduled() {
        scheduledTask = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Stores a page variable.
     *
     * @param key variable name.
     * @param value variable value.
     */
    public final void putPageVar(String key, String value) {
        if (key != null && key.length() > 0) {
            pageVars.put(key, value == null ? "" : value);
        }
    }

    /**
     * Looks up the first variable referenced in the expression.
     *
     * @param expr expression to look up.
     * @return the variable value or <code>null</code> if not found.
     */
    public final String lookupVar(String expr) {
        if (expr != null) {
            expr.length();
            int lastIndex;
            if ((lastIndex = expr.indexOf("$")) != -1) {
                int beginIndex;
                if ((beginIndex = expr.indexOf("(", lastIndex + 1)) != -1) {
                    int endIndex;
                    if ((endIndex = expr.indexOf(")", beginIndex + 1)) != -1) {
                        expr = expr.substring(beginIndex + 1, endIndex);
                    } else {
                        expr = expr.substring(beginIndex + 1);
                    }
                } else {
                    int endIndex;
                    if ((endIndex = expr.indexOf("&", lastIndex + 1)) != -1) {
                        expr = expr.substring(lastIndex + 1, endIndex);
                    } else {
                        expr = expr.substring(lastIndex + 1);
                    }
                }
            }
            int colon;
            if ((colon = expr.indexOf(":")) != -1) {
                expr = expr.substring(0, colon);
            }
            return (String) pageVars.get(expr);
        }
        return null;
    }

    /**
     * Expands the WML variables in a URL expression. WML variables
     * can be specified using the $(var) or the $var syntax.
     *
     * @param expr to expand.
     * @return the expanded expression.
     */
    public final String expandVars(String expr) {
        final StringBuffer temp = new StringBuffer();
        int index = 0;
        while (index != -1) {
            temp.delete(0, temp.length());
            int end;
            if ((index = expr.indexOf("$(")) != -1) {
                temp.append(expr.substring(0, index));
                end = expr.indexOf(")", index);
            } else {
                if ((index = expr.indexOf('$')) == -1) {
                    return expr;
                }
                temp.append(expr.substring(0, index));
                if ((end = expr.indexOf("&", index)) != -1) {
                    --end;
                }
            }
            final String value = lookupVar(expr);
            temp.append(value == null ? "" : expr.startsWith("http") ? Utils.urlEncode(value) : value);
            if (end != -1) {
                temp.append(expr.substring(end + 1));
            }
            expr = temp.toString();
        }
        return expr;
    }

    /** Clears all page variables. */
    public final void clearPageVars() {
        pageVars.clear();
    }

    /**
     * Associates the specified task with a frame.
     *
     * @param frame entry to associate task with.
     * @param task task to execute.
     */
    public final void putFrameTask(final BookmarkData frame,
        RequestNode task) {
        if (frame != null && task != null) {
            task.host = this;
            frame.tasks.put(String.valueOf(task.type), task);
        }
    }

    /**
     * Returns the timed task of the specified frame.
     *
     * @param frame entry.
     * @return associated task.
     */
    public static RequestNode getTask(final BookmarkData frame) {
        if (frame != null) {
            return (RequestNode) frame.tasks.get(String.valueOf(12));
        }
        return null;
    }

    /**
     * Returns the task of the currently selected frame.
     *
     * @param taskType task type.
     * @return associated task.
     */
    private RequestNode getFrameTask(final byte taskType) {
        if (currentFrame != null) {
            return (RequestNode) currentFrame.tasks.get(String.valueOf(taskType));
        }
        return null;
    }

    /**
     * Adds the specified frame to the frame list.
     *
     * @param frame entry.
     */
    public final void addFrame(final BookmarkData frame) {
        // If first entry or directly referenced, use as current frame:
        String url;
        if ((url = loader.getOriginalUrl()) != null) {
            if (url.equals(frame.name)) {
                setCurrentFrame(frame);
            }
        } else if (formFields.isEmpty()) {
            setCurrentFrame(frame);
        }
        formFields.put(frame.name, frame);
    }

    /**
     * Sets the current frame.
     *
     * @param frame to set as active.
     */
    private void setCurrentFrame(final BookmarkData frame) {
        currentFrame = frame;
        currentBookmark = frame.name;
    }

    /** Returns the currently selected frame. */
    public final BookmarkData getCurrentFrame() {
        return currentFrame;
    }

    /** Clears all frames. */
    public final void clearFrames() {
        formFields.clear();
    }

    /**
     * The timer has triggered.
     *
     * @param delay unused.
     */
    public final void onTimerTick(int delay) {
        final RequestNode task = scheduledTask;
        cancelScheduled();
        if (task != null) {
            task.execute();
        }
    }

    /** Lays out the lines containing images again. */
    public final void relayoutAll() {
        if (currentFrame == null) {
            return;
        }

        final ItemList2 itemList = new ItemList2();
        itemList.addAll(getItems());
        final ItemList2 itemList2 = new ItemList2();
        lineShift = 0;
        final int count = itemList.size;
        int lastItemNumber = 0;
        int[] breakIndices = new int[2];
        int layoutOffset = 0;
        for (int i = 0; i < count; i += breakIndices[1] - breakIndices[0] + 1) {
            final Item firstItem = (Item) itemList.get(i);
            breakIndices[0] = 0;
            breakIndices[1] = 0;
            final int[] imageIndices = collectImages(itemList, i,
                firstItem.block, breakIndices);

            // Shift the line by the offset caused by earlier lines:
            if (layoutOffset != 0) {
                for (int i2 = breakIndices[0]; i2 <= breakIndices[1]; i2++) {
                    final Item item = (Item) itemList.get(i2);
                    item.y = item.y + layoutOffset;
                    item.line += lineShift;
                }
            }
            if (imageIndices != null) {
                int height = lineBottom(itemList, breakIndices[0], breakIndices[1]);
                if (imageIndices.length == 1) {
                    placeImage(itemList, itemList2, breakIndices, imageIndices[0]);
                } else {
                    final ItemList2 itemList3 = new ItemList2();
                    final ItemList2 itemList4 = new ItemList2();

                    // Place the images one after another:
                    final int[] breakIndices2 = new int[2];
                    itemList3.addAll(itemList.items, breakIndices[0], breakIndices[1] - breakIndices[0] + 1);
                    for (int[] imageIndices2 = collectImages(itemList3, 0, firstItem.block, breakIndices2);
                        imageIndices2 != null;
                        imageIndices2 = collectImages(itemList3, 0, firstItem.block, breakIndices2)) {
                        if (itemList4.size > 0) {
                            itemList4.clear();
                        }
                        placeImage(itemList3, itemList4, breakIndices2, imageIndices2[0]);
                        itemList3.clear();
                        itemList3.addAll(itemList4);
                    }

                    itemList2.addAll(itemList4);
                }
                layoutOffset += lineBottom(itemList2, lastItemNumber, itemList2.size - 1) - height;
            } else {
                itemList2.addAll(itemList.items, breakIndices[0], breakIndices[1] - breakIndices[0] + 1);
            }

            // Align the new lines horizontally:
            final int endItem = itemList2.size - 1;
            int index = lastItemNumber;
            final int length = itemList2.size;
            final int alignment;
            if (length != 0 && (alignment = ((Item) itemList2.get(index)).align) != 4) {
                int nextItem;
                for (; index < length && index <= endItem; index = nextItem) {
                    final Item first = (Item) itemList2.get(index);
                    Item previous = first;
                    int addPadding = 0;
                    nextItem = index + 1;
                    int sum = first.width;
                    Item last;
                    for (; nextItem < length
                        && (last = (Item) itemList2.get(nextItem)).line == first.line; nextItem++) {
                        if (!(last instanceof ActionElement)) {
                            sum += last.width;
                        }
                        if (previous instanceof ItemFactory
                            && last instanceof ItemFactory) {
                            sum += 5;
                        }
                        previous = last;
                    }
                    final int rightMargin = pageWidth;
                    if (alignment == 8) {
                        addPadding = rightMargin - 6 - previous.x - previous.width;
                    } else if (alignment == 1) {
                        addPadding = (rightMargin - 5 - 6 - sum >> 1) - first.x;
                    }

                    for (; index < nextItem && index < length; index++) {
                        final Item item = (Item) itemList2.get(index);
                        item.x = (short) (item.x + addPadding);
                    }
                }
            }
            lastItemNumber = itemList2.size;
        }
        pageHeight += layoutOffset;

        clearItems();
        getTiles().clear();
        for (int i = 0; i < itemList2.size; i++) {
            addItem((Item) itemList2.get(i));
        }

        repaintDisplay();

        // Update the item indices of the image holders:
        final int itemCount = super.getItemCount();
        final int imageCount = anchors.size;
        for (int i = 0; i < imageCount; i++) {
            final ImageHolder holder = (ImageHolder) anchors.get(i);
            holder.cache.clear();

            for (int i3 = 0; i3 < itemCount; i3++) {
                Object object;
                if ((object = items.get(i3)) instanceof PictureItem
                    && ((PictureItem) object).holder == holder) {
                    holder.cache.add(new Integer(i3));
                }
            }
        }

        // Update the frame with the new layout:
        currentFrame.setContent(getTiles(), getItems());
        currentFrame.height = pageHeight;
    }

    /**
     * Collects the images of a single block that are not yet laid out.
     *
     * @param rows items.
     * @param index first item of the block.
     * @param block block number.
     * @param indices receives the first and last item of the block.
     * @return image indices or <code>null</code>.
     */
    private static int[] collectImages(ItemList2 rows, int index, int block,
        int[] indices) {
        final Vector vector = new Vector();
        indices[0] = index;
        int i = index;
        final int count = rows.size;
        Item item;
        for (; i < count && (item = (Item) rows.get(i)).block == block; i++) {
            PictureItem picture;
            if (item instanceof PictureItem
                && (picture = (PictureItem) item).holder.getImage() != null
                && !picture.laidOut) {
                vector.addElement(new Integer(i));
            }
        }
        indices[1] = i - 1;
        final int size;
        if ((size = vector.size()) > 0) {
            final int[] array = new int[size];
            for (int j = 0; j < size; j++) {
                array[j] = ((Integer) vector.elementAt(j)).intValue();
            }
            return array;
        }
        return null;
    }

    /**
     * Performs the layout of a block around the specified image.
     *
     * @param source original items.
     * @param rows target list.
     * @param range first and last item of the block.
     * @param imageIndex image entry.
     */
    private void placeImage(ItemList2 source, ItemList2 rows,
        int[] range, int imageIndex) {
        final PictureItem picture = (PictureItem) source.get(imageIndex);
        final Image image;
        if ((image = picture.holder.getImage()) == null) {
            return;
        }
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        // Scale down images wider than the page:
        final int n = pageWidth - 5 - 6;
        if (imageWidth > pageWidth) {
            imageHeight = imageHeight * n / imageWidth;
            imageWidth = n;
            picture.fixedWidth = true;
            picture.specifiedWidth = imageWidth;
            picture.width = (short) n;
            ((Item) picture).height = (short) imageHeight;
        }

        final int fontHeight = font.getHeight();
        final int firstNew = rows.size;

        if (!picture.fixedHeight && !picture.fixedWidth) {
            picture.width = (short) imageWidth;
            ((Item) picture).height = (short) imageHeight;
        } else if (picture.fixedHeight && !picture.fixedWidth) {
            ((Item) picture).height = (short) picture.specifiedHeight;
            picture.fixedWidth = true;
            picture.width = (short) (imageWidth * ((Item) picture).height / imageHeight);
        } else if (picture.fixedWidth && !picture.fixedHeight) {
            picture.width = (short) picture.specifiedWidth;
            picture.fixedHeight = true;
            ((Item) picture).height = (short) (imageHeight * picture.width / imageWidth);
        } else if (picture.fixedHeight && picture.fixedWidth) {
            picture.width = (short) picture.specifiedWidth;
            ((Item) picture).height = (short) picture.specifiedHeight;
        }

        lineNumber = ((Item) source.get(range[0])).line;
        final int lastLine = ((Item) source.get(range[1])).line;
        maxLineHeight = fontHeight;
        layoutX = 5;
        layoutY = minYFrom(source, range[0], range[1]);
        final int rightMargin = pageWidth - 5 - 6;

        // Position the items up to the image:
        int index3;
        for (index3 = range[0]; index3 <= imageIndex; index3++) {
            final Item item = (Item) source.get(index3);
            if (item instanceof ActionElement) {
                copyPictureBounds((ActionElement) item, rows);
            } else {
                lineFeedIfNeeded(item.width);
                item.x = (short) layoutX;
                if (item.line == picture.line) {
                    item.y = layoutY;
                }
                item.line = lineNumber;
                layoutX += item.width;
                if (maxLineHeight < item.height) {
                    maxLineHeight = item.height;
                }
            }
            rows.add(item);
        }

        // Position the items after the image, wrapping text again:
        final int block = picture.block;
        for (; index3 <= range[1]; index3++) {
            final Item item = (Item) source.get(index3);
            if (!(item instanceof ItemFactory) && !(item instanceof TextRun)) {
                if (item instanceof ActionElement) {
                    copyPictureBounds((ActionElement) item, rows);
                    rows.add(item);
                } else {
                    lineFeedIfNeeded(item.width);
                    item.x = (short) layoutX;
                    item.y = layoutY;
                    item.line = lineNumber;
                    rows.add(item);
                    layoutX += item.width;
                    if (maxLineHeight < item.height) {
                        maxLineHeight = item.height;
                    }
                }
            } else {
                // Join the text of all runs of the same group:
                final boolean flag = item instanceof ItemFactory;
                int next = index3 + 1;
                final StringBuffer text = new StringBuffer(new String(((TextRun) item).chars));
                Item following;
                while (next <= range[1] && (following = (Item) source.get(next)).id == item.id) {
                    text.append(new String(((TextRun) following).chars));
                    next++;
                    index3++;
                }
                final Font runFont = ((TextRun) item).font;
                lineFeedIfNeeded(runFont.charWidth('字'));
                final String[] wrap = Utils.wrapText(text.toString(), runFont,
                    availableWidth(), rightMargin);
                final int lines = wrap.length;
                for (int k = 0; k < lines; k++) {
                    if (k > 0) {
                        newLine();
                    }

                    // Space between adjacent links:
                    if (flag && rows.get(rows.size - 1) instanceof ItemFactory) {
                        layoutX += 5;
                    }
                    final int currentWidth = runFont.stringWidth(wrap[k]);
                    final TextRun run = flag ? new ItemFactory() : new TextRun();
                    run.chars = wrap[k].toCharArray();
                    run.id = item.id;
                    run.x = (short) layoutX;
                    run.y = layoutY;
                    run.width = (short) currentWidth;
                    run.height = (short) runFont.getHeight();
                    run.setStyle(item.style);
                    run.kind = (byte) (flag ? 1 : 0);
                    run.font = runFont;
                    run.setColor(item.color);
                    run.block = block;
                    run.line = lineNumber;
                    rows.add(run);
                    layoutX += currentWidth;
                    if (maxLineHeight < runFont.getHeight()) {
                        maxLineHeight = runFont.getHeight();
                    }
                }
            }
        }

        lineShift += lineNumber - lastLine;

        int maxBottom = maxBottomFrom(rows, picture, firstNew);

        if (image.getHeight() < maxBottom) {
            picture.valign = 1;
        }

        // Align the items on the image line vertically:
        if (picture.valign != 2) {
            final int imageLine = picture.line;
            int minTop = -1;
            for (int i = firstNew; i < rows.size; i++) {
                final Item item = (Item) rows.get(i);
                if (item.line >= imageLine) {
                    if (minTop == -1) {
                        minTop = minYFrom(rows, i, rows.size - 1);
                    }
                    if (item.line > imageLine) {
                        break;
                    }

                    int space = maxBottom - item.height;
                    if (picture.valign == 1) {
                        item.y = minTop + (space >> 1);
                    } else if (picture.valign == 0) {
                        if (item == picture && picture.kind == 2
                            || item instanceof ActionElement) {
                            space--;
                        }
                        item.y = minTop + space;
                    }
                }
            }
        }
        picture.laidOut = true;
    }

    /** Gives an item the bounds of the picture it belongs to, if that picture was placed last. */
    private static void copyPictureBounds(ActionElement item, ItemList2 rows) {
        Object object;
        if ((object = rows.get(rows.size - 1)) instanceof PictureItem) {
            final PictureItem lastPicture = (PictureItem) object;
            if (item.pictureId == lastPicture.id) {
                item.width = lastPicture.width;
                item.height = ((Item) lastPicture).height;
                item.x = lastPicture.x;
                item.y = lastPicture.y;
                item.line = lastPicture.line;
            }
        }
    }

    /** Starts a new layout line. */
    private void newLine() {
        layoutX = 5;
        layoutY += maxLineHeight + WmlRenderer.gapSize;
        maxLineHeight = 0;
        ++lineNumber;
    }

    /** Starts a new line if the width does not fit into the current line. */
    private void lineFeedIfNeeded(int width) {
        if (availableWidth() < width) {
            newLine();
        }
    }

    /** Returns the remaining width of the current line. */
    private int availableWidth() {
        return pageWidth - layoutX - 6;
    }

    /**
     * Returns the lowest bottom edge of the line of the end item.
     *
     * @param layout items to use.
     * @param startIndex first index to consider.
     * @param endIndex last index.
     * @return bottom position or 0 for an empty list.
     */
    private static int lineBottom(ItemList2 layout,
        int startIndex, int endIndex) {
        if (layout != null && layout.size != 0) {
            final Item last = (Item) layout.get(endIndex);
            int height = last.y + last.height;
            final int line = last.line;
            Item item;
            for (int i = endIndex - 1; i >= 0 && i >= startIndex
                && (item = (Item) layout.get(i)).line == line; i--) {
                final int bottom = item.y + item.height;
                if (height < bottom) {
                    height = bottom;
                }
            }
            return height;
        }
        return 0;
    }

    /**
     * Returns the highest top edge of the line of the start item.
     *
     * @param layout items to use.
     * @param startIndex start index.
     * @param endIndex last index to consider.
     * @return top position or 0 for an empty list.
     */
    private static int minYFrom(ItemList2 layout, int startIndex,
        int endIndex) {
        if (layout != null && layout.size != 0) {
            final Item item = (Item) layout.get(startIndex);
            int vTop = item.y;
            final int line = item.line;
            final int count = layout.size;
            Item other;
            for (int i = startIndex + 1; i <= endIndex && i < count
                && (other = (Item) layout.get(i)).line == line; i++) {
                if (vTop > other.y) {
                    vTop = other.y;
                }
            }
            return vTop;
        }
        return 0;
    }

    /** Returns the largest item height on the picture's line. */
    private static int maxBottomFrom(ItemList2 layout,
        PictureItem picture, int start) {
        short height = ((Item) picture).height;
        final int line = picture.line;
        final int count = layout.size;
        for (int i = start; i < count; i++) {
            final Item item = (Item) layout.get(i);
            final int itemLine;
            if ((itemLine = item.line) >= line) {
                if (itemLine > line) {
                    return height;
                }
                if (height < item.height) {
                    height = item.height;
                }
            }
        }
        return height;
    }

    private boolean isFormMode() {
        if (contentMode == 2) {
            return true;
        }
        return false;
    }

    /**
     * Determines whether the page runs in secure mode.
     *
     * @return whether the content mode is 1 or 2.
     */
    public final boolean isSecureMode() {
        if (contentMode != 1 && contentMode != 2) {
            return false;
        }
        return true;
    }

    /**
     * Sets the content mode for this page.
     *
     * @param contentMode content mode to be assigned to the page.
     */
    public final void setContentMode(byte contentMode) {
        this.contentMode = contentMode;
    }

    /**
     * Returns the content mode assigned to this page.
     *
     * @return content mode assigned to the page.
     */
    public final byte getContentMode() {
        return contentMode;
    }

    /**
     * Stores the frames of this page in the cache.
     */
    public final void refreshFromCache() {
        if (loader instanceof PageLoader2 && loader.isRunning()
            || currentBookmark == null || location == null) {
            return;
        }

        final String currentUrl = Utils.resolveUrl(location, currentBookmark);
        final BrowserPage2 cachePage = parentPage != null ? parentPage : this;

        // Update an existing cache entry:
        Cache.getInstance();
        final Object cacheEntry = Cache.lookup((Object) currentUrl, (Document) cachePage);
        if (cacheEntry != null && cacheEntry instanceof MenuItem) {
            final MenuItem navigationEntry = (MenuItem) cacheEntry;
            if (imageCache != null) {
                navigationEntry.items.clear();
                navigationEntry.tiles.clear();
                navigationEntry.items.addAll(currentFrame.items);
                navigationEntry.tiles.addAll(currentFrame.tiles);
                navigationEntry.dataSource.setMap(imageCache);
                navigationEntry.focusedLink = focusedLink;
            }
            return;
        }

        // Build a new cache entry with all frames:
        final ValueTable dataSource;
        (dataSource = new ValueTable()).name = initialBookmark;

        final Hashtable frames = formFields;
        final Enumeration enumeration = frames.keys();
        while (enumeration.hasMoreElements()) {
            final BookmarkData bookmarkData;
            if ((bookmarkData = (BookmarkData) frames.get(enumeration.nextElement())) != null) {
                final ItemList2 itemList = new ItemList2();
                if (bookmarkData.items != null) {
                    itemList.addAll(bookmarkData.items);
                }
                final ItemList2 tileList = new ItemList2();
                if (bookmarkData.tiles != null) {
                    tileList.addAll(bookmarkData.tiles);
                }
                final String frameUrl = Utils.resolveUrl(location, bookmarkData.name);
                final MenuItem navigationEntry2 = new MenuItem(bookmarkData.title,
                    itemList, tileList, null, frameUrl, bookmarkData.width,
                    bookmarkData.height, focusedLink);

                final ItemList2 points = bookmarkData.points;
                if (navigationEntry2.points == null) {
                    navigationEntry2.points = new ItemList2();
                } else {
                    points.clear();
                }
                navigationEntry2.points.addAll(points);

                final Hashtable tasks = bookmarkData.tasks;
                if (navigationEntry2.tasks == null) {
                    navigationEntry2.tasks = new Hashtable();
                } else {
                    navigationEntry2.tasks.clear();
                }
                final Enumeration enumeration2 = tasks.keys();
                while (enumeration2.hasMoreElements()) {
                    final Object key = enumeration2.nextElement();
                    navigationEntry2.tasks.put(key, tasks.get(key));
                }
                navigationEntry2.bookmark = bookmarkData.name;
                navigationEntry2.dataSource = dataSource;
                navigationEntry2.setAnchors(anchors);
                dataSource.table.put(bookmarkData.name, navigationEntry2);
            }
        }

        if (imageCache == null) {
            return;
        }
        dataSource.setMap(imageCache);

        // Add the data source to the browser cache:
        final String url = cachePage.toString() + location;
        Cache.getInstance().put(url, dataSource);
    }

    /**
     * Opens a child window displaying the specified URL.
     *
     * @param url URL to handle.
     */
    public final void openSubPage(String url) {
        // Close any existing child window:
        if (subPage != null) {
            Utils.closePage(subPage);
        }
        BrowserPage2 subWindow = new BrowserPage2();
        subWindow.subWindow = true;
        subWindow.parentPage = this;
        subWindow.owner = owner;
        subWindow.baseHost = baseHost;
        subPage = subWindow;
        subWindow.navigateLink(url);
    }

    /**
     * Pause or resume the view.
     *
     * @param screenSuspended <code>true</code> if the screen is suspended.
     */
    public final void setPaused(boolean screenSuspended) {
        stopped = screenSuspended;
        if (view != null
            && view instanceof ReaderView) {
            ((ReaderView) view).setPaused(screenSuspended);
        }
    }

    /** Returns the changed text blocks that have an upload button. */
    public final ItemList2 getImageItems() {
        ItemList2 list1;
        final int len;
        if ((len = (list1 = getItems()).size) > 0) {
            final ItemList2 list2 = new ItemList2(1, 1);
            getScreen();
            for (int i = 0; i < len; i++) {
                Component textBlock;
                if ((textBlock = ((Item) list1.get(i)).component) != null
                    && textBlock.changed
                    && textBlock instanceof TextBlock
                    && ((TextBlock) textBlock).hasUploadButton) {
                    list2.add(textBlock);
                }
            }
            return list2;
        }
        return null;
    }

    /** Updates the focused text block with the new value. */
    public final void onResult(String text1, String text2) {
        Component d;
        if ((d = focused) instanceof TextBlock) {
            final TextBlock block = (TextBlock) d;
            block.setText(text1);
            block.secondaryText = text2;
            block.changed = true;
            // laid out again, as when it was made, so it shows the file's name
            block.measure(pageWidth, pageWidth, pageHeight);
            repaintFields();
        }
    }

    /** Clears the focused text block. */
    public final void onDone() {
        Component d;
        if ((d = focused) instanceof TextBlock) {
            final TextBlock block = (TextBlock) d;
            block.setText("");
            block.secondaryText = null;
            block.changed = false;
            block.measure(pageWidth, pageWidth, pageHeight);
            repaintFields();
        }
    }

    /**
     * Adds a text field with the specified text and submits it to the weibo page.
     *
     * @param messageText text of the field.
     */
    public final void showWeiboPage(String messageText) {
        final TextInputItem textBlock;
        (textBlock = new TextInputItem(null, messageText, 140, 131072)).changed = true;
        textBlock.elementId = 4096;
        textBlock.setSystemMode();
        final Item item;
        (item = new Item()).component = textBlock;
        item.id = 4096;
        item.y = pageHeight;
        // only into the item list, where the request reads it: the tiles' index lists are shared
        // with the page's cache entry, which 后退 restores with its own items
        items.add(item);

        final String weiboUrl = "http://om_host/om/weibo.jsp";
        if (imageCache == null) {
            imageCache = new IntHashMap(1, (byte) 0);
        }
        imageCache.put(4096, weiboUrl);

        startRequest("click:", null, null, 4098, 2, weiboUrl, false);
    }
}
