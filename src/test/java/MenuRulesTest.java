import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The soft-key menu tree (MenuBar), the folder list (FileListView), the rotated screen base
 * (BaseScreen) and the loading ticker (StatusTicker).
 */
public class MenuRulesTest {

    private BaseScreen owner;
    private MenuBar bar;
    private MenuItem open;
    private MenuItem tools;
    private MenuItem quit;
    private MenuItem home;
    private MenuItem url;
    private MenuItem copy;
    private MenuItem copyText;

    /** A screen that records what the base class hands it. */
    private static class Screen extends BaseScreen {
        String event;

        public void paintScreen(Graphics g) {
            g.setColor(0xFF0000);
            g.fillRect(0, 0, 1, 1);
        }

        public void onKeyPressed(int keyCode) {
            event = "key " + keyCode;
        }

        public void onPointerPressed(int x, int y) {
            event = "press " + x + "," + y;
        }

        public void onPointerDragged(int x, int y) {
            event = "drag " + x + "," + y;
        }
    }

    @Before
    public void setUp() throws Exception {
        EmulatorSupport.start();
        owner = new Screen();
        bar = new MenuBar(owner, 0, 300, 40, 20);
        bar.setFont(Font.getDefaultFont());
        // The third number orders an item within its level. The last string is the key that
        // findItem looks up.
        open = new MenuItem("打开", 4, 1, null, "o");
        tools = new MenuItem("工具", 4, 3, null, "t");
        quit = new MenuItem("退出", 4, 7, null, "q");
        home = new MenuItem("主页", 4, 32, open, null);
        url = new MenuItem("网址", 4, 33, open, null);
        copy = new MenuItem("复制", 4, 21, tools, null);
        copyText = new MenuItem("选中文字", 4, 70, copy, null);
        // added out of order: the menu lists them by position
        bar.addItem(quit);
        bar.addItem(url);
        bar.addItem(tools);
        bar.addItem(home);
        bar.addItem(open);
        bar.addItem(copyText);
        bar.addItem(copy);
        // Opens the menu with the cursor on the first top-level row. close() sets state 2.
        bar.state = 1;
    }

    @Test
    public void choosingAnItemInASubmenuReachesItAndLeavingReturnsToItsHead() {
        // 打开 is first and opens a submenu, so it is not an item to run
        assertNull(bar.getSelected());
        // Enters 打开's children with the cursor on the first of them.
        bar.enterSubmenu();
        assertSame(home, bar.getSelected());
        bar.selectNext();
        assertSame(url, bar.getSelected());
        bar.leaveSubmenu();
        // Leaving returns the cursor to the head, 打开, at index 0.
        assertEquals(0, bar.index);
        bar.selectNext();
        bar.selectNext();
        assertSame(quit, bar.getSelected());
    }

    @Test
    public void movingWrapsAroundTheOpenLevel() {
        // Going back from the first row wraps to the last one, 退出.
        bar.selectPrevious();
        assertSame(quit, bar.getSelected());
        bar.selectNext();
        bar.selectNext();
        bar.enterSubmenu();
        // Two levels down: 工具, then 复制, then its only child 选中文字.
        bar.enterSubmenu();
        assertSame(copyText, bar.getSelected());
        // A level with one item wraps onto itself.
        bar.selectNext();
        assertSame(copyText, bar.getSelected());
    }

    @Test
    public void anItemIsListedOnceAndEqualPositionsKeepTheirOrder() {
        MenuItem recommend = new MenuItem("推荐", 4, 33, open, null);
        // Adding home again does not list it twice. recommend shares url's position 33 and is
        // placed after it.
        bar.addItem(home);
        bar.addItem(recommend);
        bar.enterSubmenu();
        bar.selectNext();
        bar.selectNext();
        assertSame(recommend, bar.getSelected());
        // Past the last child the cursor wraps to the first, home.
        bar.selectNext();
        assertSame(home, bar.getSelected());
    }

