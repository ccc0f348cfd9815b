import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 9, 16 and 18 through the stand-in gateway, in one started program: favourites sync
 * (getFavoInfo, uploadFavo, downloadFavo), 存到网盘 and 网络硬盘, 清除Cookie, and 邮件 (sendwp).
 * The origin pages come from a local server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatewayCommandJobTest {

    private static BrowserCanvas page;
    private static MainMenu app;
    private static String origin;

    @BeforeClass
    public static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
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
                    byte[] b = body.getBytes("UTF-8");
                    ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    ex.sendResponseHeaders(200, b.length);
                    OutputStream out = ex.getResponseBody();
                    out.write(b);
                    out.close();
                } catch (Exception e) {
                    ex.close();
                }
            }
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        EmulatorSupport.startApp();
        page = (BrowserCanvas) EmulatorSupport.waitFor(BrowserCanvas.class);
        for (int i = 0; i < 500 && !page.pageState.isHomePage(); i++) {
            Thread.sleep(20);
        }
        app = page.app;
    }

    private static void loaded() throws Exception {
        Thread.sleep(100);
        for (int i = 0; i < 500 && page.pageLoader != null && !page.pageLoader.cancelled; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    private static void type(String text) throws Exception {
        EmulatorSupport.key(Canvas.KEY_NUM5);
        ((TextBox) EmulatorSupport.waitFor(TextBox.class)).setString(text);
        EmulatorSupport.command("确定");
        EmulatorSupport.waitFor(BrowserCanvas.class);
    }

    @Test
    public void job9FavouritesUploadAndDownloadAfterSync() throws Exception {
        String kept = DownloadStore.getFavoriteData(); // the recommendations custom_update gave
        assertTrue(kept.length() > 0);
        app.handleMenuItem(app.bookmarkItem, page);
        EmulatorSupport.waitFor(BookmarkScreen.class);
        EmulatorSupport.key(Notifier.leftSoftKey);
        for (int i = 0; i < 6; i++) {
            EmulatorSupport.key(Canvas.KEY_NUM8);
        }
        EmulatorSupport.key(Canvas.KEY_NUM5); // 同步管理: getFavoInfo, pt=favoinfo adds 上传/下载
        loaded();
        assertEquals(1, page.pageState.version);
        app.handleMenuItem(app.uploadItem, page);
        loaded();
        DownloadStore.clearFavorites();
        app.handleMenuItem(app.downloadFavoritesItem, page);
        loaded();
        assertEquals(kept, DownloadStore.getFavoriteData());
    }

    @Test
    public void job16SaveToDiskListsTheAddressesAndDelckForgetsCookies() throws Exception {
        page.openLink(origin + "/", true);
        loaded();
        app.handleMenuItem(app.saveToDiskItem, page);
        loaded();
        assertEquals("网络硬盘", page.pageState.title);
        assertTrue(page.getAllText().indexOf(origin + "/set") >= 0);

        page.openLink(origin + "/", true);
        loaded();
        EmulatorSupport.key(Canvas.KEY_NUM5); // set
        loaded();
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM5); // show
        loaded();
        assertTrue(page.getAllText().indexOf("cookie=id=7") >= 0);
        app.handleMenuItem(app.clearCookieItem, page);
        loaded();
        page.navigate(-1);
        app.handleMenuItem(app.refreshItem, page);
        loaded();
        assertTrue(page.getAllText(), page.getAllText().indexOf("cookie=null") >= 0);
    }

    @Test
    public void job18MmsIsSentThroughTheGateway() throws Exception {
        page.openLink(origin + "/plain", true);
        loaded();
        app.handleMenuItem(app.mailItem, page);
        EmulatorSupport.key(Canvas.KEY_NUM5); // 当前页面
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM8);
        type("13800138000");
        EmulatorSupport.key(Canvas.KEY_NUM8);
        type("看看");
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM5);
        loaded();
        assertEquals("彩信", page.pageState.title);
        assertTrue(page.getAllText().indexOf("13800138000") >= 0);
    }
}
