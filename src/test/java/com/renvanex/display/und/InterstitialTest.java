/*
 * Tests the interstitial ad: each test starts the SDK against the local ad server, builds an
 * InsertUnd for "ad5" on a Robolectric host activity, then checks either the screen it opens or
 * the first code its listener hears. Heard records each callback as "shown" or as the error code,
 * so asserts compare plain strings. hostActivity, Heard and showInterstitial are static so other
 * test classes reuse them. Tests edit server.data before loading, so the SDK receives the changed
 * order list.
 */
package com.renvanex.display.und;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvanex.display.und.activity.InsertUndActivity;
import com.renvanex.display.und.adadapter.InsertUnd;
import com.renvanex.display.und.adadapter.InsertUndListerner;
import com.renvanex.display.und.vo.AdOrderInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InterstitialTest extends SdkTestBase {

    /** What an InsertUndListerner heard: "shown" or the error code. */
    static final class Heard implements InsertUndListerner {
        /**
         * Kept in arrival order; tests read index 0 as the first callback or check what it
         * contains.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onADStartShown() {
            events.add("shown");
        }

        @Override
        public void onError(int errorCode, String message) {
            events.add(String.valueOf(errorCode));
        }
    }

    /**
     * setup() takes the activity through create, start and resume, as a host showing an ad would
     * be.
     */
    static Activity hostActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Loads an interstitial and returns the intent of the screen it opened. */
    static Intent showInterstitial(SdkTestBase test) throws Exception {
        test.startSdk();
        Activity host = hostActivity();
        Heard heard = new Heard();
        new InsertUnd("ad5", host, heard);
        // The listener is the only sign that loading finished; the started intent is read only
        // after "shown", once the carousel launch has happened.
        waitFor("interstitial shown", () -> heard.events.contains("shown"));
        // getNextStartedActivity removes the intent it returns, so a second call would see the
        // next one or null.
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * Reads the "AdOrderInfo" extra as the serialized list the SDK put in the intent and keeps
     * only the ids, in list order.
     */
    static List<String> orderIds(Intent intent) {
        List<String> ids = new ArrayList<>();
        for (AdOrderInfo order : (List<AdOrderInfo>) intent.getSerializableExtra("AdOrderInfo")) {
            ids.add(order.getAdOrderId());
        }
        return ids;
    }

    /**
     * The live JSON array under ads."5" in the server data, so edits to its elements change what
     * the server sends.
     */
    private JsonArray interstitialOrders() {
        return server.data.getAsJsonObject("ads").getAsJsonArray("5");
    }

    /**
     * Like showInterstitial, but returns whatever is heard first, "shown" or an error code, for
     * the failure tests.
     */
    private String heardAfterLoad() throws Exception {
        startSdk();
        Heard heard = new Heard();
        new InsertUnd("ad5", hostActivity(), heard);
        waitFor("listener", () -> !heard.events.isEmpty());
        return heard.events.get(0);
    }

    @Test
    public void interstitialOpensTheCarouselWithTheOrdersKept() throws Exception {
        installOnDevice("com.example.installed");
        Intent intent = showInterstitial(this);
        assertEquals(InsertUndActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ad5", intent.getStringExtra("mAdId"));
        // o502 is absent: it is the entry at index 1, whose app is the installed package, and the
        // SDK drops it.
        assertEquals(List.of("o501", "o503", "o504", "o505", "o506", "o507"), orderIds(intent));
        AdOrderInfo first = ((List<AdOrderInfo>) intent.getSerializableExtra("AdOrderInfo")).get(0);
        assertEquals(5, first.getChannelAdType());
        assertEquals("flow1", first.getFlowId());
    }

    @Test
    public void aListWithNothingLeftAfterFilteringIs1001() throws Exception {
        installOnDevice("com.example.installed");
        JsonArray installedOnly = new JsonArray();
        // Only the entry for the installed package remains, so filtering leaves nothing to show.
        installedOnly.add(interstitialOrders().get(1));
        server.data.getAsJsonObject("ads").add("5", installedOnly);
        assertEquals("1001", heardAfterLoad());
    }

    @Test
    public void anUnreachableServerIs1002() throws Exception {
        startSdk();
        // Stopping after start-up means the start-up report got through but the ad list request
        // cannot connect.
        server.stop();
        Heard heard = new Heard();
        new InsertUnd("ad5", hostActivity(), heard);
        waitFor("listener", () -> !heard.events.isEmpty());
        assertEquals(List.of("1002"), heard.events);
    }

    @Test
    public void imagesThatAllFailAre1006() throws Exception {
        for (int i = 0; i < interstitialOrders().size(); i++) {
            JsonObject order = interstitialOrders().get(i).getAsJsonObject();
            // Both icon fields of every order point at a file the server lacks, so no image loads
            // and the listener hears 1006.
            order.addProperty("adIcon", "http://127.0.0.1:{port}/files/missing.png");
            order.addProperty("adHorizontalIcon", "http://127.0.0.1:{port}/files/missing.png");
        }
        assertEquals("1006", heardAfterLoad());
    }

    @Test
    public void aFullPageThatKeepsFewerThanThreeAsksForTheNextPage() throws Exception {
        installOnDevice("com.example.installed");
        JsonArray pages = new JsonArray();
        // Ten copies of the installed-app entry, each with its own id, come before o501, so the
        // first page keeps nothing and o501 is only reached through a second request.
        for (int i = 0; i < 10; i++) {
            JsonObject installed = interstitialOrders().get(1).deepCopy().getAsJsonObject();
            installed.addProperty("adOrderId", "installed" + i);
            pages.add(installed);
        }
        pages.add(interstitialOrders().get(0));
        server.data.getAsJsonObject("ads").add("5", pages);
        Intent intent = showInterstitial(this);
        assertEquals(List.of("o501"), orderIds(intent));
        List<String> pageNums = new ArrayList<>();
        // Collects the pageNum of each ad list request in send order; "1","2" means exactly one
        // follow-up page was asked for.
        for (Map<String, String> post : server.posts) {
            if ("/api/getAdList.do".equals(post.get("path"))) {
                pageNums.add(post.get("pageNum"));
            }
        }
        assertEquals(List.of("1", "2"), pageNums);
    }
}
