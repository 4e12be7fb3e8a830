/*
 * Drives delete account from DashboardActivity against an HttpApiServer that knows user 100 with
 * password secret, while the app's stored password is wrong. DialerService is created and bound by
 * hand so the activity reaches it. The test clicks through the confirmation, then polls the main
 * looper until the retry-limit toast appears. The server must still hold the account afterwards.
 */
package app.fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.prefs.UserPrefs;
import stubs.HttpApiServer;

/** AuthManager's nonce login; a wrong password is retried with fresh nonces and ends in the retry-limit error. */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private HttpApiServer server;
    private org.robolectric.android.controller.ServiceController<DialerService> controller;

    @After
    public void tearDown() {
        // Destroys the service and closes the server after each test, so the next test starts with
        // neither running.
        controller.destroy();
        server.close();
    }

    @Test
    public void deleteAccountWithAWrongPasswordShowsTheError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = new HttpApiServer(0);
        server.passwords.put("100", "secret");
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("switch_ip", "127.0.0.1")
                .putString("switch_port", "9").putString("base_url", server.baseUrl()).commit();
        UserPrefs.setUsername("100");
        // This differs from the server's secret, so every nonce login attempt is rejected.
        UserPrefs.setPassword("wrong");
        // Loads the username, password and settings written above into the app before the service
        // starts.
        BaseApplication.initUserData(context);
        controller = Robolectric.buildService(DialerService.class).create();
        DialerService service = controller.get();
        // Robolectric hands this binder to any bindService call for DialerService, so the activity
        // binds to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DialerService.class), service.onBind(new Intent(context, DialerService.class)));
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        // Opens the delete confirmation dialog; the next line presses its positive button.
        activity.deleteAccountLayout.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for at most 200 × 50 ms = 10 s. Each turn idles the main looper so toasts posted
        // from the background retries are shown.
        for (int i = 0; i < 200 && !"Request failed after 5 tries".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Request failed after 5 tries", ShadowToast.getTextOfLatestToast());
        // The account is still held, so the delete never went through after the failed logins.
        assertTrue(server.passwords.containsKey("100"));
    }
}
