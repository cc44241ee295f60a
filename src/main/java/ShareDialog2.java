/**
 * The share form: the friend's phone number and the text that will be shared. setShareData fills
 * it (type 1 recommends the browser, 2 shares a page, 3 shares a copied text); send hands the share
 * to ShareManager on its own thread. The form also listens to the progress screen that
 * ShareManager shows, whose cancel stops the share. It gets raw keys (see MainMenu), so digits go
 * into the number field.
 */
public final class ShareDialog2 extends MainMenu implements ActionListener2 {
	private static ShareDialog2 instance;

	private final Command2 sendCommand = new Command2("发送", 4, 1);
	private final Command2 backCommand = new Command2("返回", 2, 1);

	private TextBlock numberLabel;
	private TextInputItem numberField;
	private TextBlock contentLabel;
	private TextBlock contentItem;

	/**
	 * The screen the form goes back to once the share is sent or dropped.
	 */
	private Navigator returnScreen;
	private String shareText;
	private String shareUrl;
	private int shareType;

	private ShareDialog2() {
		super((String) null, Utils.styles[183], (byte) 0);
		addCommand(this.sendCommand);
		addCommand(this.backCommand);
		setCommandHandler(this);
	}

	public static ShareDialog2 getInstance() {
		if (instance == null) {
			instance = new ShareDialog2();
		}
		return instance;
	}

	/**
	 * Fills the form for one share. text is the page title (type 2) or the copied text (type 3);
	 * url is the page address.
	 */
	public void setShareData(Navigator ret, String text, String url, int type) {
		this.returnScreen = ret;
		this.shareText = text == null ? "" : text;
		this.shareUrl = url == null ? "" : url;
		this.shareType = type;
		build();
	}

	private void build() {
		clearItems();
		String heading;
		String content;
		if (this.shareType == 1) {
			heading = "推荐浏览器给好友";
			content = null;
		} else if (this.shareType == 2) {
			heading = "短信分享当前页面";
			content = this.shareText.length() > 0 ? this.shareText + " " + this.shareUrl : this.shareUrl;
		} else {
			heading = "短信分享";
			content = this.shareText;
		}
		// the heading is the screen's title bar: messages show below it, not over it
		setTitle2(heading);
		this.numberLabel = new TextBlock(null, "好友手机号码:", Utils.styles[216]);
		addItem(this.numberLabel);
		// Constraint 3 is lcdui PHONENUMBER.
		this.numberField = new TextInputItem(null, "", 20, 3, Utils.styles[223]);
		addItem(this.numberField);
		if (content != null && content.length() > 0) {
			this.contentLabel = new TextBlock(null, "分享内容:", Utils.styles[216]);
			addItem(this.contentLabel);
			this.contentItem = new TextBlock(null, content, Utils.styles[121]);
			addItem(this.contentItem);
		}
	}

	public void onAction(Command2 cmd, Viewable source) {
		if (source != this) {
			// The progress screen's cancel: the share is dropped and the form shown again.
			ShareManager.setCancelled(true);
			ShareManager.getInstance().dismissProgress();
			FormNavigator.setCurrent(this);
			Toast.showMessage("分享已取消");
			return;
		}
		if (cmd == this.sendCommand) {
			send();
		} else if (cmd == this.backCommand) {
			goBack();
		}
	}

	private void send() {
		String number = this.numberField == null ? null : this.numberField.getText2();
		if (number != null) {
			number = number.trim();
		}
		if (number == null || number.length() == 0) {
			Toast.showMessage("请输入好友手机号码");
			return;
		}
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if ((c < '0' || c > '9') && !(i == 0 && c == '+')) {
				Toast.showMessage("手机号码格式不正确");
				return;
			}
		}
		// A copied text travels in the address slot; ShareManager.buildShareText puts it in the
		// message.
		String url = this.shareType == 3 ? this.shareText : this.shareUrl;
		ShareManager.getInstance().shareAsync(number, url, this.shareText, false, this.shareType);
	}

	private void goBack() {
		Navigator back = this.returnScreen;
		if (back != null && back != this) {
			FormNavigator.setCurrent(back);
		} else {
			FormNavigator.setCurrent(Utils.mainScreen);
		}
	}

	/**
	 * The outcome of a share: back to the screen the share started from, with a message.
	 */
	public static void showShareResult(boolean sent) {
		showMessage(sent ? "分享成功" : "分享失败，请稍后重试");
	}

	public static void showMessage(String text) {
		if (instance != null && FormNavigator.getCurrent() == instance) {
			instance.goBack();
		}
		Toast.showMessage(text);
	}
}
