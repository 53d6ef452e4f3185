/*
 * Robolectric tests of the carousel screen, opened with the interstitial intent from
 * InterstitialTest against the test server of SdkTestBase. Views are reached through the pager
 * fragment and the cycle_pager frame, whose child index matches the pager position. The tests
 * check view counts, timer stepping, and the show report and order created as each ad comes into
 * view. They also check what a click does for each kind of ad, and how closing, recreating and
 * destroying the screen behave.
 */
package com.renvanex.display.und;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;

import com.renvanex.display.und.activity.InsertUndActivity;
import com.renvanex.display.und.activity.WebActivity;
import com.renvanex.display.und.app.UndAppManager;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.views.cycleviewpager.CycleViewPager;
import com.renvanex.display.und.vo.AdOrderInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

public class CarouselTest extends SdkTestBase {

    private ActivityController<InsertUndActivity> controller;

    private InsertUndActivity openCarousel() throws Exception {
        installOnDevice("com.example.installed");
        // setup() takes the activity through create, start and resume, so the pager already holds
        // its ads on return.
        controller = Robolectric.buildActivity(InsertUndActivity.class, InterstitialTest.showInterstitial(this)).setup();
        return controller.get();
    }

    private static CycleViewPager pager(InsertUndActivity activity) {
        return (CycleViewPager) activity.getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
    }

    private static void clickCurrentAd(InsertUndActivity activity) {
        ViewGroup images = (ViewGroup) activity.findViewById(R.id.cycle_pager);
        // performClick goes straight to the pager's click listener, skipping the gesture detector.
        images.getChildAt(pager(activity).getCurrentPostion()).performClick();
        idle();
    }

    private boolean reported(String action, String adOrderId) {
        // A report matches only when both its action and its order id fit.
        for (Map<String, String> report : server.reports()) {
            if (action.equals(report.get("action")) && adOrderId.equals(report.get("adOrderId"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theCarouselShowsTheAdsAndRecordsEachAsItComesIntoView() throws Exception {
        InsertUndActivity activity = openCarousel();
        // Six ads give eight views, with an extra first and last view padding the cycle, and six
        // dots; position 1 is the first ad.
        assertEquals(8, ((ViewGroup) activity.findViewById(R.id.cycle_pager)).getChildCount());
        assertEquals(6, ((ViewGroup) activity.findViewById(R.id.cycle_indicator)).getChildCount());
        assertEquals(1, pager(activity).getCurrentPostion());
        waitFor("show of o501", () -> reported("show", "o501"));
        assertEquals(1001, AdOrderManager.getInstance().findAdOrder("o501").getHandleStatus());
        // o503 has not come into view yet, so no order exists for it.
        assertNull(AdOrderManager.getInstance().findAdOrder("o503"));

        // One timer step moves the pager to position 2 and shows o503.
        idleFor(5);
        assertEquals(2, pager(activity).getCurrentPostion());
        waitFor("show of o503", () -> reported("show", "o503"));
        // Five more steps go 3, 4, 5, 6 and then 7, which wraps as (7 - 1) % 6 = 0 back to
        // position 1.
        idleFor(25);
        assertEquals(1, pager(activity).getCurrentPostion());
    }

    @Test
    public void aClickLaunchesAnInstalledApp() throws Exception {
        InsertUndActivity activity = openCarousel();
        // Installed only after the screen opened, so the click must check the device at the moment
        // it happens.
        installOnDevice("com.example.gameone");
        clickCurrentAd(activity);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.gameone", launch.getComponent().getPackageName());
        assertEquals(1005, AdOrderManager.getInstance().findAdOrder("o501").getHandleStatus());
    }

    @Test
    public void aClickInstallsADownloadedApk() throws Exception {
        InsertUndActivity activity = openCarousel();
        AdOrderInfo order = AdOrderManager.getInstance().findAdOrder("o501");
        // An empty file at the apk path is enough for the click to treat the app as downloaded and
        // open the installer view.
        File apk = new File(UndAppManager.getInstance().getApkPath(order.getAdAppInfo()));
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        clickCurrentAd(activity);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk.getPath(), install.getData().getPath());
    }

    @Test
    public void aClickOnAnInstallType1AppDownloadsAtOnce() throws Exception {
        // Moving o504 to the front puts it at position 1, where clickCurrentAd clicks.
        putFirst("o504");
        InsertUndActivity activity = openCarousel();
        clickCurrentAd(activity);
        assertNull(ShadowDialog.getLatestDialog());
        waitFor("download report", () -> reported("download", "o504"));
    }

    @Test
    public void aClickAsksBeforeDownloadingAndAgainOnMobileData() throws Exception {
        InsertUndActivity activity = openCarousel();
        clickCurrentAd(activity);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.dialog_content)).getText().toString().contains("Game One"));
        // Switching to mobile data before confirming makes a second dialog, the network warning,
        // appear.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        clickInLatestDialog(R.id.dialog_positive);
        assertFalse(confirm.isShowing());
        Dialog network = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.union_ad_network_hint),
                ((TextView) network.findViewById(R.id.dialog_content)).getText().toString());
        // Nothing starts downloading until the second dialog is confirmed too.
        assertTrue(UndAppManager.getInstance().mDownloadApps.isEmpty());
        clickInLatestDialog(R.id.dialog_positive);
        waitFor("download report", () -> reported("download", "o501"));
        assertEquals("app501", UndAppManager.getInstance().mDownloadApps.get(0).getAppId());

