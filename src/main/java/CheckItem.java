import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One entry of a choice: a radio button (type 1), a check box (type 2) or a plain selectable row
 * (type 3), with its text and the value it stands for (the address of a page in the page list,
 * the value of a form option). Radio buttons and check boxes draw their mark left of the text.
 * <p>
 * A radio button of a web form belongs to the group of the radio buttons whose elementId has the
 * same high 16 bits; BrowserPage2 unchecks the others when one is checked.
 */
public class CheckItem extends TextBlock {
    public static final int RADIO = 1;
    public static final int CHECK_BOX = 2;
    public static final int PLAIN = 3;

    /** 1 radio button, 2 check box, 3 plain row. */
    public int type;
    public boolean checked;
    /** Checked when the form was loaded (reset goes back to it). */
    public boolean defaultChecked;
    private String value;

    /**
     * A radio button showing text.
     */
    public CheckItem(String text) {
        this(text, null, RADIO, null);
    }

    public CheckItem(String text, String value, int type, Attributes style) {
        super(null, text, 3, style);
        this.value = value;
        this.type = type;
    }

    public final void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            this.notifyChanged((byte) 0);
            this.redraw();
        }
    }

    /**
     * The entry is checked from the start (a form field with the checked attribute).
     */
    public final void markSelected() {
        this.defaultChecked = true;
        this.checked = true;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    /**
     * A form sends "1" for a checked and "0" for an unchecked box; a plain row its value.
     */
    protected String getValueText() {
        if (this.type == PLAIN) {
            return this.value != null ? this.value : "";
        }
        return this.checked ? "1" : "0";
    }

    /**
     * Writes the form value: the element id, then getValueText (not the text, as TextBlock
     * does).
     */
    public void saveValue(DataOutputStream out) {
        try {
            out.writeInt(this.elementId);
            out.writeUTF(this.getValueText());
        } catch (Exception e) {
        }
    }

    /** Width of the mark and the room after it; 0 for a plain row. */
    private int markWidth() {
        if (this.type != RADIO && this.type != CHECK_BOX) {
            return 0;
        }
        return this.markSize() + 4;
    }

    private int markSize() {
        int size = this.getFont().getHeight() - 4;
        return size < 8 ? 8 : size;
    }

    protected void layout(int minW, int maxW, int maxH) {
        int mark = this.markWidth();
        super.layout(Math.max(0, minW - mark), Math.max(0, maxW - mark), maxH);
        if (mark > 0) {
            this.contentWidth += mark;
            int size = this.markSize();
            if (this.contentHeight < size) {
                this.contentHeight = size;
            }
        }
    }

    public void paintContent(int x, int y, int left, int right, Graphics2 g) {
        int mark = this.markWidth();
        if (mark > 0) {
            int size = this.markSize();
            int lineHeight = this.getFont().getHeight();
            int my = y + (Math.min(lineHeight, Math.max(this.contentHeight, size)) - size) / 2;
            Graphics graphics = g.graphics;
            int color = graphics.getColor();
            graphics.setColor(0xFFFFFF);
            if (this.type == RADIO) {
                graphics.fillArc(x, my, size, size, 0, 360);
                graphics.setColor(this.textColor);
                graphics.drawArc(x, my, size - 1, size - 1, 0, 360);
                if (this.checked) {
                    int inset = size / 4 + 1;
                    graphics.fillArc(x + inset, my + inset, size - 2 * inset, size - 2 * inset, 0, 360);
                }
            } else {
                graphics.fillRect(x, my, size, size);
                graphics.setColor(this.textColor);
                graphics.drawRect(x, my, size - 1, size - 1);
                if (this.checked) {
                    // A tick from the left middle down to the bottom third and up to the right.
                    int x1 = x + 2;
                    int y1 = my + size / 2;
                    int x2 = x + size / 2 - 1;
                    int y2 = my + size - 3;
                    int x3 = x + size - 3;
                    int y3 = my + 2;
                    graphics.drawLine(x1, y1, x2, y2);
                    graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
                    graphics.drawLine(x2, y2, x3, y3);
                    graphics.drawLine(x2, y2 + 1, x3, y3 + 1);
                }
            }
            graphics.setColor(color);
        }
        super.paintContent(x + mark, y, left + mark, right, g);
    }
}
