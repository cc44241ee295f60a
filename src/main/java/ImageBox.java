/*
 * Lazily loads an image from a URL on its first draw and draws it inside the given box, shifted by
 * offsets resolved against the box size and placed by lcdui anchor bits. The clip is saved before
 * drawing and restored after; init forces a reload on the next draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBox extends Drawable
{   private Image image;
    private int alignment;
    private AttrValue xOffset, yOffset;
    private String imageUrl;
    private boolean loaded;
    private int clipIndex;
    private boolean centered;
    public ImageBox(String url, int flags, int x)
    {   this(-1, url, flags, new AttrValue(0), new AttrValue(x));}
    public ImageBox(){}
    private ImageBox(int clip, String url, int flags, AttrValue xOff, AttrValue yOff)
    {   clipIndex = -1;
        imageUrl = url;
        alignment = flags;
        xOffset = xOff;
        yOffset = yOff;
        // A value of 3 means centred both ways, so the image's centre is drawn at the box centre.
        centered = (alignment == 3);
        // A null URL counts as already loaded, so draw never tries to load it.
        loaded = (url == null);}
    public final void draw(int x, int y, int w, int h, Graphics2 g)
    {   int oldX = 0, oldY = 0, oldW = 0, oldH = 0;
        // Load if first draw after creation/clearing
        if(!loaded)
        {   try
            {   image = Utils.loadImage(imageUrl,false);}
            catch (Exception e)
            {}
            // Set even when loading throws, so a failing URL is attempted once per init.
            loaded = true;
        }
        // Set clip
        if (clipIndex != -1)
        {   g.useClip(clipIndex);
            g.clipRect(x, y, w, h);}
        // Calculate final image draw position
        x += xOffset.resolve(w);
        y += yOffset.resolve(h);
        // save current clip
        oldX=g.getClipX();
        oldY=g.getClipY();
        oldW=g.getClipWidth();
        oldH=g.getClipHeight();
         // Draw the image
        g.setClip(x,y,w,h);
        if (image != null)
        {   if (centered)
            {   int drawX = x + (w/2);
                int drawY = y + (h/2);
                g.drawImage(image, drawX, drawY, Graphics.VCENTER | Graphics.HCENTER);}
            else
            {   if ((alignment & 1) == 1)
                { x += w/2;}
                else if ((alignment & 8) == 8)
                { x += w;}
                if ((alignment & 2) == 2)
                { y += h/2;}
                else if ((alignment & 0x20) == 0x20)
                { y += h;}
                g.drawImage(image, x, y, alignment);}}
        // Restore old clip
        g.restoreClip(oldX,oldY,oldW,oldH);}
    public final void init()
    {   if (imageUrl != null)
        {   loaded = false;
            image = null;}}
    public final void attach(Attributes attribs)
    { }

}
