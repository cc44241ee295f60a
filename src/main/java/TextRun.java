/*
 * A run of characters drawn in one font, in a color chosen from its selected, flagged and style
 * state; the graphics color is restored afterwards.
 */
import javax.microedition.lcdui.Font;

public class TextRun extends Item {
   public char[] chars;
   public Font font;
   public boolean selected = false;
   public static int drawX;

   public TextRun() {
      super((byte) 0);
   }

   public int getDefaultColor() {
      return 4606799;
   }

   public final void paint(BrowserPage2 bp, int x, int y, byte style, Graphics2 g) {
      g.setFont(this.font);
      if (this.chars != null) {
         int origColor = g.graphics.getColor();
         // Selection takes precedence over the flag, and the flag over style; style 1 uses
         // getDefaultColor, and any other style uses the item's color.
         if (this.selected) {
            g.setColor(65280);
         } else if (this.flagged) {
            if (style == 1) {
               g.setColor(6817650);
            } else {
               g.setColor(13443471);
            }
         } else if (style == 1) {
            g.setColor(this.getDefaultColor());
         } else {
            g.setColor(this.color);
         }

         g.drawChars(this.chars, 0, this.chars.length, x, y);
         g.setColor(origColor);
      }

   }

   public final int charX(int charOffset) {
      // Returns the x where the character at charOffset starts, measured from the run's x; offset
      // 0 gives x itself.
      return this.x + this.font.charsWidth(this.chars, 0, charOffset);
   }
}
