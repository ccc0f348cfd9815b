/*
 * Abstract base for pop-up choosers drawn inline on a page: subclasses must provide open, getIndex
 * and getItemCount, while select and paint default to doing nothing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public abstract class ScreenBase 
{
    public abstract void open(BrowserCanvas ctrl, Display display,
                              Displayable previous, int x,
                              int y, boolean tapped);
    public void select(int index)
    {
        //do nothing
    }
    public void paint(OffsetGraphics g, Vector lines, boolean isSelected)
    {
        //do nothing
    }
    public abstract int getIndex();
    public abstract int getItemCount();
}
