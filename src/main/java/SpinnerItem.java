/*
 * Draws a ring of frameCount images spaced evenly on a circle, where a run of arcSize consecutive
 * positions shows busyImage and all others show idleImage. Within that arc, frameImage can replace
 * a sub-span. In indeterminate mode, tick raises advancePending every intervalMs and the next
 * paint moves the arc back one position. Otherwise paint places the arc from the Caption's value
 * as a share of its maximum. Style attributes supply the images and counts, and layout fixes the
 * size at 28 pixels square.
 */
import javax.microedition.lcdui.Image;

public final class SpinnerItem extends BaseIndicator
{

	private int frameCount = 8, arcSize = 3;

	private Image idleImage = null, busyImage = null, frameImage = null;

	private int currentFrame = 7, frameStep = -1, frameSpan = -1, frameSize = 10;

	private boolean indeterminate;

	private int trackLength;

	private transient Caption source;
	
	private long lastTick;
	
	private long intervalMs = 0;

	private boolean advancePending = false;

	public SpinnerItem()
	{
	}

	protected final void layout(final Component component, final int minWidth, final int maxWidth, final int maxHeight)
	{
		this.source = (Caption) component;
		// Indeterminate mode is chosen only when the maximum is -1 and the value is 2.
		this.indeterminate = ((Caption) component).getMaxValue() == -1 && ((Caption) component).getValue() == 2;
		if (!this.indeterminate)
			this.trackLength = frameCount - arcSize;

		this.width = 28;
		this.height = this.width;
	}

	protected final void applyStyle(final Attributes attrs)
	{
		super.applyStyle(attrs);
		String v = null;
		Integer i = null;
		if ((v = attrs.getString(275)) != null)
		{
			this.idleImage = Utils.loadImage(v);
			// The idle image's width becomes frameSize, which paint uses to place the ring so
			// images stay inside the 28-pixel box.
			this.frameSize = this.idleImage.getWidth();
		}
		if ((i = attrs.getInt(277)) != null)
			this.frameCount = i;
		if ((v = attrs.getString(276)) != null)
			this.busyImage = Utils.loadImage(v);
		if ((i = attrs.getInt(278)) != null)
			this.arcSize = i;
		if ((v = attrs.getString(279)) != null)
		{
			this.frameImage = Utils.loadImage(v);
			// The frameImage span starts one position after the arc start and covers arcSize - 2
			// positions, so arcSize 3 gives a single position. With arcSize 2 or less, frameStep
			// stays -1 and frameImage is never drawn.
			if (arcSize > 2)
			{
				this.frameStep = 1;
				this.frameSpan = arcSize - 2;
			}
		}
	}

	protected final void applyAttributes(final Attributes attrs, final boolean full)
	{
		super.applyAttributes(attrs, full);
		Integer i = null;
		if ((i = attrs.getInt(289)) != null)
			this.intervalMs = i.intValue();
	}

	public final void tick(final long vpTime, final BoundsAccumulator oBounds)
	{
		// Only indeterminate spinners animate, and at most once per intervalMs. The frame itself
		// moves in paint, so a repaint has to follow.
		if (this.indeterminate && vpTime - this.lastTick > this.intervalMs)
		{
			this.advancePending = true;
			this.currentFrame %= this.frameCount;
			this.lastTick = vpTime;
			this.refresh(this.item, oBounds);
		}
	}

	protected final void paint(final Component item, final int originX, final int originY, final int left, final int right, final Graphics2 g)
	{
		if (this.advancePending)
		{
			// Decrementing the index wraps from 0 to frameCount - 1. Because angles grow
			// counterclockwise, this moves the arc clockwise.
			this.currentFrame--;
			if (this.currentFrame < 0)
				this.currentFrame = this.frameCount - 1;
			this.advancePending = false;
		}

		if (!this.indeterminate)
			this.currentFrame = (((((Caption) this.source).getValue() * 100) / ((Caption) this.source).getMaxValue()) * this.trackLength) / 100;

		final int cx = (this.width - this.frameSize) / 2 + originX;
		final int cy = (this.width - this.frameSize) / 2 + originY;
		// With width 28 and frameSize 10, the radius is 9 and the ring is offset 9 pixels from the
		// origin.
		final double r = (this.width - this.frameSize) / 2.0D;

		for (int i = 0; i < this.frameCount; i++)
		{
			final double degrees = (360.0D / this.frameCount) * i;
			final double angle = degrees / 180.0D * 3.141592653589793D;
			final int x = (int) (cx + r * Math.cos(angle));
			// The y term is subtracted because screen y grows downward, so increasing angles run
			// counterclockwise on screen.
			final int y = (int) (cy - r * Math.sin(angle));
			final Image frame;
			{
				final int j = i;
				final SpinnerItem spinner = this;
				final int arcStart = spinner.currentFrame;
				final int arcEnd = (spinner.currentFrame + spinner.arcSize - 1) % spinner.frameCount;

				// positions inside the lit arc get the busy image, the rest the idle one
				Image f;
				// arcEnd below arcStart means the arc wraps: frameCount 8, arcSize 3 and start 7 light 7, 0
				// and 1.
				if (arcStart <= arcEnd)
				{
					if (j >= arcStart && j <= arcEnd)
					{
						Image img = null;
						// frameStep -1 means no frameImage span is configured. A null from
						// frameFor means this position lies outside the span, and either case
						// falls back to busyImage.
						if (spinner.frameStep == -1 || (img = spinner.frameFor(arcStart, j)) == null)
							img = spinner.busyImage;
						f = img;
					}
					else
						f = spinner.idleImage;
				}
				else if (j >= arcStart || j <= arcEnd)
				{
					Image img = null;
					if (spinner.frameStep == -1 || (img = spinner.frameFor(arcStart, j)) == null)
						img = spinner.busyImage;
					f = img;
				}
				else
					f = spinner.idleImage;
				frame = f;
			}
			final Image img = frame;
			// Positions whose image was never styled are skipped.
			if (frame != null)
				g.drawImage(img, x, y, 0);
		}
	}

	private Image frameFor(final int arcStart, final int j)
	{
		// The same wrap test as the arc: with frameCount 8, arcStart 7 and frameStep 1, the span
		// starts at position 0.
		final int frameStart = (arcStart + this.frameStep) % this.frameCount;
		final int frameEnd = (arcStart + this.frameStep + this.frameSpan - 1) % this.frameCount;
		if (frameStart <= frameEnd)
		{
			if (j >= frameStart && j <= frameEnd)
				return this.frameImage;
		}
		else if (j >= frameStart || j <= frameEnd)
			return this.frameImage;
		return null;
	}

	protected final boolean accepts(final Component obj)
	{
		// Only Caption components are accepted, which the casts in layout and paint depend on.
		return obj instanceof Caption;
	}

}
