import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Bookmarks: add, make a folder, move, reorder, overwrite and delete through the bookmark list; kept in store "b". */
public class BookmarkTest {
    @BeforeClass
    public static void start() {
        EmulatorHarness.startMainFrame();
    }

    /** Fires the soft-key command (or the command of a sub menu) with this label of the screen shown. */
    static void command(String label) {
        EmulatorHarness.onEventThread(() -> {
            Display2 screen = (Display2) FormNavigator.getCurrent();
            for (Command2 c : screen.softKeys.getCommands()) {
                SubMenuItem menu = screen.softKeys.getItemFor(c);
                for (int i = -1; i < (menu == null || menu.children == null ? 0 : menu.children.size()); i++) {
                    Command2 k = i < 0 ? c : ((SubMenuItem) menu.children.itemAt(i)).entry;
                    if (label.equals(k.label)) {
                        screen.getListener().onAction(k, screen);
                        return;
                    }
                }
            }
            throw new AssertionError("no command " + label + " on " + screen);
        });
    }

    /** The bookmark tree as "name" / "[folder: child, ...]" items. */
    static String tree() {
        return EmulatorHarness.onEventThread(() -> {
            StringBuilder s = new StringBuilder();
            TreeNode root = BookmarkManager.rootBookmark;
            for (int i = 0; i < root.childCount(); i++) {
                TreeNode n = root.getChild(i);
                s.append(n.isDir ? n.name : "[" + n.name + ":");
                for (int j = 0; !n.isDir && j < n.childCount(); j++) {
                    s.append(" ").append(n.getChild(j).name);
                }
                s.append(n.isDir ? " " : "] ");
            }
            return s.toString().trim();
        });
    }

    static void select(int row) {
        EmulatorHarness.onEventThread(() -> BookmarkManager.bookmarkTree.setSelectedIndex(row));
    }

    /** Whether the focused row of the bookmark tree is inside the list's view (the list around the tree scrolls). */
    static boolean focusShown() {
        return EmulatorHarness.onEventThread(() -> {
            ItemList tree = BookmarkManager.bookmarkTree, view = (ItemList) tree.parent;
            return tree.y + tree.selectedItem.y + tree.selectedItem.height + view.getScroll() <= view.viewportHeight;
        });
    }

    /** The form shown; on the event thread. */
    static BookmarkOperateForm form() {
        return (BookmarkOperateForm) FormNavigator.getCurrent();
    }

    @Test
    public void bookmarksAreAddedMovedAndDeletedAndKeptInTheStore() throws Exception {
        String defaults = "新浪 淘宝 搜狐 网易 百度贴吧 人人 IT168 凤凰 腾讯 开心";
        assertEquals("an empty store gives the ten default bookmarks", defaults, tree());

        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(MainMenu.bookmarkListItem, Utils.mainScreen));
        command("编辑"); // the list opens on its first bookmark
        assertEquals("新浪", EmulatorHarness.onEventThread(() -> form().titleField.getText()));
        command("取消");
        command("上传"); // no client id before the first page: the sync is refused
        command("确认");
        EmulatorHarness.waitUntil("the refusal", () -> EmulatorHarness.onEventThread(() -> FormNavigator.getCurrent()
                instanceof BaseForm && !(FormNavigator.getCurrent() instanceof RepaintThread)));
        assertEquals("未登录用户不能进行上传操作", EmulatorHarness.onEventThread(() ->
                ((ImageField) ((BaseForm) FormNavigator.getCurrent()).getContent().itemAt(1)).getText()));
        command("确认");
        command("返回");

