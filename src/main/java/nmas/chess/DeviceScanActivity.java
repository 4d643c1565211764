/*
 * Scans for Bluetooth LE advertisements, lists the named devices whose manufacturer data is keyed
 * 0x08D6, and decodes each row's 24-byte payload into peak, battery, temperature, signal-strength
 * and flag readouts. The scan callback passes results to ScanResultAdapter on the UI thread.
 * setScanning starts or stops the scanner, enables or disables swipe-to-clear and rebuilds the
 * menu so the scan and stop items match the scanning flag. onResume checks runtime permissions by
 * API level, asks for Bluetooth and location to be turned on, and restarts scanning, while onPause
 * stops it. Each row has a settings button and an add button; pressing either pauses scanning, and
 * a process-wide lifecycle observer starts and stops the network and token services as the app
 * enters or leaves the foreground.
 */
package nmas.chess;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.IntStream;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** 
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
public class DeviceScanActivity extends Activity implements LifecycleObserver {

   private ListView deviceListView;  // List for shown devices
   private Toolbar toolbar;
   /**
    * Signal strength of the row most recently drawn by getView; each getView call overwrites it
    * and then reads it to pick the signal icon.
    */
   Integer rssi;
   int firstIndex = 1;
   int secondIndex = 2;
   /**
    * Incremented in ScanResultAdapter.addOrUpdate for each new device inserted into the list;
    * clearing the list does not reset it.
    */
   int deviceCount = 0;    // Number of sensors found while scanning
   /**
    * Written by the scan callback for every result: it ends as the largest manufacturer key in
    * that advertisement, or 0 when there is none.
    */
   int manufacturerId;     // Manufacturer ID for data filtering
   private Handler handler;

   /**
    * strongRssi and weakRssi map a reading linearly onto 0 to 100 in getView: with -40 and -90 the
    * formula reduces to (rssi + 90) * 2, so -65 dBm gives 50.
    */
   private int strongRssi = -40;            // Strong RSSI value for sensor signal range.
   private int weakRssi = -90;              // Weak RSSI value for sensor signal range.
   private int rawFullScale = 1;         // Unsigned raw data full scale value.
   /**
    * rawZero and rawFullScale map the raw battery reading onto a percentage in getView: a raw
    * 17520 gives 0%, a raw 1 gives 100%, and a raw 8760 gives 50% after integer division.
    */
   private int rawZero = 17520;              // Unsigned raw data value for zero.
   /**
    * Controls the developer flag row, the details section of the add dialog and the DEVICE_MODE
    * extra sent to the settings screen; ten refresh taps toggle it, and onResume forces it on for
    * the "example_service" user.
    */
   public boolean developerMode = false;    // Application mode
   /**
    * Counts refresh-item taps toward the ten needed to flip developerMode; it resets to 0 on each
    * flip.
    */
   private int tapCount = 0;                // Used to register taps of the refresh button for mode change

   private TextView titleView;
   private SwipeRefreshLayout refreshLayout;    // Layout for flinging to remove devices

   private ScanResultAdapter adapter;              // Adapter for scanned device data
   private BluetoothAdapter bluetoothAdapter;      // Bluetooth Adapter used for BLE device access
   /**
    * Set by setScanning and by the settings button's touch-up handler; onCreateOptionsMenu reads
    * it to choose between the scan and stop items.
    */
   private boolean scanning;                       // Boolean for scanning control.
   /**
    * Recomputed on every onResume from the current permission state; the scan and gateway menu
    * items refuse to act while it is false.
    */
   private boolean permissionsGranted;

   /**
    * True only while a button press has stopped a running scan, so a later cancel or the add
    * button's release restarts just that scan and never one the user had stopped.
    */
   private boolean pausedByTouch = false;

   // Length of the manufacturer specific data read from an advertisement.
   private static final int PAYLOAD_LENGTH = 24;

   /**
    * Created in onCreate and shared statically; the sensor fetch and add-sensor requests are
    * queued on it.
    */
   public static RequestQueue requestQueue;
   // Addresses checked to hide the add button of known sensors.
   public static ArrayList<String> savedAddresses;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 1 is the enable-Bluetooth prompt started in onResume; declining it closes the
      // activity instead of leaving a screen that cannot scan.
      if (requestCode == 1 && resultCode == RESULT_CANCELED) {
         finish();
         return;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      // Both services are stopped before finishing; otherwise the process lifecycle observer
      // starts and stops them as the app moves between foreground and background.
      stopService(new Intent(getBaseContext(), NetworkService.class));
      stopService(new Intent(getBaseContext(), RefreshTokenService.class));
      finish();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.device_list);
      // Registering with ProcessLifecycleOwner makes lifecycleObserver react to the whole app
      // entering or leaving the foreground, not just this activity.
      ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
      receiver = new DeviceBroadcastReceiver();
      // Initializes list view.
      titleView = findViewById(R.id.device_list_title);
      toolbar = findViewById(R.id.toolbar);
      toolbar.setLogo(R.drawable.nmaschesstransparent);
      toolbar.setTitle("");
      setActionBar(toolbar);

