/*
 * Builds a browser screen with a list of components and a soft-key menu made of shared, static
 * Command2 objects that initItems creates once. addBaseItems nests the sub commands under the
 * top-level menus and removeItems takes them out again. baseItemsVisible records which of the two
 * ran last, so neither repeats its nesting or removal. populateTabMenu and refreshMenu add four
 * tab commands and, for two or more windows, one command per window; clearTabItems later removes
 * those window commands from whichever screen they were put on. Key presses, releases and repeats
 * pass through ShortcutHandler first, and a shortcut's action code replaces the key before
 * Display2 sees it.
 */
import java.util.Vector;

public class MainMenu extends Display2 {
	public static Command2 openItem;
	private static Command2 bookmarksMenu;
	private static Command2 windowMenu;
	private static Command2 toolsMenu;
	private static Command2 shareMenu;
	private static Command2 settingsMenu;
	static Command2 navMenu;
	private static Command2 helpMenu;
	public static Command2 exitItem;
	public static Command2 homeItem;
	public static Command2 searchItem;
	public static Command2 urlItem;
	public static Command2 historyItem;
	public static Command2 starItem;
	public static Command2 manageStarItem;
	public static Command2 bookmarkListItem;
	public static Command2 addBookmarkItem;
	public static Command2 newWindowItem;
	public static Command2 windowListItem;
	public static Command2 switchWindowItem;
	public static Command2 closeCurrentItem;
	public static Command2 closeAllItem;
	public static Command2 closeOtherItem;
	public static Command2 incognitoItem;
	public static Command2 copyItem;
	public static Command2 clipboardItem;
	public static Command2 downloadManagerItem;
	public static Command2 trafficStatsItem;
	public static Command2 findInPageItem;
	public static Command2 clearHistoryItem;
	public static Command2 pagePropsItem;
	public static Command2 weiboItem;
	public static Command2 openShortcut;
	public static Command2 closeShortcut;
	private static Command2 currentPageItem;
	public static Command2 smsShareItem;
	public static Command2 browserItem;
	public static Command2 sharePageItem;
	public static Command2 weiboShareItem;
	public static Command2 browseModeItem;
	public static Command2 screenAdaptItem;
	public static Command2 zoomModeItem;
	private static Command2 operationModeItem;
	public static Command2 mouseModeItem;
	public static Command2 cursorModeItem;
	private static Command2 fullscreenModeItem;
	public static Command2 fullscreenOpenItem;
	public static Command2 fullscreenCloseItem;
	public static Command2 themeModeItem;
	public static Command2 systemSettingsItem;
	public static Command2 landscapeToggleItem;
	public static Command2 refreshItem;
	public static Command2 forwardItem;
	public static Command2 backItem;
	public static Command2 helpDocItem;
	public static Command2 checkUpdateItem;
	public static Command2 detectUpdateItem;
	public static Command2 aboutItem;
	public static Command2 detectNetworkItem;
	public static Command2 feedbackItem;
	public static Command2 newWindowOpenItem;
	public static Command2 cancelFullscreenItem;
	public static Command2 saveImageItem;
	public static Command2 closeCurrentPageItem;
	public static Command2 closeAllTabsItem;
	public static Command2 closeOtherTabsItem;
	public static Command2 addBookmarkAction;
	/**
	 * Commands built by populateTabMenu for the open windows, kept so clearTabItems can take them
	 * off tabMenuOwner, the screen they were added to. Both fields are static and shared by every
	 * instance.
	 */
	public static Vector tabItems = new Vector();
	public static Display2 tabMenuOwner = null;
	public static Command2 backAction;
	public static Command2 exitAction;
	public static Command2 returnButton;
	public static Command2 returnAction;
	public static Command2 confirmButton;
	public static Command2 exitButton;
	/**
	 * True until addBaseItems nests the sub commands, and true again after removeItems takes them
	 * out. Each of the two methods does that work only in the opposite state.
	 */
	private boolean baseItemsVisible = true;
	public static Command2 shrinkButton;
	public static Command2 enlargeButton;
	/**
	 * Set by requestRebuild; refreshMenu does nothing while it is false.
	 */
	private boolean rebuildPending = false;
	// The names ReaderView uses for the zoom pair: zoomCommand zooms out, fitCommand zooms back in.
	public static Command2 zoomCommand;
	public static Command2 fitCommand;
	// The screen the shared commands are put on: this one.
	protected final MainMenu display = this;

