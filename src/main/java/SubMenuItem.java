/*
 * A menu entry for one Command2, drawn through the ImageField base, that becomes a submenu once
 * attachChild gives it a children list. Children are kept in priority order, and the entry then
 * draws an arrow beside its label. When expanded, it paints the children as a popup next to itself
 * and records the popup's offset in children.x and children.y. The key, pointer, hit-test and tick
 * handlers all route to the popup first, with coordinates translated by that offset. setExpanded
 * restyles the children and picks the first enabled one. create can return a shared instance held
 * through a weak-reference cache.
 */
import java.lang.ref.WeakReference;
import java.util.Vector;

public final class SubMenuItem extends ImageField
{

	/**
	 * The command this entry shows and dispatches. Child lookup and removal compare against it by
	 * identity, while the cache and equals use equals.
	 */
	public final Command2 entry;

	private int margin = 5;

	private int offsetY;

	private int minHeight = 5;

	public ItemList children;

	/**
	 * True while the child popup is open; set only through setExpanded.
	 */
	boolean expanded;

	/**
	 * Becomes true when the first child is attached; it turns on the arrow, the extra layout space
	 * and the submenu key handling.
	 */
	public boolean nested;

	private javax.microedition.lcdui.Font indicator;

	private SubMenuItem(final Command2 command, final Component parent, final Attributes attrs)
	{
		super(null, command.getLabel(), null, (attrs == null) ? null : attrs);
		this.kind = 3;
		this.entry = command;
		this.parent = parent;
	}

	public final void attachChild(final SubMenuItem child)
	{
		// add the new item as a child
		boolean inserted = false;
		// The first attach only creates the list. The child itself is added by the append step at
		// the end, since inserted is still false.
		if (this.children == null)
		{
			// count the submenu levels above this item
			int parentType = 0;
			// Counts the SubMenuItem ancestors: the inner loop climbs to the next one, and the
			// outer loop counts it and continues above it.
			Component ancestor = this.parent;
			while (ancestor != null)
			{
				while (!(ancestor instanceof SubMenuItem))
					if ((ancestor = ancestor.parent) == null)
						break;

				if (ancestor == null)
					break;
				parentType++;
				ancestor = ancestor.parent;
			}

			// Depth 0 takes attribute set 68. Depths 1 and 2 get a list without attributes and
			// inherit the parent's below, and deeper levels are built with the parent's attributes
			// directly.
			if (parentType == 0)
				this.children = new ItemList(true, Utils.attributeSets[68]);
			else if (parentType == 1)
				this.children = new ItemList(true);
			else if (parentType == 2)
				this.children = new ItemList(true);

			if (this.children == null)
				this.children = new ItemList(true, this.parent.attributes);
			else if (this.children.attributes == null)
				this.children.attributes = this.parent.attributes;
			this.nested = true;
			this.children.parent = this;
		}
		else
		{
			// Inserts before the first child with a strictly higher priority, so equal priorities
			// keep their arrival order. An existing child sets inserted without being added, so it
			// is not appended either.
			final int priority = child.entry.getPriority();
			for (int k = 0; k < this.children.size(); k++)
				if (((SubMenuItem) this.children.get(k)).entry.getPriority() > priority)
				{
					if (!this.children.contains(child))
						this.children.insert(k, child);
					inserted = true;
					break;
				}
		}
		if (!inserted)
			if (!this.children.contains(child))
				this.children.add(child);
	}

	public final boolean removeEntry(final Command2 command)
	{
		if (this.children == null)
			return false;
		for (int i = 0; i < this.children.size(); i++)
			if (((SubMenuItem) this.children.get(i)).entry == command)
			{
				// In extended mode a match is reported as removed but stays in the list.
				if (!Utils.isExtended())
					this.children.removeAt(i);
				return true;
			}
		return false;
	}

	protected final void layout(int vpX, int vpY, final int vpMode)
	{
		// The viewport shrinks by margin + padding for the arrow, which is added back to viewWidth
		// and to the entry's width after layout: the arrow stands right of the text.
		if (this.nested)
		{
			vpX -= (this.margin + this.padding);
			vpY -= (this.margin + this.padding);
		}
		super.layout(vpX, vpY, vpMode);
		if (this.nested)
		{
			this.viewWidth += (this.margin + this.padding);
			this.contentWidth += (this.margin + this.padding);
			// If the indicator is taller than the entry, the height grows to fit and offsetY keeps
			// its old value.
			if (this.minHeight > this.contentHeight)
			{
				this.contentHeight = this.minHeight;
				return;
			}
			// Height 20 with minHeight 8 gives offsetY 6: the arrow sits in the middle of the row.
			this.offsetY = (this.contentHeight - this.minHeight) / 2;
		}
	}

