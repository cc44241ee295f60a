/*
 * Input screen that works either as a search box or as an address bar, chosen by the constructor
 * flag. Both modes put one UrlInputField in a list and fill its suggestions from the matching
 * history. The field gets confirm and new-window commands, and the page gets an action and a
 * cancel command. onAction turns the text into a search URL or an http address, records it in
 * PrefixStore and opens it in the browser, in a new window for the new-window command. For confirm
 * or cancel it then clears the field and returns to the saved screen.
 */
import javax.microedition.lcdui.Image;

public final class UrlInputPage extends MainMenu implements ActionListener2 {
	private boolean searchMode = false;
	public UrlInputField inputForm;
	private Command2 cancelButton = new Command2("取消", 2, 1);
	private Command2 actionButton = null;
	/**
	 * Captured as the current form at construction; setSource can replace it.
	 */
	private Navigator returnScreen;
	
	public UrlInputPage(boolean searchMode, Attributes attr) {
		super(searchMode ? "搜索" : "网址", attr, (byte) 0);
		this.searchMode = searchMode;
		String hint;
		if (searchMode) {
			
			inputForm = new UrlInputField("", "", 100, 0, ";",
					Utils.strings[167]);
			inputForm.actionListener = this;
			inputForm.getTextItem().setWidth(120);
			inputForm.setPrefixMatch();
			inputForm.setCommandHandler(this);
			inputForm.resetInput();
			inputForm.setDisplayMode("search");
			inputForm.showTitles = true;
			inputForm.newWindowCommand = new Command2("新窗口打开", 8, 36);
			inputForm.mainCommand = new Command2("确认", 8, 31);
			inputForm.addCommand(inputForm.newWindowCommand);
			inputForm.addCommand(inputForm.mainCommand);
			hint = "";
			inputForm.setItemText("");
			inputForm.setStyle(Utils.strings[169]);
			Image itemImage = Utils.defaultIcon();
			inputForm.getTextItem().setImage(itemImage);
			inputForm.disableClearKey();
			ItemList list = new ItemList(true,Utils.strings[170]);
			list.addItem((Component) this.inputForm);
			list.setSelection(0);
			this.add(list);
			// Suggestions come from search history here and from URL history in the other mode.
			// onItemStateChanged reloads the same list by display mode.
			inputForm.setUrls(Utils.getSearchHistory());
			inputForm.refreshItems();
		} else {
			inputForm = new UrlInputField("", "", 255, 4,
					";", Utils.strings[159]);
			inputForm.getTextItem().textShown = false;
			inputForm.setPrefixMatch();
			inputForm.actionListener = this;
			inputForm.getTextItem().setWidth(120);
			inputForm.setItemText("");
			inputForm.setStyle(Utils.strings[166]);
			inputForm.setDisplayMode("url");

			inputForm.setCommandHandler(this);
			inputForm.fadeEnabled = true;
			inputForm.newWindowCommand = new Command2("新窗口打开", 8, 36);
			inputForm.mainCommand = new Command2("确认", 8, 31);
			inputForm.addCommand(inputForm.newWindowCommand);
			inputForm.addCommand(inputForm.mainCommand);
			inputForm.disableClearKey();
			ItemList list = new ItemList(true,Utils.strings[170]);
			list.addItem((Component) this.inputForm);
			list.setSelection(0);
			this.add(list);
			inputForm.setUrls(Utils.getUrlHistory());
			inputForm.refreshItems();
		}
		this.focus(inputForm.parent); // the keys go to the input row at once

		if (actionButton == null) {
			if (searchMode) {
				this.actionButton = new Command2("搜索", 4, -1);
			} else {
				this.actionButton = new Command2("转到", 4, -1);
			}
		}

		this.addCommand(this.actionButton);
		this.addCommand(this.cancelButton);
		this.setCommandHandler((ActionListener2) this);
		this.returnScreen = FormNavigator.getCurrent();
	}

