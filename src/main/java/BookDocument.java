/*
 * Holds one page as vectors of layout items, links, notes and marks plus a property table, and
 * stores it as a binary record of tagged entries. serialize walks layoutItems and places each text
 * or space item left to right into lines. It writes each placed item, with any link attached to
 * it, then writes the header, marks, notes, properties and a closing -1 byte, and save hands the
 * bytes to DownloadStore. loadResource reads such a record back through readFrom, which branches
 * on each tag until -1. clearContents empties and then nulls the collections, so initFields must
 * run again before the document is filled or saved.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/*
 * 书籍文档类
 * 保存页面的布局项、链接、注释、属性等信息，并负责其序列化与读取
 */
public final class BookDocument {
	public int spacing;
	public boolean dirty;
	public Vector layoutItems; // 布局项列表（所有显示项）
	public Vector links; // 链接引用列表
	public Vector notes; // 注释/菜单项列表
	public String path; // 文档路径/URL
	public Vector marks; // 标记（样式）列表
	public Hashtable properties; // 属性字典
	public int totalHeight; // 总高度（像素）
	public int version; // 版本号
	public String title; // 文档标题
	public int firstVisibleLine; // 第一个可见的布局项
	public int pageWidth; // 页面宽度
	public Vector extras; // 额外信息列表
	public Hashtable imageCache; // 图片缓存表
	public Hashtable images; // 图片表
	/**
	 * Before serialize this is an index into layoutItems; serialize uses it to find the focused
	 * item and then leaves it at 0.
	 */
	public int focusIndex; // 焦点项索引
	public int selectedIndex; // 焦点项所在的y偏移
	public LinkInfo source; // 数据源
	public int cursor;
	public Vector imageKeys; // 图片键列表
	public boolean wrapText;
	public String note;
	public Hashtable keys;
	public Hashtable anchors; // 锚点名称到y位置
	public Hashtable loadedImages;
	/**
	 * Counts tag-3 link entries written by the latest serialize, which resets it to 0 first.
	 */
	private int writeCount; // 已写入的链接数量
	/**
	 * Wrap threshold used by serialize: an item that would end past this x starts a new line.
	 */
	public int lineWidth; // 行宽
	/**
	 * Added twice, once above and once below the content, to the height computed in serialize.
	 */
	public int padding; // 内边距
	public static InputStream resourceStream;
	public static boolean loggedIn = false;
	public static boolean debugMode = false;

	/*
	 * 初始化所有列表与表
	 */
	public final void initFields() {
		// Without these fresh collections, serialize and putImage throw NullPointerException after
		// clearContents, because they use layoutItems and imageCache without null checks.
		marks = new Vector();
		layoutItems = new Vector();
		links = new Vector();
		notes = new Vector();
		properties = new Hashtable();
		extras = new Vector();
		images = new Hashtable();
		imageCache = new Hashtable();
		firstVisibleLine = 0;
		focusIndex = 0;
		pageWidth = 0;
		selectedIndex = 0;
		wrapText = false;
		title = null;
		keys = new Hashtable();
		anchors = new Hashtable();
		imageKeys = new Vector();
		loadedImages = new Hashtable();
	}

	public final void clearFields() {
		// Unlike release, this keeps path, title, note and source, and resets only the cursor and
		// wrap flag.
		clearContents();
		cursor = 0;
		wrapText = false;
	}

	public final void trimLists() {
		// Null checks are needed because clearContents may have nulled these vectors; capacity
		// shrinks to the current sizes.
		if (marks != null) {
			marks.trimToSize();
		}
		if (links != null) {
			links.trimToSize();
		}
		if (layoutItems != null) {
			layoutItems.trimToSize();
		}
	}

