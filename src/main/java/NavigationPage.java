/*
 * Runs the browser's start page: a main menu with a URL row and a search row, a site menu with two
 * site shortcuts, and tabs for bookmarks (0), history (1) and the 网址大全 directory (2). buildLayout
 * creates the commands, menus, input fields and tabs, and registers this page as the command
 * handler, so menu commands reach onAction(Command2, Viewable). Opening a row sets the shared flag
 * Utils.menuMode: onAction opens the field in place, updateMenuButtons fits the soft-key commands
 * to the field's state, and resetSearchView rebuilds the rows and clears the flag. While the
 * current tab owned by this page has an active LoadTask (getPageHost), paintOverlay draws a
 * progress bar and a 取消 button, and the key and pointer handlers route presses in that area to
 * cancelling the load. Many methods read softKeyCode, which handleSoftKey, switchTab and the
 * pointer handlers set.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rows, fields and "更多" entries report to this page as ActionListener; buildLayout also passes it
 * to setCommandHandler as ActionListener2, which routes page commands to the Viewable overload of
 * onAction.
 */
public final class NavigationPage extends BasePage implements AppListener, ActionListener, ActionListener2 {
    /**
     * Holds the URL row and the search row. buildLayout builds a new list on every call, and
     * resetSearchView clears it and adds both rows again.
     */
    public ItemList mainMenu;
    /**
     * Built once and holds the two site shortcuts made by createSiteItem; buildLayout adds them
     * again on every call.
     */
    public ItemList siteMenu;
    /**
     * Created once in buildLayout with Go, 新窗口打开 and 确认 commands; the "gomax" events handled by
     * InputRowSink open it in place of the URL row.
     */
    public UrlInputField urlInput;
    public UrlInputField searchInput;
    /**
     * The two site shortcuts and the two main-menu rows. dispose sets all four to null, and
     * buildLayout's null checks build them again.
     */
    private ImageField internetSiteItem, mobileSiteItem, urlItem, searchItem;
    /**
     * goCommand is rebuilt on each buildLayout call and gotoCommand is built only if null. Back
     * and 更多 exist from construction, so the null checks on backCommand elsewhere always pass.
     */
    private Command2 goCommand, gotoCommand, backCommand = new Command2("返回", 2, 1), moreCommand = new Command2("更多", 4, 1);
    /**
     * hideMenu adds this command when softKeyCode is -1 and removes it otherwise. onAction uses it
     * to move to the next tab, wrapping around.
     */
    public Command2 switchCommand = new Command2("切换", 2, 1);
    /**
     * updateMenuButtons offers this in place of Back while the open field holds text.
     */
    private Command2 deleteCommand = new Command2("删除", 2, 1);
    /**
     * The history list is placed at this tab index. Bookmarks go to tab 0.
     */
    public int historyTabIndex = 1;
    /**
     * Not the bookmarks tab: openSiteDirectory replaces the tab at this index with the 网址大全
     * document.
     */
    private int bookmarkTabIndex = 2;
    private BookmarkManager loader;
    /**
     * paintOverlay sets this while a load is active and clears it when no load is running; onShow
     * closes an open search view only while it is set.
     */
    public boolean needsRepaint = true;
	/**
	 * 0 for the URL field and 1 for the search field. It picks the field and Go label in
	 * updateMenuButtons, and it is the row resetSearchView selects last.
	 */
	public int searchMode = 0;
    /**
     * openUrl sets this on every call, including when no document was found for the URL.
     */
    public boolean opened = false;
    /** Set while a page opened from the start page should return to it on the star key. */
    public boolean returnTarget = false;
    /**
     * One-row lists holding the "更多书签" and "更多历史" entries, built by createMoreMenus and added to
     * the end of the bookmark and history lists.
     */
    public ItemList bookmarkMenu;
	public ItemList historyMenu;
	public ItemList historyList;
    /**
     * Painted at the bottom right by paintOverlay during a load. A tap on the right half of the
     * screen below the soft-key menu cancels the load.
     */
    private TextBlock cancelButton = new TextBlock(null, "取消");

    public NavigationPage(String title, String[] urls, Attributes attrs) {
        super(title, urls, null, attrs);
        initComponents();
        // -1 means no soft key is in effect. hideMenu then offers switchCommand, and
        // onKeyPressed's delete prompt, which needs 0, stays off.
        this.softKeyCode = -1;
        this.locked = false;
        // as on a web page (BrowserPage), the star drawer's strip may show over the start page
        this.setSoftKeysAllowed(true);
        // opens the 输入网址 and 搜索 rows (the "gomax" events of onAction) in place
        EventBus.register(new InputRowSink(this));
    }

    /**
     * Forwards the frame time and the dirty-bounds accumulator. The input fields get them only
     * while a row is open in place; the current tab's page view gets them on every frame.
     */
    public final void update(long time, BoundsAccumulator bounds) {
        super.update(time, bounds);
        // Both fields exist only after buildLayout. They need no update outside menu mode because
        // they are not in use then.
        if (urlInput != null && Utils.menuMode) {
            urlInput.onUpdate(time, bounds);
        }
        if (searchInput != null && Utils.menuMode) {
            searchInput.onUpdate(time, bounds);
        }
        Utils.currentTab.getPageView().onUpdate(time, bounds);
    }

    /**
     * goCommand must already exist, so buildLayout creates it before calling this. The title
     * doubles as the value stored under "url".
     */
    private ImageField createSiteItem(String title, String iconName) {
        ImageField field = new ImageField(title, Utils.loadImage(iconName), Utils.labels[173]);
        field.setAttribute("url", title);
        field.addCommand(goCommand, false);
        field.setListener((ActionListener) this);
        return field;
    }

    /**
     * Puts the default icon back on the search row and on the search field, and refreshes the
     * row's search label. It needs searchItem and searchInput, so it can run only after
     * buildLayout.
     */
    private void refreshIcons() {
        Image image = Utils.defaultIcon();
        this.searchItem.setImage(image);
        this.searchItem.setText(Utils.searchLabel());
        this.searchInput.getIconItem().setImage(image);
    }

    /**
     * True only when the current tab belongs to this page and its LoadTask is still active. A
     * finished or missing task gives false.
     */
    private boolean hasLoadingPage() {
        LoadTask progress = getPageHost();
        if (progress != null && progress.isActive()) {
            return true;
        }
        return false;
    }

