/*
 * Dismisses the dialog no matter which button was pressed.
 */
package com.elvalio.itelmobiledialer.account;

import android.content.DialogInterface;

public final class CancelDialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
