import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * 复选框和单选框：打开时切换选择，需要时提交表单
 */
public final class ChoiceLink extends ScreenBase {
	private FormRequest form;
	private BaseItem item;
	private int index;
	private boolean submitOnClick;
	private String id;
	private boolean disabled;

	public ChoiceLink(FormRequest form, BaseItem item, int index, boolean submitOnClick, String id,
			boolean disabled) {
		this.form = form;
		this.item = item;
		this.index = index;
		this.submitOnClick = submitOnClick;
		this.id = id;
		this.disabled = disabled;
	}

	public final void open(BrowserCanvas page, Display display, Displayable previous, int x, int y, boolean tapped) {
		if (item == null || disabled)
			return;
		// A radio button is always set on, so opening a selected one leaves it selected. A
		// checkbox toggles.
		if (item instanceof RadioButton)
			((RadioButton) item).setActive(true);
		else if (item instanceof BooleanField)
			((BooleanField) item).setActive(!item.active);
		// Without submitOnClick, only the choice changes and nothing is loaded.
		if (!submitOnClick)
			return;
		if (form != null) {
			// 找到对应的clientAction项，提交时带上它
			BaseItem clientAction = null;
			for (Enumeration e = form.getFields(); e.hasMoreElements();) {
				BaseItem field = (BaseItem) e.nextElement();
				// The matching clientAction field has the value id + ".click". It goes with the
				// submit only while active and is cleared right after.
				if ("clientAction".equals(field.name) && (id + ".click").equals(field.getValue())) {
					clientAction = field;
					break;
				}
			}
			if (clientAction != null)
				clientAction.active = true;
			form.submit(page);
			if (clientAction != null)
				clientAction.active = false;
		} else {
			ButtonLink.sendClick(page, id);
		}
		page.pendingAnchor = id;
	}

	/**
	 * 画出方框（复选）或圆框（单选），选中时画出内部标记
	 */
	public final void paint(OffsetGraphics g, Vector lines, boolean isSelected) {
		// An index past the laid-out lines draws nothing.
		if (index >= lines.size())
			return;
		Box box = (Box) lines.elementAt(index);
		int sz = box.getWidth();
		boolean radio = item instanceof RadioButton;
		g.setColor(0xffffff);
		if (radio)
			g.fillRoundRect(box.x, box.y, sz, sz, sz, sz);
		else
			g.fillRect(box.x, box.y, sz, sz);
		g.setColor(isSelected ? MainMenu.paletteColors[11] : 0x666666);
		if (radio)
			g.drawRoundRect(box.x, box.y, sz, sz, sz, sz);
		else
			g.drawRect(box.x, box.y, sz, sz);
		if (item != null && item.active) {
			g.setColor(0x000000);
			if (radio) {
				// The dot is inset by 3 px with diameter sz-5. With sz 12 it is 7 px at offset 3.
				g.fillRoundRect(box.x + 3, box.y + 3, sz - 5, sz - 5, sz - 5, sz - 5);
			} else {
				// The tick runs from (2, sz/2) to (sz/2, sz-2) to (sz-2, 2). With sz 12 that is
				// (2,6), (6,10), (10,2) relative to the box.
				g.drawLine(box.x + 2, box.y + sz / 2, box.x + sz / 2, box.y + sz - 2);
				g.drawLine(box.x + sz / 2, box.y + sz - 2, box.x + sz - 2, box.y + 2);
			}
		}
	}

	public final int getIndex() {
		return index;
	}

	public final int getItemCount() {
		return 1;
	}
}
