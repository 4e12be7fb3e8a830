/*
 * Dismisses the dialog whenever it is cancelled, for example by the back button or by a touch
 * outside it.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

public final class CancelDismissListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
