/**
 * Callback that receives the Command2 that fired and the Viewable item it applied to.
 */
public interface ActionListener2 {

    public void onAction(Command2 cmd, Viewable item);
}
