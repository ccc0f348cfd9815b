/*
 * A form that creates or edits either a bookmark or a folder; it is a folder when both parentPath
 * and url are empty. The constructor adds a name field, and it adds a URL field only for the add
 * or edit titles and only when the URL is not a local address. Save validates the input, stores it
 * through DownloadStore.saveBookmark, then either registers the download or renames the folder in
 * the parent. It then shows an alert that leads back to the previous canvas or to the folder
 * screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/*
 * 书签编辑表单 - 新建/编辑书签或目录
 * 显示: 名称输入框 + 网址输入框 + 保存(命令) + 返回(命令)
 * 标题为“添加书签”或“修改书签”时显示网址输入框
 */
final public class BookmarkEditForm extends Form implements CommandListener, ItemCommandListener {
	private Display display;
	private BookmarkScreen parentFolder; // 父文件夹界面
	/**
	 * When non-null, back, save and copy go through this canvas instead of parentFolder.
	 */
	private BrowserCanvas previousScreen; // 前一个屏幕

	private String url; // 书签URL地址
	private String name; // 书签名称
	private boolean isFolder = false; // 是否为文件夹
	private String parentPath;
	private int itemId; // 条目ID

	private TextField nameField;
	/**
	 * saveBookmark reads this field even when it was never appended, so its string is always what
	 * gets saved as the URL.
	 */
	private TextField urlField = new TextField("网址", "", 512, TextField.URL);
	private Command backCommand = new Command("返回", Command.CANCEL, 2);
	private Command saveCommand = new Command("保存", Command.OK, 1);
	/**
	 * Copy (priority 4) and paste (3) are told apart by priority in the item handler, so changing
	 * these priorities changes which action runs.
	 */
	private Command copyCommand = new Command("复制", Command.OK, 4);
	private Command pasteCommand = new Command("粘贴", Command.OK, 3);
	private boolean autoSync;

	/*
	 * 构造函数 - 创建书签编辑表单
	 */
	public BookmarkEditForm(Display display, String title, String name, String url, String parentPath,
			boolean autoSync, BookmarkScreen parentFolder, BrowserCanvas previousScreen, int itemId) {
		super(title);
		this.display = display;
		this.previousScreen = previousScreen;
		this.itemId = itemId;
		if (url == null)
			url = "";
		this.url = url;
		this.parentPath = parentPath;
		this.autoSync = autoSync;
		this.parentFolder = parentFolder;
		if (name == null) {
			name = "";
		}
		// Names over 20 characters are cut to 19: a 25-character name keeps its first 19.
		if (name.length() > 20)
			name = name.substring(0, 19);
		this.name = name;

		String label = "名称";

		// 判断是否为文件夹
		if (parentPath.equals("") && url.equals("")) {
			isFolder = true;
			label = "目录名";
		} else {
			isFolder = false;
		}

		nameField = new TextField(label, "", 22, TextField.ANY);
		this.append(nameField);

		nameField.setString(name);
		// 局域网或本地地址时不显示网址输入框
		int localIndex = url.indexOf("http://192.168.");
		// localIndex is -1 only when the URL contains neither substring; a local URL is not shown,
		// but setString still stores it so saving keeps it unchanged.
		if (localIndex < 0)
			localIndex = url.indexOf("//sh:");

		// 添加附加属性
		if (title.equals("添加书签")) {
			if (localIndex == -1) {
				this.append(urlField);// 添加地址
				urlField.addCommand(copyCommand);
				urlField.addCommand(pasteCommand);
				urlField.setItemCommandListener(this);
			}
			urlField.setString(url);
		}
		// Editing shows a URL field only when a URL exists, so a folder being edited shows just
		// its name.
		if (title.equals("修改书签") && !url.equals("")) {

			if (localIndex == -1) {
				this.append(urlField);// 添加地址
				urlField.addCommand(copyCommand);
				urlField.addCommand(pasteCommand);
				urlField.setItemCommandListener(this);
			}
			urlField.setString(url);
		}
		this.addCommand(saveCommand);
		this.addCommand(backCommand);
		nameField.addCommand(copyCommand);
		nameField.addCommand(pasteCommand);
		nameField.setItemCommandListener(this);
		this.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			returnToPrevious();
			return;
		}
		if (c == saveCommand) {
			saveBookmark();
		}
	}

	/*
	 * 返回前一个屏幕
	 */
	private void returnToPrevious() {
		if (previousScreen != null)
			display.setCurrent(previousScreen);
		else
			display.setCurrent(parentFolder);
	}

	/*
	 * 保存书签 - 校验后保存
	 * 流程：1.验证表单数据(名称/网址是否为空) 2.保存书签 3.刷新父文件夹显示 4.提示并返回
	 */
	private void saveBookmark() {
		// Both strings are trimmed, so input made only of spaces counts as empty.
		name = nameField.getString().trim();
		url = urlField.getString().trim();
		// 验证文件夹和书签的必填字段
		if (isFolder) {
			if (name.equals("")) {
				Notifier.showAlert(display, "目录为空", this);
				return;
			}
			// 检查同名文件夹
			if (parentFolder.hasFolder(name)) {
				Notifier.showAlert(display, "存在同名目录", this);
				return;
			}
		} else {
			if (name.equals("")) {
				Notifier.showAlert(display, "名称为空", this);
				return;
			}
			if (url.equals("")) {
				Notifier.showAlert(display, "网址为空", this);
				return;
			}
		}

		// 保存记录
		int newId = DownloadStore.saveBookmark(itemId, name, url, parentPath, autoSync);
		// Folders are renamed in the parent using the original itemId, not the id returned by the
		// save.
		if (!isFolder)
			Notifier.registerDownload(newId, name, url, autoSync);
		else
			parentFolder.updateBookmarkTitle(itemId, name);

		// The folder list is reloaded only when the form was opened from it rather than from a
		// page.
		if (previousScreen == null) {
			parentFolder.reloadBookmarks();// 重载
			parentFolder.setCurrentPath(parentPath);
		}
		Notifier.showAlert(display, "保存成功,请注意通过同步管理备份书签",
				previousScreen != null ? previousScreen : parentFolder);
	}

	/*
	 * ItemCommand按钮事件处理（复制/粘贴）
	 * 粘贴(优先级3): 显示剪贴板面板
	 * 复制(优先级4): 复制输入框中的文本
	 */
	public void commandAction(Command command, Item item) {
		// Only the name and URL TextFields register this listener, so the cast holds.
		TextField field = (TextField) item;
		if (command.getPriority() == 3) {
			display.setCurrent(new ClipboardForm(display, this, field));
			return;
		} else if (command.getPriority() == 4) {
			String text = field.getString().trim();
			// 前一个屏幕
			if (previousScreen != null)
				previousScreen.app.copyText(text, this);
			else {
				parentFolder.showMessage(text, this);
			}
		}
	}
}
