/*
 * Draws a Caption as a row of frameCount equal image slots, of which a run of visibleFrames slots
 * is lit, and that run may wrap past the last slot to the start. When the Caption's maximum is -1
 * and its value is 2, tick sets frameFlag at most once per frameDuration and requests a refresh,
 * and the next paint moves the run one slot along. Otherwise paint places the run by the value's
 * percentage of the maximum. layout must run before painting, because it stores the Caption and
 * computes frameDivision.
 */
import javax.microedition.lcdui.Image;

public final class SpinnerRing extends BaseIndicator {

    private int frameCount = 8;
    private int visibleFrames = 3;

    private Image emptyImage = null;
    private Image singleImage = null;
    private Image filledImage = null;

    private int frameOffset = 0;
    private int filledStart = -1;
    private int filledFrames = -1;
    private int visibleItemWidth = 10;
    private boolean intermediate;

    /**
     * The number of start positions in percentage mode. A full value puts the run's last slot on
     * the last slot. Example: 8 slots, 3 visible gives 5, and a value of 50 of 100 starts the run
     * at 2.
     */
    private int frameDivision;

    private transient Caption track;
    private long lastFrame;
    private long frameDuration = 0;
    private boolean frameFlag = false;

    @Override
    protected final void layout(Component item, int x, int width,
                                  int rowHeight) {
        this.track = (Caption) item;
        intermediate = (track.getMaxValue() == -1) && (track.getValue() == 2);
        if (!intermediate)
            frameDivision = frameCount - visibleFrames;

        this.width = width;
        this.height = visibleItemWidth;
    }

    @Override
    protected final void applyStyle(Attributes xml) {
        super.applyStyle(xml);
        String val;
        Integer i;

        // The empty image's width becomes the component's height in layout.
        if ((val = xml.getString(280)) != null) {
            emptyImage = Utils.loadImage(val);
            visibleItemWidth = emptyImage.getWidth();
        }

        if ((i = xml.getInteger(282)) != null) {
            frameCount = i.intValue();
        }

        if ((val = xml.getString(281)) != null) {
            singleImage = Utils.loadImage(val);
        }

        if ((i = xml.getInteger(283)) != null) {
            visibleFrames = i.intValue();
        }



        // The filled image marks the inner slots of the run, all but the first and last, and only
        // when more than two slots are visible; 5 visible gives filledStart 1 and filledFrames 3.
        // This relies on visibleFrames being read above.
        if ((val = xml.getString(284)) != null) {
            filledImage = Utils.loadImage(val);
            if (visibleFrames > 2) {
                filledStart = 1;
                filledFrames = visibleFrames - 2;
            }
        }
    }

    @Override
    protected final void applyAttributes(Attributes xml, boolean isAuto) {
        super.applyAttributes(xml, isAuto);
        Integer i;

        if ((i = xml.getInteger(291)) != null) {
            frameDuration = i.intValue();
        }

    }

    @Override
    public final void tick(long time,
                                   BoundsAccumulator refreshBounds) {
        // Wrapping happens here, before paint's increment, so paint may see frameOffset equal to
        // frameCount; the modulo in the lit-range test draws that the same as 0.
        if (intermediate && (time - lastFrame) > frameDuration) {
            frameFlag = true;
            frameOffset %= frameCount;
            lastFrame = time;
            refresh(this.track, refreshBounds);
        }
    }

    @Override
    protected final void paint(Component item, int x, int y,
                                     int height, int rowHeight, Graphics2 g) {
        // Clearing the flag means one tick moves the run by exactly one slot, however many paints
        // follow.
        if (frameFlag) {
            frameOffset++;
            frameFlag = false;
        }

        if (!intermediate) { //not continuous anymore (percentage based)
            frameOffset =
                    ((track.getValue() * 100) / track.getMaxValue() * frameDivision) / 100;
        }

        // Slots divide the width evenly; any leftover pixels stay at the right end.
        int tickWidth = width / frameCount;

        for (int i = 0; i < frameCount; i++) {
            int frameX = (tickWidth * i);

            Image filled;
            // The lit run spans frameOffset through (frameOffset + visibleFrames - 1) mod
            // frameCount, and when that end wraps below the start the test becomes an "or".
            // Example: 8 slots, 3 visible, offset 6 lights slots 6, 7 and 0. A lit slot uses
            // filledImage where frameImageAt matches and singleImage otherwise; an unlit slot uses
            // emptyImage.
            Image image = frameOffset <= ((frameOffset + visibleFrames - 1) % frameCount) ?
                          (i >= frameOffset &&
                            i <= ((frameOffset + visibleFrames - 1) % frameCount)) ?
                          (filledStart != -1 && (filled = this.frameImageAt(frameOffset, i)) != null) ?
                          filled : singleImage :
                          emptyImage
                          : (i >= frameOffset ||
                             i <= ((frameOffset + visibleFrames - 1) % frameCount)) ?
                            (filledStart != -1 && (filled = this.frameImageAt(frameOffset, i)) != null) ?
                             filled : singleImage : emptyImage;

            if (image != null) {
                g.drawImage(image, x + frameX, y,
                            (0));
            }
        }
    }

    /**
     * Applies the same wrap-around range test, shifted filledStart slots into the run and
     * filledFrames slots long. With offset 6, filledStart 1 and one filled frame on 8 slots, only
     * slot 7 matches.
     */
    private Image frameImageAt(int offset, int i) {
        int start = (offset + filledStart) % frameCount;
        int end = (offset + filledStart + (filledFrames - 1)) %
                   frameCount;

        if (start <= end) {
            if (i >= start && i <= end) {
                return filledImage;
            }
        } else {
            if (i >= start || i <= end) {
                return filledImage;
            }
        }
        return null;
    }

    @Override
    protected final boolean accepts(Component item) {
        return (item instanceof Caption);
    }
}