	public MainMenu(String title) {
		this(title, null);
	}

	/**
	 * The flags argument is not used; both public constructors end in the private one.
	 */
	public MainMenu(String title, Attributes attrs, byte flags) {
		this(title, attrs);
	}

	private MainMenu(String title, Attributes attrs) {
		super(title, attrs, true);
	}

	/**
	 * A Component goes to the list here, while add(Command2) further down puts a command on the
	 * soft keys. The static type of the argument picks the overload.
	 */
	public final int add(Component comp) {
		return addItem(comp);
	}

	/**
	 * The owner is set before the component joins the list. A showing screen is laid out and
	 * repainted at once; a hidden one is not touched. The result is the list size minus one, which
	 * is the new item's index when the list appends.
	 */
	public int addItem(Component comp) {
		comp.owner = this;
		mainList.add(comp);
		if (isShown()) {
			refreshLayout();
		}
		return mainList.size() - 1;
	}

	public final int addLabeledItem(String label, Attributes attrs) {
		return addItem(new TextBlock(null, label, attrs));
	}

	public final int addLabel(String label) {
		return addItem(new TextBlock(null, label));
	}

	/**
	 * Empties the list, and lays the screen out again only if it is showing.
	 */
	public final void clearItems() {
		mainList.removeAll();
		if (isShown()) {
			refreshLayout();
		}
	}

	/**
	 * Makes sure the shared commands exist before the screen uses them; initItems returns at once
	 * after its first run.
	 */
	public void onLoad() {
		initItems();
	}

	/**
	 * Lays the items out again on the next paint and asks for that paint.
	 */
	private void refreshLayout() {
		invalidateLayout();
		scheduleRepaint();
	}

	/**
	 * Delegates to Display2.cleanup; TrafficMenu overrides this to drop its own references first.
	 */
	public void release() {
		super.cleanup();
	}

	/**
	 * Called once the screen's items are set up: the next showing lays it out from scratch.
	 */
	public void initLayout() {
		this.laidOut = false;
	}

