/*
 * Click handler that passes its fragment to the static TransferDialPadFragment.transferCall; it
 * keeps no state of its own.
 */
package app.dialer.listeners;

import android.view.View;

public final class SwitchClickListener implements View.OnClickListener {
    public final TransferDialPadFragment fragment;

    public SwitchClickListener(TransferDialPadFragment transferDialPadFragment) {
        this.fragment = transferDialPadFragment;
    }

    @Override
    public void onClick(View view) {
        TransferDialPadFragment.transferCall(this.fragment);
    }
}
