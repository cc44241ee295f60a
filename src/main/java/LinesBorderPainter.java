/**
 * Paints a bottom border: one line in fillColor at the bottom pixel row, and height-1 lines in
 * gapColor just above it.
 */
public final class LinesBorderPainter extends BaseWidget 
{

    public LinesBorderPainter(int fc, int gc)
    {
        super(0, 0, 0, 2);
        fillColor = fc;
        gapColor = gc;
    }

    public LinesBorderPainter()
    {
    }

    public final void paint(int ax, int ay, int candidateWidth, int aheight, Graphics2 g)
    {
        g.setColor(fillColor);
        int bY = (ay + aheight) - 1;
        int bX = (ax + candidateWidth) - 1;
        g.drawLine(ax, bY, bX, bY);
        // For example, with height 2 it paints the bottom row in fillColor and the row above it in
        // gapColor.
        if(height > 1)
        {
            for(int i = height - 1; i > 0; i--)
            {
                g.setColor(gapColor);
                g.drawLine(ax, bY - i, bX, bY - i);
            }
        }
    }

    private int fillColor;
    private int gapColor;
}
