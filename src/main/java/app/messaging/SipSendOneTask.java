/*
 * Sets the shared static send mode to 1 before the service's SIP provider sends a request built
 * from the number, so the mode is in force when sendRequest runs. The mode is static, so it stays
 * 1 for later sends until something changes it.
 */
package app.messaging;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Sets send mode 1 and sends a request for the given number
 */
public final class SipSendOneTask implements Runnable {

   public final String number;
   public final DialerService service;

   public SipSendOneTask(DialerService service, String number) {
      this.service = service;
      this.number = number;
   }

   @Override
   public final void run() {
      SIPProvider.sendMode = 1;
      service.sipProvider.sendRequest(new ByteArray(number));
   }
}
