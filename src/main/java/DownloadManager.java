/*
 * Keeps download tasks in two static lists, activeTasks for waiting, running, paused and failed
 * tasks and finishedTasks for completed ones, and persists each task as a record in the "d" record
 * store. loadTasks fills the lists once, sorts them and starts an EventPump and a
 * DownloadScheduler. Callers change a task's state and then notify wakeLock and post coalesced
 * entries on actionQueue. Slower work (redownloading, deleting, opening a URL, sending download
 * statistics) runs through run() on a separate thread, chosen by actionType and payload. listLock
 * guards every list read or write, and helpers report failures through the shared lastErrorCode.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as the dialog listener through onAction and as a Runnable, so that one instance carries
 * one pending action, stored in currentTask, actionType and payload, into a new thread.
 */
public final class DownloadManager implements ActionListener2, Runnable { // 下载管理器
  /**
   * addTask, stop and the redownload path call notifyAll on this object after they change a list
   * or a task state.
   */
  static final Object wakeLock = new Object(); // 用于唤醒任务管理器
  static final ItemList2 activeTasks = new ItemList2(); // 下载中的任务列表（包括等待下载的）
  static final ItemList2 finishedTasks = new ItemList2(); // 已下载完毕的任务列表
  /**
   * Makes loadTasks run only once, and makes stop a no-op before loading. stop does not clear it,
   * so a later loadTasks call returns at once.
   */
  private static boolean initialized = false; // 表示任务是否已经加载
  private static GameScreen dispatcher = GameScreen.getInstance();
  /**
   * Shared instance. startDownload and onAction store the task being acted on in its currentTask,
   * and queueUrlDownload stores an action in it without starting a thread.
   */
  private static DownloadManager instance = new DownloadManager();

  private static final ItemList2 observers = new ItemList2();
  private static Hashtable imageCache = new Hashtable(); // 状态图标缓存

  private static Viewable listener = null; // 用于回调事件

  private TaskInfo currentTask = null; // 当前在进行各种操作的任务
  int actionType = 0; // 动作类型，从字面上来理解，意思是将要做的动作类型，完成后要清除
  // 1 重新下载currentTask payload为空
  // 2 打开一个URL地址 payload为url的字符串
  // 3 从DETAIL界面中删除一项任务，payload为一个对象数组:[boolean是否删除文件, Viewable本身的界面]
  // 4 删除多个任务，payload为一个object数组 [byte 列表类型（2表示已下载列表）, ItemList2 tasks , boolean删除文件， Viewable]
  // 5 记录url下载信息并打开该url payload 为url字符串
  // 6 用户确认下载记录记录 payload 为TaskInfo对象
  Object payload = null;

  public DownloadManager() {
  }

    /**
     * Reads every stored record back into a TaskInfo, reading the fields in the same order they
     * were written. It then sorts both lists and replaces any running pump with a new low-priority
     * EventPump and a new DownloadScheduler.
     */
    public static void loadTasks() {
    if (initialized) {
      return;
    }
    
    // Closes any store left open before reopening, so the static handle refers to a store opened
    // here.
    Utils.closeQuietly(RecordStoreOps.recordStore);
    try {
      // An open failure is swallowed here, and the null check below turns a missing store into
      // error code 2.
      RecordStoreOps.recordStore = RecordStore.openRecordStore("d", true);
    } catch (Exception e) {
    }

    lastErrorCode = 0;

    RecordEnumeration records = null;
    DataInputStream in1 = null;
    try {
      if (RecordStoreOps.recordStore == null) {
        throw new RecordStoreException();
      }
      // No filter or comparator is given, so records come back in no set order, and sortTasks
      // below puts the lists in order.
      records = RecordStoreOps.recordStore.enumerateRecords(null, null, false);
      while (records.hasNextElement()) {
        int recordId = records.nextRecordId();

        in1 = new DataInputStream(new ByteArrayInputStream(RecordStoreOps.recordStore.getRecord(recordId)));
        TaskInfo ti1 = new TaskInfo();
        ti1.url = in1.readUTF();
        ti1.title = in1.readUTF();
        ti1.path = in1.readUTF();
        ti1.status = in1.readUTF();
        ti1.bytesLoaded = in1.readLong();
        ti1.paused = in1.readBoolean();
        ti1.startTime = in1.readLong();
        ti1.state = in1.readInt();
        ti1.elapsed = in1.readLong();
        ti1.payload = in1.readUTF();
        // The record id becomes the task id, so each task keeps the id of the record it was loaded
        // from.
        ti1.id = recordId;
        if (ti1.state == 5) { // 已下载
          finishedTasks.add(ti1);
        } else {
          // Tasks never resume on their own after loading: any task that was downloading or
          // waiting comes back paused.
          if (ti1.state == 2 || ti1.state == 1) { // 下载中或等待的任务改为暂停
            ti1.state = 3;
          }
          activeTasks.add(ti1);
        }

        in1.close();
        in1 = null;
      }
    } catch (RecordStoreException e) {
      lastErrorCode = 2;
      e.getMessage();
    } catch (IOException e) {
      lastErrorCode = 3;
      e.getMessage();
    } finally {
      Utils.closeQuietly(in1);
      Utils.destroyEnumeration(records);
    }

    sortTasks(activeTasks);
    sortTasks(finishedTasks);

    if (workerThread != null) {
      stopWorker();
      workerThread = null;
    }

    workerThread = new EventPump();
    workerThread.setPriority(Thread.MIN_PRIORITY); // 低优先级
    workerThread.start();
    scheduler = new DownloadScheduler();
    scheduler.start();

    initialized = true;
  }

