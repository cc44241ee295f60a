/**
 * Holds a rectangle; the hooks below do nothing until a subclass overrides them.
 */
public abstract class BaseWidget {
    protected int width, height, left, top;

    /** The right and bottom insets: the same values as width and height. */
    protected int right, bottom;

    public BaseWidget(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.right = width;
        this.bottom = height;
    }

    public BaseWidget() {
        this.left = 0;
        this.top = 0;
        this.width = 0;
        this.height = 0;
    }

    public abstract void paint(int x, int y, int width, int height, Graphics2 g);

    public void onActivate() {

    }

    public void onDeactivate() {

    }

    public void onReset() {

    }

    /** Same as paint (the name Display2 uses for its rim). */
    public final void draw(int x, int y, int width, int height, Graphics2 g) {
        paint(x, y, width, height, g);
    }

    /** Same as onActivate (the name Display2 uses). */
    public final void activate() {
        onActivate();
    }

    /** Same as onDeactivate (the name Display2 uses). */
    public final void deactivate() {
        onDeactivate();
    }

    /** Same as onReset (the name Display2 uses). */
    public final void reset() {
        onReset();
    }
}
