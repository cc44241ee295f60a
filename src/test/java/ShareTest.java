/*
 * Drives page sharing through the running emulator: the class setup opens the local site's page,
 * then each test fires a menu action or call on the event thread, waits for the screen or toast it
 * leads to, and checks what the proxy wrote to its outbox file. SMS sends go through the share
 * dialog's private number field and send command, reached by reflection. The microblog tests wait
 * for the microblog page and work its first text field. Since the outbox is shared, checks compare
 * it against a snapshot or look for exact lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sharing a page by SMS through ShareManager and the stand-in's sendMessage, and the microblog post. */
public class ShareTest {
    @BeforeClass
    public static void openPage() {
        EmulatorHarness.startMainFrame();
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, EmulatorHarness.proxy().siteUrl()));
        // All three conditions are read together on the event thread: the active page is a
        // BrowserPage, its current page a BrowserPage2, and that page's location is the site's
        // URL.
        EmulatorHarness.waitUntil("the local site's page", () -> EmulatorHarness.onEventThread(
                () -> Utils.app.activePage instanceof BrowserPage
                        && ((BrowserPage) Utils.app.activePage).getCurrentPage() instanceof BrowserPage2
                        && EmulatorHarness.proxy().siteUrl().equals(((BrowserPage) Utils.app.activePage).getCurrentPage().location)));
    }

    @Test
    public void sharesThePageBySmsAndRefusesBadNumbers() throws Exception {
        String page = EmulatorHarness.onEventThread(() -> ((BrowserPage) Utils.app.activePage).getCurrentPage().location);
        EmulatorHarness.onEventThread(
                () -> Utils.app.onAction(MainMenu.smsShareItem, FormNavigator.getCurrent().getDisplayable()));
        EmulatorHarness.waitUntil("the share form", () -> EmulatorHarness.screen() == ShareDialog2.getInstance());

        // A snapshot, so only text appended by this test is checked and the two refused numbers
        // can be shown to add nothing.
        String before = outbox();
        send("");
        assertEquals("请输入好友手机号码", message());
        send("138-0013");
        assertEquals("手机号码格式不正确", message());
        assertEquals(before, outbox());

        send("13800138000");
        // Sending is asynchronous, so this waits for the file to grow before cutting off the new
        // part.
        EmulatorHarness.waitUntil("the recorded message", () -> outbox().length() > before.length());
        String sent = outbox().substring(before.length());
        // the stand-in records "<number>\t<content> <url>"; the content is the page's title
        assertTrue(sent, sent.startsWith("13800138000\t") && sent.endsWith(page + "\n"));
        // the stand-in answers ResultCode 0 with the client's free messages left, which ShareManager shows
        EmulatorHarness.waitUntil("the result message", () -> message().equals("分享成功,剩余分享次数：9"));
    }

    @Test
    public void postsWhatIsWrittenOnTheMicroblogPage() {
        // post opens the microblog page with the given text already in its box.
        EmulatorHarness.onEventThread(() -> Utils.app.post("微博 hello"));
        TextInputItem field = microblogField("");
        assertEquals("微博 hello", field.getText2()); // the text given, to edit
        // Emptying the box and pressing 发表 leads to a page whose text begins with 请输入微博内容; the
        // final assertion checks that neither the empty text nor the prefilled one was posted.
        FormTest.type(field, "");
        FormTest.select(FormTest.field("TextBlock", 0)); // 发表
        FormTest.type(microblogField("请输入微博内容"), "my post");
        FormTest.select(FormTest.field("TextBlock", 0));
        EmulatorHarness.waitUntil("the recorded post", () -> outbox().contains("weibo\tmy post\n"));
        assertTrue(!outbox().contains("weibo\t微博 hello") && !outbox().contains("weibo\t\n"));
    }

    /** 微博分享 of a chapter whose next page was opened ahead: the microblog page's 返回 leads to the chapter. */
    @Test
    public void microblogShareLeadsBackToTheSharedPage() {
        // E.g. a site URL ending in /index.html becomes the same address ending in /chapter1.html.
        String chapter = EmulatorHarness.proxy().siteUrl().replace("index.html", "chapter1.html");
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, chapter));
        EmulatorHarness.waitUntil("the next page opened ahead", () -> EmulatorHarness.onEventThread(() -> chapter.equals(FormTest.page().location)
                && FormTest.page().subPage != null && "小说第2章".equals(FormTest.page().subPage.title)));
        EmulatorHarness.onEventThread(() -> Utils.app.onAction(MainMenu.weiboShareItem, FormNavigator.getCurrent().getDisplayable()));
        microblogField("");
        EmulatorHarness.press(EmulatorHarness.DOWN); // the field
        EmulatorHarness.press(EmulatorHarness.DOWN); // 发表
        EmulatorHarness.press(EmulatorHarness.DOWN); // 返回
        assertEquals(chapter, EmulatorHarness.onEventThread(() -> FormTest.page().getCurrentUrl()));
    }

    /** 微博分享 of a form page: the microblog page's box holds the page's title and address, not the form's values. */
    @Test
    public void microblogShareOfAFormPageGivesTitleAndAddress() {
        FormTest.open("form.html");
        EmulatorHarness.onEventThread(() -> Utils.app.onAction(MainMenu.weiboShareItem, FormNavigator.getCurrent().getDisplayable()));
        assertEquals("表单 " + EmulatorHarness.proxy().siteUrl().replace("index.html", "form.html"), microblogField("").getText2());
    }

    /** The field of the microblog page shown, once a page whose text starts so has painted. */
    private static TextInputItem microblogField(String text) {
        // The location alone is not enough: the page must have finished loading, painted into its
        // view buffer and shown no overlay before its field takes keys. An empty text matches any
        // page, since every string starts with "".
        EmulatorHarness.waitUntil("the microblog page", () -> "http://om_host/om/weibo.jsp".equals(FormTest.page().location)
                && !FormTest.page().loading && FormTest.pageText().startsWith(text) && FormTest.field("TextInputItem", 0) != null
                && EmulatorHarness.paint() != null && ((ReaderView) FormTest.page().view).buffer != null && FormTest.overlayGone());
        return (TextInputItem) FormTest.field("TextInputItem", 0);
    }

    private static void send(String number) throws Exception {
        ShareDialog2 dialog = ShareDialog2.getInstance();
        // getDeclaredField looks only at fields declared on the dialog's runtime class, and
        // setAccessible lets private ones be read.
        TextInputItem field = (TextInputItem) field(dialog, "numberField");
        Command2 send = (Command2) field(dialog, "sendCommand");
        // Setting the number and firing the command in one event-thread task keeps other events
        // from coming between them.
        EmulatorHarness.onEventThread(() -> {
            field.setText2(number);
            dialog.onAction(send, dialog);
        });
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static String message() {
        return EmulatorHarness.onEventThread(() -> ((ImageField) Toast.display).getText());
    }

    private static String outbox() {
        // Reads the whole file as UTF-8 on every call; the IOException is rethrown unchecked so
        // this can be called inside waitUntil conditions.
        try {
            return new String(Files.readAllBytes(EmulatorHarness.outbox().toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
