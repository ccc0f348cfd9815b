import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * 下载窗体: 把任务的地址(带 Referer 和 Cookie)下载到任务的文件里, 显示进度. 文件已有内容时
 * 用 Range 从其末尾续传. 运行中的窗体是 BrowserCanvas.forwardForm, 显示中的是 backForm.
 */
public final class DownForm extends Form implements CommandListener, Runnable {

	public DownloadTask task;

	public boolean finished;

	public DownloadScreen listScreen; // 下载列表, 进度也报给它

	private FileView owner; // 保存文件的文件浏览器, 下载完成后返回它

	private Display display;

	private BrowserCanvas context;

	private Gauge gauge = new Gauge(null, false, 100, 0);

	private StringItem state = new StringItem(null, "");

	private Command startCommand = new Command("开始", Command.OK, 1);

	private Command stopCommand = new Command("停止", Command.OK, 1);

	private Command backCommand = new Command("返回", Command.BACK, 2);

	private boolean stopped = true;

	public DownForm(Display display, DownloadTask task, BrowserCanvas context) {
		super("下载");
		this.display = display;
		this.task = task;
		this.context = context;
		append(new StringItem("文件:", task.name));
		append(new StringItem("地址:", task.path));
		append(gauge);
		append(state);
		// The task's first label: received equal to total reads as done, any other nonzero
		// received as stopped, and zero as waiting.
		showProgress(task.received > 0 ? (task.received == task.total ? "下载完成" : "已停止") : "等待下载");
		addCommand(startCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void setOwner(FileView owner) {
		this.owner = owner;
	}

	public final void setListScreen(DownloadScreen screen) {
		listScreen = screen;
	}

	public final void start() {
		// Cleared before the thread starts so its first loop check sees the task as running.
		stopped = false;
		finished = false;
		removeCommand(startCommand);
		addCommand(stopCommand);
		context.forwardForm = this;
		new Thread(this).start();
	}

	/** 停止传输; 已下载的部分留在文件里, 下次开始时续传. */
	public final void close() {
		stopped = true;
	}

	public final void run() {
		String result = "已停止";
		FileConnection file = null;
		OutputStream out = null;
		HttpConnection conn = null;
		InputStream in = null;
		try {
			// task.date names the file opened for writing. A missing file is created, so fileSize
			// is then 0.
			file = (FileConnection) Connector.open(task.date, Connector.READ_WRITE);
			if (!file.exists()) {
				file.create();
			}
			long offset = file.fileSize();
			conn = (HttpConnection) Connector.open(task.path);
			if (task.folder != null && task.folder.length() > 0) {
				conn.setRequestProperty("Referer", task.folder);
			}
			if (task.extension != null && task.extension.length() > 0) {
				conn.setRequestProperty("Cookie", task.extension);
			}
			if (offset > 0) {
				// Resumes from the file's current size, e.g. 10240 bytes on disk sends
				// "bytes=10240-".
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code);
			}
			// 服务器不支持续传时从头下载
			if (code == HttpConnection.HTTP_OK && offset > 0) {
				file.truncate(0);
				offset = 0;
			}
			long length = conn.getLength();
			task.received = offset;
			// An unknown length (-1) gives total 0, which keeps the gauge still. A 206 with offset
			// 10240 and length 5000 gives 15240.
			task.total = length < 0 ? 0 : offset + length;
			showProgress("下载中");
			in = conn.openInputStream();
			out = file.openOutputStream(offset);
			byte[] buffer = new byte[4096];
			int count;
			// stopped is checked only between reads. A read in progress finishes first, and every
			// written byte stays in the file for the next resume.
			while (!stopped && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				task.received += count;
				showProgress("下载中");
			}
			out.flush();
			if (!stopped) {
				// Setting total to received makes a finished task show as done when reloaded.
				task.total = task.received;
				finished = true;
				result = "下载完成";
			}
		} catch (Exception e) {
			result = "下载失败:" + e.getMessage();
		} finally {
			// The input and connection are closed before the file stream and file. One close
			// throwing skips the closes after it.
			try {
				if (in != null) {
					in.close();
				}
				if (conn != null) {
					conn.close();
				}
				if (out != null) {
					out.close();
				}
				if (file != null) {
					file.close();
				}
			} catch (IOException e) {
			}
		}
		stopped = true;
		if (DownloadStore.getTasks().contains(task)) { // 保存进度(已删除的不再存), 重启后下载列表仍显示
			DownloadStore.addDownload(task);
		}
		showProgress(result);
		removeCommand(stopCommand);
		// A finished task gets no start command back.
		if (!finished) {
			addCommand(startCommand);
		}
	}

	private void showProgress(String text) {
		if (task.total > 0) {
			// Long arithmetic: 512000 of 1024000 bytes gives 50.
			gauge.setValue((int) (task.received * 100 / task.total));
		}
		// Integer division, so 1536 bytes shows as 1K.
		state.setText(text + " " + task.received / 1024 + "K/" + task.total / 1024 + "K");
		if (listScreen != null) {
			listScreen.updateItemProgress(task);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == startCommand) {
			start();
		} else if (c == stopCommand) {
			close();
		} else if (c == backCommand) {
			// A finished download opened from a file view returns there refreshed. Otherwise it
			// returns to the download list, else to the page.
			if (finished && owner != null) {
				owner.refreshAsync();
			} else if (listScreen != null) {
				listScreen.reloadItems();
			} else {
				display.setCurrent(context);
			}
		}
	}
}
