/**
 * Hook that TaskInfo.setState calls when a task stops downloading (paused after downloading,
 * finished, or failed). It wakes the scheduler so that the next waiting task can start.
 */
final class DownloadStatus {
    private DownloadStatus() {
    }

    static void refresh() {
        synchronized (DownloadManager.wakeLock) {
            DownloadScheduler scheduler = DownloadManager.scheduler;
            if (scheduler != null) {
                scheduler.wakeRequested = true;
            }
            DownloadManager.wakeLock.notifyAll();
        }
    }
}
