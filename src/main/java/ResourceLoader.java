/*
 * Runs one page load on a background thread. A GET request, or a missing task, hands the queued
 * stream to a PageLoader; any other task parses markup token by token into a WmlRenderer and then
 * loads the page's images. Images are first asked for in one upload whose body packs many raw HTTP
 * GET requests, with the replies packed the same way, and any image still pending is then fetched
 * singly. Both paths end by snapshotting the page into Cache, acting on a sub window or focused
 * link, and releasing the stream, progress and task. Static helpers build the server URL and the
 * click payload from the shared baseUrl.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Holds one load job: construct it with the page, stream, progress and task, optionally set total
 * and done, then call run; run clears page and task at the end, so an instance serves a single
 * run.
 */
public final class ResourceLoader extends BaseTask implements Runnable 
{
    
	/**
	 * Server address prefix read by buildUrl; assigned once in the static block below.
	 */
	public static String baseUrl;
    /**
     * total and done are set from outside and used only on the PageLoader path: the image phase
     * runs only when total exceeds done, and done then holds their difference.
     */
    private int total;
    private int done;
    /**
     * Stream the content is read from; releaseResources closes it and drops the reference.
     */
    private QueueInputStream source;
    private PageLoader2 task;
    /**
     * Optional progress display; every use checks it for null first.
     */
    private LoadTask progress;
    private BrowserPage2 page;

    static 
    {
		Utils.init(0, 0, 8);
		baseUrl = "http://proxy.example:1680/";
		// The app property, when present, replaces the default base URL; when it is absent the
		// default stays.
		String urlFromManifest = GameMidlet.instance.getAppProperty("zoomiserver");
        baseUrl = (null == urlFromManifest) ? baseUrl : urlFromManifest;
    	
    	new AttributeMap((byte) 0);
    }

    /**
     * Nothing is checked here; run dereferences page at once, so page and source must be non-null.
     */
    public ResourceLoader(BrowserPage2 page, QueueInputStream source, LoadTask progress, PageLoader2 task) 
    {
        this.page = page;
        this.source = source;
        this.progress = progress;
        this.task = task;
    }

    public final void setTotal(int value) { this.total = value; }
    public final void setDone(int value) { this.done = value; }


    public static String buildUrl(int cacheMode, String tabId, String siteId, String targetUrl, String href, boolean secure, boolean jsMode)
    {
        String origin = baseUrl;
        // In JS mode the path gains a trailing "w" segment, adding a slash first if missing, so a
        // base ending in "/" becomes base plus "w".
        if (jsMode)
        {
            if (!origin.endsWith("/"))
            {
                origin = origin + "/";
            }
            origin = origin + "w";
        }
        UrlBuilder builder = new UrlBuilder(origin, (byte) 0);
        // A target containing "click:" anywhere, in any case, is swapped for href, which is then
        // sent as the url parameter.
        if(targetUrl.toLowerCase().indexOf("click:") != -1)
        {
        	targetUrl = href;
        }
        builder.putParam("url", targetUrl);
        builder.putParam("uid", Utils.encode(BrowserPage2.getLanguage()));
        builder.putParam("tid", Utils.encode(tabId));
        builder.putParam("pid", Utils.encode(siteId));
        // l is "0" in the thumbnail browse mode (the page at its own width) and "1" otherwise.
        builder.putParam("l", secure ? "0" : "1");
        // cacheMode 3 maps to font option 2, 4 maps to 1, and every other value maps to 0;
        // buildClickPayload applies the same mapping.
        int scaleOpt = (cacheMode == 3) ? 2 : ((cacheMode == 4) ? 1 : 0);
        builder.putParam("f", Utils.fontParam(scaleOpt));
        builder.putParam("s", ResourceLoader.getViewportSize());
        // Quality goes into pq; pt is "jpeg" only when Utils reports JPEG support, otherwise
        // "png"; sz is always 25.
        int quality = SettingsScreen.getImageQuality();
        builder.addParam("pq", quality);
        builder.putParam("pt", Utils.supportsJpeg() ? "jpeg" : "png");
        builder.addParam("sz", 25);
        return builder.toString();
    }

