import java.util.Hashtable;

/**
 * The soft-key bar at the bottom of a screen and its pop-up command menu.
 * <p>
 * The screen's commands are kept in commandTable in the order they came. The right soft key
 * (cancelKey) shows the back command (types BACK, CANCEL and EXIT; the lowest priority value
 * wins). The left soft key (selectKey) shows the only other command, or the menu title when there
 * are more, which opens the pop-up list menuView of the other commands sorted by priority (a
 * command nested under another with addSubCommand opens as a submenu of its entry). The context
 * command of the focused item (setContextCommand) is shown in the middle (activeLabel) and fired
 * by the fire key.
 * <p>
 * Keys arm on press and act on release. While the menu is open (isActive) it takes every key:
 * up and down move in it, the fire key and the left soft key run the highlighted entry, digits 1
 * to 9 run entries 1 to 9, and the right soft key closes it. Commands are fired through the
 * screen (Display2.dispatchToHandler), which closes the menu first.
 */
public class SoftKeyMenu extends Component {
    /** Set while the pointer is dragged on a soft-key bar. */
    public static boolean pointerDragging;

    /** The commands of the bar and their styles. */
    public CommandTable commandTable = new CommandTable();
    /** Title shown on the left soft key when it opens the menu. */
    public TextBlock label;
    /** The left and right soft keys. */
    public SubMenuItem selectKey;
    public SubMenuItem cancelKey;
    /** The entry whose children are the menu (its style's key 2 styles a panel's content). */
    public SubMenuItem subMenuItem;
    /** The middle label: the context command of the focused item. */
    public SubMenuItem activeLabel;
    public Command2 lastCommand;
    /** The pop-up menu of commands. */
    public ItemList menuView;
    /** True while the menu is open. */
    public boolean isActive;
    /** True when the left soft key is the one held down. */
    public boolean selectedKey;
    /** Every key goes to the bar (while the menu is open). */
    public boolean handlesAll;
    /** Height of the key band of the last layout. */
    public int menuWidth;
    /** Where the key band starts, relative to the bar (points above it are in the menu). */
    public int clipTop;
    /** Input enabled; a disabled bar takes no keys. */
    private boolean enabled = true;
    private Display2 screen;
    private Command2 backCommand;
    private Command2 singleCommand;
    private Command2 menuCommand;
    /** The entries of the commands, kept so entries nested under them stay. */
    private Hashtable entries = new Hashtable();
    /** 1 left, 2 right, 3 middle: the key armed by the last press. */
    private int armedKey;
    private boolean pointerInMenu;

    public SoftKeyMenu(Display2 screen, Attributes style) {
        super(null, 0, 0, style);
        this.screen = screen;
        this.owner = screen;
        this.label = new TextBlock(null, "\u9009\u9879", style);
        this.menuCommand = new Command2("\u9009\u9879", 1, 0);
        this.subMenuItem = SubMenuItem.create(this.menuCommand, this, style, false);
        this.menuView = new ItemList(true, menuStyle());
        this.menuView.wrap = true;
        this.menuView.parent = this;
        this.rebuild();
    }

