/*
 * Tracks the device's network type as a small code. init reads it once and registers a
 * connectivity receiver; each broadcast re-reads it into networkType and passes it to every
 * listener. isNetworkAvailable and isWifi answer from the stored value, so they are only current
 * after init.
 */
package com.renvanex.display.und.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xutils.common.util.LogUtil;

/**
 * Keeps the current network type and tells listeners when it changes.
 */
public final class NetWorkManager {

    private static NetWorkManager instance = new NetWorkManager();

    /**
     * 0 none, 1 Wi-Fi, 2 Ethernet, 3 mobile 2G, 4 mobile 3G, 5 mobile 4G.
     */
    public int networkType;
    private Context mContext;
    private final List<NetWorkChangeListener> listeners = new CopyOnWriteArrayList<>();

    private NetWorkManager() {
    }

    public static NetWorkManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        networkType = readNetworkType();
        context.registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isNetworkAvailable() {
        return networkType != 0;
    }

    public boolean isWifi() {
        // Ethernet (2) counts too, so any non-mobile connection answers true.
        return networkType == 1 || networkType == 2;
    }

    /**
     * The new listener hears the current type at once.
     */
    public void addListener(NetWorkChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Called even when the listener was already registered, so adding it again delivers the
        // current type again.
        listener.onNetWorkChanged(networkType);
    }

    public void removeListener(NetWorkChangeListener listener) {
        listeners.remove(listener);
    }

    private int readNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as none (0).
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_ETHERNET:
                return 2;
            default:
                break;
        }
        // Any other connection type is sorted by mobile subtype. The five listed subtypes give 3
        // and LTE gives 5; every other subtype, unknown ones included, gives 4.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 5;
            default:
                return 4;
        }
    }

    public interface NetWorkChangeListener {
        void onNetWorkChanged(int networkType);
    }

    private final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's extras are not used; the type is read fresh from
            // ConnectivityManager.
            networkType = readNetworkType();
            LogUtil.d("onNetWorkChanged:" + networkType);
            for (NetWorkChangeListener listener : listeners) {
                listener.onNetWorkChanged(networkType);
            }
        }
    }
}
