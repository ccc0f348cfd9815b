import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class NotifierTest {

    @BeforeClass
    public static void emulator() throws Exception {
        EmulatorSupport.start();
    }

    @Test
    public void splitKeepsEmptyPiecesAndMultiCharDelimiters() {
        // Adjacent delimiters give an empty piece, and a trailing delimiter gives a final empty
        // piece.
        assertArrayEquals(new String[] {"a", "", "b", ""}, Notifier.split("a``b`", "`"));
        assertArrayEquals(new String[] {"x", "y"}, Notifier.split("x`#`y", "`#`"));
    }

    @Test
    public void parseIntGivesZeroForNoNumber() {
        assertEquals(-12, Notifier.parseInt("-12"));
        // Any character that is not a digit turns the whole string into 0, not into its leading
        // number.
        assertEquals(0, Notifier.parseInt("12a"));
        assertEquals(0, Notifier.parseInt(null));
    }

    @Test
    public void escapeXmlEscapesQuotesOnlyInAttributes() {
        // Quotes and apostrophes are escaped only when the attribute flag is set. null gives an
        // empty string.
        assertEquals("a&amp;b&lt;c&gt;\"'", Notifier.escapeXml("a&b<c>\"'", false));
        assertEquals("&quot;&apos;", Notifier.escapeXml("\"'", true));
        assertEquals("", Notifier.escapeXml(null, true));
    }

    @Test
    public void resolveUrlAgainstThePage() {
        String base = "http://h:8080/a/b/page.wml?x=1#f";
        assertEquals("http://h:8080/a/b/c.wml", Notifier.resolveUrl(base, "c.wml"));
        // Only the path is resolved, so a "../" inside the query is kept as written.
        assertEquals("http://h:8080/a/c.wml?y=../2", Notifier.resolveUrl(base, "../c.wml?y=../2"));
        assertEquals("http://h:8080/c", Notifier.resolveUrl(base, "/c"));
        // A query-only reference keeps the path and replaces both the query and the fragment.
        assertEquals("http://h:8080/a/b/page.wml?y=2", Notifier.resolveUrl(base, "?y=2"));
        // A fragment-only reference keeps both the path and the query.
        assertEquals("http://h:8080/a/b/page.wml?x=1#g", Notifier.resolveUrl(base, "#g"));
        assertEquals("http://o/", Notifier.resolveUrl(base, "http://o/"));
        // A reference starting with "//" takes the http scheme.
        assertEquals("http://o/p", Notifier.resolveUrl(base, "//o/p"));
    }

    @Test
    public void splitHostPathGivesRootWithoutPath() {
        assertArrayEquals(new String[] {"h:80", "/p?q"}, Notifier.splitHostPath("http://h:80/p?q"));
        // A URL with no path gets "/".
        assertArrayEquals(new String[] {"h", "/"}, Notifier.splitHostPath("http://h"));
    }

    @Test
    public void expandParamsSubstitutesWmlVariables() {
        Hashtable vars = new Hashtable();
        vars.put("q", "a b");
        vars.put("n", "x");
        // $(q) is percent-escaped, $(q:noesc) is inserted raw, and $$ gives a single $.
        assertEquals("/s?q=a%20b&n=x&raw=a b&$", Notifier.expandParams("/s?q=$(q)&n=$n&raw=$(q:noesc)&$$", vars));
        // An unknown variable, even with a null table, gives an empty value.
        assertEquals("/s?u=", Notifier.expandParams("/s?u=$(unknown)", null));
    }

    @Test
    public void buildQueryEncodesUtf8() {
        NameValue[] fields = {new NameValue("k w", "中&"), null, new NameValue("e", null)};
        // null entries are skipped and a null value is left empty. Every UTF-8 byte is escaped,
        // e.g. 中 becomes %E4%B8%AD.
        assertEquals("k%20w=%E4%B8%AD%26&e=", Notifier.buildQuery(fields));
        assertEquals("", Notifier.buildQuery(null));
    }

    @Test
    public void parseContentTypeSplitsTypeAndCharset() {
        assertArrayEquals(new String[] {"text/vnd.wap.wml", "utf-8"},
                Notifier.parseContentType("Text/VND.WAP.WML ; Charset=utf-8"));
        assertArrayEquals(new String[] {null, null}, Notifier.parseContentType(null));
    }

    @Test
    public void readByteArrayReadsLengthPrefixedBlock() throws Exception {
        // A 4-byte big-endian length, here 2, followed by that many bytes. The byte after the
        // block stays unread.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 2, 65, 66, 67}));
        assertArrayEquals(new byte[] {65, 66}, Notifier.readByteArray(in));
        assertEquals(67, in.read());
    }

    @Test
    public void readStreamPutsPrefixFirstAndStopsAtMaxLen() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {1, 2, 3, 4});
        // The prefix comes first, then at most maxLen bytes from the stream. A maxLen of 0 still
        // reads the remaining byte.
        assertArrayEquals(new byte[] {9, 1, 2, 3}, Notifier.readStream(new byte[] {9}, in, 3));
        assertArrayEquals(new byte[] {4}, Notifier.readStream(null, in, 0));
    }

    @Test
    public void fileNameFromUrlDropsQueryAndFragment() {
        // The query and the fragment are dropped even when they contain a "/".
        assertEquals("f.zip", Notifier.fileNameFromUrl("http://h/d/f.zip?a=/b#c"));
    }

    @Test
    public void lineBreaksAtSpaceOnlyBeforeAsciiWords() {
        // ASCII letters give true. CJK characters and punctuation give false.
        assertTrue(Notifier.isCharType(" word", 1) && Notifier.isCharType(" word", 2));
        assertFalse(Notifier.isCharType(" 中文", 1));
        assertFalse(Notifier.isCharType(" ,.", 2));
    }

    @Test
    public void sortedIdsAnswerMembership() {
        int[] ids = Notifier.sortArray(new int[] {9, 2, 5});
        assertArrayEquals(new int[] {2, 5, 9}, ids);
        // inRange tests membership, not a span: 4 lies between 2 and 5 yet is absent.
        assertTrue(Notifier.inRange(5, ids));
        assertFalse(Notifier.inRange(4, ids));
    }

    @Test
    public void startPageBookmarksAreReplacedByIdAndFlagMarksAddress() {
        // bookmarkEntries is static, so clear it first or entries from earlier tests would be
        // counted.
        Notifier.bookmarkEntries.removeAllElements();
        Notifier.registerDownload(1, "a", "http://a", false);
        Notifier.registerDownload(2, "b", "http://b", true);
        // Registering id 1 again replaces its entry in place, which stays first, instead of adding
        // another.
        Notifier.registerDownload(1, "a2", "http://a", false);
        assertEquals(2, Notifier.bookmarkEntries.size());
        assertEquals("a2", ((Object[]) Notifier.bookmarkEntries.elementAt(0))[0]);
        // Only entries registered with the flag set count as download addresses.
        assertFalse(Notifier.isDownloadUrl("http://a"));
        assertTrue(Notifier.isDownloadUrl("http://b"));
        Notifier.unregisterDownload(2);
        assertFalse(Notifier.isDownloadUrl("http://b"));
    }
}
