/**
 * Holds a rectangle; the hooks below do nothing until a subclass overrides them.
 */
public abstract class BaseWidget {
    protected int width, height, left, top;

    public BaseWidget(int width, int height, int left, int top) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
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
}
