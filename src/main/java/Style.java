/*
 * 段落背景：一块有颜色的矩形
 */
public final class Style extends Box {
	public int width;
	public int height;
	public int color;

	public Style(int x, int y, int width, int height, int color) {
		super(x, y);
		this.width = width;
		this.height = height;
		this.color = color;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * 设置背景的下边界
	 */
	public void setHeight(int endY) {
		// This takes the bottom edge, not a height. y 100 with endY 120 gives height 20, and an
		// endY above y gives a negative height.
		height = endY - y;
	}

	public int getColor() {
		return color;
	}

	public String getText() {
		return "";
	}

	public void paint(OffsetGraphics g, boolean hasFocus, int bg) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}
}
