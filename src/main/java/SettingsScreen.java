/*
 * Settings screen that shows one choice list per browser option and keeps the chosen values in
 * static fields that the rest of the program reads. loadSettings fills those statics from the
 * single record of the "r" record store, and saveSettings copies the menu selections back into
 * them, applies their effects and rewrites that record. Both methods must keep the same field
 * order: fontSize, imageQuality, browseMode, fullScreenBrowse, savedDirIndex, savedDirPath, search
 * engine name, orientation, fullLoad, retryCount, magnifier and formPasswordMode. The download
 * directory is edited as a working copy (dirIndex and dirPath) that reaches the saved copy only
 * when a save runs. Leaving the screen with unsaved changes asks first, and a save that touched
 * display settings makes the current browser page refresh.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SettingsScreen extends MainMenu implements ActionListener2 {
    /**
     * Index into the font-size menu: 0 small, 1 medium, 2 large; PageView.resetState turns it into
     * a font and a line gap.
     */
    public static int fontSize = 0;
    /**
     * Index into the image-quality menu, where 0 is high and 3 is none.
     */
    private static int imageQuality = 1;
    /**
     * 0 is thumbnail and 1 is fit to width; Utils.thumbnailMode is set whenever this is not 1.
     */
    private static int browseMode = 1;
    private static int fullScreenBrowse = 0;
    /**
     * The saved copy of the download directory, written to the record; dirIndex and dirPath below
     * are the working copy that the picker changes.
     */
    public static int savedDirIndex = 0;
    public static String savedDirPath = "请选择下载目录";
    public static int dirIndex = 0;
    public static String dirPath = "请选择下载目录";
    /**
     * 0 is portrait and 1 is landscape; both save and load turn it into a screen rotation of 0 or
     * 90.
     */
    public static int orientation = 0; // 屏幕切换
    public static boolean enabled = true;
    public static boolean ready = true;
    public static boolean fullLoad = false;
    public static int retryCount = 0;
    public static boolean magnifier = false; // 放大镜模式
    public static boolean initialized = true;
    private static String keyString = "<SECRET_KEY>";
    private static KeyDeriver cipher;
    public static byte[] keyBytes;
    public static byte[] iv;
    /**
     * 0 prompts to save, 1 saves automatically, 2 never saves; each save with mode 2 clears the
     * stored form passwords.
     */
    public static int formPasswordMode = 0; // 表单用户密码
    public static boolean loaded = true;
    // Whether a screen draws its status icon (Display2.statusImage) in the top-right corner.
    public static boolean showStatus = true;
    private Command2 saveButton;
    private Command2 restoreButton;
    private Command2 backButton;
    CheckList currentMenu;
    int selectedIndex;
    /**
     * When true, saveSettings writes the static values as they stand instead of reading them from
     * the menus; the save clears it again in its finally block.
     */
    private boolean skipReload;
    /**
     * Set when a display-affecting setting changed; showMessage consumes it to start a refresh on
     * the current page.
     */
    private static boolean settingsChanged;
    private Attributes labelStyle;
    private Attributes optionStyle;
    private CheckList fontSizeMenu;
    private CheckItem[] fontSizeOptions;
    private CheckList imageQualityMenu;
    private CheckItem[] imageQualityOptions;
    private CheckList browseModeMenu;
    private CheckItem[] browseModeOptions;
    private CheckList magnifierMenu;
    private CheckItem[] magnifierOptions;
    private CheckList fullScreenMenu;
    private CheckItem[] fullScreenOptions;
    private CheckList downloadDirMenu;
    private CheckItem[] downloadDirOptions;
    private CheckList searchEngineMenu;
    private CheckItem[] searchEngineOptions;
    private CheckList formPasswordMenu;
    private CheckItem[] formPasswordOptions;
    private CheckList orientationMenu;
    private CheckItem[] orientationOptions;

    static {
        // Derives keyBytes and iv once at class load; any exception is swallowed, which leaves
        // both null.
        try {
            cipher = new KeyDeriver(keyString);
            keyBytes = cipher.deriveKey();
            iv = cipher.deriveIv();
        } catch (Exception ex) {
        }
    }

    // mark: 按键
    protected final boolean handleBackEvent(int keyCode, int actionType) {
        // Ignored while Utils.busy is set; otherwise the key is handled as an activation (action
        // type 8) of the focused setting.
        if (Utils.busy) {
            return false;
        }
        return this.handleKeyInMain(0, 8);
    }

    public final boolean handleKeyInMain(int commandId, int actionType) {
        // Activating a focused list is always consumed. A type-1 list only acts when it is the
        // download-directory list, which opens the directory picker. A type-2 list flips between
        // items 0 and 1 (index 1 goes to 0, anything else to 1). Any other list opens a
        // ChoiceDialog preselected at the current index.
        if (actionType == 8 && this.getFocused() instanceof CheckList) {
            currentMenu = (CheckList) this.getFocused();
            selectedIndex = currentMenu.getSelectedIndex();
            if (currentMenu.getType() == 1) {
                if (!currentMenu.getLabel().equals("清除表单密码")
                        && currentMenu.getLabel().equals("下载目录")) {
                    DownloadManager.showDirectoryPicker(dirIndex, dirPath, this);
                }
            } else if (currentMenu.getType() == 2) {
                if (selectedIndex == 1) {
                    currentMenu.setSelected(0, true);
                } else {
                    currentMenu.setSelected(1, true);
                }
            } else {
                ChoiceDialog choice = new ChoiceDialog(this);
                FormNavigator.push(choice);
                choice.choiceList.setSelectedIndex(this.selectedIndex);
            }
            return true;
        }
        return super.handleKeyInMain(commandId, actionType);
    }

    protected final boolean handleKeyFallback(int keyCode, int actionType) {
        // Action types 2 and 5 bypass the superclass and report the key as unhandled.
        return actionType != 2 && actionType != 5 ? super.handleKeyFallback(keyCode, actionType) : false;
    }

    public final boolean clearTabItems() {
        // The comparison must run before saveSettings, which overwrites these statics from the
        // menus. Only font size, image quality, browse mode and orientation raise settingsChanged.
        if (fontSize == this.fontSizeMenu.getSelectedIndex()
                && imageQuality == this.imageQualityMenu.getSelectedIndex()
                && browseMode == this.browseModeMenu.getSelectedIndex()
                && orientation == this.orientationMenu.getSelectedIndex()) {
        } else {
            settingsChanged = true;
        }
        return this.saveSettings();
    }

    // mark: 事件
    public final void onAction(Command2 c, Viewable d) {
        if (c.equals(backButton)) {
            SettingsScreen f;
            f = this;
            boolean v;
            // Compares every menu with its stored value, including the working download directory
            // against the saved one. Magnifier index 0 means off. Any difference keeps this screen
            // on the screen stack and asks whether to save.
            v = fontSize == f.fontSizeMenu.getSelectedIndex()
                    && imageQuality == f.imageQualityMenu.getSelectedIndex()
                    && browseMode == f.browseModeMenu.getSelectedIndex()
                    && orientation == f.orientationMenu.getSelectedIndex()
                    && fullScreenBrowse == f.fullScreenMenu.getSelectedIndex()
                    && f.searchEngineMenu.getSelectedIndex() == Utils.currentSearchEngineIndex()
                    && magnifier == (f.magnifierMenu.getSelectedIndex() == 0 ? false : true)
                    && formPasswordMode == f.formPasswordMenu.getSelectedIndex()
                    && dirIndex == savedDirIndex
                    && dirPath.equals(savedDirPath);
            if (!v) {
                Utils.screenStack.push(this);
                Utils.showAlert("提示", "保存修改的设置？",
                        8, true);
            } else {
                FormNavigator.pop();
            }
        }
        if (c.equals(saveButton)) {
            // Saving goes through clearTabItems, so a display change also triggers the page
            // refresh; showMessage then leaves the screen.
            showMessage(this.clearTabItems() ? "设置已保存" : "保存失败");
        }
        if (c.equals(restoreButton)) {
            Utils.screenStack.push(this);
            Utils.showAlert("提示", "恢复设置为默认状态？",
                    7, true);
        }
    }

    // mark: 构造
    public SettingsScreen() {
        // This constructor adds no commands, loads nothing and builds no menus; toggleOrientation
        // and setBrowseMode build the menus on demand.
        super("系统设置");
        saveButton = new Command2("保存设置", 1, 8);
        restoreButton = new Command2("恢复默认设置", 1, 8);
        backButton = new Command2("返回", 2, 8);
        skipReload = false;
        labelStyle = Utils.styles[137];
        optionStyle = Utils.styles[141];
        fontSizeOptions = new CheckItem[3];
        imageQualityOptions = new CheckItem[4];
        browseModeOptions = new CheckItem[2];
        magnifierOptions = new CheckItem[2];
        fullScreenOptions = new CheckItem[2];
        downloadDirOptions = new CheckItem[1];
        // The search-engine array is sized from the current engine list; refreshSearchEngines
        // rebuilds it when the list changes.
        searchEngineOptions = new CheckItem[Utils.getSearchEngines().size()];
        formPasswordOptions = new CheckItem[3];
        orientationOptions = new CheckItem[2];
    }

    public SettingsScreen(Attributes a) {
        super("系统设置", a, (byte) 0);
        saveButton = new Command2("保存设置", 1, 8);
        restoreButton = new Command2("恢复默认设置", 1, 8);
        backButton = new Command2("返回", 2, 8);
        skipReload = false;
        labelStyle = Utils.styles[137];
        optionStyle = Utils.styles[141];
        fontSizeOptions = new CheckItem[3];
        imageQualityOptions = new CheckItem[4];
        browseModeOptions = new CheckItem[2];
        magnifierOptions = new CheckItem[2];
        fullScreenOptions = new CheckItem[2];
        downloadDirOptions = new CheckItem[1];
        searchEngineOptions = new CheckItem[Utils.getSearchEngines().size()];
        formPasswordOptions = new CheckItem[3];
        orientationOptions = new CheckItem[2];
        this.addCommand(saveButton);
        this.addCommand(restoreButton);
        this.addCommand(backButton);
        this.setActionListener((ActionListener2) this);
        // Loading must come before buildMenus, which selects each menu from the loaded statics.
        // The working directory starts as a copy of the saved one.
        loadSettings();
        dirIndex = savedDirIndex;
        dirPath = savedDirPath;
        buildMenus();
        softKeys.setTitle("选项");
    }

    // mark: 设置
    public final void resetDefaults() {
        fontSize = 0;
        imageQuality = 1;
        browseMode = 1;
        fullScreenBrowse = 0;
        magnifier = false;
        savedDirIndex = 0;
        dirIndex = 0;
        savedDirPath = "请选择下载目录";
        dirPath = "请选择下载目录";
        Utils.searchEngine = "baidu";
        Utils.setSearchEngine("baidu");
        orientation = 0;
        formPasswordMode = 0;
        // The menus still show the old selections here, so this detects whether a display setting
        // actually changed.
        if (fontSize != this.fontSizeMenu.getSelectedIndex()
                || imageQuality != this.imageQualityMenu.getSelectedIndex()
                || browseMode != this.browseModeMenu.getSelectedIndex()
                || orientation != this.orientationMenu.getSelectedIndex()) {
            settingsChanged = true;
        }
        // The menus still hold the old choices, so skipReload makes the save write the defaults
        // instead of reading them back from the menus.
        skipReload = true;
        this.saveSettings();
        // the fields show the defaults
        this.fontSizeMenu.setSelected(fontSize, true);
        this.imageQualityMenu.setSelected(imageQuality, true);
        this.browseModeMenu.setSelected(browseMode, true);
        // Magnifier is always false after a reset, which is menu index 0.
        this.magnifierMenu.setSelected(0, true);
        this.fullScreenMenu.setSelected(fullScreenBrowse, true);
        this.downloadDirOptions[0].setText(dirPath);
        this.searchEngineMenu.setSelected(Utils.currentSearchEngineIndex(), true);
        this.orientationMenu.setSelected(orientation, true);
        this.formPasswordMenu.setSelected(formPasswordMode, true);
    }

    public final boolean saveSettings() {
        boolean saved = false;
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            // Opens the store, creating it if needed. Any exception leaves the result false; the
            // statics and effects already applied before the failure stay applied.
            rs = RecordStore.openRecordStore("r", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            if (!skipReload) {
                fontSize = fontSizeMenu.getSelectedIndex();
                imageQuality = imageQualityMenu.getSelectedIndex();
                browseMode = browseModeMenu.getSelectedIndex();
                magnifier = magnifierMenu.getSelectedIndex() == 1;
                fullScreenBrowse = fullScreenMenu.getSelectedIndex();
                Utils.selectSearchEngine(searchEngineMenu.getSelectedIndex());
                Utils.searchEngine = Utils.currentSearchEngineName();
                orientation = orientationMenu.getSelectedIndex();
                formPasswordMode = formPasswordMenu.getSelectedIndex();
            }
            dos.writeInt(fontSize);
            dos.writeInt(imageQuality);
            dos.writeInt(browseMode);
            dos.writeInt(fullScreenBrowse);
            // Effects are applied while writing: browse mode 0 turns thumbnailMode on, and
            // full-screen index 1 turns fullScreen on.
            Utils.thumbnailMode = browseMode != 1;
            Utils.fullScreen = fullScreenBrowse == 1;
            Utils.controller.dispatchEvent(7);
            // Saving commits the working download directory to the saved copy.
            savedDirIndex = dirIndex;
            dos.writeInt(savedDirIndex);
            savedDirPath = dirPath;
            dos.writeUTF(savedDirPath);
            dos.writeUTF(Utils.searchEngine);
            dos.writeInt(orientation);
            if (orientation == 0) {
                GameScreen.setRotation(0);
            } else {
                GameScreen.setRotation(90);
            }
            dos.writeBoolean(fullLoad);
            dos.writeInt(retryCount);
            dos.writeBoolean(magnifier);
            dos.writeInt(formPasswordMode);
            if (formPasswordMode == 2) {
                Utils.clearFormPasswords();
            }
            final byte[] config2 = baos.toByteArray();
            // The first addRecord in a new store gets record ID 1, so later saves overwrite that
            // same single record.
            if (rs.getNumRecords() != 0) {
                rs.setRecord(1, config2, 0, config2.length);
            } else {
                rs.addRecord(config2, 0, config2.length);
            }
            saved = true;
        } catch (Exception ex) {
        } finally {
            Utils.closeOutput(dos);
            Utils.closeOutput(baos);
            Utils.closeStore(rs);
            skipReload = false;
        }
        return saved;
    }

    public static void loadSettings() {
        RecordStore rs = null;
        ByteArrayInputStream bin = null;
        DataInputStream din = null;
        try {
            rs = RecordStore.openRecordStore("r", true);
            // An empty store leaves every static at its current value.
            if (rs.getNumRecords() == 0) {
            } else {
                // Reads in the same order saveSettings writes. A short or corrupt record throws
                // partway, which is swallowed, so fields read before the failure keep their new
                // values and the rest keep their old ones.
                final byte[] config = rs.getRecord(1);
                bin = new ByteArrayInputStream(config);
                din = new DataInputStream(bin);
                fontSize = din.readInt();
                imageQuality = din.readInt();
                browseMode = din.readInt();
                Utils.thumbnailMode = browseMode != 1;
                fullScreenBrowse = din.readInt();
                Utils.fullScreen = fullScreenBrowse == 1;
                savedDirIndex = din.readInt();
                savedDirPath = din.readUTF();
                Utils.searchEngine = din.readUTF();
                orientation = din.readInt();
                if (orientation == 0) {
                    GameScreen.setRotation(0);
                } else {
                    GameScreen.setRotation(90);
                }
                fullLoad = din.readBoolean();
                retryCount = din.readInt();
                magnifier = din.readBoolean();
                formPasswordMode = din.readInt();
            }
        } catch (Exception ex) {
        } finally {
            Utils.closeInput(din);
            Utils.closeInput(bin);
            Utils.closeStore(rs);
        }
    }

    public final void refreshSearchEngines() {
        // Replaces all items with the current engine list; labels come from
        // Utils.searchEngineLabel by index.
        searchEngineOptions = new CheckItem[Utils.getSearchEngines().size()];
        searchEngineMenu.removeAll();
        for (int i = 0; i < searchEngineOptions.length; ++i) {
            searchEngineOptions[i] = new CheckItem(Utils.searchEngineLabel(i),
                    null, 1, optionStyle);
            searchEngineMenu.append(searchEngineOptions[i]);
        }
    }

    // mark: 菜单
    private void buildMenus() {

        // BROWSER
        this.fontSizeOptions[0] = new CheckItem("小", null, 1, optionStyle);
        this.fontSizeOptions[1] = new CheckItem("中", null, 1, optionStyle);
        this.fontSizeOptions[2] = new CheckItem("大", null, 1, optionStyle);
        this.fontSizeMenu = new CheckList("字体大小", this.fontSizeOptions, labelStyle);
        this.add(this.fontSizeMenu);
        this.fontSizeMenu.setSelected(fontSize, true);

        // Index 0 is high and index 3 is none, matching the imageQuality default of 1, which is
        // medium.
        this.imageQualityOptions[3] = new CheckItem("无", null, 1, optionStyle);
        this.imageQualityOptions[2] = new CheckItem("低", null, 1, optionStyle);
        this.imageQualityOptions[1] = new CheckItem("中", null, 1, optionStyle);
        this.imageQualityOptions[0] = new CheckItem("高", null, 1, optionStyle);
        this.imageQualityMenu = new CheckList("图片质量", this.imageQualityOptions, labelStyle);
        this.add(this.imageQualityMenu);
        this.imageQualityMenu.setSelected(imageQuality, true);

        this.browseModeOptions[0] = new CheckItem("缩略图", null, 1, optionStyle);
        this.browseModeOptions[1] = new CheckItem("宽度适配", null, 1, optionStyle);
        this.browseModeMenu = new CheckList("浏览模式", this.browseModeOptions, labelStyle);
        this.add(this.browseModeMenu);
        this.browseModeMenu.setSelected(browseMode, true);

        this.magnifierOptions[0] = new CheckItem("关", null, 1, optionStyle);
        this.magnifierOptions[1] = new CheckItem("开", null, 1, optionStyle);
        this.magnifierMenu = new CheckList("放大镜模式", this.magnifierOptions, labelStyle);
        this.add(this.magnifierMenu);
        this.magnifierMenu.setSelected(magnifier ? 1 : 0, true);

        this.fullScreenOptions[0] = new CheckItem("关", null, 1, optionStyle);
        this.fullScreenOptions[1] = new CheckItem("开", null, 1, optionStyle);
        this.fullScreenMenu = new CheckList("全屏浏览", this.fullScreenOptions, labelStyle);
        this.add(this.fullScreenMenu);
        this.fullScreenMenu.setSelected(fullScreenBrowse, true);

        // DOWNLOAD
        this.downloadDirOptions[0] = new CheckItem(savedDirPath, null, 1, optionStyle);
        this.downloadDirMenu = new CheckList("下载目录", this.downloadDirOptions, labelStyle);
        this.add(this.downloadDirMenu);
        this.downloadDirMenu.setSelected(0, true);

        // SEARCH ENGINE
        for (int i = 0; i < this.searchEngineOptions.length; ++i) {
            this.searchEngineOptions[i] = new CheckItem(Utils.searchEngineLabel(i), null, 1, optionStyle);
        }
        this.searchEngineMenu = new CheckList("搜索引擎设置", this.searchEngineOptions, labelStyle);
        this.add(this.searchEngineMenu);
        this.searchEngineMenu.setSelected(Utils.currentSearchEngineIndex(), true);

        this.formPasswordOptions[0] = new CheckItem("提示保存", null, 1, optionStyle);
        this.formPasswordOptions[1] = new CheckItem("自动保存", null, 1, optionStyle);
        this.formPasswordOptions[2] = new CheckItem("不保存", null, 1, optionStyle);
        this.formPasswordMenu = new CheckList("表单用户密码", this.formPasswordOptions, labelStyle);
        this.formPasswordMenu.setSelected(formPasswordMode, true);
        this.add(this.formPasswordMenu);

        // MISC
        this.orientationOptions[0] = new CheckItem("竖屏浏览", null, 1, optionStyle);
        this.orientationOptions[1] = new CheckItem("横屏浏览", null, 1, optionStyle);
        this.orientationMenu = new CheckList("屏幕切换", this.orientationOptions, labelStyle);
        // The orientation list is always created, because other methods read and set it, but it is
        // shown only when rotation is supported. Menus are added in the order font size, image
        // quality, browse mode, magnifier, full screen, download directory, search engine, form
        // password and orientation.
        if (Utils.supportsRotation()) {
            this.add(this.orientationMenu);
        }
        this.orientationMenu.setSelected(orientation, true);
    }

    // mark: 信息
    public static int getImageQuality() {
        return imageQuality;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * The screen rotation the orientation setting asks for: 0 (portrait) or 90, as loadSettings
     * applies it.
     */
    public static int getMode() {
        return orientation == 0 ? 0 : 90;
    }

    /**
     * Focuses the setting at index (0 font size ... 5 download directory), in the order
     * buildMenus adds them.
     */
    public final void setSection(int index) {
        if (index >= 0 && index < this.mainList.size()) {
            this.mainList.setSelectedIndex(index);
        }
    }

    public final void setScroll(int offset, boolean animate) {
        scrollTo(offset, animate);
    }

    private static BrowserPage getCurrentPage(final Navigator f) {
        // Assumes the navigator's displayable is a Display2. With nothing focused, the Utils
        // navigator's current tab page is used; with a focused BrowserPage2, its parent display is
        // used; otherwise the result is null.
        final Display2 disp = (Display2) f.getDisplayable();
        Component focused = disp.getFocused();
        if (focused == null) {
            if (f instanceof Utils) {
                final Utils utils = (Utils) f;
                final Display2 d2 = utils.getTabPage(utils.getCurrentTabIndex());
                if (d2 instanceof BrowserPage) {
                    return (BrowserPage) d2;
                }
            }
        }
        if (focused != null && focused instanceof BrowserPage2) {
            final Display2 d2 = focused.getParentDisplay();
            if (d2 instanceof BrowserPage) {
                return (BrowserPage) d2;
            }
        }
        return null;
    }

    public static void showMessage(final String msg) {
        // The settings screen is popped first, so the page lookup runs against the screen
        // underneath. The flag is cleared even when no page is found, and the tab items are
        // cleared on every call.
        Toast.showMessage(msg);
        FormNavigator.pop();
        final Navigator f = FormNavigator.getCurrent();
        BrowserPage fc;
        if (settingsChanged) {
            settingsChanged = false;
            if ((fc = getCurrentPage(f)) != null) {
                fc.startRefreshTimer();
            }
        }
        if ((fc = getCurrentPage(f)) != null) {
            fc.clearTabItems();
        }
    }

    // mark: 设置
    public final void setDownloadDir(final int idx, final String dir) {
        // Changes only the working copy and the list text; the saved copy and the record change
        // when saveSettings runs.
        dirIndex = idx;
        dirPath = dir;
        this.downloadDirOptions[0].setText(dirPath);
    }

    public final void toggleOrientation() {
        // XOR flips 0 and 1. The menu must be set before saving, because saveSettings reads
        // orientation back from it.
        orientation ^= 1;
        if (this.orientationMenu == null) {
            this.buildMenus();
        }
        this.orientationMenu.setSelected(orientation, true);
        this.saveSettings();
        this.saveSettings();
    }

    public final void setBrowseMode(final int idx) {
        if (idx == -1) {
            // -1 toggles between 0 and 1; any other value is taken as the menu index.
            browseMode ^= 1;
        } else {
            browseMode = idx;
        }
        if (this.browseModeMenu == null) {
            this.buildMenus();
        }
        this.browseModeMenu.setSelected(browseMode, true);
        this.saveSettings();
        Toast.showMessage("浏览模式设置为："
                + ((browseMode == 0) ? "缩略图" : "宽度适配"));
        final BrowserPage fc = getCurrentPage(FormNavigator.getCurrent());
        if (fc != null) {
            fc.startRefreshTimer();
        }
    }

    public final void setFullScreen(final int idx) {
        Display2.pendingRepaint = -1;
        // Only the menu changes; fullScreenBrowse and Utils.fullScreen follow on the next save
        // that reads the menus.
        this.fullScreenMenu.setSelected(idx, true);
    }

    public final void setFullLoad(final boolean fl) {
        this.buildMenus();
        if (fl) {
            // retryCount grows once per true call and stops at 3: 0, 1, 2, 3, 3.
            if (retryCount < 3) {
                ++retryCount;
            }
            fullLoad = fl;
        } else {
            fullLoad = fl;
        }
        // buildMenus has just selected each menu from the statics, so this save reads those values
        // back unchanged.
        this.saveSettings();
    }

    public static boolean isFormPasswordEnabled() {
        // Only mode 2 turns form passwords off.
        if (formPasswordMode != 2) {
            return true;
        }
        return false;
    }
}
