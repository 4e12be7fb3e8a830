/*
 * Watches outgoing calls and, when the user has credentials and the "integratewithdialer"
 * preference is on, cancels calls to numbers judged international and opens
 * InternationalCallInterceptDialog instead. onReceive strips non-digits and uses normalizeNumber
 * to turn 00, 011 and 0 prefixes into a country-code-first form. Calls whose normalized form
 * begins with the stored user country code go through unchanged. Otherwise a leading + or 00, or
 * the libphonenumber check in isValidInternationalNumber, marks the number as international. The
 * static DialerService.autoConnect flag is read and then cleared, so at most one call is
 * intercepted until it is set true again.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvalio.itelmobiledialer.dialogues.InternationalCallInterceptDialog;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import app.prefs.UserPrefs;

import util.LogFormatter;

import timber.log.Timber;

public class InternationalCallReceiver extends BroadcastReceiver
{
    /**
     * Prefixes + when it is missing, parses with the region mapped from the digits of
     * user_calling_code as default, and returns the library's validity verdict. Any exception,
     * including NumberFormatException from a code with no digits or a null number, returns false.
     * Example: "4930123456" with code "49" is parsed as "+4930123456".
     */
    public final boolean isValidInternationalNumber(String phoneNumber, String user_calling_code) {
        // Gets an instance of the PhoneNumberUtil
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Parsed representation of a phone number.
        Phonenumber.PhoneNumber phoneNumberObj = null;
        // Try to parse the provided number
        try {
            // Add '+' sign if the number does not have it
            if (!phoneNumber.startsWith("+"))
                phoneNumber = "+" + phoneNumber;
            // Parse the number and store the object
            phoneNumberObj = phoneUtil.parse(
                    phoneNumber,
                    phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(user_calling_code.replaceAll("\\D", ""))
                    ));
        } catch (Exception e) {
            // If we reach here then the number is invalid
            System.err.println("NumberParseException was thrown: " + e.toString());
            return false;
        }

        // The parsed number still has to pass the library's validity check
        return phoneUtil.isValidNumber(phoneNumberObj);
    }

    /**
     * Drops the "00" and "011" international prefixes, replaces one leading 0 with the stored
     * "user_country_code", and returns anything else unchanged. "00" and "011" must be tested
     * before plain "0", since both also start with 0. Example: with country code "44",
     * "07700900123" becomes "447700900123", and "0044123" becomes "44123". If no code is stored,
     * the leading 0 is just removed.
     */
    public final String normalizeNumber(SharedPreferences sharedPreferences, String numberToCall)
    {
        String result;
        Timber.i(LogFormatter.format("Number to call: ", numberToCall));
        if (numberToCall.startsWith("00"))
        {
            Timber.i("Number to call starts with: 00");
            result = numberToCall.substring(2);
        }
        else if (numberToCall.startsWith("011"))
        {
            Timber.i("Number to call starts with: 011");
            result = numberToCall.substring(3);
        }
        else if (numberToCall.startsWith("0"))
        {
            Timber.i(LogFormatter.format("Number to call starts with: 0 appending country code: ", sharedPreferences.getString("user_country_code", "")));
            result = (sharedPreferences.getString("user_country_code", "")) + numberToCall.substring(1);
        }
        else
            result = numberToCall;
        return result;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        try
        {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            String username = UserPrefs.getUsername();
            String password = UserPrefs.getPassword();
            boolean integrateWithDialer = sharedPreferences.getBoolean("integratewithdialer", false);
            // Interception is considered only when both stored credentials are non-empty and
            // dialer integration is enabled. Otherwise the call proceeds untouched.
            boolean userAndIntegrate = username.length() != 0 && password.length() != 0 && integrateWithDialer;
            if (userAndIntegrate)
            {
                // The number comes from the standard outgoing-call extra. If it is missing, a
                // later string call throws, the catch below handles it, and the call is left
                // alone.
                String dialedNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                String calledNumber = dialedNumber;

                String userCountryCode = NetworkUtil.extractCountryCode(calledNumber);
                String storedCountryCode = sharedPreferences.getString("user_country_code", "");
                String normalizedNumber = normalizeNumber(sharedPreferences, calledNumber.replaceAll("\\D", ""));

                // A number whose normalized form starts with the stored country code is treated as
                // domestic and left to the normal dialer.
                if (normalizedNumber.startsWith(storedCountryCode))
                {
                    return;
                }
                else if (calledNumber.startsWith("+") || calledNumber.startsWith("00") || isValidInternationalNumber(calledNumber.replaceAll("\\D", ""), userCountryCode))
                {
                    if(DialerService.autoConnect)
                    {
                        if (calledNumber.startsWith("00"))
                        {
                            calledNumber = calledNumber.substring(2);
                        }
                        // Nulling the result data of this ordered outgoing-call broadcast cancels
                        // the call, so the system dialer does not place it.
                        setResultData(null);
                        context.startService(new Intent(context, DialerService.class));
                        Intent InternationalCallDialogIntent = new Intent(context, InternationalCallInterceptDialog.class);
                        // The dialog gets digits only, with a leading 00 already removed. Example:
                        // "0044 20 7946" arrives as "44207946".
                        InternationalCallDialogIntent.putExtra("number",calledNumber.replaceAll("\\D", ""));
                        InternationalCallDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(InternationalCallDialogIntent);
                        DialerService.autoConnect = false;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // Exceptions are only logged. If one is thrown before setResultData runs, the call
            // goes ahead.
            ex.printStackTrace();
        }
    }

}
