package com.renvanex.display.und.utils;

import java.io.File;

/**
 * File checks for downloaded APKs and the download folder.
 */
public final class AppInstallUtils {

    private AppInstallUtils() {
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * A missing folder is created first, as the download folder may not exist yet.
     */
    public static boolean isWritable(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.canWrite();
    }

    /**
     * The bytes usable at the path.
     */
    public static long getAvailableSpace(String path) {
        return new File(path).getUsableSpace();
    }
}
