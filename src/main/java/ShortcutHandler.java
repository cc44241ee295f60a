/*
 * Turns keypad presses into browser shortcuts: a single key, or '#' followed by a key, is looked
 * up in a key table, and the index found selects the action. handleKey checks a key against the
 * current screen and may set the shared capture flags or return a negative navigation code, and
 * dispatchKey maps keys from the same flags. processKey collects a captured key, tracking a
 * leading '#', then clears the capture and runs the command on the current browser page or through
 * the main Utils handler. drawKeyHint paints the '#' and key boxes while a capture is open but not
 * yet handled. All state is static, and keyTable is filled only by the constructor, so getInstance
 * must have run before any key lookup.
 */
import javax.microedition.lcdui.Graphics;

public final class ShortcutHandler {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ShortcutHandler instance;
    /**
     * handleKey ignores '#', '*' and digit keys that arrive less than 1500 ms after this time;
     * nothing in this class writes it.
     */
    public static long lastActionTime;
    /**
     * Text of the help form opened by a lone '#'; the legacy variant chosen below has one more
     * line, the #8 entry.
     */
    private static String helpText;
    /**
     * Key code after offsetKey from the last captured key; -1 until processKey first stores one.
     */
    private static int pendingKey;
    private static Utils commandHandler;
    private static NavigationPage commandTarget;
    /**
     * Raw key code that drawKeyHint shows in its second box, as '#', '*' or the digit value.
     */
    private static int lastDigit;
    /**
     * Set once a key follows a leading '#'; until then drawKeyHint leaves the second box empty.
     */
    private static boolean digitShown;
    /**
     * Set by a leading '#'; while true, offsetKey adds 3500 so the next key lands in the
     * combination half of keyTable.
     */
    private static boolean hashPending;
    /**
     * Capture in progress; processKey returns 0 while this is false, and resetKeyState clears
     * state only when it is true.
     */
    private static boolean active;
    private static int[] keyCodes;
    /**
     * Set by handleKey when the current reader view is in mode 0; together with atEnd it makes
     * table indexes 3 and 5 scroll the reader page instead of returning -3 or -4.
     */
    private static boolean menuOpen;
    /**
     * Refreshed from the browser page in handleKey; keeps its old value when no browser page is
     * found.
     */
    private static boolean atEnd;
    /**
     * Browser page, wrapped or on top, that processKey's command acts on; null when none, and
     * cleared again before processKey returns.
     */
    private static Object currentTarget;
    private static boolean debugOn;
    /**
     * Set together with active for keys that act at once; a capture that is active but not handled
     * is a '#' capture, the case isCapturing reports.
     */
    private static boolean handled;
    /**
     * Copy of keyCodes; the position of a key in it is the command number that the switches in
     * handleKey, dispatchKey and processKey test.
     */
    private static int[] keyTable;
    /**
     * Set by dispatchKey after it scrolls the reader page, so the next processKey clears that
     * view's cursor once.
     */
    private boolean needsRefresh;

    // Cached results of the by-name class lookups below

