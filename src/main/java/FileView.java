/*
 * Browses the device file system on a custom canvas and runs the file tasks chosen from its menu
 * bar: open an entry as text, image, audio or video, pick a path for a form item, create, delete,
 * rename, copy or cut and paste, show properties, save data or start a download, and export or
 * import bookmarks. currentPath holds the folder being listed, with "/" meaning the list of file
 * system roots, and toFileUrl joins it with the selected entry's title to build the file URLs.
 * Menu and key handlers mostly start a thread that does the file work and then calls refresh,
 * which rebuilds the list and the menu and makes this screen current again. Name and confirmation
 * forms report back through commandAction, which reads fields such as nameField, pendingDeletePath
 * and renameSourcePath that were set just before the form was shown.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class FileView extends BaseScreen implements CommandListener {

    private MenuItem openMenuItem = new MenuItem("打开", 4, 0, null, null);

    private MenuItem selectMenuItem = new MenuItem("选择", 4, 1, null, null);

    private MenuItem newMenuItem = new MenuItem("新建", 4, 2, null, null);

    private MenuItem deleteMenuItem = new MenuItem("删除", 4, 3, null, null);

    private MenuItem propertiesMenuItem = new MenuItem("属性", 4, 4, null, null);

    private MenuItem saveMenuItem = new MenuItem("保存", 4, 5, null, null);

    private MenuItem cutMenuItem = new MenuItem("剪切", 4, 6, null, null);

    private MenuItem copyMenuItem = new MenuItem("复制", 4, 7, null, null);

    private MenuItem pasteMenuItem = new MenuItem("粘贴", 4, 8, null, null);

    private MenuItem renameMenuItem = new MenuItem("重命名", 4, 9, null, null);

    private MenuItem exitMenuItem = new MenuItem("退出", 4, 10, null, null);

    /**
     * The four type items are built with openMenuItem as an argument. Choosing one sets viewMode
     * (text 1, image 2, music 3, video 4) before the selected entry is opened, so the item chosen
     * decides how openFile treats the entry.
     */
    private MenuItem textTypeItem = new MenuItem("文本", 4, 100, this.openMenuItem, null);

    private MenuItem imageTypeItem = new MenuItem("图片", 4, 101, this.openMenuItem, null);

    private MenuItem musicTypeItem = new MenuItem("音乐", 4, 102, this.openMenuItem, null);

    private MenuItem videoTypeItem = new MenuItem("视频", 4, 103, this.openMenuItem, null);

    /**
     * Export and import are added to the bar only when mode is 3 or 4, each placed at position 0,
     * both in init and in every refresh of a folder.
     */
    private MenuItem exportMenuItem = new MenuItem("导出", 4, 0, null, null);

    private MenuItem importMenuItem = new MenuItem("导入", 4, 0, null, null);

    /**
     * These two are the soft keys given to setSoftKeys. At the root, refresh drops the left one,
     * so only the back key remains there.
     */
    private MenuItem menuItem = new MenuItem("菜单", 3, 1, null, null);

    private MenuItem backMenuItem = new MenuItem("返回", 3, 2, null, null);

    /**
     * Shared by the properties, new, save and rename forms. On it commandAction calls
     * refreshAsync, which relists the folder and makes this screen current again.
     */
    private Command cancelCommand = new Command("取消", Command.BACK, 2);

    private MenuBar menuBar;

    private FileListView fileList;

    /**
     * Y of the last pointer press or of the last page turn during a drag, used as the reference
     * point for the next turn.
     */
    private int lastPointerY;

    /**
     * Font height plus 3 pixels. The title bar at the top and the menu bar at the bottom both use
     * this height, and the file list fills the space between them.
     */
    private int barHeight;

    private int screenWidth;

    private int screenHeight;

    private Command newCommand = new Command("新建", Command.OK, 1);

    private Command renameCommand = new Command("重命名", Command.OK, 1);

    private Command saveCommand = new Command("保存", Command.OK, 1);

    private Command confirmCommand = new Command("确定", Command.OK, 1);

    private Command cancelDeleteCommand = new Command("取消", Command.CANCEL, 1);

    /**
     * Sends commandAction back through the save path a second time, which skips the "file exists"
     * prompt and deletes the existing file before the download is queued.
     */
    private Command confirmOverwriteCommand = new Command("确定", Command.OK, 1);

    private Command cancelDialogCommand = new Command("取消", Command.CANCEL, 1);

    /**
     * A full file URL, not a list title. It is fixed when the delete form is shown and cleared
     * when the delete is cancelled.
     */
    private String pendingDeletePath;

    /**
     * The entry title as shown in the list. renameEntry turns it into a URL against currentPath.
     */
    private String renameSourcePath;

    private Form deleteForm = null;

    /**
     * Rebuilt by the new, save and rename forms, so commandAction always reads the field of the
     * form that was built last.
     */
    private TextField nameField;

    private ChoiceGroup typeChoice;

    private Image folderIcon;

    private Image fileIcon;

    /**
     * "/" stands for the list of roots. Any other value is a root-relative folder path built by
     * changeDirectory, such as "E:/music/", and is placed after the file URL scheme by toFileUrl.
     */
    private String currentPath = "/";

    private Display display;

    private Displayable parentDisplayable;

    /**
     * When non-null, opening a file writes its URL into this item instead of viewing the file.
     * selectFile casts it to NamedItem, so it must be one.
     */
    public BaseItem target;

    /**
     * Bytes written by the save command when no download URL is set. defaultSaveName below is the
     * initial text of the save name field in that case.
     */
    private byte[] pendingData;

    private String defaultSaveName;

    private BrowserCanvas context;

    private String displayTitle;

    /**
     * 0 makes openFile do nothing. Values 1 to 4 select the text, image, audio and video viewers.
     */
    private short viewMode = 0;

    /**
     * The clipboard. The title gives the pasted entry its name, while the URL is fixed at copy
     * time so the source is still found after moving to another folder. pasteAsync clears both.
     */
    private String copySourceName = null;

    private String copySourceUrl = null;

    /**
     * Set by the copy and cut items and read by paste to decide whether the source is deleted
     * after copying.
     */
    private short pasteMode = 0; // 0=copy, 1=cut

    /**
     * While downloadUrl is non-null, the save command creates a download task instead of writing
     * pendingData. downloadConnectionInfo is the name suggested in the save field.
     */
    private String downloadUrl;

    private String downloadTitle;

    private String downloadExtra;

    private String downloadConnectionInfo;

    private boolean saveMode;

    /**
     * 1 means save mode, 3 export, 4 import. Any other value only browses.
     */
    private byte mode;

    public FileView(Display display, Displayable displayable, BrowserCanvas context, byte mode) {
	this.init(display, displayable, context, mode);
    }

    public FileView(Display display, Displayable displayable, BrowserCanvas context, boolean saveMode) {
	// Maps true to mode 1 and false to mode 0.
	this.init(display, displayable, context, (byte) (saveMode ? 1 : 0));
    }

    /**
     * Icons are loaded before any list item is built, and the screen size is read before the menu
     * bar and list are placed. The list is filled first by refreshAsync on a background thread, so
     * the constructor returns before the file system is read.
     */
    private void init(Display display, Displayable parentDisplayable, BrowserCanvas context, byte mode) {
	this.mode = mode;
	boolean saveMode = (this.mode == 1);
	this.display = display;
	this.parentDisplayable = parentDisplayable;
	this.context = context;
	this.saveMode = saveMode;
	this.displayTitle = "文件浏览";
	this.loadIcons();
	// Copies rotation from the context before loadScreenSize and the bar layout run, because
	// both read these settings.
	super.landscape = this.context.landscape;
	super.textMode = this.context.textMode;
	this.setFullScreenMode(this.context.fullScreenMode);
	this.setCommandListener(this);
	this.loadScreenSize();
	this.barHeight = this.context.font.getHeight() + 3;
	// The menu bar spans the bottom bar, starting at y = screenHeight - barHeight. Its width
	// argument is the width of the left soft key label plus 7 pixels.
	this.menuBar = new MenuBar(context, 0, this.screenHeight - this.barHeight, context.font.stringWidth("菜单") + 7, this.barHeight);
	this.menuBar.setFont(context.font);
	this.menuBar.setSoftKeys(this.menuItem, this.backMenuItem);
	// Items are cleared and then added in a fixed order. refresh repeats the same sequence for
	// every folder, so a change here must be made there too.
	this.menuBar.clearItems();
	if (saveMode) {
	    this.saveMenuItem.position = 0;
	    this.menuBar.addItem(this.saveMenuItem);
	    // Save mode starts in the folder last stored as "dwpath" and falls back to the root when
	    // that setting is missing or empty.
	    this.currentPath = DownloadStore.getSetting("dwpath");
	    if (this.currentPath == null || this.currentPath.length() < 1) {
		this.currentPath = "/";
	    }
	} else if (this.mode == 3) {
	    this.exportMenuItem.position = 0;
	    this.menuBar.addItem(this.exportMenuItem);
	} else if (this.mode == 4) {
	    this.importMenuItem.position = 0;
	    this.menuBar.addItem(this.importMenuItem);
	}
	this.menuBar.addItem(this.openMenuItem);
	this.menuBar.addItem(this.propertiesMenuItem);
	this.menuBar.addItem(this.newMenuItem);
	this.menuBar.addItem(this.deleteMenuItem);
	this.menuBar.addItem(this.imageTypeItem);
	this.menuBar.addItem(this.textTypeItem);
	this.menuBar.addItem(this.musicTypeItem);
	this.menuBar.addItem(this.videoTypeItem);
	this.menuBar.addItem(this.renameMenuItem);
	this.menuBar.addItem(this.copyMenuItem);
	this.menuBar.addItem(this.pasteMenuItem);
	this.menuBar.addItem(this.cutMenuItem);
	this.menuBar.addItem(this.exitMenuItem);
	this.menuBar.layout();
	// The list sits between the two bars. For example, a 320-pixel-tall canvas with a 17-pixel
	// font gives barHeight 20, so the list starts at y 20 and is 280 pixels tall.
	this.fileList = new FileListView(0, this.barHeight, this.screenWidth, this.screenHeight - 2 * this.barHeight);
	this.fileList.font = context.font;
	this.refreshAsync();
    }

    private void loadScreenSize() {
	this.screenHeight = this.context.canvasHeight;
	this.screenWidth = this.context.canvasWidth;
	// The view size is only written back when the context is in landscape. Otherwise the base
	// canvas keeps its own values.
	if (!this.context.landscape) {
	    return;
	}
	super.viewHeight = this.screenHeight;
	super.viewWidth = this.screenWidth;
    }

    /**
     * When saveName is null, the suggested name is derived from the URL by
     * Notifier.fileNameFromUrl. The referer is kept in downloadExtra and passed to the
     * DownloadTask built on save.
     */
    public final void setDownloadInfo(String url, String title, String referer, String saveName) {
	this.downloadUrl = url;
	this.downloadTitle = title;
	this.downloadExtra = referer;
	if (saveName == null) {
	    this.downloadConnectionInfo = Notifier.fileNameFromUrl(this.downloadUrl);
	} else {
	    this.downloadConnectionInfo = saveName;
	}
    }

    /**
     * Same as setDownloadInfo with a name derived from the URL, but downloadExtra keeps whatever
     * value it already had.
     */
    public final void setDownloadUrl(String url, String title) {
	this.downloadUrl = url;
	this.downloadTitle = title;
	this.downloadConnectionInfo = Notifier.fileNameFromUrl(this.downloadUrl);
    }

    /**
     * A missing or unreadable icon resource leaves that icon null instead of failing construction.
     */
    private void loadIcons() {
	try {
	    this.folderIcon = Image.createImage("/3.png");
	} catch (IOException e) {
	    this.folderIcon = null;
	}
	try {
	    this.fileIcon = Image.createImage("/4.png");
	} catch (IOException e) {
	    this.fileIcon = null;
	}
    }

    /**
     * At the root, the name is a root from listRoots and becomes the whole currentPath, with any
     * leading separator dropped; ".." does nothing there. Deeper down, names are appended, for
     * example "E:/" plus "music/" gives "E:/music/". The method ends with a synchronous refresh on
     * the calling thread.
     */
    public final void changeDirectory(String name) {
	if ("/".equals(this.currentPath)) {
	    if (name.equals("..")) {
		return;
	    }
	    if (name.startsWith("/")) {
		name = name.substring(1);
	    }
	    this.currentPath = name;
	} else {
	    if ("..".equals(name)) {
		// The search starts at length - 2, skipping the path's own final character, so the prefix
		// kept ends just before the last folder name. With no match the path falls back to the
		// root.
		int index = this.currentPath.lastIndexOf(47, this.currentPath.length() - 2);
		if (index != -1) {
		    this.currentPath = this.currentPath.substring(0, index + 1);
		} else {
		    this.currentPath = "/";
		}
	    } else if (name.startsWith("/") && this.currentPath.endsWith("/")) {
		this.currentPath = new StringBuffer().append(this.currentPath).append(name.substring(1)).toString();
	    } else {
		this.currentPath = new StringBuffer().append(this.currentPath).append(name).toString();
	    }
	}
	this.refresh();
    }

    public final void refresh() {
	// The list is cleared first so that both branches below build it up from empty.
	this.fileList.clear();
	FileConnection fileConn = null;
	try {
	    String fullUrl = null;
	    Enumeration entries = null;
	    String[] items = null;
	    Vector entryList = new Vector();
	    // The root shows only the registered roots, with no ".." entry.
	    if ("/".equals(this.currentPath)) {
		Enumeration roots = FileSystemRegistry.listRoots();
		while (roots.hasMoreElements()) {
		    entryList.addElement(roots.nextElement());
		}
		items = new String[entryList.size()];
		for (int i = 0; i < entryList.size(); ++i) {
		    items[i] = (String) entryList.elementAt(i);
		}
	    } else {
		// An empty name gives the URL of the current folder itself, which also becomes the title
		// bar text.
		fullUrl = this.toFileUrl("");
		this.displayTitle = fullUrl;
		// If the folder cannot be opened, the stored download path and currentPath are reset to
		// the root, and the roots are listed instead.
		try {
		    fileConn = (FileConnection) Connector.open(fullUrl, Connector.READ);
		} catch (Exception e) {
		    DownloadStore.putSetting("dwpath", "/");
		    this.currentPath = "/";
		    this.refresh();
		    return;
		}
		// The ".." entry is always first. openEntryAsync matches its title exactly and turns it
		// into a move up one level.
		ListItem upEntry = new ListItem("..", fullUrl, null, "0", this.folderIcon);
		this.fileList.addItem(upEntry);
		entries = fileConn.list();
		while (entries.hasMoreElements()) {
		    entryList.addElement(entries.nextElement());
		}
		items = new String[entryList.size()];
		for (int i = 0; i < entryList.size(); ++i) {
		    items[i] = (String) entryList.elementAt(i);
		}
	    }
	    for (int i = 0; i < items.length; ++i) {
		// Folder entries keep their trailing separator after baseName. That decides the folder or
		// file icon and the "0" or "1" passed to ListItem.
		String displayName = this.baseName(items[i]);
		if (displayName.endsWith("/")) {
		    ListItem folderEntry = new ListItem(displayName, "", null, "0", this.folderIcon);
		    this.fileList.addItem(folderEntry);
		} else {
		    ListItem fileEntry = new ListItem(displayName, "", null, "1", this.fileIcon);
		    this.fileList.addItem(fileEntry);
		}
	    }
	    // Every folder listing rebuilds the full menu for the current mode. At the root only the
	    // back key is offered, and it leaves the browser.
	    if (!"/".equals(this.currentPath)) {
		this.menuBar.setSoftKeys(this.menuItem, this.backMenuItem);
		this.menuBar.clearItems();
		if (this.saveMode) {
		    this.saveMenuItem.position = 0;
		    this.menuBar.addItem(this.saveMenuItem);
		} else if (this.mode == 3) {
		    this.exportMenuItem.position = 0;
		    this.menuBar.addItem(this.exportMenuItem);
		} else if (this.mode == 4) {
		    this.importMenuItem.position = 0;
		    this.menuBar.addItem(this.importMenuItem);
		}
		this.menuBar.addItem(this.openMenuItem);
		this.menuBar.addItem(this.propertiesMenuItem);
		this.menuBar.addItem(this.newMenuItem);
		this.menuBar.addItem(this.deleteMenuItem);
		this.menuBar.addItem(this.imageTypeItem);
		this.menuBar.addItem(this.textTypeItem);
		this.menuBar.addItem(this.musicTypeItem);
		this.menuBar.addItem(this.videoTypeItem);
		this.menuBar.addItem(this.renameMenuItem);
		this.menuBar.addItem(this.copyMenuItem);
		this.menuBar.addItem(this.pasteMenuItem);
		this.menuBar.addItem(this.cutMenuItem);
		this.menuBar.addItem(this.exitMenuItem);
		this.menuBar.layout();
	    } else {
		this.menuBar.setSoftKeys(null, this.backMenuItem);
	    }
	    if (fileConn != null) {
		fileConn.close();
	    }
	    // Setting this screen as current here returns the display to the list after any background
	    // operation that ends in refresh.
	    this.display.setCurrent(this);
	    this.repaintView();
	} catch (IOException e) {
	    String typeText = new StringBuffer().append("你没有权限访问文件系统，你可能需要签名该应用或者选择有效权限").append(e.getMessage()).toString();
	    this.showMessage(typeText);
	} catch (SecurityException e) {
	    String string = "你没有权限访问文件系统，你可能需要签名该应用或者选择有效权限";
	    this.showMessage(string);
	} catch (Exception e) {
	    // empty catch block
	} finally {
	    closeConnection(fileConn);
	}
    }

    /**
     * Strips everything up to each separator until the only one left is the last character, so
     * folders keep their trailing separator. "a/b/" becomes "b/", and "a/b.txt" becomes "b.txt".
     */
    public final String baseName(String path) {
	int index;
	while ((index = path.indexOf("/")) >= 0) {
	    if (index == path.length() - 1) break;
	    path = path.substring(index + 1);
	}
	return path;
    }

    /**
     * Runs refresh on a new thread so that file access does not block the event thread.
     */
    public final void refreshAsync() {
	new Thread(new Runnable(){

	    final FileView view;
	    {
		this.view = FileView.this;
	    }

	    public final void run() {
		this.view.refresh();
	    }
	}).start();
    }

    /**
     * The order of checks matters: folders and ".." always navigate, a set target turns any file
     * into a selection whatever viewMode is, and only then is the file opened with the viewer
     * chosen by viewMode.
     */
    public final void openEntryAsync(String target) {
	new Thread(new Runnable(){

	    final String entry;
	    final FileView view;
	    {
		this.view = FileView.this;
		this.entry = target;
	    }

	    public final void run() {
		if (this.entry.endsWith("/") || this.entry.equals("..")) {
		    this.view.changeDirectory(this.entry);
		    return;
		}
		if (FileView.getNavigator(this.view) != null) {
		    this.view.selectFile(this.entry);
		    return;
		}
		this.view.openFile(this.entry);
	    }
	}).start();
    }

    /**
     * Runs on the thread started by openEntryAsync. viewMode 0 returns at once, so the select item
     * has an effect only when target is set.
     */
    public final void openFile(String path) {
	if (this.viewMode == 0) {
	    return;
	}
	String filePath = this.toFileUrl(path);
	this.context.ensureMemory(12000L);
	// For an image, the browser canvas is shown first and its page state is reset, so a failed
	// load shows the error text on an empty page rather than on the previous one.
	if (this.viewMode == 2) {
	    this.display.setCurrent(this.context);
	    this.context.trimForwardHistory();
	    this.context.setToolbarMode(1);
	    this.context.currentLink = new LinkInfo();
	    this.context.pageState.path = "";
	    this.context.resetState();
	    this.context.pageState.title = path;
	    PageBuilder pageBuilder = new PageBuilder();
	    pageBuilder.attach(this.context, this.context.pageState);
	    Image image = this.loadImage(filePath);
	    if (image == null) {
		pageBuilder.layoutText(new StringBuffer().append("图片格式不支持或图片太大").append(path).toString(), null, null);
	    } else {
		String src = filePath;
		int w = image.getWidth();
		int h = image.getHeight();
		String probeKey = new StringBuffer().append(src).append("#").append(w).append(",").append(h).toString();
		ImageHolder imageElement = new ImageHolder(null, "img:", false, true);
		pageBuilder.addImageSized(src, w, h, false, imageElement, "");
		pageBuilder.addBlock(imageElement);
		this.context.pageState.putImage(probeKey, image);
		this.context.setHorizontalExtent(image.getWidth(), image.getHeight());
	    }
	    this.context.requestRepaint();
	    return;
	}
	// Text is read in chunks of 512 characters with the platform's default encoding. Each chunk is
	// laid out and a repaint is requested, and the display switches to the browser canvas only
	// after the whole file has been read.
	if (this.viewMode == 1) {
	    this.context.trimForwardHistory();
	    this.context.setToolbarMode(1);
	    this.context.currentLink = new LinkInfo();
	    this.context.pageState.path = "";
	    this.context.resetState();
	    this.context.pageState.title = path;
	    PageBuilder pageBuilder = new PageBuilder();
	    pageBuilder.attach(this.context, this.context.pageState);
	    FileConnection fileConn = null;
	    InputStream is = null;
	    InputStreamReader isReader = null;
	    try {
		fileConn = (FileConnection) Connector.open(filePath, Connector.READ);
		if (!fileConn.exists()) {
		    pageBuilder.layoutText(new StringBuffer().append("文件不存在").append(path).toString(), null, null);
		} else {
		    long length = fileConn.fileSize();
		    // The file size in bytes is passed to ensureMemory before any text is read.
		    this.context.ensureMemory(length);
		    is = fileConn.openInputStream();
		    isReader = new InputStreamReader(is);
		    char[] buffer = new char[512];
		    int count;
		    while ((count = isReader.read(buffer)) != -1) {
			pageBuilder.layoutText(new String(buffer, 0, count), null, null);
			this.context.requestRepaint();
		    }
		    isReader.close();
		    is.close();
		    fileConn.close();
		}
	    } catch (Exception e) {
		pageBuilder.layoutText(new StringBuffer().append("不能打开文件").append(path).toString(), null, null);
	    } finally {
		if (isReader != null) {
		    try {
			isReader.close();
		    } catch (IOException e) {
			// empty catch block
		    }
		}
		if (is != null) {
		    try {
			is.close();
		    } catch (IOException e) {
			// empty catch block
		    }
		}
		if (fileConn != null) {
		    try {
			fileConn.close();
		    } catch (IOException e) {
			// empty catch block
		    }
		}
	    }
	    this.context.requestRepaint();
	    this.display.setCurrent(this.context);
	    return;
	}
	// Audio and video both go to the same player. Only the isVideo flag passed to playMedia
	// differs.
	if (this.viewMode == 3) {
	    this.playMedia(filePath, false);
	    return;
	}
	if (this.viewMode == 4) {
	    this.playMedia(filePath, true);
	}
    }

    /**
     * When play returns false, the player is closed and a message is shown over this screen.
     */
    private void playMedia(String filePath, boolean isVideo) {
	MediaPlayer player = new MediaPlayer(MainMenu.display, this);
	if (!player.play(filePath, isVideo)) {
	    player.close();
	    this.showMessage("不能打开播放器");
	}
    }

    /**
     * Returns null when the file is missing, when it is 1024000 bytes or larger, or when it is not
     * smaller than free memory plus 10240 bytes. For example, with 500000 bytes free a 600000-byte
     * file is refused. Any exception, including a failed decode, also gives null.
     */
    private Image loadImage(String uri) {
	FileConnection fc = null;
	InputStream is = null;
	Image image = null;
	try {
	    fc = (FileConnection) Connector.open(uri, Connector.READ);
	    if (!fc.exists()) {
		return null;
	    }
	    long fileSize = fc.fileSize();
	    if (fileSize >= 1024000L) {
		return null;
	    }
	    if (fileSize >= Runtime.getRuntime().freeMemory() + 10240L) {
		return null;
	    }
	    this.context.ensureMemory(fileSize + 10240L);
	    is = fc.openInputStream();
	    // The whole file is buffered at once. The int cast cannot overflow because sizes of
	    // 1024000 and above were already refused.
	    byte[] buffer = new byte[(int) fileSize];
	    int readed = 0;
	    // read in chunks of at most 4096 bytes, stopping early at end of stream
	    while (readed < fileSize) {
		// For a 10000-byte file, the first two requests ask for 4096 bytes each and the third asks
		// for the remaining 1808. A short read only leaves more rounds to go.
		int num = fileSize - readed < 4096L ? is.read(buffer, readed, buffer.length - readed) : is.read(buffer, readed, 4096);
		this.context.ensureMemory(10240L);
		if (num == -1) {
		    break;
		}
		readed += num;
	    }
	    image = Image.createImage(buffer, 0, buffer.length);
	} catch (Exception e) {
	    // empty catch block
	} finally {
	    if (is != null) {
		try {
		    is.close();
		} catch (IOException e) {
		    // empty catch block
		}
	    }
	    if (fc != null) {
		try {
		    fc.close();
		} catch (IOException e) {
		    // empty catch block
		}
	    }
	}
	return image;
    }

    /**
     * Accepts null and ignores any failure while closing, so it can be called from finally blocks.
     */
    public static final void closeConnection(Object conn) {
	if (conn == null) {
	    return;
	}
	FileConnection fileConn = (FileConnection) conn;
	try {
	    if (fileConn != null) {
		fileConn.close();
	    }
	    return;
	} catch (Exception e) {
	    return;
	}
    }

    /**
     * On success, returns the open stream, the file size as an Integer and the connection, in that
     * order, and the caller must close both the stream and the connection. A missing file gives
     * null. After an IOException the array is still returned, with the objects opened so far
     * closed.
     */
    public static final Object[] openFileStreams(String filePath) {
	FileConnection fileConn = null;
	InputStream is = null;
	Object[] result = new Object[3];
	try {
	    fileConn = (FileConnection) Connector.open(filePath, Connector.READ);
	    if (!fileConn.exists()) {
		return null;
	    }
	    is = fileConn.openInputStream();
	    result[0] = is;
	    result[1] = new Integer((int) fileConn.fileSize());
	    result[2] = fileConn;
	} catch (IOException e) {
	    if (is != null) {
		try {
		    is.close();
		} catch (IOException e1) {
		    // empty catch block
		}
	    }
	    if (fileConn != null) {
		try {
		    fileConn.close();
		} catch (Exception e1) {
		    // empty catch block
		}
	    }
	} catch (Exception e) {
	    // empty catch block
	}
	return result;
    }

    /**
     * The URL is written both as the item's value and as its tag before the form that asked for it
     * is shown again.
     */
    public final void selectFile(String path) {
	String url = this.toFileUrl(path);
	this.target.setValue(url);
	((NamedItem) this.target).tag = url;
	this.display.setCurrent(this.parentDisplayable);
    }

    /**
     * Runs create and then refresh on the same thread, so the new entry is already on disk when
     * the list is rebuilt and the display returns to it.
     */
    public final void createEntryAsync(String name, boolean isDirectory) {
	new Thread(new Runnable(){

	    final boolean isFolder;
	    final String entry;
	    final FileView view;
	    {
		this.view = FileView.this;
		this.entry = name;
		this.isFolder = isDirectory;
	    }

	    public final void run() {
		this.view.createEntry(this.entry, this.isFolder);
		this.view.refresh();
	    }
	}).start();
    }

    public final void createEntry(String path, boolean isDirectory) {
	String fullPath = this.toFileUrl(path);
	if (isDirectory) {
	    // A trailing separator is appended for folders, since the file connection API expects
	    // folder URLs to end with one.
	    fullPath = fullPath.concat("/");
	}
	FileConnection fileConn = null;
	try {
	    fileConn = (FileConnection) Connector.open(fullPath, Connector.READ_WRITE);
	    if (isDirectory) {
		fileConn.mkdir();
	    } else {
		fileConn.create();
	    }
	} catch (Exception e) {
	    // Any failure, such as an existing name or a read-only folder, is reported with the full
	    // URL.
	    this.showMessage(new StringBuffer().append("不能创建文件").append(fullPath).toString());
	} finally {
	    if (fileConn != null) {
		try {
		    fileConn.close();
		} catch (IOException e) {
		    // empty catch block
		}
	    }
	}
    }

    public final void deleteEntryAsync(String path) {
	new Thread(new Runnable(){

	    final String entry;
	    final FileView view;
	    {
		this.view = FileView.this;
		this.entry = path;
	    }

	    public final void run() {
		this.view.deleteEntry(this.entry);
	    }
	}).start();
    }

    /**
     * The path here is a full URL (from the delete form, the clipboard or an overwrite), so the
     * ".." entry is detected by how the URL ends. A trailing separator chooses the folder branch.
     * The list is refreshed after either outcome, including a failure.
     */
    public final void deleteEntry(String path) {
	if (path.endsWith("..")) {
	    this.showMessage("不能删除(..)目录，并非真正目录.");
	    return;
	}
	if (path.endsWith("/")) {
	    this.deleteDirectory(path);
	} else {
	    this.deleteFile(path);
	}
	this.refresh();
    }

    public final void deleteDirectory(String dir) {
	FileConnection fileConn = null;
	try {
	    fileConn = (FileConnection) Connector.open(dir, Connector.READ_WRITE);
	    // Listing with hidden entries included means a folder that holds only hidden files also
	    // counts as non-empty and is kept.
	    Enumeration entries = fileConn.list("*", true);
	    if (!entries.hasMoreElements()) {
		fileConn.delete();
	    } else {
		this.showMessage("不能删除非空目录");
	    }
	} catch (Exception e) {
	    this.showMessage(new StringBuffer().append("删除目录").append(dir).append(e.getMessage()).toString());
	} finally {
	    if (fileConn != null) {
		try {
		    fileConn.close();
		} catch (IOException e) {
		    // empty catch block
		}
	    }
	}
    }

    public final void deleteFile(String filePath) {
	FileConnection fileConn = null;
	try {
	    fileConn = (FileConnection) Connector.open(filePath, Connector.READ_WRITE);
	    fileConn.delete();
	} catch (Exception e) {
	    String string = new StringBuffer().append("不能删除文件").append(filePath).append(e.getMessage()).toString();
	    this.showMessage(string);
	} finally {
	    if (fileConn != null) {
		try {
		    fileConn.close();
		} catch (IOException e) {
		    // empty catch block
		}
	    }
	}
    }

    /**
     * Unlike createEntryAsync, no refresh follows the save on this thread. The save branch of
     * commandAction starts refreshAsync separately.
     */
    public final void saveFileAsync(String name, byte[] data) {
	new Thread(new Runnable(){

	    final String entry;
	    final byte[] bytes;
	    final FileView view;
	    {
		this.view = FileView.this;
		this.entry = name;
		this.bytes = data;
	    }

	    public final void run() {
		this.view.saveFile(this.entry, this.bytes);
	    }
	}).start();
    }

    /**
     * A missing file is created first. A null data array makes write throw, and that failure is
     * reported through the message like any other.
     */
    public final void saveFile(String name, byte[] data) {
	FileConnection fileConn = null;
	OutputStream os = null;
	try {
	    String fullUrl = this.toFileUrl(name);
	    fileConn = (FileConnection) Connector.open(fullUrl, Connector.READ_WRITE);
	    if (!fileConn.exists()) {
		fileConn.create();
	    }
	    os = fileConn.openOutputStream();
	    os.write(data);
	    os.flush();
	    os.close();
	} catch (Exception e) {
	    String string = new StringBuffer().append("保存文件出错").append(e.getMessage()).toString();
	    this.showMessage(string);
	} finally {
	    if (os != null) {
		try {
		    os.close();
		} catch (IOException e) {
		    // empty catch block
		}
	    }
	    if (fileConn != null) {
		try {
		    fileConn.close();
		} catch (IOException e) {
		    // empty catch block
		}
	    }
	}
    }

    public final void showPropertiesAsync(String path) {
	new Thread(new Runnable(){

	    final String entry;
	    final FileView view;
	    {
		this.view = FileView.this;
		this.entry = path;
	    }

	    public final void run() {
		this.view.showProperties(this.entry);
	    }
	}).start();
    }

    /**
     * The ".." entry has no properties and is ignored. The form's cancel command leads to
     * refreshAsync, which brings back the list.
     */
    public final void showProperties(String path) {
	if (path.equals("..")) {
	    return;
	}
	FileConnection fileConn = null;
	try {
	    fileConn = (FileConnection) Connector.open(this.toFileUrl(path), Connector.READ_WRITE);
	    Form form = new Form(new StringBuffer().append("属性: ").append(path).toString());
	    String locationText = new StringBuffer().append("位置:").append(this.currentPath).toString();
	    form.append(locationText);
	    String typeText = fileConn.isDirectory() ? "目录" : "文件";
	    form.append(new StringBuffer().append("类型:").append(typeText).toString());
	    // fileSize throws for a folder, whose size is that of all it holds
	    form.append(new StringBuffer().append("大小:").append(fileConn.isDirectory() ? fileConn.directorySize(true) : fileConn.fileSize()).toString());
	    // The three boxes show read, write and hidden access in that order, matching the order of
	    // flags below.
	    ChoiceGroup attributes = new ChoiceGroup("权限:", ChoiceGroup.MULTIPLE, new String[]{"可读", "可写", "隐藏"}, null);
	    boolean[] flags = new boolean[]{fileConn.canRead(), fileConn.canWrite(), fileConn.isHidden()};
	    attributes.setSelectedFlags(flags);
	    form.append(attributes);
	    String dateText = this.formatDate(fileConn.lastModified());
	    form.append(new StringBuffer().append("更新时间:").append(dateText).toString());
	    form.addCommand(this.cancelCommand);
	    form.setCommandListener(this);
	    // Closed before the form is shown. The second close in finally is harmless because
	    // failures there are ignored.
	    fileConn.close();
	    this.display.setCurrent(form);
	} catch (Exception e) {
	    this.showMessage(new StringBuffer().append("不能访问文件").append(path).toString());
	} finally {
	    if (fileConn != null) {
		try {
		    fileConn.close();
		} catch (IOException e) {
		    // empty catch block
		}
	    }
	}
    }

    /**
     * Refreshes before the alert, so the alert is shown over the rebuilt list and returns to it.
     */
    public final void renameAsync(String newName, String oldPath) {
	new Thread(new Runnable(){

	    final String nameArg;
	    final String pathArg;
	    final FileView view;
	    {
		this.view = FileView.this;
		this.nameArg = newName;
		this.pathArg = oldPath;
	    }

	    public final void run() {
		boolean success = this.view.renameEntry(this.nameArg, this.pathArg);
		this.view.refresh();
		if (success) {
		    this.view.showMessage("重命名成功!");
		} else {
		    this.view.showMessage("重命名失败!");
		}
	    }
	}).start();
    }

    /**
     * newName is passed to rename as a bare name, so the entry stays in the current folder. Any
     * failure, such as an existing name, gives false.
     */
    public final boolean renameEntry(String newName, String oldPath) {
	FileConnection fileConn = null;
	boolean success;
	try {
	    String oldUrl = this.toFileUrl(oldPath);
	    fileConn = (FileConnection) Connector.open(oldUrl, Connector.READ_WRITE);
	    fileConn.rename(newName);
	    success = true;
	} catch (Exception e) {
	    success = false;
	} finally {
	    if (fileConn != null) {
		try {
		    fileConn.close();
		} catch (IOException e) {
		    // empty catch block
		}
	    }
	}
	return success;
    }

    /**
     * Copies the clipboard entry into the current folder under the same name. A cut deletes the
     * source only after a copy that was made. The clipboard is cleared afterwards in both cases.
     */
    private void pasteAsync(boolean cut) {
	new Thread(new Runnable(){

	    final boolean isCut;
	    final FileView view;
	    {
		this.view = FileView.this;
		this.isCut = cut;
	    }

	    public final void run() {
		String targetPath = this.view.toFileUrl(FileView.getCopySourceName(this.view));
		boolean copied = FileView.copyFileOf(this.view, FileView.getCopySourceUrl(this.view), targetPath);
		if (this.isCut && copied) {
		    this.view.deleteEntry(FileView.getCopySourceUrl(this.view));
		}
		this.view.refresh();
		FileView.setCopySourceName(this.view, null);
		FileView.setCopySourceUrl(this.view, null);
	    }
	}).start();
    }

    /**
     * Returns whether the copy was made. Null or empty paths and a target that is the source itself
     * are ignored. An existing target is deleted and created again, so it is fully replaced. Errors
     * are swallowed, so a failed copy leaves no message.
     */
    private boolean copyFile(String source, String target) {
	if (source == null) return false;
	if (source.length() == 0) {
	    return false;
	}
	if (target == null) return false;
	if (target.length() == 0 || target.equals(source)) {
	    return false;
	}
	FileConnection srcConn = null;
	InputStream is = null;
	FileConnection dstConn = null;
	OutputStream os = null;
	try {
	    srcConn = (FileConnection) Connector.open(source, Connector.READ);
	    if (!srcConn.exists()) {
		return false;
	    }
	    is = srcConn.openInputStream();
	    dstConn = (FileConnection) Connector.open(target, Connector.READ_WRITE);
	    if (!dstConn.exists()) {
		dstConn.create();
	    } else {
		dstConn.delete();
		dstConn.create();
	    }
	    os = dstConn.openOutputStream();
	    // Copies through a 1024-byte buffer and flushes after each chunk.
	    byte[] buffer = new byte[1024];
	    int read = 0;
	    while ((read = is.read(buffer)) != -1) {
		os.write(buffer, 0, read);
		os.flush();
	    }
	    // Everything is closed before returning true. The finally block closes the same objects
	    // again, and any errors from that are ignored.
	    os.close();
	    is.close();
	    dstConn.close();
	    srcConn.close();
	    return true;
	} catch (Exception e) {
	    return false;
	} finally {
	    if (os != null) {
		try {
		    os.close();
		} catch (Exception e) {
		    // empty catch block
		}
	    }
	    if (dstConn != null) {
		try {
		    dstConn.close();
		} catch (Exception e) {
		    // empty catch block
		}
	    }
	    if (is != null) {
		try {
		    is.close();
		} catch (Exception e) {
		    // empty catch block
		}
	    }
	    if (srcConn != null) {
		try {
		    srcConn.close();
		} catch (Exception e) {
		    // empty catch block
		}
	    }
	}
    }

    /**
     * Each form built here registers this object as its listener, and the commands are told apart
     * by identity.
     */
    public final void commandAction(Command cmd, Displayable screen) {
	String name;
	// Leaves a confirmation without relisting the folder.
	if (this.cancelDialogCommand == cmd) {
	    this.display.setCurrent(this);
	    return;
	}
	if (cmd == this.newCommand) {
	    name = this.nameField.getString();
	    if (name == null || name.length() == 0) {
		this.showMessage("文件名不能为空");
		return;
	    }
	    // Choice index 0 is a file and index 1 is a folder.
	    boolean isFolder = this.typeChoice.getSelectedIndex() != 0;
	    this.createEntryAsync(name, isFolder);
	    this.display.getCurrent().removeCommand(this.newCommand);
	    this.display.getCurrent().removeCommand(this.cancelCommand);
	    return;
	}
	if (cmd == this.cancelCommand) {
	    this.refreshAsync();
	    return;
	}
	// The delete runs on its own thread, and the refresh inside deleteEntry makes the list current
	// again.
	if (cmd == this.confirmCommand) {
	    this.deleteEntryAsync(this.pendingDeletePath);
	    this.deleteForm = null;
	    return;
	}
	if (cmd == this.cancelDeleteCommand) {
	    this.display.setCurrent(this);
	    this.deleteForm = null;
	    this.pendingDeletePath = null;
	    return;
	}
	// The first press comes from saveCommand. If the file exists, the user is asked, and a yes
	// returns here as confirmOverwriteCommand, which skips the question and deletes the old file
	// first.
	if (cmd == this.saveCommand || cmd == this.confirmOverwriteCommand) {
	    String name2;
	    if (this.downloadUrl != null) {
		name2 = this.nameField.getString();
		if (name2 == null || name2.length() == 0) {
		    this.showMessage("文件名不能为空");
		    return;
		}
		// The name is trimmed before the URL is built, so the task's name and path agree.
		name2 = this.sanitizeFileName(name2);
		String fullPath = this.toFileUrl(name2);
		// Stores the chosen folder as "dwpath", which init reads the next time save mode opens.
		DownloadStore.putSetting("dwpath", this.currentPath);
		DownloadTask task = new DownloadTask(this.downloadUrl, this.downloadTitle, this.downloadExtra, name2, fullPath, 0L, 0L, -1);
		Vector pending = DownloadStore.getDownloads();
		if (pending != null) {
		    int i = 0;
		    while (i < pending.size()) {
			// If isSameLocation holds for any queued task, the save stops with a message telling
			// the user to use the download manager.
			if (task.isSameLocation((DownloadTask) pending.elementAt(i))) {
			    this.showMessage("已存在下载的文件,请从下载管理器里下载");
			    return;
			}
			++i;
		    }
		}
		if (this.fileExists(fullPath) && cmd != this.confirmOverwriteCommand) {
		    this.showConfirm("要覆盖本地文件嘛?", this.confirmOverwriteCommand);
		    return;
		}
		if (cmd == this.confirmOverwriteCommand) {
		    this.deleteEntry(fullPath);
		}
		// While another download form exists and has not finished, the task is only queued and the
		// download list is shown. Otherwise a new DownForm is made the context's backForm and
		// started at once.
		if (this.context.forwardForm != null && !this.context.forwardForm.finished) {
		    DownloadStore.addDownload(task);
		    DownloadScreen downloadScreen = new DownloadScreen(this.display, this.context, this.context);
		    this.display.setCurrent(downloadScreen);
		    Notifier.showAlert(this.display, "已有正在下载文件,加入文件下载队列.", this);
		    return;
		}
		DownloadStore.addDownload(task);
		DownForm downForm = new DownForm(this.display, task, this.context);
		downForm.setOwner(this);
		DownloadScreen downloadScreen = new DownloadScreen(this.display, this.context, this.context);
		downForm.setListScreen(downloadScreen);
		this.context.backForm = downForm;
		this.display.setCurrent(downForm);
		downForm.start();
		return;
	    }
	    // Without a download URL, pendingData is written under the name exactly as typed, and this
	    // path skips sanitizeFileName.
	    name2 = this.nameField.getString();
	    if (name2 == null || name2.length() == 0) {
		this.showMessage("文件名不能为空");
		return;
	    }
	    this.saveFileAsync(name2, this.pendingData);
	    this.display.getCurrent().removeCommand(this.newCommand);
	    this.display.getCurrent().removeCommand(this.cancelCommand);
	    this.refreshAsync();
	    return;
	}
	if (cmd == this.renameCommand) {
	    name = this.nameField.getString();
	    if (name == null || name.length() == 0) {
		this.showMessage("文件名不能为空");
		return;
	    }
	    this.renameAsync(name, this.renameSourcePath);
	    this.display.getCurrent().removeCommand(this.renameCommand);
	    this.display.getCurrent().removeCommand(this.cancelCommand);
	    return;
	}
    }

    /**
     * Cuts at the first "?", then at the first "#", then keeps at most 32 characters.
     * "song.mp3?id=5#x" becomes "song.mp3", and a 40-character name keeps its first 32.
     */
    private String sanitizeFileName(String name) {
	int index;
	if ((index = name.indexOf("?")) != -1) {
	    name = name.substring(0, index);
	}
	if ((index = name.indexOf("#")) != -1) {
	    name = name.substring(0, index);
	}
	int maxLen = 32;
	if (name.length() > maxLen) {
	    name = name.substring(0, maxLen);
	}
	return name;
    }

    /**
     * Called from the menu keys, from pointer taps on menu items and directly for the right soft
     * key. Opening actions only set viewMode and hand the selected title to openEntryAsync.
     */
    public final void handleMenuItem(MenuItem p, Displayable screen) {
	if (p == this.selectMenuItem) {
	    this.viewMode = 0;
	    this.openEntryAsync(this.currentSelectedPath(screen));
	    return;
	}
	if (p == this.propertiesMenuItem) {
	    this.showPropertiesAsync(this.currentSelectedPath(screen));
	    return;
	}
	if (p == this.newMenuItem) {
	    Form form = new Form("新建文件");
	    this.nameField = new TextField("输入文件名", null, 256, 0);
	    this.typeChoice = new ChoiceGroup("文件类型", ChoiceGroup.EXCLUSIVE, new String[]{"文件", "目录"}, new Image[]{this.fileIcon, this.folderIcon});
	    form.append(this.nameField);
	    form.append(this.typeChoice);
	    form.addCommand(this.newCommand);
	    form.addCommand(this.cancelCommand);
	    form.setCommandListener(this);
	    this.display.setCurrent(form);
	    return;
	}
	if (p == this.deleteMenuItem) {
	    // The URL is fixed now, so later changes to the list or folder do not change what the
	    // confirmation deletes.
	    this.pendingDeletePath = this.toFileUrl(this.currentSelectedPath(screen));
	    this.deleteForm = new Form("删除文件");
	    this.deleteForm.append(new StringBuffer().append("删除文件").append(this.pendingDeletePath).append("吗?").toString());
	    this.deleteForm.addCommand(this.confirmCommand);
	    this.deleteForm.addCommand(this.cancelDeleteCommand);
	    this.deleteForm.setCommandListener(this);
	    this.display.setCurrent(this.deleteForm);
	    return;
	}
	if (p == this.saveMenuItem) {
	    // Saving is refused at the root, where the list holds only roots and a name would have no
	    // folder.
	    if (this.currentPath != null && this.currentPath.equals("/")) {
		Notifier.showAlert(this.display, "不能在根目录保存", this);
		return;
	    }
	    Form form = new Form("保存文件");
	    String notice = "注意：1、部分手机保存的时候要求文件名不能用jar、jad或rms作为后缀，否则会出现错误.2、保存的文件名不能包含/,\\,?,#,:,$,*等特殊字符，否则会出错.";
	    form.append(notice);
	    // The name field is prefilled with the download's suggested name or with defaultSaveName.
	    if (this.downloadUrl != null) {
		this.nameField = new TextField("输入文件名", this.downloadConnectionInfo, 256, 0);
	    } else {
		this.nameField = new TextField("输入文件名", this.defaultSaveName, 256, 0);
	    }
	    form.append(this.nameField);
	    form.addCommand(this.saveCommand);
	    form.addCommand(this.cancelCommand);
	    form.setCommandListener(this);
	    this.display.setCurrent(form);
	    return;
	}
	if (p == this.exportMenuItem) {
	    // Export writes into the current folder on a new thread. The result alert then returns to
	    // the parent screen, not to this list.
	    new Thread(){
		final FileView view;
		{
		    this.view = FileView.this;
		}

		public void run() {
		    boolean success = this.view.exportFavorites();
		    this.view.refresh();
		    if (success) {
			Notifier.showAlert(FileView.getDisplay(this.view), "导出成功", FileView.getParentDisplayable(this.view));
		    } else {
			Notifier.showAlert(FileView.getDisplay(this.view), "导出失败", FileView.getParentDisplayable(this.view));
		    }
		}
	    }.start();
	    return;
	}
	if (p == this.importMenuItem) {
	    // Import reads the selected entry, and the parent screen must be a BookmarkScreen. It
	    // reloads its bookmarks and clears its path whether or not the import succeeded.
	    new Thread(){
		final FileView view;
		{
		    this.view = FileView.this;
		}

		public void run() {
		    boolean success = this.view.importFavorites();
		    ((BookmarkScreen) FileView.getParentDisplayable(this.view)).reloadBookmarks();
		    ((BookmarkScreen) FileView.getParentDisplayable(this.view)).setCurrentPath("");
		    this.view.refresh();
		    if (success) {
			Notifier.showAlert(FileView.getDisplay(this.view), "导出成功", FileView.getParentDisplayable(this.view));
		    } else {
			Notifier.showAlert(FileView.getDisplay(this.view), "导出失败", FileView.getParentDisplayable(this.view));
		    }
		}
	    }.start();
	    return;
	}
	if (p == this.imageTypeItem) {
	    this.viewMode = 2;
	    this.openEntryAsync(this.currentSelectedPath(screen));
	    return;
	}
	if (p == this.textTypeItem) {
	    this.viewMode = 1;
	    this.openEntryAsync(this.currentSelectedPath(screen));
	    return;
	}
	if (p == this.musicTypeItem) {
	    this.viewMode = 3;
	    this.openEntryAsync(this.currentSelectedPath(screen));
	    return;
	}
	if (p == this.videoTypeItem) {
	    this.viewMode = 4;
	    this.openEntryAsync(this.currentSelectedPath(screen));
	    return;
	}
	if (p == this.renameMenuItem) {
	    Form form = new Form("重命名");
	    // The title is stored before the ".." check, but that check returns before any form is
	    // shown.
	    this.renameSourcePath = this.currentSelectedPath(screen);
	    if ("..".equals(this.renameSourcePath)) {
		Notifier.showAlert(this.display, "选中项并非真实目录或者文件,操作无效!", this);
		return;
	    }
	    this.nameField = new TextField("输入文件名", this.renameSourcePath, 256, 0);
	    form.append(this.nameField);
	    form.addCommand(this.renameCommand);
	    form.addCommand(this.cancelCommand);
	    form.setCommandListener(this);
	    this.display.setCurrent(form);
	    return;
	}
	if (p == this.copyMenuItem) {
	    // Copy and cut only record the selection and touch nothing on disk. pasteMode decides at
	    // paste time whether the source is deleted.
	    this.pasteMode = 0;
	    this.copySourceName = this.currentSelectedPath(screen);
	    this.copySourceUrl = this.toFileUrl(this.copySourceName);
	    this.showMessage("请选择目标文件夹后粘贴");
	    return;
	}
	if (p == this.cutMenuItem) {
	    this.pasteMode = 1;
	    this.copySourceName = this.currentSelectedPath(screen);
	    this.copySourceUrl = this.toFileUrl(this.copySourceName);
	    this.showMessage("请选择目标文件夹后粘贴");
	    return;
	}
	if (p == this.pasteMenuItem) {
	    if (this.pasteMode == 0) {
		this.pasteAsync(false);
		return;
	    }
	    this.pasteAsync(true);
	    return;
	}
	if (p == this.backMenuItem) {
	    // Back at the root leaves the browser. Anywhere else it moves up one level synchronously,
	    // including its refresh.
	    if ("/".equals(this.currentPath)) {
		this.display.setCurrent(this.parentDisplayable);
		return;
	    }
	    this.changeDirectory("..");
	    return;
	}
	if (p == this.exitMenuItem) {
	    this.display.setCurrent(this.parentDisplayable);
	    return;
	}
    }

    public final String toFileUrl(String path) {
	String url;
	if (path == null) {
	    return "";
	}
	if (path.startsWith("/")) {
	    path = path.substring(1);
	}
	url = "file:///";
	if (this.currentPath.startsWith("/")) {
	    url = "file://";
	}
	String string = new StringBuffer().append(url).append(this.currentPath).append(path).toString();
	return string;
    }

    /**
     * Returns the selected entry's title, which for the ".." entry is "..". An empty list or no
     * selection gives "/".
     */
    public final String currentSelectedPath(Displayable screen) {
	if (this.fileList.size() > 0) {
	    ListItem item;
	    if ((item = this.fileList.getSelected()) != null) {
		return item.title;
	    }
	    return "/";
	}
	return "/";
    }

    public final void showMessage(String message) {
	Notifier.showAlert(this.display, message, this);
    }

    /**
     * Fields are not zero-padded, so a minute of 5 is printed as 5 and not as 05.
     */
    public final String formatDate(long timestamp) {
	Calendar cal = Calendar.getInstance();
	cal.setTime(new Date(timestamp));
	StringBuffer sb = new StringBuffer();
	// Calendar months are zero-based
	sb.append(cal.get(Calendar.YEAR)).append('/').append(cal.get(Calendar.MONTH) + 1).append('/').append(cal.get(Calendar.DAY_OF_MONTH));
	sb.append(' ');
	sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(':').append(cal.get(Calendar.MINUTE)).append(':').append(cal.get(Calendar.SECOND));
	return sb.toString();
    }

    /**
     * The list is painted before the bars, so the bars cover any rows that overflow its edges. The
     * menu bar is painted last, so an open menu lies over everything else.
     */
    public final void paintScreen(Graphics graphics) {
	graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	graphics.setColor(0xFFFFFF);
	graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	this.fileList.paint(graphics);
	graphics.setStrokeStyle(Graphics.SOLID);
	graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	Notifier.fillBar(MainMenu.paletteColors[0], graphics, null, 0, this.screenWidth, 0, this.barHeight);
	Notifier.fillBar(MainMenu.paletteColors[0], graphics, null, 0, this.screenWidth, this.screenHeight - this.barHeight, this.barHeight + 1);
	graphics.setColor(0x999999);
	graphics.setStrokeStyle(Graphics.DOTTED);
	graphics.drawLine(0, this.barHeight, this.screenWidth, this.barHeight);
	graphics.drawLine(0, this.screenHeight - this.barHeight, this.screenWidth, this.screenHeight - this.barHeight);
	graphics.setColor(MainMenu.paletteColors[22]);
	graphics.drawString(this.displayTitle, 2, 1, Graphics.TOP | Graphics.LEFT);
	this.menuBar.paint(graphics);
    }

    private void repaintView() {
	this.redraw();
    }

    public final void onKeyPressed(int key) {
	this.handleKeyPressed(key);
    }

    /**
     * getGameAction may throw for unknown codes. The sentinel value then matches no action, and
     * only the key-code checks apply.
     */
    public final void handleKeyPressed(int keyCode) {
	Notifier.recordKey(keyCode);
	int action = -9993999;
	try {
	    action = this.getGameAction(keyCode);
	} catch (Exception e) {
	    // empty catch block
	}
	if ((keyCode == Notifier.leftSoftKey || keyCode == Canvas.KEY_NUM0) && this.menuBar.leftItem != null) {
	    // State 1 is the open menu. The left soft key or 0 closes it when it is open and opens it
	    // otherwise.
	    this.setPanelMode(this.menuBar.state == 1 ? 2 : 1);
	} else if (keyCode == Notifier.rightSoftKey && this.menuBar.rightItem != null) {
	    MenuItem item = this.menuBar.rightItem;
	    if (item != null) {
		this.handleMenuItem(item, this);
	    }
	} else if (this.menuBar.state != 1) {
	    if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
		ListItem item = this.fileList.getSelected();
		this.openEntryAsync(item.title);
	    } else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
		this.fileList.selectNext();
	    } else if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
		this.fileList.selectPrevious();
	    } else if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
		this.fileList.scroll(false);
	    } else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
		this.fileList.scroll(true);
	    } else if (keyCode == Canvas.KEY_NUM3) {
		this.fileList.jumpToEnd();
	    } else if (keyCode == Canvas.KEY_NUM1) {
		this.fileList.jumpToStart();
	    }
	} else if (this.menuBar.state == 1) {
	    this.handleNavigationKey(keyCode);
	}
	this.repaintView();
    }

    /**
     * Number keys are kept as codes and all other keys are mapped to game actions. Fire on a
     * selected item runs it and then closes the menu. When getSelected gives null, fire and right
     * call enterSubmenu instead.
     */
    public final void handleNavigationKey(int keyCode) {
	int action = keyCode;
	if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
	    action = this.getGameAction(keyCode);
	}
	if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
	    MenuItem item = this.menuBar.getSelected();
	    if (item != null) {
		this.handleMenuItem(item, this);
		this.setPanelMode(2);
	    } else {
		this.menuBar.enterSubmenu();
	    }
	} else if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
	    this.menuBar.leaveSubmenu();
	} else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
	    MenuItem item = this.menuBar.getSelected();
	    if (item == null) {
		this.menuBar.enterSubmenu();
	    }
	} else if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
	    // Up and down force the menu open before moving the selection.
	    this.menuBar.state = 1;
	    this.menuBar.selectPrevious();
	} else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
	    this.menuBar.state = 1;
	    this.menuBar.selectNext();
	}
	this.repaintView();
    }

    /**
     * Resets the selection to index 0 with no current item, so the menu always reopens at the top.
     */
    public final void setPanelMode(int mode) {
	this.menuBar.index = 0;
	this.menuBar.setCurrentItem(null);
	this.menuBar.state = mode;
	this.repaintView();
    }

    public final void onPointerPressed(int x, int y) {
	this.lastPointerY = y;
	// State 2 is the closed menu. A tap on an item selects it and sends KEY_NUM5 through
	// keyPressed, just as pressing 5 would, which opens it. A tap on empty list space scrolls
	// toward the tap relative to the selected row.
	if (this.menuBar.state == 2) {
	    if (y < this.screenHeight - this.barHeight) {
		ListItem item = this.fileList.itemAt(x, y);
		if (item != null) {
		    this.fileList.select(item);
		    this.keyPressed(Canvas.KEY_NUM5);
		    this.repaintView();
		} else {
		    if (this.fileList.selectedY > y) {
			this.fileList.scroll(false);
		    } else if (this.fileList.selectedY < y) {
			this.fileList.scroll(true);
		    }
		    this.repaintView();
		}
	    } else if (y > this.screenHeight - this.barHeight) {
		if (x < this.menuBar.softKeyWidth && this.menuBar.leftItem != null) {
		    this.setPanelMode(1);
		} else if (x > this.screenWidth - this.menuBar.softKeyWidth && this.menuBar.rightItem != null) {
		    this.handleKeyPressed(Notifier.rightSoftKey);
		}
	    }
	} else {
	    // With the menu open, a tap outside any item closes the menu.
	    MenuItem item = this.menuBar.itemAt(x, y);
	    if (item != null) {
		// A tapped submenu head only keeps the menu open. Any other item runs and then closes
		// the menu.
		if (!this.menuBar.canActivate(item)) {
		    this.menuBar.state = 1;
		} else {
		    this.handleMenuItem(item, this);
		    this.menuBar.state = 2;
		}
	    } else {
		this.menuBar.state = 2;
	    }
	    this.repaintView();
	}
    }

    public final void onPointerDragged(int x, int y) {
	// A page is turned each time the pointer has moved the list's height from the press or the
	// last turn.
	int page = this.screenHeight - 2 * this.barHeight;
	if (y >= this.lastPointerY + page) {
	    this.fileList.scroll(true);
	    this.lastPointerY = y;
	} else if (y <= this.lastPointerY - page) {
	    this.fileList.scroll(false);
	    this.lastPointerY = y;
	}
	this.repaintView();
    }

    /**
     * Any failure to open or query the URL counts as "does not exist".
     */
    public final boolean fileExists(String url) {
	FileConnection fileConn;
	boolean exists = false;
	try {
	    fileConn = (FileConnection) Connector.open(url, Connector.READ);
	    exists = fileConn.exists();
	    fileConn.close();
	} catch (Exception e) {
	    // empty catch block
	}
	return exists;
    }

    /**
     * A null message is replaced with a default question. The dialog's cancel returns to this list
     * without relisting.
     */
    public final void showConfirm(String message, Command okCommand) {
	if (message == null) {
	    message = "是否要继续操作?";
	}
	Form form = new Form("提示");
	form.append(message);
	form.addCommand(okCommand);
	form.addCommand(this.cancelDialogCommand);
	form.setCommandListener(this);
	this.display.setCurrent(form);
    }

    /**
     * Replaces the fixed-name file in the current folder. The file holds the header, the record
     * count, then for each bookmark its parent id, title, URL and path as UTF strings and the
     * folder flag, and finally an end byte. importFavorites reads the fields back in exactly this
     * order.
     */
    public final boolean exportFavorites() {
	boolean success = false;
	String filePath = this.toFileUrl("browser_java_fav.dat");
	DataOutputStream dos = null;
	FileConnection fileConn = null;
	try {
	    fileConn = (FileConnection) Connector.open(filePath, Connector.READ_WRITE);
	    if (fileConn.exists()) {
		fileConn.delete();
		fileConn.create();
	    } else {
		fileConn.create();
	    }
	    BookmarkInfo[] favorites = DownloadStore.loadBookmarks();
	    OutputStream os = fileConn.openOutputStream();
	    dos = new DataOutputStream(os);
	    // header: two signature bytes and a version
	    dos.writeByte(117);
	    dos.writeByte(99);
	    dos.writeShort(1296);
	    dos.writeInt(favorites.length);
	    int i = 0;
	    while (i < favorites.length) {
		dos.writeInt(favorites[i].parentId);
		dos.writeUTF(favorites[i].title);
		dos.writeUTF(favorites[i].url);
		dos.writeUTF(favorites[i].path);
		dos.writeBoolean(favorites[i].isFolder);
		++i;
	    }
	    // end marker
	    dos.writeByte(255);
	    dos.flush();
	    success = true;
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (dos != null) {
		    dos.close();
		}
		if (fileConn != null) {
		    fileConn.close();
		}
	    } catch (Exception e) {
		// empty catch block
	    }
	}
	return success;
    }

    public final boolean importFavorites() {
	boolean success = false;
	// The file read is the entry selected in the list, not the fixed name that export writes.
	String filePath = this.toFileUrl(this.currentSelectedPath(this));
	DataInputStream ds = null;
	FileConnection fileConn = null;
	try {
	    fileConn = (FileConnection) Connector.open(filePath, Connector.READ_WRITE);
	    if (!fileConn.exists()) {
		return false;
	    }
	    InputStream is = fileConn.openInputStream();
	    ds = new DataInputStream(is);
	    byte sig1 = ds.readByte();
	    byte sig2 = ds.readByte();
	    short ver = ds.readShort();
	    // A wrong header returns false before any bookmark is touched. A matching one deletes all
	    // existing bookmarks before reading, so an exception midway leaves only the records saved
	    // so far and returns false.
	    if (sig1 == 117 && sig2 == 99 && ver == 1296) {
		((BookmarkScreen) this.parentDisplayable).deleteAllBookmarks();
		int count = ds.readInt();
		int i = 0;
		while (i < count) {
		    // the stored parent id is not reused
		    ds.readInt();
		    String title = ds.readUTF();
		    String url = ds.readUTF();
		    String path = ds.readUTF();
		    boolean isFolder = ds.readBoolean();
		    // Each record is saved with -1 as the first argument, so ids are assigned anew and the
		    // parent id read above is dropped.
		    int id = DownloadStore.saveBookmark(-1, title, url, path, isFolder);
		    // as DownloadStore.init does, the start page's list gets each bookmark, not the folders
		    if (url.length() > 0) {
			Notifier.registerDownload(id, title, url, isFolder);
		    }
		    ++i;
		}
		// The end byte 255 written by writeByte reads back as -1 through readByte, since only its
		// low 8 bits are stored. Success therefore needs the marker right after the last record.
		if (ds.readByte() == -1) {
		    success = true;
		}
	    } else {
		return false;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (ds != null) {
		    ds.close();
		}
		if (fileConn != null) {
		    fileConn.close();
		}
	    } catch (Exception e) {
		// empty catch block
	    }
	}
	return success;
    }

    /**
     * These static helpers let the anonymous Runnable and Thread classes above reach private
     * fields through a FileView reference.
     */
    public static final BaseItem getNavigator(FileView fv) {
	return fv.target;
    }

    public static final String getCopySourceName(FileView fv) {
	return fv.copySourceName;
    }

    public static final String getCopySourceUrl(FileView fv) {
	return fv.copySourceUrl;
    }

    public static final boolean copyFileOf(FileView fv, String source, String target) {
	return fv.copyFile(source, target);
    }

    /**
     * Sets the field and returns the same value, so pasteAsync can clear the clipboard with null.
     */
    public static final String setCopySourceName(FileView fv, String name) {
	fv.copySourceName = name;
	return name;
    }

    public static final String setCopySourceUrl(FileView fv, String url) {
	fv.copySourceUrl = url;
	return url;
    }

    public static final Display getDisplay(FileView fv) {
	return fv.display;
    }

    public static final Displayable getParentDisplayable(FileView fv) {
	return fv.parentDisplayable;
    }
}
