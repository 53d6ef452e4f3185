/*
 * Performs the writes on the download table (insert, update and delete by url) through the helper
 * reached as dao.helper, and passes url lookups to DownloadDao. One instance is created eagerly,
 * and dao must be assigned before any method is called, since each one goes through it. The write
 * methods are synchronized on that instance, so writes made through it run one at a time, while
 * queryByUrl takes no lock. Errors are logged and dropped, so a caller cannot tell a failed write
 * from a successful one.
 */
package com.renvanex.display.und.download.database;

import android.database.sqlite.SQLiteDatabase;

import com.renvanex.display.und.download.entity.DownloadEntry;
import com.renvanex.display.und.download.task.TaskState;

import org.xutils.common.util.LogUtil;

/**
 * 下载数据库管理器
 *
 */
public final class DownloadDbManager {

   /**
    * Set from outside; the methods here use dao.helper and never read the helper field.
    */
   public DownloadDao dao;
    public DownloadDbHelper helper;

    private static DownloadDbManager instance = new DownloadDbManager();


    /**
     * 构造器
     */
    private DownloadDbManager() {
    }

    /**
     * 获取实例
     * @return
     */
    public static DownloadDbManager getInstance() {
        return instance;
    }

    /**
     * 插入
     *
     * @param downloadEntry
     */
    public synchronized void insert(DownloadEntry downloadEntry) {

        try {
            // No uniqueness check, so inserting a url already stored adds a second row; checksum
            // goes into cid and elapsedTime into time, the columns DownloadDao reads back.
            dao.helper.getWritableDatabase().execSQL(
                    "insert into download(filename,filepath,url,length,finished,status,fileLastModified,cid,startTime,time,createTime,can3gDownload) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{downloadEntry.fileName, downloadEntry.saveDir.getAbsolutePath(), downloadEntry.url,
                            downloadEntry.getTaskState().totalLength, downloadEntry.getTaskState().finishedLength,
                            downloadEntry.getTaskState().status, downloadEntry.fileLastModified, downloadEntry.checksum,
                            downloadEntry.startTime, downloadEntry.elapsedTime, downloadEntry.createTime,
                            downloadEntry.mobileAllowed ? 1 : 0});
        } catch (Exception e) {
            LogUtil.e(e.fillInStackTrace().getMessage());
        }
    }

    /**
     * 更新
     *
     * @param downloadEntry
     */
    public synchronized void update(DownloadEntry downloadEntry) {

        try {
            SQLiteDatabase db = dao.helper.getWritableDatabase();
            TaskState taskState = downloadEntry.getTaskState();
            String url = downloadEntry.url;
            if (url != null) {
                // Matches on url, so every row with that url changes; filename, filepath, cid and
                // createTime keep their stored values.
                db.execSQL("update download set length = ?, finished = ?, status = ?, fileLastModified = ?, startTime = ?, time= ? , can3gDownload=? where url = ?",
                        new Object[]{taskState.totalLength, taskState.finishedLength, taskState.status,
                                downloadEntry.fileLastModified, downloadEntry.startTime, downloadEntry.elapsedTime,
                                downloadEntry.mobileAllowed ? 1 : 0, url});
            }
        } catch (Exception e) {
            LogUtil.e(e.fillInStackTrace().getMessage());
        }
    }

    /**
     * 删除
     *
     * @param url
     */
    public synchronized void deleteByUrl(String url) {

        // A null url skips the delete; otherwise every row with that url is removed.
        if (url != null) {
            try {
                dao.helper.getWritableDatabase().execSQL("delete from download where url = ?", new Object[]{url});
            } catch (Exception e) {
                LogUtil.e(e.fillInStackTrace().getMessage());
            }
        }
    }

    /**
     * 通过URL查询
     *
     * @param url
     * @return
     */
    public DownloadEntry queryByUrl(String url) {

        return dao.queryByUrl(url);
    }

}
