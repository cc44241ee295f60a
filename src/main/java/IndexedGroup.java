/**
 * Draws only the child chosen by the shared Utils.activeIndex; init initialises all children, from
 * last to first.
 */
public final class IndexedGroup extends Drawable
{   private Drawable[] children;
    public IndexedGroup(){}
    public IndexedGroup(Drawable[] children)
    {   this.children = children;}
    public final void draw(int x, int y, int w, int h, Graphics2 g)
    {   children[Utils.activeIndex].draw(x, y, w, h, g);}
    public final void update()
    {   }
    public final void dispose()
    {   }
    public final void init()
    {   for (int i = children.length; --i >= 0;)
        {   children[i].init();}}
    public final void attach(Attributes attribs)
    {   }
}
