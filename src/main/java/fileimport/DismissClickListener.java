/*
 * Dialog button listener with an empty onClick; the dialog's own button handling still closes it.
 */
package fileimport;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
