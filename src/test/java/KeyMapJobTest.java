import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * In 设置→按键设置 the row 自输 (#+0) gets the keys #+9, which swaps it with 复制; after
 * 保存 the page's # 0 opens the copy list and # 9 the address form, also after a restart.
 */
public class KeyMapJobTest {

    @Test
    public void aRemappedShortcutIsUsedByThePageAndKeptAfterARestart() throws Exception {
        BrowserCanvas page = EmulatorSupport.startHome();
        MainMenu app = page.app;
        app.handleMenuItem(app.keySettingsItem, page);
        // The settings screen opens on its own, so wait for it before sending keys.
        KeyMapCanvas keys = (KeyMapCanvas) EmulatorSupport.waitFor(KeyMapCanvas.class);
        // Eleven rows down from the first is the 自输 row.
        for (int i = 0; i < 11; i++) {
            EmulatorSupport.key(keys.getKeyCode(Canvas.DOWN));
        }
        EmulatorSupport.keys(Canvas.KEY_POUND, Canvas.KEY_NUM9);
        EmulatorSupport.command("保存");
        // Saving shows an alert over the page. Keys sent before it goes would not reach the page.
        EmulatorSupport.alertGone(BrowserCanvas.class);

        EmulatorSupport.keys(Canvas.KEY_POUND, Canvas.KEY_NUM0);
        // # 0 now runs 复制, because the two shortcuts were swapped.
        assertEquals("复制", EmulatorSupport.waitFor(List.class).getTitle());
        EmulatorSupport.command("取消");
        EmulatorSupport.waitFor(BrowserCanvas.class);

        // a restart: the map is read from the store when the page is set up
        DownloadStore.init();
        // Dropping the cached map makes the page read it from the reopened store, as it would at
        // startup.
        page.keyMap = null;
        app.refreshPage();
        EmulatorSupport.keys(Canvas.KEY_POUND, Canvas.KEY_NUM9);
        assertTrue(EmulatorSupport.waitFor(UrlInputForm.class) instanceof UrlInputForm);
    }
}
