/*
 * Coordinates downloads through one eagerly created singleton; init(Context) must run before any
 * other use. init fills the shared DownloadDbManager with a helper and DAO, hands it to
 * DownloadTaskManager, and registers the storage receiver and network listener. Only then does it
 * restore saved tasks. Media mount and eject broadcasts resume or pause tasks stored under the
 * affected path. Network changes resume all tasks when a connection is up and either Wi-Fi is
 * active or allowMobileDownload is set; otherwise they pause them. requestDownload reuses a stored
 * entry for the same URL before starting a task. Status changes reach registered DownloadListeners
 * when a NotifyListenersTask runs.
 */
package com.renvanex.display.und.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.renvanex.display.und.download.database.DownloadDao;
import com.renvanex.display.und.download.database.DownloadDbHelper;
import com.renvanex.display.und.download.database.DownloadDbManager;

import com.renvanex.display.und.download.entity.DownloadEntry;
import com.renvanex.display.und.download.task.DownloadInfo;
import com.renvanex.display.und.download.task.DownloadTask;
import com.renvanex.display.und.download.task.DownloadTaskManager;
import com.renvanex.display.und.download.task.TaskState;
import com.renvanex.display.und.managers.NetWorkManager;

import java.io.File;
import java.util.Vector;

import org.xutils.common.util.LogUtil;

public final class DownloadManager {
    /**
     * Created when the class loads, so getInstance never returns null, but the context and
     * handlers stay null until init runs.
     */
    private static DownloadManager instance = new DownloadManager();
    public Context context;
    public StorageBroadcastReceiver storageReceiver;
    public NetworkChangeHandler networkHandler;
    public Vector<DownloadListener> listeners = new Vector<>();
    /**
     * Consulted only by NetworkChangeHandler. While false, a network change resumes tasks only on
     * Wi-Fi and pauses them otherwise.
     */
    private boolean allowMobileDownload = false;
    /**
     * Byte total returned by the last autoPauseTasks call that paused anything; a call that pauses
     * nothing leaves it unchanged.
     */
    private long lastPausedSize;

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * Starts the engine: opens the download table, listens to storage and network changes, then
     * restores the stored downloads.
     */
    public final void init(Context context) {
        this.context = context;
        DownloadDbManager database = DownloadDbManager.getInstance();
        // The helper and DAO are placed on the shared DbManager before DownloadTaskManager.init
        // receives it. restoreTasks runs last, after both change listeners are registered.
        database.helper = DownloadDbHelper.getInstance(context, null, false);
        database.dao = new DownloadDao(database.helper);
        DownloadTaskManager.getInstance().init(database);
        storageReceiver = new StorageBroadcastReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI for the volume. An IntentFilter without a data scheme
        // only matches intents that have no data, so without this line neither action would be
        // delivered.
        filter.addDataScheme("file");
        context.registerReceiver(storageReceiver, filter);
        networkHandler = new NetworkChangeHandler();
        NetWorkManager.getInstance().addListener(networkHandler);
        DownloadTaskManager.getInstance().restoreTasks();
    }


    public final static class StorageBroadcastReceiver extends BroadcastReceiver {

        private StorageBroadcastReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The volume's mount path from the intent data; it selects which tasks are resumed or
            // paused.
            String path = intent.getData().getPath();
            LogUtil.d("StorageBroadcastReceiver.receive " + action);
            LogUtil.d("StorageBroadcastReceiver.receive " + path);

