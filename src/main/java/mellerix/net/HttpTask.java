/*
 * Performs one HTTP request on its own thread, possibly over several attempts, and delivers the
 * response to three groups of registered listeners. run() rewrites the URL, then calls doSend() in
 * a loop that pauses 500 ms between attempts and ends once retryCount reaches 3 or the task stops.
 * doSend() builds headers from taskType, httpMethod and the cookie fields, may upload postData,
 * maps the response code to a status, and for a body hands off to handleBody(). handleBody() reads
 * the body in a way chosen by taskType (whole, decompressed, split into flagged segments, stored,
 * or streamed in 8192-byte blocks) and passes it to the data or progress listeners. The running
 * flag, shared with stop(), gates most notifications, while finished, set from outside through the
 * static accessors, makes the task skip its final callbacks; when run() ends, notifyFinish() calls
 * onFinish and removes the task from TaskPool.
 */
package mellerix.net;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.browser.BrowserHelper;
import mellerix.browser.ContentDecoder;
import mellerix.browser.KeyValueBundle;
import mellerix.browser.Log;
import mellerix.browser.TextUtil;
import mellerix.browser.UpdateManager;
import mellerix.io.ProgressListener;
import mellerix.ui.MainScreen;
import mellerix.ui.MessageBox;
import mellerix.ui.Resource;
import mellerix.ui.ScrollablePanel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

