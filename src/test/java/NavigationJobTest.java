import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Job 5: links followed with 2/8 and 5, scrolling, back and forward (7/9 and the soft key),
 * refresh (*), stop and the start page's recent pages, on pages of a local origin server.
 * Its helpers serve the other job tests too.
 */
public class NavigationJobTest {

    static int hits;

    /**
     * Starts an origin server: /one links to /two and /long, /long is long, /slow answers late,
     * any other path is a page titled after it. Returns its base address.
     */
    static String origin() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    String path = ex.getRequestURI().getPath();
                    StringBuffer body = new StringBuffer("<html><head><title>");
                    if (path.equals("/one")) {
                        hits++;
                        body.append("One</title></head><body><p>first</p><a href=\"/two\">two</a><br><a href=\"/long\">long</a>");
                    } else {
                        if (path.equals("/slow")) {
                            Thread.sleep(1500);
                        }
                        body.append(path.substring(1)).append("</title></head><body>");
                        for (int i = 0; path.equals("/long") && i < 80; i++) {
                            body.append("<p>line ").append(i).append("</p>");
                        }
                    }
                    byte[] b = body.append("</body></html>").toString().getBytes("UTF-8");
                    ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    ex.sendResponseHeaders(200, b.length);
                    OutputStream out = ex.getResponseBody();
                    out.write(b);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the program and waits for its start page. */
    static BrowserCanvas startHome() throws Exception {
        EmulatorSupport.startApp();
        BrowserCanvas page = (BrowserCanvas) EmulatorSupport.waitFor(BrowserCanvas.class);
        for (int i = 0; i < 500 && !(page.pageState.isHomePage() && page.menu.leftItem != null); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        return page;
    }

    /** Waits until the load is over (no 停止 soft key) on the page of that title (null: start page). */
    static void waitTitle(BrowserCanvas page, String title) throws Exception {
        for (int i = 0; i < 500 && !(page.statusText == null && page.menu.rightItem != page.app.stopItem
                && (title == null ? page.pageState.isHomePage() : title.equals(page.pageState.title))); i++) {
            Thread.sleep(20);
        }
        assertEquals(title, page.pageState.title);
    }

    /** Left soft key, then 8 pressed top times and 5, then (sub >= 0) 8 sub times and 5. */
    static void menu(int top, int sub) throws Exception {
        EmulatorSupport.key(Notifier.leftSoftKey);
        for (int i = 0; i < top; i++) {
            EmulatorSupport.key(Canvas.KEY_NUM8);
        }
        EmulatorSupport.key(Canvas.KEY_NUM5);
        for (int i = 0; i < sub; i++) {
            EmulatorSupport.key(Canvas.KEY_NUM8);
        }
        if (sub >= 0) {
            EmulatorSupport.key(Canvas.KEY_NUM5);
        }
        Thread.sleep(200);
    }

    @Test
    public void linksScrollingBackForwardRefreshStopAndRecentPages() throws Exception {
        String base = origin();
        BrowserCanvas page = startHome();
        page.openLink(base + "/one", true); // as 打开→网址 does
        waitTitle(page, "One");
        EmulatorSupport.key(Canvas.KEY_NUM8);
        assertEquals(1, page.pageState.focusIndex);
        EmulatorSupport.key(Canvas.KEY_NUM2);
        assertEquals(0, page.pageState.focusIndex);
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM5);
        waitTitle(page, "long");
        int top = page.pageState.selectedIndex;
        EmulatorSupport.key(Canvas.KEY_NUM6);
        assertTrue(page.pageState.selectedIndex > top);

        EmulatorSupport.key(Canvas.KEY_NUM7);
        waitTitle(page, "One");
        EmulatorSupport.key(Canvas.KEY_NUM9);
        waitTitle(page, "long");
        assertEquals("后退", page.menu.rightItem.label);
        EmulatorSupport.key(Notifier.rightSoftKey);
        waitTitle(page, "One");

        int before = hits;
        EmulatorSupport.key(Canvas.KEY_STAR);
        for (int i = 0; i < 250 && hits == before; i++) {
            Thread.sleep(20);
        }
        assertTrue(hits > before);
        waitTitle(page, "One");
        // 打开→帮助 after the refresh, and back: the refreshed page is still in history
        menu(0, 7);
        EmulatorSupport.key(Canvas.KEY_NUM7);
        waitTitle(page, "One");

        page.openLink(base + "/slow", true);
        Thread.sleep(200);
        assertEquals("停止", page.menu.rightItem.label);
        EmulatorSupport.key(Notifier.rightSoftKey);
        Thread.sleep(2000);
        assertEquals("One", page.pageState.title);
        assertEquals(null, page.statusText);

        // back to the start page, whose 历史 lists the last page; its link ext:hist/0 opens it
        EmulatorSupport.key(Canvas.KEY_NUM7);
        waitTitle(page, null);
        assertEquals("long", page.recentPages[0].title);
        page.app.handleUrlCommand("ext:hist/0");
        waitTitle(page, "long");
    }
}
