/*
 * Robolectric tests that drive login, token refresh, logout and sensor sync against the in-memory
 * RestServer, reading the session from LoginActivity's static fields. Each test first runs
 * startApp, which takes the server, clears the logged-in flag, launches the main activity and
 * follows it to the login screen it opens. The logIn helper then signs in on that screen and
 * creates the refresh service from the intent the app started. Because the app's work crosses
 * threads, assertions on later state wait through idleUntil.
 */
package nmas.chess;

import static nmas.chess.AppLauncher.EMAIL;
import static nmas.chess.AppLauncher.PASSWORD;
import static nmas.chess.AppLauncher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import restserver.RestServer;

/** Log in, token refresh, log out and the registered sensors, against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private RestServer server;
    private ActivityController<? extends Activity> main;
    private Activity login;

    @Before
    public void startApp() throws Exception {
        server = AppLauncher.server();
        // loggedIn is static, so it is cleared before launch; otherwise the main activity would
        // not open the login screen that follow() expects.
        LoginActivity.loggedIn = false;
        main = AppLauncher.startMain();
        login = AppLauncher.follow(main.get());
    }

    /** Logs in on the screen the app opened and creates the service it starts, as the phone would. */
    private RefreshTokenService logIn() throws Exception {
        // The leading space and mixed case mean this succeeds only if the app turns the input into
        // the registered EMAIL, because the server looks accounts up by exact email.
        assertTrue(AppLauncher.logIn(login, " User@Example.COM", PASSWORD));
        Intent started = AppLauncher.started(RefreshTokenService.class);
        assertNotNull(started);
        // Robolectric records a started service without running it, so the service is built and
        // created from the captured intent by hand.
        return Robolectric.buildService(RefreshTokenService.class, started).create().get();
    }

    @Test
    public void logInFillsSessionOrFails() throws Exception {
        // With a wrong password the server answers 401, so the app must toast the failure and
        // leave the login screen open.
        assertTrue(AppLauncher.logIn(login, EMAIL, "wrong"));
        assertEquals("Login failed!", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginActivity.loggedIn);
        assertFalse(login.isFinishing());

        logIn();
        assertEquals("Successfully logged in!", ShadowToast.getTextOfLatestToast());
        assertTrue(LoginActivity.loggedIn);
        assertTrue(login.isFinishing());
        assertEquals(EMAIL, LoginActivity.userEmail);
        // These four values come from the user object in the server's login reply: name, key name,
        // key owner and permission level.
        assertEquals("Test User Key A Owner A 1", LoginActivity.userName + " " + LoginActivity.keyName + " "
                + LoginActivity.keyOwner + " " + LoginActivity.permissionLevel);
    }

    @Test
    public void refreshReplacesTokenOrLogsOut() throws Exception {
        logIn();
        String first = LoginActivity.accessToken;
        // 840000 ms is 14 minutes of looper time, enough for the service's next refresh to fall
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(840000));
        // The refresh request completes asynchronously, so the test polls until the access token
        // differs from the first one.
        assertTrue(idleUntil(() -> !first.equals(LoginActivity.accessToken)));
        assertTrue(LoginActivity.loggedIn);

        // The server knows no such refresh token and answers 401, which must end the session and
        // reopen LoginActivity.
        LoginActivity.refreshToken = "unknown";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(840000));
        assertTrue(idleUntil(() -> !LoginActivity.loggedIn));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void logOutClearsSession() throws Exception {
        RefreshTokenService service = logIn();
        shadowOf(main.get()).clickMenuItem(R.id.menu_logout);
        assertFalse(LoginActivity.loggedIn);
        assertEquals(null, LoginActivity.accessToken);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(LoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Logged out.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeFetchesRegisteredSensors() throws Exception {
        // The sensor is registered before login, so only the fetch on resume can put its address
        // into savedAddresses.
        server.addSensor(EMAIL, "aa:bb:cc:00:00:01", "Pump", "");
        logIn();
        main.pause().resume();
        assertTrue(idleUntil(() -> DeviceScanActivity.savedAddresses.contains("aa:bb:cc:00:00:01")));
    }

    @Test
    public void addedSensorReachesServerAndList() throws Exception {
        logIn();
        // The command goes through the app's shared request queue with the session token; the
        // server stores it, and the list must then show it.
        DeviceScanActivity.requestQueue.add(SensorCommandFactory.addSensor("aa:bb:cc:00:00:02", "Fan", "roof"));
        assertTrue(idleUntil(() -> DeviceScanActivity.savedAddresses.contains("aa:bb:cc:00:00:02")));
        assertEquals("{\"mac\":\"aa:bb:cc:00:00:02\",\"name\":\"Fan\",\"details\":\"roof\"}",
                server.sensors(EMAIL).getJSONObject(0).toString());
    }
}
