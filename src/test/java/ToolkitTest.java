import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus, lists and forms of the program: screens as Display2 shows them: the main menu opened and fired by the soft keys,
 * a list laid out, painted, moved and scrolled by the keys, a check list keeping its ticks, and a form filled in
 * through the native editor and saved.
 */
public class ToolkitTest {
    @BeforeClass
    public static void start() {
        EmulatorHarness.start();
        EmulatorHarness.waitUntil("the main frame shown", () -> EmulatorHarness.screen() == Utils.mainScreen
                && EmulatorHarness.onEventThread(() -> GameScreen.getCurrent() == Utils.mainScreen));
    }

    /** Waits until the screen is the one the canvas shows, and returns it. */
    static Display2 shown(Class<?> type) {
        EmulatorHarness.waitUntil(type.getName(), () -> EmulatorHarness.onEventThread(
                () -> type.isInstance(FormNavigator.getCurrent()) && GameScreen.getCurrent() == FormNavigator.getCurrent()));
        return (Display2) EmulatorHarness.screen();
    }

    /** Index of the entry with this label in a menu list. */
    static int entry(ItemList menu, String label) {
        return EmulatorHarness.onEventThread(() -> {
            for (int i = 0; i < menu.size(); i++) {
                if (label.equals(((SubMenuItem) menu.getItem(i)).entry.label)) {
                    return i;
                }
            }
            throw new AssertionError("no entry " + label);
        });
    }

    static void down(int times) {
        for (int i = 0; i < times; i++) {
            EmulatorHarness.press(EmulatorHarness.DOWN);
        }
    }