    /**
     * Bubble sort that keeps the relative order of equal tasks. Downloading tasks (state 2) come
     * first, then waiting ones (1), then all others. For example, states [3,1,2] become [2,3,1]
     * after the first pass and [2,1,3] after the second.
     */
    static boolean sortTasks(ItemList2 sortItemList1) { // 将下载任务冒泡排序，正在下载的排在最前，其次是等待的，返回是否有交换
    int len1 = 0;
    if (sortItemList1 == null || (len1 = sortItemList1.size) <= 1) {
      return false;
    }

    TaskInfo ti1 = null, ti2 = null;
    boolean swapped = false;
    boolean changed = false;
    int order = 0;
    for (int i = 0; i < len1 - 1; i++) {
      swapped = false;
      // Each pass walks back from the end, so the highest-priority task left moves up to position
      // i.
      for (int j = len1 - 1; j > i; j--) {
        ti1 = (TaskInfo) sortItemList1.get(j - 1);
        ti2 = (TaskInfo) sortItemList1.get(j);
        order = 0;
        // The same object found twice keeps order 0, so no swap is made.
        if (ti1 != ti2) {
          if (ti1.state == 2 && ti2.state != 2) {
            order = -1;
          } else if (ti1.state != 2 && ti2.state == 2) {
            order = 1;
          } else if (ti1.state == 1 && ti2.state != 1) {
            order = -1;
          } else if (ti1.state != 1 && ti2.state == 1) {
            order = 1;
          }
        }

        if (order > 0) {
          swapped = true;
          sortItemList1.set(j - 1, ti2);
          sortItemList1.set(j, ti1);
        }
      }
      // A pass with no swaps means the list is sorted. changed is set only after a pass that
      // swapped something.
      if (!swapped) {
        break;
      }
      changed = true;
    }

    return changed;
  }

  /**
   * Shuts the manager down. It stops the scheduler, the event pump and the worker of every
   * downloading or waiting task, marks those tasks paused and closes the record store.
   */
  public static void stop() {
    if (!initialized) {
      return;
    }

    // The flag is cleared before the notify, so a woken scheduler sees that it should stop.
    scheduler.running = false;
    synchronized (wakeLock) {
      wakeLock.notifyAll(); // 让对应的任务管理器停止操作
    }
    stopWorker();
    imageCache.clear();

    synchronized (listLock) {
      for (int j = 0, len = activeTasks.size; j < len; j++) {
        TaskInfo ti = (TaskInfo) activeTasks.get(j);
        // Finished, paused and failed tasks keep their state.
        if (ti.state == 2 || ti.state == 1) {
          ti.setState(3);
          if (ti.worker != null) {
            ti.worker.cancel();
          }
        }
      }
    }

    Utils.closeQuietly(RecordStoreOps.recordStore);
  }

  public static void setListener(Viewable listener1) {
    listener = listener1;
  }

  static DownloadScheduler scheduler;

  /**
   * Maps task states to labels. Negative states are errors: -1 disk, -2 network, -3 file too
   * large. Any other value gives "UNKNOWN".
   */
  static String statusText(int code) { // 下载状态文本
    if (code == 3) {
      return "已暂停";
    } else if (code == 1) {
      return "等待";
    } else if (code == -1) {
      return "磁盘异常";
    } else if (code == -2) {
      return "网络异常";
    } else if (code == -3) {
      return "文件过大";
    } else if (code == 2) {
      return "下载中";
    } else if (code == 5) {
      return "已下载";
    }
    return "UNKNOWN";
  }
  
  /**
   * States without an icon, such as 0, return null. The images come from loadImage's cache, which
   * stop clears.
   */
  static Image statusIcon(int code) { // 下载状态图标
    if (code == 2) {
      return loadImage("dy");
    } else if (code == 3) {
      return loadImage("eb");
    } else if (code == 1) {
      return loadImage("ec");
    } else if (code == 5) {
      return loadImage("ea");
    } else if (code < 0) {
      return loadImage("dz");
    }
    return null;
  }
  
