import javax.microedition.lcdui.Font;

/**
 * A style: a small map from int keys to values, with typed getters, the painters and flags a
 * component reads from it, a cached font and the style's animations.
 *
 * Keys used by the program (values in brackets):
 *   1 focused-state style, 2 title or child style, 292 second state style [Attributes];
 *   6 image source, 134/135, 275-284, 367 image names [String];
 *   -14 font style, -15 font size [Integer]; -17 text colour [ColorSpec];
 *   58/59 width and 144/145 height [AttrValue];
 *   32713 all four margins, -2/-3/-4/-5 left/right/top/bottom margin [AttrValue];
 *   32712 all four insets, -6/-7/-8/-9 left/right/top/bottom inset [AttrValue];
 *   31 fade alpha, 83 padding, 119 scroll bar width, 120, 328, 329, 369 max width, 388 alignment,
 *   412 max lines, 277-291, 368 spinner and animation timing [Integer or AttrValue];
 *   80, 116, 150 (not single line), 253 scroll enabled, 258, 303, 386 panel mode, 399 visible
 *   [Boolean].
 * A value may be the map itself (set(1, this) makes a style its own focused style).
 *
 * flags holds the layout bits: 0x30 vertical centre, 0x20 bottom, 0x3 horizontal centre, 0x2
 * right, 0x400 scroll bar, 0x1000 inset.
 */
public class Attributes
{
    public static final int MARGIN = 32713;
    public static final int MARGIN_LEFT = -2;
    public static final int MARGIN_RIGHT = -3;
    public static final int MARGIN_TOP = -4;
    public static final int MARGIN_BOTTOM = -5;
    public static final int INSET = 32712;
    public static final int INSET_LEFT = -6;
    public static final int INSET_RIGHT = -7;
    public static final int INSET_TOP = -8;
    public static final int INSET_BOTTOM = -9;
    public static final int FONT_STYLE = -14;
    public static final int FONT_SIZE = -15;
    public static final int TEXT_COLOR = -17;

    /** Keys in ascending order; values[i] belongs to keys[i]. */
    private int[] keys;
    private Object[] values;
    private int size;

    /** The font of this style; null means it is built from keys -14 and -15 on the next getFont. */
    public Font font;

    public Drawable background;

    public BaseWidget border;

    public int flags;

    private BaseAnimation[] animations;

    /**
     * The byte is not used; every caller passes 0.
     */
    public Attributes(byte unused)
    {
        keys = new int[8];
        values = new Object[8];
    }

    /**
     * A copy of source: see copy().
     */
    public Attributes(Attributes source)
    {
        keys = new int[source.keys.length];
        values = new Object[source.keys.length];
        System.arraycopy(source.keys, 0, keys, 0, source.size);
        for (int i = 0; i < source.size; i++)
        {
            values[i] = (source.values[i] == source) ? this : source.values[i];
        }
        size = source.size;
        font = source.font;
        background = source.background;
        border = source.border;
        flags = source.flags;
        if (source.animations != null)
        {
            animations = new BaseAnimation[source.animations.length];
            System.arraycopy(source.animations, 0, animations, 0, animations.length);
        }
    }

    // -- map --

