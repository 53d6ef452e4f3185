/*
 * Tests the SDK's download pipeline against the test server. Requests go through
 * DownloadManager.requestDownload. A listener added at start records every TaskState in heard and
 * notes whether any call came off the main thread. The tests wait on statuses in heard and on the
 * partial ".kod" file and the final file in UndAppManager's download path. They also check rows in
 * DownloadDbManager and the Range headers the server saw. Network changes, storage broadcasts and
 * an SDK reset drive pause, resume and restore.
 */
package com.renvanex.display.und.download.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.renvanex.display.und.SdkTestBase;
import com.renvanex.display.und.app.UndAppManager;
import com.renvanex.display.und.download.DownloadManager;
import com.renvanex.display.und.download.database.DownloadDbManager;
import com.renvanex.display.und.download.entity.DownloadEntry;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.vo.AdOrderInfo;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadTest extends SdkTestBase {

    /**
     * The listener writes this list while waitFor lambdas stream over it, and a copy-on-write list
     * lets that iteration go on while states are added.
     */
    private final List<TaskState> heard = new CopyOnWriteArrayList<>();
    /**
     * Accumulates across every callback, so once true it stays true for the test.
     */
    private boolean offMainThread;

    private void startSdkAndListen() throws Exception {
        startSdk();
        DownloadManager.getInstance().addListener(new DownloadManager.DownloadListener() {
            @Override
            public void onTaskChanged(TaskState status) {
                // One callback off the main looper is enough to set the flag for good.
                offMainThread |= Looper.myLooper() != Looper.getMainLooper();
                heard.add(status);
            }
        });
    }

    private String url(String file) {
        return "http://127.0.0.1:" + server.port() + "/files/" + file;
    }

    private File downloadDir() {
        return new File(UndAppManager.getInstance().mDownloadPath);
    }

    private DownloadInfo request(String file, String md5, boolean mobileAllowed) {
        DownloadInfo info = new DownloadInfo(url(file), file, downloadDir().getPath(), md5, 49156);
        // The mobileAllowed argument is stored in ready.
        info.ready = mobileAllowed;
        DownloadManager.requestDownload(info);
        // Idling before returning lets a test read heard straight after a request, as the refusal
        // test does with heard.get(2).
        idle();
        return info;
    }

    private TaskState waitForStatus(int status) throws Exception {
        waitFor("status " + status, () -> heard.stream().anyMatch(state -> state.status == status));
        // Returns the earliest state with that status, even if the status comes up again later.
        return heard.stream().filter(state -> state.status == status).findFirst().get();
    }

    private void waitForPartialFile(String file) throws Exception {
        // The partial file is the target name plus ".kod"; more than 8192 bytes means several 4 KB
        // chunks have already been written.
        File partial = new File(downloadDir(), file + ".kod");
        waitFor("bytes on disk", () -> partial.length() > 8192);
    }

    private void waitForFile(String file) throws Exception {
        waitFor(file, () -> new File(downloadDir(), file).exists());
        // The file existing is not enough: the task must also report status 103.
        waitForStatus(103);
    }

    /** Starts gameone.apk slowly, loses the network once bytes are on disk, then serves at full speed. */
    private DownloadInfo loseTheNetworkMidDownload() throws Exception {
        server.chunkDelayMillis = 40;
        DownloadInfo info = request("gameone.apk", GAME_MD5, false);
        waitForPartialFile("gameone.apk");
        setNetwork(-1, 0);
        // Status 106 must be heard before the server speeds up, so the pause happens while the
        // download is still slow.
        waitForStatus(106);
        Thread.sleep(300);
        server.chunkDelayMillis = 0;
        return info;
    }

    private static final String GAME_MD5 = "9d6c0ef0474ea21295d5e9de19c7a596";

    @Test
    public void anAppOrderDownloadsThroughKodWithItsMd5Checked() throws Exception {
        startSdkAndListen();
        server.chunkDelayMillis = 50;
        AdOrderInfo order = serverOrder("o501");
        AdOrderManager.getInstance().addAdOrder(order);
        // Handling the order starts its download; the task is then looked up by the order's
        // download URL.
        AdOrderManager.getInstance().handleAdOrder(order, false);
        String url = order.getAdAppInfo().getDownloadUrl();
        waitForPartialFile("app501.apk");
        assertNotNull(DownloadDbManager.getInstance().queryByUrl(url));
        // While bytes are still arriving the URL has a database row and task status 101.
        assertEquals(101, DownloadManager.getTaskStatus(url).status);

        waitForFile("app501.apk");
        // After completion the partial file and the database row are both gone.
        assertFalse(new File(downloadDir(), "app501.apk.kod").exists());
        assertNull(DownloadDbManager.getInstance().queryByUrl(url));
        // Every listener call for this download came on the main looper.
        assertFalse(offMainThread);
        // The finished download moves the order's handle status to 1003.
        assertEquals(1003, order.getHandleStatus());
    }

    @Test
    public void aWrongMd5Ends113WithNoFile() throws Exception {
        startSdkAndListen();
        request("gameone.apk", "00000000000000000000000000000000", false);
        // The task ends with status 113 and error 212.
        assertEquals(212, waitForStatus(113).error.code);
        assertFalse(new File(downloadDir(), "gameone.apk").exists());
        // Neither the final file nor the partial one is left behind.
        assertFalse(new File(downloadDir(), "gameone.apk.kod").exists());
    }

    @Test
    public void aMissingFileEnds107() throws Exception {
        startSdkAndListen();
        request("missing.apk", GAME_MD5, false);
        // A file the server does not have ends with status 107 and error 202.
        assertEquals(202, waitForStatus(107).error.code);
    }

    @Test
    public void anEmptyUrlOrFileNameOrAUrlMissingFromValidUrlsIsRefused() throws Exception {
        startSdkAndListen();
        DownloadManager.requestDownload(new DownloadInfo("", "a.apk", downloadDir().getPath(), "", 0));
        DownloadManager.requestDownload(new DownloadInfo(url("gameone.apk"), "", downloadDir().getPath(), "", 0));
        idle();
        // Each bad request gives exactly one state, so two refusals give two entries.
        assertEquals(2, heard.size());
        for (TaskState state : heard) {
            assertEquals(108, state.status);
            assertEquals(200, state.error.code);
        }

        // Once validUrls holds an entry, a URL outside it is refused with error 201, while the
        // listed URL goes on to status 112.
        DownloadTaskManager.getInstance().validUrls.add(url("splashgame.apk"));
        request("gameone.apk", GAME_MD5, false);
        assertEquals(108, heard.get(2).status);
        assertEquals(201, heard.get(2).error.code);
        // Index 3 is the first state heard after the refusal at index 2.
        request("splashgame.apk", "1ca5789af76b1cf7d71557922464d195", false);
        assertEquals(112, heard.get(3).status);
    }

    @Test
    public void onMobileDataADownloadWaitsForWifiUnlessItMayUseMobileData() throws Exception {
        startSdkAndListen();
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        request("gameone.apk", GAME_MD5, false);
        waitForStatus(106);
        // The mobile-only task is held with status 106 and error 211.
        assertTrue(heard.stream().anyMatch(state -> state.status == 106 && state.error != null && state.error.code == 211));
        // Passing true for mobileAllowed lets this task finish on the same mobile network.
        request("splashgame.apk", "1ca5789af76b1cf7d71557922464d195", true);
        waitForFile("splashgame.apk");
        // The other task has still written no final file.
        assertFalse(new File(downloadDir(), "gameone.apk").exists());

        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // Switching to Wi-Fi releases the held task, which then finishes.
        waitForFile("gameone.apk");
    }

    @Test
    public void losingTheNetworkPausesAndWifiResumesFromTheBytesOnDisk() throws Exception {
        startSdkAndListen();
        DownloadInfo info = loseTheNetworkMidDownload();
        // The task pauses rather than failing, so it can resume.
        assertTrue(DownloadTaskManager.getInstance().getTask(info.url).isPaused());
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        waitForFile("gameone.apk");
        // A Range of "bytes=N-" with N of 1 or more proves the resume started from the bytes
        // already on disk.
        assertTrue(server.fileRanges.stream().anyMatch(range -> range.matches("bytes=[1-9][0-9]*-")));
    }

    @Test
    public void aServerThatIgnoresTheRangeSendsTheWholeFileAgain() throws Exception {
        startSdkAndListen();
        loseTheNetworkMidDownload();
        // From here the server answers every file request with the whole file and status 200, and
        // the download must still end with a complete file.
        server.ignoreRange = true;
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        waitForFile("gameone.apk");
    }

    @Test
    public void storageEjectPausesTheTasksUnderItsPathAndMountResumesThem() throws Exception {
        startSdkAndListen();
        server.chunkDelayMillis = 40;
        request("gameone.apk", GAME_MD5, false);
        waitForPartialFile("gameone.apk");
        // Ejecting the parent of the download directory covers the tasks stored under it.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(downloadDir().getParentFile())));
        waitForStatus(106);
        Thread.sleep(300);
        server.chunkDelayMillis = 0;
        // The mount broadcast for the same path resumes the paused task.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(downloadDir().getParentFile())));
        waitForFile("gameone.apk");
    }

    @Test
    public void aStoredUnfinishedDownloadIsRestoredAtTheNextStart() throws Exception {
        startSdkAndListen();
        DownloadInfo info = loseTheNetworkMidDownload();
        // The paused state is stored in the database with status 106.
        assertEquals(106, DownloadDbManager.getInstance().queryByUrl(info.url).getTaskState().status);

        resetSdk();
        // Clearing heard makes the next wait match only states from the new start.
        heard.clear();
        // Wi-Fi is set before the restart, so the restored task can run at once.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        startSdkAndListen();
        waitForFile("gameone.apk");
    }

    @Test
    public void aStoredFinishedDownloadIsKeptAtTheNextStartWhileItsFileIsThere() throws Exception {
        startSdkAndListen();
        String url = url("gameone.apk");
        downloadDir().mkdirs();
        assertTrue(new File(downloadDir(), "gameone.apk").createNewFile());
        // A finished row with status 103 is written directly, next to a file that exists.
        DownloadDbManager.getInstance().insert(new DownloadEntry(0, "gameone.apk", url, downloadDir(), 49156, 49156, 103,
                0, GAME_MD5, 1, 1, 1, false));

        resetSdk();
        startSdk();
        // After the restart the task still reports 103, and its row is kept because the file is
        // present.
        assertEquals(103, DownloadManager.getTaskStatus(url).status);
        assertNotNull(DownloadDbManager.getInstance().queryByUrl(url));
    }
}
