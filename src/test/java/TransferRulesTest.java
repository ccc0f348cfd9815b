import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class TransferRulesTest {

    @Test
    public void cookieWithoutNameIsEmptyAndNullValueBecomesEmpty() {
        Cookie cookie = new Cookie();
        assertEquals("", cookie.toString());
        cookie.name = "sid";
        // A null value is written as empty, still followed by the semicolon.
        assertEquals("sid=;", cookie.toString());
    }

    @Test
    public void downloadTaskNamesItselfFromPathWithoutFragment() {
        // The fragment #3 is not part of the name.
        DownloadTask task = new DownloadTask("http://h/dir/file.zip#3", null, null, null, null, 0, 0, -1);
        assertEquals("file.zip", task.name);
        // This differs only in the other arguments and still counts as the same location.
        DownloadTask same = new DownloadTask("http://h/dir/file.zip#3", null, "", "x", null, 0, 0, -1);
        assertTrue(task.isSameLocation(same));
        assertFalse(task.isSameLocation(new DownloadTask("http://h/other", null, null, "y", null, 0, 0, -1)));
    }

    @Test
    public void countingStreamCountsBytesReadAndResetsOnClose() throws Exception {
        CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(new byte[10]));
        in.read();
        in.read(new byte[4]);
        in.skip(2);
        // 1 + 4 = 5: the two skipped bytes are not counted.
        assertEquals(5, in.bytesRead);
        in.close();
        // close sets the count back to 0.
        assertEquals(0, in.bytesRead);
    }
}
