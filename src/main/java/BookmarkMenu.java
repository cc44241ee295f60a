/**
 * Bookmark/history manager with tabbed interface
 * Supports history, manage tabs
 */
public final class BookmarkMenu extends MainMenu implements ActionListener2, Runnable {
    // Mode: 2=history, 1=manage, 3=default menu
    public int mode;
    // The menu list of the main frame, handed over while this screen is shown.
    public ItemList mainMenu;

    // History mode commands
    private Command2 backButton;
    /**
     * The history-mode commands are created only by onLoad when mode is 2, so only mode-2 branches
     * use them. backButton is built in both modes and is the one command the two toolbars share.
     */
    private Command2 openButton;
    private Command2 openInNewWindowButton;
    private Command2 deleteButton;
    private Command2 clearHistoryButton;
    private Command2 addBookmarkButton;

    // True until the submenu commands have been attached
    private boolean listenersAttached;

    // Manage mode commands
    private Command2 moveButton;
    private Command2 openItemButton;
    private Command2 openItemInNewWindowButton;
    /**
     * moveToFolderButton, moveButton, uploadButton and downloadButton are never added to the
     * toolbar directly. addBaseItems hangs the first two under manageButton and the last two under
     * syncButton as sub-commands.
     */
    private Command2 moveToFolderButton;
    private Command2 manageButton;
    private Command2 deleteItemButton;
    private Command2 newBookmarkButton;
    private Command2 addToDrawerButton;
    private Command2 newFolderButton;
    private Command2 editButton;
    private Command2 syncButton;
    private Command2 uploadButton;
    private Command2 downloadButton;

    // Move submenu for manage mode
    ListEditScreen moveMenu;

    // Current run mode for background operations
    int runMode;

    // Progress indicator of a running operation
    RepaintThread pendingUpdater;

    // Tree/list controls for current tab
    public BookmarkTree currentList;

    // Parent screen for navigation
    Navigator parentScreen;

    /**
     * The screen stored here is where either back command returns. The back command clears it
     * after returning, so a second back press in the same session skips the return and release and
     * only calls navigate(7).
     */
    public final void setParentScreen(Navigator screen) {
        parentScreen = screen;
    }

    /**
     * listenersAttached starts true so the first manage-mode addBaseItems attaches the
     * sub-commands. tabMode chooses the branch in every mode-dependent method: 1 is manage, 2 is
     * history and 3 is the default menu. Any other value takes no branch in addBaseItems, onLoad,
     * removeItems or onAction.
     */
    public BookmarkMenu(String title, int tabMode, Attributes attr) {
        super(title, attr, (byte) 0);
        moveMenu = null;
        runMode = 0;
        listenersAttached = true;
        mode = tabMode;
    }

    /**
     * This must run after onLoad has created the command fields for the current mode, which onLoad
     * ensures by calling it last. Mode 3 adds nothing here beyond the parent's items.
     */
    public final void addBaseItems() {
        if (mode == 3) {
            // Delegate to parent
            super.addBaseItems();
            return;
        }

        if (mode == 2) {
            // History mode toolbar
            addCommand(openButton);
            addCommand(openInNewWindowButton);
            addCommand(deleteButton);
            addCommand(addBookmarkButton);
            addCommand(clearHistoryButton);
            addCommand(backButton);
        } else if (mode == 1) {
            // Manage mode toolbar
            addCommand(openItemButton);
            addCommand(openItemInNewWindowButton);
            addCommand(newBookmarkButton);
            addCommand(newFolderButton);
            addCommand(addToDrawerButton);
            addCommand(editButton);
            addCommand(deleteItemButton);
            addCommand(manageButton);
            addCommand(syncButton);
            addCommand(backButton);

            // Wire up submenu parent-child relationships
            if (listenersAttached) {
                // This wiring happens once per attach cycle. The flag is cleared below and set
                // back only by removeItems after the four links are removed, so repeated
                // addBaseItems calls never attach a sub-command twice.
                Graphics2.attachSubCommand(moveToFolderButton, manageButton, this);
                Graphics2.attachSubCommand(moveButton, manageButton, this);
                Graphics2.attachSubCommand(uploadButton, syncButton, this);
                Graphics2.attachSubCommand(downloadButton, syncButton, this);
                listenersAttached = false;
            }
        }
    }

