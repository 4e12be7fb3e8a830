/*
 * Decides which screen follows the splash screen. With all permissions granted, it opens the dial
 * pad if the profile-info-updated flag is stored and the profile info update screen otherwise.
 * Without the permissions it opens sign-up. Each route starts the next screen with no transition
 * animation and finishes the splash activity.
 */
package app.dialer.listeners;

import android.content.Intent;
import android.content.SharedPreferences;

import app.prefs.UserPrefs;

import com.elvalio.itelmobiledialer.dialer.DialPadActivity;
import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.signup.ProfileInfoUpdateActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivity;

public final class SplashNavigationRunnable implements Runnable {
    public final SplashScreenActivity activity;

    public SplashNavigationRunnable(SplashScreenActivity splashScreenActivity) {
        this.activity = splashScreenActivity;
    }

    @Override
    public final void run() {
        if (this.activity.allPermissionsGranted()) {
            SharedPreferences sharedPreferences = UserPrefs.prefs;
            // If the shared preferences are not loaded yet, the flag counts as false, which leads
            // to the profile update screen.
            boolean booleanValue = sharedPreferences != null ? sharedPreferences.getBoolean("KEY_PROFILE_INFO_UPDATED", false) : false;
            if (booleanValue) {
                Intent intent = new Intent(this.activity, DialPadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                this.activity.startActivity(intent);
                this.activity.overridePendingTransition(0, 0);
                // Set only on this route; the profile and sign-up routes leave it unchanged.
                SplashScreenActivity.dialpadLaunched = true;
                this.activity.finish();
                return;
            }
            Intent intent2 = new Intent(this.activity, ProfileInfoUpdateActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.activity.startActivity(intent2);
            this.activity.overridePendingTransition(0, 0);
            this.activity.finish();
            return;
        }
        UserPrefs.getCountryCode();
        Intent intent3 = new Intent(this.activity, SignupActivity.class);
        // Unlike the other two routes, sign-up starts without CLEAR_TASK, so the existing task is
        // not cleared first.
        intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.activity.startActivity(intent3);
        this.activity.overridePendingTransition(0, 0);
        this.activity.finish();
    }
}
