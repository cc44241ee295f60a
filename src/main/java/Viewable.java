/**
 * A screen that can be shown on the display: the canvas screens (BaseCanvas) and the native text
 * box (InputBox). Screen command listeners receive the screen as a Viewable.
 */
public interface Viewable {
   /**
    * True while the screen is the one on the display.
    */
   boolean isShown();

   int getWidth();

   int getHeight();

   String getTitle();

   /**
    * Called when the drawable area changes size.
    */
   void sizeChanged(int width, int height);
}
