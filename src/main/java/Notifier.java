import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: alerts, resource images, skins and bars, soft keys, string, number, stream and
 * URL helpers, the client's identity and the in-memory start-page lists.
 */
public final class Notifier {

    /** The start page; "_login" appended is its login address. */
    public static String homeUrl = "http://command/command=startpage";

    /** Splits a request into several POSTs and copied text into several clipboard entries. */
    public static String separator = "\u0001";

    public static final int CHUNK_SIZE = 10240;

    public static int maxInputLength = 1024;

    /** Soft-key codes of the device (MicroEmulator's default device: -6 left, -7 right). */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;

    public static String sessionId;
    public static RecordStore storage;
    public static boolean marqueeFlag;
    public static boolean skipDecode;
    public static int currentSkin;

    /** The start page's bookmarks: Object[] {title, url, Boolean flag, Integer record id}. */
    public static Vector bookmarkEntries = new Vector();

    /** The stored favourite records, as DownloadStore.fillFavorites copies them. */
    public static Vector favoritesList = new Vector();

    /**
     * One row per skin (标准, 淡色, 淡紫色, 黑色, 桔黄色, 青色). Index 0 fills the bars, 2 the progress
     * bar, 3 and 4 are the progress text on and off the fill, 5 and 22 text on the bars, 6 and 10
     * the scroll thumb's edge and fill, 11 and 12 the focus background and text, 13 links, 18 and
     * 19 a select list's arrow and its box.
     */
    public static int[][] palettes = {
            skin(0x3366cc, 0xccddff, 0x0000cc, 0xffffff),
            skin(0x99bbdd, 0xeef4fa, 0x225588, 0x000000),
            skin(0xb399d9, 0xf0e8fa, 0x553399, 0x000000),
            skin(0x202020, 0x808080, 0x000080, 0xffffff),
            skin(0xff9900, 0xffe0b0, 0xb35900, 0xffffff),
            skin(0x009999, 0xccf0f0, 0x006666, 0xffffff)};

    public static Image folderImage = loadImage("/3.png");
    public static Image bookmarkImage = loadImage("/4.png");

    /** User-Agent headers by setting: none, this phone's, and two others for picky sites. */
    public static String[] userAgents = {"", buildUserAgent(),
            buildUserAgent() + " UP.Browser/6.2", "Mozilla/5.0 (" + getPlatform() + ")"};

    private static int[] skin(int bar, int light, int dark, int barText) {
        return new int[] {bar, light, light, dark, barText, barText, light, bar, light, dark, bar,
                bar, barText, dark, bar, light, dark, barText, barText, bar, bar, light, barText};
    }

    public static void showAlert(Display display, String text, Displayable next) {
        showAlert(display, text, next, 2000);
    }

    /** A null next screen returns to the current one when the alert ends. */
    public static void showAlert(final Display display, String text, final Displayable next, int timeout) {
        final Alert alert = new Alert(null, text, null, null);
        alert.setTimeout(timeout);
        if (next == null) {
            display.setCurrent(alert);
        } else {
            // MicroEmulator's setCurrent(alert, next) never hides the current screen, so a form's
            // text field would keep taking the keys: next is shown first, then the alert over it.
            display.setCurrent(next);
            display.callSerially(new Runnable() {
                public void run() {
                    display.setCurrent(alert, next);
                }
            });
        }
    }

    /**
     * Fills a bar with the colour, lighter towards the top. The image is null in every call.
     */
    public static void fillBar(int color, Graphics g, Image image, int x, int width, int y, int height) {
        for (int i = 0; i < height; i++) {
            g.setColor(shade(color, i, height));
            g.drawLine(x, y + i, x + width - 1, y + i);
        }
    }

    /** The same bar as the box behind a select list's arrow; the caller draws the arrow. */
    public static void drawArrow(int color, Image image, OffsetGraphics g, int x, int width, int y, int height) {
        for (int i = 0; i < height; i++) {
            g.setColor(shade(color, i, height));
            g.drawLine(x, y + i, x + width - 1, y + i);
        }
    }

