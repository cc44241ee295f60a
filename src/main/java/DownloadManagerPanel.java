/**
 * Shows download tasks in two tree lists, one for tasks in progress and one for finished tasks,
 * and offers commands that match the current selection. Each list holds one folder whose label
 * shows the task count, with one TaskInfoView row per task. The panel is registered as a
 * DownloadObserver from onLoad until release. A list event rebuilds a folder through addTasks and
 * then restores the selection; a task event refreshes one row in place. The selection is read in
 * three levels: the screen's list picks a tree list, the tree list picks its folder, and the
 * folder's children pick a task row. The enabled flags live on command objects held by
 * DownloadManager, so clearTabItems has to lower them all before a selection raises its own, and
 * removeItems has to run before the commands are added again. Delete requests remember their task
 * or list in a field until the confirm command comes back through onAction.
 */
public final class DownloadManagerPanel extends MainMenu implements ActionListener2, DownloadObserver {
  /**
   * Rows of tasks in progress; addTasks expects item 0 to be the folder created by addLabel and
   * fills it with one TaskInfoView per task.
   */
  private TreeList downloadingList;
  /**
   * Created by addLabel on the first rebuild and also used as the parent in addChild; later
   * rebuilds only change its text while it is an ImageField.
   */
  private Component downloadingLabel;
  /**
   * Stays false until the first non-empty rebuild expands the folder; after that, a rebuild
   * expands it again only if it was open before.
   */
  private boolean downloadingExpanded;

  /**
   * Same three roles as the fields above, for the finished tasks.
   */
  private TreeList finishedList;
  private Component finishedLabel;
  private boolean finishedExpanded;

  /**
   * Set by deleteAllCommand; when confirmDeleteAllCommand arrives, it picks the folder whose rows
   * are queued for deletion.
   */
  private TreeList pendingDeleteList;
  /**
   * Set by deleteTaskCommand; confirmDeleteCommand compares it with the task selected at that
   * moment and deletes nothing if they differ.
   */
  private TaskInfo pendingDeleteTask;

  /**
   * May be null, as with the no-argument constructor; getOwnerOrThis then hands this panel to
   * DownloadManager instead.
   */
  private Viewable owner;
  // The screen's list (mainList), as the methods below call it.
  private final ItemList menu = mainList;

  public DownloadManagerPanel() {
    this(null, null);
  }

  /**
   * The downloading list is added before the finished list, and the panel becomes its own action
   * listener, so every command reaches onAction. Both folders stay empty until onLoad fills them.
   */
  public DownloadManagerPanel(Viewable owner, Attributes baseMenu) {
    super("\u4e0b\u8f7d\u7ba1\u7406", baseMenu, (byte) 0);
    this.owner = owner;
    downloadingList = new TreeList();
    add(downloadingList);
    finishedList = new TreeList();
    add(finishedList);
    setActionListener((ActionListener2) this);
    downloadingExpanded = false;
    finishedExpanded = false;
    initLayout();
  }

  /**
   * Handles key presses. While a popup is open, keys -6, 42, 35 and -7 close it and then fall
   * through to the normal handling; any other key goes to the popup and returns 6. With a task
   * selected and the command menu closed, a command key goes to the soft keys. Key -8 asks
   * onAction to delete the selected task, which does nothing if no task is selected, and the key
   * then still reaches super.
   */
  public final int filterKeyDown(int screenKey) {
    int key = screenKey;
    // Only the lookups and checks below use the mapped key; super and the popup still receive the
    // unmapped screenKey.
    if (screenKey == 53) { key = -5; }
    int actionKey = 0;
    // If toGameAction throws, actionKey stays 0.
    try { actionKey = toGameAction(key); } catch (Exception e) {}
    if (activeMenu != null) {
      if (key == -6 || key == 42 || key == 35 || key == -7) {
        activeMenu.reset();
        activeMenu = null;
      } else {
        handlePopupKey(key, actionKey, screenKey, true);
        return 6;
      }
    }
    if (isCommandKey(key, actionKey) && !isCommandMenuOpen()) {
      if (selectedTask() != null) {
        softKeys.keyPressed(key, actionKey);
        return 6;
      }
    }
    if (screenKey == -8) {
      getActionListener().onAction(DownloadManager.deleteTaskCommand, this);
    }
    return super.filterKeyDown(screenKey);
  }