        controller.pause().stop().destroy();
        ShadowToast.reset();
        setNetwork(-1, 0);
        // After destroy, a network change must show no toast, so nothing from the closed screen
        // still reacts to it.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aSingleWebAdHandsTheClickToWebActivityAndCloses() throws Exception {
        JsonArray webOnly = new JsonArray();
        // Keeps only the third ad under key "5", the web one.
        webOnly.add(server.data.getAsJsonObject("ads").getAsJsonArray("5").get(2));
        server.data.getAsJsonObject("ads").add("5", webOnly);
        InsertUndActivity activity = openCarousel();
        // A single ad gets one view and no padding.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.cycle_pager)).getChildCount());
        clickCurrentAd(activity);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra(WebActivity.URL_EXTRA).endsWith("/files/page.html"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aClickOnAVideoAdPlaysIt() throws Exception {
        putFirst("o505");
        InsertUndActivity activity = openCarousel();
        clickCurrentAd(activity);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertTrue(play.getDataString().endsWith("/files/trailer.mp4"));
        assertEquals(1007, AdOrderManager.getInstance().findAdOrder("o505").getHandleStatus());
        waitFor("play report", () -> reported("play", "o505"));
    }

    @Test
    public void theCloseButtonCloses() throws Exception {
        InsertUndActivity activity = openCarousel();
        activity.findViewById(R.id.interstiaial_activity_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedScreenKeepsItsAdsAndPosition() throws Exception {
        openCarousel();
        idleFor(5);
        // recreate() rebuilds the activity; the pager must come back at the same position with all
        // six dots.
        controller.recreate();
        InsertUndActivity recreated = controller.get();
        assertEquals(2, pager(recreated).getCurrentPostion());
        assertEquals(6, ((ViewGroup) recreated.findViewById(R.id.cycle_indicator)).getChildCount());
    }

    @Test
    public void aScreenStartedWithoutAdsCanBeRecreatedAndClosed() {
        // Without an intent the screen has no ads; recreating and destroying it must still not
        // throw.
        controller = Robolectric.buildActivity(InsertUndActivity.class).setup();
        controller.recreate();
        controller.pause().stop().destroy();
    }

    @Test
    public void destroyingTheScreenDropsTheOrdersNotClicked() throws Exception {
        InsertUndActivity activity = openCarousel();
        idleFor(10);
        // Two timer steps show positions 1, 2 and 3, giving three orders; the click then falls on
        // the third ad, o504.
        assertEquals(3, AdOrderManager.getInstance().adOrders.size());
        clickCurrentAd(activity);
        controller.pause().stop().destroy();
        List<AdOrderInfo> left = AdOrderManager.getInstance().adOrders;
        // Destroy keeps the clicked order and drops the two that were only shown.
        assertEquals(1, left.size());
        assertNotNull(AdOrderManager.getInstance().findAdOrder("o504"));
    }
}
