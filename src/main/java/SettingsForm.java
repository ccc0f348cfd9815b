/*
 * Builds a two-screen settings editor for the browser: a main form of general options and an
 * advanced form, both filled from DownloadStore's static fields. The constructor loads the store,
 * then buildMainForm adds the main controls and calls loadValues and then buildAdvancedForm, which
 * ends in fillAdvancedValues. The advanced form's Confirm command checks its inputs and copies
 * them into private fields. Save then writes those fields and the main-form controls back to
 * DownloadStore and calls its save. This object listens to the main form, the advanced form and
 * the confirmation form that showConfirm builds for the restore-defaults and defragment actions.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Main settings screen with a second advanced form; the advanced form's edits are held in this
 * object's fields and only reach DownloadStore when Save runs saveSettings.
 */
public final class SettingsForm extends Form implements CommandListener {

    /**
     * commandAction tells commands apart by identity. The start command serves both confirmation
     * dialogs, which are told apart by the confirmation form's title.
     */
    private Command saveCommand = new Command("保存", Command.OK, 1);
    private Command backCommand = new Command("返回", Command.CANCEL, 1);
    private Command defragCommand = new Command("碎片整理", Command.OK, 5);
    private Command resetCommand = new Command("恢复默认", Command.OK, 6);
    /**
     * Start and exit are placed only on the confirmation form built by showConfirm; exit leads
     * back to this main form.
     */
    private Command startCommand = new Command("开始", Command.OK, 1);
    private Command exitCommand = new Command("退出", Command.CANCEL, 1);
    private Command advancedCommand = new Command("高级设置", Command.OK, 4);
    /**
     * Confirm and cancel belong to the advanced form. Confirm keeps its edits in fields, and
     * cancel simply returns to the main form.
     */
    private Command confirmCommand = new Command("确定", Command.OK, 1);
    private Command cancelCommand = new Command("取消", Command.CANCEL, 1);

    private Display display;

    /**
     * Loaded from DownloadStore.historySize in loadValues and written back by saveSettings.
     */
    private TextField cacheSizeField = new TextField("Cache设置", null, 5,
            TextField.NUMERIC);

    private ChoiceGroup cookieGroup = new ChoiceGroup("Cookie设置",
            Choice.MULTIPLE);

    /**
     * Entry 0 stands for DownloadStore.proxyMode being true and entry 1 for false. Save reads only
     * whether entry 0 is selected.
     */
    private ChoiceGroup networkGroup = new ChoiceGroup("联网方式",
            Choice.EXCLUSIVE);

    private ChoiceGroup javaScriptGroup = new ChoiceGroup("JavaScript设置",
            Choice.MULTIPLE);

    private ChoiceGroup imageGroup = new ChoiceGroup("图片设置",
            Choice.EXCLUSIVE);

    private ChoiceGroup fontGroup = new ChoiceGroup("字体设置",
            Choice.EXCLUSIVE);

    /**
     * Its entries are built from pagingSizes in the same order, so a selected index is also an
     * index into that array.
     */
    private ChoiceGroup pagingGroup = new ChoiceGroup("文字分段", Choice.EXCLUSIVE);

    private Form advancedForm = new Form("高级设置");

    private TextField scrollBarWidthField = new TextField("滚动条宽度", null, 2,
            TextField.NUMERIC);

    private ChoiceGroup smoothScrollGroup = new ChoiceGroup("平滑滚动",
            Choice.MULTIPLE);

    private TextField maxDownloadField = new TextField("网关最大下载量(K)", null, 3,
            TextField.NUMERIC);

    /**
     * Reset to 300 by fillAdvancedValues when outside -999..999. Confirm stores whatever the
     * three-digit field parses to.
     */
    private int maxDownloadKb = 300;

    private ChoiceGroup timeZoneGroup = new ChoiceGroup("时区设置",
            Choice.EXCLUSIVE);

    /**
     * Whole hours added to the device clock. Confirm stores it as chosen hour minus device hour,
     * so it ranges from -23 to 23.
     */
    private int timeZoneOffset = 0;

    private ChoiceGroup landscapeGroup = new ChoiceGroup("横屏设置",
            Choice.EXCLUSIVE);

    /**
     * Holds the landscape group's index (0 or 1) and is saved as DownloadStore.landscapeMode.
     */
    private int scrollDirection = 0;

    private ChoiceGroup securityGroup = new ChoiceGroup("安全设置",
            Choice.MULTIPLE);

