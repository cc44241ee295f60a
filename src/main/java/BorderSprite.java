/**
 * Draws a rounded border and, inside it, nested filled rectangles in an
 * outer and an inner color.
 */
public final class BorderSprite extends BaseWidget {
	private int innerColor, borderColor, outerColor;

	public BorderSprite() {
	}

	public BorderSprite(int borderColor, int outerColor, int padding) {
		super(padding, padding, padding, padding);
		this.borderColor = borderColor;
		this.innerColor = 65280;
		this.outerColor = outerColor;
	}

	/**
	 * Height grows by one and y moves up one. Each inset bg shrinks the fill by 2*bg; the first
	 * fill uses the outer color, later ones the inner color. Example: left 3 fills at insets 1,
	 * then 2.
	 */
	public final void paint(int x, int y, int width, int height, Graphics2 g) {
		height++;
		y--;
		// draw the rounded border, then fill shrinking rectangles inward: the
		// outer color first, the inner color for the rest
		g.setColor(borderColor);
		g.drawRoundRect(x, y, width, height, 4, 4);
		if (this.left > 1) {
			int bg = 1;
			g.setColor(outerColor);
			while (bg < this.left) {
				g.fillRect(x + bg, y + bg, width - (bg << 1), height - (bg << 1));
				g.setColor(innerColor);

				bg++;
			}
		}
	}

	public final void onReset() {
	}
}
