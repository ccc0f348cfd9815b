/*
 * Runs the app's startup as a chain of numbered stages on a canvas and ends by calling
 * MainMenu.loginAndShow. run does one stage, increments stage and calls itself until stage leaves
 * 0..5 or cancellation is flagged. paint reads the same stage to draw either a splash screen with
 * logo, progress bar and step checklist (splashMode) or a plain full-screen loading text. In
 * splash mode the PageLoader built in stage 0 serves stages 1 and 2, and the StatusTicker is
 * started in stage 0 and stopped in stage 2 or on cancel. Commands from this canvas and from the
 * optional password form share commandAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * 启动画面，负责分步完成应用的初始化
 */
public final class ClientWorker extends Canvas implements CommandListener,
		Runnable {
	private int tick = 0;
	private Form form;

	private TextField passwordField;

	private boolean splashMode = false; // 是否用启动模式浏览

	private Display display;
	private MainMenu navigator;
	/**
	 * Next stage for run: 0 to 5 are worked in order and 6 ends the chain, while showPasswordForm
	 * sets 100 instead; drawSplash uses 1 to 5 to pick the checklist rows.
	 */
	private int stage;

	private Command okCommand;

	private Command exitCommand;

	private Command cancelCommand = new Command("取消", Command.EXIT,
			1);

	/**
	 * run checks this only after a stage's work, so the current stage finishes and no further
	 * stage starts.
	 */
	private boolean cancelled = false;

	private final static String[] initSteps = { "初始化网络", "初始化应用",
			"初始化成功" };

	private PageLoader loader;

	private StatusTicker progress = new StatusTicker();

	private Image logo;

	public int barX;

	public int barY;

	public int barWidth;

	public int barHeight;

	public ClientWorker(Display display, MainMenu navigator,
			boolean splashMode) {
		this.display = display;
		this.navigator = navigator;
		this.splashMode = splashMode;
		if (!this.splashMode)
			this.setFullScreenMode(true);
		else {
			loadLogo();
		}

		addCommand(cancelCommand);
		setCommandListener(this);

		repaint();

		this.display.setCurrent(this);
	}

	/**
	 * Example in splash mode: stage 0 starts the ticker, refreshes the page and builds the loader;
	 * 1 checks network settings; 2 runs the custom update and stops the ticker; 3 and 4 only
	 * repaint; 5 pauses 500 ms and logs in, leaving stage at 6.
	 */
	public final void run() {
		repaint();

		switch (stage) {
		case 0:
			if (splashMode) {
				startProgress();
				navigator.refreshPage();
				loader = new PageLoader(navigator.currentPage,
						this);
			} else
				navigator.refreshPage();
			stage++;
			break;
		case 1:
			if (splashMode)
				loader.checkNetworkSettings();
			stage++;
			break;
		case 2:
			if (splashMode) {
				loader.runCustomUpdate();
				stopProgress();
			} else {
				// With a password required, stage becomes 100 here and 101 after the increment, so
				// the chain ends and login waits for the form's OK command.
				showPasswordForm();
			}
			stage++;
			break;
		case 3:
		case 4:
			repaint();
			stage++;
			break;
		case 5:
			if (splashMode) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				navigator.loginAndShow();
			} else {
				navigator.loginAndShow();
			}
			stage++;
			break;
		default:
			break;
		}

		if (stage >= 0 && stage < 6) {
			if (cancelled)
				return;
			repaint();
			run();
		}

		System.gc();
	}

	public final void cancel() {
		cancelled = true;
	}

	/**
	 * Returns at once when no password is required, letting run go on to stage 3; otherwise it
	 * shows a form with a masked 10-character field whose commands go to commandAction.
	 */
	private void showPasswordForm() {
		if (!DownloadStore.passwordRequired)
			return;
		form = new Form("");
		passwordField = new TextField("输入密码", "", 10,
				TextField.PASSWORD);
		form.append(passwordField);
		okCommand = new Command("确定", Command.OK, 1);
		exitCommand = new Command("退出", Command.EXIT, 1);
		form.addCommand(okCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		stage = 100;
		display.setCurrent(form);
	}

	public final void paint(Graphics g) {
		if (splashMode)
			drawSplash(g);
		else
			drawLoading(g);
	}

	private void loadLogo() {
		logo = Notifier.loadImage("/i.png");
	}

	/**
	 * Example with a 40-pixel logo and a 12-pixel font: the first line sits at 2+40+5 = 47, the
	 * second at 59 and the bar at 59+12+5 = 76; without a logo the first line is at 10+0+5 = 15.
	 */
	private void drawSplash(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		int offset = 10;
		int h = 0;
		if (logo != null) {
			int w = logo.getWidth();
			h = logo.getHeight();
			int x = (getWidth() - w) / 2;
			offset = 2;
			g.drawImage(logo, x, offset, Graphics.TOP | Graphics.LEFT);
		}

		String thanks = "感谢您使用SampleBrowser";
		String initNotice = "应用正在初始化中";
		Font font = Font.getDefaultFont();
		int w = font.stringWidth(thanks);

		int fontHeight = font.getHeight();

		// 在屏幕居中
		int x = (getWidth() - w) / 2;
		offset = offset + h + 5;
		g.drawString(thanks, x, offset, Graphics.TOP | Graphics.LEFT);

		w = font.stringWidth(initNotice);
		// 在屏幕居中
		x = (getWidth() - w) / 2;
		h = font.getHeight();
		offset = offset + h;
		g.drawString(initNotice, x, offset, Graphics.TOP | Graphics.LEFT);

		// 以下代码绘制一个进度条
		barX = 2;
		barY = offset + fontHeight + 5;
		barWidth = getWidth() - 4;
		barHeight = 8;

		g.drawRect(barX, barY, barWidth, barHeight);
		short p = progress.getPhase();
		// Phase -1 leaves only the outline; otherwise a 30-pixel segment is filled, starting phase
		// pixels right of the bar's left edge.
		if (p != -1) {
			g.setColor(0x557FB2);
			int n = 30;
			g.fillRect(barX + p, barY, n, barHeight);
			g.setColor(0);
		}

		// 在进度条下方居中绘制各阶段的文字
		offset = barY + font.getHeight();
		x = (getWidth() - 6 * font.stringWidth("中")) / 2 - 4;
		// The whole checklist is redrawn for each stage: 1 shows the first step pending, 2 the
		// first done and the second pending, 3 both done, and 4 and 5 all three done plus the
		// notice below.
		if (stage == 1)
			drawStep(g, x, offset, initSteps[0], false);

		int x2 = x;
		offset = offset + font.getHeight();
		if (stage == 2) {
			drawStep(g, x, offset - font.getHeight(), initSteps[0], true);
			drawStep(g, x2, offset, initSteps[1], false);
		}

		if (stage == 3) {
			drawStep(g, x, offset - font.getHeight(), initSteps[0], true);
			drawStep(g, x2, offset, initSteps[1], true);
		}

		int x3 = x;
		offset = offset + font.getHeight();
		if (stage == 4 || stage == 5) {
			drawStep(g, x, offset - font.getHeight() * 2, initSteps[0], true);
			drawStep(g, x2, offset - font.getHeight(), initSteps[1], true);
			drawStep(g, x3, offset, initSteps[2], true);

			String freeNotice = "本应用免费，欢迎使用!";
			g.drawString(freeNotice, (getWidth() - font.stringWidth(freeNotice))
					/ 2, offset + font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Example with an 'A' width of 8 and a font height of 12: the check runs from (x, offset+8) to
	 * (x+2, offset+12) to (x+6, offset), and the text always starts one 'A' width right of x.
	 */
	private void drawStep(Graphics g, int x, int offset, String text,
			boolean ok) {
		g.setStrokeStyle(Graphics.SOLID);
		Font font = Font.getDefaultFont();

		if (ok) {
			// 画一个对勾
			int charWidth = font.charWidth('A');
			int height = font.getHeight();
			int startX = x;
			int startY = offset + height * 2 / 3;
			int endX = x + charWidth / 4;
			int endY = offset + height;
			int centerX = x + charWidth * 3 / 4;
			int centerY = offset;

			g.drawLine(startX, startY, endX, endY);
			g.drawLine(endX, endY, centerX, centerY);
		} else
			g.drawChar('>', x, offset, Graphics.TOP | Graphics.LEFT);

		g.drawString(text, x + font.charWidth('A'), offset, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * The title is centered by its width without the dots, so the dots never shift it; its y
	 * centers a block four font heights tall, and the two footer lines sit three and two font
	 * heights above the bottom. Negative positions are clamped to 0.
	 */
	private void drawLoading(Graphics g) {
		String dot = "";
		if (tick / 2 * 2 == 2 * tick / 2)
			dot = "...";
		String title = "正在启动，请稍候";
		StringBuffer chars = new StringBuffer(title).append(dot);
		String str = chars.toString();
		int width = Font.getDefaultFont().stringWidth(title);
		int height = Font.getDefaultFont().getHeight();
		int x = (getWidth() - width) / 2;
		int y = (getHeight() - height * 4) / 2;
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);

		String site = "www.samplebrowser.example";
		int x0 = (getWidth() - Font.getDefaultFont().stringWidth(site)) / 2;
		if (x0 < 0)
			x0 = 0;
		g.drawString(site, x0, getHeight() - height * 3, Graphics.TOP
				| Graphics.LEFT);

		String company = "示例科技";
		int x1 = (getWidth() - Font.getDefaultFont().stringWidth(company)) / 2;
		if (x1 < 0)
			x1 = 0;
		g.drawString(company, x1, getHeight() - height * 2, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * OK logs in only when the trimmed entry equals DownloadStore.password; otherwise an alert
	 * returns to the form. Exit quits through WebClient.exit(false).
	 */
	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == okCommand) {
			String password = passwordField.getString().trim();
			if (DownloadStore.password.equals(password)) {
				navigator.loginAndShow();
			} else {
				Notifier.showAlert(display, "密码错误!", form); // "Wrong password!"
			}
		} else if (cmd == exitCommand) {
			WebClient.exit(false);
		} else if (cmd == cancelCommand) {
			// The loader exists only after splash stage 0. Both flags are set so neither the
			// loader nor the run chain continues before login; the splash progress, which only
			// stage 2 would stop, is stopped here.
			if (loader != null)
				loader.cancelled = true;
			cancelled = true;
			stopProgress();

			navigator.loginAndShow();
		}
	}

	public final void startProgress() {
		progress.start(this);
	}

	public final void stopProgress() {
		progress.stop();
	}
}
