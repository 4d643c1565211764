package nmas.chess;

import static android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_VPN;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static nmas.chess.AppLauncher.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.TimeoutError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import restserver.RestServer;

/** Foreground services, the resend of pending requests on a connectivity change, and the online check. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    /** The active network gets this one transport, or goes away for -1. */
    private void network(int transport) {
        // Clearing the active network info leaves no active network, which the online check must
        // treat as offline.
        if (transport < 0)
            shadowOf(connectivity).setActiveNetworkInfo(null);
        else
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
                    shadowOf(ShadowNetworkCapabilities.newInstance()).addTransportType(transport));
    }

    private List<String> stoppedServices() {
        List<String> stopped = new ArrayList<>();
        // Drains the recorded stop intents in order, so a second call returns only stops made
        // since the first.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; )
            stopped.add(intent.getComponent().getShortClassName());
        return stopped;
    }

    @Test
    public void foregroundRunsServicesUntilBackgroundOrBack() throws Exception {
        AppLauncher.server();
        LoginActivity.loggedIn = true;
        ActivityController<? extends Activity> main = AppLauncher.startMain();
        // The services are started through the main looper, so it must run before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AppLauncher.started(NetworkService.class));
        assertNotNull(AppLauncher.started(RefreshTokenService.class));

        // Recreating the activity must not stop the services: after pause and stop, each appears
        // exactly once in the stop list.
        main.recreate();
        main.pause().stop();
        // The stop is only checked after a second of looper time, so a delayed stop still counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(".NetworkService", ".RefreshTokenService"), stoppedServices());

        // Clearing the record lets the next check see only the restart on resume.
        shadowOf(app).clearStartedServices();
        main.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AppLauncher.started(NetworkService.class));
        // Back stops both services at once, with no idling, and finishes the activity.
        main.get().onBackPressed();
        assertEquals(Arrays.asList(".NetworkService", ".RefreshTokenService"), stoppedServices());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void connectivityChangeResendsPendingRequests() throws Exception {
        RestServer server = AppLauncher.server(), other = new RestServer();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        AppLauncher.logIn(login.get(), EMAIL, AppLauncher.PASSWORD);
        login.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Robolectric.buildService(NetworkService.class).create();
        SensorData sensor = new SensorData();
        GatewayActivity.devices.put("aa:bb:cc:00:00:01", sensor);
        // The first request's token has a sensor entry and the second's has none, and both must
        // still be sent.
        PendingRequestQueue.add(new PendingRequest(new JSONObject().put("v", 1), server.locationsUrl(), "aa:bb:cc:00:00:01", 5000));
        PendingRequestQueue.add(new PendingRequest(new JSONObject().put("v", 2), server.locationsUrl(), "aa:bb:cc:00:00:09", 6000));
        network(TRANSPORT_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Both are sent in queue order. The known sensor takes the request's 5000 as its next sync
        // time and becomes flagged and not visible.
        assertTrue(AppLauncher.idleUntil(() -> "2/2 of pending requests sent.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(Arrays.asList("{\"v\":1}", "{\"v\":2}"), server.locations(EMAIL));
        assertEquals(5000, sensor.getNextSyncTime());
        assertTrue(sensor.getFlagged());
        assertFalse(sensor.getVisible());

        PendingRequestQueue.add(new PendingRequest(new JSONObject().put("v", 3), server.locationsUrl(), "aa:bb:cc:00:00:01", 4000));
        // This request goes to a second server, and the toast below shows it is the one not sent.
        PendingRequestQueue.add(new PendingRequest(new JSONObject().put("v", 4), other.locationsUrl(), "aa:bb:cc:00:00:01", 7000));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppLauncher.idleUntil(() -> "1/2 of pending requests sent.".equals(ShadowToast.getTextOfLatestToast())));
        other.stop();
        // The sensor still reads 5000 after the 4000 request for it was sent.
        assertEquals(5000, sensor.getNextSyncTime());
        // The failed request stays queued, now at the head.
        assertEquals(other.locationsUrl(), PendingRequestQueue.pending.get(0).getUrl());

        // A VPN-only network counts as offline, so the broadcast only reports the queue size and
        // sends nothing.
        network(TRANSPORT_VPN);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 requests pending.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, server.locations(EMAIL).size());
        assertEquals(1, PendingRequestQueue.pending.size());
    }

    @Test
    public void sensorRequestsFailAfterTheirOneRetry() throws Exception {
        for (Request<?> request : new Request<?>[]{SensorCommandFactory.fetchSensors(), SensorCommandFactory.addSensor("aa:bb:cc:00:00:01", "Pump", "")}) {
            // The first timeout is absorbed by the retry policy and the second is rethrown, so
            // each request gets one retry.
            request.getRetryPolicy().retry(new TimeoutError());
            assertThrows(TimeoutError.class, () -> request.getRetryPolicy().retry(new TimeoutError()));
        }
    }

    @Test
    public void onlineOnlyOnAnAcceptedTransport() {
        // Wi-Fi, cellular, Ethernet and Bluetooth each count as online on their own, and VPN alone
        // does not.
        for (int transport : new int[]{TRANSPORT_WIFI, TRANSPORT_CELLULAR, TRANSPORT_ETHERNET, TRANSPORT_BLUETOOTH, TRANSPORT_VPN}) {
            network(transport);
            assertEquals(transport != TRANSPORT_VPN, new NetworkChecker(app).isOnline());
        }
        network(-1);
        assertFalse(new NetworkChecker(app).isOnline());
    }
}
