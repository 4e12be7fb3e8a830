/*
 * Clears the KeyPadFragment's whole number on a long press; returning true stops the tap handler
 * from also running.
 */
package app.dialer.listeners;

import android.view.View;

public final class TransferBackspaceLongClickListener implements View.OnLongClickListener {
    public final KeyPadFragment fragment;

    public TransferBackspaceLongClickListener(KeyPadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View v) {
        fragment.numberView.clearNumber();
        return true;
    }
}
