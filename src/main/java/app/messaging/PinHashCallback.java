/*
 * Response listener for a profile-picture request. On success it removes the current username from
 * the service's downloadingPhotos and saves the hash it was built with under "mypichash", ignoring
 * the value passed to onSuccess. Progress and failure do nothing, so after a failure the username
 * stays in downloadingPhotos.
 */
package app.messaging;

import com.elvalio.itelmobiledialer.service.DialerService;

import app.listener.ResponseListener;
import app.prefs.UserPrefs;

/**
 * Stores the picture hash once the request succeeds
 */
public final class PinHashCallback implements ResponseListener {

    public final String pinHash;
    public final DialerService service;

    public PinHashCallback(DialerService service, String pinHash) {
        this.service = service;
        this.pinHash = pinHash;
    }

    @Override
    public final void onProgress(int i) { }

    @Override
    public final void onFailure() { }

    @Override
    public final void onSuccess(String remoteMd5) {
        service.downloadingPhotos.remove(UserPrefs.getUsername());
        try {
            service.prefs.edit().putString("mypichash", pinHash).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
