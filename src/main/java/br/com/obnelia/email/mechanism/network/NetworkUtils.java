package br.com.obnelia.email.mechanism.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks over the active network.
 */
public final class NetworkUtils {

    private static NetworkInfo getActiveNetwork(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * True when the active network is available and connected.
     */
    public static boolean isNetworkAvailable(final Context context) {
        NetworkInfo activeNetwork = getActiveNetwork(context);
        return (activeNetwork != null) && activeNetwork.isAvailable() && activeNetwork.isConnected();
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isConnected(final Context context) {
        NetworkInfo activeNetwork = getActiveNetwork(context);
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    public static boolean isOffline(final Context context) {
        return !isNetworkAvailable(context);
    }
}