	/*
	 * 图片键列表中是否有以给定字符串结尾的键
	 */
	public final boolean hasImageKey(String suffix) {
		// Matches by suffix, so a key "12#logo" matches "logo"; a null or empty key list gives
		// false.
		if (imageKeys != null && !imageKeys.isEmpty()) {
			for (int i = 0; i < imageKeys.size(); i++) {
				if (((String) imageKeys.elementAt(i)).endsWith(suffix)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/*
	 * 取出每个图片键中"#"之前的编号
	 */
	public final int[] getImageIds() {
		Enumeration enumeration = imageKeys.elements();
		int[] ids = new int[imageKeys.size()];
		int i = 0;
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			// Every key needs a "#": with none, indexOf gives -1 and substring(0, -1) throws;
			// "12#x" yields 12.
			int index = key.indexOf("#");
			ids[i++] = Notifier.parseInt(key.substring(0, index));
		}
		return Notifier.sortArray(ids);
	}

	public final void putImage(String name, Image image) {
		// Names found as a key suffix go to loadedImages, which is created here because
		// clearContents nulls it; all other names go to imageCache.
		if (imageKeys != null && hasImageKey(name)) {
			if (loadedImages == null) {
				loadedImages = new Hashtable();
			}
			loadedImages.put(name, image);
			return;
		}
		imageCache.put(name, image);
	}

	public final boolean isHomePage() {
		// A null path counts as not the home page.
		if (path != null && path.equals(Notifier.homeUrl)) {
			return true;
		}
		return false;
	}

	/*
	 * 清空并释放所有列表与表
	 */
	public final void clearContents() {
		// Each collection is emptied before its field is nulled, so any other holder of the same
		// Vector or Hashtable object also sees it empty.
		if (layoutItems != null) {
			layoutItems.removeAllElements();
		}
		if (links != null) {
			links.removeAllElements();
		}
		if (extras != null) {
			extras.removeAllElements();
		}
		if (marks != null) {
			marks.removeAllElements();
		}
		if (notes != null) {
			notes.removeAllElements();
		}
		if (properties != null) {
			properties.clear();
		}
		if (images != null) {
			images.clear();
		}
		if (imageCache != null) {
			imageCache.clear();
		}
		if (keys != null) {
			keys.clear();
		}
		keys = null;
		if (imageKeys != null) {
			imageKeys.removeAllElements();
		}
		imageKeys = null;
		if (loadedImages != null) {
			loadedImages.clear();
		}
		loadedImages = null;
		layoutItems = null;
		links = null;
		extras = null;
		marks = null;
		notes = null;
		imageCache = null;
		images = null;
		properties = null;
	}

	public final void release() {
		clearContents();
		source = null;
		path = null;
		note = null;
		title = null;
	}

	/*
	 * 读取指定记录并解析文档
	 */
	public final void loadResource(int id) {
		// Any exception, such as a truncated record, is swallowed, leaving whatever items were
		// read before the failure.
		byte[] data = DownloadStore.loadRecord(id);
		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			readFrom(stream);
			stream.close();
		} catch (Exception e) {
		}
	}

	/*
	 * 读取文档数据
	 * 先读取文档名，再按标记类型逐项读取，直到遇到结束标记 -1
	 */
	private void readFrom(DataInputStream stream) throws IOException {
		// Only these five collections are replaced; images, imageCache, keys and the other tables
		// keep their current contents.
		layoutItems = new Vector();
		notes = new Vector();
		links = new Vector();
		properties = new Hashtable();
		marks = new Vector();
		// The name written by serialize is read and discarded.
		stream.readUTF(); // 文档名
		int flag;
		do {
			// readByte is signed, so the -1 byte written at the end of serialize stops the loop;
			// tags outside 1–7 read nothing more.
			flag = stream.readByte(); // 读取标记类型
			if (flag == 1) // 文本项
			{
				readTextItem(stream);
			} else if (flag == 2) // 线条项
			{
				readItems(stream);
			} else if (flag == 3) // 链接
			{
				readLinks(stream);
			} else if (flag == 4) // 注释
			{
				readNotes(stream);
			} else if (flag == 5) // 属性
			{
				readProperties(stream);
			} else if (flag == 6) // 文档头
			{
				readHeader(stream);
			} else if (flag == 7) // 标记
			{
				readMarks(stream);
			}
		} while (flag != -1);
	}

	/*
	 * 读取标记（样式）
	 * 读取5个整数，创建Style对象并添加到marks列表
	 */
	private void readMarks(DataInputStream stream) throws IOException {
		int x = stream.readInt();
		int y = stream.readInt();
		int width = stream.readInt();
		int height = stream.readInt();
		int flags = stream.readInt();
		// The five ints go to Style in the order x, y, width, height, flags.
		marks.addElement(new Style(x, y, width, height, flags));
	}

	private void writeMarks(DataOutputStream stream) throws IOException {
		// Nothing is written for a null or empty list; otherwise each mark is written as a tag,
		// then x, y, width, height and color.
		if (marks == null || marks.isEmpty())
			return;
		for (int i = 0; i < marks.size(); i++) {
			Box e = (Box) marks.elementAt(i);
			stream.writeInt(7);
			stream.writeInt(e.x);
			stream.writeInt(e.y);
			stream.writeInt(e.getWidth());
			stream.writeInt(e.getHeight());
			stream.writeInt(e.getColor());
		}
	}

	/*
	 * 读取线条项
	 * Stream格式：width, height, x, y, lineGap
	 */
	private void readItems(DataInputStream stream) throws IOException {
		int width = stream.readInt(); // 宽度
		int height = stream.readInt();
		int x = stream.readInt(); // x坐标
		int y = stream.readInt(); // y坐标
		int flags = stream.readInt();
		// SpaceItem takes its position first, so the stream order width, height, x, y is
		// rearranged here; SpaceItem turns a negative last value into 0.
		layoutItems.addElement(new SpaceItem(x, y, width, height, flags));
	}

	/*
	 * 读取链接
	 * Stream格式：linkIndex, offset, target
	 * linkIndex：关联的布局项索引
	 */
	private void readLinks(DataInputStream stream) throws IOException {
		int linkIndex = stream.readInt(); // 布局项索引
		int offset = stream.readInt();
		String target = stream.readUTF(); // 目标
		// The layout index and offset are passed to ImageHolder after the target string.
		links.addElement(new ImageHolder(target, linkIndex, offset));
	}

	private void readNotes(DataInputStream stream) throws IOException {
		String label = stream.readUTF();
		int linkIndex = stream.readInt();
		int offset = stream.readInt();
		String target = stream.readUTF();
		// writeNotes writes "" for a null key, so mapping "" back to null here lets a null key
		// survive a save and reload.
		if (target.length() == 0)
			target = null;
		notes.addElement(new MenuItem(label, linkIndex, offset, null, target));
	}

	private void writeNotes(DataOutputStream stream) throws IOException {
		if (notes == null || notes.isEmpty())
			return;
		for (int i = 0; i < notes.size(); i++) {
			MenuItem item = (MenuItem) notes.elementAt(i);
			stream.writeByte(4);
			stream.writeUTF(item.label);
			// type and position take the slots that readNotes reads back as linkIndex and offset.
			stream.writeInt(item.type);
			stream.writeInt(item.position);
			String target = item.key;
			if (target == null)
				target = "";
			stream.writeUTF(target);
		}
	}

	/*
	 * 读取属性
	 * Stream格式：key(UTF), value(UTF)
	 * 添加到properties表
	 */
	private void readProperties(DataInputStream stream) throws IOException {
		String key = stream.readUTF(); // 属性名
		String value = stream.readUTF(); // 属性值
		// Hashtable.put replaces, so if a key repeats, its last value wins.
		properties.put(key, value);
	}

	private void writeProperties(DataOutputStream stream) throws IOException {
		if (properties == null)
			return;
		// Hashtable enumeration order is unspecified, so entries may be written in any order;
		// readProperties rebuilds the table by key, so the order does not matter.
		Enumeration keys = properties.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) properties.get(key);
			stream.writeByte(5);
			stream.writeUTF(key);
			stream.writeUTF(value);
		}
	}

