import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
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

    public final void commandAction(final Command c, Displayable d) {
        if (this.listener != null && c instanceof Command2) {
            // run with the keys, one at a time: the emulator calls this on its window's thread, and a
            // command laid the soft keys out while a key's handler did
            Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
                public void run() {
                    listener.onAction((Command2) c, source);
                }
            });
        }
    }
}
