/*
 * Wraps a Graphics and shifts each drawing and clip call by an offset that translate accumulates,
 * so callers draw in local coordinates without touching the wrapped Graphics's own translation.
 * Colour, font and stroke calls pass straight through, so those settings live in the shared
 * Graphics. drawBevelBox and drawFrame build shapes from the shifted primitives, and adjustColor
 * uses the Graphics component getters to compare colours.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffsetGraphics {

    /**
     * The sum of all translate calls; offsetX is added to every x passed on and offsetY to every
     * y. Only the constructor resets them.
     */
    private int offsetX;
    private int offsetY;
    public Graphics graphics;

    public OffsetGraphics(Graphics g) {
        offsetX = 0;
        offsetY = 0;
        graphics = g;
    }

    /**
     * Adds to the offset instead of replacing it: translate(10, 0) twice moves later drawing 20
     * pixels right, and calling it with the negated amounts undoes it.
     */
    public final void translate(int dx, int dy) {
        offsetX = offsetX + dx;
        offsetY = offsetY + dy;
    }

    public final int getColor() {
        return graphics.getColor();
    }

    public final void setColor(int c) {
        graphics.setColor(c);
    }

    public final void setStrokeStyle(int style) {
        graphics.setStrokeStyle(style);
    }

    public final void setFont(Font f) {
        graphics.setFont(f);
    }

    /**
     * Subtracts the offset so the clip reads back in the same local coordinates that setClip and
     * clipRect take; width and height need no shift.
     */
    public final int getClipX() {
        return graphics.getClipX() - offsetX;
    }

    public final int getClipY() {
        return graphics.getClipY() - offsetY;
    }

    public final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return graphics.getClipHeight();
    }

    public final void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x + offsetX, y + offsetY, w, h);
    }

    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x + offsetX, y + offsetY, w, h);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x + offsetX, y + offsetY, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x + offsetX, y + offsetY, w, h);
    }

    public final void drawString(String text, int x, int y, int anchor) {
        graphics.drawString(text, x + offsetX, y + offsetY, anchor);
    }

    public final void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x + offsetX, y + offsetY, anchor);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY, x3 + offsetX, y3 + offsetY);
    }

    /**
     * Draws the three lines joining (bx,lby), (lx,ty) and (rx,rby) in black, then draws them again
     * one pixel off in color: shifted up and down when tab is 1, sideways otherwise, with the
     * third line also moved by d. Leaves the stroke SOLID and the colour set to color.
     */
    public final void drawBevelBox(int bx, int lx, int rx, int ty, int rby, int lby, int d, int tab, int color) {
        setStrokeStyle(Graphics.SOLID);
        setColor(0);
        drawLine(bx, lby, lx, ty);
        drawLine(bx, lby, rx, rby);
        drawLine(rx, rby, lx, ty);
        setColor(color);
        if (tab == 1) {
            drawLine(bx, lby - 1, lx, ty - 1);
            drawLine(bx, lby + 1, rx, rby + 1);
            drawLine(lx - d, ty - 1, rx - d, rby + 1);
        } else {
            drawLine(bx + 1, lby, lx + 1, ty);
            drawLine(bx - 1, lby, rx - 1, rby);
            drawLine(lx + 1, ty + d, rx - 1, rby + d);
        }
    }

    /**
     * Sets the clip to a box a few pixels larger than the frame and does not restore it. Fills the
     * inside in the current colour before changing colour, then draws the outline in one colour
     * and the bottom and right edges in another, leaving that last colour set.
     */
    public final void drawFrame(int x, int y, int W, int H) {
        setStrokeStyle(Graphics.SOLID);
        setClip(x - 1, y - 2, W + 6, H + 6);
        fillRect(x + 2, y + 2, W - 3, H - 3);
        setColor(8421504);
        drawRect(x, y, W, H);
        setColor(13421772);
        drawLine(x + 1, y + H, x + W - 1, y + H);
        drawLine(x + W, y + H, x + W, y);
    }

    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.drawRoundRect(x + offsetX, y + offsetY, width, height, arcWidth, arcHeight);
    }

    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x + offsetX, y + offsetY, width, height, arcWidth, arcHeight);
    }

    /**
     * Splits both colours with setColor and the component getters, then restores the previous
     * colour. If every channel differs by less than 50, returns 0xffffff - bg, which for colours
     * in 0x000000..0xFFFFFF inverts each channel of bg; src 0x101010 on bg 0x202020 gives
     * 0xDFDFDF. Otherwise, or with no Graphics, src comes back unchanged.
     */
    public final int adjustColor(int src, int bg) {

        if (graphics != null) {
            int R, G, B;

            //  background color
            int bakColor = graphics.getColor();
            graphics.setColor(bg);
            R = graphics.getRedComponent();
            G = graphics.getGreenComponent();
            B = graphics.getBlueComponent();

            //  source color
            graphics.setColor(src);
            int R1 = graphics.getRedComponent();
            int G1 = graphics.getGreenComponent();
            int B1 = graphics.getBlueComponent();
            graphics.setColor(bakColor);
            if (((R - R1 < 50) && (R - R1 > -50))
                    && ((G - G1 < 50) && (G - G1 > -50))
                    && ((B - B1 < 50) && (B - B1 > -50))) {
                return (0xffffff - bg);
            }
        }
        return src;
    }
}
