import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Lists recommended sites as a tree of folders and pages between a title bar and a soft-key menu
 * bar, and opens or searches the chosen entry through the browser canvas.
 */
public final class RecommendScreen extends BaseScreen implements CommandListener {

    private BrowserCanvas controller;
    private Display display;
    private Form resultForm;
    private TextField keywordField;
    private MenuBar menuBar;
    private FileListView itemList;
    private MenuItem okButton;
    private MenuItem backButton;

    private Image folderIcon;
    private Image pageIcon;

    private int screenHeight;
    private int screenWidth;
    private int titleHeight;
    private int lastPointerY;

    private Command queryCommand;
    private Command cancelCommand;
    private Command copyCommand;
    private Command pasteCommand;

    public final int getItemCount() {
        return itemList.size();
    }

    /**
     * Builds the list area one title height below the top and one above the bottom, so the two
     * bars never overlap it.
     */
    public RecommendScreen(BrowserCanvas browser, Display display) {
        queryCommand = new Command("查询", Command.OK, 1);
        cancelCommand = new Command("取消", Command.CANCEL, 2);
        copyCommand = new Command("复制", Command.OK, 4);
        pasteCommand = new Command("粘贴", Command.OK, 3);
        okButton = new MenuItem("确定", Command.OK, 0, null, null);
        backButton = new MenuItem("返回", Command.CANCEL, 0, null, null);
        controller = browser;
        pageIcon = Notifier.loadImage("/4.png");
        folderIcon = Notifier.loadImage("/3.png");
        landscape = browser.landscape;
        textMode = browser.textMode;
        this.display = display;
        setFullScreenMode(browser.fullScreenMode);
        initSize();
        // Bar height is the font height plus 3 pixels; with a 16-pixel font both bars are 19
        // pixels tall and the list gets screenHeight minus 38.
        titleHeight = browser.font.getHeight() + 3;
        itemList = new FileListView(0, titleHeight, screenWidth, screenHeight - 2 * titleHeight);
        itemList.font = browser.font;
        int buttonWidth = browser.font.stringWidth("菜单") + 7;
        menuBar = new MenuBar(this, 0, screenHeight - titleHeight, buttonWidth, titleHeight);
        menuBar.setFont(controller.font);
        menuBar.setSoftKeys(okButton, backButton);
        loadItems();
        // With no stored recommendations the browser is asked to fetch them through the
        // custom_update command instead.
        if (getItemCount() < 1 && browser != null) {
            sendUpdateCommand(browser);
        }
        System.gc();
    }

    private void sendUpdateCommand(BrowserCanvas browser) {
        browser.menuItems = new NameValue[1];
        browser.menuItems[0] = new NameValue("command", "custom_update");
        browser.reload();
    }

    private void initSize() {
        screenHeight = controller.canvasHeight;
        screenWidth = controller.canvasWidth;
        if (controller.landscape) {
            viewHeight = screenHeight;
            viewWidth = screenWidth;
        }
    }

    /**
     * Taps inside the list select the item under the finger and act as key 53; taps on empty list
     * space scroll toward the tap. Taps on the bottom bar map to the left or right soft key by
     * button width.
     */
    public final void onPointerPressed(int x, int y) {
        lastPointerY = y;

        if (y > titleHeight && y < (screenHeight - titleHeight)) {
            ListItem item;
            if ((item = itemList.itemAt(x, y)) != null) {
                itemList.select(item);
                handleKeyAction(KEY_NUM5);
                refresh();
            } else {
                // Compares the list's top edge with the tap position to pick a scroll direction; a
                // tap exactly at the top scrolls nowhere.
                if (itemList.selectedY > y) {
                    itemList.scroll(false);
                } else if (itemList.selectedY < y) {
                    itemList.scroll(true);
                }
                refresh();
            }
            return;
        }
        if (y >= (screenHeight - titleHeight)) {
            if (x < menuBar.softKeyWidth) {
                handleKeyAction(Notifier.leftSoftKey);
                return;
            }
            if (x > screenWidth - menuBar.softKeyWidth) {
                handleKeyAction(Notifier.rightSoftKey);
                return;
            }
        }
    }

    /**
     * Scrolls one step per drag event in the direction of movement compared with the last press;
     * the stored press position is not updated here.
     */
    public final void onPointerDragged(int x, int y) {
        if (y > lastPointerY) {
            itemList.scroll(true);
        } else if (y < lastPointerY) {
            itemList.scroll(false);
        }
        refresh();
    }

