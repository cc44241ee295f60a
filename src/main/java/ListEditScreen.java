/**
 * Reorders one bookmark folder by moving a blank placeholder through the list. Confirming passes
 * the placeholder's index to moveSelectedTo. Any other non-move command rebuilds the tree and
 * restores the earlier selection.
 */
public final class ListEditScreen extends MainMenu implements ActionListener2 {

    /** Confirm action command (softkey). */
    private Command2 confirmButton2 = new Command2("确认", 4, 1);

    /** Cancel action command (softkey). */
    private Command2 cancelButton = new Command2("取消", 3, 1);

    private Command2 moveButton = new Command2("按上下键移动", 4, -1);

    /**
     * Both move commands are enabled or disabled per position in updateButtons.
     */
    private Command2 moveUpButton = new Command2("上移", 8, 9);
    private Command2 moveDownButton = new Command2("下移", 8, 9);
    /** flat list of the items being reordered */
    BookmarkTree itemList = new BookmarkTree();

    private ImageField blankItem = new ImageField("", null,
    		Utils.strings[238]);

    /** The moved bookmark's own row, just after the blank at the start. */
    private Component movedItem;

    /** Where we have to return after a command. */
    Navigator returnScreen;

    /**
     * Index into bookmark tree before editing. Format: {parent index,
     * selected child}; in the root folder {index, -2 = folder, -1 = other}.
     */
    int[] selection = null;

    /**
     * Creates a <code>ListEditScreen</code>.
     * @param title screen title
     * @param attrs screen attributes
     */
    public ListEditScreen(String title, Attributes attrs) {
        super(title, attrs, (byte) 0);
    }

    /**
     * Fills the list with the items of the folder of the selected
     * <code>Bookmark</code> and remembers the current selection.
     */
    public final void onLoad() {
        // add default commands
        this.add(this.confirmButton2);
        this.add(this.cancelButton);
        this.add(this.moveButton);
        this.setActionListener(this);

        this.setContent(this.itemList);
        int count = BookmarkManager.bookmarkTree.size();

        TreeNode selItem = BookmarkManager.getInstance().getSelectedBookmark();

        // add items from current folder
        if ((selItem != null) && (selItem.parent != null)) {
            // The blank item goes just before the item at this index, so the list holds one entry
            // more than the folder. For example, A, B, C with B selected gives A, blank, B, C with
            // the blank selected.
            int iIndex = selItem.index;

            // save current selection, so it can be restored if the
            // list edit is canceled
            this.selection = new int[2];
            if (selItem.parent != BookmarkManager.getInstance().rootBookmark) {
                this.selection[0] = selItem.parent.index; // parent index
                this.selection[1] = selItem.index; // selected child
                Component currentItem = BookmarkManager.bookmarkTree.selectedItem;
                // Only a selected FolderNode fills the list. Otherwise the selection is stored but
                // the list stays empty.
                if (currentItem instanceof FolderNode) {
                    count = ((FolderNode) currentItem).children.size();
                    for (int i = 0; i < count; i++) {
                        Component item =
                        	((FolderNode) currentItem).children.itemAt(i);
                        // insert blank item at target position
                        if (i == iIndex) {
                            this.itemList.append(this.blankItem);
                        }
                        this.itemList.append(item);
                    }
                    // select the blank item
                    this.itemList.setSelectedIndex(iIndex);
                }
            } else {
                this.selection[0] = selItem.index; // index in root folder
                this.selection[1] = selItem.isDir ? -2 : -1;
                Component item;
                for (int i = 0; i < count; i++) {
                    item = BookmarkManager.bookmarkTree
                    .itemAt(i);
                    // insert blank item at target position
                    if (i == iIndex) {
                        this.itemList.append(this.blankItem);
                    }
                    this.itemList.append(item);
                }
                this.itemList.setSelectedIndex(iIndex);
            }
            this.movedItem = this.itemList.itemAt(iIndex + 1);
        }
    }

