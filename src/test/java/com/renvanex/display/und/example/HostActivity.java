/*
 * A host screen that calls AdOrderManager.init first. It then builds an InsertUnd interstitial and
 * a SplashUndView whose listeners log every callback to heard. It makes the splash view its
 * content and calls loadAd. onDestroy releases the InsertUnd before handing on to the superclass.
 */
package com.renvanex.display.und.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.renvanex.display.und.adadapter.InsertUnd;
import com.renvanex.display.und.adadapter.InsertUndListerner;
import com.renvanex.display.und.adadapter.SplashUndListener;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.views.SplashUndView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A host app's screen: it starts the SDK (its manifest carries the UND_APPID and UND_CPID
 * meta-data), opens an interstitial, shows a splash ad and logs what the listeners hear.
 */
public class HostActivity extends Activity {

    /**
     * Static, so ExampleRunner can read it while the activity runs and after it is destroyed; the
     * copy-on-write list allows that reading while lines are still being added.
     */
    static final List<String> heard = new CopyOnWriteArrayList<>();
    private InsertUnd insertUnd;

    /**
     * Each line goes both to logcat and to heard.
     */
    private static void log(String what) {
        Log.i("HostActivity", what);
        heard.add(what);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is initialised before any ad object is created.
        AdOrderManager.getInstance().init(this);

        insertUnd = new InsertUnd("interstitial-1", this, new InsertUndListerner() {
            @Override
            public void onADStartShown() {
                log("interstitial: onADStartShown");
            }

            @Override
            public void onError(int errorCode, String message) {
                log("interstitial: onError " + errorCode + " " + message);
            }
        });

        SplashUndView splash = new SplashUndView(this, "splash-1");
        splash.setSplashScreenAdListener(new SplashUndListener() {
            @Override
            public void onFinishShow() {
                log("splash: onFinishShow");
            }

            @Override
            public void onError(int errorCode, String message) {
                log("splash: onError " + errorCode + " " + message);
            }
        });
        setContentView(splash);
        // The splash view is attached as content before its ad is loaded.
        splash.loadAd();
    }

    @Override
    protected void onDestroy() {
        // The interstitial is released before the activity finishes its own teardown.
        insertUnd.destoryUnd(this);
        super.onDestroy();
    }
}
