/*
 * Runs one HTTP download on the thread that calls run, and saves progress through four subclass
 * hooks for saving, target file, checksum and final rename. run checks the URL and, for a task
 * with no elapsed time and no known length, probes the server once for length and Range support.
 * executeDownload then streams into the target file, resuming from its current length, and
 * afterwards verifies, renames and reports completion. Progress lives in the entry's TaskState,
 * which is saved and pushed to the StatusListener. Control requests such as abort and reset write
 * the volatile status field, which the running thread checks between steps. Failures travel as
 * DownloadException codes: 203 is retried every 5 s, 299 marks a pause or cancel, and run maps the
 * others to final states.
 */
package com.renvanex.display.und.download.task;

import android.text.TextUtils;

import com.renvanex.display.und.download.entity.DownloadEntry;
import com.renvanex.display.und.utils.AppInstallUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xutils.common.util.LogUtil;

public abstract class AbsDownloadTask implements DownloadTask {

    /**
     * The entry's TaskState; every status, length, speed and error change is written here and
     * passed to the listener.
     */
    private final TaskState taskState;
    /**
     * Start of the current timing segment; elapsedTime holds the time from earlier segments, and
     * the two add up to entry.elapsedTime.
     */
    private volatile long startTime;
    private volatile long elapsedTime;
    /**
     * Control status, separate from taskState.status. abort sets 106 and reset sets 100, and
     * checkPausedOrCanceled reads it between steps. It only reaches taskState through
     * updateStatus.
     */
    private volatile int status = 100;
    /**
     * True from prepare() until run() returns; isRunning reports it.
     */
    private volatile boolean stopping = false;
    private final DownloadEntry taskInfo;
    private final StatusListener listener;


    /**
     * Copies timing and status from the stored entry, so a task rebuilt from the database
     * continues its earlier elapsed time.
     */
    public AbsDownloadTask(DownloadEntry taskInfo, StatusListener listener) {
        this.taskInfo = taskInfo;
        this.listener = listener;
        taskState = this.taskInfo.getTaskState();
        startTime = this.taskInfo.startTime;
        elapsedTime = this.taskInfo.elapsedTime;
        status = this.taskState.status;
        stopping = false;
    }

    /**
     * Writes the given status to taskState and clears the error. The control field changes here in
     * only one case: it is 100 while taskState already shows 101, and then it becomes 101.
     */
    private void updateStatus(int status) {
        if (this.status == 100 && taskState.status == 101) {
            this.status = 101;
        }
        taskState.setStatus(status);
        taskState.error = null;
    }


    /**
     * Copies the stream in 16 KB reads and updates the finished length after each write. Progress
     * is saved and reported at most once per second, plus once more at end of stream.
     */
    private void transferData(InputStream input, OutputStream output) {
        LogUtil.d("start downloadData");
        byte[] buffer = new byte[16384];
        long timeMillis = 0;
        int len;
        long previousFinished = 0;
        // Only the bytes still missing need room here, e.g. 10 MB total with 4 MB done checks
        // space for 6 MB.
        long remainLength = taskState.totalLength - taskState.finishedLength;
        checkSpace(taskInfo.saveDir, remainLength);
        while (true) {

            checkPausedOrCanceled();
            try {
                len = input.read(buffer);
            } catch (IOException e) {
                throw new DownloadException(203, "Http inputStream read error", e);
            }
            try {
                if (len != -1) {
                    output.write(buffer, 0, len);
                    taskState.setFinishedLength(taskState.finishedLength + len);
                    previousFinished = previousFinished + len;
                }
                // timeMillis starts at 0, so the first read always publishes. After that, reads
                // within 1000 ms of the last publish skip straight to the next read, unless the
                // stream has ended.
                long currentTime = System.currentTimeMillis();
                // 更新下载状态
                if (currentTime - timeMillis < 1000 && len != -1) {
                    continue;
                }
                taskInfo.elapsedTime = (currentTime - startTime) + elapsedTime;
                updateStatus(101);
                // Bytes written since the last publish, which is about one second of transfer;
                // e.g. 120 reads of 16384 bytes give 1966080.
                taskState.downloadSpeed = previousFinished;
                saveTaskInfo(taskInfo);
                previousFinished = 0;
                // At end of stream this check is skipped, so a pause that arrives after the last
                // byte does not stop the file from being finished.
                if (len != -1) {
                    checkPausedOrCanceled();
                }

                listener.onStatusChanged(taskState);
                timeMillis = currentTime;
            } catch (IOException e) {
                throw new DownloadException(204, "Fail write buffer to file", e);
            }
            // The end-of-stream pass still saves and reports the final progress before returning.
            if (len == -1) {
                return;
            }
        }
    }


