/*
 * A Timer that also keeps a reference to one task for its callers.
 */
import java.util.Timer;
import java.util.TimerTask;

public final class TaskTimer extends Timer {
	public TimerTask task; // 任务回调

	public TaskTimer(TimerTask task) {
		this.task = task;
	}
}
