import java.io.UnsupportedEncodingException;

/**
 * A byte-array attribute of the gateway's element stream; the text is UTF-8.
 */
public final class TagValue {
    public byte[] data;

    public TagValue(byte[] data) {
        this.data = data;
    }

    public final String asString() {
        if (data == null)
            return null;
        try {
            // Tag bytes are decoded as UTF-8.
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Only when the platform lacks UTF-8 does decoding fall back to the default charset.
            return new String(data);
        }
    }
}
