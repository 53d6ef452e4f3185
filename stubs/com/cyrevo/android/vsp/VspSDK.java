/*
 * Stand-in for the virtual-space plug-in host (VspSDK), which no registry serves. It keeps which
 * packages it holds and records what it was asked to start, since it cannot run a plug-in here.
 */
package com.cyrevo.android.vsp;

import android.content.Intent;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class VspSDK {

    /** Packages installed into the virtual space. */
    public static final Set<String> installedPackages = new CopyOnWriteArraySet<>();
    /** Intents the virtual space was asked to start. */
    public static final List<Intent> startedIntents = new CopyOnWriteArrayList<>();

    private VspSDK() {
    }

    public static boolean isPluginInstalled(String packageName) {
        return installedPackages.contains(packageName);
    }

    /**
     * Installs the APK file under its package name; false when the file is missing.
     */
    public static boolean installPackage(String packageName, String apkPath) {
        if (!new File(apkPath).isFile()) {
            return false;
        }
        installedPackages.add(packageName);
        return true;
    }

    public static void startActivity(Intent intent) {
        startedIntents.add(intent);
    }
}