  private static Image loadImage(String imageName) {
    if (imageCache.containsKey(imageName)) {
      return (Image)imageCache.get(imageName);
    }
    Image image = Utils.loadImage(imageName);
    imageCache.put(imageName, image);
    return image;
  }

  /**
   * When url is already in either list, it asks whether to redownload, with the match held in the
   * shared instance's currentTask. Otherwise it opens a save screen for a new task.
   */
  public static void startDownload(String url, String title, long requiredSize) { // 直接下载一个url资源
    SaveImageScreen saveScreen = null;

    if (url == null) {
      return;
    }

    // Both lists are scanned under listLock so the scheduler cannot change them mid-scan. Active
    // tasks are checked before finished ones, and the first match wins.
    synchronized (listLock) {
      for (int j = 0, len = activeTasks.size; j < len; j++) {
        TaskInfo ti = (TaskInfo) activeTasks.get(j);
        if (url.equals(ti.url)) {
          instance.currentTask = ti;
          showConfirmDialog(
              "该下载任务已存在，重新下载？",
              false, null, new Command2[] { confirmRedownloadCommand, cancelCommand }, instance);
          return;
        }
      }
      for (int j = 0, len = finishedTasks.size; j < len; j++) {
        TaskInfo ti = (TaskInfo) finishedTasks.get(j);
        if (url.equals(ti.url)) {
          instance.currentTask = ti;
          showConfirmDialog(
              "该下载任务已存在，重新下载？",
              false, null, new Command2[] { confirmRedownloadCommand, cancelCommand }, instance);
          return;
        }
      }
    }

    saveScreen = new SaveImageScreen(Utils.styles[215]);
    saveScreen.previousScreen = GoMenuScreen.getCurrent().getDisplayable();
    saveScreen.showSaveDialog(url, title, false, null);
    saveScreen.requiredSize = requiredSize;
    
    dispatchEvent(saveScreen);
  }

  /**
   * The record is written first, and the task joins activeTasks only if that write succeeds, so
   * the list never holds a task that has no record.
   */
  static boolean addTask(TaskInfo task) { // 添加一个下载任务，返回是否添加成功
    if (!RecordStoreOps.addRecord(task)) {
      reportFailure(lastErrorCode, "添加任务");
      return false;
    }
    synchronized (listLock) { // 对活动任务的操作进行同步
      activeTasks.add(task);
    }
    synchronized (wakeLock) { // 下载队列改变了，任务管理器会给更新一下各个任务的状态和排序
      wakeLock.notifyAll();
    }
    postAction(ACTION_SYNC);
    return true;
  }

  /**
   * taskLock is the same object, so code that uses either name excludes the other.
   */
  final static Object listLock = new Object(); // 任务列表改变或者读取的时候需要获得这个锁
  static final Object taskLock = listLock; // the name DownloadManagerPanel uses

  /**
   * Only a downloading or waiting task becomes paused, and only then is a sync posted for it.
   */
  static void pauseTask(TaskInfo task) { // 暂停某一项任务
    int state;
    if ((state = task.state) == 2 || state == 1) {
      task.setState(3);
      postTaskAction(ACTION_SYNC, task);
    }
  }

  /**
   * A downloading or waiting task is left alone. A paused or failed task goes back to waiting. Any
   * other state, such as 5, only posts a sync.
   */
  static void resumeTask(TaskInfo task) { // 从已经暂停状态中开始一项任务或者从错误状体中重新开始一项任务
    int state;
    if ((state = task.state) == 2 || state == 1) {

    } else {
      if (state == 3 ||  state < 0) {
        task.setState(1);
      }
      postTaskAction(ACTION_SYNC, task);
    }
  }

  /**
   * Toggles a task: downloading or waiting becomes paused, and paused or failed becomes waiting. A
   * sync is posted in every case, even when the state does not change.
   */
  static void restartTask(TaskInfo task) {
    int state;
    if ((state = task.state) == 2 || state == 1) {
      task.setState(3);
    } else if (state == 3 ||  state < 0) {
      task.setState(1);
    }
    postTaskAction(ACTION_SYNC, task);
  }

  /**
   * onAction tells commands apart by identity, so confirmCommand and acceptCommand stay separate
   * objects even though they share a label.
   */
  static final Command2 pauseCommand = new Command2("暂停", 8, 1), resumeCommand = new Command2("继续", 8, 1), detailsCommand = new Command2("详细信息", 8, 4)
  , deleteTaskCommand = new Command2("删除任务", 8, 2), confirmCommand = new Command2("确认", 8, 1), deleteAllCommand = new Command2("全部删除", 8, 5), acceptCommand = new Command2("确认", 8, 1), downloadSettingsCommand = new Command2("下载设置", 8, 3);

  // The names DownloadManagerPanel uses for these commands.
  static final Command2 settingsCommand = downloadSettingsCommand, confirmDeleteCommand = confirmCommand, confirmDeleteAllCommand = acceptCommand;

