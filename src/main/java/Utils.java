import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The main frame and the program's static hub.
 * <p>
 * As a screen, the single instance holds the open windows (at most 8: the start page, web pages
 * and the download manager), shows the active one and handles every command the other screens
 * pass on (onAction / handleCommand), including the OK actions of the numbered confirm dialogs.
 * The many static names for that one instance (mainScreen, navigator, instance, ...) all hold the
 * same object.
 * <p>
 * As a hub, it holds the style table (one Attributes[] under several names), the settings and
 * their record store, the dialogs, the record-store, stream and connection helpers, URL and text
 * helpers, fonts and images, the inflate tables of LimitedInputStream, the client identity, the
 * traffic total and the startup steps GameMidlet runs.
 */
public class Utils extends MainMenu implements ActionListener2 {

    // ------------------------------------------------------------------------------------------
    // Style table. All names below are the same array; each entry is the style of one kind of
    // view (see buildStyles for what each index styles).
    // ------------------------------------------------------------------------------------------

    /** Number of entries of the style table; the highest index in use is 256. */
    public static final int STYLE_COUNT = 260;

    public static final Attributes[] styles = new Attributes[STYLE_COUNT];
    public static final Attributes[] strings = styles;
    public static final Attributes[] labels = styles;
    public static final Attributes[] texts = styles;
    public static final Attributes[] LABELS = styles;
    public static final Attributes[] stringTable = styles;
    public static final Attributes[] styleTable = styles;
    public static final Attributes[] attributes = styles;
    public static final Attributes[] attributeSets = styles;
    public static final Attributes[] attributeTable = styles;
    public static final Attributes[] constants = styles;
    public static final Attributes[] icons = styles;
    public static final Attributes[] itemStyles = styles;
    public static final Attributes[] palette = styles;
    public static final Attributes[] resources = styles;

    /** Values for attribute 150 (multi-line input). */
    public static final Boolean BOOLEAN_TRUE = Boolean.TRUE;
    public static final Boolean BOOLEAN_FALSE = Boolean.FALSE;
    public static final Object QUALITY_HIGH = Boolean.TRUE;
    public static final Object QUALITY_LOW = Boolean.FALSE;
    public static final Object inputStyle = Boolean.FALSE;

    /** Day (0) or night (1) theme; the other theme fields follow it (see setTheme). */
    public static int currentMode = 0;
    public static int theme = 0;
    public static int skinIndex = 0;
    public static int activeIndex = 0;
    public static int colorMode = 0;

    /** Per-theme keys of the start-page style cache, and the live cache itself. */
    public static String[][] modeKeys = { { "bg", "fg", "link", "title" }, { "bg", "fg", "link", "title" } };
    public static Hashtable cache = new Hashtable();

    // ------------------------------------------------------------------------------------------
    // The main frame under its many names: every one holds the same object.
    // ------------------------------------------------------------------------------------------

    public static Utils mainScreen;
    public static Utils navigator;
    public static Utils instance;
    public static Utils tabs;
    public static Utils windowManager;
    public static Utils currentTab;
    public static Utils browser;
    public static Utils app;
    public static Utils mainUtils;
    public static Utils activeDisplay;
    public static Utils session;
    public static Utils currentScreen;
    public static Utils handler;
    public static Utils controller;
    public static Utils keyInjector;

    /** The start page under its names. */
    public static NavigationPage homePage;
    public static NavigationPage homeScreen;
    public static NavigationPage mainPanel;
    public static NavigationPage browserPage;
    public static NavigationPage config;

    /** The tab captions of the main frame (the frame's title bar). */
    public static ItemList titleBar;

    /** Copy of the soft-key menu shown as a popup, and whether it is active. */
    public static SoftKeyMenu popupMenu;
    public static boolean popupActive = false;

    /** The last screen that took focus. */
    public static Viewable focusOwner;

    /** The screen switcher (the game canvas) and the screen a native editor returns to. */
    public static GameScreen screenManager;
    public static Display2 savedScreen;

    /** State of the pages shown by the direct (WML) renderer and the proxy page loader. */
    public static PageRegistry historyStore = new PageRegistry();
    public static PageRegistry imageCache = historyStore;

    /** Download manager run state. */
    public static RunState appState = new RunState();

    /** Confirm command of the native text editor and the symbol menu (created by init). */
    public static Command2 confirmCommand;

    /**
     * Arguments of the numbered confirm dialogs: callers push them before showAlert/showConfirm,
     * the OK action of the code pops them (in reverse order), cancel drops them.
     */
    public static final Stack screenStack = new Stack();
    public static final Stack callbackStack = screenStack;
    public static final Stack pendingActions = screenStack;
    public static final Stack pendingDialogs = screenStack;

    /** Host prefixes loaded without the proxy. */
    public static ItemList2 directPrefixes = new ItemList2();

    // ------------------------------------------------------------------------------------------
    // UI mode flags.
    // ------------------------------------------------------------------------------------------

    public static boolean touchEnabled = false;
    public static boolean touchMode = false;
    public static boolean isTouchDisabled = true;
    public static boolean suppressDrag = false;
    public static boolean shortcutMode = false;
    public static boolean shortcutsEnabled = true;
    public static boolean hashKeyEnabled = true;
    public static boolean keyRepeatEmulation = false;
    public static boolean inputSuspended = false;
    public static boolean leftSoftLocked = false;
    public static boolean blockKeys = false;
    public static boolean inputLocked = false;
    public static boolean locked = false;
    public static boolean busy = false;
    public static boolean hideMenus = false;
    public static boolean hasSoftMenu = true;
    public static boolean compactMode = false;
    public static boolean landscapeMode = false;
    public static boolean fullScreen = false;
    public static boolean fullscreen = false;
    public static boolean thumbnailMode = false;
    public static boolean fastCopy = false;
    public static boolean altMode = false;
    public static boolean menuMode = false;
    public static boolean showMenu = false;
    public static boolean uploadVisible = false;
    public static boolean skipMenu = false;
    /** An in-page text input is open (BrowserPage closes it before a reload). */
    public static boolean inputActive = false;
    /** The soft-key menu copy of a web page is shown. */
    public static boolean menuShown = false;
    /** Keys go to the screens unfiltered (GameScreen). */
    public static boolean rawKeyMode = false;
    /** Key releases are not delivered (GameScreen). */
    public static boolean suppressKeyRelease = false;
    /** A rotated paint lays the screen out again. */
    public static boolean refreshOnRotatedPaint = true;
    /** The canvas worker thread (GameScreen). */
    public static Thread worker;
    /** True once the main frame exists (url suggestions beyond titles need it). */
    public static boolean initialized = false;
    public static int menuWidth = 240;
    public static int defaultVisibleCount = 4;
    public static int searchMode = 0;
    public static int lastSearchMode = 0;
    public static int selectedIndex = 0;

    // ------------------------------------------------------------------------------------------
    // Startup, settings and versions.
    // ------------------------------------------------------------------------------------------

    /** Start straight into the main frame (true), or show the start screen first. */
    public static boolean directStart = true;
    /** Settings of store "p" copied at step 24. */
    public static int storedOption;
    public static int storedMode;
    public static int storedLevel;
    public static int storedFlags;
    /** The persisted settings record of store "p" (record SETTINGS_RECORD), or null. */
    public static byte[] settings;

    /** Name of the record store that holds settings, versions, identity and traffic. */
    private static final String STORE = "p";
    /** Name of the default record store (openStore(null)): resource records 11-13. */
    private static final String DEFAULT_STORE = "p";
    private static final int SETTINGS_RECORD = 1;
    private static final int VERSION_RECORD = 2;
    private static final int IDENTITY_RECORD = 3;
    private static final int TRAFFIC_RECORD = 4;
    private static final int RESOURCE_RECORD = 15;
    /** Number of settings kept in the settings record. */
    private static final int SETTING_COUNT = 32;
    private static final String APP_VERSION = "2.3.0";
    private static final String RESOURCE_VERSION = "1";

    private static boolean networkTested = false;
    private static boolean startupTaskDone = false;
    private static boolean timersStarted = false;
    private static boolean loadingDone = false;

    // ------------------------------------------------------------------------------------------
    // Client identity and traffic.
    // ------------------------------------------------------------------------------------------

    private static String cid;
    private static String uid;
    private static String mdn;
    public static boolean wapMode = false;
    private static int chunkSize;
    private static long pumpedBytes;

    // ------------------------------------------------------------------------------------------
    // Search engines and input history.
    // ------------------------------------------------------------------------------------------

    /** Name of the current search engine (persisted by SettingsScreen). */
    public static String searchEngine = "baidu";
    /**
     * Built-in engines: key (sent to the proxy as the search: line), label, url prefix. The
     * prefixes use the tree's example host; the search resource (record 13) brings the real
     * ones.
     */
    private static final String[][] ENGINES = {
        { "baidu", "百度", "http://search.example/baidu?wd=" },
        { "google", "谷歌", "http://search.example/google?q=" },
        { "sogou", "搜狗", "http://search.example/sogou?query=" },
    };
    private static Vector engineList;

    // ------------------------------------------------------------------------------------------
    // Fonts and images.
    // ------------------------------------------------------------------------------------------

    private static final Hashtable fontCache = new Hashtable();
    private static final Hashtable imageTable = new Hashtable();

    // ==========================================================================================
    // Style table
    // ==========================================================================================

    /** Alignment flags of Attributes. */
    private static final int H_CENTER = 0x3;
    private static final int RIGHT = 0x2;
    private static final int V_CENTER = 0x30;
    private static final int SCROLLBAR = 0x400;

    /** Text colours of the day and night themes. */
    private static final int TEXT = 0x000000;
    private static final int GREY = 0x808080;
    private static final int LINK = 0x0033CC;
    private static final int NIGHT_TEXT = 0xC0C0C0;

