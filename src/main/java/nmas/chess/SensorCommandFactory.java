/*
 * Builds the Volley requests the app sends to the server, and callers add them to a queue
 * themselves. fetchSensors merges the sensor MAC addresses the server returns into
 * DeviceScanActivity.savedAddresses. addSensor posts a new sensor and then queues fetchSensors to
 * reload that list. createSendRequest replays a queued PendingRequest and reports each outcome to
 * PendingRequestQueue. Every request reads LoginActivity.accessToken for its bearer header and
 * gets its own retry policy with a 30-second timeout and one retry.
 */
package nmas.chess;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorCommandFactory {
    /**
     * Ends with a slash, so endpoint paths such as 'sensor' and 'login' are appended directly.
     */
    public static String baseUrl = "https://api.server.example/v1/";

    public static StringRequest fetchSensors() {
        // Needs a valid access token in LoginActivity; the listener returns nothing and only
        // updates the shared address list.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, baseUrl + "sensor",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            String mac;
                            // The response must be a JSON array of objects, each holding a 'mac'
                            // string; a parse error stops the loop and keeps the addresses added
                            // before it.
                            JSONArray jsonArray = new JSONArray(response);
                            // Iterate the JSONArray to get all the saved addresses from server.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                mac = jsonObject.getString("mac");
                                // The contains check keeps savedAddresses free of duplicates when
                                // the list is fetched again.
                                if (!DeviceScanActivity.savedAddresses.contains(mac))
                                    DeviceScanActivity.savedAddresses.add(mac);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        System.out.println("ALEX DATABASE SENSORS = " + DeviceScanActivity.savedAddresses);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("GET SENSORS FAILED " + error);
                    }
                }){

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers  = new HashMap<>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessToken);
                return headers;
            }
        };

        // The policy object and its retries counter belong to this one request. On the first
        // failure retries becomes 1, which is not above 1, so Volley tries again. On the second
        // failure 2 exceeds 1, the error is thrown and the error listener runs, so there are at
        // most two attempts.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            private int retries = 0;

            @Override
            public int getCurrentTimeout() {
                // timeout in milliseconds
                return 30000;
            }

            @Override
            public int getCurrentRetryCount() {
                //number of retries after failure.
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                //Next time Failure occurs, this method will be called.
                System.out.println("ALEX RETRY ERROR TEST");
                // Volley retries for as long as this does not throw.
                if (++retries > getCurrentRetryCount())
                    throw error;
            }
        });
        return stringRequest;
    }

    public static StringRequest addSensor(String mac, String sensorName, String sensorDescription) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("mac", mac);
            jsonBody.put("name", sensorName);
            jsonBody.put("details", sensorDescription);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "sensor", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("ALEX ADD SENSOR WORKED");
                // Creating a sensor triggers a full fetch so that savedAddresses includes the new
                // MAC; this uses DeviceScanActivity's queue, which must exist at that point.
                DeviceScanActivity.requestQueue.add(fetchSensors());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("ALEX ADD SENSOR FAILED " + error);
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

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers  = new HashMap<>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessToken);
                return headers;
            }
        };

        // Same policy as fetchSensors: a 30-second timeout per attempt and at most one retry.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            private int retries = 0;

            @Override
            public int getCurrentTimeout() {
                // timeout in milliseconds
                return 30000;
            }

            @Override
            public int getCurrentRetryCount() {
                //number of retries after failure.
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                //Next time Failure occurs, this method will be called.
                System.out.println("ALEX RETRY ERROR TEST");
                // Volley retries for as long as this does not throw.
                if (++retries > getCurrentRetryCount())
                    throw error;
            }
        });
        // Returned without being queued, so the caller chooses the queue.
        return stringRequest;
    }


    /**
     * Replays a stored request with its own URL and body; the sensor key in the PendingRequest
     * also picks the device entry that is updated on success.
     */
    public static StringRequest createSendRequest(final PendingRequest pendingRequest, final Context context) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, pendingRequest.getUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only moves nextSyncTime forward: with a stored 1000 and a request
                        // stamped 1500, the device gets 1500 and is flagged and hidden; a request
                        // stamped 900 changes nothing.
                        try {
                            // Check whether the pending request has newer nextSyncTime.
                            if(GatewayActivity.devices.get(pendingRequest.getToken()).getNextSyncTime() < pendingRequest.getTimestamp()) {
                                // Set the nextSyncTime for the sensor and update flag.
                                GatewayActivity.devices.get(pendingRequest.getToken()).setNextSyncTime(pendingRequest.getTimestamp());
                                GatewayActivity.devices.get(pendingRequest.getToken()).setFlagged(true);
                                GatewayActivity.devices.get(pendingRequest.getToken()).setVisible(false);
                            }
                        }
                        catch(Exception e) {
                            // The exception is only printed, so the finished request is still
                            // counted below.
                            System.out.println(e);
                        }

                        // Call the method which handles response and timeout counting
                        PendingRequestQueue.onRequestFinished(true, context);
                        System.out.println("ALEX DATA SENT");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Call the method which handles response and timeout counting
                        PendingRequestQueue.onRequestFinished(false, context);
                        // Re-queued for the next sendAll; this runs after sendAll has already
                        // cleared the list, so the request is kept.
                        PendingRequestQueue.add(pendingRequest);
                        System.out.println("ALEX RESPONSE ERROR TESTI = " + error);
                    }
                }) {
            @Override
            public byte[] getBody() {
                // The body was stored as a JSON string when the request was queued, so it is sent
                // unchanged.
                return pendingRequest.getBody().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers  = new HashMap<>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessToken);
                return headers;
            }
        };

        // Each replayed request gets a fresh counter, so a failure reaches the error listener
        // after at most two attempts.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            private int retries = 0;

            @Override
            public int getCurrentTimeout() {
                // timeout in milliseconds
                return 30000;
            }

            @Override
            public int getCurrentRetryCount() {
                //number of retries after failure.
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                //Next time Failure occurs, this method will be called.
                System.out.println("ALEX RETRY ERROR TEST");
                // Volley retries for as long as this does not throw.
                if (++retries > getCurrentRetryCount())
                    throw error;
            }
        });
        return stringRequest;
    }
}
