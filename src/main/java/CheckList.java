import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A choice group of CheckItems: the choice lists of the settings screen, the clear-records dialog,
 * the choice dialog, the page list of the Go menu and the select fields of web forms.
 * <p>
 * An exclusive list keeps one option checked (checking one unchecks the others); a multiple list
 * (type 2) checks and unchecks each option by itself. The fire key checks the focused option of
 * an exclusive list and toggles it in a multiple one.
 * <p>
 * A collapsed list shows only its label and the text of the checked option; a settings row and
 * a single-choice web select are collapsed. The settings screen opens the choices itself by the
 * list's type (getType: 1 a single option, 2 two options switched in place, 3 more, chosen in a
 * ChoiceDialog); a collapsed web select opens in place with the fire key, and the fire key on an
 * option picks it and closes it again.
 */
public class CheckList extends ItemList {
    /** 1 exclusive, 2 multiple, 3 a collapsed single choice. */
    private int type;
    private boolean exclusive;
    private boolean collapsed;
    /** True while a collapsed list shows all its options. */
    private boolean open;
    /** A collapsed web select opens in place; a settings row leaves that to its screen. */
    private boolean opensInPlace;
    private String label;
    /** Form field of a web select: name and value, and the index name and value (WML). */
    private String name;
    private String value;
    private String iname;
    private String ivalue;
    /** The proxy's ids of the options of a web select. */
    public int[] optionIds;

    /**
     * An exclusive (1) or multiple (2) list of options.
     */
    public CheckList(int type) {
        super(false);
        this.type = type;
        this.exclusive = type != 2;
    }

    /**
     * An exclusive list in the given style (the page list).
     */
    public CheckList(Attributes style) {
        super(false, style);
        this.type = 1;
        this.exclusive = true;
    }

