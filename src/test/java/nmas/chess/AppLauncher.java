package nmas.chess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import restserver.RestServer;

/**
 * README's start command (left out of the default test run): starts the REST stand-in with one
 * account, then the manifest's MAIN/LAUNCHER activity through its real lifecycle, and prints the
 * screen it lands on. With -Demail=... -Dpassword=... it types them there and presses the button.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    static final String EMAIL = "user@example.com", PASSWORD = "secret";
    private static RestServer server;

    /** The stand-in, one per JVM, with the account above; baseUrl points at it. */
    static RestServer server() throws IOException {
        if (server == null) {
            server = new RestServer();
            server.addAccount(EMAIL, PASSWORD, "Test User", "1", "Key A", "Owner A");
        }
        SensorCommandFactory.baseUrl = server.baseUrl();
        return server;
    }

    /** Resolves the launcher activity from the manifest and takes it through create, start, resume. */
    static ActivityController<? extends Activity> startMain() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup();
    }

    /** Starts the activity that from asked for last, as the phone would. */
    static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    /** The last intent that started the service, or null. */
    static Intent started(Class<?> service) {
        Intent found = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (intent.getComponent().getClassName().equals(service.getName()))
                found = intent;
        return found;
    }

    /** Runs the main looper, where Volley answers, until done holds or 10 s have passed. */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
        }
        return false;
    }

    /** Types into the login screen, presses its button and waits for the toast of the answer. */
    static boolean logIn(Activity login, String email, String password) throws InterruptedException {
        ((TextView) login.findViewById(R.id.login_username)).setText(email);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.login_button).performClick();
        return idleUntil(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void start() throws Exception {
        server();
        Activity shown = follow(startMain().get());
        print(shown);
        String email = System.getProperty("email"), password = System.getProperty("password");
        if (email != null && password != null) {
            logIn(shown, email, password);
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast() + (shown.isFinishing() ? " (screen closed)" : ""));
        }
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i));
    }
}
