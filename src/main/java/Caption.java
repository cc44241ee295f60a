/**
 * A gauge shown on the canvas: the busy spinner of long presses and dialogs, the upload icon of
 * text fields. As with lcdui Gauge, a maximum of -1 with value 2 means an indefinite, running
 * gauge; otherwise value runs from 0 to the maximum. It is drawn by a BaseIndicator chosen from
 * the images its style gives: frame images (367) an AnimatedImageItem, a ring of lit images
 * (275) a SpinnerItem, a row of frames (280) a SpinnerRing.
 */
public class Caption extends Component {
   private final String label;
   private final boolean interactive;
   private int maxValue;
   private int value;
   private BaseIndicator indicator;

   public Caption(String label, boolean interactive, int maxValue, int value, Attributes style) {
      super(label, 0, interactive ? 3 : 0, style);
      this.label = label;
      this.interactive = interactive;
      this.maxValue = maxValue;
      this.value = value;
   }

   public final String getLabel() {
      return this.label;
   }

   public final boolean isInteractive() {
      return this.interactive;
   }

   public final int getMaxValue() {
      return this.maxValue;
   }

   public final int getValue() {
      return this.value;
   }

   /**
    * Moves the gauge; the indicator is laid out again for the new value.
    */
   public final void setValue(int value) {
      if (value != this.value) {
         this.value = value;
         this.measured = false;
         this.redraw();
      }
   }

   public final void setMaxValue(int maxValue) {
      if (maxValue != this.maxValue) {
         this.maxValue = maxValue;
         this.measured = false;
         this.redraw();
      }
   }

   /**
    * Picks the indicator for the style, or keeps the current one when the style names no
    * images.
    */
   public void readAttributesWithState(Attributes style, boolean full) {
      super.readAttributesWithState(style, full);
      BaseIndicator chosen = this.indicator;
      if (style.getString(367) != null) {
         if (!(chosen instanceof AnimatedImageItem)) {
            chosen = new AnimatedImageItem();
         }
      } else if (style.getString(275) != null) {
         if (!(chosen instanceof SpinnerItem)) {
            chosen = new SpinnerItem();
         }
      } else if (style.getString(280) != null) {
         if (!(chosen instanceof SpinnerRing)) {
            chosen = new SpinnerRing();
         }
      }
      // A state style laid over the normal one keeps the indicator as it is.
      if (chosen != null && chosen.accepts(this) && (full || chosen != this.indicator)) {
         chosen.applyStyle(style);
         chosen.applyAttributes(style, full);
         this.indicator = chosen;
      }
   }

   protected void layout(int minWidth, int maxWidth, int maxHeight) {
      BaseIndicator view = this.indicator;
      if (view == null) {
         this.contentWidth = 0;
         this.contentHeight = 0;
         return;
      }
      view.item = this;
      view.layout(this, minWidth, maxWidth, maxHeight);
      this.contentWidth = view.width;
      this.contentHeight = view.height;
   }

   /**
    * A caption painted before any layout (the upload icon of a text field) lays itself out in
    * the room it is given.
    */
   public void paint(int x, int y, int left, int right, Graphics2 g) {
      if (!this.measured) {
         int room = right > left ? right - left : GameScreen.getScreenWidth();
         this.measure(room, room, GameScreen.getScreenHeight());
      }
      super.paint(x, y, left, right, g);
   }

   protected void paintContent(int x, int y, int left, int right, Graphics2 g) {
      if (this.indicator != null) {
         this.indicator.paint(this, x, y, left, right, g);
      }
   }

   public void tick(long time, BoundsAccumulator dirty) {
      super.tick(time, dirty);
      if (this.indicator != null) {
         this.indicator.tick(time, dirty);
      }
   }
}
