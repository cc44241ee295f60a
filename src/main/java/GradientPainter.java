/**
 * Fills an area with a vertical gradient from topColor on the first row to bottomColor on the
 * last row. Equal colours give a plain fill.
 */
public final class GradientPainter extends Drawable
{
    private int topColor;

    private int bottomColor;

    public GradientPainter(int topColor, int bottomColor)
    {
        this.topColor = topColor;
        this.bottomColor = bottomColor;
    }

    public final void draw(int x, int y, int width, int height, Graphics2 g)
    {
        if (width <= 0 || height <= 0)
        {
            return;
        }
        if (topColor == bottomColor || height == 1)
        {
            g.setColor(topColor);
            g.fillRect(x, y, width, height);
            return;
        }
        int tr = (topColor >> 16) & 0xFF;
        int tg = (topColor >> 8) & 0xFF;
        int tb = topColor & 0xFF;
        int dr = ((bottomColor >> 16) & 0xFF) - tr;
        int dg = ((bottomColor >> 8) & 0xFF) - tg;
        int db = (bottomColor & 0xFF) - tb;
        int last = height - 1;
        // Rows of the same colour are merged into one fill, so a short colour range over a tall
        // area costs only a few calls. Example: 10 to 12 red over 100 rows gives 3 fills.
        int runStart = 0;
        int runColor = topColor & 0xFFFFFF;
        for (int row = 1; row <= height; row++)
        {
            int color = -1;
            if (row < height)
            {
                color = ((tr + dr * row / last) << 16) | ((tg + dg * row / last) << 8) | (tb + db * row / last);
            }
            if (color != runColor)
            {
                g.setColor(runColor);
                g.fillRect(x, y + runStart, width, row - runStart);
                runStart = row;
                runColor = color;
            }
        }
    }

    public final void attach(Attributes attributes)
    {
    }
}