    private TextField passwordField = new TextField("密码:", "", 10,
            TextField.PASSWORD);

    /**
     * Set to the trimmed password when protection is ticked on Confirm, otherwise to an empty
     * string.
     */
    private String passwordValue;

    private boolean passwordProtected;

    private ChoiceGroup skinGroup = new ChoiceGroup("皮肤设置", Choice.EXCLUSIVE);

    private int skinIndex = 0;

    private boolean hideTaskbar;

    private ChoiceGroup hideTaskbarGroup = new ChoiceGroup("隐藏任务栏",
            Choice.MULTIPLE);

    private ChoiceGroup fullScreenGroup = new ChoiceGroup("全屏浏览",
            Choice.MULTIPLE);

    private ChoiceGroup savePasswordGroup = new ChoiceGroup("保存登录密码",
            Choice.MULTIPLE);

    private ChoiceGroup autoLoginGroup = new ChoiceGroup("自动登录",
            Choice.MULTIPLE);

    private ChoiceGroup wapDirectGroup = new ChoiceGroup("使用WAP直联",
            Choice.MULTIPLE);

    private boolean wapDirect = true;

    /**
     * These two flags and the one below are snapshots taken by loadValues, which applyDisplayMode
     * compares against the current choices.
     */
    private boolean originalHideTaskbar;

    private boolean originalFullScreen;

    private ChoiceGroup browserGroup = new ChoiceGroup("浏览器识别",
            Choice.EXCLUSIVE);

    private ChoiceGroup uaGroup = new ChoiceGroup("UA类型", Choice.EXCLUSIVE);

    private ChoiceGroup connectionGroup = new ChoiceGroup("网络连接设置",
            Choice.MULTIPLE);

    private ChoiceGroup smallScreenGroup = new ChoiceGroup("小屏幕优化",
            Choice.MULTIPLE);

    private ChoiceGroup backgroundGroup = new ChoiceGroup("背景色设置",
            Choice.EXCLUSIVE);

    /**
     * A NUMERIC field, so a custom colour is typed in decimal. Eight digits are enough for the
     * largest accepted value, 16777215 (0xffffff).
     */
    private TextField customBackgroundField = new TextField(
            "自定义背景色(如此处填写,则以此为准)", null, 8, TextField.NUMERIC);

    /**
     * Its label is set in fillAdvancedValues to show the accepted range, which depends on the heap
     * size at that moment.
     */
    private TextField memoryField = new TextField("", null, 8, TextField.NUMERIC);

    private TextField lineSpacingField = new TextField("显示行距", null, 1,
            TextField.NUMERIC);

    private int lineSpacing;

    /**
     * Bytes kept back from the total heap. The memory field shows the heap minus this amount, in
     * K.
     */
    private long reservedMemory = 8000L;

    /**
     * Snapshot taken in fillAdvancedValues. Confirm's range check uses this snapshot, not a fresh
     * reading.
     */
    private long totalMemory;

    /**
     * Held as an RGB int. Any value outside the preset table is shown in the custom field.
     */
    private int backgroundColor = 0xffffff;

    private int browserType = 0;

    /**
     * Index into uaGroup. Value 1 is the fallback whenever a stored index lies outside the group.
     */
    private int uaType = 1;

    private int scrollBarWidth;

    /**
     * Reused for two purposes: the displayed hour in fillAdvancedValues and the plain device hour
     * during Confirm.
     */
    private int currentHour = 0;

    private StringItem messageItem;

    /**
     * Null until showConfirm first runs. The start command reads its title, so start can only
     * arrive after one of the dialogs has been built.
     */
    private Form messageForm;

    public BrowserCanvas owner;

    /**
     * Page-split sizes in K, where 0 means no splitting. pagingIndex and saveSettings translate
     * between these sizes and group indexes.
     */
    private int[] pagingSizes = {0, 8, 15, 25, 50, 100, 200};

    private ChoiceGroup previewGroup = new ChoiceGroup("预读类型",
            Choice.EXCLUSIVE);

    private ChoiceGroup compressionGroup = new ChoiceGroup("使用压缩",
            Choice.MULTIPLE);

    private ChoiceGroup downloadGroup = new ChoiceGroup("下载类型",
            Choice.EXCLUSIVE);

