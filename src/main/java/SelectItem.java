/*
 * A form select whose options are SelectOption objects marked done when chosen. The selected index
 * is the first done option, falling back to 0 for a non-empty single select, and getValue returns
 * that option's label. restoreSelection marks options from a semicolon list of 1-based indices,
 * and reset lets each option refresh itself.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class SelectItem extends BaseItem {
	public Vector options; // 可选项
	public boolean multiple; // 可多选
	public String selectedIndices; // 如果默认是多选 ,是";"分割的字符串，比如 "0;1;2;3;4;". 如果单选的话，就是int
	public String key;
	public String caption;
	
    public SelectItem(String name, boolean multiple, String id) {
        super(name, null, true, id);
        this.multiple = multiple;
        options = new Vector();
        this.caption = id;
    }

    public SelectItem(String name, String label, boolean multiple,
            String value, String selectedIndices, String caption) {
        super(name, null, true, caption);
        this.key = label;
        this.multiple = multiple;
        this.options = new Vector();
        this.selectedIndices = selectedIndices;
    }

    public final String getValue() {
        int i = getSelectedIndex();
        if (i < 0) {
            return null;
        } else {
            SelectOption option = (SelectOption)options.elementAt(i);
            return option.label;
        }
    }

    public final String getSelectedCaption() {
        if (options.isEmpty()) {
            return null;
        } else if (multiple) {
            return "(多选)";
        } else {
            // A single select with options always has an index of at least 0 here, and the caption
            // is that option's url.
            SelectOption option = (SelectOption)options.elementAt(getSelectedIndex());
            return option.url;
        }
    }
    
    public final void selectOnly(SelectOption opt) {
		for (Enumeration e = options.elements(); e.hasMoreElements();) {
			SelectOption att = (SelectOption) e.nextElement();
			// The given option is left as it is, not set to done.
			if (att != opt)
				att.setDone(false);
		}
	}

    /**
     * 如果默认选中任何的,那么做出选中的默认.
     */    
    public final void restoreSelection() {
    	if (selectedIndices != null && selectedIndices.length() != 0) { 
        	String s[] = Notifier.split(selectedIndices, ";");
        	for (int n = 0; n < s.length; n++) { 
        		int m = Notifier.parseInt(s[n]);
        		// Indices are 1-based: "1;3" marks options 0 and 2, and 0 or a negative value
        		// falls to option 0.
        		if ((--m) <= 0)
        			m = 0;        		
        		SelectOption opt = (SelectOption) options.elementAt(m); 
	        	opt.setDone(true); 
	        }
        }
    }

    public final int getSelectedIndex() {
        int i = 0;
        for (Enumeration e = options.elements(); e.hasMoreElements(); i++) {
            SelectOption option = (SelectOption)e.nextElement();
            if (option.done)
                return i;
        }

        // -1 means no options, or a multiple select with nothing chosen.
        return ((!multiple && !options.isEmpty()) ? 0 : -1);
    }

    public final void select(int index) {
        // Passing null to selectOnly clears every option, because no option equals null.
        if (index == -1)
            selectOnly((SelectOption) null);
        else {
            SelectOption option = (SelectOption)options.elementAt(index);
            option.setDone(true);
        }
    }

    public final void reset() {
        Enumeration e = options.elements();
        while (e.hasMoreElements()) {
            SelectOption option = (SelectOption)e.nextElement();
            option.refresh();
        }
    }
}