    public final void onKeyPressed(int keyCode) {
        handleKeyAction(keyCode);
    }

    /**
     * Each key is checked against both its game action and a numeric key code, so phones without
     * game-action mapping still work.
     */
    public final void handleKeyAction(int keyCode) {
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
            // A sentinel that matches no game action, so only the raw key code is tested when
            // getGameAction throws.
            gameAction = -9993999;
        }

        // Fire, key 5 or left soft key: entries whose type is not "1" (folders) are entered; pages
        // are opened, or shown a search form when "google" appears after the first character of
        // the URL.
        if ((gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == Notifier.leftSoftKey)) {
            ListItem item = itemList.getSelected();
            if (item == null || !item.type.equals("1")) {
                itemList.enter();
            } else if (controller != null) {
                if (item.url.indexOf("google") > 0) {
                    showSearchForm();
                } else {
                    openItem(item);
                }
            }
        }
        if ((gameAction == DOWN || keyCode == KEY_NUM8)) {
            itemList.selectNext();
        }
        if ((gameAction == UP || keyCode == KEY_NUM2)) {
            itemList.selectPrevious();
        }
        if ((gameAction == LEFT || keyCode == KEY_NUM4)) {
            itemList.scroll(false);
        }
        if ((gameAction == RIGHT || keyCode == KEY_NUM6)) {
            itemList.scroll(true);
        }
        if (keyCode == KEY_NUM3) {
            itemList.jumpToEnd();
        }
        if (keyCode == KEY_NUM1) {
            itemList.jumpToStart();
        }

