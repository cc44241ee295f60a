import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The site directory: the start page's site directory comes from the channel pack the stand-in proxy sends with a page (resource
 * record 13 with channel_ver, built from stubs/site/channel), which the program keeps in record 12 of its store and
 * reads back through zrms: and ArchiveReader into documents HtmlTagHandler renders.
 */
public class SiteDirectoryTest {

    private static NavigationPage startPage() {
        EmulatorHarness.waitUntil("the start page", () -> EmulatorHarness.screen() == Utils.mainScreen
                && Utils.mainScreen.activePage instanceof NavigationPage && Utils.isLoadingDone());
        return (NavigationPage) Utils.mainScreen.activePage;
    }

    /** The link texts of a site directory list, and where the links go (relative to the site). */
    private static String links(ItemList list, String site) {
        return EmulatorHarness.onEventThread(() -> {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < list.size(); i++) {
                Object href = list.getItem(i).getProperty("href");
                if (href != null) {
                    b.append(((TextBlock) list.getItem(i)).getText()).append('=')
                            .append(((String) href).replace(site, "")).append(' ');
                }
            }
            return b.toString().trim();
        });
    }

    private static void waitForPage(String url) {
        EmulatorHarness.waitUntil(url, () -> EmulatorHarness.onEventThread(() -> Utils.mainScreen.activePage instanceof BrowserPage
                && url.equals(((BrowserPage) Utils.mainScreen.activePage).getCurrentPage().location)));
    }

    @Test
    public void opensTheSiteDirectoryTabAndASiteEntryFromTheChannelPack() {
        EmulatorHarness.start();
        NavigationPage page = startPage();
        assertNull(Utils.findDocument("网址大全")); // no pack before the first page
        String site = EmulatorHarness.proxy().siteUrl().replace("index.html", "");

        // the first page's answer brings the pack; the next request names its version, so it comes once
        EmulatorHarness.onEventThread(() -> Utils.browser.openPage(0, site + "news.html"));
        waitForPage(site + "news.html");
        EmulatorHarness.waitUntil("the channel pack", () -> "2".equals(PageLoader2.channelVersion));
        assertNull(Utils.findDocument("没有这一项"));
        EmulatorHarness.onEventThread(() -> Utils.browser.goBack());
        assertEquals(page, startPage());

        // the 网址大全 tab is read again when it is entered: its first link has the focus, DOWN and FIRE open the next
        EmulatorHarness.press(EmulatorHarness.RIGHT);
        EmulatorHarness.press(EmulatorHarness.RIGHT);
        assertEquals(2, page.currentTabIndex);
        ItemList directory = page.getActiveItem();
        assertTrue(directory instanceof ScreenController);
        assertEquals("本地新闻=news.html 小说第一章=chapter1.html 小说第二章=chapter2.html 表单=form.html WML卡片=deck.wml",
                links(directory, site));
        assertEquals("本地新闻", EmulatorHarness.onEventThread(() -> ((TextBlock) directory.selectedItem).getText()));
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        waitForPage(site + "chapter1.html");

        // the site entry 互联网站 opens its list of sites over the start page; 返回 leads back, FIRE opens a site
        EmulatorHarness.onEventThread(() -> Utils.browser.goBack());
        for (int i = 0; i < 2; i++) {
            assertEquals(page, startPage());
            EmulatorHarness.onEventThread(() -> page.siteMenu.getItem(1).activate());
            EmulatorHarness.waitUntil("the 互联网站 list", () -> EmulatorHarness.screen() instanceof MainMenu
                    && EmulatorHarness.screen() != Utils.mainScreen);
            MainMenu menu = (MainMenu) EmulatorHarness.screen();
            ItemList sites = EmulatorHarness.onEventThread(() -> (ItemList) menu.mainList.getItem(0));
            assertEquals("本地测试站=index.html 本地新闻=news.html 表单=form.html", links(sites, site));
            EmulatorHarness.press(i == 0 ? EmulatorHarness.SOFT_RIGHT : EmulatorHarness.FIRE);
        }
        waitForPage(site + "index.html");
        assertTrue(EmulatorHarness.errors().toString(), EmulatorHarness.errors().isEmpty());
    }
}