    public SettingsForm(Display display, BrowserCanvas owner,
                        boolean isStart) {

        super("系统设置");
        this.display = display;
        this.owner = owner;
        // Save and Back are registered here. buildMainForm adds Save again along with the reset,
        // defragment and advanced commands.
        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
        // The settings must be loaded before buildMainForm, because loadValues reads them.
        DownloadStore.load();
        buildMainForm();
    }

    /**
     * Copies DownloadStore's static values into this object's fields and the main-form controls.
     * It must run after the choice groups have their entries: a ChoiceGroup throws
     * IndexOutOfBoundsException for an index outside its size.
     */
    private void loadValues() {
        this.passwordValue = DownloadStore.password;
        this.passwordProtected = DownloadStore.passwordRequired;
        this.scrollDirection = DownloadStore.landscapeMode;
        this.timeZoneOffset = DownloadStore.timeZoneOffset;
        this.skinIndex = DownloadStore.paletteIndex;
        this.reservedMemory = DownloadStore.memoryReserve;
        this.scrollBarWidth = DownloadStore.scrollBarWidth;
        this.backgroundColor = DownloadStore.backgroundColor;
        this.browserType = DownloadStore.browserType;
        this.uaType = DownloadStore.userAgentIndex;
        this.lineSpacing = DownloadStore.lineGap;
        this.wapDirect = DownloadStore.wapDirect;
        this.originalFullScreen = DownloadStore.fullScreen;
        // Snapshot of the display flags that applyDisplayMode later compares against. A later call
        // to this method refreshes the snapshot.
        this.originalHideTaskbar = DownloadStore.hideTaskbar;
        this.maxDownloadKb = DownloadStore.maxDownloadKb;
        this.hideTaskbar = DownloadStore.hideTaskbar;
        this.cacheSizeField.setString(String.valueOf(DownloadStore.historySize));
        if (DownloadStore.proxyMode) {
            this.networkGroup.setSelectedIndex(0, true);
        } else {
            this.networkGroup.setSelectedIndex(1, true);
        }
        // Each MULTIPLE group here has one entry, so its index 0 carries a single boolean setting.
        this.connectionGroup.setSelectedIndex(0, DownloadStore.resumeEnabled);
        this.fontGroup.setSelectedIndex(DownloadStore.fontMode, true);
        this.imageGroup.setSelectedIndex(DownloadStore.imageMode, true);
        // A stored split size missing from pagingSizes selects entry 0, which means no splitting.
        this.pagingGroup.setSelectedIndex(pagingIndex(), true);
        this.cookieGroup.setSelectedIndex(0, DownloadStore.cookieMode);
        this.javaScriptGroup.setSelectedIndex(0, DownloadStore.jsMode);
        this.smallScreenGroup.setSelectedIndex(0, DownloadStore.smallScreen);
        this.smoothScrollGroup.setSelectedIndex(0, DownloadStore.smoothScrollEnabled);
        this.fullScreenGroup.setSelectedIndex(0, DownloadStore.fullScreen);
        this.previewGroup.setSelectedIndex(DownloadStore.navMode, true);
    }

    private void buildMainForm() {
        setCommandListener(this);
        addCommand(saveCommand);
        addCommand(resetCommand);
        addCommand(defragCommand);
        addCommand(advancedCommand);
        append(cacheSizeField);
        networkGroup.append("移动梦网方式", null);
        networkGroup.append("直连互联网", null);
        append(networkGroup);
        append(connectionGroup);
        // The entry is added after the group is already on the form. That is harmless, since only
        // the group's size matters to loadValues.
        connectionGroup.append("二次连接", null);
        fontGroup.append("小字体", null);
        fontGroup.append("中字体", null);
        fontGroup.append("大字体", null);
        append(fontGroup);
        imageGroup.append("无图", null);
        imageGroup.append("微缩", null);
        imageGroup.append("低彩", null);
        imageGroup.append("标准", null);
        imageGroup.append("全彩", null);
        append(imageGroup);
        int i;
        // One label per size, for example 8 becomes "8K" and 0 becomes "不分段", keeping index i tied
        // to pagingSizes[i].
        for (i = 0; i < pagingSizes.length; i++) {
            if (pagingSizes[i] == 0) {
                pagingGroup.append("不分段", null);
            } else {
                pagingGroup.append(new StringBuffer().append(pagingSizes[i])
                        .append("K").toString(), null);
            }
        }
        append(pagingGroup);
        cookieGroup.append("使用Cookie", null);
        append(cookieGroup);
        javaScriptGroup.append("支持JavaScript", null);
        append(javaScriptGroup);
        smallScreenGroup.append("小屏幕优化", null);
        append(smallScreenGroup);
        smoothScrollGroup.append("平滑滚动", null);
        append(smoothScrollGroup);
        fullScreenGroup.append("全屏浏览", null);
        append(fullScreenGroup);
        savePasswordGroup.append("保存登录密码", null);
        append(savePasswordGroup);
        // These two boxes are set only here, not in loadValues, so restoreDefaults' later reload
        // leaves them as they were.
        savePasswordGroup.setSelectedIndex(0, DownloadStore.savePassword);
        autoLoginGroup.append("自动登录", null);
        append(autoLoginGroup);
        autoLoginGroup.setSelectedIndex(0, DownloadStore.autoLogin);
        previewGroup.append("关闭预读", null);
        previewGroup.append("预读文字", null);
        previewGroup.append("预读文字和图片", null);
        append(previewGroup);
        // Runs only after every main-form group has its entries, then builds the advanced form,
        // whose values depend on the fields set here.
        loadValues();
        buildAdvancedForm();
    }

