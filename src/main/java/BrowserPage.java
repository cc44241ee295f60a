import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that hosts one Page. It manages the input overlay bar, a long press on the back action, a
 * short refresh timer that offers a reload, and a reload when orientation changes. Its menu set
 * depends on state.
 */
public class BrowserPage extends PageScreen implements PageListener, TickListener, CommandHandler, Runnable {

	private int mode;
	private MenuBar previousScreen;
	private boolean paused = false;
	private Page currentPage;
	private TextItem cancelButton;
	private java.util.Timer refreshTimer = null;
	private int idleTime = 0;
	private boolean reloadPending = false;
	public int state = 0;
	private BaseScreen returnTarget;
	private static MenuCommand backButton = new MenuCommand("返回", 2, 31);
	private InputOverlay overlay;
	public static boolean longPressed = false;
	private boolean loadingPage = false;
	private String loadingText;
	private boolean longPressArmed = false;
	private ReloadScreen reloadScreen = null;

	public BrowserPage(int mode, String title, Style attributes) {
		super(title, attributes, (byte) 0);
		this.mode = mode;

		this.initCommands();
		this.updateSoftKeys(true);

		Style dialogAttrs = Browser.getStyle(212 + Browser.themeOffset);
		this.cancelButton = new TextItem(null, "取消", dialogAttrs);
	}

	/**
	 * State 0 uses the parent's menu items. Any other state shows only backButton. returnTarget is
	 * where back and close go in states 1, 2 and 5.
	 */
	public final void setState(int s, BaseScreen returnScreen) {
		this.state = s;
		this.returnTarget = returnScreen;
	}

	public final void addBaseItems() {
		if (this.state == 0) {
			super.addBaseItems(); 
			return;
		}
		// backButton is static and shared by every BrowserPage, so this relabel affects all of
		// them. onAction restores the label when leaving state 5.
		if (this.state == 5) {
			backButton.label = "后退"; 
		}
		this.addMenuItem(backButton); 
	}

	public final void removeItems() {
		if (this.state == 0) {
			super.removeItems(); 
			return;
		}
		// This mirrors addBaseItems: non-zero states only ever added backButton.
		this.removeMenuItem(backButton); 
	}

	public final void clearTabItems() {
		if (this.currentPage != null) this.currentPage.resetFocus();
	}

	public final void refreshMenu() {
		// While paused the menu bar is left untouched; resumeLoading clears the flag.
		if (!this.paused) {
			super.refreshMenu();
			// Menu bar visibility and input both follow the fullscreen flag.
			this.menuBar.setVisible(!Browser.fullscreen);
			this.menuBar.setActive(!Browser.fullscreen);
		}
	}

	public final void handleMenu() {
		if (this.mode == 0) {
			this.removeMenuItem(this.returnButton);
		} else {
			this.addMenuItem(this.returnButton);
		}
	}

	public final void onPointerEvent(long timestamp, InputEvent event) {
		super.onPointerEvent(timestamp, event);

		// The long press fires at most once per arming: more than 400 ms after lastPressTime, the
		// back action runs and the arm is cleared.
		if (this.longPressArmed && timestamp - this.lastPressTime > 400L) {
			this.longPressArmed = false;
			longPressed = true;
			Browser.instance.onAction(PageScreen.backAction, this);
		}

		Browser.instance.getTabList().update(timestamp, event);
		
		for (int i = 0; i < Browser.instance.getTabList().size(); i++) {
            Widget item;
			// Null tab slots are skipped.
			if ((item = Browser.instance.getTabList().itemAt(i)) != null) {
				item.update(timestamp, event);
			}
		}
	}

	public final void showDialog() {
		this.clearCommands();
		this.addMenuItem(this.confirmButton);
	}

	public final void resumeLoading(boolean forcePaint) {
		this.paused = false;
	}

	public final Page getCurrentPage() {
		return this.currentPage;
	}

