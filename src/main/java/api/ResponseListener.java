package api;

/**
 * Told when an HTTP API request starts and how it ended.
 */
public interface ResponseListener {
    void onStart();

    void onResponse(String response);

    void onError(String error);

    /** The request failed or its reply could not be read. */
    default void onFailure(String error) {
        onError(error);
    }

    /** Follows an error report. */
    default void onComplete() {
    }

    /** A reply that is not key=value text, for a request sent without nonce encryption. */
    default void onPlainResponse(String response) {
        onResponse(response);
    }
}