  /**
   * Handles key releases. An open popup takes every key. A command key is consumed only when the
   * soft keys report that they handled the release.
   */
  public final int handleKeyDown(int screenKey) {
    int key = screenKey;
    if (screenKey == 53) { key = -5; }
    int actionKey = 0;
    try { if ((actionKey = toGameAction(key)) == 0 && key == 53) { actionKey = 8; } } catch (Exception e) {}
    if (activeMenu != null) {
      handlePopupKey(key, actionKey, screenKey, false);
      return 6;
    }
    if (isCommandKey(key, actionKey) && !isCommandMenuOpen()) {
      if (selectedTask() != null && softKeys.keyReleased(key, actionKey)) {
        redraw();
        return 6;
      }
    }
    // The press may have moved the selection: the commands' enabled flags follow it before the
    // menu opens.
    if (!isCommandMenuOpen()) {
      addBaseItems();
    }
    return super.handleKeyDown(screenKey);
  }

  /**
   * Selects the first row only when the list has rows and nothing is selected (-1); an existing
   * selection is kept.
   */
  public final void selectFirstItem() {
    if (menu != null) {
      if (menu.size() > 0) {
        if (menu.selectedIndex == -1) {
          menu.setSelectedIndex(0);
        }
      }
    }
  }

  public final void onLoad() {
    super.onLoad();
    MainMenu.initItems();
    // Registration comes before the folders are filled, so any list change that follows also
    // arrives through onEvent.
    DownloadManager.addListener((DownloadObserver) this);
    // Type 1 fills the downloading folder and type 2 the finished folder, matching listFor.
    addTasks((byte) 1, DownloadManager.activeTasks);
    addTasks((byte) 2, DownloadManager.finishedTasks);
    // The close command is added once here; removeItems never removes it, while addBaseItems adds
    // the selection-dependent commands.
    addCommand(DownloadManager.closeCommand);
    addBaseItems();
    commandList = Utils.instance.commandList;
  }
  
  public final void release() {
    super.release();
    // After this the manager stops calling onEvent on this panel; the close command calls release
    // right after removing the panel.
    DownloadManager.removeListener((DownloadObserver) this);
  }

  // Rebuilds the folder of the given list (1 = downloading, 2 = finished) from the task list
  private void addTasks(byte type, ItemList2 tasks) {
    // Any other type returns before anything changes, so listFor's finished-list fallback is never
    // reached from here.
    if (type != 1 && type != 2) { return; }
    // Records whether the folder was expanded before the rebuild; stays true when the list has no
    // folder yet.
    boolean toggleFolder = true;
    TreeList tList = listFor(type);
    if (tList.size() > 0) {
      Component item = tList.itemAt(0);
      if (item instanceof FolderNode) {
        toggleFolder = ((FolderNode) item).expanded;
      }
    }
    tList = listFor(type);
    if (tList == downloadingList) {
      // The label is built once and afterwards only its count is updated, e.g. 3 tasks give "(3)".
      // Its children are then removed so the loop below fills the folder from scratch instead of
      // appending duplicate rows.
      if (downloadingLabel instanceof ImageField) {
        ((ImageField) downloadingLabel).setText("\u6b63\u5728\u4e0b\u8f7d (" + tasks.size + ")");
      } else {
        downloadingLabel = tList.addLabel("\u6b63\u5728\u4e0b\u8f7d (" + tasks.size + ")", null, Utils.strings[177]);
      }
      if (tList.size() > 0) {
        Component item = tList.itemAt(0);
        if (item instanceof FolderNode) {
          ((FolderNode) item).children.removeAll();
        }
      }
      downloadingList.relayout(false);
    } else if (tList == finishedList) {
      if (finishedLabel instanceof ImageField) {
        ((ImageField) finishedLabel).setText("\u5df2\u4e0b\u8f7d (" + tasks.size + ")");
      } else {
        finishedLabel = tList.addLabel("\u5df2\u4e0b\u8f7d (" + tasks.size + ")", null, Utils.strings[177]);
      }
      if (tList.size() > 0) {
        Component item = tList.itemAt(0);
        if (item instanceof FolderNode) {
          ((FolderNode) item).children.removeAll();
        }
      }
      finishedList.relayout(false);
    }
    
    // Rows alternate between two styles starting with Utils.strings[217]: tasks 0, 2 and 4 get
    // 217, while tasks 1 and 3 get 219.
    boolean alternate = true;
    // The size and every get(i) are read under DownloadManager.taskLock, so they reflect one state
    // for any code that takes the same lock.
    synchronized (DownloadManager.taskLock) {
      int count = tasks.size;
      for (int i = 0; i < count; i++) {
        TaskInfo task = (TaskInfo) tasks.get(i);
        TaskInfoView item;
        if (alternate) {
          item = new TaskInfoView(Utils.strings[217]);
        } else {
          item = new TaskInfoView(Utils.strings[219]);
        }
        alternate = !alternate;
        item.setTask(task);
        item.style = 3;
        tList = listFor(type);
        tList.addChild(type == 1 ? downloadingLabel : finishedLabel, item);
      }
    }
    // An empty task list leaves the folder as it was. The first non-empty rebuild always expands
    // the folder; later ones expand it only when toggleFolder is true, so a folder the user
    // collapsed stays collapsed.
    if (tasks.size > 0) {
      if (type == 1) {
        if (!downloadingExpanded) {
          ((FolderNode) downloadingList.itemAt(0)).expand();
          downloadingExpanded = true;
        } else {
          if (toggleFolder) {
            ((FolderNode) downloadingList.itemAt(0)).expand();
          }
        }
      } else {
        if (!finishedExpanded) {
          ((FolderNode) finishedList.itemAt(0)).expand();
          finishedExpanded = true;
        } else {
          if (toggleFolder) {
            ((FolderNode) finishedList.itemAt(0)).expand();
          }
        }
      }
    }
  }

