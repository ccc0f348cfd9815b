import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 软键栏和它的弹出菜单。栏在 (x, y)，高 height，左右软键各宽 softKeyWidth，显示 leftItem 和
 * rightItem 的文字。state 1 菜单打开，2 关闭。弹出菜单是 MenuItem 组成的树：顶层是 parent 为 null
 * 的项，current 是当前打开的子菜单 (null 为顶层)，index 是光标在这一层的位置。菜单项由所属界面
 * 自己执行：它用 getSelected() 取得光标所在的可执行项。
 */
public final class MenuBar {
	public int x;
	public int y;
	public int softKeyWidth;
	public int height;
	public int state = 2;
	public int index;
	public MenuItem leftItem;
	public MenuItem rightItem;
	private BaseScreen owner;
	private Font font = Font.getDefaultFont();
	private Vector items = new Vector();
	private MenuItem current;

	public MenuBar(BaseScreen owner, int x, int y, int softKeyWidth, int height) {
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.softKeyWidth = softKeyWidth;
		this.height = height;
	}

	public final void setFont(Font font) {
		this.font = font;
	}

	public final void setSoftKeys(MenuItem left, MenuItem right) {
		leftItem = left;
		rightItem = right;
	}

	/** 按 position 插到同值项之后；已在菜单里的项不再加 */
	public final void addItem(MenuItem item) {
		if (item == null || items.contains(item)) {
			return;
		}
		int i = 0;
		// Using <= puts the new item after all equal positions: with positions 1, 2, 2, 3, a new 2
		// goes in at index 3.
		while (i < items.size() && ((MenuItem) items.elementAt(i)).position <= item.position) {
			i++;
		}
		items.insertElementAt(item, i);
	}

	public final void removeItem(MenuItem item) {
		items.removeElement(item);
		// Removing the open submenu puts the cursor back on the first top-level item.
		if (item != null && item == current) {
			current = null;
			index = 0;
		}
	}

	public final void clearItems() {
		items.removeAllElements();
		current = null;
		index = 0;
	}

	/** 菜单项改过之后，光标回到顶层第一项 */
	public final void layout() {
		current = null;
		index = 0;
	}

	/** 关闭弹出菜单 */
	public final void close() {
		index = 0;
		current = null;
		state = 2;
	}

	public final void setCurrentItem(MenuItem item) {
		current = item;
	}

