import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 剪贴板：列出复制过的内容。有目标输入框 (TextField 或 TextBox) 时，选中一条粘贴到光标处，
 * 然后回到前一个界面。
 */
public final class ClipboardForm extends List implements CommandListener {
	private Display display;
	private Displayable backScreen;
	private Object target;
	private Command pasteCommand = new Command("粘贴", Command.OK, 1);
	private Command backCommand = new Command("返回", Command.BACK, 2);

	public ClipboardForm(Display display, Displayable backScreen, Object target) {
		super("剪贴板", List.IMPLICIT);
		this.display = display;
		this.backScreen = backScreen;
		this.target = target;
		Vector entries = DownloadStore.getEntries();
		for (int i = 0; i < entries.size(); i++) {
			append((String) entries.elementAt(i), null);
		}
		// Without a target there is no paste command. The list's default select then just returns
		// to backScreen.
		if (target != null) {
			addCommand(pasteCommand);
			setSelectCommand(pasteCommand);
		}
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// The list may be empty, and then there is no selected entry to read.
		if (command == pasteCommand && size() > 0) {
			String text = getString(getSelectedIndex());
			if (target instanceof TextField) {
				TextField field = (TextField) target;
				// The text is inserted at the caret, not over the content.
				field.insert(text, field.getCaretPosition());
			} else if (target instanceof TextBox) {
				TextBox box = (TextBox) target;
				box.insert(text, box.getCaretPosition());
			}
		}
		// Every command, including paste, returns to the previous screen.
		display.setCurrent(backScreen);
	}
}
