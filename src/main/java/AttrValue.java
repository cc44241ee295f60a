/**
 * A length read from a style or from HTML: either an absolute number of pixels or a percentage
 * of a base length that is only known at layout time.
 */
public final class AttrValue
{
    /** The number of pixels, or the percentage when percent is set. */
    public int value;

    /** Whether value is a percentage of the base passed to resolve. */
    public boolean percent;

    public AttrValue(int value)
    {
        this(value, false);
    }

    public AttrValue(int value, boolean percent)
    {
        this.value = value;
        this.percent = percent;
    }

    /**
     * Returns the length in pixels. A percentage is taken of base and rounded down, e.g. 50% of
     * 241 gives 120; an absolute value ignores base.
     */
    public final int resolve(int base)
    {
        if (percent)
        {
            return value * base / 100;
        }
        return value;
    }

    /** Same as resolve (the name TextInputItem uses). */
    public final int getInt(int base)
    {
        return resolve(base);
    }
}
