import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * 工具→复制 puts the focused link's text, its address and the page address into the
 * clipboard, 剪贴板 lists them and a page field pastes one; 查找 scrolls to a word, 页面属性 shows
 * the page address, and 清除→清除以上 empties history, traffic and recent inputs for good.
 */
public class ToolsJobTest {

    @Test
    public void copyPasteFindPropertiesAndClear() throws Exception {
        String origin = EmulatorSupport.origin("<html><head><title>Tools</title></head><body><p><a href=\"/next\">Next one</a></p>"
                + "<form action=\"/f\"><input name=\"q\"></form><p>Gamma words</p></body></html>");
        BrowserCanvas page = EmulatorSupport.startHome();
        MainMenu app = page.app;
        // Seeds a recent input so that the clear at the end has something to remove.
        DownloadStore.saveRecentInputs("a`");
        page.openLink(origin + "/", true);
        EmulatorSupport.waitTitle(page, "Tools");

        // The clipboard may already hold entries, so the three copies are checked from this count
        // on.
        int before = DownloadStore.getEntries().size();
        app.handleMenuItem(app.copySelectedTextItem, page);
        app.handleMenuItem(app.copySelectedLinkItem, page);
        app.handleMenuItem(app.copyPageUrlItem, page);
        Vector entries = DownloadStore.getEntries();
        assertEquals(before + 3, entries.size());
        // The entries come in the order of the copies: link text, link address, page address.
        assertEquals("Next one", entries.elementAt(before));
        assertEquals(origin + "/next", entries.elementAt(before + 1));
        assertEquals(origin + "/", entries.elementAt(before + 2));
        EmulatorSupport.alertGone(BrowserCanvas.class);

        app.handleMenuItem(app.clipboardItem, page);
        assertEquals(entries.size(), ((List) EmulatorSupport.waitFor(ClipboardForm.class)).size());
        EmulatorSupport.command("返回");
        EmulatorSupport.waitFor(BrowserCanvas.class);
        // Moves focus down at most five times, until a text field has it; 5 then opens its text
        // box.
        for (int i = 0; i < 5 && !(page.pageState.links.elementAt(page.pageState.focusIndex) instanceof TextInputView); i++) {
            EmulatorSupport.key(Canvas.KEY_NUM8);
        }
        EmulatorSupport.key(Canvas.KEY_NUM5);
        TextBox box = (TextBox) EmulatorSupport.waitFor(TextBox.class);
        // The first 粘贴 opens the clipboard list, and the second pastes the chosen entry, the link
        // address at before + 1.
        EmulatorSupport.command("粘贴");
        ((List) EmulatorSupport.waitFor(ClipboardForm.class)).setSelectedIndex(before + 1, true);
        EmulatorSupport.command("粘贴");
        EmulatorSupport.waitFor(TextBox.class);
        assertEquals(origin + "/next", box.getString());
        EmulatorSupport.command("确定");
        EmulatorSupport.waitFor(BrowserCanvas.class);

        // After the search, the page's selected position equals the y of the found line, the last
        // layout item.
        app.handleMenuItem(app.findItem, page);
        ((TextBox) EmulatorSupport.waitFor(TextBox.class)).setString("Gamma");
        EmulatorSupport.command("确定");
        EmulatorSupport.waitFor(BrowserCanvas.class);
        Box gamma = (Box) page.pageState.layoutItems.lastElement();
        assertEquals("Gamma words", gamma.getText());
        assertEquals(gamma.y, page.pageState.selectedIndex);

        app.handleMenuItem(app.pagePropsItem, page);
        String text = page.getAllText();
        // The expected text has no separators between the title, the labels and the addresses.
        assertTrue(text, text.startsWith("页面属性页面URL:»" + origin + "/链接URL:"));

        // History and traffic must be non-empty first, or the clear would prove nothing.
        assertTrue(DownloadStore.getHistoryData().length() > 0);
        assertTrue(DownloadStore.getTrafficKb() > 0);
        app.handleMenuItem(app.clearAllItem, page);
        EmulatorSupport.alertGone(BrowserCanvas.class);
        // init reloads the store, so the empty values show that the clear was saved, not only held
        // in memory.
        DownloadStore.init();
        assertEquals("", DownloadStore.getHistoryData());
        assertEquals(0, DownloadStore.getTrafficKb());
        assertEquals("", DownloadStore.loadRecentInputs());
    }
}
