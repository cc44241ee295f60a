/*
 * Uses an LCDUI TextBox as a Viewable: menu commands go to the TextBox, and command events are
 * passed on to an ActionListener2.
 */
import javax.microedition.lcdui.TextBox;

public final class InputBox extends TextBox implements Viewable {
	
	public InputBox(String title, String text, int maxChars, int constraints) {
		super(title, text, maxChars, constraints);
	}

	public final void addMenuCommand(Command2 command) {
		super.addCommand(command);
	}

	public final void removeMenuCommand(Command2 command) {
		super.removeCommand(command);
	}

	public final void sizeChanged(int w, int h) {
	}

	public final void setActionListener(ActionListener2 l) {
		// Each call installs a new adapter, which replaces any earlier command listener.
		super.setCommandListener(new CommandListenerAdapter(l, this));
	}
}
