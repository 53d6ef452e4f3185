/*
 * Singleton that admits download requests, keeps live tasks keyed by URL hash, persists their
 * entries and schedules them on two executors. init must run first, since it supplies the database
 * and creates the map, URL list and executors the other methods use. startDownload validates the
 * entry, storage and network, builds a FileDownloadTask, registers it through addTask and submits
 * it; the pause, resume and restore paths work on the same map. Status changes go through
 * onStatusChanged, which posts a copy to DownloadManager listeners on the main thread and drops
 * tasks that reach status 105 or 103.
 */
package com.renvanex.display.und.download.task;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renvanex.display.und.download.DownloadManager;
import com.renvanex.display.und.download.entity.DownloadEntry;
import com.renvanex.display.und.download.database.DownloadDbManager;
import com.renvanex.display.und.managers.NetWorkManager;
import com.renvanex.display.und.utils.AppInstallUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.xutils.common.util.LogUtil;

public final class DownloadTaskManager implements DownloadTask.StatusListener {

    private DownloadTaskManager() {
    }

    /**
     * Created eagerly, but its fields stay null until init runs.
     */
    private static DownloadTaskManager instance = new DownloadTaskManager();

    public static DownloadTaskManager getInstance() {
        return DownloadTaskManager.instance;
    }

    /**
     * Keys come from keyFor. The ConcurrentHashMap lets status callbacks on executor threads
     * remove entries while other methods iterate.
     */
    public Map<String, DownloadTask> tasks;
    /**
     * Whitelist checked by startDownload; when it is empty, any well-formed URL is accepted.
     */
    public List<String> validUrls = null;
    public boolean ready = false;
    public Handler handler;
    public ExecutorService priorityExecutor, normalExecutor;
    public TaskComparator comparator;
    public DownloadDbManager database;

    /**
     * The priority executor runs one task at a time and the normal pool runs up to two. Calling
     * init again replaces the map, list and executors with fresh ones.
     */
    public final void init(DownloadDbManager database) {
        this.database = database;
        tasks = new ConcurrentHashMap<>();
        validUrls = new ArrayList<>();
        comparator = new TaskComparator();
        priorityExecutor = Executors.newSingleThreadExecutor();
        normalExecutor = Executors.newFixedThreadPool(2);
    }

    /**
     * Inserts a database row for the entry's URL if none exists. Only when the key is new does it
     * read the stored row back, so the entry carries its database id before it goes into the map.
     */
    private synchronized void addTask(String url, DownloadTask task) {
        String key = keyFor(url);
        DownloadEntry entry = task.getEntry();
        if (!database.dao.exists(entry.url)) {
            database.insert(entry);

        }
        if (tasks != null && !tasks.containsKey(key)) {
            DownloadEntry stored = database.queryByUrl(task.getEntry().url);
            LogUtil.d("add task id: " + stored.id);
            task.getEntry().id = stored.id;
            tasks.put(key, task);
        }
    }


    private void updateTaskEntry(DownloadTask task) {
        if (task != null && task.getEntry() != null) {
            database.update(task.getEntry());
        }
    }

    /**
     * A null URL maps to the empty string, and "a" becomes "97".
     */
    private static String keyFor(String url) {
        return (url == null) ? "" : String.valueOf(url.hashCode());
    }

    /**
     * Restarts a known task only when canResume allows it: it resets, reports a copy of the state,
     * then prepares and submits the task unless it is already running. An unknown URL is ignored.
     */
    private void resumeTask(String url) {

        DownloadTask task = getTask(url);
        if (task == null) {
            return;
        }
        if (task.canResume()) {
            LogUtil.d("task status:" + task.getState().status);
            LogUtil.d("autoResumeDownloadTask:" + url);
            task.reset();
            onStatusChanged(task.getState().copy());
            LogUtil.d("autoResumeDownloadTask:isRuning" + task.isRunning());
            if (!task.isRunning()) {

                task.prepare();
                // priority 1 runs on the dedicated executor
                if (task.getPriority() == 1) {
                    priorityExecutor.execute(task);
                } else {
                    normalExecutor.execute(task);

                }
            }
        }
    }