    /** Whether the rows y0..y1 of the screen have any pixel that differs between the two pictures (or from white). */
    static boolean differ(BufferedImage a, BufferedImage b, int y0, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != (b == null ? 0xFFFFFFFF : b.getRGB(x, y))) {
                    return true;
                }
            }
        }
        return false;
    }

    static BufferedImage paintAll() {
        EmulatorHarness.onEventThread(() -> Display2.pendingRepaint = -1);
        return EmulatorHarness.paint();
    }

    @Test
    public void softKeyMenuOpensSettingsWhoseListIsLaidOutPaintedAndScrolledByKeys() {
        Display2 page = EmulatorHarness.onEventThread(() -> Utils.mainScreen.activePage);
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT); // 选项
        EmulatorHarness.waitUntil("the main menu open", () -> page.softKeys.isActive);
        ItemList menu = page.softKeys.menuView;
        int settings = entry(menu, "设置");
        down(settings);
        assertEquals(settings, (int) EmulatorHarness.onEventThread(() -> menu.selectedIndex));
        EmulatorHarness.press(EmulatorHarness.FIRE);
        SubMenuItem group = (SubMenuItem) menu.getItem(settings);
        assertTrue(group.expanded);
        down(entry(group.children, "系统设置"));
        EmulatorHarness.press(EmulatorHarness.FIRE);
        SettingsScreen screen = (SettingsScreen) shown(SettingsScreen.class);
        assertFalse(page.softKeys.isActive);

        // laid out: the rows one under the other over the list's width, more of them than the screen holds
        ItemList list = screen.mainList;
        EmulatorHarness.onEventThread(() -> {
            for (int i = 0, y = 0; i < list.size(); y += list.getItem(i++).height) {
                assertEquals(y, list.getItem(i).y);
                assertEquals(list.width, list.getItem(i).width);
                assertTrue(list.getItem(i).height > 0);
            }
            assertTrue(list.height > screen.clipHeight);
        });
        // painted: the first row's label and choice box
        BufferedImage shot = paintAll();
        assertTrue(differ(shot, null, list.y, list.y + list.getItem(0).height));

        // each DOWN focuses the next row and scrolls it into view; past the last row the focus wraps to the top
        for (int i = 0; i < list.size(); i++) {
            EmulatorHarness.press(EmulatorHarness.DOWN);
            int row = i;
            Component item = list.getItem(i);
            assertEquals(i, (int) EmulatorHarness.onEventThread(() -> list.selectedIndex));
            assertTrue(item.focused && (i == 0 || !list.getItem(i - 1).focused));
            EmulatorHarness.waitUntil("row " + row + " in view", () -> item.y + list.scrollY >= 0
                    && item.y + item.height + list.scrollY <= screen.clipHeight);
        }
        assertTrue(list.scrollY < 0);
        EmulatorHarness.press(EmulatorHarness.DOWN);
        assertEquals(0, (int) EmulatorHarness.onEventThread(() -> list.selectedIndex));
        EmulatorHarness.waitUntil("back at the top", () -> list.scrollY == 0);

        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 返回, nothing changed
        shown(Utils.class);
    }

    @Test
    public void submenuMovesUpToShowItsLastEntry() {
        Display2 page = EmulatorHarness.onEventThread(() -> Utils.mainScreen.activePage);
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT); // 选项
        ItemList menu = page.softKeys.menuView;
        int settings = entry(menu, "设置");
        down(settings);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        ItemList group = ((SubMenuItem) menu.getItem(settings)).children;
        down(group.size() - 1);
        paintAll();
        // the last entry's top on the screen: each list's place in its parent, moved by the parent's scroll
        Component last = group.getItem(group.size() - 1);
        int top = EmulatorHarness.onEventThread(() -> {
            int y = page.softKeys.y;
            for (Component c = last; c != page.softKeys; c = c.parent) {
                y += c.y + c.parent.scrollY;
            }
            return y;
        });
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 取消
        assertFalse(page.softKeys.isActive);
        assertTrue(top + " above " + page.softKeys.y, top >= 0 && top + last.height <= page.softKeys.y);
    }

    @Test
    public void checkListKeepsItsTicksWhileTheFocusMoves() {
        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(MainMenu.clearHistoryItem, Utils.mainScreen));
        Display2 screen = shown(MainMenu.class);
        CheckList list = (CheckList) screen.mainList.getItem(0);
        BufferedImage before = paintAll();
        EmulatorHarness.press(EmulatorHarness.DOWN); // the focus on 网址记录, shown highlighted
        Component first = list.getItem(0);
        assertTrue(first.focused);
        assertTrue(differ(before, paintAll(), screen.mainList.y + list.y + first.y,
                screen.mainList.y + list.y + first.y + first.height));

        EmulatorHarness.press(EmulatorHarness.FIRE); // tick 网址记录
        down(2);
        EmulatorHarness.press(EmulatorHarness.FIRE); // tick 历史记录
        EmulatorHarness.press(EmulatorHarness.UP);
        EmulatorHarness.press(EmulatorHarness.FIRE); // tick and untick 搜索记录
        EmulatorHarness.press(EmulatorHarness.FIRE);
        down(4);
        EmulatorHarness.press(EmulatorHarness.FIRE); // tick 图片缓存
        boolean[] ticks = EmulatorHarness.onEventThread(() -> {
            boolean[] t = new boolean[list.size()];
            for (int i = 0; i < t.length; i++) {
                t[i] = list.isChecked(i);
            }
            return t;
        });
        assertEquals("[true, false, true, false, false, true]", java.util.Arrays.toString(ticks));
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 返回 clears nothing
        shown(Utils.class);
    }

    @Test
    public void drawerEntryTypedIntoSiteScreenIsSaved() {
        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(MainMenu.manageStarItem, Utils.mainScreen));
        DrawerPage drawer = (DrawerPage) shown(DrawerPage.class);
        EmulatorHarness.waitUntil("the drawer's rows", () -> drawer.itemList.size() == 9);
        down(3); // from the first row, focused, to the first user slot (row 3), still empty
        assertEquals(3, (int) EmulatorHarness.onEventThread(() -> drawer.itemList.selectedIndex));
        EmulatorHarness.press(EmulatorHarness.FIRE); // an empty slot opens 添加抽屉
        SiteScreen form = (SiteScreen) shown(SiteScreen.class);

        type(form, 2, "小说");
        type(form, 4, "127.0.0.1/site/chapter1.html"); // in place of "http://"
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT); // the menu with the field's commands
        EmulatorHarness.press(EmulatorHarness.FIRE); // its first entry, 保存
        assertSame(drawer, shown(DrawerPage.class));
        assertEquals("小说", NavStore.titles[0]);
        assertEquals("http://127.0.0.1/site/chapter1.html", NavStore.urls[0]);
        assertEquals("小说", EmulatorHarness.onEventThread(() -> ((CommandItem) drawer.itemList.getItem(3)).getText()));
    }

    /** Moves the form's focus down to its next text field (row), opens the native editor and types the text. */
    static void type(SiteScreen form, int row, String text) {
        EmulatorHarness.press(EmulatorHarness.DOWN);
        assertEquals(row, (int) EmulatorHarness.onEventThread(() -> form.mainList.selectedIndex));
        EmulatorHarness.pressKeys("###"); // # steps the input mode: 0, 1, 2, 3 (the native editor's)
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the native editor", () -> EmulatorHarness.displayable() instanceof TextBox);
        ((TextBox) EmulatorHarness.displayable()).setString(text);
        EmulatorHarness.command("确认");
        EmulatorHarness.waitUntil("the form again", () -> EmulatorHarness.onEventThread(() -> GameScreen.getCurrent() == form)
                && EmulatorHarness.displayable() == GameScreen.getInstance());
    }
}
