/**
 * Background thread that animates a loading progress indicator during
 * HTTP connection establishment.
 *
 * Attached to a {@link LoadTask} and writes progress updates
 * directly into the associated {@link FileSizeItem} text item via
 * {@link FileSizeItem#refreshText(int)}.
 *
 * Updates every 500ms:
 * - Incrementally advances {@link #progress} up to 40% of capacity,
 *   stopping there, while {@link #progressing} is true.
 * - When {@link #dotAnimating} is true, cycles through
 *   ".", "..", "..." on the text item title.
 * - Repaints the owner's view only when {@link #paused} is false.
 *
 * Once {@link #running} is false (connection finished), the thread
 * checks {@link #restartPending} to decide whether to restart.
 */
public final class ConnectProgressThread extends Thread {

    /** LoadTask attached to this thread. */
    LoadTask owner;

    /** Whether the thread loop is active. */
    boolean running;

    /** Whether the progress percentage is still advancing. */
    boolean progressing;

    /** Whether the dot animation is active. */
    private boolean dotAnimating;

    /** Current progress value, initialized from the load task. */
    int progress;

    private byte tick;

    private byte dotCount;

    /** Whether repaints are paused. */
    boolean paused = false;

    /** Whether the thread should restart after its run loop exits. */
    boolean restartPending = false;

    boolean waitWhenIdle = false;

    /** Object used for wait/notify during idle periods. */
    public Object lock = new Object();

    public ConnectProgressThread(LoadTask task) {
        attach(task);
    }

    /**
     * Attaches this thread to a new LoadTask.  Resets
     * all progress state and begins a fresh animation cycle.
     */
    final void attach(LoadTask task) {
        running = true;
        progressing = true;
        dotAnimating = true;
        // Starts from the task's own progress so the animation continues instead of jumping back.
        progress = task.progress;
        tick = 0;
        dotCount = 0;
        owner = task;
    }

    /**
     * Sets the displayed progress value.
     *
     * When the new value exceeds the current progress, updates the text
     * item and stops the incremental animation; otherwise stores the value
     * in the text item's totalSize.
     *
     * @param percent progress value
     */
    final void setProgress(int percent) {
        FileSizeItem item = owner.getTextItem();
        if (item != null) {
            // A value above the animated one takes over, and the animated advance stops for good.
            if (percent > progress) {
                item.useTotal = false;
                item.refreshText(percent);
                progressing = false;
            } else {
                int resetPercent = percent;
                item.totalSize = percent;
            }
        }
    }

    public final void run() {
        while (true) {
            try {
                while (running) {

                    // Wait 500ms between updates
                    synchronized (this) {
                        Display2.pendingRepaint |= 0x44;
                        try {
                            // This is a timed wait on this object, so a notify on the thread cuts
                            // the pause short.
                            wait(500L);
                        } catch (Exception e) {
                        }
                    }

                    if (!running) break;

                    FileSizeItem item = owner.getTextItem();
                    if (item == null) break;

                    // Advance progress incrementally (stop at 40% of capacity)
                    if (progressing) {
                        progress++;
                        // Example: a capacity of 250 gives a limit of 100, so the animated value
                        // never passes 40 percent of capacity.
                        int limit = (owner.getCapacity() << 2) / 10;
                        if (progress <= limit) {
                            item.refreshText(progress);
                        } else {
                            progressing = false;
                        }
                    }

                    // Cycle the dot animation on the text item title
                    if (dotAnimating) {
                        tick++;
                        // The title changes every second tick, about once a second. One to three
                        // dots are appended, then the title is trimmed back from its first '.'.
                        if (tick % 2 == 0) {
                            String oldTitle = item.title;
                            if (oldTitle != null) {
                                String newTitle = oldTitle;
                                if (dotCount == 3) {
                                    int dotPos = oldTitle.indexOf('.');
                                    if (dotPos != -1) {
                                        newTitle = oldTitle.substring(0, dotPos);
                                    }
                                    dotCount = 0;
                                } else {
                                    newTitle = new StringBuffer()
                                        .append(oldTitle).append('.').toString();
                                    dotCount++;
                                }
                                // Only update if the title hasn't changed
                                // since we last read it
                                if (oldTitle.equals(item.title)) {
                                    item.setTitle(newTitle);
                                }
                                tick = 0;
                            }
                        }
                    }

                    // Refresh the active display
                    if (tick == 0 && !paused) {
                        // tick is 0 right after a title change, so repaints follow the dot
                        // animation. The secondary view is preferred over the primary.
                        if (owner.secondary != null) {
                            owner.secondary.onProgress();
                        } else if (owner.primary != null) {
                            owner.primary.onProgress();
                        }
                    }
                }
            } catch (Throwable t) {
            }

            // Check if a restart was requested
            if (!restartPending) break;
            // A Throwable ends the loop the same way running=false does, and only restartPending
            // keeps the thread alive.
            restartPending = false;
            running = true;
            owner.setText("\u8fde\u63a5\u4e2d");
            // With waitWhenIdle set, the restart blocks until lock is notified.
            if (waitWhenIdle) {
                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
