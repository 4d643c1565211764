/*
 * Signs a user in against the server and keeps the session in static fields that other classes
 * read and update. A click on the login button passes the email and password to login, which posts
 * them as JSON and shows a progress dialog that the user cannot cancel. On success it stores the
 * tokens and user details, starts RefreshTokenService and closes the screen. logout clears that
 * state, stops the refresh service and reopens this screen, and it relies on
 * RefreshTokenService.instance having been set.
 */
package nmas.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Session state shared across the app: RefreshTokenService replaces accessToken, and
     * SensorCommandFactory sends it as a bearer token with each request.
     */
    public static boolean loggedIn = false;
    public static String accessToken, refreshToken, userId, userName, userEmail, permissionLevel, keyName, keyOwner;
    RequestQueue requestQueue;
    EditText emailField, passwordField;
    Button loginButton;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog progressDialog;

    /**
     * Can be called from any context, including a service, so the login screen is started with
     * FLAG_ACTIVITY_NEW_TASK, which a non-activity context requires.
     */
    public static void logout(Context context){
        // set variables empty or null
        loggedIn = false;
        accessToken = refreshToken = userId = userName = userEmail = permissionLevel = keyName = keyOwner = null;
        DeviceScanActivity.savedAddresses.clear();
        // Restores the full 14-minute refresh interval (840000 ms) so that time left over from
        // this session is not carried into the next one.
        RefreshTokenService.refreshInterval = 840000;
        RefreshTokenService.instance.stopSelf();
        Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(loginIntent);
    }

    @Override
    public void onBackPressed()
    {
        // send the app to the background instead of leaving the login screen
        moveTaskToBack(true);
    }
    private void login(String email, String password) {
        JSONObject jsonBody = new JSONObject();
        try {
            // The email is always sent in lowercase, whatever case was typed.
            jsonBody.put("email", email.toLowerCase());
            jsonBody.put("password",  password);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Volley delivers its callbacks on the main thread after login returns, so progressDialog
        // has already been created by the time either listener dismisses it.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, SensorCommandFactory.baseUrl + "login",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("ONNISTU PERHANA");
                        try {
                            // Any missing key throws JSONException and the login fails; fields
                            // read before that key keep their new values, but loggedIn stays
                            // false.
                            JSONObject jsonResponse = new JSONObject(response);
                            accessToken = jsonResponse.getString("token");
                            refreshToken = jsonResponse.getString("refreshToken");
                            JSONObject jsonUserInfo = jsonResponse.getJSONObject("user");
                            userId = jsonUserInfo.getString("id");
                            userName = jsonUserInfo.getString("name");
                            userEmail = jsonUserInfo.getString("email");
                            permissionLevel = jsonUserInfo.getString("permissionLevel");
                            JSONObject jsonKeyInfo = jsonUserInfo.getJSONObject("key");
                            keyName = jsonKeyInfo.getString("name");
                            keyOwner = jsonKeyInfo.getString("owner");
                            System.out.println("ID: " + userId);
                            System.out.println("NAME: " + userName);
                            System.out.println("PERMISSION LEVEL: " + permissionLevel);
                            System.out.println("KEY NAME: " + keyName);
                            System.out.println("KEY OWNER: " + keyOwner);
                            loggedIn = true; // user is now logged in
                            // Clearing pausedAt makes the new service's onCreate start with the
                            // whole refreshInterval instead of subtracting a pause left over from
                            // an earlier session.
                            RefreshTokenService.pausedAt = 0;
                            Toast.makeText(getApplicationContext(), "Successfully logged in!", Toast.LENGTH_LONG).show();
                            // Start the service to start refreshing user access token.
                            startService(new Intent(getBaseContext(), RefreshTokenService.class));
                            progressDialog.dismiss();
                            finish();
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Login failed!", Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("MENI VITUIKSI");
                        Toast.makeText(getApplicationContext(), "Login failed!", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }
                }){
            // Overriding getBody and getBodyContentType makes StringRequest send the JSON object
            // as the raw request body.
            @Override
            public byte[] getBody() {
                return jsonBody.toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        requestQueue.add(stringRequest);

        // Show overlay telling the user what is happening
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage("Logging in..");
        LinearLayout internalLayout = new LinearLayout(this);
        internalLayout.setOrientation(LinearLayout.VERTICAL);
        internalLayout.setLayoutParams( new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        final ProgressBar progressBar = new ProgressBar(this, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(params);
        // Only the progress bar becomes the dialog's view; the text above it comes from
        // setMessage.
        dialogBuilder.setView(progressBar);
        progressDialog = dialogBuilder.create();
        // Not cancellable, so the user cannot dismiss it; only the response or error listener
        // closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_view);
        emailField = findViewById(R.id.login_username);
        passwordField = findViewById(R.id.login_password);
        loginButton = findViewById(R.id.login_button);
        // One Volley queue per activity instance, used for the login request.
        requestQueue = Volley.newRequestQueue(this);

        // Don't allow user to enter spaces in email
        emailField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // setText below fires this watcher again; the second pass finds no spaces and returns
            // at the equality check, which stops the recursion.
            public void afterTextChanged(Editable str) {
                String input = str.toString();
                String newString = input.replaceAll(" ", "");
                // Cancel if new string equals to the original string
                if (str.toString().equals(newString)) { return; }

                // Reset the text without the spaces
                emailField.setText(newString);
                // setText resets the cursor, so it is put back at the end: typing 'a b' becomes
                // 'ab' with the cursor at 2.
                emailField.setSelection(newString.length());
            }
        });

        // The fields are read only on click, so by then the watcher has already removed every
        // space from the email.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                // Call for login method
                login(email, password);
            }
        });
    }
}
