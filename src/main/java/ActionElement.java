/**
 * The clickable overlay of an image link: an item with the link's bounds and id laid over the
 * picture it belongs to (PageLoader sets element; the WML renderer sets pictureId, and
 * BrowserPage2 copies the picture's bounds onto it once the picture is placed).
 */
public class ActionElement extends Item {
    /** The picture under this link. */
    public PictureItem element;
    /** The id of the picture under this link. */
    public int pictureId;

    public ActionElement() {
        super();
    }

    /**
     * The focus stand-in of the image link: its element id is the link id; a WML link runs its
     * task.
     */
    public Component createComponent(BrowserPage2 bp) {
        TextBlock link = new TextBlock(null, null);
        link.elementId = this.id;
        if (this.node != null) {
            link.bindAction(this.node, bp);
        }
        return link;
    }

    /** The overlay itself is invisible: the picture under it paints the link. */
    public void paint(BrowserPage2 bp, int x, int y, byte style, Graphics2 g) {
    }
}
