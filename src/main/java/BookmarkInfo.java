/*
 * 书签信息 - 书签/文件夹信息
 * 包含标题、URL、路径、父id、是否文件夹等信息
 */
public final class BookmarkInfo {
	public String title = ""; // 标题/名称
	public String url = ""; // URL地址
	public String path = ""; // 保存路径
	public int parentId = -1; // 父文件夹id
	public boolean isFolder; // 是否为文件夹
}