	/**
	 * Creates the shared commands once for the whole program, with openItem as the marker, so
	 * later calls return without replacing commands that screens already hold. detectNetworkItem
	 * is created only when Utils.isNetworkDetectSupported is false and otherwise stays null.
	 * addBaseItems and removeItems test the same condition before using it.
	 */
	public static void initItems() {
		if (openItem != null) {
			return;
		}

		openItem = new Command2("打开", 8, 7);
		bookmarksMenu = new Command2("书签", 8, 8);
		windowMenu = new Command2("窗口", 8, 8);
		toolsMenu = new Command2("工具", 8, 8);
		shareMenu = new Command2("分享", 8, 8);
		settingsMenu = new Command2("设置", 8, 8);
		navMenu = new Command2("导航", 8, 8);
		helpMenu = new Command2("帮助", 8, 8);
		exitItem = new Command2("退出", 8, 8);
		homeItem = new Command2("首页 0", 8, 8);
		searchItem = new Command2("搜索", 8, 8);
		urlItem = new Command2("网址 #2", 8, 8);
		historyItem = new Command2("历史 #4", 8, 8);
		starItem = new Command2("星星抽屉 *", 8, 8);
		manageStarItem = new Command2("抽屉管理 #*", 8, 8);
		bookmarkListItem = new Command2("书签列表 #3", 8, 8);
		addBookmarkItem = new Command2("加入书签 #5", 8, 8);
		newWindowItem = new Command2("新建窗口 #6", 8, 8);
		windowListItem = new Command2("窗口列表", 8, 8);
		switchWindowItem = new Command2("窗口切换 3", 8, 8);
		closeCurrentItem = new Command2("关闭当前", 8, 8);
		closeAllItem = new Command2("关闭所有", 8, 8);
		closeOtherItem = new Command2("关闭其他", 8, 9);
		incognitoItem = new Command2("无痕浏览 #7", 8, 8);
		copyItem = new Command2("复制", 8, 8);
		clipboardItem = new Command2("剪贴板", 8, 8);
		downloadManagerItem = new Command2("下载管理", 8, 8);
		trafficStatsItem = new Command2("流量统计", 8, 8);
		findInPageItem = new Command2("页内查找", 8, 8);
		clearHistoryItem = new Command2("清除记录", 8, 8);
		pagePropsItem = new Command2("页面属性", 8, 8);
		cancelFullscreenItem = new Command2("取消全屏浏览", 8, 8);
		saveImageItem = new Command2("保存图片", 8, 8);
		openShortcut = new Command2("打开", 8, 8);
		closeShortcut = new Command2("关闭", 8, 8);
		weiboItem = new Command2("发微博", 8, 8);
		currentPageItem = new Command2("当前页面", 8, 8);
		smsShareItem = new Command2("短信分享", 8, 8);
		sharePageItem = new Command2("分享页面", 8, 8);
		browserItem = new Command2("浏览器", 8, 8);
		weiboShareItem = new Command2("微博分享", 8, 8);
		browseModeItem = new Command2("浏览模式 ##", 8, 8);
		screenAdaptItem = new Command2("屏幕适配", 8, 8);
		zoomModeItem = new Command2("缩放模式", 8, 8);
		operationModeItem = new Command2("操作模式", 8, 8);
		mouseModeItem = new Command2("鼠标模式", 8, 8);
		cursorModeItem = new Command2("光标模式", 8, 8);
		fullscreenModeItem = new Command2("全屏模式 #0", 8, 8);
		fullscreenOpenItem = new Command2("打开", 8, 9);
		fullscreenCloseItem = new Command2("关闭", 8, 9);
		themeModeItem = new Command2("主题模式", 8, 8);
		systemSettingsItem = new Command2("系统设置", 8, 8);
		landscapeToggleItem = new Command2("横竖屏切换", 8, 8);
		refreshItem = new Command2("刷新 1", 8, 8);
		forwardItem = new Command2("前进 9", 8, 8);
		backItem = new Command2("后退 7", 8, 8);
		helpDocItem = new Command2("帮助说明", 8, 8);
		checkUpdateItem = new Command2("检查更新", 8, 8);
		detectUpdateItem = new Command2("检测更新", 8, 8);
		aboutItem = new Command2("关于", 8, 8);
		feedbackItem = new Command2("意见反馈", 8, 8);
		if (!Utils.isNetworkDetectSupported()) {
			detectNetworkItem = new Command2("检测网络", 8, 8);
		}
		newWindowOpenItem = new Command2("新窗口打开", 8, 8);
		new Command2("反馈", 8, 8);
		closeCurrentPageItem = new Command2("关闭当前页", 8, 8);
		closeAllTabsItem = new Command2("关闭全部", 8, 8);
		closeOtherTabsItem = new Command2("关闭其他", 8, 8);
		addBookmarkAction = new Command2("加入书签 ", 8, 9);
		exitAction = new Command2("退出", 7, 10);
		returnButton = new Command2("返回", 2, 9);
		backAction = new Command2("后退", 2, 8);
		returnAction = new Command2("返回", 2, 8);
		shrinkButton = new Command2("缩小", 2, 6);
		enlargeButton = new Command2("放大", 4, -1);
		zoomCommand = shrinkButton;
		fitCommand = enlargeButton;
		confirmButton = new Command2("确认", 4, 8);
		exitButton = new Command2("退出", 2, 8);
	}

	/**
	 * Sets menu style entry 67, adds the four tab commands, and drops any window commands a
	 * previous call added, possibly on another screen. When two or more windows are open, it then
	 * adds one command per window. The window at index i gets id i + 30, so three windows give 30,
	 * 31 and 32. A NavigationPage window gets a fixed label instead of its window title.
	 */
	public void populateTabMenu() {
		this.softKeys.getMenuList().setStyle(Utils.stringTable[67]);
		// Runs removeItems only while baseItemsVisible is true; in that state removeItems skips
		// the un-nesting and just adds the top-level commands.
		if (!isMenuCollapsed()) {
			removeItems();
		}
		addCommand(closeCurrentPageItem);
		addCommand(closeAllTabsItem);
		addCommand(closeOtherTabsItem);
		addCommand(addBookmarkAction);
		// Clearing comes after the four fixed commands are added and before the window commands
		// are rebuilt, so only commands for the current windows remain in tabItems.
		clearTabItems();
		int windowCount;
		if ((windowCount = Utils.windowManager.windows.size) >= 2) {
			// tabMenuOwner is set only when window commands are added, so clearTabItems knows
			// which screen holds them.
			tabMenuOwner = this;
			for (int i = 0; i < windowCount; i++) {
				String title;
				if (Utils.windowManager.getWindow(i) instanceof NavigationPage) {
					title = "起始页";
				} else {
					title = Utils.windowManager.getWindowTitle(i);
				}
				// Tab commands use ids starting at 30
				Command2 tabItem = new Command2(title, 8, i + 30);
				addCommand(tabItem);
				tabItems.addElement(tabItem);
			}
		}
	}

