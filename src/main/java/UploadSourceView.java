/*
 * Renders a file-upload item in the page and, when opened, asks whether the file comes from the
 * phone or from online storage. open shows a form with two exclusive choices. On OK the first
 * choice creates a FileView aimed at the owner item with level 0, the second sets level 1 and
 * shows a FilePickerCanvas, and any other command returns to the page. paint draws the item over
 * the layout Box chosen by the first select call.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * 选择文件来源的窗口
 */
public final class UploadSourceView extends ScreenBase implements
		CommandListener {
	private NamedItem owner;

	private int selectedIndex;

	private int calls;

	private Command okCommand;

	private Command cancelCommand;

	private Form form;

	private ChoiceGroup sourceChoice;

	private BrowserCanvas host;

	private Display display;

	public UploadSourceView(NamedItem item) {
		owner = item;
	}

	public final void open(BrowserCanvas document,
			Display display, Displayable pagedisplay, int x, int y, boolean dummy) {
		form = new Form("上传源选择");
		cancelCommand = new Command("取消", Command.CANCEL, 1);
		okCommand = new Command("确定", Command.OK, 1);
		sourceChoice = new ChoiceGroup("上传", ChoiceGroup.EXCLUSIVE);
		sourceChoice.append("从手机上传", null);
		sourceChoice.append("从网盘上传", null);
		form.addCommand(cancelCommand);
		form.addCommand(okCommand);
		form.append(sourceChoice);
		form.setCommandListener(this);
		host = document;
		this.display = display;
		display.setCurrent(form);
	}

	public final int getIndex() {
		return selectedIndex;
	}

	public final int getItemCount() {
		return calls;
	}

	/**
	 * Only the first call records the index. Later calls just increase the count that getItemCount
	 * returns.
	 */
	public final void select(int index) {
		if (calls++ == 0)
			selectedIndex = index;
	}

	/**
	 * Draws a white field with a gray border from x 2 to the box's right edge, the owner's tag
	 * clipped to the area left of the box, and a raised button with the browse label over the box
	 * itself. Example with box x 60, y 20, width 30, height 14: border rect (2, 19, 88, 16), tag
	 * clip width 54, button face (58, 19, 34, 16).
	 */
	public final void paint(OffsetGraphics g, Vector boxes,
			boolean currentSelected) {
		// 取得当前要刷新的文本框
		Box textInput = (Box) boxes
				.elementAt(selectedIndex);
		if (textInput == null)
			return;

		// 保存所有的裁剪区域
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		int lineWidth = 0;

		g.setColor(0xffffff);
		// 这两行绘制边框
		g.fillRect(2, textInput.y - 1, textInput.getWidth()
				+ textInput.x - 2, textInput.getHeight() + 2);
		g.setColor(0x999999);
		g.drawRect(2, textInput.y - 1, textInput.getWidth()
				+ textInput.x - 2, textInput.getHeight() + 2);

		// 绘制图标
		g.setClip(2, textInput.y - 1, textInput.x - 2 - 4,
				textInput.getHeight() + 2);
		if (owner.tag != null)
			g.drawString(owner.tag, 3, textInput.y, Graphics.TOP | Graphics.LEFT);

		// 绘制“浏览”按钮本身
		g.setColor(0xcccccc);
		g.setClip(textInput.x - 3, textInput.y - 1,
				textInput.getWidth() + 9, textInput.getHeight() + 6);
		g.fillRect(textInput.x - 2, textInput.y - 1,
				textInput.getWidth() + 4, textInput.getHeight() + 2);

		// White lines on the top and left edges and gray then black lines on the bottom and right
		// give the button its raised look.
		g.setColor(0xffffff);
		g.drawLine(textInput.x - 2, textInput.y,
				textInput.x + textInput.getWidth() + 2,
				textInput.y);
		g.drawLine(textInput.x - 2, textInput.y - 1,
				textInput.x - 2, textInput.y
						+ textInput.getHeight() + 3);

		g.setColor(0xcccccc);
		g.drawLine(textInput.x - 2, textInput.y
				+ textInput.getHeight(), textInput.x
				+ textInput.getWidth() + 3, textInput.y
				+ textInput.getHeight());
		g.drawLine(textInput.x + textInput.getWidth() + 2,
				textInput.y, textInput.x + textInput.getWidth()
						+ 2, textInput.y + textInput.getHeight());
		g.drawLine(textInput.x - 3, textInput.y - 1,
				textInput.x - 3, textInput.y
						+ textInput.getHeight() + 1);

		g.setColor(0x000000);
		g.drawLine(textInput.x - 2, textInput.y + textInput.getHeight() + 1, textInput.x + textInput.getWidth() + 3, textInput.y + textInput.getHeight() + 1);
		g.drawLine(textInput.x + textInput.getWidth() + 3, textInput.y, textInput.x + textInput.getWidth() + 3, textInput.y + textInput.getHeight() + 1);

		g.drawString("浏览", textInput.x, textInput.y, Graphics.TOP | Graphics.LEFT);

		// A dotted frame marks the focused item; the stroke returns to solid so later drawing is
		// not dotted.
		if (currentSelected) {
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawRect(textInput.x, textInput.y, textInput
					.getWidth(), textInput.getHeight());
			g.setStrokeStyle(Graphics.SOLID);
		}

		// 还原所有的裁剪区域
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Only OK acts on the choice; Cancel or any other command shows the host page again.
	 * owner.level is 0 for the first choice and 1 for the second.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == okCommand) {
			if (sourceChoice.isSelected(0)) {
				FileView fileView = new FileView(display, host, host, false);
				owner.level = 0;
				fileView.target = owner;
				return;
			}
			owner.level = 1;
			display.setCurrent(new FilePickerCanvas(display, host, owner));
			return;
		}
		display.setCurrent(host);
	}
}
