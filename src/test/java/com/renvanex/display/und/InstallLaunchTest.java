/*
 * Tests of the path from a handed-over ad order through download, install and start, using the
 * test server and device helpers of SdkTestBase. A listener records every app status and, while
 * downloading, each percent, so tests can wait on a status and check the sequence. The cases cover
 * the system installer with a later package-added broadcast, install into the virtual space via
 * VspSDK, and failures from a bad checksum or a missing download URL. They also cover a repeated
 * click during download and a partial download finished after the SDK restarts.
 */
package com.renvanex.display.und;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.cyrevo.android.vsp.VspSDK;
import com.renvanex.display.und.app.UndAppManager;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.vo.AdAppInfo;
import com.renvanex.display.und.vo.AdOrderInfo;

import org.junit.Test;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InstallLaunchTest extends SdkTestBase {

    /**
     * Thread-safe lists, since waitFor reads them while the listener adds to them.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();

    private final UndAppManager.AppStatusListener listener = (adAppInfo, status, percent) -> {
        statuses.add(status);
        if (status == AdAppInfo.ACTIVE_STATUS_DOWNLOADING) {
            progress.add(percent);
        }
    };

    /** Starts the SDK and hands the order over for download, as a click on Wi-Fi does. */
    private AdOrderInfo handOver(String adOrderId) throws Exception {
        // Registered before startSdk, as again after resetSdk below, so no early status is missed.
        UndAppManager.getInstance().addListener(listener);
        startSdk();
        return click(adOrderId);
    }

    private AdOrderInfo click(String adOrderId) {
        AdOrderInfo order = serverOrder(adOrderId);
        order.setIsAutoStart(1);
        AdOrderManager.getInstance().addAdOrder(order);
        AdOrderManager.getInstance().handleAdOrder(order, false);
        return order;
    }

    @Test
    public void aDownloadedApkGoesToTheSystemInstallerAndTheInstalledAppStarts() throws Exception {
        AdOrderInfo order = handOver("o501");
        waitFor("installer", () -> statuses.contains(AdAppInfo.ACTIVE_STATUS_DOWNLOADED));
        // Once downloaded, the apk goes to the system installer as a view intent with the
        // package-archive type.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(UndAppManager.getInstance().getApkPath(order.getAdAppInfo()), installer.getData().getPath());
        assertEquals(1003, order.getHandleStatus());

        installOnDevice("com.example.gameone");
        // Only after this package-added broadcast is the installed app expected to be started.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.gameone")));
        idle();
        assertEquals("com.example.gameone", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // distinct() keeps first occurrences in order, so statuses 1 to 5 must first appear in
        // that order, whatever repeats between them.
        assertEquals(List.of(1, 2, 3, 4, 5), statuses.stream().distinct().toList());
        assertTrue(progress.contains(100));
        assertEquals(1005, order.getHandleStatus());
        waitFor("reports", () -> hasReport("download") && hasReport("downloaded") && hasReport("install") && hasReport("start"));
    }

    @Test
    public void installType1InstallsIntoTheVirtualSpaceAndStartsThere() throws Exception {
        AdOrderInfo order = handOver("o504");
        waitFor("start", () -> statuses.contains(AdAppInfo.ACTIVE_STATUS_START));
        assertTrue(VspSDK.isPluginInstalled("com.example.plugingame"));
        assertEquals("com.example.plugingame", VspSDK.startedIntents.get(0).getPackage());
        assertEquals(1005, order.getHandleStatus());
    }

    @Test
    public void aFailedDownloadIsStatus10() throws Exception {
        // A one-character checksum cannot equal the downloaded file's MD5, so the download must
        // end in failure.
        server.data.getAsJsonObject("ads").getAsJsonArray("5").get(0).getAsJsonObject()
                .getAsJsonObject("adApp").addProperty("adAppFileMd5", "0");
        handOver("o501");
        waitFor("failure", () -> statuses.contains(AdAppInfo.ACTIVE_STATUS_ACTIVE_FAIL));
        assertTrue(!statuses.contains(AdAppInfo.ACTIVE_STATUS_DOWNLOADED));
    }

    @Test
    public void anAppWithoutADownloadUrlIsStatus10AndLaterDownloadsStillInstall() throws Exception {
        server.data.getAsJsonObject("ads").getAsJsonArray("5").get(0).getAsJsonObject()
                .getAsJsonObject("adApp").remove("adAppDownloadUrl");
        handOver("o501");
        waitFor("failure", () -> statuses.contains(AdAppInfo.ACTIVE_STATUS_ACTIVE_FAIL));
        // The failed app is not left in the download list, and a later order still goes through.
        assertTrue(UndAppManager.getInstance().mDownloadApps.isEmpty());
        click("o504");
        waitFor("start", () -> statuses.contains(AdAppInfo.ACTIVE_STATUS_START));
    }

    @Test
    public void aSecondClickWhileTheAppDownloadsInstallsAndStartsItOnce() throws Exception {
        // Slowing each chunk keeps the first download running when the second handleAdOrder
        // arrives.
        server.chunkDelayMillis = 20;
        AdOrderInfo order = handOver("o504");
        AdOrderManager.getInstance().handleAdOrder(order, false);
        waitFor("start", () -> statuses.contains(AdAppInfo.ACTIVE_STATUS_START));
        assertEquals(1, VspSDK.startedIntents.size());
    }

    @Test
    public void aDownloadRestoredAtTheNextStartIsInstalled() throws Exception {
        server.chunkDelayMillis = 40;
        AdOrderInfo order = handOver("o501");
        File partial = new File(UndAppManager.getInstance().getApkPath(order.getAdAppInfo()) + ".kod");
        // Waits until more than 8192 bytes sit in the .kod partial file, then cuts the network to
        // stop the download midway.
        waitFor("bytes on disk", () -> partial.length() > 8192);
        setNetwork(-1, 0);
        // Gives the interrupted download time to stop before the SDK is reset.
        Thread.sleep(300);
        server.chunkDelayMillis = 0;
        resetSdk();
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        UndAppManager.getInstance().addListener(listener);
        startSdk();
        waitFor("installer", () -> statuses.contains(AdAppInfo.ACTIVE_STATUS_DOWNLOADED));
        assertEquals(1003, AdOrderManager.getInstance().findAdOrder("o501").getHandleStatus());
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
        // The restored download reaches DOWNLOADED exactly once, with the order back at 1003.
        assertEquals(1, Collections.frequency(statuses, AdAppInfo.ACTIVE_STATUS_DOWNLOADED));
    }
}
