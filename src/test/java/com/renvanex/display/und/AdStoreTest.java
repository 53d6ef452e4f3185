/*
 * Tests for the ad order store. They cover saving, listing newest first, and updating one order's
 * handle status with its app info intact. They also check that nothing happens without a database
 * helper and that tables are reset after a schema version change.
 */
package com.renvanex.display.und;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.renvanex.display.und.database.AdDatabaseHelper;
import com.renvanex.display.und.database.AdStore;
import com.renvanex.display.und.vo.AdOrderInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.List;

public class AdStoreTest extends SdkTestBase {

    @Test
    public void ordersAreSavedListedNewestFirstAndOneStatusUpdated() throws Exception {
        startSdk();
        AdStore store = AdStore.getInstance();
        store.saveAdOrder(serverOrder("o501"));
        // Keeps the two saves apart in time, so o503 is the newer one and must come first.
        Thread.sleep(5);
        store.saveAdOrder(serverOrder("o503"));
        // A fresh object with the same id, so the update has to match by order id rather than by
        // instance.
        AdOrderInfo updated = serverOrder("o501");
        updated.setHandleStatus(1004);
        store.updateAdOrderHandleStatus(updated);

        List<AdOrderInfo> orders = store.queryAdOrders();
        assertEquals("o503", orders.get(0).getAdOrderId());
        assertEquals(0, orders.get(0).getHandleStatus());
        assertEquals("o501", orders.get(1).getAdOrderId());
        assertEquals(1004, orders.get(1).getHandleStatus());
        assertEquals("com.example.gameone", orders.get(1).getAdAppInfo().getPackageName());
        assertEquals("9d6c0ef0474ea21295d5e9de19c7a596", orders.get(1).getAdAppInfo().getMd5());
        // Close-guard errors record resources left unclosed; none may come from queryAdAppInfo, so
        // its cursors must be closed.
        for (Throwable openCursor : ShadowCloseGuard.getErrors()) {
            for (StackTraceElement frame : openCursor.getStackTrace()) {
                assertNotEquals("queryAdAppInfo", frame.getMethodName());
            }
        }
    }

    @Test
    public void withoutAHelperNothingIsStoredOrListed() throws Exception {
        // startSdk is not called, so the store has no helper, and saving and querying must quietly
        // do nothing.
        AdStore store = AdStore.getInstance();
        store.saveAdOrder(serverOrder("o501"));
        assertTrue(store.queryAdOrders().isEmpty());
    }

    @Test
    public void aDowngradeDropsAndRecreatesTheTables() throws Exception {
        AdStore store = AdStore.getInstance();
        store.helper = new AdDatabaseHelper(app, app.getFilesDir().getPath(), true);
        store.saveAdOrder(serverOrder("o501"));
        SQLiteDatabase db = store.helper.getWritableDatabase();
        // Stamping version 2 on the file makes the next helper open it with a version mismatch.
        // After that the earlier order is gone, and new saves still work.
        db.setVersion(2);
        store.helper.close();
        store.helper = new AdDatabaseHelper(app, app.getFilesDir().getPath(), true);
        assertTrue(store.queryAdOrders().isEmpty());
        store.saveAdOrder(serverOrder("o503"));
        assertEquals("o503", store.queryAdOrders().get(0).getAdOrderId());
    }
}