	/*
	 * 读取文档头信息
	 * Stream格式：title, version, selectedIndex, totalHeight, pageWidth,
	 * firstVisibleLine, focusIndex, wrapText, path
	 */
	private void readHeader(DataInputStream stream) throws IOException {
		// Fields must be read in exactly the order writeHeader writes them; a null title or path
		// comes back as "".
		title = stream.readUTF(); // 标题
		version = stream.readInt(); // 版本
		selectedIndex = stream.readInt();
		totalHeight = stream.readInt(); // 总高度
		pageWidth = stream.readInt(); // 页面宽度
		firstVisibleLine = stream.readInt(); // 滚动偏移
		focusIndex = stream.readInt(); // 焦点项索引
		wrapText = stream.readBoolean();
		path = stream.readUTF(); // 路径/URL
	}

	private void writeHeader(DataOutputStream stream) throws IOException {
		stream.writeByte(6);
		stream.writeUTF(title == null ? "" : title);
		stream.writeInt(version);
		stream.writeInt(selectedIndex);
		stream.writeInt(totalHeight);
		stream.writeInt(pageWidth);
		stream.writeInt(firstVisibleLine);
		stream.writeInt(focusIndex);
		stream.writeBoolean(wrapText);
		stream.writeUTF(path == null ? "" : path);
	}