    private synchronized boolean containsTask(String url) {
        String key = keyFor(url);
        return tasks != null && tasks.containsKey(key);
    }

    /**
     * Deletes the database row even when no task is registered, which restoreTasks relies on for
     * stale 103 rows.
     */
    private synchronized void removeTask(String url) {
        String key = keyFor(url);
        if (tasks != null && tasks.containsKey(key)) {
            tasks.remove(key);
        }
        if (database != null) {
            database.deleteByUrl(url);
        }
    }

    public final class TaskComparator implements Comparator<Map.Entry<String, DownloadTask>> {

        private TaskComparator() {
        }

        /**
         * Newest tasks first; tasks created at the same time are ordered by ascending sequence.
         */
        @Override
        public final int compare(Map.Entry<String, DownloadTask> left, Map.Entry<String, DownloadTask> right) {
            DownloadTask t1 = left.getValue();
            DownloadTask t2 = right.getValue();
            DownloadEntry d1 = (t1 == null) ? null : t1.getEntry();
            DownloadEntry d2 = (t2 == null) ? null : t2.getEntry();
            // A missing task or entry counts as -1 for both time and sequence. For example,
            // createTime 200 against 100 gives a difference of 100 and returns -1, so the 200 task
            // comes first.
            long st1 = (d1 == null) ? -1 : d1.createTime;
            long st2 = (d2 == null) ? -1 : d2.createTime;
            long difference = st1 - st2;
            if (difference > 0) {
                return -1;
            } else if (difference == 0) {
                // With equal times, sequences 3 and 5 give -2, so sequence 3 comes first.
                return (int) (((d1 == null) ? -1 : d1.sequence) - ((d2 == null) ? -1 : d2.sequence));
            } else {
                return 1;
            }
        }

    }

    /**
     * Because a fresh copy is posted here, callers may keep changing the state they pass in. A
     * null state is ignored, and 105 or 103 also deletes the task's database row through
     * removeTask.
     */
    @Override
    public final void onStatusChanged(TaskState state)  {
        if (state != null) {
            LogUtil.d(state.toString());
            int status = state.status;
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            DownloadManager.NotifyListenersTask notify = new DownloadManager.NotifyListenersTask(state.copy());
            handler.post(notify);
            if (105 == status || 103 == status) {
                removeTask(state.url);
            }
        }
    }

    /**
     * Rejections before a task exists are reported with status 108: code 200 for an empty URL or
     * file name, 201 when the URL is malformed or missing from a non-empty validUrls. A null entry
     * returns without any notification.
     */
    public final void startDownload(DownloadEntry entry) {
        DownloadTask task;
        DownloadException error = null;
        // This 108 state is reported for each rejection before a task is built, and it also
        // carries the storage errors caught below.
        TaskState state = new TaskState();
        state.setStatus(108);
        if (entry == null) {
            state.url = "";
            return;
        }
        String url = entry.url;
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(entry.fileName)) {
            error = new DownloadException(200, "url or filename is empty");
            state.error = error;
            onStatusChanged(state);
            return;
        }
        state.url = url;
        // The pattern needs letters followed by "://", and find allows other text around the
        // match.
        boolean legalUrl = Pattern.compile("[a-zA-z]+://[^\\s]*").matcher(url).find();
        if (legalUrl) {
            boolean contain = false;
            // validUrls must be set before a well-formed URL reaches here, or the loop throws
            // NullPointerException. A non-empty list admits only the URLs it holds.
            for (String str : validUrls) {
                if (str.equals(url)) {
                    contain = true;
                    break;
                }
            }
            legalUrl = contain || validUrls.isEmpty();
        }
        if (!legalUrl) {
            error = new DownloadException(201, "url is not legal");
            state.error = error;
            onStatusChanged(state);
            return;
        }

