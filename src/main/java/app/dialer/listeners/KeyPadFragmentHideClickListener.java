/*
 * Hide button on the keypad that asks the fragment's controller, when one is set, to switch the
 * screen to hide the keypad.
 */
package app.dialer.listeners;

import android.view.View;

import com.elvalio.itelmobiledialer.interfaces.Controllable;

final class KeyPadFragmentHideClickListener implements View.OnClickListener {
    public final KeyPadFragment fragment;

    public KeyPadFragmentHideClickListener(KeyPadFragment keyPadFragment) {
        this.fragment = keyPadFragment;
    }

    @Override
    public void onClick(View view) {
        // With no controller attached, the click does nothing.
        if (fragment.controllable != null) {
            fragment.controllable.onControlRequest(Controllable.ControlRequestType.CHANGE_GUI_TO_HIDE_KEY_PAD);
        }
    }

}
