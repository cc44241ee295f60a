import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing surface of every component: a wrapper over an lcdui Graphics that keeps the full
 * ARGB colour, so that fillRect(x, y, w, h, tileW, tileH) can blend a translucent colour.
 *
 * It is also the off-screen page buffer of ReaderView. Then coordinates are page (content)
 * pixels; the origin set by setOrigin scrolls the page, and in a zoomed-out view (viewMode n > 1)
 * every page length is drawn n times smaller: text becomes a bar of its scaled size and images
 * are sampled down. toBuffer and toScreen convert lengths between screen and page pixels.
 * Drawing can be switched off (drawEnabled) and the area drawn is tracked (trackDirty).
 */
public final class Graphics2
{
    public Graphics graphics;

    /** 1 for a normal view; n > 1 draws the page n times smaller. */
    public int viewMode = 1;

    /** The origin in screen pixels, as last set by setOrigin. */
    public int originX;
    public int originY;

    /** False while drawing is suspended: every drawing call is then skipped. */
    public boolean drawEnabled = true;

    /** While true, every drawing call adds its area (page pixels) to the dirty rectangle. */
    public boolean trackDirty = true;

    /** While true, setClip never reaches outside the clip this surface started with. */
    public boolean forceClip;

    /** The area drawn since the last takeDirty, in page pixels; dirtyW 0 means nothing. */
    private int dirtyX, dirtyY, dirtyW, dirtyH;

    private int color;

    /** The exact origin in page pixels (originX/Y are the rounded screen values). */
    private int pageX, pageY;

    /** The clip this surface started with, in screen pixels: slot 0 of useClip. */
    private final int[] baseClip = new int[4];

    /** Tile of the current translucent colour, kept between fills. */
    private int[] tile;
    private int tileColor;
    /** The tile as an image: drawing it blends, where drawRGB may only copy the pixels (MicroEmulator). */
    private Image tileImage;

    public Graphics2(Graphics graphics)
    {
        this.graphics = graphics;
        this.color = graphics.getColor();
        baseClip[0] = graphics.getClipX();
        baseClip[1] = graphics.getClipY();
        baseClip[2] = graphics.getClipWidth();
        baseClip[3] = graphics.getClipHeight();
    }

    // -- zoom and origin --

    /** Screen length to page length: v * viewMode. */
    public final int toBuffer(int v)
    {
        return viewMode > 1 ? v * viewMode : v;
    }

    /** Page length to screen length: v / viewMode, rounded down. */
    public final int toScreen(int v)
    {
        return viewMode > 1 ? v / viewMode : v;
    }

    /**
     * Picks the smallest whole zoom-out factor that shows contentWidth page pixels in viewWidth
     * screen pixels: 1 when the page fits, e.g. 3 for 500 in 240.
     */
    public final void fitWidth(int viewWidth, int contentWidth)
    {
        if (viewWidth <= 0 || contentWidth <= viewWidth)
        {
            viewMode = 1;
        }
        else
        {
            viewMode = (contentWidth + viewWidth - 1) / viewWidth;
        }
        setOrigin(pageX, pageY, false);
    }

    /**
     * Moves the page origin to (x, y) in page pixels: the page point (-x, -y) is drawn at the top
     * left corner. With repaint set, the whole view counts as drawn.
     */
    public final void setOrigin(int x, int y, boolean repaint)
    {
        pageX = x;
        pageY = y;
        originX = toScreen(x);
        originY = toScreen(y);
        graphics.translate(originX - graphics.getTranslateX(), originY - graphics.getTranslateY());
        if (repaint)
        {
            addDirty(-x, -y, toBuffer(graphics.getClipWidth()), toBuffer(graphics.getClipHeight()));
        }
    }

    /** Same as setOrigin (the name BrowserPage2 uses). */
    public final void scrollTo(int x, int y, boolean repaint)
    {
        setOrigin(x, y, repaint);
    }

    /** Same as setOrigin (the name ShortcutHandler uses). */
    public final void scroll(int x, int y, boolean repaint)
    {
        setOrigin(x, y, repaint);
    }

