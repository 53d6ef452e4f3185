/*
 * Tests ReportManager's reports as the server receives them: start-up, a full UndEvent, an
 * action-only form and an ad id, type, action and duration form, plus the m.events trail each is
 * expected to leave. report waits for, then returns, the first received report with a given
 * action. Also checks that AdOrderManager reports a show once per new copy of an order, and that
 * nothing is sent without an app id.
 */
package com.renvanex.display.und;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.report.ReportManager;
import com.renvanex.display.und.report.UndEvent;
import com.renvanex.display.und.vo.AdOrderInfo;
import com.tencent.a.m;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class ReportTest extends SdkTestBase {

    private Map<String, String> report(String action) throws Exception {
        waitFor(action, () -> hasReport(action));
        // The wait comes first, so the Optional from findFirst has a match.
        return server.reports().stream().filter(report -> action.equals(report.get("action"))).findFirst().get();
    }

    @Test
    public void eachFormPostsItsFieldsAndMakesTheAnalyticsCall() throws Exception {
        startSdk();
        Map<String, String> startup = report("startup");
        assertEquals("10086", startup.get("channelAppId"));
        assertEquals(app.getPackageName(), startup.get("channelPkg"));
        assertEquals("1", startup.get("adOrderId"));

        UndEvent event = new UndEvent();
        event.setAction(UndEvent.ACTION_SHOW);
        event.setAdId("ad5");
        event.setAdFlowId("flow3");
        event.setAdOrderId("o501");
        event.setAdContentType(1);
        event.setChannelAdType(5);
        event.setActionDuration(42);
        ReportManager.getInstance().reportAdEvent(app, event);
        Map<String, String> show = report("show");
        assertEquals("ad5", show.get("channelAdId"));
        assertEquals("flow3", show.get("adFlowId"));
        assertEquals("o501", show.get("adOrderId"));
        assertEquals("1", show.get("adContentType"));
        assertEquals("5", show.get("channelAdType"));
        assertEquals("42", show.get("actionDuration"));
        // The UndEvent form leaves channelDevId out, while the action-only form below carries it.
        assertTrue(!show.containsKey("channelDevId"));

        ReportManager.getInstance().reportAdEvent(app, "app_start");
        // 20001 is the UND_CPID written into the manifest meta-data by SdkTestBase.
        assertEquals("20001", report("app_start").get("channelDevId"));

        ReportManager.getInstance().reportAdEvent(app, "splash7", "7", "load_img_time_consume", "120");
        Map<String, String> timed = report("load_img_time_consume");
        assertEquals("splash7", timed.get("channelAdId"));
        assertEquals("7", timed.get("channelAdType"));
        assertEquals("120", timed.get("actionDuration"));
        // m.events is expected to hold one entry per report, its action followed by a colon, in
        // send order.
        assertEquals(List.of("startup:", "show:", "app_start:", "load_img_time_consume:"), m.events);
    }

    @Test
    public void eachNewShowingOfAnOrderIsReportedOnceAndTakesTheHeldCopysPlace() throws Exception {
        startSdk();
        AdOrderInfo first = serverOrder("o501");
        first.setChannelAdId("ad5");
        // Adding the same object twice gives one show; a new copy with another ad id gives a
        // second show and replaces the held one.
        AdOrderManager.getInstance().addAdOrder(first);
        AdOrderManager.getInstance().addAdOrder(first);
        AdOrderInfo again = serverOrder("o501");
        again.setChannelAdId("ad9");
        AdOrderManager.getInstance().addAdOrder(again);
        assertSame(again, AdOrderManager.getInstance().findAdOrder("o501"));
        waitFor("two shows", () -> shownAdIds().size() >= 2);
        // The pause lets any extra show report arrive before the exact list is checked.
        Thread.sleep(300);
        assertEquals(List.of("ad5", "ad9"), shownAdIds());
    }

    /**
     * Sorted, so the check does not depend on the order in which reports arrive.
     */
    private List<String> shownAdIds() {
        return server.reports().stream().filter(report -> "show".equals(report.get("action")))
                .map(report -> report.get("channelAdId")).sorted().toList();
    }

    @Test
    public void withoutAnAppIdAReportToastsAndPostsNothing() throws Exception {
        // startSdk is not called, so AppConfig.sAppId is still the empty value set by resetSdk.
        ReportManager.getInstance().reportAdEvent(app, "app_start");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("appid"));
        Thread.sleep(300);
        assertTrue(server.reports().isEmpty());
        assertTrue(m.events.isEmpty());
    }
}
