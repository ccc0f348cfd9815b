/*
 * Wraps another input stream and counts the bytes its reads return, passing every other call
 * straight to the wrapped stream. Only the read methods raise bytesRead; skip, mark and reset move
 * the source without changing it, and close sets it back to zero.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * 输入流装饰类
 */
public final class CountingInputStream extends InputStream {
    public int bytesRead;
    public InputStream source;

    public CountingInputStream(InputStream is) {
    	bytesRead = 0;
        source = is;        
    }

    public final int read() throws IOException {
        int i = source.read();
        // -1 marks end of stream and is not counted as a byte.
        if (i != -1)
            bytesRead++;
        return i;
    }

    public final int read(byte buf[]) throws IOException {
        return read(buf, 0, buf.length);
    }

    public final int read(byte buf[], int off, int len) throws IOException {
        int i = source.read(buf, off, len);
        // Only positive counts are added, so 0 and the -1 at end of stream leave the total
        // unchanged.
        if (i > 0)
            bytesRead += i;
        return i;
    }

    /**
     * Skipped bytes are not added to bytesRead.
     */
    public final long skip(long n) throws IOException {
        return source.skip(n);
    }

    public final int available() throws IOException {
        return source.available();
    }

    public final synchronized void mark(int i) {
    	source.mark(i);
    }

    public final synchronized void reset() throws IOException {
    	source.reset();
    }

    public final boolean markSupported() {
        return source.markSupported();
    }

    public final void close() throws IOException {
    	bytesRead = 0;
    	source.close();
    }
}
