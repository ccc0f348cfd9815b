import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first start gets a server address from the assign server (the stand-in gateway)
 * and shows the start page.
 */
public class StartJobTest {

    @Test
    public void firstRunAssignsAServerAndShowsTheStartPage() throws Exception {
        BrowserCanvas page = EmulatorSupport.startHome();
        assertEquals("127.0.0.1:" + EmulatorSupport.gatewayPort, page.app.serverAddress);
        assertEquals(Notifier.homeUrl, page.pageState.path);
        assertTrue(page.pageState.links.size() > 0);
    }
}
