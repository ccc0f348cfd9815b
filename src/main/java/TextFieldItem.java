/*
 * Draws a text input box inside the page layout: a frame, an optional square icon, and the
 * element's current value wrapped over as many lines as the box height allows. The value is read
 * from the BaseItem on every paint and masked with asterisks when the flags include PASSWORD. The
 * caller's clip is restored before paint returns. The other methods do nothing or return fixed
 * values, so all the work is in paint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class TextFieldItem extends Box 
{
    /**
     * Form element whose value is shown; paint also overwrites that value for the URL input
     * element.
     */
    private BaseItem element;
    public int width;
    public int height;
    private Font font;
    /**
     * TextField constraint flags; only the PASSWORD bit is tested.
     */
    private int flags;

    private Image icon;

    public TextFieldItem(BaseItem element, int x, int y, int width, int height, int flags, Font font, Image icon) 
    {
        super(x, y);
        
        this.element = element;
        this.width = width;
        this.height = height;
        this.font = font;
        this.flags = flags;
        
        this.icon = icon;
    }

    public final int getHeight() 
    {
        return this.height;
    }

    public final int getWidth() 
    {
        return this.width;
    }

    public final void paint(OffsetGraphics g, boolean isSelected, int bg) 
    {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        
        // With no font nothing is drawn and only the clip restore runs.
        if(this.font != null) 
        {
            if(isSelected) 
            	g.setColor(MainMenu.paletteColors[11]);
            else
            	g.setColor(0xFFFFFF);
            
            g.drawFrame(this.x, this.y, 
                             this.width, this.height);

            g.setFont(this.font);
            
            // The element with id ext:input/url has its value reset to
            // BrowserCanvas.defaultUrlPrefix on every paint, before the value is read.
            if(this.element.id != null 
            		&& this.element.id.equals("ext:input/url"))
            	this.element.setValue(BrowserCanvas.defaultUrlPrefix);
            
            String text;
            if((text = this.element.getValue()) != null
                && text.length() > 0)
            {
                if(isSelected)
                    g.setColor(0xFFFFFF);
                else
                    g.setColor(0x000000);
                
                // clipRect intersects with the current clip, so the text is cut at the box edges
                // as well as at the caller's clip.
                g.clipRect(this.x, this.y,
                           this.width, this.height);
                
                // The PASSWORD flag masks the text, whatever constraint it is combined with.
                if((this.flags & TextField.PASSWORD) != 0)
                {
                    char chars[] = new char[text.length()];
                    for(int i = 0; i < chars.length; i++)
                        chars[i] = '*';
                    text = new String(chars);
                }

                String para;
                int offset = 0;
                int x = this.x;
                int y = this.y;
                
                int iconWidth = 0, iconHeight = 0;
                if(this.icon != null)
                {
                    // The icon is a square three pixels smaller than the box height, and it is
                    // stored back in scaled form, so each later paint scales the image scaled last
                    // time.
                    iconHeight = this.height - 3;
                    iconWidth = iconHeight;

                    this.icon = Notifier.scaleImage(this.icon,
                            iconWidth, iconHeight);
                    g.drawImage(this.icon, this.x + 2, this.y + 2,
                            Graphics.TOP | Graphics.LEFT);
                }

                para = text;
                while(offset < text.length())
                {
                    // The whole remainder fits, so it is drawn as the last line.
                    if(this.font.stringWidth(para) <= this.width)
                    {
                        // one line remaining
                        g.drawString(para, x + 2 + iconWidth, y,
                                     Graphics.TOP | Graphics.LEFT);
                        break;
                    }

                    int i;

                    for(i = 0; i < para.length(); i++)
                    {
                        String substring =
                                para.substring(0, i);

                        // A line breaks once a prefix reaches the box width minus the width of one
                        // wide character. For example, width 100 and a 12-pixel wide glyph give a
                        // limit of 88. If the prefix of i characters is the first to measure 88 or
                        // more, i - 1 characters are drawn and the next line starts from index i -
                        // 1.
                        if(this.font.stringWidth(substring) >=
                            this.width - this.font.stringWidth("大"))
                        {
                            g.drawString(para.substring(0, i - 1),
                                         x + 2 + iconWidth, y,
                                         Graphics.TOP | Graphics.LEFT);

                            para = para.substring(i - 1);

                            break;
                        }
                    }

                    y = y + this.font.getHeight();
                    // Lines stop once the next top edge reaches the bottom of the box, which also
                    // ends the loop when no break point was found on a pass.
                    if(y >= this.y + this.height)
                        break;
                }
            }//if
        }
        
        g.setClip(cx, cy, cw, ch);
    }

    public final String getText() 
    {
        return null;
    }

    public final int getFocusIndex()
    {
        return -1;
    }

    public final void select(int depth)
    {
        // do nothing
    }

    public final void deselect(int depth)
    {
        // do nothing
    }
    
    /**
     * Sets the style object.
     * @param value
     */
    public final void setAction(Style value)
    {
        super.style = value;
    }
}
