/**
 * Plays its child animations one after another. Each child's start is measured from the end of the
 * previous child, so evaluate subtracts each start plus duration as it walks the list. The
 * sequence takes its start value from the first child and its end value from the last.
 */
public final class SequenceEffect extends BaseAnimation
{

    public SequenceEffect(int viewId, String objectName, BaseAnimation childEffects[])
    {
        super(viewId, objectName, 200L, 0L, 1, 0, null, childEffects[0].getStartValue(), childEffects[childEffects.length - 1].getEndValue());
        segments = childEffects;
    }

    public final Object evaluate(Attributes attr, Object defaultValue, long timeOffset)
    {
        long timeElapsed = timeOffset;
        for(int i = 0; i < segments.length; i++)
        {
            BaseAnimation currentEffect = segments[i];
            long startTime = currentEffect.getStart();
            long duration = currentEffect.getDuration();
            // A time inside the gap before a child's start returns defaultValue. For example, with
            // children (start 0, length 100) and (start 50, length 200), time 120 leaves 20, which
            // is before 50.
            if(timeElapsed < startTime)
                return defaultValue;
            if(timeElapsed <= startTime + duration)
            {
                Object result = currentEffect.evaluate(attr, defaultValue, timeElapsed - startTime);
                // A NO_VALUE from any child but the last becomes defaultValue, and only the last
                // child's NO_VALUE is passed on.
                if(result == NO_VALUE && i < segments.length - 1)
                    return defaultValue;
                else
                    return result;
            }
            timeElapsed -= startTime + duration;
        }

        // A time past the end of every child gives NO_VALUE.
        return NO_VALUE;
    }

    /** The copy shares the children, which it never changes, and takes this end value. */
    public final BaseAnimation copy()
    {
        SequenceEffect copy = new SequenceEffect(id, subject, segments);
        copy.toObject = toObject;
        copy.endObject = endObject;
        return copy;
    }

    private final BaseAnimation segments[];
}
