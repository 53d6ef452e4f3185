package com.renvanex.display.und.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renvanex.display.und.vo.AdAppInfo;
import com.renvanex.display.und.vo.AdOrderInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;

/**
 * Process-wide singleton. helper is public and must be assigned before use; while it is null,
 * every method stores nothing or returns an empty list.
 */
public final class AdStore {
    private static AdStore instance = new AdStore();
    public AdDatabaseHelper helper;

    private AdStore() {
    }

    public static AdStore getInstance() {
        return instance;
    }

    /**
     * Returns the first adapp row with this id, or null when there is no row or the query throws.
     * create_time, column 8, is selected but not read.
     */
    private static AdAppInfo queryAdAppInfo(SQLiteDatabase sQLiteDatabase, String str) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select id, name, package_name, file_fullpath, file_size, ");
            sb.append(" icon_url, file_url, md5, create_time, version_code ");
            sb.append("from adapp where id = ?");
            LogUtil.d("queryAdAppInfo.querySql:" + sb.toString());
            Cursor rawQuery = sQLiteDatabase.rawQuery(sb.toString(), new String[]{str});
            if (rawQuery.moveToNext()) {
                AdAppInfo adAppInfo = new AdAppInfo();
                adAppInfo.setAppId(rawQuery.getString(0));
                adAppInfo.setName(rawQuery.getString(1));
                adAppInfo.setPackageName(rawQuery.getString(2));
                adAppInfo.setFileFullPath(rawQuery.getString(3));
                adAppInfo.setSize(rawQuery.getInt(4));
                adAppInfo.setIcon(rawQuery.getString(5));
                adAppInfo.setDownloadUrl(rawQuery.getString(6));
                adAppInfo.setMd5(rawQuery.getString(7));
                adAppInfo.setVersionCode(rawQuery.getInt(9));
                rawQuery.close();
                return adAppInfo;
            }
            rawQuery.close();
        } catch (Exception e) {
            LogUtil.e("queryAdAppInfo.error" + e.getMessage());
        }
        return null;
    }

    /**
     * Stores nothing unless helper is set, the order is non-null and its order id is non-empty.
     * create_time is always the current time, not a value from the order.
     */
    public final void saveAdOrder(AdOrderInfo adOrderInfo) {
        if (this.helper != null && adOrderInfo != null && !TextUtils.isEmpty(adOrderInfo.getAdOrderId())) {
            SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
            if (adOrderInfo != null) {
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("insert or replace into  adorder  ");
                    sb.append("( id, ad_title, ad_type, content_id, ad_id, ");
                    sb.append("  ad_flowid, ad_icon, create_time, install_type, ");
                    sb.append("  handle_status, channel_ad_type, is_create_shortcut, shortcut_icon, is_auto_start ) ");
                    sb.append("values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                    LogUtil.d("createAdOrderTable.insert:" + sb.toString());
                    writableDatabase.execSQL(sb.toString(), new Object[]{adOrderInfo.getAdOrderId(), adOrderInfo.getAdOrderTitle(), Integer.valueOf(adOrderInfo.getAdType()), adOrderInfo.getContentId(), adOrderInfo.getChannelAdId(), adOrderInfo.getFlowId(), adOrderInfo.getAdIcon(), Long.valueOf(System.currentTimeMillis()), Integer.valueOf(adOrderInfo.getInstallType()), Integer.valueOf(adOrderInfo.getHandleStatus()), Integer.valueOf(adOrderInfo.getChannelAdType()), Integer.valueOf(adOrderInfo.getIsCreateShortcut()), adOrderInfo.getAdShortcutIcon(), Integer.valueOf(adOrderInfo.getIsAutoStart())});
                } catch (Exception e) {
                    LogUtil.e("insertAdOrder.error : " + e.getMessage());
                }
            }
            if (adOrderInfo != null) {
                // Only type 1 writes extra data, into adapp. The web, video and music branches
                // read their info object but store nothing.
                switch (adOrderInfo.getAdType()) {
                    case 1:
                        AdAppInfo adAppInfo = adOrderInfo.getAdAppInfo();
                        if (adAppInfo != null) {
                            try {
                                StringBuilder sb2 = new StringBuilder();
                                sb2.append("insert or replace into  adapp  ");
                                sb2.append("( id, name, package_name, file_fullpath, file_size, ");
                                sb2.append("  icon_url, file_url, md5, create_time, version_code ) ");
                                sb2.append("values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                                LogUtil.d("insertAdApp.insert:" + sb2.toString());
                                // queryAdOrders finds this row by the order's content_id, so the
                                // order's content id must equal the app id for the app info to be
                                // read back.
                                writableDatabase.execSQL(sb2.toString(), new Object[]{adAppInfo.getAppId(), adAppInfo.getName(), adAppInfo.getPackageName(), adAppInfo.getFileFullPath(), Long.valueOf(adAppInfo.getSize()), adAppInfo.getIcon(), adAppInfo.getDownloadUrl(), adAppInfo.getMd5(), Long.valueOf(System.currentTimeMillis()), Integer.valueOf(adAppInfo.getVersionCode())});
                            } catch (Exception e2) {
                                LogUtil.e("insertAdApp.error : " + e2.getMessage());
                            }
                        }
                        break;
                    case 2:
                    case 5:
                        adOrderInfo.getAdWebInfo();
                        break;
                    case 3:
                        adOrderInfo.getAdVideoInfo();
                        break;
                    case 4:
                        adOrderInfo.getAdMusicInfo();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Orders come back newest first by create_time. An empty list is returned when helper is null.
     * If a query throws, the orders collected before the error are returned.
     */
    public final List<AdOrderInfo> queryAdOrders() {
        List<AdOrderInfo> arrayList = new ArrayList<>();
        if (this.helper == null) {
            return arrayList;
        }
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select id, ad_title, ad_type, content_id,  ");
            sb.append("ad_id, ad_flowid, ad_icon, create_time,  ");
            sb.append("install_type, handle_status, channel_ad_type, is_create_shortcut, ");
            sb.append("shortcut_icon, is_auto_start ");
            sb.append("from adorder order by create_time desc");
            LogUtil.d("queryAdOrderList.querySql:" + sb.toString());
            Cursor rawQuery = writableDatabase.rawQuery(sb.toString(), null);
            while (rawQuery.moveToNext()) {
                AdOrderInfo adOrderInfo = new AdOrderInfo();
                adOrderInfo.setAdOrderId(rawQuery.getString(0));
                adOrderInfo.setAdOrderTitle(rawQuery.getString(1));
                adOrderInfo.setAdType(rawQuery.getInt(2));
                adOrderInfo.setChannelAdId(rawQuery.getString(4));
                adOrderInfo.setFlowId(rawQuery.getString(5));
                adOrderInfo.setAdIcon(rawQuery.getString(6));
                adOrderInfo.setInstallType(rawQuery.getInt(8));
                adOrderInfo.setHandleStatus(rawQuery.getInt(9));
                adOrderInfo.setChannelAdType(rawQuery.getInt(10));
                adOrderInfo.setIsCreateShortcut(rawQuery.getInt(11));
                adOrderInfo.setAdShortcutIcon(rawQuery.getString(12));
                adOrderInfo.setIsAutoStart(rawQuery.getInt(13));
                // content_id is not copied onto the order. It serves only as the adapp key for
                // type 1.
                String string = rawQuery.getString(3);
                switch (adOrderInfo.getAdType()) {
                    case 1:
                        adOrderInfo.setAdAppInfo(queryAdAppInfo(writableDatabase, string));
                        break;
                    case 2:
                    case 5:
                        // Nothing is persisted for these types, so their info is always null after
                        // a reload.
                        adOrderInfo.setAdWebInfo(null);
                        break;
                    case 3:
                        adOrderInfo.setAdVideoInfo(null);
                        break;
                    case 4:
                        adOrderInfo.setAdMusicInfo(null);
                        break;
                    default:
                        break;
                }
                arrayList.add(adOrderInfo);
            }
            rawQuery.close();
            return arrayList;
        } catch (Exception e) {
            LogUtil.e("queryAdOrderList.error" + e.getMessage());
            return arrayList;
        }
    }

    /**
     * Changes only handle_status on rows whose id matches, and no row matching is a silent no-op.
     * A null argument ends in the caught and logged exception.
     */
    public final void updateAdOrderHandleStatus(AdOrderInfo adOrderInfo) {
        if (this.helper != null) {
            SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("update adorder set ");
                sb.append("handle_status = ? ");
                sb.append("where id = ?");
                LogUtil.d("updateAdOrderHandleStatus.update:" + sb.toString());
                writableDatabase.execSQL(sb.toString(), new Object[]{Integer.valueOf(adOrderInfo.getHandleStatus()), adOrderInfo.getAdOrderId()});
            } catch (Exception e) {
                LogUtil.e("updateAdOrderHandleStatus.error" + e.getMessage());
            }
        }
    }
}
