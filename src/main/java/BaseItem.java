/**
 * 表单项：名称、值、是否选中（提交时只发送选中的项）
 */
public class BaseItem {
	public String name; // 名称
	public String value; // 值
	public boolean active; // 选中
	public boolean disabled; // 禁用
	public String id; // 页面中的标识
	private String initialValue; // 重置时恢复的值

	public BaseItem(String name, String value, boolean active, String id) {
		this.name = name;
		this.value = value;
		this.active = active;
		this.id = id;
		initialValue = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void reset() {
		// Goes back to the constructor's value; setValue never changes this target.
		value = initialValue;
	}
}
