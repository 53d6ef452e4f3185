package com.renvanex.display.und.download.entity;

import com.renvanex.display.und.download.task.TaskState;

import java.io.File;

/**
 * One download: where it comes from, where it goes, and its progress, as kept in the download
 * table. The plain order is oldest first.
 */
public final class DownloadEntry implements Comparable<DownloadEntry> {

    private static int nextSequence;

    public int id;
    public String fileName;
    public String url;
    public File saveDir;
    public String checksum;
    /** May use mobile data. */
    public boolean mobileAllowed;
    public long fileLastModified;
    public long startTime;
    public long elapsedTime;
    public long createTime;
    public int priority;
    public int sequence;
    private final TaskState taskState = new TaskState();

    /**
     * A new download. Its length stays 0 until the server's headers give it, so fileSize is not
     * kept.
     */
    public DownloadEntry(String fileName, String url, File saveDir, String checksum, long fileSize) {
        this.fileName = fileName;
        this.url = url;
        this.saveDir = saveDir;
        this.checksum = checksum;
        this.createTime = System.currentTimeMillis();
        this.sequence = nextSequence();
        taskState.url = url;
    }

    public DownloadEntry(int id, String fileName, String url, File saveDir, long totalLength, long finishedLength,
                         int status, long fileLastModified, String checksum, long startTime, long elapsedTime,
                         long createTime, boolean mobileAllowed) {
        this(fileName, url, saveDir, checksum, totalLength);
        this.id = id;
        this.fileLastModified = fileLastModified;
        this.startTime = startTime;
        this.elapsedTime = elapsedTime;
        this.createTime = createTime;
        this.mobileAllowed = mobileAllowed;
        taskState.totalLength = totalLength;
        taskState.finishedLength = finishedLength;
        taskState.status = status;
    }

    private static synchronized int nextSequence() {
        return nextSequence++;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    @Override
    public int compareTo(DownloadEntry other) {
        if (createTime != other.createTime) {
            return (createTime < other.createTime) ? -1 : 1;
        }
        return sequence - other.sequence;
    }
}
