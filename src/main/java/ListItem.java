import javax.microedition.lcdui.Image;

/**
 * One tree node: type "0" is a folder and "1" a page, and the parent link forms the hierarchy.
 */
public final class ListItem {

    public String title;
    public String url;
    public ListItem parent;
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

    public ListItem(String title, String url, ListItem parent, String type, Image icon, String sourceId, int sortOrder, boolean expanded) {
        // Sets the five basic fields through the short constructor, then the rest; sortOrder is
        // taken as given, even -1.
        this(title, url, parent, type, icon);
        this.sourceId = sourceId;
        this.sortOrder = sortOrder;
        this.expanded = expanded;
    }

    /**
     * Leaves sourceId null, sortOrder -1 and expanded false.
     */
    public ListItem(String title, String url, ListItem parent, String type, Image icon) {
        this.title = title;
        this.url = url;
        this.parent = parent;
        this.type = type;
        this.icon = icon;
    }
}
