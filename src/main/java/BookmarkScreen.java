/*
 * Manages the bookmark screen. Records loaded from DownloadStore become a two-level tree in a
 * FileListView: root entries are added first, then children are attached to their folders by
 * folder title. Title and menu bars are painted around the list. Key, pointer, soft-key and LCDUI
 * command events are routed to edit actions. Each edit writes to DownloadStore, then calls
 * reloadBookmarks and setCurrentPath to rebuild the view in the same folder. Swaps and deletes
 * also unregister and re-register Notifier entries under the affected keys. Destructive actions go
 * through Forms or a List whose commands come back to commandAction.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own CommandListener for the confirmation Forms and the folder List. Menu bar items
 * reach handleMenuAction and are told apart by object identity, not by label.
 */
public final class BookmarkScreen extends BaseScreen implements CommandListener {
	private BrowserCanvas owner;
	private MenuBar menuBar;
	private MenuItem openItem;
	private MenuItem bookmarkItem;
	private MenuItem editItem;
	private MenuItem deleteItem;
	private MenuItem clearItem;
	/**
	 * Several Commands share the label "确定", so commandAction tells them apart only by instance.
	 */
	private Command confirmDeleteAllCommand;
	private MenuItem moveDownItem;
	private MenuItem moveToDirItem;
	private MenuItem directoryItem;
	private MenuItem syncItem;
	private MenuItem exportItem;
	private MenuItem importItem;
	private MenuItem backItem;
	private MenuItem parentItem;
	private MenuItem menuItem;
	/**
	 * okCommand and cancelCommand are attached only to dirList; okCommand applies the pending
	 * move.
	 */
	private Command okCommand;
	private Command cancelCommand;
	/**
	 * Created on first use in showDirList and reused afterwards.
	 */
	private javax.microedition.lcdui.List dirList;
	private MenuItem newItem;
	private Command cancelFormCommand;
	private MenuItem moveUpItem;
	private Command confirmDeleteItemCommand;
	private Display display;
	/**
	 * Last array read from DownloadStore. It is set to null after deleting everything, and
	 * rebuildTree, hasFolder, showDirList and updateBookmarkTitle all check or read it.
	 */
	private BookmarkInfo[] bookmarks;
	/**
	 * Set by moveTo and read by moveItemTo when okCommand fires from dirList.
	 */
	private ListItem movingItem;
	private FileListView bookmarkList;
	private static Image bookmarkIcon;
	private static Image folderIcon;
	/**
	 * Recorded on pointer press and compared on each drag event, but never updated while dragging.
	 */
	private int lastPointerY;
	private int screenWidth;
	private int screenHeight;

	private Command confirmExportCommand;

	/**
	 * Font height plus 3. The same height is used for the top title bar and the bottom menu bar.
	 */
	private int headerHeight;