    private int indexOf(int key)
    {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi)
        {
            int mid = (lo + hi) >>> 1;
            int k = keys[mid];
            if (k < key)
            {
                lo = mid + 1;
            }
            else if (k > key)
            {
                hi = mid - 1;
            }
            else
            {
                return mid;
            }
        }
        return -(lo + 1);
    }

    /**
     * Stores value under key and returns this, so a style can be filled in one expression. A null
     * value removes the key.
     */
    public final Attributes set(int key, Object value)
    {
        int i = indexOf(key);
        if (i >= 0)
        {
            if (value == null)
            {
                size--;
                System.arraycopy(keys, i + 1, keys, i, size - i);
                System.arraycopy(values, i + 1, values, i, size - i);
                values[size] = null;
            }
            else
            {
                values[i] = value;
            }
            return this;
        }
        if (value == null)
        {
            return this;
        }
        i = -(i + 1);
        if (size == keys.length)
        {
            int[] newKeys = new int[size << 1];
            Object[] newValues = new Object[size << 1];
            System.arraycopy(keys, 0, newKeys, 0, size);
            System.arraycopy(values, 0, newValues, 0, size);
            keys = newKeys;
            values = newValues;
        }
        System.arraycopy(keys, i, keys, i + 1, size - i);
        System.arraycopy(values, i, values, i + 1, size - i);
        keys[i] = key;
        values[i] = value;
        size++;
        return this;
    }

    /** Returns the value under key, or null. */
    public final Object getObject(int key)
    {
        int i = indexOf(key);
        return i >= 0 ? values[i] : null;
    }

    public final boolean contains(int key)
    {
        return indexOf(key) >= 0;
    }

    /** Same as set (the name TextBlock and WmlRenderer use). */
    public final Attributes put(int key, Object value)
    {
        return set(key, value);
    }

    /** Same as set (the name SubMenuItem uses). */
    public final Attributes setAttribute(int key, Object value)
    {
        return set(key, value);
    }

    /** Same as getObject (the name ContentPanel, ScrollableBar and TextBlock use). */
    public final Object get(int key)
    {
        return getObject(key);
    }

    /** Same as getObject (the names HtmlTagHandler and TextInputItem use). */
    public final Object getAttr(int key)
    {
        return getObject(key);
    }

    public final Object getValue(int key)
    {
        return getObject(key);
    }

    // -- typed getters: null when the key is absent or holds another type --

    public final Integer getInt(int key)
    {
        Object v = getObject(key);
        return (v instanceof Integer) ? (Integer) v : null;
    }

    public final Boolean getBoolean(int key)
    {
        Object v = getObject(key);
        return (v instanceof Boolean) ? (Boolean) v : null;
    }

    /** Same as getInt (the name CarouselBar, ScrollableBar and the spinners use). */
    public final Integer getInteger(int key)
    {
        return getInt(key);
    }

    /** Same as getBoolean (the name Display2 uses). */
    public final Boolean getBoolAttr(int key)
    {
        return getBoolean(key);
    }

    public final String getString(int key)
    {
        Object v = getObject(key);
        return (v instanceof String) ? (String) v : null;
    }

    public final ColorSpec getColorSpec(int key)
    {
        Object v = getObject(key);
        return (v instanceof ColorSpec) ? (ColorSpec) v : null;
    }

    public final AttrValue getAttrValue(int key)
    {
        Object v = getObject(key);
        return (v instanceof AttrValue) ? (AttrValue) v : null;
    }

    /**
     * Resolves the length under key against base. An Integer counts as pixels. Absent: fallback.
     */
    public final int resolve(int key, int base, int fallback)
    {
        Object v = getObject(key);
        if (v instanceof AttrValue)
        {
            return ((AttrValue) v).resolve(base);
        }
        if (v instanceof Integer)
        {
            return ((Integer) v).intValue();
        }
        return fallback;
    }

    // -- font and colour --

    /**
     * The style's font. Without a set font it is built from the font style (-14) and size (-15),
     * each 0 when absent, and kept until font is cleared.
     */
    public final Font getFont()
    {
        if (font == null)
        {
            Integer style = getInt(FONT_STYLE);
            Integer fontSize = getInt(FONT_SIZE);
            font = Font.getFont(Font.FACE_SYSTEM, style == null ? Font.STYLE_PLAIN : style.intValue(),
                    fontSize == null ? Font.SIZE_MEDIUM : fontSize.intValue());
        }
        return font;
    }

    /** Same as getFont (the name TextBlock uses for its parent style). */
    public final Font getDefaultFont()
    {
        return getFont();
    }

    /**
     * The text colour (-17) as 0xRRGGBB; 0 (black) when absent.
     */
    public final int getTextColor()
    {
        Object v = getObject(TEXT_COLOR);
        if (v instanceof ColorSpec)
        {
            return ((ColorSpec) v).value;
        }
        if (v instanceof Integer)
        {
            return ((Integer) v).intValue();
        }
        return 0;
    }

    // -- flags --

    /** Sets the layout flags. */
    public final void setType(int flags)
    {
        this.flags = flags;
    }

    /** Keeps only the flag bits set in mask, e.g. -9 clears 0x8. */
    public final void setMask(int mask)
    {
        this.flags &= mask;
    }

    // -- metrics: each side's own key wins over the all-sides key; absent gives 0 --

    private int metric(int sideKey, int allKey, int base)
    {
        return resolve(sideKey, base, resolve(allKey, base, 0));
    }

    public final int marginLeftFor(int base)
    {
        return metric(MARGIN_LEFT, MARGIN, base);
    }

    public final int marginRightFor(int base)
    {
        return metric(MARGIN_RIGHT, MARGIN, base);
    }

    public final int marginTopFor(int base)
    {
        return metric(MARGIN_TOP, MARGIN, base);
    }

    public final int marginBottomFor(int base)
    {
        return metric(MARGIN_BOTTOM, MARGIN, base);
    }

    public final int insetLeftFor(int base)
    {
        return metric(INSET_LEFT, INSET, base);
    }

    public final int insetRightFor(int base)
    {
        return metric(INSET_RIGHT, INSET, base);
    }

    public final int insetTopFor(int base)
    {
        return metric(INSET_TOP, INSET, base);
    }

    public final int insetBottomFor(int base)
    {
        return metric(INSET_BOTTOM, INSET, base);
    }

    // -- animations --

    /**
     * The style's animations, or null. The array belongs to this style (copy gives the copy its
     * own array), so callers may replace entries in place.
     */
    public final BaseAnimation[] getAnimations()
    {
        return animations;
    }

    public final void setAnimations(BaseAnimation[] animations)
    {
        this.animations = animations;
    }

    /**
     * Writes into target the value of every animation of this style at time t (milliseconds since
     * the style became active). An animation that gives no value, or that has ended without
     * keeping its end value, writes this style's own value. Returns true while an animation is
     * still running, so the caller keeps ticking.
     */
    public final boolean applyAnimations(Attributes target, long t)
    {
        if (animations == null)
        {
            return false;
        }
        boolean running = false;
        for (int i = 0; i < animations.length; i++)
        {
            BaseAnimation anim = animations[i];
            if (anim == null)
            {
                continue;
            }
            int key = anim.getId();
            Object own = getObject(key);
            Object v;
            long end = anim.getEnd();
            if (t < anim.getStart())
            {
                v = own;
                running = true;
            }
            else if (t >= end)
            {
                v = anim.keepsEndValue() ? anim.evaluate(this, own, end) : own;
            }
            else
            {
                v = anim.evaluate(this, own, t);
                running = true;
            }
            if (v == BaseAnimation.NO_VALUE)
            {
                v = own;
            }
            target.set(key, v);
            if (key == FONT_STYLE || key == FONT_SIZE)
            {
                target.font = null;
            }
        }
        return running;
    }

    // -- copies and life cycle --

    /**
     * A copy with its own map, flags, painters, font and animation array. The values themselves
     * are shared, except that a value that is this style becomes the copy.
     */
    public Attributes copy()
    {
        return new Attributes(this);
    }

    /**
     * Called when the theme changes: a font built from the font keys is dropped and built again
     * on the next getFont (a font set without those keys is kept), and the painters reload their
     * images.
     */
    public void reset()
    {
        if (contains(FONT_STYLE) || contains(FONT_SIZE))
        {
            font = null;
        }
        if (background != null)
        {
            background.init();
        }
        if (border != null)
        {
            border.onReset();
        }
    }

    /**
     * Called when a screen stops using this style: the painters drop what they hold, and reload
     * it on their next draw.
     */
    public void release()
    {
        if (background != null)
        {
            background.dispose();
        }
        if (border != null)
        {
            border.onDeactivate();
        }
    }
}
