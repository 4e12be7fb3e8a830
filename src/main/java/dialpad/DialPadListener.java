package dialpad;

/**
 * Told of every change of the number typed on a keypad.
 */
public interface DialPadListener {

    void onNumberDialed(String number);
}
