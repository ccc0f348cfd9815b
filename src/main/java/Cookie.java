/**
 * Formats one pair as name=value; with a trailing semicolon, or as an empty string when there is
 * no name.
 */
public final class Cookie {

    public String name;
    public String value;

    public final String toString() {
        StringBuffer buf = new StringBuffer();
        if (name != null && name.length() > 0) {
            // A null value is replaced in the field itself with an empty string.
            value = value == null ? "" : value;
            buf.append(name).append("=").append(value).append(";");
        }
        return buf.toString();
    }
}
