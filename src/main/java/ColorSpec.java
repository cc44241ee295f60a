/**
 * A colour held as an object, so that it can be stored in an Attributes map (key -17 is the text
 * colour) and animated. value may carry an alpha byte; 0 alpha means opaque, as in setColor.
 */
public final class ColorSpec
{
    /** The 0xAARRGGBB colour. */
    public int value;

    /** The same colour as value (the name TextBlock reads). */
    public int color;

    /** The kind of colour; every caller passes 0 for a plain RGB value. */
    public byte kind;

    public ColorSpec(int value, byte kind)
    {
        this.value = value;
        this.color = value;
        this.kind = kind;
    }
}
