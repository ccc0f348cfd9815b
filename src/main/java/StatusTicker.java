import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * 加载中的动画节拍：start 后每 200 毫秒前进一步并重画界面，stop 后 getPhase 为 -1。节拍每步加 3，
 * 单双交替 (状态栏的 "..." 闪烁)，同时是启动画面进度条里小方块的横向位置，走到进度条末端
 * (界面宽减 4 再减方块宽 30) 后从头再来。
 */
public final class StatusTicker {
	private TaskTimer timer;
	private short phase = -1;

	public final synchronized void start(final Canvas canvas) {
		// Restarting cancels any running timer, so only one task ever advances phase.
		stop();
		phase = 0;
		timer = new TaskTimer(new TimerTask() {
			public void run() {
				synchronized (StatusTicker.this) {
					// stop() 之后不再前进
					if (timer == null) {
						return;
					}
					short next = (short) (phase + 3);
					// With width 240 the phase wraps to 0 once it would pass 206, which is 240 - 4
					// - 30.
					if (next > canvas.getWidth() - 34) {
						next = 0;
					}
					phase = next;
				}
				// The repaint runs outside the lock so painting can call getPhase without waiting
				// on the timer.
				canvas.repaint();
			}
		});
		timer.schedule(timer.task, 200, 200);
	}

	public final synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		phase = -1;
	}

	public final short getPhase() {
		return phase;
	}
}
