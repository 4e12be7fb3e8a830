/*
 * Neutral-button handler that just dismisses its dialog and ignores the button id.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

public final class NeutralDismissListener implements DialogInterface.OnClickListener {
    public NeutralDismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