	/**
	 * 构造函数 - 初始化管理书签界面
	 */
	public BookmarkScreen(BrowserCanvas parent, Display display, String path) {
		confirmDeleteAllCommand = new Command("确定", Command.OK, 10);
		openItem = new MenuItem("打开", Command.OK, 1, null, null);
		newItem = new MenuItem("新增", Command.OK, 2, null, null);
		bookmarkItem = new MenuItem("书签", Command.OK, 30, newItem, null);
		directoryItem = new MenuItem("目录", Command.OK, 31, newItem, null);
		editItem = new MenuItem("修改", Command.OK, 4, null, null);
		deleteItem = new MenuItem("删除", Command.OK, 12, null, null);
		clearItem = new MenuItem("清空", Command.OK, 13, null, null);
		moveUpItem = new MenuItem("上移", Command.OK, 7, null, null);
		moveDownItem = new MenuItem("下移", Command.OK, 8, null, null);
		moveToDirItem = new MenuItem("移至目录", Command.OK, 10, null, null);
		syncItem = new MenuItem("同步管理", Command.OK, 11, null, null);
		exportItem = new MenuItem("书签导出", Command.OK, 15, null, null);
		importItem = new MenuItem("书签导入", Command.OK, 16, null, null);
		backItem = new MenuItem("返回", Command.CANCEL, 21, null, null);
		parentItem = new MenuItem("上层", Command.OK, 22, null, null);
		menuItem = new MenuItem("菜单", Command.CANCEL, 20, null, null);
		okCommand = new Command("确定", Command.OK, 10);
		cancelCommand = new Command("取消", Command.CANCEL, 10);
		confirmDeleteItemCommand = new Command("确定", Command.OK, 10);
		confirmExportCommand = new Command("确定", Command.OK, 10);
		cancelFormCommand = new Command("取消", Command.CANCEL, 10);
		
		owner = parent;
		this.display = display;
		this.landscape = parent.landscape;
		this.textMode = parent.textMode;
		setFullScreenMode(parent.fullScreenMode);
		setCommandListener(this);
		// Must run before headerHeight, menuBar and bookmarkList are built, because all of them
		// use screenHeight or screenWidth.
		initScreenSize();
		headerHeight = parent.font.getHeight() + 3;
		// Puts the bar in the bottom strip. For a 320-high screen and a 16px font, headerHeight is
		// 19 and the bar starts at y 301.
		menuBar = new MenuBar(parent, 0, screenHeight - headerHeight, 7 + parent.font.stringWidth("菜单"), headerHeight);
		menuBar.setFont(parent.font);
		menuBar.setSoftKeys(menuItem, backItem);
		addMenuItem(openItem);
		addMenuItem(newItem);
		addMenuItem(editItem);
		addMenuItem(deleteItem);
		addMenuItem(clearItem);
		addMenuItem(moveUpItem);
		addMenuItem(moveDownItem);
		addMenuItem(moveToDirItem);
		addMenuItem(syncItem);
		addMenuItem(bookmarkItem);
		addMenuItem(directoryItem);
		addMenuItem(importItem);
		addMenuItem(exportItem);
		// Called after every item is added, so the layout sees the full menu.
		menuBar.layout();
		// Fills the space between the two bars. On a 240x320 screen with headerHeight 19, the list
		// starts at y 19 and is 282 high.
		bookmarkList = new FileListView(0, headerHeight, screenWidth, screenHeight - 2 * headerHeight);
		bookmarkList.font = parent.font;
		// Runs last because rebuildTree fills bookmarkList, which has to exist by then.
		reloadBookmarks();
	}

	/** 初始化屏幕尺寸 */
	private void initScreenSize() {
		// In landscape the canvas size is also copied to the view size.
		screenHeight = owner.canvasHeight;
		screenWidth = owner.canvasWidth;
		if (owner.landscape) {
			viewHeight = screenHeight;
			viewWidth = screenWidth;
		}
	}

	/** 添加菜单项到菜单栏 */
	private void addMenuItem(MenuItem item) {
		menuBar.addItem(item);
	}

	/** 重新加载书签列表 */
	public final void reloadBookmarks() {
		// Replaces the whole array and rebuilds the tree from it, so no list item survives a
		// reload.
		bookmarks = DownloadStore.loadBookmarks();
		rebuildTree();
	}

	/** 重建书签树结构 */
	private void rebuildTree() {
		// Cleared before the empty check, so a null or empty store leaves an empty list.
		bookmarkList.clear();
		if (bookmarks == null || bookmarks.length == 0) {
			refreshView();
			return;
		}
		// 首先添加顶级项目
		for (int i = 0; i < bookmarks.length; i++) {
			// 书签类型为1,目录类型为0
			BookmarkInfo bi = bookmarks[i];
			// The first pass adds only records with no path, so the second pass can find every
			// folder with findByPath.
			String parentName = bi.path, title = bi.title, url = bi.url;
			// The record's parentId becomes the item's sortOrder. That value is the key later
			// passed to saveBookmark, removeEntry and the Notifier calls.
			int sortOrder = bi.parentId;
			boolean isExpanded = bi.isFolder;
			// An empty url marks a folder (type "0"); anything else is a bookmark (type "1").
			String type = (url.equals("")) ? "0" : "1";
			Image icon = (url.equals("")) ? folderIcon : bookmarkIcon;
			if (parentName == null || parentName.length() == 0) {
				// Root items use their title as file name and have no parent.
				ListItem item = new ListItem(title, // 标题
						title, // file
						null, // 父目录
						type, // 类型和状态
						icon, // 图标
						url, // 文件地址
						sortOrder, // 排序顺序
						isExpanded//是否展开
				);
				bookmarkList.addItem(item);
			}
			// 添加书签到目录中
		}
		// The second pass handles only records that have a path, placing each one under the folder
		// whose title equals that path.
		for (int i = 0; i < bookmarks.length; i++) {
			// 书签类型为1,目录类型为0
			BookmarkInfo bi = bookmarks[i];
			String parentName = bi.path, title = bi.title, url = bi.url;
			int sortOrder = bi.parentId;
			boolean isExpanded = bi.isFolder;
			String type = (url.equals("")) ? "0" : "1";
			Image icon = (url.equals("")) ? folderIcon : bookmarkIcon;
			if (parentName == null || parentName.length() <= 0) {
				continue;
			}
			// 找出指定父目录的项目
			ListItem parent = bookmarkList.findByPath(parentName);
			// 创建新项目
			long timestamp = System.currentTimeMillis() + i;
			// The file name is the current time plus the loop index, so names differ within one
			// rebuild. For example, i = 2 and i = 3 differ by at least 1.
			ListItem item = new ListItem(title, // 标题
					timestamp + "", // 使用时间戳作为文件名
					parent, // 父目录
					type, // 类型和状态
					icon, // 图标
					url, // 文件地址
					sortOrder, // 排序顺序
					isExpanded//是否展开
			);
			bookmarkList.addItem(item);
		}
		refreshView();
	}

