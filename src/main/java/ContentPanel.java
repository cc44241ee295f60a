/**
 * Adds a text block to the soft-key menu screen and places it in a band above the item list.
 * layout sizes the band to the larger of the inherited menuWidth and the text block's measured
 * height. It aligns the text block and the select and cancel keys inside that band, then places
 * the item list below it. Key and pointer events go to the text block first, but only while
 * isActive is false and the block's styleType is nonzero. They fall back to the superclass when
 * the block does not consume them.
 */
public final class ContentPanel
    extends SoftKeyMenu
{

    /**
     * Starts with no name and no text; its look comes from the attributes read in applyTheme.
     */
    Component contentBox = new TextBlock( null, null, Utils.constants[49] );

    public ContentPanel( Display2 display, Attributes attributes )
    {
        super( display, attributes );
    }

    public final void applyTheme( Attributes attributes )
    {
        super.applyTheme( attributes );
        Attributes attributes1;
        // Key 2 holds a nested Attributes set meant for the text block; it is read only when
        // present.
        if ( ( attributes1 = (Attributes) attributes.get( 2 ) ) != null )
        {
            contentBox.readAttributes( attributes1 );
        }
        Attributes attributes2;
        // Read after the panel's own set, so the sub-menu item's key-2 attributes override values
        // both sets define.
        if ( subMenuItem != null && ( attributes2 = (Attributes) subMenuItem.attributes.get( 2 ) ) != null )
        {
            contentBox.readAttributes( attributes2 );
        }
    }

    protected final void layout( int l, int w, int h )
    {
        super.layout( l, w, h );
        Component textBlock1;
        // The band height is the larger of menuWidth and what measure returns; e.g. menuWidth 30
        // and a measured 18 give a 30-pixel band.
        int y = Math.max( menuWidth, ( textBlock1 = contentBox ).measure( w, w, h ) );
        SubMenuItem menuItem = selectKey;
        SubMenuItem cancelItem = cancelKey;
        // In a band taller than the text block, a centered or end-aligned block is shifted down
        // and both keys sit at the top. Otherwise the text starts at the top and each key is
        // aligned in the band. E.g. band 30 with a centered 18-tall block gives y = 6.
        if ( y > textBlock1.height )
        {
            if ( textBlock1.isCentered() )
            {
                textBlock1.y = ( y - textBlock1.height ) / 2;
            }
            else if ( textBlock1.isEnd() )
            {
                textBlock1.y = y - textBlock1.height;
            }
            menuItem.y = 0;
            cancelItem.y = 0;
        }
        else
        {
            textBlock1.y = 0;
            if ( menuItem.isCentered() )
            {
                // The shift binds after the subtraction, so this is (y - height) / 2 rounded down.
                menuItem.y = y - menuItem.height >> 1;
            }
            else if ( menuItem.isEnd() )
            {
                menuItem.y = y - menuItem.height;
            }
            else
            {
                menuItem.y = 0;
            }
            if ( cancelItem.isCentered() )
            {
                cancelItem.y = y - cancelItem.height >> 1;
            }
            else if ( cancelItem.isEnd() )
            {
                cancelItem.y = y - cancelItem.height;
            }
            else
            {
                cancelItem.y = 0;
            }
        }
        int menuHeight;
        // Storing the band height back into menuWidth means the Math.max above starts from at
        // least this value on the next layout, unless super.layout changes it.
        menuWidth = menuHeight = y;
        if ( textBlock1.isHorizontalCentered() )
        {
            textBlock1.x = ( w - textBlock1.width ) / 2;
        }
        else if ( textBlock1.isRightAligned() )
        {
            textBlock1.x = w - textBlock1.width;
        }
        else
        {
            textBlock1.x = 0;
        }
        ItemList menuView;
        // The list goes in the space under the band: centered, at the bottom, or directly below.
        // E.g. h 200, band 30 and a centered 100-tall list give y = 30 + 70 / 2 = 65.
        if ( ( menuView = this.menuView ).isCentered() )
        {
            menuView.y = menuHeight + ( h - ( menuHeight + menuView.height ) ) / 2;
        }
        else if ( menuView.isEnd() )
        {
            menuView.y = menuHeight + ( h - ( menuHeight + menuView.height ) );
        }
        else
        {
            menuView.y = menuHeight;
        }
        if ( menuView.isHorizontalCentered() )
        {
            menuView.x = ( w - menuView.width ) / 2;
        }
        else if ( menuView.rightAligned )
        {
            menuView.x = w - menuView.width;
        }
        else
        {
            menuView.x = 0;
        }
    }

    protected final void paintContent( int l, int t, int r, int b, Graphics2 graphics )
    {
        super.paintContent( l, t, r, b, graphics );
        Component textBlock1;
        // Moves the origin by the text block's position from layout before painting it.
        l += ( textBlock1 = contentBox ).x;
        t += textBlock1.y;
        textBlock1.paint( l, t, l, l + textBlock1.width, graphics );
    }

    public final void tick( long l, BoundsAccumulator boundsAccumulator )
    {
        super.tick( l, boundsAccumulator );
        contentBox.tick( l, boundsAccumulator );
    }

    protected final boolean isPointerInKeyBar( int y )
    {
        // Only a y above clipTop counts as inside the key bar.
        if ( y < clipTop )
        {
            return true;
        }
        return false;
    }

    protected final boolean handleKeyPress( int keyCode, int modifiers )
    {
        Component component;
        // The && chain short-circuits, so the text block is never called while the panel is active
        // or its styleType is 0.
        boolean processed = !isActive && ( component = contentBox ).styleType != 0 &&
                component.handleKeyPress( keyCode, modifiers );
        // Returns true if the text block or the superclass handled the key; the superclass is
        // skipped once the block consumed it.
        if ( !processed && !super.handleKeyPress( keyCode, modifiers ) )
        {
            return false;
        }
        return true;
    }

    protected final boolean handleKeyRelease( int keyCode, int modifiers )
    {
        Component component;
        boolean processed = !isActive && ( component = contentBox ).styleType != 0 &&
                component.handleKeyRelease( keyCode, modifiers );
        if ( !processed && !super.handleKeyRelease( keyCode, modifiers ) )
        {
            return false;
        }
        return true;
    }

    protected final boolean handleKeyRepeat( int keyCode, int modifiers )
    {
        Component component;
        boolean processed = !isActive && ( component = contentBox ).styleType != 0 &&
                component.handleKeyRepeat( keyCode, modifiers );
        if ( !processed && !super.handleKeyRepeat( keyCode, modifiers ) )
        {
            return false;
        }
        return true;
    }

    public final boolean onPointerDragged( int x, int y )
    {
        Component component;
        // Pointer coordinates are made relative to the text block by subtracting its x and y, as
        // in the press and release handlers below.
        boolean processed = !isActive && ( component = contentBox ).styleType != 0 &&
                component.onPointerDragged( x - component.x, y - component.y );
        if ( !processed && !super.onPointerDragged( x, y ) )
        {
            return false;
        }
        return true;
    }

    public final boolean onPointerPressed( int x, int y )
    {
        Component component;
        boolean processed = !isActive && ( component = contentBox ).styleType != 0 &&
                component.onPointerPressed( x - component.x, y - component.y );
        if ( !processed && !super.onPointerPressed( x, y ) )
        {
            return false;
        }
        return true;
    }

    public final boolean onPointerReleased( int x, int y )
    {
        Component component;
        boolean processed = !isActive && ( component = contentBox ).styleType != 0 &&
                component.onPointerReleased( x - component.x, y - component.y );
        if ( !processed && !super.onPointerReleased( x, y ) )
        {
            return false;
        }
        return true;
    }
}
