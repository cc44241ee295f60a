/**
 * One tab of a tab row: its label, and the painters drawn behind it when it is the selected tab
 * (activeSkin) or not (skin). activate makes it the shown tab of the page that owns the row.
 */
public class TabItem extends TextBlock {
	/**
	 * Set once the tab was activated, so work done on the first activation is not repeated.
	 */
	public boolean activated;

	/**
	 * Whether this is the selected tab of its row.
	 */
	public boolean selected;

	public Drawable skin;
	public Drawable activeSkin;

	public TabItem(String label, Attributes style) {
		super(null, label, style);
	}

	/**
	 * Shows the tab: in a TabBar of a BasePage the page switches to it; elsewhere the tab's own
	 * command fires.
	 */
	public boolean activate() {
		this.activated = true;
		if (this.parent instanceof TabBar) {
			TabBar bar = (TabBar) this.parent;
			int index = bar.items.indexOf(this);
			if (index < 0) {
				return false;
			}
			Display2 page = bar.getScreen();
			if (page instanceof BasePage) {
				// the tab already shown stays as it is (the page re-activates it on a region change)
				if (((BasePage) page).currentTabIndex != index || ((BasePage) page).currentList == null)
					((BasePage) page).switchTab(index);
			} else {
				bar.setIndex(index);
			}
			return true;
		}
		return super.activate();
	}

	/**
	 * Leaves the tab: it is drawn as not selected until activated again.
	 */
	public void close() {
		this.activated = false;
		this.selected = false;
		redraw();
	}

	/**
	 * Frees the painters and hides the tab.
	 */
	public void release() {
		close();
		if (this.skin != null) {
			this.skin.dispose();
		}
		if (this.activeSkin != null) {
			this.activeSkin.dispose();
		}
		hide();
	}

	public void paint(int x, int y, int left, int right, Graphics2 g) {
		Drawable back = this.selected ? this.activeSkin : this.skin;
		if (back != null && !this.hidden) {
			back.draw(x, y, this.width, this.height, g);
		}
		super.paint(x, y, left, right, g);
	}
}
