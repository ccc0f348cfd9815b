import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * In one started program: a page's file field, the source choice, a phone file (FileView)
 * sent by FileUploader in chunks to the gateway's upload address, then the form submitted; and the
 * same file chosen again from the net disk list (FilePickerCanvas, syncmdisk).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadJobTest {

    /**
     * Two chunks' worth of data, so the phone file cannot go up in one chunk.
     */
    private static final byte[] DATA = new byte[Notifier.CHUNK_SIZE * 2];
    /**
     * Bodies of the POSTs the origin received, in order; submit takes them from the front.
     */
    private static final Vector posts = new Vector();
    private static BrowserCanvas page;
    private static String origin;

    @BeforeClass
    public static void start() throws Exception {
        for (int i = 0; i < DATA.length; i++) {
            // Letters a to z, repeating, so the bytes can be found as ISO-8859-1 text in the post.
            DATA[i] = (byte) ('a' + i % 26);
        }
        // The tests open e/ in FileView and pick this file there.
        FileOutputStream out = new FileOutputStream(new File(EmulatorSupport.start(), "e/photo.jpg"));
        out.write(DATA);
        out.close();
        origin = EmulatorSupport.origin(new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = Gateway.readAll(ex.getRequestBody(), Integer.MAX_VALUE);
                if (ex.getRequestMethod().equals("POST")) {
                    // ISO-8859-1 maps each byte to one char, so the file bytes survive as text.
                    posts.addElement(new String(body, "ISO-8859-1"));
                }
                // Every request, GET or POST, gets the same form page, so after sending the
                // browser shows the form again.
                Gateway.send(ex, 200, "text/html", null, ("<html><head><title>Up</title></head><body><form action=\"/post\" method=\"post\""
                        + " enctype=\"multipart/form-data\"><input type=\"file\" name=\"f\">"
                        + "<input type=\"submit\" value=\"Send\"></form></body></html>").getBytes());
            }
        });
        page = EmulatorSupport.startHome();
    }

    /** Opens the form, presses 5 on its file field and picks the source. */
    private static void chooseSource(int source) throws Exception {
        page.openLink(origin + "/form", false);
        EmulatorSupport.loaded(page);
        EmulatorSupport.key(Canvas.KEY_NUM2); // the file field
        EmulatorSupport.key(Canvas.KEY_NUM5);
        // Source 0 is a phone file and source 1 the net disk, as the tests below use them.
        Form form = (Form) EmulatorSupport.waitFor(Form.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(source, true);
        EmulatorSupport.command("确定");
    }

    /** Back on the page: 8 to 发送, 5; waits for the form to reach the origin with the whole file. */
    private static void submit(String name, byte[] data) throws Exception {
        EmulatorSupport.waitFor(BrowserCanvas.class);
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM5);
        // Waits up to 10 s (500 × 20 ms) for the post.
        for (int i = 0; i < 500 && posts.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // On an empty Vector, remove throws, which fails the test when no post came.
        String post = (String) posts.remove(0);
        // The part header always follows a boundary, so it is never at index 0; the whole file
        // must follow it, then CRLF.
        assertTrue(post, post.indexOf("filename=\"" + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                + new String(data, "ISO-8859-1") + "\r\n") > 0);
    }

    @Test
    public void a_aPhoneFileGoesUpInChunksAndTheFormIsSent() throws Exception {
        chooseSource(0);
        EmulatorSupport.waitFor(FileView.class);
        // The pauses let each list load before the keys reach it.
        Thread.sleep(300);
        EmulatorSupport.key(Canvas.KEY_NUM5); // e/
        Thread.sleep(300);
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM5); // photo.jpg
        submit("photo.jpg", DATA);
    }

    /**
     * The net disk lists files uploaded in this session, so this relies on test a running first;
     * the a_/b_ names and NAME_ASCENDING ensure that.
     */
    @Test
    public void b_aNetDiskFileIsChosenFromTheSyncmdiskList() throws Exception {
        chooseSource(1);
        EmulatorSupport.waitFor(FilePickerCanvas.class);
        Thread.sleep(1000);
        // 5 picks the first entry, the photo.jpg from test a.
        EmulatorSupport.key(Canvas.KEY_NUM5);
        submit("photo.jpg", DATA);
    }

    /**
     * An empty file, and one whose first chunk (CHUNK_SIZE less two 20-byte boundaries and the
     * 23-byte part header of tail.bin) leaves 10 bytes, go up whole.
     */
    @Test
    public void c_anEmptyFileAndAShortTailGoUpWhole() throws Exception {
        String[] names = {"empty.txt", "tail.bin"};
        for (int n = 0; n < names.length; n++) {
            // For tail.bin this is CHUNK_SIZE − 53 bytes: the first chunk holds CHUNK_SIZE − 63
            // bytes of data, leaving 10 for the next. n == 0 gives the empty file.
            byte[] data = new byte[n == 0 ? 0 : Notifier.CHUNK_SIZE - 2 * 20 - 23 + 10];
            // DATA is 2 × CHUNK_SIZE long, enough for both sizes.
            System.arraycopy(DATA, 0, data, 0, data.length);
            FileOutputStream out = new FileOutputStream(new File(EmulatorSupport.start(), "e/" + names[n]));
            out.write(data);
            out.close();
            chooseSource(0);
            FileView view = (FileView) EmulatorSupport.waitFor(FileView.class);
            Thread.sleep(300);
            EmulatorSupport.key(Canvas.KEY_NUM5); // e/
            Thread.sleep(300);
            // e/ also holds earlier files, so this moves down until the wanted one is selected,
            // with at most five presses.
            for (int i = 0; i < 5 && !names[n].equals(view.currentSelectedPath(view)); i++) {
                EmulatorSupport.key(Canvas.KEY_NUM8);
            }
            EmulatorSupport.key(Canvas.KEY_NUM5);
            submit(names[n], data);
        }
    }

    /** A short drag from the net disk list's title bar leaves the first file chosen. */
    @Test
    public void d_aShortDragDoesNotTurnTheNetDiskListToItsEnd() throws Exception {
        chooseSource(1);
        EmulatorSupport.waitFor(FilePickerCanvas.class);
        Thread.sleep(1000);
        DisplayAccess screen = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        // Pressed at y 2 in the title bar, then dragged 10 px down in 4 px steps.
        screen.pointerPressed(10, 2);
        for (int y = 4; y <= 12; y += 4) {
            screen.pointerDragged(10, y);
        }
        screen.pointerReleased(10, 12);
        Thread.sleep(200);
        // 选择 takes the current choice, which must still be the first upload, photo.jpg.
        EmulatorSupport.command("选择");
        submit("photo.jpg", DATA);
    }
}
