/*
 * Tests SDK start-up: AdOrderManager.init reads UND_APPID and UND_CPID from the manifest, sends
 * the start-up report, asks for the ad source, and after a restart reloads orders saved in
 * AdStore. Without the ids, an interstitial fails at once with 1002 and neither a report nor an ad
 * list request reaches the server.
 */
package com.renvanex.display.und;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvanex.display.und.config.AppConfig;
import com.renvanex.display.und.database.AdStore;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.adadapter.InsertUnd;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SdkStartTest extends SdkTestBase {

    @Test
    public void initReadsManifestIdsLoadsOrdersAndAsksTheAdSource() throws Exception {
        server.data.getAsJsonObject("adSource").addProperty("sourceId", 3);
        startSdk();
        waitFor("ad source", () -> AdOrderManager.getInstance().loadCount == 3);
        assertEquals("10086", AppConfig.sAppId);
        assertEquals("20001", AppConfig.sCpId);
        assertTrue(server.reports().get(0).get("channelPkg").equals(app.getPackageName()));
        // Saved to AdStore only; resetSdk then replaces the in-memory singletons, so finding the
        // order after the second start shows it was read back from storage.
        AdStore.getInstance().saveAdOrder(serverOrder("o501"));

        resetSdk();
        startSdk();
        assertEquals("o501", AdOrderManager.getInstance().findAdOrder("o501").getAdOrderId());
    }

    @Test
    public void withoutTheManifestIdsTheInterstitialIs1002AndNothingIsPosted() throws Exception {
        setMetaData(null, null);
        AdOrderManager.getInstance().init(app);
        InterstitialTest.Heard heard = new InterstitialTest.Heard();
        new InsertUnd("ad5", InterstitialTest.hostActivity(), heard);
        // Heard without any waiting, right after the InsertUnd constructor returns.
        assertEquals(List.of("1002"), heard.events);
        Thread.sleep(300);
        idle();
        assertTrue(server.reports().isEmpty());
        for (Map<String, String> post : server.posts) {
            assertTrue(!"/api/getAdList.do".equals(post.get("path")));
        }
    }
}
