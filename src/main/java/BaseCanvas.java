import javax.microedition.lcdui.Graphics;

/**
 * Base for screens drawn on the shared game canvas. Each screen keeps its own
 * commands, title and listener and receives the canvas's key and pointer
 * events.
 */
public abstract class BaseCanvas implements Viewable {
	private ActionListener2 listener;

	private boolean shown;

	private ItemList2 commands;

	private String title;

	/**
	 * The screen that got the last press; only it receives drags, and only it clears this on
	 * release.
	 */
	private static BaseCanvas current;

	/**
	 * 0 after a press, 1 after a drag past the tolerance, 2 after a release.
	 */
	public static int state = 2;

	public static long pressTime;

	public static long lastKeyTime;

	public static int pointerX;

	public static int pointerY;

	public static Caption renderer;

	public static boolean dragging = false;

	public static boolean pressed = false;

	public static boolean moved = false;
	
	/**
	 * Drags closer than 5 pixels across and 10 down from the press point are ignored.
	 */
	private int toleranceX = 5;
	private int toleranceY = 10;

	/**
	 * Wraps Canvas.getKeyCode
	 */
	public static int getKeyCode2(int keyCode) {
		return GameScreen.getInstance().getKeyCode(keyCode);
	}

	/**
	 * Wraps Canvas.getKeyName
	 */
	public static String getKeyName2(int keyCode) {
		return GameScreen.getInstance().getKeyName(keyCode);
	}

	/**
	 * Wraps Canvas.getGameAction
	 */
	public static int getKeyType(int keyCode) {
		return GameScreen.getInstance().getGameAction(keyCode);
	}

	/**
	 * Switches the screen to full-screen mode, ignoring failures
	 */
	public void stopRepaint() {
		try {
			GameScreen.setFullScreen(true);
		} catch (Exception e) {
		}
	}

	/**
	 * Empty key press handler, overridden by subclasses
	 */
	public int keyPressed(int key) {
		return 0;
	}

	/**
	 * Records the key time, maps the key code and passes it to keyPressed
	 * unless it maps to the ignored value
	 */
	protected void handleKeyPressed(int key) {
		// Recorded before the key filter, so keys that are then dropped still update it.
		lastKeyTime = System.currentTimeMillis();
		key = GameScreen.mapKeyCode(key);
		if (key != 0x2460) {
			keyPressed(key);
		}
	}

	/**
	 * Empty key release handler, overridden by subclasses
	 */
	public int keyReleased(int key) {
		return 0;
	}

	/**
	 * Maps the key code and passes it to keyReleased unless it maps to the
	 * ignored value
	 */
	protected void handleKeyReleased(int key) {
		key = GameScreen.mapKeyCode(key);
		if (key != 0x2460) {
			keyReleased(key);
		}
		// A pending release skip is used up by the key's release as well.
		if (Display2.skipNextEvent)
			Display2.skipNextEvent = false;
	}

	/**
	 * Empty key repeat handler, overridden by subclasses
	 */
	public int keyRepeated(int key) {
		return 0;
	}

	/**
	 * Maps the key code and passes it to keyRepeated unless it maps to the
	 * ignored value
	 */
	protected void handleKeyRepeated(int key) {
		key = GameScreen.mapKeyCode(key);
		if (key != 0x2460) {
			keyRepeated(key);
		}
	}

	protected boolean handlePress(int x, int y) {
		return false;
	}

	/**
	 * Records the press position and time, then passes the event to
	 * handlePress and pointerPressedHandler
	 */
	protected void pointerPressed(int x, int y) {
		current = this;
		state = 0;
		pressTime = System.currentTimeMillis();
		pointerX = x;
		pointerY = y;
		// The result of handlePress is ignored; only pointerPressedHandler decides pressed, which
		// the release reads.
		handlePress(x, y);
		pressed = pointerPressedHandler(x, y);
	}

	public boolean pointerPressedHandler(int x, int y) {
		return false;
	}

	public void pointerReleasedHandler(int x, int y) {
	}

	protected boolean handlePointerReleased(int x, int y) {
		return false;
	}

	/**
	 * Handles a pointer release, passing it to pointerReleasedHandler or
	 * handlePointerReleased
	 */
	protected void handlePointerReleaseEvent(int x, int y) {
		state = 2;
		boolean wasDragging = dragging;
		dragging = false;
		if (current == this) {
			current = null;
			// a drag that followed a handled press is finished by the release handler
			if (wasDragging && pressed) {
				// This early return also skips the release skip flag, the activeSlot reset and the
				// moved reset below.
				if(Utils.activeDisplay.nextScreen instanceof DownloadManagerPanel || this instanceof ListEditScreen) {
					pointerReleasedHandler(x, y);
					return;
				}
			}
		}
		// skip this release once if the display asked for it
		if (Display2.skipNextEvent) {
			Display2.skipNextEvent = false;
		} else {
			handlePointerReleased(x, y);
		}
		Display2.pendingRepaint = -1;
		moved = false;
	}

	protected boolean handlePointerDragged(int x, int y) {
		return false;
	}