  static {
    new Command2("高级", 8, 1);
    new Command2("返回", 2, 1);
  }

  static final Command2 closeCommand = new Command2("关闭", 2, 1), hideCommand = new Command2("隐藏", 4, 1), cancelCommand = new Command2("取消", 3, 1), confirmRedownloadCommand = new Command2("确认", 4, 31), pauseResumeCommand = new Command2("暂停/继续", 8, 1);

  /**
   * Works through its own DownloadManager, so actions set on the shared instance meanwhile do not
   * change its currentTask, actionType or payload.
   */
  static Thread deleteInBackground(TaskInfo task, boolean deleteFile, Viewable returnScreen) { // 后台执行删除任务或者减少列表中的一项
    // The caller gets the started thread back and can wait for the deletion to finish.
    DownloadManager manager = new DownloadManager();
    manager.currentTask = task;
    manager.actionType = 3;
    manager.payload = new Object[] { new Boolean(deleteFile), returnScreen };
    Thread thread = new Thread(manager);
    thread.start();

    return thread;
  }

  /**
   * A file that does not exist counts as deleted. A SecurityException sets code 4 and any other
   * failure sets code 3.
   */
  private static boolean deleteFile(String path) { // 删除一个文件，返回是否成功
    lastErrorCode = 0;
    FileConnection fc = null;
    try {
      fc = (FileConnection) Connector.open("file://" + path);
      if (fc.exists()) {
        fc.delete();
      }
    } catch (SecurityException se) {
      lastErrorCode = 4;
      se.getMessage();
      return false;
    } catch (Exception e) {
      lastErrorCode = 3;
      e.getMessage();
      return false;
    } finally {
      Utils.closeQuietly(fc);
    }
    return true;
  }

  /**
   * Deletes all the records in one batch first. Only if that succeeds are the tasks removed from
   * their list and their files deleted. Any listType other than 2 is treated as the active list.
   */
  private static void deleteTasks(byte listType, ItemList2 taskList,
      boolean deleteFile) { // 后台删除一批任务，stateBefore为2时表示已下载列表
    if (taskList == null || taskList.size == 0) { // 没有要删除的任务
      return;
    }

    // Works from an array copy, because the loops below remove items from the lists.
    TaskInfo tasks[] = (TaskInfo[]) taskList.toArray(new TaskInfo[taskList.size]);

    boolean recordsDeleted = RecordStoreOps.deleteRecords(tasks);

    // When the records cannot be deleted, the lists and files stay as they were and no message is
    // shown.
    if (recordsDeleted) {
      if (listType == 2) {
        synchronized (listLock) {
          for (int i = 0; i < tasks.length; i++) {
            finishedTasks.remove(tasks[i]); // 在列表中删除成功
          }
        }
        postAction(ACTION_SYNC_FINISHED);
      } else {
        TaskInfo task = null;
        for (int i = 0; i < tasks.length; i++) {
          task = tasks[i];
          task.setState(3); // 改变状态，消除工作任务
          synchronized (listLock) {
            activeTasks.remove(task);
          }
        }
        postAction(ACTION_SYNC); // 让管理线程能够近快同步一下
      }

      boolean filesDeleted = true;
      // A finished task's file is path+title, while an active task's partial file gets ".tmp"
      // added. For example, path "/e:/dl/" and title "a.jar" give "/e:/dl/a.jar.tmp". A live
      // worker is cancelled before its file is deleted.
      if (deleteFile) {
        for (int i = 0; i < tasks.length; i++) {
          if (listType == 2) {
            // Because of &=, every file is tried even after one of them fails.
            filesDeleted &= deleteFile(tasks[i].path + tasks[i].title);
          } else {
            if (tasks[i].worker != null && tasks[i].worker.isAlive()) {
              tasks[i].worker.cancel();
            }
            filesDeleted &= deleteFile(tasks[i].path + tasks[i].title + ".tmp");
          }
        }
      }

      if (!filesDeleted) {
        String errInfo = errorMessage(lastErrorCode);
        showMessage("由于" + errInfo + "的原因，部分文件未能删除成功，但任务已经成功删除!");
      }
    }
  }

  /**
   * The payload order must match the indexes run() reads for action 4: [Byte list type, ItemList2
   * tasks, Boolean delete files, Viewable to return to].
   */
  static void queueDelete(byte listType, ItemList2 taskList, boolean deleteFile, Viewable returnTo) {
    // 删除多个项目，一定要注意，这里的返回对象，一定要正确
    DownloadManager manager = new DownloadManager();
    manager.actionType = 4;
    manager.payload = new Object[] { new Byte(listType), taskList, new Boolean(deleteFile), returnTo };
    new Thread(manager).start();
  }

  public static void showMessage(String str) {
    Utils.showAlert("提示", str, 1, false);
  }