	public final void onAction(Command2 command, Viewable screen) {
		String input;
		MainMenu page;
		if (this.searchMode) {
			if (command == this.inputForm.mainCommand
					|| command == this.actionButton
					|| command == this.inputForm.newWindowCommand) {
				input = this.inputForm.getText2();
				if (input != null && input.trim().length() > 0) {
					if (!PrefixStore.getInstance().getExtraPrefixes()
							.contains(input)) {
							PrefixStore.getInstance().addExtraPrefix(input);
					}

					String query = input;
					// If UTF-8 URL encoding throws, the raw text is appended to the search prefix
					// instead.
					try {
						query = Utils.urlEncode(input, "utf-8");
					} catch (Throwable t) {}
					String prefix = Utils.getSearchPrefix();
					String url = prefix + query;
					BrowserPage2.commandCode = 0;
					Utils.resetBrowserState();

					// For the new-window command a window is opened first. When the browser
					// refuses to navigate, nothing happens and the screen stays.
					if (command == this.inputForm.newWindowCommand) {
						if (!Utils.browser.canNavigate()) {
							return;

						}
						Utils.browser.openNewWindow();
					}

					Utils.browser.pageHost.reset();
					page = Utils.browser.openPage(2, url);
					// A null page ends the action early, so the field keeps its text and this
					// screen stays current.
					if (page == null) {
						return;
					}
					if (page instanceof GoMenuScreen) {
						GoMenuScreen pageQuiet = (GoMenuScreen) page;
						pageQuiet.pageText = input;
						// a result page searched again ticks the engine asked, as a new one does
						Utils.selectedIndex = Utils.currentSearchEngineIndex();
						GoMenuScreen.sharedMenu.setSelected(Utils.selectedIndex, true);
					}
				} else {
					Toast.showMessage("请输入搜索信息");
					return;
				}
			}
		} else if (command == this.inputForm.mainCommand
				|| command == this.actionButton
				|| command == this.inputForm.newWindowCommand) {
			input = this.inputForm.getText();
			if (input != null && input.trim().length() > 0) {
				if (!"wap.".equals(input.trim())
						&& !"www.".equals(input.trim())) {
					String url1 = input;
					if (input.indexOf("://") == -1) {
							url1 = "http://" + input;
						}
					if (!PrefixStore.getInstance().getPrefixes()
							.contains(url1)) {
						PrefixStore.getInstance().addPrefix(url1);
					}
					BrowserPage2.commandCode = 1;
					if (command == this.inputForm.newWindowCommand) {
						if (!Utils.browser.canNavigate()) {
							return;
						}
						Utils.browser.openNewWindow();
					}
					page = Utils.browser.openPage(0, url1);
					if (page == null) {
						return;
					}
				} else {
					Toast.showMessage("网址不完整，请重新输入！");
					return;
				}
			} else {
				Toast.showMessage("请输入网址");
				return;
			}
		}
		// Only confirm and cancel clear the field and switch back. The page-level action button
		// opens the page but does neither.
		if (command == this.inputForm.mainCommand || command == this.cancelButton) {
			this.inputForm.setText("");
			Attributes attr = Utils.strings[186];
			attr.setMask(-9);
			this.setStyle(attr);
			this.addCommand(Utils.browser.pageHost.getCurrentCommand());
			FormNavigator.setCurrent(this.returnScreen);
		}

	}

	/** The screen the input page returns to. */
	public final void setSource(Navigator source) {
		this.returnScreen = source;
	}

	/**
	 * Type 0 ends editing and reloads the field's suggestions from history by display mode. Type 1
	 * starts editing, and other types are ignored.
	 */
	public final void onItemStateChanged(Component item, byte type) {
		switch (type) {
		case 0:
			if (item instanceof TextInputItem) {
				this.setEditing(false);
			}

			if (item instanceof UrlInputField) {
				UrlInputField field = (UrlInputField) item;
				if ("url".equals(field.getDisplayMode())) {
					field.setUrls(Utils.getUrlHistory());
				} else {
					field.setUrls(Utils.getSearchHistory());
				}
			}
			break;
		case 1:
			if (item instanceof TextInputItem) {
				this.setEditing(true);
			}
			break;
		}

	}

	/**
	 * Every key press refreshes the action button after the base class has handled it.
	 */
	public final int handleKeyDown(int keyCode) {
		int eventType = super.handleKeyDown(keyCode);
		this.clearTabItems();
		return eventType;
	}

	/**
	 * A tap on the input list while the field is not open returns false without reaching the base
	 * handler; handlePointerEvent below applies the same rule.
	 */
	public final boolean handlePointerInChildren(int x, int y) {
        if (this.isInInputArea(x, y) && !this.inputForm.open) {
            return false;
        }
        return super.handlePointerInChildren(x, y);
    }

    public final boolean handlePointerEvent(int x, int y) {
        if (this.isInInputArea(x, y) && !this.inputForm.open) {
            return false;
        }
        return super.handlePointerEvent(x, y);
    }

	/**
	 * True when (x, y) lies on the list that holds the input field.
	 */
	private boolean isInInputArea(int x, int y) {
		return this.mainList.itemAt(x - this.mainList.x, y - this.mainList.y) != null;
	}

	/**
	 * Removes the action button, then adds it back with its mode label only when the field is
	 * closed or the text has changed. Re-adding it also resets the text-changed flag.
	 */
	public final void clearTabItems() {
		if (this.actionButton == null) {
			return;
		}

		String label = this.searchMode ? "搜索" : "转到";

		removeCommand(this.actionButton);
		if (!this.inputForm.open || TextInputItem.textChanged) {
			TextInputItem.textChanged = false;
			this.actionButton.label = label;
			this.addCommand(this.actionButton);
		}

		this.softKeys.pressed = false; // the soft keys lose their pressed look; an open menu stays
		this.softKeys.redraw();
		this.showCursor = false;
		this.updateOpenShortcut();
		this.updateCloseShortcut();
	}

	/** Whether the input shows its caret; a refresh of the action button hides it. */
	private boolean showCursor;

	/** Of the incognito pair, the entry that would set the current state again is disabled. */
	private void updateOpenShortcut() {
		openShortcut.enabled = !SettingsScreen.fullLoad;
	}

	private void updateCloseShortcut() {
		closeShortcut.enabled = SettingsScreen.fullLoad;
	}
}
