/*
 * Shows a laid-out page through a screen-sized off-screen image: dirty rectangles go to a worker
 * queue that repaints items into the buffer, and paint copies that image to the screen. Paint then
 * adds focus outlines or a text-selection highlight, a pointer or zoom frame, a magnifier preview
 * and fading scroll bars. Touch and key input move a TilePlayer cursor, step focus between items
 * through the page's tile grid, or move the ends of a character selection. The scroll offset, the
 * buffer origin and the cursor's clip rectangle must stay in step. layoutItems must run first, so
 * that the buffer and cursor exist.
 */
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements TickListener so that tick can hide an idle pointer, keep edge scrolling going and
 * fade the scroll-bar overlay. The timing for all three comes from lastActivity.
 */
public final class ReaderView extends BaseContainer implements TickListener {

    /**
     * Wraps bufferImage's Graphics. Its translation is the negated scroll offset, so
     * -getTranslateX/-getTranslateY give the view's top-left in buffer coordinates. It stays null
     * until layoutItems or recreateBuffer gets an image.
     */
    public Graphics2 buffer = null;
    /**
     * The view's top-left in content (buffer) coordinates. It is changed through setOffset, and
     * showFrame and resetScroll copy it into the buffer origin.
     */
    private short scrollX;
    private int scrollY;
    /**
     * Created in layoutItems or recreateBuffer at full screen size. It is left null when memory is
     * low, and then paint and handleCommand do nothing.
     */
    private Image bufferImage = null;
    /**
     * Created lazily in layoutItems, with its field pointing back here so that it can read the
     * scroll offset, view mode and item count. dispose sets it to null.
     */
    public TilePlayer cursor;
    /**
     * Time of the last input. tick hides the pointer 3000 ms after it and hides the scroll-bar
     * overlay 2000 ms after it.
     */
    private long lastActivity;
    /**
     * Set by buildShadows and cleared by tick. paint only draws scroll bars while it is true.
     */
    private boolean overlayVisible;
    /**
     * Alpha for the scroll bars. A value from 0 to 254 draws translucent strips from the shadow
     * arrays. Any other value falls back to opaque fillRect bars.
     */
    private int overlayAlpha;
    /**
     * ARGB strip for the horizontal bar, 4 pixels tall. Its length in pixels is shadowLeft.length
     * / 4.
     */
    private int[] shadowLeft;
    /**
     * ARGB strip for the vertical bar, 4 pixels wide. Its length in pixels is shadowTop.length /
     * 4.
     */
    private int[] shadowTop;
    /**
     * The bar colour read back from a real image, so that it is in the device's pixel format.
     * shadowReady makes sure this read happens only once.
     */
    private int shadowColor;
    private boolean shadowReady;
    public boolean dirty;
    /**
     * Created on the first queueDirty call. Its worker thread takes the pending dirty rectangles
     * and repaints them.
     */
    public ActionQueue updater;
    /**
     * Reentry guard for repaintNow.
     */
    private boolean repainting;
    /**
     * Reentry guard for paintVisible, which is cleared in its finally block.
     */
    private boolean painting;
    /**
     * The focused group. Entry 0 is the item that received focus, and the other entries share its
     * id. hitList holds their outlines.
     */
    public ItemList2 items;
    /**
     * True while the owner's display is a non-root BrowserPage or a highlighted GoMenuScreen. In
     * that state key commands return false, taps are passed on as injected keys, and no pointer or
     * scroll bars are drawn.
     */
    private boolean scrolling = false;
    /**
     * The height seen at the previous layoutItems call. When the height grows, only the newly
     * exposed strip is queued for repaint.
     */
    private int previousHeight = 0;
    /**
     * Focus-navigation mode. Direction keys step between items and pages instead of moving the
     * free cursor. setNavigating only changes it in mode 0.
     */
    private boolean navigating = false;
    /**
     * The item that navigation steps from. moveSelection only sets it while navigating.
     */
    public Item focusItem = null;
    /**
     * Multiplier in itemScore that makes the row count before x. Items sort row by row as long as
     * x stays below 1000.
     */
    private int rowWeight = 1000;
    /**
     * Becomes true once a getRGB copy in copyRegion runs out of memory. From then on copyArea is
     * used in every view mode.
     */
    private boolean copyFallback = false;
    /**
     * Set by onTimerTick while a key repeats, so that itemScore ignores x. handleBack clears it.
     */
    private boolean pinned = false;
    /**
     * Repeats a direction action every 100 ms while it exists. cancelTimer stops it and sets it to
     * null.
     */
    private Timer timer = null;
    /**
     * 0 or 1. Mode 1 enables double-tap and key-53 zoom toggling, blocks setNavigating, and forces
     * normal colours in syncInverted.
     */
    private byte mode = 0;
    /**
     * A soft-key command hidden while view mode 1 is shown with forMenu. It is shown again when
     * the view zooms, or by reloadContent.
     */
    private Command2 savedFocus = null;
    /**
     * Height taken from the bottom of the view. getViewHeight subtracts it, and paint draws the
     * magnifier preview just below getViewHeight().
     */
    private short topMargin = 0;
    /**
     * Chooses the inverted background and paint flag 1 for items. It only ever becomes true in
     * mode 0.
     */
    private boolean inverted = false;
    /**
     * Painter for the outlines of the focused group, kept sorted by moveSelection and emptied by
     * clearFocus.
     */
    private ClipRegionPainter hitList = new ClipRegionPainter();
    /**
     * Loaded from SettingsScreen.getMode on reset and layout. The shown code only uses it through
     * its accessors.
     */
    private int interval = GameScreen.getRotation();
    /**
     * Where paintIncremental resumes in the page's item list.
     */
    private int scanIndex = 0;
    /**
     * Time of the previous press, used for the 300 ms double-tap window. -1 means there has been
     * no press yet.
     */
    private long lastTap = -1L;
    /**
     * Set by a press and cleared by any key action other than 8. While it is set, action 8 does
     * not show the cursor.
     */
    private boolean pendingTap = false;
    private boolean dragStarted = false;
    /**
     * Records whether the press landed inside the zoom frame. A drag then moves the frame rather
     * than scrolling the page.
     */
    private boolean dragHit = false;
    /**
     * Set when a dragged frame reaches the top or bottom of the view. tick then keeps moving it
     * toward edgeSide until release.
     */
    private boolean edgeScrolling = false;
    /**
     * Last pointer position. Drag steps are measured from it and it is updated after each step.
     */
    private int downX = 0;
    private int downY = 0;
    /**
     * Direction code of the longer axis of the last drag step, used when a release starts a fling.
     */
    private byte dragDirection = 0;
    /**
     * Length of the longer axis of the last drag step, cast to byte. Release only flings when the
     * stored value is above 0.
     */
    private byte dragLength = 0;
    /**
     * Press time. A drag released within 600 ms of it becomes a fling.
     */
    private long pressTime = 0L;
    /**
     * Counts drag events outside the frame, so that only every fourth one scrolls.
     */
    private int holdCount;
    private byte edgeSide = 0;
    /**
     * Static, so selection mode is shared by every ReaderView. Pointer and key input then move
     * selection ends instead of the cursor.
     */
    public static boolean textMode = false;
    /**
     * When true, moving the selection's last end leaves the first end in place, which extends the
     * selection.
     */
    public boolean anchored = false;
    /**
     * Selection ends as line indexes into the page's layout runs plus character offsets. The first
     * end is the anchor and the last end moves. Either end may come first in the text, and paint
     * puts them in order.
     */
    public int selFirstLine;
    public int selLastLine;
    public int selFirstChar;
    public int selLastChar;
    /**
     * Set when low memory leaves no buffer. It suppresses the scroll-bar overlay.
     */
    public boolean noOverlay = false;
    /**
     * Works with noOverlay in reloadContent's three-way state change.
     */
    public boolean reloadPending = false;

    public final void setInterval(int interval) {
        this.interval = interval;
    }

    public final int getInterval() {
        return interval;
    }

    public ReaderView() {
        this.overlayVisible = false;
        this.lastActivity = System.currentTimeMillis();
        this.overlayAlpha = 220;
        this.shadowReady = false;
        this.shadowLeft = null;
        this.shadowTop = null;
        this.items = new ItemList2();
    }

    /**
     * Prepares the view for a new page. It clears scroll, focus, the key timer and cursor motion,
     * wipes the buffer to the background, and puts the cursor at the top-left. With compact it
     * switches to mode 1 and applies a fit with showFrame(-1). Otherwise it returns to mode 0,
     * hides both zoom commands and takes navigation and the interval from settings.
     */
    public final void reset(boolean compact) {
        this.scrollX = 0;
        this.scrollY = 0;
        this.items.clear();
        // Compact pages always use normal colours, which matches syncInverted dropping inversion
        // whenever mode is not 0.
        this.inverted = Utils.currentMode == 1 && !compact;
        this.clearFocus();
        this.cancelTimer();
        // The cursor may still be null before the first layoutItems call.
        if (this.cursor != null) {
            this.cursor.stopMotion();
        }
        this.savedFocus = null;
        this.focusItem = null;

        // The fill colour follows the inverted value just set, so the wiped buffer already matches
        // the new scheme.
        if (this.buffer != null) {
            if (this.bufferImage != null) {
                Graphics buf = this.bufferImage.getGraphics();
                if (this.inverted) {
                    buf.setColor(723984);
                } else {
                    buf.setColor(16777215);
                }
                buf.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
            }
            // Moves the origin back to 0,0 to match the scroll offset cleared above.
            this.buffer.setOrigin(0, 0, true);
        }
        this.lastActivity = System.currentTimeMillis();
        if (this.cursor != null) {
            this.cursor.enabled = true;
            this.cursor.recenter();
            this.cursor.clipRect.left = 0;
            this.cursor.clipRect.top = 0;
        }
        if (compact) {
            // navigating is cleared directly because setNavigating ignores calls once mode is 1.
            this.navigating = false;
            this.mode = (byte) 1;
            if (this.buffer != null) {
                // The view mode is forced to 1 first, so showFrame(-1) sees mode 1 as the previous
                // mode and moves to the fitted, zoomed view.
                this.buffer.viewMode = 1;
            }
            this.showFrame(-1, false);
        } else {
            // The owner's display must be a MainMenu, or this cast throws.
            MainMenu menu = (MainMenu) this.owner.getDisplay();
            menu.hideCommand(MainMenu.zoomCommand);
            menu.hideCommand(MainMenu.fitCommand);
            if (this.buffer != null) {
                this.buffer.viewMode = 1;
            }
            this.mode = 0;
            // mode is set to 0 first because setNavigating only acts in mode 0.
            this.setNavigating(SettingsScreen.enabled);
            this.setInterval(SettingsScreen.getMode());
            if (this.cursor != null) {
                this.cursor.releasePreview();
            }
            this.topMargin = 0;
        }
        this.scanIndex = 0;
    }

    /**
     * Like reset, but it keeps mode, inverted and the navigation setting. It expects layoutItems
     * to have created the cursor, and in mode 1 also the buffer, because both are used here
     * without null checks.
     */
    public final void rewind() {
        this.scrollX = 0;
        this.scrollY = 0;
        this.items.clear();
        this.clearFocus();
        this.cancelTimer();
        if (this.cursor != null) {
            this.cursor.stopMotion();
        }
        this.savedFocus = null;
        this.focusItem = null;

        if (this.buffer != null) {
            if (this.bufferImage != null) {
                Graphics buf = this.bufferImage.getGraphics();
                if (this.inverted) {
                    buf.setColor(723984);
                } else {
                    buf.setColor(16777215);
                }
                buf.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
            }
            this.buffer.setOrigin(0, 0, true);
        }
        this.cursor.enabled = true;
        this.lastActivity = System.currentTimeMillis();
        this.cursor.recenter();
        this.cursor.clipRect.left = 0;
        this.cursor.clipRect.top = 0;

        // Mode 1 only refits through showFrame and skips the menu and margin changes made for mode
        // 0.
        if (this.mode == 1) {
            this.buffer.viewMode = 1;
            this.showFrame(-1, false);
            return;
        }
        MainMenu menu = (MainMenu) this.owner.getDisplay();
        menu.hideCommand(MainMenu.zoomCommand);
        menu.hideCommand(MainMenu.fitCommand);
        this.setInterval(SettingsScreen.getMode());
        this.cursor.releasePreview();
        this.topMargin = 0;
    }

