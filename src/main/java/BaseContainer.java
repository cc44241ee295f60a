/**
 * The view of an ItemList: it places the list's items (layoutItems) and paints them
 * (paintItems), and it may take pointer drags to scroll. The base stacks the items in a column,
 * or in a row when vertical is false. Subclasses give other layouts: WrapLayout flows rows,
 * CarouselBar scrolls a row, TimedBar slides a popup in, ItemNumberingList numbers the items,
 * ReaderView shows a page.
 * <p>
 * The list calls, in this order: loadAttributes when its style changes, layoutItems from its
 * layout hook, paint (or paintTextItem and paintListItem for its background and border, then
 * paintItems) from its paint hook, tick on every tick, selectItem when an item gets the focus,
 * and handlePress, handleDrag and handleRelease for pointer events (coordinates relative to the
 * list).
 */
public abstract class BaseContainer {
   /** The list this view lays out and paints. */
   public ItemList owner;
   /** Size found by the last layout. */
   public int width;
   public int height;
   public int lastWidth;
   public int lastHeight;
   /** Room between two items. */
   public int gap;
   /** Column (true) or row (false). */
   public boolean vertical = true;
   public boolean focusable = true;
   /** No background is painted behind the items. */
   public boolean transparent;
   public boolean alignCenter;
   public boolean alignRight;
   /** The view must be painted again. */
   public boolean dirty = true;
   /** 0 nothing to repaint, 1 the focused item, 2 the visible items, 3 everything. */
   public int dirtyLevel;
   /** 3 while an item animates and the view repaints on every tick. */
   public int repaintMode;
   /** Scroll of a row along its axis (0 or negative); views that scroll paint with it. */
   public int scrollOffset;
   public Component focusedItem;
   /** A start is waiting for the next layout. */
   public boolean pendingReset;

   private int scrollTarget;
   private boolean scrollAnimated;
   private boolean tracking;
   private boolean dragged;
   private int pressX;
   private int pressY;

   /**
    * Places the items of list in the room given, each item measured with the width left for it,
    * and sets width and height. Items are aligned across the main axis by their own alignment,
    * or all together by alignCenter and alignRight.
    */
   protected void layoutItems(Component list, int minWidth, int maxWidth, int maxHeight) {
      if (list instanceof ItemList) {
         this.owner = (ItemList)list;
      }
      Component[] items = list.getChildren();
      int main = 0;
      int cross = 0;
      int count = 0;
      for (int i = 0; i < items.length; i++) {
         Component item = items[i];
         if (item == null) {
            continue;
         }
         if (count++ > 0) {
            main += this.gap;
         }
         if (this.vertical) {
            item.measure(maxWidth, maxWidth, maxHeight);
            item.x = 0;
            item.y = main;
            main += item.height;
            if (item.width > cross) {
               cross = item.width;
            }
         } else {
            int room = maxWidth - main;
            if (room < 0) {
               room = 0;
            }
            item.measure(room, room, maxHeight);
            item.x = main;
            item.y = 0;
            main += item.width;
            if (item.height > cross) {
               cross = item.height;
            }
         }
      }

      if (this.vertical) {
         this.width = cross < minWidth ? minWidth : cross;
         this.height = main;
      } else {
         this.width = main < minWidth ? minWidth : main;
         this.height = cross;
      }
      for (int i = 0; i < items.length; i++) {
         Component item = items[i];
         if (item == null) {
            continue;
         }
         if (this.vertical) {
            int room = this.width - item.width;
            if (this.alignCenter || item.isHorizontalCentered()) {
               item.x = room / 2;
            } else if (this.alignRight || item.isRightAligned()) {
               item.x = room;
            }
         } else {
            int room = this.height - item.height;
            if (item.isCentered()) {
               item.y = room / 2;
            } else if (item.isEnd()) {
               item.y = room;
            }
         }
      }
      this.lastWidth = this.width;
      this.lastHeight = this.height;
      this.dirty = true;
      this.dirtyLevel = 3;
   }