    /** The origin x in page pixels. */
    public final int getX()
    {
        return pageX;
    }

    /** The origin y in page pixels. */
    public final int getY()
    {
        return pageY;
    }

    /** Same as getX (the name ShortcutHandler uses). */
    public final int getOffset()
    {
        return pageX;
    }

    /** The translation in page pixels; its negation is the left edge of the view. */
    public final int getTranslateX()
    {
        return toBuffer(graphics.getTranslateX());
    }

    public final int getTranslateY()
    {
        return toBuffer(graphics.getTranslateY());
    }

    // -- dirty tracking --

    private void addDirty(int x, int y, int w, int h)
    {
        if (!trackDirty || w <= 0 || h <= 0)
        {
            return;
        }
        if (dirtyW <= 0)
        {
            dirtyX = x;
            dirtyY = y;
            dirtyW = w;
            dirtyH = h;
            return;
        }
        int x1 = Math.max(dirtyX + dirtyW, x + w);
        int y1 = Math.max(dirtyY + dirtyH, y + h);
        dirtyX = Math.min(dirtyX, x);
        dirtyY = Math.min(dirtyY, y);
        dirtyW = x1 - dirtyX;
        dirtyH = y1 - dirtyY;
    }

    /**
     * Returns the area drawn since the last call (page pixels), or null, and starts a new one.
     */
    public final ClipRect takeDirty()
    {
        if (dirtyW <= 0)
        {
            return null;
        }
        ClipRect r = new ClipRect(dirtyX, dirtyY, dirtyW, dirtyH);
        dirtyW = 0;
        return r;
    }

    // -- state --

    /** Sets the colour; an alpha byte other than 0 or 0xFF makes the 6-argument fillRect blend. */
    public final void setColor(int argb)
    {
        color = argb;
        graphics.setColor(argb & 0xFFFFFF);
    }

    public final void setFont(Font font)
    {
        if (font != null)
        {
            graphics.setFont(font);
        }
    }

    // -- clip (page pixels) --

    public final int getClipX()
    {
        return toBuffer(graphics.getClipX());
    }

    public final int getClipY()
    {
        return toBuffer(graphics.getClipY());
    }

    public final int getClipWidth()
    {
        return toBuffer(graphics.getClipWidth());
    }

    public final int getClipHeight()
    {
        return toBuffer(graphics.getClipHeight());
    }

    /** Same as getClipWidth (the name UrlInputField uses). */
    public final int getClipW()
    {
        return getClipWidth();
    }

    /** Same as getClipHeight (the name UrlInputField uses). */
    public final int getClipH()
    {
        return getClipHeight();
    }

    public final void setClip(int x, int y, int w, int h)
    {
        int sx = scaleStart(x);
        int sy = scaleStart(y);
        int sw = scaleEnd(x, w) - sx;
        int sh = scaleEnd(y, h) - sy;
        if (forceClip)
        {
            // Stay inside the starting clip, which is kept in untranslated screen pixels.
            int tx = graphics.getTranslateX();
            int ty = graphics.getTranslateY();
            int x0 = Math.max(sx, baseClip[0] - tx);
            int y0 = Math.max(sy, baseClip[1] - ty);
            int x1 = Math.min(sx + sw, baseClip[0] + baseClip[2] - tx);
            int y1 = Math.min(sy + sh, baseClip[1] + baseClip[3] - ty);
            sx = x0;
            sy = y0;
            sw = Math.max(0, x1 - x0);
            sh = Math.max(0, y1 - y0);
        }
        graphics.setClip(sx, sy, sw, sh);
    }

    /** Narrows the clip to its overlap with the rectangle. */
    public final void clipRect(int x, int y, int w, int h)
    {
        int sx = scaleStart(x);
        int sy = scaleStart(y);
        graphics.clipRect(sx, sy, scaleEnd(x, w) - sx, scaleEnd(y, h) - sy);
    }

    /** Narrows the clip to a page rectangle: the same as clipRect (the name ReaderView uses). */
    public final void clipTo(int x, int y, int w, int h)
    {
        clipRect(x, y, w, h);
    }