        // task already exists
        if (containsTask(url)) {
            // A duplicate start for a registered URL returns without any notification.
            return;
        }
        // An entry without a stored state keeps length 0, and the space check then needs only more
        // than 0 bytes free.
        long length = 0;
        TaskState taskState = entry.getTaskState();
        if (taskState != null)    {
            length = taskState.totalLength;
        }
        File saveDir = entry.saveDir;
        try {
            String filePath = null;
            if (saveDir != null) {
                filePath = saveDir.getPath();
            } else {
                throw new DownloadException(200, "save file path is null");
            }

            if (!AppInstallUtils.isWritable(filePath)) {
                LogUtil.w("downloadEngine checkSpace can't write");
                throw new DownloadException(209, "storage can not write");
            }

            // The check requires 20% headroom: a 1000-byte download needs more than 1200 bytes
            // available, otherwise code 208.
            if (!((double) length * 1.2 < AppInstallUtils.getAvailableSpace(filePath))) {
                throw new DownloadException(208, "storage space not enough");
            }

            // Once storage passes, the task is built and status 112 is reported before the network
            // is checked.
            task = new FileDownloadTask(entry, database, this);
            state = new TaskState();
            state.setStatus(112);
            state.url = url;
            onStatusChanged(state);

            error = null;
            // Types 0 and 7 reject with code 210, types 3, 4 and 5 reject with 211 unless the
            // entry allows mobile data, and any other type is accepted.
            switch (NetWorkManager.getInstance().networkType) {
                case 0:
                case 7:
                    error = new DownloadException(210, "network disconnect");
                    break;
                case 3:
                case 4:
                case 5:
                    if (!entry.mobileAllowed) {
                        error = new DownloadException(211, "network is mobile network,can not download");
                    }
                    break;
                default:
                    break;
            }

            // error == null means ready to download
            if (error == null) {
                // Reset and addTask come before prepare and submission, so the task is already in
                // the map with its database id when it runs.
                task.reset();

                addTask(url, task);
                state = entry.getTaskState();
                onStatusChanged(state.copy());
                task.prepare();
                // If init has not run, the executors are null and the task is registered but never
                // submitted.
                if (task.getPriority() == 1) {
                    if (priorityExecutor != null) {
                        priorityExecutor.execute(task);
                    }
                } else {
                    if (normalExecutor != null) {
                        normalExecutor.execute(task);
                    }
                }
                return;
            }

            // On a network rejection the task is aborted but still registered with status 106.
            // Listeners get that state here, and again with the error attached after the try
            // block.
            task.abort();
            state = entry.getTaskState();
            state.setStatus(106);
            addTask(url, task);
            onStatusChanged(state.copy());

        } catch (DownloadException e) {
            error = e;
        }