  /**
   * Builds a modal-style form: a title, then the message with an icon chosen by isConfirm, then
   * any extra components. The given commands are routed to listener's onAction.
   */
  static void showConfirmDialog(String message, boolean isConfirm, Component components[], Command2 commands[], ActionListener2 listener) {
    BaseForm dialog = new BaseForm(null, Utils.styles[185], (byte) 0); // 一个自定义的confirm对话框
    dialog.fullScreen = false;
    dialog.initLayout();
    ImageField messageField = new ImageField(message, null, Utils.styles[190]);
    messageField.setAlign(0);
    if (isConfirm) {
      messageField.setImage("ew");
    } else {
      messageField.setImage("ed");
    }
    TextBlock title = new TextBlock(null, "提示", 0, Utils.styles[214]);
    dialog.getContent().add(title);
    dialog.getContent().add(messageField);
    if (components != null && components.length > 0) {
      for (int i = 0; i < components.length; i++) {
        dialog.getContent().add(components[i]);
      }
    }
    if (commands != null && commands.length > 0) {
      for (int i = 0; i < commands.length; i++) {
        dialog.addCommand(commands[i]);
      }
    }
    dialog.setListener(listener);

    dispatchEvent(dialog);
  }

  // The names DownloadManagerPanel uses for addObserver, removeObserver, restartTask; and
  // NavigationPage's for hasRunningTask.
  static void addListener(DownloadObserver observer) {
    addObserver(observer);
  }

  static void removeListener(DownloadObserver observer) {
    removeObserver(observer);
  }

  static void toggleTask(TaskInfo task) {
    restartTask(task);
  }

  static boolean hasActiveDownloads() {
    return hasRunningTask();
  }

  /**
   * Adds an observer only if it is not already in the list, under the list's own monitor.
   * getObservers hands out this same list.
   */
  public static void addObserver(DownloadObserver observer) {
    synchronized (observers) {
      if (!observers.contains(observer))
        observers.add(observer);
    }
  }

  public static void removeObserver(DownloadObserver observer) {
    synchronized (observers) {
      observers.remove(observer);
    }
  }

