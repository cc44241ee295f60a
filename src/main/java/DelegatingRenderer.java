/**
 * Paints by passing each call to the widget in delegates chosen by Utils.skinIndex; activate,
 * deactivate and reset do nothing.
 */
public final class DelegatingRenderer extends BaseWidget {
  private BaseWidget[] delegates;

  public DelegatingRenderer(BaseWidget[] w) {
    this.delegates = w;
  }

  public final void paint(int x, int y, int width, int height, Graphics2 g2d) {
    this.delegates[Utils.skinIndex].paint(x, y, width, height, g2d);
  }

  public final void onDeactivate() {
  }

  public final void onActivate() {
  }

  public final void onReset() {
  }

  public DelegatingRenderer() {}
}
