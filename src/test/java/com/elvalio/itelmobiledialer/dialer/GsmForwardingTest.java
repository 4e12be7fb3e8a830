/*
 * Checks the dashboard's GSM forwarding switch against an HttpApiServer that records forwarding
 * per user. The test stores preferences with forwarding off, signs in 100, creates DialerService,
 * points DialerService.baseUrl at the server and binds the service before building the dashboard.
 * A first click must turn forwarding on in the server, in preferences and on the switch. After the
 * server's password changes, a second click is refused, and the switch, the server state and the
 * preference must all stay on, with the progress dialog gone.
 */
package com.elvalio.itelmobiledialer.dialer;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


import app.prefs.UserPrefs;
import stubs.HttpApiServer;

/** The dashboard's GSM forwarding switch asks api/gsmCallForwardingAPI.jsp; a refusal flips it back. */
@RunWith(RobolectricTestRunner.class)
public class GsmForwardingTest {
    /**
     * Set inside the test and destroyed by tearDown after it.
     */
    private ServiceController<DialerService> service;

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void switchTurnsForwardingOnAndRefusalFlipsItBack() throws Exception {
        try (HttpApiServer server = new HttpApiServer(0)) {
            server.passwords.put("100", "secret");
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                    .putString("switch_ip", "127.0.0.1").putString("switch_port", "9").putBoolean("gsm_forwarding", false).commit();
            UserPrefs.setUsername("100");
            UserPrefs.setPassword("secret");
            BaseApplication.initUserData(context);
            service = Robolectric.buildService(DialerService.class).create();
            // Set after the service is created and before the dashboard is built, so the
            // dashboard's forwarding requests go to this server.
            DialerService.baseUrl = server.baseUrl();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(context, DialerService.class), service.get().onBind(new Intent(context, DialerService.class)));
            DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();

            activity.gsmForwardingSwitch.performClick();
            // Waits on the server side first, then on the stored preference, since both change
            // only after the request completes.
            waitFor(() -> Boolean.TRUE.equals(server.forwarding.get("100")));
            waitFor(() -> activity.prefs.getBoolean("gsm_forwarding", false));
            assertTrue(activity.gsmForwardingSwitch.isChecked());

            // The app still sends "secret", so from here the server refuses its requests.
            server.passwords.put("100", "changed");
            activity.gsmForwardingSwitch.performClick();
            // performClick toggles the switch off at once; waiting for it to be checked again
            // shows that the refusal put it back.
            waitFor(() -> activity.gsmForwardingSwitch.isChecked());
            assertEquals(Boolean.TRUE, server.forwarding.get("100"));
            assertTrue(activity.prefs.getBoolean("gsm_forwarding", false));
            // The progress dialog must be closed on the refusal path as well.
            assertFalse(activity.mProgressDialog.isShowing());
        }
    }
}
