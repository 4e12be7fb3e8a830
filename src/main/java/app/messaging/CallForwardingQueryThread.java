/*
 * Builds and sends, on its own thread, a SIP INFO request whose user part is the fixed star code
 * *22*2#, addressed to the configured switch. Before building, it stops retries of any earlier
 * INFO and resets the provider's forwarding result map, request type and stored Call-ID, so what
 * follows belongs to this request. The message goes to the provider's retransmission thread under
 * the same INFO state that was cancelled.
 */
package app.messaging;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.HashMap;

import timber.log.Timber;

/**
 * Queries for call forwarding in a thread
 */
public final class CallForwardingQueryThread extends Thread {

   public final DialerService service;

   public CallForwardingQueryThread(DialerService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      SIPProvider sipProvider = service.sipProvider;
      if (sipProvider != null) {
         Timber.i("sendCallForwardingQueryMessage");
         InCallRetransmissionThread retransmissionThread = sipProvider.retransmissionThread;
         InCallRetransmissionThread.State state = InCallRetransmissionThread.State.INFO;
         // Stops retries of any earlier INFO before this one is queued under the same state.
         retransmissionThread.cancel(state);
         // A fresh map, so results from an earlier forwarding request are not mixed with the reply
         // to this one.
         sipProvider.callForwardingResults = new HashMap<>();
         // Uses the literal request type 1, where the disable and set requests use named constants
         // on the provider.
         sipProvider.callForwardingRequestType = 1;
         ByteArray message = new ByteArray(1400);
         message.append("INFO sip:");
         message.append("*").append("22").append("*2#");
         message.append("@");
         message.append(SIPProvider.getConfig().SWITCH_IP);
         message.append(":");
         message.append(SIPProvider.getConfig().SWITCH_PORT);
         message.append(" SIP/2.0\r\n");
         message.append("Via: SIP/2.0/UDP ");
         message.append(sipProvider.localIp);
         message.append(":");
         message.append(sipProvider.localPort);
         message.append(";branch=");
         ByteArray branch = new ByteArray(50);
         branch.append("z9hG4bK21584".getBytes());
         sipProvider.appendRandom(branch);
         message.append(branch);
         message.append("\r\n");
         message.append("From: ");
         message.append(sipProvider.username);
         message.append(" <sip:");
         message.append(sipProvider.username);
         message.append("@");
         sipProvider.appendDomain(message);
         message.append(">;tag=");
         message.append("111");
         // The From tag is "111" followed by random characters from the provider.
         sipProvider.appendRandom(message);
         message.append("\r\nTo: <sip:");
         message.append("*").append("22").append("*2#");
         message.append("@");
         sipProvider.appendDomain(message);
         message.append(">\r\nCall-ID: ");
         ByteArray callId = new ByteArray(150);
         // The Call-ID is the current time in milliseconds, then the username, then random
         // characters, e.g. 123456789 and user1 give 123456789user1 plus the random part.
         callId.append(new StringBuilder("").append(System.currentTimeMillis()).append(sipProvider.username).toString()
               .getBytes());
         sipProvider.appendRandom(callId);
         message.append(callId);
         // Overwrites the provider's stored Call-ID, so it holds that of the most recent
         // forwarding request.
         sipProvider.callForwardingCallId = callId.toString();
         message.append("\r\nCSeq: ");
         // Post-increment: the current INFO sequence number is written and the shared counter
         // moves on.
         message.append(sipProvider.infoCseq++);
         message.append(" INFO\r\n");
         message.append("Max-Forwards: 70").append("\r\n");
         message.append("X-iTelIMEI: ").append(sipProvider.imei).append("\r\n");
         message.append("Content-Length: 0").append("\r\n\r\n");
         sipProvider.retransmissionThread.send(message, state);
      }
   }
}