    /**
     * Sets the total length and decides whether the existing partial data counts. It throws 202
     * when no positive length is available, and 208 or 209 when storage cannot take the file.
     */
    private void readResponseHeaders(HttpURLConnection httpConnection, boolean isResuming) {
        String value = httpConnection.getHeaderField("Content-Length");
        long length;

        // A missing, empty, zero or -1 header falls back to getContentLength(), which also yields
        // -1 when the length is unknown, so the length check below rejects it.
        if (value == null || "".equals(value) || "0".equals(value) || "-1".equals(value)) {
            length = httpConnection.getContentLength();
        } else {
            length = Long.parseLong(value);
        }
        taskState.totalLength = length;
        long modifiedTime = taskInfo.fileLastModified;
        String lastModified = httpConnection.getHeaderField("Last-Modified");
        // The parsed date is reformatted as yyyyMMddHHmmss, giving a 14-digit long that is stored
        // and compared. A missing header or a parse failure keeps the previously stored value.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        if (!TextUtils.isEmpty(lastModified)) {
            try {
                Date date = format.parse(lastModified);
                format.applyPattern("yyyyMMddHHmmss");
                modifiedTime = Long.parseLong(format.format(date));
                LogUtil.d("lastModifiedTime:" + modifiedTime);
            } catch (ParseException e) {
            }
        }

