/**
 * A text run of a link (the runs of the smart "next page" link among them). Its key into the
 * page's link table is the item's link id.
 */
public class ItemFactory extends TextRun {

    public ItemFactory() {
        super();
    }

    /** Links are drawn in blue. */
    public int getDefaultColor() {
        return 0x0000EE;
    }
}
