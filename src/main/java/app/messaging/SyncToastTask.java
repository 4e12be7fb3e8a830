/*
 * Shows a long toast with a fixed sync-in-progress message on the dialer service's context. Toast
 * needs a thread with a Looper, so this must run on one, such as the main thread.
 */
package app.messaging;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Display toast message
 */
public final class SyncToastTask implements Runnable {

   public final String message;
   public final DialerService service;

   public SyncToastTask(DialerService service) {
      this.service = service;
      this.message = "App is syncing with server. Please wait a bit.";
   }

   @Override
   public final void run() {
      Toast.makeText(service, message, Toast.LENGTH_LONG).show();
   }
}
