/*
 * Removes the last digit from the KeyPadFragment's number view when its back button is tapped.
 */
package app.dialer.listeners;

import android.view.View;

public final class TransferBackspaceClickListener implements View.OnClickListener {
    public final KeyPadFragment fragment;

    public TransferBackspaceClickListener(KeyPadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.numberView.removeLastDigit();
    }
}
