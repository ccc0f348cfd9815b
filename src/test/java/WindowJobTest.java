import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * 导航→切换窗口 opens a second window on the start page and then switches between the
 * two; 导航→关闭窗口 closes the one shown.
 */
public class WindowJobTest {

    @Test
    public void aSecondWindowOpensSwitchesAndCloses() throws Exception {
        String base = NavigationJobTest.origin();
        BrowserCanvas first = EmulatorSupport.startHome();
        first.openLink(base + "/one", true);
        EmulatorSupport.waitTitle(first, "One");

        // Menu 1, item 4, 切换窗口: with one window it opens the second on the start page.
        EmulatorSupport.menu(1, 4);
        // Waits up to 2 s (100 × 20 ms) for the display to leave the first page.
        for (int i = 0; i < 100 && EmulatorSupport.display().getCurrent() == first; i++) {
            Thread.sleep(20);
        }
        BrowserCanvas second = first.app.spareWindow;
        assertSame(second, EmulatorSupport.display().getCurrent());
        EmulatorSupport.waitTitle(second, null);

        // The same item now switches back instead of opening a third window.
        EmulatorSupport.menu(1, 4);
        for (int i = 0; i < 100 && EmulatorSupport.display().getCurrent() != first; i++) {
            Thread.sleep(20);
        }
        assertSame(first, first.app.currentPage);
        assertEquals("One", first.pageState.title);

        // Item 5 closes the shown window; afterwards the second is both current and otherWindow,
        // and spareWindow is null.
        EmulatorSupport.menu(1, 5);
        for (int i = 0; i < 100 && EmulatorSupport.display().getCurrent() != second; i++) {
            Thread.sleep(20);
        }
        assertSame(second, first.app.currentPage);
        assertSame(second, first.app.otherWindow);
        assertNull(first.app.spareWindow);
    }
}
