/*
 * Shows a sensor's name, address, type byte and developer-mode flag as plain text, read from the
 * extras of the intent that opened this screen.
 */
package nmas.chess;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the sensor that DeviceScanActivity passes in its DEVICE_* extras.
 */
public class DeviceSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_settings);
        Intent intent = getIntent();
        TextView settingsText = findViewById(R.id.device_settings_text);
        // String extras that are absent print as "null" through string concatenation, while a
        // missing type falls back to 0 and a missing mode to false.
        settingsText.setText("Name: " + intent.getStringExtra("DEVICE_NAME")
                + "\nAddress: " + intent.getStringExtra("DEVICE_ADDRESS")
                + "\nType: " + intent.getByteExtra("DEVICE_TYPE", (byte) 0)
                + "\nDeveloper mode: " + intent.getBooleanExtra("DEVICE_MODE", false));
    }
}
