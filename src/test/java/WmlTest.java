import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local site's WML deck: the stand-in proxy answers Direct-Connection, the browser fetches the deck itself and
 * renders it with XmlParser and WmlRenderer; a card link switches to the other card of the deck.
 */
public class WmlTest {
    private static String deck;

    @BeforeClass
    public static void start() {
        EmulatorHarness.startMainFrame();
        deck = EmulatorHarness.proxy().siteUrl().replace("index.html", "deck.wml");
    }

    /** The document of the page shown (read on the event thread). */
    private static BrowserPage2 page() {
        return (BrowserPage2) ((BrowserPage) Utils.browser.activePage).getCurrentPage();
    }

    /** The text of the card shown, run by run. */
    private static String text() {
        return EmulatorHarness.onEventThread(() -> {
            StringBuffer b = new StringBuffer("|");
            ItemList2 items = page().getItems();
            for (int i = 0; i < items.size; i++) {
                if (items.get(i) instanceof TextRun && ((TextRun) items.get(i)).chars != null) {
                    b.append(((TextRun) items.get(i)).chars).append('|');
                }
            }
            return b.toString();
        });
    }

    @Test
    public void rendersDeckAndFollowsCardLink() {
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, deck));
        // Entering the first card forward runs its onenterforward: a refresh that sets visits=1 and loads the deck
        // again (the new page's second content reset).
        EmulatorHarness.waitUntil("the first card, refreshed", () -> EmulatorHarness.onEventThread(
                () -> page().generation == 2 && "1".equals(page().lookupVar("visits")) && NavigationTest.idle())
                && text().endsWith("|返回首页|"));
        assertEquals("|你好，！这是第一张卡片。|下一张卡片|提交|返回首页|", text());
        assertEquals("第一张卡片", EmulatorHarness.onEventThread(() -> page().title));
        // a link to another file of the site with a fragment goes to that file
        assertEquals(deck.replace("deck.wml", "index.html#top"), EmulatorHarness.onEventThread(() -> page().resolveUrlWithFragment("index.html#top", false)));
        Object first = EmulatorHarness.onEventThread(() -> page().getItems().get(0));

        EmulatorHarness.press(EmulatorHarness.DOWN);
        assertEquals(deck + "#second", EmulatorHarness.onEventThread(() -> page().getCurrentUrl()));
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the second card", () -> text().startsWith("|这是第二张卡片"));
        assertEquals("|这是第二张卡片，十秒后回到第一张。|返回|", text());
        assertTrue(EmulatorHarness.onEventThread(() -> page().title).equals("第二张卡片"));
        // The card is painted and its title is in the title bar.
        EmulatorHarness.waitUntil("the second card painted", () -> NavigationTest.inkBelowTitle() > 100);
        assertEquals("第二张卡片", EmulatorHarness.onEventThread(() -> ((TextBlock) Utils.browser.activePage.titleBar).getText()));
        // Its tiles, which clip the painting, are as wide as its text.
        assertTrue(EmulatorHarness.onEventThread(
                () -> ((ClipRect) page().getTiles().get(0)).width >= ((Item) page().getItems().get(0)).width));
        Object second = EmulatorHarness.onEventThread(() -> page().getItems().get(0));

        // Back lays the first card out again (prev's refresh), forward brings the second back from Cache's snapshot
        // of the deck (the same lines); the second card's ten-second timer ends when it is left by back, so the
        // forward list stays.
        EmulatorHarness.press('7');
        EmulatorHarness.sleep(10500);
        assertTrue(EmulatorHarness.onEventThread(() -> page().getItems().get(0) != first && NavigationTest.idle()));
        assertEquals("|你好，！这是第一张卡片。|下一张卡片|提交|返回首页|", text());
        EmulatorHarness.press('9');
        EmulatorHarness.waitUntil("forward on the second card", () -> EmulatorHarness.onEventThread(
                () -> page().getItems().get(0) == second && NavigationTest.idle()));
        // One visit each: the first card's refresh shows it again, and back and forward record none.
        assertTrue(HistoryTest.history(), HistoryTest.history().endsWith(" 第一张卡片/1 第二张卡片/1"));

        // 前往 (its go sets name=WML), then prev (the second card's 返回 link), well before the second card's
        // timer: the first card is shown again with the variable's value.
        EmulatorHarness.press('7');
        EmulatorHarness.waitUntil("the first card laid out again", () -> EmulatorHarness.onEventThread(NavigationTest::idle)
                && text().endsWith("|返回首页|"));
        for (int i = 0; i < 6 && !(deck.replace("deck.wml", "wmlresult")).equals(EmulatorHarness.onEventThread(() -> page().getCurrentUrl())); i++) {
            EmulatorHarness.press(EmulatorHarness.DOWN);
        }
        EmulatorHarness.press(EmulatorHarness.UP);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the second card by 前往", () -> text().startsWith("|这是第二张卡片"));
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the first card by prev", 5000, () -> text().startsWith("|你好，WML！"));

        // The browser's back is the same step: the first card comes back with the variable's value of now.
        EmulatorHarness.waitUntil("prev's load over", () -> EmulatorHarness.onEventThread(NavigationTest::idle));
        EmulatorHarness.onEventThread(() -> page().putPageVar("name", "WAP"));
        for (int i = 0; i < 8 && !(deck + "#second").equals(EmulatorHarness.onEventThread(() -> page().getCurrentUrl())); i++) {
            EmulatorHarness.press(i < 4 ? EmulatorHarness.UP : EmulatorHarness.DOWN);
        }
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the second card by its link", () -> text().startsWith("|这是第二张卡片"));
        EmulatorHarness.press('7');
        EmulatorHarness.waitUntil("the first card by back", 5000, () -> text().startsWith("|你好，WAP！"));
    }
}
