/*
 * Account-level settings kept in a SharedPreferences field that is not assigned here, with
 * null-guarded string access. The stored username is central: the password is scrambled with it,
 * isLoggedIn requires it, and the country code is derived from it on first request and then kept
 * in preferences. The loggedIn flag and cachedText are plain statics that this class does not set.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.internal.firebase_auth_api.ChatNumberLookups;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

public final class UserPrefs {

    public static SharedPreferences prefs;
    public static String cachedText = "";
    public static boolean loggedIn;

    public static int getCountryCode() {
        String cc = getString("user_country_code", "");
        // A missing code is derived from the username through NetworkUtil and stored, so later
        // calls read it back instead.
        if (cc.isEmpty()) {
            cc = NetworkUtil.extractCountryCode(UserPrefs.getUsername());
            putString("user_country_code", cc);
        }
        // -1 signals a code that cannot be parsed, such as an empty string. A null result from
        // extraction makes trim throw, and that exception is caught here too.
        int cc2 = -1;
        try {
            cc2 = Integer.parseInt(cc.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cc2;
    }

    // The stored password is XOR-scrambled with the application key and the username.
    public static String getPassword() {
        // Applies the same two passes that setPassword applies, key bytes first and then username
        // bytes. Because XOR is its own inverse, a second application cancels the first.
        byte[] b1 = getString("password", "").getBytes();
        DialerService.DialerType dialerType = DialerService.dialerType;
        // If either the username or the key is empty, the bytes pass through unchanged, which also
        // avoids a modulo by zero length.
        if (!TextUtils.isEmpty(getUsername()) && !TextUtils.isEmpty(BaseApplication.encryptionKey)) {
            byte[] b2 = getUsername().getBytes();
            byte[] k = BaseApplication.encryptionKey.getBytes();
            // Each source repeats cyclically. Example: with a 3-byte key, byte 4 is XORed with key
            // byte 4 % 3 = 1.
            for (int i3 = 0; i3 < b1.length; i3++) {
                b1[i3] = (byte) ((255 & b1[i3]) ^ k[i3 % k.length]);
            }
            for (int j = 0; j < b1.length; j++) {
                b1[j] = (byte) ((255 & b1[j]) ^ b2[j % b2.length]);
            }
        }
        DialerService.DialerType dialerTypeAfter = DialerService.dialerType;
        // Decoding uses the platform default charset, the same one getBytes used.
        return new String(b1);
    }

    public static String getString(String str, String str1) {
        SharedPreferences sharedpreferences = prefs;
        if (sharedpreferences != null) {
            return sharedpreferences.getString(str, str1);
        } else {
            return str1;
        }
    }

    public static void putString(String str, String str1) {
        SharedPreferences sharedpreferences = prefs;
        if (sharedpreferences != null) {
            sharedpreferences.edit().putString(str, str1).apply();
        }
    }

    /**
     * str must not be null. Because the username feeds the scramble, it must be stored before
     * saving, and it must be unchanged when the password is read back or the passes no longer
     * cancel.
     */
    public static void setPassword(String str) {
        byte[] b1 = str.getBytes();
        DialerService.DialerType dialerType = DialerService.dialerType;
        if (!TextUtils.isEmpty(getUsername()) && !TextUtils.isEmpty(BaseApplication.encryptionKey)) {
            byte[] b2 = getUsername().getBytes();
            byte[] k = BaseApplication.encryptionKey.getBytes();
            for (int i4 = 0; i4 < b1.length; i4++) {
                b1[i4] = (byte) ((255 & b1[i4]) ^ k[i4 % k.length]);
            }
            for (int j = 0; j < b1.length; j++) {
                b1[j] = (byte) ((255 & b1[j]) ^ b2[j % b2.length]);
            }
        }
        DialerService.DialerType dialerTypeAfter = DialerService.dialerType;
        putString("password", new String(b1));
    }

    public static String getSalamNumber() {
        return getString("SALAM_NUMBER_KEY", "");
    }

    public static String getFullName() {
        return getString("fullname", "");
    }

    public static String getPresenceNote() {
        return getString("presence_note", "");
    }

    public static String getPresenceStatus() {
        // Falls back to available when no status is stored or prefs is unset.
        return getString("presence_status", "available");
    }

    public static String getAccountName(Context ctx) {
        return ChatNumberLookups.profilePicturePath(ctx, null);
    }

    public static String getTempPin() {
        return getString("TEMP_PIN", "");
    }

    public static String getUsername() {
        return getString("username", "");
    }

    public static boolean isLoggedIn() {
        // Needs the flag, a non-empty username and a non-empty decoded password. The checks
        // short-circuit, so decoding runs only when the first two pass.
        return loggedIn && !getUsername().equals("") && !getPassword().equals("");
    }

    public static void setFullName(String str) {
        putString("fullname", str);
    }

    public static void setTempPin(String str) {
        putString("TEMP_PIN", str);
    }

    public static void setUsername(String str) {
        putString("username", str);
    }

}
