import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a chunked page block (gateway events 20001, 20004, 20005) as one stream. The block is a
 * series of chunks, each a big-endian int32 byte count followed by that many bytes of the element
 * stream; a count of 0 or less ends the block. The count headers and the end count are part of
 * the block length that PageLoader bounds with a SizedStream.
 */
public final class ChunkStream extends InputStream {
    private InputStream source;
    private int remaining; // bytes left in the current chunk
    private boolean ended;

    public ChunkStream(InputStream in) {
        source = in;
    }

    // Reads the next chunk's count when the current one is used up; false at the end of the block
    private boolean nextChunk() throws IOException {
        // Loops until a positive count is found. A short header at end of input, or a count of 0
        // or below, ends the block for good.
        while (remaining <= 0) {
            if (ended)
                return false;
            int count = 0;
            for (int i = 0; i < 4; i++) {
                int b = source.read();
                if (b < 0) {
                    ended = true;
                    return false;
                }
                // Big-endian: the bytes 00 00 01 00 give 256. A top byte of 0x80 or more gives a
                // negative count, which ends the block.
                count = (count << 8) | b;
            }
            if (count <= 0) {
                ended = true;
                return false;
            }
            remaining = count;
        }
        return true;
    }

    public final int read() throws IOException {
        if (!nextChunk())
            return -1;
        int b = source.read();
        if (b < 0) {
            ended = true;
            return -1;
        }
        remaining--;
        return b;
    }

    public final int read(byte buf[], int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (!nextChunk())
            return -1;
        // The read is capped at the chunk's remaining bytes so it never consumes the next count
        // header.
        if (len > remaining)
            len = remaining;
        int n = source.read(buf, off, len);
        // End of input inside a chunk also ends the block; later reads return -1.
        if (n < 0) {
            ended = true;
            return -1;
        }
        remaining -= n;
        return n;
    }
}
