/*
 * Tests that a non-zero ad source sends the interstitial to a plugin app through VspSDK instead of
 * the ad list, and that the plugin's result broadcast decides whether the SDK's own ad follows.
 * pluginBroadcast wraps a result in the nested intent form the SDK receives. adListRequests counts
 * ad list posts, which shows whether the own ad was asked for.
 */
package com.renvanex.display.und;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.cyrevo.android.vsp.VspSDK;
import com.renvanex.display.und.adadapter.InsertUnd;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class PluginTest extends SdkTestBase {

    private static final String PLUGIN = "com.tencent.tmgp.zommando.qq";

    private void pluginBroadcast(Activity host, int result) {
        Intent pluginIntent = new Intent();
        pluginIntent.putExtra("Interstitial_result", result);
        // The result rides inside the outer broadcast's "_VA_|_intent_" extra, under the action
        // "_VA_protected_testAction".
        host.sendBroadcast(new Intent("_VA_protected_testAction").putExtra("_VA_|_intent_", pluginIntent));
        idle();
    }

    private long adListRequests() {
        return server.posts.stream().filter((Map<String, String> post) -> "/api/getAdList.do".equals(post.get("path"))).count();
    }

    @Test
    public void aNonZeroAdSourceStartsThePluginWhoseResult10FallsBackToTheUnionAd() throws Exception {
        server.data.getAsJsonObject("adSource").addProperty("sourceId", 4);
        VspSDK.installedPackages.add(PLUGIN);
        startSdk();
        // The test waits until loadCount equals the server's sourceId of 4 before creating the ad.
        waitFor("ad source", () -> com.renvanex.display.und.managers.AdOrderManager.getInstance().loadCount == 4);
        Activity host = InterstitialTest.hostActivity();
        InterstitialTest.Heard heard = new InterstitialTest.Heard();
        InsertUnd insertUnd = new InsertUnd("ad5", host, heard);

        Intent started = VspSDK.startedIntents.get(0);
        assertEquals(PLUGIN + ".ThirdADActivity", started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("sourceID", 0));
        assertEquals(5, started.getIntExtra("sourceType", 0));
        assertEquals(0, adListRequests());

        // Result 3 brings no ad list request; result 10 does, and the SDK's own interstitial is
        // shown.
        pluginBroadcast(host, 3);
        assertEquals(0, adListRequests());
        pluginBroadcast(host, 10);
        waitFor("union ad", () -> heard.events.contains("shown"));

        // After destoryUnd a further result 10 is ignored: the sleep gives any request time to
        // arrive, yet the count stays at one and no second callback is heard.
        insertUnd.destoryUnd(host);
        pluginBroadcast(host, 10);
        Thread.sleep(300);
        idle();
        assertEquals(1, adListRequests());
        assertEquals(List.of("shown"), heard.events);
    }
}
