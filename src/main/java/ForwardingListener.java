/**
 * Listener that forwards all commands to
 * {@link Display2#handleCommand(Command2)}.
 *
 * Package-private.
 */
final class ForwardingListener implements ActionListener2 {

    /** Owner carrying the handler method. */
    private final Display2 owner;

    /**
     * Creates a new forwarding listener bound to the given owner.
     *
     * @param owner Display2 to forward commands to
     */
    ForwardingListener(Display2 owner) { this.owner = owner; }

    /**
     * Forwards the command to the owner's command handler.
     *
     * @param cmd source command
     * @param tv  source widget (unused)
     */
    public final void onAction(Command2 cmd, Viewable tv) {
        // The source widget is ignored, so every widget sharing this listener reaches the same
        // handleCommand.
        owner.fireCommand(cmd);
    }
}
