/*
 * Lets the user reassign shortcut keys for a list of browser actions and keeps the choice as a
 * stored setting. Each row pairs a key name with an action. keyPressed turns presses, with an
 * optional '#' prefix, into key names and writes them into the selected row. paint draws the rows,
 * with scrolling kept by adjustScroll, and the commands save, restore defaults or go back. Saved
 * names travel as one '|'-joined string through DownloadStore, and keyToCode turns names back into
 * the key codes handed to the settings canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class KeyMapCanvas extends Canvas implements CommandListener {

    private Display display;
    /**
     * The canvas shown again after Save or Back; on Save its keyMap field receives the rebuilt
     * code table.
     */
    private BrowserCanvas settings;
    /**
     * Rows of {key name, action name}; column 0 is what keyPressed edits and saveKeys stores,
     * column 1 is only displayed. Stays null when the no-argument constructor is used.
     */
    private String[][] keyLabels;
    private int selectedIndex = 0;
    /**
     * Rows of {current code, code from initKeyCodes}, in the same order as keyLabels; only column
     * 0 is rewritten, by loadKeys and on Save, from key names via keyToCode.
     */
    public int[][] keyCodes;
    private int scrollY = 0;
    /**
     * Row pitch in pixels: the default font height plus one, so the selection bar drawn one pixel
     * above the text still fits.
     */
    private int rowHeight = Font.getDefaultFont().getHeight() + 1;
    /**
     * Set by a first '#' press so the next key is named with modifierPrefix; prefixTime records
     * when, for the 50 s expiry.
     */
    private boolean prefixPending = false;
    private long prefixTime;
    /**
     * keyToCode's table spells the prefix as the literal "#+", so names built with this field only
     * resolve to codes while it stays "#+".
     */
    public static String modifierPrefix = "#+";

    /**
     * Number of rows loadKeys may fill; each constructor sets it before calling loadKeys, so
     * parsing stops inside the array bounds.
     */
    private int rowCount = 0;

    /**
     * Builds only the code table, with no labels or commands, so stored key names go straight into
     * codes in column 0.
     */
    public KeyMapCanvas() {
        initKeyCodes();
        rowCount = keyCodes.length;
        loadKeys();
    }

    public KeyMapCanvas(Display display, BrowserCanvas page) {
        this.display = display;
        settings = page;
        // The three commands are told apart in commandAction by type and priority: OK with
        // priority 1 saves, HELP restores defaults, OK with priority 2 goes back.
        Command c = new Command("保存", Command.OK, 1);
        addCommand(c);
        c = new Command("恢复默认", Command.HELP, 1);
        addCommand(c);
        c = new Command("返回", Command.OK, 2);
        addCommand(c);
        setCommandListener(this);
        // Defaults come first, so loadKeys only overwrites the rows a stored string provides.
        initLabels();
        rowCount = keyLabels.length;
        loadKeys();
    }

    private void initLabels() {
        keyLabels = new String[][]{
                    {"0", "菜单"},
                    {"1", "页首/尾"},
                    {"2", "上移"},
                    {"3", "切换窗口"},
                    {"4", "上页"},
                    {"5", "确认"},
                    {"6", "下页"},
                    {"7", "后退"},
                    {"8", "下移"},
                    {"9", "前进"},
                    {"*", "刷新"},
                    {"#+0", "自输"},
                    {"#+1", "推荐"},
                    {"#+2", "书签"},
                    {"#+3", "后台"},
                    {"#+4", "横屏"},
                    {"#+5", "搜索"},
                    {"#+6", "收藏"},
                    {"#+7", "系统"},
                    {"#+8", "图片"},
                    {"#+9", "复制"},
                    {"#+*", "打开滚动消息"},
                    {"#+#", "切状态栏"},
                    {"", "上滑"},
                    {"", "下滑"},
                    {"", "页面属性"},
                    {"", "清除缓存"},
                    {"", "下载"},
                    {"", "首页"},};
    }

    private void initKeyCodes() {
        // Column 0 of the first eleven rows equals KEY_NUM0..KEY_NUM9 and KEY_STAR (48..57 and
        // 42), the same values keyToCode returns for "0".."9" and "*".
        keyCodes = new int[][]{
                    {48, 48},
                    {49, 49},
                    {50, 50},
                    {51, 51},
                    {52, 52},
                    {53, 53},
                    {54, 54},
                    {55, 55},
                    {56, 56},
                    {57, 57},
                    {42, 42},
                    {-1001, -1001},
                    {-1002, -1002},
                    {-1003, -1003},
                    {-1004, -1004},
                    {-1005, -1005},
                    {-1006, -1006},
                    {-1007, -1007},
                    {-1008, -1008},
                    {-1009, -1009},
                    {-1010, -1010},
                    {-1011, -1011},
                    {-1012, -1012},
                    {-1013, -1013},
                    {-1014, -1014},
                    {-1015, -1015},
                    {-1017, -1017},
                    {-1016, -1016},
                    {-1018, -1018},};
    }

    /**
     * Row i sits at y = i * rowHeight in list coordinates and is drawn at y - scrollY.
     */
    public final void paint(Graphics g) {

        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (keyLabels == null) {
            return;
        }

        int y;
        String key;

        for (int i = 0; i < keyLabels.length; i++) {
            // Skips rows that start below the visible bottom; rows above the top are still drawn,
            // at negative y. Example: rowHeight 15, height 100, scrollY 0: row 7 has y 105, and
            // 104 >= 100, so it is skipped.
            if (((y = i * rowHeight) - 1) >= (scrollY + getHeight())) {
                continue;
            }
            // selection bar
            if (i == selectedIndex) {
                g.setColor(0xFF8064);
                g.fillRect(0, y - 1 - scrollY, getWidth(), rowHeight + 1);
            }

            g.setColor(0x0000FF);

            // draw label
            key = keyLabels[i][0];
            // Drawn as "action=>key", so rows with an empty key name end in "=>".
            g.drawString(keyLabels[i][1] + "=>" + key, 2, y - scrollY, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void keyPressed(int keyCode) {
        int keyAction = 0;
        boolean isPrefixed = prefixPending;

        // A pending prefix key expires after 50 seconds.
        long dt = (System.currentTimeMillis() - prefixTime);
        // An expired prefix is dropped here, so a '#' pressed more than 50 s ago is treated as a
        // fresh prefix press and the key after it is stored without the prefix.
        if (dt > 50000) {
            prefixPending = false;
            isPrefixed = false;
        }

        if (!prefixPending && keyCode == KEY_POUND) {
            prefixPending = true;
            prefixTime = System.currentTimeMillis(); // Remember time of prefix
            return;
        } else {
            prefixPending = false;
        }
        // Only codes <= 0 go through getGameAction, so digit keys keep their raw codes (50 for
        // '2') and never match UP or DOWN; they are assigned instead of moving the selection.
        keyAction = keyCode;
        if (keyCode <= 0) {
            keyAction = getGameAction(keyCode);
        }

        // Moving wraps at both ends: DOWN on the last row goes to row 0, and UP on row 0 goes to
        // the last row.
        if (keyAction == DOWN) {
            selectedIndex++;
            if (selectedIndex > (keyLabels.length - 1)) {
                selectedIndex = 0;
            }

            adjustScroll();
            repaint();

            return;
        } else if (keyAction == UP) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = keyLabels.length - 1;
            }

            adjustScroll();
            repaint();
            return;
        }

        if (keyCode > 0)
        {
            // For codes other than the digits, keyToLabel yields the number as text; '#' and '*'
            // are then replaced by their symbols. Example: '#' then '5' gives "#+5", and '#' twice
            // gives "#+#".
            String keyName = (isPrefixed ? modifierPrefix : "") + keyToLabel(keyCode);
            if (keyCode == KEY_POUND) {
                keyName = (isPrefixed ? modifierPrefix : "") + "#";
            }
            if (keyCode == KEY_STAR) {
                keyName = (isPrefixed ? modifierPrefix : "") + "*";
            }

            // the "#+*" shortcut and its row cannot be reassigned
            if ("#+*".equals(keyName) || (selectedIndex == 21)) {
                Notifier.showAlert(MainMenu.display, "该快捷键不能修改!", this);
                return;
            }

            // change the key, swapping with a row that already uses it
            int index = indexOfKey(keyName);
            if (index >= 0) {
                keyLabels[index][0] = keyLabels[selectedIndex][0];
            }
            keyLabels[selectedIndex][0] = keyName;

            repaint();
        }

    }

    /**
     * Digit key constants become "0".."9"; any other code comes back as its decimal text, e.g.
     * KEY_POUND gives "35".
     */
    public static final String keyToLabel(int keyCode) {
        String keyName = keyCode + "";
        if (keyCode == KEY_NUM0) {
            keyName = "0";
        } else if (keyCode == KEY_NUM1) {
            keyName = "1";
        } else if (keyCode == KEY_NUM2) {
            keyName = "2";
        } else if (keyCode == KEY_NUM3) {
            keyName = "3";
        } else if (keyCode == KEY_NUM4) {
            keyName = "4";
        } else if (keyCode == KEY_NUM5) {
            keyName = "5";
        } else if (keyCode == KEY_NUM6) {
            keyName = "6";
        } else if (keyCode == KEY_NUM7) {
            keyName = "7";
        } else if (keyCode == KEY_NUM8) {
            keyName = "8";
        } else if (keyCode == KEY_NUM9) {
            keyName = "9";
        }
        return keyName;
    }

    private int indexOfKey(String key) {
        int index = -1;
        // Scans every row without stopping, so the last match wins; -1 if none matches. key must
        // not be null.
        for (int i = 0; i < keyLabels.length; i++) {
            if (key.equals(keyLabels[i][0])) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Keeps the selected row on screen after a move. Whether the row falls above or below the
     * view, it is scrolled to the top. Example: rowHeight 15, height 100, scrollY 0, selecting row
     * 7: 105 + 15 = 120 > 100, so scrollY becomes 105. Wrapping to row 0 then gives 0 < 105, which
     * resets it to 0.
     */
    private void adjustScroll() {
        if ((selectedIndex * rowHeight) < scrollY) {
            // Overflow to the top
            scrollY = selectedIndex * rowHeight;
        }
        if (((selectedIndex * rowHeight) + rowHeight) > (getHeight() + scrollY)) {
            // Overflow to the bottom
            scrollY = selectedIndex * rowHeight;
        }
    }

    /**
     * Save stores the names, rebuilds keyCodes from the defaults and overwrites column 0 from the
     * names, so rows with empty or unknown names get keyToCode's -9999999. Restore defaults resets
     * only the labels in memory; they are stored only by a later Save.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            if (c.getPriority() == 1) {
                saveKeys();
                initKeyCodes();
                for (int i = 0; i < keyCodes.length; i++) {
                    keyCodes[i][0] = KeyMapCanvas.keyToCode(keyLabels[i][0]);
                }
                settings.keyMap = keyCodes;
                Notifier.showAlert(display, "  保存成功!", settings);
            } else {
                display.setCurrent(settings);
            }
        } else if (c.getCommandType() == Command.HELP) {
            initLabels();
            repaint();
        }
    }

    /**
     * Writes "|" before every name ("|0|1|2..."), so an empty name leaves "||" and each row keeps
     * its position for loadKeys.
     */
    private void saveKeys() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keyLabels.length; i++) {
            sb.append("|");
            sb.append(keyLabels[i][0]);
        }
        DownloadStore.putSetting("keymap", sb.toString());
    }

    /**
     * Returns early when nothing is stored or the text has no "|".
     */
    private void loadKeys() {

        String keyStr = DownloadStore.getSetting("keymap");
        if (keyStr == null || keyStr.length() == 0) {
            return;
        }
        if (keyStr.indexOf("|") == -1) {
            return;
        }
        int row = 0;
        // Each pass drops the text through the next "|", then takes everything up to the following
        // "|" or the end. "|8|1" fills row 0 with "8" and row 1 with "1". It stops after rowCount
        // rows or when no "|" remains, so a shorter string leaves later rows at their defaults.
        while (true) {

            int index = keyStr.indexOf("|");
            if (index != -1) {
                keyStr = keyStr.substring(index + 1);
            } else {
                break;
            }
            index = keyStr.indexOf("|");
            String keyValue;
            if (index > -1) {
                keyValue = keyStr.substring(0, index);
            } else {
                keyValue = keyStr;
            }

            // change the key
            if (keyLabels != null) {
                keyLabels[row][0] = keyValue;
            }
            if (keyCodes != null) {
                keyCodes[row][0] = keyToCode(keyValue);
            }

            row++;
            if (row >= rowCount) {
                break;
            }

        }
    }

    /**
     * Only names with an entry in this table get a code; the names of the rows after "#+#" have
     * none.
     */
    public static final int keyToCode(String keyName) {
        String[][] keyMap = new String[][]{
                    {"0", String.valueOf(KEY_NUM0)},
                    {"1", String.valueOf(KEY_NUM1)},
                    {"2", String.valueOf(KEY_NUM2)},
                    {"3", String.valueOf(KEY_NUM3)},
                    {"4", String.valueOf(KEY_NUM4)},
                    {"5", String.valueOf(KEY_NUM5)},
                    {"6", String.valueOf(KEY_NUM6)},
                    {"7", String.valueOf(KEY_NUM7)},
                    {"8", String.valueOf(KEY_NUM8)},
                    {"9", String.valueOf(KEY_NUM9)},
                    {"*", String.valueOf(KEY_STAR)},
                    {"#+0", "-1001"},
                    {"#+1", "-1002"},
                    {"#+2", "-1003"},
                    {"#+3", "-1004"},
                    {"#+4", "-1005"},
                    {"#+5", "-1006"},
                    {"#+6", "-1007"},
                    {"#+7", "-1008"},
                    {"#+8", "-1009"},
                    {"#+9", "-1010"},
                    {"#+*", "-1011"},
                    {"#+#", "-1012"},};

        // Returned when the name is not in the table, including the empty names of the last six
        // rows.
        int keyCode = -9999999;
        for (int i = 0; i < keyMap.length; i++) {
            if (keyMap[i][0].equals(keyName)) {
                keyCode = Integer.parseInt(keyMap[i][1]);
                break;
            }
        }
        return keyCode;
    }
}
