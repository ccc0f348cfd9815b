import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * An address typed into 打开→网址 opens; the start page's URL box offers it again in the
 * recent-inputs popup, also after a restart; 复制, 清空 and 粘贴 work on the address field. A secure
 * address typed with a capital opens as https, here through the carrier proxy (联网方式 移动梦网).
 */
public class UrlInputJobTest {

    @Test
    public void anAddressOpensAndIsOfferedAgain() throws Exception {
        String address = EmulatorSupport.origin("<html><head><title>Typed</title></head><body>typed page</body></html>")
                .substring("http://".length()) + "/typed";
        BrowserCanvas page = EmulatorSupport.startHome();
        MainMenu app = page.app;

        app.handleMenuItem(app.urlItem, page);
        UrlInputForm form = (UrlInputForm) EmulatorSupport.waitFor(UrlInputForm.class);
        ((TextField) form.get(0)).setString(address);
        EmulatorSupport.command("确定");
        EmulatorSupport.waitFor(BrowserCanvas.class);
        EmulatorSupport.waitTitle(page, "Typed");
        // An address typed without a scheme opens as http.
        assertEquals("http://" + address, page.pageState.path);

        // a restart, then the start page's URL box
        DownloadStore.init();
        app.handleUrlCommand("ext:urlinput");
        form = (UrlInputForm) EmulatorSupport.waitFor(UrlInputForm.class);
        TextField field = (TextField) form.get(0);
        ChoiceGroup recent = (ChoiceGroup) form.get(1);
        // Index 1 holds the typed address; index 0 is not checked here.
        assertEquals(2, recent.size());
        recent.setSelectedIndex(1, true);
        // A change made by setSelectedIndex fires no MIDP item event, so the form is told of it by
        // hand.
        form.itemStateChanged(recent);
        assertEquals(address, field.getString());

        EmulatorSupport.command("复制");
        EmulatorSupport.alertGone(UrlInputForm.class);
        EmulatorSupport.command("清空");
        assertEquals("", field.getString());
        EmulatorSupport.command("粘贴");
        List clipboard = (List) EmulatorSupport.waitFor(ClipboardForm.class);
        // The copy was added last, so the last entry is the address.
        clipboard.setSelectedIndex(clipboard.size() - 1, true);
        EmulatorSupport.command("粘贴");
        EmulatorSupport.waitFor(UrlInputForm.class);
        assertEquals(address, field.getString());
        EmulatorSupport.command("返回");
        EmulatorSupport.waitFor(BrowserCanvas.class);

        String host = EmulatorSupport.origin(new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Gateway.send(ex, 200, "text/vnd.wap.wml; charset=utf-8", null,
                        "<?xml version=\"1.0\"?><wml><card title=\"Secure\"><p>s</p></card></wml>".getBytes("UTF-8"));
            }
        }).substring("http://".length());
        // Requests now go through the carrier proxy, which Gateway relays by the X-Online-Host
        // header.
        DownloadStore.proxyMode = true;
        app.handleMenuItem(app.urlItem, page);
        // The capital H checks that the scheme is matched regardless of case and opened as
        // lower-case https.
        form = (UrlInputForm) EmulatorSupport.waitFor(UrlInputForm.class);
        ((TextField) form.get(0)).setString("Https://" + host + "/s.wml");
        EmulatorSupport.command("确定");
        EmulatorSupport.waitTitle(page, "Secure");
        assertEquals("https://" + host + "/s.wml", page.pageState.path);
        // 直连互联网 again and 清除→最近输入, so that a second run starts as the first did
        DownloadStore.proxyMode = false;
        app.handleMenuItem(app.clearInputItem, page);
    }
}
