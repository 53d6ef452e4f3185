/*
 * Stand-in for the analytics call (com.tencent.a.m), which no registry serves: it logs and
 * records each event.
 */
package com.tencent.a;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class m {

    /** Each event as "name:value". */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    private m() {
    }

    public static void a(Context context, String event, String value) {
        Log.d("analytics", event + ":" + value);
        events.add(event + ":" + value);
    }
}
