/*
 * Loads the launcher icon of an APK file that is not installed, by parsing the archive with
 * PackageManager.
 */
package com.renvanex.display.und.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public final class AppIconUtils {

    private AppIconUtils() {
    }

    /**
     * The icon of an APK file, or null when the file is no APK.
     */
    public static Drawable loadApkIcon(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // An archive's ApplicationInfo lacks source paths, so loadIcon can find the icon resources
        // only after both paths point at the APK.
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        return appInfo.loadIcon(pm);
    }
}
