/*
 * Stops the SIP provider on its own thread. The shared running flag is cleared first, then the
 * provider is shut down with false and the service's reference is set to null. If shutdown throws,
 * the reference is kept and the error is only printed.
 */
package app.messaging;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Shuts down the SIP provider and clears the service's reference to it
 */
public final class SipDisconnectThread extends Thread {

   public final DialerService service;

   public SipDisconnectThread(DialerService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      try {
         if (service.sipProvider != null) {
            SIPProvider.running = false;
            service.sipProvider.shutdown(false);
            service.sipProvider = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
