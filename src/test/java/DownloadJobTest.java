import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * In one started program: 工具→下载→选中项 on a page link goes to the gateway, whose download
 * answer opens the save dialog; DownForm fetches the file from a local server into e/; the manager
 * lists it, keeps its progress over a restart, resumes it, and deletes it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadJobTest {

    private static final byte[] DATA = new byte[10000];
    private static BrowserCanvas page;
    private static String origin;
    private static File file;
    private static volatile String referer;
    private static volatile String range;

    @BeforeClass
    public static void start() throws Exception {
        for (int i = 0; i < DATA.length; i++) {
            // A non-repeating byte pattern makes a shifted or misplaced resumed range show up as a
            // mismatch.
            DATA[i] = (byte) (i * 7);
        }
        origin = EmulatorSupport.origin(new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                byte[] b = "<html><head><title>Files</title></head><body><a href=\"/f.bin\">f</a><br><a href=\"/gone.bin\">g</a></body></html>".getBytes();
                int from = 0;
                // Only "/gone.bin" fails. Every other path, including "/files", gets the HTML page
                // with the two links.
                int code = path.equals("/gone.bin") ? 404 : 200;
                ex.getResponseHeaders().set("Content-Type", "text/html");
                if (path.endsWith(".bin")) {
                    // Referer and Range are recorded only for file requests, so the page fetch
                    // does not overwrite them.
                    referer = ex.getRequestHeaders().getFirst("Referer");
                    range = ex.getRequestHeaders().getFirst("Range");
                    if (range != null) {
                        // For example, "bytes=4000-" is cut after "bytes=" and before the trailing
                        // '-', which leaves 4000.
                        from = Integer.parseInt(range.substring(6, range.length() - 1));
                        // The total stays 10000, so the client can check that the resumed part
                        // fits the whole file.
                        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-9999/10000");
                        code = 206;
                    }
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    b = DATA;
                }
                // The length sent is the remaining part only. From 4000 that is 6000 bytes,
                // starting at offset 4000 of DATA.
                ex.sendResponseHeaders(code, b.length - from);
                OutputStream out = ex.getResponseBody();
                out.write(b, from, b.length - from);
                out.close();
            }
        });
        file = new File(EmulatorSupport.start(), "e/f.bin");
        page = EmulatorSupport.startHome();
        page.openLink(origin + "/files", false);
        EmulatorSupport.loaded(page);
    }

    /** 工具→下载→选中项 on the focused link, then in the save dialog: (e/,) 菜单→保存, 保存. */
    private static DownForm download(boolean fromRoot) throws Exception {
        page.app.handleMenuItem(page.app.downloadSelectedItem, page);
        EmulatorSupport.loaded(page);
        EmulatorSupport.waitFor(FileView.class);
        // The pauses give the dialog time to settle before keys are sent; removing them makes the
        // keys race the screen.
        Thread.sleep(300);
        if (fromRoot) {
            EmulatorSupport.key(Canvas.KEY_NUM5);
            Thread.sleep(300);
        }
        EmulatorSupport.menu(0, -1);
        EmulatorSupport.waitFor(javax.microedition.lcdui.Form.class);
        EmulatorSupport.command("保存");
        return ended((DownForm) EmulatorSupport.waitFor(DownForm.class));
    }

    private static DownForm ended(DownForm form) throws Exception {
        // Polls the status line for up to 500 × 20 ms, about 10 s. The form comes back whether or
        // not it ended.
        for (int i = 0; i < 500 && !((StringItem) form.get(3)).getText().matches("下载(完成|失败).*"); i++) {
            Thread.sleep(20);
        }
        return form;
    }

    @Test
    public void a_theGatewaysDownloadAnswerIsSavedAndTheManagerKeepsItsProgress() throws Exception {
        DownForm form = download(true);
        assertTrue(form.finished);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        // The download request carries the page that held the link as Referer.
        assertEquals(origin + "/files", referer);
        page.app.handleMenuItem(page.app.downloadManagerItem, page);
        EmulatorSupport.waitFor(DownloadScreen.class);
        // The task must read back from its record store, not just from memory.
        DownloadStore.init(); // a restart reads the tasks back
        DownloadTask task = (DownloadTask) DownloadStore.getTasks().elementAt(0);
        assertEquals("f.bin", task.name);
        assertEquals(10000, task.received);
        assertEquals(10000, task.total);
    }

    @Test
    public void b_aTransferStartedAgainFromTheManagerResumesAtTheEndOfTheFile() throws Exception {
        RandomAccessFile part = new RandomAccessFile(file, "rw");
        // Shortening the saved file to 4000 bytes stands for a transfer stopped partway.
        part.setLength(4000);
        part.close();
        page.app.handleMenuItem(page.app.downloadManagerItem, page);
        EmulatorSupport.waitFor(DownloadScreen.class);
        EmulatorSupport.key(Canvas.KEY_NUM5); // 查看状态
        DownForm form = (DownForm) EmulatorSupport.waitFor(DownForm.class);
        // 10000 bytes shows as 9K in whole kilobytes (10000 / 1024 = 9.77, which rounds down to
        // 9).
        assertEquals("下载完成 9K/9K", ((StringItem) form.get(3)).getText()); // the task as it was stored
        EmulatorSupport.command("开始");
        for (int i = 0; i < 500 && !form.finished; i++) { // the text reads 下载完成 again at the end
            Thread.sleep(20);
        }
        assertTrue(ended(form).finished);
        // The resume starts at the file's current length, not at the received count stored in the
        // task.
        assertEquals("bytes=4000-", range);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void c_anHttpErrorLeavesTheDownloadUnfinished() throws Exception {
        page.openLink(origin + "/files", true); // typed in: links are fetched on the phone
        EmulatorSupport.loaded(page);
        EmulatorSupport.key(Canvas.KEY_NUM8); // the second link; the dialog opens in the last folder
        DownForm form = download(false);
        // A 404 must end as 下载失败 with finished left false.
        assertTrue(!form.finished && ((StringItem) form.get(3)).getText().startsWith("下载失败"));
    }

    @Test
    public void d_theManagerDeletesAllDownloads() throws Exception {
        page.app.handleMenuItem(page.app.downloadManagerItem, page);
        EmulatorSupport.waitFor(DownloadScreen.class);
        EmulatorSupport.menu(2, -1); // 删除全部
        EmulatorSupport.command("确定");
        assertEquals(0, DownloadStore.getTasks().size());
        DownloadStore.init();
        // Reading again after init shows the deletion reached the record store as well.
        assertEquals(0, DownloadStore.getTasks().size());
    }
}
