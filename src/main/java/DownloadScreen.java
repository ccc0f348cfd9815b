/*
 * Shows the download tasks from DownloadStore as a scrolling list between a title bar and a menu
 * bar, each barHeight tall, and lets the user open a task's DownForm or delete one or all tasks.
 * Keys go to dispatchKey and taps to onPointerPressed; keys reach the list while menuBar.state is
 * not 1 and taps while it is 2, otherwise both go to the menu, and chosen items end in
 * onMenuAction. Deletions first ask on a Form whose commands come back to commandAction. The
 * screen shares context.backForm and context.forwardForm with BrowserCanvas and points their
 * listScreen back here.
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

public final class DownloadScreen extends BaseScreen implements CommandListener {

	private MenuItem menuMain = new MenuItem("菜单", 4, 0, null, null);

	private MenuItem menuStatus = new MenuItem("查看状态", 4, 0, null, null);

	private MenuItem menuDeleteDownload = new MenuItem("删除下载", 4, 1, null, null);

	private MenuItem menuDeleteAll = new MenuItem("删除全部", 4, 2, null, null);

	private MenuItem menuBack = new MenuItem("返回", 4, 2, null, null);

	/**
	 * The two OK commands share a label; commandAction tells the confirmed action apart by object
	 * identity.
	 */
	private Command okCommand = new Command("确定", Command.OK, 1);

	private Command okDeleteAllCommand = new Command("确定", Command.OK, 1);

	private Command cancelCommand = new Command("取消", Command.CANCEL, 2);

	private Display display;

	private Displayable parentScreen;

	private Vector items = new Vector();

	private BrowserCanvas context;

	private FileListView listView;

	private Image icon;

	private MenuBar menuBar;

	private int barHeight;

	private int lastY;

	private int width;

	private int height;

	/**
	 * readSize must run before the layout below, which uses width and height; reloadItems runs
	 * last and makes this screen current.
	 */
	public DownloadScreen(Display display, Displayable parent, BrowserCanvas context) {
		this.display = display;
		this.parentScreen = parent;
		this.context = context;
		this.icon = Notifier.loadImage("/4.png");
		super.landscape = context.landscape;
		super.textMode = context.textMode;
		setFullScreenMode(context.fullScreenMode);
		readSize();
		barHeight = context.font.getHeight() + 3;
		// The list fills the space between the bars: with a font height of 12, barHeight is 15,
		// and a 320-pixel screen gives a list at y 15 that is 290 high.
		listView = new FileListView(0, barHeight, width, height - 2 * barHeight);
		listView.font = context.font;
		int menuWidth = context.font.stringWidth("菜单") + 7;
		menuBar = new MenuBar(this, 0, height - barHeight, menuWidth, barHeight);
		menuBar.addItem(menuDeleteDownload);
		menuBar.addItem(menuStatus);
		menuBar.addItem(menuDeleteAll);
		menuBar.setFont(context.font);
		menuBar.setSoftKeys(menuMain, menuBack);
		reloadItems();
	}

	private void showConfirm(Command c, String message) {
		Form form = new Form("提示");
		form.append(message);
		form.addCommand(c);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	private void readSize() {
		height = context.canvasHeight;
		width = context.canvasWidth;
		if (!context.landscape) {
			return;
		}
		super.viewHeight = height;
		super.viewWidth = width;
	}

	/**
	 * Rebuilds every row from DownloadStore.getTasks, so row i and items element i are the same
	 * task. A label reads index,name-received/total, for example 0,a.zip-512/2048.
	 */
	public final void reloadItems() {
		items = DownloadStore.getTasks();
		listView.clear();
		for (int i = 0; i < items.size(); i++) {
			DownloadTask task = (DownloadTask) items.elementAt(i);
			String label = new StringBuffer()
					.append(i)
					.append(",").append(task.name).append("-").append(task.received).append("/").append(task.total)
					.toString();
			ListItem item = new ListItem(label, null, null, "1", icon);
			listView.addItem(item);
		}
		if (context.backForm != null) {
			context.backForm.listScreen = this;
		}
		if (context.forwardForm != null) {
			context.forwardForm.listScreen = this;
		}
		redraw();
		display.setCurrent(this);
	}

	/**
	 * Only the first task that isSameFile matches is considered; its progress is copied and its
	 * row relabelled only when total is not below received, and the search stops either way.
	 */
	public final void updateItemProgress(DownloadTask task) {
		for (int i = 0; i < listView.size(); i++) {
			DownloadTask current = (DownloadTask) items.elementAt(i);
			if (current.isSameFile(task)) {
				if (task.total >= task.received) {
					current.received = task.received;
					current.total = task.total;
					String label = new StringBuffer()
							.append(i)
							.append(",").append(task.name).append("-").append(task.received).append("/").append(task.total)
							.toString();
					ListItem item = listView.itemAt(i);
					if (item != null) {
						item.title = label;
					}
					redraw();
				}
				return;
			}
		}
	}

	public final void onMenuAction(MenuItem item, Displayable page) {
		if (item == menuBack) {
			display.setCurrent(parentScreen);
		}
		if (item == menuStatus) {
			int index = listView.selectedIndex;
			if (index == -1) {
				return;
			}
			// Reuses backForm when it shows this task, otherwise promotes forwardForm when that
			// one does, otherwise makes a new DownForm; in all three cases backForm ends up as the
			// form shown.
			DownloadTask task = (DownloadTask) items.elementAt(index);
			if ((context.backForm != null) && (context.backForm.task.isSameFile(task))) {
				if (context.backForm != null) {
					context.backForm.listScreen = this;
				}
				display.setCurrent(context.backForm);
			} else if ((context.forwardForm != null) && (context.forwardForm.task.isSameFile(task))) {
				context.forwardForm.listScreen = this;
				context.backForm = null;
				context.backForm = context.forwardForm;
				display.setCurrent(context.backForm);
			} else {
				DownForm form = new DownForm(display, task, context);
				form.setListScreen(this);
				context.backForm = null;
				context.backForm = form;
				display.setCurrent(form);
			}
			context.backForm.listScreen = this;
			return;
		}
		if (item == menuDeleteDownload) {
			int index = listView.selectedIndex;
			// Nothing is deleted here; removal happens in commandAction after the user confirms.
			if ((index != -1) && (index < items.size())) {
				showConfirm(okCommand, "确认删除下载项?");
				return;
			}
			return;
		}
		if (item == menuDeleteAll) {
			int index = listView.selectedIndex;
			// Deleting everything also needs a valid selection before the prompt appears.
			if ((index != -1) && (index < items.size())) {
				showConfirm(okDeleteAllCommand, "确认删除所有项?");
				return;
			}
			return;
		}
	}

	/**
	 * Removing from the end keeps the indexes of the remaining items valid.
	 */
	private void clearAll() {
		while (items.size() != 0) {
			removeItem(items.size() - 1);
		}
	}

	/**
	 * A form showing the task is closed before the task leaves DownloadStore and items; -1 or an
	 * index past the end is ignored.
	 */
	private void removeItem(int index) {
		if ((index == -1) || (index >= items.size())) {
			return;
		}
		DownloadTask task = (DownloadTask) items.elementAt(index);
		if ((context.forwardForm != null) && (task.isSameFile(context.forwardForm.task))) {
			releaseForm(context.forwardForm);
		}
		if ((context.backForm != null) && (task.isSameFile(context.backForm.task))) {
			releaseForm(context.backForm);
		}
		DownloadStore.remove(task.id);
		items.removeElementAt(index);
	}

	public final void releaseForm(DownForm form) {
		if (form != null) {
			form.close();
			// Yields so other threads get a turn after the form is closed.
			Thread.yield();
		}
	}

	public final void onKeyPressed(int key) {
		dispatchKey(key);
	}

	public final void dispatchKey(int key) {
		// If getGameAction throws for an unknown key code, this value stays and matches no game
		// action, so only the key-code tests apply.
		int action = -9993999;
		try {
			action = getGameAction(key);
		} catch (Exception e) {
			// ignore
		}
		if ((key == Notifier.leftSoftKey) || (key == Canvas.KEY_NUM0)) {
			// The left soft key or 0 switches between state 1, where keys go to handleMenuKey, and
			// state 2, where they move the list.
			setMenuMode((menuBar.state == 1) ? 2 : 1);
		} else if (key == Notifier.rightSoftKey) {
			MenuItem item = menuBar.rightItem;
			if (item != null) {
				onMenuAction(item, this);
			}
		} else if (menuBar.state != 1) {
			if ((action == Canvas.FIRE) || (key == Canvas.KEY_NUM5)) {
				onMenuAction(menuStatus, this);
			} else if ((action == Canvas.DOWN) || (key == Canvas.KEY_NUM8)) {
				listView.selectNext();
			} else if ((action == Canvas.UP) || (key == Canvas.KEY_NUM2)) {
				listView.selectPrevious();
			} else if ((action == Canvas.LEFT) || (key == Canvas.KEY_NUM4)) {
				listView.scroll(false);
			} else if ((action == Canvas.RIGHT) || (key == Canvas.KEY_NUM6)) {
				listView.scroll(true);
			} else if (key == Canvas.KEY_NUM3) {
				listView.jumpToEnd();
			} else if (key == Canvas.KEY_NUM1) {
				listView.jumpToStart();
			}
		} else if (menuBar.state == 1) {
			handleMenuKey(key);
		}
		redraw();
	}

	public final void handleMenuKey(int code) {
		// Digit keys stay as key codes and other keys become game actions, so the tests below
		// compare against both kinds.
		if ((code < Canvas.KEY_NUM0) || (code > Canvas.KEY_NUM9)) {
			code = getGameAction(code);
		}
		// Firing on an item runs it and leaves the menu; a null selection is treated as a submenu
		// heading and opened.
		if ((code == Canvas.FIRE) || (code == Canvas.KEY_NUM5)) {
			MenuItem item = menuBar.getSelected();
			if (item != null) {
				onMenuAction(item, this);
				setMenuMode(2);
			} else {
				menuBar.enterSubmenu();
			}
		} else if ((code == Canvas.LEFT) || (code == Canvas.KEY_NUM4)) {
			menuBar.leaveSubmenu();
		} else if ((code == Canvas.RIGHT) || (code == Canvas.KEY_NUM6)) {
			MenuItem item = menuBar.getSelected();
			if (item == null) {
				menuBar.enterSubmenu();
			}
		} else if ((code == Canvas.UP) || (code == Canvas.KEY_NUM2)) {
			menuBar.state = 1;
			menuBar.selectPrevious();
		} else if ((code == Canvas.DOWN) || (code == Canvas.KEY_NUM8)) {
			menuBar.state = 1;
			menuBar.selectNext();
		}
		redraw();
	}

	public final void setMenuMode(int state) {
		// Every mode change resets the menu selection to the first entry with no current item.
		menuBar.index = 0;
		menuBar.setCurrentItem(null);
		menuBar.state = state;
		redraw();
	}

	public final void onPointerPressed(int x, int y) {
		lastY = y;
		// In state 2 a tap above the bottom bar selects the tapped row and passes KEY_NUM5 to
		// keyPressed; a tap on no row scrolls toward the tap relative to the selected row's y.
		if (menuBar.state == 2) {
			if (y < height - barHeight) {
				ListItem item = listView.itemAt(x, y);
				if (item != null) {
					listView.select(item);
					keyPressed(Canvas.KEY_NUM5);
					redraw();
				} else {
					if (listView.selectedY > y) {
						listView.scroll(false);
					} else if (listView.selectedY < y) {
						listView.scroll(true);
					}
					redraw();
				}
				return;
			}
			// A tap exactly on the bar's top edge, or between the two soft-key areas, does
			// nothing.
			if (y > height - barHeight) {
				if (x < menuBar.softKeyWidth) {
					setMenuMode(1);
					return;
				}
				if (x > width - menuBar.softKeyWidth) {
					dispatchKey(Notifier.rightSoftKey);
					return;
				}
			}
		} else {
			// With the menu open, tapping an item that can be activated runs it and closes the
			// menu, tapping one that cannot keeps the menu open, and tapping elsewhere closes it.
			MenuItem item = menuBar.itemAt(x, y);
			if (item != null) {
				if (!menuBar.canActivate(item)) {
					menuBar.state = 1;
				} else {
					onMenuAction(item, this);
					menuBar.state = 2;
				}
			} else {
				menuBar.state = 2;
			}
			redraw();
		}
	}

	public final void onPointerDragged(int x, int y) {
		// lastY is set only on press, so the direction is measured from the press point and each
		// drag event scrolls one step.
		if (y > lastY) {
			listView.scroll(true);
		} else if (y < lastY) {
			listView.scroll(false);
		}
		redraw();
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Cancel falls through to redisplaying this screen with nothing changed.
		if (command == okCommand) {
			removeItem(listView.selectedIndex);
			reloadItems();
		} else if (command == okDeleteAllCommand) {
			releaseForm(context.forwardForm);
			releaseForm(context.backForm);
			clearAll();
			reloadItems();
		}
		display.setCurrent(this);
	}

	public final void paintScreen(Graphics g) {
		// The white background and the list are drawn first so the bars and dotted separators
		// paint over the list's edges.
		g.setClip(0, 0, width, height);
		g.setColor(16777215);
		g.fillRect(0, 0, width, height);
		listView.paint(g);
		g.setStrokeStyle(Graphics.SOLID);
		g.setClip(0, 0, width, height);
		Notifier.fillBar(MainMenu.paletteColors[0], g, null, 0, width, 0, barHeight);
		Notifier.fillBar(MainMenu.paletteColors[0], g, null, 0, width, height - barHeight, barHeight + 1);
		g.setColor(10066329);
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(0, barHeight, width, barHeight);
		g.drawLine(0, height - barHeight, width, height - barHeight);
		g.setColor(MainMenu.paletteColors[22]);
		g.drawString("下载列表", 2, 1, Graphics.TOP | Graphics.LEFT);
		menuBar.paint(g);
	}

}
