/*
 * Tests the browser's visit history through the emulator harness, with the app started once for
 * the class. load opens a local-site page on the event thread and waits until the active page's
 * location matches; history() and folders() turn the in-memory history list and the history
 * screen's folder tree into strings for exact comparison, and records() counts the records in
 * store "h". The visit test is one sequence: each assertion depends on the history the steps
 * before it left.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** History: each page loaded is recorded (store "h"), shown in the 最常访问 / 三天内 folders, deleted; incognito records nothing. */
public class HistoryTest {
    @BeforeClass
    public static void start() {
        EmulatorHarness.startMainFrame();
    }

    static void load(String page) {
        String url = EmulatorHarness.proxy().siteUrl().replace("index.html", page);
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, url));
        // Waits only for the location to change, not for the load to finish; the tests that need
        // the page drawn wait for it themselves.
        EmulatorHarness.waitUntil(page, () -> EmulatorHarness.onEventThread(
                () -> url.equals(((BrowserPage) Utils.mainScreen.activePage).getCurrentPage().location)));
    }

    /** The titles of the history list, oldest first, as "title/visits". */
    static String history() {
        return EmulatorHarness.onEventThread(() -> {
            Vector v = HistoryStore.getInstance().getHistoryList();
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < v.size(); i++) {
                BookmarkItem b = (BookmarkItem) v.elementAt(i);
                // A seeded entry has -1 visits, as in "起点/-1".
                s.append(b.title).append('/').append(b.visits).append(' ');
            }
            // The trim drops the trailing space, so an empty list gives "".
            return s.toString().trim();
        });
    }

    /** The folders of the history screen as "folder: title title". */
    static String folders() {
        return EmulatorHarness.onEventThread(() -> {
            StringBuilder s = new StringBuilder();
            // Each top-level item of the static tree is a folder whose header and children are
            // TextBlocks; the cast fails on any other kind.
            BookmarkTree tree = HistoryStore.menuController;
            for (int i = 0; i < tree.size(); i++) {
                FolderNode f = (FolderNode) tree.itemAt(i);
                s.append(((TextBlock) f.header).getText()).append(':');
                for (int j = 0; j < f.childList.size(); j++) {
                    s.append(' ').append(((TextBlock) f.childList.itemAt(j)).getText());
                }
                // Every folder ends with "; " and the final trim leaves "…;", as in "最常访问: 新闻
                // 139社区; 三天内: 新闻;".
                s.append("; ");
            }
            return s.toString().trim();
        });
    }

    static int records() throws Exception {
        // With false the store is not created; MIDP throws RecordStoreNotFoundException if "h"
        // does not exist.
        return RecordStore.openRecordStore("h", false).getNumRecords();
    }

    @Test
    public void theHistoryTabsTitleRowIsOneLineAsWideAsTheList() {
        int[] heights = EmulatorHarness.onEventThread(() -> {
            // The menu and a lone TextBlock are measured with the same arguments, so equal heights
            // mean the title row takes exactly one line.
            HistoryStore.historyMenu.measure(176, 176, 200);
            TextBlock line = new TextBlock(null, "历史记录", 0, (Attributes) null);
            line.measure(176, 176, 200);
            return new int[] {line.height, HistoryStore.historyMenu.getRoot().height};
        });
        assertEquals(heights[0], heights[1]);
    }

    @Test
    public void visitsAreRecordedShownDeletedAndKeptInTheStore() throws Exception {
        assertEquals("the first start seeds three entries", "起点/-1 百度贴吧/-1 139社区/-1", history());
        load("news.html");
        EmulatorHarness.press('1'); // a reload of the page shown is a second visit
        // Both the end of the load and the count of 2 are waited for, since the record may come
        // after the load ends.
        EmulatorHarness.waitUntil("the reload", () -> EmulatorHarness.onEventThread(() -> NavigationTest.idle())
                && history().endsWith("新闻/2"));
        load("chapter1.html");
        // over three entries the seeded ones at the front of the most visited are dropped
        assertEquals("139社区/-1 新闻/2 小说第1章/1", history());
        // One record per history entry, so three.
        assertEquals(3, records());

        // The menu action is run on the event thread directly, not through key presses.
        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(MainMenu.historyItem, Utils.mainScreen));
        assertEquals("最常访问: 新闻 小说第1章 139社区; 三天内: 小说第1章 新闻;", folders());
        BookmarkTest.command("删除"); // the list opens on the open folder's header: its message names the folder
        // Item 1 of the confirmation form's content holds the message text.
        assertEquals("是否删除最常访问的历史记录？", EmulatorHarness.onEventThread(() ->
                ((ImageField) ((BaseForm) FormNavigator.getCurrent()).getContent().itemAt(1)).getText()));
        BookmarkTest.command("取消");
        EmulatorHarness.press(EmulatorHarness.DOWN); // 新闻
        EmulatorHarness.press(EmulatorHarness.DOWN); // 小说第1章
        EmulatorHarness.press(EmulatorHarness.FIRE); // opens it
        EmulatorHarness.waitUntil("the entry's page", () -> EmulatorHarness.screen() == Utils.mainScreen && EmulatorHarness.onEventThread(
                () -> ((BrowserPage) Utils.mainScreen.activePage).getCurrentPage().location.endsWith("chapter1.html")
                && NavigationTest.idle()));
        // The history screen is reopened because opening an entry left it for the browser.
        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(MainMenu.historyItem, Utils.mainScreen));
        EmulatorHarness.press(EmulatorHarness.DOWN); // 小说第1章, the first entry of 最常访问, deleted alone
        BookmarkTest.command("删除");
        BookmarkTest.command("确认");
        assertEquals("最常访问: 新闻 139社区; 三天内: 新闻;", folders());
        assertEquals("the folder's list, filled again, focuses its first entry", 0, (int) EmulatorHarness.onEventThread(
                () -> ((FolderNode) HistoryStore.menuController.itemAt(0)).list.selectedIndex));

        // Selecting index 1 directly moves the focus to the second folder without opening it.
        EmulatorHarness.onEventThread(() -> HistoryStore.menuController.setSelectedIndex(1));
        BookmarkTest.command("删除"); // the collapsed 三天内 folder as a whole (code 13)
        BookmarkTest.command("确认");
        assertEquals("最常访问: 139社区;", folders());
        assertEquals("139社区/-1", history());
        assertEquals(1, records());
        BookmarkTest.command("返回");

        // The same action turns incognito on here and off again below.
        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(MainMenu.incognitoItem, Utils.mainScreen));
        load("chapter2.html");
        assertEquals("incognito records nothing", "139社区/-1", history());
        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(MainMenu.incognitoItem, Utils.mainScreen));
        load("chapter3.html");
        load("missing.html"); // the proxy's error page stays out
        EmulatorHarness.waitUntil("the error card", () -> EmulatorHarness.onEventThread(
                () -> ((BrowserPage) Utils.mainScreen.activePage).getCurrentPage().title.startsWith("错误页面")));
        // Only chapter3 was added: neither the incognito page nor the error card appears.
        assertEquals("139社区/-1 小说第3章/1", history());

        // loadRecords rebuilds the list from the store, so the same string proves the entries
        // persist.
        EmulatorHarness.onEventThread(() -> HistoryStore.getInstance().loadRecords());
        assertEquals("read back from store h", "139社区/-1 小说第3章/1", history());

        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(MainMenu.historyItem, Utils.mainScreen));
        BookmarkTest.command("清空历史");
        BookmarkTest.command("确认");
        // Clearing empties both the list and the store.
        assertEquals("", history());
        assertEquals(0, records());
    }
}
