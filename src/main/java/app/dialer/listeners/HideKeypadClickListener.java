/*
 * Click handler that asks the fragment's controllable to switch the GUI to hide the key pad. If no
 * controllable is attached, the click does nothing.
 */
package app.dialer.listeners;

import android.view.View;

import com.elvalio.itelmobiledialer.interfaces.Controllable;

public final class HideKeypadClickListener implements View.OnClickListener {
    public final TransferDialPadFragment fragment;

    public HideKeypadClickListener(TransferDialPadFragment transferDialPadFragment) {
        this.fragment = transferDialPadFragment;
    }

    @Override
    public void onClick(View view) {
        if (this.fragment.controllable != null) {
            this.fragment.controllable.onControlRequest(Controllable.ControlRequestType.CHANGE_GUI_TO_HIDE_KEY_PAD);
        }
    }
}
