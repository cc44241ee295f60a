import javax.microedition.lcdui.Image;

/**
 * List dialog in the manner of an lcdui List: one text entry (with an optional icon) per line in
 * the main list, one selected entry, and a default command that selecting an entry fires. Commands
 * go to the listener set with setActionListener, with the dialog as source.
 */
public class Dialog extends Display2 implements ActionListener {
	/**
	 * The built-in select command. It is the default command until setDefaultCommand replaces it.
	 */
	public Command2 okCommand = new Command2("确定", 4, 1);

	/**
	 * The list holding the entries: the screen's main list.
	 */
	public ItemList list;

	/**
	 * The command an entry fires when it is selected.
	 */
	private Command2 selectCommand;

	public Dialog(String title, int type) {
		this(title, type, null);
	}

	public Dialog(String title, int type, Attributes attrs) {
		super(title, attrs, true);
		this.list = this.mainList;
		this.selectCommand = this.okCommand;
	}

	/**
	 * Re-arms the dialog for another showing: cleanup drops the command routing, so it is built
	 * again here.
	 */
	public void initCommands() {
		resetCommandGroup();
	}

	/**
	 * Commands fired by the dialog go to l, with the dialog as source.
	 */
	public void setActionListener(ActionListener2 l) {
		setCommandHandler(l);
	}

	/**
	 * Makes cmd the command that selecting an entry fires, on every entry already there and on
	 * those added later.
	 */
	public void setDefaultCommand(Command2 cmd) {
		Command2 old = this.selectCommand;
		this.selectCommand = cmd;
		int n = this.list.size();
		for (int i = 0; i < n; i++) {
			Component c = this.list.itemAt(i);
			if (old != null) {
				c.removeCommand(old);
			}
			if (cmd != null) {
				c.addCommand(cmd, true);
			}
		}
	}

	public int append(String text, Image img) {
		return append(text, img, null);
	}

	/**
	 * Adds an entry at the end and returns its index.
	 */
	public int append(String text, Image img, Attributes attrs) {
		this.list.add(makeEntry(text, img, attrs));
		afterChange();
		return this.list.size() - 1;
	}

	/**
	 * Inserts an entry before index.
	 */
	public void insert(int index, String text, Image img) {
		this.list.insert(index, makeEntry(text, img, null));
		afterChange();
	}

	/**
	 * Removes every entry.
	 */
	public void clear() {
		this.list.removeAll();
		afterChange();
	}

	public int size() {
		return this.list.size();
	}

	/**
	 * The text of the entry at index, or null when there is none.
	 */
	public String getItemText(int index) {
		if (index < 0 || index >= this.list.size()) {
			return null;
		}
		Component c = this.list.itemAt(index);
		if (c instanceof TextBlock) {
			return ((TextBlock) c).getText();
		}
		return null;
	}

	/**
	 * The index of the selected entry, or -1 when the list is empty.
	 */
	public int getSelectedIndex() {
		if (this.list.size() == 0) {
			return -1;
		}
		// As in an lcdui List, a list with entries always has one selected: the first until the
		// focus moves.
		int index = this.list.selectedIndex;
		return index < 0 ? 0 : index;
	}

	public void setSelectedIndex(int index) {
		setSelectedIndex(index, true);
	}

	/**
	 * Selects (or, with false, leaves) the entry at index. An index outside the list is ignored.
	 */
	public void setSelectedIndex(int index, boolean selected) {
		if (!selected || index < 0 || index >= this.list.size()) {
			return;
		}
		this.list.setSelectedIndex(index);
		scheduleRepaint();
	}

	/**
	 * Lays the entries out again after a rebuild.
	 */
	public void layoutItems() {
		invalidateLayout();
		scheduleRepaint();
	}

	public void redraw() {
		pendingRepaint = -1;
		scheduleRepaint();
	}

	/**
	 * Applies the dialog's style again, after the colours of the theme changed.
	 */
	public void updateColors() {
		if (this.style != null) {
			setStyle(this.style);
		}
		invalidateLayout();
	}

	/**
	 * An entry fired its command: it becomes the selected entry and the command goes to the
	 * listener.
	 */
	public void onAction(Command2 cmd, Component item) {
		int n = this.list.size();
		for (int i = 0; i < n; i++) {
			if (this.list.itemAt(i) == item) {
				this.list.setSelectedIndex(i);
				break;
			}
		}
		ActionListener2 l = getListener();
		if (l != null) {
			l.onAction(cmd, this);
		}
	}

	/**
	 * Key press hook; the list moves its selection here.
	 */
	protected boolean onKeyDown(int keyCode, int keyType) {
		return super.handleKeyInChild(keyCode, keyType);
	}

	/**
	 * Key release hook.
	 */
	protected boolean onKeyPressed(int keyCode, int keyType) {
		return super.handleKeyInMain(keyCode, keyType);
	}

	/**
	 * Key repeat hook.
	 */
	protected boolean onKeyRepeated(int keyCode, int keyType) {
		return super.handleKeyFallback(keyCode, keyType);
	}

	public boolean handleKeyInChild(int keyCode, int keyType) {
		return onKeyDown(keyCode, keyType);
	}

	public boolean handleKeyInMain(int keyCode, int keyType) {
		return onKeyPressed(keyCode, keyType);
	}

	protected boolean handleKeyFallback(int keyCode, int keyType) {
		return onKeyRepeated(keyCode, keyType);
	}

	private Component makeEntry(String text, Image img, Attributes attrs) {
		// An entry without a style of its own takes the file entries' row style (123), so its focus shows.
		ImageField entry = new ImageField(text, img, attrs != null ? attrs : Utils.styles[123]);
		if (this.selectCommand != null) {
			entry.addCommand(this.selectCommand, true);
		}
		entry.setListener(this);
		return entry;
	}

	private void afterChange() {
		if (isShown()) {
			invalidateLayout();
			scheduleRepaint();
		}
	}
}
