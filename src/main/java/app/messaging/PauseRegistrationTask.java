/*
 * Runnable that logs and then asks the dialer service to schedule a registration pause. Any
 * exception from the scheduling is printed and swallowed, so it never reaches whoever runs this
 * task.
 */
package app.messaging;

import com.elvalio.itelmobiledialer.service.DialerService;

import timber.log.Timber;

/**
 * Pauses the registration, logging the attempt and printing any failure
 */
public final class PauseRegistrationTask implements Runnable {

   public final DialerService service;

   public PauseRegistrationTask(DialerService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      try {
         Timber.i("PauseRegistration pausing registration now...");
         service.schedulePauseRegistration();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
