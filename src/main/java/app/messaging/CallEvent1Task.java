/*
 * Runnable that shows a call notification with event code 1, chosen by the stored direction. Only
 * the exact, case-sensitive string "incoming" gets the incoming-call notification with the video
 * flag and intent. Any other direction gets the outgoing ongoing-call notification, which uses
 * neither.
 */
package app.messaging;

import android.content.Intent;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Shows the call notification for event 1
 */
public final class CallEvent1Task implements Runnable {

   public final String direction;
   public final String number;
   public final boolean withVideo;
   public final Intent intent;
   public final DialerService service;

   public CallEvent1Task(DialerService service, String direction, String number, boolean withVideo, Intent intent) {
      this.service = service;
      this.direction = direction;
      this.number = number;
      this.withVideo = withVideo;
      this.intent = intent;
   }

   @Override
   public final void run() {
      if (direction.equals("incoming")) {
         service.showCallNotification(number, withVideo, 1, intent);
      } else {
         service.showOngoingCallNotification(number, "outgoing", 1);
      }
   }
}
