/**
 * Fills the item's own width-by-height rectangle with its color at the given point, except when
 * the byte mode is 1.
 */
public final class ItemPainter extends Item
{
  public ItemPainter()
  {
    super((byte)0);
  }

  public final void paint(BrowserPage2 paramBrowserPage, int paramInt1, int paramInt2, byte paramByte, Graphics2 paramGraphics2)
  {
    if (paramByte != 1)
    {
      paramGraphics2.setColor(color);

      paramGraphics2.fillRect(paramInt1, paramInt2, width, height);
    }
  }
}
