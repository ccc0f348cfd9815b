import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Each test writes, then reads back after init(), which reloads everything from the record stores
 * as a restart does.
 */
public class DownloadStoreTest {

    @Before
    public void emptyStores() throws Exception {
        EmulatorSupport.start();
        // Deleting every record store before each test makes init() start from first-run defaults.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
        DownloadStore.init();
    }

    @Test
    public void settingsSurviveRestartAndDefaultsComeBackOnReset() {
        // A fresh store starts with imageMode 3.
        assertEquals(3, DownloadStore.imageMode);
        DownloadStore.fontMode = 2;
        DownloadStore.proxyMode = true;
        DownloadStore.password = "pw";
        // This value is larger than an int, so it checks that memoryReserve is stored as a long.
        DownloadStore.memoryReserve = 123456789012L;
        // The assertion below shows that historySize 0 comes back with cacheEnabled off.
        DownloadStore.historySize = 0;
        DownloadStore.save();
        // Changed after save so the reload has to replace it with the stored 2.
        DownloadStore.fontMode = 0;
        DownloadStore.init();
        assertEquals(2, DownloadStore.fontMode);
        assertTrue(DownloadStore.proxyMode);
        assertEquals("pw", DownloadStore.password);
        assertEquals(123456789012L, DownloadStore.memoryReserve);
        assertFalse(DownloadStore.cacheEnabled);
        DownloadStore.reset();
        DownloadStore.init();
        assertEquals(0, DownloadStore.fontMode);
        // After reset, the password reads back as an empty string, not null.
        assertEquals("", DownloadStore.password);
    }

    @Test
    public void resetKeepsNamedValuesInMemoryForTheSaveThatFollows() {
        DownloadStore.setInitialUrl("SN123456");
        // reset clears the stores but keeps values in memory, so the save that follows writes
        // sessionId back.
        DownloadStore.reset();
        DownloadStore.applyDefaults();
        DownloadStore.save();
        DownloadStore.init();
        assertEquals("SN123456", Notifier.sessionId);
    }

    @Test
    public void historyInputsTrafficAndCredentialsSurviveRestart() {
        DownloadStore.saveRecent("t`/`u`#`");
        DownloadStore.saveRecentInputs("a`b`");
        DownloadStore.setDownloadProgress(1000);
        // Progress adds up: 1000 + 24 = 1024 bytes, which reads back as 1024 from getTrafficKb.
        DownloadStore.setDownloadProgress(24);
        DownloadStore.savePassword("me", "secret");
        DownloadStore.putSetting("keymap", "|1|2");
        DownloadStore.init();
        assertEquals("t`/`u`#`", DownloadStore.getHistoryData());
        assertEquals("a`b`", DownloadStore.loadRecentInputs());
        assertEquals(1024, DownloadStore.getTrafficKb());
        assertArrayEquals(new String[] {"me", "secret"}, DownloadStore.loadCredentials());
        assertEquals("|1|2", DownloadStore.getSetting("keymap"));
        DownloadStore.clearTraffic();
        DownloadStore.init();
        assertEquals(0, DownloadStore.getTrafficKb());
    }

    @Test
    public void credentialsWithoutStoredPasswordGiveEmptyOne() {
        // With nothing stored, the name is null and the password is an empty string.
        assertArrayEquals(new String[] {null, ""}, DownloadStore.loadCredentials());
    }

    @Test
    public void bookmarksKeepRecordOrderAndIdsAndFillTheStartPage() {
        // An id of -1 adds a new record, and a real id overwrites that record in place.
        int folder = DownloadStore.saveBookmark(-1, "dir", "", "", false);
        int mark = DownloadStore.saveBookmark(-1, "m", "http://m", "dir", true);
        int gone = DownloadStore.saveBookmark(-1, "g", "http://g", "", false);
        // Overwriting keeps the record's place, so "m2" stays after the folder.
        DownloadStore.saveBookmark(mark, "m2", "http://m2", "dir", true);
        DownloadStore.removeEntry(gone);
        DownloadStore.init();
        BookmarkInfo[] marks = DownloadStore.loadBookmarks();
        assertEquals(2, marks.length);
        // After the reload, each record's parentId holds its own record id.
        assertEquals(folder, marks[0].parentId);
        assertEquals("m2", marks[1].title);
        assertEquals("http://m2", marks[1].url);
        assertEquals("dir", marks[1].path);
        assertEquals(mark, marks[1].parentId);
        assertTrue(marks[1].isFolder);
        // Only the remaining entry "m2" goes into the start page list and is found by URL.
        assertEquals(1, Notifier.bookmarkEntries.size());
        assertTrue(Notifier.isDownloadUrl("http://m2"));
        DownloadStore.clearAll();
        assertEquals(0, DownloadStore.loadBookmarks().length);
    }