    static {
        // Picks one of the two help text variants once, when the class loads.
        if (Utils.isLegacy()) {
            helpText = "#1 | \u8fd4\u56de\u9875\u9996\n#2 | \u8fdb\u5165\u7f51\u5740\u680f\n#3 | \u6253\u5f00\u4e66\u7b7e\n#4 | \u5386\u53f2\u5217\u8868\n#5 | \u52a0\u5165\u4e66\u7b7e\n#6 | \u65b0\u5efa\u7a97\u53e3\n#7 | \u65e0\u75d5\u6d4f\u89c8\n#8 | \u6a2a\u7ad6\u5c4f\u5207\u6362\n#9 | \u8fd4\u56de\u9875\u5c3e\n#0 | \u5168\u5c4f\u6a21\u5f0f\u5f00\u5173\n#* | \u661f\u661f\u62bd\u5c49\u7ba1\u7406\n## | \u9002\u5e94\u5c4f\u5e55|\u7f29\u653e\u6a21\u5f0f";
        } else {
            helpText = "#1 | \u8fd4\u56de\u9875\u9996\n#2 | \u8fdb\u5165\u7f51\u5740\u680f\n#3 | \u6253\u5f00\u4e66\u7b7e\n#4 | \u5386\u53f2\u5217\u8868\n#5 | \u52a0\u5165\u4e66\u7b7e\n#6 | \u65b0\u5efa\u7a97\u53e3\n#7 | \u65e0\u75d5\u6d4f\u89c8\n#9 | \u8fd4\u56de\u9875\u5c3e\n#0 | \u5168\u5c4f\u6a21\u5f0f\u5f00\u5173\n#* | \u661f\u661f\u62bd\u5c49\u7ba1\u7406\n## | \u9002\u5e94\u5c4f\u5e55|\u7f29\u653e\u6a21\u5f0f";
        }
        // -1 marks that no key has been captured yet.
        pendingKey = -1;
        digitShown = false;
        hashPending = false;
        active = false;
        new IntHashMap();
        handled = false;
    }

    private ShortcutHandler() {
        needsRefresh = false;
        // Single keys first, then '#'-prefixed combinations (key code + 3500)
        keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35, 3549, 3550, 3551, 3552,
                             3553, 3554, 3555, 3556, 3557, 3548, 3535, 3542};
        // Order matters: indexes 0-11 are single keys and 12-23 the '#' combinations. For example
        // '#' then '5' gives 53 + 3500 = 3553, which sits at index 16, the add-bookmark command in
        // processKey.
        keyTable = new int[keyCodes.length];
        System.arraycopy(keyCodes, 0, keyTable, 0, keyCodes.length);

