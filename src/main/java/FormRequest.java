/*
 * Collects a form's fields and submits them. The actions ext:sendfriend, ext:sendsms,
 * ext:phonecall and ext:sendmms are handled on the device and read the fields named tel, msg and
 * url. Any other action turns each enabled, active field into name/value pairs in the order the
 * fields were added. If a top-level file field is present the pairs go to a background
 * FileUploader, otherwise the page loads the action directly. Radio buttons are also kept in their
 * own list, so choosing one can clear the others with the same name.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FormRequest {
	public String action; // 提交地址
	private boolean usePost; // POST方法
	private String charset;
	public String target;	// 提交目标窗口
	public Vector fields; // 表单项
	private Vector groupItems; // 选择项列表
	public Hashtable headers;	// 额外的http请求头
	private boolean secure;
	
    /**
     * The field and radio lists start empty; headers stays null until putHeader is called.
     */
    public FormRequest(String action, boolean usePost, String charset, String target, boolean secure) {
        this.action = action;
        this.usePost = usePost;
        this.charset = charset;
        this.target = target;
        fields = new Vector();
        groupItems = new Vector();
        this.secure = secure;
    }

    public final String getMethod() {
		return usePost ? "post" : "get";
	}

	/**
     * 取消其他同名选项的选择
     */
	public final void uncheckOthers(RadioButton item) {
        for (Enumeration e = groupItems.elements(); e.hasMoreElements(); ) {
            RadioButton g = (RadioButton)e.nextElement();
            if (g != item && g.name.equals(item.name))
            	g.setActive(false); // 取消选择
        }
    }
	
    /**
     * 添加选择项
     */
	public final void addGroupItem(RadioButton item) {
        // A radio button goes into both lists, so it is also submitted like any other field.
        groupItems.addElement(item);
        addField(item); // 同时添加到表单项列表
    }

    /**
     * 添加表单项
     */
    public final void addField(BaseItem item) {
        fields.addElement(item);
    }

    public final int getFieldCount() {
        return fields.size();
    }

    public final Enumeration getFields() {
        return fields.elements();
    }

    /**
     * 提交表单
     */
    public final void submit(BrowserCanvas page) {
    	// 特殊处理发送短信提醒
    	if (action != null) { 
    		if (action.equals("ext:sendfriend")
        			|| action.equals("ext:sendsms")) {
        		// 提取号码和短信内容
        		String tel = "";
        		String msg = null;
    	        for (int i = 0; i < fields.size(); i++) {
    	        	BaseItem item = (BaseItem)fields.elementAt(i);
    	        	if ("tel".equals(item.name))
    	        		tel = item.getValue();
    	        	else if ("msg".equals(item.name))
    	        		msg = item.getValue();
    	        }
    	        // After trimming, an SMS needs at least 6 characters; a shorter number shows an
    	        // alert and nothing is sent.
    	        tel = tel.trim(); // 去掉首尾空格
    	        if (tel.length() < 6) { 
    				Notifier.showAlert(MainMenu.display, "号码位数太少", null);
    				return;
    			}
    	        // 使用固定的短信内容
    			if (msg == null)
    				msg = "推荐Nimbus手机浏览器，互联网浏览/搜索/下载,带附件的Email等，手机当作PC用,可以在http://wap.nimbus.example下载";
    			Notifier.sendSms(tel, msg);
                return;
	        }
    		else if (action.equals("ext:phonecall")) {
        		String tel = "";
    	        for (int i = 0; i < fields.size(); i++) {
    	        	BaseItem item = (BaseItem)fields.elementAt(i);
    	        	// Only the first tel field is used here, while the SMS branch above keeps the
    	        	// last one.
    	        	if ("tel".equals(item.name)) {
    	        		tel = item.getValue();
    	        		break;
    	        	}
    	        }
    	        tel = tel.trim(); // 去掉首尾空格
    	        // A call needs at least 3 characters after trimming.
    	        if (tel.length() < 3) { 
    				Notifier.showAlert(MainMenu.display, "号码位数太少", null);
    				return;
    			}
    	        try {
    	        	WebClient.instance.platformRequest("tel:" + tel);
				} catch (Exception e) {
					Notifier.showAlert(MainMenu.display, "呼叫失败", null);
				}
                return;
	        } else if (action.equals("ext:sendmms")) {
	        	// 解析彩信参数
	        	String tel = "";
	        	String msg = "";
	        	String url = "";
	        	for (int i = 0; i < fields.size(); ++i) {
                    BaseItem bi = (BaseItem) fields.elementAt(i);
	        		if ("tel".equals(bi.name)) {
	        			tel = bi.getValue();
	        		} else if ("msg".equals(bi.name)) {
	        			msg = bi.getValue();
	        		} else if ("url".equals(bi.name)) {
	        			// url counts only when its field is active.
	        			if (bi.active)
	        				url = bi.getValue();
	        		}
	        	}
	        	// 判断手机号码是否合法
				if (!tel.equals("") && Notifier.isValidPhoneNumber(tel, 0)) {
					// 检测资源是否存在
					if (url.length() > 0 || msg.trim().length() != 0) {
	        			// 打开彩信编辑页面提交
	    				NameValue[] menuItems = new NameValue[4];
	    				// Instead of submitting, the parameters become the page's menu items and
	    				// the page reloads with command sendwp.
	    				menuItems[0] = new NameValue("command", "sendwp");
	    				menuItems[1] = new NameValue("url", url);
	    				menuItems[2] = new NameValue("to", tel);
	    				menuItems[3] = new NameValue("text", msg);
	    				page.menuItems = menuItems;
	    				page.reload();
	        		} else {
	        			// 资源不存在
	        			Notifier.showAlert(MainMenu.display, "没有资源!", page);
	        		}
				} else {
					// 手机号码非法
					Notifier.showAlert(MainMenu.display, "手机号码非法", page);
				}
				return;
	        }    		
    	}
    	
        Vector nameValues = new Vector(fields.size());
        FileUploader task = null; // 文件上传任务管理

        Enumeration e2 = fields.elements();
        while (e2.hasMoreElements()) {
            BaseItem item = (BaseItem)e2.nextElement(); // 按添加顺序遍历每一个表单项
            if (item.disabled)
                continue; // 禁用
            if (!item.active)
                continue; // 未选中
            if ((item instanceof SelectItem)
                    && (((SelectItem)item).multiple)) {
            	// 1、所有已选中的选项添加到键值列表
                for (Enumeration e3 = ((SelectItem)item).options
                        .elements(); e3.hasMoreElements();) {
                    SelectOption option = (SelectOption)e3
                            .nextElement();
                    // A multiple select adds one pair per option marked done, all under the
                    // select's name; if none is done it adds nothing.
                    if (option.done)
                        nameValues.addElement(new NameValue(item.name,
                                option.label));
                }
                continue;
            }
            // A level-0 NamedItem with a value is a file to upload: its path is queued, and the
            // uploader's description replaces it in both the item's label and the submitted value.
            if ((item instanceof NamedItem) && item.getValue() != null
                    && ((NamedItem)item).level == 0) {
            	// 2、所有一级文件选择项加入到文件上传任务
                String filePath = item.getValue();
                if (task == null)
                    task = new FileUploader(page); // 文件上传管理
                task.enqueueFile(filePath);
                filePath = task.describeTask();
                ((NamedItem)item).label = filePath;
                nameValues.addElement(new NameValue(item.name, filePath));
                continue;
            }
            // 3、其它表单项直接添加到键值对列表
            nameValues.addElement(new NameValue(item.name, item.getValue()));
        }
        // 表单项转数组
        NameValue[] items = new NameValue[nameValues.size()];
        nameValues.copyInto(items);
        // Any queued file sends the whole form through the uploader instead of a page load.
        if (task != null) {
            // 存在文件要上传，则转后台上传
            task.startUpload(action, getMethod(), charset, items, target,
                    headers);
            return;
        } else {
            // The current URL is remembered before the page navigates away.
            page.rememberCurrentUrl();
            page
                    .loadPage(action, getMethod(), charset, items, target, false, true,
                            true, false, false, headers, secure);
            return;
        }
    }

    public final void resetFields() {
        Enumeration e = fields.elements();
        while (e.hasMoreElements()) {
            BaseItem item = (BaseItem)e.nextElement();
            item.reset();
        }

    }

    /**
     * 添加请求头
     */
    public final void putHeader(String key, String value) {
		// The header table is made on first use, so headers stays null when none were added.
		if (headers == null)
			headers = new Hashtable();
		headers.put(key, value);
	}
}
