import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of every widget drawn on a Display2 screen: text blocks, images, lists, menus, bars and
 * page items.
 * <p>
 * Geometry: x and y place the component inside its parent (bars and top-level lists are placed
 * on the screen). width and height are the laid-out size with margins, border and padding;
 * contentWidth and contentHeight are what the layout hook found for the content itself.
 * <p>
 * Layout: a parent calls measure(minW, maxW, maxH), which applies the style metrics, runs the
 * layout hook layout(minW, maxW, maxH) with the room left inside the insets, and returns the new
 * height. Painting: paint(x, y, left, right, g) draws background and border, then the paint hook
 * paintContent with the content origin and the content's left and right edges.
 * <p>
 * Input: key hooks handleKeyPress, handleKeyRelease and handleKeyRepeat take a key code and the
 * key type of Display2.getKeyType (1 up, 6 down, 2 left, 5 right, 8 fire). Pointer entries
 * handlePointerPressed, handlePointerReleased and handlePointerDragged take coordinates relative
 * to x and y and call the hooks onPointerPressed, onPointerReleased and onPointerDragged.
 * <p>
 * Focus: kind 0 means the component never takes focus. onSelect gives it focus and applies the
 * focused state style (key 1 of its style); detach takes it away and brings back the normal
 * style. Ticks arrive through tick(time, dirty) and add changed areas to dirty.
 */
public abstract class Component {
   /** Attribute keys read by readAttributesWithState. */
   static final int KEY_FOCUSED_STYLE = 1;
   static final int KEY_MIN_WIDTH = 58;
   static final int KEY_MAX_WIDTH = 59;
   static final int KEY_MIN_HEIGHT = 144;
   static final int KEY_MAX_HEIGHT = 145;

   public int x;
   public int y;
   public int width;
   public int height;
   public int contentWidth;
   public int contentHeight;
   public int marginLeft;
   public int marginRight;
   public int marginTop;
   public int marginBottom;
   public int paddingLeft;
   public int paddingRight;
   public int paddingTop;
   public int paddingBottom;
   /** Horizontal room between the parts of a component (icon and text). */
   public int gap;
   /** Vertical room between the parts of a component (header and list). */
   public int innerGap;
   public int lineSpacing;
   /** The maxH of the last layout, kept for relayouts started by the component itself. */
   public int availableHeight;
   /** Scroll of the content: a container's children move by scrollY (0 or negative). */
   public int scrollX;
   public int scrollY;

   /** The container this component sits in. */
   public Component parent;
   /** The screen this component (or its top container) belongs to. */
   public Display2 owner;

   /** Style of the current state (normal or focused). */
   public Attributes attributes;
   /** Style of the normal state. */
   public Attributes defaultAttributes;
   public Drawable background;
   public BaseWidget border;
   /** 0 for the normal look, 1 for the highlighted look (see TextBlock.setStyle). */
   public byte style = -1;
   public int styleType;
   public AttrValue widthProvider;
   public AttrValue heightProvider;
   public AttrValue maxWidthProvider;
   public AttrValue maxHeightProvider;

   /** Alignment read from the style flags: 0x3 horizontal centre, 0x2 right. */
   public boolean aligned;
   public boolean centerAligned;
   public boolean rightAligned;
   /** 0x30 vertical centre, 0x20 bottom. */
   public boolean verticalCentered;
   public boolean bottomAligned;
   public boolean fillWidth;
   public int align;

   /** 0 means the component never takes the focus; 3 is a normal focusable item. */
   public int kind;
   /** Cleared to keep a focusable component (or a whole list) out of focus traversal. */
   public boolean focusable = true;
   public boolean focused;
   public boolean childFocused;
   public boolean locked;
   public boolean hidden;
   public boolean measured;
   public boolean needsRelayout;
   public boolean changed;
   public boolean inputLocked;
   protected boolean pressed;
   protected boolean shown;
   private boolean paused;
   public int elementId;
   /** Stacking order among components laid over a page; lower is further back. */
   public int depth;
   /** The entry of the options menu that the options command opens at for this component. */
   public int menuIndex;
   /** The page picture this component stands for (a focused image or image link). */
   public PictureItem contentItem;

   public int focusX;
   public int focusY;
   public int focusWidth;
   public int focusHeight;
   public int focusInsetX;
   public int focusInsetY;

   /** The command fired by the action key or a tap. */
   public Command2 command;
   /** Handles the commands of this component before listener does. */
   public ActionListener commandHandler;
   public ActionListener listener;
   public SlotChangeListener changeListener;
   private Vector commands;
   private RequestNode action;

