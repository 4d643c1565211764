package nmas.chess;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Reading connectivity needs the ACCESS_NETWORK_STATE permission, and getActiveNetwork needs API
 * 23 or later.
 */
public class NetworkChecker {
    Context context;

    public NetworkChecker(Context ctx) {
        this.context = ctx;
    }

    public boolean isOnline() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connManager.getActiveNetwork();

        // No active network
        if (network == null) {
            return false;
        }

        // The capabilities can be null if the network disconnects between the two calls, which
        // counts as offline.
        NetworkCapabilities networkInfo = connManager.getNetworkCapabilities(network);
        if (networkInfo != null) {
            // Return true if the active network uses at least one of these transports
            return networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        }
        return false;
    }
}
