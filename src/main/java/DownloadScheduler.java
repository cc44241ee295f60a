/**
 * The download manager's scheduler thread. Whenever it is woken on DownloadManager.wakeLock (a
 * task was added, set waiting or restarted, or a download stopped: see DownloadStatus), it sorts
 * the active tasks (downloading first, then waiting) and starts waiting tasks, in that order,
 * while fewer than DownloadManager.maxRetries downloads run at once. Starting a task is
 * setState(2), which gives it a DownloadThread. DownloadManager.stop clears running and wakes it
 * to end it.
 */
final class DownloadScheduler extends Thread {
    /**
     * Longest wait between two passes, in ms, so that a wake-up that came while a pass ran is
     * not lost for long.
     */
    private static final long MAX_WAIT = 2000L;

    volatile boolean running = true;

    // Set by DownloadStatus.refresh under wakeLock; a pass follows at once.
    boolean wakeRequested;

    public final void run() {
        while (running) {
            if (schedule()) {
                DownloadManager.postAction((byte) 1);
            }
            synchronized (DownloadManager.wakeLock) {
                if (!running) {
                    break;
                }
                if (!wakeRequested) {
                    try {
                        DownloadManager.wakeLock.wait(MAX_WAIT);
                    } catch (InterruptedException e) {
                    }
                }
                wakeRequested = false;
            }
        }
    }

    /**
     * One pass over the active tasks. Returns whether their order or any state changed.
     */
    private boolean schedule() {
        boolean changed;
        synchronized (DownloadManager.listLock) {
            ItemList2 tasks = DownloadManager.activeTasks;
            changed = DownloadManager.sortTasks(tasks);
            int downloading = 0;
            int count = tasks.size;
            for (int i = 0; i < count; i++) {
                if (((TaskInfo) tasks.get(i)).state == 2) {
                    downloading++;
                }
            }
            for (int i = 0; i < count && downloading < DownloadManager.maxRetries && running; i++) {
                TaskInfo task = (TaskInfo) tasks.get(i);
                if (task.state == 1) {
                    task.setState(2);
                    downloading++;
                    changed = true;
                }
            }
            if (changed) {
                DownloadManager.sortTasks(tasks);
            }
        }
        return changed;
    }
}