    /**
     * Fills the advanced controls from the fields, first replacing out-of-range values with
     * defaults. Called once while building and again after defaults are restored.
     */
    private void fillAdvancedValues() {
        this.hideTaskbarGroup.setSelectedIndex(0, this.hideTaskbar);
        this.browserGroup.setSelectedIndex(this.browserType, true);
        // Only indexes 0 to 3 exist in uaGroup. Anything else is replaced by 1 and kept in the
        // field.
        if (this.uaType >= this.uaGroup.size() || this.uaType < 0) {
            this.uaType = 1;
        }
        this.uaGroup.setSelectedIndex(this.uaType, true);
        this.wapDirectGroup.setSelectedIndex(0, this.wapDirect);
        this.skinGroup.setSelectedIndex(this.skinIndex, true);
        this.landscapeGroup.setSelectedIndex(this.scrollDirection, true);
        this.lineSpacingField.setString(new StringBuffer().append(
                this.lineSpacing).append("").toString());
        // Known colours map to their preset entry and leave the custom field empty. Any other
        // colour selects entry 0 and is shown as a decimal number in the custom field instead.
        this.customBackgroundField.setString("");
        if (this.backgroundColor == 0xe6e6e6) {
            this.backgroundGroup.setSelectedIndex(1, true);
        } else if (this.backgroundColor == 0xdfffff) {
            this.backgroundGroup.setSelectedIndex(2, true);
        } else if (this.backgroundColor == 0xf8bcfe) {
            this.backgroundGroup.setSelectedIndex(3, true);
        } else if (this.backgroundColor == 0x000000) {
            this.backgroundGroup.setSelectedIndex(4, true);
        } else if (this.backgroundColor == 0xffffff) {
            this.backgroundGroup.setSelectedIndex(0, true);
        } else if (this.backgroundColor == 0xd4d4d4) {
            this.backgroundGroup.setSelectedIndex(5, true);
        } else {
            this.backgroundGroup.setSelectedIndex(0, true);
            this.customBackgroundField.setString(new StringBuffer().append(
                    this.backgroundColor).append("").toString());
        }
        // Device-local time. Hour and minute are read from the same Calendar so they belong to one
        // moment.
        Calendar cal = Calendar.getInstance();
        this.currentHour = cal.get(Calendar.HOUR_OF_DAY);
        // The offset is added and wrapped round the clock: 3 at device hour 22 gives 1, and -1 at
        // hour 0 gives 23. A sum still below 0, from an offset the form never stores, is turned
        // back into the device hour by the check below.
        this.currentHour = (this.currentHour + this.timeZoneOffset + 24) % 24;
        // The minute is appended without zero padding, so at 14:05 the entries read 0:5 through
        // 23:5.
        int minute = cal.get(Calendar.MINUTE);
        // the list is rebuilt on every call so entries are not duplicated
        this.timeZoneGroup.deleteAll();
        // Entry i stands for hour i, so selecting currentHour marks the adjusted hour.
        int hour = 0;
        for (; hour < 24; hour++) {
            this.timeZoneGroup.append(new StringBuffer()
                    .append(hour).append(":").append(minute)
                    .toString(), null);
        }
        if (this.currentHour < 0 || this.currentHour >= 24) {
            this.currentHour = cal.get(Calendar.HOUR_OF_DAY);
        }
        this.timeZoneGroup.setSelectedIndex(this.currentHour, true);
        // The field holds two characters, so a stored width outside -99..99 could not be shown and
        // falls back to 2.
        if (this.scrollBarWidth > 99 || this.scrollBarWidth < -99) {
            this.scrollBarWidth = 2;
        }
        this.scrollBarWidthField.setString(String.valueOf(this.scrollBarWidth));
        if (this.maxDownloadKb > 999 || this.maxDownloadKb < -999) {
            this.maxDownloadKb = 300;
        }
        this.maxDownloadField.setString(Notifier.concat("",
                String.valueOf(this.maxDownloadKb)));
        // Heap size in bytes. For a total of 4,096,000 the label reads 2000-3992K, and with the
        // default 8000-byte reservation the field shows 3992.
        this.totalMemory = Runtime.getRuntime().totalMemory();
        this.memoryField.setLabel(Notifier.join("最大使用内存(",
                String.valueOf(this.totalMemory / 2048L), "-",
                String.valueOf((this.totalMemory - 8000L) / 1024L), "K)"));
        this.memoryField.setString(String
                .valueOf((this.totalMemory - this.reservedMemory) / 1024L));
        this.securityGroup.setSelectedIndex(0, this.passwordProtected);
        this.passwordField.setString(this.passwordValue);
        // These two are read straight from DownloadStore, not from fields, so Confirm never
        // touches them. Save reads the controls directly.
        this.compressionGroup.setSelectedIndex(0, DownloadStore.unzipEnabled);
        this.downloadGroup.setSelectedIndex(DownloadStore.downloadMode, true);
    }