    /**
     * The order matters. Commands and the tree are built first, then focus goes to row 0 and this
     * screen becomes the command listener. addBaseItems runs last because it reads the command
     * fields created here.
     */
    public final void onLoad() {
        super.onLoad();
        initItems();

        if (mode == 2) {
            // Initialize history mode UI
            openButton = new Command2("打开", 8, 31);
            openInNewWindowButton = new Command2("在新窗口打开", 4, 31);
            deleteButton = new Command2("删除", 4, 31);
            clearHistoryButton = new Command2("清空历史", 4, 31);
            addBookmarkButton = new Command2("加入书签", 4, 31);
            backButton = new Command2("返回", 2, 38);

            // Initialize history tree
            HistoryStore.menuController = new BookmarkTree(null, Utils.resources[119]);
            // currentList points at the same tree that is stored in HistoryStore.menuController.
            // release sets that static field back to null in history mode.
            currentList = HistoryStore.menuController;
            currentList.getRoot().refresh();
            HistoryStore.getInstance().refreshMenu();
            addComponent(currentList);
            currentList.showRoot = true;
        } else if (mode == 1) {
            // Initialize manage mode UI
            moveButton = new Command2("移动", 8, 38);
            openItemButton = new Command2("打开", 8, 38);
            openItemInNewWindowButton = new Command2("在新窗口打开", 8, 38);
            moveToFolderButton = new Command2("移至目录", 8, 38);
            manageButton = new Command2("管理", 8, 38);
            deleteItemButton = new Command2("删除", 8, 38);
            newBookmarkButton = new Command2("新建书签", 8, 38);
            addToDrawerButton = new Command2("加入抽屉", 8, 38);
            newFolderButton = new Command2("新建目录", 8, 38);
            editButton = new Command2("编辑", 8, 38);
            syncButton = new Command2("同步", 8, 38);
            uploadButton = new Command2("上传", 8, 38);
            downloadButton = new Command2("下载", 8, 38);
            backButton = new Command2("返回", 2, 38);

            // Initialize bookmark tree
            BookmarkManager.getInstance();
            // BookmarkManager.bookmarkTree is a static tree. It is reset and refilled from the
            // manager on every manage-mode load, and then added to this screen collapsed, with its
            // root shown.
            BookmarkManager.bookmarkTree.reset();
            BookmarkManager.getInstance().refreshTree();

            BookmarkManager.getInstance();
            // This registers the screen with BookmarkManager. The manage-mode back command
            // unregisters it by passing null, and it does so only after release.
            BookmarkManager.setListener(this);

            BookmarkManager.getInstance();
            addComponent(BookmarkManager.bookmarkTree);

            BookmarkManager.bookmarkTree.setExpanded(false);
            BookmarkManager.bookmarkTree.showRoot = true;
            currentList = BookmarkManager.bookmarkTree;
        } else if (mode == 3) {
            MainMenu.initItems();
        }
        // The screen's list gives its focus to the tree, whose first row takes it: the commands
        // act on the focused row, and a list starts with none.
        mainList.setSelectedIndex(0);

        setCommandListener((ActionListener2) this);
        addBaseItems();
    }

    /**
     * removeItems runs first so the sub-command links are removed while the fields still hold the
     * same commands. In manage mode the shared tree is then added to the item list from
     * getItemList before the parent release.
     */
    public final void release() {
        removeItems();

        if (mode == 1) {
            ItemList items = getItemList();
            BookmarkManager.getInstance();
            items.addItem(BookmarkManager.bookmarkTree);
        } else if (mode == 2) {
            HistoryStore.menuController = null;
        }

        super.release();
    }

