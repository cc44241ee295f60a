/**
 * The look of a Caption (busy spinner, progress run, animated image). The Caption lays out,
 * ticks and paints through its indicator; the indicator reads its images and timing from the
 * Caption's style.
 */
public abstract class BaseIndicator {
   /** Size of the indicator, set by layout. */
   public int width;
   public int height;
   /** The Caption drawn. */
   protected Component item;

   /**
    * Takes item as the component drawn and sizes the indicator for it; the base takes the room
    * given (minWidth by one line of the style's font).
    */
   protected void layout(Component item, int minWidth, int maxWidth, int maxHeight) {
      this.item = item;
      Attributes style = item.getAttributes();
      this.width = minWidth;
      this.height = style != null ? style.getFont().getHeight() : 0;
      if (this.height > maxHeight) {
         this.height = maxHeight;
      }
   }

   /**
    * Paints the indicator with its top-left corner at (x, y).
    */
   protected abstract void paint(Component item, int x, int y, int left, int right, Graphics2 g);

   /**
    * Called on every tick while the Caption is shown. The base follows the Caption given by
    * layout and does nothing else; animated indicators step their frames here.
    */
   public void tick(long time, BoundsAccumulator dirty) {
   }

   /**
    * Reads the images of the style.
    */
   protected void applyStyle(Attributes style) {
   }

   /**
    * Reads the timing of the style; full is true for the normal style, false for a state style
    * laid over it.
    */
   protected void applyAttributes(Attributes style, boolean full) {
   }

   /**
    * Whether this indicator can draw the component.
    */
   protected boolean accepts(Component item) {
      return item != null;
   }

   /**
    * Marks the indicator's area of item dirty so the next frame repaints it.
    */
   protected final void refresh(Component item, BoundsAccumulator dirty) {
      if (item != null) {
         item.markDirty(dirty, item.getInsetLeft(), item.getInsetTop(), this.width, this.height);
      }
   }
}
