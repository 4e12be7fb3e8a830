/*
 * Unregisters from SIP only when no call is under way, that is, when the shared call state is
 * INITIATING or READY. It sends a register with argument 0, then either clears presence or
 * publishes a status. It updates the service's registration image, status text and balance, waits
 * half a second, and finally clears the registration-active flag and sets the shared activity
 * flag.
 */
package app.messaging;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

import app.prefs.UserPrefs;

import timber.log.Timber;

/**
 * Pausing registration in SIP while no call is in progress
 */
public final class PausingRegistrationTask implements Runnable {

   public final DialerService service;

   public PausingRegistrationTask(DialerService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      if (service.sipProvider != null && (SIPProvider.callState == CallState.INITIATING
            || SIPProvider.callState == CallState.READY)) {
         Timber.i("Pausing registration...");

         service.sipProvider.prepareUnregister();
         service.sipProvider.sendRegister(0);

         // The flag is read as it was before this run; it is only set to true at the end, so a run
         // that starts with it false publishes presence instead of clearing it.
         if (DialerService.activityShared) {
            service.sipProvider.clearPresence();
         } else if (SIPProvider.getConfig().IM) {
            if (service.sipProvider.callback.isActive()) {
               service.sipProvider.sendPublish(UserPrefs.getPresenceStatus()
                     , UserPrefs.getPresenceNote());
            } else {
               service.sipProvider.sendPublish("offline", UserPrefs.getPresenceNote());
            }
         }

         service.updateRegistrationImage(false);
         service.broadcastDisplayStatus(service.getStatusText(3));
         service.updateBalance("", SIPProvider.BalanceSource.OTHERS);

         try {
            // Waits after sending before the flags below change; an interrupt is only printed.
            Thread.sleep(500);
         } catch (Exception e) {
            e.printStackTrace();
         }
         SIPProvider.registrationActive = false;
         // keepRegistration is cleared only when the shared flag was already true before this
         // step.
         if (DialerService.activityShared) {
            SIPProvider.keepRegistration = false;
         }

         if (!DialerService.activityShared) {
            DialerService.activityShared = true;
         }
      }
   }
}
