import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * 打开→帮助 shows the built-in help page, whose index links jump to their anchors and
 * 回目录 back; 打开→音乐 opens the configured music address.
 */
public class HelpJobTest {

    @Test
    public void helpPageWithAnchorsAndMusic() throws Exception {
        String base = NavigationJobTest.origin();
        BrowserCanvas page = EmulatorSupport.startHome();
        // Menu 0, item 7 is 打开→帮助, which loads the built-in help page from a fixed local address.
        EmulatorSupport.menu(0, 7);
        assertEquals("http://localhost/help.html", page.pageState.path);

        // the third index link, ⊙功能列表说明, jumps to anchor 3
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM5);
        // The selection must land on the very row recorded for anchor "3", not just somewhere near
        // it.
        assertEquals(page.pageState.anchors.get("3"), new Integer(page.pageState.selectedIndex));
        // drawn, the first link in view (⊙回目录) takes the focus; it goes back to the index
        EmulatorSupport.screen();
        EmulatorSupport.key(Canvas.KEY_NUM5);
        assertEquals(0, page.pageState.selectedIndex);

        // trackUrl is kept without its scheme. The origin serves /music as a page titled "music",
        // which is what the wait below looks for.
        page.app.trackUrl = base.substring("http://".length()) + "/music";
        EmulatorSupport.menu(0, 3);
        EmulatorSupport.waitTitle(page, "music");
    }
}