    // a new page is laid out by its loader (PageLoader.applyHeader) and by the paint at once: one
    // at a time, so both keep the buffer they made (buffer drawn into is bufferImage shown)
    protected final synchronized void layoutItems(Component component, int left, int top, int available) {
        // The colour scheme is synced first, so that a switch queues its full repaint before
        // layout continues.
        this.syncInverted();
        // The cursor is created once, with a back-link that lets TilePlayer read scroll and view
        // state from this view.
        if (this.cursor == null) {
            this.cursor = new TilePlayer();
            this.cursor.field = this;
        }
        BrowserPage2 page = (BrowserPage2) component;
        this.owner = page;
        this.lastWidth = this.width;
        this.lastHeight = this.height;
        // The image is only built when the view has a width and some display is active. The test
        // below comes down to "low memory and the page still loading". In that case creation is
        // skipped and the overlay is turned off. Otherwise memory is released and a screen-sized
        // image is made.
        if (this.bufferImage == null) {
            if (this.width > 0) {
                page.getDisplay();
                if (Display2.getActiveCount() > 0) {
                    try {
                        if (Utils.isLowMemory() && (!Utils.isLowMemory() || ((BrowserPage2) this.owner).loading)) {
                            if (Utils.isLowMemory()) {
                                this.noOverlay = true;
                            }
                        } else {
                            Utils.releaseMemory();
                            this.bufferImage = Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
                            this.noOverlay = false;
                        }
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        this.bufferImage = null;
                        if (Utils.isLowMemory()) {
                            this.noOverlay = true;
                        }
                    }
                }
            }
            // The Graphics2 is dropped whenever the image was missing on entry, so the new buffer
            // always wraps the current image.
            this.buffer = null;
        }
        if (this.buffer == null && this.bufferImage != null) {
            this.buffer = new Graphics2(this.bufferImage.getGraphics());
        }
        // Without a buffer or an image there is nothing to draw into, so layout is skipped.
        if (this.buffer == null && this.bufferImage == null) {
            return;
        }
        this.dirtyLevel = 3;
        boolean wasScrolling = this.scrolling;
        this.scrolling = false;
        // menuHandler stays null when the display is not a MainMenu. The later command updates
        // check for this.
        Display2 display = this.owner.getDisplay();
        MainMenu menuHandler = null;
        if (display != null && display instanceof MainMenu) {
            menuHandler = (MainMenu) display;
        }
        this.setInterval(SettingsScreen.getMode());
        // A non-root BrowserPage or a highlighted GoMenuScreen puts the view into scrolling state.
        // The key timer stops, focus clears and both zoom commands are hidden.
        if (display instanceof BrowserPage && !display.isRootPage()
                || display instanceof GoMenuScreen && ((GoMenuScreen) display).highlighted) {
            this.cancelTimer();
            this.scrolling = true;
            this.clearFocus();
            menuHandler.hideCommand(MainMenu.fitCommand);
            menuHandler.hideCommand(MainMenu.zoomCommand);
            this.updateTopMargin();
        } else if (wasScrolling && this.navigating) {
            this.focusNext();
        } else {
            this.updateTopMargin();
        }
        TilePlayer tilePlayer = this.cursor;
        // The magnifier has been switched off while a margin is still reserved. The preview is
        // released, the height goes back to the cursor frame, and the strip the preview covered is
        // queued. Example: height 320 with margin 80 gives a strip starting at scrollY plus
        // scaleToBuffer(320 - 80), with a height of scaleToBuffer(80).
        if (!SettingsScreen.magnifier && tilePlayer != null && this.topMargin > 0) {
            tilePlayer.releasePreview();
            short prevMargin = this.topMargin;
            this.topMargin = 0;
            this.cursor.clipRect.height = (short) this.getViewHeight();
            this.queueDirty(new ClipRect(this.scrollX, this.scrollY + this.scaleToBuffer(this.getViewHeight() - prevMargin),
                    this.scaleToBuffer(this.width), this.scaleToBuffer(prevMargin)));
        }
        // When scrolling state ends in mode 1, the matching toggle command is shown again: zoom in
        // view mode 1 and fit otherwise.
        if (wasScrolling != this.scrolling && !this.scrolling && menuHandler != null && this.buffer != null && this.mode == 1) {
            menuHandler.showCommand(this.buffer.viewMode == 1 ? MainMenu.zoomCommand : MainMenu.fitCommand);
        }
        // An empty page gets a single empty TextBlock and is marked loaded.
        if (((BrowserPage2) this.owner).size() <= 0) {
            ((BrowserPage2) this.owner).add(new TextBlock(null, null));
            ((BrowserPage2) this.owner).setLoaded(true);
        }
        if (this.buffer != null) {
            if (this.previousHeight > 0 && this.previousHeight < this.height) {
                // the view grew: repaint the newly exposed strip
                int dirtyX = -this.buffer.getTranslateX();
                // The strip starts at the old height, converted to buffer units, below the
                // buffer's top. One extra row covers rounding. Example: growing from 200 to 240
                // with translate -50 queues y 50 + toBuffer(200) with height toBuffer(41).
                int dirtyY = -this.buffer.getTranslateY() + this.buffer.toBuffer(this.previousHeight);
                Graphics2 buf = this.buffer;
                page.getDisplay();
                this.addDirtyRect(new ClipRect(dirtyX, dirtyY, buf.toBuffer(Display2.getScreenWidth()),
                        this.buffer.toBuffer(this.height - this.previousHeight + 1)));
            } else {
                // When the view did not grow, a cursor whose bottom maps below the view height is
                // moved up by the overflow in buffer units, outside view mode 1. In zoomed modes
                // the bottom is the frame's bottom edge. Example: a bottom of 250 on a 240-high
                // view shifts it by scaleToBuffer(11).
                int focusBottom;
                if (this.cursor != null
                        && (focusBottom = 0 + this.toBufferX(-this.scrollY + (this.getViewMode() <= 1 ? this.cursor.posY
                                : this.cursor.clipRect.top + this.cursor.clipRect.height))) > this.height
                        && this.getViewMode() != 1) {
                    this.cursor.clipRect.top -= this.scaleToBuffer(focusBottom - this.height + 1);
                }
            }
        }
        // Stored so the next call can tell whether the view grew.
        this.previousHeight = this.height;
    }

    /**
     * Rebuilds the image and its Graphics2 while keeping the view mode and origin. An
     * out-of-memory error is rethrown after garbage collection, so the caller decides what to do.
     */
    public final void recreateBuffer() {
        int viewMode = 1;
        int originX = 0;
        int originY = 0;
        if (this.buffer != null) {
            viewMode = this.buffer.viewMode;
            // The origin is read through toBuffer before the old buffer is replaced.
            originX = this.buffer.toBuffer(this.buffer.originX);
            originY = this.buffer.toBuffer(this.buffer.originY);
        }
        if (this.cursor != null) {
            this.cursor.releasePreview();
        }
        try {
            this.bufferImage = Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        } catch (OutOfMemoryError e) {
            System.gc();
            throw e;
        }
        this.buffer = new Graphics2(this.bufferImage.getGraphics());
        if (this.inverted) {
            this.buffer.setColor(723984);
        } else {
            this.buffer.setColor(16777215);
        }
        this.buffer.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
        // Zoomed modes apply the width fit to the new Graphics2 before the origin is set.
        if (viewMode > 1) {
            this.buffer.fitWidth(this.width, this.owner.contentWidth);
        }
        this.buffer.setOrigin(originX, originY, true);
        // Keeps the view from running past the end of content taller than the view. Example:
        // content 1000, view 300 and scrollY 800 give scrollY 700, and the origin moves with it.
        if (this.scrollY + this.getViewHeight() > this.owner.contentHeight && this.owner.contentHeight > this.getViewHeight()) {
            this.scrollY = this.owner.contentHeight - this.getViewHeight();
            this.buffer.setOrigin(originX, -this.scrollY, true);
        }
        // The new image holds only the background, so everything is queued for repaint.
        this.markFullDirty();
    }

    public final short getTopMargin() {
        return this.topMargin;
    }

    public final boolean isNavigating() {
        return this.navigating;
    }

    /**
     * Only acts in mode 0 and only when the value actually changes. Entering navigation starts
     * from the first item of the current focus group. Leaving it moves the cursor to the centre of
     * the focused item, so that pointer mode continues from there. That path needs the cursor to
     * exist.
     */
    public final void setNavigating(boolean navigating) {
        if (navigating != this.navigating && this.mode == 0) {
            this.navigating = navigating;
            if (navigating) {
                if (this.items.size > 0) {
                    this.focusItem = (Item) this.items.get(0);
                    return;
                }
            } else {
                if (this.focusItem != null) {
                    this.cursor.moveTo((short) (this.focusItem.x + this.focusItem.width / 2),
                            this.focusItem.y + this.focusItem.height / 2);
                }
                this.focusItem = null;
            }
        }
    }

    /**
     * Outside mode 0 the normal colours are forced. In mode 0 the view follows Utils.currentMode
     * == 1. Every change queues a full repaint, because the whole buffer has to be redrawn in the
     * other colours.
     */
    public final void syncInverted() {
        if (this.mode != 0) {
            if (this.inverted) {
                this.inverted = false;
                this.markFullDirty();
            }
            return;
        }
        boolean wantInverted = Utils.currentMode == 1;
        if (this.inverted != wantInverted) {
            this.inverted = wantInverted;
            this.markFullDirty();
            return;
        }
    }

