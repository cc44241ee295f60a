/**
 * Goes on with the start after the user confirmed the start screen (a BrowserPage offering only
 * confirm and exit). GameMidlet stops stepping when it shows that screen (step 32); this thread
 * runs the remaining startup steps (33 on: StartupTask, the timers), shows the main frame and lets
 * the start screen go. While it runs the start screen shows its loading text.
 */
public final class StartupThread extends Thread {

    private BrowserPage page;
    private Viewable canvas;

    public StartupThread(BrowserPage page, Viewable canvas) {
        this.page = page;
        this.canvas = canvas;
    }

    public final void run() {
        try {
            GameMidlet midlet = GameMidlet.instance;
            if (midlet != null) {
                int step = 33;
                while (step < 100) {
                    step = midlet.step(step);
                }
            }
        } catch (Throwable t) {
        }
        Utils.directStart = true;
        try {
            FormNavigator.setCurrent(Utils.mainScreen);
        } catch (Throwable t) {
        }
        BrowserPage start = this.page;
        this.page = null;
        this.canvas = null;
        if (start != null) {
            try {
                start.release();
            } catch (Throwable t) {
            }
        }
    }
}
