import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * 设置→系统 turns full screen off and, in its advanced form, hides the bars and turns the
 * landscape direction to 向右横; 保存 applies them to the page at once and again after a restart.
 * #+# shows the bars again, 手机→横屏 and 工具→显示模式 change the view, 恢复默认 and 碎片整理 run.
 * An hour chosen in 时区设置 is shown again when the advanced form is opened later. A new
 * Cache设置 keeps the page on screen, also one reached from history.
 */
public class SettingsJobTest {

    /** The form's item with that label. */
    private static Item item(Form form, String label) {
        // The first item with that label, or null.
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        return null;
    }

    private static void choose(Form form, String label, int index, boolean on) {
        ((ChoiceGroup) item(form, label)).setSelectedIndex(index, on);
    }

    /**
     * Waits up to 10 s for a screen with that title, then casts whatever screen is current.
     */
    private static Form form(String title) throws Exception {
        for (int i = 0; i < 500 && !title.equals(EmulatorSupport.display().getCurrent().getTitle()); i++) {
            Thread.sleep(20);
        }
        return (Form) EmulatorSupport.display().getCurrent();
    }

    @Test
    public void savedSettingsApplyAtOnceAndAfterARestart() throws Exception {
        BrowserCanvas page = EmulatorSupport.startHome();
        MainMenu app = page.app;
        int fullHeight = page.canvasHeight;
        // Full screen at first: the soft-key bar starts above the bottom of the page.
        assertTrue(page.menu.y < fullHeight);

        app.handleMenuItem(app.systemItem, page);
        choose(form("系统设置"), "全屏浏览", 0, false);
        EmulatorSupport.command("高级设置");
        // Index 1 is 向右横. After saving, the page's textMode is 6.
        choose(form("高级设置"), "横屏设置", 1, true);
        choose(form("高级设置"), "隐藏任务栏", 0, true);
        EmulatorSupport.command("确定");
        form("系统设置");
        EmulatorSupport.command("保存");
        EmulatorSupport.alertGone(BrowserCanvas.class);
        assertTrue(page.canvasHeight < fullHeight);
        assertEquals(6, page.textMode);
        // With the bars hidden, the soft-key bar starts at the page's bottom edge.
        assertEquals(page.canvasHeight, page.menu.y);

        // a restart: the program starts again with the stored settings, its soft-key bar made
        // while the bars are hidden
        page = EmulatorSupport.startHome();
        app = page.app;
        assertTrue(page.canvasHeight < fullHeight);
        assertEquals(6, page.textMode);
        assertEquals(page.canvasHeight, page.menu.y);

        // Two presses of # make #+#, which shows the bars again and also stores that choice.
        EmulatorSupport.key(Canvas.KEY_POUND);
        EmulatorSupport.key(Canvas.KEY_POUND);
        assertTrue(page.menu.y < page.canvasHeight);
        assertEquals(page.canvasHeight - page.menu.y, page.menu.height);
        // Reloads the stored settings to check what was saved.
        DownloadStore.init();
        assertFalse(DownloadStore.hideTaskbar);

        app.handleMenuItem(app.landscapeItem, page);
        assertTrue(page.landscape);
        // In landscape, the page's width is the screen's height.
        assertEquals(page.getHeight(), page.canvasWidth);
        // A second press turns landscape off again before the mode tests.
        app.handleMenuItem(app.landscapeItem, page);
        app.handleMenuItem(app.nightModeItem, page);
        assertEquals(0xD4D4D4, MainMenu.backgroundColor);
        app.handleMenuItem(app.normalModeItem, page);
        assertEquals(0xFFFFFF, MainMenu.backgroundColor);

        app.handleMenuItem(app.systemItem, page);
        form("系统设置");
        EmulatorSupport.command("恢复默认");
        form("恢复设置");
        EmulatorSupport.command("开始");
        assertEquals("已恢复", ((StringItem) form("恢复设置").get(0)).getText());
        // full screen is back on: the page is laid out at the full height again
        assertEquals(fullHeight, page.canvasHeight);
        DownloadStore.init();
        assertTrue(DownloadStore.fullScreen);
        assertEquals(0, DownloadStore.landscapeMode);
        EmulatorSupport.command("退出");
        form("系统设置");
        EmulatorSupport.command("碎片整理");
        form("碎片整理");
        EmulatorSupport.command("开始");
        assertEquals("完成", ((StringItem) form("碎片整理").get(0)).getText());
        DownloadStore.init();
        assertTrue(DownloadStore.fullScreen);
    }

    @Test
    public void theChosenTimeZoneHourIsShownAgain() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // the phone's clock at noon, so an hour earlier is stored as an offset of -1
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((12 - utcHour) * 3600000, "noon"));
        try {
            BrowserCanvas page = EmulatorSupport.startHome();
            page.app.handleMenuItem(page.app.systemItem, page);
            form("系统设置");
            EmulatorSupport.command("高级设置");
            choose(form("高级设置"), "时区设置", 11, true);
            EmulatorSupport.command("确定");
            form("系统设置");
            EmulatorSupport.command("保存");
            EmulatorSupport.alertGone(BrowserCanvas.class);

            page.app.handleMenuItem(page.app.systemItem, page);
            form("系统设置");
            EmulatorSupport.command("高级设置");
            assertEquals(11, ((ChoiceGroup) item(form("高级设置"), "时区设置")).getSelectedIndex());
        } finally {
            // Restores the default zone so later tests run with the real one.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aNewCacheSizeKeepsThePageBackFromHistory() throws Exception {
        String base = NavigationJobTest.origin();
        BrowserCanvas page = EmulatorSupport.startHome();
        page.openLink(base + "/one", true);
        EmulatorSupport.waitTitle(page, "One");
        page.openLink(base + "/two", true);
        EmulatorSupport.waitTitle(page, "two");
        // Key 7 goes back to the previous page, taken from history.
        EmulatorSupport.key(Canvas.KEY_NUM7);
        EmulatorSupport.waitTitle(page, "One");
        page.app.handleMenuItem(page.app.systemItem, page);
        // A size that differs from the current one, so saving applies a change.
        int size = page.historySize + 1;
        ((TextField) item(form("系统设置"), "Cache设置")).setString(String.valueOf(size));
        EmulatorSupport.command("保存");
        EmulatorSupport.alertGone(BrowserCanvas.class);
        assertEquals(size, page.historySize);
        // The page reached from history is still laid out after the cache size changes.
        assertFalse(page.pageState.layoutItems.isEmpty());
    }
}
