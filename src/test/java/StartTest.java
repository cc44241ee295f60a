import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The start: GameMidlet runs its startup steps in MicroEmulator and the main frame shows the start page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the last test leaves the start page for a web page
public class StartTest {

    @BeforeClass
    public static void startMidlet() {
        EmulatorHarness.start();
        EmulatorHarness.waitUntil("the start page as the main frame's window", () -> EmulatorHarness.screen() == Utils.mainScreen
                && EmulatorHarness.onEventThread(() -> GameScreen.getCurrent() == Utils.mainScreen)
                && Utils.mainScreen.activePage instanceof NavigationPage && Utils.isLoadingDone());
    }

    /** The whole screen (full-screen canvas) painted from scratch, as after setCurrent. */
    private static BufferedImage paintAll() {
        return EmulatorHarness.onEventThread(() -> {
            Display2.pendingRepaint = -1;
            DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
            J2SEMutableImage image = new J2SEMutableImage(display.getFullWidth(), display.getFullHeight());
            MIDletBridge.getMIDletAccess(EmulatorHarness.start()).getDisplayAccess().paint(image.getGraphics());
            return (BufferedImage) image.getImage();
        });
    }

    private static int markPixels(BufferedImage image, int bottom) {
        int count = 0;
        for (int y = 0; y < bottom; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                count += (image.getRGB(x, y) & 0xFFFFFF) == 0x99CCFF ? 1 : 0;
            }
        }
        return count;
    }

    private static int inkRows(BufferedImage image, int top, int bottom) {
        int rows = 0;
        for (int y = Math.max(top, 0); y < Math.min(bottom, image.getHeight()); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }

    @Test
    public void showsTheStartPageWithItsRowsTabsAndSoftKeys() {
        assertTrue(EmulatorHarness.errors().toString(), EmulatorHarness.errors().isEmpty());
        NavigationPage page = (NavigationPage) Utils.mainScreen.activePage;
        assertSame(Utils.homePage, page);
        assertSame(Utils.mainScreen, GameScreen.getCurrent());

        // laid out: url/search rows on top, then the site entries, the tabs, the tab's list
        String[] tabs = EmulatorHarness.onEventThread(() -> {
            String[] labels = new String[page.tabBar.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = page.tabBar.getTab(i).getText();
            }
            return labels;
        });
        assertEquals("书签 历史 网址大全", String.join(" ", tabs));
        assertTrue(page.laidOut);
        assertSame(page.tabBar, page.bottomBar);
        assertEquals("输入网址", ((TextBlock) page.mainMenu.getItem(0)).getText());
        assertTrue(page.mainMenu.height > 0 && page.tabBar.y >= page.mainMenu.height);
        assertTrue(page.siteMenu.size() == 2 && page.tabBar.getTab(2).x > page.tabBar.getTab(1).x);
        assertTrue(page.mainList.y >= page.tabBar.y + page.tabBar.height);

        // painted: ink in the rows band, the tab row and the soft-key bar, not a white screen
        BufferedImage shot = paintAll();
        assertTrue("url/search rows", inkRows(shot, 0, page.mainMenu.height) > 10);
        assertTrue("tab labels", inkRows(shot, page.tabBar.y, page.tabBar.y + page.tabBar.height) > 5);
        assertTrue("list", inkRows(shot, page.mainList.y, page.mainList.y + 60) > 20);
        assertTrue("soft keys", inkRows(shot, shot.getHeight() - 20, shot.getHeight()) > 5);

        // the left soft key opens the menu, fire opens a submenu, the right soft key closes it all
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
        EmulatorHarness.waitUntil("the soft-key menu open", () -> page.softKeys.isActive);
        EmulatorHarness.press(EmulatorHarness.DOWN);
        assertEquals(1, page.softKeys.menuView.selectedIndex);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertTrue("the bookmarks submenu opens", ((SubMenuItem) page.softKeys.menuView.selectedItem).expanded);
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
        EmulatorHarness.waitUntil("the soft-key menu closed", () -> !page.softKeys.isActive);
        assertSame(Utils.mainScreen, EmulatorHarness.screen());

        // UP steps from the tab's list to the tabs, then up through 搜索, 输入网址, 互联网站 and 手机酷站;
        // DOWN goes back down through each; the same after 切换 (S) on the tabs; only the region
        // that has the keys shows a focus
        String[] walk = {"U-1", "U-2", "U-2", "U-3", "U-3", "D-3", "D-2", "D-2", "D-1", "S-1", "U-2", "U-2", "U-3",
                "D-2", "D-2", "D-1", "D0"};
        String[] focus = {"-1 -1 -1 0", "-1 1 -1 -1", "-1 0 -1 -1", "1 -1 -1 -1", "0 -1 -1 -1", "1 -1 -1 -1", "-1 0 -1 -1",
                "-1 1 -1 -1", "-1 -1 -1 0", "-1 -1 -1 1", "-1 1 -1 -1", "-1 0 -1 -1", "1 -1 -1 -1", "-1 0 -1 -1",
                "-1 1 -1 -1", "-1 -1 -1 1", "-1 -1 0 -1"};
        int[] keys = {EmulatorHarness.UP, EmulatorHarness.DOWN, EmulatorHarness.SOFT_RIGHT};
        for (int i = 0; i < walk.length; i++) {
            int state = Integer.parseInt(walk[i].substring(1));
            EmulatorHarness.press(keys["UDS".indexOf(walk[i].charAt(0))]);
            EmulatorHarness.waitUntil("region " + state, () -> page.pageState == state);
            assertEquals(walk[i], focus[i], EmulatorHarness.onEventThread(() -> page.siteMenu.selectedIndex + " "
                    + page.mainMenu.selectedIndex + " " + page.mainList.selectedIndex + " " + page.tabBar.focusIndex));
        }
        // the same walk up and down, painted after each key with no full repaint asked for (on the
        // event thread, so no other paint comes between): the rows above the tabs show no mark
        BufferedImage screen = EmulatorHarness.onEventThread(() -> {
            DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
            J2SEMutableImage image = new J2SEMutableImage(display.getFullWidth(), display.getFullHeight());
            Display2.pendingRepaint = -1;
            for (int i = 0; i <= walk.length; i++) {
                MIDletBridge.getMIDletAccess(EmulatorHarness.start()).getDisplayAccess().paint(image.getGraphics());
                if (i < walk.length) {
                    Utils.mainScreen.injectKey(keys["UDS".indexOf(walk[i].charAt(0))]);
                }
            }
            return (BufferedImage) image.getImage();
        });
        assertEquals(0, markPixels(screen, page.tabBar.y));
    }

    /**
     * The select key on 输入网址 opens the 网址 page, and in full screen the row's input in place; it takes keys, and
     * select goes to the address.
     */
    @Test
    public void theUrlRowOpensItsInputInPlaceAndGoes() {
        NavigationPage page = (NavigationPage) Utils.mainScreen.activePage;
        int rows = page.mainMenu.height; // both rows, as built
        EmulatorHarness.press(EmulatorHarness.UP);
        EmulatorHarness.press(EmulatorHarness.UP);
        EmulatorHarness.press(EmulatorHarness.UP);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the 网址 page", () -> EmulatorHarness.screen() instanceof UrlInputPage);
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 取消
        EmulatorHarness.onEventThread(() -> { Utils.fullScreen = true; });
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the input in the row", () -> page.mainMenu.getItem(0) == page.urlInput && page.urlInput.focused);
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 返回: both rows again
        EmulatorHarness.waitUntil("the rows", () -> page.mainMenu.size() == 2 && !Utils.menuMode);
        paintAll();
        assertEquals("both rows laid out again", rows, page.mainMenu.height);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the input in the row", () -> page.mainMenu.getItem(0) == page.urlInput && page.urlInput.focused);
        EmulatorHarness.press('2'); // a letter, not the shortcut's up
        assertEquals("a", EmulatorHarness.onEventThread(() -> page.urlInput.getText2()));
        EmulatorHarness.press('*'); // a symbol, not the star drawer
        assertEquals("a.", EmulatorHarness.onEventThread(() -> page.urlInput.getText2()));
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT); // 选项 opens the row's menu
        assertTrue("选项", page.softKeys.isActive);
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // closes it
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 删除
        EmulatorHarness.press(EmulatorHarness.FIRE); // 转到 with no address
        assertEquals("请输入网址", EmulatorHarness.onEventThread(() -> ((TextBlock) Toast.display).getText()));
        assertTrue("the row keeps its field", page.urlInput.focused);
        // the 搜索 row takes a multi-tap word: 删除 is offered, and an empty 搜索 is answered
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 返回
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the 搜索 row", () -> page.mainMenu.getItem(0) == page.searchInput && page.searchInput.focused);
        EmulatorHarness.pressKeys("#3"); // abc, d
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 删除
        EmulatorHarness.press(EmulatorHarness.FIRE); // 搜索
        assertEquals("请输入搜索信息", EmulatorHarness.onEventThread(() -> ((TextBlock) Toast.display).getText()));
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 返回
        EmulatorHarness.press(EmulatorHarness.UP);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the input in the row", () -> page.mainMenu.getItem(0) == page.urlInput && page.urlInput.focused);
        String site = EmulatorHarness.proxy().siteUrl();
        EmulatorHarness.onEventThread(() -> page.urlInput.setText2(site.substring("http://".length())));
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the site's page", () -> EmulatorHarness.onEventThread(() -> Utils.mainScreen.activePage instanceof BrowserPage
                && site.equals(((BrowserPage) Utils.mainScreen.activePage).getCurrentPage().location)));
        assertEquals("the rows, not the open row", 2, (int) EmulatorHarness.onEventThread(() -> page.mainMenu.size()));
    }

    @Test
    public void aKeptResourceVersionSkipsTheReset() {
        // the first run stored the resource version in record 15 of store "p" (and the program version)
        int id = Utils.openStore("p");
        try {
            assertEquals(Utils.getResourceVersion(), Utils.readString(id, 15));
        } finally {
            Utils.closeStore(id);
        }
        assertEquals(Utils.getCurrentVersion(), Utils.getStoredVersion());
        // so a start with these stores goes from the version check (6) and the record check (8)
        // straight to step 20, past the reset (7) and the "cannot load, exiting" steps (10-19)
        assertEquals(20, GameMidlet.instance.step(6));
        assertEquals(20, GameMidlet.instance.step(8));
        assertNotNull(Utils.mainScreen);
        assertFalse(Utils.mainScreen.pageList.size == 0);
    }
}
