import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Filling in and sending a form: a form of the local site filled in through the page's own fields (the native editor of a text field,
 * radio, check box and select by the select key, a file picked in FileBrowserForm), sent with 提交 as a click: through the
 * stand-in, which answers with the values; the password prompt saves the login and the next visit fills it in.
 */
public class FormTest {
    @BeforeClass
    public static void start() {
        EmulatorHarness.startMainFrame();
    }

    /** The page shown (read on the event thread, or from it). */
    static BrowserPage2 page() {
        return (BrowserPage2) ((BrowserPage) Utils.browser.activePage).getCurrentPage();
    }

    static void open(String name) {
        String url = EmulatorHarness.proxy().siteUrl().replace("index.html", name);
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, url));
        EmulatorHarness.waitUntil(name, () -> page() != null && url.equals(page().location) && field("TextBlock", 1) != null && !page().loading);
        // shown: the page view draws into its buffer as the display paints it, and the loading bar (which takes
        // the select key while it shows) has gone
        EmulatorHarness.waitUntil("the page shown", () -> EmulatorHarness.paint() != null && ((ReaderView) page().view).buffer != null
                && overlayGone());
    }

    static boolean overlayGone() {
        LoadTask bar = ((BrowserPage) Utils.browser.activePage).getOverlay();
        return bar == null || !bar.isActive();
    }

    /** The n-th component of this class on the page. */
    static Component field(String cls, int n) {
        return EmulatorHarness.onEventThread(() -> {
            ItemList2 items = page().getItems();
            for (int i = 0, k = 0; i < items.size; i++) {
                Component c = ((Item) items.get(i)).component;
                if (c != null && c.getClass().getName().equals(cls) && k++ == n) {
                    return c;
                }
            }
            return null;
        });
    }

    /** Moves the page's focus to the field and presses the select key on it. */
    static void select(Component c) {
        EmulatorHarness.onEventThread(() -> page().setFocusedItem(c));
        EmulatorHarness.press(EmulatorHarness.FIRE);
    }

    static void type(TextInputItem field, String text) {
        select(field); // the select key opens the native editor of a page field
        EmulatorHarness.waitUntil("the editor", () -> EmulatorHarness.displayable() instanceof TextBox);
        EmulatorHarness.sleep(500); // as a person types: the page has painted before the text comes back
        ((TextBox) EmulatorHarness.displayable()).setString(text);
        EmulatorHarness.command("确认");
    }

    /**
     * The pixels of the screen's left three quarters (the right ends of fields move with their input-mode label)
     * once the page has painted again and stays as it is.
     */
    static int[] shown() {
        EmulatorHarness.waitUntil("the page again", () -> EmulatorHarness.screen() instanceof Utils);
        int[][] last = {null};
        EmulatorHarness.waitUntil("the page painted", () -> {
            EmulatorHarness.sleep(200);
            java.awt.image.BufferedImage img = EmulatorHarness.paint();
            int[] now = img.getRGB(0, 0, img.getWidth() * 3 / 4, img.getHeight(), null, 0, img.getWidth() * 3 / 4);
            boolean same = java.util.Arrays.equals(now, last[0]);
            last[0] = now;
            return same;
        });
        return last[0];
    }

    static String pageText() {
        return EmulatorHarness.onEventThread(() -> {
            StringBuilder b = new StringBuilder();
            ItemList2 items = page().getItems();
            for (int i = 0; i < items.size; i++) {
                if (items.get(i) instanceof TextRun) {
                    b.append(((TextRun) items.get(i)).chars).append('|');
                }
            }
            return b.toString();
        });
    }

    /** Whether the field, painted alone, shows dark text across its middle left of x = width. */
    static boolean showsText(Component field, int width) {
        return EmulatorHarness.onEventThread(() -> {
            Image img = Image.createImage(field.width, field.height);
            field.paint(0, 0, 0, field.width, new Graphics2(img.getGraphics()));
            int[] row = new int[field.width];
            img.getRGB(row, 0, field.width, 0, field.height / 2, field.width, 1);
            for (int x = 4; x < width - 4; x++) {
                if ((row[x] & 0xFF) < 0x80) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The file browser shown, once it has listed its folder: a select key before that is ignored or acts on the folder before. */
    static FileBrowserForm listedFiles() {
        EmulatorHarness.waitUntil("the file browser", () -> EmulatorHarness.screen() instanceof FileBrowserForm);
        FileBrowserForm files = (FileBrowserForm) EmulatorHarness.screen();
        // the first listing runs on the browser's own thread after it shows the browser, a folder opened in its update
        EmulatorHarness.waitUntil("the folder listed", () -> !EmulatorHarness.onEventThread(() -> files.pendingNavigate)
                && !EmulatorHarness.threadIn("FileBrowserForm", "run"));
        return files;
    }

    /** Picks the file of this name in c/ for the file field, through 文件上传. */
    static void pick(String name) {
        select(field("TextBlock", 0));
        FileBrowserForm files = listedFiles();
        if (EmulatorHarness.onEventThread(() -> files.getItemText(0)).equals("c/")) {
            EmulatorHarness.press(EmulatorHarness.FIRE);
            listedFiles();
        }
        for (int i = 0; i < 5 && !name.equals(EmulatorHarness.onEventThread(() -> files.getItemText(files.getSelectedIndex()))); i++) {
            EmulatorHarness.press(EmulatorHarness.DOWN);
        }
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the page again", () -> EmulatorHarness.screen() instanceof Utils);
    }

    /** A second file shows its name alone in the file field, and 撤销已选 leaves the field empty. */
    @Test
    public void fileFieldShowsTheLastChoiceOnly() throws Exception {
        Files.write(new File(EmulatorHarness.fileRoot(), "c/photo.jpg").toPath(), new byte[100]);
        Files.write(new File(EmulatorHarness.fileRoot(), "c/song.mp3").toPath(), new byte[100]);
        open("form.html");
        pick("photo.jpg");
        EmulatorHarness.press(EmulatorHarness.DOWN); // the focus leaves the field and comes back
        EmulatorHarness.press(EmulatorHarness.UP);
        pick("song.mp3");
        NavigationTest.assertPaintedAsNew("second file");

        select(field("TextBlock", 0));
        listedFiles();
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT); // 选项: 选择, 撤销已选, 退出
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the page again", () -> EmulatorHarness.screen() instanceof Utils);
        TextBlock file = (TextBlock) field("TextBlock", 0);
        assertTrue("no name shows", !showsText(file, file.viewWidth));
        NavigationTest.assertPaintedAsNew("撤销已选");
    }

    @Test
    public void submitsTypedAndChosenValuesWithAnUploadAndSavesTheLogin() throws Exception {
        byte[] photo = new byte[5000];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) (i * 7);
        }
        Files.write(new File(EmulatorHarness.fileRoot(), "c/photo.jpg").toPath(), photo);
        open("form.html");
        TextInputItem user = (TextInputItem) field("TextInputItem", 0);
        TextInputItem pass = (TextInputItem) field("TextInputItem", 1);
        assertTrue("an empty field shows its box", EmulatorHarness.onEventThread(() -> {
            Image img = Image.createImage(pass.width, pass.height); // white
            pass.paint(0, 0, 0, pass.width, new Graphics2(img.getGraphics()));
            int[] row = new int[pass.width];
            img.getRGB(row, 0, pass.width, 0, pass.height / 2, pass.width, 1);
            return (row[0] & 0xFFFFFF) != 0xFFFFFF;
        }));
        type(user, "alice");
        int[] typed = shown();
        type(user, "alice"); // the same text again: the page showed it already
        assertTrue("the typed text shows on the page at once", java.util.Arrays.equals(typed, shown()));
        type(pass, "s3cret");
        assertEquals("******", pass.getText());
        select(field("CheckItem", 1)); // radio 女
        select(field("CheckItem", 2)); // check box 同意
        assertTrue(((CheckItem) field("CheckItem", 1)).checked && !((CheckItem) field("CheckItem", 0)).checked);
        select(field("CheckList", 0)); // 城市 opens its options: down and select pick 上海
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);

        select(field("TextBlock", 0)); // the file field opens 文件上传 on the file roots
        listedFiles();
        EmulatorHarness.press(EmulatorHarness.FIRE); // c/, the first entry
        assertEquals(2, listedFiles().size());
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE); // photo.jpg
        EmulatorHarness.waitUntil("the page again", () -> EmulatorHarness.screen() instanceof Utils);
        TextBlock file = (TextBlock) field("TextBlock", 0);
        assertEquals("/c/photo.jpg", file.getText());
        assertTrue("the chosen file's name shows", showsText(file, file.viewWidth));

        select(field("TextBlock", 1)); // 提交
        EmulatorHarness.waitUntil("您是否保存用户密码？", () -> EmulatorHarness.screen() instanceof BaseForm);
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
        EmulatorHarness.waitUntil("the result page", () -> pageText().startsWith("提交结果") && pageText().endsWith("返回首页|"));
        String result = pageText().replace("|", "");
        assertTrue(result, result.contains("user = alice") && result.contains("pass = s3cret") && result.contains("sex = 女")
                && result.contains("city = 上海") && result.contains("agree = yes")
                && result.contains("upload = photo.jpg (5000 bytes)") && result.contains("token = t1"));

        open("form.html");
        assertEquals("alice", ((TextInputItem) field("TextInputItem", 0)).getText2());
        TextInputItem filled = (TextInputItem) field("TextInputItem", 0);
        assertTrue("the filled-in name shows", showsText(filled, filled.width));
        assertEquals("s3cret", ((TextInputItem) field("TextInputItem", 1)).getText2());
        select(field("TextBlock", 1)); // the filled-in login is sent without typing it again
        EmulatorHarness.waitUntil("the result page", () -> pageText().startsWith("提交结果") && pageText().contains("user = alice|"));
        assertTrue(pageText(), pageText().contains("pass = s3cret"));

        PageToolsTest.open("news.html"); // 后退 to the result, gone from the page cache, sends the form's values again
        EmulatorHarness.onEventThread(() -> MemoryManager.clear());
        EmulatorHarness.press('7');
        EmulatorHarness.waitUntil("the result page again", () -> pageText().startsWith("提交结果") && pageText().contains("user = alice|"));
    }
}
