import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Forwards the commands of a native lcdui screen (the InputBox text editor) to an ActionListener2,
 * with the screen as its Viewable source.
 */
public final class CommandListenerAdapter implements CommandListener {
    private final ActionListener2 listener;
    private final Viewable source;

    public CommandListenerAdapter(ActionListener2 listener, Viewable source) {
        this.listener = listener;
        this.source = source;
    }

    public final void commandAction(Command c, Displayable d) {
        if (this.listener != null && c instanceof Command2) {
            this.listener.onAction((Command2) c, this.source);
        }
    }
}
