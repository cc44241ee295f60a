import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// UrlInputField extends TextInputItem

public final class UrlInputField extends TextInputItem {

    // -- Item list management --
    private final ItemList itemList;      // drop-down list of URL suggestions
    private final boolean fixedMode;

    private String[] urls;                          // URL array used for filtering
    private String[] originalUrls;                                // full URL list (for reset)
    private Component[] urlItems;                        // list item components

    // -- Selection / popup state --
    public boolean open;                                // drop-down popup open
    public boolean listShown;                      // show suggestion list
    private int itemCount;                                // current number of list items

    // -- Focus / style tracking --
    private boolean cyclic = true;                       // value of attribute 80
    private Attributes lastStyle;                             // focused style attributes
    private Attributes normalStyle;                           // unfocused style attributes
    private int prefixMatch;                          // URL matching mode: 0=startsWith, otherwise contains

    // -- Text state --
    private String savedText2;                             // text restored when nothing matches
    public boolean listDirty;                          // set once the list has been refreshed

    private int scrollOffset2;                      // pending scroll offset after hide

    // -- Style attributes --
    private Attributes itemStyle;                             // even-index item style
    private Attributes altItemStyle;                                // odd-index item style

    private String displayMode;                                           // mode string, e.g. "choice"

    // -- Decoration --
    private Drawable decoration;                                   // background drawable

    public boolean showTitles;                     // items are search entries carrying a "title" attribute

    private int[] fadeBuffer;                                      // pixel buffer for the fading scrollbar
    private int[] pixelRow;                               // pixels sampled from a small image in the bar colour
    private boolean fadeRunning = true;                           // fade transition running
    private int bgColor;                                    // scrollbar colour
    private long lastTime;                             // fade timer start
    private boolean bgReady;                            // pixel data available for fade
    private boolean fading;                             // fade animation active
    private int fadeLevel;                                 // current fade alpha
    private int startAlpha;                                 // initial fade alpha
    public boolean fadeEnabled;                                // fade animation enabled
    private boolean ignoreRelease;                                 // skip the next handleKeyAction after a pointer press

    private int listHeight;                                 // computed list display height
    private int listTop;                                    // choice mode: the list's top as painted, from the field's top
    private int itemGap;                                 // extra spacing added to each item's font height

    private String currentText;                              // current value text

    private String[] domainSuffixes;                         // suggestions shown when the input ends with "."

    private boolean savedCyclic;                          // cyclic value when the list last closed
    private boolean selectPending;                        // the list selection is cleared on the next refresh

    public static Command2 selectLabel = new Command2("\u9009\u62e9", Command.OK, -1);                      // label for choice mode
    /** The choice-mode item command under the name the forms compare commands with. */
    public static final Command2 choiceCommand = selectLabel;

    // =========================================================================
    //  Constructors
    // =========================================================================

    public final ItemList getItemList() {
        return itemList;
    }

    /**
     * Full constructor with separator character.
     *
     * @param label     display label
     * @param hint      hint text
     * @param maxChars  max character count
     * @param style     style value
     * @param sep       separator string (only first char used)
     * @param attrs     style attributes (may be null)
     */
    public UrlInputField(String label, String hint, int maxChars, int style, String sep, Attributes attrs) {
        super(label, hint, maxChars, style, attrs);
        this.itemCount = 0;
        this.urls = null;
        this.originalUrls = null;
        this.itemStyle = Utils.styleTable[161];
        this.altItemStyle = Utils.styleTable[163];
        this.cyclic = true;
        this.listDirty = false;
        this.fixedMode = true;
        this.showTitles = false;
        this.domainSuffixes = new String[]{"com", "cn", "com.cn", "org", "net", "cc"};
        this.lastTime = 1L;
        this.fading = false;
        this.startAlpha = 150;
        this.fadeEnabled = true;
        this.currentText = "";
        this.listHeight = 0;
        this.itemGap = 3;
        this.fadeRunning = true;
        this.bgReady = false;

        // create internal list owned by this field
        this.itemList = new ItemList(false);
        // The field owns the list, so list events reach this field.
        this.itemList.wrap = true;
        this.itemList.parent = this;

        // Only the first character of sep is used; null or empty keeps the inherited separator.
        if (sep != null && sep.length() > 0) {
            this.separator = sep.charAt(0);
        }
    }


    // =========================================================================
    //  Text management
    // =========================================================================

    /**
     * Lays out the field and sizes the suggestion list.
     */
    protected final void layout(int x, int y, int width) {
        super.layout(x, y, width);
        int itemHeight = this.itemStyle.getFont().getHeight() + this.itemGap;
        // The list takes the screen height left under the text, top pad and soft keys, cut to whole
        // rows. For example 320 - 40 - 8 - 30 = 242 becomes 240, which is 15 rows of 16.
        this.listHeight = ((((Display2) this.owner).getHeight() - this.textHeightLimit()) - this.paddingTop) - ((Display2) this.owner).bottomPadding;
        if (this.displayMode.equals("choice")) {
            // Choice mode uses half the text height limit (the list over the field), or the room
            // under the field where that is more (the list is drawn there when it has no room
            // above). With a limit of 200, 320 - 200 - 8 - 30 = 82 under it and rows of 16 (font
            // 13 + itemGap 3): 200 / 2 = 100, 100 / 16 = 6, so 96.
            this.listHeight = Math.max(this.textHeightLimit() / 2, this.listHeight);
        }
        this.listHeight = this.listHeight / itemHeight * itemHeight;
        this.itemList.setVisibleHeight(this.listHeight);

        Attributes listAttributes = this.itemList.getAttributes();
        if (this.displayMode.equals("choice")) {
            // The used height is capped at the real rows. With rowHeight 20, 3 rows of 16 (48,
            // under a listHeight of 96) and rightPad 2, attribute 336 gets -20 - 48 + 2 = -66.
            int usedHeight = this.listHeight;
            int itemsHeight = itemHeight * this.itemList.size();
            if (usedHeight > itemsHeight) usedHeight = itemsHeight;
            listAttributes.put(336, new AttrValue(-this.height - usedHeight + this.paddingRight, false));
        } else {
            listAttributes.put(336, new AttrValue(0, false));
        }
        this.itemList.readAttributes(listAttributes);
        this.itemList.layoutItems(x, y, width);
    }

