/*
 * Answers a pending incoming call on its own thread: the INVITE stored on the service's SIP
 * provider is accepted, the shared static call state is set to 200 OK, and then the provider and
 * its callback are told the call is connected.
 */
package app.messaging;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;

/**
 * Accept call in a thread
 */
public final class AcceptCallThread extends Thread {

   public final DialerService service;

   public AcceptCallThread(DialerService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      try {
         SIPProvider sipProvider = service.sipProvider;
         if (sipProvider != null) {
            ByteArray invite = sipProvider.incomingInvite;
            // With no stored INVITE there is nothing to answer, so the run ends without changing
            // any state.
            if (invite != null) {
               sipProvider.acceptCall(invite);
               SIPProvider.callState = CallState._200_OK;
               sipProvider.onCallAccepted(SIPProvider.activeCallId.toString());
               sipProvider.callback.onCallConnected();
               sipProvider.callback.sendEvent("callConnectedFrom", "accept");
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
