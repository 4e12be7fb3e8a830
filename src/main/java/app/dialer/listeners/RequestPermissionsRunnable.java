/*
 * Opens the startup permissions screen from the splash activity for a result. That result comes
 * back to the splash activity's onActivityResult under request code 11.
 */
package app.dialer.listeners;

import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;

import timber.log.Timber;

public final class RequestPermissionsRunnable implements Runnable {
    public final SplashScreenActivity activity;

    public RequestPermissionsRunnable(SplashScreenActivity splashScreenActivity) {
        this.activity = splashScreenActivity;
    }

    @Override
    public final void run() {
        Timber.i("Required permissions not granted. Requesting permissions.");
        this.activity.startActivityForResult(new Intent(this.activity, StartupPermissionsActivity.class), 11);
    }
}
