/*
 * 命名引用：名称与其目标对象
 */
final public class NamedRef {
	public String title; // 名称
	/**
	 * Left null by the constructor, which sets only the title.
	 */
	public HttpEntry target; // 目标对象

	public NamedRef(String title) {
		this.title = title;
	}
}