    public final void setUrls(String[] urls) {
        this.itemList.clearItems();
        if (urls == null) {
            this.urls = null;
            this.originalUrls = null;
            this.urlItems = new Component[0];
            this.setListShown(false);
            return;
        }
        // urls and originalUrls point to the same array. On null both are cleared along with the
        // item array.
        this.urls = urls;
        this.urlItems = new Component[urls.length];
        for (int i = 0; i < urls.length; i++) {
            String urlString;
            urlString = urls[i];

            // strip scheme prefix
            if (urlString.startsWith("http://")) {
                urlString = urlString.substring(7);
            }

            Component item = (Component) new CheckItem(urlString, null, 3, this.itemStyle);
            this.urlItems[i] = item;
            if (this.displayMode.equals("choice")) {
                item.setCommand(selectLabel, true);
            }
            this.itemList.addItem(item);
        }
        this.updateItemStyles();
        this.originalUrls = urls;
    }

    public final void setPrefixMatch() {
        this.prefixMatch = 1;
    }

    /**
     * Resets the suggestion list; outside fixed mode the first item's text is kept.
     */
    protected final void readStateAttributes(Attributes attrs) {
        super.readStateAttributes(attrs);
        // Outside fixed mode the first suggestion's text is kept before the list is cleared.
        if (!fixedMode && this.itemCount > 0 && this.itemList.size() > 0) {
            Component item = this.itemList.getItem(0);
            if (item instanceof TextBlock) {
                this.setText2(((TextBlock) item).getText());
            } else {
                this.setText2(item.toString());
            }
        }
        this.itemCount = 0;
        Display2.pendingRepaint = -1;
        if (this.owner != null && this.owner.laidOut) {
            this.owner.invalidateLayout();
        }
        this.itemList.clearItems();
        this.setListShown(false);
        this.listDirty = false;
    }

    // =========================================================================
    //  Per-frame update
    // =========================================================================

    /**
     * Per-frame tick. Advances the item list and the scrollbar fade.
     *
     * @param time   current time (ms)
     * @param bounds dirty-rect accumulator for partial repaints
     */
    public final void tick(long time, BoundsAccumulator bounds) {
        super.tick(time, bounds);
        // Nothing animates unless the field has focus and the list is shown, open, non-empty and
        // fade-enabled.
        if (!this.focused || this.itemCount <= 0 || !this.fadeEnabled || !this.listShown || !this.open) {
            return;
        }
        this.itemList.tick(time, bounds);
        if (this.fading) {
            // the fade stops two seconds after the last key press
            if (2000L - time + this.lastTime <= 0L) {
                this.fading = false;
            } else {
                if (!this.fadeRunning) {
                    return;
                }
                // Each tick lowers alpha by 10. From startAlpha 150 it reaches 0 after 15 ticks,
                // and the 16th tick ends the fade. The early return above skips both the step and
                // the flush.
                fadeLevel -= 10;
                if (fadeLevel < 0) {
                    fadeLevel = 0;
                    this.fading = false;
                } else {
                    // Alpha goes into the top byte and the RGB comes from bgColor. At fadeLevel
                    // 100 with bgColor 0xFF333333 this gives 0x64333333.
                    int i = (fadeLevel << 24) & 0xFF000000;
                    int fadeColor = i | (bgColor & 0x00FFFFFF);
                    if (fadeBuffer != null) {
                        int bufferLength = fadeBuffer.length;
                        for (int k = 0; k < bufferLength; k++) {
                            fadeBuffer[k] = fadeColor;
                        }
                    }
                }
            }
            // The screen is flushed on every tick while the fade is active, including the tick
            // that ends it.
            this.getScreen().scheduleRepaint();
        }
    }

    // =========================================================================
    //  Input handling (override)
    // =========================================================================

    /**
     * Move focus: delegates to super, remembers the returned style and the
     * current normal style.
     */
    public final Attributes onSelect(Attributes attrs, int direction) {
        // These are remembered so setOpenAt can switch between the focused and the unfocused
        // style.
        this.lastStyle = super.onSelect(attrs, direction);
        this.normalStyle = this.defaultAttributes;
        return this.lastStyle;
    }