    /**
     * One row per styled index: index, font style, font size, text colour, alignment flags,
     * focusable (1 = the entry gets a focus style under key 1). Indices not named here get the
     * plain default style.
     */
    private static final int[][] STYLE_SPECS = {
        // symbol picker dialog and its rows
        { 0, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, SCROLLBAR, 0 },
        { 1, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, H_CENTER | V_CENTER, 1 },
        // scroll indicator
        { 22, Font.STYLE_PLAIN, Font.SIZE_SMALL, GREY, 0, 0 },
        // focused page element
        { 48, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, LINK, 0, 0 },
        // screen title text, content panel box
        { 49, Font.STYLE_BOLD, Font.SIZE_MEDIUM, TEXT, H_CENTER | V_CENTER, 0 },
        // input-mode badge
        { 51, Font.STYLE_PLAIN, Font.SIZE_SMALL, GREY, RIGHT, 0 },
        // soft-key bar
        { 53, Font.STYLE_BOLD, Font.SIZE_MEDIUM, TEXT, V_CENTER, 0 },
        // menu titles and soft-key caption
        { 65, Font.STYLE_BOLD, Font.SIZE_MEDIUM, TEXT, H_CENTER, 0 },
        { 67, Font.STYLE_BOLD, Font.SIZE_MEDIUM, TEXT, H_CENTER, 0 },
        // menu items: normal, marked, disabled
        { 68, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 0 },
        { 75, Font.STYLE_BOLD, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        { 81, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, GREY, V_CENTER, 0 },
        // plain list screens (bookmarks, history, "move")
        { 85, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, SCROLLBAR, 0 },
        // start-page tab bar, two states
        { 87, Font.STYLE_BOLD, Font.SIZE_SMALL, TEXT, H_CENTER | V_CENTER, 1 },
        { 89, Font.STYLE_PLAIN, Font.SIZE_SMALL, GREY, H_CENTER | V_CENTER, 1 },
        // the main frame
        { 108, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, 0, 0 },
        // tab captions: one tab / several tabs
        { 115, Font.STYLE_BOLD, Font.SIZE_SMALL, TEXT, V_CENTER, 1 },
        { 116, Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, H_CENTER | V_CENTER, 1 },
        // history tree
        { 119, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, SCROLLBAR, 0 },
        // key/value rows, file list
        { 121, Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, 0, 1 },
        // file entry
        { 123, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        // history folder nodes
        { 127, Font.STYLE_BOLD, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        // site directory list
        { 129, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, SCROLLBAR, 0 },
        // page text
        { 130, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, 0, 0 },
        // settings screen
        { 134, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, SCROLLBAR, 0 },
        // notice screen
        { 136, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, SCROLLBAR, 0 },
        // settings label and option
        { 137, Font.STYLE_BOLD, Font.SIZE_SMALL, TEXT, 0, 1 },
        { 141, Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, V_CENTER, 1 },
        // busy dialog list and message
        { 139, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, H_CENTER, 0 },
        { 188, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, H_CENTER, 0 },
        // choice row
        { 143, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        // dialog checkbox
        { 145, Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, V_CENTER, 1 },
        // start-page url and search entries
        { 147, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        { 149, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        // url field as built and as set (166), suggestions, search field as built and as set (169)
        { 159, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        { 161, Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, V_CENTER, 1 },
        { 163, Font.STYLE_PLAIN, Font.SIZE_SMALL, GREY, V_CENTER, 1 },
        { 166, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        { 167, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        { 169, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        // input lists, "more" rows
        { 170, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, 0, 0 },
        { 171, Font.STYLE_PLAIN, Font.SIZE_SMALL, LINK, RIGHT | V_CENTER, 1 },
        // site shortcut item and site menu
        { 173, Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, H_CENTER, 1 },
        { 175, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, 0, 0 },
        // bookmark tree, list header / history row, bookmark and folder rows
        { 176, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, SCROLLBAR, 0 },
        { 177, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        { 179, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        // form field captions
        { 181, Font.STYLE_BOLD, Font.SIZE_SMALL, TEXT, 0, 0 },
        // edit forms
        { 183, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, SCROLLBAR, 0 },
        // reload screen
        { 184, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, 0, 0 },
        // dialog form, input page, directory picker, dialog message
        { 185, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 0 },
        { 186, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, 0, 0 },
        { 187, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, SCROLLBAR, 0 },
        { 190, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, 0, 0 },
        // plain menu rows
        { 192, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        // window rows
        { 194, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        // background pages and their documents
        { 196, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, 0, 0 },
        { 199, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, 0, 0 },
        // info screen
        { 200, Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, SCROLLBAR, 0 },
        // form select and option
        { 201, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        { 208, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        // progress texts and cancel button, day and night
        { 210, Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, V_CENTER, 0 },
        { 211, Font.STYLE_PLAIN, Font.SIZE_SMALL, NIGHT_TEXT, V_CENTER, 0 },
        { 212, Font.STYLE_BOLD, Font.SIZE_SMALL, TEXT, RIGHT | V_CENTER, 0 },
        { 213, Font.STYLE_BOLD, Font.SIZE_SMALL, NIGHT_TEXT, RIGHT | V_CENTER, 0 },
        // dialog and screen header title
        { 214, Font.STYLE_BOLD, Font.SIZE_MEDIUM, TEXT, H_CENTER | V_CENTER, 0 },
        // detail screens and their captions
        { 215, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, SCROLLBAR, 0 },
        { 216, Font.STYLE_BOLD, Font.SIZE_SMALL, TEXT, 0, 0 },
        // download task rows: running / finished
        { 217, Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, V_CENTER, 1 },
        { 219, Font.STYLE_PLAIN, Font.SIZE_SMALL, GREY, V_CENTER, 1 },
        // text fields
        { 221, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        { 223, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        // shortcut strip and its items
        { 226, Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, 0, 0 },
        { 227, Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, H_CENTER, 1 },
        // toast
        { 231, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, H_CENTER | V_CENTER, 0 },
        // Go-menu check item / check list
        { 232, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        { 249, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, SCROLLBAR, 0 },
        // window list dialog
        { 235, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, SCROLLBAR, 0 },
        // small caption
        { 236, Font.STYLE_PLAIN, Font.SIZE_SMALL, GREY, H_CENTER, 0 },
        // spacer row
        { 238, Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, 0, 0 },
        // upload button
        { 239, Font.STYLE_PLAIN, Font.SIZE_SMALL, LINK, H_CENTER, 0 },
        // form checkbox and radio
        { 250, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        { 252, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, V_CENTER, 1 },
        // drawer manager screen and drawer item
        { 253, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, SCROLLBAR, 0 },
        { 254, Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, H_CENTER, 1 },
        // hint label
        { 256, Font.STYLE_PLAIN, Font.SIZE_SMALL, GREY, H_CENTER, 0 },
    };

    /** Background of a focused entry (opaque). */
    private static final int FOCUS_BACKGROUND = 0xFF99CCFF;


    /**
     * Fills every entry of the style table: the entries of STYLE_SPECS get their font, colour,
     * alignment and (for focusable rows) a focus style; every other entry gets the plain
     * default. Runs in the static initialiser, so the table is complete before any class reads
     * it.
     */
    private static void buildStyles() {
        for (int i = 0; i < STYLE_COUNT; i++) {
            styles[i] = makeStyle(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, TEXT, 0);
        }
        for (int i = 0; i < STYLE_SPECS.length; i++) {
            int[] spec = STYLE_SPECS[i];
            Attributes attr = makeStyle(spec[1], spec[2], spec[3], spec[4]);
            if (spec[5] != 0) {
                // rows: a small inset, and a highlighted copy as their focused style
                attr.set(Attributes.INSET, new AttrValue(2, false));
                Attributes focus = makeStyle(spec[1], spec[2], spec[3], spec[4]);
                focus.set(Attributes.INSET, new AttrValue(2, false));
                focus.background = themed(FOCUS_BACKGROUND);
                attr.set(1, focus);
            }
            styles[spec[0]] = attr;
        }
        // page text: links read a focused style (1) and a second-state style (292)
        Attributes text = styles[130];
        Attributes link = makeStyle(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, LINK, 0);
        link.background = themed(FOCUS_BACKGROUND);
        text.set(1, link);
        text.set(292, makeStyle(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, LINK, 0));
        // soft-key bar: a grey band and bold key labels (key 2; its height is set by init, once
        // the device fonts can be measured); the shortcut strip gets the same band
        styles[53].background = themed(BAR_BACKGROUND);
        styles[53].set(2, makeStyle(Font.STYLE_BOLD, Font.SIZE_MEDIUM, TEXT, V_CENTER));
        styles[226].background = themed(BAR_BACKGROUND);
        // the soft-key menu lists (68) are a grey panel; their entries (75) carry the focus
        styles[68].background = themed(BAR_BACKGROUND);
        // the file list (121) keeps its inset but no focused look: its entries (123) carry the focus
        styles[121].set(1, null);
        // the start page's own background: with one, a navigation page repaints only its list
        // area (Display2.paintBackground) and its bars stay on screen between full repaints
        styles[129].background = themed(0xFFFFFFFF);
        // the toast (Toast) is drawn over the title band: a box of its own keeps it readable
        styles[231].background = themed(0xFFFFFFCC);
        // list skins (ItemList key 120): the star-drawer strip is a carousel. The soft-key
        // menus (68) keep the plain column: TimedBar writes "1".."9" over its items' texts
        styles[226].set(120, "CarouselBar");
        // url and search field styles (159/166, 167/169): each its own suggestion-list style
        // (key 142), which the field's layout writes into, and, focused too, one line (150 false)
        // that scrolls with the caret, as wide as the row (58) however short its text
        for (int i = 0; i < FIELD_STYLES.length; i++) {
            styles[FIELD_STYLES[i]].set(142, makeStyle(Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, 0));
            Attributes focus = (Attributes) styles[FIELD_STYLES[i]].getObject(1);
            styles[FIELD_STYLES[i]].set(150, Boolean.FALSE).set(58, new AttrValue(100, true));
            focus.set(150, Boolean.FALSE).set(58, new AttrValue(100, true));
        }
        // the folder field's choice list (221), drawn over the form's rows: a panel of its own, as
        // wide as the row
        Attributes choices = makeStyle(Font.STYLE_PLAIN, Font.SIZE_SMALL, TEXT, 0);
        choices.background = themed(0xFFFFFFFF);
        styles[221].set(142, choices.set(58, new AttrValue(100, true)));
        // screens: their title (key 2) is bold and centred on a grey band
        for (int i = 0; i < SCREEN_STYLES.length; i++) {
            Attributes title = makeStyle(Font.STYLE_BOLD, Font.SIZE_MEDIUM, TEXT, H_CENTER | V_CENTER);
            title.set(Attributes.INSET, new AttrValue(3, false));
            title.background = themed(BAR_BACKGROUND);
            styles[SCREEN_STYLES[i]].set(2, title);
            if (styles[SCREEN_STYLES[i]].background == null) {
                styles[SCREEN_STYLES[i]].background = themed(0xFFFFFFFF);
            }
        }
        // web pages (screen 196, document 199) take the theme too
        styles[196].background = themed(0xFFFFFFFF);
        styles[199].background = themed(0xFFFFFFFF);
    }

    /**
     * A background in the day (Utils.activeIndex 0) and night (1) themes: the night one is the
     * day colour dimmed to 70 %.
     */
    private static Drawable themed(int argb) {
        int r = ((argb >> 16) & 0xFF) * 7 / 10;
        int g = ((argb >> 8) & 0xFF) * 7 / 10;
        int b = (argb & 0xFF) * 7 / 10;
        int night = (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
        return new IndexedGroup(new Drawable[] { new ColorSwatch(argb), new ColorSwatch(night) });
    }

    /** Background of the title and soft-key bands (opaque light grey). */
    private static final int BAR_BACKGROUND = 0xFFDDDDDD;

    /** The styles of the url and search fields (UrlInputField). */
    private static final int[] FIELD_STYLES = { 159, 166, 167, 169 };

    /** The styles of whole screens (lists, forms, dialogs, pages). */
    private static final int[] SCREEN_STYLES = {
        0, 85, 108, 129, 134, 136, 176, 183, 184, 185, 186, 187, 196, 200, 215, 235, 249, 253
    };

    static {
        // the table is complete before any class reads it; the arrays it reads are declared
        // above this block
        buildStyles();
    }

    /** One style: font face, style and size, text colour and alignment flags. */
    private static Attributes makeStyle(int fontStyle, int fontSize, int color, int flags) {
        Attributes attr = new Attributes((byte) 0);
        attr.set(Attributes.FONT_STYLE, new Integer(fontStyle));
        attr.set(Attributes.FONT_SIZE, new Integer(fontSize));
        attr.set(Attributes.TEXT_COLOR, new ColorSpec(color, (byte) 0));
        attr.font = getFont(Font.FACE_SYSTEM, fontStyle, fontSize);
        attr.flags = flags;
        return attr;
    }

    /**
     * Style by index; the progress texts (210/211) and the cancel button (212/213) are asked for
     * with the theme added.
     */
    public static Attributes getStyle(int index) {
        if (index < 0 || index >= STYLE_COUNT) {
            return styles[0];
        }
        return styles[index];
    }

    /** Sets the day (0) or night (1) theme on every theme field. */
    public static void setTheme(int mode) {
        currentMode = mode;
        theme = mode;
        skinIndex = mode;
        activeIndex = mode;
        colorMode = mode;
    }

    /**
     * The values of the start-page style cache for one theme: each key maps to the colour of
     * that part in the theme the keys belong to.
     */
    public static Hashtable getTable(String[] keys) {
        Hashtable table = new Hashtable();
        if (keys == null) {
            return table;
        }
        boolean night = keys == modeKeys[1];
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            int color;
            if ("bg".equals(key)) {
                color = night ? 0x000000 : 0xFFFFFF;
            } else if ("link".equals(key)) {
                color = night ? 0x6699FF : LINK;
            } else if ("title".equals(key)) {
                color = night ? 0xFFFFFF : TEXT;
            } else {
                color = night ? NIGHT_TEXT : TEXT;
            }
            table.put(key, new Integer(color));
        }
        return table;
    }

    // ==========================================================================================
    // Initialisation and fonts
    // ==========================================================================================

    /**
     * First call of the midlet constructor: device flags and the shared objects that are read
     * before the main frame exists. The style table is already built by the static initialiser.
     */
    public static void init() {
        screenManager = GameScreen.getInstance();
        if (confirmCommand == null) {
            confirmCommand = new Command2("确认", 4, 1);
        }
        try {
            touchEnabled = screenManager != null && screenManager.hasPointerEvents();
        } catch (Throwable e) {
            touchEnabled = false;
        }
        // touchMode is a flag of its own (Display2 reads it beside touchEnabled): it stays off,
        // or the start page would never paint its url and search rows
        isTouchDisabled = !touchEnabled;
        suppressDrag = !touchEnabled;
        try {
            if (screenManager != null) {
                menuWidth = screenManager.getWidth();
                landscapeMode = screenManager.getWidth() > screenManager.getHeight();
            }
        } catch (Throwable e) {
        }
        // the soft-key bar is one bold line high, plus its padding
        try {
            int line = getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight();
            styles[53].set(144, new AttrValue(line + 6, false));
        } catch (Throwable e) {
        }
        // the usual fonts are created once here
        init(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        init(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        init(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /** Fetches a font into the font cache. */
    public static void init(int face, int style, int size) {
        getFont(face, style, size);
    }

    /** Font.getFont, cached by face, style and size. */
    public static Font getFont(int face, int style, int size) {
        Integer key = new Integer((face << 16) | (style << 8) | size);
        Font font = (Font) fontCache.get(key);
        if (font == null) {
            try {
                font = Font.getFont(face, style, size);
            } catch (IllegalArgumentException e) {
                font = Font.getDefaultFont();
            }
            fontCache.put(key, font);
        }
        return font;
    }

    public static Font createFont(int face, int style, int size) {
        return getFont(face, style, size);
    }

    // ==========================================================================================
    // Startup steps (GameMidlet.advanceStep)
    // ==========================================================================================

    /**
     * Step 1: MIDP offers no network state to probe before startup; the first request is the
     * test (the help menu's "检测网络" runs one on demand).
     */
    public static boolean isNetworkReady() {
        return true;
    }

    /** Step 1: true once a network test has run. */
    public static boolean isNetworkKnown() {
        return networkTested;
    }

    /** Step 2 (polled): marks the network as tested after a short pause. */
    public static boolean isNetworkTested() {
        if (!networkTested) {
            pause(100);
            networkTested = true;
        }
        return networkTested;
    }

    /** Version of the resource data this build expects in record 15 of store "p". */
    public static String getResourceVersion() {
        return RESOURCE_VERSION;
    }

    /** Version of the running program. */
    public static String getCurrentVersion() {
        return APP_VERSION;
    }

    /** Program version last stored by resetData, or null on a first run. */
    public static String getStoredVersion() {
        int id = openStore(STORE);
        String version = readString(id, VERSION_RECORD);
        closeStore(id);
        return version;
    }

    /**
     * Writes the built-in defaults: the current program version, the default settings and the
     * resource record 15 holding the expected resource version (steps 7 and 24). The client
     * identity and the traffic total are kept.
     */
    public static void resetData() {
        int id = openStore(STORE);
        try {
            settings = new byte[SETTING_COUNT * 4];
            writeRecord(id, SETTINGS_RECORD, APP_VERSION, settings);
            writeRecord(id, VERSION_RECORD, APP_VERSION, new byte[0]);
            writeRecord(id, RESOURCE_RECORD, RESOURCE_VERSION, new byte[0]);
        } catch (Exception e) {
        } finally {
            closeStore(id);
        }
    }

    /** Setting number index of the settings record of store "p" (0 when unset). */
    public static int getSetting(int index) {
        byte[] data = loadSettingsRecord();
        if (data == null || index < 0 || index * 4 + 4 > data.length) {
            return 0;
        }
        return readInt(data, index * 4);
    }

    /** Stores setting number index in the settings record of store "p". */
    public static void setSetting(int index, int value) {
        byte[] data = loadSettingsRecord();
        if (data == null || data.length < SETTING_COUNT * 4) {
            byte[] grown = new byte[SETTING_COUNT * 4];
            if (data != null) {
                System.arraycopy(data, 0, grown, 0, data.length);
            }
            data = grown;
        }
        if (index < 0 || index >= SETTING_COUNT) {
            return;
        }
        writeInt(data, index * 4, value);
        settings = data;
        int id = openStore(STORE);
        try {
            writeRecord(id, SETTINGS_RECORD, APP_VERSION, data);
        } catch (Exception e) {
        } finally {
            closeStore(id);
        }
    }

    private static byte[] loadSettingsRecord() {
        if (settings == null) {
            int id = openStore(STORE);
            settings = readRecord(id, SETTINGS_RECORD);
            closeStore(id);
        }
        return settings;
    }

    /** Step 21: applies the persisted settings (theme and browse flags). */
    public static void applySettings(byte[] stored) {
        if (stored != null) {
            settings = stored;
        }
        SettingsForm.loadSettings();
        applySettings();
    }

    /** Applies the theme, the operation mode and the full-screen flag to every view. */
    public static void applySettings() {
        setTheme(currentMode);
        SettingsScreen.enabled = getSetting(OPERATION_MODE) == 0;
        fullscreen = fullScreen;
        if (mainScreen != null) {
            mainScreen.refresh(10);
        }
    }

    /** The saved night mode that back in the theme dialog returns to. */
    public static int savedNightMode = 0;

    /**
     * Step 23: loads what the stores hold into the statics: client identity, the saved traffic
     * total, the search engine list and the direct-connection prefixes.
     */
    public static void loadResources() {
        loadIdentity();
        TrafficMenu.setBaseTraffic(loadTraffic());
        engineList = null;
        getSearchEngines();
        directPrefixes.clear();
        byte[] data = null;
        int id = openStore(null);
        data = readRecord(id, 11);
        closeStore(id);
        if (data != null && data.length > 0) {
            // ui resource (record 11): "direct=<host prefix>" lines name the hosts loaded
            // without the proxy
            Vector lines = split(decodeUtf8(data), '\n');
            for (int i = 0; i < lines.size(); i++) {
                String line = ((String) lines.elementAt(i)).trim();
                if (line.startsWith("direct=") && line.length() > 7) {
                    directPrefixes.add(line.substring(7));
                }
            }
        }
    }

    /**
     * Step 26: loads the bookmarks, the history and the drawer slots the start page lists, and
     * creates the shared menu commands. The start page itself is built by the main frame (step
     * 28), because building it reads the frame.
     */
    public static void prepareViews() {
        BookmarkManager.getInstance();
        HistoryStore.getInstance().loadRecords();
        NavStore.getInstance();
        NavStore.loadRecords();
        MainMenu.initItems();
    }

    /** Builds the start page and sets its names. */
    private static void createStartPage() {
        NavigationPage start = new NavigationPage("起始页", new String[] { "书签", "历史", "网址大全" }, labels[129]);
        homePage = start;
        homeScreen = start;
        mainPanel = start;
        browserPage = start;
        config = start;
    }

    /** Step 30: the screen the traffic view returns to. */
    public static Navigator getTrafficListener() {
        return mainScreen;
    }

    /** Step 31: the history lists of the start page show what was loaded. */
    public static void prepareContent() {
        HistoryStore.getInstance().refreshFrequent();
    }

    /** Step 31: the site-icon index. */
    public static void prepareImages() {
        ImageCache.loadIndex();
    }

    /** Step 32: the first screen when not starting directly. */
    public static Navigator getStartScreen() {
        BrowserPage start = new BrowserPage(0, "浏览器", styles[196]);
        start.showDialog();
        return start;
    }

    /** Step 35: whether the startup task has already run. */
    public static boolean isStartupTaskDone() {
        boolean done = startupTaskDone;
        startupTaskDone = true;
        return done;
    }

    /**
     * Step 39: starts the background threads: the housekeeping thread (HousekeepingThread) and the
     * job thread (WorkerThread). The screen tick thread (ScreenTickThread) is started by GameScreen
     * when the canvas is first shown.
     */
    public static void startTimers() {
        if (timersStarted) {
            return;
        }
        timersStarted = true;
        new HousekeepingThread().start();
        new WorkerThread(3).start();
        loadingDone = true;
    }

    /** True once startup has finished. */
    public static boolean isLoadingDone() {
        return loadingDone;
    }

    /** A client id arrived with a resource load. */
    public static void notifyLoaded() {
        if (getCid() != null) {
            saveIdentity();
        }
    }

    /** Jobs for the job thread (WorkerThread, priority 3). */
    private static final Vector jobs = new Vector();

    /** Ms between two screen ticks, and between two housekeeping rounds. */
    private static final int TICK_MS = 50;
    private static final int HOUSEKEEPING_MS = 5000;

    /** Runs a job on the job thread, or on a thread of its own before that thread runs. */
    public static void post(Runnable job) {
        if (!timersStarted) {
            new Thread(job).start();
            return;
        }
        synchronized (jobs) {
            jobs.addElement(job);
            jobs.notifyAll();
        }
    }

    /**
     * Body of ScreenTickThread (1), the screen tick: every TICK_MS the shown screen advances its
     * animations, pointer and clock state, and is repainted when anything changed. Body of
     * HousekeepingThread (2), the housekeeping: every HOUSEKEEPING_MS the page cache is trimmed when
     * memory runs short.
     */
    public static void process(int kind) {
        if (kind == 1) {
            while (true) {
                Viewable current = GameScreen.getCurrent();
                if (current instanceof Display2) {
                    BoundsAccumulator dirty = new BoundsAccumulator();
                    try {
                        ((Display2) current).update(System.currentTimeMillis(), dirty);
                    } catch (Throwable e) {
                    }
                    if (dirty.hasBounds) {
                        GameScreen.getInstance().refresh();
                    }
                }
                pause(TICK_MS);
            }
        }
        while (true) {
            pause(HOUSEKEEPING_MS);
            Runtime rt = Runtime.getRuntime();
            if (rt.freeMemory() < rt.totalMemory() / 10) {
                try {
                    updatePageCache();
                } catch (Throwable e) {
                }
                System.gc();
            }
        }
    }

    /** Body of WorkerThread: runs the posted jobs one after the other. */
    public static void runTask(int priority) {
        while (true) {
            Runnable job = null;
            synchronized (jobs) {
                while (jobs.isEmpty()) {
                    try {
                        jobs.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                job = (Runnable) jobs.elementAt(0);
                jobs.removeElementAt(0);
            }
            try {
                job.run();
            } catch (Throwable e) {
            }
        }
    }

    /** Sleeps for ms milliseconds. */
    public static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ==========================================================================================
    // Record stores
    // ==========================================================================================

    /** Open stores by handle; a handle is an index into this list. */
    private static final Vector openStores = new Vector();

    /**
     * Opens (creating when needed) a record store and returns its handle; null names the default
     * store. Returns -1 when the store cannot be opened.
     */
    public static int openStore(String name) {
        if (name == null) {
            name = DEFAULT_STORE;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            synchronized (openStores) {
                for (int i = 0; i < openStores.size(); i++) {
                    if (openStores.elementAt(i) == null) {
                        openStores.setElementAt(rs, i);
                        return i;
                    }
                }
                openStores.addElement(rs);
                return openStores.size() - 1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    private static RecordStore storeOf(int handle) {
        synchronized (openStores) {
            if (handle < 0 || handle >= openStores.size()) {
                return null;
            }
            return (RecordStore) openStores.elementAt(handle);
        }
    }

    /** Closes the store of a handle. */
    public static void closeStore(int handle) {
        RecordStore rs;
        synchronized (openStores) {
            rs = storeOf(handle);
            if (rs == null) {
                return;
            }
            openStores.setElementAt(null, handle);
        }
        closeQuietly(rs);
    }

    /** Whether the record exists. */
    public static boolean hasRecord(int handle, int recordId) {
        RecordStore rs = storeOf(handle);
        if (rs == null) {
            return false;
        }
        try {
            return rs.getRecordSize(recordId) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Raw record, or null. */
    private static byte[] rawRecord(int handle, int recordId) {
        RecordStore rs = storeOf(handle);
        if (rs == null) {
            return null;
        }
        try {
            return rs.getRecord(recordId);
        } catch (Exception e) {
            return null;
        }
    }

    /** The version string at the head of a record, or null when missing. */
    public static String readString(int handle, int recordId) {
        byte[] raw = rawRecord(handle, recordId);
        if (raw == null || raw.length < 2) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
        try {
            return in.readUTF();
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** The payload that follows the version string of a record, or null when missing. */
    public static byte[] readRecord(int handle, int recordId) {
        byte[] raw = rawRecord(handle, recordId);
        if (raw == null || raw.length < 2) {
            return null;
        }
        int head = 2 + (((raw[0] & 0xFF) << 8) | (raw[1] & 0xFF));
        if (head > raw.length) {
            return null;
        }
        byte[] data = new byte[raw.length - head];
        System.arraycopy(raw, head, data, 0, data.length);
        return data;
    }

    /**
     * Writes version and payload into a record. Record ids are handed out in order, so empty
     * records are added until the id exists.
     */
    public static void writeRecord(int handle, int recordId, String version, byte[] data) throws Exception {
        RecordStore rs = storeOf(handle);
        if (rs == null) {
            throw new IOException("store");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(version == null ? "" : version);
        if (data != null) {
            out.write(data);
        }
        out.flush();
        byte[] record = bytes.toByteArray();
        while (rs.getNextRecordID() <= recordId) {
            rs.addRecord(null, 0, 0);
        }
        rs.setRecord(recordId, record, 0, record.length);
    }

    /** Version of the three resource slots (ui, channel, search) that were updated. */
    private static final boolean[] slotTouched = new boolean[3];

    /** Marks resource slot idx (0 ui, 1 channel, 2 search) as updated in this session. */
    public static void touchSlot(int idx) {
        if (idx >= 0 && idx < slotTouched.length) {
            slotTouched[idx] = true;
        }
        if (idx == 2) {
            // the search resource changed: the engine list is read again
            engineList = null;
        }
    }

    /** Saved credentials store name of a url: "f" plus the hash of its host and path. */
    public static String recordName(String url) {
        String key = url == null ? "" : url;
        int q = key.indexOf('?');
        if (q >= 0) {
            key = key.substring(0, q);
        }
        String name = "f" + Integer.toHexString(key.hashCode());
        return name.length() > 32 ? name.substring(0, 32) : name;
    }

    /** Record 1 of a store, or null. */
    public static byte[] loadRecord(String storeName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            if (rs.getNumRecords() == 0) {
                return null;
            }
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(rs);
        }
    }

    /** Names of the credential stores written by saveCredentials. */
    private static final String CREDENTIAL_INDEX = "fidx";

    /**
     * Saves a form login for a url in the layout BrowserPage2.loadLayout reads: int count of
     * fields, int bytes to skip, int length and UTF-8 bytes of the password, then the UTF-8
     * bytes of the user name up to the end.
     */
    public static void saveCredentials(String url, String password, String user) {
        String name = recordName(url);
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            byte[] pw = utf8(password == null ? "" : password);
            byte[] us = utf8(user == null ? "" : user);
            out.writeInt(2);
            out.writeInt(0);
            out.writeInt(pw.length);
            out.write(pw);
            out.write(us);
            out.flush();
            byte[] record = bytes.toByteArray();
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
            addCredentialName(name);
        } catch (Exception e) {
        } finally {
            closeQuietly(rs);
        }
    }

    private static void addCredentialName(String name) {
        byte[] list = loadRecord(CREDENTIAL_INDEX);
        String text = list == null ? "" : decodeUtf8(list);
        if (("\n" + text + "\n").indexOf("\n" + name + "\n") >= 0) {
            return;
        }
        text = text.length() == 0 ? name : text + "\n" + name;
        RecordStore rs = null;
        try {
            byte[] data = utf8(text);
            rs = RecordStore.openRecordStore(CREDENTIAL_INDEX, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(rs);
        }
    }

    /** Deletes every saved form login. */
    public static void clearFormPasswords() {
        byte[] list = loadRecord(CREDENTIAL_INDEX);
        if (list != null) {
            Vector names = split(decodeUtf8(list), '\n');
            for (int i = 0; i < names.size(); i++) {
                deleteStore((String) names.elementAt(i));
            }
        }
        deleteStore(CREDENTIAL_INDEX);
    }

    private static void deleteStore(String name) {
        if (name == null || name.length() == 0) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    // ==========================================================================================
    // Client identity and traffic (store "p")
    // ==========================================================================================

    private static boolean identityLoaded = false;

    private static void loadIdentity() {
        identityLoaded = true;
        int id = openStore(STORE);
        byte[] data = readRecord(id, IDENTITY_RECORD);
        closeStore(id);
        if (data == null || data.length == 0) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            cid = emptyToNull(in.readUTF());
            uid = emptyToNull(in.readUTF());
            mdn = emptyToNull(in.readUTF());
        } catch (IOException e) {
        } finally {
            closeQuietly(in);
        }
    }

    private static void saveIdentity() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int id = openStore(STORE);
        try {
            out.writeUTF(nullToEmpty(cid));
            out.writeUTF(nullToEmpty(uid));
            out.writeUTF(nullToEmpty(mdn));
            out.flush();
            writeRecord(id, IDENTITY_RECORD, APP_VERSION, bytes.toByteArray());
        } catch (Exception e) {
        } finally {
            closeStore(id);
        }
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    /** The persisted client id (x-cid of the proxy). */
    public static String loadLanguage() {
        if (!identityLoaded) {
            loadIdentity();
        }
        return cid;
    }

    /** Persists the client id. */
    public static void saveLanguage(String id) {
        if (!identityLoaded) {
            loadIdentity();
        }
        cid = id;
        saveIdentity();
    }

    /** Client id. */
    public static String getCid() {
        if (!identityLoaded) {
            loadIdentity();
        }
        return cid;
    }

    /** The uid the server assigned (x-uid). */
    public static String getUid() {
        if (!identityLoaded) {
            loadIdentity();
        }
        return uid;
    }

    /** Stores the uid from a response; null clears it. */
    public static void setUid(String value) {
        if (!identityLoaded) {
            loadIdentity();
        }
        uid = value;
        saveIdentity();
    }

    /** Stores the phone number from a response; null clears it. */
    public static void setMdn(String value) {
        if (!identityLoaded) {
            loadIdentity();
        }
        mdn = value;
        saveIdentity();
    }

    /** Value of the x-zmctrl-mn header: the phone number, or "". */
    public static String getMnCtrl() {
        if (!identityLoaded) {
            loadIdentity();
        }
        return nullToEmpty(mdn);
    }

    private static long loadTraffic() {
        int id = openStore(STORE);
        byte[] data = readRecord(id, TRAFFIC_RECORD);
        closeStore(id);
        if (data == null || data.length < 8) {
            return 0L;
        }
        return ((long) readInt(data, 0) << 32) | (readInt(data, 4) & 0xFFFFFFFFL);
    }

    /** Persists the total traffic (on exit). */
    public static void saveTraffic(long total) {
        byte[] data = new byte[8];
        writeInt(data, 0, (int) (total >>> 32));
        writeInt(data, 4, (int) total);
        int id = openStore(STORE);
        try {
            writeRecord(id, TRAFFIC_RECORD, APP_VERSION, data);
        } catch (Exception e) {
        } finally {
            closeStore(id);
        }
    }

    // ==========================================================================================
    // Closing streams, connections and stores quietly
    // ==========================================================================================

    /** Closes a stream, ignoring null and errors. */
    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Throwable e) {
            }
        }
    }

    /** Closes a stream, ignoring null and errors. */
    public static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Throwable e) {
            }
        }
    }

    /** Closes a connection (HTTP or file), ignoring null and errors. */
    public static void closeQuietly(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable e) {
            }
        }
    }

    /** Closes a record store, ignoring null and errors. */
    public static void closeQuietly(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable e) {
            }
        }
    }

    public static void closeConnection(Connection connection) {
        closeQuietly(connection);
    }

    public static void closeInput(InputStream in) {
        closeQuietly(in);
    }

    public static void closeOutput(OutputStream out) {
        closeQuietly(out);
    }

    public static void closeStore(RecordStore rs) {
        closeQuietly(rs);
    }

    /** Destroys a record enumeration, ignoring null and errors. */
    public static void destroyEnumeration(RecordEnumeration e) {
        if (e != null) {
            try {
                e.destroy();
            } catch (Throwable t) {
            }
        }
    }

    /** Whether a file or directory exists; false on any error. */
    public static boolean exists(FileConnection fc) {
        if (fc == null) {
            return false;
        }
        try {
            return fc.exists();
        } catch (Throwable e) {
            return false;
        }
    }

    // ==========================================================================================
    // HTTP and the request identity
    // ==========================================================================================

    /**
     * Opens an HTTP connection to a url built by the caller (the proxy address of
     * ResourceLoader.baseUrl and the addresses derived from it), with the proxy request headers.
     */
    public static HttpConnection openConnection(String url) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        return ImageHolder.applyRequestHeaders(connection);
    }

    /**
     * Opens a plain connection to a site, without the proxy headers; timeouts asks the platform
     * to report time-outs.
     */
    public static HttpConnection openConnection(String url, boolean timeouts) throws IOException {
        return (HttpConnection) Connector.open(url, Connector.READ_WRITE, timeouts);
    }

    /** Rejects a response that is a gateway text page instead of the binary data asked for. */
    public static void checkContentType(String contentType) throws IOException {
        if (contentType == null) {
            return;
        }
        String type = contentType.toLowerCase();
        if (type.startsWith("text/vnd.wap.wml") || type.startsWith("text/html")) {
            throw new IOException(contentType);
        }
    }

    /** Charset parameter of a Content-Type value, or null. */
    public static String parseCharset(String contentType) {
        if (contentType == null) {
            return null;
        }
        String lower = contentType.toLowerCase();
        int i = lower.indexOf("charset=");
        if (i < 0) {
            return null;
        }
        String charset = contentType.substring(i + 8).trim();
        int end = charset.indexOf(';');
        if (end >= 0) {
            charset = charset.substring(0, end).trim();
        }
        if (charset.length() > 1 && (charset.charAt(0) == '"' || charset.charAt(0) == '\'')) {
            charset = charset.substring(1, charset.length() - 1);
        }
        return charset.length() == 0 ? null : charset;
    }

    /** Size of the chunk the page pump read last. */
    public static void setChunkSize(int size) {
        chunkSize = size;
        pumpedBytes += size;
    }

    /** Resets the pump counters before a stream is read. */
    public static void resetPump() {
        chunkSize = 0;
        pumpedBytes = 0L;
    }

    /** Program version sent to the proxy. */
    public static String getAppVersion() {
        return APP_VERSION;
    }

    /** Version in the User-Agent. */
    public static String getVersion() {
        return APP_VERSION;
    }

    /** Build string shown by the debug toggle. */
    public static String getBuildInfo() {
        return APP_VERSION + "-" + RESOURCE_VERSION;
    }

    /** Distribution channel: the Channel-ID jad property, or "0". */
    public static String getChannelId() {
        String value = appProperty("Channel-ID");
        return value == null ? "0" : value;
    }

    /** Device name: the device.model property, or the platform. */
    public static String getDeviceName() {
        String value = System.getProperty("device.model");
        if (value == null || value.length() == 0) {
            value = getPlatform();
        }
        return value;
    }

    /** Phone user agent: the jad property Phone-UA, or "". */
    public static String getPhoneUa() {
        String value = appProperty("Phone-UA");
        return value == null ? "" : value;
    }

    /** Platform name: microedition.platform, or "j2me". */
    public static String getPlatform() {
        String value = System.getProperty("microedition.platform");
        return value == null || value.length() == 0 ? "j2me" : value;
    }

    private static String appProperty(String name) {
        try {
            return GameMidlet.instance == null ? null : GameMidlet.instance.getAppProperty(name);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Current date as yyyy-MM-dd HH:mm:ss. */
    public static String getDateString() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(Calendar.YEAR)).append('-').append(twoDigits(c.get(Calendar.MONTH) + 1)).append('-')
                .append(twoDigits(c.get(Calendar.DAY_OF_MONTH))).append(' ').append(twoDigits(c.get(Calendar.HOUR_OF_DAY)))
                .append(':').append(twoDigits(c.get(Calendar.MINUTE))).append(':').append(twoDigits(c.get(Calendar.SECOND)));
        return sb.toString();
    }

    /** Time of a bookmark sync, in milliseconds. */
    public static String getSyncTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** The "f" request parameter of a font-size setting: 3 gives 2, 4 gives 1, others 0. */
    public static String fontParam(int fontSize) {
        if (fontSize == 3) {
            return "2";
        }
        if (fontSize == 4) {
            return "1";
        }
        return "0";
    }

    /** A 1x1 grey baseline JPEG, decoded once to learn whether the device reads JPEG. */
    private static final byte[] JPEG_PROBE = {
        -1, -40, -1, -32, 0, 16, 74, 70, 73, 70, 0, 1, 2, 0, 0, 1, 0, 1, 0, 0, -1, -37, 0, 67, 0, 8,
        6, 6, 7, 6, 5, 8, 7, 7, 7, 9, 9, 8, 10, 12, 20, 13, 12, 11, 11, 12, 25, 18, 19, 15, 20, 29,
        26, 31, 30, 29, 26, 28, 28, 32, 36, 46, 39, 32, 34, 44, 35, 28, 28, 40, 55, 41, 44, 48, 49,
        52, 52, 52, 31, 39, 57, 61, 56, 50, 60, 46, 51, 52, 50, -1, -64, 0, 11, 8, 0, 1, 0, 1, 1, 1,
        17, 0, -1, -60, 0, 31, 0, 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5,
        6, 7, 8, 9, 10, 11, -1, -60, 0, -75, 16, 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 125,
        1, 2, 3, 0, 4, 17, 5, 18, 33, 49, 65, 6, 19, 81, 97, 7, 34, 113, 20, 50, -127, -111, -95, 8,
        35, 66, -79, -63, 21, 82, -47, -16, 36, 51, 98, 114, -126, 9, 10, 22, 23, 24, 25, 26, 37,
        38, 39, 40, 41, 42, 52, 53, 54, 55, 56, 57, 58, 67, 68, 69, 70, 71, 72, 73, 74, 83, 84, 85,
        86, 87, 88, 89, 90, 99, 100, 101, 102, 103, 104, 105, 106, 115, 116, 117, 118, 119, 120,
        121, 122, -125, -124, -123, -122, -121, -120, -119, -118, -110, -109, -108, -107, -106,
        -105, -104, -103, -102, -94, -93, -92, -91, -90, -89, -88, -87, -86, -78, -77, -76, -75,
        -74, -73, -72, -71, -70, -62, -61, -60, -59, -58, -57, -56, -55, -54, -46, -45, -44, -43,
        -42, -41, -40, -39, -38, -31, -30, -29, -28, -27, -26, -25, -24, -23, -22, -15, -14, -13,
        -12, -11, -10, -9, -8, -7, -6, -1, -38, 0, 8, 1, 1, 0, 0, 63, 0, -7, -2, -65, -1, -39
    };

    /** 0 untested, 1 JPEG decodes, -1 it does not. */
    private static int jpegSupport = 0;

    /** Whether the device decodes JPEG images (then pages ask the proxy for JPEG). */
    public static boolean supportsJpeg() {
        if (jpegSupport == 0) {
            try {
                Image.createImage(JPEG_PROBE, 0, JPEG_PROBE.length);
                jpegSupport = 1;
            } catch (Throwable e) {
                jpegSupport = -1;
            }
        }
        return jpegSupport > 0;
    }

    /** Encodes a request parameter value (null becomes ""). */
    public static String encode(String value) {
        return value == null ? "" : urlEncode(value);
    }

    /** A header value without line breaks and surrounding blanks (null becomes ""). */
    public static String normalizeValue(String value) {
        if (value == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\r' && c != '\n') {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    // ==========================================================================================
    // URL and text helpers
    // ==========================================================================================

    /** A url with its anchor: url + "#" + anchor; a null or empty anchor gives the url. */
    public static String resolveUrl(String url, String anchor) {
        if (anchor == null || anchor.length() == 0 || url == null) {
            return url;
        }
        int hash = url.indexOf('#');
        if (hash >= 0) {
            url = url.substring(0, hash);
        }
        return url + (anchor.charAt(0) == '#' ? anchor : "#" + anchor);
    }

    /**
     * Cleans a url: trims it, drops line breaks and encodes blanks and characters outside ASCII
     * as UTF-8 %-escapes, keeping the characters a url may hold.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        StringBuffer sb = new StringBuffer(url.length() + 16);
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '\r' || c == '\n' || c == '\t') {
                continue;
            }
            if (c == ' ') {
                sb.append("%20");
            } else if (c > 0x7E || c < 0x20) {
                appendEscaped(sb, String.valueOf(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Escapes the characters of a url that may not stand in a request line. */
    public static String escapeUrl(String url, String charset) {
        if (url == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(url.length() + 16);
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c <= 0x20 || c > 0x7E || c == '"' || c == '<' || c == '>' || c == '\\' || c == '^' || c == '`'
                    || c == '{' || c == '|' || c == '}') {
                appendEscaped(sb, String.valueOf(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void appendEscaped(StringBuffer sb, String s) {
        byte[] bytes = utf8(s);
        for (int j = 0; j < bytes.length; j++) {
            int b = bytes[j] & 0xFF;
            sb.append('%');
            sb.append(HEX[b >> 4]);
            sb.append(HEX[b & 0xF]);
        }
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Decodes the XML entities &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and numeric ones. */
    public static String unescape(String s) {
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi;
            if (c == '&' && (semi = s.indexOf(';', i)) > i && semi - i <= 10) {
                String entity = s.substring(i + 1, semi);
                int decoded = -1;
                if ("amp".equals(entity)) {
                    decoded = '&';
                } else if ("lt".equals(entity)) {
                    decoded = '<';
                } else if ("gt".equals(entity)) {
                    decoded = '>';
                } else if ("quot".equals(entity)) {
                    decoded = '"';
                } else if ("apos".equals(entity)) {
                    decoded = '\'';
                } else if ("nbsp".equals(entity)) {
                    decoded = ' ';
                } else if (entity.length() > 1 && entity.charAt(0) == '#') {
                    try {
                        if (entity.charAt(1) == 'x' || entity.charAt(1) == 'X') {
                            decoded = Integer.parseInt(entity.substring(2), 16);
                        } else {
                            decoded = Integer.parseInt(entity.substring(1));
                        }
                    } catch (NumberFormatException e) {
                        decoded = -1;
                    }
                }
                if (decoded >= 0) {
                    sb.append((char) decoded);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /** URL-encodes text as UTF-8. */
    public static String urlEncode(String s) {
        return urlEncode(s, "utf-8");
    }

    /** URL-encodes text in a charset (UTF-8 when the charset is unknown). */
    public static String urlEncode(String s, String charset) {
        if (s == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = charset == null ? utf8(s) : s.getBytes(charset);
        } catch (Exception e) {
            bytes = utf8(s);
        }
        StringBuffer sb = new StringBuffer(bytes.length + 16);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_'
                    || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%');
                sb.append(HEX[b >> 4]);
                sb.append(HEX[b & 0xF]);
            }
        }
        return sb.toString();
    }

    /** Host (and port) of a url, or "". */
    public static String hostOf(String url) {
        if (url == null) {
            return "";
        }
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = url.length();
        for (int i = start; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        return url.substring(start, end);
    }

    /** A url up to and including the last '/' of its path. */
    public static String directoryOf(String url) {
        if (url == null) {
            return "";
        }
        int query = url.indexOf('?');
        String path = query >= 0 ? url.substring(0, query) : url;
        int hostStart = path.indexOf("://");
        hostStart = hostStart < 0 ? 0 : hostStart + 3;
        int slash = path.lastIndexOf('/');
        if (slash < hostStart) {
            return path + "/";
        }
        return path.substring(0, slash + 1);
    }

    /** Urls kept out of the history: local, client and script urls. */
    public static boolean isSpecialUrl(String url) {
        if (url == null) {
            return true;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("client://") || lower.startsWith("resource://") || lower.startsWith("zrms:")
                || lower.startsWith("none:") || lower.startsWith("click:") || lower.startsWith("javascript:")
                || lower.startsWith("wtai:") || lower.startsWith("file:");
    }

    /** Escapes the XML special characters. */
    public static String escapeXml(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Undoes escapeXml. */
    public static String unescapeXml(String s) {
        return unescape(s);
    }

    /** Replaces every occurrence of from by to. */
    public static String replace(String s, String from, String to) {
        if (s == null || from == null || from.length() == 0) {
            return s;
        }
        int i = s.indexOf(from);
        if (i < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        int start = 0;
        while (i >= 0) {
            sb.append(s.substring(start, i));
            sb.append(to);
            start = i + from.length();
            i = s.indexOf(from, start);
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    /** Splits at a separator; every part, empty ones included. */
    public static Vector split(String s, char separator) {
        Vector parts = new Vector();
        if (s == null) {
            return parts;
        }
        int start = 0;
        int i;
        while ((i = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        return parts;
    }

    /** Splits a list of words separated by blanks, commas or semicolons. */
    public static String[] split(String s) {
        Vector parts = new Vector();
        if (s != null) {
            int start = -1;
            for (int i = 0; i <= s.length(); i++) {
                boolean sep = i == s.length() || s.charAt(i) <= ' ' || s.charAt(i) == ',' || s.charAt(i) == ';';
                if (sep) {
                    if (start >= 0) {
                        parts.addElement(s.substring(start, i));
                        start = -1;
                    }
                } else if (start < 0) {
                    start = i;
                }
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String safeString(String s) {
        return nullToEmpty(s);
    }

    /**
     * Human size of a byte count: "nB", "nK" or "n.nM". The second value picks the unit, so two
     * sizes shown with the same second value (e.g. the difference between them) share a unit.
     */
    public static String formatSize(long size, long unitOf) {
        if (unitOf >= 1024L * 1024L) {
            long tenths = size * 10L / (1024L * 1024L);
            return (tenths / 10L) + "." + (tenths % 10L) + "M";
        }
        if (unitOf >= 1024L) {
            return (size / 1024L) + "K";
        }
        return size + "B";
    }

    /** Zero-pads to two digits. */
    public static String twoDigits(int value) {
        return value < 10 && value >= 0 ? "0" + value : String.valueOf(value);
    }

    /**
     * Breaks text into lines: the first line is at most firstWidth wide, the others
     * otherWidth. Breaks at line feeds, after blanks when possible, otherwise between
     * characters.
     */
    public static String[] wrapText(String text, Font font, int firstWidth, int otherWidth) {
        Vector lines = new Vector();
        if (text == null) {
            text = "";
        }
        int width = firstWidth;
        int start = 0;
        int length = text.length();
        while (start < length) {
            int nl = text.indexOf('\n', start);
            int paraEnd = nl < 0 ? length : nl;
            int end = start;
            int lastBlank = -1;
            int w = 0;
            while (end < paraEnd) {
                char c = text.charAt(end);
                int cw = font.charWidth(c);
                if (w + cw > width && end > start) {
                    break;
                }
                if (c == ' ') {
                    lastBlank = end;
                }
                w += cw;
                end++;
            }
            if (end < paraEnd && lastBlank > start) {
                end = lastBlank + 1;
            }
            String line = text.substring(start, end);
            if (end >= paraEnd) {
                lines.addElement(line);
                start = paraEnd + 1;
                if (nl >= 0 && start == length) {
                    lines.addElement("");
                }
            } else {
                lines.addElement(line);
                start = end;
            }
            width = otherWidth;
        }
        if (lines.size() == 0) {
            lines.addElement("");
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * wrapText, limited to maxLines lines (0 = no limit); a cut last line ends with the ellipsis
     * and fits maxWidth.
     */
    public static String[] wrapText(String text, Font font, int firstWidth, int otherWidth, int maxWidth,
            String ellipsis, int maxLines) {
        String[] lines = wrapText(text, font, firstWidth, otherWidth);
        if (maxLines <= 0 || lines.length <= maxLines) {
            return lines;
        }
        String[] cut = new String[maxLines];
        System.arraycopy(lines, 0, cut, 0, maxLines);
        if (ellipsis != null) {
            String last = cut[maxLines - 1];
            int limit = maxWidth > 0 ? maxWidth : (maxLines == 1 ? firstWidth : otherWidth);
            while (last.length() > 0 && font.stringWidth(last + ellipsis) > limit) {
                last = last.substring(0, last.length() - 1);
            }
            cut[maxLines - 1] = last + ellipsis;
        }
        return cut;
    }

    /** "50%" of reference, or a plain pixel number; 0 when it does not parse. */
    public static int parseDimension(String value, int reference) {
        if (value == null) {
            return 0;
        }
        value = value.trim();
        try {
            if (value.endsWith("%")) {
                int percent = Integer.parseInt(value.substring(0, value.length() - 1).trim());
                return reference * percent / 100;
            }
            if (value.endsWith("px")) {
                value = value.substring(0, value.length() - 2).trim();
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Suffix after the last '.', or null. */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dot + 1);
    }

    /** OpenUrlListener's name for getDirForMime: it hands on the mime type of a large download. */
    public static String toFileName(String mime) {
        return getDirForMime(mime);
    }

    /** Known mime types and their file suffixes. */
    private static final String[][] MIME_SUFFIXES = {
        { "image/jpeg", "jpg" }, { "image/jpg", "jpg" }, { "image/png", "png" }, { "image/gif", "gif" },
        { "image/bmp", "bmp" }, { "audio/mpeg", "mp3" }, { "audio/mp3", "mp3" }, { "audio/amr", "amr" },
        { "audio/midi", "mid" }, { "audio/x-wav", "wav" }, { "video/3gpp", "3gp" }, { "video/mp4", "mp4" },
        { "text/plain", "txt" }, { "application/vnd.symbian.install", "sis" }, { "application/zip", "zip" },
        { "text/vnd.sun.j2me.app-descriptor", "jad" }, { "application/java-archive", "jar" },
    };

    /**
     * The file suffixes a download of this mime type should keep, comma-wrapped as SaveImageScreen.showSaveDialog
     * takes them (",jpg,"), or null for an unknown type. DownloadManager.startDownload hands it on as "suffixes".
     */
    public static String getDirForMime(String mime) {
        String suffix = null;
        if (mime != null) {
            String m = mime.toLowerCase();
            for (int i = 0; i < MIME_SUFFIXES.length; i++) {
                if (m.startsWith(MIME_SUFFIXES[i][0])) {
                    suffix = MIME_SUFFIXES[i][1];
                    break;
                }
            }
        }
        return suffix == null ? null : "," + suffix + ",";
    }

    /** File suffixes matching an accept list ("image/*,audio/amr"), separated by ';'. */
    public static String extensionsForType(String accept) {
        if (accept == null || accept.length() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Vector types = split(accept, ',');
        for (int t = 0; t < types.size(); t++) {
            String type = ((String) types.elementAt(t)).trim();
            boolean wildcard = type.endsWith("/*");
            String prefix = wildcard ? type.substring(0, type.length() - 1) : type;
            for (int i = 0; i < MIME_SUFFIXES.length; i++) {
                String m = MIME_SUFFIXES[i][0];
                if (wildcard ? m.startsWith(prefix) : m.equals(type)) {
                    String suffix = MIME_SUFFIXES[i][1];
                    if (("; " + sb.toString() + ";").indexOf(";" + suffix + ";") < 0
                            && !sb.toString().equals(suffix) && !sb.toString().startsWith(suffix + ";")) {
                        if (sb.length() > 0) {
                            sb.append(';');
                        }
                        sb.append(suffix);
                    }
                }
            }
        }
        return sb.toString();
    }

    /** Whether the data starts with the PNG signature. */
    public static boolean isPng(byte[] data) {
        return data != null && data.length >= 8 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N'
                && data[3] == 'G' && data[4] == 0x0D && data[5] == 0x0A && data[6] == 0x1A && data[7] == 0x0A;
    }

    /** The contrasting colour of a colour (drawn over a fill of that colour). */
    public static int toRgb(int color) {
        return ~color & 0xFFFFFF;
    }

    /** Big-endian int at off. */
    public static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /** Skips n bytes of a stream. */
    public static void skipBytes(DataInputStream in, int n) throws IOException {
        while (n > 0) {
            int skipped = in.skipBytes(n);
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            n -= skipped;
        }
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    private static String decodeUtf8(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }

    // ==========================================================================================
    // Images
    // ==========================================================================================

    /** A resource image by its short name ("/" + name), cached; null when it is missing. */
    public static Image loadImage(String name) {
        return loadImage(name, true);
    }

    /** A resource image; cache keeps it for the next call. Null when missing or broken. */
    public static Image loadImage(String name, boolean cache) {
        if (name == null || name.length() == 0) {
            return null;
        }
        Image image = (Image) imageTable.get(name);
        if (image != null) {
            return image;
        }
        try {
            image = Image.createImage(name.charAt(0) == '/' ? name : "/" + name);
        } catch (Throwable e) {
            return null;
        }
        if (cache) {
            imageTable.put(name, image);
        }
        return image;
    }

    /** A blank 1x1 image standing in for a missing one in loadImages. */
    private static Image blankImage;

    /**
     * Several resource images, by name. A missing one is given as a blank 1x1 image, so the
     * table holds every name (callers put its values straight into other tables).
     */
    public static Hashtable loadImages(String[] names) {
        Hashtable table = new Hashtable();
        if (names == null) {
            return table;
        }
        for (int i = 0; i < names.length; i++) {
            Image image = loadImage(names[i]);
            if (image == null) {
                if (blankImage == null) {
                    try {
                        blankImage = Image.createImage(1, 1);
                    } catch (Throwable e) {
                        continue;
                    }
                }
                image = blankImage;
            }
            table.put(names[i], image);
        }
        return table;
    }

    /** Icon of the search engine on the start page and the input page. */
    public static Image defaultIcon() {
        return loadImage("bn");
    }

    /**
     * Records a loaded page: its url and version become the newest entry of the page's record.
     */
    public static void storeImage(Vector entry, Display2 display, String url, Object version) {
        if (entry == null || url == null) {
            return;
        }
        synchronized (entry) {
            entry.addElement(new Object[] { url, version });
        }
    }

    /** Records a card or page the direct renderer showed: key and page height. */
    public static void recordHistory(Vector entry, Display2 display, String key, int height) {
        if (entry == null || key == null) {
            return;
        }
        if (display instanceof MainMenu) {
            // the card's title goes into the title bar of its window, as PageLoader's setPageUrl does
            ((MainMenu) display).setPageUrl(key);
        }
        synchronized (entry) {
            entry.addElement(new Object[] { key, new Integer(height) });
        }
    }

    /** Per-page record of the pages and cards a screen has shown. */
    public static final class PageRegistry {
        private final Object lock = new Object();
        private final Hashtable pages = new Hashtable();

        public Object getLock() {
            return lock;
        }

        /** The record of a screen, created on first use. */
        public Vector get(Object display) {
            if (display == null) {
                return null;
            }
            synchronized (lock) {
                Vector entry = (Vector) pages.get(display);
                if (entry == null) {
                    entry = new Vector();
                    pages.put(display, entry);
                }
                return entry;
            }
        }

        public Vector find(Object display) {
            return get(display);
        }

        /** Drops the record of a screen. */
        public void remove(Object display) {
            if (display != null) {
                synchronized (lock) {
                    pages.remove(display);
                }
            }
        }
    }

    /** Run state of the download manager's detail view. */
    public static final class RunState {
        public boolean running;

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    // ==========================================================================================
    // Inflate helpers of LimitedInputStream (gzip / DEFLATE)
    // ==========================================================================================

    /** Extra bits and base length of the length symbols 257..285. */
    public static final int[] lengthCodes = {
        0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 1, 11, 1, 13, 1, 15, 1, 17, 2, 19, 2, 23, 2, 27, 2, 31,
        3, 35, 3, 43, 3, 51, 3, 59, 4, 67, 4, 83, 4, 99, 4, 115, 5, 131, 5, 163, 5, 195, 5, 227, 0, 258
    };

    /** Extra bits and base distance of the 30 distance codes. */
    public static final int[] distanceCodes = {
        0, 1, 0, 2, 0, 3, 0, 4, 1, 5, 1, 7, 2, 9, 2, 13, 3, 17, 3, 25, 4, 33, 4, 49, 5, 65, 5, 97, 6, 129,
        6, 193, 7, 257, 7, 385, 8, 513, 8, 769, 9, 1025, 9, 1537, 10, 2049, 10, 3073, 11, 4097, 11, 6145,
        12, 8193, 12, 12289, 13, 16385, 13, 24577
    };

    /**
     * Skips a gzip member header and returns its length in bytes.
     */
    public static int skipHeader(InputStream in) throws IOException {
        int id1 = in.read();
        int id2 = in.read();
        int method = in.read();
        if (id1 != 0x1F || id2 != 0x8B || method != 8) {
            throw new IOException("not gzip");
        }
        int flags = in.read();
        for (int i = 0; i < 6; i++) {
            readByte(in);
        }
        int length = 10;
        if ((flags & 4) != 0) {
            int xlen = readByte(in) | (readByte(in) << 8);
            for (int i = 0; i < xlen; i++) {
                readByte(in);
            }
            length += 2 + xlen;
        }
        if ((flags & 8) != 0) {
            while (readByte(in) != 0) {
                length++;
            }
            length++;
        }
        if ((flags & 16) != 0) {
            while (readByte(in) != 0) {
                length++;
            }
            length++;
        }
        if ((flags & 2) != 0) {
            readByte(in);
            readByte(in);
            length += 2;
        }
        return length;
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("eof");
        }
        return b;
    }

    /**
     * Canonical Huffman, step 1: from the code lengths, the first code of each length is left in
     * codes[0..15].
     */
    public static void countLengths(int[] codes, byte[] lengths) {
        int[] count = new int[16];
        for (int i = 0; i < lengths.length; i++) {
            count[lengths[i]]++;
        }
        count[0] = 0;
        int code = 0;
        for (int bits = 1; bits < 16; bits++) {
            code = (code + count[bits - 1]) << 1;
            codes[bits] = code;
        }
        codes[0] = 0;
    }

    /** Canonical Huffman, step 2: codes[i] becomes the code of symbol i. */
    public static void assignCodes(int[] codes, byte[] lengths) {
        int[] next = new int[16];
        System.arraycopy(codes, 0, next, 0, 16);
        for (int i = 0; i < lengths.length; i++) {
            int len = lengths[i];
            codes[i] = len == 0 ? 0 : next[len]++;
        }
    }

    /**
     * Builds a decode tree: node n has its 0-child at tree[2n] and its 1-child at tree[2n+1]; a
     * positive entry is a node, a negative one the leaf -(symbol + 1), 0 is empty. Node 0 is
     * the root.
     */
    public static void buildTree(int[] codes, byte[] lengths, int[] symbols, short[] tree) {
        for (int i = 0; i < tree.length; i++) {
            tree[i] = 0;
        }
        int nextNode = 1;
        for (int i = 0; i < lengths.length; i++) {
            int len = lengths[i];
            if (len == 0) {
                continue;
            }
            int code = codes[i];
            int node = 0;
            for (int bit = len - 1; bit > 0; bit--) {
                int slot = 2 * node + ((code >> bit) & 1);
                if (tree[slot] <= 0) {
                    if (2 * nextNode + 1 >= tree.length) {
                        return;
                    }
                    tree[slot] = (short) nextNode++;
                }
                node = tree[slot];
            }
            tree[2 * node + (code & 1)] = (short) -(symbols[i] + 1);
        }
    }

    /** Fixed DEFLATE codes (block type 1): lengths and codes of literals and distances. */
    public static void initFixedCodes(int[] litCodes, byte[] litLens, int[] distCodes, byte[] distLens) {
        // the codes count all 288 fixed literal/length symbols (286 and 287 too), whatever the
        // caller's array holds
        byte[] lens = new byte[288];
        int[] codes = new int[288];
        for (int i = 0; i < lens.length; i++) {
            lens[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
        }
        countLengths(codes, lens);
        assignCodes(codes, lens);
        System.arraycopy(lens, 0, litLens, 0, Math.min(litLens.length, lens.length));
        System.arraycopy(codes, 0, litCodes, 0, Math.min(litCodes.length, codes.length));
        for (int i = 0; i < distLens.length; i++) {
            distLens[i] = 5;
        }
        countLengths(distCodes, distLens);
        assignCodes(distCodes, distLens);
    }

    /**
     * Decodes one symbol from the bit buffer {bits, count} (least significant bit first), taking
     * the bits it uses.
     */
    public static int decodeSymbol(long[] bitBuf, short[] tree) throws IOException {
        int node = 0;
        while (true) {
            if (bitBuf[1] <= 0) {
                throw new IOException("bits");
            }
            int bit = (int) (bitBuf[0] & 1);
            bitBuf[0] >>>= 1;
            bitBuf[1]--;
            int next = tree[2 * node + bit];
            if (next < 0) {
                return -next - 1;
            }
            if (next == 0) {
                throw new IOException("code");
            }
            node = next;
        }
    }

    /** CRC-32 of buf[off..off+len) continued from crc; fills the table on first use. */
    public static int updateCrc(int[] table, int crc, byte[] buf, int off, int len) {
        if (table[1] == 0) {
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
            }
        }
        int c = ~crc;
        for (int i = off; i < off + len; i++) {
            c = table[(c ^ buf[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }

    // ==========================================================================================
    // Search engines and input history
    // ==========================================================================================

    /** The search engines: built-in ones, plus the ones of resource record 13 ("name|label|url"). */
    public static Vector getSearchEngines() {
        if (engineList != null) {
            return engineList;
        }
        Vector list = new Vector();
        // the application property search-prefix points the built-in engines at another search page,
        // each engine's label going along as its engine parameter
        String prefix = appProperty("search-prefix");
        for (int i = 0; i < ENGINES.length; i++) {
            if (prefix != null && prefix.trim().length() > 0) {
                list.addElement(new String[] { ENGINES[i][0], ENGINES[i][1],
                        replace(prefix.trim(), "?", "?engine=" + urlEncode(ENGINES[i][1]) + "&") });
            } else {
                list.addElement(ENGINES[i]);
            }
        }
        int id = openStore(null);
        byte[] data = readRecord(id, 13);
        closeStore(id);
        if (data != null && data.length > 0) {
            Vector lines = split(decodeUtf8(data), '\n');
            for (int i = 0; i < lines.size(); i++) {
                Vector parts = split(((String) lines.elementAt(i)).trim(), '|');
                if (parts.size() == 3) {
                    String[] engine = { (String) parts.elementAt(0), (String) parts.elementAt(1),
                            (String) parts.elementAt(2) };
                    if (engineIndex(list, engine[0]) < 0) {
                        list.addElement(engine);
                    }
                }
            }
        }
        engineList = list;
        return list;
    }

    private static int engineIndex(Vector list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (((String[]) list.elementAt(i))[0].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String[] currentEngine() {
        Vector list = getSearchEngines();
        return (String[]) list.elementAt(currentSearchEngineIndex());
    }

    /** Display name of engine i. */
    public static String searchEngineLabel(int i) {
        Vector list = getSearchEngines();
        if (i < 0 || i >= list.size()) {
            return "";
        }
        return ((String[]) list.elementAt(i))[1];
    }

    /** Index of the current engine (0 when its name is unknown). */
    public static int currentSearchEngineIndex() {
        int i = engineIndex(getSearchEngines(), searchEngine);
        return i < 0 ? 0 : i;
    }

    /** Name of the current engine. */
    public static String currentSearchEngineName() {
        return currentEngine()[0];
    }

    /** Selects an engine by index. */
    public static void selectSearchEngine(int i) {
        Vector list = getSearchEngines();
        if (i >= 0 && i < list.size()) {
            searchEngine = ((String[]) list.elementAt(i))[0];
        }
    }

    /** Selects an engine by name. */
    public static void setSearchEngine(String name) {
        if (name != null) {
            searchEngine = name;
        }
    }

    /** Engine key sent to the proxy. */
    public static String getSearchEngine() {
        return searchEngine;
    }

    /** Url prefix of a search with the current engine. */
    public static String getSearchPrefix() {
        return currentEngine()[2];
    }

    /** Caption of the search item on the start page. */
    public static String searchLabel() {
        return currentEngine()[1] + "搜索";
    }

    /** Whether searches can be made (an engine is known). */
    public static boolean isSearchAvailable() {
        return getSearchEngines().size() > 0;
    }

    /** Typed searches, newest first (PrefixStore record 2). */
    public static String[] getSearchHistory() {
        return toArray(PrefixStore.getInstance().getExtraPrefixes());
    }

    /** Typed urls, with the default prefixes (PrefixStore record 1). */
    public static String[] getUrlHistory() {
        return toArray(PrefixStore.getInstance().getPrefixes());
    }

    private static String[] toArray(Vector v) {
        if (v == null) {
            return new String[0];
        }
        String[] result = new String[v.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(v.elementAt(i));
        }
        return result;
    }

    /** Entries of the Go menu of the search result page: the search engines. */
    public static Vector getPageList() {
        return getSearchEngines();
    }

    public static String getPageTitle(int i) {
        return searchEngineLabel(i);
    }

    public static String getPageUrl(int i) {
        Vector list = getSearchEngines();
        if (i < 0 || i >= list.size()) {
            return "";
        }
        return ((String[]) list.elementAt(i))[2];
    }

    /** Search url prefix of the Go-menu entry the user picked (selectedIndex of count). */
    public static String formatIndex(int count) {
        if (selectedIndex >= 0 && selectedIndex < count) {
            return getPageUrl(selectedIndex);
        }
        return getSearchPrefix();
    }

    // ==========================================================================================
    // Memory and page cache
    // ==========================================================================================

    /** Devices with less than 1 MB of heap count as low-memory. */
    public static boolean isLowMemory() {
        return Runtime.getRuntime().totalMemory() < 1024L * 1024L;
    }

    /** Devices with 4 MB of heap or more count as high-end. */
    public static boolean isHighEnd() {
        return Runtime.getRuntime().totalMemory() >= 4L * 1024L * 1024L;
    }

    /** Whether bytes can be allocated; with collect, garbage is collected first when short. */
    public static boolean hasMemory(long bytes, boolean collect) {
        Runtime rt = Runtime.getRuntime();
        if (rt.freeMemory() >= bytes) {
            return true;
        }
        if (collect) {
            System.gc();
            return rt.freeMemory() >= bytes;
        }
        return false;
    }

    /** Throws OutOfMemoryError early when bytes cannot be allocated even after freeing caches. */
    public static void checkMemory(int bytes) {
        if (!hasMemory(bytes, true)) {
            releaseMemory();
            if (!hasMemory(bytes, true)) {
                throw new OutOfMemoryError();
            }
        }
    }

    /** Frees the memory caches before a large allocation; the stored pages only on a low-memory device. */
    public static void releaseMemory() {
        imageTable.clear();
        if (isStorageEnabled() && isLowMemory()) {
            MemoryManager.getInstance();
            MemoryManager.clearAll();
        }
        System.gc();
    }

    /** Clears the memory caches (clear-records item 5). */
    public static void clearCaches() {
        imageTable.clear();
        MemoryManager.clearAll();
        Cache.clearAll();
        System.gc();
    }

    /**
     * The page cache (Cache.touch, trimOpenDocuments) runs on low-memory devices only: there the
     * other windows' pages are released (their content dropped, ReaderView.reloadContent) when a
     * page is shown. Elsewhere every window keeps its page and its load.
     */
    public static boolean isPageCacheEnabled() {
        return isLowMemory();
    }

    /** Trims the open-document cache after a page was registered. */
    public static void updatePageCache() {
        Cache.trimOpenDocuments();
    }

    /** The in-memory store is on when its flag bit is set. */
    public static boolean isStorageEnabled() {
        return (MemoryManager.FLAGS & 1) == 1;
    }

    // ==========================================================================================
    // Device and platform
    // ==========================================================================================

    /** Devices without pointer input get the legacy help (with the rotate shortcut). */
    public static boolean isLegacy() {
        return !hasTouchInput();
    }

    /** Extended (touch) menu mode. */
    public static boolean isExtended() {
        return touchEnabled;
    }

    /** Feature 1: sharing by microblog and copy; feature 2: sharing by SMS, clipboard, downloads. */
    public static boolean hasFeature(int feature) {
        if (feature == 2) {
            return hasClass("javax.microedition.io.file.FileConnection");
        }
        return true;
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean hasTouchInput() {
        GameScreen screen = GameScreen.getInstance();
        return screen != null && screen.hasPointerEvents();
    }

    /** Rotation is offered on devices that are not square. */
    public static boolean supportsRotation() {
        GameScreen screen = GameScreen.getInstance();
        return screen != null && screen.getWidth() != screen.getHeight();
    }

    /** Whether the file roots cannot be listed (no file API, or the platform refuses it). */
    public static boolean hasRootRestriction() {
        try {
            javax.microedition.io.file.FileSystemRegistry.listRoots();
            return false;
        } catch (Throwable e) {
            return true;
        }
    }

    /** File access is not restricted when the file API is present. */
    public static boolean hasFileRestriction() {
        return !hasClass("javax.microedition.io.file.FileConnection");
    }

    /** System roots hidden from the file browser (ROM and private drives). */
    public static boolean isHiddenRoot(String root) {
        if (root == null) {
            return true;
        }
        String r = root.toLowerCase();
        return r.startsWith("z:") || r.startsWith("rom") || r.startsWith("system") || r.startsWith("private");
    }

    /** Keyboard layout: 3 for a full (qwerty) keyboard, 1 for a keypad. */
    public static int getKeyboardLayout() {
        String keyboard = System.getProperty("com.nokia.keyboard.type");
        if (keyboard != null && keyboard.toLowerCase().indexOf("qwerty") >= 0) {
            return 3;
        }
        return 1;
    }

    /** Key code of the key that switches a text field's input mode (TextInputItem): '#'. */
    public static int getClearKeyCode() {
        return '#';
    }

    /** Type of a switchable keyboard the device reports, or null. */
    public static String getDisplayName() {
        return System.getProperty("com.nokia.keyboard.type");
    }

    /** Key remapping "sources CR targets" of the jad property Key-Map, or null. */
    public static String getKeyMapString() {
        return appProperty("Key-Map");
    }

    /**
     * Platform code of the key mapping: 0 Nokia, 2 Motorola, 7 BlackBerry, -1 any other
     * platform.
     */
    public static int getPlatformCode() {
        String platform = getPlatform().toLowerCase();
        if (platform.startsWith("nokia")) {
            return 0;
        }
        if (platform.startsWith("moto")) {
            return 2;
        }
        if (platform.startsWith("blackberry")) {
            return 7;
        }
        return -1;
    }

    /**
     * Whether the platform tests the network itself (the "检测网络" item is then hidden). It does
     * not: the item runs the program's own test (NetworkCheck).
     */
    public static boolean isNetworkDetectSupported() {
        return false;
    }

    /**
     * Whether a page may go to the network. MIDP offers no network state to ask; opening the
     * connection is the test, and a failure is reported by the loader (code 19).
     */
    public static boolean isNetworkAvailable() {
        return true;
    }

    // ==========================================================================================
    // Pages and views used by the other screens
    // ==========================================================================================

    /** The page the frame shows, or the current screen when the frame is not shown. */
    public static Object getCurrentScreen() {
        if (mainScreen != null && FormNavigator.getCurrent() == mainScreen) {
            return mainScreen.activePage;
        }
        return FormNavigator.getCurrent();
    }

    /** Closes a sub page (a frame or a prefetched next page): stops its loading. */
    public static void closePage(BrowserPage2 page) {
        if (page == null) {
            return;
        }
        page.clearConnection();
        historyStore.remove(page);
    }

    /** Drops the content of a cached document: its view shows the "page cleared" notice until a refresh. */
    public static void unloadPage(Document doc) {
        if (doc instanceof BrowserPage2 && ((BrowserPage2) doc).view instanceof ReaderView) {
            ((ReaderView) ((BrowserPage2) doc).view).reloadContent();
            historyStore.remove(doc);
        }
    }

    /** Sets the caption of tab tab to the page's title. */
    public static void updateTabTitle(int tab, Display2 owner, String title, boolean fullScreenMode) {
        if (mainScreen == null || tab < 0 || tab >= mainScreen.pageList.size) {
            return;
        }
        mainScreen.setTabTitle(tab, title);
        if (!fullScreenMode && mainScreen.pageList.size > 1) {
            mainScreen.showTabBar(mainScreen.getCurrentIndex());
        }
    }

    /** A list losing focus is collapsed. */
    public static void setMenu(ItemList list) {
        if (list != null && list == Display2.activeMenu) {
            Display2.activeMenu = null;
        }
    }

    /** Hides the shortcut strip and the popup soft-key menu. */
    public static void hideOverlay() {
        if (!shortcutMode && mainScreen != null) {
            // the star key or the strip's handle opens the star drawer while it is closed
            mainScreen.showDrawer();
            return;
        }
        if (Display2.rrMenu != null) {
            Display2.resetSoftKeyMenu();
            // the emptied strip is measured again (as showDrawer measures the full one), so no
            // band of it stays over the page
            Display2.rrMenu.layoutAll(mainScreen.getWidth(), mainScreen.getWidth(), mainScreen.getHeight());
        }
        shortcutMode = false;
        popupActive = false;
        popupMenu = null;
        Display2.pendingRepaint = -1;
    }

    /** Clears the held-soft-key state after it triggered. */
    public static void clearHeld() {
        Display2.softKeyHeld = false;
        leftSoftLocked = false;
    }

    /** Closes the in-page text input. */
    public static void closeInput() {
        inputActive = false;
        TextInputItem.hintVisible = false;
        Display2.pendingRepaint = -1;
    }

    /** Draws pixels (w x h, ARGB) at x, y. */
    public static void drawRgb(int[] pixels, int x, int y, int w, int h, Graphics2 g) {
        if (pixels == null || w <= 0 || h <= 0) {
            return;
        }
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    /** Resets the start page input state. */
    public static void clearInput() {
        menuMode = false;
        showMenu = false;
        inputLocked = false;
    }

    /** Resets before a new search load. */
    public static void resetBrowserState() {
        busy = false;
        locked = false;
        clearInput();
    }

    /** Hook after the start page finished loading. */
    public static void onStartup() {
        busy = false;
        if (mainScreen != null) {
            mainScreen.refresh();
        }
    }

    /**
     * A site directory document: the entry "<key>.html" of the channel pack (record 12 of the
     * default store, a ZIP archive the proxy sends with channel_ver), read through its zrms: address
     * and rendered by HtmlTagHandler ("网址大全" is the site directory tab, the site entries are
     * named after their titles). Null when the pack or the entry is missing or empty.
     */
    public static ItemList findDocument(String key) {
        if (key == null) {
            return null;
        }
        String url = "zrms:/" + DEFAULT_STORE + "/" + (char) ('%' + 12) + "/" + key + ".html";
        ScreenController doc = new ScreenController();
        HtmlTagHandler handler = new HtmlTagHandler(false);
        handler.attachTo(doc);
        InputStream in = null;
        try {
            in = new ResourceStreamProtocol().openConnection(url).openInputStream();
            XmlParser parser = new XmlParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.next(); event != XmlParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlParser.TEXT) {
                    handler.handleText(parser.getText());
                } else if (event == XmlParser.START_TAG || event == XmlParser.END_TAG) {
                    TagHandler tag = doc.getTagHandler(parser.getName());
                    AttributeMap attributes = new AttributeMap((byte) 0);
                    for (int i = 0; event == XmlParser.START_TAG && i < parser.getAttributeCount(); i++) {
                        attributes.put(parser.getAttributeName(i).toLowerCase(), parser.getAttributeValue(i));
                    }
                    if (tag != null) {
                        tag.handleTag(parser.getName(), event == XmlParser.START_TAG, attributes);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            closeInput(in);
        }
        doc.location = url;
        doc.title = key;
        return doc.size() == 0 ? null : doc;
    }

    /**
     * Finishes a page load under the frame lock: the loaded content goes into the page of tab
     * key, and the tab shows it when it is the current one.
     */
    public static void completeTask(int key, Display2 primary, String url, Component content) {
        if (mainScreen == null) {
            return;
        }
        synchronized (mainScreen.getLock()) {
            if (key >= 0 && key < mainScreen.pageList.size && primary != null) {
                if (mainScreen.getPageAt(key) != primary) {
                    mainScreen.setPageAt(key, primary);
                }
                // the frame's tab bar moves to the page that now fills the window
                if (content != null && content == titleBar && primary.getContent() != content) {
                    primary.setContent(content);
                }
                if (url != null) {
                    mainScreen.setTabTitle(key, url);
                }
                if (key == mainScreen.getCurrentIndex()) {
                    mainScreen.selectTab(key);
                }
            }
        }
    }

    // ==========================================================================================
    // Dialogs and the numbered confirm codes
    // ==========================================================================================

    /** Same stack under the name BrowserPage uses for a page to reload (code 9). */
    public static final Stack reloadQueue = screenStack;

    /**
     * Number of arguments the caller of each code pushes on the shared stack before the dialog
     * (index = code).
     */
    private static final int[] CODE_ARGS = { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 0, 0, 2, 2, 2, 0, 1 };

    /**
     * Shows a message or confirm dialog: OK runs the action of the code with the arguments the
     * caller pushed on the shared stack; cancel (with withCancel) drops them and changes
     * nothing. Code 1 is a plain message.
     */
    public static void showAlert(String title, String message, int code, boolean withCancel) {
        Object[] args = new Object[code >= 0 && code < CODE_ARGS.length ? CODE_ARGS[code] : 0];
        synchronized (screenStack) {
            for (int i = args.length - 1; i >= 0; i--) {
                args[i] = screenStack.isEmpty() ? null : screenStack.pop();
            }
        }
        ConfirmDialog listener = new ConfirmDialog(code, args);
        BaseForm form = new BaseForm(null, styles[185], (byte) 0);
        form.fullScreen = false;
        form.initLayout();
        form.getContent().add(new TextBlock(null, title == null ? "提示" : title, 0, styles[214]));
        form.getContent().add(new ImageField(message, null, styles[190]));
        form.addCommand(listener.okCommand);
        if (withCancel) {
            form.addCommand(listener.cancelCommand);
        }
        form.setListener(listener);
        Navigator current = FormNavigator.getCurrent();
        if (current instanceof Viewable) {
            form.previous = (Viewable) current;
        }
        FormNavigator.setCurrent(form);
    }

    /** The OK / cancel handler of one dialog and the arguments of its code. */
    static final class ConfirmDialog implements ActionListener2 {
        final Command2 okCommand = new Command2("确认", 4, 1);
        final Command2 cancelCommand = new Command2("取消", 2, 1);
        final int code;
        final Object[] args;

        ConfirmDialog(int code, Object[] args) {
            this.code = code;
            this.args = args;
        }

        public void onAction(Command2 command, Viewable source) {
            if (command == okCommand) {
                confirmed(code, args);
            } else {
                cancelled(code, args);
            }
        }
    }

    /** Cancel of a dialog: only code 8 (leave the changed settings unsaved) goes back. */
    static void cancelled(int code, Object[] args) {
        if (code == 8) {
            FormNavigator.pop();
        }
        if (code == 20 && args[0] instanceof Vector) {
            // the login is not saved, the form goes out all the same
            Vector v = (Vector) args[0];
            ((BrowserPage2) v.elementAt(0)).navigate("click:", ((Integer) v.elementAt(1)).intValue());
        }
    }

    /** OK of a dialog: runs the action of its code with its arguments. */
    static void confirmed(int code, Object[] args) {
        switch (code) {
            case 3:
                // exit: the frame is destroyed under its lock, then the program shuts down
                post(new ShutdownTask());
                break;
            case 7:
                // restore the default settings
                if (args[0] instanceof SettingsScreen) {
                    ((SettingsScreen) args[0]).resetDefaults();
                }
                break;
            case 8:
                // save the changed settings, then leave the settings screen
                if (args[0] instanceof SettingsScreen) {
                    ((SettingsScreen) args[0]).saveSettings();
                }
                FormNavigator.pop();
                break;
            case 9:
                // reload the queued page
                if (args[0] instanceof BrowserPage2) {
                    ((BrowserPage2) args[0]).reload();
                }
                break;
            case 10:
            case 11:
                // upload (10) or download (11) the bookmarks on the bookmark screen's own
                // thread body (BookmarkMenu.run: runMode 0 uploads, 1 downloads)
                if (args[0] instanceof BookmarkMenu) {
                    BookmarkMenu menu = (BookmarkMenu) args[0];
                    menu.runMode = code == 10 ? 0 : 1;
                    // the progress screen of the sync (its cancel returns to the list);
                    // showResult and returnToParent finish it
                    menu.pendingUpdater = new RepaintThread(code == 10 ? "书签上传中..." : "书签下载中...", menu, styles[185]);
                    menu.pendingUpdater.initLayout();
                    menu.pendingUpdater.restart();
                    FormNavigator.setCurrent(menu.pendingUpdater);
                    post(menu);
                } else {
                    post(new BookmarkSync(code == 10));
                }
                break;
            case 12:
                // delete the selected bookmark or folder
                if (args[0] instanceof BookmarkManager && args[1] instanceof Integer) {
                    ((BookmarkManager) args[0]).handleMenu(((Integer) args[1]).intValue());
                }
                break;
            case 13:
                // delete the selected history entries (0) or all of them (1)
                if (args[0] instanceof BookmarkMenu && args[1] instanceof Integer) {
                    HistoryStore.getInstance().onMenuAction((BookmarkMenu) args[0], ((Integer) args[1]).intValue());
                }
                break;
            case 14:
                // delete the selected history entry of the start page
                HistoryStore.getInstance().deleteSelected();
                break;
            case 15:
                // delete the selected bookmark of the start page
                BookmarkManager.getInstance().deleteBookmark();
                break;
            case 16:
                // overwrite the bookmark of the same name: BookmarkManager's handlers of the
                // three overwrite questions replace it and go back to the list
                BookmarkManager.getInstance().placeBookmark((TreeNode) args[0], ((Boolean) args[1]).booleanValue());
                break;
            case 17:
                BookmarkManager.getInstance().moveBookmarkTo((TreeNode) args[0], (TreeNode) args[1]);
                break;
            case 18:
                BookmarkManager.getInstance().editBookmark((TreeNode) args[0], (TreeNode) args[1]);
                break;
            case 19:
                // connection failed: try the current page again
                if (mainScreen != null) {
                    mainScreen.refreshPage();
                }
                break;
            case 20:
                // save the form login of the page
                if (args[0] instanceof Vector) {
                    Vector v = (Vector) args[0];
                    BrowserPage2 page = (BrowserPage2) v.elementAt(0);
                    String password = (String) v.elementAt(2);
                    String user = (String) v.elementAt(3);
                    saveCredentials(page.location, password, user);
                    page.savedCredentials = new String[] { password, user };
                    // then the form goes out as the submit asked
                    page.navigate("click:", ((Integer) v.elementAt(1)).intValue());
                }
                break;
            default:
                break;
        }
    }

    /** Bookmark upload or download, off the UI thread. */
    static final class BookmarkSync implements Runnable {
        private final boolean upload;

        BookmarkSync(boolean upload) {
            this.upload = upload;
        }

        public void run() {
            if (upload) {
                BookmarkManager.getInstance().uploadBookmarks();
            } else {
                BookmarkManager.getInstance().downloadBookmarks();
            }
        }
    }

    /** The bookmark of parent named like node, other than node itself, or null. */
    private static TreeNode findSameName(TreeNode parent, TreeNode node) {
        if (parent == null) {
            return null;
        }
        for (int i = 0; i < parent.childCount(); i++) {
            TreeNode child = parent.getChild(i);
            if (child != node && child != null && child.matches(node.name, true)) {
                return child;
            }
        }
        return null;
    }

    /** Removes the bookmark that newNode replaces. */
    private static void removeReplaced(TreeNode parent, TreeNode newNode, TreeNode keep) {
        TreeNode old = findSameName(parent, newNode);
        if (old != null && old != keep) {
            parent.removeChild(old);
            BookmarkManager.getInstance().removeBookmark(old);
        }
    }

    /** Code 16: the new bookmark replaces the one with its name. */
    private static void overwriteOnAdd(TreeNode newNode) {
        if (newNode == null || newNode.parent == null) {
            return;
        }
        TreeNode parent = newNode.parent;
        removeReplaced(parent, newNode, null);
        parent.addChild(newNode);
        BookmarkManager.getInstance().saveBookmarks();
        BookmarkManager.getInstance().addBookmark(newNode, (byte) 1);
        Toast.showMessage("书签已加入");
    }

    /** Code 17: node moves into the folder of temp, replacing the bookmark with its name. */
    private static void overwriteOnMove(TreeNode node, TreeNode temp) {
        if (node == null || temp == null || temp.parent == null) {
            return;
        }
        TreeNode target = temp.parent;
        removeReplaced(target, node, node);
        if (node.parent != null) {
            node.parent.removeChild(node);
        }
        BookmarkManager.getInstance().removeBookmark(node);
        node.parent = target;
        target.addChild(node);
        BookmarkManager.getInstance().addBookmark(node, (byte) 1);
        BookmarkManager.getInstance().saveBookmarks();
        Toast.showMessage("移动成功");
    }

    /** Code 18: node takes the name, url and folder of temp, replacing the bookmark with that name. */
    private static void overwriteOnEdit(TreeNode node, TreeNode temp) {
        if (node == null || temp == null || temp.parent == null) {
            return;
        }
        TreeNode target = temp.parent;
        removeReplaced(target, temp, node);
        node.name = temp.name;
        node.path = temp.path;
        if (node.parent != null) {
            node.parent.removeChild(node);
        }
        BookmarkManager.getInstance().removeBookmark(node);
        node.parent = target;
        target.addChild(node);
        BookmarkManager.getInstance().addBookmark(node, (byte) 1);
        BookmarkManager.getInstance().saveBookmarks();
        Toast.showMessage("编辑书签成功");
    }

    /** Saves the traffic total and ends the program. */
    public static void exitApp() {
        saveTraffic(TrafficMenu.getTotalTraffic());
        if (GameMidlet.instance != null) {
            GameMidlet.instance.shutdown();
        }
    }

    /** Asks before leaving the program (code 3). */
    public static void confirmExit() {
        NavigationPage.showExitConfirm();
    }

    // ==========================================================================================
    // The main frame
    // ==========================================================================================

    /** Most windows open at a time. */
    public static final int MAX_WINDOWS = 8;

    /** The windows (pages) in tab order; the other names are the same list. */
    public final ItemList2 pageList = new ItemList2();
    public final ItemList2 windows = pageList;
    public final ItemList2 panels = pageList;
    public final ItemList2 pages = pageList;
    public final ItemList2 windowList = pageList;
    public final ItemList2 screenList = pageList;

    /** The tab captions, parallel to pageList. */
    public final ItemList2 tabCaptions = new ItemList2();

    /** The titles of the windows, parallel to pageList. */
    private final Vector entries = new Vector();

    /** The page shown; the other names hold the same page. */
    public Display2 activePage;
    public Display2 wrappedPage;
    public Display2 currentPanel;
    public Display2 nextScreen;
    public Display2 display;

    /** Index of the page shown. */
    private int current = -1;

    /** The start page's "更多书签" row, kept as the last row of the bookmark list. */
    public ItemList extraList;
    public ItemList getSessionUrl;

    /** The start page's url/search menu, handed to the lists it opens. */
    public ItemList mainMenu;

    /** The start page while it is the page shown (NavigationPage.getPageHost compares it). */
    public NavigationPage owner;

    /** The frame's commands (the pages' menus add to it). */
    public ItemList2 commandList = new ItemList2();

    /** The frame itself, as the canvas other views repaint. */
    public final Utils canvas = this;

    /** Title of one window. */
    public static final class PageEntry {
        public String title;

        PageEntry(String title) {
            this.title = title;
        }
    }

    /**
     * The main frame. The start page (created at step 26) becomes the first window; every
     * static name of the frame is set to this one object.
     */
    public Utils(Attributes style) {
        super(null, style, (byte) 0);
        mainScreen = this;
        navigator = this;
        instance = this;
        tabs = this;
        windowManager = this;
        currentTab = this;
        browser = this;
        app = this;
        mainUtils = this;
        activeDisplay = this;
        session = this;
        currentScreen = this;
        handler = this;
        controller = this;
        keyInjector = this;
        titleBar = new ItemList(true, styles[116]);
        MainMenu.initItems();
        if (homePage == null) {
            createStartPage();
        }
        mainMenu = homePage.mainMenu;
        extraList = homePage.bookmarkMenu;
        getSessionUrl = extraList;
        addPage(homePage, "起始页");
        selectTab(0);
        initialized = true;
    }

    // ------------------------------------------------------------------------------------------
    // Windows
    // ------------------------------------------------------------------------------------------

    /** Adds a window at the end; false when MAX_WINDOWS are open. */
    public final boolean addPage(Display2 page, String title) {
        if (page == null || pageList.size >= MAX_WINDOWS) {
            return false;
        }
        synchronized (lock) {
            pageList.add(page);
            entries.addElement(new PageEntry(title));
            tabCaptions.add(new ImageField(shortTitle(title), null, styles[116]));
            rebuildTabBar();
        }
        return true;
    }

    private static String shortTitle(String title) {
        if (title == null) {
            return "";
        }
        return title.length() > 4 ? title.substring(0, 3) + "..." : title;
    }

    private void rebuildTabBar() {
        titleBar.setLayoutMode(pageList.size > 1 ? 1 : 0); // several windows: their tabs side by side
        titleBar.removeAll();
        for (int i = 0; i < tabCaptions.size; i++) {
            titleBar.add((Component) tabCaptions.get(i));
        }
        if (pageList.size > 1 && current >= 0 && current < tabCaptions.size) { // one window: a plain title
            titleBar.setSelectedIndex(current);
        }
    }

    /** Number of windows. */
    public final int getPageCount() {
        return pageList.size;
    }

    /** Window i, or null. */
    public final Display2 getPageAt(int i) {
        if (i < 0 || i >= pageList.size) {
            return null;
        }
        return (Display2) pageList.get(i);
    }

    public final Display2 getPage(int i) {
        return getPageAt(i);
    }

    public final Display2 getTabPage(int i) {
        return getPageAt(i);
    }

    public final Display2 getWindow(int i) {
        return getPageAt(i);
    }

    /** Replaces window i (a page that finished loading into a new screen). */
    public final void setPageAt(int i, Display2 page) {
        synchronized (lock) {
            if (i >= 0 && i < pageList.size && page != null) {
                pageList.set(i, page);
                if (i == current) {
                    setActive(page);
                }
            }
        }
    }

    /** Title entry of window i. */
    public final PageEntry getPageEntry(int i) {
        if (i < 0 || i >= entries.size()) {
            return new PageEntry("");
        }
        return (PageEntry) entries.elementAt(i);
    }

    public final String getWindowTitle(int i) {
        return getPageEntry(i).title;
    }

    /** Sets the title and caption of window i. */
    public final void setTabTitle(int i, String title) {
        synchronized (lock) {
            if (i < 0 || i >= entries.size()) {
                return;
            }
            ((PageEntry) entries.elementAt(i)).title = title;
            tabCaptions.set(i, new ImageField(shortTitle(title), null, pageList.size > 1 ? styles[116] : styles[115]));
            rebuildTabBar();
        }
        scheduleRepaint();
    }

    /** Index of the window shown. */
    public final int getCurrentIndex() {
        return current;
    }

    public final int currentIndex() {
        return current;
    }

    public final int getCurrentTabIndex() {
        return current;
    }

    public final int getCurrentTab() {
        return current;
    }

    public final int getIndex() {
        return current;
    }

    /** Index of a window, or -1. */
    public final int indexOf(Object page) {
        return page == null ? -1 : pageList.indexOf(page);
    }

    public final int indexOfScreen(Object page) {
        return indexOf(page);
    }

    public final int tabIndexOf(Object page) {
        return indexOf(page);
    }

    /** The page shown. */
    public final Display2 getCurrentPage() {
        return activePage;
    }

    public final Display2 getActivePage() {
        return activePage;
    }

    private void setActive(Display2 page) {
        activePage = page;
        wrappedPage = page;
        currentPanel = page;
        nextScreen = page;
        display = page;
        owner = page instanceof NavigationPage ? (NavigationPage) page : null;
    }

    /** Shows window i; the page of a window switched to is shown again (BrowserPage2.onShow). */
    public final void selectTab(int i) {
        Display2 page;
        boolean switched;
        synchronized (lock) {
            if (i < 0 || i >= pageList.size) {
                return;
            }
            page = (Display2) pageList.get(i);
            switched = i != current;
            current = i;
            setActive(page);
            if (pageList.size > 1) {
                titleBar.setSelectedIndex(i);
                if (page instanceof BrowserPage || page == homePage) {
                    page.setTabBar(titleBar); // the bar of window tabs over the page, as restoreState gives it
                }
            } else if (page instanceof BrowserPage && page.getTabBar() == titleBar) {
                page.setTitle2(getPageEntry(i).title); // one window left: the page shows its own title
            }
        }
        if (isShown()) {
            enterPage(page);
        }
        Document doc = currentDocument();
        if (switched && doc instanceof BrowserPage2) {
            LoadTask load = ((BrowserPage2) doc).getLoadingIndicator();
            if (load == null || !load.isActive()) { // a page still loading goes on loading
                ((BrowserPage2) doc).onShow();
            }
        }
        Display2.pendingRepaint = -1;
        scheduleRepaint();
    }

    public final void showPage(int i) {
        selectTab(i);
    }

    public final void switchTo(int i) {
        selectTab(i);
    }

    /** Shows window i with the tab bar marking it. */
    public final void showTabBar(int i) {
        if (i != current) {
            selectTab(i);
        } else {
            titleBar.setSelectedIndex(i);
            scheduleRepaint();
        }
    }

    /** The tab captions. */
    public final ItemList getTabBar() {
        return titleBar;
    }

    public final ItemList getItemList() {
        return titleBar;
    }

    public final ItemList getTabList() {
        return titleBar;
    }

    public final ItemList getPageView() {
        return titleBar;
    }

    /** Closes window i; the start page stays open. The next window to the left is shown. */
    public final void removePage(int i) {
        int next;
        synchronized (lock) {
            if (i < 0 || i >= pageList.size) {
                return;
            }
            Display2 page = (Display2) pageList.get(i);
            if (page == homePage && pageList.size == 1) {
                return;
            }
            pageList.remove(i);
            tabCaptions.remove(i);
            entries.removeElementAt(i);
            if (page != homePage) {
                releasePageOf(page);
            }
            boolean shown = i == current;
            if (current >= pageList.size || i <= current) {
                current--;
            }
            if (current < 0) {
                current = 0;
            }
            if (pageList.size == 0) {
                pageList.add(homePage);
                entries.addElement(new PageEntry("起始页"));
                tabCaptions.add(new ImageField("起始页", null, styles[115]));
            }
            rebuildTabBar();
            next = current;
            if (shown) {
                current = -1; // the window shown next counts as switched to
            }
        }
        selectTab(next);
    }

    public final void closePage(int i) {
        removePage(i);
    }

    /** Closes the window of a panel (the download manager closing itself). */
    public final void removePanel(Viewable panel) {
        removePage(indexOf(panel));
    }

    private static void releasePageOf(Display2 page) {
        if (page instanceof BrowserPage) {
            Document doc = ((BrowserPage) page).getCurrentPage();
            if (doc instanceof BrowserPage2) {
                closePage((BrowserPage2) doc);
            }
            ((BrowserPage) page).release();
        } else if (page instanceof DownloadManagerPanel) {
            ((DownloadManagerPanel) page).release();
        }
    }

    /** Closes every window but the start page. */
    public final void closeAll() {
        for (int i = pageList.size - 1; i >= 0; i--) {
            if (getPageAt(i) != homePage) {
                removePage(i);
            }
        }
        int home = indexOf(homePage);
        if (home < 0) {
            addPage(homePage, "起始页");
            home = indexOf(homePage);
        }
        selectTab(home);
    }

    /** Closes every window but the current one. */
    public final void closeOthers() {
        Display2 keep = activePage;
        for (int i = pageList.size - 1; i >= 0; i--) {
            if (getPageAt(i) != keep) {
                removePage(i);
            }
        }
        selectTab(indexOf(keep));
    }

    /** Refreshes the tab bar and the page shown. */
    public final void refresh() {
        synchronized (lock) {
            rebuildTabBar();
        }
        Display2.pendingRepaint = -1;
        scheduleRepaint();
    }

    /** Redraws everything after a theme change (flags 10) or a layout change. */
    public final void refresh(int flags) {
        setTheme(currentMode);
        for (int i = 0; i < pageList.size; i++) {
            Display2 page = getPageAt(i);
            if (page != null) {
                page.invalidateLayout();
            }
        }
        refresh();
    }

    /** Repaints the frame. */
    public final void repaint() {
        Display2.pendingRepaint = -1;
        scheduleRepaint();
    }

    /** The screen a view opened from the frame returns to. */
    public final Navigator getCaretPos() {
        return this;
    }

    /** Whether the single window can be navigated by regions (a web page). */
    public final boolean isNavigable() {
        return activePage instanceof BrowserPage;
    }

    /** Whether another window may be opened. */
    public final boolean canNavigate() {
        return pageList.size < MAX_WINDOWS;
    }

    /**
     * Whether the page shown can go back (3), forward (2) or be refreshed (1).
     */
    public final boolean canNavigate(int what) {
        Document doc = currentDocument();
        if (!(doc instanceof BrowserPage2)) {
            return false;
        }
        if (what == 3) {
            Vector back = Cache.getEntries(doc);
            return back != null && back.size() > 0;
        }
        if (what == 2) {
            return Cache.hasForward(doc);
        }
        return true;
    }

    public final boolean hasTab(int what) {
        return canNavigate(what);
    }

    /** Whether the start page may open a new window. */
    public final boolean isRootAccessible() {
        return canNavigate();
    }

    /** The document of the web page shown, or null. */
    private Document currentDocument() {
        if (activePage instanceof BrowserPage) {
            return ((BrowserPage) activePage).getCurrentPage();
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Opening pages
    // ------------------------------------------------------------------------------------------

    /**
     * A new web page screen of a kind (0 a page, 2 a search result page with its engine menu)
     * with an empty document.
     */
    private static BrowserPage newBrowserPage(int mode, String title) {
        BrowserPage2 doc = new BrowserPage2(styles[199]);
        BrowserPage page = mode == 2 ? new GoMenuScreen(title, styles[196]) : new BrowserPage(0, title, styles[196]);
        page.setCurrentPage(doc);
        page.initLayout();
        page.addBaseItems();
        page.add(doc);
        page.setCommandHandler(page);
        doc.owner = page;
        if (mode == 2) {
            page.onLoad();
        }
        return page;
    }

    /** Puts page into window i in place of the page there. */
    private void replacePage(int i, Display2 page, String title) {
        Display2 old;
        synchronized (lock) {
            old = (Display2) pageList.get(i);
            pageList.set(i, page);
            ((PageEntry) entries.elementAt(i)).title = title;
            tabCaptions.set(i, new ImageField(shortTitle(title), null, pageList.size > 1 ? styles[116] : styles[115]));
            rebuildTabBar();
        }
        selectTab(i);
        if (old != homePage && old != page && indexOf(old) < 0) {
            releasePageOf(old);
        }
    }

    /**
     * Opens a url in a page of a kind (0 a web page, 2 a search result page). The page shown
     * loads it when it is of that kind; a blank page, the start page or a full set of windows
     * give their window to a new page; otherwise the new page gets a window of its own. Returns
     * the page that loads the url.
     */
    public final BrowserPage openPage(int mode, String url) {
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        url = url.trim();
        BrowserPage page = null;
        Display2 active = activePage;
        if (active instanceof BrowserPage && ((BrowserPage) active).getCurrentPage() instanceof BrowserPage2
                && (mode == 2) == (active instanceof GoMenuScreen)) {
            page = (BrowserPage) active;
        } else {
            page = newBrowserPage(mode, url);
            boolean blank = active instanceof BrowserPage
                    && ((BrowserPage) active).getCurrentPage() instanceof BrowserPage2
                    && ((BrowserPage) active).getCurrentPage().location == null;
            if (current >= 0 && (active == homePage || blank || !canNavigate())) {
                replacePage(current, page, url);
            } else {
                addPage(page, url);
                selectTab(pageList.size - 1);
            }
        }
        BrowserPage2 doc = (BrowserPage2) page.getCurrentPage();
        // The main frame is shown first: BrowserPage2.startRequest gives the load its progress
        // bar (LoadTask) only while the main frame is the current screen.
        if (FormNavigator.getCurrent() != this) {
            FormNavigator.setCurrent(this);
        }
        doc.navigateUrl(url);
        return page;
    }

    public final void open(int mode, String url) {
        openPage(mode, url);
    }

    public final void openUrl(int mode, String url) {
        openPage(mode, url);
    }

    public final void load(int mode, String url) {
        openPage(mode, url);
    }

    public final BrowserPage placeItem(int mode, String url) {
        return openPage(mode, url);
    }

    /** Opens a url in a new window ("新窗口打开"). */
    public static void openInNewWindow(String url) {
        if (mainScreen != null && url != null && url.length() > 0) {
            if (mainScreen.canNavigate()) {
                mainScreen.openNewWindow();
            }
            mainScreen.openPage(0, url);
        }
    }

    /** Opens a new, empty window and shows it. */
    public final void openNewWindow() {
        if (!canNavigate()) {
            showAlert("提示", "窗口数量已达上限", 1, false);
            return;
        }
        BrowserPage page = newBrowserPage(0, "新窗口");
        addPage(page, "新窗口");
        selectTab(pageList.size - 1);
    }

    /** Reloads the page shown. */
    public final void refreshPage() {
        Document doc = currentDocument();
        if (doc instanceof BrowserPage2) {
            ((BrowserPage2) doc).reload();
        }
    }

    /** Goes to a place: 7 = back to the web page (the frame). */
    public final void navigate(int where) {
        if (where == 7) {
            FormNavigator.setCurrent(this);
        }
    }

    /** Returns from a full-screen state of a web page to the frame. */
    public final void returnTo(BrowserPage page) {
        int i = indexOf(page);
        if (i >= 0) {
            selectTab(i);
        }
        FormNavigator.setCurrent(this);
    }

    /** The options menu of the web page shown. */
    public final MainMenu getOptionsMenu() {
        if (activePage instanceof MainMenu) {
            ((MainMenu) activePage).requestRebuild();
            ((MainMenu) activePage).refreshMenu();
            return (MainMenu) activePage;
        }
        return this;
    }

    /** Selection mode of a web page: free copy (MODE_SELECT) or normal. */
    public final void setMenuMode(int mode, BrowserPage page) {
        inputSuspended = false;
        leftSoftLocked = mode == BrowserPage.MODE_SELECT;
        if (page != null) {
            page.setSoftKeysAllowed(mode != BrowserPage.MODE_SELECT);
        }
        scheduleRepaint();
    }

    /** The screen listing a site directory. */
    public final MainMenu createMenu(ItemList document) {
        if (document == null) {
            return null;
        }
        MainMenu menu = new MainMenu(null, styles[175], (byte) 0);
        menu.add(document);
        // the list has the focus, so the fire key reaches its selected entry
        menu.mainList.setSelectedIndex(0);
        // 返回 goes back to the main frame (onAction)
        menu.addCommand(MainMenu.returnAction);
        menu.setCommandHandler(this);
        return menu;
    }

    /**
     * The open screen of a kind and url (kind 0: web page); a web page not open yet is opened
     * (a link of a site directory document). Null when there is none.
     */
    public final MainMenu findScreen(int kind, String url) {
        for (int i = 0; i < pageList.size; i++) {
            Display2 page = getPageAt(i);
            if (page instanceof BrowserPage && url != null) {
                Document doc = ((BrowserPage) page).getCurrentPage();
                if (doc != null && url.equals(doc.location)) {
                    return (MainMenu) page;
                }
            }
        }
        return kind == 0 ? openPage(0, url) : null;
    }

    /** Posts text to a microblog from the web page shown. */
    public final void post(String text) {
        Document doc = currentDocument();
        if (doc instanceof BrowserPage2) {
            ((BrowserPage2) doc).showWeiboPage(text);
            FormNavigator.setCurrent(this);
        }
    }

    /** Shuts the program down (ShutdownTask). */
    public final void shutdown() {
        exitApp();
    }

    /** An event of the settings: 7 = full screen changed. */
    public final void dispatchEvent(int event) {
        if (event == 7) {
            fullscreen = fullScreen;
            // the pages' soft-key bars follow the flag at once (BrowserPage.refreshMenu)
            for (int i = 0; i < pageList.size; i++) {
                if (getPageAt(i) instanceof BrowserPage) {
                    ((BrowserPage) getPageAt(i)).refreshMenu();
                }
            }
            refresh(0);
        }
    }

    /** A key for the page shown, as if pressed and released. */
    public final void injectKey(int keyCode) {
        Display2 page = activePage;
        if (page != null) {
            page.onKeyPressed(keyCode);
            page.onKeyReleased(keyCode);
        }
    }

    // ------------------------------------------------------------------------------------------
    // The frame as a screen: it shows the active page
    // ------------------------------------------------------------------------------------------

    /**
     * The frame's paint (Display2.paint) draws the background first: here that is the whole
     * active page. The frame's own bars, lists and soft keys are not drawn over it.
     */
    protected void paintBackground(javax.microedition.lcdui.Graphics g) {
        Display2 page = activePage;
        if (page != null) {
            if (Display2.pendingRepaint == -1) {
                // a full repaint: a navigation page fills only its list area, and its bars
                // paint no background of their own
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            page.paint(g);
        }
    }

    protected void paintBars(javax.microedition.lcdui.Graphics g) {
    }

    protected void paintBottomBars(Graphics2 gfx) {
    }

    public void paintScrollBar(javax.microedition.lcdui.Graphics g) {
    }

    protected void paintHelp(javax.microedition.lcdui.Graphics g) {
    }

    protected void paintOverlay(javax.microedition.lcdui.Graphics g) {
    }

    public void paintSoftKeyBar(javax.microedition.lcdui.Graphics g) {
    }

    public void paintClock(javax.microedition.lcdui.Graphics g) {
    }

    public int onKeyPressed(int keyCode) {
        Display2 page = activePage;
        return page == null ? 0 : page.onKeyPressed(keyCode);
    }

    public int onKeyReleased(int keyCode) {
        Display2 page = activePage;
        return page == null ? 0 : page.onKeyReleased(keyCode);
    }

    public int onKeyRepeated(int keyCode) {
        Display2 page = activePage;
        return page == null ? 0 : page.onKeyRepeated(keyCode);
    }

    public boolean pointerPressedHandler(int x, int y) {
        Display2 page = activePage;
        return page != null && page.pointerPressedHandler(x, y);
    }

    public void pointerReleasedHandler(int x, int y) {
        Display2 page = activePage;
        if (page != null) {
            page.pointerReleasedHandler(x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        Display2 page = activePage;
        if (page != null) {
            page.pointerDragged(x, y);
        }
    }

    /** A press and a release on the frame (Display2.handlePress / handlePointerReleased) go to the page shown. */
    public boolean handlePointerInChildren(int x, int y) {
        Display2 page = activePage;
        return page != null && page.handlePointerInChildren(x, y);
    }

    public boolean handlePointerEvent(int x, int y) {
        Display2 page = activePage;
        return page != null && page.handlePointerEvent(x, y);
    }

    public void sizeChanged(int width, int height) {
        super.sizeChanged(width, height);
        for (int i = 0; i < pageList.size; i++) {
            Display2 page = getPageAt(i);
            if (page != null) {
                page.sizeChanged(width, height);
            }
        }
    }

    /** The frame's tick also ticks the page it shows. */
    public void update(long currentTime, BoundsAccumulator dirty) {
        super.update(currentTime, dirty);
        Display2 page = activePage;
        if (page != null) {
            page.update(currentTime, dirty);
        }
    }

    /** The page that was last entered (shown) inside the frame. */
    private Display2 enteredPage;

    /** The page shown in the frame takes its size, its commands and its shown state. */
    private void enterPage(Display2 page) {
        if (enteredPage == page) {
            return;
        }
        if (enteredPage != null) {
            enteredPage.exitScreen();
        }
        enteredPage = page;
        if (page != null) {
            page.sizeChanged(getWidth(), getHeight());
            page.enterScreen();
        }
    }

    /** Showing the frame shows its page. */
    public void onEnter() {
        super.onEnter();
        enterPage(activePage);
    }

    public void onExit() {
        enterPage(null);
        super.onExit();
    }

    // ------------------------------------------------------------------------------------------
    // Commands: every screen hands the commands it does not handle to the frame
    // ------------------------------------------------------------------------------------------

    /** Host of the page loads: UrlInputPage resets it before a search. */
    public final PageHost pageHost = new PageHost();

    /** The load state the url input page resets and the command it shows after input. */
    public static final class PageHost {
        public void reset() {
            resetBrowserState();
        }

        public Command2 getCurrentCommand() {
            MainMenu.initItems();
            return MainMenu.returnAction;
        }
    }

    /**
     * Runs a command by its priority and type (CommandDispatcher): the window commands (ids 30
     * and up) show their window, exit asks before leaving, back goes back.
     */
    public static void handleCommand(int priority, int commandType) {
        if (mainScreen == null) {
            return;
        }
        if (commandType == 8 && priority >= 30 && priority < 30 + MAX_WINDOWS) {
            mainScreen.selectTab(priority - 30);
        } else if (commandType == 7) {
            confirmExit();
        } else if (commandType == 2) {
            mainScreen.goBack();
        }
    }

    /** Same as onAction: the name Display2 uses. */
    public final void setCurrent(Command2 command, Viewable source) {
        onAction(command, source);
    }

    /** The web page (screen) a command is about: the source when it is one, else the page shown. */
    private BrowserPage targetPage(Viewable source) {
        if (source instanceof BrowserPage) {
            return (BrowserPage) source;
        }
        if (activePage instanceof BrowserPage) {
            return (BrowserPage) activePage;
        }
        return null;
    }

    /** The document of the web page a command is about. */
    private BrowserPage2 targetDocument(Viewable source) {
        BrowserPage page = targetPage(source);
        if (page != null && page.getCurrentPage() instanceof BrowserPage2) {
            return (BrowserPage2) page.getCurrentPage();
        }
        return null;
    }

    /**
     * The commands of the main menu, the tab menu, the soft keys and the keypad shortcuts.
     */
    public void onAction(Command2 cmd, Viewable source) {
        MainMenu.initItems();
        if (cmd == null) {
            return;
        }
        // window commands of the tab menu: ids 30 and up
        if (MainMenu.tabItems.contains(cmd)) {
            int i = cmd.getPriority() - 30;
            FormNavigator.setCurrent(this);
            selectTab(i);
            return;
        }
        if (cmd == MainMenu.exitItem || cmd == MainMenu.exitAction) {
            confirmExit();
        } else if (cmd == MainMenu.homeItem) {
            showHome();
        } else if (cmd == MainMenu.urlItem) {
            showInput(false);
        } else if (cmd == MainMenu.searchItem) {
            showInput(true);
        } else if (cmd == MainMenu.historyItem) {
            showBookmarkMenu("历史记录", 2);
        } else if (cmd == MainMenu.bookmarkListItem) {
            showBookmarkMenu("书签列表", 1);
        } else if (cmd == MainMenu.starItem) {
            showDrawer();
        } else if (cmd == CommandItem.goCommand) {
            openDrawerEntry();
        } else if (cmd == MainMenu.manageStarItem) {
            NavStore.getInstance();
            NavStore.openCategoryManager();
        } else if (cmd == MainMenu.addBookmarkItem || cmd == MainMenu.addBookmarkAction) {
            addBookmark(source);
        } else if (cmd == MainMenu.newWindowItem) {
            if (canNavigate()) {
                openNewWindow();
                FormNavigator.setCurrent(this);
                showInput(false);
            } else {
                showAlert("提示", "窗口数量已达上限", 1, false);
            }
        } else if (cmd == MainMenu.newWindowOpenItem) {
            if (source instanceof BrowserPage) {
                // the web page already opened its focused link in a new window
                return;
            }
            BrowserPage2 doc = targetDocument(source);
            String link = doc == null ? null : doc.getCurrentUrl();
            openInNewWindow(link);
        } else if (cmd == MainMenu.windowListItem) {
            new WindowListThread().start();
        } else if (cmd == MainMenu.switchWindowItem) {
            if (pageList.size > 1) {
                FormNavigator.setCurrent(this);
                selectTab((current + 1) % pageList.size);
            }
        } else if (cmd == MainMenu.closeCurrentItem || cmd == MainMenu.closeCurrentPageItem) {
            if (source instanceof BrowserPage && indexOf(source) < 0) {
                // a page outside the windows (a login or sync page) closed itself
                return;
            }
            FormNavigator.setCurrent(this);
            removePage(current);
        } else if (cmd == MainMenu.closeAllItem || cmd == MainMenu.closeAllTabsItem) {
            FormNavigator.setCurrent(this);
            closeAll();
        } else if (cmd == MainMenu.closeOtherItem || cmd == MainMenu.closeOtherTabsItem) {
            FormNavigator.setCurrent(this);
            closeOthers();
        } else if (cmd == MainMenu.weiboItem) {
            BrowserPage2 doc = targetDocument(source);
            if (doc != null) {
                doc.showWeiboPage("");
            }
        } else if (cmd == MainMenu.copyItem) {
            BrowserPage2 doc = targetDocument(source);
            if (doc != null) {
                CopyMenu menu = new CopyMenu(doc, styles[192]);
                FormNavigator.push(menu); // CopyMenu pops itself back
            }
        } else if (cmd == MainMenu.clipboardItem) {
            ClipboardScreen.getInstance().open();
        } else if (cmd == MainMenu.openShortcut) {
            setIncognito(true);
        } else if (cmd == MainMenu.closeShortcut) {
            setIncognito(false);
        } else if (cmd == MainMenu.incognitoItem) {
            setIncognito(!SettingsScreen.fullLoad);
        } else if (cmd == MainMenu.saveImageItem) {
            BrowserPage2 doc = targetDocument(source);
            if (doc != null) {
                doc.handleCommand(cmd);
            }
        } else if (cmd == MainMenu.findInPageItem) {
            showFind(source);
        } else if (cmd == MainMenu.clearHistoryItem) {
            showClearRecords();
        } else if (cmd == MainMenu.downloadManagerItem) {
            showDownloads();
        } else if (cmd == MainMenu.trafficStatsItem) {
            TrafficMenu menu = new TrafficMenu("流量统计", styles[200]);
            TrafficMenu.setListener(FormNavigator.getCurrent());
            FormNavigator.setCurrent(menu);
        } else if (cmd == MainMenu.pagePropsItem) {
            showPageInfo(source);
        } else if (cmd == MainMenu.smsShareItem || cmd == MainMenu.sharePageItem) {
            sharePage(source, 2);
        } else if (cmd == MainMenu.browserItem) {
            sharePage(source, 1);
        } else if (cmd == MainMenu.weiboShareItem) {
            BrowserPage2 doc = targetDocument(source);
            if (doc != null) {
                String title = doc.title == null ? "" : doc.title;
                String url = doc.location == null ? "" : doc.location;
                String text = title + " " + url;
                post(text.length() > 140 ? text.substring(0, 140) : text);
            }
        } else if (cmd == MainMenu.browseModeItem) {
            new SettingsScreen().setBrowseMode(-1);
        } else if (cmd == MainMenu.screenAdaptItem) {
            new SettingsScreen().setBrowseMode(1);
        } else if (cmd == MainMenu.zoomModeItem) {
            new SettingsScreen().setBrowseMode(0);
        } else if (cmd == MainMenu.mouseModeItem) {
            setOperationMode(false);
        } else if (cmd == MainMenu.cursorModeItem) {
            setOperationMode(true);
        } else if (cmd == MainMenu.fullscreenOpenItem) {
            setFullScreen(true);
        } else if (cmd == MainMenu.fullscreenCloseItem || cmd == MainMenu.cancelFullscreenItem) {
            setFullScreen(false);
        } else if (cmd == MainMenu.themeModeItem) {
            SettingsForm form = new SettingsForm("主题模式", styles[185]);
            form.setPreviousScreen(FormNavigator.getCurrent());
            form.populateMenu();
            savedNightMode = currentMode;
            FormNavigator.setCurrent(form);
        } else if (cmd == MainMenu.systemSettingsItem) {
            SettingsScreen settings = new SettingsScreen(styles[134]);
            FormNavigator.push(settings);
        } else if (cmd == MainMenu.landscapeToggleItem) {
            new SettingsScreen().toggleOrientation();
        } else if (cmd == MainMenu.refreshItem) {
            BrowserPage2 doc = targetDocument(source);
            if (doc != null) {
                doc.reload();
            }
        } else if (cmd == MainMenu.forwardItem) {
            goForward();
        } else if (cmd == MainMenu.backItem || cmd == MainMenu.backAction) {
            goBack();
        } else if (cmd == MainMenu.returnAction || cmd == MainMenu.returnButton) {
            FormNavigator.setCurrent(this);
        } else if (cmd == MainMenu.helpDocItem) {
            showHelp();
        } else if (cmd == MainMenu.checkUpdateItem || cmd == MainMenu.detectUpdateItem) {
            showAlert("检查更新", "当前版本：" + getAppVersion() + "\n资源版本：" + getResourceVersion(), 1, false);
        } else if (cmd == MainMenu.detectNetworkItem) {
            post(new NetworkCheck());
        } else if (cmd == MainMenu.feedbackItem) {
            sharePage(source, 1);
        } else if (cmd == MainMenu.aboutItem) {
            showAlert("关于", "浏览器 " + getAppVersion() + "\n" + getBuildInfo(), 1, false);
        } else if (cmd == MainMenu.shrinkButton || cmd == MainMenu.enlargeButton) {
            // 缩小 / 放大: the page's view switches between the whole page and the readable size
            BrowserPage2 doc = targetDocument(source);
            if (doc != null && doc.view instanceof ReaderView) {
                ((ReaderView) doc.view).doubleTapAction();
            }
        }
    }

    /**
     * Shows the start page: its window when it has one, otherwise the window shown becomes the
     * start page again.
     */
    private void showHome() {
        FormNavigator.setCurrent(this);
        int home = indexOf(homePage);
        if (home < 0 && current >= 0) {
            Display2 old = activePage;
            synchronized (lock) {
                pageList.set(current, homePage);
                ((PageEntry) entries.elementAt(current)).title = "起始页";
                tabCaptions.set(current, new ImageField("起始页", null, pageList.size > 1 ? styles[116] : styles[115]));
                rebuildTabBar();
            }
            releasePageOf(old);
            home = current;
        }
        selectTab(home);
    }

    /** The url (false) or search (true) input page. */
    private void showInput(boolean search) {
        UrlInputPage page = new UrlInputPage(search, styles[186]);
        page.onLoad();
        FormNavigator.setCurrent(page);
    }

    /** The bookmark list (mode 1) or the history list (mode 2). */
    private void showBookmarkMenu(String title, int mode) {
        if (mode == 2) {
            HistoryStore.getInstance();
            HistoryStore.clearSelection();
        }
        BookmarkMenu menu = new BookmarkMenu(title, mode, styles[85]);
        menu.onLoad();
        menu.setParentScreen(FormNavigator.getCurrent());
        menu.setVisible(true);
        FormNavigator.setCurrent(menu);
    }

    /**
     * The star drawer: the shortcut strip (Display2.rrMenu) over the bottom of the page shown,
     * with the portal entries and the user's drawer slots; the star key hides it again.
     */
    private void showDrawer() {
        FormNavigator.setCurrent(this);
        Display2 page = activePage;
        if (page != null) {
            page.setSoftKeysEnabled(true);
        }
        if (Display2.rrMenu != null) {
            Display2.resetSoftKeyMenu();
            Display2.refreshSoftKeyMenu();
            Display2.populateSoftKeyMenu();
            if (page != null) {
                // the strip is measured again with its entries, as Display2.initMenus does
                Display2.rrMenu.layoutAll(page.getWidth(), page.getWidth(), page.getHeight());
                Display2.rrMenu.y = page.getHeight() - Display2.rrMenu.height - page.getBottomInset();
                // an entry's go command reaches the page's handler, which hands it to onAction
                Display2.rrMenu.owner = page;
            }
        }
        shortcutMode = true;
        Display2.pendingRepaint = -1;
        scheduleRepaint();
    }

    /** An entry of the star drawer chosen (CommandItem.goCommand): its url opens; 抽屉管理 opens the manager. */
    private void openDrawerEntry() {
        Component item = Display2.rrMenu == null ? null : Display2.rrMenu.selectedItem;
        if (item == null) {
            return;
        }
        String url = (String) item.getAttribute("url");
        hideOverlay();
        if (url != null) {
            openPage(0, url);
        } else {
            NavStore.getInstance();
            NavStore.openCategoryManager();
        }
    }

    /** Adds the page a command is about to the bookmarks. */
    private void addBookmark(Viewable source) {
        BrowserPage2 doc = targetDocument(source);
        String title = null;
        String url = null;
        if (doc != null) {
            title = doc.title;
            url = doc.location;
        }
        BookmarkManager.getInstance();
        BookmarkManager.showAddBookmark(title, url, true, false);
    }

    /**
     * Incognito browsing (SettingsScreen.fullLoad, saved with the settings): HistoryStore adds
     * nothing to the history while it is on.
     */
    private static void setIncognito(boolean on) {
        new SettingsScreen().setFullLoad(on);
        Toast.showMessage(on ? "无痕浏览已打开" : "无痕浏览已关闭");
    }

    /** Setting of store "p" that keeps the operation mode: 0 cursor, 1 mouse pointer. */
    private static final int OPERATION_MODE = 0;

    /** Operation mode of web pages (SettingsScreen.enabled): cursor (true) or mouse pointer. */
    private void setOperationMode(boolean cursor) {
        SettingsScreen.enabled = cursor;
        // The page shown switches at once (a new page takes the mode when it loads: ReaderView.reset).
        Document doc = currentDocument();
        if (doc != null && doc.view instanceof ReaderView) {
            ((ReaderView) doc.view).setNavigating(cursor);
        }
        setSetting(OPERATION_MODE, cursor ? 0 : 1);
        Toast.showMessage(cursor ? "操作模式设置为：光标模式" : "操作模式设置为：鼠标模式");
        Display2.pendingRepaint = -1;
        scheduleRepaint();
    }

    /** Full-screen browsing on or off. */
    private void setFullScreen(boolean on) {
        // the settings screen (not shown) saves the choice with the other settings
        SettingsScreen settings = new SettingsScreen(styles[134]);
        settings.setFullScreen(on ? 1 : 0);
        settings.saveSettings();
        fullScreen = on;
        fullscreen = on;
        dispatchEvent(7);
        Toast.showMessage(on ? "全屏模式已打开" : "全屏模式已关闭");
    }

    /** Find in page: asks for a keyword, then the page looks for it. */
    private void showFind(Viewable source) {
        BrowserPage2 doc = targetDocument(source);
        if (doc == null) {
            return;
        }
        FindInput input = new FindInput(doc, FormNavigator.getCurrent());
        input.show();
    }

    /** The keyword input of find in page. */
    static final class FindInput implements ActionListener2 {
        private final BrowserPage2 page;
        private final Navigator back;
        private final InputBox box = new InputBox("页内查找", "", 64, 0);
        private final Command2 findCommand = new Command2("查找", 4, 1);
        private final Command2 cancelCommand = new Command2("取消", 2, 1);

        FindInput(BrowserPage2 page, Navigator back) {
            this.page = page;
            this.back = back;
        }

        void show() {
            box.addMenuCommand(findCommand);
            box.addMenuCommand(cancelCommand);
            box.setActionListener(this);
            GameScreen.getInstance().setCurrent(box);
        }

        public void onAction(Command2 command, Viewable source) {
            if (back != null) {
                FormNavigator.setCurrent(back);
            }
            if (command == findCommand) {
                String key = box.getString();
                if (key != null && key.trim().length() > 0) {
                    // the page's search mode: the match highlighted, 下一个 / 取消 on the soft keys
                    page.showFindResult();
                    page.findText(key.trim());
                }
            }
        }
    }

    /** The clear-records list and its CacheClearer. */
    private void showClearRecords() {
        String[] names = { "网址记录", "搜索记录", "历史记录", "网页缓存", "Cookie", "图片缓存" };
        CheckItem[] items = new CheckItem[names.length];
        for (int i = 0; i < names.length; i++) {
            items[i] = new CheckItem(names[i], null, CheckItem.CHECK_BOX, styles[141]);
        }
        CheckList list = new CheckList("清除记录", items, styles[200]);
        MainMenu screen = new MainMenu("清除记录", styles[134], (byte) 0);
        screen.add(list);
        Command2 clear = new Command2("清除", 4, 1);
        Command2 back = new Command2("返回", 2, 1);
        screen.addCommand(clear);
        screen.addCommand(back);
        screen.setCommandHandler(new CacheClearer(clear, list, FormNavigator.getCurrent()));
        FormNavigator.setCurrent(screen);
    }

    /** The download manager, as a window of its own. */
    private void showDownloads() {
        for (int i = 0; i < pageList.size; i++) {
            if (getPageAt(i) instanceof DownloadManagerPanel) {
                FormNavigator.setCurrent(this);
                selectTab(i);
                return;
            }
        }
        if (!canNavigate()) {
            showAlert("提示", "窗口数量已达上限", 1, false);
            return;
        }
        DownloadManagerPanel panel = new DownloadManagerPanel(this, styles[215]);
        panel.onLoad();
        addPage(panel, "下载管理");
        FormNavigator.setCurrent(this);
        selectTab(pageList.size - 1);
    }

    /** Page properties of the web page a command is about. */
    private void showPageInfo(Viewable source) {
        BrowserPage2 doc = targetDocument(source);
        if (doc == null) {
            return;
        }
        InfoScreen info = new InfoScreen("页面属性");
        info.showInfo(FormNavigator.getCurrent(), doc.title, doc.location, doc.getCurrentUrl(),
                doc.getScrollY(), doc.pendingCount); // the pictures loaded (getImageItems are upload fields)
        FormNavigator.setCurrent(info);
    }

    /** Shares the page (type 2) or recommends the browser (type 1) by SMS. */
    private void sharePage(Viewable source, int type) {
        String text = "";
        String url = "";
        BrowserPage2 doc = targetDocument(source);
        if (type == 2 && doc != null) {
            text = doc.title == null ? "" : doc.title;
            url = doc.location == null ? "" : doc.location;
        }
        ShareDialog2.getInstance().setShareData(FormNavigator.getCurrent(), text, url, type);
        new InitThread().start();
    }

    /** Lines of the help screen: the menu keys and the keypad shortcuts. */
    private static final String[] HELP_LINES = {
        "1 | 刷新", "2 | 上一行", "3 | 窗口切换", "4 | 上一屏", "5 | 确认", "6 | 下一屏",
        "7 | 后退", "8 | 下一行", "9 | 快捷菜单", "0 | 起始页", "* | 星星抽屉", "# | 快捷键帮助",
        "#1 | 返回页首", "#2 | 进入网址栏", "#3 | 打开书签", "#4 | 历史列表", "#5 | 加入书签",
        "#6 | 新建窗口", "#7 | 无痕浏览", "#9 | 返回页尾", "#0 | 全屏模式开关", "#* | 星星抽屉管理",
        "## | 适应屏幕|缩放模式",
    };

    /** The help screen (帮助说明): the menu keys and keypad shortcuts, with a back command. */
    private void showHelp() {
        MainMenu help = new MainMenu("帮助说明", styles[200], (byte) 0);
        ItemList list = new ItemList(false, styles[200]);
        for (int i = 0; i < HELP_LINES.length; i++) {
            list.add(new TextBlock(null, HELP_LINES[i], styles[192]));
        }
        help.add(list);
        Command2 back = new Command2("返回", 2, 1);
        help.addCommand(back);
        help.setCommandHandler(new ReturnTo(FormNavigator.getCurrent()));
        FormNavigator.setCurrent(help);
    }

    /** Any command of a plain information screen returns to the screen it was opened from. */
    static final class ReturnTo implements ActionListener2 {
        private final Navigator back;

        ReturnTo(Navigator back) {
            this.back = back;
        }

        public void onAction(Command2 command, Viewable source) {
            if (back != null) {
                FormNavigator.setCurrent(back);
            }
        }
    }

    /** Back in the page history; the start page when there is none. */
    public final void goBack() {
        FormNavigator.setCurrent(this);
        Document doc = currentDocument();
        if (doc instanceof BrowserPage2 && canNavigate(3)) {
            if (((BrowserPage2) doc).getCurrentFrame() != null) {
                // On a WML card back is the card's prev: the card shown again gets the variables' values.
                RequestNode prev = new RequestNode(RequestNode.PREV);
                prev.page = (BrowserPage2) doc;
                prev.execute();
            } else {
                Cache.getInstance().goBack(doc);
            }
        } else if (activePage != homePage) {
            showHome();
        }
    }

    /** Forward in the page history. */
    public final void goForward() {
        Document doc = currentDocument();
        if (doc instanceof BrowserPage2 && canNavigate(2)) {
            Cache.getInstance().goForward(doc);
        }
    }

    /** The network test of the help menu: one request to the proxy. */
    static final class NetworkCheck implements Runnable {
        public void run() {
            HttpConnection connection = null;
            boolean ok = false;
            try {
                connection = openConnection(ResourceLoader.baseUrl);
                ok = connection.getResponseCode() > 0;
            } catch (Throwable e) {
                ok = false;
            } finally {
                closeConnection(connection);
            }
            networkTested = true;
            Toast.showMessage(ok ? "网络连接正常" : "网络连接失败，请检查您的网络设置。");
        }
    }
}