    /**
     * This mirrors addBaseItems. The four sub-command links are removed only when they were
     * attached (listenersAttached false), and the flag is set back so the next manage-mode
     * addBaseItems attaches them again. Only top-level commands are passed to clear; the
     * sub-commands are just detached.
     */
    public final void removeItems() {
        if (mode == 1) {
            // Remove submenu parent-child relationships
            if (!listenersAttached) {
                remove(moveToFolderButton, manageButton);
                remove(moveButton, manageButton);
                remove(uploadButton, syncButton);
                remove(downloadButton, syncButton);
                listenersAttached = true;
            }

            // Clear all buttons
            clear(openItemButton);
            clear(openItemInNewWindowButton);
            clear(newBookmarkButton);
            clear(addToDrawerButton);
            clear(newFolderButton);
            clear(editButton);
            clear(deleteItemButton);
            clear(manageButton);
            clear(syncButton);
            clear(backButton);
        } else if (mode == 2) {
            clear(openButton);
            clear(openInNewWindowButton);
            clear(deleteButton);
            clear(clearHistoryButton);
            clear(addBookmarkButton);
            clear(backButton);
        }
    }

    /**
     * Dispatch is by mode first, then by identity comparison against each command field. Every
     * matching branch returns, so one command triggers one action. A command that matches nothing,
     * in mode 3 or any other mode, has no effect.
     */
    public final void onAction(Command2 command, Viewable source) {
        if (mode == 1) {
            // Manage mode actions
            if (command == moveButton) {
                // Show move submenu (ListEditScreen for bookmark movement)
                moveMenu = new ListEditScreen("移动", Utils.resources[85]);
                // The move screen is loaded before its return screen is set and before it is
                // shown. Its selection array is read only after setCurrent.
                moveMenu.onLoad();

                ListEditScreen menu = moveMenu;
                menu.returnScreen = this;

                FormNavigator.setCurrent(moveMenu);
                // selection[1] wins when it is non-negative, otherwise selection[0] is used. For
                // example, {3, -1} selects row 3 and {3, 5} selects row 5.
                if (moveMenu.selection[1] >= 0) {
                    moveMenu.itemList.setSelectedIndex(moveMenu.selection[1]);
                } else {
                    moveMenu.itemList.setSelectedIndex(moveMenu.selection[0]);
                }
                return;
            }

            if (command == moveToFolderButton) {
                BookmarkManager.getInstance();
                BookmarkManager.showMoveDialog();
                return;
            }

            if (command == deleteItemButton) {
                BookmarkManager.getInstance().confirmDelete();
                return;
            }

            if (command == newBookmarkButton) {
                BookmarkManager.getInstance();
                BookmarkManager.showAddBookmark("", "", false, true);
                return;
            }

            if (command == addToDrawerButton) {
                BookmarkManager.getInstance();
                String[] ss;
                // Nothing opens when no short info comes back for the selection. Otherwise the
                // info is passed together with NavStore.findFreeSlot(), which
                // updateButtonVisibility treats as full when it returns -1.
                if ((ss = BookmarkManager.getSelectedShortInfo()) != null) {
                    NavStore.getInstance();
                    NavStore.openLink(SiteScreen.ADD_MODE, ss, NavStore.findFreeSlot(), null);
                }
                return;
            }

            if (command == newFolderButton) {
                BookmarkManager.getInstance();
                BookmarkManager.newFolder();
                return;
            }

            if (command == editButton) {
                BookmarkManager.getInstance();
                BookmarkManager.showEditBookmark();
                return;
            }

            if (command == uploadButton) {
                // This screen is pushed on Utils.screenStack before the confirm alert is shown.
                // The upload and download alerts differ only in text and in their codes, 10 and
                // 11. The work itself is done in run, chosen by runMode.
                Utils.screenStack.push(this);
                Utils.showAlert("上传书签", "上传并替换原备份书签？", 10, true);
                return;
            }

            if (command == downloadButton) {
                Utils.screenStack.push(this);
                Utils.showAlert("下载书签", "下载并替换原本地书签？", 11, true);
                return;
            }

            if (command == backButton) {
                // Without a parent screen, this whole block is skipped and only navigate(7) below
                // runs.
                if (parentScreen != null) {
                    BookmarkManager.getInstance();
                    ItemList sessionItem;
                    // When the bookmark tree is empty and both bookmarkList and the browser's
                    // session item exist, the item is added once. The contains check prevents
                    // duplicates, and row 0 is selected only when an add happens.
                    if (BookmarkManager.bookmarkTree.getCount() == 0 &&
                        BookmarkManager.bookmarkList != null &&
                        (sessionItem = Utils.browser.getSessionUrl) != null) {

                        if (!BookmarkManager.bookmarkList.contains(sessionItem)) {
                            BookmarkManager.bookmarkList.add(sessionItem);
                            BookmarkManager.bookmarkList.setSelectedIndex(0);
                        }
                    }

                    // The parent is shown before release. parentScreen is then nulled so a
                    // repeated back cannot release again, and the manager listener is cleared
                    // last.
                    FormNavigator.setCurrent(parentScreen);

                    release();
                    parentScreen = null;

                    BookmarkManager.getInstance();
                    BookmarkManager.setListener((MainMenu)null);
                }

                // navigate(7) runs whether or not a parent screen was set.
                Utils.navigator.navigate(7);
                return;
            }

            if (command == openItemButton) {
                // commandCode 1 marks an open from the manage tab, while the history open command
                // sets 2. It is set before any check, even when nothing ends up opening.
                BrowserPage2.commandCode = 1;
                Component selected;

                // For a folder, only an expanded one whose focused child has a TreeNode model
                // opens, and it opens that child's path. A collapsed folder opens nothing. Any
                // other row opens the path of its own model.
                if ((selected = BookmarkManager.bookmarkTree.selected) instanceof FolderNode) {
                    FolderNode folder;
                    Object o;

                    if ((folder = (FolderNode)selected).expanded) {
                        if (folder.list.selectedItem != null && (o = folder.list.selectedItem.getAttribute((Object) "model")) instanceof TreeNode) {
                            String b = ((TreeNode)o).path;
                            Utils.navigator.openUrl(0, b);
                        }
                    }
                } else {
                    Object o;
                    if ((o = selected.getAttribute((Object) "model")) instanceof TreeNode) {
                        String b = ((TreeNode)o).path;
                        Utils.navigator.openUrl(0, b);
                    }
                }
                return;
            }

            if (command == openItemInNewWindowButton) {
                Component selected;
                if ((selected = BookmarkManager.bookmarkTree.selected) == null) {
                    return;
                }

                // Both the no-selection and the canNavigate checks return before anything is
                // opened, so no new window is created in vain.
                if (!Utils.navigator.canNavigate()) {
                    return;
                }

                Component target = selected;
                // For an expanded folder, the entry to open is its selected child rather than the
                // folder row; with the header focused there is none, and nothing opens.
                if (selected instanceof FolderNode && ((FolderNode)selected).expanded) {
                    target = (ImageField)((FolderNode)selected).list.selectedItem;
                }

                Object o;
                if (target != null && (o = target.getAttribute((Object) "model")) instanceof TreeNode) {
                    String b = ((TreeNode)o).path;
                    // openNewWindow runs before openUrl. The navigator screen is made current only
                    // after a path has been found.
                    Utils.navigator.openNewWindow();
                    Utils.navigator.openUrl(0, b);
                    FormNavigator.setCurrent(Utils.navigator);
                }
                return;
            }

            // Handle progress indicator cancel
            if (pendingUpdater != null) {
                // Cancelling the progress indicator sets only its finished flag, the same flag
                // that clearTabItems and returnToParent set, and then shows this screen again.
                if (command == pendingUpdater.cancelCommand) {
                    pendingUpdater.finished = true;
                    FormNavigator.setCurrent(this);
                    return;
                }
            }
        } else if (mode == 2) {
            // History mode actions
            if (command == backButton) {
                // This is the history-mode back command. It is the same as the manage one but
                // without the session-item handling and without unregistering a BookmarkManager
                // listener.
                if (parentScreen != null) {
                    FormNavigator.setCurrent(parentScreen);
                    release();
                    parentScreen = null;
                }
                Utils.navigator.navigate(7);
                return;
            }

            if (command == deleteButton) {
                // confirmDelete(0) deletes the selection, or the chosen history group, and
                // confirmDelete(1) clears all history. Both paths go through the same confirm
                // alert.
                confirmDelete(0);
                return;
            }

            if (command == clearHistoryButton) {
                confirmDelete(1);
                return;
            }

            if (command == addBookmarkButton) {
                Component selected;
                ImageField item;

                // Only an entry inside a folder can be bookmarked. The focused child's
                // BookmarkItem supplies the name and path, and the flags are passed as true,
                // false, whereas the new-bookmark command passes false, true.
                if ((selected = currentList.selected) instanceof FolderNode) {
                    if ((item = (ImageField)((FolderNode)selected).list.selectedItem) != null) {
                        Object o;
                        if ((o = item.getAttribute((Object) "model")) instanceof BookmarkItem) {
                            BookmarkItem bookmark = (BookmarkItem)o;
                            BookmarkManager.getInstance();
                            BookmarkManager.showAddBookmark(bookmark.name, bookmark.path, true, false);
                        }
                    }
                }
                return;
            }

            if (command == openInNewWindowButton) {
                Component selected;
                if ((selected = currentList.selected) == null) {
                    return;
                }

                if (!Utils.navigator.canNavigate()) {
                    return;
                }

                Object o;
                // History entries live only inside folders. A new window opens only for an
                // expanded folder with a selected child whose model is a BookmarkItem.
                if (selected instanceof FolderNode && 
                    ((FolderNode)selected).expanded && ((FolderNode)selected).list.selectedItem != null &&
                    (o = ((ImageField)((FolderNode)selected).list.selectedItem).getAttribute((Object) "model")) instanceof BookmarkItem) {
                    String b = ((BookmarkItem)o).path;
                    Utils.navigator.openNewWindow();
                    Utils.navigator.openUrl(0, b);
                    FormNavigator.setCurrent(Utils.navigator);
                }
                return;
            }

            if (command == openButton) {
                // commandCode 2 marks an open from the history tab. The open runs only under the
                // same expanded-folder-with-selected-child condition as the new-window command.
                BrowserPage2.commandCode = 2;
                Component selected;
                FolderNode folder;
                Object o;

                if ((selected = currentList.selected) instanceof FolderNode &&
                    (folder = (FolderNode)selected).expanded && folder.list.selectedItem != null &&
                    (o = folder.list.selectedItem.getAttribute((Object) "model")) instanceof BookmarkItem) {
                    String b = ((BookmarkItem)o).path;
                    Utils.navigator.openUrl(0, b);
                }
                return;
            }
        }
    }