            if ("android.intent.action.MEDIA_MOUNTED".equals(action)) {
                LogUtil.d("Storage Mounted! restoreGames()");
                DownloadTaskManager.getInstance().resumeTasksByPath(path);
            } else if ("android.intent.action.MEDIA_EJECT".equals(action)) {
                LogUtil.d("Storage Eject! Delete task in this Storage");
                DownloadTaskManager.getInstance().pauseTasksByPath(path);
            }
        }

    }


    public interface DownloadListener {
        void onTaskChanged(TaskState status);
    }

    /**
     * Returns null for an unknown key; otherwise it returns the object from copy(). When the task
     * reports both isPaused and isFinished, the status on that object is replaced with 104, and
     * the task's own state is left unchanged.
     */
    public static TaskState getTaskStatus(String taskKey) {
        DownloadTask task = DownloadTaskManager.getInstance().getTask(taskKey);
        TaskState state = null;
        if (task != null) {
            state = task.getState().copy();
            if (task.isPaused() && task.isFinished()) {
                state.setStatus(104);
            }
        }
        return state;
    }


    public final static class NetworkChangeHandler implements NetWorkManager.NetWorkChangeListener {

        @Override
        public final void onNetWorkChanged(int newState) {
            LogUtil.d("handlerNetworkChanged:" + newState);
            DownloadManager manager = DownloadManager.getInstance();
            // Resumes only when a network is up and either Wi-Fi is active or mobile downloads are
            // allowed. Any other state, including a lost connection, pauses every task.
            if (NetWorkManager.getInstance().isNetworkAvailable() && (NetWorkManager.getInstance().isWifi() || manager.allowMobileDownload)) {
                DownloadTaskManager.getInstance().resumeAllTasks();
            } else {
                manager.autoPauseTasks();
            }

        }

    }


    /**
     * Looks up an existing record by URL so a known download keeps its stored entry instead of
     * getting a second one. When filepath is empty, a new entry gets a null file. mobileAllowed is
     * overwritten from downloadInfo.ready whether the entry was found or new.
     */
    public static void requestDownload(DownloadInfo downloadInfo) {
        LogUtil.i("requestDownload:" + downloadInfo.toString());
        DownloadTaskManager manager = DownloadTaskManager.getInstance();

        File file = null;
        if (!TextUtils.isEmpty(downloadInfo.filepath)) {
            file = new File(downloadInfo.filepath);
        }
        DownloadEntry entry = manager.database.queryByUrl(downloadInfo.url);
        if (entry == null) {
            entry = new DownloadEntry(downloadInfo.fileName, downloadInfo.url, file, downloadInfo.cid, downloadInfo.fileSize);
        }
        entry.mobileAllowed = downloadInfo.ready;
        manager.startDownload(entry);
    }


    /**
     * Holds the same lock as addListener, so a listener cannot be added while a notification walks
     * the list.
     */
    private synchronized void notifyListeners(final TaskState status) {
        for (DownloadManager.DownloadListener listener : listeners) {
            listener.onTaskChanged(status);
        }
    }

    /**
     * Sums what pauseTask returns for each task; for example, tasks returning 300 and 700 give
     * 1000. That total replaces lastPausedSize only when it is above zero. A null or empty task
     * map leaves the total at 0.
     */
    private void autoPauseTasks() {
        DownloadTaskManager taskManager = DownloadTaskManager.getInstance();
        long total = 0;
        if (taskManager.tasks != null && !taskManager.tasks.isEmpty()) {
            LogUtil.d("autoPauseDownloadTasks" + taskManager.tasks.size());
            for (DownloadTask task : taskManager.tasks.values()) {
                total += taskManager.pauseTask(task.getEntry().url);
            }
        }
        LogUtil.d("autoPause lastSize: " + lastPausedSize + " size: " + total);
        if (total > 0) {
            lastPausedSize = total;
        }
    }


    /**
     * Wraps one status so the notification can be handed to any thread or executor as a Runnable;
     * run delivers it through the singleton's synchronized notifyListeners.
     */
    public final static class NotifyListenersTask implements Runnable {
        private final TaskState status;

        public NotifyListenersTask(final TaskState status) {
            this.status = status;
        }

        @Override
        public final void run() {
            getInstance().notifyListeners(this.status);
        }
    }


    /**
     * Duplicates, as judged by equals through contains, are ignored, so a listener is called at
     * most once per notification.
     */
    public final synchronized void addListener(DownloadListener listener) {
        if (listeners != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
