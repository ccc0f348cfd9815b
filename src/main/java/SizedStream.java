import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most limit bytes of the stream under it; position counts the bytes read.
 */
public final class SizedStream extends InputStream {
    public long position;
    public long limit;
    private InputStream source;

    public SizedStream(InputStream in, long limit) {
        source = in;
        this.limit = limit;
    }

    public final int read() throws IOException {
        if (position >= limit)
            return -1;
        int b = source.read();
        if (b != -1)
            position++;
        return b;
    }

    public final int read(byte buf[], int off, int len) throws IOException {
        if (position >= limit)
            return -1;
        // The cast cannot overflow because the remaining count is smaller than an int len. For
        // example, limit 100, position 90 and len 50 gives a read of 10.
        if (len > limit - position)
            len = (int) (limit - position);
        int n = source.read(buf, off, len);
        // End of stream (-1) and empty reads leave position unchanged.
        if (n > 0)
            position += n;
        return n;
    }
}