    /**
     * Handle key events - key -8 deletes the selection
     */
    public final boolean handleKeyInChild(int keyCode, int keyType) {
        // The parent handler sees the key first, and the delete on key -8 runs only when the
        // parent did not handle it. The parent's result is still returned, so a -8 that triggers a
        // delete returns false.
        boolean handled = super.handleKeyInChild(keyCode, keyType);

        if (!handled && (mode == 1 || mode == 2)) {
            if (keyCode == -8 && mode == 1) {
                BookmarkManager.getInstance().confirmDelete();
            } else if (keyCode == -8 && mode == 2) {
                confirmDelete(0);
            }
        }

        return handled;
    }

    /**
     * Background thread runner for upload/download operations
     */
    public final void run() {
        // runMode 0 uploads and 1 downloads, and any other value does nothing. The constructor
        // sets it to 0, so run uploads unless runMode is changed first.
        if (runMode == 0) {
            BookmarkManager.getInstance().uploadBookmarks();
        }

        if (runMode == 1) {
            BookmarkManager.getInstance().downloadBookmarks();
        }
    }

    public final void clearTabItems() {
        // Rebuilds the panel with the tree collapsed and selects row 0 only when the tree has
        // rows, with the panel's focus on the tree as at the start (else the first key gives it
        // the focus), then marks the progress task finished.
        mainList.reset();
        // mainList.reset empties the panel, so the shared tree must be added back before it is
        // collapsed and selected.
        BookmarkManager.getInstance();
        addComponent(BookmarkManager.bookmarkTree);
        BookmarkManager.bookmarkTree.setExpanded(false);

        if (BookmarkManager.bookmarkTree.getCount() > 0) {
            BookmarkManager.bookmarkTree.setSelectedIndex(0);
            mainList.setSelectedIndex(0);
        }

        // pendingUpdater is dereferenced without a check, so it must be set whenever clearTabItems
        // runs. clearTabItems is also called from showResult.
        pendingUpdater.finished = true;
    }

