import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Through the stand-in gateway, in one started program: favourites sync
 * (getFavoInfo, uploadFavo, downloadFavo), 存到网盘 and 网络硬盘, 清除Cookie, and 邮件 (sendwp).
 * The origin pages come from a local server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatewayCommandJobTest {

    /**
     * Shared across the ordered tests. Each test starts from the page the previous one left.
     */
    private static BrowserCanvas page;
    private static MainMenu app;
    private static String origin;

    @BeforeClass
    public static void start() throws Exception {
        // /set sets cookie id=7. Every page echoes the Cookie header it got, "null" when none was
        // sent, and /plain has no links.
        origin = EmulatorSupport.origin(new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    String path = ex.getRequestURI().getPath();
                    String cookie = ex.getRequestHeaders().getFirst("Cookie");
                    if (path.equals("/set")) {
                        ex.getResponseHeaders().add("Set-Cookie", "id=7; Path=/");
                    }
                    String body = "<html><head><title>Origin</title></head><body>" + (path.equals("/plain") ? ""
                            : "<p><a href=\"/set\">set</a></p><p><a href=\"/show\">show</a></p>")
                            + "<p>cookie=" + cookie + "</p></body></html>";
                    Gateway.send(ex, 200, "text/html; charset=utf-8", null, body.getBytes("UTF-8"));
                } catch (Exception e) {
                    // Closing on failure ends the exchange instead of leaving the client waiting.
                    ex.close();
                }
            }
        });
        page = EmulatorSupport.startHome();
        app = page.app;
    }

    @Test
    public void c_favouritesUploadAndDownloadAfterSync() throws Exception {
        // Favourites must be non-empty before the sync, since the round trip is checked by
        // equality.
        String kept = DownloadStore.getFavoriteData(); // the recommendations custom_update gave
        assertTrue(kept.length() > 0);
        app.handleMenuItem(app.bookmarkItem, page);
        EmulatorSupport.waitFor(BookmarkScreen.class);
        EmulatorSupport.menu(6, -1); // 同步管理: getFavoInfo, pt=favoinfo adds 上传/下载
        EmulatorSupport.loaded(page);
        assertEquals(1, page.pageState.version);
        app.handleMenuItem(app.uploadItem, page);
        EmulatorSupport.loaded(page);
        // Clearing locally first proves the data came back from the download.
        DownloadStore.clearFavorites();
        app.handleMenuItem(app.downloadFavoritesItem, page);
        EmulatorSupport.loaded(page);
        assertEquals(kept, DownloadStore.getFavoriteData());
    }

    @Test
    public void a_saveToDiskListsTheAddressesAndDelckForgetsCookies() throws Exception {
        page.openLink(origin + "/", true);
        EmulatorSupport.loaded(page);
        app.handleMenuItem(app.saveToDiskItem, page);
        EmulatorSupport.loaded(page);
        assertEquals("网络硬盘", page.pageState.title);
        // The list includes the page's link addresses, such as /set.
        assertTrue(page.getAllText().indexOf(origin + "/set") >= 0);

        page.openLink(origin + "/", true);
        EmulatorSupport.loaded(page);
        // The first link is set; key 8 moves the focus to show.
        EmulatorSupport.key(Canvas.KEY_NUM5); // set
        EmulatorSupport.loaded(page);
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM5); // show
        EmulatorSupport.loaded(page);
        assertTrue(page.getAllText().indexOf("cookie=id=7") >= 0);
        app.handleMenuItem(app.clearCookieItem, page);
        EmulatorSupport.loaded(page);
        page.navigate(-1);
        // A fresh request after clearing; "cookie=null" means no Cookie header was sent.
        app.handleMenuItem(app.refreshItem, page);
        EmulatorSupport.loaded(page);
        assertTrue(page.getAllText(), page.getAllText().indexOf("cookie=null") >= 0);
    }

    @Test
    public void b_mmsIsSentThroughTheGateway() throws Exception {
        page.openLink(origin + "/plain", true);
        EmulatorSupport.loaded(page);
        app.handleMenuItem(app.mailItem, page);
        // The key walk follows the mail form's field order: number, then text, then send.
        // Reordering the form breaks it.
        EmulatorSupport.key(Canvas.KEY_NUM5); // 当前页面
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.type("13800138000");
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.type("看看");
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM5);
        EmulatorSupport.loaded(page);
        assertEquals("彩信", page.pageState.title);
        assertTrue(page.getAllText().indexOf("13800138000") >= 0);
    }
}
