/*
 * Loads one browser page per request on a background thread and feeds the body to the page's
 * parser through a queue. On the path set up by prepare, run reads a binary header block ahead of
 * the body; its fields update page and session ids, account values, cached versions and cache
 * timing before the body is streamed. On the path set up by prepareForm or loadFromCache,
 * fetchPage requests the URL with default headers and streams the body directly. On a 200 response
 * both paths reset the page, start a ResourceLoader thread on a QueueInputStream, and pumpStream
 * copies the body into that queue as tagged ByteChunks. cancel shares lock with these steps, and
 * requestRetry meets run's ending decision on waitLock, so one instance can be re-prepared and run
 * again.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public final class PageLoader2 implements Runnable {

    /**
     * Built once by buildUserAgent and then shared by every loader in the process.
     */
    private static String userAgent = null;
    public BrowserPage2 page;
    /**
     * Monitor for run's decision, at the end of each pass, to stop or to wait for another request;
     * run waits on it while waitRequested is true, so whoever clears that flag has to notify this
     * object.
     */
    public final Object waitLock = new Object();
    public boolean waitRequested = false;
    /**
     * While true, the finally blocks of run and fetchPage keep page, progress and responseBody,
     * and run loops for another pass instead of ending.
     */
    public boolean retryRequested = false;
    /**
     * Reset to false at the start of every pass; in this code it becomes true only in
     * showErrorPage, and it is copied to the page before the writer starts.
     */
    public boolean localPage = false;
    public boolean verbose;
    public int mode;
    public String url;
    private String originalUrl;
    private String httpMethod;
    public String referer;
    public String tabId;
    public String siteId;
    /**
     * Set to the referer by loadFromCache, or by setBaseUrl; only read back through getBaseUrl
     * here.
     */
    private String baseUrl = null;
    /**
     * Request body: replaced by the click payload for click: URLs and by each upload chunk, and
     * set to null by redirect and loadFromCache.
     */
    public byte[] postData;
    /**
     * Created lazily by putHeader; prepareForm and loadFromCache set it to null, so
     * setDefaultHeaders starts from an empty table.
     */
    private Hashtable headers;
    /**
     * Charset parsed from Content-Type in openStream; it keeps its utf-8 default until a direct
     * fetch sets it.
     */
    private String encoding = "utf-8";
    /**
     * Taken from the connection; readBinaryPage subtracts each record it consumes, and fetchPage
     * replaces an unknown (non-positive) length with maxBufferSize.
     */
    public long contentLength;
    public int pageState;
    /**
     * Raw byte count the body may use: X-Compress-length on the prepare path, the connection
     * length in openStream; startWriter passes it to ResourceLoader as the amount already done.
     */
    public int readLimit;
    private boolean noCompression;
    private boolean running = false;
    /**
     * Guarded by lock; once set, run and pumpStream stop at their next check, and run clears it
     * again before a retried pass.
     */
    private boolean cancelled = false;
    /**
     * May be null at any time after cancel or clearPage, so callers check it first or go through
     * finishProgress.
     */
    private LoadTask progress;
    public int startTime;
    /**
     * Length used when the server gives none: 102400 bytes as both contentLength and readLimit.
     */
    private int maxBufferSize = 102400;
    /**
     * Queue filled by pumpStream and drained by the ResourceLoader thread; cancel closes it and
     * drops the reference under lock.
     */
    private QueueInputStream pageBuffer;
    /**
     * Guards cancelled, page, progress, pageBuffer and responseBody, so cancel cannot clear them
     * in the middle of a step that checks and uses them.
     */
    private Object lock = new Object();
    /**
     * Chosen from the font size setting in bindPage (0 to 0, 1 to 4, 2 to 3, any other value keeps
     * the previous one) and passed to buildUrl for upload chunks.
     */
    public byte cacheMode = 0;
    /**
     * The values BrowserPage2.commandCode and fallbackCode had after prepare's adjustment,
     * captured just before prepare overwrites them with 9 and 99.
     */
    public byte savedState = 0;
    public byte savedFlags = 0;
    /**
     * Static cache timing shared by all loaders: when a response carries x-Age, cacheAge becomes
     * that many seconds in milliseconds, cacheTime the current clock, and setCookie that
     * response's Set-Cookie value.
     */
    public static long cacheTime = -1;
    public static long cacheAge = 0;
    public static String setCookie = "";
    /**
     * When false, a click: request builds its payload without uploading the page's image items
     * first.
     */
    public boolean handleClicks = true;
    /**
     * Upload state for uploadLocalFile: the file name sent in x-zmctrl-fname, the server file id
     * from the first chunk's reply, and the chunk count and 1-based index.
     */
    private String uploadFileName = "mypic.jpg";
    private String fileId;
    private int chunkCount;
    private int chunkIndex;


    public PageLoader2(BrowserPage2 bp, String u, String hdr, byte[] post, int m) {
        prepare(bp, u, hdr, post, m);
    }
    /**
     * 0 after prepare, so run takes the header-block path; 1 after prepareForm or loadFromCache,
     * so run goes straight to fetchPage.
     */
    private byte requestKind = 0;
    /**
     * Only 200 leads to page rendering; uploadLocalFile overwrites it with the reply code of each
     * chunk.
     */
    public int responseCode = 0;
    /**
     * X-Doc-Type of the last response, upper-cased: WAP forces links, the bookmark and share types
     * get their own handlers, and XML turns into an error page.
     */
    public String docType = null;

    /**
     * Binds the loader to a page and that page's loading indicator; every prepare variant calls
     * it, so verbose and cacheMode are re-read from the settings for each request.
     */
    private void bindPage(BrowserPage2 pg) {
        this.verbose = Utils.thumbnailMode;

        this.page = pg;
        this.progress = pg.getLoadingIndicator();
        if (SettingsScreen.fontSize == 0) {
            this.cacheMode = 0;
        } else if (SettingsScreen.fontSize == 1) {
            this.cacheMode = 4;
        } else if (SettingsScreen.fontSize == 2) {
            this.cacheMode = 3;
        }
    }

    /**
     * Sets up a request for the header-block path and records the page's session id, page id,
     * height and referer. It also stores two global command values in savedState and savedFlags
     * and then replaces them with 9 and 99 while the request is in flight.
     */
    public final void prepare(BrowserPage2 pg, String u, String hdr, byte[] post, int m) {
        this.requestKind = 0;
        this.bindPage(pg);
        // Traces: fallbackCode 5 with commandCode 2 saves (0, 3); fallbackCode 5 with commandCode
        // 9 or 1 saves that command with 99; fallbackCode 2 with commandCode 7 saves (0, 2).
        // Inside the first branch fallbackCode is already above 3, so the inner test always sets
        // it to 3.
        if (BrowserPage2.fallbackCode > 3) {
            if (BrowserPage2.commandCode != 9 && BrowserPage2.commandCode != 1) {
                BrowserPage2.commandCode = 0;
                if (BrowserPage2.fallbackCode > 2) {
                    BrowserPage2.fallbackCode = 3;
                }
            } else {
                BrowserPage2.fallbackCode = 99;
            }
        } else {
            BrowserPage2.commandCode = 0;
        }
        this.savedState = BrowserPage2.commandCode;
        this.savedFlags = BrowserPage2.fallbackCode;
        BrowserPage2.fallbackCode = 99;
        BrowserPage2.commandCode = 9;
        this.mode = m;
        this.url = u;
        this.tabId = BrowserPage2.getSessionUrl();
        this.siteId = pg.getId();
        this.startTime = GameScreen.getScreenWidth();
        this.pageState = pg.pageHeight;
        this.postData = post;
        this.referer = pg.referer;
        // Loads any cached version string that is still null from the store, opening it once for
        // all three: ui from record 11, channel from 12, search from 13, the same record numbers
        // readBinaryPage writes.
        if (PageLoader2.uiVersion == null || PageLoader2.searchVersion == null || PageLoader2.channelVersion == null) {
            int storeId = Utils.openStore(null);
            if (PageLoader2.uiVersion == null) {
                PageLoader2.uiVersion = Utils.readString(storeId, 11);
            }
            if (PageLoader2.searchVersion == null) {
                PageLoader2.searchVersion = Utils.readString(storeId, 13);
            }
            if (PageLoader2.channelVersion == null) {
                PageLoader2.channelVersion = Utils.readString(storeId, 12);
            }
            Utils.closeStore(storeId);
        }
    }


    /**
     * run sets running itself, so isRunning can still return false for a short time after start
     * returns.
     */
    public final void start() {
        new Thread(this).start();
    }

    public final boolean isRunning() {
        return this.running;
    }

    /**
     * Asks a running loader to wait, once its request has ended, for the next one and to run it. Decided under
     * waitLock, where run decides to end or to wait, so a loader that says yes does not end first.
     */
    public final boolean requestRetry() {
        // Returns false when no pass is running; then neither flag changes and this call does not
        // affect any loader.
        synchronized (this.waitLock) {
            if (this.running) {
                this.waitRequested = true;
                this.retryRequested = true;
            }
            return this.running;
        }
    }


    /**
     * Only stored here and read back through isQuiet.
     */
    public final void setQuiet(boolean q) {
        this.quiet = q;
    }
    private boolean quiet = false;

    public final boolean isQuiet() {
        return this.quiet;
    }


    /**
     * Marks the request cancelled and drops the page, indicator and queue under lock; the reading
     * thread notices at its next isCancelled check and exits without touching the page.
     */
    public final void cancel() {
        Object object = this.lock;
        synchronized (object) {
            this.cancelled = true;
            this.page = null;
            this.progress = null;
            if (this.pageBuffer != null) {
                this.pageBuffer.close();
                this.pageBuffer = null;
            }
        }
    }

    public final boolean isCancelled() {
        Object object = this.lock;
        synchronized (object) {
            return this.cancelled;
        }
    }

    /**
     * Runs requests until a pass ends with no retry requested. Each pass either calls fetchPage
     * directly or opens the header-block request, applies the header fields, and then streams or
     * hands off the body according to docType and the response code.
     */
    public final void run() {
        this.running = true;
        while (true) {
            try {
                this.localPage = false;
                if (this.requestKind == 1) {
                    this.fetchPage();
                } else if (!this.isCancelled()) {
                    HttpConnection conn = null;
                    InputStream is = null;
                    try {
                        request: try {
                            // The connecting text and indeterminate mode stay until setProgress
                            // and setCapacity below switch to a byte count.
                            if (this.progress != null) {
                                this.progress.setText("\u8fde\u63a5\u4e2d");
                                this.progress.setIndeterminate(true);
                            }
                            // For a click: URL the page's local images are uploaded first, each
                            // upload changing url and postData, and then postData is replaced by
                            // the payload built from the page and this loader.
                            if (this.url.toLowerCase().startsWith("click:")) {
                                if (this.handleClicks) {
                                    ItemList2 il = this.page.getImageItems();
                                    if (il != null) {
                                        int count = il.size;
                                        for (int x = 0; x < count; ++x) {
                                            this.uploadLocalFile((Component) il.getItem(x));
                                        }
                                    }
                                }
                                this.postData = ResourceLoader.buildClickPayload(this.page, this.url, this);
                            }
                            // A null connection ends the pass quietly unless a retry is pending;
                            // the check is under lock so it sees a cancel that happened during the
                            // connect.
                            conn = ImageHolder.fetchConnection(this);
                            synchronized (this.lock) {
                                if (conn == null && !this.retryRequested) {
                                    if (this.progress != null) {
                                        this.progress.abort();
                                    }
                                    break request;
                                }
                            }
                            if (this.isCancelled() || conn == null) break request;
                            // x-Doc-Length gives the size of the first part of the body;
                            // pumpStream uses it as the boundary between the tag-1 chunks and the
                            // remaining part.
                            this.contentLength = conn.getLength();
                            int docLength = conn.getHeaderFieldInt("x-Doc-Length", 0);
                            this.docType = conn.getHeaderField("X-Doc-Type");
                            int compressLen = 0;
                            // Reset on every response so a WAP flag from an earlier page does not
                            // carry over.
                            this.page.forceLinks = false;
                            if (this.docType != null) {
                                this.docType = this.docType.toUpperCase();
                                if ("WAP".equals(this.docType)) {
                                    this.page.forceLinks = true;
                                }
                            }
                            String cid = null;
                            String tid = null;
                            String pid = null;
                            // For every type other than the bookmark and share types, the body
                            // starts with the binary header block, which must be consumed before
                            // docType-specific handling.
                            if (!"BOOKMARKDOWN".equals(this.docType) && !"BOOKMARKUP".equals(this.docType)
                                    && !"SHARE".equals(this.docType)) {
                                int maxAge = conn.getHeaderFieldInt("x-Age", -1);
                                String cookie = conn.getHeaderField("Set-Cookie");
                                // With x-Age: 30, cacheAge becomes 30000 ms and cacheTime the time
                                // of this response; without x-Age the earlier values stay.
                                if (maxAge != -1) {
                                    PageLoader2.cacheAge = maxAge * 1000L;
                                    PageLoader2.setCookie = cookie;
                                    PageLoader2.cacheTime = System.currentTimeMillis();
                                }
                                // A local page takes its ids from the HTTP headers; otherwise they
                                // come from the header block read next.
                                if (this.localPage) {
                                    cid = conn.getHeaderField("x-cid");
                                    tid = conn.getHeaderField("x-tid");
                                    pid = conn.getHeaderField("x-pid");
                                }
                                is = conn.openDataInputStream();
                                // Consumes the marker, header block and any version records,
                                // leaving the stream at the start of the page body; a false result
                                // is ignored and the later lookups find nothing.
                                this.readBinaryPage(is);
                                this.page.pageLanguage = PageLoader2.findHeaderValue(this.responseBody, "x-zmctrl-cmode");
                                if (!this.localPage) {
                                    cid = PageLoader2.findHeaderValue(this.responseBody, "x-cid");
                                    tid = PageLoader2.findHeaderValue(this.responseBody, "x-tid");
                                    pid = PageLoader2.findHeaderValue(this.responseBody, "x-pid");
                                }
                                // Applies new account, page and session ids before any cancel
                                // check, so they take effect even if the page is then dropped.
                                this.applyResponseInfo(PageLoader2.findHeaderValue(this.responseBody, "x-uid"),
                                        PageLoader2.findHeaderValue(this.responseBody, "x-zmctrl-mn"), cid, pid, tid);
                                if (this.isCancelled()) break request;
                                // An XML document is an error description; it becomes a local
                                // error page, except in a sub window, where the request just ends.
                                if ("XML".equals(this.docType)) {
                                    if (!this.page.subWindow) {
                                        this.showErrorPage(is);
                                    }
                                    break request;
                                }
                                // Direct-Connection makes the loader drop this connection and
                                // fetch the URL itself within the same pass, through loadFromCache
                                // and fetchPage.
                                if (PageLoader2.findHeaderValue(this.responseBody, "Direct-Connection") != null
                                        && !this.isCancelled()) {
                                    Utils.closeInput(is);
                                    Utils.closeConnection(conn);
                                    this.loadFromCache(this.url, this.page.referer);
                                    this.fetchPage();
                                    break request;
                                }
                                // Raw length of the compressed first part; when positive the
                                // stream is capped to it below.
                                compressLen = PageLoader2.findIntHeader(this.responseBody, "X-Compress-length");
                            } else {
                                // These types carry no header block; when responseBody is null the
                                // lookups below give 0, so declaredLen falls back to the
                                // connection length.
                                this.applyResponseInfo(conn.getHeaderField("x-uid"), conn.getHeaderField("x-zmctrl-mn"), null, null, null);
                                is = conn.openDataInputStream();
                            }
                            // Total body length for pumpStream: x-content-length when present and
                            // numeric, else the connection length, e.g. a missing header and a
                            // 40000-byte connection give 40000.
                            int declaredLen = PageLoader2.findIntHeader(this.responseBody, "x-content-length");
                            if (declaredLen == 0) {
                                declaredLen = (int) this.contentLength;
                            }
                            // When set, and the settings with key material are loaded, pumpStream
                            // reads the body through a DecipherInputStream.
                            this.encrypted = PageLoader2.findIntHeader(this.responseBody, "cryptxt") != 0;
                            if (compressLen > 0) {
                                this.readLimit = compressLen;
                                LimitedInputStream lin = new LimitedInputStream(is);
                                lin.setLimit(compressLen);
                                is = lin;
                            }
                            if (this.isCancelled()) break request;
                            if (this.progress != null) {
                                this.progress.setProgress(0);
                                this.progress.setCapacity((int) this.contentLength);
                            }

                            // Only a 200 reply replaces the page content; any other code aborts
                            // the indicator and leaves the current page as it is.
                            if (this.responseCode == 200) {
                                this.finishPending();
                                this.page.localPage = this.localPage;
                                // The queue and writer thread are created under lock, so a cancel
                                // either happens before (page is null, nothing starts) or finds
                                // the queue to close.
                                synchronized (this.lock) {
                                    if (this.page != null) {
                                        BrowserPage2 bp = this.page;
                                        this.pageBuffer = new QueueInputStream();
                                        this.startWriter(this.pageBuffer, bp);
                                    }
                                }
                                if (this.isCancelled()) break request;
                                // The bookmark and share bodies go to their handlers instead of
                                // the page queue; the writer thread has already been started on
                                // the empty queue.
                                if (this.docType != null && this.docType.toUpperCase().equals("BOOKMARKDOWN")) {
                                    BookmarkManager.getInstance().importBookmarks((DataInputStream) is);
                                    break request;
                                }
                                if (this.docType != null && this.docType.toUpperCase().equals("BOOKMARKUP")) {
                                    BookmarkManager.getInstance();
                                    BookmarkManager.cancelUpload();
                                    break request;
                                }
                                if (this.docType != null && this.docType.toUpperCase().equals("SHARE")) {
                                    ShareManager.getInstance();
                                    ShareManager.parseResponseStream(is);
                                    this.finishProgress();
                                    ShareManager.notifyWaiter();
                                    break request;
                                }
                                if (this.progress != null) {
                                    this.progress.setText("\u8bfb\u6587\u672c");
                                }
                                // Copies the body into the queue: the first docLength bytes as
                                // tag-1 chunks, then the remainder up to declaredLen.
                                this.pumpStream(is, this.pageBuffer, docLength, declaredLen);
                                break request;
                            }
                            if (this.progress != null) {
                                this.progress.abort();
                            }
                        }
                        catch (OutOfMemoryError e) {
                            MemoryManager.getInstance().releaseMemory();
                            this.finishProgress();
                        }
                        catch (Throwable e) {
                            this.finishProgress();
                        }
                    } finally {
                        // The page and indicator stay bound while a retry is pending, so the next
                        // pass can still report on them.
                        if (!this.retryRequested) {
                            this.clearPage();
                        }
                        Utils.closeInput(is);
                        Utils.closeConnection(conn);
                    }
                }
            } catch (Throwable throwable) {
            }
            // a retry is asked for under waitLock (requestRetry), and the old request is cancelled before the wait ends
            Object object = this.waitLock;
            synchronized (object) {
                if (!this.retryRequested) {
                    this.running = false;
                    return;
                }
                // The loop guards against waking while waitRequested is still true; any exception
                // from the wait also ends the wait.
                try {
                    while (this.waitRequested) {
                        this.waitLock.wait();
                    }
                }
                catch (Exception e) {
                }
            }
            // Cleared under lock only after the wait, so a cancel of the old request cannot spill
            // into the next one.
            object = this.lock;
            synchronized (object) {
                this.cancelled = false;
            }
            this.retryRequested = false;
        }
    }

    /**
     * Applies ids and account values from a response, under lock so the page cannot be dropped
     * halfway; null or empty values leave the current state alone.
     */
    public final void applyResponseInfo(String uid, String ph, String cid, String pid, String tid) {
        Object object = this.lock;
        synchronized (object) {
            BrowserPage2 pg = this.page;
            // A page id is taken only if it has no dash and differs from the current id; the old
            // id is released before the new one is registered, and page and loader both switch to
            // it.
            if (pg != null && pid != null && pid.indexOf("-") < 0 && !pid.equals(pg.getId())) {
                BrowserPage2.releaseId(pg.getId());
                BrowserPage2.registerId(pid);
                this.siteId = pid;
                pg.setId(pid);
            }
            if (tid != null && tid.length() > 0) {
                this.tabId = tid;
                BrowserPage2.setSessionUrl(tid);
            }
            if (uid != null && uid.length() > 0) {
                // "-1" clears the stored value; any other value is stored with its quotes removed,
                // e.g. "\"abc\"" is stored as abc. The phone value below follows the same rule.
                if (uid.equals("-1")) {
                    Utils.setUid((String) null);
                } else {
                    uid = Utils.replace(uid, "\"", "");
                    Utils.setUid(uid);
                }
            }
            if (ph != null && ph.length() > 0) {
                if (ph.equals("-1")) {
                    Utils.setMdn((String) null);
                } else {
                    ph = Utils.replace(ph, "\"", "");
                    Utils.setMdn(ph);
                }
            }
            // The cid only fills an unset or blank language and never replaces one already chosen.
            if (cid != null) {
                String lang = BrowserPage2.getLanguage();
                if (lang == null || lang.trim().length() <= 0) {
                    BrowserPage2.setLanguage(cid);
                }
            }
        }
    }

    /**
     * Detaches the finished request from its page so later callbacks cannot reach it.
     */
    private void clearPage() {
        Object object = this.lock;
        synchronized (object) {
            this.responseBody = null;
            this.page = null;
            this.progress = null;
        }
    }

    /**
     * Ends the indicator; an exception, including one from a null progress, is ignored.
     */
    private void finishProgress() {
        try {
            this.progress.abort();
        }
        catch (Exception e) {
        }
    }
    /**
     * Header block of the last binary page, lower-cased, holding lines like "key: value" ended by
     * CRLF.
     */
    private String responseBody = null;
    /**
     * Version strings of the three cached resources, shared by all loaders; prepare loads them
     * from the store, readBinaryPage replaces them from the header block.
     */
    public static String uiVersion = null;
    public static String searchVersion = null;
    public static String channelVersion = null;

    // Binary page: "#*" marker, header block, then typed records until a zero type byte.
    private boolean readBinaryPage(InputStream is) {
        DataInputStream dis = new DataInputStream(is);
        try {
            // The body must start with the two marker bytes, then two 4-byte sizes; anything else
            // returns false with only the two bytes consumed.
            byte b1 = dis.readByte();
            byte b2 = dis.readByte();
            if (b1 != 35 || b2 != 42) {
                return false;
            }
            int headerSize = dis.readInt();
            int contentSize = dis.readInt();
            InputStream in = dis;
            // A negative content size means no limit; otherwise header reads are capped to it.
            if (contentSize >= 0) {
                LimitedInputStream lis = new LimitedInputStream(is);
                lis.setLimit(contentSize);
                in = lis;
            }
            // Rejects a negative header size or one larger than the content, e.g. header 500 with
            // content 300.
            if (headerSize < 0 || (contentSize >= 0 && headerSize > contentSize)) {
                return false;
            }
            byte[] headers = PageLoader2.readBlock(in, headerSize);
            // Lower-cased so findHeaderValue, which lower-cases its key, matches keys whatever
            // their case in the response.
            this.responseBody = new String(headers).toLowerCase();
            String ui_ver = PageLoader2.findHeaderValue(this.responseBody, "ui_ver");
            String search_ver = PageLoader2.findHeaderValue(this.responseBody, "search_ver");
            String channel_ver = PageLoader2.findHeaderValue(this.responseBody, "channel_ver");
            // Index order must follow the record types: type 12 maps to ui, 13 to channel, 14 to
            // search.
            String[] ver = new String[]{ui_ver, channel_ver, search_ver};
            if (ui_ver != null || search_ver != null || channel_ver != null) {
                if (ui_ver != null) {
                    PageLoader2.uiVersion = ui_ver;
                }
                if (search_ver != null) {
                    PageLoader2.searchVersion = search_ver;
                }
                if (channel_ver != null) {
                    PageLoader2.channelVersion = channel_ver;
                }
            }

            // Each record is a type byte, a 4-byte length and that many bytes; a zero type ends
            // the list and a negative length aborts it.
            while (true) {
                byte type = dis.readByte();
                // contentLength is reduced by every byte consumed: 1 for the type, then 4 plus the
                // length, e.g. a 100-byte record takes 105 in total.
                --this.contentLength;
                if (type == 0) {
                    return true;
                }
                int len = dis.readInt();
                if (len < 0) {
                    return false;
                }
                this.contentLength -= (long) (len + 4);
                byte[] data = PageLoader2.readBlock(dis, len);
                // Types outside 12 to 14 are read and discarded; type 13 gives idx 1, the channel
                // version, written to record 12.
                if (type < 12 || type > 14) continue;
                int idx = type - 12;
                int store = Utils.openStore(null);
                String version = ver[idx];
                // A record is stored only when the header block also named its version, so version
                // and data are saved together.
                if (version != null && data != null) {
                    try {
                        Utils.writeRecord(store, idx + 11, version, data);
                    }
                    catch (Exception e) {
                    }
                }
                Utils.closeStore(store);
                Utils.touchSlot(idx);
            }
        }
        catch (IOException iOException) {
            return false;
        }
    }

    // Reads len bytes, growing the buffer only as data actually arrives.
    private static byte[] readBlock(InputStream in, int len) throws IOException {
        if (len < 0) {
            throw new IOException();
        }
        // The buffer is at most 8192 bytes, so a wrong large length costs memory only as data
        // arrives; a stream that ends early throws IOException.
        byte[] buf = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int left = len;
        while (left > 0) {
            int n = in.read(buf, 0, Math.min(left, buf.length));
            if (n == -1) {
                throw new IOException();
            }
            out.write(buf, 0, n);
            left -= n;
        }
        return out.toByteArray();
    }

    /**
     * Finds key in the header text and returns the rest of that line after one separator
     * character, trimmed; null if the key or line end is missing.
     */
    private static String findHeaderValue(String headers, String key) {
        if (key == null || headers == null) {
            return null;
        }
        key = key.toLowerCase();
        int start = headers.indexOf(key);
        if (start == -1) {
            return null;
        }
        // Trace: for "x-cid: 5\r\n", start moves past the key onto the colon, the pre-increment
        // skips it, and " 5" is trimmed to "5".
        start += key.length();
        int end = headers.indexOf("\r\n", start);
        String value = null;
        if (start >= 0 && end >= 0 && end > start) {
            value = headers.substring(++start, end);
        }
        if (value != null) {
            value = value.trim();
            return value;
        }
        return null;
    }

    /**
     * Returns 0 both for a missing key and for a value that is not an integer, so callers treat 0
     * as "not given".
     */
    private static int findIntHeader(String headers, String key) {
        String value;
        if ((value = PageLoader2.findHeaderValue(headers, key)) != null) {
            try {
                return Integer.parseInt(value);
            }
            catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Starts the page parser on the queue in its own thread at priority 1; the queue must exist
     * before any chunk is enqueued, and a null page starts nothing.
     */
    private void startWriter(QueueInputStream in, BrowserPage2 bp) {
        if (bp == null) {
            return;
        }
        ResourceLoader loader = new ResourceLoader(bp, in, this.progress, this);
        loader.setTotal((int) this.contentLength);
        loader.setDone(this.readLimit);
        Thread th = new Thread(loader);
        th.setPriority(1);
        th.start();
    }

    /**
     * Copies source into out as ByteChunks: tag 1 for the first part up to limit, a tag-2 marker
     * when it ends, tag 3 for the rest up to total, and tag 4 at the end. Block sizes shrink while
     * the page has few items so the first content shows sooner.
     */
    private void pumpStream(InputStream source, QueueInputStream out, int limit, int total) {
        if (out == null || source == null) {
            return;
        }
        Thread.yield();
        boolean isFirst = true;

        Utils.resetPump();
        LimitedInputStream lis = null;
        int startRemaining = 0;
        // For a length-limited source, raw consumption is measured by the drop in remaining, which
        // progress and traffic counts use instead of decoded lengths.
        if (source instanceof LimitedInputStream) {
            lis = (LimitedInputStream) source;
            startRemaining = lis.remaining;
        }
        // If setting up decryption fails, the source is kept as it was and read unchanged.
        if (SettingsScreen.loaded && this.encrypted) {
            try {
                DecipherInputStream des = new DecipherInputStream(source);
                des.setKeys(SettingsScreen.keyBytes, SettingsScreen.iv);
                source = des;
            }
            catch (Exception e) {
            }
        }
        try {
            try {
                int readTotal = 0;
                // Blocks are 2048 bytes for bodies under 51200 bytes and 4048 otherwise; the queue
                // limit is set to twice that once the page has 20 items.
                int defaultChunk = total < 51200 ? 2048 : 4048;
                int counted = 0;
                while (true) {
                    int chunk = defaultChunk;
                    // Fewer than 5 items gives 256-byte blocks with a 512-byte queue limit; fewer
                    // than 20 gives 512 with 1024.
                    if (this.page != null && this.page.getItems().size < 5) {
                        chunk = 256;
                        out.setMaxBuffered(512);
                    } else if (this.page != null && this.page.getItems().size < 20) {
                        chunk = 512;
                        out.setMaxBuffered(1024);
                    } else {
                        out.setMaxBuffered(defaultChunk << 1);
                    }
                    // Clamps the block so the part ends exactly at limit, e.g. limit 3000 with
                    // 2048 read gives a 952-byte last block.
                    if (chunk + readTotal > limit) {
                        chunk = limit - readTotal;
                    }
                    Utils.setChunkSize(chunk);
                    LoadTask task = this.progress;
                    byte[] blk = new byte[chunk];
                    int filled = 0;
                    int before = 0;
                    int read;
                    // fill the block in reads of at most 1024 bytes
                    while (true) {
                        if (source instanceof LimitedInputStream) {
                            before = ((LimitedInputStream) source).remaining;
                        }
                        // Progress advances by the raw bytes consumed when the source is limited,
                        // else by the count read.
                        read = source.read(blk, filled, Math.min(1024, chunk - filled));
                        if (task != null) {
                            if (source instanceof LimitedInputStream) {
                                task.advance(before - ((LimitedInputStream) source).remaining);
                            } else {
                                task.advance(read);
                            }
                        }
                        if (read == -1 || (filled += read) >= chunk) break;
                    }
                    // At end of stream a partial block is trimmed, and limit and total are both
                    // set to the bytes read so far, so the end check below finishes the stream.
                    if (read == -1) {
                        if (filled < blk.length && filled > 0) {
                            byte[] trimmed = new byte[filled];
                            System.arraycopy(blk, 0, trimmed, 0, filled);
                            blk = trimmed;
                        }
                        total = limit = readTotal + blk.length;
                    }
                    if (this.isCancelled()) return;
                    // Reaching end of stream inside the first part also clears isFirst, so a
                    // remaining part gets no second tag-2 marker.
                    out.enqueue(new ByteChunk(blk, isFirst ? (byte) 1 : (byte) 3));
                    if (read == -1) {
                        isFirst = false;
                    }
                    if (this.isCancelled()) return;
                    readTotal += blk.length;
                    // Traffic counts raw bytes: startRemaining 10000 and remaining 8000 after the
                    // first block add 2000, and counted keeps the 2000 already added.
                    if (lis != null) {
                        TrafficMenu.bytesThisSession += startRemaining - lis.remaining - counted;
                        counted = startRemaining - lis.remaining;
                    } else {
                        TrafficMenu.bytesThisSession += blk.length;
                        counted += blk.length;
                    }
                    // Pauses 50 ms per block while the page has fewer than 20 items and 25 ms
                    // after, giving time to the priority-1 writer thread that drains the queue.
                    if (this.page != null && this.page.getItemCount() < 20) {
                        try {
                            Thread.sleep(50);
                        }
                        catch (Exception e) {
                        }
                    } else {
                        try {
                            Thread.sleep(25);
                        }
                        catch (Exception e) {
                        }
                    }

                    // Trace: limit 3000 and total 5000 send 3000 bytes as tag 1, then tag 2, limit
                    // becomes 2000, and reading goes on from the unwrapped stream until 2000 more
                    // bytes end with tag 4.
                    if (readTotal >= limit) {
                        if (isFirst) {
                            out.enqueue(new ByteChunk(null, (byte) 2));
                            limit = total - limit;
                            if (limit > 0) {
                                // the rest of the response follows the first part unwrapped
                                isFirst = false;
                                if (lis != null) {
                                    // The second part is read from the stream under the limit or
                                    // decryption wrapper, and readTotal restarts at 0 for it.
                                    source = lis.source;
                                } else if (source instanceof DecipherInputStream) {
                                    source = ((DecipherInputStream) source).source;
                                }
                                lis = null;
                                readTotal = 0;
                                continue;
                            }
                            return;
                        }
                        out.enqueue(new ByteChunk(null, (byte) 4));
                        return;
                    }
                }
            }
            catch (OutOfMemoryError e) {
                // Runs a collection and rethrows, so the caller's OutOfMemoryError handler still
                // runs.
                System.gc();
                throw e;
            }
            catch (IOException e) {
            }
        } finally {
            // Every exit, including cancellation and IO errors, ends the queue with a tag-4 chunk;
            // an IOException from enqueue is ignored.
            try {
                out.enqueue(new ByteChunk(null, (byte) 4));
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * Empties the page for the new content under the page's lock, so drawing cannot see it half
     * reset.
     */
    private void finishPending() {
        if (this.page != null) {
            Object object = this.page.lock;
            synchronized (object) {
                // the page left keeps its view position in its cache entry, for 后退
                this.page.savePosition();
                this.page.clearFrames();
                this.page.reset(false);
            }
        }
    }

    /**
     * Sets up a direct fetch: requestKind 1 makes run call fetchPage, method 4 sends a POST and
     * any other value a GET, and fullUrl is kept as the original URL.
     */
    public final void prepareForm(BrowserPage2 pg, String u, String fullUrl, int method, byte[] post, Hashtable heads) {
        this.requestKind = 1;
        this.bindPage(pg);
        this.setUrl(u);
        this.referer = this.url;
        this.postData = post;
        this.headers = null;
        this.originalUrl = fullUrl;
        this.httpMethod = method == 4 ? "POST" : "GET";
    }

    /**
     * The third argument is stored as the original URL through prepareForm.
     */
    public PageLoader2(BrowserPage2 bp, String u, String frameTag, int method, byte[] post) {
        this.prepareForm(bp, u, frameTag, method, post, null);
    }

    /**
     * Re-targets this loader and its page at u for a direct GET, consuming the page's pending
     * navigation URL as the original URL; ref becomes the base URL.
     */
    private void loadFromCache(String u, String ref) {
        this.requestKind = 1;
        this.page.requestUrl = u;
        this.page.resolveUrl(u);
        this.bindPage(this.page);
        this.setUrl(u);
        this.referer = this.url;
        this.postData = null;
        this.headers = null;
        this.originalUrl = this.page.pendingNavUrl;
        this.page.pendingNavUrl = null;
        this.httpMethod = "GET";
        this.baseUrl = ref;
    }

    public final void setBaseUrl(String base) {
        this.baseUrl = base;
    }

    public final String getBaseUrl() {
        return this.baseUrl;
    }

    public final void setUrl(String u) {
        int pos;
        if (u == null) {
            return;
        }
        this.url = u;
        this.url = Utils.replace(this.url, " ", "%20");
        if ((pos = this.url.indexOf("?")) != -1) {
            String params = this.url.substring(pos);
            params = Utils.replace(params, ":", "%3a");
            this.url = this.url.substring(0, pos);
            this.url = this.url.concat(params);
        }
        String protocol = "http://";
        if (this.url.indexOf("://") == -1) {
            this.url = new StringBuffer().append(protocol).append(this.url).toString();
        }
        this.url = this.url.trim();
        if (this.page != null) {
            this.url = this.page.expandVars(this.url);
        }
        this.referer = this.url;
    }

    public final boolean isNoCompression() {
        return this.noCompression;
    }

    /**
     * Turning compression off also makes setDefaultHeaders skip the charset, language, encoding
     * and user agent headers; the result is always true.
     */
    public final boolean disableCompression() {
        this.noCompression = true;
        return true;
    }

    /**
     * Resolves u against the page, makes it the loader URL and the page base, and drops the body;
     * the HTTP method is left as it was.
     */
    public final String redirect(String u) {
        if (u != null) {
            if (this.page != null) {
                u = this.page.resolveUrl(u);
            }
            this.setUrl(u);
            if (this.page != null) {
                this.page.setBaseUrl(this.url);
            }
            this.postData = null;
        }
        return this.url;
    }

    public final String getMethod() {
        return this.httpMethod;
    }

    public final byte[] getPostData() {
        return this.postData;
    }

    /**
     * Creates the table on first use and keeps a single value per key.
     */
    private void putHeader(String key, String value) {
        if (this.headers == null) {
            this.headers = new Hashtable();
        }
        this.headers.remove(key);
        this.headers.put(key, value);
    }

    public final Hashtable getHeaders() {
        return this.headers;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getOriginalUrl() {
        return this.originalUrl;
    }
    private boolean encrypted = false;

    /**
     * Fetches url directly, following redirects, and streams a 200 reply into a new page queue.
     * Without a retry pending, the page binding is always released at the end, even after a
     * failure.
     */
    private void fetchPage() {
        if (this.isCancelled()) {
            return;
        }
        HttpConnection conn = null;
        InputStream is = null;
        String u = this.url;
        try {
            if (this.progress != null) {
                this.progress.setText("\u8fde\u63a5\u4e2d");
                this.progress.setIndeterminate(true);
            }
            this.page.setBaseUrl(u);
            this.setDefaultHeaders();
            conn = ImageHolder.fetchWithRedirects(this);
            Object object = this.lock;
            synchronized (object) {
                if (conn == null && !this.retryRequested) {
                    if (this.progress != null) {
                        this.progress.abort();
                    }
                    return;
                }
            }
            if (this.isCancelled()) return;
            is = this.openStream(conn);
            // An unknown length (connection length -1) becomes 102400 for both values, and the
            // indicator switches to counted progress.
            if (this.readLimit <= 0) {
                this.contentLength = this.readLimit = this.maxBufferSize;
                if (this.progress != null) {
                    this.progress.setIndeterminate(false);
                }
            }
            if (this.isCancelled()) {
                this.finishProgress();
                return;
            }
            if (this.responseCode == 200) {
                this.finishPending();
                this.page.localPage = this.localPage;
                Object object2 = this.lock;
                synchronized (object2) {
                    if (this.progress != null) {
                        this.progress.setProgress(0);
                        this.progress.setCapacity((int) this.contentLength);
                    }
                    if (this.page != null) {
                        BrowserPage2 bp = this.page;
                        this.pageBuffer = new QueueInputStream();
                        this.startWriter(this.pageBuffer, bp);
                    }
                }
                // A gzip reply comes back wrapped in a LimitedInputStream; its length is then
                // taken as 512000 for both limit and total, otherwise the connection lengths are
                // used, and limit equal to total means the whole body goes out as tag 1.
                boolean compressed = is instanceof LimitedInputStream;
                this.pumpStream(is, this.pageBuffer, compressed ? 512000 : this.readLimit, compressed ? 512000 : (int) this.contentLength);
                return;
            }
            if (this.progress != null) {
                this.progress.abort();
            }
        }
        catch (OutOfMemoryError e) {
            MemoryManager.getInstance().releaseMemory();
            this.finishProgress();
        }
        catch (Exception e) {
            this.finishProgress();
        }
        finally {
            // The indicator is set back to indeterminate even when the reply was rendered.
            if (this.progress != null) {
                this.progress.setIndeterminate(true);
            }
            if (!this.retryRequested) {
                Object object2 = this.lock;
                synchronized (object2) {
                    this.responseBody = null;
                    this.page = null;
                    this.progress = null;
                }
            }
            Utils.closeConnection(conn);
            Utils.closeInput(is);
        }
    }

    /**
     * Reads charset and length from the connection and opens its stream; a gzip encoding is capped
     * to the length, or to maxBufferSize when none is given. Returns null when cancelled and the
     * stream as opened (possibly null) after an exception.
     */
    private InputStream openStream(HttpConnection conn) {
        InputStream src = null;
        try {
            if (this.isCancelled()) {
                return null;
            }
            this.encoding = Utils.parseCharset(conn.getHeaderField("Content-Type"));
            this.contentLength = conn.getLength();
            this.readLimit = (int) this.contentLength;
            src = conn.openDataInputStream();
            String encoding = conn.getEncoding();
            if (encoding != null && encoding.toLowerCase().indexOf("gzip") != -1) {
                LimitedInputStream lin = new LimitedInputStream(src);
                lin.setLimit(this.readLimit <= 0 ? this.maxBufferSize : this.readLimit);
                return lin;
            }
        }
        catch (Exception e) {
        }
        return src;
    }

    /**
     * Requests url with only the default headers and reads the reply to the end in 8 KB reads;
     * returns null when there is no connection, the loader is cancelled, or reading fails.
     */
    private byte[] readAllBytes() {
        byte[] data = null;
        if (this.headers != null) {
            this.headers.clear();
        }
        this.setDefaultHeaders();
        HttpConnection conn = ImageHolder.fetchWithRedirects(this);
        Thread.yield();
        if (conn == null || this.isCancelled()) {
            Utils.closeConnection(conn);
            return null;
        }
        InputStream src = null;
        try {
            src = this.openStream(conn);
            byte[] temp = new byte[8192];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int count = 0;
            while ((count = src.read(temp, 0, temp.length)) != -1) {
                out.write(temp, 0, count);
            }
            data = out.toByteArray();
        }
        catch (Exception ie) {
        }
        finally {
            Utils.closeConnection(conn);
            Utils.closeInput(src);
        }
        return data;
    }

    public final byte[] getBytes2() {
        return this.readAllBytes();
    }

    /**
     * Posts bytes to the multiple-image endpoint under ResourceLoader.baseUrl, with the page host
     * and image options in the headers, and returns the open connection, or null for empty input,
     * no connection or cancellation. url, method, body and headers stay set to this upload
     * afterwards.
     */
    public final HttpConnection uploadFile(String pageUrl, byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        String uploadUrl = ResourceLoader.baseUrl;
        if (!uploadUrl.endsWith("/")) {
            uploadUrl = uploadUrl.concat("/");
        }
        this.url = uploadUrl.concat("p?url=multiple");
        if (this.headers != null) {
            this.headers.clear();
        }
        Cookies c = new Cookies(pageUrl);
        this.putHeader("x-Host", c.hostValue);
        this.putHeader("Accept", "image/png,image/*;q=0.8,*/*;q=0.5");
        this.putHeader("x-Image-direct", "true");
        this.putHeader("x-Image-pt", "png");
        this.putHeader("x-Image-pq", String.valueOf(SettingsScreen.getImageQuality()));
        int width = GameScreen.getInstance().getWidth();
        int height = GameScreen.getInstance().getHeight();
        if (width > 0 && height > 0) {
            // The screen size is sent only when both dimensions are positive.
            this.putHeader("x-Image-w", String.valueOf(width));
            this.putHeader("x-Image-h", String.valueOf(height));
        }
        String method = "POST";
        this.httpMethod = method;
        this.postData = bytes;
        HttpConnection conn = ImageHolder.fetchWithRedirects(this);
        Thread.yield();
        if (conn == null || this.isCancelled()) {
            Utils.closeConnection(conn);
            conn = null;
        }
        return conn;
    }


    /**
     * Uses the platform property as the agent, or the fixed name and version when the property is
     * absent. A value whose lowercase form contains rtke_os/ or mtk/ is cut at its first slash,
     * e.g. mtk/1.2 becomes mtk. The result is computed once.
     */
    private static String buildUserAgent() {
        if (PageLoader2.userAgent != null) {
            return PageLoader2.userAgent;
        }
        PageLoader2.userAgent = System.getProperty("microedition.platform");
        String version = Utils.getVersion();
        String fixedAgent = "ZoomiBrowser";
        String name = new StringBuffer().append(fixedAgent).append("/").append(version).toString();
        if (PageLoader2.userAgent == null) {
            PageLoader2.userAgent = name;
        } else {
            try {
                int pos;
                if ((PageLoader2.userAgent.toLowerCase().indexOf("rtke_os/") >= 0 || PageLoader2.userAgent.toLowerCase().indexOf("mtk/") >= 0) && (pos = PageLoader2.userAgent.indexOf("/")) != 0) {
                    PageLoader2.userAgent = PageLoader2.userAgent.substring(0, pos);
                }
            }
            catch (Exception e) {
            }
        }
        return PageLoader2.userAgent;
    }

    /**
     * Accept is always set; charset, language, gzip and user agent are added only while
     * compression is allowed. Repeated calls replace values rather than add them.
     */
    private void setDefaultHeaders() {
        this.putHeader("Accept", "application/vnd.wap.xhtml+xml;q=0.6, text/vnd.wap.wml;q=0.6,image/*;q=0.6,*/*;q=0.1");
        if (!this.noCompression) {
            this.putHeader("Accept-Charset", "utf-8;q=0.7,gb2312;q=0.3,*;q=0.3");
            this.putHeader("Accept-Language", "zh-cn");
            this.putHeader("Accept-Encoding", "gzip,x-gzip");
            this.putHeader("User-Agent", PageLoader2.buildUserAgent());
        }
    }

    public final String getEncoding() {
        return this.encoding;
    }

    /**
     * Reports the request kind, not the HTTP method: true after prepare, false after prepareForm
     * or loadFromCache.
     */
    public final boolean isGetRequest() {
        boolean bl = this.requestKind == 0;
        return bl;
    }

    // Sends the file in 964-byte chunks; a rejected chunk restarts the upload, at most 3 times.
    private void uploadLocalFile(Component cmp) {
        if (cmp == null || !(cmp instanceof TextBlock)) {
            return;
        }
        TextBlock tb = (TextBlock) cmp;
        this.uploadFileName = tb.secondaryText;
        FileConnection fileConn = null;
        InputStream fileIn = null;
        ByteArrayOutputStream headOut = null;
        DataOutputStream headOut2 = null;
        try {
            FileUploader.getInstance();
            if ((fileConn = FileUploader.openFile(tb.getText())) == null) {
                return;
            }
            if ((fileIn = fileConn.openInputStream()) == null) {
                return;
            }
            this.fileId = null;
            long fileSize = fileConn.fileSize();
            // Chunk count is the size divided by 964, rounded up: 2000 bytes give 2 full chunks
            // plus 72 bytes, so 3.
            this.chunkCount = (int) fileSize / 964 + (fileSize % 964 == 0 ? 0 : 1);
            this.chunkIndex = 1;
            byte[] chunk = new byte[964];
            HttpConnection conn = null;
            int sended = 0;
            headOut = new ByteArrayOutputStream();
            headOut2 = new DataOutputStream(headOut);
            if (this.progress != null) {
                this.progress.setText("\u4e0a\u4f20");
                this.progress.setCapacity((int) fileSize);
                this.progress.setProgress(0);
            }
            String oldUrl = this.url;
            int retries = 0;
            boolean chunkRead = false;
            while (this.chunkIndex <= this.chunkCount && retries < 3) {
                try {
                    // Every chunk is 964 bytes except the last, which takes what is left, e.g.
                    // 2000 minus 1928 gives 72.
                    int readCount = this.chunkIndex == this.chunkCount ? (int) fileSize - sended : 964;
                    // chunkRead keeps the bytes of a chunk whose request failed, so the next
                    // attempt resends them without reading the file again.
                    if (!chunkRead) {
                        fileIn.read(chunk, 0, readCount);
                        chunkRead = true;
                    }
                    headOut.reset();
                    // Chunk body: four ints (nominal chunk size, chunk count, 1-based index, bytes
                    // in this chunk) followed by the bytes.
                    headOut2.writeInt(964);
                    headOut2.writeInt(this.chunkCount);
                    headOut2.writeInt(this.chunkIndex);
                    headOut2.writeInt(readCount);
                    headOut2.write(chunk, 0, readCount);
                    this.postData = headOut.toByteArray();
                    this.url = ResourceLoader.buildUrl(this.cacheMode, this.tabId, this.siteId, "http://UPLOAD/", this.referer, false, true);
                    if (this.headers != null) {
                        this.headers.clear();
                    }
                    this.putHeader("Accept", "*/*");
                    this.putHeader("x-zmctrl-fname", this.uploadFileName);
                    this.putHeader("Cache-Control", "no-cache");
                    this.putHeader("User-Agent", "ZoomiBrowser/1.0");
                    // From the second chunk on, the id returned for chunk 1 ties the chunks to one
                    // file.
                    if (this.fileId != null && this.chunkIndex > 0) {
                        this.putHeader("x-fid", this.fileId);
                    }
                    this.httpMethod = "POST";
                    conn = ImageHolder.fetchWithRedirects(this);
                    Thread.yield();
                    if (conn == null || this.isCancelled()) {
                        Utils.closeConnection(conn);
                        conn = null;
                    }
                    Object object = this.lock;
                    synchronized (object) {
                        if (conn == null && !this.retryRequested) {
                            if (this.progress != null) {
                                this.progress.abort();
                            }
                            return;
                        }
                    }
                    if (this.isCancelled() || conn == null) {
                        return;
                    }
                    this.responseCode = conn.getResponseCode();
                    // A non-200 HTTP reply uses one of the 3 attempts and resends the same chunk.
                    if (this.responseCode != 200) {
                        ++retries;
                        continue;
                    }
                    String cid = conn.getHeaderField("x-Cid");
                    String tid = conn.getHeaderField("x-Tid");
                    String pid = conn.getHeaderField("x-Pid");
                    // The server id from the first chunk's reply is also stored on the page item.
                    if (this.chunkIndex == 1) {
                        this.fileId = conn.getHeaderField("x-fid");
                        tb.uploadFileName = this.fileId;
                    }
                    this.applyResponseInfo(null, null, cid, pid, tid);
                    // A Status header other than 200 restarts the whole file from chunk 1 with a
                    // reopened stream; these restarts share the 3-attempt limit with failed
                    // replies.
                    if (conn.getHeaderFieldInt("Status", this.responseCode) == 200) {
                        sended += readCount;
                        chunkRead = false;
                        if (this.progress != null) {
                            this.progress.setProgress(sended);
                        }
                        ++this.chunkIndex;
                        if (this.isCancelled()) {
                            return;
                        }
                    } else {
                        this.chunkIndex = 1;
                        this.fileId = null;
                        sended = 0;
                        chunkRead = false;
                        Utils.closeInput(fileIn);
                        fileIn = fileConn.openInputStream();
                        ++retries;
                    }
                }
                catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    MemoryManager.getInstance().releaseMemory();
                    this.finishProgress();
                    break;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    this.finishProgress();
                    break;
                }
                finally {
                    Utils.closeConnection(conn);
                }
            }
            // The page URL is restored and the chunk body dropped once the loop ends normally.
            this.url = oldUrl;
            this.postData = null;
        }
        catch (Exception e) {
        }
        finally {
            Utils.closeQuietly(headOut);
            Utils.closeQuietly(headOut2);
            Utils.closeQuietly(fileConn);
            Utils.closeInput(fileIn);
        }
    }

    /**
     * Parses an XML error description into six strings and, unless the request was cancelled,
     * shows a generated error page in place of the current page. Always returns true.
     */
    private boolean showErrorPage(InputStream src) {
        if (src == null) {
            return true;
        }
        DataInputStream in = new DataInputStream(src);
        XmlParser parser = new XmlParser();
        // code, name, description, type, navigation title, navigation link
        String[] info = new String[6];
        // Navigation title and link have defaults, so the page gets a working link even when the
        // XML has no navigation element.
        info[4] = "\u5bfc\u822a";
        info[5] = "client://coolnav:";
        try {
            parser.setInput(in, "UTF-8");
            int event = parser.getEventType();
            int current = -1;
            // Events follow the XmlPull numbers: 2 starts a tag and picks the slot, 4 is text
            // stored in that slot, 1 ends the document. A parse error keeps the values found so
            // far.
            for (; event != 1; event = parser.next()) {
                if (event == 2) {
                    if ("code".equals(parser.getName())) {
                        current = 0;
                    } else if ("name".equals(parser.getName())) {
                        current = 1;
                    } else if ("etype".equals(parser.getName())) {
                        current = 3;
                    } else if ("description".equals(parser.getName())) {
                        current = 2;
                    } else if ("navigation".equals(parser.getName())) {
                        String value;
                        // The navigation element's first attribute, when not blank, replaces the
                        // link title, and its text replaces the link.
                        if (parser.getAttributeCount() != 0 && (value = parser.getAttributeValue(0)) != null && value.trim().length() > 0) {
                            info[4] = value;
                        }
                        current = 5;
                    } else {
                        current = -1;
                    }
                } else if (event == 4) {
                    String value = Utils.unescape(parser.getText());
                    if (current != -1 && value != null) {
                        info[current] = value;
                    }
                    current = -1;
                }
            }
        }
        catch (Exception exception) {
        }
        // a cancelled request leaves the loader to the next one, which may be prepared already
        Object object = this.lock;
        synchronized (object) {
            BrowserPage2 pg = this.page;
            if (pg != null && !this.cancelled) {
                this.localPage = true;
                // Re-targets the loader at the same URL so the error page is bound to it and marks
                // it local.
                this.loadFromCache(this.url, null);
                byte[] error = PageLoader2.buildErrorPage(info);
                try {
                    this.pageBuffer = new QueueInputStream();
                    // The whole error page goes into the queue as one tag-1 chunk followed by the
                    // tag-4 end marker, before the writer starts, so the writer reads a complete
                    // stream.
                    ByteChunk chunk = new ByteChunk(error, (byte) 1);
                    this.pageBuffer.enqueue(chunk);
                    this.pageBuffer.enqueue(new ByteChunk(null, (byte) 4));
                    this.finishPending();
                    this.page.localPage = this.localPage;
                    this.startWriter(this.pageBuffer, pg);
                }
                catch (IOException e) {
                }
            }
        }
        return true;
    }

    /**
     * Builds a WML card from the parsed slots: name as the title, description, error code and type
     * in the text, and links to refresh and to the navigation target.
     */
    private static byte[] buildErrorPage(String[] info) {
        StringBuffer buf = new StringBuffer();
        buf.append(new StringBuffer().append("<?xml version=\"1.0\" encoding=\"utf-8\"?><wml><card title=\"").append(info[1]).append("\">").toString());
        buf.append("<p align=\"left\">");
        buf.append(info[2]);
        buf.append("<br/><br/>\u53ef\u80fd\u7684\u539f\u56e0\uff1a<br/>1\u3001\u7f51\u7edc\u7e41\u5fd9\u6216\u60a8\u8f93\u5165\u7684\u7f51\u5740\u6709\u8bef\uff1b<br/>2\u3001\u60a8\u624b\u673a\u63a5\u5165\u70b9\u8bbe\u7f6e\u9519\u8bef\uff1b<br/>3\u3001\u627e\u4e0d\u5230\u8bf7\u6c42\u7684\u7f51\u9875\uff1b");
        buf.append("<br/><br/>\u66f4\u591a\u4fe1\u606f\uff1a<br/>\u9519\u8bef\u4ee3\u7801\uff1a").append(info[0]);
        buf.append("<br/>\u9519\u8bef\u7c7b\u578b\uff1a").append(info[3]);
        buf.append("<br/><br/>\u6211\u4eec\u7684\u5efa\u8bae\uff1a<br/>1\u3001\u60a8\u53ef\u4ee5 <a href=\"client://refresh:\">\u5237\u65b0</a>\u6b64\u9875\u9762<br/>");
        buf.append(new StringBuffer().append("2\u3001\u8fdb\u5165<a href=\"").append(info[5]).append("\">").append(info[4]).append("</a>\u67e5\u627e\u5176\u4ed6\u7f51\u7ad9").toString());
        buf.append("</p>");
        buf.append("</card></wml>");
        // Encodes as UTF-8 to match the XML declaration, falling back to the platform default
        // charset if that fails.
        try {
            return buf.toString().getBytes("utf-8");
        }
        catch (Exception e) {
            return buf.toString().getBytes();
        }
    }
}
