import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Links followed with 2/8 and 5, scrolling, back and forward (7/9 and the soft key),
 * refresh (*), stop and the start page's recent pages, on pages of a local origin server.
 * Its origin serves the other job tests too.
 */
public class NavigationJobTest {

    /**
     * Counts requests for /one, so a refresh can be shown to reach the server. It is static, so
     * compare against an earlier reading.
     */
    static int hits;

    /**
     * Starts an origin server: /one links to /two and /long, /long is long, /slow answers late,
     * any other path is a page titled after it. Returns its base address.
     */
    static String origin() throws Exception {
        return EmulatorSupport.origin(new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    String path = ex.getRequestURI().getPath();
                    StringBuffer body = new StringBuffer("<html><head><title>");
                    if (path.equals("/one")) {
                        hits++;
                        body.append("One</title></head><body><p>first</p><a href=\"/two\">two</a><br><a href=\"/long\">long</a>");
                    } else {
                        if (path.equals("/slow")) {
                            // The delay keeps /slow loading long enough for the stop key to act.
                            Thread.sleep(1500);
                        }
                        body.append(path.substring(1)).append("</title></head><body>");
                        // Eighty paragraphs make /long taller than the screen, so scrolling has
                        // somewhere to go.
                        for (int i = 0; path.equals("/long") && i < 80; i++) {
                            body.append("<p>line ").append(i).append("</p>");
                        }
                    }
                    // The charset is stated to match the UTF-8 bytes of the body.
                    Gateway.send(ex, 200, "text/html; charset=utf-8", null,
                            body.append("</body></html>").toString().getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Whether the page's content area of the screen holds anything but the background. */
    static boolean bodyDrawn(BrowserCanvas page) throws Exception {
        // topBarHeight is private. It gives the row where the content area starts.
        java.lang.reflect.Field top = BrowserCanvas.class.getDeclaredField("topBarHeight");
        top.setAccessible(true);
        page.paintMode = 3;
        Image screen = EmulatorSupport.screen();
        int[] rgb = new int[page.contentWidth * page.contentHeight];
        screen.getRGB(rgb, 0, page.contentWidth, 0, top.getInt(page), page.contentWidth, page.contentHeight);
        for (int i = 0; i < rgb.length; i++) {
            // Only the colour bits are compared, so the alpha value does not matter.
            if ((rgb[i] & 0xffffff) != MainMenu.backgroundColor) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void linksScrollingBackForwardRefreshStopAndRecentPages() throws Exception {
        String base = origin();
        BrowserCanvas page = EmulatorSupport.startHome();
        page.openLink(base + "/one", true); // as 打开→网址 does
        EmulatorSupport.waitTitle(page, "One");
        // 8 moves focus to the second link, and 2 moves it back to the first.
        EmulatorSupport.key(Canvas.KEY_NUM8);
        assertEquals(1, page.pageState.focusIndex);
        EmulatorSupport.key(Canvas.KEY_NUM2);
        assertEquals(0, page.pageState.focusIndex);
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM5);
        EmulatorSupport.waitTitle(page, "long");
        int top = page.pageState.selectedIndex;
        // 6 scrolls down, so the selected row moves further into the page.
        EmulatorSupport.key(Canvas.KEY_NUM6);
        assertTrue(page.pageState.selectedIndex > top);

        // 7 goes back and 9 goes forward.
        EmulatorSupport.key(Canvas.KEY_NUM7);
        EmulatorSupport.waitTitle(page, "One");
        EmulatorSupport.key(Canvas.KEY_NUM9);
        EmulatorSupport.waitTitle(page, "long");
        // Once there is a page behind, the right soft key reads 后退 and goes back.
        assertEquals("后退", page.menu.rightItem.label);
        EmulatorSupport.key(Notifier.rightSoftKey);
        EmulatorSupport.waitTitle(page, "One");

        int before = hits;
        // * refreshes. Wait up to 5 s for the server to see another /one request.
        EmulatorSupport.key(Canvas.KEY_STAR);
        for (int i = 0; i < 250 && hits == before; i++) {
            Thread.sleep(20);
        }
        assertTrue(hits > before);
        EmulatorSupport.waitTitle(page, "One");
        // 打开→帮助 after the refresh, and back: the refreshed page is still in history
        EmulatorSupport.menu(0, 7);
        EmulatorSupport.key(Canvas.KEY_NUM7);
        EmulatorSupport.waitTitle(page, "One");

        page.openLink(base + "/slow", true);
        Thread.sleep(200);
        // While /slow is still loading, the right soft key turns into 停止.
        assertEquals("停止", page.menu.rightItem.label);
        EmulatorSupport.key(Notifier.rightSoftKey);
        // Wait beyond the 1.5 s delay. The stopped load must neither replace the page nor leave a
        // status line.
        Thread.sleep(2000);
        assertEquals("One", page.pageState.title);
        assertEquals(null, page.statusText);
        // a scroll to an offset leaves focus one past the last link: the page is drawn all the same
        page.scrollToOffset(0);
        assertTrue(bodyDrawn(page));

        // back to the start page, whose 历史 lists the last page; its link ext:hist/0 opens it
        EmulatorSupport.key(Canvas.KEY_NUM7);
        // The start page has no title.
        EmulatorSupport.waitTitle(page, null);
        assertEquals("long", page.recentPages[0].title);
        page.app.handleUrlCommand("ext:hist/0");
        EmulatorSupport.waitTitle(page, "long");

        // with the five history slots full, 主页 and the 历史 entry of a page in the back stack
        // (one origin a page: the list keeps one page a host): saving the start page drops the
        // oldest slot, and the chosen page opens all the same
        for (int i = 1; i <= 5; i++) {
            page.openLink(EmulatorSupport.origin("<html><head><title>p" + i + "</title></head><body>p" + i + "</body></html>"), true);
            EmulatorSupport.waitTitle(page, "p" + i);
        }
        page.app.handleMenuItem(page.app.homeItem, page);
        EmulatorSupport.waitTitle(page, null);
        // Recent pages are listed newest first (p5, p4, p3), so p3 is entry 2.
        assertEquals("p3", page.recentPages[2].title);
        page.app.handleUrlCommand("ext:hist/2");
        EmulatorSupport.waitTitle(page, "p3");

        // a page shown through loadState (as a saved page opens) has no source: 主页 builds the
        // start page all the same, and back returns to that page
        BookDocument saved = new BookDocument();
        page.saveStateTo(saved);
        page.loadState(saved);
        page.app.handleMenuItem(page.app.homeItem, page);
        EmulatorSupport.waitTitle(page, null);
        EmulatorSupport.key(Canvas.KEY_NUM7);
        EmulatorSupport.waitTitle(page, "p3");
    }

    @Test
    public void theOldestPageOfAFullHistoryOpensAgain() throws Exception {
        BrowserCanvas page = EmulatorSupport.startHome();
        // the start page, then p0 … p5: saving p4 as p5 opens drops the start page, p0 is oldest
        String[] pages = new String[page.historySize + 1];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = EmulatorSupport.origin("<html><head><title>p" + i + "</title></head><body>p" + i + "</body></html>");
            page.openLink(pages[i], true);
            EmulatorSupport.waitTitle(page, "p" + i);
        }
        // Reopening the oldest page must still load it.
        page.openLink(pages[0], true);
        EmulatorSupport.waitTitle(page, "p0");
    }
}
