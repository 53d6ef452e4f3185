/*
 * Manages the SQLite database, at schema version 1, that holds two tables, adorder and adapp. The
 * constructor decides where the database file lives. onCreate builds each missing table in its own
 * try block, so a failure on one table still lets the other be created. onDowngrade drops every
 * table and calls onCreate again. getWritableDatabase turns open failures into a null result
 * instead of an exception. DatabaseContext is only used when allowTransaction is set, and lets the
 * helper open a file by a full path.
 */
package com.renvanex.display.und.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.lang.ref.SoftReference;

import org.xutils.common.util.LogUtil;

public final class AdDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Held softly, and taken from the application context rather than the context passed in, so
     * the helper never keeps an Activity alive.
     */
    private SoftReference<Context> contextRef;

    /**
     * With allowTransaction the file is created inside dbDir through DatabaseContext, e.g. dbDir
     * "/data/x" gives "/data/x/com.matchvs.union.ad". Otherwise the bare name goes into the app's
     * default database folder.
     */
    public AdDatabaseHelper(Context context, String dbDir, boolean allowTransaction) {
        // The version is fixed at 1. A file stamped with a higher version therefore goes to
        // onDowngrade, and onUpgrade can never be reached, because version 0 means a new database
        // and goes to onCreate.
        super(allowTransaction ? new DatabaseContext(context) : context, allowTransaction ? new File(dbDir, "com.matchvs.union.ad").getPath() : "com.matchvs.union.ad", null, 1);
        this.contextRef = new SoftReference<>(context.getApplicationContext());
    }

    @Override
    public final SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            // Every failure ends with db still null, so callers get null rather than an exception.
            // Full-disk and disk I/O errors are dropped without any log, and the other errors
            // print a stack trace.
            db = super.getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
        } catch (SQLiteFullException e) {
        } catch (SQLiteDiskIOException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return db;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            // Looks the table up in sqlite_master first, so calling this again after a partial
            // drop in onDowngrade skips a table that still exists instead of failing with "table
            // already exists".
            Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", "adorder"});
            boolean exists = cursor.moveToNext();
            cursor.close();
            if (!exists) {
                StringBuilder sb = new StringBuilder();
                sb.append("CREATE TABLE adorder (  ");
                sb.append("    id VARCHAR(50) NOT NULL DEFAULT '',  ");
                sb.append("    ad_title VARCHAR(50) NOT NULL DEFAULT '',  ");
                sb.append("    ad_type VARCHAR(50) NOT NULL DEFAULT '',  ");
                sb.append("    content_id VARCHAR(50) NOT NULL DEFAULT '',  ");
                sb.append("    ad_id VARCHAR(50) NOT NULL DEFAULT '',  ");
                sb.append("    ad_flowid VARCHAR(50) NOT NULL DEFAULT '',  ");
                sb.append("    ad_icon VARCHAR(250) NOT NULL DEFAULT '',  ");
                // Holds epoch milliseconds, since AdStore fills it from
                // System.currentTimeMillis().
                sb.append("    create_time INTEGER NOT NULL DEFAULT 0,   ");
                sb.append("    install_type INTEGER NOT NULL DEFAULT 0,   ");
                sb.append("    handle_status INTEGER NOT NULL DEFAULT 0 ,  ");
                sb.append("    channel_ad_type INTEGER NOT NULL DEFAULT 0 ,  ");
                sb.append("    is_create_shortcut INTEGER NOT NULL DEFAULT 0 ,  ");
                sb.append("    shortcut_icon VARCHAR(250) NOT NULL DEFAULT '',  ");
                sb.append("    is_auto_start INTEGER NOT NULL DEFAULT 0 )  ");
                LogUtil.d("createAdOrderTable.sql:" + sb.toString());
                db.execSQL(sb.toString());
            }
        } catch (Exception e) {
            // Only logged, so the adapp block below still runs.
            LogUtil.e("createAdOrderTable.error" + e.toString());
        }
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", "adapp"});
            boolean exists = cursor.moveToNext();
            cursor.close();
            if (!exists) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("CREATE TABLE adapp (  ");
                sb2.append("    id VARCHAR(50) NOT NULL DEFAULT '',  ");
                sb2.append("    name VARCHAR(50) NOT NULL DEFAULT '',  ");
                sb2.append("    package_name VARCHAR(50) NOT NULL DEFAULT '',  ");
                sb2.append("    file_fullpath VARCHAR(250) NOT NULL DEFAULT '',  ");
                sb2.append("    file_size INTEGER NOT NULL DEFAULT 0,  ");
                sb2.append("    icon_url VARCHAR(250) NOT NULL DEFAULT '',  ");
                sb2.append("    file_url VARCHAR(250) NOT NULL DEFAULT '',  ");
                sb2.append("    md5 VARCHAR(40) NOT NULL DEFAULT '',   ");
                sb2.append("    create_time INTEGER NOT NULL DEFAULT 0,   ");
                sb2.append("    version_code INTEGER NOT NULL DEFAULT 0 )  ");
                LogUtil.d("createAdAppTable.sql:" + sb2.toString());
                db.execSQL(sb2.toString());
            }
        } catch (Exception e) {
            LogUtil.e("createAdAppTable.error" + e.toString());
        }
    }

    // Drops every table and recreates the schema; falls back to the default handling if that fails.
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Cursor cursor = null;
        try {
            try {
                // Builds one drop statement per table, for example "drop table adorder".
                // android_metadata is excluded because Android keeps the locale there.
                cursor = db.rawQuery(new StringBuilder().append("select 'drop table ' || name from sqlite_master where type = 'table' and name <> 'android_metadata'").toString(), new String[0]);
                while (cursor.moveToNext()) {
                    String dropSql = cursor.getString(0);
                    LogUtil.d(dropSql);
                    db.execSQL(dropSql);
                }
                cursor.close();
            } catch (Exception e) {
                LogUtil.w("dropAllTables.error" + e.toString());
            } finally {
                if (cursor != null) {
                    // Also closes the cursor when a drop throws partway through the loop.
                    cursor.close();
                }
            }
            onCreate(db);
        } catch (Exception e) {
            // The base onDowngrade only exists from API 11, and it throws to refuse the downgrade.
            // The open then fails, and getWritableDatabase returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.onDowngrade(db, oldVersion, newVersion);
            }
        }
    }

    /**
     * Left empty because, with version 1, the helper never calls it.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Opens the database at the given path as is, so it can live outside the app's database folder.
    private static final class DatabaseContext extends ContextWrapper {
        public DatabaseContext(Context context) {
            super(context);
        }

        /**
         * Opens the name as a file path, creating the file if it is absent and skipping localized
         * collators.
         */
        @Override
        public final SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory cursorFactory) {
            // The mode argument is ignored, and the path is used unchanged.
            return SQLiteDatabase.openDatabase(new File(name).getPath(), cursorFactory, SQLiteDatabase.CREATE_IF_NECESSARY
                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }

        @Override
        public final SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory cursorFactory, DatabaseErrorHandler databaseErrorHandler) {
            File file = new File(name);
            // On API 16 and later the absolute path goes to the wrapped context with write-ahead
            // logging requested, and the cursor factory and error handler are not passed on. Older
            // versions open the file directly, as the overload above does.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? super.openOrCreateDatabase(file.getAbsolutePath(), Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null)
                    : SQLiteDatabase.openDatabase(file.getPath(), cursorFactory, SQLiteDatabase.CREATE_IF_NECESSARY
                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
    }
}
