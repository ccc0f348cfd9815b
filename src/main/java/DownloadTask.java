/**
 * Holds one download's record: its address strings, file name, byte progress and storage record
 * number, and compares records by file or by location. Both comparisons treat a null string field
 * as empty, so null and "" match. When the name is missing or empty, the constructor takes it from
 * the text after the last slash of path and drops any # part.
 */
public final class DownloadTask {
	public String path; // 下载地址
	public String folder; // Referer
	public String extension; // Cookie
	public String name; // 文件名
	public String date; // 保存的文件(file:// 地址)
	public long received;    // 已下载字节数
	public long total; // 文件总字节数
	public int id; // 存储记录号, -1 为未存储

    public final boolean isSameFile(DownloadTask dlt) {
		String name1 = this.name;
		String name2 = dlt.name;
		name1 = name1 == null ? "" : name1;
		name2 = name2 == null ? "" : name2;
		long total1 = total;
		long total2 = dlt.total;
		
		// equals is not overridden in this class, so this test also needs dlt to be this very
		// object.
		boolean isSame =  name1.equals(name2)
				&& total1 == total2 && equals(dlt);
		return isSame;
	}

    public final boolean isSameLocation(DownloadTask dlt) {
    	String path1 = path;
    	String folder1 = folder;
    	String ext1 = extension;
    	String path2 = dlt.path;
    	String folder2 = dlt.folder;
    	String ext2 = dlt.extension;
    	path2 = path2 == null ? "" : path2;
    	folder2 = folder2 == null ? "" : folder2;
    	ext2 = ext2 == null ? "" : ext2;
    	ext1 = ext1 == null ? "" : ext1;
    	folder1 = folder1 == null ? "" : folder1;
    	path1 = path1 == null ? "" : path1;
    	boolean isSame = true;
    	if (!path1.equals(path2)) isSame = false;
    	if (!folder1.equals(folder2)) isSame = false;
    	if (!ext1.equals(ext2)) isSame = false;
    	return isSame;
    }

    public DownloadTask(String path, String folder, String extension, String name, String date, long received, long total, int id) {
        this.path = path;
        this.folder = folder;
        this.extension = extension;
        this.name = name;
        this.date = date;
        this.received = received;
        this.total = total;
        this.id = id;
        if (this.name == null || this.name.length() == 0) {
            this.name = "未命名.";
            int i;
            // 从路径中提取文件名
            if ((i = this.path.lastIndexOf('/')) > 0) {
                this.name = this.path.substring(i + 1);
                if (this.name != null
                        && (i = this.name.lastIndexOf('#')) > 0)
                    this.name = this.name.substring(0, i);
            }
        }
    }
}
