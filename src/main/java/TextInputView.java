/*
 * Edits the value of one BaseItem in a full-screen TextBox and sends the result back into the
 * page. open either hands URL input to the app, fires a click event at once, or shows the TextBox.
 * commandAction routes by command type and, for HELP commands, by priority. confirm writes the
 * text into the item and either starts a search or fires a blur event when the text changed, then
 * close returns to the previous screen. Events reach the page through the FormRequest or as a page
 * load carrying a clientAction parameter.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputView extends ScreenBase implements
		CommandListener {
	private BaseItem textSource;

	private BaseItem clickTarget;

	private BaseItem blurTarget;

	public boolean clickOnOpen;

	private boolean commitOnLeave;

	private int kind;

	private int inputMode;

	private TextBox textBox = null;

	private Displayable returnScreen = null;

	private Display display = null;

	private FormRequest onCommit;

	private String actionName;

	private String originalText;

	private boolean secret;

	public Command copyCommand = null;

	public Command pasteCommand = null;

	public Command clearCommand = null;

	public Command cancelCommand = null;

	/**
	 * originalText keeps the item's value at construction, with null stored as "", for the change
	 * test in confirm.
	 */
	public TextInputView(BaseItem textSource, int kind,
			int dummy, int inputMode, BaseItem clickTarget,
			BaseItem blurTarget, FormRequest onCommit,
			boolean clickOnOpen, boolean commitOnLeave, String actionName,
			boolean secret) {
		this.textSource = textSource;
		this.kind = kind;
		this.inputMode = inputMode;
		this.blurTarget = blurTarget;
		this.clickTarget = clickTarget;
		this.onCommit = onCommit;
		this.clickOnOpen = clickOnOpen;
		this.commitOnLeave = commitOnLeave;
		this.actionName = actionName;
		this.secret = secret;

		if (this.textSource != null)
			this.originalText = this.textSource.getValue();
		if (originalText == null)
			originalText = "";
	}

	// event: 0 为 click，1 为 blur
	private void dispatchEvent(BrowserCanvas document, Display display, int event) {
		if (event == 0) {
			if (clickTarget != null)
				clickTarget.active = true;
		} else if (event == 1) {
			if (blurTarget != null)
				blurTarget.active = true;
		}
		if (textSource != null)
			textSource.active = true;

		if (onCommit != null) {
			onCommit.submit(document);
			document.pendingAnchor = actionName;
		} else {
			NameValue[] oncomponents = new NameValue[1];
			oncomponents[0] = new NameValue("clientAction", actionName
					+ (event == 0 ? ".click" : ".blur"));
			document.rememberCurrentUrl();
			document.loadPage(null, null, null, oncomponents, null,
					false, true, true, false, false, null,false);
			document.pendingAnchor = actionName;
		}

		if (textSource != null)
			textSource.active = false;
		if (event == 0) {
			if (clickTarget != null)
				clickTarget.active = false;
		} else if (event == 1) {
			if (blurTarget != null)
				blurTarget.active = false;
		}
	}

	public final void open(BrowserCanvas document,
			Display display, Displayable previous, int x, int y, boolean tapped) {

		if ("ext:input/url".equals(actionName)) {
			((BrowserCanvas) previous).app.handleUrlCommand("ext:urlinput");
			return;
		}
		if (clickTarget != null && clickOnOpen) {
			dispatchEvent(document, display, 0);
			return;
		}

		// 取得输入的文字符串
		String inputTextString = textSource.getValue();
		if (inputTextString == null)
			inputTextString = "";

		// 创建文本框并设置文本与模式
		textBox = new TextBox(null, null, Notifier.maxInputLength,
				inputMode);
		// TextBox rejects text longer than its maximum size, so the current value is cut to
		// Notifier.maxInputLength before setString.
		if (inputTextString.length() > Notifier.maxInputLength)
			inputTextString = inputTextString
					.substring(0, Notifier.maxInputLength);
		// A read-only field keeps its input mode, so a password stays masked.
		if (secret)
			textBox.setConstraints(inputMode | TextField.UNEDITABLE);
		if ("ext:search/keyword".equals(actionName)) {
			textBox.setTitle("请输入关键词:");
			// The search box starts empty while the stored label is still the default search
			// caption, and otherwise shows the last keyword.
			textBox.setString(BrowserCanvas.searchLabel
					.equals("搜索") ? "" : BrowserCanvas.searchLabel);
		} else {
			textBox.setString(inputTextString);
		}

		// 加入命令按钮
		textBox.addCommand(new Command("确定", Command.OK, 1));

		// Copy, paste and clear exist only for free text, URL and e-mail modes; commandAction
		// tells them apart by priority, not identity: 2 opens a ClipboardForm, 3 copies through
		// the app and 4 empties the box.
		if (inputMode == TextField.ANY || inputMode == TextField.URL
				|| inputMode == TextField.EMAILADDR) {
			copyCommand = new Command("复制", Command.HELP, 3);
			pasteCommand = new Command("粘贴", Command.HELP, 2);
			clearCommand = new Command("清空", Command.HELP, 4);
			textBox.addCommand(copyCommand);
			textBox.addCommand(pasteCommand);
			textBox.addCommand(clearCommand);
		}

		// 加入“取消”按钮
		cancelCommand = new Command("取消", Command.CANCEL, 69);
		textBox.addCommand(cancelCommand);

		textBox.setCommandListener(this);
		returnScreen = previous;
		this.display = display;
		display.setCurrent(textBox);
	}

	public final void commandAction(Command cmd, Displayable d) {
		if (cmd.getCommandType() == Command.OK) {
			confirm();
		} else if (cmd.getCommandType() == Command.CANCEL) {
			close();
		} else if (cmd.getCommandType() == Command.HELP) {
			if (cmd.getPriority() == 2)
				openEditor();
			else if (cmd.getPriority() == 3)
				submitText();
			else if (cmd.getPriority() == 4)
				clearText();
		}
	}

	private void clearText() {
		textBox.setString("");
	}

	private void confirm() {
		String text = textBox.getString();

		// 如果是搜索关键字，数据内容为空时提示重新输入
		if ("ext:search/keyword".equals(actionName)
				&& (text == null || text.length() == 0)) {
			Notifier.showAlert(display, "输入的内容不能为空,请重新输入!",
					textBox);
			return;
		}

		textSource.setValue(text);
		// Later steps use this read-back value, so whatever setValue stored is what gets searched
		// or compared.
		String nextText = textSource.getValue(); // in case update changes it
		if (nextText == null)
			nextText = "";

		if ("ext:search/keyword".equals(actionName)) {
			String url = "http://command/command=startpage_search";
			BrowserCanvas.searchLabel = nextText;
			NameValue[] nvs = new NameValue[1];
			nvs[0] = new NameValue("keyword", nextText);
			((BrowserCanvas) returnScreen).loadWithItems(url, nvs);
			textBox = null;
			return;
		}

		// Blur fires only for a blur target with commitOnLeave and a real change; original "abc"
		// edited and restored to "abc" fires nothing. The search branch above returns without
		// close.
		if (blurTarget != null && commitOnLeave
				&& !originalText.equals(nextText))
			dispatchEvent((BrowserCanvas) returnScreen, display,
					1);

		close();
	}

	/**
	 * Drops the TextBox and command references once the previous screen is current again.
	 */
	private void close() {
		display.setCurrent(returnScreen);
		textBox = null;
		clearCommand = null;
		cancelCommand = null;
		copyCommand = null;
		pasteCommand = null;
		System.gc();
	}

	/**
	 * 复制文本框中的内容
	 */
	private void submitText() {
		String submitText = textBox.getString();

		BrowserCanvas browser = (BrowserCanvas) returnScreen;
		browser.app.copyText(submitText, textBox);
	}

	private void openEditor() {
		ClipboardForm form = new ClipboardForm(display, textBox, textBox);
		display.setCurrent(form);
	}

	public final int getIndex() {
		return kind;
	}

	public final int getItemCount() {
		return 1;
	}
}
