/**
 * A text run of a link (the runs of the smart "next page" link among them). Its key into the
 * page's link table is the item's link id.
 */
public class ItemFactory extends TextRun {

    public ItemFactory() {
        super();
    }

    /**
     * The focus stand-in of the link: a text block with the link's text, whose element id is the
     * link id (BrowserPage2 resolves its address from it); a WML link runs its task.
     */
    public Component createComponent(BrowserPage2 bp) {
        TextBlock link = new TextBlock(null, this.chars == null ? null : new String(this.chars));
        link.elementId = this.id;
        if (this.node != null) {
            link.bindAction(this.node, bp);
        }
        return link;
    }

    /** Links are drawn in blue. */
    public int getDefaultColor() {
        return 0x0000EE;
    }
}
