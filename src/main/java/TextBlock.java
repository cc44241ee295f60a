/*
 * Draws a string either as one line or as wrapped lines, with an optional upload icon before it
 * and an optional upload button to its right. It also writes its value to a stream. readAttributes
 * and readAttributesWithState copy alignment, colour, font, padding, line mode, scroll settings,
 * wrap limits and visibility from Attributes, and set dirty when wrapping may change. layout
 * rewraps only when dirty is set or the width changed, otherwise reusing a cached size; in
 * single-line mode, text wider than the width turns on scrolling. tick then moves scrollOffset by
 * scrollStep each frame, and paintContent draws the lines shifted by it under a narrowed clip.
 */
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBlock
    extends Component
{

    protected String text;
    protected String[] lines;
    protected int textColor;
    protected Font font;
    protected boolean singleLine;
    private boolean scrolling;
    /**
     * Horizontal shift in pixels added to the text's left edge while scrolling; negative values
     * move the text left.
     */
    protected int scrollOffset;
    /**
     * Full pixel width of the single line, set when layout finds it wider than the view and starts
     * scrolling.
     */
    private int textWidth;
    /**
     * In scroll mode 0, true while the text moves back to the right.
     */
    private boolean scrollReverse;
    protected boolean scrollEnabled = true;
    /**
     * Width of the visible text strip: the layout width, less uploadLabelWidth when the upload
     * button is shown.
     */
    protected int viewWidth;
    /**
     * 0 bounces between the two ends, 1 moves left and wraps round to the right edge, 2 moves
     * right and wraps round to the left edge; tick moves nothing for other values.
     */
    private int scrollMode = 0;
    private int scrollStep = 1;
    protected int padding;
    /**
     * Wrap limit passed to Utils.wrapText; readAttributesWithState turns zero or negative input
     * back into Integer.MAX_VALUE.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private String ellipsis = "...";
    private int maxLines = 0;
    /**
     * Taken from attribute 388 or else from the attributes' flags; paintContent reads only its low
     * two bits.
     */
    private int alignment;
    private boolean visible = true;
    /**
     * Forces the next layout to rewrap even if the width is unchanged.
     */
    protected boolean dirty;
    /**
     * lastWidth with cachedWidth and cachedHeight hold the width of the last wrap and the size it
     * produced, reused while nothing changes.
     */
    private int lastWidth;
    private int cachedWidth;
    private int cachedHeight;
    /**
     * Single-line text longer than this is drawn as its first 60 characters plus one ellipsis
     * character.
     */
    private static final int MAX_SINGLE_LINE_CHARS = 60;
    public boolean uploadVisible = false;
    public Caption uploadIcon;
    /**
     * Rows a TextInputItem shows, recomputed on each paint.
     */
    int visibleLineCount = 0;
    /**
     * Pixel width reserved for the upload button: its label's width in the default font plus 2.
     */
    private static int uploadLabelWidth = Utils.createFont( 0, 0, 8 ).stringWidth( "\u6587\u4ef6\u4e0a\u4f20" )
            + 2;
    public boolean hasUploadButton = false;
    public String uploadFileName;
    public String secondaryText = null;
    private TextBlock uploadButton = null;
    public String tertiaryText = null;
    public short flags;

    public TextBlock( String name, String text )
    {
        this( name, text, 0 );
    }

    public TextBlock( String name, String text, Attributes attributes )
    {
        this( name, text, 0, attributes );
    }

    public TextBlock( String name, String text, int childCount )
    {
        this( name, text, childCount, null );
    }

    public TextBlock( String name, String text, int childCount, Attributes attributes )
    {
        super( name, 0, childCount, attributes );
        this.text = text;
    }

    public void setStyle( byte style )
    {
        // Nothing changes if the style is the same. TextInputItem instances, styleType 2, and
        // styleType 3 with an upload button each get one look for style 1 and another for any
        // other style. Other blocks only record the new style.
        if ( this.style != style )
        {
            this.style = style;
            if ( this instanceof TextInputItem )
            {
                if ( style == 1 )
                {
                    background = new BorderPainter( 2106154, 4409170 );
                    border = new RoundedRect( 4409170, 1, 4, 4 );
                    textColor = 4606799;
                }
                else
                {
                    background = new BorderPainter( 16777215, 12829635 );
                    border = new RoundedRect( 6450045, 1, 4, 4 );
                    textColor = 0;
                }
            }
            else if ( styleType == 2 )
            {
                if ( style == 1 )
                {
                    background = new GradientPainter( 2237738, 2237738 );
                    border = new RoundedRect( 4343629, 1, 4, 4 );
                    textColor = 4606799;
                }
                else
                {
                    background = new GradientPainter( 15461355, 13750737 );
                    border = new RoundedRect( 9211020, 1, 4, 4 );
                    textColor = 0;
                }
            }
            else if ( styleType == 3 && hasUploadButton )
            {
                if ( style == 1 )
                {
                    background = new BorderPainter( 2106154, 4409170 );
                    border = new RoundedRect( 4343629, 1, 4, 4 );
                    textColor = 4606799;
                }
                else
                {
                    background = new BorderPainter( 16777215, 12829635 );
                    border = new RoundedRect( 9211020, 1, 4, 4 );
                    textColor = 0;
                }
            }
        }
    }

    public void tick( long l, BoundsAccumulator boundsaccumulator )
    {
        super.tick( l, boundsaccumulator );
        // The upload icon is ticked even when the text does not scroll.
        if ( uploadIcon != null && uploadVisible )
        {
            uploadIcon.tick( l, boundsaccumulator );
        }
        // Movement happens only for single-line text that overflowed in layout, and only while
        // scrolling is enabled.
        if ( !scrollEnabled || !singleLine || !scrolling )
        {
            return;
        }
        Display2 display;
        // On a NavigationPage in state 0 with text at least as wide as the view, repaint bits are
        // added to the shared pending mask, and 0x40 too while dropdownMode is positive.
        if ( ( display = getDisplay() ) instanceof NavigationPage &&
                ( (NavigationPage)display ).pageState == 0 &&
                textWidth >= viewWidth )
        {
            Display2.pendingRepaint |= 0x103;
            if ( Display2.dropdownMode > 0 )
            {
                Display2.pendingRepaint |= 0x40;
            }
        }
        int step = scrollStep;
        // Mode 0 example with viewWidth 100, textWidth 150 and step 1: the offset falls from 0
        // until offset + 150 < 100, at -51. It then rises until it reaches 0 and turns again.
        if ( scrollMode == 0 )
        {
            if ( scrollReverse )
            {
                scrollOffset += step;
                if ( scrollOffset >= 0 )
                {
                    scrollReverse = false;
                }
            }
            else
            {
                scrollOffset -= step;
                if ( scrollOffset + textWidth < viewWidth )
                {
                    scrollReverse = true;
                }
            }
        }
        else if ( scrollMode == 1 )
        {
            // Once the text has fully left the view (offset + textWidth < 0), it restarts at
            // viewWidth, just past the right edge.
            int i = scrollOffset - step;
            if ( i + textWidth < 0 )
            {
                i = viewWidth;
            }
            scrollOffset = i;
        }
        else if ( scrollMode == 2 )
        {
            int i = scrollOffset + step;
            // Past viewWidth the offset restarts at -textWidth, so the text re-enters from the
            // left.
            if ( i > viewWidth )
            {
                i = -textWidth;
            }
            scrollOffset = i;
        }
        // Adds the whole content area to the accumulator so the moved text gets redrawn.
        addBounds( boundsaccumulator, 0, 0, contentWidth, contentHeight );
    }

    protected void readStateAttributes( Attributes attributes )
    {
        super.readStateAttributes( attributes );
        // A state change restarts a running scroll from the left edge.
        if ( scrolling )
        {
            scrollOffset = 0;
        }
    }

    public final String getText()
    {
        return text;
    }

    public final void setText( String s )
    {
        setTextWithAttributes( s, (Attributes)null );
    }

    public final void setTextWithAttributes( String s, Attributes attributes )
    {
        // Strings are compared by reference, so an equal but distinct string still marks the block
        // dirty and redraws it.
        if ( s != text )
        {
            text = s;
            if ( s == null )
            {
                // paintContent draws nothing while lines is null, so old lines are not shown for
                // null text.
                lines = null;
            }
            dirty = true;
            redraw();
        }
    }

    public final void setTextColor( int i )
    {
        textColor = i;
    }

    public final void setFont( Font font )
    {
        // A null font is always stored and invalidates layout; a font equal to the current one is
        // ignored.
        if ( font == null || !font.equals( this.font ) )
        {
            this.font = font;
            invalidate( false );
        }
    }

    public final Font getFont()
    {
        // Resolves lazily: first the attributes' font, then Utils.createFont(0, 0, 8), and keeps
        // the result in font.
        if ( font == null )
        {
            if ( attributes != null )
            {
                font = attributes.getFont();
            }
            if ( font == null )
            {
                font = Utils.createFont( 0, 0, 8 );
            }
        }
        return font;
    }

    public void paintContent( int x, int y, int clipLeft, int clipRight, Graphics2 graphics )
    {
        if ( !visible )
        {
            return;
        }
        String[] t = null;
        if ( lines != null )
        {
            // A TextInputItem shows as many rows as fit at font height plus 2 pixels each, at
            // least one; e.g. height 40 and a 12-pixel font give 40 / 14 = 2 rows.
            if ( this instanceof TextInputItem )
            {
                int fh = 0;
                if ( ( fh = getFont().getHeight() ) > height )
                {
                    visibleLineCount = 1;
                }
                else
                {
                    visibleLineCount = height / ( fh + 2 );
                }
                if ( visibleLineCount == 0 )
                {
                    visibleLineCount = 1;
                }
                // When more lines exist than fit, the last shown row drops up to three trailing
                // characters and ends in "...".
                if ( lines.length > visibleLineCount )
                {
                    t = new String[visibleLineCount];
                    for ( int i = 0; i < visibleLineCount - 1; i++ )
                    {
                        t[i] = lines[i];
                    }
                    t[visibleLineCount - 1] = lines[visibleLineCount - 1].substring( 0,
                            Math.max( 0, lines[visibleLineCount - 1].length() - 3 ) )
                            + "...";
                }
                else
                {
                    t = new String[lines.length];
                    for ( int i = 0; i < lines.length; i++ )
                    {
                        t[i] = lines[i];
                    }
                }
            }
            int clipX = 0;
            int clipY = 0;
            int clipW = 0;
            int clipH = 0;
            // The current clip is saved here and narrowed to viewWidth by contentHeight, then
            // restored after drawing.
            if ( ( singleLine && scrolling ) || hasUploadButton )
            {
                clipX = graphics.getClipX();
                clipY = graphics.getClipY();
                clipW = graphics.getClipWidth();
                clipH = graphics.getClipHeight();
                graphics.clipRect( x, y, viewWidth, contentHeight );
            }
            // Lines are drawn with a BOTTOM anchor, so the first baseline sits one font height
            // below y.
            int textTop = y + getFont().getHeight();
            graphics.setFont( font );
            graphics.setColor( textColor );
            int textLineHeight = getFont().getHeight() + lineSpacing;
            int textLeft = x + padding;
            int textRight = clipLeft + padding;
            int innerHeight = clipRight + padding;
            int textRightX = 0;
            // low two bits of the alignment: 3 = centered, 2 = right aligned
            boolean centered = ( alignment & 3 ) == 3;
            boolean rightAligned = ( alignment & 3 ) == 2;
            if ( centered )
            {
                // The centre is halfway between clipLeft and clipRight, shifted by twice the
                // padding; e.g. clipLeft 0, clipRight 100 and padding 4 give (104 - 4) / 2 + 4 + 4
                // = 58.
                textRightX = ( innerHeight - textRight ) / 2 + textRight + padding;
            }
            int textX = textLeft;
            int textY = textTop;
            int anchor;
            if ( rightAligned )
            {
                // Works out to x + contentWidth - padding, the right edge of the content less
                // padding.
                textX = textLeft + contentWidth - padding - padding;
                anchor = Graphics.RIGHT;
            }
            else if ( centered )
            {
                textX = textRightX;
                anchor = Graphics.HCENTER;
            }
            else
            {
                anchor = Graphics.LEFT;
            }
            // While scrolling, alignment is ignored and the text starts at the left edge shifted
            // by scrollOffset.
            if ( scrolling )
            {
                anchor = Graphics.LEFT;
                textX = textLeft + scrollOffset;
            }
            int textAnchor = anchor | Graphics.BOTTOM;
            // An icon that is requested but not yet created triggers a redraw, so layout can
            // create it.
            if ( uploadVisible && uploadIcon == null )
            {
                redraw();
            }
            if ( uploadVisible && uploadIcon != null )
            {
                // Finds this item's index in tabCaptions and reads the page at the same index of
                // screenList. The icon is hidden when that page's active page or overlay is
                // missing or not ready.
                for ( int i = 0; i < Utils.app.tabCaptions.size; i++ )
                {
                    if ( Utils.app.tabCaptions.get( i ) != this )
                    {
                        continue;
                    }
                    Display2 d;
                    if ( ( d = (Display2)( Utils.app.screenList.get( i ) ) ) instanceof NavigationPage )
                    {
                        if ( Utils.session.getActivePage() == null ||
                                !Utils.session.getActivePage().isReady() )
                        {
                            uploadVisible = false;
                            redraw();
                            Utils.app.canvas.repaint();
                        }
                    }
                    else if ( d instanceof BrowserPage )
                    {
                        BrowserPage da;
                        if ( ( da = (BrowserPage)d ).getOverlay() == null || !da.getOverlay().isActive() )
                        {
                            uploadVisible = false;
                            Display2.pendingRepaint |= 4;
                            redraw();
                            Utils.app.canvas.repaint();
                        }
                    }
                    // Only the first tab matching this block is checked.
                    break;
                }
                String s = null;
                if ( this instanceof TextInputItem )
                {
                    // Measures the shortened first row for a TextInputItem and the first wrapped
                    // line otherwise.
                    s = t[0];
                }
                else
                {
                    s = lines[0];
                }
                int halfTextW = measureTextWidth( s ) / 2;
                // Brings textTop back to y, so the icon is painted at the block's top.
                textTop -= getFont().getHeight();
                int uiconX;
                // The icon is placed left of the line's centre at textX. If that would land within
                // 2 pixels of the left edge, the icon is pinned there and the text is drawn
                // left-anchored just after it.
                if ( ( uiconX = textX - halfTextW - ( (Caption)uploadIcon ).width ) < textLeft + 2 )
                {
                    textX = ( uiconX = textLeft + 2 ) + ( (Caption)uploadIcon ).width;
                    textAnchor = Graphics.LEFT | Graphics.BOTTOM;
                }
                uploadIcon.paint( uiconX, textTop, uiconX, innerHeight, graphics );
                // Later drawing, including the upload button's position, is measured from past the
                // icon.
                textLeft += ( (Caption)uploadIcon ).width;
            }
            if ( this instanceof TextInputItem )
            {
                for ( int i = 0; i < t.length; i++ )
                {
                    graphics.drawString( t[i], textX, textY, textAnchor );
                    textY += textLineHeight;
                }
            }
            else
            {
                for ( int i = 0; i < lines.length; i++ )
                {
                    graphics.drawString( lines[i], textX, textY, textAnchor );
                    textY += textLineHeight;
                }
                if ( hasUploadButton )
                {
                    // With no icon, textTop is y plus one font height, so offsety is y less half
                    // of height minus contentHeight; e.g. y 10, height 30, contentHeight 16 give
                    // 3.
                    int offsety = textTop - ( getFont().getHeight() + ( height - contentHeight ) / 2 );
                    int offsetx = textLeft + viewWidth;
                    // Limits drawing to the button's strip right of the text; the saved clip is
                    // restored afterwards.
                    graphics.setClip( offsetx, offsety, uploadLabelWidth, height );
                    // The button copies this block's style so its colours match.
                    uploadButton.setStyle( style );
                    uploadButton.paint( textLeft + width - uploadLabelWidth, offsety, textLeft + width - uploadLabelWidth,
                            textLeft + width, graphics );
                }
            }
            if ( ( singleLine && scrolling ) || hasUploadButton )
            {
                graphics.setClip( clipX, clipY, clipW, clipH );
            }
        }
    }

    public final int measureTextWidth( String string )
    {
        // Returns 0 for null or empty strings without resolving a font.
        if ( string == null || string.length() == 0 )
        {
            return 0;
        }
        return getFont().stringWidth( string );
    }

    public final int charWidth( char ch )
    {
        // Reads the font field directly, so a font must already be set, for example by getFont or
        // layout.
        return font.charWidth( ch );
    }

    public final int getTextHeight()
    {
        return getFont().getHeight();
    }

    protected void layout( int l, int w, int h )
    {
        String text;
        // The upload icon is created when uploadVisible is set and dropped when it is cleared.
        if ( uploadVisible )
        {
            if ( uploadIcon == null )
            {
                uploadIcon = new Caption( null, false, -1, 2, Utils.constants[239] );
                redraw();
            }
        }
        else
        {
            if ( uploadIcon != null )
            {
                uploadIcon = null;
            }
        }
        // Text with no font gets the default font directly here, not the attributes' font that
        // getFont would try first.
        if ( ( text = this.text ) != null && font == null )
        {
            font = Utils.createFont( 0, 0, 8 );
        }
        // Null text or a hidden block takes no space and has no lines to paint.
        if ( text == null || !visible )
        {
            contentWidth = 0;
            contentHeight = 0;
            lines = null;
            return;
        }
        String[] wrapped;
        // Rewraps only when dirty or when the width differs from lastWidth; otherwise the cached
        // size below is reused.
        if ( dirty || w != lastWidth )
        {
            dirty = false;
            lastWidth = w;
            if ( singleLine )
            {
                // Only the local copy is shortened: 61 or more characters become the first 60 plus
                // one ellipsis character, and the text field keeps the full string.
                if ( text.length() > MAX_SINGLE_LINE_CHARS )
                {
                    String s = text.substring( 0, MAX_SINGLE_LINE_CHARS );
                    text = s + "\u2026";
                }
                if ( hasUploadButton )
                {
                    // The button takes uploadLabelWidth from the right edge, and a new button
                    // TextBlock is built each time this branch runs.
                    viewWidth = w - uploadLabelWidth;
                    int buttonHeight = h;
                    TextBlock textBlock = this;
                    int buttonX = x + textBlock.viewWidth;
                    int buttonY = textBlock.y;
                    int buttonW = uploadLabelWidth;
                    // The button's height comes from attribute 144 of this block.
                    int buttonH = ( (AttrValue)textBlock.getAttributes().get( 144 ) )
                            .resolve( 0 );
                    textBlock.uploadButton = new TextBlock( "", "\u4e0a\u4f20\u6587\u4ef6" );
                    ( (TextBlock)textBlock.uploadButton ).styleType = 2;
                    ( (TextBlock)textBlock.uploadButton ).x = buttonX;
                    ( (TextBlock)textBlock.uploadButton ).y = buttonY;
                    // Keys 58 and 59 get the button width and 144 and 145 its height, and the
                    // button shares this block's font.
                    Attributes buttonAttrs = new Attributes( (byte)0 );
                    buttonAttrs.put( 1, buttonAttrs );
                    buttonAttrs.put( 32712, new AttrValue( 1, false ) );
                    buttonAttrs.put( -14, new Integer( 0 ) );
                    buttonAttrs.put( -15, new Integer( 8 ) );
                    buttonAttrs.flags = 51;
                    buttonAttrs.put( 58, new AttrValue( buttonW, false ) );
                    buttonAttrs.put( 144, new AttrValue( buttonH, false ) );
                    buttonAttrs.put( 59, new AttrValue( buttonW, false ) );
                    buttonAttrs.put( 145, new AttrValue( buttonH, false ) );
                    buttonAttrs.font = textBlock.getFont();
                    textBlock.uploadButton.readAttributes( buttonAttrs );
                    textBlock.uploadButton.parent = textBlock;
                    int size = Math.max( w, buttonW );
                    Component component = textBlock.uploadButton;
                    component.setSize( size, size, buttonHeight );
                }
                else
                {
                    viewWidth = w;
                }
                lines = ( wrapped = new String[]
                        {
                            text
                        } );
                int contentTextWidth;
                // Text wider than w scrolls with contentWidth clamped to w. E.g. a 150-pixel line
                // at w 100 scrolls with textWidth 150, while an 80-pixel line just gets
                // contentWidth 80.
                if ( ( contentTextWidth = measureTextWidth( text ) ) > w )
                {
                    scrolling = true;
                    textWidth = contentTextWidth;
                    scrollReverse = false;
                    contentWidth = w;
                }
                else
                {
                    scrolling = false;
                    contentWidth = contentTextWidth;
                }
                contentHeight = getFont().getHeight();

            }
            else
            {
                int trimmedWidth = l;
                String inputText = text;
                TextBlock textBlock = this;
                // Utils.wrapText receives l and w along with maxWidth, ellipsis and maxLines.
                lines = ( wrapped = Utils.wrapText( inputText, textBlock.font, trimmedWidth, w, textBlock.maxWidth, textBlock.ellipsis,
                        textBlock.maxLines ) );
                int textHeight = getFont().getHeight();
                // Height is n lines plus n - 1 gaps; e.g. 3 lines of a 12-pixel font with
                // lineSpacing 2 give 3 * 14 - 2 = 40.
                contentHeight = ( textHeight + lineSpacing ) * wrapped.length - lineSpacing;
                int maxLineWidth = 0;
                for ( int i = 0; i < wrapped.length; i++ )
                {
                    int lineWidth;
                    if ( ( lineWidth = measureTextWidth( wrapped[i] ) ) > maxLineWidth )
                    {
                        maxLineWidth = lineWidth;
                    }
                }
                // Width is that of the widest wrapped line.
                contentWidth = maxLineWidth;
                lines = wrapped;
            }
            // Cached so later calls that skip rewrapping restore the same size.
            cachedWidth = contentWidth;
            cachedHeight = contentHeight;
            return;
        }
        contentWidth = cachedWidth;
        contentHeight = cachedHeight;
    }

    protected void relayoutIfNeeded( int i )
    {
        // A width narrower than the current content triggers a fresh layout at that width before
        // the superclass runs.
        if ( i < contentWidth )
        {
            layout( i, i, availableHeight );
        }
        super.relayoutIfNeeded( i );
    }

    public void readAttributes( Attributes attributes )
    {
        Integer integer;
        if ( ( integer = ( attributes.getInt( 388 ) ) ) != null )
        {
            // Otherwise alignment comes from flags; e.g. the upload button's attributes carry
            // flags 51, whose low two bits 3 center its label.
            alignment = integer;
        }
        else
        {
            alignment = attributes.flags;
        }
        super.readAttributes( attributes );
    }

    public void readAttributesWithState( Attributes attributes, boolean flag )
    {
        super.readAttributesWithState( attributes, flag );
        // With flag true, colour and font are reset from the attributes; the other keys below
        // override only when present.
        if ( flag )
        {
            textColor = attributes.getTextColor();
            font = attributes.getFont();
        }
        ColorSpec colorSpec;
        if ( ( colorSpec = attributes.getColorSpec( -17 ) ) != null )
        {
            ColorSpec c = colorSpec;
            textColor = colorSpec.color;
        }
        Integer integer;
        if ( ( integer = attributes.getInt( 83 ) ) != null )
        {
            padding = (int)integer;
        }
        Boolean boolean1;
        if ( ( boolean1 = attributes.getBoolean( 150 ) ) != null )
        {
            // Attribute 150 holds the inverse of singleLine: true selects wrapped text. dirty is
            // set only when the mode actually flips.
            if ( ( (boolean)boolean1 ) == singleLine )
            {
                singleLine = !boolean1;
                dirty = true;
            }
        }
        else
        {
            // Without attribute 150, a full read (flag true) goes back to wrapped text.
            if ( flag )
            {
                if ( singleLine )
                {
                    singleLine = false;
                    dirty = true;
                }
            }
        }
        Boolean boolean2;
        if ( ( boolean2 = attributes.getBoolean( 253 ) ) != null )
        {
            scrollEnabled = (boolean)boolean2;
        }
        Integer integer2;
        if ( ( integer2 = attributes.getInt( 328 ) ) != null )
        {
            scrollMode = (int)integer2;
        }
        Integer integer6;
        if ( ( integer6 = attributes.getInt( 329 ) ) != null )
        {
            scrollStep = (int)integer6;
        }
        Integer integer3;
        // A different maxWidth forces a rewrap; zero or negative means no limit.
        if ( ( integer3 = attributes.getInt( 369 ) ) != null && integer3.intValue() !=
                maxWidth )
        {
            maxWidth = integer3;
            if ( maxWidth <= 0 )
            {
                maxWidth = Integer.MAX_VALUE;
            }
            dirty = true;
        }
        Integer integer4;
        if ( ( integer4 = attributes.getInt( 412 ) ) != null )
        {
            maxLines = (int)integer4;
        }
        Boolean boolean3;
        if ( ( boolean3 = attributes.getBoolean( 399 ) ) != null )
        {
            visible = boolean3;
        }
        else
        {
            // On a full read without attribute 399, the block becomes visible again.
            if ( flag )
            {
                visible = true;
            }
        }
    }

    public void refresh()
    {
        super.refresh();
    }

    public void saveValue( DataOutputStream os )
    {
        try
        {
            // Writes the element id, then the upload file name for blocks with an upload button or
            // the text otherwise. Null is written as an empty string, and any exception is caught
            // and ignored.
            os.writeInt( elementId );
            if ( hasUploadButton )
            {
                if ( uploadFileName == null )
                {
                    // The empty string is also stored back into uploadFileName.
                    uploadFileName = "";
                }
                os.writeUTF( uploadFileName );
            }
            else
            {
                String s = text;
                if ( s == null )
                {
                    s = "";
                }
                os.writeUTF( s );
            }
        }
        catch ( Exception ignored )
        {
        }
    }


    /** The number of lines the text is wrapped into (1 before it is laid out). */
    public final int getLineCount()
    {
        return lines == null ? 1 : lines.length;
    }

    /** Shows the text from its start again. */
    public final void scrollToStart()
    {
        // layout never resets the offset, so it is cleared here; dirty makes the next layout
        // rewrap.
        scrollOffset = 0;
        dirty = true;
    }
}