	/**
	 * Static so that any screen can remove the window commands. It works on tabMenuOwner rather
	 * than this, because the commands sit on whichever screen last ran populateTabMenu with two or
	 * more windows. With no owner, only the vector is emptied.
	 */
	private static void clearTabItems() {
		if (tabMenuOwner != null) {
			for (int i = 0; i < tabItems.size(); i++) {
				tabMenuOwner.removeCommand((Command2)tabItems.elementAt(i));
			}
		}
		tabMenuOwner = null;
		tabItems.removeAllElements();
	}

	public final void requestRebuild() {
		rebuildPending = true;
	}

	/**
	 * Acts only after requestRebuild. It switches to menu style entry 65, adds the four tab
	 * commands and drops the window commands. It then either flattens the menu through removeItems
	 * (in Utils.compactMode) or nests the sub commands through addBaseItems.
	 */
	public void refreshMenu() {
		if (!rebuildPending) {
			return;
		}
		this.softKeys.getMenuList().setStyle(Utils.stringTable[65]);
		display.addCommand(closeCurrentPageItem);
		display.addCommand(closeAllTabsItem);
		display.addCommand(closeOtherTabsItem);
		display.addCommand(addBookmarkAction);
		clearTabItems();
		if (Utils.compactMode) {
			removeItems();
			return;
		}
		addBaseItems();
	}

	/**
	 * Adds the nine top-level commands on every call, but nests the sub commands only while
	 * baseItemsVisible is true and then clears the flag. incognitoItem, currentPageItem,
	 * browseModeItem, operationModeItem and fullscreenModeItem get sub commands of their own,
	 * which gives a second menu level.
	 */
	public void addBaseItems() {
		addCommand(openItem);
		addCommand(bookmarksMenu);
		addCommand(windowMenu);
		addCommand(toolsMenu);
		addCommand(shareMenu);
		addCommand(settingsMenu);
		addCommand(navMenu);
		addCommand(helpMenu);
		addCommand(exitItem);
		if (baseItemsVisible) {
			Graphics2.addSubCommand(homeItem, openItem, this);
			Graphics2.addSubCommand(urlItem, openItem, this);
			Graphics2.addSubCommand(searchItem, openItem, this);
			Graphics2.addSubCommand(historyItem, openItem, this);
			Graphics2.addSubCommand(starItem, openItem, this);
			Graphics2.addSubCommand(addBookmarkItem, bookmarksMenu, this);
			Graphics2.addSubCommand(bookmarkListItem, bookmarksMenu, this);
			Graphics2.addSubCommand(newWindowOpenItem, windowMenu, this);
			Graphics2.addSubCommand(newWindowItem, windowMenu, this);
			Graphics2.addSubCommand(windowListItem, windowMenu, this);
			Graphics2.addSubCommand(switchWindowItem, windowMenu, this);
			Graphics2.addSubCommand(closeCurrentItem, windowMenu, this);
			Graphics2.addSubCommand(closeAllItem, windowMenu, this);
			Graphics2.addSubCommand(closeOtherItem, windowMenu, this);
			Graphics2.addSubCommand(weiboItem, toolsMenu, this);
			Graphics2.addSubCommand(copyItem, toolsMenu, this);
			Graphics2.addSubCommand(incognitoItem, toolsMenu, this);
			Graphics2.addSubCommand(openShortcut, incognitoItem, this);
			Graphics2.addSubCommand(closeShortcut, incognitoItem, this);
			Graphics2.addSubCommand(saveImageItem, toolsMenu, this);
			Graphics2.addSubCommand(findInPageItem, toolsMenu, this);
			Graphics2.addSubCommand(clearHistoryItem, toolsMenu, this);
			Graphics2.addSubCommand(downloadManagerItem, toolsMenu, this);
			Graphics2.addSubCommand(trafficStatsItem, toolsMenu, this);
			Graphics2.addSubCommand(pagePropsItem, toolsMenu, this);
			Graphics2.addSubCommand(currentPageItem, shareMenu, this);
			Graphics2.addSubCommand(browserItem, shareMenu, this);
			Graphics2.addSubCommand(weiboShareItem, currentPageItem, this);
			Graphics2.addSubCommand(smsShareItem, currentPageItem, this);
			Graphics2.addSubCommand(browseModeItem, settingsMenu, this);
			Graphics2.addSubCommand(screenAdaptItem, browseModeItem, this);
			Graphics2.addSubCommand(zoomModeItem, browseModeItem, this);
			Graphics2.addSubCommand(operationModeItem, settingsMenu, this);
			Graphics2.addSubCommand(mouseModeItem, operationModeItem, this);
			Graphics2.addSubCommand(cursorModeItem, operationModeItem, this);
			Graphics2.addSubCommand(fullscreenModeItem, settingsMenu, this);
			Graphics2.addSubCommand(fullscreenOpenItem, fullscreenModeItem, this);
			Graphics2.addSubCommand(fullscreenCloseItem, fullscreenModeItem, this);
			Graphics2.addSubCommand(themeModeItem, settingsMenu, this);
			Graphics2.addSubCommand(systemSettingsItem, settingsMenu, this);
			Graphics2.addSubCommand(manageStarItem, settingsMenu, this);
			Graphics2.addSubCommand(refreshItem, navMenu, this);
			Graphics2.addSubCommand(forwardItem, navMenu, this);
			Graphics2.addSubCommand(backItem, navMenu, this);
			Graphics2.addSubCommand(helpDocItem, helpMenu, this);
			Graphics2.addSubCommand(checkUpdateItem, helpMenu, this);
			if (!Utils.isNetworkDetectSupported()) {
				Graphics2.addSubCommand(detectNetworkItem, helpMenu, this);
			}
			Graphics2.addSubCommand(feedbackItem, helpMenu, this);
			Graphics2.addSubCommand(aboutItem, helpMenu, this);
			baseItemsVisible = false;
		}
	}