	/** 设置当前路径并重新加载 */
	public final void setCurrentPath(String path) {
		// Setting the path and then calling reload makes the list show that folder's contents.
		bookmarkList.currentPath = path;
		bookmarkList.reload();
		refreshView();
	}

	/** 检查是否存在指定名称的目录 */
	public final boolean hasFolder(String folderName) {
		if (bookmarks == null) {
			return false;
		}
		for (int i = 0; i < bookmarks.length; i++) {
			// A folder matches only when its url is empty and its title is exactly equal.
			if (bookmarks[i].url.equals("") && bookmarks[i].title.equals(folderName)) {
				return true;
			}
		}
		return false;
	}

	/** 打开选中项：书签则打开，目录则更新菜单 */
	private void onItemSelected(ListItem selectedItem) {
		if (selectedItem == null)
			return;
		// A bookmark is opened. Any other item is treated as a folder and entered through
		// updateMenu.
		if (selectedItem.type.equals("1")) {
			openBookmark(selectedItem);
		} else {
			updateMenu();
		}
	}

	/** 打开书签 */
	private void openBookmark(ListItem bookmarkItem) {
		if (bookmarkItem.sourceId == null || bookmarkItem.sourceId.length() == 0) {
			return;
		}
		// Registers the entry with Notifier before opening it, using the item's key, title, url
		// and flag.
		Notifier.registerDownload(bookmarkItem.sortOrder, bookmarkItem.title, bookmarkItem.sourceId, bookmarkItem.expanded);
		if (!bookmarkItem.expanded) {
			if (Notifier.isDownloadUrl(bookmarkItem.sourceId)) {
				// Changes only the in-memory item; nothing is written back to DownloadStore here.
				bookmarkItem.expanded = true;
			}
		}
		owner.openLink(bookmarkItem.sourceId, bookmarkItem.expanded);
		// Returns control to the browser canvas after the link is requested.
		display.setCurrent(owner);
	}

	/** 更新菜单显示状态 */
	private void updateMenu() {
		// Enters the selected item first, so currentPath already reflects the new folder when the
		// soft keys are chosen.
		bookmarkList.enter();
		String currentPath = bookmarkList.currentPath;
		if (currentPath != null && currentPath.length() != 0) {
			// Removing before adding keeps backItem from appearing twice. Inside a folder the
			// right soft key becomes parentItem, and backItem stays reachable from the menu.
			menuBar.removeItem(backItem);
			menuBar.addItem(backItem);
			menuBar.setSoftKeys(menuItem, parentItem);
		} else {
			menuBar.removeItem(backItem);
			menuBar.setSoftKeys(menuItem, backItem);
		}
	}

	/** 移动项目到指定目录 */
	private void moveItemTo(String targetPath) {
		// The "根目录" row that showDirList adds first stands for the root, which is stored as an
		// empty path.
		if (targetPath.equals("根目录")) {
			targetPath = "";
		}
		// Re-saves the record under the same key with only the path changed. The current path is
		// then reapplied after the reload, so the view stays in the same folder.
		DownloadStore.saveBookmark(movingItem.sortOrder, movingItem.title, movingItem.sourceId, targetPath, movingItem.expanded);
		reloadBookmarks();
		setCurrentPath(bookmarkList.currentPath);
	}

