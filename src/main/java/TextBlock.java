/*
 * Draws a piece of text, given as a String or as bytes decoded by Notifier.readUtf8, that may wrap
 * over several lines. lineBreaks, when set, holds each line's end offset into the text; paint,
 * hitTest, getWidth and getHeight all read it, with the first line starting at x and every later
 * one at x 2. Each line is the font height plus DownloadStore.lineGap tall.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlock extends Box {

	public TextBlock(String text, int x, int y, Font font, int flags, int color) {
		super(x, y);
		this.text = text;
		this.font = font;
		this.flags = flags;
		this.colorIndex = color;
	}

	public TextBlock(byte[] data, int x, int y, Font font, int flags, int color) {
		super(x, y);
		this.rawText = data;
		this.font = font;
		this.flags = flags;
		this.colorIndex = color;
	}

	/**
	 * Non-empty bytes take precedence over the String; a decode failure yields an empty string.
	 */
	public final String getText() {
		if ((rawText != null) && (rawText.length > 0)) {
			try {
				return Notifier.readUtf8(rawText);
			} catch (IOException ioe) {
				return "";
			}
		}
		return text;
	}

	public final boolean hitTest(int x, int y) {
		// The first test checks the first line: from left, its width and its height.
		if ((y >= this.y) && (y <= this.y + getLineHeight())) {
			if ((x >= this.x) && (x <= this.x + getWidth())) {
				return true;
			}
		}
		if ((lineBreaks != null) && (y >= this.y) && (y <= this.y + getHeight())) {
			int approxLine = getLineHeight();
			// Line 0 is already covered by the box test above; wrapped lines start at x = 2, as
			// paint draws them. For example, with a font height of 12 and a gap of 2, y - top = 30
			// gives line 2, and only that line's text is tested.
			int index = (y - this.y) / approxLine;
			if ((index > 0) && (index < lineBreaks.length)) {
				String full = getText();
				int start = 0;
				int idx;
				for (idx = 0; idx < lineBreaks.length; idx++) {
					if (idx == index) {
						int end = lineBreaks[idx];
						// A wrapped line's text runs from the previous break to its own break.
						int lineEnd = 2 + font.stringWidth(full.substring(start, end));
						if ((x >= 2) && (x <= lineEnd)) {
							return true;
						}
					}
					start = lineBreaks[idx];
				}
			}
		}
		return false;
	}

	public final int getHeight() {
		if (lineBreaks != null) {
			// Every line, including the last, adds DownloadStore.lineGap below the font height.
			return (font.getHeight() + DownloadStore.lineGap) * lineBreaks.length;
		}
		return font.getHeight() + DownloadStore.lineGap;
	}

	public final int getLineHeight() {
		return font.getHeight() + DownloadStore.lineGap;
	}

	/**
	 * Only the first line's width is returned when the text wraps.
	 */
	public final int getWidth() {
		if ((rawText != null) && (rawText.length > 0)) {
			if (lineBreaks != null) {
				return font.stringWidth(getText().substring(0, lineBreaks[0]));
			}
			return font.stringWidth(getText());
		}
		return font.stringWidth(lineBreaks != null ? text.substring(0, lineBreaks[0]) : text);
	}

	public final void paint(OffsetGraphics g, boolean highlight, int background) {
		int previous = g.getColor();
		g.setFont(font);
		int currentY = y;
		int currentX = x;
		int start = 0;
		String full = getText();
		if (lineBreaks != null) {
			for (int i = 0; i < lineBreaks.length; i++) {
				int end = lineBreaks[i];
				// A break that does not move past start ends drawing, and an end past the text is
				// clamped: breaks {5, 12} on a 10-character text draw characters 0 to 5 and 5 to
				// 10.
				if (start >= end) {
					break;
				}
				if (end > full.length()) {
					end = full.length();
				}
				String line = full.substring(start, end);
				drawLine(g, highlight, line, currentX, currentY, background);
				// Lines after the first start at x 2 and move down one line height each.
				currentX = 2;
				currentY += font.getHeight() + DownloadStore.lineGap;
				start = end;
			}
		} else {
			drawLine(g, highlight, full, currentX, currentY, background);
		}
		// The caller's colour is restored after drawing.
		g.setColor(previous);
	}

	private void drawLine(OffsetGraphics g, boolean highlight, String line, int x, int y, int background) {
		// Colour is chosen in this order: highlight palette, an explicit colorIndex of zero or
		// more, palette entry 13 when flag bit 1 is set, else 0, each passed through adjustColor
		// against the background.
		if (highlight) {
			int bg = g.adjustColor(MainMenu.paletteColors[11], background);
			g.setColor(bg);
			// The highlight fills the line's width plus one pixel and a full line height behind
			// the text.
			g.fillRect(x, y, font.stringWidth(line) + 1, font.getHeight() + DownloadStore.lineGap);
			g.setColor(g.adjustColor(MainMenu.paletteColors[12], bg));
		} else if (colorIndex >= 0) {
			g.setColor(g.adjustColor(colorIndex, background));
		} else if ((flags & 1) != 0) {
			g.setColor(g.adjustColor(MainMenu.paletteColors[13], background));
		} else {
			g.setColor(g.adjustColor(0, background));
		}
		g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int getColor() {
		return colorIndex;
	}

	public final void onFocusGained(int mode) {
		// no-op
	}

	public final void onFocusLost(int mode) {
		// no-op
	}

	public final void setStyle(Style value) {
		super.style = value;
	}

	private byte[] rawText;

	private String text;

	public Font font;

	public int flags;

	public int colorIndex;

	public int[] lineBreaks;

}
