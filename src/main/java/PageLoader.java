import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Background loading thread of the browser.
 *
 * <p>
 * A page is either requested through the proxy server (an XML request is
 * POSTed and a binary page stream is read back) or fetched directly as a
 * WAP page.  The result is fed into a {@link PageBuilder} attached to the
 * owning {@link BrowserCanvas}.
 * </p>
 */
public final class PageLoader implements Runnable {
    /** Parent canvas that owns the page state. */
    private BrowserCanvas canvas;

    /** The target URL for this load. */
    private String url;

    /** HTTP method of a form submission. */
    private String formMethod;

    /** Form encoding type. */
    private String formEnctype;

    /** Form field name-value pairs. */
    private NameValue[] formFields;

    /** Character encoding declared for the form. */
    private String formCharset;

    /** Referrer URL sent with the request. */
    private String referer;

    /** Passed to {@link BrowserCanvas#recordHistory(boolean)} after parsing. */
    private boolean showProgress;

    /** Adds var="true" to the requested uri. */
    private boolean autoRefresh;

    /** Set when another round of the load loop is needed. */
    private boolean redirected;

    /** When true, no progress is shown while parsing. */
    private boolean skipProgress;

    /** Value of the "remain" response header. */
    private int remainCount = 0;

    /** Request id from the "reqid" response header, sent back with the next request. */
    private String requestId;

    /**
     * Style returned by the builder's addRule at the start of tag 40 and held until that tag's
     * end, where placeRule receives it and the field is cleared; a nested tag 40 would overwrite
     * it.
     */
    private Style pending = null;

    /**
     * Property block opened by tag 41 and cleared at its end. While it is set, it goes to the
     * builder's break and layout calls and to each ImageHolder, and it keeps an open form alive
     * across a tag 3 end.
     */
    private PropertyList currentPage = null;

    /** Ensures the favorites are cleared only once per load. */
    private boolean loadedOnce;

    /** Part of the URL after '#'. */
    private String fragment;

    /** Set to {@code true} to make the load thread stop. */
    public boolean cancelled;

    /** While true, text of the page stream is taken as the title. */
    private boolean inlineMode;

    /** True when the loaded path starts with the base host. */
    private boolean sameSite;

    /** Image bytes loaded so far. */
    private int bytesLoaded;

    /** Images loaded so far. */
    private int imagesLoaded;

    /** The active HTTP connection. */
    private HttpConnection connection = null;

    /** Output stream for POSTing the request body. */
    private OutputStream outStream = null;

    /** Data input stream wrapping {@link #rawInput}. */
    private DataInputStream inData = null;

    /** Counting stream over the response body. */
    private CountingInputStream rawInput = null;

    /** Number of images announced for the page. */
    private int imageCount;

    /** Progress text shown in the status bar. */
    private String progressText;

    /**
     * Builder that receives all parsed content. Every constructor creates it and attaches it
     * either to the canvas's current document or to a fresh one, and run() drops it when the load
     * ends.
     */
    public PageBuilder pageBuilder;

    /**
     * Set only by the eleven-argument constructor. When true, parsed pages are recorded in history
     * and a page outside the home site resets the canvas state before it is shown.
     */
    private boolean fromCache;

    /** When true, the "ext" header value is taken over. */
    private boolean allowExt;

    /** Download URL received via the "dwurl" command. */
    private String downloadUrl;

    /** Download referer received via the "dwreferer" command. */
    private String downloadReferer;

    /** Download cookie received via the "dwcookie" command. */
    private String downloadCookie;

    /** Download file name received via the "dwfilename" command. */
    private String downloadFileName;

    /** Length of the response or text block. */
    private long contentLength;

    /** True when the page is fetched directly instead of through the proxy request. */
    public boolean userRequest;

    /** Upper bound for rounds of the load loop. */
    public int maxRounds = 10;

    /**
     * Set by the caller for form submissions. It makes the request XML take pageinfo from the
     * current link, may replace the uri with the current page path, and stops openRequest from
     * writing a form body.
     */
    public boolean formSubmit;

    /** Content type of the response, used in {@link #dispatchByType()}. */
    private String contentType = "";

    /** Variable map handed to the page parser. */
    private Hashtable variables;

    /** Set when the "directwap" header was received. */
    private boolean wasDirectWap = false;

    /** Becomes 1 once the content has grown past the screen height. */
    private int loadingStage;

    /** Counter used to repaint on loaded images. */
    private int imageIndex;

    /** Cookie from the "cookie" header, stored once the page path is known. */
    private String pendingCookie;

    /**
     * History entry given to the matching constructor; it is only used as the screen passed to the
     * network alert in checkNetworkSettings, and it is cleared when run() ends.
     */
    private ClientWorker historyEntry;

    /**
     * Document created by the two-argument constructor, so that command loads build into their own
     * document instead of the page the canvas shows.
     */
    private BookDocument pageState;

    /** True when this round continues a request of the server by its request id. */
    private boolean secondRequest = false;

    /** When true, the &lt;ps&gt; block is left out of the request. */
    private boolean noParams = false;

    /** Number of phone-number lookups done. */
    public static int phoneRetries = 0;

    /**
     * Full constructor for user loads. It delegates, then turns on fromCache and allowExt, so only
     * loads made through it record history, take over the "ext" header and let page events
     * overwrite the page path.
     */
    public PageLoader(BrowserCanvas canvas, String url,
            String formMethod, String enctype, NameValue[] params,
            String charset, String referer,
            boolean showProgress, boolean autoRefresh, Hashtable variables,
            boolean userRequest) {
        this(canvas, url, formMethod, enctype, params, charset, referer,
                variables, userRequest);
        this.showProgress = showProgress;
        this.autoRefresh = autoRefresh;
        fromCache = true;
        allowExt = true;
    }

    /**
     * Base constructor. The builder is attached to canvas.pageState, so content parsed by this
     * loader lands in the document currently shown.
     */
    public PageLoader(BrowserCanvas canvas, String url,
            String formMethod, String enctype, NameValue[] params,
            String charset, String referer, Hashtable variables,
            boolean userRequest) {
        this.canvas = canvas;
        this.url = url;
        this.formMethod = formMethod;
        this.formEnctype = enctype;
        this.formFields = params;
        this.formCharset = charset;
        this.referer = referer;
        this.userRequest = userRequest;
        this.variables = variables;
        pageBuilder = new PageBuilder();
        pageBuilder.attach(this.canvas, this.canvas.pageState);
    }

    /**
     * Constructor for internal command URLs such as the roll-message request started by
     * loadPage(). userRequest is false, so the load goes through the proxy, and there are no form
     * fields and no referer.
     */
    public PageLoader(BrowserCanvas canvas, String url) {
        this.canvas = canvas;
        this.url = url;
        this.formMethod = formMethod;
        this.formEnctype = formEnctype;
        this.formFields = null;
        this.formCharset = formCharset;
        this.referer = null;
        userRequest = false;
        this.variables = variables;
        // A fresh, initialised document keeps the content of this load apart from
        // canvas.pageState.
        pageState = new BookDocument();
        pageState.initFields();
        pageBuilder = new PageBuilder();
        pageBuilder.attach(this.canvas, pageState);
    }

    /**
     * Constructor that sets no URL; its entry later serves checkNetworkSettings as the alert's
     * follow-up screen.
     */
    public PageLoader(BrowserCanvas canvas, ClientWorker entry) {
        this.canvas = canvas;
        historyEntry = entry;
        BookDocument doc = new BookDocument();
        doc.initFields();
        pageBuilder = new PageBuilder();
        pageBuilder.attach(canvas, doc);
    }

    /**
     * Same as the base constructor, but noParams is set, so the request XML leaves out the <ps>
     * block of menu parameters.
     */
    public PageLoader(BrowserCanvas canvas, String url,
            String formMethod, String enctype, NameValue[] params, String charset,
            String referer, boolean userRequest) {
        this(canvas, url, formMethod, enctype, params, charset, referer,
                null, userRequest);
        noParams = true;
    }

    /**
     * Runs the load loop: each round loads one response via
     * {@link #loadPage()}; further rounds follow redirects and
     * continuation requests.
     */
    public final void run() {
        // Round state starts empty; requestId and remainCount are what later make a round a
        // continuation.
        sameSite = false;
        requestId = null;
        // The starting URL is kept so that proxy rounds can begin from it again after a direct
        // round or a header has changed url.
        String savedUrl = url;
        pending = null;
        cancelled = false;
        int rounds = 0;

        // Switches to paint mode 3 and waits for the repaint to finish, so the canvas is redrawn
        // before the thread blocks on the network.
        System.gc();
        canvas.paintMode = 3;
        canvas.repaint();
        canvas.serviceRepaints();

        Thread.yield();
        try {
            canvas.ensureMemory(0L);
            // Rounds go on while a redirect is pending, or while the last response announced
            // remain=1 with a reqid and the load is not cancelled. maxRounds limits only direct
            // loads, while the limit of 10 holds for all. With maxRounds 1 after a directwap
            // header, round 1 ends with rounds at 1, so a second round runs; after it, rounds is 2
            // and exceeds 1. With maxRounds 0 from a same-URL redirect, the loop stops after round
            // 1.
            do {
                rounds++;
                redirected = false;
                // A round continues the previous one only when that round's headers said remain=1
                // and gave a reqid, and its block stream ended with -1, because readCommands
                // clears both otherwise.
                secondRequest = remainCount == 1 && (requestId != null);
                if (userRequest && !secondRequest) {
                    pageBuilder.resetLayout(canvas);
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                } else {
                    // Proxy rounds post the URL the load started with, even after a "redirect"
                    // header has changed the server address.
                    url = savedUrl;
                }
                loadPage();
                if (!redirected) {
                    // The completion status is shown only when no redirect round will replace the
                    // page.
                    canvas.showStatus("解析完成...");
                }
                // Each round closes its connection, so the next round opens a new one.
                closeConnections();
            } while ((rounds <= maxRounds || !userRequest)
                    && rounds <= 10
                    && (redirected || remainCount == 1 && requestId != null && !cancelled));

            // Home-site content was kept in BookDocument.resourceStream rather than laid out, so
            // the start page is built from it. Other pages lay out their images and repaint.
            if (!sameSite) {
                canvas.layoutImages();
                canvas.requestRepaint();
            } else {
                canvas.buildStartPage(true);
            }
        } catch (Throwable e) {
            canvas.clearStatus();
            closeConnections();
            return;
        } finally {
            // However the loop ended, the canvas UI is restored and the loader drops its
            // references so the page data can be collected.
            canvas.ensureMemory(0L);
            canvas.notifyTitle("check");
            canvas.listener = null;
            canvas.startMarquee(sameSite);
            // Toolbar mode 0 is used only when the canvas is still flagged as loading and this
            // loader was cancelled; otherwise mode 1 is set and the status is cleared.
            if (canvas.loadingFlag && cancelled) {
                canvas.setToolbarMode(0);
            } else {
                canvas.setToolbarMode(1);
                canvas.clearStatus();
            }
            closeConnections();
            pageBuilder = null;
            url = null;
            formCharset = null;
            formMethod = null;
            formFields = null;
            // cancelled ends up true after every run, so a cancel check in any method still called
            // on this loader returns at once.
            cancelled = true;
            pageState = null;
            historyEntry = null;
            System.gc();
        }
    }

    /**
     * One round of the load loop: connects, reads the response headers
     * and parses the response body.
     */
    public final void loadPage() {
        try {
            // Moving the fragment out first keeps the '#' part out of the request and the cache
            // lookup. The call also resets loadedOnce, so the first favorec command of this round
            // clears the favorites.
            splitFragment();
            boolean ok = false;
            canvas.startTicker();

            // A direct fetch also updates the roll-message timestamp. When the previous stamp is
            // set and at least 300000 ms (five minutes) old, a separate loader fetches the roll
            // message on its own thread once the page request has been made. With a stamp of 0, no
            // fetch starts.
            if (userRequest && !secondRequest) {
                boolean refreshRoll = false;
                if (canvas.app.rollMessageTime > 0L
                        && System.currentTimeMillis() - canvas.app.rollMessageTime >= 300000L) {
                    refreshRoll = true;
                }
                canvas.app.rollMessageTime = System.currentTimeMillis();
                ok = fetchWapPage();
                if (refreshRoll) {
                    PageLoader rollLoader = new PageLoader(canvas, "http://command/command=get_roll_msg");
                    new Thread(rollLoader).start();
                }
            } else {
                // Proxy path: when the response carries a Content-Type that is not XML, or that is
                // WML, the request is posted once more and the second result decides. A missing
                // Content-Type is accepted.
                ok = connect();
                if (ok && connection != null) {
                    String contentType = connection.getHeaderField("Content-Type");
                    if (contentType != null
                            && (contentType.indexOf("application/xml") < 0
                                    || contentType.indexOf("text/vnd.wap.wml") >= 0)) {
                        ok = connect();
                    }
                }
            }

            // Cleared before the headers are read, so only this round's "remain" and "reqid"
            // headers can ask for a continuation.
            requestId = null;
            remainCount = 0;
            canvas.stopTicker();

            if (ok) {
                canvas.ensureMemory(0L);
                // A direct load checks the HTTP status and content type. A proxy load only opens
                // the raw stream, whose own header block is read just after.
                if (userRequest && !secondRequest) {
                    readResponse();
                } else {
                    openInput();
                }
                // The previous note is kept because readHeaders may replace it from the "pageinfo"
                // header, and the history steps below need the old one.
                String oldNote = canvas.pageState.note;
                canvas.ensureMemory(0L);
                if (!userRequest || secondRequest) {
                    readHeaders();
                }
                // A "redirect" or "directwap" header ends this round before the body is read;
                // run() then starts the next round.
                if (redirected) {
                    return;
                }
                Thread.yield();
                if (!cancelled) {
                    // readPageEvents writes the new path and dirty flag into canvas.pageState.
                    // They are taken out and the old values put back, so trimForwardHistory and
                    // resetState see the previous page; the new values are restored afterwards.
                    if (!secondRequest) {
                        String savePath = canvas.pageState.path;
                        boolean wasDirty = canvas.pageState.dirty;
                        if (userRequest) {
                            canvas.pageState.path = url;
                        } else {
                            readPageEvents();
                        }
                        String newNote = canvas.pageState.note;
                        String newPath = canvas.pageState.path;
                        boolean newDirty = canvas.pageState.dirty;
                        canvas.pageState.path = savePath;
                        canvas.pageState.dirty = wasDirty;
                        if (newPath != null) {
                            // A page is on the home site when its path starts with
                            // Notifier.homeUrl. That decides both the reset below and how the body
                            // is handled.
                            sameSite = newPath.startsWith(Notifier.homeUrl);
                        }
                        if (fromCache && !sameSite) {
                            canvas.pageState.note = oldNote;
                            canvas.trimForwardHistory();
                            canvas.resetState();
                            canvas.pageState.note = newNote;
                        }
                        canvas.pageState.path = newPath;
                        canvas.pageState.dirty = newDirty;
                    }
                    canvas.ensureMemory(0L);
                    canvas.showStatus("分析网页元素 ");

                    if (sameSite) {
                        // Home-site content is read whole and kept as bytes; the first round
                        // starts BookDocument.resourceStream from them.
                        byte[] data = Notifier.readStream(null, rawInput, 0);
                        if (!secondRequest) {
                            BookDocument.resourceStream = new ByteArrayInputStream(data);
                        } else {
                            // A continuation round appends its data to the content read so far.
                            BookDocument.resourceStream.reset();
                            // reset() rewinds the earlier ByteArrayInputStream to its start, since
                            // its mark is at 0, so all earlier bytes are read again before the new
                            // data is joined after them.
                            BookDocument.resourceStream = new ByteArrayInputStream(Notifier.readStream(
                                    Notifier.readStream(null, BookDocument.resourceStream, 0),
                                    new ByteArrayInputStream(data), 0));
                        }
                        // Clearing skipDecode lets handleCommand accept the MinInterval, RMBID,
                        // LoopCount and RMContent values for home-site pages again.
                        Notifier.skipDecode = false;
                    } else if (userRequest && !secondRequest) {
                        // A direct load is handled by its content type, a proxy load as a stream
                        // of typed blocks.
                        dispatchByType();
                    } else {
                        readCommands();
                    }
                    // Any anchor still pending on the canvas is dropped once the content has been
                    // handled.
                    canvas.pendingAnchor = null;
                }
            }
        } catch (Throwable e) {
        } finally {
            // The number of body bytes read is reported to DownloadStore whether the round
            // succeeded or not. Failures inside the round are swallowed by the empty catch above,
            // so run()'s loop condition alone decides what follows.
            if (rawInput != null) {
                DownloadStore.setDownloadProgress(rawInput.bytesRead);
            }
        }
    }

