import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Jobs 9-16: a screen on the common base answers the soft keys and keys through Canvas's key
 * path, draws its menu, and runs the chosen menu item (here the bookmark manager's 新增→书签).
 */
public class ScreenMenuJobTest {

    /** A display of its own, from a MIDlet made on another thread so the test thread's MIDlet stays. */
    private static Display display() throws Exception {
        final MIDlet[] midlet = new MIDlet[1];
        Thread thread = new Thread() {
            public void run() {
                midlet[0] = new MIDlet() {
                    protected void startApp() {
                    }

                    protected void pauseApp() {
                    }

                    protected void destroyApp(boolean unconditional) {
                    }
                };
            }
        };
        thread.start();
        thread.join();
        return Display.getDisplay(midlet[0]);
    }

    private static Displayable current(Display display, Class type) throws Exception {
        for (int i = 0; i < 50 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        return display.getCurrent();
    }

    @Test
    public void theBookmarkMenuOpensWithTheLeftSoftKeyAndRunsTheChosenItem() throws Exception {
        EmulatorSupport.start();
        DownloadStore.clearAll();
        DownloadStore.saveBookmark(-1, "搜索", "http://127.0.0.1/q", "", false);
        MainMenu.paletteColors = Notifier.palettes[0];
        Display display = display();
        BrowserCanvas page = new BrowserCanvas(null, true);
        page.font = Font.getDefaultFont();
        page.canvasWidth = 240;
        page.canvasHeight = 320;
        BookmarkScreen screen = new BookmarkScreen(page, display, "书签");

        screen.keyPressed(Notifier.leftSoftKey);
        // the open menu is drawn above the bottom bar, its first row (打开) highlighted
        Image image = Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        int rowHeight = page.font.getHeight() + 4;
        int barY = 320 - (page.font.getHeight() + 3);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 4, barY - 11 * rowHeight, 1, 1);
        assertEquals(0x3366CC, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 4, barY - 10 * rowHeight, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);

        // 8 moves to 新增, 5 opens its submenu and 5 again runs 书签
        screen.keyPressed(56);
        screen.keyPressed(53);
        screen.keyPressed(53);
        Displayable shown = current(display, BookmarkEditForm.class);
        assertTrue(shown instanceof BookmarkEditForm);
        assertEquals("添加书签", shown.getTitle());
    }
}
