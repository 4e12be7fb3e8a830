package app.dialer.listeners;

import android.content.DialogInterface;

/**
 * Closes the dialog for any button, with no other action.
 */
public final class DismissDialogClickListener2
        implements DialogInterface.OnClickListener {

    public DismissDialogClickListener2() { }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
