/*
 * Keeps the access token fresh while the user is logged in: a Handler reposts a task every 840000
 * ms (14 minutes) that posts LoginActivity.refreshToken to the login endpoint and stores the
 * returned token in LoginActivity.accessToken. The static interval, start time and pause time
 * outlive the service. onDestroy saves how much of the current wait was left, and the next
 * onCreate subtracts the time spent stopped. A failed refresh logs the user out.
 */
package nmas.chess;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenService extends Service {
    /**
     * Set in the constructor and used by LoginActivity.logout to stop the service.
     */
    public static RefreshTokenService instance; // service instance
    public static long refreshInterval = 840000; // 14 minutes
    /**
     * startTime marks when the current wait began; pausedAt is when the service was last
     * destroyed, or 0 when no pause should be deducted.
     */
    public static long startTime, pausedAt;
    private RequestQueue requestQueue;
    private Handler handler;
    private Runnable refreshTask;

    public RefreshTokenService() {
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void refreshAccessToken(String refToken) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("token", refToken);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Same endpoint as the password login, but the refresh token is the only body field, and
        // only the new token is read from the reply.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, SensorCommandFactory.baseUrl + "login",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("ALEX REFRESH ONNISTU PERHANA");
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            LoginActivity.accessToken = jsonResponse.getString("token");
                            System.out.println("ALEX ACCESS TOKEN REFRESHED");
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("ALEX REFRESH MENI VITUIKSI");
                        // Logging out also stops this service through instance.stopSelf().
                        LoginActivity.logout(getApplicationContext());
                    }
                }){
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
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("ALEX REFRESH TIME STOPPED = " + pausedAt);
        System.out.println("ALEX REFRESH INTERVAL BEFORE = " + refreshInterval);
        startTime = System.currentTimeMillis(); // record the service starting time
        // Example: stopped 4 minutes into a wait, onDestroy left 600000 ms; restarted 2 minutes
        // later, this leaves 480000 ms. A negative result makes Handler run the first refresh at
        // once.
        if(pausedAt > 0)
            refreshInterval = refreshInterval - (System.currentTimeMillis() - pausedAt); // calculate remaining time for periodic refresh
        System.out.println("ALEX REFRESH TOKEN INTERVAL = " + refreshInterval);
        requestQueue = Volley.newRequestQueue(this);
        handler = new Handler();
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // Every refresh after the first waits the full interval, and startTime restarts so
                // that onDestroy measures from this refresh.
                refreshInterval = 840000; // set refresh interval
                startTime = System.currentTimeMillis(); // record the timestamp
                // Authenticate every 14 minutes so that user wouldn't need to login
                handler.postDelayed(this, refreshInterval);
                refreshAccessToken(LoginActivity.refreshToken);

            }
        };
        // schedule the first refresh
        handler.postDelayed(refreshTask, refreshInterval);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // remember when the refreshing was paused and how much time was left
        pausedAt = System.currentTimeMillis();
        // Stores the time still owed on the current wait for the next onCreate to use.
        refreshInterval -= (pausedAt - startTime);
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }
}
