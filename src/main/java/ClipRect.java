/**
 * Holds a clip rectangle (position and dimensions) that can be intersected
 * with other rectangles, plus a queue of pushed values.
 */
public final class ClipRect {
	/**
	 * mode starts at 0 and count at 2; none of the methods here read them.
	 */
	public int mode, count;

	/**
	 * left and width are stored as short, so values outside the short range are truncated when
	 * assigned.
	 */
	public short left, width;

	public int top, height;

	protected ItemList2 queue = new ItemList2();

	public ClipRect(int left, int top, int width, int height) {
		this.mode = 0;
		this.count = 2;
		this.left = (short) left;
		this.top = top;
		this.width = (short) width;
		this.height = height;
	}

	public final int getRight() {
		return left + width;
	}

	public final int getBottom() {
		return top + height;
	}

	public final void setBounds(int left, int top, int width, int height) {
		this.left = (short) left;
		this.top = top;
		this.width = (short) width;
		this.height = height;
	}

	/**
	 * The left and top edges are inclusive, while the right and bottom edges are exclusive.
	 */
	public final boolean contains(int x, int y) {
		if ((x < left + width) && (x >= left) && (y < top + height) && (y >= top)) {
			return true;
		}
		return false;
	}

	public final void intersect(int x, int y, int w, int h) {
		int x0 = (int) (((int) left > x) ? ((int) left) : x);
		int y0 = (int) ((top > y) ? top : y);
		int x1 = (int) (((int) left + (int) width < x + w) ? ((int) left + (int) width) : x + w);
		int y1 = (int) ((top + height < y + h) ? (top + height) : y + h);
		// With no overlap the clip collapses to an empty rectangle at 0,0. Example: clip 0,0,10,10
		// against 20,0,5,5 gives x0=20 > x1=10, so every value becomes zero. Edges that only touch
		// keep a zero-width rectangle.
		if ((x0 > x1) || (y0 > y1)) {
			x0 = y0 = x1 = y1 = 0;
		}
		left = (short) (x0);
		top = y0;
		width = (short) (x1 - x0);
		height = y1 - y0;
	}

	/**
	 * The mode is boxed as an Integer and appended to queue, which indices returns as the same
	 * list.
	 */
	public final void push(int mode) {
		queue.add(new Integer(mode));
	}

	public final ItemList2 indices() {
		return (queue);
	}

	// The names ReaderView uses for getRight and getBottom.
	public final int right() {
		return getRight();
	}

	public final int bottom() {
		return getBottom();
	}
}