    /**
     * Adds the advanced controls in a fixed order; the index of each entry is the stored value.
     * Times and values are filled last by fillAdvancedValues.
     */
    private void buildAdvancedForm() {
        this.advancedForm.addCommand(this.cancelCommand);
        this.advancedForm.addCommand(this.confirmCommand);
        this.advancedForm.setCommandListener(this);
        this.hideTaskbarGroup.append("隐藏任务栏", null);
        this.advancedForm.append(this.hideTaskbarGroup);
        this.browserGroup.append("Web", null);
        this.browserGroup.append("Wap", null);
        this.advancedForm.append(this.browserGroup);
        this.downloadGroup.append("断点续传下载", null);
        this.downloadGroup.append("调用wap浏览器", null);
        this.advancedForm.append(downloadGroup);
        this.uaGroup.append("不发送UA", null);
        this.uaGroup.append("标准类型", null);
        this.uaGroup.append("特殊类型1", null);
        this.uaGroup.append("特殊类型2", null);
        this.advancedForm.append(this.uaGroup);
        this.wapDirectGroup.append("使用WAP直联", null);
        this.advancedForm.append(this.wapDirectGroup);
        this.skinGroup.append("标准", null);
        this.skinGroup.append("淡色", null);
        this.skinGroup.append("淡紫色", null);
        this.skinGroup.append("黑色", null);
        this.skinGroup.append("桔黄色", null);
        this.skinGroup.append("青色", null);
        this.advancedForm.append(this.skinGroup);
        this.landscapeGroup.append("向左横", null);
        this.landscapeGroup.append("向右横", null);
        this.advancedForm.append(this.landscapeGroup);
        this.advancedForm.append(this.lineSpacingField);
        // Index order here must match both colour tables: 0 white (0xffffff), 1 0xe6e6e6, 2
        // 0xdfffff, 3 0xf8bcfe, 4 black, 5 0xd4d4d4.
        this.backgroundGroup.append("无", null);
        this.backgroundGroup.append("标准", null);
        this.backgroundGroup.append("浅绿", null);
        this.backgroundGroup.append("浅紫", null);
        this.backgroundGroup.append("黑色", null);
        this.backgroundGroup.append("灰色", null);
        this.advancedForm.append(this.backgroundGroup);
        this.advancedForm.append(this.customBackgroundField);
        // Left empty here. fillAdvancedValues adds its 24 hour entries.
        this.advancedForm.append(this.timeZoneGroup);
        this.advancedForm.append(this.scrollBarWidthField);
        this.advancedForm.append(this.maxDownloadField);
        this.advancedForm.append(this.memoryField);
        this.securityGroup.append("程序保护密码", null);
        this.advancedForm.append(this.securityGroup);
        this.advancedForm.append(this.passwordField);
        this.compressionGroup.append("使用压缩", null);
        this.advancedForm.append(this.compressionGroup);
        fillAdvancedValues();
    }

