/*
 * Dialog button listener that only dismisses the dialog it belongs to, whatever button index is
 * passed.
 */
package app.dialer.listeners;

import android.content.DialogInterface;

public final class CancelLogoutClickListener
        implements DialogInterface.OnClickListener {

    public CancelLogoutClickListener() { }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
