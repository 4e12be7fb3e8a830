/*
 * Call button handler for the keypad. It reads the number field and either sets call forwarding,
 * starts a paid call when a network is available, or shows the no-network dialog. With an empty
 * field it pastes the clipboard text instead.
 */
package app.dialer.listeners;

import android.text.TextUtils;
import android.view.View;

import notification.NotificationHelper;

import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

public final class DialpadCallClickListener implements View.OnClickListener {
    public final KeyPadFragment fragment;

    public DialpadCallClickListener(KeyPadFragment keyPadFragment) {
        this.fragment = keyPadFragment;
    }

    @Override
    public void onClick(View view) {
        String uiNumber = this.fragment.numberView.getText().toString();
        if (!TextUtils.isEmpty(uiNumber)) {
            // "*22*<number>*1#" sets call forwarding to <number>
            if (uiNumber.startsWith("*22*") && uiNumber.endsWith("*1#") && uiNumber.substring(4).length() > 3) {
                this.fragment.setCallForwarding(uiNumber.substring(4).substring(0, uiNumber.substring(4).length() - 3));
            } else if (NetworkUtil.isNetworkAvailable(this.fragment.getActivity())) {
                IntentUtil.sendStartPaidCallIntent(this.fragment.getActivity(), uiNumber);
            } else {
                NetworkUtil.showNoNetworkDialog(this.fragment.getActivity());
            }
        } else {
            // An empty number field is filled from the clipboard
            String pasteData = NotificationHelper.getClipboardText();
            if (pasteData.length() != 0) {
                // Puts the cursor at the end of the pasted text.
                this.fragment.numberView.setText(pasteData);
                this.fragment.numberView.setSelection(pasteData.length());
                this.fragment.numberView.requestFocus();
            }
        }
    }
}
