/**
 * Passes each command's priority and type to Utils.handleCommand; the view is not used.
 */
final class CommandDispatcher implements ActionListener2
{
    public final void onAction(Command2 command, Viewable view)
    {
        Utils.handleCommand(command.getPriority(), command.getCommandType());
    }
}
