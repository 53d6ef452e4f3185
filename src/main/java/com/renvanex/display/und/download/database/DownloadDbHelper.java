/*
 * Opens and maintains the SQLite database holding the download table, handing one shared helper to
 * the DAO classes. getInstance builds it once; when allowTransaction is true it passes a wrapping
 * DbContext and a full path under dbDir, so the file lives there rather than in the app's default
 * database folder. onCreate and onDowngrade build the table through createTable, while onUpgrade
 * either adds a column or rebuilds the table. DbContext overrides the context's open methods to
 * treat the database name as a file path.
 */
package com.renvanex.display.und.download.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;

import org.xutils.common.util.LogUtil;

/**
 * 下载数据库帮助器
 *
 */
public final class DownloadDbHelper extends SQLiteOpenHelper {

    /**
     * 数据库版本
     */
    private static final int VERSION = 1;
    /**
     * 数据库名称
     */
    private static final String DB_NAME = "com.matchvs.union.ad.download";


    private static DownloadDbHelper instance;

    /**
     * 初始化
     *
     * @param context
     * @param dbDir
     * @param allowTransaction
     */
    private DownloadDbHelper(Context context, String dbDir, boolean allowTransaction) {
        // With allowTransaction the name is the full path dbDir/DB_NAME and the context is
        // wrapped; otherwise the plain name is used and dbDir is ignored.
        super(allowTransaction ? new DbContext(context) : context, allowTransaction ? new File(dbDir, DB_NAME)
                .getPath() : DB_NAME, null, VERSION);
        LogUtil.d("init db");
    }

    /**
     * @return
     */
    public static DownloadDbHelper getInstance(Context context, String dbDir, boolean allowTransaction) {

        // Only the first call's context, dbDir and allowTransaction take effect; later calls
        // return the existing helper and ignore their arguments.
        if (instance == null) {
            instance = new DownloadDbHelper(context, dbDir, allowTransaction);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        LogUtil.d("onCreate");
        createTable(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        LogUtil.d("onDowngrade()");
        try {
            // clear the database
            Cursor cursor = null;
            try {
                // query all non-android_metadata tables
                cursor = db.rawQuery("select 'drop table ' || name from sqlite_master where type = 'table' and name <> 'android_metadata'", new String[0]);
                // drop them one by one
                String dropSQL;
                while (cursor.moveToNext()) {
                    dropSQL = cursor.getString(0);
                    LogUtil.d(dropSQL);
                    db.execSQL(dropSQL);
                }
                cursor.close();
            } catch (Exception e) {
                // A failed drop is only logged; the loop stops there, yet onCreate still runs
                // below.
                LogUtil.w("dropAllTables.error" + e.toString());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // create the default table
            onCreate(db);
            LogUtil.d("onDowngrade().success");
            return;
        } catch (Exception e) {
            // fall back to the default downgrade handling below
        }
        // Reached only if something above throws past its own catches; from API 11 on the default
        // handling runs, which throws, and below that the downgrade just returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            super.onDowngrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        LogUtil.d("onUpgrade");
        // Going from below version 3 to 3 or higher keeps existing rows and adds can3gDownload
        // with default 0; any other version jump drops the table and loses every stored download.
        if (oldVersion < 3 && newVersion >= 3) {
            // 增加 can3gDownload
            try {
                db.execSQL(new StringBuffer().append("alter table download add column can3gDownload integer default 0").toString());
            } catch (Exception e) {
                LogUtil.e(e.fillInStackTrace().getMessage());
            }
        } else {
            try {

                db.execSQL("drop table if exists download");
            } catch (Exception e) {
                LogUtil.e(e.fillInStackTrace().getMessage());
            }
            // Runs even if the drop failed, in which case creating the existing table fails and is
            // logged.
            createTable(db);
        }
    }

    /**
     * 建表
     *
     * @param db
     */
    private static void createTable(SQLiteDatabase db) {
        LogUtil.d("createTable");
        // create table sql
        StringBuffer downloadSQL = new StringBuffer();
        // Column names must match those DownloadDao reads and DownloadDbManager writes; url has no
        // unique constraint, so duplicate urls can be stored.
        downloadSQL.append("create table download").append("(").append("id integer primary key autoincrement,")
                .append("filename text,").append("filepath text,").append("url text, ").append("length long, ")
                .append("finished long, ").append("status integer,").append("fileLastModified long,")
                .append("cid text,")
                .append("startTime long,")
                .append("time long,")
                .append("createTime long ,").append("can3gDownload integer ").append(")");

        // A failure, for example an existing table, is logged rather than thrown, so callers
        // cannot tell creation failed.
        try {
            // create table
            db.execSQL(downloadSQL.toString());
            LogUtil.d("createTabledownload");
        } catch (Exception e) {
            LogUtil.e(e.fillInStackTrace().getMessage());
        }

    }

    /**
     * Used only when allowTransaction is true.
     */
    private static final class DbContext extends ContextWrapper {

        /**
         * @param base
         */
        public DbContext(Context base) {

            super(base);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.content.ContextWrapper#openOrCreateDatabase(java.lang.String, int,
         * android.database.sqlite.SQLiteDatabase.CursorFactory)
         */
        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {

            final File file = new File(name);
            // The mode argument is not used; the file is opened or created with no localized
            // collators.
            return SQLiteDatabase.openDatabase(file.getPath(), factory, SQLiteDatabase.CREATE_IF_NECESSARY
                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.content.ContextWrapper#openOrCreateDatabase(java.lang.String, int,
         * android.database.sqlite.SQLiteDatabase.CursorFactory,
         * android.database.DatabaseErrorHandler)
         */
        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {

            final File file = new File(name);
            // Above API 15 the absolute path goes to the default implementation with write-ahead
            // logging, with no cursor factory and without the given mode or error handler; older
            // versions open the file directly as the overload above does.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? super.openOrCreateDatabase(file.getAbsolutePath(), Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null)
                    : SQLiteDatabase.openDatabase(file.getPath(), factory, SQLiteDatabase.CREATE_IF_NECESSARY
                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
    }
}