    /**
     * Returns the drawable area as "WIDTHxHEIGHT".
     */
    public static String getViewportSize()
    {
        if (Utils.currentScreen != null && Utils.currentScreen.display != null)
        {
            StringBuffer size = new StringBuffer();
            Display2 screen = Utils.currentScreen.display;
            // With a current display, width loses 5 and height loses the title bar and bottom
            // padding, e.g. a 240x320 display with a 20 title bar and 10 padding gives "235x290".
            size.append(screen.getWidth() - 5);
            size.append("x");
            size.append(screen.getHeight() - screen.getTitleBarHeight() - screen.bottomPadding);
            return size.toString();
        }
        int width = GameScreen.getInstance().getWidth();
        int height = GameScreen.getInstance().getHeight();
        // Without a display the GameScreen size is used; when its width differs from
        // getScreenWidth the two numbers are written in swapped order, e.g. 320 wide and 240 high
        // gives "240x320".
        if (width == GameScreen.getScreenWidth())
        {
        	return String.valueOf(width).concat("x").concat(String.valueOf(height)); 
        }
        else
        {
        	return String.valueOf(height).concat("x").concat(String.valueOf(width)); 
        }
    }

    /**
     * Serializes the state of a click: link into a byte array through a big-endian
     * DataOutputStream; returns null for a null URL, any URL not starting with "click:", or any
     * failure while writing.
     */
    public static byte[] buildClickPayload(BrowserPage2 page, String url, PageLoader2 task)
    {
        if (url == null)
        {
            return null;
        }
        if (url.toLowerCase().startsWith("click:"))
        {
            ByteArrayOutputStream outBuf = null;
            DataOutputStream writer = null;
            try
            {
                outBuf = new ByteArrayOutputStream();
                writer = new DataOutputStream(outBuf);
                // Field order is fixed: int 5, int 0, timeout, page state, language or "0000", tab
                // id, site id, font option, referer, the page's own state, mode, then two zero
                // ints; a reader must take them in this order.
                writer.writeInt(5);
                writer.writeInt(0);
                int timeout = task.startTime;
                if (task.verbose)
                {
                    // Verbose tasks send -1 in place of their start time.
                    timeout = -1;
                }
                writer.writeInt(timeout);
                writer.writeInt(task.pageState);
                writer.writeUTF(BrowserPage2.getLanguage() == null ? "0000" : BrowserPage2.getLanguage());
                writer.writeUTF(task.tabId + "");
                writer.writeUTF(task.siteId + "");
                int scaleOpt = (task.cacheMode == 3) ? 2 : ((task.cacheMode == 4) ? 1 : (task.cacheMode == 0 ? 0 : 0));
                writer.writeUTF(Utils.fontParam(scaleOpt));
                // writeUTF throws NullPointerException on a null referer; the catch below turns
                // that into a null result.
                writer.writeUTF(task.referer);
                page.writeState(writer);
                writer.writeInt(task.mode);
                writer.writeInt(0);
                writer.writeInt(0);
                writer.flush();
                byte[] payload = outBuf.toByteArray();
                return payload;
            }
            catch (Exception e)
            {
                return null;
            }
            finally
            {
                // Closing the DataOutputStream also closes the byte buffer, after toByteArray has
                // already copied it out.
                if (writer != null)
                {
                    try { writer.close(); } catch (IOException ex) {}
                }
            }
        }
        return null;
    }

    /**
     * Stores a MenuItem built from the page's title, items, tiles, image cache, location, size,
     * focused link, anchors and pending count in Cache.
     */
    private void saveSnapshot()
    {
        if (this.task.isCancelled() || this.page == null)
        {
            return;
        }
        // Secure-mode pages are not snapshotted; they refresh from the cache instead.
        if (this.page.isSecureMode())
        {
            this.page.refreshFromCache();
            return;
        }
        // The snapshot is built only when Utils.hasMemory accepts 102400; otherwise nothing is
        // stored.
        if (Utils.hasMemory(102400L, false))
        {
            String title = this.page.title;
            ItemList2 items = new ItemList2();
            items.copyFrom(this.page.getItems());
            ItemList2 headers = new ItemList2();
            headers.copyFrom(this.page.getTiles());
            // The image cache is copied when present, and the snapshot gets null otherwise.
            IntHashMap images = this.page.imageCache != null ? this.page.imageCache.copy() : null;
            MenuItem snapshot;
            (snapshot = new MenuItem(title, items, headers, images, this.page.location, this.page.pageWidth, this.page.pageHeight, this.page.focusedLink)).setAnchors(this.page.anchors);
            snapshot.size = this.page.pendingCount;
            if (null != this.page.location)
            {
                // Sub pages are keyed by the parent's toString plus location, others by their own
                // toString plus location, so one URL under different parents gets separate
                // entries; a null location stores nothing.
                String key = this.page.parentPage != null ? new StringBuffer().append(this.page.parentPage.toString()).append(this.page.location).toString() : new StringBuffer().append(this.page.toString()).append(this.page.location).toString();
                Cache.getInstance().put(key, snapshot);
            }
        }
    }