	/**
	 * Keeps the live menu bar in previousScreen and swaps in a copy with the same commands, style,
	 * selection and top, so restoreScreen can put the original back.
	 */
	public final void saveScreen() {
		this.previousScreen = this.menuBar;
		MenuBar newMenu;
		(newMenu = new MenuBar(this.menuBar.getCommands(), ((Widget) this.menuBar).getStyle()))
				.menuView.setSelectedIndex(this.menuBar.menuView.getSelectedIndex());
		newMenu.top = this.previousScreen.top;
		this.menuBar = newMenu;
	}

	public final void restoreScreen() {
		// Refused while a page is busy or in text mode. previousScreen is kept, so a later call
		// can still restore it.
		if (WebPage.busy || PageRenderer.textMode) return;
		if (this.previousScreen != null) {
			this.menuBar = this.previousScreen;
			this.menuBar.setVisible(!Browser.fullscreen);
			this.menuBar.setActive(!Browser.fullscreen);
			this.layoutDone = false;
			this.relayout();
			this.requestRepaint();
			// Clearing it makes repeated restores no-ops.
			this.previousScreen = null;
			Browser.menuShown = false;
			HintBar.hintVisible = false;
		}
	}
	
	protected final void paintOverlay(Graphics g) {
		if (this.loadingPage) {
			this.paintMessage(g, this.getLoadingText());
		} else {
			super.paintOverlay(g);
		}
	}

	/**
	 * Falls back to the default text on first read. Synchronized together with setLoadingText.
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
	 * ends in Browser.instance.onAction.
	 */
	public final void onAction(MenuCommand item, AppView canvas) {
		if (item == newWindowOpenItem && this.currentPage instanceof WebPage) {
			Browser.openInNewWindow(((WebPage) this.currentPage).getCurrentUrl());
		}

		if (item == backButton || item == closeCurrentItem) {
			if (this.state == 1 || this.state == 2) {
				ScreenManager.setCurrent(this.returnTarget);
				this.release();
			} else if (this.state == 5) {
				if (Browser.homeScreen.backPending) {
					Browser.homeScreen.backPending = false;
				}
				backButton.label = "返回";
				ScreenManager.setCurrent(this.returnTarget);
			} else if (this.state == 4) {
				WaitLock.setCancelled(true);
				WaitLock.notifyWaiter();
				return;
			}
		}
		else if (item == this.confirmButton || item == exitButton) {
			if (item == this.confirmButton) {
				   // Set before relayout so paintOverlay shows the loading message instead of the
				   // normal overlay.
				   this.loadingPage = true;
				this.removeMenuItem(this.confirmButton);
				// The confirm command is swapped for an empty placeholder so it can't be chosen
				// twice while StartupThread runs.
				this.addMenuItem(new MenuCommand("", 8, 1));
				this.relayout();
				this.beginLoading();
				new StartupThread(this, canvas).start();
				return;
			}
			if (item == exitButton) {
				Browser.showConfirm("退出", "确定退出Soo浏览器？", 3, true);
			}
		}
		
		if (item == refreshItem && this.currentPage instanceof WebPage) {
			WebPage page;
			(page = (WebPage) this.currentPage).setLoadMode((byte) 2);
			this.setCurrentPage(page);
		}
		Browser.instance.onAction(item, canvas);
	}

	public final void setCurrentPage(Page page) {
		this.currentPage = page;
	}

