public final class DownloadTask {
	public String path; // 文件路径
	public String folder; // 文件目录
	public String extension; // 文件扩展名
	public String name; // 文件名
	public String date; // 最后修改日期
	public long size;    // 文件大小
	public long lastModified; // 上次修改时间
	public int type; // 任务类型

    public final boolean isSameFile(DownloadTask dlt) {
		String name1 = this.name;
		String name2 = dlt.name;
		name1 = name1 == null ? "" : name1;
		name2 = name2 == null ? "" : name2;
		long m = lastModified;
		long n = dlt.lastModified;
		
		boolean isSame =  name1.equals(name2)
				&& m == n && equals(dlt);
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

    public DownloadTask(String path, String folder, String extension, String name, String date, long size, long lastModified, int type) {
        this.path = path;
        this.folder = folder;
        this.extension = extension;
        this.name = name;
        this.date = date;
        this.size = size;
        this.lastModified = lastModified;
        this.type = type;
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
