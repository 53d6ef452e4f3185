/*
 * Reads two device identifiers that go into ad server requests: the Wi-Fi MAC address and the
 * Android ID.
 */
package com.renvanex.display.und.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public final class DeviceBasicUtils {

    private DeviceBasicUtils() {
    }

    public static String getWifiMacAddress(Context context) {
        // The Wi-Fi service is taken from the application context; a missing service or missing
        // connection info gives an empty result.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
        return (info == null) ? "" : info.getMacAddress();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
