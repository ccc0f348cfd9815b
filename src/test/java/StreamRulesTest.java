import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class StreamRulesTest {

    @Test
    public void sizedStreamStopsAtItsLimitAndCountsThePosition() throws Exception {
        ByteArrayInputStream raw = new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6});
        SizedStream in = new SizedStream(raw, 4);
        assertEquals(1, in.read());
        // Asks for 10 bytes, but only 3 remain under the limit of 4.
        assertEquals(3, in.read(new byte[10], 0, 10));
        assertEquals(-1, in.read());
        assertEquals(4, in.position);
        // The wrapped stream is never read past the limit, so its next byte is still the fifth.
        assertEquals(5, raw.read());
    }

    @Test
    public void chunkStreamJoinsChunksAndEndsAtACountOfZero() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.write(new byte[] {7, 8});
        out.writeInt(1);
        out.write(9);
        out.writeInt(0);
        out.write(42);
        // The limit leaves out the trailing 42, so the chunk reader must end at the zero count,
        // not at the stream's end.
        SizedStream sized = new SizedStream(new ByteArrayInputStream(bytes.toByteArray()), bytes.size() - 1);
        DataInputStream in = new DataInputStream(new ChunkStream(sized));
        byte[] data = new byte[3];
        in.readFully(data);
        // Chunks of 2 and 1 bytes join to 7, 8, 9.
        assertEquals(9, data[2]);
        assertEquals(-1, in.read());
        // the end count was read, so nothing of the block is left for PageLoader to skip
        assertEquals(sized.limit, sized.position);
    }

    @Test
    public void tagValueDecodesUtf8Text() throws Exception {
        assertEquals("新闻", new TagValue("新闻".getBytes("UTF-8")).asString());
        // A null byte array gives null, not an empty string.
        assertEquals(null, new TagValue(null).asString());
    }

    @Test
    public void parsedUrlGivesHostWithoutPortAndPathWithoutQuery() {
        ParsedUrl url = new ParsedUrl("http://wap.example.com:8080/news/list.wml?page=2#top");
        assertEquals("wap.example.com", url.host);
        assertEquals("/news/list.wml", url.path);
        // With nothing between the host and the query, the path is "/".
        assertEquals("/", new ParsedUrl("http://wap.example.com?x=1").path);
    }
}
