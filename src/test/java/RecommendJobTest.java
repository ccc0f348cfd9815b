import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * 打开→推荐 with no stored recommendations asks the gateway for them (custom_update) and
 * keeps them; the list then shows them, and its search entry asks for a keyword and searches.
 */
public class RecommendJobTest {

    @Test
    public void recommendationsAreFetchedKeptListedAndSearched() throws Exception {
        BrowserCanvas page = EmulatorSupport.startHome();
        MainMenu app = page.app;
        // With nothing stored, the menu item has to fetch the recommendations.
        DownloadStore.clearFavorites();
        app.handleMenuItem(app.recommendItem, page);
        // the records come one by one (favorec); the search entry is the last
        for (int i = 0; i < 500 && DownloadStore.getFavoriteData().indexOf("search.google|1|") < 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(DownloadStore.getFavoriteData().indexOf("search.google|1|") >= 0);
        // While fetching, the page stays on screen and the list is not shown.
        assertTrue(EmulatorSupport.display().getCurrent() instanceof BrowserCanvas);

        // The second time the records are stored, so the list opens.
        app.handleMenuItem(app.recommendItem, page);
        RecommendScreen list = (RecommendScreen) EmulatorSupport.waitFor(RecommendScreen.class);
        assertEquals(2, list.getItemCount());
        // 搜索 opens; its entry 网页搜索 asks for the keyword
        EmulatorSupport.keys(Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Form form = (Form) EmulatorSupport.waitFor(Form.class);
        assertEquals("网页搜索", form.getTitle());
        ((TextField) form.get(0)).setString("stand-in");
        EmulatorSupport.command("查询");
        EmulatorSupport.waitTitle(page, "搜索: stand-in");
    }
}
