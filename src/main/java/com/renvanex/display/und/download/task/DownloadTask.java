/*
 * Contract for a runnable download job exposing state checks, lifecycle calls, priority, entry and
 * TaskState, plus the StatusListener callback that DownloadTaskManager implements.
 */
package com.renvanex.display.und.download.task;

import com.renvanex.display.und.download.entity.DownloadEntry;

public interface DownloadTask extends Runnable {

    boolean isRunning();

    boolean isFinished();

    boolean isPaused();

    boolean canResume();

    boolean isFailed();

    void prepare();

    void reset();

    int getPriority();

    void abort();

    DownloadEntry getEntry();

    TaskState getState();

    interface StatusListener {
        void onStatusChanged(TaskState state);
    }
}
