import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The settings with their defaults, and the record stores: one for the settings (its single record
 * holds the typed settings, the named strings and the visit counts) and one per list kind
 * (bookmarks, favourites, clipboard entries, download tasks, saved pages).
 */
public final class DownloadStore {

    /**
     * The settings store holds one record, id 1; every other store holds one record per list
     * entry.
     */
    private static final String SETTINGS = "settings";
    private static final String BOOKMARKS = "bookmarks";
    private static final String FAVORITES = "favorites";
    private static final String CLIPBOARD = "clipboard";
    private static final String TASKS = "downloads";
    private static final String PAGES = "pages";

    public static int imageMode;
    public static int fontMode;
    public static boolean fullScreen;
    /** The title bar and toolbar are hidden. */
    public static boolean hideTaskbar;
    public static int scrollBarWidth;
    /** Pixels added to each text line. */
    public static int lineGap;
    public static int backgroundColor;
    public static int paletteIndex;
    /** Pages kept in the history (Cache设置). */
    public static int historySize;
    /** Follows historySize: no history, no cached pages. */
    public static boolean cacheEnabled;
    public static boolean smoothScrollEnabled;
    public static long memoryReserve;
    public static boolean autoLogin;
    public static boolean savePassword;
    /** The start password, "" when none. */
    public static String password;
    public static boolean passwordRequired;
    /** Connect through the carrier's WAP gateway (移动梦网) instead of directly. */
    public static boolean proxyMode;
    public static int userAgentIndex;
    /** Prefetch of linked pages: 0 off, 1 text, 2 text and images. */
    public static int navMode;
    /** 0 downloads in the browser, 1 hands the address to the phone's browser. */
    public static int downloadMode;
    public static boolean cookieMode;
    public static boolean jsMode;
    public static boolean unzipEnabled;
    public static boolean resumeEnabled;
    public static boolean wapDirect;
    public static int maxDownloadKb;
    public static int pageSplitSize;
    public static int browserType;
    public static boolean smallScreen;
    public static boolean autoPrefixHttp;
    public static boolean externalLinks;
    public static int landscapeMode;
    public static int timeZoneOffset;
    public static int assignCount;
    public static String appTitle = "";
    private static int traffic;

    /** Named strings: history, inputs, user, pass, cver, sn, keymap, dwpath. */
    private static Hashtable values = new Hashtable();
    private static Hashtable visits = new Hashtable();
    private static Vector downloads;

    static {
        applyDefaults();
    }

