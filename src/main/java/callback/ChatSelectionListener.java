package callback;

/**
 * Told how a background request ended (1 first request failed, 2 second request failed,
 * 3 parse failure, 4 done).
 */
public interface ChatSelectionListener {
    void onRequestResult(int resultCode);

    /** A chat row was selected or unselected (the dashboard's chat list). */
    default void toggleChatSelection(String id) {
    }
}
