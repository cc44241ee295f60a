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
}
