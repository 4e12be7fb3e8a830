package api;

/**
 * Result of a RequestManager request, delivered on the main thread. onSuccess gets the server's
 * reply as JSON.
 */
public interface ApiCallback {

    void onSuccess(String response);

    void onCancel();

    void onFailure(String response);
}
