import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Uploads queued files one at a time as multipart-style POST chunks, each within chunkSize,
 * retrying each chunk up to three times, then loads the requested page if the last file succeeded.
 */
public final class FileUploader implements Runnable {

    private static final int chunkSize = Notifier.CHUNK_SIZE;

    private int headerLength = 0;
    private byte[] chunkData;
    private byte[] boundaryBytes;
    private int totalSize;
    private int bytesSent;
    private String uploadPath;
    private String host;
    private String serialNumber;
    public boolean success = false;
    private BrowserCanvas controller;
    private String requestCommand;
    private String requestKind;
    private String requestParam;
    private String requestPath;
    private String sessionId;
    private NameValue[] requestArgs;
    private String requestTarget;
    private Hashtable requestHeaders;
    public InputStream fileStream = null;
    public Vector uploadQueue = new Vector();
    private String currentFilePath;
    public Object fileHandle = null;
    public int uploadCounter = 0;

    public final void enqueueFile(String path) {
        // The session id is the current time in milliseconds followed by the queue size, so files
        // queued within the same millisecond still get distinct ids.
        sessionId = currentTimestamp() + uploadQueue.size();
        String entry[] = new String[2];
        entry[0] = sessionId;
        entry[1] = path;
        uploadQueue.addElement(entry);
    }

    /**
     * pendingLabel is expected as x|serial|host,port,path; fewer fields throw
     * ArrayIndexOutOfBoundsException.
     */
    public FileUploader(BrowserCanvas browser) {
        controller = browser;
        String parts[] = Notifier.split(browser.pendingLabel, "|");
        serialNumber = parts[1];
        String endpoint = parts[2];
        String fields[] = Notifier.split(endpoint, ",");
        String hostname = fields[0];
        String port = fields[1];
        uploadPath = fields[2];
        host = hostname + ":" + port;
    }

    public final synchronized void startUpload(String command, String kind, String param, NameValue[] args, String target, Hashtable headers) {
        requestCommand = command;
        requestKind = kind;
        requestParam = param;
        requestArgs = args;
        requestTarget = target;
        requestHeaders = headers;
        controller.stopRequested = false;
        new Thread(this).start();
    }