    /**
     * Draws in layers: the buffer image, then either the selection highlight (text mode) or the
     * focus outlines, then the pointer or zoom frame and the magnifier, and finally the scroll
     * bars. Nothing is drawn until an image exists.
     */
    protected final void paint(Component component, int x, int y, int availW, int availH, Graphics2 g) {
        if (this.bufferImage == null) {
            return;
        }
        g.drawImage(this.bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
        if (textMode) {
            ItemList2 list = ((BrowserPage2) this.owner).getLayoutItems();
            int startLine = this.selFirstLine;
            int startCol = this.selFirstChar;
            int endLine = this.selLastLine;
            int endCol = this.selLastChar;
            // The two ends are put in text order, by line first and then by character, so the loop
            // below always runs from startLine to endLine.
            if (this.selLastLine < this.selFirstLine || this.selLastLine == this.selFirstLine && this.selLastChar < this.selFirstChar) {
                startLine = this.selLastLine;
                startCol = this.selLastChar;
                endLine = this.selFirstLine;
                endCol = this.selFirstChar;
            }
            for (int line = startLine; line <= endLine; line++) {
                TextRun run = (TextRun) list.get(line);
                // Converts the run's content coordinates to screen coordinates for this paint
                // call.
                int runX = run.x + x - this.scrollX;
                int runY = run.y + y - this.scrollY;
                // -1 means the selection continues past that side of the run, so the whole side is
                // covered.
                int colEnd = line == endLine ? endCol : -1;
                int colStart = line == startLine ? startCol : -1;
                if (run.chars != null) {
                    int highlightWidth = run.width;
                    // On the first line, the width of the characters before the start is skipped.
                    // TextRun.drawX records where the highlight begins.
                    if (colStart != -1) {
                        int prefixWidth = run.font.charsWidth(run.chars, 0, colStart);
                        runX += prefixWidth;
                        highlightWidth -= prefixWidth;
                        TextRun.drawX = runX;
                    } else {
                        colStart = 0;
                    }
                    int lastCol = colEnd == -1 ? run.chars.length : colEnd;
                    g.setColor(16763904);
                    // The right edge of the highlight is runX plus the width of the characters
                    // from colStart to lastCol.
                    int highlightEnd = runX + (lastCol == -1 ? highlightWidth
                            : run.font.charsWidth(run.chars, colStart, lastCol - colStart));
                    // TextRun.drawX is static and carries the previous run's end. Taking the
                    // smaller of it and runX starts a new row at runX, and it closes the gap
                    // between adjacent runs on the same row.
                    TextRun.drawX = runX - TextRun.drawX < 0 ? runX : TextRun.drawX;
                    // An empty selection, whose end equals its start, draws a 3-pixel caret
                    // centred on that position instead of a zero-width bar.
                    g.fillRect(highlightEnd == TextRun.drawX ? TextRun.drawX - 1 : TextRun.drawX, runY - 1,
                            highlightEnd == TextRun.drawX ? 3 : highlightEnd - TextRun.drawX, run.height + 1);
                    // Stored so that the next run's highlight can join up with this one.
                    TextRun.drawX = highlightEnd;
                    g.setColor(10485760);
                    g.setFont(run.font);
                    // The selected characters are drawn again over the highlight so they stay
                    // readable.
                    g.drawChars(run.chars, colStart, lastCol - colStart, runX, runY);
                }
            }
        } else if (component.focused) { // the focus shows while the page has the screen's (not its engine list)
            // Only kind-3 items paint themselves here. The outlines for the whole group come from
            // hitList.
            for (int i = 0; i < this.items.size; i++) {
                Item item = (Item) this.items.get(i);
                if (item != null) {
                    // A text input in the focused group turns the pointer off, so it is not drawn
                    // over the field.
                    if (this.cursor != null && item.component != null && item.component instanceof TextInputItem) {
                        this.cursor.enabled = false;
                    }
                    int paintX = item.x + x - this.scrollX;
                    int paintY = item.y + y - this.scrollY;
                    if (item.kind == 3) {
                        item.paint((BrowserPage2) this.owner, paintX, paintY, this.inverted ? (byte) 1 : (byte) 0, g);
                    }
                }
            }
            this.hitList.paint(g.graphics, x - this.scrollX, y - this.scrollY - 1, this.inverted);
        }
        // The pointer or frame is only drawn in free-cursor mode, outside text mode.
        if (!this.navigating & !textMode) {
            if (this.cursor == null) {
                return;
            }
            // Translates to the view's origin so the cursor's converted coordinates can be drawn
            // directly. The translation is undone at the end of this block.
            g.graphics.translate(x, y);
            if (!this.scrolling) {
                TilePlayer pointer = this.cursor;
                Graphics g2 = g.graphics;
                // Nothing is drawn while the cursor is disabled or the page has no items.
                if (pointer.enabled && pointer.field != null && pointer.field.getItemCount() != 0) {
                    // toBufferX converts content coordinates to screen ones through
                    // buffer.toScreen. View mode 1 places the pointer at its position, and zoomed
                    // modes place the frame at its clip rectangle.
                    int drawX = pointer.field.owner.getLeft() + pointer.field.toBufferX(-pointer.field.scrollX
                            + (pointer.field.getViewMode() <= 1 ? pointer.posX : pointer.clipRect.left));
                    int drawY = 0 + pointer.field.toBufferX(-pointer.field.scrollY
                            + (pointer.field.getViewMode() <= 1 ? pointer.posY : pointer.clipRect.top));
                    // In view mode 1 an image is drawn 4 pixels up and left of the point. The
                    // trail image is used while a focus group exists, and the arrow otherwise.
                    if (pointer.field.getViewMode() == 1) {
                        if (pointer.field.firstItem() != null && TilePlayer.trailImage != null) {
                            g2.drawRegion(TilePlayer.trailImage, 0, 0, TilePlayer.trailImage.getWidth(),
                                    TilePlayer.trailImage.getHeight(), 0, drawX - 4, drawY - 4, 0);
                        } else if (TilePlayer.arrowImage != null) {
                            g2.drawRegion(TilePlayer.arrowImage, 0, 0, TilePlayer.arrowImage.getWidth(),
                                    TilePlayer.arrowImage.getHeight(), 0, drawX - 4, drawY - 4, 0);
                        }
                    } else {
                        int boxW = pointer.field.toBufferX(pointer.clipRect.width);
                        int boxH = pointer.field.toBufferX(pointer.clipRect.height);
                        // light outer frame, black inner frame
                        for (int layer = 0; layer < 2; layer++) {
                            // 0xb5b5b5 & -layer gives 0 at layer 0 and 0xb5b5b5 at layer 1. So the
                            // outer rectangle uses colour 0 and the one a pixel inside uses
                            // 0xb5b5b5.
                            g2.setColor(0xb5b5b5 & -layer);
                            // Each layer is inset by one pixel on every side, so its width and
                            // height shrink by 2.
                            g2.drawRect(drawX + layer, drawY + layer, boxW - (layer << 1), boxH - (layer << 1));
                        }
                        // The dot image marks the centre of the frame.
                        if (TilePlayer.dotImage != null) {
                            g2.drawRegion(TilePlayer.dotImage, 0, 0, TilePlayer.dotImage.getWidth(),
                                    TilePlayer.dotImage.getHeight(), 0, drawX - 4 + boxW / 2, drawY - 4 + boxH / 2, 0);
                        }
                    }
                }
            }
            // The magnifier preview fills the strip reserved by topMargin, directly below the
            // visible page area.
            if (SettingsScreen.magnifier && this.getViewMode() > 1 && this.mode == 1) {
                TilePlayer pointer = this.cursor;
                Graphics g2 = g.graphics;
                pointer.buildPreview();
                if (pointer.offscreenImage != null) {
                    int targetY = pointer.field.getViewHeight();
                    g2.drawImage(pointer.offscreenImage, 0, targetY, Graphics.TOP | Graphics.LEFT);
                    g2.setColor(0);
                    g2.drawRect(0, targetY, pointer.offscreenImage.getWidth() - 1,
                            pointer.offscreenImage.getHeight() - 1);
                }
            }
            g.graphics.translate(-x, -y);
        }
        if (!this.scrolling) {
            if (!this.noOverlay && this.overlayVisible) {
                int hBarPos = 0;
                int hBarLen = 0;
                int vBarPos = 0;
                int vBarLen = 0;
                boolean showHScroll;
                // The horizontal bar appears when the visible width in buffer units is smaller
                // than the content. Its position and length scale from content to view width.
                // Example: width 240, toBuffer(240) = 480, content 960 and scrollX 240 give
                // position 60 and length 120.
                if (showHScroll = this.buffer.toBuffer(this.width) < this.owner.contentWidth) {
                    hBarPos = this.width * this.scrollX / this.owner.contentWidth;
                    hBarLen = this.width * this.buffer.toBuffer(this.width) / this.owner.contentWidth;
                }
                boolean showVScroll;
                if (showVScroll = this.buffer.toBuffer(this.getViewHeight()) < this.owner.contentHeight) {
                    vBarPos = this.getViewHeight() * this.scrollY / this.owner.contentHeight;
                    // The vertical bar is never shorter than 2 pixels, so it stays visible on very
                    // long pages.
                    if ((vBarLen = this.getViewHeight() * this.buffer.toBuffer(this.getViewHeight()) / this.owner.contentHeight) < 2) {
                        vBarLen = 2;
                    }
                }
                if (this.overlayAlpha < 255 && this.overlayAlpha >= 0) {
                    if (showHScroll && this.shadowLeft != null && this.shadowLeft.length > 0) {
                        // The strip is copied end to end until it covers the bar, which works out
                        // to about hBarLen divided by the strip length, plus one. The clip cuts
                        // the last copy to the bar. Example: bar 120, strip 480 ints (120 pixels)
                        // gives one copy.
                        int levels = (hBarLen - 1 << 2) / this.shadowLeft.length + 1;
                        g.setClip(x + hBarPos, y + this.getViewHeight() - 1 - 4, hBarLen, 4);
                        for (int i = 0; i < levels; i++) {
                            // drawRGB with processAlpha set blends the strip over the page using
                            // overlayAlpha.
                            g.drawRGB(this.shadowLeft, 0, this.shadowLeft.length / 4,
                                    x + hBarPos + i * (this.shadowLeft.length / 4), y + this.getViewHeight() - 1 - 4,
                                    this.shadowLeft.length / 4, 4, true);
                        }
                    }
                    if (showVScroll && this.shadowTop != null && this.shadowTop.length > 0 && this.bufferImage != null) {
                        int levels = (vBarLen - 1 << 2) / this.shadowTop.length + 1;
                        g.setClip(x + this.bufferImage.getWidth() - 1 - 4, y + vBarPos, 4, vBarLen);
                        for (int i = 0; i < levels; i++) {
                            g.drawRGB(this.shadowTop, 0, 4, x + this.bufferImage.getWidth() - 1 - 4,
                                    y + vBarPos + i * (this.shadowTop.length / 4), 4, this.shadowTop.length / 4, true);
                        }
                        return;
                    }
                } else {
                    // Opaque bars are used when overlayAlpha is outside 0 to 254.
                    g.setColor(3355443);
                    if (showHScroll) {
                        g.fillRect(x + hBarPos, y + this.height - 1 - 4, hBarLen, 4);
                    }
                    if (showVScroll && this.bufferImage != null) {
                        g.fillRect(x + this.bufferImage.getWidth() - 1 - 4, y + vBarPos, 4, vBarLen);
                    }
                }
            }
        }
    }

    /**
     * Records activity and makes the overlay visible, so it shows for the next 2 seconds. For
     * translucent bars it also resizes and refills the strips. They take overlayAlpha as their top
     * byte and keep the bar colour in the lower 24 bits. Example: alpha 220 gives 220 << 24
     * combined with the colour.
     */
    private void buildShadows() {
        if (this.buffer == null) {
            return;
        }
        this.lastActivity = System.currentTimeMillis();
        this.overlayVisible = true;
        if (this.overlayAlpha < 255 && this.overlayAlpha >= 0) {
            int baseARGB = this.overlayAlpha << 24;
            if (!this.shadowReady) {
                // The colour is drawn into a 1x4 image and read back, so the stored value matches
                // the device's pixel format.
                Image img = Image.createImage(1, 4);
                Graphics g = img.getGraphics();
                g.setColor(3355443);
                g.drawLine(0, 0, 0, 3);
                this.shadowLeft = new int[4];
                img.getRGB(this.shadowLeft, 0, 1, 0, 0, 1, 4);
                this.shadowColor = this.shadowLeft[0];
                this.shadowReady = true;
            }
            int shadowFull = this.shadowColor & 0xffffff | baseARGB;
            int hBarLen;
            // Guards against division by zero when the page has no content width yet.
            if (this.owner.contentWidth > 0) {
                hBarLen = this.width * this.buffer.toBuffer(this.width) / this.owner.contentWidth;
            } else {
                hBarLen = 0;
            }
            // Arrays only grow. They are refilled completely on every call, because the alpha may
            // have changed.
            if (this.shadowLeft == null || this.shadowLeft.length / 4 < hBarLen) {
                this.shadowLeft = new int[hBarLen << 2];
            }
            for (int i = 0; i < this.shadowLeft.length; i++) {
                this.shadowLeft[i] = shadowFull;
            }
            int vBarLen;
            if (this.owner.contentHeight > 0) {
                if ((vBarLen = this.getViewHeight() * this.buffer.toBuffer(this.getViewHeight()) / this.owner.contentHeight) < 2) {
                    vBarLen = 2;
                }
            } else {
                vBarLen = 0;
            }
            if (this.shadowTop == null || this.shadowTop.length / 4 < vBarLen) {
                this.shadowTop = new int[vBarLen << 2];
            }
            for (int j = 0; j < this.shadowTop.length; j++) {
                this.shadowTop[j] = shadowFull;
            }
        }
    }

    public final void tick(long now, BoundsAccumulator boundsAccumulator) {
        // The time left in the 3-second idle window. Example: lastActivity 10000 and now 13500
        // give -500, so the pointer hides.
        long cursorIdle = 3000L - now + this.lastActivity;
        // The pointer only hides in view mode 1 or below, with no focus group.
        if (this.getViewMode() <= 1 && this.items.size <= 0 && cursorIdle <= 0L && this.cursor != null && this.cursor.enabled) {
            this.cursor.enabled = false;
            this.getScreen().requestRepaint();
        }
        // Edge scrolling keeps the activity fresh and the overlay shown. Each tick it moves the
        // frame by 5 screen pixels, converted to buffer units, toward edgeSide.
        if (this.edgeScrolling) {
            this.lastActivity = System.currentTimeMillis();
            if (!this.overlayVisible) {
                this.buildShadows();
            }
            this.cursor.drag((byte) 2, 0, this.edgeSide, this.scaleToBuffer(5));
        }
        // The overlay hides 2 seconds after the last activity.
        if (this.overlayVisible && 2000L - now + this.lastActivity <= 0L) {
            this.overlayVisible = false;
            this.getScreen().requestRepaint();
        }
    }

    public final int getItemCount() {
        // Before any layout there is no owner, so the count is 0.
        if (this.owner != null) {
            return ((BrowserPage2) this.owner).getItemCount();
        }
        return 0;
    }

    public final int getViewMode() {
        // View mode 1 is assumed until a buffer exists.
        if (this.buffer != null) {
            return this.buffer.viewMode;
        }
        return 1;
    }

    /**
     * Returns false for negative coordinates. Otherwise it offers the press, in order, to text
     * selection, the popup menu and the focused component. In free-cursor views it then hit-tests
     * items, or checks whether the press is inside the zoom frame, and detects double taps. Any
     * other press goes to the superclass.
     */
    public final boolean handlePress(int x, int y) {
        if (x >= 0 && y >= 0) {
            if (this.cursor != null) {
                // A press stops any fling still running.
                this.cursor.stopMotion();
            }
            // In text mode outside search, a press collapses the selection to the character under
            // the point.
            if (textMode && !BrowserPage2.searchMode) {
                this.seekTo(this.scrollX + x, this.scrollY + y);
                this.selFirstLine = this.selLastLine;
                this.selFirstChar = this.selLastChar;
                this.focusSelection();
                return true;
            }
            Display2 display2 = this.getScreen();
            if (Utils.popupMenu != null && display2.handlePopupPress(x, y)) {
                return true;
            }
            Component focused;
            // The focused component receives coordinates relative to its own top-left in content
            // space.
            if ((focused = ((BrowserPage2) this.owner).getFocusedItem()) != null
                    && focused.handlePointerPressed(x + this.scrollX - focused.x, y + this.scrollY - focused.y)) {
                return true;
            }
            // In scrolling state a tap is also passed on as an injected key: -2 in portrait and -3
            // in landscape, sent twice for a GoMenuScreen. Handling of the press then continues.
            if (this.scrolling && display2 != null) {
                if (this.getScreen().getHeight() > this.getScreen().getWidth()) {
                    Utils.keyInjector.injectKey(-2);
                    if (display2 instanceof GoMenuScreen) {
                        Utils.keyInjector.injectKey(-2);
                    }
                } else {
                    Utils.keyInjector.injectKey(-3);
                    if (display2 instanceof GoMenuScreen) {
                        Utils.keyInjector.injectKey(-3);
                    }
                }
            }
            // Any press shows the scroll bars.
            this.buildShadows();
            this.pendingTap = true;
            // A press that follows a drag cannot count as the second tap of a double tap.
            boolean wasDraggingBefore = this.dragStarted;
            this.dragStarted = false;
            this.downX = x;
            this.downY = y;
            this.holdCount = 0;
            this.pressTime = System.currentTimeMillis();
            boolean cursorCandidate = false;
            if (this.getViewMode() <= 1) {
                if (this.cursor != null) {
                    this.cursor.enabled = false;
                }
                int pageX = x + this.scrollX;
                int pageY = y + this.scrollY;
                // hitMode 10 finds the item containing the page point and moves focus to it. The
                // page then receives key press 8 for that item.
                if (this.hitTest(pageX, pageY, 0, 0, 0, 0, true, false, (byte) 10, null)) {
                    this.getScreen().requestRepaint();
                    ((BrowserPage2) this.owner).handleKeyPress(0, 8);
                    return true;
                }
                // A press inside the already focused component also forwards key press 8.
                // cursorCandidate then prevents a double tap.
                if (focused != null && hitRect(focused.x, focused.y, focused.width, focused.height, x + this.scrollX, y + this.scrollY)) {
                    ((BrowserPage2) this.owner).handleKeyPress(0, 8);
                    cursorCandidate = true;
                }
            } else {
                // Zoomed views only record whether the press is inside the frame, with both
                // compared in buffer units.
                this.dragHit = hitRect(this.cursor.clipRect.left - this.scrollX, this.cursor.clipRect.top - this.scrollY,
                        this.cursor.clipRect.width, this.cursor.clipRect.height, this.scaleToBuffer(x), this.scaleToBuffer(y));
            }
            // A second press within 300 ms in mode 1 toggles the zoom. The cursor is then enabled
            // only if the view ended up zoomed.
            if (!wasDraggingBefore && !cursorCandidate && System.currentTimeMillis() - this.lastTap < 300L && this.mode == 1) {
                this.doubleTapAction();
                this.cursor.enabled = this.getViewMode() > 1;
                this.lastTap = System.currentTimeMillis();
                return true;
            }
            // Every press updates lastTap, so the next press can be measured against it.
            this.lastTap = System.currentTimeMillis();
            return super.handlePress(x, y);
        }
        return false;
    }

    public final boolean handleDrag(int x, int y) {
        if (x >= 0 && y >= 0) {
            this.lastActivity = System.currentTimeMillis();
            this.dragStarted = true;
            // In text mode the moving end follows the pointer.
            if (textMode && !BrowserPage2.searchMode) {
                this.seekTo(this.scrollX + x, this.scrollY + y);
                this.focusSelection();
                return true;
            }
            boolean wasHitAtPress = this.dragHit;
            // Codes 2 and 3 are horizontal and 0 and 1 vertical. Inside the frame they follow the
            // finger (right gives 3). Outside it they are reversed (right gives 2).
            int mainDir;
            if (x > this.downX) {
                mainDir = wasHitAtPress ? 3 : 2;
            } else {
                mainDir = wasHitAtPress ? 2 : 3;
            }
            int crossDir;
            if (y > this.downY) {
                crossDir = wasHitAtPress ? 1 : 0;
            } else {
                crossDir = wasHitAtPress ? 0 : 1;
            }
            // Example, outside the frame: moving from (100,100) to (110,130) gives mainLen 10 and
            // crossLen 30. The vertical axis wins, so dragDirection is 0 and dragLength is 30.
            int mainLen = Math.abs(x - this.downX);
            int crossLen = Math.abs(y - this.downY);
            this.dragDirection = mainLen > crossLen ? (byte) mainDir : (byte) crossDir;
            this.dragLength = (byte) (mainLen > crossLen ? mainLen : crossLen);
            if (this.cursor != null) {
                // In view mode 1 or below the cursor drags content by the raw screen distances.
                if (this.getViewMode() <= 1) {
                    this.cursor.drag((byte) mainDir, mainLen, (byte) crossDir, crossLen);
                } else if (wasHitAtPress) {
                    // A frame at the top moving up, or at the bottom moving down, switches to edge
                    // scrolling, which tick then continues. Any other move drags the frame by the
                    // step scaled to buffer units.
                    if (this.cursor.clipRect.top <= this.scrollY && crossDir == 0
                            || crossDir == 1 && this.cursor.clipRect.bottom() - this.scrollY >= this.scaleToBuffer(this.getViewHeight())) {
                        this.edgeScrolling = true;
                        this.edgeSide = (byte) crossDir;
                    } else {
                        this.cursor.drag((byte) mainDir, this.scaleToBuffer(mainLen), (byte) crossDir, this.scaleToBuffer(crossLen));
                    }
                    // Reversing the vertical direction ends edge scrolling.
                    if (this.edgeSide != crossDir) {
                        this.edgeScrolling = false;
                    }
                } else {
                    // Outside the frame, every fourth drag event scrolls 5 screen pixels, in
                    // buffer units, along the vertical direction.
                    this.holdCount++;
                    if (this.holdCount > 3) {
                        int step = this.scaleToBuffer(5);
                        this.cursor.direction = (byte) crossDir;
                        this.cursor.scroll((byte) crossDir, step, 3);
                        this.holdCount = 0;
                    }
                }
            }
            // Steps are measured per event, so the reference point moves to the current position.
            this.downX = x;
            this.downY = y;
            // Dragging removes any focus group.
            if (this.items.size > 0) {
                this.refreshIfIdle();
                this.clearFocus();
            }
            return true;
        }
        return false;
    }

    public final boolean handleRelease(int x, int y) {
        // Edge scrolling stops on every release, including releases with negative coordinates.
        this.edgeScrolling = false;
        if (x >= 0 && y >= 0) {
            // In text mode the release fixes the last end, hides the menu and passes the selected
            // range to the clipboard screen.
            if (textMode && !BrowserPage2.searchMode) {
                this.seekTo(this.scrollX + x, this.scrollY + y);
                this.focusSelection();
                ((BrowserPage2) this.owner).hideMenu();
                ClipboardScreen.getInstance().finishCopy(((BrowserPage2) this.owner).getSelectedRange());
                return true;
            }
            Display2 display2 = this.getScreen();
            if (Utils.popupMenu != null && display2.handlePopupRelease(x, y)) {
                return true;
            }
            Component focused;
            if ((focused = ((BrowserPage2) this.owner).getFocusedItem()) != null
                    && focused.handlePointerReleased(x + this.scrollX - focused.x, y + this.scrollY - focused.y)) {
                return true;
            }
            this.dragHit = false;
            if (this.getViewMode() <= 1) {
                // A drag released within 600 ms becomes a fling of ten times the last step length.
                // Example: a 12-pixel step gives a fling of 120.
                int elapsed = (int) (System.currentTimeMillis() - this.pressTime);
                if (this.dragStarted && elapsed < 600 && elapsed > 0) {
                    if (this.cursor != null && this.dragLength > 0 && this.buffer != null) {
                        this.cursor.fling(this.dragLength * 10, this.dragDirection, false);
                    }
                    return true;
                }
                // Releasing inside the focused component opens the native editor for a text input.
                // Any other component gets key release 8.
                if (focused != null && hitRect(focused.x, focused.y, focused.width, focused.height, x + this.scrollX, y + this.scrollY)) {
                    if (focused instanceof TextInputItem) {
                        TextInputItem textInput;
                        if ((textInput = (TextInputItem) focused) != null) {
                            textInput.openNativeEditor();
                        }
                    } else {
                        ((BrowserPage2) this.owner).handleKeyRelease(0, 8);
                    }
                } else {
                    // Releasing anywhere else removes the focus group.
                    this.refreshIfIdle();
                    this.clearFocus();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Inclusive on all four edges, so a point on the right or bottom border counts as a hit.
     * Example: rectangle 0,0,10,10 contains point (10,10). containsPoint treats that point
     * differently.
     */
    private static boolean hitRect(int rectX, int rectY, int rectW, int rectH, int px, int py) {
        if (px >= rectX && px <= rectX + rectW && py >= rectY && py <= rectY + rectH) {
            return true;
        }
        return false;
    }

    /**
     * Run by the key-repeat task. pinned makes itemScore ignore x, and key code -100 tells
     * cursor.handleKey that this is a repeat.
     */
    public final void onTimerTick(int action) {
        this.pinned = true;
        this.handleCommand(-100, action);
        this.getScreen().requestRepaint();
    }

    private void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Only actions 1, 2, 5 and 6 repeat, and only outside navigation. Other actions, and every key
     * while navigating, are handled once. A repeating key starts one timer that fires at once and
     * then every 100 ms. A timer that is already running is not replaced.
     */
    public final boolean handleKey(int keyCode, int keyAction) {
        if (keyAction != 6 && keyAction != 1 && keyAction != 5 && keyAction != 2) {
            return this.handleCommand(keyCode, keyAction);
        }
        if (this.navigating) {
            return this.handleCommand(keyCode, keyAction);
        }
        if (this.timer == null) {
            this.timer = new Timer();
            this.timer.schedule(new TickTask(this, keyAction), 0L, 100L);
        }
        return true;
    }

    public final void scrollIntoView(int targetX, int targetY, int targetW, int targetH) {
        // The view scrolls left by the gap when the target starts left of the view, and otherwise
        // right by how far the target's right edge overshoots. Example: scrollX 100, width 240 and
        // a target at x 300 with width 60 scroll right (3) by 20.
        boolean scrollLeft = 0 < this.scrollX - targetX;
        int scrollAmount = scrollLeft ? this.scrollX - targetX : targetX + targetW - this.scrollX - this.width;
        if (scrollAmount > 0) {
            this.cursor.scroll(scrollLeft ? (byte) 2 : (byte) 3, scrollAmount, 0);
        }
        boolean scrollUp = 0 < this.scrollY - targetY;
        // The same rule applies vertically, scrolling up (0) or down (1), with the view height in
        // place of the width.
        int scrollAmount2 = scrollUp ? this.scrollY - targetY : targetY + targetH - this.scrollY - this.getViewHeight();
        if (scrollAmount2 > 0) {
            this.cursor.scroll(scrollUp ? (byte) 0 : (byte) 1, scrollAmount2, 0);
        }
    }

    /**
     * Scrolls a 4-pixel box around the caret of the last end into view, then puts the cursor at
     * the centre of that run.
     */
    private void focusSelection() {
        TextRun selectedRun = (TextRun) ((BrowserPage2) this.owner).getLayoutItems().get(this.selLastLine);
        this.scrollIntoView(selectedRun.charX(this.selLastChar) - 2, selectedRun.y, 4, selectedRun.height);
        this.cursor.moveTo((short) (selectedRun.x + selectedRun.width / 2), selectedRun.y + selectedRun.height / 2);
    }

    /**
     * Collapses the selection onto the character under the cursor.
     */
    public final void syncSelection() {
        this.seekTo(this.cursor.posX, this.cursor.posY);
        this.selFirstLine = this.selLastLine;
        this.selFirstChar = this.selLastChar;
        this.focusSelection();
    }

    /**
     * Finds the run under a content point and sets the last selection end to it. If the page has
     * no runs, the selection is left unchanged.
     */
    public final void seekTo(int targetX, int targetY) {
        ItemList2 runs;
        if ((runs = ((BrowserPage2) this.owner).getLayoutItems()).size == 0) {
            return;
        }
        int lo = 0;
        // Binary search over runs sorted by y and then x. The loop ends with hi on the first run
        // not before the target. With a single run, lo and hi are both 0 and the loop body runs
        // once.
        int hi = runs.size - 1;
        // binary search for the run at the target position, ordered by y then x
        do {
            // + binds tighter than >>, so this is (lo + hi) / 2.
            int mid = lo + hi >> 1;
            TextRun run = (TextRun) runs.get(mid);
            short runX = run.x;
            int runY = run.y;
            // Compares by y and only uses x when the y values are equal. A negative result means
            // the run comes before the target.
            if ((runY - targetY == 0 ? runX - targetX : runY - targetY) < 0) {
                lo = mid;
            } else {
                hi = mid;
            }
        } while (hi - lo > 1);
        // Up to 20 runs before hi are checked for one containing the point. If none does, the end
        // goes to run hi at character 0.
        int startLine = hi - 20;
        if (startLine < 0) {
            startLine = 0;
        }
        int bestLine = hi;
        int bestChar = 0;
        for (; hi >= startLine; hi--) {
            TextRun run = (TextRun) runs.get(hi);
            // With a zero-size second rectangle, rectsIntersect becomes an inclusive
            // point-in-rectangle test.
            if (rectsIntersect(run.x, run.y, run.width, run.height, targetX, targetY, 0, 0)) {
                bestLine = hi;
                int offsetX = targetX - run.x;
                int col = 0;
                int result;
                // Picks the first column whose prefix width reaches the point's offset, or -1 when
                // the point lies past every character. Example: three characters 6 pixels wide
                // with offset 8 give prefix widths 0, 6 and 12, so column 2.
                while (true) {
                    if (col > run.chars.length) {
                        result = -1;
                        break;
                    }
                    run.font.charsWidth(run.chars, 0, col);
                    if (run.font.charsWidth(run.chars, 0, col) >= offsetX) {
                        result = col;
                        break;
                    }
                    col++;
                }
                bestChar = result;
                break;
            }
        }
        this.selLastLine = bestLine;
        this.selLastChar = bestChar;
    }

    /**
     * The main key handler. It adjusts cursor visibility and the text-input edge jumps, then gives
     * the key to search mode, text mode, navigation mode or the cursor, in that order. Finally it
     * handles the zoom toggle keys in mode 1. It returns false when the key should go elsewhere.
     */
    public final boolean handleCommand(int keyCode, int keyAction) {
        boolean isFocusKey = keyAction == 6 || keyAction == 1 || keyAction == 2 || keyAction == 5;
        if (this.cursor != null) {
            // Without a buffer image no key is handled.
            if (this.bufferImage == null) {
                return false;
            }
            // While the cursor is hidden after a tap, any action except 8 brings it back.
            if (!this.cursor.enabled && this.pendingTap && keyAction != 8) {
                this.cursor.activate();
            }
            Component focused = ((BrowserPage2) this.owner).getFocusedItem();
            // With a hidden cursor over a focused text input, a direction key puts the cursor at
            // that edge of the field, or 30 pixels inside the view when that edge is off screen.
            // Example for action 1: input y 350 with scrollY 400 moves the cursor to y 430.
            if (isFocusKey && focused != null && focused instanceof TextInputItem && !this.cursor.enabled) {
                TextInputItem textInput = (TextInputItem) focused;
                byte direction = (byte) keyAction;
                if (this.cursor != null && textInput != null) {
                    switch (direction) {
                        case 1: {
                            int targetY = textInput.y > this.scrollY ? textInput.y : this.scrollY + 30;
                            int deltaY = this.cursor.posY - targetY;
                            this.cursor.moveTo(this.cursor.posX, this.cursor.posY - deltaY);
                            break;
                        }
                        case 2: {
                            int targetX = textInput.x > this.scrollX ? textInput.x : this.scrollX + 30;
                            int deltaX = this.cursor.posX - targetX;
                            this.cursor.moveTo((short) (this.cursor.posX - deltaX), this.cursor.posY);
                            break;
                        }
                        case 5: {
                            int targetX;
                            if ((targetX = textInput.x + textInput.width) > this.scrollX + this.width) {
                                targetX = this.scrollX + this.width - 30;
                            }
                            int deltaX = targetX - this.cursor.posX;
                            this.cursor.moveTo((short) (this.cursor.posX + deltaX), this.cursor.posY);
                            break;
                        }
                        case 6: {
                            int targetY;
                            if ((targetY = textInput.y + textInput.height) > this.scrollY + this.getViewHeight()) {
                                targetY = this.scrollY + this.getViewHeight() - 30;
                            }
                            int deltaY = targetY - this.cursor.posY;
                            this.cursor.moveTo(this.cursor.posX, this.cursor.posY + deltaY);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            // The cursor is shown again, except for action 8 while a tap is pending.
            if (!this.pendingTap || keyAction != 8) {
                this.cursor.enabled = true;
            }
        }
        if (keyAction != 8) {
            this.pendingTap = false;
        }
        // Any command shows the scroll bars.
        this.buildShadows();
        // Returning false lets the scrolling display handle the key.
        if (this.scrolling) {
            return false;
        }
        if (BrowserPage2.searchMode) {
            // the soft keys (下一个, 取消) go on to the bar
            return !Display2.isSoftKeyPress(keyCode, keyAction) && !Display2.isSoftKeyRelease(keyCode, keyAction);
        }
        if (textMode) {
            ItemList2 list = ((BrowserPage2) this.owner).getLayoutItems();
            if (2 == keyAction) {
                // Moving left from column 0 goes to the end of the previous line, and at the very
                // start it stays at 0,0.
                this.selLastChar--;
                if (this.selLastChar < 0) {
                    this.selLastLine--;
                    if (this.selLastLine < 0) {
                        this.selLastLine = 0;
                        this.selLastChar = 0;
                    } else {
                        this.selLastChar = ((TextRun) list.get(this.selLastLine)).chars.length;
                    }
                }
            } else if (5 == keyAction) {
                // Moving right past the end of a line goes to the start of the next one. On the
                // last line it steps back, so it stays at the end.
                this.selLastChar++;
                if (this.selLastChar > ((TextRun) list.get(this.selLastLine)).chars.length) {
                    this.selLastLine++;
                    if (this.selLastLine >= list.size) {
                        this.selLastLine--;
                        this.selLastChar--;
                    } else {
                        this.selLastChar = 0;
                    }
                }
            } else if (1 == keyAction) {
                // Runs whose y lies within 4 pixels count as one row. seekTo then picks the
                // character nearest the caret's x on the row found.
                int line = this.selLastLine;
                int lineY = -1;
                int currentY = ((TextRun) list.get(this.selLastLine)).y;
                // walk back to the first run on another row
                for (; line >= 0 && Math.abs((lineY = ((TextRun) list.get(line)).y) - currentY) < 4; line--) {
                }
                if (lineY != currentY) {
                    this.seekTo(((TextRun) list.get(this.selLastLine)).charX(this.selLastChar), lineY);
                }
            } else {
                // In text mode, actions other than the four directions are not handled.
                if (6 != keyAction) {
                    return false;
                }
                int line = this.selLastLine;
                int lineY = -1;
                int currentY = ((TextRun) list.get(this.selLastLine)).y;
                // walk forward to the first run on another row
                for (; line < list.size && Math.abs((lineY = ((TextRun) list.get(line)).y) - currentY) < 4; line++) {
                }
                if (lineY != currentY) {
                    this.seekTo(((TextRun) list.get(this.selLastLine)).charX(this.selLastChar), lineY);
                }
            }
            this.focusSelection();
            // Unless anchored, the first end follows the last, so the selection stays collapsed.
            if (!this.anchored) {
                this.selFirstLine = this.selLastLine;
                this.selFirstChar = this.selLastChar;
            }
            return true;
        }
        if (this.navigating) {
            // In navigation, action 1 focuses the previous item, 6 the next, and 2 and 5 page up
            // and down.
            if (keyAction == 1) {
                BrowserPage2 page = (BrowserPage2) this.owner;
                ItemList2 content = page.getItems();
                ItemList2 tileGrid;
                if ((tileGrid = page.getTiles()).size > 0) {
                    // The first tile's height is used for every row when finding the row at the
                    // bottom of the view.
                    int tileH = ((ClipRect) tileGrid.get(0)).height;
                    // A focus group that has scrolled out of view is dropped, so the search starts
                    // again from the visible area.
                    if (!this.hasVisibleItem(0)) {
                        this.clearFocus();
                    }
                    Item nextItem = null;
                    // With no focus, the search goes from the row at the bottom of the view
                    // upward. It stops at the first row above the view and picks the
                    // highest-scoring item whose bottom edge is still in view. Example: scrollY 0,
                    // view 300 and tile height 100 start at row 3.
                    if (this.focusItem == null) {
                        int viewBottom = this.scrollY + this.getViewHeight();
                        int bestRating = viewBottom * this.rowWeight + 1;
                        int startRow = viewBottom / tileH;
                        if (startRow >= tileGrid.size) {
                            startRow = tileGrid.size - 1;
                        }
                        for (int r = startRow; r >= 0; r--) {
                            ClipRect cell = (ClipRect) tileGrid.get(r);
                            if (cell.bottom() < this.scrollY) {
                                break;
                            }
                            ItemList2 indices = cell.indices();
                            for (int idx = 0; idx < indices.size; idx++) {
                                Item candidate;
                                int score;
                                // The search skips the current focus, kind-0 items and id -2.
                                if ((candidate = (Item) content.get(((Integer) indices.get(idx)).intValue())) != this.focusItem
                                        && candidate.kind != 0 && -2 != candidate.id
                                        && (score = this.itemScore(candidate, true)) < bestRating) {
                                    if (nextItem == null) {
                                        nextItem = candidate;
                                    } else if (score > this.itemScore(nextItem, true)) {
                                        nextItem = candidate;
                                    }
                                }
                            }
                        }
                        // At the top with nothing found, the key is passed on.
                        if (this.scrollY <= 0 && nextItem == null) {
                            return false;
                        }
                        // A null target makes scrollToItem page up instead.
                        this.scrollToItem(nextItem, false);
                        return true;
                    }
                    // With a focus, the search steps back to the nearest earlier item with another
                    // id and a kind other than 0.
                    int curIdx = content.indexOf(this.focusItem);
                    for (; --curIdx >= 0 && ((nextItem = (Item) content.get(curIdx)).id == this.focusItem.id
                            || nextItem.kind == 0); nextItem = null) {
                    }
                    // When there is no earlier item and the view is already at the top, the method
                    // falls through and returns false.
                    if (curIdx >= 0 || nextItem != null || this.scrollY > 0) {
                        this.scrollToItem(nextItem, false);
                        return true;
                    }
                }
            } else if (keyAction == 6) {
                if (!this.scrolling) {
                    return this.focusNext();
                }
            } else if (keyAction == 2) {
                // Page up only works below the top. Focus is kept, and its component set again on
                // the page, when the group is visible one page up. Otherwise focus is cleared.
                if (this.scrollY > 0) {
                    if (!this.hasVisibleItem(-this.getViewHeight())) {
                        this.clearFocus();
                    } else if (this.focusItem != null) {
                        Component browserItem;
                        if ((browserItem = this.focusItem.createComponent((BrowserPage2) this.owner)) != null) {
                            ((BrowserPage2) this.owner).setFocusedItem(browserItem);
                        }
                    }
                    this.scrollPage((byte) 0, false);
                    return true;
                }
            } else if (keyAction == 5) {
                boolean result = true;
                // Page down still flings at the bottom, but then returns false. Example: view 300
                // with scrollY 700 on content 1000 gives false.
                int newBottom = this.getViewHeight() + this.scrollY;
                if (newBottom >= this.owner.contentHeight) {
                    result = false;
                } else if (!this.hasVisibleItem(this.getViewHeight())) {
                    this.clearFocus();
                } else if (this.focusItem != null) {
                    Component browserItem;
                    if ((browserItem = this.focusItem.createComponent((BrowserPage2) this.owner)) != null) {
                        ((BrowserPage2) this.owner).setFocusedItem(browserItem);
                    }
                }
                this.scrollPage((byte) 1, false);
                return result;
            }
            return false;
        }
        // In free-cursor mode the cursor gets the key first, and -100 marks a timer repeat.
        if (this.cursor != null && this.cursor.handleKey(keyAction, keyCode == -100)) {
            return true;
        }
        // In mode 1, key code 53 toggles the zoom when there is no focus group, and it is used up
        // either way.
        if (keyCode == 53) {
            if (this.mode == 1) {
                if (this.items.size <= 0) {
                    this.doubleTapAction();
                }
                return true;
            }
        } else if (keyAction == 8 && this.mode == 1) {
            if (this.getViewMode() != 1) {
                this.doubleTapAction();
            }
            return true;
        }
        return false;
    }

    /**
     * Stops key repeat and unpins the order used by itemScore. Every path returns false, so back
     * is always passed on. In free-cursor mode cursor.handleKey(-101) runs for its side effects.
     */
    public final boolean handleBack(int keyAction) {
        this.cancelTimer();
        this.pinned = false;
        if (this.scrolling) {
            return false;
        }
        if (keyAction == 8) {
            return false;
        }
        if (this.navigating) {
            return false;
        }
        if (this.cursor != null && this.cursor.handleKey(-101, false)) {
            return false;
        }
        return false;
    }

    /**
     * Flings by the view height minus one line of text and 2 pixels, so a line stays visible
     * across the jump. Example: view 300 with a 16-pixel font flings 282. The default line height
     * is 13.
     */
    public final void scrollPage(byte direction, boolean slowMode) {
        if (this.cursor != null) {
            if (this.bufferImage == null) {
                return;
            }
            int lineHeight = 13;
            Font font;
            if (this.owner != null && this.owner instanceof BrowserPage2 && (font = ((BrowserPage2) this.owner).getFont()) != null) {
                lineHeight = font.getHeight();
            }
            this.cursor.fling(this.getViewHeight() - lineHeight - 2, direction, slowMode);
        }
    }

    /**
     * Focuses the next item. With no focus it searches from the top row down until the rows pass
     * the bottom of the view, and picks the lowest score above scrollY * rowWeight - 1. With a
     * focus it takes the next item with another id. It returns false at the end of content with
     * nothing left.
     */
    private boolean focusNext() {
        BrowserPage2 page = (BrowserPage2) this.owner;
        ItemList2 content = page.getItems();
        ItemList2 tileGrid;
        if ((tileGrid = page.getTiles()).size <= 0) {
            return false;
        }
        int tileH = ((ClipRect) tileGrid.get(0)).height;
        if (!this.hasVisibleItem(0)) {
            this.clearFocus();
        }
        Item nextItem = null;
        if (this.focusItem == null) {
            // Example: scrollY 200 gives 199999, so an item at y 200, x 0 with a score of 200000
            // is accepted.
            int minRating = this.scrollY * this.rowWeight - 1;
            int startRow;
            // 0 / tileH is always 0, so the scan starts at the first row.
            if ((startRow = 0 / tileH) >= tileGrid.size) {
                startRow = tileGrid.size - 1;
            }
            // skipGroup stays -2 in this branch, so items with id -2 are skipped, as in the upward
            // search.
            int skipGroup = -2;
            if (this.focusItem != null) {
                skipGroup = this.focusItem.id;
            }
            ClipRect tile;
            for (int r = startRow; r < tileGrid.size && (tile = (ClipRect) tileGrid.get(r)).top - this.scrollY <= this.getViewHeight(); r++) {
                ItemList2 indices = tile.indices();
                for (int idx = 0; idx < indices.size; idx++) {
                    Item candidate;
                    if ((candidate = (Item) content.get(((Integer) indices.get(idx)).intValue())) != this.focusItem
                            && candidate.kind != 0 && skipGroup != candidate.id) {
                        int score;
                        if ((score = this.itemScore(candidate, false)) > minRating) {
                            if (nextItem == null) {
                                nextItem = candidate;
                            } else if (score < this.itemScore(nextItem, false)) {
                                nextItem = candidate;
                            }
                        }
                    }
                }
            }
            this.scrollToItem(nextItem, true);
            return true;
        }
        // Steps forward to the first later item with another id and a kind other than 0.
        int curIdx = content.indexOf(this.focusItem);
        while (true) {
            curIdx++;
            if (curIdx >= content.size
                    || (nextItem = (Item) content.get(curIdx)).id != this.focusItem.id && nextItem.kind != 0) {
                break;
            }
            nextItem = null;
        }
        if (nextItem == null && this.scrollY + this.getViewHeight() >= this.owner.contentHeight) {
            return false;
        }
        this.scrollToItem(nextItem, true);
        return true;
    }

    /**
     * Moves focus to the target, or flings a quarter of the view height in the direction of travel
     * when no target is given. It also flings when the target sits against the edge it is moving
     * toward. If the new group ends up wholly out of view, the fling goes the opposite way
     * instead.
     */
    private void scrollToItem(Item focusTarget, boolean scrollDown) {
        boolean needPage = false;
        int pageDistance = this.getViewHeight() / 4;
        if (focusTarget != null) {
            // The target counts as near an edge when its bottom is within 10 pixels of the view's
            // bottom or its top within 10 of the view's top.
            if (focusTarget.y + focusTarget.height - this.scrollY > this.getViewHeight() - 10 || focusTarget.y < this.scrollY + 10) {
                if (scrollDown) {
                    // Moving down, the view pages only if more content lies below and the target's
                    // top is in the last 20 pixels of the view.
                    if (this.scrollY + this.getViewHeight() < this.owner.contentHeight
                            && focusTarget.y - this.scrollY >= this.getViewHeight() - 20) {
                        needPage = true;
                    }
                } else if (this.scrollY > 0 && focusTarget.y + focusTarget.height < this.scrollY + 20) {
                    needPage = true;
                }
            }
            if (!needPage) {
                Item oldFocus = null;
                if (this.items.size > 0) {
                    oldFocus = (Item) this.items.get(0);
                }
                this.moveSelection(focusTarget, oldFocus);
                boolean visible = false;
                for (int i = 0; i < this.items.size; i++) {
                    Item item;
                    if ((item = (Item) this.items.get(i)).y <= this.scrollY + this.getViewHeight() && item.y + item.height >= this.scrollY) {
                        visible = true;
                        break;
                    }
                }
                if (!visible) {
                    scrollDown = !scrollDown;
                    needPage = true;
                }
            }
        } else {
            needPage = true;
        }
        if (needPage) {
            this.cursor.fling(pageDistance, (byte) (scrollDown ? 1 : 0), false);
        }
    }

    /**
     * Tells whether any member of the focus group overlaps the view shifted by offset. The edges
     * are strict. Offset 0 tests the current view, and plus or minus the view height tests the
     * next or previous page.
     */
    private boolean hasVisibleItem(int offset) {
        for (int i = 0; i < this.items.size; i++) {
            Item item;
            if ((item = (Item) this.items.get(i)).y - this.scrollY - offset < this.getViewHeight()
                    && item.y + item.height > this.scrollY + offset) {
                return true;
            }
        }
        return false;
    }

    /**
     * A row-by-row key: the item's top (or bottom) times rowWeight, plus x unless pinned. Example:
     * y 40, height 20 and x 15 score 40015 by top and 60015 by bottom.
     */
    private int itemScore(Item item, boolean bottomEdge) {
        if (this.pinned) {
            return (item.y + (bottomEdge ? item.height : (short) 0)) * this.rowWeight;
        }
        return (item.y + (bottomEdge ? item.height : (short) 0)) * this.rowWeight + item.x;
    }

    /**
     * Unfocuses the page's component and empties the group and its outlines. A kind-3 first member
     * is queued for repaint, including the label area above a text input, but only while the
     * cursor has no animation timer. With a non-empty group the cursor must exist.
     */
    public final void clearFocus() {
        ((BrowserPage2) this.owner).setFocusedItem((Component) null);
        Item item;
        if (this.items.size > 0 && (this.cursor.animTimer == null ? 0 : 1) == 0 && (item = (Item) this.items.get(0)).kind == 3) {
            int labelHeight = 0;
            if (item.component != null && item.component instanceof TextInputItem) {
                labelHeight = ((TextInputItem) item.component).getLabelWidth();
            }
            this.addDirty(item.x, item.y - labelHeight, item.width, item.height + labelHeight);
        }
        this.hitList.clear();
        this.items.clear();
        this.focusItem = null;
    }

    public final int getViewHeight() {
        // The margin is taken from the bottom, where the magnifier preview is drawn.
        return this.height - this.topMargin;
    }

    public final int getViewWidth() {
        return this.width;
    }

    public final short getLeftOffset() {
        return this.scrollX;
    }

    public final void setOffset(short scrollX, int scrollY) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    public final int toBufferX(int value) {
        // Converts with buffer.toScreen and needs a buffer.
        return this.buffer.toScreen(value);
    }

    public final int scaleToBuffer(int value) {
        // Returns 1 when there is no buffer, so callers still get a non-zero size.
        if (this.buffer == null) {
            return 1;
        }
        return this.buffer.toBuffer(value);
    }

    public final int getContentHeight() {
        return this.owner.contentHeight;
    }

    public final int getContentWidth() {
        return this.owner.contentWidth;
    }

    public final int getScrollY() {
        return this.scrollY;
    }

    public final Item firstItem() {
        if (this.items.size <= 0) {
            return null;
        }
        return (Item) this.items.get(0);
    }

    public final void refreshIfIdle() {
        if (!this.navigating) {
            this.clearFocus();
        }
    }

    public final ClipRect viewRect() {
        // The visible area in content coordinates: the view's screen size converted to buffer
        // units, placed at the scroll offset.
        return new ClipRect(this.scrollX, this.scrollY, this.scaleToBuffer(this.width), this.scaleToBuffer(this.getViewHeight()));
    }

    public final short centerX() {
        return (short) (this.scrollX + this.scaleToBuffer(this.width) / 2);
    }

    public final short centerY() {
        return (short) (this.scrollY + this.scaleToBuffer(this.getViewHeight()) / 2);
    }

    /**
     * Looks for a new focus among items in tiles that the point or area touches. hitMode 10 takes
     * the first item containing the point. Other modes take the overlapping item nearest the
     * point, filtered by direction relative to the old focus. It returns true when that differs
     * from the old focus. With expand false it only reports the item in results. With expand true
     * it moves the selection.
     */
    public final boolean hitTest(int targetX, int targetY, int areaX, int areaY, int areaW, int areaH, boolean expand,
            boolean skipCurrent, byte hitMode, ItemList2 results) {
        boolean changed = false;
        Item oldFocus = null;
        if (this.items.size > 0) {
            oldFocus = (Item) this.items.get(0);
        }
        Item chosen = oldFocus;
        int bestScore = -1;
        Item bestItem = null;
        BrowserPage2 page = (BrowserPage2) this.owner;
        ItemList2 content = page.getItems();
        ItemList2 tileGrid = page.getTiles();
        boolean done = false;
        for (int r = 0; !done && r < tileGrid.size; r++) {
            ClipRect tile = (ClipRect) tileGrid.get(r);
            boolean rectHit;
            if (hitMode == 10) {
                rectHit = hitRect(tile.left, tile.top, tile.width, tile.height, targetX, targetY);
            } else {
                rectHit = rectsIntersect(tile.left, tile.top, tile.width, tile.height, areaX, areaY, areaW, areaH);
            }
            if (rectHit) {
                ItemList2 indices = tile.indices();
                for (int idx = 0; idx < indices.size; idx++) {
                    Item candidate = (Item) content.get(((Integer) indices.get(idx)).intValue());
                    // skipCurrent leaves out the current focus, and kind-0 items are never
                    // candidates.
                    if ((!skipCurrent || candidate != oldFocus) && candidate.kind != 0) {
                        boolean overlaps;
                        if (hitMode == 10) {
                            if (hitRect(candidate.x, candidate.y, candidate.width, candidate.height, targetX, targetY)) {
                                bestItem = candidate;
                                done = true;
                                break;
                            }
                            overlaps = false;
                        } else {
                            overlaps = rectsIntersect(candidate.x, candidate.y, candidate.width, candidate.height, areaX, areaY, areaW, areaH);
                        }
                        if (overlaps) {
                            // distance from the target point to the nearest point of the item
                            int cx = targetX >= candidate.x + candidate.width ? candidate.x + candidate.width : targetX;
                            int clampedX = cx <= candidate.x ? (int) candidate.x : cx;
                            int cy = targetY >= candidate.y + candidate.height ? candidate.y + candidate.height : targetY;
                            int clampedY = cy <= candidate.y ? candidate.y : cy;
                            int dx = targetX - clampedX;
                            int dy = targetY - clampedY;
                            // The axis across the direction of travel is weighted four times.
                            // Example in mode 1: dx 5 and dy 10 become 20 and 10, a score of 500.
                            if (hitMode != 3 && hitMode != 2) {
                                dx <<= 2;
                            } else {
                                dy <<= 2;
                            }
                            int score = dx * dx + dy * dy;
                            if (bestScore == -1 || bestScore > score) {
                                // The old focus only becomes the fallback when nothing else has
                                // scored yet, and it never sets bestScore, so any later candidate
                                // replaces it.
                                if (candidate == oldFocus) {
                                    if (bestScore == -1) {
                                        bestItem = candidate;
                                    }
                                } else if (oldFocus == null || oldFocus.x != candidate.x || oldFocus.y != candidate.y
                                        || oldFocus.width != candidate.width || oldFocus.height != candidate.height) {
                                    boolean accept = true;
                                    if (oldFocus != null) {
                                        // Direction filters: 2 needs an item further left, 3 one
                                        // whose right edge reaches further right (both with the
                                        // top above the old item's middle), 0 one strictly higher,
                                        // and 1 one whose bottom is lower.
                                        if (hitMode == 2) {
                                            accept = candidate.x < oldFocus.x && candidate.y < oldFocus.y + oldFocus.height / 2;
                                        } else if (hitMode == 3) {
                                            accept = candidate.x + candidate.width > oldFocus.x + oldFocus.width
                                                    && candidate.y < oldFocus.y + oldFocus.height / 2;
                                        }
                                        if (hitMode == 0) {
                                            accept = candidate.y < oldFocus.y;
                                        }
                                        if (hitMode == 1) {
                                            accept = candidate.y + candidate.height > oldFocus.y + oldFocus.height;
                                        }
                                    }
                                    if (accept) {
                                        bestScore = score;
                                        bestItem = candidate;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (bestItem != null && oldFocus != bestItem) {
            changed = true;
        }
        // Without expand the result is only reported and focus stays where it is.
        if (changed && !expand) {
            if (results != null) {
                results.add(bestItem);
            }
            return true;
        }
        if (bestItem != null) {
            chosen = bestItem;
            if (results != null && !expand) {
                results.add(bestItem);
            }
        }
        if (changed && oldFocus != chosen) {
            this.moveSelection(chosen, oldFocus);
        }
        return changed;
    }

    public final boolean hitTestSimple(int px, int py, int rectX, int rectY, int rectW, int rectH, boolean expand, byte hitMode) {
        return this.hitTest(px, py, rectX, rectY, rectW, rectH, expand, false, hitMode, null);
    }

    /**
     * Focuses newItem. It places a new page component at its bounds, rebuilds the group of items
     * sharing its id, and builds one outline for each member. The old item's area is repainted
     * afterwards.
     */
    public final void moveSelection(Item newItem, Item skipItem) {
        if (newItem != null) {
            Component result;
            if ((result = newItem.createComponent((BrowserPage2) this.owner)) != null) {
                // This depth is one above Integer.MIN_VALUE.
                result.depth = -2147483647;
                result.x = newItem.x;
                result.y = newItem.y;
                result.width = newItem.width;
                result.height = newItem.height;
                ((BrowserPage2) this.owner).setFocusedItem(result);
                if (newItem instanceof PictureItem) {
                    result.contentItem = (PictureItem) newItem;
                } else if (newItem instanceof ActionElement) {
                    result.contentItem = ((ActionElement) newItem).element;
                }
            }
            // Within the same group only the order changes, putting newItem first, and the
            // outlines stay as they are.
            if (skipItem != null && skipItem.id == newItem.id) {
                this.items.remove(newItem);
                this.items.insert(0, newItem);
            } else {
                this.hitList.clear();
                this.items.clear();
                this.items.add(newItem);
                BrowserPage2 page = (BrowserPage2) this.owner;
                // fillDisabled stays true only when the group is made of pictures or a single
                // action element. Any other non-picture member turns it off.
                this.hitList.fillDisabled = newItem instanceof PictureItem || newItem instanceof ActionElement;
                int group;
                // id -1 means the item belongs to no group.
                if ((group = newItem.id) != -1) {
                    ItemList2 content = page.getItems();
                    for (int i = 0; i < content.size; i++) {
                        Item other;
                        if ((other = (Item) content.get(i)).id == group && other != newItem) {
                            if (!(other instanceof PictureItem)) {
                                this.hitList.fillDisabled = false;
                            }
                            this.items.add(other);
                        }
                    }
                }
                Object[] array = this.items.toArray();
                int i = 0;
                while (i < array.length) {
                    Item member = (Item) array[i];
                    ClipRect rect1 = new ClipRect(member.x, member.y, member.width, member.height);
                    boolean joinedX = false;
                    boolean joinedY = false;
                    // stretch the outline so that neighbouring parts of one group join up
                    for (int j = 0; j < array.length; j++) {
                        if (i != j) {
                            Item neighbour = (Item) array[j];
                            ClipRect rect2 = new ClipRect(neighbour.x, neighbour.y, neighbour.width, neighbour.height);
                            boolean apartX = !(rect1.right() >= rect2.left && rect2.right() > rect1.left);
                            boolean apartY = !(rect1.bottom() >= rect2.top && rect2.bottom() > rect1.top);
                            boolean nearX = rect1.left - 4 <= rect2.right() && rect1.right() >= rect2.left;
                            boolean nearY = rect1.top - 10 <= rect2.bottom() && rect1.bottom() >= rect2.top;
                            // Example: a rectangle with left 50 next to a neighbour on the same
                            // row with right 46 is 4 pixels away. Left becomes 47 and width grows
                            // by 3.
                            if (!joinedX && apartX && !apartY && nearX) {
                                joinedX = true;
                                int gap;
                                if ((gap = Math.abs(rect1.left - rect2.right())) <= 0) {
                                    gap = 0;
                                }
                                rect1.left -= gap - 1;
                                rect1.width += gap - 1;
                            }
                            if (!joinedY && apartY && nearX && nearY) {
                                joinedY = true;
                                int gap;
                                // Vertical joins only stretch for gaps of 2 pixels or more.
                                if ((gap = Math.abs(rect1.top - rect2.bottom())) >= 2) {
                                    rect1.top -= gap - 1;
                                    rect1.height += gap - 1;
                                }
                            }
                            if (joinedX && joinedY) {
                                break;
                            }
                        }
                    }
                    ClipRegionPainter regionList = this.hitList;
                    int insertAt = 0;
                    // Each outline is grown by one pixel on every side.
                    int newX = rect1.left - 1;
                    int newY = rect1.top - 1;
                    int newW = rect1.width + 2;
                    int newH = rect1.height + 2;
                    int slotIndex = 0;
                    // insert sorted by y then x, skipping exact duplicates
                    while (true) {
                        // insertAt ends just after the last rectangle that sorts before the new
                        // one. An exact duplicate ends the scan without inserting. Any insertion
                        // clears the cached edges, so they are rebuilt.
                        if (slotIndex < regionList.rects.size()) {
                            ClipRect slot;
                            if ((slot = (ClipRect) regionList.rects.elementAt(slotIndex)).left != newX || slot.top != newY
                                    || slot.width != newW || slot.height != newH) {
                                if (newY > slot.top) {
                                    insertAt = slotIndex + 1;
                                } else if (newY == slot.top && newX > slot.left) {
                                    insertAt = slotIndex + 1;
                                }
                                slotIndex++;
                                continue;
                            }
                        } else {
                            ClipRect toInsert = new ClipRect(newX, newY, newW, newH);
                            regionList.rects.insertElementAt(toInsert, insertAt);
                            if (!regionList.edges.isEmpty()) {
                                regionList.edges.removeAllElements();
                            }
                        }
                        i++;
                        break;
                    }
                }
            }
            // focusItem is only tracked in navigation.
            if (this.navigating) {
                this.focusItem = newItem;
            }
        }
        // The previous item's area, including the label above a text input, is repainted so that
        // its old look is cleared.
        if (skipItem != null && skipItem.kind == 3) {
            int labelHeight = 0;
            if (skipItem.component != null && skipItem.component instanceof TextInputItem) {
                labelHeight = ((TextInputItem) skipItem.component).getLabelWidth();
            }
            this.addDirty(skipItem.x, skipItem.y - labelHeight, skipItem.width, skipItem.height + labelHeight);
        }
    }

    /**
     * Builds a rectangle beside (cx,cy) for a direction: 0 above and 1 below (w and h swapped, so
     * w is the extent along the direction), 2 to the left, 3 to the right, and 4 a half-size
     * rectangle centred on the point. It is then clipped to the view. Example: direction 3 with
     * point (100,50), w 40 and h 20 gives left 100, top 40, 40 by 20.
     */
    public final ClipRect anchorRect(int cx, int cy, int w, int h, byte direction) {
        int left = 0;
        int top = 0;
        int height = 0;
        int width = 0;
        switch (direction) {
            case 0:
                left = (short) (cx - h / 2);
                top = cy - w;
                width = h;
                height = w;
                break;
            case 1:
                left = (short) (cx - h / 2);
                top = cy;
                width = h;
                height = w;
                break;
            case 2:
                left = (short) (cx - w);
                top = cy - h / 2;
                width = w;
                height = h;
                break;
            case 3:
                left = cx;
                top = cy - h / 2;
                width = w;
                height = h;
                break;
            case 4:
                left = (short) (cx - w / 4);
                top = cy - h / 4;
                width = (short) (w / 2);
                height = (short) (h / 2);
                break;
            default:
                break;
        }
        ClipRect result = new ClipRect(left, top, width, height);
        result.intersect(this.scrollX, this.scrollY, this.scaleToBuffer(this.width), this.scaleToBuffer(this.getViewHeight()));
        return result;
    }

    /**
     * Half-open, so a point on the right or bottom border lies outside, unlike hitRect.
     */
    public static boolean containsPoint(int rx, int ry, int rw, int rh, int px, int py) {
        if (px < rx + rw && px >= rx && py < ry + rh && py >= ry) {
            return true;
        }
        return false;
    }

    /**
     * True when the point is inside the view and inside a central safe zone. With lookAhead it
     * must also be inside that zone moved 89 pixels toward the travel direction. Directions 0 and
     * 1 use a band of half the view height centred vertically. The others use a column of half the
     * view width centred horizontally. Example: view height 320 at scrollY 0 gives a band from y
     * 80 to 240.
     */
    public final boolean ensureVisible(byte direction, short px, int py, boolean lookAhead) {
        if (!this.viewRect().contains(px, py)) {
            return false;
        }
        short halfW = (short) (this.scaleToBuffer(this.width) / 2);
        int halfH = this.scaleToBuffer(this.getViewHeight()) / 2;
        ClipRect safeZone;
        if (direction != 0 && direction != 1) {
            safeZone = new ClipRect(this.centerX() - halfW / 2, this.scrollY, halfW, halfH << 2);
        } else {
            safeZone = new ClipRect(this.scrollX, this.centerY() - halfH / 2, halfW << 2, halfH);
        }
        boolean aheadVisible = true;
        if (lookAhead) {
            short zoneX = safeZone.left;
            int zoneY = safeZone.top;
            switch (direction) {
                case 0:
                    zoneY -= 89;
                    break;
                case 1:
                    zoneY += 89;
                    break;
                case 2:
                    zoneX -= 89;
                    break;
                case 3:
                    zoneX += 89;
                    break;
                default:
                    break;
            }
            aheadVisible = new ClipRect(zoneX, zoneY, safeZone.width, safeZone.height).contains(px, py);
        }
        if (safeZone.contains(px, py) && aheadVisible) {
            return true;
        }
        return false;
    }

    public final void refreshScreen() {
        this.getScreen().requestRepaint();
    }

    /**
     * Inclusive on all edges, so rectangles that only touch still intersect.
     */
    public static boolean rectsIntersect(int rectX, int rectY, int rectW, int rectH, int otherX, int otherY, int otherW, int otherH) {
        if (rectX <= otherX + otherW && rectX + rectW >= otherX && rectY <= otherY + otherH && rectY + rectH >= otherY) {
            return true;
        }
        return false;
    }

    public final Graphics2 getBuffer() {
        return this.buffer;
    }

    /**
     * Repaints only items listed in the page's anchor image groups that touch the clip. Dirty
     * tracking is off during the pass. Running out of memory on one item is reported and painting
     * goes on. After the pass each group drops its image unless it is scaled.
     */
    public final void paintVisible(Graphics2 graphics2, int clipX, int clipY, int clipW, int clipH) {
        if (this.painting) {
            return;
        }
        this.painting = true;
        graphics2.trackDirty = false;
        int saveX = graphics2.getClipX();
        int saveY = graphics2.getClipY();
        int saveW = graphics2.getClipWidth();
        int saveH = graphics2.getClipHeight();
        graphics2.forceClip = true;
        graphics2.setClip(clipX, clipY, clipW, clipH);
        try {
            BrowserPage2 page = (BrowserPage2) this.owner;
            ItemList2 imageGroups = page.anchors;
            for (int gi = 0; gi < imageGroups.size; gi++) {
                ImageHolder group;
                int count = (group = (ImageHolder) imageGroups.get(gi)).cache.size;
                for (int slot = 0; slot < count; slot++) {
                    int index = ((Integer) group.cache.get(slot)).intValue();
                    Item item;
                    if (rectsIntersect((item = (Item) page.getItems().get(index)).x, item.y, item.width, item.height, clipX, clipY, clipW, clipH)) {
                        try {
                            item.paint(page, this.inverted ? (byte) 1 : (byte) 0, graphics2);
                        } catch (OutOfMemoryError e) {
                            this.handleOutOfMemory();
                            System.gc();
                        }
                    }
                }
                if (!group.scaled) {
                    group.image = null;
                }
            }
        } catch (Exception e) {
            this.handleOutOfMemory();
        } finally {
            this.painting = false;
        }
        graphics2.setClip(saveX, saveY, saveW, saveH);
        graphics2.trackDirty = true;
    }

    public final Image getBufferImage() {
        return this.bufferImage;
    }

    /**
     * Copies pixels within the buffer image in raw image coordinates. The translation and clip are
     * removed for the copy and restored afterwards. The source must lie fully inside the image, or
     * nothing is copied.
     */
    public final void copyRegion(int srcX, int srcY, int regionW, int regionH, int x, int y) {
        Graphics2 buf;
        if ((buf = this.buffer) == null) {
            return;
        }
        Graphics g = buf.graphics;
        int viewMode = buf.viewMode;
        Image srcImg = this.bufferImage;
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        if (srcImg == null) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.translate(-tx, -ty);
        g.setClip(0, 0, srcImg.getWidth(), srcImg.getHeight());
        if (srcX >= 0 && srcY >= 0 && regionW > 0 && regionH > 0 && srcX + regionW <= srcImg.getWidth() && srcY + regionH <= srcImg.getHeight()) {
            // Fast copyArea is used in view mode 1 or below, or after a fallback. 20 is
            // Graphics.TOP | Graphics.LEFT.
            if (Utils.fastCopy && (viewMode <= 1 || this.copyFallback)) {
                g.copyArea(srcX, srcY, regionW, regionH, x, y, 20);
            } else {
                try {
                    // Needs regionW * regionH ints. Running out of memory switches to copyArea for
                    // good.
                    int[] row = new int[regionW * regionH];
                    srcImg.getRGB(row, 0, regionW, srcX, srcY, regionW, regionH);
                    g.drawRGB(row, 0, regionW, x, y, regionW, regionH, false);
                } catch (OutOfMemoryError e) {
                    g.copyArea(srcX, srcY, regionW, regionH, x, y, 20);
                    this.copyFallback = true;
                }
            }
        }
        g.translate(tx, ty);
        g.setClip(cx, cy, cw, ch);
    }

    private void addDirty(int dx, int dy, int dw, int dh) {
        this.queueDirty(new ClipRect(dx, dy, dw, dh));
    }

    /**
     * Clips the rectangle to the visible area in buffer coordinates and queues a copy when
     * anything is left. The rectangle that is passed in is changed by the clipping.
     */
    public final void addDirtyRect(ClipRect rect) {
        if (rect != null && this.buffer != null) {
            rect.intersect(-this.buffer.getTranslateX(), -this.buffer.getTranslateY(), this.scaleToBuffer(this.width),
                    this.scaleToBuffer(this.getViewHeight()));
            if (rect.width != 0 && rect.height != 0
                    && rectsIntersect(rect.left, rect.top, rect.width, rect.height, -this.buffer.getTranslateX(),
                            -this.buffer.getTranslateY(), this.scaleToBuffer(this.width), this.scaleToBuffer(this.getViewHeight()))) {
                this.queueDirty(new ClipRect(rect.left, rect.top, rect.width, rect.height));
            }
        }
    }

    /**
     * A zero rectangle flagged with mode 3 is queued in place of coordinates.
     */
    public final void markFullDirty() {
        ClipRect full = new ClipRect(0, 0, 0, 0);
        full.mode = 3;
        this.queueDirty(full);
    }

    public final void markViewDirty() {
        if (this.buffer == null) {
            return;
        }
        Graphics2 buf = this.buffer;
        this.addDirty(-buf.getTranslateX(), -buf.getTranslateY(), this.scaleToBuffer(this.width), this.scaleToBuffer(this.getViewHeight()));
    }

    /**
     * Repaints the visible area at once on the caller's thread, skipping calls made while a
     * repaint is already running.
     */
    public final void repaintNow() {
        if (this.buffer == null) {
            return;
        }
        Graphics2 buf = this.buffer;
        int viewX = -buf.getTranslateX();
        int viewY = -buf.getTranslateY();
        int viewW = this.scaleToBuffer(this.width);
        int viewH = this.scaleToBuffer(this.getViewHeight());
        if (!this.repainting) {
            this.repainting = true;
            this.paintRegion(this.buffer, viewX, viewY, viewW, viewH);
            this.repainting = false;
        }
    }

    public final void redrawAll() {
        // Needs a buffer.
        Graphics2 buf = this.buffer;
        this.paintVisible(buf, -buf.getTranslateX(), -buf.getTranslateY(), this.scaleToBuffer(this.width), this.scaleToBuffer(this.getViewHeight()));
        this.getScreen().requestRepaint();
    }

    public final void notifyViewChanged() {
        this.getScreen().requestRepaint();
    }

    /**
     * The queue is created under the lock on this view. Rectangles are added under the pending
     * list's lock and waiting threads are woken. The first call starts the worker at priority 10,
     * Thread.MAX_PRIORITY.
     */
    public final void queueDirty(ClipRect clipRect) {
        synchronized (this) {
            if (this.updater == null) {
                this.updater = new ActionQueue(this);
            }
        }
        ActionQueue queue = this.updater;
        synchronized (queue.pending) {
            queue.pending.addElement(clipRect);
            queue.pending.notifyAll();
            if (queue.worker == null) {
                queue.worker = new Thread(queue);
                queue.worker.setPriority(10);
                queue.worker.start();
            }
        }
    }

    public final boolean paintBuffered(Graphics2 localG, int startX, int startY, int w, int h) {
        return this.paintRegion(localG, startX, startY, w, h);
    }

    /**
     * Fills the region with the background, then paints the items of the tile rows it covers.
     * Items outside the region and far outside the view are reset. Any other exception ends the
     * pass quietly, and the result is true on every path.
     */
    public final boolean paintRegion(Graphics2 graphics2, int regionX, int regionY, int regionW, int regionH) {
        try {
            int saveClipX = graphics2.getClipX();
            int saveClipY = graphics2.getClipY();
            int saveClipW = graphics2.getClipWidth();
            int saveClipH = graphics2.getClipHeight();
            int scrollOffsetX = -graphics2.getTranslateX();
            int scrollOffsetY = -graphics2.getTranslateY();
            int bufW = this.scaleToBuffer(this.width);
            int scaledViewH = this.scaleToBuffer(this.getViewHeight());
            graphics2.setClip(regionX, regionY, regionW, regionH);
            graphics2.setColor(this.inverted ? 723984 : 16777215);
            graphics2.fillRect(regionX, regionY, regionW, regionH);
            BrowserPage2 page = (BrowserPage2) this.owner;
            ItemList2 content = page.getItems();
            ItemList2 tileGrid = page.getTiles();
            // Example: tileSize 100, regionY 250 and height 100 visit rows 2 and 3. The end row is
            // capped at the number of tiles.
            int startRow = regionY / page.tileSize;
            int endRow = (regionY + regionH) / page.tileSize + 1;
            if (endRow > tileGrid.size) {
                endRow = tileGrid.size;
            }
            for (int r = startRow; r < endRow; r++) {
                ClipRect tile = (ClipRect) tileGrid.get(r);
                short tileX = tile.left;
                int tileY = tile.top;
                short tileW = tile.width;
                int tileH = tile.height;
                if (tileX <= regionX + regionW && tileX + tileW >= regionX && tileY <= regionY + regionH && tileY + tileH >= regionY) {
                    // The clip narrows to each tile while its items paint, then returns to the
                    // region.
                    graphics2.clipTo(tileX, tileY, tileW, tileH);
                    ItemList2 indices = tile.indices();
                    for (int idx = 0; idx < indices.size; idx++) {
                        Item item = (Item) content.get(((Integer) indices.get(idx)).intValue());
                        short ix = item.x;
                        int iy = item.y;
                        short iw = item.width;
                        short ih = item.height;
                        if (ix <= regionX + regionW && ix + iw >= regionX && iy <= regionY + regionH && iy + ih >= regionY) {
                            item.paint(page, this.inverted ? (byte) 1 : (byte) 0, graphics2);
                        } else if (ix > scrollOffsetX + bufW || ix + iw < scrollOffsetX || iy > scrollOffsetY + scaledViewH || iy + ih < scrollOffsetY) {
                            // far outside the view: let the item drop its resources
                            item.reset();
                        }
                    }
                    graphics2.setClip(regionX, regionY, regionW, regionH);
                }
            }
            // Requests a screen repaint so the new pixels appear.
            this.getScreen().requestRepaint();
            graphics2.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
        } catch (OutOfMemoryError e) {
            this.handleOutOfMemory();
            System.gc();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Paints visible items from scanIndex onward and resets items outside the view. The finally
     * block keeps where the loop stopped, so a failed pass resumes at that item. Once scanIndex
     * equals the item count, later calls do nothing until more items arrive. It restarts from 0
     * when the list has become shorter.
     */
    public final boolean paintIncremental() {
        int i = 0;
        Graphics2 buf;
        if ((buf = this.buffer) == null) {
            return false;
        }
        try {
            int viewX = -buf.getTranslateX();
            int viewY = -buf.getTranslateY();
            int viewW = this.scaleToBuffer(this.width);
            int viewH = this.scaleToBuffer(this.getViewHeight());
            BrowserPage2 page = (BrowserPage2) this.owner;
            ItemList2 content = page.getItems();
            int itemCount = content.size;
            if (this.scanIndex > itemCount) {
                this.scanIndex = 0;
            }
            for (i = this.scanIndex; i < itemCount; i++) {
                Item item = (Item) content.get(i);
                short ix = item.x;
                int iy = item.y;
                short iw = item.width;
                short ih = item.height;
                if (ix <= viewX + viewW && ix + iw >= viewX && iy <= viewY + viewH && iy + ih >= viewY) {
                    // The clip is limited to each item so it cannot draw over its neighbours.
                    buf.setClip(ix, iy, iw, ih);
                    item.paint(page, this.inverted ? (byte) 1 : (byte) 0, buf);
                } else {
                    item.reset();
                }
            }
            return true;
        } catch (OutOfMemoryError e) {
            this.handleOutOfMemory();
            System.gc();
            return true;
        } catch (Exception e) {
        } finally {
            this.scanIndex = i;
        }
        return true;
    }

    public final void stopAndSettle() {
        this.showFrame(-1, false);
    }

    /**
     * Switches view mode. -1 toggles: from view mode 1 to a width fit (mode 2 when the content is
     * at most 15 pixels wider than the view, or empty), and from a zoomed mode back to 1. Any
     * other value sets that mode. The scroll offset, frame, menu commands and buffer origin are
     * then updated to match.
     */
    public final void showFrame(int viewMode, boolean forMenu) {
        if (this.buffer != null && this.cursor != null) {
            Graphics2 buf = this.buffer;
            this.cursor.prepareZoom();
            int previousMode;
            // Leaving view mode 1 makes the current view the frame. Leaving a zoomed mode scrolls
            // to the frame's position, with top 0 when the content fits the screen height.
            if ((previousMode = buf.viewMode) == 1) {
                this.cursor.clipRect = this.viewRect();
            } else {
                this.setOffset(this.cursor.clipRect.left, this.owner.contentHeight <= GameScreen.getScreenHeight() ? 0 : this.cursor.clipRect.top);
            }
            if (viewMode == -1) {
                if (previousMode == 1) {
                    int contentW = this.owner.contentWidth;
                    int contentH = this.owner.contentHeight;
                    int viewW = this.width;
                    if (contentW > 0 && contentH > 0) {
                        buf.fitWidth(viewW, contentW);
                        if (this.owner.contentWidth <= this.width + 15) {
                            buf.viewMode = 2;
                        }
                    } else {
                        buf.viewMode = 2;
                    }
                } else {
                    buf.viewMode = 1;
                }
            } else {
                buf.viewMode = viewMode;
            }
            int newMode = buf.viewMode;
            int newScrollY = 0;
            if (newMode > 1) {
                // Zoomed modes scroll to the frame's corner minus its size converted by toScreen,
                // clamped at 0. The offset is 0 on any axis where the content fits.
                int offsetX = this.cursor.clipRect.left - this.buffer.toScreen(this.cursor.clipRect.width);
                int offsetY = this.cursor.clipRect.top - this.buffer.toScreen(this.cursor.clipRect.height);
                if (SettingsScreen.magnifier && this.buffer != null && this.buffer.viewMode > 1 && !this.scrolling) {
                    this.topMargin = (short) (GameScreen.getScreenHeight() / 4);
                }
                if (this.owner.contentWidth <= this.scaleToBuffer(this.width)) {
                    offsetX = 0;
                }
                if (this.owner.contentHeight <= this.scaleToBuffer(this.getViewHeight())) {
                    offsetY = 0;
                }
                int left = Math.max(0, offsetX);
                newScrollY = Math.max(0, offsetY);
                this.setOffset((short) left, newScrollY);
                this.refreshIfIdle();
            } else {
                this.cursor.activate();
            }
            MainMenu menuHandler = (MainMenu) this.owner.getDisplay();
            // The soft-key expansion is captured before the commands change and restored at the
            // end.
            boolean expanded = menuHandler.getSoftKeys().isExpanded();
            if (buf.viewMode == 1) {
                this.cursor.releasePreview();
                this.topMargin = 0;
                SoftKeyMenu softKeys;
                // With forMenu, the current soft-key command is stored and hidden while in view
                // mode 1.
                if ((softKeys = menuHandler.getSoftKeys()) != null && forMenu) {
                    this.savedFocus = softKeys.currentCommand();
                }
                if (this.savedFocus != null) {
                    menuHandler.hideCommand(this.savedFocus);
                }
                menuHandler.hideCommand(MainMenu.zoomCommand);
                menuHandler.hideCommand(MainMenu.fitCommand);
                menuHandler.showCommand(MainMenu.zoomCommand);
                // The scroll is clamped so the view does not run past the end of content taller
                // than the view.
                if (this.owner.contentHeight < this.getViewHeight() + this.scrollY && this.owner.contentHeight > this.getViewHeight()) {
                    this.scrollY = (short) (this.owner.contentHeight - this.getViewHeight());
                }
            } else {
                if (this.buffer != null && this.bufferImage != null) {
                    // A zoomed view starts from a wiped buffer, which is then repainted at the new
                    // scale.
                    Graphics g = this.bufferImage.getGraphics();
                    g.setColor(16777215);
                    g.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
                }
                menuHandler.hideCommand(MainMenu.zoomCommand);
                menuHandler.showCommand(MainMenu.fitCommand);
                if (this.savedFocus != null) {
                    menuHandler.showCommand(this.savedFocus);
                    this.savedFocus = null;
                }
                if (!this.scrolling) {
                    this.updateTopMargin();
                }
                // The zoomed scroll is kept within content that is taller than the view in buffer
                // units.
                if (this.owner.contentHeight > this.scaleToBuffer(this.getViewHeight())
                        && newScrollY > this.owner.contentHeight - this.scaleToBuffer(this.getViewHeight())) {
                    int maxScrollY = this.owner.contentHeight - this.scaleToBuffer(this.getViewHeight());
                    this.setOffset(this.scrollX, maxScrollY);
                }
            }
            menuHandler.getSoftKeys().setExpanded(expanded);
            buf.setOrigin(-this.scrollX, -this.scrollY, true);
            return;
        }
    }

    /**
     * Reserves a quarter of the screen height for the magnifier, but only in a zoomed mode with
     * the magnifier on. The frame height follows the reduced view, and the preview is rebuilt.
     */
    public final void updateTopMargin() {
        if (this.cursor != null && SettingsScreen.magnifier && this.buffer != null && this.buffer.viewMode > 1) {
            this.topMargin = (short) (GameScreen.getScreenHeight() / 4);
            this.cursor.clipRect.height = (short) this.getViewHeight();
            this.cursor.buildPreview();
            this.cursor.updatePreview();
        }
    }

    public final void doubleTapAction() {
        // Toggles the zoom, then queues the visible area for repaint and requests a screen
        // repaint.
        this.showFrame(-1, true);
        this.queueDirty(this.viewRect());
        this.getScreen().requestRepaint();
    }

    public final void handleOutOfMemory() {
        // Asks the page to clear its refresh after a failed allocation.
        if (this.owner != null && this.owner instanceof BrowserPage2) {
            ((BrowserPage2) this.owner).clearRefresh();
        }
    }

    public final void dispose() {
        this.cancelTimer();
        this.items.clear();
        this.focusItem = null;
        // Runs before the cursor is set to null. With the group already empty, it only unfocuses
        // the page's component, and only outside navigation.
        this.refreshIfIdle();
        this.buffer = null;
        this.bufferImage = null;
        this.shadowLeft = null;
        this.shadowTop = null;
        this.cursor = null;
        super.dispose();
    }

    public final byte getMode() {
        return this.mode;
    }

    /**
     * Sets the field directly, without the navigation and colour changes that reset makes.
     */
    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final void setTopMargin(short topMargin) {
        this.topMargin = topMargin;
    }

    /**
     * Only acts when memory is low. It drops the buffer and steps the overlay state: both flags
     * off turns noOverlay on, both on turns both off, and reloadPending alone is cleared. Marking
     * the page as loading makes layoutItems skip buffer creation while memory stays low.
     */
    public final void reloadContent() {
        if (!Utils.isLowMemory()) {
            return;
        }
        this.bufferImage = null;
        this.buffer = null;
        System.gc();
        if (!this.noOverlay && !this.reloadPending) {
            this.noOverlay = true;
        } else if (this.noOverlay && this.reloadPending) {
            this.reloadPending = false;
            this.noOverlay = false;
        } else if (!this.noOverlay && this.reloadPending) {
            this.reloadPending = false;
        }
        if (this.owner != null) {
            MainMenu menuHandler = (MainMenu) this.owner.getDisplay();
            menuHandler.hideCommand(MainMenu.fitCommand);
            menuHandler.hideCommand(MainMenu.zoomCommand);
            if (this.savedFocus != null) {
                menuHandler.showCommand(this.savedFocus);
            }
        }
        ((BrowserPage2) this.owner).loading = true;
    }

    // The names TilePlayer and BrowserPage2 use for the members above.
    public final int getTopOffset() {
        return this.scrollY;
    }

    public final void flushDisplay() {
        this.markViewDirty();
    }

    public final ClipRect scrollIntoView(int cx, int cy, int w, int h, byte direction) {
        // Returns the anchored rectangle, without scrolling.
        return this.anchorRect(cx, cy, w, h, direction);
    }

    public final void scrollToRect(int targetX, int targetY, int targetW, int targetH) {
        this.scrollIntoView(targetX, targetY, targetW, targetH);
    }

    public static boolean intersects(int rectX, int rectY, int rectW, int rectH, int otherX, int otherY, int otherW, int otherH) {
        return rectsIntersect(rectX, rectY, rectW, rectH, otherX, otherY, otherW, otherH);
    }

    public final boolean hasAnchor() {
        // Same as isNavigating.
        return this.isNavigating();
    }

    public final void pageUp() {
        this.scrollPage((byte) 0, false);
    }

    public final void pageDown() {
        this.scrollPage((byte) 1, false);
    }

    public final void refresh() {
        this.redrawAll();
    }

    public final void resetView() {
        this.rewind();
    }

    // Puts the view and its buffer back at the top-left corner of the content.
    public final void resetScroll() {
        this.setOffset((short) 0, 0);
        if (this.buffer != null) {
            this.buffer.setOrigin(0, 0, true);
        }
    }

    public final void setZoom(int viewMode, boolean forMenu) {
        this.showFrame(viewMode, forMenu);
    }

    public final void fitZoom() {
        this.showFrame(-1, false);
    }

    public final void startSelection() {
        this.syncSelection();
    }

    public final void markSelection() {
        this.clearFocus();
    }

    public final void moveCursor(short x, int y) {
        this.seekTo(x, y);
    }

    // While the page is paused no key timer or cursor dash keeps running.
    public final void setPaused(boolean paused) {
        if (paused) {
            this.cancelTimer();
            if (this.cursor != null) {
                this.cursor.stopMotion();
            }
        }
    }

}
