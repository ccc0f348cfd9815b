import javax.microedition.lcdui.Image;

/**
 * One tree node: type "0" is a folder and "1" a page, and the parent link forms the hierarchy.
 */
public final class MenuItem2 {

    public String title;
    public String url;
    public MenuItem2 parent;
    public String type;
    public int left;
    public int top;
    public int rowHeight;
    public Image icon;
    public String sourceId;
    /**
     * -1 means no sort order has been set.
     */
    public int sortOrder = -1;
    public boolean expanded;

    public MenuItem2(String title, String url, MenuItem2 parent, String type, Image icon, String sourceId, int sortOrder, boolean expanded) {
        this(title, url, parent, type, icon);
        this.sourceId = sourceId;
        this.sortOrder = sortOrder;
        this.expanded = expanded;
    }

    public MenuItem2(String title, String url, MenuItem2 parent, String type, Image icon) {
        this.title = title;
        this.url = url;
        this.parent = parent;
        this.type = type;
        this.icon = icon;
    }
}