    /**
     * Both paths end in a finally that snapshots, handles the click result and releases resources,
     * so these steps also run after a cancel return or a swallowed error, including out of memory.
     */
    public final void run()
    {
        // Content mode 0 marks the PageLoader path; the parse path switches it to 2 for local
        // pages and 1 otherwise.
        this.page.setContentMode((byte)0);
        if (this.task == null || this.task.isGetRequest())
        {
            try 
            { 
            	PageLoader loader = new PageLoader();
            	loader.view = this.page;
            	// handleOpen runs only when done is positive, and only if the task is not yet
            	// cancelled.
            	if (this.done > 0)
            	{
            		if (this.task.isCancelled())
            		{
            			return;
            		}
            		loader.handleOpen(this.source, this.task);
            	}
            	if (this.task.isCancelled())
            	{
            		return;
            	}
            	// A 200 ms pause separates the text and image phases, with a cancel check on each
            	// side.
            	try { Thread.sleep(200L); } catch (Exception e) {}
            	if (this.task.isCancelled())
            	{
            		return;
            	}
            	// The image phase is skipped at image quality 3 or when total does not exceed
            	// done; done then becomes the remainder, e.g. total 10 and done 4 give 6.
            	if (this.total > this.done && SettingsScreen.getImageQuality() != 3)
            	{
            		this.source.clearQueue();
            		if (this.task.isCancelled())
            		{
            			return;
            		}
            		if (this.progress != null)
            		{
            			this.progress.setText("读图片");
            		}
            		this.done = this.total - this.done;
            		try
            		{
            			// handleClose runs only when the stream reports status 100; its errors,
            			// including out of memory, are swallowed.
            			if (this.source.getStatus() == 100 && loader != null)
            			{
            				loader.handleClose(this.source, this.task);
            			}
            		}
            		catch (OutOfMemoryError e) {}
            		catch (Exception e) {}
            	}
            	if (this.task.isCancelled())
            	{
            		return;
            	}
            	if (this.page != null)
            	{
            		try { this.page.restoreUrl(); }
            		catch (Exception e) {}
            	}
            	String userId;
            	// Utils.notifyLoaded fires only when a non-empty language value exists.
            	if ((userId = BrowserPage2.getLanguage()) != null && userId.length() > 0)
            	{
            		Utils.notifyLoaded();
            	}
            }
            catch (OutOfMemoryError e) { }
            catch (Exception e) { }
            finally
            {
                // Order matters: saveSnapshot and handleClickResult read page and task, which
                // releaseResources and the next line then clear.
                this.saveSnapshot();
                this.handleClickResult();
                this.releaseResources();
                this.page = null;
            }
            return;
        }
        this.page.setContentMode(this.task.localPage ? (byte)2 : (byte)1);
        try
        {
            if (this.page != null)
            { 
            	this.page.runPendingTask(); 
            	}
            ContentHandler handler = new ContentHandler();
            handler.page = this.page;
            handler.task = this.task; 
            if (this.progress != null)
            {
                this.progress.setText("读文本");
            }
            if (this.task.isCancelled())
            {
            	return;
            }
            // The stream is opened with the task's encoding; errors from opening and from reading
            // the first token are swallowed here.
            String encoding = this.task.getEncoding();
            try
            {
                handler.parser = new XmlParser();
                handler.parser.open(this.source, encoding);
            }
            catch (Exception e) {}
            WmlRenderer wmlRenderer = new WmlRenderer();
            handler.renderer = wmlRenderer;
            try
            {
                handler.parser.next();
            }
            catch (Exception e) {}
            // The first tag name is taken as the document type and becomes the renderer's first
            // action, with no attributes.
            String docType = handler.parser.getName();
            if (docType == null) {}
            else if (docType.equals("html") || docType.equals("wml")) {}
            else if (docType.equals("rss")) { }
            wmlRenderer.setContextId(handler.task.getOriginalUrl());
            handler.renderer.setCanvas(handler.page);
            handler.renderer.setListener(handler.task);
            BookmarkData currentFrame = handler.page.getCurrentFrame();
            handler.page.referer = handler.task.referer;
            // Anything from '#' on is dropped from the location, e.g. "a.html#top" becomes
            // "a.html"; pageUrl takes the same value.
            int hashIdx = handler.task.url.indexOf('#');
            handler.page.location = (hashIdx == -1 ? handler.task.url : handler.task.url.substring(0, hashIdx));
            handler.page.pageUrl = handler.page.location;
            // The page size is taken from GameScreen at parse time.
            handler.page.pageWidth = GameScreen.getInstance().getWidth();
            handler.page.pageHeight = GameScreen.getInstance().getHeight();
            try
            {
                handler.renderer.onAction(docType, (StringCache)null);
                // Token dispatch: 2 is a tag whose attributes go to onAction, 3 is a closing name
                // for onNavigate, 4 is non-blank text for onSelect, and 1 ends the document;
                // cancellation and exceptions also close with onBack.
                while (true)
                {
                    if (handler.task.isCancelled())
                    {
                        handler.renderer.onBack();
                        break;
                    }
                    int token = handler.parser.next();
                    String tagName = handler.parser.getName();
                    if (token == 2)
                    {
                        int tagIdx;
                        if ((tagIdx = handler.parser.getAttrCount()) == 0)
                        {
                            handler.renderer.onAction(tagName, (StringCache)null);
                            continue;
                        }
                        // Each attribute value is decoded by ContentHandler.decodeAttr before
                        // storing, and the StringCache is reset once onAction has used it.
                        StringCache attrs = new StringCache(tagIdx);
                        String attrName; String attrValue;
                        for (int i = 0; i < tagIdx; i++)
                        {
                            attrName = handler.parser.getAttrName(i);
                            attrValue = handler.parser.getAttrValue(i);
                            attrValue = ContentHandler.decodeAttr(attrValue);
                            attrs.put2(attrName, attrValue);
                        }
                        handler.renderer.onAction(tagName, attrs);
                        attrs.reset();
                        continue;
                    }
                    if (token == 3)
                    {
                        handler.renderer.onNavigate(tagName);
                        continue;
                    }
                    if (token == 4)
                    {
                        String textContent = handler.parser.getText();
                        // Text is trimmed first; null or whitespace-only text is skipped without
                        // reaching the renderer.
                        if (textContent == null || (textContent = textContent.trim()).length() == 0)
                        {
                            continue;
                        }
                        textContent = ContentHandler.decodeAttr(textContent);
                        handler.renderer.onSelect(textContent);
                        continue;
                    }
                    if (token == 1)
                    {
                        handler.renderer.onBack();
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                handler.renderer.onBack();
            }
            finally
            {
                // Runs even on error or cancel: a frame change during rendering schedules the
                // page's task, then the page is relaid and a zero-size ClipRect with mode 5 is
                // queued on its ReaderView.
                if (currentFrame != handler.page.getCurrentFrame())
                {
                    handler.page.scheduleTask();
                }
                handler.page.relayoutAll();
                ClipRect dirtyRect;
                (dirtyRect = new ClipRect(0, 0, 0, 0)).mode = 5;
                if (handler.page.view != null)
                {
                    ((ReaderView)handler.page.view).queueDirty(dirtyRect);
                }
                handler.finish();
            }
            if (this.task.isCancelled())
            {
            	return;
            }
            try { Thread.sleep(200L); } catch (Exception e) {}
            if (this.task.isCancelled())
            {
            	return;
            }
            // Images load here unless quality is 3; any fetchImages error, including out of
            // memory, is swallowed so the final steps still run.
            if (SettingsScreen.getImageQuality() != 3)
            {
                this.source.clearQueue();
                if (this.task.isCancelled())
                {
                	return;
                }
                try
                {
                    fetchImages(this.page, this.task, this.progress);
                }
                catch (OutOfMemoryError e) {}
                catch (Exception e) {}
            }
            if (this.task.isCancelled())
            {
            	return;
            }
            if (this.page != null)
            {
                try { this.page.restoreUrl(); }
                catch (Exception e) {}
            }
        }
        catch (OutOfMemoryError e)
        {
        }
        catch (Exception e)
        {
        }
        finally
        {
            this.saveSnapshot();
            this.handleClickResult();
            this.releaseResources();
            this.page = null;
        }
    }

    /**
     * Closes the stream and, unless the task is cancelled, aborts the progress display; failures
     * are ignored, and the three references are cleared even when closing fails.
     */
    private void releaseResources()
    {
        try
        {
            this.source.close();
            if (!this.task.isCancelled() && this.progress != null)
            {
                this.progress.abort();
            }
        }
        catch (Exception e) {}
        this.source = null;
        this.progress = null;
        this.task = null;
    }

    /**
     * Acts only when the task is not cancelled and SettingsScreen.ready is set. A sub window
     * closes itself; otherwise a focused link whose id maps to a string in imageCache opens that
     * string as a sub page, or regains focus if Cache already holds it for this page. Any
     * exception ends quietly.
     */
    private void handleClickResult()
    {
        try
        {
            if (this.task.isCancelled())
            {
            	return;
            }
            if (SettingsScreen.ready)
            {
                boolean hasLink = this.page.focusedLink != null;
                boolean isInternal = this.page.subWindow;
                boolean shouldOpen = false;
                String cached = null;
                // Internal navigation evicts the cached page, returns focus to the parent,
                // detaches this sub page and closes it. parentPage must be set here; otherwise the
                // exception is swallowed.
                if (isInternal)
                {
                    Cache.getInstance().evictPage(this.page.location, this.page.parentPage);
                    this.page.parentPage.setLinkFocus(true);
                    this.page.parentPage.subPage = null;
                    Utils.closePage(this.page);
                    return;
                }
                if (hasLink && (cached = (String)this.page.imageCache.get(this.page.focusedLink.id)) != null)
                {
                    if (!Cache.getInstance().containsPage(cached, this.page))
                    {
                        shouldOpen = true;
                    }
                    else
                    {
                        this.page.setLinkFocus(true);
                    }
                }
                if (shouldOpen)
                {
                    this.page.openSubPage(cached);
                }
            }
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Returns the positions in items of holders marked ready that have no image data: null for a
     * null or empty list, otherwise a possibly empty Vector; both image loaders use it, so filled
     * or not-ready holders are never requested again.
     */
    private static Vector collectImageIndexes(ItemList2 items)
    {
        Vector indexes = null;
        if (items != null && items.size > 0)
        {
            indexes = new Vector();
            for (int i = 0; i < items.size; i++)
            {
                ImageHolder holder;
                if ((holder = (ImageHolder)items.get(i)) != null && holder.ready && holder.imageData == null)
                {
                    indexes.addElement(new Integer(i));
                }
            }
        }
        return indexes;
    }

    /**
     * Pauses through Utils.pause for 7500 per image, e.g. 4 images give 30000, and returns the
     * count unchanged; zero or negative counts skip the pause.
     */
    private static int throttle(int imageCount)
    {
        try
        {
            int delay;
            if ((delay = imageCount) > 0)
            {
                Utils.pause(delay * 7500);
            }
            return imageCount;
        }
        catch (OutOfMemoryError error)
        {
            throw error;
        }
    }

    // Builds one batched body: per image a sequence number, a length and a raw HTTP GET request.
    private static byte[] buildImageRequests(BrowserPage2 page, Vector indexes)
    {
        // Returns null for a missing page, anchor list, image cache or empty index list, when
        // nothing was written, or when writing fails.
        if (page == null || page.anchors == null || indexes == null || indexes.size() <= 0)
        {
            return null;
        }
        ItemList2 items = page.anchors;
        IntHashMap cache = page.imageCache;
        byte[] requestData = null;
        StringBuffer request = new StringBuffer();
        ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(bufStream);
        int seq = 1;
        String crlf = "\r\n";
        ImageHolder holder;
        String url;
        int targetW = 0;
        int targetH = 0;
        PictureItem pictureItem;
        int sz;
        if (cache == null)
        {
            return null;
        }
        // One Cookie header is computed from the referer's domain and path and attached to every
        // request in the batch.
        Cookies cookies = new Cookies(page.referer);
        String fmt = Utils.supportsJpeg() ? "jpeg" : "png";
        try
        {
            String cookieHeader = page.getCookieHeader(cookies.domain, cookies.path);
            int batchSize = indexes.size();
            batchSize = throttle(batchSize);
            Vector sent = new Vector();
            for (int i = 0; i < batchSize; i++)
            {
                int cacheId;
                Item item;
                holder = (ImageHolder)items.get(((Integer)indexes.elementAt(i)).intValue());
                // An entry is sent only while it still lacks data, its cache id maps to a URL, and
                // the resolved URL does not contain "https"; other entries are left out of both
                // the body and the index list.
                if (holder.imageData == null && (url = (String)cache.get(holder.cacheId)) != null && page.resolveUrl(url).indexOf("https") == -1)
                {
                	// Size hints come from the holder's first cache entry when it points, within
                	// range, at a PictureItem; a width wider than the page is clamped to page
                	// width minus 2, e.g. 300 on a 240 page becomes 238.
                	if (holder.cache.size > 0 && (cacheId = (Integer)holder.cache.get(0)) >= 0 && cacheId < page.getItems().size && (item = (Item)page.getItems().get(cacheId)) instanceof PictureItem)
                	{
                		
                		if ((pictureItem = (PictureItem)item).fixedWidth)
                		{
                			targetW = pictureItem.cropHeight; 
                		}
                		if (pictureItem.fixedHeight)
                		{
                			targetH = pictureItem.rowCount; 
                		}
                		targetW = targetW > page.pageWidth ? page.pageWidth - 2 : targetW;
                	}
                    // Sequence numbers run 1, 2, 3 over sent entries only, so number n matches
                    // position n-1 of the rewritten index list.
                    short sequence = (short)seq++;
                    sent.addElement(indexes.elementAt(i));
                    writer.writeShort(sequence);
                    request.append("GET ").append(page.resolveUrl(url)).append(" HTTP/1.0").append(crlf);
                    request.append("Accept: image/png,image/*;q=0.8,*/*;q=0.5").append(crlf);
                    request.append("x-Image-direct: true").append(crlf);
                    request.append("x-Image-pt: ").append(fmt).append(crlf);
                    request.append("x-Image-pq: ").append(String.valueOf(SettingsScreen.getImageQuality())).append(crlf);
                    if (targetH > 0)
                    {
                        request.append("x-Image-h: ").append(targetH).append(crlf);
                    }
                    if (targetW > 0)
                    {
                        request.append("x-Image-w: ").append(targetW).append(crlf);
                    }
                    if (cookieHeader != null && cookieHeader.length() > 0)
                    {
                        request.append("Cookie: ").append(cookieHeader).append(crlf);
                    }
                    // Hints are reset so a later image without a PictureItem sends no stale size.
                    targetW = targetH = 0;
                    // The length is the byte count of the request in the platform default encoding
                    // and is written before the bytes themselves.
                    sz = request.toString().getBytes().length;
                    writer.writeInt(sz);
                    writer.write(request.toString().getBytes(), 0, sz);
                    request.setLength(0);
                }
            }
            // indexes is replaced in place by the sent entries so fetchImages can map each reply's
            // sequence number back to its holder.
            indexes.removeAllElements();
            for (int i = 0; i < sent.size(); i++)
            {
                indexes.addElement(sent.elementAt(i));
            }
            if (bufStream.size() > 0)
            {
                requestData = bufStream.toByteArray();
            }
        }
        catch (IOException ex) { }
        catch (OutOfMemoryError ex) { }
        finally
        {
            Utils.closeQuietly(writer);
            Utils.closeQuietly(bufStream);
        }
        return requestData;
    }

    /**
     * Byte-level search for the default-encoding bytes of search in data from start up to, not
     * including, limit; returns the match start or -1. A match running past limit fails, e.g.
     * "\r\n\r\n" in "ab\r\n\r\nxy" gives 2 with limit 8 but -1 with limit 5. A negative start is
     * treated as 0.
     */
    private static int indexOf2(byte[] data, int start, int limit, String search)
    {
        if (data == null || data.length <= 0 || start > limit)
        {
            return -1;
        }
        byte[] pattern = search.getBytes();
        if (start < 0)
        {
            start = 0;
        }
        for (int i = start; i < limit; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (i + j == limit)
                {
                    return -1;
                }
                if (data[i + j] != pattern[j])
                {
                    break;
                }
                if (j == pattern.length - 1)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * True only when the control marker text appears before headerLen, that is within the response
     * headers; the body is never searched.
     */
    private static boolean isAdResponse(byte[] data, int headerLen)
    {
        if (data == null || data.length <= 0 || headerLen < 0)
        {
            return false;
        }
        if (indexOf2(data, 0, headerLen, "x-zmctrl-resp: ad") >= 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Clears textLines and resets lineOffset of the PictureItem named by the holder's first cache
     * entry; out-of-range or non-picture entries are ignored.
     */
    private static void clearImageData(BrowserPage2 page, ImageHolder holder)
    {
        if (page == null || holder == null)
        {
            return;
        }
        if (holder.cache.size > 0)
        {
            int slotIdx;
            if ((slotIdx = (Integer)holder.cache.get(0)) >= 0 && slotIdx < page.getItems().size)
            {
                Item slot;
                if ((slot = (Item)page.getItems().get(slotIdx)) != null && slot instanceof PictureItem)
                {
                    ((PictureItem)slot).textLines = null;
                    ((PictureItem)slot).lineOffset = 0;
                }
            }
        }
    }

    /**
     * Fallback loader: fetches each pending image with its own request through a mode 3
     * PageLoader2, in index order.
     */
    private static void prefetchImages(BrowserPage2 page, PageLoader2 task, LoadTask progress)
    {
        if (page == null || page.anchors == null || page.anchors.size <= 0)
        {
            return;
        }
        ItemList2 items;
        Vector indexes;
        IntHashMap cache;
        if ((cache = page.imageCache) == null)
        {
        	return;
        }
        if ((indexes = collectImageIndexes((items = page.anchors))) == null || indexes.size() <= 0)
        {
            return;
        }
        // done counts items not pending; a fresh load (done 0) resets and attaches the progress
        // with 1024 per item, otherwise progress jumps by done times 1024, e.g. 6 loaded items
        // give 6144.
        int done = items.size - indexes.size();
        ImageHolder holder;
        String url;
        int cacheId;
        byte[] data;
        short sz = 1024;
        short progressVal;
        PageLoader2 t2 = new PageLoader2(page, null, null, 3, null);
        if (progress != null)
        {
            if (done == 0)
            {
                progress.setText("读图片");
                progress.setProgress(0);
                progress.getTextItem().unit = "";
                progress.getTextItem().refreshText(0);
                progress.setCapacity(1024 * items.size);
                progress.attach();
            }
            else
            {
                progress.advanceWithMessage(done << 10, "");
            }
        }
        // The page's scroll value serves as a counter: it is read here, increased once per image
        // handled, and written back after each fetch.
        progressVal = page.getScrollY();
        String baseUrl = page.referer;
        t2.setBaseUrl(baseUrl);
        try
        {
            for (int i = 0; i < indexes.size(); i++)
            {
                holder = (ImageHolder)items.get(((Integer)indexes.elementAt(i)).intValue());
                if (holder.cache.size > 0)
                {
                    if ((cacheId = (Integer)holder.cache.get(0)) >= 0 && cacheId < page.getItems().size)
                    {
                    	page.getItems().get(cacheId);
                    }
                }
                cacheId = holder.cacheId;
                if (task != null && task.isCancelled())
                {
                    break;
                }
                if (progress != null)
                {
                	// The loop stops on task cancellation or when the progress reports state 3.
                	if(progress.getState() == 3)
                	{
                		break;
                	}
                    progress.advanceWithMessage(sz, "");
                }
                url = (String)cache.get(cacheId);
                // A ready holder is fetched when it has no data or its URL contains "$("; each
                // fetched byte count is added to TrafficMenu.bytesThisSession and the page is
                // relaid.
                if ((holder.imageData == null || url.indexOf("$(") != -1) && holder.ready)
                {
                    t2.disableCompression();
                    t2.setUrl(page.resolveUrl(url));
                    if ((data = t2.getBytes2()) != null)
                    {
                    	TrafficMenu.bytesThisSession = data.length + TrafficMenu.bytesThisSession;
                        progressVal++;
                        holder.imageData = data;
                        Thread.yield();
                        if (task != null && task.isCancelled())
                        {
                            break;
                        }
                        page.relayoutAll();
                    }
                    page.setScrollY(progressVal);
                }
                else
                {
                    progressVal++;
                    // A holder that is not ready has its picture's text cleared and the page
                    // relaid.
                    if (!holder.ready)
                    {
                        clearImageData(page, holder);
                        page.relayoutAll();
                    }
                }
            }
        }
        catch (Throwable e)
        {
        }
        finally
        {
            // t2 is cancelled even after a swallowed Throwable.
            t2.cancel();
        }
    }

    /**
     * Batch loader: uploads all pending requests in one body to the page location and parses the
     * packed replies; the labelled block lets every early exit fall through to prefetchImages,
     * which retries whatever is still pending.
     */
    private static void fetchImages(BrowserPage2 page, PageLoader2 task, LoadTask progress)
    {
        try
        {
            batch:
            {
                if (page == null || page.anchors == null || page.anchors.size <= 0)
                {
                    break batch;
                }
                ItemList2 items = page.anchors;
                if (page.imageCache == null)
                {
                    break batch;
                }
                Vector indexes;
                if ((indexes = collectImageIndexes(items)) == null || indexes.size() <= 0)
                {
                    break batch;
                }
                int done = items.size - indexes.size();
                PageLoader2 t2 = new PageLoader2(page, null, null, 4, null);
                if (progress != null)
                {
                    if (done == 0)
                    {
                        progress.setText("读图片");
                        progress.setProgress(0);
                        progress.getTextItem().unit = "";
                        progress.getTextItem().refreshText(0);
                        progress.setCapacity(1024 * items.size);
                        progress.attach();
                    }
                    else
                    {
                        progress.advanceWithMessage(done << 10, "");
                    }
                }
                short progressVal = page.getScrollY();
                String baseUrl = page.referer;
                t2.setBaseUrl(baseUrl);
                HttpConnection conn = null;
                DataInputStream raw = null;
                DataInputStream in = null;
                int totalRead = 0;
                t2.disableCompression();
                byte[] body = buildImageRequests(page, indexes);
                conn = t2.uploadFile(page.location, body);
                if (conn == null)
                {
                    Utils.closeQuietly(raw);
                    Utils.closeQuietly(in);
                    Utils.closeConnection(conn);
                    t2.cancel();
                    break batch;
                }
                try
                {
                    String contentType = conn.getHeaderField("Content-Type");
                    Utils.checkContentType(contentType);
                    if (task != null && task.isCancelled())
                    {
                        break batch;
                    }
                    // declaredLen bounds reading: the loop goes on only while totalRead is not
                    // above it, and a reply longer than the remainder ends it.
                    long declaredLen = conn.getLength();
                    raw = conn.openDataInputStream();
                    in = new DataInputStream(raw);
                    int imageCount = 0;
                    ImageHolder holder;
                    int totalLen;
                    int headerEnd;
                    String crlf = "\r\n";
                    String boundary = crlf + crlf;
                    String imageKeyword = "image/";
                    String contentTypeKey = "Content-Type";
                    int limit = indexes.size();
                    // each reply: short sequence, int length, then a raw HTTP response of that length
                    for (int i = 0; i < limit && totalRead <= declaredLen; i++)
                    {
                        Thread.yield();
                        if (task != null && task.isCancelled())
                        {
                            page.relayoutAll();
                            break;
                        }
                        if (progress != null)
                        {
                        	if(progress.getState() == 3)
                        	{
                        		page.relayoutAll();
                        		break batch;
                        	}
                            progress.advanceWithMessage(1024, "");
                        }
                        // Each reply opens with its sequence number, mapped back through indexes
                        // (sequence 1 is element 0), followed by its length.
                        int seqNo = in.readShort();
                        totalRead += 2;
                        holder = (ImageHolder)items.get(((Integer)indexes.elementAt(seqNo - 1)).intValue());
                        totalLen = in.readInt();
                        totalRead += 4;
                        // Empty replies are skipped; a reply too long for the remainder or for
                        // free memory stops the batch, leaving the rest to prefetchImages.
                        if (totalLen <= 0)
                        {
                        	continue;
                        }
                        if (totalLen > declaredLen - totalRead || !Utils.hasMemory((long)totalLen, false))
                        {
                        	break;
                        }
                        byte[] full = ByteChunk.readFully(in, totalLen);
                        totalRead += totalLen;
                        // Headers end at the first blank line; a reply without one is skipped,
                        // though its bytes are still counted.
                        headerEnd = indexOf2(full, 0, totalLen, boundary);
                        if (-1 == headerEnd)
                        {
                        	continue;
                        }
                        // An ad reply marks the holder not ready, so prefetchImages will not retry
                        // it, clears its picture text and counts as handled.
                        if (isAdResponse(full, headerEnd))
                        {
                            holder.ready = false;
                            progressVal++;
                            imageCount++;
                            clearImageData(page, holder);
                            // The page is relaid after images 1 and 2, then after every third (3,
                            // 6, 9); the check after the loop covers a tail, e.g. 7 images get one
                            // last relayout.
                            if (imageCount < 3 || imageCount % 3 == 0)
                            {
                                page.relayoutAll();
                            }
                            page.setScrollY(progressVal);
                            continue;
                        }
                        int cookieIdx = indexOf2(full, 0, headerEnd, "Set-Cookie");
                        if (cookieIdx != -1)
                        {
                        	indexOf2(full, cookieIdx, headerEnd - cookieIdx, ":");
                        	if (indexOf2(full, cookieIdx, headerEnd - cookieIdx, crlf) != -1)
                        	{
                        		new Cookies(page.location);
                        	}
                        }
                        // The body is kept only when the headers contain "Content-Type" and
                        // "image/" somewhere.
                        if (indexOf2(full, 0, headerEnd, contentTypeKey) != -1 && -1 != indexOf2(full, 0, headerEnd, imageKeyword))
                        {
                        	// Adding 4 skips the blank-line separator: a header end at 120 in a
                        	// 1120-byte reply leaves a body from 124, 996 bytes long.
                        	headerEnd += 4;
                        	byte[] imgBytes;
                            if ((imgBytes = new byte[totalLen - headerEnd]).length > 0)
                            {
                                System.arraycopy(full, headerEnd, imgBytes, 0, totalLen - headerEnd);
                                progressVal++;
                                imageCount++;
                                holder.imageData = imgBytes;
                                if (imageCount < 3 || imageCount % 3 == 0)
                                {
                                    page.relayoutAll();
                                }
                                page.setScrollY(progressVal);
                            }
                        }
                    }
                    if (imageCount > 3 && imageCount % 3 != 0)
                    {
                        page.relayoutAll();
                    }
                }
                catch (Throwable e)
                {
                }
                finally
                {
                	// Bytes read, including each reply's 6-byte prefix, are added to the session
                	// traffic total in finally, even after a failure.
                	TrafficMenu.bytesThisSession = totalRead + TrafficMenu.bytesThisSession;
                    Utils.closeQuietly(in);
                    Utils.closeQuietly(raw);
                    Utils.closeConnection(conn);
                    t2.cancel();
                }
            }
        }
        catch (Exception e)
        {
        }
        // images the batch did not deliver are then requested one by one
        prefetchImages(page, task, progress);
    }
}
