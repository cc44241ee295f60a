import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Opening a page of the local site through the stand-in proxy (BrowserPage2, PageLoader2, PageLoader), moving the focus
 * over its links with the keys, following one, and going back and forward through Cache's history.
 */
public class NavigationTest {
    private static String site;

    @BeforeClass
    public static void start() {
        EmulatorHarness.startMainFrame();
        site = EmulatorHarness.proxy().siteUrl().replace("index.html", "");
    }

    /** No load is under way (its progress bar takes the select key to cancel the load). */
    static boolean idle() {
        LoadTask load = ((BrowserPage) Utils.browser.activePage).getOverlay();
        return load == null || !load.isActive();
    }

    /** The document of the page shown (read on the event thread). */
    private static BrowserPage2 page() {
        return (BrowserPage2) ((BrowserPage) Utils.browser.activePage).getCurrentPage();
    }

    /** Waits until the page shows the page of the site with this name, down to its last line. */
    private static void waitForPage(String name) {
        String last = name.equals("index.html") ? "|页尾|" : "|返回首页|";
        EmulatorHarness.waitUntil(name, () -> EmulatorHarness.onEventThread(
                () -> (site + name).equals(page().location) && text(page()).endsWith(last) && idle()));
    }

    private static String text(BrowserPage2 p) {
        StringBuffer b = new StringBuffer("|");
        ItemList2 items = p.getItems();
        for (int i = 0; i < items.size; i++) {
            if (items.get(i) instanceof TextRun && ((TextRun) items.get(i)).chars != null) {
                b.append(((TextRun) items.get(i)).chars).append('|');
            }
        }
        return b.toString();
    }

    /** Moves the focus down link by link until it is on the link to this address. */
    private static void focusLink(String url) {
        String target = url.startsWith("client:") ? url : site + url;
        for (int i = 0; i < 8 && !target.equals(EmulatorHarness.onEventThread(() -> page().getCurrentUrl())); i++) {
            EmulatorHarness.press(EmulatorHarness.DOWN);
        }
        assertEquals(target, EmulatorHarness.onEventThread(() -> page().getCurrentUrl()));
    }

