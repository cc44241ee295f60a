/**
 * Tracks one load job through a state machine, linking a primary listener, a display, an optional
 * secondary listener, a progress text item and a background progress thread. Every started task
 * sits in a static registry; start replaces an earlier task with the same integer key, or the same
 * display and primary, taking over its thread and possibly its connection. complete, cancel and
 * abort then move the state on, and release unlinks everything and stops the thread.
 */
public final class LoadTask {
  AppListener primary;
  AppListener secondary;
  public Content display;
  private TaskParams params;
  private ConnectProgressThread worker;
  private FileSizeItem textItem;

  /**
   * 0 after construction, 1 after start, 2 after complete, 3 after cancel, 4 after abort; only 1
   * and 2 count as active.
   */
  private byte state;
  private int capacity;
  int progress;

  /**
   * Shared list of live tasks; every read or change of it synchronizes on the list itself.
   */
  private static ItemList2 registry = new ItemList2();

  /**
   * Returns the first registered task whose key is an Integer equal to the id, or null; tasks
   * without params are skipped.
   */
  public static LoadTask findById(int paramInt)
  {
    synchronized (registry) {
      int i = registry.size;
      LoadTask localLoadTask;
      for (int j = 0; j < i; j++) {
        localLoadTask = (LoadTask)registry.elementAt(j);
        if (localLoadTask.params != null) {
          Object localObject = localLoadTask.params.key;
          if (((localObject instanceof Integer)) && (paramInt == ((Integer)localObject).intValue()))
            return localLoadTask;
        }
      }
    }

    return (LoadTask) null;
  }

  public static boolean removeById(int paramInt) {
    boolean bool = false;
    synchronized (registry)
    {
      // Walks from the end so removing an entry does not shift entries still to be visited.
      for (int i = registry.size - 1; i >= 0; i--) {
        LoadTask localLoadTask = (LoadTask)registry.elementAt(i);
        if (localLoadTask.params != null) {
          Object localObject = localLoadTask.params.key;
          if (((localObject instanceof Integer)) && (paramInt == ((Integer)localObject).intValue())) {
            registry.removeElementAt(i);
            localLoadTask.cancel();
            bool = true;
          }
          else if (((localObject instanceof Integer)) && (paramInt < ((Integer)localObject).intValue()))
          {
            // Higher keys shift down by one so keys stay dense like list positions: removing 2
            // from keys 1, 2, 3 leaves 1 and 2.
            int j = ((Integer)localObject).intValue() - 1;
            localLoadTask.params.key = new Integer(j);
          }
        }
      }
    }
    return bool;
  }

  /**
   * Each listener gets this task through setTask; secondary may be null, primary and display may
   * not.
   */
  public LoadTask(AppListener paramAppListener1, Content paramContent, AppListener paramAppListener2, TaskParams paramTaskParams)
  {
    this.primary = paramAppListener1;
    this.primary.setTask(this);
    this.display = paramContent;
    this.display.setTask(this);
    this.secondary = paramAppListener2;
    if (this.secondary != null) this.secondary.setTask(this);
    this.params = paramTaskParams;
    this.state = 0;
    this.capacity = 100;
    this.progress = 0;
    this.textItem = new FileSizeItem("", this.capacity, this.progress, Utils.styles[210]);
    FileSizeItem localFileSizeItem = this.textItem;
    localFileSizeItem.useTotal = true;
    localFileSizeItem.totalSize = 0;
    localFileSizeItem.maxSize = 0;
  }

  public final FileSizeItem getTextItem() {
    return this.textItem;
  }

