/**
 * A positioned layout entry that paints its optional component at its own coordinates and orders
 * items top to bottom, then left to right.
 */
public class Item implements ObjectComparator {
   public Component component;
   public short x;
   public int y;
   public short height;
   public short width;
   protected int color;
   public byte style;
   public int id = -1;
   public byte kind;
   protected boolean flagged = false;
   public int line;
   public int block;
   public int align;
   protected RequestNode node;

   public Item(byte flag) {
      // The byte argument is ignored.
      this();
   }

   public Item() {
      this.component = null;
      this.style = 0;
   }

   public final void setColor(int color) {
      this.color = color;
   }

   public final void setStyle(int style) {
      this.style = (byte) style;
   }

   public void reset() {
   }

   public Component createComponent(BrowserPage2 bp) {
      return this.component;
   }

   public void paint(BrowserPage2 bp, int x, int y, byte style, Graphics2 g) {
      if (this.component != null) {
         this.component.setStyle(style);
         // The style is applied to the component first; its right edge is x plus the item's width.
         this.component.paint(x, y, x, x + this.width, g);
      }

   }

   public final void paintItem(BrowserPage2 bp, byte style, Graphics2 g) {
      this.paint(bp, this.x, this.y, style, g);
   }

   /** Same as paintItem (the name ReaderView uses). */
   public final void paint(BrowserPage2 bp, byte style, Graphics2 g) {
      this.paintItem(bp, style, g);
   }

   public final int compare(Object left, Object right) {
      // E.g. items at (10, 50) and (30, 50) tie on y and then compare -20, so the left one sorts
      // first.
      int cmp = ((Item)left).y - ((Item)right).y;
      if (cmp == 0) {
         cmp = ((Item)left).x - ((Item)right).x;
      }

      return cmp;
   }

   public final void setNode(RequestNode node) {
      this.node = node;
   }
}
