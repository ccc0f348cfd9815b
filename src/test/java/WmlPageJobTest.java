import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * WML decks served as text/vnd.wap.wml by a local origin and fetched directly by
 * the started program (the address path of 打开→网址): a deck with its images and a link, its
 * forms sent with GET and POST with the cookie kept, an onenterforward redirect, an ontimer
 * refresh and the error page of an HTTP error.
 */
public class WmlPageJobTest {

    private static BrowserCanvas page;
    private static String origin;
    /** What the origin received: "METHOD path?query body cookie", one entry a request. */
    private static final Vector requests = new Vector();
    /**
     * Counts tick.wml answers, so each refresh shows a new number.
     */
    private static int ticks;

    @BeforeClass
    public static void start() throws Exception {
        // One 40×20 PNG, served for every path that has no card, a.png and b.png alike.
        final byte[] image = Gateway.png(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), 40, 20);
        origin = EmulatorSupport.origin(new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    String path = ex.getRequestURI().getPath();
                    // The format is "METHOD uri body cookie"; an empty body leaves two spaces, as
                    // the GET assertions expect.
                    requests.addElement(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                            + new String(Gateway.readAll(ex.getRequestBody(), 1 << 20), "UTF-8") + " "
                            + ex.getRequestHeaders().getFirst("Cookie"));
                    String card = null;
                    if (path.startsWith("/loop") && path.endsWith(".png")) {
                        // two image addresses that redirect to each other
                        ex.getResponseHeaders().add("Location", path.equals("/loop1.png") ? "loop2.png" : "loop1.png");
                        // A length of -1 sends the 302 with no body.
                        ex.sendResponseHeaders(302, -1);
                        ex.close();
                        return;
                    }
                    if (path.equals("/deck.wml")) {
                        // This cookie must come back on later requests, which the GET and POST
                        // assertions check.
                        ex.getResponseHeaders().add("Set-Cookie", "sid=w7; path=/");
                        // a.png has no size in the card, while b.png gives 40×20.
                        card = "<card title=\"首页\"><p>你好<a href=\"next.wml\">下一页</a><img src=\"a.png\" alt=\"a\"/><br/>完"
                                + "<img src=\"b.png\" width=\"40\" height=\"20\" alt=\"b\"/></p></card>";
                    } else if (path.equals("/pic.wml")) {
                        card = "<card title=\"图链\"><p><a href=\"next.wml\"><img src=\"a.png\" alt=\"red\"/></a></p></card>";
                    } else if (path.equals("/loop.wml")) {
                        card = "<card title=\"绕圈\"><p>图<img src=\"loop1.png\" alt=\"圈\"/></p></card>";
                    } else if (path.equals("/next.wml")) {
                        card = "<card title=\"下一页\"><p>到了</p></card>";
                    } else if (path.equals("/form.wml")) {
                        card = "<card title=\"表单\"><p><anchor>查<go href=\"echo?n=$(n)&amp;c=$(c)\"/></anchor>"
                                + "<anchor>发<go href=\"echo\" method=\"post\"><postfield name=\"n\" value=\"$(n)\"/>"
                                + "<postfield name=\"c\" value=\"$(c)\"/></go></anchor><input name=\"n\" value=\"张三\"/>"
                                + "<select name=\"c\"><option value=\"a\">甲</option><option value=\"b\">乙</option></select></p></card>";
                    } else if (path.equals("/echo")) {
                        card = "<card title=\"结果\"><p>" + ex.getRequestMethod() + "</p></card>";
                    } else if (path.equals("/go.wml")) {
                        card = "<card title=\"跳转\" onenterforward=\"next.wml\"><p>跳转中</p></card>";
                    } else if (path.equals("/tick.wml")) {
                        // WML timer values are in tenths of a second, so 10 refreshes the card
                        // about every second.
                        card = "<card title=\"刷新\" ontimer=\"tick.wml\"><timer value=\"10\"/><p>第" + ++ticks + "次</p></card>";
                    }
                    // Any path without a card gets the image, missing.wml included, which is sent
                    // with 404.
                    byte[] b = card == null ? image : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><wml>" + card + "</wml>").getBytes("UTF-8");
                    Gateway.send(ex, path.equals("/missing.wml") ? 404 : 200,
                            card != null ? "text/vnd.wap.wml; charset=utf-8" : "image/png", null, b);
                } catch (Exception e) {
                    // Any failure still ends the exchange, so the request does not hang.
                    ex.close();
                }
            }
        });
        page = EmulatorSupport.startHome();
    }

    /** Opens an address as 打开→网址 does and waits until the page with the title is shown. */
    private static void open(String path, String title) throws Exception {
        page.openLink(origin + path, true);
        shown(title);
    }

    private static void shown(String title) throws Exception {
        // Waits up to 10 s for the title, then for loading to end, before the checks.
        for (int i = 0; i < 500 && !title.equals(page.pageState.title); i++) {
            Thread.sleep(20);
        }
        EmulatorSupport.loaded(page);
        assertEquals(title, page.pageState.title);
    }

    private static String last() {
        return (String) requests.lastElement();
    }

    @Test
    public void aDeckOpensWithItsImagesAndItsLinkOpens() throws Exception {
        open("/deck.wml", "首页");
        assertEquals("你好下一页完", page.getAllText());
        for (int i = 0; i < page.pageState.layoutItems.size(); i++) {
            if (page.pageState.layoutItems.elementAt(i) instanceof ImageItem) {
                ImageItem im = (ImageItem) page.pageState.layoutItems.elementAt(i);
                assertNotNull(page.pageState.imageCache.get(im.key));
                // a.png has no size in the card, so its key ends in 0,0.
                if (im.key.endsWith("a.png#0,0")) {
                    // the sizeless image gets its 20 px and the line after it moves below it
                    assertEquals(im.y + 20, ((Box) page.pageState.layoutItems.elementAt(i + 1)).y);
                }
            }
        }
        EmulatorSupport.key(Canvas.KEY_NUM5);
        shown("下一页");
        assertEquals(origin + "/next.wml", page.pageState.path);
        // The cookie from deck.wml goes along; the empty body leaves two spaces.
        assertEquals("GET /next.wml  sid=w7;", last());
    }

    @Test
    public void anImageWhoseAddressesRedirectInACircleEndsTheLoad() throws Exception {
        open("/loop.wml", "绕圈");
        // The redirect loop cancels the load; only the text 图 remains, without the alt 圈.
        assertTrue(page.pageLoader.cancelled);
        assertEquals("图", page.getAllText());
    }

    @Test
    public void inTheNoImageModeAnImageLinkShowsItsAltTextAndOpens() throws Exception {
        // Mode 3 is set back at the end so that the other tests in this class are not affected.
        EmulatorSupport.imageMode(page, 0);
        open("/pic.wml", "图链");
        assertEquals("red", page.getAllText());
        EmulatorSupport.key(Canvas.KEY_NUM5);
        shown("下一页");
        EmulatorSupport.imageMode(page, 3);
    }

    @Test
    public void aWmlFormIsSentDirectlyWithGetAndPostAndTheCookie() throws Exception {
        // deck.wml is opened first so the sid cookie is set before the form goes out.
        open("/deck.wml", "首页");
        open("/form.wml", "表单");
        // 5 on the first anchor, 查, sends a GET with the input's value and the first option.
        EmulatorSupport.key(Canvas.KEY_NUM5);
        shown("结果");
        // 张三 goes out as UTF-8 percent escapes; c=a is the first option's value.
        assertEquals("GET /echo?n=%E5%BC%A0%E4%B8%89&c=a  sid=w7;", last());
        open("/form.wml", "表单");
        // 8 moves to the second anchor, 发, which posts the same fields in the body.
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM5);
        shown("结果");
        assertEquals("POST /echo n=%E5%BC%A0%E4%B8%89&c=a sid=w7;", last());
    }

    @Test
    public void onenterforwardOpensItsTarget() throws Exception {
        // The title waited for is next.wml's, so the redirect ran with no key pressed.
        open("/go.wml", "下一页");
        assertEquals(origin + "/next.wml", page.pageState.path);
    }

    @Test
    public void ontimerRefreshesTheCardAfterItsDelay() throws Exception {
        long started = System.currentTimeMillis();
        page.openLink(origin + "/tick.wml", true);
        // Waits up to 10 s for the third answer.
        for (int i = 0; i < 500 && page.getAllText().indexOf("第3次") < 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("第3次", page.getAllText());
        // The third answer comes after two refreshes of 10 tenths each, so at 2000 ms or later.
        assertTrue(System.currentTimeMillis() - started >= 2000);
        page.cancelLoad();
    }

    @Test
    public void anHttpErrorShowsTheErrorPage() throws Exception {
        page.openLink(origin + "/missing.wml", true);
        for (int i = 0; i < 500 && page.getAllText().indexOf("404") < 0; i++) {
            Thread.sleep(20);
        }
        // The error page shows the status code and the HTTP reason phrase.
        assertEquals("404:Not Found", page.getAllText());
    }
}