    /**
     * The panel is rebuilt first. A toast then reports success or failure, and this screen is
     * shown again.
     */
    public final void showResult(boolean z) {
        clearTabItems();
        String message = z ? "操作成功" : "操作失败";
        Toast.showMessage(message);
        FormNavigator.setCurrent(this);
    }

    /**
     * This is true when the selected bookmark's parent has at least two children. For example, a
     * parent with children [a, b] gives 2 >= 2, which is true, and a lone child gives false. It
     * decides whether moveButton is enabled.
     */
    private static boolean hasChildEntries() {
        BookmarkManager.getInstance();
        TreeNode node;
        if ((node = BookmarkManager.getSelectedBookmark()) != null && node.parent != null) {
            return node.parent.childCount() >= 2;
        }
        return false;
    }

    /**
     * The selected node is checked for isDir, but the count is taken over the children of
     * rootBookmark. For example, root children [dir, leaf, leaf] give 2, which is true. It decides
     * whether moveToFolderButton is enabled.
     */
    private static boolean hasSelectableItems() {
        BookmarkManager.getInstance();
        TreeNode node;
        if ((node = BookmarkManager.getSelectedBookmark()) != null && node.isDir) {
            TreeNode root = BookmarkManager.rootBookmark;
            short selectable = 0;
            int count = root.childCount();

            for (int i = 0; i < count; ++i) {
                if (!root.getChild(i).isDir) {
                    ++selectable;
                }
            }

            return selectable > 0;
        }
        return false;
    }