  /**
   * Turns the selection into a type: -1 when no tree list is selected, 1 or 3 for the header of
   * the downloading or finished folder, and 2 or 4 for a task row in that folder. It removes the
   * six selection commands, raises the flags that type allows, and adds back only the enabled ones
   * in a fixed order.
   */
  public final void addBaseItems() {
    removeItems();
    int type = -1;
    Component parentItem = menu.selected;
    TreeList parentList = null;
    TaskInfo task = null;
    if (parentItem instanceof TreeList) {
      parentList = (TreeList) parentItem;
      Component item = parentList.selected;
      if (item instanceof FolderNode) {
        FolderNode folder = (FolderNode) item;
        // Focus inside the folder's children means a task row is selected, so that row is read as
        // a TaskInfoView.
        if (folder.children.focused) {
          type = parentList == downloadingList ? 2 : 4;
          task = ((TaskInfoView) folder.children.selected).task;
        } else {
          type = parentList == downloadingList ? 1 : 3;
        }
      } else {
        type = parentList == downloadingList ? 1 : 3;
      }
    }
    // All six flags are lowered first, so only the flags the matching case raises remain set.
    clearTabItems();
    switch (type) {
    case -1:
      DownloadManager.settingsCommand.enabled = true;
      break;
    case 1:
      DownloadManager.settingsCommand.enabled = true;
      // downloading listing
      if (parentList.selected instanceof FolderNode) {
        FolderNode fNode = (FolderNode) parentList.selected;
        // Delete-all is offered only when the folder has at least one row.
        if (fNode.children != null && fNode.children.size() > 0) {
          DownloadManager.deleteAllCommand.enabled = true;
        }
      }
      break;
    case 2:
      // downloading task selected
      if (task.state == 2 || task.state == 1) {
        DownloadManager.pauseCommand.enabled = true;
      } else {
        if (task.worker == null || !task.worker.isAlive()) {
          DownloadManager.resumeCommand.enabled = true;
        } else {
          DownloadManager.pauseCommand.enabled = true;
        }
      }
      DownloadManager.deleteTaskCommand.enabled = true;
      DownloadManager.settingsCommand.enabled = true;
      DownloadManager.detailsCommand.enabled = true;
      DownloadManager.deleteAllCommand.enabled = true;
      break;
    case 3:
      // finished listing
      DownloadManager.settingsCommand.enabled = true;
      if (parentList.selected instanceof FolderNode) {
        FolderNode fNode = (FolderNode) parentList.selected;
        if (fNode.children != null && fNode.children.size() > 0) {
          DownloadManager.deleteAllCommand.enabled = true;
        }
      }
      break;
    case 4:
      // finished task selected
      DownloadManager.deleteTaskCommand.enabled = true;
      DownloadManager.settingsCommand.enabled = true;
      DownloadManager.detailsCommand.enabled = true;
      DownloadManager.deleteAllCommand.enabled = true;
      break;
    }

    // The commands this selection allows are re-added every time in this order, so the menu shows
    // only entries that act on the selection.
    Command2[] commands = { DownloadManager.resumeCommand, DownloadManager.pauseCommand,
        DownloadManager.deleteTaskCommand, DownloadManager.deleteAllCommand,
        DownloadManager.detailsCommand, DownloadManager.settingsCommand };
    for (int i = 0; i < commands.length; i++) {
      if (commands[i].enabled) {
        addCommand(commands[i]);
      }
    }
  }

