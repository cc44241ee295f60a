/**
 * Base of a tabbed page such as the start page. The page is laid out in the regions of Display2:
 * the menu list on top (setMenu, the title region, page state -4), an optional second list under
 * it (showMenuItem, the left bar, -2), the row of tabs (the bottom bar, -1) and the list of the
 * shown tab in the main list (0). Each tab has one page list; addTab and removeTab manage them and
 * switchTab shows one. softKeyCode follows the region that has the focus.
 */
public class BasePage extends MainMenu {
	/**
	 * The row of tabs.
	 */
	public TabBar tabBar;

	/**
	 * The page list of each tab (ItemList), by tab index; an entry may be null.
	 */
	public ItemList2 tabPages = new ItemList2();

	public int currentTabIndex;

	/**
	 * The list of the shown tab.
	 */
	public ItemList currentList;

	/**
	 * The region that answers taps on the tabs: the tab row.
	 */
	public Component focusedItem;

	/**
	 * The second list (showMenuItem) and the page body.
	 */
	protected Component toolBar;
	protected Component contentPanel;

	/**
	 * The soft-key bar of the page (Display2.softKeys).
	 */
	protected SoftKeyMenu softKeyMenu;

	/**
	 * The region code of the focus: 0 the tab's list, -1 the tab row, -2 the second list, -4 the
	 * menu list.
	 */
	public int softKeyCode;

	/**
	 * While set, the tab row ignores keys and taps.
	 */
	public boolean locked = true;

	/**
	 * Set when the soft-key menu must be rebuilt before it is shown again.
	 */
	public boolean menuDirty;

	/**
	 * Width given to each tab list, 0 for the full width.
	 */
	public int listWidth;

	/**
	 * Height of the bar along the bottom edge used by the load progress.
	 */
	public int barHeight;

	/**
	 * Set while a text of the menu list is edited.
	 */
	public boolean editing;

	private final String[] tabTitles;

	public BasePage(String title, String[] tabTitles, Object unused, Attributes attrs) {
		super(title, attrs, (byte) 0);
		this.tabTitles = tabTitles;
		this.tabBar = new TabBar(tabTitles, Utils.styles[89]);
		this.tabBar.owner = this;
		this.focusedItem = this.tabBar;
		this.contentPanel = this.mainList;
		this.softKeyMenu = this.softKeys;
	}

	/**
	 * Builds the page.
	 */
	public void initComponents() {
		buildLayout();
		if (isTabValid(this.currentTabIndex)) {
			switchTab(this.currentTabIndex);
		}
		// the focus mark shows only in the region that has the keys (the body at first)
		this.tabBar.setIndex(this.pageState == -1 ? this.currentTabIndex : -1);
	}

	/**
	 * Puts the tab row in place and empties the body; subclasses add their lists after it.
	 */
	public void buildLayout() {
		setBottomBar(this.tabBar);
		this.mainList.removeAll();
		this.currentList = null;
		this.menuDirty = true;
		// every tab has a page list from the start (empty until the page fills it), so each can be entered
		for (int i = this.tabPages.size; this.tabTitles != null && i < this.tabTitles.length; i++) {
			addTab(i, new ItemList(false, Utils.styles[85]), null);
		}
	}

	/**
	 * The soft-key menu of the page: the main menu.
	 */
	public void setupMenu() {
		initItems();
		addBaseItems();
		this.menuDirty = false;
	}

	/**
	 * The list on top of the page.
	 */
	public void setMenu(ItemList menu) {
		setLeftBar(menu);
		setContent(Utils.titleBar);
	}

	/**
	 * The second list, under the menu list.
	 */
	public void showMenuItem(ItemList list) {
		this.toolBar = list;
		setRightBar(list);
	}

	/**
	 * Sets the page list of tab index (and its label, when given), creating the tab when the row
	 * has none there yet.
	 */
	public void addTab(int index, ItemList page, String label) {
		while (this.tabPages.size <= index) {
			this.tabPages.add(null);
		}
		this.tabPages.set(index, page);
		if (page != null && page.owner == null) {
			page.owner = this;
		}
		while (this.tabBar.size() <= index) {
			String text = this.tabTitles != null && this.tabBar.size() < this.tabTitles.length ? this.tabTitles[this.tabBar.size()] : "";
			this.tabBar.addTab(new TabItem(text, Utils.styles[89]));
		}
		if (label != null) {
			this.tabBar.getTab(index).setText(label);
		}
		if (index == this.currentTabIndex) {
			this.currentList = page;
			onTabChanged(index);
		}
	}