    /**
     * This returns without any alert when the list is missing or empty. Otherwise it pushes this
     * screen and then i as an Integer onto Utils.screenStack, and shows alert 13 with the chosen
     * text.
     */
    private void confirmDelete(int i) {
        if (currentList == null || currentList.getCount() == 0) {
            return;
        }

        String message = null;

        if (i == 0) {
            Component selected;
            // An entry focused in an open folder is deleted alone; otherwise the folder's label
            // text chooses which group message is shown, as the folder's entries go.
            if ((selected = currentList.selected) instanceof FolderNode) {
                // The child row counts only when the folder is both expanded and its inner list
                // holds the focus. An expanded folder with its header focused falls to the group
                // message.
                if (((FolderNode)selected).expanded && ((FolderNode)selected).list.focused) {
                    message = "删除该历史记录？";
                } else {
                    String title = ((ImageField)((FolderNode)selected).label).getText();
                    if ("三天内".equals(title)) {
                        message = "是否删除三天内浏览的历史记录？";
                    } else if ("更早".equals(title)) {
                        message = "是否删除更早浏览的历史记录？";
                    } else if ("最常访问".equals(title)) {
                        message = "是否删除最常访问的历史记录？";
                    }
                }
            }
        } else if (i == 1) {
            message = "清空全部历史记录？";
        }

        Utils.screenStack.push(this);
        Utils.screenStack.push(new Integer(i));
        Utils.showAlert("删除", message, 13, true);
    }

    /**
     * This has the same effect as the progress cancel in onAction: the task is marked finished and
     * this screen is shown again.
     */
    public final void returnToParent() {
        pendingUpdater.finished = true;
        FormNavigator.setCurrent(this);
    }

