/*
 * Entry point of the ad SDK. init reads the host's manifest ids, sets file paths and starts the
 * HTTP library, network watcher, store and app manager; it then reloads stored app orders, starts
 * the download engine, asks for the ad source and reports the app start. Every request to the ad
 * server shares the body fields built by newParams. Orders live in adOrders, which UndAppManager
 * also reads through findAdOrder, and updateHandleStatus stores each step and sends a matching
 * event to ReportManager. handleAdOrder turns a clicked order into a launch, install, download,
 * web page or media player.
 */
package com.renvanex.display.und.managers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.renvanex.display.und.activity.WebActivity;
import com.renvanex.display.und.app.UndAppManager;
import com.renvanex.display.und.config.AppConfig;
import com.renvanex.display.und.config.RequestUrlConfig;
import com.renvanex.display.und.database.AdDatabaseHelper;
import com.renvanex.display.und.database.AdStore;
import com.renvanex.display.und.download.DownloadManager;
import com.renvanex.display.und.report.ReportManager;
import com.renvanex.display.und.report.UndEvent;
import com.renvanex.display.und.response.Response;
import com.renvanex.display.und.utils.DeviceBasicUtils;
import com.renvanex.display.und.vo.ADSource;
import com.renvanex.display.und.vo.AdAppInfo;
import com.renvanex.display.und.vo.AdInfo;
import com.renvanex.display.und.vo.AdOrderInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * The SDK's start and the orders in hand: asks the ad server for lists and orders, records what
 * happens to each order and hands clicked orders over by ad type.
 */
public final class AdOrderManager {

    private static AdOrderManager instance = new AdOrderManager();

    /**
     * Set only by init and used for every later Intent and report; canShowAd tests it to tell
     * whether init has run.
     */
    public Context mContext;
    /**
     * The ad source id from URL_GET_ADSOURCE; 0 shows the union ad, others the plug-in's.
     */
    public int loadCount;
    /**
     * Orders shown or in hand.
     */
    public List<AdOrderInfo> adOrders = new CopyOnWriteArrayList<>();

    private AdOrderManager() {
    }

    public static AdOrderManager getInstance() {
        return instance;
    }

    /**
     * The SDK's start, called once by the host app. The app id and CP id come from the
     * &lt;meta-data&gt; UND_APPID and UND_CPID of the host's AndroidManifest.xml.
     */
    public void init(Context context) {
        // The application context outlives any Activity that calls init, and it is cast to
        // Application for x.Ext.init below.
        mContext = context.getApplicationContext();
        try {
            Bundle metaData = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                // When the manifest has no metadata at all, the AppConfig ids are left untouched.
                AppConfig.sAppId = metaValue(metaData, "UND_APPID");
                AppConfig.sCpId = metaValue(metaData, "UND_CPID");
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("init " + e.getMessage());
        }
        File sdDir = mContext.getExternalFilesDir(null);
        AppConfig.sAppRootFilePath = mContext.getFilesDir().getPath();
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // dir is then used for downloads too.
        AppConfig.sSD_FilePath = (sdDir == null) ? AppConfig.sAppRootFilePath : sdDir.getPath();
        x.Ext.init((Application) mContext);
        x.Ext.setDebug(AppConfig.sIsDebug);
        NetWorkManager.getInstance().init(mContext);
        // The helper must be set before the query below and before UndAppManager or the download
        // engine use the store.
        AdStore.getInstance().helper = new AdDatabaseHelper(mContext, AppConfig.sAppRootFilePath, false);
        UndAppManager.getInstance().init(mContext, new File(AppConfig.sSD_FilePath, "download").getPath());
        // The store gives back the content of app orders only; the others are asked for again.
        // Each id is held once, from its newest row, which comes first.
        // Apps still downloading are held again before the engine restores their downloads.
        for (AdOrderInfo order : AdStore.getInstance().queryAdOrders()) {
            if (order.getAdAppInfo() != null && findAdOrder(order.getAdOrderId()) == null) {
                adOrders.add(order);
                if (order.getHandleStatus() == AdOrderInfo.HANDLE_STATUS_ADD_DOWNLOAD) {
                    UndAppManager.getInstance().mDownloadApps.add(order.getAdAppInfo());
                }
            }
        }
        DownloadManager.getInstance().init(mContext);
        // Asynchronous; until it answers with success, loadCount keeps its default of 0.
        requestAdSource();
        ReportManager.getInstance().reportAppStartUp(mContext);
    }

