/**
 * A container view that slides its items into place: reset sets offset to the full height, and
 * each tick shrinks it toward 0 while marking the owner's area dirty, with painting shifted by
 * offset. Each tick moves by at least a fixed step, and also far enough that the slide ends within
 * durationMs. When offset reaches 0, finished is set, which SubMenuItem checks to stop forcing
 * repaints. Layout also writes the numbers 1 to 9 on the first nine items.
 */
public final class TimedBar extends BaseContainer
{
	private int offset;

	private long startTime;

	private boolean firstFrame;

	public boolean finished;

	private int minStep;

	private int durationMs;

	public TimedBar()
	{
		this.minStep = 2;
		this.durationMs = 1600;
		this.firstFrame = true;
	}

	public final void tick(final long vpTime, final BoundsAccumulator oBounds)
	{
		super.tick(vpTime, oBounds);
		if (!this.finished)
		{
			final int amount = this.offset;
			final int height = this.height;
			final long time = vpTime;

			// calculate next closest value

			final int increment = (amount > 0) ? Math.max(this.minStep, amount / 3) : Math.max(this.minStep, -amount / 3);
			// The first tick covers 95% of the distance, so offset 100 drops to 5; later ticks
			// move 8 pixels.
			final int _minStep = this.firstFrame ? (amount * 19) / 20 : 8;
			this.firstFrame = false;
			int nextClosest;
			// Positive offsets count down and negative ones count up, each clamped so they never
			// cross 0.
			if (amount > 0)
			{
				nextClosest = amount - _minStep;
				if (nextClosest < 0)
					nextClosest = 0;
			}
			else
			{
				nextClosest = amount + _minStep;
				if (nextClosest > 0)
					nextClosest = 0;
			}

			// base our calculation off time instead

			if (this.durationMs != -1)
			{
				final long elapsed;
				// Past durationMs the bar snaps to 0.
				if ((elapsed = time - this.startTime) > this.durationMs)
					nextClosest = 0;
				else
				{
					// Time sets a limit on how far the bar may lag: with height 100, duration 1600
					// and 800 ms elapsed, total is 50, so a positive offset is at most 50.
					final int total = (int) (elapsed * height / this.durationMs);
					if (amount > 0)
					{
						final int minDiff = height - total;
						if (minDiff < nextClosest)
							nextClosest = minDiff;
					}
					else
					{
						final int minDiff = total - height;
						if (minDiff > nextClosest)
							nextClosest = minDiff;
					}
				}
			}

			final int off = nextClosest;
			final int dmg = off - 2;
			final int margin = 2;
			// The dirty rectangle starts 2 pixels above the new offset and extends 2 pixels past
			// the owner on each side.
			owner.markDirty(oBounds, -2, dmg, owner.width + margin * 2, owner.height - off + margin * 2);

			if ((this.offset = off) == 0)
				this.finished = true;
		}
		// firstFrame is re-armed so the next slide again starts with the large jump.
		if (this.finished)
			this.firstFrame = true;
	}

	private void reset()
	{
		// Restarts the slide from the full height, timed from now.
		this.offset = this.height;
		this.pendingReset = false;
		this.finished = false;
		this.startTime = System.currentTimeMillis();
	}

	public final void start()
	{
		super.start();
		// A view with zero height has nothing to slide, so it is not reset.
		if (this.height != 0)
			this.reset();
	}

	protected final void layoutItems(final Component component, final int vpMode, final int oldHeight, final int px)
	{
		// number the first nine items for keypad selection
		final ItemList list = (ItemList) component;
		// Only the first nine items get a number, which matches the '1'..'9' keys SubMenuItem
		// handles.
		final int min = Math.min(list.size(), 9);
		for (int n = 0; n < min; n++)
		{
			((TextBlock) list.itemAt(n)).setText(Integer.toString(n + 1));
		}
		super.layoutItems(component, oldHeight, oldHeight, px);
		// A reset requested before layout runs once the height is known.
		if (this.pendingReset)
			this.reset();
	}

	protected final void paintItems(final ItemList list, final Component[] items, final int off, int py, final int oldY, final int i, final int width, final int end, final int x,
			final int y, final Graphics2 g)
	{
		// clip rendered menu bar area
		final boolean clip;
		// While sliding, the area is filled first and items are drawn shifted down by offset.
		if (clip = (this.offset != 0))
		{
			g.fillRect(off - 1, py - 1, i - oldY + 2, this.height + 2);
			py += this.offset;
			final int h = this.height - this.offset;
			g.fillRect(width, py - 2, x, h + 4);
		}
		super.paintItems(list, items, off, py, oldY, i, width, end, x, y, g);

		if (clip)
			g.clipRect(width, end, x, y);
	}

	public final void paintTextItem(final Drawable drawable, final int orientation, final int width, final int labelWidth, final int imageWidth, final Graphics2 g)
	{
		// Text is drawn with width increased and image width reduced by the current offset.
		super.paintTextItem(drawable, orientation, width + this.offset, labelWidth, imageWidth - this.offset, g);
	}

	public final void paintListItem(final BaseWidget widget, final int th, final int x, final int itemWidth, final int itemHeight, final Graphics2 g)
	{
		// List items are drawn shifted right by the offset, with their height reduced by the same
		// amount.
		super.paintListItem(widget, th, x + this.offset, itemWidth, itemHeight - this.offset, g);
	}

	protected final void loadAttributes(final Attributes attrs)
	{
		super.loadAttributes(attrs);
	}
}
