/**
 * The receiver of the start page's "gomax" and "gomax-w" events (NavigationPage.onAction, with
 * the chosen row 输入网址 or 搜索 as value): the top list of the page gives its room to the input
 * of that row (urlInput at index 0, searchInput at index 1), which takes the focus and the keys.
 * NavigationPage.resetSearchView puts both rows back. The screens' other events (show, hide,
 * switchtab, lighton, lightoff) change nothing here.
 */
public final class InputRowSink implements PropertySink {
    private final NavigationPage page;

    public InputRowSink(NavigationPage page) {
        this.page = page;
    }

    public void setProperty(String name, Object value) {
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
