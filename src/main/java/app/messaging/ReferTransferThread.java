/*
 * Builds a SIP REFER whose request URI and Refer-To name the target user at the provider's domain,
 * and sends it on its own thread through the provider's retransmission thread under the REFER
 * state. It runs only when the provider holds an incoming INVITE, because the Call-ID and
 * Max-Forwards lines are copied from it. Tags, remote number, branch and CSeq come from shared
 * provider state, and both branch and CSeq are changed here.
 */
package app.messaging;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Call refer transfer in a separate thread
 */
public final class ReferTransferThread extends Thread {

   public final String target;
   public final DialerService service;

   public ReferTransferThread(DialerService service, String target) {
      this.service = service;
      this.target = target;
   }

   @Override
   public final void run() {
      SIPProvider sipProvider = service.sipProvider;
      if (sipProvider != null) {
         ByteArray targetBytes = new ByteArray(target);
         if (sipProvider.incomingInvite != null) {
            // Set just before the check below, so the provider's stored branch is always rebuilt
            // from the fixed prefix plus random characters, and the new value stays on the
            // provider for later use.
            sipProvider.newBranch = true;
            String targetString = targetBytes.toString();
            ByteArray b1 = new ByteArray(2000);
            ByteArray tmpField = new ByteArray(150);
            b1.append("REFER sip:");
            b1.append(targetString);
            b1.append('@');
            sipProvider.appendDomain(b1);
            b1.append(" SIP/2.0\r\n");
            b1.append("Via: SIP/2.0/UDP ");
            b1.append(sipProvider.localIp);
            b1.append(':');
            b1.append(sipProvider.localPort);
            b1.append(";rport;branch=");
            if (sipProvider.newBranch) {
               sipProvider.branch.copy("z9hG4bK4509".getBytes());
               sipProvider.appendRandom(sipProvider.branch);
            }
            b1.append(sipProvider.branch).append("\r\n");
            b1.append("From: <sip:");
            b1.append(sipProvider.username);
            b1.append("@");
            sipProvider.appendDomain(b1);
            b1.append(">");
            b1.append(";tag=");
            b1.append(sipProvider.fromTag);
            b1.append("\r\n");
            b1.append("To: <sip:");
            b1.append(sipProvider.remoteNumber);
            b1.append("@");
            sipProvider.appendDomain(b1);
            b1.append(">;tag=");
            b1.append(SIPProvider.toTag);
            // Cleared before use as a scratch buffer for header lines read from the INVITE.
            tmpField.reset();
            b1.append("\r\n");
            // the Call-ID header is copied from the incoming INVITE
            sipProvider.incomingInvite.getStrUptoSlashR(new ByteArray("Call-ID:"), tmpField, 150);
            // Falls back to the "Call-Id:" spelling when the first lookup found nothing; if both
            // miss, only a line break is written where the header would be.
            if (tmpField.isEmpty()) {
               sipProvider.incomingInvite.getStrUptoSlashR(new ByteArray("Call-Id:"), tmpField, 150);
            }
            b1.append(tmpField).append("\r\n");
            tmpField.reset();
            b1.append("Refer-To: <sip:");
            b1.append(targetString);
            b1.append('@');
            sipProvider.appendDomain(b1);
            b1.append(">").append("\r\n");
            b1.append("Referred-By: <sip:");
            b1.append(sipProvider.username);
            b1.append('@');
            sipProvider.appendDomain(b1);
            b1.append(">").append("\r\n");

            // Pre-increments the provider's shared CSeq, so this REFER uses the next number, e.g.
            // a stored 3 becomes 4 and 4 is written.
            sipProvider.cseq++;
            b1.append("CSeq: ");
            b1.append(sipProvider.cseq);
            b1.append(" REFER\r\n");
            sipProvider.incomingInvite.getStrUptoSlashR(new ByteArray("Max-Forwards:"), tmpField, 150);
            // Copied only when the INVITE had the header; otherwise the line is left out.
            if (!tmpField.isEmpty()) {
               b1.append(tmpField).append("\r\n");
            }
            tmpField.reset();
            b1.append("X-iTelIMEI: ").append(sipProvider.imei).append("\r\n");

            b1.append("Contact: ");
            b1.append(sipProvider.displayName);
            b1.append(" <sip:");
            b1.append(sipProvider.username);
            b1.append('@');
            b1.append(sipProvider.localIp);
            b1.append(':');
            b1.append(sipProvider.localPort);
            b1.append(">\r\n");
            b1.append("Expires: 240\r\n");
            b1.append("User-Agent: ").append(sipProvider.userAgent).append("\r\n");
            b1.append("Content-Length: 0");
            b1.append("\r\n");
            b1.append("Content-Type: application/sdp");
            b1.append("\r\n");
            b1.append("\r\n");
            // When byteSaver is positive, a body of RTP option tokens follows the blank line. Each
            // token is written only when its setting is enabled, with nothing between tokens, and
            // a final line break ends them, e.g. TCP for RTP plus XOR gives RTP_Prot:1RTP_XOR:1.
            if (SIPProvider.getConfig().byteSaver > 0) {
               // IMEI is added only when sending is allowed and the value is non-empty.
               if (SIPProvider.getConfig().allowIMEISend && !sipProvider.imei.isEmpty()) {
                  b1.append("IMEI=");
                  b1.append(sipProvider.imei);
               }
               if (SIPProvider.getConfig().useTCPforRTP) {
                  b1.append("RTP_Prot:1");
               }
               if (SIPProvider.getConfig().randomOutgoingPacket) {
                  b1.append("RTP_Rand:1");
               }
               if (SIPProvider.getConfig().duplicateOutgoingPacket != 0) {
                  b1.append("RTP_Dup:1");
               }
               if (SIPProvider.getConfig().useXorRTP != 0) {
                  b1.append("RTP_XOR:1");
               }
               if (SIPProvider.getConfig().useOneByteSequence != 0) {
                  b1.append("RTP_ONE_BYTE_SEQ:1");
               }
               if (SIPProvider.getConfig().sendDummyBigFrame != 0) {
                  b1.append("RTP_DMY_BIG_FRM:").append(SIPProvider.getConfig().sendDummyBigFrame);
               }
               // The header length is written only when it is positive.
               if (SIPProvider.getConfig().getRtpHeaderLength() > 0) {
                  b1.append("RTP_HDR_LEN:");
                  b1.append(SIPProvider.getConfig().getRtpHeaderLength());
               }
               if (SIPProvider.getConfig().enableSocialBypass == 1) {
                  b1.append("RTP_SOCIAL:1");
               }
               b1.append("\r\n");
            }

            // Handed to the retransmission thread under the REFER state, which does the actual
            // sending.
            sipProvider.retransmissionThread.send(b1, InCallRetransmissionThread.State.REFER);
         }
      }
   }
}
