package nmas.chess;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A request kept for resending. The body is stored as a string, so later changes to the JSONObject
 * do not reach it.
 */
public class PendingRequest implements Serializable {
    long timestamp; // compared against the sensor's next sync time
    /**
     * When the request is resent, token selects the entry in GatewayActivity.devices. The
     * Authorization header uses the current LoginActivity.accessToken instead.
     */
    String body, url, token; // body of the request, full url and the key of the sensor it belongs to

    PendingRequest(JSONObject jsonBody, String fullUrl, String sensorKey, long reqTimestamp) {
        body = jsonBody.toString();
        url = fullUrl;
        token = sensorKey;
        timestamp = reqTimestamp;
    }

    public String getToken() {
        return token;
    }
    public String getBody() {
        return body;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public String getUrl() {
        return url;
    }
}
