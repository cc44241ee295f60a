/*
 * Lays out and paints a horizontal row of an ItemList's children, optionally showing only a window
 * of visibleCount items that slides to keep the selected index in view. layoutItems picks the
 * window start (firstVisibleIndex), places each item's x and vertical offset, and records the row
 * size, overflow and flag state. paintItems rebuilds the same window from firstVisibleIndex and
 * reads those stored states, so layoutItems must run first. Optional start and end images are
 * drawn at the edges, and presses and releases in the edge zones or on cells become key events on
 * Utils.browserPage or selection changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarouselBar extends BaseContainer {
    private Image startImage;
    private int startImageY;
    private Image endImage;
    private int endImageY;
    /**
     * Width of the edge hit zones used by hitTest. layoutItems sets it to the wider image when
     * both edge images exist; with only one image it can only grow, so the default of 10 acts as a
     * minimum.
     */
    private int slotWidth = 10;
    private boolean flagged;
    private boolean evenSpacing;
    /**
     * Set when the laid-out row is wider than the available width; it enables the background fill
     * and clip reset in paintItems and the scrolling in selectItem.
     */
    private boolean overflowing =
            false;
    /**
     * Static, so it is shared by every instance, and it is written only when visibleCount is 4.
     */
    public static Component[] lastVisibleItems;
    public static int lastVisibleStart;
    /**
     * -1 means no window: all children are laid out and painted.
     */
    private int visibleCount = -1;
    /**
     * The remembered focus survives a selectedIndex of -1; firstVisibleIndex is also read by
     * paintItems and hitTest.
     */
    private int focusIndex = 0, firstVisibleIndex = 0;

    public CarouselBar() {
        this.vertical = false;
        this.focusable = true;
        this.transparent = false;
    }

    @Override
    protected final void layoutItems(Component c, int x, int width, int height) {
        ItemList carousel = (ItemList) c;


        int columnWidth = 0;
        int itemWidth = 0, itemHeight = 0;
        int totalExtent = 0;

        // itemWidth ends as the wider image's width, but the end image's height only counts when
        // that image is also the wider one.
        if (startImage != null) {
            itemWidth = startImage.getWidth();
            itemHeight = startImage.getHeight();
        }
        if ((endImage != null) && (endImage.getWidth() > itemWidth)) {
            itemWidth = endImage.getWidth();
            if (endImage.getHeight() > itemHeight)
                itemHeight = endImage.getHeight();
        }
        
        if ((endImage != null) && (startImage != null)) {
            slotWidth = itemWidth;

        } else {
            if (itemWidth > slotWidth)
                slotWidth = itemWidth;
        }

        // This local shadows the field. The focus test in the positioning loop compares against
        // the raw selectedIndex, while the windowing below uses the remembered, clamped field.
        int focusIndex = carousel.selectedIndex;
        Component[] allItems = carousel.getChildren();
        Component[] items;

        // Windowing applies only when a count is set and there are more children than fit in it.
        if ((visibleCount == -1) || (allItems.length <= visibleCount)) {
            firstVisibleIndex = 0;
            items = carousel.getChildren();
        } else {

            items = new Component[visibleCount];

            if (carousel.selectedIndex != -1) {
                this.focusIndex = carousel.selectedIndex;
            }
            if (this.focusIndex >= allItems.length) {
                this.focusIndex = allItems.length - 1;
            }

            // Slides the window by the smallest step. Example with 10 items, 4 visible and the
            // window starting at 2: focus 1 moves the start to 1, focus 6 moves it to 3, focus 8
            // moves it to 8-4+1=5, and focus 9 moves it to 6.
            if (this.focusIndex < firstVisibleIndex) {
                firstVisibleIndex = this.focusIndex;
                if (firstVisibleIndex < 0) {
                    firstVisibleIndex = 0;
                }
            } else if (this.focusIndex == firstVisibleIndex + visibleCount) {
                firstVisibleIndex++;
                if (firstVisibleIndex >= allItems.length) {
                    firstVisibleIndex = allItems.length - 1;
                }
            } else if ((this.focusIndex == allItems.length - 1) ||
                    (this.focusIndex > firstVisibleIndex + visibleCount)) {
                firstVisibleIndex = this.focusIndex - visibleCount + 1;
            }
            // Keeps the window from running past the end (with 10 items and 4 visible the start is
            // at most 6), so the copy loop below stays in bounds.
            if (firstVisibleIndex > allItems.length - visibleCount) {
                firstVisibleIndex = allItems.length - visibleCount;
            }

            for (int i = 0; i < items.length; i++) {
                items[i] = allItems[i + firstVisibleIndex];
            }
        }

        if (visibleCount == 4) {
            lastVisibleItems = items;
            lastVisibleStart = firstVisibleIndex;
        }
        int fixedWidth = width;
        // per-slot step in 24.8 fixed point
        int slotMask = 0;

        // Even spacing gives every item the same width, the width minus all gaps divided by the
        // count, and advances positions by a fixed-point step so rounding does not pile up.
        // Example: width 100, 3 items, gap 2 gives item width 32 and step 25600/3 = 8533, so items
        // start at 0, 33 and 66 and the final extent is 99.
        if (evenSpacing) {
            int available = width - (items.length - 1) * gap;
            // With even spacing an empty list returns before the division, leaving the earlier
            // size, overflow and image positions as they were.
            if (items.length == 0) {
                return;
            }
            fixedWidth = available / items.length;
            slotMask = (width << 8) / items.length;
        }

        for (int i = 0; i < items.length; i++) {
            Component item = items[i];
            // The value returned by measure is collected as a height, and the tallest becomes the
            // row height (columnWidth); item.width supplies the horizontal extent.
            int measured = item.measure(fixedWidth, fixedWidth, height);
            int extent = item.width;
            if (evenSpacing)
                extent = fixedWidth;

            if (measured > columnWidth) {
                columnWidth = measured;
            }

            boolean anchored;
            // anchored marks the last item, which gets no trailing gap; if it is also
            // right-aligned and fits, it is pushed flush against the right edge.
            if ((anchored = (i == items.length - 1)) &&
                    item.isRightAligned() &&
                    (totalExtent + item.width < width)) {
                totalExtent = width - item.width;
            }
            int start = totalExtent;
            item.x = totalExtent;
            item.y = 0;
            totalExtent += extent + (anchored ? 0 : gap);

            if (evenSpacing)
                totalExtent = ((slotMask * (i + 1)) >> 8);

            // Scrolls so the focused item's span, including its trailing gap, lies within the
            // width. Example: an item spanning 80 to 120 in a width of 100 with no current offset
            // scrolls to -20.
            if (i + firstVisibleIndex == focusIndex) {
                if (start + scrollOffset < 0) {
                    scrollTo(-start, true);
                } else if (totalExtent + scrollOffset > width) {
                    scrollTo(width - totalExtent, true);
                }
                focusedItem = item;
            }

            if (item.animating) {
                repaintMode = 3;
            }
        }

        // Second pass, once the row height is known: centered items move down by half the spare
        // height and end-aligned items by all of it. For a row of 30 and an item of 20, that is 5
        // and 10.
        for (int i = 0; i < items.length; i++) {
            Component item = items[i];
            if (item.isCentered()) {
                item.y +=
                        (columnWidth - item.height) >> 1;
            } else if (item.isEnd()) {
                item.y +=
                        (columnWidth - item.height);
            }
        }

        // The container's width becomes the total extent, which may exceed the available width;
        // overflowing records that case.
        this.height = columnWidth;
        if (totalExtent > width)
            overflowing = true;
        else
            overflowing = false;

        this.width = totalExtent;

        // flagged needs both the 0x2 and 0x800 bits; paintItems then shifts the row so it ends at
        // the right edge.
        if (((carousel.getFlags() & 2) == 2
                && (carousel.getFlags() & 0x800) == 0x800)) {
            flagged = true;
        } else
            flagged = false;

        // Edge images are centered vertically within the row height.
        if (startImage != null) {
            startImageY = (this.height - startImage.getHeight()) / 2;
        }
        if (endImage != null) {
            endImageY = (this.height - endImage.getHeight()) / 2;
        }
    }

    @Override
    public final Attributes selectItem(int index, Component commandTarget, int mode, Attributes commandXML) {
        // A null target selects nothing and returns null. Otherwise, when the row overflows, the
        // target is first scrolled to lie within the owner's maxWidth.
        if (commandTarget != null) {
            if (overflowing && commandTarget != null) {
                if (scrollOffset + commandTarget.x < 0) {
                    scrollTo(-commandTarget.x, true);
                } else if (scrollOffset + commandTarget.x + commandTarget.width >
                        owner.maxWidth) {
                    scrollTo(owner.maxWidth - commandTarget.x - commandTarget.width, true);
                }
            }
            return super.selectItem(index, commandTarget, mode, commandXML);
        } else {
            return null;
        }
    }


    @Override
    protected final void loadAttributes(Attributes attributes) {
        super.loadAttributes(attributes);
        Integer integer;
        String s;

        // A visible count of 999 is replaced by Utils.defaultVisibleCount.
        if ((integer = attributes.getInteger(999)) != null) {

            visibleCount = integer.intValue();
            if (visibleCount == 999) {
                visibleCount = Utils.defaultVisibleCount;
            }

        }


        if ((integer = attributes.getInteger(404)) != null) {
            evenSpacing = (integer.intValue() == 1) ? true : false;
        }

        // Load failures are swallowed, which keeps the earlier image, or null, in place.
        if ((s = attributes.getString(135)) != null) {
            try {
                startImage = Utils.loadImage(s, true);

            } catch (Exception e) {
            }
        }
        if ((s = attributes.getString(134)) != null) {
            try {
                endImage = Utils.loadImage(s, true);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected final void paintItems(ItemList carousel, Component[] itemsLimit, int x, int y, int height, int width, int left, int top,
                                    int clipWidth, int clipHeight, Graphics2 g) {

        if (flagged) {
            x = width - this.width;
        }
        
        // The fill covers x through the right edge before the scroll offset is added, so it does
        // not move with the items. The clip is restored after the items are drawn.
        if (overflowing) {
            g.fillRect(x, y, width - x + 1, this.height + 1);
        }

        Component[] allItems = carousel.getChildren();
        Component[] items;
        x += scrollOffset;
        if ((visibleCount == -1) || (allItems.length <= visibleCount)) {
            items = carousel.getChildren();
        } else {
            items = new Component[visibleCount];
            for (int i = 0; i < items.length; i++) {
                items[i] = allItems[i + firstVisibleIndex];
            }
        }

        super.paintItems(carousel, items, x, y, height, width, left, top, clipWidth, clipHeight, g);
        if (overflowing) {
            g.setClip(left, top, clipWidth, clipHeight);
        }

        // The start image is placed at x 0 whatever x was passed. The end image is anchored by its
        // right edge at width plus its own width, so its left edge lies at width.
        if (startImage != null) {
            int startX = 0;
            g.drawImage(startImage, startX, y + startImageY, Graphics.TOP | Graphics.LEFT);
        }
        if (endImage != null) {
            int endX = width;
            int ww = endImage.getWidth();
            endX += ww;
            g.drawImage(endImage, endX, y + endImageY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    @Override
    protected final void paintItem(Component item, int index, int x, int y, int w, int h,
                                   int left, int top, int clipWidth, int clipHeight, Graphics2 g) {
        // Skips items that lie wholly outside the horizontal clip range.
        if ((x < (left + clipWidth)) && ((x + item.width) > left)) {
            item.paint(x, y, w, h, g);
        }

    }

    @Override
    public final boolean handlePress(int x, int y) {
        return hitTest(x, y, (byte) 1);
    }

    @Override
    public final boolean handleRelease(int x, int y) {
        return hitTest(x, y, (byte) 2);
    }

    /**
     * Handles presses (1) and releases (2) inside the row height: a press in a handled zone is
     * only consumed, and the action happens on release. Example with slotWidth 10 and owner width
     * 200: the left zone is x 0 to 4 and sends key code -3, and the right zone is x 196 to 199 and
     * sends -4. For owners whose attribute flags are 109 to 112 and that have no selection, either
     * zone instead selects the browser page's current page.
     */
    private boolean hitTest(int x, int y, byte evtType) {
        if (y >= 0 && y <= height) {

            if ((owner.getAttributes().flags == 109 || owner.getAttributes().flags == 110 || owner.getAttributes().flags == 111 || owner.getAttributes().flags == 112) && owner.selectedIndex == -1 && ((x >= 0 && x < slotWidth - 5) || (x > (((ItemList) owner).width - slotWidth) + 5 && x < ((ItemList) owner).width))) {
                if (evtType == 1) {
                    return true;
                } else {
                    int nIndex = Utils.browserPage.getCurrentPage();
                    owner.setSelectedIndex(nIndex);
                    return true;
                }
            } else if (x >= 0 && x < slotWidth - 5) {
                if (evtType == 1) {
                    return true;
                } else if (evtType == 2) {
                    Utils.browserPage.handleKeyPressed(-3);
                    Utils.browserPage.handleKeyReleased(-3);
                }
                return true;
            } else if ((x > (((ItemList) owner).width - slotWidth) + 5 && x < ((ItemList) owner).width)) {
                if (evtType == 1) {
                    return true;
                } else if (evtType == 2) {
                    Utils.browserPage.handleKeyPressed(-4);
                    Utils.browserPage.handleKeyReleased(-4);
                }
                return true;
            } else if ((owner.getAttributes().flags == 109 || owner.getAttributes().flags == 110 || owner.getAttributes().flags == 111 || owner.getAttributes().flags == 112)) {
                if (evtType == 1) {
                    return true;
                } else {
                    int numberOfItems = 0;
                    if (visibleCount != -1 && owner.size() > visibleCount) {
                        numberOfItems = visibleCount;
                    } else {
                        numberOfItems = owner.size();
                    }
                    // For those flag values, a release away from the edges picks a cell: the
                    // owner's image width is split evenly among the visible items. Example: 120
                    // wide with 4 items gives cells of 30, so x 45 selects firstVisibleIndex + 1.
                    // An x past the last cell falls through to the base handler.
                    int cellWidth = numberOfItems > 0 ? owner.image.getWidth() / numberOfItems : 0;
                    for (int i = 0; i < numberOfItems; i++) {
                        if (x <= (cellWidth * (i + 1))) {
                            owner.setSelectedIndex(firstVisibleIndex + i);
                            return true;
                        }
                    }
                }
            }
        }

        switch (evtType) {
            case 1:
                return super.handlePress(x, y);
            case 2:
                return super.handleRelease(x, y);
            case 3:
                return super.handleDrag(x, y);
            default:
                return false;
        }
    }
}
