/*
 * Starts the application: the constructor opens DownloadStore, builds the MainMenu, reads the m_ch
 * and gateway application properties and starts a ClientWorker thread. The lifecycle methods below
 * resume or tear down that shared state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WebClient extends MIDlet {

    public WebClient() {
        instance = this;
        display = Display.getDisplay(this);
        DownloadStore.init();
		Notifier.storage = DownloadStore.createStorage();
        // firstRun is true when no downloads are stored yet and is passed to the worker.
        boolean firstRun = DownloadStore.getDownloads() == null;
        screen = new MainMenu(display);
        channel = getAppProperty("m_ch");
        hasChannel = (channel != null) && (channel.length() > 0);
        String gateway = getAppProperty("gateway");
        // A gateway property replaces all three server hosts and the default proxy.
        if ((gateway != null) && (gateway.length() > 0)) {
            screen.assignHost = screen.backupAssignHost = screen.syncServer = gateway;
            proxy = "http://" + gateway;
        }
        worker = new ClientWorker(display, screen, firstRun);
        Thread t = new Thread(worker);
        t.start();
    }

    public final void startApp() {
        // A resume after pauseApp only clears the flag; a later startApp call repaints and shows
        // the current page, while the first call only records that the app started.
        if (paused) {
            paused = false;
            return;
        }
        if (started) {
            screen.currentPage.repaintNow();
            display.setCurrent(screen.currentPage);
        }
        if (!started) {
            started = true;
        }
    }

    public final void pauseApp() {
        paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        worker.cancel();
        if (screen.otherWindow != null) {
            screen.otherWindow = null;
        }
        if (screen.spareWindow != null) {
            screen.spareWindow = null;
        }
        screen.currentPage = null;
        BookDocument.resourceStream = null;
        screen = null;

    }

    public static final void exit(boolean unconditional) {
        // destroyApp runs before notifyDestroyed so the worker is cancelled first.
        instance.destroyApp(unconditional);
        instance.notifyDestroyed();
        instance = null;
    }

	public static WebClient instance;

    private Display display;

    private MainMenu screen;

    private boolean paused;

    private boolean started = false;

    public static String channel = null;

    public static boolean hasChannel = false;

    public static String proxy = "http://10.0.0.172:80";

    private ClientWorker worker;
}
