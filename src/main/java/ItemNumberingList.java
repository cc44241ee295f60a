/**
 * Numbers its items 1, 2, 3 and so on, labelling at most the first 99, before the normal layout.
 */
public final class ItemNumberingList extends BaseContainer
{
    public ItemNumberingList()
    {
    }

    protected final void layoutItems(Component labels, int startX, int startY, int spacing)
    {
        ItemList list;
        // The cap keeps labels to at most two digits; items after the 99th keep whatever label
        // they had.
        int count = Math.min((list = (ItemList)labels).size(), 99);
        for(int i = 0; i < count; i++)
        {
            ((CommandItem) list.itemAt(i)).setLabel(Integer.toString(i + 1));
        }

        super.layoutItems(labels, startY, startY, spacing);
    }
}
