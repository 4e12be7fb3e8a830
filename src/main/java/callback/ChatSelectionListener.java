package callback;

/**
 * Told how a background request ended (1 first request failed, 2 second request failed,
 * 3 parse failure, 4 done).
 */
public interface ChatSelectionListener {
    void onRequestResult(int resultCode);
}