    @Test
    public void removingTheOpenHeadGoesBackToTheTopAndAHeadWithoutChildrenCanBeRun() {
        // A head with children opens a submenu, so it can't be run.
        assertFalse(bar.canActivate(open));
        bar.enterSubmenu();
        // Removing the open head leaves its submenu. The top level is now 工具 and 退出.
        bar.removeItem(open);
        bar.selectNext();
        assertSame(quit, bar.getSelected());
        bar.removeItem(home);
        bar.removeItem(url);
        // Once its children are removed, 打开 counts as a plain item that can run.
        assertTrue(bar.canActivate(open));
    }

    @Test
    public void findItemLooksUpTopLevelKeys() {
        assertSame(tools, bar.findItem("t"));
        assertNull(bar.findItem("x"));
    }

    @Test
    public void aTapOpensASubmenuHeadAndFocusesAnItem() {
        Font font = Font.getDefaultFont();
        // Each row is the font height plus 4 pixels, e.g. a 16-pixel font gives 20-pixel rows.
        int rowHeight = font.getHeight() + 4;
        // the top level sits on the bar: its last row (退出) ends just above y
        assertSame(quit, bar.itemAt(2, bar.y - 3));
        // A tap also moves the cursor to the row it hits.
        assertSame(quit, bar.getSelected());
        // the first row is 打开, three rows above the bar; tapping it opens its submenu
        int top = bar.y - 3 * rowHeight - 1;
        assertSame(open, bar.itemAt(2, top + 1));
        assertSame(home, bar.getSelected());
        // the submenu stands right of the top level, its first row beside 打开
        int width = Math.max(font.stringWidth("打开"), Math.max(font.stringWidth("工具"), font.stringWidth("退出"))) + 16;
        // The submenu's second row, beside 工具, is 网址.
        assertSame(url, bar.itemAt(width + 2, top + rowHeight + 1));
        assertSame(url, bar.getSelected());
        // Above the top row nothing is hit.
        assertNull(bar.itemAt(2, top - 5));
        bar.close();
        assertEquals(2, bar.state);
        assertNull(bar.itemAt(2, bar.y - 3));
    }

    @Test
    public void aLevelTallerThanTheSpaceAboveTheBarShowsTheRowsAroundTheCursor() {
        int rowHeight = Font.getDefaultFont().getHeight() + 4;
        // room for two of the three top rows
        bar.y = 2 * rowHeight + 1;
        assertSame(open, bar.itemAt(2, 1));
        bar.close();
        bar.state = 1;
        bar.selectNext();
        bar.selectNext();
        assertSame(quit, bar.getSelected());
        // now 工具 and 退出 are shown
        assertSame(tools, bar.itemAt(2, 1));
        // The tap on 工具 opened its submenu on 复制, so one more level down is 选中文字.
        bar.enterSubmenu();
        assertSame(copyText, bar.getSelected());
    }

    @Test
    public void theListShowsOneFolderWithAnUpRow() {
        // Items form a tree through their parent. The fourth argument is "0" for a folder and "1"
        // for a leaf. At first only the top level shows, 新闻 and 搜索.
        FileListView list = new FileListView(0, 20, 240, 100);
        ListItem news = new ListItem("新闻", "a", null, "0", null);
        ListItem sport = new ListItem("体育", "a.b", news, "0", null);
        ListItem page = new ListItem("首页", "a.c", news, "1", null);
        ListItem deep = new ListItem("足球", "a.b.c", sport, "1", null);
        ListItem top = new ListItem("搜索", "s", null, "1", null);
        list.addItem(news);
        list.addItem(sport);
        list.addItem(page);
        list.addItem(deep);
        list.addItem(top);
        assertEquals(2, list.size());
        // Entering 新闻 lists a ".." row followed by its two children.
        list.enter();
        assertEquals("a", list.currentPath);
        assertEquals(3, list.size());
        assertEquals("..", list.itemAt(0).title);
        // The ".." row's parent is the folder being shown.
        assertSame(news, list.itemAt(0).parent);
        list.selectNext();
        // Enters 体育, whose only child 足球 follows the ".." row.
        list.enter();
        assertSame(deep, list.itemAt(1));
        // ".." goes up one level and selects the folder it came from
        list.jumpToStart();
        list.enter();
        assertEquals("a", list.currentPath);
        assertSame(sport, list.getSelected());
        list.jumpToStart();
        list.enter();
        assertNull(list.currentPath);
        assertSame(news, list.getSelected());
        // a leaf is not entered
        list.selectNext();
        list.enter();
        assertNull(list.currentPath);
        // childrenOf and findByPath see all items, not only the folder being shown.
        assertEquals(2, list.childrenOf("a").size());
        assertSame(sport, list.findByPath("a.b"));
    }

