/*
 * Looks up the ConnectivityManager from the stored context on every call and reports the active
 * network's info, or whether that network is connected.
 */
package com.evtelix.mobile.stream.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the state of the active network.
 */
public class ConnectivityUtil {

    private final Context mContext;

    public ConnectivityUtil(Context context) {
        mContext = context;
    }

    /**
     * Returns null when there is no active network.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated the same as having no active network.
        if (manager == null) {
            return null;
        }
        return manager.getActiveNetworkInfo();
    }

    public boolean isConnected() {
        NetworkInfo info = getNetworkInfo();
        // Null info counts as not connected, so this is false when offline.
        return info != null && info.isConnected();
    }
}
