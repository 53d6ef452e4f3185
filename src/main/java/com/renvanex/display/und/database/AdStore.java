/*
 * Singleton that stores ad orders and their app details, working through an AdDatabaseHelper that
 * callers must put in the public helper field first. While helper is null every method does
 * nothing, and queryAdOrders returns an empty list. saveAdOrder writes a row to adorder and, for
 * app ads, a row to adapp. queryAdOrders reads the orders newest first and rejoins the app details
 * by matching content_id to adapp.id. The link survives only when an order's contentId equals its
 * app's appId. SQL errors are logged and never thrown to the caller.
 */
package com.renvanex.display.und.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renvanex.display.und.vo.AdAppInfo;
import com.renvanex.display.und.vo.AdOrderInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;

public final class AdStore {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static AdStore instance = new AdStore();
    /**
     * Assigned from outside this class.
     */
    public AdDatabaseHelper helper;

    private AdStore() {
    }

    public static AdStore getInstance() {
        return instance;
    }

    /**
     * Returns the first adapp row with this id, or null when there is no match or an exception is
     * caught. Index 8, create_time, is selected but never copied, which is why the next index read
     * is 9, version_code.
     */
    private static AdAppInfo queryAdAppInfo(SQLiteDatabase db, String appId) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select id, name, package_name, file_fullpath, file_size, ");
            sb.append(" icon_url, file_url, md5, create_time, version_code ");
            sb.append("from adapp where id = ?");
            LogUtil.d("queryAdAppInfo.querySql:" + sb.toString());
            Cursor cursor = db.rawQuery(sb.toString(), new String[]{appId});
            if (cursor.moveToNext()) {
                AdAppInfo adAppInfo = new AdAppInfo();
                adAppInfo.setAppId(cursor.getString(0));
                adAppInfo.setName(cursor.getString(1));
                adAppInfo.setPackageName(cursor.getString(2));
                adAppInfo.setFileFullPath(cursor.getString(3));
                adAppInfo.setSize(cursor.getInt(4));
                adAppInfo.setIcon(cursor.getString(5));
                adAppInfo.setDownloadUrl(cursor.getString(6));
                adAppInfo.setMd5(cursor.getString(7));
                adAppInfo.setVersionCode(cursor.getInt(9));
                cursor.close();
                return adAppInfo;
            }
            cursor.close();
        } catch (Exception e) {
            LogUtil.e("queryAdAppInfo.error" + e.getMessage());
        }
        return null;
    }

    /**
     * Skips the save when there is no helper, no order, or an empty order id. If the helper
     * returns a null database, the execSQL calls below throw, and the exception is caught and
     * logged.
     */
    public final void saveAdOrder(AdOrderInfo adOrderInfo) {
        if (this.helper != null && adOrderInfo != null && !TextUtils.isEmpty(adOrderInfo.getAdOrderId())) {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            if (adOrderInfo != null) {
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("insert or replace into  adorder  ");
                    sb.append("( id, ad_title, ad_type, content_id, ad_id, ");
                    sb.append("  ad_flowid, ad_icon, create_time, install_type, ");
                    sb.append("  handle_status, channel_ad_type, is_create_shortcut, shortcut_icon, is_auto_start ) ");
                    sb.append("values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                    LogUtil.d("createAdOrderTable.insert:" + sb.toString());
                    // The arguments follow the column list one for one. create_time is the moment
                    // of saving, not a value from the order, and this time sets the newest-first
                    // order in queryAdOrders.
                    db.execSQL(sb.toString(), new Object[]{adOrderInfo.getAdOrderId(), adOrderInfo.getAdOrderTitle(), adOrderInfo.getAdType(), adOrderInfo.getContentId(), adOrderInfo.getChannelAdId(), adOrderInfo.getFlowId(), adOrderInfo.getAdIcon(), System.currentTimeMillis(), adOrderInfo.getInstallType(), adOrderInfo.getHandleStatus(), adOrderInfo.getChannelAdType(), adOrderInfo.getIsCreateShortcut(), adOrderInfo.getAdShortcutIcon(), adOrderInfo.getIsAutoStart()});
                } catch (Exception e) {
                    LogUtil.e("insertAdOrder.error : " + e.getMessage());
                }
            }
            if (adOrderInfo != null) {
                // Only app ads write to a second table. Every other type stores nothing beyond the
                // adorder row.
                switch (adOrderInfo.getAdType()) {
                    case AdOrderInfo.AD_TYPE_APP:
                        AdAppInfo adAppInfo = adOrderInfo.getAdAppInfo();
                        if (adAppInfo != null) {
                            try {
                                StringBuilder sb2 = new StringBuilder();
                                sb2.append("insert or replace into  adapp  ");
                                sb2.append("( id, name, package_name, file_fullpath, file_size, ");
                                sb2.append("  icon_url, file_url, md5, create_time, version_code ) ");
                                sb2.append("values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                                LogUtil.d("insertAdApp.insert:" + sb2.toString());
                                // create_time is set to the save time here too, and the adapp id
                                // is taken from getAppId.
                                db.execSQL(sb2.toString(), new Object[]{adAppInfo.getAppId(), adAppInfo.getName(), adAppInfo.getPackageName(), adAppInfo.getFileFullPath(), adAppInfo.getSize(), adAppInfo.getIcon(), adAppInfo.getDownloadUrl(), adAppInfo.getMd5(), System.currentTimeMillis(), adAppInfo.getVersionCode()});
                            } catch (Exception e) {
                                LogUtil.e("insertAdApp.error : " + e.getMessage());
                            }
                        }
                        break;
                    case AdOrderInfo.AD_TYPE_WEB:
                    case AdOrderInfo.AD_TYPE_LINK:
                        adOrderInfo.getAdWebInfo();
                        break;
                    case AdOrderInfo.AD_TYPE_VIDEO:
                        adOrderInfo.getAdVideoInfo();
                        break;
                    case AdOrderInfo.AD_TYPE_MUSIC:
                        adOrderInfo.getAdMusicInfo();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The result is never null. On an error partway through, it holds the orders read before the
     * failure. For example, if the third row fails, two orders come back.
     */
    public final List<AdOrderInfo> queryAdOrders() {
        List<AdOrderInfo> orders = new ArrayList<>();
        if (this.helper == null) {
            return orders;
        }
        SQLiteDatabase db = this.helper.getWritableDatabase();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select id, ad_title, ad_type, content_id,  ");
            sb.append("ad_id, ad_flowid, ad_icon, create_time,  ");
            sb.append("install_type, handle_status, channel_ad_type, is_create_shortcut, ");
            sb.append("shortcut_icon, is_auto_start ");
            sb.append("from adorder order by create_time desc");
            LogUtil.d("queryAdOrderList.querySql:" + sb.toString());
            Cursor cursor = db.rawQuery(sb.toString(), null);
            while (cursor.moveToNext()) {
                AdOrderInfo adOrderInfo = new AdOrderInfo();
                // Indexes follow the select list, 0 for id through 13 for is_auto_start.
                // create_time at index 7 is not copied.
                adOrderInfo.setAdOrderId(cursor.getString(0));
                adOrderInfo.setAdOrderTitle(cursor.getString(1));
                adOrderInfo.setAdType(cursor.getInt(2));
                adOrderInfo.setChannelAdId(cursor.getString(4));
                adOrderInfo.setFlowId(cursor.getString(5));
                adOrderInfo.setAdIcon(cursor.getString(6));
                adOrderInfo.setInstallType(cursor.getInt(8));
                adOrderInfo.setHandleStatus(cursor.getInt(9));
                adOrderInfo.setChannelAdType(cursor.getInt(10));
                adOrderInfo.setIsCreateShortcut(cursor.getInt(11));
                adOrderInfo.setAdShortcutIcon(cursor.getString(12));
                adOrderInfo.setIsAutoStart(cursor.getInt(13));
                // content_id is not set on the order; it is only the key for the adapp lookup.
                String contentId = cursor.getString(3);
                switch (adOrderInfo.getAdType()) {
                    case AdOrderInfo.AD_TYPE_APP:
                        // Runs a second query on the same database while the outer cursor is still
                        // open. The result is null when no adapp row matches.
                        adOrderInfo.setAdAppInfo(queryAdAppInfo(db, contentId));
                        break;
                    case AdOrderInfo.AD_TYPE_WEB:
                    case AdOrderInfo.AD_TYPE_LINK:
                        // These types store no details, so their info is always reset to null on
                        // load.
                        adOrderInfo.setAdWebInfo(null);
                        break;
                    case AdOrderInfo.AD_TYPE_VIDEO:
                        adOrderInfo.setAdVideoInfo(null);
                        break;
                    case AdOrderInfo.AD_TYPE_MUSIC:
                        adOrderInfo.setAdMusicInfo(null);
                        break;
                    default:
                        break;
                }
                orders.add(adOrderInfo);
            }
            cursor.close();
            return orders;
        } catch (Exception e) {
            LogUtil.e("queryAdOrderList.error" + e.getMessage());
            return orders;
        }
    }

    /**
     * Changes only handle_status, on every row whose id matches, and does nothing when no row
     * matches. A null order throws inside the try block and is only logged.
     */
    public final void updateAdOrderHandleStatus(AdOrderInfo adOrderInfo) {
        if (this.helper != null) {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("update adorder set ");
                sb.append("handle_status = ? ");
                sb.append("where id = ?");
                LogUtil.d("updateAdOrderHandleStatus.update:" + sb.toString());
                db.execSQL(sb.toString(), new Object[]{adOrderInfo.getHandleStatus(), adOrderInfo.getAdOrderId()});
            } catch (Exception e) {
                LogUtil.e("updateAdOrderHandleStatus.error" + e.getMessage());
            }
        }
    }
}