    /**
     * Internal key press logic for <code>ListEditScreen</code>.
     * @param keyCode value
     * @return when the event has been consumed
     */
    public final int filterKeyDown(int keyCode) {
    	int action;
        if (activeMenu != null) {
            // While a submenu is open, every key except these four goes to the submenu and is
            // consumed. These four close it without an action and then fall through to list
            // movement.
            if (keyCode != -6 && keyCode != 42
             && keyCode != 35 && keyCode != -7) {
                // see if item number activated
				action = 0;
				try {
					// An exception from getGameAction2 leaves action at 0.
					action = this.getKeyType(keyCode);
				} catch (Exception ex) {
				}
                // Keys '1' to '9' (codes 49 to 57) select submenu entries 0 to 8. Entries with
                // action 0 or marked disabled are not selected.
                if (keyCode >= 49 && keyCode <= 57) {
                    int i = keyCode - 49;
                    if (i < activeMenu.size()) {
                        SubMenuItem item = (SubMenuItem) activeMenu.itemAt(i);
                        if (item.kind != 0) {
                            if (item.entry.enabled) {
                                // activate item, if it is not disabled or
                                // separator
                                activeMenu.setSelectedIndex(i);
                            }
                        }
                    }
                } else {
                    // one of the cursor keys pressed or some
                    // unhandled hotkey; pass to submenu
                    activeMenu.pressKey(keyCode, action);
                }
                this.redraw();
                return 6;
            }
            // close menu without performing action
            activeMenu.clear();
            activeMenu = null;
        }
        // Codes -1 and 50 ('2') move up, and -2 and 56 ('8') move down; other keys, and every key
        // while the soft key menu is open, go to the screen.
        if (!this.softKeys.isActive && (keyCode == -1 || keyCode == 50
         || keyCode == -2 || keyCode == 56)) {
            // moves selection up or down in the list
            this.moveSelection(keyCode);
            return 1;
        }
        return super.filterKeyDown(keyCode);
    }

    public final int handleKeyDown(int keyCode) {
        // key 5 acts as the fire key
        if (keyCode == 53) {
            keyCode = -5;
        }
    	int action;
        if (activeMenu != null) {
            action = 0;
            try {
            	action = this.getKeyType(keyCode);
            } catch (Exception ex) {
            }
            if (keyCode >= 49 && keyCode <= 57) {
                int i = keyCode - 49;
                if (i < activeMenu.size()) {
                    SubMenuItem item = (SubMenuItem) activeMenu.itemAt(i);
                    if (item.kind != 0) {
                        if (item.entry.enabled) {
                            // activate item, if it is not disabled or separator
                            activeMenu.setSelectedIndex(i);
                        }
                        // In the submenu, '1' moves up and '2' moves down by reusing the '2' and
                        // '8' codes of moveSelection. Any entry with a non-zero action then closes
                        // the submenu.
                        if (keyCode == 49) {
                        	// 1: move up
                        	this.moveSelection(50);
                        }
                        if (keyCode == 50) {
                        	// 2: move down
                        	this.moveSelection(56);
                        }
                        // for number keys close the sub-menu
                        activeMenu.clear();
                        activeMenu = null;
                    }
                }
            } else {
                // one of the cursor keys pressed or some unhandled hotkey; pass
                // to submenu
                activeMenu.handleKeyRelease(keyCode, action);
            }
            // All keys are consumed while a submenu is open.
            return 6;
        }
        return super.handleKeyDown(keyCode);
    }

    public final int handleKeyUp(int keyCode) {
        if (!this.softKeys.isActive && (keyCode == -1 || keyCode == 50
         || keyCode == -2 || keyCode == 56)) {
            // moves selection up or down in the list
            this.moveSelection(keyCode);
        }
        return 1;
    }

