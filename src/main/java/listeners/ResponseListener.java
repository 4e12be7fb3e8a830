package listeners;

/** Outcome of a profile picture upload (ProfileApi.uploadProfileImage), on the main thread. */
public interface ResponseListener {

    void onSuccess();

    void onFailure();
}