  /**
   * Lowers all six selection flags; closeCommand and pauseResumeCommand are not touched.
   */
  private static void clearTabItems() {
    DownloadManager.deleteTaskCommand.enabled = false;
    DownloadManager.deleteAllCommand.enabled = false;
    DownloadManager.detailsCommand.enabled = false;
    DownloadManager.settingsCommand.enabled = false;
    DownloadManager.pauseCommand.enabled = false;
    DownloadManager.resumeCommand.enabled = false;
  }

  /**
   * Removes the same six commands, so the close command added in onLoad stays in place.
   */
  public final void removeItems() {
    removeCommand(DownloadManager.pauseCommand);
    removeCommand(DownloadManager.resumeCommand);
    removeCommand(DownloadManager.deleteTaskCommand);
    removeCommand(DownloadManager.deleteAllCommand);
    removeCommand(DownloadManager.detailsCommand);
    removeCommand(DownloadManager.settingsCommand);
  }

  public final void refreshState() {
    super.refreshCommands();
    addBaseItems();
  }

  /**
   * Only types 1 and 2 are handled, and they name the list being rebuilt, as in addTasks. Before
   * the rebuild it records the selected list and whether its header or label was selected;
   * otherwise it records the selected task itself, because the rebuild replaces every row view.
   */
  public final void onEvent(byte eventType, ItemList2 lst) {
    if (eventType != 1 && eventType != 2) { return; }
    byte listType = 0;
    TreeList list = null;
    TaskInfo task = null;
    Component item = menu.selected;
    if (item == downloadingList) {
      listType = 1;
      list = downloadingList;
    } else if (item == finishedList) {
      listType = 2;
      list = finishedList;
    }
    boolean tabSelected = false;
    if (list != null) {
      item = list.selected;
      if (item instanceof FolderNode) {
        FolderNode fNode = (FolderNode) item;
        if (!fNode.children.focused) {
          tabSelected = true;
        } else {
          item = fNode.children.selected;
          if (item instanceof TaskInfoView) {
            task = ((TaskInfoView) item).task;
          }
        }
      } else if (item instanceof ImageField) {
        tabSelected = true;
      }
    }
    addTasks(eventType, lst);
    // The selection is restored only when the rebuilt list is the one selected; rebuilding the
    // other list leaves the selection alone.
    if (listType == eventType && list != null) {
      if (tabSelected) {
        focusList(list);
      } else if (task != null) {
        // The task is looked up by identity, first in the same list and then in the other one. If
        // it is in neither, focus goes back to the header of the list it was in.
        if (!selectTaskIn(list, task)) {
          list = otherList(list);
          if (!selectTaskIn(list, task)) {
            // task is in neither list: focus the original list
            list = otherList(list);
            focusList(list);
          }
        }
      }
    }
    // The commands follow the selection, also when the rebuild moved it off a task that is gone.
    refreshState();
    menu.relayout(false);
    if (isShown()) {
      redraw();
    }
  }

  /**
   * Searches only the downloading folder, and only while it is expanded, because indexOfTask
   * returns -1 for a collapsed folder; a task not found there changes nothing. Types 0 and 1
   * refresh the row and, if that row is the selected one and the command menu is open, rebuild the
   * commands so pause or resume matches the new state. Type 2 only refreshes the row; any other
   * type refreshes nothing but still redraws.
   */
  public final void onEvent(byte eventType, TaskInfo task) {
    Component item = downloadingList.itemAt(0);
    if (!(item instanceof FolderNode)) { return; }
    FolderNode fNode = (FolderNode) item;
    int taskIndex = indexOfTask(fNode, task);
    if (taskIndex == -1) { return; }
    TaskInfoView labelItem = (TaskInfoView) fNode.children.itemAt(taskIndex);
    // True only when the folder has focus and its selected child is this task's row.
    boolean resetMenu = fNode.focused ? fNode.children.selectedIndex == taskIndex : false;
    if (eventType == 0) {
      labelItem.refresh();
      if (resetMenu) {
        if (isCommandMenuOpen()) {
          refreshState();
        }
      }
    } else if (eventType == 1) {
      labelItem.refresh();
      if (resetMenu) {
        if (isCommandMenuOpen()) {
          refreshState();
        }
      }
    } else if (eventType == 2) {
      labelItem.refresh();
    }
    if (isShown()) {
      redraw();
    }
  }

