/**
 * Asks whether to load the page again after the screen turned or changed size, which the page
 * buffer of the page cannot follow. BrowserPage.sizeChanged builds it for its page and shows it
 * over the front screen; confirm reloads the page, cancel keeps it as it is.
 */
public final class ReloadScreen extends BaseForm implements Runnable {
	private final Command2 okCommand = new Command2("确定", 4, 1);
	private final Command2 cancelCommand = new Command2("取消", 2, 1);

	private BrowserPage2 page;

	/**
	 * The screen that was in front when the size changed; both commands go back to it.
	 */
	private Navigator front;

	public ReloadScreen(Attributes attrs) {
		super((String) null, attrs, (byte) 0);
		this.fullScreen = false;
		initLayout();
		getContent().add(new TextBlock(null, "提示", 0, Utils.styles[214]));
		getContent().add(new ImageField("屏幕大小已改变，是否重新载入当前页面？", null, Utils.styles[190]));
		addCommand(this.okCommand);
		addCommand(this.cancelCommand);
	}

	public void setPage(BrowserPage2 page) {
		this.page = page;
	}

	/**
	 * Shows the screen over front. It is shown from a thread of its own, once the size change
	 * that asked for it has finished switching screens.
	 */
	public static void show(ReloadScreen screen, Navigator front) {
		screen.front = front;
		new Thread(screen).start();
	}

	public void run() {
		try {
			Thread.sleep(0L);
		} catch (Exception e) {
		}
		if (FormNavigator.getCurrent() == this.front) {
			FormNavigator.setCurrent(this);
		}
	}

	public void onAction(Command2 cmd, Viewable source) {
		if (this.front != null) {
			FormNavigator.setCurrent(this.front);
		}
		if (cmd == this.okCommand && this.page != null) {
			BrowserPage.prepareReload(this.page);
		}
		this.page = null;
		this.front = null;
	}
}
