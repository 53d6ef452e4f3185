/*
 * Tests PluginLaunchActivty, the screen opened from a shortcut intent or a browsable URI carrying
 * an ad order's ids. The screen looks up or fetches the order, shows its title, and then
 * downloads, launches or opens a page depending on the order and the device. Each test builds the
 * activity through Robolectric with extras or a VIEW intent, then drives network state, dialogs,
 * package broadcasts and the looper through SdkTestBase. controller holds the most recently built
 * activity so progressText and lifecycle calls reach it.
 */
package com.renvanex.display.und;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.renvanex.display.und.activity.PluginLaunchActivty;
import com.renvanex.display.und.activity.WebActivity;
import com.renvanex.display.und.app.UndAppManager;
import com.renvanex.display.und.config.RequestUrlConfig;
import com.renvanex.display.und.database.AdStore;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.vo.AdOrderInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PluginLaunchTest extends SdkTestBase {

    /**
     * Replaced by each build, so progressText reads the newest activity.
     */
    private ActivityController<PluginLaunchActivty> controller;

    /**
     * The extras a shortcut intent carries; the ad id, flow id and adtype 5 are later expected on
     * the fetched order.
     */
    private static Intent extrasIntent(String adOrderId) {
        return new Intent().putExtra("adid", "ad5").putExtra("adflowid", "flow9").putExtra("adorderid", adOrderId)
                .putExtra("adordertitle", "Game One").putExtra("adtype", 5);
    }

    /**
     * The SDK is started first so its start-up report is in before the activity asks for anything.
     */
    private PluginLaunchActivty launch(Intent intent) throws Exception {
        startSdk();
        controller = Robolectric.buildActivity(PluginLaunchActivty.class, intent).setup();
        return controller.get();
    }

    private String progressText() {
        return ((TextView) controller.get().findViewById(R.id.app_progress_number)).getText().toString();
    }

    @Test
    public void aShortcutFetchesTheOrderDownloadsShowingProgressAndLeavesOnceStarted() throws Exception {
        // Slowing each chunk keeps the download running long enough to see the loading text before
        // it ends.
        server.chunkDelayMillis = 60;
        PluginLaunchActivty activity = launch(extrasIntent("o501"));
        assertEquals("Game One", ((TextView) activity.findViewById(R.id.app_name_tv)).getText().toString());
        waitFor("progress", () -> progressText().startsWith("正在加载数据"));
        // The fetched order carries the shortcut's ad id, flow id and type.
        AdOrderInfo order = AdOrderManager.getInstance().findAdOrder("o501");
        assertEquals("ad5", order.getChannelAdId());
        assertEquals("flow9", order.getFlowId());
        assertEquals(5, order.getChannelAdType());
        waitFor("starting", () -> progressText().equals(activity.getString(R.string.union_ad_starting)));
        // While the app is starting, back does not close the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        installOnDevice("com.example.gameone");
        // installOnDevice only changes the package manager; the PACKAGE_ADDED broadcast with the
        // package: URI is sent as well, and after it back closes the screen.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.gameone")));
        idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aUriLaunchReadsTheQueryAndAKnownOrderOfAnInstalledAppStartsIt() throws Exception {
        startSdk();
        // The order is already in memory and its app is installed, so no download is expected.
        AdOrderManager.getInstance().addAdOrder(serverOrder("o501"));
        installOnDevice("com.example.gameone");
        // The query uses the same names as the extras; the title is URL-encoded.
        Uri uri = Uri.parse(RequestUrlConfig.URL_SHORTCUT_APP + "?adid=ad5&adflowid=f2&adorderid=o501&adordertitle=Game%20One&adtype=5");
        Intent view = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        // Checks that the manifest routes a browsable VIEW of this URL to PluginLaunchActivty.
        assertEquals(PluginLaunchActivty.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        controller = Robolectric.buildActivity(PluginLaunchActivty.class, view).setup();
        assertEquals("com.example.gameone", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(1005, AdOrderManager.getInstance().findAdOrder("o501").getHandleStatus());
        // After pause and stop the activity is finishing, so it closes once the launched app
        // covers it.
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aUriWithoutAdTypeStillOpens() throws Exception {
        // Without adid, adflowid and adtype the activity still opens and shows the title.
        Uri uri = Uri.parse(RequestUrlConfig.URL_SHORTCUT_APP + "?adorderid=o501&adordertitle=Game%20One");
        PluginLaunchActivty activity = launch(new Intent(Intent.ACTION_VIEW, uri));
        assertEquals("Game One", ((TextView) activity.findViewById(R.id.app_name_tv)).getText().toString());
    }

    @Test
    public void withoutANetworkTheDialogOffersExitOrSettings() throws Exception {
        // Type -1 means no active network, so the no-network dialog is already showing after
        // setup.
        setNetwork(-1, 0);
        PluginLaunchActivty activity = launch(extrasIntent("o501"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.union_ad_nonetwrok_tip_msg), shadowOf(dialog).getMessage().toString());
        // The negative button opens wireless settings and leaves the screen open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Restoring Wi-Fi sends the connectivity broadcast, and the download goes on without
        // another tap.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        waitFor("download", () -> progressText().equals(activity.getString(R.string.union_ad_starting)));
    }

    @Test
    public void onMobileDataTheTipAsksAndItsButtonsGoOnOrLeave() throws Exception {
        // On LTE mobile data a tip asks before the download starts.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        PluginLaunchActivty activity = launch(extrasIntent("o501"));
        waitFor("download tip", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog tip = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.union_ad_update_appdata_tip_msg), shadowOf(tip).getMessage().toString());
        // Here the negative button goes on with the download.
        tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        waitFor("download", () -> progressText().equals(activity.getString(R.string.union_ad_starting)));
        assertFalse(activity.isFinishing());

        // A second launch for o504; its tip is a new dialog, told apart from the first by
        // identity, and its positive button closes that screen.
        controller = Robolectric.buildActivity(PluginLaunchActivty.class, extrasIntent("o504")).setup();
        waitFor("second tip", () -> ShadowAlertDialog.getLatestAlertDialog() != tip);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void onlyTheBackKeyOnADialogClosesTheScreen() throws Exception {
        setNetwork(-1, 0);
        PluginLaunchActivty activity = launch(extrasIntent("o501"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Down-arrow and volume keys leave the screen open; only BACK finishes it.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStoredWebOrderIsAskedForAgainAndOpensItsPage() throws Exception {
        startSdk();
        // Saved to AdStore and then the singletons are reset, so the order is stored but not in
        // memory and has to be asked for again.
        AdStore.getInstance().saveAdOrder(serverOrder("o503"));
        resetSdk();
        launch(extrasIntent("o503"));
        waitFor("page", () -> shadowOf(app).peekNextStartedActivity() != null);
        // o503 is a web order whose page URL ends in page.html.
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra(WebActivity.URL_EXTRA).endsWith("page.html"));
    }

    @Test
    public void anUnknownOrderOrAnAppOrderWithoutAppInfoToastsAndCloses() throws Exception {
        // An id neither in memory nor on the server makes loading fail, with a toast and the
        // screen closing.
        PluginLaunchActivty activity = launch(extrasIntent("nothing"));
        waitFor("close", activity::isFinishing);
        assertEquals(activity.getString(R.string.union_ad_load_data_fail), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        // Destroying the activity leaves UndAppManager with no app status listeners.
        assertTrue(UndAppManager.getInstance().appStatusListeners.isEmpty());

        AdOrderInfo noApp = serverOrder("o503");
        // A web order retyped as an app order has no app info; added straight to adOrders, it gets
        // the app failure toast and closes at once.
        noApp.setAdType(AdOrderInfo.AD_TYPE_APP);
        AdOrderManager.getInstance().adOrders.add(noApp);
        controller = Robolectric.buildActivity(PluginLaunchActivty.class, extrasIntent("o503")).setup();
        assertTrue(controller.get().isFinishing());
        assertEquals(activity.getString(R.string.union_ad_app_load_data_fail), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity);
    }
}
