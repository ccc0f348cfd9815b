/**
 * 接收浏览器加载结果的界面 (网络硬盘的文件列表)。
 */
public interface BrowserListener {
	/** 状态文字；"check" 表示加载结束 */
	void setStatus(String status);

	/** 一条记录：nodeType|nodeId|parentId|text */
	void addEntry(String entry);
}
