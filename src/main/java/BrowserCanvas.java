/*
 * Runs one browser window on a MIDP canvas. It lays out a top bar, the page area, a bottom toolbar
 * and a scroll bar, paints the page held in pageState, and turns key and pointer events into
 * scrolling, link focus and menu commands. Loads go through loadPage and loadPageImpl. These
 * either jump to a matching history entry through navigate, or start a PageLoader on its own
 * thread. Built-in pages such as the start, login and help pages are written straight into
 * pageState with a PageBuilder. Visited pages are kept as BookDocument snapshots in the history
 * array, tracked by historyIndex and historyCount, and ensureMemory frees that history and the
 * image cache when the heap runs low. The same object is the Runnable for a marquee thread that
 * scrolls the app's recentInputs texts through the title area.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class BrowserCanvas extends BaseScreen implements Runnable {
    /**
     * Page area width in pixels: the canvas width minus the configured scroll bar width, set by
     * computeContentWidth.
     */
    public int contentWidth;
    /**
     * Page area height in pixels: the canvas height minus the bottom toolbar and the top bar.
     * Scrolling, paging and the scroll bar all measure against it.
     */
    public int contentHeight;
    /**
     * Logical canvas size. In landscape it is swapped against the physical getWidth/getHeight, so
     * every layout computation works in the rotated frame.
     */
    public int canvasWidth;
    public int canvasHeight;
    /**
     * Scroll bar thumb position and height, written by paintScrollBar. onPointerPressed reads them
     * to decide whether a tap in the bar column lies above or below the thumb.
     */
    private int scrollThumbY;
    private int scrollThumbHeight;
    private int toolbarHeight;
    private int menuButtonWidth;
    private int topBarHeight;
    /**
     * X value given to a box that starts a new line. computeTopBarHeight sets it to 2.
     * paintTextLayout compares box x against it to find line starts, and relayoutImages assigns it
     * when an item wraps.
     */
    public int lineBreakType;
    /**
     * Y of the top of the page area. It equals topBarHeight, and paintBottomBar measures its clip
     * from it.
     */
    public int statusBarY;
    /**
     * Alternates between 0 and 1 on each press of key '1', so presses switch between jumping to
     * the top and jumping to the bottom (or the left and right edges in wrapText mode).
     */
    private int toggleState;
    public String pendingAnchor;
    public int loadStep;
    /**
     * Colours drawn one per pixel row or column to shade the edges of the top bar, bottom bar,
     * loading bar and scroll bar. The top bar uses all five, and the bottom and loading bars use
     * the first three.
     */
    public static int[] PALETTE = { 0, 4738377, 9211531, 13487563, 15198181 };
    public boolean firstPaintDone;
    /**
     * Paint mode. With 1 (set by setStatusText while loading), paintAll redraws only the bars and
     * menu over the old page. Every finished paint sets it back to 3.
     */
    public int paintMode;
    public String userAgent;
    public String statusText;
    /**
     * Load progress from 0 upwards. paintLoadingBar scales it to the bar width and caps the fill
     * at the full width.
     */
    public int progressPercent;
    public String currentPageUrl;
    public boolean fullScreenMode;
    /**
     * The page on screen. Navigation, painting and input all read and write its fields. History
     * entries are separate BookDocument snapshots that share their vectors with it.
     */
    public BookDocument pageState;
    public Hashtable imageCache;
    public NameValue[] menuItems;
    /**
     * Rows of {key code, command} pairs that mapKeyCode searches. When it is null, keys fall back
     * to the built-in digit mapping.
     */
    public int[][] keyMap;
    public PageLoader pageLoader;
    public volatile boolean loadingFlag;
    public BrowserListener listener;
    /**
     * Set by paintTextLayout when the last layout item has been drawn and ends inside the view.
     * scrollPage refuses to scroll further down while it is true.
     */
    private boolean atPageEnd;
    public String extension;
    public Font font;
    /**
     * A request for the next paintTextLayout to move link focus to the first link in view. Every
     * jump of the scroll position sets it.
     */
    private boolean needsRepaint;
    /**
     * Smooth-scroll animation state shared by smoothScroll and paintScreen: whether an animation
     * runs, its direction (true is down), the pixels still to travel, the pixels per frame, and
     * whether the closing 1-pixel steps have started.
     */
    private boolean scrolling;
    private boolean scrollDirection;
    private int scrollVelocity;
    private int scrollStep;
    private boolean scrollFinishing;
    /**
     * Set by scrollToAnchor. The next paintTextLayout then steps forward past items above the
     * anchor instead of searching backwards, and clears it.
     */
    private boolean anchorPending;
    public String platform;
    public String acceptLanguage;
    public String encoding;
    public MenuBar menu;
    public MainMenu app;
    /**
     * Forced-reload flag of the load in progress. It keeps trimForwardHistory from storing
     * built-in pages, and clearStatus resets it when the load ends.
     */
    private boolean forceReload;
    public boolean stopRequested;
    /**
     * Number of filled history slots.
     */
    public int historyCount;
    /**
     * Capacity of the history array. With 0 or less, no history is kept.
     */
    public int historySize;
    /**
     * Position in history. When it equals historyCount, the page on screen has not been stored
     * yet. A smaller value means the page came from (and is written back into) that slot.
     */
    public int historyIndex;
    /**
     * Snapshots of visited pages, oldest first. pushHistory drops slot 0 when the array is full.
     */
    public BookDocument[] history;
    public LinkInfo currentLink;
    /**
     * Eight most recent pages, newest in slot 0, persisted by saveHistory and listed on the start
     * page.
     */
    public LinkInfo[] recentPages;
    private int lastDragY;
    private int lastDragX;
    public String pendingLabel;
    /**
     * Set by a '#' press so that the next key maps as a combination. It expires after five
     * seconds, counted from keyStartTime.
     */
    private boolean menuKeyArmed;
    private long keyStartTime;
    public DownForm backForm;
    public DownForm forwardForm;
    /**
     * Drives the blinking dots of the loading text through getPhase.
     */
    private StatusTicker statusTicker;
    /**
     * True until the next full paint. While it is set, paintAll ignores paintMode 1 and redraws
     * everything. cancelLoad sets it again.
     */
    private boolean firstRender;
    /**
     * Rectangle of the title and marquee area in the top bar, computed by layoutStatusBar.
     */
    private int statusX;
    private int statusY2;
    private int statusWidth;
    private int statusHeight;
    /**
     * Marquee state: the index into app.recentInputs being shown, its current x, a stop flag
     * tested by run, and the lock that lets only one marquee thread scroll at a time.
     */
    private int marqueeIndex;
    private int marqueeX;
    private boolean marqueeStop;
    private Object marqueeLock;
    public static String defaultUrlPrefix;
    public static String searchLabel;
    
    /**
     * Turns the form controls in pageState.extras into name/value pairs, in the order they were
     * added. It returns null when the page has no extras, and an empty array when the extras hold
     * nothing usable.
     */
    public final NameValue[] getMenuItems() {
        NameValue[] menuItems = null;
        if (this.pageState.extras != null) {
            final Vector vector = new Vector(this.pageState.extras.size());
            final Enumeration elements = this.pageState.extras.elements();
            while (elements.hasMoreElements()) {
                final BaseItem baseItem;
                // A SelectItem adds one pair per option, all under the list's name.
                if ((baseItem = (BaseItem)elements.nextElement()) instanceof SelectItem) {
                    // Counts the options of this list, so a chosen option's value is its
                    // zero-based position.
                    int n = 0;
                    final Enumeration elements2 = ((SelectItem)baseItem).options.elements();
                    while (elements2.hasMoreElements()) {
                        final SelectOption option;
                        // A done option's value is its position in the list, such as "2" for the
                        // third option. Other options get an empty value, so every option still
                        // takes a slot.
                        if ((option = (SelectOption)elements2.nextElement()).done) {
                            vector.addElement(new NameValue(baseItem.name, "" + n));
                        }
                        else {
                            vector.addElement(new NameValue(baseItem.name, ""));
                        }
                        ++n;
                    }
                    continue;
                }
                // The control's id doubles as its name when no name is set.
                final String action = baseItem.id;
                final String value = baseItem.getValue();
                String name;
                if ((name = baseItem.name) == null) {
                    name = action;
                }
                // Skips a clientAction control whose value starts with the control's own name and
                // a dot, so such controls add no pair.
                if (action != null && action.equals("clientAction") && value != null && value.startsWith(baseItem.name + ".")) {
                    continue;
                }
                // Plain controls send their value, and named items send their display name
                // instead. Checkboxes and radio buttons fall through to a "check" or "uncheck"
                // pair depending on active.
                if (!(baseItem instanceof BooleanField) && !(baseItem instanceof RadioButton)) {
                    if (baseItem instanceof NamedItem) {
                        vector.addElement(new NameValue(name, ((NamedItem)baseItem).getDisplayName()));
                        continue;
                    }
                    vector.addElement(new NameValue(name, baseItem.getValue()));
                    continue;
                }
                vector.addElement(new NameValue(name, baseItem.active ? "check" : "uncheck"));
            }
            menuItems = new NameValue[vector.size()];
            vector.copyInto(menuItems);
        }
        return menuItems;
    }
    
    /**
     * font, menu and all sizes are still unset after construction. initEnvironment must set the
     * font before layout runs, because the height and width helpers measure with it.
     */
    public BrowserCanvas(final MainMenu app, final boolean fullScreen) {
        this.pendingAnchor = null;
        this.loadStep = 0;
        this.progressPercent = 0;
        this.fullScreenMode = true;
        this.pageState = new BookDocument();
        this.imageCache = new Hashtable();
        this.scrolling = false;
        this.scrollDirection = false;
        this.stopRequested = false;
        this.menuKeyArmed = false;
        this.statusTicker = new StatusTicker();
        this.firstRender = true;
        this.marqueeIndex = 0;
        this.marqueeStop = false;
        this.marqueeLock = new Object();
        this.fullScreenMode = fullScreen;
        this.setFullScreenMode(fullScreen);
        this.app = app;
    }
    
    /**
     * Sizes the title area of the top bar. Its width leaves room for a clock-sized text, and for
     * the two window tabs when both windows exist. Example: canvas 176, clock text 30 px, one
     * window: statusWidth = 176 - 30 - 5 = 141.
     */
    public final void layoutStatusBar() {
        this.statusX = 0;
        this.statusY2 = 0;
        this.statusHeight = this.font.getHeight() + 3;
        int n = this.font.stringWidth("03:18");
        // The tab widths match paintTopBar, which draws "1" and "2" boxes with 9 pixels of borders
        // and padding.
        if (this.app.otherWindow != null && this.app.spareWindow != null) {
            n += this.font.stringWidth("1") + this.font.stringWidth("2") + 9;
        }
        this.statusWidth = this.canvasWidth - n - 5;
        if (this.app.otherWindow != null && this.app.spareWindow != null) {
            // With two windows, this window continues the current window's marquee position,
            // shifted left by 10 pixels.
            this.marqueeX = this.app.currentPage.marqueeX - 10;
            return;
        }
        // Otherwise the marquee starts just off the right end of the title area.
        this.marqueeX = this.statusX + this.statusWidth;
    }
    
    /**
     * Sets the font and user agent, and reads device properties for request headers. It must run
     * before the first layout.
     */
    public final void initEnvironment() {
        this.userAgent = Notifier.buildUserAgent();
        this.setFullScreenMode(DownloadStore.fullScreen);
        this.atPageEnd = true;
        this.font = Font.getDefaultFont();
        this.pageState.wrapText = false;
        this.platform = System.getProperty("microedition.platform");
        final String property = System.getProperty("microedition.locale");
        this.encoding = System.getProperty("microedition.encoding");
        // Only a five-character locale builds the header. For example "en-US" gives "en-US,
        // en;q=0.5". Any other length leaves acceptLanguage as it was.
        if (property != null && property.length() == 5) {
            this.acceptLanguage = property + ", " + property.substring(0, 2) + ";q=0.5";
        }
    }
    
    /**
     * Clears pageState for a new page and stops any smooth scroll. The page's note is kept in
     * currentLink.pageInfo when that is still empty, and currentLink becomes the page's source.
     */
    public final void resetState() {
        this.scrolling = false;
        this.pageState.initFields();
        this.progressPercent = 0;
        if (this.currentLink != null && this.currentLink.pageInfo == null) {
            this.currentLink.pageInfo = this.pageState.note;
        }
        this.pageState.source = this.currentLink;
    }
    
    /**
     * Example: canvas width 176 with a 6-pixel scroll bar gives 170.
     */
    private void computeContentWidth() {
        this.contentWidth = this.canvasWidth - DownloadStore.scrollBarWidth;
    }
    
    /**
     * Example: canvas height 208, toolbar 19 and top bar 21 give a 168-pixel page area. Both bar
     * heights must already be computed.
     */
    private void computeContentHeight() {
        this.contentHeight = this.canvasHeight - this.toolbarHeight - this.topBarHeight;
    }
    
    /**
     * A shown toolbar is one font line plus 3 pixels tall. A hidden taskbar makes it 0, so the
     * page area grows by that much.
     */
    public final void computeToolbarHeight() {
        if (!DownloadStore.hideTaskbar) {
            this.toolbarHeight = this.font.getHeight() + 3;
            return;
        }
        this.toolbarHeight = 0;
    }
    
    /**
     * The top bar is a font line plus 5 pixels, or 0 when the taskbar is hidden. The page area
     * starts right below it.
     */
    public final void computeTopBarHeight() {
        if (!DownloadStore.hideTaskbar) {
            this.topBarHeight = this.font.getHeight() + 5;
        }
        else {
            this.topBarHeight = 0;
        }
        this.statusBarY = this.topBarHeight;
        this.lineBreakType = 2;
    }
    
    /**
     * The button width is the label width plus 7 pixels of padding. The menu bar sits just below
     * the page area, at the toolbar's top.
     */
    public final void layoutMenuButton() {
        this.menuButtonWidth = this.font.stringWidth("菜单") + 7;
        if (this.menu == null) {
            // The bar menu is created once and only moved and resized afterwards, so its items
            // survive relayouts.
            this.menu = new MenuBar(this, 0, this.contentHeight + this.topBarHeight, this.menuButtonWidth, this.toolbarHeight);
        }
        else {
            // Only the position and height follow the new layout. The width is fixed at creation.
            this.menu.y = this.contentHeight + this.topBarHeight;
            this.menu.height = this.toolbarHeight;
        }
        this.menu.setFont(this.font);
    }
    
    /**
     * Always rereads the canvas size, which landscape switches and size changes require.
     */
    public final void relayout() {
        this.layout(false);
    }
    
    /**
     * When keepSize is true, the stored canvas size is kept unless it has not been set to positive
     * values yet. Otherwise the size is read from the canvas again.
     */
    public final void layout(final boolean keepSize) {
        if (!keepSize || this.canvasWidth <= 0 || this.canvasHeight <= 0) {
            // In landscape the page is as wide as the screen is high.
            this.canvasWidth = this.landscape ? this.getHeight() : this.getWidth();
            this.canvasHeight = this.landscape ? this.getWidth() : this.getHeight();
        }
        // Order matters: contentHeight needs both bar heights, the menu bar is placed at
        // contentHeight + topBarHeight, and the status bar measures against canvasWidth.
        this.computeToolbarHeight();
        this.computeTopBarHeight();
        this.computeContentHeight();
        this.computeContentWidth();
        this.layoutMenuButton();
        this.layoutStatusBar();
    }
    
    /**
     * Records the current link in the eight-slot recent-pages list and persists the list. Nothing
     * happens when record is false. Any exception is swallowed, leaving the list as it was.
     */
    public final void recordHistory(final boolean record) {
        // Returning from inside the try skips the persist step, so an unrecorded or javascript:
        // page leaves storage as it was.
        try {
            if (!record) {
                return;
            }
            if (this.recentPages == null) {
                this.recentPages = new LinkInfo[8];
            }
            // Titles are capped at 20 characters plus "...". For example, a 25-character title
            // keeps its first 20.
            String s = "未命名";
            if (this.pageState.title != null && this.pageState.title.length() > 0) {
                s = this.pageState.title;
            }
            if (s.length() > 20) {
                s = s.substring(0, 20) + "...";
            }
            if (this.currentLink != null && this.currentLink.url != null && this.currentLink.url.toLowerCase().startsWith("javascript")) {
                return;
            }
            // Becomes true when an equal entry already exists, in which case the list is only
            // saved again and not changed.
            boolean b2 = false;
            for (int i = 0; i < this.recentPages.length; ++i) {
                final LinkInfo linkInfo;
                // URLs match when equal or when they differ only by a trailing '/'. For example
                // "a.example/p" matches "a.example/p/".
                if ((linkInfo = this.recentPages[i]) != null && linkInfo.url != null && (linkInfo.url.equals(this.currentLink.url) || (this.currentLink.url != null && ((linkInfo.url + "/").equals(this.currentLink.url) || linkInfo.url.equals(this.currentLink.url + "/"))))) {
                    // For pages sent with form fields, a match also needs the same number of
                    // fields with equal names and values in the same order.
                    if (linkInfo.formFields != null && this.currentLink.formFields != null) {
                        if (linkInfo.formFields.length == this.currentLink.formFields.length) {
                            for (int j = 0; j < this.currentLink.formFields.length; ++j) {
                                if (!linkInfo.formFields[j].name.equals(this.currentLink.formFields[j].name) || !linkInfo.formFields[j].value.equals(this.currentLink.formFields[j].value)) {
                                    // A differing field means no match here. b2 is set true only
                                    // to skip the next check, and it is reset to false for the
                                    // next slot.
                                    b2 = true;
                                    break;
                                }
                            }
                            if (!b2) {
                                b2 = true;
                                break;
                            }
                            // Different field counts, or one differing field, leave this entry
                            // unmatched and the scan continues.
                            b2 = false;
                        }
                    }
                    else if (linkInfo.formFields == null && this.currentLink.formFields == null) {
                        // Two field-less entries with the same URL count as the same page.
                        b2 = true;
                        break;
                    }
                }
            }
            // The current LinkInfo itself, with its title set, goes into slot 0. Older entries
            // move down one slot and the one in slot 7 drops out.
            if (!b2 && this.currentLink != null) {
                new LinkInfo();
                LinkInfo linkInfo2;
                (linkInfo2 = this.currentLink).title = s;
                // The shift only happens when slot 0 holds a real entry. An empty slot 0 is simply
                // overwritten.
                if (this.recentPages[0] != null && (this.recentPages[0].formFields != null || this.recentPages[0].url != null)) {
                    for (int k = this.recentPages.length - 1; k > 0; --k) {
                        this.recentPages[k] = this.recentPages[k - 1];
                    }
                }
                this.recentPages[0] = linkInfo2;
            }
            // saveHistory also removes same-host duplicates from recentPages in place, because it
            // receives the same array.
            this.saveHistory(this.recentPages);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Persists the list as the concatenated toString of each entry. When nothing remains, the
     * stored copy is left as it was.
     */
    private void saveHistory(final LinkInfo[] entries) {
        this.removeDuplicateLinks(entries);
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i] != null) {
                sb.append(entries[i].toString());
            }
        }
        final String string;
        if ((string = sb.toString()) == null || string.length() == 0) {
            return;
        }
        DownloadStore.saveRecent(string);
    }
    
    private void removeDuplicateLinks(final LinkInfo[] entries) {
        for (int length = entries.length, i = 0; i < length; ++i) {
            if (entries[i] != null) {
                final String url = entries[i].url;
                // Entries with an empty or null URL do not remove others, and a null URL is
                // never removed.
                if (url != null && url.length() > 0) {
                    final String host = this.getHost(url);
                    for (int j = length - 1; j >= i + 1; --j) {
                        if (entries[j] != null && entries[j].url != null && host.equals(this.getHost(entries[j].url))) {
                            entries[j] = null;
                        }
                    }
                }
            }
        }
    }
    
    private String getHost(final String url) {
        String substring = url;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            substring = substring.substring(substring.indexOf("://") + 3);
        }
        int n;
        if ((n = substring.indexOf("/")) != -1) {
            substring = substring.substring(0, n);
        }
        return substring;
    }
    
    /**
     * Writes the built-in start page into pageState. It has an optional banner image, the bundled
     * command stream, search and address inputs, links, bookmarks, recent pages and a traffic
     * line. fromHistory true keeps historyIndex where navigate put it.
     */
    public final void buildStartPage(final boolean fromHistory) {
        try {
            // ensureMemory can throw OutOfMemoryError here. The catch at the end then drops the
            // whole rebuild.
            this.ensureMemory(2000L);
            // The page being left is saved into history first, unless it is the start page or
            // nothing is shown. A page without a source (one loadState showed) is saved too.
            if (this.pageState.layoutItems != null && this.historyIndex > 0 && (this.pageState.source == null || !this.pageState.source.isHome())) {
                this.advanceHistory();
            }
            // A fresh visit moves the index past the stored entries, so the start page counts as
            // not yet stored.
            if (!fromHistory) {
                this.historyIndex = this.historyCount;
            }
            this.resetState();
            this.pageState.version = 0;
            // This loader has no URL. It only parses the bundled resource stream into the builder
            // and is never started as a thread.
            final PageLoader pageLoader = new PageLoader(this, null, null, null, null, null, null, false, false, null, false);
            final PageBuilder pageBuilder = new PageBuilder();
            pageBuilder.attach(this, this.pageState);
            Image image;
            // Images are stored under "img#width,height", the key the image item created just
            // before is expected to use.
            if ((image = Notifier.loadImage("/i.png")) != null) {
                pageBuilder.advance(1);
                pageBuilder.addImageSized("img", image.getWidth(), image.getHeight(), true, null, "");
                this.pageState.putImage("img#" + image.getWidth() + "," + image.getHeight(), image);
            }
            pageBuilder.advance(3);
            if (BookDocument.resourceStream != null) {
                try {
                    // The shared stream is rewound so it can be parsed again on every rebuild. A
                    // failed reset is ignored.
                    BookDocument.resourceStream.reset();
                }
                catch (IOException ex) {}
                pageLoader.setInput(BookDocument.resourceStream, "");
                pageLoader.pageBuilder = pageBuilder;
                this.pageState.path = Notifier.homeUrl;
                try {
                    pageLoader.readCommands();
                }
                catch (IOException ex2) {}
                pageBuilder.addSpacer(12303291, 1);
            }
            final Image image2 = Notifier.loadImage("/s.png");
            pageBuilder.cursorX += 3;
            // Input width in characters: the page width over the width of a space, minus 15.
            // Example: 170 / 5 = 34, minus 15 gives 19.
            pageBuilder.addInputWithImage("keyword", BrowserCanvas.searchLabel, 1, this.contentWidth / this.font.charWidth(' ') - 15, 1024, 0, null, null, false, false, "ext:search/keyword", false, image2);
            final Image image3 = Notifier.loadImage("/u.png");
            pageBuilder.cursorX += 3;
            pageBuilder.addInputWithImage("url", BrowserCanvas.defaultUrlPrefix, 1, this.contentWidth / this.font.charWidth(' ') - 15, 1024, 0, null, null, false, false, "ext:input/url", false, image3);
            pageBuilder.cursorY += 4;
            // Without a bundled stream, a fixed row of built-in links is laid out instead.
            if (BookDocument.resourceStream == null) {
                final ImageHolder imageHolder = new ImageHolder(null, "ext:recomm", false, false);
                pageBuilder.layoutTextWithFont("推荐", null, imageHolder, 1, this.font);
                final ImageHolder imageHolder2 = new ImageHolder(null, "ext:login", false, false);
                final ImageHolder imageHolder3 = new ImageHolder(null, "www.portal.example/ota/url/top.wml", false, true);
                // This link reuses the target text of the link made just before it.
                final ImageHolder imageHolder4 = new ImageHolder(null, imageHolder2.getText(), false, false);
                final ImageHolder imageHolder5 = new ImageHolder(null, "ext:music", false, false);
                pageBuilder.layoutTextWithFont(" 邮件", null, imageHolder2, 1, this.font);
                pageBuilder.layoutTextWithFont(" 彩铃", null, imageHolder5, 1, this.font);
                pageBuilder.layoutTextWithFont(" 硬盘", null, imageHolder4, 1, this.font);
                pageBuilder.layoutTextWithFont(" 排行", null, imageHolder3, 1, this.font);
                pageBuilder.addBlock(imageHolder);
                pageBuilder.addBlock(imageHolder2);
                pageBuilder.addBlock(imageHolder5);
                pageBuilder.addBlock(imageHolder4);
                pageBuilder.addBlock(imageHolder3);
                pageBuilder.newLine(this.font.getHeight());
            }
            pageBuilder.pushBoldFont();
            pageBuilder.linkId = 0;
            final Style addRule = pageBuilder.addRule(15332859);
            final ImageHolder imageHolder6 = new ImageHolder(null, "ext:fav", false, false);
            pageBuilder.layoutTextWithFont("书签", null, imageHolder6, 1, pageBuilder.font);
            pageBuilder.placeRule(addRule);
            pageBuilder.addBlock(imageHolder6);
            pageBuilder.popBoldFont();
            pageBuilder.clearLinkId();
            pageBuilder.newLine(this.font.getHeight());
            // Bookmarks become one option list. Each option targets "ext:bookmark/" or
            // "ext:dwbookmark/" plus the address.
            if (Notifier.bookmarkEntries.size() > 0) {
                final SelectItem list = new SelectItem("bookmarks", false, "ext:bookmark/main");
                for (int i = 0; i < Notifier.bookmarkEntries.size(); ++i) {
                    final Object[] entry = (Object[])Notifier.bookmarkEntries.elementAt(i);
                    final String title = (String)entry[0];
                    final String address = (String)entry[1];
                    Boolean download;
                    // An address that Notifier.isDownloadUrl accepts is always opened as a
                    // download, whatever its stored flag says.
                    if (!(download = (Boolean)entry[2]) && Notifier.isDownloadUrl(address)) {
                        download = new Boolean(true);
                    }
                    String target;
                    if (download) {
                        target = "ext:dwbookmark/" + address;
                    }
                    else {
                        target = "ext:bookmark/" + address;
                    }
                    final SelectOption option = new SelectOption(list, title, target, false);
                    list.options.addElement(option);
                }
                pageBuilder.addOptionList(list, null, null, false, null);
                pageBuilder.newLine(this.font.getHeight());
            }
            pageBuilder.cursorX += 3;
            pageBuilder.layoutText("" + '»' + " ", (byte[])null, (ScreenBase)null);
            final ImageHolder imageHolder7 = new ImageHolder(null, "http://command/command=a.ucf", false, false);
            pageBuilder.layoutTextWithFont("Surfo论坛", null, imageHolder7, 1, this.font);
            pageBuilder.addBlock(imageHolder7);
            pageBuilder.newLine(this.font.getHeight());
            pageBuilder.cursorX += 3;
            pageBuilder.layoutText("" + '»' + " ", (byte[])null, (ScreenBase)null);
            final ImageHolder imageHolder8 = new ImageHolder(null, "ext:friend", false, false);
            pageBuilder.layoutTextWithFont("推荐好友", null, imageHolder8, 1, this.font);
            pageBuilder.addBlock(imageHolder8);
            // The history section is shown once recentPages exists. Empty or untitled slots are
            // skipped, and each link keeps its slot number in "ext:hist/i".
            if (this.recentPages != null) {
                pageBuilder.newLine(4);
                pageBuilder.newLine(this.font.getHeight());
                pageBuilder.pushBoldFont();
                pageBuilder.linkId = 0;
                final Style addRule2 = pageBuilder.addRule(15332859);
                pageBuilder.layoutText("历史", (byte[])null, (ScreenBase)null);
                pageBuilder.clearLinkId();
                pageBuilder.popBoldFont();
                pageBuilder.newLine(this.font.getHeight());
                pageBuilder.placeRule(addRule2);
                final String bullet = "" + '»' + " ";
                for (int i = 0; i < this.recentPages.length; ++i) {
                    if (this.recentPages[i] != null && this.recentPages[i].title != null && this.recentPages[i].title.length() > 0) {
                        pageBuilder.cursorX += 3;
                        pageBuilder.layoutText(bullet, (byte[])null, (ScreenBase)null);
                        final ImageHolder imageHolder9 = new ImageHolder(null, "ext:hist/" + i, false, this.recentPages[i].preferCache);
                        pageBuilder.layoutTextWithFont(this.recentPages[i].title, null, imageHolder9, 1, this.font);
                        pageBuilder.addBlock(imageHolder9);
                        if (i != this.recentPages.length - 1) {
                            pageBuilder.newLine(this.font.getHeight());
                        }
                    }
                }
            }
            pageBuilder.newLine(4);
            pageBuilder.pushBoldFont();
            pageBuilder.linkId = 0;
            final Style addRule3 = pageBuilder.addRule(15332859);
            pageBuilder.layoutText("流量统计", (byte[])null, (ScreenBase)null);
            pageBuilder.clearLinkId();
            pageBuilder.popBoldFont();
            pageBuilder.placeRule(addRule3);
            pageBuilder.newLine(this.font.getHeight());
            pageBuilder.cursorX += 3;
            // Shown as getTrafficKb() / 1024 with a "K" suffix. For example, 5120 shows "5K".
            final int trafficKb = DownloadStore.getTrafficKb();
            pageBuilder.layoutText("" + '»' + " " + trafficKb / 1024 + "K", (byte[])null, (ScreenBase)null);
            pageBuilder.advance(6);
            // The start page gets its own internal source on homeUrl. The build time in
            // milliseconds is put in method, which gives each rebuild a different method string.
            this.pageState.source = new LinkInfo();
            this.pageState.source.internal = true;
            this.pageState.path = Notifier.homeUrl;
            this.pageState.source.url = Notifier.homeUrl;
            this.pageState.source.method = System.currentTimeMillis() + "";
            this.pageState.focusIndex = 0;
            this.statusText = null;
            this.setDisplayMode(0);
            this.requestRepaint();
        }
        catch (OutOfMemoryError outOfMemoryError) {}
    }
    
    /**
     * Moves delta steps through history, clamped to the recorded range. It shows the page from memory,
     * rebuilds the start page, or reloads when the layout was released. With no history it only
     * resets the soft keys.
     */
    public final synchronized void navigate(final int delta) {
        if (this.historyCount > 0 && this.history != null) {
            this.scrolling = false;
            this.cancelLoad();
            this.scrollVelocity = 0;
            // The index before advanceHistory is needed when the push moves the end of history.
            final int historyIndex = this.historyIndex;
            // Stores the page being left: it overwrites its slot when it came from history, or it
            // is appended.
            this.advanceHistory();
            if (this.historyIndex == this.historyCount) {
                // When the push filled the array, or dropped its oldest entry and moved the rest
                // down by one, the step is counted from the slot the current page was saved in. An
                // empty page (as after a media link) is not saved, so its step counts from the index.
                if (this.historyIndex == this.historySize && delta < 0 && this.pageState.layoutItems != null && !this.pageState.layoutItems.isEmpty()) {
                    // Example, size 10 and full: the push drops slot 0, the page lands in slot 9,
                    // and a back step lands on 10 - 1 - 1 = 8. Not full, count 3: the page goes to
                    // slot 3 and back lands on 3 - 1 = 2.
                    this.historyIndex = this.historyCount - 1 + delta;
                }
                else {
                    this.historyIndex = historyIndex + delta;
                }
            }
            else {
                // A page that came from history was rewritten in its own slot, so the step counts
                // from there.
                this.historyIndex += delta;
            }
            if (this.historyIndex >= this.historyCount) {
                this.historyIndex = this.historyCount - 1;
            }
            if (this.historyIndex < 0) {
                this.historyIndex = 0;
            }
            // Only path, layout and source are copied first. That is enough to tell a start page,
            // a released entry and a full snapshot apart.
            final BookDocument bookDocument = this.history[this.historyIndex];
            this.pageState.path = bookDocument.path;
            this.pageState.layoutItems = bookDocument.layoutItems;
            this.pageState.source = bookDocument.source;
            if (this.pageState.isHomePage()) {
                this.buildStartPage(true);
                this.setDisplayMode(this.pageState.version);
                this.setToolbarMode(1);
            }
            else if (this.pageState.layoutItems == null) {
                final LinkInfo source;
                if ((source = this.pageState.source) != null) {
                    // forceReload is passed as true, so loadPageImpl skips its own history lookup
                    // and cannot call navigate again for the same entry.
                    this.loadPage(source.url, source.method, source.enctype, source.formFields, source.charset, source.cacheable, source.internal, true, false, true, source.headers, source.preferCache);
                }
                else {
                    this.loadPage(this.pageState.path, null, null, null, null, false, false, true, false, true, null, false);
                }
            }
            else {
                this.restoreState(bookDocument);
                this.setDisplayMode(this.pageState.version);
                this.setToolbarMode(1);
            }
            return;
        }
        this.setDisplayMode(this.pageState.version);
        this.setToolbarMode(1);
    }
    
    /**
     * Copies every saved field back into pageState and swaps the page's menu items: the old page's
     * items are removed before notes is replaced, and the new ones are added after.
     */
    private void restoreState(final BookDocument bookDocument) {
        this.pageState.path = bookDocument.path;
        this.pageState.layoutItems = bookDocument.layoutItems;
        this.pageState.marks = bookDocument.marks;
        this.pageState.source = bookDocument.source;
        this.pageState.note = bookDocument.note;
        this.pageState.links = bookDocument.links;
        this.pageState.title = bookDocument.title;
        this.pageState.selectedIndex = bookDocument.selectedIndex;
        this.pageState.anchors = bookDocument.anchors;
        this.pageState.images = bookDocument.images;
        this.pageState.cursor = bookDocument.cursor;
        this.pageState.pageWidth = bookDocument.pageWidth;
        this.pageState.wrapText = bookDocument.wrapText;
        this.pageState.spacing = bookDocument.spacing;
        this.pageState.firstVisibleLine = bookDocument.firstVisibleLine;
        this.pageState.focusIndex = bookDocument.focusIndex;
        this.pageState.version = bookDocument.version;
        this.pageState.extras = bookDocument.extras;
        this.currentPageUrl = null;
        this.removeMenuItems(this.pageState.notes);
        this.pageState.notes = bookDocument.notes;
        this.pageState.properties = bookDocument.properties;
        this.pageState.dirty = bookDocument.dirty;
        this.addMenuItems(this.pageState.notes);
        this.setDisplayMode(this.pageState.version);
        this.requestRepaint();
    }
    
    /**
     * Empty pages are not stored. When full, slots 1..size-1 move down one and the new snapshot
     * goes to the last slot. Example with size 5: count becomes 4, then the store at index 4
     * brings it back to 5.
     */
    private void pushHistory() {
        if (this.pageState.layoutItems == null || this.pageState.layoutItems.isEmpty()) {
            return;
        }
        if (this.historyCount >= this.historySize) {
            final BookDocument[] history = new BookDocument[this.historySize];
            System.arraycopy(this.history, 1, history, 0, this.historySize - 1);
            this.history = history;
            this.historyCount = this.history.length - 1;
        }
        this.history[this.historyCount++] = this.snapshot();
    }
    
    /**
     * The snapshot shares pageState's vectors and tables rather than copying them. For the start
     * page only source, path, title and layout are kept, because navigate rebuilds that page
     * anyway.
     */
    private BookDocument snapshot() {
        final BookDocument bookDocument;
        (bookDocument = new BookDocument()).source = this.pageState.source;
        bookDocument.path = this.pageState.path;
        bookDocument.title = this.pageState.title;
        bookDocument.layoutItems = this.pageState.layoutItems;
        if (!this.pageState.isHomePage()) {
            bookDocument.marks = this.pageState.marks;
            bookDocument.links = this.pageState.links;
            bookDocument.selectedIndex = this.pageState.selectedIndex;
            bookDocument.pageWidth = this.pageState.pageWidth;
            bookDocument.wrapText = this.pageState.wrapText;
            bookDocument.spacing = this.pageState.spacing;
            bookDocument.firstVisibleLine = this.pageState.firstVisibleLine;
            bookDocument.focusIndex = this.pageState.focusIndex;
            bookDocument.extras = this.pageState.extras;
            bookDocument.anchors = this.pageState.anchors;
            bookDocument.images = this.pageState.images;
            bookDocument.cursor = this.pageState.cursor;
            bookDocument.notes = this.pageState.notes;
            bookDocument.properties = this.pageState.properties;
            bookDocument.note = this.pageState.note;
            bookDocument.dirty = this.pageState.dirty;
            bookDocument.version = this.pageState.version;
        }
        return bookDocument;
    }
    
    /**
     * Searches newest slot first and returns the slot index, or -1. exact and preferCache are
     * passed on to LinkInfo.matches.
     */
    private int findPage(final String url, final String method, final String enctype, final NameValue[] formFields, final String charset, final boolean exact, final boolean preferCache) {
        if (this.history == null || this.history.length == 0) {
            return -1;
        }
        for (int i = this.history.length - 1; i >= 0; --i) {
            if (this.history[i] != null && LinkInfo.matches(this.history[i].source, url, method, enctype, charset, formFields, exact, preferCache)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Copies the view state of pageState into another document. The current page width becomes
     * lineWidth and the font height becomes padding.
     */
    public final void saveStateTo(final BookDocument bookDocument) {
        bookDocument.pageWidth = this.pageState.pageWidth;
        bookDocument.firstVisibleLine = this.pageState.firstVisibleLine;
        bookDocument.focusIndex = this.pageState.focusIndex;
        bookDocument.lineWidth = this.contentWidth;
        bookDocument.padding = this.font.getHeight();
        bookDocument.wrapText = this.pageState.wrapText;
        bookDocument.links = this.pageState.links;
        bookDocument.notes = this.pageState.notes;
        bookDocument.layoutItems = this.pageState.layoutItems;
        bookDocument.marks = this.pageState.marks;
        bookDocument.properties = this.pageState.properties;
        bookDocument.title = this.pageState.title;
        bookDocument.version = this.pageState.version;
        bookDocument.path = this.pageState.path;
    }
    
    /**
     * Shows a document held elsewhere. The page being left is stored first only when it is a clean
     * internal page with history behind it.
     */
    public final void loadState(final BookDocument bookDocument) {
        if (this.pageState.layoutItems != null && this.historyIndex > 0 && !this.pageState.dirty && this.pageState.source != null && this.pageState.source.internal) {
            this.advanceHistory();
        }
        this.historyIndex = this.historyCount;
        this.pageState.pageWidth = bookDocument.pageWidth;
        this.pageState.selectedIndex = bookDocument.selectedIndex;
        this.pageState.firstVisibleLine = bookDocument.firstVisibleLine;
        this.pageState.focusIndex = bookDocument.focusIndex;
        // The document's total height becomes the scroll extent. Anything shorter than the canvas
        // is raised to two screens plus two lines, for example 2 * 208 + 2 * 16 = 448.
        this.pageState.cursor = bookDocument.totalHeight;
        if (this.pageState.cursor < this.canvasHeight) {
            this.pageState.cursor = this.canvasHeight * 2 + this.font.getHeight() * 2;
        }
        this.pageState.wrapText = bookDocument.wrapText;
        this.pageState.links = bookDocument.links;
        this.pageState.notes = bookDocument.notes;
        this.pageState.layoutItems = bookDocument.layoutItems;
        this.pageState.properties = bookDocument.properties;
        this.pageState.title = bookDocument.title;
        this.pageState.marks = bookDocument.marks;
        this.currentPageUrl = null;
        this.pageState.path = bookDocument.path;
        this.addMenuItems(this.pageState.notes);
        // With no source and no current link, loadPageImpl's same-page check does not apply to
        // this page.
        this.pageState.source = null;
        this.currentLink = null;
        this.pageState.version = bookDocument.version;
    }
    
    /**
     * A positive size allocates an empty history of that size. A size of 0 or less keeps the array
     * but still empties it.
     */
    public final synchronized void setHistorySize(final int historySize) {
        if (historySize > 0) {
            this.historySize = historySize;
            // The entry that shares the layout of the page on screen keeps it, or the page goes blank.
            this.releaseCache(true, true);
            // The old entries are dropped with the old array, so history restarts empty.
            this.history = new BookDocument[historySize];
        }
        this.historyIndex = 0;
        this.historyCount = 0;
    }
    
    /**
     * Forgets the recent pages in memory only. Their saved copy is left as it was.
     */
    public final void clearRecent() {
        this.recentPages = null;
        System.gc();
    }
    
    /**
     * Swaps in a new empty table, so entries that the old table held become collectible.
     */
    public final void clearImageCache() {
        this.imageCache.clear();
        this.imageCache = null;
        this.imageCache = new Hashtable();
        System.gc();
    }
    
    /**
     * With contentsOnly false, every history entry is released and the counters reset to empty.
     * With contentsOnly true, entries other than the current page only drop their contents. When
     * keepCurrent is false, this stops after the first entry that still had a layout, so one page
     * is freed per call.
     */
    public final synchronized void releaseCache(final boolean contentsOnly, final boolean keepCurrent) {
        if (this.history != null) {
            for (int i = 0; i < this.history.length; ++i) {
                final BookDocument bookDocument;
                // With contentsOnly, the entry that shares pageState's layout vector is skipped.
                if ((bookDocument = this.history[i]) != null && (bookDocument.layoutItems != this.pageState.layoutItems || !contentsOnly)) {
                    if (contentsOnly) {
                        if (bookDocument.layoutItems != null && !keepCurrent) {
                            bookDocument.clearContents();
                            break;
                        }
                        bookDocument.clearContents();
                    }
                    else {
                        bookDocument.release();
                    }
                }
            }
        }
        // A full release leaves no history, so the counters restart at zero.
        if (!contentsOnly) {
            this.historyIndex = 0;
            this.historyCount = 0;
        }
        System.gc();
    }
    
    /**
     * Makes sure at least memoryReserve + n bytes are free, escalating step by step. It collects
     * garbage, drops the image cache and one history page, frees every other history page, and
     * finally asks the other window to free its own. If all that is not enough it throws
     * OutOfMemoryError, which callers catch.
     */
    public final void ensureMemory(final long n) {
        long freeMemory;
        if ((freeMemory = Runtime.getRuntime().freeMemory()) <= DownloadStore.memoryReserve + n) {
            System.gc();
            if ((freeMemory = Runtime.getRuntime().freeMemory()) < DownloadStore.memoryReserve + n) {
                this.clearImageCache();
                // keepCurrent false frees only the first stored page that still has a layout.
                this.releaseCache(true, false);
                if (freeMemory >= 1800L) {
                    System.gc();
                }
                if (Runtime.getRuntime().freeMemory() < DownloadStore.memoryReserve + n) {
                    // Second pass: every history page except the one on screen loses its contents.
                    this.releaseCache(true, true);
                    System.gc();
                    if (Runtime.getRuntime().freeMemory() < DownloadStore.memoryReserve + n) {
                        // Only the window being shown asks the other one. With this as otherWindow
                        // it asks spareWindow, otherwise otherWindow.
                        if (this == this.app.currentPage) {
                            if (this.app.otherWindow == this && this.app.spareWindow != null) {
                                this.app.spareWindow.ensureMemory(n);
                            }
                            else if (this.app.otherWindow != null) {
                                this.app.otherWindow.ensureMemory(n);
                            }
                        }
                        if (Runtime.getRuntime().freeMemory() < DownloadStore.memoryReserve + n) {
                            throw new OutOfMemoryError();
                        }
                    }
                }
            }
        }
    }
    
    // Looks for the link in the next (or previous) row: prefers the one best aligned horizontally, else the nearest row.
    private int findNextLinkOffset(final int n, final boolean b) {
        // The search starts from the focused link's last box and returns an offset from n, not an
        // index. 0 means no link was found.
        final ScreenBase focused = (ScreenBase)this.pageState.links.elementAt(n);
        // A link's position is taken from its last layout box, at getIndex() + getItemCount() - 1.
        final Box box = (Box)this.pageState.layoutItems.elementAt(focused.getIndex() + focused.getItemCount() - 1);
        int i = n;
        int bestGap = -1;
        int gapIndex = -1;
        boolean first = true;
        int bestDistance = 99999;
        int distanceIndex = -1;
        int limit = 99999;
        // Walks the link list forward for down (b true) or backward for up, one link at a time.
        while (b ? i < this.pageState.links.size() - 1 : i > 0) {
            if (b) {
                ++i;
            }
            else {
                --i;
            }
            final ScreenBase other = (ScreenBase)this.pageState.links.elementAt(i);
            final Box box2 = (Box)this.pageState.layoutItems.elementAt(other.getIndex() + other.getItemCount() - 1);
            if (b) {
                // Links whose last box starts above the bottom of the current box lie on the same
                // or an earlier row and are passed over.
                if (box2.y < box.y + box.getHeight()) {
                    continue;
                }
                // The first link on a later row fixes that row: limit becomes its box bottom. Only
                // boxes starting above limit are then treated as the same row.
                if (first || box2.y < limit) {
                    final int gap;
                    if ((gap = box2.y - (box.y + box.getHeight())) > bestGap && first) {
                        limit = box2.y + box2.getHeight();
                        bestGap = gap;
                        gapIndex = i;
                        first = false;
                    }
                    int distance;
                    // Absolute horizontal distance between left edges. The closest link in the row
                    // wins, and one within 5 pixels ends the search at once.
                    if ((distance = box.x - box2.x) < 0) {
                        distance *= -1;
                    }
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        distanceIndex = i;
                    }
                    // A distance beyond 5 pixels keeps looking along the row. Once a box lies past
                    // the row, the loop breaks.
                    if (distance < -5 || distance > 5) {
                        continue;
                    }
                }
            }
            else {
                if (box.y < box2.y + box2.getHeight()) {
                    continue;
                }
                if (first || box2.y + box2.getHeight() > limit) {
                    final int gap;
                    if ((gap = box.y - (box2.y + box2.getHeight())) > bestGap && first) {
                        limit = box2.y;
                        bestGap = gap;
                        gapIndex = i;
                        first = false;
                    }
                    int distance;
                    if ((distance = box.x - box2.x) < 0) {
                        distance *= -1;
                    }
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        distanceIndex = i;
                    }
                    if (distance < -5 || distance > 5) {
                        continue;
                    }
                }
            }
            break;
        }
        int target;
        // Example: the focused link at x = 10, with links at x = 0 and x = 60 on the next row,
        // gives distances 10 and 50, so the one at x = 0 is chosen.
        if (distanceIndex != -1) {
            target = distanceIndex;
        }
        else {
            if (gapIndex == -1) {
                return 0;
            }
            target = gapIndex;
        }
        return target - n;
    }
    
    /**
     * Moves link focus down (down true) or up, scrolling when the target is off screen. With
     * repeated == 1 (a repeated key) it jumps by geometry via findNextLinkOffset instead of by one
     * link. Index errors from the jumps are swallowed.
     */
    public final void scrollPage(final boolean down, final int repeated) {
        try {
            if (down) {
                if (this.pageState.links != null && this.pageState.focusIndex < this.pageState.links.size() - 1) {
                    int focusIndex = this.pageState.focusIndex;
                    // Skips links whose last box has zero width and height. focusIndex stops one
                    // before the next link with a real box, because the offset is added later.
                    while (focusIndex < this.pageState.links.size() - 1) {
                        final ScreenBase item = (ScreenBase)this.pageState.links.elementAt(++focusIndex);
                        final Box box;
                        if ((box = (Box)this.pageState.layoutItems.elementAt(item.getIndex() + item.getItemCount() - 1)).getHeight() != 0 || box.getWidth() != 0) {
                            --focusIndex;
                            break;
                        }
                    }
                    // Nothing focusable below means no move.
                    if (focusIndex >= this.pageState.links.size() - 1) {
                        this.pageState.links.size();
                        return;
                    }
                    this.pageState.focusIndex = focusIndex;
                    int nextLinkOffset = 1;
                    if (repeated == 1) {
                        nextLinkOffset = this.findNextLinkOffset(this.pageState.focusIndex, true);
                    }
                    final ScreenBase focused = (ScreenBase)this.pageState.links.elementAt(this.pageState.focusIndex);
                    final Box box2;
                    // The focused link ends above the bottom line of the view, so focus can move.
                    // The view scrolls a line only when the new link starts below the view and the
                    // page end is not shown.
                    if ((box2 = (Box)this.pageState.layoutItems.elementAt(focused.getIndex() + focused.getItemCount() - 1)).y + box2.getHeight() < this.pageState.selectedIndex + this.contentHeight - this.font.getHeight()) {
                        this.pageState.focusIndex += nextLinkOffset;
                        if (((Box)this.pageState.layoutItems.elementAt(((ScreenBase)this.pageState.links.elementAt(this.pageState.focusIndex)).getIndex())).y >= this.pageState.selectedIndex + this.contentHeight && !this.atPageEnd) {
                            this.scrollLineDown();
                        }
                        if (this.pageState.focusIndex >= this.pageState.links.size()) {
                            this.pageState.focusIndex = this.pageState.links.size() - 1;
                        }
                        this.requestRepaint();
                        return;
                    }
                    // The focused link reaches the last line. Focus moves by one when the next
                    // link starts inside the view.
                    if (((Box)this.pageState.layoutItems.elementAt(((ScreenBase)this.pageState.links.elementAt(this.pageState.focusIndex + nextLinkOffset)).getIndex())).y < this.pageState.selectedIndex + this.contentHeight) {
                        ++this.pageState.focusIndex;
                        if (this.pageState.focusIndex >= this.pageState.links.size()) {
                            this.pageState.focusIndex = this.pageState.links.size() - 1;
                        }
                        this.requestRepaint();
                        return;
                    }
                    // Otherwise the view scrolls: by a line when the focused link overlaps the
                    // bottom line, by a page when it does not.
                    if (box2.y + box2.getHeight() > this.pageState.selectedIndex + this.contentHeight - this.font.getHeight()) {
                        this.scrollLineDown();
                        this.requestRepaint();
                        return;
                    }
                    if (!this.atPageEnd) {
                        this.scrollPageDown();
                        this.requestRepaint();
                    }
                    return;
                }
                // A page without links, or with focus on the last link, only scrolls down a line.
                if (!this.atPageEnd) {
                    this.scrollLineDown();
                    this.requestRepaint();
                }
                return;
            }
            if (this.pageState.links != null && this.pageState.focusIndex > 0 && this.pageState.focusIndex < this.pageState.links.size()) {
                // Focus moves up only while the focused link starts inside the view. A link above
                // the top makes the view scroll first.
                if (((Box)this.pageState.layoutItems.elementAt(((ScreenBase)this.pageState.links.elementAt(this.pageState.focusIndex)).getIndex())).y >= this.pageState.selectedIndex) {
                    int focusIndex2 = this.pageState.focusIndex;
                    // Zero-size links are skipped going up, as they are going down.
                    while (focusIndex2 > 0) {
                        final ScreenBase item2 = (ScreenBase)this.pageState.links.elementAt(--focusIndex2);
                        final Box box3;
                        if ((box3 = (Box)this.pageState.layoutItems.elementAt(item2.getIndex() + item2.getItemCount() - 1)).getHeight() != 0 || box3.getWidth() != 0) {
                            ++focusIndex2;
                            break;
                        }
                    }
                    if (focusIndex2 == 0) {
                        return;
                    }
                    this.pageState.focusIndex = focusIndex2;
                    int nextLinkOffset2 = -1;
                    if (repeated == 1) {
                        nextLinkOffset2 = this.findNextLinkOffset(this.pageState.focusIndex, false);
                    }
                    this.pageState.focusIndex += nextLinkOffset2;
                    final ScreenBase focused2 = (ScreenBase)this.pageState.links.elementAt(this.pageState.focusIndex);
                    final Box box4;
                    // When the new focus lies wholly above the view, the view scrolls up a line.
                    // If the link is still above after that, focus goes back by one.
                    if ((box4 = (Box)this.pageState.layoutItems.elementAt(focused2.getIndex() + focused2.getItemCount() - 1)).y + box4.getHeight() <= this.pageState.selectedIndex && this.pageState.selectedIndex > 0) {
                        this.scrollLineUp();
                        if (box4.y + box4.getHeight() <= this.pageState.selectedIndex) {
                            ++this.pageState.focusIndex;
                        }
                    }
                }
                else {
                    this.scrollLineUp();
                }
                this.requestRepaint();
                return;
            }
            // Without usable links, up only scrolls.
            if (this.pageState.selectedIndex > 0) {
                this.scrollLineUp();
                this.requestRepaint();
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {}
    }
    
    /**
     * Moves one screen less the toolbar and one line of overlap, for example 168 - 19 - 16 = 133
     * pixels. No bound is applied here.
     */
    private void scrollPageDown() {
        this.pageState.selectedIndex += this.contentHeight - this.toolbarHeight - this.font.getHeight();
    }
    
    private void scrollPageUp() {
        this.pageState.selectedIndex -= this.contentHeight - this.toolbarHeight - this.font.getHeight();
        if (this.pageState.selectedIndex < 0) {
            this.pageState.selectedIndex = 0;
        }
    }
    
    /**
     * Moves two lines. Passing the extent puts the view one line above it.
     */
    private void scrollLineDown() {
        this.pageState.selectedIndex += this.font.getHeight() * 2;
        if (this.pageState.selectedIndex > this.pageState.cursor) {
            this.pageState.selectedIndex = this.pageState.cursor - this.font.getHeight();
        }
    }
    
    private void scrollLineUp() {
        this.pageState.selectedIndex -= this.font.getHeight() * 2;
        if (this.pageState.selectedIndex < 0) {
            this.pageState.selectedIndex = 0;
        }
    }
    
    /**
     * Resets focus and the first visible item together with the offset, so painting restarts from
     * the top.
     */
    public final void scrollToTop() {
        if (this.pageState.selectedIndex != 0) {
            this.pageState.selectedIndex = 0;
            this.pageState.firstVisibleLine = 0;
            this.pageState.focusIndex = 0;
            this.needsRepaint = true;
            this.requestRepaint();
        }
    }
    
    /**
     * Puts the bottom of the view on the extent, or at 0 for a page shorter than the view.
     */
    public final void scrollToBottom() {
        this.pageState.selectedIndex = this.pageState.cursor - this.contentHeight;
        if (this.pageState.selectedIndex < 0) {
            this.pageState.selectedIndex = 0;
        }
        this.needsRepaint = true;
        this.requestRepaint();
    }
    
    /**
     * Scrolls the view by delta pixels. Downward moves are refused once the screen reaches the
     * extent. The top clamps to 0 and the bottom to the extent itself.
     */
    public final void scrollBy(final int delta) {
        if (delta > 0 && this.contentHeight + this.pageState.selectedIndex >= this.pageState.cursor) {
            return;
        }
        if (this.pageState.selectedIndex + delta <= 0) {
            if (this.pageState.selectedIndex != 0) {
                this.pageState.selectedIndex = 0;
                this.needsRepaint = true;
                this.requestRepaint();
            }
        }
        else if (this.pageState.selectedIndex + delta >= this.pageState.cursor) {
            if (this.pageState.selectedIndex != this.pageState.cursor) {
                this.pageState.selectedIndex = this.pageState.cursor;
                this.needsRepaint = true;
                this.requestRepaint();
            }
        }
        else if (delta != 0) {
            this.pageState.selectedIndex += delta;
            this.needsRepaint = true;
            this.requestRepaint();
        }
    }
    
    /**
     * In smooth mode, each press adds one screen of distance and moves a quarter of it now.
     * paintScreen then plays out the rest frame by frame. Without smooth mode it moves a page at
     * once.
     */
    public final void smoothScroll(final boolean scrollDirection) {
        // Example: page area 168 and toolbar 19 give 149 pixels to travel. 37 are moved now and
        // 112 are left. A second press during the animation adds 149 more.
        if (DownloadStore.smoothScrollEnabled) {
            this.scrollFinishing = false;
            if (this.scrolling) {
                this.scrollVelocity += this.contentHeight - this.toolbarHeight;
            }
            else {
                this.scrollVelocity = this.contentHeight - this.toolbarHeight;
            }
            this.scrollStep = this.scrollVelocity / 4;
            // At the end of the page nothing moves, although the travel was already updated.
            if (scrollDirection && this.contentHeight + this.pageState.selectedIndex >= this.pageState.cursor) {
                return;
            }
            if (scrollDirection) {
                this.pageState.selectedIndex += this.scrollStep;
                if (this.contentHeight + this.pageState.selectedIndex > this.pageState.cursor) {
                    this.pageState.selectedIndex = this.pageState.cursor - this.contentHeight;
                }
            }
            else {
                this.pageState.selectedIndex -= this.scrollStep;
            }
            this.scrollVelocity -= this.scrollStep;
            if (this.pageState.selectedIndex < 0 || this.scrollVelocity <= 0) {
                this.pageState.selectedIndex = 0;
                this.needsRepaint = true;
            }
            this.scrollDirection = scrollDirection;
            this.scrolling = true;
            this.requestRepaint();
            return;
        }
        if (scrollDirection) {
            if (this.pageState.selectedIndex + this.contentHeight <= this.pageState.cursor) {
                this.scrollPageDown();
                this.needsRepaint = true;
                this.requestRepaint();
            }
        }
        else if (this.pageState.selectedIndex > 0) {
            this.scrollPageUp();
            this.needsRepaint = true;
            this.requestRepaint();
        }
    }
    
    public final void scrollHorizontal(final int delta) {
        // Horizontal scrolling exists only in wrapText mode. pageWidth is the horizontal offset
        // and spacing the full page width.
        if (!this.pageState.wrapText) {
            return;
        }
        if (this.pageState.pageWidth + delta <= 0) {
            this.pageState.pageWidth = 0;
        }
        else if (this.pageState.spacing > 0 && this.pageState.pageWidth + delta >= this.pageState.spacing - this.contentWidth) {
            if (this.pageState.spacing > this.contentWidth) {
                this.pageState.pageWidth = this.pageState.spacing - this.contentWidth;
            }
        }
        else {
            this.pageState.pageWidth += delta;
        }
        this.requestRepaint();
    }
    
    public final void openFocusedLink() {
        if (this.pageState.links == null || this.pageState.links.isEmpty()) {
            return;
        }
        if (this.pageState.focusIndex < 0 || this.pageState.focusIndex >= this.pageState.links.size()) {
            return;
        }
        try {
            final ScreenBase item = (ScreenBase)this.pageState.links.elementAt(this.pageState.focusIndex);
            // ensureMemory throws an Error, not an Exception, so this catch does not stop it.
            this.ensureMemory(2000L);
            // Offsets 0,0 and false mark a key activation. onPointerPressed passes the tap
            // position inside the box and true.
            item.open(this, MainMenu.display, this, 0, 0, false);
            this.requestRepaint();
        }
        catch (Exception ex) {}
    }
    
    public final void paintScreen(final Graphics graphics) {
        try {
            // Layout is deferred to the first paint, when the canvas has its real size.
            if (!this.firstPaintDone) {
                this.firstPaintDone = true;
                this.relayout();
            }
            this.paintAll(graphics);
            if (this.scrolling && this.scrollVelocity > 0) {
                // Near the end the step becomes all but 3 pixels of what is left, then 1 pixel per
                // frame. Example: 40 left, step 30: 40 - 30 - 15 <= 0, so the step becomes 37,
                // leaving 3 one-pixel steps.
                if (this.scrollVelocity - this.scrollStep - 15 <= 0 && !this.scrollFinishing) {
                    this.scrollStep = this.scrollVelocity - 3;
                    this.scrollFinishing = true;
                }
                if (this.scrollDirection) {
                    // The last frame takes whatever is left and ends the animation.
                    if (this.scrollVelocity - this.scrollStep <= 0 || this.scrollStep <= 0) {
                        this.scrollStep = this.scrollVelocity;
                        this.needsRepaint = true;
                        this.scrolling = false;
                    }
                    this.pageState.selectedIndex += this.scrollStep;
                    final int scrollStep = this.scrollStep;
                    this.scrollVelocity -= this.scrollStep;
                    if (this.scrollFinishing) {
                        this.scrollStep = 1;
                    }
                    // Reaching the bottom undoes this frame's step and stops.
                    if (this.pageState.selectedIndex >= this.pageState.cursor - this.contentHeight) {
                        this.scrolling = false;
                        this.needsRepaint = true;
                        this.pageState.selectedIndex -= scrollStep;
                    }
                    // Each frame schedules the next repaint, so the animation runs one step per
                    // paint.
                    this.requestRepaint();
                }
                else {
                    if (this.scrollVelocity - this.scrollStep <= 0 || this.scrollStep <= 0) {
                        this.scrollStep = this.scrollVelocity;
                        this.needsRepaint = true;
                    }
                    this.pageState.selectedIndex -= this.scrollStep;
                    this.scrollVelocity -= this.scrollStep;
                    if (this.scrollFinishing) {
                        this.scrollStep = 1;
                    }
                    // Going up stops at the top and drops any travel left.
                    if (this.pageState.selectedIndex < 0) {
                        this.needsRepaint = true;
                        this.pageState.selectedIndex = 0;
                        this.scrolling = false;
                        this.scrollVelocity = 0;
                    }
                    this.requestRepaint();
                }
            }
            else {
                this.scrolling = false;
                this.scrollFinishing = false;
                this.scrollVelocity = 0;
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {}
        catch (Exception ex) {}
        // The paint mode is reset even after a failed paint.
        this.paintMode = 3;
    }
    
    private void paintBackground(final Graphics graphics) {
        graphics.setColor(MainMenu.backgroundColor);
        graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
    }
    
    private void paintAll(final Graphics graphics) {
        // In paintMode 1 only the bars and menu are redrawn over the previous frame, which keeps
        // status updates cheap during loading.
        if (this.paintMode == 1 && !this.firstRender) {
            this.paintTopBar(graphics);
            this.paintBottomBar(graphics);
            if (this.menu != null) {
                this.menu.paint(graphics);
            }
        }
        else {
            this.firstRender = false;
            this.paintBackground(graphics);
            try {
                this.paintTextLayout(graphics);
            }
            catch (Exception ex) {}
            this.paintTopBar(graphics);
            this.paintBottomBar(graphics);
            if (this.menu != null) {
                this.menu.paint(graphics);
            }
            // Normal pages show a scroll bar. wrapText pages show direction arrows instead.
            if (!this.pageState.wrapText) {
                this.paintScrollBar(graphics);
            }
            else {
                this.paintImageLayout(graphics);
            }
        }
        // The loading bar is drawn last, over everything else.
        if (this.statusText != null) {
            this.paintLoadingBar(graphics);
        }
        this.paintMode = 3;
    }
    
    // Draws the arrows that show in which directions the page can still be scrolled.
    private void paintImageLayout(final Graphics graphics) {
        final OffsetGraphics offsetGraphics;
        (offsetGraphics = new OffsetGraphics(graphics)).translate(-this.pageState.pageWidth, this.topBarHeight - this.pageState.selectedIndex);
        offsetGraphics.setClip(this.pageState.pageWidth, this.pageState.selectedIndex, this.canvasWidth, this.canvasHeight);
        // Arrow size is one eighth of the canvas width, for example 176 / 8 = 22, with half-widths
        // of 22 / 4 = 5. Arrows show only in directions with more page: right, left, up or down.
        final int n = this.canvasWidth / 8;
        if (this.pageState.pageWidth + this.canvasWidth < this.pageState.spacing) {
            final int tipX = this.pageState.pageWidth + n + 1;
            final int tipY = this.pageState.selectedIndex + this.contentHeight - n / 2 - 1;
            final int baseX;
            final int baseX2 = baseX = tipX - n / 4 + 1;
            offsetGraphics.drawBevelBox(tipX, baseX, baseX2, tipY - n / 4 + 1, tipY + n / 4 - 1, tipY, 1, 1, 65535);
        }
        if (this.pageState.pageWidth > 0) {
            final int tipX2 = this.pageState.pageWidth + 1;
            final int tipY2 = this.pageState.selectedIndex + this.contentHeight - n / 2 - 1;
            final int baseX3 = tipX2 + n / 4 - 1;
            offsetGraphics.drawBevelBox(tipX2, baseX3, baseX3, tipY2 - n / 4 + 1, tipY2 + n / 4 - 1, tipY2, -1, 1, 65535);
        }
        if (this.pageState.selectedIndex > 0) {
            final int tipX3 = this.pageState.pageWidth + 1 + n / 2;
            final int tipY3 = this.pageState.selectedIndex + this.contentHeight - n - 2;
            final int rightX = tipX3 + n / 4 - 1;
            final int baseY;
            final int baseY2 = baseY = tipY3 + n / 4 - 1;
            offsetGraphics.drawBevelBox(tipX3, rightX, tipX3 - n / 4 + 1, baseY, baseY2, tipY3, 1, 2, 65535);
        }
        if (this.pageState.selectedIndex + this.contentHeight < this.pageState.cursor) {
            final int tipX4 = this.pageState.pageWidth + 1 + n / 2;
            final int tipY4 = this.pageState.selectedIndex + this.contentHeight - 1;
            final int rightX2 = tipX4 + n / 4 - 1;
            final int baseY3;
            final int baseY4 = baseY3 = tipY4 - n / 4 + 1;
            offsetGraphics.drawBevelBox(tipX4, rightX2, tipX4 - n / 4 + 1, baseY4, baseY3, tipY4, -1, 2, 65535);
        }
    }
    
    private void paintTextLayout(final Graphics graphics) {
        final OffsetGraphics offsetGraphics;
        (offsetGraphics = new OffsetGraphics(graphics)).translate(-this.pageState.pageWidth, this.topBarHeight - this.pageState.selectedIndex);
        graphics.setClip(0, this.topBarHeight, this.contentWidth, this.contentHeight);
        offsetGraphics.setColor(0);
        if (graphics.getClipY() < this.canvasHeight && this.pageState.layoutItems != null && !this.pageState.layoutItems.isEmpty() && this.pageState.layoutItems.size() > 0) {
            boolean found = false;
            boolean forward = false;
            boolean stop = false;
            // A stale index from a longer page is brought back inside the list before the search.
            if (this.pageState.firstVisibleLine >= this.pageState.layoutItems.size()) {
                this.pageState.firstVisibleLine = this.pageState.layoutItems.size() - 1;
            }
            // Moves the first visible item back or forth until it matches the scroll position.
            while (this.pageState.firstVisibleLine >= 0 && this.pageState.firstVisibleLine < this.pageState.layoutItems.size()) {
                final Box box = (Box)this.pageState.layoutItems.elementAt(this.pageState.firstVisibleLine);
                if (forward) {
                    if (box.y + box.getHeight() > this.pageState.selectedIndex) {
                        break;
                    }
                }
                else if (box.y <= this.pageState.selectedIndex && box.y + box.getHeight() > this.pageState.selectedIndex) {
                    found = true;
                }
                else if (found) {
                    if (box.x == 0 || box.x == 2) {
                        forward = true;
                        continue;
                    }
                }
                else if (box.y + box.getHeight() <= this.pageState.selectedIndex) {
                    // After an anchor jump, items above the target move the start forward instead
                    // of back.
                    if (this.anchorPending) {
                        stop = true;
                        ++this.pageState.firstVisibleLine;
                        continue;
                    }
                    found = true;
                    if (box.x == 0 || box.x == 2) {
                        forward = true;
                        continue;
                    }
                }
                if (forward) {
                    ++this.pageState.firstVisibleLine;
                    continue;
                }
                if (stop) {
                    break;
                }
                --this.pageState.firstVisibleLine;
            }
            // The anchor adjustment applies to one paint only.
            this.anchorPending = false;
            if (this.pageState.firstVisibleLine < 0) {
                this.pageState.firstVisibleLine = 0;
            }
            else if (this.pageState.firstVisibleLine >= this.pageState.layoutItems.size()) {
                this.pageState.firstVisibleLine = this.pageState.layoutItems.size() - 1;
            }
            // The first link at or near the top item. With needsRepaint set, focus jumps to it.
            int cursorItem = this.findCursorItem();
            if (this.needsRepaint) {
                this.pageState.focusIndex = cursorItem;
                this.needsRepaint = false;
            }
            ScreenBase current = null;
            ScreenBase focused = null;
            // A focus one past the last link (scrollToOffset) focuses no link, so none is outlined.
            if (this.pageState.links != null && this.pageState.focusIndex < this.pageState.links.size()) {
                focused = (ScreenBase)this.pageState.links.elementAt(this.pageState.focusIndex);
                current = (ScreenBase)this.pageState.links.elementAt(cursorItem);
            }
            Box elementAt = null;
            boolean pastEnd = false;
            // Marks are painted before the page items, so they sit underneath. Painting starts at
            // the mark that the first visible item's style refers to, or at 0.
            if (this.pageState.marks != null && !this.pageState.marks.isEmpty() && this.pageState.marks.size() > 0) {
                int markIndex = 0;
                try {
                    elementAt = (Box)this.pageState.layoutItems.elementAt(this.pageState.firstVisibleLine);
                    markIndex = this.pageState.marks.indexOf(elementAt.style);
                }
                catch (Exception ex) {}
                if (markIndex < 0) {
                    markIndex = 0;
                }
                for (; markIndex < this.pageState.marks.size() && (elementAt = (Box)this.pageState.marks.elementAt(markIndex)).y < this.topBarHeight + this.pageState.selectedIndex + this.contentHeight; ++markIndex) {
                    if (elementAt.y + elementAt.getHeight() >= this.pageState.selectedIndex && elementAt.y < this.pageState.selectedIndex + this.contentHeight) {
                        elementAt.paint(offsetGraphics, false, 0);
                    }
                }
            }
            // This loop uses firstVisibleLine as its cursor. After painting it points past the
            // last drawn item, and the next paint's search walks it back.
            while (this.pageState.firstVisibleLine < this.pageState.layoutItems.size() && this.pageState.layoutItems.size() > 0) {
                // Items below the view are passed over until the second line start after the first
                // such item, so the rest of a partly visible line still gets drawn.
                if ((elementAt = (Box)this.pageState.layoutItems.elementAt(this.pageState.firstVisibleLine)).y >= this.topBarHeight + this.pageState.selectedIndex + this.contentHeight) {
                    if (pastEnd && elementAt.x == this.lineBreakType) {
                        break;
                    }
                    pastEnd = true;
                }
                else {
                    // When the background equals this constant, that value is used as is.
                    // Otherwise resolveColor finds the colour of the style behind the item.
                    final int resolveColor = (MainMenu.backgroundColor == 16777215) ? 16777215 : this.resolveColor(elementAt, this.pageState.firstVisibleLine);
                    // An item is drawn highlighted when it lies inside the focused link's range of
                    // items.
                    elementAt.paint(offsetGraphics, focused != null && focused.getIndex() <= this.pageState.firstVisibleLine && this.pageState.firstVisibleLine < focused.getIndex() + focused.getItemCount() && current != null && !(current instanceof UploadSourceView), resolveColor);
                    // A link's outline is drawn once the cursor reaches its end, then the next
                    // link becomes current. The condition for that end differs for single- and
                    // multi-item links.
                    while (current != null && current.getIndex() <= this.pageState.firstVisibleLine && ((current.getItemCount() > 1) ? (this.pageState.firstVisibleLine == current.getIndex() + current.getItemCount()) : (this.pageState.firstVisibleLine <= current.getIndex() + current.getItemCount()))) {
                        current.paint(offsetGraphics, this.pageState.layoutItems, this.pageState.focusIndex == cursorItem);
                        if (cursorItem < this.pageState.links.size() - 1) {
                            current = (ScreenBase)this.pageState.links.elementAt(++cursorItem);
                            continue;
                        }
                        current = null;
                    }
                }
                ++this.pageState.firstVisibleLine;
            }
            // The page end counts as shown when every item was passed and the last one ends inside
            // the view, or when nothing was drawn.
            this.atPageEnd = (elementAt == null || (this.pageState.firstVisibleLine >= this.pageState.layoutItems.size() && elementAt.y + elementAt.getHeight() <= this.pageState.selectedIndex + this.contentHeight));
            if (this.pageState.selectedIndex <= 0 && this.pageState.pageWidth <= 0) {
                return;
            }
            offsetGraphics.translate(this.pageState.pageWidth, this.pageState.selectedIndex);
        }
    }
    
    /**
     * Returns the colour of a style behind the box's line, or the background. A style counts when
     * it starts at or above the line, reaches more than half a font height below it, and is taller
     * than half the box. Later boxes on the same line override earlier ones. The first box past
     * the line counts only while the colour is still the background.
     */
    private int resolveColor(final Box box, final int index) {
        final int y = box.y;
        int color = MainMenu.backgroundColor;
        if (box.style != null && box.style.y <= y && box.style.y + box.style.height > y + this.font.getHeight() / 2 && box.style.height > box.getHeight() / 2) {
            color = box.style.color;
        }
        int i = index + 1;
        while (i < this.pageState.layoutItems.size()) {
            final Box box2;
            if ((box2 = (Box)this.pageState.layoutItems.elementAt(i)).y + box2.getHeight() > y && box2.y < y + box.getHeight()) {
                if (box2.style != null && box2.style.y <= y && box2.style.y + box2.style.height > y + this.font.getHeight() / 2 && box2.style.height > box.getHeight() / 2) {
                    color = box2.style.color;
                }
                ++i;
                continue;
            }
            if (box2.style != null && box2.style.y <= y && box2.style.y + box2.style.height > y + this.font.getHeight() / 2 && box2.style.height > box.getHeight() / 2 && color == MainMenu.backgroundColor) {
                color = box2.style.color;
            }
            break;
        }
        return color;
    }
    
    /**
     * Starting from the focused link, looks for the link whose item range contains
     * firstVisibleLine. It searches forward when the focused link starts above it and backward
     * otherwise. Without an exact hit it returns the nearest link, and any exception returns the
     * focus unchanged.
     */
    private int findCursorItem() {
        int n = this.pageState.focusIndex;
        if (this.pageState.links != null && this.pageState.links.size() > 0 && this.pageState.firstVisibleLine < this.pageState.layoutItems.size()) {
            try {
                final boolean after = ((ScreenBase)this.pageState.links.elementAt(n)).getIndex() < this.pageState.firstVisibleLine;
                ScreenBase item;
                int index;
                while ((index = (item = (ScreenBase)this.pageState.links.elementAt(n)).getIndex()) != this.pageState.firstVisibleLine) {
                    if (index < this.pageState.firstVisibleLine) {
                        for (int i = 1; i < item.getItemCount(); ++i) {
                            ++index;
                            if (index == this.pageState.firstVisibleLine) {
                                return n;
                            }
                        }
                        // Searching back, the link after one that ends above the top item is the
                        // first below it.
                        if (!after) {
                            if (n < this.pageState.links.size() - 1) {
                                ++n;
                            }
                            return n;
                        }
                        if (n >= this.pageState.links.size() - 1) {
                            return n;
                        }
                        ++n;
                        continue;
                    }
                    if (after || n <= 0) {
                        return n;
                    }
                    --n;
                }
                return n;
            }
            catch (Exception ex) {}
        }
        return n;
    }
    
    private void paintTopBar(final Graphics graphics) {
        if (DownloadStore.hideTaskbar) {
            return;
        }
        graphics.setClip(0, 0, this.canvasWidth, this.topBarHeight + 6);
        graphics.setStrokeStyle(0);
        // The bar is filled down to 5 pixels above its bottom, then one shading line per PALETTE
        // colour below that.
        int barY = this.topBarHeight - 5;
        Notifier.fillBar(MainMenu.paletteColors[0], graphics, null, 0, this.canvasWidth, 0, barY);
        for (int i = 0; i < BrowserCanvas.PALETTE.length; ++i) {
            graphics.setColor(BrowserCanvas.PALETTE[i]);
            graphics.drawLine(0, barY + i, this.canvasWidth, barY + i);
        }
        graphics.setColor(16777215);
        graphics.setFont(this.font);
        final String formatText = Notifier.formatText(0, DownloadStore.appTitle);
        int n = 0;
        // With two windows, boxes "1" and "2" are drawn at the right, and this window's box is
        // filled to stand out.
        if (this.app.otherWindow != null && this.app.spareWindow != null) {
            final int stringWidth = this.font.stringWidth("1");
            final int stringWidth2 = this.font.stringWidth("2");
            n = stringWidth + stringWidth2 + 9;
            --barY;
            graphics.drawRect(this.canvasWidth - n, 0, n, barY);
            graphics.drawRect(this.canvasWidth - n, 0, stringWidth + 4, barY);
            graphics.setColor(14540253);
            if (this != this.app.otherWindow && this.app.otherWindow != null) {
                graphics.fillRect(this.canvasWidth - stringWidth2 - 5, 0, stringWidth2 + 5, barY);
                graphics.setColor(0);
                graphics.drawString("2", this.canvasWidth - stringWidth2 - 3, 1, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString("1", this.canvasWidth - n + 2, 1, Graphics.TOP | Graphics.LEFT);
            }
            else {
                graphics.fillRect(this.canvasWidth - n + 1, 1, stringWidth + 4, barY);
                graphics.setColor(0);
                graphics.drawString("1", this.canvasWidth - n + 2, 1, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString("2", this.canvasWidth - stringWidth2 - 3, 1, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(0);
            graphics.drawRect(this.canvasWidth - n + 1, 1, n - 2, barY - 2);
        }
        graphics.setColor(MainMenu.paletteColors[22]);
        // The app title sits right-aligned to the left of the tabs, and the clip then keeps the
        // title or marquee from running over it.
        final int n2 = n + this.font.stringWidth(formatText);
        graphics.drawString(formatText, this.canvasWidth - n2 - 2, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.canvasWidth - n2 - 2, this.topBarHeight + 6);
        // While the marquee runs, its text replaces the page title.
        if (this.app.recentInputIndex == 1) {
            this.paintMarquee(graphics);
            return;
        }
        this.paintTitle(graphics);
    }
    
    private void paintTitle(final Graphics graphics) {
        graphics.setClip(this.statusX, this.statusY2, this.statusWidth, this.statusHeight);
        graphics.drawString((this.pageState.title == null) ? "优势浏览器" : this.pageState.title, 2, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void showNotify() {
        this.requestRepaint();
    }
    
    /**
     * Ignored unless a load has set statusText. The first update only switches to bar-only
     * painting. Later ones repaint just the toolbar strip.
     */
    public final void setStatusText(final int progressPercent, final String statusText) {
        if (this.statusText == null) {
            return;
        }
        this.progressPercent = progressPercent;
        this.statusText = statusText;
        if (this.paintMode == 1) {
            this.repaintClip();
            return;
        }
        this.paintMode = 1;
    }
    
    public final void showStatus(final String statusText) {
        // With paintMode already 1, setStatusText repaints the toolbar strip at once.
        this.paintMode = 1;
        this.setStatusText(0, statusText);
    }
    
    public final void startTicker() {
        this.statusTicker.start(this);
    }
    
    /**
     * Ends the loading display: full paints resume and the dots stop.
     */
    public final void clearStatus() {
        // The load is over: a reload's flag must not keep later built-in pages out of history.
        this.forceReload = false;
        this.statusText = null;
        this.paintMode = 3;
        this.statusTicker.stop();
    }
    
    public final void stopTicker() {
        this.statusTicker.stop();
    }
    
    private void paintBottomBar(final Graphics graphics) {
        graphics.setClip(0, this.statusBarY + this.contentHeight - 2, this.canvasWidth, this.toolbarHeight + 2);
        graphics.setStrokeStyle(0);
        Notifier.fillBar(MainMenu.paletteColors[0], graphics, null, 0, this.canvasWidth, this.contentHeight + this.topBarHeight + 2, this.toolbarHeight - 2);
        for (int i = 0; i < BrowserCanvas.PALETTE.length - 2; ++i) {
            graphics.setColor(BrowserCanvas.PALETTE[i]);
            graphics.drawLine(0, this.contentHeight + this.topBarHeight - i + 2, this.canvasWidth, this.contentHeight + this.topBarHeight - i + 2);
        }
    }
    
    /**
     * Returns {x, y, width, height} of the loading strip at the canvas bottom. When the taskbar is
     * shown, the menu button's width is left out. Example: canvas height 208, font 16, taskbar
     * shown: height 18, y = 208 - 18 + 2 = 192.
     */
    private int[] getToolbarBounds() {
        final int[] array = new int[4];
        int width = this.canvasWidth;
        if (!DownloadStore.hideTaskbar) {
            width -= this.menuButtonWidth;
        }
        final int height = this.font.getHeight() + (DownloadStore.hideTaskbar ? 3 : 2);
        final int top = this.canvasHeight - height + 2;
        array[0] = 0;
        array[1] = top;
        array[2] = width;
        array[3] = height;
        return array;
    }
    
    private void paintLoadingBar(final Graphics graphics) {
        if (this.statusText != null && this.statusText.length() != 0) {
            final int[] array;
            final int barY = (array = this.getToolbarBounds())[1];
            int barWidth = array[2];
            final int barHeight = array[3];
            final Font previousFont = graphics.getFont();
            graphics.setFont(this.font);
            graphics.setClip(0, barY - 2, barWidth, barHeight + 4);
            graphics.setColor(14540253);
            graphics.fillRect(0, barY, barWidth, barHeight);
            graphics.setColor(0);
            graphics.drawRect(0, barY - 1, barWidth, barHeight + 2);
            int progressWidth;
            // Example: a 150-pixel bar at 40% fills 60 pixels.
            if ((progressWidth = barWidth * this.progressPercent / 100) > barWidth) {
                progressWidth = barWidth;
            }
            graphics.setClip(0, barY, progressWidth + 5, barHeight);
            Notifier.fillBar(MainMenu.paletteColors[2], graphics, null, 0, progressWidth - 1, barY, barHeight - 1);
            graphics.setColor(MainMenu.paletteColors[3]);
            final short phase = this.statusTicker.getPhase();
            String text;
            if ((text = this.statusText) != null && text.length() > 0) {
                // The dots are shown on even phases only, so they blink as the ticker advances.
                if (phase >= 0) {
                    text = text + ((phase / 2 * 2 == phase) ? "..." : "");
                }
                graphics.drawString(text, 1, barY, Graphics.TOP | Graphics.LEFT);
                // The text is drawn twice with different colours, each clipped to one side of the
                // fill edge, so its colour changes where the fill ends.
                graphics.setClip(progressWidth, barY, barWidth - progressWidth + 1, barHeight);
                graphics.setColor(MainMenu.paletteColors[4]);
                graphics.drawString(text, 1, barY, Graphics.TOP | Graphics.LEFT);
            }
            MenuItem rightItem = null;
            if (this.menu != null) {
                rightItem = this.menu.rightItem;
            }
            // With the taskbar hidden, the right soft key's label is drawn at the bar's right end.
            if (rightItem != null && DownloadStore.hideTaskbar) {
                barWidth -= this.menuButtonWidth;
                graphics.setStrokeStyle(0);
                graphics.setClip(barWidth, barY - 1, this.menuButtonWidth, barHeight + 4);
                Notifier.fillBar(MainMenu.paletteColors[0], graphics, null, barWidth, this.menuButtonWidth, this.canvasHeight - this.font.getHeight() - 3, this.font.getHeight() + 5);
                graphics.setColor(MainMenu.paletteColors[5]);
                graphics.drawString(this.menu.rightItem.label, barWidth + 3, barY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, barY - 5, this.canvasWidth, barHeight + 5);
            if (DownloadStore.hideTaskbar) {
                for (int i = 0; i < BrowserCanvas.PALETTE.length - 2; ++i) {
                    graphics.setColor(BrowserCanvas.PALETTE[i]);
                    graphics.drawLine(0, barY - i, this.canvasWidth, barY - i);
                }
            }
            for (int j = 0; j < 3; ++j) {
                graphics.setColor(BrowserCanvas.PALETTE[j + 1]);
                graphics.drawLine(barWidth - j, barY + (DownloadStore.hideTaskbar ? 1 : 0), barWidth - j, barY + barHeight - 1);
            }
            // A separator is drawn at the fill edge unless it is within 3 pixels of the bar end.
            if (progressWidth + 3 <= barWidth) {
                for (int k = 0; k < 3; ++k) {
                    graphics.setColor(BrowserCanvas.PALETTE[k + 1]);
                    graphics.drawLine(progressWidth + k, barY + (DownloadStore.hideTaskbar ? 1 : 0), progressWidth + k, barY + barHeight - 1);
                }
            }
            graphics.setFont(previousFont);
        }
    }
    
    public final String getLinkUrl() {
        if (this.pageState.links == null) {
            return null;
        }
        final String pathUrl = null;
        if (this.pageState.focusIndex >= 0 && this.pageState.focusIndex < this.pageState.links.size()) {
            try {
                final ScreenBase item;
                if ((item = (ScreenBase)this.pageState.links.elementAt(this.pageState.focusIndex)) instanceof ImageHolder) {
                    final String resolve;
                    if ((resolve = ((ImageHolder)item).getText(this, 0, 0)).length() > 0 && resolve.charAt(0) == '#') {
                        this.currentPageUrl = null;
                        final int index;
                        if ((index = this.pageState.path.indexOf('#')) != -1) {
                            return this.pageState.path.substring(0, index) + resolve;
                        }
                        return this.pageState.path + resolve;
                    }
                    return resolve;
                }
                return null;
            }
            catch (Exception ex) {
                return this.pageState.path;
            }
        }
        return pathUrl;
    }
    
    public final String getPageUrl() {
        if (this.pageState.links == null) {
            return "";
        }
        if (this.pageState.layoutItems == null) {
            return "";
        }
        String s = "";
        try {
            if (this.pageState.focusIndex >= 0 && this.pageState.focusIndex < this.pageState.links.size()) {
                final int index = ((ScreenBase)this.pageState.links.elementAt(this.pageState.focusIndex)).getIndex();
                if ((s = ((ImageItem)this.pageState.layoutItems.elementAt(index)).key) != null && s.indexOf("#") != -1) {
                    s = s.substring(0, s.indexOf("#"));
                }
                if (s.startsWith("fullimg")) {
                    s = "http" + s.substring("fullimg".length());
                }
            }
        }
        catch (Exception ex) {}
        return s;
    }
    
    private void paintScrollBar(final Graphics graphics) {
        if (DownloadStore.scrollBarWidth <= 0) {
            return;
        }
        int bottom = 0;
        try {
            final int last;
            if ((last = this.pageState.layoutItems.size() - 1) >= 0) {
                final Box box = (Box)this.pageState.layoutItems.elementAt(last);
                bottom = box.y + box.getHeight();
            }
        }
        catch (Exception ex) {}
        int total;
        // Height used for scaling: the largest of the last item's bottom, the extent and the page
        // area.
        if ((total = (bottom > this.pageState.cursor) ? bottom : this.pageState.cursor) <= this.contentHeight) {
            total = this.contentHeight;
        }
        // Thumb height is the visible share of the bar. Example: a 168-pixel page area and a
        // 672-pixel page give 168 * 168 / 672 = 42. It is kept between 10 and 5 pixels short of
        // the area.
        this.scrollThumbHeight = this.contentHeight * this.contentHeight / total;
        if (this.scrollThumbHeight >= this.contentHeight) {
            this.scrollThumbHeight = this.contentHeight - 5;
        }
        else if (this.scrollThumbHeight < 10) {
            this.scrollThumbHeight = 10;
        }
        if (total > this.contentHeight) {
            graphics.setClip(this.contentWidth, this.topBarHeight - 5, DownloadStore.scrollBarWidth, this.contentHeight + 5);
            graphics.setColor(16777215);
            graphics.setStrokeStyle(0);
            graphics.fillRect(this.contentWidth, this.topBarHeight, DownloadStore.scrollBarWidth, this.contentHeight);
            int colorIndex = 0;
            // A bar narrower than PALETTE draws lines only for the colours from its width onward.
            if (DownloadStore.scrollBarWidth < BrowserCanvas.PALETTE.length) {
                colorIndex = DownloadStore.scrollBarWidth;
            }
            int offset = 0;
            graphics.setStrokeStyle(0);
            for (; colorIndex < BrowserCanvas.PALETTE.length; ++colorIndex) {
                graphics.setColor(BrowserCanvas.PALETTE[colorIndex]);
                graphics.drawLine(this.contentWidth + offset, this.topBarHeight - 3, this.contentWidth + offset, this.topBarHeight + this.contentHeight);
                ++offset;
            }
            // Thumb top is proportional to the offset. Example: offset 336 gives 336 * 168 / 672 =
            // 84, plus a 21-pixel top bar is 105. It is then kept inside the bar.
            this.scrollThumbY = this.pageState.selectedIndex * this.contentHeight / total + this.topBarHeight;
            if (this.pageState.selectedIndex == 0) {
                this.scrollThumbY = this.topBarHeight - 3;
            }
            if (this.scrollThumbY + this.scrollThumbHeight >= this.contentHeight + this.topBarHeight) {
                this.scrollThumbY = this.topBarHeight + this.contentHeight - this.scrollThumbHeight;
            }
            if (this.scrollThumbY < 0) {
                this.scrollThumbY = 0;
            }
            graphics.setColor(MainMenu.paletteColors[10]);
            graphics.fillRect(this.contentWidth, this.scrollThumbY, DownloadStore.scrollBarWidth, this.scrollThumbHeight);
            graphics.setColor(0);
            graphics.drawRect(this.contentWidth, this.scrollThumbY, DownloadStore.scrollBarWidth, this.scrollThumbHeight);
            graphics.setColor(MainMenu.paletteColors[6]);
            graphics.drawLine(this.contentWidth + 1, this.scrollThumbY + 1, this.contentWidth + 1, this.scrollThumbY - 2 + this.scrollThumbHeight);
            graphics.drawLine(this.contentWidth + 1, this.scrollThumbY + 1, this.contentWidth + DownloadStore.scrollBarWidth - 1, this.scrollThumbY + 1);
        }
    }
    
    private void handleKey(final int command) {
        this.handleCommand(command, 0);
    }
    
    /**
     * Runs a command code from key mapping. Negative codes come from the user key map, and 1, 2,
     * 5, 6 and 8 are the MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE. 42 and 48..57 are the
     * key codes of '*' and '0'..'9', and 90129 means the forward soft key. repeated is 1 for repeated
     * keys. Exceptions are swallowed.
     */
    private void handleCommand(final int command, final int repeated) {
        try {
            switch (command) {
                case -1018:
                    // Negative codes open menu actions through app.handleMenuItem, as if the item
                    // had been chosen from the menu.
                    this.app.handleMenuItem(this.app.homeItem, this);
                    break;
                case -1017:
                    this.releaseCache(true, true);
                    Notifier.showAlert(MainMenu.display, "清除缓存", this);
                    break;
                case -1016:
                    this.app.handleMenuItem(this.app.downloadSelectedItem, this);
                    break;
                case -1015:
                    this.app.handleMenuItem(this.app.pagePropsItem, this);
                    break;
                case -1014:
                    if (this.pageState.wrapText) {
                        this.smoothScroll(true);
                        break;
                    }
                    this.scrollBy(this.font.getHeight());
                    break;
                case -1013:
                    if (this.pageState.wrapText) {
                        this.smoothScroll(false);
                        break;
                    }
                    this.scrollBy(-this.font.getHeight());
                    break;
                case -1012: {
                    // Toggles the taskbar, saves the setting and relays out. The stop soft key is
                    // restored when a load was showing it.
                    DownloadStore.hideTaskbar = !DownloadStore.hideTaskbar;
                    DownloadStore.save();
                    String label = null;
                    MenuItem rightItem;
                    if (this.menu != null && (rightItem = this.menu.rightItem) != null) {
                        label = rightItem.label;
                    }
                    this.relayout();
                    this.setToolbarMode(1);
                    this.setDisplayMode(this.pageState.version);
                    if (label != null && label.equals(this.app.stopItem.label)) {
                        this.menu.setSoftKeys(this.menu.leftItem, this.app.stopItem);
                    }
                    this.requestRepaint();
                    break;
                }
                case -1011:
                    this.openMarqueeLink();
                    break;
                case -1010:
                    this.app.showCopyMenu();
                    break;
                case -1009:
                    this.app.handleMenuItem(this.app.imageItem, this);
                    break;
                case -1008:
                    this.app.handleMenuItem(this.app.systemItem, this);
                    break;
                case -1007:
                    this.app.handleMenuItem(this.app.favoriteItem, this);
                    break;
                case -1006:
                    this.app.handleMenuItem(this.app.searchItem, this);
                    break;
                case -1005:
                    this.app.handleMenuItem(this.app.landscapeItem, this);
                    break;
                case -1004:
                    this.app.handleMenuItem(this.app.backgroundItem, this);
                    break;
                case -1003:
                    this.app.handleMenuItem(this.app.bookmarkItem, this);
                    break;
                case -1002:
                    this.app.handleMenuItem(this.app.recommendItem, this);
                    break;
                case -1001:
                    this.app.handleMenuItem(this.app.urlItem, this);
                    break;
                // In wrapText mode, up and down scroll by one line of pixels and left and right
                // move 8 pixels sideways. Otherwise up and down move link focus and left and right
                // page through smooth scrolling.
                case 1:
                    if (this.pageState.wrapText) {
                        this.scrollBy(-this.font.getHeight());
                        break;
                    }
                    this.scrollPage(false, repeated);
                    break;
                case 2:
                    if (this.pageState.wrapText) {
                        this.scrollHorizontal(-8);
                        break;
                    }
                    this.smoothScroll(false);
                    break;
                case 5:
                    if (this.pageState.wrapText) {
                        this.scrollHorizontal(8);
                        break;
                    }
                    this.smoothScroll(true);
                    break;
                case 6:
                    if (this.pageState.wrapText) {
                        this.scrollBy(this.font.getHeight());
                        break;
                    }
                    this.scrollPage(true, repeated);
                    break;
                case 8:
                    this.openFocusedLink();
                    break;
                case 42:
                    this.app.handleMenuItem(this.app.refreshItem, this);
                    break;
                case 48:
                    this.triggerBack();
                    break;
                case 49:
                    // Key '1' alternates between the two ends, using toggleState.
                    if (this.toggleState == 0) {
                        this.toggleState = 1;
                        if (this.pageState.wrapText) {
                            this.scrollHorizontal(8 - this.contentWidth);
                            break;
                        }
                        this.scrollToTop();
                        break;
                    }
                    this.toggleState = 0;
                    if (this.pageState.wrapText) {
                        this.scrollHorizontal(this.contentWidth - 8);
                        break;
                    }
                    this.scrollToBottom();
                    break;
                case 51:
                    this.app.handleMenuItem(this.app.switchWindowItem, this);
                    break;
                case 53:
                    this.openFocusedLink();
                    break;
                case 55:
                    // Keys '7' and '9' step one page back or forward in history.
                    this.navigate(-1);
                    break;
                case 57:
                    this.navigate(1);
                    break;
                case 90129:
                    this.triggerForward();
                    break;
                default:
                    break;
            }
        }
        catch (Exception ex) {}
    }
    
    public final void onPointerPressed(final int tapX, final int tapY) {
        // -1,-1 is not a position and is ignored.
        if (tapX == -1 && tapY == -1) {
            return;
        }
        this.lastDragX = tapX;
        this.lastDragY = tapY;
        // The tap counts as a page tap from 6 pixels above the page area down to its bottom, while
        // the menu is closed.
        if (tapY >= this.topBarHeight - 6 && tapY < this.contentHeight + this.topBarHeight && this.menu.state != 1) {
            final int n = this.font.getHeight() + 3;
            // With the taskbar hidden, the bottom-right corner of the page area acts as the right
            // soft key.
            if (DownloadStore.hideTaskbar && tapY >= this.contentHeight + this.topBarHeight - n && tapX >= this.canvasWidth - this.menuButtonWidth) {
                this.triggerForward();
                return;
            }
            if (this.pageState.links != null) {
                try {
                    // A tap in the scroll bar column pages up or down, depending on whether it
                    // lies above or below the thumb. The lower bound stops at the extent.
                    if (tapX >= this.canvasWidth - DownloadStore.scrollBarWidth) {
                        if (this.pageState.cursor > this.contentHeight && (tapY < this.scrollThumbY || (tapY > this.scrollThumbY + this.scrollThumbHeight && tapY <= this.contentHeight + this.topBarHeight))) {
                            if (tapY > this.scrollThumbY) {
                                this.pageState.selectedIndex += this.contentHeight;
                                if (this.pageState.selectedIndex + this.contentHeight > this.pageState.cursor) {
                                    this.pageState.selectedIndex = this.pageState.cursor - this.contentHeight;
                                }
                            }
                            else if (tapY < this.scrollThumbY) {
                                this.pageState.selectedIndex -= this.contentHeight;
                            }
                            if (this.pageState.selectedIndex < 0) {
                                this.pageState.selectedIndex = 0;
                            }
                            this.needsRepaint = true;
                            this.requestRepaint();
                        }
                    }
                    else {
                        // Converts the tap to page coordinates: add the offsets and remove the top
                        // bar.
                        final int pageX = tapX + this.pageState.pageWidth;
                        final int pageY = this.pageState.selectedIndex + tapY - this.topBarHeight;
                        int n4 = this.pageState.focusIndex;
                        final int index = ((ScreenBase)this.pageState.links.elementAt(n4)).getIndex();
                        // Starts ten links before or after the focused one, depending on where the tap lies.
                        final boolean focusAbove = ((Box)this.pageState.layoutItems.elementAt(index)).y < pageY;
                        if (focusAbove) {
                            n4 -= 10;
                        }
                        else {
                            n4 += 10;
                        }
                        if (n4 < 0) {
                            n4 = 0;
                        }
                        if (n4 >= this.pageState.links.size()) {
                            n4 = this.pageState.links.size() - 1;
                        }
                        // Walks toward and past the focused link until a link's box contains the
                        // tap. Text blocks use their own hit test, and other boxes use their
                        // rectangle.
                        while (n4 >= 0 && n4 < this.pageState.links.size()) {
                            final ScreenBase item;
                            final int index2 = (item = (ScreenBase)this.pageState.links.elementAt(n4)).getIndex();
                            Box box = (Box)this.pageState.layoutItems.elementAt(index2);
                            boolean hit = false;
                            for (int i = index2; i < index2 + item.getItemCount(); ++i) {
                                if ((box = (Box)this.pageState.layoutItems.elementAt(i)) instanceof TextBlock) {
                                    if (hit = ((TextBlock)box).hitTest(pageX, pageY)) {
                                        break;
                                    }
                                }
                                else if (pageY >= box.y && pageY <= box.y + box.getHeight() && pageX >= box.x && pageX <= box.x + box.getWidth()) {
                                    hit = true;
                                    break;
                                }
                            }
                            if (hit) {
                                this.pageState.focusIndex = n4;
                                // Focus moves to the hit link and it opens with the tap's offset
                                // inside the box.
                                item.open(this, MainMenu.display, this, pageX - box.x, pageY - box.y, true);
                                this.requestRepaint();
                                return;
                            }
                            if (focusAbove) {
                                ++n4;
                            }
                            else {
                                --n4;
                            }
                        }
                    }
                }
                catch (OutOfMemoryError outOfMemoryError) {}
                catch (ArrayIndexOutOfBoundsException ex) {}
            }
            this.requestRepaint();
            return;
        }
        // Taps outside the page area go to the menu, soft keys or top bar.
        this.handleTap(tapX, tapY);
    }
    
    private void handleTap(final int x, final int y) {
        // While the menu is open, a tap on an item runs it (or leaves the menu open when it cannot
        // activate). A tap elsewhere closes the menu.
        if (this.menu.state == 1) {
            final MenuItem item;
            if ((item = this.menu.itemAt(x, y)) != null) {
                if (!this.menu.canActivate(item)) {
                    this.menu.state = 1;
                }
                else {
                    this.app.handleMenuItem(item, this);
                }
            }
            else {
                this.menu.state = 2;
                this.setToolbarMode(1);
            }
            this.requestRepaint();
            return;
        }
        if (y >= this.topBarHeight) {
            // The bottom-left and bottom-right corners act as the left and right soft keys.
            if (x <= this.menuButtonWidth && y >= this.topBarHeight + this.contentHeight) {
                this.triggerBack();
                return;
            }
            if (x >= this.canvasWidth - this.menuButtonWidth && y >= this.topBarHeight + this.contentHeight) {
                this.triggerForward();
            }
        }
        else {
            final int stringWidth = this.font.stringWidth("1 ");
            final int stringWidth2 = this.font.stringWidth("2 ");
            // In the top bar, the tab area switches windows and the rest goes to the marquee.
            if (x > this.canvasWidth - stringWidth - stringWidth2 - 10) {
                if (x > this.canvasWidth - stringWidth2 - 4) {
                    // Tab "2" switches unless this is the spare window. Tab "1" switches when
                    // another window is the first one.
                    if (this.app.spareWindow == null || this.app.spareWindow != this) {
                        this.app.handleMenuItem(this.app.switchWindowItem, this);
                    }
                }
                else if (this.app.otherWindow != null && this.app.otherWindow != this) {
                    this.app.handleMenuItem(this.app.switchWindowItem, this);
                }
            }
            else {
                this.handleMarqueeTap();
            }
        }
    }
    
    public final void onPointerDragged(final int dragX, final int dragY) {
        // A drag inside the page scrolls by the finger's movement on each axis since the last
        // event. Each moved axis updates its stored position.
        if (dragX < this.canvasWidth - DownloadStore.scrollBarWidth && dragY < this.contentHeight + this.topBarHeight && this.lastDragY < this.contentHeight + this.topBarHeight && this.menu.state != 1 && dragY >= this.topBarHeight && this.lastDragY >= this.topBarHeight) {
            if (dragY != this.lastDragY && this.lastDragX < this.contentWidth - DownloadStore.scrollBarWidth) {
                this.scrollBy(dragY - this.lastDragY);
                this.lastDragY = dragY;
            }
            if (dragX != this.lastDragX) {
                this.scrollHorizontal(dragX - this.lastDragX);
                this.lastDragX = dragX;
            }
        }
        else if (dragY < this.contentHeight + this.topBarHeight && this.menu.state != 1 && dragY >= this.topBarHeight && dragX > this.contentWidth) {
            int n = 0;
            try {
                n = ((Box)this.pageState.layoutItems.elementAt(this.pageState.layoutItems.size() - 1)).y + ((Box)this.pageState.layoutItems.elementAt(this.pageState.layoutItems.size() - 1)).getHeight();
            }
            catch (Exception ex) {}
            int total;
            if ((total = (n > this.pageState.cursor) ? n : this.pageState.cursor) <= this.contentHeight) {
                total = this.contentHeight;
            }
            this.pageState.selectedIndex = (dragY - this.topBarHeight) * total / this.contentHeight;
            if (this.pageState.selectedIndex < 0) {
                this.pageState.selectedIndex = 0;
            }
            if (this.pageState.selectedIndex + this.contentHeight > this.pageState.cursor) {
                this.pageState.selectedIndex = this.pageState.cursor - this.contentHeight;
            }
            this.needsRepaint = true;
            this.requestRepaint();
            this.lastDragY = dragY;
        }
    }
    
    public final void onKeyPressed(final int keyCode) {
        this.dispatchKey(keyCode, 0);
    }
    
    private final void dispatchKey(final int keyCode, final int repeated) {
        int command = -9999;
        // Every key is recorded first, even those consumed by the '#' arming.
        Notifier.recordKey(keyCode);
        if (System.currentTimeMillis() - this.keyStartTime > 5000L) {
            this.menuKeyArmed = false;
        }
        final boolean menuKeyArmed = this.menuKeyArmed;
        // '#' arms the combination key for the next key press.
        if (!this.menuKeyArmed && keyCode == Canvas.KEY_POUND) {
            this.menuKeyArmed = true;
            this.keyStartTime = System.currentTimeMillis();
            return;
        }
        this.menuKeyArmed = false;
        try {
            // The combination state is the one saved before this press (after the expiry), so
            // '#' followed by a key within 5 seconds maps as "#+key".
            command = this.mapKeyCode(keyCode, menuKeyArmed);
        }
        catch (Exception ex) {}
        try {
            // ensureMemory may throw OutOfMemoryError. The catch below then only collects garbage.
            this.ensureMemory(0L);
            // Soft keys override any mapping: left becomes the '0' command (triggerBack) and right
            // becomes 90129 (triggerForward).
            if (Notifier.leftSoftKey == keyCode) {
                command = Canvas.KEY_NUM0;
            }
            if (keyCode == Notifier.rightSoftKey) {
                command = 90129;
            }
            // While the menu is open, keys drive the menu instead of the page.
            if (this.menu.state == 1) {
                this.handleKeyEvent(keyCode, command);
            }
            else if (command != -9999) {
                this.handleCommand(command, repeated);
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            System.gc();
        }
        catch (Exception ex2) {}
    }
    
    public final void onKeyRepeated(final int keyCode) {
        this.dispatchKey(keyCode, 1);
    }
    
    public final void handleKeyEvent(int gameAction, final int command) {
        if (gameAction != Notifier.leftSoftKey && gameAction != Notifier.rightSoftKey) {
            // A mapped '0' command counts as key '0' here.
            if (command == Canvas.KEY_NUM0) {
                gameAction = command;
            }
            // Codes outside '0'..'9' are turned into game actions, so both the arrows and the
            // digit keys navigate the menu.
            if (gameAction < Canvas.KEY_NUM0 || gameAction > Canvas.KEY_NUM9) {
                gameAction = this.getGameAction(gameAction);
            }
            // FIRE or '5' runs the selected item, or opens the submenu when nothing is selected.
            if (gameAction == Canvas.FIRE || gameAction == Canvas.KEY_NUM5) {
                final MenuItem selected;
                if ((selected = this.menu.getSelected()) != null) {
                    this.app.handleMenuItem(selected, this);
                }
                else {
                    this.menu.enterSubmenu();
                }
            }
            else if (gameAction == Canvas.LEFT || gameAction == Canvas.KEY_NUM4) {
                this.menu.leaveSubmenu();
            }
            else if (gameAction == Canvas.RIGHT || gameAction == Canvas.KEY_NUM6) {
                if (this.menu.getSelected() == null) {
                    this.menu.enterSubmenu();
                }
            }
            else if (gameAction == Canvas.UP || gameAction == Canvas.KEY_NUM2) {
                this.menu.state = 1;
                this.menu.selectPrevious();
            }
            else if (gameAction == Canvas.DOWN || gameAction == Canvas.KEY_NUM8) {
                this.menu.state = 1;
                this.menu.selectNext();
            }
            else if (gameAction == Canvas.KEY_NUM0) {
                this.triggerForward();
            }
            this.requestRepaint();
            return;
        }
        // Soft keys still act as back and forward while the menu is open.
        this.handleKey((Notifier.rightSoftKey == gameAction) ? 90129 : Canvas.KEY_NUM0);
    }
    
    /**
     * Runs whatever setToolbarMode put on the left soft key, if anything.
     */
    private void triggerBack() {
        if (this.menu.leftItem != null) {
            this.app.handleMenuItem(this.menu.leftItem, this);
        }
    }
    
    private void triggerForward() {
        if (this.menu.rightItem != null) {
            this.app.handleMenuItem(this.menu.rightItem, this);
        }
    }
    
    public final void setMenuState(final int state) {
        this.menu.index = 0;
        this.menu.setCurrentItem(null);
        this.menu.state = state;
        this.requestRepaint();
    }
    
    /**
     * Keys '0'..'9', '#', '*' and the soft keys are looked up in keyMap by their label, with the
     * combination prefix when armed. An unmapped key gives -99999, which no command handles. Other
     * keys become game actions.
     */
    private int mapKeyCode(int n, final boolean b) {
        if (n >= 48 && n <= 57 || n == 35 || n == 42 || n == Notifier.leftSoftKey || n == Notifier.rightSoftKey) {
            if (this.keyMap != null) {
                final int key = n;
                String string = (b ? KeyMapCanvas.modifierPrefix : "") + KeyMapCanvas.keyToLabel(key);
                if (key == 35) {
                    string = (b ? KeyMapCanvas.modifierPrefix : "") + "#";
                }
                if (key == 42) {
                    string = (b ? KeyMapCanvas.modifierPrefix : "") + "*";
                }
                final int keyToCode = KeyMapCanvas.keyToCode(string);
                n = -99999;
                for (int i = 0; i < this.keyMap.length; ++i) {
                    if (this.keyMap[i][0] == keyToCode) {
                        n = this.keyMap[i][1];
                        break;
                    }
                }
            }
            // Unmapped and mapped digits '4', '2', '8' and '6' become LEFT, UP, DOWN and RIGHT, so
            // they act like the arrow keys.
            if (n == 52) {
                n = 2;
            }
            if (n == 50) {
                n = 1;
            }
            if (n == 56) {
                n = 6;
            }
            if (n == 54) {
                n = 5;
            }
        }
        else {
            try {
                n = this.getGameAction(n);
            }
            catch (Exception ex) {}
        }
        return n;
    }
    
    public final void openLink(final String url, final boolean preferCache) {
        final int index;
        // With no '#', or '#' as the first character, it loads normally.
        if ((index = url.indexOf('#')) <= 0) {
            this.navigateTo(url, true, preferCache);
            return;
        }
        final String substring;
        if ((substring = url.substring(index + 1).toLowerCase()) == null) {
            this.navigateTo(url, true, preferCache);
            return;
        }
        final String substring2 = url.substring(0, index);
        if (substring2.equals(this.pageState.path) && this.scrollToAnchor(substring)) {
            return;
        }
        this.navigateTo(url, true, preferCache);
    }
    
    public final void navigateTo(final String url, final boolean internal, final boolean preferCache) {
        // A bare "#name" only rewrites the fragment of the path. It neither loads nor scrolls.
        if (url.length() > 0 && url.charAt(0) == '#') {
            this.currentPageUrl = null;
            final int index;
            if ((index = this.pageState.path.indexOf('#')) != -1) {
                this.pageState.path = this.pageState.path.substring(0, index) + url;
            }
            else {
                this.pageState.path += url;
            }
            return;
        }
        this.loadPage(url, null, null, null, null, true, internal, true, false, false, null, preferCache);
    }
    
    public final void rememberCurrentUrl() {
        // The start page is remembered as "home", not by its path.
        this.currentPageUrl = this.pageState.path;
        if (this.pageState.isHomePage()) {
            this.currentPageUrl = "home";
        }
    }
    
    /**
     * Moves the view to the first text block from index start that contains text. Without a match
     * nothing changes.
     */
    public final void findText(final String text, final int start) {
        for (int i = start; i < this.pageState.layoutItems.size(); ++i) {
            final Box box;
            if ((box = (Box)this.pageState.layoutItems.elementAt(i)) instanceof TextBlock && box.getText().indexOf(text) >= 0) {
                this.pageState.firstVisibleLine = i;
                this.pageState.selectedIndex = box.y;
                this.needsRepaint = true;
                this.requestRepaint();
                return;
            }
        }
    }
    
    public final boolean scrollToAnchor(final String name) {
        if (this.pageState.anchors != null && !this.pageState.anchors.isEmpty()) {
            Integer offset;
            // Anchors are looked up both with and without a leading '#'.
            if ((offset = (Integer)this.pageState.anchors.get(name)) == null) {
                offset = (Integer)this.pageState.anchors.get("#" + name);
            }
            if (offset != null) {
                this.pageState.selectedIndex = offset.intValue();
                this.anchorPending = true;
                this.needsRepaint = true;
                this.requestRepaint();
                return true;
            }
            return false;
        }
        return false;
    }
    
    public final void reload() {
        // Reloads with no URL (sent to the loader as "") and posts menuItems as form fields.
        this.loadPage(null, null, null, this.menuItems, null, true, true, true, false, false, null, false);
    }
    
    public final void loadWithItems(final String url, final NameValue[] formFields) {
        this.loadPage(url, null, null, formFields, null, true, true, true, false, false, null, false);
    }
    
    public final synchronized void startLoad(final String url, final String method, final String enctype, final NameValue[] formFields, final String charset, final boolean userRequest) {
        // The previous loader is flagged cancelled before the new one starts on its own thread.
        this.cancelLoad();
        this.pageLoader = new PageLoader(this, url, method, enctype, formFields, charset, this.currentPageUrl, userRequest);
        new Thread(this.pageLoader).start();
    }
    
    public final void notifyTitle(final String text) {
        if (this.listener != null) {
            this.listener.setStatus(text);
        }
    }
    
    public final void notifyUrl(final String url) {
        if (this.listener != null) {
            this.listener.addEntry(url);
        }
    }
    
    public final synchronized void loadPage(final String url, final String method, final String enctype, final NameValue[] formFields, final String charset, final boolean cacheable, final boolean internal, final boolean recordVisit, final boolean autoRefresh, final boolean forceReload, final Hashtable headers, final boolean preferCache) {
        this.loadPageImpl(url, method, enctype, formFields, charset, cacheable, internal, recordVisit, autoRefresh, forceReload, 0, headers, preferCache);
    }
    
    public final synchronized void loadPageImpl(String url, final String method, final String enctype, final NameValue[] formFields, final String charset, final boolean cacheable, final boolean internal, final boolean recordVisit, final boolean autoRefresh, final boolean forceReload, final int displayMode, final Hashtable headers, boolean preferCache) {
        try {
            // Brings this canvas to the front and paints it fully before the load starts.
            MainMenu.display.setCurrent(this);
            this.paintMode = 3;
            this.repaint();
            this.cancelLoad();
            this.ensureMemory(0L);
            int historyMatch = -1;
            // History and the page on screen are only reused for cacheable internal requests that
            // are not forced. exact is the inverse of preferCache.
            if (cacheable && internal && !forceReload) {
                // Entries marked dirty are never reused.
                if ((historyMatch = this.findPage(url, method, enctype, formFields, charset, !preferCache, preferCache)) >= 0 && this.history[historyMatch] != null && this.history[historyMatch].dirty) {
                    historyMatch = -1;
                }
                // With the history full, saving the page on screen drops slot 0, so a match there loads anew.
                if (historyMatch == 0 && this.historyIndex >= this.historySize && this.pageState.layoutItems != null && !this.pageState.layoutItems.isEmpty()) {
                    historyMatch = -1;
                }
                // Asking for the clean page already shown does nothing.
                if (historyMatch < 0 && this.pageState.source != null) {
                    boolean exact = true;
                    if (preferCache) {
                        exact = false;
                    }
                    if (!this.pageState.dirty && LinkInfo.matches(this.pageState.source, url, method, enctype, charset, formFields, exact, preferCache)) {
                        return;
                    }
                }
            }
            if (historyMatch >= 0) {
                // Example: index 5 and a match in slot 2 give navigate(-3).
                this.navigate(historyMatch - this.historyIndex);
            }
            else {
                this.forceReload = forceReload;
                this.loadingFlag = true;
                String parentUrl = null;
                // A forced reload carries over the previous pageInfo. The page source's value wins
                // over currentLink's.
                if (this.forceReload) {
                    if (this.currentLink != null) {
                        parentUrl = this.currentLink.pageInfo;
                    }
                    if (this.pageState.source != null) {
                        parentUrl = this.pageState.source.pageInfo;
                    }
                }
                this.currentLink = new LinkInfo();
                if (this.forceReload) {
                    this.currentLink.pageInfo = parentUrl;
                }
                this.currentLink.url = url;
                this.currentLink.method = method;
                this.currentLink.enctype = enctype;
                this.currentLink.formFields = formFields;
                this.currentLink.charset = charset;
                this.currentLink.cacheable = cacheable;
                this.currentLink.internal = internal;
                this.currentLink.preferCache = preferCache;
                if (url == null) {
                    url = "";
                }
                this.statusText = "正连接网络...";
                // Submitting the login page stores the fields whose names start with "name" and
                // "pass". The password is stored empty unless savePassword is set.
                if (this.currentPageUrl != null && this.currentPageUrl.equals("http://login.html") && formFields != null) {
                    String userName = "";
                    String password = "";
                    boolean found = false;
                    for (int i = 0; i < formFields.length; ++i) {
                        if (formFields[i].name.startsWith("name")) {
                            userName = formFields[i].value;
                            found = true;
                        }
                        if (formFields[i].name.startsWith("pass")) {
                            password = formFields[i].value;
                            found = true;
                        }
                    }
                    if (found) {
                        if (!DownloadStore.savePassword) {
                            password = "";
                        }
                        DownloadStore.savePassword(userName, password);
                    }
                    else if (!DownloadStore.savePassword) {
                        DownloadStore.savePassword(userName, "");
                    }
                }
                // With the cache switched off, preferCache is dropped for this load.
                if (!DownloadStore.cacheEnabled) {
                    preferCache = false;
                }
                this.pageLoader = new PageLoader(this, url, method, enctype, formFields, charset, this.currentPageUrl, recordVisit, autoRefresh, headers, preferCache);
                this.pageLoader.formSubmit = this.forceReload;
                // Only displayMode == 0 resets the display mode, which also drops the zoom items.
                if (displayMode == 0) {
                    this.setDisplayMode(displayMode);
                }
                // During a load the toolbar shows only the stop key.
                this.setToolbarMode(0);
                new Thread(this.pageLoader).start();
                this.requestRepaint();
            }
        }
        catch (Throwable t) {}
    }
    
    /**
     * Stores the page on screen: it overwrites slot historyIndex when the page came from there,
     * otherwise it appends and moves the index past the end. No history means no effect.
     */
    private void advanceHistory() {
        if (this.history == null) {
            return;
        }
        if (this.historySize <= 0) {
            return;
        }
        if (this.historyIndex <= this.historyCount - 1) {
            this.history[this.historyIndex] = this.snapshot();
            return;
        }
        this.pushHistory();
        this.historyIndex = this.historyCount;
    }
    
    public final void trimForwardHistory() {
        // Opening an internal page from the middle of history first frees every entry after the
        // current one. The current page is then stored and the index moves past the end.
        if (this.historySize > 0 && this.pageState.source != null && this.pageState.source.internal && !this.forceReload) {
            if (this.historyCount > this.historyIndex + 1) {
                for (int i = this.historyIndex + 1; i < this.history.length; ++i) {
                    if (this.history[i] != null) {
                        this.history[i].release();
                        this.history[i] = null;
                    }
                }
                this.historyCount = this.historyIndex + 1;
            }
            this.advanceHistory();
            this.historyIndex = this.historyCount;
            return;
        }
        // With history switched off, all entries are released.
        if (this.historySize <= 0) {
            this.releaseCache(false, true);
        }
    }
    
    public final void cancelLoad() {
        if (this.pageLoader != null) {
            // This only flags the loader. Nothing here interrupts its thread.
            this.loadingFlag = false;
            this.pageLoader.cancelled = true;
        }
        this.firstRender = true;
        this.stopRequested = true;
        this.statusText = null;
        this.requestRepaint();
    }
    
    public final synchronized void clearPage() {
        this.pageState.clearFields();
        this.removeMenuItems(this.pageState.notes);
        // An empty but non-null status lets setStatusText updates through, while paintLoadingBar
        // draws nothing for it.
        this.statusText = "";
        this.progressPercent = 0;
        System.gc();
    }
    
    public final void removeMenuItems(final Vector vector) {
        if (vector != null && !vector.isEmpty()) {
            for (int i = 0; i < vector.size(); ++i) {
                this.removeMenuItem((MenuItem)vector.elementAt(i));
            }
        }
    }
    
    public final void addMenuItems(final Vector vector) {
        if (vector == null) {
            return;
        }
        // Items are added last to first.
        for (int size = vector.size(); size > 0; --size) {
            this.addMenuItem((MenuItem)vector.elementAt(size - 1));
        }
    }
    
    public final void addMenuItem(final MenuItem menuItem) {
        if (this.menu != null) {
            this.menu.addItem(menuItem);
        }
    }
    
    public final void removeMenuItem(final MenuItem menuItem) {
        this.menu.removeItem(menuItem);
    }
    
    public final void closeMenu() {
        this.menu.close();
    }
    
    /**
     * Joins the text of the focused link's text blocks, from its start index over count items.
     * Returns null for other kinds of link.
     */
    public final String getFormValues() {
        final ScreenBase screenBase;
        if (!((screenBase = (ScreenBase)this.pageState.links.elementAt(this.pageState.focusIndex)) instanceof ImageHolder)) {
            return null;
        }
        final ImageHolder imageHolder = (ImageHolder)screenBase;
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < imageHolder.count; ++i) {
            final Box box;
            if ((box = (Box)this.pageState.layoutItems.elementAt(i + imageHolder.start)) instanceof TextBlock) {
                sb.append(box.getText());
            }
        }
        return sb.toString();
    }
    
    /**
     * Joins the text blocks that overlap the view, stopping at the first one below it.
     */
    public final String getVisibleText() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.pageState.layoutItems.size(); ++i) {
            final Box box;
            if ((box = (Box)this.pageState.layoutItems.elementAt(i)) instanceof TextBlock) {
                if (box.y + box.getHeight() > this.pageState.selectedIndex && box.y < this.pageState.selectedIndex + this.contentHeight) {
                    sb.append(box.getText());
                }
                else if (box.y >= this.pageState.selectedIndex + this.contentHeight) {
                    break;
                }
            }
        }
        return sb.toString();
    }
    
    public final String getAllText() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.pageState.layoutItems.size(); ++i) {
            final Box box;
            if ((box = (Box)this.pageState.layoutItems.elementAt(i)) instanceof TextBlock) {
                sb.append(box.getText());
            }
        }
        return sb.toString();
    }
    
    public final void showLoginPage() {
        this.trimForwardHistory();
        this.resetState();
        this.pageState.version = 0;
        this.setToolbarMode(1);
        final PageBuilder pageBuilder;
        (pageBuilder = new PageBuilder()).attach(this, this.pageState);
        // Both the first visible item and focus start at 1. The form code below moves focus to the
        // link index it is about to create.
        this.pageState.firstVisibleLine = 1;
        this.pageState.focusIndex = 1;
        if (!BookDocument.debugMode) {
            final FormRequest action = new FormRequest(Notifier.homeUrl + "_login", true, null, null, false);
            final String[] credentials;
            String userName = (credentials = DownloadStore.loadCredentials())[0];
            final String password = credentials[1];
            if (userName == null) {
                userName = "";
            }
            pageBuilder.layoutText(" 用户 ", (byte[])null, (ScreenBase)null);
            if (userName.length() == 0) {
                // The next link index targets the first empty field, or the login button when both
                // are filled.
                this.pageState.focusIndex = this.pageState.links.size();
            }
            pageBuilder.addInput("name", userName, 1, 150, 1024, 0, action, null, this.font, false);
            pageBuilder.newLine(this.font.getHeight());
            pageBuilder.layoutText(" 密码 ", (byte[])null, (ScreenBase)null);
            if (userName.length() != 0 && password.length() == 0) {
                this.pageState.focusIndex = this.pageState.links.size();
            }
            pageBuilder.addInput("pass", password, 1, 150, 1024, TextField.PASSWORD, action, null, this.font, false);
            pageBuilder.newLine(this.font.getHeight());
            if (userName.length() > 0 && password.length() > 0) {
                this.pageState.focusIndex = this.pageState.links.size();
            }
            pageBuilder.addButtons("login", "登 录", action, 4, null, "login");
            final ImageHolder imageHolder = new ImageHolder(null, "ext:signup_subs", false, false);
            pageBuilder.layoutText(" ", (byte[])null, (ScreenBase)null);
            pageBuilder.layoutTextWithFont("注 册", null, imageHolder, 1, Font.getFont(this.font.getFace(), this.font.getStyle() | 0x4, this.font.getSize()));
            pageBuilder.addBlock(imageHolder);
            pageBuilder.newLine(this.font.getHeight());
        }
        (this.pageState.source = new LinkInfo()).internal = false;
        this.pageState.source.url = (this.pageState.path = "http://login.html");
        this.statusText = null;
    }
    
    public final void showRecommendPage() {
        this.trimForwardHistory();
        this.resetState();
        this.pageState.version = 0;
        this.setToolbarMode(1);
        final PageBuilder pageBuilder;
        (pageBuilder = new PageBuilder()).attach(this, this.pageState);
        pageBuilder.layoutText("请推荐给好友，这是Surfo不断进步的动力和源泉!", (byte[])null, (ScreenBase)null);
        pageBuilder.addSpacer(12303291, 1);
        pageBuilder.layoutText("手机号码:", (byte[])null, (ScreenBase)null);
        pageBuilder.newLine(this.font.getHeight());
        final FormRequest action = new FormRequest("ext:sendfriend", false, null, null, false);
        // Constraint 3 is TextField.PHONENUMBER. Field width is (page width - 15) over the width
        // of a space, for example (170 - 15) / 5 = 31 characters.
        pageBuilder.addInput("tel", "", 1, (this.contentWidth - 15) / this.font.charWidth(' '), 1024, 3, action, null, false, false, null, false);
        pageBuilder.addButtons("submit", "发送", action, 4, null, "submit");
        // Each built-in form page gets an internal source on its own made-up URL, so it can be
        // stored and recognised in history.
        this.pageState.source = new LinkInfo();
        this.pageState.source.internal = true;
        this.pageState.source.url = (this.pageState.path = "http://sendfriend.html");
        this.statusText = null;
    }
    
    public final void showPhoneCallPage(final String number) {
        this.trimForwardHistory();
        this.resetState();
        this.pageState.version = 0;
        this.setToolbarMode(1);
        final PageBuilder pageBuilder;
        (pageBuilder = new PageBuilder()).attach(this, this.pageState);
        pageBuilder.layoutText("手机号码:", (byte[])null, (ScreenBase)null);
        pageBuilder.newLine(this.font.getHeight());
        final FormRequest action = new FormRequest("ext:phonecall", false, null, null, false);
        pageBuilder.addInput("tel", number, 1, (this.contentWidth - 15) / this.font.charWidth(' '), 1024, 3, action, null, false, false, null, false);
        pageBuilder.addButtons("submit", "呼叫", action, 4, null, "submit");
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.addSpacer(12303291, 1);
        pageBuilder.layoutText("提示:部分手机可能导致会退出应用!", (byte[])null, (ScreenBase)null);
        this.pageState.source = new LinkInfo();
        this.pageState.source.internal = true;
        this.pageState.source.url = (this.pageState.path = "http://phonecall.html");
        this.statusText = null;
    }
    
    public final void showSmsPage() {
        this.trimForwardHistory();
        this.resetState();
        this.pageState.version = 0;
        this.setToolbarMode(1);
        final PageBuilder pageBuilder;
        (pageBuilder = new PageBuilder()).attach(this, this.pageState);
        final FormRequest action = new FormRequest("ext:sendsms", false, null, null, false);
        pageBuilder.layoutText("手机号码:", (byte[])null, (ScreenBase)null);
        pageBuilder.newLine(this.font.getHeight());
        final int n = this.contentWidth - 15;
        pageBuilder.addInput("tel", "", 1, n / this.font.charWidth(' '), 1024, 3, action, null, false, false, null, false);
        pageBuilder.layoutText("消息内容:", (byte[])null, (ScreenBase)null);
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.addInput("msg", "", 3, n / this.font.charWidth(' '), 1024, 0, action, null, false, false, null, false);
        pageBuilder.addButtons("submit", "发送", action, 4, null, "submit");
        this.pageState.source = new LinkInfo();
        this.pageState.source.internal = true;
        this.pageState.source.url = (this.pageState.path = "http://sendsms.html");
        this.statusText = null;
    }
    
    public final void showMmsPage() {
        // The URLs are read before resetState clears the page they come from.
        final String pageUrl = this.getPageUrl();
        final String linkUrl = this.getLinkUrl();
        final String path = this.pageState.path;
        this.trimForwardHistory();
        this.resetState();
        this.pageState.version = 0;
        this.setToolbarMode(1);
        final PageBuilder pageBuilder;
        (pageBuilder = new PageBuilder()).attach(this, this.pageState);
        final FormRequest action = new FormRequest("ext:sendmms", false, null, null, false);
        if (pageUrl != null && pageUrl.length() > 0) {
            // All choices share the name "url". The last one is empty, for a message written by
            // hand.
            pageBuilder.addChoice("url", pageUrl, action, false, null, false, false);
            pageBuilder.layoutText("选中图片", (byte[])null, (ScreenBase)null);
            pageBuilder.newLine(this.font.getHeight());
        }
        if (path != null && path.length() > 0) {
            pageBuilder.addChoice("url", path, action, false, null, false, false);
            pageBuilder.layoutText("当前页面", (byte[])null, (ScreenBase)null);
            pageBuilder.newLine(this.font.getHeight());
        }
        if (linkUrl != null && linkUrl.length() > 0 && !linkUrl.startsWith("img")) {
            pageBuilder.addChoice("url", linkUrl, action, false, null, false, false);
            pageBuilder.layoutText("链接文件", (byte[])null, (ScreenBase)null);
            pageBuilder.newLine(this.font.getHeight());
        }
        pageBuilder.addChoice("url", "", action, false, null, false, false);
        pageBuilder.layoutText("自写消息", (byte[])null, (ScreenBase)null);
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.layoutText("手机号码(以,分割):", (byte[])null, (ScreenBase)null);
        pageBuilder.newLine(this.font.getHeight());
        final int n = this.contentWidth - 15;
        pageBuilder.addInput("tel", "", 1, n / this.font.charWidth(' '), 1024, 3, action, null, false, false, null, false);
        pageBuilder.layoutText("附言:", (byte[])null, (ScreenBase)null);
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.addInput("msg", "", 3, n / this.font.charWidth(' '), 1024, 0, action, null, false, false, null, false);
        pageBuilder.addButtons("submit", "发送", action, 4, null, "submit");
        this.pageState.source = new LinkInfo();
        this.pageState.source.internal = true;
        this.pageState.source.url = (this.pageState.path = "http://sendmms.html");
        this.statusText = null;
    }
    
    public final void showSearchPage() {
        this.trimForwardHistory();
        this.setToolbarMode(1);
        // The search input is built in a throwaway document and opened at once, so the page on
        // screen stays as it is.
        final BookDocument bookDocument;
        (bookDocument = new BookDocument()).initFields();
        final PageBuilder pageBuilder;
        (pageBuilder = new PageBuilder()).attach(this, bookDocument);
        pageBuilder.addInputWithImage("keyword", "搜索", 1, this.contentWidth / this.font.charWidth(' ') - 15, 1024, 0, null, null, false, false, "ext:search/keyword", false, null);
        this.statusText = null;
        final TextInputView buttonItem;
        (buttonItem = (TextInputView)bookDocument.links.elementAt(0)).open(this, MainMenu.display, this, 0, 0, false);
    }
    
    public final void showPageInfo() {
        // Reads the three URLs before the page they describe is replaced.
        final String linkUrl = this.getLinkUrl();
        final String pageUrl = this.getPageUrl();
        final String path = this.pageState.path;
        this.trimForwardHistory();
        this.resetState();
        this.pageState.version = 0;
        this.setToolbarMode(1);
        final PageBuilder pageBuilder;
        (pageBuilder = new PageBuilder()).attach(this, this.pageState);
        pageBuilder.layoutText("页面属性", (byte[])null, (ScreenBase)null);
        pageBuilder.addSpacer(12303291, 1);
        pageBuilder.layoutText("页面URL:", (byte[])null, (ScreenBase)null);
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.layoutText("" + '»', (byte[])null, (ScreenBase)null);
        if (Notifier.isBlank(path)) {
            pageBuilder.layoutText("未知", (byte[])null, (ScreenBase)null);
        }
        else {
            final ImageHolder imageHolder = new ImageHolder(null, path, false, false);
            pageBuilder.layoutText(path, null, imageHolder);
            pageBuilder.addBlock(imageHolder);
        }
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.layoutText("链接URL:", (byte[])null, (ScreenBase)null);
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.layoutText("" + '»', (byte[])null, (ScreenBase)null);
        if (Notifier.isBlank(linkUrl)) {
            pageBuilder.layoutText("未知", (byte[])null, (ScreenBase)null);
        }
        else {
            final ImageHolder imageHolder2 = new ImageHolder(null, linkUrl, false, false);
            pageBuilder.layoutText(linkUrl, null, imageHolder2);
            pageBuilder.addBlock(imageHolder2);
        }
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.layoutText("图片URL:", (byte[])null, (ScreenBase)null);
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.layoutText("" + '»', (byte[])null, (ScreenBase)null);
        if (Notifier.isBlank(pageUrl)) {
            pageBuilder.layoutText("未知", (byte[])null, (ScreenBase)null);
        }
        else {
            final ImageHolder imageHolder3 = new ImageHolder(null, pageUrl, false, false);
            pageBuilder.layoutText(pageUrl, null, imageHolder3);
            pageBuilder.addBlock(imageHolder3);
        }
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.addSpacer(12303291, 1);
        // Free and total heap are shown in kilobytes.
        pageBuilder.layoutText("可用内存:" + Runtime.getRuntime().freeMemory() / 1024L + "K", (byte[])null, (ScreenBase)null);
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.layoutText("总共内存:" + Runtime.getRuntime().totalMemory() / 1024L + "K", (byte[])null, (ScreenBase)null);
        this.requestRepaint();
    }
    
    public final void showHelpPage() {
        this.trimForwardHistory();
        this.resetState();
        this.pageState.version = 0;
        final String s = "http://localhost/help.html#";
        final String s2 = "0";
        final String s3 = "1";
        final String s4 = "2";
        final String s5 = "3";
        final String s6 = "4";
        final String s7 = "⊙回目录";
        final PageBuilder pageBuilder;
        (pageBuilder = new PageBuilder()).attach(this, this.pageState);
        pageBuilder.registerAnchor(s2);
        final Style addRule = pageBuilder.addRule(8421504);
        final Image loadImage;
        if ((loadImage = Notifier.loadImage("/l.png")) != null) {
            pageBuilder.advance(1);
            pageBuilder.addImageSized("img", loadImage.getWidth(), loadImage.getHeight(), false, null, "");
            this.pageState.putImage("img#" + loadImage.getWidth() + "," + loadImage.getHeight(), loadImage);
            this.requestRepaint();
        }
        pageBuilder.linkId = 0;
        pageBuilder.setFontSize((byte)11);
        pageBuilder.layoutTextWithFont("系统帮助", null, null, 0, this.font);
        pageBuilder.restoreFont();
        pageBuilder.clearLinkId();
        pageBuilder.newLine(this.font.getHeight());
        new StringBuffer().append("07111214 Ver:").append(Notifier.getVersion()).toString();
        pageBuilder.linkId = 16711680;
        pageBuilder.flags = 1;
        pageBuilder.layoutText("版本日期:070830 Ver: 5.1.0.23", (byte[])null, (ScreenBase)null);
        pageBuilder.clearLinkId();
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.linkId = 16777215;
        pageBuilder.addMessage("⊙联网设置说明", s + s3);
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.addMessage("⊙快捷键使用说明", s + s4);
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.addMessage("⊙功能列表说明", s + s5);
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.addMessage("⊙报告错误", "mailto: support@browser.example");
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.addMessage("⊙关于Surfo", s + s6);
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.clearLinkId();
        pageBuilder.placeRule(addRule);
        pageBuilder.addSectionBlockWithStyle("⊙联网设置说明", s3);
        pageBuilder.addIndexedText("   欢迎使用Surfo,当前客户端默认的网络连接方式是", 0);
        pageBuilder.addIndexedText("" + (DownloadStore.proxyMode ? "移动梦网!" : "直联互联网!"), 16711680);
        pageBuilder.addIndexedText("请确认您手机默认的联网方式为CMWAP或移动梦网方式。", 0);
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.addIndexedText("  若无法登录网络，您需要更改“菜单”-“设置”中的联网设置为:", 0);
        pageBuilder.addIndexedText("" + (DownloadStore.proxyMode ? "直联互联网!" : "移动梦网!"), 16711680);
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.addCaption(s7, s + s2);
        pageBuilder.addSectionBlockWithStyle("⊙快捷键使用说明", s4);
        pageBuilder.addHeading("    您可使用单个快捷按键和组合快捷按键的操作，也可自行定义快捷键,其中组合键以\"#+其它按键\"的方式定义.因手机终端的自身差异，部分快捷键功能在不同手机上表现略有差异:");
        pageBuilder.addHeading(" 0:  弹出/收起菜单");
        pageBuilder.addHeading(" 1:  跳转到页首/页尾");
        pageBuilder.addHeading(" 2:  向上移动");
        pageBuilder.addHeading(" 3:  双窗口切换");
        pageBuilder.addHeading(" 4:  向上翻一屏");
        pageBuilder.addHeading(" 5:  选中当前焦点");
        pageBuilder.addHeading(" 6:  向下翻一屏");
        pageBuilder.addHeading(" 7:  后退一页");
        pageBuilder.addHeading(" 8:  向下移动");
        pageBuilder.addHeading(" 9:  前进一页");
        pageBuilder.addHeading(" *:  刷新当前页面");
        pageBuilder.addHeading(" #:  组合键的切换键");
        pageBuilder.addHeading(" #+0:打开自输网址");
        pageBuilder.addHeading(" #+1:打开推荐网站");
        pageBuilder.addHeading(" #+2:打开书签列表");
        pageBuilder.addHeading(" #+3:将程序置入后台(需手机支持)");
        pageBuilder.addHeading(" #+4:切换为横屏");
        pageBuilder.addHeading(" #+5:打开搜索");
        pageBuilder.addHeading(" #+6:收藏当前页面");
        pageBuilder.addHeading(" #+7:打开系统设置");
        pageBuilder.addHeading(" #+8:图片切换设置");
        pageBuilder.addHeading(" #+9:进行复制操作");
        pageBuilder.addHeading(" #+*:打开滚动消息");
        pageBuilder.addHeading(" #+#:切换状态栏");
        pageBuilder.addIndexedText(" 注:您可在系统设置中设置快捷键功能.", 16711680);
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.addCaption(s7, s + s2);
        pageBuilder.addSectionBlockWithStyle("⊙功能列表说明", s5);
        final String bullet = " " + '»';
        pageBuilder.addHeading(bullet + "支持wap/web页面的浏览");
        pageBuilder.addHeading(bullet + "支持cmwap/cmnet联网");
        pageBuilder.addHeading(bullet + "支持下载管理、断点续传下载（需手机支持）");
        pageBuilder.addHeading(bullet + "支持PC和手机信息同步功能");
        pageBuilder.addHeading(bullet + "小屏幕终端操作和展现优化技术");
        pageBuilder.addHeading(bullet + "小屏幕终端数据优化和重排技术");
        pageBuilder.addHeading(bullet + "多窗口浏览");
        pageBuilder.addHeading(bullet + "360度屏幕旋转浏览");
        pageBuilder.addHeading(bullet + "支持图片、音乐、DOC、PDF、PPT、XLS、ZIP、RAR、TXT、HTM、XHTML、EML等多种附件格式的浏览");
        pageBuilder.addHeading(bullet + "内嵌移动邮件、RSS订阅、网络硬盘、分类网站");
        pageBuilder.addHeading(bullet + "推荐网站技术，内嵌60多个精彩互联网网站");
        pageBuilder.addCaption(s7, s + s2);
        pageBuilder.addSectionBlockWithStyle("⊙关于Surfo", s6);
        pageBuilder.linkId = 16711680;
        pageBuilder.layoutText("  示例软件工作室", (byte[])null, (ScreenBase)null);
        pageBuilder.clearLinkId();
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.layoutText("官方网站:", (byte[])null, (ScreenBase)null);
        pageBuilder.addMessage("http://www.browser.example", "http://www.browser.example");
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.layoutText("官方下载:", (byte[])null, (ScreenBase)null);
        pageBuilder.addMessage("http://wap.browser.example", "http://wap.browser.example");
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.addMessage("更多帮助>>", "www.browser.example/help_web.htm");
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.addMessage("用户建议>>", "mailto:support@browser.example");
        pageBuilder.newLine(this.font.getHeight());
        pageBuilder.addCaption(s7, s + s2);
        (this.pageState.source = new LinkInfo()).internal = true;
        // Setting the path is what makes the help links above count as same-page fragments.
        this.pageState.source.url = (this.pageState.path = "http://localhost/help.html");
        this.statusText = null;
    }
    
    public final void requestRepaint() {
        // Asks for a repaint of the whole canvas.
        this.repaintRegion(0, 0, this.canvasWidth, this.canvasHeight);
    }
    
    public final void repaintRegion(final int x, final int y, final int width, final int height) {
        this.repaintArea(x, y, width, height);
    }
    
    public final void repaintNow() {
        this.serviceRepaints();
    }
    
    public final void resetNavigation() {
        this.pageState.trimLists();
    }
    
    /**
     * Collects the targets of ImageHolder links whose first text names media, as judged by
     * Notifier.isMedia.
     */
    public final Vector getLinkUrls() {
        final Vector vector = new Vector();
        for (int i = 0; i < this.pageState.links.size(); ++i) {
            final ScreenBase screenBase;
            if ((screenBase = (ScreenBase)this.pageState.links.elementAt(i)) instanceof ImageHolder) {
                final ImageHolder imageHolder = (ImageHolder)screenBase;
                final int startIndex = imageHolder.start;
                final Box box;
                if ((box = (Box)this.pageState.layoutItems.elementAt(startIndex)) instanceof TextBlock && Notifier.isMedia(((TextBlock)box).getText())) {
                    vector.addElement(imageHolder.getText());
                }
            }
        }
        return vector;
    }
    
    /**
     * Switches the page to wrapText mode with the given width and height as scroll extents.
     */
    public final void setHorizontalExtent(final int spacing, final int cursor) {
        this.pageState.wrapText = true;
        this.pageState.spacing = spacing;
        this.pageState.cursor = cursor;
    }
    
    /**
     * Opens the focused input with clickOnOpen switched off, then restores it. It returns the
     * flag's previous value, or the argument when the focused link is not such a view.
     */
    public final boolean toggleOption(boolean enabled) {
        try {
            final TextInputView buttonItem = (TextInputView)this.pageState.links.elementAt(this.pageState.focusIndex);
            enabled = buttonItem.clickOnOpen;
            buttonItem.clickOnOpen = false;
            this.openFocusedLink();
            buttonItem.clickOnOpen = enabled;
        }
        catch (Exception ex) {}
        return enabled;
    }
    
    public final void scrollToOffset(final int selectedIndex) {
        // Focus one past the last link leaves no link focused.
        this.pageState.focusIndex = this.pageState.links.size();
        this.pageState.selectedIndex = selectedIndex;
        this.requestRepaint();
    }
    
    public final boolean scrollToLink(final String label, final int selectedIndex) {
        boolean b = false;
        // A one-shot match: the pending label is cleared once used.
        if (label != null && this.pendingLabel != null && this.pendingLabel.equals(label)) {
            this.scrollToOffset(selectedIndex);
            b = true;
            this.pendingLabel = null;
        }
        return b;
    }
    
    // Gives freshly loaded images their real size and moves the following items, marks and anchors down accordingly.
    private void relayoutImages() throws IOException, OutOfMemoryError {
        final int[] keyIds;
        if ((keyIds = this.pageState.getImageIds()) == null || keyIds.length == 0) {
            return;
        }
        int shift = 0;
        int markShift = 0;
        int anchorShift = 0;
        // Starts at the first new image's item and walks to the end, moving every item down by the
        // height added so far.
        for (int index = keyIds[0]; index < this.pageState.layoutItems.size() && index >= 0; ++index) {
            final Box box = (Box)this.pageState.layoutItems.elementAt(index);
            if (Notifier.inRange(index, keyIds) && box instanceof ImageItem) {
                final String key = ((ImageItem)box).key;
                final Image image;
                // An image not yet loaded only moves down.
                if ((image = (Image)this.pageState.imageCache.get(key)) == null) {
                    box.y += shift;
                }
                else {
                    final int width = image.getWidth();
                    final int height = image.getHeight();
                    final int originalY = box.y;
                    int overhang = 0;
                    boolean firstBreak = true;
                    // An image that does not start a line takes the tallest item already on its
                    // line into account.
                    if (box.x > this.lineBreakType) {
                        overhang = this.measureOverhang(box.y + shift, index - 1);
                    }
                    box.y += shift;
                    box.setHeight(height);
                    box.setWidth(width);
                    final int initialOverhang = overhang;
                    int extra = 0;
                    int maxTextHeight = 0;
                    boolean wrapped = false;
                    int lastImageHeight = height;
                    if (overhang > 0) {
                        extra = (height > overhang) ? (height - overhang) : 0;
                    }
                    int lineHeight;
                    int lineShift;
                    // An image too wide for the rest of the line moves to the start of a new line
                    // below.
                    if (box.x + width > this.contentWidth) {
                        lineHeight = height;
                        box.x = this.lineBreakType;
                        box.y += overhang;
                        lineShift = height;
                        extra = 0;
                    }
                    else {
                        lineHeight = (overhang > height) ? overhang : height;
                        lineShift = 0;
                    }
                    int x = box.x + width;
                    long bottom = box.y + box.getHeight();
                    int lastIndex = index;
                    Box next;
                    // Items whose old y is within 5 pixels of the image's old y were on its line.
                    // They are placed after it, and wrap when they no longer fit.
                    for (int i = index + 1; i < this.pageState.layoutItems.size() && (next = (Box)this.pageState.layoutItems.elementAt(i)).y - originalY < 5 && next.y - originalY > -5; ++i) {
                        if (next instanceof TextBlock) {
                            final TextBlock textBlock;
                            if ((textBlock = (TextBlock)next).getLineHeight() > maxTextHeight) {
                                maxTextHeight = textBlock.getLineHeight();
                            }
                            if (textBlock.getLineHeight() > lineHeight) {
                                lineHeight = textBlock.getLineHeight();
                            }
                        }
                        else if (next instanceof ImageItem && (next.getWidth() == 0 || next.getHeight() == 0)) {
                            final String key2 = ((ImageItem)next).key;
                            final Image image2;
                            if ((image2 = (Image)this.pageState.imageCache.get(key2)) != null) {
                                next.setWidth(image2.getWidth());
                                next.setHeight(image2.getHeight());
                                wrapped = false;
                                lastImageHeight = image2.getHeight();
                            }
                            if (next.getHeight() > lineHeight && next.getWidth() + x <= this.contentWidth) {
                                extra = (extra > next.getHeight() - lineHeight) ? extra : (next.getHeight() - lineHeight);
                                lineHeight = next.getHeight();
                            }
                        }
                        else if (next.getHeight() > lineHeight || next.getHeight() > maxTextHeight) {
                            if (next.getHeight() > lineHeight) {
                                lineHeight = next.getHeight();
                            }
                            else {
                                maxTextHeight = next.getHeight();
                            }
                        }
                        boolean forceBreak = false;
                        if (next instanceof TextBlock) {
                            final Box previous;
                            if ((previous = (Box)this.pageState.layoutItems.elementAt(i - 1)) instanceof ImageItem && ((previous.getWidth() >= this.contentWidth / 2 && x >= previous.getWidth()) || (((TextBlock)next).lineBreaks != null && ((TextBlock)next).lineBreaks.length > 0) || next.getWidth() + x > this.contentWidth)) {
                                forceBreak = true;
                            }
                        }
                        else if (next instanceof TextFieldItem && next.getWidth() > this.contentWidth / 3) {
                            forceBreak = true;
                        }
                        ++lastIndex;
                        final int oldX = next.x;
                        next.x = x;
                        final int oldY = next.y;
                        next.y += shift + lineShift;
                        // A wrapped item goes to a line start below the tallest item so far, and
                        // the extra height joins this line's shift.
                        if ((oldX != x && next.y != oldY && next.getWidth() + next.x > this.contentWidth) || forceBreak) {
                            if (firstBreak && oldY >= originalY - 5 && oldY <= originalY + 5 && lineShift == lineHeight) {
                                lineHeight = 0;
                            }
                            firstBreak = false;
                            next.y += lineHeight;
                            lineShift += lineHeight + extra;
                            lineHeight = next.getHeight();
                            next.x = this.lineBreakType;
                            extra = 0;
                            wrapped = true;
                            maxTextHeight = 0;
                        }
                        if (bottom < next.y + next.getHeight()) {
                            if (forceBreak) {
                                bottom = next.y;
                            }
                            else {
                                bottom = next.y + next.getHeight();
                            }
                        }
                        x = next.x + next.getWidth();
                    }
                    // A lone image with nothing after it on its line pushes the rest down by its
                    // own height.
                    if (initialOverhang == 0 && index == lastIndex && lineShift == 0) {
                        lineShift = height;
                    }
                    if (!wrapped && index != lastIndex && lastImageHeight - maxTextHeight > 0) {
                        lineShift += lastImageHeight - maxTextHeight;
                    }
                    index = lastIndex;
                    final Box following;
                    // The next line is kept below the lowest bottom reached on this line.
                    if (lastIndex + 1 < this.pageState.layoutItems.size() && (following = (Box)this.pageState.layoutItems.elementAt(index + 1)).y + shift + lineShift + extra < bottom) {
                        lineShift = (int)bottom - following.y - shift - extra;
                    }
                    shift += lineShift + extra;
                    // Marks and anchors below the image's old y move only by the shift added since
                    // the last image. Example: a shift of 30 before and 50 now moves them by 20.
                    this.shiftBelow(shift - markShift, originalY + markShift);
                    this.shiftAnchors(shift - anchorShift, originalY + anchorShift);
                    anchorShift = shift;
                    markShift = shift;
                    if (lineShift > 0 && box.style != null && box.style.height > 2) {
                        box.style.setHeight(box.style.height + box.style.y + (lineShift + height));
                    }
                }
            }
            else {
                box.y += shift;
            }
        }
        // The page extent grows by the total added height.
        this.pageState.cursor += shift;
    }
    
    private void shiftBelow(final int delta, final int minY) {
        if (this.pageState.marks != null && !this.pageState.marks.isEmpty()) {
            for (int i = 0; i < this.pageState.marks.size(); ++i) {
                final Box box;
                if ((box = (Box)this.pageState.marks.elementAt(i)).y > minY) {
                    box.y += delta;
                }
            }
        }
    }
    
    /**
     * Moves every anchor below minY down by delta. The new offsets are gathered first and written
     * after the key enumeration ends.
     */
    private void shiftAnchors(final int delta, final int minY) {
        if (this.pageState.anchors == null) {
            return;
        }
        final Enumeration keys = this.pageState.anchors.keys();
        final Vector vector = new Vector();
        while (keys.hasMoreElements()) {
            final String name = (String)keys.nextElement();
            final Integer offset;
            if ((offset = (Integer)this.pageState.anchors.get(name)).intValue() > minY) {
                vector.addElement(new String[] { name, String.valueOf(offset.intValue() + delta) });
            }
        }
        for (int i = 0; i < vector.size(); ++i) {
            final String[] array = (String[])vector.elementAt(i);
            this.pageState.anchors.put(array[0], Integer.valueOf(array[1]));
        }
        vector.removeAllElements();
    }
    
    /**
     * Returns the tallest line height among the items just before index n on the line at y,
     * matched within 5 pixels. Blank text is ignored, and it stops at the first item of another
     * line.
     */
    private int measureOverhang(final int y, final int n) {
        int n2 = 0;
        for (int i = n; i >= 0; --i) {
            final Box box;
            if ((box = (Box)this.pageState.layoutItems.elementAt(i)) instanceof TextBlock) {
                if (box.y + box.getHeight() - ((TextBlock)box).getLineHeight() - y >= 5 || box.y + box.getHeight() - ((TextBlock)box).getLineHeight() - y <= -5) {
                    return n2;
                }
                if ((!(box instanceof TextBlock) || box.getText().trim().length() != 0) && n2 < ((TextBlock)box).getLineHeight()) {
                    n2 = ((TextBlock)box).getLineHeight();
                }
            }
            else {
                if (box.y - y >= 5 || box.y - y <= -5) {
                    return n2;
                }
                if ((!(box instanceof TextBlock) || box.getText().trim().length() != 0) && n2 < box.getHeight()) {
                    n2 = box.getHeight();
                }
            }
        }
        return n2;
    }
    
    /**
     * Fits freshly loaded images into the layout. The finally block always moves them into the
     * page's image table, even when the relayout fails.
     */
    public final void layoutImages() {
        if (this.pageState.imageCache == null || this.pageState.imageCache.size() == 0) {
            return;
        }
        if (this.pageState.loadedImages == null || this.pageState.loadedImages.size() == 0) {
            return;
        }
        try {
            // Garbage is collected before the relayout, which allocates.
            System.gc();
            this.relayoutImages();
        }
        catch (IOException ex) {}
        catch (OutOfMemoryError outOfMemoryError) {}
        catch (Exception ex2) {}
        finally {
            final Enumeration keys = this.pageState.imageCache.keys();
            while (keys.hasMoreElements()) {
                final String s = (String)keys.nextElement();
                this.pageState.images.put(s, this.pageState.imageCache.get(s));
            }
            this.pageState.loadedImages = null;
        }
    }
    
    public final void repaintClip() {
        final int[] toolbarBounds;
        this.repaintRegion((toolbarBounds = this.getToolbarBounds())[0], toolbarBounds[1], toolbarBounds[2], toolbarBounds[3]);
    }
    
    public final synchronized void repaintMarquee() {
        this.repaintRegion(this.statusX, this.statusY2, this.statusWidth, this.statusHeight);
    }
    
    /**
     * Starts a marquee thread when there are texts, and either two windows exist or the marquee is
     * idle or finished (state 0 or 3). Extra threads wait on marqueeLock.
     */
    public final synchronized void startMarquee(final boolean marqueeFlag) {
        if (this.app.recentInputs != null && !this.app.recentInputs.isEmpty()) {
            if (this.app.otherWindow != null && this.app.spareWindow != null) {
                new Thread(this).start();
                if (marqueeFlag) {
                    Notifier.marqueeFlag = marqueeFlag;
                }
            }
            else if (this.app.recentInputIndex == 3 || this.app.recentInputIndex == 0) {
                new Thread(this).start();
                if (marqueeFlag) {
                    Notifier.marqueeFlag = marqueeFlag;
                }
            }
        }
    }
    
    /**
     * Width the current text needs to leave the area: the text plus its open hint.
     */
    private synchronized int getMarqueeWidth() {
        if (this.app.recentInputs.size() == 0) {
            return 0;
        }
        final Font font = this.font;
        final int stringWidth = font.stringWidth(((String[])this.app.recentInputs.elementAt(this.marqueeIndex))[0]);
        return stringWidth + font.stringWidth("(#+*打开)");
    }
    
    private synchronized void paintMarquee(final Graphics graphics) {
        if (this.app.recentInputs.size() == 0) {
            return;
        }
        graphics.setClip(this.statusX, this.statusY2, this.statusWidth, this.statusHeight);
        final Font font;
        final Font font2 = font = this.font;
        graphics.setColor(MainMenu.paletteColors[22]);
        graphics.setFont(font);
        final int marqueeX = this.marqueeX;
        final String[] array = (String[])this.app.recentInputs.elementAt(this.marqueeIndex);
        final String s = array[0];
        final String link = array[1];
        final int stringWidth = font2.stringWidth(s);
        if (link != null && link.length() > 0) {
            // Style bit 4 is Font.STYLE_UNDERLINED, so texts with a link show underlined with the
            // hint after them.
            graphics.setFont(Font.getFont(font.getFace(), font.getStyle() | 0x4, font.getSize()));
            graphics.drawString(s, marqueeX, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(font);
            graphics.drawString("(#+*打开)", marqueeX + stringWidth, 0, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawString(s, marqueeX, 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setFont(font);
    }
    
    /**
     * Opens the shown marquee text's link. preferCache is passed as true for addresses
     * Notifier.isDownloadUrl accepts.
     */
    public final synchronized void openMarqueeLink() {
        final String s;
        if (this.app.recentInputIndex == 1 && this.app.currentInput != null && (s = this.app.currentInput[1]) != null && s.length() > 0) {
            boolean b = false;
            if (Notifier.isDownloadUrl(s)) {
                b = true;
            }
            this.openLink(s, b);
        }
    }
    
    public final synchronized void handleMarqueeTap() {
        if (this.app.recentInputIndex == 1 && this.app.currentInput != null) {
            final String text = this.app.currentInput[0];
            final String link = this.app.currentInput[1];
            final int stringWidth = this.font.stringWidth(text);
            // Uses the position of the last press. The text counts as hit within its width and
            // between statusY2 and statusHeight.
            if (this.lastDragX >= this.marqueeX && this.lastDragX <= this.marqueeX + stringWidth && this.lastDragY >= this.statusY2 && this.lastDragY <= this.statusHeight && link != null && link.length() > 0) {
                this.openLink(link, false);
            }
        }
    }
    
    /**
     * True before any run when the marquee is idle. False within minInterval ms of the last run.
     * After that, true when unlimited and at least one round was shown, or when the marquee has
     * finished.
     */
    public final synchronized boolean canShowAd() {
        if (this.app.lastLoadTime == 0L && this.app.recentInputIndex == 0) {
            return true;
        }
        final long elapsed;
        if ((elapsed = System.currentTimeMillis() - this.app.lastLoadTime) > 0L && elapsed <= this.app.minInterval) {
            return false;
        }
        if (this.app.retryCount == 0 && this.app.historyIndex >= 1) {
            return true;
        }
        if (this.app.recentInputIndex == 3) {
            return true;
        }
        return false;
    }
    
    /**
     * Moves the text left 5 pixels every 500 ms. Example: a 120-pixel text with a 141-pixel area
     * needs (141 + 120) / 5, about 52 steps. recentInputIndex is 1 while scrolling, 2 between
     * rounds and 3 when finished.
     */
    public final void run() {
        if (this.app.recentInputs.size() == 0) {
            return;
        }
        synchronized (this.marqueeLock) {
            int marqueeWidth = this.getMarqueeWidth();
            while (!this.marqueeStop) {
                this.marqueeX -= 5;
                if (this.marqueeX <= -marqueeWidth) {
                    this.marqueeX = this.statusWidth;
                    // After the last text a round ends and app.historyIndex counts it. With a
                    // nonzero retryCount, reaching that many rounds clears the texts and finishes.
                    // With retryCount 0, the end of the first round stamps lastLoadTime.
                    if (this.marqueeIndex >= this.app.recentInputs.size() - 1) {
                        this.app.recentInputIndex = 2;
                        ++this.app.historyIndex;
                        this.marqueeIndex = 0;
                        if (this.app.retryCount != 0 && this.app.historyIndex >= this.app.retryCount) {
                            this.app.historyIndex = 0;
                            this.app.recentInputIndex = 3;
                            this.app.lastLoadTime = System.currentTimeMillis();
                            this.app.recentInputs.removeAllElements();
                            this.repaintMarquee();
                            return;
                        }
                        if (this.app.retryCount == 0 && this.app.historyIndex == 1) {
                            this.app.lastLoadTime = System.currentTimeMillis();
                        }
                        this.repaintMarquee();
                        try {
                            Thread.sleep(1000L);
                        }
                        catch (InterruptedException ex) {}
                        this.app.recentInputIndex = 1;
                    }
                    else {
                        ++this.marqueeIndex;
                    }
                    // Each text scrolls out by its own width.
                    marqueeWidth = this.getMarqueeWidth();
                }
                this.app.recentInputIndex = 1;
                if (this.app.recentInputs.size() == 0) {
                    break;
                }
                this.app.currentInput = (String[])this.app.recentInputs.elementAt(this.marqueeIndex);
                this.repaintMarquee();
                try {
                    Thread.sleep(500L);
                }
                catch (InterruptedException ex2) {}
            }
        }
        // Stopping or emptied texts leave the marquee idle.
        this.app.recentInputIndex = 2;
    }
    
    /**
     * Rebuilds the menu from scratch after closing it.
     */
    public final void resetMenus() {
        this.closeMenu();
        this.pageState.version = 0;
        this.loadMenuItems();
    }
    
    /**
     * Stores the mode and removes both favourites items. Only mode 1 puts them back.
     */
    public final void setDisplayMode(final int version) {
        this.pageState.version = version;
        this.removeMenuItem(this.app.uploadItem);
        this.removeMenuItem(this.app.downloadFavoritesItem);
        if (version == 1) {
            this.refreshMenuBars();
        }
    }
    
    public final void setToolbarMode(final int mode) {
        // The soft keys are cleared first, so modes other than 0..3 leave both empty.
        this.menu.setSoftKeys(null, null);
        if (mode == 0) {
            this.menu.setSoftKeys(null, this.app.stopItem);
        }
        else if (mode == 1) {
            this.menu.state = 2;
            // Browsing mode offers back whenever there is a page behind, including a
            // not-yet-stored page at the end. Forward is offered only at index 0 with more
            // history. Example: count 3, index 3 gives back. Count 3, index 0 gives forward.
            if (((this.historyCount > 1 && this.historyIndex > 0) || (this.historyCount > 0 && this.historyIndex == this.historyCount)) && this.historySize > 0) {
                this.menu.setSoftKeys(this.app.menuItem, this.app.backItem);
            }
            else if (this.historyCount > 1 && this.historyIndex == 0 && this.historySize > 1) {
                this.menu.setSoftKeys(this.app.menuItem, this.app.forwardItem);
            }
            else {
                this.menu.setSoftKeys(this.app.menuItem, null);
            }
        }
        else if (mode == 2) {
            this.menu.setSoftKeys(this.app.selectItem, this.app.cancelItem);
        }
        else if (mode == 3) {
            this.menu.setSoftKeys(this.app.helpItem, null);
        }
        this.paintMode = 3;
        this.requestRepaint();
    }
    
    /**
     * Removing before adding keeps each favourites item in the menu once.
     */
    public final void refreshMenuBars() {
        this.removeMenuItem(this.app.uploadItem);
        this.removeMenuItem(this.app.downloadFavoritesItem);
        this.addMenuItem(this.app.uploadItem);
        this.addMenuItem(this.app.downloadFavoritesItem);
    }
    
    /**
     * Adds the full menu in this order, then lays it out once.
     */
    public final void loadMenuItems() {
        this.addMenuItem(this.app.openItem);
        this.addMenuItem(this.app.navigationItem);
        this.addMenuItem(this.app.toolsItem);
        this.addMenuItem(this.app.phoneItem);
        this.addMenuItem(this.app.settingsItem);
        this.addMenuItem(this.app.quitItem);
        this.addMenuItem(this.app.copyItem);
        this.addMenuItem(this.app.clipboardItem);
        this.addMenuItem(this.app.urlItem);
        this.addMenuItem(this.app.clearItem);
        this.addMenuItem(this.app.downloadItem);
        this.addMenuItem(this.app.saveToDiskItem);
        this.addMenuItem(this.app.searchItem);
        this.addMenuItem(this.app.bookmarkItem);
        this.addMenuItem(this.app.homeItem);
        this.addMenuItem(this.app.myZoneItem);
        this.addMenuItem(this.app.rssItem);
        this.addMenuItem(this.app.netDiskItem);
        this.addMenuItem(this.app.displayModeItem);
        this.addMenuItem(this.app.favoriteItem);
        this.addMenuItem(this.app.refreshItem);
        this.addMenuItem(this.app.backItem);
        this.addMenuItem(this.app.forwardItem);
        this.addMenuItem(this.app.zoomItem);
        this.addMenuItem(this.app.recommendItem);
        this.addMenuItem(this.app.musicItem);
        this.addMenuItem(this.app.helpItem);
        this.addMenuItem(this.app.pagePropsItem);
        this.addMenuItem(this.app.findItem);
        this.addMenuItem(this.app.copySelectedTextItem);
        this.addMenuItem(this.app.copySelectedLinkItem);
        this.addMenuItem(this.app.copyScreenItem);
        this.addMenuItem(this.app.copyPageItem);
        this.addMenuItem(this.app.copyPageUrlItem);
        this.addMenuItem(this.app.copyImageUrlItem);
        this.addMenuItem(this.app.clearHistoryItem);
        this.addMenuItem(this.app.clearTrafficItem);
        this.addMenuItem(this.app.clearCacheItem);
        this.addMenuItem(this.app.clearInputItem);
        this.addMenuItem(this.app.clearAllItem);
        this.addMenuItem(this.app.clearCookieItem);
        this.addMenuItem(this.app.downloadSelectedItem);
        this.addMenuItem(this.app.downloadManagerItem);
        this.addMenuItem(this.app.normalModeItem);
        this.addMenuItem(this.app.nightModeItem);
        this.addMenuItem(this.app.callItem);
        this.addMenuItem(this.app.smsItem);
        this.addMenuItem(this.app.backgroundItem);
        this.addMenuItem(this.app.systemItem);
        this.addMenuItem(this.app.mailItem);
        this.addMenuItem(this.app.fileBrowseItem);
        this.addMenuItem(this.app.landscapeItem);
        this.addMenuItem(this.app.switchWindowItem);
        this.addMenuItem(this.app.closeWindowItem);
        this.addMenuItem(this.app.personalItem);
        this.addMenuItem(this.app.imageItem);
        this.addMenuItem(this.app.keySettingsItem);
        this.menu.layout();
    }
    
    static {
        // Default texts for the start page's address and search inputs.
        BrowserCanvas.defaultUrlPrefix = "www.";
        BrowserCanvas.searchLabel = "搜索";
    }
}
