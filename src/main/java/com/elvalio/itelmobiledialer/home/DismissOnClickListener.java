/*
 * Click handler that only dismisses its dialog and ignores which button was pressed.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener {
    public DismissOnClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
