/*
 * Starts the main activity and checks that it is DeviceScanActivity and that the next activity it
 * starts is LoginActivity, the path taken without a session.
 */
package nmas.chess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherSendsLoggedOutUserToLogin() throws Exception {
        Activity main = AppLauncher.startMain().get();
        assertEquals(DeviceScanActivity.class, main.getClass());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
