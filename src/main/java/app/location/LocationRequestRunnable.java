package app.location;

import com.elvalio.itelmobiledialer.ims.LocationHelper;
import com.elvalio.itelmobiledialer.service.DialerService;

import app.messaging.LocationUpdateCallback;

/** Asks for the device's location on the service's handler; the callback keeps it as DialerService.lastLocation. */
public final class LocationRequestRunnable implements Runnable {
    public final DialerService service;
    public final LocationUpdateCallback callback;

    public LocationRequestRunnable(DialerService service, LocationUpdateCallback callback, int kind) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void run() {
        LocationHelper.requestLocation(service, callback);
    }
}
