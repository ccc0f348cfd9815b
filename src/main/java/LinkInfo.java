/*
 * Holds one bookmark and converts it to and from text in which fields are separated by "`/`" and
 * each record ends with "`#`". parse splits a stored string into records and parseRecord reads
 * each one back in the field order toString writes, followed by name$value form fields. matches
 * compares a bookmark with the parts of a request and then its form fields in order.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * 有一定格式的书签信息
 */
public final class LinkInfo {
	public String title;

	public String url;

	public String method;

	public String enctype;

	public String charset;

	public boolean internal;

	public boolean preferCache;

	public boolean cacheable;

	public Hashtable headers;

	public NameValue[] formFields;

	public String pageInfo;

	public final boolean isHome() {
		if (url != null && url.equals(Notifier.homeUrl))
			return true;
		return false;
	}

	/**
	 * 将一串字符串转换成书签对象
	 * 
	 * @param str
	 *            字符串中的内容由连续的书签信息组成
	 */
	public static final LinkInfo[] parse(String str) {
		// 最多只记录8个书签
		LinkInfo[] links = new LinkInfo[8];
		try {
			int count = 0;
			int i;
			String s = null;
			while (str != null && (i = str.indexOf("`#`")) > 0) {
				s = str.substring(0, i);
				str = str.substring(i + "`#`".length());
				links[count++] = parseRecord(s);
			}
			return links;
		} catch (Exception e) {
			return links;
		}
	}

	// 解析一条以"`/`"分隔的书签记录，末尾可带若干"名称$值"参数
	private static LinkInfo parseRecord(String record) {
		LinkInfo result = null;
		int p = record.indexOf("`/`");
		String[] t = new String[8];
		if (p < 0)
			return result;
		try {
			int i = 0;
			while (i < t.length) {
				p = record.indexOf("`/`");

				if (p >= 0) {
					t[i] = record.substring(0, p);
					record = record.substring(p + "`/`".length());
				} else
					break;
				i++;
			}
			Vector items = null;
			if (record != null && record.length() > 0
					&& record.indexOf("`/`") > 0) {
				items = new Vector();
				while (true) {
					if ((p = record.indexOf("`/`")) >= 0) {
						String s = record.substring(0, p);
						record = record.substring(p + "`/`".length());
						if ((p = s.indexOf("$")) < 0)
							break;
						String name = s.substring(0, p);
						String value = s.substring(p + 1);
						items.addElement(new NameValue(name, value));
					} else
						break;
				}
			}

			result = new LinkInfo();
			result.title = t[0];
			result.url = t[1];
			result.method = t[2];
			result.enctype = t[3];
			result.charset = t[4];
			// With fewer than eight fields one of these is null and the call throws; the catch
			// then returns the object filled so far, with the remaining flags false and no form
			// fields.
			result.cacheable = t[5].equals("true");
			result.internal = t[6].equals("true");
			result.preferCache = t[7].equals("true");
			if (items != null && items.size() > 0) {
				result.formFields = new NameValue[items.size()];
				items.copyInto(result.formFields);
				items.removeAllElements();
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 检验指定的命令是否与书签相符
	 * 
	 * @param url
	 */
	public static final boolean matches(LinkInfo bookmark, String url,
			String host, String path, String text, NameValue[] params,
			boolean ignoreParams, boolean reload) {
		if (bookmark == null)
			return false;

		String bUrl = bookmark.url;
		String bHost = bookmark.method;
		String bText = bookmark.charset;
		String bPath = bookmark.enctype;

		if (bUrl == null)
			bUrl = "";
		if (bHost == null)
			bHost = "";
		if (bText == null)
			bText = "";
		if (bPath == null)
			bPath = "";

		if (url == null)
			url = "";
		if (host == null)
			host = "";
		if (path == null)
			path = "";
		if (text == null)
			text = "";

		if (!urlMatches(bUrl, url, ignoreParams))
			return false;
		if (!bHost.equals(host))
			return false;
		if (!bPath.equals(path))
			return false;
		if (!bText.equals(text))
			return false;
		if (bookmark.preferCache != reload)
			return false;

		if (!paramsMatch(bookmark.formFields, params))
			return false;
		return true;
	}

	/**
	 * Accepts equal URLs or ones differing only by a trailing slash, e.g. "a.com" and "a.com/";
	 * with ignoreParams, bookmark URLs containing '?' or starting with javascript in any case
	 * never match.
	 */
	private static boolean urlMatches(String bUrl, String url, boolean ignoreParams) {
		if (!bUrl.equals(url) && !(bUrl + "/").equals(url) && !bUrl.equals(url + "/"))
			return false;
		if (ignoreParams && bUrl.indexOf("?") >= 0)
			return false;
		if (ignoreParams && bUrl.toLowerCase().startsWith("javascript"))
			return false;
		return true;
	}

	/**
	 * Two null arrays match, while one null array or a length difference fails; otherwise pairs
	 * are compared by position with NameValue.matches, so order matters.
	 */
	private static boolean paramsMatch(NameValue[] bookmarkParams,
			NameValue[] params) {
		if (bookmarkParams == null || params == null
				|| params.length != bookmarkParams.length)
			return bookmarkParams == null && params == null;
		return allParamsMatch(bookmarkParams, params);
	}

	private static boolean allParamsMatch(NameValue[] bookmarkParams,
			NameValue[] params) {
		for (int i = 0; i < params.length; i++) {
			NameValue headerParam = params[i];
			NameValue bookmarkParam = bookmarkParams[i];
			if (!bookmarkParam.matches(headerParam))
				return false;
		}
		return true;
	}

	/**
	 * 得到指定格式的书签字符串
	 */
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(title == null ? "未命名" : title);
		buffer.append("`/`");
		buffer.append(url == null ? "" : url);
		buffer.append("`/`");
		buffer.append(method == null ? "" : method);
		buffer.append("`/`");
		buffer.append(enctype == null ? "" : enctype);
		buffer.append("`/`");
		buffer.append(charset == null ? "" : charset);
		buffer.append("`/`");
		buffer.append(cacheable ? "true" : "false");
		buffer.append("`/`");
		buffer.append(internal ? "true" : "false");
		buffer.append("`/`");
		buffer.append(preferCache ? "true" : "false");
		buffer.append("`/`");
		if (formFields != null) {
			for (int i = 0; i < formFields.length; i++) {
				if (formFields[i] != null) {
					buffer.append(formFields[i].name);
					buffer.append('$');
					buffer.append(formFields[i].value);
					buffer.append("`/`");
				}
			}
		}
		buffer.append("`#`");
		return buffer.toString();
	}
}