  /**
   * Performs the single action stored in actionType and payload. Any Throwable is swallowed, and
   * in that case actionType and payload are left set.
   */
  public final void run() {
    try {
      if (actionType == 1) { // 重新下载任务
        TaskInfo task1 = currentTask;
        if (task1 != null) {
          // These values are saved so they can be restored if updating the record fails.
          long savedElapsed = task1.elapsed, savedStartTime = task1.startTime;
          int savedState = task1.state;
          // A finished task loses its completed file, then is reset to waiting, saved, and moved
          // back into activeTasks.
          if (task1.state == 5) {
            boolean deleteSuc = deleteTaskFile(task1);
            if (deleteSuc) {
              task1.elapsed = 0;
              task1.startTime = 0;
              task1.label = "";
              task1.info = "";
              task1.state = 1;
              // The lists change only after the record update succeeds. On failure the task goes
              // back to state 5 with its old times.
              if (RecordStoreOps.updateRecord(task1)) {
                synchronized (listLock) {
                  finishedTasks.remove(task1);
                  activeTasks.add(task1);
                }
                synchronized (wakeLock) {
                  wakeLock.notifyAll();
                }
                postAction(ACTION_SYNC);
                postAction(ACTION_SYNC_FINISHED);
              } else {
                task1.state = 5;
                task1.startTime = savedStartTime;
                task1.elapsed = savedElapsed;
                reportFailure(lastErrorCode, "重新开始任务");
              }
            }
          } else {
            // The task is paused and its worker cancelled before its file is deleted, so the
            // scheduler does not restart it partway.
            task1.setState(3); //先暂停，避免管理线程的影响
            if (task1.worker != null && task1.worker.isAlive()) {
              task1.worker.cancel();
            }
            boolean deleteSuc = deleteTaskFile(task1);
            if (deleteSuc) { //delete that file ...
              task1.elapsed = 0;
              task1.startTime = 0;
              task1.label = "";
              task1.info = "";
              task1.state = 1;
              if (RecordStoreOps.updateRecord(task1)) {
                postTaskAction(ACTION_SYNC, task1);
              } else {
                // A task that was downloading stays waiting (1) rather than returning to 2,
                // because its worker was cancelled above.
                if (savedState != 2) {
                  task1.state = savedState; //重新恢复原来的状态
                }
                task1.startTime = savedStartTime;
                task1.elapsed = savedElapsed;
                reportFailure(lastErrorCode, "重新开始任务");
              }
              // The scheduler is woken whenever the file was deleted, whether or not the record
              // update succeeded.
              synchronized (wakeLock) {
                wakeLock.notifyAll();
              }
            }
          }
        }
      } else if (actionType == 2) { // 打开URL
        openUrl((String) payload);
      } else if (actionType == 3) { // 删除记录或者同时删除对应需下载文件
        // The given screen is shown first, and the deletion then continues on this thread.
        Viewable old = (Viewable) ((Object[]) payload)[1];
        dispatchEvent(old);
        TaskInfo task1 = currentTask;
        boolean ifDeleteFile = ((Boolean) ((Object[]) payload)[0]).booleanValue();
        if (task1 != null) {
          if (RecordStoreOps.deleteRecord(task1)) {
            if (task1.state == 5) {
              synchronized (listLock) {
                finishedTasks.remove(task1);
              }
              postAction(ACTION_SYNC_FINISHED);
            } else {
              // After this setState(3), the file check below sees state 3 for an active task, so
              // it deletes the ".tmp" file. Only a finished task keeps state 5 and loses its final
              // file.
              task1.setState(3);
              synchronized (listLock) {
                activeTasks.remove(task1);
              }
              postAction(ACTION_SYNC);
            }
            boolean fileDeleted = true;
            if (ifDeleteFile) {
              if (task1.state == 5) {
                fileDeleted = deleteFile(task1.path + task1.title);
              } else {
                if (task1.worker != null && task1.worker.isAlive())
                  task1.worker.cancel();
                fileDeleted = deleteFile(task1.path + task1.title + ".tmp");
              }
            }
            if (!fileDeleted) {
              String errInfo = errorMessage(lastErrorCode);
              showMessage("由于" + errInfo + "的原因，文件未能删除成功，但任务已经成功删除!");
            }
          } else {
            reportFailure(lastErrorCode, "删除任务");
          }
        }
      } else if (actionType == 4) { // 删除多个记录
        Object[] payloadArr = (Object[]) payload;
        Viewable old = (Viewable) payloadArr[3];
        dispatchEvent(old);
        deleteTasks(((Byte) payloadArr[0]).byteValue(), (ItemList2) payloadArr[1], ((Boolean) payloadArr[2]).booleanValue());
      } else if (actionType == 5) {
        String url = (String) payload;
        String title = "";
        int beginIndex = url.lastIndexOf('/') + 1, endIndex = url.lastIndexOf('?');
        if (beginIndex > 0 && beginIndex < url.length()) {
          if (endIndex == -1) {
            title = url.substring(beginIndex);
          } else if (endIndex > beginIndex) {
            title = url.substring(beginIndex, endIndex);
          }
        }
        // Statistics are sent before the URL is opened, and any failure in sending them is
        // ignored.
        sendDownloadStats(url, title, "", 0);
        openUrl((String) payload);
      } else if (actionType == 6) { //记录下载的信息
        TaskInfo ti = (TaskInfo) payload;
        sendDownloadStats(ti.url, ti.title, ti.path, ti.bytesLoaded);
      }
      actionType = 0;
      payload = null;
    } catch (Throwable t) {
    }
  }

  private static void openUrl(String url) {
    try {
      GameMidlet.instance.platformRequest(url);
    } catch (Exception e) {
    }
  }

  /**
   * Deletes a task's completed file. If deleting a .jad or .jar file is refused with "access
   * denied", the task is instead given a free name such as "a(1).jar", that name is saved, and
   * true is returned, so the download goes to the new name.
   */
  private static boolean deleteTaskFile(TaskInfo task) {
    FileConnection fc = null;
    try {
      fc = (FileConnection) Connector.open("file://" + task.path + task.title, Connector.READ_WRITE);
      if (Utils.exists(fc))
        fc.delete();
    } catch (IOException ioe) {
      String error = ioe.getMessage();
      showMessage("异常发生，操作未能完成: " + error + "");
      return false;
    } catch (SecurityException se) {
      String msg = Utils.nullToEmpty(se.getMessage()).toLowerCase();
      if (isInstallPackage(task.title) && msg.indexOf("access denied") != -1) {
        String aliasTitle;
        if ((aliasTitle = uniqueFileName(task.path, task.title, 1)) != null) {
          task.title = aliasTitle;
          RecordStoreOps.updateRecord(task);
          return true;
        } else {
          showMessage("下载文件需要访问网络或者文件，请求窗口弹出时，请尽可能选择允许");
          return false;
        }
      }
      showMessage("下载文件需要访问网络或者文件，请求窗口弹出时，请尽可能选择允许");
      return false;
    } finally {
      Utils.closeQuietly(fc);
    }
    return true;
  }

  /**
   * Every screen change made here goes through this one class-wide lock. Display2 screens go to
   * GoMenuScreen, and everything else, including null, goes to the GameScreen dispatcher.
   */
  synchronized static void dispatchEvent(Viewable viewable) { // 本类的所有界面改变都要经过这里
    if (viewable instanceof Display2) {
      GoMenuScreen.setCurrent((Navigator)viewable);
    } else {
      dispatcher.setCurrent(viewable);
    }
  }