    @Test
    public void opensPageFollowsLinkAndGoesBackAndForward() {
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site + "index.html"));
        waitForPage("index.html");
        String index = EmulatorHarness.onEventThread(() -> text(page()));
        assertTrue(index, index.contains("Welcome to the local test") && index.contains("新闻|"));

        // The focus stops on the logo first while it is a small picture (until its image has come).
        focusLink("news.html");
        EmulatorHarness.press(EmulatorHarness.DOWN);
        assertEquals(site + "form.html", EmulatorHarness.onEventThread(() -> page().getCurrentUrl()));
        EmulatorHarness.press(EmulatorHarness.UP);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        waitForPage("news.html");

        EmulatorHarness.press('7');
        waitForPage("index.html");
        // The page from the cache is painted again, not only its title.
        EmulatorHarness.waitUntil("index.html painted", () -> inkBelowTitle() > 200);
        // with the focus on the link it was left by, where Down goes on from.
        assertEquals(site + "news.html", EmulatorHarness.onEventThread(() -> page().getCurrentUrl()));
        EmulatorHarness.press(EmulatorHarness.DOWN);
        assertEquals(site + "form.html", EmulatorHarness.onEventThread(() -> page().getCurrentUrl()));
        // and keeps its size, over which the view scrolls (an anchor jump, the keys).
        assertTrue(EmulatorHarness.onEventThread(() -> page().contentHeight) > 100);
        EmulatorHarness.press('9');
        waitForPage("news.html");
        // 后退 is the right soft key of a page after the first of its history.
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
        waitForPage("index.html");
    }

    /** 后退 from the microblog page (发微博) shows the page where it was left (at its end), and its keys work; the window list names it again. */
    @Test
    public void backFromTheMicroblogPageKeepsThePage() {
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site + "index.html"));
        waitForPage("index.html");
        focusLink("client://anchor:8");
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.DOWN);
        int left = EmulatorHarness.onEventThread(() -> ((ReaderView) page().view).getTopOffset());
        EmulatorHarness.onEventThread(() -> Utils.app.post(""));
        EmulatorHarness.waitUntil("the microblog page", () -> EmulatorHarness.onEventThread(
                () -> "http://om_host/om/weibo.jsp".equals(page().location) && idle()));
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
        waitForPage("index.html");
        assertEquals(left, (int) EmulatorHarness.onEventThread(() -> ((ReaderView) page().view).getTopOffset()));
        // The window list names the window by that page again.
        assertEquals("本地测试站", EmulatorHarness.onEventThread(() -> Utils.browser.getWindowTitle(Utils.browser.getCurrentIndex())));
        assertEquals("client://anchor:8", EmulatorHarness.onEventThread(() -> page().getCurrentUrl())); // 到页尾 as left
        EmulatorHarness.press(EmulatorHarness.UP);
        assertEquals(site + "file.bin", EmulatorHarness.onEventThread(() -> page().getCurrentUrl()));
    }

    /** Dark pixels of the screen below its title bar. */
    static int inkBelowTitle() {
        java.awt.image.BufferedImage shot = EmulatorHarness.paint();
        int ink = 0;
        for (int y = 20; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                ink += (shot.getRGB(x, y) & 0xFF) < 200 ? 1 : 0;
            }
        }
        return ink;
    }

    /** The title bar shows the chapter's title, not the one of its next page opened in advance, which is asked for once. */
    @Test
    public void nextPageOpenedInAdvanceKeepsTheTitle() {
        int asked = EmulatorHarness.proxy().requests(site + "chapter2.html");
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site + "chapter1.html"));
        EmulatorHarness.waitUntil("the next page opened in advance", () -> EmulatorHarness.onEventThread(
                () -> page().subPage != null && "小说第2章".equals(page().subPage.title)));
        EmulatorHarness.idle();
        assertEquals("小说第1章", EmulatorHarness.onEventThread(() -> ((TextBlock) Utils.browser.activePage.titleBar).getText()));
        EmulatorHarness.sleep(2000);
        assertEquals(asked + 1, EmulatorHarness.proxy().requests(site + "chapter2.html"));
    }

    /** 后退 to a page left by 下一页 shows its focus on 下一页; 后退 to a page seen twice comes from the cache; 前进 goes on. */
    @Test
    public void backAfterNextPageAndToAPageSeenTwice() {
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site + "index.html"));
        waitForPage("index.html");
        focusLink("chapter1.html");
        EmulatorHarness.press(EmulatorHarness.FIRE);
        waitForPage("chapter1.html");
        EmulatorHarness.waitUntil("the next page opened in advance", () -> EmulatorHarness.onEventThread(
                () -> page().focusedLink != null && page().focusedLink.selected));
        focusLink("index.html");
        EmulatorHarness.press(EmulatorHarness.FIRE);
        waitForPage("index.html");
        EmulatorHarness.press('7');
        waitForPage("chapter1.html");
        EmulatorHarness.press(EmulatorHarness.UP);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        waitForPage("chapter2.html");
        EmulatorHarness.press('7');
        waitForPage("chapter1.html");
        assertEquals(site + "chapter2.html", EmulatorHarness.onEventThread(() -> page().getCurrentUrl()));
        int asked = EmulatorHarness.proxy().requests(site + "index.html");
        EmulatorHarness.press('7');
        waitForPage("index.html");
        assertEquals(asked, EmulatorHarness.proxy().requests(site + "index.html"));
        EmulatorHarness.press('9');
        waitForPage("chapter1.html");
    }

    /** Right moves the page on and drops the focus of the link it was on: its box goes with it. */
    @Test
    public void pageMoveDropsTheFocusWithItsBox() {
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site + "index.html"));
        waitForPage("index.html");
        focusLink("news.html");
        EmulatorHarness.press(EmulatorHarness.RIGHT);
        assertEquals(EmulatorHarness.onEventThread(() -> page().getCurrentUrl() != null),
                EmulatorHarness.onEventThread(() -> ((ReaderView) page().view).firstItem() != null));
    }

    @Test
    public void anchorLinkScrollsToItsAnchor() {
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site + "index.html"));
        waitForPage("index.html");
        focusLink("client://anchor:8");
        int before = EmulatorHarness.onEventThread(() -> ((ReaderView) page().view).getTopOffset());
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("scrolled to the anchor",
                () -> EmulatorHarness.onEventThread(() -> ((ReaderView) page().view).getTopOffset()) > before);
        assertEquals(site + "index.html", EmulatorHarness.onEventThread(() -> page().location));
    }

    @Test
    public void mousePointerMovedOntoALinkOpensIt() {
        SettingsScreen.enabled = false; // 操作模式: 鼠标模式, taken by the page on loading
        try {
            EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site + "index.html"));
            waitForPage("index.html");
            EmulatorHarness.onEventThread(() -> ((ReaderView) page().view).cursor.setPosition((short) 10, 80));
            // each press moves the pointer down onto the next link under it: the logo, 新闻, then 小说第一章
            EmulatorHarness.press(EmulatorHarness.DOWN);
            EmulatorHarness.press(EmulatorHarness.DOWN);
            EmulatorHarness.press(EmulatorHarness.DOWN);
            EmulatorHarness.press(EmulatorHarness.FIRE);
            waitForPage("chapter1.html");
        } finally {
            SettingsScreen.enabled = true;
        }
    }

    /** Waits for the page's render worker; then the screen shows the same text as when its view is painted anew. */
    static void assertPaintedAsNew(String what) {
        EmulatorHarness.sleep(800);
        EmulatorHarness.waitUntil("the render worker", () -> EmulatorHarness.onEventThread(
                () -> ((ReaderView) page().view).updater.pending.isEmpty()));
        // painted to its end: a drawing error stops the paint where it is thrown, and the emulator prints it
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(printed, true));
        try {
            EmulatorHarness.paint();
        } finally {
            System.setErr(err);
        }
        assertEquals(what, "", printed.toString());
        // the scroll bar a move shows goes 2 s after it: the two paints compared come once it has gone
        EmulatorHarness.waitUntil("the scroll bar gone", () -> EmulatorHarness.onEventThread(() -> {
            java.lang.reflect.Field bar = ReaderView.class.getDeclaredField("overlayVisible");
            bar.setAccessible(true);
            return !bar.getBoolean(page().view);
        }));
        java.awt.image.BufferedImage shown = EmulatorHarness.paint();
        EmulatorHarness.onEventThread(() -> ((ReaderView) page().view).markFullDirty());
        EmulatorHarness.sleep(500);
        java.awt.image.BufferedImage fresh = EmulatorHarness.paint();
        int differ = 0;
        for (int y = 0; y < shown.getHeight(); y++) {
            for (int x = 0; x < shown.getWidth(); x++) {
                differ += (shown.getRGB(x, y) & 0xFF) < 200 != (fresh.getRGB(x, y) & 0xFF) < 200 ? 1 : 0;
            }
        }
        assertEquals(what, 0, differ);
    }

    /** #9 (page end) and #1 (page top) show the page there, drawn once. */
    @Test
    public void pageEndAndTopShortcutsPaintThePage() {
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site + "index.html"));
        waitForPage("index.html");
        EmulatorHarness.pressKeys("#9");
        assertPaintedAsNew("end");
        EmulatorHarness.pressKeys("#1");
        assertPaintedAsNew("top");
    }

    /** In mouse mode the rows a scroll brings in are painted: Up back to the page's top shows its heading lines. */
    @Test
    public void mouseModeScrollUpPaintsTheTop() {
        SettingsScreen.enabled = false; // 操作模式: 鼠标模式
        try {
            EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site + "index.html"));
            waitForPage("index.html");
            // Down until the view has scrolled to the page's end, then Up until it is back at the top
            int end = EmulatorHarness.onEventThread(() -> page().contentHeight - ((ReaderView) page().view).getViewHeight());
            for (int i = 0; i < 40 && EmulatorHarness.onEventThread(() -> ((ReaderView) page().view).getScrollY()) < end; i++) {
                EmulatorHarness.press(EmulatorHarness.DOWN);
            }
            for (int i = 0; i < 40 && EmulatorHarness.onEventThread(() -> ((ReaderView) page().view).getScrollY()) > 0; i++) {
                EmulatorHarness.press(EmulatorHarness.UP);
            }
            assertPaintedAsNew("up");
        } finally {
            SettingsScreen.enabled = true;
        }
    }

    /** Types a URL into the URL input page (menu 网址) and confirms it. */
    private static void typeUrl(String text) {
        EmulatorHarness.onEventThread(() -> Utils.browser.onAction(MainMenu.urlItem, Utils.browser));
        EmulatorHarness.onEventThread(() -> {
            UrlInputPage input = (UrlInputPage) FormNavigator.getCurrent();
            input.inputForm.setText(text);
            input.onAction(input.inputForm.mainCommand, input);
        });
    }

    private static String toast() {
        return EmulatorHarness.onEventThread(() -> ((TextBlock) Toast.display).getText());
    }

    @Test
    public void typedUrlRulesAndFailedConnection() {
        typeUrl(site.substring("http://".length()) + "news.html");
        waitForPage("news.html");
        typeUrl(" ");
        assertEquals("请输入网址", toast());
        typeUrl("www.");
        assertEquals("网址不完整，请重新输入！", toast());
        EmulatorHarness.onEventThread(() -> FormNavigator.setCurrent(Utils.browser));

        // Nothing listens on port 1: the proxy answers its error page, shown as a local card.
        typeUrl("127.0.0.1:1/x.html");
        EmulatorHarness.waitUntil("the error card", () -> EmulatorHarness.onEventThread(
                () -> "错误页面：无法连接到该网站".equals(page().title) && text(page()).endsWith("|查找其他网站|") && idle()));
        String card = EmulatorHarness.onEventThread(() -> text(page()));
        assertTrue(card, card.startsWith("|http://127.0.0.1:1/x.html|") && card.contains("|刷新|") && card.contains("|导航|"));
        // The window's title bar shows the card's title, not the page the card replaced.
        assertEquals("错误页面：无法连接到该网站", EmulatorHarness.onEventThread(() -> ((TextBlock) Utils.browser.activePage.titleBar).getText()));
    }

    /** The error card as a new page's first content (a WML card) takes the keys: Down to 刷新 and 导航, Up back to the top, 刷新 reloads. */
    @Test
    public void errorCardOfANewPageTakesTheKeys() {
        String url = "http://127.0.0.1:1/new.html";
        // from the start page (menu 首页), as its links open them: a new page in its window
        EmulatorHarness.onEventThread(() -> Utils.browser.onAction(MainMenu.homeItem, Utils.browser));
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, url));
        EmulatorHarness.waitUntil("the error card", () -> EmulatorHarness.onEventThread(
                () -> "错误页面：无法连接到该网站".equals(page().title) && text(page()).endsWith("|查找其他网站|") && idle()));
        focusLink("client://refresh:");
        focusLink("client://coolnav:");
        EmulatorHarness.press(EmulatorHarness.UP);
        EmulatorHarness.press(EmulatorHarness.UP);
        EmulatorHarness.waitUntil("back at the top", () -> EmulatorHarness.onEventThread(() -> ((ReaderView) page().view).getScrollY()) == 0);
        focusLink("client://refresh:");
        int asked = EmulatorHarness.proxy().requests(url);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        // the load is under way once the proxy has the request, so the card shown with no load is the one 刷新 brought
        EmulatorHarness.waitUntil("the card reloaded", () -> EmulatorHarness.proxy().requests(url) == asked + 1
                && EmulatorHarness.onEventThread(() -> "错误页面：无法连接到该网站".equals(page().title)
                        && text(page()).endsWith("|查找其他网站|") && idle()));
    }

    /** A page opened while an error card's answer is still being read takes over its loader and loads in full from the proxy. */
    @Test
    public void pageOpenedWhileAnErrorCardComesLoadsInFull() throws Exception {
        // a relay before the proxy holds the last bytes of the answer, the end of the error's XML, until the page is opened
        java.util.concurrent.CountDownLatch rest = new java.util.concurrent.CountDownLatch(1);
        com.sun.net.httpserver.HttpServer relay = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", ex -> {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
                    + EmulatorHarness.proxy().port() + ex.getRequestURI()).openConnection();
            c.setRequestMethod(ex.getRequestMethod());
            c.setDoOutput(true);
            c.getOutputStream().write(ex.getRequestBody().readAllBytes());
            byte[] answer = c.getInputStream().readAllBytes();
            c.getHeaderFields().forEach((k, v) -> {
                if (k != null && !k.equalsIgnoreCase("Content-Length") && !k.equalsIgnoreCase("Transfer-Encoding")) {
                    ex.getResponseHeaders().put(k, v);
                }
            });
            ex.sendResponseHeaders(c.getResponseCode(), answer.length);
            ex.getResponseBody().write(answer, 0, answer.length - 8);
            ex.getResponseBody().flush();
            try {
                rest.await();
            } catch (InterruptedException e) {
            }
            ex.getResponseBody().write(answer, answer.length - 8, 8);
            ex.close();
        });
        relay.start();
        String proxy = ResourceLoader.baseUrl;
        try {
            ResourceLoader.baseUrl = "http://127.0.0.1:" + relay.getAddress().getPort() + "/";
            EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, "http://127.0.0.1:1/gone.html"));
            EmulatorHarness.waitUntil("the error's XML read", () -> EmulatorHarness.threadIn("PageLoader2", "showErrorPage"));
            ResourceLoader.baseUrl = proxy;
            int asked = EmulatorHarness.proxy().requests(site + "index.html");
            EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site + "index.html"));
            rest.countDown();
            waitForPage("index.html");
            assertEquals(asked + 1, EmulatorHarness.proxy().requests(site + "index.html"));
        } finally {
            ResourceLoader.baseUrl = proxy;
            rest.countDown();
            relay.stop(0);
        }
    }

    /** A load that gets no answer stops with the select key, a tap on the right half of its progress bar (also one pressed before it showed) and the right soft key. */
    @Test
    public void selectKeyAndTapStopALoad() throws Exception {
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/slow.html";
            EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, url));
            EmulatorHarness.waitUntil("the load", () -> EmulatorHarness.onEventThread(() -> !idle()));
            EmulatorHarness.press(EmulatorHarness.FIRE);
            EmulatorHarness.waitUntil("stopped by the select key", () -> EmulatorHarness.onEventThread(NavigationTest::idle));

            EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, url));
            EmulatorHarness.waitUntil("the load again", () -> EmulatorHarness.onEventThread(() -> !idle()));
            EmulatorHarness.onEventThread(() -> {
                int x = Utils.browser.getWidth() - 10, y = Utils.browser.getHeight() - 5;
                GameScreen.getInstance().pointerPressed(x, y);
                GameScreen.getInstance().pointerReleased(x, y);
            });
            EmulatorHarness.waitUntil("stopped by the tap", () -> EmulatorHarness.onEventThread(NavigationTest::idle));
            assertEquals(Utils.browser, EmulatorHarness.screen());

            // The right soft key under the bar's 取消 stops it at its press; its release runs no 后退.
            EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site + "chapter1.html"));
            waitForPage("chapter1.html");
            EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, url));
            EmulatorHarness.waitUntil("the load once more", () -> EmulatorHarness.onEventThread(() -> !idle()));
            EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
            assertTrue(EmulatorHarness.onEventThread(NavigationTest::idle));
            EmulatorHarness.sleep(300);
            assertEquals(site + "chapter1.html", EmulatorHarness.onEventThread(() -> page().location));

            // A tap pressed on 后退 just before the load puts up 取消 and let go on 取消 stops it too; no 后退.
            int x = EmulatorHarness.onEventThread(() -> Utils.browser.getWidth() - 8), y = EmulatorHarness.onEventThread(() -> Utils.browser.getHeight() - 6);
            EmulatorHarness.onEventThread(() -> GameScreen.getInstance().pointerPressed(x, y));
            EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, url));
            EmulatorHarness.waitUntil("the load a fourth time", () -> EmulatorHarness.onEventThread(() -> !idle()));
            EmulatorHarness.onEventThread(() -> GameScreen.getInstance().pointerReleased(x, y));
            assertTrue(EmulatorHarness.onEventThread(NavigationTest::idle));
            EmulatorHarness.sleep(300);
            assertEquals(site + "chapter1.html", EmulatorHarness.onEventThread(() -> page().location));
        }
    }
}