    /**
     * Handle key press. Feeds the drop-down list when it is open, otherwise
     * edits the text and filters the suggestions.
     *
     * @param keyCode   key code
     * @param keyAction key action
     * @return true if handled
     */
    public final boolean handleKeyPress(int keyCode, int keyAction) {
        // restart the scrollbar fade on any key
        if (this.fadeEnabled && this.listShown && this.open) {
            // Any exception while building the fade is swallowed, so the key is still handled
            // below.
            try {
                lastTime = System.currentTimeMillis();
                this.fading = true;
                // The buffer fade is used only for startAlpha in 0..254. Any other value makes
                // paintFade fill a solid 0x333333 bar instead.
                if (startAlpha < 255 && startAlpha >= 0) {
                    fadeLevel = startAlpha;
                    int alpha = (fadeLevel << 24) & 0xFF000000;
                    if (!bgReady) {
                        // The bar colour is read back from a 1x4 image drawn in 0x333333, so
                        // bgColor is the value the device actually stores. This happens once,
                        // guarded by bgReady. Only the first of the four sampled pixels is used.
                        Image image = Image.createImage(1, 4);
                        Graphics g = image.getGraphics();
                        g.setColor(0x333333);
                        g.drawLine(0, 0, 0, 3);
                        pixelRow = new int[4];
                        image.getRGB(pixelRow, 0, 1, 0, 0, 1, 4);
                        bgColor = pixelRow[0];
                        bgReady = true;
                    }
                    int color = alpha | bgColor & 0xFFFFFF;
                    Component item = itemList.getChildren()[0];
                    int totalHeight = itemList.size() * item.height;
                    // Scrollbar length scales with the visible share: listHeight 96 over 192
                    // pixels of rows gives 48. It is 0 when all rows fit. An empty list throws on
                    // the line above, and the catch below drops it.
                    int barHeight = totalHeight <= listHeight ? 0 : (listHeight * listHeight) / totalHeight;
                    // The buffer holds 4 pixels per row, so length / 4 is its row count. It is
                    // only regrown, never shrunk, so it can hold more rows than the current bar.
                    if (fadeBuffer == null || fadeBuffer.length / 4 < barHeight) {
                        fadeBuffer = new int[barHeight << 2];
                    }
                    int n = fadeBuffer.length;
                    for (int k = 0; k < n; k++) {
                        fadeBuffer[k] = color;
                    }
                }
            } catch (Exception exception) {
            }
        }
        // gate input lock
        if (Utils.inputLocked) {
            // While input is locked every key counts as handled and nothing changes.
            return true;
        }

        // in choice mode an open list takes only actions 1, 6 and 8
        if (displayMode.equals("choice") && open) {
            if (keyAction != 1 && keyAction != 6 && keyAction != 8) {
                return true;
            }
        }

        // when list is open, route to list
        Display2 screen = this.getCurrentScreen();
        boolean doubleKey = Display2.isSelectKey(keyCode, keyAction);
        if (this.open && (keyAction == 1 || keyAction == 6 || keyAction == 8)) {
            screen.setActive(true);

            if (this.itemList.handleKeyPress(keyCode, keyAction)) {
                if (this.owner instanceof NavigationPage) {
                    ((NavigationPage) this.owner).updateMenuButtons();
                }
                this.owner.scheduleRepaint();
                return true;
            }

            // in choice mode actions 1 and 6 go no further
            if ((keyAction == 1 || keyAction == 6) && displayMode.equals("choice")) return true;

            if (doubleKey) {
                // take the selected item
                Component selected = this.itemList.selectedItem;
                if (this.displayMode.equals("choice") && selected != null) {
                    // In choice mode currentText follows the chosen item.
                    this.currentText = ((CheckItem) selected).getText();
                }
                if (selected == null && this.itemList.size() > 0) {
                    this.itemList.setSelected(0);
                    selected = this.itemList.getItem(0);
                }
                selected.commitSelection();
                if (this.owner != null && this.owner.laidOut) {
                    this.owner.invalidateLayout();
                }
                if (this.showTitles) {
                    this.setText2((String) ((CheckItem) this.itemList.selectedItem).getAttribute((Object) "title"));
                } else {
                    String text = this.getText2();
                    if (text.endsWith(".") && !text.equals("www.") && !text.equals("wap.") && text.length() > 1) {
                        this.setText(text + ((CheckItem) this.itemList.selectedItem).getText());
                    } else {
                        this.setText2(((CheckItem) this.itemList.selectedItem).getText());
                    }
                }
                String committed = this.getText();
                if (committed != null) {
                    this.setCaretPos(committed.length());
                    this.updateDeleteState(committed);
                }
                this.pendingChar = '|';
                this.itemCount = 0;
                Display2.pendingRepaint = -1;
                if (this.owner != null && this.owner.laidOut) {
                    this.owner.invalidateLayout();
                }
                this.setListShown(false);
                this.setOpenAt(false, 0);
                Display2 screen2 = this.getCurrentScreen();
                if (screen2 instanceof NavigationPage) {
                    Utils.searchMode = ((NavigationPage) screen2).searchMode;
                    screen2.setActive(false);
                }
                this.getCurrentScreen().setActive(false);
            } else {
                this.setOpenAt(false, 0);
            }
            this.refreshScreen();
            this.owner.scheduleRepaint();
            return true;
        } else if (keyAction == 6 && keyCode != 56 && this.itemCount > 0 || keyAction == 6 && keyCode != 56) {
            if (this.listShown) {
                // A pending character is committed before the list takes the keys.
                if (this.pendingChar != noChar) {
                    this.commitPendingChar();
                }
                this.setOpenAt(true, 0);
                this.refreshScreen();
                this.owner.scheduleRepaint();
                return true;
            }
            this.refreshScreen();
            this.owner.scheduleRepaint();
            return false;
        }

        // when list is not open, route to default handler
        if (!doubleKey) {
            boolean handled = super.handleKeyPress(keyCode, keyAction);
            // Each edit refilters the suggestions, except key code 35, or once the list has been
            // refreshed.
            if (!this.listDirty && keyCode != 35) {
                this.refreshItems();
            }
            this.refreshScreen();
            this.owner.scheduleRepaint();
            return handled;
        }

        // open / close list on confirmation key
        if (this.listShown) {
            this.commitSelection();
            this.itemCount = 0;
            Display2.pendingRepaint = -1;
            if (this.owner != null && this.owner.laidOut) {
                this.owner.invalidateLayout();
            }
            this.refreshScreen();
            this.owner.scheduleRepaint();
            return true;
        }
        // With no urls set, the confirm key goes to the plain text field.
        if (this.originalUrls == null) {
            this.refreshScreen();
            this.owner.scheduleRepaint();
            return super.handleKeyPress(keyCode, keyAction);
        }
        // fill the dropdown list for filtering
        this.commitSelection();
        this.itemList.clearItems();
        String inputStr = this.getText2();
        if (inputStr == null) {
            inputStr = "";
        }
        // Empty input, or choice mode, lists every original url, building an item for any empty
        // slot.
        if (inputStr == null || inputStr.length() <= 0 || this.displayMode.equals("choice")) {

            for (int i = 0; i < this.originalUrls.length; i++) {
                Component item = this.urlItems[i];
                if (item == null) {
                    item = new CheckItem(this.originalUrls[i], null, 3, this.itemStyle);
                }
                this.itemList.addItem(item);
            }
            this.updateItemStyles();
        } else {
            String lower = inputStr.toLowerCase();
            // The same test as in refreshItems: text ending in '.' lists domain suffixes instead
            // of urls.
            if (lower.endsWith(".") && !lower.equals("www.") && !lower.equals("wap.") && !this.showTitles && lower.length() > 1) {
                this.itemList.clearItems();
                for (int i = 0; i < this.domainSuffixes.length; i++) {
                    String suffix = this.domainSuffixes[i].trim();
                    CheckItem ci = new CheckItem(suffix, null, 3, this.itemStyle);
                    this.itemList.addItem(ci);
                }
            } else {
                for (int i = 0; i < this.urls.length; i++) {
                    String url = this.urls[i].trim();
                    if (url.startsWith("http://")) {
                        url = url.substring(7);
                    }
                    if (this.matches(lower, url)) {
                        Component item = this.urlItems[i];
                        this.itemList.addItem(item);
                    }
                }
            }
            this.updateItemStyles();
        }
        // Only a change in item count forces a full repaint; all bits of dirtyFlags are set for
        // it.
        if (this.itemCount != this.itemList.size()) {
            Display2.pendingRepaint = -1;
            if (this.owner != null && this.owner.laidOut) {
                this.owner.invalidateLayout();
            }
        }
        this.itemCount = this.itemList.size();
        this.refreshScreen();
        this.owner.scheduleRepaint();
        return true;
    }

