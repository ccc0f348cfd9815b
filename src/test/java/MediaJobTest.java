import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * In one started program: a music file under e/ opened with 打开→音乐 in the file browser,
 * and a music link on a page, which the gateway answers with a media block, play in MediaPlayer;
 * a media block that can't be played sends the page back, also with the history full.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaJobTest {

    /** A MIDI file: one empty track. */
    private static final byte[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    /**
     * Shared by the tests, which run in name order in one started program.
     */
    private static BrowserCanvas page;
    private static String origin;

    @BeforeClass
    public static void start() throws Exception {
        // The file goes under e/ in the emulator's root folder, so the file browser finds it
        // there.
        FileOutputStream out = new FileOutputStream(new File(EmulatorSupport.start(), "e/tune.mid"));
        out.write(MIDI);
        out.close();
        origin = EmulatorSupport.origin(new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                // /tune.mid gets the MIDI bytes and /clip.3gp three bytes that can't be played.
                // Any other path gets a page linking to both.
                byte[] b = path.equals("/tune.mid") ? MIDI : path.equals("/clip.3gp") ? new byte[] {1, 2, 3}
                        : "<html><body><a href=\"/tune.mid\">tune</a><br><a href=\"/clip.3gp\">clip</a></body></html>".getBytes();
                // The content type follows the path's suffix, so each link's reply is announced as
                // music, video or a page.
                Gateway.send(ex, 200, path.endsWith(".mid") ? "audio/midi" : path.endsWith(".3gp") ? "video/3gpp" : "text/html",
                        null, b);
            }
        });
        page = EmulatorSupport.startHome();
    }

    @Test
    public void a_musicFromTheFileBrowserPlays() throws Exception {
        page.app.handleMenuItem(page.app.fileBrowseItem, page);
        FileView view = (FileView) EmulatorSupport.waitFor(FileView.class);
        EmulatorSupport.key(Canvas.KEY_NUM5); // e/
        // Let the folder's listing appear before moving the cursor.
        Thread.sleep(300);
        EmulatorSupport.key(Canvas.KEY_NUM8); // tune.mid
        EmulatorSupport.menu(0, 2); // 打开→音乐
        MediaPlayer player = (MediaPlayer) EmulatorSupport.waitFor(MediaPlayer.class);
        assertEquals("tune.mid", ((StringItem) player.get(0)).getText());
        EmulatorSupport.command("返回");
        // 返回 must lead back to the very same file browser, not a new one.
        assertSame(view, EmulatorSupport.waitFor(FileView.class));
    }

    @Test
    public void b_aMusicLinkPlaysTheGatewaysMediaBlock() throws Exception {
        page.openLink(origin + "/page", false);
        EmulatorSupport.loaded(page);
        // 5 follows the first link, tune.mid.
        EmulatorSupport.key(Canvas.KEY_NUM5);
        EmulatorSupport.waitFor(MediaPlayer.class);
        EmulatorSupport.command("返回");
        assertSame(page, EmulatorSupport.waitFor(BrowserCanvas.class));
    }

    @Test
    public void c_mediaThatCannotBePlayedSendsThePageBack() throws Exception {
        clipFrom("/page");
    }

    /** With the five history slots full, it is still the link's page, not the one before it. */
    @Test
    public void d_withTheHistoryFullTheSamePageComesBack() throws Exception {
        // Four more pages on top of those opened by the earlier tests leave every history slot
        // taken.
        for (int i = 0; i < 4; i++) {
            page.openLink(origin + "/p" + i, false);
            EmulatorSupport.loaded(page);
        }
        clipFrom("/p4");
    }

    /** Opens the page at that path, chooses its link to the video and waits for that page again. */
    private static void clipFrom(String path) throws Exception {
        page.openLink(origin + path, false);
        EmulatorSupport.loaded(page);
        // 8 moves to the second link, the clip.
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM5);
        // The page returns only after the failed clip, so wait up to about five seconds (250 × 20
        // ms) for its path.
        EmulatorSupport.loaded(page);
        Thread.sleep(500);
        for (int i = 0; i < 250 && !page.pageState.path.equals(origin + path); i++) {
            Thread.sleep(20);
        }
        assertEquals(origin + path, page.pageState.path);
    }
}
