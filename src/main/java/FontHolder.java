/*
 * Builds shared fonts once, when the class loads, and keeps four of them in public static fields
 * for drawing code to reuse instead of requesting new ones.
 */
import javax.microedition.lcdui.Font;

public final class FontHolder
{
  public static Font smallPlainFont = Utils.getFont(0, 0, 8);
  public static Font smallBoldFont = Utils.getFont(0, 1, 8);
  public static Font smallItalicFont = Utils.getFont(0, 2, 8);

  public static Font largePlainFont = Utils.getFont(0, 0, 16);

  static {
    // the remaining variants are only requested, not kept
    Utils.getFont(0, 1, 16);
    Utils.getFont(0, 2, 16);
    Utils.getFont(0, 0, 0);
    Utils.getFont(0, 1, 0);
    Utils.getFont(0, 2, 0);
    new StringBuffer(20);
  }
}