    /** Loads the settings, the start page's bookmarks and the download tasks. */
    public static void init() {
        load();
        Notifier.sessionId = getSetting("sn");
        // Cleared first so a repeated init does not register the bookmarks twice.
        Notifier.bookmarkEntries.removeAllElements();
        BookmarkInfo[] marks = loadBookmarks();
        for (int i = 0; i < marks.length; i++) {
            // Entries with an empty url are not registered.
            if (marks[i].url.length() > 0) {
                Notifier.registerDownload(marks[i].parentId, marks[i].title, marks[i].url, marks[i].isFolder);
            }
        }
        // Without a download store this is the first run.
        downloads = null;
        // downloads stays null unless the store already exists. listRecordStores returns null when
        // the suite has no stores.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(TASKS)) {
                downloads = readTasks();
            }
        }
    }

    /**
     * Opens the download store, creating it, so later runs are not first runs; it stays open for
     * the application's life.
     */
    public static RecordStore createStorage() {
        try {
            return RecordStore.openRecordStore(TASKS, true);
        } catch (Exception e) {
            return null;
        }
    }

    public static void applyDefaults() {
        imageMode = 3;
        fontMode = 0;
        fullScreen = true;
        hideTaskbar = false;
        scrollBarWidth = 2;
        lineGap = 0;
        backgroundColor = 0xffffff;
        paletteIndex = 0;
        historySize = 5;
        smoothScrollEnabled = false;
        memoryReserve = 8000L;
        autoLogin = false;
        savePassword = false;
        password = "";
        passwordRequired = false;
        proxyMode = false;
        userAgentIndex = 1;
        navMode = 0;
        downloadMode = 0;
        cookieMode = true;
        jsMode = false;
        unzipEnabled = false;
        resumeEnabled = false;
        wapDirect = true;
        maxDownloadKb = 300;
        pageSplitSize = 0;
        browserType = 0;
        smallScreen = false;
        autoPrefixHttp = true;
        externalLinks = false;
        landscapeMode = 0;
        timeZoneOffset = 0;
        assignCount = 0;
        traffic = 0;
        // Derived last, from the historySize just set.
        cacheEnabled = historySize > 0;
    }

    /** Reads the stored settings over the defaults. */
    public static void load() {
        applyDefaults();
        values = new Hashtable();
        visits = new Hashtable();
        byte[] data = read(SETTINGS, 1);
        // Without a stored record the defaults stand and both tables stay empty.
        if (data == null) {
            return;
        }
        try {
            // The read order must match save exactly; a new setting goes in the same place in
            // both. A shorter record ends in an exception: fields read so far keep their stored
            // values and the rest keep defaults.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            imageMode = in.readInt();
            fontMode = in.readInt();
            fullScreen = in.readBoolean();
            hideTaskbar = in.readBoolean();
            scrollBarWidth = in.readInt();
            lineGap = in.readInt();
            backgroundColor = in.readInt();
            paletteIndex = in.readInt();
            historySize = in.readInt();
            smoothScrollEnabled = in.readBoolean();
            memoryReserve = in.readLong();
            autoLogin = in.readBoolean();
            savePassword = in.readBoolean();
            password = in.readUTF();
            passwordRequired = in.readBoolean();
            proxyMode = in.readBoolean();
            userAgentIndex = in.readInt();
            navMode = in.readInt();
            downloadMode = in.readInt();
            cookieMode = in.readBoolean();
            jsMode = in.readBoolean();
            unzipEnabled = in.readBoolean();
            resumeEnabled = in.readBoolean();
            wapDirect = in.readBoolean();
            maxDownloadKb = in.readInt();
            pageSplitSize = in.readInt();
            browserType = in.readInt();
            smallScreen = in.readBoolean();
            autoPrefixHttp = in.readBoolean();
            externalLinks = in.readBoolean();
            landscapeMode = in.readInt();
            timeZoneOffset = in.readInt();
            assignCount = in.readInt();
            traffic = in.readInt();
            // Each table is a count followed by that many entries.
            for (int n = in.readInt(); n > 0; n--) {
                values.put(in.readUTF(), in.readUTF());
            }
            for (int n = in.readInt(); n > 0; n--) {
                visits.put(in.readUTF(), new Integer(in.readInt()));
            }
        } catch (IOException e) {
        }
        // Recomputed even after a partial read.
        cacheEnabled = historySize > 0;
    }

    /** Writes every setting, named string and visit count in the same order load reads them. */
    public static void save() {
        // Recomputed here too so the flag always agrees with the historySize being stored.
        cacheEnabled = historySize > 0;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(imageMode);
            out.writeInt(fontMode);
            out.writeBoolean(fullScreen);
            out.writeBoolean(hideTaskbar);
            out.writeInt(scrollBarWidth);
            out.writeInt(lineGap);
            out.writeInt(backgroundColor);
            out.writeInt(paletteIndex);
            out.writeInt(historySize);
            out.writeBoolean(smoothScrollEnabled);
            out.writeLong(memoryReserve);
            out.writeBoolean(autoLogin);
            out.writeBoolean(savePassword);
            out.writeUTF(password);
            out.writeBoolean(passwordRequired);
            out.writeBoolean(proxyMode);
            out.writeInt(userAgentIndex);
            out.writeInt(navMode);
            out.writeInt(downloadMode);
            out.writeBoolean(cookieMode);
            out.writeBoolean(jsMode);
            out.writeBoolean(unzipEnabled);
            out.writeBoolean(resumeEnabled);
            out.writeBoolean(wapDirect);
            out.writeInt(maxDownloadKb);
            out.writeInt(pageSplitSize);
            out.writeInt(browserType);
            out.writeBoolean(smallScreen);
            out.writeBoolean(autoPrefixHttp);
            out.writeBoolean(externalLinks);
            out.writeInt(landscapeMode);
            out.writeInt(timeZoneOffset);
            out.writeInt(assignCount);
            out.writeInt(traffic);
            out.writeInt(values.size());
            for (Enumeration e = values.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) values.get(key));
            }
            out.writeInt(visits.size());
            for (Enumeration e = visits.keys(); e.hasMoreElements();) {
                String host = (String) e.nextElement();
                out.writeUTF(host);
                out.writeInt(((Integer) visits.get(host)).intValue());
            }
            // Rewrites record 1. In an empty store write adds instead, which gives id 1 in a new
            // store.
            write(SETTINGS, 1, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /** Drops the stored settings; applyDefaults and save follow. */
    public static void reset() {
        // Only the stored record goes; the values in memory stay until applyDefaults.
        delete(SETTINGS);
    }

    /** Writes the settings store anew. */
    public static void defragment() {
        // Deleting first makes save write into a new store, whose single record gets id 1.
        delete(SETTINGS);
        save();
    }

    /** Rewrites the stores whose record ids nothing holds, without the gaps of deleted records. */
    public static void compactRecords() {
        // The bookmark and download stores are left out because BookmarkInfo.parentId and
        // DownloadTask.id hold their ids. Rewritten records are numbered from 1 again.
        String[] names = {FAVORITES, CLIPBOARD, PAGES};
        for (int i = 0; i < names.length; i++) {
            Vector records = records(names[i], null);
            // All records are read into memory before the store is deleted.
            delete(names[i]);
            for (int j = 0; j < records.size(); j++) {
                write(names[i], -1, (byte[]) records.elementAt(j));
            }
        }
    }

    public static String getSetting(String key) {
        return (String) values.get(key);
    }

    public static void putSetting(String key, String value) {
        // Every call rewrites the whole settings record.
        values.put(key, value);
        save();
    }

    /** Keeps the visit counts (host to Integer) on exit. */
    public static void persist(Hashtable counts) {
        // A new table, so hosts missing from counts are dropped from the kept ones.
        visits = new Hashtable();
        for (Enumeration e = counts.keys(); e.hasMoreElements();) {
            Object host = e.nextElement();
            visits.put(host, counts.get(host));
        }
        save();
    }

    /** Puts the kept visit counts into the table and returns their total. */
    public static int cacheLimitOf(Hashtable counts) {
        int total = 0;
        for (Enumeration e = visits.keys(); e.hasMoreElements();) {
            Object host = e.nextElement();
            // A host already in counts is overwritten by its kept count. The total sums only the
            // kept counts.
            counts.put(host, visits.get(host));
            total += ((Integer) visits.get(host)).intValue();
        }
        return total;
    }

    public static void saveRecent(String history) {
        putSetting("history", history);
    }

    public static String getHistoryData() {
        return getSetting("history");
    }

    public static void saveRecentInputs(String inputs) {
        putSetting("inputs", inputs);
    }

    public static String loadRecentInputs() {
        return getSetting("inputs");
    }

    /** Adds the bytes of a finished load to the traffic counter. */
    public static void setDownloadProgress(int bytes) {
        // Every call rewrites the whole settings record.
        traffic += bytes;
        save();
    }

    /** The traffic in bytes. */
    public static int getTrafficKb() {
        return traffic;
    }

    public static void clearTraffic() {
        traffic = 0;
        save();
    }

    public static void savePassword(String user, String pass) {
        values.put("user", user);
        values.put("pass", pass);
        save();
    }

    /** {user or null, password or ""}. */
    public static String[] loadCredentials() {
        String pass = getSetting("pass");
        return new String[] {getSetting("user"), pass == null ? "" : pass};
    }

    public static String getClientVersion() {
        return getSetting("cver");
    }

    public static void setClientVersion(String version) {
        putSetting("cver", version);
    }

    /** Keeps the session number the server gave. */
    public static void setInitialUrl(String sn) {
        putSetting("sn", sn);
    }

    /** Bookmarks and folders in record order; parentId holds the record id, isFolder the flag. */
    public static BookmarkInfo[] loadBookmarks() {
        Vector ids = new Vector();
        Vector records = records(BOOKMARKS, ids);
        BookmarkInfo[] marks = new BookmarkInfo[records.size()];
        for (int i = 0; i < marks.length; i++) {
            marks[i] = new BookmarkInfo();
            try {
                DataInputStream in = input(records, i);
                marks[i].title = in.readUTF();
                marks[i].url = in.readUTF();
                marks[i].path = in.readUTF();
                marks[i].isFolder = in.readBoolean();
            } catch (IOException e) {
            }
            // The record id is set even when the record failed to read.
            marks[i].parentId = ((Integer) ids.elementAt(i)).intValue();
        }
        return marks;
    }

    /** Adds the bookmark (id -1) or rewrites record id; returns its record id. */
    public static int saveBookmark(int id, String title, String url, String path, boolean flag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(title);
            out.writeUTF(url);
            out.writeUTF(path);
            out.writeBoolean(flag);
        } catch (IOException e) {
        }
        return write(BOOKMARKS, id, bytes.toByteArray());
    }

    public static void removeEntry(int id) {
        deleteRecord(BOOKMARKS, id);
    }

    /** Deletes every bookmark. */
    public static void clearAll() {
        delete(BOOKMARKS);
    }

    /** Stores the start page's list entries as bookmarks, giving each its new record id. */
    public static void saveAll(Vector entries) {
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            // Each entry is {title, url, Boolean folder flag, id}; slot 3 receives the new record
            // id. path is stored empty.
            entry[3] = new Integer(saveBookmark(-1, (String) entry[0], (String) entry[1], "",
                    ((Boolean) entry[2]).booleanValue()));
        }
    }

    /** Favourite records are "path|tag|label|level[|url]" as the server's favorec sends them. */
    public static void addFavorite(String record) {
        write(FAVORITES, -1, utf(record));
    }

    /** Removes the records equal to the value or whose first field is the value. */
    public static void removeFavorite(String value) {
        Vector ids = new Vector();
        // strings keeps an unreadable record as "", so index i still matches ids.
        Vector records = strings(FAVORITES, ids);
        for (int i = 0; i < records.size(); i++) {
            String record = (String) records.elementAt(i);
            // For "a/b" this removes "a/b" and "a/b|x|y|1" but not "a/bc|x|y|1".
            if (record.equals(value) || record.startsWith(value + "|")) {
                deleteRecord(FAVORITES, ((Integer) ids.elementAt(i)).intValue());
            }
        }
    }

    public static void clearFavorites() {
        delete(FAVORITES);
    }

    public static void fillFavorites(Vector out) {
        Vector records = strings(FAVORITES, null);
        for (int i = 0; i < records.size(); i++) {
            out.addElement(records.elementAt(i));
        }
    }

    /** The favourite records joined with '`', as uploadFavo sends them and RecommendScreen reads them. */
    public static String getFavoriteData() {
        Vector records = strings(FAVORITES, null);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < records.size(); i++) {
            // The separator goes only between records; with no records the result is "".
            if (i > 0) {
                sb.append('`');
            }
            sb.append((String) records.elementAt(i));
        }
        return sb.toString();
    }

    /** Adds a clipboard entry (id -1) or rewrites record id. */
    public static void addEntry(int id, String text) {
        write(CLIPBOARD, id, utf(text));
    }

    /** The clipboard entries' texts in record order. */
    public static Vector getEntries() {
        return strings(CLIPBOARD, null);
    }

    /** The download tasks; never null. */
    public static Vector getTasks() {
        if (downloads == null) {
            downloads = new Vector();
        }
        return downloads;
    }

    /** The download tasks, or null on the first run until one is added. */
    public static Vector getDownloads() {
        return downloads;
    }

    /** Stores a new task and gives it its record id; a stored one is rewritten with its progress. */
    public static void addDownload(DownloadTask task) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Null fields are stored as "" and come back as "".
            out.writeUTF(task.path == null ? "" : task.path);
            out.writeUTF(task.folder == null ? "" : task.folder);
            out.writeUTF(task.extension == null ? "" : task.extension);
            out.writeUTF(task.name == null ? "" : task.name);
            out.writeUTF(task.date == null ? "" : task.date);
            out.writeLong(task.received);
            out.writeLong(task.total);
        } catch (IOException e) {
        }
        // Only a new task joins the list. Its id of -1 then makes write add a record and return
        // the new id.
        if (task.id < 0) {
            getTasks().addElement(task);
        }
        task.id = write(TASKS, task.id, bytes.toByteArray());
    }

    /** Deletes a download task's record. */
    public static void remove(int id) {
        deleteRecord(TASKS, id);
    }

    private static Vector readTasks() {
        Vector ids = new Vector();
        Vector records = records(TASKS, ids);
        Vector tasks = new Vector();
        for (int i = 0; i < records.size(); i++) {
            try {
                DataInputStream in = input(records, i);
                // The arguments are read in the order addDownload writes them. A record that fails
                // to read is left out of the list.
                tasks.addElement(new DownloadTask(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
                        in.readUTF(), in.readLong(), in.readLong(), ((Integer) ids.elementAt(i)).intValue()));
            } catch (IOException e) {
            }
        }
        return tasks;
    }

    public static void saveDocument(byte[] data) {
        write(PAGES, -1, data);
    }

    public static byte[] loadRecord(int id) {
        return read(PAGES, id);
    }

    public static void removePage(int id) {
        deleteRecord(PAGES, id);
    }

    public static void clearPages() {
        delete(PAGES);
    }

    /** The saved pages' store: bytes used plus bytes still free. */
    public static int totalSize() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(PAGES, true);
            // The store's capacity: bytes used plus bytes still free.
            return rs.getSize() + rs.getSizeAvailable();
        } catch (Exception e) {
            return 0;
        } finally {
            close(rs);
        }
    }

    private static byte[] utf(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // writeUTF writes a 2-byte length and then the text. Text over 65535 encoded bytes
            // makes it throw, leaving an empty record that strings reads back as "".
            new DataOutputStream(bytes).writeUTF(text);
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    private static DataInputStream input(Vector records, int i) {
        return new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
    }

    /** The single-string records of a store, in record order. */
    private static Vector strings(String name, Vector ids) {
        Vector records = records(name, ids);
        Vector result = new Vector();
        for (int i = 0; i < records.size(); i++) {
            try {
                result.addElement(input(records, i).readUTF());
            } catch (IOException e) {
                result.addElement("");
            }
        }
        return result;
    }

    /** The records of a store in record id order; their ids go into ids when it is not null. */
    private static Vector records(String name, Vector ids) {
        Vector result = new Vector();
        RecordStore rs = null;
        try {
            // Opening with create set means a missing store gives an empty list, not an error.
            rs = RecordStore.openRecordStore(name, true);
            int next = rs.getNextRecordID();
            // Ids run from 1 to next-1. Deleted ids throw and are skipped, so result and ids stay
            // paired.
            for (int id = 1; id < next; id++) {
                try {
                    result.addElement(rs.getRecord(id));
                    if (ids != null) {
                        ids.addElement(new Integer(id));
                    }
                } catch (Exception e) {
                    // a deleted record
                }
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
        return result;
    }

    private static byte[] read(String name, int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // A missing store or record gives null.
            return rs.getRecord(id);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Adds the data as a new record when id is -1 or the store is empty, else rewrites record id. */
    private static int write(String name, int id, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // Returns the new record's id; in a new store ids begin at 1.
            if (id < 0 || rs.getNumRecords() == 0) {
                return rs.addRecord(data, 0, data.length);
            }
            rs.setRecord(id, data, 0, data.length);
            return id;
        } catch (Exception e) {
            // -1 means the write failed.
            return -1;
        } finally {
            close(rs);
        }
    }

    private static void deleteRecord(String name, int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            rs.deleteRecord(id);
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    private static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // there was no such store
        }
    }

    /** The download store handed out by createStorage stays open. */
    private static void close(RecordStore rs) {
        // Compared by reference. The store returned by createStorage is never closed here.
        if (rs != null && rs != Notifier.storage) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
