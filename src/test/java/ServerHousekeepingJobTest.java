import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rolling messages from get_roll_msg in the title bar, visit counts sent to the sync
 * server, and the gateway's redirect and reassignment.
 */
public class ServerHousekeepingJobTest {

    @Test
    public void rollingMessagesVisitSyncRedirectAndReassignment() throws Exception {
        // The origin serves one page titled "Origin".
        String origin = EmulatorSupport.origin("<html><head><title>Origin</title></head><body><a href=\"/\">again</a></body></html>")
                + "/";
        BrowserCanvas page = EmulatorSupport.startHome();
        MainMenu app = page.app;
        String gateway = "127.0.0.1:" + EmulatorSupport.gatewayPort;

        page.openLink(origin, true);
        EmulatorSupport.loaded(page);
        // The first open counts one visit.
        assertEquals(1, app.visitCounts.size());
        // five minutes after the last address was opened the rolling messages are asked for again;
        // a minute without the gateway sends the visit counts to the sync server, which clears them
        app.rollMessageTime = System.currentTimeMillis() - 300000L;
        MainMenu.lastStartTime = 0L;
        page.openLink(origin + "next", true);
        EmulatorSupport.loaded(page);
        assertTrue(app.visitCounts.isEmpty());
        // Waits up to 5 s for the rolling message to be stored at index 1.
        for (int i = 0; i < 250 && app.recentInputIndex != 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, app.recentInputIndex);
        assertEquals(Notifier.homeUrl, app.currentInput[1]);

        // The gateway answers once with a redirect, and the app moves to the localhost address.
        Gateway.redirectOnce = "localhost:" + EmulatorSupport.gatewayPort;
        app.handleMenuItem(app.refreshItem, page);
        EmulatorSupport.loaded(page);
        assertEquals("localhost:" + EmulatorSupport.gatewayPort, app.serverAddress);
        assertEquals("Origin", page.pageState.title);

        Gateway.reassignOnce = true;
        app.handleMenuItem(app.refreshItem, page);
        EmulatorSupport.loaded(page);
        // The reassignment is set by one refresh and cleared by the next, which leaves the app
        // back on the first gateway.
        assertTrue(app.reassign);
        app.handleMenuItem(app.refreshItem, page);
        EmulatorSupport.loaded(page);
        assertFalse(app.reassign);
        assertEquals(gateway, app.serverAddress);
    }
}