  /**
   * Probes names until one does not exist. A trailing "(n)" before the extension is removed and
   * counting restarts from n+1: "a(2).jar" gives prefix "a", and the first name tried is
   * "a(3).jar". A name without a dot is never stripped this way.
   */
  private static String uniqueFileName(String path, String originFileName, int startIndex) {
    // 获取一个唯一的文件名
    int extIndex;
    String prefix;
    String ext;
    if ((extIndex = originFileName.lastIndexOf('.')) == -1) {
      prefix = originFileName;
      ext = "";
    } else {
      prefix = originFileName.substring(0, extIndex);
      int left, right;
      if (prefix.endsWith(")")
          && (left = prefix.lastIndexOf('(')) >= 0 && left < extIndex - 2) {
        try {
          startIndex = Integer.parseInt(prefix.substring(left + 1, extIndex - 1)) + 1;
        } catch (Exception e) {
        }
        prefix = prefix.substring(0, left);
      }
      ext = originFileName.substring(extIndex);
    }

    path = "file://" + path;
    originFileName = null;
    FileConnection fc = null;
    while (true) {
      originFileName = startIndex > 0 ? prefix + '(' + startIndex + ')' + ext : prefix + ext;
      try {
        // An existing name moves the counter on, and the connection is closed before the next
        // probe.
        if (Utils.exists(fc = (FileConnection) Connector.open(path + originFileName, Connector.READ_WRITE))) {
          ++startIndex;
          Utils.closeQuietly(fc);
          fc = null;
          continue; // 循环，直到找到一个唯一名字为止
        } else {
          return originFileName; //终结条件1,返回文件名
        }
      } catch (SecurityException se) {
        String msg = Utils.nullToEmpty(se.getMessage()).toLowerCase();
        if (isInstallPackage(originFileName) && msg.indexOf("access denied") != -1) {
          ++startIndex;
          Utils.closeQuietly(fc);
          fc = null;
        } else {
          return null;//终结条件2，返回null
        }
      } catch (IOException e) {
        return null; //终结条件3，返回null
      } finally {
        Utils.closeQuietly(fc);
      }
    }
  }

  /**
   * The check is case-sensitive, so ".JAR" does not count.
   */
  public static boolean isInstallPackage(String name) {
    boolean isPackage = false;
    if (name != null
        && (name.endsWith(".jad") || name.endsWith(".jar"))) {
      isPackage = true;
    }
    return isPackage;
  }

  /**
   * Confirming starts the shared instance on a new thread to redownload the task. The listener
   * screen is shown, then a detail screen for the task opened from it. Cancelling drops the
   * pending task and returns to the listener.
   */
  public final void onAction(Command2 cmd, Viewable viewable) {
    if (cmd == confirmRedownloadCommand) {
      if (currentTask != null) {
        TaskInfo ti = currentTask;
        instance.actionType = 1;
        instance.currentTask = ti;
        new Thread(instance).start();
      }

      dispatchEvent(listener);

      TaskDetailScreen tds = new TaskDetailScreen(currentTask, Utils.styles[215]);
      tds.taskToken = listener;
      tds.populateDetails();

      dispatchEvent(tds);
    } else if (cmd == cancelCommand) {
      currentTask = null;
      dispatchEvent(listener);
    }
  }

  static void resetErrorCode() {
    lastErrorCode = 0;
  }

  /**
   * Code 0 and unknown codes give an empty string.
   */
  private static String errorMessage(int code) {
    String error = "";
    if (code == 1) {
      error = "存储空间已满";
    } else if (code == 2) {
      error = "存储异常";
    } else if (code == 3) {
      error = "IO异常";
    } else if (code == 4) {
      error = "安全异常(未授权的操作)";
    }
    return error;
  }

  /**
   * For example, code 2 with "删除任务" shows "存储异常,删除任务 失败!".
   */
  private static void reportFailure(int code, String operation) {
    showMessage(errorMessage(code) + "," + "" + operation + " 失败"+ "!");
  }
  
  /**
   * Only stores the action on the shared instance, which takes effect when that instance's run()
   * is next called.
   */
  public static void queueUrlDownload(Object payload) {
    DownloadManager.instance.actionType = 5; // 打开URL类型
    DownloadManager.instance.payload = payload;
  }

  public static DownloadManager getInstance() {
    return instance;
  }

