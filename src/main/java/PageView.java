/*
 * Abstract base for building a page's layout. It keeps a running line cursor and accumulated
 * height, stacks of layout states, fonts and alignments, and a class-wide id counter. Subclasses
 * supply layoutItems and the action, back, navigate and select handlers. resetState must run
 * before any state-stack call, because it runs layoutItems, picks the font and gap from the
 * font-size setting, and creates the state stack. onItemAdded queues at most one repaint of the
 * view per 500 ms while items are added, and release drops every reference when the page is done.
 */
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Font;

public abstract class PageView {

    protected BrowserPage2 canvas;
    protected BrowserPage2 contentCanvas;
    private Font defaultFont;
    protected Stack itemStack;
    protected IntHashMap idTable;
    /**
     * Shared by every instance, starting at 1024 from the static block; allocateId,
     * allocateImageId and reserveId all draw from it.
     */
    private static int idCounter;
    /**
     * Acts as the horizontal offset on the current line: availableWidth subtracts it from
     * pageWidth, and layoutLine resets it to x + 5.
     */
    protected int lastY;
    protected int totalHeight;
    /**
     * Extra height charged once at the next line break, together with gapSize, and then cleared.
     */
    protected int pendingGap;
    protected int lineCount;
    protected int extraCount;
    /**
     * Static, so one value applies to every view; resetState sets it to 4 for font size 2 and to 2
     * otherwise.
     */
    public static int gapSize;
    private ClipRect repaintRect;
    /**
     * Integer division rounds each width down: a 241-pixel screen gives 168 and 72, which sum to
     * 240.
     */
    public static final int VIEWPORT_WIDTH = GameScreen.getInstance().getWidth() * 70 / 100;
    public static final int SIDEBAR_WIDTH = GameScreen.getInstance().getWidth() * 30 / 100;
    private long lastRepaintTime;
    protected PageLoader2 listener;
    public static Hashtable colorByName;
    protected int selectedId;
    protected CheckList currentItem;
    protected int itemCount;
    protected RequestNode scrollBar;
    private Stack stateStack;
    private Stack fontStack;
    private Stack alignStack;

    protected abstract void layoutItems();

    public abstract void onAction(final String actionId, final StringCache strings);

    public abstract void onBack();

    public abstract void onNavigate(final String direction);

    public abstract void onSelect(final String selection);

    public PageView() {
        this.defaultFont = FontHolder.smallPlainFont;
        this.itemStack = new Stack();
        this.idTable = new IntHashMap();
        this.lastRepaintTime = System.currentTimeMillis();
        this.selectedId = -1;
        this.currentItem = null;
        this.itemCount = 0;
        this.scrollBar = null;
    }

    /**
     * Font-size setting 1 maps to font index 4 and setting 2 to index 3 with a gap of 4; 0, or any
     * other value, uses index 0 with a gap of 2. The state stack is replaced, which discards any
     * pushed states.
     */
    public final void resetState() {
        this.layoutItems();
        PageView.gapSize = 2;
        int fontIndex = 0;
        if (SettingsScreen.fontSize == 0) {
            fontIndex = 0;
        } else if (SettingsScreen.fontSize == 1) {
            fontIndex = 4;
        } else if (SettingsScreen.fontSize == 2) {
            fontIndex = 3;
            PageView.gapSize = 4;
        }
        this.defaultFont = PageLoader.createFont(fontIndex, 0);
        this.stateStack = new Stack();
        (this.repaintRect = new ClipRect(-1, -1, -1, -1)).mode = 5;
    }

    public final void setCanvas(final BrowserPage2 rc) {
        this.canvas = rc;
        // A sub-window lays its content out on its parent page, so contentCanvas points there
        // instead of at the canvas itself.
        this.contentCanvas = (rc.subWindow ? rc.parentPage : rc);
    }

    public final void setListener(final PageLoader2 rl) {
        this.listener = rl;
    }

    public final void detachCanvas() {
        // After clearing its content, the canvas keeps this view's id table as its image cache.
        this.canvas.clearContent();
        this.canvas.imageCache = this.idTable;
    }

    /**
     * Names missing from colorByName give -65536, which is 0xFFFF0000.
     */
    public static int getTagCode(final String name) {
        final Object color;
        if ((color = PageView.colorByName.get(name)) != null) {
            return (int) color;
        }
        return -65536;
    }

    /**
     * Keeps only the upper 16 bits: 0x40012 gives 0x40000.
     */
    protected static int getTypeMask(final int id) {
        return id & 0xFFFF0000;
    }

    /**
     * A break with a gap pending is also counted in extraCount before the line is closed at x = 0.
     */
    protected final void newLine(final int height) {
        if (this.pendingGap > 0) {
            ++this.extraCount;
        }
        this.layoutLine(0, height);
    }

