/*
 * Concrete download task that writes into a temporary fileName.kod file under the entry's save
 * directory and saves the entry through the database. It can check the file's hash against the
 * entry's cid and rename the file to its final name. These overridden hooks supply the file
 * handling to AbsDownloadTask.
 */
package com.renvanex.display.und.download.task;

import android.text.TextUtils;

import com.renvanex.display.und.download.util.FileHasher;
import com.renvanex.display.und.download.entity.DownloadEntry;
import com.renvanex.display.und.download.database.DownloadDbManager;

import java.io.File;

import org.xutils.common.util.LogUtil;

public final class FileDownloadTask extends AbsDownloadTask {

    private DownloadDbManager database;
    public FileDownloadTask(DownloadEntry entry, DownloadDbManager database, StatusListener listener) {
        super(entry, listener);
        this.database = database;
    }


    @Override
    protected final void saveTaskInfo(DownloadEntry entry) {
        database.update(entry);
    }

    @Override
    protected final boolean renameToFinal(File file) {
        // A missing temporary file with an existing final file counts as already renamed and
        // returns true; a null file, or neither file existing, returns false.
        boolean result = false;
        if (file != null) {
            File finalFile = finalFileOf(file);
            if (file.exists()) {
                // An existing final file is deleted before the rename.
                finalFile.delete();
                result = file.renameTo(finalFile);
            } else {
                if (finalFile.exists()) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    protected final boolean checkFileIntegrity(File file, String cid) {
        // An empty cid skips verification. Otherwise the temporary file is hashed, or the final
        // file if the rename has already happened.
        if (TextUtils.isEmpty(cid)) {
            return true;
        }
        String result = null;
        if (!file.exists()) {
            result = FileHasher.hash(finalFileOf(file));
        } else {
            result = FileHasher.hash(file);
        }
        LogUtil.d("download file cid:" + result);
        return result.equals(cid);
    }

    /**
     * Only the trailing ".kod" is removed, e.g. "/d/a.apk.kod" becomes "/d/a.apk".
     */
    private static File finalFileOf(File file) {
        return new File(file.getAbsolutePath().replaceAll("\\.kod$", ""));
    }

    @Override
    protected final File getTargetFile(DownloadEntry entry) {
        File path = entry.saveDir;
        if (!path.exists()) {
            path.mkdirs();
        }
        return new File(path, entry.fileName + ".kod");
    }
}