	/** 上移下移书签 */
	private void swapWithNeighbor(ListItem currentItem, ListItem neighborItem, int direction) {
		// Rows titled ".." never take part in a swap.
		if (neighborItem == null || currentItem == null || "..".equals(currentItem.title) || "..".equals(neighborItem.title)) {
			return;
		}

		// Unregisters both keys first, because the content stored under each key is about to
		// change.
		if (neighborItem.sourceId != null && neighborItem.sourceId.length() > 0) {
			Notifier.unregisterDownload(neighborItem.sortOrder);
		}
		if (currentItem.sourceId != null && currentItem.sourceId.length() > 0) {
			Notifier.unregisterDownload(currentItem.sortOrder);
		}

		// 交换两个条目的内容
		DownloadStore.saveBookmark(currentItem.sortOrder, neighborItem.title, neighborItem.sourceId, neighborItem.parent != null ? neighborItem.parent.title : "", neighborItem.expanded);

		// Keys stay in place while contents are exchanged. If keys 3 and 4 are swapped, key 3
		// receives the neighbour's title, url and parent title, and key 4 receives the current
		// item's. Both writes use values read from the ListItems before any reload.
		DownloadStore.saveBookmark(neighborItem.sortOrder, currentItem.title, currentItem.sourceId, currentItem.parent != null ? currentItem.parent.title : "", currentItem.expanded);
		if (neighborItem.sourceId != null && neighborItem.sourceId.length() > 0) {
			// Registers again under the swapped keys, and only for entries that have a url.
			Notifier.registerDownload(currentItem.sortOrder, neighborItem.title, neighborItem.sourceId, neighborItem.expanded);
		}
		if (currentItem.sourceId != null && currentItem.sourceId.length() > 0) {
			Notifier.registerDownload(neighborItem.sortOrder, currentItem.title, currentItem.sourceId, currentItem.expanded);
		}
		// Index and path are captured before the reload because rebuildTree discards the list. The
		// selection then moves by direction, following the moved item.
		int oldIndex = bookmarkList.selectedIndex;
		String currentPath = bookmarkList.currentPath;
		reloadBookmarks();
		setCurrentPath(currentPath);
		bookmarkList.selectedIndex = oldIndex + direction;
		refreshView();
	}

	/**
	 * Dispatches on the identity of the chosen MenuItem. An unknown item does nothing.
	 */
	public final void handleMenuAction(MenuItem itemMenu, Displayable displayable) {
		if (itemMenu == openItem) {
			onItemSelected(bookmarkList.getSelected());
		} else if (itemMenu == bookmarkItem)// 新增书签
		{
			addBookmark();
		} else if (itemMenu == backItem) {
			goBack();
		} else if (itemMenu == directoryItem) {
			newDirectory();
		} else if (itemMenu == deleteItem) {
			confirmDeleteItem();
		} else if (itemMenu == clearItem) {
			confirmDeleteAll();
		} else if (itemMenu == editItem) {
			editBookmark();
		} else if (itemMenu == moveUpItem) // 上移
		{
			moveUp();
		} else if (itemMenu == moveDownItem) // 下移
		{
			moveDown();
		} else if (itemMenu == moveToDirItem) {
			moveTo();
		} else if (itemMenu == syncItem) // 同步
		{
			syncBookmarks();
		} else if (itemMenu == exportItem)
		{
			importBookmarks();
		} else if (itemMenu == importItem)
		{
			confirmExport();
		} else if (itemMenu == parentItem) {
			resetToRoot();
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			// The selected string is either a folder title or the root label, which moveItemTo
			// maps to an empty path.
			String path = dirList.getString(dirList.getSelectedIndex());
			moveItemTo(path);
			display.setCurrent(this);
			return;
		}
		if (command == cancelCommand) {
			display.setCurrent(this);
			return;
		}
		if (command == cancelFormCommand) {
			display.setCurrent(this);
			return;
		}
		if (command == confirmDeleteAllCommand) {
			deleteAllBookmarks();
			return;
		}
		if (command == confirmExportCommand) {
			exportBookmarks();
			return;
		}
		if (command == confirmDeleteItemCommand) {
			deleteItem();
			return;
		}
		// Any other command is handled only if it is of type SCREEN. On this screen it acts like
		// Open; on dirList it acts like OK.
		if (command.getCommandType() != Command.SCREEN)
			return;
		if (displayable == this)
			handleMenuAction(openItem, this);
		else if (displayable == dirList)
			commandAction(okCommand, dirList);
	}

