/*
 * Floating call button listener that logs the click, then starts a call through
 * KeyPadFragment.makeCall, the same path DialerFragmentActionListener uses.
 */
package app.dialer.listeners;

import android.view.View;

import com.elvalio.itelmobiledialer.util.AppLog;

public final class FabCallClickListener implements View.OnClickListener {

    public final KeyPadFragment fragment;

    public FabCallClickListener(KeyPadFragment keyPadFragment) {
        this.fragment = keyPadFragment;
    }

    @Override
    public void onClick(View view) {
        AppLog.log(" fabCall on click ");
        KeyPadFragment.makeCall(fragment);
    }


}
