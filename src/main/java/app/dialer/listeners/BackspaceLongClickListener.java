/*
 * Clears the transfer dial pad's whole number on a long press of its back button.
 */
package app.dialer.listeners;

import android.view.View;

public final class BackspaceLongClickListener implements View.OnLongClickListener {
    public final TransferDialPadFragment fragment;

    public BackspaceLongClickListener(TransferDialPadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        fragment.numberView.clearNumber();
        // Returning true consumes the long press, so the button's tap handler does not also delete
        // a digit.
        return true;
    }
}
