/**
 * Animates an integer between the values of two ColorSpec objects. The constructor takes the start
 * and end from fromColor and toColor. computeValue asks the base interpolate for the value at the
 * given time; it returns the base's endObject once the end value is reached, and otherwise a new
 * ColorSpec holding that value with a zero byte. copy builds an equal instance from the base's
 * stored fields.
 */
public final class InterpolatedValue extends BaseAnimation {
    private int startValue;
    public int endValue;

    public InterpolatedValue(int id,
                             String subject,
                             long startTime,
                             long dur,
                             int repeatCount,
                             int fillEffect,
                             String id2,
                             ColorSpec fromColor,
                             ColorSpec toColor) {
        super(id, subject, startTime, dur, repeatCount, fillEffect, id2, fromColor, toColor);

        ColorSpec cs;
        this.startValue = (cs = fromColor).value;

        this.endValue = (cs = toColor).value;
    }

    @Override
    public final Object computeValue(Attributes macro, Object existing, long time) {
        int newVal;

        if ((newVal = interpolate(startValue, endValue, time,
                startTime,
                repeatCount)) == endValue) {
            return endObject;
        } else {
            return new ColorSpec(newVal, (byte) 0);
        }
    }

    @Override
    public final InterpolatedValue copy() {
        return new InterpolatedValue(id, subject, startTime, dur, repeatCount,
                fillEffect, id2,
                (ColorSpec) fromObject,
                (ColorSpec) toObject);
    }
}