    /**
     * Reads the blocks of a proxy response until -1, a limit of 1000 blocks
     * or an unknown block type.
     */
    public final void readCommands() throws IOException {
        // openInput() must have run before this; without a stream the round fails with an
        // IOException.
        if (inData == null) {
            throw new IOException();
        }

        int cmds = 0;
        // No progress is shown while the home page loads if home-site content is already held.
        skipProgress = canvas.pageState.isHomePage()
                && BookDocument.resourceStream != null;

        int event;
        while (true) {
            Thread.yield();
            // Memory is made available before each block, and cancellation is checked before and
            // after reading the block's type.
            canvas.ensureMemory(5000L);
            if (cancelled) {
                return;
            }
            cmds++;
            // Every block begins with an int type, and -1 ends the stream. The 1001st read is the
            // last one, so at most 1000 blocks are handled.
            event = inData.readInt();
            if (event == -1 || cancelled || cmds > 1000) {
                break;
            }

            // Page text blocks: types 20001, 20004 and 20005 are read as chunked, types 1 and
            // 20003 as plain.
            if (event == 1
                    || event == 20001
                    || event == 20003
                    || event == 20004
                    || event == 20005) {
                // Page text block
                if (DownloadStore.wapDirect && (event == 20003 || event == 20004 || event == 20005)) {
                    // In wapDirect mode these types switch the loader to direct handling. Forms
                    // and image links created while parsing take the flag over, and the next round
                    // is affected too.
                    userRequest = true;
                }
                readPageBody(event == 20001 || event == 20004 || event == 20005);
            } else if (event == 2
                    || event == 10010
                    || event == 10011
                    || event == 10012) {
                // The order matters: type 2 is matched here, before the media range of 3 to 10000
                // below.
                readImageData();
            } else if (event >= 3 && event <= 10000) {
                readMediaData();
            } else if (event == 10001) {
                // Nothing to read
            } else if (event == 20000) {
                readItems();
            } else if (event == 30001) {
                // Type 30001 is a final page block. After it, reading stops without clearing
                // requestId and remainCount, so a continuation can still follow; an unknown type
                // stops the same way.
                readPageBody(false);
                return;
            } else {
                return;
            }
        }
        // A stream ended by -1 keeps the header values for a continuation. An end by cancel or by
        // the block limit clears them, so run() starts no further round.
        if (event == -1) {
            return;
        }
        remainCount = 0;
        requestId = null;
    }

    /**
     * Reads a list of menu items; each is added to the page builder and
     * to the canvas menu.  An item whose url has a '.' is attached to the
     * menu item named by the part before it.
     */
    private void readItems() throws IOException {
        // The list header's int and string are read and dropped, and each item also starts with a
        // dropped int.
        inData.readInt();
        inData.readUTF();
        int itemCount = inData.readInt();
        for (int i = 0; i < itemCount; i++) {
            inData.readInt();
            String title = inData.readUTF();
            String type = inData.readUTF();
            int level = inData.readInt();
            String url = inData.readUTF();
            // The text before the first '.' names the parent item, so url "news.sports" attaches
            // to the item found for "news". A url with no dot, or one starting with '.', gets no
            // parent.
            int dot = url.indexOf(".");
            MenuItem subMenu = null;
            if (dot > 0) {
                subMenu = canvas.menu.findItem(url.substring(0, dot));
            }
            // Each item goes into the page and, through addEntry, into the canvas menu as well.
            pageBuilder.addImageLinked(title, level, type, url, subMenu);
            addEntry(title, level, type, url, subMenu);
        }
    }

    /** Adds a single entry to the canvas menu. */
    public final void addEntry(String title, int level, String category,
            String url, MenuItem parent) {
        // The menu item gets the fixed value 5 together with the given level, parent and url.
        MenuItem item = new MenuItem(title, 5, level, parent, url);
        canvas.addMenuItem(item);
    }

    /** Reads a media block and hands it to a {@link MediaPlayer}. */
    private void readMediaData() throws IOException {
        // A negative length counts as corrupt input and fails the round.
        int length = inData.readInt();
        if (length < 0) {
            throw new IOException();
        }
        // The size is shown in whole kilobytes rounded down, so 5000 bytes shows as 4K.
        progressText = "多媒体数据..." + (length / 1024) + "K";
        canvas.showStatus(progressText);

        String title = inData.readUTF();
        // Memory for the whole block is made available before the array is allocated.
        canvas.ensureMemory(length);
        byte[] data = new byte[length];

        // Cancellation is checked between reading, wrapping and playing, so a cancelled load never
        // starts the player.
        Thread.yield();
        if (cancelled) {
            return;
        }
        inData.readFully(data);

        Thread.yield();
        if (cancelled) {
            return;
        }
        InputStream in = new ByteArrayInputStream(data);
        canvas.ensureMemory(0L);
        Thread.yield();
        if (cancelled) {
            return;
        }
        canvas.showStatus("初始化数据...");
        MediaPlayer mp = new MediaPlayer(MainMenu.display, canvas);
        // When the player cannot load the data, the stream is closed and set to null so it is not
        // closed a second time below. The canvas then steps back with navigate(-1), and the player
        // is closed.
        if (!mp.load(in, title, true)) {
            in.close();
            in = null;
            canvas.navigate(-1);
            mp.close();
        }
        progressText = "初始完成";
        canvas.clearStatus();
        if (in != null) {
            in.close();
        }
        System.gc();
    }

    /**
     * Connects to the proxy server and posts the request.
     *
     * @return {@code true} on success, {@code false} on failure
     */
    private boolean connect() throws IOException {
        // The status tells a first connection apart from a continuation round.
        if (!secondRequest) {
            canvas.showStatus("正连接网络...");
        } else {
            canvas.showStatus("二次连接...");
        }

        // Any connection left by an earlier step is closed before a new request.
        closeConnections();
        // A server address is made available first and then the phone number, since the request
        // carries both.
        checkNetwork();
        ensurePhoneNumber();
        if (connectWithRetry()) {
            return true;
        }
        return false;
    }

