package app.result;

/** The end of a file API upload: the server's status 0, or anything else. */
public interface ResultCallback {
    void onSuccess();

    void onFailure();
}
