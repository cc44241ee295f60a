/**
 * Clears the stores checked on a check list screen when its command fires,
 * then returns to the previous display. Also holds static pixel scaling
 * helpers.
 */
public final class CacheClearer implements ActionListener2 {
	private Command2 command;
	
	private CheckList screen;

	private Navigator display;

	private CacheClearer() {
	}

	/**
	 * Creates a new CacheClearer, from a command to check, a check list screen
	 * listing the items to be cleared as well as the display to restore
	 */
	public CacheClearer(Command2 command, CheckList screen, Navigator display) {
		this.command = command;
		this.screen = screen;
		this.display = display;
	}

	/**
	 * Fires when a command is selected; on this clearer's command it clears
	 * the checked items
	 */
	public final void onAction(Command2 c, Viewable d) {
		// Other commands skip the clearing but still restore the display below.
		if (c == command) {
			boolean any = false;
			if (screen.isChecked(0)) {
				PrefixStore.getInstance().resetPrefixes();
				any = true;
			}
			if (screen.isChecked(1)) {
				PrefixStore.getInstance().clearExtraPrefixes();
				any = true;
			}
			// clear the history, then reload it and refresh the page
			if (screen.isChecked(2)) {
				// The prefix stores are reset here too, so checking item 2 also covers what items
				// 0 and 1 clear.
				HistoryStore.getInstance();
				HistoryStore.historyMenu.removeAllItems();
				HistoryStore.getInstance().threeDaysNode = null;
				HistoryStore.getInstance().olderNode = null;
				HistoryStore.getInstance().resetStore();
				HistoryStore.getInstance().getHistoryList().removeAllElements();
				PrefixStore.getInstance().resetPrefixes();
				PrefixStore.getInstance().clearExtraPrefixes();
				any = true;
				HistoryStore.getInstance().loadRecords();
				HistoryStore.getInstance().refreshFrequent();
				// Focus moves only when the current page is the paused page and nothing is busy:
				// to the first history item if there is one, otherwise to index 2 of the page.
				if(Utils.homePage.getCurrentPage() == Utils.homePage.historyTabIndex && Utils.homePage.softKeyCode == 0) {
					if(HistoryStore.historyMenu.getItemCount() > 0) {
						if(HistoryStore.historyMenu.focusable && !Utils.homePage.mainMenu.focused) {
							HistoryStore.historyMenu.selectIndex(0);
						}
					}
					else Utils.homePage.historyList.setSelectedIndex(2);
				}
				Utils.homePage.historyList.redraw();
			}	
			if (screen.isChecked(3)) {
				MemoryManager.getInstance();
				MemoryManager.collect();
				any = true;
			}
			// Item 4 only sets the flag, so it still counts as a selection for the message.
			if (screen.isChecked(4)) {
				any = true;
			}
			if (screen.isChecked(5)) {
				Utils.clearCaches();
				any = true;
			}
			if (any) {
				Toast.showMessage("\u6e05\u9664\u6210\u529f\uff01");
			}
			else {
				Toast.showMessage("\u672a\u9009\u62e9\u6e05\u9664\u5185\u5bb9");
			}
		}
		// Restore the previous display
		FormNavigator.setCurrent(display);
	}

	/**
	 * Nearest-neighbour scaling of a pixel array into a new array of
	 * newWidth x newHeight pixels.
	 */
	public static int[] scaleNearest(int newWidth, int newHeight, int stride, int srcWidth, int srcHeight, int rgb[]) {
		int ai1[] = new int[newWidth * newHeight];
		for (int row = 0; row < newHeight; row++) {
			int outRow = row * newWidth;
			// Source row is row*srcHeight/newHeight, times stride; source column is
			// i*srcWidth/newWidth. Example: srcWidth 100, newWidth 50 makes output column 3 read
			// source column 6.
			int srcRow = row * srcHeight / newHeight * stride;
			for (int i = 0; i < newWidth; i++) {
				ai1[outRow + i] = rgb[srcRow + i * srcWidth / newWidth];
			}
		}
		return ai1;
	}

	public static final void resampleImage(int[] in, int newWidth, int newHeight, int initialWidth,
			int initialHeight, int[] out) {

		int x, y;

		// Steps are in 10-bit fixed point, where 1024 is one source pixel. Example: initialWidth
		// 200 and newWidth 100 give x = 2048, two source pixels per output pixel. out must hold
		// newWidth*newHeight values.
		x = ((initialWidth << 10) / newWidth);
		y = ((initialHeight << 10) / newHeight);

		int op = 0;
		for (int i = 0; i < newHeight; i++) {
			int ty = ((y * i) >> 10) * initialWidth;
			int tx = 0;
			for (int j = 0; j < newWidth; j++) {
				out[op + j] = in[ty + (tx >> 10)];
				tx += x;
			}
			op += newWidth;
		}
	}

	public static final void applyAlphaLevel(int alpha, int[] srcImage, int curWidth, int curHeight,
			int width, int height, int[] resizedImage) {
		int x2 = -1, y2 = -1;
		int bounds = srcImage.length;
		int length = resizedImage.length;
		int resizedPercentY = (curHeight * 100) / height;
		int resizedPercentX = (curWidth * 100) / width;
		int alphaMask = (alpha << 24);

		for (int j = 0; j < length; j++) {
			// increment the x coordinate
			x2 = (x2 + 1) % curWidth;
			if (x2 == 0) {
				y2++;
			}

			int temp = (((y2 * 100) / resizedPercentY) * width) + ((x2 * 100) / resizedPercentX);

			// clamp the source index to the source bounds
			if (temp >= bounds) {
				temp = bounds - 1;
			}
			if (temp < 0) {
				temp = 0;
			}
			int pixel = srcImage[temp];

			// cap the pixel's alpha at the given level (0-255)
			if (alpha != 255) {
				if (((pixel & 0xff000000) >>> 24) > alpha) {
					pixel = (pixel & 0x00ffffff) | alphaMask;
				}
			}
			resizedImage[j] = pixel;
		}
	}
}
