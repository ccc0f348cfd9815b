/*
 * Draws a drop-down style box for a select element inside the page and, when opened, swaps the
 * screen for a native List of its options. paint uses itemIndex to fetch its Box from the layout
 * vector and renders the frame, the selected caption and an arrow. open builds the List from the
 * model's options and records the previous Displayable and the Display, and commandAction needs
 * both later. On confirmation, commandAction writes the choice back into the model. It then
 * follows an ext: bookmark prefix, loads a resolved link or sends a client action, and returns to
 * the previous screen. Cancel only restores the previous screen.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class BookmarkChooser extends ScreenBase implements CommandListener
{

    /**
     * Select model whose options are listed; commandAction writes the chosen index or the
     * per-option done flags back into it.
     */
    private SelectItem model;
    /**
     * Position of this element's Box in the vector passed to paint; getIndex returns it.
     */
    private int itemIndex;
    private Font font;
    /**
     * Set by open and reset to null by commandAction when the list is closed with OK or Cancel, so
     * commandAction relies on open having run first.
     */
    private List list = null;
    /**
     * Screen to return to after the list closes; commandAction casts it to BrowserCanvas for all
     * navigation.
     */
    private Displayable previous = null;
    private Display display = null;
    /**
     * When true, confirming a choice also sends a clientAction request, either through
     * clientActions or as a fresh page load.
     */
    private boolean clientActionEnabled;
    private FormRequest clientActions;
    private String elementName;
    /**
     * Looked up by the model's name in commandAction to find a link target, or an http value to
     * open.
     */
    private PropertyList linkResolver;

    public BookmarkChooser(SelectItem model, int itemIndex, Font font,
    			boolean clientActionEnabled, FormRequest clientActions,
    			String elementName, PropertyList linkResolver)
    {
    	this.model = model;
        this.itemIndex = itemIndex;
        this.font = font;
        this.clientActionEnabled = clientActionEnabled;
        this.clientActions = clientActions;
        this.elementName = elementName;
        this.linkResolver = linkResolver;
    }

    public final void paint(OffsetGraphics g, Vector items,
                            boolean isSelected)
    {
        try 
        {
            // The caller's clip is saved here and restored at the end, because the caption and
            // arrow drawing below narrow the clip and then widen it again.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // If itemIndex is outside the vector, elementAt throws ArrayIndexOutOfBoundsException
            // and the empty catch at the end makes paint draw nothing.
            Box box = (Box) items.elementAt(itemIndex);

            // draw borders
            g.setFont(font);
            g.setStrokeStyle(Graphics.SOLID);
            if(isSelected)
                g.setColor(MainMenu.paletteColors[11]);
            else
                g.setColor(0xFFFFFF);
            // The frame uses palette entry 11 when focused and white otherwise, and it is drawn
            // one pixel taller than the box.
            g.drawFrame(box.x, box.y,
                             box.getWidth(), box.getHeight() + 1);

            // draw select list title
            String title;
            if((title = this.model.getSelectedCaption()) != null)
            {
            	// Caption text is white on the focused frame and black otherwise.
            	if(isSelected)
                    g.setColor(0xFFFFFF);
                else
                    g.setColor(0x000000);
            	
            	// The clip width subtracts the box height, so a long caption is cut before the
            	// square arrow area, which is one box height wide at the right end.
            	g.setClip(box.x - 1, box.y - 2,
            			box.getWidth() - box.getHeight() + 3,
            			box.getHeight() + 5);

                g.drawString(title, 
                        	 box.x + 2, box.y,
                        	 Graphics.TOP | Graphics.LEFT);
                
                // Widens the clip again to the whole box plus a margin so the arrow, drawn next,
                // is not cut off.
                g.setClip(box.x - 1, box.y - 2,
            			box.getWidth() + 6, box.getHeight() + 5);
            }
            
            //// draw select arrow
            Notifier.drawArrow(MainMenu.paletteColors[19], null, g,
                    box.x + box.getWidth() - box.getHeight(), 
                    box.getHeight() - 2,
                    box.y + 2, box.getHeight() - 3);

            // The arrow side is 8 pixels, or height minus 6 for boxes under 14 pixels high. For
            // height 12: size 6, x1 = box.x + width - 7 and y1 = box.y + 8 by integer division,
            // with the base corners at x1 plus and minus 2 on row y1 - 2. This gives a downward
            // triangle with its tip at (x1, y1).
            int arrowSize = 8;
            if (box.getHeight() < 14)
                arrowSize = box.getHeight() - 6;
            g.setColor(MainMenu.paletteColors[18]);
            int x1, y1, x2, y2, x3, y3;
            x1 = box.x + box.getWidth() - box.getHeight() + 2
                    + (box.getHeight() - 6 - arrowSize) / 2 + arrowSize / 2;
            y1 = box.y + box.getHeight() - 3
                    - (box.getHeight() - 6 - (arrowSize / 2)) / 2;
            x2 = x1 + arrowSize / 2 - 1;
            y3 = y1 - arrowSize / 2 + 1;
            y2 = y3;
            x3 = x1 - arrowSize / 2 + 1;
            y3 = y2;

            g.fillTriangle(x1, y1, x2, y2, x3, y3);

            g.drawBevelBox(x1, x2, x3,
                           y2, y3, y1, -1, 2, 0xcccccc);

            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } 
        catch (ArrayIndexOutOfBoundsException e) 
        {
        }
    }

    public final void open(BrowserCanvas ctrl, Display display,
                           Displayable previous, int x, int y,
                           boolean tapped)
    {
        //
        // Allocate the selection list.
        //
        if (this.model.multiple)
            this.list = new List(null, List.MULTIPLE);
        else
            this.list = new List(null, List.IMPLICIT);

        // MULTIPLE mode shows check boxes and waits for an explicit OK, while IMPLICIT mode fires
        // List.SELECT_COMMAND as soon as an entry is picked.
        SelectOption entry;
        Enumeration enu = this.model.options.elements();

        while (enu.hasMoreElements())
        {
            entry = (SelectOption) enu.nextElement();
            // The list text is each option's url field, but commandAction later navigates by the
            // label field of the chosen option.
            this.list.append(entry.url, null);
        }

        if (this.model.multiple)
        {
        	int index = 0;
        	// A second pass over the options, after all entries are appended, so setSelectedIndex
        	// can address every one; list entry i mirrors option i's done flag.
        	enu = this.model.options.elements();
            while (enu.hasMoreElements())
            {
                entry = (SelectOption) enu.nextElement();
                this.list.setSelectedIndex(index, entry.done);
                index++;
            }
        }
        else
        {
	        // Set current selection.
	        if (this.list.size() > 0)
	            this.list.setSelectedIndex(this.model.getSelectedIndex(), true);
        }

        //
        // Define new commands.
        //
        this.list.addCommand(new Command("确定", Command.OK, 1));
        // commandAction dispatches on these command types, not on the objects, so the labels and
        // priorities only affect how the menu shows them.
        this.list.addCommand(new Command("取消", Command.CANCEL, 69));

        //
        // Attach the command listener.
        //
        this.list.setCommandListener(this);

        //
        // Store the current Screen and its Display object.
        //
        this.previous = previous;
        // Both are kept for commandAction, which returns to previous and then drops the Display
        // reference.
        this.display = display;

        //
        // Display the selection list.
        //
        this.display.setCurrent(this.list);
    }

    /**
     * The OK test also accepts SCREEN-type commands when the list is not multiple. That covers the
     * implicit List's select command, which is a SCREEN command in MIDP, so picking an entry acts
     * like OK.
     */
    public final void commandAction(Command command, Displayable form)
    {
    	//
        // Check for << OK >>.
        //
        if (command.getCommandType() == Command.OK ||
        		(!this.model.multiple && Command.SCREEN
        				== command.getCommandType()))
        {
        	if (this.model.multiple)
        	{
	            //
	            // Registers all the selected items.
	            //
	        	for (int i=0; i<this.list.size(); i++)
	            {
	                // Option i takes the check state of list entry i; if the options vector is
	                // shorter than the list, the extra index throws and is skipped.
	                try
	                {
	                    ((SelectOption) this.model.options.elementAt(i))
	                    						.setDone(this.list.isSelected(i));
	                }
	                catch (ArrayIndexOutOfBoundsException ex)
	                {
	                }
	            }
        	}
        	else
        	{
        		// On an empty list getSelectedIndex is -1, and that value is passed to
        		// model.select as it is.
        		int index = this.list.getSelectedIndex();
        		this.model.select(index);
        	}

                BrowserCanvas ctrl = (BrowserCanvas) this.previous;
                // Both modes continue with the option at the model's selected index, whose label
                // decides the navigation.
                int index = this.model.getSelectedIndex();
                SelectOption entry = (SelectOption) this.model.options
                										.elementAt(index);
                
                /// 本地书签, 外链
                String url = entry.label;
                // The prefix lengths are 13 and 15 characters, so 'ext:bookmark/abc' opens 'abc'
                // with the flag false and 'ext:dwbookmark/abc' opens 'abc' with true. Both paths
                // return at once, skipping the client action handling and the return to the
                // previous screen below.
                if (url.startsWith("ext:bookmark/"))
                {
                	url = url.substring(13, url.length());
                	ctrl.openLink(url, false);
                	return;
                }
                else if (url.startsWith("ext:dwbookmark/"))
                {
                	url = url.substring(15, url.length());
                	ctrl.openLink(url, true);
                	return;
                }
                
                if (this.linkResolver != null)
                {
                	NamedRef nr;
                	// A NamedRef stored under the model's name takes priority. Its target, if
                	// there is one, is loaded with its own method, encoding, parameters, charset
                	// and headers, and the method returns whether or not there was a target.
                	if ((nr = this.linkResolver.getData(this.model.name)) != null)
                	{
                		HttpEntry target;
                		if ((target = nr.target) != null)
                			ctrl.loadPage(target.href,
							target.method, target.enctype,
							target.getParams(), target.charset,
							false, true, true, false, false,
							target.headers, true);
                		return;
                	}
                	else
                	{
                		String value = this.linkResolver.getValue(this.model.name);
                		if (value != null && value.startsWith("http://"))
                			ctrl.openLink(value, ctrl.currentLink.preferCache);
                	}
                }
                
                // With a client-action form the request goes through that form, which is submitted
                // even when no matching field is found.
                if (this.clientActionEnabled &&
                    this.clientActions != null &&
                    this.previous instanceof BrowserCanvas)
                {
                    BaseItem clientAction = null;
                    Enumeration iterator = this.clientActions.getFields();

                    // The empty string is stored back into the field, so the pendingAnchor set
                    // below also gets it.
                    if (this.elementName == null) this.elementName = "";

                    while (iterator.hasMoreElements())
                    {
                        clientAction = (BaseItem) iterator.nextElement();

                        // A match is a field named clientAction whose value is elementName plus
                        // '.click', for example 'menu.click' for elementName 'menu'. Resetting
                        // clientAction to null on each miss leaves it null after the loop when
                        // nothing matched.
                        if (clientAction.name != null 
                            && clientAction.name.equals("clientAction")
                            && clientAction.getValue().equals(this.elementName
                               + ".click"))
                        {
                            break;
                        }

                        clientAction = null;
                    }

                    if (clientAction != null)
                    {
                        // The matched field has active set to true only for the duration of submit
                        // and is switched back right after.
                        clientAction.active = true;
                    }

                    this.clientActions.submit((BrowserCanvas) this.previous);
                    ((BrowserCanvas) this.previous).pendingAnchor =
                        this.elementName;
                    if (this.model != null && this.model.options != null)
                    {
                    	((BrowserCanvas) this.previous).loadStep =
                    									this.model.options
                    									.size();
                    }

                    if (clientAction != null)
                    {
                        clientAction.active = false;
                    }
                }
                else if (this.clientActionEnabled)
                {
                    // Without a client-action form, a single clientAction pair with the value
                    // elementName plus '.click' is sent by loadPage with a null URL, after the
                    // current URL is remembered.
                    NameValue[] nvs = new NameValue[1];

                    nvs[0] = new NameValue("clientAction", 
                                           this.elementName + ".click");

                    ((BrowserCanvas) this.previous).rememberCurrentUrl();
                    if (this.model != null && this.model.options != null)
                    {
                    	try
                    	{
	                    	((BrowserCanvas) this.previous).loadStep =
	                    									this.model.options
	                    									.size();
                    	}
                    	catch(Exception e)
                    	{
                    	}
                    }
                    ((BrowserCanvas) this.previous).
                        loadPage(null, null, null, nvs, null, false, true, true,
                                 false, false, null, false);
                    ((BrowserCanvas) this.previous).pendingAnchor =
                        this.elementName;
                }
                //
                // Return to the Previous Screen.
                //
                this.display.setCurrent(this.previous);
                //
                // Free the allocated resources.
                //
                this.list = null;
                this.display = null;
        }

        //
        // Check for << Cancel >>.
        //
        else if (command.getCommandType() == Command.CANCEL)
        {
            //
            // Return to the Previous Screen.
            //
            this.display.setCurrent(this.previous);
            //
            // Free the allocated resources.
            //
            this.list = null;
            this.display = null;
        }
    }

    public final int getIndex()
    {
        return this.itemIndex;
    }

    /**
     * Returns the kind of this screen.
     * @return int 1
     */
    public final int getItemCount()
    {
        // Always reports one item, whatever the model holds.
        return 1;
    }
}
