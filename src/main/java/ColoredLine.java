/**
* A line for separate other components.
* 
*/
public final class ColoredLine extends BaseWidget
{
	private int color;
	
	public ColoredLine()
   {
   }

	public ColoredLine(int color)
	{
		super(0, 0, 0, 1);
		this.color = color;
	}

	public final void paint(int x, int y, int width, int height, Graphics2 g)
   {
		g.setColor(color);
		// The bottom row is drawn first, then one row above it for each extra unit of this.height;
		// a height of 3 fills rows yh-2 to yh.
		int yh = y + height - 1;
		int xw = x + width - 1;
		g.drawLine(x, yh, xw, yh);
		if (this.height > 1) {
			for (int i = this.height - 1; i > 0; i--) {
				g.drawLine(x, yh - i, xw, yh - i);
			}
		}
	}

}
