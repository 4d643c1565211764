/*
 * Tests the REST settings screen against the "MyPref" shared preferences. It saves an address,
 * port and interval, then reopens the screen to check the fields are refilled. It then submits an
 * empty address to check which keys are cleared and which are kept.
 */
package nmas.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The REST address settings screen and its "MyPref" preferences. */
@RunWith(RobolectricTestRunner.class)
public class ClientNameActivityTest {

    /**
     * Each call builds a fresh screen through its full lifecycle, so the fields start from
     * whatever the preferences already hold.
     */
    private static Activity submit(String address, String port, String interval) {
        Activity screen = Robolectric.buildActivity(ClientNameActivity.class).setup().get();
        assertTrue(screen.getActionBar().isShowing());
        ((TextView) screen.findViewById(R.id.rest_address)).setText(address);
        ((TextView) screen.findViewById(R.id.rest_port)).setText(port);
        ((TextView) screen.findViewById(R.id.force_interval)).setText(interval);
        // Pressing the button both saves and closes the screen, which the finishing check below
        // confirms.
        screen.findViewById(R.id.client_button).performClick();
        assertTrue(screen.isFinishing());
        return screen;
    }

    @Test
    public void savesAndReloadsRestAddress() {
        // The preferences are read through the first screen's context, but later submits write the
        // same "MyPref" file, so this one object also sees their results.
        SharedPreferences prefs = submit("127.0.0.1", "8080", "60").getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        assertEquals("127.0.0.1 8080 60 http://127.0.0.1:8080/locations", prefs.getString("rest_address", null) + " "
                + prefs.getString("rest_port", null) + " " + prefs.getString("force_interval", null) + " " + prefs.getString("rest_url", null));

        // A second screen must load the stored values back into its three fields.
        Activity again = Robolectric.buildActivity(ClientNameActivity.class).setup().get();
        assertEquals("127.0.0.1 8080 60", ((TextView) again.findViewById(R.id.rest_address)).getText() + " "
                + ((TextView) again.findViewById(R.id.rest_port)).getText() + " " + ((TextView) again.findViewById(R.id.force_interval)).getText());

        // An empty address removes rest_address, rest_port and rest_url, so all three read null
        // even though port "9090" was typed, while force_interval still becomes "30".
        submit("", "9090", "30");
        assertEquals("null null 30 null", prefs.getString("rest_address", null) + " "
                + prefs.getString("rest_port", null) + " " + prefs.getString("force_interval", null) + " " + prefs.getString("rest_url", null));
    }
}