   /**
    * Paints list with its content's top-left corner at (x, y) in an area w wide and h high:
    * the items inside the current clip.
    */
   protected void paint(Component list, int x, int y, int w, int h, Graphics2 g) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      ItemList items = list instanceof ItemList ? (ItemList)list : this.owner;
      this.paintItems(items, list.getChildren(), x, y, x, x + w, clipX, clipY, clipW, clipH, g);
      this.dirty = false;
      this.dirtyLevel = 0;
   }

   /**
    * Paints items, placed from (x, y), in a row whose edges are left and right, skipping the
    * items outside the clip rectangle (clipX, clipY, clipW, clipH).
    */
   protected void paintItems(ItemList list, Component[] items, int x, int y, int left, int right, int clipX, int clipY,
         int clipW, int clipH, Graphics2 g) {
      for (int i = 0; i < items.length; i++) {
         Component item = items[i];
         if (item == null || item.hidden) {
            continue;
         }
         int itemX = x + item.x;
         int itemY = y + item.y;
         if (itemY >= clipY + clipH || itemY + item.height <= clipY) {
            continue;
         }
         this.paintItem(item, i, itemX, itemY, itemX, itemX + item.width, clipX, clipY, clipW, clipH, g);
      }
   }

   /**
    * Paints one item at (x, y) with the row edges left and right.
    */
   protected void paintItem(Component item, int index, int x, int y, int left, int right, int clipX, int clipY, int clipW,
         int clipH, Graphics2 g) {
      item.paint(x, y, left, right, g);
   }

   /**
    * Paints the background of the list.
    */
   public void paintTextItem(Drawable background, int x, int y, int w, int h, Graphics2 g) {
      if (background != null && !this.transparent && w > 0 && h > 0) {
         background.draw(x, y, w, h, g);
      }
   }

   /**
    * Paints the border of the list.
    */
   public void paintListItem(BaseWidget border, int x, int y, int w, int h, Graphics2 g) {
      if (border != null && w > 0 && h > 0) {
         border.paint(x, y, w, h, g);
      }
   }

   /**
    * The item at index gets the focus (coming in direction), with focusStyle or its own focused
    * style. Returns the style it took.
    */
   public Attributes selectItem(int index, Component item, int direction, Attributes focusStyle) {
      this.focusedItem = item;
      this.dirty = true;
      if (this.dirtyLevel < 2) {
         this.dirtyLevel = 2;
      }
      if (item == null) {
         return null;
      }
      return item.onSelect(focusStyle, direction);
   }

   /**
    * Reads the alignment of the items from the list's style.
    */
   protected void loadAttributes(Attributes style) {
      if (style == null) {
         return;
      }
      int flags = style.flags;
      this.alignCenter = (flags & 0x3) == 0x3;
      this.alignRight = !this.alignCenter && (flags & 0x2) == 0x2;
      this.dirty = true;
      this.dirtyLevel = 3;
   }

   /**
    * Moves an animated scroll a third of the way on to its target, at least 2 pixels a tick,
    * and marks the list dirty while it moves.
    */
   public void tick(long time, BoundsAccumulator dirty) {
      if (this.scrollAnimated && this.scrollOffset != this.scrollTarget) {
         int distance = this.scrollTarget - this.scrollOffset;
         int step = distance / 3;
         if (step == 0) {
            step = distance;
         } else if (step > 0 && step < 2) {
            step = distance < 2 ? distance : 2;
         } else if (step < 0 && step > -2) {
            step = distance > -2 ? distance : -2;
         }
         this.scrollOffset += step;
         if (this.scrollOffset == this.scrollTarget) {
            this.scrollAnimated = false;
         }
         this.dirty = true;
         this.dirtyLevel = 3;
         if (this.owner != null) {
            this.owner.markDirty(dirty, 0, 0, this.owner.width, this.owner.height);
         }
      }
   }

   /**
    * The list is shown (opened); a view with an entry animation starts it at the next layout.
    */
   public void start() {
      this.pendingReset = true;
      this.dirty = true;
      this.dirtyLevel = 3;
   }

   /**
    * The list is gone: the view forgets its focus and scroll.
    */
   public void dispose() {
      this.focusedItem = null;
      this.scrollOffset = 0;
      this.scrollTarget = 0;
      this.scrollAnimated = false;
      this.tracking = false;
   }

   /**
    * Scrolls the items to offset, at once or over the next ticks.
    */
   public void scrollTo(int offset, boolean animate) {
      if (animate) {
         this.scrollTarget = offset;
         this.scrollAnimated = offset != this.scrollOffset;
      } else {
         this.scrollOffset = offset;
         this.scrollTarget = offset;
         this.scrollAnimated = false;
      }
      this.dirty = true;
      this.dirtyLevel = 3;
      if (this.owner != null) {
         this.owner.redraw();
      }
   }

   /**
    * A press inside the view starts a drag; the press itself is left to the items.
    */
   public boolean handlePress(int x, int y) {
      this.dragged = false;
      this.tracking = x >= 0 && y >= 0 && x < this.width && y < this.height;
      this.pressX = x;
      this.pressY = y;
      return false;
   }

   /**
    * Dragging a row that is wider than its list scrolls it with the pointer.
    */
   public boolean handleDrag(int x, int y) {
      if (!this.tracking || this.owner == null) {
         return false;
      }
      int delta = this.vertical ? y - this.pressY : x - this.pressX;
      int overflow = this.vertical ? 0 : this.width - this.owner.width;
      if (overflow <= 0 || delta == 0) {
         return false;
      }
      int offset = this.scrollOffset + delta;
      if (offset > 0) {
         offset = 0;
      } else if (offset < -overflow) {
         offset = -overflow;
      }
      this.pressX = x;
      this.pressY = y;
      this.dragged = true;
      this.scrollTo(offset, false);
      return true;
   }

   /**
    * Ends a drag; a release that ends a drag is consumed so it does not fire an item.
    */
   public boolean handleRelease(int x, int y) {
      boolean consumed = this.tracking && this.dragged;
      this.tracking = false;
      this.dragged = false;
      return consumed;
   }

   public Display2 getScreen() {
      return this.owner != null ? this.owner.getScreen() : null;
   }
}
