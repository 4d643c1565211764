package nmas.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import restserver.RestServer;

/** The device list: scan results and rows, menu, developer mode, register dialog, settings, permissions. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * Upper-case MACs as the Bluetooth stack reports them; the list and saved addresses show them
     * in lower case.
     */
    private static final String PUMP = "AA:BB:CC:DD:EE:01", FAN = "AA:BB:CC:DD:EE:02";
    private final Context app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter bluetooth = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private RestServer server;
    private ActivityController<? extends Activity> controller;
    private DeviceScanActivity main;

    /**
     * Login state is set on LoginActivity's static fields before the launcher activity starts, so
     * the scan screen opens directly instead of sending the user to log in.
     */
    @Before
    public void startLoggedIn() throws Exception {
        server = AppLauncher.server();
        LoginActivity.loggedIn = true;
        LoginActivity.userName = "Test User";
        LoginActivity.accessToken = null;
        controller = AppLauncher.startMain();
        main = (DeviceScanActivity) controller.get();
    }

    @Test
    public void scanListsNamedSensorsOfTheMaker() throws Exception {
        // Only the first two pass the list's filter: the third has a different maker id, the
        // fourth has no name, and the fifth carries no manufacturer data at all.
        advertise(PUMP, "Pump", -65, 0x08D6, 1.5f, 0, 0);
        advertise(FAN, "Fan", -40, 0x08D6, 0.123f, 0, 0);
        advertise("AA:BB:CC:DD:EE:03", "Phone", -40, 0x004C, 1, 0, 0);
        advertise("AA:BB:CC:DD:EE:04", null, -40, 0x08D6, 1, 0, 0);
        advertise("AA:BB:CC:DD:EE:05", "Watch", -40, -1, 1, 0, 0);
        ListView list = main.findViewById(R.id.device_list);
        assertEquals(2, list.getAdapter().getCount());
        View pump = row(0);
        // The gpeak float 1.5 is shown as "1.5g". Battery and temperature come from the fixed
        // shorts that advertise() writes, and the address is shown in lower case.
        assertEquals("Pump aa:bb:cc:dd:ee:01 1.5g 50% 23°C", text(pump, R.id.device_name) + " " + text(pump, R.id.address_value)
                + " " + text(pump, R.id.gpeak_value) + " " + text(pump, R.id.battery_value) + " " + text(pump, R.id.temperature_value));
        // Stronger signals map to higher drawables: -65 dBm gives signal3 and -40 dBm gives
        // signal6.
        assertEquals(R.drawable.signal3, image(pump, R.id.device_rssi_image));
        // 0.123 is shown with two decimals as "0.12g".
        assertEquals("0.12g", text(row(1), R.id.gpeak_value));
        assertEquals(R.drawable.signal6, image(row(1), R.id.device_rssi_image));

        // A second result for a MAC already listed updates its row instead of adding one. Its
        // weaker -90 dBm gives signal0 and moves it below Fan.
        advertise(PUMP, "Pump", -90, 0x08D6, 2.25f, 0, 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Fan", text(row(0), R.id.device_name));
        assertEquals("2.25g", text(row(1), R.id.gpeak_value));
        assertEquals(R.drawable.signal0, image(row(1), R.id.device_rssi_image));

        // SwipeRefreshLayout keeps its listener in a private field, so reflection is used to fire
        // a pull-to-refresh. That refresh must empty the list.
        Field swipe = SwipeRefreshLayout.class.getDeclaredField("mListener");
        swipe.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) swipe.get(main.findViewById(R.id.refreshLayout))).onRefresh();
        assertEquals(0, list.getCount());
    }

    @Test
    public void updateSortsManySensorsStrongestBandFirst() {
        // Thirty-two readings spread over every signal band; names S0..S31 match the index and the
        // addresses run from EE:10 upward.
        int[] rssi = {-41, -61, -56, -70, -94, -42, -54, -85, -34, -54, -68, -73, -63, -87, -97, -90,
                -71, -83, -67, -46, -67, -35, -60, -99, -88, -63, -60, -56, -86, -56, -51, -39};
        for (int i = 0; i < rssi.length; i++)
            advertise(String.format("AA:BB:CC:DD:EE:%02X", 16 + i), "S" + i, rssi[i], 0x08D6, 1, 0, 0);
        // S0 again with its same MAC and reading, so the row count must stay at 32.
        advertise("AA:BB:CC:DD:EE:10", "S0", -41, 0x08D6, 1, 0, 0);
        // The top four are the four strongest readings, -34, -35, -39 and -41. The last row is S28
        // at -86 dBm rather than S23 at -99, so rows are grouped by signal band, not ordered by
        // exact reading inside a band.
        assertEquals("S8 S21 S31 S0 S28", text(row(0), R.id.device_name) + " " + text(row(1), R.id.device_name) + " "
                + text(row(2), R.id.device_name) + " " + text(row(3), R.id.device_name) + " " + text(row(31), R.id.device_name));
    }

    @Test
    public void menuScansStopsAndOpensScreens() throws Exception {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The scan start and stop are only seen after the main looper runs, hence idle() after
        // each menu click.
        shadowOf(main).clickMenuItem(R.id.menu_stop);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping leaves no scan callback registered and swaps the toolbar to show the scan item.
        assertTrue(shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_scan).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_scan);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().size());
        assertFalse(toolbar.getMenu().findItem(R.id.menu_scan).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_stop).isVisible());

        // The info screen reads the userName set in the @Before method.
        shadowOf(main).clickMenuItem(R.id.menu_info);
        assertTrue(text(AppLauncher.follow(main).getWindow().getDecorView(), R.id.info_text).startsWith("Name: Test User\n"));
        // With one saved address, the gateway screen lists exactly that sensor.
        DeviceScanActivity.savedAddresses.add("aa:bb:cc:dd:ee:01");
        shadowOf(main).clickMenuItem(R.id.menu_gw);
        ListView sensors = AppLauncher.follow(main).findViewById(R.id.gateway_list);
        assertEquals(1, sensors.getAdapter().getCount());
        assertTrue(sensors.getAdapter().getItem(0).toString().startsWith("aa:bb:cc:dd:ee:01\n"));
        // Under this user name the gateway item starts nothing.
        LoginActivity.userName = "example_service";
        shadowOf(main).clickMenuItem(R.id.menu_gw);
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(main).clickMenuItem(R.id.menu_login);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Revoking the scan permission and then resuming makes the scan item refuse with a toast
        // instead of registering a callback.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        controller.pause().resume();
        shadowOf(main).clickMenuItem(R.id.menu_scan);
        assertEquals("Required application permissions for this function have not been enabled.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void tenRefreshTapsToggleDeveloperMode() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Ten refresh taps flip developer mode on and change the toolbar logo.
        for (int i = 0; i < 10; i++)
            shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertEquals("Developer mode activated.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.nomelogotextdevmode, shadowOf(toolbar.getLogo()).getCreatedFromResId());
        // Boot count 7 and the flag bits are written into the payload, and developer mode shows
        // them as the six flag texts.
        advertise(PUMP, "Pump", -65, 0x08D6, 1, 7, 0b10100010);
        View pump = row(0);
        assertEquals(View.VISIBLE, pump.findViewById(R.id.developer_mode_layout).getVisibility());
        assertEquals("AD Data 1,TimeToMeas 1,TimeToSend 0,Booted 7,Warning 0,Alarm 1", text(pump, R.id.flag1) + "," + text(pump, R.id.flag2)
                + "," + text(pump, R.id.flag3) + "," + text(pump, R.id.flag4) + "," + text(pump, R.id.flag5) + "," + text(pump, R.id.flag6));

        // Ten more taps return to user mode, which hides the developer section of each row.
        for (int i = 0; i < 10; i++)
            shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertEquals("User mode activated.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.nmaschesstransparent, shadowOf(toolbar.getLogo()).getCreatedFromResId());
        assertEquals(View.GONE, row(0).findViewById(R.id.developer_mode_layout).getVisibility());
    }

    @Test
    public void addButtonRegistersUnknownSensor() throws Exception {
        LoginActivity.loggedIn = false;
        AppLauncher.logIn(AppLauncher.follow(controller.pause().resume().get()), AppLauncher.EMAIL, AppLauncher.PASSWORD);
        // Pump's MAC counts as already registered, so only Fan's row offers the add button.
        DeviceScanActivity.savedAddresses.add("aa:bb:cc:dd:ee:01");
        advertise(PUMP, "Pump", -65, 0x08D6, 1, 0, 0);
        advertise(FAN, "Fan", -60, 0x08D6, 1, 0, 0);
        assertEquals(View.GONE, row(0).findViewById(R.id.add_button).getVisibility());
        View fan = row(1);
        assertEquals(View.VISIBLE, fan.findViewById(R.id.add_button).getVisibility());

        // The row buttons are driven with a raw touch-up event rather than performClick, because
        // the test depends on their reacting to the release.
        release(fan, R.id.add_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The register dialog is prefilled with the lower-case MAC and the advertised name as its
        // location.
        assertEquals("aa:bb:cc:dd:ee:02 Fan", text(dialog.getWindow().getDecorView(), R.id.addSensorMac) + " "
                + text(dialog.getWindow().getDecorView(), R.id.addSensorLocation));
        dialog.findViewById(R.id.addSensorNoButton).performClick();
        assertFalse(dialog.isShowing());
        release(fan, R.id.add_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.addSensorYesButton).performClick();
        assertTrue(AppLauncher.idleUntil(() -> DeviceScanActivity.savedAddresses.contains("aa:bb:cc:dd:ee:02")));
        assertEquals(1, server.sensors(AppLauncher.EMAIL).length());
    }

    @Test
    public void settingsButtonOpensSensorSettings() throws Exception {
        advertise(PUMP, "Pump", -65, 0x08D6, 1, 0, 0);
        release(row(0), R.id.settings_button);
        // The settings extras carry the upper-case MAC, and Type 3 is the type byte that
        // advertise() puts near the end of the payload.
        assertEquals("Name: Pump\nAddress: AA:BB:CC:DD:EE:01\nType: 3\nDeveloper mode: false",
                text(AppLauncher.follow(main).getWindow().getDecorView(), R.id.device_settings_text));
    }

    @Test
    public void permissionDenialBluetoothRefusalAndLocationOff() {
        // With all permissions granted by the host application, no alert is shown at start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A denied fine-location result opens an alert that cannot be dismissed, and no scan
        // starts.
        main.onRequestPermissionsResult(99, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Precise location usage permission"));
        assertFalse(shadowOf(denied).isCancelable());
        assertTrue(shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Grants reported as 0, PackageManager.PERMISSION_GRANTED, for all three permissions start
        // the scan.
        main.onRequestPermissionsResult(99, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0, 0, 0});
        assertEquals(1, shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().size());

        // With location off and Bluetooth disabled, resuming both shows the location alert and
        // asks the system to enable Bluetooth.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(bluetooth).setEnabled(false);
        controller.pause().resume();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Location services are required"));
        Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Refusing the enable request closes the scan screen.
        shadowOf(main).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    /** Advertises a sensor: manufacturer data under maker (none for -1), the 24-byte payload that getView reads. */
    private void advertise(String address, String name, int rssi, int maker, float gpeak, int boots, int flags) {
        // The shadow device lets the test set the name that the filter and the rows read.
        BluetoothDevice device = bluetooth.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // 24 little-endian bytes: gpeak, two zero floats, five shorts with boots last, then the
        // type byte 3 and the flags byte.
        ByteBuffer payload = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putFloat(gpeak).putFloat(0).putFloat(0)
                .putShort((short) 8760).putShort((short) 235).putShort((short) 0).putShort((short) 0)
                .putShort((short) boots).put((byte) 3).put((byte) flags);
        // One AD structure: its length byte 27 covers the type byte 0xFF, the two-byte maker id
        // stored low byte first, and the 24-byte payload, filling 28 bytes.
        byte[] record = ByteBuffer.allocate(28).put((byte) 27).put((byte) 0xFF).put((byte) maker).put((byte) (maker >> 8))
                .put(payload.array()).array();
        // A maker of -1 gets a short record with no manufacturer data, so the list's maker check
        // has nothing to match.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(maker < 0 ? new byte[]{2, 0x01, 0x06} : record), rssi, 0);
        // Every registered scan callback gets the result; when scanning is stopped there are none
        // and the result goes nowhere.
        for (ScanCallback callback : shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    private View row(int position) {
        ListView list = main.findViewById(R.id.device_list);
        // getView with a null convertView inflates a new row from the adapter's current data each
        // time.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int image(View view, int id) {
        // Signal icons are set as view backgrounds, so the drawable's resource id is read from the
        // background's shadow.
        return shadowOf(view.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void release(View view, int id) {
        // Only an ACTION_UP event is sent, with no preceding ACTION_DOWN.
        view.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
