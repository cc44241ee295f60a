/*
 * An ImageField that keeps its own label string and attaches the shared go command to each
 * instance.
 */
import javax.microedition.lcdui.Image;

public final class CommandItem extends ImageField {
   private String label2 = null;
   public static Command2 goCommand;

   public final String getLabel() {
      return this.label2;
   }

   public final void setLabel(String aLabel) {
      this.label2 = aLabel;
   }

   public CommandItem(String label, Image img) {
      this(label, img, (Attributes)null);
   }

   public CommandItem(String label, Image img, Attributes attrs) {
      super(label, img, attrs);
      this.setCommand(goCommand);
   }

   static {
      // Built once at class load, so all items share one command object.
      goCommand = new Command2("go", 4, 38);
   }
}
