/*
 * Takes the dialer service from the holder's this$0 reference and builds a callback that writes
 * received locations into that service. It then posts a location request with argument 1 to the
 * service's handler. When the handler is null, nothing is posted.
 */
package app.messaging;

import android.os.Handler;

import com.elvalio.itelmobiledialer.service.DialerService;

import app.location.LocationRequestRunnable;

/**
 * Request for location
 */
public final class LocationRequestTask implements Runnable {

   public final DialerService.LocationTrigger holder;

   public LocationRequestTask(DialerService.LocationTrigger holder) {
      this.holder = holder;
   }

   @Override
   public final void run() {
      DialerService service = holder.this$0;
      LocationUpdateCallback callback = new LocationUpdateCallback(service);
      Handler handler = service.handler;
      if (handler != null) {
         handler.post(new LocationRequestRunnable(service, callback, 1));
      }
   }
}