    /**
     * Update button enabled states based on selection
     */
    public final void refreshButtonStates(int i, int i1) {
        // The two int parameters are not read. In history mode nothing changes when nothing is
        // selected or a collapsed folder is selected; otherwise open-in-new-window and
        // add-bookmark are enabled and delete is refreshed with its flag unchanged. An early
        // return also skips the redraw.
        if (mode == 2) {
            Component selected;
            if ((selected = currentList.selected) == null ||
                (selected instanceof FolderNode && !((FolderNode)selected).expanded)) {
                return;
            }

            openInNewWindowButton.enabled = true;
            refreshCommand(openInNewWindowButton);
            addBookmarkButton.enabled = true;
            refreshCommand(addBookmarkButton);
            refreshCommand(deleteButton);
        } else if (mode == 1) {
            BookmarkManager.getInstance();
            TreeNode node;
            if ((node = BookmarkManager.getSelectedBookmark()) == null) {
                return;
            }

            boolean isDir = node.isDir;
            // In manage mode, opening in a new window is enabled only for a bookmark: in the
            // bookmark tree, isDir is true for a bookmark (see TreeNode.createBookmark).
            openItemInNewWindowButton.enabled = isDir;

            // Delete always available
            deleteItemButton.enabled = true;
            refreshCommand(openItemInNewWindowButton);
            refreshCommand(deleteItemButton);

            // Moving depends on the current selection
            editButton.enabled = true;
            // Commands are enabled again only here, from the helpers, while updateButtonVisibility
            // only ever sets flags to false. Together they decide the final states.
            boolean canMoveToFolder = hasSelectableItems();
            moveToFolderButton.enabled = canMoveToFolder;

            boolean canMove = hasChildEntries();
            moveButton.enabled = canMove;

            refreshCommand(editButton);
            refreshCommand(moveToFolderButton);
            refreshCommand(moveButton);
        }

        redraw();
    }