    /**
     * With pendingGap 3, h 12 and gapSize 2, totalHeight grows by 17; with no gap pending it grows
     * by h alone. A pending gap is charged even when h is 0.
     */
    public void layoutLine(int x, final int h) {
        this.lastY = x + 5;
        if (this.pendingGap > 0) {
            this.totalHeight += this.pendingGap + h + PageView.gapSize;
        } else {
            this.totalHeight += h;
        }
        this.pendingGap = 0;
        ++this.lineCount;
    }

    /**
     * Values are boxed as Integer; peekState and popState unbox them again.
     */
    public final void pushState(final int state) {
        this.stateStack.push(new Integer(state));
    }

    public final int peekState() {
        // -1 stands for an empty stack, so a pushed -1 cannot be told apart from no state.
        int state = -1;
        if (!this.stateStack.isEmpty()) {
            state = (int) this.stateStack.peek();
        }
        return state;
    }

    public final int popState() {
        int state = -1;
        if (!this.stateStack.isEmpty()) {
            state = (int) this.stateStack.pop();
        }
        return state;
    }

    /**
     * The font and alignment stacks are created lazily on first push; pop on a missing or empty
     * stack does nothing.
     */
    public final void pushFont(final Font f) {
        if (this.fontStack == null) {
            this.fontStack = new Stack();
        }
        this.fontStack.push(f);
    }

    public final void popFont() {
        if (this.fontStack != null && !this.fontStack.isEmpty()) {
            this.fontStack.pop();
        }
    }

    /**
     * With no font pushed, this falls back to the font resetState chose.
     */
    public final Font currentFont() {
        if (this.fontStack != null && !this.fontStack.isEmpty()) {
            return (Font) this.fontStack.peek();
        }
        return this.defaultFont;
    }

    protected final void pushAlign(final int align) {
        if (this.alignStack == null) {
            this.alignStack = new Stack();
        }
        this.alignStack.push(new Integer(align));
    }

    protected final void popAlign() {
        if (this.alignStack != null && !this.alignStack.isEmpty()) {
            this.alignStack.pop();
        }
    }

    protected final int currentAlign() {
        if (this.alignStack != null && !this.alignStack.isEmpty()) {
            return (int) this.alignStack.peek();
        }
        // Alignment 4 applies when nothing has been pushed.
        return 4;
    }

    protected static int allocateId() {
        return PageView.idCounter++;
    }

    protected static int allocateImageId() {
        return allocateId();
    }

    protected static int reserveId() {
        return allocateId();
    }

    protected final void onItemAdded() {
        if (this.canvas.view == null) {
            return;
        }
        final long now;
        // Repaints at most once every 500 ms. A negative difference, where the clock went
        // backwards, also repaints and restarts the interval.
        if ((now = System.currentTimeMillis()) - this.lastRepaintTime > 500L || now - this.lastRepaintTime < 0L) {
            this.lastRepaintTime = now;
            ((ReaderView) this.canvas.view).queueDirty(this.repaintRect);
        }
    }

    protected final int findId(final String name) {
        // A linear scan over the id table that returns the first id whose value equals name, or
        // -1. With several matches, IntHashMap's key order decides which id is returned.
        for (final int id : this.idTable.keys()) {
            if (name.equals(this.idTable.get(id))) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Returns the entry just below the top: with states [A, B, C], size 3 gives index 1, so B;
     * fewer than two entries give -1.
     */
    public final int getTypeMask2() {
        if (this.stateStack.isEmpty()) {
            return -1;
        }
        final int size;
        final int idx;
        if ((idx = (size = this.stateStack.size()) - 2) < 0) {
            return -1;
        }
        return (int) this.stateStack.elementAt(idx);
    }

    protected final boolean hasFlagInStack() {
        if (!this.stateStack.isEmpty()) {
            for (int i = this.stateStack.size() - 1; i >= 0; --i) {
                // True if any state, scanned from the top down, has 0x40000 in its upper 16 bits.
                if ((((int) this.stateStack.elementAt(i)) & 0xFFFF0000) == 0x40000) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When the remaining width is too small, a zero-height line break moves the cursor back to the
     * line start before the item is placed.
     */
    protected final void ensureSpace(final int width) {
        if (this.availableWidth() < width) {
            this.layoutLine(0, 0);
        }
    }

    protected final int availableWidth() {
        // The 6 pixels are kept free at the right edge, in addition to the current offset.
        return this.canvas.pageWidth - this.lastY - 6;
    }

    /**
     * Drops every reference the view holds; the canvas and stack methods cannot be used on this
     * view afterwards.
     */
    public void release() {
        this.defaultFont = null;
        this.fontStack = null;
        this.alignStack = null;
        this.itemStack = null;
        this.idTable = null;
        this.stateStack = null;
        this.canvas = null;
        this.repaintRect = null;
        this.listener = null;
        this.contentCanvas = null;
    }

    static {
        PageView.idCounter = 1024;
        PageView.gapSize = 2;
    }
}
