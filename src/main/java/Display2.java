/*
 * Provides the shared base for the application's screens. It lays out a top component (titleBar,
 * which is also the content, tab bar or panel), optional right, left and bottom bars stacked
 * beneath it, a main item list in the remaining clip area, and a soft-key menu at the bottom.
 * layoutContent sizes the soft-key bar and calls layoutChildren, which stacks the bars, sets the
 * clip rectangle and calls layoutScrollBar to place the list and the background rectangle; paint
 * redoes this layout when laidOut is false or layoutPending is set. Painting is driven by the
 * static pendingRepaint bit mask shared by every screen. Key and pointer input is routed in a
 * fixed order through the context menu, the drawer (rrMenu), the soft keys, the bars and the list,
 * and pageState records which bar has focus. The per-instance lock serialises layout sums, update,
 * paint and key handling.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Display2
   extends BaseCanvas
   implements Navigator, Paintable, CommandOwner, EventTarget
{
  public static boolean globalFlag = false;
  // Bit mask of screen regions that still have to be painted.
  public static int pendingRepaint = -1;
  /**
   * paintClock stores here the clock text and the active page's last soft-key command it last saw;
   * when either differs on a later call it sets bit 0x40 and asks for a repaint, and when both
   * match it does nothing.
   */
  private static String lastClock = new String();
  private static Command2 lastClockPalette = null;
  /**
   * While set, paintBottomBars keeps bit 0x10 set so the left bar repaints every frame;
   * dispatchKeyResult clears it when the page state leaves -2, and then requests every region
   * except the title.
   */
  public static boolean softKeyHeld = false;
  /**
   * Nonzero keeps the title bit 0x4 set after the title paints, and makes paintClock skip the bar
   * while the main screen's active page shows a base menu.
   */
  public static int dropdownMode = 0;
  public static String globalText = new String();
  // Shared by the text fields: the input-mode label shown last, and the key presses counted for
  // the multi-tap hint bar.
  public static int lastModeIndex = -1;
  public static String modeLabelText = "";
  public static int pressCount = 0;
  // Navigation pages keep the URL field's decoration in their frame buffer, so it is drawn again
  // only when bit 0x800000 of pendingRepaint asks for it.
  public static boolean bufferEnabled = true;
  /**
   * Appended as the last entry of every popup built by openPopupMenu.
   */
  private Command2 collapseCommand = new Command2("\u6536\u8d77", 2, 0);
  /**
   * Set when handleSpecialKey consumes a press, so that the matching release returns 8 and
   * repaints without being routed anywhere else.
   */
  private boolean keyHandled = false;
  /**
   * Makes the "show-first" event fire on the first onEnter only; "show" fires on every entry.
   */
  private boolean shownBefore;
  /**
   * The top component: a TextBlock title by default, but setContent and setTabBar put any
   * component here, panel mode puts the ContentPanel here, and with all three bars present
   * dispatchKeyResult casts it to ItemList.
   */
  protected Component titleBar;
  private Attributes titleStyle;
  /**
   * The heights of the bars are cached by layoutChildren as it measures each one; the title and
   * bar heights together give the offset of the content clip below paddedTop.
   */
  protected Component leftBar;
  private int leftBarHeight;
  protected Component rightBar;
  private int rightBarHeight;
  public Component bottomBar;
  private int bottomBarHeight;
  private int titleBarHeight;
  /**
   * Both painters come from the style in setStyle; background fills the content rectangle and
   * rimPainter frames it, with its left/right/top/bottom widths subtracted during layout.
   */
  private Drawable background;
  /**
   * The background rectangle computed by layoutScrollBar: the screen less margins and rim, shrunk
   * further toward the list with hasInset or hasScrollbar.
   */
  private int contentX;
  private int contentY;
  private int contentWidth;
  private int contentHeight;
  private BaseWidget rimPainter;
  protected Attributes style;
  /**
   * bodyY is the height available above the soft-key bar and is passed as the layout height
   * everywhere; layoutContent, refreshSoftKeys and sizeChanged set it to screenHeight minus
   * bottomPadding.
   */
  protected int bodyY;
  protected int bodyBottom;
  protected int screenWidth;
  /**
   * Receives every command sent through dispatchToHandler; cleanup drops it and resetCommandGroup
   * builds a new one.
   */
  private ForwardingListener commandGroup;
  public ItemList mainList;
  /**
   * Decoded from the style flags in setStyle: centre wins over right and vertical centre wins over
   * bottom, so each pair has at most one flag set.
   */
  private boolean centerAlign;
  private boolean rightAlign;
  private boolean verticalCenter;
  private boolean bottomAlign;
  private boolean hasScrollbar;
  private boolean hasInset;
  /**
   * False until layoutContent or isReady runs, and again after isCancelled or a soft-key height
   * change; paint and onEnter run layoutContent while it is false.
   */
  public boolean laidOut;
  /**
   * The soft-key commands chosen for back and for select: addCommand keeps the one with the lowest
   * priority number of each type group, onBackKey fires leftCommand, and an unhandled select
   * release fires rightCommand.
   */
  private Command2 leftCommand;
  protected int screenHeight;
  /**
   * Height of the soft-key bar, 0 in panel mode; getBottomInset reports it and bodyY sits this far
   * above the screen bottom.
   */
  public int bottomPadding;
  private Command2 rightCommand;
  protected SoftKeyMenu softKeys;
  public Component focusItem;
  /**
   * Its owner is set in the constructor; layoutChildren decides whether it is scrollable,
   * paintHelp draws it and it takes pointer events after every other component.
   */
  private ScrollableBar scrollIndicator = new ScrollableBar(Utils.styleTable[22]);
  private boolean showScrollIndicator = true;
  private boolean titleVisible = true;
  public Image statusImage;
  /**
   * The content area below the stacked bars, set by layoutChildren: the list is placed at its
   * origin and painted clipped to it, and navigation pages draw their background over it.
   */
  protected int clipX;
  protected int clipY;
  protected int clipWidth;
  public int clipHeight;
  /**
   * Resolved from the style in layoutContent (left/right against the width, top/bottom against
   * bodyY) and overridden by applyStyle when called with bypassLayout false.
   */
  private int marginLeft;
  private int marginRight;
  private int marginTop;
  private int marginBottom;
  /**
   * Set from boolean style attribute 116. Such a screen sits over parentScreen: paint draws the
   * parent first, dims it with overlayPainter, and a tap outside the content acts as back.
   */
  public boolean hasChildScreen;
  /**
   * Set after the parent has been painted once, so the parent is drawn again only when
   * resetChildScreens clears it or a page load or menu is running on the main screen.
   */
  protected boolean childScreenPainted;
  private BaseCanvas parentScreen;
  /**
   * Created in onEnter while dimBehind holds and dropped in onExit, so each entry builds a new
   * one.
   */
  private Drawable overlayPainter;
  protected SelectionListener listener;
  /**
   * Final and assigned last in the constructor; sizeChanged returns early while it is still null.
   */
  protected final Object lock;
  /**
   * The commands setCommands added, so that the next setCommands or removeCommandsOf can take
   * exactly those off the soft keys again; commands already on the soft keys are not recorded.
   */
  protected ItemList2 commandList;
  protected long lastInputTime;
  /**
   * While an input handler runs, scheduleRepaint only sets inputPending; the handler's finally
   * block then calls requestRepaint once and clears both flags.
   */
  private boolean inputBusy;
  private boolean inputPending;
  /**
   * Set by invalidateLayout; the next paint of a laid-out screen runs layoutChildren and clears
   * it.
   */
  private boolean layoutPending;
  private ActionListener2 commandHandler;
  /**
   * Set by destroy and cleared by onEnter; paint returns at once while it is set.
   */
  private boolean destroyed;
  /**
   * Key repeat emulation: the soft key held down and when it was last sent. A keyRepeatTime of 0
   * means no repeat is running, and update resends the key once more than 100 ms have passed.
   */
  private int lastKeyCode;
  private long keyRepeatTime;
  /**
   * Time of the last update tick; onEnter resets it to now when it lies in the future.
   */
  private long lastEventTime = -1L;
  /**
   * One bit per key type (1 << keyType): a press sets the type's bit in pressedKeys and clears it
   * in releasedKeys, and a release sets it in releasedKeys. Key type 0 records nothing.
   */
  protected int pressedKeys;
  protected int releasedKeys;
  /**
   * Read from boolean style attribute 386 before the soft keys are built: then softKeys is a
   * ContentPanel that is also titleBar, titles go into the panel's content box and there is no
   * soft-key bar height.
   */
  private boolean panelMode;
  public boolean dimBehind = true;
  public boolean underline = false;
  private Image helpIcon = null;
  /**
   * 0 means the main list has focus; -1 to -4 mean a bar or menu has it, as decoded by
   * isFirstMenuPage, isBottomMenuPage, isSideMenuPage and isMenuPage. previousPageState keeps the
   * value from before the last key so repaint bits can be chosen for the change.
   */
  public int pageState = 0;
  public int previousPageState = -1;
  protected boolean visible = true;
  /**
   * When set, a downward key in the all-bars layout does not step the state; the next such key
   * only clears it.
   */
  private boolean dismissPending = false;
  /**
   * Written by paintSoftKeyBar from whether the menu is hidden, and read by paintClock before it
   * draws the time label.
   */
  public static boolean drawTimeLabel = true;
  /**
   * Four captions built once by initMenus and appended by refreshSoftKeyMenu.
   */
  private static Caption[] slotCaptions;
  /**
   * The drawer menu shared by every screen: built by initMenus on the first layout or entry of a
   * screen with soft keys enabled, filled by populateSoftKeyMenu and pinned above the bottom
   * inset.
   */
  public static ItemList rrMenu;
  /**
   * The drawer selection saved by resetSoftKeyMenu and restored, clamped to the item count, by
   * populateSoftKeyMenu.
   */
  private static int rrMenuIndex = 0;
  /**
   * The context menu opened by a long press or pointerReleasedHandler; while it exists, presses,
   * drags and releases go to it first and paint draws it over everything else.
   */
  public static ItemList activeMenu;
  /**
   * Set by closeMenu when menuWasCancelled is false and the screen is not a DownloadManagerPanel.
   */
  public static boolean skipNextEvent = false;
  public boolean overlayVisible = true;
  /**
   * Shared by paintClock and currentTimestamp; paintClock rebuilds clockText at most once a
   * minute.
   */
  private static Calendar calendar = Calendar.getInstance();
  private static Date currentDate = new Date();
  private static long lastClockUpdate = 0L;
  private static String clockText = "";
  /**
   * Shows the selected drawer item's text under touch; update ticks it only while it has text.
   */
  private TextBlock hintLabel = new TextBlock(null, null, Utils.styleTable[256]);
  /**
   * Records whether the context menu itself took the last press; the following release closes the
   * menu only when it did.
   */
  private static boolean menuWasCancelled = false;
  /**
   * Lets a child screen turn off the back action that handlePointerInScreen runs for taps outside
   * its content.
   */
  public boolean dismissOnOutside = true;
  /**
   * softKeysAllowed is the gate: setSoftKeysEnabled changes softKeysEnabled only while it holds,
   * and softKeysEnabled switches on the drawer, its ticks and its key and pointer handling.
   */
  public boolean softKeysEnabled = false;
  public boolean softKeysAllowed = false;
  /**
   * Set from a press until its release; pointerMoves counts the drags in between, and x, y is
   * where the press went down. A still press shows longPressIndicator after 400 ms.
   */
  private boolean pointerDown;
  private int pointerMoves;
  private int x;
  private int y;
  private boolean longPressShown;
  /**
   * Created lazily by update the first time a still press passes 400 ms and reused afterwards.
   */
  private Component longPressIndicator;

  /**
   * Copies the soft-key menu into a new popup stored in Utils.popupMenu (same screen, style,
   * command table, y and label text), adds collapseCommand and opens it; paintSoftKeyBar then
   * paints the popup instead of softKeys while Utils.popupActive is set.
   */
  public final void openPopupMenu() {
    Utils.popupMenu = new SoftKeyMenu(this.softKeys.getScreen(), this.softKeys.getStyle());
    Utils.popupMenu.commandTable.restore(this.softKeys.commandTable.snapshot());
    Utils.popupMenu.y = this.softKeys.y;
    Utils.popupMenu.label.setText(this.softKeys.label.getText());
    Utils.popupMenu.addCommand(this.collapseCommand);
    Utils.popupMenu.open();
  }

  public final void closePopupMenu() {
    if (Utils.popupMenu != null) {
      Utils.popupMenu = null;
    }
    // The soft-key menu is closed even when no popup existed.
    this.softKeys.close();
  }

  /**
   * Clears childScreenPainted here and up the parent chain so each screen repaints its parent on
   * the next paint. The main screen is replaced by its active page on the way, and the walk stops
   * at the first parent that is not a Display2 or when the active page is null.
   */
  public final void resetChildScreens() {
    this.childScreenPainted = false;
    BaseCanvas screen = this.parentScreen;
    while (screen != null) {
      if (!(screen instanceof Display2)) {
        break;
      }
      Display2 page = (Display2) screen;
      if (page == Utils.mainScreen) {
        page = Utils.mainScreen.activePage;
      }
      if (page == null) {
        break;
      }
      page.childScreenPainted = false;
      screen = page.parentScreen;
    }
  }

  public Display2(String title, Attributes attr) {
      this(title, attr, false);
  }

  /**
   * Order matters: panelMode must be read before softKeys is built, since it picks ContentPanel
   * over SoftKeyMenu, and setTitle2 must come after, since in panel mode it writes into the panel.
   */
  public Display2(String title, Attributes attr, boolean hasMenu) {
    this.scrollIndicator.owner = this;
    if(hasMenu)
    {
      this.mainList = new ItemList(true);
      this.mainList.wrap = true;
      this.mainList.owner = this;
      this.mainList.locked = true;
    }

    this.style = attr;

    if (attr != null)
    {
      // A null attribute reads as false.
      Boolean flag = this.style.getBoolAttr(386);
      this.panelMode = flag != null ? flag.booleanValue() : false;
    }

    this.commandGroup = new ForwardingListener(this);
    if (this.panelMode)
    {
      this.softKeys = new ContentPanel(this, Utils.styleTable[53]);
      // cb is softKeys itself, so setContent skips its panel branch and makes the panel the
      // titleBar; paintSoftKeyBar paints it from there.
      setContent(this.softKeys);
    } else {
      this.softKeys = new SoftKeyMenu(this, Utils.styleTable[53]);
    }

    setTitle2(title);

    this.lock = new Object();
  }


  /**
   * Builds the four captions once, then a new drawer list, lays it out at screen width and pins it
   * to the bottom left above the inset. Example: height 320, drawer height 40 and inset 30 give y
   * = 250.
   */
  private void initMenus()
  {
    if (slotCaptions == null) {
      slotCaptions = new Caption[4];
      for (int i = 0; i < 4; i++)
        slotCaptions[i] = new Caption(null, false, -1, 2, Utils.styleTable[236]);
    }
    rrMenu = new ItemList(true, Utils.styleTable[226]);
    rrMenu.layoutAll(this.screenWidth, this.screenWidth, this.bodyY);

    rrMenu.x = 0;
    rrMenu.y = (getHeight() - rrMenu.height - getBottomInset());
    rrMenu.maxWidth = getWidth();


    rrMenu.fixed = true;
  }

  /**
   * Empties and refills the drawer: three fixed entries with their url attributes, then one entry
   * for each of the six NavStore slots whose url is set, then a closing entry. With two slots set
   * the drawer holds 3 + 2 + 1 = 6 items.
   */
  public static void populateSoftKeyMenu()

  {
    rrMenu.removeAll();

    String[] softMenuIcons = { "br", "bs", "bt", "q", "bj"};
    String[] softMenuNames = { "用户中心", "资讯中心", "生活中心"};
    String[] softMenuUrls = {"http://portal.example:8080/user/uindex", "http://portal.example:8080/news/nindex",
            "http://portal.example:8080/life/lindex"};

    Hashtable icons = Utils.loadImages(softMenuIcons);

    // Loop indices 3 to 8 map to NavStore slots 0 to 5.
    for (int i = 0; i < 9; i++)
    {
      CommandItem item;
      if (i < 3)
      {
        item = new CommandItem(softMenuNames[i], (Image)icons.get(softMenuIcons[i]));
        item.setAttribute("url", softMenuUrls[i]);
      }
      else
      {
        String url = NavStore.urls[(i - 3)];
        // An empty slot adds nothing, so later entries move up.
        if ((url == null) || (url.length() <= 0))
          continue;
        item = new CommandItem(NavStore.titles[(i - 3)], (Image)icons.get("bj"));
        item.setAttribute("url", NavStore.urls[(i - 3)]);
        if ((NavStore.icons[(i - 3)] != null) && (NavStore.icons[(i - 3)].length > 0))
        {
          byte[] data = NavStore.icons[(i - 3)];
          // Bad image bytes keep the default "bj" icon.
          try
          {
            item.setImage(Image.createImage(data, 0, data.length));
          }
          catch (Exception localException)
          {
          }
        }
      }
      rrMenu.addStyledItem(item, Utils.styleTable[227]);
    }
    // Always appended, so the drawer never has fewer than four entries here.
    CommandItem item = new CommandItem("抽屉管理", (Image)icons.get("q"));
    rrMenu.addStyledItem(item, Utils.styleTable[227]);

    // Keeps the saved selection inside the new size: with 6 items and a saved index of 7 the
    // selection becomes 5.
    int maxIndex = rrMenu.size() - 1;
    if (rrMenuIndex > maxIndex)
      rrMenuIndex = maxIndex;
    rrMenu.selectIndex(rrMenuIndex);
  }

  /**
   * Sets the drawer width and appends the four captions; without touch input populateSoftKeyMenu
   * then runs, which starts with removeAll and so replaces the captions with the fixed and stored
   * entries.
   */
  public static void refreshSoftKeyMenu()
  {
    rrMenu.maxWidth = Utils.menuWidth;

    for (int i = 0; i < 4; i++)
      rrMenu.addItem(slotCaptions[i]);

    if (!Utils.hasTouchInput())
      populateSoftKeyMenu();
  }

  /**
   * Remembers the selection unless nothing is selected, so populateSoftKeyMenu can restore it,
   * then empties the drawer and reapplies style 226.
   */
  public static void resetSoftKeyMenu()
  {
    if (rrMenu.selectedIndex != -1)
      rrMenuIndex = rrMenu.selectedIndex;

    rrMenu.removeAll();
    rrMenu.resetAll();

    rrMenu.setStyle(Utils.styleTable[226]);
  }

  /**
   * Sizes the screen for width × availHeight. A zero size returns at once and leaves laidOut
   * false, so the next paint or entry tries again.
   */
  protected void layoutContent(int width, int availHeight)
  {
    if ((availHeight == 0) || (width == 0)) {
      return;
    }

    // bodyY and bodyBottom start at the full height, so the margins below resolve against it.
    this.screenHeight = availHeight;
    this.bodyY = availHeight;
    this.bodyBottom = availHeight;
    this.screenWidth = width;

    if (this.style != null) {
      setStyle(this.style);
    }

    if (this.titleBar != null) {
      this.titleBar.resize(width, availHeight);
    }
    this.softKeys.resize(width, availHeight);

    if (this.rightBar != null) {
      this.rightBar.resize(width, availHeight);
    }

    if (this.leftBar != null) {
      this.leftBar.resize(width, availHeight);
    }

    if (this.bottomBar != null) {
      this.bottomBar.resize(width, availHeight);
    }

    if (this.mainList != null) {
      this.mainList.resize(width, availHeight);
    }
    if (this.softKeysEnabled) {
      if (rrMenu == null) {
        initMenus();
      }
      rrMenu.resize(width, availHeight);
    }

    if (this.style != null) {
      this.marginLeft = this.style.marginLeftFor(this.screenWidth);
      this.marginRight = this.style.marginRightFor(this.screenWidth);
      this.marginTop = this.style.marginTopFor(this.bodyY);
      this.marginBottom = this.style.marginBottomFor(this.bodyY);
    }

    int labelWidth = this.screenWidth;

    if (this.panelMode)
      this.bottomPadding = 0;
    else {
      // The soft-key bar height is measured before the children are laid out, to know how much
      // room to leave.
      this.bottomPadding = this.softKeys.computeHeight(labelWidth, this.screenHeight);
    }
    // bodyHeight is 0 here, since both fields still hold availHeight, so bodyY and bodyBottom both
    // become screenHeight - bottomPadding: 320 - 40 = 280.
    int bodyHeight = this.bodyBottom - this.bodyY;
    this.bodyBottom = (this.screenHeight - this.bottomPadding);
    this.bodyY = (this.bodyBottom - bodyHeight);

    if (this.mainList != null) {
      this.mainList.owner = this;
    }

    // The title is measured against the screen width less margins and rim widths.
    int barWidth = this.screenWidth - this.marginLeft - this.marginRight;

    if (this.rimPainter != null) {
      barWidth -= this.rimPainter.left + this.rimPainter.right;
    }
    if (this.titleBar != null) {
      this.titleBarHeight = this.titleBar.measure(barWidth, barWidth, this.bodyY);
    }
    this.softKeys.y = this.bodyY;
    layoutChildren(0, 0, this.screenWidth, this.bodyY);

    if (!this.panelMode) {
      // Measured again after the children are laid out; if it now differs (say 40 → 52), bodyY
      // moves to 320 - 52 = 268 and the children are laid out again for the new height.
      int newHeight = this.softKeys.computeHeight(labelWidth, this.screenHeight);
      if (newHeight != this.bottomPadding) {
        this.bottomPadding = newHeight;

        this.bodyY = (this.screenHeight - newHeight);
        this.bodyBottom = this.bodyY;
        this.softKeys.y = this.bodyY;

        layoutChildren(0, 0, this.screenWidth, this.bodyY);
      }
    }

    this.laidOut = true;
  }

  public final void invalidateLayout() {
    this.layoutPending = true;
  }

  /**
   * Inside an input handler only marks the repaint as pending, so the handler's finally block
   * repaints once; otherwise the GameScreen instance is refreshed when one exists, else the canvas
   * repaint is requested.
   */
  public final void scheduleRepaint() {
    if (this.inputBusy) {
      this.inputPending = true;
      return;
    }
    GameScreen screen = GameScreen.getInstance();
    if (screen != null) {
      screen.refresh();
      return;
    }
    BaseCanvas.requestRepaint();
  }

  /**
   * On the main screen (a Utils) the inset is that of its active page. It returns the page's
   * soft-key bar height when nonzero, else attribute 144 of style 53 resolved against 100, else 0.
   */
  public final int getBottomInset()
  {
    Display2 activePage = this;
    if ((this instanceof Utils)) {
      activePage = ((Utils)this).activePage;
    }

    if ((activePage != null) && (activePage.softKeys != null)) {
      if (activePage.bottomPadding != 0) {
        return activePage.bottomPadding;
      }

      Attributes attr;
      AttrValue value;
      if (((attr = Utils.styleTable[53]) != null) && ((value = (AttrValue)attr.getObject(144)) != null)) {
        return value.resolve(100);
      }
    }

    return 0;
  }

  /**
   * Stacks title, right, left and bottom bars from the top of the padded area, then gives the rest
   * to the main list as the clip rectangle. Nonpositive sizes return without changes.
   */
  protected void layoutChildren(int left, int top, int width, int height)
  {
    if ((width <= 0) || (height <= 0)) {
      return;
    }

    // The drawer is re-pinned on every layout, because getBottomInset follows the soft-key bar
    // height.
    if (rrMenu != null) {
      rrMenu.x = left;
      rrMenu.y = (getHeight() - rrMenu.height - getBottomInset());
    }

    if (this.rimPainter != null) {
      int rimLeft = this.rimPainter.left;
      left += rimLeft;
      width -= rimLeft + this.rimPainter.right;
      int rimTop = this.rimPainter.top;
      top += rimTop;
      height -= rimTop + this.rimPainter.bottom;
    }

    int paddedLeft = left + this.marginLeft;
    int innerWidth = width - (this.marginLeft + this.marginRight);
    int paddedTop = top + this.marginTop;
    int paddedHeight = height - (this.marginTop + this.marginBottom);

    ItemList list = this.mainList;
    int areaWidth = innerWidth;

    // With hasScrollbar the bars are measured at the list's own content width plus padding, while
    // areaWidth keeps the full width for aligning them.
    if ((list != null) && (this.hasScrollbar))
    {
      innerWidth = list.measureContent(innerWidth, innerWidth, paddedHeight) + list.paddingLeft + list.paddingRight;
    }

    if (this.titleBar != null) {
      this.titleBarHeight = this.titleBar.measure(innerWidth, innerWidth, paddedHeight);
      this.titleBar.x = paddedLeft;
      this.titleBar.y = paddedTop;

      // In touch mode the title takes no height on pages that are not visible or are browser
      // pages, unless a menu state is active, and every region is marked for repaint.
      if ((Utils.touchMode) && ((!this.visible) || ((this instanceof BrowserPage))) && (!isMenuPage()))
      {
        this.titleBarHeight = 0;
        this.titleBar.y = 0;

        pendingRepaint = -1;
      }

      int barW = this.titleBar.width;
      if (barW < areaWidth) {
        // A bar narrower than the area is aligned by its own flags, or by the screen's flags when
        // hasScrollbar is set. Example: area 240, bar 200, centred → x = paddedLeft + 20.
        if (((this.titleBar.rightAligned) && (!this.hasScrollbar)) || ((this.hasScrollbar) && (this.rightAlign)))
        {
          this.titleBar.x = (paddedLeft + (areaWidth - barW));
        }
        else if (((this.titleBar.centerAligned) && (!this.hasScrollbar)) || ((this.hasScrollbar) && (this.centerAlign)))
        {
          this.titleBar.x = (paddedLeft + (areaWidth - barW) / 2);
        }
      }
    }

    // The right bar goes directly under the title; the left bar under both, and the bottom bar
    // under all three.
    if (this.rightBar != null) {
      this.rightBar.x = paddedLeft;
      this.rightBar.y = (paddedTop + this.titleBarHeight);

      this.rightBarHeight = this.rightBar.measure(innerWidth, innerWidth, paddedHeight);
      int barW = this.rightBar.width;
      if (barW < areaWidth)
        if (this.rightBar.rightAligned) {
          this.rightBar.x += areaWidth - barW;
        }
        else if (this.rightBar.centerAligned) {
          this.rightBar.x += (areaWidth - barW) / 2;
        }
    }

    if (this.leftBar != null) {
      this.leftBar.x = paddedLeft;

      this.leftBar.y = (paddedTop + this.rightBarHeight + this.titleBarHeight);

      this.leftBarHeight = this.leftBar.measure(innerWidth, innerWidth, paddedHeight);

      int barW = this.leftBar.width;
      if (barW < areaWidth) {
        if (this.leftBar.rightAligned) {
          this.leftBar.x += areaWidth - barW;
        }
        else if (this.leftBar.centerAligned) {
          this.leftBar.x += (areaWidth - barW) / 2;
        }
      }
    }

    if (this.bottomBar != null) {
      this.bottomBar.x = paddedLeft;

      this.bottomBar.y = (paddedTop + this.titleBarHeight + this.leftBarHeight + this.rightBarHeight);

      this.bottomBarHeight = this.bottomBar.measure(innerWidth, innerWidth, paddedHeight);

      int barW = this.bottomBar.width;
      if (barW < areaWidth) {
        if (this.bottomBar.rightAligned) {
          this.bottomBar.x += areaWidth - barW;
        }
        else if (this.bottomBar.centerAligned) {
          this.bottomBar.x += (areaWidth - barW) / 2;
        }
      }
    }

    int barsTotalH;
    int contentTop;
    // The sum is taken under the lock.
    synchronized (this.lock)
    {
      barsTotalH = 0 + this.titleBarHeight + this.rightBarHeight + this.leftBarHeight + this.bottomBarHeight;
      contentTop = paddedTop + barsTotalH;
    }
    int contentH = paddedHeight - barsTotalH;

    this.clipX = paddedLeft;
    this.clipY = contentTop;
    this.clipWidth = areaWidth;
    this.clipHeight = contentH;

    // A subclass can change the clip fields here: the list is measured against them only after
    // this call.
    onLayout();

    int h = this.clipHeight;
    int w = this.clipWidth;
    // The list is measured once with and once without room for the scroll bar. Example with h =
    // 200 and a 6 px bar: a list taller than 200 at width 240 is tried at 234; if it then fits, it
    // is measured back at 240, else it stays at 234. A fading bar takes no width, so it is never
    // subtracted.
    if (this.showScrollIndicator) {
      if (list != null) {
        this.scrollIndicator.contentHeight = h;
        int scrollBarW = this.scrollIndicator.measureWidth(innerWidth, innerWidth, h);
        if (this.scrollIndicator.fadeEnabled)
          scrollBarW = 0;
        if (list.height > h)
        {
          int narrowed = w - scrollBarW;
          if ((list.measure(narrowed, narrowed, h) <= h) && (scrollBarW != 0))
            list.measure(w, w, h);
        }
        else if ((list.measure(w, w, h) > h) && (scrollBarW != 0)) {
          int narrowed = w - scrollBarW;
          list.measure(narrowed, narrowed, h);
        }
        // A list that fits its viewport turns the scroll bar off.
        if (list.height <= h)
          this.scrollIndicator.scrollable = false;
      }
    }
    else {
      if (list != null) {
        list.measure(w, w, h);
      }
      this.scrollIndicator.scrollable = false;
    }

    this.scrollIndicator.x = (paddedLeft + innerWidth);

    // With hasInset, a list shorter than the viewport moves the title down by the gap (bottom
    // alignment) or by half of it (vertical centre).
    if ((list != null) && (list.height < h) && (this.hasInset) && (this.titleBar != null))
    {
      if (this.bottomAlign) {
        this.titleBar.y += h - list.height;
      } else if (this.verticalCenter) {
        this.titleBar.y += (h - list.height) / 2;
      }
    }
    layoutScrollBar(list);
  }

  protected void onLayout()
  {
  }

  /**
   * Places the list at the clip origin and computes the background rectangle paintBackground uses.
   */
  protected final void layoutScrollBar(ItemList list)
  {
    int outerLeft = 0;
    int outerRight = 0;
    int outerTop = 0;
    int outerBottom = 0;

    if (this.rimPainter != null) {
      outerLeft = this.rimPainter.left;
      outerRight = this.rimPainter.right;
      outerTop = this.rimPainter.top;
      outerBottom = this.rimPainter.bottom;
    }

    this.contentX = (this.marginLeft + outerLeft);
    this.contentY = (this.marginTop + outerTop);
    this.contentWidth = (this.screenWidth - this.contentX - outerRight - this.marginRight);
    this.contentHeight = (this.screenHeight - this.contentY - outerBottom - this.marginBottom);

    if (this.hasInset) {
      // With hasInset the background stops one pixel short of leaving room for the whole soft-key
      // bar.
      this.contentHeight -= this.bottomPadding - 1;
    }

    int areaX = this.clipX;
    int areaY = this.clipY;
    int areaW = this.clipWidth;
    int areaH = this.clipHeight;

    if (list != null) {
      list.x = areaX;
      list.y = areaY;
      list.setViewportHeight(areaH);

      int listH = list.height;

      int listW = list.width;

      // A short list is centred or bottom-aligned in the viewport; with hasInset the background
      // moves and shrinks with it.
      if (listH < areaH) {
        if (this.verticalCenter) {
          list.y = areaY + (areaH - listH) / 2;
          if (this.hasInset)
            this.contentY += (areaH - listH) / 2;
        }
        else if (this.bottomAlign) {
          list.y = areaY + (areaH - listH);
          if (this.hasInset) {
            this.contentY += areaH - listH;
          }
        }
        if (this.hasInset) {
          this.contentHeight -= areaH - listH;
        }

      }

      // A list taller than the viewport leaves room for the scroll bar when aligning horizontally.
      if (listH > areaH) {
        areaW -= getScrollBarWidth();
      }
      // A narrow list is centred or right-aligned; with hasScrollbar the background shrinks to the
      // list plus the style's left and right insets. Example: area 240, list 200, insets 10,
      // centred → list.x = areaX + 20, contentX += 15, contentWidth -= 30.
      if (listW < areaW)
      {
        int scrollBarReserve = 0;
        Attributes itemStyle;

        if ((this.hasScrollbar) && ((itemStyle = this.style) != null)) {
          scrollBarReserve = itemStyle.insetLeftFor(areaW) + itemStyle.insetRightFor(areaW);
        }

        if (this.centerAlign) {
          list.x = areaX + (areaW - listW) / 2;
          if (this.hasScrollbar)
            this.contentX += (areaW - listW - scrollBarReserve) / 2;
        }
        else if (this.rightAlign) {
          list.x = areaX + (areaW - listW);
          if (this.hasScrollbar) {
            this.contentX += areaW - listW - scrollBarReserve;
          }
        }
        if (this.hasScrollbar) {
          this.contentWidth -= areaW - listW - scrollBarReserve;
        }
        return;
      }
      list.x = areaX;
    }
  }

  /**
   * Enters the screen and marks it laid out; always true. isCancelled below does the reverse and
   * clears laidOut, so the next entry or paint lays the screen out again.
   */
  public final boolean isReady()
  {
    onEnter();
    this.laidOut = true;
    return true;
  }

  public final boolean isCancelled()
  {
    onExit();
    this.laidOut = false;
    return true;
  }

  /**
   * Lays the screen out if needed, attaches a child screen to the screen it covers, fires the show
   * events, shows the components and drawer, and makes this screen the focus owner and toast
   * target. Exceptions in the first block are swallowed and the rest still runs.
   */
  public void onEnter() {
    try {
      if (!this.laidOut) {
        layoutContent(GameScreen.getScreenWidth(), getDefaultHeight());
      }

      if (this.hasChildScreen) {
        resetChildScreens();
      }

      if (this.hasChildScreen)
      {
        // The dimming overlay is created only when none exists and dimBehind holds.
        if ((this.overlayPainter == null) && (this.dimBehind))
          this.overlayPainter = new ColorSwatch(1342177280);

        // The screen to cover is the current focus owner, or the current displayable when there is
        // none or it is this screen.
        Viewable mainScreen = Utils.focusOwner;
        if ((mainScreen == null) || (mainScreen == this))
          mainScreen = GameScreen.getCurrent();

        if ((mainScreen != this) && ((mainScreen instanceof BaseCanvas))) {
          Display2 mainDisplay = (mainScreen instanceof Display2) ? (Display2)mainScreen : null;

          if (mainDisplay != null)
          {
            // When this screen is already an ancestor of the current one, attach to its own parent.
            Display2 topScreen = mainDisplay;
            while ((topScreen != null) && ((topScreen.parentScreen instanceof Display2)))
            {
              topScreen = (Display2)topScreen.parentScreen;
              if (topScreen != this) {
                continue;
              }

              mainScreen = topScreen.parentScreen;
              mainDisplay = (mainScreen instanceof Display2) ? (Display2)mainScreen : null;

              break;
            }
          }

          // A screen that already has a parent adopts the covered screen as parent, unless the
          // covered screen's own parent is this one; then that back link is cleared, so the two
          // never name each other and paint and resetChildScreens cannot loop between them.
          if ((this.parentScreen != null) && (mainDisplay != null))
          {
            if (mainDisplay.parentScreen != this)
            {
              this.parentScreen = mainDisplay;
            }
            else {
              mainDisplay.parentScreen = null;
            }
          }
          else
            this.parentScreen = ((BaseCanvas)mainScreen);
        }
      }

      // The "show-first" event fires only once for each screen object.
      if (!this.shownBefore) {
        EventBus.dispatch("show-first", this, null);
        this.shownBefore = true;
      }
      EventBus.dispatch("show", this, null);

      Component[] children = new Component[0];

      for (int i = 0; i < children.length; i++) {
        Component child = children[i];
        child.owner = this;
        child.show();
      }

      if (this.mainList != null) {
        this.mainList.show();
      }
      if (this.softKeysEnabled) {
        if (rrMenu == null) {
          initMenus();
        }
        rrMenu.show();
      }

      if (this.titleBar != null) {
        this.titleBar.show();
      }
      this.softKeys.show();
    } catch (Exception localException) {
    }
    // Only a screen actually on display becomes the focus owner; the toast target is set either
    // way.
    if (isShown()) {
      Utils.focusOwner = this;
    }
    Toast.setCurrentScreen(this);

    if (this.background != null) {
      this.background.activate();
    }
    if (this.rimPainter != null) {
      this.rimPainter.activate();
    }
    this.lastInputTime = System.currentTimeMillis();
    // A stored event time in the future, after the clock was set back, is pulled to now.
    if (System.currentTimeMillis() - this.lastEventTime < 0L)
      this.lastEventTime = System.currentTimeMillis();
    // Undoes destroy, so paint works again.
    this.destroyed = false;
  }

  /**
   * Undoes onEnter: stops key repeat emulation, drops the dimming overlay, fires "hide", hides the
   * components and detaches the toast if it belongs to this screen.
   */
  public void onExit() {
    if (this.hasChildScreen) {
      resetChildScreens();
    }
    if (Utils.keyRepeatEmulation) {
      this.lastKeyCode = 0;
      this.keyRepeatTime = 0L;
    }
    this.overlayPainter = null;

    EventBus.dispatch("hide", this, null);

    Component[] children = new Component[0];
    for (int i = 0; i < children.length; i++) {
      children[i].hide();
    }
    if (this.mainList != null) {
      this.mainList.hide();
    }

    if (this.titleBar != null) {
      this.titleBar.hide();
    }

    if (Toast.display.owner == this) {
      Toast.setCurrentScreen((Display2)null);
    }

    if (this.background != null) {
      this.background.deactivate();
    }

    if (this.rimPainter != null) {
      this.rimPainter.deactivate();
    }

    this.softKeys.hide();
  }

  /**
   * Takes a new style: releases the old one when it is a different object, copies its background
   * and border painters, restyles the list, decodes the alignment flags and reads attributes 2,
   * 258 and 116.
   */
  public void setStyle(Attributes attr)
  {
    if ((attr != this.style) && (this.style != null)) {
      this.style.release();
    }

    this.style = attr;
    this.background = attr.background;
    this.rimPainter = attr.border;

    if (this.mainList != null) {
      this.mainList.applyStyle(attr, true);
    }
    // Flags 0x30 both set mean vertical centre; 0x20 alone means bottom. Likewise 0x3 means
    // horizontal centre and 0x2 alone means right. Example: flags 0x23 → centre and bottom.
    this.verticalCenter = ((attr.flags & 0x30) == 48);
    this.bottomAlign = ((!this.verticalCenter) && ((attr.flags & 0x20) == 32));

    this.centerAlign = ((attr.flags & 0x3) == 3);
    this.rightAlign = ((!this.centerAlign) && ((attr.flags & 0x2) == 2));

    this.hasScrollbar = ((attr.flags & 0x400) == 1024);

    this.hasInset = ((attr.flags & 0x1000) == 4096);
    this.titleStyle = ((Attributes)attr.getObject(2));

    // A title style restyles the title; without one the title is marked unmeasured, and in both
    // cases it is measured again when the screen is already laid out.
    if ((this.titleStyle != null) && (this.titleBar != null)) {
      this.titleBar.setStyle(this.titleStyle);
      if (this.laidOut) {
        int width = this.screenWidth - (this.marginLeft + this.marginRight);
        this.titleBarHeight = this.titleBar.measure(width, width, this.bodyY);
      }
    }
    else if ((this.titleBar != null) && (this.titleBar.measured)) {
      this.titleBar.measured = false;
      if (this.laidOut) {
        int width = this.screenWidth - (this.marginLeft + this.marginRight);
        this.titleBarHeight = this.titleBar.measure(width, width, this.bodyY);
      }
    }

    Boolean boolAttr = attr.getBoolAttr(258);
    if (boolAttr != null) {
      this.showScrollIndicator = boolAttr.booleanValue();
    }

    boolAttr = attr.getBoolAttr(116);
    if (boolAttr != null) {
      this.hasChildScreen = boolAttr.booleanValue();
    }

    applyStyle(attr, true);
  }


  /**
   * Only with bypassLayout false: on a laid-out screen attribute 32713 sets all four margins, then
   * -2, -4 and -5 override left, top and bottom (horizontal values resolve against the width,
   * vertical against bodyY); the list, background and rim are then restyled.
   */
  public final void applyStyle(Attributes attributes, boolean bypassLayout)
  {
    if ((!bypassLayout) && (this.laidOut)) {
      AttrValue value = null;
      if ((value = (AttrValue)attributes.getObject(32713)) != null) {
        int margin = value.resolve(this.screenWidth);
        this.marginLeft = margin;
        this.marginRight = margin;
        this.marginTop = margin;
        this.marginBottom = margin;
      }

      if ((value = (AttrValue)attributes.getObject(-2)) != null) {
        this.marginLeft = value.resolve(this.screenWidth);
      }
      if ((value = (AttrValue)attributes.getObject(-4)) != null) {
        this.marginTop = value.resolve(this.bodyY);
      }
      if ((value = (AttrValue)attributes.getObject(-5)) != null) {
        this.marginBottom = value.resolve(this.bodyY);
      }
    }

    if (!bypassLayout) {
      if (this.mainList != null) {
        this.mainList.applyStyle(attributes, bypassLayout);
      }

      if (this.background != null) {
        this.background.applyStyle(attributes);
      }

      if (this.rimPainter != null)
        this.rimPainter.reset();
    }
  }

  /**
   * Empties and drops the context menu and repaints; nothing happens when none is open.
   */
  public final void closeMenu() {
    if (activeMenu != null) {
      if ((!menuWasCancelled) && (!(this instanceof DownloadManagerPanel))) {
        skipNextEvent = true;
      }
      activeMenu.removeAll();
      activeMenu = null;
      scheduleRepaint();
    }
  }

  public boolean pointerPressedHandler(int x, int y) {
    return false;
  }

  /**
   * Adds command to the context menu being built: enabled commands get style 75 and kind 3,
   * disabled ones style 81 and kind 0, which handleMenuKey and closeMenuIfMarked skip.
   */
  public static void dispatchCommand(Command2 command)
  {
    if (activeMenu != null) {
      Attributes softKeyAttrs = command.enabled ? Utils.styleTable[75] : Utils.styleTable[81];

      SubMenuItem menuItem = SubMenuItem.create(command, activeMenu, softKeyAttrs, true);
      menuItem.kind = ((command.enabled) ? 3 : 0);
      activeMenu.addItem(menuItem);
    }
  }

  /**
   * Builds a context menu at the touch point. It is ignored while the soft-key menu is open; any
   * previous menu is discarded, onMenuOpened fills the new one, and an empty result is closed at
   * once.
   */
  public void pointerReleasedHandler(int lastTouchX, int lastTouchY) {
    if (this.softKeys.isActive)
    {
      return;
    }

    synchronized (lock) {
      if (activeMenu != null)
      {
        activeMenu.removeAll();
        activeMenu = null;
      }

      Attributes softKeyAttrs = Utils.styleTable[67];
      activeMenu = new ItemList(false);

      activeMenu.owner = this;
      onMenuOpened(lastTouchX, lastTouchY);

      if (activeMenu.size() == 0) {
        closeMenu();
        return;
      }

      // The menu width is the widest label plus 50 px, written into attributes 58 and 59 of the
      // shared style entry 67 before that style is applied.
      int max = 0;

      int len = activeMenu.size();
      for (int i = 0; i < len; i++) {
        SubMenuItem menuItem = (SubMenuItem)activeMenu.getItem(i);
        char[] labelChars = menuItem.entry.getLabel().toCharArray();

        int w = menuItem.getStyle().getFont().charsWidth(labelChars, 0, labelChars.length);

        if (w > max) {
          max = w;
        }

      }

      max += 50;

      softKeyAttrs.put(58, new AttrValue(max, false));
      softKeyAttrs.put(59, new AttrValue(max, false));

      activeMenu.setStyle(softKeyAttrs);
      Component c = activeMenu;
      c.layoutAll(this.screenWidth, this.screenWidth, bodyY);

      // The menu is clamped to stay 5 px inside the right edge and above bodyY. Example: width
      // 240, menu 120, touch x 200 → limit 115, so x = 115.
      int maxWith = this.screenWidth - 5 - activeMenu.width;
      if (lastTouchX > maxWith) {
        activeMenu.x = maxWith;
      } else {
        activeMenu.x = lastTouchX;
      }
      int maxHeight = bodyY - 5 - activeMenu.height;
      if (lastTouchY > maxHeight) {
        activeMenu.y = maxHeight;
      } else {
        activeMenu.y = lastTouchY;
      }
      // Laid out again after positioning, with the chosen x and y.
      c = activeMenu;
      c.layoutAll(this.screenWidth, this.screenWidth, bodyY);
      scheduleRepaint();
    }
  }

  public void onMenuOpened(int x, int y)
  {
  }

  /**
   * Digit keys 1 to 9 (raw codes 49–57) pick entries 0 to 8 directly: '3' (51) selects entry 2.
   * Disabled entries (kind 0) are ignored; otherwise the entry is pressed in menuMode, or
   * activated, and the menu closed.
   */
  public final void handleMenuKey(int keyCode, int keyType, int rawKey, boolean menuMode) {
    int index;
    if ((rawKey >= 49) && (rawKey <= 57)) {
      index = rawKey - 49;
      if (index < activeMenu.size()) {
        SubMenuItem menuItem = (SubMenuItem)activeMenu.getItem(index);
        if (menuItem.kind != 0) {
          if (!menuItem.locked) {
            activeMenu.selectIndex(index);
          }
          if (menuMode) {
            menuItem.pressKey(0, 8);
            return;
          }
          menuItem.activate();
          closeOverlayAfterKey();
          closeMenu();
        }
      }
      return;
    }

    // Raw key -6 is turned into key -5 of type 8, so it acts as the select key on the menu.
    if (rawKey == -6) {
      keyCode = -5;
      keyType = 8;
    }

    if (menuMode) {
      activeMenu.pressKey(keyCode, keyType);
      return;
    }
    activeMenu.handleKeyRelease(keyCode, keyType);

    // The release may have closed the menu already. Raw -5 resets the browser overlay first; -5,
    // -6 and -7 then close the menu, and every other key leaves it open.
    if (activeMenu != null) {
      if (rawKey == -5) {
        closeOverlayAfterKey();
      }
      else if ((rawKey != -6) && (rawKey != -7)) {
        return;
      }
      closeMenu();
    }
  }

  /**
   * Lets the active browser page reset its state after a menu choice or soft-key action.
   */
  public static void closeOverlayAfterKey()
  {
    if (Utils.mainScreen.activePage instanceof BrowserPage) {
      ((BrowserPage)Utils.mainScreen.activePage).resetState();
    }
  }

  /**
   * Selects the first enabled entry (kind 3); does nothing when there is none.
   */
  public static void closeMenuIfMarked()
  {
    Component[] items = activeMenu.getChildren();
    for (int i = 0; i < items.length; i++)
      if (((SubMenuItem)items[i]).kind == 3) {
        activeMenu.selectIndex(i);
        return;
      }
  }

  /**
   * The per-frame tick: it does nothing before the first layout, then advances every visible
   * component under the lock. Any exception ends the tick silently.
   */
  public void update(long currentTime, BoundsAccumulator dirty)
  {
    if (!this.laidOut) {
      return;
    }

    this.lastEventTime = currentTime;

    synchronized (this.lock) {
      try
      {
        // Long press without movement shows the progress indicator.
        if ((this.pointerMoves == 0) && (this.pointerDown))
        {
          // The long-press indicator appears once a still press is older than 400 ms and keeps
          // ticking until the pointer moves or lifts.
          if ((currentTime - this.pressTime > 400L) || (this.longPressShown))
          {
            if (this.longPressIndicator == null) {
              this.longPressIndicator = new Caption(null, false, -1, 2, Utils.styleTable[236]);
            }

            if (!((Caption)this.longPressIndicator).measured) {
              this.longPressIndicator.layoutAll(this.screenWidth, this.screenWidth, this.bodyY);
            }

            this.longPressIndicator.onEvent(currentTime, dirty);
            this.longPressShown = true;
          }
        } else {
          this.longPressShown = false;
        }

        int previousScrollY = 0;
        if (this.mainList != null)
          previousScrollY = this.mainList.scrollY;

        // The soft-key menu state is sampled before the soft keys tick, so the list and drawer are
        // skipped for the whole tick if the menu was open at its start.
        boolean submenuVisible = this.softKeys.isActive;

        this.softKeys.onEvent(currentTime, dirty);

        if ((this.mainList != null) && (!submenuVisible)) {
          this.mainList.onEvent(currentTime, dirty);
        }

        if ((this.softKeysEnabled) && (rrMenu != null) && (!submenuVisible)) {
          rrMenu.onEvent(currentTime, dirty);

          if (!Utils.touchEnabled) {
            // Without touch the drawer asks for 259 (0x103: the list, the drawer overlay and bit
            // 0x1) on every tick.
            pendingRepaint |= 259;

            scheduleRepaint();
          }

          if (this.hintLabel.getText() != null) {
            this.hintLabel.onEvent(currentTime, dirty);
          }
        }

        if (activeMenu != null) {
          activeMenu.onEvent(currentTime, dirty);
        }

        if (this.titleBar != null) {
          this.titleBar.onEvent(currentTime, dirty);
        }

        if ((Toast.display != null) && (Toast.isVisible())) {
          Toast.display.tick(currentTime, dirty);
        }

        this.scrollIndicator.onEvent(currentTime, dirty);
        // A scroll change marks the indicator's rectangle dirty as well.
        if ((this.mainList != null) && (this.mainList.scrollY != previousScrollY)) {
          dirty.addRect(this.scrollIndicator.x, this.scrollIndicator.y, this.scrollIndicator.width, this.scrollIndicator.height);
        }

        if (Utils.keyRepeatEmulation) {
          int pendingKeyCode = this.lastKeyCode;
          long repeatStartTime = this.keyRepeatTime;
          // A soft key held longer than 100 ms is sent again; a timestamp in the future (clock set
          // back) also triggers it.
          if ((repeatStartTime != 0L) && (pendingKeyCode != 0) && ((currentTime - repeatStartTime > 100L) || (currentTime - repeatStartTime < 0L))) {
            emulateKeyRepeat(pendingKeyCode);
          }
        }
      }
      catch (Exception localException)
      {
      }
    }
  }

  /**
   * Paints the regions whose pendingRepaint bits are set: 0x2 list, 0x4 title, 0x8 bottom bar,
   * 0x10 left bar, 0x20 right bar, 0x40 soft-key bar and clock, 0x100 drawer overlay, 0x200 scroll
   * indicator. Layout is redone first when needed.
   */
  public final void paint(Graphics g) {
    Graphics2 g2d = new Graphics2(g);
    if (this.destroyed)
    {
      return;
    }

    if (!this.laidOut) {
      layoutContent(GameScreen.getScreenWidth(), getDefaultHeight());
    } else if (this.layoutPending) {
      layoutChildren(0, 0, this.screenWidth, this.bodyY);
      this.layoutPending = false;
    }

    synchronized (this.lock) {
      // Bit 0x1 or 0x2 widens to 0x103, so the list and drawer overlay repaint together.
      if ((pendingRepaint & 0x3) != 0) {
        pendingRepaint |= 259;
      }

      // Screens other than navigation pages repaint every region every frame; navigation pages
      // keep their mask, and in touch mode drop the title bit unless the page state is -4.
      if ((!(this instanceof NavigationPage)) && ((!(this instanceof Utils)) || (!(((Utils)this).activePage instanceof NavigationPage))))
      {
        pendingRepaint = -1;
      }
      else {
        Display2 activePage = this;
        if ((this instanceof Utils)) {
          activePage = ((Utils)this).activePage;
        }

        if ((Utils.touchMode) && (activePage.pageState != -4)) {
          pendingRepaint &= -5;
        }

      }

      if (Toast.isVisible()) {
        Toast.updateFlags();
      }

      boolean needsOverlayPaint = false;
      // When the covered screen is the main screen, the parent must repaint every frame while any
      // of its pages has a running page load (browser page) or a base menu open.
      if ((this.hasChildScreen) && (this.parentScreen == Utils.mainScreen) && (Utils.mainScreen != null)) {
        for (int slotIndex = 0; slotIndex < Utils.mainScreen.pageList.size; slotIndex++) {
          Display2 page = Utils.mainScreen.getPageAt(slotIndex);
          if (page != null) {
            if (page == Utils.browserPage) {
              LoadTask taskEntry = LoadTask.findById(slotIndex);
              if ((taskEntry != null) && (taskEntry.isActive())) {
                needsOverlayPaint = true;
                break;
              }
            }
            else if (isBaseMenuShown(page)) {
              needsOverlayPaint = true;
              break;
            }
          }
        }
      }

      // The parent is painted once after entry or resetChildScreens, and every frame while
      // needsOverlayPaint holds; all bits are then set so this screen paints entirely over it,
      // with the dim layer in between.
      if ((this.hasChildScreen) && (this.parentScreen != null) && ((!this.childScreenPainted) || (needsOverlayPaint)))
      {
        if (!this.childScreenPainted) {
          this.childScreenPainted = true;
        }
        this.parentScreen.paint(g);
        pendingRepaint = -1;
        if ((this.overlayPainter != null) && (this.overlayVisible)) {
          int h = this.screenHeight;
          this.overlayPainter.draw(0, 0, this.screenWidth, h, new Graphics2(g));
        }

      }

      // Fixed order: background, title and bottom bars, list, scroll indicator, right and left
      // bars, status image, toast, drawer, soft keys, clock, and the context menu last so it is on
      // top.
      paintBackground(g);
      paintBars(g);

      if ((pendingRepaint & 0x2) != 0) {
        pendingRepaint &= -3;
        paintScrollBar(g);
      }

      if ((pendingRepaint & 0x200) != 0) {
        pendingRepaint &= -513;
        paintHelp(g);
      }

      paintBottomBars(g2d);

      if ((this.statusImage != null) && (SettingsScreen.showStatus)) {
        // Drawn at the top right corner, only while SettingsScreen.showStatus is set.
        g.drawImage(this.statusImage, getWidth() - this.statusImage.getWidth(), 0, 0);
      }

      Toast.paintOverlay(g, this.screenWidth);

      if ((pendingRepaint & 0x100) != 0) {
        pendingRepaint &= -257;
        paintOverlay(g);
      }

      if ((pendingRepaint & 0x40) != 0) {
        paintSoftKeyBar(g);
      }
      // When the key hint is drawn, the clock, the long-press indicator and the context menu are
      // skipped for this frame.
      if (ShortcutHandler.drawKeyHint(this, g)) {
        return;
      }
      paintClock(g);

      // Between 400 and 800 ms the indicator is drawn centred on the press point (its width serves
      // for both offsets); outside that window the context menu opens at the press point. Example:
      // still press at x,y painted 900 ms later → pointerReleasedHandler(x, y).
      if ((this.longPressShown) && (this.pointerMoves == 0) && (!(Utils.mainScreen.activePage instanceof DownloadManagerPanel)) && (!(this instanceof ListEditScreen)))
      {
        if ((System.currentTimeMillis() - this.pressTime > 400L) && (System.currentTimeMillis() - this.pressTime < 800L))
        {
          this.longPressIndicator.paint(this.x - ((Caption)this.longPressIndicator).width / 2, this.y - ((Caption)this.longPressIndicator).width / 2, 0, this.screenWidth, g2d);
        }
        else {
          pointerReleasedHandler(this.x, this.y);
        }
      }
      if (activeMenu != null)
        activeMenu.paint(activeMenu.x, activeMenu.y, 0, this.screenWidth, g2d);
    }
  }

  /**
   * Refreshes the cached HH:MM text at most once every 60 s (or when the clock went back), using
   * the HOUR_OF_DAY and MINUTE fields. With bit 0x40 set it draws either the active soft-key label
   * or the time; without it, it only checks whether the text or the active command changed and
   * then requests a repaint with 0x40.
   */
  public void paintClock(Graphics g)
  {
    long currentTime = System.currentTimeMillis();
    if ((currentTime - lastClockUpdate > 60000L) || (currentTime - lastClockUpdate < 0L)) {
      lastClockUpdate = currentTime;
      currentDate.setTime(System.currentTimeMillis());
      calendar.setTime(currentDate);

      int hour = calendar.get(11);
      int minute = calendar.get(12);

      StringBuffer s1 = new StringBuffer();
      s1.append(Utils.twoDigits(hour));
      s1.append(":");
      s1.append(Utils.twoDigits(minute));
      clockText = s1.toString();
    }

    String text = clockText;
    boolean isMainScreen = false;
    Display2 activePage;
    if (!(this instanceof Utils)) {
      activePage = this;
    } else {
      isMainScreen = true;
      activePage = Utils.mainScreen.activePage;
    }
    Command2 labelCommand = null;

    if ((activePage != null) && (activePage.softKeys != null)) {
      labelCommand = activePage.softKeys.lastCommand;
    }

    if ((pendingRepaint & 0x40) != 0) {
      pendingRepaint &= -65;

      ShortcutHandler.getInstance();
      // Nothing is drawn while shortcuts are being captured, or while the main screen shows a base
      // menu in dropdown mode.
      if ((ShortcutHandler.isCapturing()) || ((dropdownMode != 0) && (isMainScreen) && (isBaseMenuShown(activePage))))
      {
        return;
      }

      // A page with a last soft-key command, its menu closed and no popup shows that command's
      // label in place of the time; the "lighton"/"lightoff" event follows the theme.
      if ((labelCommand != null) && (!activePage.softKeys.isActive) && (!Utils.popupActive)) {
        SubMenuItem activeLabel = activePage.softKeys.activeLabel;
        if (activeLabel != null) {
          EventBus.dispatch(Utils.theme == 0 ? "lighton" : "lightoff", activeLabel, null);

          int labelX = activePage.softKeys.x + activeLabel.x;

          activeLabel.paint(labelX, activePage.softKeys.y + activeLabel.y, labelX, labelX + activeLabel.width, new Graphics2(g));
        }
        return;
      }

      if (drawTimeLabel)
        paintSoftKeyLabel(g, text);
    }
    else
    {
      // Unchanged text and command leave the bar alone; a change (12:59 → 13:00) sets 0x40 so the
      // next paint draws it.
      if ((lastClock.equals(text)) && (lastClockPalette == labelCommand))
        return;
      lastClock = text;
      lastClockPalette = labelCommand;
      pendingRepaint |= 64;
      scheduleRepaint();
    }
  }

  /**
   * True when the page shown (the active page for the main screen) has an active load task: the
   * page host of a NavigationPage or the overlay of a BrowserPage.
   */
  public static boolean isBaseMenuShown(BaseCanvas screen)
  {
    LoadTask overlay = null;
    if (screen == Utils.mainScreen)
      screen = Utils.mainScreen.activePage;
    if ((screen instanceof NavigationPage)) {
      overlay = ((NavigationPage)screen).getPageHost();
    } else if ((screen instanceof BrowserPage)) {
      overlay = ((BrowserPage)screen).getOverlay();
    }
    if ((overlay != null) && (overlay.isActive()))
      return true;
    return false;
  }

  /**
   * Draws label centred at the bottom, nothing in touch mode, in a colour chosen by theme. Anchor
   * 17 is HCENTER|TOP, and y = height - font height / 2 - 13: 320 - 8 - 13 = 299 for a 16 px font.
   */
  protected final void paintSoftKeyLabel(Graphics gfx, String label)
  {
    if (Utils.touchMode) {
      return;
    }
    Font f = Utils.getFont(0, 0, 8);

    gfx.setFont(f);

    if (Utils.theme == 0) {
      gfx.setColor(16777215);
    }
    else {
      gfx.setColor(3558238);
    }
    int halfWidth = getWidth() >> 1;

    gfx.drawString(label, halfWidth, getHeight() - (f.getHeight() >> 1) - 13, 17);

    // With underline, a help icon loaded once and kept is drawn one pixel after half the label
    // width past the centre, at the same 13 px offset.
    if (this.underline) {
      if (this.helpIcon == null)
        this.helpIcon = Utils.loadImage("bz");
      if (this.helpIcon != null) {
        int x = halfWidth + f.stringWidth(label) + 1;
        int y = getHeight() - (this.helpIcon.getHeight() >> 1) - 13;
        gfx.drawImage(this.helpIcon, x, y, 17);
      }

    }

  }

  /**
   * Builds year_month_day_hour_minute_second_, each part followed by an underscore, including the
   * last. Calendar months count from 0, hence the +1: March is 2 + 1 = 3.
   */
  public static String currentTimestamp()
  {
    currentDate.setTime(System.currentTimeMillis());
    calendar.setTime(currentDate);

    int year = calendar.get(1);

    int month = calendar.get(2) + 1;

    int day = calendar.get(5);

    int hour = calendar.get(11);

    int minute = calendar.get(12);

    int second = calendar.get(13);

    StringBuffer timeBuffer = new StringBuffer();

    timeBuffer = appendTwoDigits(timeBuffer, year);
    timeBuffer = appendTwoDigits(timeBuffer, month);
    timeBuffer = appendTwoDigits(timeBuffer, day);
    timeBuffer = appendTwoDigits(timeBuffer, hour);
    timeBuffer = appendTwoDigits(timeBuffer, minute);
    timeBuffer = appendTwoDigits(timeBuffer, second);

    return timeBuffer.toString();
  }

  private static StringBuffer appendTwoDigits(StringBuffer sb, int value) {
    sb.append(Utils.twoDigits(value));
    sb.append("_");
    return sb;
  }

  /**
   * Drawn only while the star drawer is open and the soft key menu is closed. With touch, the selected item's text shows 25 px
   * above the bottom inset and bit 0x100 stays set, so it repaints every frame. Without touch the
   * hint text is cleared, which also stops onEvent ticking it.
   */
  protected void paintOverlay(Graphics g) {
    if ((this.softKeysEnabled) && (Utils.shortcutMode) && (rrMenu != null) && (!this.softKeys.isActive)) {
      Graphics2 g2d = new Graphics2(g);
      rrMenu.paint(rrMenu.x, rrMenu.y, 0, this.screenWidth, g2d);

      CommandItem label = (CommandItem)rrMenu.selectedItem;

      if ((label != null) && (Utils.touchEnabled)) {
        // The bit stays set, so the hint repaints on every frame while the drawer is open.
        pendingRepaint |= 256;
        this.hintLabel.setText(label.getText());
        this.hintLabel.measure(this.screenWidth, this.screenWidth, getHeight());
        this.hintLabel.paint(rrMenu.x, getHeight() - getBottomInset() - 25, 0, this.screenWidth, g2d);
        return;
      }
      this.hintLabel.setText(null);
    }
  }

  /**
   * Draws the scroll indicator only when the list is taller than its viewport, computeScroll's
   * result in from the right margin and level with the list top; its position is updated even when
   * it is hidden.
   */
  protected void paintHelp(Graphics g)
  {
    if ((this.mainList != null) && (this.mainList.height > this.clipHeight)) {
      int right = this.screenWidth - this.marginRight;
      int barX = right - this.scrollIndicator.computeScroll(this.screenWidth, this.clipHeight, this.mainList.height, this.mainList.scrollY);

      this.scrollIndicator.x = barX;
      this.scrollIndicator.y = this.mainList.y;

      if (this.showScrollIndicator)
        this.scrollIndicator.paint(barX, this.scrollIndicator.y, barX, right, new Graphics2(g));
    }
  }

  /**
   * In panel mode the panel (held in titleBar) is painted instead of a bar. Otherwise the popup
   * replaces the soft keys when soft keys are enabled, a popup is active and this is not a
   * HelpMenuItem. drawTimeLabel follows whether the chosen menu is hidden.
   */
  public void paintSoftKeyBar(Graphics gfx)
  {
    Graphics2 gfx2 = new Graphics2(gfx);

    if (this.panelMode) {
      Component content = this.titleBar;
      content.paint(content.x, content.y, content.x, content.x + content.width, gfx2);

      return;
    }

    Component menu = (!this.softKeysEnabled) || (!Utils.popupActive) || (Utils.popupMenu == null) || ((this instanceof HelpMenuItem)) ? this.softKeys : Utils.popupMenu;

    int right = menu.x + menu.width;
    if (menu.hidden) {
      drawTimeLabel = false;
    }
    else {
      drawTimeLabel = true;
    }
    menu.paint(menu.x, menu.y, menu.x, right, gfx2);
  }

  protected void paintBars(Graphics g)
  {
    Graphics2 gfx = new Graphics2(g);
    Component title = this.titleBar;
    // The title paints only when visible, outside panel mode, with bit 0x4 set and the clip
    // reaching above its bottom edge.
    if ((title != null) && (this.titleVisible) && (!this.panelMode) && (g.getClipY() < title.y + title.height) && ((pendingRepaint & 0x4) != 0)) {
      // Outside dropdown mode the bit is consumed; in dropdown mode it stays set, and a navigation
      // page with its soft-key menu open also asks for the soft-key bar.
      if (dropdownMode == 0) {
        pendingRepaint &= -5;
      } else if ((this instanceof NavigationPage) && (this.softKeys != null) && (this.softKeys.isActive))
      {
        pendingRepaint |= 64;
      }
      title.paint(title.x, title.y, title.x, title.x + title.width, gfx);
    }

    Component b = this.bottomBar;
    if ((b != null) && ((pendingRepaint & 0x8) != 0)) {
      pendingRepaint &= -9;
      b.paint(b.x, b.y, b.x, b.x + b.width, gfx);
    }
  }

  protected void paintBottomBars(Graphics2 gfx)
  {
    Component rightBarC = this.rightBar;
    if ((rightBarC != null) && ((pendingRepaint & 0x20) != 0)) {
      pendingRepaint &= -33;
      rightBarC.paint(rightBarC.x, rightBarC.y, rightBarC.x, rightBarC.x + rightBarC.width, gfx);
    }

    Component leftBarC = this.leftBar;
    if ((leftBarC != null) && ((pendingRepaint & 0x10) != 0))
    {
      // The left bar keeps its bit while input is suspended or a soft key is held, so it repaints
      // on the next frame too.
      if ((!Utils.inputSuspended) && (!softKeyHeld))
      {
        pendingRepaint &= -17;
      }

      // A held soft key on a navigation page with its menu open repaints everything.
      if ((softKeyHeld) && (((this instanceof NavigationPage)) || (((this instanceof Utils)) && ((((Utils)this).activePage instanceof NavigationPage)))) && (this.softKeys != null) && (this.softKeys.isActive))
      {
        pendingRepaint = -1;
      }
      leftBarC.paint(leftBarC.x, leftBarC.y, leftBarC.x, leftBarC.x + leftBarC.width, gfx);
    }
  }

  /**
   * Non-navigation screens draw the background over the content rectangle, navigation pages over
   * the clip rectangle. With no background a plain fill is drawn, except on a child screen, whose
   * parent must show through.
   */
  protected void paintBackground(Graphics g) {
    if (this.background != null) {
      if ((!(this instanceof NavigationPage)) && ((!(this instanceof Utils)) || (!(((Utils)this).activePage instanceof NavigationPage))))
      {
        this.background.draw(this.contentX, this.contentY, this.contentWidth, this.contentHeight, new Graphics2(g));
      }
      else {
        this.background.draw(this.clipX, this.clipY, this.clipWidth, this.clipHeight, new Graphics2(g));
      }
    }
    else if (!this.hasChildScreen) {
      g.setColor(16777215);
      g.fillRect(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
    }

    BaseWidget rim = this.rimPainter;
    // The rim is drawn around the content rectangle, enlarged by its own edge widths.
    if (rim != null)
      rim.draw(this.contentX - rim.left, this.contentY - rim.top, this.contentWidth + rim.left + rim.right, this.contentHeight + rim.top + rim.bottom, new Graphics2(g));
  }

  /**
   * Paints the main list clipped to the clip rectangle and restores the caller's clip after.
   * clipRect intersects, so the list is skipped when the region to paint misses the viewport.
   */
  public void paintScrollBar(Graphics g)
  {
    Graphics2 gfx = new Graphics2(g);
    ItemList list = this.mainList;
    if ((list != null) && (list.size() != 0)) {
      // A list that is not laid out is laid out here before painting.
      if (!list.isLaidOut()) {
        layoutChildren(0, 0, this.screenWidth, this.bodyY);
      }

      int x = g.getClipX();
      int y = g.getClipY();
      int w = g.getClipWidth();
      int h = g.getClipHeight();

      g.clipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);

      if (g.getClipHeight() > 0) {
        list.paint(list.x, list.y, list.x, list.x + list.width, gfx);
      }

      g.setClip(x, y, w, h);
    }
  }

  public String getTitle() {
    if (this.titleBar == null)
      return null;
    if (!(this.titleBar instanceof TextBlock)) {
      return null;
    }

    return ((TextBlock)this.titleBar).getText();
  }

  /**
   * A non-null title goes into the panel's text box in panel mode, into an existing TextBlock
   * title, or else replaces titleBar with a new TextBlock in style 49. null drops the title
   * outside panel mode. A laid-out, shown screen is measured, laid out and repainted at once.
   */
  public final void setTitle2(String title)
  {
    if (title != null) {
      if (this.panelMode) {
        ContentPanel panel = (ContentPanel)this.softKeys;
        if ((panel.contentBox instanceof TextBlock)) {
          ((TextBlock)panel.contentBox).setTextWithAttributes(title, (Attributes)null);
        }
      }
      else if ((this.titleBar != null) && ((this.titleBar instanceof TextBlock))) {
        ((TextBlock)this.titleBar).setText(title);
      } else {
        this.titleBar = new TextBlock(null, title, Utils.styleTable[49]);
        this.titleBar.owner = this;
        if (this.titleStyle != null)
          this.titleBar.setStyle(this.titleStyle);
      }
    } else if (!this.panelMode) {
      this.titleBar = null;
      this.titleBarHeight = 0;
    }
    if ((this.laidOut) && (super.isShown())) {
      if (this.titleBar != null) {
        int w = this.screenWidth - this.marginLeft - this.marginRight;
        if (this.rimPainter != null) {
          w -= this.rimPainter.left + this.rimPainter.right;
        }
        this.titleBarHeight = this.titleBar.measure(w, w, this.bodyY);
      }
      layoutChildren(0, 0, this.screenWidth, this.bodyY);
      scheduleRepaint();
    }
  }

  /**
   * In panel mode any component other than the panel becomes the panel's content. Otherwise it
   * becomes titleBar; it is measured only when the width exceeds 1 px, which is not yet the case
   * before the first layout.
   */
  public final void setContent(Component cb)
  {
    if ((this.panelMode) && (cb != this.softKeys)) {
      ContentPanel panel = (ContentPanel)this.softKeys;
      panel.contentBox = cb;
      cb.parent = panel;
      panel.relayout();
      return;
    }

    this.titleBar = cb;
    if (cb != null) {
      int width = this.screenWidth - (this.marginLeft + this.marginRight);
      if (width > 1) {
        this.titleBarHeight = this.titleBar.measure(width, width, this.bodyY);
      }
      cb.owner = this;
    } else {
      this.titleBarHeight = 0;
    }
    if ((this.laidOut) || (super.isShown())) {
      layoutChildren(0, 0, this.screenWidth, this.bodyY);
      scheduleRepaint();
    }
  }

  public Component getContent()
  {
    return this.titleBar;
  }

  /**
   * The canvas key hooks of BaseCanvas run this screen's key handling.
   */
  public int keyPressed(int keyCode) {
    return onKeyPressed(keyCode);
  }

  public int keyReleased(int keyCode) {
    return onKeyReleased(keyCode);
  }

  public int keyRepeated(int keyCode) {
    return onKeyRepeated(keyCode);
  }

  /**
   * Keys are handled only with touchEnabled set and input not suspended; otherwise, or for a
   * locked left soft key or while keys are blocked, it returns 1. A special key returns 8, the
   * open drawer takes every key and returns 8, the soft keys return 6, and the rest gets
   * dispatchKeyResult's code.
   */
  public int onKeyPressed(int keyCode) {
    if ((Utils.touchEnabled) && (!Utils.inputSuspended)) {
      if ((Utils.leftSoftLocked) && (isSoftKeyPress(keyCode, getKeyType(keyCode))))
      {
        return 1;
      }
      if (Utils.blockKeys) {
        return 1;
      }
      this.lastInputTime = System.currentTimeMillis();

      synchronized (this.lock) {
        if (Utils.keyRepeatEmulation) {
          this.lastKeyCode = 0;
        }

        boolean handled = false;
        int keyType = -1;
        try
        {
          this.inputBusy = true;
          try
          {
            keyType = getKeyType(keyCode);
          } catch (Exception localException) {
          }
          // Type 0 is never recorded in the key bit masks.
          if (keyType != 0) {
            int bit = 1 << keyType;
            this.pressedKeys |= bit;
            this.releasedKeys &= ~bit;
          }

          handled = handleSpecialKey(keyCode);

          if (handled) {
            this.keyHandled = true;
            pendingRepaint |= 267;

            return 8;
          }
          if ((Utils.shortcutMode) && (Utils.touchEnabled) && (this.softKeysEnabled)) {
            if (rrMenu.handleKeyPress(keyCode, keyType)) {
              pendingRepaint |= 267;
            }

            return 8;
          }

          // The soft keys get the key first when their menu is open, or for a select key (type 8)
          // on a menu page or when a last command exists outside text mode.
          boolean flag = (this.softKeys.isActive) || ((keyType == 8) && ((isMenuPage()) || ((this.softKeys.lastCommand != null) && (!ReaderView.textMode))));

          // A mapped soft key of type 8 also goes to the soft keys, with its type cleared to 0.
          if ((keyType == 8) && (isKeyMapped(keyCode, keyType))) {
            flag = true;
            keyType = 0;
          }

          if (!flag) {
            handled = handleKeyInChild(keyCode, keyType);
          }
          if (!handled)
          {
            handled = this.softKeys.handleKeyPress(keyCode, keyType);
            if (handled)
            {
              // A soft key the soft keys took starts the repeat emulation that update drives.
              if ((Utils.keyRepeatEmulation) && ((isSoftKeyPress(keyCode, keyType)) || (isSoftKeyRelease(keyCode, keyType)))) {
                this.lastKeyCode = keyCode;
                this.keyRepeatTime = System.currentTimeMillis();
              }

              return 6;
            }
            if (this.softKeys.handlesAll)
            {
              return 6;
            }
          }

          return dispatchKeyResult(keyCode, handled, keyType);
        }
        finally {
          // Repaints once if the key was handled or a repaint was deferred meanwhile; key types 1
          // and 6 also reset the scroll indicator's fade.
          if ((handled) || (this.inputPending)) {
            this.inputPending = false;
            if ((keyType == 1) || (keyType == 6)) {
              this.scrollIndicator.resetFade();
            }
            requestRepaint();
          }
          this.inputBusy = false;
        }
      }
    }
    return 1;
  }

  /**
   * Lets the bar belonging to the current page state take the key, updates visible, steps
   * pageState for unhandled keys, sets repaint bits for the change and returns a code for the
   * resulting state.
   */
  private int dispatchKeyResult(int keyCode, boolean handled, int keyType)
  {
    boolean leftBarHandled = false;
    boolean bottomBarHandled = false;
    boolean rightBarHandled = false;

    // The left bar takes keys in state -2, the right bar in -3, and the bottom bar in -1 only when
    // there is no left bar.
    if ((this.leftBar != null) && (isBottomMenuPage())) {
      leftBarHandled = this.leftBar.handleKeyPress(keyCode, keyType);
    }

    if ((this.rightBar != null) && (isSideMenuPage())) {
      rightBarHandled = this.rightBar.handleKeyPress(keyCode, keyType);
    }

    if ((this.bottomBar != null) && (isFirstMenuPage()) && (this.leftBar == null)) {
      bottomBarHandled = this.bottomBar.handleKeyPress(keyCode, keyType);
    }

    // On the main screen, visible is false with more than one page and otherwise follows
    // isNavigable; every other screen is visible. Page states change only when visible is false.
    if (FormNavigator.getCurrent() == Utils.mainScreen) {
      if (Utils.mainScreen.pageList.size > 1)
        this.visible = false;
      else
        this.visible = Utils.mainScreen.isNavigable();
    }
    else {
      this.visible = true;
    }

    if (!this.visible)
    {
      boolean labelPageActive = (this.softKeys.selectedKey) && (this.softKeys.isActive);

      // An unhandled type-1 key, other than '2' (50), steps the state down: to -1 with no bars,
      // one step down in the all-bars layout, or toward -2 in the bottom-only layout.
      if ((!handled) && (!leftBarHandled) && (!rightBarHandled) && (keyType == 1) && (keyCode != 50))
      {
        this.previousPageState = this.pageState;
        if ((this.bottomBar == null) && (this.leftBar == null) && (this.rightBar == null) && (this.titleBar != null))
        {
          this.pageState = -1;
          if ((!labelPageActive) && (this.previousPageState != this.pageState)) {
            pendingRepaint |= 263;
          }
        }
        else if ((this.bottomBar != null) && (this.leftBar != null) && (this.rightBar != null) && (!this.dismissPending))
        {
          // In the all-bars layout titleBar must be an ItemList; its size decides the floor.
          int itemCount = ((ItemList)this.titleBar).size();

          this.pageState -= 1;

          // With one item the state stops at -3, otherwise at -4. Example: one item, 0 → -1 → -2 →
          // -3 → -3.
          if ((itemCount == 1) && (this.pageState <= -3)) {
            this.pageState = -3;
          }
          if ((this.pageState <= -4) && (itemCount >= 2)) {
            this.pageState = -4;
          }
          if ((!labelPageActive) && (this.previousPageState != this.pageState)) {
            if (this.pageState == -1)
              pendingRepaint |= 267;
            else if (this.pageState == -2)
              pendingRepaint |= 24;
            else if (this.pageState == -3)
              pendingRepaint |= 48;
            else if (this.pageState == -4)
              pendingRepaint |= 36;
          }
        }
        else if ((this.bottomBar != null) && (this.leftBar == null) && (this.titleBar != null) && (!bottomBarHandled))
        {
          // At -1 with a single page the key is left alone and 1 is returned.
          if ((this.pageState == -1) && (Utils.mainScreen.pageList.size == 1)) {
            return 1;
          }
          this.pageState -= 1;

          if (this.pageState <= -2) {
            this.pageState = -2;
          }
          if (!labelPageActive) {
            if (this.pageState == -1)
              pendingRepaint |= 267;
            else if (this.pageState == -2)
              pendingRepaint |= 12;
          }
        }
        else if (this.dismissPending) {
          this.dismissPending = false;
        }
      }

      // A type-6 key, other than '8' (56), steps back up: straight to 0 with no bars, or by one
      // toward 0 in the bottom layouts, with repaint bits chosen for the new state.
      if ((keyType == 6) && (keyCode != 56))
      {
        this.previousPageState = this.pageState;
        if ((this.bottomBar == null) && (this.leftBar == null) && (this.rightBar == null) && (this.titleBar != null))
        {
          this.pageState = 0;

          if (!labelPageActive) {
            pendingRepaint |= 263;
          }
        } else if (((this.bottomBar != null) && (this.leftBar != null) && (this.rightBar != null) && (!leftBarHandled) && (!rightBarHandled)) || ((this.bottomBar != null) && (this.leftBar == null)))
        {
          if (this.pageState < 0) this.pageState += 1;

          if (!labelPageActive) {
            if ((this.previousPageState < 0) && (this.pageState == 0))
              pendingRepaint |= 267;
            else if (this.pageState == -1)
              pendingRepaint |= 24;
            else if (this.pageState == -2)
              pendingRepaint |= 48;
            else if (this.pageState == -3)
              pendingRepaint |= 36;
          }
        }
      }
      if (!labelPageActive) {
        if (this.pageState == 0) {
          pendingRepaint |= 259;
        }
        if ((this.pageState != this.previousPageState) && ((this.previousPageState == -1) || (this.pageState == -1)))
        {
          pendingRepaint |= 64;
        }
        // Leaving -2 while a soft key is held clears the hold and repaints every region except the
        // title.
        if ((this.previousPageState == -2) && (this.previousPageState != this.pageState) && (softKeyHeld))
        {
          softKeyHeld = false;
          pendingRepaint |= 0xfffffffb;
        }
      }
      // Result codes: 3 in state -1 with a bottom bar, 4 in -2 with bottom and left bars (6 if the
      // soft-key menu is open), 5 in -3, 2 for a menu page, 0 otherwise, including every visible
      // screen.
      if (isFirstMenuPage())
        return 3;
      if (isBottomMenuPage()) {
        if (this.softKeys.isActive) {
          return 6;
        }
        return 4;
      }
      if (isSideMenuPage())
        return 5;
      if (isMenuPage()) {
        return 2;
      }
    }

    return 0;
  }

  /**
   * Screens of the listed types treat a repeat as a fresh press. Others drop an emulated repeat
   * whose timer was stopped (0), return 1 without touch, 8 in drawer mode, 1 when the soft keys
   * take it or their menu is open, and 1 when the list takes it.
   */
  public int onKeyRepeated(int keyCode) {

    if ((!(this instanceof NavigationPage)) && (!(this instanceof UrlInputPage)) && (!(this instanceof TaskDetailScreen)) && (!(this instanceof SaveImageScreen)) && (!(this instanceof BrowserPage)) && (!(this instanceof BookmarkOperateForm)))
    {
      if ((Utils.keyRepeatEmulation) &&
        (keyCode == this.lastKeyCode) && (this.keyRepeatTime == 0L)) {
        return 0;
      }

      if (!Utils.touchEnabled) {
        return 1;
      }

      if ((Utils.shortcutMode) && (Utils.touchEnabled) && (this.softKeysEnabled)) {
        return 8;
      }

      boolean handled = false;

      try
      {
        this.inputBusy = true;
        this.lastInputTime = System.currentTimeMillis();
        int keyType = 0;
        try
        {
          keyType = getKeyType(keyCode);
        }
        catch (Exception localException)
        {
        }
        if (this.softKeys.handleKeyRepeat(keyCode, keyType)) {
          scheduleRepaint();
          return 1;
        }
        if (this.softKeys.isActive) {
          return 1;
        }
        handled = handleKeyFallback(keyCode, keyType);
        if (handled) {
          return 1;
        }
        return dispatchKeyResult(keyCode, handled, keyType);
      }
      finally {
        if ((handled) || (this.inputPending)) {
          this.inputPending = false;
          requestRepaint();
        }
        this.inputBusy = false;
      }
    }

    return onKeyPressed(keyCode);
  }

  /**
   * Handles a release in a fixed order: long-press flag, locks, repeat emulation, drawer, special
   * key, soft-key menu, select with right command, main list, soft keys, right command, then the
   * bars. The return code depends on the page state as in dispatchKeyResult.
   */
  public int onKeyReleased(int keyCode) {
    boolean handled = false;
    try {
      synchronized (this.lock) {
        // The release after a long press is swallowed once.
        if (BrowserPage.longPressed) {
          BrowserPage.longPressed = false;
          return 1;
        }
        if ((Utils.inputSuspended) || ((Utils.leftSoftLocked) && (isSoftKeyPress(keyCode, getKeyType(keyCode)))))
        {
          return 1;
        }
        if (Utils.blockKeys) {
          return 1;
        }
        // Releasing the emulated key stops its repeat; if the repeat had already stopped, the key
        // is forgotten and 1 returned.
        if ((Utils.keyRepeatEmulation) &&
          (keyCode == this.lastKeyCode)) {
          if (this.keyRepeatTime == 0L) {
            this.lastKeyCode = 0;
            return 1;
          }
          this.keyRepeatTime = 0L;
        }

        this.inputBusy = true;
        this.lastInputTime = System.currentTimeMillis();
        int keyType = 0;
        try
        {
          keyType = getKeyType(keyCode);
        }
        catch (Exception localException1) {
        }
        if (keyType != 0) {
          this.releasedKeys |= 1 << keyType;
        }

        // Drawer mode takes every release and returns 8; a select release also clears the held
        // state.
        if ((Utils.shortcutMode) && (Utils.touchEnabled) && (this.softKeysEnabled)) {
          // the release of the star key that opened the strip is taken here, not below
          this.keyHandled = false;
          if (rrMenu.handleKeyRelease(keyCode, keyType)) {
            pendingRepaint |= 267;
          }
          if (keyType == 8) {
            Utils.clearHeld();
          }
          return 8;
        }
        if (this.keyHandled)
        {
          this.keyHandled = false;
          pendingRepaint |= 267;
          return 8;
        }

        if ((Utils.shortcutMode) && (Utils.touchEnabled) && (this.softKeysEnabled)) {
          return 1;
        }
        if (this.softKeys.isActive) {
          handled = this.softKeys.handleKeyRelease(keyCode, keyType);
          if (handled) {
            scheduleRepaint();
          }
          return 6;
        }

        // A select key other than '5' (53) with a right command goes to the soft keys first when
        // the list is absent or locked and text mode is off.
        if ((keyType == 8) && (keyCode != 53) && (this.rightCommand != null)) {
          if ((!this.softKeys.isActive) && ((this.mainList == null) || (this.mainList.locked)) && (!ReaderView.textMode) && (handled = this.softKeys.handleKeyRelease(keyCode, keyType))) {
            scheduleRepaint();
            return 6;
          }
        }
        if (!handled) {
          handled = handleKeyInMain(keyCode, keyType);
        }
        if (!handled) {
          if ((!this.softKeys.isActive) && (handled = this.softKeys.handleKeyRelease(keyCode, keyType)))
          {
            closeOverlayAfterKey();
            pendingRepaint |= 64;
          }
        }
        // A select release nobody took fires the right command, when the list is absent or locked.
        if ((!handled) &&
          (keyType == 8) && (keyCode != 53) && (this.rightCommand != null)) {
          if ((!this.softKeys.isActive) && ((this.mainList == null) || (this.mainList.locked))) {
            dispatchToHandler(this.rightCommand);
            handled = true;
          }
        }

        if ((this.leftBar != null) && (isBottomMenuPage())) {
          this.leftBar.handleKeyRelease(keyCode, keyType);
        }

        if ((this.rightBar != null) && (isSideMenuPage())) {
          this.rightBar.handleKeyRelease(keyCode, keyType);
        }

        if ((isFirstMenuPage()) && (this.bottomBar != null) && (this.leftBar == null))
        {
          this.bottomBar.handleKeyRelease(keyCode, keyType);
        }

        if (isFirstMenuPage())
          return 3;
        if (isBottomMenuPage())
          return 4;
        if (isSideMenuPage())
          return 5;
        if (isMenuPage()) {
          return 2;
        }
        return 0;
      }
    }
    finally {
      if ((handled) || (this.inputPending)) {
        this.inputPending = false;
        requestRepaint();
      }
      this.inputBusy = false;
    }
  }

  public boolean handleKeyInChild(int keyCode, int keyType) {
    if (this.mainList == null) {
      return false;
    }
    return this.mainList.handleKeyPress(keyCode, keyType);
  }

  /**
   * Repeats reach the list only at the root state or on a visible screen.
   */
  protected boolean handleKeyFallback(int keyCode, int keyType) {
    if (this.mainList == null) {
      return false;
    }
    if ((!isRootPage()) && (!this.visible)) {
      return false;
    }
    return this.mainList.handleKeyRepeat(keyCode, keyType);
  }

  public boolean handleKeyInMain(int keyCode, int keyType) {
    if (this.mainList == null) {
      return false;
    }
    return this.mainList.handleKeyRelease(keyCode, keyType);
  }

  public void setCommandHandler(ActionListener2 handler) {
    this.commandHandler = handler;
  }

  public final ActionListener2 getListener() {
    return this.commandHandler;
  }

  /**
   * Adds command to the soft keys in style 75 and tracks the left and right commands. Type 4
   * becomes the right command and types 2, 3 and 7 the left command when none is set or the new
   * priority number is lower: priority 1 replaces priority 5. A changed bar height is handled by
   * refreshSoftKeys.
   */
  public void addCommand(Command2 command)
  {
    if (command == null) {
      return;
    }
    Attributes styleAttr = Utils.styleTable[75];

    int typ = command.getCommandType();
    if ((typ == 4) && ((this.rightCommand == null) || (this.rightCommand.getPriority() > command.getPriority())))
    {
      this.rightCommand = command;
    } else if (((typ == 2) || (typ == 3) || (typ == 7)) && ((this.leftCommand == null) || (this.leftCommand.getPriority() > command.getPriority())))
    {
      this.leftCommand = command;
    }
    this.softKeys.addStyledCommand(command, styleAttr);
    if (this.laidOut) {
      refreshSoftKeys();
    }
    if (super.isShown())
      scheduleRepaint();
  }

  public final SubMenuItem findCommandEntry(Command2 cmd)
  {
    return this.softKeys.getItemFor(cmd);
  }

  /**
   * Removes every soft-key command and forgets the left command; the right command reference is
   * kept.
   */
  public final void clearCommands()
  {
    this.softKeys.clearAll();
    if (this.laidOut) {
      refreshSoftKeys();
    }
    if (super.isShown()) {
      scheduleRepaint();
    }
    this.leftCommand = null;
  }

  public final void replaceCommand(Command2 oldCmd, Command2 newCmd)
  {
    Attributes styleAttr = Utils.styleTable[75];

    this.softKeys.replaceStyledCommand(oldCmd, newCmd, styleAttr);

    if ((super.isShown()) || (this.softKeys.isActive))
      scheduleRepaint();
  }

  /**
   * When the left command goes, a successor is picked among the remaining soft-key commands of
   * types 2, 3 and 7 with the lowest priority number. The key array ends at the first null, and
   * cmd itself is skipped because it is still listed until removed below.
   */
  public void removeCommand(Command2 cmd)
  {
    if (cmd == this.leftCommand) {
      this.leftCommand = null;
      Object[] keys = this.softKeys.getCommandKeys();
      for (int i = 0; i < keys.length; i++) {
        Command2 cur = (Command2)keys[i];
        if (cur == null)
          break;
        int typ = cur.getCommandType();
        if ((cur != cmd) && ((typ == 2) || (typ == 3) || (typ == 7)) && ((this.leftCommand == null) || (cur.getPriority() < this.leftCommand.getPriority())))
        {
          this.leftCommand = cur;
        }
      }

    }

    if (this.rightCommand == cmd) {
      this.rightCommand = null;
    }
    this.softKeys.removeCommand(cmd);
    if (this.laidOut) {
      refreshSoftKeys();
    }
    if (super.isShown())
      scheduleRepaint();
  }

  public final void replaceCommandPair(Command2 oldCmd, Command2 newCmd)
  {
    this.softKeys.replaceCommand(oldCmd, newCmd);

    if ((super.isShown()) || (this.softKeys.isActive))
      scheduleRepaint();
  }

  /**
   * Measures the soft-key bar again; if its height changed (say 40 → 0 after the last command
   * went), bottomPadding and bodyY follow and laidOut is cleared so the next paint or entry lays
   * the screen out anew.
   */
  protected void refreshSoftKeys()
  {
    if (this.panelMode) return;

    int oldHeight = this.softKeys.height;

    int newHeight = this.softKeys.computeHeight(this.screenWidth, this.screenHeight);

    if (newHeight != oldHeight) {
      this.bottomPadding = newHeight;
      this.bodyY = (this.screenHeight - newHeight);
      this.softKeys.y = this.bodyY;
      this.laidOut = false;
    }
  }

  /**
   * Replaces the commands shown for relatedComponent: the previous set is removed, each new
   * command not yet on the soft keys is added and recorded, and the component's own command
   * becomes the context command. relatedComponent must not be null, since commandOf reads its
   * field.
   */
  protected void setCommands(ItemList2 commands, Component relatedComponent)
  {
    this.focusItem = relatedComponent;

    if (commands != null) {
      Object[] arr = commands.items;

      if (this.commandList == null) {
        this.commandList = new ItemList2(arr.length);
      } else if (this.commandList.size > 0) {
        if (this.commandList != null) {
          Object[] oldArr = this.commandList.items;
          for (int i = 0; i < oldArr.length; i++) {
            Command2 cmd = (Command2)oldArr[i];
            if (cmd == null)
              break;
            removeCommand(cmd);
          }

        }

        // With no command left the bar takes no height.
        if (this.softKeys.commandCount() == 0) {
          this.bottomPadding = 0;
        }
        if (super.isShown()) {
          scheduleRepaint();
        }
        if (this.commandList != null) {
          this.commandList.clear();
        }
      }

      for (int i = 0; i < arr.length; i++) {
        Command2 cmd = (Command2)arr[i];
        if (cmd == null)
          break;
        if (!this.softKeys.containsCommand(cmd))
        {
          addCommand(cmd);
          this.commandList.add(cmd);
        }
      }

    }
    else if (this.commandList != null) {
      this.commandList.clear();
    }

    Command2 extra = commandOf(relatedComponent);
    if (extra != null) {
      this.softKeys.setContextCommand(extra);
    }

    if (isShown())
      scheduleRepaint();
  }

  public final void addCommandIfNotNull(Command2 cmd)
  {
    if (cmd != null) {
      this.softKeys.setContextCommand(cmd);
    }
  }

  protected Command2 commandOf(Component component) {
    return component.command;
  }

  /**
   * Removes every recorded command, whatever component it was set for, and forgets component as
   * focus item when it is that one; nothing happens when no commands are recorded.
   */
  protected final void removeCommandsOf(Component component) {
    if ((this.commandList != null) && (this.commandList.size > 0)) {
      Object[] arr = this.commandList.items;

      for (int i = 0; i < arr.length; i++) {
        Command2 cmd = (Command2)arr[i];
        if (cmd == null)
          break;
        removeCommand(cmd);
      }

      this.commandList.clear();

      if (this.softKeys.commandCount() == 0) {
        this.bottomPadding = 0;
      }

      if (this.focusItem == component) {
        this.focusItem = null;
      }
      if (super.isShown())
        scheduleRepaint();
    }
  }

  /**
   * Closes the soft-key menu and forwards cmd through the command group. An OutOfMemoryError while
   * handling it is caught and reported in a toast.
   */
  protected final void dispatchToHandler(Command2 cmd) {
    if (this.softKeys.isActive) {
      this.softKeys.setActive(false);
    }
    if (this.commandGroup != null)
      try {
        this.commandGroup.onAction(cmd, this);
      }
      catch (OutOfMemoryError localOutOfMemoryError) {
        Toast.showMessage("内存不足，请清空缓存或重启后重试。");
      }
  }

  /**
   * Releases one component unless it is the excluded one or null: the list held as titleBar is
   * handed to Utils.setMenu and its selected tab index to the main screen, other lists go to
   * Utils.setMenu, and an unlocked TabBar closes its selected tab.
   */
  private void releaseChild(Component exclude, Component child)
  {
    if ((exclude == child) || (child == null)) {
      return;
    }
    if ((child == this.titleBar) && ((child instanceof ItemList))) {
      int focusIndex = ((ItemList)child).selectedIndex;

      Utils.setMenu((ItemList)child);
      if (focusIndex != -1)
        Utils.mainScreen.selectTab(focusIndex);
    }
    else if ((child instanceof ItemList)) {
      Utils.setMenu((ItemList)child);
    }
    else if ((child instanceof TabBar)) {
      TabBar tabs = (TabBar)child;
      if (!tabs.locked)
        tabs.getTab(tabs.selected).close();
    }
  }

  /**
   * With the bottom bar excluded the main list is not released either. Every region is repainted
   * afterwards.
   */
  public void releaseChildren(Component exclude) {
    if (exclude == this.bottomBar)
      releaseChild(exclude, this.bottomBar);
    else {
      releaseChild(exclude, this.mainList);
    }
    releaseChild(exclude, this.titleBar);
    releaseChild(exclude, this.rightBar);
    releaseChild(exclude, this.leftBar);
    pendingRepaint = -1;
  }

  /**
   * In drawer mode every press is taken. Inside the drawer, x between 20 and width-40 selects the
   * visible item under it: total width 200 with 4 items gives 50 px each, so x = 95 (< 120)
   * selects item 1 after lastVisibleStart. The edge bands send key presses to the main screen.
   */
  public final boolean handlePointerInSoftKeys(int x, int y) {
    if (Utils.shortcutMode) {
      if (rrMenu.containsPoint(x - rrMenu.x, y - rrMenu.y))
      {
        Component[] items = CarouselBar.lastVisibleItems;
        int itemw = rrMenu.getTotalWidth() / items.length;

        int wd = getWidth();
        if ((x > 20) && (x < wd - 40)) {
          for (int i = 0; i < items.length; i++) {
            if (x < itemw * (i + 1) + 20) {
              rrMenu.setSelectedIndex(i + CarouselBar.lastVisibleStart);
              return true;
            }
          }
          return true;
        }
        // The key codes sent depend on the orientation setting: -3/-4 for 0, -1/-2 otherwise.
        if (SettingsScreen.orientation == 0)
        {
          if (x < 20) {
            Utils.mainScreen.onKeyPressed(-3);
            Utils.mainScreen.onKeyReleased(-3);
          } else if ((x > wd - 40) && (x < wd - 30)) {
            Utils.mainScreen.onKeyPressed(-4);
            Utils.mainScreen.onKeyReleased(-4);
          }
        }
        else
        {
          if (x < 20) {
            Utils.mainScreen.onKeyPressed(-1);
            Utils.mainScreen.onKeyReleased(-1);
          } else if ((x > wd - 40) && (x < wd - 30)) {
            Utils.mainScreen.onKeyPressed(-2);
            Utils.mainScreen.onKeyReleased(-2);
          }
        }
      }

      return true;
    }

    // Outside drawer mode only the drawer's bottom-left corner is taken: x < 25 and y between 40
    // and 5 px above the inset, i.e. 250 < y < 285 for height 320 and inset 30.
    if ((rrMenu.containsPoint(x - rrMenu.x, y - rrMenu.y)) && (x < 25) && (y < getHeight() - getBottomInset() - 5) && (y > getHeight() - 40 - getBottomInset()))
    {
      return true;
    }
    return false;
  }

  /**
   * The release counterpart. In drawer mode the bottom-right corner (40 px above the inset,
   * rightmost 30 px) hides the overlay, and otherwise the item under x is triggered; the release
   * is always taken. Outside drawer mode the same bottom-left corner as in the press hides the
   * overlay.
   */
  public final boolean handlePointerInMenu(int x, int y)
  {
    boolean result;
    if (Utils.shortcutMode) {
      boolean bottomArea = false;
      if ((y > getHeight() - 40 - getBottomInset()) && (x > getWidth() - 30)) {
        bottomArea = true;
      }
      if (!bottomArea) {
        if (rrMenu.containsPoint(x - rrMenu.x, y - rrMenu.y))
        {
          Component[] items = CarouselBar.lastVisibleItems;
          int itemw = rrMenu.getTotalWidth() / items.length;

          int wd = getWidth();

          // The first item whose right boundary lies past x is triggered, and only for 20 < x <
          // width-40.
          for (int i = 0; i < items.length; i++) {
            if ((x <= 20) || (x >= itemw * (i + 1) + 20) || (x >= wd - 40))
            {
              continue;
            }

            items[i].trigger();
            Utils.clearHeld();
            break;
          }
        }

      }
      else
      {
        Utils.hideOverlay();
      }

      result = true;
    }
    else {
      boolean result1 = rrMenu.containsPoint(x - rrMenu.x, y - rrMenu.y) && (x < 25) && (y < getHeight() - getBottomInset() - 5) && (y > getHeight() - 40 - getBottomInset());

      if (result1) {
        Utils.hideOverlay();
      }
      result = result1;
    }
    return result;
  }

  /**
   * Records the press for long-press detection, then offers it to the context menu, the open
   * soft-key menu and the components in turn. An open context menu takes every press except on a
   * DownloadManagerPanel page, where only a hit counts.
   */
  public final boolean handlePress(int px, int py) {
    boolean handled = false;
    this.pointerDown = true;
    this.pointerMoves = 0;
    this.x = px;
    this.y = py;
    this.lastInputTime = System.currentTimeMillis();
    try {
      this.inputBusy = true;

      if (activeMenu != null) {
        handled = activeMenu.handlePointerPressed(px - activeMenu.x, py - activeMenu.y);
        menuWasCancelled = handled;
        if (!(Utils.mainScreen.activePage instanceof DownloadManagerPanel)) {
          handled = true;
        }
      }
      else {
        menuWasCancelled = false;
      }

      if ((!handled) && (this.softKeys != null) && (this.softKeys.isActive)) {
        this.softKeys.handlePointerPressed(px - this.softKeys.x, py - this.softKeys.y);

        handled = true;
      }
      if (!handled) {
        handled = handlePointerInChildren(px, py);
      }
    }
    catch (Exception localException)
    {
    }
    finally {
      if ((handled) || (this.inputPending)) {
        this.inputPending = false;
        requestRepaint();
      }
      this.inputBusy = false;
    }

    return handled;
  }

  /**
   * Ends the press. The context menu takes the release, and is closed only when the preceding
   * press landed on it; an open soft-key menu comes next, then handlePointerEvent.
   */
  public final boolean handlePointerReleased(int px, int py) {
    boolean handled = false;
    this.pointerDown = false;
    try {
      this.inputBusy = true;
      if (activeMenu != null) {
        activeMenu.handlePointerReleased(px - activeMenu.x, py - activeMenu.y);

        handled = true;
        if (menuWasCancelled) {
          closeOverlayAfterKey();
          closeMenu();
        }
      }

      if ((!handled) && (this.softKeys != null) && (this.softKeys.isActive)) {
        this.softKeys.handlePointerReleased(px - this.softKeys.x, py - this.softKeys.y);

        handled = true;
      }
      if (!handled) {
        handled = handlePointerEvent(px, py);
      }
    }
    catch (Exception localException)
    {
    }
    finally {
      if ((handled) || (this.inputPending)) {
        this.inputPending = false;
        requestRepaint();
      }
      this.inputBusy = false;
    }

    return handled;
  }

  public final boolean handlePointerDragged(int px, int py) {
    boolean handled = false;
    // Any drag cancels the long press.
    this.pointerMoves++;
    try {
      this.inputBusy = true;
      if (activeMenu != null) {
        boolean changed = activeMenu.handlePointerDragged(px - activeMenu.x, py - activeMenu.y);

        if (changed) {
          scheduleRepaint();
        }
        handled = true;
      }

      if ((!handled) && (this.softKeys != null) && (this.softKeys.isActive)) {
        this.softKeys.handlePointerDragged(px - this.softKeys.x, py - this.softKeys.y);

        handled = true;
      }
      if (!handled) {
        handled = handlePointerInParent(px, py);
      }
    }
    catch (Exception localException)
    {
    }
    finally {
      if ((handled) || (this.inputPending)) {
        this.inputPending = false;
        requestRepaint();
      }
      this.inputBusy = false;
    }

    return handled;
  }

  /**
   * Order for presses: drawer, soft keys (search mode swallows the press there), right bar (state
   * -3), left bar (state -2), bottom bar outside search and text mode, main list (state 0, full
   * repaint), scroll indicator. The bar or list that takes it releases the others.
   */
  public boolean handlePointerInChildren(int px, int py) {
    this.lastInputTime = System.currentTimeMillis();
    boolean handled = false;
    if ((rrMenu != null) && (this.softKeysEnabled)) {
      handled = handlePointerInSoftKeys(px, py);
    }

    if ((!handled) && (this.softKeys != null)) {
      handled = this.softKeys.handlePointerPressed(px - this.softKeys.x, py - this.softKeys.y);

      if (handled) {
        closeOverlayAfterKey();
        pendingRepaint |= 64;
      }
      if (BrowserPage2.searchMode) {
        handled = true;
      }
    }
    if ((!handled) && (this.rightBar != null)) {
      handled = this.rightBar.handlePointerPressed(px - this.rightBar.x, py - this.rightBar.y);

      if (handled) {
        this.pageState = -3;
        releaseChildren(this.rightBar);
        pendingRepaint |= 32;
      }
    }
    if ((!handled) && (this.leftBar != null)) {
      handled = this.leftBar.handlePointerPressed(px - this.leftBar.x, py - this.leftBar.y);

      if (handled) {
        this.pageState = -2;
        releaseChildren(this.leftBar);
        pendingRepaint |= 16;
      }
    }

    if ((!handled) && (this.bottomBar != null) && (!BrowserPage2.searchMode) && (!ReaderView.textMode))
    {
      handled = this.bottomBar.handlePointerPressed(px - this.bottomBar.x, py - this.bottomBar.y);
    }

    if (!handled) {
      if (handled = handlePointerInMainList(px, py))
      {
        this.pageState = 0;
        releaseChildren(this.mainList);
        pendingRepaint |= 259;
      }
    }

    // When anything else took the press, the scroll indicator's pointer tracking is switched off.
    if (!handled) {
      handled = this.scrollIndicator.handlePointerPressed(px - this.scrollIndicator.x, py - this.scrollIndicator.y);
    }
    else
    {
      this.scrollIndicator.pointerActive = false;
    }
    return handled;
  }

  /**
   * Drags go to the scroll indicator, then the soft keys, then the main list, which drags only in
   * the root state and outside search mode.
   */
  public boolean handlePointerInParent(int px, int py) {
    if (this.scrollIndicator.handlePointerDragged(px - this.scrollIndicator.x, py - this.scrollIndicator.y))
    {
      scheduleRepaint();
      return true;
    }
    if (this.softKeys.handlePointerDragged(px - this.softKeys.x, py - this.softKeys.y))
    {
      scheduleRepaint();
      return true;
    }
    if (!BrowserPage2.searchMode) {
      boolean s = false;
      if ((this.mainList != null) && (this.pageState == 0)) {
        s = this.mainList.handlePointerDragged(px - this.mainList.x, py - this.mainList.y);
      }

      if (s) {
        scheduleRepaint();
        return true;
      }
    }
    return false;
  }

  /**
   * Release order: drawer corners, soft keys, left, right and bottom bars, the list (with the
   * outside-tap check), and the scroll indicator. A release following a long press is swallowed
   * once.
   */
  public boolean handlePointerEvent(int px, int py) {
    this.lastInputTime = System.currentTimeMillis();
    boolean handled = false;
    if (BrowserPage.longPressed) {
      BrowserPage.longPressed = false;
      return true;
    }

    if ((rrMenu != null) && (this.softKeysEnabled)) {
      handled = handlePointerInMenu(px, py);
    }

    if ((!handled) && (this.softKeys != null)) {
      handled = this.softKeys.handlePointerReleased(px - this.softKeys.x, py - this.softKeys.y);

      if (BrowserPage2.searchMode) {
        handled = true;
      }
    }
    if ((!handled) && (this.leftBar != null)) {
      handled = this.leftBar.handlePointerReleased(px - this.leftBar.x, py - this.leftBar.y);
    }
    if ((!handled) && (this.rightBar != null)) {
      handled = this.rightBar.handlePointerReleased(px - this.rightBar.x, py - this.rightBar.y);
    }

    if ((!handled) && (this.bottomBar != null) && (!handled) && (this.bottomBar != null) && (!BrowserPage2.searchMode) && (!ReaderView.textMode))
    {
      handled = this.bottomBar.handlePointerReleased(px - this.bottomBar.x, py - this.bottomBar.y);
    }

    if (!handled) {
      handled = handlePointerInScreen(px, py);
    }
    if (!handled) {
      handled = this.scrollIndicator.handlePointerReleased(px - this.scrollIndicator.x, py - this.scrollIndicator.y);
    }
    return handled;
  }

  public boolean handlePointerInMainList(int px, int py)
  {
    boolean handled = false;
    if (this.mainList != null) {
      handled = this.mainList.handlePointerPressed(px - this.mainList.x, py - this.mainList.y);
    }
    return handled;
  }

  /**
   * Outside tap on a child screen: the list's box extended up by the title height and down by at
   * most the viewport height, edges counting as outside. Example: list at y 40, title 20 → py ≤ 20
   * runs onBackKey.
   */
  public boolean handlePointerInScreen(int px, int py) {
    boolean handled = false;
    if (this.mainList != null) {
      handled = this.mainList.handlePointerReleased(px - this.mainList.x, py - this.mainList.y);
    }

    // A tap outside the content of a child screen acts as the back command.
    if ((!handled) && (this.hasChildScreen) && (this.dismissOnOutside))
    {
      if (this.mainList != null) {
        int minX = this.mainList.x;
        int minY = this.mainList.y;
        int maxX = minX + this.mainList.width;

        int maxY = minY + Math.min(this.clipHeight, this.mainList.height);

        if (this.titleBar != null)
          minY -= this.titleBar.height;
        if ((px <= minX) || (py <= minY) || (px >= maxX) || (py >= maxY))
          onBackKey();
      }
      else if ((px <= this.marginLeft) || (py <= this.marginTop) || (px >= this.screenWidth - this.marginRight) || (py >= this.bodyY - this.marginBottom))
      {
        onBackKey();
      }
    }

    return handled;
  }

  /**
   * Fires the left command, or the only soft-key command when exactly one exists; the array ends
   * at the first null. Always returns false.
   */
  protected boolean onBackKey() {
    if (this.leftCommand != null) {
      fireCommand(this.leftCommand);
    }
    else {
      Object[] o = this.softKeys.getCommandKeys();

      if (o != null) {
        int cnt = 0;
        for (int i = 0; i < o.length; i++) {
          if (o[i] == null)
            break;
          cnt++;
        }

        if (cnt == 1)
          fireCommand((Command2)o[0]);
      }
    }
    return false;
  }

  /**
   * The main list, or the focused item when there is none, gets the command first; then the
   * command handler. False only when neither takes it.
   */
  protected boolean fireCommand(Command2 cmd)
  {
    Component target = this.mainList != null ? this.mainList : getFocusedItem();

    if ((target != null) && (target.handleCommand(cmd))) {
      return true;
    }
    if (this.commandHandler != null) {
      this.commandHandler.onAction(cmd, this);
      return true;
    }
    return false;
  }

  /**
   * Gives the title's height back to the body; paintBars skips the title from now on.
   */
  public final void hideTitle() {
    this.titleVisible = false;
    this.bodyY = this.screenHeight;
    scheduleRepaint();
  }

  /**
   * Repaints every region. A taller screen moves the list's scroll offset by the growth, capped at
   * 0: -100 grown by 60 becomes -40, -30 becomes 0. A child screen passes the new size on to its
   * parent when isResizable allows.
   */
  public void sizeChanged(int width, int height)
  {
    pendingRepaint = -1;
    if (this.lock == null) {
      return;
    }

    boolean changed = true;
    if ((width == this.screenWidth) && (height == this.screenHeight)) {
      changed = false;
    }
    if (changed) {
      int hDiff;
      if ((this.screenHeight != 0) && ((hDiff = height - this.screenHeight) > 0) && (this.mainList != null))
      {
        int newScroll = this.mainList.getScroll() + hDiff;
        if (newScroll > 0) {
          newScroll = 0;
        }
        this.mainList.scrollTo(newScroll, false);
      }
      this.screenHeight = height;
      this.bodyY = (height - this.bottomPadding);
      this.bodyBottom = this.bodyY;
      this.screenWidth = width;
    }

    if (changed) {
      layoutContent(width, height);
    }
    if (this.hasChildScreen) {
      resetChildScreens();
    }
    if ((this.hasChildScreen) && (this.parentScreen != null) && (isResizable()))
    {
      this.parentScreen.sizeChanged(width, height);
    }
  }

  protected boolean isResizable() {
    return true;
  }

  public void addContent(Component item) {
    addItem(item, false);
  }

  /**
   * Focuses item in the main list; null clears the selection and a locked item is ignored. For a
   * nested item the path up to the list's direct child is collected, that child focused, then each
   * level down, stopping at an unfocusable level (kind 0) unless forced. An item outside the list
   * goes to the soft keys.
   */
  public void addItem(Component item, boolean force)
  {
    int index;

    if (item == null) {
      index = -1;
    } else {
      if (item.locked) {
        return;
      }

      index = this.mainList.elements.indexOf(item);
      if (index == -1)
      {
        // Walk up to the ancestor held directly by the main list, then focus down the path.
        ItemList2 path = new ItemList2();
        path.add(item);

        for (Component p = item.parent; p != null; p = p.parent) {
          if ((p.parent == this.mainList) && ((index = this.mainList.elements.indexOf(p)) != -1))
          {
            insertItem(index, p, force);

            for (int idx = path.size - 1; idx >= 0; idx--) {
              Component cur = (Component)path.get(idx);
              if ((cur.kind == 0) && (!force))
                return;
              ItemList targetList = (ItemList)cur.parent;
              targetList.focusAt(targetList.indexOf(cur), cur, 0, force);
            }

            return;
          }

          path.add(p);
        }

        if (index == -1) {
          this.softKeys.focusComponent(item);
          return;
        }
      }
    }

    insertItem(index, item, force);
  }

  public final void removeItemAt(int idx) {
    removeItem(idx);
  }

  /**
   * Re-focuses the item at idx with force; -1 clears the selection.
   */
  public void removeItem(int idx) {
    Component item = null;
    if (idx != -1) {
      item = this.mainList.getItem(idx);
    }
    insertItem(idx, item, true);
  }

  /**
   * Focuses item at idx when it is focusable or force is set, scrolling to the top for index 0; -1
   * clears the selection. A repaint is requested in every case except a locked item.
   */
  public void insertItem(int idx, Component item, boolean force)
  {
    if ((item != null) && (item.locked)) {
      return;
    }

    if ((idx != -1) && (item != null) && ((item.kind != 0) || (force)))
    {
      this.mainList.focusAt(idx, item, 0, force);
      if (idx == 0) {
        this.mainList.scrollTo(0, false);
      }
    }
    else if (idx == -1) {
      this.mainList.selectIndex(-1);
    }

    scheduleRepaint();
  }

  /**
   * Sets a bar, takes ownership, zeroes its cached height when removed and relays out a laid-out
   * screen; the left and right setters below do the same.
   */
  protected final void setBottomBar(Component c)
  {
    this.bottomBar = c;
    if (c == null) this.bottomBarHeight = 0; else {
      c.owner = this;
    }
    if (this.laidOut)
      layoutChildren(0, 0, this.screenWidth, this.bodyY);
  }

  protected final void setLeftBar(Component c)
  {
    this.leftBar = c;
    if (c == null) this.leftBarHeight = 0; else
      c.owner = this;
    if (this.laidOut) {
      layoutChildren(0, 0, this.screenWidth, this.bodyY);
    }
  }

  protected final void setRightBar(Component c)
  {
    this.rightBar = c;
    if (c == null) this.rightBarHeight = 0; else
      c.owner = this;
    if (this.laidOut)
      layoutChildren(0, 0, this.screenWidth, this.bodyY);
  }

  /**
   * With a list that has selectable items, returns the first item at or after the selection whose
   * kind is not 0; with no selection (-1) that is the first focusable item. Otherwise the list's
   * selected item, or focusItem when there is no list.
   */
  public Component getFocusedItem()
  {
    Component focus;
    if (this.mainList != null) {
      if (this.mainList.hasSelectable) {
        Component[] items = this.mainList.getChildren();

        for (int i = 0; i < items.length; i++) {
          if ((i < this.mainList.selectedIndex) ||
            (items[i].kind == 0)) continue;
          return items[i];
        }

      }

      focus = this.mainList.selectedItem;
    } else {
      focus = this.focusItem;
    }
    return focus;
  }

  public final boolean isSoftKeyActive() {
    return this.softKeys.isActive;
  }

  public void hideSoftKeys() {
    this.softKeys.setActive(false);
  }

  /**
   * Under the lock disposes the background, pauses the list, soft keys and title, and stops
   * painting until the next onEnter.
   */
  public final void destroy()
  {
    synchronized (this.lock) {
      if (this.background != null) {
        this.background.dispose();
      }
      if (this.mainList != null) {
        this.mainList.pause();
      }

      this.softKeys.pause();
      if (this.titleBar != null) {
        this.titleBar.pause();
      }
      this.destroyed = true;
    }
  }

  public final Viewable getDisplayable()
  {
    return this;
  }

  public void resetCommandGroup()
  {
    this.commandGroup = new ForwardingListener(this);
  }

  /**
   * Destroys the screen, disposes the list, releases MainMenu's tab menu owner if it is this
   * screen, and drops every listener and handler.
   */
  public void cleanup() {
    destroy();

    if (this.mainList != null) {
      this.mainList.dispose();
    }
    if (this == MainMenu.tabMenuOwner) {
      MainMenu.tabMenuOwner = null;
    }
    if (this.listener != null) {
      this.listener = null;
    }
    if (this.commandGroup != null) {
      this.commandGroup = null;
    }
    if (this.commandHandler != null) {
      this.commandHandler = null;
    }
  }

  public final void scrollBy(int delta)
  {
    if (this.mainList != null) {
      this.mainList.setScroll(this.mainList.getScroll() + delta);
      scheduleRepaint();
    }
  }

  public final void setListener(SelectionListener listener) {
    this.listener = listener;
  }

  protected void notifyListener(Component c) {
    if (this.listener != null)
      try {
        this.listener.onSelected(c);
      }
      catch (Exception localException) {
      }
  }

  /**
   * A hidden or fading scroll bar takes no width.
   */
  protected final int getScrollBarWidth() {
    int w = 0;
    if ((this.showScrollIndicator) && (!this.scrollIndicator.fadeEnabled))
    {
      w = this.scrollIndicator.width;
    }
    return w;
  }

  /**
   * Lays the screen out first when the viewport height is still 0.
   */
  public int getScrollHeight()
  {
    if (this.clipHeight == 0) {
      layoutChildren(0, 0, this.screenWidth, this.bodyY);
    }
    return this.clipHeight;
  }

  public static int getDefaultHeight()
  {
    int h = GameScreen.getScreenHeight();
    // Asked a second time when the first answer is 0.
    if (h == 0)
      h = GameScreen.getScreenHeight();
    return h;
  }

  public static int getFrameWidth()
  {
    return GameScreen.getScreenWidth();
  }

  public final SoftKeyMenu getSoftKeys() {
    return this.softKeys;
  }

  public void scrollTo(int offset, boolean animate)
  {
    if (this.mainList != null)
      this.mainList.scrollTo(offset, animate);
  }

  /**
   * A type-8 key that is not '5' (53) and not a left or right soft key.
   */
  public static boolean isSelectKey(int keyCode, int keyType)
  {
    if ((keyType == 8) && (keyCode != 53) && (!isSoftKeyPress(keyCode, keyType)) && (!isSoftKeyRelease(keyCode, keyType)))
    {
      return true;
    }
    return false;
  }

  /**
   * '5' itself, or any type-8 key that is not a soft key.
   */
  public static boolean isNonMenuKey(int keyCode, int keyType)
  {
    return (keyCode == 53) || ((keyType == 8) && (!isSoftKeyPress(keyCode, keyType)) && (!isSoftKeyRelease(keyCode, keyType)));
  }

  // The components' names for the key tests above and for the canvas key helpers.
  public static boolean isCommandKey(int keyCode, int keyType) {
    return isNonMenuKey(keyCode, keyType);
  }

  public static boolean isActionKey(int keyCode, int keyType) {
    return isNonMenuKey(keyCode, keyType);
  }

  public static boolean matchKey(int keyCode, int keyType) {
    return isNonMenuKey(keyCode, keyType);
  }

  public static boolean hitTest(int keyCode, int keyType) {
    return isNonMenuKey(keyCode, keyType);
  }

  public static boolean isSpecialKey(int keyCode, int keyType) {
    return isKeyMapped(keyCode, keyType);
  }

  public static int getKeyCode(int gameAction) {
    return getKeyCode2(gameAction);
  }

  public static String getKeyChar(int keyCode) {
    return getKeyName2(keyCode);
  }

  /**
   * Key types 1, 2, 5 and 6 are never soft keys; for other types GameScreen decides whether the
   * key is the left soft key, and isSoftKeyRelease below whether it is the right one.
   */
  public static boolean isSoftKeyPress(int keyCode, int keyType)
  {
    if ((keyType == 2) || (keyType == 5) || (keyType == 1) || (keyType == 6))
    {
      return false;
    }
    return GameScreen.isLeftSoft(keyCode, keyType);
  }

  public static boolean isSoftKeyRelease(int keyCode, int keyType)
  {
    if ((keyType == 2) || (keyType == 5) || (keyType == 1) || (keyType == 6))
    {
      return false;
    }
    return GameScreen.isRightSoft(keyCode, keyType);
  }

  public static boolean isKeyMapped(int keyCode, int keyType)
  {
    return GameScreen.getInstance().isSoftKey(keyCode, keyType);
  }

  /**
   * Marks the whole screen dirty.
   */
  public final void paintFrameBuffer(BoundsAccumulator dirty) {
    dirty.addRect(0, 0, this.screenWidth, getDefaultHeight());
  }

  public final Attributes getStyle() {
    return this.style;
  }

  /**
   * Sends the event to the bus with this screen as target, then to the scroll indicator, soft
   * keys, list, title and a visible toast.
   */
  public final void fireEvent(String type, Object source)
  {
    EventBus.dispatch(type, this, source);
    this.scrollIndicator.handleEvent(type, source);
    this.softKeys.handleEvent(type, source);
    if (this.mainList != null) {
      this.mainList.handleEvent(type, source);
    }

    if (this.titleBar != null) {
      this.titleBar.handleEvent(type, source);
    }
    if ((Toast.display != null) && (Toast.isVisible()))
      Toast.display.handleEvent(type, source);
  }

  public final Object getLock()
  {
    return this.lock;
  }

  public ItemList getMainList()
  {
    return this.mainList;
  }

  public final int getTitleBarHeight() {
    return this.titleBarHeight;
  }

  public final void setVisible(boolean show) {
    this.visible = show;
  }

  public final boolean isVisible() {
    return this.visible;
  }

  /**
   * Menu states by bar layout: all three bars at -4, no bars at -1, bottom bar without left bar at
   * -2. The checks below cover -3 (all bars), -2 (bottom and left) and -1 (any layout with a
   * bottom bar).
   */
  public final boolean isMenuPage() {
    return ((this.bottomBar != null) && (this.leftBar != null) && (this.rightBar != null) && (this.pageState == -4)) || ((this.bottomBar == null) && (this.leftBar == null) && (this.rightBar == null) && (this.pageState == -1)) || ((this.bottomBar != null) && (this.leftBar == null) && (this.pageState == -2));
  }

  protected final boolean isSideMenuPage()
  {
    return (this.bottomBar != null) && (this.leftBar != null) && (this.rightBar != null) && (this.pageState == -3);
  }

  protected final boolean isBottomMenuPage()
  {
    return (this.bottomBar != null) && (this.leftBar != null) && (this.pageState == -2);
  }

  public final boolean isFirstMenuPage() {
    return (this.bottomBar != null) && (this.pageState == -1);
  }

  public final boolean isRootPage() {
    return this.pageState == 0;
  }

  public final void setPageState(int pageState) {
    this.pageState = pageState;
  }

  /**
   * Allowing also enables; disallowing disables and blocks later setSoftKeysEnabled calls.
   */
  public void setSoftKeysAllowed(boolean allowed)
  {
    this.softKeysAllowed = allowed;
    this.softKeysEnabled = allowed;
  }

  public void setSoftKeysEnabled(boolean enabled)
  {
    if (this.softKeysAllowed) {
      // In text mode soft keys can be turned off but not on.
      if ((!ReaderView.textMode) || (!enabled))
        this.softKeysEnabled = enabled;
    }
  }

  protected final boolean handleSpecialKey(int keyCode) {
    if (this.softKeysEnabled) {
      int probeKey = keyCode;
      String mapping = null;
      // The mapping string holds source keys, a CR, then the target keys at the same offsets.
      if (((mapping = Utils.getKeyMapString()) != null) && (mapping.length() > 0)) {
        int split = mapping.indexOf(13);
        for (int i = 0; i < split; i++) {
          if (keyCode != mapping.charAt(i))
            continue;
          probeKey = mapping.charAt(i + split + 1);
          break;
        }
      }

      Utils threeKeyCanvas = Utils.mainScreen;
      if (threeKeyCanvas != null) {
        // The star key (42), pressed directly or mapped, closes the soft key menu, returns from
        // the browser page when flagged and hides the overlay; the start page's open input row
        // (menu mode) takes it as a symbol key.
        if (((42 == keyCode) || (42 == probeKey)) && (!Utils.menuMode)) {
          if (this.softKeys.isActive) {
            this.softKeys.setActive(false);
          }

          if (Utils.browserPage.returnTarget) {
            Utils.browserPage.returnTarget = false;

            threeKeyCanvas.setCurrent(MainMenu.returnAction, FormNavigator.getCurrent().getDisplayable());
          }
          Utils.hideOverlay();
          return true;
        }
        // In drawer mode the right soft key hides the overlay as well.
        if ((isSoftKeyRelease(keyCode, getKeyType(keyCode))) && (Utils.shortcutMode)) {
          Utils.hideOverlay();
          return true;
        }
      }
    }
    return false;
  }

  public void onShow()
  {
  }

  public void onHide() {
  }

  public void scrollToTop() {
    this.mainList.scrollToItem(this.mainList.homeItem);
  }

  public void selectFirstItem() {
    if ((this.mainList != null) && (this.mainList.size() > 0))
      this.mainList.selectIndex(0);
  }

  public final void setMenuDismissed(boolean completed) {
    this.dismissPending = completed;
  }

  public void onItemChanged(Component item, byte flags)
  {
  }

  public Component getFocusItemOrNull() {
    return this.focusItem;
  }

  /**
   * Re-enables every entry of menu and of its submenus, recursively.
   */
  private static void releaseMenuItems(ItemList menu) {
    int i = 0; for (int j = menu.size(); i < j; i++) {
      SubMenuItem child = (SubMenuItem)menu.getItem(i);
      child.entry.enabled = true;
      if (child.children != null)
        releaseMenuItems(child.children);
    }
  }

  public void refreshCommands()
  {
    releaseMenuItems(this.softKeys.getMenuList());
  }

  public void onResume()
  {
  }

  public void onPause()
  {
  }

  /**
   * Sends the held soft key again as a repeat and waits another 100 ms for the next.
   */
  private void emulateKeyRepeat(int keyCode)
  {
    // The timestamp is set before the repeat is sent, so update waits another 100 ms.
    this.keyRepeatTime = System.currentTimeMillis();
    onKeyRepeated(keyCode);
  }

  /**
   * A component of the screen takes the keys (true), as the open suggestion list of a URL field
   * does, or gives them back (false). While it has them the soft-key menu takes none.
   */
  public void setActive(boolean active)
  {
    this.softKeys.setEnabled(!active);
    scheduleRepaint();
  }

  /**
   * Takes the commands the screen shows for component off the soft keys, before the component
   * puts up its own.
   */
  public void removeFromScreen(Component component)
  {
    removeCommandsOf(component);
  }

  /**
   * Top of the content area, below the title and bars.
   */
  public int getYOffset()
  {
    return this.clipY;
  }

  // Page loads running at the moment: LoadTask counts them up and down.
  public static int activeTasks = 0;
  // The page of this screen came over https (PageLoader sets it with the address).
  public boolean secure;

  public static int getActiveCount()
  {
    return activeTasks;
  }

  public static int getScreenWidth()
  {
    return getFrameWidth();
  }

  public static int getWidthHint()
  {
    return getFrameWidth();
  }

  public static int getHeightHint()
  {
    return getDefaultHeight();
  }

  /**
   * Every region of every screen is painted again.
   */
  public static void repaintAll()
  {
    pendingRepaint = -1;
    GameScreen screen = GameScreen.getInstance();
    if (screen != null) {
      screen.refresh();
      return;
    }
    BaseCanvas.requestRepaint();
  }

  /**
   * A page is busy while its soft-key menu is open: the keys then go to the menu.
   */
  public static boolean isBusy(Display2 page)
  {
    return (page != null) && (page.isSoftKeyActive());
  }

  /**
   * A destroyed screen (see destroy) paints nothing and takes no shortcut keys until onEnter.
   */
  public final boolean isPaused()
  {
    return this.destroyed;
  }

  /**
   * True after hideTitle.
   */
  public final boolean isFullScreen()
  {
    return !this.titleVisible;
  }

  public final void detach()
  {
    destroy();
  }

  public void dispose()
  {
    cleanup();
  }

  public final Component getFocused()
  {
    // the item of the main list that has the focus, else the item whose commands are shown
    if ((this.mainList != null) && (this.mainList.selectedItem != null)) {
      return this.mainList.selectedItem;
    }
    return getFocusItemOrNull();
  }

  /**
   * A press or release on the open popup menu (see openPopupMenu) goes to that menu.
   */
  public boolean handlePopupPress(int x, int y)
  {
    SoftKeyMenu popup = Utils.popupMenu;
    return (popup != null) && (popup.handlePointerPressed(x - popup.x, y - popup.y));
  }

  public boolean handlePopupRelease(int x, int y)
  {
    SoftKeyMenu popup = Utils.popupMenu;
    return (popup != null) && (popup.handlePointerReleased(x - popup.x, y - popup.y));
  }

  public final boolean handleCommand(Command2 cmd)
  {
    return fireCommand(cmd);
  }

  public void setCommandsVisible(boolean visible)
  {
    setSoftKeysEnabled(visible);
  }

  public void setActionListener(ActionListener2 handler)
  {
    setCommandHandler(handler);
  }

  public void setCommandListener(ActionListener2 handler)
  {
    setCommandHandler(handler);
  }

  public final ActionListener2 getActionListener()
  {
    return getListener();
  }

  /**
   * Lays the screen out again on the next paint and asks for that paint.
   */
  public final void relayout()
  {
    invalidateLayout();
    scheduleRepaint();
  }

  public final void invalidate()
  {
    relayout();
  }

  public final void redrawAll()
  {
    pendingRepaint = -1;
    scheduleRepaint();
  }

  public void refresh()
  {
    redrawAll();
  }

  /**
   * The bar at the top of the screen: the tab bar of a tabbed screen, else the title.
   */
  public Component getTabBar()
  {
    return this.titleBar;
  }

  public void setTabBar(Component bar)
  {
    setContent(bar);
  }

  /**
   * True while this screen shows the bar of window tabs (several windows), which holds its caption.
   */
  public final boolean showsWindowTabs()
  {
    return getTabBar() == Utils.titleBar && Utils.mainScreen != null && Utils.mainScreen.getPageCount() > 1;
  }

  /**
   * Opens the soft-key menu of menu with entry index selected.
   */
  public final void showMenu(MainMenu menu, int index)
  {
    // Opens menu's soft-key menu; an index outside the list leaves the selection as it was.
    SoftKeyMenu keys = menu.getSoftKeys();
    keys.setActive(true);
    ItemList list = keys.getMenuList();
    if ((index >= 0) && (index < list.size())) {
      list.setSelectedIndex(index);
    }
    scheduleRepaint();
  }

  /** The number of lines of the title bar's text; 1 where the title bar isn't a text block. */
  public final int getHeaderLineCount() {
    return this.titleBar instanceof TextBlock ? ((TextBlock) this.titleBar).getLineCount() : 1;
  }

  /** Shows the title bar's text from its start again. */
  public final void resetHeader() {
    if (this.titleBar instanceof TextBlock) {
      ((TextBlock) this.titleBar).scrollToStart();
    }
  }

  /** Shows a command that may be hidden; a command already on the screen is not added twice. */
  public final void showCommand(Command2 cmd) {
    if (cmd != null && !this.softKeys.containsCommand(cmd)) {
      addCommand(cmd);
    }
  }

  /** Hides a command shown with showCommand. */
  public final void hideCommand(Command2 cmd) {
    if (cmd != null && this.softKeys.containsCommand(cmd)) {
      removeCommand(cmd);
    }
  }
}
