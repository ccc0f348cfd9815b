/*
 * Routes the browser's menu selections and screen commands to the actions that run them, and keeps
 * up to two BrowserCanvas windows. currentPage points at the active window; otherWindow and
 * spareWindow hold the window slots, and a second window exists only while both are set.
 * handleMenuItem compares the chosen MenuItem by reference against the item fields and calls a
 * private helper or a BrowserCanvas method. Many helpers put a command NameValue into
 * currentPage.menuItems just before reload or a load call. Helper screens (List, TextBox, Form)
 * register this object as their CommandListener, so commandAction gets their OK and Cancel by
 * matching command fields that are created and nulled along with those screens. showPage must run
 * before any action that uses currentPage, since it creates the first window lazily.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

public final class MainMenu implements CommandListener {

    public String assignHost = "203.0.113.146:18075";
    public String backupAssignHost = "gateway.example:18075";
    public String syncServer = "gateway.example:18074";
    /**
     * Static, yet assigned through the instance in the constructor, so each new MainMenu replaces
     * the Display that every reader of MainMenu.display sees.
     */
    public static Display display;
    /**
     * The window that every menu action works on; it is null until showPage first runs and null
     * again after exitApp.
     */
    public BrowserCanvas currentPage;
    private BrowserCanvas tempPage = null;
    /**
     * With spareWindow this forms the two window slots; openNewWindow fills both, and closeWindow
     * leaves the surviving window here with spareWindow null.
     */
    public BrowserCanvas otherWindow = null;
    public BrowserCanvas spareWindow = null;
    /**
     * handleMenuItem matches items by identity, so each field must stay a distinct object even
     * where arguments repeat (smsItem and landscapeItem both pass 4, 17, phoneItem). The fourth
     * argument links an item to another MenuItem, e.g. copySelectedTextItem to copyItem, which is
     * linked to toolsItem; unlinked items pass null there and most of them pass a short string
     * last.
     */
    public MenuItem quitItem = new MenuItem("\u9000\u51fa", 4, 7, null, "q");
    public MenuItem settingsItem = new MenuItem("\u8bbe\u7f6e", 4, 6, null, "s");
    public MenuItem systemItem = new MenuItem("\u7cfb\u7edf", 4, 6, settingsItem, null);
    public MenuItem imageItem = new MenuItem("\u56fe\u7247", 4, 24, settingsItem, null);
    public MenuItem keySettingsItem = new MenuItem("\u6309\u952e\u8bbe\u7f6e", 4, 35, settingsItem, null);
    public MenuItem okItem = new MenuItem("\u786e\u5b9a", 4, 80, null, null);
    public MenuItem personalItem = new MenuItem("\u4e2a\u4eba", 4, 31, settingsItem, null);
    public MenuItem phoneItem = new MenuItem("\u624b\u673a", 4, 5, null, "shou");
    public MenuItem callItem = new MenuItem("\u547c\u53eb", 4, 16, phoneItem, null);
    public MenuItem smsItem = new MenuItem("\u53d1\u9001\u77ed\u4fe1", 4, 17, phoneItem, null);
    public MenuItem mailItem = new MenuItem("\u90ae\u4ef6", 4, 19, phoneItem, null);
    public MenuItem fileBrowseItem = new MenuItem("\u6587\u4ef6\u6d4f\u89c8", 4, 21, phoneItem, null);
    public MenuItem backgroundItem = new MenuItem("\u540e\u53f0\u8fd0\u884c", 4, 32, phoneItem, null);
    public MenuItem landscapeItem = new MenuItem("\u6a2a\u5c4f", 4, 17, phoneItem, null);
    public MenuItem toolsItem = new MenuItem("\u5de5\u5177", 4, 3, null, "t");
    public MenuItem copyItem = new MenuItem("\u590d\u5236", 4, 21, toolsItem, null);
    public MenuItem copySelectedTextItem = new MenuItem("\u9009\u4e2d\u6587\u5b57", 4, 70, copyItem, null);
    public MenuItem copySelectedLinkItem = new MenuItem("\u9009\u4e2d\u94fe\u63a5", 4, 71, copyItem, null);
    public MenuItem copyScreenItem = new MenuItem("\u5f53\u524d\u5c4f\u5e55", 4, 72, copyItem, null);
    public MenuItem copyPageItem = new MenuItem("\u5f53\u524d\u9875\u9762", 4, 73, copyItem, null);
    public MenuItem copyPageUrlItem = new MenuItem("\u9875\u9762URL", 4, 74, copyItem, null);
    public MenuItem copyImageUrlItem = new MenuItem("\u56fe\u7247URL", 4, 75, copyItem, null);
    public MenuItem clipboardItem = new MenuItem("\u526a\u8d34\u677f", 4, 22, toolsItem, null);
    public MenuItem pagePropsItem = new MenuItem("\u9875\u9762\u5c5e\u6027", 4, 30, toolsItem, null);
    public MenuItem clearItem = new MenuItem("\u6e05\u9664", 4, 23, toolsItem, null);
    public MenuItem clearHistoryItem = new MenuItem("\u8bbf\u95ee\u5386\u53f2", 4, 50, clearItem, null);
    public MenuItem clearTrafficItem = new MenuItem("\u8bbf\u95ee\u6d41\u91cf", 4, 51, clearItem, null);
    public MenuItem clearCacheItem = new MenuItem("\u8bbf\u95ee\u7f13\u5b58", 4, 52, clearItem, null);
    public MenuItem clearInputItem = new MenuItem("\u6700\u8fd1\u8f93\u5165", 4, 53, clearItem, null);
    public MenuItem clearAllItem = new MenuItem("\u6e05\u9664\u4ee5\u4e0a", 4, 54, clearItem, null);
    public MenuItem clearCookieItem = new MenuItem("\u6e05\u9664Cookie", 4, 55, clearItem, null);
    public MenuItem downloadItem = new MenuItem("\u4e0b\u8f7d", 4, 22, toolsItem, null);
    public MenuItem downloadSelectedItem = new MenuItem("\u9009\u4e2d\u9879", 4, 60, downloadItem, null);
    public MenuItem saveToDiskItem = new MenuItem("\u5b58\u5230\u7f51\u76d8", 4, 27, toolsItem, null);
    public MenuItem displayModeItem = new MenuItem("\u663e\u793a\u6a21\u5f0f", 4, 31, toolsItem, null);
    /**
     * normalModeItem and nightModeItem pass the same arguments as displayModeItem and differ only
     * by object identity, which is all handleMenuItem checks.
     */
    public MenuItem normalModeItem = new MenuItem("\u6b63\u5e38", 4, 31, displayModeItem, null);
    public MenuItem nightModeItem = new MenuItem("\u591c\u95f4", 4, 31, displayModeItem, null);
    public MenuItem zoomItem = new MenuItem("\u653e\u5927\u56fe\u7247", 4, 28, toolsItem, null);
    public MenuItem findItem = new MenuItem("\u67e5\u627e", 4, 25, toolsItem, null);
    public MenuItem downloadManagerItem = new MenuItem("\u7ba1\u7406\u5668", 4, 61, downloadItem, null);
    /**
     * Created on the first downloadManagerItem selection; later selections reuse it and only call
     * reloadItems.
     */
    public DownloadScreen toolsPanel;
    public MenuItem navigationItem = new MenuItem("\u5bfc\u822a", 4, 2, null, "n");
    public MenuItem refreshItem = new MenuItem("\u5237\u65b0", 3, 28, navigationItem, null);
    public MenuItem backItem = new MenuItem("\u540e\u9000", 2, 29, navigationItem, null);
    public MenuItem forwardItem = new MenuItem("\u524d\u8fdb", 2, 30, navigationItem, null);
    public MenuItem favoriteItem = new MenuItem("\u6536\u85cf", 4, 32, navigationItem, null);
    public MenuItem switchWindowItem = new MenuItem("\u5207\u6362\u7a97\u53e3", 4, 33, navigationItem, null);
    public MenuItem closeWindowItem = new MenuItem("\u5173\u95ed\u7a97\u53e3", 4, 34, navigationItem, null);
    public MenuItem openItem = new MenuItem("\u6253\u5f00", 4, 1, null, "o");
    public MenuItem homeItem = new MenuItem("\u4e3b\u9875", 4, 32, openItem, null);
    public MenuItem urlItem = new MenuItem("\u7f51\u5740", 4, 33, openItem, null);
    public MenuItem recommendItem = new MenuItem("\u63a8\u8350", 4, 34, openItem, null);
    public MenuItem musicItem = new MenuItem("\u97f3\u4e50", 4, 34, openItem, null);
    public MenuItem bookmarkItem = new MenuItem("\u4e66\u7b7e", 4, 35, openItem, null);
    public MenuItem searchItem = new MenuItem("\u641c\u7d22", 4, 36, openItem, null);
    public MenuItem myZoneItem = new MenuItem("\u5730\u76d8", 4, 37, openItem, null);
    public MenuItem helpItem = new MenuItem("\u5e2e\u52a9", 4, 38, openItem, null);
    public MenuItem rssItem = new MenuItem("RSS\u8ba2\u9605", 4, 40, myZoneItem, null);
    public MenuItem netDiskItem = new MenuItem("\u7f51\u7edc\u786c\u76d8", 4, 41, myZoneItem, null);
    public MenuItem stopItem = new MenuItem("\u505c\u6b62", 4, 6, null, null);
    public MenuItem selectItem = new MenuItem("\u9009\u62e9", 4, 6, null, null);
    public MenuItem menuItem = new MenuItem("\u83dc\u5355", 4, 6, null, null);
    public MenuItem cancelItem = new MenuItem("\u53d6\u6d88", 4, 6, null, null);
    public MenuItem uploadItem = new MenuItem("\u4e0a\u4f20", 4, 96, null, null);
    public MenuItem downloadFavoritesItem = new MenuItem("\u4e0b\u8f7d", 4, 95, null, null);
    /**
     * The zoom commands and zoomList are created together in showZoomList and set to null together
     * when the list closes, so an old command no longer matches in commandAction.
     */
    public Command zoomOkCommand;
    public Command zoomCancelCommand;
    public List zoomList;
    /**
     * Created once and reused: showImageSettings builds a new List each time but attaches these
     * same two commands.
     */
    private Command imageCancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
    private Command imageOkCommand = new Command("\u786e\u5b9a", Command.OK, 1);
    private List imageSettingsList;
    private TextBox bookmarkNameBox;
    private Command bookmarkSaveCommand;
    private Command bookmarkCancelCommand;
    /**
     * These initial objects are replaced on each showFindBox call, so only the commands on the
     * newest keyword box match in commandAction.
     */
    private Command urlCancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
    private Command urlOkCommand = new Command("\u786e\u5b9a", Command.OK, 1);
    private TextBox keywordBox;
    /**
     * Static colours that the page draws with; loadPalette sets them from the stored settings,
     * while setPalette changes them without saving, so the next showPage puts back the stored
     * palette.
     */
    public static int[] paletteColors;
    public static int backgroundColor;
    private Command copyOkCommand;
    private Command copyCancelCommand;
    private List copyList;
    /**
     * Rows line up with storageEntries by index, plus one final row that shows the total space;
     * the delete and open helpers treat that last row as not an entry.
     */
    private List storageList;
    private Command storageOkCommand = new Command("\u786e\u5b9a", Command.OK, 1);
    private Command storageBackCommand = new Command("\u8fd4\u56de", Command.CANCEL, 2);
    private Command storageDeleteCommand = new Command("\u5220\u9664", Command.OK, 2);
    private Command storageDeleteAllCommand = new Command("\u5220\u9664\u5168\u90e8", Command.OK, 3);
    /**
     * Each row is {id, second value}; the id in [0] is parsed with Notifier.parseInt and only
     * values above zero are acted on.
     */
    private String[][] storageEntries;
    private Command formCancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
    private Command formOkCommand = new Command("\u786e\u5b9a", Command.OK, 1);
    public String serverAddress = "";
    public String phoneServer = "";
    public String phoneNumber;
    public boolean reassign = false;
    /**
     * Written out by exitApp through DownloadStore.persist and then cleared and set to null.
     */
    public Hashtable visitCounts = new Hashtable();
    public int visitTotal = 0;
    public static long lastStartTime = 0L;
    public String blockedHosts = "wap.monternet.com|wap.lt3g.com|wap.sina.com.cn|3g.sina.com|3g.qq.com|wap.qq.com|wap.tom.com";
    /**
     * The address that musicItem opens through openLink(trackUrl, true).
     */
    public String trackUrl = "ads.example/adp/ad.php?trg=1&org=1&pos=1";
    public CookieJar cookieJar = new CookieJar();
    public int minInterval;
    public String rmbId = "";
    public int retryCount;
    public Vector recentInputs = new Vector();
    public long lastLoadTime;
    public int historyIndex = 0;
    public String[] currentInput;
    public int recentInputIndex = 0;
    public long rollMessageTime;

    /**
     * visitTotal is read once from the stored visit counts when the menu is created.
     */
    public MainMenu(Display display) {
        // Writes the static field, so MainMenu.display and this.display are the same reference
        // afterwards.
        this.display = display;
        // Field initializers run before this body, so visitCounts is still the new, empty
        // Hashtable when it is passed here.
        this.visitTotal = DownloadStore.cacheLimitOf(this.visitCounts);
    }

    /**
     * Re-applies all stored settings to the current window and lays it out with landscape false.
     */
    public final void refreshPage() {
        showPage(false);
    }

    /**
     * Index DownloadStore.paletteIndex must be valid for Notifier.palettes; this runs on every
     * showPage and so undoes a night palette that setPalette applied.
     */
    private void loadPalette() {
        paletteColors = Notifier.palettes[DownloadStore.paletteIndex];
        backgroundColor = DownloadStore.backgroundColor;
    }

    /**
     * Applies the stored settings to both windows while leaving the active one unchanged. With two
     * windows and currentPage == otherWindow, currentPage briefly becomes spareWindow for the
     * second showPage and is then put back from page.
     */
    public final void switchWindow(boolean landscape) {
        this.showPage(landscape);
        BrowserCanvas page = this.currentPage;
        // With a single window this block is skipped and only the active window is refreshed.
        if (this.spareWindow != null && this.otherWindow != null) { // 有两个窗口
            if (this.currentPage == this.otherWindow) { // 当前是第1个窗口，则切换到第2个窗口
                this.currentPage = this.spareWindow;
            } else { // 当前是第2个窗口，则切换到第1个窗口
                this.currentPage = this.otherWindow;
            }
            this.showPage(landscape);
        }
        this.currentPage = page;//currentPage会发生变化
    }

    /**
     * Re-applies every stored setting to currentPage and creates it on first use; switchWindow and
     * openNewWindow rely on the lazy creation by setting currentPage before calling this.
     */
    public final void showPage(boolean landscape) {
        if (this.currentPage == null) { // 第一次进来
            this.currentPage = new BrowserCanvas(this, DownloadStore.fullScreen);
        }
        // Full-screen mode is set before initEnvironment and layout, so both work with the final
        // canvas size.
        this.currentPage.setFullScreenMode(DownloadStore.fullScreen);
        this.currentPage.initEnvironment();
        Notifier.currentSkin = DownloadStore.paletteIndex;
        this.loadPalette();
        // The history array is rebuilt only when the stored size differs from the page's size or
        // array, so the existing history survives a plain refresh.
        if (DownloadStore.historySize != this.currentPage.historySize
                || this.currentPage.history == null
                || this.currentPage.history.length != DownloadStore.historySize) { // 历史页数变化
            this.currentPage.setHistorySize(DownloadStore.historySize);
        }
        // fontMode 1 gives medium, 2 gives large, and any other value, 0 included, falls back to
        // small.
        int fontSize = Font.SIZE_SMALL; // 默认小字号
        if (DownloadStore.fontMode == 1) {
            fontSize = Font.SIZE_MEDIUM;
        } else if (DownloadStore.fontMode == 2) {
            fontSize = Font.SIZE_LARGE;
        }
        this.currentPage.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize); //在此设定：字号
        // landscapeMode 1 (向右横) forces text mode 6; otherwise the page keeps the mode it already had.
        this.currentPage.textMode = DownloadStore.landscapeMode == 1 ? Sprite.TRANS_ROT270 : this.currentPage.textMode;
        // A fresh KeyMapCanvas is built only to read its keyCodes, so key bindings saved through
        // the key settings screen reach the page on every showPage.
        KeyMapCanvas k = new KeyMapCanvas();
        this.currentPage.keyMap = k.keyCodes;
        this.currentPage.layout(landscape); // 布局！是否横屏
        // Cleared after layout so the page treats its next paint as a first paint under the new
        // settings.
        this.currentPage.firstPaintDone = false;
        this.currentPage.resetMenus();
        // recentPages is rebuilt from the stored history string; handleUrlCommand's "hist/N" links
        // index into this array.
        String recentData = DownloadStore.getHistoryData();
        this.currentPage.recentPages = LinkInfo.parse(recentData);
        // The start page is rebuilt only when the page is already home, so a page being viewed is
        // not replaced.
        if (this.currentPage.pageState.isHomePage()) {
            this.currentPage.buildStartPage(true);
        }
        // Mode 1 is the toolbar state without the open menu (see setPalette), and most actions end
        // by setting it.
        this.currentPage.setToolbarMode(1);
    }

    /**
     * Returns true only when both values are non-null and non-empty; e.g. ("u", "") gives false
     * and no login is sent.
     */
    private boolean hasCredentials(String userId, String password) {
        if (userId == null || userId.length() == 0) {
            return false;
        }
        if (password == null || password.length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Shows the current window with its start page, then tries an automatic login. The login runs
     * only when autoLogin and savePassword are both set, debugMode is off and both stored
     * credentials are non-empty.
     */
    public final void loginAndShow() {
        display.setCurrent(currentPage);
        currentPage.buildStartPage(false);
        if (DownloadStore.autoLogin && DownloadStore.savePassword && !BookDocument.debugMode) {
            // loadCredentials returns the user id at index 0 and the password at index 1.
            String[] credentials = DownloadStore.loadCredentials();
            String userId = credentials[0];
            String password = credentials[1];
            if (hasCredentials(userId, password)) {
                // The login POST carries three fields, clientAction=login.click, name and pass,
                // sent to Notifier.homeUrl with "_login" appended.
                NameValue[] postData = new NameValue[3];
                postData[0] = new NameValue("clientAction", "login.click");
                postData[1] = new NameValue("name", userId);
                postData[2] = new NameValue("pass", password);
                String loginUrl = (new StringBuffer(Notifier.homeUrl)).append("_login").toString();
                currentPage.loadPageImpl(loginUrl, "POST", null, postData, null, false, true, false, false, false, 0, null, false);
            }
        }
        // The page is made current once more after the load has been started and a repaint
        // requested.
        currentPage.requestRepaint();
        display.setCurrent(currentPage);
    }

    /**
     * Runs an in-page command link. The command is the text after the first ':', lowercased, and
     * without a ':' indexOf gives -1 so the whole string is used. E.g. "x:Hist/3" gives "hist/3"
     * and opens recentPages[3].
     */
    public final void handleUrlCommand(String url) {
        String cmd = url.substring(url.indexOf(":") + 1).toLowerCase();
        if (cmd.equals("urlinput")) {
            this.handleMenuItem(this.urlItem, this.currentPage);
        } else if (cmd.equals("signup_subs") || cmd.equals("retrieve_password")) {
            this.currentPage.menuItems = new NameValue[1];
            this.currentPage.menuItems[0] = new NameValue("command", cmd);
            this.currentPage.reload();
        } else if (cmd.equals("fav")) {
            this.handleMenuItem(this.bookmarkItem, this.currentPage);
        }// 书签
        else if (cmd.equals("recomm")) {
            this.handleMenuItem(this.recommendItem, this.currentPage);
        } // 推荐
        else if (cmd.equals("music")) {
            this.handleMenuItem(this.musicItem, this.currentPage);
        }// 音乐
        else if (cmd.startsWith("hist/")) {
            int indexOfSlash = cmd.indexOf("/");
            if (indexOfSlash < 0) {
                return;
            }
            String indexText = cmd.substring(indexOfSlash + 1);
            if (indexText == null || indexText.length() <= 0) {
                return;
            }
            int index = Notifier.parseInt(indexText.trim());
            if (this.currentPage.recentPages[index] != null) {
                // Replays the stored request, with its method, form fields, charset, headers and
                // cache preference, not just the URL.
                this.currentPage.loadPage(this.currentPage.recentPages[index].url,
                        this.currentPage.recentPages[index].method,
                        this.currentPage.recentPages[index].enctype,
                        this.currentPage.recentPages[index].formFields,
                        this.currentPage.recentPages[index].charset,
                        this.currentPage.recentPages[index].cacheable,
                        this.currentPage.recentPages[index].internal,
                        true,
                        false,
                        false,
                        this.currentPage.recentPages[index].headers,
                        this.currentPage.recentPages[index].preferCache);
            }
        } //最近浏览页面
        else if (cmd.startsWith("startpage")) {
            this.handleMenuItem(this.homeItem, this.currentPage);
        } // 主页
        else if (cmd.startsWith("quit")) {
            this.handleMenuItem(this.quitItem, this.currentPage);
        } //　退出
        else if (cmd.startsWith("refresh")) {
            this.handleMenuItem(this.refreshItem, this.currentPage);
        }// 刷新
        else if (cmd.startsWith("back")) {
            this.handleMenuItem(this.backItem, this.currentPage);
        }// 后退
        else if (cmd.startsWith("forward")) {
            this.handleMenuItem(this.forwardItem, this.currentPage);
        }// 前进
        else if (cmd.startsWith("tel/")) {
            int indexOfSlash = cmd.indexOf("/");
            if (indexOfSlash < 0) {
                return;
            }
            String phoneNumber = cmd.substring(indexOfSlash + 1);
            this.currentPage.showPhoneCallPage(phoneNumber);
            this.currentPage.setToolbarMode(1);
        } else if (cmd.startsWith("friend")) {
            this.currentPage.showRecommendPage();
        }
        else if (cmd.startsWith("login")) {
            this.currentPage.showLoginPage();
        } // 登录
    }

    public final void handleMenuItem(MenuItem item, Displayable displayable) { // 下面的if写在try中，可以捕捉所有OutOfMemoryError
        // Any OutOfMemoryError inside the try drops the rest of the action silently; steps already
        // done, such as a toolbar change, stay in effect.
        try {
            currentPage.ensureMemory(0L);

            // Items with type 5 take a base URL from the page's properties, using item.key. A base
            // not starting with "para" gets the URL-encoded selected link appended, and one
            // starting with "para" gets the page path appended. E.g. base "prefix?u=" with link L
            // opens "prefix?u=" + encodeUrl(L).
            int action = item.type;
            if (action == 5) {
                this.currentPage.setToolbarMode(1);
                String backUrl = ((String) this.currentPage.pageState.properties.get(item.key));
                if (!backUrl.startsWith("para")) {
                    backUrl = (new StringBuffer()).append(backUrl).append(Notifier.encodeUrl(this.currentPage.getLinkUrl())).toString();
                } else {
                    backUrl = (new StringBuffer()).append(backUrl).append(this.currentPage.pageState.path).toString();
                }

                this.currentPage.openLink(backUrl, false);
            } else if (item == this.okItem) {
                display.setCurrent(this.currentPage);
                // okItem closes a temporary page: the current page is shown again and tempPage, when
                // there is one, is cleared and dropped.
                if (this.tempPage != null) {
                    this.tempPage.clearPage();
                    this.tempPage = null;
                }
            } else if (item == this.menuItem) {
                this.currentPage.setToolbarMode(2);
                this.currentPage.setMenuState(1);
            } else if (item == this.cancelItem) {
                this.currentPage.setToolbarMode(1);
                this.currentPage.setMenuState(2);
            } else if (item == this.selectItem) {
                // selectItem acts like pressing the 5 key, passing -1 as the second argument.
                this.currentPage.handleKeyEvent(Canvas.KEY_NUM5, -1);
            } else if (item == this.urlItem) {
                UrlInputForm urlInput = new UrlInputForm(this.currentPage, this.display);
                display.setCurrent(urlInput);
                // The menu state is set to 2 after the URL form is shown, so the page has no open
                // menu when the form returns to it.
                this.currentPage.menu.state = 2;
            } else if (item == this.stopItem) {
                this.currentPage.cancelLoad();
                this.currentPage.setToolbarMode(1);
            } else if (item == this.quitItem) {
                confirmExit();
            } else if (item == this.recommendItem) {
                // recommendItem shows its list only when it has at least one item; otherwise the
                // display stays where it was.
                this.currentPage.ensureMemory(3000L);
                this.currentPage.setToolbarMode(1);
                RecommendScreen recommendScreen = new RecommendScreen(this.currentPage, this.display);
                if (recommendScreen.getItemCount() > 0) {
                    display.setCurrent(recommendScreen);
                }
            } else if (item == this.musicItem) {
                this.currentPage.setToolbarMode(1);
                this.currentPage.ensureMemory(3000L);
                this.currentPage.openLink(trackUrl, true);
            } else if (item == this.downloadFavoritesItem) {
                this.downloadFavorites();
            } else if (item == this.uploadItem) {
                this.uploadFavorites();
            } else if (item == this.favoriteItem) {
                this.addBookmark();
            } else if (item == this.bookmarkItem) {
                this.display.setCurrent(new BookmarkScreen(this.currentPage,
                        this.display, "\u4e66\u7b7e"));
                this.currentPage.setToolbarMode(1);
            } else if (item == this.searchItem) {
                this.currentPage.showSearchPage();
            } else if (item == this.refreshItem) {
                // refreshItem goes through openSelectedLink, which reloads the page's source link
                // or falls back to the current link.
                this.openSelectedLink();
            } else if (item == this.backItem) {
                this.currentPage.setToolbarMode(1);
                this.currentPage.navigate(-1);
            } else if (item == this.forwardItem) {
                this.currentPage.setToolbarMode(1);
                this.currentPage.navigate(1);
            } else if (item == this.systemItem) {
                this.display.setCurrent(new SettingsForm(this.display, this.currentPage, false));
                this.currentPage.setToolbarMode(1);
            } else if (item == this.personalItem) {
                this.openUserInfo();
            } else if (item == this.switchWindowItem) {
                this.currentPage.setToolbarMode(1);
                this.openNewWindow();
            } else if (item == this.closeWindowItem) {
                this.closeWindow();
            } else if (item == this.helpItem) {
                this.currentPage.showHelpPage();
                this.currentPage.setToolbarMode(1);
            }
            // A separate if-chain that runs after the first one whatever it matched; it stays
            // consistent only because each MenuItem field is its own object and matches at most
            // one branch in either chain.
            if (item == this.downloadManagerItem) {
                this.currentPage.setToolbarMode(1);
                if (this.toolsPanel == null) {
                    this.toolsPanel = new DownloadScreen(this.display, this.currentPage, this.currentPage);
                } else {
                    this.toolsPanel.reloadItems();
                }
            } else if (item == this.downloadSelectedItem) {
                this.downloadLink();
            } else if (item == this.homeItem) {
                this.currentPage.setToolbarMode(1);
                this.currentPage.buildStartPage(false);
            } else if (item == this.rssItem) {
                this.currentPage.setToolbarMode(1);
                this.openRss();
            } else if (item == this.netDiskItem) {
                this.currentPage.setToolbarMode(1);
                this.openMyDisk();
            } else if (item == this.zoomItem) {
                this.showZoomList();
            } else if (item == this.findItem) {
                this.showFindBox();
            } else if (item == this.copySelectedTextItem) {
                this.copySelection(0);
            } else if (item == this.copySelectedLinkItem) {
                this.copySelection(1);
            } else if (item == this.copyScreenItem) {
                this.copySelection(2);
            } else if (item == this.copyPageItem) {
                this.copySelection(3);
            } else if (item == this.copyPageUrlItem) {
                this.copySelection(4);
            } else if (item == this.copyImageUrlItem) {
                this.copySelection(5);
            } else if (item == this.clipboardItem) {
                this.display.setCurrent(new ClipboardForm(this.display, this.currentPage, null));
                this.currentPage.setToolbarMode(1);
            } else if (item == this.callItem) {
                this.currentPage.showPhoneCallPage("");
                this.currentPage.setToolbarMode(1);
            } else if (item == this.smsItem) {
                this.currentPage.showSmsPage();
                this.currentPage.setToolbarMode(1);
            } else if (item == this.fileBrowseItem) {
                this.currentPage.setToolbarMode(1);
                new FileView(this.display, this.currentPage, this.currentPage, false);
            } else if (item == this.backgroundItem) {
                // Passing null to setCurrent asks the device to move the application to the
                // background.
                this.display.setCurrent(null);
            } else if (item == this.landscapeItem) {
                this.toggleDisplayMode();
            } else if (item == this.imageItem) {
                this.showImageSettings();
            } else if (item == this.keySettingsItem) {
                this.display.setCurrent(new KeyMapCanvas(this.display, this.currentPage));
                this.currentPage.setToolbarMode(1);
            } else if (item == this.pagePropsItem) {
                this.showPageProperties();
            } else if (item == this.clearHistoryItem) {
                this.clearHistory();
                // After clearing history the start page is rebuilt only if it is being shown, by
                // running homeItem again through this method.
                if ("http://command/command=startpage".equals(this.currentPage.pageState.path)) { // 在主页，则更新主页
                    handleMenuItem(this.homeItem, this.currentPage);
                }
                Notifier.showAlert(this.display, "\u6e05\u9664\u5386\u53f2,\u64cd\u4f5c\u6210\u529f!", this.currentPage);
            } else if (item == this.clearTrafficItem) {
                // clearTraffic already rebuilds the start page when it is shown, so on the start
                // page this branch builds it twice: once there and once through homeItem.
                this.clearTraffic();
                if ("http://command/command=startpage".equals(this.currentPage.pageState.path)) { // 在主页，则更新主页
                    handleMenuItem(this.homeItem, this.currentPage);
                }
                Notifier.showAlert(this.display, "\u6e05\u9664\u6d41\u91cf,\u64cd\u4f5c\u6210\u529f!", this.currentPage);
            } else if (item == this.clearCacheItem) {
                this.clearCache();
                Notifier.showAlert(this.display, "\u6e05\u9664\u7f13\u5b58,\u64cd\u4f5c\u6210\u529f!", this.currentPage);
            } else if (item == this.clearInputItem) {
                this.clearInputHistory();
                Notifier.showAlert(this.display, "\u6e05\u9664\u8f93\u5165\u8bb0\u5f55,\u64cd\u4f5c\u6210\u529f!", this.currentPage);
            } else if (item == this.clearCookieItem) {
                this.deleteCookies();
            } else if (item == this.clearAllItem) {
                this.clearHistory();
                this.clearTraffic();
                this.clearCache();
                this.clearInputHistory();
                if ("http://command/command=startpage".equals(this.currentPage.pageState.path)) { // 在主页，则更新主页
                    handleMenuItem(this.homeItem, this.currentPage);
                }
                Notifier.showAlert(this.display, "\u6e05\u9664\u64cd\u4f5c\u6210\u529f!", this.currentPage);
            } else if (item == this.mailItem) {
                this.currentPage.showMmsPage();
            } else if (item == this.saveToDiskItem) {
                this.saveToDisk();
            } else if (item == this.nightModeItem) {
                // Night mode uses palette index 3 and a fixed background value; neither is saved,
                // and normalModeItem restores the stored pair.
                this.setPalette(3, 13948116);
            } else if (item == this.normalModeItem) {
                this.setPalette(DownloadStore.paletteIndex, DownloadStore.backgroundColor);
            }
        } catch (OutOfMemoryError om) {
            // 内存不足时放弃本次操作
        }
    }

    /**
     * Changes only the static palette and background and repaints; nothing is saved, so paletteIn
     * must be a valid Notifier.palettes index and showPage later restores the stored choice.
     */
    public final void setPalette(int paletteIn, int colorIn) {
        currentPage.setToolbarMode(1); //将MENU菜单去掉
        paletteColors = Notifier.palettes[paletteIn];
        backgroundColor = colorIn;
        currentPage.repaint();
    }

    private void showPageProperties() {
        this.currentPage.showPageInfo();
    }

    /**
     * Sends the rss command in menuItems through reload, the same pattern that mydisk, delck,
     * download and fullimg use.
     */
    private void openRss() {
        this.currentPage.menuItems = new NameValue[1];
        this.currentPage.menuItems[0] = new NameValue("command", "rss");
        this.currentPage.reload();
        this.display.setCurrent(this.currentPage);
    }

    private void openMyDisk() {
        // In debug mode the disk page is opened as an internal command URL instead of being sent
        // as a command field.
        if (BookDocument.debugMode) {
            this.currentPage.openLink("http://command/command=mydisk", false);
        } else {
            this.currentPage.menuItems = new NameValue[1];
            this.currentPage.menuItems[0] = new NameValue("command", "mydisk");
            this.currentPage.reload();
        }
        this.display.setCurrent(this.currentPage);
    }

    /**
     * Flips the orientation flag and resets the view size to the full canvas size before relayout,
     * so the layout starts from the whole canvas. It then re-applies the display mode for the page
     * version and repaints at once.
     */
    private void toggleDisplayMode() {
        this.currentPage.landscape = !this.currentPage.landscape;
        this.currentPage.viewHeight = this.currentPage.canvasHeight;
        this.currentPage.viewWidth = this.currentPage.canvasWidth;
        this.currentPage.relayout();
        this.currentPage.setToolbarMode(1);
        this.currentPage.setDisplayMode(this.currentPage.pageState.version);
        this.currentPage.repaintNow();
    }

    /**
     * Builds a new five-choice list each time. The stored imageMode is preselected, so it must lie
     * between 0 and 4, or List.setSelectedIndex throws IndexOutOfBoundsException.
     */
    private void showImageSettings() {
        this.currentPage.setToolbarMode(1);
        this.imageSettingsList = new List("\u56fe\u7247\u8bbe\u7f6e", List.EXCLUSIVE);
        this.imageSettingsList.append("\u65e0\u56fe", null);
        this.imageSettingsList.append("\u5fae\u7f29", null);
        this.imageSettingsList.append("\u4f4e\u5f69", null);
        this.imageSettingsList.append("\u6807\u51c6", null);
        this.imageSettingsList.append("\u5168\u5f69", null);
        this.imageSettingsList.setSelectedIndex(DownloadStore.imageMode, true);
        this.imageSettingsList.addCommand(this.imageCancelCommand);
        this.imageSettingsList.addCommand(this.imageOkCommand);
        this.imageSettingsList.setCommandListener(this);
        this.display.setCurrent(this.imageSettingsList);
    }

    /**
     * Asks the server to save the page, selected link and page image. The alert shows only when
     * all three are null; empty strings pass that test and send just the command.
     */
    private void saveToDisk() {
        this.currentPage.setToolbarMode(1);
        String imageUrl = this.currentPage.getPageUrl();
        String linkUrl = this.currentPage.getLinkUrl();
        String pageUrl = this.currentPage.pageState.path;
        if (imageUrl == null && linkUrl == null && pageUrl == null) {
            Notifier.showAlert(this.display, "\u6ca1\u6709\u4fdd\u5b58\u7684\u5730\u5740", this.currentPage);
        } else {
            // Five slots but at most four are filled. j advances only past a non-empty page and
            // link, so e.g. with only a link the array is [command, link_url, null, null, null],
            // and an image alone lands in slot 1.
            this.currentPage.menuItems = new NameValue[5];
            this.currentPage.menuItems[0] = new NameValue("command", "saveto");
            int j = 1;
            if (pageUrl != null && pageUrl.length() > 0) {
                this.currentPage.menuItems[j++] = new NameValue("page_url", pageUrl);
            }
            if (linkUrl != null && linkUrl.length() > 0) {
                this.currentPage.menuItems[j++] = new NameValue("link_url", linkUrl);
            }
            if (imageUrl != null && imageUrl.length() > 0) {
                this.currentPage.menuItems[j] = new NameValue("img_url", imageUrl);
            }
            this.currentPage.loadPage(null, null, null, this.currentPage.menuItems, null, false, true, true, false, false, null, false);
            this.display.setCurrent(this.currentPage);
        }
    }

    /**
     * Builds a new TextBox of up to 100 characters and new command objects each time, which
     * replace urlOkCommand and urlCancelCommand for commandAction.
     */
    private void showFindBox() {
        this.currentPage.setToolbarMode(1);
        this.keywordBox = new TextBox("", "", 100, TextField.ANY);
        this.urlCancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
        this.urlOkCommand = new Command("\u786e\u5b9a", Command.OK, 1);
        this.keywordBox.addCommand(this.urlCancelCommand);
        this.keywordBox.addCommand(this.urlOkCommand);
        this.keywordBox.setCommandListener(this);
        this.display.setCurrent(this.keywordBox);
    }

    /**
     * Does nothing without an image URL. The list is built once with row 1 preselected and then
     * reused until OK or Cancel sets it to null, after which the next call rebuilds it with row 1
     * again.
     */
    private void showZoomList() {
        this.currentPage.setToolbarMode(1);
        String imageUrl = this.currentPage.getPageUrl();
        if (imageUrl == null || imageUrl.length() == 0) {
            return;
        }
        if (this.zoomList == null) {
            this.zoomList = new List("\u653e\u5927\u56fe\u7247", List.EXCLUSIVE);
            String[] scales = {"1\u500d\u5c4f\u5e55", "2\u500d\u5c4f\u5e55", "3\u500d\u5c4f\u5e55", "4\u500d\u5c4f\u5e55", "5\u500d\u5c4f\u5e55"};
            this.zoomList.append(scales[0], null);
            this.zoomList.append(scales[1], null);
            this.zoomList.append(scales[2], null);
            this.zoomList.append(scales[3], null);
            this.zoomList.append(scales[4], null);
            this.zoomList.setSelectedIndex(1, true);
            this.zoomCancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
            this.zoomOkCommand = new Command("\u786e\u5b9a", Command.OK, 1);
            this.zoomList.addCommand(this.zoomOkCommand);
            this.zoomList.addCommand(this.zoomCancelCommand);
            this.zoomList.setCommandListener(this);
        }
        this.display.setCurrent(this.zoomList);
    }

    /**
     * Picks the URL from getPageUrl, falling back to getLinkUrl when that is null or empty, and
     * cuts any fragment, e.g. "a/b#c" becomes "a/b".
     */
    private void downloadLink() {
        this.currentPage.setToolbarMode(1);
        String linkUrl = this.currentPage.getPageUrl();
        if (linkUrl == null || linkUrl.length() == 0) {
            linkUrl = this.currentPage.getLinkUrl();
        }
        if (linkUrl == null || linkUrl.length() == 0) {
            Notifier.showAlert(this.display, "\u65e0\u4e0b\u8f7d\u5730\u5740!", this.currentPage);
            return;
        }
        int hashIndex = linkUrl.indexOf('#');
        if (hashIndex != -1) {
            linkUrl = linkUrl.substring(0, hashIndex);
        }
        if (linkUrl.startsWith("nemo://")) {
            Notifier.showAlert(this.display, "\u8bf7\u76f4\u63a5\u70b9\u51fb\u4e0b\u8f7d!", this.currentPage);
            return;
        }
        // When the page source prefers the cache, a local FileView gets the URL with the page path
        // as referrer; otherwise the server gets command=download with url and ref.
        if (this.currentPage.pageState.source.preferCache) {
            FileView fileView = new FileView(this.display, this.currentPage, this.currentPage, true);
            fileView.setDownloadUrl(linkUrl, this.currentPage.pageState.path);
        } else {
            this.currentPage.menuItems = new NameValue[3];
            this.currentPage.menuItems[0] = new NameValue("command", "download");
            this.currentPage.menuItems[1] = new NameValue("url", linkUrl);
            this.currentPage.menuItems[2] = new NameValue("ref", this.currentPage.pageState.path);
            this.currentPage.setToolbarMode(1);
            this.currentPage.reload();
        }
    }

    /**
     * Needs two windows and closes the active one, cancelling its load and freeing its page and
     * cache. Afterwards the survivor sits in otherWindow and spareWindow is null; e.g. closing
     * spareWindow while it is current makes otherWindow current.
     */
    private void closeWindow() {
        if (this.spareWindow == null || this.otherWindow == null) {
            Notifier.showAlert(this.display, "\u81f3\u5c11\u4fdd\u7559\u4e00\u4e2a\u7a97\u53e3,\u64cd\u4f5c\u65e0\u6548!", this.currentPage);
            return;
        }
        if (this.otherWindow == this.currentPage) {
            this.currentPage = this.spareWindow;
            this.otherWindow.cancelLoad();
            this.otherWindow.clearPage();
            this.otherWindow.releaseCache(false, true);
            this.otherWindow = null;
        } else {
            this.currentPage = this.otherWindow;
            this.spareWindow.cancelLoad();
            this.spareWindow.clearPage();
            this.spareWindow.releaseCache(false, true);
        }
        // Both branches end with the survivor as currentPage, so these two lines rebuild the
        // single-window state whichever slot was closed.
        this.spareWindow = null;
        this.otherWindow = this.currentPage;
        this.currentPage.layoutStatusBar();
        this.currentPage.startMarquee(false);
        this.display.setCurrent(this.currentPage);
        this.currentPage.repaintNow();
    }

    /**
     * With two windows this only switches between them. With one, the current window moves to
     * otherWindow, currentPage is set to null so showPage builds a fresh canvas, and the new
     * canvas becomes spareWindow and runs loginAndShow.
     */
    private void openNewWindow() {
        if (this.spareWindow != null) {
            if (this.otherWindow == this.currentPage) {
                this.currentPage = this.spareWindow;
            } else {
                this.currentPage = this.otherWindow;
            }
        } else {
            // Memory is checked with 12000 before the second canvas is built, more than the 3000
            // used by recommendItem and musicItem.
            this.currentPage.ensureMemory(12000L);
            this.otherWindow = this.currentPage;
            this.currentPage = null;
            try {
                this.showPage(false);
            } catch (OutOfMemoryError om) { // 内存不足: no second window, the first stays current
                this.currentPage = this.otherWindow;
                return;
            }
            if (this.currentPage == null) { // 第二个窗口创建失败
                this.currentPage = this.otherWindow;
            } else {
                // The new window opens at the same first visible line as the window it was split
                // from.
                this.currentPage.pageState.firstVisibleLine = this.otherWindow.pageState.firstVisibleLine;
            }
            this.spareWindow = this.currentPage;
            this.loginAndShow();
        }
        // Runs after both the switch and the create path, so the window that ends up current
        // always gets its status bar laid out and is shown and repainted.
        this.currentPage.layoutStatusBar();
        this.currentPage.startMarquee(false);
        this.display.setCurrent(this.currentPage);
        this.currentPage.repaintNow();
    }

    /**
     * Sends command=user_info as a POST with an empty URL and shows the result in the current
     * window.
     */
    private void openUserInfo() {
        this.currentPage.setToolbarMode(1);
        this.currentPage.menuItems = new NameValue[1];
        this.currentPage.menuItems[0] = new NameValue("command", "user_info");
        this.currentPage.loadPageImpl("", "POST", null, this.currentPage.menuItems, null, false, true, false, false, false, 0, null, false);
    }

    /**
     * True when the page source has form fields, or a URL that is not home. Otherwise currentLink
     * is tested the same way, and false comes only when neither qualifies.
     */
    private boolean hasLinkInfo() {
        LinkInfo link = this.currentPage.pageState.source;
        if (link == null) {
            return false;
        } else if (link.formFields == null && (link.url == null || link.isHome())) {
            link = this.currentPage.currentLink;
            if (link == null) {
                return false;
            } else if (link.formFields == null && (link.url == null || link.isHome())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing while statusText is set. It repeats hasLinkInfo's choice between source and
     * currentLink to get the link to reload.
     */
    private void openSelectedLink() {
        if (this.currentPage.statusText != null) {
            return;
        }
        this.currentPage.setToolbarMode(1);
        if (!this.hasLinkInfo()) {
            return;
        }
        LinkInfo link = this.currentPage.pageState.source;
        if (link == null || link.formFields == null && (link.url == null || link.isHome())) {
            link = this.currentPage.currentLink;
        }
        // A home link is never reloaded here; other links are reloaded with the page version after
        // the current URL is remembered.
        if (!link.isHome()) {
            this.currentPage.rememberCurrentUrl();
            this.currentPage.loadPageImpl(link.url, link.method, link.enctype, link.formFields, link.charset, false, link.internal, false, false, true, this.currentPage.pageState.version, link.headers, link.preferCache);
        }
    }

    private void addBookmark() {
        this.currentPage.setToolbarMode(1);
        if (this.currentPage.pageState.path == null) {
            return;
        }
        // The page source's preferCache flag goes to the edit form, with an empty third text and
        // index -1.
        boolean secure = this.currentPage.pageState.source.preferCache;
        this.display.setCurrent(new BookmarkEditForm(this.display, "\u6dfb\u52a0\u4e66\u7b7e", this.currentPage.pageState.title, this.currentPage.pageState.path, "", secure, null, this.currentPage, -1));
    }

    /**
     * An empty or missing favourites string shows an alert and sends nothing; otherwise it is
     * posted as favoData with command=uploadFavo.
     */
    private void uploadFavorites() {
        this.currentPage.setToolbarMode(1);
        String pageInfo = DownloadStore.getFavoriteData();
        if (pageInfo == null || pageInfo.length() == 0) {
            Notifier.showAlert(this.display, "\u65e0\u8bb0\u5f55!\u4e0d\u9700\u4e0a\u4f20", this.currentPage);
            return;
        }
        this.currentPage.menuItems = new NameValue[2];
        this.currentPage.menuItems[0] = new NameValue("command", "uploadFavo");
        this.currentPage.menuItems[1] = new NameValue("favoData", pageInfo);
        this.currentPage.loadPageImpl("", "POST", null, this.currentPage.menuItems, null, false, true, false, false, false, 1, null, false);
    }

    private void downloadFavorites() {
        this.currentPage.setToolbarMode(1);
        this.currentPage.menuItems = new NameValue[1];
        this.currentPage.menuItems[0] = new NameValue("command", "downloadFavo");
        this.currentPage.loadPageImpl("", "POST", null, this.currentPage.menuItems, null, false, true, false, false, false, 1, null, false);
    }

    /**
     * Matches the command by reference against the fields of each helper screen, top to bottom.
     * Fields that have been set to null match no real command, since a null cmd returns at once.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == null) {
            return;
        }
        if (cmd == this.zoomCancelCommand) {
            this.display.setCurrent(this.currentPage);
            this.zoomList = null;
            this.zoomCancelCommand = null;
            this.zoomOkCommand = null;
        } else if (cmd == this.zoomOkCommand) {
            this.zoomPage();
        } else if (cmd == this.copyOkCommand && this.copyList == displayable) {
            this.copySelection(this.copyList.getSelectedIndex());
            this.copyOkCommand = null;
            this.copyCancelCommand = null;
            this.copyList = null;
            System.gc();
        } else if (cmd == this.copyCancelCommand) {
            this.display.setCurrent(this.currentPage);
            this.copyOkCommand = null;
            this.copyCancelCommand = null;
            this.copyList = null;
            System.gc();
        } else if (cmd == this.urlOkCommand) {
            this.submitKeyword();
        } else if (cmd == this.urlCancelCommand) {
            this.display.setCurrent(this.currentPage);
        } else if (cmd == this.imageCancelCommand) {
            this.display.setCurrent(this.currentPage);
            this.imageSettingsList = null;
        } else if (cmd == this.imageOkCommand) {
            this.applyImageMode();
        } else if (cmd == this.bookmarkSaveCommand) {
            this.saveBookmark();
        } else if (cmd == this.formOkCommand) {
            this.exitApp();
            WebClient.exit(true);
        } else if (cmd == this.formCancelCommand) {
            this.display.setCurrent(this.currentPage);
        } else if (cmd == this.bookmarkCancelCommand) {
            this.display.setCurrent(this.currentPage);
            this.bookmarkNameBox = null;
            this.bookmarkSaveCommand = null;
            this.bookmarkCancelCommand = null;
        } else if (cmd == this.storageOkCommand) {
            this.currentPage.setToolbarMode(1);
            this.openStorageEntry();
        } else if (cmd == this.storageBackCommand) {
            this.currentPage.setToolbarMode(1);
            this.display.setCurrent(this.currentPage);
        } else if (cmd == this.storageDeleteAllCommand) {
            this.clearStorage();
        } else if (cmd == this.storageDeleteCommand) {
            this.currentPage.setToolbarMode(1);
            this.deleteStorageEntry();
        }

    }

    /**
     * Cases 0 to 5 follow the row order of copyList and the copy submenu items; any other value
     * leaves "", which copyText reports as empty content.
     */
    private void copySelection(int method) {
        String selection = "";
        switch (method) {
            case 0:
                selection = this.currentPage.getFormValues();
                break;
            case 1:
                selection = this.currentPage.getLinkUrl();
                break;
            case 2:
                selection = this.currentPage.getVisibleText();
                break;
            case 3:
                selection = this.currentPage.getAllText();
                break;
            case 4:
                selection = this.currentPage.pageState.path;
                break;
            case 5:
                selection = this.currentPage.getPageUrl();
        }
        this.copyText(selection, this.currentPage);
        this.currentPage.setToolbarMode(1);
    }

    private void submitKeyword() {
        // TextBox.getString never returns null, so the null test cannot fire; a blank entry shows
        // the alert with no next screen given.
        String keyword = this.keywordBox.getString().trim();
        if (keyword == null || keyword.length() <= 0) {
            Notifier.showAlert(this.display, "\u8bf7\u8f93\u5165\u5173\u952e\u5b57", null);
            return;
        }
        // The search starts from position 0, and the page is shown once the search has been
        // started.
        this.currentPage.findText(keyword, 0);
        this.display.setCurrent(this.currentPage);
    }

    private void saveBookmark() {
        // Copies the current page state into a new BookDocument and saves it under the trimmed
        // text from the name box.
        BookDocument bookmark = new BookDocument();
        this.currentPage.saveStateTo(bookmark);
        bookmark.save(this.bookmarkNameBox.getString().trim());
        Notifier.showAlert(this.display, "\u4fdd\u5b58\u6210\u529f", this.currentPage);
        this.currentPage.requestRepaint();
        this.bookmarkNameBox = null;
        this.bookmarkSaveCommand = null;
        this.bookmarkCancelCommand = null;
    }

    /**
     * The last row is the total-space row, so choosing it does nothing. E.g. with three entries
     * the list has four rows and index 3 returns. Only ids above zero are loaded.
     */
    private void openStorageEntry() {
        int list = this.storageList.getSelectedIndex();
        if (this.storageList.size() - 1 == list) {
            return;
        }
        int sid = Notifier.parseInt(this.storageEntries[list][0]);
        if (sid > 0) {
            BookDocument bookmark = new BookDocument();
            bookmark.loadResource(sid);
            this.currentPage.loadState(bookmark);
            this.currentPage.repaintNow();
            this.display.setCurrent(this.currentPage);
        }
    }

    private void deleteStorageEntry() {
        int list = this.storageList.getSelectedIndex();
        if (this.storageList.size() - 1 == list) {
            return;
        }
        int sid = Notifier.parseInt(this.storageEntries[list][0]);
        if (sid > 0) {
            DownloadStore.removePage(sid);
            // The total-space row is still at size()-1 before the delete, so its text is refreshed
            // first and then the chosen row is removed.
            this.storageList.set(this.storageList.size() - 1, (new StringBuffer()).append("\u603b\u5171\u7a7a\u95f4\uff1a").append(DownloadStore.totalSize()).toString(), null);
            this.storageList.delete(list);
            // storageEntries is rebuilt without the removed index to stay in line with the list
            // rows. E.g. entries {a, b, c} minus index 1 give {a, c}, and removing the last entry
            // sets it to null.
            if (this.storageEntries.length > 1) {
                String[][] entries = new String[this.storageEntries.length - 1][2];
                int n = 0;
                for (int i = 0; i < this.storageEntries.length; ++i) {
                    if (i != list) {
                        entries[n][0] = this.storageEntries[i][0];
                        entries[n][1] = this.storageEntries[i][1];
                        ++n;
                    }
                }
                this.storageEntries = entries;
            } else {
                this.storageEntries = null;
            }
        }
    }

    /**
     * Deletes all stored pages and leaves the list with only the total-space row.
     */
    private void clearStorage() {
        DownloadStore.clearPages();
        this.storageEntries = null;
        Notifier.clearList(this.storageList);
        this.storageList.append((new StringBuffer()).append("\u603b\u5171\u7a7a\u95f4\uff1a").append(DownloadStore.totalSize()).toString(), null);
        System.gc();
    }

    private void zoomPage() {
        String imageUrl = this.currentPage.getPageUrl();
        // The zoom factor is the selected row index, 0 to 4, sent as text, so the first row sends
        // "0".
        int factor = this.zoomList.getSelectedIndex();
        if (imageUrl == null || imageUrl.length() <= 0) {
            return;
        }
        this.currentPage.menuItems = new NameValue[3];
        this.currentPage.menuItems[0] = new NameValue("command", "fullimg");
        this.currentPage.menuItems[1] = new NameValue("url", imageUrl);
        this.currentPage.menuItems[2] = new NameValue("zoom", String.valueOf(factor));
        this.currentPage.reload();
        this.display.setCurrent(this.currentPage);
        this.zoomList = null;
        this.zoomCancelCommand = null;
        this.zoomOkCommand = null;
    }

    /**
     * The selected row index becomes the stored image mode and is saved right away; the alert
     * names the chosen row and then returns to the current window.
     */
    private void applyImageMode() {
        DownloadStore.imageMode = this.imageSettingsList.getSelectedIndex();
        DownloadStore.save();
        Notifier.showAlert(this.display, (new StringBuffer()).append("\u5df2\u5207\u6362\u81f3:").append(this.imageSettingsList.getString(DownloadStore.imageMode)).toString(), this.currentPage);
        this.imageSettingsList = null;
    }

    /**
     * Stores an empty recent-pages string and clears the page's recent list, so the next showPage
     * reads an empty history.
     */
    private void clearHistory() {
        DownloadStore.saveRecent("");
        this.currentPage.clearRecent();
        this.currentPage.setToolbarMode(1);
    }

    /**
     * Rebuilds the start page only if it is the one being shown, so its displayed data reflects
     * the cleared traffic.
     */
    private void clearTraffic() {
        DownloadStore.clearTraffic();

        if ("http://command/command=startpage".equals(this.currentPage.pageState.path)) {
            // 如果在主页，更新主页内容
            this.currentPage.buildStartPage(false);
        }
        this.currentPage.setToolbarMode(1);
    }

    /**
     * Clears the image cache and releases the cache of each window that exists; currentPage is
     * also one of the slots when they are set, so it can be cleared twice.
     */
    private void clearCache() { /////清除缓存
        if (this.spareWindow != null) {
            this.spareWindow.clearImageCache();
            this.spareWindow.releaseCache(true, true);
        }
        if (this.otherWindow != null) {
            this.otherWindow.clearImageCache();
            this.otherWindow.releaseCache(true, true);
        }
        if (this.currentPage != null) {
            this.currentPage.clearImageCache();
            this.currentPage.releaseCache(true, true);
        }
        this.currentPage.setToolbarMode(1);
    }

    /**
     * Stores an empty string for the recent inputs.
     */
    private void clearInputHistory() {
        DownloadStore.saveRecentInputs("");
        this.currentPage.setToolbarMode(1);
    }

    /**
     * Sends command=delck through reload and shows the current window.
     */
    private void deleteCookies() {
        this.currentPage.menuItems = new NameValue[1];
        this.currentPage.menuItems[0] = new NameValue("command", "delck");
        this.currentPage.reload();
        this.display.setCurrent(this.currentPage);
    }

    /**
     * Saves visitCounts through DownloadStore before clearing it, then drops the page, so the
     * instance cannot show pages afterwards.
     */
    private void exitApp() {
        this.currentPage.releaseCache(true, true);
        this.currentPage.closeMenu();
        this.currentPage.menu = null;
        this.currentPage.clearPage();
        DownloadStore.persist(this.visitCounts);
        this.visitCounts.clear();
        this.visitCounts = null;
        // resetState runs before the reference is dropped, which leaves currentPage null, so no
        // action that uses it can run afterwards.
        this.currentPage.resetState();
        this.currentPage = null;
    }

    /**
     * Passes 3000 as a fourth argument, unlike the three-argument showAlert calls elsewhere in the
     * class.
     */
    public final void showMessage(String text, Displayable nextScreen) {
        Notifier.showAlert(this.display, text, nextScreen, 3000);
    }

    /**
     * An IMPLICIT list whose select command is copyOkCommand, so choosing a row fires copy OK at
     * once. It is built once and reused until commandAction sets it to null.
     */
    public final void showCopyMenu() {
        if (this.copyList == null) {
            this.copyList = new List("\u590d\u5236", List.IMPLICIT);
            this.copyOkCommand = new Command("\u786e\u5b9a", Command.OK, 1);
            this.copyCancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
            this.copyList.addCommand(this.copyOkCommand);
            this.copyList.addCommand(this.copyCancelCommand);
            this.copyList.setCommandListener(this);
            this.copyList.append("\u9009\u4e2d\u6587\u5b57", null);
            this.copyList.append("\u9009\u4e2d\u94fe\u63a5", null);
            this.copyList.append("\u5f53\u524d\u5c4f\u5e55", null);
            this.copyList.append("\u5f53\u524d\u9875\u9762", null);
            this.copyList.append("\u9875\u9762URL", null);
            this.copyList.append("\u56fe\u7247URL", null);
            this.copyList.setSelectedIndex(0, true);
            this.copyList.setSelectCommand(this.copyOkCommand);
        }
        this.display.setCurrent(this.copyList);
        this.currentPage.setToolbarMode(1);
    }

    /**
     * Null or empty text shows a message and stores nothing. Otherwise the text is split on
     * Notifier.separator and each part is added with DownloadStore.addEntry(-1, part); any
     * Exception shows the failure message, and parts already added stay stored.
     */
    public final void copyText(String source, Displayable nextScreen) {
        if (source == null || source.length() == 0) {
            this.showMessage("\u5185\u5bb9\u4e3a\u7a7a", nextScreen);
            return;
        }
        try {
            String[] parts = Notifier.split(source, Notifier.separator);
            for (int i = 0; i < parts.length; ++i) {
                DownloadStore.addEntry(-1, parts[i]);
            }
            this.showMessage("\u6210\u529f", nextScreen);
        } catch (Exception ex) {
            this.showMessage("\u5931\u8d25,\u53ef\u80fd\u590d\u5236\u5185\u5bb9\u592a\u5927", nextScreen);
        }
    }

    /**
     * A new dialog is built on every call but shares formOkCommand and formCancelCommand, which
     * commandAction maps to exit or to a return to the current window.
     */
    public final void confirmExit() {
        Form exitDialog = new Form("\u63d0\u793a");
        exitDialog.append("\u786e\u8ba4\u9000\u51fademobrowser!");
        exitDialog.addCommand(this.formOkCommand);
        exitDialog.addCommand(this.formCancelCommand);
        exitDialog.setCommandListener(this);
        this.display.setCurrent(exitDialog);
    }
}
