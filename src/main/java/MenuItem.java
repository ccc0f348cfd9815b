/**
 * 菜单项：软键和弹出菜单里的一项。parent 为 null 的项在顶层菜单，其余挂在 parent 的子菜单下；
 * 同一层按 position 排序。type 沿用 Command 的类型 (2 返回, 3 取消, 4 确定)，5 是页面菜单项，
 * 按 key 查页面参数；顶层项的 key 供网关的菜单项找到挂靠的菜单。
 */
public final class MenuItem {
	public String label;
	public int type;
	/**
	 * Orders items within their own level; MenuBar keeps equal values in insertion order.
	 */
	public int position;
	public MenuItem parent;
	public String key;

	public MenuItem(String label, int type, int position, MenuItem parent, String key) {
		this.label = label;
		this.type = type;
		this.position = position;
		this.parent = parent;
		this.key = key;
	}
}
