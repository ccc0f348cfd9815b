import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Job 2: an address typed into 打开→网址 opens; the start page's URL box offers it again in the
 * recent-inputs popup, also after a restart; 复制, 清空 and 粘贴 work on the address field.
 */
public class UrlInputJobTest {

    private static BrowserCanvas page;

    private static void loaded(String title) throws Exception {
        EmulatorSupport.waitFor(BrowserCanvas.class);
        for (int i = 0; i < 500 && !title.equals(page.pageState.title); i++) {
            Thread.sleep(20);
        }
        assertEquals(title, page.pageState.title);
    }

    @Test
    public void anAddressOpensAndIsOfferedAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] b = "<html><head><title>Typed</title></head><body>typed page</body></html>".getBytes("UTF-8");
                ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, b.length);
                OutputStream out = ex.getResponseBody();
                out.write(b);
                out.close();
            }
        });
        server.start();
        String address = "127.0.0.1:" + server.getAddress().getPort() + "/typed";
        EmulatorSupport.startApp();
        page = (BrowserCanvas) EmulatorSupport.waitFor(BrowserCanvas.class);
        for (int i = 0; i < 500 && !page.pageState.isHomePage(); i++) {
            Thread.sleep(20);
        }
        MainMenu app = page.app;

        app.handleMenuItem(app.urlItem, page);
        UrlInputForm form = (UrlInputForm) EmulatorSupport.waitFor(UrlInputForm.class);
        ((TextField) form.get(0)).setString(address);
        EmulatorSupport.command("确定");
        loaded("Typed");
        assertEquals("http://" + address, page.pageState.path);

        // a restart, then the start page's URL box
        DownloadStore.init();
        app.handleUrlCommand("ext:urlinput");
        form = (UrlInputForm) EmulatorSupport.waitFor(UrlInputForm.class);
        TextField field = (TextField) form.get(0);
        ChoiceGroup recent = (ChoiceGroup) form.get(1);
        assertEquals(2, recent.size());
        recent.setSelectedIndex(1, true);
        form.itemStateChanged(recent);
        assertEquals(address, field.getString());

        EmulatorSupport.command("复制");
        EmulatorSupport.waitFor(Alert.class);
        EmulatorSupport.waitFor(UrlInputForm.class);
        EmulatorSupport.command("清空");
        assertEquals("", field.getString());
        EmulatorSupport.command("粘贴");
        List clipboard = (List) EmulatorSupport.waitFor(ClipboardForm.class);
        clipboard.setSelectedIndex(clipboard.size() - 1, true);
        EmulatorSupport.command("粘贴");
        EmulatorSupport.waitFor(UrlInputForm.class);
        assertEquals(address, field.getString());
        EmulatorSupport.command("返回");
        EmulatorSupport.waitFor(BrowserCanvas.class);
        server.stop(0);
    }
}
