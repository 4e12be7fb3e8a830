/*
 * Calls terminate on the service's SIP provider from a separate thread, reading the reference once
 * into a local. Unlike the disconnect thread it leaves the service's reference in place, and any
 * exception is only printed.
 */
package app.messaging;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Terminates the SIP provider in a separate thread
 */
public final class SipStopThread extends Thread {

   public final DialerService service;

   public SipStopThread(DialerService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      try {
         SIPProvider sipProvider = service.sipProvider;
         if (sipProvider != null) {
            sipProvider.terminate();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