        File targetFile = getTargetFile(taskInfo);
        // Earlier progress survives only on a 206 answer with an unchanged modified value and an
        // existing target file. Without a Last-Modified header the values always match, so then
        // only the response code and the file decide.
        if (!isResuming || modifiedTime != taskInfo.fileLastModified || !targetFile.exists()) {
            taskState.setFinishedLength(0);
        }
        taskInfo.fileLastModified = modifiedTime;
        LogUtil.d("length:" + length);
        if (length <= 0) {
            throw new DownloadException(202, "length <= 0");
        }
        // The whole length must fit here, with the 20% margin that checkSpace applies.
        checkSpace(taskInfo.saveDir, length);
    }

    /**
     * Repeats attempts until the file is downloaded, verified and renamed. A 203 failure waits 5 s
     * and tries again; a failure while the control status is 100 retries at once; any other
     * failure is thrown to run.
     */
    private void executeDownload(URL url) {

        while (true) {
            DownloadException exception = null;

            {
                LogUtil.d("start executeDownload url：" + url);
                updateStatus(101);
                saveTaskInfo(taskInfo);
                checkPausedOrCanceled();
                listener.onStatusChanged(taskState);
                try {
                    // When the finished length already reaches the total, no connection is made
                    // and the existing file goes straight to verification.
                    if (taskState.finishedLength < taskState.totalLength) {
                        HttpURLConnection httpConnection = null;
                        InputStream input = null;
                        OutputStream output = null;
                        File targetFile = getTargetFile(taskInfo);
                        try {
                            // The bytes already on disk decide both the Range start and the
                            // starting finished length, so progress follows the file rather than
                            // the saved count.
                            long fileLength = targetFile.length();
                            this.taskState.setFinishedLength(fileLength);
                            httpConnection = (HttpURLConnection) new URL(taskInfo.url)
                                    .openConnection();
                            httpConnection.setConnectTimeout(20000);
                            httpConnection.setReadTimeout(10000);
                            httpConnection.setRequestProperty("User-Agent", "ko");
                            httpConnection.setRequestProperty("Range", "bytes=" + fileLength
                                    + "-");
                            // For a 4xx or 5xx answer, HttpURLConnection's getInputStream throws
                            // an IOException. Such an answer is therefore reported as 203 and
                            // retried like a network error.
                            input = httpConnection.getInputStream();
                            // A server that ignores the Range answers 200 with the whole file,
                            // which then replaces the partial one.
                            boolean resumed = httpConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                            if (!resumed) {
                                this.taskState.setFinishedLength(0);
                            }
                            // Appends after a 206 response; any other success overwrites the file
                            // from its start.
                            output = new FileOutputStream(targetFile, resumed);
                            transferData(input, output);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            throw new DownloadException(201, "url is not legal,absDownloadTask");
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new DownloadException(203, "IO error", e);
                        } finally {
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (httpConnection != null) {
                                httpConnection.disconnect();
                            }
                        }
                    }
                    LogUtil.d("TaskID " + taskInfo.id + " handleDownloadResult");

                    File file = getTargetFile(taskInfo);
                    // A failed checksum deletes the file, so the next attempt starts from zero
                    // bytes.
                    if (!checkFileIntegrity(file, taskInfo.checksum)) {
                        file.delete();
                        throw new DownloadException(212, "Download File is Inconsistent ");
                    }
                    if (!renameToFinal(file)) {
                        throw new DownloadException(204, "Download File rename fail");
                    }
                    LogUtil.d("TaskID " + taskInfo.id + " finishDownload()");
                    // Sets both the control field and the shared state to 103, then saves the
                    // total elapsed time, which is also reported as duration.
                    status = 103;
                    updateStatus(status);
                    taskInfo.elapsedTime = (System.currentTimeMillis() - startTime) + elapsedTime;
                    saveTaskInfo(taskInfo);
                    taskState.duration = taskInfo.elapsedTime;
                    listener.onStatusChanged(taskState);
                    break;
                } catch (DownloadException e) {
                    exception = e;
                }
            }

            // 网络错误时等待后重试
            if (exception.code == 203) {
                // If the wait is interrupted, the interrupt flag is restored and the 203 error
                // goes to run, which turns it into 106.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw exception;
                }
                continue;
            } else if (status == 100) {
                // Reached when reset() set status to 100 during the attempt; the loop retries
                // without waiting.
                continue;
            }

            // Any other code, including 299 for pause or cancel and 212 for a bad checksum, leaves
            // the loop.
            throw exception;
        }
    }

    /**
     * A malformed URL gives code 200, which run handles in its default branch as 107.
     */
    private URL buildUrl() {
        try {
            return new URL(taskInfo.url);
        } catch (MalformedURLException e) {
            throw new DownloadException(200, "Bad url.", e);
        }
    }


    /**
     * Cancel (105) throws without saving anything. A pause (106) or 104 first writes the control
     * status into the state and saves it. Both throw 299, which run handles.
     */
    private void checkPausedOrCanceled() {
        if (status == 105) {
            LogUtil.d(" checkPausedOrCanceled cancel delete chunk ");
            throw new DownloadException(299, "DownloadTask canceled!");
        }
        // The request is noticed only at these checks. A blocked read ends only when data arrives
        // or the 10 s read timeout expires.
        if (isFinished() || status == 106) {
            updateStatus(status);
            saveTaskInfo(taskInfo);
            throw new DownloadException(299, "DownloadTask paused!");
        }
    }


    @Override
    public final void abort() {
        // Only records the request; the running thread stops at its next checkPausedOrCanceled.
        this.status = 106;
    }

    protected abstract void saveTaskInfo(DownloadEntry entry);

    protected abstract boolean renameToFinal(File file);

    protected abstract boolean checkFileIntegrity(File file, String cs);

    protected abstract File getTargetFile(DownloadEntry entry);

    @Override
    public final boolean isRunning() {
        return this.stopping;
    }

    @Override
    public final void prepare() {
        stopping = true;
    }


    /**
     * Sets both the control field and the shared state to 100. While the field stays 100,
     * executeDownload retries a failed attempt at once.
     */
    @Override
    public final void reset() {
        status = 100;
        updateStatus(status);
    }

    /**
     * Tests the control field, while isPaused, canResume and isFailed test the shared state, so
     * these answers can differ while a request waits to be noticed.
     */
    @Override
    public final boolean isFinished() {
        return status == 104;
    }

    @Override
    public final boolean isPaused() {
        return taskState.status == 106;
    }

    @Override
    public final boolean canResume() {
        return taskState.status == 106;
    }

    @Override
    public final boolean isFailed() {
        return taskState.status == 107;
    }


    @Override
    public final int getPriority() {
        return this.taskInfo.priority;
    }

    @Override
    public final DownloadEntry getEntry() {
        return this.taskInfo;
    }

    @Override
    public final TaskState getState() {
        return this.taskState;
    }

    /**
     * Runs the whole download on the calling thread. prepare() is expected to be called first,
     * since only this method clears the running flag. Failures are turned into final states here
     * and are not thrown to the caller.
     */
    @Override
    public void run() {
        try {
            LogUtil.d(" absTask Run");

            checkPausedOrCanceled();
            // 构建 url
            URL url = buildUrl();

            // set startTime and status
            long startTime = System.currentTimeMillis();
            // The entry's start time is set only on the first run; later runs only reset the
            // segment start.
            if (this.startTime == 0) {
                taskInfo.startTime = startTime;
            }
            this.startTime = startTime;
            status = 101;
            // Stored before the header probe, so readResponseHeaders compares against it unless
            // the server sends Last-Modified.
            taskInfo.fileLastModified = startTime;
            updateStatus(status);
            saveTaskInfo(taskInfo);
            checkPausedOrCanceled();
            listener.onStatusChanged(taskState);

            // get response header from connection
            while (true) {
                // A task with earlier elapsed time or a known length skips the probe and goes
                // straight to the transfer.
                if (elapsedTime != 0 || taskInfo.getTaskState().totalLength != 0) {
                    break;
                }
                DownloadException exception = null;
                {
                    LogUtil.d("start executeConnection url：" + url);
                    updateStatus(101);
                    saveTaskInfo(taskInfo);
                    checkPausedOrCanceled();
                    listener.onStatusChanged(taskState);
                    HttpURLConnection httpConnection = null;
                    try {
                        httpConnection = (HttpURLConnection) url.openConnection();
                        // Redirects are not followed, so a 3xx answer hits the default branch and
                        // fails with 202.
                        httpConnection.setInstanceFollowRedirects(false);
                        httpConnection.setConnectTimeout(10000);
                        httpConnection.setReadTimeout(10000);
                        httpConnection.setRequestMethod("GET");
                        httpConnection.setRequestProperty("User-Agent", "ko");
                        // The open-ended Range shows Range support: 206 means a resume is
                        // possible, and 200 means the server sends the whole file.
                        httpConnection.setRequestProperty("Range", "bytes=0-");

                        int responseCode = httpConnection.getResponseCode();
                        LogUtil.d("responseCode:" + responseCode);
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                                readResponseHeaders(httpConnection, false);
                                break;
                            case HttpURLConnection.HTTP_PARTIAL:
                                readResponseHeaders(httpConnection, true);
                                break;
                            default:
                                throw new DownloadException(202, "UnSupported response code:"
                                        + responseCode);
                        }
                    } catch (ProtocolException e) {
                        // ProtocolException is an IOException, so this earlier catch makes it fail
                        // at once with 202 instead of being retried.
                        throw new DownloadException(202, "Protocol error", e);
                    } catch (IOException e) {
                        exception = new DownloadException(203, "IO error", e);
                    } finally {
                        if (httpConnection != null) {
                            httpConnection.disconnect();
                            LogUtil.d("httpConnection.disconnected");
                        }
                    }

                }

                if (exception == null) {
                    break;
                }
                // Only I/O errors, kept as 203, wait 5 s and probe again. The probe repeats until
                // it succeeds or the wait is interrupted.
                if (exception.code == 203) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        throw exception;
                    }
                } else {
                    throw exception;
                }
            }


            // The header phase is counted here, so the download's own time starts after it.
            this.startTime = System.currentTimeMillis();
            // Example: elapsedTime 0, run started at 1000 and the probe ended at 2200, so
            // elapsedTime becomes 1200. Later elapsed values add the new segment to this 1200.
            elapsedTime = (this.startTime - startTime) + elapsedTime;
            taskInfo.elapsedTime = elapsedTime;
            saveTaskInfo(taskInfo);
            checkPausedOrCanceled();
            listener.onStatusChanged(taskState);

            // check left space
            checkSpace(taskInfo.saveDir, taskState.totalLength);

            // download file
            executeDownload(url);

        } catch (DownloadException de) {
            LogUtil.d("error code:" + de.code + "mStatus:" + status);
            // 212 ends as 113, 203 as 106, and other codes as 107. A 203 only gets here when a
            // retry wait was interrupted, and 106 is the status canResume accepts.
            switch (de.code) {
                case 212:
                    status = 113;
                    break;
                case 203:
                    status = 106;
                    break;
                case 299:
                    // pause/cancel task
                    updateStatus(status);
                    // After a cancel the method returns at once, without saving, reporting or
                    // reaching the final running-flag reset.
                    if (taskState.status == 105) {
                        stopping = false;
                        return;
                    }
                    taskState.error = null;
                    break;
                default:
                    status = 107;
                    break;
            }
            updateStatus(status);
            // A pause keeps no error. Every other case stores the exception with its final status
            // before saving and reporting.
            taskState.error = (de.code == 299) ? null : de;
            saveTaskInfo(taskInfo);
            listener.onStatusChanged(taskState);
        }
        LogUtil.d(" absDownloadTask END");
        stopping = false;
    }

    /**
     * Either returns true or throws, never false. A 100 MB need requires more than 120 MB free, or
     * it throws 208. A path that is not writable throws 209 before free space is checked.
     */
    private static boolean checkSpace(File file, long fileSize) {
        String filepath = file.getPath();
        if (AppInstallUtils.isWritable(filepath)) {
            if ((fileSize * 1.2) < AppInstallUtils.getAvailableSpace(filepath)) {
                return true;
            }
            throw new DownloadException(208, "storage space not enough");
        } else {
            LogUtil.w("absTask checkSpace can't write " + filepath);
            throw new DownloadException(209, "storage can not write");
        }

    }
}
