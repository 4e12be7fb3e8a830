/*
 * Switches the signup screen from its first layout to the SMS code entry layout and tells the user
 * which number the code went to. The number is formatted in international style with
 * libphonenumber, using the region that matches the activity's country calling code. If that
 * fails, Android's own number formatter is used instead. Focus then moves to the code field.
 */
package signup.callbacks;

import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.view.View;

import com.babilonm.app.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvalio.itelmobiledialer.signup.SignupActivity;

public final class SmsVerificationRunnable implements Runnable {

    public final SignupActivity activity;
    public SmsVerificationRunnable(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.init_layout.setVisibility(View.GONE);
        activity.verification_code_layout.setVisibility(View.VISIBLE);
        activity.setTitle(activity.getString(R.string.sms_verification));

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        String localizedPhoneNumber;

        try {
            String fullNumber = activity.phoneNumber;
            // With a leading plus, the parser reads the country code from the number itself rather
            // than from the region argument.
            if (!fullNumber.startsWith("+")) {
                fullNumber = "+" + fullNumber;
            }
            // Non-digits are stripped from the country code first, so "+44" becomes 44 before its
            // region code is looked up.
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(fullNumber, phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(activity.countryCode.replaceAll("\\D", ""))));
            localizedPhoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            // Any parse or lookup error lands here. Above API 21 the region-aware formatter is
            // tried, and a country code with no digits throws NumberFormatException and falls back
            // to the plain formatter.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                try {
                    localizedPhoneNumber = PhoneNumberUtils.formatNumber(activity.phoneNumber, phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(activity.countryCode.replaceAll("\\D", ""))));
                } catch (NumberFormatException nfe) {
                    localizedPhoneNumber = PhoneNumberUtils.formatNumber(activity.phoneNumber);
                }
            } else {
                localizedPhoneNumber = PhoneNumberUtils.formatNumber(activity.phoneNumber);
            }
        }

        activity.phoneVerificationDescriptionText.setText(activity.getString(R.string.thereWasAMessageSent) + " " + localizedPhoneNumber);
        activity.et_verificaiton_code.requestFocus();
    }
}
