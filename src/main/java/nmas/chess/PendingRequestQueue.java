package nmas.chess;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class PendingRequestQueue {

    public static ArrayList<PendingRequest> pending = new ArrayList<>();
    private static int sentCount = 0, successCount = 0, totalCount = 0;
    private static RequestQueue requestQueue;

    /**
     * Queues every pending request and empties the list. The counters reset here, so calling this
     * again before a batch finishes restarts the count.
     */
    public static void sendAll(final Context context) {
        // Sends all requests in the list to the server
        requestQueue = Volley.newRequestQueue(context);
        sentCount = successCount = 0;
        totalCount = pending.size();
        System.out.println("ALEX RFLIST SIZE = " + pending.size());
        for(int i = 0; i < pending.size(); i++) {
            System.out.println("ALEX RFLIST CURRENT = " + i);
            StringRequest stringRequest = SensorCommandFactory.createSendRequest(pending.get(i), context);
            requestQueue.add(stringRequest);
        }
        // Failed sends come back through add and go out with the next sendAll.
        pending.clear();
    }
    public static void add(PendingRequest pendingRequest) {
        // Add pending request to the list
        pending.add(pendingRequest);
    }

    /**
     * Each queued request must call this once, whether it succeeds or not. Example: with 5 pending
     * and 3 succeeding, the fifth call shows "3/5".
     */
    public static void onRequestFinished(boolean success, Context context) {
        sentCount++;
        if (success)
            successCount++;

        // When all of the requests have been sent, notify user how many of them succeeded.
        if(sentCount == totalCount)
            Toast.makeText(context, successCount + "/" + totalCount + " of pending requests sent.", Toast.LENGTH_LONG).show();
    }
}