        // The right soft key leaves this screen; menuBar is cleared here, so paintScreen must not
        // run on this instance afterwards.
        if (keyCode == Notifier.rightSoftKey) {
            System.gc();
            menuBar = null;
            display.setCurrent(controller);
        }
        refresh();
    }

    /**
     * Entries marked with a leading '*' open as a plain http link; all others go to the browser as
     * a command that reloads the page.
     */
    private void openItem(ListItem item) {
        String url = item.url;
        boolean mustUpdate = false;

        // A leading '*' marks a direct external address
        if (DownloadStore.externalLinks && url.startsWith("*")) {
            String host = url.substring(1);
            url = "http://" + host;
            mustUpdate = true;
        }

        if (mustUpdate) {
            controller.openLink(url, true);
        } else {
            controller.menuItems = new NameValue[1];
            controller.menuItems[0] = new NameValue("command", url);
            controller.reload();
        }
        display.setCurrent(controller);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == queryCommand) {
            submitQuery();
        } else if (command == cancelCommand) {
            display.setCurrent(RecommendScreen.this);
        } else if (command == copyCommand) {
            copyKeyword();
        } else if (command == pasteCommand) {
            pasteKeyword();
        }
    }

    /**
     * Sends the selected entry's URL as the command together with the trimmed keyword; a blank
     * keyword shows a message and nothing is sent.
     */
    private void submitQuery() {
        if (keywordField.getString().trim().equals("")) {
            Notifier.showAlert(display, "不能填空!", null);
            return;
        }

        controller.menuItems = new NameValue[2];
        controller.menuItems[0] = new NameValue("command", itemList.getSelected().url);
        controller.menuItems[1] = new NameValue("keyword", keywordField.getString().trim());
        controller.reload();
        display.setCurrent(controller);
    }

    private void copyKeyword() {
        String str = keywordField.getString();
        controller.app.copyText(str, resultForm);
    }

    private void pasteKeyword() {
        ClipboardForm clipboardForm = new ClipboardForm(display, resultForm, keywordField);
        display.setCurrent(clipboardForm);
    }

    /**
     * Builds a fresh form each time, titled after the selected entry, with a 512-character keyword
     * field.
     */
    private void showSearchForm() {
        resultForm = new Form(itemList.getSelected().title);
        keywordField = new TextField(itemList.getSelected().title, "", 512, TextField.ANY);
        resultForm.addCommand(cancelCommand);
        resultForm.addCommand(queryCommand);
        resultForm.addCommand(copyCommand);
        resultForm.addCommand(pasteCommand);
        resultForm.append(keywordField);
        resultForm.setCommandListener(this);
        display.setCurrent(resultForm);
    }

    /**
     * Sorts in place by ascending level with a simple exchange sort; null slots are skipped and
     * stay where they are, and null or empty input gives an empty array.
     */
    private SearchItem[] sortItems(SearchItem[] items) {
        if (items == null || items.length == 0) {
            return new SearchItem[0];
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                for (int j = i + 1; items.length - j > 0; j++) {
                    if (items[j] != null) {
                        if (items[i].level > items[j].level) {
                            SearchItem tmp = items[i];
                            items[i] = items[j];
                            items[j] = tmp;
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * Records with neither four nor five fields leave a null slot, which later steps skip.
     */
    private void loadItems() {
        String data;
        if ((data = DownloadStore.getFavoriteData()) == null || data.length() == 0){
            return;
        }

        // Records are separated by '`', fields by '|': path|tag|label|level[|url]
        String lines[] = Notifier.split(data, "`");
        SearchItem items[] = new SearchItem[lines.length];
        for (int i = 0; i < lines.length; i++) {
            SearchItem item = new SearchItem();
            String fields[];
            if ((fields = Notifier.split(lines[i], "|")).length == 4) {
                item.path = fields[0];
                item.tag = fields[1];
                item.label = fields[2];
                item.level = Notifier.parseInt(fields[3]);
                Notifier.split(item.path, ".");
                items[i] = item;
            } else if (fields.length == 5) {
                item.path = fields[0];
                item.tag = fields[1];
                item.label = fields[2];
                item.url = fields[4];
                item.level = Notifier.parseInt(fields[3]);
                Notifier.split(item.path, ".");
                items[i] = item;
            }
        }
        // Folders (tag "2") are added before pages (tag "1"), so a page can find its parent folder
        // by path.
        SearchItem[] sorted = sortItems(items);
        addItems(sorted, "2");
        addItems(sorted, "1");
    }

    private void addItems(SearchItem[] items, String type) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null || !items[i].tag.equals(type)) {
                continue;
            }
            // The parent path is everything before the last dot; a path with no dot, or one
            // starting with a dot, gets a null parent. For "a.b.c" the parent is "a.b".
            String path = items[i].path;
            int lastDot = path.lastIndexOf('.');
            String parentPath = null;
            if (lastDot > 0) {
                parentPath = path.substring(0, lastDot);
            }
            ListItem parent = itemList.findByPath(parentPath);
            // Tag "2" entries become folders, the rest pages
            String itemType = type.equals("2") ? "0" : "1";
            ListItem element = null;
            // When external links are enabled and a URL is present, the '*' prefix stores the URL
            // in place of the path; openItem reads that marker.
            if (DownloadStore.externalLinks && items[i].url != null && items[i].url.length() > 0) {
                String url = "*" + items[i].url;
                element = new ListItem(items[i].label, url, parent, itemType, itemType.equals("0") ? folderIcon : pageIcon);
            } else {
                element = new ListItem(items[i].label, path, parent, itemType, itemType.equals("0") ? folderIcon : pageIcon);
            }
            itemList.addItem(element);
        }
    }

    /**
     * The list is painted first and the clip is reset afterwards, so the bars and divider lines
     * are drawn over any list overflow.
     */
    public final void paintScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight - titleHeight);
        itemList.paint(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setStrokeStyle(Graphics.SOLID);
        Notifier.fillBar(MainMenu.paletteColors[0], g, null, 0, screenWidth, 0, titleHeight);
        // The bottom bar is filled one pixel taller than the top bar so it reaches the screen
        // edge.
        Notifier.fillBar(MainMenu.paletteColors[0], g, null, 0, screenWidth, screenHeight - titleHeight, titleHeight + 1);
        g.setColor(0x999999);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(0, titleHeight, screenWidth, titleHeight);
        g.drawLine(0, (screenHeight - titleHeight), screenWidth, screenHeight - titleHeight);
        g.setColor(MainMenu.paletteColors[22]);
        g.setFont(controller.font);
        g.drawString("推荐网站", 2, 1, Graphics.TOP | Graphics.LEFT);
        menuBar.paint(g);
    }

    private void refresh() {
        redraw();
    }

    private static final class SearchItem {

        public String tag;
        public String label;
        public String path;
        public int level;
        public String url;
    }
}
