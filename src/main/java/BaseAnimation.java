/**
 * A timed animation of one style value. id is the Attributes key whose value it animates (for
 * example -17, the text colour), subject its name. The value runs from fromObject to toObject
 * over dur milliseconds, starting startTime milliseconds after the style became active, and
 * repeats repeatCount times (0 or less means for ever). fillEffect 0 removes the animated value
 * once the animation has ended; any other value keeps the end value.
 */
public abstract class BaseAnimation
{
    /** Returned by evaluate when the animation gives no value at that time. */
    public static final Object NO_VALUE = new Object();

    protected int id;

    protected String subject;

    protected long startTime;

    protected long dur;

    protected int repeatCount;

    protected int fillEffect;

    protected String id2;

    protected Object fromObject;

    protected Object toObject;

    /** The value returned once the end is reached; starts as toObject. */
    protected Object endObject;

    public BaseAnimation(int id, String subject, long startTime, long dur, int repeatCount, int fillEffect, String id2, Object fromObject, Object toObject)
    {
        this.id = id;
        this.subject = subject;
        this.startTime = startTime;
        this.dur = dur;
        this.repeatCount = repeatCount;
        this.fillEffect = fillEffect;
        this.id2 = id2;
        this.fromObject = fromObject;
        this.toObject = toObject;
        this.endObject = toObject;
    }

    /**
     * Returns the animated value at time t, or NO_VALUE. defaultValue is the value the style
     * holds without the animation. A plain animation computes it in computeValue; a compound one
     * (SequenceEffect) overrides this.
     */
    public Object evaluate(Attributes attr, Object defaultValue, long t)
    {
        return computeValue(attr, defaultValue, t);
    }

    /**
     * The value of a plain animation at time t. The base has no value function, so it gives
     * NO_VALUE; InterpolatedValue blends its colours here.
     */
    public Object computeValue(Attributes attr, Object defaultValue, long t)
    {
        return NO_VALUE;
    }

    /**
     * Returns an animation that can be changed without touching this one: each subclass copies
     * itself, so setColorSpec on the copy leaves this one as it is.
     */
    public abstract BaseAnimation copy();

    /** The attribute key this animation drives. */
    public final int getId()
    {
        return id;
    }

    public final String getName()
    {
        return subject;
    }

    public final long getStart()
    {
        return startTime;
    }

    public final long getDuration()
    {
        return dur;
    }

    /**
     * The time at which the last repetition ends, or Long.MAX_VALUE for an endless one.
     */
    public final long getEnd()
    {
        if (repeatCount <= 0)
        {
            return Long.MAX_VALUE;
        }
        return startTime + dur * repeatCount;
    }

    public final boolean keepsEndValue()
    {
        return fillEffect != 0;
    }

    public final Object getStartValue()
    {
        return fromObject;
    }

    public final Object getEndValue()
    {
        return toObject;
    }

    /**
     * Makes c the end colour: the value given once the animation reaches its end, and the target
     * of any copy.
     */
    public final void setColorSpec(ColorSpec c)
    {
        this.toObject = c;
        this.endObject = c;
    }

    /**
     * Blends each of the four 8-bit channels of from and to linearly for time t of an animation
     * that began at start and lasts dur, repeated repeat times (0 or less: for ever). Before the
     * start the result is from; after the last repetition it is to. Example: 0x000000 to 0x0000FF
     * halfway gives 0x00007F.
     */
    protected final int interpolate(int from, int to, long t, long start, int repeat)
    {
        long elapsed = t - start;
        if (elapsed <= 0)
        {
            return from;
        }
        if (dur <= 0 || (repeat > 0 && elapsed >= dur * repeat))
        {
            return to;
        }
        elapsed %= dur;
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8)
        {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            int c = a + (int) ((b - a) * elapsed / dur);
            result |= (c & 0xFF) << shift;
        }
        return result;
    }
}
