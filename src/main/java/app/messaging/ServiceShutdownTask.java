/*
 * Runnable that only asks the dialer service to schedule a registration pause; unlike the logging
 * variant, any exception here reaches whoever runs it.
 */
package app.messaging;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Pauses the registration of the dialer service
 */
public final class ServiceShutdownTask implements Runnable {

   public final DialerService service;

   public ServiceShutdownTask(DialerService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      service.schedulePauseRegistration();
   }
}
