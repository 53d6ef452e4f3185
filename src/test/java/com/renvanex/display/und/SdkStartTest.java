package com.renvanex.display.und;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvanex.display.und.config.AppConfig;
import com.renvanex.display.und.database.AdStore;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.vo.AdOrderInfo;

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
    }
}