   private Hashtable properties;
   private int layoutFlags;
   private boolean styleRead;
   private Attributes animatedStyle;
   private long animationStart;
   public boolean animating;
   private int lastMinWidth;
   private int lastMaxWidth;
   private int baseWidth;
   private int baseHeight;

   public Component() {
      this((String)null, 0, 0, (Attributes)null);
   }

   public Component(Attributes style) {
      this((String)null, 0, 0, style);
   }

   /**
    * The style is read at the first layout, so a subclass's own field defaults are in place
    * before it is applied.
    */
   public Component(String name, int flags, int kind, Attributes style) {
      this.kind = kind;
      this.layoutFlags = flags;
      this.attributes = style;
      this.defaultAttributes = style;
      this.focusX = -9999;
      if (name != null) {
         this.setAttribute("name", name);
      }
   }

   // ------------------------------------------------------------------ style

   public Attributes getAttributes() {
      return this.attributes;
   }

   /** The look a page gives its item (0 normal, 1 highlighted); TextBlock takes its painters from it. */
   public void setStyle(byte style) {
      this.style = style;
   }

   /**
    * Replaces the style and lays the component out again on the next layout.
    */
   public void setStyle(Attributes style) {
      if (style == null) {
         return;
      }
      this.readAttributes(style);
      this.invalidate(false);
   }

   /**
    * Makes style the normal-state style and reads it in full. A focused component then takes the
    * focused state style (key 1) over it.
    */
   public void readAttributes(Attributes style) {
      if (style == null) {
         return;
      }
      this.styleRead = true;
      this.defaultAttributes = style;
      this.attributes = style;
      this.readAttributesWithState(style, true);
      this.startAnimations(style);
      if (this.focused) {
         Attributes focusStyle = this.getFocusAttributes();
         if (focusStyle != null && focusStyle != style) {
            this.readStateAttributes(focusStyle);
         }
      }
      this.measured = false;
   }

   /**
    * Reads metrics, painters and alignment. With full set, values the style lacks go back to
    * their defaults; otherwise only the values present change (a state style over the normal
    * one). Lengths in percent are taken of the screen size (the one given to resize, else the
    * current one).
    */
   public void readAttributesWithState(Attributes style, boolean full) {
      int base = this.baseWidth != 0 ? this.baseWidth : GameScreen.getScreenWidth();
      int vbase = this.baseHeight != 0 ? this.baseHeight : GameScreen.getScreenHeight();
      if (full) {
         this.background = style.background;
         this.border = style.border;
      } else {
         if (style.background != null) {
            this.background = style.background;
         }
         if (style.border != null) {
            this.border = style.border;
         }
      }
      if (full || style.contains(Attributes.MARGIN) || style.contains(Attributes.MARGIN_LEFT)
            || style.contains(Attributes.MARGIN_RIGHT) || style.contains(Attributes.MARGIN_TOP)
            || style.contains(Attributes.MARGIN_BOTTOM)) {
         this.marginLeft = style.marginLeftFor(base);
         this.marginRight = style.marginRightFor(base);
         this.marginTop = style.marginTopFor(vbase);
         this.marginBottom = style.marginBottomFor(vbase);
      }
      if (full || style.contains(Attributes.INSET) || style.contains(Attributes.INSET_LEFT)
            || style.contains(Attributes.INSET_RIGHT) || style.contains(Attributes.INSET_TOP)
            || style.contains(Attributes.INSET_BOTTOM)) {
         this.paddingLeft = style.insetLeftFor(base);
         this.paddingRight = style.insetRightFor(base);
         this.paddingTop = style.insetTopFor(vbase);
         this.paddingBottom = style.insetBottomFor(vbase);
      }
      AttrValue v;
      if ((v = style.getAttrValue(KEY_MIN_WIDTH)) != null || full) {
         this.widthProvider = v;
      }
      if ((v = style.getAttrValue(KEY_MAX_WIDTH)) != null || full) {
         this.maxWidthProvider = v;
      }
      if ((v = style.getAttrValue(KEY_MIN_HEIGHT)) != null || full) {
         this.heightProvider = v;
      }
      if ((v = style.getAttrValue(KEY_MAX_HEIGHT)) != null || full) {
         this.maxHeightProvider = v;
      }

      int flags = style.flags;
      if (full || flags != 0) {
         this.verticalCentered = (flags & 0x30) == 0x30;
         this.bottomAligned = !this.verticalCentered && (flags & 0x20) == 0x20;
         this.centerAligned = (flags & 0x3) == 0x3;
         this.rightAligned = !this.centerAligned && (flags & 0x2) == 0x2;
         this.aligned = (flags & 0x3) != 0;
         this.align = flags;
         // The alignment bits of the style join the layout bits set by setFlags.
         this.layoutFlags = (this.layoutFlags & ~0x33) | (flags & 0x33);
      }
   }