  /**
   * Only state 2 counts, so waiting tasks do not make this true.
   */
  public static boolean hasRunningTask() {
    synchronized (listLock) {
      int len;
      if ((len = activeTasks.size) > 0) {
        for (int i = 0; i < len; i++) {
          if (((TaskInfo) activeTasks.get(i)).state == 2) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Entries of length 1 act on a whole list and entries of length 2 act on one task. A repeated
   * action replaces the queued entry where it stands instead of adding a new one, and a notify is
   * sent only when this add makes the queue non-empty.
   */
  static void postAction(byte action) {
    synchronized (actionQueue) {
      Object[] item;
      for (int j = 0, len = actionQueue.size; j < len; j++) {
        if ((item = (Object[]) actionQueue.get(j)).length == 1 && action == ((Byte) item[0]).byteValue()) {
          actionQueue.set(j, new Object[] { new Byte(action) }); // 替换掉相同action的操作！
          return;
        }
      }
      actionQueue.add(new Object[] { new Byte(action) });
      if (actionQueue.size == 1) {
        actionQueue.notify(); // 多个唤醒，压入第一个的时候唤醒
      }
    }
  }

  /**
   * An entry matches only for the same action on the same task object, so the same action for
   * different tasks queues separately.
   */
  static void postTaskAction(byte action, TaskInfo task) {
    synchronized (actionQueue) {
      Object[] item;
      for (int j = 0, len = actionQueue.size; j < len; j++) {
        if ((item = (Object[]) actionQueue.get(j)).length == 2 && action == ((Byte) item[0]).byteValue() && task == item[1]) {
          actionQueue.set(j, new Object[] { new Byte(action), task });
          return;
        }
      }
      actionQueue.add(new Object[] { new Byte(action), task });
      if (actionQueue.size == 1) {
        actionQueue.notify();
      }
    }
  }

  /**
   * Action 1 syncs the active list and action 2 syncs the finished list.
   */
  private static final byte ACTION_SYNC = 1;
  private static final byte ACTION_SYNC_FINISHED = 2;
  static ItemList2 actionQueue = new ItemList2();
  private static EventPump workerThread = null;

  /**
   * The pump is signalled through its running flag and then woken with a notify on actionQueue.
   */
  private static void stopWorker() {
    if (workerThread != null) {
      workerThread.running = false;
      synchronized (actionQueue) {
        actionQueue.notify();
      }
      workerThread = null;
    }
  }

  static ItemList2 getObservers() {
    return observers;
  }

  static int maxRetries = 3;
  /**
   * Holds 0 for no error, 1 for storage full, 2 for a store error, 3 for an IO error and 4 for a
   * security error. Every thread shares it, so it must be read right after the call that failed.
   */
  static int lastErrorCode = 0;

  // 用户设置里使用的名字
  static String getSystemDirectory(String path) {
    String defPath = null;
    if ("图片".equals(path)) {
      defPath = System.getProperty("fileconn.dir.photos");
    } else if ("视频".equals(path)) {
      defPath = System.getProperty("fileconn.dir.videos");
    } else if ("音乐".equals(path)) {
      defPath = System.getProperty("fileconn.dir.music");
    }
    return defPath;
  }

  /**
   * The browser starts at the root when max is 0 or start is the placeholder prompt. An unlimited
   * max (Integer.MAX_VALUE) becomes depth 0.
   */
  public static void showDirectoryPicker(int max, String start, Display2 saveImageForm) { // 这是一个单选界面
    FileBrowserScreen browser = new FileBrowserScreen(Utils.styles[187]);
    browser.currentTarget = saveImageForm;
    if ("请选择下载目录".equals(start) || max == 0) {
      browser.currentPath = "/"; // 从根目录开始
    } else {
      browser.currentPath = start;
    }
    if (max == Integer.MAX_VALUE) {
      browser.depth = 0;
    } else {
      browser.depth = max;
    }
    browser.navigating = false;
    browser.titleVisible = false;
    browser.startLoading();
  }

  /**
   * POSTs one "KEY:value" line per field, each ending in CRLF. The body is encoded with the
   * default charset, and the response code is read to complete the request. Any failure is
   * ignored.
   */
  private static void sendDownloadStats(String url, String title, String path, long length) {
    UrlBuilder urlBuilder = new UrlBuilder(ResourceLoader.baseUrl + "m", (byte) 0);
    urlBuilder.addParam("uid", Utils.getCid());
    urlBuilder.addParam("option", "file_download");
    urlBuilder.addParam("app_version", Utils.getAppVersion());
    HttpConnection conn = null;
    DataOutputStream out = null;
    try {
      conn = Utils.openConnection(urlBuilder.toString());
      conn.setRequestMethod(HttpConnection.POST);
      StringBuffer sb = new StringBuffer();
      sb.append("DATE:").append(Utils.getDateString()).append("\r\n");
      sb.append("URL:").append(url).append("\r\n");
      sb.append("DOCUMENT_NAME:").append(title).append("\r\n");
      sb.append("DNLOAD_LOCATION:").append(path).append("\r\n");
      sb.append("DNLOAD_SIZE:").append(length).append("\r\n");

      out = conn.openDataOutputStream();
      out.write(sb.toString().getBytes());
      conn.getResponseCode();
    } catch (Exception e) {
    } finally {
      Utils.closeQuietly(out);
      Utils.closeConnection(conn);
    }
  }

  
}
