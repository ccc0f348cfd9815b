import java.util.Enumeration;
import java.util.Vector;

/**
 * Ordered list of BaseItem entries looked up by name; the vector is created lazily on the first
 * addItem, so every reader treats a null list as empty.
 */
public final class PropertyList {

    private Vector items;

    public final NameValue[] getItems() {
        if (items == null) {
            return new NameValue[0];
        }
        int count = items.size();
        NameValue[] result = new NameValue[count];
        for (int i = 0; i < count; i++) {
            BaseItem item = (BaseItem) items.elementAt(i);
            result[i] = new NameValue(item.name, item.getValue());
        }
        return result;
    }

    public final void addItem(BaseItem item) {
        if (items == null) {
            items = new Vector();
        }
        items.addElement(item);
    }

    /**
     * Returns "" when nothing matches, never null. key must be non-null or equals throws.
     */
    public final String getValue(String key) {
        if (items == null) {
            return "";
        }
        int count = items.size();
        for (int i = 0; i < count; i++) {
            BaseItem item = (BaseItem) items.elementAt(i);
            if (key.equals(item.name)) {
                // A SelectItem answers with the label of its first done option; a list with
                // none done yields nothing, so a later item with the same name can still answer.
                if (item instanceof SelectItem) {
                    SelectItem list = (SelectItem) item;
                    Enumeration en = list.options.elements();
                    while (en.hasMoreElements()) {
                        SelectOption entry = (SelectOption) en.nextElement();
                        if (entry.done) {
                            return entry.label;
                        }
                    }
                    // no marked entry: keep looking at the following items
                    continue;
                }
                return item.getValue();
            }
        }
        return "";
    }

    /**
     * Only SelectItem items are considered here; items of other types with a matching name are
     * skipped, and null means no done entry was found.
     */
    public final NamedRef getData(String key) {
        if (items == null) {
            return null;
        }
        int count = items.size();
        for (int i = 0; i < count; i++) {
            BaseItem item = (BaseItem) items.elementAt(i);
            if (key.equals(item.name) && (item instanceof SelectItem)) {
                SelectItem list = (SelectItem) item;
                Enumeration en = list.options.elements();
                while (en.hasMoreElements()) {
                    SelectOption entry = (SelectOption) en.nextElement();
                    if (entry.done) {
                        return entry.info;
                    }
                }
            }
        }
        return null;
    }
}