    /**
     * Returns true only when the response carries an upload_rst header; any IOException counts as
     * failure, so the caller can retry.
     */
    public final boolean sendChunk() {
        boolean result = false;
        HttpConnection conn = null;
        OutputStream os = null;
        try {
            // Through the WAP gateway the real host goes in X-Online-Host
            if (DownloadStore.proxyMode) {
                conn = (HttpConnection) Connector.open(WebClient.proxy + requestPath);
                conn.setRequestProperty("X-Online-Host", host);
            } else {
                conn = (HttpConnection) Connector.open("http://" + host + requestPath);
            }
            if (conn != null) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "text/xml");
                conn.setRequestProperty("Connection", "close");
                os = conn.openOutputStream();
                os.write(chunkData);
                os.close();
                String status = conn.getHeaderField("upload_rst");
                if (status != null || "0".equals(status)) {
                    result = true;
                    return result;
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    private String buildChunkUrl(int seq, boolean last) {
        StringBuffer url = new StringBuffer();
        url.append(uploadPath).append("?");
        url.append("sn=").append(serialNumber).append("&");
        url.append("session=").append(sessionId).append("&");
        url.append("boundary=").append("-----Ajzlizbchdz").append("&");
        url.append("seq=").append(seq).append("&");
        if (last) {
            url.append("end=1");
        } else {
            url.append("end=0");
        }
        return url.toString();
    }

    /**
     * Part header: a two-byte big-endian length that counts itself, followed by the filename
     * field.
     */
    private byte[] buildPartHeader(String path) throws IOException {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] filenameField = buildFilenameField(path);
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        dos.writeShort(2 + filenameField.length);
        dos.write(filenameField);
        byte[] result = baos.toByteArray();
        dos.close();
        baos.close();
        return result;
    }

    /**
     * Filename field: a marker byte of 1, then "filename" and the file name as modified-UTF
     * strings; the name is the text after the last '/'.
     */
    private byte[] buildFilenameField(String path) throws IOException {
        String filename = path.substring(path.lastIndexOf('/') + 1, path.length());
        byte[] result = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        dos.writeByte(1);
        dos.writeUTF("filename");
        dos.writeUTF(filename);
        result = baos.toByteArray();
        dos.close();
        baos.close();
        return result;
    }

    /**
     * The boundary is wrapped in CRLF on both sides and is used before the first chunk and after
     * the last one.
     */
    private void buildBoundary() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(13);
        baos.write(10);
        try {
            baos.write("-----Ajzlizbchdz".getBytes());
        } catch (IOException e) {
        }
        baos.write(13);
        baos.write(10);
        boundaryBytes = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns whether every chunk of this file was sent; a stop request, a read failure or three
     * failed sends for one chunk end the loop early. The stream and file handle are closed in
     * every case.
     */
    private boolean uploadFile(int index, int total) {
        reportProgress("准备上传...", 0);
        success = false;
        controller.ensureMemory(chunkSize);
        boolean last = false;
        int seq = 0;
        headerLength = 0;
        bytesSent = 0;
        totalSize = 0;
        buildBoundary();
        while (!last) {
            if (controller.stopRequested) {
                success = false;
                chunkData = null;
                break;
            }
            int status;
            try {
                status = readChunk();
            } catch (IOException e) {
                status = -1;
            }
            if (status == -1) {
                Notifier.showAlert(MainMenu.display, "文件读取失败", controller);
                success = false;
                break;
            }
            last = status == 1;
            requestPath = buildChunkUrl(seq, last);
            // Each chunk is tried up to three times
            success = sendChunk();
            if (!success) {
                success = sendChunk();
                if (!success) {
                    success = sendChunk();
                    if (!success) {
                        break;
                    }
                }
            }
            seq++;
            chunkData = null;
            // Progress is bytes read so far over the file size; an empty file counts as all sent.
            reportProgress("上传中(" + index + "/" + total + "-" + (bytesSent / 1024) + "K/" + (totalSize / 1024) + "K)", totalSize > 0 ? 100 * bytesSent / totalSize : 100);
            success = true;
        }
        chunkData = null;
        boundaryBytes = null;
        if (fileStream != null) {
            try {
                fileStream.close();
            } catch (IOException e) {
            }
        }
        fileStream = null;
        FileView.closeConnection(fileHandle);
        return success;
    }

    /**
     * Returns 0 for a middle chunk, 1 for the last one (with the closing boundary appended) and -1
     * when nothing could be read.
     */
    private int readChunk() throws IOException {
        int result = -1;
        Object obj[] = null;
        // Room for file data leaves space for the closing boundary; on the first chunk the header
        // and opening boundary are subtracted as well.
        int available = chunkSize - boundaryBytes.length;
        byte[] header = null;
        byte[] chunk = null;
        if (fileStream == null) {
            if (currentFilePath != null && currentFilePath.length() > 0 && fileStream == null) {
                obj = FileView.openFileStreams(currentFilePath);
                fileStream = (InputStream) obj[0];
                totalSize = ((Integer) obj[1]).intValue();
                fileHandle = obj[2];
            }
            // headerLength is reset per file in uploadFile, so only the first chunk of each file
            // carries the boundary and part header.
            if (headerLength == 0) {
                header = buildPartHeader(currentFilePath);
                headerLength = header.length;
                available -= headerLength + boundaryBytes.length;
                header = concat(boundaryBytes, header);
            }
        }
        if (fileStream != null) {
            try {
                chunk = Notifier.readStream(header, fileStream, available);
            } catch (IOException e) {
            }
            if (chunk != null) {
                // The first chunk's opening boundary and part header are not file data
                bytesSent += chunk.length - (header == null ? 0 : header.length);
                if (bytesSent < totalSize) {
                    result = 0;
                } else {
                    result = 1;
                    chunk = concat(chunk, boundaryBytes);
                }
            }
        }
        chunkData = chunk;
        return result;
    }

    /**
     * Each call returns a different task id, because the counter increases after it is used.
     */
    public final String describeTask() {
        StringBuffer buf = new StringBuffer();
        buf.append("file|upload://");
        buf.append(serialNumber).append(":");
        buf.append(sessionId).append(":");
        buf.append(uploadCounter++);
        return buf.toString();
    }

    private byte[] concat(byte[] a, byte[] b) throws IOException {
        byte[] result = null;
        ByteArrayOutputStream baos = null;
        int newSize = a.length + b.length;
        baos = new ByteArrayOutputStream(newSize);
        baos.write(a);
        baos.write(b);
        result = baos.toByteArray();
        baos.close();
        return result;
    }

    private String currentTimestamp() {
        long millis = System.currentTimeMillis();
        return Long.toString(millis);
    }

    private void reportProgress(String status, int percent) {
        controller.statusText = status;
        controller.progressPercent = percent;
        controller.requestRepaint();
    }

    public final void run() {
        boolean started = false;
        controller.setToolbarMode(0);
        controller.startTicker();
        started = true;
        try {
            for (int i = 0; i < uploadQueue.size(); i++) {
                sessionId = ((String[]) uploadQueue.elementAt(i))[0];
                currentFilePath = ((String[]) uploadQueue.elementAt(i))[1];
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (Exception e) {
                    }
                }
                fileStream = null;
                uploadFile(i + 1, uploadQueue.size());
            }
            // Only the last file's result decides whether the follow-up page loads.
            if (success) {
                controller.rememberCurrentUrl();
                // Cleared so the finally block does not reset the toolbar after loadPage has taken
                // over.
                started = false;
                controller.loadPage(requestCommand, requestKind, requestParam, requestArgs, requestTarget, false, true, true, false, false, requestHeaders, false);
            }
        } catch (Exception e) {

        } finally {
            if (started) {
                controller.stopTicker();
                controller.clearStatus();
                controller.setToolbarMode(1);
            }
        }
    }
}
