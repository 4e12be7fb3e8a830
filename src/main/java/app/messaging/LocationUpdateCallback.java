/*
 * Receives a location result and stores it on the dialer service as a latitude/longitude pair,
 * logging the coordinates.
 */
package app.messaging;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.elvalio.itelmobiledialer.ims.LocationHelper;
import com.elvalio.itelmobiledialer.service.DialerService;

import timber.log.Timber;

/**
 * Callback for last location updates
 */
public final class LocationUpdateCallback extends LocationHelper.LocationReceiver {

   public final DialerService service;

   public LocationUpdateCallback(DialerService service) {
      this.service = service;
   }

   @Override
   public final void onLocationReceived(Location location) {
      // A null result clears the stored location rather than keeping the previous one, so readers
      // of lastLocation must handle null.
      if (location != null) {
         (service).lastLocation = new LatLng(location.getLatitude(),
               location.getLongitude());
         Timber.w("MyLocation: Lat:" + (service).lastLocation.latitude + " Long: "
               + (service).lastLocation.longitude);
      } else {
         (service).lastLocation = null;
         Timber.e("MyLocation: is null");
      }
   }
}
