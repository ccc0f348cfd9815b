import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Through the stand-in gateway, in one started program: an HTML page of a local
 * origin laid out, its form filled in and sent, the search box and 打开→搜索, an image opened as a
 * page, 放大图片 and 设置→图片 无图. Answers the stand-in does not give (a page body of no announced
 * length, start-page content over two rounds) come from a gateway of the test's own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatewayPageJobTest {

    private static BrowserCanvas page;
    private static MainMenu app;
    private static String origin;
    private static String sent;

    @BeforeClass
    public static void start() throws Exception {
        // A 400×300 image. Its 4:3 shape makes every expected image key's height width*3/4.
        final byte[] image = Gateway.png(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), 400, 300);
        origin = EmulatorSupport.origin(new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    if (ex.getRequestURI().getPath().equals("/gone")) {
                        // A length of -1 sends the 404 with no body at all.
                        ex.sendResponseHeaders(404, -1);
                        ex.close();
                        return;
                    }
                    if (ex.getRequestURI().getPath().equals("/p.png")) {
                        Gateway.send(ex, 200, "image/png", null, image);
                    } else {
                        String body = "<p>Hello origin <a href=\"/more\">more</a></p><p><img src=\"/p.png\" alt=\"pic\"></p>"
                                + "<form action=\"/echo\" method=\"post\"><input name=\"user\" value=\"bob\">"
                                + "<input type=\"password\" name=\"pw\"><input type=\"checkbox\" name=\"agree\" value=\"yes\">"
                                + "<input type=\"radio\" name=\"c\" value=\"red\" checked><input type=\"radio\" name=\"c\" value=\"blue\">"
                                + "<select name=\"size\"><option value=\"s\">S<option value=\"l\">L</select>"
                                + "<input type=\"submit\" value=\"Send\"></form>";
                        if (ex.getRequestURI().getPath().equals("/echo")) {
                            // A urlencoded form body is one line, so the first line holds every
                            // field.
                            sent = new java.util.Scanner(ex.getRequestBody(), "UTF-8").nextLine();
                            body = "<p>got " + sent + "</p>";
                        }
                        Gateway.send(ex, 200, "text/html; charset=utf-8", null,
                                ("<html><head><title>Origin</title></head><body>" + body + "</body></html>").getBytes("UTF-8"));
                    }
                } catch (Exception e) {
                    ex.close();
                }
            }
        });
        page = EmulatorSupport.startHome();
        app = page.app;
    }

    /**
     * The first ImageItem of the layout, or null when there is none.
     */
    private static ImageItem image() {
        for (int i = 0; i < page.pageState.layoutItems.size(); i++) {
            if (page.pageState.layoutItems.elementAt(i) instanceof ImageItem) {
                return (ImageItem) page.pageState.layoutItems.elementAt(i);
            }
        }
        return null;
    }

    /** A gateway answer: the headers, the page events (the path, the end) and the page body block. */
    private static byte[] answer(String[] headers, String path, int announced, byte[] elements) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // headers holds name, value pairs in turn, so its length must be even; the count written
        // is the number of pairs.
        d.writeInt(headers.length / 2);
        for (int i = 0; i < headers.length; i++) {
            d.writeUTF(headers[i]);
        }
        d.writeByte(0);
        d.writeUTF(path);
        d.writeByte(-1);
        d.writeInt(1);
        d.writeInt(0);
        d.writeUTF("");
        // An announced length of 0 is the case where no length is given.
        d.writeInt(announced);
        d.writeInt(0);
        d.write(elements);
        // The int -1 after the element block closes the answer.
        d.writeInt(-1);
        return b.toByteArray();
    }

    /**
     * Opens an address of an origin of the test's own that is also the gateway: its HTML page goes
     * to the gateway, whose POSTs get the answers in turn.
     */
    private static void openThroughOwnGateway(final byte[][] answers) throws Exception {
        // Counts POSTs. Once the answers run out, the last one is sent again.
        final int[] posts = {0};
        String own = EmulatorSupport.origin(new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // The request body is read first (up to 1 MiB) so the exchange is consumed before
                // the reply.
                Gateway.readAll(ex.getRequestBody(), 1 << 20);
                if (ex.getRequestMethod().equals("GET")) {
                    Gateway.send(ex, 200, "text/html; charset=utf-8", null, "<html><body>own</body></html>".getBytes("UTF-8"));
                } else {
                    Gateway.send(ex, 200, "application/xml", null, answers[Math.min(posts[0]++, answers.length - 1)]);
                }
            }
        });
        String gateway = app.serverAddress;
        // serverAddress is host:port without the scheme. It is swapped only for this load and put
        // back in finally, so later tests use the usual gateway.
        app.serverAddress = own.substring("http://".length());
        try {
            page.openLink(own + "/own", true);
            EmulatorSupport.loaded(page);
        } finally {
            app.serverAddress = gateway;
        }
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void a_anHtmlPageIsLaidOutFromTheGatewayStream() throws Exception {
        page.openLink(origin + "/", true);
        EmulatorSupport.loaded(page);
        assertEquals("Origin", page.pageState.title);
        assertTrue(page.getAllText(), page.getAllText().startsWith("Hello origin more"));
        ImageItem image = image();
        // The key is the address plus "#width,height" with height width*3/4; a width of 234 gives
        // "#234,175".
        assertEquals(origin + "/p.png#" + image.getWidth() + "," + image.getWidth() * 3 / 4, image.key);
        assertTrue(page.pageState.imageCache.get(image.key) != null);
    }

    @Test
    public void b_anOriginErrorIsShownAsItsStatus() throws Exception {
        page.openLink(origin + "/gone", true);
        EmulatorSupport.loaded(page);
        assertEquals("404:Not Found", page.getAllText());
        page.navigate(-1);
        EmulatorSupport.loaded(page);
        assertEquals("Origin", page.pageState.title);
    }

    @Test
    public void c_theFilledFormReachesTheOrigin() throws Exception {
        // Starts from the focus the previous test left. Key 8 reaches user, then pw. Next, 8,5
        // ticks the box, 8,8,5 picks blue, and 8,5 opens the size list, where index 1 is l.
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.type("alice");
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.type("s3cret");
        EmulatorSupport.keys(Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5,
                Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        ((List) EmulatorSupport.waitFor(List.class)).setSelectedIndex(1, true);
        EmulatorSupport.command("确定");
        EmulatorSupport.waitFor(BrowserCanvas.class);
        // 8 moves to Send, and 5 submits.
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM5);
        EmulatorSupport.loaded(page);
        assertEquals("user=alice&pw=s3cret&agree=yes&c=blue&size=l", sent);
    }

    @Test
    public void d_theSearchBoxAndTheSearchPageAskTheGateway() throws Exception {
        app.handleMenuItem(app.homeItem, page);
        EmulatorSupport.loaded(page);
        EmulatorSupport.type("Hello origin");
        EmulatorSupport.loaded(page);
        assertEquals("搜索: Hello origin", page.pageState.title);
        assertTrue(page.getAllText().indexOf("找到 1 个结果") >= 0);
        app.handleMenuItem(app.searchItem, page);
        TextBox box = (TextBox) EmulatorSupport.waitFor(TextBox.class);
        // An empty keyword sends nothing: the title stays and the editor is shown again.
        box.setString("");
        EmulatorSupport.command("确定"); // an empty keyword is refused
        EmulatorSupport.loaded(page);
        assertEquals("搜索: Hello origin", page.pageState.title);
        EmulatorSupport.waitFor(TextBox.class);
        box.setString("alice");
        EmulatorSupport.command("确定");
        EmulatorSupport.loaded(page);
        assertEquals("搜索: alice", page.pageState.title);
        assertTrue(page.getAllText().indexOf("找到 1 个结果") >= 0);
    }

    @Test
    public void e_anImagePageIsZoomedAndTheNoImageModeShowsTheAltText() throws Exception {
        page.openLink(origin + "/p.png", true);
        EmulatorSupport.loaded(page);
        assertEquals(400, image().getWidth());
        app.handleMenuItem(app.zoomItem, page);
        ((List) EmulatorSupport.waitFor(List.class)).setSelectedIndex(0, true);
        EmulatorSupport.command("确定");
        EmulatorSupport.loaded(page);
        assertEquals("放大图片", page.pageState.title);
        int w = page.canvasWidth;
        assertEquals("fullimg" + origin.substring(4) + "/p.png#" + w + "," + w * 3 / 4, image().key);
        assertEquals(origin + "/p.png", page.getPageUrl());

        // Mode 0 is 无图; images are then shown by their alt text in brackets.
        EmulatorSupport.imageMode(page, 0);
        page.openLink(origin + "/?text", true);
        EmulatorSupport.loaded(page);
        assertEquals(0, DownloadStore.imageMode);
        assertTrue(page.getAllText().indexOf("[pic]") >= 0);
    }

    @Test
    public void f_ownGatewayAnswersAreReadWholeWithNoAnnouncedLengthAndOverTwoRounds() throws Exception {
        Gateway.Body body = new Gateway.Body();
        body.title("无长度");
        body.text("正文");
        // Announced length 0: the body must be read to the end of the stream.
        openThroughOwnGateway(new byte[][] {answer(new String[0], "http://127.0.0.1/zero", 0, body.finish())});
        assertEquals("无长度", page.pageState.title);
        assertEquals("正文", page.getAllText());

        // the first round's answer ends inside the content; the second round (same reqid) brings the rest
        body = new Gateway.Body();
        body.text("第一段");
        body.br();
        body.text("第二段");
        byte[] elements = body.finish();
        byte[] whole = answer(new String[] {"remain", "1", "reqid", "r1"}, Notifier.homeUrl, elements.length, elements);
        // This cut falls inside the elements. For example, 40 bytes of elements in a 100-byte
        // answer give 100 - 4 - 20 = 76.
        int cut = whole.length - 4 - elements.length / 2;
        // Saved here and put back at the end of the test.
        InputStream kept = BookDocument.resourceStream;
        // The second round's answer is four zero bytes, then the rest of the first answer.
        openThroughOwnGateway(new byte[][] {Arrays.copyOf(whole, cut),
                join(new byte[4], Arrays.copyOfRange(whole, cut, whole.length))});
        assertTrue(page.pageState.isHomePage());
        assertTrue(page.getAllText(), page.getAllText().indexOf("第一段第二段") >= 0);
        BookDocument.resourceStream = kept;
    }
}
