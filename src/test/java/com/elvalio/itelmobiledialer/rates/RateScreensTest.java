/*
 * Exercises the rate screens against a local HTTP stub seeded with Bangladesh mobile, fixed and
 * SMS rates, for a user with a Bangladeshi number. The rate-list test builds its own one-row
 * adapter and expands that row to show the fetched call rate. The own-country test reads the three
 * rates in their display units, then switches the user's country code to one without rates and
 * expects the no-service text.
 */
package com.elvalio.itelmobiledialer.rates;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.UserPrefs;
import stubs.HttpApiServer;

/** The rate list (api/salamAPI.jsp requesttype=2) and the own-country rates (api/checkRate.jsp). */
@RunWith(RobolectricTestRunner.class)
public class RateScreensTest {
    private HttpApiServer server;

    @Before
    public void setUp() throws Exception {
        server = new HttpApiServer(0);
        server.passwords.put("8801711000001", "secret");
        // Rates are keyed by country name, dialing code and line type, joined with commas.
        server.rates.put("Bangladesh,880,Mobile", "0.045");
        server.rates.put("Bangladesh,880,Fixed", "0.06");
        server.rates.put("Bangladesh,880,SMS", "1.5");
        // baseUrl is static, so both screens' requests go to the stub.
        DialerService.baseUrl = server.baseUrl();
        UserPrefs.setUsername("8801711000001");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Polls up to 100 times at 50 ms, idling the main looper so posted UI updates land. It then
     * asserts, so a timeout fails showing the last text seen.
     */
    private static void waitFor(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !view.getText().toString().equals(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void rateListShowsTheTappedCountrysPrice() throws Exception {
        RateListActivity activity = Robolectric.buildActivity(RateListActivity.class).setup().get();
        Country bangladesh = CountryData.countries.get("880");
        // The adapter is replaced with one Bangladesh entry, so row 0 is known whatever the full
        // country list holds.
        activity.rateAdapter = activity.new RateAdapter(activity, java.util.Collections.singletonList(bangladesh));
        View row = activity.rateAdapter.getView(0, null, activity.listView);
        row.findViewById(R.id.countryInfoHolder).performClick();
        // getView is called again on the same row so the expanded state set by the click is
        // applied to it.
        row = activity.rateAdapter.getView(0, row, activity.listView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rateHolder).getVisibility());
        waitFor(row.findViewById(R.id.tvPhoneCallRate), "0.045");
        assertEquals("-", ((TextView) row.findViewById(R.id.tvSmsRate)).getText().toString());
        assertEquals("+880", ((TextView) row.findViewById(R.id.tvCountryDialingCode)).getText().toString());
    }

    @Test
    public void ownCountryRatesShowAndUnknownCountryShowsNoService() throws Exception {
        XRateActivity activity = Robolectric.buildActivity(XRateActivity.class).setup().get();
        // 0.045 is shown as 4.50 cents and 0.06 as 6.00 cents, i.e. the value times 100 with two
        // decimals. The SMS rate of 1.5 is shown as 1.50 dollar.
        waitFor(activity.mobileRateText, "4.50 cents");
        assertEquals("6.00 cents", activity.landlineRateText.getText().toString());
        assertEquals("1.50 dollar", activity.smsRateText.getText().toString());
        assertEquals(View.GONE, activity.othersRateSection.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.country_code).getVisibility());

        // No rates are seeded for 999, so the second screen should end on the no-service text.
        UserPrefs.putString("user_country_code", "999");
        XRateActivity usa = Robolectric.buildActivity(XRateActivity.class).setup().get();
        for (int i = 0; i < 100 && usa.noServiceText.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, usa.noServiceText.getVisibility());
    }
}
