/*
 * Tests WebActivity under Robolectric against the test server. openPage starts the SDK and builds
 * the activity on a page the server hosts. The tests then reach the page through shadows: the
 * "UnionAd" bridge's onDownloadClick, the WebViewClient's callbacks and the WebView's download
 * listener. They check dialogs, started intents, download tasks and reports. knownOrder registers
 * an order so the bridge can find it by id, and mobileAllowed reads the flag of the download task
 * keyed by that order's download URL.
 */
package com.renvanex.display.und;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvanex.display.und.activity.WebActivity;
import com.renvanex.display.und.app.UndAppManager;
import com.renvanex.display.und.download.task.DownloadTaskManager;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.vo.AdOrderInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

public class WebPageTest extends SdkTestBase {

    private String pageUrl;

    private WebActivity openPage() throws Exception {
        // Every file the server sends is slowed by 50 ms per chunk for the whole test, because the
        // delay is set before the SDK starts.
        server.chunkDelayMillis = 50;
        startSdk();
        // Kept in a field so the tests can compare the WebView's last loaded URL against it.
        pageUrl = "http://127.0.0.1:" + server.port() + "/files/page.html";
        // setup() drives the activity through create, start and resume, so the WebView is already
        // configured and loading when it is returned.
        return Robolectric.buildActivity(WebActivity.class, new Intent().putExtra(WebActivity.URL_EXTRA, pageUrl)).setup().get();
    }

    private static WebView webView(WebActivity activity) {
        return (WebView) activity.findViewById(R.id.web_view);
    }

    private AdOrderInfo knownOrder(String adOrderId) {
        // The order comes from the server's data, and adding it to AdOrderManager is what lets
        // onDownloadClick find it by id; an id never added, such as "nothing" below, shows no
        // dialog.
        AdOrderInfo order = serverOrder(adOrderId);
        AdOrderManager.getInstance().addAdOrder(order);
        return order;
    }

    private boolean mobileAllowed(AdOrderInfo order) throws Exception {
        // The task is created after the click's work runs, so the test waits for it to exist
        // before reading its entry.
        waitFor("download task", () -> DownloadTaskManager.getInstance().getTask(order.getAdAppInfo().getDownloadUrl()) != null);
        return DownloadTaskManager.getInstance().getTask(order.getAdAppInfo().getDownloadUrl()).getEntry().mobileAllowed;
    }

    @Test
    public void thePageLoadsWithTheBridgeWhoseDownloadClickAsksThenDownloads() throws Exception {
        WebActivity activity = openPage();
        assertEquals(pageUrl, shadowOf(webView(activity)).getLastLoadedUrl());
        // The activity object itself must be the interface registered under the name "UnionAd".
        assertSame(activity, shadowOf(webView(activity)).getJavascriptInterface("UnionAd"));
        AdOrderInfo order = knownOrder("o501");
        activity.onDownloadClick("o501", "");
        // Pending main-thread work runs first, so the dialog and the order's status are in place
        // before they are read.
        idle();
        // The order's handle status must already be 1011 while the dialog waits and nothing has
        // been clicked.
        assertEquals(1011, order.getHandleStatus());
        clickInLatestDialog(R.id.dialog_positive);
        // With no mobile network set, the positive button gives a task that may not use mobile
        // data.
        assertEquals(false, mobileAllowed(order));
        waitFor("apk", () -> new File(UndAppManager.getInstance().getApkPath(order.getAdAppInfo())).exists());
        // The download is reported to the server only after the apk has reached the path
        // UndAppManager gives for it.
        waitFor("download report", () -> hasReport("download"));
    }

