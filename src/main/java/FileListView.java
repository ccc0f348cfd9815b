import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * ListItem 组成的树形列表，画在 (x, y, width, height) 里。一次显示一个目录：currentPath 为空时是
 * parent 为 null 的项，否则是 url 等于 currentPath 的目录 (type "0") 的子项，前面加一行 ".."
 * 回上层。selectedIndex 是选中行在显示行里的位置，selectedY 是它在屏幕上的 y。
 */
public final class FileListView {
	public Font font = Font.getDefaultFont();
	public String currentPath;
	public int selectedIndex;
	public int selectedY;
	private int x;
	private int y;
	private int width;
	private int height;
	private int firstRow;
	private Vector items = new Vector();
	private Vector rows = new Vector();
	private ListItem upItem;
	private boolean changed;

	public FileListView(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void clear() {
		items.removeAllElements();
		selectedIndex = 0;
		firstRow = 0;
		changed = true;
	}

	public final void addItem(ListItem item) {
		items.addElement(item);
		changed = true;
	}

	/** 按 currentPath 重新列出显示行 */
	public final void reload() {
		changed = true;
		rows();
	}

	/**
	 * Cached: the rows are rebuilt only after something set changed, so code that edits items or
	 * currentPath directly must set it too. Children are matched by parent identity, not by url.
	 */
	private Vector rows() {
		if (!changed) {
			return rows;
		}
		changed = false;
		rows.removeAllElements();
		upItem = null;
		ListItem folder = null;
		if (currentPath != null && currentPath.length() > 0) {
			folder = findByPath(currentPath);
			if (folder == null) {
				// A path that names no item falls back to the top level, and currentPath is
				// cleared with it.
				currentPath = null;
			} else {
				// The ".." row is made anew on each rebuild and its parent is the open folder
				// itself, so enter() tells it apart only by identity with upItem.
				upItem = new ListItem("..", null, folder, "0", folder.icon);
				rows.addElement(upItem);
			}
		}
		for (int i = 0; i < items.size(); i++) {
			ListItem item = (ListItem) items.elementAt(i);
			if (item.parent == folder) {
				rows.addElement(item);
			}
		}
		return rows;
	}

	public final int size() {
		return rows().size();
	}

	public final ListItem itemAt(int i) {
		Vector v = rows();
		if (i >= 0 && i < v.size()) {
			return (ListItem) v.elementAt(i);
		}
		return null;
	}

	public final ListItem getSelected() {
		return itemAt(selectedIndex);
	}

	public final void select(ListItem item) {
		int i = rows().indexOf(item);
		if (i >= 0) {
			selectedIndex = i;
			fit();
		}
	}

	public final ListItem findByPath(String path) {
		if (path == null) {
			return null;
		}
		for (int i = 0; i < items.size(); i++) {
			ListItem item = (ListItem) items.elementAt(i);
			if (path.equals(item.url)) {
				return item;
			}
		}
		return null;
	}

	/** 父项的 url 为 url 的各项 */
	public final Vector childrenOf(String url) {
		Vector v = new Vector();
		if (url == null) {
			return v;
		}
		for (int i = 0; i < items.size(); i++) {
			ListItem item = (ListItem) items.elementAt(i);
			if (item.parent != null && url.equals(item.parent.url)) {
				v.addElement(item);
			}
		}
		return v;
	}

	/** 选中的是目录就进去，是 ".." 就回上层 */
	public final void enter() {
		ListItem item = getSelected();
		if (item == null) {
			return;
		}
		if (item == upItem) {
			ListItem folder = item.parent;
			// A folder with no parent is a top-level one, so leaving it shows the top level again.
			currentPath = (folder.parent == null) ? null : folder.parent.url;
			changed = true;
			// After the rebuild the cursor lands on the folder just left; when it is not found,
			// indexOf gives -1 and fit() moves it to 0.
			selectedIndex = rows().indexOf(folder);
		} else if (item.type.equals("0")) {
			currentPath = item.url;
			changed = true;
			selectedIndex = 0;
		}
		fit();
	}

	public final void selectNext() {
		int n = size();
		if (n > 0) {
			selectedIndex = (selectedIndex + 1) % n;
		}
		fit();
	}

	public final void selectPrevious() {
		int n = size();
		if (n > 0) {
			selectedIndex = (selectedIndex + n - 1) % n;
		}
		fit();
	}

	/** 翻一页 */
	public final void scroll(boolean down) {
		// Paging can step past either end; fit() clamps instead of wrapping, so paging down from
		// the last row stays there.
		selectedIndex += down ? pageRows() : -pageRows();
		fit();
	}

	public final void jumpToStart() {
		selectedIndex = 0;
		fit();
	}

	public final void jumpToEnd() {
		selectedIndex = size() - 1;
		fit();
	}

	private int rowHeight() {
		return font.getHeight() + 4;
	}

	private int pageRows() {
		int n = height / rowHeight();
		// At least one row, so a list shorter than a row still shows and scrolls.
		return (n < 1) ? 1 : n;
	}

	// 选中行限制在列表里，并让它落在显示区内
	private void fit() {
		int n = size();
		if (selectedIndex >= n) {
			selectedIndex = n - 1;
		}
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		if (selectedIndex < firstRow) {
			firstRow = selectedIndex;
		} else if (selectedIndex >= firstRow + pageRows()) {
			firstRow = selectedIndex - pageRows() + 1;
		}
		if (firstRow > n - pageRows()) {
			firstRow = n - pageRows();
		}
		// When there are fewer rows than a page, n - pageRows is negative.
		if (firstRow < 0) {
			firstRow = 0;
		}
		selectedY = y + (selectedIndex - firstRow) * rowHeight();
	}

	/** 屏幕上 (px, py) 处显示的项 */
	public final ListItem itemAt(int px, int py) {
		fit();
		// The hit area stops at the last whole row, not at height; a tap below the last list row
		// gets null from itemAt(int).
		if (px < x || px >= x + width || py < y || py >= y + pageRows() * rowHeight()) {
			return null;
		}
		return itemAt(firstRow + (py - y) / rowHeight());
	}

	public final void paint(Graphics g) {
		fit();
		Vector v = rows();
		int rowHeight = rowHeight();
		g.setClip(x, y, width, height);
		g.setFont(font);
		for (int i = firstRow; i < v.size() && i < firstRow + pageRows(); i++) {
			ListItem item = (ListItem) v.elementAt(i);
			int top = y + (i - firstRow) * rowHeight;
			if (i == selectedIndex) {
				g.setColor(0xBBD7F2);
				g.fillRect(x, top, width, rowHeight);
			}
			int textX = x + 2;
			if (item.icon != null) {
				g.drawImage(item.icon, textX, top + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
				textX += item.icon.getWidth() + 2;
			}
			g.setColor(0x000000);
			g.drawString(item.title, textX, top + 2, Graphics.TOP | Graphics.LEFT);
		}
		// 行数超过一页时右边画滚动条
		if (v.size() > pageRows()) {
			// Thumb size and place are proportional: height 100, 20 rows, 5 per page gives a thumb
			// 25 high, and firstRow 10 puts it 50 below y.
			int barHeight = height * pageRows() / v.size();
			int barY = y + height * firstRow / v.size();
			g.setColor(0x999999);
			g.fillRect(x + width - 3, barY, 3, barHeight);
		}
	}
}
