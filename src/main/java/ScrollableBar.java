/**
 * Vertical scroll indicator: computeScroll sizes and places it, animate fades it out, and the
 * pointer handlers page or jump the scroller.
 */
public final class ScrollableBar extends Component {
    private boolean locked = true;

    private int barOffset;
    private int barSize;
    private int scrollOffset;

    private int minBarSize = 1;

    protected boolean scrollable;

    protected boolean fadeEnabled;

    protected boolean pointerActive;

    private int totalHeight;
    private int visibleHeight;

    private int maxAlpha = 255;
    protected int contentHeight;
    private boolean dragging;
    private AttrValue skin;
    private int layoutHeight;
    private int[] pixelBuffer;
    private int fadeAlpha;
    private int scrollAreaHeight;

    public ScrollableBar() {
    }

    /**
     * Creates a <code>ScrollableBar</code> with the specified attributes.
     * @param attrs the attributes to use to construct the <code>Component</code>
     */
    public ScrollableBar(Attributes attrs) {
        super(attrs);
    }

    /**
     * Computes the position and size of the scroll bar.
     * @param index passed on to the layout refresh
     * @param availableHeight visible height of the scroll area
     * @param totalHeight total scrollable height
     * @param scrollPosition current scroll position of the content
     * @return the width of the bar, or 0 if no scrolling is needed
     */
    public final int computeScroll(int index, int availableHeight,
            int totalHeight, int scrollPosition) {
        // Both heights are stored on every call, even when the content fits, because the pointer
        // handlers compare them to decide whether to react at all.
        this.totalHeight = totalHeight;
        this.visibleHeight = availableHeight;
        // insufficient vertical space handling
        if (availableHeight < totalHeight && totalHeight != 0) {
            int oldOffset = this.scrollOffset;
            int oldBarSize = this.barSize;
            this.scrollable = true;
            this.contentHeight = availableHeight;
            // Example: availableHeight 100, totalHeight 400 and scrollPosition -200 give scrollY
            // 50 and a bar of 25 pixels.
            int scrollY = (-scrollPosition * availableHeight) / totalHeight;
            int newBarSize = (availableHeight * availableHeight) / totalHeight;
            // A positive scrollPosition gives a negative scrollY, so the bar is shortened by that
            // amount and pinned to the top. For example, scrollPosition 40 turns 25 into 15 at
            // offset 0.
            if (scrollY < 0) {
                newBarSize = newBarSize + scrollY;
                scrollY = 0;
            }
            this.scrollOffset = scrollY;
            if (!this.measured || this.contentHeight != this.layoutHeight) {
                // size of the bounding box has changed, so do full redraw!
                this.measure(index, index, availableHeight);
            }
            // This is recorded only after refreshLayout, so the comparison above sees the previous
            // height.
            this.layoutHeight = this.contentHeight;
            // The bar is never shorter than minBarSize.
            if (newBarSize < this.minBarSize) {
                newBarSize = this.minBarSize;
            } else if (newBarSize < 0) {
            	newBarSize = 0;
            }
            if (oldOffset != scrollY || oldBarSize != newBarSize) {
                // Bar has moved, need a new pixelbuffer.
                this.pixelBuffer = null;
                // Any change of position or size restarts the fade from maxAlpha.
                this.fadeAlpha = this.maxAlpha;
            }
            this.barSize = newBarSize;
            return this.width;
        }
        // scrollable stays false whenever the content fits, which also stops painting and fading.
        this.scrollable = false;
        return 0;
    }

    public final void resetFade() {
        this.fadeAlpha = this.maxAlpha;
    }

    /**
     * Fades the bar by 10 alpha per call while a pixel buffer exists. Starting from 254 it takes
     * 26 calls to reach 0. Returns true for every fading step, including the one that reaches 0.
     */
    public final boolean animate() {
        boolean result = false;
        int[] pBuffer = this.pixelBuffer;
        if (this.scrollable && this.fadeEnabled && pBuffer != null && this.fadeAlpha > 0) {
        	this.fadeAlpha -= 10;
            if (this.fadeAlpha <= 0) {
            	// Reaching 0 leaves the buffer holding the last alpha written.
            	this.fadeAlpha = 0;
            } else {
                // new alpha in the top byte
                int swivel = this.fadeAlpha << 24;
                // modify alpha value per pixel
                for (int i = 0; i < pBuffer.length; ++i) {
                	pBuffer[i] = (pBuffer[i] & 0x00FFFFFF) | swivel;
                }
            }
            result = true;
            if (!Utils.isTouchDisabled) {
                Display2.pendingRepaint |= 0x303;
                Display2 host;
                if ((host = this.getHost()) instanceof NavigationPage
                        && host.softKeys != null && host.softKeys.isActive) {
                    // the bar may overlap the visible menu bar, so repaint everything
                    Display2.pendingRepaint = -1;
                }
            }
        }
        // The non-short-circuit | makes super.animate() run even when this bar has faded.
        return (super.animate() | result);
    }

    protected final void layout(int availableWidth, int availableHeight,
    		int refreshFlags) {
        // Without a skin the bar is 2 pixels wide.
        if (this.skin != null) {
            this.contentWidth = this.skin.resolve(availableHeight);
        } else {
            this.contentWidth = 2;
        }
        // This is the height left for the bar after margins, padding and the top and bottom
        // border. drawBar clips to it.
        this.scrollAreaHeight = this.contentHeight
          - (this.marginTop
             + this.marginBottom
             + this.paddingTop
             + this.paddingBottom
             + (this.border != null ? this.border.top << 1 : 0));
        // The bar stands as high as the scroll area.
        super.contentHeight = this.scrollAreaHeight;
    }