public final class HttpTask
        implements Runnable {

    private Thread thread = null;
    /**
     * CompletionListeners for start, events and finish; each is added once, and all of them are
     * removed after onFinish is delivered.
     */
    private Vector taskListeners = new Vector(10);
    /**
     * ChunkListeners that receive body data from notifyChunk and notifyChunkStream; the first one
     * is also handed to the bundle parsers for task types 11 and 13.
     */
    private Vector dataListeners = new Vector(10);
    /**
     * ProgressListeners for streamed downloads (type 4): they get the total length, each block
     * with its file offset, and completion.
     */
    private Vector progressListeners = new Vector(10);
    /**
     * True from notifyStart until stop() or notifyFinish; loops and notifications check it, so
     * clearing it ends the task at the next check rather than at once.
     */
    private boolean running = false;
    private String cookieDomain;
    private String cookiePath;
    private String url;
    private String displayUrl;
    private String referer;
    /**
     * Selects headers, URL rewriting and body handling; doSend may change it after seeing
     * Content-Type, e.g. from 3 to 1 for an image or to 5 for compressed WML, and handleBody then
     * reads by the new value.
     */
    private byte taskType = 3;
    /**
     * Result code read by callers through getStatus(); 0 is set once a body is about to be read or
     * a type 7 request succeeded, the other values per response code or exception.
     */
    private int status = 4;
    /**
     * Request body kind for POST: 2 selects the multipart Content-Type, other values fall back to
     * a choice by taskType.
     */
    private byte contentType = 1;
    private boolean cacheable;
    /**
     * 1 sends GET (with no-cache when cacheable), 2 POST with postData, 3 HEAD.
     */
    private byte httpMethod = 1;
    /**
     * Largest slice readInto asks the stream for in a single read call.
     */
    public static int bufferSize = 2048;
    /**
     * Byte range for type 4; a rangeEnd of 0 or not above rangeStart sends an open-ended range,
     * and rangeStart shifts reported offsets when the server answers with Content-Range.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Body pieces read by handleBody and passed to onFinish; segmented bodies clear each slot once
     * it has been delivered.
     */
    private byte[][] chunks;
    private int chunkIndex;
    private boolean finished;
    /**
     * Set for type 4 when the response carries Content-Range, meaning the body starts at
     * rangeStart rather than at 0.
     */
    private boolean rangeResponse;
    private Timer timer;
    /**
     * Moment the response wait began, readable through getStartTime.
     */
    private long startTime;
    private boolean ready = true;
    /**
     * Bytes counted as sent: estimated header sizes plus uploaded body bytes, summed over all
     * attempts.
     */
    private int sentBytes;
    /**
     * Bytes received by this task, added up by the notify methods and by the stored-body branches.
     */
    private int downloadedBytes;
    private boolean sendMode = true;

    /**
     * Attempt counter for the loop in run(), which stops once it reaches 3; doSend raises it per
     * attempt, sets 3 on a final result, lowers it to cancel out a redirect, and sets 2 to allow
     * one more attempt.
     */
    private byte retryCount = 0;
    /**
     * Redirects followed so far; after 10 the next redirect ends the task with status 3.
     */
    private byte redirectCount = 0;
    private boolean streamClosed;
    /**
     * Set after the first WML answer to a non-page task, so that the extra attempt it triggers
     * reads the body instead of retrying again.
     */
    private boolean wmlRedirected;
    private byte[] postData;
    /**
     * 0 none, 1 gzip, 2 deflate, 3 ContentDecoder.decompress; handleBody resets it to 0 after
     * decoding.
     */
    private byte contentEncoding = 0;

    private boolean wmlcContent;
    /**
     * Response stream opened by doSend when a body follows; run() closes it at the end.
     */
    private DataInputStream input;
    /**
     * Names the stored page slot for types 11 and 12 in BrowserHelper and UpdateManager; 0 also
     * makes those types fire the loaded event.
     */
    private int taskId;
    private boolean closed = false;

    /**
     * Block size for streamed downloads (type 4).
     */
    private static final int CHUNK_SIZE = 8192;
    /**
     * Bytes read so far by readInto in the current body, reported through event 8; handleBody
     * resets it to 0.
     */
    private int readTotal;
    private int sentTotal;

    /**
     * Makes one attempt: opens the connection, sets headers, uploads any POST body, waits for the
     * response and maps its code to status and retryCount, reading the body through handleBody on
     * 200 or 206. Every exit, exceptions included, passes through the finally block that stops the
     * timer and closes the output stream and connection.
     */
    private void doSend() {
        FileOps.prepare();
        // Any overlay text left over from earlier is cleared before the attempt.
        if (ScrollablePanel.overlayText != null) {
            ScrollablePanel.overlayText = null;
        }
        HttpConnection con = null;
        DataOutputStream os = null;
        // Type 7 starts at 3, so unless a redirect lowers the count the loop in run() stops after
        // this attempt.
        if (this.taskType == 7) {
            this.retryCount = 3;
        } else {
            this.retryCount = (byte) (this.retryCount + 1);
        }
        try {
            if (BrowserConfig.useGateway) {
                // route the request through the WAP gateway, naming the real host in a header
                String[] hostAndPath = BrowserHelper.splitUrl(this.url);
                // Index 1 of splitUrl's result, the path, is appended to the gateway address, and
                // index 0, the host, goes into the header below; over the gateway the connection
                // is always opened read-write.
                String gatewayUrl = new StringBuffer().append("http://").append(BrowserConfig.gateway)
                        .append(hostAndPath[1]).toString();
                String host = hostAndPath[0];
                con = (HttpConnection) Connector.open(gatewayUrl, Connector.READ_WRITE, true);
                con.setRequestProperty("X-Online-Host", host);
            } else {
                // Only POST opens the connection read-write; GET and HEAD open it read-only.
                if (this.url.startsWith("https://")) {
                    if (this.httpMethod == 2) {
                        con = (HttpsConnection) Connector.open(this.url, Connector.READ_WRITE, true);
                    } else {
                        con = (HttpsConnection) Connector.open(this.url, Connector.READ, true);
                    }
                } else if (this.httpMethod == 2) {
                    con = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE, true);
                } else {
                    con = (HttpConnection) Connector.open(this.url, Connector.READ, true);
                }
            }
            Thread.yield();
            // approximate size of the request headers, counted into the sent traffic
            int headerBytes = 0;

            // Content-Type is picked in order: multipart when contentType is 2, form encoding for
            // page types 5 and 10, otherwise a binary body.
            if (this.httpMethod == 2) {
                con.setRequestMethod("POST");
                if (this.contentType == 2) {
                    con.setRequestProperty("Content-Type",
                            "multipart/form-data; boundary=---------------------------7d826122c8d0b6e");
                    headerBytes += 58;
                } else if ((this.taskType == 5) || (this.taskType == 10)) {
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    headerBytes += 45;
                } else {
                    con.setRequestProperty("Content-Type", "application/octet-stream");
                    headerBytes += 38;
                }
            } else if (this.httpMethod == 1) {
                if (this.cacheable) {
                    con.setRequestProperty("Cache-Control", "no-cache");
                    headerBytes += 22;
                }
            } else if (this.httpMethod == 3) {
                con.setRequestMethod("HEAD");
            }
            // Type 4 always sends a Range header; e.g. rangeStart 1000 with rangeEnd 0 sends
            // bytes=1000-, and with rangeEnd 4999 it sends bytes=1000-4999.
            if (this.taskType == 4) {
                if ((this.rangeEnd != 0) && (this.rangeEnd > this.rangeStart)) {
                    con.setRequestProperty("RANGE",
                            new StringBuffer().append("bytes=").append(this.rangeStart).append("-")
                                    .append(this.rangeEnd).toString());
                    headerBytes += 12;
                } else {
                    con.setRequestProperty("RANGE",
                            new StringBuffer().append("bytes=").append(this.rangeStart).append("-").toString());
                    headerBytes += 12;
                }
                con.setRequestProperty("User-Agent", BrowserConfig.userAgent);
                con.setRequestProperty("Connection", "close");
                headerBytes += 27 + BrowserConfig.userAgent.length();
            } else if ((this.taskType == 3) || (this.taskType == 6) || (this.taskType == 8)
                    || (this.taskType == 11) || (this.taskType == 12) || (this.taskType == 13)) {
                con.setRequestProperty("User-Agent", BrowserConfig.languageCode);
                con.setRequestProperty("Connection", "close");
                headerBytes += 43;
            } else if (this.taskType != 7) {
                con.setRequestProperty("User-Agent", BrowserConfig.userAgent);
                headerBytes += 11 + BrowserConfig.userAgent.length();
            }
            // Only page and image types (5, 10, 1) send Accept, cookies and Referer; only the page
            // types also offer gzip, which handleBody decodes.
            if ((this.taskType == 5) || (this.taskType == 10) || (this.taskType == 1)) {
                con.setRequestProperty("Accept",
                        "text/html, application/xml;q=0.9, application/xhtml+xml, image/png, image/jpeg, image/gif, image/x-xbitmap, */*;q=0.1");
                if ((this.taskType == 5) || (this.taskType == 10)) {
                    con.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
                }
                if (this.cookieDomain != null) {
                    // A null path, left by the constructor that takes a cookie domain, defaults to
                    // the root so the lookup covers the whole host.
                    if (this.cookiePath == null) {
                        this.cookiePath = "/";
                    }
                    KeyValueBundle cookies = BrowserHelper.findCookie(BrowserHelper.extractHost(this.url),
                            this.cookiePath);
                    if (cookies != null) {
                        final String cookieHeader = cookies.toString();
                        // An empty bundle string sends no cookie header at all.
                        if (cookieHeader.length() > 0) {
                            con.setRequestProperty("cookie", cookieHeader);
                            headerBytes += 7 + cookieHeader.length();
                        }
                    }
                }
                if (this.referer != null) {
                    con.setRequestProperty("Referer", this.referer);
                    headerBytes += 8 + this.referer.length();
                }
            }
            // The estimate is added on every attempt, so retries count their headers again.
            this.sentBytes += headerBytes;

            // Starting at -1 lets the first slice pass the 100 ms test and show the overlay at
            // once.
            long lastNotifyTime =-1;
            // The body goes out in 2048-byte slices and stops early when the task is stopped; e.g.
            // 5000 bytes go as 2048, 2048 and 904, and after the first slice the overlay shows
            // 2048*100/5000 = 40 percent.
            if ((this.httpMethod == 2) && (this.postData != null)) {
                os = con.openDataOutputStream();
                final int total = this.postData.length;
                int sent = 0;
                int batchSize = 2048;
                while (sent < total && this.running) {
                    final int notSent = total - sent;
                    batchSize = Math.min(notSent, 2048);
                    os.write(this.postData, sent, batchSize);
                    sent += batchSize;
                    sentTotal += batchSize;
                    this.sentBytes += batchSize;
                    // Progress is shown only for bodies larger than one slice, and at most once
                    // per 100 ms.
                    if (total > 2048 && System.currentTimeMillis() - lastNotifyTime > 100) {
                        lastNotifyTime = System.currentTimeMillis();
                        int percent = sent * 100 / total;
                        DxCommonBrowser.instance.getCurrentWindow().getCurrentPage()
                                .updateOverlay(new StringBuffer().append("正在上传:")
                                        .append(BrowserHelper.formatLongSize(sent)).append("/")
                                        .append(BrowserHelper.formatLongSize(total)).toString(), percent);
                    }
                    Thread.yield();
                }
            }
            // The timer covers only the wait for the response code.
            startTimer();
            final int responseCode = con.getResponseCode();
            stopTimer();

            // Set from outside during the wait through setFinished; the response is dropped
            // without touching status.
            if (this.finished) {
                return;
            }
            // Stopped during the wait: status 5 and no further attempt.
            if (!this.running) {
                this.status = 5;
                this.retryCount = 3;
                return;
            }
            switch (responseCode) {
                case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_SEE_OTHER:
                case HttpConnection.HTTP_TEMP_REDIRECT:
                    // Type 5 also stores cookies set on the redirect response, so the request to
                    // the new location can send them.
                    String location = con.getHeaderField("location");
                    if (this.taskType == 5) {
                        for (int j = 0; j < 100; j++) {
                            final String name = con.getHeaderFieldKey(j);
                            if (name == null)
                                break;
                            else if (name.toLowerCase().equals("set-cookie")) {
                                BrowserHelper.parseSetCookie(con.getHeaderField(j), con.getHost());
                            }

                        }
                    }
                    // a redirect is no retry, but at most 10 of them are followed
                    if ((location != null) && (++this.redirectCount <= 10)) {
                        // Location is resolved against the current URL; returning leaves status
                        // untouched, and the lowered count lets run() loop back into doSend with
                        // the new URL, e.g. an attempt entered with count 3 that gets a redirect
                        // drops back to 2 and is followed by another.
                        this.url = BrowserHelper.resolveUrl(location, this.url);
                        if (this.retryCount > 0) {
                            this.retryCount = (byte)(this.retryCount - 1);
                        }
                        // A redirect to this one fixed address ends the task and shows a message
                        // box naming the URL.
                        if ("http://hiphotos.baidu.com/error.html".equals(this.url)) {
                            this.retryCount = 3;
                            MessageBox.create(new StringBuffer().append("dead loop: ").append(this.url).toString(),
                                    (byte)1, (byte)2);
                        }
                        return;
                    }

                    // No Location header, or more than 10 redirects: status 3, no retry.
                    this.status = 3;
                    this.retryCount = 3;
                    return;
                case HttpConnection.HTTP_OK:
                case HttpConnection.HTTP_PARTIAL:
                    // getLength returns -1 when the length is unknown; the cast keeps -1, and the
                    // readers then read to end of stream.
                    final int contentLength = (int) con.getLength();
                    // A 200 or 206 is final: any later return or read failure ends the loop in
                    // run().
                    this.retryCount = 3;

                    final String contentType = con.getHeaderField("Content-Type");

                    // A generic fetch (type 3) is re-typed by its Content-Type: compressed WML
                    // becomes a page with encoding 3, any type containing image becomes type 1,
                    // and plain WML returns without reading, leaving status as it was.
                    if ((this.taskType == 3) && (contentType != null)) {
                        if (contentType.indexOf("vnd.wap.wmlz") >= 0) {
                            this.taskType = 5;
                            this.contentEncoding = 3;
                        } else if (contentType.indexOf("vnd.wap.wml") >= 0) {
                            return;
                        } else if ((contentType.indexOf("image/png") >= 0) || (contentType
                                .indexOf("image/jpeg") >= 0) || (contentType
                                .indexOf("image/gif") >= 0) || (contentType
                                .indexOf("image/jpg") >= 0) || (contentType
                                .indexOf("image") >= 0)) {
                            this.taskType = 1;
                        }
                    }
                    // Page types: non-WML text, HTML or XML gets status 6, images are re-typed to
                    // 1, and anything else is turned into a download; WML answers pass their
                    // charset and, for WMLC, their Content-Type to the listeners.
                    if ((this.taskType == 5) || (this.taskType == 10)) {
                        if (contentType != null) {
                            if (contentType.indexOf("vnd.wap.wml") < 0) {
                                if ((contentType.indexOf("text") >= 0) || (contentType.indexOf("html") >= 0) || (contentType.indexOf("xml") >= 0)) {
                                    con.close();
                                    this.status = 6;
                                    return;
                                }
                                if ((contentType.indexOf("image/png") >= 0) || (contentType.indexOf("image/jpeg") >= 0) || (contentType.indexOf("image/gif") >= 0) || (contentType.indexOf("image/jpg") >= 0)) {
                                    this.taskType = 1;
                                } else {
                                    // not a page or image: hand the URL over as a download
                                    this.taskType = 4;
                                    // The file name is the part after the last slash of the URL,
                                    // e.g. a URL ending in /files/a.zip gives a.zip; status 11
                                    // tells callers the URL went to the download list.
                                    int slash = this.url.lastIndexOf(47);
                                    String fileName = this.url.substring(slash + 1);
                                    Resource resource = new Resource(fileName, this.url);
                                    MainScreen.getInstance().addDownload(resource);
                                    con.close();
                                    this.status = 11;
                                    return;
                                }
                            } else if (contentType.indexOf("charset=") > 0) {
                                // E.g. text/vnd.wap.wml;charset=utf-8;x=1 gives utf-8: the name
                                // starts 8 characters after charset= begins and ends at the next
                                // semicolon, or at the end when there is none.
                                int charsetStart = contentType.indexOf("charset=");
                                int charsetEnd = contentType.indexOf(';', charsetStart);
                                String charset = null;
                                if (charsetEnd < 0) {
                                    charset = contentType.substring(charsetStart + 8);
                                } else {
                                    charset = contentType.substring(charsetStart + 8, charsetEnd);
                                }
                                if (charset != null) {
                                    notifyEvent(5, charset);
                                }
                            }
                            if (contentType.indexOf("vnd.wap.wmlc") > 0) {
                                this.wmlcContent = true;
                                notifyEvent(6, contentType);
                            }
                        }
                        // A Content-Encoding header can replace the encoding 3 set above; gzip and
                        // deflate are decoded later in handleBody.
                        String encoding = con.getHeaderField("Content-Encoding");
                        if (encoding != null) {
                            if (encoding.indexOf("gzip") >= 0) {
                                this.contentEncoding = 1;
                            } else if (encoding.indexOf("deflate") >= 0) {
                                this.contentEncoding = 2;
                            }
                        }
                        // Header keys are scanned by index until the first null or 100 entries,
                        // storing each Set-Cookie value for the host; the name match ignores case.
                        for (int n = 0; n < 100; n++) {
                            final String name = con.getHeaderFieldKey(n);
                            if (name == null)
                                break;
                            else if (name.toLowerCase().equals("set-cookie")) {
                                BrowserHelper.parseSetCookie(con.getHeaderField(n), con.getHost());
                            }

                        }
                    } else if ((this.taskType != 7) && (this.taskType != 4)) {
                        // Other types except 7 and 4: a first WML answer sets status 6 and
                        // retryCount 2, so run() makes one more attempt with wmlRedirected set,
                        // and that attempt reads the body.
                        String type = con.getHeaderField("Content-Type");
                        if ((type != null) && (type.indexOf("wml") != -1)) {
                            if (!this.wmlRedirected) {
                                this.wmlRedirected = true;
                                this.status = 6;
                                this.retryCount = 2;
                                con.close();
                                return;
                            }
                        }
                    } else {
                        // Type 12 skips the body with status 13 when checkFeatureEnabled accepts
                        // the Last-Modified value.
                        if (this.taskType == 4) {
                            this.rangeResponse = (con.getHeaderField("Content-Range") != null);
                        } else if ((this.taskType == 12) && (BrowserHelper.checkFeatureEnabled(con.getHeaderField("last-modified")))) {
                            this.status = 13;
                            this.retryCount = 3;
                            con.close();
                            return;
                        }
                    }
                    // An empty body counts as success for type 7 (status 0) but gives status 10
                    // for every other type; nothing is read.
                    if (contentLength == 0) {
                        if (this.taskType == 7) {
                            this.status = 0;
                        } else {
                            this.status = 10;
                        }
                        return;
                    }
                    // Listeners get event 1 with the length, possibly -1, before reading; status
                    // is 0 from here, so a read failure later overwrites it.
                    if (this.taskType != 7) {
                        this.input = con.openDataInputStream();
                        this.status = 0;

                        notifyEvent(1, new Integer(contentLength));
                        handleBody(contentLength);
                        return;
                    }
                    // Type 7 never reads the body; its announced length is only counted as
                    // received.
                    this.status = 0;
                    this.downloadedBytes += contentLength;
                    return;
                // 404 and 408 are final with their own statuses; any other code sets 4 and leaves
                // retryCount, so run() tries again.
                case HttpConnection.HTTP_NOT_FOUND:
                    this.status = 1;
                    this.retryCount = 3;
                    return;
                case HttpConnection.HTTP_CLIENT_TIMEOUT:
                    this.status = 2;
                    this.retryCount = 3;
                    return;
                default:
                    this.status = 4;
                    return;
            }
        } catch (SecurityException e) {
            // Security and URL errors are final; missing connections, I/O and other errors keep
            // retryCount and are retried. A failure while reading a body after a 200 lands here
            // too, but by then retryCount is already 3.
            e.printStackTrace();
            this.retryCount = 3;
            this.status = 15;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            this.retryCount = 3;
            this.status = 8;
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
            this.status = 7;
        } catch (IOException e) {
            this.status = 9;
        } catch (Exception e) {
            this.status = 4;
        } finally {
            stopTimer();
            try {
                if (os != null) {
                    os.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the whole body into chunks[0]: exactly chunkLength bytes when the length is known,
     * otherwise byte by byte until end of stream. On OutOfMemoryError it frees memory, sets status
     * 14 and clears chunks.
     */
    private void readBody(final int chunkLength) throws IOException {

        try {
            if (chunkLength > 0) {
                this.chunks = new byte[1][chunkLength];
                readInto(this.chunks[0], 0, chunkLength);
            } else {
                final ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
                int ch;

                while ((ch = this.input.read()) != -1) {
                    out.write((byte) ch);
                }
                out.flush();
                this.chunks = new byte[1][];
                this.chunks[0] = out.toByteArray();
            }
        } catch (OutOfMemoryError err) {
            DxCommonBrowser.instance.releaseMemory();
            this.status = 14;
            this.chunks = null;
        }
    }


    /**
     * Fills buffer from start up to, not including, end, asking for at most bufferSize bytes per
     * call, and returns the offset reached. Each time more than 1023 new bytes have arrived it
     * adds them to readTotal, fires event 8 with the total and yields; with bufferSize 2048 one
     * full read fires at once. A stream error or bounds error stops the loop, and a short fill
     * then throws EOFException unless status is 14.
     */
    private int readInto(final byte[] buffer, final int start, final int end) throws IOException {

        int offset = start;
        int readDelta = 0;
        int read = 0;

        while (offset < end) {
            try {
                if (end - offset > bufferSize) {
                    read = this.input.read(buffer, offset, bufferSize);
                } else {
                    read = this.input.read(buffer, offset, end - offset);
                }
                if (read == -1)
                    break;
                offset += read;
                readDelta += read;
                if (readDelta > 1023) {
                    readTotal += readDelta;
                    notifyEvent(8, new Integer(readTotal));
                    Thread.yield();
                    readDelta = 0;
                }
            } catch (IOException ex) {
                break;
            } catch (ArrayIndexOutOfBoundsException ex) {
                break;
            } catch (OutOfMemoryError err) {
                DxCommonBrowser.instance.releaseMemory();
                this.status = 14;
                this.chunks = null;
                break;
            }
        }
        if ((offset < end) && (this.status != 14)) {
            // the connection ended before the announced length: no truncated data is delivered
            throw new EOFException();
        }
        return offset;
    }

    /**
     * Reads the body from input in the way taskType selects and passes it on; it relies on doSend
     * having opened input and does nothing when it is null. OutOfMemoryError anywhere here sets
     * status 14 and drops chunks.
     */
    private void handleBody(final int totalLength) throws IOException {

        this.readTotal = 0;
        if (this.input == null)
            return;

        try {

            // Image and raw types: the body is delivered whole as chunk 0.
            if ((this.taskType == 0) || (this.taskType == 1)) {
                readBody(totalLength);
                notifyChunkStream(0, this.chunks[0], null, totalLength);
                return;
            } else if ((this.taskType == 5) || (this.taskType == 10)) {

                // Page types: the body is decoded once according to contentEncoding, which is then
                // reset to 0, and delivered whole as chunk 0.
                readBody(totalLength);

                if (this.contentEncoding == 1) {
                    this.chunks[0] = ContentDecoder.gunzip(this.chunks[0]);
                    this.contentEncoding = 0;
                } else if (this.contentEncoding == 2) {
                    this.chunks[0] = ContentDecoder.inflate(this.chunks[0]);
                    this.contentEncoding = 0;
                } else if (this.contentEncoding == 3) {
                    this.chunks[0] = ContentDecoder.decompress(this.chunks[0]);
                    this.contentEncoding = 0;
                }
                notifyChunkStream(0, this.chunks[0], null, totalLength);
                return;
            } else if ((this.taskType == 2) && (totalLength > 0)) {
                readBody(totalLength);
                this.chunks[0] = ContentDecoder.gunzip(this.chunks[0]);
                notifyChunkStream(0, this.chunks[0], null, totalLength);
                return;
            } else if (((this.taskType == 3) || (this.taskType == 6) || (this.taskType == 8))
                    && (totalLength > 0)) {
                // segmented body: magic, maximum segment length, segment count,
                // then one end offset per segment with a flag in the top four bits
                int magic = readIntLE();
                // Any other magic value ends reading with nothing delivered; status stays 0.
                if (magic != 3236452) {
                    return;
                }
                // Header values are little-endian: a 4-byte maximum segment length, a 2-byte count
                // n, then n 4-byte table entries read in one go.
                final int onechunkLen = readIntLE();
                final int n = readShortLE();
                final int[] sizes = new int[2];
                this.chunks = new byte[n][];
                final byte[] buffer = new byte[n << 2];
                this.input.readFully(buffer, 0, n << 2);
                byte prevFlag = 0;
                byte loopFlag = 0;
                // Segment i runs from the offset in table entry i to the offset in entry i+1, or
                // to totalLength for the last one, and takes the flag in the top four bits of
                // entry i. E.g. entries 0x00000010 and 0x20000040 give segment 0 of 0x30 = 48
                // bytes with flag 0, and the next segment starts at 0x40 with flag 2.
                sizes[1] = BrowserHelper.readLittleEndianInt(buffer, 0);
                if (buffer[0] != 0) {
                    prevFlag = (byte) ((sizes[1] & 0xF0000000) >> 28);
                    sizes[1] &= 0xFFFFFFF;
                }
                // The loop yields per segment and stops with status 5 once the task is stopped.
                for (int i = 0; i < n; i++) {
                    Thread.yield();
                    if (!this.running) {
                        this.status = 5;
                        return;
                    }
                    if (i < n - 1) {
                        sizes[0] = BrowserHelper.readLittleEndianInt(buffer, i + 1 << 2);
                        loopFlag = (byte) ((sizes[0] & 0xF0000000) >> 28);
                        sizes[0] &= 0xFFFFFFF;
                    } else {
                        sizes[0] = totalLength;
                    }
                    // A non-positive end offset, or a length not strictly between 0 and the
                    // maximum, leaves the slot null and reads nothing.
                    if (sizes[0] <= 0) {
                        this.chunks[i] = null;
                    } else {
                        final int chunklenth = sizes[0] - sizes[1];
                        Log.log(new StringBuffer().append("filelen:").append(chunklenth).toString());
                        if ((chunklenth > 0) && (chunklenth < onechunkLen)) {
                            // A segment is read raw unless its flag is 1, or it is segment 0 with
                            // flag 0; those are decompressed, and segment 0 first announces its
                            // stored size as event 9. With showImages off, reading stops before
                            // any raw segment after the first.
                            if (((prevFlag != 0) || (i != 0)) && (prevFlag != 1)) {
                                if ((i > 0) && (!BrowserConfig.showImages)) {
                                    return;
                                }
                                this.chunks[i] = new byte[chunklenth];
                                readInto(this.chunks[i], 0, chunklenth);
                            } else {
                                if (i == 0) {
                                    notifyEvent(9, new Integer(chunklenth));
                                }
                                this.chunks[i] = new byte[chunklenth];
                                readInto(this.chunks[i], 0, chunklenth);
                                this.chunks[i] = ContentDecoder.decompress(this.chunks[i]);
                            }

                        }

                    }

                    // Flag 0 segments go through notifyChunkStream and flagged ones through
                    // notifyChunk with their flag; each slot is cleared after delivery.
                    if (this.chunks[this.chunkIndex] != null) {
                        if (prevFlag == 0) {
                            notifyChunkStream(this.chunkIndex, this.chunks[this.chunkIndex], null, totalLength);
                        } else {
                            notifyChunk(this.chunkIndex, this.chunks[this.chunkIndex], prevFlag, totalLength);
                        }
                    }
                    // The current end becomes the next start, and the flag read from entry i+1
                    // becomes the next segment's flag.
                    sizes[1] = sizes[0];
                    prevFlag = loopFlag;
                    this.chunks[this.chunkIndex] = null;
                    this.chunkIndex += 1;
                }
                return;

            } else if ((this.taskType == 11)
                    || (this.taskType == 12) || (this.taskType == 13)) {
                // Stored types 11 to 13 read the whole body, by length or to end of stream.
                byte[] body = null;

                if (totalLength > 0) {
                    body = new byte[totalLength];
                    this.input.readFully(body, 0, body.length);
                } else {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
                    int ch;
                    while ((ch = this.input.read()) != -1) {
                        out.write((byte) ch);
                    }
                    out.flush();
                    body = out.toByteArray();
                }
                // Type 13 saves the body as tab info and parses it for the first data listener;
                // any parse error, including an empty listener list, is ignored.
                if (this.taskType == 13) {
                    if (body != null) {
                        BrowserHelper.saveTabInfo(body);
                        this.downloadedBytes += body.length;
                        try {
                            BrowserHelper.parseBundle(body, (ChunkListener) this.dataListeners.elementAt(0));
                        } catch (Exception e) {
                        }
                    }
                    return;
                }
                if (body != null) {
                    // Types 11 and 12 save the body under taskId; UpdateManager's int for the slot
                    // becomes 0 when the length matches the stored one and the new length
                    // otherwise, and the save time is recorded. E.g. stored 5000 and a new
                    // 5000-byte body give 0, while a 5200-byte body stores 5200.
                    BrowserHelper.saveHomePage(body, this.taskId);
                    final UpdateManager up = UpdateManager.getInstance();
                    if (up.getIntValue(this.taskId) == totalLength) {
                        up.setIntValue(this.taskId, 0);
                    } else {
                        up.setIntValue(this.taskId, totalLength);
                    }
                    up.setLongValue(this.taskId, System.currentTimeMillis());
                    this.downloadedBytes += body.length;
                    // Only type 11 parses the saved body.
                    if (this.taskType == 11) {
                        try {
                            BrowserHelper.parseBundleChecked(body, this.taskId, (ChunkListener) this.dataListeners
                                    .elementAt(0));
                        } catch (Exception e) {
                        }
                    }
                }
                // Only task 0 reports loaded, through event 7.
                if (this.taskId == 0) {
                    notifyLoaded();

                }
                return;
            } else if (this.taskType == 4) {
                notifyProgress(totalLength);
                int bytesReceived = 0;

                if (totalLength > 0) {
                    // With a known length the block count is rounded up; e.g. 20000 bytes give 2
                    // full blocks and a last one of 3616.
                    final int cnt = totalLength / CHUNK_SIZE;
                    final int rem = totalLength % CHUNK_SIZE;
                    int chunkCount = cnt;
                    if (rem > 0) {
                        chunkCount += 1;
                    }
                    // Stopping the task ends the loop between blocks; readFully throws
                    // EOFException if the stream ends early.
                    for (int i = 0; (this.running) && (i < chunkCount); i++) {
                        byte[] buf = null;
                        int size = 0;
                        // only the last block is shorter, and only if there is a remainder
                        if ((i == chunkCount - 1) && (rem > 0)) {
                            buf = new byte[rem];
                            size = rem;
                        } else {
                            buf = new byte[CHUNK_SIZE];
                            size = CHUNK_SIZE;
                        }
                        this.input.readFully(buf);
                        bytesReceived += size;
                        notifyData(bytesReceived, buf, size);
                    }
                } else {
                    // Unknown length: bytes are copied one at a time into fresh blocks until end
                    // of stream; the last block may be partial or, when the data ends on a block
                    // boundary, delivered with size 0.
                    int ch = 0;
                    while (ch != -1) {
                        int i = 0;
                        final byte[] buf = new byte[CHUNK_SIZE];
                        while ((i < CHUNK_SIZE) && ((ch = this.input.read()) != -1)) {
                            buf[(i++)] = ((byte) ch);
                        }
                        bytesReceived += i;
                        notifyData(bytesReceived, buf, i);
                    }
                }
                // Completion reports only the bytes of this response, without rangeStart.
                notifyComplete(bytesReceived);
            }

        } catch (OutOfMemoryError err) {
            DxCommonBrowser.instance.releaseMemory();
            this.status = 14;
            this.chunks = null;
        }
    }

    /**
     * Event 7 carries the task itself as its data.
     */
    private void notifyLoaded() {
        notifyEvent(7, this);
    }

    /**
     * Reads two bytes, low byte first; e.g. 0x34 then 0x12 give 0x1234.
     */
    private int readShortLE() throws IOException {
        int b1 = this.input.read();
        if (b1 < 0) {
            b1 += 256;
        }
        int b2 = this.input.read();
        if (b2 < 0) {
            b2 += 256;
        }
        return b2 << 8 | b1;
    }

    /**
     * Reads four bytes, lowest first; e.g. 0x78, 0x56, 0x34, 0x12 give 0x12345678.
     */
    private int readIntLE() throws IOException {
        int b1 = this.input.read();
        if (b1 < 0) {
            b1 += 256;
        }
        int b2 = this.input.read();
        if (b2 < 0) {
            b2 += 256;
        }
        int b3 = this.input.read();
        if (b3 < 0) {
            b3 += 256;
        }
        int b4 = this.input.read();
        if (b4 < 0) {
            b4 += 256;
        }
        return b4 << 24 | b3 << 16 | b2 << 8 | b1;
    }

    /**
     * Counts the chunk as received, then while running hands it with the slot count, task type,
     * flag and total length to each data listener; chunk 0 also fires the loaded event. Its
     * callers only pass non-null chunks.
     */
    private void notifyChunk(final int index, final byte[] chunk, final byte flag, final int totalLength) {

        int length = 0;
        this.downloadedBytes += chunk.length;
        if (this.chunks != null) {
            length = this.chunks.length;
        }
        if (this.running) {
            final Enumeration items = this.dataListeners.elements();
            while (items.hasMoreElements()) {
                final ChunkListener listener = (ChunkListener) items.nextElement();
                listener.onChunk(index, chunk, length, this.taskType, flag, totalLength);
            }
            if (index == 0) {
                notifyLoaded();
            }
        }
    }

    /**
     * Like notifyChunk, but packs slot count, type, total length and taskId into a fresh
     * ResponseInfo per listener, accepts a null chunk and forwards an optional stream.
     */
    private void notifyChunkStream(final int index, final byte[] chunk, final InputStream ios, final int totalLength) {

        int length = 0;

        if (chunk != null) {
            this.downloadedBytes += chunk.length;
        }
        if (this.chunks != null) {
            length = this.chunks.length;
        }
        if (this.running) {
            final Enumeration items = this.dataListeners.elements();
            while (items.hasMoreElements()) {
                final ChunkListener listener = (ChunkListener) items.nextElement();
                ResponseInfo info = new ResponseInfo();
                info.count = length;
                info.type = this.taskType;
                info.length = totalLength;
                info.taskId = this.taskId;
                listener.onChunk(index, chunk, ios, info);
            }
            if (index == 0) {
                notifyLoaded();
            }
        }
    }

    /**
     * Each listener gets the block's start in the file: offset is the running total after the
     * block, so the start is offset - size, plus rangeStart for a range response. E.g. rangeStart
     * 1000 and the second 8192-byte block (offset 16384) start at 9192.
     */
    private void notifyData(final int offset, final byte[] chunk, final int size) {
        this.downloadedBytes += size;
        if (this.running) {
            Enumeration items = this.progressListeners.elements();
            while (items.hasMoreElements()) {
                ProgressListener listener = (ProgressListener) items.nextElement();
                if (this.rangeResponse) {
                    listener.onData(offset + this.rangeStart - size, chunk, size);
                } else {
                    listener.onData(offset - size, chunk, size);
                }

            }
        }

    }

    private void notifyComplete(final int downloaded) {
        if (this.running) {
            final Enumeration items = progressListeners.elements();
            while (items.hasMoreElements()) {
                final ProgressListener listener = (ProgressListener) items.nextElement();
                listener.onComplete(downloaded);
            }
        }
    }

    /**
     * Announces the full file length, adding rangeStart for a range response: resuming at 1000
     * with 4000 bytes left reports 5000. Unlike the other notifiers it does not check running.
     */
    private void notifyProgress(final int totalLength) {
        final Enumeration items = this.progressListeners.elements();
        while (items.hasMoreElements()) {
            ProgressListener listener = (ProgressListener) items.nextElement();
            if (rangeResponse) {
                listener.onLength(totalLength + this.rangeStart);
            } else {
                listener.onLength(totalLength);
            }

        }

    }

    /**
     * Events go out only while running; the single-listener case skips the enumeration. Ids used
     * here: 1 length, 5 charset, 6 WMLC content type, 7 loaded, 8 bytes read, 9 size of the first
     * compressed segment.
     */
    private void notifyEvent(final int typeId, final Object data) {
        if (this.running) {
            if (this.taskListeners.size() == 1) {
                ((CompletionListener) this.taskListeners.elementAt(0)).onEvent(typeId, data);
            } else if (this.taskListeners.size() > 1) {
                Enumeration items = this.taskListeners.elements();
                while (items.hasMoreElements()) {
                    CompletionListener listener = (CompletionListener) items.nextElement();
                    listener.onEvent(typeId, data);
                }
            }
        }
    }

    /**
     * Sets running and fires onStart with the URL before any rewriting; a call while already
     * running does nothing.
     */
    private void notifyStart() {
        if (!this.running) {
            this.running = true;
            Enumeration items = this.taskListeners.elements();
            while (items.hasMoreElements()) {
                CompletionListener listener = (CompletionListener) items.nextElement();
                listener.onStart(this.url);
            }
        }
    }

    /**
     * Clears running, then, unless finished is set, gives every task listener onFinish with chunks
     * and removes them afterwards, collecting them first because removing during the enumeration
     * would skip entries. The task leaves TaskPool either way.
     */
    private void notifyFinish() {
        this.running = false;
        if (!this.finished) {
            Vector v = new Vector();
            CompletionListener c = null;
            Enumeration items = this.taskListeners.elements();
            while (items.hasMoreElements()) {
                c = (CompletionListener) items.nextElement();
                c.onFinish(this, this.chunks);
                v.addElement(c);
            }
            int vectorSize = v.size();
            for (int i = 0; i < vectorSize; i++) {
                this.taskListeners.removeElement(v.elementAt(i));
            }
            v.removeAllElements();
            v = null;
        }
        TaskPool.getInstance().remove(this);
    }

    private void doReceive() {
    }

    /**
     * Records the start time and schedules a TimeoutTask every 10 s after a 10 s delay, on a new
     * Timer per attempt.
     */
    private void startTimer() {
        this.startTime = System.currentTimeMillis();
        this.timer = new Timer();
        this.timer.schedule(new TimeoutTask(this), 10000L, 10000L);
    }

    /**
     * Cancelling and clearing the field makes repeated calls, as from the finally block, do
     * nothing.
     */
    private void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Thread body: starts the task, cleans the URL, then repeats doSend with 500 ms sleeps until
     * retryCount reaches 3 or the task stops. The finally block closes the stream, adds the byte
     * counts and calls notifyFinish whatever ended the loop.
     */
    public void run() {
        try {
            notifyStart();
            this.finished = false;
            fixUrl();
            decodeUrl();
            int p = this.url.indexOf("?");
            if ((p > 0) && (p < this.url.length() - 1)) {
                String base = this.url.substring(0, p + 1);
                String query = this.url.substring(p + 1);
                query = TextUtil.encodeQuery(query);
                this.url = new StringBuffer().append(base).append(query).toString();
            }
            while (this.running) {
                if (this.sendMode) {
                    doSend();
                } else {
                    doReceive();
                }
                if (this.running) {
                    if (this.retryCount >= 3) {
                        break;
                    }
                    Thread.sleep(500L);
                }
            }
            // Loop left through stop(): status 5, unless finished was set from outside.
            if ((!this.finished) && (!this.running)) {
                this.status = 5;
            }
        } catch (InterruptedException e) {
            // An interrupted sleep gives status 12, any other exception 4.
            this.status = 12;
        } catch (Exception e) {
            this.status = 4;
        } finally {
            try {
                if ((this.input != null) && (!this.streamClosed)) {
                    this.input.close();
                }
            } catch (Exception e) {
            }
            this.input = null;
            // This task's received and sent byte totals are added to four static BrowserConfig
            // fields.
            BrowserConfig.cursorX += this.downloadedBytes;
            BrowserConfig.cursorY += this.sentBytes;
            BrowserConfig.viewWidth += this.downloadedBytes;
            BrowserConfig.viewHeight += this.sentBytes;


            notifyFinish();
        }
        return;
    }

    public boolean isRunning() {
        return this.running;
    }

    private void fixUrl() {
        try {
            if (this.url != null) {
                int p1 = this.url.indexOf("://");
                int p2 = -1;
                if (p1 > 0) {
                    p2 = this.url.indexOf('/', p1 + 4);
                } else {
                    p2 = this.url.indexOf('/');
                }
                if (p2 > 0) {
                    String head = this.url.substring(0, p2 + 1);
                    String path = this.url.substring(p2 + 1);
                    for (; path.startsWith("../"); path = path.substring(3))
                        ;
                    this.url = new StringBuffer().append(head).append(path).toString();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Types 11, 3, 13, 12, 14 and 7 have the URL passed through three BrowserHelper appenders, in
     * this order, before it is sent.
     */
    private void decodeUrl() {
        if ((this.taskType == 11) || (this.taskType == 3) || (this.taskType == 13)
                || (this.taskType == 12) || (this.taskType == 14) || (this.taskType == 7)) {
            this.url = BrowserHelper.appendUid(this.url);
            this.url = BrowserHelper.appendUa(this.url);
            this.url = BrowserHelper.appendFromTag(this.url);
        }
    }

    /**
     * Queues the task in TaskPool rather than starting a thread here; start() runs it on a new
     * thread.
     */
    public void submit() {
        TaskPool.getInstance().add(this);
    }

    public void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public HttpTask(String url, byte taskType, String referer) {
        this(url, taskType, referer, false);
    }

    public HttpTask(String url, String displayUrl, String cookieDomain, byte taskType, byte[] postData,
                    byte httpMethod, String referer, byte contentType) {
        this(url, displayUrl, cookieDomain, taskType, postData, httpMethod, referer, contentType, false, 0);
    }

    public HttpTask(String url, String displayUrl, String cookieDomain, byte taskType, byte[] postData,
                    byte httpMethod, String referer, byte contentType, boolean isCacheable) {
        this(url, displayUrl, cookieDomain, taskType, postData, httpMethod, referer, contentType, isCacheable, 0);
    }

    /**
     * A null cookieDomain is replaced by the host and path from splitUrl; a given one leaves
     * cookiePath null until doSend defaults it to the root.
     */
    public HttpTask(String url, String displayUrl, String cookieDomain, byte taskType, byte[] postData,
                    byte httpMethod, String referer, byte contentType, boolean isCacheable, int taskId) {
        this.url = url;
        this.cookieDomain = cookieDomain;
        this.taskType = taskType;
        this.postData = postData;
        this.httpMethod = httpMethod;
        this.referer = referer;
        this.contentType = contentType;
        this.displayUrl = displayUrl;
        if (this.cookieDomain == null) {
            String[] urlparts = BrowserHelper.splitUrl(url);
            this.cookieDomain = urlparts[0];
            this.cookiePath = urlparts[1];
        }
        this.cacheable = isCacheable;
        this.taskId = taskId;
    }

    /**
     * GET request (httpMethod default 1) whose cookie domain and path come from splitUrl.
     */
    public HttpTask(String url, byte taskType, String referer, boolean isCacheable) {
        this.taskType = taskType;
        this.url = url;
        this.referer = referer;
        String[] urlparts = BrowserHelper.splitUrl(url);
        this.cookieDomain = urlparts[0];
        this.cookiePath = urlparts[1];
        this.cacheable = isCacheable;
    }

    public HttpTask(String url, byte taskType, String referer, boolean isCacheable, int taskId) {
        this(url, taskType, referer, isCacheable);
        this.taskId = taskId;
    }

    public int getTaskId() {
        return this.taskId;
    }

    /**
     * Request with an explicit method, e.g. 3 for HEAD; referer stays null.
     */
    public HttpTask(String url, byte taskType, byte httpMethod) {
        this.taskType = taskType;
        this.url = url;
        this.httpMethod = httpMethod;
        String[] urlparts = BrowserHelper.splitUrl(url);
        this.cookieDomain = urlparts[0];
        this.cookiePath = urlparts[1];
    }

    /**
     * Ranged request for downloads; a rangeEnd of 0 asks for the rest of the file.
     */
    public HttpTask(String url, byte taskType, String referer, int rangeStart, int rangeEnd) {
        this.taskType = taskType;
        this.url = url;
        this.referer = referer;
        String[] urlparts = BrowserHelper.splitUrl(url);
        this.cookieDomain = urlparts[0];
        this.cookiePath = urlparts[1];
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    /**
     * Only clears the flag and removes the task from TaskPool; a running request ends at its next
     * running check, and run() still calls notifyFinish.
     */
    public void stop() {
        this.running = false;
        TaskPool.getInstance().remove(this);
    }

    public final int getStatus() {
        return this.status;
    }

    /**
     * Callers see displayUrl when given, otherwise the current request URL after redirects and
     * rewriting.
     */
    public final String getUrl() {
        return this.displayUrl == null ? this.url : this.displayUrl;
    }

    public final byte getType() {
        return this.taskType;
    }

    public final boolean isCacheable() {
        return this.cacheable;
    }

    /**
     * Duplicates are ignored, so a listener hears each event once.
     */
    public void addTaskListener(final CompletionListener listener) {
        if (!this.taskListeners.contains(listener)) {
            this.taskListeners.addElement(listener);
        }
    }

    public void addProgressListener(final ProgressListener listener) {
        if (!this.progressListeners.contains(listener)) {
            this.progressListeners.addElement(listener);
        }
    }

    public void addDataListener(final ChunkListener listener) {
        if (!this.dataListeners.contains(listener)) {
            this.dataListeners.addElement(listener);
        }
    }

    /**
     * Static accessors for code in this package that holds a task reference.
     */
    static long getStartTime(HttpTask task) {
        return task.startTime;
    }

    static int setStatus(HttpTask task, int status) {
        task.status = status;
        return status;
    }

    static byte setRetryCount(HttpTask task, byte retryCount) {
        task.retryCount = retryCount;
        return retryCount;
    }

    /**
     * Runs the full finish sequence, onFinish included unless finished is set, from outside the
     * task's own thread.
     */
    static void finishTask(HttpTask task) {
        task.notifyFinish();
    }

    static void cancelTimer(HttpTask task) {
        task.stopTimer();
    }

    /**
     * With finished set, doSend discards the pending response and notifyFinish skips onFinish.
     */
    static boolean setFinished(HttpTask task, boolean finished) {
        task.finished = finished;
        return finished;
    }
}
