/*
 * A layout box that draws an image looked up by key in a shared table, or a small placeholder with
 * alt text or "[图]" when no image is there. When focused, it draws a two-pixel frame around a
 * loaded image, or bracketed alt text over the placeholder.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 *  图片文字项
 */
final public class ImageItem extends Box {
	public String key;
	public int imageHeight;
	public int imageWidth;
	/**
	 * Looked up on every paint, so an image stored under the key later appears without rebuilding
	 * the item.
	 */
	private Hashtable imageCache;
	private String altText;
	private final static Font placeholderFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public ImageItem(Hashtable imageCache, String key, int x, int y, int width, int height, String altText) {
		super(x, y);

		this.imageCache = imageCache;
		this.key = key;
		this.imageWidth = width;
		this.imageHeight = height;
		this.altText = altText;
	}

	public String getText() {
		return key;
	}

	public int getColor() {
		return -1;
	}

	public int getHeight() {
		return imageHeight;
	}

	public int getWidth() {
		return imageWidth;
	}

	public void paint(OffsetGraphics g, boolean isNearest, int bg) {
		Image img = null;
		if (imageCache != null && (img = (Image) imageCache.get(key)) != null) {
			g.drawImage(img, this.x, this.y, Graphics.TOP | Graphics.LEFT);
		} else {
			// 画占位框
			if (!isNearest) {
				g.setStrokeStyle(Graphics.SOLID);
				g.setColor(g.adjustColor(0, bg));
				g.drawRect(this.x, this.y, imageWidth - 1, imageHeight);
			}
			// The clip is saved, narrowed to the box so long alt text is cut at its edge, then
			// restored.
			int clx = g.getClipX(), cly = g.getClipY(), clw = g.getClipWidth(), clh = g.getClipHeight();
			// 裁剪区域
			g.clipRect(x, y, imageWidth, imageHeight);
			// 使用小号字体
			g.setFont(placeholderFont);
			// Alt text wins; "[图]" appears only when the box has a positive size.
			if (altText != null && altText.length() > 0)
				g.drawString(altText, this.x + 1, this.y + 1, Graphics.TOP | Graphics.LEFT);
			else if (imageWidth > 0 && imageHeight > 0)
				g.drawString("[图]", this.x + 1, this.y + 1, Graphics.TOP | Graphics.LEFT);
			// 还原剪切区
			g.setClip(clx, cly, clw, clh);
		}
		// 选中状态
		if (isNearest) {
			g.setColor(g.adjustColor(MainMenu.paletteColors[11], bg));
			// A loaded image's real size replaces the stored size here, so later layout uses the
			// actual dimensions.
			if (img != null) {
				imageWidth = img.getWidth();// 宽度
				imageHeight = img.getHeight();
				g.drawRect(this.x, this.y, imageWidth, imageHeight);// 画选择框
				// A second rectangle one pixel further out makes the focus frame two pixels thick.
				g.drawRect(this.x - 1, this.y - 1, imageWidth + 2, imageHeight + 2);
			} else {
				g.setFont(placeholderFont);
				if (altText != null && altText.length() > 0)
					g.drawString("[" + altText + "]", this.x + 1, this.y + 1, Graphics.TOP | Graphics.LEFT);
				else if (imageWidth > 0 && imageHeight > 0)
					g.drawString("[图]", this.x + 1, this.y + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void setHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public void setWidth(int width) {
		this.imageWidth = width;
	}

	public void setBookmark(Style style) {
		// The style is kept in the inherited Box field.
		super.style = style;
	}
}
