/*
 * Calls release on the service's SIP provider from a separate thread. The reference is read once
 * into a local, so the null check and the call see the same object even if another thread clears
 * the field.
 */
package app.messaging;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Releases the SIP provider in a separate thread
 */
public final class SipReleaseThread extends Thread {

   public final DialerService service;

   public SipReleaseThread(DialerService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      SIPProvider sipProvider = service.sipProvider;
      if (sipProvider != null) {
         sipProvider.release();
      }
   }
}