	/** 删除全部书签 */
	public final void deleteAllBookmarks() {
		// 清除所有下载条目
		DownloadStore.clearAll();
		// Empties Notifier's in-memory entries, then saves that empty vector, so the stored list
		// and the memory list agree.
		Notifier.bookmarkEntries.removeAllElements();
		// 重新保存空的下载列表
		DownloadStore.saveAll(Notifier.bookmarkEntries);
		// A null array sends rebuildTree down its empty path.
		bookmarks = null;
		rebuildTree();
		display.setCurrent(this);
	}

	/** 显示目录列表 */
	private void showDirList() {
		// Commands and the listener are attached once, on the first call.
		if (dirList == null) {
			// 创建用于选择目录的新List组件
			dirList = new javax.microedition.lcdui.List("选择目录", javax.microedition.lcdui.List.IMPLICIT);
			dirList.addCommand(okCommand);
			dirList.addCommand(cancelCommand);
			dirList.setCommandListener(this);
		}
		// The list is cleared on each call, so it always lists the current folders.
		Notifier.clearList(dirList);
		Image currentIcon = Notifier.loadImage("/1.png");
		dirList.append("根目录", currentIcon);
		// With no records, only the root row is offered.
		if (bookmarks == null) {
			return;
		}
		for (int i = 0; i < bookmarks.length; i++) {
			if (bookmarks[i].url.equals("")) {
				dirList.append(bookmarks[i].title, currentIcon);
			}
		}
	}

	/** 处理按键按下 */
	public final void onKeyPressed(int keyCode) {
		handleKeyAction(keyCode);
	}