    /**
     * Dispatches on the command object alone; the displayable argument is not consulted.
     */
    public final void commandAction(Command command, Displayable disp) {
        if (command == this.backCommand) {
            // When the owner's current path starts with "startpage:", the start page is rebuilt
            // with buildStartPage(true) before the canvas is shown again.
            if ((this.owner.pageState.path != null)
                    && (this.owner.pageState.path
                    .startsWith("startpage:"))) {
                this.owner.buildStartPage(true);
            }
            this.display.setCurrent(this.owner);
        } else if (command == this.defragCommand) {
            showConfirm(
                    "确认开始",
                    "碎片整理");
        } else if (command == this.exitCommand) {
            this.display.setCurrent(this);
        } else if (command == this.resetCommand) {
            showConfirm(
                    "恢复初始状态?",
                    "恢复设置");
        } else if (command == this.saveCommand) {
            // saveSettings shows its own alert and returns false for a bad cache value. An
            // exception from it or from applyDisplayMode shows its message and keeps this form as
            // the alert's last argument.
            try {
                boolean saved = saveSettings();
                if (saved) {
                    // Runs only after a successful save, so it compares the newly chosen display
                    // flags with the snapshot from loadValues.
                    applyDisplayMode();
                    Notifier.showAlert(
                            this.display, "保存成功",
                            this.owner);
                }
            } catch (Exception e) {
                Notifier.showAlert(this.display, new StringBuffer()
                        .append("保存失败:").append(e.getMessage())
                        .toString(), this);
            }
        } else if (command == this.startCommand) {
            // showConfirm titles the restore dialog "恢复设置". Any other title belongs to the
            // defragment dialog.
            if (this.messageForm.getTitle()
                    .equals("恢复设置")) {
                restoreDefaults();
            } else {
                defragment();
            }
        } else if (command == this.advancedCommand) {
            this.display.setCurrent(this.advancedForm);
        } else if (command == this.cancelCommand) {
            this.display.setCurrent(this);
        } else if (command == this.confirmCommand) {
            // Checks run in order: scroll bar width, password, then memory. Each failure shows an
            // alert and returns while the advanced form stays current.
            int scrollBarLen;
            // A width wider than the owner's canvasWidth is refused. The parsed width is stored
            // only near the end, after every check passes.
            if ((scrollBarLen = Notifier.parseInt(this.scrollBarWidthField
                    .getString().trim())) > this.owner.canvasWidth) {
                Notifier.showAlert(this.display, "滚动条不能大于屏幕宽度",
                        this.advancedForm);
                return;
            }
            boolean securityChecked;
            // Ticking protection with a blank password is refused. Unticking it clears the
            // password.
            if (securityChecked = this.securityGroup.isSelected(0)) {
                String password;
                if ((password = this.passwordField.getString().trim())
                        .length() == 0) {
                    Notifier.showAlert(this.display, "密码空",
                            this.advancedForm);
                    return;
                }
                this.passwordValue = password;
            } else {
                this.passwordValue = "";
            }
            this.passwordProtected = securityChecked;
            // The device hour is read again here. Choosing 20 at device hour 18 stores 2, and
            // choosing 1 at hour 22 stores -21, which fillAdvancedValues wraps back to (22 - 21 +
            // 24) % 24 = 1.
            Calendar c = Calendar.getInstance();
            this.currentHour = c
                    .get(Calendar.HOUR_OF_DAY);
            // the offset is stored as the difference between the chosen hour and the device hour
            if (this.timeZoneGroup.getSelectedIndex() >= 0) {
                this.timeZoneOffset = (this.timeZoneGroup
                        .getSelectedIndex() - this.currentHour);
            } else {
                this.timeZoneOffset = 0;
            }
            // If the memory check below fails, this value and the password, time zone, direction
            // and skin fields are already updated, while the fields after the check keep their old
            // values.
            this.maxDownloadKb = Notifier
                    .parseInt(this.maxDownloadField.getString());
            this.scrollDirection = this.landscapeGroup
                    .getSelectedIndex();
            this.skinIndex = this.skinGroup
                    .getSelectedIndex();
            long memory;
            // The entered memory in K is accepted when memory*1024 lies between half the total
            // heap and the total minus 8000 bytes, the range the label shows. For a total of
            // 2,048,000 that is 1000K to 1992K.
            if ((memory = Notifier.parseInt(this.memoryField
                    .getString().trim())) * 1024L > this.totalMemory - 8000L
                    || memory * 1024L < this.totalMemory / 2L) {
                Notifier.showAlert(this.display, "内存超出范围",
                        this.advancedForm);
                return;
            }
            // The check above keeps this reservation at 8000 bytes or more.
            this.reservedMemory = (this.totalMemory - memory * 1024L);
            this.lineSpacing = Notifier.parseInt(this.lineSpacingField
                    .getString());
            this.scrollBarWidth = scrollBarLen;
            // Both are indexes of exclusive groups. fillAdvancedValues later validates uaType
            // against uaGroup's size.
            this.browserType = this.browserGroup.getSelectedIndex();
            this.uaType = this.uaGroup.getSelectedIndex();
            this.wapDirect = this.wapDirectGroup.isSelected(0);
            this.hideTaskbar = this.hideTaskbarGroup.isSelected(0);
            // The preset colour is set first; a valid custom entry then overrides it.
            if (this.backgroundGroup.getSelectedIndex() == 1) {
                this.backgroundColor = 0xe6e6e6;
            }else if (this.backgroundGroup.getSelectedIndex() == 2) {
                this.backgroundColor = 0xdfffff;
            }else if (this.backgroundGroup.getSelectedIndex() == 3) {
                this.backgroundColor = 0xf8bcfe;
            }else if (this.backgroundGroup.getSelectedIndex() == 4) {
                this.backgroundColor = 0x000000;
            }else if (this.backgroundGroup.getSelectedIndex() == 5) {
                this.backgroundColor = 0xd4d4d4;
            } else {
                this.backgroundColor = 0xffffff;
            }
            String customText;
            int customColor;
            // A non-empty custom entry from 0 to 16777215 replaces the preset. For example, 65280
            // stores 0x00ff00 and makes fillAdvancedValues select entry 0 and show 65280 next
            // time.
            if ((customText = this.customBackgroundField.getString().trim()) != null
                    && customText.length() > 0
                    && (customColor = Notifier
                    .parseInt(customText)) >= 0
                    && customColor <= 0xffffff) {
                this.backgroundColor = customColor;
            }
            // Returns to the main form. The values reach DownloadStore only when Save runs.
            this.display.setCurrent(this);
        }
    }

