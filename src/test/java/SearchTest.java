import static org.junit.Assert.assertEquals;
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

        // the select key on 搜狗 of the page's engine list ticks it and sends the same words to its address
        EmulatorHarness.onEventThread(() -> {
            GoMenuScreen.sharedMenu.setSelectedIndex(2);
            GoMenuScreen.sharedMenu.handleKeyRelease(EmulatorHarness.FIRE, 8);
        });
        assertSame(page, searchPageOf(expected.replace("%E7%99%BE%E5%BA%A6", "%E6%90%9C%E7%8B%97")));
        assertTrue(EmulatorHarness.onEventThread(() -> GoMenuScreen.sharedMenu.isChecked(2)));

        // the select key on a result link opens its page
        EmulatorHarness.waitUntil("loaded", () -> !((BrowserPage2) page.getCurrentPage()).loading && FormTest.overlayGone());
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the result link's page", () -> EmulatorHarness.onEventThread(
                () -> page.getCurrentPage().location.endsWith("/site/chapter1.html")));
    }

    @Test
    public void emptyQueryIsRefused() {
        UrlInputPage input = search("   ");
        assertSame(input, EmulatorHarness.screen());
        assertEquals("请输入搜索信息", ((TextBlock) df.display).getText());
    }
}