    @Test
    public void aPathWithoutItsFolderShowsTheTop() {
        FileListView list = new FileListView(0, 0, 240, 100);
        list.addItem(new ListItem("a", "1", null, "1", null));
        list.currentPath = "gone";
        // A current path that names no folder falls back to the top level.
        list.reload();
        assertNull(list.currentPath);
        assertEquals(1, list.size());
    }

    @Test
    public void pagingMovesByTheVisibleRowsAndTapsFollowTheScroll() {
        int rowHeight = Font.getDefaultFont().getHeight() + 4;
        // The list starts at y 10 and has room for exactly three rows.
        FileListView list = new FileListView(0, 10, 240, rowHeight * 3);
        for (int i = 0; i < 10; i++) {
            list.addItem(new ListItem("row" + i, "" + i, null, "1", null));
        }
        // Paging moves the cursor by the three visible rows, to row 3. That row is drawn third, at
        // y 10 + 2·rowHeight.
        list.scroll(true);
        assertEquals(3, list.selectedIndex);
        assertEquals(10 + 2 * rowHeight, list.selectedY);
        // the first visible row is now row 1
        assertEquals("row1", list.itemAt(5, 10).title);
        // Below the three visible rows nothing is hit.
        assertNull(list.itemAt(5, 10 + 3 * rowHeight));
        list.jumpToEnd();
        assertEquals(9, list.selectedIndex);
        // Paging down stops at the last row, while selectNext wraps to the first.
        list.scroll(true);
        assertEquals(9, list.selectedIndex);
        list.selectNext();
        assertEquals(0, list.selectedIndex);
        // Paging up from the first row stays there and scrolls the list back to the top.
        list.scroll(false);
        assertEquals(0, list.selectedIndex);
        assertEquals(10, list.selectedY);
    }

    @Test
    public void aLandscapeScreenDrawsAndTapsRotated() throws Exception {
        Screen screen = new Screen();
        int w = screen.getWidth();
        int h = screen.getHeight();
        // Upright, coordinates pass through unchanged.
        screen.pointerPressed(5, 7);
        assertEquals("press 5,7", screen.event);
        // turned right (5): the screen is h wide and w high, its (x, y) shows at (w - 1 - y, x)
        screen.landscape = true;
        // With w 240, the tap at (232, 5) maps back to (5, 7).
        screen.pointerPressed(w - 1 - 7, 5);
        assertEquals("press 5,7", screen.event);
        // turned left (6): its (x, y) shows at (y, h - 1 - x)
        screen.textMode = 6;
        screen.pointerDragged(7, h - 1 - 5);
        assertEquals("drag 5,7", screen.event);
        // Keys are passed on as they are, whatever the rotation.
        screen.keyPressed(53);
        assertEquals("key 53", screen.event);
        Image image = Image.createImage(w, h);
        // Turned right, the screen's pixel (0, 0) appears at (w − 1, 0). The red pixel must
        // therefore be at the top right and not at the top left.
        screen.textMode = 5;
        screen.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, w - 1, 0, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertFalse((pixel[0] & 0xFFFFFF) == 0xFF0000);
    }

    @Test
    public void theTickerAlternatesWhileRunningAndIsIdleAfterStop() throws Exception {
        StatusTicker ticker = new StatusTicker();
        // −1 means the ticker is not running.
        assertEquals(-1, ticker.getPhase());
        ticker.start(owner);
        boolean even = false;
        boolean odd = false;
        // Poll for up to 2 s (40 × 50 ms) until both an even and an odd phase have been seen.
        for (int i = 0; i < 40 && !(even && odd); i++) {
            Thread.sleep(50);
            short phase = ticker.getPhase();
            assertTrue(phase >= 0);
            even |= phase % 2 == 0;
            odd |= phase % 2 == 1;
        }
        assertTrue(even && odd);
        ticker.stop();
        assertEquals(-1, ticker.getPhase());
    }
}