    /**
     * Handle key repeat. Routes to list or default handler.
     *
     * @param keyCode   key code
     * @param keyAction key action
     * @return true if handled
     */
    public final boolean handleKeyRelease(int keyCode, int keyAction) {
        if (Utils.inputLocked) {
            return true;
        }
        if (this.displayMode.equals("choice") && this.open) {
            if (keyAction != 1 && keyAction != 6 && keyAction != 8) {
                return true;
            }
        }
        this.getCurrentScreen();
        boolean selectKey = Display2.isSelectKey(keyCode, keyAction);
        if (this.open && (keyAction == 1 || keyAction == 6 || keyAction == 8)) {
            if (selectKey) {
                this.confirmSelection();
                if (this.owner instanceof NavigationPage) {
                    ((NavigationPage) this.owner).updateMenuButtons();
                }
                this.refreshScreen();
                this.owner.scheduleRepaint();
                return true;
            }
            // The list's pending position is moved from list coordinates into this field's
            // coordinates.
            if (this.itemList.handleKeyRelease(keyCode, keyAction) && this.itemList.focusX != -9999) {
                this.focusX = this.itemList.x + this.itemList.focusX;
                this.focusY = this.itemList.y + this.itemList.focusY;
            }
            if (this.owner instanceof NavigationPage) {
                ((NavigationPage) this.owner).updateMenuButtons();
            }
            this.refreshScreen();
            this.owner.scheduleRepaint();
            return true;
        }
        if (selectKey) {
            this.confirmSelection();
            this.setListShown(!this.listShown);
            if (this.owner instanceof NavigationPage) {
                ((NavigationPage) this.owner).updateMenuButtons();
            }
            this.refreshScreen();
            this.owner.scheduleRepaint();
            return true;
        }
        // the release of the key that opened the soft-key menu leaves it open
        if (this.owner instanceof NavigationPage && !this.owner.softKeys.isActive) {
            ((NavigationPage) this.owner).updateMenuButtons();
        }
        this.refreshScreen();
        this.owner.scheduleRepaint();
        return super.handleKeyRelease(keyCode, keyAction);
    }

    /**
     * Pointer event handler; in choice mode it fills the list or forwards the
     * event to the open list.
     *
     * @param x pointer x
     * @param y pointer y
     * @return true if handled
     */
    public final boolean onPointerDragged(int x, int y) {
        if (this.displayMode.equals("choice")) {
            if (this.open) {
                if (this.listShown) {
                    // In choice mode y is shifted by the list's place as last painted.
                    this.itemList.onPointerDragged(x - this.x, y - this.listTop);
                }
            } else {
                // While closed with no list shown, taps outside the text row are not handled.
                // Otherwise the list is refilled with every original url; originalUrls must be
                // set.
                if (!this.listShown && (y < 0 || y > this.height)) {
                    return false;
                }
                this.commitSelection();
                this.itemList.clearItems();
                int count = this.originalUrls.length;
                for (int i2 = 0; i2 < count; i2++) {
                    Component component;
                    component = this.urlItems[i2];
                    if (component == null) {
                        component = new CheckItem(this.originalUrls[i2], null, 3, this.itemStyle);
                    }
                    this.itemList.addItem(component);
                }

                this.updateItemStyles();
                this.itemCount = this.itemList.size();
            }
            this.refreshScreen();
            this.owner.scheduleRepaint();
        }

        boolean flag = this.displayMode.equals("choice") ? true : super.onPointerDragged(x, y);
        // Outside choice mode the point is moved into list coordinates. A tap on a row while the
        // list is closed opens it at that row.
        if (!flag && this.listShown && (flag = this.itemList.onPointerDragged(x - this.x, y - (this.itemList.y + (this.height - 10) + this.y))) && !this.open) {
            this.setOpenAt(true, this.itemList.selectedIndex);
        }
        return flag;
    }

    /**
     * This is the height of the rows drawn in choice mode. With a list height of 96 and rows of
     * 16, at most 6 rows show, so a 10-item list gives 96.
     */
    private int getTextLength() {
        int itemH = this.itemStyle.getFont().getHeight() + this.itemGap;
        int show = this.listHeight / itemH;
        int drawH = this.itemList.size() > show ? show : this.itemList.size();
        return itemH * drawH;
    }