        String url = EmulatorHarness.proxy().siteUrl().replace("index.html", "news.html");
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, url));
        EmulatorHarness.waitUntil("the page", () -> EmulatorHarness.onEventThread(
                () -> url.equals(((BrowserPage) Utils.mainScreen.activePage).getCurrentPage().location)));
        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(MainMenu.addBookmarkItem, Utils.mainScreen.activePage));
        assertEquals(url, EmulatorHarness.onEventThread(() -> form().urlField.getText()));
        EmulatorHarness.onEventThread(() -> form().titleField.setText("新闻"));
        command("保存");
        assertSame(Utils.mainScreen, EmulatorHarness.screen());
        assertEquals(defaults + " 新闻", tree());

        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(MainMenu.bookmarkListItem, Utils.mainScreen));
        select(10);
        command("在新窗口打开");
        assertEquals(2, (int) EmulatorHarness.onEventThread(() -> Utils.mainScreen.pageList.size));
        EmulatorHarness.waitUntil("the bookmark in the new window", () -> EmulatorHarness.onEventThread(
                () -> url.equals(((BrowserPage) Utils.mainScreen.getPageAt(1)).getCurrentPage().location)));

        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(MainMenu.bookmarkListItem, Utils.mainScreen));
        BookmarkMenu list = (BookmarkMenu) EmulatorHarness.screen();
        command("新建目录");
        EmulatorHarness.onEventThread(() -> form().nameField.setText("本地"));
        command("保存");
        assertSame(list, EmulatorHarness.screen());
        ToolkitTest.paintAll(); // the new folder, focused at the list's end, is scrolled into view
        EmulatorHarness.waitUntil("the new folder shown", BookmarkTest::focusShown);

        select(0); // 编辑: the folder chosen in the 目录 list, drawn above the field on a panel that hides the address, is the one read
        command("编辑");
        ToolkitTest.down(3);
        BufferedImage closed = ToolkitTest.paintAll();
        EmulatorHarness.press(EmulatorHarness.FIRE);
        int top = EmulatorHarness.onEventThread(() -> form().pathItem.textHeightLimit() - form().pathItem.height);
        int[] addr = EmulatorHarness.onEventThread(() -> new int[] {form().pathItem.width, form().urlField.textHeightLimit()});
        BufferedImage open = ToolkitTest.paintAll();
        assertTrue(ToolkitTest.differ(open, closed, 0, top) && !ToolkitTest.differ(open.getSubimage(addr[0], 0, open.getWidth() - addr[0], top), null, addr[1] - 10, addr[1]));
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertEquals("本地", EmulatorHarness.onEventThread(() -> form().pathItem.getCurrentText()));
        command("取消");

        select(10); // 新闻 into 本地: the field is the form's first row, so its list is drawn under it, not over the title
        command("移至目录");
        EmulatorHarness.press(EmulatorHarness.DOWN);
        closed = ToolkitTest.paintAll();
        EmulatorHarness.press(EmulatorHarness.FIRE);
        int fieldTop = EmulatorHarness.onEventThread(() -> form().pathItem.y);
        open = ToolkitTest.paintAll();
        assertTrue(!ToolkitTest.differ(open, closed, 0, fieldTop) && ToolkitTest.differ(open, closed, fieldTop, open.getHeight()));
        assertTrue(EmulatorHarness.onEventThread(() -> form().pathItem.getItemList().viewportHeight > 2 * form().pathItem.getItemList().itemAt(0).height)); // room for rows under it
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertEquals("本地", EmulatorHarness.onEventThread(() -> form().pathItem.getCurrentText()));
        command("保存");
        assertEquals(defaults + " [本地: 新闻]", tree());

        select(0); // 新浪 one row down with one Down: the blank row before it, which marks where it goes, passes it
        command("移动");
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT); // 选项 opens the menu of its commands
        assertTrue(EmulatorHarness.onEventThread(() -> ((Display2) FormNavigator.getCurrent()).isSoftKeyActive()));
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
        EmulatorHarness.press(EmulatorHarness.DOWN);
        command("确认");
        assertTrue(tree().startsWith("淘宝 新浪 搜狐 网易"));
        select(1); // 确认 chosen in 选项 with Down: the keys for the open menu leave the blank where it is
        command("移动");
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertTrue(tree().startsWith("淘宝 新浪 搜狐 网易"));

        command("新建书签"); // an empty title is refused, a taken name asks to overwrite (code 16)
        EmulatorHarness.onEventThread(() -> form().urlField.setText("wap.sohu.com/new"));
        command("保存");
        command("确认");
        assertTrue(EmulatorHarness.screen() instanceof BookmarkOperateForm);
        EmulatorHarness.onEventThread(() -> form().titleField.setText("搜狐"));
        command("保存");
        command("确认");
        assertSame(list, EmulatorHarness.screen());
        assertEquals("淘宝 新浪 网易 百度贴吧 人人 IT168 凤凰 腾讯 开心 [本地: 新闻] 搜狐", tree());

        select(0); // delete 淘宝 (code 12)
        command("删除");
        command("确认");
        String kept = "新浪 网易 百度贴吧 人人 IT168 凤凰 腾讯 开心 [本地: 新闻] 搜狐";
        assertEquals(kept, tree());

        assertEquals(1, RecordStore.openRecordStore("b", false).getNumRecords());
        EmulatorHarness.onEventThread(() -> {
            BookmarkManager.rootBookmark = null;
            BookmarkManager.getInstance().loadBookmarks();
        });
        assertNotNull(BookmarkManager.rootBookmark);
        assertEquals("read back from store b", kept, tree());
        assertEquals("http://wap.sohu.com/new", BookmarkManager.rootBookmark.getChild(9).path);

        command("上传"); // sync: upload (code 10), delete one, download (code 11) brings it back
        command("确认");
        EmulatorHarness.waitUntil("the upload", () -> EmulatorHarness.screen() == list);
        select(0);
        command("删除");
        command("确认");
        assertEquals(kept.substring(3), tree());
        command("下载");
        command("确认");
        EmulatorHarness.waitUntil("the download", () -> EmulatorHarness.screen() == list);
        assertEquals(kept, tree());

        EmulatorHarness.press(EmulatorHarness.DOWN); // the first Down after the download moves the mark
        assertEquals(1, (int) EmulatorHarness.onEventThread(() -> BookmarkManager.bookmarkTree.selectedIndex));
        select(8); // the select key opens the folder, then its bookmark
        EmulatorHarness.press(EmulatorHarness.FIRE);
        command("在新窗口打开"); // on the open folder's header: nothing opens
        assertSame(list, EmulatorHarness.screen());
        EmulatorHarness.press(EmulatorHarness.DOWN); // the bookmark, under the last row shown, is scrolled into view
        EmulatorHarness.waitUntil("the bookmark shown", BookmarkTest::focusShown);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the bookmark in the folder", () -> EmulatorHarness.screen() == Utils.mainScreen);
    }
}