    /** Line i of a bar: the top line lies half way to white, the bottom line is the colour. */
    private static int shade(int color, int i, int height) {
        int k = (height - i) * 128 / height;
        int r = color >> 16 & 0xff, g = color >> 8 & 0xff, b = color & 0xff;
        return (r + (255 - r) * k / 256) << 16 | (g + (255 - g) * k / 256) << 8 | (b + (255 - b) * k / 256);
    }

    /** Returns null when the resource cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static Image scaleImage(Image src, int width, int height) {
        int w = src.getWidth(), h = src.getHeight();
        int[] in = new int[w * h];
        src.getRGB(in, 0, w, 0, 0, w, h);
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[y * width + x] = in[y * h / height * w + x * w / width];
            }
        }
        return Image.createRGBImage(out, width, height, true);
    }

    public static void clearList(List list) {
        list.deleteAll();
    }

    /** Called with every key; the soft-key codes are fixed, so nothing is learnt from it. */
    public static void recordKey(int keyCode) {
    }

    public static String concat(String a, String b) {
        return new StringBuffer(a).append(b).toString();
    }

    public static String concat3(String a, String b, String c) {
        return new StringBuffer(a).append(b).append(c).toString();
    }

    public static String concat4(String a, String b, String c, String d) {
        return new StringBuffer(a).append(b).append(c).append(d).toString();
    }

    public static String join(String a, String b, String c, String d, String e) {
        return new StringBuffer(a).append(b).append(c).append(d).append(e).toString();
    }

    /**
     * Splits at every occurrence of the delimiter and keeps empty pieces, so "a`b`" gives "a", "b"
     * and "".
     */
    public static String[] split(String text, String delimiter) {
        Vector parts = new Vector();
        int start = 0, i;
        while ((i = text.indexOf(delimiter, start)) >= 0) {
            parts.addElement(text.substring(start, i));
            start = i + delimiter.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** True for null and for text of whitespace only. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * Type 1: every character is ASCII. Type 2: the text holds a letter or a digit. A line breaks
     * at a space only before a word that passes both, so Chinese text breaks anywhere.
     */
    public static boolean isCharType(String text, int type) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (type == 1 && c >= 128) {
                return false;
            }
            if (type == 2 && (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')) {
                return true;
            }
        }
        return type == 1;
    }

    /** Returns the text as it is given. */
    public static String formatText(int mode, String text) {
        return text;
    }

    /** Returns 0 when the text is not a number. */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Sorts in place and returns the same array. */
    public static int[] sortArray(int[] a) {
        for (int i = 1; i < a.length; i++) {
            int v = a[i], j = i;
            for (; j > 0 && a[j - 1] > v; j--) {
                a[j] = a[j - 1];
            }
            a[j] = v;
        }
        return a;
    }

    /** Whether the sorted array holds the value. */
    public static boolean inRange(int value, int[] sorted) {
        int lo = 0, hi = sorted.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            if (sorted[mid] == value) {
                return true;
            }
            if (sorted[mid] < value) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return false;
    }

    /**
     * The prefix, when not null, followed by the stream's bytes, at most maxLen of them (0 reads to
     * the end).
     */
    public static byte[] readStream(byte[] prefix, InputStream in, int maxLen) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (prefix != null) {
            out.write(prefix, 0, prefix.length);
        }
        byte[] buf = new byte[1024];
        int total = 0, n;
        while ((maxLen <= 0 || total < maxLen)
                && (n = in.read(buf, 0, maxLen <= 0 ? buf.length : Math.min(buf.length, maxLen - total))) > 0) {
            out.write(buf, 0, n);
            total += n;
        }
        return out.toByteArray();
    }

    /** A byte block of the gateway stream: an int32 length, then that many bytes. */
    public static byte[] readByteArray(DataInputStream in) throws IOException {
        int length = in.readInt();
        byte[] data = new byte[length > 0 ? length : 0];
        in.readFully(data);
        return data;
    }

    public static String readUtf8(byte[] data) throws IOException {
        return new String(data, "UTF-8");
    }

