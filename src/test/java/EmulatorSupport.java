import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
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

/**
 * Sets up MicroEmulator's headless context once per JVM, as its Headless launcher does, with
 * record stores in memory and the JSR-75 roots under a temporary folder. The descriptor's gateway
 * attribute points at the stand-in gateway (stubs/gateway), started here on 127.0.0.1.
 * Surefire runs each test class in a JVM of its own, so each may start the program once.
 */
public final class EmulatorSupport {

    private static File fsRoot;

    public static int gatewayPort;

    /** The last URL the program asked the platform to handle (MIDlet.platformRequest). */
    public static volatile String platformRequest;

    private static MIDlet midlet;

    public static synchronized File start() throws Exception {
        if (fsRoot != null) {
            return fsRoot;
        }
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
            public boolean platformRequest(String url) { platformRequest = url; return false; }
        };
        gatewayPort = Gateway.start(0);
        Common common = new Common(context) {
            {
                jad.getMainAttributes().putValue("gateway", "127.0.0.1:" + gatewayPort);
            }
        };
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        File root = File.createTempFile("fsroot", "");
        root.delete();
        new File(root, "e").mkdirs();
        Map properties = new HashMap();
        properties.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(properties);
        fsRoot = root;
        return root;
    }

    /** Starts the browser as MicroEmulator does: the MIDlet is made, then startApp runs. */
    public static synchronized MIDlet startApp() throws Exception {
        start();
        midlet = new WebClient();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        return midlet;
    }

    public static Display display() {
        return Display.getDisplay(midlet);
    }

    /** Waits up to ten seconds for a screen of the given type to be shown. */
    public static Displayable waitFor(Class type) throws Exception {
        for (int i = 0; i < 500 && !type.isInstance(display().getCurrent()); i++) {
            Thread.sleep(20);
        }
        return display().getCurrent();
    }

    /** Presses and releases a key on the current screen through the emulator's key path. */
    public static void key(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        // key events run on the event thread in turn: wait until it has handled this one
        final boolean[] done = new boolean[1];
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

    /** Chooses the current screen's command with the given label, as its soft key does. */
    public static void command(String label) throws Exception {
        Displayable shown = display().getCurrent();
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

    /** Draws the current screen into an image the size of the screen. */
    public static Image screen() {
        BaseScreen screen = (BaseScreen) display().getCurrent();
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paintScreen(image.getGraphics());
        return image;
    }
}
