/*
 * Draws a horizontal bar from three images, a start cap, a repeated middle tile and an end cap,
 * over an optional background fill. The images load lazily on the first draw after construction or
 * init(), and init() drops them so the next draw reloads them. Drawing saves the clip, narrows it
 * so tiles stop short of the end cap, then restores it before placing the end cap at the right
 * edge.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBar extends Drawable {

    private Image START_IMG;
    private Image MIDDLE_IMG;
    private Image END_IMG;
    private int bgColor;
    private boolean ready;
    private String startImageName;
    private String middleImageName;
    private String endImageName;
    private int alignment;
    private boolean centered;
    private AttrValue xOffset;
    private AttrValue yOffset;

    public ImageBar(int color, String startName, String middleName, String endName, int align) {
    	this(color, startName, middleName, endName, align, new AttrValue(0), new AttrValue(0));
    }

    private ImageBar(int color, String startName, String middleName, String endName, int align, 
    	AttrValue xOffset, AttrValue yOffset) {
        bgColor = color;
        startImageName = startName;
        middleImageName = middleName;
        endImageName = endName;
        this.alignment = align;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        // Only the exact HCENTER|VCENTER pair counts; with it, draw shows just the start image
        // centred in the area.
        centered = align == (Graphics.HCENTER | Graphics.VCENTER);
        // With no start name there is nothing to load, so draw skips loading and, with START_IMG
        // null, stops after the fill.
        ready = startName == null;
    }

    public final void draw(int x, int y, int width, int height, Graphics2 g) {
    	int middleCount;
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;
        int drawX;
        int k;
        int l;
        if(!ready){
            try {
                START_IMG = Utils.loadImage(startImageName, false);
                MIDDLE_IMG = Utils.loadImage(middleImageName, false);
                END_IMG = Utils.loadImage(endImageName, false);
                
            } catch (Exception ex) {}
            // Set even when loading threw, so a failed load is not retried on each draw until
            // init() resets the flag.
            ready = true;
        }
        if(!ready){
        	return;
        }
        if(bgColor != -1){
            g.setColor(bgColor);
            // The fill leaves a 30-pixel band at the top of the area unpainted.
            g.fillRect(x, y + 30, width, height - 30);
        }
        if(START_IMG == null || MIDDLE_IMG == null || END_IMG == null) {
            return;
        }
        // Example: width 100, caps 10 each and tile 8 give (100-20)/8+1 = 11 tiles; the extra tile
        // covers the remainder and its overflow is cut by the clip below.
        middleCount = (width - START_IMG.getWidth() - END_IMG.getWidth()) / MIDDLE_IMG.getWidth() + 1;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        g.clipRect(x, y, width - END_IMG.getWidth(), height + 5);
        k = x + xOffset.resolve(width);
        l = y + yOffset.resolve(height);
        if(START_IMG != null) {
            if(centered) {
                // Width and height are reused here as the centre point passed to drawImage.
                width = (k + width / 2) - 0;
                height = (l + height / 2) - 0;
                g.drawImage(START_IMG, width, height, Graphics.HCENTER | Graphics.VCENTER);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
            //完整显示ImageBar
           if((alignment & Graphics.HCENTER) == Graphics.HCENTER)
                k += width / 2;
            else if((alignment & Graphics.RIGHT) == Graphics.RIGHT)
                k += width;
            if((alignment & Graphics.VCENTER) == Graphics.VCENTER)
                l += height / 2;
            else if((alignment & Graphics.BOTTOM) == Graphics.BOTTOM)
                l += height;
           g.drawImage(START_IMG, k, l, alignment);
             drawX = k + START_IMG.getWidth();
            for(int j = 0; j < middleCount; j++) {
                g.drawImage(MIDDLE_IMG, drawX, l, alignment);
                drawX += MIDDLE_IMG.getWidth();
            }

            // The end cap's x is the right edge minus its width; it is drawn after the clip is
            // restored so the narrowed clip does not cut it off.
            x = x + width - END_IMG.getWidth();
            // restore the clip saved before drawing the bar
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.drawImage(END_IMG, x, l, alignment);
        }
    }

    public final void init() {
        if(startImageName != null) {
            ready = false;
            START_IMG = null;
            MIDDLE_IMG = null;
            END_IMG = null;
        }
    }

    public final void attach(Attributes attributes) {}

    public ImageBar() {}
}