  /**
   * Also true when the owner is the Utils frame, the frame is shown, and this panel is its current
   * panel, even if super reports otherwise.
   */
  public final boolean isShown() {
    if (super.isShown()) {
      return true;
    }
    if (owner instanceof Utils) {
      if (owner.isShown()) {
        if (((Utils) owner).currentPanel == this) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Dispatches on the identity of the command object; any command not listed here goes to
   * Utils.instance.
   */
  public final void onAction(Command2 action, Viewable target) {
    if (action == DownloadManager.closeCommand) {
      try {
        Utils.instance.removePanel((Viewable) this);
        release();
        // The current index is read before the tab bar selection is cleared. With more than one
        // panel left, the frame switches to that index; with exactly one, mainPanel receives key
        // -2 only if it is the current panel. Exceptions are printed and not rethrown.
        int forward = Utils.instance.currentIndex();
        Utils.instance.getTabBar().setSelectedIndex(-1);
        if (Utils.instance.panels.size > 1) {
          Utils.instance.switchTo(forward);
        } else if (Utils.instance.panels.size == 1) {
          if (Utils.instance.currentPanel == Utils.mainPanel) {
            Utils.mainPanel.handleKeyPressed(-2);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (action == DownloadManager.pauseResumeCommand) {
      TaskInfo task = selectedTask();
      if (task != null) {
        DownloadManager.toggleTask(task);
      }
    } else if (action == DownloadManager.pauseCommand) {
      TaskInfo task = selectedTask();
      if (task != null) {
        DownloadManager.pauseTask(task);
      }
    } else if (action == DownloadManager.resumeCommand) {
      TaskInfo task = selectedTask();
      if (task != null) {
        DownloadManager.resumeTask(task);
      }
    } else if (action == DownloadManager.detailsCommand) {
      // open the task details page
      TaskInfo task = selectedTask();
      if (task != null) {
        DetailPage page = new DetailPage(Utils.strings[215]);
        page.fileInfo = task;
        page.showDetails();
        DownloadManager.dispatchEvent(page);
      }
    } else if (action == DownloadManager.deleteTaskCommand) {
      Component item = menu.selected;
      TaskInfo task = selectedTask();
      if (task != null) {
        // The dialog's target is this panel, so confirm and cancel come back to onAction. Only the
        // finished list's dialog adds a CheckList, whose first option is read on confirmation.
        pendingDeleteTask = task;
        if (item == downloadingList) {
          DownloadManager.showConfirmDialog("\u5220\u9664\u6b63\u5728\u4e0b\u8f7d\u7684\u4efb\u52a1\uff1f", true, null, new Command2[] { DownloadManager.confirmDeleteCommand, DownloadManager.cancelCommand }, DownloadManagerPanel.this);
        } else if (item == finishedList) {
          CheckList checkbox = new CheckList(2);
          checkbox.addOption("\u540c\u65f6\u5220\u9664\u6e90\u6587\u4ef6?", Utils.strings[145]);
          DownloadManager.showConfirmDialog("\u5220\u9664\u5df2\u4e0b\u8f7d\u7684\u4efb\u52a1\uff1f", true, new Component[] {checkbox}, new Command2[] { DownloadManager.confirmDeleteCommand, DownloadManager.cancelCommand }, DownloadManagerPanel.this);
        }
      }
    } else if (action == DownloadManager.confirmDeleteCommand) {
      // The owner, or this panel, is dispatched before the check, so the mismatch path also
      // dispatches it.
      DownloadManager.dispatchEvent(getOwnerOrThis());
      TaskInfo task = selectedTask();
      // The selection may have changed while the dialog was open; in that case a message is shown
      // and nothing is deleted.
      if (task != pendingDeleteTask) {
        DownloadManager.showMessage("\u9519\u8bef: \u60f3\u8981\u5220\u9664\u7684\u4efb\u52a1 \u548c \u5f53\u524d\u9009\u4e2d\u4efb\u52a1\u4e0d\u5339\u914d!");
        return;
      }
      if (target instanceof BaseForm) {
        BaseForm yesNo = (BaseForm) target;
        ItemList form = yesNo.getContent();
        // Without a CheckList at content index 2, as in the downloading dialog, deleteOnClose
        // stays true.
        boolean deleteOnClose = true;
        Component chk;
        if (form.size() > 2) {
          chk = form.itemAt(2);
          if (chk instanceof CheckList) {
            deleteOnClose = ((CheckList) chk).isChecked(0);
          }
        }
        DownloadManager.deleteInBackground(task, deleteOnClose, getOwnerOrThis());
      }
    } else if (action == DownloadManager.deleteAllCommand) {
      Component item = menu.selected;
      if (item == downloadingList) {
        // The list is remembered instead of its tasks, so the rows read on confirmation are the
        // ones present at that moment.
        pendingDeleteList = downloadingList;
        DownloadManager.showConfirmDialog("\u5220\u9664\u5168\u90e8\u4e0b\u8f7d\u4efb\u52a1\uff1f", true, null, new Command2[] { DownloadManager.confirmDeleteAllCommand, DownloadManager.cancelCommand }, DownloadManagerPanel.this);
      } else if (item == finishedList) {
        pendingDeleteList = finishedList;
        CheckList checkbox = new CheckList(2);
        checkbox.addOption("\u540c\u65f6\u5220\u9664\u6e90\u6587\u4ef6?", Utils.strings[145]);
        DownloadManager.showConfirmDialog("\u5220\u9664\u5168\u90e8\u4e0b\u8f7d\u4efb\u52a1\uff1f", true, new Component[] {checkbox}, new Command2[] { DownloadManager.confirmDeleteAllCommand, DownloadManager.cancelCommand }, DownloadManagerPanel.this);
      }
    } else if (action == DownloadManager.confirmDeleteAllCommand) {
      boolean deleteOnClose = true;
      ItemList form;
      Component item;
      if (target instanceof BaseForm) {
        form = ((BaseForm) target).getContent();
        if (form.size() > 2) {
          item = form.itemAt(2);
          if (item instanceof CheckList) {
            deleteOnClose = ((CheckList) item).isChecked(0);
          }
        }
      }
      // 1 for the downloading list and 2 otherwise, the same numbering as addTasks. A folder with
      // no TaskInfoView rows queues nothing.
      int taskType = pendingDeleteList == downloadingList ? 1 : 2;
      item = pendingDeleteList.itemAt(0);
      if (item instanceof FolderNode) {
        ItemList2 tasks = new ItemList2();
        form = ((FolderNode) item).children;
        int count = form.size();
        for (int i = 0; i < count; i++) {
          item = form.itemAt(i);
          if (item instanceof TaskInfoView) {
            tasks.add(((TaskInfoView) item).task);
          }
        }
        if (tasks.size > 0) {
          DownloadManager.queueDelete((byte) taskType, tasks, deleteOnClose, getOwnerOrThis());
        }
      }
      DownloadManager.dispatchEvent(getOwnerOrThis());
    } else if (action == DownloadManager.settingsCommand) {
      SettingsScreen settings = new SettingsScreen(Utils.strings[134]);
      settings.setSection(5);
      settings.setScroll(-180, true);
      FormNavigator.open(settings);
    } else if (action == DownloadManager.cancelCommand) {
      // Cancel only dispatches; pendingDeleteTask and pendingDeleteList keep their values until
      // the next request overwrites them.
      DownloadManager.dispatchEvent(getOwnerOrThis());
    } else {
      Utils.instance.onAction(action, target);
    }
  }

  /**
   * Matches by object identity, not equals, and returns the position among all children; it
   * returns -1 for a collapsed folder or when no row holds the task.
   */
  private static int indexOfTask(FolderNode fNode, TaskInfo task) {
    if (fNode.expanded) {
      ItemList tasks = fNode.children;
      int i = 0;
      int count = tasks.size();
      for (i = 0; i < count; i++) {
        Component item = tasks.itemAt(i);
        if (item instanceof TaskInfoView) {
          if (task == ((TaskInfoView) item).task) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Focuses the list when it is not the selected one and selects the row in its selected folder.
   * It returns true once the task is found, even if that folder step was skipped.
   */
  private boolean selectTaskIn(TreeList list, TaskInfo task) {
    boolean found = false;
    Component item = list.itemAt(0);
    if (item instanceof FolderNode) {
      int taskIndex = indexOfTask((FolderNode) item, task);
      if (taskIndex != -1) {
        found = true;
        if (menu.selected != list) {
          focus(list);
        }
        if (list.selected instanceof FolderNode) {
          ((FolderNode) list.selected).select(taskIndex);
        }
      }
    }
    return found;
  }

  /**
   * Any argument other than downloadingList, null included, gives downloadingList.
   */
  private TreeList otherList(TreeList thisList) {
    TreeList otherList = null;
    if (thisList == downloadingList) {
      otherList = finishedList;
    } else {
      otherList = downloadingList;
    }
    return otherList;
  }

  /**
   * Expects item 0 to be a FolderNode; anything else makes the cast throw.
   */
  private void focusList(TreeList list) {
    focus(list);
    ((FolderNode) list.itemAt(0)).focusHeader();
  }

  /**
   * Any value other than 1 gives finishedList.
   */
  private TreeList listFor(byte task) {
    if (task == 1) {
      return downloadingList;
    } else {
      return finishedList;
    }
  }

  /**
   * With a task selected, it raises flags much like addBaseItems but adds all six commands
   * whatever their flags; pause and resume are decided only on the downloading list. The close
   * command is always added last.
   */
  public final void refreshMenu() {
    clearCommands();
    super.refreshMenu();
    TaskInfo task = selectedTask();
    if (task != null) {
      clearCommands();
      clearTabItems();
      if ((TreeList) menu.selected == downloadingList) {
        if (task.state == 2 || task.state == 1) {
          DownloadManager.pauseCommand.enabled = true;
        } else {
          if (task.worker == null || !task.worker.isAlive()) {
            DownloadManager.resumeCommand.enabled = true;
          } else {
            DownloadManager.pauseCommand.enabled = true;
          }
        }
      }
      DownloadManager.deleteTaskCommand.enabled = true;
      DownloadManager.detailsCommand.enabled = true;
      DownloadManager.settingsCommand.enabled = true;
      DownloadManager.deleteAllCommand.enabled = true;

      addCommand(DownloadManager.resumeCommand);
      addCommand(DownloadManager.pauseCommand);
      addCommand(DownloadManager.deleteTaskCommand);
      addCommand(DownloadManager.deleteAllCommand);
      addCommand(DownloadManager.detailsCommand);
      addCommand(DownloadManager.settingsCommand);
    }
    addCommand(DownloadManager.closeCommand);
  }

  /**
   * Walks screen list, then tree list, then folder, then the folder's selected child. Unlike
   * addBaseItems, it does not check whether the children have focus. It returns null at the first
   * level that does not match.
   */
  public final TaskInfoView selectedTaskItem() {
    TaskInfoView taskItem = null;
    Component item;
    item = menu.selected;
    if (item instanceof TreeList) {
      item = ((TreeList) item).selected;
      if (item instanceof FolderNode) {
        item = ((FolderNode) item).children.selected;
        if (item instanceof TaskInfoView) {
          taskItem = (TaskInfoView) item;
        }
      }
    }
    return taskItem;
  }

  public final TaskInfo selectedTask() {
    TaskInfo task = null;
    TaskInfoView item = selectedTaskItem();
    if (item != null) {
      task = item.task;
    }
    return task;
  }

  private Viewable getOwnerOrThis() {
    return (owner == null) ? this : owner;
  }

  /**
   * Returns 0 both for the first row and when nothing is selected.
   */
  public final int selectedTaskIndex() {
    int index = 0;
    TaskInfoView item = selectedTaskItem();
    if (item != null) {
      index = item.getIndex();
    }
    return index;
  }

  /**
   * Clears the selection from the innermost level outward: folder children, then tree list, then
   * the screen's list. selectFirstItem can then pick row 0 again.
   */
  public final void onPause() {
    super.onPause();
    Component item = menu.selected;
    TreeList selectedList = null;
    if (item instanceof TreeList) {
      selectedList = (TreeList) item;
      item = selectedList.selected;
      if (item instanceof FolderNode) {
        if (((FolderNode) item).children.selectedIndex >= 0) {
          ((FolderNode) item).children.setSelectedIndex(-1);
        }
      }
      selectedList.setSelectedIndex(-1);
    }
    menu.setSelectedIndex(-1);
  }

  /**
   * The point is turned into list coordinates, and the popup opens only when it hits an item.
   * Pause/resume depends on the selected list, not on the item that was hit.
   */
  public final void onMenuOpened(int x, int y) {
    Component hit = menu.itemAt(x - ((ItemList) menu).x, y - menu.y);
    Component item = menu.selected;
    if (hit != null) {
      if (item == downloadingList) {
        (DownloadManager.pauseResumeCommand).enabled = true;
        addPopupCommand(DownloadManager.pauseResumeCommand);
      }
      (DownloadManager.detailsCommand).enabled = true;
      addPopupCommand(DownloadManager.detailsCommand);
      (DownloadManager.deleteTaskCommand).enabled = true;
      addPopupCommand(DownloadManager.deleteTaskCommand);
      (DownloadManager.deleteAllCommand).enabled = true;
      addPopupCommand(DownloadManager.deleteAllCommand);
      showPopup();
    }
  }

  public final void update(long now, BoundsAccumulator bounds) {
    // In state 0, a press still held marks the panel as dragging before super updates it.
    if (state == 0) {
      if (pressed) {
        dragging = true;
      }
    }
    super.update(now, bounds);
  }

  /**
   * Returns false over the open popup, over the soft keys or while they are active, over the tab
   * bar, and on a focused folder header. Otherwise it returns true only when a folder's children
   * have focus or a selected row, checking the finished list before the downloading list.
   */
  public final boolean isDraggableAt(int px, int py) {
    if (activeMenu != null) {
      if (activeMenu.contains(px - ((ItemList) activeMenu).x, py - activeMenu.y)) {
        return false;
      }
    }
    // Lays the panel out first so the soft-key bounds tested next are current.
    updateBounds();
    if (!softKeys.containsPoint(px - softKeys.x, py - softKeys.y) && !softKeys.isActive) {
      if (Utils.instance.getTabBar().contains(px - ((ItemList) Utils.instance.getTabBar()).x, py - Utils.instance.getTabBar().y)) {
        return false;
      }
      if (finishedList != null) {
        Component curItem = finishedList.selected;
        if (curItem instanceof FolderNode) {
          if (((FolderNode) curItem).header.focused) {
            return false;
          }
          if (((FolderNode) curItem).children.focused || ((FolderNode) curItem).children.selectedIndex >= 0) {
            return true;
          }
        }
        if (curItem instanceof ImageField && curItem.focused) {
          return false;
        }
      }
      if (downloadingList != null) {
        Component curItem = downloadingList.selected;
        if (curItem instanceof FolderNode) {
          if (((FolderNode) curItem).header.focused) {
            return false;
          }
          if (((FolderNode) curItem).children.focused || ((FolderNode) curItem).children.selectedIndex >= 0) {
            return true;
          }
        }
      }
      return false;
    }
    return false;
  }

  public final void onNonePlaceholder() {
  }

  /**
   * While the frame's header is visible and one of its bars has focus, this turns off the
   * highlight and disables the tab command at the current panel's index.
   */
  public final void onTimer() {
    if (getHeader().visible) {
      if (isFocused()) {
        Highlight.active = false;
        ((Command2) tabItems.elementAt(Utils.instance.currentIndex())).enabled = false;
      }
    }
  }

  /**
   * Deactivates the panel, clears every selection level through onPause, and leaves no tab
   * selected.
   */
  public final void onClose() {
    setActive(false);
    onPause();
    selectTab(-1);
  }

  /**
   * Lays the screen out when it is not laid out yet, so the soft-key bounds read next are current.
   */
  private void updateBounds() {
    if (!this.laidOut) {
      layoutContent(GameScreen.getScreenWidth(), getDefaultHeight());
    }
  }

  /**
   * The two lists are the panel's tabs; -1 leaves none selected.
   */
  private void selectTab(int index) {
    menu.setSelectedIndex(index);
  }

  /**
   * The main frame, whose tab header this panel is shown under.
   */
  private Display2 getHeader() {
    return Utils.instance;
  }

  /**
   * True while a bar of the main frame (its tab header) has the focus rather than its page.
   */
  private boolean isFocused() {
    return Utils.instance.pageState != 0;
  }
}