	public final void paint(final int vpX, final int vpY, final int vpWidth, final int vpHeight, final Graphics2 g)
	{
		super.paint(vpX, vpY, vpWidth, vpHeight, g);
		if (this.nested)
		{
			// The arrow is a triangle 3 pixels wide and 6 tall, pointing right.
			final int ix = vpHeight - this.margin;
			final int iy = vpY + this.offsetY;
			g.fillTriangle(ix, iy, ix + 3, iy + 3, ix, iy + 6);
			if (this.expanded)
			{
				final int clipX = g.getClipX();
				final int clipWidth = g.getClipWidth();
				final int top = g.getClipY();
				final int clipHeight = g.getClipHeight();
				// The popup may take up to two thirds of the clip width, so a clip of 240 allows
				// 160.
				final int mw = (clipWidth << 1) / 3;

				final int w = this.children.measureWidth(mw, mw, this.innerGap);
				final int mi = this.children.height;

				// keep the popup inside the clip area horizontally
				int x = vpHeight + this.padding;
				// On overflow, the popup's right edge goes one pixel inside the clip when that
				// still leaves it more than 10 pixels right of vpWidth; otherwise it is placed
				// left at vpWidth - w, but not left of clipX.
				if (x + w >= clipX + clipWidth)
				{
					if (clipX + clipWidth - w > vpWidth + 10)
						x = clipX + clipWidth - (w + 1);
					else
						x = Math.max(vpWidth - w, clipX);
				}

				// and vertically, but never above the top of the clip area
				int y = vpY;
				if (y + mi > top + clipHeight)
				{
					// Shifted up by the overflow, then clamped to the top of the clip.
					y -= (y + mi - (top + clipHeight));
					if (y < top)
						y = top;
				}
				// The stored offset lets the pointer handlers, itemAt and containsPoint translate
				// coordinates into the popup.
				this.children.x = x - vpX;
				this.children.y = y - vpY;

				this.children.setMaxHeight(clipHeight);
				this.children.paintPopup(x, y, x, x + w, g);
			}
		}
	}

	public final boolean handleKeyEvent(final int keyCode, final int eventType)
	{
		return handleKeyPress(keyCode, eventType);
	}

	public final boolean isActive()
	{
		// Reports the result of a simulated release with key 0 and event type 8, which is the same
		// call used to open a child from a digit key.
		return handleKeyRelease(0, 8);
	}

	protected final boolean handleKeyPress(int keyCode, int type)
	{
		getMenuHost();
		final boolean clear = Display2.matchKey(keyCode, type);
		if (this.expanded)
		{
			if (type == 2 && keyCode != 52)
				this.activate();
			else
			{
				// Marks the popup visible and its view dirty so the next paint redraws it.
				this.children.visibleMode = true;
				if (this.children.view != null)
					((BaseContainer) this.children.view).dirty = true;
				String spec;
				if ((spec = Utils.getKeyMapString()) != null && spec.length() > 0)
				{
					// keys before '\r' are remapped to the keys at the same position after it
					final int kcLeft = spec.indexOf('\r');
					// For example, a spec of "ab\rxy" gives kcLeft 2, so key 'a' becomes
					// spec.charAt(3), which is 'x', and the type is reset to 0.
					for (int sk = 0; sk < kcLeft; sk++)
						if (keyCode == spec.charAt(sk))
						{
							keyCode = spec.charAt(sk + kcLeft + 1);
							type = 0;
							break;
						}
				}
				if (!this.children.handleKeyPress(keyCode, type))
				{
					int mitem;
					// Key codes 49..57 are the characters '1'..'9' and map to child indexes 0..8,
					// matching the numbers TimedBar writes on the first nine items. A disabled
					// child consumes the key without acting.
					if (keyCode >= 49 && keyCode <= 57 && (mitem = keyCode - 49) < this.children.size())
					{
						final SubMenuItem item = (SubMenuItem) this.children.get(mitem);
						if (!item.entry.enabled)
							return true;
						if (!item.childFocused)
							this.children.select(mitem);
						return item.activate();
					}
					this.activate();
				}
			}
			return true;
		}
		// A collapsed submenu with kind other than 0 activates on a matching key or on event type
		// 5 unless the key is 54. Kind 0 marks an inactive entry.
		if (this.nested && this.kind != 0)
		{
			if (clear || type == 5 && keyCode != 54)
				return this.activate();
		}
		else if (clear && this.kind != 0)
			return this.activate();
		return super.handleKeyPress(keyCode, type);
	}