  /**
   * Returns the predecessor's connection when it agrees to retry, otherwise null.
   */
  public final PageLoader2 start() {
    Object localObject1 = null;
    synchronized (this) {
      Object localObject2 = null;
      synchronized (registry)
      {
        LoadTask localLoadTask;
        if (this.params != null) {
          // With params, the key must be an Integer, and the predecessor is the task registered
          // under it.
          localLoadTask = findById(((Integer)this.params.key).intValue());
          localObject2 = localLoadTask;
          if (localLoadTask != null)
            registry.removeElement(localLoadTask);
        }
        else {
          // Without params, every entry sharing this display and primary is dropped; as the walk
          // runs backwards, the lowest-indexed match ends up as predecessor.
          for (int i = registry.size - 1; i >= 0; i--) {
            localLoadTask = (LoadTask)registry.elementAt(i);
            if ((localLoadTask.display == this.display) && (localLoadTask.primary == this.primary)) {
              localObject2 = localLoadTask;
              registry.removeElementAt(i);
            }
          }
        }
        registry.addElement(this);
      }

      if (localObject2 != null) {
        // take over the worker thread of the task being replaced
        this.worker = ((ConnectProgressThread)((LoadTask)localObject2).worker);
        // waitWhenIdle stays true only while attach runs; notifyAll on the thread's lock then
        // wakes anything waiting on it.
        this.worker.waitWhenIdle = true;
        this.worker.restartPending = true;
        this.worker.running = false;
        this.worker.attach(this);
        this.worker.waitWhenIdle = false;
        synchronized (this.worker.lock) {
          this.worker.lock.notifyAll();
        }
      }
      else {
        // Any thread this task already had is stopped before a new one starts at priority 1, the
        // lowest Java thread priority.
        stopWorker();
        this.worker = new ConnectProgressThread(this);
        this.worker.setPriority(1);
        this.worker.start();
      }

      Display2.pendingRepaint |= 68;
      // Counted once per start; cancel and abort each take one off, complete does not.
      Display2.activeTasks += 1;

      if (localObject2 != null) {
        if ((((LoadTask)localObject2).display instanceof BrowserPage2)) {
          BrowserPage2 localBrowserPage = (BrowserPage2)((LoadTask)localObject2).display;
          if ((localBrowserPage.connection != null) && (localBrowserPage.connection.requestRetry()))
          {
            localObject1 = localBrowserPage.connection;
          }
        }
        // The predecessor's listeners get cancelLoad and its references are cleared, but its state
        // is not changed.
        if (((LoadTask)localObject2).display != null) ((LoadTask)localObject2).display.cancelLoad();
        if (((LoadTask)localObject2).secondary != null) ((LoadTask)localObject2).secondary.cancelLoad();
        if (((LoadTask)localObject2).primary != null) ((LoadTask)localObject2).primary.cancelLoad();
        ((LoadTask)localObject2).display = null;
        ((LoadTask)localObject2).secondary = null;
        ((LoadTask)localObject2).primary = null;
        ((LoadTask)localObject2).textItem = null;
      }

      // Only one listener hears of the start: secondary when present, else primary.
      if (this.secondary != null) this.secondary.onStart();
      else if (this.primary != null) this.primary.onStart();

      this.state = 1;
      return (PageLoader2) localObject1;
    }
  }

  /**
   * Runs once, from state 1 only; with a secondary listener it passes key, primary, request URL
   * and the secondary's content to Utils.completeTask, then detaches the secondary.
   */
  public final void complete() {
    synchronized (this) {
      if (this.state != 1) return;
      this.state = 2;

      if (this.secondary != null) {
        String str = "";
        if ((this.display instanceof BrowserPage2)) {
          str = ((BrowserPage2)this.display).requestUrl;
        }
        // The worker is paused around the hand-off, which runs under the main screen's lock.
        this.worker.paused = true;
        synchronized (Utils.mainScreen.getLock()) {
          Utils.completeTask(((Integer)this.params.key).intValue(), (Display2)this.primary, str, ((Display2)this.secondary).getContent());
        }
        this.worker.paused = false;
        if (this.secondary != null) {
          this.secondary.setTask(null);
          this.secondary = null;
        }
      }
    }
  }

  /**
   * Allowed only from states 1 and 2, so a repeated cancel, or an abort after it, does nothing.
   */
  public final void cancel() {
    synchronized (this) {
      if ((this.state != 1) && (this.state != 2)) return;
      this.state = 3;
      resetDisplay(Utils.mainScreen.getCurrentIndex());
      Display2.pendingRepaint |= 68;
      Display2.activeTasks -= 1;
      if (this.display != null) this.display.cancelLoad();
      if (this.secondary != null) this.secondary.cancelLoad();
      if (this.primary != null) this.primary.cancelLoad();
      release();
    }
  }

  public final void abort() {
    synchronized (this)
    {
      if ((this.state != 1) && (this.state != 2)) return;
      this.state = 4;
      int i;
      // Unlike cancel, resets only the item at the primary's own position, and skips the reset
      // when primary is not on the main screen.
      if ((i = Utils.mainScreen.indexOf((Display2)this.primary)) != -1) {
        resetDisplay(i);
      }

      Display2.pendingRepaint |= 68;
      Display2.activeTasks -= 1;
      if (this.display != null) this.display.abortLoad();
      if (this.secondary != null) this.secondary.abortLoad();
      if (this.primary != null) this.primary.abortLoad();
      release();
    }
  }

  /**
   * Works in any state and on repeat calls; it unregisters the task, detaches the listeners and
   * stops the thread, but leaves state untouched.
   */
  public final void release() {
    synchronized (this)
    {
      synchronized (registry) {
        if (registry.contains(this))
        {
          registry.removeElement(this);
        }
      }
      if (this.display != null)
      {
        this.display.setTask(null);
        this.display = null;
      }

      if (this.primary != null)
      {
        this.primary.setTask(null);
        this.primary = null;
      }

      if (this.secondary != null)
      {
        this.secondary.setTask(null);
        this.secondary = null;
      }

      this.params = null;
      this.textItem = null;
      stopWorker();
    }
  }