   /**
    * Switches to the style of a state (focused or normal) without touching the normal style.
    */
   protected void readStateAttributes(Attributes style) {
      if (style == null) {
         return;
      }
      this.attributes = style;
      this.readAttributesWithState(style, false);
      this.startAnimations(style);
      this.redraw();
   }

   /**
    * The focused state style: key 1 of the normal style.
    */
   protected Attributes getFocusAttributes() {
      Attributes normal = this.defaultAttributes;
      if (normal == null) {
         return null;
      }
      Object focusStyle = normal.getObject(KEY_FOCUSED_STYLE);
      return focusStyle instanceof Attributes ? (Attributes)focusStyle : null;
   }

   private void readPendingStyle() {
      if (!this.styleRead && this.defaultAttributes != null) {
         this.readAttributes(this.defaultAttributes);
      }
   }

   // ------------------------------------------------------------------ layout

   /**
    * Lays the component out in at least minW and at most maxW pixels (insets included) and
    * returns its height. The width and height values of the style bound the content size.
    */
   public int measure(int minW, int maxW, int maxH) {
      this.readPendingStyle();
      this.lastMinWidth = minW;
      this.lastMaxWidth = maxW;
      this.availableHeight = maxH;
      int hInsets = this.getInsetLeft() + this.getInsetRight();
      int vInsets = this.getInsetTop() + this.getInsetBottom();
      int innerMax = maxW - hInsets;
      int innerMin = minW - hInsets;
      if (this.maxWidthProvider != null) {
         int limit = this.maxWidthProvider.resolve(maxW) - hInsets;
         if (limit < innerMax) {
            innerMax = limit;
         }
      }
      int minContent = 0;
      if (this.widthProvider != null) {
         minContent = this.widthProvider.resolve(maxW) - hInsets;
         if (minContent > innerMax) {
            minContent = innerMax;
         }
      }
      if (innerMin > innerMax) {
         innerMin = innerMax;
      }
      if (innerMin < 0) {
         innerMin = 0;
      }
      if (innerMax < 0) {
         innerMax = 0;
      }
      int innerH = maxH - vInsets;
      this.layout(innerMin, innerMax, innerH < 0 ? 0 : innerH);

      int w = this.contentWidth;
      if (w < minContent) {
         w = minContent;
      }
      if (this.fillWidth && w < innerMax) {
         w = innerMax;
      }
      int h = this.contentHeight;
      if (this.heightProvider != null) {
         int minH = this.heightProvider.resolve(maxH) - vInsets;
         if (h < minH) {
            h = minH;
         }
      }
      if (this.maxHeightProvider != null) {
         int limit = this.maxHeightProvider.resolve(maxH) - vInsets;
         if (limit >= 0 && h > limit) {
            h = limit;
         }
      }
      this.width = w + hInsets;
      this.height = h + vInsets;
      this.measured = true;
      this.needsRelayout = false;
      return this.height;
   }

   /**
    * Layout hook: sets contentWidth and contentHeight for the room given (insets excluded). The
    * base has no content.
    */
   protected void layout(int minW, int maxW, int maxH) {
      this.contentWidth = minW;
      this.contentHeight = 0;
   }

   /**
    * The container gives the component a new row width after layout; the content takes it.
    */
   protected void relayoutIfNeeded(int newWidth) {
      this.contentWidth = newWidth;
      this.width = newWidth + this.getInsetLeft() + this.getInsetRight();
   }

   /**
    * Lays the component out again with the room of its last layout; a change of size goes up to
    * the parent, or to the screen when there is none.
    */
   public void relayout() {
      int oldW = this.width;
      int oldH = this.height;
      if (this.lastMaxWidth > 0) {
         this.measure(this.lastMinWidth, this.lastMaxWidth, this.availableHeight);
      } else {
         this.needsRelayout = true;
      }
      if (oldW != this.width || oldH != this.height) {
         if (this.parent != null) {
            this.parent.relayout();
         } else {
            Display2 screen = this.getScreen();
            if (screen != null) {
               screen.invalidateLayout();
            }
         }
      }
      this.redraw();
   }

