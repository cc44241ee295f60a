import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings kept across a restart, restoring the defaults, the display modes, the clear-records dialog and the traffic total. */
public class SettingsTest {
    @BeforeClass
    public static void start() {
        EmulatorHarness.startMainFrame();
    }

    private static void menu(Command2 item) {
        EmulatorHarness.onEventThread(() -> Utils.mainScreen.onAction(item, Utils.mainScreen));
    }

    private static String message() {
        return EmulatorHarness.onEventThread(() -> ((TextBlock) Toast.display).getText());
    }

    @Test
    public void changedSettingIsSavedOnLeavingAndReadBackAfterARestart() {
        menu(MainMenu.systemSettingsItem);
        // 字体大小 opens its choices; a tick further down, then 确认
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertTrue(EmulatorHarness.screen() instanceof ChoiceDialog);
        for (int i = 0; i < 3; i++) {
            EmulatorHarness.press(EmulatorHarness.DOWN);
        }
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
        assertEquals("nothing is saved before leaving", 0, SettingsScreen.fontSize);

        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 返回 with a change asks to save (code 8)
        assertTrue(EmulatorHarness.screen() instanceof BaseForm);
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT); // 确认
        assertSame(Utils.mainScreen, EmulatorHarness.screen());
        int saved = SettingsScreen.fontSize;
        assertTrue(saved > 0);

        // a restart: the statics start from their defaults and read store "r" again
        SettingsScreen.fontSize = 0;
        EmulatorHarness.onEventThread(SettingsScreen::loadSettings);
        assertEquals(saved, SettingsScreen.fontSize);
    }

    @Test
    public void clearRecordsClearsOnlyWhatIsTicked() {
        EmulatorHarness.onEventThread(() -> {
            PrefixStore.getInstance().addPrefix("typed.example");
            PrefixStore.getInstance().addExtraPrefix("some words");
        });
        menu(MainMenu.clearHistoryItem);
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT); // 清除 with nothing ticked
        assertEquals("未选择清除内容", message());
        assertTrue(PrefixStore.getInstance().getExtraPrefixes().contains("some words"));

        menu(MainMenu.clearHistoryItem);
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE); // 搜索记录
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
        assertEquals("清除成功！", message());
        assertSame(Utils.mainScreen, EmulatorHarness.screen());
        assertEquals(0, PrefixStore.getInstance().getExtraPrefixes().size());
        assertTrue(PrefixStore.getInstance().getPrefixes().contains("typed.example"));
    }

    @Test
    public void trafficTotalIsSavedAtExitAndReadAtTheNextStart() {
        int before = TrafficMenu.bytesThisSession;
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, EmulatorHarness.proxy().siteUrl()));
        EmulatorHarness.waitUntil("the page's bytes counted", () -> TrafficMenu.bytesThisSession > before);
        long[] totals = EmulatorHarness.onEventThread(() -> {
            long saved = TrafficMenu.getTotalTraffic();
            Utils.saveTraffic(saved); // what GameMidlet.destroyApp does
            // the next start: the saved total read back (step 23) under what this run counts
            TrafficMenu.setBaseTraffic(0);
            Utils.loadResources();
            return new long[] {saved, TrafficMenu.getTotalTraffic() - TrafficMenu.bytesThisSession};
        });
        assertTrue(totals[0] > before);
        assertEquals(totals[0], totals[1]);
    }

    @Test
    public void restoredDefaultsAreWhatTheFieldsShow() {
        menu(MainMenu.systemSettingsItem);
        EmulatorHarness.press(EmulatorHarness.DOWN); // 字体大小: 大
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
        ToolkitTest.down(7); // 表单用户密码: 自动保存
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
        SettingsScreen settings = (SettingsScreen) EmulatorHarness.screen();
        EmulatorHarness.onEventThread(settings::resetDefaults); // 恢复默认设置, 确认
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 返回 leaves without asking to save
        assertSame(Utils.mainScreen, EmulatorHarness.screen());
        assertEquals(0, SettingsScreen.fontSize);
    }

    @Test
    public void displayModesOfAPage() {
        PageToolsTest.open("chapter2.html");
        BrowserPage page = (BrowserPage) Utils.browser.activePage;
        // full screen hides the soft-key bar, the left soft key still opens the menu, and off brings the bar back
        PageToolsTest.menu(MainMenu.fullscreenOpenItem);
        assertFalse(EmulatorHarness.onEventThread(() -> page.softKeys.isVisible()));
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
        assertTrue(EmulatorHarness.onEventThread(() -> page.softKeys.isActive));
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
        PageToolsTest.menu(MainMenu.fullscreenCloseItem);
        assertTrue(EmulatorHarness.onEventThread(() -> page.softKeys.isVisible()));

        // night mode: the page is painted dark
        Utils.currentMode = 1;
        PageToolsTest.open("chapter3.html");
        assertEquals(0, EmulatorHarness.paint().getRGB(2, Display2.getDefaultHeight() / 2) & 0x808080);
        Utils.currentMode = 0;

        // the thumbnail mode asks for the page's own width, shown zoomed out (缩小 / 放大)
        Utils.thumbnailMode = true;
        PageToolsTest.open("chapter1.html");
        Utils.thumbnailMode = false;
        assertTrue(PageToolsTest.page().pageWidth > Display2.getScreenWidth());
        assertEquals(1, ((ReaderView) PageToolsTest.page().view).getMode());
    }
}
