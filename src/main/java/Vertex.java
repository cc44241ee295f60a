/**
 * One corner point of an outline edge, in the coordinate types of ClipRect (short x, int y).
 */
public final class Vertex
{
    public short x;

    public int y;

    public Vertex()
    {
    }

    public Vertex(Vertex other)
    {
        this.x = other.x;
        this.y = other.y;
    }

    /**
     * True when both points lie at the same position.
     */
    public final boolean sameAs(Vertex other)
    {
        return other != null && other.x == x && other.y == y;
    }
}