    /**
     * Sets the clip to a saved one. Slot 0 is the clip this surface started with; other slots hold
     * none, so the clip is kept.
     */
    public final void useClip(int index)
    {
        if (index == 0)
        {
            int tx = graphics.getTranslateX();
            int ty = graphics.getTranslateY();
            graphics.setClip(baseClip[0] - tx, baseClip[1] - ty, baseClip[2], baseClip[3]);
        }
    }

    /** Puts back a clip read earlier with getClipX/Y/Width/Height. */
    public final void restoreClip(int x, int y, int w, int h)
    {
        setClip(x, y, w, h);
    }

    // -- scaling helpers --

    private int scaleStart(int v)
    {
        if (viewMode <= 1)
        {
            return v;
        }
        // Rounds toward minus infinity so negative page positions stay in order.
        return v >= 0 ? v / viewMode : -((-v + viewMode - 1) / viewMode);
    }

    /** End of the span [v, v+len) in screen pixels; a non-empty span keeps at least 1 pixel. */
    private int scaleEnd(int v, int len)
    {
        if (viewMode <= 1)
        {
            return v + len;
        }
        int s = scaleStart(v);
        int e = scaleStart(v + len);
        if (len > 0 && e <= s)
        {
            e = s + 1;
        }
        return e;
    }

    private int scaleLen(int v)
    {
        if (viewMode <= 1 || v == 0)
        {
            return v;
        }
        int s = v / viewMode;
        return s == 0 ? (v > 0 ? 1 : -1) : s;
    }

    // -- drawing --

    public final void fillRect(int x, int y, int w, int h)
    {
        if (!drawEnabled)
        {
            return;
        }
        addDirty(x, y, w, h);
        int sx = scaleStart(x);
        int sy = scaleStart(y);
        graphics.fillRect(sx, sy, scaleEnd(x, w) - sx, scaleEnd(y, h) - sy);
    }

