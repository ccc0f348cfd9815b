/*
 * STAND-IN, not part of the MIDlet: the browser's gateway server. The vendor's gateway can't be
 * had, so this small HTTP server on 127.0.0.1 (the JDK's HttpServer, HTML parsed with jsoup)
 * speaks the protocol the client defines in PageLoader and FileUploader:
 * - assign (POST <assign .../>): header "assign: 127.0.0.1:port"; sync (POST <sync>): "sync: ok";
 * - page requests (POST <req>): the <uri> fetched from its origin over HTTP (the <f> fields as the
 *   form's GET query or POST body, cookies kept per session number, redirects followed) and
 *   answered as the client's binary stream: headers, page events, the element stream of the HTML
 *   (title, text, line breaks, links, images with their bytes, forms and controls), image blocks;
 *   music and video as a media block the client plays;
 * - the start-page content (for the start-page URL, login, rolling messages), and the commands:
 *   custom_update, delck, rss, mydisk, saveto, download, user_info, uploadFavo, downloadFavo,
 *   getFavoInfo, fullimg, sendwp, signup_subs, retrieve_password, syncmdisk, startpage_search,
 *   startpage_login, get_roll_msg, a.ucf;
 * - the upload endpoint (/upload, FileUploader's chunks), and requests sent to it as the carrier
 *   proxy (X-Online-Host) are relayed.
 * State (sessions, cookies, favourites, saved addresses, uploaded files) lives in memory.
 * Run: java -cp target/test-classes:<jsoup jar> Gateway [port]   (port 18075 by default)
 */
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class Gateway {

    public static final int DEFAULT_PORT = 18075;

    /** The start-page URL (Notifier.homeUrl); its "_login" and "_search" forms are commands too. */
    static final String START_PAGE = "http://command/command=startpage";
    /** Command pseudo-URLs: http://command/command=NAME[&key=value...]. */
    static final String COMMAND = "http://command/command=";
    static final String BOUNDARY = "-----Ajzlizbchdz";
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final int MAX_BODY = 4 << 20;

    /** The recommendation list: path|tag|label|level[|url] records ("2" folder, "1" page). */
    static final String[] RECOMMENDATIONS = {
        "local|2|本机服务|0",
        "local.mydisk|1|网络硬盘|1",
        "local.rss|1|RSS订阅|1",
        "local.about|1|网关说明|1|127.0.0.1:%PORT%/",
        "search|2|搜索|0",
        "search.google|1|网页搜索|1",
    };

    /** Set: the next page request is answered with only the header "redirect" (host:port). */
    public static volatile String redirectOnce;
    /** Set: the next page answer carries the HTTP header "reassing: true" (assign again). */
    public static volatile boolean reassignOnce;

    private static HttpServer server;
    private static int port;
    private static final Map<String, Session> sessions = new HashMap<String, Session>();
    /** Pages fetched so far, for the search: url -> {title, text}. */
    private static final Map<String, String[]> seen = new LinkedHashMap<String, String[]>();
    /** Request XML split into several POSTs (header seq: rnd,i,1|-1), by rnd. */
    private static final Map<String, TreeMap<Integer, String>> pieces = new HashMap<String, TreeMap<Integer, String>>();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int p = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Gateway stand-in listening on 127.0.0.1:" + p);
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) and returns the bound port. */
    public static synchronized int start(int wanted) throws IOException {
        if (server != null) {
            return port;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", wanted), 50);
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                serve(ex);
            }
        });
        ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "gateway");
                t.setDaemon(true);
                return t;
            }
        });
        s.setExecutor(pool);
        s.start();
        server = s;
        port = s.getAddress().getPort();
        return port;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static final class Session {
        final String sn;
        CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        final List<String> favourites = new ArrayList<String>();
        /** Saved addresses: {kind, url}. */
        final List<String[]> saved = new ArrayList<String[]>();
        /** Uploaded files by upload session id (the net disk). */
        final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
        final Set<String> multipartActions = new HashSet<String>();
        String user;

        Session(String sn) {
            this.sn = sn;
        }
    }

    static final class Upload {
        String name = "";
        final TreeMap<Integer, byte[]> chunks = new TreeMap<Integer, byte[]>();
        byte[] data;
    }

    static synchronized Session session(String sn) {
        Session s = sessions.get(sn);
        if (s == null) {
            s = new Session(sn);
            sessions.put(sn, s);
        }
        return s;
    }

    // ------------------------------------------------------------------ HTTP

    static void serve(HttpExchange ex) {
        try {
            String online = ex.getRequestHeaders().getFirst("X-Online-Host");
            if (online != null && !isSelf(online)) {
                relay(ex, online);
                return;
            }
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody(), MAX_BODY);
            if (path.startsWith("/upload")) {
                upload(ex, body);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 200, "text/html; charset=utf-8", null, aboutHtml().getBytes(UTF8));
                return;
            }
            String xml = new String(body, UTF8);
            String seq = ex.getRequestHeaders().getFirst("seq");
            if (seq != null) {
                xml = joinPieces(seq, xml);
                if (xml == null) {
                    send(ex, 200, "application/xml", null, new byte[0]);
                    return;
                }
            }
            String trimmed = xml.trim();
            if (trimmed.startsWith("<assign")) {
                Map<String, String> h = new LinkedHashMap<String, String>();
                h.put("assign", "127.0.0.1:" + port);
                send(ex, 200, "application/xml", h, new byte[0]);
            } else if (trimmed.startsWith("<sync")) {
                Map<String, String> h = new LinkedHashMap<String, String>();
                h.put("sync", "ok");
                send(ex, 200, "application/xml", h, new byte[0]);
            } else if (trimmed.startsWith("<req")) {
                Map<String, String> h = new LinkedHashMap<String, String>();
                if (reassignOnce) {
                    reassignOnce = false;
                    h.put("reassing", "true");
                }
                String to = redirectOnce;
                if (to != null) {
                    redirectOnce = null;
                    Page p = new Page();
                    p.headers.put("redirect", to);
                    send(ex, 200, "application/xml", h, encode(p, null));
                    return;
                }
                send(ex, 200, "application/xml", h, request(Req.parse(trimmed)));
            } else {
                send(ex, 400, "text/plain", null, "not a gateway request".getBytes(UTF8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain", null, String.valueOf(t).getBytes(UTF8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static boolean isSelf(String host) {
        return host.equals("127.0.0.1:" + port) || host.equals("localhost:" + port);
    }

    static void send(HttpExchange ex, int code, String type, Map<String, String> headers, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                ex.getResponseHeaders().set(e.getKey(), e.getValue());
            }
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > max) {
                break;
            }
        }
        return out.toByteArray();
    }

    static synchronized String joinPieces(String seq, String xml) {
        String[] p = seq.split(",");
        if (p.length < 3) {
            return xml;
        }
        TreeMap<Integer, String> parts = pieces.get(p[0]);
        if (parts == null) {
            parts = new TreeMap<Integer, String>();
            pieces.put(p[0], parts);
        }
        parts.put(Integer.valueOf(p[1].trim()), xml);
        if (!"-1".equals(p[2].trim())) {
            return null;
        }
        pieces.remove(p[0]);
        StringBuilder sb = new StringBuilder();
        for (String s : parts.values()) {
            sb.append(s);
        }
        return sb.toString();
    }

    /** The carrier proxy's job: passes a request for another host on to it. */
    static void relay(HttpExchange ex, String host) throws IOException {
        URL url = new URL("http://" + host + ex.getRequestURI());
        HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        c.setRequestMethod(ex.getRequestMethod());
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            String k = e.getKey();
            if (k.equalsIgnoreCase("Host") || k.equalsIgnoreCase("X-Online-Host")
                    || k.equalsIgnoreCase("Content-Length") || k.equalsIgnoreCase("Connection")) {
                continue;
            }
            for (String v : e.getValue()) {
                c.addRequestProperty(k, v);
            }
        }
        byte[] body = readAll(ex.getRequestBody(), MAX_BODY);
        if (body.length > 0) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
        }
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        byte[] data = in == null ? new byte[0] : readAll(in, MAX_BODY);
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
            String k = e.getKey();
            if (k == null || k.equalsIgnoreCase("Transfer-Encoding") || k.equalsIgnoreCase("Content-Length")
                    || k.equalsIgnoreCase("Connection")) {
                continue;
            }
            for (String v : e.getValue()) {
                ex.getResponseHeaders().add(k, v);
            }
        }
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    // ------------------------------------------------------------------ upload endpoint

    /**
     * One FileUploader chunk: /upload?sn=..&session=..&boundary=..&seq=n&end=0|1. The first chunk
     * starts with CRLF boundary CRLF, a u16 length (counting itself), 0x01, UTF "filename", UTF
     * name; the last ends with CRLF boundary CRLF. The file is stored under its session id.
     */
    static void upload(HttpExchange ex, byte[] chunk) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String sn = q.get("sn");
        String id = q.get("session");
        Map<String, String> h = new LinkedHashMap<String, String>();
        if (sn == null || id == null) {
            h.put("upload_rst", "1");
            send(ex, 400, "text/plain", h, new byte[0]);
            return;
        }
        Session s = session(sn);
        synchronized (s) {
            Upload u = s.files.get(id);
            if (u == null || u.data != null) {
                u = new Upload();
                s.files.put(id, u);
            }
            int seq = q.containsKey("seq") ? Integer.parseInt(q.get("seq")) : u.chunks.size();
            u.chunks.put(Integer.valueOf(seq), chunk);
            if ("1".equals(q.get("end"))) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (byte[] b : u.chunks.values()) {
                    all.write(b);
                }
                u.chunks.clear();
                byte[] d = all.toByteArray();
                byte[] mark = ("\r\n" + BOUNDARY + "\r\n").getBytes(UTF8);
                int at = startsWith(d, mark) ? mark.length : 0;
                int len = ((d[at] & 0xff) << 8) | (d[at + 1] & 0xff);
                java.io.DataInputStream field = new java.io.DataInputStream(
                        new ByteArrayInputStream(d, at + 2, len - 2));
                field.readByte();
                field.readUTF();
                u.name = field.readUTF();
                int from = at + len;
                int to = d.length;
                if (to - from >= mark.length && endsWith(d, mark)) {
                    to -= mark.length;
                }
                byte[] data = new byte[to - from];
                System.arraycopy(d, from, data, 0, data.length);
                u.data = data;
                System.out.println("gateway: stored upload " + u.name + " (" + data.length + " bytes) for " + sn);
            }
        }
        h.put("upload_rst", "0");
        send(ex, 200, "text/xml", h, new byte[0]);
    }

    static boolean startsWith(byte[] d, byte[] m) {
        if (d.length < m.length) {
            return false;
        }
        for (int i = 0; i < m.length; i++) {
            if (d[i] != m[i]) {
                return false;
            }
        }
        return true;
    }

    static boolean endsWith(byte[] d, byte[] m) {
        if (d.length < m.length) {
            return false;
        }
        for (int i = 0; i < m.length; i++) {
            if (d[d.length - m.length + i] != m[i]) {
                return false;
            }
        }
        return true;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null) {
            return m;
        }
        for (String kv : raw.split("&")) {
            if (kv.length() == 0) {
                continue;
            }
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(urlDecode(k), urlDecode(v));
        }
        return m;
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String urlEncode(String s, String charset) {
        try {
            return URLEncoder.encode(s, charset);
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    // ------------------------------------------------------------------ the request XML

    /** A parsed <req>: its attributes, cookie, uri, display and form fields. */
    static final class Req {
        final Map<String, String> attrs = new HashMap<String, String>();
        final Map<String, String> display = new HashMap<String, String>();
        final Map<String, String> form = new HashMap<String, String>();
        final List<String[]> fields = new ArrayList<String[]>();
        boolean hasForm;
        String cookie;
        String uri = "";
        String referer;

        static Req parse(String xml) {
            Req r = new Req();
            int at = findTag(xml, "req", 0);
            parseAttrs(xml, at + 4, r.attrs);
            String cookie = content(xml, "cookie");
            if (cookie != null) {
                r.cookie = unescape(cookie);
            }
            int u = findTag(xml, "uri", 0);
            if (u >= 0) {
                Map<String, String> ua = new HashMap<String, String>();
                int start = parseAttrs(xml, u + 4, ua);
                int end = xml.indexOf("</uri>", start);
                r.uri = unescape(xml.substring(start, end < 0 ? start : end)).trim();
                r.referer = ua.get("ref");
            }
            int d = findTag(xml, "display", 0);
            if (d >= 0) {
                parseAttrs(xml, d + 8, r.display);
            }
            int f = findTag(xml, "f", 0);
            if (f >= 0) {
                r.hasForm = true;
                int start = parseAttrs(xml, f + 2, r.form);
                int end = xml.indexOf("</f>", start);
                Matcher m = PAIR.matcher(xml.substring(start, end < 0 ? xml.length() : end));
                while (m.find()) {
                    r.fields.add(new String[] {decodeParam(m.group(1)), decodeParam(m.group(2))});
                }
            }
            return r;
        }

        String get(String name) {
            for (String[] f : fields) {
                if (f[0].equals(name)) {
                    return f[1];
                }
            }
            return null;
        }

        int displayInt(String name, int dflt) {
            try {
                return Integer.parseInt(display.get(name).trim());
            } catch (Exception e) {
                return dflt;
            }
        }
    }

    static final Pattern PAIR = Pattern.compile("<nv>\\s*<n>(.*?)</n>\\s*<v>(.*?)</v>\\s*</nv>", Pattern.DOTALL);

    static int findTag(String s, String tag, int from) {
        int i = from;
        while ((i = s.indexOf("<" + tag, i)) >= 0) {
            int after = i + tag.length() + 1;
            char c = after < s.length() ? s.charAt(after) : '>';
            if (c == '>' || c == '/' || Character.isWhitespace(c)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /** Reads name="value" attributes from i up to '>' into out; returns the index after '>'. */
    static int parseAttrs(String s, int i, Map<String, String> out) {
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '>') {
                return i + 1;
            }
            if (c == '/' || Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                return n;
            }
            String name = s.substring(i, eq).trim();
            int q = eq + 1;
            while (q < n && Character.isWhitespace(s.charAt(q))) {
                q++;
            }
            if (q >= n) {
                return n;
            }
            char quote = s.charAt(q);
            if (quote != '"' && quote != '\'') {
                int e = q;
                while (e < n && !Character.isWhitespace(s.charAt(e)) && s.charAt(e) != '>') {
                    e++;
                }
                out.put(name, unescape(s.substring(q, e)));
                i = e;
                continue;
            }
            int e = s.indexOf(quote, q + 1);
            if (e < 0) {
                return n;
            }
            out.put(name, unescape(s.substring(q + 1, e)));
            i = e + 1;
        }
        return n;
    }

    static String content(String s, String tag) {
        int i = findTag(s, tag, 0);
        if (i < 0) {
            return null;
        }
        int start = s.indexOf('>', i) + 1;
        int end = s.indexOf("</" + tag + ">", start);
        return end < 0 ? null : s.substring(start, end);
    }

    static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi;
            if (c == '&' && (semi = s.indexOf(';', i)) > i && semi - i < 10) {
                String ent = s.substring(i + 1, semi);
                String rep = null;
                if (ent.equals("lt")) {
                    rep = "<";
                } else if (ent.equals("gt")) {
                    rep = ">";
                } else if (ent.equals("amp")) {
                    rep = "&";
                } else if (ent.equals("quot")) {
                    rep = "\"";
                } else if (ent.equals("apos")) {
                    rep = "'";
                } else if (ent.startsWith("#x") || ent.startsWith("#X")) {
                    rep = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
                } else if (ent.startsWith("#")) {
                    rep = new String(Character.toChars(Integer.parseInt(ent.substring(1))));
                }
                if (rep != null) {
                    sb.append(rep);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /** A <n>/<v> value as PageLoader.appendParams wrote it (Notifier.escapeXml). */
    static String decodeParam(String s) {
        return unescape(s);
    }

    // ------------------------------------------------------------------ the answer stream

    /** The element stream of one page body (PageLoader.parseWmlStream/readTag) and its images. */
    static final class Body {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final List<Object[]> images = new ArrayList<Object[]>();
        final Set<String> keys = new HashSet<String>();
        boolean lineStart = true;
        boolean space = true;

        void w(int b) {
            buf.write(b);
        }

        void int32(int v) {
            w(v >>> 24);
            w(v >>> 16);
            w(v >>> 8);
            w(v);
        }

        /** A byte array as Notifier.readByteArray reads it: int32 length, then the bytes. */
        void array(String v) {
            byte[] b = (v == null ? "" : v).getBytes(UTF8);
            int32(b.length);
            buf.write(b, 0, b.length);
        }

        void tag(int t) {
            w(t);
        }

        /** A tag with attributes: T+60, the attributes, then 0xFF. */
        void open(int t) {
            w(t + 60);
        }

        void close() {
            w(0xFF);
        }

        void end(int t) {
            w(-t);
        }

        void bytes(int attr, String v) {
            w(attr);
            array(v);
        }

        void num(int attr, int v) {
            w(attr);
            int32(v);
        }

        void flag(int attr) {
            w(attr);
        }

        void one(int attr, int v) {
            w(attr);
            w(v);
        }

        void text(String s) {
            if (s == null || s.length() == 0) {
                return;
            }
            w(0);
            array(s);
            lineStart = false;
            space = s.endsWith(" ");
        }

        void blank() {
            if (!lineStart && !space) {
                w(32);
                space = true;
            }
        }

        void br() {
            if (!lineStart) {
                w(1);
                lineStart = true;
                space = true;
            }
        }

        /** A line break even at a line start (the client ignores it there). */
        void newline() {
            w(1);
            lineStart = true;
            space = true;
        }

        void title(String t) {
            w(2);
            w(0);
            array(t);
            end(2);
        }

        void command(String name, String value) {
            open(19);
            bytes(80, name);
            bytes(81, value == null ? "" : value);
            close();
            lineStart = true;
            space = true;
        }

        void link(String href, String text) {
            open(4);
            bytes(80, href);
            close();
            text(text);
            end(4);
        }

        void image(String src, String alt, int w, int h, byte[] data) {
            open(6);
            bytes(80, src);
            bytes(81, alt == null ? "" : alt);
            num(60, w);
            num(61, h);
            close();
            lineStart = false;
            space = false;
            String key = src + "#" + w + "," + h;
            if (keys.add(key)) {
                images.add(new Object[] {key, data});
            }
        }

        byte[] finish() {
            end(26);
            return buf.toByteArray();
        }
    }

    /** One answer: the page events and the page body (null: headers only). */
    static final class Page {
        String path;
        boolean dirty = true;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        Body body;
        /** Music or video the client plays (a media block, event 3, titled with the file name). */
        byte[] media;
    }

    static byte[] encode(Page p, String newSn) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(p.headers.size());
        for (Map.Entry<String, String> e : p.headers.entrySet()) {
            d.writeUTF(e.getKey());
            d.writeUTF(e.getValue());
        }
        if (p.body == null) {
            return b.toByteArray();
        }
        if (p.path != null) {
            d.writeByte(0);
            d.writeUTF(p.path);
        }
        if (newSn != null) {
            d.writeByte(1);
            d.writeUTF(newSn);
        }
        if (p.dirty) {
            d.writeByte(2);
            d.writeUTF("true");
        }
        d.writeByte(-1);
        byte[] elements = p.body.finish();
        d.writeInt(1);
        d.writeInt(0);
        d.writeUTF("");
        d.writeInt(elements.length);
        d.writeInt(p.body.images.size());
        d.write(elements);
        for (Object[] im : p.body.images) {
            byte[] data = (byte[]) im[1];
            d.writeInt(2);
            d.writeInt(data.length);
            d.writeUTF((String) im[0]);
            d.write(data);
        }
        if (p.media != null) {
            d.writeInt(3);
            d.writeInt(p.media.length);
            d.writeUTF(p.path.substring(p.path.lastIndexOf('/') + 1));
            d.write(p.media);
        }
        d.writeInt(-1);
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ page requests

    static byte[] request(Req r) throws IOException {
        String sn = r.attrs.get("SN");
        String newSn = null;
        if (sn == null || sn.length() <= 5) {
            sn = newSn = "GW" + (1000000000L + (new Random().nextLong() & 0x7fffffffffffL) % 9000000000L);
        }
        Session s = session(sn);
        String command = null;
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (!r.fields.isEmpty() && "command".equals(r.fields.get(0)[0])) {
            command = r.fields.get(0)[1];
            for (int i = 1; i < r.fields.size(); i++) {
                params.put(r.fields.get(i)[0], r.fields.get(i)[1]);
            }
        } else if (r.uri.startsWith(COMMAND)) {
            String rest = r.uri.substring(COMMAND.length());
            int amp = rest.indexOf('&');
            command = amp < 0 ? rest : rest.substring(0, amp);
            if (amp >= 0) {
                params.putAll(query(rest.substring(amp + 1)));
            }
            for (String[] f : r.fields) {
                params.put(f[0], f[1]);
            }
        }
        Page p;
        if (command != null) {
            p = command(s, r, command, params);
        } else if (r.uri.length() == 0) {
            p = message(COMMAND + "error", "错误", "没有要打开的地址。");
        } else {
            p = fetchPage(s, r);
        }
        return encode(p, newSn);
    }

    /** Fetches the <uri> (with the form fields) and answers its HTML as the element stream. */
    static Page fetchPage(Session s, Req r) {
        // an address without a scheme (the client's music address) is an http one, as typed
        String url = r.uri.indexOf("://") < 0 ? "http://" + r.uri : r.uri;
        int hash = url.indexOf('#');
        if (hash >= 0) {
            url = url.substring(0, hash);
        }
        String method = "GET";
        byte[] body = null;
        String type = null;
        if (r.hasForm && !r.fields.isEmpty()) {
            String charset = charsetOf(r.form.get("enctype"), r.form.get("charset"));
            List<String[]> fields = new ArrayList<String[]>();
            boolean files = s.multipartActions.contains(url);
            for (String[] f : r.fields) {
                if (f[0].equals("clientAction") || f[0].startsWith("_gw")) {
                    continue;
                }
                fields.add(f);
                if (f[1] != null && f[1].startsWith("file|")) {
                    files = true;
                }
            }
            if ("post".equalsIgnoreCase(r.form.get("method"))) {
                method = "POST";
                if (files) {
                    String boundary = "----gateway" + Long.toHexString(new Random().nextLong());
                    body = multipart(s, fields, boundary, charset);
                    type = "multipart/form-data; boundary=" + boundary;
                } else {
                    body = formQuery(fields, charset).getBytes(UTF8);
                    type = "application/x-www-form-urlencoded";
                }
            } else {
                int q = url.indexOf('?');
                url = (q < 0 ? url : url.substring(0, q)) + "?" + formQuery(fields, charset);
            }
        }
        Fetched f;
        try {
            f = fetch(s, url, method, body, type, r.referer, r.cookie, r.attrs.get("u"));
        } catch (IOException e) {
            return message(url, "错误", "无法打开 " + url + " : " + e);
        }
        if (f.code >= 400) {
            return message(f.url, "错误", "无法打开 " + f.url + " : HTTP " + f.code + " " + f.message);
        }
        String mime = f.type == null ? "" : f.type.toLowerCase();
        if (mime.startsWith("text/vnd.wap.wml")) {
            Page p = new Page();
            p.headers.put("directwap", "true");
            return p;
        }
        if (mime.startsWith("image/")) {
            Page p = new Page();
            p.path = f.url;
            p.body = new Body();
            p.body.title(f.url.substring(f.url.lastIndexOf('/') + 1));
            Converter c = new Converter(s, r, p.body, f.url);
            if (!c.addImage(f.url, "", f.data, c.maxWidth)) {
                p.body.text("图片无法显示: " + f.url);
            }
            return p;
        }
        if (mime.startsWith("audio/") || mime.startsWith("video/")) {
            Page p = new Page();
            p.path = f.url;
            p.body = new Body();
            p.body.title(f.url.substring(f.url.lastIndexOf('/') + 1));
            p.media = f.data;
            return p;
        }
        if (mime.length() > 0 && !mime.startsWith("text/") && mime.indexOf("xml") < 0) {
            return download(s, f.url, r.referer, f);
        }
        Document doc;
        if (mime.startsWith("text/plain")) {
            doc = Jsoup.parse("<pre></pre>", f.url);
            doc.selectFirst("pre").appendText(new String(f.data, Charset.forName(charsetOf(f.charset(), null))));
            doc.title(f.url.substring(f.url.lastIndexOf('/') + 1));
        } else {
            try {
                doc = Jsoup.parse(new ByteArrayInputStream(f.data), f.charset(), f.url);
            } catch (IOException e) {
                return message(f.url, "错误", "无法解析 " + f.url);
            }
        }
        Page p = new Page();
        p.path = f.url;
        p.dirty = "POST".equals(method);
        p.body = new Body();
        new Converter(s, r, p.body, f.url).document(doc, doc.charset().name(), null);
        remember(f.url, doc);
        return p;
    }

    static String charsetOf(String a, String b) {
        for (String c : new String[] {a, b}) {
            try {
                if (c != null && c.length() > 0 && Charset.isSupported(c)) {
                    return c;
                }
            } catch (Exception ignored) {
            }
        }
        return "UTF-8";
    }

    static String formQuery(List<String[]> fields, String charset) {
        StringBuilder sb = new StringBuilder();
        for (String[] f : fields) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(urlEncode(f[0], charset)).append('=').append(urlEncode(f[1] == null ? "" : f[1], charset));
        }
        return sb.toString();
    }

    /**
     * A multipart body; a value "file|upload://SN:session:n" (a phone file FileUploader sent) or
     * "file|mdisk://id" (a net-disk file) becomes that stored file.
     */
    static byte[] multipart(Session s, List<String[]> fields, String boundary, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Charset cs = Charset.forName(charset);
        for (String[] f : fields) {
            String v = f[1] == null ? "" : f[1];
            Upload file = null;
            if (v.startsWith("file|upload://")) {
                String[] ids = v.substring("file|upload://".length()).split(":");
                file = ids.length > 1 ? s.files.get(ids[1]) : null;
            } else if (v.startsWith("file|mdisk://")) {
                file = s.files.get(v.substring("file|mdisk://".length()));
            }
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"").append(f[0]).append('"');
            if (v.startsWith("file|")) {
                head.append("; filename=\"").append(file == null ? "" : file.name).append("\"\r\n");
                head.append("Content-Type: application/octet-stream\r\n\r\n");
                byte[] h = head.toString().getBytes(cs);
                out.write(h, 0, h.length);
                if (file != null && file.data != null) {
                    out.write(file.data, 0, file.data.length);
                }
            } else {
                head.append("\r\n\r\n").append(v);
                byte[] h = head.toString().getBytes(cs);
                out.write(h, 0, h.length);
            }
            out.write('\r');
            out.write('\n');
        }
        byte[] end = ("--" + boundary + "--\r\n").getBytes(UTF8);
        out.write(end, 0, end.length);
        return out.toByteArray();
    }

    static final class Fetched {
        String url;
        int code;
        String message;
        String type;
        String disposition;
        byte[] data;

        String charset() {
            if (type == null) {
                return null;
            }
            Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE).matcher(type);
            return m.find() && Charset.isSupported(m.group(1)) ? m.group(1) : null;
        }
    }

    /**
     * One HTTP request to an origin, following redirects by hand so that every hop's cookies go
     * into the session's jar; the client's own cookies (<cookie>) are sent along.
     */
    static Fetched fetch(Session s, String url, String method, byte[] body, String type, String referer,
            String clientCookies, String agent) throws IOException {
        return fetch(s, url, method, body, type, referer, clientCookies, agent, true);
    }

    static Fetched fetch(Session s, String url, String method, byte[] body, String type, String referer,
            String clientCookies, String agent, boolean readBody) throws IOException {
        for (int hop = 0; hop < 10; hop++) {
            URI uri;
            try {
                uri = new URI(url);
            } catch (Exception e) {
                uri = URI.create(new URL(url).toExternalForm().replace(" ", "%20"));
            }
            HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY);
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", agent != null && agent.length() > 0 ? agent : "Mozilla/5.0 (gateway stand-in)");
            c.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*;q=0.8");
            if (referer != null && referer.startsWith("http")) {
                c.setRequestProperty("Referer", referer);
            }
            String cookie = cookieHeader(s, uri, clientCookies);
            if (cookie.length() > 0) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = c.getResponseCode();
            synchronized (s) {
                s.cookies.put(uri, c.getHeaderFields());
            }
            String location = c.getHeaderField("Location");
            if (code >= 300 && code <= 308 && code != 304 && location != null && location.length() > 0) {
                c.disconnect();
                referer = url;
                url = uri.resolve(location.trim().replace(" ", "%20")).toString();
                if (code != 307 && code != 308) {
                    method = "GET";
                    body = null;
                }
                continue;
            }
            Fetched f = new Fetched();
            f.url = url;
            f.code = code;
            f.message = c.getResponseMessage();
            f.type = c.getContentType();
            f.disposition = c.getHeaderField("Content-Disposition");
            if (!readBody) {
                c.disconnect();
                f.data = new byte[0];
                return f;
            }
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            f.data = in == null ? new byte[0] : readAll(in, MAX_BODY);
            if (in != null) {
                in.close();
            }
            return f;
        }
        throw new IOException("too many redirects");
    }

    /** The Cookie header for uri: the session's jar, then the client's cookies it lacks. */
    static String cookieHeader(Session s, URI uri, String clientCookies) throws IOException {
        StringBuilder sb = new StringBuilder();
        Set<String> names = new HashSet<String>();
        Map<String, List<String>> got;
        synchronized (s) {
            got = s.cookies.get(uri, Collections.<String, List<String>>emptyMap());
        }
        for (List<String> values : got.values()) {
            for (String v : values) {
                for (String one : v.split(";")) {
                    one = one.trim();
                    if (one.length() == 0) {
                        continue;
                    }
                    int eq = one.indexOf('=');
                    names.add(eq < 0 ? one : one.substring(0, eq));
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(one);
                }
            }
        }
        if (clientCookies != null) {
            for (String one : clientCookies.split(";")) {
                one = one.trim();
                int eq = one.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String name = one.substring(0, eq).trim();
                if (name.equalsIgnoreCase("domain") || name.equalsIgnoreCase("path") || names.contains(name)) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(one);
            }
        }
        return sb.toString();
    }

    static synchronized void remember(String url, Document doc) {
        String text = doc.body() == null ? "" : doc.body().text();
        seen.remove(url);
        seen.put(url, new String[] {doc.title(), text.length() > 4000 ? text.substring(0, 4000) : text});
        if (seen.size() > 200) {
            Iterator<String> it = seen.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    // ------------------------------------------------------------------ HTML to elements

    static final class Converter {
        final Session s;
        final Req r;
        final Body b;
        final String base;
        final int imageMode;
        final int maxWidth;
        int ids;
        int imageBytes;
        boolean pre;
        String charset = "UTF-8";
        String listKind;
        int listNumber;

        Converter(Session s, Req r, Body b, String base) {
            this.s = s;
            this.r = r;
            this.b = b;
            this.base = base;
            imageMode = r == null ? 0 : r.displayInt("images", 0);
            int w = r == null ? 240 : r.displayInt("width", 240);
            maxWidth = w > 16 ? w - 8 : 232;
        }

        /** The page: its title, the given commands (tag 19), the body, and the end tag -26. */
        void document(Document doc, String charset, List<String[]> commands) {
            this.charset = charset;
            String title = doc.title();
            b.title(title.length() > 0 ? title : base.substring(base.lastIndexOf('/') + 1));
            if (commands != null) {
                for (String[] c : commands) {
                    b.command(c[0], c[1]);
                }
            }
            if (doc.selectFirst("input[type=file]") != null) {
                b.command("set_para", "upload_href|" + s.sn + "|127.0.0.1," + port + ",/upload");
            }
            if (doc.body() != null) {
                children(doc.body());
            }
        }

        void children(Node n) {
            for (Node c : n.childNodes()) {
                node(c);
            }
        }

        String id(Element e) {
            String id = e.id();
            return id.length() > 0 ? id : "_gw" + (++ids);
        }

        String name(Element e) {
            String name = e.attr("name");
            return name.length() > 0 ? name : "_gw" + (++ids);
        }

        void node(Node n) {
            if (n instanceof TextNode) {
                text(((TextNode) n).getWholeText());
                return;
            }
            if (!(n instanceof Element)) {
                return;
            }
            Element e = (Element) n;
            String t = e.normalName();
            if (t.equals("script") || t.equals("style") || t.equals("head") || t.equals("template")
                    || t.equals("title") || t.equals("object") || t.equals("embed") || t.equals("svg")) {
                return;
            }
            if (t.equals("br")) {
                b.newline();
            } else if (t.equals("hr")) {
                b.tag(27);
                b.lineStart = true;
                b.space = true;
            } else if (t.equals("img")) {
                image(e);
            } else if (t.equals("a")) {
                anchor(e);
            } else if (t.equals("form")) {
                form(e);
            } else if (t.equals("input")) {
                input(e);
            } else if (t.equals("button")) {
                button(e);
            } else if (t.equals("select")) {
                select(e);
            } else if (t.equals("textarea")) {
                textarea(e);
            } else if (t.equals("b") || t.equals("strong")) {
                wrap(e, 8);
            } else if (t.equals("i") || t.equals("em") || t.equals("cite")) {
                wrap(e, 10);
            } else if (t.length() == 2 && t.charAt(0) == 'h' && Character.isDigit(t.charAt(1))) {
                b.br();
                wrap(e, 8);
                b.br();
            } else if (t.equals("ul") || t.equals("ol")) {
                String kind = listKind;
                int number = listNumber;
                listKind = t;
                listNumber = 0;
                b.tag(t.equals("ol") ? 9 : 7);
                b.lineStart = true;
                children(e);
                b.end(t.equals("ol") ? 9 : 7);
                b.lineStart = true;
                b.space = true;
                listKind = kind;
                listNumber = number;
            } else if (t.equals("li")) {
                b.tag(5);
                b.lineStart = true;
                b.text("ol".equals(listKind) ? (++listNumber) + ". " : "• ");
                children(e);
                b.end(5);
                b.lineStart = true;
                b.space = true;
            } else if (t.equals("pre")) {
                b.br();
                pre = true;
                children(e);
                pre = false;
                b.br();
            } else if (t.equals("iframe") || t.equals("frame")) {
                String src = e.absUrl("src");
                if (src.length() > 0) {
                    b.br();
                    b.link(src, "[框架] " + src);
                    b.br();
                }
            } else if (t.equals("td") || t.equals("th")) {
                b.blank();
                if (t.equals("th")) {
                    wrap(e, 8);
                } else {
                    children(e);
                }
                b.blank();
            } else if (BLOCKS.contains(t)) {
                b.br();
                children(e);
                b.br();
            } else {
                children(e);
            }
        }

        void wrap(Element e, int tag) {
            b.tag(tag);
            children(e);
            b.end(tag);
        }

        void text(String raw) {
            if (pre) {
                String[] lines = raw.replace("\r", "").replace("\t", "    ").split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    if (i > 0) {
                        b.newline();
                    }
                    b.text(lines[i]);
                }
                return;
            }
            String t = raw.replaceAll("[ \\t\\n\\r\\f]+", " ");
            if ((b.lineStart || b.space) && t.startsWith(" ")) {
                t = t.substring(1);
            }
            if (t.length() == 0) {
                return;
            }
            if (t.equals(" ")) {
                b.blank();
                return;
            }
            b.text(t);
        }

        void anchor(Element e) {
            String name = e.attr("name");
            if (name.length() > 0) {
                b.open(34);
                b.bytes(80, name);
                b.close();
            }
            String href = e.attr("href").trim();
            if (href.length() == 0 || href.toLowerCase().startsWith("javascript:")) {
                children(e);
                return;
            }
            String abs = e.absUrl("href");
            if (abs.length() == 0) {
                abs = href;
            }
            b.open(4);
            b.bytes(80, abs);
            b.close();
            int before = b.buf.size();
            children(e);
            if (b.buf.size() == before) {
                b.text(abs);
            }
            b.end(4);
        }

        void image(Element e) {
            String src = e.absUrl("src");
            String alt = e.attr("alt");
            if (src.length() == 0 || src.length() > 2000) {
                if (alt.length() > 0) {
                    b.text("[" + alt + "]");
                }
                return;
            }
            byte[] data = imageMode > 0 && imageBytes < (3 << 20) && b.images.size() < 40 ? imageData(src) : null;
            if (data == null || !addImage(src, alt, data, maxWidth)) {
                b.text("[" + (alt.length() > 0 ? alt : "图片") + "]");
            }
        }

        byte[] imageData(String src) {
            if (src.startsWith("data:")) {
                int comma = src.indexOf(',');
                if (comma < 0 || src.substring(0, comma).indexOf(";base64") < 0) {
                    return null;
                }
                try {
                    return java.util.Base64.getDecoder().decode(src.substring(comma + 1));
                } catch (IllegalArgumentException ex) {
                    return null;
                }
            }
            try {
                Fetched f = fetch(s, src, "GET", null, null, base, r == null ? null : r.cookie,
                        r == null ? null : r.attrs.get("u"));
                return f.code == 200 ? f.data : null;
            } catch (IOException ex) {
                return null;
            }
        }

        /**
         * Adds the image at its real size; one wider than width is scaled down to it, and one
         * MIDP can't decode (not PNG, JPEG or GIF) is sent as PNG.
         */
        boolean addImage(String src, String alt, byte[] data, int width) {
            BufferedImage img;
            try {
                img = ImageIO.read(new ByteArrayInputStream(data));
            } catch (Exception ex) {
                img = null;
            }
            if (img == null) {
                return false;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            boolean known = isPng(data) || isJpeg(data) || isGif(data);
            if (w > width || !known) {
                if (w > width) {
                    h = Math.max(1, h * width / w);
                    w = width;
                }
                data = png(img, w, h);
                if (data == null) {
                    return false;
                }
            }
            imageBytes += data.length;
            b.image(src, alt, w, h, data);
            return true;
        }

        void form(Element e) {
            String action = e.attr("action").trim().length() > 0 ? e.absUrl("action") : base;
            if (action.length() == 0) {
                action = e.attr("action");
            }
            boolean post = "post".equalsIgnoreCase(e.attr("method"));
            if ("multipart/form-data".equalsIgnoreCase(e.attr("enctype"))) {
                synchronized (s) {
                    s.multipartActions.add(action);
                }
            }
            b.open(3);
            b.bytes(80, action);
            b.one(20, post ? 1 : 0);
            b.bytes(81, charset);
            b.close();
            b.lineStart = true;
            b.space = true;
            children(e);
            b.end(3);
            b.lineStart = true;
            b.space = true;
        }

        /** A control (tag 12): type, name, value, id, columns, maximum length, checked. */
        void control(int type, String name, String value, String id, int cols, int maxLength, boolean checked) {
            b.open(12);
            b.one(21, type);
            b.bytes(82, name);
            b.bytes(83, value);
            b.bytes(84, id);
            if (cols > 0) {
                b.num(62, cols);
            }
            if (maxLength > 0) {
                b.num(63, maxLength);
            }
            if (checked) {
                b.flag(40);
            }
            b.close();
            if (type != 7) {
                b.lineStart = false;
                b.space = false;
            }
        }

        void input(Element e) {
            String type = e.attr("type").toLowerCase();
            String value = e.attr("value");
            if (type.equals("hidden")) {
                control(7, name(e), value, id(e), 0, 0, false);
            } else if (type.equals("checkbox") || type.equals("radio")) {
                control(type.equals("checkbox") ? 2 : 3, name(e), e.hasAttr("value") ? value : "on", id(e), 0, 0,
                        e.hasAttr("checked"));
            } else if (type.equals("submit") || type.equals("image")) {
                String label = type.equals("image") ? e.attr("alt") : value;
                control(4, name(e), label.length() > 0 ? label : "提交", id(e), 0, 0, false);
            } else if (type.equals("reset")) {
                control(5, name(e), value.length() > 0 ? value : "重置", id(e), 0, 0, false);
            } else if (type.equals("file")) {
                control(6, name(e), "", id(e), 0, 0, false);
            } else if (type.equals("button")) {
                return;
            } else {
                control(type.equals("password") ? 1 : 0, name(e), value, id(e), number(e.attr("size")),
                        number(e.attr("maxlength")), false);
            }
        }

        void button(Element e) {
            String type = e.attr("type").toLowerCase();
            String label = e.hasAttr("value") ? e.attr("value") : e.text();
            if (type.equals("reset")) {
                control(5, name(e), label, id(e), 0, 0, false);
            } else if (type.length() == 0 || type.equals("submit")) {
                control(4, name(e), label.length() > 0 ? label : "提交", id(e), 0, 0, false);
            }
        }

        void select(Element e) {
            b.open(14);
            b.bytes(80, name(e));
            b.bytes(84, id(e));
            if (e.hasAttr("multiple")) {
                b.flag(40);
            }
            b.close();
            for (Element o : e.select("option")) {
                b.open(16);
                b.bytes(80, o.hasAttr("value") ? o.attr("value") : o.text());
                if (o.hasAttr("selected")) {
                    b.flag(40);
                }
                b.close();
                b.text(o.text());
                b.end(16);
            }
            b.end(14);
            b.lineStart = false;
            b.space = false;
        }

        void textarea(Element e) {
            b.open(18);
            b.bytes(80, name(e));
            b.num(60, Math.max(1, number(e.attr("rows"))));
            b.num(61, number(e.attr("cols")));
            b.bytes(84, id(e));
            b.close();
            String v = e.val();
            if (v.length() > 0) {
                b.text(v);
            }
            b.end(18);
            b.lineStart = false;
            b.space = false;
        }
    }

    static final Set<String> BLOCKS = new HashSet<String>(java.util.Arrays.asList(new String[] {
        "p", "div", "section", "article", "header", "footer", "nav", "main", "aside", "blockquote",
        "address", "center", "dl", "dt", "dd", "figure", "figcaption", "fieldset", "legend", "table",
        "tr", "caption", "thead", "tbody", "tfoot", "details", "summary", "noscript", "body"}));

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean isPng(byte[] d) {
        return d.length > 4 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G';
    }

    static boolean isJpeg(byte[] d) {
        return d.length > 2 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8;
    }

    static boolean isGif(byte[] d) {
        return d.length > 4 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F';
    }

    static byte[] png(BufferedImage img, int w, int h) {
        try {
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, "png", bytes);
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ commands

    /** A page made from HTML, with tag-19 commands ({name, value}) before its body. */
    static Page html(Session s, Req r, String path, String html, List<String[]> commands) {
        Page p = new Page();
        p.path = path;
        p.body = new Body();
        Document doc = Jsoup.parse(html, path.startsWith("http") ? path : "");
        new Converter(s, r, p.body, path).document(doc, "UTF-8", commands);
        return p;
    }

    static Page message(String path, String title, String text) {
        Page p = new Page();
        p.path = path;
        p.body = new Body();
        p.body.title(title);
        p.body.text(text);
        return p;
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String doc(String title, String body) {
        return "<html><head><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    static List<String[]> commands(String... nameValues) {
        List<String[]> l = new ArrayList<String[]>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            l.add(new String[] {nameValues[i], nameValues[i + 1]});
        }
        return l;
    }

    static Page command(Session s, Req r, String command, Map<String, String> p) throws IOException {
        if (command.equals("startpage")) {
            return startPage(s, r, commands());
        }
        if (command.equals("startpage_login")) {
            return login(s, r, p);
        }
        if (command.equals("startpage_search") || command.equals("search") || command.equals("search.google")) {
            return search(s, r, p.get("keyword"));
        }
        if (command.equals("get_roll_msg")) {
            return startPage(s, r, rollCommands());
        }
        if (command.equals("custom_update")) {
            return recommendations(s, r);
        }
        if (command.equals("delck")) {
            synchronized (s) {
                s.cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            }
            return html(s, r, COMMAND + "delck", doc("清除Cookie", "<p>Cookie 已清除。</p>"), null);
        }
        if (command.equals("saveto")) {
            synchronized (s) {
                for (String k : new String[] {"page_url", "link_url", "img_url"}) {
                    String v = p.get(k);
                    if (v != null && v.length() > 0) {
                        s.saved.add(new String[] {k, v});
                    }
                }
            }
            return myDisk(s, r, "<p>已存到网盘。</p>");
        }
        if (command.equals("mydisk") || command.equals("local.mydisk")) {
            return myDisk(s, r, "");
        }
        if (command.equals("syncmdisk")) {
            return syncDisk(s, r);
        }
        if (command.equals("uploadFavo")) {
            String data = p.get("favoData");
            int n;
            synchronized (s) {
                s.favourites.clear();
                s.favourites.addAll(favouriteRecords(data));
                n = s.favourites.size();
            }
            return html(s, r, COMMAND + "uploadFavo", doc("上传收藏", "<p>已上传 " + n + " 条收藏。</p>"), null);
        }
        if (command.equals("downloadFavo") || command.equals("getFavoInfo")) {
            return favourites(s, r, !command.equals("downloadFavo"));
        }
        if (command.equals("download")) {
            return download(s, p.get("url"), p.get("ref"), null);
        }
        if (command.equals("fullimg")) {
            return fullImage(s, r, p.get("url"), number(p.get("zoom") == null ? "1" : p.get("zoom")));
        }
        if (command.equals("sendwp")) {
            System.out.println("gateway: MMS to " + p.get("to") + ": " + p.get("text") + " " + p.get("url"));
            return html(s, r, COMMAND + "sendwp", doc("彩信", "<p>彩信已发送给 " + esc(p.get("to")) + "。</p>"), null);
        }
        if (command.equals("rss") || command.equals("local.rss")) {
            return html(s, r, COMMAND + "rss", doc("RSS订阅", "<p>还没有订阅。</p><p><a href=\"" + START_PAGE
                    + "\">返回主页</a></p>"), null);
        }
        if (command.equals("user_info")) {
            String who = s.user == null ? "未登录" : s.user;
            return html(s, r, COMMAND + "user_info", doc("个人设置", "<p>用户: " + esc(who) + "</p><p>编号: "
                    + esc(s.sn) + "</p>"), null);
        }
        if (command.equals("signup_subs")) {
            return html(s, r, COMMAND + "signup_subs", doc("注册", "<form action=\"" + START_PAGE
                    + "_login\" method=\"post\">用户 <input name=\"name\"><br>密码 <input type=\"password\" "
                    + "name=\"pass\"><br><input type=\"submit\" value=\"注册\"></form>"
                    + "<p><a href=\"ext:retrieve_password\">找回密码</a></p>"), null);
        }
        if (command.equals("retrieve_password")) {
            return html(s, r, COMMAND + "retrieve_password", doc("找回密码",
                    "<p>本网关不保存密码, 请重新注册。</p><p><a href=\"ext:signup_subs\">注册</a></p>"), null);
        }
        if (command.equals("a.ucf")) {
            return html(s, r, COMMAND + "a.ucf", doc("论坛", "<p>论坛暂未开放。</p>"), null);
        }
        if (command.equals("local.about")) {
            return html(s, r, COMMAND + "local.about", aboutHtml(), null);
        }
        List<String> records;
        synchronized (s) {
            records = new ArrayList<String>(s.favourites);
        }
        for (String rec : records) {
            String[] f = rec.split("\\|");
            if (f[0].equals(command) && f.length > 4) {
                r.uri = "http://" + f[4];
                r.fields.clear();
                return fetchPage(s, r);
            }
        }
        return html(s, r, COMMAND + command, doc("未知命令", "<p>网关不认识命令: " + esc(command) + "</p>"), null);
    }

    static String aboutHtml() {
        return doc("Gateway stand-in", "<p>Stand-in for the browser's gateway server (stubs/gateway).</p>"
                + "<p>It fetches pages for the browser and answers its commands.</p>");
    }

    /** The start-page content: shortcuts, the user when signed in, and the given commands. */
    static Page startPage(Session s, Req r, List<String[]> commands) {
        StringBuilder sb = new StringBuilder();
        if (s.user != null) {
            sb.append("<p>欢迎, ").append(esc(s.user)).append("</p>");
        }
        sb.append("<p><a href=\"ext:recomm\">推荐</a> <a href=\"ext:login\">登录</a> <a href=\"")
                .append(COMMAND).append("mydisk\">网盘</a> <a href=\"").append(COMMAND)
                .append("rss\">RSS</a> <a href=\"ext:music\">音乐</a></p>");
        Page p = html(s, r, START_PAGE, doc("主页", sb.toString()), commands);
        p.dirty = true;
        return p;
    }

    static List<String[]> rollCommands() {
        return commands("MinInterval", "60", "RMBID", "1", "LoopCount", "3", "RMContent",
                "欢迎使用网关替身|" + START_PAGE + "`网络硬盘|" + COMMAND + "mydisk");
    }

    static Page login(Session s, Req r, Map<String, String> p) {
        String name = p.get("name");
        if (name == null || name.trim().length() == 0) {
            return html(s, r, COMMAND + "login_failed", doc("登录", "<p>用户名不能为空。</p>"),
                    commands("logined", "false"));
        }
        synchronized (s) {
            s.user = name.trim();
        }
        List<String[]> c = commands("logined", "true");
        c.addAll(rollCommands());
        return startPage(s, r, c);
    }

    static Page search(Session s, Req r, String keyword) {
        String k = keyword == null ? "" : keyword.trim();
        StringBuilder sb = new StringBuilder();
        sb.append("<form action=\"").append(COMMAND).append("search\">")
                .append("<input name=\"keyword\" value=\"").append(esc(k)).append("\">")
                .append("<input type=\"submit\" value=\"搜索\"></form>");
        int hits = 0;
        if (k.length() > 0) {
            String low = k.toLowerCase();
            List<String[]> pages = new ArrayList<String[]>();
            synchronized (Gateway.class) {
                for (Map.Entry<String, String[]> e : seen.entrySet()) {
                    pages.add(new String[] {e.getKey(), e.getValue()[0], e.getValue()[1]});
                }
            }
            synchronized (s) {
                for (String[] a : s.saved) {
                    pages.add(new String[] {a[1], a[1], ""});
                }
            }
            for (String[] pg : pages) {
                String text = pg[2];
                int at = text.toLowerCase().indexOf(low);
                if (pg[0].toLowerCase().indexOf(low) < 0 && pg[1].toLowerCase().indexOf(low) < 0 && at < 0) {
                    continue;
                }
                hits++;
                sb.append("<p><a href=\"").append(esc(pg[0])).append("\">")
                        .append(esc(pg[1].length() > 0 ? pg[1] : pg[0])).append("</a>");
                if (at >= 0) {
                    int from = Math.max(0, at - 30);
                    sb.append("<br>").append(esc(text.substring(from, Math.min(text.length(), at + k.length() + 60))));
                }
                sb.append("</p>");
            }
        }
        sb.append("<p>").append(hits == 0 ? "没有找到" : "找到 " + hits + " 个结果").append(": ").append(esc(k)).append("</p>");
        return html(s, r, COMMAND + "search&keyword=" + urlEncode(k, "UTF-8"), doc("搜索: " + k, sb.toString()), null);
    }

    /**
     * custom_update: the recommendation list, which the client keeps as its favourite records
     * (favorec, DownloadStore.addFavorite; RecommendScreen reads them back joined with '`'): the
     * session's uploaded list, or the default one.
     */
    static Page recommendations(Session s, Req r) {
        List<String> list;
        synchronized (s) {
            list = new ArrayList<String>(s.favourites);
        }
        if (list.isEmpty()) {
            for (String rec : RECOMMENDATIONS) {
                list.add(rec.replace("%PORT%", String.valueOf(port)));
            }
        }
        return listPage(s, r, COMMAND + "custom_update", "推荐网站", list, null);
    }

    /**
     * A page of path|tag|label|level[|url] records sent as favorec commands and shown as a list:
     * folders (tag 2) in bold, entries as links to their url or to their path as a command.
     */
    static Page listPage(Session s, Req r, String path, String title, List<String> records, String[] more) {
        List<String[]> c = new ArrayList<String[]>();
        StringBuilder sb = new StringBuilder();
        for (String rec : records) {
            c.add(new String[] {"favorec", rec});
            String[] f = rec.split("\\|");
            if (f.length < 4) {
                sb.append("<p>").append(esc(rec)).append("</p>");
            } else if (f[1].equals("2")) {
                sb.append("<p><b>").append(esc(f[2])).append("</b></p>");
            } else {
                sb.append("<p><a href=\"").append(f.length > 4 ? "http://" + esc(f[4]) : COMMAND + esc(f[0]))
                        .append("\">").append(esc(f[2])).append("</a></p>");
            }
        }
        if (more != null) {
            c.add(more);
        }
        if (records.isEmpty()) {
            sb.append("<p>网上没有收藏。</p>");
        }
        return html(s, r, path, doc(title, sb.toString()), c);
    }

    static Page myDisk(Session s, Req r, String note) {
        StringBuilder sb = new StringBuilder(note);
        synchronized (s) {
            sb.append("<p><b>保存的地址</b></p>");
            if (s.saved.isEmpty()) {
                sb.append("<p>没有保存的地址。</p>");
            }
            for (String[] a : s.saved) {
                String kind = a[0].equals("img_url") ? "图片" : a[0].equals("link_url") ? "链接" : "页面";
                sb.append("<p>").append(kind).append(": <a href=\"").append(esc(a[1])).append("\">")
                        .append(esc(a[1])).append("</a></p>");
            }
            sb.append("<p><b>上传的文件</b></p>");
            int n = 0;
            for (Map.Entry<String, Upload> e : s.files.entrySet()) {
                if (e.getValue().data != null) {
                    n++;
                    sb.append("<p>").append(esc(e.getValue().name)).append(" (")
                            .append(e.getValue().data.length).append(" 字节)</p>");
                }
            }
            if (n == 0) {
                sb.append("<p>没有上传的文件。</p>");
            }
        }
        return html(s, r, COMMAND + "mydisk", doc("网络硬盘", sb.toString()), null);
    }

    /** The net-disk list for FilePickerCanvas: info "type|id|parentId|name" records, then info=check. */
    static Page syncDisk(Session s, Req r) {
        List<String[]> c = new ArrayList<String[]>();
        synchronized (s) {
            for (Map.Entry<String, Upload> e : s.files.entrySet()) {
                if (e.getValue().data != null) {
                    c.add(new String[] {"info", "1|" + e.getKey() + "|0|" + e.getValue().name});
                }
            }
        }
        c.add(new String[] {"info", "check"});
        Page p = new Page();
        p.path = COMMAND + "syncmdisk";
        p.body = new Body();
        for (String[] one : c) {
            p.body.command(one[0], one[1]);
        }
        return p;
    }

    /** The records of an uploaded favoData: DownloadStore.getFavoriteData joins them with '`'. */
    static List<String> favouriteRecords(String data) {
        List<String> l = new ArrayList<String>();
        if (data == null) {
            return l;
        }
        for (String rec : data.split("`")) {
            if (rec.trim().length() > 0) {
                l.add(rec);
            }
        }
        return l;
    }

    /** downloadFavo and getFavoInfo: the uploaded records back as favorec (and pt=favoinfo). */
    static Page favourites(Session s, Req r, boolean info) {
        List<String> list;
        synchronized (s) {
            list = new ArrayList<String>(s.favourites);
        }
        return listPage(s, r, COMMAND + (info ? "getFavoInfo" : "downloadFavo"), "网络收藏", list,
                info ? new String[] {"pt", "favoinfo"} : null);
    }

    /**
     * Download data for the client (dwurl, dwreferer, dwfilename, dwcookie): the address after its
     * redirects, its file name (Content-Disposition or the path) and the session's cookies for it.
     */
    static Page download(Session s, String url, String ref, Fetched got) {
        if (url == null || url.length() == 0) {
            return message(COMMAND + "download", "下载", "没有下载地址。");
        }
        String finalUrl = url;
        String name = null;
        String cookie = "";
        try {
            Fetched f = got;
            if (f == null) {
                f = fetch(s, url, "GET", null, null, ref, null, null, false);
            }
            finalUrl = f.url;
            if (f.disposition != null) {
                Matcher m = Pattern.compile("filename=\"?([^\";]+)").matcher(f.disposition);
                if (m.find()) {
                    name = m.group(1).trim();
                }
            }
            cookie = cookieHeader(s, new URI(finalUrl), null);
        } catch (Exception e) {
            return message(COMMAND + "download", "下载", "无法下载 " + url + " : " + e);
        }
        if (name == null) {
            String path = finalUrl;
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            name = urlDecode(path.substring(path.lastIndexOf('/') + 1));
            if (name.length() == 0) {
                name = "download";
            }
        }
        Page p = new Page();
        p.path = got != null ? url : COMMAND + "download&url=" + urlEncode(url, "UTF-8")
                + (ref == null ? "" : "&ref=" + urlEncode(ref, "UTF-8"));
        p.body = new Body();
        p.body.title("下载");
        p.body.command("dwurl", finalUrl);
        p.body.command("dwreferer", ref == null ? "" : ref);
        p.body.command("dwfilename", name);
        p.body.command("dwcookie", cookie);
        p.body.text("下载: " + name);
        return p;
    }

    /** The image at url scaled to (zoom + 1) screen widths, as a page of its own. */
    static Page fullImage(Session s, Req r, String url, int zoom) {
        if (url == null || url.length() == 0) {
            return message(COMMAND + "fullimg", "放大图片", "没有图片地址。");
        }
        String path = COMMAND + "fullimg&url=" + urlEncode(url, "UTF-8") + "&zoom=" + zoom;
        Page p = new Page();
        p.path = path;
        p.body = new Body();
        p.body.title("放大图片");
        Converter c = new Converter(s, r, p.body, url);
        byte[] data = c.imageData(url);
        BufferedImage img = null;
        try {
            img = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException ignored) {
        }
        if (img == null) {
            p.body.text("无法打开图片: " + url);
            return p;
        }
        int width = Math.min(4096, (Math.max(0, zoom) + 1) * r.displayInt("width", 240));
        int h = Math.max(1, img.getHeight() * width / img.getWidth());
        byte[] png = png(img, width, h);
        if (png == null) {
            p.body.text("无法打开图片: " + url);
            return p;
        }
        // A link around it lets 放大图片 pick it again; BrowserCanvas.getPageUrl turns the
        // "fullimg..." key back into "http...".
        p.body.open(4);
        p.body.bytes(80, url);
        p.body.close();
        p.body.image("fullimg" + url.substring(url.indexOf(':')), "", width, h, png);
        p.body.end(4);
        return p;
    }
}
