/*
 * Delayed connection check for the keypad: if the fragment still reports no connection when this
 * runs, it opens the network dialog and shows a short network toast.
 */
package app.dialer.listeners;

import android.widget.Toast;

import com.babilonm.app.R;

public final class DialpadNetworkRetryRunnable implements Runnable {
    public final KeyPadFragment fragment;

    public DialpadNetworkRetryRunnable(KeyPadFragment keyPadFragment) {
        this.fragment = keyPadFragment;
    }

    @Override
    public final void run() {
        if (!this.fragment.connected) {
            KeyPadFragment.showNetworkDialog(this.fragment);
            Toast.makeText(this.fragment.getActivity().getApplicationContext(), R.string.network_dialog_title, Toast.LENGTH_SHORT).show();
        }
    }
}
