/*
 * Downloads one task's URL over HTTP into a ".tmp" file under the task's path, then renames the
 * file to the task title, reporting progress through DownloadManager and saving the task with
 * RecordStoreOps. run() makes one request per pass. The first pass learns the total size. Later
 * passes either stream the whole body or, after a 206 answer, fetch successive 300 KB ranges into
 * one open output stream. Task fields carry state between passes: bytesLoaded holds the total,
 * startTime the bytes written, and paused marks range mode. Failed passes wait on a lock that
 * cancel() can wake.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public final class DownloadThread extends Thread {
    /**
     * Waits in milliseconds for Object.wait. At the retry step failures is between 1 and 6, so
     * entry 0 (50) serves only as the starting value of retryDelay.
     */
    private static long[] RETRY_DELAYS = new long[]{50, 200, 500, 1000, 2000, 4000, 10000};
    private static final int BUFFER_SIZE = 1024;
    private static final int RANGE_REQUEST_SIZE = 307200; // 300KB
    /**
     * Only grows: each retry takes the larger of the table entry and this value, so once a 10000
     * ms wait has happened every later wait is 10000 ms.
     */
    private long retryDelay = RETRY_DELAYS[0];
    private TaskInfo task;
    /**
     * Read by the loop condition in run() and cleared by cancel(), which runs on another thread.
     */
    private boolean running;
    /**
     * Whole seconds of the current rate window; integer division means a window under one second
     * produces no rate label.
     */
    private int elapsedSeconds;
    /**
     * Monitor for the retry wait, so cancel() can cut the wait short with notifyAll.
     */
    private Object lock = new Object();
    /**
     * Shared with cancel(). In range mode this stream stays open across passes, so each slice is
     * appended where the previous one ended.
     */
    private OutputStream outputStream = null;
    private FileConnection tempFile = null;

    public DownloadThread(TaskInfo task) {
        this.task = task;
        this.running = true;
    }

    /**
     * Clearing running ends the loop test, and the notify wakes a pending retry wait. The stream
     * and file are closed and dropped here as well as at the end of run().
     */
    final void cancel() {
        this.running = false;
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
        Utils.closeQuietly(this.outputStream);
        this.outputStream = null;
        Utils.closeQuietly(this.tempFile);
        this.tempFile = null;
    }

    public final void run() {
        // A task that is not the worker thread at the start never enters the loop, but it still
        // reaches the final cleanup and state check.
        if (!this.task.isWorkerThread()) {
            this.running = false;
        }

        // Start of the progress-report interval. It is reset after each report, while
        // rateWindowStart is reset once per pass.
        long now = System.currentTimeMillis();
        HttpConnection conn = null;
        InputStream inputStream = null;
        // Counts failed passes for the whole run and is never reset, so seven failures in total,
        // not seven in a row, end the task.
        int failures = 0;
        byte[] buff = new byte[BUFFER_SIZE];
        // Counts WAP gateway pages, not HTTP redirects.
        int redirects = 0;
        // Holds the Location of the last 3xx answer. When it is null or empty the pass connects to
        // task.url.
        String nextUrl = null;

        while (this.running && this.task.isWorkerThread()) {
            try {
                String connectUrl = nextUrl != null && nextUrl.length() > 0 ? nextUrl : this.task.url;
                // Rate and ETA text are cleared before each pass so stale values are not shown
                // while connecting.
                this.task.label = "";
                this.task.info = "";
                DownloadManager.postTaskAction((byte) 2, this.task);
                // Starting at 15 forces a progress report on the first read of each pass.
                int rateChecks = 15;
                conn = Utils.openConnection(connectUrl, true);
                // Each blocking step (connect, response code, stream open) is followed by an
                // isWorkerThread check, so a task taken off the worker stops before doing more.
                if (!this.task.isWorkerThread()) {
                    break;
                }

                conn.setRequestMethod("GET");

                // There are three cases. With no size known, the request asks for the first slice.
                // In range mode it asks for the next slice from startTime. With a known size
                // outside range mode, no Range header is sent and the whole file is fetched.
                if (this.task.bytesLoaded <= 0) {
                    // Example: a deadline of 1000000 gives "bytes=0-307199"; a smaller deadline
                    // lowers the end to its value.
                    conn.setRequestProperty("RANGE", new StringBuffer().append("bytes=0-").append(Math.min(RANGE_REQUEST_SIZE - 1, this.task.deadline)).toString());
                } else if (this.task.paused) {
                    if (this.tempFile == null) {
                        this.tempFile = (FileConnection) Connector.open(new StringBuffer().append("file://").append(this.task.path).append(this.task.title).append(".tmp").toString(), Connector.READ_WRITE);
                        if (!Utils.exists(this.tempFile)) {
                            this.tempFile.create();
                        }
                    }

                    // Example: startTime 307200 with bytesLoaded 1000000 gives
                    // "bytes=307200-614399". With startTime 921600 the end is capped at 1000000.
                    conn.setRequestProperty("RANGE", new StringBuffer().append("bytes=").append(this.task.startTime).append("-").append(Math.min(this.task.bytesLoaded, this.task.startTime + (long) RANGE_REQUEST_SIZE - 1L)).toString());
                }

                int statusCode = conn.getResponseCode();
                if (!this.task.isWorkerThread()) {
                    break;
                }

                if (statusCode >= 200 && statusCode < 300) {
                    String contentType = Utils.nullToEmpty(conn.getHeaderField("Content-Type"));
                    String contentLength = Utils.nullToEmpty(conn.getHeaderField("Content-Length"));
                    String contentRange = Utils.nullToEmpty(conn.getHeaderField("Content-Range"));
                    // The Accept-Ranges value is read but never used.
                    conn.getHeaderField("Accept-Ranges");
                    String transferEncoding = Utils.nullToEmpty(conn.getHeaderField("Transfer-Encoding"));
                    boolean isChunked = transferEncoding.toLowerCase().equals("chunked");
                    // After three WAP pages in a row the counter resets and the fourth response is
                    // taken as the file. These retries skip both the failure count and the wait.
                    if (redirects < 3) {
                        // A WAP gateway page came back instead of the file: ask again
                        if (contentType != null && contentType.indexOf("text/vnd.wap.wml") != -1) {
                            redirects++;
                            continue;
                        }
                    } else {
                        redirects = 0;
                    }

                    if (this.task.bytesLoaded <= 0L) {
                        // crashCount is 1 for a 206 partial response and 0 otherwise. It decides
                        // both where the total is read from and whether range mode is turned on.
                        int crashCount = statusCode == 206 ? 1 : 0;
                        long currentBytesLoaded = 0L;
                        if (crashCount == 0) {
                            try {
                                currentBytesLoaded = Long.parseLong(contentLength);
                            } catch (Exception e) {
                            }
                        } else {
                            int contentRangeLength;
                            // The total is the part after '/', so "bytes 0-307199/1000000" gives
                            // 1000000. Without a '/', Content-Length is used; an unparsable value
                            // leaves 0.
                            if ((contentRangeLength = contentRange.indexOf('/')) != -1) {
                                try {
                                    currentBytesLoaded = Long.parseLong(contentRange.substring(contentRangeLength + 1));
                                } catch (Exception e) {
                                }
                            } else {
                                try {
                                    currentBytesLoaded = Long.parseLong(contentLength);
                                } catch (Exception e) {
                                }
                            }
                        }

                        this.task.status = contentType;
                        this.task.paused = crashCount != 0;
                        // A size of 0 (unknown or unparsable) leaves bytesLoaded unchanged, so the
                        // next pass again takes the first-request branch.
                        if (currentBytesLoaded > 0L) {
                            this.task.bytesLoaded = currentBytesLoaded;
                        }

                        RecordStoreOps.updateRecord(this.task);
                        // The total size is known now; request again right away
                        if (!isChunked && crashCount == 0 && currentBytesLoaded > 0L) {
                            continue;
                        }
                    } else {
                        boolean isDataUpdateNeeded = false;
                        if (this.task.status == null || this.task.status.length() <= 0) {
                            this.task.status = contentType;
                            isDataUpdateNeeded = true;
                        }

                        // A chunked body has no length, so the total is zeroed here and set to the
                        // written count on completion.
                        if (isChunked) {
                            this.task.bytesLoaded = 0L;
                            isDataUpdateNeeded = true;
                        } else if (!this.task.paused) {
                            try {
                                long chunkTotalBytes = Long.parseLong(contentLength);
                                if (this.task.bytesLoaded != chunkTotalBytes) {
                                    this.task.bytesLoaded = chunkTotalBytes;
                                    isDataUpdateNeeded = true;
                                }
                            } catch (Exception ex) {
                            }
                        }

                        if (isDataUpdateNeeded) {
                            RecordStoreOps.updateRecord(this.task);
                        }
                    }

                    if (!this.task.isWorkerThread()) {
                        break;
                    }

                    if (this.tempFile == null) {
                        this.tempFile = (FileConnection) Connector.open(new StringBuffer().append("file://").append(this.task.path).append(this.task.title).append(".tmp").toString(), Connector.READ_WRITE);
                        if (!Utils.exists(this.tempFile)) {
                            this.tempFile.create();
                        }
                    }

                    inputStream = conn.openInputStream();
                    // Outside range mode every pass rewrites the file from byte 0 and resets
                    // startTime, so a retried full download starts over. In range mode an open
                    // stream is kept; otherwise a new one is opened at offset startTime.
                    if (!this.task.paused) {
                        Utils.closeQuietly(this.outputStream);
                        this.outputStream = this.tempFile.openOutputStream();
                        this.task.startTime = 0L;
                        RecordStoreOps.updateRecord(this.task);
                        DownloadManager.postTaskAction((byte) 2, this.task);
                    } else if (this.outputStream == null) {
                        this.outputStream = this.tempFile.openOutputStream(this.task.startTime);
                    }

                    if (!this.task.isWorkerThread()) {
                        break;
                    }

                    long rateWindowStart = System.currentTimeMillis();
                    long rateWindowBytes = 0L;

                    int progressChanged;
                    while ((progressChanged = inputStream.read(buff, 0, buff.length)) != -1) {
                        // Counted and written before the worker check, so the last buffer read is
                        // still kept.
                        TrafficMenu.bytesThisSession += progressChanged;
                        this.outputStream.write(buff, 0, progressChanged);
                        if (!this.task.isWorkerThread()) {
                            break;
                        }

                        this.task.startTime += (long) progressChanged;
                        rateWindowBytes += (long) progressChanged;
                        // A report is due when 15 reads have passed since the last one, 3 seconds
                        // have passed, or the clock went backwards. After a report rateChecks is
                        // 0, so the 16th quick read triggers the next.
                        if (rateChecks < 15 && System.currentTimeMillis() - now < 3000L && System.currentTimeMillis() - now >= 0L) {
                            ++rateChecks;
                        } else {
                            this.elapsedSeconds = (int) ((System.currentTimeMillis() - rateWindowStart) / 1000L);
                            if (this.elapsedSeconds > 0 && rateWindowBytes > 0L) {
                                long rateKb;
                                long etaSeconds;
                                // Below 1 KB/s the label is in B/S and the ETA is computed from
                                // bytes. Example: 614400 bytes in 4 s gives 150 K/S, and 385600
                                // bytes remaining give 385600/1024/150 = 2 s.
                                if ((rateKb = rateWindowBytes / 1024L / (long) this.elapsedSeconds) < 1L) {
                                    long rateBytes = rateWindowBytes / (long) this.elapsedSeconds;
                                    this.task.label = new StringBuffer().append(rateBytes).append("B/S").toString();
                                    etaSeconds = (this.task.bytesLoaded - this.task.startTime) * (long) this.elapsedSeconds / rateWindowBytes;
                                } else {
                                    this.task.label = new StringBuffer().append(rateKb).append("K/S").toString();
                                    etaSeconds = (this.task.bytesLoaded - this.task.startTime) / 1024L / rateKb;
                                }

                                // Example: etaSeconds 3725 gives "1:2:5"; the fields are not
                                // zero-padded.
                                if (etaSeconds > 0L) {
                                    long etaHours = etaSeconds / 3600L;
                                    long etaMinutes = etaSeconds % 3600L / 60L;
                                    long etaRemainingSeconds = etaSeconds % 60L;
                                    this.task.info = new StringBuffer().append(etaHours).append(":").append(etaMinutes).append(":").append(etaRemainingSeconds).toString();
                                }
                            }

                            DownloadManager.postTaskAction((byte) 2, this.task);
                            RecordStoreOps.updateRecord(this.task);
                            rateChecks = 0;
                            now = System.currentTimeMillis();
                        }

                        try {
                            // A zero-length sleep yields the processor between buffers.
                            Thread.sleep(0L);
                        } catch (Exception ex) {
                        }
                    }

                    // The download is complete when written bytes reach the total, or for a
                    // chunked body when the stream ends. A slice that ends short of the total
                    // falls through to continue, and the next pass requests the following slice.
                    if (this.task.startTime >= this.task.bytesLoaded || isChunked) {
                        this.tempFile.rename(this.task.title);
                        this.task.setState(5);
                        this.task.elapsed = System.currentTimeMillis();
                        if (isChunked) {
                            this.task.bytesLoaded = this.task.startTime;
                        }

                        RecordStoreOps.updateRecord(this.task);
                        // Both list changes happen within one hold of DownloadManager.listLock.
                        synchronized (DownloadManager.listLock) {
                            DownloadManager.activeTasks.remove(this.task);
                            DownloadManager.finishedTasks.insertAt(0, this.task);
                        }

                        DownloadManager.postAction((byte) 1);
                        DownloadManager.postAction((byte) 2);
                        Toast.showMessage("下载完成");
                        // A separate DownloadManager runnable with actionType 6 handles the
                        // finished task on its own thread.
                        DownloadManager o = new DownloadManager();
                        o.actionType = (byte) 6;
                        o.payload = this.task;
                        (new Thread(o)).start();
                    }

                    if (!this.task.isWorkerThread()) {
                        break;
                    }

                    // Skips the failure wait, so the next pass starts at once.
                    continue;
                } else if (statusCode >= 300 && statusCode < 400) {
                    // Each redirect counts as a failure, so the retry waits and limit apply.
                    ++failures;
                    String headerLocation;
                    if ((headerLocation = conn.getHeaderField("Location")) != null && headerLocation.length() > 0) {
                        // The next pass connects to Location. An empty or missing Location falls
                        // back to task.url, and the failure wait still applies.
                        nextUrl = headerLocation;
                    } else {
                        nextUrl = null;
                    }
                } else if (statusCode == 404) {
                    // 404 and 413 are final: the state and a message are set and the loop ends
                    // with no retry.
                    this.task.setState(-2);
                    this.task.payload = "[404] 目标文件不存在";
                    RecordStoreOps.updateRecord(this.task);
                    DownloadManager.postTaskAction((byte) 1, this.task);
                    break;
                } else if (statusCode == 413) {
                    this.task.setState(-3);
                    this.task.payload = "[413] 文件过大";
                    RecordStoreOps.updateRecord(this.task);
                    DownloadManager.postTaskAction((byte) 1, this.task);
                    break;
                } else if (statusCode == 416) {
                    String contentRange = Utils.nullToEmpty(conn.getHeaderField("Content-Range"));
                    long totalLength = 0L;
                    int slashIndex;
                    if ((slashIndex = contentRange.indexOf('/')) != -1) {
                        try {
                            totalLength = Long.parseLong(contentRange.substring(slashIndex + 1));
                        } catch (Exception ex) {
                        }
                    }

                    this.task.paused = true;
                    if (totalLength > 0L) {
                        this.task.bytesLoaded = totalLength;
                    }

                    RecordStoreOps.updateRecord(this.task);
                    continue;
                } else {
                    // Any other code retries against task.url with the code kept in payload.
                    nextUrl = null;
                    ++failures;
                    this.task.payload = new StringBuffer().append("responseCode=").append(statusCode).toString();
                }
            } catch (IOException ex) {
                // An exception from any step counts as a failure and the pass starts over from the
                // top; the message is kept in payload.
                ++failures;
                this.task.payload = new StringBuffer().append("IOException: ").append(ex.getMessage()).toString();
            } catch (SecurityException ex) {
                ++failures;
                this.task.payload = new StringBuffer().append("SecurityException: ").append(ex.getMessage()).toString();
            } catch (Exception ex) {
                ++failures;
                this.task.payload = new StringBuffer().append("Exception: ").append(ex.getMessage()).toString();
            } finally {
                // The finally block runs on continue and break too, so each pass closes its stream
                // and connection before the next one opens.
                Utils.closeQuietly(inputStream);
                inputStream = null;
                Utils.closeConnection(conn);
                conn = null;
            }

            if (failures < 7) {
                // Here failures is 1 to 6, so the waits are 200 to 10000 ms, never below the
                // previous retryDelay.
                this.retryDelay = Math.max(RETRY_DELAYS[failures % RETRY_DELAYS.length], this.retryDelay);
                synchronized (this.lock) {
                    try {
                        // wait returns early when cancel() calls notifyAll.
                        this.lock.wait(this.retryDelay);
                    } catch (Exception ex) {
                    }
                }
            } else {
                // On the seventh failure the task keeps the last failure's payload message.
                this.task.setState(-2);
                RecordStoreOps.updateRecord(this.task);
                DownloadManager.postTaskAction((byte) 1, this.task);
                break;
            }
        }

        // Runs after every exit from the loop, including after cancel(), which may already have
        // closed both.
        Utils.closeQuietly(this.outputStream);
        this.outputStream = null;
        Utils.closeQuietly(this.tempFile);
        this.tempFile = null;
        // Action 3 is posted for every ending except completion.
        if (this.task.state != 5) {
            DownloadManager.postTaskAction((byte) 3, this.task);
        }
    }
}
