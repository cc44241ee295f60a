/**
 * Thread that hides the message box after a delay
 */
final class DelayedRunner extends Thread {
	public boolean cancelled = false;

	/**
	 * Waits for the hide delay, then, unless cancelled, hides the message and
	 * redraws the current screen
	 */
	public final void run() {
		Toast.refreshView();
		try {
			// A failed or interrupted sleep is ignored, so the hide just happens sooner.
			Thread.sleep(Toast.hideDelay);
		} catch (Exception e) {
		}
		// cancelled is read and the hide done under the Toast class lock.
		synchronized (Toast.class) {
			if (!cancelled) {
				Toast.setVisible(false);
				Toast.updateFlags();
				Display2 d = null;
				if ((d = Toast.display.getScreen()) != null) {
					// When the active display is current, its next screen is redrawn instead.
					if (d == Utils.activeDisplay) {
						d = Utils.activeDisplay.nextScreen;
					}
					if (d != null && d.laidOut) {
						d.redrawAll();
					}
				}
				Toast.refreshView();
			}
		}
	}
}
