/**
 * An element with a size given by the page (the width and height of an image box). A missing
 * length keeps the size the element measures for its content.
 */
public final class SizedElement extends Element {
   private final AttrValue boxWidth;
   private final AttrValue boxHeight;

   public SizedElement(AttrValue width, AttrValue height, String text) {
      super(text);
      this.boxWidth = width;
      this.boxHeight = height;
   }

   /**
    * Percentages are taken of the room given; the width never exceeds maxWidth.
    */
   protected final void layout(int minWidth, int maxWidth, int maxHeight) {
      super.layout(minWidth, maxWidth, maxHeight);
      if (this.boxWidth != null) {
         int w = this.boxWidth.resolve(maxWidth);
         this.contentWidth = w > maxWidth ? maxWidth : (w < 0 ? 0 : w);
      }
      if (this.boxHeight != null) {
         int h = this.boxHeight.resolve(maxHeight);
         this.contentHeight = h < 0 ? 0 : h;
      }
   }
}
