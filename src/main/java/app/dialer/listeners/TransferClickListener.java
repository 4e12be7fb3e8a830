/*
 * Starts a call transfer with the typed number by delegating to the static
 * TransferDialPadFragment.transferCall.
 */
package app.dialer.listeners;

import android.view.View;

public final class TransferClickListener implements View.OnClickListener {
    public final TransferDialPadFragment fragment;

    public TransferClickListener(TransferDialPadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        TransferDialPadFragment.transferCall(fragment);
    }
}