    /**
     * Swaps the selected item with its neighbour and keeps it selected. At either end nothing
     * changes and no refresh happens.
     */
    private void moveSelection(int keyCode) {
        Component selectedItem = this.itemList.selectedItem;
        // The list keeps its focus on a replaced row, so the new place is counted from here.
        int index = this.itemList.selectedIndex;
        if (keyCode == -2 || keyCode == 56) {
            if (this.itemList.selectedIndex == (this.itemList.size() - 1)) {
                // bottom of the list; can not move outside
                return;
            }
            // get next item
            Component item = this.itemList.itemAt
              (this.itemList.selectedIndex + 1);
            // move
            this.itemList.replace(this.itemList.selectedIndex, item, null);
            // store current selection at next index
            this.itemList.replace(this.itemList.selectedIndex + 1,
            		selectedItem, null);
            // update selection
            this.itemList.setSelectedIndex(index + 1);
        } else if (keyCode == -1 || keyCode == 50) {
            if (this.itemList.selectedIndex == 0) {
                // top of the list; can not move outside
                return;
            }
            // get previous item
            Component item =
            	this.itemList.itemAt(this.itemList.selectedIndex - 1);
            // move
            this.itemList.replace(this.itemList.selectedIndex, item, null);
            // store current selection at previous index
            this.itemList.replace(this.itemList.selectedIndex - 1,
            		selectedItem, null);
            // update selection
            this.itemList.setSelectedIndex(index - 1);
        }
        this.itemList.refresh(false);
        // The blank passing the bookmark's own row leaves the bookmark in its place: it goes on.
        if (this.itemList.itemAt(index) == this.movedItem) {
            this.moveSelection(keyCode);
        }
    }

    public final void onAction(Command2 cmd, Viewable source) {
        if ((cmd == this.confirmButton2) || (cmd == this.moveButton)) {
            // This index counts the blank placeholder, because the list holds it.
            int selectedIndex = this.itemList.selectedIndex;
            // move the bookmark to the new index
            BookmarkManager.getInstance().moveSelectedTo(selectedIndex);
        } else if (cmd == this.moveUpButton) {
            // The move commands stay on this screen. Every other command returns to returnScreen.
            this.moveSelection(-1);
            return;
        } else if (cmd == this.moveDownButton) {
            this.moveSelection(-2);
            return;
        } else {
            // return to original bookmark tree
        	BookmarkTree btree = BookmarkManager.bookmarkTree;
        	btree.setAttributes((Attributes) null); // reset page model
            btree.clear(); // clear old items
            BookmarkManager.getInstance().updateView();
            // A negative second entry marks a root-level item. Otherwise selection[0] is a folder,
            // which is expanded before its child is selected again.
            if (this.selection[1] < 0) {
                btree.setSelectedIndex(this.selection[0]);
            } else if (this.selection[1] >= 0) {
                btree.setSelectedIndex(this.selection[0]);
                FolderNode currentItem = (FolderNode)
                btree.itemAt(this.selection[0]);
                currentItem.expand();
                // restore previous selection
                currentItem.select(this.selection[1]);
            }
        }
        FormNavigator.setCurrent(this.returnScreen);
    }

    
    public final void update(long l, BoundsAccumulator m) {
    	if (clipHeight == 0 && isShown()) {
    		// 首次画出时
    		invalidateLayout();
    	}
    	super.update(l, m);
    }
    
    public final void updateButtons(int softkeyLeft, int softkeyRight) {
        if (this.itemList != null) {
            // Up is disabled on the first row and down on the last.
            this.moveUpButton.enabled = this.itemList.selectedIndex != 0;
            this.updateCommand(this.moveUpButton);
            this.moveDownButton.enabled = this.itemList.selectedIndex !=
            (this.itemList.size() - 1);
            this.updateCommand(this.moveDownButton);
        } else {
            this.moveUpButton.enabled = false;
            this.updateCommand(this.moveUpButton);
            this.moveDownButton.enabled = false;
            this.updateCommand(this.moveDownButton);
        }
        this.refreshSoftKeys();
    }

    public final boolean handlePointer(int x, int y) {
        // Returns false when the submenu or the menu bar takes the pointer, or the menu bar is
        // visible. Popups are dismissed first unless the submenu took the pointer.
        if ((activeMenu != null)
        		&& activeMenu.containsPoint(x - activeMenu.x,
            y - activeMenu.y)) {
            return false;
        } else {
            this.closeMenu();
            if (this.softKeys.containsPoint(x - this
                    .softKeys.x, y
                            - this.softKeys.y)
                    || this.softKeys.isActive) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the direction is forwarded. units is ignored and the event is never reported as
     * consumed.
     */
    protected final boolean onScroll(int units, int direction) {
        this.scrollBy(direction);
        return false;
    }

    /**
     * Holding the pointer is never handled here.
     */
    protected final boolean onPointerHold(int x, int y) {
        return false;
    }
}
