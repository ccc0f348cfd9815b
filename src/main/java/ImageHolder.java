/*
 * Describes one tappable target and the range of layout boxes it covers. The text is kept as bytes
 * and read back as UTF-8, except when built by the (target, start, count) constructor. open
 * decides what a tap does: it tints the covered text boxes, then ignores img targets, opens the
 * MMS page, passes ext: commands to the app, submits form or map parameters, or opens the text as
 * a URL. select grows the covered range one box at a time.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ImageHolder extends ScreenBase {
	public int start; // 保存图片的起始位置
	public int count; // 保存图片的数量
	private boolean decodeUtf8; // 是否需要转码
	private boolean useList;
	private PropertyList resolver;
	private byte data[];
	private boolean fromList;
	public FormRequest request;
	private boolean secure;
	
	public ImageHolder(PropertyList resolver, byte data[], boolean useList, boolean secure) {
		decodeUtf8 = true;
		start = -1;
		count = 0;
		this.data = data;
		this.useList = useList;
		this.resolver = resolver;
		this.secure = secure;
	}

	public ImageHolder(PropertyList resolver, String label, boolean useList, boolean secure) {
		// A null label becomes an empty byte array; the label is encoded with the platform default
		// charset but decoded as UTF-8 by getText.
		this(resolver, label==null ? new byte[0] : label.getBytes(), useList, secure);
	}

	public ImageHolder(PropertyList resolver, boolean fromList, boolean useList, boolean secure) {
		this(resolver, (String)null, useList, secure);
		this.fromList = fromList;
	}

	public ImageHolder(String target, int start, int count) {
		decodeUtf8 = false;
		if (target == null)
			target = "";
		this.start = start;
		this.count = count;
		data = target.getBytes();
		decodeUtf8 = false;
	}

	public final String getText() {
		// If UTF-8 decoding throws, the bytes are read with the default charset instead.
		if (decodeUtf8) {
			try {
				return Notifier.readUtf8(data);
			} catch (Exception exception) {
			}
		}
		return new String(data);
	}

	private void tintLinks(BrowserCanvas page) {
		if (getText() == null || getText().startsWith("ext:"))
			return;
		if (page.pageState.layoutItems == null)
			return;
		// Tinting needs more than start+count layout boxes; then each covered TextBlock with
		// colorIndex 0 or below gets a fixed color.
		if (page.pageState.layoutItems.size() <= start + count)
			return;
		Box box = null;
		for (int i = 0; i < count; i++) {
			box = (Box) page.pageState.layoutItems.elementAt(i + start);
			if ((box instanceof TextBlock) && ((TextBlock) box).colorIndex <= 0)
				((TextBlock) box).colorIndex = 0xa85774;
		}

	}

	public final void open(BrowserCanvas page, Display display, Displayable previous, int x, int y, boolean tapped) {
		page.rememberCurrentUrl();
		page.cancelLoad();
		
		String s = getText();
		if (s == null)
			s = "";
		tintLinks(page);
		if (s.startsWith("img")) {
			return;
		}
		// 打开彩信编辑页面
		if (s.startsWith("sendwp:")) {
			page.showMmsPage();
			return;
		}
		if (s.startsWith("ext:")) {
			page.app.handleUrlCommand(s);
			return;
		}
		
		if (resolver != null) {
			NameValue nameValues[];
			if (request != null && request.getFieldCount() > 0) {
				// 有表单
				nameValues = buildItems(); // 表单参数
			} else {
				// 从map取参数列表
				nameValues = resolver.getItems();
			}
			// With both flags false the text opens as a plain link; otherwise request must be set,
			// because its action, method and target drive the load.
			if (!useList && !fromList) {
				// 作为普通URL打开
				page.openLink(s, secure);
			} else {
				// 作为表单提交
				page.loadPage(request.action, request.getMethod(), null,
						nameValues, request.target, true, true, true, true,
						false, request.headers, secure);
			}
			return;
		}
		if (s.length() > 0 && !s.equals("null"))
			page.openLink(s, secure);
	}

	/**
	 * 提取text内容
	 */
	public final String getText(BrowserCanvas page, int i, int j) {
		page.rememberCurrentUrl();
		return getText();
	}

	/**
	 * 保存图片资源的位置和数量
	 */
	public final int getIndex() {
		return start;
	}
	public final int getItemCount() {
		return count;
	}

	public final void select(int index) {
		// The first call sets start and later calls only count, so select(7) then select(8) gives
		// start 7 and count 2.
		if (count++ == 0)
			start = index;
	}

	private NameValue[] buildItems() {
		Vector baseItems = new Vector(request.getFieldCount());
		BaseItem baseItem;
		String name;
		String value;
		Enumeration enumeration = request.getFields();
		while (enumeration.hasMoreElements()) {
			baseItem = (BaseItem) enumeration.nextElement();
			name = baseItem.name;
			value = baseItem.getValue();
			// A value starting with $ names a resolver key: "$(k:x)" and "$(k)" give k, and "$k"
			// gives k. If the key is missing, the field is dropped.
			if (value != null && value.length() > 0 && value.charAt(0) == '$') {
				String s;
				if (value.indexOf('(') > 0 && value.indexOf(')') > 0) {
					if (value.indexOf(':') > 0)
						s = value.substring(value.indexOf('(') + 1, value
								.indexOf(':'));
					else
						s = value.substring(value.indexOf('(') + 1, value
								.indexOf(')'));
				} else {
					s = value.substring(1);
				}
				value = resolver.getValue(s); // 从map取参数
				if (value == null)
					continue;
			}
			baseItems.addElement(new NameValue(name, value));
		}

		NameValue nameValues[] = new NameValue[baseItems.size()];
		baseItems.copyInto(nameValues);
		return nameValues;
	}
}