    /**
     * Cache values from 0 to 9 are accepted. Any other value shows an alert and returns false with
     * nothing written to DownloadStore.
     */
    private boolean saveSettings() {
        int cacheSize;
        if ((cacheSize = Notifier.parseInt(this.cacheSizeField
                .getString().trim())) <= 9
                && cacheSize >= 0) {
            // Every DownloadStore field is assigned only inside this branch, and save is called
            // only after all of them are set.
            DownloadStore.historySize = cacheSize;
            DownloadStore.proxyMode = this.networkGroup
                    .isSelected(0);
            DownloadStore.fontMode = this.fontGroup.getSelectedIndex();
            DownloadStore.imageMode = this.imageGroup
                    .getSelectedIndex();
            DownloadStore.backgroundColor = this.backgroundColor;
            DownloadStore.memoryReserve = this.reservedMemory;
            DownloadStore.passwordRequired = this.passwordProtected;
            DownloadStore.landscapeMode = this.scrollDirection;
            DownloadStore.timeZoneOffset = this.timeZoneOffset;
            DownloadStore.password = this.passwordValue;
            DownloadStore.maxDownloadKb = this.maxDownloadKb;
            DownloadStore.smoothScrollEnabled = this.smoothScrollGroup
                    .isSelected(0);
            DownloadStore.paletteIndex = this.skinIndex;
            DownloadStore.lineGap = this.lineSpacing;
            DownloadStore.browserType = this.browserType;
            DownloadStore.userAgentIndex = this.uaType;
            DownloadStore.scrollBarWidth = this.scrollBarWidth;
            DownloadStore.smallScreen = this.smallScreenGroup
                    .isSelected(0);
            DownloadStore.resumeEnabled = this.connectionGroup
                    .isSelected(0);
            DownloadStore.cookieMode = this.cookieGroup.isSelected(0);
            DownloadStore.savePassword = this.savePasswordGroup
                    .isSelected(0);
            DownloadStore.autoLogin = this.autoLoginGroup
                    .isSelected(0);
            DownloadStore.hideTaskbar = this.hideTaskbar;
            DownloadStore.fullScreen = this.fullScreenGroup
                    .isSelected(0);
            DownloadStore.wapDirect = this.wapDirect;
            int pagingIndex = this.pagingGroup
                    .getSelectedIndex();
            // The selected entry index is turned back into a size in K through the same table that
            // built the labels.
            DownloadStore.pageSplitSize = this.pagingSizes[pagingIndex];
            DownloadStore.jsMode = this.javaScriptGroup
                    .isSelected(0);
            DownloadStore.navMode = this.previewGroup
                    .getSelectedIndex();
            DownloadStore.unzipEnabled = this.compressionGroup
                    .isSelected(0);
            // The exclusive group's index (0 or 1) is narrowed to a short for the store's field.
            DownloadStore.downloadMode = ((short) this.downloadGroup
                    .getSelectedIndex());
            DownloadStore.save();
            return true;
        } else {
            Notifier.showAlert(this.display, " Cache在0到9范围", this);
        }
        return false;
    }

