/**
 * The '#' shortcut help form. It lists the '#' combinations and waits for the second key: a
 * digit, '*' or '#' pressed here completes the combination. The key arms the pending '#' of the
 * ShortcutHandler with that key and goes back to the screen the form was opened over, where the
 * release of the key runs the shortcut (MainMenu.handleKeyDown -> ShortcutHandler.processKey).
 */
public final class KeyHandler extends BaseForm {
    private final ShortcutHandler owner;
    private final Navigator back;

    public KeyHandler(ShortcutHandler owner, Attributes style, Navigator back) {
        super(null, style, (byte) 0);
        this.owner = owner;
        this.back = back;
    }

    public int onKeyPressed(int keyCode) {
        if (ShortcutHandler.checkDigitKey(keyCode)) {
            if (!ShortcutHandler.isHashPending()) {
                ShortcutHandler.enableHashPending();
            }
            ShortcutHandler.enableDigitEntry();
            ShortcutHandler.setLastDigit(keyCode);
            if (this.back != null) {
                FormNavigator.setCurrent(this.back);
            }
            Display2.pendingRepaint |= 0x40;
            return 8;
        }
        return super.onKeyPressed(keyCode);
    }
}