	/**
	 * While the sub commands are nested, takes them out of their menus with addCommand(child,
	 * parent) and sets baseItemsVisible again. In either state, the four tab commands and the nine
	 * top-level commands are then added to this screen, since display is this.
	 */
	public void removeItems() {
		display.addCommand(closeCurrentPageItem);
		display.addCommand(closeAllTabsItem);
		display.addCommand(closeOtherTabsItem);
		display.addCommand(addBookmarkAction);
		if (!baseItemsVisible) {
			addCommand(homeItem, openItem);
			addCommand(urlItem, openItem);
			addCommand(searchItem, openItem);
			addCommand(historyItem, openItem);
			addCommand(starItem, openItem);
			addCommand(bookmarkListItem, bookmarksMenu);
			addCommand(addBookmarkItem, bookmarksMenu);
			addCommand(newWindowOpenItem, windowMenu);
			addCommand(newWindowItem, windowMenu);
			addCommand(windowListItem, windowMenu);
			addCommand(switchWindowItem, windowMenu);
			addCommand(closeCurrentItem, windowMenu);
			addCommand(closeAllItem, windowMenu);
			addCommand(closeOtherItem, windowMenu);
			addCommand(openShortcut, incognitoItem);
			addCommand(closeShortcut, incognitoItem);
			addCommand(weiboItem, toolsMenu);
			addCommand(saveImageItem, toolsMenu);
			addCommand(copyItem, toolsMenu);
			addCommand(incognitoItem, toolsMenu);
			addCommand(findInPageItem, toolsMenu);
			addCommand(clearHistoryItem, toolsMenu);
			addCommand(downloadManagerItem, toolsMenu);
			addCommand(trafficStatsItem, toolsMenu);
			addCommand(pagePropsItem, toolsMenu);
			addCommand(currentPageItem, shareMenu);
			addCommand(browserItem, shareMenu);
			addCommand(weiboShareItem, shareMenu);
			addCommand(smsShareItem, shareMenu);
			addCommand(screenAdaptItem, browseModeItem);
			addCommand(zoomModeItem, browseModeItem);
			addCommand(browseModeItem, settingsMenu);
			addCommand(mouseModeItem, operationModeItem);
			addCommand(cursorModeItem, operationModeItem);
			addCommand(operationModeItem, settingsMenu);
			addCommand(fullscreenOpenItem, fullscreenModeItem);
			addCommand(fullscreenCloseItem, fullscreenModeItem);
			addCommand(fullscreenModeItem, settingsMenu);
			addCommand(themeModeItem, settingsMenu);
			addCommand(systemSettingsItem, settingsMenu);
			addCommand(manageStarItem, settingsMenu);
			addCommand(refreshItem, navMenu);
			addCommand(forwardItem, navMenu);
			addCommand(backItem, navMenu);
			addCommand(helpDocItem, helpMenu);
			addCommand(checkUpdateItem, helpMenu);
			addCommand(aboutItem, helpMenu);
			addCommand(feedbackItem, helpMenu);
			if (!Utils.isNetworkDetectSupported()) {
				addCommand(detectNetworkItem, helpMenu);
			}
			baseItemsVisible = true;
		}
		display.addCommand(openItem);
		display.addCommand(bookmarksMenu);
		display.addCommand(windowMenu);
		display.addCommand(toolsMenu);
		display.addCommand(shareMenu);
		display.addCommand(settingsMenu);
		display.addCommand(navMenu);
		display.addCommand(helpMenu);
		display.addCommand(exitItem);
	}