    /**
     * Pointer press handler.
     *
     * @param x pointer x
     * @param y pointer y
     * @return true if handled
     */
    public final boolean onPointerPressed(int x, int y) {
        int listX = x - this.x;
        int listY;
        if (this.displayMode.equals("choice")) {
            if (!this.listShown) {
                return true;
            }
            listY = y - this.listTop;
            this.ignoreRelease = true;
        } else {
            // Uses the same list offset as the pointer release and action handlers, so a press and
            // its release hit the same row.
            listY = y - (this.itemList.y + (this.height - 10) + this.y);
        }
        if (this.itemList.onPointerPressed(listX, listY)) {
            return true;
        }
        return super.onPointerPressed(x, y);
    }

    /**
     * Pointer event handler that takes the selected item in choice mode.
     *
     * @param x pointer x
     * @param y pointer y
     * @return true if handled
     */
    public final boolean onPointerReleased(int x, int y) {
        if (this.displayMode.equals("choice")) {
            // A pointer press in choice mode sets this flag, so the matching action is swallowed
            // once.
            if (this.ignoreRelease) {
                this.ignoreRelease = false;
                return true;
            }

            // when open and showing list, take the selection
            if (this.open && this.listShown) {
                Component component = this.itemList.selectedItem;
                if (component != null) {
                    this.currentText = ((CheckItem) component).getText();
                }
                if (component == null && this.itemList.size() > 0) {
                    this.itemList.setSelected(0);
                    component = this.itemList.getItem(0);
                }
                component.commitSelection();
                String text2 = this.getText2();
                if (text2 != null && text2.lastIndexOf('.') != -1 && text2.lastIndexOf('.') == text2.length() - 1) {
                    this.setText(text2 + ((CheckItem) component).getText());
                } else if (this.showTitles) {
                    this.setText((String) component.getAttribute((Object) "title"));
                } else {
                    this.setText(((CheckItem) component).getText());
                }
                String lockedText = this.getText();
                if (lockedText != null) {
                    this.setCaretPos(lockedText.length());
                    this.updateDeleteState(lockedText);
                }
                this.pendingChar = '|';
                this.itemCount = 0;
                this.setListShown(false);
                this.setOpenAt(false, 0);
            } else {
                // show or hide the dropdown list
                this.confirmSelection();
                this.setListShown(!this.listShown);
                if (this.owner instanceof NavigationPage) {
                    ((NavigationPage) this.owner).updateMenuButtons();
                }
                this.refreshScreen();
                this.owner.scheduleRepaint();
            }
        }
        boolean flag = this.displayMode.equals("choice") ? true : super.onPointerReleased(x, y);
        if (!flag && this.listShown && !(flag = this.itemList.onPointerReleased(x - this.x, y - (this.itemList.y + (this.height - 10) + this.y))) && this.itemList.selectedItem != null) {
            this.setOpenAt(true, this.itemList.selectedIndex);

            // act as if the confirm key was pressed and repeated
            this.handleKeyPress(0, 8);
            this.handleKeyRelease(0, 8);
            return true;
        }
        return flag;
    }

    /**
     * Close the suggestion list; the argument is not used.
     */
    public final void close(boolean flag) {
        this.setOpenAt(false, 0);
    }

    // =========================================================================
    //  UI state helpers
    // =========================================================================

    /**
     * Open or close the drop-down list.
     *
     * @param show  true to open, false to close
     * @param index item to select when opening
     */
    /**
     * Takes the selected suggestion into the field and closes the list. Without an open list only
     * the pending input is committed.
     */
    private void confirmSelection() {
        Component selected = this.itemList.selectedItem;
        if (this.open && selected instanceof CheckItem) {
            selected.commitSelection();
            if (this.displayMode.equals("choice")) {
                // In choice mode currentText follows the chosen item.
                this.currentText = ((CheckItem) selected).getText();
            }
            this.setText2(this.showTitles ? (String) selected.getAttribute("title") : ((CheckItem) selected).getText());
            String text = this.getText();
            if (text != null) {
                this.setCaretPos(text.length());
            }
            this.itemCount = 0;
            this.setListShown(false);
            this.setOpenAt(false, 0);
        } else {
            this.commitSelection();
        }
    }

    /**
     * The open list was closed: the screen's soft keys follow the field again.
     */
    private void onClosed() {
        this.getCurrentScreen().setActive(false);
        if (this.owner instanceof NavigationPage) {
            ((NavigationPage) this.owner).updateMenuButtons();
        }
        this.refreshScreen();
    }

    private void setOpenAt(boolean show, int index) {
        // The index is clamped to 0..size-1. On an empty list it ends at -1.
        if (index >= this.itemList.size()) {
            index = this.itemList.size() - 1;
        } else if (index < 0) {
            index = 0;
        }
        boolean wasOpen = this.open;
        if (show) {
            if (this.getCurrentScreen() != null) {
                this.getCurrentScreen().removeFromScreen(this);
                ((MainMenu) this.getCurrentScreen()).removeItems();
            }
            this.itemList.setSelected(index);
            // Opening uses the style remembered from moveFocus when focus was gained; closing goes
            // back to the unfocused style.
            this.readAttributes(this.lastStyle);
            Component item = this.itemList.getItem(index);
            if (item != null) {
                item.attach(item.getFocusAttributes());
            }
        } else {
            if (this.displayMode.equals("choice")) {
                ((MainMenu) this.getCurrentScreen()).addBaseItems();
            }
            // -9999 marks that there is no pending position; handleKeyRepeat copies the list's
            // position only when it differs from this.
            this.focusX = -9999;
            // Closed first: the normal style read next resets the list of a focused field, which
            // would close it again.
            this.open = false;
            this.readAttributes(this.normalStyle);
            this.savedCyclic = this.cyclic;
            this.selectPending = true;
            this.itemList.scrollTo(0, false);
            if (wasOpen) {
                this.onClosed();
            }
        }
        // The 0x40 dirty bit is raised only when the open state really changes.
        if (wasOpen != show) {
            Display2.pendingRepaint |= 0x40;  // state change
        }
        this.open = show;
    }

