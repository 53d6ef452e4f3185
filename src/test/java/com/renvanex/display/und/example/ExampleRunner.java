/*
 * Runs HostActivity under Robolectric with the app's HTTP routed through an AdServerStub, the
 * UND_APPID and UND_CPID meta-data in place and a connected Wi-Fi network. It pumps the main
 * looper until a listener line has been logged and an order of channel ad type 7 exists, giving up
 * after 20 seconds. It then advances the looper clock by six seconds and tears the activity down.
 * Finally it prints the listener lines, the screens opened at app and activity level, and the
 * event reports the server received.
 */
package com.renvanex.display.und.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.vo.AdOrderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Map;

import adserver.AdServerStub;

/**
 * Runs HostActivity under Robolectric against the ad server stand-in and prints what happened. An
 * example, not a test: it asserts nothing and is left out of the default test run. Run it with
 * `mvn -q test -Dtest=ExampleRunner`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        AdServerStub server = AdServerStub.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // With the proxy set, every plain-HTTP request reaches the stub, which answers by path
        // whatever host the URL names.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Application app = RuntimeEnvironment.getApplication();
        // What the host's manifest gives: <meta-data android:name="UND_APPID" android:value="10086"/> and UND_CPID.
        Bundle metaData = new Bundle();
        metaData.putInt("UND_APPID", 10086);
        metaData.putInt("UND_CPID", 20001);
        // The meta-data is set before the activity is built, because onCreate starts the SDK.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));

        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        long end = System.currentTimeMillis() + 20000;
        // The loop stops when both conditions hold or the 20-second limit passes; the sleep gives
        // background threads time to post back to the main looper.
        while (System.currentTimeMillis() < end && !(HostActivity.heard.size() >= 1 && isSplashShown())) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (AdOrderInfo order : AdOrderManager.getInstance().adOrders) {
            // Type 7 is the same test isSplashShown applies.
            if (order.getChannelAdType() == 7) {
                System.out.println("splash: shown ad " + order.getAdOrderId() + " \"" + order.getAdOrderTitle() + "\"");
            }
        }
        for (int second = 0; second < 6; second++) {
            // Each step moves the main looper's clock forward one second, six seconds in all,
            // running whatever work was posted with a delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Thread.sleep(500);
        // The sleep lets late background work post back, and this idle runs it before teardown.
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the activity runs HostActivity.onDestroy, which releases the interstitial.
        host.pause().stop().destroy();

        for (String line : HostActivity.heard) {
            System.out.println(line);
        }
        // Screens started from the application and from the activity sit in separate queues, and
        // each loop drains one until it returns null.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            System.out.println("screen opened: " + started.getComponent().getShortClassName());
        }
        for (Intent started = shadowOf(host.get()).getNextStartedActivity(); started != null;
                started = shadowOf(host.get()).getNextStartedActivity()) {
            System.out.println("screen opened: " + started.getComponent().getShortClassName());
        }
        for (Map<String, String> report : server.reports()) {
            System.out.println("report received: " + report.get("action") + " adOrderId=" + report.get("adOrderId")
                    + " channelAdId=" + report.get("channelAdId"));
        }
        server.stop();
    }

    private static boolean isSplashShown() {
        // Returns at the first match; with no orders it returns false.
        for (AdOrderInfo order : AdOrderManager.getInstance().adOrders) {
            if (order.getChannelAdType() == 7) {
                return true;
            }
        }
        return false;
    }
}
