/**
 * A name and value pair; matches is false for null and otherwise compares name and value with
 * equals.
 */
public final class NameValue {
	public String name; // 参数名
	public String value; // 参数值

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public final boolean matches(NameValue nv) {
		if (nv == null)
			return false;
		if (!nv.name.equals(name))
			return false;
		if (!nv.value.equals(value))
			return false;
		return true;
	}
}
