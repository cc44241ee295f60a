import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page tools on pages of the local site: 复制 (CopyMenu) into the clipboard and 粘贴 in a text field, 页内查找 through
 * BrowserPage2's find, and 保存图片 (SaveImageScreen, ImageRenderData.saveTo) into the JSR-75 root c/.
 */
public class PageToolsTest {
    @BeforeClass
    public static void start() {
        EmulatorHarness.startMainFrame();
    }

    static BrowserPage2 page() {
        return (BrowserPage2) ((BrowserPage) Utils.browser.activePage).getCurrentPage();
    }

    static String site(String name) {
        return EmulatorHarness.proxy().siteUrl().replace("index.html", name);
    }

    /** Opens a page of the site and waits until it is shown, its loading bar gone. */
    static void open(String name) {
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site(name)));
        EmulatorHarness.waitUntil(name, () -> site(name).equals(page().location) && !page().loading
                && EmulatorHarness.paint() != null && ((ReaderView) page().view).buffer != null
                && FormTest.overlayGone());
    }

    static void menu(Command2 command) {
        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(command, Utils.mainScreen.activePage));
    }

    static String toast() {
        return Toast.isVisible() ? ((TextBlock) Toast.display).getText() : null;
    }

    @Test
    public void copiesThePageAddressAndPastesItInATextField() {
        open("news.html");
        menu(MainMenu.copyItem);
        EmulatorHarness.waitUntil("选择复制内容", () -> EmulatorHarness.screen() instanceof CopyMenu);
        for (int i = 0; i < 5; i++) {
            EmulatorHarness.press(EmulatorHarness.DOWN); // 选中对象 ... 网页网址
        }
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the after-copy dialog", () -> EmulatorHarness.screen() instanceof ShareDialog);
        assertEquals("内容已复制", toast());
        assertEquals(site("news.html"), ClipboardScreen.getInstance().currentText());
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 取消

        open("form.html");
        TextInputItem user = EmulatorHarness.onEventThread(() -> {
            ItemList2 items = page().getItems();
            for (int i = 0; i < items.size; i++) {
                if (((Item) items.get(i)).component instanceof TextInputItem) {
                    return (TextInputItem) ((Item) items.get(i)).component;
                }
            }
            return null;
        });
        EmulatorHarness.onEventThread(() -> {
            page().setFocusedItem(user);
            user.openNativeEditor();
        });
        assertTrue(EmulatorHarness.displayable() instanceof TextBox);
        EmulatorHarness.command("粘贴");
        EmulatorHarness.waitUntil("the page again", () -> EmulatorHarness.screen() == Utils.browser);
        assertEquals(site("news.html"), user.getText2());
    }

    @Test
    public void findsAWordMovesOnAndSaysWhenThereIsNoOther() {
        open("index.html");
        menu(MainMenu.findInPageItem);
        ((TextBox) EmulatorHarness.displayable()).setString("quick");
        EmulatorHarness.command("查找");
        EmulatorHarness.waitUntil("the match", () -> BrowserPage2.searchMode);
        assertEquals("quick", EmulatorHarness.onEventThread(() -> page().getSelectedRange()));
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT); // 下一个
        EmulatorHarness.waitUntil("仅找到一个结果", () -> "仅找到一个结果".equals(toast()));
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 取消 leaves back to the page
        EmulatorHarness.waitUntil("the page", () -> !BrowserPage2.searchMode);

        menu(MainMenu.findInPageItem);
        ((TextBox) EmulatorHarness.displayable()).setString("zebra");
        EmulatorHarness.command("查找");
        EmulatorHarness.waitUntil("未找到", () -> "未找到".equals(toast()) && !BrowserPage2.searchMode);
    }

    /** The rows of 页面属性 on the page shown, after which 返回 leads back to the page. */
    static String pageProperties() {
        menu(MainMenu.pagePropsItem);
        EmulatorHarness.waitUntil("页面属性", () -> EmulatorHarness.screen() instanceof InfoScreen);
        ItemList rows = (ItemList) ((InfoScreen) EmulatorHarness.screen()).getMainList().getItem(0);
        String shown = EmulatorHarness.onEventThread(() -> {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < rows.size(); i++) {
                b.append(text(rows.getItem(i))).append('|');
            }
            return b.toString();
        });
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 返回
        EmulatorHarness.waitUntil("the page again", () -> EmulatorHarness.screen() == Utils.browser);
        return shown;
    }

    /** 页面属性 gives each page its own size, also to a page shown again by 后退. */
    @Test
    public void pagePropertiesShowTheAddressTitleAndSizeAndGoBack() {
        open("index.html");
        String index = pageProperties().replaceAll(".*\\|页面大小: ([^|]*)\\|.*", "$1");
        open("news.html");
        String shown = pageProperties();
        assertTrue(shown, shown.contains("页面标题：" + page().title + "|页面URL：" + site("news.html") + "|") && shown.contains("|页面大小: "));
        EmulatorHarness.press('7'); // 后退
        EmulatorHarness.waitUntil("index.html again", () -> site("index.html").equals(page().location) && !page().loading);
        assertTrue(index, pageProperties().contains("|页面大小: " + index + "|"));
    }

    static String text(Component item) {
        return item instanceof TextBlock ? ((TextBlock) item).getText() : null;
    }

    static File png() {
        File[] files = new File(EmulatorHarness.fileRoot(), "c").listFiles((dir, n) -> n.endsWith(".png"));
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void savesTheImageWithItsBytesAndRefusesAnExistingOrIllegalName() throws Exception {
        open("index.html");
        menu(MainMenu.saveImageItem);
        assertEquals("请先选中图片", toast());
        EmulatorHarness.press(EmulatorHarness.DOWN); // the focus on the logo
        assertNotNull(EmulatorHarness.onEventThread(() -> page().getFocusedItem().getImageData()));
        SaveImageScreen save = saveForm(null);
        EmulatorHarness.onEventThread(() -> save.onAction(DownloadManager.confirmRedownloadCommand, save));
        File[] saved = new File[1]; // under the name proposed: a time stamp and the image's type
        EmulatorHarness.waitUntil("the saved image", () -> (saved[0] = png()) != null && saved[0].length() > 0);
        byte[] logo = Files.readAllBytes(new File(System.getProperty("basedir", "."), "stubs/site/logo.png").toPath());
        assertArrayEquals(logo, Files.readAllBytes(saved[0].toPath()));
        EmulatorHarness.waitUntil("the page, no second form", () -> EmulatorHarness.screen() == Utils.browser);
        assertEquals(page().title, EmulatorHarness.onEventThread(() -> ((Display2) Utils.browser.activePage).getTitle()));

        // again under the same name, then with a ':' in it: both refused, nothing more written
        for (String name : new String[] {saved[0].getName(), "a:b.png"}) {
            EmulatorHarness.waitUntil("the page", () -> EmulatorHarness.screen() == Utils.browser);
            SaveImageScreen again = saveForm(save);
            EmulatorHarness.onEventThread(() -> {
                for (int i = 0; i < again.getContent().size(); i++) {
                    if (again.getContent().itemAt(i) instanceof TextInputItem) {
                        ((TextInputItem) again.getContent().itemAt(i)).setText2(name);
                    }
                }
                again.onAction(DownloadManager.confirmRedownloadCommand, again);
            });
            EmulatorHarness.waitUntil("the refusal", () -> FormNavigator.getCurrent() instanceof BaseForm && FormNavigator.getCurrent() != again);
            String message = EmulatorHarness.onEventThread(() -> text(((BaseForm) FormNavigator.getCurrent()).getContent().itemAt(1)));
            assertTrue(message, name.indexOf(':') < 0 ? message.equals("文件(/c/" + name + ")已经存在!") : message.startsWith("文件名不能包含("));
            EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
            EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 取消 the form
        }
        assertEquals(1, new File(EmulatorHarness.fileRoot(), "c").list().length);
    }

    /** 保存图片 on the focused image, then the folder c/ for it (chooseC). */
    static SaveImageScreen saveForm(SaveImageScreen before) {
        // fired as the soft-key menu fires it: the screen's item, then its handler
        EmulatorHarness.onEventThread(() -> ((Display2) Utils.browser.activePage).handleCommand(MainMenu.saveImageItem));
        EmulatorHarness.waitUntil("保存图片", () -> EmulatorHarness.screen() instanceof SaveImageScreen && EmulatorHarness.screen() != before);
        SaveImageScreen save = (SaveImageScreen) EmulatorHarness.screen();
        chooseC(save);
        return save;
    }

    /** 选择 on the save form's folder: c/ among the roots, 选定本目录(/c/); back on the form. */
    static void chooseC(SaveImageScreen save) {
        EmulatorHarness.onEventThread(() -> save.directoryItem.activate());
        EmulatorHarness.waitUntil("the folder browser", () -> EmulatorHarness.screen() instanceof FileBrowserScreen);
        FileBrowserScreen folders = (FileBrowserScreen) EmulatorHarness.screen();
        boolean[] opened = new boolean[1];
        EmulatorHarness.waitUntil("/c/", () -> EmulatorHarness.onEventThread(() -> {
            if (!listed(folders)) {
                return false; // the roots are listed in full (the path is put back to "/" last) before c/ is opened
            }
            Component second = folders.getContent().itemAt(1);
            if (!opened[0] && second instanceof ItemList && "c/".equals(text(((ItemList) second).itemAt(0)))) {
                opened[0] = true;
                ((ItemList) second).itemAt(0).activate(); // the roots: open c/ (it opens there the next time)
            }
            return "选定本目录(/c/)".equals(text(second)) && second.activate();
        }));
        EmulatorHarness.waitUntil("the save form again", () -> EmulatorHarness.screen() == save);
    }

    /** Whether the folder browser has listed its folder: it shows 选择 last; an 打开 before that is lost. */
    private static boolean listed(FileBrowserScreen browser) {
        if (browser.navigating) {
            return false;
        }
        for (Command2 c : browser.softKeys.getCommands()) {
            if (c != null && "选择".equals(c.label)) {
                return true;
            }
        }
        return false;
    }
}
