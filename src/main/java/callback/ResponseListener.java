package callback;

/**
 * Told how a request ended.
 */
public interface ResponseListener {
    void onSuccess(String response);

    void onFailure(String error);

    void onCancel();
}