	/** 顶层里 key 相同的项 */
	public final MenuItem findItem(String key) {
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			if (item.parent == null && key.equals(item.key)) {
				return item;
			}
		}
		return null;
	}

	private Vector children(MenuItem parent) {
		Vector v = new Vector();
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			// Identity match; children(null) is the top level.
			if (item.parent == parent) {
				v.addElement(item);
			}
		}
		return v;
	}

	/** 没有子菜单的项才能执行 */
	public final boolean canActivate(MenuItem item) {
		// An item is a submenu exactly when some item names it as parent, so an item without
		// children counts as executable.
		for (int i = 0; i < items.size(); i++) {
			if (((MenuItem) items.elementAt(i)).parent == item) {
				return false;
			}
		}
		return true;
	}

	private MenuItem focused() {
		Vector v = children(current);
		if (index >= 0 && index < v.size()) {
			return (MenuItem) v.elementAt(index);
		}
		return null;
	}

	/** 光标所在的项；是子菜单时返回 null */
	public final MenuItem getSelected() {
		MenuItem item = focused();
		if (item != null && canActivate(item)) {
			return item;
		}
		return null;
	}

	public final void enterSubmenu() {
		MenuItem item = focused();
		if (item != null && !canActivate(item)) {
			current = item;
			index = 0;
		}
	}

	public final void leaveSubmenu() {
		if (current != null) {
			// The cursor goes back to the row of the submenu just left.
			index = children(current.parent).indexOf(current);
			current = current.parent;
		}
	}

	public final void selectPrevious() {
		int n = children(current).size();
		if (n > 0) {
			index = (index + n - 1) % n;
		}
	}

	public final void selectNext() {
		int n = children(current).size();
		if (n > 0) {
			index = (index + 1) % n;
		}
	}

	// 打开的各层：第 0 层是顶层，其后依次是打开的子菜单，最后一层是 current 的子菜单
	private Vector[] openColumns() {
		// One column per ancestor plus the top. Example: current B under top-level A gives 3
		// columns: top, children of A, children of B.
		int depth = 1;
		for (MenuItem m = current; m != null; m = m.parent) {
			depth++;
		}
		Vector[] columns = new Vector[depth];
		MenuItem m = current;
		for (int level = depth - 1; level >= 0; level--) {
			columns[level] = children(m);
			if (m != null) {
				m = m.parent;
			}
		}
		return columns;
	}

	// 各层的 {x, y, 宽, 行高, 首个显示行, 显示行数}：顶层贴在栏上方，子菜单在上一层右边、与打开它的
	// 行对齐；栏上方放不下的层只显示高亮行所在的一段
	private int[][] columnBounds(Vector[] columns) {
		int rowHeight = font.getHeight() + 4;
		int[][] bounds = new int[columns.length][];
		for (int level = 0; level < columns.length; level++) {
			Vector column = columns[level];
			int w = 0;
			for (int i = 0; i < column.size(); i++) {
				int sw = font.stringWidth(((MenuItem) column.elementAt(i)).label);
				if (sw > w) {
					w = sw;
				}
			}
			w += 16;
			int count = column.size();
			// Only the rows that fit above the bar are shown: y 300 and row height 20 allow 14.
			if (count > (y - 1) / rowHeight) {
				count = (y - 1) / rowHeight;
			}
			int first = 0;
			int mark = openRow(columns, level);
			// Scrolled so the highlighted row is the last one shown: mark 20 with 14 rows gives
			// first 7.
			if (mark >= count) {
				first = mark - count + 1;
			}
			int h = count * rowHeight;
			int left = x;
			int top = y - h - 1;
			if (level > 0) {
				int[] outer = bounds[level - 1];
				// Overlaps the outer column by 4 pixels.
				left = outer[0] + outer[2] - 4;
				// Lined up with the opening row as it is drawn on screen, which is why the outer
				// first row is subtracted; it moves up when it would run into the bar.
				top = outer[1] + (openRow(columns, level - 1) - outer[4]) * rowHeight;
				if (top + h > y - 1) {
					top = y - 1 - h;
				}
			}
			if (left + w > screenWidth()) {
				// Kept on screen; a column wider than the screen gets a negative left.
				left = screenWidth() - w;
			}
			bounds[level] = new int[] { left, top, w, rowHeight, first, count };
		}
		return bounds;
	}

	// 第 level 层的高亮行：最内层是光标，外层是已打开的子菜单那一行
	private int openRow(Vector[] columns, int level) {
		if (level == columns.length - 1) {
			return index;
		}
		MenuItem head = current;
		// Head starts as current, the row open in the next-to-last column, and moves one parent up
		// per column further out.
		for (int i = columns.length - 2; i > level; i--) {
			head = head.parent;
		}
		return columns[level].indexOf(head);
	}

	/** 打开的菜单里 (px, py) 处的项；点到子菜单就打开它，点到其他项就把光标移过去 */
	public final MenuItem itemAt(int px, int py) {
		if (state != 1) {
			return null;
		}
		Vector[] columns = openColumns();
		int[][] bounds = columnBounds(columns);
		// 里层画在外层上面，先查里层
		for (int level = columns.length - 1; level >= 0; level--) {
			int[] b = bounds[level];
			if (px >= b[0] && px < b[0] + b[2] && py >= b[1]) {
				int i = (py - b[1]) / b[3];
				// The row count is the only lower bound on the hit test.
				if (i < b[5]) {
					i += b[4];
					MenuItem item = (MenuItem) columns[level].elementAt(i);
					if (canActivate(item)) {
						// The caller gets the item either way and must check canActivate before
						// running it.
						current = item.parent;
						index = i;
					} else {
						current = item;
						index = 0;
					}
					return item;
				}
			}
		}
		return null;
	}

	// 所属界面的宽，横屏时是屏幕的高
	private int screenWidth() {
		return owner.landscape ? owner.getHeight() : owner.getWidth();
	}

	public final void paint(Graphics g) {
		int width = screenWidth();
		g.setFont(font);
		// The clip runs from the top of the screen, so the columns above the bar can be drawn.
		g.setClip(0, 0, width, y + height);
		g.setColor(MainMenu.paletteColors[5]);
		int textY = y + (height - font.getHeight()) / 2;
		if (leftItem != null) {
			g.drawString(leftItem.label, x + 3, textY, Graphics.TOP | Graphics.LEFT);
		}
		if (rightItem != null) {
			g.drawString(rightItem.label, width - 3, textY, Graphics.TOP | Graphics.RIGHT);
		}
		if (state != 1) {
			return;
		}
		Vector[] columns = openColumns();
		int[][] bounds = columnBounds(columns);
		for (int level = 0; level < columns.length; level++) {
			Vector column = columns[level];
			int mark = openRow(columns, level);
			int left = bounds[level][0];
			int top = bounds[level][1];
			int w = bounds[level][2];
			int rowHeight = bounds[level][3];
			int first = bounds[level][4];
			int count = bounds[level][5];
			g.setColor(0xFFFFFF);
			g.fillRect(left, top, w, count * rowHeight);
			for (int i = first; i < first + count; i++) {
				MenuItem item = (MenuItem) column.elementAt(i);
				int rowY = top + (i - first) * rowHeight;
				if (i == mark) {
					g.setColor(MainMenu.paletteColors[11]);
					g.fillRect(left, rowY, w, rowHeight);
					g.setColor(MainMenu.paletteColors[12]);
				} else {
					g.setColor(0x000000);
				}
				g.drawString(item.label, left + 4, rowY + 2, Graphics.TOP | Graphics.LEFT);
				if (!canActivate(item)) {
					// 有子菜单的项右边画一个小三角
					int cx = left + w - 8;
					int cy = rowY + rowHeight / 2;
					// Right-pointing triangle, 6 pixels high and 3 wide.
					g.fillTriangle(cx, cy - 3, cx, cy + 3, cx + 3, cy);
				}
			}
			g.setColor(0x999999);
			// The -1 keeps the border inside the filled area.
			g.drawRect(left, top, w - 1, count * rowHeight - 1);
		}
	}
}
