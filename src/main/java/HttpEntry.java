/*
 * Holds one link or request description: its text fields, a link kind, an ordered parameter list
 * and a header table, both lists made on first use.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class HttpEntry {
	public String label; // 标签
	public String href;	// 资源地址
	public String tag; // 链接关键字
	public String value;
	public String name;
	public short kind; // 链接类型
	public Vector params;	// 参数列表
	public Hashtable headers; // 请求头列表
	public String method;
	public String enctype;
	public String charset;
	public String referer;

	public HttpEntry(String label, String href, String tag, String value, String name, short kind) {
        this.label = label;
        this.href = href;
        this.tag = tag;
        this.value = value;
        this.name = name;
        this.kind = kind;
    }

	/**
	 * 添加参数
	 */
	public final void addParam(String name, String value) {
        NameValue param = new NameValue(name, value);
		// Parameters keep the order they were added in, and duplicate names are allowed.
		if (params == null)
			params = new Vector();
		params.addElement(param);
    }

	/**
	 * 添加请求头
	 */
	public final void putHeader(String key, String value) {
		if (headers == null)
			headers = new Hashtable();
		// A repeated key replaces the earlier value.
		headers.put(key, value);
	}

	/**
	 * 返回参数
	 */
	public final NameValue[] getParams() {
		// Returns a new array copied in insertion order; with no parameters it is empty rather
		// than null.
		if (params == null || params.size() == 0) {
			return new NameValue[0];
		} else {
			NameValue[] items = new NameValue[params.size()];
			for (int i = 0; i < items.length; ++i) {
				items[i] = (NameValue) params.elementAt(i);
			}
			return items;
		}
	}
}
