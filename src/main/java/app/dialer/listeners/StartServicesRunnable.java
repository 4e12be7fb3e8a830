/*
 * Starts the background services from the splash screen, and does nothing unless its servicesReady
 * flag is set. It starts the registration intent service and the dialer service, then binds a
 * DialerServiceConnection and stores it on the activity. onServicesStarted is called last, after
 * the connection is in place.
 */
package app.dialer.listeners;

import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceConnection;
import com.elvalio.itelmobiledialer.service.firebase.FCMRegistrationIntentService;

public final class StartServicesRunnable implements Runnable {
    public final SplashScreenActivity activity;

    public StartServicesRunnable(SplashScreenActivity splashScreenActivity) {
        this.activity = splashScreenActivity;
    }

    @Override
    public final void run() {
        if (this.activity.servicesReady) {
            this.activity.startService(new Intent(this.activity, FCMRegistrationIntentService.class));
            this.activity.startService(new Intent(this.activity, DialerService.class));
            DialerServiceConnection serviceConnection = new DialerServiceConnection(this.activity);
            serviceConnection.bind();
            this.activity.serviceConnection = serviceConnection;
            SplashScreenActivity.onServicesStarted(this.activity);
        }
    }
}