   public final void invalidate() {
      this.invalidate(true);
   }

   /**
    * Marks the layout stale. With now set a component already laid out is laid out again at
    * once; otherwise the next layout of the screen does it.
    */
   public void invalidate(boolean now) {
      this.measured = false;
      this.needsRelayout = true;
      if (now && this.lastMaxWidth > 0) {
         this.relayout();
         return;
      }
      for (Component c = this.parent; c != null; c = c.parent) {
         c.measured = false;
      }
      Display2 screen = this.getScreen();
      if (screen != null) {
         screen.invalidateLayout();
      }
      this.redraw();
   }

   /**
    * True when a change of content size needs a new layout, i.e. the component was laid out.
    */
   public boolean needsRelayout() {
      return this.lastMaxWidth > 0 || this.needsRelayout;
   }

   public final boolean isLaidOut() {
      return this.measured;
   }

   /**
    * Drops cached content (pixels, wrapped text) so the next paint rebuilds it.
    */
   public void refresh() {
      this.measured = false;
      this.redraw();
   }

   /**
    * The screen size changed: percentages in the style are resolved again on the new size.
    */
   public void resize(int w, int h) {
      this.baseWidth = w;
      this.baseHeight = h;
      if (this.styleRead && this.defaultAttributes != null) {
         this.readAttributes(this.defaultAttributes);
      }
      this.measured = false;
   }

