/**
 * A WML task or event node, as WmlRenderer builds them from a deck:
 * <ul>
 * <li>1 go (url, method post, sendreferer; postfield and setvar children),</li>
 * <li>2 refresh, 3 prev, 4 noop (each may hold setvar children),</li>
 * <li>5 the container of an anchor or a do element, 6 onpick,</li>
 * <li>7 setvar (name, value), 8 postfield or hidden input (name, value),</li>
 * <li>10 onenterforward, 11 onenterbackward, 12 ontimer (and the timer: name, value).</li>
 * </ul>
 * Containers and events either carry a url (the short form, e.g. onpick="..." or
 * ontimer="...") or hold their task as children. execute() runs the node against its page: page
 * when set, else host (the page that stored it as a card task), else the parent's page.
 */
public final class RequestNode {

    public static final byte GO = 1;
    public static final byte REFRESH = 2;
    public static final byte PREV = 3;
    public static final byte NOOP = 4;
    public static final byte CONTAINER = 5;
    public static final byte ONPICK = 6;
    public static final byte SETVAR = 7;
    public static final byte POSTFIELD = 8;
    public static final byte ONENTERFORWARD = 10;
    public static final byte ONENTERBACKWARD = 11;
    public static final byte ONTIMER = 12;

    public byte type;
    public String url;
    public BrowserPage2 page;
    public BrowserPage2 host;
    public RequestNode parent;
    public ItemList2 children;
    /** go: method="post". */
    public boolean postBody;
    /** go: sendreferer="true". */
    public boolean cacheable;
    /** setvar / postfield name; the timer's variable name. */
    public String valueRef;
    /** setvar / postfield value; the timer's value in tenths of a second. */
    public String valueText;

    public RequestNode(byte type) {
        this.type = type;
    }

    /** An onpick task of an option of the page. */
    public RequestNode(BrowserPage2 page) {
        this.type = ONPICK;
        this.page = page;
    }

    public final void addChild(RequestNode child) {
        if (child == null) {
            return;
        }
        if (this.children == null) {
            this.children = new ItemList2();
        }
        child.parent = this;
        this.children.add(child);
    }

    /** Sets the name and value of a setvar or postfield node. */
    public final void addParam(String name, String value) {
        this.valueRef = name;
        this.valueText = value;
    }

    /** The page this node acts on. */
    public final BrowserPage2 getPage() {
        RequestNode n = this;
        while (n != null) {
            if (n.page != null) {
                return n.page;
            }
            if (n.host != null) {
                return n.host;
            }
            n = n.parent;
        }
        return null;
    }

    /**
     * The delay of a timer node in milliseconds: its value in tenths of a second, taken from the
     * page variable of the timer's name when that is set (else the variable is set to the value).
     * -1 when there is no usable value.
     */
    public final int getTimeout() {
        String value = this.valueText;
        BrowserPage2 p = getPage();
        if (p != null && this.valueRef != null && this.valueRef.length() > 0) {
            String stored = p.lookupVar(this.valueRef);
            if (stored != null && stored.length() > 0) {
                value = stored;
            } else if (value != null) {
                p.putPageVar(this.valueRef, value);
            }
        }
        if (value == null) {
            return -1;
        }
        try {
            int tenths = Integer.parseInt(value.trim());
            return tenths < 0 ? -1 : tenths * 100;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Runs the node. */
    public final void execute() {
        BrowserPage2 p = getPage();
        if (p == null) {
            return;
        }
        switch (this.type) {
        case GO:
            go(p);
            break;
        case REFRESH:
            applyVars(p);
            // Like the menu's refresh: the card is shown again without entering it forward.
            p.setWaitState(REFRESH);
            p.cardRefresh = true;
            p.reload();
            break;
        case PREV:
            applyVars(p);
            // A card of the deck comes back as laid out before, without the variables' values
            // since: a refresh, run once it is shown (runPendingTask), lays it out with them. A
            // page that loads instead takes none.
            RequestNode refresh = new RequestNode(REFRESH);
            refresh.page = p;
            p.setPendingTask(refresh);
            Cache.getInstance().goBack(p);
            p.setPendingTask(null);
            break;
        case NOOP:
        case POSTFIELD:
            break;
        case SETVAR:
            setVar(p);
            break;
        default:
            // Containers and events: the short form goes to its url, else the children run.
            if (this.url != null && this.url.trim().length() > 0) {
                if (this.type == ONTIMER && this.valueRef != null && this.valueRef.length() > 0) {
                    p.putPageVar(this.valueRef, "0");
                }
                p.loadUrl(p.expandVars(this.url.trim()), null, true, false);
            } else {
                runChildren(p);
            }
            break;
        }
    }

    private void runChildren(BrowserPage2 p) {
        if (this.children == null) {
            return;
        }
        // Variables first, then the (single) task.
        applyVars(p);
        for (int i = 0; i < this.children.size; i++) {
            RequestNode child = (RequestNode) this.children.get(i);
            if (child.type != SETVAR && child.type != POSTFIELD) {
                child.execute();
                return;
            }
        }
    }

    private void setVar(BrowserPage2 p) {
        if (this.valueRef != null && this.valueRef.length() > 0) {
            String v = this.valueText == null ? "" : p.expandVars(this.valueText);
            p.putPageVar(this.valueRef, v);
        }
    }

    private void applyVars(BrowserPage2 p) {
        if (this.children == null) {
            return;
        }
        for (int i = 0; i < this.children.size; i++) {
            RequestNode child = (RequestNode) this.children.get(i);
            if (child.type == SETVAR) {
                child.setVar(p);
            }
        }
    }

    /** go: sets the variables, then fetches the url with the postfields (GET query or POST body). */
    private void go(BrowserPage2 p) {
        if (this.url == null || this.url.trim().length() == 0) {
            return;
        }
        applyVars(p);
        StringBuffer query = new StringBuffer();
        if (this.children != null) {
            for (int i = 0; i < this.children.size; i++) {
                RequestNode child = (RequestNode) this.children.get(i);
                if (child.type != POSTFIELD || child.valueRef == null || child.valueRef.length() == 0) {
                    continue;
                }
                String v = child.valueText == null ? "" : p.expandVars(child.valueText);
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(Utils.urlEncode(child.valueRef)).append('=').append(Utils.urlEncode(v));
            }
        }
        String target = p.expandVars(this.url.trim());
        if (this.postBody) {
            byte[] data;
            try {
                data = query.toString().getBytes("UTF-8");
            } catch (Exception e) {
                data = query.toString().getBytes();
            }
            p.loadUrl(target, data, false, this.cacheable);
        } else {
            if (query.length() > 0) {
                target = target + (target.indexOf('?') == -1 ? "?" : "&") + query.toString();
            }
            p.loadUrl(target, null, true, this.cacheable);
        }
    }
}
