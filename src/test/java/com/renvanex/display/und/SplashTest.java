/*
 * Tests SplashUndView for ad id "splash7": loading its list, showing the first suitable order, the
 * five-second skip countdown, and how clicks, pause and resume, detaching and each failure code
 * behave. loadSplash starts the SDK, puts the view in a Robolectric host activity with a listener
 * that records "finish" or the error code into heard, and calls loadAd. The other helpers then
 * wait, click or move the looper clock. Orders come from the server data's "7" list, which some
 * tests edit before loading.
 */
package com.renvanex.display.und;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvanex.display.und.activity.WebActivity;
import com.renvanex.display.und.adadapter.SplashUndListener;
import com.renvanex.display.und.app.UndAppManager;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.views.ShowTimeTextView;
import com.renvanex.display.und.views.SplashUndView;
import com.renvanex.display.und.vo.AdOrderInfo;
import com.tencent.a.m;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SplashTest extends SdkTestBase {

    /**
     * Filled by the listener in callback order; tests expect one entry per load.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity host;
    private SplashUndView view;

    private void loadSplash() throws Exception {
        startSdk();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        view = new SplashUndView(host, "splash7");
        view.setSplashScreenAdListener(new SplashUndListener() {
            @Override
            public void onFinishShow() {
                heard.add("finish");
            }

            @Override
            public void onError(int errorCode, String message) {
                heard.add(String.valueOf(errorCode));
            }
        });
        // The view is attached before loadAd; detaching it later by replacing the content view is
        // what the detaching test uses.
        host.setContentView(view);
        view.loadAd();
    }

    private void loadShownSplash() throws Exception {
        // With this package installed the order at index 0 is filtered out, so o702 is the one
        // shown.
        installOnDevice("com.example.installed");
        loadSplash();
        waitFor("splash image", view::isShow);
    }

    private ShowTimeTextView skipView() {
        return (ShowTimeTextView) view.findViewById(R.id.skip_view);
    }

    private void clickAd() {
        view.findViewById(R.id.image_ad).performClick();
        idle();
    }

    /**
     * A live JSON object, so edits change what the server returns.
     */
    private JsonObject splashOrder(int index) {
        return server.data.getAsJsonObject("ads").getAsJsonArray("7").get(index).getAsJsonObject();
    }

    private void keepOnlySplashOrder(int index) {
        JsonArray only = new JsonArray();
        only.add(splashOrder(index));
        server.data.getAsJsonObject("ads").add("7", only);
    }

    /**
     * After the error the clock runs four more seconds, so any later finish or second error would
     * also be caught by the size check.
     */
    private String errorAfterLoad() throws Exception {
        loadSplash();
        waitFor("splash error", () -> !heard.isEmpty());
        idleFor(4);
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    @Test
    public void theSplashShowsTheFirstAdNotInstalledCountsDownAndFinishes() throws Exception {
        loadShownSplash();
        AdOrderInfo shown = AdOrderManager.getInstance().findAdOrder("o702");
        assertEquals(1001, shown.getHandleStatus());
        assertEquals(7, shown.getChannelAdType());
        // The countdown starts at 5 and drops one per second; after 4 s it reads 1, and the fifth
        // second finishes.
        assertEquals("5 " + host.getString(R.string.click_to_skip), skipView().getText().toString());
        idleFor(4);
        assertEquals("1 " + host.getString(R.string.click_to_skip), skipView().getText().toString());
        assertTrue(heard.isEmpty());
        idleFor(1);
        assertEquals(List.of("finish"), heard);
        assertTrue(m.events.contains("load_splash_list_success:"));
        assertTrue(m.events.contains("load_splash_image_success:"));
    }

    @Test
    public void theSkipViewFinishesAndRecordsTheClose() throws Exception {
        loadShownSplash();
        // The five seconds after the skip show that no second finish follows; skipping sets handle
        // status 1009.
        skipView().performClick();
        idleFor(5);
        assertEquals(List.of("finish"), heard);
        assertEquals(1009, AdOrderManager.getInstance().findAdOrder("o702").getHandleStatus());
    }

    @Test
    public void noAdIs1001() throws Exception {
        server.data.getAsJsonObject("ads").add("7", new JsonArray());
        assertEquals("1001", errorAfterLoad());
        waitFor("report", () -> m.events.contains("no_splash_ad:"));
    }

    @Test
    public void onlyInstalledAppsIs1001() throws Exception {
        installOnDevice("com.example.installed");
        keepOnlySplashOrder(0);
        assertEquals("1001", errorAfterLoad());
        assertTrue(m.events.contains("splash_list_fillter_falied:"));
    }

    @Test
    public void anUnreachableServerIs1002() throws Exception {
        startSdk();
        server.stop();
        heard.clear();
        assertEquals("1002", errorAfterLoad());
        assertTrue(m.events.contains("load_splash_list_falied:"));
    }

    @Test
    public void anotherCodeIs1004() throws Exception {
        // An ad list reply code of 5 makes the listener hear 1004.
        server.adListCode = 5;
        assertEquals("1004", errorAfterLoad());
    }

    @Test
    public void nothingWithinThreeSecondsIs1005TheLateListIsIgnoredAndALoadAgainShows() throws Exception {
        // A one-second real delay outlasts the three seconds the looper clock is moved at once, so
        // the timeout fires before the list arrives.
        server.apiDelayMillis = 1000;
        loadSplash();
        idleFor(2);
        assertTrue(heard.isEmpty());
        idleFor(1);
        assertEquals(List.of("1005"), heard);
        assertTrue(m.events.contains("load_splash_list_timeout:"));
        // The late reply still records its request time, but heard stays at one entry and nothing
        // is shown.
        waitFor("late list", () -> m.events.contains("cli_req_time_consume:"));
        Thread.sleep(500);
        idle();
        assertEquals(List.of("1005"), heard);
        assertFalse(view.isShow());

        server.apiDelayMillis = 0;
        // A new loadAd after the timeout shows normally.
        view.loadAd();
        waitFor("splash image", view::isShow);
    }

    @Test
    public void aClickAsksFirstAndASecondClickWaitsUntilTheDialogIsCancelled() throws Exception {
        loadShownSplash();
        // The first click opens a confirm dialog, pauses the countdown and sets handle status
        // 1008.
        clickAd();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertFalse(skipView().isRun());
        assertEquals(1008, AdOrderManager.getInstance().findAdOrder("o702").getHandleStatus());
        // A click while the dialog is up opens nothing new.
        clickAd();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Cancelling resumes the count; the next click opens a second dialog, and confirming
        // queues app702's download with the count still running.
        confirm.cancel();
        idle();
        assertTrue(skipView().isRun());
        clickAd();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        clickInLatestDialog(R.id.dialog_positive);
        assertTrue(skipView().isRun());
        assertEquals("app702", UndAppManager.getInstance().mDownloadApps.get(0).getAppId());
    }

    @Test
    public void onMobileDataAClickShowsTheNetworkDialog() throws Exception {
        loadShownSplash();
        // On EDGE mobile data the click shows the network hint dialog; confirming leads to a
        // download report.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        clickAd();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.union_ad_network_hint),
                ((android.widget.TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        clickInLatestDialog(R.id.dialog_positive);
        waitFor("download report", () -> hasReport("download"));
    }

    @Test
    public void aClickLaunchesAnInstalledAppOrInstallsADownloadedApk() throws Exception {
        loadShownSplash();
        AdOrderInfo order = AdOrderManager.getInstance().findAdOrder("o702");
        // An empty file at the SDK's APK path is enough for the click to start installing it; the
        // started intent's data path is that file.
        File apk = new File(UndAppManager.getInstance().getApkPath(order.getAdAppInfo()));
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        clickAd();
        assertEquals(apk.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());
        installOnDevice("com.example.splashgame");
        // The view is paused and resumed after the install and before the next click, which then
        // launches the package instead of the APK.
        view.onActivityPause();
        view.onActivityResume();
        clickAd();
        assertEquals("com.example.splashgame", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aClickOnAnInstallType1AppDownloadsAtOnce() throws Exception {
        // With appInstallType 1 the click shows no dialog and downloads at once.
        splashOrder(1).addProperty("appInstallType", 1);
        loadShownSplash();
        clickAd();
        assertNull(ShadowDialog.getLatestDialog());
        waitFor("download report", () -> hasReport("download"));
    }

    @Test
    public void aDetailPageAppOpensWebActivityAndTheCountGoesOn() throws Exception {
        // adAppDownloadType 2 with a detail page makes the click open that page in WebActivity,
        // and the countdown keeps running.
        splashOrder(1).getAsJsonObject("adApp").addProperty("adAppDownloadType", 2);
        splashOrder(1).getAsJsonObject("adApp").addProperty("adAppDetailPage", "http://127.0.0.1:{port}/files/page.html");
        loadShownSplash();
        clickAd();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(skipView().isRun());
    }

    @Test
    public void aWebAdOpensWebActivityAndPausesTheCount() throws Exception {
        // The order at index 2 is a web ad; its click opens its page and pauses the count.
        keepOnlySplashOrder(2);
        loadShownSplash();
        clickAd();
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra(WebActivity.URL_EXTRA).endsWith("page.html"));
        assertFalse(skipView().isRun());
    }

    @Test
    public void pauseHoldsTheCountAndResumeGoesOn() throws Exception {
        loadShownSplash();
        view.onActivityPause();
        // Six seconds while paused pass without a finish; five more after resume finish it.
        idleFor(6);
        assertTrue(heard.isEmpty());
        view.onActivityResume();
        idleFor(5);
        assertEquals(List.of("finish"), heard);
    }

    @Test
    public void detachingCancelsTheRequestOrDropsTheUnclickedOrder() throws Exception {
        loadShownSplash();
        // Replacing the content view detaches the shown view, which drops o702 because it was
        // never clicked.
        host.setContentView(new View(host));
        assertNull(AdOrderManager.getInstance().findAdOrder("o702"));

        // A second load with a 500 ms reply, detached before the reply arrives: after a second of
        // waiting nothing was heard or shown.
        server.apiDelayMillis = 500;
        heard.clear();
        loadSplash();
        host.setContentView(new View(host));
        Thread.sleep(1000);
        idle();
        assertTrue(heard.isEmpty());
        assertFalse(view.isShow());
    }
}
