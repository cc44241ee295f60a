/**
 * Subclasses must implement draw. The other hooks default to doing nothing.
 */
public abstract class Drawable
{
  public int zOrder = 0;
  
  public abstract void draw(int x, int y, int width, int height, Graphics2 g);

  public void init() {}
  
  public void dispose() {}
  
  public void update() {}
  
  public void attach(Attributes attrs) {}

  /** Same as init (the name Display2 uses when its screen is shown). */
  public final void activate() { init(); }

  /** Same as dispose (the name Display2 uses when its screen is hidden). */
  public final void deactivate() { dispose(); }

  /** Same as attach (the name Display2 uses when its style is applied). */
  public final void applyStyle(Attributes attrs) { attach(attrs); }
}
