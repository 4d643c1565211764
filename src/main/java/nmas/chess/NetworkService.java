/*
 * Keeps a DeviceBroadcastReceiver registered for connectivity changes for as long as the service
 * lives, so queued requests are sent when the device reconnects; nothing can bind to it, and it
 * stops itself when its task is removed.
 */
package nmas.chess;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

public class NetworkService extends Service {

    private BroadcastReceiver connectivityReceiver;

    // Don't recreate the service after it has been killed
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connectivityReceiver = new DeviceBroadcastReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // Must pass the same instance that was registered in onCreate, or Android throws
        // IllegalArgumentException.
        unregisterReceiver(connectivityReceiver);
    }
}
