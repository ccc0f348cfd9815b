import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 播放器窗体: 播放文件(play)或页面里的多媒体数据(load). 内容类型按名称的扩展名定, 没有已知
 * 扩展名时视频按 3gp, 音频按 mp3. 返回时关闭播放器, 回到打开它的画面.
 */
public final class MediaPlayer extends Form implements CommandListener {

	/**
	 * Extension and type alternate; contentType steps by two, so entries must stay in pairs, and
	 * the first matching suffix wins.
	 */
	private static final String[] TYPES = { ".mid", "audio/midi", ".midi", "audio/midi", ".wav", "audio/x-wav",
			".mp3", "audio/mpeg", ".amr", "audio/amr", ".au", "audio/basic", ".3gp", "video/3gpp",
			".mp4", "video/mp4" };

	private Display display;

	private Displayable back;

	private Player player;

	private InputStream stream;

	private Command stopCommand = new Command("停止", Command.OK, 1);

	private Command playCommand = new Command("播放", Command.OK, 1);

	private Command backCommand = new Command("返回", Command.BACK, 2);

	public MediaPlayer(Display display, Displayable back) {
		super("播放器");
		this.display = display;
		this.back = back;
	}

	/** 播放文件或网络地址. */
	public final boolean play(String url, boolean video) {
		try {
			stream = Connector.openInputStream(url);
		} catch (Exception e) {
			return false;
		}
		// The title is the text after the last '/', or the whole url when there is none.
		return load(stream, url.substring(url.lastIndexOf('/') + 1), video);
	}

	/** 播放数据流并显示播放器; 不能播放时返回 false. */
	public final boolean load(InputStream in, String title, boolean video) {
		// Any failure in creating, realizing, prefetching or starting returns false before the
		// form gets its title, commands or focus.
		try {
			player = Manager.createPlayer(in, contentType(title, video));
			player.realize();
			player.prefetch();
			player.start();
		} catch (Exception e) {
			return false;
		}
		append(title);
		addCommand(stopCommand);
		addCommand(backCommand);
		setCommandListener(this);
		display.setCurrent(this);
		return true;
	}

	static String contentType(String title, boolean video) {
		// Lower-cased first, so "CLIP.3GP" matches ".3gp" and gives "video/3gpp".
		String name = title.toLowerCase();
		for (int i = 0; i < TYPES.length; i += 2) {
			if (name.endsWith(TYPES[i])) {
				return TYPES[i + 1];
			}
		}
		return video ? "video/3gpp" : "audio/mpeg";
	}

	public final void close() {
		// Fields are nulled, so a second call does nothing.
		if (player != null) {
			player.close();
			player = null;
		}
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
			stream = null;
		}
	}

	public final void commandAction(Command c, Displayable d) {
		try {
			if (c == stopCommand) {
				player.stop();
				removeCommand(stopCommand);
				addCommand(playCommand);
			} else if (c == playCommand) {
				player.start();
				removeCommand(playCommand);
				addCommand(stopCommand);
			}
		} catch (Exception e) {
		}
		if (c == backCommand) {
			close();
			display.setCurrent(back);
		}
	}
}
