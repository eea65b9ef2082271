package com.selratia.falah_masridi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The connectivity checks the cache's callers make. They take no Context, so the app's context is
 * handed over once by {@link AudioCacheService} when it is created.
 */
public final class NetworkState {

    private static Context context;

    private NetworkState() {
    }

    static void init(Context context) {
        NetworkState.context = context.getApplicationContext();
    }

    /** True when the device has a connected network. */
    public static boolean isOnline() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /** True when a download may run now: online on a network that is not metered. */
    public static boolean isDownloadAllowed() {
        return isOnline() && !getConnectivityManager().isActiveNetworkMetered();
    }

    /**
     * True when downloaded files may be kept. They live in the app's own storage, which is
     * always there, so this holds; whether a kept file still exists is the caller's test.
     */
    public static boolean isCacheAllowed() {
        return true;
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
