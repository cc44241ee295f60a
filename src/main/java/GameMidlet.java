/*
 * Runs the application lifecycle and a numbered startup sequence. The constructor builds the
 * shared screens, loads settings and creates the status text; startApp shows it, or after a pause
 * restores the current form. step takes the current step number and returns the next one, doing
 * one stage of work per call, so startup advances in small increments; 99 is returned after
 * shutdown or once the start screen is shown. finish releases the status text and, on direct
 * start, shows the main screen.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Main midlet class; drives the startup steps.
 */
public class GameMidlet extends MIDlet implements Stepper {
	public static GameMidlet instance;

    public GameMidlet() {
        instance = this;
        GameScreen.create(this);
        Utils.init();
        SettingsScreen.loadSettings();
	loadingScreen = new StatusText(this);
	loadingScreen.setText("初始化");
   } // constructor

    protected void startApp() {
        try {
            // After a pause, the current form is told it is ready and redisplayed instead of
            // showing the loading screen again.
            if (paused) {
                paused = false;
                FormNavigator.getCurrent().isReady();
                GameScreen.create(this).setCurrent(FormNavigator.getCurrent().getDisplayable());
                return;
            }
            FormNavigator.setCurrent(loadingScreen);
        } catch (Throwable e) {
        }
    } // startApp

    protected void pauseApp() {
        try {
            paused = true;
            FormNavigator.getCurrent().isCancelled();
        } catch (Throwable e) {
        }
    } // pauseApp

    protected void destroyApp(boolean unconditional) {
        Utils.saveTraffic(TrafficMenu.getTotalTraffic());
        notifyDestroyed();
    } // destroyApp

public final void  finish() {
	loadingScreen = null;
	if (Utils.directStart) {
		FormNavigator.setCurrent(Utils.mainScreen);
	}
}

/**
 * Numbers not matched below fall through to the increment, so each call returns step+1 unless a
 * branch jumps. Example: 4 becomes 1 and returns 2; step 1 returns 2 while the network is neither
 * ready nor known, otherwise 6.
 */
public final int  step(int step) {
activateNextStep: {
	if (step == 1) {

		if (!Utils.isNetworkReady() && !Utils.isNetworkKnown()) {
			// Wait for network
			loadingScreen.setText("检测网络");
			break activateNextStep;
		}
		step = 5;
	} else if (step == 2) {
		// Returning step unchanged repeats step 2 until the network test finishes, then continues
		// at 6.
		if (!Utils.isNetworkTested()) {
			// stay on this step
			return step;
		}
		step = 5;
	} else if (step == 4) {
		step -= 3;
	} else if (step == 6) {
		int id = Utils.openStore("p");
		// Compares the resource version with record 15 of store "p": a mismatch shows the download
		// text and continues at 7, while a match jumps to 20.
		if (!Utils.getResourceVersion().equals(Utils.readString(id, 15))) {
			loadingScreen.setText("下载资源中，请稍候");
		} else {
			step = 19;
		}
		Utils.closeStore(id);

	} else if (step == 7) {
		Utils.resetData();
		break activateNextStep;
	} else if (step == 8) {
		int id = Utils.openStore("p");
		// If record 15 exists, initialization resumes at 20; otherwise step 10 shows the exit
		// message.
		boolean exit = Utils.hasRecord(id, 15);
		Utils.closeStore(id);
		if (exit) {
			return 20;
		}
		return 10;
	} else if (step == 10) {
		loadingScreen.setText("无法下载资源，即将退出.");

	} else if (10 < step && step < 19) {
		try {
			// Steps 11 to 18 each wait 500 ms, about four seconds in all, before step 19 shuts
			// down.
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			// The interrupt is rethrown unchanged; the throw lets this branch end without a return
			// value.
			throw sneakyThrow(ex);
		}
		break activateNextStep;
	} else if (step == 19) {
		shutdown();
		return 99;
	} else if (step == 20) {
		loadingScreen.setText("初始化");
	} else if (step == 21) {
		Utils.applySettings(Utils.settings);
	} else if (step == 22) {
		DownloadManager.loadTasks();

	} else if (step == 23) {
		Utils.loadResources();

	} else if (step == 24) {

		String storeName;
		if ((storeName = Utils.getStoredVersion()) != null && storeName.equals(Utils.getCurrentVersion())) {
			Utils.storedOption = Utils.getSetting(12);
			Utils.storedMode = Utils.getSetting(13);
			Utils.storedLevel = Utils.getSetting(23);
			Utils.storedFlags = Utils.getSetting(24);
		} else {
			Utils.resetData();
		}

	} else if (step == 26) {
		Utils.prepareViews();

	} else if (step == 28) {
		Utils.mainScreen = new Utils(Utils.strings[108]);
		Utils.mainScreen.onLoad();
		Utils.titleBar.setActive(false, false);

	} else if (step == 30) {
		TrafficMenu.setListener(Utils.getTrafficListener());
	} else if (step == 32) {
		// Without direct start the start screen is shown and 99 returned; with it, startup
		// continues toward steps 35 and 39.
		if (!Utils.directStart) {
			FormNavigator.setCurrent(Utils.getStartScreen());
			return 99;
		}

	} else if (step == 35) {
		if (!Utils.isStartupTaskDone()) {
			new StartupTask().execute();
		}

	} else if (step == 39) {
		Utils.startTimers();

	}  else if (step == 31) {
		Utils.prepareContent();
		Utils.prepareImages();
	}
}
	return ++step;
} // activateNextStep()

    /**
     * Shut down the application store and notify JVM to destroy application.
     */
    public final void shutdown() {
        // Each store is closed only if it is open, before the midlet is destroyed.
        if (HistoryStore.getInstance().isStoreOpen()) {
            // close store iff open
            HistoryStore.getInstance().closeStore(HistoryStore.getInstance().getRecordStore());
        }
        if (ImageCache.isOpened()) {
            ImageCache.closeStores();
        }
        PrefixStore.getInstance().close();
        DownloadManager.stop();
        notifyDestroyed();
    }

    /** Throws the given throwable unchanged, also when it is a checked exception. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without a throws clause for it.
        throw (T) thrown;
    }

    /** <code>true</code> if main midlet is paused. */
    private static boolean paused = false;

    private static StatusText loadingScreen;
}
