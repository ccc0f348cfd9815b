import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * 手机→文件浏览 in the started program, on files under the e/ root: folders, new folder,
 * cut and paste, a drag on the list, rename, properties, delete, and a text file opened as a page.
 */
public class FileBrowserJobTest {

    /**
     * Shared by the helpers below; set once the file list is shown.
     */
    private static FileView view;

    /** Moves the list's selection to the entry, as keys 1 and 8 do. */
    private static void select(String name) throws Exception {
        // Key 1 jumps to the top. At most ten presses of 8 follow, so the entry must be within the
        // first eleven rows.
        EmulatorSupport.key(Canvas.KEY_NUM1);
        for (int i = 0; i < 10 && !name.equals(view.currentSelectedPath(view)); i++) {
            EmulatorSupport.key(Canvas.KEY_NUM8);
        }
        assertEquals(name, view.currentSelectedPath(view));
    }

    /** 菜单, then the row that many rows down (打开 is the first), 5; returns the screen shown. */
    private static Object menu(int rows) throws Exception {
        EmulatorSupport.menu(rows, -1);
        Thread.sleep(100);
        // Rows 4 (剪切) and 6 (粘贴) go straight back to the list; the other rows open a Form.
        return EmulatorSupport.waitFor(rows == 4 || rows == 6 ? FileView.class : Form.class);
    }

    private static void until(File file, boolean exists) throws Exception {
        // File work runs off the test thread, so this polls the disk for up to 5 s (250 × 20 ms).
        for (int i = 0; i < 250 && file.exists() != exists; i++) {
            Thread.sleep(20);
        }
        assertEquals(exists, file.exists());
        EmulatorSupport.waitFor(FileView.class);
        Thread.sleep(200);
    }

    @Test
    public void filesAndFoldersAreMadeMovedRenamedShownDeletedAndOpened() throws Exception {
        File e = new File(EmulatorSupport.start(), "e");
        // Two files of 10 bytes each, the length of "hello file".
        for (int i = 0; i < 2; i++) {
            FileOutputStream out = new FileOutputStream(new File(e, i == 0 ? "a.txt" : "c.txt"));
            out.write("hello file".getBytes());
            out.close();
        }
        BrowserCanvas page = EmulatorSupport.startHome();
        page.app.handleMenuItem(page.app.fileBrowseItem, page);
        view = (FileView) EmulatorSupport.waitFor(FileView.class);
        select("e/");
        EmulatorSupport.key(Canvas.KEY_NUM5);
        Thread.sleep(300);

        Form form = (Form) menu(1); // 新建: a folder
        ((TextField) form.get(0)).setString("d");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        EmulatorSupport.command("新建");
        until(new File(e, "d"), true);

        select("d/");
        menu(4); // 剪切 a folder, which is not copied: 粘贴 keeps it
        menu(6);
        Thread.sleep(500);
        select("c.txt");
        menu(4); // 剪切, 粘贴 in the file's own folder keeps it
        menu(6);
        Thread.sleep(500);
        assertTrue(new File(e, "d").isDirectory());
        // Still 10 bytes, so the pasted file was left as it was.
        assertEquals(10, new File(e, "c.txt").length());

        DisplayAccess screen = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        // The coordinates are screen pixels; y = 2 falls in the title bar.
        screen.pointerPressed(10, 2); // on the title bar: the list goes to its top
        screen.pointerDragged(10, 12); // a short drag turns no page
        Thread.sleep(300);
        assertEquals("..", view.currentSelectedPath(view));

        select("a.txt");
        menu(4); // 剪切
        select("d/");
        EmulatorSupport.key(Canvas.KEY_NUM5);
        Thread.sleep(300);
        menu(6); // 粘贴
        until(new File(e, "d/a.txt"), true);
        // Cut and paste into another folder moves the file, so the original is gone.
        assertFalse(new File(e, "a.txt").exists());

        select("a.txt");
        ((TextField) ((Form) menu(7)).get(0)).setString("b.txt"); // 重命名
        EmulatorSupport.command("重命名");
        until(new File(e, "d/b.txt"), true);

        select("b.txt");
        form = (Form) menu(3); // 属性
        assertEquals("属性: b.txt", form.getTitle());
        assertEquals("大小:10", ((StringItem) form.get(2)).getText());
        EmulatorSupport.command("取消");
        EmulatorSupport.waitFor(FileView.class);
        Thread.sleep(200);

        select("..");
        EmulatorSupport.key(Canvas.KEY_NUM5);
        Thread.sleep(300);
        select("d/");
        form = (Form) menu(3); // 属性 of a folder: the size of what it holds
        // 10 bytes: d/ now holds only b.txt.
        assertEquals("大小:10", ((StringItem) form.get(2)).getText());
        EmulatorSupport.command("取消");
        EmulatorSupport.waitFor(FileView.class);
        Thread.sleep(200);
        select("d/");
        EmulatorSupport.key(Canvas.KEY_NUM5);
        Thread.sleep(300);

        select("b.txt");
        menu(2); // 删除
        EmulatorSupport.command("确定");
        until(new File(e, "d/b.txt"), false);

        select("..");
        EmulatorSupport.key(Canvas.KEY_NUM5);
        Thread.sleep(300);
        select("c.txt");
        EmulatorSupport.menu(0, 0); // 打开→文本
        EmulatorSupport.waitFor(BrowserCanvas.class);
        Thread.sleep(300);
        assertEquals("c.txt", page.pageState.title);
        // A text file opens as a page whose first layout item holds its text.
        assertEquals("hello file", ((Box) page.pageState.layoutItems.elementAt(0)).getText());
    }
}
