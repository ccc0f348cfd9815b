/*
 *  水平线元素
 */
final public class SpaceItem extends Box {
	public int width; // 宽度
	public int height;
	private int spacing;

	public SpaceItem(int column, int row, int width, int height, int spacing) {
		super(column, row);
		this.width = width;
		this.height = height;
		// A negative spacing is clamped to 0. The spacing is also used as the line colour in
		// paint.
		if (spacing < 0)
			spacing = 0;
		this.spacing = spacing;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		// The height is fixed at 1 whatever the height field holds. The field is used only as the
		// stroke style.
		return 1;
	}

	public void paint(OffsetGraphics g, boolean isNearest, int bg) {
		g.setColor(g.adjustColor(spacing, bg));// 设置线条颜色
		g.setStrokeStyle(height);// 设置线型
		int clx = g.getClipX(), cly = g.getClipY(), clw = g.getClipWidth(), clh = g.getClipHeight();
		// The clip is narrowed to the line's width within the caller's clip while drawing and then
		// restored, so the line cannot spill past its width or the caller's clip.
		g.clipRect(x, cly, width, clh);
		g.drawLine(x, y, x + width, y);// 画该线
		g.setClip(clx, cly, clw, clh);
		g.setColor(0);// 恢复黑色
	}

	public void setHeight(int height) {
	}

	public int getColor() {
		return spacing;
	}

	public String getText() {
		return "";
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
}
