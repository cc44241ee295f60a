/**
 * Listener of the '#' shortcut help form: its back command clears the pending '#' state and
 * returns to the screen that was current when the form opened.
 */
public final class CloseListener implements ActionListener2 {
    private final Command2 back;
    private final Navigator returnTo;

    public CloseListener(Command2 back, Navigator returnTo) {
        this.back = back;
        this.returnTo = returnTo;
    }

    public final void onAction(Command2 cmd, Viewable item) {
        if (cmd == this.back) {
            ShortcutHandler.resetKeyState();
            FormNavigator.setCurrent(this.returnTo);
        }
    }
}
