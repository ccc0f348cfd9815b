import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Job 15: in 设置→按键设置 the row 自输 (#+0) gets the keys #+9, which swaps it with 复制; after
 * 保存 the page's # 0 opens the copy list and # 9 the address form, also after a restart.
 */
public class KeyMapJobTest {

    private static void press(int first, int second) throws Exception {
        EmulatorSupport.key(first);
        EmulatorSupport.key(second);
    }

    @Test
    public void aRemappedShortcutIsUsedByThePageAndKeptAfterARestart() throws Exception {
        EmulatorSupport.startApp();
        BrowserCanvas page = (BrowserCanvas) EmulatorSupport.waitFor(BrowserCanvas.class);
        for (int i = 0; i < 500 && !page.pageState.isHomePage(); i++) {
            Thread.sleep(20);
        }
        MainMenu app = page.app;
        app.handleMenuItem(app.keySettingsItem, page);
        KeyMapCanvas keys = (KeyMapCanvas) EmulatorSupport.waitFor(KeyMapCanvas.class);
        for (int i = 0; i < 11; i++) {
            EmulatorSupport.key(keys.getKeyCode(Canvas.DOWN));
        }
        press(Canvas.KEY_POUND, Canvas.KEY_NUM9);
        EmulatorSupport.command("保存");
        EmulatorSupport.waitFor(Alert.class);
        EmulatorSupport.waitFor(BrowserCanvas.class);

        press(Canvas.KEY_POUND, Canvas.KEY_NUM0);
        assertEquals("复制", EmulatorSupport.waitFor(List.class).getTitle());
        EmulatorSupport.command("取消");
        EmulatorSupport.waitFor(BrowserCanvas.class);

        // a restart: the map is read from the store when the page is set up
        DownloadStore.init();
        page.keyMap = null;
        app.refreshPage();
        press(Canvas.KEY_POUND, Canvas.KEY_NUM9);
        assertTrue(EmulatorSupport.waitFor(UrlInputForm.class) instanceof UrlInputForm);
    }
}