  /**
   * Clears running and notifies the thread object if it is alive, waking a wait on it; the
   * reference is dropped either way.
   */
  private void stopWorker()
  {
    if (this.worker != null) {
      ConnectProgressThread localConnectProgressThread = (ConnectProgressThread)this.worker;
      localConnectProgressThread.running = false;
      if (localConnectProgressThread.isAlive()) {
        synchronized (localConnectProgressThread) {
          localConnectProgressThread.notify();
        }
      }
      this.worker = null;
    }
  }

  public final void setText(String paramString) {
    if (this.textItem != null)
      this.textItem.setTitle(paramString);
  }

  /**
   * Ignored without a worker or for a capacity of zero or less, so capacity never drops below 1.
   */
  public final void setCapacity(int paramInt)
  {
    if ((this.worker == null) || (paramInt <= 0)) { return; }
    int i = this.capacity;
    this.capacity = paramInt;

    this.textItem.setCapacity(paramInt);
    this.textItem.maxSize = paramInt;

    // rescale the current progress to the new capacity
    ConnectProgressThread localConnectProgressThread = (ConnectProgressThread)this.worker;
    if ((localConnectProgressThread.progressing) && (localConnectProgressThread.progress > 0)) {
      // Integer rescale from old capacity 100 to 400: progress 50 becomes 400 * 50 / 100 = 200;
      // multiplying first keeps precision.
      localConnectProgressThread.progress = (localConnectProgressThread.owner.capacity * localConnectProgressThread.progress / i);
    }

    FileSizeItem localFileSizeItem = (FileSizeItem)localConnectProgressThread.owner.textItem;
    if (localFileSizeItem != null) {
      localFileSizeItem.refreshText(localConnectProgressThread.owner.capacity * localFileSizeItem.getValue() / i);
    }

    if (this.secondary != null)
    {
      this.secondary.onProgress();
    }
    else this.primary.onProgress();
  }

  public final int getCapacity()
  {
    return this.capacity;
  }

  public final void setProgress(int paramInt)
  {
    // The message is cleared before the checks, even when the value is then ignored.
    setMessage(null);
    // Values at or above capacity are dropped, keeping progress below it; lower values may move
    // progress backwards.
    if ((this.worker == null) || (paramInt >= this.capacity)) return;
    this.progress = paramInt;
    ((ConnectProgressThread)this.worker).setProgress(paramInt);
    if (this.primary != null) this.primary.onProgress();
  }

  public final void advance(int paramInt) {
    advanceWithMessage(paramInt, null);
  }

  private void setMessage(String paramString) {
    FileSizeItem localFileSizeItem = (FileSizeItem)this.textItem;
    if (localFileSizeItem != null) localFileSizeItem.unit = paramString;
  }

  public final void advanceWithMessage(int paramInt, String paramString) {
    setMessage(paramString);
    // A step that would reach capacity is dropped whole: with capacity 100 and progress 95, a step
    // of 5 leaves 95.
    if ((this.worker == null) || (paramInt <= 0) || (this.progress + paramInt >= this.capacity)) return;
    this.progress += paramInt;
    ((ConnectProgressThread)this.worker).setProgress(this.progress);
    if (this.primary != null)
      this.primary.onProgress();
  }

  public final void attach()
  {
    ((ConnectProgressThread)this.worker).attach(this);
  }

  public final boolean isActive()
  {
    return (this.state == 1) || (this.state == 2);
  }

  public final byte getState()
  {
    return this.state;
  }

  /**
   * true zeroes maxSize and sets showMax; false only clears showMax and leaves maxSize as it was.
   */
  public final void setIndeterminate(boolean paramBoolean) {
    if (this.textItem != null) {
      if (paramBoolean) ((FileSizeItem)this.textItem).maxSize = 0;
      ((FileSizeItem)this.textItem).showMax = paramBoolean;
    }
  }

  /**
   * Needs a valid index once the main screen's list is non-empty; a TextBlock or ImageField there
   * gets uploadVisible cleared and is invalidated for redraw.
   */
  private static void resetDisplay(int paramInt)
  {
    ItemList localItemList = Utils.mainScreen.getItemList();
    if (localItemList.size() > 0) {
      Component localComponent = localItemList.getItem(paramInt);
      if ((localComponent instanceof TextBlock)) {
        ((TextBlock)localComponent).uploadVisible = false;
        ((TextBlock)localComponent).invalidate();
      }
      if ((localComponent instanceof ImageField)) {
        ((ImageField)localComponent).uploadVisible = false;
        ((ImageField)localComponent).invalidate();
      }
    }
  }
}