	protected final boolean handleKeyRelease(int x, int y)
	{
		// While input is locked, a collapsed entry leaves the release to the base class.
		if (this.inputLocked && !this.expanded)
			return super.handleKeyRelease(x, y);
		if (this.expanded)
		{
			String spec;
			if ((spec = Utils.getKeyMapString()) != null && spec.length() > 0)
			{
				final int kcLeft = spec.indexOf('\r');
				for (int sk = 0; sk < kcLeft; sk++)
					if (x == spec.charAt(sk))
					{
						x = spec.charAt(sk + kcLeft + 1);
						y = 0;
						break;
					}
			}
			if (!this.children.handleKeyRelease(x, y))
			{
				if (x >= 49 && x <= 57)
				{
					final int mitem = x - 49;
					if (mitem < this.children.size())
					{
						final SubMenuItem item = (SubMenuItem) this.children.get(mitem);
						// Only children with a nonzero kind are driven; disabled children were
						// given kind 0 by setExpanded.
						if (item.kind != 0)
						{
							item.handleKeyRelease(0, 8);
							item.lockInput();
							return true;
						}
					}
					return false;
				}
				else if (y == 1 || y == 6)
					return false;
				if (y == 2)
					this.setExpanded(false);
				this.lockInput();
			}
			return true;
		}
		this.getMenuHost();
		final boolean clear = Display2.matchKey(x, y);
		if (this.nested && this.kind != 0)
		{
			// Collapsed submenu: a matching release opens the popup and locks input.
			if (clear || y == 5 && x != 54)
			{
				this.lockInput();
				this.setExpanded(true);
				return true;
			}
		}
		else if (clear && this.kind != 0)
		{
			// Leaf entry: a disabled command consumes the release, and an enabled one is sent to
			// the screen's handler.
			if (!this.entry.enabled)
				return true;
			this.lockInput();
			this.getScreen().dispatchToHandler(this.entry);
			return true;
		}
		return super.handleKeyRelease(x, y);
	}

	public final boolean onPointerPressed(final int x, final int y)
	{
		boolean consumed = false;
		if (this.expanded)
		{
			final int sx = x - this.children.x;
			final int sy = y - this.children.y;
			// While expanded, a press is always consumed, whether or not the popup used it.
			this.children.onPointerPressed(sx, sy);
			consumed = true;
		}
		if (!consumed && !super.onPointerPressed(x, y))
			return false;
		return true;
	}

	public final boolean onPointerDragged(final int x, final int y)
	{
		boolean consumed = false;
		if (this.expanded)
		{
			final int sx = x - this.children.x;
			final int sy = y - this.children.y;
			// While expanded, every drag is consumed, and a drag the popup does not take closes
			// it.
			consumed = this.children.onPointerDragged(sx, sy);
			if (!consumed)
			{
				this.setExpanded(false);
				consumed = true;
			}
			if (!this.children.containsPoint(sx, sy))
				consumed = true;
		}
		if (!consumed && !super.onPointerDragged(x, y))
			return false;
		return true;
	}

	public final boolean onPointerReleased(final int x, final int y)
	{
		boolean retValue = false;
		if (this.expanded)
		{
			final int sx = x - this.children.x;
			final int sy = y - this.children.y;
			retValue = this.children.onPointerReleased(sx, sy);
		}
		if (!retValue && !super.onPointerReleased(x, y))
			return false;
		return true;
	}

	private void setExpanded(final boolean b)
	{
		this.expanded = b;
		if (b)
		{
			final Attributes normal = Utils.attributeSets[68];
			final Attributes active = Utils.attributeSets[75];
			final Attributes disabled = Utils.attributeSets[81];
			final Component items[] = this.children.getChildren();
			// update attributes for children
			int lx = 0;
			int sw;
			// Selection is cleared before the children are restyled.
			this.children.select(-1);
			for (int i = 0; i < items.length; i++)
			{
				final SubMenuItem item = (SubMenuItem) items[i];
				// Each child takes the active set and kind 3, except disabled ones, which take the
				// disabled set and kind 0 so key and selection logic skip them.
				item.readAttributes(active);
				item.kind = 3;
				if (!item.entry.enabled)
				{
					item.readAttributes(disabled);
					item.kind = 0;
				}
				sw = ((Component) item).getAttributes().getFont().charsWidth(item.entry.getLabel().toCharArray(), 0, item.entry.getLabel().toCharArray().length);
				if (sw > lx)
					lx = sw;
			}

			// Both attributes become the widest label plus 50, written into the shared set 68, so
			// every list styled from that set sees the new value.
			normal.setAttribute(58, new AttrValue(lx + 50, false));
			normal.setAttribute(59, new AttrValue(lx + 50, false));

			this.children.readAttributes(normal);
		}

		if (b)
			Display2.pendingRepaint |= 0x40;
		else
			Display2.pendingRepaint = -1;

		if (b)
		{
			this.children.resetAll();
			if (this.children.view != null) this.children.view.start();
			final Component[] _items = this.children.getChildren();

			// Selects the first enabled child; if none is enabled, the selection stays at -1.
			for (int i = 0; i < _items.length; i++)
				if (((SubMenuItem) _items[i]).kind == 3)
				{
					this.children.select(i);
					break;
				}
		}
		else if (this.children != null)
		{
			// Collapsing hides the popup's items and resets both selection and index to 0.
			this.children.hideChildren();
			this.children.select(-1);
			this.children.setIndex(0);
		}
	}

