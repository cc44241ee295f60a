/**
 * Flows children left to right into rows no wider than maxW, stacking rows with gap between them,
 * then takes the summed height and widest row as its own size.
 */
public final class WrapLayout extends BaseContainer
{   protected final void layoutItems(Component comp, int preW, int maxW, int scrollbarW)
    {    super.layoutItems(comp,preW,maxW,scrollbarW);

        // calculate the total height required by the field children
        Component[] elements = owner.getChildren();
        int height = 0, i;
        int rowStart = 0;
        int rowHeight = 0;
        int rowWidth = 0;
        int maxRowWidth = 0;
        for (i = 0; i < elements.length; i++)
        {   Component child = elements[i];
            int flags = child.getFlags();

            // close the current row if a new line is forced before this
            // child or the child doesn't fit into the remaining space
            if (((flags & 256) == 256)
                    || ((rowWidth + child.getPrefWidth()) > maxW))
            {
                // A zero rowHeight means the end-of-row check below already closed this row, so it
                // is not aligned or counted twice.
                if(rowHeight!=0)
                {   alignRow(elements, rowStart, i - 1, rowWidth, rowHeight, maxW);
                    height += rowHeight + gap;
                    rowHeight = 0;
                }
                // adjust the row width
                if (rowWidth > maxRowWidth)
                  maxRowWidth = rowWidth;
                rowWidth = 0;
                rowStart = i;
             }
            // Positions are relative to the row start; alignRow shifts x and adjusts y once the
            // row's width and height are known.
            child.x = rowWidth;
            child.y = height;
            // special case for children that are wider than the field
            // itself
            if (child.width > maxW)
              child.measure(maxW - rowWidth,maxW - rowWidth, scrollbarW);
            rowWidth += child.width;
            // expand the row height to hold this child if necessary
            if (child.height > rowHeight)
              rowHeight = child.height;
            // close the row if we run out of space (row wrap at right margin),
            // if explicitly requested to wrap rows here or at the last child
            if ((rowWidth >= maxW)
                 || ((flags & 512) == 512)
                 || (i == (elements.length - 1)))
            {   if (rowHeight != 0)
                {   alignRow(elements, rowStart, i, rowWidth, rowHeight, maxW);
                    height += rowHeight + gap;
                    rowHeight = 0;
                }
                // adjust the row width
                if (rowWidth > maxRowWidth)
                  maxRowWidth = rowWidth;
                rowWidth = 0;
                rowStart = i + 1;
            }
        }
        if (rowWidth != 0)
        {   if (rowHeight != 0)
            {   alignRow(elements, rowStart, elements.length - 1,
                             rowWidth, rowHeight, maxW);
                height += rowHeight;
            }
            // adjust the row width
            if (rowWidth > maxRowWidth)
              maxRowWidth = rowWidth;
        }
        // now we know how big we are
        this.height = height;
        this.width = maxRowWidth;
    }
    /**
     * Aligns children start..end inclusive. With maxWidth 100 and rowWidth 60, centering shifts
     * each child by 20 and right alignment by 40.
     */
    private void alignRow(Component[] row, int start, int end,
                           int rowWidth, int rowHeight, int maxWidth)
    {   int rowX = 0;
        if (alignCenter)
          rowX = (maxWidth - rowWidth) / 2;
        else if (alignRight)
          rowX = maxWidth - rowWidth;
        while (start <= end)
        {   Component child = row[start];
            int flags = child.getFlags();
            // 0x30 is tested first because it contains the 0x20 bit; 0x30 centers vertically, 0x20
            // alone bottom-aligns.
            if ((flags & 0x30) == 0x30)
              child.y += (rowHeight - child.height) / 2;
            else if ((flags & 0x20) == 0x20)
              child.y += rowHeight - child.height;
             child.x += rowX;
            // Only the row's last child with flag 2 is pinned to the right edge, overriding the
            // shift.
            if ((start == end) && ((flags & 2) == 2))
              child.x = maxWidth - child.width;
            start++;
        }
    }
}
