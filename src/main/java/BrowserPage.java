/*
 * Runs a browser screen that holds one current Document and adds a load overlay, a long-press back
 * action and a reload check when the screen is rotated. Key and pointer handlers first test the
 * overlay's 取消 region and any open menu, and only then fall through to the parent. update fires
 * the armed long-press back action, and paintSoftKeyBar draws the overlay's progress text beside
 * the 取消 label. The public state field decides which commands are added and whether soft keys may
 * show. sizeChanged, onShow and the refresh timer route a reload through ReloadScreen or an alert,
 * while onMenuOpened and updateCommandStates set enabled flags on shared menu commands.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BrowserPage extends MainMenu implements AppListener, TickListener, ActionListener2, Runnable {

	public static final int MODE_NORMAL = 0;
	public static final int MODE_SELECT = 1;
	/**
	 * Zero makes handleMenu remove the return command; any other value makes it add the command.
	 */
	private int mode;
	/**
	 * Holds the soft-key menu that saveScreen swapped out; restoreScreen puts it back and sets
	 * this to null.
	 */
	private SoftKeyMenu previousScreen;
	/**
	 * While true, refreshMenu does nothing; resumeLoading clears it.
	 */
	private boolean paused = false;
	private Document currentPage;
	/**
	 * The 取消 label drawn at the right of the soft-key bar during a load; its measured width also
	 * sets the margins of the progress text.
	 */
	private TextBlock cancelButton;
	/**
	 * Null when no timer runs; startRefreshTimer creates it and stopRefreshTimer cancels it and
	 * sets it back to null.
	 */
	private java.util.Timer refreshTimer = null;
	/**
	 * Milliseconds summed by onTimerTick; at 2000 or more the timer is stopped.
	 */
	private int idleTime = 0;
	/**
	 * Set by startRefreshTimer and onShow; onTimerTick reads it to decide whether to queue a
	 * reload prompt.
	 */
	private boolean reloadPending = false;
	/**
	 * 0 keeps the parent's commands; 1 and 2 make back return to returnTarget and release this
	 * page; 4 makes back cancel a share wait; 5 relabels back as 后退. States other than 0 and 5
	 * force soft keys off.
	 */
	public int state = 0;
	private Display2 returnTarget;
	/**
	 * Static, so every instance shares it, including its label; state 5 changes the label and back
	 * in state 5 restores it.
	 */
	private static Command2 backButton = new Command2("返回", 2, 31);
	private LoadTask overlay;
	/**
	 * Static flag set when the long-press back action fires; nothing in this class clears it.
	 */
	public static boolean longPressed = false;
	/**
	 * Set when confirm starts loading; from then on paintOverlay draws the loading text instead of
	 * the parent's overlay.
	 */
	private boolean loadingPage = false;
	private String loadingText;
	/**
	 * Armed by choosing the back command with the select key, or by dragging onto it; update fires
	 * it, and a new key press or a pointer tap in the children disarms it.
	 */
	private boolean longPressArmed = false;
	/**
	 * Created in sizeChanged when a reload is needed; run makes it the current screen.
	 */
	private ReloadScreen reloadScreen = null;

	public BrowserPage(int mode, String title, Attributes attributes) {
		super(title, attributes, (byte) 0);
		this.mode = mode;

		MainMenu.initItems();
		this.setSoftKeysAllowed(true);

		// The same style index is read again in paintSoftKeyBar, so a change of Utils.currentMode
		// takes effect at the next paint.
		Attributes dialogAttrs = Utils.getStyle(212 + Utils.currentMode);
		this.cancelButton = new TextBlock(null, "取消", dialogAttrs);
	}

	/**
	 * The return screen is used by back in states 1, 2 and 5.
	 */
	public final void setState(int s, Display2 returnScreen) {
		this.state = s;
		this.returnTarget = returnScreen;
	}

	/**
	 * In any state but 0 the shared back command is the only item added, and for state 5 its label
	 * changes first.
	 */
	public final void addBaseItems() {
		if (this.state == 0) {
			super.addBaseItems(); 
			return;
		}
		if (this.state == 5) {
			backButton.label = "后退"; 
		}
		this.addCommand(backButton); 
	}

	/**
	 * Mirrors addBaseItems: the parent's items in state 0, otherwise just the shared back command.
	 */
	public final void removeItems() {
		if (this.state == 0) {
			super.removeItems(); 
			return;
		}
		this.removeCommand(backButton); 
	}

	public final void clearTabItems() {
		if (this.currentPage != null) this.currentPage.resetFocus();
	}

	/**
	 * In full screen the soft-key bar is both hidden and disabled.
	 */
	public final void refreshMenu() {
		if (!this.paused) {
			super.refreshMenu();
			this.softKeys.setVisible(!Utils.fullscreen);
			this.softKeys.setEnabled(!Utils.fullscreen);
			this.refreshSoftKeys();
		}
	}

	public final void handleMenu() {
		if (this.mode == 0) {
			this.removeCommand(this.returnButton);
		} else {
			this.addCommand(this.returnButton);
		}
	}

	public final void update(long timestamp, BoundsAccumulator event) {
		super.update(timestamp, event);

		// The long press fires at most once per arming: more than 400 ms after lastInputTime, the
		// back action runs and the arm is cleared.
		if (this.longPressArmed && timestamp - this.lastInputTime > 400L) {
			this.longPressArmed = false;
			longPressed = true;
			Utils.instance.onAction(MainMenu.backAction, this);
		}

		// The tab list ticks first and then each of its items; empty slots are skipped.
		Utils.instance.getTabList().tick(timestamp, event);
		
		for (int i = 0; i < Utils.instance.getTabList().size(); i++) {
            Component item;
			if ((item = Utils.instance.getTabList().getItem(i)) != null) {
				item.tick(timestamp, event);
			}
		}
	}

	/**
	 * Leaves confirm as the only command; in onAction, confirm then switches the page into loading
	 * mode.
	 */
	public final void showDialog() {
		this.clearCommands();
		this.addCommand(this.confirmButton);
	}

	/**
	 * Clearing the flag lets refreshMenu run again.
	 */
	public final void resumeLoading(boolean forcePaint) {
		this.paused = false;
	}

	public final Document getCurrentPage() {
		return this.currentPage;
	}

	/**
	 * Puts an empty menu with the same attributes, selected index and y in place of the bar. A
	 * second call before restoreScreen would store that empty menu instead of the original.
	 */
	public final void saveScreen() {
		this.previousScreen = this.softKeys;
		SoftKeyMenu newMenu;
		(newMenu = new SoftKeyMenu((Command2[]) null, ((Component) this.softKeys).getAttributes()))
				.menuView.setSelectedIndex(this.softKeys.menuView.getSelectedIndex());
		newMenu.y = this.previousScreen.y;
		this.softKeys = newMenu;
	}

	public final void restoreScreen() {
		// Does nothing in search or text mode, or when nothing was saved.
		if (BrowserPage2.searchMode || ReaderView.textMode) return;
		if (this.previousScreen != null) {
			this.softKeys = this.previousScreen;
			this.softKeys.setVisible(!Utils.fullscreen);
			this.softKeys.setEnabled(!Utils.fullscreen);
			// Forces a fresh layout and repaint for the restored bar, whose visibility follows the
			// full-screen setting.
			this.laidOut = false;
			this.invalidateLayout();
			this.requestRepaint();
			this.previousScreen = null;
			Utils.menuShown = false;
			TextInputItem.hintVisible = false;
		}
	}
	
	protected final void paintOverlay(Graphics g) {
		if (this.loadingPage) {
			this.paintSoftKeyLabel(g, this.getLoadingText());
		} else {
			super.paintOverlay(g);
		}
	}

	/**
	 * Synchronized with setLoadingText; a null value, whether never set or set to null, falls back
	 * to the default message.
	 */
	public final synchronized String getLoadingText() {
		if (this.loadingText == null) {
			this.loadingText = "加载中，请稍候...";
		}
		return this.loadingText;
	}

	public final synchronized void setLoadingText(String s) {
		this.loadingText = s;
	}

	/**
	 * Back and close act by state. State 4 sets the cancel flag, wakes the waiter and returns
	 * without forwarding. Confirm enters loading mode and also returns early. Every other path
	 * ends in Utils.instance.onAction.
	 */
	public final void onAction(Command2 item, Viewable canvas) {
		// This command still reaches Utils.instance.onAction at the end, after the new window is
		// opened.
		if (item == newWindowOpenItem && this.currentPage instanceof BrowserPage2) {
			Utils.openInNewWindow(((BrowserPage2) this.currentPage).getCurrentUrl());
		}

		if (item == backButton || item == closeCurrentItem) {
			// States 1 and 2 also release this page, which clears its document; state 5 only
			// switches back to the return screen.
			if (this.state == 1 || this.state == 2) {
				FormNavigator.setCurrent(this.returnTarget);
				this.release();
			} else if (this.state == 5) {
				if (Utils.homeScreen.returnTarget) {
					Utils.homeScreen.returnTarget = false;
				}
				// Undoes the relabel made by addBaseItems in state 5, since the label lives on the
				// shared static command.
				backButton.label = "返回";
				FormNavigator.setCurrent(this.returnTarget);
			} else if (this.state == 4) {
				ShareManager.setCancelled(true);
				ShareManager.notifyWaiter();
				return;
			}
		}
		else if (item == this.confirmButton || item == exitButton) {
			if (item == this.confirmButton) {
				   // Shows the loading text, replaces confirm with a command whose label is empty,
				   // and hands this page and the canvas to a StartupThread; nothing is forwarded.
				   this.loadingPage = true;
				this.removeCommand(this.confirmButton);
				this.addCommand(new Command2("", 8, 1));
				this.invalidateLayout();
				this.scheduleRepaint();
				new StartupThread(this, canvas).start();
				return;
			}
			if (item == exitButton) {
				// Exit shows a confirmation alert and then still falls through to the forwarding
				// at the end.
				Utils.showAlert("退出", "确定退出Soo浏览器？", 3, true);
			}
		}
		
		// Refresh puts the web page into wait state 2 before the command is forwarded.
		if (item == refreshItem && this.currentPage instanceof BrowserPage2) {
			BrowserPage2 page;
			(page = (BrowserPage2) this.currentPage).setWaitState((byte) 2);
			this.setCurrentPage(page);
		}
		Utils.instance.onAction(item, canvas);
	}

	public final void setCurrentPage(Document page) {
		this.currentPage = page;
	}

	public final void paintSoftKeyBar(Graphics g) {
		// The parent draws the bar unless full screen and input are both active while no load is
		// shown.
		if (!Utils.fullscreen || !Utils.inputActive
				|| (this.overlay != null && this.overlay.isActive())) {
			super.paintSoftKeyBar(g);
		}

		// With no active load, a bar that is visible in full screen but not active is hidden and
		// collapsed again.
		if (this.overlay == null || !this.overlay.isActive()) {
			if (Utils.fullscreen && this.softKeys.isVisible() && !this.softKeys.isActive) {
				this.softKeys.setVisible(false);
				this.softKeys.setExpanded(false);
				this.laidOut = false;
				this.invalidateLayout();
				this.requestRepaint();
			}
			return;
		}

		// An active load forces the bar visible, collapsed, so the 取消 label has room.
		if (!this.softKeys.isVisible()) {
			this.softKeys.setVisible(true);
			this.softKeys.setExpanded(false);
			this.laidOut = false;
			this.invalidateLayout();
			this.requestRepaint();
		}

		ItemList listRef = Utils.instance.getTabList();
		if (listRef.size() > 0) {
			Component focused;
			if ((focused = listRef.getItem(Utils.instance.getCurrentTabIndex())) != null
					&& focused instanceof TabItem) {
				// The activated flag makes the current tab's activate run once.
				if (!((TabItem) focused).activated) {
					((TabItem) focused).activated = true;
					((TabItem) focused).activate();
				}
			}
		}

		FileSizeItem textItem;
		// Without a progress text item the bar is left as the parent drew it.
		if ((textItem = this.overlay.getTextItem()) == null) {
			return;
		}
		// Styles are re-read on every paint so a mode change applies right away.
		textItem.readAttributes(Utils.getStyle(210 + Utils.currentMode));
		this.cancelButton.readAttributes(Utils.getStyle(212 + Utils.currentMode));

		Graphics2 ctx = new Graphics2(g);

		int w = this.getWidth();
		int h = this.getHeight();

		// The cancel label is measured once; later paints reuse its width.
		if (!this.cancelButton.isLaidOut()) {
			Component cancel = this.cancelButton;
			int h2 = h;
			int w2 = w;
			int w3 = w;

			cancel.measure(w3, w2, h2);

		}
		// The text gets the screen width minus a cancel-width margin on each side and 4 px; for
		// example 240 − 2·40 − 4 = 156.
		int textWidth = w - (((TextBlock) this.cancelButton).width << 1) - 2 - 2;

		// The text is measured again when its width no longer matches, for example after rotation.
		if (!textItem.isLaidOut() || textWidth != textItem.width) {
			int h2 = h;
			int w1 = textWidth;
			int w2 = textWidth;

			textItem.measure(w2, w1, h2);

		}

		// The text starts one cancel width plus 2 in from the left, and its bottom sits on the
		// screen's bottom edge.
		textItem.paint(((TextBlock) this.cancelButton).width + 2, this.getHeight()
				- textItem.height, ((TextBlock) this.cancelButton).width + 2,
				((TextBlock) this.cancelButton).width + textWidth, ctx);

		// While input is active the 取消 label is not drawn; otherwise it sits flush right, 26 px
		// above the bottom, as tall as the text.
		if (!Utils.inputActive) {
			int cancelX = this.getWidth() - ((TextBlock) this.cancelButton).width;

			this.cancelButton.height = textItem.height;
			this.cancelButton.paint(cancelX, this.getHeight() - 26, cancelX, w, ctx);
		}

		Display2.globalFlag = false;
	}

	public final int filterKeyDown(int i) {
		int r = 0;
		try {
			// If getKeyType throws, r stays 0 and the key is treated as having no game action.
			r = getKeyType(i);
		} catch (Exception e) {
		}
		if (r != 0) {
			// Sets the key's bit in the pressed mask and clears it in the released mask.
			pressedKeys |= 1 << r;
			releasedKeys &= ~(1 << r);
		}

		// In full screen the left soft key shows the hidden bar with its menu open.
		if (Utils.fullscreen && !this.softKeys.isVisible() && isSoftKeyPress(i, r)) {
			this.softKeys.setVisible(true);
			this.softKeys.setEnabled(true);
			this.softKeys.setExpanded(true);
			this.laidOut = false;
			this.invalidateLayout();
			this.requestRepaint();
			return 6;
		}

		// The right soft key under the 取消 label stops a load at its press, so its release finds
		// the soft key unarmed and fires no 后退.
		if (isSoftKeyRelease(i, r) && this.overlay != null && this.overlay.isActive()
				&& activeMenu == null && !this.isSoftKeyActive() && !Utils.inputActive) {
			this.overlay.cancel();
			return 6;
		}
		// During a load the select key is consumed here and does nothing else.
		if (isSelectKey(i, r)) {
			if (this.overlay != null && this.overlay.isActive()) {
				return 6;
			}
			// Selecting the back action arms the long press that update fires.
			if (this.softKeys.currentCommand() == MainMenu.backAction) {
				this.longPressArmed = true;
			}
		}
		
		// Star or pound closes an open menu and restores the saved bar. Other keys go to the menu;
		// -6 is remapped to -5 first, so of the soft-key codes only -7 reaches the parent, and the
		// rest return 6.
		if (activeMenu != null) {
			if (i != Canvas.KEY_STAR && i != Canvas.KEY_POUND) {
				handleMenuKey(i, r, i, true);
				if (i == -6) {
					i = -5;
				}
				if (i == -6 || i == -7) {
					return super.filterKeyDown(i);
				}
				return 6;
			} else {
				this.closeMenu();
				this.restoreScreen();
			}
		}
		
		return super.filterKeyDown(i);
	}

	public final int handleKeyUp(int i) {
		// An open menu takes every key release.
		if (activeMenu != null) {
			activeMenu.handleKeyRelease(i, getKeyType(i));
			return 1;
		}
		return super.handleKeyUp(i);
	}

	public int handleKeyDown(int i) {
		// Any key press cancels a pending long press.
		this.longPressArmed = false;

		if (this.overlay != null && this.overlay.isActive() && activeMenu == null) {
			int r = 0;
			try {
				r = getKeyType(i);
			} catch (Exception e) {
			}
			if (r != 0) {
				pressedKeys |= 1 << r;
				releasedKeys &= ~(1 << r);
			}

			if (isSelectKey(i, r)) {
				// With input active, the select key goes to the child and the load continues.
				if (Utils.inputActive) {
					handleKeyInChild(i, r);
					return 0;
				}
				// Select stops the load; if the web page lacks a title or location, the return
				// command runs as well.
				if (!this.isSoftKeyActive()) {
					this.overlay.cancel();
					String status = null;
					String hint = null;
					Document page;
					if ((page = this.currentPage) instanceof BrowserPage2) {
						Document webPage;
						hint = (webPage = (BrowserPage2) page).title;
						status = webPage.location;
					}

					if (status == null || hint == null) {
						if (this.returnButton != null) {
							this.onAction(returnButton, this);
						}
					}
					return 6;
				}
			}
		}
		
		// Same menu routing as in filterKeyDown, except that handleMenuKey gets false.
		if (activeMenu != null) {
			int r = 0;
			try {
				r = getKeyType(i);
			} catch (Exception e) {
			}
			handleMenuKey(i, r, i, false);
			if (i == -6) {
				i = -5;
			}
			if (i == -6 || i == -7) {
				return super.handleKeyDown(i);
			}
			return 6;
		} 
		
		return super.handleKeyDown(i);
	}

	public final void onStart() {
		this.requestRepaint();
	}

	/**
	 * If another Display2 is in front with child screens, those are reset before the repaint.
	 */
	public final void abortLoad() {
		Viewable curr = FormNavigator.getCurrent().getDisplayable();
		if (curr != this && curr instanceof Display2) {
			Display2 ok = (Display2) curr;
			if (ok.hasChildScreen) {
				ok.resetChildScreens();
			}
		}
		this.requestRepaint();
	}

	/**
	 * True for a point in the right half below the menu bar's top (取消) while the load overlay is
	 * visible and no menu or input is open.
	 */
	private boolean onCancel(LoadTask ov, int x, int y) {
		return ov != null && ov.isActive() && this.softKeys != null
				&& this.cancelButton != null && !this.isSoftKeyActive() && !Utils.inputActive
				&& y > this.softKeys.y && x > this.screenWidth / 2;
	}

	public boolean handlePointerInChildren(int x, int y) {
		// A tap disarms the long press before the 取消 test.
		this.longPressArmed = false;
		LoadTask ov = this.overlay;
		// A tap on 取消 hides the overlay. Drags in that region are consumed the same way below.
		if (onCancel(ov, x, y)) {
			ov.cancel();
			this.pendingRepaint |= 0x143;
			return true;
		}
		return super.handlePointerInChildren(x, y);
	}

	/**
	 * A release on 取消 stops the load as its press does: the press may have come before the load
	 * put 取消 over the right soft key, and the soft key it armed is let go without 后退.
	 */
	public boolean handlePointerEvent(int x, int y) {
		LoadTask ov = this.overlay;
		if (onCancel(ov, x, y)) {
			ov.cancel();
			this.softKeys.clearHover();
			return true;
		}
		return super.handlePointerEvent(x, y);
	}

	public boolean handlePointerInParent(int x, int y) {
		// Touches in the 取消 region are consumed without reaching the parent.
		if (onCancel(this.overlay, x, y)) {
			return true;
		}
		boolean handled = super.handlePointerInParent(x, y);
		// Dragging onto the back command arms the long press timed from now, so update fires it
		// after 400 ms of holding.
		if (handled && this.softKeys.currentCommand() == MainMenu.backAction && SoftKeyMenu.pointerDragging) {
			this.longPressArmed = true;
			this.lastInputTime = System.currentTimeMillis();
		}
		return handled;
	}

	public final LoadTask getOverlay() {
		return this.overlay;
	}

	public final void setTask(LoadTask overlay) {
		this.overlay = overlay;
	}

	public final void onProgress() {
		// A repaint is requested only when the overlay has progress text to draw.
		if (!(this.overlay != null && this.overlay.getTextItem() != null))
			return;
		this.requestRepaint();
	}

	public final void cancelLoad() {
		this.requestRepaint();
	}

	public final void startRefreshTimer() {
		// Only one timer at a time; none is started while a ReloadScreen is in front.
		if (refreshTimer != null) {
			return;
		}

		// Check the current screen
		Navigator curr = FormNavigator.getCurrent();
		if (curr instanceof ReloadScreen) {
			return;
		}

		this.reloadPending = true;
		this.refreshTimer = new java.util.Timer();

		this.idleTime = 0;
		// Starts at once and repeats every 50 ms.
		this.refreshTimer.schedule(new TickTask(this, 50),  // 50 ms period
				0, 50);
	}

	public final void onShow() {
		super.onShow();
		if (!this.isShown()) {
			return;
		}
		// Each time it is shown, the reload flag is set and sizeChanged runs with the current
		// screen size, so a rotation made while hidden is checked.
		this.reloadPending = true;
		this.sizeChanged(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
	}

	public boolean isShown() {
		Utils browser;
		// True when this is the shown browser's active page; otherwise the parent decides.
		if ((browser = Utils.instance) != null && browser.isShown()
				&& browser.activePage == this) {
			return true;
		}
		return super.isShown();
	}

	public final void onTimerTick(int dt) {
		// Because startRefreshTimer sets reloadPending, the first tick after a start stops the
		// timer and shows the reload prompt.
		this.idleTime += dt;
		if (this.idleTime >= 2000) {
			this.stopRefreshTimer();
		}
		if (!this.reloadPending) {
			return;
		}

		this.stopRefreshTimer();
		BrowserPage self = this;
		if (Utils.inputActive)  Utils.closeInput();

		// The current page is queued for reload, and an alert of type 9 asks whether to reload.
		Utils.reloadQueue.push(self.currentPage);
		Utils.showAlert("重载网页", "是否重载该网页?", 9, true);

		// The shortcut handler's key state is reset after the prompt is raised.
		ShortcutHandler.getInstance();
		ShortcutHandler.resetKeyState();
	}
	
	private void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	public static void prepareReload(BrowserPage2 page) {
		// A reader view leaves its cleared-page state and is marked for reload, so paintScrollBar
		// stops drawing the cleared notice.
		if (page.view instanceof ReaderView) {
			((ReaderView) page.view).noOverlay = false;
			((ReaderView) page.view).reloadPending = true;
		}
		page.reload();
	}

	public final Component getPageView() {
		if (this.currentPage instanceof BrowserPage2) {
			return ((BrowserPage2) this.currentPage).getFocusedItem();
		}
		return null;
	}

	public final void clearPage() {
		Document page;
		// Teardown order: stop loading, cancel requests, free images, clear content; a web page
		// then gives back its id and resets under its lock. Does nothing when no page is set.
		if ((page = this.currentPage) != null) {
			page.stopLoading();
			page.cancelRequests();
			page.freeImages();
			page.clearContent();

			if (page instanceof BrowserPage2) {
				BrowserPage2.releaseId(((BrowserPage2) page).getId());
                synchronized (page.lock) {
                    ((BrowserPage2) page).resetAll();
                }
			}
			this.currentPage = null;
		}
	}

	public final void release() {
		// The page is cleared before the parent's release.
		this.clearPage();
		super.release();
	}

	public final void paintScrollBar(Graphics g) {
		if (this.currentPage == null
				|| this.currentPage.view == null
				|| !(this.currentPage.view instanceof ReaderView)) {
			super.paintScrollBar(g);
			return;
		}
		ReaderView reader = (ReaderView) this.currentPage.view;
		// A cleared reader page gets a notice in place of a scroll bar: its title (or its name)
		// plus the hint, centred vertically, with the location 25 px above.
		if (reader.noOverlay) {
			Graphics2 ctx = new Graphics2(g);
			String hint = "为了节省内存，此页面已被清除。要想再次访问，请按刷新键。";
			String title = this.currentPage.title;
			if (title == null) {
				title = this.currentPage.name;
			}
			new TextBlock(null, new StringBuffer().append(title).append(hint).toString(),
					Utils.styles[190]).paint(0, this.getHeight() / 2, 0,
					this.getWidth(), ctx);
			new TextBlock(null, ((Document) this.currentPage).location, Utils.styles[214]).paint(0, this
					.getHeight()
					/ 2 - 25, 0, this.getWidth(), ctx);
			return;
		} else if (((BrowserPage2) this.currentPage).getItemCount() <= 0) {
			return;
		} else {
			super.paintScrollBar(g);
		}
	}

	public final void onHide() {
		super.onHide();
	}

	public void run() {
		try {
			Thread.sleep(0L);
		} catch (Exception ie) {
		}

		// Shows the reload screen only while the browser's active page is a BrowserPage.
		if (!(Utils.instance.activePage instanceof BrowserPage)) {
			return;
		}
		FormNavigator.setCurrent(this.reloadScreen);
	}

	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
		Navigator frontScreen = FormNavigator.getCurrent();
		if (frontScreen == null)  return;
		
		// Skipped when no screen is current or a ReloadScreen is already in front.
		if (!(frontScreen instanceof ReloadScreen)) {
			boolean reload = false;
			int h2;
			int w2 = w;
			BrowserPage self = this;
			if (this.currentPage instanceof BrowserPage2) {
				w2 = w;
				h2 = h;
				// The web page's view is cast to ReaderView, so it must be one or null.
				ReaderView rend = (ReaderView) ((BrowserPage2) self.currentPage).view;
				if (rend != null) {
					Image buffer;
					if ((buffer = rend.getBufferImage()) != null) {
						int bufW = buffer.getWidth();
						int bufH = buffer.getHeight();
						// The buffer's orientation is compared with the new size: a 320×240 buffer
						// with a 240×320 screen needs a reload. Without a buffer, only a changed
						// rotation counts.
						if ((bufW > bufH && w2 < h2)
								|| (bufW < bufH && w2 > h2)) {
							reload = true;
						} else if (rend.getInterval() != GameScreen.getRotation()) {
							reload = true;
						}
					} else if (rend.getInterval() != GameScreen.getRotation()) {
						reload = true;
					}
				}
			}

			if (reload) {
				w2 = w;
				h2 = h;
				BrowserPage p = this;
				if (Utils.inputActive)  Utils.closeInput();
				ShortcutHandler.getInstance();
				ShortcutHandler.resetKeyState();

				BrowserPage2 page = (BrowserPage2) p.currentPage;
				// The reload screen is shown over the front screen, then the buffer is rebuilt.
				// Storing the rotation as the interval stops the same rotation from triggering
				// again.
				p.reloadScreen = new ReloadScreen(Utils.styles[184]);
				p.reloadScreen.setPage(page);
				ReloadScreen.show(p.reloadScreen, frontScreen);
				((ReaderView) (page = (BrowserPage2) this.currentPage).view).recreateBuffer();
				((ReaderView) this.currentPage.view).setInterval(GameScreen.getRotation());
			}
		}
	}

	/**
	 * Override state check of the parent method.
	 */
	public final void setSoftKeysAllowed(boolean flag) {
		if (this.state != 0 && this.state != 5) {
			super.setSoftKeysAllowed(false); 
		} else {
			super.setSoftKeysAllowed(flag);
		}
	}

	/**
	 * Override state check of the parent method.
	 */
	public final void setSoftKeysEnabled(boolean flag) {
		if (this.state != 0 && this.state != 5) {
			super.setSoftKeysEnabled(false); 
		} else {
			super.setSoftKeysEnabled(flag);
		}
	}
	
	public final void onMenuOpened(int x, int y) {
		Component content;
		// Enable flags for the context menu are computed from the selected web page and its
		// focused item.
		if ((content = mainList.selectedItem) instanceof BrowserPage2) {
			BrowserPage2 tabItem;
			Component target = (tabItem = (BrowserPage2) content).getFocusedItem();
			boolean suppressed = tabItem.getContentMode() == 2;
			boolean allowCopy = true;	
			int overlayFlag = 0;			// overlay visible
			boolean allowFind = true;  	// find in page
			
			// During a load, copy, find and bookmark are disabled.
			if (((BrowserPage) tabItem.owner).overlay != null
				&& ((BrowserPage) tabItem.owner).overlay.isActive()) {
				overlayFlag = 1;
				allowCopy = false;
				allowFind = false;
			}
			
			if (tabItem.view instanceof ReaderView) {
				ReaderView render = (ReaderView) tabItem.view;
				// Copy and find are also off when the view mode is above 1 or the page has been
				// cleared.
				if (render.getViewMode() > 1 || render.noOverlay) {
					allowCopy = false;
					allowFind = false;
				}
			}
			
			if (target instanceof TextBlock) {
				String url;

				url = tabItem.getCurrentUrl();
				// A URL can open in a new window only if it is not null, the page is not in
				// content mode 2, and its lowercase form lacks the three internal prefixes; for
				// example "CLICK:x" becomes "click:x" and is refused.
				boolean isBlockedUrl = !suppressed && (url != null) &&
						!url.toLowerCase().startsWith("client://anchor:") &&
						!url.toLowerCase().startsWith("client://refresh:") &&
						!url.toLowerCase().startsWith("click:");
				Command2 d;
				(d = newWindowOpenItem).enabled = isBlockedUrl;
				this.dispatchCommand(d);
			} else {
				Command2 d;
				(d = newWindowItem).enabled = true;
				this.dispatchCommand(d);
			}
			
			// An item counts as an image only once its image source has a loaded image.
			boolean hasImage = (target != null)
			&& (target.getImageData() != null)
			&& (target.getImageData().source.image != null);
			
	        Command2 d;
	        (d = copyItem).enabled = allowCopy;
	        this.dispatchCommand(d);
	        
	        (d = addBookmarkAction).enabled = !suppressed && overlayFlag == 0;
	        this.dispatchCommand(d);
	        
	        (d = saveImageItem).enabled = hasImage;
	        this.dispatchCommand(d);
	        
	        (d = findInPageItem).enabled = allowFind;
	        this.dispatchCommand(d);

			(d = sharePageItem).enabled = !suppressed;
	        this.dispatchCommand(d);
	        
	        (d = pagePropsItem).enabled = true;
	        this.dispatchCommand(d);
	        
	        // Cancel full screen is offered only in full screen.
	        if (Utils.fullscreen) {
		        (d = cancelFullscreenItem).enabled = true;
		        this.dispatchCommand(d);
	        }

	        this.refreshCommands();
		}
	}

	public final boolean pointerPressedHandler(int x, int y) {		
		// Taps inside an open menu are left to it; any other tap first restores the bar and closes
		// the menu.
		if (activeMenu != null
				&& activeMenu.containsPoint(x - activeMenu.x, y - activeMenu.y)) {
				return false;
		}
			
		this.restoreScreen();
		this.closeMenu();
		
		if (this.softKeys.containsPoint(x - this.softKeys.x, y - this.softKeys.y)
				|| this.softKeys.isActive) {
				return false;
		}
		
		if (this.isSoftKeyActive()) {
				return false;
		}
		
		if ((this.currentPage instanceof BrowserPage2)
				&& ((BrowserPage2) this.currentPage).getItemCount() <= 0) {
			return false;
		}
		
		if (!this.mainList.containsPoint(x - this.mainList.x, y - this.mainList.y)) {
				return false;
		}
		
		Component content;
		if (!((content = this.mainList.selectedItem) instanceof BrowserPage2)) {
				return false;
		}
		
		Component target;
		boolean hasImage;
		hasImage = ((target = ((BrowserPage2) content).getFocusedItem()) != null) && ((target.getImageData() != null));
		// A focused item of kind 2 or 3 without an image is not handled here.
		if ((target != null) && !hasImage
			&& (target.kind == 2 || target.kind == 3)) {
				return false;
		}
		
		if (this.softKeysEnabled) {
			if (Utils.inputActive) {
				return false;
	    	} else if (rrMenu.containsPoint(x - rrMenu.x, y - rrMenu.y)
	    			&& x < this.getWidth() / 5
	    			&& y > this.getHeight() - 80 - this.getBottomInset()) {
	    		return false;
	    	}
		}
		
		// Returns true only when every earlier check passed and neither search nor text mode is
		// on.
		return !BrowserPage2.searchMode && !ReaderView.textMode;
	}

	public final void updateCommandStates() {
		// Commands are only ever disabled here, never enabled.
		boolean suppressed = false;
		boolean disableBrowserOnly = SettingsScreen.enabled;
		Document page;
		if ((page = this.currentPage) instanceof BrowserPage2) {
			suppressed = ((BrowserPage2) page).getContentMode() == 2;
		}
		// In the tab menu, the current tab's entry is disabled, and bookmark is disabled during a
		// load or in content mode 2; the rest is skipped.
		if (tabMenuOwner == this) {
			((Command2) this.tabItems.elementAt(Utils.instance.getCurrentTabIndex())).enabled = false;
			int overlayFlag = 0;
			LoadTask ol;
			if ((ol = this.overlay) != null && ol.isActive()) {
				overlayFlag = 1;
			}
			if (suppressed || overlayFlag != 0) {
				addBookmarkAction.enabled = false;
			}
			return;
		}
		// With one window, switching and closing other windows make no sense.
		if (Utils.instance.windowList.size == 1) {
			this.switchWindowItem.enabled = false;
			this.windowListItem.enabled = false;
			this.closeAllItem.enabled = false;
			this.closeOtherItem.enabled = false;
		}
		if (FormNavigator.getCurrent() != Utils.instance) {
			this.newWindowItem.enabled = false;
			this.closeCurrentItem.enabled = false;
			this.closeAllItem.enabled = false;
			this.closeOtherItem.enabled = false;
			this.downloadManagerItem.enabled = false;
		}
		
		LoadTask ovl;
		if ((ovl = this.overlay) != null && ovl.isActive()) {
			findInPageItem.enabled = false;
			copyItem.enabled = false;
			addBookmarkItem.enabled = false;
		}
		// The navigation codes checked are 3 for back, 2 for forward and 1 for refresh.
		if (!Utils.instance.canNavigate(3)) {
			this.backItem.enabled = false;
		}
		if (!Utils.instance.canNavigate(2)) {
			this.forwardItem.enabled = false;
		}
		if (!Utils.instance.canNavigate(1)) {
			this.refreshItem.enabled = false;
		}
		if (!Utils.hasFeature(1)) {
			this.browserItem.enabled = false;
		}
		if (!Utils.hasFeature(2)) {
			this.smsShareItem.enabled = false;
			this.weiboShareItem.enabled = false;
		}
		if (ClipboardScreen.getInstance().size() == 0) {
			this.clipboardItem.enabled = false;
		}
		if (!this.canCopy()) {
			copyItem.enabled = false;
		}
		int copyFlag = 0;
		Component tabContent;
		// The cleared-page test looks at the list's first item, while the image test below uses
		// the selected item.
		if (this.mainList.size() > 0
				&& (tabContent = this.mainList.itemAt(0)) instanceof BrowserPage2) {
			BrowserPage2 tab;
			if ((tab = (BrowserPage2) tabContent).getCurrentUrl() == null) {
				this.newWindowOpenItem.enabled = false;
			}
			if (tab.view instanceof ReaderView) {
				ReaderView render;
				if ((render = (ReaderView) tab.view).noOverlay) {
					copyFlag = 1;
				}
				if (render.getViewMode() > 1) {
					copyItem.enabled = false;
					findInPageItem.enabled = false;
				}
			}
		}
		String title;
		title = this.getTitle();

		// These two built-in page titles disable find, page properties and bookmark.
		if ("手机酷站".equals(title) || "互联网站".equals(title)) {
			findInPageItem.enabled = false;
			pagePropsItem.enabled = false;
			addBookmarkItem.enabled = false;
		}
		if (suppressed) {
			addBookmarkItem.enabled = false;
			smsShareItem.enabled = false;
			newWindowOpenItem.enabled = false;
			weiboShareItem.enabled = false;
		}
		if (copyFlag != 0) {
			newWindowOpenItem.enabled = false;
			copyItem.enabled = false;
			findInPageItem.enabled = false;
		}
		// Each toggle pair keeps just the item that changes the current setting.
		if (SettingsScreen.fullLoad) {
			this.openShortcut.enabled = false;
		} else {
			this.closeShortcut.enabled = false;
		}
		if (disableBrowserOnly) {
			MainMenu.cursorModeItem.enabled = false;
		} else {
			MainMenu.mouseModeItem.enabled = false;
		}
		if (Utils.fullscreen) {
			this.fullscreenOpenItem.enabled = false;
		} else {
			this.fullscreenCloseItem.enabled = false;
		}
		if (Utils.thumbnailMode) {
			this.zoomModeItem.enabled = false;
		} else {
			this.screenAdaptItem.enabled = false;
		}
		Component focused;
		boolean hasImage = false;
		if ((focused = this.mainList.selectedItem) instanceof BrowserPage2) {
			BrowserPage2 ptab;
			Component pc;
			if ((pc = (ptab = (BrowserPage2) focused).getFocusedItem()) instanceof TextBlock) {
				String url;

				url = ptab.getCurrentUrl();
				// The same URL rule as in onMenuOpened, inverted to disable the command.
				boolean blocked = suppressed || (url == null) ||
						url.toLowerCase().startsWith("client://anchor:") ||
						url.toLowerCase().startsWith("client://refresh:") ||
						url.toLowerCase().startsWith("click:");
				    if (blocked) this.newWindowOpenItem.enabled = false;
			}
			if (pc != null && pc.getImageData() != null && pc.getImageData().source.image != null) {
				hasImage = true;
			}
			if (!hasImage) {
				this.saveImageItem.enabled = false;
			}
		} else {
			this.saveImageItem.enabled = false;
		}
	}

	public void resetState() {
		this.setEditing(false);
		this.relayout();
	}

	/**
	 * True when the reader page shown has its view at the end of the content.
	 */
	public final boolean isAtEnd() {
		Document page = this.currentPage;
		if (page != null && page.view instanceof ReaderView && ((ReaderView) page.view).cursor != null) {
			return ((ReaderView) page.view).cursor.isAtBottom();
		}
		return false;
	}

	/**
	 * How far short of the end a jump to the end stops when it is animated: one body height, the
	 * rest is scrolled.
	 */
	public final int getScrollOffset() {
		return this.getScrollHeight();
	}

	/**
	 * Copying needs a web page with text laid out.
	 */
	private boolean canCopy() {
		return this.currentPage instanceof BrowserPage2
				&& ((BrowserPage2) this.currentPage).getLayoutItems().size > 0;
	}

}
