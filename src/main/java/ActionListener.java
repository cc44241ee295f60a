/**
 * Callback that receives a command along with the component it was issued from.
 */
public interface ActionListener {
   void onAction(Command2 command, Component component);
}
