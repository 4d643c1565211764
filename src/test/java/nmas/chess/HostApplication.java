/*
 * Sets up the test phone before any activity runs. It declares Bluetooth LE support, switches the
 * adapter on and grants the scan, connect and location permissions the app asks for. It then
 * creates and attaches every content provider listed in the app's manifest, since Robolectric does
 * not do this on its own.
 */
package nmas.chess;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * The host's part (robolectric.properties): a phone with Bluetooth LE whose user has granted the
 * app's permissions, and which creates the manifest's providers at start, as Android does.
 */
public class HostApplication extends Application {
    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        super.onCreate();
        // Without these the app would see a phone lacking BLE, Bluetooth switched off or
        // permissions missing, and would take its prompting paths in every test.
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(this).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        try {
            // Each provider class is loaded by the name in its manifest entry and created with
            // that entry's info.
            for (ProviderInfo provider : getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers)
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // A missing class or package aborts startup instead of letting tests run without the
            // provider.
            throw new IllegalStateException(e);
        }
    }
}