    /**
     * A labelled choice of options. Radio-button options make a settings row: exclusive, shown
     * collapsed, of type 1 for one option, 2 for two and 3 for more. Check-box options make an
     * open multiple list under the label (the clear-records dialog).
     */
    public CheckList(String label, CheckItem[] options, Attributes style) {
        super(false, style);
        this.label = label;
        boolean boxes = options != null && options.length > 0;
        for (int i = 0; options != null && i < options.length; i++) {
            if (options[i] != null && options[i].type != CheckItem.CHECK_BOX) {
                boxes = false;
            }
        }
        this.exclusive = !boxes;
        this.collapsed = !boxes;
        this.kind = 3;
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                if (options[i] != null) {
                    this.add(options[i]);
                }
            }
        }
        int n = this.size();
        this.type = boxes ? 2 : (n <= 1 ? 1 : (n == 2 ? 2 : 3));
    }

    /**
     * A web form select: mode 3 a single choice shown collapsed, 2 a multiple choice.
     */
    public CheckList(String name, String text, int mode, Attributes style) {
        super(false, style);
        this.name = name;
        this.label = text;
        this.type = mode;
        this.exclusive = mode != 2;
        this.collapsed = mode == 3;
        this.opensInPlace = true;
        this.kind = 3;
    }

    // ------------------------------------------------------------------ options

    public final CheckItem itemAt(int index) {
        return (CheckItem) super.itemAt(index);
    }

    /**
     * Adds an option showing text, a radio button in an exclusive list and a check box in a
     * multiple one.
     */
    public final CheckItem addOption(String text, Attributes style) {
        CheckItem item = new CheckItem(text, null, this.exclusive ? CheckItem.RADIO : CheckItem.CHECK_BOX, style);
        this.add(item);
        return item;
    }

    public void add(Component item) {
        super.add(item);
        // An option of a collapsed list is a plain row until the list opens.
        this.updateKind();
    }

    public final int getType() {
        return this.type;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getTitle() {
        return this.label;
    }

    public final void setCursor(int index) {
        this.setSelectedIndex(index);
    }

    public final int layoutSize(int minW, int maxW, int maxH) {
        return this.measure(minW, maxW, maxH);
    }

    // ------------------------------------------------------------------ choice

    public final boolean isChecked(int index) {
        CheckItem item = this.itemAt(index);
        return item != null && item.checked;
    }

    /**
     * The first checked option, or -1.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < this.size(); i++) {
            if (this.itemAt(i).checked) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks or unchecks an option; checking one in an exclusive list unchecks the others.
     */
    public final void setSelected(int index, boolean checked) {
        CheckItem item = this.itemAt(index);
        if (item == null) {
            return;
        }
        if (checked && this.exclusive) {
            for (int i = 0; i < this.size(); i++) {
                if (i != index) {
                    this.itemAt(i).setChecked(false);
                }
            }
        }
        item.setChecked(checked);
        this.notifyChanged((byte) 0);
        this.invalidate(false);
    }

    /**
     * Unchecks every option.
     */
    public final void clearSelection() {
        for (int i = 0; i < this.size(); i++) {
            this.itemAt(i).setChecked(false);
        }
        this.invalidate(false);
    }

    /**
     * Copies the checked state of each option into states (as far as both reach).
     */
    public final void getStates(boolean[] states) {
        int n = Math.min(states.length, this.size());
        for (int i = 0; i < n; i++) {
            states[i] = this.itemAt(i).checked;
        }
    }

    /**
     * Checks the options whose entry in states is true and unchecks the others.
     */
    public final void setSelection(boolean[] states) {
        int n = Math.min(states.length, this.size());
        for (int i = 0; i < n; i++) {
            this.itemAt(i).setChecked(states[i]);
        }
        this.notifyChanged((byte) 0);
        this.invalidate(false);
    }

    /**
     * Switches between a single and a multiple choice.
     */
    public final void toggle() {
        this.exclusive = !this.exclusive;
        this.type = this.exclusive ? 3 : 2;
        this.collapsed = this.exclusive;
        int markType = this.exclusive ? CheckItem.RADIO : CheckItem.CHECK_BOX;
        for (int i = 0; i < this.size(); i++) {
            this.itemAt(i).type = markType;
        }
        if (this.exclusive) {
            int first = this.getSelectedIndex();
            if (first >= 0) {
                this.setSelected(first, true);
            }
        }
        this.updateKind();
    }

    /**
     * Whether (x, y), relative to the list, is on item.
     */
    public final boolean hitTest(int x, int y, Component item) {
        int index = this.indexOf(item);
        if (index < 0 || item.hidden) {
            return false;
        }
        int ix = this.getInsetLeft() + item.x;
        int iy = this.getInsetTop() + item.y + (index < this.fixedCount ? 0 : this.scrollY);
        return x >= ix && x < ix + item.width && y >= iy && y < iy + item.height;
    }

    // ------------------------------------------------------------------ form field

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * The value of the field: the values of the checked options, joined by ';' (as a WML
     * multiple select sends them), or the value set for the field.
     */
    public final String getValue() {
        StringBuffer sb = null;
        for (int i = 0; i < this.size(); i++) {
            CheckItem item = this.itemAt(i);
            if (item.checked && item.getValue() != null) {
                if (sb == null) {
                    sb = new StringBuffer();
                } else {
                    sb.append(';');
                }
                sb.append(item.getValue());
            }
        }
        return sb != null ? sb.toString() : this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    /**
     * The default choice by 1-based option indices (the index value, WML ivalue).
     */
    public final String getDefaultText() {
        return this.ivalue;
    }

    public final void setIName(String iname) {
        this.iname = iname;
    }

    public final String getIName() {
        return this.iname;
    }

    public final void setIValue(String ivalue) {
        this.ivalue = ivalue;
    }

    /**
     * A form sends the index of the checked option.
     */
    protected String getValueText() {
        return Integer.toString(this.getSelectedIndex());
    }

    public void saveValue(DataOutputStream out) {
        try {
            out.writeInt(this.elementId);
            out.writeUTF(this.getValueText());
        } catch (Exception e) {
        }
    }

    // ------------------------------------------------------------------ collapsed look

    private boolean showsAll() {
        return !this.collapsed || this.open;
    }

    private void updateKind() {
        boolean all = this.showsAll();
        for (int i = 0; i < this.size(); i++) {
            Component item = super.itemAt(i);
            item.hidden = !all;
        }
        if (this.collapsed) {
            this.kind = 3;
            this.hasSelectable = this.size() > 0;
        }
    }

    private void setOpen(boolean open) {
        if (this.open == open) {
            return;
        }
        this.open = open;
        this.updateKind();
        if (open) {
            int checkedIndex = this.getSelectedIndex();
            this.setSelectedIndex(checkedIndex >= 0 ? checkedIndex : 0);
        } else {
            this.setSelectedIndex(-1);
        }
        // laid out again at once: a page field is not measured by its page after it was made
        this.invalidate(true);
    }

    private String checkedText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.size(); i++) {
            CheckItem item = this.itemAt(i);
            if (item.checked && item.getText() != null) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(item.getText());
            }
        }
        return sb.toString();
    }

    private Font font() {
        Attributes style = this.getAttributes();
        Font f = style != null ? style.getFont() : null;
        return f != null ? f : Font.getDefaultFont();
    }

    /** Height of the label line of a collapsed list (none for an unlabelled select). */
    private int labelHeight() {
        return this.label != null && this.label.length() > 0 ? this.font().getHeight() + 2 : 0;
    }

    protected void layout(int minW, int maxW, int maxH) {
        if (this.showsAll()) {
            super.layout(minW, maxW, maxH);
            // The label line (and the value row of an open select) stays on top of the options.
            int top = this.labelHeight() + (this.collapsed ? this.font().getHeight() + 2 : 0);
            if (top > 0) {
                for (int i = 0; i < this.size(); i++) {
                    super.itemAt(i).y += top;
                }
                this.contentHeight += top;
                if (this.label != null) {
                    this.contentWidth = Math.min(maxW, Math.max(this.contentWidth, this.font().stringWidth(this.label)));
                }
            }
            return;
        }
        Font f = this.font();
        int w = Math.max(f.stringWidth(this.checkedText()) + f.stringWidth("  \u25bc"), minW);
        if (this.label != null) {
            w = Math.max(w, f.stringWidth(this.label));
        }
        this.contentWidth = Math.min(Math.max(w, minW), maxW);
        this.contentHeight = this.labelHeight() + f.getHeight() + 2;
    }

    protected void paintContent(int x, int y, int left, int right, Graphics2 g) {
        if (!this.collapsed && this.labelHeight() > 0) {
            Graphics graphics = g.graphics;
            int color = graphics.getColor();
            Font oldFont = graphics.getFont();
            Attributes style = this.getAttributes();
            graphics.setFont(this.font());
            graphics.setColor(style != null ? style.getTextColor() : 0);
            graphics.drawString(this.label, x, y, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(oldFont);
            graphics.setColor(color);
        }
        if (this.collapsed) {
            Graphics graphics = g.graphics;
            Font f = this.font();
            int color = graphics.getColor();
            Font oldFont = graphics.getFont();
            Attributes style = this.getAttributes();
            graphics.setFont(f);
            graphics.setColor(style != null ? style.getTextColor() : 0);
            int ty = y;
            if (this.labelHeight() > 0) {
                graphics.drawString(this.label, x, ty, Graphics.TOP | Graphics.LEFT);
                ty += this.labelHeight();
            }
            // The checked option, with a mark that shows the choices open here.
            String text = this.checkedText();
            graphics.drawString(text, x + 2, ty + 1, Graphics.TOP | Graphics.LEFT);
            int arrowW = f.stringWidth("\u25bc");
            graphics.drawString("\u25bc", right - arrowW - 2, ty + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawRect(x, ty, Math.max(0, right - x - 1), f.getHeight() + 1);
            graphics.setFont(oldFont);
            graphics.setColor(color);
            if (!this.open) {
                return;
            }
        }
        super.paintContent(x, y, left, right, g);
    }

    // ------------------------------------------------------------------ keys

    protected boolean handleKeyPress(int keyCode, int keyType) {
        if (this.collapsed && !this.open) {
            // A closed select takes the fire key (it opens on release) and nothing else.
            return this.opensInPlace && Display2.isNonMenuKey(keyCode, keyType);
        }
        if (Display2.isNonMenuKey(keyCode, keyType)) {
            return this.selectedIndex >= 0;
        }
        return super.handleKeyPress(keyCode, keyType);
    }

    protected boolean handleKeyRelease(int keyCode, int keyType) {
        boolean fire = Display2.isNonMenuKey(keyCode, keyType);
        if (this.collapsed && !this.open) {
            if (fire && this.opensInPlace && this.size() > 0) {
                this.setOpen(true);
                return true;
            }
            return false;
        }
        if (fire && this.selectedIndex >= 0) {
            this.choose(this.selectedIndex);
            return true;
        }
        return super.handleKeyRelease(keyCode, keyType);
    }

    /**
     * The user picked the option at index: checked (toggled in a multiple list), the listener
     * told, and an open select closed.
     */
    private void choose(int index) {
        if (this.exclusive) {
            this.setSelected(index, true);
        } else {
            this.setSelected(index, !this.isChecked(index));
        }
        Component item = super.itemAt(index);
        if (this.listener != null && this.command != null) {
            this.listener.onAction(this.command, item);
        } else if (item != null && item.command != null) {
            item.activate();
        }
        if (this.collapsed && this.open) {
            this.setOpen(false);
        }
    }

    public boolean onPointerPressed(int x, int y) {
        if (this.collapsed && !this.open) {
            if (this.opensInPlace && this.containsPoint(x, y)) {
                this.pressed = true;
                return true;
            }
            return false;
        }
        return super.onPointerPressed(x, y);
    }

    public boolean onPointerReleased(int x, int y) {
        if (this.collapsed && !this.open) {
            if (this.pressed) {
                this.pressed = false;
                if (this.opensInPlace && this.containsPoint(x, y) && this.size() > 0) {
                    this.setOpen(true);
                }
                return true;
            }
            return false;
        }
        Component before = this.selectedItem;
        boolean handled = super.onPointerReleased(x, y);
        int index = this.selectedIndex;
        if (handled && index >= 0 && before == this.selectedItem && this.hitTest(x, y, this.selectedItem)) {
            this.choose(index);
        }
        return handled;
    }

    protected void detach(Attributes focusStyle) {
        if (this.open) {
            this.setOpen(false);
        }
        super.detach(focusStyle);
    }
}