	protected final void paintMenu(Graphics g) {
		// The menu is skipped only in fullscreen with input active and no visible overlay.
		if (!Browser.fullscreen || !Browser.inputActive
				|| (this.overlay != null && this.overlay.isVisible())) {
			super.paintMenu(g);
		}

		// Without a visible overlay, fullscreen hides an unpinned menu bar. With one, the bar is
		// forced visible so the overlay text and cancel button have a row to draw in.
		if (this.overlay == null || !this.overlay.isVisible()) {
			if (Browser.fullscreen && this.menuBar.isVisible() && !this.menuBar.pinned) {
				this.menuBar.setVisible(false);
				this.menuBar.setExpanded(false);
				this.layoutDone = false;
				this.relayout();
				this.requestRepaint();
			}
			return;
		}

		if (!this.menuBar.isVisible()) {
			this.menuBar.setVisible(true);
			this.menuBar.setExpanded(false);
			this.layoutDone = false;
			this.relayout();
			this.requestRepaint();
		}

		WidgetList listRef = Browser.instance.getTabList();
		if (listRef.size() > 0) {
			Widget focused;
			if ((focused = listRef.itemAt(Browser.instance.getCurrentTabIndex())) != null
					&& focused instanceof TabItem) {
				// The activated flag makes activate run only once per tab.
				if (!((TabItem) focused).activated) {
					((TabItem) focused).activated = true;
					((TabItem) focused).activate();
				}
			}
		}

		TextBlock textItem;
		if ((textItem = this.overlay.getTextItem()) == null) {
			return;
		}
		textItem.refreshText(Browser.getStyle(210 + Browser.themeOffset));
		this.cancelButton.readAttributes(Browser.getStyle(212 + Browser.themeOffset));

		GraphicsContext ctx = new GraphicsContext(g);

		int w = this.getWidth();
		int h = this.getHeight();

		if (!this.cancelButton.isLaidOut()) {
			Widget cancel = this.cancelButton;
			int h2 = h;
			int w2 = w;
			int w3 = w;
			TextItem textItem2 = (TextItem) cancel;

			cancel.layout(w3, w2, h2);

		}
		// The text spans the width minus room for the cancel button on each side and 2 px gaps.
		// For example, w=240 and cancel width 40 gives 240-80-4=156.
		int textWidth = w - (((TextItem) this.cancelButton).width << 1) - 2 - 2;

		// The text is laid out again only when the available width changed.
		if (!textItem.isLaidOut() || textWidth != textItem.width) {
			int h2 = h;
			int w1 = textWidth;
			int w2 = textWidth;
			TextBlock textItem2 = textItem;

			textItem.layout(w2, w1, h2);

		}

		textItem.paint(((TextItem) this.cancelButton).width + 2, this.getHeight()
				- textItem.height, ((TextItem) this.cancelButton).width + 2,
				((TextItem) this.cancelButton).width + textWidth, ctx);

		// The cancel button sits at the right edge, 26 px above the bottom. It is hidden while
		// input is active.
		if (!Browser.inputActive) {
			int cancelX = this.getWidth() - ((TextItem) this.cancelButton).width;

			this.cancelButton.setHeight(textItem.height);
			this.cancelButton.paint(cancelX, this.getHeight() - 26, cancelX, w, ctx);
		}

		BaseScreen.fullRepaint = false;
	}

	/**
	 * If mapKeyAction throws, that counts as no action (0), and no pressed bit is set for 0. A
	 * select key is consumed (6) while the overlay is visible.
	 */
	public final int filterKeyDown(int i) {
		int r = 0;
		try {
			r = mapKeyAction(i);
		} catch (Exception e) {
		}
		if (r != 0) {
			pressedKeys |= 1 << r;
			releasedKeys &= ~(1 << r);
		}

		if (isSelectKey(i, r)) {
			if (this.overlay != null && this.overlay.isVisible()) {
				return 6;
			}
			// Selecting the back action arms the long press that onPointerEvent fires.
			if (this.menuBar.selectedCommand == PageScreen.backAction) {
				this.longPressArmed = true;
			}
		}
		
		if (popup != null) {
			// Star and pound close the popup and restore the menu. Other keys go to the popup
			// first.
			if (i != Canvas.KEY_STAR && i != Canvas.KEY_POUND) {
				dispatchKey(i, r, i, true);
				if (i == -6) {
					// After this remap only -7 still reaches the parent. -6 is handled as -5 and
					// consumed.
					i = -5;
				}
				if (i == -6 || i == -7) {
					return super.filterKeyDown(i);
				}
				return 6;
			} else {
				this.hidePopup();
				this.restoreScreen();
			}
		}
		
		return super.filterKeyDown(i);
	}

	public final int handleKeyUp(int i) {
		if (popup != null) {
			popup.keyReleased(i, mapKeyAction(i));
			return 1;
		}
		return super.handleKeyUp(i);
	}

