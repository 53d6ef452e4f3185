/*
 * Takes an advertised app from download to launch. init registers this object with the download
 * engine and registers a package-added receiver. After that, task changes for apps in
 * mDownloadApps become status notifications and order updates. A finished download is installed by
 * its order's install type, and an install by either path ends in onInstalled, which may
 * auto-launch the app. Each step goes to every AppStatusListener and, when AdOrderManager holds
 * the app's order, is recorded as that order's handle status. init must run first, because
 * mContext and mDownloadPath are only set there.
 */
package com.renvanex.display.und.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.cyrevo.android.vsp.VspSDK;
import com.renvanex.display.und.download.DownloadManager;
import com.renvanex.display.und.download.task.TaskState;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.utils.AppInstallUtils;
import com.renvanex.display.und.vo.AdAppInfo;
import com.renvanex.display.und.vo.AdOrderInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xutils.common.util.LogUtil;

/**
 * Installs and launches the advertised apps, on the device (install type 0) or in the virtual
 * space (install type 1), and tells listeners each app's AdAppInfo.ACTIVE_STATUS_*.
 */
public final class UndAppManager implements DownloadManager.DownloadListener {

    private static UndAppManager instance = new UndAppManager();

    public Context mContext;
    public String mDownloadPath;
    /**
     * Apps being downloaded.
     */
    public List<AdAppInfo> mDownloadApps = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write, so listeners can be added while notifyStatus iterates; addListener keeps each
     * listener once.
     */
    public List<AppStatusListener> appStatusListeners = new CopyOnWriteArrayList<>();

    private UndAppManager() {
    }

    public static UndAppManager getInstance() {
        return instance;
    }

