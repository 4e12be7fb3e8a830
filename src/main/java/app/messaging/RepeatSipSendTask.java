package app.messaging;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Sends the same SIP message twice, 150 ms apart
 */
public final class RepeatSipSendTask implements Runnable {

   public final String callerId;
   public final String calleeId;
   public final String token;
   public final DialerService service;

   public RepeatSipSendTask(DialerService service, String number, String peerName, String token) {
      this.service = service;
      this.callerId = number;
      this.calleeId = peerName;
      this.token = token;
   }

   /**
    * With no provider, nothing is sent at all.
    */
   @Override
   public final void run() {
      SIPProvider sipProvider = service.sipProvider;
      if (sipProvider != null) {
         sipProvider.sendPeerMessage(callerId, calleeId, token);

         // Catching the interrupt clears the thread's interrupt status, and the second send still
         // goes out.
         try {
            Thread.sleep(150);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         // The provider is taken from the local variable above, not read again here.
         sipProvider.sendPeerMessage(callerId, calleeId, token);
      }
   }
}