	/**
	 * Display2's key entries reach the three handlers below, which subclasses override: a press
	 * goes to filterKeyDown, a release to handleKeyDown and a repeat to handleKeyUp.
	 */
	public int onKeyPressed(int key) {
		return filterKeyDown(key);
	}

	public int onKeyReleased(int key) {
		return handleKeyDown(key);
	}

	public int onKeyRepeated(int key) {
		return handleKeyUp(key);
	}

	/**
	 * Key code 35 is swallowed (returns 1) while Utils.hashKeyEnabled is false. A ShortcutHandler
	 * result of -999 also swallows the key. Any other nonzero result is passed on in place of the
	 * key, except on a ShareDialog2, which gets the raw key. The super call goes straight to
	 * Display2 rather than through this class's onKeyPressed, which would lead back into this
	 * method.
	 */
	public int filterKeyDown(int key) {
		if (!Utils.hashKeyEnabled && key == 35) {
			return 1;
		}
		int action;
		if ((action = ShortcutHandler.getInstance().handleKey(key)) == -999) {
			return 1;
		}
		if (action != 0 && !(this instanceof ShareDialog2)) {
			return super.onKeyPressed(action);
		}
		return super.onKeyPressed(key);
	}

	public int handleKeyDown(int key) {
		int action;
		// A processKey result of 1 consumes the release. For key code 35 the current time is
		// stored in ShortcutHandler.lastActionTime, and bits 259 are OR-ed into
		// Display2.pendingRepaint before 1 is returned.
		if ((action = ShortcutHandler.getInstance().processKey(key)) == 1) {
			if (key == 35) {
				ShortcutHandler.lastActionTime = System.currentTimeMillis();
			}
			Display2.pendingRepaint |= 259;
			return 1;
		}
		if (action != 0 && !(this instanceof ShareDialog2)) {
			return super.onKeyReleased(action);
		}
		return super.onKeyReleased(key);
	}

	public int handleKeyUp(int key) {
		int action;
		// When dispatchKey (called with true) returns nonzero, that value replaces the repeated
		// key. Unlike the press and release paths there is no swallow code, and a ShareDialog2
		// gets the replacement too.
		if ((action = ShortcutHandler.getInstance().dispatchKey(key, true)) != 0) {
			return super.onKeyRepeated(action);
		}
		return super.onKeyRepeated(key);
	}

	/**
	 * Takes child back out of parent's submenu, undoing SoftKeyMenu.addSubCommand (removeItems
	 * flattens the menu this way).
	 */
	public final void addCommand(Command2 child, Command2 parent) {
		// When findCommandEntry finds no entry for parent, child is left as it is.
		SubMenuItem entry = findCommandEntry(parent);
		if (entry != null) {
			entry.removeEntry(child);
		}
	}

	/**
	 * True while the sub commands are nested under their menus (after addBaseItems).
	 */
	public final boolean isMenuCollapsed() {
		return !baseItemsVisible;
	}

