/**
 * Fills a rectangle with one fixed colour as a Drawable. The colour-taking constructor sets an 8
 * by 8 size that draw passes to fillRect with the target area, and attach does nothing. The
 * no-argument constructor leaves colour, width and height at zero.
 */
public final class ColorSwatch extends Drawable {

    private int colour;

    private int width;

    private int height;

    public ColorSwatch(final int colour) {
        this.colour = colour;
        this.width = 8;
        this.height = 8;
    }

    public final void draw(final int x, final int y, final int w, final int h, final Graphics2 g) {
        g.setColor(this.colour);
        g.fillRect(x, y, w, h, this.width, this.height);
    }

    public final void attach(final Attributes attributes) {
    }

    public ColorSwatch() {
    }
}
