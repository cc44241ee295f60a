/**
 * Pop-up form: one item list (the main list of the screen), its own commands, and the screen it
 * was opened over. GameScreen.setCurrent records that screen in previous the first time the form
 * is shown, and a command the form handles itself returns there.
 */
public class BaseForm extends Display2 implements ActionListener2 {
	/**
	 * The screen behind the form. Set once, by GameScreen.setCurrent, when the form is first shown.
	 */
	public Viewable previous;

	/**
	 * When set, a command handed to the listener first closes the form. A listener that closes the
	 * form itself clears it.
	 */
	public boolean autoClose = true;

	/**
	 * When set, the back key (and a tap outside the form) close it.
	 */
	public boolean closeOnKey = true;

	/**
	 * False makes the form a pop-up over the screen behind it, dimmed, instead of a full screen.
	 */
	public boolean fullScreen = true;

	/**
	 * False keeps the form open on the back key and on its own commands.
	 */
	public boolean canClose = true;

	/**
	 * False drops the title bar when the form is shown.
	 */
	public boolean titleVisible = true;

	/**
	 * False hides the scroll indicator.
	 */
	public boolean scrollEnabled = true;

	/**
	 * The listener the form's commands go to; null lets the form handle them itself.
	 */
	private ActionListener2 formListener;

	public BaseForm(String title, Attributes attrs, byte flags) {
		super(title, attrs, true);
		// Commands fired on the form come back to onAction, which closes or forwards them.
		setCommandHandler(this);
	}

	/**
	 * Prepares the form for showing: a form that is not full screen becomes a child screen drawn
	 * over the one behind it. Call it after setting fullScreen and before adding items.
	 */
	public void initLayout() {
		this.hasChildScreen = !this.fullScreen;
		this.dimBehind = !this.fullScreen;
		this.dismissOnOutside = !this.fullScreen && this.closeOnKey;
		this.laidOut = false;
	}

	/**
	 * The form's body: the main list holding its items.
	 */
	public ItemList getContent() {
		return this.mainList;
	}

	/**
	 * Hands the form's commands to the listener instead of the form itself.
	 */
	public void setListener(ActionListener2 l) {
		this.formListener = l;
	}

	/**
	 * Repaints the form.
	 */
	public final void redraw() {
		scheduleRepaint();
	}

	/**
	 * Lays the items out again and repaints, for items whose content changed.
	 */
	public final void refresh() {
		if (isShown()) {
			invalidateLayout();
		}
		scheduleRepaint();
	}

	/**
	 * With a listener, the command goes there (after the form closed, when autoClose is set);
	 * without one, any command closes the form.
	 */
	public void onAction(Command2 cmd, Viewable source) {
		ActionListener2 l = this.formListener;
		if (l != null && l != this) {
			if (this.autoClose) {
				close();
			}
			l.onAction(cmd, this);
			return;
		}
		close();
	}

	/**
	 * Returns to the screen behind the form, unless the form may not close.
	 */
	public void close() {
		if (!this.canClose) {
			return;
		}
		Viewable back = this.previous;
		this.previous = null;
		if (back == null || back == this) {
			return;
		}
		if (back instanceof Navigator) {
			FormNavigator.setCurrent((Navigator) back);
		} else {
			GameScreen.getInstance().setCurrent(back);
		}
	}

	/**
	 * Whether the back key may leave the form.
	 */
	protected boolean canGoBack() {
		return this.canClose && this.closeOnKey;
	}

	protected boolean onBackKey() {
		if (!canGoBack()) {
			return false;
		}
		return super.onBackKey();
	}

	public void onEnter() {
		if (!this.titleVisible && getTitle() != null) {
			setTitle2(null);
		}
		super.onEnter();
	}

	/**
	 * Draws the scroll indicator only when scrollEnabled is set.
	 */
	protected void paintHelp(javax.microedition.lcdui.Graphics g) {
		if (this.scrollEnabled) {
			super.paintHelp(g);
		}
	}
}
