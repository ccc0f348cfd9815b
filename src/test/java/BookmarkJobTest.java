import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Job 9: the bookmark manager (打开→书签) driven by its soft key, menu and keys: a new folder and
 * bookmark, 移至目录, opening the bookmark, 导航→收藏 from the page, the start page's drop-down,
 * 下移, 书签导出 to a file, 清空, 书签导入 from it and 删除 of a folder with its bookmark. The
 * bookmarks are kept in their record store.
 */
public class BookmarkJobTest {

    private static final int L = Notifier.leftSoftKey;
    private static final int UP = Canvas.KEY_NUM2;
    private static final int DOWN = Canvas.KEY_NUM8;
    private static final int OK = Canvas.KEY_NUM5;

    private static BrowserCanvas page;

    private static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            EmulatorSupport.key(codes[i]);
        }
    }

    /** Saves the shown form; the confirmation alert then returns to a screen of the type. */
    private static Displayable save(String command, Class next) throws Exception {
        EmulatorSupport.command(command);
        EmulatorSupport.waitFor(Alert.class);
        return EmulatorSupport.waitFor(next);
    }

    private static void shows(String path) throws Exception {
        for (int i = 0; i < 500 && !(path.equals(page.pageState.path) && "Origin".equals(page.pageState.title)); i++) {
            Thread.sleep(20);
        }
        assertEquals(path, page.pageState.path);
        assertEquals("Origin", page.pageState.title);
    }

    /** The stored records in order, as title@folder. */
    private static String stored() {
        BookmarkInfo[] marks = DownloadStore.loadBookmarks();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < marks.length; i++) {
            sb.append(marks[i].title).append('@').append(marks[i].path).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void theManagerKeepsFoldersAndBookmarksAndTheStartPageOpensThem() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    byte[] b = "<html><head><title>Origin</title></head><body>page</body></html>".getBytes("UTF-8");
                    ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    ex.sendResponseHeaders(200, b.length);
                    OutputStream out = ex.getResponseBody();
                    out.write(b);
                    out.close();
                } catch (Exception e) {
                    ex.close();
                }
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a";
        File fsRoot = EmulatorSupport.start();
        EmulatorSupport.startApp();
        page = (BrowserCanvas) EmulatorSupport.waitFor(BrowserCanvas.class);
        for (int i = 0; i < 500 && !page.pageState.isHomePage(); i++) {
            Thread.sleep(20);
        }
        MainMenu app = page.app;
        app.handleMenuItem(app.bookmarkItem, page);
        EmulatorSupport.waitFor(BookmarkScreen.class);

        // 菜单→新增→目录, then 菜单→新增→书签
        keys(new int[] {L, DOWN, OK, DOWN, OK});
        Form form = (Form) EmulatorSupport.waitFor(BookmarkEditForm.class);
        assertEquals("新增目录", form.getTitle());
        ((TextField) form.get(0)).setString("站点");
        save("保存", BookmarkScreen.class);
        keys(new int[] {L, DOWN, OK, OK});
        form = (Form) EmulatorSupport.waitFor(BookmarkEditForm.class);
        assertEquals("添加书签", form.getTitle());
        ((TextField) form.get(0)).setString("甲");
        ((TextField) form.get(1)).setString(url);
        save("保存", BookmarkScreen.class);

        // 甲 移至目录 站点
        keys(new int[] {DOWN, L, DOWN, DOWN, DOWN, DOWN, DOWN, OK});
        List folders = (List) EmulatorSupport.waitFor(List.class);
        folders.setSelectedIndex(1, true);
        EmulatorSupport.command("确定");
        EmulatorSupport.waitFor(BookmarkScreen.class);
        assertEquals("站点@ 甲@站点", stored());

        // into the folder, and 甲 opens
        keys(new int[] {OK, DOWN, OK});
        shows(url);

        // 导航→收藏 fills the form with the page
        app.handleMenuItem(app.favoriteItem, page);
        form = (Form) EmulatorSupport.waitFor(BookmarkEditForm.class);
        assertEquals("Origin", ((TextField) form.get(0)).getString());
        assertEquals(url, ((TextField) form.get(1)).getString());
        save("保存", BrowserCanvas.class);
        assertEquals("站点@ 甲@站点 Origin@", stored());

        // the start page's bookmark drop-down lists both bookmarks and opens the chosen one
        app.handleMenuItem(app.homeItem, page);
        for (int i = 0; i < 500 && !page.pageState.isHomePage(); i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < page.pageState.links.size(); i++) {
            if (page.pageState.links.elementAt(i) instanceof BookmarkChooser) {
                page.pageState.focusIndex = i;
            }
        }
        EmulatorSupport.key(OK);
        List choices = (List) EmulatorSupport.waitFor(List.class);
        assertEquals(2, choices.size());
        assertEquals("Origin", choices.getString(1));
        choices.setSelectedIndex(1, true);
        EmulatorSupport.command("确定");
        shows(url);

        // 下移 puts the bookmark Origin above the folder
        app.handleMenuItem(app.bookmarkItem, page);
        EmulatorSupport.waitFor(BookmarkScreen.class);
        keys(new int[] {L, DOWN, DOWN, DOWN, DOWN, OK});
        assertEquals("Origin@ 甲@站点 站点@", stored());

        // 书签导出 into e:/
        keys(new int[] {L, UP, UP, OK});
        FileView files = (FileView) EmulatorSupport.waitFor(FileView.class);
        files.changeDirectory("e/");
        keys(new int[] {L, OK});
        EmulatorSupport.waitFor(Alert.class);
        EmulatorSupport.waitFor(BookmarkScreen.class);
        assertTrue(new File(fsRoot, "e/browser_java_fav.dat").isFile());

        // 清空
        keys(new int[] {L, UP, UP, UP, OK});
        EmulatorSupport.waitFor(Form.class);
        EmulatorSupport.command("确定");
        EmulatorSupport.waitFor(BookmarkScreen.class);
        assertEquals("", stored());
        assertEquals(0, Notifier.bookmarkEntries.size());

        // 书签导入 of the file brings them back
        keys(new int[] {L, UP, OK});
        EmulatorSupport.waitFor(Form.class);
        EmulatorSupport.command("确定");
        files = (FileView) EmulatorSupport.waitFor(FileView.class);
        files.changeDirectory("e/");
        keys(new int[] {DOWN, L, OK});
        EmulatorSupport.waitFor(Alert.class);
        EmulatorSupport.waitFor(BookmarkScreen.class);
        assertEquals("Origin@ 甲@站点 站点@", stored());

        // 删除 of the folder takes its bookmark with it
        keys(new int[] {DOWN, L, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, OK});
        EmulatorSupport.waitFor(Form.class);
        EmulatorSupport.command("确定");
        EmulatorSupport.waitFor(BookmarkScreen.class);
        assertEquals("Origin@", stored());
        server.stop(0);
    }
}
