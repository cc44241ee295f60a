/*
 * A leaf component that shows an image or, when there is none, one line of text in the selected
 * font. Layout measures whichever is present. An image wider than the space offered is cut to that
 * width, and the excess is recorded as overflow. Arrow keys and taps then pan it horizontally
 * through scrollX, which stays between minus overflow and zero. Painting clips to the visible
 * width and shifts the image by scrollX.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Element extends Component {
   protected Image image;
   private String text;
   private int textColor;
   private Font font;
   private int fixedHeight;
   private int scrollX;
   private int overflow;
   private int imageWidth;
   private int imageHeight;

   public Element(String text) {
      this((String)null, (Image)null, 0, text, (Attributes)null);
   }

   public Element(String name, Image image, int displayMode, String content, Attributes attrs, byte flag) {
      this(name, image, displayMode, content, attrs);
   }

   private Element(String name, Image image, int displayMode, String text, Attributes attrs) {
      super(name, displayMode, 0, attrs);
      this.image = image;
      this.text = text;
      // -1 means no fixed height; any other value replaces the measured content height in layout.
      this.fixedHeight = -1;
   }

   public void setImage(Image image) {
      this.image = image;
      // Panning restarts at the left edge for the new image.
      this.scrollX = 0;
      // The size is compared with the one recorded by the last layout: a different size needs a
      // full invalidate, while the same size or a null image only relayouts if one is already
      // pending.
      if (image != null && (this.imageWidth != image.getWidth() || this.imageHeight != image.getHeight())) {
         this.invalidate();
      } else if (this.needsRelayout) {
         this.relayout();
      }

   }

   public final void paintContent(int x, int y, int left, int right, Graphics2 g) {
      if (this.image != null) {
         int oldClipY = 0;
         int oldClipX = 0;
         int oldClipWidth = 0;
         int oldClipHeight = 0;
         if (this.overflow != 0) {
            oldClipX = g.getClipX();
            oldClipY = g.getClipY();
            oldClipWidth = g.getClipWidth();
            oldClipHeight = g.getClipHeight();
            // Keeps the old vertical clip range and narrows only horizontally, so the hidden part
            // of a panned image is not drawn outside the content width.
            g.clipRect(x, oldClipY, this.contentWidth, oldClipHeight);
         }

         x += this.scrollX;
         if (this.aligned) {
            if (this.centerAligned) {
               // scrollX has already been added to x, so the center point moves with panning; e.g.
               // x 0 and right 100 anchor the image middle at 50.
               g.drawImage(this.image, x + (right - x) / 2, y, Graphics.TOP | Graphics.HCENTER);
            } else if (this.rightAligned) {
               g.drawImage(this.image, right, y, Graphics.TOP | Graphics.RIGHT);
            } else {
               g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
            }
         } else {
            g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
         }

         if (this.overflow != 0) {
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
         }

      } else {
         if (this.text != null) {
            g.setColor(this.textColor);
            g.setFont(this.font);
            // Text is centered on the measured string width, starting at x.
            g.drawString(this.text, x + this.contentWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
         }

      }
   }

   protected void layout(int minWidth, int maxWidth, int maxHeight) {
      this.overflow = 0;
      if (this.image != null) {
         this.imageWidth = this.image.getWidth();
         this.imageHeight = this.image.getHeight();
         this.contentHeight = this.image.getHeight();
         this.contentWidth = this.image.getWidth();
         // Images wider than the available space become horizontally scrollable
         if (this.contentWidth > maxWidth) {
            // E.g. a 300-pixel image with maxWidth 240 gets overflow 60 and contentWidth 240, so
            // scrollX may range from -60 to 0.
            this.overflow = this.contentWidth - maxWidth;
            this.contentWidth = maxWidth;
            this.kind = 3;
         }
      } else if (this.text != null) {
         if (this.font == null) {
            // Only fills in a font when readAttributesWithState has left none set.
            this.font = Font.getDefaultFont();
         }

         this.contentHeight = this.font.getHeight();
         this.contentWidth = this.font.stringWidth(this.text);
      } else {
         this.contentHeight = this.contentWidth = 0;
      }

      if (this.fixedHeight != -1) {
         this.contentHeight = this.fixedHeight;
      }

   }

   public final void readAttributesWithState(Attributes attrs, boolean isSelected) {
      super.readAttributesWithState(attrs, isSelected);
      // Text color and font are taken only in the selected state; otherwise the previous values
      // stay.
      if (isSelected) {
         this.textColor = attrs.getTextColor();
         this.font = attrs.getFont();
      }

   }

   protected final boolean handleKeyPress(int keyCode, int actionCode) {
      if (this.overflow != 0) {
         int newScrollX;
         // Action code 5 (but not key code 54) shifts the image 10 pixels further left while a
         // hidden part remains; e.g. overflow 25 steps 0, -10, -20, then clamps to -25, after
         // which the key goes to the base class.
         if (actionCode == 5 && keyCode != 54 && this.scrollX + this.overflow > 0) {
            newScrollX = this.scrollX - 10;
            if (newScrollX + this.overflow < 0) {
               newScrollX = -this.overflow;
            }

            this.scrollX = newScrollX;
            return true;
         }

         // Action code 2 (but not key code 52) shifts it back right by 10, clamped at 0.
         if (actionCode == 2 && keyCode != 52 && this.scrollX < 0) {
            newScrollX = this.scrollX + 10;
            if (newScrollX > 0) {
               newScrollX = 0;
            }

            this.scrollX = newScrollX;
            return true;
         }
      }

      return super.handleKeyPress(keyCode, actionCode);
   }

   public final boolean onPointerPressed(int x, int y) {
      if (this.overflow != 0 && this.isInside(x, y)) {
         // Moves the tapped column toward the middle of the visible width; e.g. contentWidth 240,
         // scrollX 0 and x 200 give 120 - 200 = -80, then clamped to -overflow.
         int newScrollX = this.scrollX + (this.contentWidth >> 1) - x;
         if (newScrollX + this.overflow < 0) {
            newScrollX = -this.overflow;
         } else if (newScrollX > 0) {
            newScrollX = 0;
         }

         // Only a tap that actually changes the offset is consumed; otherwise the base class gets
         // it.
         if (newScrollX != this.scrollX) {
            this.scrollX = newScrollX;
            return true;
         }
      }

      return super.onPointerPressed(x, y);
   }
}
