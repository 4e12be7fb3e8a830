/*
 * Finds the newest cached fix among the enabled location providers, sends it as a local broadcast
 * and closes at once without ever setting a layout. The loop keeps the fix with the largest
 * getTime(). A SecurityException from a missing permission leaves the result null, which gives an
 * error toast instead of a message.
 */
package com.elvalio.itelmobiledialer.ims;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.babilonm.app.R;

import broadcast.LocalBroadcaster;

/**
 * Sends the device's last known location to the open chat (extra KEY_LOCATION_RECEIVER) as
 * "location:{{lat,lon}}" through the chat's messageintent.
 */
public class LocationSendActivity extends Activity {
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            // Each enabled provider's cached fix is compared; for example, gps at time 1000 and
            // network at time 1200 gives the network fix.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (location == null || l.getTime() > location.getTime())) location = l;
            }
        } catch (SecurityException ignored) {
        }
        if (location == null) {
            Toast.makeText(this, R.string.errorOpeningLocation, Toast.LENGTH_SHORT).show();
        } else {
            // The listener for messageintent reads the location extra; for example, latitude 52.5
            // and longitude 13.4 become location:{{52.5,13.4}}.
            LocalBroadcaster.getInstance(this).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.messageintent")
                    .putExtra("location", "location:{{" + location.getLatitude() + "," + location.getLongitude() + "}}"));
        }
        // finish runs on both branches, so the screen closes whether or not a fix was found.
        finish();
    }
}
