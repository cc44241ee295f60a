/**
 * Paints a filled rectangle with an outline whose thickness in pixels is zOrder. Colours come
 * either as ints or as ColorSpec references that are read on the first draw. Both constructors set
 * zOrder to 1, so one outline is drawn.
 */
public final class BorderPainter extends Drawable {
    private int fillColor;

    private ColorSpec fillColorRef;
    private int outlineColor;
    private ColorSpec outlineColorRef;
    private boolean resolved;

    public BorderPainter(int fillColor, int outlineColor) {
        this.fillColor = fillColor;
        this.outlineColor = outlineColor;
        this.zOrder = 1;
        this.resolved = true;
    }

    public BorderPainter(ColorSpec fillColorSpec, ColorSpec outlineColorSpec) {
        this.fillColorRef = fillColorSpec;
        this.outlineColorRef = outlineColorSpec;
        this.zOrder = 1;
        this.resolved = false;
    }

    public final void draw(int x, int y, int width, int height, Graphics2 graphics2) {
        // ColorSpec values are copied into the int fields once, at the first draw, and the
        // references are then dropped, so later changes to those specs are not seen.
        if (!this.resolved) {
            ColorSpec colorSpec = this.fillColorRef;
            this.fillColor = colorSpec.value;
            ColorSpec colorSpec2 = this.outlineColorRef;
            this.outlineColor = colorSpec2.value;
            this.resolved = true;
            this.fillColorRef = null;
            this.outlineColorRef = null;
        }
        graphics2.setColor(this.fillColor);
        graphics2.fillRect(x, y, width, height);
        int rectWidth = width - 1;
        int rectHeight = height - 1;
        graphics2.setColor(this.outlineColor);
        graphics2.drawRect(x, y, rectWidth, rectHeight);
        // Each extra pass insets the outline by one pixel per side. With zOrder 3 and width 10,
        // the rectangles are 9, 7 and 5 wide at offsets 0, 1 and 2.
        for (int inset = this.zOrder - 1; inset > 0; inset--) {
            graphics2.drawRect(x + inset, y + inset, rectWidth - (inset << 1), rectHeight - (inset << 1));
        }
    }

    public final void attach(Attributes attributes) {
    }

    public BorderPainter() {
    }
}