	/**
	 * The address of the page this screen shows goes into its title bar.
	 */
	public final void setUrl(String url) {
		setTitle2(url);
	}

	public final void setPageUrl(String url) {
		// with several windows a page keeps the bar of window tabs, where its caption goes
		if (!showsWindowTabs()) {
			setUrl(url);
		}
		// the window this page fills is listed under the same title
		if (Utils.mainScreen != null && Utils.mainScreen.tabIndexOf(this) >= 0) {
			Utils.mainScreen.setTabTitle(Utils.mainScreen.tabIndexOf(this), url);
		}
	}

	// The names BookmarkMenu and DownloadManagerPanel use for members of this class and Display2.
	public final void addComponent(Component comp) {
		addItem(comp);
	}

	public ItemList getItemList() {
		return getMainList();
	}

	/**
	 * Takes child back out of parent's submenu, as addCommand(child, parent) does.
	 */
	public final void remove(Command2 child, Command2 parent) {
		addCommand(child, parent);
	}

	public final void clear(Command2 cmd) {
		removeCommand(cmd);
	}

	/**
	 * Builds the soft-key entry of cmd again, so a changed enabled state shows.
	 */
	public final void refreshCommand(Command2 cmd) {
		replaceCommandPair(cmd, cmd);
	}

	public final void redraw() {
		scheduleRepaint();
	}

	public final void closeMenus() {
		closeMenu();
	}

	/**
	 * toGameAction, translateKey and getGameAction all return getKeyType for the code, so they
	 * give the same value.
	 */
	public static int toGameAction(int keyCode) {
		return getKeyType(keyCode);
	}

	public static int translateKey(int keyCode) {
		return getKeyType(keyCode);
	}

	/**
	 * A key for the open popup menu (activeMenu): a press when pressed is true, else a release.
	 */
	public final void handlePopupKey(int keyCode, int keyType, int rawKey, boolean pressed) {
		handleMenuKey(keyCode, keyType, rawKey, pressed);
	}

	/**
	 * Same as handlePopupKey.
	 */
	public final void dispatchKey(int keyCode, int keyType, int rawKey, boolean pressed) {
		handleMenuKey(keyCode, keyType, rawKey, pressed);
	}

	/**
	 * After a key went to the popup menu its marked entry is selected again.
	 */
	public final void resetPopups() {
		// With no open popup menu, nothing is done.
		if (activeMenu != null) {
			closeMenuIfMarked();
		}
	}

	public final boolean isCommandMenuOpen() {
		return isSoftKeyActive();
	}

	/**
	 * Adds cmd to the popup menu being built (see Display2.pointerReleasedHandler).
	 */
	public final void addPopupCommand(Command2 cmd) {
		dispatchCommand(cmd);
	}

	/**
	 * The popup menu built at the touch point is painted on the next frame.
	 */
	public final void showPopup() {
		scheduleRepaint();
	}

	/**
	 * Moves the selection of the screen's list to comp.
	 */
	public final void focus(Component comp) {
		// A component that is not in the list (index -1) leaves the selection unchanged.
		int index = mainList.indexOf(comp);
		if (index >= 0) {
			mainList.setSelectedIndex(index);
		}
	}

	public final int menuHeight() {
		return this.softKeys.height;
	}

	public final void updateCommand(Command2 cmd) {
		refreshCommand(cmd);
	}

	/**
	 * A command passed where an item is expected goes onto the soft keys (ListEditScreen).
	 */
	public final void add(Command2 cmd) {
		addCommand(cmd);
	}

	public final void removeAllCommands() {
		clearCommands();
	}

	public static int getGameAction(int keyCode) {
		return getKeyType(keyCode);
	}

	/**
	 * Starts or ends the editing of a text field of the screen; while it lasts the keys and the
	 * overlay are left to the field (Utils.inputActive).
	 */
	public void setEditing(boolean editing) {
		// Starting an edit sets Utils.inputActive and sets every bit of Display2.pendingRepaint
		// (-1); ending one hands over to Utils.closeInput. Both cases request a repaint.
		if (editing) {
			Utils.inputActive = true;
			Display2.pendingRepaint = -1;
		} else {
			Utils.closeInput();
		}
		scheduleRepaint();
	}
}