    public void init(Context context, String downloadPath) {
        mContext = context;
        mDownloadPath = downloadPath;
        // Until this registration runs, onTaskChanged hears nothing, so downloads are not tracked
        // before init.
        DownloadManager.getInstance().addListener(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED carries the package as a package: URI, so the filter needs this
        // scheme to match it.
        filter.addDataScheme("package");
        context.registerReceiver(new PackageAddedReceiver(), filter);
    }

    public void addListener(AppStatusListener listener) {
        if (!appStatusListeners.contains(listener)) {
            appStatusListeners.add(listener);
        }
    }

    public String getApkPath(AdAppInfo app) {
        // For example, app id 42 with download path /x/download gives /x/download/42.apk; the name
        // depends only on the app id, so apps with the same id share one file.
        return new File(mDownloadPath, app.getAppId() + ".apk").getPath();
    }

    public boolean isApkDownloaded(AdAppInfo app) {
        return AppInstallUtils.fileExists(getApkPath(app));
    }

    public boolean isInstalled(String packageName, int installType) {
        // Type 1 asks the virtual space; any other type looks the package up on the device, where
        // NameNotFoundException means it is not installed.
        if (installType == 1) {
            return VspSDK.isPluginInstalled(packageName);
        }
        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void launchApp(AdAppInfo app, int installType) {
        // In the virtual space VspSDK starts the package's main launcher intent. On the device the
        // package's own launch intent is used, and a package without one reports ACTIVE_FAIL and
        // records no START.
        if (installType == 1) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(app.getPackageName());
            VspSDK.startActivity(intent);
        } else {
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) {
                notifyStatus(app, AdAppInfo.ACTIVE_STATUS_ACTIVE_FAIL, 0);
                return;
            }
            // mContext is the application context set by AdOrderManager.init, and starting an
            // activity from outside an Activity needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        // Reached only after an activity was started; the START handle status is reported by
        // AdOrderManager as a start event.
        notifyStatus(app, AdAppInfo.ACTIVE_STATUS_START, 100);
        updateOrder(app, AdOrderInfo.HANDLE_STATUS_START);
    }

    /**
     * Type 0 opens the system installer, whose result arrives as a package-added broadcast; type
     * 1 installs into the virtual space at once.
     */
    public void installDownloadedApk(AdAppInfo app, int installType) {
        String apkPath = getApkPath(app);
        if (installType == 1) {
            if (VspSDK.installPackage(app.getPackageName(), apkPath)) {
                // Virtual installs finish within the call, so onInstalled runs here; a false
                // result only reports ACTIVE_FAIL.
                onInstalled(app, installType);
            } else {
                notifyStatus(app, AdAppInfo.ACTIVE_STATUS_ACTIVE_FAIL, 0);
            }
        } else {
            // Nothing is reported here: the installer runs on its own, and onInstalled follows
            // from PackageAddedReceiver once the package appears.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    private void onInstalled(AdAppInfo app, int installType) {
        // Removing the app ends its tracking, so later task changes and package broadcasts for it
        // are ignored.
        mDownloadApps.remove(app);
        notifyStatus(app, AdAppInfo.ACTIVE_STATUS_INSTALLED, 100);
        updateOrder(app, AdOrderInfo.HANDLE_STATUS_INSTALL);
        AdOrderInfo order = orderOf(app);
        // Auto-start needs the order to be held with isAutoStart 1; the launch then records START
        // after INSTALL.
        if (order != null && order.getIsAutoStart() == 1) {
            launchApp(app, installType);
        }
    }

    private static AdOrderInfo orderOf(AdAppInfo app) {
        return AdOrderManager.getInstance().findAdOrder(app.getAdOrderId());
    }

    private void updateOrder(AdAppInfo app, int handleStatus) {
        AdOrderInfo order = orderOf(app);
        if (order != null) {
            AdOrderManager.getInstance().updateHandleStatus(order, handleStatus);
        }
    }

    private int installTypeOf(AdAppInfo app) {
        AdOrderInfo order = orderOf(app);
        // With no held order, the app is treated as a device install (type 0).
        return (order == null) ? 0 : order.getInstallType();
    }

    private void notifyStatus(AdAppInfo app, int status, int progress) {
        for (AppStatusListener listener : appStatusListeners) {
            listener.onStatusChanged(app, status, progress);
        }
    }

    /**
     * Turns the download states of the apps in mDownloadApps into app statuses.
     */
    @Override
    public void onTaskChanged(TaskState state) {
        // Iteration runs over a snapshot, so removing the app inside the loop is allowed. Apps are
        // matched to the task by download URL, and every app with that URL gets the change.
        for (AdAppInfo app : mDownloadApps) {
            if (!TextUtils.equals(app.getDownloadUrl(), state.url)) {
                continue;
            }
            LogUtil.d("onTaskChanged " + app.getAppId() + " " + state.status);
            switch (state.status) {
                case 112:
                    notifyStatus(app, AdAppInfo.ACTIVE_STATUS_ADD_DOWNLOAD, 0);
                    updateOrder(app, AdOrderInfo.HANDLE_STATUS_ADD_DOWNLOAD);
                    break;
                case 101:
                    // The percentage is computed in long arithmetic before the cast: 5,000,000 of
                    // 20,000,000 bytes gives 25. An unknown total of 0 gives 0 instead of dividing
                    // by zero.
                    int progress = (state.totalLength > 0) ? (int) (state.finishedLength * 100 / state.totalLength) : 0;
                    notifyStatus(app, AdAppInfo.ACTIVE_STATUS_DOWNLOADING, progress);
                    break;
                case 103:
                    notifyStatus(app, AdAppInfo.ACTIVE_STATUS_DOWNLOADED, 100);
                    updateOrder(app, AdOrderInfo.HANDLE_STATUS_DOWNLOADED);
                    // The install type comes from the held order, or is 0 if there is none.
                    installDownloadedApk(app, installTypeOf(app));
                    break;
                case 107:
                case 108:
                case 113:
                    // These three statuses drop the app from tracking and report ACTIVE_FAIL; the
                    // order's handle status is left unchanged.
                    mDownloadApps.remove(app);
                    notifyStatus(app, AdAppInfo.ACTIVE_STATUS_ACTIVE_FAIL, 0);
                    break;
                // Any other engine status is ignored.
                default:
                    break;
            }
        }
    }

    public interface AppStatusListener {
        void onStatusChanged(AdAppInfo adAppInfo, int status, int progress);
    }

    /**
     * Gives apps installed by the system installer their status and auto-start.
     */
    private final class PackageAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For package:com.example.app, getSchemeSpecificPart gives com.example.app.
            String packageName = intent.getData().getSchemeSpecificPart();
            for (AdAppInfo app : mDownloadApps) {
                if (packageName.equals(app.getPackageName())) {
                    // Passed type 0 because this broadcast comes from the device's package
                    // manager, so an auto-start launches the device app.
                    onInstalled(app, 0);
                }
            }
        }
    }
}
