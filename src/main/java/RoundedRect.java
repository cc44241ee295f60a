/**
 * Widget that outlines a rounded rectangle in one color, thickened inward by one extra outline per
 * pixel of its left inset.
 */
public final class RoundedRect extends BaseWidget {
   private int color;
   private int arcWidth;
   private int arcHeight;

   public RoundedRect(int color, int inset, int arcW, int arcH) {
      super(inset, inset, inset, inset);
      this.color = color;
      this.arcWidth = arcW;
      this.arcHeight = arcH;
   }

   public final void paint(int x, int y, int w, int h, Graphics2 g) {
      g.setColor(this.color);
      // drawRoundRect covers w+1 by h+1 pixels, so shrinking by one keeps the outline inside the
      // given box.
      w--;
      h--;
      g.drawRoundRect(x, y, w, h, this.arcWidth, this.arcHeight);

      // Inner outlines thicken the border towards the inset
      for(int i = this.left - 1; i > 0; --i) {
         // E.g. left 3 draws outlines at offsets 0, 1 and 2, each inner one 2i smaller in both
         // dimensions.
         g.drawRoundRect(x + i, y + i, w - (i << 1), h - (i << 1), this.arcWidth, this.arcHeight);
      }

   }

   public RoundedRect() {
   }
}