	/**
	 * Handles a pointer drag beyond the tolerance, passing it to
	 * handlePointerDragged
	 */
	protected void pointerDragged(int x, int y) {
		// ignore small drags
		if (x - pointerX < toleranceX && x - pointerX > -toleranceX
				&& y - pointerY < toleranceY && y - pointerY > -toleranceY) {
			return;
		}
		moved = true;
		state = 1;
		// A drag while the flag is set clears it and refreshes the game screen, even on a screen
		// other than current.
		if (dragging) {
			dragging = false;
			requestRepaint();
		}
		// Screens that did not get the press still set moved and state.
		if (this != current) {
			return;
		}
		if (!Utils.suppressDrag)
			handlePointerDragged(x, y);
	}

	public static void requestRepaint() {
		GameScreen instance = GameScreen.getInstance();
		if (instance != null) {
			instance.refresh();
		}
	}

	public static void flushRepaints() {
		GameScreen.getInstance().serviceRepaints();
	}

	/**
	 * Called when the screen is shown: installs its commands, listener and
	 * title on the game screen
	 */
	protected final void enterScreen() {
		if (commands != null) {
			Object[] commandArray = commands.items;
			GameScreen gameScreen = GameScreen.getInstance();
			// Full-screen mode is turned off and the listener installed only when this screen has
			// commands.
			gameScreen.setFullScreenMode(false);
			Command2 command;
			// The list is packed with nulls after the last command, so the loop stops at the first
			// null.
			for (int i = 0; i < commandArray.length; i++) {
				command = (Command2) commandArray[i];
				if (command == null) {
					break;
				}
				gameScreen.addCommand(command);
			}
			gameScreen.setCommandHandler(listener);
		}
		if (title != null) {
			GameScreen.getInstance().setTitle(title);
		}
		shown = true;
		onEnter();
	}

	/**
	 * Called when the screen is left: removes its commands from the game
	 * screen unless the current screen also uses them
	 */
	protected final void exitScreen() {
		if (commands != null) {
			Object[] commandArray = commands.items;
			GameScreen gameScreen = GameScreen.getInstance();
			BaseCanvas incoming = GameScreen.currentScreen;
			Command2 command;
			for (int i = 0; i < commandArray.length; i++) {
				command = (Command2) commandArray[i];
				if (command == null) {
					break;
				}
				// Commands also held by GameScreen.currentScreen stay on the game screen.
				if (incoming != null && (incoming.commands != null)
						&& incoming.commands.contains(command)) {
					continue;
				}
				gameScreen.removeCommand(command);
			}
		}
		shown = false;
		onExit();
	}

	protected final void leaveScreen() {
		exitScreen();
	}

	protected void onEnter() {
	}

	protected void onExit() {
	}

	protected abstract void paint(Graphics g);

	public void sizeChanged(int w, int h) {
	}

	/**
	 * Returns whether this screen is shown
	 */
	public boolean isShown() {
		return shown;
	}

	/**
	 * Returns screen width for implementing Viewable
	 */
	public int getWidth() {
		return GameScreen.getScreenWidth();
	}

	/**
	 * Returns screen height for implementing Viewable
	 */
	public int getHeight() {
		// Screens with commands report the stored screenHeight instead of asking the game screen.
		if (commands != null) {
			return GameScreen.screenHeight;
		}
		return GameScreen.getScreenHeight();
	}

	/**
	 * Sets the handler for the canvas softkeys
	 */
	public void setListener(ActionListener2 l) {
		listener = l;
	}

	/**
	 * Returns the current ActionListener for this BaseCanvas
	 */
	public ActionListener2 getListener() {
		return listener;
	}

	/**
	 * Adds a command, showing it at once if the screen is shown and the
	 * command was not added before
	 */
	public void addCommand(Command2 command) {
		if (commands == null) {
			commands = new ItemList2((byte) 0);
		}
		// The list may hold duplicates, but the game screen gets each command only once.
		boolean notContained = !commands.contains(command);
		commands.add(command);
		if (notContained && shown) {
			GameScreen.getInstance().addCommand(command);
		}
	}

	/**
	 * Removes one occurrence of the command from this screen's list, and from
	 * the game screen if the screen is shown and the list no longer holds it
	 */
	public void removeCommand(Command2 command) {
		if (commands == null) {
			return;
		}
		// A null command throws only when the list exists; without a list the call just returns.
		if (command == null) {
			throw new RuntimeException();
		}
		int index = -1;
		for (int i = 0; i < commands.size; i++) {
			if (commands.items[i] == command) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			// Shifting keeps the list packed with a null after count, which the loops in
			// enterScreen and exitScreen rely on.
			for (int i = index + 1; i < commands.size; i++) {
				commands.items[i - 1] = commands.items[i];
			}
			commands.size--;
			commands.items[commands.size] = null;
		}
		// With duplicates, the game screen keeps the command until its last copy is removed.
		if (shown && !commands.contains(command)) {
			GameScreen.getInstance().removeCommand(command);
		}
	}

	/**
	 * Sets the title, updating the game screen if this screen is shown
	 */
	public void setTitle2(String s) {
		title = s;
		if (shown) {
			GameScreen.getInstance().setTitle(title);
		}
	}

	/**
	 * Returns the title
	 */
	public String getTitle() {
		return title;
	}
}