	/**
	 * Drops the page list of tab index; the tab itself stays in the row.
	 */
	public void removeTab(int index) {
		if (index < 0 || index >= this.tabPages.size) {
			return;
		}
		Object page = this.tabPages.get(index);
		this.tabPages.set(index, null);
		if (page != null && page == this.currentList) {
			this.mainList.removeAll();
			this.currentList = null;
		}
	}

	public TabItem getTabAt(int index) {
		return this.tabBar.getTab(index);
	}

	public boolean isTabValid(int index) {
		return index >= 0 && index < this.tabPages.size && this.tabPages.get(index) != null;
	}

	public void switchTab(int index) {
		showTab(index);
	}

	/**
	 * Shows the list of tab index.
	 */
	public void showTab(int index) {
		if (!isTabValid(index)) {
			return;
		}
		this.currentTabIndex = index;
		this.tabBar.setIndex(index);
		this.currentList = (ItemList) this.tabPages.get(index);
		onTabChanged(index);
	}

	/**
	 * The shown tab changed: its list becomes the body of the page.
	 */
	public void onTabChanged(int index) {
		this.mainList.removeAll();
		if (this.currentList != null) {
			this.mainList.add(this.currentList);
			// the body's one list has the focus of the body, so the fire key reaches its entry;
			// while another region has the keys the body shows no focus
			this.mainList.setSelectedIndex(0);
			this.mainList.setActive(this.pageState == 0, false);
		}
		this.tabBar.select(index);
		updateLayout();
		refresh();
	}

	/**
	 * Index of the shown tab.
	 */
	public int getCurrentPage() {
		return this.currentTabIndex;
	}

	/**
	 * Whether left and right switch tabs: the focus is on the tab row or on the tab's list.
	 */
	public boolean isTabBarActive() {
		return this.softKeyCode == 0 || this.softKeyCode == -1;
	}

	/**
	 * Marks tab index as the selected one without giving the row the focus.
	 */
	public void selectMenu(int index) {
		this.tabBar.setIndex(-1);
		this.tabBar.select(index);
	}

	/**
	 * Starts or ends the editing of a text of the menu list.
	 */
	public void setEditing(boolean editing) {
		this.editing = editing;
		if (!editing) {
			Utils.showMenu = false;
		}
		pendingRepaint = -1;
		refresh();
	}

	/**
	 * Key press hook for the tab's list, with the key's action; true when the key was used.
	 */
	protected boolean navigateByKey(int key, int action) {
		if (this.currentList == null || !isKeyAllowed()) {
			return false;
		}
		return this.currentList.handleKeyPress(key, action);
	}

	public boolean handleKeyInChild(int keyCode, int keyType) {
		if (this.pageState == 0 && this.currentList != null) {
			if (navigateByKey(keyCode, keyType)) {
				return true;
			}
		}
		return super.handleKeyInChild(keyCode, keyType);
	}

	public int onKeyPressed(int keyCode) {
		int result = super.onKeyPressed(keyCode);
		followFocus();
		return result;
	}

	public boolean handlePointerInChildren(int x, int y) {
		boolean handled = super.handlePointerInChildren(x, y);
		followFocus();
		return handled;
	}

	/**
	 * Mirrors a change of the focused region into softKeyCode and tells handleSoftKey.
	 */
	private void followFocus() {
		// the bars paint no background of their own (Utils.paintBackground): a mark that moves on
		// or off a bar, or along it, is cleared by a full repaint
		if (this.pageState != 0 || this.softKeyCode != 0) {
			pendingRepaint = -1;
		}
		// a bar entered by Up (a lower state than the one left) takes the focus at its bottom
		boolean fromBelow = this.pageState < this.softKeyCode;
		if (this.pageState != this.softKeyCode) {
			this.softKeyCode = this.pageState;
			handleSoftKey(this.pageState);
		}
		this.mainList.setActive(this.pageState == 0, false);
		if (this.leftBar instanceof ItemList) ((ItemList) this.leftBar).setActive(this.pageState == -2, fromBelow);
		if (this.rightBar instanceof ItemList) ((ItemList) this.rightBar).setActive(this.pageState == -3, fromBelow);
		this.tabBar.setIndex(this.pageState == -1 ? this.currentTabIndex : -1);
	}

