import javax.microedition.lcdui.Image;

/**
 * Add/edit form of one star-drawer entry: its title and its URL. NavStore.openLink opens it with
 * a mode (EDIT_MODE for an entry shown in the drawer manager, ADD_MODE for a new one, possibly
 * filled in from a bookmark), the values and the front-page slot (3 to 8). Saving stores the entry
 * in NavStore, updates the drawer manager that opened it (parentScreen, may be null) and goes back.
 */
public final class SiteScreen extends MainMenu implements ActionListener2 {
	public static final byte EDIT_MODE = 0;
	public static final byte ADD_MODE = 1;

	/**
	 * The drawer manager the form was opened from, or null (from the bookmark list).
	 */
	public DrawerPage parentScreen;

	private final int mode;
	private int slot = -1;

	private final Command2 saveCommand = new Command2("保存", 4, 1);
	private final Command2 backCommand = new Command2("返回", 2, 1);

	private final TextInputItem titleField;
	private final TextInputItem urlField;

	public SiteScreen(int mode, Attributes attrs) {
		super((String) null, attrs, (byte) 0);
		this.mode = mode;
		addItem(new TextBlock(null, mode == ADD_MODE ? "添加抽屉" : "编辑抽屉", 0, Utils.styles[214]));
		addItem(new TextBlock(null, "名称:", Utils.styles[216]));
		this.titleField = new TextInputItem(null, "", 20, 0, Utils.styles[223]);
		addItem(this.titleField);
		addItem(new TextBlock(null, "网址:", Utils.styles[216]));
		// Constraint 4 is lcdui URL.
		this.urlField = new TextInputItem(null, "http://", 255, 4, Utils.styles[223]);
		addItem(this.urlField);
		addCommand(this.saveCommand);
		addCommand(this.backCommand);
		setCommandHandler(this);
	}

	public void setValues(String title, String url) {
		this.titleField.setText(title == null ? "" : title);
		this.urlField.setText(url == null ? "" : url);
	}

	/**
	 * The front-page slot the entry goes to; -1 when no slot is free.
	 */
	public void setSlot(int slot) {
		this.slot = slot;
	}

	public void onAction(Command2 cmd, Viewable source) {
		if (cmd == this.saveCommand) {
			save();
		} else if (cmd == this.backCommand) {
			FormNavigator.pop();
		}
	}

	private void save() {
		if (this.slot < 3 || this.slot >= 3 + NavStore.urls.length) {
			Toast.showMessage("抽屉已满，请先删除不用的抽屉");
			return;
		}
		String title = this.titleField.getText2();
		String url = this.urlField.getText2();
		title = title == null ? "" : title.trim();
		url = url == null ? "" : url.trim();
		if (title.length() == 0) {
			Toast.showMessage("名称不能为空");
			return;
		}
		if (url.length() == 0 || url.equals("http://")) {
			Toast.showMessage("网址不能为空");
			return;
		}
		if (url.indexOf("://") == -1) {
			url = "http://" + url;
		}
		int index = this.slot - 3;
		if (NavStore.isReservedTitle(title, index)) {
			Toast.showMessage("该名称已存在");
			return;
		}
		if (NavStore.isReservedUrl(url, index)) {
			Toast.showMessage("该网址已存在");
			return;
		}
		// An edit that keeps the address keeps its icon; a new address fetches a new one.
		byte[] icon = url.equals(NavStore.urls[index]) ? NavStore.icons[index] : null;
		if (NavStore.setEntry(this.slot, title, url, icon)) {
			NavStore.saveRecords();
			if (icon == null) {
				NavStore.getInstance().fetchIconAsync(url);
			}
		}
		if (this.parentScreen != null) {
			this.parentScreen.addSlot(title, url, "bj", this.slot);
			if (icon != null) {
				((CommandItem) this.parentScreen.itemList.getItem(this.slot)).setImage(Image.createImage(icon, 0, icon.length));
			}
		}
		FormNavigator.pop();
		Toast.showMessage(this.mode == ADD_MODE ? "添加抽屉成功" : "编辑抽屉成功");
	}
}