	/*
	 * 读取文本项
	 * Stream格式：text(UTF), fontFace, fontStyle, fontSize, breakCount, breaks...,
	 * flags, x, y, color
	 */
	private void readTextItem(DataInputStream stream) throws IOException {
		String text = stream.readUTF(); // 文本内容
		int face = stream.readInt();
		int style = stream.readInt();
		int size = stream.readInt();
		int[] offsets = null;
		int breakCount = stream.readInt();
		// A count of 0, which writeItem writes for null breaks, leaves offsets null, so null line
		// breaks survive a save and reload.
		if (breakCount > 0) {
			offsets = new int[breakCount];
			for (int i = 0; i < offsets.length; i++)
				offsets[i] = stream.readInt();
		}
		int fmtFlags = stream.readInt();
		int x = stream.readInt();
		int y = stream.readInt();
		int color = stream.readInt();
		// The font is rebuilt from its face, style and size; the last int read is passed as the
		// color.
		TextBlock item = new TextBlock(text, x, y, Font.getFont(face, style, size), fmtFlags, color);
		item.lineBreaks = offsets;
		layoutItems.addElement(item);
	}

	/*
	 * 保存文档
	 * 调用serialize序列化文档后交给DownloadStore保存
	 */
	public final void save(String fileName) {
		// An empty array, produced when there are no items or serialization fails, is still passed
		// to saveDocument; System.gc then frees the buffer.
		byte[] data = serialize(fileName);
		DownloadStore.saveDocument(data);
		System.gc();
	}

	/*
	 * 序列化文档数据
	 * 布局算法：
	 * 1. 遍历当前所有布局项
	 * 2. 为每项分配位置，跟踪当前x、y偏移
	 * 3. 遇到焦点项时记录focusIndex和selectedIndex
	 * 4. 检测换行：超出行宽或遇到换行项时换行
	 * 5. 输出文档头和其他信息
	 * 返回byte数组（序列化数据），失败时为空数组
	 */
	private byte[] serialize(String name) {
		byte[] result = new byte[0];
		// layoutItems must not be null here, so initFields or readFrom has to have run.
		if (layoutItems.size() <= 0) // 没有内容则返回空数组
			return result;
		// An empty name is replaced by the title when the title is not blank, otherwise by a fixed
		// default name.
		if (name.equals("")) {
			name = "未命名";
			if (title != null && !title.trim().equals(""))
				name = title;
		}
		int itemId = 0; // 项序号
		int x = 0; // 当前行x偏移
		int y = 0; // 当前行y偏移
		int lineHeight = 0; // 当前行高度
		writeCount = 0; // 已写入的链接数量
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(baos);
		try {
			stream.writeUTF(name);
			for (int k = 0; k < layoutItems.size(); k++) {
				// Below 8000 free bytes the loop stops by throwing OutOfMemoryError, which the
				// catch below turns into an empty result.
				if (Runtime.getRuntime().freeMemory() < 8000L)
					throw new OutOfMemoryError();
				Box item = (Box) layoutItems.elementAt(k);
				// -1 marks that the focused layout index has been reached; the first text or space
				// item from here on, perhaps this one, takes the mark. Example: focus 3 on an item
				// of another kind, then text at k 4 with itemId 3, gives focusIndex 3 and
				// selectedIndex equal to that item's y.
				if (this.focusIndex == k) {
					this.focusIndex = -1;
				}

				// Only text and space items are written; itemId counts just these, so saved
				// indices differ from layoutItems indices whenever other kinds are skipped.
				if (item instanceof TextBlock || item instanceof SpaceItem) {
					if (this.focusIndex == -1) // 记录焦点项位置
					{
						this.focusIndex = itemId;
						this.selectedIndex = y;
					}
					// 超出行宽或遇到换行项时换行（第一项除外）
					if ((x + item.getWidth() > lineWidth && itemId != 0)
							|| ((item.x == 2 || item.x == 0) && itemId != 0 && !item.getText().equals(""))) {
						// Wrapping moves y down by the height of the tallest item on the line.
						x = 0;
						// With lineWidth 100, x 80 and an item 30 wide, 110 exceeds 100, so the
						// item starts the next line at x 0. An item whose x is 0 or 2 and whose
						// text is non-empty also forces a new line; the first written item never
						// does.
						y += lineHeight; // 换行，更新y偏移
						lineHeight = 0;
					}
					int width = 0;
					Font font = null;
					int type;
					int flags;
					// A space item is written as type 2, with its height in the flags slot plus
					// its width; a text item is written as type 1 with its flags and font.
					if (item instanceof SpaceItem) {
						SpaceItem space = (SpaceItem) item;
						type = 2;
						flags = space.height;
						width = space.width;
					} else {
						type = 1;
						TextBlock text = (TextBlock) item;
						flags = text.flags;
						font = text.font;
					}
					// 输出项数据
					writeItem(stream, x, y, (byte) type, width, flags, item, font, item.getColor());
					x += item.getWidth(); // 更新当前x偏移
					// lineHeight is maximised: a line whose items are 20 and then 10 high advances
					// y by 20.
					if (item.getHeight() > lineHeight)
						lineHeight = item.getHeight(); // 更新行高
					// 查找当前项的链接
					writeLinkRef(stream, k, itemId);
					itemId++; // 项ID+1
				}
			}
			// y is the top of the last line here; y 200 with padding 5 gives 210.
			totalHeight = y + (padding * 2); // 加上上下内边距

			// Both are reset before writeHeader, so the record reopens at the top with focusIndex
			// 0; only selectedIndex keeps the focused item's y.
			firstVisibleLine = 0; // 重置滚动位置
			focusIndex = 0; // 重置焦点项
			// 写入文档头
			writeHeader(stream);
			writeMarks(stream);
			writeNotes(stream);
			writeProperties(stream);

			// Stored as the signed byte -1, which stops the loop in readFrom.
			stream.writeByte(-1); // 结束标记
			stream.flush();
			result = baos.toByteArray(); // 转换为byte数组
			stream.close();
			baos.close();
		} catch (IOException e) {
		} catch (OutOfMemoryError e) {
		}
		// result stays empty unless every write and toByteArray succeeded; partly written bytes
		// are dropped.
		return result;
	}

