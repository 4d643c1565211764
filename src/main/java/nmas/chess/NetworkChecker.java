/*
 * Reports whether the device has an active network whose transports include Wi-Fi, cellular,
 * Ethernet or Bluetooth; any other case, or an unknown one, counts as offline.
 */
package nmas.chess;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkChecker {
    /**
     * Held only to look up the ConnectivityManager on each isOnline call.
     */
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

        // Capabilities can be null if the network disconnected after getActiveNetwork returned it,
        // and that case also reports offline.
        NetworkCapabilities capabilities = connManager.getNetworkCapabilities(network);
        if (capabilities != null) {
            // Return true if the active network uses at least one of these transports
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        }
        return false;
    }
}