    /** Resolves a relative address against the page's absolute URL. */
    public static String resolveUrl(String base, String location) {
        if (location.indexOf("://") > 0) {
            return location;
        }
        int scheme = base.indexOf("://");
        if (location.startsWith("//")) {
            return base.substring(0, scheme + 1) + location;
        }
        int hostEnd = base.indexOf('/', scheme + 3);
        if (hostEnd < 0) {
            hostEnd = base.length();
        }
        String path = base.substring(hostEnd);
        int cut = path.indexOf('#');
        if (location.startsWith("#")) {
            return base.substring(0, hostEnd) + (cut < 0 ? path : path.substring(0, cut)) + location;
        }
        if (path.indexOf('?') >= 0) {
            cut = path.indexOf('?');
        }
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        if (location.startsWith("?")) {
            return base.substring(0, hostEnd) + path + location;
        }
        if (!location.startsWith("/")) {
            location = path.substring(0, path.lastIndexOf('/') + 1) + location;
            if (!location.startsWith("/")) {
                location = "/" + location;
            }
        }
        int query = location.indexOf('?');
        String rest = "";
        if (query >= 0) {
            rest = location.substring(query);
            location = location.substring(0, query);
        }
        int i;
        while ((i = location.indexOf("/./")) >= 0) {
            location = location.substring(0, i) + location.substring(i + 2);
        }
        while ((i = location.indexOf("/../")) >= 0) {
            int j = location.lastIndexOf('/', i - 1);
            location = (j < 0 ? "" : location.substring(0, j)) + location.substring(i + 3);
        }
        return base.substring(0, hostEnd) + location + rest;
    }

    /** {host[:port], path}, the path "/" when the URL has none. */
    public static String[] splitHostPath(String url) {
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int slash = url.indexOf('/', start);
        if (slash < 0) {
            return new String[] {url.substring(start), "/"};
        }
        return new String[] {url.substring(start, slash), url.substring(slash)};
    }

    /**
     * Puts the variables into a WML address: $name, $(name) and $(name:conv); $$ is a dollar sign.
     * Values are URL-encoded unless the conversion is noesc or unesc; unknown ones are left out.
     */
    public static String expandParams(String url, Hashtable vars) {
        StringBuffer sb = new StringBuffer();
        int i = 0, n = url.length();
        while (i < n) {
            char c = url.charAt(i++);
            if (c != '$' || i >= n) {
                sb.append(c);
                continue;
            }
            if (url.charAt(i) == '$') {
                sb.append('$');
                i++;
                continue;
            }
            String name;
            if (url.charAt(i) == '(') {
                int end = url.indexOf(')', i);
                if (end < 0) {
                    sb.append(c);
                    continue;
                }
                name = url.substring(i + 1, end);
                i = end + 1;
            } else {
                int end = i;
                while (end < n && isNameChar(url.charAt(end))) {
                    end++;
                }
                name = url.substring(i, end);
                i = end;
            }
            String conv = "";
            int colon = name.indexOf(':');
            if (colon >= 0) {
                conv = name.substring(colon + 1);
                name = name.substring(0, colon);
            }
            String value = vars == null ? null : (String) vars.get(name);
            if (value != null) {
                sb.append(conv.startsWith("n") || conv.startsWith("u") ? value : encodeUrl(value));
            }
        }
        return sb.toString();
    }

