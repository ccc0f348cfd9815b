import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Job 11: DownForm fetches a task's URL from a local HTTP server into a JSR-75 file, with the
 * task's referer and cookie, and resumes from the end of a partly written file.
 */
public class DownloadTransferTest {

    private static final byte[] DATA = new byte[10000];

    private static HttpServer server;

    private static File folder;

    private static volatile String referer;

    private static volatile String cookie;

    private static volatile String range;

    @BeforeClass
    public static void setUp() throws Exception {
        folder = new File(EmulatorSupport.start(), "e");
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 7);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                referer = exchange.getRequestHeaders().getFirst("Referer");
                cookie = exchange.getRequestHeaders().getFirst("Cookie");
                range = exchange.getRequestHeaders().getFirst("Range");
                int from = 0;
                if (range != null) {
                    from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                    exchange.getResponseHeaders().set("Content-Range",
                            "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
                }
                exchange.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
                OutputStream out = exchange.getResponseBody();
                out.write(DATA, from, DATA.length - from);
                out.close();
            }
        });
        server.start();
    }

    @AfterClass
    public static void tearDown() {
        server.stop(0);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static DownForm download(DownloadTask task) throws Exception {
        DownForm form = new DownForm(null, task, new BrowserCanvas(null, false));
        form.start();
        StringItem state = (StringItem) form.get(3);
        long end = System.currentTimeMillis() + 10000;
        while (state.getText().startsWith("下载中") || state.getText().startsWith("等待")
                || state.getText().startsWith("已停止")) {
            assertTrue("transfer did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return form;
    }

    @Test
    public void downloadsTheUrlIntoTheFileWithRefererAndCookie() throws Exception {
        DownloadTask task = new DownloadTask(url("/file.bin"), "http://127.0.0.1/page", "sid=42", "a.bin",
                "file:///e/a.bin", 0, 0, -1);
        DownForm form = download(task);
        assertTrue(form.finished);
        assertArrayEquals(DATA, Files.readAllBytes(new File(folder, "a.bin").toPath()));
        assertEquals("http://127.0.0.1/page", referer);
        assertEquals("sid=42", cookie);
        assertEquals(null, range);
        assertEquals(DATA.length, task.received);
        assertEquals(DATA.length, task.total);
    }

    @Test
    public void resumesFromTheEndOfAPartlyWrittenFile() throws Exception {
        FileOutputStream part = new FileOutputStream(new File(folder, "b.bin"));
        part.write(DATA, 0, 4000);
        part.close();
        DownloadTask task = new DownloadTask(url("/file.bin"), null, null, "b.bin", "file:///e/b.bin", 0, 0, -1);
        DownForm form = download(task);
        assertTrue(form.finished);
        assertEquals("bytes=4000-", range);
        assertArrayEquals(DATA, Files.readAllBytes(new File(folder, "b.bin").toPath()));
    }

    @Test
    public void anHttpErrorLeavesTheTaskUnfinished() throws Exception {
        DownloadTask task = new DownloadTask(url("/missing"), null, null, "c.bin", "file:///e/c.bin", 0, 0, -1);
        DownForm form = download(task);
        assertFalse(form.finished);
        assertTrue(((StringItem) form.get(3)).getText().startsWith("下载失败"));
    }
}