	/*
	 * 输出布局项数据
	 * 格式：type, 文本项为text/字体/断行偏移，否则为width, flags, x, y, lineGap
	 */
	private void writeItem(DataOutputStream stream, int x, int y, byte type, int width, int flags, Box item,
			Font font, int lineGap) throws IOException {
		// Text items write their text, font face, style and size, then a break count followed by
		// the offsets; other items write their width. All then write flags, x, y and the color
		// passed in as lineGap.
		stream.writeByte(type); // 类型
		if (type == 1) // 文本项写入font
		{
			stream.writeUTF(((TextBlock) item).getText());
			stream.writeInt(font.getFace());
			stream.writeInt(font.getStyle());
			stream.writeInt(font.getSize());
			int[] lineBreakOffsets;
			if ((lineBreakOffsets = ((TextBlock) item).lineBreaks) != null) {
				stream.writeInt(lineBreakOffsets.length);
				for (int i = 0; i < lineBreakOffsets.length; i++)
					stream.writeInt(lineBreakOffsets[i]);
			} else {
				stream.writeInt(0);
			}
		} else
			stream.writeInt(width); // 宽度
		stream.writeInt(flags);
		stream.writeInt(x);
		stream.writeInt(y);
		stream.writeInt(lineGap);
	}

	/*
	 * 写出与指定布局项关联的第一个链接
	 */
	private void writeLinkRef(DataOutputStream stream, int itemOffset, int itemId) throws IOException {
		// Only the first ImageHolder whose start equals the layout index is written; entries of
		// other types and later matches for the same item are skipped.
		for (int i = 0; i < links.size(); i++) {
			ScreenBase ref;
			if (!((ref = (ScreenBase) links.elementAt(i)) instanceof ImageHolder))
				continue;
			ImageHolder item = (ImageHolder) ref;
			if (item.start == itemOffset) {
				stream.writeByte(3);
				stream.writeInt(itemId);
				stream.writeInt(item.count);
				stream.writeUTF(item.getText());
				writeCount++;
				return;
			}
		}
	}
}
