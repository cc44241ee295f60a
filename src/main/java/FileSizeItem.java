import javax.microedition.lcdui.Graphics;

/**
 * The load progress bar of a page screen: a bar filled to value out of capacity with a text over
 * it, "title 35%", or "title message" while a message is shown (unit), or "title 35% (12K/34K)"
 * with showMax when the size in bytes (maxSize) is known.
 * <p>
 * While useTotal is set the value shown is driven by the animation of ConnectProgressThread, and
 * the real progress waits in totalSize; the larger of the two is shown.
 */
public class FileSizeItem extends TextBlock {
    public String title;
    /** A message shown instead of the numbers; null or empty shows the numbers. */
    public String unit;
    public boolean useTotal;
    public int totalSize;
    public boolean showMax;
    /** The size of what loads, in bytes; 0 when unknown. */
    public int maxSize;
    private int capacity;
    private int value;

    public FileSizeItem(String title, int capacity, int value, Attributes style) {
        super(null, null, style);
        this.title = title;
        this.capacity = capacity;
        this.value = value;
        this.rebuild();
    }

    public final int getValue() {
        return this.value;
    }

    public final void setCapacity(int capacity) {
        this.capacity = capacity;
        this.rebuild();
    }

    public final void setTitle(String title) {
        this.title = title;
        this.rebuild();
    }

    /**
     * Shows value (out of the capacity).
     */
    public final void refreshText(int value) {
        this.value = value;
        this.rebuild();
    }

    private int shownValue() {
        int v = this.useTotal ? Math.max(this.value, this.totalSize) : this.value;
        if (v < 0) {
            v = 0;
        }
        if (this.capacity > 0 && v > this.capacity) {
            v = this.capacity;
        }
        return v;
    }

    private int percent() {
        return this.capacity > 0 ? this.shownValue() * 100 / this.capacity : 0;
    }

    private static String kilobytes(int bytes) {
        return (bytes + 1023) / 1024 + "K";
    }

    private void rebuild() {
        StringBuffer sb = new StringBuffer();
        if (this.title != null) {
            sb.append(this.title);
        }
        if (this.unit != null && this.unit.length() > 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(this.unit);
        } else {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(this.percent()).append('%');
            if (this.showMax && this.maxSize > 0 && this.capacity > 0) {
                int done = (int) ((long) this.shownValue() * this.maxSize / this.capacity);
                sb.append(" (").append(kilobytes(done)).append('/').append(kilobytes(this.maxSize)).append(')');
            }
        }
        this.setText(sb.toString());
    }

    /**
     * The bar under the text: the done part filled, the rest framed.
     */
    public void paintContent(int x, int y, int left, int right, Graphics2 g) {
        Graphics graphics = g.graphics;
        int w = right - left;
        int h = this.contentHeight;
        if (w > 0 && h > 0) {
            int color = graphics.getColor();
            int done = this.capacity > 0 ? w * this.shownValue() / this.capacity : 0;
            graphics.setColor(0x3C7FD0);
            graphics.fillRect(left, y, done, h);
            graphics.setColor(0x9CB8DC);
            graphics.drawRect(left, y, w - 1, h - 1);
            graphics.setColor(color);
        }
        super.paintContent(x, y, left, right, g);
    }
}