    public final void onAction(Command2 command, Component item) {
        // In full screen, Go on the URL row opens its field in place, unless a page load is
        // running. The field is swapped in through the "gomax" event, and the repaint bits are
        // queued before the swap.
        if (item == this.urlItem && command == this.goCommand && Utils.fullScreen) {
            if (hasLoadingPage()) {
                return;
            } else {
                if (backCommand != null) {
                    addCommand(backCommand);
                }
                Utils.showMenu = true;
                Utils.busy = true;
                pendingRepaint |= 0x50;
                EventBus.dispatch("gomax", this.urlItem, null);
                this.searchMode = 0;
                // menuMode must be true before updateMenuButtons runs, because only then does it
                // add the Go, Back and Delete commands; with the flag false it would only remove
                // the Go command.
                Utils.menuMode = true;
                updateMenuButtons();
                this.softKeyMenu.setTitle("选项");
                return;
            }
        } else if (item == this.searchItem && command == this.goCommand && Utils.fullScreen) {
            if (hasLoadingPage()) {
                return;
            } else {
                Utils.showMenu = true;
                Utils.busy = true;
                pendingRepaint |= 0x50;
                String s;
                // Screens up to 240 pixels wide send "gomax" and wider ones send "gomax-w". For
                // example, 240 gives "gomax" and 320 gives "gomax-w". The URL row above always
                // sends "gomax".
                if (getWidth() <= 240) {
                    s = "gomax";
                } else {
                    s = "gomax-w";
                }

                EventBus.dispatch(s, this.searchItem, null);
                // Unlike the URL row, Back is added here after the event has been dispatched.
                if (backCommand != null) {
                    addCommand(backCommand);
                }
                this.searchMode = 1;
                Utils.menuMode = true;
                updateMenuButtons();
                this.softKeyMenu.setTitle("选项");
                return;
            }
        } else if ((item == this.urlItem || item == this.searchItem) && command == this.goCommand) {
            // Out of full screen the rows open the 网址 and 搜索 pages (the menu's commands, as a
            // tap on them in updateMenuButtonsPointer), through the page's command handler.
            onAction(item == this.urlItem ? MainMenu.urlItem : MainMenu.searchItem, this);
            return;
        } else if ((item == this.internetSiteItem || item == this.mobileSiteItem) && command == this.goCommand) {
            // Site shortcuts are ignored while busy, which is set while a row is open in place,
            // and while Utils.isSearchAvailable reports false.
            if (Utils.busy) {
                return;
            } else if (!Utils.isSearchAvailable()) {
                return;
            } else {
                openUrl(((ImageField)item).getValue());
                return;
            }
        } else if (command == this.moreCommand) {
            BookmarkMenu menu = null;
            if (this.currentTabIndex == this.historyTabIndex) {
                menu = new BookmarkMenu("历史记录", 2, Utils.labels[85]);
                HistoryStore.getInstance();
                HistoryStore.clearSelection();
            } else if (this.currentTabIndex == 0) {
                menu = new BookmarkMenu("书签列表", 1, Utils.labels[85]);
            }
            if (menu != null) {
                // The menu is loaded and linked to the tab's main menu and to the screen now shown
                // before it is pushed, so parentScreen refers to this page's screen and not to the
                // new menu.
                menu.onLoad();
                menu.mainMenu = Utils.currentTab.mainMenu;
                menu.parentScreen = FormNavigator.getCurrent();
                menu.setVisible(true);
                FormNavigator.push(menu);
                Component current;
                // Only on the history tab: if the pushed menu's move menu has a FolderNode in
                // focus, that folder's menu is rebuilt.
                if (this.currentTabIndex == this.historyTabIndex && menu.moveMenu != null && (current = menu.moveMenu.focusItem) instanceof FolderNode) {
                    ((FolderNode)current).refreshMenu();
                }
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Looks up a stored document for the URL, sets its item text, selects its first entry if it
     * has any, and lets the current tab wrap it in a menu that is then pushed. An unknown URL
     * pushes nothing.
     */
    public final void openUrl(String url) {
        ItemList document;
        if ((document = Utils.findDocument(url)) != null) {
            document.setItemText(Utils.labels[129]);
            if (document.getItemCount() > 0) {
                document.setSelectedIndex(0);
            }
            MainMenu menu;
            if ((menu = Utils.currentTab.createMenu(document)) != null) {
                menu.setUrl(url);
                menu.setVisible(true);
                FormNavigator.push(menu);
            }
        }
        opened = true;
    }

    /**
     * Called with searchMode (0 or 1) after Back, or with -1 to clear. A valid index refreshes the
     * icons and selects that row only if it is not already selected. -1 drops the goto and Back
     * commands, rebuilds the rows and clears the selection.
     */
    public final void selectSite(int index) {
        if (mainMenu == null) {
            return;
        }
        try {
            if (index != -1) {
                refreshIcons();
                if (mainMenu.selectedIndex == index) {
                    return;
                }
                mainMenu.setSelectedIndex(index);
                return;
            } else {
                if (gotoCommand != null) {
                    removeCommand(gotoCommand);
                }
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                resetSearchView();
                mainMenu.setSelectedIndex(-1);
                Image image = Utils.defaultIcon();
                this.searchItem.setImage(image);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Does nothing until buildLayout has created gotoCommand.
     */
    public final void updateMenuButtons() {
        if (this.gotoCommand == null) {
            return;
        }
        // The Go command is always removed first, so calling this repeatedly never adds it twice.
        removeCommand(this.gotoCommand);
        if (Utils.menuMode) {
            removeCommand(backCommand);
            removeCommand(deleteCommand);
            // Back alone is offered while the focused URL or search field is unedited since it was
            // set (its text not laid out again) and no text change is pending. Otherwise the pending
            // change flag is consumed, and Go/Search is shown together with Delete for non-empty text
            // or Back for empty text.
            if ((this.urlInput.focused && this.urlInput.dirty || this.searchInput.focused && this.searchInput.dirty) && !TextInputItem.textChanged) {
                addCommand(backCommand);
            } else {
                TextInputItem.textChanged = false;
                String label, text;
                // Example: searchMode 1 with "abc" typed gives 搜索 plus Delete, and with nothing
                // typed it gives 搜索 plus Back. searchMode 0 does the same with 转到 and the URL
                // field.
                if (this.searchMode == 1) {
                    label = "搜索";
                    text = this.searchInput.getText2();
                } else {
                    label = "转到";
                    text = this.urlInput.getText2();
                }
                // A single command object serves both modes, because its label is changed in place
                // before it is added.
                this.gotoCommand.label = label;
                addCommand(this.gotoCommand);
                addCommand(text.length() > 0 ? this.deleteCommand : this.backCommand);
            }
        }
        // an open soft-key menu closes; the bar keeps the commands set above and takes keys
        softKeyMenu.setOpen(false);
        this.menuDirty = false;
        refreshIcons();
        updateLayout();
        refresh();
        Display2.pendingRepaint |= 0x40;
    }

    /**
     * Leaves menu mode: clears both fields, rebuilds the main menu with the two rows and restores
     * their texts and item texts. It requires buildLayout to have run.
     */
    public final void resetSearchView() {
        mainMenu.clearItems();
        this.searchInput.setText("");
        this.urlInput.setText("");
        this.urlItem.setText("输入网址");
        this.searchItem.setText("搜索");
        refreshIcons();
        mainMenu.addItem(this.urlItem);
        mainMenu.addItem(this.searchItem);
        this.urlItem.setItemText(Utils.labels[147]);
        this.searchItem.setItemText(Utils.labels[149]);
        this.urlInput.setItemText(Utils.labels[159]);
        this.searchInput.setItemText(Utils.labels[167]);
        mainMenu.setItemText(Utils.labels[170]);
        // Cleared before updateMenuButtons, so that call only removes the Go command. Back and
        // Delete are removed explicitly just below.
        Utils.menuMode = false;
        TextInputItem.hintVisible = false;
        updateMenuButtons();
        if (backCommand != null) {
            removeCommand(backCommand);
        }
        if (deleteCommand != null) {
            removeCommand(deleteCommand);
        }
        this.softKeyMenu.setTitle("菜单");
        refreshMenu();
        int count = mainMenu.getItemCount();
        // Steps the selection through every row from first to last before the final selection
        // picks the row for searchMode. After a search, for example, the 搜索 row ends up selected.
        for (int i = 0;i < count;i++) {
            mainMenu.setSelectedIndex(i);
        }
        this.urlInput.clearSeparator();
        this.searchInput.clearSeparator();
        mainMenu.setSelectedIndex(searchMode);
    }

    /**
     * The stored code is read later: onAction(Command2, Viewable) handles input commands only
     * under -2, onKeyPressed's delete prompt needs 0, and hideMenu needs -1.
     */
    public final void handleSoftKey(int keyCode) {
        this.softKeyCode = keyCode;
        // Only -4 and -2 do anything. -4 resets the page. -2 clears the site menu and main-menu
        // selections (followFocus then focuses the entry at the side the keys came from). Both then
        // re-activate the selected tab.
        switch (keyCode) {
            case -4:
                reset();
                this.tabBar.setIndex(-1);
                ((TabItem)this.tabBar.items.get(this.tabBar.selected)).activate();
                return;
            case -3:
                return;
            case -2:
                break;
            case -1:
                return;
            default:
                return;
        }
        this.siteMenu.setSelectedIndex(-1);
        this.mainMenu.setSelectedIndex(-1);
        resetFocus();
        this.tabBar.setIndex(-1);
        ((TabItem)this.tabBar.items.get(this.tabBar.selected)).activate();
    }

    /**
     * Replaces the tab at bookmarkTabIndex with the 网址大全 document when one is found; otherwise the
     * old tab stays. Removing and adding at the same index keeps the tab order.
     */
    private void openSiteDirectory() {
        ItemList document;
        if ((document = Utils.findDocument("网址大全")) != null) {
            removeTab(this.bookmarkTabIndex);
            addTab(this.bookmarkTabIndex, document, null);
        }
    }

    public final void resetState() {
        // -1 sets every bit, so the whole page is marked for repaint before the superclass resets.
        pendingRepaint = -1;
        super.resetState();
        refreshIcons();
    }

    /**
     * Order matters here: goCommand is built first because createSiteItem, both fields and both
     * rows attach it. The site menu and the main menu are filled before setMenu and resetFocus
     * run, and the tabs are added after.
     */
    public final void buildLayout() {
        super.buildLayout();
        setupMenu();
        this.goCommand = new Command2("Go", 4, 8);
		if (this.siteMenu == null) {
			this.siteMenu = new ItemList(true, Utils.labels[175]);
			this.siteMenu.owner = this;
		}
        if (this.mobileSiteItem == null) {
            this.mobileSiteItem = createSiteItem("手机酷站", "bu");
        }
        if (this.internetSiteItem == null) {
            this.internetSiteItem = createSiteItem("互联网站", "ex");
        }
        this.siteMenu.addItem(this.mobileSiteItem);
        this.siteMenu.addItem(this.internetSiteItem);
        showMenuItem(this.siteMenu);
		// A new main menu is built on every call while the fields and rows are reused. Its width
		// is fixed at 200.
		this.mainMenu = new ItemList(true, Utils.labels[170]);
		this.mainMenu.owner = this;
        this.mainMenu.setWidth(200);
        if (this.urlInput == null) {
            this.urlInput = new UrlInputField("", "", 255, 4, ";", Utils.labels[159]);
            this.urlInput.getTextItem().textShown = false;
            this.urlInput.owner = this;
            this.urlInput.getTextItem().setWidth(120);
            this.urlInput.setInitialText("");
            this.urlInput.setLabel(Utils.labels[166]);
            this.urlInput.addCommand(this.goCommand, false);
            this.urlInput.setDisplayMode("url");
            this.urlInput.setListener((ActionListener) this);
            this.urlInput.fadeEnabled = true;
            this.urlInput.newWindowCommand = new Command2("新窗口打开", 8, 36);
            this.urlInput.mainCommand = new Command2("确认", 8, 31);
            this.urlInput.addCommand(this.urlInput.newWindowCommand);
            this.urlInput.addCommand(this.urlInput.mainCommand);
            // Only the URL field takes the page width before its first layout; the search field
            // keeps its own width.
            this.urlInput.width = this.getWidth();
            this.urlInput.layout();
        }
        if (this.searchInput == null) {
            this.searchInput = new UrlInputField("", "", 100, 0, ";", Utils.labels[167]);
            this.searchInput.getTextItem().textShown = false;
            this.searchInput.owner = this;
            this.searchInput.getTextItem().setWidth(120);
            this.searchInput.addCommand(this.goCommand, false);
            this.searchInput.setListener((ActionListener) this);
            this.searchInput.enableSymbols();
            this.searchInput.setDisplayMode("search");
            this.searchInput.showTitles = true;
            this.searchInput.newWindowCommand = new Command2("新窗口打开", 8, 36);
            this.searchInput.mainCommand = new Command2("确认", 8, 31);
            this.searchInput.addCommand(this.searchInput.newWindowCommand);
            this.searchInput.addCommand(this.searchInput.mainCommand);
            this.searchInput.layout();
        }
        // These two lines run on every call, unlike the URL field's initial text and label, which
        // are set only when it is created.
        this.searchInput.setInitialText("");
        this.searchInput.setLabel(Utils.labels[169]);
        Image image = Utils.defaultIcon();
        this.searchInput.getIconItem().setImage(image);
        if (this.urlItem == null) {
            this.urlItem = new ImageField("输入网址", null, Utils.labels[147]);
            this.urlItem.setCommand(this.goCommand);
            this.urlItem.setListener((ActionListener) this);
        }
        if (this.searchItem == null) {
            this.searchItem = new ImageField("搜索", image, Utils.labels[149]);
            this.searchItem.setCommand(this.goCommand);
            this.searchItem.setListener((ActionListener) this);
        }
        this.mainMenu.addItem(this.urlItem);
        this.mainMenu.addItem(this.searchItem);
        if (this.gotoCommand == null) {
            this.gotoCommand = new Command2("转到", 4, -1);
        }
        setMenu(this.mainMenu);
        this.locked = false;
        resetFocus();
        ImageCache.loadBuiltinIcons();
        ImageCache.closeStores();
        // The history tab shows the recent list, the visited list and the "更多历史" row, in that
        // order. Records are loaded and expired entries pruned before the lists are added.
        this.historyList = new ItemList(false, Utils.labels[85]);
        addTab(this.historyTabIndex, this.historyList, null);
        if (this.historyList.owner == null) {
            this.historyList.owner = this;
        }
		HistoryStore store;
		(store = HistoryStore.getInstance()).loadRecords();
        store.refreshFrequent();
        store.pruneExpired();
        this.historyList.addItem(store.recentList);
        this.historyList.addItem(HistoryStore.visitedList);
		createMoreMenus();
		// The check keeps a rebuilt layout from adding the "更多" row a second time. The same
		// applies to the bookmark list below.
		if (!this.historyList.containsItem(this.historyMenu)) {
			this.historyList.addItem(this.historyMenu);
        }
        
        // Registers this page with BookmarkManager and loads the bookmarks before the shared
        // bookmark list is placed at tab 0.
        this.loader = BookmarkManager.getInstance();
        BookmarkManager.bindListener(this);
        this.loader.loadBookmarks();
        this.loader.refreshTree();
        this.loader.refreshList();
        addTab(0, BookmarkManager.bookmarkList, null);
        // A no-op on this path, since the first call above already built both "更多" lists.
        createMoreMenus();
        if (!BookmarkManager.bookmarkList.containsItem(this.bookmarkMenu)) {
            BookmarkManager.bookmarkList.addItem(this.bookmarkMenu);
        }
        ImageCache.startCleanup(true);
        // From here on, page commands reach onAction(Command2, Viewable).
        setCommandHandler((ActionListener2) this);
        refreshMenuState();
        // The superclass navigation menu is dropped here and again in refreshMenuState, which
        // keeps it off the start page.
        if (navMenu != null) {
           removeCommand(navMenu);
        }
        openSiteDirectory();
        Utils.onStartup();
    }
    
    /**
     * Releases the menus, fields and rows and sets them to null, then releases the tab bar and the
     * tabs. buildLayout can rebuild them because it checks each field for null.
     */
    public final void dispose() {
        this.goCommand = null;
        mainMenu.release();
        mainMenu = null;
        this.siteMenu.release();
        this.siteMenu = null;
        this.urlInput.release();
        this.urlInput = null;
        this.searchInput.release();
        this.searchInput = null;
        this.urlItem.release();
        this.urlItem = null;
        this.searchItem.release();
        this.searchItem = null;
        this.internetSiteItem = null;
        this.mobileSiteItem = null;
        super.cleanup();
        if (this.gotoCommand != null) {
           removeCommand(this.gotoCommand);
        }
        this.gotoCommand = null;
        this.tabBar.release();
        // Walks from the last tab to the first, so removing a tab never moves a tab that has not
        // been visited yet.
        for (int i = this.tabPages.size - 1;i >= 0;i--) {
            ((ItemList)this.tabPages.get(i)).release();
            removeTab(i);
            getTabAt(i).release();
        }
        super.dispose();
    }

    /**
     * The superclass may add navMenu back; it is removed on every refresh.
     */
    public final void refreshMenuState() {
        super.refreshMenuState();
        if (navMenu != null) {
           removeCommand(navMenu);
        }
    }

    public final void cleanup() {
        super.cleanup();
    }

    /**
     * Event 0 on a text input clears the cache without the flag and, for a UrlInputField, loads
     * suggestions. A field in "url" display mode gets the URL history, any other mode gets the
     * search history. Event 1 clears the cache with the flag. Other events are ignored.
     */
    public final void onItemEvent(Component item, byte event) {
        switch (event) {
            case 0:
                if (item instanceof TextInputItem) {
                    clearCache(false);
                }
                if (item instanceof UrlInputField) {
                    UrlInputField field = (UrlInputField)item;
                    if ("url".equals(field.getDisplayMode())) {
                        field.setUrls(Utils.getUrlHistory());
                        return;
                    } else {
                        field.setUrls(Utils.getSearchHistory());
                        return;
                    }
                }
                break;
            case 1:
                if (item instanceof TextInputItem) {
                    clearCache(true);
                    break;
                }
                break;
        }
    }

   /**
    * The message warns about running downloads when DownloadManager reports any; otherwise it only
    * asks whether to exit.
    */
   public static void showExitConfirm() {
        Utils.showAlert("退出", DownloadManager.hasActiveDownloads() ? "您正在进行下载，确认退出浏览器？" : "确定退出Soo浏览器？", 3, true);
    }
    
   public final void onAction(Command2 command, Viewable element) {
        // The two exit commands always lead to the exit confirmation. Every other command goes
        // through the branches below.
        if (command != exitItem && command != exitAction) {
            // Input commands are handled only after handleSoftKey received -2. With any other
            // soft-key code, commands fall through to the tab switch, add-bookmark and tab
            // handlers below.
            if (this.softKeyCode == -2) {
                Component current = this.mainMenu.selectedItem;
                // Back closes the open field, selects the row matching searchMode, saves that mode
                // in Utils.lastSearchMode and clears busy.
                if (this.backCommand != null && command == this.backCommand) {
                    resetSearchView();
                    removeCommand(this.backCommand);
                    refreshMenuState();
                    selectSite(this.searchMode);
                    setEditing(false);
                    Utils.lastSearchMode = this.searchMode;
                    Utils.busy = false;
                    pendingRepaint |= 0xfffffffb;
                    refresh();
                    return;
                }
                String query = null;
                // Commands other than Go, 转到, the two 新窗口打开 commands and the two 确认 commands go to
                // the focused field. With no field focused they go to the current tab.
                if (command != this.goCommand && (this.gotoCommand == null || command != this.gotoCommand) && command != this.urlInput.newWindowCommand && command != this.searchInput.newWindowCommand && command != this.urlInput.mainCommand && command != this.searchInput.mainCommand) {
                    if (command == this.deleteCommand) {
                        // Delete clears whichever input field is focused, using the shared clear
                        // command; the row's bar is painted again, as after a key it takes.
                        pendingRepaint |= 0x10;
                        if (current == this.urlInput) {
                            this.urlInput.onAction(TextInputItem.clearCommand, current);
                            return;
                        } else if (current == this.searchInput) {
                            this.searchInput.onAction(TextInputItem.clearCommand, current);
                        }
                        return;
                    } else if (current == this.urlInput) {
                        this.urlInput.onAction(command, current);
                        return;
                    } else if (current == this.searchInput) {
                        this.searchInput.onAction(command, current);
                        return;
                    } else {
                        Utils.currentTab.onAction(command, element);
                        return;
                    }
                } else {
                    // kind 0 places a URL page and kind 2 places a search page. If neither branch
                    // matches, kind stays 0 and url stays null.
                    int kind = 0;
                    String url = null;
                    // The URL path runs when the URL field or row is focused, or when the URL
                    // field's 确认 was chosen, whatever has focus.
                    if (current == this.urlInput || current == this.urlItem || command == this.urlInput.mainCommand) {
                        String address;
                        // Both null and whitespace-only input show a prompt without navigating;
                        // the row keeps its field, focused, for the address.
                        if ((address = this.urlInput.getValue()) == null || address.trim().length() <= 0) {
                            setEditing(false);
                            updateMenuButtons();
							Toast.showMessage("请输入网址");
                            refresh();
                            return;
                        } else if ("wap.".equals(address.trim()) || "www.".equals(address.trim())) {
                            setEditing(false);
                            updateMenuButtons();
							Toast.showMessage("网址不完整，请重新输入！");
                            refresh();
                            return;
                        } else {
                            Utils.busy = false;
                            String prefix = "http://";
                            if (address.indexOf("://") == -1) {
                                address = prefix.concat(address);
                            }
                            url = address;
                            if (!PrefixStore.getInstance().getPrefixes().contains(url)) {
                                PrefixStore.getInstance().addPrefix(url);
                            }
                            BrowserPage2.commandCode = 1;
                        }
                    } else if (current == this.searchInput || current == this.searchItem || command == this.searchInput.mainCommand) {
                        kind = 2;
                        // The query is stored in the extra prefixes as typed, before normalizeUrl.
                        // If normalizeUrl throws, the typed query is used. The final URL is the
                        // search prefix followed by the query.
                        if ((query = this.searchInput.getValue()) == null || query.trim().length() <= 0) {
                            setEditing(false);
                            updateMenuButtons();
                            Toast.showMessage("请输入搜索信息");
                            refresh();
                            return;
                        } else {
                            if (!PrefixStore.getInstance().getExtraPrefixes().contains(query)) {
                                PrefixStore.getInstance().addExtraPrefix(query);
                            }
                            setEditing(false);
                            updateMenuButtons();
                            refresh();
                            try {
                                query = Utils.normalizeUrl(query);
                            } catch (Throwable e) {
                            }
                            url = Utils.getSearchPrefix() + query;
                            BrowserPage2.commandCode = 0;
                        }
                    }
                    // The view is reset only while the tab has at most 8 windows. With 9 or more,
                    // the field stays open.
                    if (Utils.currentTab.windows.size <= 8) {
                        resetSearchView();
                        // the row put back in focus takes no part of this key (its release would open it again)
                        this.mainMenu.selectedItem.lockInput();
                    } 
                    Utils.clearInput();
                    MainMenu item = null;
                    // opening in a new window needs the window list to allow it
                    if (command == this.urlInput.newWindowCommand || command == this.searchInput.newWindowCommand) {
                        // A new-window request returns here when the window list does not allow
                        // one. The view reset and cleared input above have already happened by
                        // then.
                        if (!Utils.currentTab.isRootAccessible()) {
                            return;
                        }
                        Utils.currentTab.openNewWindow();
                    } 
                    // kind stays 0 on the URL path and is set to 2 on the search path. It selects the
                    // kind of item placed.
                    if (kind == 2) {
                        item = Utils.currentTab.placeItem(2, url);
                    } else if (kind == 0) {
                        item = Utils.currentTab.placeItem(0, url);
                    }
                    if (item != null) {
						((BrowserPage)item).getCurrentPage().hasHistory = true;
						if (item instanceof GoMenuScreen) {
							GoMenuScreen searchPage = (GoMenuScreen)item;
							// query holds the query without the search prefix. On the URL path it is
							// still null.
							searchPage.pageText = query;
                        } 
                    } 
                    return;
                }
            }
            if (command == this.switchCommand) {
                // Cycles through the tabs. With 3 tabs, index 2 becomes (2 + 1) % 3 = 0.
                switchTab((this.currentTabIndex + 1) % this.tabPages.size);
                Utils.currentTab.refresh();
                return;
            }
            // Adds a bookmark from the history tab. selectedIndex 0 reads the recent list and 1
            // reads the visited list. If the current entry's "model" is not a BookmarkItem, the
            // dialog opens with a null title and URL.
            if (command == addBookmarkItem) {
                String url = null;
                String title = null;
                switch (this.historyList.selectedIndex) {
                    case 0: {
                        Object o;
                        if ((o = ((ImageField)HistoryStore.getInstance().recentList.currentItem).getValue("model")) instanceof BookmarkItem) {
                            BookmarkItem bookmark;
                            url = (bookmark = (BookmarkItem)o).url;
                            title = bookmark.title;
                        } 
                        break;
                    }
                    case 1: {
                        HistoryStore.getInstance();
                        Object o;
                        if ((o = ((ImageField)HistoryStore.visitedList.currentItem).getValue("model")) instanceof BookmarkItem) {
                            BookmarkItem bookmark;
                            url = (bookmark = (BookmarkItem)o).url;
                            title = bookmark.title;
                        } 
                        break;
                    }
                    default:
                        break;
                }
                BookmarkManager.getInstance();
                BookmarkManager.showAddBookmark(title, url, true, false);
                return;
            } 
            Utils.currentTab.onAction(command, element);
            return;
        } 
        showExitConfirm();
    }
    
    /**
     * Does nothing without a current list. Otherwise it clears that list's selection and the
     * current page's menu selection, then walks nested lists down to the innermost current item
     * and clears its parent's selection. For a FolderNode it also clears the folder's own list.
     */
    public final void resetFocus() {
        ItemList list;
        if ((list = this.currentList) == null) {
            return;
        } 
        list.setIndex(list.getIndex());
        Component current = list.selectedItem;
        list.setSelectedIndex(-1);
        selectMenu(getCurrentPage());
        // walk down to the innermost selected item
        while (current != null && current instanceof ItemList) {
            current = ((ItemList)current).currentItem;
        } 
        if (current instanceof FolderNode) {
            ((FolderNode)current).mainList.setSelectedIndex(-1);
        } 
        if (current != null) {
            ((ItemList)current.getParent()).setSelectedIndex(-1);
        } 
    }

    /**
     * The current list gets the key first, when keys are allowed. If the list did not take the
     * key, the tab bar may take it and switch tabs. Returns true when either one moved.
     */
    protected final boolean navigateByKey(int key, int dir) {
        int oldIndex = this.currentList.selectedIndex;
        boolean result = false;
        if (isKeyAllowed()) {
            result = this.currentList.handleKeyPress(key, dir);
        }
        int sel = this.currentList.selectedIndex;
        // In a list with children, a move to a lower index under dir 5 (key not 54) or dir 2 (key
        // not 52) is undone, and the key falls through to a tab switch.
        if (result && (sel < oldIndex || dir == 1 && sel > oldIndex) && this.currentList.hasChildren() && (dir == 5 && key != 54 || dir == 2 && key != 52)) {
            result = false;
            this.currentList.setSelectedIndex(oldIndex);
        }
        if (!result && isTabBarActive()) {
            int tabIndex = this.currentTabIndex;    
            // dir 5 goes to the next tab and dir 2 to the previous one. The result is clamped to
            // 0..size-1, so at either end the index does not change, no switch happens, and the
            // key falls through.
            if (dir == 5 && key != 54 && (this.tabBar.isWrapping || this.currentTabIndex < (this.tabPages.size - 1))) {
                tabIndex = this.currentTabIndex + 1;
                if (tabIndex > (this.tabPages.size - 1)) {
                    tabIndex = this.tabPages.size - 1;
                }
            } else if (dir == 2 && key != 52 && (this.tabBar.isWrapping || this.currentTabIndex > 0)) {
                tabIndex = this.currentTabIndex - 1;
                if (tabIndex < 0) {
                    tabIndex = 0;
                }
            }
            if (this.currentTabIndex != tabIndex) {
                switchTab(tabIndex);
                return true;
            }
        }
        // Outside the tab bar, the current page's menu is selected again and the tab bar returns
        // to its idle style.
        if (!isTabBarActive()) {
            selectMenu(getCurrentPage());
            this.tabBar.setStyle(Utils.labels[87]);
        }
        if (result) {
            refresh();
        }
        return result;
    }

    /**
     * Tab 2 gets the 网址大全 document again on every switch to it. softKeyCode goes back to -1, so
     * hideMenu will offer switchCommand again.
     */
    public final void switchTab(int index) {
        if(index == 2){
            openSiteDirectory();
		} 
        this.softKeyCode = -1;
        resetFocus();
        showTab(index);
        EventBus.dispatch("switchtab", this.currentList, null);
        pendingRepaint |= 0x103;
    }

    /**
     * Returns without changing tabs when isTabValid rejects the current index. Otherwise it shows
     * the given tab with its first entry selected and applies listWidth when it is non-zero.
     */
    public final void showTab(int tabIndex) {
        if(this.tabBar.attributes != null){
            this.tabBar.clearTabItems();
        }
        this.tabBar.setStyle(Utils.labels[89]);
        if (!isTabValid(this.currentTabIndex)) {
            return;
        }
        this.currentTabIndex = tabIndex;
        this.tabBar.setIndex(tabIndex);
        ItemList list = (ItemList)this.tabPages.get(tabIndex);
        this.currentList = list;
        this.currentList.setSelectedIndex(0);
        if (this.listWidth != 0) {
            list.setWidth(this.listWidth);
        }
        onTabChanged(this.currentTabIndex);
    }

    public final TabBar getTabBar() {
        return this.tabBar;
    }

    public final ItemList getActiveItem() {
        return this.currentList;
    }

    /**
     * Sets the site icons again. With clear set, it rebuilds the theme cache for the current mode,
     * described at the steps below.
     */
    public final void onLoadDone(boolean clear){
        this.mobileSiteItem.setImage("bu");
        this.internetSiteItem.setImage("ex");
        if(clear){
            // currentMode ^ 1 turns 0 into 1 and 1 into 0, so the other mode's keys are dropped
            // from the cache. This assumes the mode is 0 or 1.
            int inactiveMode = Utils.currentMode ^ 1;
            String[] keys = Utils.modeKeys[inactiveMode];
            for(int i1 = 0;i1 < keys.length;i1++){
                Utils.cache.remove(keys[i1]);
            }
            if(this.titleBar != null && this.titleBar.attributes != null){
                this.titleBar.attributes.reset();
            }
            clearItems(this.titleBar);
            clearItems(this.toolBar);
            clearItems(this.contentPanel);
            if(this.focusedItem != null && this.focusedItem.attributes != null){
                this.focusedItem.attributes.reset();
            }
            ItemList2 tabs;
            if(this.focusedItem instanceof TabBar && (tabs = ((TabBar)this.focusedItem).items) != null){
                int count = tabs.size;
                for(int i1 = 0;i1 < count;i1++){
                    Object o;
                    if((o = tabs.get(i1)) instanceof TabItem){
                        TabItem tab;
                        if((tab = (TabItem)o).attributes != null){
                            tab.attributes.reset();
                        }
                        if(tab.skin != null){
                            tab.skin.init();
                        }
                        if(tab.activeSkin != null){
                            tab.activeSkin.init();
                        }
                    }
                }
            }
            if(this.softKeyMenu != null && this.softKeyMenu.attributes != null){
                this.softKeyMenu.attributes.reset();
            }
			Hashtable hashtable;
			// After attributes and skins are reset, the current mode's table is copied into the
			// cache key by key, which replaces entries with the same key.
			Enumeration enumeration = (hashtable = Utils.getTable(Utils.modeKeys[Utils.currentMode])).keys();
            while(enumeration.hasMoreElements()){
                Object o = enumeration.nextElement();
                Utils.cache.put(o, hashtable.get(o));
            }
        }
    }

    /**
     * Acts only on an ItemList, resetting each child's attributes and reinitialising its
     * background. Any other component is left alone.
     */
    private static void clearItems(Component item){
        if(item instanceof ItemList){
            Component[] items = ((ItemList)item).getChildren();
            for(int i = 0;i < items.length;i++){
                if(items[i].attributes != null){
                    items[i].attributes.reset();
                }
                if(items[i].background != null){
                    items[i].background.init();
                }
            }
        }
    }
    
    protected final void paintBars(Graphics graphics) {
         super.paintBars(graphics);
    }

   /**
    * The superclass overlay is skipped only in landscape mode while busy and no load is active.
    * During a load it is always painted.
    */
   protected final void paintOverlay(Graphics graphics) {
        LoadTask progress = getPageHost();
        if (!Utils.landscapeMode || !Utils.busy || (progress != null && progress.isActive())) {
            super.paintOverlay(graphics);
        } 
        if (progress != null && progress.isActive()) {
            // In landscape, the first frame of a load opens the soft-key menu, hidden, and returns
            // without drawing the progress bar; the bar is drawn from the next frame on.
            if (Utils.landscapeMode && !this.softKeyMenu.isOpen()) {
                this.softKeyMenu.setOpen(true);
                this.softKeyMenu.setVisible(false);
                this.menuDirty = false;
                updateLayout();
                refresh();
                return;
            }
            this.needsRepaint = true;
            Component item;
            // The current page item shows its upload indicator while loading; the flag check sets
            // it and refreshes only once.
            if ((item = Utils.currentTab.getPageView().getItem(Utils.currentTab.getIndex())) != null && (item instanceof ImageField) && !((ImageField)item).uploadVisible) {
                ((ImageField)item).uploadVisible = true;
                ((ImageField)item).refresh();
            }
            FileSizeItem sizeItem;
            (sizeItem = progress.getTextItem()).readAttributes(Utils.getStyle(210 + Utils.currentMode));
            this.cancelButton.readAttributes(Utils.getStyle(212 + Utils.currentMode));
            Graphics2 graphics2 = new Graphics2(graphics);
            int width = getWidth(), height = getHeight();
            if(!this.cancelButton.isLaidOut()){
                this.cancelButton.layout(width, width, height);
            }
            // space left for the progress bar between the margins of the cancel button
            int barWidth = width - (this.cancelButton.width << 1) - 2 - 2;
            // The bar is laid out again only when it was never laid out or when its width has
            // changed, for example after a rotation.
            if(!sizeItem.isLaidOut() || barWidth != sizeItem.width){
                sizeItem.layout(barWidth, barWidth, height);
            }
            sizeItem.paint(this.cancelButton.width + 2, getHeight() - sizeItem.totalSize, this.cancelButton.width + 2, this.cancelButton.width + barWidth, graphics2);
            // The 取消 button is drawn at the bottom right, as tall as the bar, only when not busy.
            // Taps in that area are ignored while busy too.
            if(!Utils.busy){
                int buttonX = getWidth() - this.cancelButton.width;
                this.cancelButton.height = sizeItem.totalSize;
                this.cancelButton.paint(buttonX, getHeight() - this.barHeight, buttonX, width, graphics2);
            }
            Display2.globalFlag = false;
            return;
        } 
        Component item;
        // With no load running, an item that still shows its upload indicator and has no value
        // hides it and asks for a repaint.
        if ((item = Utils.currentTab.getPageView().getItem(Utils.currentTab.getIndex())) != null && (item instanceof ImageField) && ((ImageField)item).getValue() == null && ((ImageField)item).uploadVisible) {
            ((ImageField)item).uploadVisible = false;
            ((ImageField)item).refresh();
            pendingRepaint |= 4;
            refresh();
        } 
        this.needsRepaint = false;
        // In landscape, an active soft-key menu that is not being dragged is closed and hidden
        // once loading ends.
        if (Utils.landscapeMode && this.softKeyMenu.isActive && !this.softKeyMenu.pointerDragging) {
            this.softKeyMenu.setOpen(false);
            this.softKeyMenu.setVisible(false);
            this.menuDirty = false;
            updateLayout();
            refresh();
        } 
    }

    /**
     * Returns null when there is no current tab or when the tab belongs to another page. Otherwise
     * it finds the task by the tab's index.
     */
    public final LoadTask getPageHost() {
        Utils utils;
        if ((utils = Utils.currentTab) != null && utils.owner == this) {
            return LoadTask.findById(utils.getIndex());
        } 
        return null;
    }

    public final void onStart() {
        refresh();
    }

    public final void cancelLoad() {
        refresh();
    }

    public final void abortLoad() {
        refresh();
    }

    /**
     * Repaints only when a task exists and has a text item to show progress.
     */
    public final void onProgress() {
        LoadTask progress;
        if ((progress = getPageHost()) != null && progress.getTextItem() != null) {
            refresh();
        } 
    }

    public final void setTask(LoadTask progress) {
    }

    /**
     * During a load, the key's action bit is recorded and the key handled by isKeyHandled is
     * consumed with result 6. Other keys go to the superclass.
     */
    public final int onKeyPressed(int keyCode) {
       LoadTask progress;
       if ((progress = getPageHost()) != null && progress.isActive()) {
            int action = 0;
            try {
                action = getKeyAction(keyCode);
            } catch (Exception e) {
            }
            if (action != 0) {
                int mask = 1 << action;
               pressedKeys |= mask;
               releasedKeys &= ~mask;
            } 
            if (isKeyHandled(keyCode, action)) {
                return 6;
            } 
        } 
        int result;
        if ((result = super.onKeyPressed(keyCode)) == 0) {
            // Key code -8, unhandled, with softKeyCode 0 on the bookmark or history tab and no
            // "更多" row focused, opens a delete confirmation. Bookmarks are confirmed only while
            // the list has more than one item.
            if (keyCode == -8 && this.softKeyCode == 0 && !historyMenu.focused && !bookmarkMenu.focused && (currentTabIndex == historyTabIndex || currentTabIndex == 0)) {
                if (currentTabIndex == 0) {
                    if (BookmarkManager.bookmarkList.getItemCount() > 1) {
                        Utils.showAlert("删除", "删除书签？", 15, true);
                    }
                } else if (currentTabIndex == historyTabIndex) {
                    Utils.showAlert("删除", "删除该历史记录？", 14, true);
                }
            }
            // An unhandled key always removes switchCommand. A handled one lets hideMenu decide.
            removeCommand(switchCommand);
        } else {
            hideMenu();
        }
        return result;
    }

    /**
     * A key handled by isKeyHandled during a load is passed to handleKeyUp while busy. When not
     * busy and no menu is visible, it cancels the load as a tap on 取消 does.
     */
    public final int onKeyReleased(int keyCode) {
       LoadTask progress;
       if ((progress = getPageHost()) != null && progress.isActive()) {
            int action = 0;
            try {
               action = getKeyAction(keyCode);
            } catch (Exception e) {
            }
            if (action != 0) {
                int mask = 1 << action;
               pressedKeys |= mask;
               releasedKeys &= ~mask;
            } 
            if (isKeyHandled(keyCode, action)) {
                if (Utils.busy) {
                    handleKeyUp(keyCode);
                    return 0;
                } else if (!isMenuVisible()) {
                   Content page = progress.display;
                   progress.cancel();
                    // A BrowserPage2 with an owning display has that display detached and
                    // disposed, and the link is cleared. Without one, the page is reset in place.
                    // handlePointerEvent repeats the same steps.
                    if (page != null && page instanceof BrowserPage2) {
                        BrowserPage2 browser = (BrowserPage2)page;
                        Display2 display;
                        if ((display = browser.owner) != null) {
                            display.detach();
                            display.dispose();
                            browser.owner = null;
                        } else {
                            browser.resetAll();
                        } 
                    }
                    pendingRepaint |= 0x143;
                    return 6;
                } 
            } 
        } 
        return super.onKeyReleased(keyCode);
    }

    /**
     * Leaving the tab bar for another item sets the tab bar's idle style, and an open search view
     * is closed before the superclass runs.
     */
    protected final void resetView(Component item) {
        if (item != this.focusedItem) {
            this.tabBar.setStyle(Utils.labels[87]);
        } 
        if (Utils.menuMode) {
            resetSearchView();
        } 
        super.resetView(item);
    }

    /**
     * A press goes to the first of these that takes it: an open popup, the focused item (outside
     * menu mode, when no menu drag is running), or, in menu mode, the content panel for presses
     * above the soft-key menu.
     */
    public final boolean handlePointerInChildren(int x, int y) {
        boolean handled = false;
        if (Utils.popupMenu != null && Utils.popupActive) {
            handled = handlePopupPress(x, y);
        } 
        if (!handled && this.focusedItem != null && !Utils.menuMode && !getMenuBar().pointerDragging) {
            handled = this.focusedItem.pointerPressed(x - this.focusedItem.x, y - this.focusedItem.y);
            if (handled) {
                // A press taken by the focused item clears the list selection and the soft-key
                // code, so hideMenu will offer switchCommand.
                this.currentList.setSelectedIndex(-1);
                this.softKeyCode = -1;
                resetView(this.focusedItem);
            }
        } 
        if (!handled && Utils.menuMode && this.softKeyMenu != null && !isMenuVisible() && y < this.softKeyMenu.y) {
            this.contentPanel.pointerPressed(x - this.contentPanel.x, y - this.contentPanel.y);
            if(!handled && this.softKeyMenu != null && isMenuVisible()) {
                if (!this.softKeyMenu.pointerPressed(x - this.softKeyMenu.x, y - this.softKeyMenu.y)) {
                    closeSoftKeyMenu();
                } else {
                    pendingRepaint |= 64;
                }
            }
           handled = true;
        } 
        LoadTask progress;
        // During a load, a press in the cancel area, below the soft-key menu and right of the
        // middle (x above 120 on a 240-pixel screen), is consumed here. The cancel happens on
        // release in handlePointerEvent.
        if ((progress = getPageHost()) != null && progress.isActive() && this.softKeyMenu != null && this.cancelButton != null && !isMenuVisible() && !Utils.busy && y > this.softKeyMenu.y && x > this.screenWidth / 2) {
            return true;
        } 
        if (!handled) {
            boolean result = super.handlePointerInChildren(x, y);
            if (!isTabBarActive()) {
                selectMenu(getCurrentPage());
               this.tabBar.setStyle(Utils.labels[87]);
            } 
            hideMenu();
            return result;
        } 
        return handled;
    }

    /**
     * In menu mode, drags are forwarded to the first main-menu row. While busy, every drag is
     * consumed here; otherwise it goes to the superclass.
     */
    public final boolean handlePointerInParent(int x, int y) {
        boolean handled = false;
        if (Utils.menuMode) {
            this.mainMenu.itemAt(0).handlePointerDragged(x - this.mainMenu.x, y - this.mainMenu.y);
        } 
        if (Utils.busy) {
            handled = true;
        } 
        if (!handled) {
            return super.handlePointerInParent(x, y);
        }
        return handled;
    }

    /**
     * A release in menu mode above the soft-key menu goes to the content panel. If the panel does
     * not take it, the search view closes, so a tap outside the field leaves menu mode.
     */
    public final boolean handlePointerEvent(int x, int y) {
        boolean handled = false;
        if (Utils.menuMode && this.softKeyMenu != null && !isMenuVisible() && y < this.softKeyMenu.y) {
            boolean result;
            if (!(result = this.contentPanel.pointerReleased(x - this.contentPanel.x, y - this.contentPanel.y))) {
                resetSearchView();
            } 
            if(!result && this.softKeyMenu != null && isMenuVisible()){
                if(!this.softKeyMenu.pointerReleased(x - this.softKeyMenu.x, y - this.softKeyMenu.y)){
                    closeSoftKeyMenu();
                } else {
                    pendingRepaint |= 64;
                }
            }
            handled = true;
        } 
        if (!handled && Utils.popupMenu != null && Utils.popupActive) {
           handled = handlePopupRelease(x, y);
        } 
        LoadTask progress = getPageHost();

        // The same cancel area as in handlePointerInChildren: a release there cancels the load and
        // tears down the loading page.
        if(!handled && progress != null && progress.isActive() && this.softKeyMenu != null && this.cancelButton != null && !isMenuVisible() && !Utils.busy && y > this.softKeyMenu.y && x > this.screenWidth / 2){
            Content page = progress.display;
            progress.cancel();
            if(page != null && page instanceof BrowserPage2){
                BrowserPage2 browser = (BrowserPage2)page;
                Display2 display;
                if((display = browser.owner) != null){
                    display.detach();
                    display.dispose();
                    browser.owner = null;
                } else {
                    browser.resetAll();
                }
            }
            pendingRepaint |= 0x143;
            return true;
        } 
        if(!handled){
            boolean pressed = super.handlePointerEvent(x, y);
            hideMenu();
            return pressed;
        }
        return handled;
    }

    /**
     * Offers switchCommand only while softKeyCode is -1; any other code removes it.
     */
    private void hideMenu(){
        if(this.softKeyCode == -1){
            addCommand(this.switchCommand);
            return;
        }
        removeCommand(this.switchCommand);
    }

    /**
     * Closes an open search view on return, but only while needsRepaint is set, that is, when the
     * last overlay paint ran during a load.
     */
    public final void onShow() {
        super.onShow();
        if (Utils.menuMode && this.needsRepaint) {
            resetSearchView();
        } 
    }

    /**
     * Builds each "更多" list only once. Each holds a single row carrying moreCommand, which
     * onAction handles according to the current tab.
     */
    private void createMoreMenus() {
        if (this.bookmarkMenu == null) {
            this.bookmarkMenu = new ItemList(false);
            Image image = Utils.loadImage("bv");
            ImageField field;
            (field = new ImageField("更多书签", image, Utils.labels[171])).addCommand(this.moreCommand, false);
            field.setListener((ActionListener) this);
            this.bookmarkMenu.addItem(field);
        } 
        if (this.historyMenu == null) {
            this.historyMenu = new ItemList(false);
            Image image = Utils.loadImage("bv");
            ImageField field;
            (field = new ImageField("更多历史", image, Utils.labels[171])).addCommand(this.moreCommand, false);
            field.setListener((ActionListener) this);
            this.historyMenu.addItem(field);
        } 
    }

    /**
     * Refuses a drag that starts on the site menu, on the focused item, or on the popup within the
     * bottom 40 pixels plus the menu height. It also refuses any drag while busy. Otherwise the
     * superclass result stands.
     */
    public final boolean canDragAt(int x, int y) {
        boolean canDrag;
        if (canDrag = super.canDragAt(x, y)) {
            if (this.siteMenu.contains(x - this.siteMenu.x, y - this.siteMenu.y)) {
                canDrag = false;
            } else if (this.focusedItem.contains(x - this.focusedItem.x, y - this.focusedItem.y)) {
               canDrag = false;
            } else if (Utils.busy) {
               canDrag = false;
           } else if (Utils.popupMenu.containsPoint(x - Utils.popupMenu.x, y - Utils.popupMenu.y) && y > getHeight() - 40 - getMenuHeight()) {
               canDrag = false;
           } 
        } 
        return canDrag;
    }

    /**
     * In menu mode, a tap on the open field presses that field's menu command again. Outside it, a
     * tap on a row presses the URL command for kind 0 or the search command for kind 1. Each
     * command is enabled just before it is pressed.
     */
    public final void updateMenuButtonsPointer(int x, int y) {
        if (Utils.menuMode) {
            if (this.searchMode == 0) {
                if (this.urlInput.contains(x - this.mainMenu.x, y - this.mainMenu.y)) {
                    Command2 command;
                    (command = MainMenu.urlItem).enabled = true;
                    onCommandPressed(command);
                } 
            } else if (this.searchMode == 1 && this.searchInput.contains(x - this.mainMenu.x, y - this.mainMenu.y)) {
                    Command2 command;
                    (command = MainMenu.searchItem).enabled = true;
                   onCommandPressed(command);
            } 
        } else {
            Component item;
            if ((item = this.mainMenu.getItemAt(x - this.mainMenu.x, y - this.mainMenu.y)) != null) {
                int kind;
                if ((kind = this.mainMenu.getItemKind(item)) == 0) {
                    Command2 command;
                    (command = MainMenu.urlItem).enabled = true;
                    onCommandPressed(command);
                } else if (kind == 1) {
                    Command2 command;
                    (command = MainMenu.searchItem).enabled = true;
                   onCommandPressed(command);
                } 
            } 
        } 
        // On the bookmarks tab, a tap inside the list also presses the open command.
        if (this.currentTabIndex == 0 && this.currentList.contains(x - this.currentList.x, y - this.currentList.y)) {
            Command2 command;
            (command = MainMenu.openItem).enabled = true;
            onCommandPressed(command);
        } 
    }
    
    /**
     * Disables the menu items that do not apply to the start page. While the menu bar is active,
     * only the add-bookmark action and the current tab's entry are disabled.
     */
    public final void updateMenuState() {
        if (getMenuBar().isActive) {
            addBookmarkAction.enabled = false;
            ((Command2)this.tabItems.elementAt(Utils.currentTab.getIndex())).enabled = false;
            return;
        } 
        // With one window, every window-management command is disabled.
        if (Utils.currentTab.windows.size == 1) {
            this.closeOtherItem.enabled = false;
            this.closeCurrentItem.enabled = false;
            this.closeAllItem.enabled = false;
            this.windowListItem.enabled = false;
            this.switchWindowItem.enabled = false;
        } 
        if (hasLoadingPage()) {
            MainMenu.urlItem.enabled = false;
            MainMenu.searchItem.enabled = false;
        } 
        if (this.softKeyCode != 0 || this.bookmarkMenu.focused || this.historyMenu.focused) {
            this.newWindowOpenItem.enabled = false;
        } 
        this.findInPageItem.enabled = false;
        this.weiboItem.enabled = false;
        this.homeItem.enabled = false;
        // Add-bookmark stays enabled only on page 1, with soft-key code 0 and the "更多历史" row not
        // focused.
        if (getCurrentPage() != 1 || this.softKeyCode != 0 || this.historyMenu.focused) {
            addBookmarkItem.enabled = false;
        } 
        if (this.searchInput.focused) {
            this.searchInput.updateDeleteState(this.searchInput.getValue());
        } else if (this.urlInput.focused) {
            this.urlInput.updateDeleteState(this.urlInput.getValue());
        } 
        if (!Utils.currentTab.hasTab(3)) {
            this.refreshItem.enabled = false;
        } 
        if (!Utils.currentTab.hasTab(2)) {
            forwardItem.enabled = false;
        }
        if (!Utils.currentTab.hasTab(1)) {
            backItem.enabled = false;
        }
        if (!Utils.hasFeature(1)) {
            this.copyItem.enabled = false;
        }
        if (!Utils.hasFeature(2)) {
            this.clipboardItem.enabled = false;
            this.downloadManagerItem.enabled = false;
        } 
        if (ClipboardScreen.getInstance().size() == 0) {
            this.pagePropsItem.enabled = false;
        } 
        sharePageItem.enabled = false;
        // Each of these pairs keeps one item enabled. For example, fullLoad set disables
        // openShortcut and leaves closeShortcut enabled.
        if (SettingsScreen.fullLoad) {
            this.openShortcut.enabled = false;
        } else {
            this.closeShortcut.enabled = false;
        }
        if (SettingsScreen.enabled) {
            MainMenu.cursorModeItem.enabled = false;
        } else {
             MainMenu.mouseModeItem.enabled = false;
        }
        if (Utils.landscapeMode) {
            this.landscapeToggleItem.enabled = false;
        } else {
           this.fullscreenCloseItem.enabled = false;
        }
        if (Utils.uploadVisible) {
            this.fullscreenOpenItem.enabled = false;
        } else {
           this.screenAdaptItem.enabled = false;
        }
        this.saveImageItem.enabled = false;
    }

    /**
     * Hides the page, clears the site and main-menu selections while keeping their indexes, and
     * removes switchCommand before posting soft key -4.
     */
    public final void reset() {
        setVisible(false);
        this.siteMenu.setIndex(this.siteMenu.getIndex());
        this.siteMenu.setSelectedIndex(-1);
        this.mainMenu.setIndex(this.mainMenu.getIndex());
        this.mainMenu.setSelectedIndex(-1);
        resetFocus();
        removeCommand(this.switchCommand);
        Display2.pendingRepaint |= 0x40;
        postSoftKey(-4);
    }
}