    /**
     * Check if pointer is on interactive panel elements
     */
    public final boolean isPointerOnPanel(int x, int y) {
        // This returns true only when the point is in mainList, outside the active menu and the
        // soft keys, and the mode has a usable selection. Each containsPoint call gets coordinates
        // made relative by subtracting that component's x and y.
        if (activeMenu != null && activeMenu.containsPoint(x - ((ItemList) activeMenu).x, y - activeMenu.y)) {
            return false;
        }

        // Menus close as soon as the point misses the active menu, before any other check, even
        // when false is returned later.
        closeMenus();

        if (softKeys.containsPoint(x - ((Component) softKeys).x, y - softKeys.y) || softKeys.isActive) {
            return false;
        }

        if (!mainList.containsPoint(x - ((ItemList) mainList).x, y - mainList.y)) {
            return false;
        }

        if (mode != 2 && mode != 1) {
            return false;
        }

        Component selected;
        if ((selected = currentList.selected) != null) {
            // In history mode, a collapsed folder or no selection rejects the point. In manage
            // mode, a null selection is judged by the getSelectedBookmark check below instead.
            if (selected instanceof FolderNode && 
                !((FolderNode)selected).expanded && mode == 2) {
                return false;
            }
        } else if (mode == 2) {
            return false;
        }

        if (mode == 1) {
            BookmarkManager.getInstance();
            if (BookmarkManager.getSelectedBookmark() == null) {
                return false;
            }
        }

        if (Utils.popupMenu != null) {
            if (Utils.busy) {
                return false;
            }

            // A point inside the popup is rejected only in the left fifth and bottom band. For
            // example, on a 240x320 screen with menuHeight 20, that means x < 48 and y > 220.
            if (Utils.popupMenu.containsPoint(x - Utils.popupMenu.x, y - Utils.popupMenu.y) &&
                x < getWidth() / 5 && y > getHeight() - 80 - menuHeight()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Filter key events for popup menu
     */
    public final int filterKeyDown(int keyCode) {
        // Without an active menu, the parent filter decides. Keys -6, 42, 35 and -7 close the menu
        // and then go to the parent. Any other key goes to the menu with true, the popups are
        // reset, and 6 is returned.
        if (activeMenu == null) {
            return super.filterKeyDown(keyCode);
        }

        if (keyCode == -6 ||
            keyCode == 42 ||
            keyCode == 35 ||
            keyCode == -7) {
            activeMenu.reset();
            activeMenu = null;
            return super.filterKeyDown(keyCode);
        }

        int keyType = 0;
        try {
            // A translation failure leaves keyType at 0, and the key is still dispatched.
            keyType = translateKey(keyCode);
        } catch (Exception e) {
            // Silently ignore translation errors
        }

        dispatchKey(keyCode, keyType, keyCode, true);
        resetPopups();
        return 6;
    }

    /**
     * Handle key down event
     */
    public final int handleKeyDown(int keyCode) {
        // When a menu is active, the key goes to the menu with false and 6 is returned. Unlike
        // filterKeyDown, no key closes the menu here and the popups are not reset.
        if (activeMenu != null) {
            int keyType = 0;
            try {
                keyType = translateKey(keyCode);
            } catch (Exception e) {
                // Silently ignore translation errors
            }
            dispatchKey(keyCode, keyType, keyCode, false);
            return 6;
        }
        return super.handleKeyDown(keyCode);
    }

    /**
     * Update button visibility/enabled state based on content
     */
    public final void updateButtonVisibility() {
        // After a long press, this only clears BrowserPage.longPressed and leaves the buttons
        // untouched.
        if (BrowserPage.longPressed) {
            BrowserPage.longPressed = false;
            return;
        }

        // A focused text field takes its shown text as its value and skips the button updates for
        // this pass.
        if (getFocusedItem() instanceof TextInputItem) {
            TextInputItem input = (TextInputItem)getFocusedItem();
            input.setText2(input.getText());
            return;
        }

        if (mode == 1) {
            // -1 from findFreeSlot disables add-to-drawer before the selection check, which may
            // disable it again.
            if (NavStore.findFreeSlot() == -1) {
                addToDrawerButton.enabled = false;
            }

            // i is 1 when the selection can be opened: an expanded folder, even with no child
            // focused, or a non-folder row with a model. It is 0 for no selection, a collapsed
            // folder, or a row without a model.
            int i;
            Component selected;
            if ((selected = BookmarkManager.bookmarkTree.selected) == null) {
                i = 0;
            } else if (selected instanceof FolderNode) {
                if (!((FolderNode)selected).expanded) {
                    i = 0;
                } else {
                    i = 1;
                }
            } else if (selected.getAttribute((Object) "model") == null) {
                i = 0;
            } else {
                i = 1;
            }

            if (i == 0) {
                openItemButton.enabled = false;
                openItemInNewWindowButton.enabled = false;
                addToDrawerButton.enabled = false;
            }

            if (!hasSelectableItems()) {
                moveToFolderButton.enabled = false;
            }

            if (!hasChildEntries()) {
                moveButton.enabled = false;
            }

            // With an empty root, delete, edit and upload are disabled. Download is left as it
            // was.
            boolean hasBookmarks = BookmarkManager.rootBookmark.childCount() > 0;
            if (!hasBookmarks) {
                deleteItemButton.enabled = false;
                editButton.enabled = false;
                uploadButton.enabled = false;
            }
            return;
        }

        if (mode == 2) {
            // A null selection counts as openable here, because instanceof is false for null. So
            // an empty list is the main case this check catches.
            boolean canOpen = currentList.getCount() > 0 &&
                (!(currentList.selected instanceof FolderNode) ||
                 ((FolderNode)currentList.selected).expanded);

            if (!canOpen) {
                openButton.enabled = false;
                openInNewWindowButton.enabled = false;
                addBookmarkButton.enabled = false;
            }

            // Delete and clear depend only on whether the history list has rows, not on the
            // selection.
            if (!(currentList.getCount() > 0)) {
                deleteButton.enabled = false;
                clearHistoryButton.enabled = false;
            }
            return;
        }
    }
}