    /** {@inheritDoc} */
    public final void paint(int index, int x, int y, int width, Graphics2 g) {
        if (!this.scrollable) {
            return;
        }
        super.paint(index, x, y, width, g);
    }

    protected final void paintContent(int x, int y, int width, int height, Graphics2 g) {
        // clipping enabled flag
        boolean clip = false;

        // saved clipping region
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;

        // check vertical boundaries
        if ((this.scrollOffset + this.barSize) > this.scrollAreaHeight) {
            // sub-region clipping must be performed
            clip = true;
            // save current clipping region
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();
            // set clip to the reserved scroll area
            g.clipRect(clipX, y, clipWidth, this.scrollAreaHeight);
        }
        // paint scrollbar indicator pixels; a fading bar is drawn from its pixel buffer, whose
        // alpha animate lowers
        if (this.fadeEnabled) {
            int[] pBuffer = this.pixelBuffer;
            if (pBuffer == null || pBuffer.length != this.contentWidth * this.barSize) {
                pBuffer = new int[this.contentWidth * this.barSize];
                for (int i = 0; i < pBuffer.length; ++i) {
                    pBuffer[i] = (this.fadeAlpha << 24) | (this.barOffset & 0x00FFFFFF);
                }
                this.pixelBuffer = pBuffer;
            }
            g.drawRGB(pBuffer, 0, this.contentWidth, x, (y + this.scrollOffset), this.contentWidth, this.barSize, true);
        } else {
            g.setColor(this.barOffset);
            g.fillRect(x, (y + this.scrollOffset), this.contentWidth, this.barSize);
        }
        /* if clipping enabled, restore clipping region */
        if (clip) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public final void readAttributes(Attributes attrs) {
        super.readAttributes(attrs);
        // only set new values if explicitly defined in attributes list
        AttrValue attr;
        Integer i;
        if ((attr = (AttrValue) attrs.get(119)) != null) {
        	this.skin = attr;
        }
        if ((i = attrs.getInteger(120)) != null) {
        	this.barOffset = i.intValue();
        }
        // fade value (alpha 0-255)
        if ((attr = (AttrValue) attrs.get(31)) != null) {
        	this.maxAlpha = attr.resolve(255);
        }
        // A maxAlpha of 255, whether the default or a resolved value, is stored as 254, and
        // fadeAlpha starts there too. Other values leave fadeAlpha unchanged.
        if (this.maxAlpha == 255) {
        	this.maxAlpha = 254;
        	this.fadeAlpha = 254;
        }
        Boolean b;
        if ((b = attrs.getBoolean(303)) != null) {
        	this.fadeEnabled = b.booleanValue();
        }
    }

    /**
     * @param x pointer
     * @param y pointer coordinates
     * @return true if the pointer is activated on the bar
     */
    public final boolean onPointerPressed(int x, int y) {
        this.pointerActive = false;
        this.dragging = false;
        // Presses count only when the content overflows and y lies within 0..visibleHeight.
        // Presses further left of the bar than its width are rejected.
        if (this.totalHeight > this.visibleHeight && y >= 0
         && y <= this.visibleHeight) {
            if (x < 0 && (!this.locked && this.scrollable || x < -this.width)) {
                return false;
            }
            this.pointerActive = true;
            return true;
        }
        return false;
    }

    /**
     * Scrolls up or down depending on the position of the pointer.
     * @param x pointer
     * @param y pointer coordinates
     * @return when an event is consumed
     */
    public final boolean onPointerDragged(int x, int y) {
        int direction;
        if (this.totalHeight <= this.visibleHeight) {
            return false;
        }
        if (this.pointerActive) {
            // While dragging is set, the event is consumed without scrolling.
            if (this.dragging) {
                return true;
            }
            direction = 0;
            // A drag above the bar scrolls by a positive half line height and a drag below it by a
            // negative one. A drag on the bar moves nothing.
            if (y < this.scrollOffset) {
                direction = javax.microedition.lcdui.Font.getDefaultFont().getHeight() / 2;
            } else if (y > (this.scrollOffset + this.barSize)) {
                direction = -(javax.microedition.lcdui.Font.getDefaultFont().getHeight() / 2);
            }
            if (direction != 0) {
                this.owner.scrollBy(direction);
                return true;
            }
        }
        return false;
    }

    /**
     * Scrolls the scrollable area when the pointer is activated on the
     * scroll bar.
     * @param x pointer
     * @param y pointer coordinates
     * @return when an event is consumed
     */
    public final boolean onPointerReleased(int x, int y) {
    	this.dragging = false;
        if (this.totalHeight <= this.visibleHeight) {
            return false;
        }

        if (this.pointerActive) {
            // Maps y to a content position clamped to 0..totalHeight - visibleHeight. For example,
            // with visible 100 and total 400, y 50 gives 200, and y 90 gives 360, clamped to 300.
            int i = y * this.totalHeight / this.visibleHeight;
            if (i < 0) {
            	i = 0;
            } else if (i > this.totalHeight - this.visibleHeight) {
                i = this.totalHeight - this.visibleHeight;
            }
            // The position is negated, matching the sign convention computeScroll uses for
            // scrollPosition.
            this.owner.scrollTo(-i, false);
            // This stays set until the next press or release, so later drag events with an active pointer
            // are consumed without paging.
            this.dragging = true;
            return true;
        }
        return false;
    }
}
