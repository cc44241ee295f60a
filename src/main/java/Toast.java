/*
 * Shows a single message overlay held in one shared ImageField. showMessage stores the text, makes
 * the field visible, invalidates the page currently shown and starts a fresh DelayedRunner.
 * paintOverlay draws the field only while it is visible and attached to a screen, sizing it from
 * Display2's hints first.
 */
import javax.microedition.lcdui.Graphics;

public class Toast {

    public static Component display;
    private static boolean visible;
    private static DelayedRunner spinner;

    /**
     * Starts at 3000 and is restored to that value by resetHideDelay.
     */
    static int hideDelay;

    public static void resetHideDelay() {
        hideDelay = 3000;
    }

    static {
        visible = false;
        hideDelay = 3000;
        display = new ImageField(null, null, Utils.labels[231]);
    }

    private Toast() {
    }

    /**
     * Shows or hides the field, records the flag that paintOverlay checks, then invalidates the
     * current page.
     */
    public static void setVisible(final boolean show) {
        if (show) {
            display.show();
        } else {
            display.hide();
        }
        Toast.visible = show;
        refreshCurrent();
    }

    public static boolean isVisible() {
        return visible;
    }

    /**
     * Finds the page to invalidate, using the page inside a Utils wrapper; any other kind of
     * displayable is skipped.
     */
    private static void refreshCurrent() {
        Display2 wrapped;
        final Viewable current;
        if ((current = FormNavigator.getCurrent().getDisplayable()) instanceof Utils) {
            wrapped = ((Utils) current).wrappedPage;
        } else if (current instanceof Display2) {
            wrapped = (Display2) current;
        } else {
            wrapped = null;
        }
        if (wrapped != null) {
            wrapped.invalidate();
        }
    }

    /**
     * Any timer still running is marked cancelled under the Toast class lock before a new
     * DelayedRunner starts for this message.
     */
    public static synchronized void showMessage(final String message) {
        if (spinner != null && spinner.isAlive()) {
            final DelayedRunner running = spinner;
            synchronized (Toast.class) {
                running.cancelled = true;
            }
        }
        ((ImageField) display).setMessage(message);
        setVisible(true);
        refreshCurrent();
        (spinner = new DelayedRunner()).start();
    }

    public static void setCurrentScreen(final Display2 screen) {
        display.owner = screen;
    }

    public static void paintOverlay(final Graphics graphics, final int y) {
        if (!visible) {
            return;
        }
        final Graphics2 graphics2 = new Graphics2(graphics);
        // Nothing is painted until the field belongs to a screen, whose title bar height sets the
        // top.
        if (display.getScreen() != null) {
            ((ImageField) display).setSize(Display2.getWidthHint(),
                    Display2.getWidthHint(), Display2.getHeightHint());
            display.paint(y - Toast.display.width - 3, display.getScreen().getTitleBarHeight() + 3,
                    y - Toast.display.width - 3, y - 3, graphics2);
        }
    }

    /**
     * Only for navigation pages. Sets bits 0x24, plus 0x10 in fullscreen. A current screen that
     * shows a child screen instead sets every bit to -1.
     */
    public static void updateFlags() {
        Display2 page;
        if ((page = Toast.display.getScreen()) instanceof NavigationPage
                || page instanceof Utils && (page = ((Utils) page).wrappedPage) instanceof NavigationPage) {
            Display2.pendingRepaint |= 0x24;
            if (Utils.fullscreen) {
                Display2.pendingRepaint |= 0x10;
            }
            if (GameScreen.getCurrent() instanceof Display2 && ((Display2) GameScreen.getCurrent()).hasChildScreen) {
                Display2.pendingRepaint = -1;
            }
        }
    }

    /**
     * Lets other classes invalidate the current page without showing or hiding the field.
     */
    static void refreshView() {
        refreshCurrent();
    }
}