    /**
     * Fills the rectangle with the current colour. An opaque colour (alpha 0 or 0xFF) is a plain
     * fill. A translucent one is blended: a tileW x tileH block of the colour is drawn with alpha
     * over the area, tile by tile, e.g. 0x50000000 darkens what is below.
     */
    public final void fillRect(int x, int y, int w, int h, int tileW, int tileH)
    {
        int alpha = color >>> 24;
        if (alpha == 0 || alpha == 0xFF || tileW <= 0 || tileH <= 0)
        {
            fillRect(x, y, w, h);
            return;
        }
        if (!drawEnabled || w <= 0 || h <= 0)
        {
            return;
        }
        addDirty(x, y, w, h);
        int sx = scaleStart(x);
        int sy = scaleStart(y);
        int sw = scaleEnd(x, w) - sx;
        int sh = scaleEnd(y, h) - sy;
        int n = tileW * tileH;
        if (tile == null || tile.length != n || tileColor != color || tileImage == null
                || tileImage.getWidth() != tileW || tileImage.getHeight() != tileH)
        {
            tile = new int[n];
            for (int i = 0; i < n; i++)
            {
                tile[i] = color;
            }
            tileColor = color;
            tileImage = Image.createRGBImage(tile, tileW, tileH, true);
        }
        for (int ty = 0; ty < sh; ty += tileH)
        {
            int rh = Math.min(tileH, sh - ty);
            for (int tx = 0; tx < sw; tx += tileW)
            {
                int rw = Math.min(tileW, sw - tx);
                graphics.drawRegion(tileImage, 0, 0, rw, rh, 0, sx + tx, sy + ty, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void drawRect(int x, int y, int w, int h)
    {
        if (!drawEnabled)
        {
            return;
        }
        addDirty(x, y, w + 1, h + 1);
        int sx = scaleStart(x);
        int sy = scaleStart(y);
        graphics.drawRect(sx, sy, scaleStart(x + w) - sx, scaleStart(y + h) - sy);
    }

    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        if (!drawEnabled)
        {
            return;
        }
        addDirty(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1);
        graphics.drawLine(scaleStart(x1), scaleStart(y1), scaleStart(x2), scaleStart(y2));
    }

    public final void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH)
    {
        if (!drawEnabled)
        {
            return;
        }
        addDirty(x, y, w + 1, h + 1);
        int sx = scaleStart(x);
        int sy = scaleStart(y);
        graphics.drawRoundRect(sx, sy, scaleStart(x + w) - sx, scaleStart(y + h) - sy, scaleLen(arcW), scaleLen(arcH));
    }

    public final void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH)
    {
        if (!drawEnabled)
        {
            return;
        }
        addDirty(x, y, w, h);
        int sx = scaleStart(x);
        int sy = scaleStart(y);
        graphics.fillRoundRect(sx, sy, scaleEnd(x, w) - sx, scaleEnd(y, h) - sy, scaleLen(arcW), scaleLen(arcH));
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        if (!drawEnabled)
        {
            return;
        }
        int minX = Math.min(x1, Math.min(x2, x3));
        int minY = Math.min(y1, Math.min(y2, y3));
        addDirty(minX, minY, Math.max(x1, Math.max(x2, x3)) - minX + 1, Math.max(y1, Math.max(y2, y3)) - minY + 1);
        graphics.fillTriangle(scaleStart(x1), scaleStart(y1), scaleStart(x2), scaleStart(y2), scaleStart(x3), scaleStart(y3));
    }

    // -- text --

    public final void drawString(String s, int x, int y, int anchor)
    {
        if (!drawEnabled || s == null)
        {
            return;
        }
        if (viewMode <= 1)
        {
            Font f = graphics.getFont();
            addDirty(anchorX(x, f.stringWidth(s), anchor), anchorY(y, f, anchor), f.stringWidth(s), f.getHeight());
            graphics.drawString(s, x, y, anchor);
            return;
        }
        Font f = graphics.getFont();
        drawTextBar(x, y, f.stringWidth(s), f, anchor);
    }

    public final void drawChars(char[] data, int offset, int length, int x, int y)
    {
        drawChars(data, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawChars(char[] data, int offset, int length, int x, int y, int anchor)
    {
        if (!drawEnabled || data == null || length <= 0)
        {
            return;
        }
        Font f = graphics.getFont();
        int w = f.charsWidth(data, offset, length);
        if (viewMode <= 1)
        {
            addDirty(anchorX(x, w, anchor), anchorY(y, f, anchor), w, f.getHeight());
            graphics.drawChars(data, offset, length, x, y, anchor);
            return;
        }
        drawTextBar(x, y, w, f, anchor);
    }

    public final void drawChar(char c, int x, int y, int anchor)
    {
        if (!drawEnabled)
        {
            return;
        }
        Font f = graphics.getFont();
        if (viewMode <= 1)
        {
            addDirty(anchorX(x, f.charWidth(c), anchor), anchorY(y, f, anchor), f.charWidth(c), f.getHeight());
            graphics.drawChar(c, x, y, anchor);
            return;
        }
        drawTextBar(x, y, f.charWidth(c), f, anchor);
    }

    /**
     * Text in a zoomed-out view: a bar as wide as the text, over the middle third of the line.
     */
    private void drawTextBar(int x, int y, int w, Font f, int anchor)
    {
        int left = anchorX(x, w, anchor);
        int top = anchorY(y, f, anchor);
        int h = f.getHeight();
        fillRect(left, top + h / 3, w, Math.max(1, h / 3));
    }

    private static int anchorX(int x, int w, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0)
        {
            return x - w / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0)
        {
            return x - w;
        }
        return x;
    }

    private static int anchorY(int y, Font f, int anchor)
    {
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            return y - f.getHeight();
        }
        if ((anchor & Graphics.BASELINE) != 0)
        {
            return y - f.getBaselinePosition();
        }
        return y;
    }

    private static int anchorY(int y, int h, int anchor)
    {
        if ((anchor & Graphics.VCENTER) != 0)
        {
            return y - h / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            return y - h;
        }
        return y;
    }

    // -- images --

    public final void drawImage(Image img, int x, int y, int anchor)
    {
        if (!drawEnabled || img == null)
        {
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int left = anchorX(x, w, anchor);
        int top = anchorY(y, h, anchor);
        addDirty(left, top, w, h);
        if (viewMode <= 1)
        {
            graphics.drawImage(img, x, y, anchor);
            return;
        }
        int dw = Math.max(1, w / viewMode);
        int dh = Math.max(1, h / viewMode);
        int dx = scaleStart(left);
        int dy = scaleStart(top);
        try
        {
            // One source row is read per drawn row and every viewMode-th pixel kept.
            int[] src = new int[w];
            int[] row = new int[dw];
            for (int r = 0; r < dh; r++)
            {
                img.getRGB(src, 0, w, 0, Math.min(h - 1, r * viewMode), w, 1);
                for (int c = 0; c < dw; c++)
                {
                    row[c] = src[Math.min(w - 1, c * viewMode)];
                }
                clipRGB(row, 0, dw, dx, dy + r, dw, 1, true);
            }
        }
        catch (OutOfMemoryError e)
        {
            graphics.drawRect(dx, dy, dw - 1, dh - 1);
        }
    }

    public final void drawRGB(int[] rgb, int offset, int scanLength, int x, int y, int w, int h, boolean processAlpha)
    {
        if (!drawEnabled || rgb == null || w <= 0 || h <= 0)
        {
            return;
        }
        addDirty(x, y, w, h);
        if (viewMode <= 1)
        {
            clipRGB(rgb, offset, scanLength, x, y, w, h, processAlpha);
            return;
        }
        int dw = Math.max(1, w / viewMode);
        int dh = Math.max(1, h / viewMode);
        int[] row = new int[dw];
        for (int r = 0; r < dh; r++)
        {
            int base = offset + Math.min(h - 1, r * viewMode) * scanLength;
            for (int c = 0; c < dw; c++)
            {
                row[c] = rgb[base + Math.min(w - 1, c * viewMode)];
            }
            clipRGB(row, 0, dw, scaleStart(x), scaleStart(y) + r, dw, 1, processAlpha);
        }
    }

    /**
     * lcdui drawRGB of the part of the w x h block inside the current clip. Not every
     * implementation clips drawRGB itself (MicroEmulator writes the pixels straight into the
     * image and throws outside it), so the block is cut to the clip here, and to the clip this
     * surface started with (the image's edges), which a clip set by setClip may pass.
     */
    private void clipRGB(int[] rgb, int offset, int scanLength, int x, int y, int w, int h, boolean processAlpha)
    {
        int left = Math.max(Math.max(x, graphics.getClipX()), baseClip[0] - graphics.getTranslateX());
        int top = Math.max(Math.max(y, graphics.getClipY()), baseClip[1] - graphics.getTranslateY());
        int right = Math.min(Math.min(x + w, graphics.getClipX() + graphics.getClipWidth()), baseClip[0] + baseClip[2] - graphics.getTranslateX());
        int bottom = Math.min(Math.min(y + h, graphics.getClipY() + graphics.getClipHeight()), baseClip[1] + baseClip[3] - graphics.getTranslateY());
        if (right > left && bottom > top)
        {
            graphics.drawRGB(rgb, offset + (top - y) * scanLength + left - x, scanLength, left, top, right - left, bottom - top, processAlpha);
        }
    }

    // -- sub-menu nesting --

    /**
     * Nests child under the soft-key menu entry of parent on screen. This is no drawing
     * operation: the menus keep it in SoftKeyMenu.addSubCommand, and MainMenu reaches it under
     * this name.
     */
    public static void addSubCommand(Command2 child, Command2 parent, Display2 screen)
    {
        SoftKeyMenu.addSubCommand(child, parent, screen);
    }

    /** Same as addSubCommand (the name BookmarkMenu uses). */
    public static void attachSubCommand(Command2 child, Command2 parent, Display2 screen)
    {
        SoftKeyMenu.addSubCommand(child, parent, screen);
    }
}