    /**
     * A bar for the commands given, with the style given (a copy of another bar).
     */
    public SoftKeyMenu(Command2[] commands, Attributes style) {
        this((Display2) null, style);
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] != null) {
                    this.commandTable.add(commands[i], Utils.styleTable[75]);
                }
            }
        }
        this.rebuild();
    }

    private static Attributes menuStyle() {
        return Utils.styleTable[68];
    }

    /**
     * The screen of the bar; a copy made without one (BrowserPage.saveScreen) serves the current
     * screen (the active page of the main frame).
     */
    public final Display2 getScreen() {
        if (this.screen != null) {
            return this.screen;
        }
        Display2 s = super.getScreen();
        if (s != null) {
            return s;
        }
        Viewable current = GameScreen.getCurrent();
        if (current instanceof Utils && ((Utils) current).activePage != null) {
            return ((Utils) current).activePage;
        }
        return current instanceof Display2 ? (Display2) current : null;
    }

    public final Attributes getStyle() {
        return this.defaultAttributes;
    }

    // ------------------------------------------------------------------ commands

    public final void addCommand(Command2 command) {
        this.addStyledCommand(command, Utils.styleTable[75]);
    }

    public final void addStyledCommand(Command2 command, Attributes style) {
        if (command == null || this.commandTable.contains(command)) {
            return;
        }
        this.commandTable.add(command, style);
        this.rebuild();
    }

    public final void removeCommand(Command2 command) {
        if (command == null) {
            return;
        }
        if (this.commandTable.remove(command)) {
            this.entries.remove(command);
            if (command == this.lastCommand) {
                this.setContextCommand(null);
            }
            this.rebuild();
            return;
        }
        // A nested command leaves the entry it hangs under.
        Component[] items = this.menuView.getChildren();
        for (int i = 0; i < items.length; i++) {
            if (((SubMenuItem) items[i]).removeEntry(command)) {
                this.invalidate(false);
                return;
            }
        }
    }

    /**
     * Puts newCommand where oldCommand was, keeping its style.
     */
    public final void replaceCommand(Command2 oldCommand, Command2 newCommand) {
        this.replaceStyledCommand(oldCommand, newCommand, null);
    }

    public final void replaceStyledCommand(Command2 oldCommand, Command2 newCommand, Attributes style) {
        if (newCommand == null) {
            this.removeCommand(oldCommand);
            return;
        }
        if (!this.commandTable.replace(oldCommand, newCommand, style)) {
            this.addStyledCommand(newCommand, style != null ? style : Utils.styleTable[75]);
            return;
        }
        this.entries.remove(oldCommand);
        this.rebuild();
    }

    /**
     * Removes every command, the context command and closes the menu.
     */
    public final void clearAll() {
        this.setActive(false);
        this.commandTable.clear();
        this.entries.clear();
        this.lastCommand = null;
        this.activeLabel = null;
        this.rebuild();
    }

    public final int commandCount() {
        return this.commandTable.commands.size;
    }

    public final boolean containsCommand(Command2 command) {
        return this.commandTable.contains(command);
    }

    /**
     * The commands, followed by nulls up to the length of the table's array.
     */
    public final Object[] getCommandKeys() {
        return this.commandTable.commands.items;
    }

    public final Command2[] getCommands() {
        Command2[] result = new Command2[this.commandTable.commands.size];
        System.arraycopy(this.commandTable.commands.items, 0, result, 0, result.length);
        return result;
    }

    /**
     * The entry of a command, also one nested in the menu, or null.
     */
    public final SubMenuItem getItemFor(Command2 command) {
        if (command == null) {
            return null;
        }
        SubMenuItem entry = (SubMenuItem) this.entries.get(command);
        if (entry != null) {
            return entry;
        }
        if (this.activeLabel != null && this.activeLabel.entry == command) {
            return this.activeLabel;
        }
        return findEntry(this.menuView, command);
    }

    private static SubMenuItem findEntry(ItemList list, Command2 command) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            Component c = list.itemAt(i);
            if (c instanceof SubMenuItem) {
                SubMenuItem item = (SubMenuItem) c;
                if (item.entry == command) {
                    return item;
                }
                SubMenuItem inner = findEntry(item.children, command);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    public final ItemList getMenuList() {
        return this.menuView;
    }

    /**
     * Nests child under the menu entry of parent on screen (a submenu).
     */
    public static void addSubCommand(Command2 child, Command2 parent, Display2 screen) {
        if (child == null || parent == null || screen == null) {
            return;
        }
        SubMenuItem p = screen.findCommandEntry(parent);
        if (p != null && findEntry(p.children, child) == null) {
            p.attachChild(SubMenuItem.create(child, p, Utils.styleTable[75], false));
        }
    }

    /**
     * The command shown in the middle and fired by the fire key; null removes it.
     */
    public final void setContextCommand(Command2 command) {
        this.lastCommand = command;
        if (command == null) {
            this.activeLabel = null;
        } else if (this.activeLabel == null || this.activeLabel.entry != command) {
            this.activeLabel = SubMenuItem.create(command, this, Utils.styleTable[75], false);
        }
        this.invalidate(false);
    }

    /**
     * The highlighted command of the open menu, else the context command.
     */
    public final Command2 currentCommand() {
        if (this.isActive && this.menuView.selectedItem instanceof SubMenuItem) {
            return ((SubMenuItem) this.menuView.selectedItem).entry;
        }
        return this.lastCommand;
    }

    /**
     * Sets the left soft key title used when it opens the menu.
     */
    public final void setTitle(String title) {
        this.label.setText(title);
        this.rebuild();
    }

    public final boolean isOpen() {
        return this.isActive;
    }

    public final void setOpen(boolean open) {
        this.setActive(open);
    }

    public final boolean keyPressed(int keyCode, int keyType) {
        return this.handleKeyPress(keyCode, keyType);
    }

    public final boolean keyReleased(int keyCode, int keyType) {
        return this.handleKeyRelease(keyCode, keyType);
    }

    public final boolean pointerPressed(int x, int y) {
        return this.handlePointerPressed(x, y);
    }

    public final boolean pointerReleased(int x, int y) {
        return this.handlePointerReleased(x, y);
    }

    public final boolean contains(int x, int y) {
        return this.containsPoint(x, y);
    }

    public final void setLabel(String title) {
        this.setTitle(title);
    }

    public final boolean isVisible() {
        return !this.hidden;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            this.setActive(false);
        }
    }

    /**
     * Gives the focus to an entry of the open menu (a component found nowhere else on the
     * screen).
     */
    public final void focusComponent(Component item) {
        int index = this.menuView.indexOf(item);
        if (index >= 0) {
            this.setActive(true);
            this.menuView.setSelectedIndex(index);
        }
    }

    /**
     * Sorts the commands onto the keys and the menu: the back command to the right key, a single
     * other command to the left key, more than one into the menu. Loading threads change commands
     * too, so this and setActive take turns: the menu is never laid out while its entries change.
     */
    private synchronized void rebuild() {
        ItemList2 commands = this.commandTable.commands;
        Command2 back = null;
        int others = 0;
        Command2 other = null;
        for (int i = 0; i < commands.size; i++) {
            Command2 c = (Command2) commands.items[i];
            int type = c.getCommandType();
            if ((type == 2 || type == 3 || type == 7) && (back == null || c.getPriority() < back.getPriority())) {
                back = c;
            }
        }
        for (int i = 0; i < commands.size; i++) {
            Command2 c = (Command2) commands.items[i];
            if (c != back) {
                others++;
                other = c;
            }
        }
        this.backCommand = back;
        this.singleCommand = others == 1 ? other : null;

        // The menu: every command but the back one, by ascending priority (stable).
        // An open menu keeps the place of its highlight (a command taken off and put back, as the
        // URL page does after each key, stays highlighted).
        int selected = this.menuView.selectedIndex;
        this.menuView.removeAll();
        if (others > 1) {
            Command2[] sorted = new Command2[others];
            int n = 0;
            for (int i = 0; i < commands.size; i++) {
                Command2 c = (Command2) commands.items[i];
                if (c == back) {
                    continue;
                }
                int k = n;
                while (k > 0 && sorted[k - 1].getPriority() > c.getPriority()) {
                    sorted[k] = sorted[k - 1];
                    k--;
                }
                sorted[k] = c;
                n++;
            }
            for (int i = 0; i < n; i++) {
                this.menuView.add(this.entryFor(sorted[i]));
            }
            if (selected >= 0 && this.isActive) {
                this.menuView.setSelectedIndex(Math.min(selected, n - 1));
            }
        } else if (this.isActive) {
            this.setActive(false);
        }

        Attributes keyStyle = Utils.styleTable[75];
        if (this.singleCommand != null) {
            this.selectKey = this.entryFor(this.singleCommand);
        } else if (others > 1) {
            this.menuCommand.label = this.label.getText();
            this.selectKey = SubMenuItem.create(this.menuCommand, this, keyStyle, false);
        } else {
            this.selectKey = null;
        }
        this.cancelKey = back != null ? this.entryFor(back) : null;
        this.invalidate(false);
    }

    private SubMenuItem entryFor(Command2 command) {
        SubMenuItem entry = (SubMenuItem) this.entries.get(command);
        if (entry == null) {
            Attributes style = this.commandTable.styleOf(command);
            entry = SubMenuItem.create(command, this.menuView, style != null ? style : Utils.styleTable[75], false);
            entry.parent = this.menuView;
            this.entries.put(command, entry);
        }
        return entry;
    }

    // ------------------------------------------------------------------ the menu

    public final void open() {
        this.setActive(true);
    }

    public final void close() {
        this.setActive(false);
    }

    public final boolean isExpanded() {
        return this.isActive;
    }

    public final void setExpanded(boolean expanded) {
        this.setActive(expanded);
    }

    /**
     * Opens (with a command list to show) or closes the menu.
     */
    public final synchronized void setActive(boolean active) {
        if (active && (this.menuView.size() == 0 || !this.enabled)) {
            active = false;
        }
        if (active == this.isActive) {
            return;
        }
        this.isActive = active;
        this.handlesAll = active;
        this.armedKey = 0;
        if (active) {
            this.layoutMenu(this.width > 0 ? this.width : Display2.getFrameWidth(), Display2.getDefaultHeight());
            this.menuView.resetAll();
            this.menuView.onSelect(null, 6);
            this.menuView.show();
        } else {
            this.menuView.hideChildren();
            this.menuView.detach(null);
            this.menuView.setSelectedIndex(-1);
            this.menuView.hide();
            // what the menu covered (bars and list) is painted again
            Display2.pendingRepaint = -1;
        }
        this.invalidate(false);
        Display2 s = this.getScreen();
        if (s != null) {
            s.scheduleRepaint();
        }
    }

    private void fire(Command2 command) {
        if (command == null || !command.enabled) {
            return;
        }
        Display2 s = this.getScreen();
        this.setActive(false);
        if (s != null) {
            s.dispatchToHandler(command);
        }
    }

    /**
     * Runs the highlighted entry of the open menu: a submenu entry opens, a command fires.
     */
    private boolean runSelected() {
        Component item = this.menuView.selectedItem;
        if (!(item instanceof SubMenuItem)) {
            return false;
        }
        SubMenuItem entry = (SubMenuItem) item;
        if (entry.nested) {
            return entry.handleKeyRelease(-5, 8);
        }
        this.fire(entry.entry);
        return true;
    }

    // ------------------------------------------------------------------ layout and painting

    /**
     * Lays the bar out for the screen size given and returns its height (0 while hidden).
     */
    public final int computeHeight(int width, int height) {
        if (this.hidden) {
            this.height = 0;
            return 0;
        }
        return this.measure(width, width, height);
    }

    /**
     * Reads a new style for the bar and its keys.
     */
    public void applyTheme(Attributes style) {
        if (style == null) {
            return;
        }
        this.readAttributes(style);
        Object keyStyle = style.getObject(2);
        if (keyStyle instanceof Attributes) {
            this.label.readAttributes((Attributes) keyStyle);
        }
    }

    protected void layout(int minW, int maxW, int maxH) {
        int band = 0;
        int half = maxW / 2;
        int third = maxW / 3;
        if (this.selectKey != null) {
            int room = this.activeLabel != null ? third : half;
            band = Math.max(band, this.selectKey.measure(room, room, maxH));
            this.selectKey.x = 0;
        }
        if (this.cancelKey != null) {
            int room = this.activeLabel != null ? third : half;
            band = Math.max(band, this.cancelKey.measure(room, room, maxH));
            this.cancelKey.x = maxW - this.cancelKey.width;
        }
        if (this.activeLabel != null) {
            band = Math.max(band, this.activeLabel.measure(third, third, maxH));
            this.activeLabel.x = (maxW - this.activeLabel.width) / 2;
        }
        if (band == 0) {
            band = this.label.measure(half, half, maxH);
        }
        // Each key sits in the band by its own vertical alignment.
        SubMenuItem[] keys = {this.selectKey, this.cancelKey, this.activeLabel};
        for (int i = 0; i < keys.length; i++) {
            SubMenuItem key = keys[i];
            if (key == null) {
                continue;
            }
            if (key.isCentered()) {
                key.y = (band - key.height) / 2;
            } else if (key.isEnd()) {
                key.y = band - key.height;
            } else {
                key.y = 0;
            }
        }
        this.menuWidth = band;
        this.clipTop = 0;
        this.layoutMenu(maxW, maxH);
        this.contentWidth = maxW;
        this.contentHeight = band;
    }

    /**
     * The menu opens above the bar, at most two thirds of the screen wide and as high as the
     * screen above the bar.
     */
    private void layoutMenu(int width, int height) {
        int menuW = (width << 1) / 3;
        int above = this.y > 0 ? this.y : height;
        this.menuView.measure(menuW, menuW, above);
        int shown = Math.min(this.menuView.height, above);
        this.menuView.setViewportHeight(shown);
        this.menuView.x = 0;
        this.menuView.y = -shown;
    }

    protected void paintContent(int x, int y, int left, int right, Graphics2 g) {
        if (this.isActive) {
            // The open menu's own keys: select on the left, close on the right.
            this.paintKeyText(this.selectKey != null && this.singleCommand == null ? "\u9009\u62e9" : null, x, y, true, g);
            this.paintKeyText("\u53d6\u6d88", x + this.contentWidth, y, false, g);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setClip(0, 0, Display2.getFrameWidth(), Display2.getDefaultHeight());
            this.menuView.paint(x + this.menuView.x, y + this.menuView.y, x, x + this.menuView.width, g);
            g.setClip(clipX, clipY, clipW, clipH);
            return;
        }
        if (this.selectKey != null) {
            this.selectKey.paint(x + this.selectKey.x, y + this.selectKey.y, x, x + this.selectKey.width, g);
        }
        if (this.cancelKey != null) {
            int kx = x + this.cancelKey.x;
            this.cancelKey.paint(kx, y + this.cancelKey.y, kx, kx + this.cancelKey.width, g);
        }
        if (this.activeLabel != null) {
            int kx = x + this.activeLabel.x;
            this.activeLabel.paint(kx, y + this.activeLabel.y, kx, kx + this.activeLabel.width, g);
        }
    }

    private void paintKeyText(String text, int x, int y, boolean leftSide, Graphics2 g) {
        if (text == null) {
            return;
        }
        javax.microedition.lcdui.Font font = this.label.getFont();
        g.setFont(font);
        g.setColor(this.label.textColor);
        int tx = leftSide ? x + 2 : x - 2 - font.stringWidth(text);
        int ty = y + (this.menuWidth - font.getHeight()) / 2;
        g.drawString(text, tx, ty, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    public void tick(long time, BoundsAccumulator dirty) {
        super.tick(time, dirty);
        if (this.isActive) {
            this.menuView.tick(time, dirty);
            // the open menu stands over the page's list: a frame that repaints the list must
            // repaint the bar and its menu after it (bit 0x40)
            Display2.pendingRepaint |= 0x40;
        }
        if (this.activeLabel != null) {
            this.activeLabel.tick(time, dirty);
        }
    }

    public void resize(int w, int h) {
        super.resize(w, h);
        this.menuView.resize(w, h);
    }

    public void handleEvent(String type, Object source) {
        super.handleEvent(type, source);
        if (this.activeLabel != null) {
            this.activeLabel.handleEvent(type, source);
        }
    }

    public void hide() {
        this.setActive(false);
        super.hide();
    }

    public void pause() {
        this.setActive(false);
        super.pause();
    }

    // ------------------------------------------------------------------ keys

    protected boolean handleKeyPress(int keyCode, int keyType) {
        if (!this.enabled || this.hidden) {
            return false;
        }
        boolean left = Display2.isSoftKeyPress(keyCode, keyType);
        boolean right = Display2.isSoftKeyRelease(keyCode, keyType);
        this.selectedKey = left;
        if (this.isActive) {
            if (left) {
                this.armedKey = 1;
            } else if (right) {
                this.armedKey = 2;
            } else if (!this.menuView.handleKeyPress(keyCode, keyType)) {
                this.armedKey = keyType == 8 || (keyCode >= 49 && keyCode <= 57) ? 3 : 0;
            }
            return true;
        }
        if (left && (this.selectKey != null)) {
            this.armedKey = 1;
            return true;
        }
        if (right && this.cancelKey != null) {
            this.armedKey = 2;
            return true;
        }
        if (keyType == 8 && !left && !right && this.lastCommand != null) {
            this.armedKey = 3;
            return true;
        }
        this.armedKey = 0;
        return false;
    }

    protected boolean handleKeyRepeat(int keyCode, int keyType) {
        if (this.isActive) {
            this.menuView.handleKeyRepeat(keyCode, keyType);
            return true;
        }
        return false;
    }

    protected boolean handleKeyRelease(int keyCode, int keyType) {
        if (!this.enabled || this.hidden) {
            return false;
        }
        int armed = this.armedKey;
        this.armedKey = 0;
        boolean left = Display2.isSoftKeyPress(keyCode, keyType);
        boolean right = Display2.isSoftKeyRelease(keyCode, keyType);
        if (this.isActive) {
            if (right) {
                if (armed == 2) {
                    this.setActive(false);
                }
                return true;
            }
            if (left) {
                if (armed == 1) {
                    this.runSelected();
                }
                return true;
            }
            if (keyCode >= 49 && keyCode <= 57 && armed == 3) {
                int index = keyCode - 49;
                if (index < this.menuView.size()) {
                    SubMenuItem entry = (SubMenuItem) this.menuView.itemAt(index);
                    if (entry.kind != 0 && entry.entry.enabled) {
                        this.menuView.setSelectedIndex(index);
                        this.runSelected();
                    }
                }
                return true;
            }
            if (this.menuView.handleKeyRelease(keyCode, keyType)) {
                return true;
            }
            if (keyType == 8 && armed == 3) {
                this.runSelected();
            }
            return true;
        }
        if (left && armed == 1) {
            if (this.singleCommand != null) {
                this.fire(this.singleCommand);
            } else {
                this.setActive(true);
            }
            return true;
        }
        if (right && armed == 2) {
            this.fire(this.backCommand);
            return true;
        }
        if (keyType == 8 && armed == 3 && this.lastCommand != null) {
            this.fire(this.lastCommand);
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ pointer

    /**
     * Whether y (relative to the bar) is on the key band rather than on the menu above it.
     */
    protected boolean isPointerInKeyBar(int y) {
        return y >= this.clipTop;
    }

    public boolean containsPoint(int x, int y) {
        if (this.isActive && this.menuView.containsPoint(x - this.menuView.x, y - this.menuView.y)) {
            return true;
        }
        return x >= 0 && x < this.width && y >= 0 && y < this.height;
    }

    private int keyAt(int x) {
        if (this.selectKey != null && x < Math.max(this.selectKey.width, this.width / 3)) {
            return 1;
        }
        if (this.cancelKey != null && x >= Math.min(this.cancelKey.x, this.width - this.width / 3)) {
            return 2;
        }
        return this.lastCommand != null ? 3 : 0;
    }

    public boolean onPointerPressed(int x, int y) {
        pointerDragging = false;
        this.pointerInMenu = false;
        if (!this.enabled || this.hidden) {
            return false;
        }
        if (this.isActive) {
            int mx = x - this.menuView.x;
            int my = y - this.menuView.y;
            if (this.menuView.containsPoint(mx, my)) {
                this.pointerInMenu = true;
                this.menuView.onPointerPressed(mx, my);
                return true;
            }
            if (!this.isPointerInKeyBar(y) || y >= this.height) {
                this.setActive(false);
                return true;
            }
        }
        if (x < 0 || x >= this.width || y < 0 || y >= this.height || !this.isPointerInKeyBar(y)) {
            return false;
        }
        this.armedKey = this.isActive ? (x < this.width / 2 ? 1 : 2) : this.keyAt(x);
        this.pressed = this.armedKey != 0;
        return this.pressed;
    }

    public boolean onPointerDragged(int x, int y) {
        if (this.pointerInMenu) {
            pointerDragging = true;
            return this.menuView.onPointerDragged(x - this.menuView.x, y - this.menuView.y);
        }
        if (this.pressed) {
            pointerDragging = true;
            if (x < 0 || x >= this.width || y < 0 || y >= this.height) {
                this.pressed = false;
                this.armedKey = 0;
            }
            return true;
        }
        return false;
    }

    public boolean onPointerReleased(int x, int y) {
        if (this.pointerInMenu) {
            this.pointerInMenu = false;
            int mx = x - this.menuView.x;
            int my = y - this.menuView.y;
            Component before = this.menuView.selectedItem;
            this.menuView.onPointerReleased(mx, my);
            // A tap on an entry runs it.
            if (!pointerDragging && before == this.menuView.selectedItem && this.menuView.containsPoint(mx, my)) {
                this.runSelected();
            }
            pointerDragging = false;
            return true;
        }
        pointerDragging = false;
        if (!this.pressed) {
            return false;
        }
        this.pressed = false;
        int armed = this.armedKey;
        this.armedKey = 0;
        if (this.isActive) {
            if (armed == 1) {
                this.runSelected();
            } else {
                this.setActive(false);
            }
            return true;
        }
        if (armed == 1) {
            if (this.singleCommand != null) {
                this.fire(this.singleCommand);
            } else {
                this.setActive(true);
            }
        } else if (armed == 2) {
            this.fire(this.backCommand);
        } else if (armed == 3) {
            this.fire(this.lastCommand);
        }
        return true;
    }

    /**
     * The commands of a bar in the order they came, with the style of each; snapshot and
     * restore copy them to another bar.
     */
    public static final class CommandTable {
        public final ItemList2 commands = new ItemList2();
        private final Hashtable styles = new Hashtable();

        public final void add(Command2 command, Attributes style) {
            this.commands.add(command);
            if (style != null) {
                this.styles.put(command, style);
            }
        }

        public final boolean remove(Command2 command) {
            this.styles.remove(command);
            return this.commands.remove(command);
        }

        public final boolean replace(Command2 oldCommand, Command2 newCommand, Attributes style) {
            int index = this.commands.indexOf(oldCommand);
            if (index < 0) {
                return false;
            }
            Object oldStyle = this.styles.remove(oldCommand);
            this.commands.set(index, newCommand);
            Object newStyle = style != null ? style : oldStyle;
            if (newStyle != null) {
                this.styles.put(newCommand, newStyle);
            }
            return true;
        }

        public final boolean contains(Command2 command) {
            return this.commands.contains(command);
        }

        public final Attributes styleOf(Command2 command) {
            return (Attributes) this.styles.get(command);
        }

        public final void clear() {
            this.commands.clear();
            this.styles.clear();
        }

        /** A copy of the table. */
        public final Object snapshot() {
            CommandTable copy = new CommandTable();
            for (int i = 0; i < this.commands.size; i++) {
                Command2 c = (Command2) this.commands.items[i];
                copy.add(c, this.styleOf(c));
            }
            return copy;
        }

        /** Takes the commands of a snapshot. */
        public final void restore(Object snapshot) {
            this.clear();
            if (snapshot instanceof CommandTable) {
                CommandTable other = (CommandTable) snapshot;
                for (int i = 0; i < other.commands.size; i++) {
                    Command2 c = (Command2) other.commands.items[i];
                    this.add(c, other.styleOf(c));
                }
            }
        }
    }
}
