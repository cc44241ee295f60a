import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Search: the query sent after the chosen engine's prefix, the search page, its Go list, empty queries. */
public class SearchTest {
    @BeforeClass
    public static void start() {
        EmulatorHarness.startMainFrame();
    }

    /** 搜索 in the main menu, the words in the input, then the 搜索 soft key. */
    private static UrlInputPage search(String words) {
        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(MainMenu.searchItem, Utils.mainScreen));
        UrlInputPage input = (UrlInputPage) EmulatorHarness.screen();
        EmulatorHarness.onEventThread(() -> input.inputForm.setText2(words));
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT); // the menu of the page's and the field's commands
        EmulatorHarness.press(EmulatorHarness.FIRE); // its first entry, 搜索
        return input;
    }

    /** Waits until the window shown is a search page that loaded url, and returns that page. */
    private static GoMenuScreen searchPageOf(String url) {
        EmulatorHarness.waitUntil("the search page of " + url, () -> EmulatorHarness.onEventThread(() -> {
            Display2 page = Utils.mainScreen.activePage;
            int window = Utils.mainScreen.tabIndexOf(page);
            return page instanceof GoMenuScreen && url.equals(((GoMenuScreen) page).getCurrentPage().location)
                    && ("搜索: 小说 chapter").equals(Utils.mainScreen.getPageEntry(window).title);
        }));
        return (GoMenuScreen) Utils.mainScreen.activePage;
    }

    @Test
    public void queryGoesUrlEncodedAfterTheEnginePrefixToTheSearchPage() {
        String expected = "http://127.0.0.1:" + EmulatorHarness.proxy().port()
                + "/site/search?engine=%E7%99%BE%E5%BA%A6&q=%E5%B0%8F%E8%AF%B4+chapter";
        search("小说 chapter");
        GoMenuScreen page = searchPageOf(expected);
        assertTrue("the words are suggested again",
                EmulatorHarness.onEventThread(() -> Utils.getSearchHistory()[0].equals("小说 chapter")));

        // Down past the last link enters the engine list and Up leaves it; the select key on 搜狗 ticks it
        // and sends the same words to its address, and the new page has the keys, shown from its top
        loaded(page);
        for (int i = 0; i < 5; i++) { // the four result links, then the engine list
            EmulatorHarness.press(EmulatorHarness.DOWN);
        }
        assertSame(GoMenuScreen.sharedMenu, EmulatorHarness.onEventThread(() -> page.getFocusedItem()));
        assertFalse("the last link keeps no focus box", linkBoxShown());
        EmulatorHarness.press(EmulatorHarness.UP);
        assertSame(page.getCurrentPage(), EmulatorHarness.onEventThread(() -> page.getFocusedItem()));
        assertTrue("the last link's focus box again", linkBoxShown());
        for (int i = 0; i < 3; i++) { // the engine list at 百度, 谷歌, 搜狗
            EmulatorHarness.press(EmulatorHarness.DOWN);
        }
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertSame(page, searchPageOf(expected.replace("%E7%99%BE%E5%BA%A6", "%E6%90%9C%E7%8B%97")));
        assertTrue(EmulatorHarness.onEventThread(() -> GoMenuScreen.sharedMenu.isChecked(2)));
        assertAtTop(page);

        // the select key on a result link opens its page
        loaded(page);
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the result link's page", () -> EmulatorHarness.onEventThread(
                () -> page.getCurrentPage().location.endsWith("/site/chapter1.html")));

        // a search from there shows its results in the same page, with the engine asked ticked
        search("小说 chapter");
        assertSame(page, searchPageOf(expected));
        assertTrue(EmulatorHarness.onEventThread(() -> GoMenuScreen.sharedMenu.isChecked(0)));
        assertAtTop(page);
    }

    /** The focused link's box (ClipRegionPainter's outline colour) is on the screen. */
    private static boolean linkBoxShown() {
        java.awt.image.BufferedImage shot = EmulatorHarness.paint();
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                if ((shot.getRGB(x, y) & 0xFFFFFF) == 0x1769FB) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void loaded(GoMenuScreen page) {
        EmulatorHarness.waitUntil("loaded", () -> !((BrowserPage2) page.getCurrentPage()).loading && FormTest.overlayGone());
    }

    private static void assertAtTop(GoMenuScreen page) {
        EmulatorHarness.waitUntil("the page focused at its top", () -> EmulatorHarness.onEventThread(
                () -> page.getFocusedItem() == page.getCurrentPage() && page.mainList.getScroll() == 0));
    }

    @Test
    public void emptyQueryIsRefused() {
        UrlInputPage input = search("   ");
        assertSame(input, EmulatorHarness.screen());
        assertEquals("请输入搜索信息", ((TextBlock) Toast.display).getText());
    }
}