    /**
     * Show/hide suggestions list.
     *
     * @param show true to show
     */
    public final void setListShown(boolean show) {
        // Before AppState is initialized, only title lists may be shown.
        if (!Utils.initialized) {
            if (!showTitles) {
                show = false;
            }
        }
        // Every show or hide starts with no item selected.
        this.itemList.setSelected(-1);
        if (show) {
            this.updateItemStyles();
            // An empty list is never marked shown.
            if (this.itemList.size() == 0) {
                show = false;
            } else {
                ItemList parent;
                if (this.parent instanceof ItemList) {
                    parent = (ItemList) this.parent;
                    // In a scrollable parent the page scrolls up by the part of the list that
                    // would overflow. For example, a height of 150 against 100 available scrolls
                    // by 50, capped at scrollBase plus the current scroll. The amount is kept in
                    // scrollOffset2 so hiding the list can scroll back.
                    if (parent.scrollable && !this.displayMode.equals("choice")) {
                        int top = this.width;
                        int height = this.itemList.measure(top, top, this.listHeight);
                        height += this.y + this.paddingTop + this.paddingBottom;
                        int myScroll = parent.getScrollPosition();
                        int available = parent.getTotalHeight() - (this.y + myScroll);
                        int excess = height - available;
                        if (excess > 0) {
                            // scroll the page so the list fits
                            int offset = Math.min(this.y + myScroll, excess);
                            this.scrollOffset2 += offset;
                            int target = myScroll - offset;
                            parent.scrollTo(target, true);
                            int visH = Math.max(this.height, this.y + this.paddingTop + this.paddingBottom);
                            this.itemList.setVisibleHeight(parent.getTotalHeight() - visH);
                        } else if (!this.listShown) {
                            this.scrollOffset2 = 0;
                        }

                        if (this.open) {
                            this.setOpenAt(false, 0);
                        }
                    }
                }
            }
        } else {
            if (this.open) {
                this.setOpenAt(false, 0);
            }
            this.itemList.clearItems();

            // scroll page back by pending amount
            if (this.scrollOffset2 != 0 && this.parent instanceof ItemList) {
                ItemList parent = (ItemList) this.parent;
                int target = parent.getScrollPosition() + this.scrollOffset2;
                parent.scrollTo(target, true);
                this.scrollOffset2 = 0;
            }
        }
        this.listShown = show;
        // Choice mode opens the list at the first item as soon as it is shown.
        if (this.displayMode.equals("choice") && show && this.itemList.size() > 0) {
            this.setOpenAt(true, 0);
        }
    }

    // =========================================================================
    //  Rendering
    // =========================================================================

