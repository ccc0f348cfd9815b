import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * 退出 asks for confirmation; 确定 saves the visit counts and ends the MIDlet.
 */
public class ExitJobTest {

    @Test
    public void exitAsksSavesTheVisitCountsAndEnds() throws Exception {
        String base = NavigationJobTest.origin();
        BrowserCanvas page = EmulatorSupport.startHome();
        page.openLink(base + "/one", true);
        EmulatorSupport.waitTitle(page, "One");
        assertEquals(new Integer(1), page.app.visitCounts.get("127.0.0.1"));

        // The sixth top-level item (退出), with no submenu.
        EmulatorSupport.menu(5, -1);
        Form confirm = (Form) EmulatorSupport.waitFor(Form.class);
        assertEquals("提示", confirm.getTitle());
        EmulatorSupport.command("确定");
        assertNull(WebClient.instance);

        // Reading the store back shows the counts were written at exit, not only kept in memory.
        DownloadStore.init();
        Hashtable saved = new Hashtable();
        DownloadStore.cacheLimitOf(saved);
        assertEquals(new Integer(1), saved.get("127.0.0.1"));
    }
}
