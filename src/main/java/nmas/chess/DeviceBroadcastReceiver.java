package nmas.chess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * NetworkService registers this receiver, and it runs on every connectivity change.
 */
public class DeviceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Called each time the connectivity of the device changes
        if(isConnected(context)) {
            // switched to internet connection
            if(PendingRequestQueue.pending.size()>0) {
                Toast.makeText(context, "Sending pending requests..", Toast.LENGTH_LONG).show();
                // sendAll empties the list at once. Failed sends are re-added and wait for the
                // next connectivity change.
                PendingRequestQueue.sendAll(context);
            }
        }
        else if(PendingRequestQueue.pending.size()>0) {
            Toast.makeText(context, PendingRequestQueue.pending.size() + " requests pending.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only Wi-Fi, cellular, Ethernet or Bluetooth transports count as connected. Any other active
     * network counts as offline.
     */
    boolean isConnected(Context context) {
        // Checks whether the active network uses one of the accepted transports
        NetworkChecker networkChecker = new NetworkChecker(context);
        return networkChecker.isOnline();
    }
}