    @Test
    public void onlyThePagesOwnHostStaysWithTheBridgeAndOtherSitesOpenInTheBrowser() throws Exception {
        WebView web = webView(openPage());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(web).getWebViewClient();
        String next = "http://127.0.0.1:" + server.port() + "/files/next.html";
        // Both calls return true, so neither URL is left to the WebView's default handling.
        assertTrue(client.shouldOverrideUrlLoading(web, next));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page"));
        // The same-host page is loaded in the WebView, and the other site's URL is not, so the
        // last loaded URL stays next.
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
        // The other site goes to the browser through an ACTION_VIEW intent that carries its URL.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/page", browser.getDataString());
    }

    @Test
    public void onMobileDataTheNetworkDialogsDownloadNowMayUseMobileData() throws Exception {
        WebActivity activity = openPage();
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        AdOrderInfo order = knownOrder("o501");
        activity.onDownloadClick("o501", "");
        idle();
        assertEquals(activity.getString(R.string.union_ad_network_hint),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
        clickInLatestDialog(R.id.dialog_positive);
        // Here the same positive button gives a task that may use mobile data.
        assertEquals(true, mobileAllowed(order));
    }

    @Test
    public void aDownloadClickLaunchesInstallsOrDownloadsAtOnceAndIgnoresUnknownOrders() throws Exception {
        WebActivity activity = openPage();
        activity.onDownloadClick("nothing", "");
        // An id that AdOrderManager does not know opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        AdOrderInfo order = knownOrder("o501");
        File apk = new File(UndAppManager.getInstance().getApkPath(order.getAdAppInfo()));
        apk.getParentFile().mkdirs();
        // An empty file at the apk path is enough to count as already downloaded.
        apk.createNewFile();
        activity.onDownloadClick("o501", "");
        // With the apk present, a click starts an activity whose data is the apk file, and no
        // dialog is shown.
        assertEquals(apk.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());

        installOnDevice("com.example.gameone");
        // The apk still exists at this point, so an installed package wins over it: the click
        // launches the package.
        activity.onDownloadClick("o501", "");
        assertEquals("com.example.gameone", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        AdOrderInfo plugin = knownOrder("o504");
        activity.onDownloadClick("o504", "");
        // Order o504 opens no dialog and goes straight to a download task.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(true, mobileAllowed(plugin));
    }

    @Test
    public void aPageDownloadGoesToTheSystemDownloadManagerByNetworkType() throws Exception {
        WebActivity activity = openPage();
        // The shadow counts every request handed to the system DownloadManager.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(pageUrl, "", "", "text/html", 10);
        assertEquals(1, downloads.getRequestCount());
        // On the default network the request is enqueued at once and limited to Wi-Fi.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(downloads.getRequest(0)).getAllowedNetworkTypes());

        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(pageUrl, "", "", "text/html", 10);
        // On mobile data nothing is enqueued until the dialog is answered, so the count stays at
        // 1.
        assertEquals(1, downloads.getRequestCount());
        clickInLatestDialog(R.id.dialog_positive);
        assertEquals(2, downloads.getRequestCount());
        // After the positive click the second request is limited to mobile networks.
        assertEquals(DownloadManager.Request.NETWORK_MOBILE, shadowOf(downloads.getRequest(1)).getAllowedNetworkTypes());
    }

    @Test
    public void aPageErrorShowsTheReloadViewWhoseButtonReloads() throws Exception {
        WebActivity activity = openPage();
        WebView webView = webView(activity);
        // This stands in for a failed load of the page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", pageUrl);
        View reload = activity.findViewById(R.id.reload_button);
        assertEquals(View.VISIBLE, reload.getVisibility());
        // about:blank is loaded first, so the next assertion proves that the button loaded the
        // page URL again.
        webView.loadUrl("about:blank");
        reload.performClick();
        assertEquals(pageUrl, shadowOf(webView).getLastLoadedUrl());
        // Reloading hides the view that holds the button.
        assertTrue(((View) reload.getParent()).getVisibility() == View.GONE);
        Dialog none = ShadowDialog.getLatestDialog();
        // An error and a reload never open a dialog.
        assertNull(none);
    }
}
