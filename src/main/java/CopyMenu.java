/**
 * Lets the user pick one of six copy sources. The order appended must match the switch in
 * onAction.
 */
public final class CopyMenu extends ListScreen implements CommandHandler {

	private MenuCommand confirmButton;
	private MenuCommand cancelMenuButton;
	private Widget target;

	public CopyMenu(Widget target, Style attributes) {
		super("选择复制内容", 3, attributes);
		this.target = target;

		this.cancelMenuButton = new MenuCommand("取消", 2, 8);
		this.confirmButton = new MenuCommand("确认", 8, 3);

		this.list.setDefaultCommand(this.confirmButton);

		this.addMenuItem(this.confirmButton);
		this.addMenuItem(this.cancelMenuButton);

		this.setCommandHandler((CommandHandler) this);

		this.append("选中对象", null, Browser.styles[192]);
		this.append("选中链接", null, Browser.styles[192]);
		this.append("当前屏幕", null, Browser.styles[192]);
		this.append("整个页面", null, Browser.styles[192]);
		this.append("网页网址", null, Browser.styles[192]);
		this.append("自由复制", null, Browser.styles[192]);

		this.list.wrap = true;
	}

	public final void onAction(MenuCommand item, AppView canvas) {
		int result = -1;
		int index = this.getSelectedIndex();
		if (item == this.confirmButton) {
			switch (index) {
			case 0:
				result = Clipboard.getInstance().copySelected(this.target);
				break;
			case 1:
				result = Clipboard.getInstance().pasteLink(this.target);
				break;
			case 2:
				result = Clipboard.getInstance().pasteText(this.target);
				break;
			case 3:
				result = Clipboard.getInstance().pasteAlt(this.target);
				break;
			case 4:
				result = Clipboard.getInstance().pasteString(this.target);
				break;
			case 5:
				Clipboard.getInstance();
				result = Clipboard.copyNode(this.target);
				break;
			}
			// A result of -1 means nothing was copied.
			if (result == -1) {
				Toast.showMessage("未能正确复制内容");
			}
		}
		// The menu always closes, whether on confirm or cancel.
		ScreenManager.pop(); // Back
		// Success feedback appears only for indices 0–4. Free copy (5) shows none.
		if (result != -1 && index < 5 && item == this.confirmButton) {
			ScreenManager.push(new NoticeScreen(Browser.styles[136])); 
			Toast.showMessage("内容已复制");
		}
	}
}
