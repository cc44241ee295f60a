/**
 * Obtains the ShareManager instance, then makes the ShareDialog2 instance current, discarding
 * exceptions.
 */
final class InitThread extends Thread {
	public final void run() {
		try {
			ShareManager.getInstance();
			FormNavigator.setCurrent(ShareDialog2.getInstance());
		} catch (Exception e) {
		}
	}

}
