/**
 * 盒子模型
 */
public abstract class Box {
	public Style owner;   //所在段落
	public int length;    //长
    public int position;  //相对段落x位置

    public Box(int length, int position) {
        this.length = length;
        this.position = position;
    }
    /**
     * 获取在段落中的位置
     * 
     * @return 距段首的距离
     */
    public abstract int getPosition();
    public abstract int getLength();
    public abstract void setPosition(int position);
    public abstract void setLength(int length);
    /**
     * 绘制盒子内容
     * 
     * @param og
     */
    public abstract void drawItem(OffsetGraphics og, boolean hasFocus, int y);
    public abstract String getLabel();
    public abstract int getItemCount();
}
