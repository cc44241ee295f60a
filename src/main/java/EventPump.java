/**
 * The download manager's event thread. It takes the actions that DownloadManager.postAction and
 * postTaskAction put on DownloadManager.actionQueue, oldest first, and tells every registered
 * observer (DownloadManager.addObserver) about each:
 * - {action} is a list change: action 1 passes the active task list, action 2 the finished one;
 * - {action, task} is a change of one task: 1 error, 2 progress, 3 stopped (from DownloadThread),
 *   or 1 for a task the user paused or resumed.
 * It waits on actionQueue while the queue is empty; DownloadManager.stopWorker clears running and
 * wakes it to end it.
 */
final class EventPump extends Thread {
    volatile boolean running = true;

    public final void run() {
        ItemList2 queue = DownloadManager.actionQueue;
        while (running) {
            Object[] action = null;
            synchronized (queue) {
                while (running && queue.size == 0) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (!running) {
                    break;
                }
                action = (Object[]) queue.get(0);
                queue.remove(0);
            }
            dispatch(action);
        }
    }

    private static void dispatch(Object[] action) {
        if (action == null || action.length == 0) {
            return;
        }
        byte type = ((Byte) action[0]).byteValue();
        // The observers are copied first, so one that registers or leaves while being told does
        // not disturb the walk.
        Object[] observers;
        ItemList2 list = DownloadManager.getObservers();
        synchronized (list) {
            observers = new Object[list.size];
            for (int i = 0; i < observers.length; i++) {
                observers[i] = list.get(i);
            }
        }
        for (int i = 0; i < observers.length; i++) {
            DownloadObserver observer = (DownloadObserver) observers[i];
            try {
                if (action.length > 1) {
                    observer.onEvent(type, (TaskInfo) action[1]);
                } else if (type == 2) {
                    observer.onEvent(type, DownloadManager.finishedTasks);
                } else {
                    observer.onEvent(type, DownloadManager.activeTasks);
                }
            } catch (Throwable t) {
                // One failing observer must not stop the others or the pump.
            }
        }
    }
}
