/*
 * Drives the browser's windows end to end in the emulated main frame, which is started once for
 * the whole class. Helpers run menu commands and reads on the event thread through
 * EmulatorHarness, and poll until a window's title or location shows that a load has finished. The
 * tests open pages in several windows and switch between them by command, list and tab. They check
 * that each window keeps its own back history and stored pages, that a page still loading goes on
 * loading, and that the window count stops at Utils.MAX_WINDOWS. Each test ends with the close-all
 * command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Windows: open, list, switch and close them through the main frame; the start page stays window one. */
public class WindowsTest {
    @BeforeClass
    public static void start() {
        EmulatorHarness.startMainFrame();
    }

    /**
     * Runs a main-menu command directly through onAction, with mainScreen as the source, so no key
     * presses or soft-key menu are involved.
     */
    private static void menu(Command2 item) {
        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(item, Utils.mainScreen));
    }

    /**
     * Swaps index.html in the proxy's site URL for the page name, so "news.html" loads the site's
     * news page into the window shown (openPage with 0). It then waits for the current window's
     * entry to carry the expected title, because the load finishes asynchronously.
     */
    private static void open(String page, String title) {
        String url = EmulatorHarness.proxy().siteUrl().replace("index.html", page);
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, url));
        EmulatorHarness.waitUntil(page + " in the window shown", () -> EmulatorHarness.onEventThread(
                () -> title.equals(Utils.mainScreen.getPageEntry(Utils.mainScreen.getCurrentIndex()).title)));
    }

    private static int current() {
        return EmulatorHarness.onEventThread(() -> Utils.mainScreen.getCurrentIndex());
    }

    private static int count() {
        return EmulatorHarness.onEventThread(() -> Utils.mainScreen.pageList.size);
    }

    /**
     * Casts the window's page to BrowserPage, so the window must hold a browser page or the cast
     * throws.
     */
    private static String location(int window) {
        return EmulatorHarness.onEventThread(
                () -> ((BrowserPage) Utils.mainScreen.getPageAt(window)).getCurrentPage().location);
    }

    /** The page of this window, shown, has one bar of window tabs over it: side by side, one line each, this window's marked and in view. */
    private static void tabsOver(int window) {
        EmulatorHarness.onEventThread(() -> {
            ItemList bar = Utils.titleBar;
            assertSame(bar, Utils.mainScreen.getPageAt(window).getTabBar());
            assertEquals(window, bar.selectedIndex);
            // Compares each tab with its left neighbour: an equal y and height keep all tabs on
            // one line, and a growing x keeps them in order from left to right.
            for (int i = 1; i < bar.size(); i++) {
                assertEquals(bar.itemAt(0).y, bar.itemAt(i).y);
                assertEquals(bar.itemAt(0).height, bar.itemAt(i).height);
                assertTrue(bar.itemAt(i).x > bar.itemAt(i - 1).x);
            }
            Component tab = bar.itemAt(window);
            // The tab's x, shifted by the bar's scrollX, must fall between 0 and the screen width,
            // meaning the bar has scrolled that tab into view.
            assertTrue(tab.x + bar.scrollX >= 0 && tab.x + tab.width + bar.scrollX <= Utils.mainScreen.getWidth());
        });
    }

    @Test
    public void windowsOpenSwitchAndClose() {
        open("index.html", "本地测试站");
        EmulatorHarness.sleep(1600); // shortcuts wait 1.5 s after an action
        EmulatorHarness.pressKeys("#6"); // 新建窗口
        assertTrue(EmulatorHarness.screen() instanceof UrlInputPage);
        open("news.html", "新闻");
        menu(MainMenu.newWindowItem);
        open("chapter1.html", "小说第1章");
        open("chapter2.html", "小说第2章");
        // Index is in window 0 and news is in window 1 (opened by the #6 shortcut); both chapters
        // are in window 2 (opened by newWindowItem).
        assertEquals(3, count());
        assertEquals(2, current());
        menu(MainMenu.backItem); // each window goes back through its own pages
        EmulatorHarness.waitUntil("back to chapter 1", () -> location(2).endsWith("/site/chapter1.html"));
        assertTrue(location(1).endsWith("/site/news.html"));
        tabsOver(2);

        menu(MainMenu.switchWindowItem); // 窗口切换 3: the next window, round to the first
        assertEquals(0, current());
        assertTrue(location(0).endsWith("/site/index.html"));

        menu(MainMenu.windowListItem); // 窗口列表, then the second entry
        EmulatorHarness.waitUntil("the window list", () -> EmulatorHarness.screen() instanceof PageSelectScreen);
        // DOWN moves from the first entry of the list to the second, which is window 1.
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertSame(Utils.mainScreen, EmulatorHarness.screen());
        assertEquals(1, current());
        assertTrue(location(1).endsWith("/site/news.html"));
        tabsOver(1);

        menu(MainMenu.closeCurrentItem);
        // Closing window 1 shifts the chapter window from index 2 down to index 1.
        assertEquals(2, count());
        assertTrue(location(1).endsWith("/site/chapter1.html"));
        // The generation is read before the deck opens, because the wait below expects exactly two
        // content resets after this value.
        int before = EmulatorHarness.onEventThread(() -> FormTest.page().generation);
        open("deck.wml", "第一张卡片"); // a card link of a deck keeps the bar
        // its onenterforward sets visits, then loads the deck again (the page's second reset): the keys go to that card
        EmulatorHarness.waitUntil("the first card refreshed", () -> EmulatorHarness.onEventThread(() -> NavigationTest.idle()
                && FormTest.page().lookupVar("visits") != null && FormTest.page().generation == before + 2));
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the second card", () -> EmulatorHarness.onEventThread(
                () -> "第二张卡片".equals(((BrowserPage) Utils.browser.activePage).getCurrentPage().title)));
        tabsOver(current());

        // Only the deck window remains, and it is now window 0.
        menu(MainMenu.closeOtherItem);
        assertEquals(1, count());
        assertEquals("第二张卡片", EmulatorHarness.onEventThread(() -> Utils.mainScreen.getPageAt(0).getTitle()));

        menu(MainMenu.closeAllItem); // the start page comes back as window one
        assertEquals(1, count());
        assertTrue(EmulatorHarness.onEventThread(() -> Utils.mainScreen.getPageAt(0) instanceof NavigationPage));
    }

    @Test
    public void aPageStillLoadingGoesOnLoadingWhenItsWindowIsShownAgain() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // answers after 2 s
        slow.createContext("/", exchange -> {
            EmulatorHarness.sleep(2000);
            byte[] page = "<html><head><title>slow</title></head><body>slow</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        slow.start();
        try {
            open("index.html", "本地测试站");
            menu(MainMenu.newWindowItem);
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.html";
            EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, url));
            // Keeps the loading window's index, so that selectTab can show it again after the
            // switch. The wait can only pass if the load completed while the window was hidden and
            // then shown again.
            int loading = current();
            menu(MainMenu.switchWindowItem);
            EmulatorHarness.onEventThread(() -> Utils.mainScreen.selectTab(loading));
            EmulatorHarness.waitUntil("the slow page", () -> url.equals(location(loading)));
        } finally {
            slow.stop(0);
            menu(MainMenu.closeAllItem);
        }
    }

    /** A page loaded in a new window leaves the first window's stored pages: 后退 there shows its page unasked. */
    @Test
    public void aNewWindowLeavesTheStoredPagesOfTheFirst() {
        String index = EmulatorHarness.proxy().siteUrl();
        open("index.html", "本地测试站");
        EmulatorHarness.waitUntil("index.html loaded", () -> EmulatorHarness.onEventThread(() -> NavigationTest.idle()));
        open("news.html", "新闻");
        // The count is taken after news.html has replaced index.html in window 0. If it is
        // unchanged after back, index.html came from the stored pages and not from the server.
        int asked = EmulatorHarness.proxy().requests(index);
        menu(MainMenu.newWindowItem);
        open("chapter1.html", "小说第1章");
        // With two windows, switching from window 1 wraps round to window 0.
        menu(MainMenu.switchWindowItem);
        menu(MainMenu.backItem);
        EmulatorHarness.waitUntil("back to index.html", () -> location(0).endsWith("/site/index.html")
                && EmulatorHarness.onEventThread(() -> NavigationTest.idle()));
        assertEquals(asked, EmulatorHarness.proxy().requests(index));
        menu(MainMenu.closeAllItem);
    }

    @Test
    public void atMostEightWindows() {
        // Nine new-window commands are issued on top of at least one open window, so the count can
        // only equal Utils.MAX_WINDOWS if the extra windows are refused.
        for (int i = 0; i < 9; i++) {
            menu(MainMenu.newWindowItem);
        }
        assertEquals(Utils.MAX_WINDOWS, count());
        tabsOver(Utils.MAX_WINDOWS - 1);
        menu(MainMenu.closeAllItem);
        assertEquals(1, count());
    }
}
