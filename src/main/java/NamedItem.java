/**
 * A BaseItem that shows its label, falling back to the base name when the label is null.
 */
public final class NamedItem extends BaseItem {

    public String tag;
    public String label;
    public int level = 0;

    public NamedItem(String name, String id) {
        super(name, null, true, id);
    }

    public final String getDisplayName() {
        if (label != null) {
            return label;
        }
        return super.getName();
    }
}
