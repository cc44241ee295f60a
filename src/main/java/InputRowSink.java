/**
 * The receiver of the start page's "gomax" and "gomax-w" events (NavigationPage.onAction, with
 * the chosen row 输入网址 or 搜索 as value): the top list of the page gives its room to the input
 * of that row (urlInput at index 0, searchInput at index 1), which takes the focus and the keys.
 * NavigationPage.resetSearchView puts both rows back. A screen shown again ("show") while a row
 * is open, as after the system editor of the row, brings the row's commands up to date while a
 * changed text is still pending (it offers 转到 or 搜索; the editor's own refresh may have taken the
 * change first, and is not undone); the other events (hide, switchtab, lighton, lightoff) change nothing.
 */
public final class InputRowSink implements PropertySink {
    private final NavigationPage page;

    public InputRowSink(NavigationPage page) {
        this.page = page;
    }

    public void setProperty(String name, Object value) {
        if ("show".equals(name) && value == this.page && Utils.menuMode && TextInputItem.textChanged) {
            this.page.updateMenuButtons();
            return;
        }
        if (!"gomax".equals(name) && !"gomax-w".equals(name)) {
            return;
        }
        ItemList menu = this.page.mainMenu;
        UrlInputField input = menu.indexOf((Component) value) == 0 ? this.page.urlInput : this.page.searchInput;
        menu.clearItems();
        menu.addItem(input);
        menu.setSelectedIndex(0);
        this.page.setEditing(true);
        // the row is open: the page takes keys again
        Utils.busy = false;
    }
}