	/**
	 * The focus moved to region keyCode (see softKeyCode).
	 */
	public void handleSoftKey(int keyCode) {
		this.softKeyCode = keyCode;
		if (keyCode != -1) {
			this.tabBar.setIndex(-1);
		} else {
			this.tabBar.setIndex(this.currentTabIndex);
		}
	}

	/**
	 * Moves the focus to region code (see softKeyCode).
	 */
	public void postSoftKey(int code) {
		setPageState(code);
		this.softKeyCode = code;
		pendingRepaint = -1;
		refresh();
	}

	/**
	 * Whether the lists take keys: not while busy or while the soft-key menu is open.
	 */
	public boolean isKeyAllowed() {
		return !Utils.busy && !isMenuVisible();
	}

	/**
	 * The action of a key (lcdui game action), 0 for none.
	 */
	public int getKeyAction(int keyCode) {
		return getKeyType(keyCode);
	}

	/**
	 * Whether a key belongs to the load progress bar: select and the right soft key (its cancel).
	 */
	public boolean isKeyHandled(int keyCode, int action) {
		return action == 8 || keyCode == -5 || keyCode == -7;
	}

	public boolean isMenuVisible() {
		return this.softKeys.isActive;
	}

	public void closeSoftKeyMenu() {
		this.softKeys.setActive(false);
		pendingRepaint |= 64;
		refresh();
	}

	public SoftKeyMenu getMenuBar() {
		return this.softKeys;
	}

	public int getMenuHeight() {
		return this.softKeys.height;
	}

	/**
	 * A tap on the area of a command: the command fires.
	 */
	public void onCommandPressed(Command2 cmd) {
		if (cmd != null && cmd.enabled) {
			fireCommand(cmd);
		}
	}

	public boolean handlePopupPress(int x, int y) {
		SoftKeyMenu popup = Utils.popupMenu;
		return popup != null && popup.handlePointerPressed(x - popup.x, y - popup.y);
	}

	public boolean handlePopupRelease(int x, int y) {
		SoftKeyMenu popup = Utils.popupMenu;
		return popup != null && popup.handlePointerReleased(x - popup.x, y - popup.y);
	}

	/**
	 * Whether a drag at (x, y) may scroll the page: not while a menu is open.
	 */
	public boolean canDragAt(int x, int y) {
		return !isMenuVisible() && !(Utils.popupActive && Utils.popupMenu != null);
	}

	/**
	 * Focus went to item: the tab row keeps its look only when it was tapped itself.
	 */
	protected void resetView(Component item) {
		if (item != this.tabBar) {
			this.tabBar.setIndex(-1);
		}
		pendingRepaint |= 0x103;
	}

	/**
	 * Lays the page out again on the next paint.
	 */
	public void updateLayout() {
		invalidateLayout();
	}

	public void refresh() {
		pendingRepaint |= 0x10b;
		scheduleRepaint();
	}

	/**
	 * Drops what the page has drawn, all of it when full is set, so it is drawn again.
	 */
	public void clearCache(boolean full) {
		if (full) {
			invalidateLayout();
			pendingRepaint = -1;
		} else {
			pendingRepaint |= 0x103;
		}
		refresh();
	}

	/**
	 * Back to the first look of the page: focus mark off, everything drawn again.
	 */
	public void resetState() {
		this.tabBar.setIndex(-1);
		this.tabBar.select(this.currentTabIndex);
		invalidateLayout();
		refresh();
	}

	/**
	 * Rebuilds the soft-key menu when it was marked dirty.
	 */
	public void refreshMenuState() {
		if (this.menuDirty) {
			setupMenu();
		}
		refresh();
	}

	/**
	 * Frees the tab lists of the page.
	 */
	public void dispose() {
		this.tabPages.clear();
		this.currentList = null;
		this.mainList.removeAll();
		setBottomBar(null);
		setLeftBar(null);
	}
}