   public void setLocation(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public int getPrefWidth() {
      return this.width;
   }

   public int getFlags() {
      return this.layoutFlags;
   }

   public void setFlags(int flags) {
      this.layoutFlags = flags;
   }

   public final int getInsetLeft() {
      return this.marginLeft + this.paddingLeft + (this.border != null ? this.border.left : 0);
   }

   public final int getInsetRight() {
      return this.marginRight + this.paddingRight + (this.border != null ? this.border.right : 0);
   }

   public final int getInsetTop() {
      return this.marginTop + this.paddingTop + (this.border != null ? this.border.top : 0);
   }

   public final int getInsetBottom() {
      return this.marginBottom + this.paddingBottom + (this.border != null ? this.border.bottom : 0);
   }

   /** Vertical centre alignment. */
   public final boolean isCentered() {
      return this.verticalCentered;
   }

   /** Bottom alignment. */
   public final boolean isEnd() {
      return this.bottomAligned;
   }

   public final boolean isHorizontalCentered() {
      return this.centerAligned;
   }

   public final boolean isRightAligned() {
      return this.rightAligned;
   }

   /**
    * The y of this component's bottom edge on its screen: the room a popup below it must leave
    * free at the top.
    */
   public final int textHeightLimit() {
      int top = this.y;
      for (Component c = this.parent; c != null; c = c.parent) {
         top += c.y + c.getInsetTop() + c.scrollY;
      }
      return top + this.height;
   }

   /**
    * The components inside this one; none for a leaf.
    */
   public Component[] getChildren() {
      return new Component[0];
   }

   // ------------------------------------------------------------------ painting

   /**
    * Paints at (x, y), the top-left corner of the margin box. left and right are the horizontal
    * edges of the area the component stands in; the paint hook gets them moved inside the
    * insets.
    */
   public void paint(int x, int y, int left, int right, Graphics2 g) {
      if (this.hidden) {
         return;
      }
      // A component painted without a size (a notice drawn straight on the screen) is laid out in
      // the room it is painted in.
      if (this.width == 0 && this.height == 0 && this.lastMaxWidth <= 0) {
         this.measure(right - left, right - left, GameScreen.getScreenHeight());
      }
      int boxX = x + this.marginLeft;
      int boxY = y + this.marginTop;
      int boxW = this.width - this.marginLeft - this.marginRight;
      int boxH = this.height - this.marginTop - this.marginBottom;
      if (this.background != null && boxW > 0 && boxH > 0) {
         this.background.draw(boxX, boxY, boxW, boxH, g);
      }
      if (this.border != null && boxW > 0 && boxH > 0) {
         this.border.paint(boxX, boxY, boxW, boxH, g);
      }
      int insetLeft = this.getInsetLeft();
      int insetRight = this.getInsetRight();
      this.paintContent(x + insetLeft, y + this.getInsetTop(), left + insetLeft, right - insetRight, g);
   }

   /**
    * Paint hook: draws the content with its top-left corner at (x, y). The base has no content.
    */
   protected void paintContent(int x, int y, int left, int right, Graphics2 g) {
   }

   /**
    * Asks the screen for a repaint.
    */
   public void redraw() {
      Display2 screen = this.getScreen();
      if (screen != null && screen.isShown()) {
         screen.scheduleRepaint();
      }
   }

   /**
    * Adds a rectangle given in this component's coordinates to dirty, in screen coordinates.
    */
   public final void markDirty(BoundsAccumulator dirty, int x, int y, int w, int h) {
      if (dirty == null) {
         return;
      }
      int ax = x;
      int ay = y;
      for (Component c = this; c != null; c = c.parent) {
         ax += c.x;
         ay += c.y;
         if (c.parent != null) {
            ax += c.parent.getInsetLeft();
            ay += c.parent.getInsetTop() + c.parent.scrollY;
         }
      }
      dirty.addRect(ax, ay, w, h);
   }

   // ------------------------------------------------------------------ time and visibility

   /**
    * Called on every tick of the screen. The base runs animate and marks the whole component
    * dirty when it changed something.
    */
   public void tick(long time, BoundsAccumulator dirty) {
      if (this.animate()) {
         this.markDirty(dirty, 0, 0, this.width, this.height);
      }
   }

   /**
    * Per-tick animation hook; true when the look changed. The base runs the animations of the
    * current style, which start when the style becomes the current one and again on a named
    * event (handleEvent).
    */
   protected boolean animate() {
      Attributes style = this.attributes;
      Attributes animated = this.animatedStyle;
      if (!this.animating || style == null || animated == null) {
         return false;
      }
      this.animating = style.applyAnimations(animated, System.currentTimeMillis() - this.animationStart);
      this.readAttributesWithState(animated, false);
      return true;
   }

   /**
    * Starts the animations of style from their beginning; a style without any stops them.
    */
   protected final void startAnimations(Attributes style) {
      if (style != null && style.getAnimations() != null) {
         this.animatedStyle = style.copy();
         this.animationStart = System.currentTimeMillis();
         this.animating = true;
      } else {
         this.animatedStyle = null;
         this.animating = false;
      }
   }

   /**
    * A named event of the screen (EventBus): when the current style has an animation of that
    * name, its animations start again.
    */
   public void handleEvent(String type, Object source) {
      Attributes style = this.attributes;
      if (type == null || style == null) {
         return;
      }
      BaseAnimation[] animations = style.getAnimations();
      if (animations == null) {
         return;
      }
      for (int i = 0; i < animations.length; i++) {
         BaseAnimation a = animations[i];
         if (a != null && type.equals(a.getName())) {
            this.startAnimations(style);
            this.redraw();
            return;
         }
      }
   }

   /** The screen of this component is shown; a paused component resumes first. */
   public void show() {
      if (this.paused) {
         this.paused = false;
         this.onResume();
      }
      this.shown = true;
      this.onShown();
   }

   /** The screen of this component is hidden. */
   public void hide() {
      this.shown = false;
      this.onHidden();
   }

   /** The screen is destroyed: painters and pending input stop until the next show. */
   public void pause() {
      this.paused = true;
      this.onSuspend();
   }

   protected void onShown() {
      this.showCommands(); // focused before its screen had it
      if (this.background != null) {
         this.background.init();
      }
      if (this.border != null) {
         this.border.onActivate();
      }
   }

   protected void onHidden() {
      if (this.border != null) {
         this.border.onDeactivate();
      }
      this.pressed = false;
   }

   protected void onSuspend() {
      if (this.background != null) {
         this.background.dispose();
      }
      this.pressed = false;
   }

   protected void onResume() {
      if (this.background != null) {
         this.background.init();
      }
   }

   /**
    * Fixes the width of the component (insets included) until its style is read again.
    */
   public void setWidth(int width) {
      this.widthProvider = new AttrValue(width, false);
      this.maxWidthProvider = this.widthProvider;
      this.invalidate(false);
   }

   public void setVisible(boolean visible) {
      if (this.hidden == visible) {
         this.hidden = !visible;
         this.invalidate(false);
      }
   }

   /**
    * Closes the popups the component has open. The base has none.
    */
   protected void hideChildren() {
      this.pressed = false;
   }

   // ------------------------------------------------------------------ screen

   /**
    * The screen of the nearest ancestor that has one.
    */
   public Display2 getScreen() {
      for (Component c = this; c != null; c = c.parent) {
         if (c.owner != null) {
            return c.owner;
         }
      }
      return null;
   }

   // ------------------------------------------------------------------ focus

   public boolean canFocus() {
      return this.kind != 0 && this.focusable && !this.hidden && !this.locked;
   }

   /**
    * Gives the component the focus, coming in the key direction given (1 up, 6 down, 0 none),
    * and applies the focused look: focusStyle when given, else key 1 of the normal style.
    * Returns the style applied, or null.
    */
   public Attributes onSelect(Attributes focusStyle, int direction) {
      this.readPendingStyle();
      this.focused = true;
      this.inputLocked = false;
      for (Component c = this.parent; c != null; c = c.parent) {
         c.childFocused = true;
      }
      this.focusX = -this.focusInsetX;
      this.focusY = -this.focusInsetY;
      this.focusWidth = this.width + 2 * this.focusInsetX;
      this.focusHeight = this.height + 2 * this.focusInsetY;
      Attributes applied = focusStyle != null ? focusStyle : this.getFocusAttributes();
      if (applied != null) {
         this.attach(applied);
      }
      this.showCommands();
      Display2 screen = this.getScreen();
      if (screen != null) {
         screen.notifyListener(this);
      }
      return applied;
   }

   /**
    * A focused component of the screen's list puts its commands on the screen's soft keys
    * (Display2.setCommands); the entries of the soft-key menu don't.
    */
   final void showCommands() {
      Display2 screen = this.getScreen();
      Component c = screen == null ? null : this;
      while (c != null && c != screen.mainList) {
         c = c.parent;
      }
      if (this.focused && this.commands != null && c != null) {
         Command2[] commands = this.getCommands();
         ItemList2 list = new ItemList2(commands.length);
         list.addAll(commands, 0, commands.length);
         screen.setCommands(list, this);
      }
   }

   /**
    * Takes the focus away and brings back the normal style.
    */
   protected void detach(Attributes focusStyle) {
      Display2 screen = this.getScreen();
      if (this.focused && screen != null && screen.focusItem == this) {
         screen.removeFromScreen(this);
      }
      this.focused = false;
      this.pressed = false;
      for (Component c = this.parent; c != null; c = c.parent) {
         c.childFocused = false;
      }
      if (this.defaultAttributes != null && this.attributes != this.defaultAttributes) {
         this.attributes = this.defaultAttributes;
         this.readAttributesWithState(this.defaultAttributes, true);
         this.startAnimations(this.defaultAttributes);
         this.redraw();
      }
   }

   /**
    * Puts a state style on the component (the focused look).
    */
   public void attach(Attributes stateStyle) {
      if (stateStyle != null && stateStyle != this.attributes) {
         this.readStateAttributes(stateStyle);
      }
   }

   /** Ends a press shown on the component. */
   public void clearHover() {
      this.pressed = false;
   }

   /** Ends a press and repaints when one was shown. */
   public void deactivate() {
      boolean wasPressed = this.pressed;
      this.clearHover();
      if (wasPressed) {
         this.redraw();
      }
   }

   /** Ignores the rest of the current key until the next press. */
   public void lockInput() {
      this.inputLocked = true;
   }

   // ------------------------------------------------------------------ keys

   /**
    * Key pressed. The base takes the fire key for a focusable component and fires on release.
    */
   protected boolean handleKeyPress(int keyCode, int keyType) {
      this.inputLocked = false;
      if (this.kind != 0 && Display2.isNonMenuKey(keyCode, keyType)) {
         this.pressed = true;
         return true;
      }
      return false;
   }

   /**
    * Key released. The fire key fires the command of a focusable component.
    */
   protected boolean handleKeyRelease(int keyCode, int keyType) {
      if (this.inputLocked) {
         return true;
      }
      if (this.kind != 0 && Display2.isNonMenuKey(keyCode, keyType)) {
         this.pressed = false;
         return this.activate();
      }
      return false;
   }

   /**
    * Key held down. The base repeats nothing.
    */
   protected boolean handleKeyRepeat(int keyCode, int keyType) {
      return this.inputLocked;
   }

   // ------------------------------------------------------------------ pointer

   public final boolean handlePointerPressed(int x, int y) {
      if (this.hidden) {
         return false;
      }
      return this.onPointerPressed(x, y);
   }

   public final boolean handlePointerReleased(int x, int y) {
      if (this.hidden) {
         this.pressed = false;
         return false;
      }
      return this.onPointerReleased(x, y);
   }

   public final boolean handlePointerDragged(int x, int y) {
      if (this.hidden) {
         return false;
      }
      return this.onPointerDragged(x, y);
   }

   /**
    * A press on a focusable component arms it; the release on it fires.
    */
   public boolean onPointerPressed(int x, int y) {
      if (this.kind != 0 && this.containsPoint(x, y)) {
         this.pressed = true;
         this.redraw();
         return true;
      }
      return false;
   }

   public boolean onPointerReleased(int x, int y) {
      if (this.pressed) {
         this.pressed = false;
         if (this.containsPoint(x, y)) {
            this.activate();
         }
         this.redraw();
         return true;
      }
      return false;
   }

   /**
    * Dragging off an armed component disarms it.
    */
   public boolean onPointerDragged(int x, int y) {
      if (this.pressed && !this.containsPoint(x, y)) {
         this.pressed = false;
         this.redraw();
         return true;
      }
      return false;
   }

   /**
    * (x, y) relative to the component's position.
    */
   public boolean containsPoint(int x, int y) {
      return x >= 0 && y >= 0 && x < this.width && y < this.height;
   }

   /**
    * The component under (x, y), relative to the position; this one or null for a leaf.
    */
   public Component itemAt(int x, int y) {
      return this.containsPoint(x, y) ? this : null;
   }

   // ------------------------------------------------------------------ commands

   /**
    * Runs the bound page task, or else fires the component's command. Returns false when there
    * is neither or nobody took the command.
    */
   public boolean activate() {
      if (this.action != null) {
         this.action.execute();
         return true;
      }
      if (this.command == null) {
         return false;
      }
      if (this.handleCommand(this.command)) {
         return true;
      }
      Display2 screen = this.getScreen();
      if (screen != null && screen.getListener() != null) {
         screen.getListener().onAction(this.command, screen);
         return true;
      }
      return false;
   }

   /**
    * Gives a command to the component's handler (or listener) when the command is one of its
    * own.
    */
   public boolean handleCommand(Command2 cmd) {
      if (cmd == null || (cmd != this.command && (this.commands == null || !this.commands.contains(cmd)))) {
         return false;
      }
      ActionListener handler = this.commandHandler != null ? this.commandHandler : this.listener;
      if (handler == null) {
         return false;
      }
      handler.onAction(cmd, this);
      return true;
   }

   /** Adds a command to the component's list only; it doesn't become the one the component fires. */
   public void addCommand(Command2 cmd) {
      if (cmd != null) {
         if (this.commands == null) {
            this.commands = new Vector();
         }
         if (!this.commands.contains(cmd)) {
            this.commands.addElement(cmd);
         }
         this.showCommands();
      }
   }

   /**
    * Adds a command of the component. The first command added becomes the fired one; a later
    * one replaces it only with asDefault.
    */
   public void addCommand(Command2 cmd, boolean asDefault) {
      if (cmd != null && (asDefault || this.command == null)) {
         this.command = cmd;
      }
      this.addCommand(cmd);
   }

   public void removeCommand(Command2 cmd) {
      if (this.commands != null) {
         this.commands.removeElement(cmd);
      }
      if (this.command == cmd) {
         this.command = this.commands != null && this.commands.size() > 0 ? (Command2)this.commands.elementAt(0) : null;
      }
      this.showCommands();
   }

   public void setCommand(Command2 cmd) {
      this.addCommand(cmd, true);
   }

   /**
    * The commands of the component, the fired one first.
    */
   public Command2[] getCommands() {
      int n = this.commands == null ? 0 : this.commands.size();
      Command2[] result = new Command2[n];
      for (int i = 0; i < n; i++) {
         result[i] = (Command2)this.commands.elementAt(i);
      }
      return result;
   }

   public void setListener(ActionListener listener) {
      this.listener = listener;
   }

   /**
    * Binds the page task (a WML do or anchor) this component runs when fired; the page then
    * hears its commands.
    */
   public void bindAction(RequestNode action, ActionListener page) {
      this.action = action;
      if (page != null) {
         this.listener = page;
         // A task made outside a form has no page yet; it runs against the page it is bound on.
         if (action != null && action.page == null && page instanceof BrowserPage2) {
            action.page = (BrowserPage2)page;
         }
      }
   }

   public RequestNode getAction() {
      return this.action;
   }

   public void setChangeListener(SlotChangeListener listener) {
      this.changeListener = listener;
   }

   /**
    * The user confirmed the component's current value (took a suggestion, ended an edit): it is
    * marked changed and the change listener hears of it.
    */
   public void commitSelection() {
      this.notifyChanged((byte)0);
   }

   /**
    * Marks the value as changed by the user and tells the change listener.
    */
   protected void notifyChanged(byte operation) {
      this.changed = true;
      if (this.changeListener != null) {
         this.changeListener.onItemChanged(this, operation);
      }
   }

   // ------------------------------------------------------------------ properties and state

   public void setAttribute(String key, Object value) {
      if (key == null) {
         return;
      }
      if (value == null) {
         if (this.properties != null) {
            this.properties.remove(key);
         }
         return;
      }
      if (this.properties == null) {
         this.properties = new Hashtable();
      }
      this.properties.put(key, value);
   }

   public Object getAttribute(Object key) {
      if (key == null || this.properties == null) {
         return null;
      }
      return this.properties.get(key);
   }

   /**
    * Writes the value of a form field: its id, then its value as text.
    */
   public void saveValue(DataOutputStream out) {
      try {
         out.writeInt(this.elementId);
         String value = this.getValueText();
         out.writeUTF(value == null ? "" : value);
      } catch (Exception e) {
      }
   }

   /**
    * The image of the page picture this component stands for, or null.
    */
   public ImageRenderData getImageData() {
      PictureItem picture = this.contentItem;
      return picture != null && picture.holder != null ? new ImageRenderData(picture.holder, null) : null;
   }

   /**
    * The value a form field sends; empty for components that hold none.
    */
   protected String getValueText() {
      return "";
   }

   // ------------------------------------------------------------------ second names
   // Files of the program call some members under these names; each hands over to the member
   // above.

   public int layoutAll(int minW, int maxW, int maxH) {
      return this.measure(minW, maxW, maxH);
   }

   public int setSize(int minW, int maxW, int maxH) {
      return this.measure(minW, maxW, maxH);
   }

   /**
    * Lays the component out like measure and returns its width instead of its height.
    */
   public int measureWidth(int minW, int maxW, int maxH) {
      this.measure(minW, maxW, maxH);
      return this.width;
   }

   public void onEvent(long time, BoundsAccumulator dirty) {
      this.tick(time, dirty);
   }

   public void onUpdate(long time, BoundsAccumulator dirty) {
      this.tick(time, dirty);
   }

   public Display2 getOwner() {
      return this.getScreen();
   }

   public Display2 getCurrentScreen() {
      return this.getScreen();
   }

   public Display2 getDisplay() {
      return this.getScreen();
   }

   public Display2 getMenuHost() {
      return this.getScreen();
   }

   public Display2 getHost() {
      return this.getScreen();
   }

   public Display2 getParentDisplay() {
      return this.getScreen();
   }

   public final void addBounds(BoundsAccumulator dirty, int x, int y, int w, int h) {
      this.markDirty(dirty, x, y, w, h);
   }

   public void refreshPage() {
      this.relayout();
   }

   public void refreshScreen() {
      this.redraw();
   }

   public void refreshItems() {
      this.refresh();
   }

   public boolean isInside(int x, int y) {
      return this.containsPoint(x, y);
   }

   public void applyStyle(Attributes style) {
      this.setStyle(style);
   }

   public void setAttributes(Attributes style) {
      this.setStyle(style);
   }

   public Attributes getStyle() {
      return this.attributes;
   }

   public void setPage(ActionListener page) {
      this.setListener(page);
   }

   public boolean trigger() {
      return this.activate();
   }

   public void release() {
      this.pause();
   }

   public boolean pointerPressed(int x, int y) {
      return this.handlePointerPressed(x, y);
   }

   public boolean pointerReleased(int x, int y) {
      return this.handlePointerReleased(x, y);
   }

   public boolean contains(int x, int y) {
      return this.containsPoint(x, y);
   }

   public void onDeselect() {
      this.detach(null);
   }

   public Component getParent() {
      return this.parent;
   }

   public void setCommand(Command2 cmd, boolean asDefault) {
      this.addCommand(cmd, asDefault);
   }

   public void setActionListener(ActionListener listener) {
      this.setListener(listener);
   }

   public void setProperty(String key, Object value) {
      this.setAttribute(key, value);
   }

   public Object getProperty(Object key) {
      return this.getAttribute(key);
   }

   public void putData(String key, Object value) {
      this.setAttribute(key, value);
   }

   public Object getData(Object key) {
      return this.getAttribute(key);
   }

   public Object getValue(String key) {
      return this.getAttribute(key);
   }

   public void setItemText(Attributes style) {
      this.readAttributes(style);
      this.invalidate(false);
   }

   public boolean pressKey(int keyCode, int keyType) {
      return this.handleKeyPress(keyCode, keyType);
   }

   public void draw(int x, int y, int left, int right, Graphics2 g) {
      this.paint(x, y, left, right, g);
   }
}
