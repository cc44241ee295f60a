import java.util.Hashtable;
import java.util.Stack;

///////////////////////////////////////////////////////////////////////////////
//
//  Tag handler for most html tags
//
///////////////////////////////////////////////////////////////////////////////
public final class HtmlTagHandler extends TagHandler
{   private Settings baseStyle;
    private Stack styleStack;
    //
    // Set while newline flag is to be set on next
    // box (this is a crude approximation of the end
    // of line)
    //
    private boolean pendingBreak;
    //
    // The previous box in document (used for setting newline
    // flag and other bits)
    //
    private Component lastBox;
    private ScreenController screen;

     /**
      * One static command is shared by every link box; each box gets its own listener holding its
      * URL.
      */
     public static final Command2 GO_COMMAND=new Command2("转到",4,2);

     private boolean inAnchor;

    //
    // If currently inside an anchor, this field holds
    // the URL that the anchor points to; text elements
    // created while in this mode will have styling
    // appropriate for links.
    //
    private String linkHref;

    //
    // Constructor - the argument is ignored.
    //
    public HtmlTagHandler(boolean preserve)
    {   preserveSpaces = false;}
    //
    // Handle an opening or closing tag of known type. Create
    // something to match the tag and add it to the document.
    //
    public final boolean handleTag(String name, boolean isOpen,
                                   AttributeMap attribs)
    { 	 name = name.toLowerCase();

    	// A tag
        if ("a".equals(name))
        {   if (isOpen)
            {   inAnchor = true;
                // A missing href leaves linkHref null; a closing a clears inAnchor but keeps
                // linkHref.
                linkHref = (String)attribs.get("href");}
            else
            {   inAnchor = false;}}
        // Font tag
        else if ("font".equals(name))
        {   if (isOpen)
            {   // Copy the current style and set the new attributes
                // The new style starts from the current one, so nested font tags inherit the
                // colour, size and flags they don't override; the closing tag removes the nearest
                // font style.
                Settings style = currentStyle();
                Settings newStyle = new Settings();
                newStyle.label = "font";
                newStyle.code = style.code;
                newStyle.level = style.level;
                newStyle.flags = style.flags;
                // Colour
                String value = (String)attribs.get("color");
                // The colour is read as hex after the first character, so "#ff0000" gives
                // 0xff0000; unparsable values keep the inherited colour.
                if ((value != null) && (value.length() > 0))
                {   try
                    {   newStyle.code = Integer.parseInt(value.substring(1), 16);}
                    catch (Exception x)
                    {}}
                // Size
                value = (String)attribs.get("size");
                // Only small, medium and large are recognized; any other size keeps the inherited
                // level.
                if ((value != null) && (value.length() > 0))
                {   value = value.toLowerCase();
                    if ("small".equals(value))
                    {   newStyle.level = 8;}
                    else if ("medium".equals(value))
                    {   newStyle.level = 0;}
                    else if ("large".equals(value))
                    {   newStyle.level = 16;}}
                // Push style
                styleStack.push(newStyle);}
            else
            {   for (int i = styleStack.size() - 1; i >= 0; i--)
                {   if ("font".equals(((Settings)styleStack.elementAt(i)).label))
                    {   styleStack.removeElementAt(i);
                        break;}}}}
        // Span tag
        else if ("span".equals(name))
        { }
        // Bold tag
        else if ("b".equals(name))
        {   if (isOpen)
            {   Settings style = currentStyle();
                Settings newStyle = new Settings();
                newStyle.label = "b";
                newStyle.code = style.code;
                newStyle.level = style.level;
                // Bold sets bit 1 on top of the inherited flags.
                newStyle.flags = style.flags | 1;
                styleStack.push(newStyle);}
            else if (!styleStack.isEmpty() && ((Settings)styleStack.peek()).label == "b")
            {   styleStack.pop();}
            else
            {   // Non-conformant html, but handle bad tags gracefully
                // The top is already known not to be b, so the search starts one below it and
                // removes only the nearest b.
                for (int i = styleStack.size() - 2; i >= 0; i--)
                {   Settings style = (Settings)styleStack.elementAt(i);
                    if ("b".equals(style.label))
                    {   styleStack.removeElementAt(i);
                        break;}}}}
        // Image tag
        else if ("img".equals(name))
        {   if (isOpen)
            {   String imageSrc = (String)attribs.get("src");
                if (imageSrc == null)
                {   return false;}
                // Resolve the source against the document URL
                String baseUrl = screen.location;
                if (imageSrc.indexOf("://") == -1)
                {   if (imageSrc.startsWith("/"))
                    {   if ("resource://".regionMatches(true, 0, baseUrl, 0, 11))
                        {   imageSrc = Document.getServerRoot(baseUrl) + imageSrc.substring(1);}
                        else
                        {   imageSrc = Document.getServerRoot(baseUrl) + imageSrc;}}
                    else if (baseUrl != null)
                    {   int end = baseUrl.indexOf('?');
                        if (end == -1)
                        {   end = baseUrl.length() - 1;}
                        int hostStart = baseUrl.indexOf("//") + 2;
                        int lastSlash = baseUrl.lastIndexOf('/', end);
                        String dir;
                        if ("resource://".regionMatches(true, 0, baseUrl, 0, 11))
                        {   dir = (lastSlash != -1 && lastSlash > hostStart) ? baseUrl.substring(0, lastSlash) : "resource://";}
                        else
                        {   dir = (lastSlash != -1 && lastSlash > hostStart) ? baseUrl.substring(0, lastSlash) : baseUrl;}
                        if (dir.endsWith("/"))
                        {   imageSrc = dir + imageSrc;}
                        else
                        {   imageSrc = dir + "/" + imageSrc;}}}
                AttrValue width = parseLength((String)attribs.get("width"));
                AttrValue height = parseLength((String)attribs.get("height"));
                Element box;
                Attributes attr = null;
                
                // A box is sized only when width or height parsed; missing or unparsable values
                // give null.
                if((width == null) && (height == null))
                {   box = new Element("");}
                else
                {   attr = new Attributes((byte) 0);
                    attr.set(58, width);
                    attr.set(144, height);
                    box = new SizedElement(width, height, "");}
                // Apply any additional attributes
                if(attr != null)
                {   box.setAttributes(attr);}
                // If entry follows a break, add a newline to this one
                if (pendingBreak)
                { box.setFlags(box.getFlags() | 0x100);
                    // 0x100 is the bit WrapLayout reads as a forced new row before the child.
                    pendingBreak = false;}
                // Remember the source of this image
                if (screen.imageSources == null)
                {   screen.imageSources = new Hashtable();}
                // imageSources is created on the first image and maps each box to its resolved
                // URL.
                screen.imageSources.put(box, imageSrc);
                // Add entry to document
                screen.addElement(box);
                lastBox = box;
                // Only an opening img returns true; every other path returns false.
                return true;}}
        // Line break
        else if ("br".equals(name))
        {   if (isOpen)
            {   pendingBreak = true;
                // Without an earlier box only pendingBreak is set. A box with nonzero wordBreak
                // gets an empty text block after it to carry the break, and 0x200 is the bit
                // WrapLayout reads as ending the row after a child.
                if (lastBox !=null)
                {   if (((Component)lastBox).kind != 0)
                    {   Attributes attribs1 = Utils.labels[130];
                        TextBlock newTextBlock = new TextBlock(null, "", attribs1);
                        // Add text element to document
                        screen.addElement(newTextBlock);
                        // Save reference to box
                        lastBox = newTextBlock;}
                    // Set break flag on the last box
                    lastBox.setFlags(lastBox.getFlags() | 0x200);}}}
        else if ("nbsp".equals(name))
        {  if (isOpen)
         {  // Is a newline needed at the beginning of this box?
            // Adds a single-space box in the current colour and style and consumes a pending
            // break.
            int flags = 0;
            if (pendingBreak)
            {   flags = 0x100;
                pendingBreak = false;}
            Attributes attr= Utils.labels[130];
            String val=" ";
            TextBlock box =  new TextBlock(null, val,0,attr);
            box.setFlags(flags);
            // Set color and style
            Settings style = currentStyle();
            box.setTextColor(style.code);
            box.setFont(Utils.getFont(32,style.flags, style.level));
            screen.addElement(box);
            lastBox = box;}}
        // Other tags
        return false;}
    //
    // Handle a piece of text - turn it into a test element
    // and add it to the document
    //
    public final void handleText(String text)
     { if(text == null)
       return;
       // Text made only of characters up to ' ' is dropped and leaves pendingBreak set for the
       // next box.
       char chars[] = text.toCharArray();
       boolean hasAnyText = false;
       for (int i = 0; i < chars.length; i++)
       { if (chars[i] > ' ')
          {   hasAnyText = true;
              break;}}
       if (!hasAnyText)
       { return;}

        // Flags
        int flags = 0;
        int linkFlags=0;
        if (inAnchor)
        {   linkFlags=1;}
        // Is a newline needed at the beginning of this box?
        if (pendingBreak)
        {   flags = 0x100;
            pendingBreak = false;}
        // Create Attribs for this box
        Attributes attr  =  Utils.labels[130];
        attr= attr.copy();
        TextBlock box =  new TextBlock(null, text,linkFlags,attr);
        box.setFlags(flags);
        // Apply any styles to the box
        Settings style = currentStyle();
        box.getAttributes().font = Utils.getFont(32,
                style.flags, style.level);
        // Apply the color style to all animations on the element
        if (style != baseStyle)
        {  int tmpFlags = style.flags;
            int size=style.level;
            if (preserveSpaces && inAnchor)
            {   tmpFlags = 4;}
            box.getAttributes().set(-14, new Integer(tmpFlags));
            box.getAttributes().set(-15, new Integer(size));
            ColorSpec colors = new ColorSpec(style.code, (byte) 0);
            box.getAttributes().set(-17, colors);
            // Fetch animations on the element
            BaseAnimation[] animations = box.getAttributes().getAnimations();
            if (animations != null)
            {   for (int i = 0; i < animations.length; i++)
                {   BaseAnimation anim = animations[i];
                    if (anim instanceof InterpolatedValue)
                    {   InterpolatedValue valueAnim = (InterpolatedValue)anim;
                        // Only InterpolatedValue animations named "lighton" are replaced, by
                        // copies carrying this style's colour.
                        if (valueAnim.getName().equals("lighton"))
                        {   InterpolatedValue newAnim = valueAnim.copy();
                            newAnim.endValue = style.code;
                            newAnim.setColorSpec(colors);
                            animations[i] = newAnim;}}}}
            // Update the box with the new attribs
            box.getAttributes().font = null;
            box.readAttributes(box.getAttributes());}
        else if (inAnchor && preserveSpaces)
       { box.setFont(Utils.getFont(32, 4, style.level));
         box.getAttributes().font = box.getFont();
       }
        else if (preserveSpaces)
        {   box.readAttributes(box.getAttributes().copy());
            box.setFont(Utils.getFont(32, 0, style.level));
            box.getAttributes().font = box.getFont();}
        if (inAnchor)
        {   // Copy the font settings into the hot and focus attributes
            Attributes attr1 = (Attributes)box.getAttributes().getAttr(1);
            attr1 = attr1.copy();
            attr1.set(-14, box.getAttributes().getValue(-14));
            attr1.set(-15, box.getAttributes().getValue(-15));
            attr1.font = null;
            box.getAttributes().set(1, attr1);
            Attributes attr2 = (Attributes)box.getAttributes().getAttr(292);
            attr2 = attr2.copy();
            attr2.set(-14, box.getAttributes().getValue(-14));
            attr2.set(-15, box.getAttributes().getValue(-15));
            attr2.font = null;
            box.getAttributes().set(292, attr2);
            box.readAttributes(box.getAttributes());
            // Attach the go command and its listener
            String field = linkHref;
            box.setCommand(GO_COMMAND, false);
            box.setListener(new GcCommandListener(this,  field));
            // Set properties
            box.setProperty("href", linkHref);}
        screen.addElement(box);
        lastBox = box;}
    //
    // Return the style settings that apply here.
    //
    private Settings currentStyle()
    {   if (styleStack == null || styleStack.size() <= 0)
        {   return baseStyle;}
        // With no style pushed, or after every one is popped, baseStyle applies.
        return (Settings)styleStack.peek();}
    /**
     * Attach this tag handler to a document.
     */
 public final void attachTo(Document doc)
 {   screen=(ScreenController)doc;
     // Resets anchor and style state for the new document.
     inAnchor = false;
     styleStack = new Stack();
     baseStyle = new Settings();
     baseStyle.code= 0x000000;
     // The base size of 8 matches font size="small".
     baseStyle.level = 8;
     baseStyle.flags = 0;
     doc.registerTag("a", this);
     doc.registerTag("span", this);
     doc.registerTag("img", this);
     // icon and hr are registered, but handleTag adds nothing for them and returns false.
     doc.registerTag("icon", this);
     doc.registerTag("br", this);
     doc.registerTag("hr", this);
     doc.registerTag("nbsp", this);
     doc.registerTag("font", this);
     doc.registerTag("b", this);}
    //
    // Parse the length values for width and height attributes.
    // Value may be something like "100" or "100%".
    //
    private static AttrValue parseLength(String textValue)
    { if (textValue == null)
        {   return null;}
        // " 50% " gives 50 as a percentage; "100px" or a bare "%" fail to parse and give null.
        textValue = textValue.trim();
        boolean percentage = false;
        if (textValue.endsWith("%"))
        {   percentage = true;
            textValue = textValue.substring(0, textValue.length() - 1);}
        try
        { int value = Integer.parseInt(textValue);
            return new AttrValue(value, percentage);}
        catch (Exception x)
        { return null;}}
        protected final String getPageTitle()
    { Document currentScreen=screen;
    // Null when no screen is attached or it has no page.
    if(currentScreen==null)
    {  return null;}
    BrowserPage page = ((ScreenController)currentScreen).page;
    if(page==null)
    { return null;}
    return page.getTitle();}
    public static void collectGarbage()
    {
         // Only requests a collection; the VM may ignore it.
         System.gc();}

    private boolean preserveSpaces = false;

    /**
     * One entry of the text-style stack: the tag that pushed it ("font", "b"), the RGB colour,
     * the font size (0 medium, 8 small, 16 large) and the style flags (bit 1 bold).
     */
    private static final class Settings
    {   String label;
        int code;
        int level;
        int flags;}
}
