/*
 * Handles a tap on the transfer dial pad's back button by removing the last digit from that
 * fragment's number view.
 */
package app.dialer.listeners;

import android.view.View;

public final class BackspaceClickListener implements View.OnClickListener {
    public final TransferDialPadFragment fragment;

    public BackspaceClickListener(TransferDialPadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.numberView.removeLastDigit();
    }
}
