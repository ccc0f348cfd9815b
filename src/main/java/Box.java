/**
 * 盒子模型
 */
public abstract class Box {
	/**
	 * Style of the paragraph this box belongs to.
	 */
	public Style style;   //所在段落
	public int x;
    public int y;

    public Box(int x, int y) {
        this.x = x;
        this.y = y;
    }
    public abstract int getWidth();
    public abstract int getHeight();
    /**
     * The width and height setters do nothing here, so each subclass decides whether its size can
     * change.
     */
    public void setWidth(int width) {
    }
    public void setHeight(int height) {
    }
    /**
     * 颜色值，没有时为-1
     */
    public int getColor() {
        // -1 means the box has no color of its own.
        return -1;
    }
    /**
     * 绘制盒子内容
     * 
     * @param og
     */
    public abstract void paint(OffsetGraphics og, boolean hasFocus, int color);
    public abstract String getText();
}
