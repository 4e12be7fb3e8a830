package com.elvalio.itelmobiledialer.ims;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The device's last known location, from the newest fix of the enabled providers. */
public final class LocationHelper {

    public abstract static class LocationReceiver {
        public abstract void onLocationReceived(Location location);
    }

    /** Null without a fix or without the location permission. */
    @SuppressLint("MissingPermission")
    public static void requestLocation(Context context, LocationReceiver receiver) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (location == null || l.getTime() > location.getTime())) location = l;
            }
        } catch (SecurityException ignored) {
        }
        receiver.onLocationReceived(location);
    }
}
