/**
 * Offers six ways to copy from a target component and runs the chosen ClipboardScreen call on
 * confirm. A result of -1 means failure and shows a toast. The dialog is popped for every command,
 * and after a successful copy, other than free copy, a share dialog is pushed.
 */
public final class CopyMenu extends Dialog implements ActionListener2 {

	private Command2 confirmButton;
	private Command2 cancelMenuButton;
	private Component target;

	public CopyMenu(Component target, Attributes attributes) {
		super("选择复制内容", 3, attributes);
		this.target = target;

		this.cancelMenuButton = new Command2("取消", 2, 8);
		this.confirmButton = new Command2("确认", 8, 3);

		this.setDefaultCommand(this.confirmButton);

		this.addCommand(this.confirmButton);
		this.addCommand(this.cancelMenuButton);

		this.setCommandHandler((ActionListener2) this);

		this.append("选中对象", null, Utils.styles[192]);
		this.append("选中链接", null, Utils.styles[192]);
		this.append("当前屏幕", null, Utils.styles[192]);
		this.append("整个页面", null, Utils.styles[192]);
		this.append("网页网址", null, Utils.styles[192]);
		this.append("自由复制", null, Utils.styles[192]);

		this.list.wrap = true;
	}

	public final void onAction(Command2 item, Viewable canvas) {
		int result = -1;
		int index = this.getSelectedIndex();
		if (item == this.confirmButton) {
			// Indices follow the order of the six appended entries.
			switch (index) {
			case 0:
				result = ClipboardScreen.getInstance().copySelected(this.target);
				break;
			case 1:
				result = ClipboardScreen.getInstance().pasteLink(this.target);
				break;
			case 2:
				result = ClipboardScreen.getInstance().pasteText(this.target);
				break;
			case 3:
				result = ClipboardScreen.getInstance().pasteAlt(this.target);
				break;
			case 4:
				result = ClipboardScreen.getInstance().pasteString(this.target);
				break;
			case 5:
				ClipboardScreen.getInstance();
				result = ClipboardScreen.copyNode(this.target);
				break;
			}
			if (result == -1) {
				Toast.showMessage("未能正确复制内容");
			}
		}
		// The dialog is popped for every command, cancel included.
		FormNavigator.pop(); // Back
		// Free copy (index 5) and failures skip the share dialog.
		if (result != -1 && index < 5 && item == this.confirmButton) {
			FormNavigator.push(new ShareDialog(Utils.styles[136])); 
			Toast.showMessage("内容已复制");
		}
	}
}
