/*
 * A screen for picking a file from a phone disk listing and writing the choice into a form field.
 * The constructor asks the browser page to load the listing with command syncmdisk and registers
 * itself as the page's listener, so entries arrive one at a time through addEntry and status text
 * through setStatus. Keys, taps and drags move the selection and scroll the list; choosing an
 * entry of type "1" stores it in the target field and returns to the page.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FilePickerCanvas extends Canvas implements CommandListener, BrowserListener {
	private Command backCommand = new Command("返回", Command.CANCEL, 1),
			selectCommand = new Command("选择", Command.OK, 1);
	private Display display;
	private BrowserCanvas page;
	private BaseItem targetField;
	private Font font;
	private int titleHeight;
	private FileListView list; // 列表视图
	private Image folderIcon = Notifier.loadImage("/3.png"), fileIcon = Notifier
			.loadImage("/4.png");
	private String status;
	private int lastPointerY;
	private int width, height;
	
	public FilePickerCanvas(Display display, BrowserCanvas page,
			BaseItem targetField) {
		this.display = display;
		this.page = page;
		this.targetField = targetField;
		font = page.font;
		titleHeight = font.getHeight() + 4;
		setFullScreenMode(false);
		initSize();

		list = new FileListView(0, titleHeight, width, height - titleHeight);
		list.font = page.font;

		status = "获取文件列表...";

		addCommand(selectCommand);
		addCommand(backCommand);
		setCommandListener(this);

		NameValue p[] = new NameValue[1];
		p[0] = new NameValue("command", "syncmdisk");
		// The listener is set before startLoad so the returned entries reach this canvas.
		page.listener = this;
		page.startLoad("", "", "", p, "", false);
	}

	private void initSize() {
		// In full-screen mode the canvas's own size is used, otherwise the size stored on the
		// page.
		if (page.fullScreenMode) {
			height = getHeight();
			width = getWidth();
		} else {
			height = page.canvasHeight;
			width = page.canvasWidth;
		}
	}

	public final void setStatus(String text) {
		// "check" only swaps the loading message for a no-list message; once an entry or other
		// text has changed the status, it is left as it is.
		if (text.equals("check")) {
			if (status.equals("获取文件列表...")) {
				status = "没有获取到文件列表！";
			}
		} else {
			status = text;
		}
		repaint();
	}

	/**
	 * 响应异步加载返回的数据
	 * @param s nodeType|nodeId|parentId|text
	 */
	public final void addEntry(String s) {
		// Input is split at the first three bars, so "0|12|3|Docs" gives type 0 (folder icon), id
		// 12, parent 3 and text Docs, and a bar inside the text stays part of it. Lines with fewer
		// than three bars are ignored.
		int sep = s.indexOf("|");
		if (sep >= 0) {
			String type = s.substring(0, sep); // 节点类型
			s = s.substring(sep + 1);
			sep = s.indexOf("|");
			if (sep >= 0) {
				String id = s.substring(0, sep); // 节点标识
				s = s.substring(sep + 1);
				sep = s.indexOf("|");
				if (sep >= 0) {
					String parentId = s.substring(0, sep); // 父节点标识
					String text = s.substring(sep + 1); // 文件名
					
					ListItem parent = list.findByPath(parentId);
					ListItem item = new ListItem(text, id, parent, type,
							(type.equals("0")) ? folderIcon : fileIcon);
					list.addItem(item);
					status = "手机硬盘";
					repaint();
				}
			}
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height - 2);
		g.setStrokeStyle(Graphics.SOLID);
		
		g.setClip(0, 0, width, height);
		// 上标题栏
		Notifier.fillBar(MainMenu.paletteColors[0], g, null, 0, width,
				0, titleHeight);
		g.setColor(MainMenu.paletteColors[22]);
		g.drawString(status, 2, 1, Graphics.TOP
				| Graphics.LEFT);

		list.paint(g);
	}

	public final void pointerPressed(int x, int y) {
		lastPointerY = y;
		// 判断点击处是否有节点
		if (y > titleHeight && y < height) {
			ListItem item = list.itemAt(x, y);
			if (item != null) {
				list.select(item);
				keyPressed(Canvas.KEY_NUM5); // 选择点击项目
				repaint();
				return;
			}
			// A tap on empty space scrolls toward it: above the selected row scrolls back, below
			// it scrolls forward.
			if (list.selectedY > y)
				list.scroll(false);
			else if (list.selectedY < y)
				list.scroll(true);

			repaint();
		}
	}

	public final void pointerDragged(int x, int y) {
		// 指针从按下处或上次翻页处移过列表的高度才翻一页
		int page = height - titleHeight;
		// With a list height of 200, a drag from y=50 scrolls forward once y reaches 250, and the
		// next page then needs y=450.
		if (y >= lastPointerY + page) {
			list.scroll(true);
			lastPointerY = y;
		} else if (y <= lastPointerY - page) {
			list.scroll(false);
			lastPointerY = y;
		}
		repaint();
	}

	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public final void keyPressed(int keyCode) {
		// Kept when getGameAction throws, so only the number-key tests can match.
		int action = -9993999;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
			ListItem item = list.getSelected();
			// Type "1" entries are files and are chosen at once; any other entry is opened by the
			// list.
			if (item != null && item.type.equals("1")) {
				commandAction(selectCommand, this);
			} else {
				list.enter();
			}
		}
		if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
			list.selectNext();
		if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2)
			list.selectPrevious();
		if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
			list.scroll(false);
		if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
			list.scroll(true);
		if (keyCode == Canvas.KEY_NUM3)
			list.jumpToEnd();
		if (keyCode == Canvas.KEY_NUM1)
			list.jumpToStart();
		repaint();
	}

	public final void commandAction(Command command, Displayable disp) {
		if (command == backCommand) {
			folderIcon = null;
			fileIcon = null;
			display.setCurrent(page);
			page.listener = null;
		} else if (command == selectCommand) {
			ListItem item = list.getSelected();
			if (item != null && item.type.equals("1")) {
				targetField.setValue("file|mdisk://" + item.url);
				((NamedItem) targetField).tag = item.title;
				folderIcon = null;
				fileIcon = null;
				display.setCurrent(page);
				page.listener = null;
			} else {
				Notifier.showAlert(display, "没有选择文件!", this);
			}
		}
	}
}
