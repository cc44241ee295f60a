/**
 * The background part of the start (startup step 35, run unless Utils reports it done): loads the
 * built-in site icons and the image cache index in a low-priority thread, so the start page and
 * the lists get their icons without holding up the start.
 */
public final class StartupTask implements Runnable {

    public StartupTask() {
    }

    /** Starts the work in its own thread and returns. */
    public final void execute() {
        Thread t = new Thread(this);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public final void run() {
        try {
            ImageCache.loadBuiltinIcons();
            if (!ImageCache.isOpened()) {
                ImageCache.loadIndex();
            }
        } catch (Throwable t) {
        }
    }
}
