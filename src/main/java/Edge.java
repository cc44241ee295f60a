/**
 * One straight side of the outline that ClipRegionPainter draws around a set of rectangles. The
 * end points are copied, because the painter keeps changing and reusing its two Vertex objects.
 */
public final class Edge
{
    public final Vertex start;

    public final Vertex end;

    /** True for a side that runs along x, false for one that runs along y. */
    public final boolean horizontal;

    public Edge(Vertex start, Vertex end, boolean horizontal)
    {
        this.start = new Vertex(start);
        this.end = new Vertex(end);
        this.horizontal = horizontal;
    }
}