	public final void readAttributes(final Attributes attrs)
	{
		super.readAttributes(attrs);
		if (this.indicator == null)
		{
			// The arrow font is created once and kept across later attribute reads.
			this.indicator = Utils.getFont(0, 0, 8);
		}
		if (this.margin == 0)
		{
			this.minHeight = this.margin = this.indicator.getHeight();
		}
	}

	public final void readAttributesWithState(final Attributes attrs, final boolean readAll)
	{
		super.readAttributesWithState(attrs, readAll);
	}

	public final void tick(final long vpTime, final BoundsAccumulator oBounds)
	{
		super.tick(vpTime, oBounds);
		if (this.expanded && this.childFocused)
		{
			// special case (ugly)
			BaseContainer bcf;
			// While the popup's view is an unfinished TimedBar, a repaint is requested on every
			// tick so the slide-in keeps drawing.
			if ((bcf = this.children.view) != null && bcf instanceof TimedBar && !((TimedBar) bcf).finished)
				Display2.pendingRepaint |= 0x40;

			this.children.tick(vpTime, oBounds);
		}
	}

	protected final void hideChildren()
	{
		if (this.nested)
		{
			// Hiding a submenu also closes its popup.
			this.children.hideChildren();
			if (this.expanded)
				this.setExpanded(false);
		}
		super.hideChildren();
	}

	public final void setAttribute(final String vpName, final Object vpValue)
	{
		super.setAttribute(vpName, vpValue);
		// Attribute changes are passed down to the children as well.
		if (this.children != null)
			this.children.setAttribute(vpName, vpValue);
	}

	public final Component itemAt(final int x, final int y)
	{
		if (this.expanded)
		{
			Component found;
			// A hit inside the open popup wins over this entry itself.
			if ((found = this.children.itemAt(x - this.children.x, y - this.children.y)) != null)
				return found;
		}
		return super.itemAt(x, y);
	}

	public final boolean containsPoint(final int px, final int py)
	{
		if (this.expanded && this.children.containsPoint(px - this.children.x, py - this.children.y))
			return true;
		return super.containsPoint(px, py);
	}

	protected final void readStateAttributes(final Attributes attrs)
	{
		// The popup is closed before state styling changes.
		if (this.expanded)
			this.setExpanded(false);
		super.readStateAttributes(attrs);
	}

	public final Display2 getMenuHost()
	{
		Display2 superHost = super.getMenuHost();
		if (!Utils.isExtended())
			return superHost;
		// In extended mode, a missing host falls back to the current GameScreen, and a Utils host
		// is replaced by the handler's display.
		if (superHost == null)
			superHost = (Display2) GameScreen.getCurrent();
		if (superHost instanceof Utils)
			superHost = Utils.handler.display;
		return superHost;
	}

	private static Vector instanceCache;

	public static SubMenuItem create(Command2 command, Component parent, Attributes attrs, boolean immutable)
	{
		// Sharing happens only in extended mode and only for commands with priority below 30.
		if (!Utils.isExtended() || command.getPriority() >= 30)
			immutable = false;

		if (immutable)
		{
			final Attributes cachedAttrs = attrs;
			final Command2 cachedCommand = command;

			if (SubMenuItem.instanceCache == null)
				SubMenuItem.instanceCache = new Vector();
			final int listSize = SubMenuItem.instanceCache.size();
			// Returns the first live cached item whose command and attributes are both equal.
			// Cached items are built without a parent.
			for (int i = 0; i < listSize; i++)
			{
				final WeakReference ref = (WeakReference) SubMenuItem.instanceCache.elementAt(i);
				final SubMenuItem item;
				if ((item = (SubMenuItem) ref.get()) != null && item.entry.equals(cachedCommand) && ((Component) item).getAttributes().equals(cachedAttrs))
					return item;
			}

			final SubMenuItem ref = new SubMenuItem(cachedCommand, null, cachedAttrs);
			// The cache holds weak references, so items nobody else uses can be collected.
			SubMenuItem.instanceCache.addElement(new WeakReference(ref));

			return ref;
		}
		return new SubMenuItem(command, parent, attrs);
	}

	public final boolean equals(final Object obj)
	{
		final boolean eq = super.equals(obj);
		if (!Utils.isExtended())
			return eq;
		SubMenuItem other;
		// In extended mode, any SubMenuItem with a command and attributes compares by command
		// alone; otherwise the base equality applies.
		return (obj instanceof SubMenuItem && (other = (SubMenuItem) obj).entry != null && ((Component) other).getAttributes() != null) ? other.entry.equals(this.entry) : eq;
	}

}
