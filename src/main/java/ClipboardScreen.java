import java.util.Vector;

/**
 * The copy buffer and its list, titled "剪贴板". Copies go to the front of the buffer, which keeps
 * the last MAX_CLIPS texts; currentText is the latest. The list lets the user pick a text: for a
 * text field that asked to paste (acceptEditor) it is pasted there, otherwise it becomes the
 * current text and the after-copy dialog is offered.
 */
public final class ClipboardScreen extends Dialog implements ActionListener2 {
	private static final int MAX_CLIPS = 10;

	/**
	 * Longest text shown on one line of the list.
	 */
	private static final int PREVIEW_LENGTH = 24;

	private static ClipboardScreen instance;

	/**
	 * The copied texts, latest first.
	 */
	private final Vector clips = new Vector();

	private final Command2 deleteCommand = new Command2("删除", 8, 2);
	private final Command2 clearCommand = new Command2("清空", 8, 3);
	private final Command2 backCommand = new Command2("返回", 2, 1);

	/**
	 * The field to paste into while the list was opened by acceptEditor, else null.
	 */
	private TextInputItem targetField;

	/**
	 * The screen the list returns to.
	 */
	private Viewable returnScreen;

	private ClipboardScreen() {
		super("剪贴板", 3, Utils.styles[136]);
		addCommand(this.okCommand);
		addCommand(this.deleteCommand);
		addCommand(this.clearCommand);
		addCommand(this.backCommand);
		setActionListener(this);
	}

	public static ClipboardScreen getInstance() {
		if (instance == null) {
			instance = new ClipboardScreen();
		}
		return instance;
	}

	/**
	 * The number of texts in the buffer.
	 */
	public int size() {
		return this.clips.size();
	}

	/**
	 * The latest copied text, or null when nothing was copied.
	 */
	public String currentText() {
		if (this.clips.isEmpty()) {
			return null;
		}
		return (String) this.clips.elementAt(0);
	}

	/**
	 * Puts text at the front of the buffer. A text already held moves to the front instead of
	 * being held twice. Returns the index (0), or -1 for an empty text.
	 */
	public int addClip(String text) {
		if (text == null || text.length() == 0) {
			return -1;
		}
		this.clips.removeElement(text);
		this.clips.insertElementAt(text, 0);
		while (this.clips.size() > MAX_CLIPS) {
			this.clips.removeElementAt(this.clips.size() - 1);
		}
		return 0;
	}

	/**
	 * Copies the text of the selected object (the paragraph of the highlighted item).
	 */
	public int copySelected(Component target) {
		BrowserPage2 page = pageOf(target);
		return page == null ? -1 : addClip(page.getParagraphText());
	}

	/**
	 * Copies the address of the focused link.
	 */
	public int pasteLink(Component target) {
		BrowserPage2 page = pageOf(target);
		return page == null ? -1 : addClip(page.getCurrentUrl());
	}

	/**
	 * Copies the text visible on the screen.
	 */
	public int pasteText(Component target) {
		BrowserPage2 page = pageOf(target);
		return page == null ? -1 : addClip(page.getSelectedText());
	}

	/**
	 * Copies the text of the whole page.
	 */
	public int pasteAlt(Component target) {
		BrowserPage2 page = pageOf(target);
		return page == null ? -1 : addClip(page.getAllText());
	}

	/**
	 * Copies the address of the page.
	 */
	public int pasteString(Component target) {
		BrowserPage2 page = pageOf(target);
		if (page == null) {
			return -1;
		}
		String url = page.location != null ? page.location : page.requestUrl;
		return addClip(url);
	}

	/**
	 * Starts the free selection on the page; finishCopy receives the selected text when the user
	 * marks its end.
	 */
	public static int copyNode(Component target) {
		BrowserPage2 page = pageOf(target);
		if (page == null || !(page.view instanceof ReaderView)) {
			return -1;
		}
		page.showConfirmMenu();
		return 0;
	}

	/**
	 * Ends a free selection: the text goes to the buffer, and the after-copy dialog is shown as
	 * after the other copies.
	 */
	public void finishCopy(String text) {
		if (addClip(text) == -1) {
			Toast.showMessage("未能正确复制内容");
			return;
		}
		FormNavigator.push(new ShareDialog(Utils.styles[136]));
		Toast.showMessage("内容已复制");
	}

	/**
	 * Paste command of a text field. With one text, it is pasted at once and false is returned;
	 * with several, this list is shown so the user picks one, and true is returned (the list goes
	 * back to the field's screen afterwards). An empty buffer returns false.
	 */
	public boolean acceptEditor(TextInputItem field) {
		int n = this.clips.size();
		if (n == 0 || field == null) {
			return false;
		}
		if (n == 1) {
			paste(field, (String) this.clips.elementAt(0));
			return false;
		}
		this.targetField = field;
		open();
		if (!(this.returnScreen instanceof BaseCanvas)) {
			// Opened from the native editor: the list goes back to the field's own screen, where
			// the pasted text shows.
			this.returnScreen = field.getScreen();
		}
		return true;
	}

	/**
	 * Shows the list over the current screen.
	 */
	public void open() {
		this.returnScreen = GameScreen.getCurrent();
		GameScreen.getInstance().setCurrent(this);
	}

	public void onAction(Command2 cmd, Viewable source) {
		int index = getSelectedIndex();
		if (cmd == this.okCommand) {
			if (index < 0 || index >= this.clips.size()) {
				return;
			}
			String text = (String) this.clips.elementAt(index);
			TextInputItem field = this.targetField;
			close();
			if (field != null) {
				paste(field, text);
			} else {
				addClip(text);
				FormNavigator.push(new ShareDialog(Utils.styles[136]));
			}
		} else if (cmd == this.deleteCommand) {
			if (index >= 0 && index < this.clips.size()) {
				this.clips.removeElementAt(index);
				rebuild();
				if (index >= size()) {
					index = size() - 1;
				}
				setSelectedIndex(index);
			}
		} else if (cmd == this.clearCommand) {
			this.clips.removeAllElements();
			rebuild();
		} else if (cmd == this.backCommand) {
			close();
		}
	}

	private void close() {
		this.targetField = null;
		Viewable back = this.returnScreen;
		this.returnScreen = null;
		if (back != null && back != this) {
			GameScreen.getInstance().setCurrent(back);
		} else if (FormNavigator.getCurrent() == this) {
			FormNavigator.pop();
		}
	}

	public void onEnter() {
		rebuild();
		super.onEnter();
	}

	private void rebuild() {
		clear();
		for (int i = 0; i < this.clips.size(); i++) {
			String text = (String) this.clips.elementAt(i);
			if (text.length() > PREVIEW_LENGTH) {
				text = text.substring(0, PREVIEW_LENGTH) + "...";
			}
			append(text, null, Utils.styles[192]);
		}
		if (size() > 0) {
			setSelectedIndex(0);
		}
		layoutItems();
	}

	/**
	 * Inserts text at the field's caret, cut to the room left in the field.
	 */
	private static void paste(TextInputItem field, String text) {
		String current = field.getText2();
		int room = field.getMaxLength() - (current == null ? 0 : current.length());
		if (room <= 0) {
			return;
		}
		if (text.length() > room) {
			text = text.substring(0, room);
		}
		int caret = field.getCaretPos();
		if (current == null || caret < 0 || caret > current.length()) {
			caret = current == null ? 0 : current.length();
		}
		field.insertText(text, caret);
		field.updateDeleteState(field.getText2());
	}

	private static BrowserPage2 pageOf(Component target) {
		if (target instanceof BrowserPage2) {
			return (BrowserPage2) target;
		}
		return null;
	}
}
