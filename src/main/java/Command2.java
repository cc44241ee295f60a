/*
 * A command that keeps its own copies of label, long label, type and priority and compares by
 * value, so two separately built commands with the same label, type and priority are equal and
 * hash alike.
 */
import javax.microedition.lcdui.Command;

public final class Command2 extends Command {
   /**
    * Public and mutable, but equals and hashCode read it, so it must not change while the command
    * sits in a hashed collection.
    */
   public String label;
   private String longLabel;
   private int type;
   private int priority;
   public boolean enabled = true;
   Attributes attributes;

   public Command2(String label, int type, int priority) {
      this(label, label, type, priority);
   }

   private Command2(String shortLabel, String longLabel, int type, int priority) {
      super(shortLabel, longLabel, type, priority);
      this.label = shortLabel;
      this.longLabel = longLabel;
      this.type = type;
      this.priority = priority;
      this.attributes = null;
   }

   public final String getLabel() {
      return this.label;
   }

   public final String getLongLabel() {
      return this.longLabel;
   }

   public final int getCommandType() {
      return this.type;
   }

   public final int getPriority() {
      return this.priority;
   }

   /**
    * The long label, the enabled flag and the attributes take no part in equality.
    */
   public final boolean equals(Object obj) {
      if (!(obj instanceof Command2)) {
         return false;
      } else {
         Command2 other = (Command2)obj;
         return other.priority == this.priority && other.type == this.type && other.label.equals(this.label);
      }
   }

   public final int hashCode() {
      // Uses only fields that equals compares, so equal commands get equal hashes; the OR lets
      // different commands collide.
      return this.label.hashCode() | this.priority | this.type << 3;
   }
}