	public int handleKeyDown(int i) {
		// Any key-down reaching this method disarms a pending long press.
		this.longPressArmed = false;

		if (this.overlay != null && this.overlay.isVisible() && popup == null) {
			int r = 0;
			try {
				r = mapKeyAction(i);
			} catch (Exception e) {
			}
			if (r != 0) {
				pressedKeys |= 1 << r;
				releasedKeys &= ~(1 << r);
			}

			if (isSelectKey(i, r)) {
				// With input active the select key goes to the input field, not the overlay.
				if (Browser.inputActive) {
					passKey(i);
					return 0;
				}
				if (!this.isMenuOpen()) {
					this.overlay.hide();
					String status = null;
					String hint = null;
					Page page;
					if ((page = this.currentPage) instanceof WebPage) {
						Page webPage;
						hint = (webPage = (WebPage) page).title;
						status = webPage.address;
					}

					// Non-WebPage pages, or pages missing a title or address, also trigger the
					// return button.
					if (status == null || hint == null) {
						if (this.returnButton != null) {
							this.onAction(returnButton, this);
						}
					}
					return 6;
				}
			}
		}
		
		if (popup != null) {
			int r = 0;
			try {
				r = mapKeyAction(i);
			} catch (Exception e) {
			}
			dispatchKey(i, r, i, false);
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

	public final void refreshPage() {
		this.requestRepaint();
	}

	/**
	 * When another BaseScreen is in front and flagged needsRefresh, it is refreshed before this
	 * screen repaints.
	 */
	public final void onResume() {
		AppView curr = ScreenManager.getCurrent().getDisplayable();
		if (curr != this && curr instanceof BaseScreen) {
			BaseScreen ok = (BaseScreen) curr;
			if (ok.needsRefresh) {
				ok.refresh();
			}
		}
		this.requestRepaint();
	}

	public boolean handlePointerPressed(int x, int y) {
		this.longPressArmed = false;
		InputOverlay ov = this.overlay;
		// A tap in the right half below the menu bar's top hides the overlay while it is visible
		// and no menu or input is open. Drags in that region are consumed the same way below.
		if (ov != null && ov.isVisible() && this.menuBar != null
				&& this.cancelButton != null && !this.isMenuOpen() && !Browser.inputActive
				&& y > this.menuBar.top && x > this.canvasWidth / 2) {
			ov.hide();
			this.repaintFlags |= 0x143;
			return true;
		}
		return super.handlePointerPressed(x, y);
	}

	public boolean handlePointerDragged(int x, int y) {
		InputOverlay ov = this.overlay;
		if (ov != null && ov.isVisible() && this.menuBar != null
				&& this.cancelButton != null && !this.isMenuOpen() && !Browser.inputActive
				&& y > this.menuBar.top && x > this.canvasWidth / 2) {
			return true;
		}
		boolean handled = super.handlePointerDragged(x, y);
		// Dragging onto the back action arms the long press and restarts its clock from now.
		if (handled && this.menuBar.selectedCommand == PageScreen.backAction && MenuBar.pointerDragging) {
			this.longPressArmed = true;
			this.lastPressTime = System.currentTimeMillis();
		}
		return handled;
	}

	public final InputOverlay getOverlay() {
		return this.overlay;
	}

	public final void setOverlay(InputOverlay overlay) {
		this.overlay = overlay;
	}

	public final void refreshScreen() {
		if (!(this.overlay != null && this.overlay.getTextItem() != null))
			return;
		this.requestRepaint();
	}

	public final void redraw() {
		this.requestRepaint();
	}

	public final void startRefreshTimer() {
		// Only one timer at a time, and none while a ReloadScreen is in front.
		if (refreshTimer != null) {
			return;
		}

		// Check the current screen
		AppScreen curr = ScreenManager.getCurrent();
		if (curr instanceof ReloadScreen) {
			return;
		}

		this.reloadPending = true;
		this.refreshTimer = new java.util.Timer();

		this.idleTime = 0;
		// Ticks every 50 ms starting immediately. TickTask is expected to call onTimerTick with
		// the period.
		this.refreshTimer.schedule(new TickTask(this, 50),  // 50 ms period
				0, 50);
	}

	public final void onShow() {
		super.onShow();
		if (!this.isShown()) {
			return;
		}
		this.reloadPending = true;
		this.sizeChanged(ScreenInfo.getWidth(), ScreenInfo.getHeight());
	}

	public boolean isShown() {
		Browser browser;
		if ((browser = Browser.instance) != null && browser.isShown()
				&& browser.currentScreen == this) {
			return true;
		}
		return super.isShown();
	}

	public final void onTimerTick(int dt) {
		// After 2000 ms, 40 ticks of 50 ms, the timer stops even without a reload.
		this.idleTime += dt;
		if (this.idleTime >= 2000) {
			this.stopRefreshTimer();
		}
		// startRefreshTimer always sets reloadPending, so the first tick normally stops the timer
		// and queues the confirmation.
		if (!this.reloadPending) {
			return;
		}

		this.stopRefreshTimer();
		BrowserPage self = this;
		if (Browser.inputActive)  Browser.closeInput();

		// The page is queued before the confirm dialog is shown.
		Browser.reloadQueue.push(self.currentPage);
		Browser.showConfirm("重载网页", "是否重载该网页?", 9, true);

		InputManager.getInstance();
		InputManager.resetKeyState();
	}
	
	private void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	public static void prepareReload(WebPage page) {
		// Clearing noOverlay stops paintPage from drawing the "page cleared" hint once content
		// returns.
		if (page.renderer instanceof PageRenderer) {
			((PageRenderer) page.renderer).noOverlay = false;
			((PageRenderer) page.renderer).reloadPending = true;
		}
		page.reload();
	}

	public final Widget getPageView() {
		if (this.currentPage instanceof WebPage) {
			return ((WebPage) this.currentPage).getFocusedItem();
		}
		return null;
	}

	/**
	 * Loading and requests are stopped before images and content are freed. The WebPage is
	 * disposed under its lock. currentPage is nulled, so a second call does nothing.
	 */
	public final void clearPage() {
		Page page;
		if ((page = this.currentPage) != null) {
			page.stopLoading();
			page.cancelRequests();
			page.freeImages();
			page.clearContent();

			if (page instanceof WebPage) {
				WebPage.freeCache(((WebPage) page).getCacheId());
                synchronized (page.lock) {
                    ((WebPage) page).dispose();
                }
			}
			this.currentPage = null;
		}
	}

	public final void release() {
		this.clearPage();
		super.release();
	}

	public final void paintPage(Graphics g) {
		if (this.currentPage == null
				|| this.currentPage.renderer == null
				|| !(this.currentPage.renderer instanceof PageRenderer)) {
			super.paintPage(g);
			return;
		}
		PageRenderer reader = (PageRenderer) this.currentPage.renderer;
		// noOverlay marks a page whose content was dropped. It draws the title, or the name when
		// there is no title, plus the hint centred, and the address 25 px above it.
		if (reader.noOverlay) {
			GraphicsContext ctx = new GraphicsContext(g);
			String hint = "为了节省内存，此页面已被清除。要想再次访问，请按刷新键。";
			String title = this.currentPage.title;
			if (title == null) {
				title = this.currentPage.name;
			}
			new TextItem(null, new StringBuffer().append(title).append(hint).toString(),
					Browser.styles[190]).paint(0, this.getHeight() / 2, 0,
					this.getWidth(), ctx);
			new TextItem(null, ((Page) this.currentPage).address, Browser.styles[214]).paint(0, this
					.getHeight()
					/ 2 - 25, 0, this.getWidth(), ctx);
			return;
		} else if (((WebPage) this.currentPage).getItemCount() <= 0) {
			return;
		} else {
			super.paintPage(g);
		}
	}

	public final void onHide() {
		super.onHide();
	}

	public void run() {
		try {
			// A zero sleep only yields. The reload screen is shown only if a BrowserPage is still
			// current.
			Thread.sleep(0L);
		} catch (Exception ie) {
		}

		if (!(Browser.instance.currentScreen instanceof BrowserPage)) {
			return;
		}
		ScreenManager.setCurrent(this.reloadScreen);
	}

	/**
	 * A reload is triggered when the buffer's shape disagrees with the new size, or when the
	 * renderer's orientation differs from the screen's. For example, a 320x240 buffer with a new
	 * 240x320 size reloads. A square buffer falls through to the orientation check.
	 */
	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
		AppScreen frontScreen = ScreenManager.getCurrent();
		if (frontScreen == null)  return;
		
		if (!(frontScreen instanceof ReloadScreen)) {
			boolean reload = false;
			int h2;
			int w2 = w;
			BrowserPage self = this;
			if (this.currentPage instanceof WebPage) {
				w2 = w;
				h2 = h;
				PageRenderer rend = (PageRenderer) ((WebPage) self.currentPage).renderer;
				if (rend != null) {
					Image buffer;
					if ((buffer = rend.getBufferImage()) != null) {
						int bufW = buffer.getWidth();
						int bufH = buffer.getHeight();
						if ((bufW > bufH && w2 < h2)
								|| (bufW < bufH && w2 > h2)) {
							reload = true;
						} else if (rend.getOrientation() != ScreenInfo.getOrientation()) {
							reload = true;
						}
					} else if (rend.getOrientation() != ScreenInfo.getOrientation()) {
						reload = true;
					}
				}
			}

			if (reload) {
				w2 = w;
				h2 = h;
				BrowserPage p = this;
				if (Browser.inputActive)  Browser.closeInput();
				InputManager.getInstance();
				InputManager.resetKeyState();

				WebPage page = (WebPage) p.currentPage;
				// The ReloadScreen is shown over whatever screen was in front.
				p.reloadScreen = new ReloadScreen(Browser.styles[184]);
				p.reloadScreen.setPage(page);
				ReloadScreen.show(p.reloadScreen, frontScreen);
				((PageRenderer) (page = (WebPage) this.currentPage).renderer).clearBuffer();
				((PageRenderer) this.currentPage.renderer).setOrientation(ScreenInfo.getOrientation());
			}
		}
	}

	/**
	 * Override state check of the parent method.
	 */
	public final void updateSoftKeys(boolean flag) {
		// Only states 0 and 5 pass the caller's flag through. Other states always get false.
		if (this.state != 0 && this.state != 5) {
			super.updateSoftKeys(false); 
		} else {
			super.updateSoftKeys(flag);
		}
	}

	/**
	 * Override state check of the parent method.
	 */
	public final void updateRightKeys(boolean flag) {
		if (this.state != 0 && this.state != 5) {
			super.updateRightKeys(false); 
		} else {
			super.updateRightKeys(flag);
		}
	}
	
	/**
	 * Recomputes the context menu for the focused WebPage. A visible overlay disables copy, find
	 * and bookmark. A multi-page or dropped page disables copy and find.
	 */
	public final void updateCommands(int x, int y) {
		Widget content;
		if ((content = pageContainer.focusedItem) instanceof WebPage) {
			WebPage tabItem;
			Widget target = (tabItem = (WebPage) content).focusedItem;
			boolean suppressed = tabItem.internalPage;
			boolean allowCopy = true;	
			int overlayFlag = 0;			// overlay visible
			boolean allowFind = true;  	// find in page
			
			if (((BrowserPage) tabItem.owner).overlay != null
				&& ((BrowserPage) tabItem.owner).overlay.isVisible()) {
				overlayFlag = 1;
				allowCopy = false;
				allowFind = false;
			}
			
			if (tabItem.renderer instanceof PageRenderer) {
				PageRenderer render = (PageRenderer) tabItem.renderer;
				if (render.getPageCount() > 1 || render.noOverlay) {
					allowCopy = false;
					allowFind = false;
				}
			}
			
			if (target instanceof TextItem) {
				String url;

				url = tabItem.getCurrentUrl();
				// Open-in-new-window is enabled only for a text target on a non-internal page
				// whose URL is not one of these prefixes. The prefix match ignores case.
				boolean isBlockedUrl = !suppressed && (url != null) &&
						!url.toLowerCase().startsWith("client://anchor:") &&
						!url.toLowerCase().startsWith("client://refresh:") &&
						!url.toLowerCase().startsWith("click:");
				MenuCommand d;
				(d = newWindowOpenItem).enabled = isBlockedUrl;
				this.updateMenuItem(d);
			} else {
				MenuCommand d;
				(d = newWindowItem).enabled = true;
				this.updateMenuItem(d);
			}
			
			// Requires an image that is actually loaded, not just an image reference.
			boolean hasImage = (target != null)
			&& (target.imageRef != null)
			&& (target.imageRef.source.image != null);
			
	        MenuCommand d;
	        (d = copyItem).enabled = allowCopy;
	        this.updateMenuItem(d);
	        
	        (d = addBookmarkAction).enabled = !suppressed && overlayFlag == 0;
	        this.updateMenuItem(d);
	        
	        (d = saveImageItem).enabled = hasImage;
	        this.updateMenuItem(d);
	        
	        (d = findInPageItem).enabled = allowFind;
	        this.updateMenuItem(d);

			(d = sharePageItem).enabled = !suppressed;
	        this.updateMenuItem(d);
	        
	        (d = pagePropsItem).enabled = true;
	        this.updateMenuItem(d);
	        
	        if (Browser.fullscreen) {
		        (d = cancelFullscreenItem).enabled = true;
		        this.updateMenuItem(d);
	        }

	        this.refreshCommands();
		}
	}

	/**
	 * Checks run in order, and the first match rejects. Note that the popup is closed and the menu
	 * restored before the later checks, even when the pointer is then rejected.
	 */
	public final boolean isPointerAllowed(int x, int y) {		
		if (this.popup != null
				&& popup.contains(x - ((WidgetList) popup).left, y - this.popup.top)) {
				return false;
		}
			
		this.restoreScreen();
		this.hidePopup();
		
		if (this.menuBar.contains(x - ((MenuBar) this.menuBar).left, y - this.menuBar.top)
				|| this.menuBar.pinned) {
				return false;
		}
		
		if (this.isMenuOpen()) {
				return false;
		}
		
		if ((this.currentPage instanceof WebPage)
				&& ((WebPage) this.currentPage).getItemCount() <= 0) {
			return false;
		}
		
		if (!this.pageContainer.contains(x - ((WidgetList) this.pageContainer).left, y - this.pageContainer.top)) {
				return false;
		}
		
		Widget content;
		if (!((content = this.pageContainer.focusedItem) instanceof WebPage)) {
				return false;
		}
		
		Widget target;
		boolean hasImage;
		hasImage = ((target = ((WebPage) content).focusedItem) != null) && ((target.imageRef != null));
		if ((target != null) && !hasImage
			&& (target.kind == 2 || target.kind == 3)) {
				return false;
		}
		
		if (this.toolbarVisible) {
			if (Browser.inputActive) {
				return false;
	    	} else if (this.toolbar.contains(x - ((WidgetList) this.toolbar).left, y - this.toolbar.top)
	    			&& x < this.getWidth() / 5
	    			&& y > this.getHeight() - 80 - this.getSoftKeyHeight()) {
	    		return false;
	    	}
		}
		
		return !WebPage.busy && !PageRenderer.textMode;
	}

	/**
	 * Only clears enabled flags; nothing here sets one back to true. Tabs mode disables the
	 * current tab's entry and, when needed, the bookmark item, then returns.
	 */
	public final void updateCommandStates() {
		boolean suppressed = false;
		boolean disableBrowserOnly = Settings.cursorMode;
		Page page;
		if ((page = this.currentPage) instanceof WebPage) {
			suppressed = ((WebPage) page).internalPage;
		}
		if (this.getMenuState().tabsMode) {
			((MenuCommand) this.tabItems.elementAt(Browser.instance.getCurrentTabIndex())).enabled = false;
			int overlayFlag = 0;
			InputOverlay ol;
			if ((ol = this.overlay) != null && ol.isVisible()) {
				overlayFlag = 1;
			}
			if (suppressed || overlayFlag != 0) {
				addBookmarkAction.enabled = false;
			}
			return;
		}
		if (Browser.instance.windowList.count == 1) {
			this.switchWindowItem.enabled = false;
			this.windowListItem.enabled = false;
			this.closeAllItem.enabled = false;
			this.closeOtherItem.enabled = false;
		}
		if (ScreenManager.getCurrent() != Browser.instance) {
			this.newWindowItem.enabled = false;
			this.closeCurrentItem.enabled = false;
			this.closeAllItem.enabled = false;
			this.closeOtherItem.enabled = false;
			this.downloadManagerItem.enabled = false;
		}
		
		InputOverlay ovl;
		if ((ovl = this.overlay) != null && ovl.isVisible()) {
			findInPageItem.enabled = false;
			copyItem.enabled = false;
			addBookmarkItem.enabled = false;
		}
		if (!Browser.instance.canNavigate(3)) {
			this.backItem.enabled = false;
		}
		if (!Browser.instance.canNavigate(2)) {
			this.forwardItem.enabled = false;
		}
		if (!Browser.instance.canNavigate(1)) {
			this.refreshItem.enabled = false;
		}
		if (!Browser.hasFeature(1)) {
			this.browserItem.enabled = false;
		}
		if (!Browser.hasFeature(2)) {
			this.smsShareItem.enabled = false;
			this.weiboShareItem.enabled = false;
		}
		if (Clipboard.getInstance().getClipCount() == 0) {
			this.clipboardItem.enabled = false;
		}
		if (!this.canCopy()) {
			copyItem.enabled = false;
		}
		int copyFlag = 0;
		Widget tabContent;
		// This reads the first container item, not the focused one, for URL and renderer state.
		if (this.pageContainer.size() > 0
				&& (tabContent = this.pageContainer.itemAt(0)) instanceof WebPage) {
			WebPage tab;
			if ((tab = (WebPage) tabContent).getCurrentUrl() == null) {
				this.newWindowOpenItem.enabled = false;
			}
			if (tab.renderer instanceof PageRenderer) {
				PageRenderer render;
				if ((render = (PageRenderer) tab.renderer).noOverlay) {
					copyFlag = 1;
				}
				if (render.getPageCount() > 1) {
					copyItem.enabled = false;
					findInPageItem.enabled = false;
				}
			}
		}
		String title;
		title = this.getTitle();

		// Pages with exactly these titles lose find, properties and bookmark.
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
		// For each of these toggles, exactly one item of the pair is disabled, depending on the
		// setting.
		if (Settings.shortcutOpen) {
			this.openShortcut.enabled = false;
		} else {
			this.closeShortcut.enabled = false;
		}
		if (disableBrowserOnly) {
			PageScreen.cursorModeItem.enabled = false;
		} else {
			PageScreen.mouseModeItem.enabled = false;
		}
		if (Browser.fullscreen) {
			this.fullscreenOpenItem.enabled = false;
		} else {
			this.fullscreenCloseItem.enabled = false;
		}
		if (Browser.fitScreen) {
			this.zoomModeItem.enabled = false;
		} else {
			this.screenAdaptItem.enabled = false;
		}
		Widget focused;
		boolean hasImage = false;
		if ((focused = this.pageContainer.focusedItem) instanceof WebPage) {
			WebPage ptab;
			Widget pc;
			if ((pc = (ptab = (WebPage) focused).focusedItem) instanceof TextItem) {
				String url;

				url = ptab.getCurrentUrl();
				boolean blocked = suppressed || (url == null) ||
						url.toLowerCase().startsWith("client://anchor:") ||
						url.toLowerCase().startsWith("client://refresh:") ||
						url.toLowerCase().startsWith("click:");
				    if (blocked) this.newWindowOpenItem.enabled = false;
			}
			if (pc != null && pc.imageRef != null && pc.imageRef.source.image != null) {
				hasImage = true;
			}
			if (!hasImage) {
				this.saveImageItem.enabled = false;
			}
		} else {
			this.saveImageItem.enabled = false;
		}
	}

	public void reset() {
		this.setEditing(false);
		this.resetLayout();
		this.selectItem(-1);
	}

}
