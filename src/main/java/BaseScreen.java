import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 各全屏界面的基类：把 Canvas 的绘制、按键和触屏事件交给子类的 paintScreen、onKeyPressed、
 * onKeyRepeated、onPointerPressed、onPointerDragged。landscape 为真时界面横屏：界面宽高是屏幕的高宽，
 * 先画到缓冲图，再按 textMode (Sprite 的变换，5 右转 90 度，6 左转 90 度) 转到屏幕上，触屏坐标反向换算。
 */
public abstract class BaseScreen extends Canvas {
	/**
	 * The screen stays in portrait when false; paintScreen then draws straight to the Canvas and
	 * touch coordinates pass through unchanged.
	 */
	public boolean landscape; // 横屏
	public int textMode = Sprite.TRANS_ROT90; // 横屏的旋转方式
	public int viewWidth; // 从页面复制来的尺寸
	public int viewHeight;
	private Image buffer;

	public abstract void paintScreen(Graphics g);

	public abstract void onKeyPressed(int keyCode);

	public void onKeyRepeated(int keyCode) {
	}

	public abstract void onPointerPressed(int x, int y);

	public abstract void onPointerDragged(int x, int y);

	protected void paint(Graphics g) {
		if (!landscape) {
			paintScreen(g);
			return;
		}
		// 横屏时界面宽是屏幕的高，高是屏幕的宽
		int w = getHeight();
		int h = getWidth();
		// The buffer is reused across paints and rebuilt only when the rotated size changes.
		if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
			buffer = Image.createImage(w, h);
		}
		paintScreen(buffer.getGraphics());
		// h is the screen width and w the screen height, so after rotation the clip covers the
		// whole screen.
		g.setClip(0, 0, h, w);
		g.drawRegion(buffer, 0, 0, w, h, textMode, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		onKeyPressed(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		onKeyRepeated(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		if (landscape) {
			onPointerPressed(toScreenX(x, y), toScreenY(x, y));
		} else {
			onPointerPressed(x, y);
		}
	}

	protected void pointerDragged(int x, int y) {
		if (landscape) {
			onPointerDragged(toScreenX(x, y), toScreenY(x, y));
		} else {
			onPointerDragged(x, y);
		}
	}

	// 屏幕坐标换算成横屏界面上的坐标
	private int toScreenX(int x, int y) {
		return (textMode == Sprite.TRANS_ROT270) ? getHeight() - 1 - y : y;
	}

	private int toScreenY(int x, int y) {
		return (textMode == Sprite.TRANS_ROT270) ? x : getWidth() - 1 - x;
	}

	public final void repaintArea(int x, int y, int w, int h) {
		// 横屏时区域要旋转，整屏重画
		if (landscape) {
			repaint();
		} else {
			repaint(x, y, w, h);
		}
	}

	public final void redraw() {
		repaint();
	}
}
