import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The bookmark manager (打开→书签) driven by its soft key, menu and keys: a new folder and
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

    private static void shows(String path) throws Exception {
        // Waits for the page title first, because path is set only once the page has loaded.
        EmulatorSupport.waitTitle(page, "Origin");
        assertEquals(path, page.pageState.path);
    }

    /** The stored records in order, as title@folder. */
    private static String stored() {
        BookmarkInfo[] marks = DownloadStore.loadBookmarks();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < marks.length; i++) {
            // A folder has an empty path, so it prints as "站点@", and a bookmark inside it prints
            // as "甲@站点".
            sb.append(marks[i].title).append('@').append(marks[i].path).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void theManagerKeepsFoldersAndBookmarksAndTheStartPageOpensThem() throws Exception {
        String url = EmulatorSupport.origin("<html><head><title>Origin</title></head><body>page</body></html>") + "/a";
        File fsRoot = EmulatorSupport.start();
        page = EmulatorSupport.startHome();
        MainMenu app = page.app;
        app.handleMenuItem(app.bookmarkItem, page);
        EmulatorSupport.waitFor(BookmarkScreen.class);

        // 菜单→新增→目录, then 菜单→新增→书签
        EmulatorSupport.keys(L, DOWN, OK, DOWN, OK);
        Form form = (Form) EmulatorSupport.waitFor(BookmarkEditForm.class);
        assertEquals("新增目录", form.getTitle());
        ((TextField) form.get(0)).setString("站点");
        EmulatorSupport.command("保存");
        EmulatorSupport.alertGone(BookmarkScreen.class);
        EmulatorSupport.keys(L, DOWN, OK, OK);
        form = (Form) EmulatorSupport.waitFor(BookmarkEditForm.class);
        assertEquals("添加书签", form.getTitle());
        ((TextField) form.get(0)).setString("甲");
        ((TextField) form.get(1)).setString(url);
        EmulatorSupport.command("保存");
        EmulatorSupport.alertGone(BookmarkScreen.class);

        // 甲 移至目录 站点
        EmulatorSupport.keys(DOWN, L, DOWN, DOWN, DOWN, DOWN, DOWN, OK);
        List folders = (List) EmulatorSupport.waitFor(List.class);
        // Index 1 is taken to be the folder 站点; the stored() check below confirms that 甲 moved
        // into it.
        folders.setSelectedIndex(1, true);
        EmulatorSupport.command("确定");
        EmulatorSupport.waitFor(BookmarkScreen.class);
        // Moving changes only the path field; the record order stays folder then bookmark.
        assertEquals("站点@ 甲@站点", stored());

        // into the folder, and 甲 opens
        EmulatorSupport.keys(OK, DOWN, OK);
        shows(url);

        // 导航→收藏 fills the form with the page
        app.handleMenuItem(app.favoriteItem, page);
        form = (Form) EmulatorSupport.waitFor(BookmarkEditForm.class);
        assertEquals("Origin", ((TextField) form.get(0)).getString());
        assertEquals(url, ((TextField) form.get(1)).getString());
        EmulatorSupport.command("保存");
        EmulatorSupport.alertGone(BrowserCanvas.class);
        // A favourite saved from the page goes to the top level and is appended after the existing
        // records.
        assertEquals("站点@ 甲@站点 Origin@", stored());

        // the start page's bookmark drop-down lists both bookmarks and opens the chosen one
        app.handleMenuItem(app.homeItem, page);
        EmulatorSupport.waitTitle(page, null);
        // Focus is left on the last BookmarkChooser found among the page's links.
        for (int i = 0; i < page.pageState.links.size(); i++) {
            if (page.pageState.links.elementAt(i) instanceof BookmarkChooser) {
                page.pageState.focusIndex = i;
            }
        }
        EmulatorSupport.key(OK);
        List choices = (List) EmulatorSupport.waitFor(List.class);
        // The drop-down lists only the two bookmarks, not the folder.
        assertEquals(2, choices.size());
        // Entries follow record order, so Origin, saved second, is at index 1.
        assertEquals("Origin", choices.getString(1));
        choices.setSelectedIndex(1, true);
        EmulatorSupport.command("确定");
        shows(url);

        // 下移 puts the bookmark Origin above the folder
        app.handleMenuItem(app.bookmarkItem, page);
        EmulatorSupport.waitFor(BookmarkScreen.class);
        EmulatorSupport.keys(L, DOWN, DOWN, DOWN, DOWN, OK);
        // After 下移, the moved bookmark Origin is now stored first, ahead of the folder.
        assertEquals("Origin@ 甲@站点 站点@", stored());

        // 书签导出 into e:/
        EmulatorSupport.keys(L, UP, UP, OK);
        FileView files = (FileView) EmulatorSupport.waitFor(FileView.class);
        files.changeDirectory("e/");
        EmulatorSupport.keys(L, OK);
        EmulatorSupport.alertGone(BookmarkScreen.class);
        // The export file name is fixed, so the import below looks for the same file in e/.
        assertTrue(new File(fsRoot, "e/browser_java_fav.dat").isFile());

        // 清空
        EmulatorSupport.keys(L, UP, UP, UP, OK);
        EmulatorSupport.waitFor(Form.class);
        EmulatorSupport.command("确定");
        EmulatorSupport.waitFor(BookmarkScreen.class);
        assertEquals("", stored());
        // 清空 empties both the record store and the start page's list in memory.
        assertEquals(0, Notifier.bookmarkEntries.size());

        // 书签导入 of the file brings them back
        EmulatorSupport.keys(L, UP, OK);
        EmulatorSupport.waitFor(Form.class);
        EmulatorSupport.command("确定");
        files = (FileView) EmulatorSupport.waitFor(FileView.class);
        files.changeDirectory("e/");
        EmulatorSupport.keys(DOWN, L, OK);
        EmulatorSupport.alertGone(BookmarkScreen.class);
        // Import restores the records in their exported order.
        assertEquals("Origin@ 甲@站点 站点@", stored());
        // and to the start page's drop-down, the folder left out
        assertEquals(2, Notifier.bookmarkEntries.size());

        // 删除 of the folder takes its bookmark with it
        EmulatorSupport.keys(DOWN, L, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, OK);
        EmulatorSupport.waitFor(Form.class);
        EmulatorSupport.command("确定");
        EmulatorSupport.waitFor(BookmarkScreen.class);
        // Deleting the folder removes 甲 as well, because 甲's path names that folder.
        assertEquals("Origin@", stored());
    }
}
