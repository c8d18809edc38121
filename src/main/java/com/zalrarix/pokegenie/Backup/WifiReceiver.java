/*
 * Caches whether the active network uses Wi-Fi. The constructor takes a first reading, each
 * received broadcast refreshes it, and getHasWifi rereads it before answering. checkWifi asks
 * ConnectivityManager for the active network and its capabilities, and returns false whenever
 * either lookup yields null.
 */
package com.zalrarix.pokegenie.Backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Tracks whether the device is on Wi-Fi; updated on connection-change broadcasts.
 */
public class WifiReceiver extends BroadcastReceiver {
    private final Context context;
    private boolean hasWifi;

    public WifiReceiver(Context context) {
        // Keeps the application context when there is one, so holding this receiver does not hold
        // on to a screen's context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        hasWifi = checkWifi();
    }

    boolean checkWifi() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        hasWifi = checkWifi();
    }

    public boolean getHasWifi() {
        // Read fresh: the broadcast the screen listens for is not sent on every device.
        hasWifi = checkWifi();
        return hasWifi;
    }
}
