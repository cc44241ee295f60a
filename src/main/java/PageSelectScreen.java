/*
 * Dialog that lists either the open tabs (mode 1) or the cached entries of one BrowserPage2 (mode
 * 2), built by buildItems from Utils.tabs or Cache. In mode 2 buildItems reads source, so
 * setSource must come before initCommands. Choosing an item switches to that tab or restores that
 * cache entry, then hands display back through FormNavigator.setCurrent, using handler in mode 2
 * and for back. In mode 1, the close command or key -8 removes the selected tab and rebuilds the
 * list in place. Each command that leaves the dialog ends with cleanup, which removes the commands
 * and drops source.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PageSelectScreen extends Dialog implements ActionListener2 {
    private static Image startIcon = null;
    private Command2 backButton;
    private Command2 closeButton;
    private Navigator handler;
    private int mode = 0;
    private Command2 selectButton;
    private Component source;

    public final void setHandler(Navigator navigator) {
        this.handler = navigator;
    }

    public final void setSource(Component component) {
        this.source = component;
    }

    /**
     * mode picks the list content: 1 for tabs, 2 for cache entries. Any other value leaves the
     * list empty, and only the back command is added here.
     */
    public PageSelectScreen(String title, int mode, Attributes attributes) {
        super(title, 3, attributes);
        this.mode = mode;
    }

    public final void initCommands() {
        super.initCommands();
        this.backButton = new Command2("返回", 2, 8);
        addCommand(this.backButton);
        int i = this.mode;
        if (i == 1) {
            this.closeButton = new Command2("关闭", 4, 8);
            addCommand(this.closeButton);
        } else if (i == 2) {
            this.selectButton = new Command2("选择", 4, 8);
            addCommand(this.selectButton);
        }
        // buildItems runs after the commands exist; deleteCurrent reruns it to refresh the rows
        // after a tab is removed.
        setActionListener((ActionListener2) this);
        buildItems();
        list.wrap = true;
    }

    private void buildItems() {
        // Clearing first lets repeated calls, as from deleteCurrent, refill the list without
        // duplicating rows.
        clear();
        // the icon carries over to entries that have none of their own
        Image image = null;
        if (this.mode == 1) {
            for (int i = 0; i < Utils.tabs.pages.size; i++) {
                MainMenu mainMenu = (MainMenu) Utils.tabs.getPage(i);
                String title;
                if (mainMenu instanceof NavigationPage) {
                    title = "起始页";
                    // The start-page icon is loaded on first use and kept in the static field for
                    // every later dialog.
                    if (startIcon == null) {
                        startIcon = Utils.loadImage("bn");
                    }
                    image = startIcon;
                } else {
                    title = Utils.tabs.getPageEntry(i).title;
                    Document document;
                    // Only a BrowserPage with a current document supplies a new icon from
                    // ImageCache, and its location stands in for a missing title.
                    if (mainMenu instanceof BrowserPage && (document = ((BrowserPage) mainMenu).getCurrentPage()) != null) {
                        image = ImageCache.getImage(document.location);
                        if (title == null || title.length() == 0) {
                            title = document.location;
                        }
                    }
                }
                append(title, image, Utils.itemStyles[194]);
            }
            // Preselects the tab now shown, so that confirming without moving changes nothing.
            setSelectedIndex(Utils.tabs.getCurrentIndex(), true);
        } else if (this.mode == 2) {
            Cache.getInstance();
            // source is cast to BrowserPage2 without a check; rows follow the order of the
            // returned entries, and that order is the index later passed to restore.
            Vector entries = Cache.getEntries((BrowserPage2) this.source);
            for (int i = 0; i < entries.size(); i++) {
                NamedData namedData = (NamedData) entries.elementAt(i);
                String text = namedData.value;
                // An entry with no value is shown by its name. Otherwise the value is labelled
                // with a page number taken from the name.
                if (text == null || text.length() == 0) {
                    text = namedData.name;
                } else {
                    text = withPageIndex(text, namedData.name);
                }
                append(text, ImageCache.getImage(namedData.name), Utils.itemStyles[194]);
            }
        }
        layoutItems();
    }

    public final void cleanup() {
        if (this.backButton != null) {
            removeCommand(this.backButton);
        }
        if (this.selectButton != null) {
            removeCommand(this.selectButton);
        }
        if (this.closeButton != null) {
            removeCommand(this.closeButton);
        }
        this.source = null;
        super.cleanup();
    }

    /**
     * The row index is used as the tab index, which holds because mode 1 appends one row per tab,
     * in tab order.
     */
    private void deleteCurrent() {
        int selectedIndex = getSelectedIndex();
        Utils.tabs.removePage(selectedIndex);
        buildItems();
    }

    public final void onAction(Command2 command2, Viewable viewable) {
        if (command2 == this.closeButton) {
            if (this.mode == 1) {
                deleteCurrent();
                redraw();
            }
        } else if (command2 == this.selectButton || command2 == this.okCommand) {
            // Reached for the select command or the Dialog's okCommand; in mode 1 it switches to
            // the chosen tab, showing it only if it differs from the current one.
            if (this.mode == 1) {
                int selectedIndex = getSelectedIndex();
                FormNavigator.setCurrent(Utils.tabs);
                if (Utils.tabs.getCurrentIndex() != selectedIndex) {
                    Utils.tabs.showPage(selectedIndex);
                }
                cleanup();
            } else if (this.mode == 2) {
                MainMenu mainMenu = null;
                int i = 0;
                // The screen's state is read before clearConnection runs, and it decides the tab
                // handling further down.
                if (this.source != null && this.source instanceof BrowserPage2) {
                    BrowserPage2 browserPage2 = (BrowserPage2) this.source;
                    mainMenu = (MainMenu) browserPage2.getScreen();
                    i = ((BrowserPage) browserPage2.getScreen()).state;
                    int selectedIndex = getSelectedIndex();
                    if (selectedIndex != -1) {
                        browserPage2.clearConnection();
                        FormNavigator.setCurrent(this.handler);
                        Utils.tabs.refresh();
                        // A successful restore of the selected entry ends the action here. If
                        // nothing is selected or restore fails, control falls through to the
                        // generic handling below.
                        if (Cache.getInstance().restore(selectedIndex, browserPage2)) {
                            cleanup();
                            return;
                        }
                    }
                }
                FormNavigator.setCurrent(this.handler);
                // Taken when a non-GoMenuScreen has state -1, a GoMenuScreen has state -2, or the
                // state is 0. Without a BrowserPage2 source, i stays 0, so this branch runs. With
                // more than one tab open, state 0 closes the current tab, and other states restore
                // the active index cleared above.
                if (!(mainMenu instanceof GoMenuScreen) && i == -1 || mainMenu instanceof GoMenuScreen && i == -2 || i == 0) {
                    int tabIndex = Utils.tabs.getCurrentIndex();
                    Utils.tabs.getTabBar().setActiveIndex(-1);
                    Utils.tabs.refresh();
                    if (Utils.tabs.pages.size > 1) {
                        if (i == 0) {
                            Utils.tabs.closePage(tabIndex);
                        } else {
                            Utils.tabs.getTabBar().setActiveIndex(tabIndex);
                        }
                    } else if (i == 0 && (Utils.getCurrentScreen() instanceof GoMenuScreen)) {
                        // With a single tab left, state 0 only stops the refresh timer, and only
                        // when the current screen is a GoMenuScreen.
                        GoMenuScreen.stopRefreshTimer();
                    }
                }
                cleanup();
            }
        } else if (command2 == this.backButton) {
            FormNavigator.setCurrent(this.handler);
            cleanup();
        }
    }

    /**
     * Appends a 1-based page label from the digits after the seven-character marker ###bid=. Value
     * Title with name x###bid=2 becomes Title 分页3. Without the marker, or when the rest of the
     * name is not an integer, value comes back unchanged.
     */
    private static String withPageIndex(String value, String name) {
        int indexOf = name.indexOf("###bid=");
        if (indexOf < 0) {
            return value;
        }
        String substring = name.substring(indexOf + 7);
        try {
            value = value + " 分页" + (Integer.parseInt(substring) + 1);
        } catch (Exception unused) {
        }
        return value;
    }

    protected final boolean onKeyDown(int keyCode, int keyType) {
        // Key code -8 deletes the selected tab only in mode 1. Every other key, and -8 in mode 2,
        // goes to the Dialog's handling.
        if (keyCode != -8 || this.mode != 1) {
            return super.onKeyDown(keyCode, keyType);
        }
        deleteCurrent();
        redraw();
        return true;
    }
}