    @Test
    public void favouritesAreRemovedByFirstFieldAndJoinedWithBackquote() {
        DownloadStore.addFavorite("1|2|News|0|http://n");
        DownloadStore.addFavorite("1.1|1|Sport|1");
        DownloadStore.addFavorite("2|1|Mail|0");
        // Removal compares the first '|' field exactly, so "1" removes News but leaves "1.1".
        DownloadStore.removeFavorite("1");
        // The remaining favourites are joined with '`' in the order they were added.
        assertEquals("1.1|1|Sport|1`2|1|Mail|0", DownloadStore.getFavoriteData());
        Vector list = new Vector();
        DownloadStore.fillFavorites(list);
        assertEquals(2, list.size());
        DownloadStore.clearFavorites();
        assertEquals("", DownloadStore.getFavoriteData());
    }

    @Test
    public void firstRunHasNoDownloadListUntilStorageIsCreated() {
        // Before the store exists the list is null, not empty, so callers have to check for null.
        assertNull(DownloadStore.getDownloads());
        RecordStore store = DownloadStore.createStorage();
        assertNotNull(store);
        DownloadStore.init();
        // Once the store exists, an empty store reads back as an empty list.
        assertEquals(0, DownloadStore.getDownloads().size());
    }

    @Test
    public void downloadTasksSurviveRestartWithTheirRecordIds() {
        DownloadTask task = new DownloadTask("http://h/f.zip", null, "c=1", "f.zip", "file:///e/f.zip", 5, 10, -1);
        DownloadStore.addDownload(task);
        DownloadStore.addDownload(new DownloadTask("http://h/g.zip", null, null, "g.zip", "file:///e/g.zip", 0, 0, -1));
        // Removed by record id, and the other task keeps its own id.
        DownloadStore.remove(task.id);
        DownloadStore.init();
        Vector tasks = DownloadStore.getTasks();
        assertEquals(1, tasks.size());
        DownloadTask back = (DownloadTask) tasks.elementAt(0);
        assertEquals("http://h/g.zip", back.path);
        assertEquals("file:///e/g.zip", back.date);
        // Ids are record ids, so the second task's id is the first one's plus one and survives the
        // reload.
        assertEquals(task.id + 1, back.id);
    }

    @Test
    public void visitCountsSurviveExitAndAddUpToTheLimit() {
        Hashtable counts = new Hashtable();
        counts.put("a.com", new Integer(3));
        counts.put("b.com", new Integer(4));
        DownloadStore.persist(counts);
        // Clearing the caller's table shows that init reads the counts back from storage.
        counts.clear();
        DownloadStore.init();
        Hashtable back = new Hashtable();
        // cacheLimitOf fills the table and returns the total, 3 + 4 = 7.
        assertEquals(7, DownloadStore.cacheLimitOf(back));
        assertEquals(new Integer(4), back.get("b.com"));
    }

    @Test
    public void clipboardAndSavedPagesSurviveCompaction() {
        DownloadStore.addEntry(-1, "one");
        DownloadStore.addEntry(-1, "two");
        DownloadStore.saveDocument(new byte[] {1, 2});
        DownloadStore.saveDocument(new byte[] {3});
        // Removing a saved page and then compacting must keep the other page readable as record 1.
        DownloadStore.removePage(1);
        DownloadStore.defragment();
        DownloadStore.compactRecords();
        assertEquals(2, DownloadStore.getEntries().size());
        // Clipboard entries keep their order through defragment, so "two" stays second.
        assertEquals("two", DownloadStore.getEntries().elementAt(1));
        assertArrayEquals(new byte[] {3}, DownloadStore.loadRecord(1));
        assertTrue(DownloadStore.totalSize() > 0);
    }
}
