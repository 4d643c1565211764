package nmas.chess;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the gateway's sensors with their next sync time and flag.
 */
public class GatewayActivity extends Activity {

    /**
     * Keyed by the sensor's lower-case MAC, as in DeviceScanActivity.savedAddresses. A resent
     * PendingRequest finds its sensor here by its token.
     */
    public static HashMap<String, SensorData> devices = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gateway);
        // Every registered sensor gets an entry the first time this screen opens.
        for (String mac : DeviceScanActivity.savedAddresses)
            devices.putIfAbsent(mac, new SensorData());

        ArrayList<String> rows = new ArrayList<>();
        for (Map.Entry<String, SensorData> device : devices.entrySet()) {
            long nextSync = device.getValue().getNextSyncTime();
            rows.add(device.getKey()
                    + "\nNext sync: " + (nextSync > 0 ? DateFormat.getDateTimeInstance().format(new Date(nextSync)) : "-")
                    + "\nFlagged: " + device.getValue().getFlagged());
        }
        ListView gatewayList = findViewById(R.id.gateway_list);
        gatewayList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
