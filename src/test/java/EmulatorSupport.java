import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Sets up MicroEmulator's headless context once per JVM, as its Headless launcher does, with
 * record stores in memory and the JSR-75 roots under a temporary folder. The descriptor's gateway
 * attribute points at the stand-in gateway (stubs/gateway), started here on 127.0.0.1.
 * Surefire runs each test class in a JVM of its own, so each may start the program once.
 */
public final class EmulatorSupport {

    /**
     * Doubles as the started flag: non-null means start() has already run. It is set only at the
     * end, so a start that throws leaves it null and the next call tries again.
     */
    private static File fsRoot;

    /**
     * The port the gateway actually bound, known only after Gateway.start returns.
     */
    public static int gatewayPort;

    /** The last URL the program asked the platform to handle (MIDlet.platformRequest). */
    public static volatile String platformRequest;

    /**
     * The MIDlet from the last startApp(); display(), key() and command() need startApp to have
     * run first.
     */
    private static MIDlet midlet;

    /**
     * Synchronized, and a no-op after the first success, so every test class may call it freely.
     */
    public static synchronized File start() throws Exception {
        if (fsRoot != null) {
            return fsRoot;
        }
        // NoUiDisplayComponent keeps the emulator windowless; resources are looked up on the test
        // classpath.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return EmulatorSupport.class.getResourceAsStream(name);
            }
            // Only records the URL for tests to read; nothing is opened.
            public boolean platformRequest(String url) { platformRequest = url; return false; }
        };
        // Port 0 lets the system pick a free port. It must be known before the descriptor
        // attribute below is built.
        gatewayPort = Gateway.start(0);
        Common common = new Common(context) {
            {
                // Runs in the instance initializer, after Common's constructor has made jad and
                // before initParams is called.
                jad.getMainAttributes().putValue("gateway", "127.0.0.1:" + gatewayPort);
            }
        };
        // "--rms memory" keeps record stores in memory, so nothing written survives the JVM.
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // createTempFile only reserves a unique name. The file is deleted and a folder of that
        // name holds the e/ root instead.
        File root = File.createTempFile("fsroot", "");
        root.delete();
        new File(root, "e").mkdirs();
        Map properties = new HashMap();
        properties.put("fsRoot", root.getPath());
        // The JSR-75 file system resolves its roots under this folder from now on.
        new org.microemu.cldc.file.FileSystem().registerImplementation(properties);
        fsRoot = root;
        return root;
    }

    /** Starts the browser as MicroEmulator does: the MIDlet is made, then startApp runs. */
    public static synchronized MIDlet startApp() throws Exception {
        start();
        // A new WebClient on every call; midlet then points at the newest one.
        midlet = new WebClient();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        return midlet;
    }

    /** Starts the program and waits for its start page. */
    public static BrowserCanvas startHome() throws Exception {
        startApp();
        BrowserCanvas page = (BrowserCanvas) waitFor(BrowserCanvas.class);
        // Up to 10 s (500 × 20 ms) for the start page and its left soft key. A timeout is not
        // reported here. The extra 300 ms lets the first paint finish.
        for (int i = 0; i < 500 && !(page.pageState.isHomePage() && page.menu.leftItem != null); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        return page;
    }

    public static Display display() {
        return Display.getDisplay(midlet);
    }

    /** Waits up to ten seconds for a screen of the given type to be shown. */
    public static Displayable waitFor(Class type) throws Exception {
        // 500 × 20 ms = 10 s. On timeout it still returns whatever is shown, so a caller's cast
        // may fail instead.
        for (int i = 0; i < 500 && !type.isInstance(display().getCurrent()); i++) {
            Thread.sleep(20);
        }
        return display().getCurrent();
    }

    /** Waits until the load is over (no 停止 soft key) on the page of that title (null: start page). */
    public static void waitTitle(BrowserCanvas page, String title) throws Exception {
        // A load is over when there is no status text, the right soft key is not 停止, and the title
        // matches. The assertion after the loop turns a timeout into a readable failure.
        for (int i = 0; i < 500 && !(page.statusText == null && page.menu.rightItem != page.app.stopItem
                && (title == null ? page.pageState.isHomePage() : title.equals(page.pageState.title))); i++) {
            Thread.sleep(20);
        }
        assertEquals(title, page.pageState.title);
    }

    /** Waits for the load the last action started on the page to end. */
    public static void loaded(BrowserCanvas page) throws Exception {
        // The first pause gives the last action time to create its loader. Otherwise the loop
        // could see none and return at once.
        Thread.sleep(100);
        for (int i = 0; i < 500 && page.pageLoader != null && !page.pageLoader.cancelled; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    /** Presses and releases a key on the current screen through the emulator's key path. */
    public static void key(int keyCode) throws Exception {
        // Press and release go straight to the display access, as a real key would, not through
        // the Canvas methods.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        // key events run on the event thread in turn: wait until it has handled this one
        final boolean[] done = new boolean[1];
        // callSerially runs only after the events already queued, so done means this key was
        // handled. The wait is capped at 5 s (250 × 20 ms), plus 50 ms for the repaint.
        display().callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        for (int i = 0; i < 250 && !done[0]; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
    }

    /** Presses the keys in turn. */
    public static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Left soft key, then 8 pressed top times and 5, then (sub >= 0) 8 sub times and 5. */
    public static void menu(int top, int sub) throws Exception {
        // A sub of -1 picks a top-level item with no submenu; menu(0, 0) is the first item's first
        // entry.
        key(Notifier.leftSoftKey);
        for (int i = 0; i < top; i++) {
            key(Canvas.KEY_NUM8);
        }
        key(Canvas.KEY_NUM5);
        for (int i = 0; i < sub; i++) {
            key(Canvas.KEY_NUM8);
        }
        if (sub >= 0) {
            key(Canvas.KEY_NUM5);
        }
        Thread.sleep(200);
    }

    /** Key 5 on the focused field, the text typed into its editor, 确定. */
    public static void type(String text) throws Exception {
        // Key 5 on a field opens its TextBox editor, which must be on screen before setString.
        key(Canvas.KEY_NUM5);
        ((TextBox) waitFor(TextBox.class)).setString(text);
        command("确定");
        waitFor(BrowserCanvas.class);
    }

    /** Chooses the current screen's command with the given label, as its soft key does. */
    public static void command(String label) throws Exception {
        Displayable shown = display().getCurrent();
        // Displayable's command list and listener are not public, so they are read by reflection.
        // The first command whose label matches is chosen.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        java.util.Vector v = (java.util.Vector) commands.invoke(shown);
        for (int i = 0; i < v.size(); i++) {
            javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) v.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(shown)).commandAction(c, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /** 设置→图片 and the list's entry of that image mode (0 无图 to 4 全彩), 确定. */
    public static void imageMode(BrowserCanvas page, int index) throws Exception {
        page.app.handleMenuItem(page.app.imageItem, page);
        ((List) waitFor(List.class)).setSelectedIndex(index, true);
        command("确定");
    }

    /** The alert a command shows, then a screen of the type again. */
    public static void alertGone(Class next) throws Exception {
        waitFor(Alert.class);
        waitFor(next);
    }

    /** Draws the current screen into an image the size of the screen. */
    public static Image screen() {
        // The current screen must be a BaseScreen, or the cast fails.
        BaseScreen screen = (BaseScreen) display().getCurrent();
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paintScreen(image.getGraphics());
        return image;
    }

    /** A page canvas of no program, 240 wide in the default font. */
    public static BrowserCanvas canvas() {
        // Built without a program, so nothing is started. contentWidth is 6 less than canvasWidth.
        BrowserCanvas canvas = new BrowserCanvas(null, false);
        canvas.font = Font.getDefaultFont();
        canvas.canvasWidth = 240;
        canvas.contentWidth = 234;
        canvas.lineBreakType = 2;
        return canvas;
    }

    /** Starts an origin server on 127.0.0.1 that hands every request to the handler; returns its address. */
    public static String origin(HttpHandler handler) throws Exception {
        // Port 0 picks a free port, and backlog 0 means the system default. The server is never
        // stopped and lasts until the JVM ends.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An origin server that answers every request with that HTML page. */
    public static String origin(final String html) throws Exception {
        return origin(new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // The same page answers every path and method.
                Gateway.send(ex, 200, "text/html; charset=utf-8", null, html.getBytes("UTF-8"));
            }
        });
    }
}
