/*
 * Dialog button listener for the account screen. It asks NetworkUtil to reconnect using the
 * activity, then dismisses the dialog, whichever button was pressed.
 */
package com.elvalio.itelmobiledialer.account;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.util.NetworkUtil;

public final class ResetAccountClickListener implements DialogInterface.OnClickListener {
    public final AccountActivity activity;

    public ResetAccountClickListener(AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NetworkUtil.reconnect(activity);
        dialog.dismiss();
    }
}
