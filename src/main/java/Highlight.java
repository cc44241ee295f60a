/**
 * Whether the focus highlight of the current list item is shown. The download manager clears it
 * while its tab header holds the focus.
 */
public final class Highlight {
   public static boolean active = true;

   private Highlight() {
   }
}
