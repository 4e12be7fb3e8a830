package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;

/**
 * Chat checks on the device and the number.
 */
public final class IMSNetworkUtil {

    /** True when GPS or network location is on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** The switch publishes presence only for phone numbers (not for group ids or names). */
    public static boolean isPresenceSupported(String number) {
        return !TextUtils.isEmpty(number) && TextUtils.isDigitsOnly(NetworkUtil.formatNumber(number));
    }
}
