/*
 * Drives sign-up end to end under Robolectric against a local sign-in server whose URL is put into
 * UserPrefs before each test. The terms screen that SignupActivity opens first is accepted, a
 * phone number is sent, a wrong code is rejected, and the right code stores the credentials and
 * opens the user's own message store. The steps must run in this order because each screen is
 * built from the intent the previous one started, and the code to type can only be read from the
 * server after the send request has reached it.
 */
package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.babilonm.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.prefs.UserPrefs;
import messaging.MessageDatabase;
import stubs.SigninServer;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {
    private SigninServer server;

    @Before
    public void setUp() throws Exception {
        server = new SigninServer(0);
        UserPrefs.putString("signup_server_url", server.url());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Polls up to 100 times. Each miss sleeps 50 ms for the app's own threads, then advances the
     * paused main looper by 50 ms so that posted and delayed work runs, about 5 s in all. The
     * final assertTrue fails the test if the condition never turned true.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void termsThenNumberThenCodeStoresCredentials() throws Exception {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // SignupActivity starts the terms screen as soon as it is set up, and that intent is taken
        // here to build the screen.
        Intent terms = shadowOf(activity).getNextStartedActivity();
        TermsConditionAgreeActivity agree = Robolectric.buildActivity(TermsConditionAgreeActivity.class, terms).setup().get();
        TextView readTheTerms = agree.findViewById(R.id.tvReadTheTerms);
        ((Spanned) readTheTerms.getText()).getSpans(0, readTheTerms.length(), ClickableSpan.class)[0].onClick(readTheTerms);
        Intent page = shadowOf(agree).getNextStartedActivity();
        // the terms page stays open although no credentials exist yet
        assertFalse(Robolectric.buildActivity(TermsAndConditionsEulaPrivacyPolicyActivity.class, page).setup().get().isFinishing());
        agree.acceptTermsAndCondition(null);
        assertEquals(SignupActivity.class.getName(), shadowOf(agree).getNextStartedActivity().getComponent().getClassName());

        ((EditText) activity.findViewById(R.id.etCountryCode)).setText("+44");
        ((EditText) activity.findViewById(R.id.etPhoneNumber)).setText("07700 900123");
        activity.findViewById(R.id.bSendCode).performClick();
        waitFor(() -> activity.verification_code_layout.getVisibility() == View.VISIBLE);
        // Worked example: "+44" and "07700 900123" are expected to show as "+44 7700 900123". The
        // server is expected to keep the issued code under 447700900123, with the leading 0 and
        // the spaces gone.
        assertTrue(activity.phoneVerificationDescriptionText.getText().toString().endsWith("+44 7700 900123"));
        String code = server.codes.get("447700900123");

        // Picks whichever of 000000 and 111111 differs from the issued code, so this attempt is
        // surely wrong and no username may be stored.
        activity.et_verificaiton_code.setText(code.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.bVerify).performClick();
        waitFor(() -> activity.et_verificaiton_code.getError() != null);
        assertEquals("", UserPrefs.getUsername());

        activity.et_verificaiton_code.setText(code);
        activity.findViewById(R.id.bVerify).performClick();
        waitFor(activity::isFinishing);
        assertEquals("447700900123", UserPrefs.getUsername());
        assertEquals(code, UserPrefs.getPassword());
        // the new user's own store is open
        assertEquals("mobiledialer.db447700900123", MessageDatabase.instance.dbHelper.getDatabaseName());
        assertEquals(ProfileInfoUpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
