import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * 表单按钮：提交表单，没有表单项时重置表单
 */
public final class ButtonLink extends ScreenBase {
	private FormRequest form;
	private BaseItem field;
	private BaseItem button;
	private int start;
	private int count;

	public ButtonLink(FormRequest form, BaseItem field, BaseItem button) {
		this.form = form;
		this.field = field;
		this.button = button;
	}

	public final void open(BrowserCanvas page, Display display, Displayable previous, int x, int y, boolean tapped) {
		// With neither a field nor a button this is a reset button. It clears the form and loads
		// nothing.
		if (field == null && button == null) {
			// 重置按钮
			if (form != null)
				form.resetFields();
			return;
		}
		String id = field != null ? field.id : button.id;
		// The flags are raised only for the submit, so only this field or button goes with the
		// form. They are cleared again afterwards.
		if (field != null)
			field.active = true;
		if (button != null)
			button.active = true;
		if (form != null) {
			form.submit(page);
		} else {
			sendClick(page, id);
		}
		page.pendingAnchor = id;
		if (field != null)
			field.active = false;
		if (button != null)
			button.active = false;
	}

	/** Without a form, the click goes to the gateway as the page's clientAction. */
	static void sendClick(BrowserCanvas page, String id) {
		// A single pair is sent, for example "ok.click" for id "ok".
		NameValue[] nvs = new NameValue[1];
		nvs[0] = new NameValue("clientAction", id + ".click");
		page.rememberCurrentUrl();
		page.loadPage(null, null, null, nvs, null, false, true, true, false, false, null, false);
	}

	public final void select(int index) {
		// The first call fixes the start line; each call adds one line to the framed run.
		if (count++ == 0)
			start = index;
	}

	/**
	 * 按钮文字外画出边框
	 */
	public final void paint(OffsetGraphics g, Vector lines, boolean isSelected) {
		// The frame stops at the end of lines, even if count reaches past it.
		for (int i = start; i < start + count && i < lines.size(); i++) {
			Box box = (Box) lines.elementAt(i);
			g.setColor(isSelected ? MainMenu.paletteColors[11] : 0x999999);
			g.drawRect(box.x - 1, box.y - 1, box.getWidth() + 1, box.getHeight());
		}
	}

	public final int getIndex() {
		return start;
	}

	public final int getItemCount() {
		return count;
	}
}
