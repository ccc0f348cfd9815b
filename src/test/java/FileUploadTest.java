import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Job 13: a phone file chosen for a page's file field is sent by FileUploader to the upload
 * address the gateway gave (BrowserCanvas.pendingLabel), in framed chunks, and then the form goes
 * to the gateway with the uploaded file's reference. Everything runs against a local server.
 */
public class FileUploadTest {

    private static final byte[] BOUNDARY = "\r\n-----Ajzlizbchdz\r\n".getBytes();

    private final Vector queries = new Vector();

    private final Vector chunks = new Vector();

    private final Vector requests = new Vector();

    private boolean stored = true;

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private HttpServer server() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/up", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                queries.addElement(exchange.getRequestURI().getQuery());
                chunks.addElement(read(exchange.getRequestBody()));
                if (stored) {
                    exchange.getResponseHeaders().set("upload_rst", "0");
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                requests.addElement(new String(read(exchange.getRequestBody()), "UTF-8"));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** A browser window as MainMenu makes it, on a display of a MIDlet of its own. */
    private static BrowserCanvas page(String host) throws Exception {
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
        DownloadStore.init();
        MainMenu app = new MainMenu(Display.getDisplay(midlet[0]));
        app.assignHost = app.backupAssignHost = app.syncServer = app.serverAddress = host;
        WebClient.proxy = "http://" + host;
        app.showPage(false);
        return app.currentPage;
    }

    /** Uploads the data as a phone file the way FormRequest does; returns the server. */
    private HttpServer upload(byte[] data) throws Exception {
        File root = EmulatorSupport.start();
        FileOutputStream file = new FileOutputStream(new File(root, "e/photo.jpg"));
        file.write(data);
        file.close();
        HttpServer server = server();
        String host = "127.0.0.1:" + server.getAddress().getPort();
        BrowserCanvas page = page(host);
        page.pendingLabel = "upload_href|SN7|127.0.0.1," + server.getAddress().getPort() + ",/up";
        FileUploader uploader = new FileUploader(page);
        uploader.enqueueFile("file:///e/photo.jpg");
        String reference = uploader.describeTask();
        uploader.startUpload("http://127.0.0.1/form", "post", "UTF-8",
                new NameValue[] {new NameValue("photo", reference)}, null, null);
        return server;
    }

    @Test
    public void aPhoneFileGoesUpInFramedChunksAndThenTheFormIsSent() throws Exception {
        byte[] data = new byte[Notifier.CHUNK_SIZE * 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 13);
        }
        HttpServer server = upload(data);
        try {
            long end = System.currentTimeMillis() + 10000;
            while (requests.isEmpty()) {
                assertTrue("the form was not sent", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }

            assertTrue(chunks.size() >= 3);
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            for (int i = 0; i < chunks.size(); i++) {
                byte[] chunk = (byte[]) chunks.elementAt(i);
                assertTrue(chunk.length <= Notifier.CHUNK_SIZE);
                String query = (String) queries.elementAt(i);
                assertTrue(query, query.startsWith("sn=SN7&session="));
                assertTrue(query, query.endsWith("&seq=" + i + "&end=" + (i == chunks.size() - 1 ? 1 : 0)));
                sent.write(chunk);
            }
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(sent.toByteArray()));
            byte[] opening = new byte[BOUNDARY.length];
            in.readFully(opening);
            assertArrayEquals(BOUNDARY, opening);
            int headerLength = in.readUnsignedShort();
            assertEquals(1, in.readByte());
            assertEquals("filename", in.readUTF());
            assertEquals("photo.jpg", in.readUTF());
            assertEquals(2 + 1 + 2 + 8 + 2 + 9, headerLength);
            byte[] body = new byte[data.length];
            in.readFully(body);
            assertArrayEquals(data, body);
            byte[] closing = new byte[BOUNDARY.length];
            in.readFully(closing);
            assertArrayEquals(BOUNDARY, closing);
            assertEquals(-1, in.read());

            assertTrue((String) requests.elementAt(0), ((String) requests.elementAt(0)).indexOf("upload://SN7:") >= 0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aChunkTheServerDoesNotStoreIsTriedThreeTimesAndTheFormIsNotSent() throws Exception {
        stored = false;
        HttpServer server = upload(new byte[100]);
        try {
            long end = System.currentTimeMillis() + 10000;
            while (queries.size() < 3) {
                assertTrue("fewer than three tries", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            Thread.sleep(500);
            assertEquals(3, queries.size());
            for (int i = 0; i < 3; i++) {
                assertTrue((String) queries.elementAt(i), ((String) queries.elementAt(i)).endsWith("&seq=0&end=1"));
            }
            assertTrue(requests.isEmpty());
        } finally {
            server.stop(0);
        }
    }
}
