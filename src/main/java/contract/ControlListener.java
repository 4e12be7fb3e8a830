package contract;

/**
 * Told when a call-log row is selected or unselected.
 */
public interface ControlListener {
    void toggleCallLogSelection(int id);
}
