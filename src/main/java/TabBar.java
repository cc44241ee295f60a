/**
 * A row of tabs (TabItems) of equal width. selected is the tab shown; setIndex moves the
 * focus mark (-1 for none) and, with a tab index, selects that tab too. Left and right keys and a
 * tap on a tab activate it.
 */
public class TabBar extends Component {
	/**
	 * The tabs, TabItems in row order.
	 */
	public ItemList2 items = new ItemList2();

	/**
	 * Index of the selected tab.
	 */
	public int selected;

	/**
	 * Index of the tab that carries the focus mark, -1 for none.
	 */
	public int focusIndex = -1;

	/**
	 * Whether moving past the last tab goes round to the first (and back).
	 */
	public boolean isWrapping;

	private static final int MARK_COLOR = 0x3b78d8;

	public TabBar(String[] labels, Attributes style) {
		super(style);
		if (labels != null) {
			for (int i = 0; i < labels.length; i++) {
				addTab(new TabItem(labels[i], style));
			}
		}
	}

	/**
	 * Appends a tab at the end of the row.
	 */
	public void addTab(TabItem tab) {
		tab.parent = this;
		tab.owner = this.owner;
		this.items.add(tab);
		tab.selected = this.items.size - 1 == this.selected;
		invalidate(false);
	}

	public int size() {
		return this.items.size;
	}

	public TabItem getTab(int index) {
		if (index < 0 || index >= this.items.size) {
			return null;
		}
		return (TabItem) this.items.get(index);
	}

	/**
	 * Puts the focus mark on the tab at index and selects it; -1 only removes the mark.
	 */
	public void setIndex(int index) {
		if (index >= this.items.size) {
			index = this.items.size - 1;
		}
		this.focusIndex = index;
		if (index >= 0) {
			select(index);
		}
		redraw();
	}

	/**
	 * Selects the tab at index without moving the focus mark.
	 */
	public void select(int index) {
		if (index < 0 || index >= this.items.size) {
			return;
		}
		this.selected = index;
		for (int i = 0; i < this.items.size; i++) {
			((TabItem) this.items.get(i)).selected = i == index;
		}
		redraw();
	}

	/**
	 * Forgets the activation of every tab, so each is activated afresh when shown again.
	 */
	public void clearTabItems() {
		for (int i = 0; i < this.items.size; i++) {
			((TabItem) this.items.get(i)).activated = false;
		}
	}

	/**
	 * Releases every tab.
	 */
	public void release() {
		for (int i = 0; i < this.items.size; i++) {
			((TabItem) this.items.get(i)).release();
		}
		this.focusIndex = -1;
	}

	/**
	 * The row takes no keys or taps while it, or the page it belongs to, is locked.
	 */
	private boolean isLocked() {
		Display2 page = getScreen();
		return this.locked || (page instanceof BasePage && ((BasePage) page).locked);
	}

	public Component[] getChildren() {
		Component[] children = new Component[this.items.size];
		for (int i = 0; i < children.length; i++) {
			children[i] = (Component) this.items.get(i);
		}
		return children;
	}

	/**
	 * The tabs share the width equally; the row is as high as its highest tab.
	 */
	protected void layout(int minW, int maxW, int maxH) {
		int n = this.items.size;
		int h = 0;
		if (n > 0) {
			int w = maxW / n;
			for (int i = 0; i < n; i++) {
				TabItem tab = (TabItem) this.items.get(i);
				tab.measure(w, w, maxH);
				// each tab fills its share, so its label centres in it
				tab.width = w;
				tab.x = i * w;
				tab.y = 0;
				if (tab.height > h) {
					h = tab.height;
				}
			}
		}
		this.contentWidth = maxW;
		this.contentHeight = h;
	}

	protected void paintContent(int x, int y, int left, int right, Graphics2 g) {
		for (int i = 0; i < this.items.size; i++) {
			TabItem tab = (TabItem) this.items.get(i);
			if (i == this.selected && tab.activeSkin == null) {
				// Without a skin the selected tab gets a bar under its label, and the focused one
				// a frame around it.
				g.setColor(MARK_COLOR);
				g.fillRect(x + tab.x, y + tab.y + tab.height - 2, tab.width, 2);
				if (i == this.focusIndex) {
					g.drawRect(x + tab.x, y + tab.y, tab.width - 1, tab.height - 1);
				}
			}
			tab.paint(x + tab.x, y + tab.y, x + tab.x, x + tab.x + tab.width, g);
		}
	}

	/**
	 * Left and right move to the neighbouring tab and activate it.
	 */
	protected boolean handleKeyPress(int keyCode, int keyType) {
		int n = this.items.size;
		if (n == 0 || isLocked()) {
			return false;
		}
		int index = this.selected;
		if (keyType == 2) {
			index = index > 0 ? index - 1 : this.isWrapping ? n - 1 : 0;
		} else if (keyType == 5) {
			index = index < n - 1 ? index + 1 : this.isWrapping ? 0 : n - 1;
		} else {
			return false;
		}
		if (index == this.selected) {
			return false;
		}
		((TabItem) this.items.get(index)).activate();
		return true;
	}

	/**
	 * A tap on a tab activates it.
	 */
	public boolean onPointerPressed(int px, int py) {
		if (isLocked()) {
			return false;
		}
		for (int i = 0; i < this.items.size; i++) {
			TabItem tab = (TabItem) this.items.get(i);
			if (px >= tab.x && px < tab.x + tab.width && py >= tab.y && py < tab.y + tab.height) {
				if (i != this.selected || !tab.activated) {
					tab.activate();
				}
				return true;
			}
		}
		return false;
	}
}
