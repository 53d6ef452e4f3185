/*
 * Base for the SDK's Robolectric tests. Before each test it recreates the SDK singletons by
 * reflection, starts AdServerStub, routes HTTP to it through the proxy system properties, switches
 * the device to Wi-Fi and puts the app and CP ids in the manifest meta-data. Helpers change the
 * device (network, installed packages, meta-data), read or reorder the server's JSON data, and run
 * the main looper. Server replies arrive in real time, so waitFor polls the looper until a
 * condition holds or 15 seconds pass; startSdk uses it to block until the server holds the
 * start-up report.
 */
package com.renvanex.display.und;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.cyrevo.android.vsp.VspSDK;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.renvanex.display.und.app.UndAppManager;
import com.renvanex.display.und.config.AppConfig;
import com.renvanex.display.und.database.AdStore;
import com.renvanex.display.und.download.DownloadManager;
import com.renvanex.display.und.download.database.DownloadDbHelper;
import com.renvanex.display.und.download.database.DownloadDbManager;
import com.renvanex.display.und.download.task.DownloadTask;
import com.renvanex.display.und.download.task.DownloadTaskManager;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.managers.NetWorkManager;
import com.renvanex.display.und.vo.AdOrderInfo;
import com.tencent.a.m;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xutils.x;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import adserver.AdServerStub;

/**
 * Starts each test as a host app starts: the SDK's singletons new, the ad server stand-in reached
 * through the proxy settings, the ids in the manifest's meta-data and the network on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Taken from RuntimeEnvironment in resetSdk, so it follows each reset.
     */
    protected Application app;
    protected AdServerStub server;

    @Before
    public void setUpSdk() throws Exception {
        // The reset comes first, so singletons left by an earlier test in this JVM are replaced
        // before the new server starts.
        resetSdk();
        server = AdServerStub.start();
        // Requests made through Java's HTTP client go to the proxy at the server's port, whatever
        // host their URLs name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        setMetaData("10086", "20001");
    }

    /** The SDK's singletons as a new process has them. */
    protected void resetSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> type : new Class<?>[]{AdOrderManager.class, NetWorkManager.class, UndAppManager.class,
                DownloadManager.class, DownloadTaskManager.class, DownloadDbManager.class, AdStore.class}) {
            // The no-arg constructor may be non-public, hence setAccessible; the new object
            // overwrites each class's static field named instance.
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            setStatic(type, "instance", constructor.newInstance());
        }
        // DownloadDbHelper's instance and x.Ext's app are cleared to null rather than given new
        // objects.
        setStatic(DownloadDbHelper.class, "instance", null);
        setStatic(x.Ext.class, "app", null);
        // Empty ids until startSdk; ReportTest relies on this to check that a report without an
        // app id is refused.
        AppConfig.sAppId = "";
        AppConfig.sCpId = "";
        VspSDK.installedPackages.clear();
        VspSDK.startedIntents.clear();
        m.events.clear();
    }

    @After
    public void tearDownSdk() {
        DownloadTaskManager tasks = DownloadTaskManager.getInstance();
        // Skipped when the task map is null; otherwise every download is aborted and both
        // executors stopped before the server goes down.
        if (tasks.tasks != null) {
            for (DownloadTask task : tasks.tasks.values()) {
                task.abort();
            }
            tasks.normalExecutor.shutdownNow();
            tasks.priorityExecutor.shutdownNow();
        }
        server.stop();
    }

    /**
     * Works on static fields only: the target object passed to set is null.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The ids as a host's manifest gives them; null leaves one out. */
    protected void setMetaData(String appId, String cpId) {
        Bundle metaData = new Bundle();
        if (appId != null) {
            metaData.putString("UND_APPID", appId);
        }
        if (cpId != null) {
            metaData.putString("UND_CPID", cpId);
        }
        // Replaces the whole bundle, so an id left out is absent rather than kept from an earlier
        // call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** The active network, with the broadcast a device sends; type -1 is none. */
    protected void setNetwork(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of the given type and subtype, for example TYPE_MOBILE with
        // NETWORK_TYPE_LTE.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
        // The broadcast reaches receivers registered for connectivity changes, which
        // PluginLaunchTest relies on when Wi-Fi comes back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Installs a package with a launcher activity on the device. */
    protected void installOnDevice(String packageName) {
        // The launcher activity is named packageName.Main; the MAIN/LAUNCHER filter makes the
        // package resolvable as an installed app with a launch intent.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** An order of the stand-in's data file, as the SDK parses it. */
    protected AdOrderInfo serverOrder(String adOrderId) {
        // Searches every ad type's list and returns the first order with that id, or null when
        // none matches.
        for (Map.Entry<String, JsonElement> type : server.data.getAsJsonObject("ads").entrySet()) {
            for (JsonElement order : type.getValue().getAsJsonArray()) {
                if (order.getAsJsonObject().get("adOrderId").getAsString().equals(adOrderId)) {
                    // {port} in the JSON is replaced by the server's port before Gson parses it,
                    // so image and page URLs reach the server.
                    return new Gson().fromJson(order.toString().replace("{port}", String.valueOf(server.port())),
                            AdOrderInfo.class);
                }
            }
        }
        return null;
    }

    /** Moves the given interstitial order to the front of the stand-in's list. */
    protected void putFirst(String adOrderId) {
        // Builds a new array with the match first and the rest in their old order, then stores it
        // back under "5"; an unknown id leaves the data unchanged.
        JsonArray orders = server.data.getAsJsonObject("ads").getAsJsonArray("5");
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getAsJsonObject().get("adOrderId").getAsString().equals(adOrderId)) {
                JsonArray reordered = new JsonArray();
                reordered.add(orders.get(i));
                orders.remove(i);
                reordered.addAll(orders);
                server.data.getAsJsonObject("ads").add("5", reordered);
                return;
            }
        }
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the dialog shown last. */
    protected static void clickInLatestDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    /** Lets the main looper's clock run on, a second at a time. */
    protected static void idleFor(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // One-second steps let timers that reschedule every second fire each time; for
            // example, idleFor(4) takes a 5-second countdown to 1.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Runs the main looper until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Real time, not looper time: the 20 ms sleeps let network threads progress between idles.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Starts the SDK and waits for its start-up report. */
    protected void startSdk() throws InterruptedException {
        AdOrderManager.getInstance().init(app);
        // The start-up report reaching the server is the sign that init's first round-trip is
        // done.
        waitFor("start-up report", () -> hasReport("startup"));
    }

    protected boolean hasReport(String action) {
        for (Map<String, String> report : server.reports()) {
            if (action.equals(report.get("action"))) {
                return true;
            }
        }
        return false;
    }
}