    /**
     * Builds a new confirmation form on every call. messageItem is kept so restoreDefaults or
     * defragment can later change its text and label. The title decides which action start runs.
     */
    private void showConfirm(String message, String title) {
        this.messageItem = new StringItem("", message);
        this.messageForm = null;
        this.messageForm = new Form(title);
        this.messageForm.setCommandListener(this);
        this.messageForm.append(this.messageItem);
        this.messageForm.addCommand(this.exitCommand);
        this.messageForm.addCommand(this.startCommand);
        this.display.setCurrent(this.messageForm);
    }

    /**
     * Both commands are removed while the work runs and only exit is added back, so start cannot
     * run a second time from this dialog.
     */
    private void restoreDefaults() {
        this.messageForm.removeCommand(this.exitCommand);
        this.messageForm.removeCommand(this.startCommand);
        DownloadStore.reset();
        this.messageForm.addCommand(this.exitCommand);
        DownloadStore.applyDefaults();
        DownloadStore.save();
        // The taskbar flag and the full-screen box are taken from the restored defaults before
        // applyDisplayMode, so the comparison uses the default values.
        this.hideTaskbar = DownloadStore.hideTaskbar;
        this.fullScreenGroup.setSelectedIndex(0, DownloadStore.fullScreen);
        // Runs before loadValues, so the comparison is against the snapshot taken before the
        // restore. loadValues then takes a new snapshot from the defaults.
        applyDisplayMode();
        // Both forms are refilled from the restored settings so the screens match what was saved.
        loadValues();
        fillAdvancedValues();
        this.messageItem.setText("已恢复");
    }

    /**
     * Both commands are removed first, and only exit comes back, whether the work completes or
     * throws.
     */
    private void defragment() {
        this.messageForm.removeCommand(this.exitCommand);
        this.messageForm.removeCommand(this.startCommand);
        this.messageItem.setLabel("正在整理,请不要退出!");
        try {
            this.messageItem.setLabel("正整理...");
            // The store's defragment runs before compactRecords. An exception from either sets the
            // text to "失败".
            DownloadStore.defragment();
            DownloadStore.compactRecords();
            this.messageItem.setText("完成");
            this.messageForm.addCommand(this.exitCommand);
        } catch (Exception e) {
            this.messageItem.setText("失败");
            this.messageForm.addCommand(this.exitCommand);
            return;
        }
    }

    // tells the browser whether the taskbar and full screen settings stayed as loaded
    public final void applyDisplayMode() {
        // Passes true only when both flags still match the snapshot. Changing only full screen,
        // for example, passes false.
        boolean taskbarUnchanged = this.hideTaskbar == this.originalHideTaskbar;
        boolean fullScreenUnchanged = this.originalFullScreen == this.fullScreenGroup
                .isSelected(0);
        this.owner.app
                .switchWindow(taskbarUnchanged && fullScreenUnchanged);
    }

    /**
     * Linear search for DownloadStore.pageSplitSize in pagingSizes. A size not in the table, such
     * as 30, gives 0, the no-splitting entry.
     */
    private int pagingIndex() {
        for (int i = 0; i < this.pagingSizes.length; i++) {
            if (DownloadStore.pageSplitSize == this.pagingSizes[i]) {
                return i;
            }
        }
        return 0;
    }
}
