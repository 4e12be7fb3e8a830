package app.messaging;

import com.elvalio.itelmobiledialer.service.DialerService;

import app.media.ProfilePictureLoader;

/**
 * Starts the profile picture request; the callback stores the given hash
 */
public final class SavePinHashTask implements Runnable {

   public final String pinHash;

   public final DialerService service;

   /**
    * The argument named oldHash is stored as pinHash and handed unchanged to the callback.
    */
   public SavePinHashTask(DialerService service, String oldHash) {
      this.service = service;
      this.pinHash = oldHash;
   }

   /**
    * The hash is written only if the load reports success. See PinHashCallback.
    */
   @Override
   public final void run() {
      ProfilePictureLoader.load(service, null, new PinHashCallback(service, pinHash));
   }
}
