/*
 * Draws an optional image beside, above or below the text that the TextBlock base class lays out,
 * and can zoom the image. layout measures the image and text together, stores the image offset in
 * imageX/imageY and the text shift in yOffset, and paint then draws from those values. Zooming
 * rescales a pixel copy of the image into scaledCache, either once during layout for a fixed zoom
 * or step by step in tick for an animated zoom. readAttributes, setAlign and setImage change the
 * image or its placement and then ask for a relayout or redraw. With toggleOnClick, each click
 * inside the field swaps between imageA and imageB.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageField extends TextBlock {

    /** Image to render. */
    private Image image;
    /** Image placement relative to the text (4, 8, 16, 32 or 3). */
    private int placement = 4;
    /** Computed by layout: image height, plus the vertical gap in block mode. */
    private int imageHeight;
    /** Computed by layout: image width, plus the horizontal gap in inline mode. */
    private int imageWidth;
    /** Computed by layout: y-offset of the text when the image is taller than it. */
    private int yOffset;
    public String label;
    public boolean textShown = true;
    /** Zoom percentage (e.g. 10 means 10% larger). Set via attribute 60. */
    private int zoomPercent;
    private int zoomDuration = -1;
    private int zoomStep;
    /**
     * ARGB copy of the image, read only when first needed for scaling and dropped whenever the
     * image changes.
     */
    private int[] pixels;
    private boolean zoomReversed;
    private boolean zoomDone;
    /**
     * Pair of the scaled ARGB pixels and an Integer width; paint gets the height as the array
     * length divided by that width.
     */
    private Object[] scaledCache;
    /**
     * Offset of the image within the content box, set by layout and shifted by relayoutIfNeeded.
     */
    private int imageX;
    private int imageY;
    public boolean toggleOnClick = false;
    private boolean toggled = false;
    public Image imageA;
    public Image imageB;

    public ImageField(String label, Image img) {
        this(null, label, img, null);
    }

    public ImageField(String label, Image img, Attributes attrs) {
        this(null, label, img, attrs);
    }

    public ImageField(String url, String label, Image img, Attributes attrs) {
        super(null, label, 3, attrs);
        if (img != null) {
            setImage(img);
        }
        if (url != null) {
            setAttribute("url", url);
        }
    }

    /**
     * The address the field stands for (a site shortcut, a tab's page), or null.
     */
    public final String getValue() {
        return (String) getAttribute("url");
    }

    protected void layout(int maxWidth, int iconWidth, int availWidth) {
        // The upload caption is created or dropped here so that its width is known before the
        // image is measured.
        if (uploadVisible) {
            if (uploadIcon == null) {
                uploadIcon = new Caption(null, false, -1, 2, Utils.strings[239]);
                relayout();
            }
        } else if (uploadIcon != null) {
            uploadIcon = null;
        }

        // With no image the field is plain text, or takes no space at all when the text is hidden.
        if (image == null) {
            if (textShown) {
                super.layout(maxWidth, iconWidth, availWidth);
                yOffset = 0;
                return;
            }
            contentWidth = 0;
            contentHeight = 0;
            return;
        }

        int imgW = image.getWidth();
        int imgH = image.getHeight();
        imageWidth = imgW;
        imageHeight = imgH;
        // offsetY - vertical offset of the image within the content box
        int offsetY = 0;

        // Placements 4 and 8 put the image to the side of the text; 16, 32 and 3 stack the image
        // and text vertically.
        if (placement != 4 && placement != 8) {
            // Block mode: image placed above/below the text
            imgH += innerGap;
            imageHeight = imgH;
            if (textShown) {
                // The text is laid out at the full width, and the image then adds its height, plus
                // innerGap, below or above it.
                super.layout(maxWidth, iconWidth, availWidth);
            } else {
                contentHeight = 0;
                contentWidth = 0;
            }
            contentHeight += imgH;
            if (imgW > contentWidth) {
                contentWidth = imgW;
            }
        } else {
            // Inline mode: image sits to the side of the text
            imgW += gap;
            imageWidth = imgW;
            maxWidth -= imgW;
            iconWidth -= imgW;
            if (textShown) {
                // If the image leaves no width for the icon line, iconWidth is restored so that
                // the text still has a positive width.
                if (iconWidth <= 0) {
                    iconWidth += imgW;
                }
                super.layout(maxWidth, iconWidth, availWidth);
            } else {
                contentWidth = 0;
                contentHeight = imgH;
            }

            if (imgH > contentHeight) {
                // Vertical alignment bits: 0 or 48 centres, 32 aligns to the bottom, any other
                // value aligns to the top. For a centred 40 px image beside 20 px of text, yOffset
                // is 10 and the height becomes 40.
                int valign = align & 0x30;
                if (valign != 48 && valign != 0) {
                    if (valign == 32) {
                        yOffset = imgH - contentHeight;
                    } else {
                        yOffset = 0;
                    }
                } else {
                    yOffset = (imgH - contentHeight) / 2;
                }
                contentHeight = imgH;
            } else if (contentHeight > imgH) {
                yOffset = 0;
                int valign = align & 0x30;
                if (valign != 48 && valign != 0) {
                    if (valign == 32) {
                        offsetY = contentHeight - imgH;
                    }
                } else {
                    offsetY = (contentHeight - imgH) / 2;
                }
            } else {
                yOffset = 0;
            }

            if (fillWidth && placement == 8) {
                contentWidth = maxWidth;
            }
            contentWidth += imgW;
        }

        // offsetX - horizontal offset of the image within the content box
        int offsetX = 0;
        if (placement != 4) {
            if (placement == 8) {
                // maxWidth was already reduced by the image width, so this offset puts the image
                // just right of the text area.
                offsetX = maxWidth;
            } else {
                // Centred placements centre the raw image width over the icon width when fillWidth
                // is set, and over the content width otherwise.
                offsetX = fillWidth ? iconWidth - imgW >> 1
                        : contentWidth - imgW >> 1;
                if (placement == 32) {
                    // For placement 32, contentHeight minus the image height (which includes the
                    // gap) leaves the text height. For example, 30 px of text, a 20 px image and a
                    // 4 px gap give an offsetY of 30, so the image starts just under the text.
                    offsetY += contentHeight - imgH;
                }
            }
        }

        imageX = offsetX;
        imageY = offsetY;

        // A fixed zoom is used when no animation is set. A 40x20 image at 10 percent is scaled
        // once to 44x22.
        if (zoomDuration == -1 && zoomPercent != 0) {
            int imgW1 = image.getWidth();
            int imgH1 = image.getHeight();
            if (pixels == null) {
                pixels = new int[imgW1 * imgH1];
                image.getRGB(pixels, 0, imgW1, 0, 0, imgW1, imgH1);
            }
            int newW = imgW1 + imgW1 * zoomPercent / 100;
            int newH = imgH1 + imgH1 * zoomPercent / 100;
            int[] px = CacheClearer.scaleNearest(newW, newH, imgW1, imgW1, imgH1, pixels);
            scaledCache = new Object[]{px, new Integer(newW)};
        }
    }

    protected final void relayoutIfNeeded(int newPos) {
        // When the field is given a new width, centred images move by half of the added width, and
        // a right-placed image is pinned to the new right edge.
        if (placement == 16 || placement == 32 || placement == 3) {
            int i = newPos - contentWidth;
            imageX += i / 2;
        } else if (placement == 8) {
            imageX = newPos - imageWidth;
        }
        super.relayoutIfNeeded(newPos);
    }

    public void paint(int absY, int absX, int clipHeight, int clipWidth, Graphics2 g2) {
        if (image != null) {
            Object[] p = scaledCache;
            boolean usePixels;
            // The scaled pixels are drawn during an unfinished animated zoom while the field is
            // focused, or whenever a fixed zoom applies. Otherwise the image is drawn unscaled.
            if (zoomDuration != -1 && focused && p != null && !zoomDone
                    || zoomDuration == -1 && p != null && zoomPercent != 0) {
                usePixels = true;
            } else {
                usePixels = false;
            }
            if (usePixels) {
                int[] px = (int[]) p[0];
                int pw = ((Integer) p[1]).intValue();
                int ph = px.length / pw;
                // absY serves as the horizontal coordinate here. The scaled image is centred on
                // the normal image box, so a 44 px copy of a 40 px image is drawn 2 px to the
                // left.
                Utils.drawRgb(px, absY + imageX + (imageWidth - pw >> 1),
                          absX + imageY + (imageHeight - ph >> 1), pw, ph, g2);
            } else {
                if (uploadVisible && uploadIcon == null) {
                    relayout();
                }
                int iconX;
                if (uploadVisible && uploadIcon != null) {
                    // The upload caption is placed to the left of the image. If it would pass
                    // within 2 px of the left edge, it is clamped there, and absY is moved so that
                    // the image shifts right by the same amount.
                    iconX = absY + imageX - ((Caption) uploadIcon).width;
                    if (iconX < absY + 2) {
                        iconX = absY + 2;
                        absY = iconX - imageX + ((Caption) uploadIcon).width;
                    }
                    uploadIcon.paint(iconX, absX + imageY, iconX, clipWidth, g2);
                }
                g2.drawImage(image, absY + imageX, absX + imageY, Graphics.TOP | Graphics.LEFT);
            }
            // After the image is drawn, the text origin and clip are moved past the image:
            // sideways for left or right placement, and down for placements 16 and 3.
            if (placement == 4) {
                absY += imageWidth;
                clipHeight += imageWidth;
                absX += yOffset;
            } else if (placement == 8) {
                clipWidth -= imageWidth;
                absX += yOffset;
            } else if (placement == 16) {
                absX += imageHeight;
            } else if (placement == 3) {
                absX += imageHeight;
            }
        }
        if (textShown) {
            super.paint(absY, absX, clipHeight, clipWidth, g2);
        }
    }

    public void readAttributes(Attributes attrs) {
        Integer align = attrs.getInt(7);
        if (align != null) {
            switch (align) {
                case 0: placement = 4; break;
                case 1: placement = 8; break;
                case 2: placement = 16; break;
                case 3: placement = 32; break;
                case 4: placement = 3; break;
            }
        }

        String src = attrs.getString(6);
        if (src != null) {
            Component containerItem = this;
            Component cur = this.parent;
            // Walks up to the nearest ItemList ancestor and remembers the child of that list that
            // holds this field, which resolveUrl uses as its context for the relative src.
            while (cur != null && !(cur instanceof ItemList)) {
                if (cur.parent == null) break;
                containerItem = cur;
                cur = cur.parent;
            }
            if (cur instanceof ItemList) {
                src = ((ItemList) cur).resolveUrl(src, containerItem);
            }
            try {
                Image img = Utils.loadImage(src, true);
                if (img != null) {
                    // The pixel caches belong to the previous image, so they are cleared together
                    // with it.
                    image = img;
                    pixels = null;
                    scaledCache = null;
                }
            } catch (Exception e) {
                // Keep the current image
            }
        }

        super.readAttributes(attrs);
    }

    public void readAttributesWithState(Attributes attrs, boolean isDeclaration) {
        super.readAttributesWithState(attrs, isDeclaration);

        Integer zoom = attrs.getInt(60);
        if (zoom != null) {
            zoomPercent = zoom.intValue();
            // A new zoom value is applied through the next layout, which rebuilds the fixed-zoom
            // cache.
            invalidate(false);
        }
    }

    public final void loadImage(String src) {
        try {
            Image img = Utils.loadImage(src, false);
            if (img != null) {
                setImage(img);
            }
        } catch (Exception e) {
            // Image retrieval failed; do nothing
        }
    }

    public final void setImage(Image newImage) {
        Image img = newImage;
        // Only a different Image object causes work. Setting the same object again does not reset
        // the caches or trigger a repaint.
        if (img != image) {
            image = img;
            pixels = null;
            scaledCache = null;
            // A relayout is used when the size may change; otherwise a visible field is only
            // redrawn.
            if (needsRelayout()) {
                relayout();
            } else if (!hidden) {
                redraw();
            }
        }
    }

    /**
     * Places the image by the codes of attribute 7: 0 left of the text, 1 right, 2 above, 3
     * below, 4 above and centred.
     */
    public final void setAlign(int code) {
        switch (code) {
            case 0: placement = 4; break;
            case 1: placement = 8; break;
            case 2: placement = 16; break;
            case 3: placement = 32; break;
            case 4: placement = 3; break;
            default: return;
        }
        invalidate(false);
    }

    /**
     * Shows the resource image of that name.
     */
    public final void setImage(String name) {
        setImage(Utils.loadImage(name));
    }

    /**
     * The text shown beside the image (a message box's message).
     */
    public final void setMessage(String message) {
        setText(message);
    }

    public final void resetAlignment() {
        placement = 4;
        invalidate(false);
    }

    public void tick(long elapsed, BoundsAccumulator dc) {
        super.tick(elapsed, dc);
        if (uploadIcon != null && uploadVisible) {
            uploadIcon.tick(elapsed, dc);
        }
        if (zoomDuration == -1 || zoomPercent == 0) return;
        if (zoomDone || image == null) return;

        // m - image width, n - image height
        int m = image.getWidth();
        int n = image.getHeight();

        if (pixels == null) {
            pixels = new int[m * n];
            image.getRGB(pixels, 0, m, 0, 0, m, n);
        }

        int currentStep = zoomStep;
        // The animation steps up to zoomDuration, switches direction on the step after that, and
        // then steps back down. At zero the cache is cleared, so paint falls back to the plain
        // image.
        if (zoomReversed) {
            currentStep--;
            if (currentStep <= 0) {
                zoomDone = true;
                scaledCache = null;
                return;
            }
        } else {
            currentStep++;
            if (currentStep > zoomDuration) {
                zoomReversed = true;
                return;
            }
        }
        zoomStep = currentStep;

        // newW - scaled pixel width, newH - scaled pixel height
        int newW = m + (m * zoomPercent * currentStep) / (zoomDuration * 100);
        int newH = n + (n * zoomPercent * currentStep) / (zoomDuration * 100);

        int[] px = CacheClearer.scaleNearest(newW, newH, m, m, n, pixels);
        Object[] entry = new Object[]{px, new Integer(newW)};

        // dcW, dcH - dirty clip bounds for the repaint rectangle
        int dcW = newW;
        int dcH = newH;

        Object[] oldCache = scaledCache;
        if (oldCache != null) {
            int[] oldPx = (int[]) oldCache[0];
            // oldW - old pixel width, oldH - old pixel height
            int oldW = ((Integer) oldCache[1]).intValue();
            int oldH = oldPx.length / oldW;
            // The dirty rectangle covers the larger of the old and new scaled sizes, so the pixels
            // left by a larger previous frame are repainted as well.
            if (oldW > dcW) dcW = oldW;
            if (oldH > dcH) dcH = oldH;
        }

        scaledCache = entry;
        markDirty(dc, imageX + (imageWidth - dcW >> 1),
              imageY + (imageHeight - dcH >> 1), dcW, dcH);
    }

    protected void readStateAttributes(Attributes attrs) {
        super.readStateAttributes(attrs);
        // Each new state restarts the zoom animation from step zero, growing again.
        zoomDone = false;
        zoomReversed = false;
        zoomStep = 0;
        scaledCache = null;
    }

    public final void refresh() {
        super.refresh();
        scaledCache = null;
        measured = false;
        invalidate(false);
    }

    public final void hideText() {
        textShown = false;
        // Clearing the wrapped lines and marking the field dirty makes the next layout measure the
        // field without text.
        lines = null;
        dirty = true;
        invalidate(false);
    }

    protected boolean handleKeyRelease(int y, int x) {
        boolean r = super.handleKeyRelease(y, x);
        if (toggleOnClick && getOwner() != null) {
            getOwner();
            if (Display2.hitTest(y, x)) {
                // The first hit shows imageB, and each later hit alternates between imageB and
                // imageA.
                toggled = !toggled;
                if (toggled) {
                    setImage(imageB);
                } else {
                    setImage(imageA);
                }
            }
        }
        return r;
    }
}
