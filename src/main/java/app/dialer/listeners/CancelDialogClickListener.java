/*
 * Closes the dialog whichever button was pressed, because the button index is ignored.
 */
package app.dialer.listeners;

import android.content.DialogInterface;

public final class CancelDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
