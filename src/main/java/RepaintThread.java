/**
 * A form showing a text block and a list holding a caption and an image field from the given
 * string, with a cancel command handled by the given listener. As a Runnable it sleeps 300 ms then
 * calls refresh, repeating until finished is set, and finally clears the global busy flag; restart
 * clears finished and runs it on a new thread.
 */
public final class RepaintThread extends BaseForm implements Runnable {
	private Caption list;
	public Command2 cancelCommand = new Command2("取消", 3, 1);
	public volatile boolean finished = false;

	public RepaintThread(String paramString, ActionListener2 paramActionListener2,
			Attributes paramAttributes) {
		super(null, paramAttributes, (byte) 0);

		RepaintThread localObject2 = this;
		TextBlock localVector = new TextBlock(null, null, 0,
				Utils.styles[214]);
		localObject2.getContent().add(localVector);
		localObject2.list = new Caption(null, false, -1, 2, Utils.styles[236]);

		ItemList localItemList;
		(localItemList = new ItemList(false, Utils.styles[139])).add(localObject2.list);
		localItemList.add((Component) new ImageField(paramString, null,
				Utils.styles[188]));

		localObject2.getContent().add(localItemList);
		localObject2.addCommand((Command2) localObject2.cancelCommand);
		localObject2.setListener(paramActionListener2);
	}

	public final void run() {
		while (!this.finished) {
			try {
				// Interruptions are swallowed; only finished ends the loop.
				Thread.sleep(300L);
			} catch (Exception localException) {
			}
			refresh();
		}
		Utils.busy = false;
	}

	public final void restart() {
		this.finished = false;
		new Thread(this).start();
	}
}
