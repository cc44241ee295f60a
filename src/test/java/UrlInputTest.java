import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Typing an address: the URL row (UrlInputField of the 网址 page) takes multi-tap letters in place, switches its input modes
 * with #, deletes with the clear key, and runs its commands 删除, 符号, 粘贴 (offered only with text on the clipboard)
 * and 清空.
 */
public class UrlInputTest {
    @BeforeClass
    public static void start() {
        EmulatorHarness.startMainFrame();
    }

    private static UrlInputField open() {
        EmulatorHarness.onEventThread(() -> Utils.browser.onAction(MainMenu.urlItem, Utils.browser));
        EmulatorHarness.waitUntil("the 网址 page", () -> EmulatorHarness.screen() instanceof UrlInputPage);
        return ((UrlInputPage) EmulatorHarness.screen()).inputForm;
    }

    /** Opens the page's soft-key menu (the left soft key) and gives the place of the entry with this label, or -1. */
    private static int entry(String label) {
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
        return EmulatorHarness.onEventThread(() -> {
            ItemList menu = ((Display2) GameScreen.getCurrent()).softKeys.getMenuList();
            for (int i = 0; i < menu.size(); i++) {
                if (((SubMenuItem) menu.itemAt(i)).entry.getLabel().equals(label)) {
                    return i;
                }
            }
            return -1;
        });
    }

    /** Runs the field's command from the page's soft-key menu, by the digit of its entry. */
    private static void fire(String label) {
        int i = entry(label);
        assertTrue(label, i >= 0);
        EmulatorHarness.press('1' + i);
    }

    @Test
    public void typesSwitchesModesAndRunsItsCommands() {
        UrlInputField field = open();
        assertEquals("nothing to paste", -1, entry("粘贴"));
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // closes the menu
        EmulatorHarness.pressKeys("4422");
        assertEquals("hb", field.getText2());
        EmulatorHarness.press('#'); // abc -> ABC
        EmulatorHarness.pressKeys("3");
        EmulatorHarness.press('#'); // -> 123
        EmulatorHarness.pressKeys("7");
        assertEquals("hbD7", field.getText2());
        assertEquals(2, field.getInputMode());
        EmulatorHarness.pressKeys("##"); // -> the system editor -> abc
        assertEquals(0, field.getInputMode());
        EmulatorHarness.press(-8); // the clear key deletes and leaves the mode
        assertEquals("hbD", field.getText2());
        assertEquals(0, field.getInputMode());
        fire("删除");
        assertEquals("hb", field.getText2());

        fire("符号");
        EmulatorHarness.waitUntil("the symbol list", () -> EmulatorHarness.onEventThread(() -> GameScreen.getCurrent() instanceof Dialog));
        Dialog symbols = EmulatorHarness.onEventThread(() -> (Dialog) GameScreen.getCurrent());
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitUntil("the 网址 page again", () -> EmulatorHarness.onEventThread(() -> GameScreen.getCurrent() instanceof UrlInputPage));
        String symbol = EmulatorHarness.onEventThread(() -> symbols.getItemText(symbols.getSelectedIndex()));
        assertEquals("hb" + symbol, field.getText2());

        EmulatorHarness.onEventThread(() -> ClipboardScreen.getInstance().addClip("wap.x.cn"));
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // 取消
        UrlInputField again = open();
        fire("粘贴");
        assertEquals("wap.x.cn", again.getText2());
        fire("清空");
        assertEquals("", again.getText2());
    }

    /** Typing filters the earlier addresses offered under the field, Down walks them and select takes one (the soft keys work again); 5 types, a pause commits. */
    @Test
    public void walksItsSuggestionsAndTypesEveryKey() {
        UrlInputField field = open();
        EmulatorHarness.pressKeys("92"); // wa: of www. and wap. only wap. is offered
        assertEquals(1, (int) EmulatorHarness.onEventThread(() -> field.getItemList().size()));
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertEquals("wap.", field.getText2());
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
        assertTrue("the soft keys work again", EmulatorHarness.onEventThread(() -> ((Display2) GameScreen.getCurrent()).softKeys.isActive));
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT); // closes the menu
        EmulatorHarness.pressKeys("53");
        EmulatorHarness.sleep(1500);
        EmulatorHarness.pressKeys("33");
        EmulatorHarness.press('#');
        EmulatorHarness.press('#'); // -> 123
        EmulatorHarness.pressKeys("*0");
        assertEquals("wap.jde.0", field.getText2());
    }
}