    /**
     * Posts the request, retrying up to 3 times 30 ms apart, and once
     * more after the server address has been assigned again.
     */
    private boolean connectWithRetry() {
        // There are up to five posts: the first one, three retries 30 ms apart, and one more only
        // if a new server address could be assigned. Each post builds the request XML again.
        boolean success = postRequest(canvas.app.serverAddress, "/");
        if (!success) {
            for (int i = 0; i < 3; i++) {
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException ignored) {
                }
                success = postRequest(canvas.app.serverAddress, "/");
                if (success) {
                    break;
                }
            }
        }
        if (!success && ensureConnection(true)) {
            success = postRequest(canvas.app.serverAddress, "/");
        }
        return success;
    }

    /**
     * Posts the request XML to the server.  When the XML is split into
     * several pieces, each goes in its own POST with a "seq" header
     * ("random,index,flag", flag "-1" on the last piece).
     *
     * @param host the server host
     * @param path the server path
     * @return {@code true} if all pieces were sent
     */
    private boolean postRequest(String host, String path) {
        try {
            // The XML is cut at Notifier.separator and each piece goes in its own POST; only the
            // connection of the last piece is kept for the response.
            String data = buildRequestXml();
            String[] pieces = Notifier.split(data, Notifier.separator);
            Random rnd = new Random();
            // One random id is shared by all pieces of this request, so three pieces carry
            // "id,0,1", "id,1,1" and "id,2,-1". A single piece gets no "seq" header.
            long seqId = rnd.nextLong();
            for (int i = 0; i < pieces.length; i++) {
                String str = pieces[i];
                // The previous piece's connection is closed before the next one is opened.
                closeConnections();
                Thread.yield();
                if (cancelled) {
                    closeConnections();
                    return false;
                }
                // openHost goes through the gateway or straight to the host, depending on
                // DownloadStore.proxyMode. A null connection fails the whole post.
                connection = openHost(host, path);
                if (connection == null) {
                    return false;
                }
                connection.setRequestMethod("POST");
                // The "ext" value from an earlier response header is sent back when present.
                if (canvas.extension != null && canvas.extension.length() > 0) {
                    connection.setRequestProperty("ext", canvas.extension);
                }

                // The User-Agent comes from Notifier's table at the index set in DownloadStore,
                // and it is left out when empty.
                String ua = Notifier.userAgents[DownloadStore.userAgentIndex];
                if (ua != null && ua.length() > 0) {
                    connection.setRequestProperty("User-Agent", ua);
                }

                connection.setRequestProperty("Content-Type", "text/xml");
                connection.setRequestProperty("Accept", "application/xml;text/vnd.wap.wml;q=0.9,image/*;q=0.6,*/*;ucweb5/*");
                connection.setRequestProperty("Connection", "close");

                // The phone number found by the phone-number lookup is sent when it is known.
                if (canvas.app.phoneNumber != null && canvas.app.phoneNumber.length() > 0) {
                    connection.setRequestProperty("HTTP_PHONE_NUMBER", canvas.app.phoneNumber);
                }

                boolean last = i >= pieces.length - 1;
                if (pieces.length > 1) {
                    String seq = seqId + "," + i + "," + (last ? "-1" : "1");
                    connection.setRequestProperty("seq", seq);
                }
                Thread.yield();
                if (cancelled) {
                    closeConnections();
                    return false;
                }
                canvas.ensureMemory(8000L);
                outStream = connection.openOutputStream();
                byte[] b;
                // The text is sent as UTF-8, falling back to the platform's default encoding.
                try {
                    b = str.getBytes("UTF-8");
                } catch (Exception e) {
                    b = str.getBytes();
                }
                outStream.write(b);
                // A failed close fails the post only for the last piece; for earlier pieces it is
                // ignored and sending goes on.
                try {
                    outStream.close();
                    outStream = null;
                    // The time of the last successful send is recorded. fetchWapPage syncs the
                    // visit counts only when this time is 0 or more than 60 seconds old.
                    MainMenu.lastStartTime = System.currentTimeMillis();
                } catch (Exception e) {
                    if (last) {
                        throw new IOException();
                    }
                }
                // The connection of the last piece stays open for the response.
                if (!last) {
                    // Intermediate pieces get no response reading, so their connection is closed
                    // at once.
                    closeConnections();
                    canvas.showStatus("提交数据中");
                }
            }
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Builds the request XML that is POSTed to the proxy server: a
     * &lt;req&gt; element with device and page attributes, holding the
     * cookies, the uri, the display metrics, the form fields and the
     * menu parameters.
     */
    private String buildRequestXml() {
        // The <req> attributes are written in a fixed order as one run of name="value" pairs. Each
        // append starts with the quote that closes the previous value, and the final "> closes the
        // last one.
        StringBuffer sb = new StringBuffer();
        sb.append("<req fly=\"");
        sb.append("215");
        sb.append("\" ver=\"");
        sb.append(Notifier.getVersion());
        sb.append("\" m_bid=\"");
        sb.append("1");
        sb.append("\" m_pfid=\"");
        sb.append("1");
        if (WebClient.hasChannel) {
            sb.append("\" ").append("m_ch").append("=\"");
            sb.append(WebClient.channel);
        }
        sb.append("\" m_bseq=\"");
        sb.append("07111214");
        // The session id is sent only when it is longer than five characters.
        if (Notifier.sessionId != null && Notifier.sessionId.length() > 5) {
            sb.append("\" SN=\"").append(Notifier.sessionId);
        }

        if (canvas.encoding != null) {
            sb.append("\" ed=\"").append(canvas.encoding);
        }
        sb.append("\" fr=\"").append(Notifier.getPlatform());
        sb.append("\" e_maxmemory=\"").append(Runtime.getRuntime().totalMemory());

        if (DownloadStore.unzipEnabled) {
            sb.append("\" uz=\"true");
        }
        // When resuming is enabled, the page is not the home page and the URL is not the login
        // URL, the request asks for a split response. On a continuation round it also returns the
        // server's reqid, so the server can send the rest.
        if (DownloadStore.resumeEnabled && !canvas.pageState.isHomePage()
                && (url == null || !url.equals(Notifier.homeUrl + "_login"))) {
            sb.append("\" resptype=\"N");
            if (requestId != null) {
                sb.append("\" reqid=\"").append(requestId);
            }
        }
        String clientVersion = DownloadStore.getClientVersion();
        if (clientVersion != null) {
            sb.append("\" cver=\"").append(clientVersion);
        }
        sb.append("\" wap=\"1");

        sb.append("\" ssize=\"").append(DownloadStore.pageSplitSize);
        sb.append("\" bt=\"").append(DownloadStore.browserType);
        sb.append("\" destip=\"").append(canvas.app.serverAddress);
        sb.append("\" ss=\"").append(DownloadStore.smallScreen);
        // pageinfo is empty for the start-page login command. For form submits it is the current
        // link's page info when there is one, and otherwise the note of the current page, if any.
        if ("http://command/command=startpage_login".equals(url)) {
            sb.append("\" pageinfo=\"");
        } else if (formSubmit && canvas.currentLink.pageInfo != null) {
            sb.append("\" pageinfo=\"").append(canvas.currentLink.pageInfo);
        } else if (canvas.pageState.note != null) {
            sb.append("\" pageinfo=\"").append(canvas.pageState.note);
        }
        sb.append("\" dwmax=\"").append(DownloadStore.maxDownloadKb);
        sb.append("\" mt=\"").append(canvas.platform);
        if (canvas.userAgent != null && canvas.userAgent.length() > 0) {
            sb.append("\" u=\"")
                    .append(Notifier.escapeXml(canvas.userAgent, true));
        }
        if (canvas.acceptLanguage != null) {
            sb.append("\" l=\"")
                    .append(Notifier.escapeXml(canvas.acceptLanguage, true));
        }
        // The xc and e_rmbid attributes are added only when the canvas allows ads.
        if (canvas.canShowAd()) {
            sb.append("\" xc=\"deng\" e_rmbid=\"").append(canvas.app.rmbId);
        }
        sb.append("\">");
        if (url != null && url.length() > 0 && url.startsWith("http://")) {
            try {
                ParsedUrl tmpUrl = new ParsedUrl(url);
                String host = tmpUrl.host;
                String path = tmpUrl.path;
                String cookies = canvas.app.cookieJar.cookiesFor(host, path);
                if (cookies != null && cookies.length() > 0) {
                    sb.append("<cookie>");
                    sb.append(Notifier.escapeXml(cookies + "domain=" + host
                            + ";path=" + path + ";", true));
                    sb.append("</cookie>");
                }
            } catch (Exception ignored) {
            }
        }
        sb.append("<uri");
        if (referer != null) {
            sb.append(" ref=\"").append(Notifier.escapeXml(referer, true)).append('"');
        }
        if (autoRefresh) {
            sb.append(" var=\"true\"");
        }
        boolean customResponse = false;
        String savePath = url;
        // A form submit whose first field is not named "command" sends the current page path as
        // the uri and leaves out both <f> and <ps>. formFields must hold at least one element
        // here.
        if (formSubmit && formFields != null && url != null && url.length() > 0 && !formFields[0].name.equals("command")) {
            customResponse = true;
            savePath = canvas.pageState.path;
        }
        sb.append(">");
        sb.append(Notifier.escapeXml(savePath, false));
        sb.append("</uri>");
        // The screen size, the image, cookie and JS modes, and the widths of a wide character and
        // of "A" written as "wide:narrow" tell the server how to lay out for this device.
        sb.append("<display width=\"").append(canvas.canvasWidth).append("\" height=\"").append(canvas.canvasHeight).append("\" images=\"").append(DownloadStore.imageMode).append("\" cookies=\"").append(DownloadStore.cookieMode).append("\" js=\"").append(DownloadStore.jsMode).append("\" fontw=\"").append(canvas.font.stringWidth("繁")).append(':').append(canvas.font.stringWidth("A"));
        sb.append("\"/>");
        if (formFields != null && !customResponse) {
            sb.append("<f");
            // Without a form method, the method, enctype and charset attributes are all left out.
            if (this.formMethod != null && this.formMethod.length() > 0) {
                sb.append(" method=\"").append(this.formMethod).append('"');
            }
            if (formEnctype != null && this.formMethod != null && this.formMethod.length() > 0) {
                sb.append(" enctype=\"").append(formEnctype).append('"');
            }
            if (formCharset != null && this.formMethod != null && this.formMethod.length() > 0) {
                sb.append(" charset=\"").append(formCharset).append('"');
            }
            sb.append(">");
            appendParams(formFields, sb, "nv", "n", "v");
            sb.append("</f>");
        }
        // Menu parameters from the canvas go in a <ps> block unless the request is a custom
        // response or the loader was built with noParams. An empty list adds nothing.
        if (!customResponse && !noParams) {
            NameValue[] params = canvas.getMenuItems();
            StringBuffer pp = new StringBuffer();
            if (params != null && params.length > 0) {
                pp.append(" <ps>");
                appendParams(params, pp, "iz", "i", "z");
                pp.append("</ps>");
                sb.append(pp.toString());
            }
        }
        sb.append("</req>");
        return sb.toString();
    }

    /**
     * Moves the part of the URL after '#' into {@code fragment}.
     */
    private void splitFragment() {
        canvas.showStatus("正连接网络...");
        int pound;
        // Only a '#' after the first character splits the URL: "page#sec" becomes url "page" and
        // fragment "sec". A fragment from an earlier round stays when the new URL has none.
        if ((url != null) && (pound = url.indexOf('#')) > 0) {
            fragment = url.substring(pound + 1);
            url = url.substring(0, pound);
        }
        // Reset each round so that the first favorec command of the round clears the stored
        // favorites.
        loadedOnce = false;
    }

    /**
     * Writes each pair as
     * &lt;{parent}&gt;&lt;{key}&gt;name&lt;/{key}&gt;
     * &lt;{value}&gt;value&lt;/{value}&gt;&lt;/{parent}&gt;.
     *
     * @param params parameter array
     * @param sb output buffer
     * @param parentElement tag of each pair
     * @param keyElement   tag of the name
     * @param valueElement tag of the value
     */
    private void appendParams(NameValue[] params, StringBuffer sb,
            String parentElement, String keyElement, String valueElement) {
        if (params == null && params.length > 0) {
            return;
        }
        // Null entries are skipped, and names and values are escaped. Name "q" and value "x" with
        // tags nv, n and v give <nv><n>q</n><v>x</v></nv>.
        for (int i = 0; i < params.length; ++i) {
            if (params[i] != null) {
                sb.append("<").append(parentElement).append(">");
                sb.append("<").append(keyElement).append(">");
                sb.append(Notifier.escapeXml(params[i].name, false));
                sb.append("</").append(keyElement).append(">");
                sb.append("<").append(valueElement).append(">");
                sb.append(Notifier.escapeXml(params[i].value, false));
                sb.append("</").append(valueElement).append(">");
                sb.append("</").append(parentElement).append(">");
            }
        }
    }

    /**
     * Opens the response body as a {@link CountingInputStream} and a
     * {@link DataInputStream}.  A "reassing" header of "true" marks the
     * server address for reassignment.
     */
    private void openInput() throws IOException {
        // An open connection from connect() or postRequest() is required.
        if (connection == null) {
            throw new IOException();
        }
        canvas.showStatus("打开输入流...");

        // A "reassing" header of "true" sets the app's reassign flag, which makes the next
        // checkNetwork() ask for a new server address before posting.
        String reassign = null;
        if ((reassign = connection.getHeaderField("reassing")) != null
                && "true".equals(reassign)) {
            canvas.app.reassign = true;
        }
        // The counting wrapper supplies the byte count used for progress and for the total
        // reported to DownloadStore.
        rawInput = new CountingInputStream(connection.openInputStream());
        inData = new DataInputStream(rawInput);
    }

    /**
     * Reads the response headers of the proxy stream: a count, then
     * name and value strings.  At most 22 headers are read.
     */
    private void readHeaders() throws IOException {
        if (inData == null) {
            throw new IOException();
        }
        canvas.showStatus("分析头信息...");
        // The block starts with the number of name-value pairs.
        int count = inData.readInt();
        for (int i = 0; i < count; i++) {
            if (cancelled) {
                return;
            }
            String name = inData.readUTF();
            String value = inData.readUTF();

            // Only loads that allow it take over the "ext" value, and a null value keeps the old
            // one.
            if (name.equals("ext") && allowExt) {
                if (value != null) {
                    canvas.extension = value;
                }

            } else if (name.equals("remain")) {
                // A value of 1, together with a reqid, asks run() for a continuation round.
                remainCount = Notifier.parseInt(value);

            } else if (name.equals("reqid")) {
                requestId = value;

            } else if (name.equals("redirect")) {
                // A server redirect changes the proxy address, drops any continuation and stops
                // reading further headers. The next round posts the same request to the new
                // server.
                redirected = true;
                canvas.app.serverAddress = value;
                requestId = null;
                remainCount = 0;
                maxRounds = 1;
                return;

            } else if (name.equals("pageinfo")) {
                canvas.pageState.note = value;

            } else if (name.equals("directwap")) {
                // "directwap" makes the next round fetch the URL directly, with a single round
                // allowed. The remaining headers are still read, and the flag stops dispatchByType
                // from sending the page back through the proxy.
                redirected = true;
                requestId = null;
                remainCount = 0;
                userRequest = true;
                maxRounds = 1;
                wasDirectWap = true;

            } else if (name.equals("cookie")) {
                // The cookie is held until readPageEvents learns the page path it belongs to.
                pendingCookie = value;
            }
            // Reading stops after index 21, which is the 22nd pair.
            if (i > 20) {
                return;
            }
        }
    }

    /**
     * Reads page events until a negative event byte:
     * <ul>
     * <li><b>0</b> — page path; a pending cookie is stored for it</li>
     * <li><b>1</b> — session id, taken when none is known yet</li>
     * <li><b>2</b> — dirty flag</li>
     * </ul>
     */
    private void readPageEvents() throws IOException {
        if (inData == null) {
            throw new IOException();
        }
        // Loads that allow "ext" start from an empty path and a clean page, so a response without
        // a path event leaves the path empty.
        if (allowExt) {
            canvas.pageState.path = "";
            canvas.pageState.dirty = false;
        }
        while (true) {
            Thread.yield();
            if (cancelled) {
                return;
            }
            // Each event starts with a byte. Any negative byte ends the events, and codes other
            // than 0, 1 and 2 read nothing more.
            byte event = inData.readByte();
            if (event < 0) {
                return;
            }
            if (event == 0) {
                String newPath = inData.readUTF();
                // A pending cookie is stored once, for the new path's host and path, after the old
                // cookies there are reset. A cookie that fails to parse is dropped.
                if (pendingCookie != null && pendingCookie.length() > 0 && newPath != null && newPath.length() > 0) {
                    try {
                        CookieJar jar = canvas.app.cookieJar;
                        Cookie cookie = jar.parseSetCookie(pendingCookie);
                        Vector cookies = new Vector();
                        cookies.addElement(cookie);
                        ParsedUrl tmpUrl = new ParsedUrl(newPath);
                        String host = tmpUrl.host;
                        String path = tmpUrl.path;
                        jar.resetDomain(host, path);
                        jar.addCookies(host, path, cookies);
                    } catch (Exception ignored) {
                    }
                    pendingCookie = null;
                }
                // The fragment split off the requested URL is put back, so path "docs/page" with
                // fragment "sec" becomes "docs/page#sec".
                if (fragment != null) {
                    newPath += '#' + fragment;
                }
                if (allowExt) {
                    canvas.pageState.path = newPath;
                }

            } else if (event == 1) {
                String newSn = inData.readUTF();
                // A session id from the server is taken only when no id of five or more characters
                // is known and the new one is longer than five characters. It is also stored
                // through DownloadStore.
                if (Notifier.sessionId == null
                        || Notifier.sessionId.length() < 5) {
                    if (newSn != null && newSn.length() > 5) {
                        DownloadStore.setInitialUrl(newSn);
                        Notifier.sessionId = newSn;
                    }
                }

            } else if (event == 2) {
                String dirty = inData.readUTF();
                // "true" in any letter case marks the page dirty.
                canvas.pageState.dirty = dirty.toLowerCase().equals("true");
            }
        }
    }

    /**
     * Reads a page text block: type, name, length and image count, then
     * parses the block via {@link #parseWmlStream}.
     */
    private void readPageBody(boolean chunked) throws IOException {
        // The block header's leading int and name are read and dropped; the length and the image
        // count are kept for progress.
        inData.readInt();
        inData.readUTF();
        contentLength = inData.readInt();
        imageCount = inData.readInt();
        // The size is shown rounded up to whole kilobytes, so 1500 bytes shows as 2K. A length of
        // 0 keeps the previous text.
        if (contentLength > 0L) {
            progressText = "装载文字-" + (contentLength / 1024L + 1L) + 'K';
        }
        try {
            parseWmlStream(rawInput, contentLength, chunked);
        } finally {
            // History is recorded even when parsing failed.
            if (fromCache) {
                canvas.recordHistory(showProgress);
            }
        }
        // readCommands reads the next block through a new wrapper over the same counting stream.
        inData = new DataInputStream(rawInput);
    }

    /**
     * Parses a binary page block and builds the page with the
     * {@link #pageBuilder} element by element, until the element 26 end
     * tag.  Tag 0 carries text, 32 a space; a negative tag closes an
     * element, odd tags are block elements.
     *
     * @param stream raw byte stream
     * @param length byte length of the block
     * @param chunked if true, the block is read through a
     *                {@link SizedStream} and a {@link ChunkStream}
     */
    private void parseWmlStream(InputStream stream, long length, boolean chunked)
            throws IOException, OutOfMemoryError {
        // These locals carry state from tag to tag: the open select, form, link, text input and
        // action, the list nesting and the last progress shown.
        SelectItem currentList = null;
        String tempText = null;
        BaseItem currentInput = null;
        boolean linkReset = false;
        String currentOptionName = null;
        boolean currentOptionSelected = false;
        boolean showList = false;
        ImageHolder currentImageHolder = null;
        String pendingKey = null;
        Stack wrapperStack = null;
        FormRequest currentForm = null;
        int listType = -1;
        String[] action = null;
        // Ids for tag 51 texts count up from 52 within one block.
        int linkId = 52;
        int lastProgress = 0;
        // Tag 34 compares anchors with this value and scrolls to the first one that matches.
        pageBuilder.anchor = fragment;

        InputStream in;
        DataInputStream data;
        // A chunked block is limited to its length by SizedStream and decoded by ChunkStream. A
        // plain block is only counted, for progress.
        if (chunked) {
            in = new SizedStream(stream, length);
            ChunkStream chunks = new ChunkStream(in);
            data = new DataInputStream(chunks);
        } else {
            in = new CountingInputStream(stream);
            data = new DataInputStream(in);
        }

        // readTag fills these arrays for each tag and they are reused; their sizes match the index
        // limits readTag accepts.
        TagValue[] values = {new TagValue(null), new TagValue(null), new TagValue(null),
                new TagValue(null), new TagValue(null)};
        int[] intValues = new int[4];
        byte[] byteValues = new byte[2];
        boolean[] boolValues = new boolean[4];
        while (true) {
            Thread.yield();
            if (cancelled) {
                return;
            }
            // Progress is a percentage of the block length. For 10000 bytes with 4200 read it is
            // 42, and it is shown only when it is at least 8 points above the last value shown, or
            // at 100.
            int progress;
            if (length <= 0) {
                progress = 0;
            } else if (chunked) {
                progress = (int) (((SizedStream) in).position * 100L / length);
            } else {
                progress = (int) (((CountingInputStream) in).bytesRead * 100 / length);
            }
            if (lastProgress + 8 <= progress || progress >= 100) {
                if (!skipProgress) {
                    canvas.setStatusText(progress, progressText);
                    canvas.requestRepaint();
                }
                lastProgress = progress;
            }
            // When free memory comes within 2000 bytes of DownloadStore.memoryReserve, 3000 bytes
            // are made available before the next tag.
            long freeMemory = Runtime.getRuntime().freeMemory();
            if (freeMemory <= DownloadStore.memoryReserve + 2000L) {
                canvas.ensureMemory(3000L);
            }

            byte result = readTag(data, values, intValues, byteValues,
                    boolValues, null);
            // Text goes to the first open target in this order: title, select option, text input,
            // action link. Only when none is open is it laid out.
            if (result == 0) {
                byte[] textBytes = Notifier.readByteArray(data);
                String text = Notifier.readUtf8(textBytes);
                if (inlineMode) {
                    pageBuilder.setTitle(text);
                    continue;
                }
                if (currentList != null) {
                    tempText = text;
                    continue;
                }
                // Text that arrives in pieces is joined, so "ab" and then "cd" give the value
                // "abcd".
                if (currentInput != null) {
                    String previous = currentInput.getValue();
                    if (previous != null) {
                        currentInput.setValue(previous + text);
                        continue;
                    }
                    currentInput.setValue(text);
                    continue;
                }
                if (action != null && action.length == 5) {
                    action[4] = text;
                    continue;
                }
                pageBuilder.layoutText(text, textBytes, currentImageHolder);
                updateProgress();
                continue;
            }
            if (result == 32) {
                pageBuilder.addSpace();
                continue;
            }
            // A negative tag marks an end tag, so tag -8 closes what tag 8 opened.
            boolean isStartTag = result >= 0;
            if (!isStartTag) {
                result *= -1;
            }
            // Tags 50 and 51 carry a string on both start and end, and it is read in both cases to
            // keep the stream in step. Tag 50 holds a key, and tag 51 adds the key plus its text
            // with the next id.
            if (result >= 50 && result < 52) {
                String tempKey = data.readUTF();
                if (result == 50 && isStartTag) {
                    pendingKey = tempKey;
                } else if (result == 51 && isStartTag) {
                    pageBuilder.addTextWithId(pendingKey + tempKey, linkId++);
                }
            }
            // Odd tags are blocks. The builder may break the line before and after each one, with
            // the tag-specific work in between.
            if ((result & 1) != 0) {
                pageBuilder.breakIfNeeded(isStartTag, linkReset, currentPage, result);
                switch (result) {
                    case 3:
                        if (isStartTag) {
                            // The form takes its three strings and a flag byte from the tag's
                            // attributes, and fields and links parsed until its end refer to it.
                            currentForm = new FormRequest(values[0].asString(),
                                    byteValues[0] != 0, values[1].asString(),
                                    values[2].asString(), userRequest);
                            break;
                        }
                        // Inside a tag 41 block the form stays open after its end tag.
                        if (currentPage == null) {
                            currentForm = null;
                        }
                        break;
                    case 5:
                        if (isStartTag) {
                            // Two non-breaking spaces are added per saved outer list, for at most
                            // four levels, so an item in a list nested in one other list gets two.
                            StringBuffer sb = new StringBuffer(2);
                            if (wrapperStack != null) {
                                for (int j = 0; j < wrapperStack.size() && j < 4; j++) {
                                    sb.append('\u00a0').append('\u00a0');
                                }
                            }
                            pageBuilder.layoutText(sb.toString(), null, null);
                            pageBuilder.addSpace();
                        }
                        break;
                    case 7:
                    case 9:
                        // Entering a list inside another saves the outer type on the stack; tag 9
                        // then sets type 1 and tag 7 type 0.
                        if (isStartTag) {
                            if (listType >= 0) {
                                if (wrapperStack == null) {
                                    wrapperStack = new Stack();
                                }
                                wrapperStack.push(new Integer(listType));
                            }
                            if (result == 9) {
                                listType = 1;
                                break;
                            }
                            listType = 0;
                            break;
                        }
                        // Leaving a list restores the outer type and drops the stack once it is
                        // empty. At the top level the type returns to -1.
                        if (wrapperStack != null) {
                            try {
                                listType = ((Integer) wrapperStack.pop()).intValue();
                            } catch (Exception ignored) {
                            }
                            if (wrapperStack.empty()) {
                                wrapperStack = null;
                            }
                            break;
                        }
                        listType = -1;
                        break;
                    case 11:
                    case 13:
                        if (isStartTag) {
                            // On start tags 11 and 13 hand their number to advance; the end tag
                            // restores the font.
                            pageBuilder.advance(result);
                            break;
                        }
                        pageBuilder.restoreFont();
                        break;
                    case 15:
                        // linkReset goes to breakIfNeeded for the tags that follow, until tag 15
                        // ends.
                        linkReset = isStartTag;
                        break;
                    case 19:
                        if (isStartTag) {
                            // Commands are handled on start tags only, with attribute 0 as the
                            // keyword and attribute 1 as the value.
                            handleCommand(values[0].asString(), values[1].asString());
                        }
                        break;
                    case 27:
                        if (isStartTag) {
                            pageBuilder.addSeparator(0x666666);
                        }
                        break;
                    case 41:
                        if (isStartTag) {
                            currentPage = new PropertyList();
                            break;
                        }
                        currentPage = null;
                        break;
                    default:
                        break;
                }
                pageBuilder.breakAfterBlock(isStartTag, currentPage, result);
                continue;
            }
            switch (result) {
                case 2:
                    // While tag 2 is open, text becomes the title.
                    inlineMode = isStartTag;
                    continue;
                case 4:
                    // A new link first closes one still open, adding it unless the page already
                    // holds it. Then a fixed link, or a link with an href attribute, is opened and
                    // underlined; with neither, no link is open.
                    if (isStartTag) {
                        boolean clickable = boolValues[0];
                        boolean isFixed = boolValues[1];
                        if (currentImageHolder != null) {
                            if (canvas.pageState.links.indexOf(currentImageHolder) < 0) {
                                currentImageHolder.request = currentForm;
                                pageBuilder.addBlock(currentImageHolder);
                                pageBuilder.disableBreak();
                            }
                            pageBuilder.popFont();
                            currentImageHolder = null;
                        }
                        if (isFixed) {
                            currentImageHolder = new ImageHolder(currentPage,
                                    true, clickable, userRequest);
                        } else if (values[0].data != null) {
                            currentImageHolder = new ImageHolder(currentPage,
                                    values[0].data, clickable, userRequest);
                        }
                        if (currentImageHolder != null) {
                            pageBuilder.pushFont(Font.STYLE_UNDERLINED);
                            pageBuilder.enableBreak();
                        }
                        continue;
                    }
                    // The end tag adds the link with the current form and undoes its underline and
                    // break setting.
                    if (currentImageHolder != null) {
                        currentImageHolder.request = currentForm;
                        pageBuilder.addBlock(currentImageHolder);
                        pageBuilder.disableBreak();
                        pageBuilder.popFont();
                        currentImageHolder = null;
                    }
                    continue;
                case 6:
                    if (isStartTag) {
                        // Images inside an open link are attached to it; width and height come
                        // from int attributes 0 and 1.
                        String src = values[0].asString();
                        String alt = "";
                        if (values[1] != null) {
                            alt = values[1].asString();
                        }
                        if (currentImageHolder != null) {
                            pageBuilder.addImageSized(src, intValues[0],
                                    intValues[1], boolValues[0], currentImageHolder,
                                    alt);
                        } else {
                            pageBuilder.addImageSized(src, intValues[0],
                                    intValues[1], boolValues[0], null,
                                    alt);
                        }
                    }
                    updateProgress();
                    continue;
                case 8:
                    if (isStartTag) {
                        pageBuilder.pushFont(Font.STYLE_BOLD);
                        continue;
                    }
                    pageBuilder.popFont();
                    continue;
                case 10:
                    if (isStartTag) {
                        pageBuilder.pushFont(Font.STYLE_ITALIC);
                        continue;
                    }
                    pageBuilder.popFont();
                    continue;
                case 12: {
                    if (!isStartTag) {
                        continue;
                    }
                    // byteValues[1] selects the control: 0 text, 1 password, 2 and 3 choices, 4
                    // and 5 buttons, 6 section, 7 label and 8 link pair. Any other value is made
                    // into buttons too.
                    byte linkType = byteValues[1];
                    String linkText = values[2].asString();
                    String value = values[3].asString();
                    String idStr = values[4].asString();
                    // The label falls back to the id, and then to "".
                    if (linkText == null) {
                        linkText = idStr;
                    }
                    if (linkText == null) {
                        linkText = "";
                    }
                    // The canvas is asked, with the current y position, whether this control is
                    // the one to return to. Only text inputs use the answer here.
                    boolean needUpdate = canvas.scrollToLink(idStr, pageBuilder.cursorY);
                    if (linkType == 0 || linkType == 1) {
                        if (value == null) {
                            value = "";
                        }
                        pageBuilder.addInput(linkText, value, 1, intValues[2],
                                intValues[3], linkType == 1 ? TextField.PASSWORD : TextField.ANY,
                                currentForm, currentPage, boolValues[1],
                                boolValues[0], idStr, boolValues[2]);
                        if (needUpdate) {
                            canvas.toggleOption(needUpdate);
                        }
                    } else if (linkType == 2 || linkType == 3) {
                        pageBuilder.addChoiceItem(linkText, value,
                                currentForm, boolValues[0], linkType,
                                idStr, boolValues[1], boolValues[3]);
                    } else if (linkType == 4 || linkType == 5) {
                        pageBuilder.addButtons(linkText, value,
                                currentForm, linkType, values[3].data, idStr);
                    } else if (linkType == 6) {
                        pageBuilder.addSectionBlock(linkText, currentForm, idStr);
                    } else if (linkType == 7) {
                        pageBuilder.addLabel(linkText, value, currentForm, idStr);
                    } else if (linkType == 8) {
                        String defaultCmd = "";
                        if (values[0] != null) {
                            defaultCmd = values[0].asString();
                        }
                        String cmdType = "";
                        if (values[1] != null) {
                            cmdType = values[1].asString();
                        }
                        pageBuilder.addLinkPair(currentForm, linkText, idStr, defaultCmd, cmdType,
                                intValues[0], intValues[1], boolValues[0]);
                    } else {
                        pageBuilder.addButtons(linkText, value, currentForm,
                                linkType, values[3].data, idStr);
                    }
                    continue;
                }
                case 14: {
                    if (isStartTag) {
                        String downloadTitle = values[0].asString();
                        String idStr = values[4].asString();
                        if (downloadTitle == null) {
                            downloadTitle = idStr;
                        }
                        if (downloadTitle == null) {
                            downloadTitle = "";
                        }
                        // A select is opened with its title, falling back to the id, and with the
                        // multiple flag; flag 1 asks for the list to be shown.
                        currentList = new SelectItem(downloadTitle, boolValues[0], idStr);
                        if (boolValues[1]) {
                            showList = true;
                        }
                        continue;
                    }
                    // At the end tag the list is added. When it is the control to return to and
                    // its option count differs from canvas.loadStep, loadStep is reset and the
                    // menu is closed.
                    boolean needUpdate = canvas.scrollToLink(currentList.id, pageBuilder.cursorY);
                    pageBuilder.addOptionList(currentList, currentPage, currentForm, showList,
                            currentPage);
                    if (needUpdate && currentList != null && currentList.options != null
                            && currentList.options.size() != canvas.loadStep) {
                        canvas.loadStep = 0;
                    } else {
                        needUpdate = false;
                    }
                    showList = false;
                    currentList = null;
                    if (needUpdate) {
                        canvas.closeMenu();
                    }
                    continue;
                }
                case 16:
                    if (isStartTag) {
                        // The option's name and selection are kept until its end tag, and the text
                        // in between comes through tempText.
                        currentOptionName = values[0].asString();
                        currentOptionSelected = boolValues[0];
                        continue;
                    }
                    // Each option is added with its text, or with "" when no text came.
                    if (currentList != null) {
                        if (tempText == null) {
                            tempText = "";
                        }
                        currentList.options.addElement(new SelectOption(currentList, tempText,
                                currentOptionName, currentOptionSelected));
                    }
                    currentOptionName = null;
                    tempText = null;
                    continue;
                case 18:
                    if (isStartTag) {
                        // The input returned by the builder stays open, so text up to its end tag
                        // becomes its value. The name falls back to the id.
                        String idStr = values[4].asString();
                        String name;
                        if ((name = values[0].asString()) == null) {
                            name = idStr;
                        }
                        boolean needUpdate = canvas.scrollToLink(idStr, pageBuilder.cursorY);
                        currentInput = pageBuilder.addInput(name, null, intValues[0],
                                intValues[1], -1, TextField.ANY, currentForm,
                                currentPage, boolValues[1], boolValues[0],
                                idStr, boolValues[2]);
                        if (needUpdate) {
                            canvas.toggleOption(needUpdate);
                        }
                        continue;
                    }
                    // An input that received no text gets "" instead of null.
                    if (currentInput != null) {
                        if (currentInput.getValue() == null) {
                            currentInput.setValue("");
                        }
                        currentInput = null;
                    }
                    continue;
                case 26: {
                    if (isStartTag) {
                        continue;
                    }
                    int skipped;
                    // At the block's end tag, unread bytes of the sized block are skipped on the
                    // outer stream so the next block starts in step. A limit of 5000 with position
                    // 4980 skips 20.
                    if (chunked && (skipped = (int) (((SizedStream) in).limit - ((SizedStream) in).position)) > 0) {
                        stream.skip(skipped);
                    }
                    if (!skipProgress) {
                        canvas.setStatusText(100, progressText);
                    }
                    // This end tag is the normal way out, and the navigation is reset for the new
                    // page.
                    canvas.resetNavigation();
                    System.gc();
                    return;
                }
                case 28:
                    if (isStartTag) {
                        // The action keeps text attributes 0, 1 and 4 and byte 0; text inside it
                        // goes to action[4].
                        if (action == null) {
                            action = new String[5];
                        }
                        action[0] = values[0].asString();
                        action[1] = values[1].asString();
                        action[2] = String.valueOf(byteValues[0]);
                        action[3] = values[4].asString();
                        continue;
                    }
                    // The byte is handed over as a string and parsed back to an int.
                    if (action != null) {
                        pageBuilder.addActionLink(action[0], action[1], currentForm,
                                Integer.parseInt(action[2]), null, action[3], action[4]);
                        action = null;
                    }
                    continue;
                case 30:
                    if (isStartTag) {
                        // A rule with value 0 is added on start; the end tag realigns the current
                        // line.
                        pageBuilder.addRule(0);
                        continue;
                    }
                    pageBuilder.realignLine();
                    continue;
                case 34:
                    // A named anchor is registered. If it matches the fragment, the canvas scrolls
                    // there and later matches are ignored.
                    if (isStartTag && values[0] != null) {
                        String name = values[0].asString();
                        pageBuilder.registerAnchor(name);
                        String anchor;
                        if ((anchor = pageBuilder.anchor) != null && anchor.equals(name)) {
                            canvas.scrollToAnchor(name);
                            pageBuilder.anchor = null;
                        }
                    }
                    continue;
                case 36:
                    // The font size comes from int attribute 0, on start and end tags alike.
                    pageBuilder.setFontSize((byte) intValues[0]);
                    continue;
                case 38:
                    if (isStartTag) {
                        pageBuilder.setAnchorIndex(intValues[0]);
                        continue;
                    }
                    pageBuilder.clearLinkId();
                    continue;
                case 40:
                    if (isStartTag) {
                        pageBuilder.enableStyleFlags();
                        // The Style from addRule is held in pending until the end tag places it.
                        pending = pageBuilder.addRule(intValues[0]);
                        continue;
                    }
                    pageBuilder.disableStyleFlags();
                    pageBuilder.placeRule(pending);
                    pending = null;
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Repaints once, as soon as the content has grown past the screen
     * height.
     */
    private void updateProgress() {
        // Repaints once, when the layout first grows past the screen height. loadingStage is never
        // reset in this class, so later growth triggers no repaint here.
        if (loadingStage == 0 && pageBuilder.cursorY > canvas.canvasHeight
                && loadingStage == 0) {
            loadingStage = 1;
            canvas.requestRepaint();
        }
    }

    /**
     * Reads a tag byte.  A value of 60 or more is followed by attributes
     * (60 is subtracted from the tag) up to a -1 byte:
     * <ul>
     * <li><b>80+</b> — byte array into {@code values}</li>
     * <li><b>60+</b> — int into {@code intValues}</li>
     * <li><b>40+</b> — flag set in {@code boolValues}</li>
     * <li><b>20+</b> — byte into {@code byteValues}</li>
     * <li>below 20 — int array that is read and dropped</li>
     * </ul>
     *
     * @return the tag
     */
    private byte readTag(DataInputStream stream, TagValue[] values,
            int[] intValues, byte[] byteValues, boolean[] boolValues, int[] intArrayData) throws IOException {
        // All attribute slots are cleared first, so an attribute the tag lacks reads as null, 0 or
        // false.
        for (int i = 0; i < values.length; i++) {
            values[i].data = null;
        }
        for (int i = 0; i < intValues.length; i++) {
            intValues[i] = 0;
        }
        for (int i = 0; i < byteValues.length; i++) {
            byteValues[i] = 0;
        }
        for (int i = 0; i < boolValues.length; i++) {
            boolValues[i] = false;
        }
        byte type = stream.readByte();
        // Only tags of 60 or more carry attributes, so end tags, text (0) and space (32) never do.
        // A tag byte of 72 is tag 12 with attributes.
        if (type >= 60) {
            type -= 60;
            byte attribute;
            while ((attribute = stream.readByte()) != -1) {
                // Ranges are tested from the top. Attribute 81 fills values[1] with a byte array,
                // 62 reads an int into intValues[2], 43 sets boolValues[3] with no payload, and 21
                // reads a byte into byteValues[1].
                if (attribute >= 80) {
                    byte index = (byte) (attribute - 80);
                    byte[] data = Notifier.readByteArray(stream);
                    // Payloads for indexes out of range are still read, which keeps the stream
                    // aligned.
                    if (index >= 0 && index < 5) {
                        values[index].data = data;
                    }

                } else if (attribute >= 60) {
                    byte index = (byte) (attribute - 60);
                    int value = stream.readInt();
                    if (index >= 0 && index < 4) {
                        intValues[index] = value;
                    }

                } else if (attribute >= 40) {
                    byte index = (byte) (attribute - 40);
                    if (index >= 0 && index < 4) {
                        boolValues[index] = true;
                    }

                } else if (attribute >= 20) {
                    byte index = (byte) (attribute - 20);
                    byte value = stream.readByte();
                    if (index >= 0 && index < 2) {
                        byteValues[index] = value;
                    }

                } else {
                    // Attributes below 20 carry an int count and then that many ints, all read and
                    // dropped. A negative count fails the read.
                    int length = stream.readInt();
                    if (length < 0) {
                        throw new IOException();
                    }
                    for (int i = 0; i < length; i++) {
                        stream.readInt();
                    }
                }
            }
        }
        return type;
    }

    /**
     * Reads up to {@code length} bytes in chunks of 2048.
     */
    private byte[] readBytes(InputStream in, int length, int hint)
            throws IOException, OutOfMemoryError {
        // The array has the full length. Reads of at most 2048 bytes fill it until it is full, the
        // load is cancelled or the stream ends, and any unread tail stays zero.
        byte[] data = new byte[length];
        int count;
        for (int i = 0; i < length; i += count) {
            if (length - i < 2048) {
                count = in.read(data, i, length - i);
            } else {
                count = in.read(data, i, 2048);
            }
            if (cancelled || count == -1) {
                break;
            }
        }
        return data;
    }

    /**
     * Reads one image block (length, key, data) and shows the image
     * progress.
     */
    private void readImageData() throws IOException {
        // Nothing is read when images are turned off or the page announced none.
        if (DownloadStore.imageMode <= 0) {
            return;
        }
        if (imageCount <= 0) {
            return;
        }
        Thread.yield();
        if (cancelled) {
            return;
        }
        int imgLen = inData.readInt();
        // A length of -1 means no image data follows.
        if (imgLen == -1) {
            return;
        }
        if (imgLen < 0) {
            throw new IOException();
        }
        bytesLoaded += imgLen;
        loadStream(inData, inData.readUTF(), imgLen, true);
        if (!skipProgress) {
            // Progress counts images against the page's announced total, so the 3rd of 4 shows 75;
            // the total bytes are rounded up to kilobytes.
            canvas.setStatusText(++imagesLoaded * 100 / imageCount,
                    "装载图片-" + (bytesLoaded / 1024 + 1) + "K");
        }
    }

    /** Reads {@code length} image bytes from the stream and decodes them. */
    public final void loadStream(InputStream in, String url, int length,
            boolean streamed) throws IOException, OutOfMemoryError {
        // Memory for the image is made available before its bytes are read.
        canvas.ensureMemory(length);
        decodeImage(readBytes(in, length, streamed ? 64 : -1), url, length, streamed);
        System.gc();
    }

    /**
     * Decodes an image and stores it in the page state under
     * {@code url}.  A decoding failure is ignored, except an
     * {@link IllegalArgumentException} when the page has no image buffer.
     */
    public final void decodeImage(byte[] imageBytes,
            String url, int length, boolean streamed) throws IOException,
            OutOfMemoryError {
        // A length that is not positive, or empty data, stores nothing.
        if (length <= 0) {
            return;
        }
        if (imageBytes != null && imageBytes.length != 0) {
            if (cancelled) {
                return;
            }
            try {
                canvas.ensureMemory(length);
                Image img = Image.createImage(imageBytes, 0, imageBytes.length);
                // The image is dropped if the load was cancelled during decoding.
                if (cancelled) {
                    System.gc();
                    return;
                }
                if (img != null) {
                    canvas.pageState.putImage(url, img);
                    onImageLoaded(url, img);
                }
            } catch (IllegalArgumentException e) {
                // A decoding IllegalArgumentException is passed on only when the page has no image
                // cache; other exceptions are ignored.
                if (canvas.pageState.imageCache == null) {
                    throw e;
                }
            } catch (Exception ignored) {
            }
            System.gc();
        }
    }

    /**
     * Called when an image has been loaded.  A "fullimg" image sets the
     * horizontal extent of the canvas.
     */
    private void onImageLoaded(String url, Image img) {
        // An image whose key starts with "fullimg" sets the canvas's horizontal extent to its
        // size.
        if (url.startsWith("fullimg")) {
            canvas.setHorizontalExtent(img.getWidth(), img.getHeight());
        }
        // imageIndex goes from 0 to 1 at the first image and nothing in this class moves it
        // further, so this repaint happens for the first image only.
        if (imageIndex > 5) {
            imageIndex = 0;
        }
        if (imageIndex == 0) {
            canvas.requestRepaint();
            imageIndex++;
        }
        updateProgress();
    }

    /**
     * Closes the output stream, input streams and connection, ignoring
     * errors.
     */
    private void closeConnections() {
        // The resources are closed in order. If one throws, the finally block closes each one
        // still set, one at a time, and clears all four fields, so a second call finds nothing to
        // close.
        try {
            if (outStream != null) {
                outStream.close();
            }
            if (rawInput != null) {
                rawInput.close();
            }
            if (inData != null) {
                inData.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ignored) {
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ignored) {
                }
            }
            if (rawInput != null) {
                try {
                    rawInput.close();
                } catch (Exception ignored) {
                }
            }
            if (inData != null) {
                try {
                    inData.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ignored) {
                }
            }
            connection = null;
            inData = null;
            rawInput = null;
            outStream = null;
        }
        System.gc();
    }

    /**
     * Handles a command of the page.
     *
     * <ul>
     * <li><b>citem / eitem</b> — remove a favorite</li>
     * <li><b>pragma</b> — mark the page dirty</li>
     * <li><b>cver</b> — set the client version</li>
     * <li><b>favorec</b> — add a favorite</li>
     * <li><b>pt</b> — "favoinfo" sets display mode 1</li>
     * <li><b>dwurl / dwreferer / dwfilename / dwcookie</b>
     * — download data; the download starts on "dwurl" or "dwcookie"
     * depending on the download mode</li>
     * <li><b>set_para</b> — "upload_href" values</li>
     * <li><b>logined</b> — login state</li>
     * <li><b>mdiskrec</b>, <b>info</b></li>
     * <li><b>MinInterval / RMBID / LoopCount / RMContent</b></li>
     * </ul>
     *
     * @param command the command keyword
     * @param value   the command value
     */
    public final void handleCommand(String command, String value) {
        // citem and eitem both remove the named favorite.
        if (command.equals("citem")) {
            DownloadStore.removeFavorite(value);
        } else if (command.equals("eitem")) {
            DownloadStore.removeFavorite(value);
        } else if (command.equals("pragma")) {
            canvas.pageState.dirty = true;
        } else if (command.equals("cver")) {
            DownloadStore.setClientVersion(value);
        } else if (command.toLowerCase().equals("favorec")) {
            // The first favorec of a round clears all stored favorites, so the page's list
            // replaces them. The shared list is refilled after each addition.
            if (!loadedOnce) {
                DownloadStore.clearFavorites();
                loadedOnce = true;
            }
            DownloadStore.addFavorite(value);
            Notifier.favoritesList.removeAllElements();
            DownloadStore.fillFavorites(Notifier.favoritesList);
        } else if (command.equals("pt")) {
            // Only the value "favoinfo", in any letter case, switches the display mode.
            if (value.toLowerCase().equals("favoinfo")) {
                canvas.setDisplayMode(1);
                return;
            }
        } else if (command.equals("dwurl")) {
            downloadUrl = value;
            // In download mode 1 the URL is opened with the platform browser at once. In mode 0 it
            // is kept until dwcookie arrives, so dwurl, dwreferer and dwfilename must come before
            // dwcookie.
            if (DownloadStore.downloadMode == 1) {
                openPlatformUrl(value);
                return;
            }
        } else if (command.equals("dwreferer")) {
            downloadReferer = value;
        } else if (command.equals("dwfilename")) {
            downloadFileName = value;
        } else if (command.equals("dwcookie")) {
            // In mode 0, dwcookie starts the download with the values gathered so far; in other
            // modes it is ignored.
            if (DownloadStore.downloadMode == 0) {
                downloadCookie = value;
                saveDownload(downloadUrl, downloadReferer, downloadCookie,
                        downloadFileName, 0L);
            }
        } else if (command.equals("set_para")) {
            // Only values starting with "upload_href" are kept.
            if (value.startsWith("upload_href")) {
                canvas.pendingLabel = value;
            }
        } else if (command.toLowerCase().equals("logined")) {
            // Logging out also drops the held home-site content.
            BookDocument.loggedIn = (value.toLowerCase().equals("true"));
            if (!BookDocument.loggedIn) {
                BookDocument.resourceStream = null;
            }
        } else if (command.toLowerCase().equals("mdiskrec")) {
            canvas.app.copyText(value, canvas);
        } else if (command.toLowerCase().equals("info")) {
            canvas.notifyUrl(value);
        } else {
            // These values are taken for pages off the home site. They are also taken when
            // skipDecode is clear and the path is unset or on the home site. On home-site pages
            // with skipDecode set they are ignored.
            if ((!Notifier.skipDecode && (canvas.pageState.path == null || canvas.pageState.path
                    .startsWith(Notifier.homeUrl)))
                    || (canvas.pageState.path != null && !canvas.pageState.path
                    .startsWith(Notifier.homeUrl))) {
                if (command.equals("MinInterval")) {
                    // The interval is given in seconds, so "5" becomes 5000 ms.
                    canvas.app.minInterval = 1000 * Notifier.parseInt(value);
                } else if (command.equals("RMBID")) {
                    canvas.app.rmbId = value;
                } else if (command.equals("LoopCount")) {
                    canvas.app.retryCount = Notifier.parseInt(value);
                } else if (command.equals("RMContent")) {
                    canvas.app.recentInputs.removeAllElements();
                    // Records are split at '`' and fields at '|', so "a|b`c|d" yields the arrays
                    // [a, b] and [c, d]. Empty records are skipped.
                    String[] records = Notifier.split(value, "`");
                    for (int i = 0; i < records.length; i++) {
                        String record = records[i];
                        if (record != null && record.length() != 0) {
                            String[] fields = Notifier.split(record, "|");
                            canvas.app.recentInputs.addElement(fields);
                        }
                    }
                }
            }
        }
    }

    /** Hands a download to a {@link FileView}. */
    private void saveDownload(String url, String referer, String cookies,
            String fileName, long length) {
        // The file view receives the URL, referer, cookies and file name.
        FileView view = new FileView(MainMenu.display, canvas, canvas, true);
        view.setDownloadInfo(url, referer, cookies, fileName);
    }

    /**
     * Opens a URL with the platform's own browser; when that fails, a
     * message is added to the page.
     */
    private void openPlatformUrl(String url) {
        try {
            // The loader's own connection is closed first.
            closeConnections();
        } catch (Exception ignored) {
        }
        try {
            canvas.ensureMemory(10000L);
            // If the platform cannot open the URL, a message is laid out on the page instead.
            WebClient.instance.platformRequest(url);
        } catch (Exception e) {
            pageBuilder.layoutText("该手机不支持调用手机自带浏览器", null, null);
        }
    }

    /** Sets the stream to be read and its content type. */
    public final void setInput(InputStream in, String contentType) {
        // Replaces the stream that the next steps read, together with the content type that
        // dispatchByType goes by.
        rawInput = new CountingInputStream(in);
        this.contentType = contentType;
        this.inData = new DataInputStream(rawInput);
    }

    /**
     * Direct fetch: builds the final URL from the form fields, sends the request and follows HTTP
     * redirects. True means a response is ready on connection. False means none should be read,
     * including for the start page and for cache hits.
     */
    private boolean fetchWapPage() throws IOException {
        if (url == null || url.length() == 0) {
            return false;
        }
        // "home" builds the start page instead of fetching anything.
        if ("home".equals(url)) {
            canvas.buildStartPage(false);
            return false;
        }
        if (loadFromCache()) {
            return false;
        }

        String formArgs = "";
        // A URL containing '$' gets the form values put into it by name and no query is added.
        // Otherwise the fields become a query string.
        int dollar = url.indexOf('$');
        if (dollar != -1) {
            Hashtable vars = null;
            if (formFields != null) {
                vars = new Hashtable();
                for (int i = 0; i < formFields.length; i++) {
                    NameValue param = formFields[i];
                    vars.put(param.name, param.value);
                }
            }
            url = Notifier.expandParams(url, vars);
        } else {
            formArgs = Notifier.buildQuery(formFields);
        }
        canvas.showStatus("获取WAP页面...");
        Thread.yield();
        if (cancelled) {
            closeConnections();
            return false;
        }

        // The method is compared in lower case, and a null method counts as GET.
        formMethod = formMethod == null ? "" : formMethod.toLowerCase();

        boolean post = "post".equals(formMethod);
        // GET appends the query with '&' or '?', so "a?x=1" with "y=2" becomes "a?x=1&y=2".
        if (!post && formArgs != null && formArgs.length() > 0) {
            boolean hasQuery = url.indexOf("?") != -1;
            if (hasQuery) {
                url += "&" + formArgs;
            } else {
                url += "?" + formArgs;
            }
        }

        int redirectCount = 0;
        while (true) {
            ParsedUrl tmpUrl = new ParsedUrl(url);
            String host = tmpUrl.host;
            String path = tmpUrl.path;
            // Each attempt, redirects included, counts as a visit to its host.
            countVisit(host);
            Thread.yield();
            if (cancelled) {
                closeConnections();
                return false;
            }

            long now = System.currentTimeMillis();
            // The visit counts are posted, and cleared on success, when nothing has been sent yet
            // or nothing for more than 60 seconds.
            if ((MainMenu.lastStartTime == 0L || now - MainMenu.lastStartTime > 60000L) && postSync()) {
                canvas.app.visitCounts.clear();
            }

            if (!openRequest(post, formArgs, host, path)) {
                return false;
            }
            Thread.yield();
            if (cancelled) {
                closeConnections();
                return false;
            }

            int status = connection.getResponseCode();
            canvas.showStatus("等待返回...");
            // Cookies are stored from every response, redirects included.
            canvas.app.cookieJar.storeCookies(host, path, connection);

            String location;
            // Only statuses 300 to 307 with a new, non-empty Location are followed, at most six
            // times. redirectCount is checked before it grows, so a seventh redirect response is
            // returned as it is.
            if (status < HttpConnection.HTTP_MULT_CHOICE || status > HttpConnection.HTTP_TEMP_REDIRECT
                    || (location = connection.getHeaderField("Location")) == null
                    || location.length() == 0 || location.equals(url)
                    || redirectCount > 5) {
                return true;
            }
            canvas.showStatus("重定向...");
            // The redirecting URL becomes the referer.
            referer = url;
            // A redirect is fetched with GET and without form data.
            url = Notifier.resolveUrl(url, location);
            post = false;
            formArgs = "";
            redirectCount++;
            connection.close();
        }
    }

    private boolean openRequest(boolean post, String formArgs, String host,
            String path) throws IOException {
        closeConnections();

        // The previous connection has just been closed; the URL gets two tries, 30 ms apart.
        connection = openWithRetry(url);
        if (connection == null) {
            return false;
        }
        Thread.yield();
        if (cancelled) {
            closeConnections();
            return false;
        }

        if (post) {
            connection.setRequestMethod("POST");
        } else {
            connection.setRequestMethod("GET");
        }

        connection.setRequestProperty("Accept",
                "application/xml;text/vnd.wap.wml;text/*,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*,*/*;q=0.6");
        connection.setRequestProperty("Accept-Charset", "gb2312,utf-8;q=0.7,*;q=0.7");

        String ua = Notifier.userAgents[DownloadStore.userAgentIndex];
        if (ua != null && ua.length() > 0) {
            connection.setRequestProperty("User-Agent", ua);
        }

        connection.setRequestProperty("Connection", "Close");

        // The referer is sent unless it is empty or "home".
        if (referer != null && referer.length() > 0 && !"home".equals(referer)) {
            connection.setRequestProperty("Referer", referer);
        }

        canvas.app.cookieJar.applyCookies(host, path, connection);

        // A form body is written only for POSTs that carry data and are not form submits. It is
        // encoded in the form's charset or in UTF-8, falling back to the platform default.
        if (!formSubmit && post && formArgs != null
                && formArgs.length() > 0) {
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            byte[] data;
            try {
                if (formCharset != null) {
                    data = formArgs.getBytes(formCharset);
                } else {
                    data = formArgs.getBytes("UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                data = formArgs.getBytes();
            }
            OutputStream out = connection.openOutputStream();
            out.write(data);
            out.close();
            // Recorded like a proxy post, for the sync timing in fetchWapPage.
            MainMenu.lastStartTime = System.currentTimeMillis();
        }
        return true;
    }

    private void readResponse() throws IOException {
        if (connection == null) {
            throw new IOException();
        }
        Thread.yield();
        if (cancelled) {
            closeConnections();
            return;
        }
        int httpCode = connection.getResponseCode();
        String message = connection.getResponseMessage();

        // A non-200 answer is replaced by a generated message page. Status 413 gets a message with
        // no content type, which dispatchByType hands to the download; other codes get a WML page
        // of code and message, such as "404:Not Found".
        if (httpCode != HttpConnection.HTTP_OK) {
            closeConnections();
            String error = httpCode + ":" + message;
            if (httpCode == HttpConnection.HTTP_ENTITY_TOO_LARGE) {
                setInput(Notifier.messagePage("请求实体过大,启用下载"), null);
            } else {
                setInput(Notifier.messagePage(error), "text/vnd.wap.wml");
            }
            return;
        }

        String type = connection.getHeaderField("Content-Type");
        contentLength = connection.getLength();
        // The first part of the parsed Content-Type becomes the content type that dispatchByType
        // checks.
        String[] parts = Notifier.parseContentType(type);
        setInput(connection.openInputStream(), parts[0]);
    }

    /** Handles a directly fetched response according to its content type. */
    private void dispatchByType() {
        Thread.yield();
        if (cancelled) {
            return;
        }
        canvas.ensureMemory(0L);
        // A response without a content type is handed to the download.
        if (contentType == null) {
            downloadFile();
        } else if ("text/vnd.wap.wml".equals(contentType)) {
            parseWmlPage();
        } else if ((contentType.startsWith("text/")
                && !contentType.equals("text/vnd.sun.j2me.app-descriptor"))
                || "application/vnd.wap.xhtml+xml".equals(contentType)
                || "application/xhtml+xml".equals(contentType)) {
            // Other text types and XHTML go to the proxy in a single further round. If this round
            // came from a directwap header, the flag is cleared instead and no round is added, so
            // the page is not passed back and forth between the two paths.
            if (wasDirectWap) {
                wasDirectWap = false;
                return;
            }
            redirected = true;
            requestId = null;
            remainCount = 0;
            maxRounds = 1;
            userRequest = false;
        } else if (contentType.startsWith("image/")) {
            loadImagePage();
        } else {
            // Anything else is closed and downloaded.
            closeConnections();
            downloadFile();
        }
    }

    /** Hands a response that is not a page over to the download. */
    private void downloadFile() {
        try {
            closeConnections();
        } catch (Exception ignored) {
        }
        pageBuilder.layoutText("打开文件系统下载,请稍候", null, null);

        // Cookies for the URL go with the download, and the file name comes from the path.
        ParsedUrl tmpUrl = new ParsedUrl(url);
        String host = tmpUrl.host;
        String path = tmpUrl.path;
        String cookies = canvas.app.cookieJar.cookiesFor(host, path);

        String fileName = Notifier.fileNameFromUrl(path);
        // Mode 0 downloads in the file view; other modes open the URL in the platform browser.
        if (DownloadStore.downloadMode == 0) {
            saveDownload(url, referer, cookies, fileName, contentLength);
            return;
        }
        openPlatformUrl(url);
    }

    /** Shows an image response as the page. */
    private void loadImagePage() {
        canvas.showStatus("获取图片...");
        canvas.ensureMemory(12000L);
        Image img = null;
        try {
            // The whole response is decoded as one image; a failure shows an error text instead.
            img = Image.createImage(rawInput);
        } catch (Exception e) {
            pageBuilder.layoutText("图片错误", null, null);
        }

        if (img == null) {
            return;
        }
        String url = this.url;

        int w = img.getWidth();
        int h = img.getHeight();
        // The image is stored under the URL plus its size, so URL u with a 120x80 image gives the
        // key "u#120,80".
        String key = url + "#" + w + "," + h;
        ImageHolder holder = new ImageHolder(currentPage, "img:", false,
                true);
        pageBuilder.addImageSized(url, w, h, false, holder, "");
        pageBuilder.addBlock(holder);
        canvas.pageState.putImage(key, img);
        // The canvas's horizontal extent follows the image size.
        canvas.setHorizontalExtent(img.getWidth(), img.getHeight());
    }

    private void parseWmlPage() {
        // The parser gets this loader and parses the response into canvas.pageState, with the URL,
        // the current page URL, the loader's variables and the fragment.
        PageParser parser = new PageParser(canvas, this);
        try {
            canvas.showStatus("解析处理中...");
            parser.parse(rawInput, url, canvas.currentPageUrl, variables,
                    canvas.pageState, fragment);
            canvas.showStatus("解析完成");
            // Images in the page's key list are loaded first, and the list is then replaced by the
            // parser's sizeless list.
            loadImages(canvas.pageState);
            canvas.pageState.imageKeys = parser.sizeless;
            if (fromCache) {
                canvas.recordHistory(showProgress);
            }
            if (parser.delay > 0) {
                // the card shows while its timer runs
                canvas.paintMode = 3;
                canvas.requestRepaint();
                canvas.repaintNow();
            }
            // The redirect is applied before the refresh, so when a page has both, the refresh's
            // settings are the ones the next round uses.
            applyRedirect(parser);
            applyRefresh(parser);
            refreshCache(parser);
        } catch (IllegalArgumentException ignored) {
        } catch (UnsupportedEncodingException uee) {
            // An unsupported encoding falls back to the home menu item, first marking the current
            // link and its page source as not internal. After a directwap round it only clears the
            // flag.
            parser.cleanup();
            if (wasDirectWap) {
                wasDirectWap = false;
                return;
            }
            if (canvas.currentLink != null) {
                canvas.pageState.source.internal = false;
            }
            if (canvas.currentLink != null) {
                canvas.currentLink.internal = false;
            }
            canvas.app.handleMenuItem(canvas.app.homeItem, canvas);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.gc();
        }
    }

    /**
     * Takes over the parser's redirect as the next round's request, which run() then fetches
     * directly.
     */
    private void applyRedirect(PageParser parser) {
        Thread.yield();
        if (cancelled) {
            return;
        }
        if (parser == null) {
            return;
        }
        HttpEntry task = parser.getRedirect();
        if (task == null) {
            return;
        }
        redirected = true;
        requestId = null;
        remainCount = 0;
        String prevUrl = url;
        url = task.href;
        formMethod = task.method;
        formEnctype = task.enctype;
        formFields = task.getParams();
        formCharset = task.charset;
        referer = task.referer;
        variables = task.headers;
        userRequest = true;
        // A kind 3 redirect to the same URL sets maxRounds to 0, which ends the loop after this
        // round. To another URL it allows a single round, and other kinds allow ten.
        if (task.kind == 3) {
            if (prevUrl.equals(task.href)) {
                maxRounds = 0;
            } else {
                maxRounds = 1;
            }
        } else {
            maxRounds = 10;
        }
        if (maxRounds > 0) {
            // With a delay the thread sleeps that many seconds, e.g. 3 seconds for a delay of 3,
            // before the next round starts.
            long delay = parser.delay;
            if (delay > 0L) {
                canvas.showStatus(delay + "秒后重定向...");
                try {
                    Thread.sleep(delay * 1000L);
                } catch (InterruptedException ignored) {
                }
                return;
            }
            canvas.showStatus("重定向...");
        }
    }

    /**
     * Takes over the parser's refresh as the next round's request.
     */
    private void applyRefresh(PageParser parser) {
        Thread.yield();
        if (cancelled) {
            return;
        }
        if (parser == null) {
            return;
        }
        HttpEntry task = parser.getRefresh();
        if (task == null) {
            return;
        }
        redirected = true;
        requestId = null;
        remainCount = 0;
        url = task.href;
        formMethod = task.method;
        formEnctype = task.enctype;
        formFields = task.getParams();
        formCharset = task.charset;
        referer = task.referer;
        variables = task.headers;
        userRequest = true;
        // maxRounds is set out of reach, so only run()'s limit of ten rounds stops repeated
        // refreshes.
        maxRounds = 100000;
        long delay = parser.delay;
        if (delay > 0L) {
            canvas.showStatus(delay + "秒后刷新...");
            // Delays of 20 seconds or more are shortened by 15, so a delay of 30 waits 15 seconds
            // while a delay of 10 waits 10.
            if (delay >= 20L) {
                delay -= 15L;
            }
            try {
                Thread.sleep(delay * 1000L);
            } catch (InterruptedException ignored) {
            }
        }
        canvas.showStatus("正在刷新...");
    }

    /** Fetches the pages of the current links when navigation caching is on. */
    private void refreshCache(PageParser parser) {
        // Prefetching runs only in a navigation mode other than 0.
        if (DownloadStore.navMode != 0) {
            flushPendingPages();
        }
    }

    /**
     * Fetches and parses the page at {@code url} into a new document.
     *
     * @return the document, or null when the request did not answer 200 or failed
     */
    public final BookDocument fetchSubPage(String url, String baseUrl) {
        // The new document gets the URL as its path and a source link marked internal, so it can
        // stand in for the page when it is later taken from the cache.
        BookDocument doc = new BookDocument();
        doc.initFields();
        doc.path = url;
        doc.dirty = false;
        doc.source = new LinkInfo();
        doc.source.url = url;
        doc.source.internal = true;
        HttpConnection con = null;
        InputStream dis = null;
        try {
            // The base URL is sent as the referer. Redirects are followed, and cancellation is not
            // checked.
            con = openConnection(url, "", false, baseUrl, false);
            if (con == null) {
                return null;
            }
            // Any status other than 200 gives null.
            if (con.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            dis = con.openInputStream();
            // The parser gets no loader, and images are fetched only in navigation mode 2.
            PageParser parser = new PageParser(canvas, null);
            parser.parse(dis, url, baseUrl, variables, doc, null);
            if (DownloadStore.navMode == 2) {
                loadImages(doc);
            }
            dis.close();
            con.close();
        } catch (IOException e) {
            // An IOException gives null. Other exceptions pass on after the finally block closes
            // the stream and the connection.
            doc = null;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ignored) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (IOException ignored) {
                }
            }
        }
        return doc;
    }

    /**
     * Opens a GET connection and follows up to six redirects, storing
     * cookies on the way.
     *
     * @param allowCancel if true, returns null once {@link #cancelled} is set
     * @return the open connection, or null
     */
    public final HttpConnection openConnection(String url, String extraArg,
            boolean extraFlag, String referer, boolean allowCancel) throws IOException {
        // Each pass opens the current URL, sends a GET with cookies and referer, and reads the
        // status. A redirect starts another pass, with the old URL as referer.
        HttpConnection con = null;
        int redirectCount = 0;
        while (true) {
            Thread.yield();
            if (allowCancel && cancelled) {
                return null;
            }
            // The previous hop's connection is closed before the next one opens.
            if (con != null) {
                con.close();
            }
            canvas.ensureMemory(0L);
            if ((con = openWithRetry(url)) == null) {
                return null;
            }
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept",
                    "application/xml;text/vnd.wap.wml;q=0.9,image/*;q=0.6,*/*;ucweb5/*");
            con.setRequestProperty("Connection", "Close");
            if (referer != null) {
                con.setRequestProperty("Referer", referer);
            }
            ParsedUrl tmpUrl = new ParsedUrl(url);
            String host = tmpUrl.host;
            String path = tmpUrl.path;
            canvas.app.cookieJar.applyCookies(host, path, con);
            Thread.yield();
            if (allowCancel && cancelled) {
                return null;
            }
            int code = con.getResponseCode();
            canvas.app.cookieJar.storeCookies(host, path, con);
            String location;
            // As in fetchWapPage, at most six redirects are followed: the count is compared before
            // it grows, so after six, the seventh redirect response is returned.
            if (code < HttpConnection.HTTP_MULT_CHOICE || code > HttpConnection.HTTP_TEMP_REDIRECT
                    || (location = con.getHeaderField("Location")) == null
                    || location.length() == 0 || location.equals(url)
                    || redirectCount++ > 5) {
                return con;
            }
            Thread.yield();
            if (allowCancel && cancelled) {
                return null;
            }
            referer = url;
            url = Notifier.resolveUrl(url, location);
            con.close();
        }
    }

    /**
     * Counts a visit to the given host.  At 60 visits the map is cleared;
     * at 20 the counts are sent to the sync server and the counter is
     * reset.
     */
    private void countVisit(String host) {
        // At 60 or more the counts are cleared and this visit is not counted. At 20 or more they
        // are posted in the background, the total resets, and this visit is not counted either.
        if (canvas.app.visitTotal >= 60) {
            canvas.app.visitCounts.clear();
            return;
        }
        if (canvas.app.visitTotal >= 20) {
            syncInBackground();
            canvas.app.visitTotal = 0;
            return;
        }
        // Counts per host are Integer objects replaced on each visit, so a second visit stores 2.
        if (canvas.app.visitCounts.containsKey(host)) {
            Integer count = (Integer) canvas.app.visitCounts.get(host);
            canvas.app.visitCounts.put(host, new Integer(count.intValue() + 1));
        } else {
            canvas.app.visitCounts.put(host, new Integer(1));
        }
        canvas.app.visitTotal++;
    }

    /**
     * Calls {@link #postSync()} on a new thread and clears the visit
     * counts on success.
     */
    private void syncInBackground() {
        new Thread(new Runnable() {
            public final void run() {
                // Posts only when a sync server is set.
                if (canvas.app.syncServer != null && canvas.app.syncServer.length() != 0) {
                    if (postSync()) {
                        canvas.app.visitCounts.clear();
                    }
                }
            }
        }).start();
    }

    /**
     * Posts the visit counts to the sync server.
     *
     * @return true when the server answered "sync: ok"
     */
    public final boolean postSync() {
        HttpConnection con = null;
        OutputStream out = null;
        try {
            // A null connection, an I/O error, or a "sync" header other than "ok" counts as
            // failure.
            if ((con = openHost(canvas.app.syncServer, "/")) == null) {
                return false;
            }
            con.setRequestMethod("POST");
            out = con.openOutputStream();
            String body = buildSyncXml(canvas.app.visitCounts);
            byte[] bytes;
            try {
                bytes = body.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = body.getBytes();
            }
            out.write(bytes);
            out.close();
            String sync = con.getHeaderField("sync");
            MainMenu.lastStartTime = System.currentTimeMillis();
            if (!"ok".equals(sync)) {
                return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Builds the &lt;sync&gt; XML with one &lt;nv&gt; per host and its count. */
    private String buildSyncXml(Hashtable counts) {
        StringBuffer sb = new StringBuffer();
        // A missing session id is sent as empty. Each host becomes <nv><n>host</n><n>3</n></nv>,
        // with its count in a second <n> element.
        String sn = Notifier.sessionId == null ? "" : Notifier.sessionId;
        sb.append("<sync sn=\"").append(sn).append("\"")
                .append(" m_ver=\"" + Notifier.getVersion() + "\"")
                .append(" m_pfid=\"1\"").append(" m_bid=\"1\" ");
        if (WebClient.hasChannel) {
            sb.append(" ").append("m_ch").append("=\"");
            sb.append(WebClient.channel).append("\" ");
        }
        sb.append(">");
        sb.append("<f>");
        Enumeration keys = counts.keys();
        while (keys.hasMoreElements()) {
            String host = (String) keys.nextElement();
            Integer count = (Integer) counts.get(host);
            sb.append("<nv>");
            sb.append("<n>").append(host).append("</n>");
            sb.append("<n>").append(count.intValue()).append("</n>");
            sb.append("</nv>");
        }
        sb.append("</f>");
        sb.append("</sync>");
        return sb.toString();
    }

    /**
     * Gets a server address when a reassignment is due or none is known.
     */
    private void checkNetwork() {
        // A pending reassignment is cleared only when a new address was obtained; otherwise the
        // next connect tries again.
        if (canvas.app.reassign) {
            if (ensureConnection(true)) {
                canvas.app.reassign = false;
            }
        } else if ((canvas.app.serverAddress == null || canvas.app.serverAddress.length() == 0)
                && !ensureConnection(false)) {
            // With no address and no assignment possible, an alert is shown, and the post is still
            // attempted.
            Notifier.showAlert(MainMenu.display, "无法连接,检查相关的网络设置!", canvas);
        }
    }

    /**
     * Asks the assign server for a server address; when the first
     * answer is not an address, asks again and then the backup assign
     * server.
     *
     * @return true if a server address was assigned
     */
    private boolean ensureConnection(boolean reassign) {
        // An answer without an address (1) asks the primary server once more and then the backup,
        // while no answer (-1) stops at once. Two answers of 200 without an "assign" header
        // therefore lead to the backup.
        int result = assignServer(reassign);
        if (result == 1) {
            int retry = assignServer(reassign);
            if (retry == 1) {
                retry = assignFrom(reassign, true);
            }
            return retry == 0;
        }
        return result == 0;
    }

    private int assignServer(boolean reassign) {
        return assignFrom(reassign, false);
    }

    /**
     * Sends one assign request.
     *
     * @return 0 when an address was assigned, 1 on an answer without one,
     *         -1 on failure
     */
    private int assignFrom(boolean reassign, boolean backup) {
        // The result stays -1 unless a response was read.
        int result = -1;
        closeConnections();
        try {
            connection = openHost(!backup ? canvas.app.assignHost : canvas.app.backupAssignHost, "/");
            if (connection == null) {
                closeConnections();
                return -1;
            }
            sendAssignRequest(reassign);
            MainMenu.lastStartTime = System.currentTimeMillis();
            result = readAssignResponse();
        } catch (IOException e) {
            // An I/O error gives -1. Runtime exceptions and errors are passed on after the
            // connection is closed.
            closeConnections();
            return result;
        } catch (RuntimeException e) {
            closeConnections();
            throw e;
        } catch (Error e) {
            closeConnections();
            throw e;
        }
        closeConnections();
        return result;
    }

    private void sendAssignRequest(boolean reassign) throws IOException {
        // The request is a text/xml POST of the assign XML. The output stream field is cleared
        // after closing, so closeConnections does not close it again.
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml");
        connection.setRequestProperty("Accept", "application/xml;text/vnd.wap.wml;q=0.9,image/*;q=0.6,*/*;ucweb5/*");
        connection.setRequestProperty("Connection", "close");
        outStream = connection.openOutputStream();
        String body = buildAssignXml(reassign);
        byte[] bytes;
        try {
            bytes = body.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = body.getBytes();
        }
        outStream.write(bytes);
        outStream.close();
        outStream = null;
    }

    /**
     * Reads the "assign" and "phone-number-server" headers of the assign
     * response.
     */
    private int readAssignResponse() throws IOException {
        int result = -1;
        // Only a 200 answer is read. It gives 1, or 0 when an "assign" header containing ':' sets
        // the server address.
        if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
            result = 1;
            String assign;
            if ((assign = connection.getHeaderField("assign")) != null && assign.length() > 0
                    && assign.indexOf(":") != -1) {
                canvas.app.serverAddress = assign;
                result = 0;
            }
            String phoneServer;
            if ((phoneServer = connection.getHeaderField("phone-number-server")) != null
                    && phoneServer.length() > 0 && phoneServer.indexOf(":") != -1) {
                String[] parts = Notifier.split(phoneServer, ":");
                String address;
                if (parts.length == 3) {
                    address = "http://" + parts[0] + ":" + parts[1] + parts[2];
                } else if (parts.length == 2) {
                    address = "http://" + parts[0] + ":" + parts[1];
                } else {
                    address = "error";
                }
                canvas.app.phoneServer = address;
            }
        }
        return result;
    }

    /** Asks the phone number server once when no phone number is known. */
    private void ensurePhoneNumber() {
        // phoneRetries is static and public, so it is shared by all loaders. The lookup runs only
        // while it is below 1 and no number is known.
        if (canvas.app.phoneServer != null && canvas.app.phoneServer.length() != 0) {
            if ((canvas.app.phoneNumber == null || canvas.app.phoneNumber.length() == 0)
                    && phoneRetries < 1) {
                fetchPhoneNumber();
            }
        }
    }

    private void fetchPhoneNumber() {
        // The attempt is counted before it is made, so a failed lookup is not repeated.
        phoneRetries++;
        closeConnections();
        try {
            connection = openUrl(canvas.app.phoneServer);
            if (connection == null) {
                return;
            }
            String phone;
            // Reading a header sends the request. The number and a user agent are taken from the
            // response headers when they are not empty.
            if ((phone = connection.getHeaderField("HTTP_PHONE_NUMBER")) != null && phone.length() > 0) {
                canvas.app.phoneNumber = phone;
            }
            String agent;
            if ((agent = connection.getHeaderField("HTTP_USER_AGENT")) != null && agent.length() > 0) {
                canvas.userAgent = agent;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeConnections();
        }
    }

    private String buildAssignXml(boolean reassign) {
        StringBuffer sb = new StringBuffer();
        sb.append("<assign");
        String sn = Notifier.sessionId == null ? "" : Notifier.sessionId;
        sb.append(" sn=\"").append(sn).append("\"");
        sb.append(" version=\"").append(Notifier.getVersion()).append("\"");
        sb.append(" platform=\"").append(Notifier.getPlatform()).append("\"");
        String agent = canvas.userAgent == null ? "" : canvas.userAgent;
        sb.append(" useragent=\"").append(agent).append("\"");
        String lastServer = canvas.app.serverAddress == null ? "" : canvas.app.serverAddress;
        sb.append(" last_server=\"").append(lastServer).append("\"");
        sb.append(" reassign=\"").append(reassign).append("\"");
        sb.append(" m_bid=\"").append("1").append("\"");
        // newserver is 1 only while DownloadStore.assignCount is 0.
        if (DownloadStore.assignCount == 0) {
            sb.append(" newserver=\"1\"");
        } else {
            sb.append(" newserver=\"0\"");
        }
        sb.append(" />");
        return sb.toString();
    }

    /**
     * DownloadStore.proxyMode chooses between the gateway and a direct connection.
     */
    private HttpConnection openHost(String host, String path) {
        if (DownloadStore.proxyMode) {
            return openViaProxy(host, path);
        }
        return openDirect(host, path);
    }

    /** Opens a connection through the WAP gateway, naming the host in X-Online-Host. */
    private HttpConnection openViaProxy(String host, String path) {
        if (host != null && host.length() != 0) {
            Thread.yield();
            HttpConnection con = null;
            try {
                StringBuffer sb = new StringBuffer(WebClient.proxy);
                sb.append(path);
                // The gateway address plus the path is opened with timeouts on, and the real host
                // goes in X-Online-Host. If opening fails, null is returned.
                con = (HttpConnection) Connector.open(sb.toString(), Connector.READ_WRITE, true);
                con.setRequestProperty("X-Online-Host", host);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return con;
        }
        return null;
    }

    private HttpConnection openDirect(String host, String path) {
        if (host != null && host.length() != 0) {
            HttpConnection con = null;
            try {
                con = (HttpConnection) Connector.open("http://" + host + path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return con;
        }
        return null;
    }

    /** Opens the URL, trying a second time after 30 ms. */
    private HttpConnection openWithRetry(String url) {
        if (url != null && url.length() != 0) {
            HttpConnection con;
            // One retry after 30 ms; the result is null when both tries fail or the URL is empty.
            if ((con = openUrl(url)) == null) {
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException ignored) {
                }
                con = openUrl(url);
            }
            return con;
        }
        return null;
    }

    private HttpConnection openUrl(String url) {
        HttpConnection con = null;
        try {
            if (DownloadStore.proxyMode) {
                // Through the gateway, the URL is split into host and path first.
                String[] parts = Notifier.splitHostPath(url);
                con = openViaProxy(parts[0], parts[1]);
            } else {
                con = (HttpConnection) Connector.open(url);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return con;
    }

    /** Shows a cached document for the URL, if there is one. */
    private boolean loadFromCache() {
        // Only direct loads use the cache. Its entries are documents that flushPendingPages
        // prefetched under their URLs.
        if (!userRequest) {
            return false;
        }
        BookDocument cached;
        if ((cached = (BookDocument) canvas.imageCache.get(url)) == null) {
            return false;
        }
        // The cached document becomes the shown page, is recorded in history and is removed from
        // the cache, so each prefetched page is used once. Returning true with redirected cleared
        // ends the loop after this round, and fetchWapPage then reports false so no body is read.
        canvas.trimForwardHistory();
        canvas.pageState = cached;
        canvas.showStatus(null);
        canvas.setToolbarMode(1);
        canvas.recordHistory(true);
        // Navigation mode 1 loads the cached page's images now, and any mode other than 0
        // prefetches its links.
        if (DownloadStore.navMode == 1) {
            loadImagesQuietly(cached);
            updateProgress();
        }
        canvas.imageCache.remove(url);
        if (DownloadStore.navMode != 0) {
            flushPendingPages();
        }
        redirected = false;
        return true;
    }

    /**
     * Exceptions are ignored here, but errors such as OutOfMemoryError still pass.
     */
    private void loadImagesQuietly(BookDocument doc) {
        try {
            loadImages(doc);
        } catch (Exception e) {
        }
    }

    /**
     * Fetches up to 16 pending images of the document.  Each key is
     * "url#..."; images wider than the screen are scaled down to the
     * screen width.
     *
     * @param doc the document whose {@code imageKeys} lists the images
     */
    public final void loadImages(BookDocument doc) throws IOException,
            OutOfMemoryError {
        if (DownloadStore.imageMode <= 0) {
            return;
        }
        Vector imageKeys = doc.imageKeys;
        if (imageKeys == null) {
            return;
        }
        int count = imageKeys.size();
        if (count <= 0) {
            return;
        }

        // At most 16 images are fetched. The whole list is cleared afterwards, so keys past the
        // sixteenth are dropped.
        for (int i = 0; i < count && i < 16; i++) {
            Thread.yield();
            if (cancelled) {
                break;
            }
            canvas.ensureMemory(30000L);
            String entry = (String) imageKeys.elementAt(i);

            String url = null;
            // The URL is the part of the key before its first '#'. Keys without a '#', or with an
            // empty URL, are skipped.
            int placeholder = entry.indexOf("#");
            if (placeholder != -1) {
                url = entry.substring(0, placeholder);
            }
            if (url == null || url.length() == 0) {
                continue;
            }

            canvas.showStatus("获取图片-" + (i + 1) + "/" + count);
            // The page URL is sent as the referer, and cancellation is honoured.
            byte[] imageBytes = fetchBytes(url, this.url, true);

            if (imageBytes == null || imageBytes.length == 0) {
                continue;
            }

            Thread.yield();
            if (cancelled) {
                break;
            }

            canvas.showStatus("装载图片-" + (imageBytes.length / 1024 + 1) + "K");
            Image img = null;
            try {
                img = Image.createImage(imageBytes, 0, imageBytes.length);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
            }

            if (img == null) {
                continue;
            }
            int width = img.getWidth();
            int height = img.getHeight();

            // Images more than 10 pixels wider than the screen are scaled to its width, keeping
            // the ratio, so a 400x300 image on a 176-pixel screen becomes 176x132.
            if (width > canvas.getWidth() + 10) {
                int newHeight = canvas.getWidth() * height / width;
                img = Notifier.scaleImage(img, canvas.getWidth(), newHeight);
            }
            // The image is stored under the full key, both in the document's cache and in its
            // image table.
            doc.imageCache.put(entry, img);
            doc.putImage(entry, img);
            onImageLoaded(entry, img);

            // There is a 30 ms pause after each image.
            try {
                Thread.sleep(30L);
            } catch (InterruptedException ignored) {
            }
        }

        imageKeys.removeAllElements();
        System.gc();
    }

    /**
     * Fetches a resource via GET in 512-byte chunks.  Gives up when the
     * read data outgrows the free memory by 100 KB.
     *
     * @param allowCancel if true, returns null once {@link #cancelled} is set
     * @return the bytes, or null on failure or cancel
     */
    public final byte[] fetchBytes(String url, String referer, boolean allowCancel) {
        byte[] data = null;
        HttpConnection con = null;
        InputStream ds = null;
        try {
            Thread.yield();
            if (allowCancel && cancelled) {
                return null;
            }
            // Redirects are followed. With allowCancel false, a null connection ends in the catch
            // below and null is returned.
            con = openConnection(url, "", false, referer, allowCancel);
            if (allowCancel && con == null) {
                return null;
            }
            int code = con.getResponseCode();
            Thread.yield();
            if (allowCancel && cancelled) {
                return null;
            }
            if (code != HttpConnection.HTTP_OK) {
                return null;
            }
            ds = con.openInputStream();
            long size = con.getLength();
            // The announced length, or 30720 bytes when the length is unknown, is made available
            // before reading.
            if (size > 0L) {
                canvas.ensureMemory(size);
            } else {
                canvas.ensureMemory(30720L);
            }
            byte[] temp = new byte[512];
            long bytesRead = 0L;
            int count;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while (-1 != (count = ds.read(temp))) {
                if (allowCancel && cancelled) {
                    return null;
                }
                // When the data read reaches free memory plus 102400 bytes, memory is collected
                // and the check is repeated. If it still fails, the fetch gives up with null.
                if (bytesRead >= Runtime.getRuntime().freeMemory() + 102400L) {
                    System.gc();
                    if (bytesRead >= Runtime.getRuntime().freeMemory() + 102400L) {
                        System.gc();
                        return null;
                    }
                }
                bos.write(temp, 0, count);
                bytesRead += count;
            }
            data = bos.toByteArray();
            bos.close();
            ds.close();
            con.close();
        } catch (Exception e) {
            data = null;
            e.printStackTrace();
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (IOException ignored) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (IOException ignored) {
                }
            }
        }
        return data;
    }

    /**
     * Fetches the pages of the canvas's link URLs that are not cached yet
     * and caches them.
     */
    public final void flushPendingPages() {
        // Pages already cached, or failing to load, are skipped, and the link list is emptied
        // afterwards.
        Vector links = canvas.getLinkUrls();
        for (int i = 0; i < links.size(); i++) {
            String url = (String) links.elementAt(i);
            BookDocument next;
            if (!canvas.imageCache.containsKey(url)
                    && (next = fetchSubPage(url, canvas.pageState.path)) != null) {
                canvas.imageCache.put(url, next);
            }
        }
        links.removeAllElements();
    }

    /**
     * When no server address is known, asks for one; on failure the
     * proxy setting is flipped and the request repeated.
     *
     * @return true if a server address was assigned
     */
    public final boolean checkNetworkSettings() {
        boolean result = false;
        // When a server address is already known, the method returns false without sending any
        // request.
        if (canvas.app.serverAddress == null || canvas.app.serverAddress.length() == 0) {
            Thread.yield();
            if (cancelled) {
                return false;
            }
            result = ensureConnection(false);
            Thread.yield();
            if (cancelled) {
                return false;
            }
            // After a failure the proxy setting is flipped and the request repeated. A success
            // then saves the settings; a further failure keeps the flipped setting and shows an
            // alert with historyEntry as the next screen.
            if (!result) {
                DownloadStore.proxyMode = !DownloadStore.proxyMode;
                if (result = ensureConnection(false)) {
                    DownloadStore.save();
                }
            }
            if (!result) {
                Notifier.showAlert(MainMenu.display, "请检查你的网络配置.", historyEntry);
            }
        }
        return result;
    }

    /**
     * Posts a request with the single field command=custom_update, then
     * reads the headers, page events and blocks of the response.
     */
    public final void runCustomUpdate() {
        Thread.yield();
        if (cancelled) {
            return;
        }
        ensurePhoneNumber();
        try {
            Thread.yield();
            if (cancelled) {
                return;
            }
            // The form fields are replaced by the single command field, which buildRequestXml then
            // sends as an <f> block.
            formFields = new NameValue[1];
            formFields[0] = new NameValue("command", "custom_update");

            // When the post leaves no connection, openInput throws and the IOException ends the
            // update.
            postRequest(canvas.app.serverAddress, "/");
            Thread.yield();
            if (cancelled) {
                return;
            }

            // The response is read in the order the server writes it: headers, then page events,
            // then blocks.
            openInput();
            Thread.yield();
            if (cancelled) {
                return;
            }

            readHeaders();
            Thread.yield();
            if (cancelled) {
                return;
            }

            readPageEvents();
            Thread.yield();
            if (cancelled) {
                return;
            }

            readCommands();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The marquee starts after a finished or failed update, but not after a cancel, which
        // returns earlier.
        canvas.startMarquee(true);
    }
}
