/*
 * Click listener that starts a call from the keypad by passing its fragment to
 * KeyPadFragment.makeCall; the clicked view is not used.
 */
package app.dialer.listeners;

import android.view.View;

public final class DialerFragmentActionListener implements View.OnClickListener {

    public final KeyPadFragment fragment;

    public DialerFragmentActionListener(KeyPadFragment keyPadFragment) {
        this.fragment = keyPadFragment;
    }

    @Override
    public void onClick(View view) {
        KeyPadFragment.makeCall(fragment);
    }


}