      deviceListView = findViewById(R.id.device_list);
      refreshLayout = findViewById(R.id.refreshLayout);
      // Recreated on each onCreate, replacing the static queue set by any earlier instance.
      requestQueue = Volley.newRequestQueue(this);
      savedAddresses = new ArrayList<String>();

      handler = new Handler();

      // Adapter for holding devices found through scanning.
      adapter = new ScanResultAdapter();
      deviceListView.setAdapter(adapter);

      // Ensures BLE is supported on the device.
      if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
         Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
         finish();
      }

      // Initializes a Bluetooth adapter through BluetoothManager.
      final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      bluetoothAdapter = bluetoothManager.getAdapter();

      // Checks if Bluetooth is supported on the device.
      if (bluetoothAdapter == null) {
         Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
         finish();
         return;
      }
      // Request permissions
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         // Request code 99 ties this request to onRequestPermissionsResult; each branch checks the
         // permissions the running API level needs and asks only if one is missing.
         System.out.println("DEBUG PERMISSION 1");
         if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                 || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                 || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            System.out.println("DEBUG PERMISSION 11");
            ActivityCompat.requestPermissions(this, requiredPermissions(), 99);
         }
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         System.out.println("DEBUG PERMISSION 2");
         if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            System.out.println("DEBUG PERMISSION 22");
            ActivityCompat.requestPermissions(this, requiredPermissions(), 99);
         }
      } else {
         System.out.println("DEBUG PERMISSION 3");
         if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            System.out.println("DEBUG PERMISSION 33");
            ActivityCompat.requestPermissions(this, requiredPermissions(), 99);
         }
      }
      // Pulling down clears the list so devices reappear as fresh advertisements arrive, and
      // clearResults also stops the refresh spinner; setScanning enables this gesture only while a
      // scan runs.
      refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
         @Override
         public void onRefresh() {
            adapter.clearResults();
         }
      });
   }

   // The list of permissions required by the app
   private String[] requiredPermissions() {
      // Chooses by both the running API level and the app's target SDK: on an API 31 device with a
      // target of 29, the second branch applies and only ACCESS_FINE_LOCATION is requested.
      int targetSdkVersion = getApplicationInfo().targetSdkVersion;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && targetSdkVersion >= Build.VERSION_CODES.S) {
         return new String[]{Manifest.permission.BLUETOOTH_SCAN,
                 Manifest.permission.BLUETOOTH_CONNECT,
                 Manifest.permission.ACCESS_FINE_LOCATION};
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetSdkVersion >= Build.VERSION_CODES.Q) {
         return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
      } else {
         return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
      }
   }

   // Used for checking permissions
   private static boolean isDenied(int result) {
      // Used in onRequestPermissionsResult to test each grant result.
      return result == PackageManager.PERMISSION_DENIED;
   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.main, menu);
      // Runs again on each invalidateOptionsMenu call, so the menu follows the current scanning
      // flag: the stop item plus a progress spinner while scanning, the scan item otherwise.
      if (!scanning) {
         menu.findItem(R.id.menu_stop).setVisible(false);
         menu.findItem(R.id.menu_scan).setVisible(true);
         menu.findItem(R.id.menu_refresh).setActionView(null);
      } else {
         menu.findItem(R.id.menu_stop).setVisible(true);
         menu.findItem(R.id.menu_scan).setVisible(false);
         menu.findItem(R.id.menu_refresh).setActionView(
               R.layout.actionbar_indeterminate_progress);
      }
      // LoginActivity.loggedIn decides whether login or logout is offered; the logout handler
      // invalidates the menu so this check runs again.
      if(LoginActivity.loggedIn == true){
         menu.findItem(R.id.menu_login).setVisible(false);
         menu.findItem(R.id.menu_logout).setVisible(true);
      }
      else{
         menu.findItem(R.id.menu_login).setVisible(true);
         menu.findItem(R.id.menu_logout).setVisible(false);
      }

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.menu_refresh:
            // Every tap on the refresh item counts toward a ten-tap toggle: the tenth tap resets
            // the count to 0, flips developerMode and swaps the toolbar logo, so taps one to nine
            // have no visible effect.
            if (developerMode == false) {
               tapCount = tapCount + 1;
               if (tapCount == 10) {
                  tapCount = 0;
                  developerMode = true;
                  toolbar.setLogo(R.drawable.nomelogotextdevmode);
                  Toast.makeText(this, "Developer mode activated.", Toast.LENGTH_LONG).show();
               }
               return true;
            } else {
               tapCount = tapCount + 1;
               if (tapCount == 10) {
                  tapCount = 0;
                  developerMode = false;
                  toolbar.setLogo(R.drawable.nmaschesstransparent);
                  Toast.makeText(this, "User mode activated.", Toast.LENGTH_LONG).show();
               }
               return true;
            }
         case R.id.menu_scan:
            // Scanning starts only when the last onResume found every required permission granted.
            if (permissionsGranted) {
               setScanning(true, false);
            }
            else
               Toast.makeText(this,"Required application permissions for this " +
                       "function have not been enabled.", Toast.LENGTH_LONG).show();
            return true;
         case R.id.menu_stop:
            setScanning(false, false);
            return true;
         case R.id.menu_login:
            Intent loginIntent = new Intent(this, LoginActivity.class);
            // Scanning is stopped before another screen opens; onPause would also stop it, and
            // onResume restarts it on return.
            setScanning(false, false);
            startActivity(loginIntent);
            return true;
         case R.id.menu_info:
            Intent infoIntent = new Intent(this, InfoActivity.class);
            setScanning(false, false);
            startActivity(infoIntent);
            return true;
         case R.id.menu_logout:
            LoginActivity.logout(this);
            // Rebuilding the menu swaps the logout item back to login.
            invalidateOptionsMenu();
            Toast.makeText(getApplicationContext(), "Logged out.", Toast.LENGTH_LONG).show();
            return true;
         case R.id.menu_gw:
            // Starts Gateway activity
            if (permissionsGranted) {
               // For the user named "example_service" the gateway screen is not opened, but the
               // selection is still consumed.
               if(!LoginActivity.userName.equals("example_service")) {
                  Intent intent = new Intent(this, GatewayActivity.class);
                  setScanning(false, false);
                  startActivity(intent);
               }
               return true;
            }
            else
               Toast.makeText(this,"Required application permissions for this " +
                       "function have not been enabled.", Toast.LENGTH_LONG).show();
            return true;
      }
      return true;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Stops scanning whenever the activity leaves the foreground, so no scan callback updates a
      // hidden list; onResume starts it again.
      setScanning(false, false);
   }

   @Override
   protected void onDestroy() {
      // The process observer added in onCreate holds this activity, so a recreated activity
      // removes the old one here.
      ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
      super.onDestroy();
   }

   /**
    * Ends by starting or stopping the scan from the combined grant results; permissionsGranted
    * itself is only updated in onResume.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
      System.out.println("DEBUG PERMISSIONS = " + Arrays.toString(permissions));

      // Each denied location or nearby-devices permission raises a dialog that offers to open this
      // app's settings page.
      if (requestCode == 99) {
         for ( int i = 0; i < permissions.length; i++ ) {
            System.out.println("DEBUG PERMISSION " + permissions[i]);
            // Check Permissions Granted or not
            if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
               // Permissions Granted
               System.out.println("DEBUG PERMISSION GRANT RESULTS = " + grantResults.length);
               System.out.println("DEBUG PERMISSION GRANT RESULT = " + grantResults[i]);

               System.out.println("DEBUG PERMISSION OK");
            } else {
               // Permissions Denied
               System.out.println("DEBUG PERMISSION GRANT RESULT = " + grantResults[i]);
               System.out.println("DEBUG PERMISSIONS NOT OK " + Arrays.toString(permissions));

               // Fine-location and nearby-devices denials get separate messages, and from API 31
               // the location message asks for precise location; other denied permissions, such as
               // BLUETOOTH_CONNECT, show no dialog.
               if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                  AlertDialog.Builder builder = new AlertDialog.Builder(DeviceScanActivity.this);
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                     builder.setMessage("Precise location usage permission is required for application functionality. \n\nYou can enable precise location usage permission from the application settings page. \n\nProceed to the application settings page?");
                  } else {
                     builder.setMessage("Location usage permission is required for application functionality. \n\nYou can enable location usage permission from the application settings page. \n\nProceed to the application settings page?");
                  }
                  builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                     }
                  });
                  builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                     }
                  });
                  Dialog dialog = builder.create();
                  // Not cancellable, so the user must choose Ok or Cancel.
                  dialog.setCancelable(false);
                  dialog.show();
               } else if (permissions[i].equals(Manifest.permission.BLUETOOTH_SCAN)) {
                  AlertDialog.Builder builder = new AlertDialog.Builder(DeviceScanActivity.this);
                  builder.setMessage("Nearby devices permission is required for application functionality. \n\nYou can enable nearby devices permission from the application settings page. \n\nProceed to the application settings page?");
                  builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                     }
                  });
                  builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                     }
                  });
                  Dialog dialog = builder.create();
                  dialog.setCancelable(false);
                  dialog.show();
               }
            }
         }
         // Scanning resumes only when no result is a denial; an empty grantResults array, as when
         // the request is interrupted, also counts as none denied.
         if (IntStream.of(grantResults).noneMatch(x -> isDenied(x))) {
            setScanning(true, false);
         } else {
            setScanning(false, false);
         }
      }
   }

   @SuppressLint("MissingPermission")
   @Override
   protected void onResume() {
      super.onResume();
      System.out.println("DEBUG: ON RESUME");
      getActionBar().setTitle("");
      // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
      // fire an intent to display a dialog asking the user to grant permission to enable it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         // The permission set matches the one onCreate asked for at this API level; when all are
         // granted, a disabled adapter triggers the enable prompt handled in onActivityResult, and
         // scanning is requested right away.
         if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!bluetoothAdapter.isEnabled()) {
               Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
               startActivityForResult(enableBtIntent, 1);
            }
            // While Bluetooth is still off, getBluetoothLeScanner returns null, so setScanning
            // only clears the scanning state; a scan starts on a later onResume once Bluetooth is
            // on.
            setScanning(true, false);
            permissionsGranted = true;
         } else {
            setScanning(false, false);
            permissionsGranted = false;
         }
      }
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!bluetoothAdapter.isEnabled()) {
               Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
               startActivityForResult(enableBtIntent, 1);
            }
            setScanning(true, false);
            permissionsGranted = true;
         } else {
            setScanning(false, false);
            permissionsGranted = false;
         }
      }
      else {
         if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!bluetoothAdapter.isEnabled()) {
               Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
               startActivityForResult(enableBtIntent, 1);
            }
            setScanning(true, false);
            permissionsGranted = true;
         } else {
            setScanning(false, false);
            permissionsGranted = false;
         }
      }

      // A user who is not logged in is sent to the login screen; otherwise the sensor list is
      // fetched through the shared queue.
      if (!LoginActivity.loggedIn) {
         Intent loginIntent = new Intent(this, LoginActivity.class);
         startActivity(loginIntent);
      }else{
         requestQueue.add(SensorCommandFactory.fetchSensors());
      }

      LocationManager mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      // Only the GPS provider is checked; when it is off, a dialog that cannot be dismissed by
      // tapping outside offers to open the system location settings.
      if (!mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
         AlertDialog.Builder builder = new AlertDialog.Builder(DeviceScanActivity.this);
         builder.setMessage("Location services are required for application functionality. \n\nLocation can be turned on from the location settings page. \n\nProceed to the location settings page?");
         builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               // User clicked OK button
               dialog.dismiss();
               Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
               startActivity(intent);
            }
         });
         builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               // User clicked cancel button
               dialog.dismiss();
            }
         });
         Dialog alertDialog = builder.create();
         alertDialog.setCancelable(false);
         alertDialog.show();
         System.out.println("DEBUG LOCATION OFF");
      }

      // The try block catches any exception from the name check, for example when
      // LoginActivity.userName is null, so resuming still completes.
      try {
         // Developer mode is forced on for this user and the toolbar logo changes to match.
         if(LoginActivity.userName.equals("example_service")){
            developerMode = true;
            toolbar.setLogo(R.drawable.nomelogotextdevmode);
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }

   }

   public BroadcastReceiver receiver;

   /** Adapter for holding devices found through scanning. */
   private class ScanResultAdapter extends BaseAdapter {
      /**
       * Rows in display order; each device has at most one row, matched by BluetoothDevice
       * equality, which compares addresses.
       */
      private ArrayList<ScanResult> results;
      private LayoutInflater inflater = DeviceScanActivity.this.getLayoutInflater();  // Converts XML to UI View

      // Constructor
      public ScanResultAdapter() {
         super();
         results = new ArrayList<ScanResult>();
      }

      // Adds a new device, or updates an existing device if the device is already there.
      // Devices without a name are never added.
      @SuppressLint("MissingPermission")
      public void addOrUpdate(ScanResult result) {
         // Do not populate identical devices.
         ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
         // A parallel list of devices lets contains check whether this advertiser already has a
         // row.
         for (int i = 0; i < results.size(); i++) {
            devices.add(i, results.get(i).getDevice());
         }
         // A known device has its stored result replaced, whether or not it has a name; an unknown
         // device without a name matches no row and is dropped.
         if (devices.contains(result.getDevice()) || result.getDevice().getName() == null) {
            // Does not add devices that are already displayed.
            // Updates existing device.
            for (int i = 0; i < results.size(); i++) {
               if(result.getDevice().equals(results.get(i).getDevice())) {
                  results.set(i, result);
                  // Sorts strongest signal first, but treats signals in the same 20 dB band as
                  // equal. Because Collections.sort is stable, close signals keep their current
                  // order, so rows do not jump on small RSSI swings. Sorting happens only on
                  // updates, never when a device is first added.
                  Collections.sort(results, new Comparator<ScanResult>() {
                     public int compare(ScanResult o1, ScanResult o2) {
                        // floorDiv rounds toward negative infinity: -45 and -59 both give -3 and
                        // compare equal, while -39 gives -2 and sorts ahead of them.
                        return Integer.compare(Math.floorDiv(o2.getRssi(), 20), Math.floorDiv(o1.getRssi(), 20));
                     }
                  });
               }
            }
         } else {
            // New devices go to the end; the list is not sorted until one of its devices reports
            // again.
            results.add(result);
            // Increments the device counter
            deviceCount = deviceCount + 1;
         }
      }

      // Clears all devices from the devices list.
      public void clearResults() {
         // Called from the pull-to-refresh gesture; notifyDataSetChanged empties the list view at
         // once, and setRefreshing(false) ends the spinner the gesture started.
         results.clear();
         notifyDataSetChanged();
         refreshLayout.setRefreshing(false);
      }

      @Override
      public int getCount() {
         return results.size();
      }

      @Override
      public Object getItem(int position) {
         return results.get(position);
      }

      @Override
      public long getItemId(int position) {
         // The position doubles as the id, so ids change whenever the list is re-sorted.
         return position;
      }

      // View for device Object.
      @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"}) @Override
      public View getView(int i, View view, ViewGroup viewGroup) {
         ViewHolder holder;

         // A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when a
         // row is first inflated.
         if (view == null) {
            // Initializes a new view.
            view = inflater.inflate(R.layout.listitem_device, null);
            holder = new ViewHolder();
            holder.addressValue = view.findViewById(R.id.address_value);
            holder.deviceName = view.findViewById(R.id.device_name);
            holder.rssiImage = view.findViewById(R.id.device_rssi_image);
            holder.gpeakValue = view.findViewById(R.id.gpeak_value);
            holder.batteryValue = view.findViewById(R.id.battery_value);
            holder.temperatureValue = view.findViewById(R.id.temperature_value);
            holder.settingsButton = view.findViewById(R.id.settings_button);
            holder.addButton = view.findViewById(R.id.add_button);
            holder.adDataFlag = view.findViewById(R.id.flag1);
            holder.timeToMeasFlag = view.findViewById(R.id.flag2);
            holder.timeToSendFlag = view.findViewById(R.id.flag3);
            holder.bootedText = view.findViewById(R.id.flag4);
            holder.warningFlag = view.findViewById(R.id.flag5);
            holder.alarmFlag = view.findViewById(R.id.flag6);
            holder.developerModeLayout = view.findViewById(R.id.developer_mode_layout);
            view.setTag(holder);
         } else {
            // Reuses and updates existing view.
            holder = (ViewHolder) view.getTag();
         }

         ScanResult scanResult = results.get(i);
         // Reads only the manufacturer data stored under key 0x08D6, the same key the scan
         // callback filters on.
         byte[] payload = scanResult.getScanRecord().getManufacturerSpecificData(0x08D6);

         // The payload holds three floats, five shorts and two bytes: 3 * 4 + 5 * 2 + 2 = 24
         // bytes. A missing or shorter payload leaves the row as it was, so a recycled view keeps
         // its previous contents and a new view shows layout defaults.
         if(payload == null || payload.length < PAYLOAD_LENGTH) {
            return view;
         }
         ByteBuffer buffer = ByteBuffer.wrap(payload);
         // Multi-byte fields are read little-endian, and each get call advances the buffer, so the
         // reads below must stay in payload order.
         buffer.order(ByteOrder.LITTLE_ENDIAN);

         float gpeakFloat;
         float vibrainValue1;
         float vibrainValue2;
         short battery;
         short temperature;
         short rawVibrainValue3;
         short rawVibrainValue4;
         short bootCount;
         byte sensorMode;
         byte flags;

         gpeakFloat = buffer.getFloat();
         vibrainValue1 = buffer.getFloat();
         vibrainValue2 = buffer.getFloat();
         battery = buffer.getShort();
         temperature = buffer.getShort();
         rawVibrainValue3 = buffer.getShort();
         rawVibrainValue4 = buffer.getShort();
         bootCount = buffer.getShort();
         sensorMode = buffer.get();
         flags = buffer.get();

         // Up to two decimals with trailing zeros dropped: 1.5 prints as 1.5 and 2.0 as 2.
         DecimalFormat df = new DecimalFormat("#.##");

         // The division is integer and runs before rounding, so the percentage is truncated toward
         // zero; the next line then snaps it to a multiple of 5, turning 47 into 45 and 48 into
         // 50.
         int batteryLevel = Math.round((battery - rawZero) * 100 / (rawFullScale - rawZero));
         // Rounds the battery level to the nearest multiple of 5.
         long tickerBatteryLevel = Math.round(batteryLevel / 5.0) * 5;

         rssi = scanResult.getRssi();
         String gpeakString = df.format(gpeakFloat) + "g";
         String batteryString = tickerBatteryLevel +"%";
         // Integer division by 10 drops the fraction toward zero: a raw 235 shows 23°C and a raw
         // -15 shows -1°C.
         String temperatureString = temperature/10 + "°C";

         // BitSet.valueOf puts the least significant bit of the flags byte at index 0, so flags
         // 0x60 set only bits 5 and 6, the AD data and warning flags.
         BitSet sensorModes = BitSet.valueOf(new byte[]{flags});

         boolean bGPeak = sensorModes.get(0);
         boolean bGPeakMax = sensorModes.get(1);
         boolean bTemperature = sensorModes.get(2);
         boolean bPeakFrequency = sensorModes.get(3);
         boolean bFullSpectrum = sensorModes.get(4);
         boolean bAdData = sensorModes.get(5);
         boolean bWarning = sensorModes.get(6);
         boolean bAlarm = sensorModes.get(7);

         // The developer section is hidden with GONE so it takes no space in user mode; it is set
         // on every getView call because rows are recycled.
         if (developerMode)
            holder.developerModeLayout.setVisibility(View.VISIBLE);
         else
            holder.developerModeLayout.setVisibility(View.GONE);

         if (bAdData)
            holder.adDataFlag.setText("AD Data 1");
         else
            holder.adDataFlag.setText("AD Data 0");

         // Bit 1 drives the TimeToMeas label and bit 2 drives the TimeToSend label.
         if (bGPeakMax)
            holder.timeToMeasFlag.setText("TimeToMeas 1");
         else
            holder.timeToMeasFlag.setText("TimeToMeas 0");

         if (bTemperature)
            holder.timeToSendFlag.setText("TimeToSend 1");
         else
            holder.timeToSendFlag.setText("TimeToSend 0");

         if (bWarning)
            holder.warningFlag.setText("Warning 1");
         else
            holder.warningFlag.setText("Warning 0");

         if (bAlarm)
            holder.alarmFlag.setText("Alarm 1");
         else
            holder.alarmFlag.setText("Alarm 0");

         holder.bootedText.setText("Booted " + bootCount);

         final BluetoothDevice device = scanResult.getDevice();
         final String deviceName = device.getName();
         final String deviceAddress = device.getAddress();
         // Rows of devices already in savedAddresses hide their add button. The address is
         // lower-cased before the lookup, so only lower-case entries can match.
         if (savedAddresses.contains(deviceAddress.toLowerCase()))
            holder.addButton.setVisibility(View.GONE);
         else
            holder.addButton.setVisibility(View.VISIBLE);
         holder.deviceName.setText(deviceName);
         holder.addressValue.setText(deviceAddress.toLowerCase());
         holder.gpeakValue.setText(gpeakString);
         holder.batteryValue.setText(batteryString);
         holder.temperatureValue.setText(temperatureString);

         // With the default range this is (rssi + 90) * 2: -60 dBm gives 60 and the signal4 icon,
         // -35 gives 110 and signal6, and -95 gives -10 and signal0.
         int calculatedRSSI = ((rssi - weakRssi) * 100 / (strongRssi - weakRssi));

         // Obtains RSSI value and updates RSSI image.
         if (calculatedRSSI >= 85)
            holder.rssiImage.setBackgroundResource(R.drawable.signal6);
         // Readings of 85 or more are handled by the standalone check above and match no branch of
         // this chain, so each value picks exactly one icon.
         if (calculatedRSSI < 85 && calculatedRSSI >= 70)
            holder.rssiImage.setBackgroundResource(R.drawable.signal5);
         else if (calculatedRSSI < 70 && calculatedRSSI >= 55)
            holder.rssiImage.setBackgroundResource(R.drawable.signal4);
         else if (calculatedRSSI < 55 && calculatedRSSI >= 40)
            holder.rssiImage.setBackgroundResource(R.drawable.signal3);
         else if (calculatedRSSI< 40 && calculatedRSSI>=25)
            holder.rssiImage.setBackgroundResource(R.drawable.signal2);
         else if (calculatedRSSI < 25 && calculatedRSSI >= 10)
            holder.rssiImage.setBackgroundResource(R.drawable.signal1);
         else if (calculatedRSSI < 10)
            holder.rssiImage.setBackgroundResource(R.drawable.signal0);

         // Settings button logic.
         // Keeps track of device name and address for the Device Settings.
         holder.settingsButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("MissingPermission")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
               // Pressing the button pauses a running scan so rows stop changing under the finger;
               // pausedByTouch records that this press did the pausing.
               if (event.getAction() == MotionEvent.ACTION_DOWN) {
                  if (scanning) {
                     setScanning(false, true);
                     pausedByTouch = true;
                  }
                  System.out.println("DEBUG ACTION DOWN");
               }
               // A cancelled gesture, such as the list taking over a scroll, restarts the scan
               // that this press paused.
               if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                  if (pausedByTouch) {
                     setScanning(true, true);
                     pausedByTouch = false;
                  }
                  System.out.println("DEBUG ACTION MOVE");
               }
               // Releasing opens DeviceSettingsActivity with the row's name and address,
               // developerMode and the payload's mode byte as extras; any scan still running is
               // stopped first and is not resumed here.
               if (event.getAction() == MotionEvent.ACTION_UP) {
                  pausedByTouch = false;
                  System.out.println("DEBUG ACTION UP");
                  BluetoothLeScanner btScanner = bluetoothAdapter.getBluetoothLeScanner();
                  final Intent intent = new Intent(v.getContext(), DeviceSettingsActivity.class);
                  intent.putExtra("DEVICE_NAME", deviceName);
                  intent.putExtra("DEVICE_ADDRESS", deviceAddress);
                  intent.putExtra("DEVICE_MODE", developerMode);
                  intent.putExtra("DEVICE_TYPE", sensorMode);
                  if (scanning) {
                     btScanner.stopScan(scanCallback);
                     scanning = false;
                  }
                  startActivity(intent);
               }
               // Returning false leaves the event unconsumed, so the button's own touch handling
               // still runs.
               return false;
            }
         });

         holder.addButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
               // The add button pauses a scan on press by the same rule as the settings button.
               if (event.getAction() == MotionEvent.ACTION_DOWN) {
                  if (scanning) {
                     setScanning(false, true);
                     pausedByTouch = true;
                  }
               }
               if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                  if (pausedByTouch) {
                     setScanning(true, true);
                     pausedByTouch = false;
                  }
               }
               if (event.getAction() == MotionEvent.ACTION_UP) {

                  // Unlike the settings button, a release here resumes the paused scan before the
                  // add dialog appears.
                  if (pausedByTouch) {
                     setScanning(true, true);
                     pausedByTouch = false;
                  }

                  // The dialog has no title and cannot be dismissed by tapping outside, so it
                  // closes only through its yes or no button.
                  final Dialog dialog = new Dialog(DeviceScanActivity.this);
                  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                  dialog.setContentView(R.layout.add_sensor_dialog);

                  TextView mac = dialog.findViewById(R.id.addSensorMac);
                  TextView location = dialog.findViewById(R.id.addSensorLocation);
                  final EditText details = dialog.findViewById(R.id.addSensorDetails);

                  Button addYes = dialog.findViewById(R.id.addSensorYesButton);
                  Button addNo = dialog.findViewById(R.id.addSensorNoButton);

                  LinearLayout deviceDetailsLayout = dialog.findViewById(R.id.addSensorDevMode);

                  if (!developerMode)
                     deviceDetailsLayout.setVisibility(View.GONE);

                  mac.setText(deviceAddress.toLowerCase());
                  location.setText(deviceName);

                  addYes.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        // Queues the add request with the lower-cased address, the device name and
                        // the typed details; the dialog closes without waiting for the response.
                        requestQueue.add(SensorCommandFactory.addSensor(deviceAddress.toLowerCase(), deviceName, details.getText().toString()));
                        dialog.dismiss();
                     }
                  });
                  addNo.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        dialog.dismiss();
                     }
                  });

                  dialog.setCancelable(false);
                  dialog.show();
                  // The window is widened to the full screen width after show is called.
                  Window window = dialog.getWindow();
                  window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               }
               return false;
            }
         });

         return view;
      }
   }

   /**
    * Holds a row's child views so getView can refill a recycled row without searching its
    * hierarchy again.
    */
   static class ViewHolder {
      TextView deviceName;
      TextView addressValue;
      TextView gpeakValue;
      TextView batteryValue;
      TextView temperatureValue;
      ImageView rssiImage;
      ImageButton settingsButton;
      ImageButton addButton;
      TextView adDataFlag;
      TextView timeToMeasFlag;
      TextView timeToSendFlag;
      TextView bootedText;
      TextView warningFlag;
      TextView alarmFlag;
      LinearLayout developerModeLayout;
   }


   @SuppressLint("MissingPermission")
   private void setScanning(boolean enable, boolean fromTouch) {
      // Looked up on every call because a scanner object is only available while Bluetooth is on.
      BluetoothLeScanner btScanner = bluetoothAdapter.getBluetoothLeScanner();

      if (btScanner == null) {
         // No scanner is available while Bluetooth is turned off.
         scanning = false;
         refreshLayout.setEnabled(false);
         invalidateOptionsMenu();
         return;
      }

      // The flag is set before the scan starts, so the menu rebuilt at the end shows the stop
      // item.
      if (enable) {
         scanning = true;
         // Low-latency mode with aggressive matching reports advertisements as quickly as the
         // platform allows, at a higher battery cost.
         ScanSettings.Builder settings = new ScanSettings.Builder();
         settings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
         settings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
         refreshLayout.setEnabled(true);
         // No filters are passed, so every nearby advertisement reaches scanCallback, which
         // filters on key 0x08D6; stopScan must be given this same callback object to end the
         // scan.
         btScanner.startScan(null, settings.build(), scanCallback);
      }
      else {
         scanning = false;
         btScanner.stopScan(scanCallback);
         refreshLayout.setEnabled(false);
      }
      // Rebuilding the menu makes onCreateOptionsMenu swap the scan and stop items to match the
      // new state.
      invalidateOptionsMenu();
   }

   // Device scan callback.
   private ScanCallback scanCallback = new ScanCallback() {

      @Override
      public void onScanResult(int callbackType, final ScanResult result) {
         // getManufacturerSpecificData returns a SparseArray keyed by manufacturer id, with one
         // entry for each id present in the advertisement.
         SparseArray<byte[]> manufacturerData = result.getScanRecord().getManufacturerSpecificData();
         manufacturerId = 0;
         for (int i = 0; i < manufacturerData.size(); i++) {
            // SparseArray keeps its keys in ascending order, so after this loop manufacturerId
            // holds the largest manufacturer key in the record, or 0 when it has none. A result is
            // accepted only when 0x08D6 is that key.
            manufacturerId = manufacturerData.keyAt(i);
         }
         if (manufacturerId == 0x08D6) {
            // The insert and the list refresh are posted to the UI thread, the same thread on
            // which getView reads the list.
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  adapter.addOrUpdate(result);
                  adapter.notifyDataSetChanged();
               }
            });
         }
      }
   };

   /**
    * Registered on ProcessLifecycleOwner, so ON_RESUME and ON_PAUSE here mean the whole app
    * entering or leaving the foreground; RefreshTokenService is started or stopped only when
    * logged in.
    */
   LifecycleEventObserver lifecycleObserver = new LifecycleEventObserver() {
      @Override
      public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
         if (event == Lifecycle.Event.ON_RESUME) {
            startService(new Intent(getBaseContext(), NetworkService.class));
            if(LoginActivity.loggedIn == true)
               startService(new Intent(getBaseContext(), RefreshTokenService.class));
         }
         else if (event == Lifecycle.Event.ON_PAUSE) {
            // Any exception from stopping the services is printed instead of thrown, so lifecycle
            // dispatch continues.
            try {
               stopService(new Intent(getBaseContext(), NetworkService.class));
               if(LoginActivity.loggedIn == true)
                  stopService(new Intent(getBaseContext(), RefreshTokenService.class));
            }
            catch (Exception e) {
               System.out.println(e);
            }
         }
      }
   };

}
