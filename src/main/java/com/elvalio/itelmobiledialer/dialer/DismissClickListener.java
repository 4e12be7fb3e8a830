/*
 * Dialog button listener that only closes the dialog it was clicked in.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