    private static boolean isNameChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_';
    }

    /** name=value pairs joined with '&', both URL-encoded; "" for no fields. */
    public static String buildQuery(NameValue[] fields) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; fields != null && i < fields.length; i++) {
            if (fields[i] != null) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encodeUrl(fields[i].name)).append('=').append(encodeUrl(fields[i].value));
            }
        }
        return sb.toString();
    }

    /** Percent-encodes the UTF-8 bytes of everything but letters, digits and -_.!~*'(). */
    public static String encodeUrl(String text) {
        if (text == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || "-_.!~*'()".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** Escapes &, < and >, and in an attribute also both quotes; null gives "". */
    public static String escapeXml(String text, boolean attribute) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (attribute && c == '"') {
                sb.append("&quot;");
            } else if (attribute && c == '\'') {
                sb.append("&apos;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** {MIME type in lower case, charset or null}; both null without a header. */
    public static String[] parseContentType(String header) {
        String[] result = new String[2];
        if (header == null) {
            return result;
        }
        String[] parts = split(header, ";");
        result[0] = parts[0].trim().toLowerCase();
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.toLowerCase().startsWith("charset=")) {
                result[1] = part.substring(8).trim();
            }
        }
        return result;
    }

    /** A one-card WML page showing the text. */
    public static InputStream messagePage(String text) {
        String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wml><card><p>"
                + escapeXml(text, false) + "</p></card></wml>";
        try {
            return new ByteArrayInputStream(page.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new ByteArrayInputStream(page.getBytes());
        }
    }

    /** The last path segment, without query and fragment. */
    public static String fileNameFromUrl(String url) {
        int end = url.length(), i;
        if ((i = url.indexOf('?')) >= 0) {
            end = i;
        }
        if ((i = url.indexOf('#')) >= 0 && i < end) {
            end = i;
        }
        String path = url.substring(0, end);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Typed input is an address when it has a scheme, or a dot and no space; else a keyword. */
    public static boolean checkUrl(String url, Displayable screen) {
        return url.indexOf("://") > 0 || url.indexOf('.') > 0 && url.indexOf(' ') < 0;
    }

    public static boolean isMedia(String text) {
        String lower = text.trim().toLowerCase();
        String[] types = {".mp3", ".mid", ".wav", ".amr", ".aac", ".3gp", ".mp4"};
        for (int i = 0; i < types.length; i++) {
            if (lower.endsWith(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Digits with an optional leading '+'; mode 0, the only one used, is a single number. */
    public static boolean isValidPhoneNumber(String tel, int mode) {
        for (int i = 0; i < tel.length(); i++) {
            char c = tel.charAt(i);
            if ((c < '0' || c > '9') && !(c == '+' && i == 0)) {
                return false;
            }
        }
        return true;
    }

    public static String getVersion() {
        return "1.0";
    }

    public static String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    public static String buildUserAgent() {
        return getPlatform() + " Profile/MIDP-2.0 Configuration/CLDC-1.1";
    }

    /** Adds the bookmark to the start page's list, or replaces the one with the same id. */
    public static void registerDownload(int id, String title, String url, boolean flag) {
        Object[] entry = {title, url, new Boolean(flag), new Integer(id)};
        int i = indexOfBookmark(id);
        if (i < 0) {
            bookmarkEntries.addElement(entry);
        } else {
            bookmarkEntries.setElementAt(entry, i);
        }
    }

    public static void unregisterDownload(int id) {
        int i = indexOfBookmark(id);
        if (i >= 0) {
            bookmarkEntries.removeElementAt(i);
        }
    }

    /** Whether a bookmark of the start page's list has this address with its flag set. */
    public static boolean isDownloadUrl(String url) {
        for (int i = 0; i < bookmarkEntries.size(); i++) {
            Object[] entry = (Object[]) bookmarkEntries.elementAt(i);
            if (url.equals(entry[1]) && ((Boolean) entry[2]).booleanValue()) {
                return true;
            }
        }
        return false;
    }

    private static int indexOfBookmark(int id) {
        for (int i = 0; i < bookmarkEntries.size(); i++) {
            if (((Integer) ((Object[]) bookmarkEntries.elementAt(i))[3]).intValue() == id) {
                return i;
            }
        }
        return -1;
    }

    /** Sends the text as an SMS (WMA) on a thread of its own, then tells whether it went. */
    public static void sendSms(final String tel, final String msg) {
        new Thread() {
            public void run() {
                javax.wireless.messaging.MessageConnection conn = null;
                try {
                    conn = (javax.wireless.messaging.MessageConnection) javax.microedition.io.Connector.open("sms://" + tel);
                    javax.wireless.messaging.TextMessage message = (javax.wireless.messaging.TextMessage) conn
                            .newMessage(javax.wireless.messaging.MessageConnection.TEXT_MESSAGE);
                    message.setPayloadText(msg);
                    conn.send(message);
                    showAlert(MainMenu.display, "短信已发送", null);
                } catch (Exception e) {
                    showAlert(MainMenu.display, "短信发送失败", null);
                } finally {
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }.start();
    }
}
