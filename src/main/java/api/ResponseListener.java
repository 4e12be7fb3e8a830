package api;

/**
 * Told when an HTTP API request starts and how it ended.
 */
public interface ResponseListener {
    void onStart();

    void onResponse(String response);

    void onError(String error);
}