        String[] labels = {
            "\u5237\u65b0", "\u4e0a\u4e00\u884c", "\u7a97\u53e3\u5207\u6362", "\u4e0a\u4e00\u5c4f",
            "\u786e\u8ba4", "\u4e0b\u4e00\u5c4f", "\u540e\u9000", "\u4e0b\u4e00\u884c",
            "\u5feb\u6377\u83dc\u5355", "\u8d77\u59cb\u9875", "\u62bd\u5c49", "\u7ec4\u5408\u5feb\u6377\u952e",
            "\u9875\u9996", "\u7f51\u5740", "\u4e66\u7b7e", "\u5386\u53f2",
            "\u52a0\u5165\u4e66\u7b7e", "\u65b0\u5efa\u7a97\u53e3", "\u65e0\u75d5\u6d4f\u89c8",
            "\u6a2a\u7ad6\u5c4f\u5207\u6362", "\u9875\u5c3e", "\u524d\u8fdb",
            "\u6d4f\u89c8\u6a21\u5f0f\u5207\u6362", "\u661f\u661f\u62bd\u5c49\u7ba1\u7406"
        };
    }

    /**
     * Not synchronized; the first call also builds keyTable, which indexOfKey reads.
     */
    public static ShortcutHandler getInstance() {
        if (instance == null) {
            instance = new ShortcutHandler();
        }
        return instance;
    }

    /**
     * Returns 0 to leave the key to the screen and -999 when the key is consumed. Otherwise it
     * returns a navigation code: table index 1 ('2') gives -1, 7 ('8') gives -2, 3 ('4') gives -3,
     * 5 ('6') gives -4 and 4 ('5') gives -5. Keys it marks handled set active and handled, which
     * processKey and dispatchKey then rely on.
     */
    public final int handleKey(int key) {
        if (!Utils.shortcutsEnabled) {
            return 0;
        }
        // In alt mode only '4', '5' and '6' are taken; for example key 52 is index 3, marks a
        // handled capture and returns -3.
        if (Utils.altMode) {
            switch (indexOfKey(key)) {
                case 3:
                    active = true;
                    handled = true;
                    return -3;
                case 4:
                    active = true;
                    handled = true;
                    return -5;
                case 5:
                    active = true;
                    handled = true;
                    return -4;
                default:
                    return 0;
            }
        }
        // A lone '*' is never captured here.
        if (key == 42 && key != 52 && key != 53 && key != 54) {
            return 0;
        }
        // Only '#' and digit keys get past this point; any other key returns 0 at the end.
        if (key == 35 || isDigitKey(key)) {
            Viewable current;
            if ((current = GameScreen.getCurrent()) instanceof Utils) {
                // While the wrapped page is busy, '#', '7' and '9' go to the page.
                if (Display2.isBusy(((Utils) current).wrappedPage) && (key == 35 || key == 55 || key == 57)) {
                    return 0;
                }
            }
            // During an open '#' capture, index 4 ('5') is swallowed with -999 so the page does
            // not act on it.
            if (active && !handled && indexOfKey(key) == 4) {
                return -999;
            }
            // Screens that are not Display2 pages, and URL input, info and form screens, keep all
            // their keys.
            if (!(current instanceof Display2)) {
                return 0;
            }
            if (current instanceof UrlInputPage) {
                return 0;
            }
            if (current instanceof InfoScreen) {
                return 0;
            }
            if (current instanceof BaseForm) {
                return 0;
            }
            if (System.currentTimeMillis() - lastActionTime < 1500L) {
                return 0;
            }
            // Pages picked out by the ending of their toString value keep their keys.
            if (current instanceof BrowserPage && current.toString().endsWith("\u5feb\u6377\u5e2e\u52a9")) {
                return 0;
            }
            if (current.toString().endsWith("BookmarkOperateForm")) {
                return 0;
            }
            Display2 page;
            // For a Utils wrapper, the paused state comes from the wrapped page instead.
            boolean paused = (page = (Display2) current).isPaused();
            int inputFocused = 0;
            Component focus;
            if (page instanceof Utils) {
                paused = ((Utils) page).wrappedPage.isPaused();
                // a text field focused on the wrapped page takes the digits too, and so does the
                // start page's open input row (menu mode)
                if (((Utils) page).wrappedPage instanceof BrowserPage
                        && ((BrowserPage) ((Utils) page).wrappedPage).getPageView() instanceof TextInputItem
                        || ((Utils) page).wrappedPage instanceof NavigationPage && Utils.menuMode) {
                    inputFocused = 1;
                }
            } else if ((focus = page.getFocusedItem()) != null && focus instanceof TextInputItem) {
                inputFocused = 1;
            }
            // A paused page, a focused text input or Utils.hideMenus lets the key pass through
            // unchanged.
            if (paused || inputFocused != 0 || Utils.hideMenus) {
                return 0;
            }
            BrowserPage browser = null;
            // Cleared on every call, so menuOpen only holds while the current page's reader view
            // is in mode 0.
            menuOpen = false;
            if (page instanceof Utils) {
                Display2 wrapped;
                if ((wrapped = ((Utils) page).wrappedPage) instanceof BrowserPage) {
                    browser = (BrowserPage) wrapped;
                }
            } else if (page instanceof BrowserPage) {
                browser = (BrowserPage) page;
            }
            int isSearch = 0;
            if (browser != null) {
                // A browser in any nonzero state keeps its keys.
                if (browser.state != 0) {
                    return 0;
                }
                if (browser.getCurrentPage() != null) {
                    if (browser.getCurrentPage().getClass().equals(GoMenuScreen.class)) {
                        isSearch = 1;
                    }
                    BaseContainer view;
                    if ((view = browser.getCurrentPage().view) != null && view instanceof ReaderView) {
                        if (((ReaderView) view).getMode() == 0) {
                            menuOpen = true;
                        }
                        if (ReaderView.textMode) {
                            return 0;
                        }
                    }
                }
                atEnd = browser.isAtEnd();
            }
            int isBookmark = 0;
            if (page instanceof BookmarkMenu) {
                isBookmark = 1;
            }
            // On menu-like screens only '2', '5' and '8' are always captured, and '4' and '6' are
            // captured unless the reader page is open and at its end. '#' and any key during a
            // running capture go to the screen.
            if (current instanceof SettingsScreen
                    || current.getClass().equals(ListEditScreen.class)
                    || current.getClass().equals(MainMenu.class)
                    || isSearch != 0 || isBookmark != 0
                    || current instanceof ShareDialog2 || current instanceof DrawerPage
                    || (current instanceof BasePage && current.getTitle().equals("\u5e2e\u52a9\u4fe1\u606f"))) {
                if (key == 35 || active) {
                    return 0;
                }
                switch (indexOfKey(key)) {
                    case 1:
                    case 4:
                    case 7:
                        active = true;
                        handled = true;
                        break;
                    case 3:
                    case 5:
                        if (menuOpen && atEnd) {
                            return 0;
                        }
                        active = true;
                        handled = true;
                        break;
                    default:
                        return 0;
                }
            }
            // Elsewhere any non-'#' key starts a handled capture at once.
            if (key != 35 && !active) {
                active = true;
                handled = true;
            }
            // '#' with no capture running opens the help form and leaves capture active but not
            // handled, so isCapturing turns true and drawKeyHint paints the hint.
            if (!active) {
                // '#' alone opens the shortcut help form
                ShortcutHandler self = this;
                Navigator navigator = FormNavigator.getCurrent();
                BaseForm form;
                form = new KeyHandler(self, Utils.labels[185], navigator);
                form.closeOnKey = false;
                Command2 back = new Command2("\u8fd4\u56de", 2, 1);
                form.initLayout();
                form.addCommand(back);
                ImageField hint = new ImageField(helpText, null, Utils.labels[190]);
                TextBlock title = new TextBlock(null, "\u5feb\u6377\u952e", 0, Utils.labels[214]);
                form.getContent().addItem(title);
                form.getContent().addItem(hint);
                form.setListener(new CloseListener(back, navigator));
                FormNavigator.setCurrent(form);
                active = true;
                Display2.pendingRepaint |= 0x40;
                Display2.repaintAll();
                // -999 keeps the '#' from reaching the page underneath.
                return -999;
            }
            // Same index-to-code mapping as dispatchKey; indexes 3 and 5 fall through to 0 when
            // the reader page is open at its end.
            if (handled) {
                switch (indexOfKey(key)) {
                    case 1:
                        return -1;
                    case 3:
                        if (!menuOpen || !atEnd) {
                            return -3;
                        }
                        break;
                    case 4:
                        return -5;
                    case 5:
                        if (!menuOpen || !atEnd) {
                            return -4;
                        }
                        break;
                    case 7:
                        return -2;
                    default:
                        break;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Without handled set this always returns 0. With it set, indexes 3 and 5 on an open reader
     * page at its end scroll that page directly, scrollPage(0) for index 3 and scrollPage(1) for
     * index 5, then set needsRefresh and return 0.
     */
    public final int dispatchKey(int key, boolean animate) {
        if (handled) {
            int action;
            switch (action = indexOfKey(key)) {
                case 1:
                    return -1;
                case 4:
                    return -5;
                case 3:
                case 5:
                    if (menuOpen && atEnd) {
                        Navigator navigator;
                        // A Utils wrapper is replaced by the page it wraps before the browser
                        // check.
                        if ((navigator = FormNavigator.getCurrent()) instanceof Utils) {
                            navigator = ((Utils) navigator).wrappedPage;
                        }
                        Document page;
                        if (navigator instanceof BrowserPage
                                && (page = ((BrowserPage) navigator).getCurrentPage()) != null
                                && page instanceof BrowserPage2) {
                            // The page's view is assumed to be a ReaderView here; another view
                            // type would throw ClassCastException.
                            ReaderView view = (ReaderView) ((BrowserPage2) page).view;
                            if (action == 3) {
                                view.scrollPage((byte) 0, animate);
                            } else {
                                view.scrollPage((byte) 1, animate);
                            }
                            needsRefresh = true;
                            break;
                        }
                    } else {
                        if (action == 5) {
                            return -4;
                        }
                        return -3;
                    }
                    break;
                case 7:
                    return -2;
                default:
                    break;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Returns 0 while the capture is still waiting (no capture, a lone '#', or a key outside the
     * shortcut set). Otherwise it returns 1 when a command ran, -1 to -5 for navigation, or 42
     * after opening the category manager.
     */
    public final int processKey(int code) {
        int action;
        int command;
        int ret;

        // With shortcuts off, -5 and '5' return 1 and nothing else runs.
        if (!Utils.shortcutsEnabled && (code == -5 || code == 53)) {
            return 1;
        }
        if (!active) {
            return 0;
        }
        int key = code;

        // A key outside '0'-'9', '#' and '*' yields 0 but leaves the capture open.
        if (!isDigitKey(key)) {
            action = -1;
        } else if (key == -7 && active) {
            resetKeyState();
            action = -1;
        } else if (key != 35) {
            // After a leading '#', the key is offset and remembered for the hint; for example '#',
            // '3' gives 3551, index 14, the bookmark list.
            if (hashPending) {
                digitShown = true;
                pendingKey = offsetKey(key);
                lastDigit = key;
                action = pendingKey;
            } else {
                action = offsetKey(key);
                pendingKey = action;
            }
        } else if (hashPending) {
            digitShown = true;
            pendingKey = offsetKey(key);
            lastDigit = key;
            action = pendingKey;
        } else {
            // The first '#' only arms the combination; the next key completes it.
            hashPending = true;
            lastDigit = key;
            action = -1;
        }

        if (action < 0) {
            return 0;
        }

        // The current screen must be a Display2 page, or the cast throws.
        Display2 top = (Display2) GameScreen.getCurrent();
        // Assumes the wrapped page is a BrowserPage whose current page has a ReaderView.
        if (needsRefresh && top instanceof Utils) {
            ((ReaderView) ((BrowserPage) ((Utils) top).wrappedPage).getCurrentPage().view).cursor.clear();
            needsRefresh = false;
        }
        getInstance();
        // The capture is cleared before the command runs, so every later key starts a fresh
        // capture.
        resetKeyState();
        top.invalidate();

        // Commands that need no browser page go through the main Utils handler with the home page
        // as target.
        commandHandler = Utils.mainUtils;
        commandTarget = Utils.homePage;
        Display2 wrapped = null;
        if (top instanceof Utils) {
            wrapped = ((Utils) top).wrappedPage;
        }

        // A key that is not in keyTable gives -1 and lands in the default case, returning 1.
        command = indexOfKey(action);
        currentTarget = null;
        if (wrapped != null && (wrapped instanceof BrowserPage)) {
            currentTarget = wrapped;
        } else if (top instanceof BrowserPage) {
            currentTarget = top;
        }

        switch (command) {
            case 0:
                if (wrapped != null && (wrapped instanceof BrowserPage)) {
                    ((BrowserPage) wrapped).onAction(MainMenu.refreshItem, wrapped);
                } else if (top instanceof BrowserPage) {
                    ((BrowserPage) top).onAction(MainMenu.refreshItem, top);
                }
                ret = 1;
                break;

            case 1:
                ret = -1;
                break;

            case 2:
                commandHandler.onAction(MainMenu.switchWindowItem, commandTarget);
                ret = 1;
                break;

            case 3:
            case 5: {
                // At the end of an open reader page (not in alt mode), the page scrolls itself. A
                // nonzero SettingsScreen.orientation swaps 3 and 5; for example command 3 with
                // orientation 1 becomes 5, calls scrollPage(1) and returns -4. Without a reader
                // view the result stays 1.
                if (menuOpen && atEnd && !Utils.altMode) {
                    ret = 1;
                    if (currentTarget != null) {
                        int dir = command;
                        if (SettingsScreen.orientation != 0) {
                            dir = (dir == 5) ? 3 : 5;
                        }
                        Document page;
                        BrowserPage2 browser2;
                        if ((page = ((BrowserPage) currentTarget).getCurrentPage()) != null
                                && page != null
                                && page instanceof BrowserPage2
                                && (browser2 = (BrowserPage2) page).view != null) {
                            ReaderView view = (ReaderView) browser2.view;
                            if (dir == 3) {
                                view.scrollPage((byte) 0, false);
                            } else {
                                view.scrollPage((byte) 1, false);
                            }
                            if (dir == 5) {
                                ret = -4;
                            } else if (dir == 3) {
                                ret = -3;
                            }
                        }
                    }
                } else {
                    if (command == 5) {
                        ret = -4;
                    } else {
                        ret = -3;
                    }
                }
                break;
            }

            case 4:
                ret = -5;
                break;

            case 6:
                if (wrapped != null && (wrapped instanceof BrowserPage)) {
                    commandHandler.onAction(MainMenu.backAction, wrapped);
                } else if (top instanceof BrowserPage) {
                    commandHandler.onAction(MainMenu.backAction, top);
                }
                ret = 1;
                break;

            case 7:
                ret = -2;
                break;

            case 8:
                if (wrapped != null && (wrapped instanceof BrowserPage)) {
                    commandHandler.onAction(MainMenu.forwardItem, wrapped);
                } else if (top instanceof BrowserPage) {
                    commandHandler.onAction(MainMenu.forwardItem, top);
                }
                ret = 1;
                break;

            case 9:
                if (wrapped != null && (wrapped instanceof BrowserPage)) {
                    commandHandler.onAction(MainMenu.homeItem, wrapped);
                } else if (top instanceof BrowserPage) {
                    commandHandler.onAction(MainMenu.homeItem, top);
                } else {
                    commandHandler.onAction(MainMenu.homeItem, commandTarget);
                }
                ret = 1;
                break;

            // '#1' scrolls the reader view to vertical offset 0, puts the cursor on row 0 in mode
            // 0 and repaints everything; nothing happens without a buffer image.
            case 12: {
                Document page;
                BrowserPage2 browser2;
                ReaderView view;
                if (currentTarget != null
                        && (page = ((BrowserPage) currentTarget).getCurrentPage()) != null
                        && (page instanceof BrowserPage2)) {
                    browser2 = (BrowserPage2) page;
                    view = (ReaderView) browser2.view;
                    if (view.getBufferImage() != null) {
                        Graphics2 graphics = view.getBuffer();
                        view.setOffset(view.getLeftOffset(), 0);
                        graphics.scroll(graphics.getOffset(), 0, true);
                        view.cursor.moveTo(graphics.viewMode > 1 ? view.cursor.clipRect.left : view.cursor.posX, 0);
                        view.cursor.setMode((byte) 0);
                        view.updateTopMargin();
                        view.markFullDirty();
                        browser2.updateView();
                        Display2.repaintAll();
                    }
                }
                ret = 1;
                break;
            }

            case 13:
                if (wrapped != null && (wrapped instanceof BrowserPage)) {
                    commandHandler.onAction(MainMenu.urlItem, wrapped);
                } else if (top instanceof BrowserPage) {
                    commandHandler.onAction(MainMenu.urlItem, top);
                } else {
                    commandHandler.onAction(MainMenu.urlItem, commandTarget);
                }
                ret = 1;
                break;

            case 14:
                commandHandler.onAction(MainMenu.bookmarkListItem, commandTarget);
                ret = 1;
                break;

            case 15:
                commandHandler.onAction(MainMenu.historyItem, commandTarget);
                ret = 1;
                break;

            // '#5' adds a bookmark only when the current page is not locked.
            case 16: {
                Display2 target = null;
                if (wrapped != null && (wrapped instanceof BrowserPage)) {
                    target = wrapped;
                } else if (top instanceof BrowserPage) {
                    target = top;
                }
                if (target != null) {
                    boolean locked = false;
                    Document container;
                    if ((container = ((BrowserPage) target).getCurrentPage()) != null
                            && (container instanceof BrowserPage2)) {
                        locked = ((BrowserPage2) container).locked;
                    }
                    if (!locked) {
                        commandHandler.onAction(MainMenu.addBookmarkItem, (Viewable) target);
                    }
                }
                ret = 1;
                break;
            }

            case 17:
                commandHandler.onAction(MainMenu.newWindowItem, commandTarget);
                ret = 1;
                break;

            case 18:
                commandHandler.onAction(MainMenu.incognitoItem, commandTarget);
                ret = 1;
                break;

            case 19:
                if (wrapped != null && (wrapped instanceof BrowserPage)) {
                    commandHandler.onAction(MainMenu.landscapeToggleItem, wrapped);
                } else if (top instanceof BrowserPage) {
                    commandHandler.onAction(MainMenu.landscapeToggleItem, top);
                } else {
                    commandHandler.onAction(MainMenu.landscapeToggleItem, commandTarget);
                }
                ret = 1;
                break;

            case 20:
                // currentTarget may be null here; adjustPageScroll then returns at once.
                adjustPageScroll((BrowserPage) currentTarget, false);
                ret = 1;
                break;

            case 21:
                // '#0' toggles fullscreen, except on the download manager screen.
                if (!(Utils.getCurrentScreen() instanceof DownloadManagerPanel)) {
                    if (Utils.fullscreen) {
                        commandHandler.onAction(MainMenu.fullscreenCloseItem, commandTarget);
                    } else {
                        commandHandler.onAction(MainMenu.fullscreenOpenItem, commandTarget);
                    }
                }
                ret = 1;
                break;

            case 22:
                new SettingsScreen().setBrowseMode(-1);
                ret = 1;
                break;

            case 23:
                NavStore.getInstance();
                NavStore.openCategoryManager();
                // '#*' reports 42 instead of 1 to the caller.
                ret = 42;
                break;

            case 56:
                debugOn = !debugOn;
                Toast.showMessage(
                    new StringBuffer().append("wt").append(Utils.getBuildInfo()).append("|").append(debugOn).toString());
                System.gc();
                Runtime.getRuntime().totalMemory();
                Runtime.getRuntime().freeMemory();
                ret = 1;
                break;

            default:
                ret = 1;
                break;
        }
        currentTarget = null;
        return ret;
    }

    /**
     * Scrolls the reader view to its bottom. The offset is the content height minus the scaled
     * view height when positive, otherwise 0; for example 1200 and 300 give 900. With animate set,
     * the browser's scroll offset is subtracted from that.
     */
    public static void adjustPageScroll(BrowserPage browser, boolean animate) {
        if (browser == null) {
            return;
        }
        int transform;
        Document page;
        if ((page = browser.getCurrentPage()) != null && (page instanceof BrowserPage2)) {
            BrowserPage2 browser2 = (BrowserPage2) page;
            ReaderView view;
            // Without a buffer image there is nothing to scroll.
            if ((view = (ReaderView) browser2.view).getBufferImage() == null) {
                return;
            }
            Graphics2 graphics = view.getBuffer();
            transform = 0;
            if (view.getContentHeight() > view.scaleToBuffer(view.getViewHeight())) {
                transform = view.getContentHeight() - view.scaleToBuffer(view.getViewHeight());
            }
            if (animate) {
                transform -= browser.getScrollOffset();
            }
            view.setOffset(view.getLeftOffset(), transform);
            graphics.scroll(graphics.getOffset(), -transform, true);
            // While navigating, the cursor stays put. Otherwise it goes to the last row; when
            // viewMode is above 1 this leaves room for the clip rectangle, for example 1200 - 20 -
            // 1 = 1179.
            if (!view.isNavigating()) {
                view.cursor.moveTo(graphics.viewMode > 1 ? view.cursor.clipRect.left : view.cursor.posX,
                        graphics.viewMode > 1
                                ? view.getContentHeight() - view.cursor.clipRect.height - 1
                                : view.getContentHeight());
                view.cursor.setMode((byte) 0);
            }
            view.updateTopMargin();
            view.markFullDirty();
            browser2.updateView();
            Display2.repaintAll();
            return;
        }
    }

    /**
     * Linear search that returns the first matching index, or -1 when the key is absent.
     */
    private static int indexOfKey(int key) {
        for (int index = 0; index < keyTable.length; index++) {
            if (keyTable[index] == key) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Key codes of '0'-'9', '#' (35) and '*' (42).
     */
    private static boolean isDigitKey(int key) {
        return key >= 48 && key <= 57 || key == 35 || key == 42;
    }

    // After a leading '#', keys map into the combination range of the key table
    private static int offsetKey(int key) {
        if (hashPending) {
            return key + 3500;
        }
        return key;
    }

    /**
     * pendingKey and lastDigit keep their values after a reset.
     */
    public static void resetKeyState() {
        if (!active) {
            return;
        }
        active = false;
        hashPending = false;
        digitShown = false;
        handled = false;
    }

    /**
     * Draws two font-high boxes 5 pixels apart, the first ending at the horizontal centre, just
     * above the bottom edge. For a 240 by 320 page and a 16-pixel font, y = 320 - 2 - 16 - 2 =
     * 300, x1 = 104 and x2 = 125. Returns whether anything was drawn.
     */
    public static boolean drawKeyHint(Display2 page, Graphics graphics) {
        if (active && !handled) {
            graphics.setColor(16777215);
            String label;
            if (digitShown && isDigitKey(lastDigit)) {
                int digit;
                // Key 53 shows as "5"; '#' and '*' show as themselves.
                label = (digit = lastDigit) == 35 ? "#" : (digit == 42 ? "*" : new StringBuffer().append(digit - 48).append("").toString());
            } else {
                label = "";
            }
            int centerX = page.getWidth() / 2;
            int baseY = page.getHeight() - 2;
            int height2 = graphics.getFont().getHeight();
            int y = baseY - height2 - 2;
            int x1 = centerX - height2;
            graphics.setColor(0);
            graphics.fillRect(x1 + 1, y, height2 - 1, height2);
            if (Utils.colorMode == 0) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(358082);
            }
            graphics.drawRoundRect(x1, y, height2, height2, 4, 4);
            graphics.drawString("#", x1 + height2 / 2, y, Graphics.TOP | Graphics.HCENTER);
            int x2 = x1 + height2 + 5;
            graphics.setColor(0);
            graphics.fillRect(x2 + 1, y, height2 - 1, height2);
            if (Utils.colorMode == 0) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(358082);
            }
            graphics.drawRoundRect(x2, y, height2, height2, 4, 4);
            graphics.drawString(label, x2 + height2 / 2, y, Graphics.TOP | Graphics.HCENTER);
            return true;
        }
        return false;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isCapturing() {
        return active && !handled;
    }

    static boolean isHashPending() {
        return hashPending;
    }

    /**
     * Each of these helpers sets or reads one capture field for other classes, returning true or
     * its argument.
     */
    static boolean enableHashPending() {
        hashPending = true;
        return true;
    }

    static boolean checkDigitKey(int key) {
        return isDigitKey(key);
    }

    static boolean enableDigitEntry() {
        digitShown = true;
        return true;
    }

    static int setLastDigit(int digit) {
        lastDigit = digit;
        return digit;
    }
}
