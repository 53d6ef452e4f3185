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

/**
 * Helper for the ad database: one file holding the adorder and adapp tables, at schema version 1.
 */
public final class AdDatabaseHelper extends SQLiteOpenHelper {
    private SoftReference<Context> contextRef;

    /**
     * When z is true the file is created inside directory str2 through DatabaseContext, e.g. str2
     * "/data/x" gives "/data/x/com.matchvs.union.ad". Otherwise the bare name goes into the app's
     * default database folder.
     */
    public AdDatabaseHelper(Context context, String str2, boolean z) {
        super(z ? new DatabaseContext(context) : context, z ? new File(str2, "com.matchvs.union.ad").getPath() : "com.matchvs.union.ad", null, 1);
        // Keeps only the application context, held softly, so the caller's own context is not
        // retained.
        this.contextRef = new SoftReference<>(context.getApplicationContext());
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase sQLiteDatabase = null;
        if (this.contextRef != null) {
            this.contextRef.get();
        }
        try {
            sQLiteDatabase = super.getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
        } catch (SQLiteFullException e2) {
        } catch (SQLiteDiskIOException e3) {
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        return sQLiteDatabase;
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase sQLiteDatabase) {
        try {
            // Checks sqlite_master before each CREATE, so running this again over an existing
            // table does nothing. onDowngrade depends on that when some drops failed.
            Cursor cursor = sQLiteDatabase.rawQuery("SELECT * FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", "adorder"});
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
                sb.append("    create_time INTEGER NOT NULL DEFAULT 0,   ");
                sb.append("    install_type INTEGER NOT NULL DEFAULT 0,   ");
                sb.append("    handle_status INTEGER NOT NULL DEFAULT 0 ,  ");
                sb.append("    channel_ad_type INTEGER NOT NULL DEFAULT 0 ,  ");
                sb.append("    is_create_shortcut INTEGER NOT NULL DEFAULT 0 ,  ");
                sb.append("    shortcut_icon VARCHAR(250) NOT NULL DEFAULT '',  ");
                sb.append("    is_auto_start INTEGER NOT NULL DEFAULT 0 )  ");
                LogUtil.d("createAdOrderTable.sql:" + sb.toString());
                sQLiteDatabase.execSQL(sb.toString());
            }
        } catch (Exception e) {
            LogUtil.e("createAdOrderTable.error" + e.toString());
        }
        // Each table has its own try, so a failure on adorder still lets adapp be created.
        try {
            Cursor cursor = sQLiteDatabase.rawQuery("SELECT * FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", "adapp"});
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
                sQLiteDatabase.execSQL(sb2.toString());
            }
        } catch (Exception e2) {
            LogUtil.e("createAdAppTable.error" + e2.toString());
        }
    }

    // Drops every table and recreates the schema; falls back to the default handling if that fails.
    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onDowngrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        Cursor cursor = null;
        try {
            try {
                // Produces one statement per table, e.g. table adorder yields "drop table
                // adorder". android_metadata is left out because Android manages it.
                cursor = sQLiteDatabase.rawQuery(new StringBuilder().append("select 'drop table ' || name from sqlite_master where type = 'table' and name <> 'android_metadata'").toString(), new String[0]);
                while (cursor.moveToNext()) {
                    String string = cursor.getString(0);
                    LogUtil.d(string);
                    sQLiteDatabase.execSQL(string);
                }
                cursor.close();
            } catch (Exception e) {
                LogUtil.w("dropAllTables.error" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Runs even when dropping failed part way, which relies on onCreate skipping tables
            // that still exist.
            onCreate(sQLiteDatabase);
        } catch (Exception e2) {
            // The framework's default onDowngrade is only called from API level 11 on.
            if (Build.VERSION.SDK_INT >= 11) {
                super.onDowngrade(sQLiteDatabase, i, i2);
            }
        }
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
    }

    // Opens the database at the given path as is, so it can live outside the app's database folder.
    private static final class DatabaseContext extends ContextWrapper {
        public DatabaseContext(Context context) {
            super(context);
        }

        @Override // android.content.ContextWrapper, android.content.Context
        public final SQLiteDatabase openOrCreateDatabase(String str, int i, SQLiteDatabase.CursorFactory cursorFactory) {
            // The mode argument i is ignored, and the path is used unchanged.
            return SQLiteDatabase.openDatabase(new File(str).getPath(), cursorFactory, 268435472);
        }

        @Override // android.content.ContextWrapper, android.content.Context
        public final SQLiteDatabase openOrCreateDatabase(String str, int i, SQLiteDatabase.CursorFactory cursorFactory, DatabaseErrorHandler databaseErrorHandler) {
            File file = new File(str);
            // Above API level 15 this delegates with the absolute path, dropping the cursor
            // factory and error handler. Older levels open the path directly.
            return Build.VERSION.SDK_INT > 15 ? super.openOrCreateDatabase(file.getAbsolutePath(), 8, null) : SQLiteDatabase.openDatabase(file.getPath(), cursorFactory, 268435472);
        }
    }
}
