/*
 * Turns a stream of WML or HTML parse events into positioned layout items on the page canvas:
 * onAction handles each start tag, onSelect each run of text and onNavigate each end tag. A tag
 * name is mapped through TAG_CODES to an integer whose high 16 bits select a group (structure,
 * text formatting, image, form and list, link, card event), and each event is dispatched by a
 * switch on that group. All placement shares inherited cursor state: lastY is the horizontal pen,
 * totalHeight the top of the current line and pendingGap the tallest item on that line, and
 * initCard resets them for each card. Tasks are built as a RequestNode tree whose current node is
 * kept in scrollBar: go, prev and refresh descend into a new child and their end tags climb back
 * through parent. A card's items are collected into a BookmarkData and registered with the canvas
 * on its end tag, while template tasks and do buttons gather in currentDeck and are merged into
 * every card by onBack.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class WmlRenderer extends PageView {
    /**
     * Static, so every instance shares one table and it is filled only once. Each code keeps its
     * group in the high 16 bits and a number within the group in the low bits, e.g. "b" is 65546 =
     * 65536 + 10, so masking with 0xffff0000 gives the text formatting group 65536.
     */
    private static Hashtable TAG_CODES = new Hashtable(90);
    
    /**
     * Card under construction; initCard replaces it at each card or html start tag, and its title,
     * name, tasks and origin list are filled while that card's content is read.
     */
    private BookmarkData currentCard = null;
    /**
     * Collects the template's tasks (keyed by task type as a string) and its do buttons; created
     * at the template start tag and kept after its end tag so onBack can copy them into the cards.
     */
    private BookmarkData currentDeck = null;

    /**
     * True only between the template start and end tags; while set, timer, onevent and do route
     * their tasks and buttons into currentDeck instead of the current card.
     */
    private boolean inDeck = false;
    /**
     * Chooses where addBox sends items: the canvas when true, otherwise subFrame. It is decided
     * per card by comparing the card id with contextId and is not reset by initCard, so a card
     * without an id inherits the previous card's setting.
     */
    private boolean inMainFrame = true;

    /**
     * Off-screen item list for a card that is not the context card; it is nulled by initCard and
     * at each card end tag, so it never carries items from one card into the next.
     */
    private TileList subFrame;
    /**
     * Name of the first card seen (its id, or the page location when it has none); set once and
     * also stored as the canvas's initialBookmark.
     */
    private String baseUrl = null;
    /**
     * Id of the card that renders in the main frame; when still null at the first card, that
     * card's name is used.
     */
    private String contextId;
    /**
     * A card-level do button placed at its start tag but only added to the page at the do end tag,
     * so a button whose task list is just a noop can be left out.
     */
    private Item pendingButton = null;

    /**
     * Clears inherited parser state so a new renderer starts with empty stacks and cursor.
     */
    public WmlRenderer() {
        super.resetState();
    }

    /**
     * Publishes the shared tag table as colorByName on every call, then fills it only when it is
     * still empty; later calls and other instances return right after the isEmpty check.
     */
    protected final void layoutItems() {
        colorByName = TAG_CODES;
        if (!TAG_CODES.isEmpty()) return;
        // Group 0: document structure tags, handled inline in onAction and onNavigate; text inside
        // them is dropped except for title and card.
        TAG_CODES.put("html", new Integer(1));
        TAG_CODES.put("head", new Integer(2));
        TAG_CODES.put("script", new Integer(3));
        TAG_CODES.put("meta", new Integer(4));
        TAG_CODES.put("base", new Integer(5));
        TAG_CODES.put("basefont", new Integer(6));
        TAG_CODES.put("style", new Integer(7));
        TAG_CODES.put("applet", new Integer(8));
        TAG_CODES.put("object", new Integer(9));
        TAG_CODES.put("param", new Integer(16));
        TAG_CODES.put("wml", new Integer(10));
        TAG_CODES.put("template", new Integer(11));
        TAG_CODES.put("card", new Integer(12));
        TAG_CODES.put("noop", new Integer(13));
        TAG_CODES.put("title", new Integer(14));
        TAG_CODES.put("body", new Integer(15));
        // Group 65536: text layout and font tags. Only p, br and the seven font tags (b, i, u,
        // big, small, em, strong) have start or end handling; the rest only affect onSelect's
        // choice of rendering path.
        TAG_CODES.put("h1", new Integer(65537));
        TAG_CODES.put("h2", new Integer(65538));
        TAG_CODES.put("h3", new Integer(65539));
        TAG_CODES.put("h4", new Integer(65540));
        TAG_CODES.put("h5", new Integer(65541));
        TAG_CODES.put("h6", new Integer(65542));
        TAG_CODES.put("h7", new Integer(65543));
        TAG_CODES.put("p", new Integer(65544));
        TAG_CODES.put("br", new Integer(65545));
        TAG_CODES.put("b", new Integer(65546));
        TAG_CODES.put("i", new Integer(65547));
        TAG_CODES.put("font", new Integer(65548));
        TAG_CODES.put("em", new Integer(65549));
        TAG_CODES.put("strong", new Integer(65550));
        TAG_CODES.put("big", new Integer(65551));
        TAG_CODES.put("small", new Integer(65552));
        TAG_CODES.put("sup", new Integer(65553));
        TAG_CODES.put("sub", new Integer(65554));
        TAG_CODES.put("u", new Integer(65555));
        TAG_CODES.put("pre", new Integer(65556));
        TAG_CODES.put("code", new Integer(65557));
        TAG_CODES.put("tt", new Integer(65558));
        TAG_CODES.put("kbd", new Integer(65559));
        TAG_CODES.put("dfn", new Integer(65560));
        TAG_CODES.put("var", new Integer(65561));
        TAG_CODES.put("samp", new Integer(65562));
        TAG_CODES.put("acronym", new Integer(65563));
        TAG_CODES.put("abbr", new Integer(65564));
        TAG_CODES.put("address", new Integer(65565));
        TAG_CODES.put("blockquote", new Integer(65566));
        TAG_CODES.put("center", new Integer(65567));
        TAG_CODES.put("q", new Integer(65568));
        TAG_CODES.put("cite", new Integer(65569));
        TAG_CODES.put("ins", new Integer(65570));
        TAG_CODES.put("del", new Integer(65571));
        TAG_CODES.put("s", new Integer(65572));
        TAG_CODES.put("strike", new Integer(65573));
        TAG_CODES.put("hr", new Integer(65574));
        // Group 131072: images, laid out by addImage.
        TAG_CODES.put("img", new Integer(131073));
        // Group 196608: forms, lists, tables and the go task, all routed to addFormTag on start.
        TAG_CODES.put("form", new Integer(196609));
        TAG_CODES.put("input", new Integer(196610));
        TAG_CODES.put("textarea", new Integer(196611));
        TAG_CODES.put("button", new Integer(196612));
        TAG_CODES.put("select", new Integer(196613));
        TAG_CODES.put("optgroup", new Integer(196614));
        TAG_CODES.put("option", new Integer(196615));
        TAG_CODES.put("label", new Integer(196616));
        TAG_CODES.put("fieldset", new Integer(196617));
        TAG_CODES.put("legend", new Integer(196618));
        TAG_CODES.put("ul", new Integer(196619));
        TAG_CODES.put("ol", new Integer(196620));
        TAG_CODES.put("dir", new Integer(196621));
        TAG_CODES.put("dl", new Integer(196622));
        TAG_CODES.put("menu", new Integer(196623));
        TAG_CODES.put("dt", new Integer(196624));
        TAG_CODES.put("dd", new Integer(196625));
        TAG_CODES.put("li", new Integer(196626));
        TAG_CODES.put("postfield", new Integer(196627));
        TAG_CODES.put("go", new Integer(196628));
        TAG_CODES.put("table", new Integer(196629));
        TAG_CODES.put("tr", new Integer(196630));
        TAG_CODES.put("td", new Integer(196631));
        // Group 262144: links; "a" registers a url under a new id, "anchor" opens a task tree.
        TAG_CODES.put("a", new Integer(262145));
        TAG_CODES.put("anchor", new Integer(262146));
        // Group 327680: card events and tasks, routed to addCardTag on start.
        TAG_CODES.put("onevent", new Integer(327681));
        TAG_CODES.put("timer", new Integer(327682));
        TAG_CODES.put("do", new Integer(327683));
        TAG_CODES.put("prev", new Integer(327684));
        TAG_CODES.put("refresh", new Integer(327685));
        TAG_CODES.put("setvar", new Integer(327686));
    }

    /**
     * Sets which card id is drawn in the main frame; it must be called before the first card start
     * tag, because onAction only fills contextId itself while it is still null and compares
     * against it for every card with an id.
     */
    public final void setContextId(String id) {
        this.contextId = id;
    }

    /**
     * Returns the canvas while in the main frame, otherwise subFrame, which can be null once a
     * card has ended.
     */
    private TileList currentFrame() {
        if (inMainFrame) return canvas;
        return subFrame;
    }

    /* Copies the deck template's tasks and buttons into every card. */
    public final synchronized void onBack() {
        // Link runs left over from earlier content are forgotten, so a later go inside an anchor
        // cannot re-point their ids.
        if (!itemStack.isEmpty()) itemStack.removeAllElements();
        // With no template parsed nothing is merged; the size of the template button list is read
        // once and the same template Items are copied for every card.
        if (currentDeck != null) {
            BookmarkData card;
            ItemList2 buttons = currentDeck.items;
            int size = buttons.size;
            Enumeration e;
            Hashtable h = currentDeck.tasks;
            // Each element of canvas.formFields is treated as a registered card and receives the
            // template's tasks and buttons.
            e = canvas.formFields.elements();
            while (e.hasMoreElements()) {
                card = (BookmarkData)e.nextElement();
                Enumeration keys = h.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    // A template task is added only when the card has no task under the same key,
                    // so a card's own onevent or timer wins; keys are task types as strings, e.g.
                    // a template ontimer under "12" is skipped for a card that already has a "12"
                    // entry.
                    if (!(key == null? false: card.tasks.containsKey(key))) {
                          card.tasks.put(key, h.get(key));
                    }
                }
                card.items.get(card.items.size - 1);
                // The cursor is reset to x 5, top 0 and a new block with a started line, so the
                // copied template buttons form fresh rows at the top of the card.
                this.lastY = 5;
                this.totalHeight = 0;
                this.pendingGap = 0;
                this.extraCount++;
                this.layoutLine(0, 0);
                for (int i = 0; i < size; i++) {
                    short height;
                    Item boxa = (Item)buttons.get(i);
                    height = boxa.height;
                    String name = (String)boxa.component.getAttribute("name");
                    // A template button is copied only when its component is a TextBlock and the
                    // card's origin list does not hold its name; origin lists the names of the
                    // card's own named do buttons, so a card button with the same name replaces
                    // the template one.
                    if (!(card.origin == null? false: card.origin.contains(name))
                      && boxa.component instanceof TextBlock) {
                        TextBlock block = (TextBlock)boxa.component;
                        TextBlock block2;
                        // A fresh TextBlock per card keeps cards from sharing a component while
                        // still binding the template button's action.
                        block2 = new TextBlock(name, block.getText(), block.getStyle());
                        block2.setCommand(BrowserPage2.SUBMIT_COMMAND, false);
                        block2.setPage(contentCanvas);
                        block2.kind = 2;
                        block2.bindAction(block.getAction(), canvas);
    
                        short w = boxa.width;
                        // Every copied button after the first starts its own line, so template
                        // buttons stack vertically.
                        if (i > 0) this.layoutLine(0, 0);
                        final Item item;
                        item = this.placeNode(block2,
                                new Attributes(block.getAttributes()),
                                this.lastY, this.totalHeight, w,
                                    height);
                        item.line = this.lineCount;
                        item.block = this.extraCount;
                        // The card currently shown has its items live in the canvas, so the button
                        // is inserted there and the canvas grows; any other card gets it in its
                        // stored item list and its stored height grows.
                        if (card == canvas.getCurrentFrame()) {
                            int idx = canvas.getItemCount();
                            // Items from position i onward move down by the button height to make
                            // room, e.g. with height 20 an item at y 40 moves to y 60 before the
                            // button is inserted at position i.
                            for (int el = i ; el < idx; el++) {
                                ((Item) canvas.getItems().
                                   get(el)).y += height;
                            }
                            canvas.insertItem(i, item);
                            canvas.contentHeight += height;
                        } else {
                            int idx = card.items.size;
                            for (int el = i ; el < idx; el++) {
                                ((Item) card.items.get(el)).y
                                  += height;
                            }

                            card.items.insert(i, item);
                            card.height += item.height;
                        }
                        // The pen moves right by the button width and the line height becomes the
                        // button height for the next layoutLine call.
                        this.lastY += w;
                        this.pendingGap = height;
                    }
                }
                // The override list is only needed for this merge and is dropped afterwards.
                card.origin = null;                
            }
        }
    }

    /**
     * Stamps the item with the current line, block and alignment, then sends it to the canvas
     * (with onItemAdded) when in the main frame or when no subFrame exists, otherwise to subFrame.
     * A null item is ignored, so callers can pass a handler's result straight through.
     */
    private void addBox(Item d) {
        if (d != null) {
            d.line = this.lineCount;
            d.block = this.extraCount;
            d.align = this.currentAlign();

            if ((inMainFrame) || (subFrame == null)) {
                canvas.addItem(d);
                this.onItemAdded();
                return;
            }
            if (subFrame != null) {
                subFrame.addItem(d);
            }
        }
    }

    /**
     * Handles a start tag: the code is pushed on the state stack before anything else, and
     * onNavigate pops one entry per end tag, so peekState in onSelect and addImage sees the
     * innermost open tag only while start and end tags pair up.
     */
    public final void onAction(String tag, StringCache attributes) {
        if (this.canvas == null || tag == null) return;

        int j = getTagCode(tag);
        this.pushState(j);
        Item re = null;

        switch (getTypeMask(j)) {
        case 0:
            // wml only detaches the canvas, leaving each card to build its own content.
            if (j == 10) this.detachCanvas();
            else if (j == 1) {
                // An HTML page becomes a single card named after the page location and is
                // registered with the canvas at once, because the html end tag is not handled like
                // a card end tag.
                this.detachCanvas();
                initCard();
                currentCard.name = canvas.location;
                canvas.addFrame(currentCard);
                canvas.initialBookmark = canvas.location;
            } else if (j == 15) {
                String key;

                // The body start tag publishes the card title (empty when none was read), records
                // history, and caches the page under its location with the listener's postData
                // when a listener exists, then hands the location to handleBack.
                key = currentCard.title;
                if (key == null) {
                    key = "";
                    currentCard.title = key;
                }
                TileList frame = currentFrame();
                frame.title = key;
                
                Display2 display = currentFrame().getScreen();
                if (key != null && display != null) {
                    Utils.recordHistory(Utils.historyStore.find(display), 
                                            display, key,
                        display.getHeight());
                }
                byte[] bb = null;
                if (listener != null) {
                    bb = listener.postData;
                }
                Cache.getInstance();
                Cache.store(canvas, canvas.location, key, bb);
                Cache.getInstance();
                Cache.storeMode(canvas, canvas.getContentMode());
                canvas.handleBack(canvas.location);
                if (canvas.getLoadingIndicator() != null) canvas.getLoadingIndicator().complete();

            } else if (j == 12) {
                // A card start tag resets the cursor and begins a new card before any of its
                // attributes are read.
                initCard();

                String title = null;
                String url = null;
                String newCxt = null;
                String ontimer = null;
                String onenterfrwd = null;
                String onenterbackwd = null;
                if (attributes != null) {
                    title = attributes.get("title");
                    url = attributes.get("id");
                    newCxt = attributes.get("newcontext");
                    ontimer = attributes.get("ontimer");
                    onenterfrwd =
                        attributes.get("onenterforward");
                    onenterbackwd =
                        attributes.get("onenterbackward");

                }
                if (url == null || url.trim().length() == 0) {
                    url = canvas.location;
                    if (url.endsWith("/")) {
                        url =
                            url.substring(0, url.lastIndexOf('/'));
                    }
                } else {
                    // With both an id and a contextId, only the card whose id equals contextId
                    // renders in the main frame; any other gets a new subFrame sized like the
                    // canvas.
                    if (this.contextId != null) {
                        if (url.equals(this.contextId)) {
                            inMainFrame = true;
                        } else {
                            inMainFrame = false;
                            subFrame = new TileList(null);
                            subFrame.contentWidth = canvas.contentWidth;
                            subFrame.pageWidth = canvas.pageWidth;
                            subFrame.contentHeight = canvas.contentHeight;
                        }
                    }
                }
                // The first card fixes baseUrl and the initial bookmark; later cards leave them
                // unchanged.
                if (baseUrl == null) {
                    baseUrl = url;
                    canvas.initialBookmark = url;
                }

                // When no context was set, the first card becomes the context and is drawn in the
                // main frame.
                if (this.contextId == null) {
                    this.contextId = this.baseUrl;
                    inMainFrame = true;
                }

                if (canvas.view == null) {
                    canvas.setViewport(GameScreen.getScreenWidth(),
                        GameScreen.getScreenWidth(),
                        GameScreen.getScreenHeight());
                    // a new page's first content: its view takes the operation mode (the key focus
                    // of cursor mode) here, as PageLoader's reset gives it to a page of the proxy
                    ((ReaderView) canvas.view).reset(false);
                }

                // The main-frame card's id is resolved against the page location, and that url is
                // used for history (unless the canvas is a sub window), the cache entry with any
                // postData, and handleBack.
                if (inMainFrame) {
                    canvas.onLoaded();
                    canvas.title = title;
                    Display2 display = canvas.getScreen();
                    if (!canvas.subWindow) {
                        Utils.recordHistory(Utils.historyStore.find(display), 
                                            display, 
                              title, display.getHeight());
                    }
                    String original = Utils.resolveUrl(canvas.location, url);
                    byte[] bb = null;
                    if (listener != null) {
                        bb = listener.postData;
                    }
                    Cache.getInstance();
                    Cache.store(canvas, original, title, bb);
                    Cache.getInstance();
                    Cache.storeMode(canvas, canvas.getContentMode());
                    canvas.handleBack(original);
                } else {
                    // initCard has already nulled subFrame, so a frame exists here only if it was
                    // created just above; either way it starts empty and takes the card title.
                    if (this.subFrame == null) {
                        subFrame = new TileList(null);
                        subFrame.contentWidth = canvas.contentWidth;
                        subFrame.pageWidth = canvas.pageWidth;
                        subFrame.contentHeight = canvas.contentHeight;
                    }
                    this.subFrame.clearItems();
                    this.subFrame.getTiles().clear();
                    this.subFrame.title = title;
                }
                this.currentCard.title = title;
                this.currentCard.name = url;

                // newcontext="true" clears all page variables before the card's content can set
                // new ones.
                if (newCxt != null && newCxt.equals("true")) {
                    canvas.clearPageVars();
                }
                // The ontimer, onenterforward and onenterbackward attributes become tasks of types
                // 12, 10 and 11, the same types the matching onevent elements create in
                // addCardTag.
                if (ontimer != null && ontimer.trim().length() > 0) {
                    ontimer = Utils.normalizeUrl(ontimer);
                    RequestNode cmd =
                        new RequestNode((byte) 12);
                    cmd.url = ontimer;
                    canvas.putFrameTask(this.currentCard, cmd);
                }
                if (onenterfrwd != null &&
                    onenterfrwd.trim().length() > 0) {
                    onenterfrwd = Utils.normalizeUrl(onenterfrwd);
                    RequestNode cmd =
                        new RequestNode((byte) 10);
                    cmd.url = onenterfrwd;
                    canvas.putFrameTask(this.currentCard, cmd);
                }
                if (onenterbackwd != null &&
                    onenterbackwd.trim().length() > 0) {
                    onenterbackwd =
                        Utils.normalizeUrl(onenterbackwd);
                    RequestNode cmd =
                        new RequestNode((byte) 11);
                    cmd.url = onenterbackwd;
                    canvas.putFrameTask(this.currentCard, cmd);
                }
                if (canvas.getLoadingIndicator() != null) canvas.getLoadingIndicator().complete();

            } else if (j == 11) {
                // Template start: later do, timer and onevent tags go to this new deck until the
                // template end tag.
                this.currentDeck = new BookmarkData();
                this.inDeck = true;
            } else if (j == 13) {
                // noop replaces the current task's children with a single node of type 4; the do
                // end tag in onNavigate hides a button whose task list is exactly that node.
                if (this.scrollBar.children != null)
                    this.scrollBar.children.clear();
    
                RequestNode noop =
                    new RequestNode((byte) 4);
                this.scrollBar.addChild(noop);
            }
            re = null;
            break;
        case 65536:
            // p ends the current line and may push an alignment; 4, 8 and 1 match the LEFT, RIGHT
            // and HCENTER anchor values of lcdui Graphics.
            if (j == 65544) { /* p */
                this.newLine(0);
                if (attributes != null) {
                    String align = attributes.get("align");
                    if ("left".equals(align)) {
                        this.pushAlign(4);
                    } else if ("right".equals(align)) {
                        this.pushAlign(8);
                    } else if ("center".equals(align)) {
                        this.pushAlign(1);
                    }
                }
            } else if (j == 65545) { /* br */
                // On an empty line (pendingGap 0) br adds one font height so consecutive br tags
                // leave blank lines; otherwise the current line's own height is used.
                this.newLine(this.pendingGap == 0 ? this.currentFont().getHeight() : 0);
            } else if (j != 65549 && j != 65550) {
                Font font;
                if (j == 65551) { /* big */
                    font = this.currentFont();
                    // big and small keep face and style and switch the size to 16 or 8, the lcdui
                    // Font large and small size values.
                    this.pushFont(Utils.createFont(font.getFace(), font.getStyle(), 16));
                } else if (j == 65552) { /* small */
                    font = this.currentFont();
                    this.pushFont(Utils.createFont(font.getFace(), font.getStyle(), 8));
                } else if (j == 65555) { /* u */
                    // Style bits follow lcdui Font: 4 underline, 2 italic, 1 bold; OR-ing keeps
                    // outer styles, so b inside i gives style 3.
                    font = this.currentFont();
                    this.pushFont(Utils.createFont(font.getFace(), font.getStyle() | 4, font.getSize()));
                } else if (j == 65547) { /* i */
                    font = this.currentFont();
                    this.pushFont(Utils.createFont(font.getFace(), font.getStyle() | 2, font.getSize()));
                } else if (j == 65546) { /* b */
                    font = this.currentFont();
                    this.pushFont(Utils.createFont(font.getFace(), font.getStyle() | 1, font.getSize()));
                }
            } else { /* em, strong */
                Font font = this.currentFont();
                this.pushFont(Utils.createFont(font.getFace(), font.getStyle() | 1, font.getSize()));
            }
            re = null;
            break;
        case 131072:
            // Image, form and card event tags return an Item (or null) that the shared addBox call
            // after the switch places.
            re = this.addImage(attributes);
            break;
        case 196608:
            re = this.addFormTag(j, attributes);
            break;
        case 262144:
            // A link needs href or name; otherwise nothing is registered and following text keeps
            // the previous link id.
            if (j == 262145) { /* a */
                String name = null;
                String url = null;
                if (attributes != null) {
                    url = attributes.get("href");
                    name = attributes.get("name");
                    if (url == null && name == null) {
                        re = null;
                    } else {
                        // The new id is stored with the link url and becomes selectedId, so
                        // onSelect tags every text run of the link with it.
                        int id = this.allocateId();
                        if (url != null) {
                            String resolved = canvas.resolveUrlWithFragment(url, false);
                            // A fragment-only href such as "#top" is appended to the resolved base
                            // url; other urls are normalized and escaped, then unescaped before
                            // storing.
                            if (url.startsWith("#")) {
                                resolved = resolved.concat(url);
                            } else {
                                resolved = Utils.normalizeUrl(resolved);
                            }
                            url = Utils.escapeUrl(resolved, null);
                        } else {
                            // A name-only link stores the string "null", which onSelect checks to
                            // draw the text as plain rather than as a link.
                            url = "null";
                        }
                        url = Utils.unescape(url);
                        this.idTable.put(id, url);
                        this.selectedId = id;
                        // A link whose url contains history.go(-1) becomes a back task of type 3,
                        // the same type the prev tag creates.
                        if (url.indexOf("history.go(-1)") >= 0) {
                            this.scrollBar =
                                new RequestNode((byte)3);
                            this.scrollBar.page = this.contentCanvas;
                        }
                        re = null;
                    }
                } else {
                    re = null;
                }
            } else {
                // anchor opens a task tree rooted at a type 5 node, the type a do button also
                // uses; go, prev and refresh inside it become children and the anchor end tag
                // clears it.
                if (j == 262146) { /* anchor */
                    this.scrollBar = new RequestNode((byte)5);
                    this.scrollBar.page = this.contentCanvas;
                    this.selectedId = this.allocateId();
                }
                re = null;
            }
            break;
        case 327680:
            re = this.addCardTag(j, attributes);
            break;
        default:
            break;
        }

        this.addBox(re);
    }

    /**
     * Lays out a run of text according to the innermost open tag: titles are stored, text in
     * images and card events is dropped, option text labels the last option, and other text
     * becomes either plain runs or link runs.
     */
    public final void onSelect(String content) {
        if (this.canvas == null)
            return;
        // Empty text is ignored before any state is touched.
        if (content.length() == 0)
            return;

        String text = null;

        try {
            // Page variables are expanded before measuring, so widths match the text actually
            // drawn.
            text = this.expandVariables(content);

            Font currentFont;
            int cfHeight, bw, textWidth;
            int ln;

            currentFont = this.currentFont();
            cfHeight = currentFont.getHeight();
            textWidth = currentFont.stringWidth(text);
            // The width of one full-width character is the least room needed; ensureSpace uses it
            // to decide whether the run must start on a new line.
            bw = currentFont.charWidth('字');
            if (this.pendingGap < cfHeight)
                this.pendingGap = cfHeight;

            // The innermost open tag decides the rendering path; its group is its code with the
            // low 16 bits masked off.
            final int cmd = peekState();
            int h = cmd & (0xffff0000);

            switch (h) {
            case 0:
                // Among structural tags only title and card are handled; text whose innermost tag
                // is any other structural tag (body, head, script and so on) is dropped.
                if (cmd == 14) { /* title */
                    this.currentCard.title = text;
                    return;
                }
                if (cmd != 12)
                    return;
                break;
            // Text inside an image or card event tag (for example inside do or timer) is never
            // drawn.
            case 131072:
            case 327680:
                return;
            case 196608:
                // Option text labels the last added option, and itemCount keeps the widest label
                // plus 10 px, e.g. labels 80 and 120 px wide leave 130, which sizes the select box
                // at its end tag.
                if (cmd == 196615 /* option */ ) {
                    if (currentItem != null) {
                        int count = currentItem.size();
                        currentItem.itemAt(count - 1).setText(text);
                        if (this.itemCount < textWidth + 10) {
                            this.itemCount = textWidth + 10;
                        }
                    }
                    return;
                }
                this.addWrappedText(text);
                return;
            case 262144: /* text inside a link is always rendered as link text */
                break;
            default:
                break;
            }

            // Text becomes a plain run unless the innermost tag is a link tag, or a text
            // formatting tag while hasFlagInStack reports true; those cases continue as link runs.
            if (h != 262144 && ((cmd < 65537 || cmd > 65574)
                || !this.hasFlagInStack())) {
                this.addWrappedText(text);
                return;
            }

            String[] display;
            ItemFactory m;
            int idx, start, end;

            // When the last canvas item is a link run on the same line, 5 px of space separates it
            // from the new run.
            if ((end = this.canvas.getItemCount()) > 0) {
                Item i = (Item) this.canvas.getItems().get(end - 1);
                if (i != null && i instanceof ItemFactory &&
                    i.line == this.lineCount) {
                    this.lastY += 5; /* space */
                }
            }
            this.ensureSpace(bw);

            bw = this.availableWidth();
            // The second wrap width is the content width less 5 and 6 px of margin, e.g. 240 gives
            // 229, passed to wrapText with the room left on the current line.
            int secondary = this.canvas.contentWidth - 5 - 6;
            display = Utils.wrapText(text, currentFont, bw, secondary);
            ln = display.length;
            // Every piece of the run takes the enclosing link's id and current task, so all pieces
            // act as one link.
            start = this.selectedId;
            RequestNode lastCommand = this.scrollBar;

            m = null;
            for (idx = 0; idx < ln; idx++) {
                m= new ItemFactory();

                m.id = start;

                if (idx > 0) /* newLine */ {
                    // Each piece after the first starts a new line; the first continues at the
                    // current pen position.
                    this.layoutLine(0, 0);
                }
                m.chars = display[idx].toCharArray();
                m.x = (short) this.lastY;
                m.y = this.totalHeight;

                m.width = (short) currentFont.stringWidth(display[idx]);
                m.height = (short) currentFont.getHeight();

                String linkUrl;
                linkUrl = (String) idTable.get(start);
                // A stored "null" url marks a name-only link drawn as plain text (kind 0); any
                // other id, including one without an entry, is drawn as a link (kind 1).
                if (linkUrl != null && linkUrl.equals("null"))
                    m.kind = 0;
                else {
                    m.setStyle(238); /* anchor */
                    m.kind = 1;
                }
                m.font = currentFont;
                m.setNode(lastCommand);
                // Pieces are kept in itemStack so a go inside an anchor can re-point their ids to
                // its own url afterwards.
                itemStack.push(m);

                this.addBox(m);
                if (this.pendingGap < currentFont.getHeight())
                    this.pendingGap = currentFont.getHeight();
            }
            /* finally, set the width */
            this.lastY += currentFont.stringWidth(display[ln - 1]);
            // After all pieces are placed, the last piece is handed to the canvas for link focus
            // handling.
            this.canvas.handleFocusLink(m);
        } catch (final Exception ignored) {
            /* malformed text is skipped */
        } finally {
            // A null item is ignored by addBox, so this call places nothing.
            this.addBox(null);
        }
    }
    
    /* Replaces $(name) with the page variable and $x with x. */
    private String expandVariables(String text) {
        // Traces: with x set to "1", "a$(x)b" gives "a1b"; "$$" gives "$"; an unknown variable
        // adds nothing; an unclosed "a$(x" gives "a(x"; a trailing "$" is dropped; any exception
        // returns the input unchanged.
        String result;
        int lastEmit = 0;
        int varIdx;
        char varType = '\0';

        result = text;
        // Text without '$' is returned as it is, without building a buffer.
        varIdx = result.indexOf('$');
        if (varIdx != -1) {
            try {
                final int len = result.length();
                final StringBuffer sb = new StringBuffer();

                while (varIdx != -1 && varIdx < len) {
                    if (varIdx > lastEmit) {
                        sb.append(result.substring(lastEmit, varIdx));
                    }
                    // A '$' as the last character has nothing to expand, so the copy stops and the
                    // '$' is not emitted.
                    if (varIdx >= len - 1) {
                        lastEmit = len;
                        break;
                    }

                    varType = result.charAt(varIdx + 1);
                    if (varType == '(') {
                        final int close = result.indexOf(')', varIdx + 2);
                        // Without a closing parenthesis the copy stops and resumes after the '$',
                        // so the "(" and the rest are kept as literal text.
                        if (close == -1) {
                            lastEmit = varIdx + 1;
                            break;
                        }
                        String name = result.substring(varIdx + 2, close);
                        String value = this.canvas.lookupVar(name);
                        // A variable the canvas does not know expands to nothing rather than to
                        // its name.
                        if (value != null) {
                            sb.append(value);
                        }
                        lastEmit = close + 1;
                        varIdx = result.indexOf('$', lastEmit);
                    } else {
                        // Any other character after '$' is emitted as itself, which lets "$$"
                        // produce one '$'.
                        sb.append(varType);
                        lastEmit = varIdx + 2;
                        varIdx = result.indexOf('$', lastEmit);
                    }
                }
                if (lastEmit < len) {
                    sb.append(result.substring(lastEmit));
                }
                result = sb.toString();
            } catch (Exception ignored) {
                result = text;
            }
        }
        return result;
    }

    /**
     * Lays out plain text: wraps it like a link run, but every piece shares one id reserved here,
     * style 0 and kind 0, with no task attached.
     */
    private void addWrappedText(String text) {
        final Font currentFont;
        final int cfHeight;
        int bw;
        final String[] display;
        int ln, idx;
        TextRun m;
        currentFont = this.currentFont();
        cfHeight = currentFont.getHeight();
        bw = currentFont.charWidth('字');
        this.ensureSpace(bw);
        bw = this.availableWidth();
        int secondary = this.canvas.contentWidth - 5 - 6;
        display = Utils.wrapText(text, currentFont, bw, secondary);
        ln = display.length;
        final int id = this.reserveId();

        for (idx = 0; idx < ln; idx++) {
            if (idx > 0) /* newLine */ {
                // Each piece after the first starts on a new line; the pen then ends just after
                // the last piece.
                this.layoutLine(0, 0);
            }
            m = new TextRun();
            m.chars = display[idx].toCharArray();
            m.id = id;
            m.x = (short) this.lastY;
            m.y = this.totalHeight;
            m.width = (short) currentFont.stringWidth(display[idx]);
            m.height = (short) currentFont.getHeight();
            m.setStyle(0);
            m.font = currentFont;
            m.kind = 0;

            this.addBox(m);
            if (this.pendingGap < cfHeight)
                this.pendingGap = cfHeight;
        }
        this.lastY += currentFont.stringWidth(display[ln - 1]);
    }

    /**
     * Handles an end tag; the state pop is unconditional and pairs with the push in onAction, so a
     * missing end tag leaves a stale entry for later text and images.
     */
    public final void onNavigate(String tag) {
        int j = getTagCode(tag);
        popState();
        Item re = null;

        switch (getTypeMask(j)) {
        case 0:
            if (12 == j) {
                if (this.currentCard != null) {
                    // A card's height is the top of its last line plus that line's height, the gap
                    // and one more font height, the same sum layoutLine uses for the canvas, e.g.
                    // 200 + 16 + 2 + 16 = 234.
                    this.currentCard.height = totalHeight + pendingGap +
                        this.gapSize + currentFont().getHeight();
                    TileList currentTl;
                    currentTl = inMainFrame ? canvas : subFrame;
                    if (currentTl != null) {
                        currentTl.contentHeight = this.currentCard.height;
                        ItemList2 sTiles = currentTl.getTiles();
                        ItemList2 sFields = currentTl.getItems();
                        // The card takes a snapshot of the frame's tiles and items, is registered
                        // with the canvas and drops subFrame so the next card starts clean.
                        this.currentCard.setContent(sTiles, sFields);
                    }
                    canvas.addFrame(this.currentCard);
                    subFrame = null;
                }
                break;
            } else if (j == 11) {
                // Template end: later card tags go to the card again, but currentDeck stays for
                // onBack.
                this.inDeck = false;
            }
            break;
        case 65536:
            // Exactly the seven tags that push a font in onAction pop one here, keeping the font
            // stack balanced.
            if (j == 65549 || j == 65550 || j == 65551 || j == 65552 ||
                j == 65555 || j == 65547 || j == 65546) {
                this.popFont();
            } else if (j == 65544) {
                // p end restores the alignment pushed at its start and closes the line.
                this.popAlign();
                this.newLine(0);
            }
            break;
        case 196608:
            if (j == 196613) { // select
                if (this.currentItem != null) {
                    int count;
                    // The select box width is the widest option label clamped to between a quarter
                    // of the content width and the content width less 11 px, e.g. with 240 px: 30
                    // becomes 60, 150 stays, 300 becomes 229.
                    int minLen = this.canvas.contentWidth >> 2;

                    if ((count = this.itemCount) < minLen) count = minLen;

                    int l = this.canvas.contentWidth - 5 - 6;
                    if (count > l)  count = l;
                    
                    int choiceHeight = currentFont().getHeight() + 4;
                    String value = this.currentItem.getValue();
                    /* without a value the 1-based ivalue indices are matched */
                    boolean byIndex = false;
                    // When the select has neither a value nor a default text, nothing is matched
                    // and the selection falls back to a page variable or the first option.
                    if (value == null) {
                        value = this.currentItem.getDefaultText();
                        byIndex = true;
                    }
                    if (value != null) {
                        boolean selected = false;
                        String text;
                        for (int i = 0; i < this.currentItem.size(); i ++) {
                               CheckItem option = this.currentItem.itemAt(i);
                               if (option == null) continue;
                               // Matching is by substring: a default of "12" selects options 1, 2
                               // and 12, and by value an option with the value "" is contained in
                               // any value and is always selected.
                               if (byIndex) {
                                   if( value.indexOf(String.valueOf(i + 1)) != -1) {
                                       this.currentItem.setSelected(i, true);    
                                       selected = true;
                                   }
                               } else {
                                   text = option.getValue();
                                   if (text != null && value.indexOf(text) != -1) {
                                       this.currentItem.setSelected(i, true);    
                                       selected = true;
                                   }
                               }  
                           }
                           // If nothing matched, the first option is selected so the box never
                           // shows an empty choice.
                           if (!selected) this.currentItem.setSelected(0, true);
                    } else {
                           // With only a page variable holding a value, the selection is cleared;
                           // with none, the first option's value is stored as the variable and
                           // that option selected.
                           value = this.canvas.lookupVar(this.currentItem.getName());
                           if (value!= null && value.length() > 0) {
                               this.currentItem.clearSelection();
                           } else {
                                  CheckItem option = this.currentItem.itemAt(0);
                                  if (option != null)  this.canvas.putPageVar(this.currentItem.getName(), option.getValue());    
                               this.currentItem.setSelected(0, true);
                           }
                    }
                    // The list is placed like other form controls: at least its width must fit on
                    // the line, its height raises the line and the pen moves past it plus 5 px.
                    this.currentItem.kind = 3;
                    final Attributes lyt = ((Component) this.currentItem).getAttributes();
                    lyt.put(1, lyt);
                    this.ensureSpace(count);
                    re = this.placeNode(this.currentItem, lyt, this.lastY,
                                   this.totalHeight, count, choiceHeight);
                    re.width = (short)count;
                    re.height = (short)choiceHeight;
                    if (this.pendingGap < choiceHeight)
                        this.pendingGap = choiceHeight;
                    this.lastY += (count + 5);
                }
                // Ends the list, so option tags after it are ignored until the next select.
                currentItem = null;
            } else if (j == 196630) {// tr
                // A table row end or form end closes the current line.
                this.layoutLine(0, 0);
            } else if (j == 196628) { /* move out tag go */
                // go end climbs back to the parent task, so later siblings attach to the enclosing
                // task.
                if (this.scrollBar != null)
                    this.scrollBar = this.scrollBar.parent;
            } else if (j == 196609) { /* form */
                this.layoutLine(0, 0);
            }
            break;
        case 262144:
            // anchor end clears the current task; both a and anchor end tags empty itemStack so a
            // go in a later anchor cannot re-point this link's text.
            if (j == 262146) /* Anchor move out */ {
                    this.scrollBar = null;
                }
            itemStack.removeAllElements();
            break;
        case 327680:
            // timer end needs no action because addCardTag never makes the timer node current.
            if (327682 == j) { /* timer */
            } else if (327681 != j && 327683 != j) {
                /* prev, go, refresh: move back to the enclosing task */
                if ((327684 == j || 196628 == j || 327685 == j) && this.scrollBar != null)
                    this.scrollBar = this.scrollBar.parent;
            } else { /* onevent, do */
                // At an onevent or do end, a current onpick task (type 6) inside an open select is
                // bound to the last option, since onpick tasks are not registered on the card.
                if (this.scrollBar != null && this.scrollBar.type == 6 && this.currentItem != null )
                    {
                        int count = this.currentItem.size();
                        CheckItem item = this.currentItem.itemAt(count - 1);
                        if (item != null) item.bindAction(this.scrollBar, this.contentCanvas);
                    }
                if (327683 == j && this.pendingButton != null) {
                    final ItemList2 script;
                    script =this.pendingButton.component.getAction().children;
                    /* a button whose only task is noop is not shown */
                    if (script != null) {
                        // Width and height are applied before the held button is added, so the pen
                        // and line height account for it.
                        if (!(script.size == 1 && ((RequestNode)script.get(0)).type == 4)) {
                            this.lastY +=this.pendingButton.width;
                            if (this.pendingGap < this.pendingButton.height) this.pendingGap =this.pendingButton.height;
                            addBox(this.pendingButton);
                        }
                    }
                    // The held button is used once, whether shown or not.
                    this.pendingButton = null;
                }
                // Each onevent or do end clears the current task, so postfield and setvar after it
                // attach to nothing.
                this.scrollBar = null;
            }
            break;
        default:
            break;
        }

        // Only the select end sets an item here; every other end tag passes null, which addBox
        // ignores.
        this.addBox(re);
    }

    /**
     * Starts a card at the top-left of an empty layout with the page width; inMainFrame is left as
     * it was and the frame decision follows in onAction.
     */
    private void initCard() {
        currentCard = new BookmarkData();
        currentCard.width = this.canvas.pageWidth;
        this.lastY = 0;
        this.totalHeight = 0;
        subFrame = null;
        this.pendingGap = 0;
    }

    /**
     * After the inherited line break, the canvas height follows the running layout in the main
     * frame, e.g. line top 120, line height 14, gap 2 and font height 16 give 152.
     */
    public final void layoutLine(int dh, int upd) {
        super.layoutLine(dh, upd);
        if (inMainFrame) {
            canvas.contentHeight = this.totalHeight + this.pendingGap + this.gapSize +
                this.currentFont().getHeight();
        }
    }
    
    /**
     * Lays out an img tag as its alt text box, registers its url for loading, and inside a link
     * also returns a clickable box for the same area.
     */
    private Item addImage(StringCache attributes) {
        if (this.canvas == null)
            return null;
        String path;
        int j;
        // The image's own state is popped to peek at the enclosing tag and pushed back; with no
        // enclosing tag the image is skipped and its state stays on the stack.
        j = this.popState();
        final int token;
        token = this.peekState();
        if (token == -1)
            return null;

        this.pushState(j);

        if (attributes != null) {
            String src = null;
            String dest = "";
            int cfHeight;
            int fwidth, imgWidth, imgHeight;
            Font currentFont;
            int value;
            this.currentAlign();
            currentFont = this.currentFont();
            cfHeight = currentFont.getHeight();

            boolean empty = false;
            // A src of only spaces marks the image empty, so it gets a holder but is never queued
            // for loading.
            src = attributes.get("src");
            if (src != null) {
                dest = src;
                if (src.trim().length() == 0)
                    empty = true;
            }

            path = this.canvas.resolveUrl(dest);

            String text;
            text = attributes.get("alt");
            // The alt text is the label; without one a fixed placeholder label is used.
            dest = "图 ";
            if (text != null)
                dest = text;

            fwidth = currentFont.stringWidth(dest);
            this.ensureSpace(fwidth);
            // The label width is measured before the clamp below, and this full content width less
            // 11 px is also the wrap width for continuation lines.
            imgWidth = this.canvas.contentWidth - 6 - 5;
            String[] display;
            // An empty alt keeps one empty line so the item still has a row; otherwise the label
            // wraps into the room left on the line.
            if (dest.length() == 0) {
                display = new String[] { "" };
            } else {
                value = this.canvas.contentWidth - 6 - this.lastY;
                display =Utils.wrapText(dest, currentFont, value, imgWidth);
            }

            /* height and width */
            boolean fixedW = false;
            boolean fixedH = false;
            String height;
            int wsize = 0;
            height = attributes.get("width");
            if (fwidth > imgWidth)
                fwidth = imgWidth;
            // Width and height attributes are parsed against the content width and height; a
            // result of 0 for either skips the whole image.
            if (height != null) {
                wsize = Utils.parseDimension(height, canvas.contentWidth);
                if (wsize == 0)
                    return null;
                fixedW = true;
            }

            int hsize = 0;
            height = attributes.get("height");
            // The box height is one font height per label line, e.g. two lines at 16 px give 32.
            imgHeight = currentFont.getHeight() * display.length;
            if (height != null) {
                hsize = Utils.parseDimension(height, canvas.contentHeight);
                if (hsize == 0)
                    return null;
                fixedH = true;
            }

            // align top gives 2, middle gives 1, anything else or no align gives 0.
            int altAlign = 0;
            height = attributes.get("align");
            if (height != null) {
                if ("top".equals(height)) {
                    altAlign = 2;
                } else if ("middle".equals(height)) {
                    altAlign = 1;
                }
            }
            int id = this.allocateImageId();

            final PictureItem item = new PictureItem();
            item.textLines = display;
            item.x = (short) this.lastY;
            item.y = this.totalHeight;
            item.width = (short) fwidth;
            item.height = (short) imgHeight;
            item.textAlign = altAlign;
            item.kind = 0;
            item.id = id;
            item.fixedHeight = fixedH;
            if (fixedH)
                item.rowCount = hsize;
            item.fixedWidth = fixedW;
            if (fixedW)
                item.cropHeight = wsize;
            item.textFont = currentFont;

            // The pen moves past the label and the line height grows to at least the label box
            // height.
            this.lastY += fwidth;
            if (this.pendingGap < cfHeight)
                this.pendingGap = cfHeight;
            if (this.pendingGap < imgHeight)
                this.pendingGap = imgHeight;

            int imgId;
            ImageHolder e;
            // An empty src gets a fresh holder only; an image with a set width or height is added
            // with its own url so it loads at its own size; otherwise an image already registered
            // under the same url is reused.
            if (empty) {
                e = new ImageHolder(id);
                item.holder = e;
            } else if (fixedH || fixedW) {
                canvas.addItem(item);
                idTable.put(id, path);
            } else {
                /* images already loaded under the same url are shared */
                imgId = findId(path);
                if (imgId == -1) {
                    canvas.addItem(item);
                    idTable.put(id, path);
                } else {
                    // The existing holder for that image id is reused, or a new one is made and
                    // added to the canvas anchors.
                    e = this.canvas.findAnchor(imgId);
                    if (e == null) {
                        e = new ImageHolder(imgId);
                        this.canvas.anchors.add(e);
                    }
                    item.holder = e;
                }
            }

            item.holder.imageFlag = 1;
            // Inside a or anchor the image is placed directly and a clickable box covering it is
            // returned, carrying the link id and, for anchor, the current task.
            if (token == 262145 || token == 262146) // a, anchor
                {
                    this.addBox(item);

                    ActionElement box = new ActionElement();
                    box.x = item.x;
                    box.y = item.y;
                    box.width = (short) fwidth;
                    box.height = (short) imgHeight;
                    box.kind = 2;
                    box.id = this.selectedId;
                    box.pictureId = item.id;
                    if (token == 262146 && this.scrollBar != null)
                        /* anchor */ {
                            box.setNode(this.scrollBar);
                        }

                    return box;
                }
            return item; /* img */
        }
        return null;
    }

    /**
     * Handles form, list and table start tags; only input returns an item, the others change task,
     * select or cursor state and return null.
     */
    private Item addFormTag(int j, StringCache attributes) {
        if (j == 196628) /* go */ {
            if (attributes != null) {
                // The href is resolved like a link's: "#name" is appended to the resolved base and
                // other urls are normalized and unescaped.
                String url = attributes.get("href");
                if (url != null && url.trim().length() > 0) {
                    String resolved = canvas.resolveUrlWithFragment(url, false);
                    if (url.startsWith("#")) {
                        resolved = resolved.concat(url);
                    } else {
                        resolved = Utils.normalizeUrl(resolved);
                    }
                    url = Utils.unescape(resolved);
                }

                // Inside an anchor the go url gets a new id, and link text already emitted for the
                // anchor is re-pointed to it through itemStack.
                if (this.getTypeMask2() == 262146 && url != null) {
                    int id = this.allocateId();
                    idTable.put(id, url);

                    int size = itemStack.size();
                    for (int buf = 0; buf < size; buf++) {
                        ((ItemFactory)itemStack.elementAt(buf)).id = id;
                    }
                    this.selectedId = id;
                }

                // go becomes a type 1 child of the current task and then the current task itself,
                // so postfield and setvar inside it attach to it until its end tag.
                if (this.scrollBar != null) {
                    RequestNode node = new RequestNode((byte) 1);

                    if (url != null && url.trim().length() > 0)
                        node.url = url;
                    String method = attributes.get("method");
                    boolean post = false;
                    // method="post" sets postBody, and sendreferer="true" sets the node's
                    // cacheable flag; both compare trimmed text ignoring case.
                    if (method != null && method.trim().equalsIgnoreCase("post"))
                        post = true;
                    node.postBody = post;
                    String sendReferer = attributes.get("sendreferer");
                    boolean cacheable = false;
                    if (sendReferer != null && sendReferer.trim().equalsIgnoreCase("true"))
                        cacheable = true;
                    node.cacheable = cacheable;

                    this.scrollBar.addChild(node);
                    this.scrollBar = node;
                }
            }
        } else if (j == 196610) { /* input */
            // Defaults: a maximum length of 512, width VIEWPORT_WIDTH and a height one font height
            // plus 4 px.
            String name = "";
            String value = "";
            int t = 0;
            int progWidth;
            int defW = 512;
            Font font = this.currentFont();
            int w = VIEWPORT_WIDTH;
            int h = font.getHeight() + 4;

            if (attributes != null) {
                name = attributes.get("name");
                String limit = attributes.get("maxLength");
                if (limit != null) {
                    // A non-numeric maxLength or size throws NumberFormatException, which this
                    // method does not catch.
                    defW = Integer.parseInt(limit);
                }
                String type = attributes.get("type");
                if (type != null && type.equals("password")) {
                    t = 65536;
                }
                // A hidden input draws nothing; it only adds a parameter node (type 8, the same as
                // postfield) to the current task, and is dropped when there is none.
                if (type != null && type.equals("hidden")) {
                    if (attributes != null) {
                        String field = attributes.get("name");
                        String hiddenValue = attributes.get("value");
                        if (this.scrollBar != null) {
                            RequestNode hidden =
                                new RequestNode((byte) 8);
                            hidden.addParam(field, hiddenValue);
                            this.scrollBar.addChild(hidden);
                        }
                    }
                    return null;
                }
                // A submit input draws a button labelled by its value, bound to the current task
                // or to a new root task of type 1 when none is open.
                if (type != null && type.equals("submit")) {
                    if (attributes != null) {
                        if (this.scrollBar == null)
                            this.scrollBar = new RequestNode((byte) 1);
                        String cmdName = attributes.get("name");
                        String label = attributes.get("value");
                        int bw = font.stringWidth(label) + 4;
                        int bh = font.getHeight() + 2;
                        final TextBlock block;
                        block = new TextBlock(null, label);
                        block.setCommand(BrowserPage2.SUBMIT_COMMAND,
                                        false);
                        block.setPage(this.contentCanvas);
                        block.kind = 2;
                        block.bindAction(this.scrollBar, this.contentCanvas);
                        if (cmdName != null) block.setAttribute("name", cmdName);
                        Attributes lyt = new Attributes((byte) 0);
                        lyt.put(1, lyt);
                        lyt.put(32712, new AttrValue(1,false));
                        lyt.put(-14, new Integer(0));
                        lyt.put(-15, new Integer(8));
                        lyt.flags = 51;
                        lyt.font = font;

                        this.ensureSpace(bw);
    
                        return this.placeNode(block, lyt,
                                   this.lastY,
                                   this.totalHeight, bw, bh);
                    }
                    return null;
                }

                // A size attribute sets the width to that many full-width characters, then the
                // width is kept at least SIDEBAR_WIDTH and at most the room left, e.g. content
                // width 240 at pen 100 allows 134.
                String size = attributes.get("size");
                if (size != null) {
                    w = font.stringWidth("啊") * Integer.parseInt(size);
                }

                if (w < SIDEBAR_WIDTH)
                    w = SIDEBAR_WIDTH;
                progWidth = canvas.contentWidth;
                progWidth = progWidth - this.lastY - 6;

                if (w > progWidth)
                    w = progWidth;

                String en = attributes.get("value");
                if (en != null) {
                    value = en;
                }
            }
            // A non-empty page variable of the same name overrides the value attribute, so the
            // field shows earlier input; otherwise the value is stored as the variable.
            String stored = canvas.lookupVar(name);
            if (stored != null && stored.length() > 0)
                value = stored;
            else
                canvas.putPageVar(name, value);

            TextInputItem input = new TextInputItem("", value, defW, t |
                0x20000);
            input.kind = 3;
            input.setAttribute("name", name);

            input.bindAction(null, this.contentCanvas);

            Attributes lyt = new Attributes((byte) 0);
            lyt.put(150, Utils.inputStyle);
            lyt.put(1, lyt);

            lyt.flags = 1024;
            lyt.font = Utils.createFont(0, 0, 8);

            this.ensureSpace(w);

            Item re = this.placeNode(input, lyt, this.lastY,
                           this.totalHeight, w, h);

            // The line grows to the field height and the pen moves past the field plus 5 px.
            if (this.pendingGap < h) this.pendingGap = h;
            this.lastY += w + 5;
            return re;
        } else if (j == 196627) { /* postfield */
            // postfield adds a name and value parameter node to the current task, normally the
            // enclosing go; without a task it is ignored.
            if (attributes != null) {
                String name = attributes.get("name");
                String value = attributes.get("value");
                if (this.scrollBar != null) {
                    RequestNode post =
                        new RequestNode((byte) 8);
                    post.addParam(name, value);
                    this.scrollBar.addChild(post);
                }
            }
        } else if (j == 196613) { //select
            // multiple="true" chooses mode 2, otherwise 3; a present value is stored as a page
            // variable, while iname and ivalue are always stored, even when null.
            int mode = 3;
            if (attributes != null && "true".equals(attributes.get("multiple"))) {
                mode = 2;
            }
            this.currentItem = new CheckList(null, "",mode, Utils.labels[201]);
            currentItem.kind = 3;
            currentItem.bindAction(null,this.canvas);
            if (attributes != null) {
                String name = attributes.get("name");
                String value = attributes.get("value");

                currentItem.setName(name);
                currentItem.setValue(value);
                if (value != null) canvas.putPageVar(name, value);
                String iname = attributes.get("iname");
                String ivalue = attributes.get("ivalue");
                currentItem.setIName(iname);
                currentItem.setIValue(ivalue);
                canvas.putPageVar(iname, ivalue);
            }
            // Reset so onSelect can record the widest option label of this list.
            this.itemCount = 0;
        } else if (j == 196615) { /* option */
            // Each option adds a blank entry whose label onSelect sets later; an onpick attribute
            // binds a task to it, and options outside a select are ignored.
            if (currentItem != null) {
                String value;
                String onpick;
                currentItem.addOption("", Utils.labels[208]);
                if (attributes!= null) {
                    value = attributes.get("value");
                    int count = currentItem.size();
                    CheckItem item = currentItem.itemAt(count - 1);
                    if (value != null) {
                        item.setValue(value);
                    }
                    onpick = attributes.get("onpick");
                    if (onpick != null) {
                        RequestNode act = new RequestNode(this.canvas);
                        if (onpick != null && onpick.trim().length() > 0)
                            act.url = onpick;
                        item.bindAction(act, this.canvas);
                    }
                }                
            }
        } else if (j != 196629 && j != 196630) {
            // td moves the pen 5 px right as a cell gap; table and tr start tags need no action.
            if (j == 196631) { /* td */
                this.lastY += 5;
            } else if (j == 196609) { /* form */
                // A form opens a root task (type 1, post) and a new link id; its action url is
                // resolved and stored under that id, or "null" without one, and without any
                // attributes the url is not set.
                this.scrollBar = new RequestNode((byte) 1);
                this.scrollBar.page = this.contentCanvas;
                this.selectedId = this.allocateId();
                if (attributes != null) {
                    String m = attributes.get("action");
                    if (m != null) {
                        m = canvas.resolveUrlWithFragment(m, false);
                        m = Utils.normalizeUrl(m);
                        m = Utils.escapeUrl(m, null);
                    } else {
                        m = "null";
                    }
                    m = Utils.unescape(m);
                    this.scrollBar.url = m;
                    this.scrollBar.postBody = true;
                    this.idTable.put(this.selectedId, m);
                }
            }
        }
        return null;
    }

    /**
     * Handles card event start tags by building task nodes; do also builds its button, and every
     * path returns null, so onAction adds nothing here.
     */
    private Item addCardTag(int j, StringCache attributes) {
        if (327682 == j) /* timer */ {
            String name = null;
            String value = null;
            if (attributes != null) {
                name = attributes.get("name");
                value = attributes.get("value");
            }

            // timer reuses the card's existing timer task, e.g. one made from an ontimer attribute
            // or an onevent, and otherwise creates one of type 12, then sets its name and value.
            RequestNode node = BrowserPage2.getTask(this.currentCard);
            if (node == null)
                node = new RequestNode((byte) 12);

            node.valueRef = name;
            node.valueText = value;

            // In the template the task goes into the deck under its type as a string, e.g. "12";
            // otherwise it is stored on the card.
            if (this.inDeck) {
                this.currentDeck.tasks.put(String.valueOf(node.type), node);
            } else {
                this.canvas.putFrameTask(this.currentCard, node);
            }
        } else if (327681 == j) /* onevent */ {
            String type;
            // onevent types map to tasks 10, 11, 12 and 6; an unknown type creates nothing and
            // leaves the current task unchanged.
            if (attributes != null && (type = attributes.get("type")) != null) {
                byte action = -1;
                RequestNode node = null;
                if (type.equals("onenterforward")) {
                    action = 10;
                } else if (type.equals("onenterbackward")) {
                    action = 11;
                } else if (type.equals("ontimer")) {
                    action = 12;
                } else if (type.equals("onpick")) {
                    action = 6;
                }

                if (action != -1) {
                    node = new RequestNode(action);
                }

                if (node != null) {
                    // onpick tasks are not stored on the card or deck; they are bound to the last
                    // option at the onevent end tag.
                    if (action != 6) {
                        if (this.inDeck) {
                            this.currentDeck.tasks.put(String.valueOf(node.type),
                                node);
                        } else {
                            this.canvas.putFrameTask(this.currentCard, node);
                        }
                    }
                    this.scrollBar = node;
                    this.scrollBar.page = this.contentCanvas;
                }
            }
        } else if (327683 == j) /* do */ {
            // do opens a root task of type 5 bound to the canvas; its label is the label
            // attribute, else the type attribute, else empty.
            this.scrollBar = new RequestNode((byte) 5);

            this.scrollBar.page = this.canvas;
            String label = "";
            String cmdName = null;
            if (attributes != null) {
                String tmp = attributes.get("type");
                if (tmp != null)
                    label = tmp;
                tmp = attributes.get("label");
                if (tmp != null)
                    label = tmp;
                cmdName = attributes.get("name");
            }

            Font currentFont = this.currentFont();
            // The button is 4 px wider than its label and 2 px taller than the font.
            int w = currentFont.stringWidth(label) + 4;
            int h = currentFont.getHeight() + 2;
            
            final TextBlock block;
            block = new TextBlock(null, label);
            block.setCommand(BrowserPage2.SUBMIT_COMMAND,
                            false);
            block.setPage(this.contentCanvas);
            block.kind = 2;
            block.bindAction(this.scrollBar, this.contentCanvas);
            if (cmdName != null) {
                block.setAttribute("name", cmdName);
            }
            Attributes lyt = new Attributes((byte) 0);
            lyt.put(1, lyt);
            lyt.put(32712, new AttrValue(1,false));
            lyt.put(-14, new Integer(0));
            lyt.put(-15, new Integer(8));
            lyt.flags = 51;
            lyt.font = currentFont;

            this.ensureSpace(w);

            final Item item = this.placeNode(block, lyt,
                            this.lastY,
                            this.totalHeight, w, h);

            /* deck template buttons are copied into every card later */
            if (this.inDeck) {
                // A template button is kept in the deck list instead of the page.
                if (this.currentDeck.items == null) {
                    this.currentDeck.items = new ItemList2();
                }
                this.currentDeck.items.add(item);
            } else {
                // A card's named do records its name so onBack skips the template button with the
                // same name for this card.
                if (cmdName != null && cmdName.length() > 0) {
                    if (this.currentCard.origin == null) {
                        this.currentCard.origin = new ItemList2(2,2);
                    }
                    this.currentCard.origin.add(cmdName);
                }
                // The card's button waits until the do end tag decides whether to show it.
                this.pendingButton = item;
            }
            return null;
        } else if (327684 == j) /* prev */ {
            // prev and refresh become children (types 3 and 2) of the current task and then the
            // current task, so their end tags climb back; without an open task they are ignored.
            if (this.scrollBar != null) {
                RequestNode node = new RequestNode((byte) 3);
                this.scrollBar.addChild(node);
                this.scrollBar = node;
            }
        } else if (327685 == j) /* refresh */ {
            if (this.scrollBar != null) {
                RequestNode node = new RequestNode((byte) 2);
                this.scrollBar.addChild(node);
                this.scrollBar = node;
            }
        } else if (327686 == j && this.scrollBar != null) /* setvar */ {
            // setvar adds a parameter node of type 7 to the current task but does not become
            // current.
            RequestNode node = new RequestNode((byte) 7);
            if (attributes != null) {
                node.addParam(attributes.get("name"),
                              attributes.get("value"));
            }
            this.scrollBar.addChild(node);
        }
        return null;
    }

    /**
     * Positions a component at x and y with a new element id, writes the width and height into its
     * layout attributes, sizes it against the canvas and wraps it in an Item that copies the
     * component's resulting geometry; the caller must reserve line space first.
     */
    private Item placeNode(final Component comp, final Attributes lyt,
                           final int x,
                           final int y, final int width, final int height) {
        comp.x = x;
        comp.y = y;
        comp.elementId = this.reserveId();

        if (lyt != null) {
            lyt.put(58, new AttrValue(width,false));
            lyt.put(144, new AttrValue(height,false));
            lyt.put(59, new AttrValue(width,false));
            lyt.put(145, new AttrValue(height,false));
            comp.attach(lyt);
        }
        comp.parent = this.canvas;
        final int w;
        // The component is sized with the larger of the content width and the requested width,
        // e.g. 240 and 60 give 240.
        w = Math.max(this.canvas.contentWidth, width);
        comp.setSize(w, w, this.canvas.contentHeight);

        // The Item takes the component's final position and size, cast to short, plus its kind and
        // element id.
        final Item item = new Item((byte) 0);
        item.x = (short) comp.x;
        item.y = comp.y;
        item.width = (short) comp.width;
        item.height = (short) comp.height;
        item.component = comp;
        item.kind = (byte)(comp.kind);
        item.id = comp.elementId;
        return item;
    }

    /**
     * After the inherited release, the card, deck and sub frame references are dropped so the
     * renderer holds no page content.
     */
    public final void release() {
        super.release();
        currentCard = null;
        currentDeck = null;
        subFrame = null;
    }

}
