/*
 * Checks XDialpadActivity's country lookup, its live rate from an HttpApiServer, and the error
 * dialog for an empty number. setUp fills two rates for Bangladesh, points DialerService.baseUrl
 * at the server and signs in user 100; tearDown closes the server. The test types numbers into the
 * dial field and reads the country label, then polls until the rate view shows the mobile rate,
 * then checks the request the server logged.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.UserPrefs;
import stubs.HttpApiServer;

/** The dial pad with country detection and the live rate from api/checkRate.jsp. */
@RunWith(RobolectricTestRunner.class)
public class XDialpadActivityTest {
    private HttpApiServer server;

    @Before
    public void setUp() throws Exception {
        server = new HttpApiServer(0);
        // Keys are country, prefix and line type joined by commas; the two types give different
        // rates, so the displayed value shows which one was chosen.
        server.rates.put("Bangladesh,880,Mobile", "0.045");
        server.rates.put("Bangladesh,880,Fixed", "0.06");
        DialerService.baseUrl = server.baseUrl();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void countryAndRateShowAndBadInputTakesErrorPath() throws Exception {
        XDialpadActivity activity = Robolectric.buildActivity(XDialpadActivity.class).setup().get();
        TextView countryName = activity.findViewById(R.id.country_name_textview);
        // "+999" matches no country, so the label asks for one; "+880" matches Bangladesh.
        activity.dialedNumberView.setText("+999");
        assertEquals("Pick a country", countryName.getText().toString());
        activity.dialedNumberView.setText("+880");
        assertEquals("Bangladesh", countryName.getText().toString());

        activity.dialedNumberView.setText("+8801711");
        // The rate arrives from a background request, so the loop sleeps 50 ms and idles the main
        // looper up to 100 times; 0.045 per minute is shown as 4.50 cents, and the fixed rate
        // would show as 6.00.
        for (int i = 0; i < 100 && !activity.rateTextView.getText().toString().equals("4.50"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("4.50", activity.rateTextView.getText().toString());
        assertEquals(android.view.View.VISIBLE, activity.rateTextView.getVisibility());
        // Once the rate is shown, the progress view is gone.
        assertEquals(android.view.View.GONE, activity.progressView.getVisibility());
        assertEquals("cents/min", activity.centsPerMinTextView.getText().toString());
        // The logged request drops the leading "+" from the number and adds the username.
        assertEquals("/api/checkRate.jsp {dialedNumber=8801711, username=100}", server.requests.get(server.requests.size() - 1));

        activity.dialedNumberView.setText("");
        // With an empty number the call button opens the "Number not found" dialog instead of
        // calling.
        activity.callButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Number not found", ((TextView) dialog.findViewById(R.id.tvDialogTitle)).getText().toString());
    }
}
