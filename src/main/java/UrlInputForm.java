/*
 * Form for typing an address, with a popup of recent inputs and copy, paste and clear commands.
 * The constructor loads the stored history into the popup, and choosing an entry copies it into
 * the text field. On OK, navigate records the raw input in history and saves it, normalizes the
 * scheme, opens it through the owning BrowserCanvas and returns there. Back and navigate both call
 * releaseHistory, which sets history to null, so the form is done with once control returns to the
 * owner.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class UrlInputForm extends Form implements CommandListener, ItemStateListener, ItemCommandListener 
{
    private BrowserCanvas owner;
    private Display display;

    /**
     * Entry 0 is a blank line added in the constructor; history entries follow, newest first.
     */
    private ChoiceGroup recentList = new ChoiceGroup("最近输入", ChoiceGroup.POPUP);
    private TextField urlField = new TextField("输入网址", "", 1024, TextField.ANY);

    private Command okCommand = new Command("确定", Command.OK, 1);
    private Command backCommand = new Command("返回", Command.CANCEL, 2);
    private Command selectUrlCommand = new Command("选Url", Command.OK, 2);

    private Command copyCommand = new Command("复制", Command.OK, 3);
    private Command pasteCommand = new Command("粘贴", Command.OK, 2);
    private Command clearCommand = new Command("清空", Command.OK, 4);
    
    /**
     * Oldest first, at most 10 entries, and written back to DownloadStore in full on each change.
     */
    private Vector history = new Vector();

    public UrlInputForm(BrowserCanvas owner, Display display) 
    {
        super("请输入网址");
        
        this.owner = owner;
        this.display = display;

        // The blank first entry goes in before loadHistory, so stored addresses start at index 1
        // and choosing index 0 empties the field.
        this.recentList.append("", null);
        this.loadHistory();
        this.recentList.addCommand(selectUrlCommand);
        this.recentList.setItemCommandListener(this);

        // The field starts with the shared prefix, which OK overwrites with the last address
        // entered.
        this.urlField.setString(BrowserCanvas.defaultUrlPrefix);

        this.append(this.urlField);
        this.append(this.recentList);
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        this.addCommand(this.copyCommand);
        this.addCommand(this.pasteCommand);
        this.addCommand(this.clearCommand);
        
        this.setItemStateListener(this);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable form) 
    {
        if(command == this.okCommand) 
        {
            String url = this.urlField.getString().trim();
            
            // The trimmed input becomes the shared default prefix even when it is empty, before
            // navigate checks it.
            BrowserCanvas.defaultUrlPrefix = url;
            this.navigate(url);
        } 
        else if(command == this.backCommand) 
        {
            this.releaseHistory();
            this.owner.setToolbarMode(1);
            this.display.setCurrent(this.owner);
        }
        else if(command == this.pasteCommand) 
        {
            this.display.setCurrent(new ClipboardForm(display, this, urlField));
        }
        else if(command == this.copyCommand) 
        {
            String str = this.urlField.getString();
            this.owner.app.copyText(str, this);
        }
        else if(command == this.clearCommand)
        {
            this.urlField.setString("");
        }
        else if(command == this.selectUrlCommand)
        {
            // Handled by the same path as a selection change in the popup.
            this.itemStateChanged( this.recentList );
        }
    }

    public final void itemStateChanged(Item item) 
    {
        if(item == this.recentList) 
        {
            int selected;
            if((selected = this.recentList.getSelectedIndex()) >= 0) 
            {
                // The selected entry replaces the field's text; index 0 gives an empty field.
                this.urlField.setString(this.recentList.getString(selected));
            }
            return;
        }
    }
    
    public final void commandAction(Command command, Item item) 
    {
    	TextField textField = null;
    	if (item instanceof TextField)
    	{
    		textField = (TextField) item;
    	}
    	else if (command != this.selectUrlCommand)
    	{
    		// Of the item commands only 选Url sits on the popup list: it goes on to its branch
    		// below, which copies the chosen entry into the url field.
    		return;
    	}
    	
    	// textField is null only for the select command on the popup, and that command reaches
    	// only its own branch.
    	if(command == this.copyCommand) 
        {
            String str = textField.getString();
            this.owner.app.copyText(str, this);
        }
    	else if(command == this.okCommand) 
        {
    		this.navigate(textField.getString().trim());
        }
    	else if(command == this.pasteCommand) 
        {
            this.display.setCurrent(new ClipboardForm(
            			this.display, this, textField));
        }
    	else if(command == this.selectUrlCommand)
        {
    		this.itemStateChanged(this.recentList);
        }
        else if(command == this.clearCommand)
        {
            textField.setString("");
        }		
    }
    
    private void navigate(String url) 
    {
        if(url == null || url.length() == 0) 
        {
            Notifier.showAlert(this.display, "URL为空!", this);
        } 
        else 
        {
            // checkUrl runs on the raw input, and history stores that raw form, not the normalized
            // one.
            boolean isUrl = Notifier.checkUrl(url, this.owner);

            this.addToHistory(url);
            
            url = normalizeUrl(url, isUrl);

            // The second openLink argument is true only when auto prefixing is on and checkUrl
            // accepted the input.
            if(DownloadStore.autoPrefixHttp && isUrl)
                this.owner.openLink(url, true);
            else
                this.owner.openLink(url, false);

            this.releaseHistory();
            this.display.setCurrent(this.owner);
        }
    }
    
    private String normalizeUrl(String url, boolean isWebUrl)
    {
    	int index;
        if((index = url.indexOf("://")) != -1)
        {
            String scheme = url.substring(0, index);
            String rest = url.substring(index, url.length());
            String lower = scheme.toLowerCase();
            if(lower.equals("http") || lower.equals("https"))
                url = new StringBuffer().append(lower).
                    append(rest).toString();
        }

        /*
         * 自动添加 http://
         */
        if(DownloadStore.autoPrefixHttp && isWebUrl)
        {
            if(!url.startsWith("http://")
                    && !url.startsWith("https://"))
            {
                url = new StringBuffer().append("http://").
                        append(url).toString();
            }
        }
    	
    	return url;
    }
    
    private void loadHistory()
    {
    	String line;
        if((line = DownloadStore.loadRecentInputs()) == null
        	|| line.length() == 0)
            return;
	
		String[] strings;
		// Pieces are separated by backticks; empty pieces, such as the one after the trailing
		// separator that addToHistory writes, are skipped.
		strings = Notifier.split(line, "`");
	
		String string;
		for(int i = 0; i < strings.length; i++) 
		{
		    if(
		       ((string = strings[i]) != null)
		       && string.length() > 0) 
		    {
		        this.history.addElement(string);
		    }
		}
		
        // Appended in reverse so the newest entry comes first after the blank one.
        for (int i=this.history.size()-1; i>=0; i--) 
        {
            string = (String) this.history.elementAt(i);
            recentList.append(string, null);
        }
    }
    
    private void addToHistory(String url)
    {
    	// 维持最大条数 (an address already listed only moves to the end below)
        if (this.history.size() >= 10 && this.history.indexOf(url) < 0) 
        {
            this.history.removeElementAt(0);
        }
        
        // 已经存在, 置为最新
        for (int i = 0; i < this.history.size(); i++) 
        {
            if (url.equals((String) this.history.elementAt(i))) 
            {
                this.history.removeElementAt(i);
                break;
            }
        }
        
        // 添加到历史列表
        this.history.addElement(url);

        StringBuffer sb = new StringBuffer();
        int i;
        String str;
        // Each entry is followed by a backtick, so the entries a and b are saved as 'a`b`'.
        for (i = 0; i < this.history.size(); i++) 
        {
            str = (String) this.history.elementAt(i);
            sb.append(str);
            sb.append("`");
        }
        
        str = sb.toString();
        DownloadStore.saveRecentInputs(str);
        sb.setLength(0);	
    }
    
    private void releaseHistory()
    {
        // Clears and drops the list; System.gc only asks the VM to collect.
        this.history.removeAllElements();
        this.history = null;
        System.gc();
    }
}
