import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Job 21: rolling messages from get_roll_msg in the title bar, visit counts sent to the sync
 * server, and the gateway's redirect and reassignment.
 */
public class ServerHousekeepingJobTest {

    private BrowserCanvas page;

    private void loaded() throws Exception {
        Thread.sleep(100);
        for (int i = 0; i < 500 && page.pageLoader != null && !page.pageLoader.cancelled; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    @Test
    public void rollingMessagesVisitSyncRedirectAndReassignment() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    byte[] b = "<html><head><title>Origin</title></head><body><a href=\"/\">again</a></body></html>"
                            .getBytes("UTF-8");
                    ex.getResponseHeaders().add("Content-Type", "text/html");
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
        String origin = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        EmulatorSupport.startApp();
        page = (BrowserCanvas) EmulatorSupport.waitFor(BrowserCanvas.class);
        for (int i = 0; i < 500 && !page.pageState.isHomePage(); i++) {
            Thread.sleep(20);
        }
        MainMenu app = page.app;
        String gateway = "127.0.0.1:" + EmulatorSupport.gatewayPort;

        page.openLink(origin, true);
        loaded();
        assertEquals(1, app.visitCounts.size());
        // five minutes after the last address was opened the rolling messages are asked for again;
        // a minute without the gateway sends the visit counts to the sync server, which clears them
        app.rollMessageTime = System.currentTimeMillis() - 300000L;
        MainMenu.lastStartTime = 0L;
        page.openLink(origin + "next", true);
        loaded();
        assertTrue(app.visitCounts.isEmpty());
        for (int i = 0; i < 250 && app.recentInputIndex != 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, app.recentInputIndex);
        assertEquals(Notifier.homeUrl, app.currentInput[1]);

        Gateway.redirectOnce = "localhost:" + EmulatorSupport.gatewayPort;
        app.handleMenuItem(app.refreshItem, page);
        loaded();
        assertEquals("localhost:" + EmulatorSupport.gatewayPort, app.serverAddress);
        assertEquals("Origin", page.pageState.title);

        Gateway.reassignOnce = true;
        app.handleMenuItem(app.refreshItem, page);
        loaded();
        assertTrue(app.reassign);
        app.handleMenuItem(app.refreshItem, page);
        loaded();
        assertFalse(app.reassign);
        assertEquals(gateway, app.serverAddress);
    }
}
