/*
 * Lets the user enter a server address, a port and an interval, prefilled from the "MyPref" shared
 * preferences and written back when the button is tapped. onCreate binds the three text fields and
 * the button, restores any stored values, and registers a click handler. That handler always saves
 * the interval. It builds an HTTP URL ending in "/locations" only when both address and port are
 * non-empty, and otherwise clears the stored connection keys. It then closes the activity.
 */
package nmas.chess;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Objects;

public class ClientNameActivity extends Activity {

   
    /**
     * These view references are bound in onCreate and are null before it runs.
     */
    private EditText addressInput;
    private EditText portInput;
    private EditText intervalInput;
    private Button submitButton;

    /**
     * Starts null and stays null unless a non-empty rest_url is stored or the submit handler
     * builds a new one.
     */
    private String restUrl = null;


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.client_name);

        addressInput = findViewById(R.id.rest_address);
        portInput = findViewById(R.id.rest_port);
        submitButton = findViewById(R.id.client_button);
        intervalInput = findViewById(R.id.force_interval);

        ActionBar actionBar = getActionBar();
        // requireNonNull throws a NullPointerException when the window has no action bar, so the
        // second getActionBar call below runs only when one exists.
        Objects.requireNonNull(actionBar).setIcon(R.drawable.nmaschesstransparent);
        getActionBar().setTitle("");


        // Load the address, port, interval and rest URL values from the shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref",MODE_PRIVATE);
        String address = sharedPreferences.getString("rest_address", null);
        // TextUtils.isEmpty is true for both null and "", so a missing key leaves the field with
        // its layout text.
        if(!TextUtils.isEmpty(address)){
            addressInput.setText(address);
        }

        String port = sharedPreferences.getString("rest_port", null);
        if(!TextUtils.isEmpty(port)){
            portInput.setText(port);
        }

        String interval = sharedPreferences.getString("force_interval", null);
        if(!TextUtils.isEmpty(interval)){
            System.out.println("MORGAN = " + interval);
            intervalInput.setText(interval);
        }

        String restUrlPre = sharedPreferences.getString("rest_url", null);
        if(!TextUtils.isEmpty(restUrlPre)){
            restUrl = restUrlPre;
        }

        submitButton.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                // Save the values to shared preferences
                                                SharedPreferences.Editor editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit();


                                                // The interval is stored whatever it holds, even an
                                                // empty string, which the load step above then skips
                                                // on the next launch.
                                                editor.putString("force_interval", intervalInput.getText().toString());
                                                // apply writes asynchronously; the same editor is
                                                // reused below, and the second apply commits the URL
                                                // changes.
                                                editor.apply();



                                                    // If a rest_url is required, prepare it
                                                    if (  (addressInput.getText().toString().length() > 0) &&
                                                            (portInput.getText().toString().length() > 0) )
                                                    {
                                                        restUrl =  "http://" + addressInput.getText().toString() +
                                                                ":" + portInput.getText().toString();

                                                        restUrl += "/locations";

                                                        editor.putString("rest_url", restUrl);

                                                        // Store values for repopulating next time
                                                        editor.putString("rest_address", addressInput.getText().toString());
                                                        editor.putString("rest_port", portInput.getText().toString());

                                                    }
                                                    else {
                                                        // If either field is empty, all five connection keys
                                                        // are removed, including credentials this screen
                                                        // never sets, so the next launch shows both fields
                                                        // blank.
                                                        editor.remove("rest_url");
                                                        editor.remove("rest_address");
                                                        editor.remove("rest_port");
                                                        editor.remove("rest_username");
                                                        editor.remove("rest_password");
                                                    }

                                                    editor.apply();
                                                // The apply calls are already queued, and their
                                                // in-memory update is visible to later reads of
                                                // MyPref in this process.
                                                finish();
                                            }
                                        }
                                       );




    }


}
