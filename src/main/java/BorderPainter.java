public final class BorderPainter extends Drawable {
    private int fillColor;

    private ColorSpec fillColorRef;
    private int outlineColor;
    private ColorSpec outlineColorRef;
    private boolean resolved;

    public BorderPainter(int i, int i2) {
        this.fillColor = i;
        this.outlineColor = i2;
        this.zOrder = 1;
        this.resolved = true;
    }

    public BorderPainter(ColorSpec colorSpec, ColorSpec colorSpec2) {
        this.fillColorRef = colorSpec;
        this.outlineColorRef = colorSpec2;
        this.zOrder = 1;
        this.resolved = false;
    }

    /**
     * ColorSpec values are read once, on the first draw, then the references are dropped, so later
     * changes to a ColorSpec are not seen.
     */
    public final void draw(int i, int i2, int i3, int i4, Graphics2 graphics2) {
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
        graphics2.fillRect(i, i2, i3, i4);
        // drawRect covers width+1 by height+1 pixels, so subtracting one keeps the outline inside
        // the filled box.
        int i5 = i3 - 1;
        int i6 = i4 - 1;
        graphics2.setColor(this.outlineColor);
        graphics2.drawRect(i, i2, i5, i6);
        // zOrder sets the border thickness. Example: zOrder 3 at (0,0,10,10) draws (0,0,9,9), then
        // (2,2,5,5) and (1,1,7,7).
        for (int i7 = this.zOrder - 1; i7 > 0; i7--) {
            graphics2.drawRect(i + i7, i2 + i7, i5 - (i7 << 1), i6 - (i7 << 1));
        }
    }

    public final void attach(Attributes attributes) {
    }

    public BorderPainter() {
    }
}
