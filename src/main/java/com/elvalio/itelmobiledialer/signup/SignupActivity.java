package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import app.locale.LocaleHelper;
import app.prefs.UserPrefs;
import network.RequestManager;
import signup.callbacks.SmsVerificationRunnable;
import signup.callbacks.TermsLinkClickListener;
import timber.log.Timber;

/**
 * Sign-up by phone number. The sign-in service sends an SMS code (PIN) to the number; once it
 * accepts the code typed here, the number (with country code) and the code are the account's
 * username and password. The terms are accepted first (TermsConditionAgreeActivity).
 * The service's address is the UserPrefs setting "signup_server_url", by default
 * R.string.signupServerUrl; it answers "status=0" to requesttype=sendPin&number=N and to
 * requesttype=verifyPin&number=N&pin=P, another status when it refuses.
 * No BaseActivity: that one finishes when no credentials are stored.
 */
public class SignupActivity extends AppCompatActivity {

    public View init_layout;
    public View verification_code_layout;
    /** Country code digits and national number, e.g. 447700900123. */
    public String phoneNumber;
    /** e.g. "+44" */
    public String countryCode;
    public TextView phoneVerificationDescriptionText;
    public EditText et_verificaiton_code;
    public EditText countryCodeEditText;
    public EditText phoneNumberEditText;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applyLanguage(getApplicationContext());
        setContentView(R.layout.signup_layout);

        init_layout = findViewById(R.id.init_layout);
        verification_code_layout = findViewById(R.id.verification_code_layout);
        phoneVerificationDescriptionText = findViewById(R.id.tvPhoneVerificationDescription);
        et_verificaiton_code = findViewById(R.id.et_verificaiton_code);
        countryCodeEditText = findViewById(R.id.etCountryCode);
        phoneNumberEditText = findViewById(R.id.etPhoneNumber);
        countryCodeEditText.setText("+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry()));
        findViewById(R.id.tvTermsLink).setOnClickListener(new TermsLinkClickListener(this));
        findViewById(R.id.bSendCode).setOnClickListener(v -> requestCode());
        findViewById(R.id.bVerify).setOnClickListener(v -> verifyCode());

        // TermsConditionAgreeActivity comes back here (CLEAR_TOP) once the terms are accepted.
        if (!UserPrefs.prefs.getBoolean("KEY_ACCEPT_TERMS_AND_CONDITION", false)) {
            startActivity(new Intent(this, TermsConditionAgreeActivity.class));
        }
    }

    public void requestCode() {
        String digits = phoneNumberEditText.getText().toString().replaceAll("\\D", "").replaceFirst("^0+", "");
        countryCode = "+" + countryCodeEditText.getText().toString().replaceAll("\\D", "");
        if (digits.isEmpty() || countryCode.length() < 2) {
            phoneNumberEditText.setError(getString(R.string.pleaseEnterPhoneNumber));
            return;
        }
        phoneNumber = countryCode.substring(1) + digits;
        ask("sendPin&number=" + phoneNumber, new SmsVerificationRunnable(this),
                () -> phoneNumberEditText.setError(getString(R.string.pleaseEnterPhoneNumber)));
    }

    public void verifyCode() {
        String pin = et_verificaiton_code.getText().toString().trim();
        ask("verifyPin&number=" + phoneNumber + "&pin=" + Uri.encode(pin), () -> {
            // the username first: the stored password is scrambled with it
            UserPrefs.setUsername(phoneNumber);
            UserPrefs.setPassword(pin);
            UserPrefs.putString("user_country_code", countryCode.substring(1));
            BaseApplication.initUserData(this);
            startActivity(new Intent(this, ProfileInfoUpdateActivity.class));
            finish();
        }, () -> et_verificaiton_code.setError(getString(R.string.wrongVerificationCode)));
    }

    /** Asks the sign-in service in the background; on the main thread, status 0 runs onAccepted, another status onRefused. */
    private void ask(String query, Runnable onAccepted, Runnable onRefused) {
        String url = UserPrefs.getString("signup_server_url", getString(R.string.signupServerUrl)) + "?requesttype=" + query;
        new Thread(() -> {
            Runnable result;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    boolean accepted = "0".equals(new JSONObject(RequestManager.toJson(reader.readLine())).optString("status"));
                    result = accepted ? onAccepted : onRefused;
                }
            } catch (Exception e) {
                Timber.e(e, "Sign-in service not reached");
                result = () -> Toast.makeText(this, R.string.error_connection_to_signup_server_failed, Toast.LENGTH_LONG).show();
            }
            mainHandler.post(result);
        }).start();
    }
}
