/*
 * Walks the star drawer end to end. A bookmark is added and put into NavStore's slot 0, then
 * opened from the * bar, then moved and deleted on the DrawerPage. Each change is checked in
 * NavStore's arrays and again after loadRecords reads the store back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The star drawer: a bookmark put in a drawer slot (store "SM"), opened from the * bar, moved and deleted in 抽屉管理. */
public class DrawerTest {
    @BeforeClass
    public static void start() {
        EmulatorHarness.startMainFrame();
    }

    /**
     * A ClassCastException while another page is active reaches the caller as an AssertionError,
     * which waitUntil treats as not yet.
     */
    static String location() {
        return EmulatorHarness.onEventThread(() -> ((BrowserPage) Utils.mainScreen.activePage).getCurrentPage().location);
    }

    /** The entries of the * bar. */
    static String bar() {
        // Joins the bar items' labels with spaces, so a closed bar gives "".
        return EmulatorHarness.onEventThread(() -> {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < Display2.rrMenu.size(); i++) {
                s.append(((CommandItem) Display2.rrMenu.itemAt(i)).getText()).append(' ');
            }
            return s.toString().trim();
        });
    }

    @Test
    public void aBookmarkGoesToTheDrawerAndIsOpenedMovedAndDeleted() throws Exception {
        String news = EmulatorHarness.proxy().siteUrl().replace("index.html", "news.html");
        // rrMenu must exist before its height is read as the closed-bar baseline.
        EmulatorHarness.waitUntil("the start page", () -> Utils.mainScreen.activePage instanceof NavigationPage && Utils.isLoadingDone()
                && Display2.rrMenu != null);
        int empty = EmulatorHarness.onEventThread(() -> Display2.rrMenu.height);
        EmulatorHarness.pressKeys("*"); // the bar opens and closes over the start page too
        assertEquals("用户中心 资讯中心 生活中心 抽屉管理", bar());
        EmulatorHarness.pressKeys("*");
        assertEquals("", bar());
        // Closing the bar must restore the height measured before it opened.
        assertEquals("no band of the bar stays", empty, (int) EmulatorHarness.onEventThread(() -> Display2.rrMenu.height));
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, EmulatorHarness.proxy().siteUrl()));
        // loaded: its loading bar takes the select key while it shows
        EmulatorHarness.waitUntil("a client id and the page", () -> Utils.getCid() != null && EmulatorHarness.onEventThread(NavigationTest::idle));

        EmulatorHarness.onEventThread(() -> BookmarkManager.showAddBookmark("新闻频道页", news, true, false));
        BookmarkTest.command("保存");
        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(MainMenu.bookmarkListItem, Utils.mainScreen));
        EmulatorHarness.onEventThread(() -> BookmarkManager.bookmarkTree.setSelectedIndex(10));
        BookmarkTest.command("加入抽屉"); // the title is cut to four characters
        BookmarkTest.command("保存");
        // Slot 0 holds the new entry with the shortened title and the page's URL.
        assertEquals("新闻频道", NavStore.titles[0]);
        assertEquals(news, NavStore.urls[0]);
        // The icon arrives only after saving, so it is waited for rather than asserted at once.
        EmulatorHarness.waitUntil("the icon from the stand-in", () -> NavStore.icons[0] != null);
        BookmarkTest.command("返回");

        EmulatorHarness.pressKeys("*");
        // The drawer entry joins the bar ahead of 抽屉管理.
        assertEquals("用户中心 资讯中心 生活中心 新闻频道 抽屉管理", bar());
        EmulatorHarness.press(EmulatorHarness.RIGHT);
        EmulatorHarness.press(EmulatorHarness.RIGHT);
        EmulatorHarness.press(EmulatorHarness.RIGHT);
        // The three RIGHT presses reach 新闻频道, the fourth entry, and FIRE opens it.
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the drawer's page", () -> news.equals(location()));
        assertEquals("the bar closes", "", bar());
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT); // the first key after the bar opens the menu
        assertTrue(EmulatorHarness.onEventThread(() -> Utils.mainScreen.activePage.softKeys.isActive));
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);

        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(MainMenu.manageStarItem, Utils.mainScreen));
        DrawerPage page = (DrawerPage) EmulatorHarness.screen();
        EmulatorHarness.waitUntil("the drawer's rows", () -> page.itemList.size() == 9);
        EmulatorHarness.onEventThread(() -> page.itemList.setSelectedIndex(1));
        EmulatorHarness.press(-8); // C on a fixed portal entry does nothing
        // Only enabled commands are listed, so on a fixed entry 移动 and the others are absent.
        assertEquals("打开 在新窗口打开 返回", EmulatorHarness.onEventThread(() -> {
            StringBuilder s = new StringBuilder();
            for (Command2 c : page.softKeys.getCommands()) {
                s.append(c.enabled ? c.label + " " : "");
            }
            return s.toString().trim();
        }));
        BookmarkTest.command("移动"); // forced on a fixed entry, it moves nowhere
        // false: the DOWN key is not taken, so the fixed entry stays in place.
        assertFalse(EmulatorHarness.onEventThread(() -> page.handleKeyInChild(EmulatorHarness.DOWN, 0)));
        BookmarkTest.command("取消");
        EmulatorHarness.onEventThread(() -> page.itemList.setSelectedIndex(3));
        BookmarkTest.command("移动");
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE); // the select key opens nothing while moving
        BookmarkTest.command("确认");
        // Moving the user entry down one row shifts it from slot 0 to slot 1.
        assertArrayEquals(new String[] {null, news, null, null, null, null}, NavStore.urls);

        // Clearing slot 1 in memory first makes the reload prove that the move was written to the
        // store.
        EmulatorHarness.onEventThread(() -> NavStore.urls[1] = null);
        EmulatorHarness.onEventThread(() -> NavStore.loadRecords());
        assertEquals("read back from store SM", news, NavStore.urls[1]);
        assertNotNull(NavStore.icons[1]);

        // C removes the user entry, and the reload that follows shows the deletion was stored as
        // well.
        EmulatorHarness.press(-8); // C deletes the user entry
        assertArrayEquals(new String[6], NavStore.urls);
        EmulatorHarness.onEventThread(() -> NavStore.loadRecords());
        assertArrayEquals(new String[6], NavStore.urls);
        // Row 1 then shows a label ending in /news/nindex.
        assertTrue(EmulatorHarness.onEventThread(
                () -> ((CommandItem) page.itemList.itemAt(1)).getLabel().endsWith("/news/nindex")));
    }
}
