/*
 * Reads rows of the download table through the helper inherited from BaseDao and turns them into
 * DownloadEntry objects; writes are done by DownloadDbManager. Each method opens a readable
 * database, runs a parameterised query, reads columns by name and closes the cursor in a finally
 * block. No exception reaches the caller: it is logged and the method returns its default, which
 * is null, an empty or partial list, or false.
 */
package com.renvanex.display.und.download.database;

import android.database.Cursor;

import com.renvanex.display.und.download.entity.DownloadEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;

/**
 * 下载Dao
 *
 */
public final class DownloadDao extends BaseDao<DownloadEntry> {

    /**
     * @param helper
     */
    public DownloadDao(DownloadDbHelper helper) {

        super(helper);
    }



    /**
     * 通过url查询
     *
     * @param url
     * @return
     */
    public DownloadEntry queryByUrl(String url) {

        // Stays null when url is null, no row matches, or reading the row throws.
        DownloadEntry downloadEntry = null;
        if (url != null) {
            Cursor cursor = null;
            try {
                // Only the first matching row is read; url carries no unique constraint, so when
                // several rows share a url the one the cursor yields first wins.
                cursor = helper.getReadableDatabase().rawQuery("select * from download where url = ?", new String[]{url});
                if (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                    String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                    long contentLength = cursor.getLong(cursor.getColumnIndex("length"));
                    long fileLength = cursor.getLong(cursor.getColumnIndex("finished"));
                    int state = cursor.getInt(cursor.getColumnIndex("status"));
                    long lastModify = cursor.getLong(cursor.getColumnIndex("fileLastModified"));
                    String cid = cursor.getString(cursor.getColumnIndex("cid"));


                    long time = cursor.getLong(cursor.getColumnIndex("time"));
                    long startTime = cursor.getLong(cursor.getColumnIndex("startTime"));
                    long createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
                    // Only a stored 1 counts as allowed; 0 and every other value read as false.
                    boolean can3gDownload = cursor.getInt(cursor.getColumnIndex("can3gDownload")) == 1;

                    // The url argument is reused rather than read back, and filepath is wrapped in
                    // a File; a null filepath makes the File constructor throw
                    // NullPointerException, which is caught below and leaves the result null.
                    downloadEntry = new DownloadEntry(id, fileName, url, new File(filePath), contentLength, fileLength, state
                            , lastModify, cid, startTime, time, createTime, can3gDownload);
                }
            } catch (Exception e) {
                // Swallowed after logging, so callers see a failed read the same as no match.
                LogUtil.e(e.fillInStackTrace().getMessage());
            } finally {
                if (cursor != null) {

                    cursor.close();
                }
            }
        }

        return downloadEntry;
    }

    /**
     * 查询所有下载记录
     *
     * @return
     */
    public List<DownloadEntry> queryAll() {

        Cursor cursor = null;
        List<DownloadEntry> entrys = new ArrayList<DownloadEntry>();
        try {
            // No selection and no ORDER BY, so every row comes back in whatever order SQLite
            // yields.
            cursor = helper.getReadableDatabase().rawQuery("select * from download", new String[0]);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                long contentLength = cursor.getLong(cursor.getColumnIndex("length"));
                long fileLength = cursor.getLong(cursor.getColumnIndex("finished"));
                int state = cursor.getInt(cursor.getColumnIndex("status"));
                long lastModify = cursor.getLong(cursor.getColumnIndex("fileLastModified"));
                String cid = cursor.getString(cursor.getColumnIndex("cid"));

                long time = cursor.getLong(cursor.getColumnIndex("time"));
                long startTime = cursor.getLong(cursor.getColumnIndex("startTime"));
                long createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
                boolean can3gDownload = cursor.getInt(cursor.getColumnIndex("can3gDownload")) == 1;

                entrys.add(new DownloadEntry(id, fileName, url, new File(filePath), contentLength, fileLength, state
                        , lastModify, cid, startTime, time, createTime, can3gDownload));
            }
        } catch (Exception e) {
            // An exception mid-loop ends reading: rows added before it are kept and returned,
            // later rows are dropped.
            LogUtil.e(e.fillInStackTrace().getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Never null; empty when the table is empty or the query fails.
        return entrys;
    }

    /**
     * 通过url判断数据库是否有下载过
     *
     * @param url
     * @return
     */
    public boolean exists(String url) {

        // False for a null url, no matching row or a failed query.
        boolean state = false;
        if (url != null) {
            Cursor cursor = null;
            try {
                cursor = helper.getReadableDatabase().rawQuery("select * from download where url = ?", new String[]{url});
                // Only whether one row exists matters, so no columns are read.
                if (cursor.moveToNext()) {
                    state = true;
                }
            } catch (Exception e) {
                LogUtil.e(e.fillInStackTrace().getMessage());
            } finally {
                if (cursor != null) {

                    cursor.close();
                }
            }
        }

        return state;
    }
}