        // For a network rejection this attaches the error to the entry's own TaskState.
        state.error = error;
        onStatusChanged(state);
    }

    /**
     * Acts only on tasks whose entry disallows mobile data and that canResume rejects; other
     * registered tasks are left alone and 0 is returned. A paused or still-active task is aborted,
     * set to 106 on both the task and entry states, saved and reported, and the result is
     * totalLength minus finishedLength, for example 1000 - 400 = 600. An unknown URL reports 106
     * with code 205.
     */
    public final long pauseTask(String url) {
        long leftSize = 0;
        DownloadTask task = getTask(url);
        if (task != null) {

            if (!task.getEntry().mobileAllowed && !task.canResume()) {
                if (task.isPaused()) {
                    task.abort();
                    // notify
                    TaskState state = task.getState();
                    state.setStatus(106);
                    task.getEntry().getTaskState().setStatus(106);
                    updateTaskEntry(task);
                    onStatusChanged(state);
                } else if (!task.isFinished() && !task.isFailed()) {
                    task.abort();
                    // notify
                    TaskState state = task.getState();
                    state.setStatus(106);
                    task.getEntry().getTaskState().setStatus(106);
                    updateTaskEntry(task);

                    onStatusChanged(state.copy());
                }

                long done = task.getState().finishedLength;
                long total = task.getState().totalLength;
                leftSize = total - done;
            }
        } else {
            TaskState state = new TaskState();
            state.setStatus(106);
            state.url = url;
            state.error = new DownloadException(205, "downloadtask is null");
            onStatusChanged(state);
        }
        return leftSize;
    }

    /**
     * The match is a plain string prefix on the save directory, so "/mnt/a" also selects tasks
     * under "/mnt/ab".
     */
    public final void pauseTasksByPath(String filePath) {
        if (tasks != null && !tasks.isEmpty()) {
            LogUtil.d("autoPauseDownloadTasks" + tasks.size());
            for (DownloadTask task : tasks.values()) {
                if (task.getEntry().saveDir.getPath().startsWith(filePath) )
                    pauseTask(task.getEntry().url);
            }
        }
    }

    /**
     * Uses the same prefix rule as pauseTasksByPath, but resumes matching tasks through
     * resumeTask.
     */
    public final void resumeTasksByPath(String filePath) {
        if (tasks != null && !tasks.isEmpty()) {
            LogUtil.d("autoPauseDownloadTasks"+ tasks.size());
            for (DownloadTask task : tasks.values()) {
                if (task.getEntry().saveDir.getPath().startsWith(filePath) )
                    resumeTask(task.getEntry().url);
            }
        }
    }

    /**
     * Resumes a sorted snapshot of the map, so newer tasks are submitted to the executors first.
     */
    public final void resumeAllTasks() {
        LogUtil.d("autoResumeDownloadTasks"+ ((tasks == null) ? 0 : tasks.size()));

        List<Map.Entry<String, DownloadTask>> list = null;
        if (tasks != null && !tasks.isEmpty()) {
            Set<Map.Entry<String, DownloadTask>> entries = tasks.entrySet();
            list = new ArrayList<Map.Entry<String, DownloadTask>>(entries);
            if (list.size() > 1) {
                Collections.sort(list, comparator);
            }
        }
        if (list != null) {
            for (Map.Entry<String, DownloadTask> entry : list) {
                resumeTask(entry.getValue().getEntry().url);
            }
        }
    }

    /**
     * Rebuilds the map from every stored entry, in the entries' natural order, and needs init
     * first. Status 100, 101, 106 and 107 go back through startDownload, so URL, storage and
     * network are checked again. Any other status registers an idle task and reports its state, so
     * a stored 105 reaches onStatusChanged and is removed again.
     */
    public final void restoreTasks() {
        List<DownloadEntry> entries = database.dao.queryAll();
        if (!entries.isEmpty()) {
            Collections.sort(entries);
            for (DownloadEntry entry : entries) {

                TaskState state = entry.getTaskState();
                DownloadTask task;
                switch (state.status) {
                    case 101:
                    case 100:
                    case 106:
                    case 107:
                        startDownload(entry);
                        break;
                    case 103:
                        // A stored 103 entry is kept only while the final file, without the .kod
                        // suffix, still exists; otherwise its row is deleted. Its 103 goes to the
                        // listeners directly, since onStatusChanged would drop the task on it.
                        File file = new File(entry.saveDir, entry.fileName);
                        if (file.exists()) {
                            task = new FileDownloadTask(entry, database, this);
                            addTask(entry.url, task);
                            new Handler(Looper.getMainLooper()).post(new DownloadManager.NotifyListenersTask(state.copy()));
                        } else {
                            removeTask(entry.url);
                        }
                        break;
                    default:
                        task = new FileDownloadTask(entry, database, this);
                        addTask(entry.url, task);
                        onStatusChanged(state.copy());
                }
            }
        }
    }

    /**
     * Returns null for an unknown URL or before init.
     */
    public final synchronized DownloadTask getTask(String url) {
        String key = keyFor(url);
        return (tasks != null && tasks.containsKey(key)) ? tasks.get(key) : null;
    }

}