    /**
     * Paint the suggestion list if open.
     */
    public final void paint(int x, int y, int w, int h, Graphics2 g) {
        super.paint(x, y, w, h, g);
        try {
            if (!this.focused || !this.listShown || this.itemCount <= 0) {
                return;
            }
            int t = this.height; // the list lies under the row
            int itemsY = y + t;

            // save clip
            int sx = g.getClipX();
            int sy = g.getClipY();
            int sw = g.getClipW();
            int sh = g.getClipH();
            int listH = this.listHeight;
            int listY = itemsY;
            // In choice mode the list (and its clip) covers its drawn rows ending 5 pixels above
            // the field, or lies under the row where the screen's body has no room above it;
            // otherwise it lies under the row.
            if (this.displayMode.equals("choice")) {
                listH = this.getTextLength();
                if (y - listH - 5 >= this.owner.getYOffset()) {
                    listY = y - listH - 5;
                }
            }
            this.listTop = listY - y;
            g.setClip(x - 5, listY, this.itemList.width + 5, listH);
            this.itemList.paintItems(x, listY, w, h, g);
            // The fade bar is painted only while fading is enabled and the list is both shown and
            // open.
            if (this.fadeEnabled && this.listShown && this.open) {
                paintFade(x, listY, g);
            }

            // restore clip
            g.setClip(sx, sy, sw, sh);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private void paintFade(int x, int starty, Graphics2 g) {
        if (this.fading) {
            int drawY = 0;
            int drawH = 0;
            int itemEach = itemStyle.getFont().getHeight() + itemGap;
            int totalHiegit = itemList.size() * itemEach;
            boolean drawAble;


            // The bar is drawn only when the rows are taller than the list. With listHeight 96, 12
            // rows of 16 (192) and scrollY -48, drawY is 96 * 48 / 192 = 24 and drawH is 96 * 96 /
            // 192 = 48.
            if (drawAble = (totalHiegit > listHeight)) {
                drawY = (listHeight * -itemList.scrollY) / totalHiegit;
                drawH = (listHeight * listHeight) / totalHiegit;

            }
            if (startAlpha < 255 && startAlpha >= 0) {
                if (drawAble && fadeBuffer != null) {

                    int length;
                    // The shift binds looser than the minus, so this is ((drawH - 1) * 4) /
                    // fadeBuffer.length + 1 strips. With drawH 48 and a 192-entry buffer (48 rows
                    // of 4 pixels) it gives 188 / 192 + 1 = 1 strip.
                    if (fadeBuffer.length > 0)
                        length = ((drawH - 1 << 2) /
                                fadeBuffer.length + 1);
                    else
                        return;
                    for (int row = 0; row < length; row++) {
                        // The bar sits 4 pixels wide, just left of the list's viewX.
                        g.drawRGB(fadeBuffer, 0, 4, x + this.itemList.width - 1 - 4,
                                starty + drawY + row * (fadeBuffer.length / 4), 4, drawH, true);
                    }
                }
            } else {
                g.setColor(0x333333);
                if (drawAble) {
                    g.fillRect(x + this.itemList.width - 1 - 4, starty + drawY, 4, drawH);
                }
            }

        }
    }

    /**
     * Paints the background decoration and, in choice mode, a drop-down arrow.
     */
    public final void paintContent(int x, int y, int w, int h, Graphics2 g) {
        if (this.decoration != null && !this.displayMode.equals("choice")) {
            int bw = this.owner.getWidth();
            int bx = this.owner.getYOffset();
            Display2 s = this.getCurrentScreen();
            if (s instanceof NavigationPage) {
                if (Display2.bufferEnabled) {
                    // On a navigation page the decoration is drawn only when bit 23 is set, and
                    // the bit is cleared so it is drawn once per request. Other screens skip it
                    // while scrolling.
                    if ((Display2.pendingRepaint & 0x800000) != 0) {
                        Display2.pendingRepaint &= ~0x800000;  // clear bit 23
                        this.decoration.draw(0, bx, bw, ((Display2) this.owner).bodyBottom - bx, g);
                    }
                }
            } else if (BaseCanvas.state != 1) {
                this.decoration.draw(0, bx, bw, ((Display2) this.owner).bodyBottom - bx, g);
            }
        }
        super.paintContent(x, y, w, h, g);

        // In choice mode this draws a downward arrow from lines 6, 4 and 2 pixels wide, 10 to 15
        // pixels from the right edge.
        if (this.displayMode.equals("choice")) {
            g.setColor(0x000000);

            g.drawLine(w - 15, y + h / 2, w - 10, y + h / 2);
            g.drawLine(w - 14, y + h / 2 + 1, w - 11, y + h / 2 + 1);
            g.drawLine(w - 13, y + h / 2 + 2, w - 12, y + h / 2 + 2);
        }
    }

    // =========================================================================
    //  Item list refresh
    // =========================================================================

    /**
     * An edit of the text lays the field out again and filters the suggestions by the new text.
     */
    public final void refreshPage() {
        super.refreshPage();
        this.refreshItems();
    }

    /**
     * Refresh the item list by filtering URLs against current input.
     * Shows matching URLs, or domain suffixes when the input ends with ".".
     */
    public final void refreshItems() {
        if (!this.listDirty) {
            this.listDirty = true;
        }

        Display2 screen = this.getCurrentScreen();
        // While a menu is up, refreshing goes to the base class and the suggestions are left
        // alone.
        if (screen != null && Display2.activeMenu != null) {
            super.refreshItems();
        } else {
            if (screen instanceof NavigationPage) {
                ((NavigationPage) screen).updateMenuButtons();
            }
            if (screen instanceof UrlInputPage) {

                ((UrlInputPage) screen).clearTabItems();
            }
            if (this.urls == null) {
                return;
            }

            // deselect when closed
            if (this.listShown && this.selectPending && !this.open) {
                this.itemList.setSelected(-1);
            }

            String text = this.getText2();
            if (text == null) {
                text = "";
            }
            int counter = 0;
            if (text != null) {
                String name2 = text.toLowerCase();
                if (this.fixedMode) {
                    this.itemList.clearItems();
                }
                if (name2.endsWith(".") && !name2.equals("www.") && !name2.equals("wap.") && !this.showTitles && name2.length() > 1) {
                    this.itemList.clearItems();
                    for (int i = 0; i < this.domainSuffixes.length; i++) {
                        String suffix = this.domainSuffixes[i].trim();

                        CheckItem item = new CheckItem(suffix, null, 3, this.itemStyle);
                        this.itemList.addItem(item);

                        counter++;
                    }

                } else {
                    for (int i = 0; i < this.urls.length; i++) {
                        String url = this.urls[i].trim();
                        if (url.startsWith("http://")) {
                            url = url.substring(7);
                        }
                        if (this.matches(name2, url)) {
                            counter++;
                            Component item;
                            item = this.urlItems[i];
                            if (item == null) {
                                // Slots left empty get a blank item whose text is set only in
                                // title mode.
                                item = new CheckItem(null, null, 3, this.itemStyle);
                                if (this.showTitles) {
                                    StringBuffer buffer;
                                    buffer = new StringBuffer();
                                    // In title mode the visible text wraps the url after a fixed
                                    // prefix. The bare url is kept in the "title" attribute, which
                                    // a confirmed selection copies into the field.
                                    buffer.append("\u641c\u7d22\"");
                                    buffer.append(url);
                                    buffer.append("\"");
                                    ((CheckItem) item).setText(buffer.toString());
                                    item.setAttribute("title", (Object) url);
                                }
                            } else {
                                if (this.showTitles) {
                                    StringBuffer buffer;
                                    buffer = new StringBuffer();
                                    buffer.append("\u641c\u7d22\"");
                                    buffer.append(url);
                                    buffer.append("\"");
                                    ((CheckItem) item).setText(buffer.toString());
                                    item.setAttribute("title", (Object) url);
                                }
                            }
                            this.itemList.addItem(item);
                        }
                    }
                }
                this.updateItemStyles();

                if (this.displayMode.equals("choice")) {
                    // Choice mode sets the count to 4 and repaints everything. In fixed mode the
                    // line below then replaces it with the real count.
                    this.itemCount = 4;
                    Display2.pendingRepaint = -1;
                    if (this.owner != null && this.owner.laidOut) {
                        this.owner.invalidateLayout();

                    }
                }

                // in fixed mode only the count is tracked; otherwise the text is kept in sync
                if (this.fixedMode) {
                    if (this.itemCount != counter) {
                        Display2.pendingRepaint = -1;
                        if (this.owner != null && this.owner.laidOut) {
                            this.owner.invalidateLayout();
                        }
                    }
                    this.itemCount = counter;
                } else {
                    // Outside fixed mode, a filter with no matches restores the last text that had
                    // matches. Otherwise the previous itemCount items are removed from the front.
                    if (counter == 0) {
                        this.setText2(this.savedText2);
                    } else {
                        this.savedText2 = this.getText2();
                        int n = this.itemCount;
                        while (--n >= 0) {
                            this.itemList.removeAt(0);
                        }
                        if (this.itemCount != counter) {
                            Display2.pendingRepaint = -1;
                            if (this.owner != null && this.owner.laidOut) {
                                this.owner.invalidateLayout();

                            }
                        }
                        this.itemCount = counter;
                    }
                }
            }
            // Outside choice mode the list is shown exactly when something matched.
            if (!this.displayMode.equals("choice")) {
                this.setListShown(this.itemCount > 0);
            }

        }
    }

    /**
     * Check if URL matches the filter text.
     */
    private boolean matches(String filter, String url) {
        if (url == null || "".equals(url)) {
            return false;
        }
        // An empty filter is the only string that "" ends with, so empty input matches every
        // non-empty url; a null or empty url never matches.
        if ("".endsWith(filter)) {
            return true;
        }
        url = url.toLowerCase();
        if (this.prefixMatch == 0) {
            return url.startsWith(filter);
        }
        return url.indexOf(filter) != -1;
    }

    // =========================================================================
    //  Attributes
    // =========================================================================

    /**
     * Apply attributes - reads cyclic flag, item style, and list style.
     *
     * @param attrs attributes to read
     */
    public final void readAttributes(Attributes attrs) {
        // This makes sure the background decoration exists before attributes are read.
        this.deleteBeforeCaret();
        super.readAttributes(attrs);
        Boolean sAttr = attrs.getBoolean(80);  // cyclic flag
        if (sAttr != null) {
            this.cyclic = sAttr;
        }

        // apply list style
        Attributes listAttrs = (Attributes) attrs.getObject(142);
        if (listAttrs != null) {
            this.itemList.readAttributes(listAttrs);
        }

        // apply item style
        Attributes oAttr = (Attributes) attrs.getObject(143);
        // A new item style is applied to every cached url item, then the alternating styles are
        // laid on again.
        if (oAttr != null) {
            this.itemStyle = oAttr;
            if (this.urlItems != null) {
                for (int i = 0; i < this.urlItems.length; i++) {
                    Component item = this.urlItems[i];
                    if (item == null) {
                        continue;
                    }
                    item.readAttributes(oAttr);
                    if (item.focused) {
                        item.onSelect(null, 0);
                    }
                }
                this.updateItemStyles();
            }
        }
    }

    /**
     * Applies alternating styles to the list items when there is more than one.
     */
    private void updateItemStyles() {
        // Even rows take itemStyle and odd rows altItemStyle. A single row keeps the style it
        // already has.
        if (this.itemList.size() > 1) {
            Component[] items = this.itemList.getChildren();
            for (int i = 0; i < items.length; i++) {
                if (i % 2 == 0) {
                    items[i].readAttributes(this.itemStyle);
                } else {
                    items[i].readAttributes(this.altItemStyle);
                }
            }
        }
    }

    // =========================================================================
    //  Custom UI helpers
    // =========================================================================

    /**
     * Set the display mode string (e.g. "choice").
     */
    public final void setDisplayMode(String mode) {
        // displayMode starts null and is compared with equals in layout, paint and every input
        // handler, so this must be called before any of them. Choice mode ties the list to the
        // current screen instead of to this field.
        this.displayMode = mode;
        if (this.displayMode.equals("choice")) {
            this.itemList.owner = this.getScreen();
            this.itemList.parent = null;
        }
    }

    /**
     * Get the display mode string.
     *
     * @return the display mode
     */
    public final String getDisplayMode() {
        return this.displayMode;
    }

    /**
     * Makes the first URL the current text.
     */
    public final void selectFirst() {
        // originalUrls must be set and non-empty here.
        this.currentText = this.originalUrls[0];
        this.setText2(this.currentText);
    }

    /**
     * Set the current value text and show it.
     *
     * @param text the new value
     */
    public final void setCurrentText(String text) {
        this.currentText = text;
        this.setText2(this.currentText);
    }

    /**
     * Choice mode: the entries to choose from (see setUrls).
     */
    public final void setItems(String[] items) {
        this.setUrls(items);
    }

    /**
     * Choice mode: chooses the entry with this text.
     */
    public final void selectByText(String text) {
        this.setCurrentText(text);
    }

    /**
     * Choice mode: the chosen entry.
     */
    public final String getSelected() {
        return this.getCurrentText();
    }

    /**
     * Get the current value text.
     *
     * @return the current value
     */
    public final String getCurrentText() {
        return this.currentText;
    }

    // =========================================================================
    //  Other overrides
    // =========================================================================

    public final void resize(int w, int h) {
        super.resize(w, h);
        this.relayout();
    }

    public final void clearSeparator() {
        this.decoration = null;
    }

    public final void deleteBeforeCaret() {
        // create the translucent background decoration if missing
        if (this.decoration == null) {
            this.decoration = new ColorSwatch(0x50000000);
        }
    }

    // The names NavigationPage and UrlInputPage use for members of this field.

    /**
     * Lays the field out in its current width, under the height of its screen.
     */
    public final void layout() {
        this.measure(this.width, this.width, ((Display2) this.owner).getHeight());
    }

    /**
     * A search field takes free text, so it starts in the system input mode.
     */
    public final void enableSymbols() {
        this.setSystemMode();
    }

    public final void resetInput() {
        this.setSystemMode();
    }

    /**
     * Disabling the field closes its suggestion list.
     */
    public final void setEnabled(boolean enabled) {
        if (!enabled) {
            this.close(enabled);
        }
    }

    public final void setSelected(boolean selected) {
        this.focused = selected;
        this.refreshScreen();
    }
}
