/**
 * Holds a rectangle; the hooks below do nothing until a subclass overrides them.
 */
public abstract class BaseWidget {
    protected int right, bottom, left, top;

    public BaseWidget(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public BaseWidget() {
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
    }

    public abstract void paint(int x, int y, int width, int height, Graphics2 g);

    public void onActivate() {

    }

    public void onDeactivate() {

    }

    public void onReset() {

    }
}