    /**
     * A number in the manifest arrives as an Integer; a missing key gives "".
     */
    private static String metaValue(Bundle metaData, String key) {
        // Bundle.get is used rather than getString, because getString returns null for a value
        // that is not a String.
        Object value = metaData.get(key);
        return (value == null) ? "" : value.toString();
    }

    private RequestParams newParams(Context context, String uri) {
        // Every request carries the channel ids from AppConfig, the Wi-Fi MAC, the Android ID, the
        // host package and the SDK version; callers add their own fields afterwards.
        RequestParams params = new RequestParams();
        params.setUri(uri);
        params.addBodyParameter("channelAppId", AppConfig.sAppId);
        params.addBodyParameter("channelDevId", AppConfig.sCpId);
        params.addBodyParameter("mac", DeviceBasicUtils.getWifiMacAddress(context));
        params.addBodyParameter("deviceId", DeviceBasicUtils.getDeviceId(context));
        params.addBodyParameter("channelPkg", context.getPackageName());
        params.addBodyParameter("sdkVersion", AppConfig.SDK_VERSION);
        return params;
    }

    private void requestAdSource() {
        x.http().post(newParams(mContext, RequestUrlConfig.URL_GET_ADSOURCE),
                new Callback.CommonCallback<Response<ADSource>>() {
                    @Override
                    public void onSuccess(Response<ADSource> result) {
                        // Only a success code with data changes loadCount; errors or empty data
                        // keep the previous value.
                        if (result.code == 0 && result.data != null) {
                            loadCount = result.data.sourceId;
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        LogUtil.e("requestAdSource.onError", ex);
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    /**
     * True once init has run.
     */
    public boolean canShowAd(int type) {
        return mContext != null;
    }

    public Callback.Cancelable requestAdList(Context context, String adId, int type,
                                             Callback.CommonCallback<Response<AdInfo>> callback) {
        // Asks for the first page.
        return requestAdList(context, adId, type, 1, callback);
    }

    /**
     * Asks for one page of up to 10 orders; pageNum starts at 1.
     */
    public Callback.Cancelable requestAdList(Context context, String adId, int type, int pageNum,
                                             Callback.CommonCallback<Response<AdInfo>> callback) {
        RequestParams params = newParams(context, RequestUrlConfig.URL_GET_ADLIST);
        params.addBodyParameter("channelAdId", adId);
        //广告类型
        params.addBodyParameter("channelAdType", String.valueOf(type));
        params.addBodyParameter("pageNum", String.valueOf(pageNum));
        params.addBodyParameter("pageSize", "10");
        params.addBodyParameter("model", Build.MODEL);
        return x.http().post(params, callback);
    }

    /**
     * Hands the callback a Response whose data is an AdOrderInfo.
     */
    public Callback.Cancelable requestAdOrderInfo(Context context, String adOrderId, final Callback.CommonCallback callback) {
        RequestParams params = newParams(context, RequestUrlConfig.URL_GET_ADAPPINFO);
        params.addBodyParameter("adOrderId", adOrderId);
        // The typed wrapper gives the JSON parser the result type Response<AdOrderInfo>, which the
        // raw callback passed in does not carry. Each of the four events is forwarded to it
        // unchanged.
        return x.http().post(params, new Callback.CommonCallback<Response<AdOrderInfo>>() {
            @Override
            public void onSuccess(Response<AdOrderInfo> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.onError(ex, isOnCallback);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                callback.onCancelled(cex);
            }

            @Override
            public void onFinished() {
                callback.onFinished();
            }
        });
    }

    /**
     * Keeps the order once, in place of a held copy with its id, saves it and records the show.
     */
    public void addAdOrder(AdOrderInfo order) {
        AdOrderInfo held = findAdOrder(order.getAdOrderId());
        // References are compared. Re-adding the object already held does nothing, so repeated
        // shows of one order are saved and reported once. A different object with the same id,
        // such as a copy restored from the store, is replaced. When none is held, held is null and
        // remove does nothing.
        if (held != order) {
            adOrders.remove(held);
            adOrders.add(order);
            AdStore.getInstance().saveAdOrder(order);
            updateHandleStatus(order, AdOrderInfo.HANDLE_STATUS_SHOW);
        }
    }

    public void removeAdOrder(AdOrderInfo order) {
        adOrders.remove(order);
    }

    public AdOrderInfo findAdOrder(String adOrderId) {
        for (AdOrderInfo order : adOrders) {
            // Orders with a null id never match, and a null adOrderId matches nothing, since
            // equals(null) is false.
            if (order.getAdOrderId() != null && order.getAdOrderId().equals(adOrderId)) {
                return order;
            }
        }
        return null;
    }

    /**
     * Sets and stores the status, and reports the action it stands for.
     */
    public void updateHandleStatus(AdOrderInfo order, int status) {
        // The status is set on the object first, because the store call receives only the order.
        order.setHandleStatus(status);
        AdStore.getInstance().updateAdOrderHandleStatus(order);
        UndEvent event = new UndEvent();
        // Any status without a case in actionOf is reported as ACTION_ONCLICK.
        event.setAction(actionOf(status));
        event.setAdId(order.getChannelAdId());
        event.setAdFlowId(order.getFlowId());
        event.setAdContentType(order.getAdType());
        event.setAdOrderId(order.getAdOrderId());
        event.setChannelAdType(order.getChannelAdType());
        ReportManager.getInstance().reportAdEvent(mContext, event);
    }

    private static String actionOf(int status) {
        switch (status) {
            case AdOrderInfo.HANDLE_STATUS_SHOW:
                return UndEvent.ACTION_SHOW;
            case AdOrderInfo.HANDLE_STATUS_ADD_DOWNLOAD:
                return UndEvent.ACTION_ADD_DOWNLOAD;
            case AdOrderInfo.HANDLE_STATUS_DOWNLOADED:
                return UndEvent.ACTION_DOWNLOADED;
            case AdOrderInfo.HANDLE_STATUS_INSTALL:
                return UndEvent.ACTION_INSTALL;
            case AdOrderInfo.HANDLE_STATUS_START:
                return UndEvent.ACTION_START;
            case AdOrderInfo.HANDLE_STATUS_OPEN:
                return UndEvent.ACTION_OPEN;
            case AdOrderInfo.HANDLE_STATUS_PLAY:
                return UndEvent.ACTION_PLAY;
            case AdOrderInfo.HANDLE_STATUS_CLOSE:
                return UndEvent.ACTION_CLOSE;
            case AdOrderInfo.HANDLE_STATUS_CREATE_SHORTCUT:
                return UndEvent.ACTION_CREATE_SHORTCUT;
            default:
                return UndEvent.ACTION_ONCLICK;
        }
    }

    /**
     * Hands a clicked order over by ad type; mobileAllowed lets its download use mobile data.
     */
    public void handleAdOrder(AdOrderInfo order, boolean mobileAllowed) {
        switch (order.getAdType()) {
            case AdOrderInfo.AD_TYPE_APP:
                // Download type 2 opens the app's detail page instead of downloading.
                if (order.getAdAppInfo().getDownloadType() == 2) {
                    openWeb(order.getAdAppInfo().getDetailUrl());
                } else {
                    startDownload(order, mobileAllowed);
                }
                break;
            case AdOrderInfo.AD_TYPE_WEB:
            case AdOrderInfo.AD_TYPE_LINK:
                openWeb(order.getAdWebInfo().getWebUrl());
                break;
            case AdOrderInfo.AD_TYPE_VIDEO:
                // Video and music go to whichever player the system offers for the MIME type, and
                // PLAY is recorded right after starting; web and link orders record nothing here.
                openMedia(order.getAdVideoInfo().getVideoUrl(), "video/*");
                updateHandleStatus(order, AdOrderInfo.HANDLE_STATUS_PLAY);
                break;
            case AdOrderInfo.AD_TYPE_MUSIC:
                openMedia(order.getAdMusicInfo().getMusicUrl(), "audio/*");
                updateHandleStatus(order, AdOrderInfo.HANDLE_STATUS_PLAY);
                break;
            default:
                // Unknown ad types are ignored.
                break;
        }
    }

    /**
     * Launches an installed app, installs a downloaded APK, or downloads it.
     */
    public void startDownload(AdOrderInfo order, boolean mobileAllowed) {
        UndAppManager appManager = UndAppManager.getInstance();
        AdAppInfo app = order.getAdAppInfo();
        // This order of checks means an installed app is launched even when its APK is still on
        // disk, and an APK already on disk is installed rather than downloaded again.
        if (appManager.isInstalled(app.getPackageName(), order.getInstallType())) {
            appManager.launchApp(app, order.getInstallType());
        } else if (appManager.isApkDownloaded(app)) {
            appManager.installDownloadedApk(app, order.getInstallType());
        } else {
            WebActivity.startDownload(order, !mobileAllowed, false);
        }
    }

    private void openWeb(String url) {
        Intent intent = new Intent(mContext, WebActivity.class);
        // mContext is the application context, not an Activity, so NEW_TASK is required.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(WebActivity.URL_EXTRA, url);
        mContext.startActivity(intent);
    }

    private void openMedia(String url, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
