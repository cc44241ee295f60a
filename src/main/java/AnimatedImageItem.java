/*
 * Draws a sequence of images as an indicator and steps through them while the bound Caption
 * reports max value -1 and value 2. applyAttributes loads the frames and the delay, and layout
 * then sizes the item and decides whether to animate. tick moves to the next frame once enough
 * time has passed and requests a refresh, and paint draws the current frame. applyAttributes must
 * run before layout and paint, because both read frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedImageItem extends BaseIndicator
{
   private boolean animating;
   private transient Caption currentItem;
   private transient Image[] frames;

   private int frameIndex = 0;
   private int frameDelay = 500;
   private long lastFrameTime = -1;

   protected final void layout(Component item, int previousWidth, int offsetH, int offsetV)
   {
      currentItem = (Caption) item;
      // Any other max value and value pair freezes the display on the frame at frameIndex.
      animating = (currentItem.getMaxValue() == -1 && currentItem.getValue() == 2);

      int maxHeight = 0;
      int maxWidth = 0;

      for (int i = 0; i < frames.length; i++) 
      {
         Image image = frames[i];
         int height = image.getHeight();
         int width = image.getWidth();

         if (width > maxWidth) {
            maxWidth = width;
         }

         if (height > maxHeight) {
            maxHeight = height;
         }
      }

      // The inherited height and width take the largest height and the largest width separately,
      // so they may come from two different frames.
      height = maxHeight;
      width = maxWidth;
   }

   public final void tick(long delta, BoundsAccumulator parentView)
   {
      super.tick(delta, parentView);

      if (animating)
      {
         // -1 means no frame time has been recorded yet, so the first animated tick only sets the
         // starting time.
         if (lastFrameTime == -1) {
            lastFrameTime = delta;
         }

         // With frameDelay 500 and lastFrameTime 1000, a tick at 1501 advances the frame, while a
         // tick at 1500 does not.
         if (delta - lastFrameTime > frameDelay)
         {
            frameIndex++;
            // The index wraps back to 0 after the last frame.
            frameIndex %= frames.length;
            lastFrameTime = delta;
            refresh(item, parentView);
         }
      }
   }

   protected final void paint(Component item, int offsetH, int offsetV, int paintHeight, int paintWidth, Graphics2 graphics)
   {
      graphics.drawImage(frames[frameIndex], offsetH, offsetV, Graphics.TOP | Graphics.LEFT);
   }

   protected final void applyAttributes(Attributes attrs, boolean refresh)
   {
      super.applyAttributes(attrs, refresh);

      // Attribute 367 holds all frame URLs in one string; each split token is trimmed before it is
      // loaded.
      String urls = attrs.getString(367);
      String[] tokens = Utils.split(urls);

      frames = new Image[tokens.length];
      for (int i = 0; i < tokens.length; i++)
      {
         String frameUrl = tokens[i].trim();
         frames[i] = Utils.loadImage(frameUrl);
      }

      Integer interval = attrs.getInteger(368);
      if (interval != null)
      {
         // Without attribute 368 the delay stays at its default of 500.
         this.frameDelay = interval;
      }
   }
}
