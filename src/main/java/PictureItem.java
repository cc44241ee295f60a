import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An inline image of the page model. The proxy stream (PageLoader) gives it a caption; the WML
 * renderer gives it the wrapped alt text (textLines, textFont, textAlign) and the sizes written
 * in the markup (fixedWidth/fixedHeight with cropHeight/rowCount). BrowserPage2.placeImage fits it
 * to its decoded image once it has arrived (laidOut).
 */
public class PictureItem extends Item {
    /** The picture's title from the page stream. */
    public String caption;
    /** The shared holder of the image bytes and the decoded image. */
    public ImageHolder holder;
    /** The width / height came from the markup and is kept when the image arrives. */
    public boolean fixedWidth;
    public boolean fixedHeight;
    /** Set once the picture was placed with its real image size. */
    public boolean laidOut;
    public int specifiedWidth;
    public int specifiedHeight;
    /** The width asked for in the markup (WML width attribute). */
    public int cropHeight;
    /** The height asked for in the markup (WML height attribute). */
    public int rowCount;
    /** Vertical alignment on its line: 0 bottom, 1 middle, 2 top. */
    public int valign;
    /** Alignment of the alt text: 0 left, 1 middle, 2 right. */
    public int textAlign;
    /** The alt text, wrapped to the picture width; shown while no image is there. */
    public String[] textLines;
    public Font textFont;
    /** First alt text line shown. */
    public int lineOffset;

    public PictureItem() {
        super();
    }

    /**
     * The focus stand-in of a picture that takes the focus: it leads nowhere (element id -1);
     * the reader view hangs the picture on it (contentItem).
     */
    public Component createComponent(BrowserPage2 bp) {
        TextBlock picture = new TextBlock(null, this.caption);
        picture.elementId = -1;
        return picture;
    }

    /**
     * Draws the image clipped to the item's box, or, while it is missing, a frame with the alt
     * text or the caption.
     */
    public void paint(BrowserPage2 bp, int x, int y, byte style, Graphics2 g) {
        Graphics graphics = g.graphics;
        int w = this.width;
        int h = this.height;
        Image image = this.holder != null ? this.holder.getImage() : null;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        g.clipRect(x, y, w, h);
        int color = graphics.getColor();
        Font font = graphics.getFont();
        if (image != null) {
            g.drawImage(image, x + (w - image.getWidth()) / 2, y + (h - image.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(style == 1 ? 0x808080 : 0xC0C0C0);
            g.drawRect(x, y, w - 1, h - 1);
            String[] lines = this.textLines;
            if (lines == null && this.caption != null) {
                lines = new String[] {this.caption};
            }
            if (lines != null) {
                Font f = this.textFont != null ? this.textFont : Font.getDefaultFont();
                graphics.setFont(f);
                graphics.setColor(style == 1 ? 0xFFFFFF : 0x404040);
                int lineY = y + 1;
                for (int i = this.lineOffset; i < lines.length && lineY < y + h; i++) {
                    String line = lines[i];
                    int lineX;
                    if (this.textAlign == 1) {
                        lineX = x + (w - f.stringWidth(line)) / 2;
                    } else if (this.textAlign == 2) {
                        lineX = x + w - 1 - f.stringWidth(line);
                    } else {
                        lineX = x + 1;
                    }
                    g.drawString(line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                    lineY += f.getHeight();
                }
            }
        }
        graphics.setFont(font);
        graphics.setColor(color);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }
}