	/** 处理按键操作 */
	public final void handleKeyAction(int keyCode) {
		Notifier.recordKey(keyCode);
		// This sentinel stays in place if getGameAction throws, so no game-action branch can
		// match.
		int gameAction = -9993999;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception ex) {
		}
		// Left soft key or 0 toggles the menu. State 1 becomes 2, and any other state becomes 1.
		if (keyCode == Notifier.leftSoftKey || keyCode == KEY_NUM0) {
			setMenuMode((menuBar.state == 1) ? 2 : 1);
		} else if (keyCode == Notifier.rightSoftKey) {
			// Runs whatever item is bound to the right soft key: backItem at root, parentItem
			// inside a folder.
			MenuItem selectedItem = menuBar.rightItem;
			if (selectedItem != null) {
				handleMenuAction(selectedItem, this);
			}
		} else if (menuBar.state != 1) {
			if (gameAction == Canvas.FIRE || keyCode == KEY_NUM5) {
				onItemSelected(bookmarkList.getSelected());
			} else if (gameAction == Canvas.DOWN || keyCode == KEY_NUM8) {
				bookmarkList.selectNext();
			} else if (gameAction == Canvas.UP || keyCode == KEY_NUM2) {
				bookmarkList.selectPrevious();
			} else if (gameAction == Canvas.LEFT || keyCode == KEY_NUM4) {
				bookmarkList.scroll(false);
			} else if (gameAction == Canvas.RIGHT || keyCode == KEY_NUM6) {
				bookmarkList.scroll(true);
			} else if (keyCode == KEY_NUM3) {
				bookmarkList.jumpToEnd();
			} else if (keyCode == KEY_NUM1) {
				bookmarkList.jumpToStart();
			}
		} else if (menuBar.state == 1) {
			// When the menu is open, keys are passed to handleNumericKey.
			handleNumericKey(keyCode);
		}
		refreshView();
	}

	/** 处理数字键盘操作 */
	public final void handleNumericKey(int keyCode) {
		// Digit keys are kept as they are; other keys become game actions. Game actions (1 to 8)
		// and digit key codes (48 to 57) never collide, so key 5 (53) and FIRE (8) both select.
		if (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) {
			keyCode = getGameAction(keyCode);
		}
		if (keyCode == Canvas.FIRE || keyCode == KEY_NUM5) {
			// 选中
			MenuItem selected = menuBar.getSelected();
			// When getSelected returns null, FIRE opens the submenu instead of running an action.
			if (selected != null) {
				handleMenuAction(selected, this);
				// Closes the menu after the action has run.
				setMenuMode(2);
			} else {
				menuBar.enterSubmenu();
			}
		} else if (keyCode == Canvas.LEFT || keyCode == KEY_NUM4) {
			// 左
			menuBar.leaveSubmenu();
		} else if (keyCode == Canvas.RIGHT || keyCode == KEY_NUM6) {
			// 右
			MenuItem curItem = menuBar.getSelected();
			if (curItem == null) {
				menuBar.enterSubmenu();
			}
		} else if (keyCode == Canvas.UP || keyCode == KEY_NUM2) {
			// 上
			menuBar.state = 1;
			menuBar.selectPrevious();
		} else if (keyCode == Canvas.DOWN || keyCode == KEY_NUM8) {
			// 下
			menuBar.state = 1;
			menuBar.selectNext();
		}
		refreshView();
	}

	/** 设置菜单状态 */
	public final void setMenuMode(int state) {
		// Each mode change resets the highlight to the first entry and clears the current item.
		menuBar.index = 0;
		menuBar.setCurrentItem(null);
		menuBar.state = state;
		refreshView();
	}

	/** 处理指针按下 */
	public final void onPointerPressed(int x, int y) {
		lastPointerY = y;
		if (menuBar.state == 2)// 普通模式
		{
			// In normal mode, any tap above the bottom bar, including the title bar, goes to the
			// list.
			if (y < screenHeight - headerHeight)// 书签列表 //去除标题栏和菜单栏的高度
			{
				ListItem tapped = bookmarkList.itemAt(x, y);
				if (tapped != null) {
					bookmarkList.select(tapped);
					// Replays key 5 through keyPressed, so a tap selects and then opens like the
					// select key.
					keyPressed(Canvas.KEY_NUM5);
					refreshView();
				} else {
					// A tap on empty list space scrolls toward the pointer relative to the selected
					// row.
					int selectedY = bookmarkList.selectedY;
					// 更新列表显示
					if (selectedY > y) {
						bookmarkList.scroll(false);
					} else if (selectedY < y) {
						bookmarkList.scroll(true);
					}
					refreshView();
				}
				return;
			} else if (y > screenHeight - headerHeight) {
				// The left softKeyWidth strip opens the menu. The right strip acts like the right
				// soft key.
				if (x < menuBar.softKeyWidth) {
					setMenuMode(1);
					return;
				}
				if (x > screenWidth - menuBar.softKeyWidth) {
					handleKeyAction(Notifier.rightSoftKey);
				}
			}
		} else {
			MenuItem item = menuBar.itemAt(x, y);
			if (item != null) {
				// If the item cannot be activated, the menu stays open. Otherwise its action runs
				// and the menu closes. A tap outside every item closes the menu.
				if (!menuBar.canActivate(item)) {
					menuBar.state = 1;
				} else {
					handleMenuAction(item, this);
					menuBar.state = 2;
				}
			} else {
				menuBar.state = 2;
			}
			refreshView();
		}
	}

	/** 处理指针拖动 */
	public final void onPointerDragged(int x, int y) {
		// Scrolls by comparing against the press point, so one long drag keeps scrolling in the
		// same direction on every event.
		if (y > lastPointerY) {
			bookmarkList.scroll(true);
		} else if (y < lastPointerY) {
			bookmarkList.scroll(false);
		}
		refreshView();
	}

	/** 绘制屏幕内容 */
	public final void paintScreen(Graphics g) {
		int screenHeight = this.screenHeight;
		int screenWidth = this.screenWidth;
		// The clip is set to the full screen before painting the list and again afterwards, so the
		// bars are drawn over the whole screen whatever clip the list leaves.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		bookmarkList.paint(g);
		g.setStrokeStyle(Graphics.SOLID);
		g.setClip(0, 0, screenWidth, screenHeight);
		// Both bars are painted after the list, so they cover any rows drawn under them.
		Notifier.fillBar(MainMenu.paletteColors[0], g, null, 0, screenWidth, 0, headerHeight);// 上边界
		Notifier.fillBar(MainMenu.paletteColors[0], g, null, 0, screenWidth, screenHeight - headerHeight, headerHeight + 1);// 下边界
		g.setColor(0x999999);
		g.setStrokeStyle(Graphics.DOTTED);// 设置虚线样式
		g.drawLine(0, headerHeight, screenWidth, headerHeight);// 上分割线
		g.drawLine(0, screenHeight - headerHeight, screenWidth, screenHeight - headerHeight);// 下分割线
		g.setColor(MainMenu.paletteColors[22]);
		g.drawString("书签", 2, 1, Graphics.TOP | Graphics.LEFT);// 左上角绘制，标题
		// The menu bar is painted last, so an open menu overlays the list and the bars.
		menuBar.paint(g);
	}

	/** 编辑书签 */
	private void editBookmark() {
		ListItem selectedItem = bookmarkList.getSelected();
		// Items with a negative sortOrder are skipped, as they are in moveTo and deleteItem.
		if (selectedItem == null || selectedItem.sortOrder < 0) {
			return;
		}
		// Passes the item's key so the form works on the existing record. Parent is given as the
		// folder title, or "" at root.
		BookmarkEditForm editForm = new BookmarkEditForm(display, "修改书签", selectedItem.title, selectedItem.sourceId, selectedItem.parent != null ? selectedItem.parent.title : "", selectedItem.expanded, this, null, selectedItem.sortOrder);
		display.setCurrent(editForm);
	}

	/** 新建目录 */
	private void newDirectory() {
		ListItem currentFolder = bookmarkList.getSelected();
		// An alert is shown only when an item is selected and that item has a parent. No
		// selection, or a root-level selection, opens the form.
		if (currentFolder != null && (currentFolder == null || currentFolder.parent != null)) {
			Notifier.showAlert(display, "只能在根目录建书签!", this);
			return;
		}
		BookmarkEditForm editForm = new BookmarkEditForm(display, "新增目录", "", "", "", false, this, null, -1);
		display.setCurrent(editForm);
	}

	/** 添加书签 */
	private void addBookmark() {
		ListItem currentFolder = bookmarkList.getSelected();
		BookmarkEditForm editForm = new BookmarkEditForm(display, "添加书签", "", "http://www.", (currentFolder != null) ? (currentFolder.parent != null ? currentFolder.parent.title : "") : "", false, this, null, -1);
		display.setCurrent(editForm);
	}

	/** 移动到 */
	private void moveTo() {
		movingItem = bookmarkList.getSelected();
		if (movingItem == null || movingItem.sortOrder < 0) {
			return;
		}
		// Only bookmarks (type "1") open the folder list; folders are left where they are.
		if (movingItem.type.equals("1")) {
			showDirList();
			display.setCurrent(dirList);
		}
	}

	/** 下移 */
	private void moveDown() {
		ListItem selectedItem = bookmarkList.getSelected();
		int newIndex = bookmarkList.selectedIndex + 1;
		// With the last row selected, newIndex equals size() and nothing happens.
		if (newIndex >= 0 && newIndex < bookmarkList.size()) {
			swapWithNeighbor(selectedItem, bookmarkList.itemAt(newIndex), 1);
		}
	}

	/** 上移 */
	private void moveUp() {
		ListItem selectedItem = bookmarkList.getSelected();
		int newIndex = bookmarkList.selectedIndex - 1;
		// With the first row selected, newIndex is -1 and nothing happens.
		if (newIndex >= 0 && newIndex < bookmarkList.size()) {
			swapWithNeighbor(selectedItem, bookmarkList.itemAt(newIndex), -1);
		}
	}

	/** 删除项目 删除项目。如果是目录，则删除该目录下的所有项目。 */
	private void deleteItem() {
		ListItem selectedItem = bookmarkList.getSelected();
		if (selectedItem == null) {
			return;
		}
		if ((selectedItem.url != null || selectedItem.type.equals("1")) && selectedItem.sortOrder >= 0) {
			// Children are collected before the entry is removed. Each child with a non-negative
			// key is then removed from the store and unregistered.
			Vector childrenList = bookmarkList.childrenOf(selectedItem.url);
			DownloadStore.removeEntry(selectedItem.sortOrder);
			Notifier.unregisterDownload(selectedItem.sortOrder);
			if (childrenList != null) {
				for (int i = 0; i < childrenList.size(); i++) {
					ListItem childItem = (ListItem) (childrenList.elementAt(i));
					if (childItem.sortOrder < 0) {
						continue;
					}
					DownloadStore.removeEntry(childItem.sortOrder);
					Notifier.unregisterDownload(childItem.sortOrder);
				}
				childrenList.removeAllElements();
			}
			reloadBookmarks();
			setCurrentPath(bookmarkList.currentPath);
		}
		// Always returns to this screen from the confirmation form, even when nothing was deleted.
		display.setCurrent(this);
	}

	/** 同步管理 */
	private void syncBookmarks() {
		owner.menuItems = new NameValue[1];
		// Sends a single name/value pair, command=getFavoInfo, through the browser canvas's
		// loadPage.
		owner.menuItems[0] = new NameValue("command", "getFavoInfo");
		owner.loadPage(null, null, null, owner.menuItems, null, false, false, false, false, false, null, false);
		display.setCurrent(owner);
	}

	/** 返回 */
	private void goBack() {
		// After switching to the browser, the start page is rebuilt if the browser is on its home
		// page.
		System.gc();
		display.setCurrent(owner);
		if (owner.pageState.isHomePage()) {
			owner.buildStartPage(true);
		}
	}

	/** 确定导出 */
	private void confirmExport() {
		// Every confirmation Form shares cancelFormCommand, which only returns to this screen.
		Form confirmForm = new Form("提示");
		confirmForm.append("导出会清空现有书签,确认操作?");
		confirmForm.addCommand(confirmExportCommand);
		confirmForm.addCommand(cancelFormCommand);
		confirmForm.setCommandListener(this);
		display.setCurrent(confirmForm);
	}

	/** 确定删除全部 */
	private void confirmDeleteAll() {
		Form confirmForm = new Form("确认删除");
		confirmForm.append("确认删除全部书签?");
		confirmForm.addCommand(confirmDeleteAllCommand);
		confirmForm.addCommand(cancelFormCommand);
		confirmForm.setCommandListener(this);
		display.setCurrent(confirmForm);
	}

	/** 确定删除项目 */
	private void confirmDeleteItem() {
		ListItem selectedItem = bookmarkList.getSelected();
		if (selectedItem == null) {
			return;
		}
		Form confirmForm = new Form("确认删除");
		confirmForm.append("确认要进行删除操作?");
		confirmForm.addCommand(confirmDeleteItemCommand);
		confirmForm.addCommand(cancelFormCommand);
		confirmForm.setCommandListener(this);
		display.setCurrent(confirmForm);
	}

	/** 重置到根目录 */
	private void resetToRoot() {
		// Selects the first row and enters it, then restores the root soft keys and removes
		// backItem from the menu.
		bookmarkList.selectedIndex = 0;
		bookmarkList.enter();
		menuBar.removeItem(backItem);
		menuBar.setSoftKeys(menuItem, backItem);
	}

	/** 刷新视图 */
	private void refreshView() {
		// All redraw requests in this class go through here.
		redraw();
	}

	/** 显示消息 */
	public final void showMessage(String message, Displayable displayable) {
		owner.app.showMessage(message, displayable);
	}

	/** 更新书签标题 */
	public final void updateBookmarkTitle(int parentId, String newTitle) {
		// After a folder is renamed, every record whose path equals the folder's old title is
		// re-saved with the new title. For example, renaming key 7 from "News" to "Daily" rewrites
		// each record with path "News" to path "Daily".
		if (parentId == -1 || newTitle == null || newTitle.length() <= 0) {
			return;
		}
		int length = this.bookmarks.length;
		// 查找指定编号的条目
		int i = 0;
		// Linear search for the record whose parentId equals the given key.
		for (; i < length && this.bookmarks[i].parentId != parentId; i++);
		String oldTitle = this.bookmarks[i].title;
		for (int h = 0; h < length; h++) {
			if (this.bookmarks[h].path.equals(oldTitle)) {
				DownloadStore.saveBookmark(this.bookmarks[h].parentId, this.bookmarks[h].title, this.bookmarks[h].url, newTitle, this.bookmarks[h].isFolder);
			}
		}
	}

	static {
		// The icons are shared by all instances and taken from Notifier when the class loads.
		folderIcon = Notifier.folderImage;
		bookmarkIcon = Notifier.bookmarkImage;
	}

	public final void importBookmarks() {
		// Constructing the FileView with mode 3 is the whole action; the reference is not kept.
		FileView fv = new FileView(MainMenu.display, this, owner, (byte) 3);
		fv = null;
	}

	public final void exportBookmarks() {
		// Same as importBookmarks, but with mode 4.
		FileView fv = new FileView(MainMenu.display, this, owner, (byte) 4);
		fv = null;
	}
}
